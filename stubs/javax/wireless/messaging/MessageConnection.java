/*
 * Stand-in for the JSR-120 Wireless Messaging API (javax.wireless.messaging), which MicroEmulator
 * lacks. Plain Java SE; only the members the client calls. Connector.open("sms://...") returns
 * the stand-in connection org.microemu.cldc.sms.Connection, whose send never succeeds unless a
 * test sets it to accept.
 */
package javax.wireless.messaging;

import java.io.IOException;

/** An SMS connection (premium SMS is the billing path). */
public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
