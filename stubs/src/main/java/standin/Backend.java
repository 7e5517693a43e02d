// Stand-in for the hosted backend, for runs and tests on this machine: its REST tables (kept in
// memory) and its storage of world zips (the .zip files of one folder). Listens on 127.0.0.1 only.
// Start: Backend PORT WORLDS_DIR PLAYER_ID; it prints the player's token (JWT-shaped, not signed).
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Backend {
    private final HttpServer server;
    private final Path worldsDir;
    private final Map<String, List<JsonObject>> tables = new HashMap<>();
    private long nextId = 1;
    public final String token;
    public final AtomicLong bytesServed = new AtomicLong();

    public Backend(int port, Path worldsDir, String playerId) throws IOException {
        this.worldsDir = worldsDir;
        JsonObject profile = new JsonObject();
        profile.addProperty("id", playerId);
        tables.put("profiles", new ArrayList<>(List.of(profile)));
        tables.put("messages", new ArrayList<>());
        token = part("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + part("{\"sub\":\"" + playerId + "\"}") + "."
            + part("stand-in");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public static void main(String[] args) throws IOException {
        Backend backend = new Backend(Integer.parseInt(args[0]), Path.of(args[1]), args[2]);
        System.out.println("token: " + backend.token);
    }

    private static String part(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The rows of a table (worlds: one per zip in the folder), or null for an unknown table. */
    public synchronized List<JsonObject> rows(String table) throws IOException {
        if (!table.equals("worlds")) {
            return tables.get(table);
        }
        List<JsonObject> worlds = new ArrayList<>();
        try (Stream<Path> files = Files.list(worldsDir)) {
            for (Path file : (Iterable<Path>) files.sorted()::iterator) {
                String name = file.getFileName().toString();
                if (name.endsWith(".zip")) {
                    JsonObject row = new JsonObject();
                    row.addProperty("id", name.substring(0, name.length() - 4));
                    row.addProperty("name", name.substring(0, name.length() - 4));
                    row.addProperty("size", Files.size(file));
                    worlds.add(row);
                }
            }
        }
        return worlds;
    }

    public synchronized void insert(String table, JsonObject row) {
        if (!row.has("id")) {
            row.addProperty("id", nextId++);
        }
        tables.get(table).add(row);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        // Any non-empty bearer value passes; the token's content and signature are never read, so
        // a request acts for no particular player.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            send(exchange, 401, "{\"message\":\"missing bearer token\"}");
        } else if (path.startsWith("/storage/v1/object/worlds/")) {
            serveFile(exchange, worldsDir.resolve(path.substring("/storage/v1/object/worlds/".length())));
        } else {
            String table = path.substring("/rest/v1/".length());
            String method = exchange.getRequestMethod();
            List<JsonObject> rows = rows(table);
            // Worlds rows come from the zip files, so that table serves GET only and other methods
            // on it get 405.
            if (rows == null || (table.equals("worlds") && !method.equals("GET"))) {
                send(exchange, rows == null ? 404 : 405, null);
            } else if (method.equals("POST")) {
                insert(table, JsonParser.parseString(body(exchange)).getAsJsonObject());
                send(exchange, 201, null);
            } else {
                JsonArray matching = new JsonArray();
                JsonObject changes = method.equals("PATCH") ? JsonParser.parseString(body(exchange)).getAsJsonObject() : null;
                synchronized (this) {
                    for (JsonObject row : rows) {
                        if (matches(row, exchange.getRequestURI().getRawQuery())) {
                            if (changes != null) {
                                changes.entrySet().forEach(change -> row.add(change.getKey(), change.getValue().deepCopy()));
                            }
                            matching.add(row.deepCopy());
                        }
                    }
                }
                send(exchange, changes != null ? 204 : 200, changes != null ? null : matching.toString());
            }
        }
    }

    /** Filters in the query: col=eq.value and col=gt.number; other parameters are left aside. */
    private static boolean matches(JsonObject row, String query) {
        // Only eq. and gt. filters take effect; select, order, limit and any other operator are
        // passed over, as if absent.
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            String value = pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8);
            if (!value.startsWith("eq.") && !value.startsWith("gt.")) {
                continue;
            }
            JsonElement cell = row.get(URLDecoder.decode(pair[0], StandardCharsets.UTF_8));
            if (cell == null || cell.isJsonNull()) {
                return false;
            }
            boolean ok = value.startsWith("eq.") ? cell.getAsString().equals(value.substring(3))
                : Double.parseDouble(cell.getAsString()) > Double.parseDouble(value.substring(3));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    private void serveFile(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, null);
            return;
        }
        long length = Files.size(file);
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Only the start of a bytes=N- header is read, and the file is always sent to its end,
        // whatever end the range names.
        long from = range == null ? 0 : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
        if (range != null) {
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
        }
        exchange.sendResponseHeaders(range != null ? 206 : 200, length - from == 0 ? -1 : length - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skipNBytes(from);
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; bytesServed.addAndGet(n)) {
                out.write(buffer, 0, n);
            }
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
