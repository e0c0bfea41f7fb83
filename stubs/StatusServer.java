// Stand-in for the mirror's status service (appstatus.aspx), which commands the app and can't be had here.
// Run: java stubs/StatusServer.java PORT [URL]
// Answers {"status":"ok"}, or {"status":"loadurl","url":URL} when a URL is given; prints each request's id and ver.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StatusServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String url = args.length > 1 ? args[1] : null;
        String answer = url == null ? "{\"status\":\"ok\"}"
                : "{\"status\":\"loadurl\",\"url\":\"" + url.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/appstatus.aspx", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            System.out.println(exchange.getRequestMethod() + " appstatus.aspx id=" + query.get("id")
                    + " ver=" + query.get("ver"));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("status stand-in on http://127.0.0.1:" + port + "/ answering " + answer);
    }
}
