/*
 * Sends one system prompt and one user message to a fixed cloud relay over HTTP and reduces the
 * reply to a Result that holds either text or a short failure reason. chat checks consent and the
 * member token, cleans and truncates both inputs, honours a backoff window and allows only one
 * request at a time. It then passes the request to the injected Transport and classifies the
 * Response with decode. The inFlight and blockedUntil fields are shared by all calls on one
 * instance. boundedBodyHandler gives transports a reader that stops at MAX_RESPONSE_BYTES.
 */
package com.fenravan.iv.client.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/** Pure public-cloud text transport with bounded memory and response handling. */
final class OpenRouterTextClient {
    static final URI ENDPOINT = URI.create("https://ai-relay.example/_functions/modCloudChat");
    static final int CONSENT_VERSION = 3;
    static final int MAX_SYSTEM_CHARS = 6_000;
    static final int MAX_USER_CHARS = 4_000;
    static final int MAX_TEXT_CHARS = 12_000;
    static final int MAX_RESPONSE_BYTES = 64 * 1024;

    /**
     * Lets the actual HTTP send be replaced, for example by a test double; any exception it throws
     * is mapped to the failure "network" by chat.
     */
    @FunctionalInterface interface Transport {
        Response send(HttpRequest request) throws Exception;
    }

    /**
     * toString hides the body and the Retry-After value so that logging a Response shows only the
     * status.
     */
    record Response(int status, String body, String retryAfter) {
        @Override public String toString() { return "CloudTextResponse[status=" + status + "]"; }
    }

    /**
     * A null failureReason means success; failures always carry empty text, and toString never
     * exposes the text.
     */
    record Result(String text, String failureReason) {
        static Result failure(String reason) { return new Result("", reason); }
        boolean isOk() { return failureReason == null; }
        @Override public String toString() { return "CloudTextResult[success=" + isOk() + "]"; }
    }

    private final Transport transport;
    private final LongSupplier clock;
    private final AtomicBoolean inFlight = new AtomicBoolean();
    /**
     * Clock time in milliseconds before which every request is refused with "rate_limit"; it only
     * moves forward because of the max accumulation in chat.
     */
    private final AtomicLong blockedUntil = new AtomicLong();

    OpenRouterTextClient(Transport transport, LongSupplier clock) {
        this.transport = Objects.requireNonNull(transport);
        this.clock = Objects.requireNonNull(clock);
    }

