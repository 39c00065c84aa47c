/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * lacks. Plain Java SE; only the members the client calls. Must be on the emulator's class path
 * (MicroEmulator loads javax.* through the parent class loader).
 */
package javax.wireless.messaging;

/** A message sent through a MessageConnection. */
public interface Message {
}
