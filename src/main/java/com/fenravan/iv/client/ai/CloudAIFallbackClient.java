package com.fenravan.iv.client.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.citizen.AIHttpExecutors;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.LocalAIConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud-fallback client — text/chat through OpenRouter using the logged-in
 * member session, TTS and STT through Pollinations.ai.
 *
 * <p>Every public call is gated by its own toggle in
 * {@link CloudFallbackConfig} and completes with an empty result without
 * touching the network when that toggle is off. All HTTP work runs on the
 * bounded cloud lane of {@link AIHttpExecutors}.</p>
 */
public final class CloudAIFallbackClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CloudAIFallbackClient.class);

    private static final String AUDIO_BASE = "https://text.pollinations.ai/";

    // TTS model ids to probe. The first one that returns audio is cached
    // for the rest of the process and tried first on later calls.
    private static final String[] TTS_MODEL_CANDIDATES = {
        "openai-audio", "openai", "tts-1", "tts",
    };
    /** Lazily-discovered working TTS model, or null if probe not done yet. */
    private static volatile String cachedTtsModel = null;
    private static final int TTS_REQUEST_TIMEOUT_SEC = 12;

    // ── tts circuit breaker ────────────────────────────────
    /**
     * Consecutive TTS failures since the last success. Rather than firing a
     * request every speak() cycle and spamming the log, after
     * TTS_CIRCUIT_OPEN_THRESHOLD failures we open the breaker for
     * TTS_CIRCUIT_COOLDOWN_MS. While open, {@link #tts} returns an empty
     * byte array immediately. At TTS_FAILURE_HINT_THRESHOLD failures a
     * WARN points the player at local Piper if it is turned off.
     */
    private static final AtomicInteger consecutiveTtsFailures = new AtomicInteger();
    private static final int TTS_FAILURE_HINT_THRESHOLD = 3;
    private static final int TTS_CIRCUIT_OPEN_THRESHOLD = 4;
    private static final long TTS_CIRCUIT_COOLDOWN_MS = 5L * 60L * 1000L;
    private static volatile long ttsCircuitOpenUntil = 0L;

    // ── stt circuit breaker ───────────────────────────────
    /**
     * Pollinations anonymous STT may answer with a chat completion
     * ({@code "choices":[…]}) instead of a transcription. Without a circuit
     * breaker, that's one outgoing transcription request per utterance for
     * no usable result. After STT_CIRCUIT_OPEN_THRESHOLD consecutive
     * failures we open the breaker for STT_CIRCUIT_COOLDOWN_MS and log a
     * hint pointing at local whisper.cpp.
     */
    private static final int STT_CIRCUIT_OPEN_THRESHOLD = 3;
    private static final long STT_CIRCUIT_COOLDOWN_MS   = 5L * 60L * 1000L;
    private static final int STT_REQUEST_TIMEOUT_SEC    = 10;
    private static volatile long sttCircuitOpenUntil    = 0L;
    private static final AtomicInteger consecutiveSttFailures = new AtomicInteger();

    // Hard cap on cloud TTS text length.
    private static final int MAX_TTS_LEN = 500;

    private static final HttpClient HTTP = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(10))
        .build();

    private static <T> CompletableFuture<T> submitCloud(String operation, Supplier<T> task, Supplier<T> busyFallback) {
        // A null TaskScope is passed through unchanged to AIHttpExecutors.submit.
        return submitCloud(operation, task, busyFallback, null);
    }

    private static <T> CompletableFuture<T> submitCloud(String operation, Supplier<T> task,
                                                        Supplier<T> busyFallback, AIHttpExecutors.TaskScope taskScope) {
        return AIHttpExecutors.submit(AIHttpExecutors.Lane.CLOUD_HTTP, operation, task, taskScope)
            .exceptionally(failure -> {
                // Only a full cloud queue is turned into a normal result via busyFallback; every
                // other failure still completes the future exceptionally.
                if (AIHttpExecutors.isQueueFull(failure)) {
                    LOGGER.warn("[CloudFallback] {} skipped because the bounded cloud queue is full", operation);
                    return busyFallback.get();
                }
                // Rethrow an existing CompletionException as is, so callers unwrapping it reach
                // the original cause instead of a doubly wrapped one.
                if (failure instanceof CompletionException completion) throw completion;
                throw new CompletionException(failure);
            });
    }

    /**
     * Result envelope for chat calls. Wraps the text with a reason code so
     * callers can tell why no text came back (opt-out, rate-limit, network
     * down, …). {@code failureReason == null} means success.
     */
    public record CloudResult<T>(T value, String failureReason) {
        public static <T> CloudResult<T> optOutSkipped(T empty)     { return new CloudResult<>(empty, "opt_out"); }
        public static <T> CloudResult<T> rateLimited(T empty)  { return new CloudResult<>(empty, "rate_limit"); }
        public static <T> CloudResult<T> networkError(T empty) { return new CloudResult<>(empty, "network"); }
        public static <T> CloudResult<T> emptyBody(T empty)    { return new CloudResult<>(empty, "empty_body"); }
        public static <T> CloudResult<T> authRequired(T empty) { return new CloudResult<>(empty, "auth_required"); }
        public static <T> CloudResult<T> paymentRequired(T empty) { return new CloudResult<>(empty, "payment_required"); }
        public static <T> CloudResult<T> forbidden(T empty) { return new CloudResult<>(empty, "forbidden"); }
        public static <T> CloudResult<T> ok(T v)               { return new CloudResult<>(v, null); }
        public boolean isOk() { return failureReason == null; }
    }

    private CloudAIFallbackClient() {}

    private static final OpenRouterTextClient OPENROUTER_TEXT = new OpenRouterTextClient(request -> {
        HttpResponse<String> response = HTTP.send(request, OpenRouterTextClient.boundedBodyHandler());
        return new OpenRouterTextClient.Response(
            response.statusCode(), response.body(),
            response.headers().firstValue("Retry-After").orElse(""));
    }, System::currentTimeMillis);

    public static CompletableFuture<CloudResult<String>> chatSingleStructured(String systemPrompt,
                                                                               String userMessage) {
        return chatSingleStructured(systemPrompt, userMessage, null);
    }

    public static CompletableFuture<CloudResult<String>> chatSingleStructured(String systemPrompt,
                                                                               String userMessage,
                                                                               AIHttpExecutors.TaskScope taskScope) {
        if (!CloudFallbackConfig.isTextEnabled()) {
            return CompletableFuture.completedFuture(CloudResult.optOutSkipped(""));
        }
        // Captured before queueing. The supplier passed to chat compares the current generation
        // with this one, so turning text consent off and on again while the request waits still
        // reports that the original consent no longer holds.
        long consentGeneration = CloudFallbackConfig.getTextConsentGeneration();
        String token = activeMemberToken();
        // Checked on the caller's thread so a logged-out player never takes a slot in the cloud
        // queue.
        if (!OpenRouterTextClient.isMemberToken(token)) {
            return CompletableFuture.completedFuture(new CloudResult<>("", "login_required"));
        }
        // The system prompt is capped at 6000 and the user message at 4000 by
        // OpenRouterTextClient.clean before the task is queued.
        String system = OpenRouterTextClient.clean(systemPrompt, 6000);
        String user = OpenRouterTextClient.clean(userMessage, 4000);
        return submitCloud("cloud-chat", () -> {
            OpenRouterTextClient.Result result = OPENROUTER_TEXT.chat(
                system, user, token,
                CloudAIFallbackClient::activeMemberToken,
                () -> CloudFallbackConfig.isTextEnabled()
                    && CloudFallbackConfig.getTextConsentGeneration() == consentGeneration);
            if (result.isOk())
                LOGGER.info("[CloudFallback] OpenRouter backend returned {} chars", result.text().length());
            else
                LOGGER.debug("[CloudFallback] OpenRouter fallback unavailable: {}", result.failureReason());
            return new CloudResult<>(result.text(), result.failureReason());
        }, () -> new CloudResult<>("", "busy"), taskScope);
    }

    /**
     * Send a single-turn chat completion through OpenRouter and return just
     * the text. Callers that need to surface failure reasons should use
     * {@link #chatSingleStructured}.
     */
    public static CompletableFuture<String> chatSingle(String systemPrompt, String userMessage) {
        return chatSingleStructured(systemPrompt, userMessage).thenApply(result -> {
            if (result.isOk()) return result.value();
            // Failures come back as a "__REASON__" sentinel so callers can
            // detect them and pick a different text.
            //
            // EXCEPTION: "opt_out" means the player has cloud-AI fallback
            // turned off — a deliberate choice, not a failure — so it
            // yields an empty string instead of a sentinel.
            if ("opt_out".equals(result.failureReason())) return "";
            // failureReason is non-null here because isOk() was false. For example, "rate_limit"
            // becomes "__RATE_LIMIT__" and "login_required" becomes "__LOGIN_REQUIRED__".
            return "__" + result.failureReason().toUpperCase(Locale.ROOT) + "__";
        });
    }

    private static String activeMemberToken() {
        try {
            // Boolean.TRUE.equals treats a null login state as logged out. A locked session counts
            // as no token as well.
            if (!Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())
                || WixGroupsApiService.isSessionLocked()) return "";
            String token = WixGroupsApiService.getMemberId();
            return token == null ? "" : token;
        } catch (RuntimeException | LinkageError unavailable) {
            return "";
        }
    }

    /**
     * Convenience for text-only callers: no system prompt. Returns the same
     * values as {@link #chatSingle}.
     */
    public static CompletableFuture<String> textSimple(String prompt) {
        return chatSingle("", prompt);
    }

    // ── TTS ────────────────────────────────────────────────────

    /**
     * Synthesise speech from cloud. Returns MP3 / WAV bytes, or an empty
     * byte array on any failure.
     */
    public static CompletableFuture<byte[]> tts(String text, String voice, String languageHint) {
        if (!CloudFallbackConfig.isTtsEnabled()) {
            return CompletableFuture.completedFuture(new byte[0]);
        }
        // Circuit breaker gate — see field doc above. Cheap to check.
        long now = System.currentTimeMillis();
        // The volatile read needs no lock. Two threads racing past the gate at the edge of the
        // cooldown only cost one extra request.
        if (now < ttsCircuitOpenUntil) {
            // Whole seconds, truncated: 4999 ms remaining logs as 4 s.
            long remaining = (ttsCircuitOpenUntil - now) / 1000L;
            LOGGER.debug("[CloudFallback] tts circuit open — {} s remaining, skipping probes", remaining);
            return CompletableFuture.completedFuture(new byte[0]);
        }
        // Runs on the cloud HTTP lane; empty bytes if the queue is full.
        return submitCloud("cloud-tts", () -> {
            String clean = sanitise(text, MAX_TTS_LEN);
            if (clean.isEmpty()) return new byte[0];

            // The hint is prepended with no separator, so any spacing or punctuation has to be in
            // languageHint itself.
            String composed = (languageHint == null || languageHint.isEmpty())
                ? clean
                : languageHint + clean;

            // Encode text once (path-segment).
            String encodedPrompt = URLEncoder.encode(composed, StandardCharsets.UTF_8).replace("+", "%20");
            // Voice is limited to six fixed lowercase names, which is why it is appended to the
            // URL below without encoding.
            String safeV = safeVoice(voice);

            // Try cached model first (or full probe list if no cache),
            // walking through TTS_MODEL_CANDIDATES while a model is
            // rejected or the upstream errors out.
            String cached = cachedTtsModel;
            String[] modelsToTry;
            // cachedTtsModel is only ever set to an entry of the candidate list, so the cached id
            // plus the remaining ids fill the array exactly. With "tts" cached, the order is tts,
            // openai-audio, openai, tts-1.
            if (cached != null) {
                // Cached model first, then the rest as backup.
                modelsToTry = new String[TTS_MODEL_CANDIDATES.length];
                modelsToTry[0] = cached;
                int i = 1;
                for (String m : TTS_MODEL_CANDIDATES) {
                    // The bound check keeps the copy inside the array even if the cached id were
                    // not among the candidates.
                    if (!m.equals(cached) && i < modelsToTry.length) modelsToTry[i++] = m;
                }
            } else {
                modelsToTry = TTS_MODEL_CANDIDATES;
            }
            for (String model : modelsToTry) {
                byte[] result = tryTtsWithModel(encodedPrompt, model, safeV, clean.length());
                // Both sentinels ("model rejected" and "upstream error")
                // move on to the next candidate.
                if (result == TTS_SENTINEL_MODEL_MISSING || result == TTS_SENTINEL_UPSTREAM_ERROR) continue;
                if (result != null && result.length > 0) {
                    // Cache the working model for future calls.
                    if (!model.equals(cachedTtsModel)) {
                        LOGGER.info("[CloudFallback] tts model candidate '{}' worked — caching", model);
                        cachedTtsModel = model;
                    }
                    // Only a success resets the count. After a failure streak, one success is
                    // needed before the next hint can be shown again.
                    consecutiveTtsFailures.set(0);
                    return result;
                }
                // Any other empty result is a real failure (429, JSON error,
                // unrecognised body, …). Bail rather than burning the rest
                // of the candidate list.
                noteTtsFailure();
                return new byte[0];
            }
            // Every candidate was rejected or hit an upstream error.
            LOGGER.warn("[CloudFallback] tts: all {} model candidates exhausted "
                + "(Pollinations legacy TTS seems fully retired) — local Piper/eSpeak "
                + "fallback will take over.", TTS_MODEL_CANDIDATES.length);
            // A full sweep of the candidate list also counts as just one failure.
            noteTtsFailure();
            return new byte[0];
        }, () -> new byte[0]);
    }

    /** Increments the failure counter and opens the circuit once the
     *  threshold is reached; on the hint-threshold failure also emits a
     *  single hint when local Piper is off. */
    private static void noteTtsFailure() {
        int n = consecutiveTtsFailures.incrementAndGet();
        // Equality, not >=, so the hint fires only on exactly the third consecutive failure of a
        // streak.
        if (n == TTS_FAILURE_HINT_THRESHOLD) {
            // One-shot hint, only shown when local Piper is disabled.
            boolean localOff = false;
            // Any Throwable from the config read leaves localOff false, which suppresses the hint.
            try { localOff = !LocalAIConfig.isPiperEnabled(); }
            catch (Throwable ignored) {}
            if (localOff) {
                LOGGER.warn("[CloudFallback] cloud TTS has failed {} times in a row "
                    + "and local Piper is OFF. NPCs will stay silent until either "
                    + "Pollinations restores their legacy TTS endpoint, OR the "
                    + "player re-enables local Piper/eSpeak in the AI-Setup hub.", n);
            }
        }
        // The counter is not reset when the circuit opens. After a cooldown, the next failure
        // makes n at least 5 and reopens the breaker straight away.
        if (n >= TTS_CIRCUIT_OPEN_THRESHOLD) {
            // Open for 5 × 60 × 1000 = 300000 ms, logged as 300 s.
            ttsCircuitOpenUntil = System.currentTimeMillis() + TTS_CIRCUIT_COOLDOWN_MS;
            LOGGER.warn("[CloudFallback] tts circuit breaker OPENED — pausing "
                + "cloud TTS probes for {} s (Pollinations anonymous tier has "
                + "no audio model — verified via /models endpoint: only "
                + "openai-fast is available, audio:false). Retry "
                + "automatically after cooldown.", TTS_CIRCUIT_COOLDOWN_MS / 1000);
        }
    }

    /** Sentinels returned by {@link #tryTtsWithModel}: the model id was
     *  rejected, or the upstream is transiently broken (timeout, 5xx).
     *  Compared by identity, so they stay distinct from a plain
     *  {@code new byte[0]} failure. */
    private static final byte[] TTS_SENTINEL_MODEL_MISSING = new byte[0];
    private static final byte[] TTS_SENTINEL_UPSTREAM_ERROR = new byte[0];

    /** Probes a single Pollinations TTS model. Returns:
     *   <ul>
     *     <li>the audio bytes on success.</li>
     *     <li>{@link #TTS_SENTINEL_MODEL_MISSING} if the model id is
     *         not accepted ("Model not found" body) — caller
     *         should try the next candidate.</li>
     *     <li>{@link #TTS_SENTINEL_UPSTREAM_ERROR} if the upstream
     *         is transiently broken (HTTP 5xx, timeout) — caller
     *         also tries the next candidate.</li>
     *     <li>{@code new byte[0]} for any other failure (already
     *         logged at WARN).</li>
     *   </ul>
     */
    private static byte[] tryTtsWithModel(String encodedPrompt, String model, String voice, int textLen) {
        try {
            // GET-param URL shape.
            String url = AUDIO_BASE + encodedPrompt
                       + "?model=" + URLEncoder.encode(model, StandardCharsets.UTF_8)
                       + "&voice=" + voice;

            HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(TTS_REQUEST_TIMEOUT_SEC))
                .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                .header("Accept", "audio/mpeg,audio/wav,audio/*")
                .GET();

            LOGGER.info("[CloudFallback] tts GET req: model={} voice={} textLen={}",
                model, voice, textLen);

            // Redirects are disabled on HTTP, so a 3xx arrives here as its status code and is
            // handled by the generic non-200 branch.
            java.net.http.HttpResponse<byte[]> resp = SafeHttp.sendBytes(HTTP, rb.build());
            int sc = resp.statusCode();
            byte[] audio = resp.body();

            if (sc == 429) {
                LOGGER.warn("[CloudFallback] tts HTTP 429 rate-limited — fallback will kick in");
                return new byte[0];
            }
            // A 404 with a null body skips this branch and falls through to the generic failure
            // below.
            if (sc == 404 && audio != null) {
                // The 404 can be one of:
                //   1) "Model not found" — our candidate id is stale  →
                //      caller should try the next model id.
                //   2) Some other 404 — bail.
                String peek = new String(audio, 0, Math.min(audio.length, 300), StandardCharsets.UTF_8);
                if (peek.contains("Model not found")) {
                    LOGGER.warn("[CloudFallback] tts model '{}' returned 'Model not found' — trying next candidate", model);
                    return TTS_SENTINEL_MODEL_MISSING;
                }
                LOGGER.warn("[CloudFallback] tts HTTP 404 model='{}' body-peek='{}'", model, peek);
                return new byte[0];
            }
            // 5xx: upstream failure. Log at WARN and let the caller move
            // on to the next candidate.
            if (sc >= 500 && sc < 600) {
                // The 80-byte peek has newlines flattened so the log entry stays on one line.
                String peek = audio == null ? "null"
                    : new String(audio, 0, Math.min(audio.length, 80), StandardCharsets.UTF_8).replace("\n", " ");
                LOGGER.warn("[CloudFallback] tts HTTP {} model='{}' (upstream) body-peek='{}' — trying next candidate", sc, model, peek);
                return TTS_SENTINEL_UPSTREAM_ERROR;
            }
            // At this point the status is not 429, 404 or 5xx, and audio is non-empty whenever it
            // passes.
            if (sc != 200 || audio == null || audio.length == 0) {
                String peek = audio == null ? "null"
                    : new String(audio, 0, Math.min(audio.length, 200), StandardCharsets.UTF_8);
                LOGGER.warn("[CloudFallback] tts HTTP {} model='{}' bytes={} body-peek='{}'",
                    sc, model, audio == null ? 0 : audio.length, peek);
                return new byte[0];
            }
            // 200 with a body: check the magic bytes, since a 200 may
            // still carry a JSON error instead of audio.
            String magic = magicString(audio);
            LOGGER.info("[CloudFallback] tts HTTP 200 model='{}' bytes={} magic={}", model, audio.length, magic);
            // RIFF covers WAV, ID3 covers tagged MP3, and the third test is an MP3 frame sync: the
            // first byte is 0xFF and the top three bits of the second byte are set (for example FF
            // FB).
            if ("RIFF".equals(magic) || "ID3".equals(magic)
                || (((audio[0] & 0xFF) == 0xFF) && ((audio[1] & 0xE0) == 0xE0))) {
                return audio;
            }
            // JSON body with a 200 status. Surface it.
            if (("{".equals(magic) || "[".equals(magic))) {
                String peek = new String(audio, 0, Math.min(audio.length, 300), StandardCharsets.UTF_8);
                if (peek.contains("Model not found")) {
                    LOGGER.warn("[CloudFallback] tts model '{}' returned 'Model not found' via 200 JSON — trying next candidate", model);
                    return TTS_SENTINEL_MODEL_MISSING;
                }
                LOGGER.warn("[CloudFallback] tts returned JSON body (likely an error): {}", peek);
                return new byte[0];
            }
            // Ogg or markup bodies are logged by their kind from magicString but are not accepted
            // as audio.
            LOGGER.warn("[CloudFallback] tts response not recognised (first 8 bytes: {})", hexDump(audio, 8));
            return new byte[0];
        } catch (HttpTimeoutException te) {
            LOGGER.warn("[CloudFallback] tts timeout after {}s (model={})", TTS_REQUEST_TIMEOUT_SEC, model);
            // A timeout counts as transient, like a 5xx, so the next candidate is tried.
            return TTS_SENTINEL_UPSTREAM_ERROR;
        } catch (Exception e) {
            LOGGER.warn("[CloudFallback] tts failed (model={}): {}", model, e.getMessage());
            return new byte[0];
        }
    }

    // ── STT ────────────────────────────────────────────────────

    /**
     * Upload a WAV blob; return the recognised text. Empty string on any
     * failure.
     */
    public static CompletableFuture<String> stt(byte[] wavBytes, String languageCode) {
        if (!CloudFallbackConfig.isSttEnabled()) {
            return CompletableFuture.completedFuture("");
        }
        // Anything shorter than a WAV header carries no audio.
        if (wavBytes == null || wavBytes.length < 44) {
            return CompletableFuture.completedFuture("");
        }
        // Circuit breaker gate — see field doc above.
        long now = System.currentTimeMillis();
        // The breaker is checked after the cheap input checks, so empty or short input never
        // counts against it.
        if (now < sttCircuitOpenUntil) {
            long remaining = (sttCircuitOpenUntil - now) / 1000L;
            LOGGER.debug("[CloudFallback] stt circuit open — {} s remaining, skipping probe", remaining);
            return CompletableFuture.completedFuture("");
        }
        // Multipart body assembly + outbound HTTP on the cloud HTTP lane.
        return submitCloud("cloud-stt", () -> {
            try {
                String lang = languageCode == null ? "" : languageCode.trim();

                // Build multipart body by hand — Java's HttpClient doesn't
                // ship a multipart publisher. Boundary uses up to 12 random
                // hex chars to avoid colliding with binary audio bytes.
                String boundary = "----IVmpb" + Long.toHexString(
                    new SecureRandom().nextLong() & 0xFFFFFFFFFFFFL);
                // 512 bytes of headroom for the part headers and boundary lines, so the buffer
                // normally does not regrow.
                ByteArrayOutputStream body = new ByteArrayOutputStream(wavBytes.length + 512);

                writePart(body, boundary, "model", "whisper-1");
                if (!lang.isEmpty()) writePart(body, boundary, "language", lang);
                // File part.
                body.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(("Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                body.write(wavBytes);
                body.write("\r\n".getBytes(StandardCharsets.UTF_8));
                // The closing delimiter is the boundary with a trailing "--", as
                // multipart/form-data requires.
                body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));

                byte[] multipart = body.toByteArray();

                HttpRequest.Builder rb = HttpRequest.newBuilder(
                    URI.create("https://text.pollinations.ai/openai/v1/audio/transcriptions"))
                    .timeout(Duration.ofSeconds(STT_REQUEST_TIMEOUT_SEC))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .header("User-Agent", "IntelligentVillagers-VRRW/1.0")
                    .header("Accept", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofByteArray(multipart));

                LOGGER.info("[CloudFallback] stt req: wavBytes={} lang='{}'", wavBytes.length, lang);

                java.net.http.HttpResponse<String> resp = SafeHttp.send(HTTP, rb.build());
                int sc = resp.statusCode();
                if (sc == 429) {
                    LOGGER.warn("[CloudFallback] stt HTTP 429 rate-limited");
                    noteSttFailure();
                    return "";
                }
                // Every non-200 status counts as a failure, including 3xx, because redirects are
                // not followed.
                if (sc != 200) {
                    LOGGER.warn("[CloudFallback] stt HTTP {}: {}", sc,
                        resp.body() == null ? "" : resp.body().substring(0, Math.min(200, resp.body().length())));
                    noteSttFailure();
                    return "";
                }
                // A body that is not a JSON object throws here and is counted as a failure by the
                // generic catch below.
                JsonObject json = JsonParser.parseString(resp.body()).getAsJsonObject();
                // Detect the "STT is a dead-end" failure mode: the endpoint
                // returns an OpenAI chat-completion ({choices:[…]}) instead
                // of a transcription ({text:…}). Log it and count a failure.
                if (json.has("choices") && !json.has("text")) {
                    String fakeModel = json.has("model") ? json.get("model").getAsString() : "?";
                    LOGGER.warn("[CloudFallback] stt endpoint returned chat-completion "
                        + "instead of transcription (model={}). Pollinations anonymous STT "
                        + "is effectively disabled. Install local whisper.cpp via the "
                        + "AI-Setup hub.", fakeModel);
                    noteSttFailure();
                    return "";
                }
                if (!json.has("text")) { noteSttFailure(); return ""; }
                String text = json.get("text").getAsString();
                LOGGER.info("[CloudFallback] stt returned {} chars", text.length());
                // A successful transcription resets the streak, even when it is an empty string.
                consecutiveSttFailures.set(0);
                return text;
            } catch (HttpTimeoutException te) {
                LOGGER.warn("[CloudFallback] stt timeout after {}s", STT_REQUEST_TIMEOUT_SEC);
                noteSttFailure();
                return "";
            } catch (Exception e) {
                LOGGER.warn("[CloudFallback] stt failed: {}", e.getMessage());
                noteSttFailure();
                return "";
            }
        }, () -> "");
    }

    /** Increments the STT failure counter and opens the circuit when
     *  the threshold is reached. */
    private static void noteSttFailure() {
        int n = consecutiveSttFailures.incrementAndGet();
        // As with TTS, the counter is not reset, so after a cooldown every further failure reopens
        // the breaker immediately.
        if (n >= STT_CIRCUIT_OPEN_THRESHOLD) {
            sttCircuitOpenUntil = System.currentTimeMillis() + STT_CIRCUIT_COOLDOWN_MS;
            LOGGER.warn("[CloudFallback] stt circuit breaker OPENED — pausing "
                + "cloud STT probes for {} s (Pollinations anonymous STT no "
                + "longer runs Whisper — verified via curl). Install local "
                + "whisper.cpp for offline speech-to-text.",
                STT_CIRCUIT_COOLDOWN_MS / 1000);
        }
    }

    // ── helpers ────────────────────────────────────────────────

    private static void writePart(ByteArrayOutputStream out, String boundary, String name, String value)
        throws IOException
    {
        // Each field part is a boundary line, a Content-Disposition header, a blank line and the
        // value, all CRLF-terminated.
        out.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(value.getBytes(StandardCharsets.UTF_8));
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static String sanitise(String s, int max) {
        if (s == null) return "";
        // Replace § formatting codes and line breaks with spaces, then cap
        // the length.
        String clean = s.replace('\u00A7', ' ').replace('\n', ' ').replace('\r', ' ').trim();
        // The cap counts UTF-16 chars, not bytes; the URL-encoded text can be several times
        // longer.
        return clean.length() > max ? clean.substring(0, max) : clean;
    }

    private static String safeVoice(String v) {
        if (v == null) return "alloy";
        // Case is folded before matching, so "Nova" gives "nova". An unknown or null voice becomes
        // "alloy".
        return switch (v.toLowerCase()) {
            case "alloy" -> "alloy";
            case "echo"  -> "echo";
            case "fable" -> "fable";
            case "onyx"  -> "onyx";
            case "nova"  -> "nova";
            case "shimmer" -> "shimmer";
            default -> "alloy";
        };
    }

    /** Magic-byte classifier — names the most common audio containers. */
    private static String magicString(byte[] b) {
        // Fewer than four bytes can't be classified, so this returns "(short)" even for a 2- or
        // 3-byte ID3 or MP3 start.
        if (b == null || b.length < 4) return "(short)";
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F') return "RIFF";
        if (b[0] == 'I' && b[1] == 'D' && b[2] == '3') return "ID3";
        // Checked after RIFF and ID3, so a tagged MP3 reports "ID3" rather than "MP3-frame".
        if (((b[0] & 0xFF) == 0xFF) && ((b[1] & 0xE0) == 0xE0)) return "MP3-frame";
        if (b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S') return "OggS";
        if (b[0] == '{') return "{";
        if (b[0] == '[') return "[";
        if (b[0] == '<') return "<";
        return "?";
    }

    /**
     * Prints up to n bytes as space-separated uppercase hex. For example, a WAV header starts "52
     * 49 46 46".
     */
    private static String hexDump(byte[] b, int n) {
        if (b == null) return "null";
        int m = Math.min(n, b.length);
        StringBuilder sb = new StringBuilder(m * 3);
        for (int i = 0; i < m; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02X", b[i]));
        }
        return sb.toString();
    }
}