    Result chat(String systemPrompt,
                String userMessage,
                String expectedMemberToken,
                Supplier<String> currentMemberToken,
                BooleanSupplier publicCloudConsentStillValid) {
        // Consent and token checks run before any work, and they are repeated before and after the
        // send so that an opt-out or logout during the call discards the request or its reply.
        if (!publicCloudConsentStillValid.getAsBoolean()) return Result.failure("opt_out");
        if (!isMemberToken(expectedMemberToken)) return Result.failure("login_required");
        if (!Objects.equals(expectedMemberToken, currentMemberToken.get())) return Result.failure("session_changed");

        String system = clean(systemPrompt, MAX_SYSTEM_CHARS);
        String user = clean(userMessage, MAX_USER_CHARS);
        // A message that is empty after cleaning, such as one made only of formatting codes, is
        // never sent.
        if (user.isEmpty()) return Result.failure("invalid_request");
        if (clock.getAsLong() < blockedUntil.get()) return Result.failure("rate_limit");
        // Only one request per instance may be in flight; a second concurrent caller gets "busy"
        // instead of waiting, and the finally block releases the flag.
        if (!inFlight.compareAndSet(false, true)) return Result.failure("busy");
        try {
            JsonObject body = new JsonObject();
            body.addProperty("systemPrompt", system);
            body.addProperty("userMessage", user);
            body.addProperty("consentVersion", CONSENT_VERSION);
            HttpRequest request = HttpRequest.newBuilder(ENDPOINT).timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json; charset=UTF-8")
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + expectedMemberToken)
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            if (!publicCloudConsentStillValid.getAsBoolean()) return Result.failure("opt_out");
            if (!Objects.equals(expectedMemberToken, currentMemberToken.get())) return Result.failure("session_changed");
            Response response = transport.send(request);
            if (!publicCloudConsentStillValid.getAsBoolean()) return Result.failure("opt_out");
            if (!Objects.equals(expectedMemberToken, currentMemberToken.get())) return Result.failure("session_changed");
            // A 429 always starts a backoff, defaulting to 30 s when there is no Retry-After
            // header; a 503 starts one only when the server supplied that header.
            if (response.status() == 429
                    || (response.status() == 503 && response.retryAfter() != null && !response.retryAfter().isBlank())) {
                // With "Retry-After: 120" and the clock at 1,000,000, until becomes 1,120,000; the
                // max merge keeps a longer block that is already set.
                long until = clock.getAsLong() + retryDelayMillis(response.retryAfter(), clock.getAsLong());
                blockedUntil.accumulateAndGet(until, Math::max);
            }
            return decode(response);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that the exception cleared, so callers up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
            return Result.failure("network");
        } catch (Exception ignored) {
            return Result.failure("network");
        } finally {
            inFlight.set(false);
        }
    }

    /**
     * Auth, payment, rate-limit and missing-backend statuses are decided before the body is read
     * at all.
     */
    static Result decode(Response response) {
        if (response.status() == 401) return Result.failure("login_required");
        if (response.status() == 402) return Result.failure("payment_required");
        if (response.status() == 429) return Result.failure("rate_limit");
        if (response.status() == 404) return Result.failure("backend_not_configured");
        JsonObject json = null;
        try {
            // Checking the char length first is cheap; since each char needs at least one UTF-8
            // byte, a string over the limit in chars is also over it in bytes, and the byte count
            // is checked only when needed.
            if (response.body() != null && response.body().length() <= MAX_RESPONSE_BYTES
                    && response.body().getBytes(StandardCharsets.UTF_8).length <= MAX_RESPONSE_BYTES) {
                json = JsonParser.parseString(response.body()).getAsJsonObject();
            }
        } catch (RuntimeException ignored) { /* non-JSON or malformed backend body */ }
        if (response.status() != 200) {
            String error = string(json, "error");
            // A known backend error code wins over the HTTP status; otherwise 403 and 400 get
            // their own reasons, and any other status, or a body that is missing or cannot be
            // parsed, counts as "network".
            String reason = switch (error) {
                case "backend_not_configured", "model_unavailable", "invalid_request", "busy" -> error;
                case "consent_required" -> "opt_out";
                case "auth_unavailable", "upstream_error" -> "network";
                default -> response.status() == 403 ? "forbidden"
                        : response.status() == 400 ? "invalid_request" : "network";
            };
            return Result.failure(reason);
        }
        try {
            // A 200 counts only when success is a JSON boolean true and the provider field equals
            // the expected value; anything else is treated like an empty body.
            if (json == null || !json.has("success") || !json.get("success").isJsonPrimitive()
                    || !json.getAsJsonPrimitive("success").isBoolean()
                    || !json.get("success").getAsBoolean()
                    || !"openrouter".equals(string(json, "provider"))) {
                return Result.failure("empty_body");
            }
            String text = string(json, "text").trim();
            // The text is trimmed before the checks, so a reply of only whitespace, or one longer
            // than MAX_TEXT_CHARS, fails.
            if (text.isEmpty() || text.length() > MAX_TEXT_CHARS) return Result.failure("empty_body");
            return new Result(text, null);
        } catch (RuntimeException ignored) { return Result.failure("empty_body"); }
    }

    /**
     * Returns "" for a null object, a missing key or a non-string value such as a number, so
     * callers can compare or switch on the result without a null check.
     */
    private static String string(JsonObject object, String name) {
        if (object == null || !object.has(name) || !object.get(name).isJsonPrimitive()
                || !object.getAsJsonPrimitive(name).isString()) return "";
        return object.get(name).getAsString();
    }

    static boolean isMemberToken(String value) {
        // Requires the prefix "v3." and 39 to 1021 further characters from [A-Za-z0-9_-], so the
        // length is 42 to 1024; checking the length first stops the regex from running on very
        // long input.
        return value != null && value.length() <= 1024 && value.matches("v3\\.[A-Za-z0-9_-]{39,1021}");
    }

    static HttpResponse.BodyHandler<String> boundedBodyHandler() {
        return info -> new HttpResponse.BodySubscriber<>() {
            private final CompletableFuture<String> body = new CompletableFuture<>();
            private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            private Flow.Subscription subscription;

            @Override public CompletionStage<String> getBody() { return body; }
            @Override public void onSubscribe(Flow.Subscription incoming) {
                // A second subscription is refused, so the buffer and the future belong to exactly
                // one upstream.
                if (subscription != null) { incoming.cancel(); return; }
                subscription = incoming;
                // When the declared Content-Length is over the cap, the body is rejected before
                // any bytes are read; a missing header counts as 0 and is then limited by onNext.
                if (info.headers().firstValueAsLong("Content-Length").orElse(0) > MAX_RESPONSE_BYTES) {
                    incoming.cancel();
                    body.completeExceptionally(new IllegalStateException("response_too_large"));
                    return;
                }
                incoming.request(1);
            }
            @Override public void onNext(List<ByteBuffer> buffers) {
                if (body.isDone()) return;
                for (ByteBuffer buffer : buffers) {
                    // Each buffer is checked against the space left: with 61,440 bytes stored, a
                    // 5,120-byte buffer exceeds the remaining 4,096, so the stream is cancelled.
                    if (buffer.remaining() > MAX_RESPONSE_BYTES - bytes.size()) {
                        subscription.cancel();
                        body.completeExceptionally(new IllegalStateException("response_too_large"));
                        return;
                    }
                    byte[] chunk = new byte[buffer.remaining()];
                    buffer.get(chunk);
                    bytes.writeBytes(chunk);
                }
                // Asks for one more batch only after the current one is stored, so at most one
                // unread batch is ever pending.
                subscription.request(1);
            }
            @Override public void onError(Throwable error) { body.completeExceptionally(error); }
            @Override public void onComplete() { body.complete(bytes.toString(StandardCharsets.UTF_8)); }
        };
    }

    static String clean(String value, int limit) {
        if (value == null) return "";
        // Removes two-character formatting codes and the control characters other than tab, line
        // feed and carriage return, then trims, all before the limit is applied.
        String cleaned = value.replaceAll("§[0-9A-FK-ORa-fk-or]", "")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "")
                .trim();
        int end = Math.min(limit, cleaned.length());
        // Do not split a UTF-16 surrogate pair at the public request boundary.
        if (end > 0 && end < cleaned.length() && Character.isHighSurrogate(cleaned.charAt(end - 1))) end--;
        return cleaned.substring(0, end);
    }

    /**
     * A header of 1 to 9 digits means seconds; any other non-blank value is read as an RFC 1123
     * date minus now, which assumes the clock gives epoch milliseconds.
     */
    static long retryDelayMillis(String header, long now) {
        long delay = 30_000;
        try {
            if (header != null && header.trim().matches("[0-9]{1,9}")) {
                delay = Long.parseLong(header.trim()) * 1000;
            } else if (header != null && !header.isBlank()) {
                delay = ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - now;
            }
        } catch (RuntimeException ignored) { /* bounded local fallback */ }
        // The result is kept between 1 s and 24 h: "0" or a past date gives 1000, an unparseable
        // value keeps the 30 s default, and "999999999" is capped at 86,400,000.
        return Math.max(1000, Math.min(delay, 24L * 60L * 60L * 1000L));
    }
}
