package com.fenravan.iv.client.browser;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browser sign-in to the VRRW site: the backend hands out an authorize URL and a state, the
 * player signs in in the system browser, and the client polls the backend with the state until
 * the sign-in is confirmed or expires. The session lives in memory only.
 */
public final class WixOAuthService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixOAuthService.class);
    /**
     * Redirects are never followed, so every call stays on the backend base URL.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();
    /** The sign-in must finish within five minutes; the backend is asked every two seconds. */
    private static final long TIMEOUT_MS = 5 * 60_000L;
    private static final long POLL_MS = 2_000L;

    /**
     * Written on the async sign-in worker and read on the game thread, so the session fields are
     * volatile.
     */
    private static volatile String accessToken;
    private static volatile String memberId;
    private static volatile String userName = "";
    private static volatile String avatarUrl = "";
    private static volatile String siteId = "";

    private WixOAuthService() {}

    /**
     * A session counts only when both the access token and the member id are set.
     */
    public static boolean isAuthenticated() { return accessToken != null && memberId != null; }

    public static String getAccessToken() { return accessToken; }

    public static String getMemberId() { return memberId; }

    public static String getUserName() { return userName == null ? "" : userName; }

    public static String getAvatarUrl() { return avatarUrl == null ? "" : avatarUrl; }

    public static void setAvatarUrl(String url) { avatarUrl = url == null ? "" : url; }

    /** The site id the backend named with the session, or empty before a sign-in. */
    public static String getSiteId() { return siteId == null ? "" : siteId; }

    /** Hands a session signed in here to the community service when that has none yet. */
    public static void tryRestoreSession() {
        if (isAuthenticated()) WixGroupsApiService.tryAutoLoginAtStartup();
    }

    public static void logout() {
        // Clearing either token makes isAuthenticated false.
        accessToken = null;
        memberId = null;
        userName = "";
        avatarUrl = "";
        WixGroupsApiService.logout();
    }

    /** Opens the sign-in page and answers (success, error) on the game thread. */
    public static void startLoginFlow(BiConsumer<Boolean, String> callback) {
        CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject start = post("modOAuthStart", new JsonObject());
                String url = start.get("authorizeUrl").getAsString();
                String state = start.get("state").getAsString();
                // Only an https page is opened in the browser. Any other answer ends the flow
                // before polling starts.
                if (!url.startsWith("https://")) return "invalid_authorize_url";
                // The browser is opened from the game thread. Polling continues on this worker
                // without waiting for it.
                Minecraft.getInstance().execute(() -> Util.getPlatform().openUri(URI.create(url)));
                long deadline = System.currentTimeMillis() + TIMEOUT_MS;
                JsonObject poll = new JsonObject();
                poll.addProperty("state", state);
                // Five minutes at two-second spacing gives at most about 150 polls (300000 /
                // 2000).
                while (System.currentTimeMillis() < deadline) {
                    // The sleep comes first, so the first poll goes out two seconds after the page
                    // is opened.
                    Thread.sleep(POLL_MS);
                    JsonObject answer = post("modOAuthPoll", poll);
                    // A backend error ends the flow at once. An answer with neither an error nor
                    // both tokens means keep waiting.
                    if (answer.has("error")) return answer.get("error").getAsString();
                    if (answer.has("accessToken") && answer.has("memberToken")) {
                        accessToken = answer.get("accessToken").getAsString();
                        memberId = answer.get("memberToken").getAsString();
                        userName = answer.has("name") ? answer.get("name").getAsString() : "";
                        avatarUrl = answer.has("avatarUrl") ? answer.get("avatarUrl").getAsString() : "";
                        siteId = answer.has("siteId") ? answer.get("siteId").getAsString() : "";
                        return null;
                    }
                }
                return "login_timeout";
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
                return "login_cancelled";
            } catch (Exception e) {
                // Network failures, non-JSON bodies and missing authorizeUrl or state fields all
                // end here.
                LOGGER.warn("[WixOAuth] sign-in failed: {}", e.toString());
                return "login_failed";
            }
        }).thenAccept(error -> Minecraft.getInstance().execute(() -> {
            if (error == null) WixGroupsApiService.tryAutoLoginAtStartup();
            callback.accept(error == null, error);
        }));
    }

    private static JsonObject post(String fn, JsonObject body) throws Exception {
        // fn is appended as a path segment after the base URL.
        HttpRequest request = HttpRequest.newBuilder(URI.create(WixGroupsApiService.getBaseUrl() + "/" + fn))
                .timeout(Duration.ofSeconds(20))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
        // Responses are capped at 256 KiB (262144 bytes).
        HttpResponse<String> response = SafeHttp.send(HTTP, request, 256 * 1024);
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
