import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

// Settings: the settings, key=value lines read from /strings.txt
public class Settings {
    private Hashtable values = new Hashtable();

    public Settings() {
        this("/strings.txt");
    }

    // reads the key=value lines of a resource
    Settings(String resource) {
        try {
            String text = new String(readAll(getClass().getResourceAsStream(resource)), "UTF-8") + "\n";
            for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
                String line = text.substring(start, end).trim();
                int equals = line.indexOf('=');
                if (equals > 0) values.put(line.substring(0, equals), line.substring(equals + 1));
            }
        } catch (IOException e) {
            // no settings then
        }
    }

    public String a(String key) {
        return (String) values.get(key);
    }

    // reads a stream to its end and closes it
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }
}
