/*
 * Stand-in for the feedback desk and the log server, which can't be had here.
 * Run: java stubs/FeedbackServer.java PORT [FOLDER]
 * It listens on 127.0.0.1. POST /tickets takes a ticket as JSON, keeps it and answers
 * {"ticket":{"id":N}} with the id it gave it. POST /logs takes the log upload (multipart form:
 * the fields and the log files), stores it under FOLDER (default: stub-uploads) in a folder named
 * by the confirmation id it gives, and answers that id as plain text.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackServer {

    static final List<String> tickets = new ArrayList<>();
    static int uploads = 0;
    static Path folder;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        folder = Paths.get(args.length > 1 ? args[1] : "stub-uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/tickets", FeedbackServer::ticket);
        server.createContext("/logs", FeedbackServer::logs);
        server.start();
        System.out.println("Feedback desk and log server stand-in on http://127.0.0.1:" + port + "/, uploads in " + folder.toAbsolutePath());
    }

    static void ticket(HttpExchange exchange) throws IOException {
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!json.trim().startsWith("{")) {
            send(exchange, 400, "{\"error\":\"a ticket is JSON\"}");
            return;
        }
        int id;
        synchronized (tickets) {
            tickets.add(json);
            id = tickets.size();
        }
        System.out.println("ticket " + id + ": " + json);
        send(exchange, 201, "{\"ticket\":{\"id\":" + id + "}}");
    }

    static void logs(HttpExchange exchange) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
        if (!boundary.find()) {
            send(exchange, 400, "a multipart form is expected");
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String id;
        synchronized (FeedbackServer.class) {
            id = String.format("LOG-%05d", ++uploads);
        }
        Path dir = Files.createDirectories(folder.resolve(id));
        StringBuilder fields = new StringBuilder();
        Pattern disposition = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (String part : body.split("--" + Pattern.quote(boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = disposition.matcher(split < 0 ? "" : part.substring(0, split));
            if (!name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (name.group(3) == null) {
                fields.append(name.group(1)).append(": ").append(content).append('\n');
            } else {
                String file = Paths.get(name.group(3)).getFileName().toString();
                Files.write(dir.resolve(file), content.getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        Files.write(dir.resolve("fields.txt"), fields.toString().getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("upload " + id + " stored in " + dir.toAbsolutePath() + "\n" + fields);
        send(exchange, 200, id);
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
