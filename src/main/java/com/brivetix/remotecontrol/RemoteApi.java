/*
 * Sends JSON POST requests to the remote-control API over HTTPS and returns the parsed JSON reply,
 * or hands two session endpoints to an injected SessionTransport instead. The public credential
 * fields are written by callers and read on every post to decide which device and operator headers
 * go out. Replies are read with a 256 KiB cap and parsed, and non-2xx statuses become
 * ApiException, which transientFailure sorts into retryable and final failures. Static helpers
 * check secure relay addresses and build JSON objects from key/value pairs.
 */
package com.brivetix.remotecontrol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** HTTP client for the protocol-5 remote-control API. */
public final class RemoteApi {
    public static final String ORIGIN = "https://remote-control-host.example";

    /**
     * Carries the HTTP status of a reply that was not a JSON object or was not successful, so
     * callers can tell server refusals from network failures.
     */
    public static final class ApiException extends IOException {
        public final int status;

        public ApiException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * When set, post hands the endpoint, body and timeout in milliseconds to this instead of
     * sending HTTP.
     */
    public interface SessionTransport {
        JSONObject post(String endpoint, JSONObject request, long timeout) throws Exception;
    }

    final String origin;
    private final OkHttpClient http;
    private SessionTransport sessionTransport;
    /**
     * Volatile because these credentials can be set on one thread while post reads them on
     * another; an empty string means unset.
     */
    public volatile String deviceId = "";
    public volatile String deviceToken = "";
    public volatile String licenseId = "";
    public volatile String operatorId = "", operatorToken = "";

    public RemoteApi() {
        // Retries and redirects are off, so each post goes once and only to the configured origin;
        // the 25 s call timeout matches the default post timeout.
        this(ORIGIN, new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(25, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .followSslRedirects(false)
                .build());
    }

    RemoteApi(String origin, OkHttpClient http) {
        // Checked before the host-name mapping, so a non-HTTPS origin is rejected even if it names
        // a known host.
        if (!origin.startsWith("https://")) throw new IllegalArgumentException("HTTPS required");
        // Misspelled host names are mapped to the canonical origin.
        if ("https://remote-controle-host.example".equals(origin)
                || "https://remote-controle-host.example/".equals(origin)) {
            origin = ORIGIN;
        }
        this.origin = origin;
        this.http = http;
    }

    /**
     * Still builds the default HTTP client, but post never uses it while the transport is set.
     */
    public RemoteApi(SessionTransport sessionTransport) { this(); this.sessionTransport = sessionTransport; }
    /**
     * Both values must be non-empty; with only one set, no device headers are sent.
     */
    public boolean activated() { return !deviceId.isEmpty() && !deviceToken.isEmpty(); }

    public JSONObject post(String endpoint, JSONObject request) throws Exception { return post(endpoint, request, 25_000); }

    /**
     * The timeout replaces the client's call timeout for this call only, covering the whole call
     * rather than one phase.
     */
    JSONObject post(String endpoint, JSONObject request, long timeoutMillis) throws Exception {
        if (sessionTransport != null) {
            // Only resume and end may go through the transport; any other endpoint fails before
            // anything is sent.
            if (!"sessions/resume".equals(endpoint) && !"sessions/end".equals(endpoint)) {
                throw new IOException("This screen grant does not authorize other remote operations.");
            }
            return sessionTransport.post(endpoint, request, timeoutMillis);
        }
        // Allows only lowercase letters, hyphens and slashes, so the endpoint cannot add a query,
        // host or dot segment to the URL; an empty endpoint fails as well.
        if (!endpoint.matches("[a-z/-]+")) throw new IllegalArgumentException();
        Request.Builder builder = new Request.Builder()
                .url(origin + "/remote-control/api/" + endpoint)
                .header("X-Remote-Protocol", "5")
                .header("X-Remote-Version", ClientProduct.protocolVersion)
                .post(RequestBody.create(request.toString(), MediaType.get("application/json")));
        if (activated()) {
            builder.header("X-Device-Id", deviceId)
                    .header("X-Device-Token", deviceToken);
        }
        // Operator headers depend on the token alone, so an empty operatorId is still sent when a
        // token exists.
        if (!operatorToken.isEmpty()) builder.header("X-Operator-Id", operatorId).header("X-Operator-Token", operatorToken);
        Call call = http.newCall(builder.build());
        call.timeout().timeout(timeoutMillis, TimeUnit.MILLISECONDS);
        try (Response response = call.execute()) {
            // Bound the response size before parsing it.
            try (InputStream input = response.body() == null ? null : response.body().byteStream()) {
                if (input == null) throw new IOException("The server returned no response.");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never exceeds 262144 bytes; with full
                    // 8192-byte reads, 32 chunks fit exactly and a 33rd throws.
                    if (out.size() + count > 256 * 1024) throw new IOException("The server response was too large.");
                    out.write(buffer, 0, count);
                }
                buffer = out.toByteArray();
            JSONObject json;
            // A body that is not a JSON object fails here even with status 200, and the message
            // carries only the status, not the body.
            try { json = new JSONObject(new String(buffer, StandardCharsets.UTF_8)); }
            catch (Exception ignored) { throw new ApiException(response.code(), "The server is temporarily unavailable."); }
            if (!response.isSuccessful()) {
                // A server error text longer than 300 characters is replaced with a generic
                // message.
                String error = json.optString("error", "The server refused the request (" + response.code() + ").");
                throw new ApiException(response.code(), error.length() > 300 ? "The server refused the request." : error);
            }
                return json;
            }
        }
    }

    /**
     * Any exception that is not an ApiException counts as transient; of API statuses only 408, 429
     * and 5xx do, so 404 gives false and 503 gives true.
     */
    public static boolean transientFailure(Exception e) {
        return !(e instanceof ApiException)
                || ((ApiException) e).status == 408 || ((ApiException) e).status == 429
                || ((ApiException) e).status >= 500;
    }

    public static String relayAddress(String value) throws Exception {
        URI uri = new URI(value);
        // Only a wss URI with a host and no user info, query or fragment passes; a path and port
        // are allowed. Malformed syntax already fails in the URI constructor.
        if (!"wss".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IOException("Invalid secure relay address.");
        }
        return uri.toString();
    }

    public static JSONObject object(Object... values) {
        JSONObject value = new JSONObject();
        // Arguments are read as alternating key and value; an odd count or a non-String key fails
        // and is rethrown as IllegalArgumentException, so object("a", 1, "b") throws.
        try { for (int i = 0; i < values.length; i += 2) value.put((String) values[i], values[i + 1]); }
        catch (Exception e) { throw new IllegalArgumentException(e); }
        return value;
    }
}
