/*
 * Wraps the backend's REST tables and object storage over one shared HttpClient, reading the base
 * URL, anon key and player token from TunnelConfig on every request. Each public call builds its
 * request through request(), which adds the apikey, bearer token and JSON content type, then goes
 * through send(), which turns any status of 300 or more into an IOException. The player's id is
 * read from the token itself rather than fetched, and the profile calls filter the profiles table
 * on it. Because the config is read per call, a token set on the config takes effect on the next
 * request.
 */
package org.braretec.tunnelyrefab.auth;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.braretec.tunnelyrefab.config.TunnelConfig;

/**
 * Talks to the backend's REST tables and storage with the player's token from the config.
 */
public class SupabaseClient {
    /**
     * Static, so every SupabaseClient, including those made fresh per task, uses this one client;
     * the 10-second timeout bounds connecting only, and no per-request timeout is set.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    private final TunnelConfig config = TunnelConfig.getInstance();

    /**
     * The player's id: the "sub" claim of the token's payload.
     */
    public String getUserId() {
        // A JWT is header.payload.signature, so index 1 is the payload; an empty token splits into
        // one element and this throws ArrayIndexOutOfBoundsException. The signature is not checked
        // here.
        String payload = config.getUserJwtToken().split("\\.")[1];
        // The payload is base64url, usually without padding, which the URL decoder accepts.
        String json = new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8);
        return JsonParser.parseString(json).getAsJsonObject().get("sub").getAsString();
    }

    /**
     * Rows of table that match every filter, each given as column and "op.value" (eq, gt).
     */
    public JsonArray select(String table, String... filters) throws IOException, InterruptedException {
        // Only the value of each pair is URL-encoded; the column name goes in as given, e.g.
        // ("id", "gt.5") gives ?select=*&id=gt.5.
        StringBuilder query = new StringBuilder("?select=*");
        // Reads filters in pairs; an odd trailing filter has no value and is skipped.
        for (int i = 0; i + 1 < filters.length; i += 2) {
            query.append('&').append(filters[i]).append('=')
                .append(URLEncoder.encode(filters[i + 1], StandardCharsets.UTF_8));
        }
        HttpResponse<String> response = send(request("/rest/v1/" + table + query).GET(),
            HttpResponse.BodyHandlers.ofString());
        // A body that is not a JSON array makes getAsJsonArray throw IllegalStateException.
        return JsonParser.parseString(response.body()).getAsJsonArray();
    }

    public JsonObject getOwnProfile() throws IOException, InterruptedException {
        JsonArray rows = select("profiles", "id", "eq." + getUserId());
        // Returns null rather than throwing when the player has no profile row; with several rows
        // the first wins.
        return rows.isEmpty() ? null : rows.get(0).getAsJsonObject();
    }

    public void updateOwnProfile(JsonObject changes) throws IOException, InterruptedException {
        // The whole eq.<id> filter is encoded, as select does for its values.
        String id = URLEncoder.encode("eq." + getUserId(), StandardCharsets.UTF_8);
        // The response body is discarded; only the status is checked, in send.
        send(request("/rest/v1/profiles?id=" + id)
            .method("PATCH", HttpRequest.BodyPublishers.ofString(changes.toString())),
            HttpResponse.BodyHandlers.discarding());
    }

    /**
     * A stored object from offset on; offset 0 asks for the whole object.
     */
    public HttpResponse<InputStream> download(String bucket, String path, long offset)
            throws IOException, InterruptedException {
        HttpRequest.Builder request = request("/storage/v1/object/" + bucket + "/" + path).GET();
        // An offset of 0 or below sends no Range header.
        if (offset > 0) {
            // An open-ended range, e.g. offset 1000 gives bytes=1000-; the caller checks for 206
            // to learn whether it was honoured.
            request.header("Range", "bytes=" + offset + "-");
        }
        return send(request, HttpResponse.BodyHandlers.ofInputStream());
    }

    private HttpRequest.Builder request(String path) {
        // The path is appended to the configured base URL with no separator, so every caller
        // passes a path starting with a slash.
        return HttpRequest.newBuilder(URI.create(config.getSupabaseUrl() + path))
            .header("apikey", config.getSupabaseAnonKey())
            .header("Authorization", "Bearer " + config.getUserJwtToken())
            .header("Content-Type", "application/json");
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder request, HttpResponse.BodyHandler<T> handler)
            throws IOException, InterruptedException {
        HttpResponse<T> response = HTTP.send(request.build(), handler);
        // The default client does not follow redirects, so a 3xx also counts as a failure here.
        if (response.statusCode() >= 300) {
            // An InputStream body is still open on an error status and is closed so the connection
            // is released; string and discarded bodies need nothing.
            if (response.body() instanceof InputStream stream) {
                stream.close();
            }
            // The message holds the status and the path only, not the query or the response body.
            throw new IOException("HTTP " + response.statusCode() + " from " + response.request().uri().getPath());
        }
        return response;
    }
}
