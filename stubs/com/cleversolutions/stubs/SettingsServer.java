// Stand-in for the mediation settings server, which can't be had: it serves, on loopback, the
// settings of the manager IDs it is started with.
package com.cleversolutions.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code GET <url>?id=<manager ID>&formats=<enabled ad types mask>&framework=<name>&frameworkVersion=<v>}
 * answers the settings JSON object of the ID, without the weights of the formats not enabled
 * (banner 1, interstitial 2, rewarded 4) and with "ip" set to the requester's address. An unknown
 * ID gets 404 with {@code {"error":"..."}}.
 */
public final class SettingsServer {
    private final Map<String, String> settings;
    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 at the port, or at a free one for 0.
     *
     * @param settings the settings JSON object of each manager ID
     */
    public SettingsServer(Map<String, String> settings, int port) throws IOException {
        this.settings = settings;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/settings";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        String id = query.get("id");
        String known = id == null ? null : settings.get(id);
        JsonObject body;
        int code;
        if (known == null) {
            code = 404;
            body = new JsonObject();
            body.addProperty("error", "Unknown manager ID: " + id);
        } else {
            code = 200;
            body = JsonParser.parseString(known).getAsJsonObject();
            int formats = Integer.parseInt(query.getOrDefault("formats", "0"));
            String[] weights = {"bannerWeights", "interstitialWeights", "rewardedWeights"};
            for (int i = 0; i < weights.length; i++) {
                if ((formats & (1 << i)) == 0) body.remove(weights[i]);
            }
            body.addProperty("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        System.out.println("Settings for " + id + " formats " + query.get("formats") + " framework "
                + query.get("framework") + " " + query.get("frameworkVersion") + ": " + code);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    /**
     * Serves each {@code <manager ID>.json} file of the directory {@code args[0]}, at the port
     * {@code args[1]} (a free one when left out).
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> settings = new HashMap<>();
        File[] files = new File(args[0]).listFiles((dir, name) -> name.endsWith(".json"));
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            settings.put(name.substring(0, name.length() - 5),
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        SettingsServer server = new SettingsServer(settings, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Settings server at " + server.getUrl() + " for " + settings.keySet());
    }
}
