/*
 * Stand-in for the street-view data server, which can't be reached from here. Run it as
 * `java stubs/StreetViewServer.java PORT` from the project folder, and point the app at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. It answers the app's request (qt=qsdata) with
 * the panorama of stubs/panoramas.csv (id, x, y in Baidu Mercator) nearest x and y, as
 * {"content":[{"ID":"..."}]}, or with an empty content when none lies within MAX_DISTANCE.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreetViewServer {

    static final double MAX_DISTANCE = 500;

    public static void main(String[] args) throws IOException {
        List<String[]> rows = Files.readAllLines(Path.of("stubs/panoramas.csv")).stream()
                .skip(1).filter(line -> !line.isBlank()).map(line -> line.split(",")).toList();
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            double x = Double.parseDouble(query.get("x"));
            double y = Double.parseDouble(query.get("y"));
            String nearest = null;
            double best = MAX_DISTANCE;
            for (String[] row : rows) {
                double distance = Math.hypot(Double.parseDouble(row[1]) - x, Double.parseDouble(row[2]) - y);
                if (distance <= best) {
                    best = distance;
                    nearest = row[0];
                }
            }
            String body = nearest == null ? "{\"content\":[]}" : "{\"content\":[{\"ID\":\"" + nearest + "\"}]}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("street-view server on 127.0.0.1:" + port);
    }
}
