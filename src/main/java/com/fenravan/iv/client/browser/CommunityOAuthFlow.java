/*
 * Drives the chat OAuth handshake as a state machine that the UI polls. begin() requests a start,
 * opens the browser and enters PENDING. tick(), called repeatedly, enforces the timeouts and sends
 * a background poll every three seconds. submit() sends the user's confirmation code. Each
 * Transport callback compares its captured generation with the current one, so results that arrive
 * after cancel, fail or a restart are dropped. Losing activity or changing member closes the flow
 * for good.
 */
package com.fenravan.iv.client.browser;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class CommunityOAuthFlow implements AutoCloseable {
    public enum Phase { IDLE, STARTING, PENDING, CONNECTED, FAILED, CANCELLED, CLOSED }

    public record Start(String authorizeUrl, String state, String proof, int expiresInSeconds) {
        @Override public String toString() { return "Start[redacted]"; }
    }
    public record Progress(boolean pending, boolean connected, boolean confirmationRequired) {}
    public record Result<T>(boolean success, T data, String error) {}

    public interface Transport {
        void start(BooleanSupplier active, Consumer<Result<Start>> callback);
        void complete(String state, String proof, String code, BooleanSupplier active, Consumer<Result<Progress>> callback);
    }

    private final LongSupplier clock;
    private final BooleanSupplier active;
    private final Supplier<String> member;
    private final Transport transport;
    private final Predicate<String> openBrowser;
    private final Runnable confirmed;
    private Phase phase = Phase.IDLE;
    /**
     * Incremented by cancel and fail; each callback carries the value from dispatch time and is
     * ignored once it has changed.
     */
    private long generation;
    private long startedAt;
    private long expiresAt;
    private long nextPollAt;
    private String transactionMember = "";
    private String state = "";
    private String proof = "";
    private String error = "";
    private boolean inFlight;
    private boolean confirmationRequired;
    /**
     * Replaced on each begin and handed to the transport as its active check; clearSecrets sets it
     * false, so the check held for an old attempt reads false.
     */
    private AtomicBoolean dispatchAllowed = new AtomicBoolean(false);

    public CommunityOAuthFlow(LongSupplier clock, BooleanSupplier active, Supplier<String> member,
            Transport transport, Predicate<String> openBrowser, Runnable confirmed) {
        this.clock = clock;
        this.active = active;
        this.member = member;
        this.transport = transport;
        this.openBrowser = openBrowser;
        this.confirmed = confirmed;
    }

    public Phase phase() { return phase; }
    public String error() { return error; }
    public boolean confirmationRequired() { return confirmationRequired; }
    public boolean requestPending() { return inFlight; }
    public int remainingSeconds() {
        // Rounds up to whole seconds: 1,500 ms left gives (1500+999)/1000 = 2.
        return phase == Phase.PENDING ? (int) Math.max(0, (expiresAt - clock.getAsLong() + 999) / 1000) : 0;
    }
    public boolean busy() { return phase == Phase.STARTING || phase == Phase.PENDING; }

    public void begin() {
        // A closed flow never restarts, and a start needs an active session and a non-empty
        // member.
        if (phase == Phase.CLOSED || !active.getAsBoolean() || safeMember().isEmpty()) return;
        // cancel bumps the generation, so any reply to a previous attempt is discarded.
        cancel();
        long id = generation;
        dispatchAllowed = new AtomicBoolean(true);
        AtomicBoolean dispatch = dispatchAllowed;
        transactionMember = safeMember();
        startedAt = clock.getAsLong();
        phase = Phase.STARTING;
        inFlight = true;
        error = "";
        transport.start(dispatch::get, result -> {
            if (!current(id)) return;
            inFlight = false;
            if (!result.success() || result.data() == null) { fail(result.error()); return; }
            Start data = result.data();
            if (data.state() == null || data.state().isBlank()
                    || data.proof() == null || data.proof().isBlank()
                    || data.authorizeUrl() == null || data.authorizeUrl().isBlank()
                    || data.expiresInSeconds() <= 0) { fail("chat_oauth_invalid"); return; }
            state = data.state();
            proof = data.proof();
            // The deadline is capped at 300 s of reported lifetime and at 5 minutes after begin:
            // with startedAt 0, a reply at 2,000 ms and 600 s reported, it is min(300,000,
            // 302,000) = 300,000.
            expiresAt = Math.min(startedAt + 300_000, clock.getAsLong() + Math.min(300, data.expiresInSeconds()) * 1000L);
            if (!openBrowser.test(data.authorizeUrl())) { fail("browser_open_failed"); return; }
            // The browser launch can take time, so current is checked again, and that check may
            // fail or close the flow.
            if (!current(id)) return;
            phase = Phase.PENDING;
            nextPollAt = clock.getAsLong() + 3_000;
        });
    }

    public void tick() {
        if (!busy()) return;
        // A lost session or a switched member closes the flow rather than failing it, so it cannot
        // be begun again.
        if (!active.getAsBoolean() || !transactionMember.equals(safeMember())) { close(); return; }
        long now = clock.getAsLong();
        if (phase == Phase.STARTING) {
            if (now - startedAt >= 30_000) fail("network_error");
            return;
        }
        if (now >= expiresAt) { fail("chat_oauth_expired"); return; }
        // Background polls send an empty code and are not treated as user submissions.
        if (!inFlight && now >= nextPollAt) complete("", false);
    }

    public void submit(String input) {
        if (phase != Phase.PENDING || inFlight || !current(generation)) return;
        String normalized = normalizeCode(input);
        if (normalized.isEmpty()) { error = "chat_oauth_confirmation_invalid"; return; }
        error = "";
        complete(normalized, true);
    }

    /**
     * Accepts at most 80 input characters and strips spaces and hyphens: "abcd-ef01 2345 6789
     * abcd" becomes "ABCDEF0123456789ABCD", and anything that is not 20 hex digits returns empty.
     */
    public static String normalizeCode(String input) {
        if (input == null || input.length() > 80) return "";
        String normalized = input.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
        return normalized.matches("[0-9A-F]{20}") ? normalized : "";
    }

    private void complete(String code, boolean userSubmitted) {
        long id = generation;
        inFlight = true;
        // The next poll is timed from dispatch, and inFlight stops tick from overlapping requests.
        nextPollAt = clock.getAsLong() + 3_000;
        AtomicBoolean dispatch = dispatchAllowed;
        transport.complete(state, proof, code, dispatch::get, result -> {
            if (!current(id)) return;
            inFlight = false;
            if (result.success() && result.data() != null) {
                Progress progress = result.data();
                if (progress.connected() && !progress.pending()) {
                    // A connection is accepted only in reply to a user-submitted code; a poll that
                    // reports connected fails.
                    if (!userSubmitted) { fail("chat_oauth_invalid"); return; }
                    clearSecrets();
                    phase = Phase.CONNECTED;
                    error = "";
                    confirmed.run();
                } else if (progress.pending() && !progress.connected()) {
                    confirmationRequired = progress.confirmationRequired();
                } else {
                    fail("chat_oauth_invalid");
                }
                return;
            }
            // A pending error keeps the phase, and tick polls again after nextPollAt.
            if ("chat_oauth_pending".equals(result.error())) {
                return;
            }
            // A wrong code leaves the flow PENDING so the user can retry.
            if (userSubmitted && "chat_oauth_confirmation_invalid".equals(result.error())) {
                error = "chat_oauth_confirmation_invalid";
                return;
            }
            fail(result.error());
        });
    }

    public void cancel() {
        generation++;
        clearSecrets();
        inFlight = false;
        confirmationRequired = false;
        error = "";
        // CLOSED is final: cancel never leaves it.
        if (phase != Phase.CLOSED) phase = Phase.CANCELLED;
    }

    public void reset() {
        cancel();
        if (phase != Phase.CLOSED) phase = Phase.IDLE;
    }

    @Override public void close() { cancel(); phase = Phase.CLOSED; }

    private void fail(String code) {
        generation++;
        clearSecrets();
        inFlight = false;
        phase = Phase.FAILED;
        // Only short lowercase codes pass through; anything else, including null, becomes
        // network_error.
        error = code != null && code.matches("[a-z0-9_]{1,80}") ? code : "network_error";
    }

    /**
     * Besides checking the generation, this enforces the start and expiry timeouts and the session
     * check, and as a side effect it can move the flow to FAILED or CLOSED.
     */
    private boolean current(long id) {
        if (phase == Phase.CLOSED || id != generation) return false;
        long now = clock.getAsLong();
        if (phase == Phase.STARTING && now - startedAt >= 30_000) { fail("network_error"); return false; }
        if (phase == Phase.PENDING && now >= expiresAt) { fail("chat_oauth_expired"); return false; }
        if (!active.getAsBoolean() || !transactionMember.equals(safeMember())) { close(); return false; }
        return true;
    }

    private String safeMember() {
        String value = member.get();
        return value == null ? "" : value;
    }

    /**
     * Setting the old flag false also makes the active check that the transport holds for this
     * attempt read false.
     */
    private void clearSecrets() {
        dispatchAllowed.set(false);
        state = "";
        proof = "";
        transactionMember = "";
    }
}
