/*
 * Keeps the client's Online Mode state in static fields: a persisted on/off toggle, the current
 * backend session, and the cash and bank balances shown to the player. Activation begins a backend
 * session on one background thread, parses the JSON reply and publishes the session and balances.
 * Bootstrap refreshes later re-read balances for a live session. The title-screen and gameplay
 * entry points use timestamps and busy flags to decide whether to start a session, refresh it or
 * skip, and they return an already-completed future when they skip. disableLocal and
 * invalidateBackendSession clear the shared state, and activation rechecks a wanted flag under a
 * lock so that a disable during a running activation wins.
 */
package com.fenravan.iv.globalmarket.v36;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.GameplayNetworkGate;
import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.globalmarket.EconomyMode;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v28.OwnershipKeyStoreV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineApiClientV28;
import com.fenravan.iv.globalmarket.v28.SecureOnlineSessionV28;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side Online Mode registry plus safe balance/session bootstrap refreshes. */
public final class ClientOnlineSessionV36 {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientOnlineSessionV36.class);

    // Auto-connect and automatic bootstrap refreshes are throttled; forced refreshes
    // skip the interval checks.
    private static final long AUTO_CONNECT_RETRY_MS = 60_000L;
    /**
     * Minimum gap between two non-forced bootstrap attempts in refreshBootstrapAsync(false): ten
     * minutes.
     */
    private static final long AUTO_BOOTSTRAP_MIN_INTERVAL_MS = 10 * 60_000L;
    /**
     * Age after which the last authoritative balance, or the last bootstrap success, counts as
     * stale in needsAutoBootstrapRefresh: fifteen minutes.
     */
    private static final long AUTO_BOOTSTRAP_STALE_MS = 15 * 60_000L;
    /**
     * onTitleScreenVisible skips its forced refresh when a bootstrap was attempted, or a balance
     * arrived, less than twenty seconds ago.
     */
    private static final long TITLE_VISIBLE_BALANCE_REFRESH_MS = 20_000L;
    /**
     * Length of the window opened by deferTitleRefreshForNavigation, during which auto-connect and
     * non-forced refreshes do nothing.
     */
    private static final long NAVIGATION_REFRESH_DEFER_MS = 30_000L;
    /**
     * All activation, bootstrap and crossworld requests run one after another on this single
     * daemon thread, so backend calls never overlap and the thread does not keep the JVM alive;
     * its priority works out to MIN_PRIORITY + 3, which is 4.
     */
    private static final ExecutorService ONLINE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VRRW-Online-Session");
        t.setDaemon(true);
        t.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.MIN_PRIORITY + 3));
        return t;
    });
    /**
     * BUSY guards activation only and BOOTSTRAP_BUSY guards bootstrap refreshes only, so a
     * bootstrap can be queued behind an activation on the same thread.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    private static final AtomicBoolean BOOTSTRAP_BUSY = new AtomicBoolean(false);
    // Set by each activation request and cleared by disableLocal; a running activation that finds
    // it cleared stops without enabling anything.
    private static volatile boolean activationWanted;
    /**
     * Makes the check of activationWanted and the writes of toggle and session one step, as seen
     * by disableLocal.
     */
    private static final Object TOGGLE_LOCK = new Object();

    /**
     * Always replaced as a whole record; readers copy it to a local first, so a concurrent
     * replacement cannot change it between their checks.
     */
    private static volatile SecureOnlineSessionV28 session;
    private static volatile String status = "Online Mode: AUS";
    private static volatile boolean enabled = false;
    /**
     * applyBackendBalances clamps these at zero, but activation and bootstrap store the backend
     * numbers as given.
     */
    private static volatile long cashBalance = 0L;
    private static volatile long bankBalance = 0L;
    /**
     * Null means the toggle file has not been read yet; the first localToggleEnabled call fills
     * it.
     */
    private static volatile Boolean persistedToggleCache = null;
    private static volatile long lastSessionStartAttemptMs = 0L;
    private static volatile long lastBootstrapAttemptMs = 0L;
    private static volatile long lastBootstrapSuccessMs = 0L;
    /**
     * Zero means no balance has come from the backend since start or since the last disable.
     */
    private static volatile long lastAuthoritativeBalanceMs = 0L;
    /**
     * Wall-clock time until which titleRefreshDeferred reports true, even without navigation
     * priority.
     */
    private static volatile long deferRefreshUntilMs = 0L;

    private ClientOnlineSessionV36() {}

    /**
     * Reports a usable session, not the user's choice; desiredEnabled reports the persisted toggle
     * instead.
     */
    public static boolean enabled() { return activeSession(); }
    public static boolean desiredEnabled() { return localToggleEnabled(); }
    public static boolean activeSession() {
        SecureOnlineSessionV28 s = session;
        // A session counts only if the flag is set, a token exists, the token is non-blank and it
        // has not expired.
        return enabled && s != null && !s.sessionToken().isBlank() && !s.expired();
    }
    public static long cashBalance() { return cashBalance; }
    public static long bankBalance() { return bankBalance; }
    public static String status() { return status; }
    public static SecureOnlineSessionV28 session() { return session; }

    /**
     * Negative inputs become zero, so cash -50 is stored as 0; the session record is rebuilt with
     * the new balances and keeps its token, expiry and grant flags.
     */
    public static void applyBackendBalances(long cash, long bank) {
        cashBalance = Math.max(0L, cash);
        bankBalance = Math.max(0L, bank);
        lastAuthoritativeBalanceMs = System.currentTimeMillis();
        SecureOnlineSessionV28 s = session;
        if (s != null) {
            session = new SecureOnlineSessionV28(s.sessionToken(), s.minecraftUuid(), s.minecraftName(), s.trustLevel(), s.expiresAtMs(), cashBalance, bankBalance, s.verified(), s.starterGrantGiven(), s.starterGrantPending());
        }
        // The status text changes only while a session is active; otherwise the previous text,
        // such as an error, stays.
        status = activeSession() ? "Online Mode: AN | V " + formatAmount(cashBalance) : status;
    }

    /**
     * Checked in priority order: a running activation shows the busy text, then an active session,
     * then the toggle, where on without a session shows SYNC.
     */
    public static String buttonText() {
        if (BUSY.get()) return "Online Mode: ...";
        if (activeSession()) return "Online Mode: AN";
        return localToggleEnabled() ? "Online Mode: SYNC" : "Online Mode: AUS";
    }

    /**
     * Reads the toggle file once and caches the result. A missing file means off. A read or parse
     * failure caches off without telling OnlineModeManager.
     */
    public static boolean localToggleEnabled() {
        Boolean cached = persistedToggleCache;
        if (cached != null) return cached;
        try {
            Path f = toggleFile();
            if (!Files.exists(f)) {
                persistedToggleCache = false;
                OnlineModeManager.setClientOnlineToggle(false);
                return false;
            }
            Properties props = new Properties();
            try (InputStream in = Files.newInputStream(f)) {
                props.load(in);
            }
            boolean value = Boolean.parseBoolean(props.getProperty("enabled", "false"));
            persistedToggleCache = value;
            OnlineModeManager.setClientOnlineToggle(value);
            // When the toggle is on, the market override is reapplied, picking the AI variant when
            // the config flag is set.
            if (value) {
                OnlineModeManager.setRuntimeOverride(ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET, "client_title_toggle");
            }
            return value;
        } catch (Throwable t) {
            persistedToggleCache = false;
            return false;
        }
    }

    /**
     * The cache and the manager are updated before the file write, so the in-memory choice holds
     * even when persisting fails and only a warning is logged.
     */
    public static void setLocalToggleEnabled(boolean value) {
        persistedToggleCache = value;
        OnlineModeManager.setClientOnlineToggle(value);
        try {
            Path f = toggleFile();
            Files.createDirectories(f.getParent());
            Properties props = new Properties();
            props.setProperty("enabled", Boolean.toString(value));
            props.setProperty("updatedAt", Long.toString(System.currentTimeMillis()));
            try (OutputStream out = Files.newOutputStream(f)) {
                props.store(out, "VRRW Online Mode local toggle");
            }
        } catch (Throwable t) {
            LOGGER.warn("Could not persist Online Mode toggle: {}", t.toString());
        }
    }

    /**
     * Does nothing when the toggle is off or a navigation deferral is active. Without a usable
     * session it activates, at most once a minute. With one it refreshes only when
     * needsAutoBootstrapRefresh says so, and then subject to the ten-minute attempt gap.
     */
    public static CompletableFuture<Void> autoConnectIfToggleEnabled() {
        if (!localToggleEnabled()) return CompletableFuture.completedFuture(null);
        OnlineModeManager.setRuntimeOverride(ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET, "client_title_toggle");
        if (titleRefreshDeferred()) return CompletableFuture.completedFuture(null);
        SecureOnlineSessionV28 s = session;
        long now = System.currentTimeMillis();
        if (s == null || s.sessionToken().isBlank() || s.expired()) {
            // With an attempt at t=0, a call at t=45 s is skipped and a call at t=61 s activates
            // again.
            if (now - lastSessionStartAttemptMs < AUTO_CONNECT_RETRY_MS) return CompletableFuture.completedFuture(null);
            return activateAsync();
        }
        if (!needsAutoBootstrapRefresh(s, now)) return CompletableFuture.completedFuture(null);
        return refreshBootstrapAsync(false);
    }

    /**
     * Unlike auto-connect, this ignores navigation deferral and forces the refresh, but it still
     * waits ten minutes since the last bootstrap attempt and one minute since the last activation
     * attempt.
     */
    public static CompletableFuture<Void> ensureGameplaySessionAsync(String reason) {
        if (!localToggleEnabled()) return CompletableFuture.completedFuture(null);
        OnlineModeManager.setRuntimeOverride(ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET, "gameplay_session_" + safeReason(reason));
        SecureOnlineSessionV28 s = session;
        long now = System.currentTimeMillis();
        if (s != null && !s.sessionToken().isBlank() && !s.expired()) {
            if (needsAutoBootstrapRefresh(s, now) && now - lastBootstrapAttemptMs >= 10 * 60_000L) {
                LOGGER.debug("[OnlineSession] Gameplay bootstrap refresh requested by {}", safeReason(reason));
                return refreshBootstrapAsync(true);
            }
            return CompletableFuture.completedFuture(null);
        }
        if (now - lastSessionStartAttemptMs < AUTO_CONNECT_RETRY_MS) return CompletableFuture.completedFuture(null);
        LOGGER.info("[OnlineSession] Gameplay backend session requested by {}", safeReason(reason));
        return activateAsync();
    }

    /**
     * Runs auto-connect first, then may start a forced refresh as well; the returned future tracks
     * only the refresh in that case.
     */
    public static CompletableFuture<Void> onTitleScreenVisible() {
        CompletableFuture<Void> base = autoConnectIfToggleEnabled();
        if (!localToggleEnabled()) return base;
        SecureOnlineSessionV28 s = session;
        if (s == null || s.sessionToken().isBlank() || s.expired()) return base;
        long now = System.currentTimeMillis();
        if (now - lastBootstrapAttemptMs < TITLE_VISIBLE_BALANCE_REFRESH_MS) return base;
        // With a balance received 12 s ago the refresh is skipped; at 25 s it runs, provided no
        // bootstrap was attempted within 20 s.
        if (lastAuthoritativeBalanceMs > 0L && now - lastAuthoritativeBalanceMs < TITLE_VISIBLE_BALANCE_REFRESH_MS) return base;
        return refreshBootstrapAsync(true);
    }
    /**
     * The toggle is cleared under the lock, so an activation already past the network call sees
     * activationWanted false and discards its reply.
     */
    public static void disableLocal() {
        synchronized (TOGGLE_LOCK) {
            activationWanted = false;
            setLocalToggleEnabled(false);
        }
        // Resetting the timestamps makes the next activation or refresh start immediately;
        // clearing BOOTSTRAP_BUSY lets a new refresh start without waiting for one still in
        // flight.
        enabled = false; session = null; cashBalance = 0L; bankBalance = 0L; lastSessionStartAttemptMs = 0L; lastBootstrapAttemptMs = 0L; lastBootstrapSuccessMs = 0L; lastAuthoritativeBalanceMs = 0L; BOOTSTRAP_BUSY.set(false);
        status = "Online Mode: AUS";
        OnlineModeManager.clearRuntimeOverride("client_disabled_online_mode");
    }


    /**
     * Drops the session but keeps the toggle and the balances. Because the attempt timestamp is
     * zeroed, the next auto-connect or gameplay call activates at once instead of waiting a
     * minute.
     */
    public static void invalidateBackendSession(String reason) {
        SecureOnlineSessionV28 old = session;
        session = null;
        enabled = false;
        lastSessionStartAttemptMs = 0L;
        lastBootstrapAttemptMs = 0L;
        lastBootstrapSuccessMs = 0L;
        BOOTSTRAP_BUSY.set(false);
        if (localToggleEnabled()) {
            OnlineModeManager.setRuntimeOverride(ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET, "session_invalidated_" + safeReason(reason));
            status = "Online Mode: SYNC - Session wird erneuert";
        } else {
            status = "Online Mode: AUS";
        }
        LOGGER.info("[OnlineSession] Backend session invalidated after {} (hadToken={})", safeReason(reason), old != null && !old.sessionToken().isBlank());
    }

    /**
     * activationWanted is set before the busy check, so a request made while an activation runs
     * still re-arms the flag that a disable would clear.
     */
    public static CompletableFuture<Void> activateAsync() {
        activationWanted = true;
        if (!BUSY.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        // The retry timestamp is taken only when an activation actually starts, not when it is
        // refused as busy.
        lastSessionStartAttemptMs = System.currentTimeMillis();
        status = "Online Mode: verbinde...";
        return CompletableFuture.runAsync(() -> {
            try {
                Minecraft mc = Minecraft.getInstance();
                UUID uuid = currentUuid(mc);
                String name = mc.getUser().getName();
                synchronized (TOGGLE_LOCK) {
                    // First check, before any network call, so a disable made meanwhile stops the
                    // work here.
                    if (!keepActivation()) return;
                }
                String base = ModConfig.ONLINE.backendBaseUrl.get();
                String worldId = safeSessionBeginWorldId();
                // A server id is sent only together with a world id; without a world id both stay
                // blank.
                String serverId = worldId.isBlank() ? "" : safeSessionBeginServerId();
                Path keyFile = mc.gameDirectory.toPath().resolve("config").resolve("vrrw-online-ownership.key");
                String ownerKey = OwnershipKeyStoreV28.loadOrCreate(keyFile);
                String deviceId = System.getProperty("user.name", "device") + "@" + System.getProperty("os.name", "os");
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(base);
                // join blocks the online thread until the reply arrives, which holds back every
                // queued bootstrap or sync task.
                String body = api.beginSession(uuid, name, worldId, serverId, ownerKey, deviceId).join();
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                String token = str(o, "sessionToken", "");
                // Without an expiry in the reply, the session is assumed to last thirty minutes
                // from now.
                long expires = num(o, "expiresAtMs", System.currentTimeMillis() + 30 * 60_000L);
                String trust = str(o, "trustLevel", "UNVERIFIED_CLIENT");
                boolean verified = bool(o, "verified", false);
                boolean grantGiven = bool(o, "starterGrantGiven", false);
                boolean grantPending = bool(o, "starterGrantPending", false);
                // When the reply has no amount, a given grant is reported as 1.000.000 and a
                // missing grant as 0.
                long grantAmount = num(o, "starterGrantAmount", grantGiven ? 1_000_000L : 0L);
                // Second check, after the reply: if Online Mode was disabled during the call,
                // nothing from the reply is stored.
                synchronized (TOGGLE_LOCK) {
                    if (!keepActivation()) return;
                    cashBalance = num(o, "cashBalance", 0L);
                    bankBalance = num(o, "bankBalance", 0L);
                    session = new SecureOnlineSessionV28(token, uuid.toString(), name, trust, expires, cashBalance, bankBalance, verified, grantGiven, grantPending);
                    // A blank token leaves the session disabled, and the status then shows the
                    // error text.
                    enabled = !token.isBlank();
                }
                // Marking a bootstrap success here keeps the next auto-connect from refreshing
                // right after activation.
                if (activeSession()) { long now = System.currentTimeMillis(); lastBootstrapAttemptMs = now; lastBootstrapSuccessMs = now; lastAuthoritativeBalanceMs = now; OnlineSafeCurrencyV39.applyBackendBalance(uuid, cashBalance); }
                String grantNote = grantGiven ? " | Startgeld +" + formatAmount(grantAmount) + " V" : (grantPending ? " | Startergeld wartet auf Backend-Freigabe" : "");
                status = enabled ? "Online Mode: AN | V " + formatAmount(cashBalance) + grantNote : "Online Mode: Fehler";
            } catch (Throwable t) {
                enabled = false;
                Throwable root = rootCause(t);
                status = "Online Mode: Fehler - " + friendlyMessage(root);
                // BUSY is released in finally, so a failed or discarded activation never blocks
                // the next one.
                LOGGER.warn("Online session activation failed: {}", root.toString()); } finally { BUSY.set(false); }
        }, ONLINE_EXECUTOR);
    }

    /**
     * Called under TOGGLE_LOCK: unless Online Mode was disabled since the last activation request,
     * the toggle and the market override are set again and true is returned.
     */
    private static boolean keepActivation() {
        // Runs twice per activation, so the toggle file is rewritten each time, and the override
        // is reapplied in case a disable or invalidation changed it.
        if (!activationWanted) return false;
        setLocalToggleEnabled(true);
        OnlineModeManager.setRuntimeOverride(ModConfig.ONLINE.globalMarketAi.get() ? EconomyMode.GLOBAL_MARKET_AI : EconomyMode.GLOBAL_MARKET, "client_title_toggle");
        return true;
    }

    /**
     * The public form always forces, skipping the deferral, staleness and interval checks.
     */
    public static CompletableFuture<Void> refreshBootstrapAsync() {
        return refreshBootstrapAsync(true);
    }

    /**
     * Sends the current world and server ids with the crossworld flag through a session refresh.
     * It is skipped without an active session or with a blank or generic world id.
     */
    public static CompletableFuture<Void> syncCrossworldWorldAsync(boolean crossworldEnabled) {
        SecureOnlineSessionV28 s = session;
        if (s == null || !activeSession()) return CompletableFuture.completedFuture(null);
        String worldId = OnlineModeManager.config().getWorldId();
        if (worldId == null || worldId.isBlank() || isGenericWorldIdentity(worldId)) {
            // Missing or generic world identities are not synced to the backend.
            LOGGER.debug("Crossworld world sync skipped until a real online world identity is active: {}", worldId);
            return CompletableFuture.completedFuture(null);
        }
        String serverId = OnlineModeManager.config().getServerId();
        return CompletableFuture.runAsync(() -> {
            try {
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(OnlineModeManager.config().getBackendBaseUrl());
                String body = api.refreshSession(s, worldId, serverId, crossworldEnabled).join();
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                String token = str(o, "sessionToken", "");
                long expires = num(o, "expiresAtMs", s.expiresAtMs());
                SecureOnlineSessionV28 current = session;
                // The reply is applied only if the session still has the token sent; if it was
                // replaced or cleared meanwhile, the reply is dropped.
                if (current != null && current.sessionToken().equals(s.sessionToken())) {
                    // A blank token in the reply keeps the old one, while the expiry is taken from
                    // the reply when present.
                    session = new SecureOnlineSessionV28(token.isBlank() ? s.sessionToken() : token, s.minecraftUuid(), s.minecraftName(), s.trustLevel(), expires, cashBalance, bankBalance, s.verified(), s.starterGrantGiven(), s.starterGrantPending());
                    enabled = true;
                }
            } catch (Throwable t) {
                Throwable root = rootCause(t);
                LOGGER.warn("Crossworld world sync failed: {}", root.toString());
            }
        }, ONLINE_EXECUTOR);
    }

    /**
     * Without a usable session this falls back to activation, if the toggle is on. Non-forced
     * calls also respect deferral, staleness and the ten-minute gap, and every call needs
     * BOOTSTRAP_BUSY free.
     */
    private static CompletableFuture<Void> refreshBootstrapAsync(boolean force) {
        if (!force && titleRefreshDeferred()) return CompletableFuture.completedFuture(null);
        SecureOnlineSessionV28 s = session;
        if (s == null || s.sessionToken().isBlank() || s.expired()) {
            if (localToggleEnabled()) return activateAsync();
            return CompletableFuture.completedFuture(null);
        }
        long now = System.currentTimeMillis();
        if (force) {
            // Forced refreshes skip the interval checks but are still
            // protected by the BOOTSTRAP_BUSY guard below.
        } else {
            if (!needsAutoBootstrapRefresh(s, now)) return CompletableFuture.completedFuture(null);
            if (now - lastBootstrapAttemptMs < AUTO_BOOTSTRAP_MIN_INTERVAL_MS) return CompletableFuture.completedFuture(null);
        }
        // Only one bootstrap runs at a time; the attempt timestamp is written after the flag is
        // won, so refused calls do not move it.
        if (!BOOTSTRAP_BUSY.compareAndSet(false, true)) return CompletableFuture.completedFuture(null);
        lastBootstrapAttemptMs = now;
        return CompletableFuture.runAsync(() -> {
            try {
                String base = ModConfig.ONLINE.backendBaseUrl.get();
                SecureOnlineApiClientV28 api = new SecureOnlineApiClientV28(base);
                String body = api.bootstrap(s).join();
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                // Without a player object, nothing changes: not the balances, the status, nor the
                // success timestamps.
                JsonObject p = o.has("player") && o.get("player").isJsonObject() ? o.getAsJsonObject("player") : null;
                if (p != null) {
                    // A missing or non-numeric field keeps the balance already held.
                    cashBalance = num(p, "cashBalance", cashBalance);
                    bankBalance = num(p, "bankBalance", bankBalance);
                    OnlineSafeCurrencyV39.applyBackendBalance(UUID.fromString(s.minecraftUuid()), cashBalance);
                    status = "Online Mode: AN | V " + formatAmount(cashBalance);
                    enabled = true;
                    lastBootstrapSuccessMs = System.currentTimeMillis();
                    lastAuthoritativeBalanceMs = lastBootstrapSuccessMs;
                }
            } catch (Throwable t) {
                // Failures are logged at debug level only; the attempt timestamp still stands, so
                // the next automatic try waits the full interval.
                LOGGER.debug("Online bootstrap refresh failed: {}", t.toString());
            } finally {
                BOOTSTRAP_BUSY.set(false);
            }
        }, ONLINE_EXECUTOR);
    }

    public static void deferTitleRefreshForNavigation() {
        // Taking the maximum means a new request can extend the deferral window but never shorten
        // an existing one.
        deferRefreshUntilMs = Math.max(deferRefreshUntilMs, System.currentTimeMillis() + NAVIGATION_REFRESH_DEFER_MS);
    }

    private static boolean titleRefreshDeferred() {
        // Either navigation priority or a still-open window defers refreshes.
        return GameplayNetworkGate.isNavigationPriorityActive() || System.currentTimeMillis() < deferRefreshUntilMs;
    }

    private static String safeReason(String reason) {
        if (reason == null || reason.isBlank()) return "gameplay";
        // Characters other than letters, digits, underscore and hyphen become underscores, and the
        // result is cut to 48 characters, so "join world!" becomes "join_world_".
        return reason.replaceAll("[^A-Za-z0-9_\\-]", "_").substring(0, Math.min(48, reason.length()));
    }

    /**
     * Missing, expired or soon-to-refresh sessions always need a refresh. Otherwise a balance
     * under fifteen minutes old suppresses it: a balance 5 min old gives false, while a balance
     * and a last success both 20 min old give true.
     */
    private static boolean needsAutoBootstrapRefresh(SecureOnlineSessionV28 s, long now) {
        if (s == null || s.sessionToken().isBlank() || s.expired()) return true;
        if (s.shouldRefreshSoon()) return true;
        if (lastAuthoritativeBalanceMs > 0L && now - lastAuthoritativeBalanceMs < AUTO_BOOTSTRAP_STALE_MS) return false;
        return lastBootstrapSuccessMs <= 0L || now - lastBootstrapSuccessMs >= AUTO_BOOTSTRAP_STALE_MS;
    }

    private static Path toggleFile() {
        Minecraft mc = Minecraft.getInstance();
        return mc.gameDirectory.toPath().resolve("config").resolve("vrrw-online-mode.properties");
    }

    private static String safeSessionBeginWorldId() {
        // Only a non-generic world identity that is locked to Online Mode is
        // sent when beginning a session.
        String active = OnlineModeManager.activeIntegratedWorldId();
        // A blank or generic world name is never sent, even when locked online.
        if (isGenericWorldIdentity(active)) return "";
        Boolean lockedOnline = OnlineModeManager.activeIntegratedWorldOnlineChoice();
        // Only an explicit true choice counts, so a null or false choice sends no world id.
        return Boolean.TRUE.equals(lockedOnline) ? active.trim() : "";
    }

    private static String safeSessionBeginServerId() {
        String active = OnlineModeManager.activeIntegratedServerId();
        if (active == null || active.isBlank()) return "";
        String v = active.trim();
        String lower = v.toLowerCase(Locale.ROOT);
        // Placeholder server names are treated like no server id.
        if (lower.equals("server") || lower.equals("default") || lower.equals("local_server") || lower.equals("singleplayer")) return "";
        return v;
    }

    /**
     * Null, blank and a fixed set of placeholder names, compared case-insensitively after
     * trimming, count as generic.
     */
    private static boolean isGenericWorldIdentity(String value) {
        if (value == null || value.isBlank()) return true;
        String v = value.trim().toLowerCase(Locale.ROOT);
        return v.equals("world") || v.equals("default") || v.equals("local_world") || v.equals("singleplayer") || v.equals("singleplayer_world");
    }

    /**
     * Tries getProfileId by reflection, accepting a UUID, an Optional of one, or a parseable
     * string; then getProfileIdString; then the in-world player. The last resort is a name-based
     * UUID built from "OfflinePlayer:" plus the user name.
     */
    private static UUID currentUuid(Minecraft mc) {
        try {
            Method m = mc.getUser().getClass().getMethod("getProfileId");
            Object v = m.invoke(mc.getUser());
            if (v instanceof UUID u) return u;
            if (v instanceof Optional<?> opt && opt.isPresent()) {
                Object inner = opt.get();
                if (inner instanceof UUID u) return u;
                if (inner != null) return UUID.fromString(String.valueOf(inner));
            }
            if (v != null) return UUID.fromString(String.valueOf(v));
        } catch (Throwable ignored) {}
        try {
            Method m = mc.getUser().getClass().getMethod("getProfileIdString");
            Object v = m.invoke(mc.getUser());
            if (v != null) return UUID.fromString(String.valueOf(v));
        } catch (Throwable ignored) {}
        Player p = mc.player;
        if (p != null) return p.getUUID();
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + mc.getUser().getName()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Each helper returns the default when the key is missing or its value cannot be read as the
     * wanted type, for example a JSON object under a numeric key.
     */
    private static String str(JsonObject o, String k, String d) { try { return o.has(k) ? o.get(k).getAsString() : d; } catch (Exception ignored) { return d; } }
    private static long num(JsonObject o, String k, long d) { try { return o.has(k) ? o.get(k).getAsLong() : d; } catch (Exception ignored) { return d; } }
    private static boolean bool(JsonObject o, String k, boolean d) { try { return o.has(k) ? o.get(k).getAsBoolean() : d; } catch (Exception ignored) { return d; } }
    private static String formatAmount(long value) {
        // Groups thousands with dots, so 1234567 becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }

    private static Throwable rootCause(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) cur = cur.getCause();
        return cur;
    }

    private static String friendlyMessage(Throwable t) {
        String msg = t == null ? "" : String.valueOf(t.getMessage());
        String text = (t == null ? "" : t.getClass().getName()) + " " + msg;
        // Matches "ssl" case-insensitively in the class name or the message and returns a fixed
        // hint. Otherwise the message is used, or the throwable's string form when the message is
        // blank.
        if (text.toLowerCase(Locale.ROOT).contains("ssl")) {
            return "SSL/TLS zu Wix fehlgeschlagen; dieser Build erzwingt HTTP/1.1. Pruefe Java 21, Windows-Datum und Firewall, falls es bleibt.";
        }
        return msg == null || msg.isBlank() ? String.valueOf(t) : msg;
    }
}
