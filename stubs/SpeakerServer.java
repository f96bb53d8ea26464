/*
 * Stand-in for a speaker's HTTP interface (the device), which can't be had here.
 * Run: java stubs/SpeakerServer.java PORT [NAME]
 * It listens on 127.0.0.1 and answers the requests of the app's LogManager and DeviceActions:
 * GET /syslog/collect gathers its system log, GET /syslog returns what was gathered last (or the
 * log as it is now), GET /debuglog?enabled=1|0 switches its debug log. The system log is built
 * from its own state: its name, start time, uptime, debug switch and the requests it has seen.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class SpeakerServer {

    static final Instant started = Instant.now();
    static final List<String> seen = new ArrayList<>();
    static String name;
    static boolean debugLog = false;
    static String gathered;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        name = args.length > 1 ? args[1] : "Speaker";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SpeakerServer::handle);
        server.start();
        System.out.println("Speaker stand-in \"" + name + "\" on http://127.0.0.1:" + port + "/");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        seen.add(Instant.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        System.out.println(seen.get(seen.size() - 1));
        switch (path) {
            case "/syslog/collect":
                gathered = systemLog();
                send(exchange, 200, "OK");
                break;
            case "/syslog":
                send(exchange, 200, gathered == null ? systemLog() : gathered);
                break;
            case "/debuglog":
                if (!query.matches("enabled=[01]")) {
                    send(exchange, 400, "enabled=1 or enabled=0 is expected");
                    break;
                }
                debugLog = query.endsWith("1");
                send(exchange, 200, "OK");
                break;
            default:
                send(exchange, 404, "unknown request " + path);
        }
    }

    static String systemLog() {
        StringBuilder log = new StringBuilder();
        log.append("device: ").append(name).append('\n');
        log.append("started: ").append(started).append('\n');
        log.append("uptime: ").append(Instant.now().getEpochSecond() - started.getEpochSecond()).append(" s\n");
        log.append("debug log: ").append(debugLog ? "on" : "off").append('\n');
        log.append("requests seen:\n");
        for (String line : seen) {
            log.append("  ").append(line).append('\n');
        }
        return log.toString();
    }

    static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
