/*
 * Turns each community feature into a static method that packs its arguments with body, names a
 * backend function and supplies a parse step from the answer's JSON object to a typed record.
 * Every method goes through call. call posts on a pooled worker thread, judges success from the
 * HTTP status and the answer's success flag, and hands a Response back on the game thread through
 * Minecraft.getInstance().execute. The session token comes from MyGroupsApiService and the base
 * URL from WixGroupsApiService, so this class keeps no state of its own. Records fill in left-out
 * fields, and localized chooses German or English text by language tag.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the VRRW streaming community endpoints: live activities of the Twitch and Kick
 * communities, stream chat through the member's linked account, viewer banners and the
 * texture-pack library. Calls run off the game thread and answer on it with a {@link Response};
 * the member's session is sent as Bearer token.
 */
public final class VrrwCommunityApi {
    private static final Logger LOGGER = LoggerFactory.getLogger(VrrwCommunityApi.class);
    private static final Gson GSON = new Gson();
    /**
     * Shared by every call. Redirects are not followed, so a 3xx answer comes back as it is and
     * fails the 2xx test in call. The request and its Authorization header are never replayed to
     * another address.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    private VrrwCommunityApi() {}

    /** An answer: data on success, else the backend's error code; linkUrl where the website takes over. */
    public record Response<T>(boolean success, T data, String error, String linkUrl) {
        /**
         * A failure never carries data or a link URL. call uses it for transport, parse and
         * cancellation errors, while backend refusals are built directly so they keep linkUrl.
         */
        static <T> Response<T> failure(String error) { return new Response<>(false, null, error, null); }
    }

    public record Option(String id, String text) {}

    public record Comment(String author, String text) {}

    public record Suggestion(String id, String author, String text, int score, List<Comment> comments) {
        /**
         * A left-out comments list becomes an empty, unmodifiable list, so callers can iterate it
         * at once but must copy it before adding.
         */
        public Suggestion {
            comments = comments == null ? List.of() : comments;
        }
    }

    /**
     * platform, campaignKey, runId and sharedRunId are what submit sends back to name the round
     * being answered; options and suggestions are the choices shown for it.
     */
    public record Activity(String platform, String kind, String campaignKey, String runId, String sharedRunId,
                           String titleDe, String titleEn, boolean modParticipationEnabled,
                           List<Option> options, List<Suggestion> suggestions) {
        /** Fields the answer left out read as empty, so rounds compare without null checks. */
        public Activity {
            platform = platform == null ? "" : platform;
            kind = kind == null ? "" : kind;
            campaignKey = campaignKey == null ? "" : campaignKey;
            runId = runId == null ? "" : runId;
            sharedRunId = sharedRunId == null ? "" : sharedRunId;
            // List.of() is unmodifiable, so a caller that edits options or suggestions has to copy
            // them first. The titles stay nullable because titleFor copes with null.
            options = options == null ? List.of() : options;
            suggestions = suggestions == null ? List.of() : suggestions;
        }

        public String titleFor(String lang) { return localized(lang, titleDe, titleEn); }
    }

    public record ActivityNotice(String platform, String kind, String titleDe, String titleEn) {
        public String titleFor(String lang) { return localized(lang, titleDe, titleEn); }
    }

    public record Banner(String recordKey, String textDe, String textEn, String scheduleTextDe, String scheduleTextEn,
                         String platform, String startsAt, String endsAt, int priority, boolean configuredEnabled,
                         boolean enabled) {
        public String textFor(String lang) { return localized(lang, textDe, textEn); }

        public String scheduleFor(String lang) { return localized(lang, scheduleTextDe, scheduleTextEn); }
    }

    public record BannerDraft(String recordKey, String textDe, String textEn, String scheduleTextDe, String scheduleTextEn,
                              String platform, String startsAt, String endsAt, int priority, boolean enabled) {}

    public record BannerFeed(Banner banner, List<Banner> upcoming) {}

    public record ChatIdentity(boolean connected, String displayName, boolean canSend) {}

    public record ChatDisconnect(boolean disconnected, boolean revocationPending) {}

