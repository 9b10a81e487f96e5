/*
 * Uploads an image as the logged-in member's profile picture by posting it base64-encoded in a
 * JSON body, together with the member token, to setProfilePictureBytes under WixGroupsApiService's
 * base URL. uploadAsProfilePicture checks the input on the calling thread and runs the request as
 * a CompletableFuture.runAsync task. Every outcome after a non-null callback, including local
 * rejections, is reported through fire, which runs the callback on the Minecraft client thread. A
 * response counts as success only when a 2xx body parses to a JSON object whose success is true;
 * otherwise extractError takes an error code from the JSON, the raw body or the HTTP status.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WixProfileImageService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WixProfileImageService.class);

    /**
     * Limit on the raw image bytes; base64 makes the posted body about a third larger.
     */
    private static final int MAX_BYTES = 4 * 1024 * 1024;

    private static final int REQUEST_TIMEOUT_SEC = 30;

    /**
     * With redirects not followed, a 3xx reply is reported as an error such as http_302.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private WixProfileImageService() {}

    public interface StatusCallback {
        void onResult(boolean success, String wixImageUrl, String errorMessage);
    }

    public static void uploadAsProfilePicture(byte[] imageBytes, StatusCallback cb) {
        // With no callback there is nobody to report to, so no request is made.
        if (cb == null) return;
        if (imageBytes == null || imageBytes.length == 0) {
            fire(cb, false, null, "image_empty");
            return;
        }
        if (imageBytes.length > MAX_BYTES) {
            fire(cb, false, null, "image_too_large");
            return;
        }
        String token = WixGroupsApiService.getMemberId();
        if (token == null || token.isEmpty()) {
            fire(cb, false, null, "login_required");
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("memberToken", token);
        body.addProperty("imageB64",
            Base64.getEncoder().encodeToString(imageBytes));

        final String url = WixGroupsApiService.getBaseUrl() + "/setProfilePictureBytes";
        // The payload is built before the async task starts, so the task only sends it.
        final byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

        CompletableFuture.runAsync(() -> {
            try {
                HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(REQUEST_TIMEOUT_SEC))
                        .header("Content-Type", "application/json; charset=UTF-8")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                        .build();
                HttpResponse<String> resp = SafeHttp.send(HTTP, req);
                // resp is treated as possibly null; the logged status is then 0.
                int sc = resp == null ? 0 : resp.statusCode();
                JsonObject json = parseIfOk(resp);

                if (json.has("success") && json.get("success").getAsBoolean()) {
                    // A success with a missing or null image URL still reports success, with an
                    // empty string.
                    String wixUrl = (json.has("wixImageUrl") && !json.get("wixImageUrl").isJsonNull())
                            ? json.get("wixImageUrl").getAsString() : "";
                    fire(cb, true, wixUrl, null);
                } else {
                    String err = extractError(resp, json);
                    LOGGER.info("[ProfilePic] upload rejected (status={} err={})", sc, err);
                    fire(cb, false, null, err);
                }
            } catch (Exception e) {
                LOGGER.warn("[ProfilePic] request failed: {}", e.getMessage());
                fire(cb, false, null, "network_error");
            }
        });
    }

    private static JsonObject parseIfOk(HttpResponse<String> resp) {
        // Returns an empty object for a null, non-2xx, blank, malformed or non-object reply, so
        // callers can call has() without null checks.
        if (resp == null) return new JsonObject();
        int sc = resp.statusCode();
        if (sc < 200 || sc >= 300) return new JsonObject();
        String body = resp.body();
        if (body == null || body.isBlank()) return new JsonObject();
        try {
            JsonElement el = JsonParser.parseString(body);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * A non-2xx body was discarded by parseIfOk, so the raw body is parsed again here; e.g. a 500
     * with an HTML body gives http_500, and a null response gives network_error.
     */
    private static String extractError(HttpResponse<String> resp, JsonObject json) {
        if (json != null && json.has("error") && !json.get("error").isJsonNull()) {
            try { return json.get("error").getAsString(); } catch (Exception e) {}
        }
        if (resp != null) {
            try {
                String body = resp.body();
                if (body != null && !body.isBlank()) {
                    JsonElement el = JsonParser.parseString(body);
                    if (el.isJsonObject() && el.getAsJsonObject().has("error")) {
                        return el.getAsJsonObject().get("error").getAsString();
                    }
                }
            } catch (Exception e) {}
            return "http_" + resp.statusCode();
        }
        return "network_error";
    }

    private static void fire(StatusCallback cb, boolean ok, String url, String err) {
        // Running on the client thread lets the callback update screens directly.
        Minecraft.getInstance().execute(() -> cb.onResult(ok, url, err));
    }
}
