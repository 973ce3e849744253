// Stand-in for the ad networks' OpenRTB bid endpoints, which can't be had: on loopback, it answers
// each bid request from the request itself and records the notices it gets.
package com.cleversolutions.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@code POST <any path>} with an OpenRTB bid request answers a bid on each imp whose "tagid" has
 * no "nofill": priced at the imp's "bidfloor" plus 1 USD, with the markup "adm-<tagid>" and the
 * notice URLs "nurl" (win), "burl" (billing) and "lurl" (loss) back to this server, which carry
 * the imp id, the {@code ${AUCTION_PRICE}} and, for a loss, the {@code ${AUCTION_LOSS}} reason.
 * No bid at all is answered 204, an imp whose tagid has "malformed" gets an empty 200 answer, and a
 * body that is not a JSON object gets 400. The answer has no "bidid" when the app id has "nobidid".
 * <p>
 * {@code GET /notice/<win|bill|loss>?...} is recorded in {@link #notices} and answered 200.
 */
public final class BidServer {
    /** The bid requests received, in order. */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();
    /** The notices received, in order, as path and query: "/notice/win?imp=..&price=1.5". */
    public final List<String> notices = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    /** Starts on 127.0.0.1 at the port, or at a free one for 0. */
    public BidServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        if (uri.startsWith("/notice/")) {
            notices.add(uri);
            send(exchange, 200, null);
            return;
        }
        JsonElement parsed;
        try {
            parsed = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
        } catch (JsonParseException e) {
            parsed = null;
        }
        if (parsed == null || !parsed.isJsonObject()) {
            send(exchange, 400, null);
            return;
        }
        JsonObject request = parsed.getAsJsonObject();
        requests.add(request);
        JsonArray bids = new JsonArray();
        JsonArray imps = request.has("imp") ? request.getAsJsonArray("imp") : new JsonArray();
        for (JsonElement element : imps) {
            JsonObject imp = element.getAsJsonObject();
            String tagId = text(imp, "tagid");
            if (tagId.contains("malformed")) {
                send(exchange, 200, null);
                return;
            }
            if (tagId.contains("nofill")) continue;
            String impId = text(imp, "id");
            String notice = getUrl() + "/notice/";
            String query = "?imp=" + impId + "&price=${AUCTION_PRICE}";
            JsonObject bid = new JsonObject();
            bid.addProperty("id", impId + "-bid");
            bid.addProperty("impid", impId);
            bid.addProperty("price", (imp.has("bidfloor") ? imp.get("bidfloor").getAsDouble() : 0.0) + 1.0);
            bid.addProperty("adm", "adm-" + tagId);
            bid.addProperty("nurl", notice + "win" + query);
            bid.addProperty("burl", notice + "bill" + query);
            bid.addProperty("lurl", notice + "loss" + query + "&reason=${AUCTION_LOSS}");
            bids.add(bid);
        }
        if (bids.size() == 0) {
            send(exchange, 204, null);
            return;
        }
        JsonObject seat = new JsonObject();
        seat.addProperty("seat", "stand-in");
        seat.add("bid", bids);
        JsonObject response = new JsonObject();
        String id = text(request, "id");
        response.addProperty("id", id);
        JsonObject app = request.has("app") ? request.getAsJsonObject("app") : new JsonObject();
        if (!text(app, "id").contains("nobidid")) response.addProperty("bidid", "bid-" + id);
        response.addProperty("cur", "USD");
        response.add("seatbid", new JsonArray());
        response.getAsJsonArray("seatbid").add(seat);
        send(exchange, 200, response.toString());
    }

    private static String text(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Serves at the port {@code args[0]}, or at a free one when left out. */
    public static void main(String[] args) throws IOException {
        BidServer server = new BidServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Bid server at " + server.getUrl());
    }
}
