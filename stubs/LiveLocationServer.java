// Stand-in for the CyteNix panel's live-location endpoint, which can't be had here. It is not the panel:
// it accepts the tracking service's POSTs at /panel/api/live-location, answers 400 to a body without
// personnelId, lat and lng, keeps every accepted fix, and answers a GET on the same path with the fixes it
// holds as a JSON array. Run: java stubs/LiveLocationServer.java PORT
package com.cytenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class LiveLocationServer {
    public static final String PATH = "/panel/api/live-location";

    private static final Pattern PERSONNEL_ID = Pattern.compile("\"personnelId\"\\s*:\\s*\"[^\"]+\"");
    private static final Pattern LAT = Pattern.compile("\"lat\"\\s*:\\s*-?\\d");
    private static final Pattern LNG = Pattern.compile("\"lng\"\\s*:\\s*-?\\d");

    private LiveLocationServer() {}

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one). */
    public static HttpServer start(int port) throws IOException {
        List<String> fixes = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                boolean valid = body.startsWith("{") && PERSONNEL_ID.matcher(body).find()
                        && LAT.matcher(body).find() && LNG.matcher(body).find();
                if (!valid) {
                    respond(exchange, 400, "{\"error\":\"personnelId, lat and lng are required\"}");
                    return;
                }
                synchronized (fixes) {
                    fixes.add(body);
                }
                respond(exchange, 200, "{\"ok\":true}");
            } else if ("GET".equals(exchange.getRequestMethod())) {
                synchronized (fixes) {
                    respond(exchange, 200, "[" + String.join(",", fixes) + "]");
                }
            } else {
                respond(exchange, 405, "{\"error\":\"method not allowed\"}");
            }
        });
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = start(port);
        System.out.println("Live-location stand-in on http://127.0.0.1:" + server.getAddress().getPort() + PATH);
    }
}
