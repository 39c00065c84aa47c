/*
 * Stand-in for the phone's SMS sending (the "sms" scheme of Connector.open), which MicroEmulator
 * lacks. Plain Java SE. MicroEmulator's ConnectorImpl opens a URL "<scheme>://..." by
 * instantiating org.microemu.cldc.<scheme>.Connection; this class gives it a
 * javax.wireless.messaging.MessageConnection. Premium SMS is the billing path, so a send never
 * succeeds: it throws an IOException as an unpaid or refused send would, unless a test's own call
 * to setAccept(true) makes it accept. Accepted texts are kept in sent.
 * ConnectorImpl loads this class with its own (the system) class loader, not the MIDlet's: a test
 * running in the MIDlet class loader reaches this copy through
 * javax.microedition.io.Connector.class.getClassLoader().
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {
    private static boolean accept = false;

    /** Payload texts of the accepted sends, in order. */
    public static final Vector<String> sent = new Vector<String>();

    /** For tests only: true makes sends succeed, false (the default) refuses them. */
    public static synchronized void setAccept(boolean value) {
        accept = value;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return new SmsConnection(name);
    }

    private static final class SmsConnection implements MessageConnection {
        private final String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return new SmsText();
        }

        public void send(Message msg) throws IOException {
            synchronized (Connection.class) {
                if (!accept) {
                    throw new IOException("SMS to " + address + " refused: not paid");
                }
                sent.addElement(((SmsText) msg).text);
            }
        }

        public void close() {
        }
    }

    private static final class SmsText implements TextMessage {
        private String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