    public record ChatSend(boolean sent) {}

    public record ChatMessage(String name, String color, String text, String noticeKind, String actionUrl) {}

    public record ChatFeed(String streamSessionId, boolean live, List<ChatMessage> messages) {}

    public record ChatOAuthStart(String authorizeUrl, String state, String proof, int expiresInSeconds) {
        /**
         * With this override, string concatenation or a log line that prints the record shows none
         * of the authorize URL, state or proof.
         */
        @Override public String toString() { return "ChatOAuthStart[redacted]"; }
    }

    public record ChatOAuthProgress(boolean pending, boolean connected, boolean confirmationRequired) {}

    public record Pack(String packId, String name, String series, String tier, String description, int currentVersion,
                       int ownedVersion, boolean hasUpdate, boolean available, boolean canDownload) {}

    /**
     * German wins when the tag starts with "de" in any case, such as "de_AT" or "DE"; null and
     * every other tag put English first. A null or blank preferred text falls back to the other,
     * and to "" when that is null. For example, lang "de", de "  " and en "Vote" give "Vote".
     */
    private static String localized(String lang, String de, String en) {
        boolean german = lang != null && lang.toLowerCase(Locale.ROOT).startsWith("de");
        String first = german ? de : en, second = german ? en : de;
        return first != null && !first.isBlank() ? first : second == null ? "" : second;
    }

    // ===== Activities =====

    public static void fetchActivity(String platform, Consumer<Response<List<Activity>>> cb) {
        // A missing or non-array activities key yields an empty mutable list, so a successful
        // answer never carries null data here.
        call("communityActivity", body("platform", platform), null, json -> list(json.get("activities"), Activity.class), cb);
    }

    public static void fetchActivityNotices(String platform, Consumer<Response<List<ActivityNotice>>> cb) {
        call("communityActivityNotices", body("platform", platform), null, json -> list(json.get("notices"), ActivityNotice.class), cb);
    }

    /** Takes part in the activity's current round; the backend refuses a round that has moved on. */
    public static void submit(Activity activity, String action, JsonObject fields, Consumer<Response<Boolean>> cb) {
        // Activity has already turned missing round keys into "", so those four keys are always
        // sent. A null action is dropped from the body.
        JsonObject payload = body("platform", activity.platform(), "campaignKey", activity.campaignKey(),
                "runId", activity.runId(), "sharedRunId", activity.sharedRunId(), "action", action);
        // fields is always an object, and empty when null is passed. The caller's object is
        // attached as given and serialised only later on the worker thread, so it should stay
        // unchanged after this call.
        payload.add("fields", fields == null ? new JsonObject() : fields);
        // Success only reports acceptance; nothing in the answer is read beyond the status and
        // success checks in call.
        call("communityActivitySubmit", payload, null, json -> Boolean.TRUE, cb);
    }

    // ===== Banners =====

    public static void fetchBanner(String platform, String lang, Consumer<Response<BannerFeed>> cb) {
        // banner is null when the answer has none or holds JSON null; upcoming is then an empty
        // list rather than null.
        call("viewerBanner", body("platform", platform, "lang", lang), null, json -> new BannerFeed(
                read(json.get("banner"), Banner.class), list(json.get("upcoming"), Banner.class)), cb);
    }

    public static void adminListBanners(String lang, Consumer<Response<List<Banner>>> cb) {
        call("adminViewerBanners", body("lang", lang), null, json -> list(json.get("banners"), Banner.class), cb);
    }

    public static void adminSaveBanner(BannerDraft draft, String lang, Consumer<Response<Boolean>> cb) {
        // Gson writes the record's components under their own names and by default leaves out null
        // ones, so an unset text is omitted rather than sent as null.
        JsonObject payload = GSON.toJsonTree(draft).getAsJsonObject();
        payload.addProperty("lang", lang);
        call("adminSaveViewerBanner", payload, null, json -> Boolean.TRUE, cb);
    }

