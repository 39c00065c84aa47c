/*
 * Runs one HTTP request on its own thread and reports the outcome to MenuController. The
 * constructor stores the URL and the static request type, and start launches the thread that calls
 * request. Types 0 and 3 read a body holding a status byte, a 32-character session key and a
 * server list. Type 2 only checks the response code and headers. The outcome goes in result, and
 * the static fields and MenuController are updated; then onConnectResponse or onConnectState runs
 * on this worker thread.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

public final class ServerRequest
    implements Runnable {

    private Thread thread;
    private String url;
    /**
     * Static, so constructing another ServerRequest changes the type that an already running
     * request branches on.
     */
    public static byte requestType = 0;
    /**
     * 0 while running, 1 on success, 2 on any failure.
     */
    public byte result;
    public static String resultText = "";
    public static byte serverStatus = 0;

    public static final String headerNames[] = {
        "SMSPRICE", "PROVICE_NO_FOUND", "MOBILE_NO_FOUND"
    };

    /**
     * Parallel to headerNames and overwritten from each response. getHeaderField yields null for
     * an absent header, so these entries can become null.
     */
    public static String headerValues[] = {
        "", "1", "1"
    };

    public static String resultMessage = null;

    public ServerRequest(String url, byte requestType) {
        result = 0;
        ServerRequest.requestType = requestType;
        this.url = url;
        thread = new Thread(this);
    }

    public final void start() {
        if(thread != null)
            thread.start();
    }

    public final void run() {
        request(url);
    }

    private void request(String url) {
        // With the LocalServer property every account request goes to that address.
        if (Config.useLocalServer) url = Config.localServer + url.substring(url.indexOf("?usr="));
        HttpConnection conn = null;
        DataInputStream dis = null;
        try {
            // Cleared at the start of each request, so earlier results never leak into this one.
            resultText = "";
            serverStatus = 0;
            result = 0;
            if(requestType == 0 || requestType == 3) {
                conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                if(requestType == 3)
                    conn.setRequestProperty("X-Online-Host", "203.0.113.43");
                setHeaders(conn);
                int response = conn.getResponseCode();
                // A non-200 response sets result 2, and its body is not read.
                if(response != HttpConnection.HTTP_OK)
                    result = 2;
                // decodeUrl throws NumberFormatException on non-hex digits after a '%'; the catch
                // below then turns that into result 2.
                resultMessage = decodeUrl(conn.getHeaderField("resultmsg"));
                int len = headerValues.length;
                for(int i = 0; i < len; i++)
                    headerValues[i] = conn.getHeaderField(headerNames[i]);

                // Thrown after the headers are copied, so headerValues and resultMessage are set
                // even for a failed response.
                if(result == 2)
                    throw new IOException("HTTP " + response);
                dis = conn.openDataInputStream();
                short l = dis.readShort();
                serverStatus = dis.readByte();
                StringBuffer sb;
                for(int i = 0; i < 32; i++) {
                    resultText = (new StringBuffer()).append(resultText).append(dis.readChar()).toString();
                }

                MenuController.sessionKey = resultText;
                sb = new StringBuffer();
                // The length counts the status byte and 64 bytes for the 32 key characters; the
                // rest is two-byte chars. For example, 105 gives (105 - 65) >> 1 = 20 characters.
                len = l - 1 - 64 >> 1;
                for(int i = 0; i < len; i++) {
                    char c = dis.readChar();
                    sb.append(c);
                }
                // The server list is read from the body either way; the configured default only
                // replaces what is parsed.
                if(Config.useDefaultServer) {
                    MenuController.getInstance();
                    MenuController.parseServerList(Config.defaultServer);
                } else {
                    MenuController.getInstance();
                    MenuController.parseServerList(sb.toString());
                }
                dis.close();
                conn.close();
                if(!resultText.equals(""))
                    result = 1;
            } else
            if(requestType == 2) {
                conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
                conn.setRequestProperty("X-Online-Host", "203.0.113.43");
                setHeaders(conn);
                int response = conn.getResponseCode();
                int len = headerValues.length;
                for(int i = 0; i < len; i++)
                    headerValues[i] = conn.getHeaderField(headerNames[i]);

                if(response != HttpConnection.HTTP_OK) {
                    result = 2;
                }
                else result = 1;
                conn.close();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            result = 2;
            // A failed read or parse still releases the stream and the connection.
            try {
                if(dis != null)
                    dis.close();
                if(conn != null)
                    conn.close();
            }
            catch(IOException ioe) {
            }
        }
        // Runs after success and failure alike, so the callbacks must check result.
        if(requestType == 0 || requestType == 3) {
            MenuController.getInstance().onConnectResponse(MenuController.getInstance().actionType);
        } else
            if(requestType == 2)
                MenuController.getInstance().onConnectState();
    }

    /**
     * If a property or attribute is missing, the exception is swallowed and an empty string is
     * sent for it.
     */
    private static void setHeaders(HttpConnection connection)
        throws IOException {
        String platform = "";
        String jarSrc = "";
        String gameService = "tianjie1";
        try {
            platform = System.getProperty("microedition.platform").trim();
            jarSrc = MainCanvas.instance.midlet.getAppProperty("JarSrc").trim();
        }
        catch(Exception e) {
        }
        connection.setRequestProperty("mammoth_ua", String.valueOf(8));
        connection.setRequestProperty("User-Agent", platform);
        connection.setRequestProperty("from", jarSrc);
        connection.setRequestProperty("game-service", gameService);
    }

    // Encodes a query value: letters, digits and "-_.*" stay, every other UTF-8 byte becomes "%XX"
    public static String encodeUrl(String value) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            // Falls back to the platform default encoding if UTF-8 is unsupported.
            bytes = value.getBytes("UTF-8");
        }
        catch(IOException e) {
            bytes = value.getBytes();
        }
        for(int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            // Example: a space (0x20) becomes "%20", and the two UTF-8 bytes of é become "%C3%A9".
            if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) >= 0)
                sb.append((char)c);
            else
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
        }
        return sb.toString();
    }

    // Decodes "%XXXX" sequences (four hex digits) into characters
    private static String decodeUrl(String url) {
        if(url == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < url.length(); i++) {
            int c = url.charAt(i);
            // 37 is '%'. Example: "%0041" becomes 'A'.
            if(c == 37) {
                int percentIndex = i;
                i++;
                if(url.length() >= i + 4) {
                    String s = url.substring(i, i + 4);
                    c = Integer.parseInt(s, 16);
                    i += 3;
                } else {
                    // With fewer than four characters after '%', the index is restored and the '%'
                    // is kept as a literal character.
                    i = percentIndex;
                }
            }
            sb.append((char)c);
        }

        return sb.toString();
    }
}
