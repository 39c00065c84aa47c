import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a service SMS to the shop's service number through the SMS billing path. Kind 1 is the
 * charge instruction 'A' (ShopController builds that one itself), kind 2 the spending query
 * 'B' (查询明细), whose answer the operator sends back by SMS. The result shown only says whether
 * the SMS went out; it never reports a charge or coins.
 */
public final class Sender {
    private Sender() {
    }

    public static void send(final MIDlet midlet, final byte kind) {
        // Sending may block, so it runs off the event thread, as the charge does.
        new Thread() {
            public final void run() {
                MessageConnection connection = null;
                try {
                    connection = (MessageConnection) Connector.open("sms://" + ShopController.serviceNumber);
                    TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                    message.setPayloadText((char) ('A' + kind - 1) + MenuController.userName + "@acmegames");
                    connection.send(message);
                    Dialogs.showMessage("查询短信已发送，消费明细将以短信发给您");
                } catch (Exception e) {
                    Dialogs.showMessage("查询失败");
                } finally {
                    if (connection != null) {
                        try {
                            connection.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }.start();
    }
}
