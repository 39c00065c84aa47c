// Stand-in for the game's account ("judge") server, which cannot be had here.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * GET /judge?usr=U&pwd=P&cmd=l|r|c[&topd=NEW] as ServerRequest sends it.
 *
 * Reply: headers resultmsg (every char as %XXXX, 4 hex digits), SMSPRICE=1, PROVICE_NO_FOUND=0,
 * MOBILE_NO_FOUND=0; body short l (= 65 + 2n, the bytes after it), byte status (1 = ok),
 * 32 UTF-16 chars session key, n UTF-16 chars server list "name,127.0.0.1,9000,1". Every reply
 * carries a key and the list, so the client always reads a full body and looks at status.
 *
 * The CMWAP path sends the same URL twice, first as a probe whose body the client never reads
 * (ServerRequest type 2), then for real (type 3); both carry X-Online-Host. So a request with
 * that header that repeats the previous one within a few seconds gets the same reply again
 * instead of registering or changing the password a second time.
 */
public final class AccountHttp implements HttpHandler {
    /** The HTTP status of every reply; a test may set another, as a gateway in between can send. */
    public static int replyCode = 200;
    private static final long REPLAY_MS = 5000;
    /** The key of replies that give none (the client needs 32 chars to read the status). */
    private static final String NO_KEY = "00000000000000000000000000000000";
    private final SecureRandom random = new SecureRandom();
    /** Last replies to X-Online-Host requests, by raw query, with their time. */
    private final Map<String, Object[]> recent = new HashMap<>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String query = ex.getRequestURI().getRawQuery();
            if (query == null) {
                query = "";
            }
            boolean proxied = ex.getRequestHeaders().getFirst("X-Online-Host") != null;
            Object[] reply = null;
            synchronized (World.LOCK) {
                long now = System.currentTimeMillis();
                for (Iterator<Object[]> it = recent.values().iterator(); it.hasNext();) {
                    if (now - (Long) it.next()[0] > REPLAY_MS) {
                        it.remove();
                    }
                }
                if (proxied) {
                    reply = recent.remove(query);
                }
                if (reply == null) {
                    reply = answer(params(query));
                    if (proxied) {
                        recent.put(query, new Object[] {now, reply[1], reply[2], reply[3]});
                    }
                } else {
                    reply = new Object[] {now, reply[1], reply[2], reply[3]};
                }
            }
            String message = (String) reply[1];
            int status = (Integer) reply[2];
            byte[] body = body(status, (String) reply[3]);
            ex.getResponseHeaders().add("resultmsg", encode(message));
            ex.getResponseHeaders().add("SMSPRICE", "1");
            ex.getResponseHeaders().add("PROVICE_NO_FOUND", "0");
            ex.getResponseHeaders().add("MOBILE_NO_FOUND", "0");
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            System.out.println("stand-in http: " + ex.getRequestMethod() + " " + query
                    + (proxied ? " (proxied)" : "") + " -> status " + status + " " + message);
            ex.sendResponseHeaders(replyCode, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        } finally {
            ex.close();
        }
    }

    /** Runs the request: {time, resultmsg, status, key}. Caller holds World.LOCK. */
    private Object[] answer(Map<String, String> p) {
        String usr = p.getOrDefault("usr", "").trim();
        String pwd = p.getOrDefault("pwd", "");
        String cmd = p.getOrDefault("cmd", "");
        Account a = World.accounts.get(usr);
        switch (cmd) {
            case "r":
                if (usr.isEmpty() || pwd.isEmpty()) {
                    return result("\u5e10\u53f7\u548c\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", 0); // "account and password must not be empty"
                }
                if (a != null) {
                    return result("\u8be5\u5e10\u53f7\u5df2\u88ab\u6ce8\u518c", 0); // "this account is already registered"
                }
                World.accounts.put(usr, new Account(usr, pwd));
                return result("\u6ce8\u518c\u6210\u529f", 1); // "registered"
            case "l":
                if (a == null) {
                    return result("\u5e10\u53f7\u4e0d\u5b58\u5728", 0); // "no such account"
                }
                if (!a.password.equals(pwd)) {
                    return result("\u5bc6\u7801\u9519\u8bef", 0); // "wrong password"
                }
                a.key = newKey();
                return new Object[] {System.currentTimeMillis(), "\u767b\u9646\u6210\u529f", 1, a.key}; // "logged in"
            case "c":
                String topd = p.getOrDefault("topd", "");
                if (a == null) {
                    return result("\u5e10\u53f7\u4e0d\u5b58\u5728", 0); // "no such account"
                }
                if (!a.password.equals(pwd)) {
                    return result("\u539f\u5bc6\u7801\u9519\u8bef", 0); // "old password wrong"
                }
                if (topd.isEmpty()) {
                    return result("\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a", 0); // "new password must not be empty"
                }
                a.password = topd;
                return result("\u5bc6\u7801\u4fee\u6539\u6210\u529f", 1); // "password changed"
            default:
                return result("\u672a\u77e5\u8bf7\u6c42", 0); // "unknown request"
        }
    }

    private static Object[] result(String message, int status) {
        return new Object[] {System.currentTimeMillis(), message, status, NO_KEY};
    }

    private String newKey() {
        String hex = "0123456789abcdef";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(hex.charAt(random.nextInt(16)));
        }
        return sb.toString();
    }

    private byte[] body(int status, String key) throws IOException {
        String list = "\u672c\u5730\u670d\u52a1\u5668," + StandInServer.gameHost + "," + StandInServer.gamePort + ",1"; // "local server,"
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(65 + 2 * list.length());
        out.writeByte(status);
        out.writeChars(key);
        out.writeChars(list);
        return bytes.toByteArray();
    }

    /** Every char as %XXXX, the form ServerRequest.decodeUrl reads. */
    static String encode(String text) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            sb.append('%').append(String.format("%04X", (int) c));
        }
        return sb.toString();
    }

    /** Query parameters; values are URL-decoded, and one that is not encoded is taken as sent. */
    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                String v = part.substring(eq + 1);
                try {
                    v = URLDecoder.decode(v.replace("+", "%2B"), "UTF-8");
                } catch (IllegalArgumentException | IOException e) {
                    // not encoded: keep as sent
                }
                map.put(part.substring(0, eq), v);
            }
        }
        return map;
    }
}
