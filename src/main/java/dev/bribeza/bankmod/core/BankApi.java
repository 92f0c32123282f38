/*
 * HTTP client for the bank's mod routes. hello() posts unsigned; get() and post() pass through
 * signed(), which checks the path, signs method, path, timestamp, a fresh nonce and body bytes
 * with RequestSigner, and retries once with a corrected clock. Every request leaves through
 * send(), which refuses locally during a quiet period after a 429 and maps transport failures to
 * an "offline" Response with status 0. The volatile fields clockOffset and quietUntil are shared
 * by all concurrent calls.
 */
package dev.bribeza.bankmod.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

public final class BankApi {
    /**
     * Used both as the connect timeout and as each request's timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private final URI base;
    private final HttpClient http;
    private final String userAgent;
    private final String version;
    /**
     * Seconds added to local epoch seconds when timestamping; learned from a clock rejection.
     */
    private volatile long clockOffset;

    public record Response(int status, JsonObject body) {
        public boolean ok() { return status >= 200 && status < 300; }
        public String reason() { return text("reason"); }
        public String error() { return text("error"); }

        /** A server-provided string, cleaned for screen or chat display. */
        public String text(String key) {
            // Responses built by this class always hold an object body, so body is not checked for
            // null here.
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() || !value.isJsonPrimitive() ? null : Clean.text(value.getAsString());
        }

        /** A numeric field, or the fallback when absent or null. */
        public int number(String key, int fallback) {
            JsonElement value = body.get(key);
            return value == null || value.isJsonNull() ? fallback : value.getAsInt();
        }

        static Response refused(String reason) {
            var object = new JsonObject();
            object.addProperty("reason", reason);
            // Status 0 marks a reply made locally, never one received over HTTP.
            return new Response(0, object);
        }

        static Response unreachable() {
            var object = new JsonObject();
            object.addProperty("reason", "offline");
            return new Response(0, object);
        }
    }

    public BankApi(String baseUrl, String userAgent) {
        this(baseUrl, userAgent, null);
    }

    public BankApi(String baseUrl, String userAgent, String version) {
        // Only one trailing slash is removed; a base ending in two keeps a path of "/" and is
        // rejected below.
        var normalized = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.base = URI.create(normalized);
        // The signed request line is the path-and-query, so a path prefix on the base
        // URL would break the signature.
        if (base.getRawPath() != null && !base.getRawPath().isEmpty()) {
            throw new IllegalArgumentException("the bank address must have no path, the signature covers the path");
        }
        this.userAgent = userAgent;
        this.version = version;
        this.http = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
    }

    public CompletableFuture<Response> hello(String publicKey, String label) {
        var body = new JsonObject();
        body.addProperty("public_key", publicKey);
        body.addProperty("label", label);
        var bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // Unsigned, but built and sent like the signed calls, so the common headers and the 429
        // quiet period apply.
        var request = builder("/v1/mod/hello")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofByteArray(bytes))
                .build();
        return send(request);
    }

    public CompletableFuture<Response> get(DeviceStore.Device device, String pathAndQuery) {
        return signed(device, "GET", pathAndQuery, null, true);
    }

    public CompletableFuture<Response> post(DeviceStore.Device device, String path, JsonObject body) {
        // A null body becomes {}, because signed() treats a null body as a GET.
        return signed(device, "POST", path, body == null ? new JsonObject() : body, true);
    }

    // Only request routes of this shape are signed and sent.
    private static final Pattern PATH = Pattern.compile("/v1/mod(/[A-Za-z0-9_-]+)+([?][A-Za-z0-9_=&]+)?");

    private CompletableFuture<Response> signed(DeviceStore.Device device, String method, String pathAndQuery, JsonObject body, boolean mayRetryClock) {
        // Never sign an unchecked path.
        if (!PATH.matcher(pathAndQuery).matches()) {
            return CompletableFuture.completedFuture(Response.refused("request"));
        }
        // The same bytes are signed and sent; a GET signs an empty body.
        var bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        // Unix seconds corrected by the learned offset.
        long timestamp = System.currentTimeMillis() / 1000 + clockOffset;
        Map<String, String> headers = RequestSigner.headers(device.deviceId(), device.keys(), method, pathAndQuery, timestamp, RequestSigner.nonce(), bytes);
        var builder = builder(pathAndQuery);
        headers.forEach(builder::header);
        if (body == null) {
            builder.GET();
        } else {
            builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofByteArray(bytes));
        }
        return send(builder.build()).thenCompose(response -> {
            // On a clock error, adopt the server's time and retry once.
            if (mayRetryClock && response.status() == 401 && "clock".equals(response.reason())
                    && response.body().has("server_time")) {
                // The offset is server seconds minus local seconds, e.g. server 1000 and local 990
                // give 10, so the retry's timestamp becomes 1000.
                clockOffset = response.body().get("server_time").getAsLong() - System.currentTimeMillis() / 1000;
                return signed(device, method, pathAndQuery, body, false);
            }
            return CompletableFuture.completedFuture(response);
        });
    }

    private HttpRequest.Builder builder(String pathAndQuery) {
        // Plain concatenation works because the base has no path and no trailing slash.
        var builder = HttpRequest.newBuilder(URI.create(base + pathAndQuery))
                .timeout(TIMEOUT)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json");
        if (version != null) builder.header("X-BankMod-Version", version);
        return builder;
    }

    /**
     * After a 429, every request is refused locally as "rate" until the Retry-After
     * mark passes.
     */
    private volatile long quietUntil;
    private static final long MAX_QUIET_MILLIS = 300_000;
    private static final long DEFAULT_QUIET_MILLIS = 30_000;

    private CompletableFuture<Response> send(HttpRequest request) {
        // Refused before any network work, with reason "rate" and status 0.
        if (System.currentTimeMillis() < quietUntil) {
            return CompletableFuture.completedFuture(Response.refused("rate"));
        }
        return http.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .thenApply(response -> {
                    if (response.statusCode() == 429) {
                        quietUntil = System.currentTimeMillis() + quiet(response);
                    }
                    return parse(response);
                })
                .exceptionally(error -> Response.unreachable());
    }

    // Retry-After in integer seconds, bounded; anything unparseable falls back to a
    // default.
    private static long quiet(HttpResponse<String> response) {
        try {
            // A missing header parses as an empty string and throws, landing on the default; a
            // date-form value does the same.
            long seconds = Long.parseLong(response.headers().firstValue("Retry-After").orElse("").trim());
            // Clamped to 1 to 300 seconds, e.g. "0" gives 1000 ms, "5" gives 5000 ms and "900"
            // gives 300000 ms.
            return Math.max(1000, Math.min(MAX_QUIET_MILLIS, seconds * 1000));
        } catch (NumberFormatException malformed) {
            return DEFAULT_QUIET_MILLIS;
        }
    }

    private static Response parse(HttpResponse<String> response) {
        JsonObject body;
        try {
            var parsed = JsonParser.parseString(response.body());
            // A JSON array or primitive becomes an empty object, leaving reason() and error()
            // null.
            body = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException malformed) {
            // An unparseable 404 body surfaces as a missing route.
            body = new JsonObject();
            // Other statuses with an unreadable body keep an empty object and no reason.
            if (response.statusCode() == 404) body.addProperty("reason", "missing");
        }
        return new Response(response.statusCode(), body);
    }
}