    public static void adminDeleteBanner(String recordKey, Consumer<Response<Boolean>> cb) {
        call("adminDeleteViewerBanner", body("recordKey", recordKey), null, json -> Boolean.TRUE, cb);
    }

    // ===== Chat =====

    /** Commands (leading ! or /) are never sent from the mod; only the website may post them. */
    public static boolean isModChatCommand(String text) {
        // Surrounding whitespace is stripped first, so " !uptime" counts as a command. null, blank
        // text or any other first character gives false.
        String t = text == null ? "" : text.strip();
        return t.startsWith("!") || t.startsWith("/");
    }

    /**
     * A new random UUID string per call; sendChat sends it with the message as requestId.
     */
    public static String createChatRequestId() {
        return UUID.randomUUID().toString();
    }

    public static void fetchChatIdentity(String platform, Consumer<Response<ChatIdentity>> cb) {
        call("communityChatIdentity", body("platform", platform), null, json -> read(json, ChatIdentity.class), cb);
    }

    public static void fetchChat(String platform, Consumer<Response<ChatFeed>> cb) {
        // live is false when the key is missing, and streamSessionId is null when missing or not a
        // primitive. messages is never null.
        call("communityChat", body("platform", platform), null, json -> new ChatFeed(str(json, "streamSessionId"),
                json.has("live") && json.get("live").getAsBoolean(), list(json.get("messages"), ChatMessage.class)), cb);
    }

    public static void sendChat(String platform, String text, String requestId, Consumer<Response<ChatSend>> cb) {
        call("communityChatSend", body("platform", platform, "text", text, "requestId", requestId), null,
                json -> read(json, ChatSend.class), cb);
    }

    public static void disconnectChat(String platform, Consumer<Response<ChatDisconnect>> cb) {
        call("communityChatDisconnect", body("platform", platform), null, json -> read(json, ChatDisconnect.class), cb);
    }

    public static void startChatOAuth(String platform, BooleanSupplier current, Consumer<Response<ChatOAuthStart>> cb) {
        // Passing current sends the request through CommunityOAuthDispatchGuard and lets call drop
        // the answer once the sign-in flow is no longer wanted.
        call("communityChatOAuthStart", body("platform", platform), current,
                json -> CommunityOAuthContract.parseStart(json, platform), cb);
    }

    /** Polls the sign-in, or submits the confirmation code when one is given. */
    public static void completeChatOAuth(String platform, String state, String proof, String confirmation,
                                         BooleanSupplier current, Consumer<Response<ChatOAuthProgress>> cb) {
        JsonObject payload;
        try {
            // Any RuntimeException while building the payload answers chat_oauth_invalid at once.
            // That answer comes on the calling thread with no request sent, unlike every answer
            // that goes through call.
            payload = CommunityOAuthContract.completionPayload(platform, state, proof, confirmation == null ? "" : confirmation);
        } catch (RuntimeException e) {
            cb.accept(Response.failure("chat_oauth_invalid"));
            return;
        }
        // A null confirmation is sent as "" but, like a blank one, counts as a poll. parseProgress
        // is told whether a code was actually submitted.
        boolean submitted = confirmation != null && !confirmation.isBlank();
        call("communityChatOAuthComplete", payload, current,
                json -> CommunityOAuthContract.parseProgress(json, platform, submitted), cb);
    }

    // ===== Streams and packs =====

    /** The community's Twitch channel name. */
    public static void fetchTwitchChannel(Consumer<Response<String>> cb) {
        call("communityTwitchChannel", body(), null, json -> str(json, "channel"), cb);
    }

    public static void fetchTexturepacks(Consumer<Response<List<Pack>>> cb) {
        call("communityTexturepacks", body(), null, json -> list(json.get("packs"), Pack.class), cb);
    }

    // ===== Transport =====

