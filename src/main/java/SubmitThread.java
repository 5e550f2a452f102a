import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// SubmitThread: sends a highscore, or a registration with its highscore, to the highscore server on its own thread
public class SubmitThread implements Runnable {
    private String[] values;   // id, name, score, email and mode
    private volatile String reply = "";

    public SubmitThread(String deviceId, String name, String score, String email, int mode) {
        values = new String[] { deviceId, name, score, email, "" + mode };
        new Thread(this).start();
    }

    // the reply's text, or the error's; "" until it has come
    public String getReply() {
        return reply;
    }

    public void run() {
        String[] names = { "id", "name", "score", "email", "mode" };
        try {
            String url = new Settings().a("submitUrl");
            for (int n = 0; n < names.length; n++) url = url + (n == 0 ? "?" : "&") + names[n] + "=" + encode(values[n]);
            HttpConnection connection = (HttpConnection) Connector.open(url);
            try {
                reply = new String(Settings.readAll(connection.openInputStream()), "UTF-8");
            } finally {
                connection.close();
            }
        } catch (Exception e) {
            reply = e.toString();
        }
    }

    // percent-encodes a query value
    private static String encode(String value) throws IOException {
        byte[] bytes = value.getBytes("UTF-8");
        String encoded = "";
        for (int n = 0; n < bytes.length; n++) {
            char c = (char) (bytes[n] & 255);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) encoded = encoded + c;
            else encoded = encoded + "%" + i.a(new byte[] { bytes[n] });
        }
        return encoded;
    }
}
