// A stand-in for the game's online leaderboard server (MidnURL and Leaderboard-URL), scores kept in memory only.
//
// Run: java stubs/LeaderboardStub.java PORT [PHONE_NUMBER]   (or -Dmsisdn=NUMBER; default 15555550100)
// Listens on 127.0.0.1 only. Paths:
//   /midn         answers "MSISDN:<number>"
//   /leaderboard  ?ac=SubmitScore&midn=&gameid=&name=&score=  answers "yes#", or "no#" (field missing, score not a number)
//                 ?ac=ScoreBoard&midn=&gameid=                answers "#name,score#name,score#" best first ("#" when empty)
// A request that carries no cookie gets one (Set-Cookie); every request is logged with the Cookie header it carried.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeaderboardStub {
    record Score(String name, long score) {}

    static final Map<String, List<Score>> boards = new HashMap<>();
    static int sessions;

    public static void main(String[] args) throws IOException {
        int port = -1;
        try {
            port = Integer.parseInt(args[0]);
        } catch (RuntimeException e) {
        }
        if (port < 0 || port > 65535) {
            System.err.println("usage: java stubs/LeaderboardStub.java PORT [PHONE_NUMBER]");
            System.exit(2);
        }
        String msisdn = args.length > 1 ? args[1] : System.getProperty("msisdn", "15555550100");

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/midn", ex -> answer(ex, "MSISDN:" + msisdn));
        server.createContext("/leaderboard", ex -> answer(ex, leaderboard(query(ex))));
        server.createContext("/", ex -> answer(ex, null));
        server.start();
        System.out.println("leaderboard stand-in on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (MidnURL /midn, Leaderboard-URL /leaderboard), number " + msisdn);
    }

    static String leaderboard(Map<String, String> q) {
        String ac = q.getOrDefault("ac", "");
        synchronized (boards) {
            if (ac.equals("SubmitScore")) {
                if (missing(q, "midn", "gameid", "name", "score")) return "no#";
                long score;
                try {
                    score = Long.parseLong(q.get("score").trim());
                } catch (NumberFormatException e) {
                    return "no#";
                }
                boards.computeIfAbsent(q.get("gameid"), k -> new ArrayList<>()).add(new Score(q.get("name"), score));
                return "yes#";
            }
            if (ac.equals("ScoreBoard")) {
                if (missing(q, "midn", "gameid")) return "no#";
                List<Score> list = new ArrayList<>(boards.getOrDefault(q.get("gameid"), List.of()));
                list.sort((a, b) -> Long.compare(b.score(), a.score()));
                StringBuilder sb = new StringBuilder("#");
                for (Score s : list) sb.append(s.name()).append(',').append(s.score()).append('#');
                return sb.toString();
            }
            return "no#";
        }
    }

    static boolean missing(Map<String, String> q, String... keys) {
        for (String k : keys) {
            String v = q.get(k);
            if (v == null || v.trim().isEmpty()) return true;
        }
        return false;
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    // body null: unknown path, 404
    static void answer(HttpExchange ex, String body) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + "  Cookie: "
                + (cookie == null ? "(none)" : cookie) + "  -> " + (body == null ? "404" : body));
        if (cookie == null) {
            String value;
            synchronized (boards) {
                value = "lb" + Long.toString(System.currentTimeMillis(), 36) + "x" + (++sessions);
            }
            ex.getResponseHeaders().add("Set-Cookie", "session=" + value + "; Path=/");
        }
        byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