    private static JsonObject body(Object... pairs) {
        // Arguments alternate key, value. A trailing key without a value is ignored and a null
        // value drops its key, so body("a", 1, "b", null, "c") gives {"a":1}. Values go through
        // Gson, so lists and records become arrays and objects. A non-String key throws
        // ClassCastException.
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    /**
     * Posts to the backend and answers on the game thread, unless {@code current} says the
     * caller no longer wants the answer. Parse failures answer "invalid_response".
     */
    private static <T> void call(String fn, JsonObject payload, BooleanSupplier current, Function<JsonObject, T> parse,
                                 Consumer<Response<T>> cb) {
        // Read on the caller's thread before going async, so the guard can compare the member the
        // call was started for with whoever is signed in when it is sent.
        String member = MyGroupsApiService.currentMemberSession();
        // With no executor argument this runs on the common ForkJoinPool, off the game thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(WixGroupsApiService.getBaseUrl() + "/" + fn))
                        .timeout(Duration.ofSeconds(20))
                        .header("Accept", "application/json")
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8));
                // With no session, no Authorization header is sent.
                if (!member.isEmpty()) request.header("Authorization", "Bearer " + member);
                // A call that can be cancelled (the chat sign-in) is sent only while its flow is
                // still wanted and the member it was started for is still signed in.
                HttpResponse<String> response = current == null ? SafeHttp.send(HTTP, request.build(), 1024 * 1024L)
                        : CommunityOAuthDispatchGuard.dispatch(member, MyGroupsApiService::currentMemberSession, current,
                                () -> SafeHttp.send(HTTP, request.build(), 1024 * 1024L));
                // A null or empty body parses to JSON null, and an array or primitive root is
                // replaced by an empty object. Text that is not JSON throws and ends as
                // invalid_response.
                JsonElement root = JsonParser.parseString(response.body() == null ? "" : response.body());
                JsonObject json = root.isJsonObject() ? root.getAsJsonObject() : new JsonObject();
                // linkUrl is read before the status test so failures can carry it too.
                String link = str(json, "linkUrl");
                // Non-2xx or an explicit success:false fails, while a 2xx answer without the flag
                // succeeds. For example, 401 with {} gives auth_required, 500 with {"error":"x"}
                // gives x, and 200 with {"success":false} gives request_failed.
                if (response.statusCode() / 100 != 2 || json.has("success") && !json.get("success").getAsBoolean()) {
                    String error = str(json, "error");
                    return new Response<T>(false, null, error != null ? error
                            : response.statusCode() == 401 ? "auth_required" : "request_failed", link);
                }
                // parse runs here on the worker thread; anything it throws lands in the
                // RuntimeException branch as invalid_response.
                return new Response<>(true, parse.apply(json), null, link);
            } catch (RuntimeException e) {
                // RuntimeException is caught first, so JSON and parse errors become
                // invalid_response. Cancelled answers with the guard's own reason code. Every
                // other exception is logged at debug level and becomes request_failed.
                return Response.<T>failure("invalid_response");
            } catch (CommunityOAuthDispatchGuard.Cancelled e) {
                return Response.<T>failure(e.reason());
            } catch (Exception e) {
                LOGGER.debug("[Community] {} failed: {}", fn, e.toString());
                return Response.<T>failure("request_failed");
            }
        }).thenAccept(r -> Minecraft.getInstance().execute(() -> {
            // current is asked again on the game thread, so a flow abandoned while the request was
            // in flight gets no callback at all, not even a failure.
            if (current == null || current.getAsBoolean()) cb.accept(r);
        }));
    }

    private static <T> T read(JsonElement e, Class<T> type) {
        // A missing key or JSON null gives null. A value of the wrong shape throws, which call
        // reports as invalid_response.
        return e == null || e.isJsonNull() ? null : GSON.fromJson(e, type);
    }

    /**
     * The Gson result is copied into an ArrayList so callers always get a mutable list; anything
     * but an array gives an empty one.
     */
    private static <T> List<T> list(JsonElement e, Class<T> type) {
        if (e == null || !e.isJsonArray()) return new ArrayList<>();
        List<T> out = GSON.fromJson((JsonArray) e, TypeToken.getParameterized(List.class, type).getType());
        return new ArrayList<>(out);
    }

    /**
     * Objects, arrays and JSON null read as null, while numbers and booleans come back as their
     * text, so 3 becomes "3".
     */
    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }
}
