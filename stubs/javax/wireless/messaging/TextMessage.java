/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * lacks. Plain Java SE; only the members the client calls.
 */
package javax.wireless.messaging;

/** A text SMS. */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
