package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud server (its auth and API hosts can't be reached here): the JDK's HTTP
 * server on 127.0.0.1 and a free port, serving and changing the users, applications, things and
 * places of a plain data file (stubs/cloud-data.json). Only the routes and fields the app calls.
 */
public class CloudServer {

    private static final String EXPIRED = "The incoming token has expired";
    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();

    private CloudServer(String dataFile) throws IOException {
        // The data file is read once, and PATCH and PUT change only this in-memory copy. Edits
        // therefore last until the server is stopped, and each new start sees the file as it was.
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static CloudServer start(String dataFile) throws IOException {
        return new CloudServer(dataFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A reply: HTTP status and JSON body. */
    private static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    body.isEmpty() ? null : JsonParser.parseString(body).getAsJsonObject(), exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (RuntimeException e) {
            reply = new Reply(400, message(String.valueOf(e.getMessage())));
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Reply route(String method, String path, Map<String, String> query, JsonObject body, String token) {
        switch (path) {
            case "/authentication/login":
                return login(body);
            case "/authentication/logout":
                accessTokens.remove(token);
                return new Reply(200, message("Logged out"));
            case "/authentication/refresh":
                String email = refreshTokens.remove(body.get("token").getAsString());
                return email == null ? new Reply(401, message("Invalid refresh token")) : new Reply(200, tokens(email));
        }
        String email = token == null ? null : accessTokens.get(token);
        if (email == null)
            return new Reply(401, message(EXPIRED));
        JsonObject user = find("users", "email", email);
        if (path.equals("/applications")) {
            JsonArray apps = new JsonArray();
            for (JsonElement app : user.getAsJsonArray("applications"))
                apps.add(find("applications", "id", app.getAsString()));
            return new Reply(200, apps);
        }
        if (path.equals("/users")) {
            JsonObject owner = find("users", "email", query.get("email"));
            if (owner == null)
                return new Reply(404, message("No such user"));
            if (method.equals("PATCH"))
                for (Map.Entry<String, JsonElement> field : body.entrySet())
                    owner.getAsJsonObject("profile").add(field.getKey(), field.getValue());
            JsonObject profile = owner.getAsJsonObject("profile").deepCopy();
            profile.addProperty("email", owner.get("email").getAsString());
            return new Reply(200, profile);
        }
        // /{app}/{collection}/[{id}/[peripherals/]]
        String[] parts = path.substring(1).split("/");
        String app = parts[0];
        if (!user.getAsJsonArray("applications").contains(new JsonPrimitive(app)))
            return new Reply(403, message("No access to application " + app));
        if (parts.length == 2 && parts[1].equals("things"))
            return things(app, query);
        if (parts.length == 2 && parts[1].equals("places"))
            return places(app);
        if (parts.length == 2 && parts[1].equals("search"))
            return search(app, query);
        JsonObject thing = parts.length >= 3 && parts[1].equals("things") ? find("things", "id", parts[2]) : null;
        if (thing == null || !thing.get("application").getAsString().equals(app))
            return new Reply(404, message("Not found"));
        if (parts.length == 4 && parts[3].equals("peripherals"))
            return peripherals(thing, query);
        if (method.equals("PUT"))
            thing.add("context", body.get("context"));
        return new Reply(200, details(thing));
    }

    private Reply login(JsonObject body) {
        JsonObject user = find("users", "email", body.get("email").getAsString());
        if (user == null || !user.get("password").getAsString().equals(body.get("password").getAsString())) {
            JsonObject reply = message("Incorrect username or password.");
            reply.addProperty("authenticated", false);
            return new Reply(200, reply);
        }
        JsonObject reply = tokens(user.get("email").getAsString());
        reply.addProperty("authenticated", true);
        JsonObject replyUser = new JsonObject();
        replyUser.addProperty("email", user.get("email").getAsString());
        replyUser.add("applications", user.get("applications"));
        reply.add("user", replyUser);
        return new Reply(200, reply);
    }

    /** A fresh token set for the user; the access and refresh tokens stay live until used up. */
    private JsonObject tokens(String email) {
        JsonObject reply = new JsonObject();
        String access = UUID.randomUUID().toString(), refresh = UUID.randomUUID().toString();
        accessTokens.put(access, email);
        refreshTokens.put(refresh, email);
        reply.addProperty("accessToken", access);
        reply.addProperty("refreshToken", refresh);
        reply.addProperty("idToken", UUID.randomUUID().toString());
        return reply;
    }

    private Reply things(String app, Map<String, String> query) {
        List<JsonObject> things = ofApp("things", app);
        String sort = query.getOrDefault("sort", "lastCheckin");
        Comparator<JsonObject> order = Comparator.comparing(thing -> thing.get(sort).getAsString());
        things.sort("desc".equals(query.get("order")) ? order.reversed() : order);
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * limit; i < Math.min(page * limit, things.size()); i++)
            results.add(summary(things.get(i)));
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        reply.addProperty("pageCount", (things.size() + limit - 1) / limit);
        return new Reply(200, reply);
    }

    private Reply places(String app) {
        JsonArray places = new JsonArray();
        for (JsonObject place : ofApp("places", app)) {
            JsonObject item = new JsonObject();
            for (String field : new String[]{"id", "name", "deviceId", "lastCheckin"})
                item.add(field, place.get(field));
            item.add("lastLocation", place.get("location"));
            places.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("places", places);
        return new Reply(200, reply);
    }

    /** Things whose name, description or keywords hold q; a closer match of the name scores higher. */
    private Reply search(String app, Map<String, String> query) {
        String q = query.get("q").toLowerCase();
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject thing : ofApp("things", app)) {
            String name = thing.get("name").getAsString().toLowerCase();
            String text = thing.get("description").getAsString() + " " + thing.get("keywords");
            double score = name.equals(q) ? 3 : name.startsWith(q) ? 2 : name.contains(q) ? 1 : text.toLowerCase().contains(q) ? 0.5 : 0;
            if (score > 0) {
                JsonObject hit = summary(thing);
                hit.add("lastPing", thing.get("lastCheckin"));
                hit.addProperty("score", score);
                hits.add(hit);
            }
        }
        hits.sort(Comparator.comparing((JsonObject hit) -> hit.get("score").getAsDouble()).reversed());
        JsonArray reply = new JsonArray();
        hits.stream().limit(Integer.parseInt(query.getOrDefault("limit", "20"))).forEach(reply::add);
        return new Reply(200, reply);
    }

    private Reply peripherals(JsonObject thing, Map<String, String> query) {
        List<JsonObject> readings = new ArrayList<>();
        thing.getAsJsonArray("peripherals").forEach(reading -> readings.add(reading.getAsJsonObject()));
        readings.sort(Comparator.comparing((JsonObject reading) -> reading.get("time").getAsString()).reversed());
        JsonArray results = new JsonArray();
        readings.stream().limit(Integer.parseInt(query.getOrDefault("limit", "10"))).forEach(results::add);
        JsonObject reply = new JsonObject();
        reply.add("results", results);
        return new Reply(200, reply);
    }

    /** A thing as the list gives it: its last location is its place's name. */
    private JsonObject summary(JsonObject thing) {
        JsonObject item = new JsonObject();
        for (String field : new String[]{"id", "name", "deviceId", "description", "lastCheckin", "onlineStatus"})
            item.add(field, thing.get(field));
        item.add("lastLocation", find("places", "id", thing.get("place").getAsString()).get("name"));
        return item;
    }

    /** A thing as its own route gives it: its last location is its place, with the place's deviceId. */
    private JsonObject details(JsonObject thing) {
        JsonObject item = summary(thing);
        for (String field : new String[]{"keywords", "sensorAbilities", "context"})
            item.add(field, thing.get(field));
        item.add("lastPing", thing.get("lastCheckin"));
        JsonObject place = find("places", "id", thing.get("place").getAsString());
        JsonObject location = new JsonObject();
        location.add("deviceId", place.get("deviceId"));
        location.add("name", place.get("name"));
        item.add("lastLocation", location);
        return item;
    }

    private List<JsonObject> ofApp(String collection, String app) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : data.getAsJsonArray(collection))
            if (item.getAsJsonObject().get("application").getAsString().equals(app))
                items.add(item.getAsJsonObject());
        return items;
    }

    private JsonObject find(String collection, String field, String value) {
        for (JsonElement item : data.getAsJsonArray(collection))
            if (item.getAsJsonObject().get(field).getAsString().equals(value))
                return item.getAsJsonObject();
        return null;
    }

    private static JsonObject message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }
}
