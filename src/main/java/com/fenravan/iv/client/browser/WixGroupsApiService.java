/*
 * Keeps the signed-in member's session and some cached answers in static volatile fields, and
 * exposes backend functions as static methods. Each builds a JSON body with body and hands it to
 * call, directly or through ok, flag, saved, one and list. call builds the request through request
 * on a worker thread. request adds the Bearer token only while signed in, and call delivers the
 * answer object or an error code on the game thread. The helpers reshape that into the callback
 * each screen expects. Some answers refresh cached points, tier, promotion, age flags and ad
 * consent, which logout and clearGroupsCache reset. adminUploadCatalogBatchBlocking alone waits on
 * the calling thread.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.fenravan.iv.config.WixLoginConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the community backend ({@code _functions} of the VRRW site): account session,
 * groups, creators, feature votes, bug reports, friends, messages, calls and the admin tools.
 * Every call runs off the game thread and answers on it; the signed-in member's session is sent
 * as Bearer token, and the backend decides what that member may do.
 */
public final class WixGroupsApiService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WixGroupsApiService.class);
    /**
     * Every function name is appended after a slash. VrrwCommunityApi builds its URLs from the
     * same value through getBaseUrl.
     */
    private static final String BASE_URL = "https://www.backend.example/_functions";
    /**
     * One Gson instance serves worker and game threads alike; Gson instances are thread-safe.
     */
    private static final Gson GSON = new Gson();
    /** Redirects are never followed, so the Bearer token goes only to the base URL. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NEVER)
            .build();

    /**
     * The memberToken adopted from login, registration or WixOAuthService, which request sends as
     * the Bearer token. It is null after setLoggedIn(false). It is volatile because worker threads
     * read it while the game thread may sign in or out.
     */
    private static volatile String memberId;
    private static volatile String userName = "";
    private static volatile String avatarUrl = "";
    /**
     * Set by adopt to whether the token is non-blank, and by setLoggedIn. request attaches the
     * token only while this is true.
     */
    private static volatile boolean loggedIn;
    /**
     * Raised by register and consumed once by pollJustRegistered.
     */
    private static volatile boolean justRegistered;
    /**
     * Lock taken in this process by lockSession; only a successful unlockSession clears it.
     * isSessionLocked ignores it when no PIN is stored.
     */
    private static volatile boolean lockedHere;
    /**
     * The last points balance the backend reported, from fetchVrrwPoints or a purchase. It is 0
     * until then and after clearGroupsCache.
     */
    private static volatile int cachedPoints;
    /**
     * Tier name from fetchMemberTier; null when unknown or when the answer had none.
     */
    private static volatile String cachedMemberTier;
    private static volatile PromotionInfo cachedPromotion;
    /**
     * Tells whether cachedIs18Plus and cachedWantsRewards hold backend values. clearGroupsCache
     * and a successful age upgrade set it false, so the next reader has to fetch again.
     */
    private static volatile boolean ageFlagsLoaded;
    private static volatile boolean cachedIs18Plus;
    private static volatile boolean cachedWantsRewards;
    /**
     * Boxed, so null can mean the backend has not been asked yet, as opposed to a known false.
     */
    private static volatile Boolean cachedHasOgAdsConsent;

    private WixGroupsApiService() {}

    /**
     * java.util.function stops at two arguments, so answers with three, four or five values use
     * these callbacks.
     */
    public interface Callback3<A, B, C> { void accept(A a, B b, C c); }

    public interface Callback4<A, B, C, D> { void accept(A a, B b, C c, D d); }

    public interface Callback5<A, B, C, D, E> { void accept(A a, B b, C c, D d, E e); }

    /**
     * On success feature may be null while updates is a list. On failure both are null and error
     * holds the code.
     */
    public interface FeatureDetailCallback {
        void onResult(GroupData.FeatureDetail feature, List<GroupData.FeatureUpdate> updates, String error);
    }

    // ===== Answer types =====

    public record GroupInfo(String id, String name, String slug, String description, int memberCount,
                            String logoUrl, boolean isPublic) {}

    public record StreamDate(String id, String platform, String title, String titleEn, String note, String noteEn,
                             String imageUrl, String startsAt, boolean reminderSet) {}

    public record KickChannelInfo(String channelSlug, String channelUrl, boolean isKickMode) {}

    public record ModVideoRow(String id, String title, String description, String videoUrl, String thumbnailUrl,
                              String tabName, int tabOrder, String category, List<String> tags,
                              boolean active, boolean featured) {}

    public record TitleQuestHistoryEntry(String title, String description, String status, String objectiveSummary,
                                         String progressSummary, String craftTarget, int rewardV,
                                         boolean rewardClaimed, boolean completed) {}

    public record TitleQuestInfo(boolean ok, String error, boolean hasQuest, boolean hasCurrent, boolean pending,
                                 boolean completed, String questId, String type, String status, String title,
                                 String description, String npcLine, String objectiveSummary,
                                 String progressSummary, String craftTarget, int rewardV, long expiresAt,
                                 long retryAfterMs, String history, List<TitleQuestHistoryEntry> historyEntries) {
        /**
         * Placeholder for a failed fetch: ok is false, the error is kept, every flag is false,
         * every string is "" and every number is 0, with an empty history. Screens can render it
         * without null checks.
         */
        public static TitleQuestInfo empty(String error) {
            return new TitleQuestInfo(false, error, false, false, false, false, "", "", "", "", "", "", "", "", "",
                    0, 0L, 0L, "", List.of());
        }
    }

    public record TitleQuestActionResult(boolean ok, String message, TitleQuestInfo info) {}

    public record TitleQuestHistory(boolean ok, String error, List<TitleQuestHistoryEntry> entries) {}

    public record TexturepackInfo(String packId, String name, String description, String series, String tier,
                                  int price, int originalPrice, int version, int ownedVersion, boolean hasUpdate,
                                  boolean available, boolean isPurchased, boolean isPremiumFree, PromotionInfo promotion,
                                  int discountPercent, String promoMainText, String promoSubText,
                                  String promoValidUntil) {}

    public record PromotionInfo(int discountPercent, String mainText, String subText, String validUntil) {}

    public record PendingLegalDoc(String docType, String body, int acceptedVersion, int currentVersion) {}

    /** One legal text as the creator screens show it. */
    public static final class LegalDocSnippet {
        /**
         * A plain class with field defaults rather than a record. Gson fills it through its
         * no-argument constructor, so keys the answer leaves out keep "" and 0.
         */
        public int version;
        public String title = "";
        public String body = "";
        public String statusLabel = "";
    }

    public record CallSignal(String callId, String type, String data, String fromToken, String fromName,
                             String participantToken) {}

    public record CallableMembers(List<GroupData.SocialProfileEntry> friends, List<GroupData.SocialProfileEntry> open) {}

    public record MilestoneInfo(String title, int percent, long remaining, boolean unlocked) {}

    public record NewsRotationSettings(boolean milestonesEnabled, int milestonesDuration, int milestonesWeight) {}

    /**
     * statusCode is 0 and error is the exception's simple class name when no HTTP answer arrived.
     * The counts are 0 when the answer lacks them.
     */
    public record AdminCatalogUploadResult(boolean ok, int statusCode, String error, int inserted, int skipped,
                                           int assetsCreated) {}

    public record AdminServerEntryRow(String id, String title, String ip, String texturepack, String serverImageUrl,
                                      String entryTitle, String entryDescription, String entryImageUrl,
                                      String infoTitle, String infoDescription, String infoImageUrl,
                                      String eventName, String eventDescription, String eventDate, String eventImageUrl,
                                      boolean buttonsOn, int buttonCount,
                                      String button1, String button1Url, String button1Kick,
                                      String button2, String button2Url, String button2Kick,
                                      String button3, String button3Url, String button3Kick,
                                      String button4, String button4Url, String button4Kick,
                                      String button5, String button5Url, String button5Kick) {}

    public record AdminVrrwNewsRow(String id, String kind, String title, String body, String imageUrl, String linkUrl,
                                   boolean active, boolean pinned, int durationSeconds, int weight,
                                   String publishedAt) {}

    public record AdminCreatorRow(String memberId, String memberName, String channelName,
                                  boolean tutorialsEnabled, boolean groupLinksEnabled, boolean badgeEnabled,
                                  int videoCount, int linkCount, int postCount,
                                  String revokedAt, boolean revokedPermanent, String revokedUntil, String revokedReason,
                                  String noticeTitle, String noticeBody, String noticeAckAt) {}

    public record AdminCreatorVideoRow(String id, String tutorialId, String title, String description,
                                       String videoUrl, String status) {}

    /** A group post a creator's link was shared in. */
    public record PostedIn(String groupId, String groupSlug, String groupName) {}

    public record AdminCreatorLinkRow(String id, String linkId, String label, String description, String videoUrl,
                                      List<PostedIn> postedIn, boolean active) {}

    public record AdminCreatorPostRow(String id, String groupId, String groupSlug, String groupName, String content,
                                      String imageUrl, String ytLinkId, String time) {}

    public record AdminGroupFeedRow(String id, String slug, String name, int postCount) {}

    public record AdminGroupMessageRow(String id, String author, boolean anonymous, String content, String imageUrl,
                                       String ytLinkId, String time) {}

    // ===== Session =====

    public static String getBaseUrl() { return BASE_URL; }

    public static String getMemberId() { return memberId; }

    /**
     * Needs both the flag and a token, so setLoggedIn(true) alone does not count as signed in. The
     * result is boxed, so callers compare it with Boolean.TRUE.equals, as tryAutoLoginAtStartup
     * does.
     */
    public static Boolean isLoggedIn() { return loggedIn && memberId != null; }

    /**
     * Passing false only forgets the identity; logout also clears the cached answers. Passing true
     * keeps whatever memberId is already set.
     */
    public static void setLoggedIn(boolean value) {
        loggedIn = value;
        if (!value) {
            memberId = null;
            userName = "";
            avatarUrl = "";
        }
    }

    public static String getUserName() { return userName == null ? "" : userName; }

    public static String getAvatarUrl() { return avatarUrl == null ? "" : avatarUrl; }

    public static void setAvatarUrl(String url) { avatarUrl = url == null ? "" : url; }

    public static boolean hasSessionPin() { return WixLoginConfig.hasSessionPin(); }

    /**
     * Without a stored PIN the session is never locked, even after lockSession. With a PIN, either
     * this process or WixLoginConfig may hold the lock.
     */
    public static boolean isSessionLocked() {
        return WixLoginConfig.hasSessionPin() && (lockedHere || WixLoginConfig.isSessionLocked());
    }

    /** Locks the session until the PIN is entered again. */
    public static void lockSession() { lockedHere = true; }

    /**
     * Only OK clears the local lock. TRIGGERED_WIPE also signs out through logout, and any other
     * result leaves the session as it was.
     */
    public static WixLoginConfig.PinVerifyResult unlockSession(String pin) {
        WixLoginConfig.PinVerifyResult result = WixLoginConfig.verifySessionPin(pin);
        if (result == WixLoginConfig.PinVerifyResult.OK) lockedHere = false;
        if (result == WixLoginConfig.PinVerifyResult.TRIGGERED_WIPE) logout();
        return result;
    }

    /** True once after a registration, for the PIN welcome dialog. */
    public static boolean pollJustRegistered() {
        boolean value = justRegistered;
        justRegistered = false;
        return value;
    }

    /** SHA-256 hex of a password, so group passwords never leave the client in plain text. */
    public static String hashPassword(String password) {
        // Gives the lowercase hex of the UTF-8 bytes, always 64 characters. Every Java platform
        // must provide SHA-256, so the catch is reached only for other failures. A null password
        // throws inside the try and comes out as IllegalStateException.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adopts the session the browser sign-in restored, if any. */
    public static void tryAutoLoginAtStartup() {
        // An existing session is never replaced. Only when none is signed in and the browser
        // sign-in reports one is its token, name and avatar adopted.
        if (!Boolean.TRUE.equals(isLoggedIn()) && WixOAuthService.isAuthenticated()) {
            adopt(WixOAuthService.getMemberId(), WixOAuthService.getUserName(), WixOAuthService.getAvatarUrl());
        }
    }

    /**
     * loggedIn follows the token. A null or blank token still stores name and avatar but leaves
     * the member signed out.
     */
    private static void adopt(String token, String name, String avatar) {
        memberId = token;
        userName = name == null ? "" : name;
        avatarUrl = avatar == null ? "" : avatar;
        loggedIn = token != null && !token.isBlank();
    }

    public static void login(String email, String password, BiConsumer<Boolean, String> cb) {
        // A 2xx answer without memberToken still reaches this branch; adopt then leaves loggedIn
        // false and the callback gets login_failed. Backend and network failures pass their own
        // code.
        call("modLogin", body("email", email, "password", password), json -> {
            adopt(str(json, "memberToken"), str(json, "name"), str(json, "avatarUrl"));
            cb.accept(loggedIn, loggedIn ? null : "login_failed");
        }, err -> cb.accept(false, err));
    }

    public static void register(String email, String password, String birthDateIso, boolean wantsCommunity,
                                String acceptedLang, BiConsumer<Boolean, String> cb) {
        // Null arguments drop out of the body. justRegistered is raised only when a token was
        // adopted, so a failed registration shows no welcome dialog.
        call("modRegister", body("email", email, "password", password, "birthDate", birthDateIso,
                "wantsCommunity", wantsCommunity, "lang", acceptedLang), json -> {
            adopt(str(json, "memberToken"), str(json, "name"), str(json, "avatarUrl"));
            justRegistered = loggedIn;
            cb.accept(loggedIn, loggedIn ? null : "registration_failed");
        }, err -> cb.accept(false, err));
    }

    public static void logout() {
        // Resets only the in-memory session and caches held by this class.
        setLoggedIn(false);
        clearGroupsCache();
    }

    /**
     * The local session stays as it is; the callback only reports the backend's answer.
     */
    public static void deleteAccount(BiConsumer<Boolean, String> cb) { ok("modDeleteAccount", body(), cb); }

    public static void joinCommunityWithConsent(Consumer<Boolean> cb) { flag("joinCommunity", body("consent", true), cb); }

    /** Drops every cached answer that belongs to the signed-in member. */
    public static void clearGroupsCache() {
        // The age flag values themselves stay, but ageFlagsLoaded is set false to mark them stale.
        // Readers should check areCachedAgeFlagsLoaded before trusting them.
        cachedPoints = 0;
        cachedMemberTier = null;
        cachedPromotion = null;
        ageFlagsLoaded = false;
        cachedHasOgAdsConsent = null;
    }

    public static void clearPublicMembersCache() {}

    // ===== Points, tier, age, rewards =====

    public static int getCachedPoints() { return cachedPoints; }

    public static String getCachedMemberTier() { return cachedMemberTier; }

    public static PromotionInfo getCachedPromotion() { return cachedPromotion; }

    public static boolean areCachedAgeFlagsLoaded() { return ageFlagsLoaded; }

    public static boolean getCachedIs18Plus() { return cachedIs18Plus; }

    public static boolean getCachedWantsRewards() { return cachedWantsRewards; }

    public static Boolean getCachedHasOgAdsConsent() { return cachedHasOgAdsConsent; }

    public static void fetchVrrwPoints(Consumer<Integer> cb) {
        call("modPoints", body(), json -> {
            // A missing points key stores 0. A failure hands back the previous cached value
            // instead of an error. That includes a points value getAsInt cannot read, since call
            // turns the exception into onError.
            cachedPoints = json.has("points") ? json.get("points").getAsInt() : 0;
            cb.accept(cachedPoints);
        }, err -> cb.accept(cachedPoints));
    }

    public static void fetchMemberTier(Runnable done) {
        // done runs on success and failure alike; the tier is null when the answer has none.
        call("modMemberTier", body(), json -> { cachedMemberTier = str(json, "tier"); done.run(); }, err -> done.run());
    }

    public static void fetchPromotion(Consumer<PromotionInfo> cb) {
        call("modPromotion", body(), json -> {
            // cb may be null. On failure it gets null while the previous cachedPromotion stays.
            cachedPromotion = read(json.get("promotion"), PromotionInfo.class);
            if (cb != null) cb.accept(cachedPromotion);
        }, err -> { if (cb != null) cb.accept(null); });
    }

    public static void refreshAgeFlagsFromBackend(Consumer<Boolean> cb) {
        // Missing keys read as false through bool. ageFlagsLoaded is set only after both values
        // are stored.
        call("modAgeFlags", body(), json -> {
            cachedIs18Plus = bool(json, "is18Plus");
            cachedWantsRewards = bool(json, "wantsRewards");
            ageFlagsLoaded = true;
            cb.accept(true);
        }, err -> cb.accept(false));
    }

    public static void postVerifyAgeUpgrade(String birthDateIso, BiConsumer<Boolean, String> cb) {
        // A successful upgrade marks the age flags stale instead of guessing their new values; the
        // next refreshAgeFlagsFromBackend loads them.
        ok("verifyAgeUpgrade", body("birthDate", birthDateIso), (ok, err) -> {
            if (ok) ageFlagsLoaded = false;
            cb.accept(ok, err);
        });
    }

    public static void fetchOgAdsConsent(Consumer<Boolean> cb) {
        call("ogAdsConsent", body(), json -> {
            // bool turns a missing key into false, so after a success the cache always holds a
            // known value. On failure the callback gets null and the cache is untouched.
            cachedHasOgAdsConsent = bool(json, "hasConsent");
            cb.accept(cachedHasOgAdsConsent);
        }, err -> cb.accept(null));
    }

    public static void postAcceptOgAdsTracking(String lang, BiConsumer<Boolean, String> cb) {
        ok("acceptOgAdsTracking", body("lang", lang), (ok, err) -> {
            // On success the consent is cached without asking the backend again.
            if (ok) cachedHasOgAdsConsent = true;
            cb.accept(ok, err);
        });
    }

    /** Registers an offer-wall session; answers the backend's id for it, or null. */
    public static void registerOGAdsSession(Consumer<String> cb) {
        // The answer's affSub4 value, or null when it is missing or the call fails.
        call("registerOgAdsSession", body(), json -> cb.accept(str(json, "affSub4")), err -> cb.accept(null));
    }

    public static void fetchTexturepackShop(BiConsumer<List<TexturepackInfo>, String> cb) {
        // On failure the callback gets a null list and the error code; a missing packs key gives
        // an empty list.
        list("texturepackShop", body(), "packs", TexturepackInfo.class, cb);
    }

    /** Buys a pack with points: success, download URL, pinned SHA-256, error, points spent. */
    public static void purchaseTexturepackV2(String packId, Callback5<Boolean, String, String, String, Integer> cb) {
        call("purchaseTexturepackV2", body("packId", packId), json -> {
            // Points are updated only when the answer includes them. Failure hands a null URL, ""
            // as hash, the error and 0 spent. Success does not check that downloadUrl or sha256
            // were present.
            cachedPoints = json.has("points") ? json.get("points").getAsInt() : cachedPoints;
            cb.accept(true, str(json, "downloadUrl"), str(json, "sha256"), null,
                    json.has("spent") ? json.get("spent").getAsInt() : 0);
        }, err -> cb.accept(false, null, "", err, 0));
    }

    // ===== Legal =====

    /** Hands the raw JSON of every legal text in {@code lang}, or null on failure. */
    public static void fetchLegalTexts(String lang, Consumer<String> handler) {
        // The whole answer object is handed on, success flag included, re-serialised by Gson in
        // compact form. null signals any failure.
        call("legalTexts", body("lang", lang), json -> handler.accept(json.toString()), err -> handler.accept(null));
    }

    public static void fetchCreatorLegalDocs(String lang, Callback3<LegalDocSnippet, LegalDocSnippet, String> cb) {
        // agb and privacy are each null when the answer lacks them. On failure both are null and
        // the error comes third.
        call("creatorLegalDocs", body("lang", lang), json -> cb.accept(read(json.get("agb"), LegalDocSnippet.class),
                read(json.get("privacy"), LegalDocSnippet.class), null), err -> cb.accept(null, null, err));
    }

    public static void fetchCodeOfConductDoc(String lang, BiConsumer<LegalDocSnippet, String> cb) {
        // Reads the doc key, or the whole answer when that key is missing.
        one("codeOfConductDoc", body("lang", lang), "doc", LegalDocSnippet.class, cb);
    }

    public static void postAcceptLegal(int version, String lang, Consumer<Boolean> cb) {
        flag("acceptLegal", body("version", version, "lang", lang), cb);
    }

    public static void postAcceptLegalsBatch(List<String> docTypes, BiConsumer<Boolean, String> cb) {
        ok("acceptLegalsBatch", body("docTypes", docTypes), cb);
    }

    public static void adminPublishLegalVersion(String lang, String docType, String title, String body, String status,
                                                Callback3<Boolean, Integer, String> cb) {
        // version is 0 when the answer does not include it.
        call("adminPublishLegalVersion", body("lang", lang, "docType", docType, "title", title, "body", body,
                "status", status), json -> cb.accept(true, json.has("version") ? json.get("version").getAsInt() : 0, null),
                err -> cb.accept(false, 0, err));
    }

    // ===== Daily quest =====

    public static void fetchTitleDailyQuest(Consumer<TitleQuestInfo> cb) { quest("titleDailyQuest", body(), cb); }

    public static void fetchTitleQuestHistory(Consumer<TitleQuestHistory> cb) {
        // On success, entries is an empty mutable list when missing. On failure ok is false with
        // an empty unmodifiable list.
        call("titleQuestHistory", body(), json -> cb.accept(new TitleQuestHistory(true, null,
                readList(json.get("entries"), TitleQuestHistoryEntry.class))), err -> cb.accept(new TitleQuestHistory(false, err, List.of())));
    }

    public static void requestTitleDailyQuest(Consumer<TitleQuestActionResult> cb) { questAction("requestTitleDailyQuest", body(), cb); }

    public static void claimTitleDailyQuest(String questId, Consumer<TitleQuestActionResult> cb) {
        questAction("claimTitleDailyQuest", body("questId", questId), cb);
    }

    private static void quest(String fn, JsonObject body, Consumer<TitleQuestInfo> cb) {
        // The answer object itself is read as the quest info. Failure gives TitleQuestInfo.empty
        // with the code, so callers get a non-null info either way.
        call(fn, body, json -> cb.accept(read(json, TitleQuestInfo.class)), err -> cb.accept(TitleQuestInfo.empty(err)));
    }

    private static void questAction(String fn, JsonObject body, Consumer<TitleQuestActionResult> cb) {
        // The nested info may be null. On failure the error code travels in the message slot and
        // info is null.
        call(fn, body, json -> cb.accept(new TitleQuestActionResult(true, str(json, "message"),
                        read(json.get("info"), TitleQuestInfo.class))),
                err -> cb.accept(new TitleQuestActionResult(false, err, null)));
    }

    // ===== Streams =====

    public static void fetchStreamDates(String platform, Callback3<Boolean, List<StreamDate>, String> cb) {
        // remindersEnabled is false when missing. Failure gives false and an empty unmodifiable
        // list with the code.
        call("streamDates", body("platform", platform), json -> cb.accept(bool(json, "remindersEnabled"),
                readList(json.get("streams"), StreamDate.class), null), err -> cb.accept(false, List.of(), err));
    }

    public static void toggleStreamReminder(String id, boolean enabled, String platform, BiConsumer<Boolean, String> cb) {
        ok("toggleStreamReminder", body("id", id, "enabled", enabled, "platform", platform), cb);
    }

    public static void fetchKickChannel(BiConsumer<KickChannelInfo, String> cb) {
        call("kickChannel", body(), json -> cb.accept(read(json, KickChannelInfo.class), null), err -> cb.accept(null, err));
    }

    // ===== Alliance profiles, friends, messages, calls =====

    public static void fetchMyAllianceProfile(String groupId, BiConsumer<GroupData.MyAllianceProfile, String> cb) {
        one("myAllianceProfile", body("groupId", groupId), "profile", GroupData.MyAllianceProfile.class, cb);
    }

    public static void fetchAllianceProfile(String memberToken, String groupId, boolean asPublic,
                                            BiConsumer<GroupData.AllianceProfile, String> cb) {
        one("allianceProfile", body("memberToken", memberToken, "groupId", groupId, "asPublic", asPublic),
                "profile", GroupData.AllianceProfile.class, cb);
    }

    public static void setProfileVisibility(String groupId, boolean showAlliance, boolean showRank,
                                            boolean showRealName, boolean showProfilePicture, Consumer<Boolean> cb) {
        flag("setProfileVisibility", body("groupId", groupId, "showAllianceOnProfile", showAlliance,
                "showRankOnProfile", showRank, "showRealNameInChat", showRealName,
                "showProfilePicture", showProfilePicture), cb);
    }

    public static void setGroupMeta(String groupId, String slug, String title, Boolean showServerIp, Consumer<Boolean> cb) {
        // showServerIp is boxed so that null leaves it out of the body; null strings drop out the
        // same way.
        flag("setGroupMeta", body("groupId", groupId, "slug", slug, "title", title, "showServerIp", showServerIp), cb);
    }

    public static void setCallVisibility(String visibility, Consumer<Boolean> cb) {
        flag("setCallVisibility", body("callVisibility", visibility), cb);
    }

    /** Null arguments leave the setting as it is. */
    public static void setMessagingPrefs(Boolean allowPrivateMessages, String blockToken, String unblockToken,
                                         BiConsumer<Boolean, String> cb) {
        // This form never sends allowIncomingCalls.
        setMessagingPrefs(allowPrivateMessages, null, blockToken, unblockToken, cb);
    }

    public static void setMessagingPrefs(Boolean allowPrivateMessages, Boolean allowIncomingCalls, String blockToken,
                                         String unblockToken, BiConsumer<Boolean, String> cb) {
        ok("setMessagingPrefs", body("allowPrivateMessages", allowPrivateMessages, "allowIncomingCalls", allowIncomingCalls,
                "block", blockToken, "unblock", unblockToken), cb);
    }

    public static void updateGroupPassword(String groupId, String slug, String passwordHash, boolean requestRequired,
                                           BiConsumer<Boolean, String> cb) {
        ok("updateGroupPassword", body("groupId", groupId, "slug", slug, "passwordHash", passwordHash,
                "requestRequired", requestRequired), cb);
    }

    public static void fetchPublicMembers(int limit, String search, BiConsumer<List<GroupData.PublicMemberEntry>, String> cb) {
        // limit is always sent because an int cannot be null; a null search is left out.
        list("publicMembers", body("limit", limit, "search", search), "members", GroupData.PublicMemberEntry.class, cb);
    }

    /**
     * These friend and block calls send the member token as target. They only report success and
     * drop the error code.
     */
    public static void sendFriendRequest(String token, Consumer<Boolean> cb) { flag("sendFriendRequest", body("target", token), cb); }

    public static void acceptFriendRequest(String token, Consumer<Boolean> cb) { flag("acceptFriendRequest", body("target", token), cb); }

    public static void rejectFriendRequest(String token, Consumer<Boolean> cb) { flag("rejectFriendRequest", body("target", token), cb); }

    public static void cancelPendingFriendRequest(String token, Consumer<Boolean> cb) { flag("cancelFriendRequest", body("target", token), cb); }

    public static void removeFriend(String token, Consumer<Boolean> cb) { flag("removeFriend", body("target", token), cb); }

    public static void blockMember(String token, Consumer<Boolean> cb) { flag("blockMember", body("target", token), cb); }

    public static void unblockMember(String token, Consumer<Boolean> cb) { flag("unblockMember", body("target", token), cb); }

    public static void listFriendsWithProfiles(BiConsumer<List<GroupData.SocialProfileEntry>, String> cb) {
        list("friends", body(), "friends", GroupData.SocialProfileEntry.class, cb);
    }

    public static void listBlockedMembers(BiConsumer<List<GroupData.SocialProfileEntry>, String> cb) {
        list("blockedMembers", body(), "blocked", GroupData.SocialProfileEntry.class, cb);
    }

    public static void listPendingFriendRequests(
            Callback3<List<GroupData.SocialProfileEntry>, List<GroupData.SocialProfileEntry>, String> cb) {
        // Each side is an empty list when its key is missing; on failure both are null.
        call("pendingFriendRequests", body(), json -> cb.accept(readList(json.get("incoming"), GroupData.SocialProfileEntry.class),
                readList(json.get("outgoing"), GroupData.SocialProfileEntry.class), null), err -> cb.accept(null, null, err));
    }

    public static void listCallableMembers(String search, BiConsumer<CallableMembers, String> cb) {
        // Either side is an empty list when missing; the whole CallableMembers is null on failure.
        call("callableMembers", body("search", search), json -> cb.accept(new CallableMembers(
                readList(json.get("friends"), GroupData.SocialProfileEntry.class),
                readList(json.get("open"), GroupData.SocialProfileEntry.class)), null), err -> cb.accept(null, err));
    }

    public static void searchMembersForDm(String query, BiConsumer<List<GroupData.DmMemberCandidate>, String> cb) {
        list("searchMembersForDm", body("query", query), "members", GroupData.DmMemberCandidate.class, cb);
    }

    public static void fetchConversations(BiConsumer<List<GroupData.Conversation>, String> cb) {
        list("conversations", body(), "conversations", GroupData.Conversation.class, cb);
    }

    /** One thread: partner name, anonymous flag, avatar URL, messages, error. */
    public static void fetchConversation(String partnerToken,
                                         Callback5<String, Boolean, String, List<GroupData.PrivateMessage>, String> cb) {
        // On failure the name is null, the anonymous flag false, the avatar "" and the messages
        // null, with the error last.
        call("conversation", body("partner", partnerToken), json -> cb.accept(str(json, "partnerName"),
                        bool(json, "partnerAnonymous"), str(json, "partnerAvatar"),
                        readList(json.get("messages"), GroupData.PrivateMessage.class), null),
                err -> cb.accept(null, false, "", null, err));
    }

    public static void sendPrivateMessage(String partnerToken, String text, BiConsumer<Boolean, String> cb) {
        ok("sendPrivateMessage", body("partner", partnerToken, "text", text), cb);
    }

    public static void fetchUnreadMessagesCount(Consumer<Integer> cb) {
        // Failure answers 0 as well, so a zero does not prove there are no unread messages.
        call("unreadMessagesCount", body(), json -> cb.accept(json.has("count") ? json.get("count").getAsInt() : 0),
                err -> cb.accept(0));
    }

    public static void sendCallSignal(String peerToken, String callId, String type, String data, Consumer<Boolean> cb) {
        flag("sendCallSignal", body("to", peerToken, "callId", callId, "type", type, "data", data), cb);
    }

    /** Like {@link #sendCallSignal}, answering the participant token the backend assigned. */
    public static void sendCallSignalDetailed(String peerToken, String callId, String type, String data,
                                              String participantToken, BiConsumer<Boolean, String> cb) {
        // Calls the same backend function as sendCallSignal, adding participantToken when
        // non-null. The callback gets the token the answer carries, which is null when the answer
        // has none or the call fails.
        call("sendCallSignal", body("to", peerToken, "callId", callId, "type", type, "data", data,
                "participantToken", participantToken), json -> cb.accept(true, str(json, "participantToken")),
                err -> cb.accept(false, null));
    }

    public static void pollCallSignals(BiConsumer<Boolean, List<CallSignal>> cb) {
        // Success gives a mutable list; failure gives false with an unmodifiable empty one.
        call("pollCallSignals", body(), json -> cb.accept(true, readList(json.get("signals"), CallSignal.class)),
                err -> cb.accept(false, List.of()));
    }

    // ===== Ban status =====

    public static void fetchMyBanStatus(BiConsumer<GroupData.BanStatus, String> cb) {
        // The whole answer object is read as the ban status.
        call("myBanStatus", body(), json -> cb.accept(read(json, GroupData.BanStatus.class), null), err -> cb.accept(null, err));
    }

    public static void submitUnbanRequest(String text, BiConsumer<Boolean, String> cb) { ok("submitUnbanRequest", body("text", text), cb); }

    // ===== Creators =====

    public static void fetchMyCreatorProfile(BiConsumer<GroupData.CreatorProfile, String> cb) {
        one("myCreatorProfile", body(), "profile", GroupData.CreatorProfile.class, cb);
    }

    public static void fetchPublicCreatorProfile(String memberId, BiConsumer<GroupData.CreatorProfile, String> cb) {
        one("publicCreatorProfile", body("memberId", memberId), "profile", GroupData.CreatorProfile.class, cb);
    }

    public static void fetchMyCreatorApplication(BiConsumer<GroupData.AdminYoutuberApplication, String> cb) {
        one("myCreatorApplication", body(), "application", GroupData.AdminYoutuberApplication.class, cb);
    }

    public static void submitCreatorApplicationV2(String channelUrl, String channelName, int subscribers, String purpose,
                                                  boolean wantsTutorials, boolean wantsBadge, boolean wantsGroupLinks,
                                                  boolean acceptedAgb, int agbVersion, boolean acceptedPrivacy,
                                                  int privacyVersion, boolean acceptedCoc, int cocVersion,
                                                  String proofImageUrl, BiConsumer<Boolean, String> cb) {
        // Each acceptance flag is sent with the version number of the text it refers to;
        // proofImageUrl is left out when null.
        ok("submitCreatorApplicationV2", body("channelUrl", channelUrl, "channelName", channelName,
                "subscribers", subscribers, "purpose", purpose, "wantsTutorials", wantsTutorials,
                "wantsBadge", wantsBadge, "wantsGroupLinks", wantsGroupLinks, "acceptedAgb", acceptedAgb,
                "agbVersion", agbVersion, "acceptedPrivacy", acceptedPrivacy, "privacyVersion", privacyVersion,
                "acceptedCoc", acceptedCoc, "cocVersion", cocVersion, "proofImageUrl", proofImageUrl), cb);
    }

    public static void updateMyCreatorProfileFull(String bio, String channelAvatar, String pageDescription,
                                                  List<GroupData.CreatorCustomLink> customLinks, String twitter,
                                                  String discord, String twitch, BiConsumer<Boolean, String> cb) {
        ok("updateMyCreatorProfile", body("bio", bio, "channelAvatar", channelAvatar, "pageDescription", pageDescription,
                "customLinks", customLinks, "twitter", twitter, "discord", discord, "twitch", twitch), cb);
    }

    public static void fetchF12Creators(BiConsumer<List<GroupData.CreatorProfile>, String> cb) {
        list("f12Creators", body(), "creators", GroupData.CreatorProfile.class, cb);
    }

    public static void fetchF12CreatorTutorials(String memberId, String category, String tag,
                                                BiConsumer<List<GroupData.CreatorTutorialCard>, String> cb) {
        list("f12CreatorTutorials", body("memberId", memberId, "category", category, "tag", tag), "tutorials",
                GroupData.CreatorTutorialCard.class, cb);
    }

    public static void submitMyCreatorTutorial(String url, String title, String description, String category,
                                               List<String> tags, BiConsumer<Boolean, String> cb) {
        ok("submitMyCreatorTutorial", body("videoUrl", url, "title", title, "description", description,
                "category", category, "tags", tags), cb);
    }

    public static void updateMyCreatorTutorial(String tutorialId, String title, String description, String category,
                                               List<String> tags, BiConsumer<Boolean, String> cb) {
        ok("updateMyCreatorTutorial", body("tutorialId", tutorialId, "title", title, "description", description,
                "category", category, "tags", tags), cb);
    }

    public static void removeMyCreatorTutorial(String tutorialId, BiConsumer<Boolean, String> cb) {
        ok("removeMyCreatorTutorial", body("tutorialId", tutorialId), cb);
    }

    public static void toggleMyTutorialFeatured(String tutorialId, boolean featured, BiConsumer<Boolean, String> cb) {
        ok("toggleMyTutorialFeatured", body("tutorialId", tutorialId, "featured", featured), cb);
    }

    public static void trackCreatorClick(String kind, String id) {
        // Fire-and-forget: success and failure are both ignored.
        call("trackCreatorClick", body("kind", kind, "id", id), json -> {}, err -> {});
    }

    public static void fetchMyGroupLinks(BiConsumer<List<GroupData.MyCreatorGroupLink>, String> cb) {
        list("myGroupLinks", body(), "links", GroupData.MyCreatorGroupLink.class, cb);
    }

    public static void fetchCreatorLinkPreview(String linkId, BiConsumer<GroupData.CreatorLinkPreview, String> cb) {
        one("creatorLinkPreview", body("linkId", linkId), "link", GroupData.CreatorLinkPreview.class, cb);
    }

    public static void createMyGroupLink(String label, String url, String thumbnailUrl, String description,
                                         BiConsumer<Boolean, String> cb) {
        ok("createMyGroupLink", body("label", label, "videoUrl", url, "thumbnailUrl", thumbnailUrl,
                "description", description), cb);
    }

    public static void updateMyGroupLink(String linkId, String label, String url, String thumbnailUrl,
                                         String description, boolean active, BiConsumer<Boolean, String> cb) {
        ok("updateMyGroupLink", body("linkId", linkId, "label", label, "videoUrl", url, "thumbnailUrl", thumbnailUrl,
                "description", description, "isActive", active), cb);
    }

    public static void setMyGroupLinkActive(String linkId, boolean active, BiConsumer<Boolean, String> cb) {
        ok("setMyGroupLinkActive", body("linkId", linkId, "isActive", active), cb);
    }

    public static void deleteMyGroupLink(String linkId, BiConsumer<Boolean, String> cb) {
        ok("deleteMyGroupLink", body("linkId", linkId), cb);
    }

    public static void createPostWithYtLink(String groupSlug, String caption, String thumbnailUrl, String linkId,
                                            String groupId, Consumer<Boolean> cb) {
        flag("createPostWithYtLink", body("groupSlug", groupSlug, "caption", caption, "thumbnailUrl", thumbnailUrl,
                "linkId", linkId, "groupId", groupId), cb);
    }

    public static void fetchGroupCreatorPermissionRequests(String groupId,
                                                           BiConsumer<List<GroupData.CreatorPermissionRequest>, String> cb) {
        list("groupCreatorPermissionRequests", body("groupId", groupId), "requests",
                GroupData.CreatorPermissionRequest.class, cb);
    }

    public static void approveGroupCreatorPermission(String permissionId, BiConsumer<Boolean, String> cb) {
        ok("approveGroupCreatorPermission", body("permissionId", permissionId), cb);
    }

    public static void revokeGroupCreatorPermission(String permissionId, BiConsumer<Boolean, String> cb) {
        ok("revokeGroupCreatorPermission", body("permissionId", permissionId), cb);
    }

    // ===== Feature votes, roadmap, boosts =====

    public static void fetchOpenFeatureRequests(String sort, BiConsumer<List<GroupData.FeatureRequestView>, String> cb) {
        list("openFeatureRequests", body("sort", sort), "requests", GroupData.FeatureRequestView.class, cb);
    }

    public static void fetchFeatureArchive(BiConsumer<List<GroupData.FeatureArchiveEntry>, String> cb) {
        list("featureArchive", body(), "entries", GroupData.FeatureArchiveEntry.class, cb);
    }

    public static void fetchFeatureRoadmap(BiConsumer<List<GroupData.FeatureRoadmapEntry>, String> cb) {
        list("featureRoadmap", body(), "entries", GroupData.FeatureRoadmapEntry.class, cb);
    }

    public static void fetchFeatureDetails(String requestId, FeatureDetailCallback cb) { featureDetail("featureDetails", requestId, cb); }

    public static void fetchFeatureDetailsAdmin(String requestId, FeatureDetailCallback cb) { featureDetail("adminFeatureDetails", requestId, cb); }

    private static void featureDetail(String fn, String requestId, FeatureDetailCallback cb) {
        // On success updates is never null, while feature is null when absent. On failure both are
        // null.
        call(fn, body("requestId", requestId), json -> cb.onResult(read(json.get("feature"), GroupData.FeatureDetail.class),
                readList(json.get("updates"), GroupData.FeatureUpdate.class), null), err -> cb.onResult(null, null, err));
    }

    public static void submitFeatureRequest(String category, String title, String description, String useCase,
                                            String scope, List<String> mockupUrls, BiConsumer<Boolean, String> cb) {
        ok("submitFeatureRequest", body("category", category, "title", title, "description", description,
                "useCase", useCase, "scope", scope, "mockupUrls", mockupUrls), cb);
    }

    /** Toggles the member's vote: success, voted now, new count, error. */
    public static void submitFeatureVote(String requestId, Callback4<Boolean, Boolean, Integer, String> cb) {
        // voted is false and the count 0 when the answer lacks them.
        call("submitFeatureVote", body("requestId", requestId), json -> cb.accept(true, bool(json, "voted"),
                json.has("voteCountUp") ? json.get("voteCountUp").getAsInt() : 0, null), err -> cb.accept(false, false, 0, err));
    }

    public static void fetchOpenBoostApplications(BiConsumer<List<GroupData.BoostApplicationView>, String> cb) {
        list("openBoostApplications", body(), "applications", GroupData.BoostApplicationView.class, cb);
    }

    /** A vote on a boost application: success, up count, down count, error. */
    public static void submitBoostVote(String applicationId, String direction, Callback4<Boolean, Integer, Integer, String> cb) {
        // The counts are 0 when missing; failure hands 0 and 0 with the code.
        call("submitBoostVote", body("applicationId", applicationId, "direction", direction), json -> cb.accept(true,
                json.has("voteCountUp") ? json.get("voteCountUp").getAsInt() : 0,
                json.has("voteCountDown") ? json.get("voteCountDown").getAsInt() : 0, null), err -> cb.accept(false, 0, 0, err));
    }

    public static void fetchMyBoostRankApplication(String serverId, BiConsumer<GroupData.AdminBoostApplication, String> cb) {
        one("myBoostRankApplication", body("serverId", serverId), "application", GroupData.AdminBoostApplication.class, cb);
    }

    public static void submitBoostRankApplication(String serverId, String concept, String ruleSet, int ageMonths,
                                                  BiConsumer<Boolean, String> cb) {
        ok("submitBoostRankApplication", body("serverId", serverId, "serverConcept", concept, "ruleSet", ruleSet,
                "serverAgeMonths", ageMonths), cb);
    }

    public static void updateBoostRankApplication(String applicationId, String concept, String ruleSet, int ageMonths,
                                                  BiConsumer<Boolean, String> cb) {
        ok("updateBoostRankApplication", body("applicationId", applicationId, "serverConcept", concept,
                "ruleSet", ruleSet, "serverAgeMonths", ageMonths), cb);
    }

    // ===== Bug reports =====

    /** Answers success, report id, ticket secret (for anonymous follow-ups), error. */
    public static void submitBugReportByUrl(boolean loggedIn, String category, String title, String description,
                                            String reproSteps, String modVersion, String mcVersion, String osInfo,
                                            String logUrl, List<String> screenshotUrls,
                                            Callback4<Boolean, String, String, String> cb) {
        // anonymous is the inverse of the loggedIn parameter, which hides the static field of the
        // same name. request still attaches the stored session token whenever a member is signed
        // in, whatever this parameter says.
        call("submitBugReport", body("anonymous", !loggedIn, "category", category, "title", title,
                "description", description, "reproSteps", reproSteps, "modVersion", modVersion, "mcVersion", mcVersion,
                "osInfo", osInfo, "logUrl", logUrl, "screenshotUrls", screenshotUrls),
                json -> cb.accept(true, str(json, "reportId"), str(json, "ticketSecret"), null),
                err -> cb.accept(false, null, null, err));
    }

    public static void getBugReportMessages(String reportId, String ticketSecret,
                                            BiConsumer<GroupData.BugReportThread, String> cb) {
        call("bugReportMessages", body("reportId", reportId, "ticketSecret", ticketSecret),
                json -> cb.accept(read(json, GroupData.BugReportThread.class), null), err -> cb.accept(null, err));
    }

    public static void addBugReportMessageByUrl(String reportId, String ticketSecret, String message,
                                                List<String> attachmentUrls, BiConsumer<Boolean, String> cb) {
        ok("addBugReportMessage", body("reportId", reportId, "ticketSecret", ticketSecret, "message", message,
                "attachmentUrls", attachmentUrls), cb);
    }

    public static void updateBugReport(String reportId, String ticketSecret, String title, String description,
                                       String reproSteps, BiConsumer<Boolean, String> cb) {
        ok("updateBugReport", body("reportId", reportId, "ticketSecret", ticketSecret, "title", title,
                "description", description, "reproSteps", reproSteps), cb);
    }

    public static void fetchMyBugReports(String filter, BiConsumer<List<GroupData.BugReportSummary>, String> cb) {
        list("myBugReports", body("filter", filter), "reports", GroupData.BugReportSummary.class, cb);
    }

    public static void fetchOpenBugReports(String filter, BiConsumer<List<GroupData.PublicBugReport>, String> cb) {
        list("openBugReports", body("filter", filter), "reports", GroupData.PublicBugReport.class, cb);
    }

    public static void fetchPublicBugReportDetail(String reportId, BiConsumer<GroupData.PublicBugReportDetail, String> cb) {
        one("publicBugReportDetail", body("reportId", reportId), "report", GroupData.PublicBugReportDetail.class, cb);
    }

    // ===== Admin (the backend checks the member's admin right on every call) =====

    public static void checkAmIAdmin(BiConsumer<Boolean, String> cb) {
        // A missing isAdmin reads as false, and a failure also hands false. Only the error slot
        // tells a refusal from a failed call.
        call("amIAdmin", body(), json -> cb.accept(bool(json, "isAdmin"), null), err -> cb.accept(false, err));
    }

    public static void fetchAdminBannedUsers(BiConsumer<List<GroupData.AdminBannedUser>, String> cb) {
        list("adminBannedUsers", body(), "users", GroupData.AdminBannedUser.class, cb);
    }

    public static void fetchAdminUnbanRequests(BiConsumer<List<GroupData.AdminUnbanRequest>, String> cb) {
        list("adminUnbanRequests", body(), "requests", GroupData.AdminUnbanRequest.class, cb);
    }

    public static void adminResolveUnbanRequest(String requestId, String action, String note, BiConsumer<Boolean, String> cb) {
        ok("adminResolveUnbanRequest", body("requestId", requestId, "action", action, "note", note), cb);
    }

    public static void fetchAdminBugReports(String filter, BiConsumer<List<GroupData.AdminBugReport>, String> cb) {
        list("adminBugReports", body("filter", filter), "reports", GroupData.AdminBugReport.class, cb);
    }

    public static void adminUpdateBugReport(String reportId, String status, String priority, boolean publicVisible,
                                            String publicNote, String adminNote, String fixedInVersion,
                                            BiConsumer<Boolean, String> cb) {
        ok("adminUpdateBugReport", body("reportId", reportId, "status", status, "priority", priority,
                "adminPublicVisible", publicVisible, "adminPublicNote", publicNote, "adminNote", adminNote,
                "fixedInVersion", fixedInVersion), cb);
    }

    public static void adminDeleteBugReport(String reportId, String note, boolean hard, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteBugReport", body("reportId", reportId, "note", note, "hard", hard), cb);
    }

    public static void fetchAdminFeatureRequests(String filter, BiConsumer<List<GroupData.AdminFeatureRequest>, String> cb) {
        list("adminFeatureRequests", body("filter", filter), "requests", GroupData.AdminFeatureRequest.class, cb);
    }

    public static void adminApproveFeatureRequest(String requestId, String priority, String targetVersion, String scope,
                                                  String note, BiConsumer<Boolean, String> cb) {
        ok("adminApproveFeatureRequest", body("requestId", requestId, "priority", priority,
                "targetVersion", targetVersion, "scope", scope, "note", note), cb);
    }

    public static void adminDeclineFeatureRequest(String requestId, String note, BiConsumer<Boolean, String> cb) {
        ok("adminDeclineFeatureRequest", body("requestId", requestId, "note", note), cb);
    }

    public static void adminDeleteFeatureRequest(String requestId, String note, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteFeatureRequest", body("requestId", requestId, "note", note), cb);
    }

    public static void adminSetFeatureRequestStatus(String requestId, String status, String priority,
                                                    String targetVersion, String note, BiConsumer<Boolean, String> cb) {
        ok("adminSetFeatureRequestStatus", body("requestId", requestId, "status", status, "priority", priority,
                "targetVersion", targetVersion, "note", note), cb);
    }

    public static void adminStartFeatureRevote(String requestId, int days, BiConsumer<Boolean, String> cb) {
        ok("adminStartFeatureRevote", body("requestId", requestId, "days", days), cb);
    }

    public static void adminUpdateFeatureFull(String requestId, String title, String description, String useCase,
                                              String category, String scope, String status, String priority,
                                              String targetVersion, String coverImageUrl, String adminNote,
                                              List<String> mockupUrls, BiConsumer<Boolean, String> cb) {
        ok("adminUpdateFeature", body("requestId", requestId, "title", title, "description", description,
                "useCase", useCase, "category", category, "scope", scope, "status", status, "priority", priority,
                "targetVersion", targetVersion, "coverImageUrl", coverImageUrl, "adminNote", adminNote,
                "mockupUrls", mockupUrls), cb);
    }

    public static void adminAddFeatureUpdate(String requestId, String title, String body, List<String> imageUrls,
                                             List<String> youtubeUrls, boolean pinned, BiConsumer<Boolean, String> cb) {
        ok("adminAddFeatureUpdate", body("requestId", requestId, "title", title, "body", body,
                "imageUrls", imageUrls, "youtubeUrls", youtubeUrls, "pinned", pinned), cb);
    }

    public static void adminEditFeatureUpdate(String updateId, String title, String body, List<String> imageUrls,
                                              List<String> youtubeUrls, boolean pinned, BiConsumer<Boolean, String> cb) {
        ok("adminEditFeatureUpdate", body("updateId", updateId, "title", title, "body", body,
                "imageUrls", imageUrls, "youtubeUrls", youtubeUrls, "pinned", pinned), cb);
    }

    public static void adminDeleteFeatureUpdate(String updateId, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteFeatureUpdate", body("updateId", updateId), cb);
    }

    public static void adminToggleFeatureUpdateHidden(String updateId, BiConsumer<Boolean, String> cb) {
        ok("adminToggleFeatureUpdateHidden", body("updateId", updateId), cb);
    }

    public static void fetchAdminBoostApplications(String filter, BiConsumer<List<GroupData.AdminBoostApplication>, String> cb) {
        list("adminBoostApplications", body("filter", filter), "applications", GroupData.AdminBoostApplication.class, cb);
    }

    public static void adminApproveBoostForVoting(String applicationId, int days, String note, BiConsumer<Boolean, String> cb) {
        ok("adminApproveBoostForVoting", body("applicationId", applicationId, "days", days, "note", note), cb);
    }

    public static void adminApproveBoostGrant(String applicationId, int days, String note, BiConsumer<Boolean, String> cb) {
        ok("adminApproveBoostGrant", body("applicationId", applicationId, "days", days, "note", note), cb);
    }

    public static void adminDeclineBoostApplication(String applicationId, String note, BiConsumer<Boolean, String> cb) {
        ok("adminDeclineBoostApplication", body("applicationId", applicationId, "note", note), cb);
    }

    public static void adminRevokeBoost(String applicationId, String note, BiConsumer<Boolean, String> cb) {
        ok("adminRevokeBoost", body("applicationId", applicationId, "note", note), cb);
    }

    public static void adminUpdateBoostTimeline(String applicationId, int votingDays, int boostDays, String status,
                                                String note, BiConsumer<Boolean, String> cb) {
        ok("adminUpdateBoostTimeline", body("applicationId", applicationId, "votingDays", votingDays,
                "boostDays", boostDays, "status", status, "note", note), cb);
    }

    public static void fetchOpenYoutuberApplications(String filter,
                                                     BiConsumer<List<GroupData.AdminYoutuberApplication>, String> cb) {
        list("adminYoutuberApplications", body("filter", filter), "applications",
                GroupData.AdminYoutuberApplication.class, cb);
    }

    public static void adminApproveYoutuberApplication(String memberId, String applicationId, boolean tutorials,
                                                       boolean badge, boolean groupLinks, String note,
                                                       BiConsumer<Boolean, String> cb) {
        ok("adminApproveYoutuberApplication", body("memberId", memberId, "applicationId", applicationId,
                "tutorials", tutorials, "badge", badge, "groupLinks", groupLinks, "note", note), cb);
    }

    public static void adminDeclineYoutuberApplication(String memberId, String applicationId, String note,
                                                       BiConsumer<Boolean, String> cb) {
        ok("adminDeclineYoutuberApplication", body("memberId", memberId, "applicationId", applicationId, "note", note), cb);
    }

    public static void adminListCreators(BiConsumer<List<AdminCreatorRow>, String> cb) {
        list("adminCreators", body(), "creators", AdminCreatorRow.class, cb);
    }

    public static void adminListCreatorVideos(String memberId, String filter, BiConsumer<List<AdminCreatorVideoRow>, String> cb) {
        list("adminCreatorVideos", body("memberId", memberId, "filter", filter), "videos", AdminCreatorVideoRow.class, cb);
    }

    public static void adminListCreatorLinks(String memberId, BiConsumer<List<AdminCreatorLinkRow>, String> cb) {
        list("adminCreatorLinks", body("memberId", memberId), "links", AdminCreatorLinkRow.class, cb);
    }

    public static void adminListCreatorPosts(String memberId, BiConsumer<List<AdminCreatorPostRow>, String> cb) {
        list("adminCreatorPosts", body("memberId", memberId), "posts", AdminCreatorPostRow.class, cb);
    }

    public static void adminDeleteCreatorVideo(String id, boolean hard, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteCreatorVideo", body("id", id, "hard", hard), cb);
    }

    public static void adminDeleteCreatorLink(String id, boolean hard, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteCreatorLink", body("id", id, "hard", hard), cb);
    }

    public static void adminSetCreatorRights(String memberId, boolean tutorials, boolean groupLinks, boolean badge,
                                             String mode, int days, String reason, String message,
                                             BiConsumer<Boolean, String> cb) {
        ok("adminSetCreatorRights", body("memberId", memberId, "tutorials", tutorials, "groupLinks", groupLinks,
                "badge", badge, "mode", mode, "days", days, "reason", reason, "message", message), cb);
    }

    public static void adminMessageCreator(String memberId, String title, String body, String kind,
                                           BiConsumer<Boolean, String> cb) {
        ok("adminMessageCreator", body("memberId", memberId, "title", title, "body", body, "kind", kind), cb);
    }

    public static void adminListGroupFeeds(BiConsumer<List<AdminGroupFeedRow>, String> cb) {
        list("adminGroupFeeds", body(), "groups", AdminGroupFeedRow.class, cb);
    }

    /** Answers the group name, its newest messages and an error. */
    public static void adminListGroupMessages(String slug, String groupId, int limit,
                                              Callback3<String, List<AdminGroupMessageRow>, String> cb) {
        // groupName is null when missing. On failure the name and the list are both null.
        call("adminGroupMessages", body("slug", slug, "groupId", groupId, "limit", limit),
                json -> cb.accept(str(json, "groupName"), readList(json.get("messages"), AdminGroupMessageRow.class), null),
                err -> cb.accept(null, null, err));
    }

    public static void adminDeleteGroupMessage(String slug, String groupId, String messageId, BiConsumer<Boolean, String> cb) {
        ok("adminDeleteGroupMessage", body("slug", slug, "groupId", groupId, "messageId", messageId), cb);
    }

    public static void adminCleanupGroupMessages(String slug, String groupId, int keepLast, BiConsumer<Boolean, String> cb) {
        // keepLast is always sent, 0 included, since an int never drops out of the body.
        ok("adminCleanupGroupMessages", body("slug", slug, "groupId", groupId, "keepLast", keepLast), cb);
    }

    public static void adminListVideoGuides(BiConsumer<List<ModVideoRow>, String> cb) {
        list("adminVideoGuides", body(), "videos", ModVideoRow.class, cb);
    }

    /** Creates (null id) or updates a video guide; answers success, its id, error. */
    public static void adminSaveVideoGuide(String id, String title, String description, String url, String tabName,
                                           int tabOrder, String category, List<String> tags, String thumbnailUrl,
                                           boolean active, boolean featured, Callback3<Boolean, String, String> cb) {
        // With a null id the key is left out of the body. The callback gets the id the answer
        // reports.
        saved("adminSaveVideoGuide", body("id", id, "title", title, "description", description, "videoUrl", url,
                "tabName", tabName, "tabOrder", tabOrder, "category", category, "tags", tags,
                "thumbnailUrl", thumbnailUrl, "active", active, "featured", featured), cb);
    }

    public static void adminDeleteVideoGuide(String id, BiConsumer<Boolean, String> cb) { ok("adminDeleteVideoGuide", body("id", id), cb); }

    public static void adminListVrrwNews(BiConsumer<List<AdminVrrwNewsRow>, String> cb) {
        list("adminVrrwNews", body(), "news", AdminVrrwNewsRow.class, cb);
    }

    public static void adminSaveVrrwNews(String id, String title, String body, String imageUrl, String linkUrl,
                                         boolean active, boolean pinned, int durationSeconds, int weight,
                                         Callback3<Boolean, String, String> cb) {
        saved("adminSaveVrrwNews", body("id", id, "title", title, "body", body, "imageUrl", imageUrl,
                "linkUrl", linkUrl, "active", active, "pinned", pinned, "durationSeconds", durationSeconds,
                "weight", weight), cb);
    }

    public static void adminDeleteVrrwNews(String id, BiConsumer<Boolean, String> cb) { ok("adminDeleteVrrwNews", body("id", id), cb); }

    /** The title tile rotation: news slides, settings, error. */
    public static void fetchNewsRotation(Callback3<List<AdminVrrwNewsRow>, NewsRotationSettings, String> cb) {
        // slides is an empty list when missing and settings is null when missing; failure gives
        // null for both.
        call("newsRotation", body(), json -> cb.accept(readList(json.get("slides"), AdminVrrwNewsRow.class),
                read(json.get("settings"), NewsRotationSettings.class), null), err -> cb.accept(null, null, err));
    }

    /** The community milestones of the title tile: follower count, milestone rows, error. */
    public static void fetchMilestones(Callback3<Long, List<MilestoneInfo>, String> cb) {
        // followers is read as a long and is 0 when missing. Failure also hands 0, with an empty
        // list.
        call("communityMilestones", body(), json -> cb.accept(json.has("followers") ? json.get("followers").getAsLong() : 0L,
                readList(json.get("milestones"), MilestoneInfo.class), null), err -> cb.accept(0L, List.of(), err));
    }

    /** Followers across every streaming platform of the community, or 0 when unknown. */
    public static void fetchFollowerTotal(Consumer<Integer> cb) {
        call("communityFollowerTotal", body(), json -> cb.accept(json.has("total") ? json.get("total").getAsInt() : 0),
                err -> cb.accept(0));
    }

    public static void adminSaveNewsRotation(NewsRotationSettings settings, BiConsumer<Boolean, String> cb) {
        // The settings record goes through Gson into a nested settings object.
        ok("adminSaveNewsRotation", body("settings", settings), cb);
    }

    public static void adminSetTitleWidgetMode(String mode, BiConsumer<Boolean, String> cb) {
        ok("adminSetTitleWidgetMode", body("mode", mode), cb);
    }

    public static void adminListServerEntries(BiConsumer<List<AdminServerEntryRow>, String> cb) {
        list("adminServerEntries", body(), "servers", AdminServerEntryRow.class, cb);
    }

    public static void adminSaveServerEntry(JsonObject entry, Callback3<Boolean, String, String> cb) {
        // The caller's object is sent as the body, without passing through body.
        saved("adminSaveServerEntry", entry, cb);
    }

    public static void adminDeleteServerEntry(String id, BiConsumer<Boolean, String> cb) { ok("adminDeleteServerEntry", body("id", id), cb); }

    public static void adminSaveServerNews(String id, String title, String body, String date, String imageUrl,
                                           BiConsumer<Boolean, String> cb) {
        // The news fields map onto the entry's event keys: title to eventName, body to
        // eventDescription and date to eventDate.
        ok("adminSaveServerNews", body("id", id, "eventName", title, "eventDescription", body, "eventDate", date,
                "eventImageUrl", imageUrl), cb);
    }

    public static void adminClearServerNews(String id, BiConsumer<Boolean, String> cb) { ok("adminClearServerNews", body("id", id), cb); }

    /** Uploads one catalogue batch and waits for the answer; for the upload worker thread only. */
    public static AdminCatalogUploadResult adminUploadCatalogBatchBlocking(JsonObject batch) {
        try {
            // Blocks the calling thread until the answer arrives or a timeout ends it. The size
            // argument is 4 * 1024 * 1024 = 4,194,304, twice the value call passes.
            HttpResponse<String> response = SafeHttp.send(HTTP, request("adminUploadCatalogBatch", batch), 4L * 1024 * 1024);
            JsonObject json = parse(response.body());
            // Looser than call: a 2xx answer whose body is not a JSON object still counts as ok. A
            // 204 with no body gives ok true and zero counts.
            boolean ok = response.statusCode() / 100 == 2 && (json == null || !json.has("success") || bool(json, "success"));
            return new AdminCatalogUploadResult(ok, response.statusCode(), ok ? null : error(json, response.statusCode()),
                    json != null && json.has("inserted") ? json.get("inserted").getAsInt() : 0,
                    json != null && json.has("skipped") ? json.get("skipped").getAsInt() : 0,
                    json != null && json.has("assetsCreated") ? json.get("assetsCreated").getAsInt() : 0);
        } catch (Exception e) {
            // Any exception, timeouts and interruption included, becomes a failed result with
            // status 0 and the exception's simple class name as error.
            return new AdminCatalogUploadResult(false, 0, e.getClass().getSimpleName(), 0, 0, 0);
        }
    }

    // ===== Transport =====

    private static JsonObject body(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) o.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        return o;
    }

    private static HttpRequest request(String fn, JsonObject body) {
        // Each request gets a 25-second timeout. The body is serialised here, which for call
        // happens on the worker thread.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE_URL + "/" + fn))
                .timeout(Duration.ofSeconds(25))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        // memberId is read once into a local, so the blank check and the header use the same value
        // even if another thread signs out in between.
        String token = memberId;
        if (loggedIn && token != null && !token.isBlank()) b.header("Authorization", "Bearer " + token);
        return b.build();
    }

    /**
     * Posts to {@code fn} and answers on the game thread: the JSON object of a 2xx answer without
     * {@code success: false}, else the backend's error code.
     */
    private static void call(String fn, JsonObject body, Consumer<JsonObject> onOk, Consumer<String> onError) {
        // The worker returns a two-slot array, either {answer, null} or {null, error code}.
        // Exactly one slot is non-null, which the game-thread step relies on.
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> response = SafeHttp.send(HTTP, request(fn, body), 2L * 1024 * 1024);
                JsonObject json = parse(response.body());
                // A 2xx answer that is empty, not JSON or not an object also fails. error then has
                // no code to read, so a 200 with an empty body gives http_200.
                if (response.statusCode() / 100 != 2 || json == null
                        || json.has("success") && !bool(json, "success")) {
                    return new Object[] {null, error(json, response.statusCode())};
                }
                return new Object[] {json, null};
            } catch (Exception e) {
                // Every exception on the worker, from sending or from building the request,
                // becomes network_error and is logged only at debug level.
                LOGGER.debug("[WixGroups] {} failed: {}", fn, e.toString());
                return new Object[] {null, "network_error"};
            }
        }).thenAccept(r -> Minecraft.getInstance().execute(() -> {
            // A RuntimeException from the handler, such as getAsInt on a non-number, is logged and
            // turned into onError("invalid_response"). A malformed answer still reaches the error
            // path.
            try {
                if (r[0] != null) onOk.accept((JsonObject) r[0]); else onError.accept((String) r[1]);
            } catch (RuntimeException e) {
                LOGGER.warn("[WixGroups] {} answer could not be handled: {}", fn, e.toString());
                onError.accept("invalid_response");
            }
        }));
    }

    private static void ok(String fn, JsonObject body, BiConsumer<Boolean, String> cb) {
        // For calls whose answer carries nothing but the outcome: true with no error, or false
        // with the code.
        call(fn, body, json -> cb.accept(true, null), err -> cb.accept(false, err));
    }

    private static void flag(String fn, JsonObject body, Consumer<Boolean> cb) {
        // Like ok, but the error code is dropped.
        call(fn, body, json -> cb.accept(true), err -> cb.accept(false));
    }

    private static void saved(String fn, JsonObject body, Callback3<Boolean, String, String> cb) {
        // For create-or-update calls: the id comes from the answer's id key and is null if
        // missing.
        call(fn, body, json -> cb.accept(true, str(json, "id"), null), err -> cb.accept(false, null, err));
    }

    private static <T> void one(String fn, JsonObject body, String key, Class<T> type, BiConsumer<T, String> cb) {
        // Reads the object under key, or the whole answer when key is missing.
        // {"success":true,"title":"x"} without the key is read as the item itself; a key holding
        // JSON null gives null.
        call(fn, body, json -> cb.accept(read(json.has(key) ? json.get(key) : json, type), null), err -> cb.accept(null, err));
    }

    private static <T> void list(String fn, JsonObject body, String key, Class<T> type, BiConsumer<List<T>, String> cb) {
        // A missing or non-array key gives an empty list, and only failure gives null, so callers
        // can tell an empty result from an error.
        call(fn, body, json -> cb.accept(readList(json.get(key), type), null), err -> cb.accept(null, err));
    }

    private static <T> T read(JsonElement e, Class<T> type) {
        return e == null || e.isJsonNull() ? null : GSON.fromJson(e, type);
    }

    private static <T> List<T> readList(JsonElement e, Class<T> type) {
        // Copied into an ArrayList so callers always get a mutable list.
        if (e == null || !e.isJsonArray()) return new ArrayList<>();
        List<T> out = GSON.fromJson((JsonArray) e, TypeToken.getParameterized(List.class, type).getType());
        return new ArrayList<>(out);
    }

    /**
     * Empty text parses to JSON null and so returns null, as syntax errors and non-object roots
     * do; call treats null as failure.
     */
    private static JsonObject parse(String text) {
        try {
            JsonElement e = JsonParser.parseString(text == null ? "" : text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The backend's code wins when it is non-blank. Otherwise 401 maps to auth_required and any
     * other status to http_ plus the number, so 403 with {"error":""} gives http_403.
     */
    private static String error(JsonObject json, int status) {
        String err = json == null ? null : str(json, "error");
        return err != null && !err.isBlank() ? err : status == 401 ? "auth_required" : "http_" + status;
    }

    private static String str(JsonObject o, String key) {
        // Objects, arrays and JSON null read as null; numbers come back as their text.
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : null;
    }

    private static boolean bool(JsonObject o, String key) {
        // Missing and non-primitive values are false. A string primitive is read like
        // Boolean.parseBoolean, so "true" is true while "1" and the number 1 are false.
        return o.has(key) && o.get(key).isJsonPrimitive() && o.get(key).getAsBoolean();
    }
}
