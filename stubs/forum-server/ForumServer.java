// Stand-in for the forum server that the app's forum module talks to, which can't be had here: a small
// working server on the JDK's com.sun.net.httpserver that answers the app's JSON calls from a plain-text
// data file (see forum.txt). Run it with: java stubs/forum-server/ForumServer.java PORT DATAFILE
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ForumServer {
    private final Map<String, String> config = new LinkedHashMap<>();
    /** Each member: id, name, password, avatar URL. */
    private final List<String[]> members = new ArrayList<>();
    private final Set<String> published = new HashSet<>();
    private boolean membersOnly;
    private int threads;
    private final List<String> postAuthors = new ArrayList<>();
    private final Map<String, String[]> sessions = new HashMap<>();
    private final Set<String> guests = new HashSet<>();
    private final HttpServer server;

    /**
     * The data file, one record a line, fields split by '|': "config|NAME|VALUE", "publish|FIGURE,...",
     * "membersOnly|1", "member|ID|NAME|PASSWORD|AVATAR URL", "thread|TITLE", "post|AUTHOR|TEXT" (a post of
     * the thread above it). Lines that start with '#' are comments.
     */
    public ForumServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
            case "config": config.put(f[1], f[2]); break;
            case "publish": published.addAll(List.of(f[1].split(","))); break;
            case "membersOnly": membersOnly = f[1].equals("1"); break;
            case "member": members.add(new String[] { f[1], f[2], f[3], f[4] }); break;
            case "thread": threads++; break;
            case "post": postAuthors.add(f[1]); break;
            default: break;
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String sessionId = exchange.getRequestHeaders().getFirst("X-Session-Id");
        String[] member = sessionId == null ? null : sessions.get(sessionId);
        String guest = exchange.getRemoteAddress().getAddress().getHostAddress();
        if (member == null) {
            guests.add(guest);
        }
        String answer;
        switch (exchange.getRequestURI().getPath()) {
        case "/config": {
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> entry : config.entrySet()) {
                data.append(data.length() == 0 ? "" : ",").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
            }
            answer = success("{" + data + "}");
            break;
        }
        case "/signin": {
            Map<String, String> fields = new HashMap<>();
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            answer = failure("Wrong user name or password.");
            for (String[] m : members) {
                if (m[1].equals(fields.get("user")) && m[2].equals(fields.get("password"))) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, m);
                    guests.remove(guest);
                    answer = success("{\"sessionId\":" + quote(id) + ",\"userId\":" + m[0] + "}");
                }
            }
            break;
        }
        case "/user":
            answer = member == null ? failure("Not signed in.")
                    : success("{\"userId\":" + member[0] + ",\"userName\":" + quote(member[1]) + ",\"avatarUrl\":" + quote(member[3]) + "}");
            break;
        case "/statistics":
            answer = membersOnly && member == null ? failure("Statistics are for members only.") : success(statistics());
            break;
        case "/signout":
            answer = member != null && sessions.remove(sessionId) != null ? "{\"success\":true}" : failure("Not signed in.");
            break;
        default:
            answer = failure("Unknown call.");
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The published figures, counted from the data and the sessions now. */
    private String statistics() {
        Set<String> active = new HashSet<>();
        for (String[] m : members) {
            if (postAuthors.contains(m[1])) {
                active.add(m[1]);
            }
        }
        Map<String, Integer> figures = new LinkedHashMap<>();
        figures.put("totalThreads", threads);
        figures.put("totalPosts", postAuthors.size());
        figures.put("totalMembers", members.size());
        figures.put("activeMembers", active.size());
        figures.put("totalOnline", sessions.size() + guests.size());
        figures.put("guestOnline", guests.size());
        StringBuilder data = new StringBuilder();
        for (Map.Entry<String, Integer> figure : figures.entrySet()) {
            if (published.contains(figure.getKey())) {
                data.append(data.length() == 0 ? "" : ",").append(quote(figure.getKey())).append(':').append(figure.getValue());
            }
        }
        return "{" + data + "}";
    }

    private static String success(String data) {
        return "{\"success\":true,\"data\":" + data + "}";
    }

    private static String failure(String message) {
        return "{\"success\":false,\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < ' ') {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    public static void main(String[] args) throws IOException {
        new ForumServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Forum stand-in on http://127.0.0.1:" + args[0] + "/");
    }
}
