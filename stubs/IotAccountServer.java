/*
 * Stand-in for the IoT account server, which can't be had here. Run: java stubs/IotAccountServer.java PORT
 * It listens on 127.0.0.1 and takes the app's form posts to /user/signup, /user/verify, /user/login,
 * /user/code and /user/reset. Accounts live in memory: sign-up keeps an account unverified and
 * issues a code, verify marks it verified, login issues an access and a refresh token, code issues a
 * new code, reset sets a new password with a valid code. A code that would go by mail or SMS is
 * printed here. Answers are JSON: {"code":"0",...} on success, another code with a message on errors.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class IotAccountServer {

    static class Account {
        String password;
        String email;
        boolean verified;
        String code;
    }

    static final Map<String, Account> accounts = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/user/", IotAccountServer::handle);
        server.start();
        System.out.println("IoT account stand-in on http://127.0.0.1:" + port + "/");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/user/".length());
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String answer;
        synchronized (accounts) {
            answer = answer(path, form);
        }
        System.out.println(path + " " + form.get("username") + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String answer(String path, Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        if (username.isEmpty()) {
            return error("1000", "A username is required.");
        }
        Account account = accounts.get(username);
        if (path.equals("signup")) {
            if (account != null && account.verified) {
                return error("1001", "The username " + username + " is taken.");
            }
            if (form.getOrDefault("password", "").isEmpty()) {
                return error("1000", "A password is required.");
            }
            if (account == null) {
                account = new Account();
                accounts.put(username, account);
            }
            account.password = form.get("password");
            account.email = form.getOrDefault("email", "");
            issueCode(username, account);
            return ok("The code was sent.", null);
        }
        if (account == null) {
            return error("1002", "No account is named " + username + ".");
        }
        switch (path) {
            case "verify":
                if (!checkCode(account, form)) {
                    return error("1004", "The verification code is wrong.");
                }
                account.verified = true;
                return ok("The account is verified.", null);
            case "login":
                if (!account.password.equals(form.get("password"))) {
                    return error("1003", "The password is wrong.");
                }
                if (!account.verified) {
                    return error("1005", "The account is not verified yet.");
                }
                return ok("Signed in.", "{\"accessToken\":\"" + UUID.randomUUID() + "\",\"refreshToken\":\"" + UUID.randomUUID() + "\"}");
            case "code":
                issueCode(username, account);
                return ok("The code was sent.", null);
            case "reset":
                if (form.getOrDefault("password", "").isEmpty()) {
                    return error("1000", "A password is required.");
                }
                if (!checkCode(account, form)) {
                    return error("1004", "The verification code is wrong.");
                }
                account.password = form.get("password");
                account.verified = true;
                return ok("The password is reset.", null);
            default:
                return error("1006", "Unknown request " + path + ".");
        }
    }

    /** A code is good once: a right one is used up. */
    static boolean checkCode(Account account, Map<String, String> form) {
        if (account.code == null || !account.code.equals(form.get("code"))) {
            return false;
        }
        account.code = null;
        return true;
    }

    static void issueCode(String username, Account account) {
        account.code = String.format("%06d", random.nextInt(1000000));
        String to = account.email.isEmpty() ? "SMS to " + username : "mail to " + account.email;
        System.out.println("[" + to + "] verification code for " + username + ": " + account.code);
    }

    static String ok(String message, String result) {
        return "{\"code\":\"0\",\"message\":" + quote(message) + (result == null ? "" : ",\"result\":" + result) + "}";
    }

    static String error(String code, String message) {
        return "{\"code\":\"" + code + "\",\"message\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
