import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

// HighscoreServer: a stand-in for the game's highscore server, which can't be had here.
// It listens on localhost, keeps the submissions it receives in memory and answers each
// with the name, the score and its place among the scores received so far.
// Start: java -cp target/classes HighscoreServer [port]; the port defaults to submitUrl's.
public class HighscoreServer {
    // the submissions received: id, name, score, email and mode of each
    static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : URI.create(new Settings().a("submitUrl")).getPort());
    }

    // starts the server on localhost at a port
    static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", HighscoreServer::answer);
        server.start();
        return server;
    }

    // keeps a submission and answers it
    private static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> submission = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) submission.put(parts[0], URLDecoder.decode(parts[1], "UTF-8"));
        }
        String reply;
        synchronized (received) {
            int score = Integer.parseInt(submission.get("score"));
            int place = 1;
            for (Map<String, String> other : received) {
                if (Integer.parseInt(other.get("score")) > score) place++;
            }
            received.add(submission);
            reply = submission.get("name") + ": " + score + "\nplace " + place + " of " + received.size();
            if ("1".equals(submission.get("mode"))) reply += "\nregistration of " + submission.get("email") + " noted";
        }
        byte[] bytes = reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
