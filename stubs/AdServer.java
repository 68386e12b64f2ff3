/*
 * Stand-in for the ad server, which is an outside service. It is not the real server: it builds a
 * plain ad from each /ad query and answers the image, video, landing, tracking and report URLs
 * that such an ad points at. Start it with `java stubs/AdServer.java [port]` (default 8080) from
 * the project's root; the tests start it in-process with AdServer.start(0).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {
    // Each request as "METHOD /path?query", in the order they came
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    private AdServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        AdServer adServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ad server stand-in on " + adServer.url());
    }

    public static AdServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final AdServer adServer = new AdServer(server);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String line = exchange.getRequestMethod() + " " + exchange.getRequestURI();
                System.out.println(line);
                adServer.requests.add(line);
                try {
                    adServer.answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return adServer;
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/ad")) {
            answerAd(exchange);
        } else if (path.equals("/image.png")) {
            send(exchange, 200, Files.readAllBytes(Paths.get("stubs", "ad.png")));
        } else {
            // /track, /report, /landing and /video.mp4 need no body
            send(exchange, 200, new byte[0]);
        }
    }

    private void answerAd(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String pid = query.getOrDefault("pid", "");
        if (pid.isEmpty()) {
            send(exchange, 400, "placement id is empty".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int materialType = "INTERSTITIAL".equals(query.get("type")) && pid.contains("video") ? 4 : 2;
        String extra = "pid=" + pid + "&w=" + query.get("w") + "&h=" + query.get("h") + "&loadType=" + query.get("loadType");
        String json = "{\"materialType\":" + materialType
                + ",\"imageUrl\":" + quote(base + "/image.png")
                + ",\"videoUrl\":" + quote(base + "/video.mp4")
                + ",\"clickUrl\":" + quote(base + "/landing")
                + ",\"impressionUrls\":[" + quote(base + "/track?kind=impression&pid=" + pid) + "]"
                + ",\"clickUrls\":[" + quote(base + "/track?kind=click&pid=" + pid) + "]"
                + ",\"extra\":" + quote(extra) + "}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
