package com.fenravan.iv.client.voice.call;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.screen.VoiceCallScreen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton holding the current 1:1 voice call (if any), plus the list of
 * peers invited into it.
 *
 * Signals (offer / answer / ice / reject / busy / hangup) arrive through the
 * handle* methods and are matched to the current call by callId and the
 * sender's memberToken; signals that don't match the current call are tried
 * against the outstanding invites.
 *
 * This class owns at most one active call at a time.
 */
@OnlyIn(Dist.CLIENT)
public final class VoiceCallManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceCallManager.class);
    private static final VoiceCallManager INSTANCE = new VoiceCallManager();

    /** A call still ringing or connecting after this long is ended as failed. */
    private static final long CALL_TIMEOUT_MS = 45_000L;

    /** Active call (null when idle). */
    private final AtomicReference<VoiceCall> current = new AtomicReference<>();
    /** Peers invited into the active call. Cleared automatically when the
     *  underlying call transitions to a terminal state. */
    private final CopyOnWriteArrayList<Invitee> invitees =
            new CopyOnWriteArrayList<>();

    /** Optional UI listener notified when the active call changes. */
    private volatile Consumer<VoiceCall> activeCallListener;

    private VoiceCallManager() {}

    public static VoiceCallManager getInstance() { return INSTANCE; }

    public VoiceCall current() { return current.get(); }

    public void setActiveCallListener(Consumer<VoiceCall> listener) {
        this.activeCallListener = listener;
    }

    /**
     * Initiate an outgoing call to a peer by their Wix memberToken.
     * The caller is responsible for caps/permission checks before invoking.
     */
    public VoiceCall initiateCall(String peerMemberToken, String peerDisplayName) {
        if (peerMemberToken == null || peerMemberToken.isEmpty()) {
            LOGGER.warn("[VoiceCallManager] initiateCall: blank peer token");
            return null;
        }
        // Refuse obviously-fake tokens (must start with `v3.`).
        if (!isPlausibleMemberToken(peerMemberToken)) {
            LOGGER.warn("[VoiceCallManager] initiateCall: implausible peer token");
            return null;
        }
        VoiceCall existing = current.get();
        // A terminal call left in current does not block a new call; only a non-terminal one does.
        if (existing != null && !existing.state().isTerminal()) {
            LOGGER.info("[VoiceCallManager] initiateCall: already in a call with {}, ignoring",
                    existing.peerDisplayName());
            return null;
        }

        String safeName = sanitizeDisplayName(peerDisplayName);

        VoiceCall call = new VoiceCall(peerMemberToken, safeName, true, this::onStateChanged);
        // The call is published before the bridge starts so that bridge callbacks can already find
        // it through current.
        current.set(call);
        LOGGER.info("[VoiceCallManager] initiating outgoing call to {} (callId={})",
                safeName, call.callId());

        if (!WebRTCBridge.startOutgoing(call)) {
            LOGGER.warn("[VoiceCallManager] native WebRTC bridge could not start outgoing call {}",
                    call.callId());
            // compareAndSet only clears the slot if it still holds this call, so a newer call
            // stored meanwhile is left alone.
            current.compareAndSet(call, null);
            return null;
        }

        // The timeout and the UI notice are set up only after the bridge has accepted the call, so
        // a failed start leaves neither behind.
        scheduleCallTimeout(call);
        notifyActiveCallListener(call);
        return call;
    }

    /** Accept the incoming call. State machine: INCOMING_RINGING -> CONNECTING -> ACTIVE. */
    public void acceptIncomingCall() {
        VoiceCall call = current.get();
        if (call == null || call.state() != VoiceCall.State.INCOMING_RINGING) {
            LOGGER.debug("[VoiceCallManager] acceptIncomingCall: no incoming call to accept");
            return;
        }
        LOGGER.info("[VoiceCallManager] accepting incoming call from {} (callId={})",
                call.peerDisplayName(), call.callId());
        // On success the call stays in CONNECTING; it reaches ACTIVE only when markConnected is
        // called.
        if (WebRTCBridge.acceptIncoming(call)) {
            call.transition(VoiceCall.State.CONNECTING);
        } else {
            call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
        }
    }

    /** Reject an incoming call without ever entering CONNECTING. */
    public void rejectIncomingCall() {
        VoiceCall call = current.get();
        if (call == null || call.state() != VoiceCall.State.INCOMING_RINGING) return;
        LOGGER.info("[VoiceCallManager] rejecting incoming call from {} (callId={})",
                call.peerDisplayName(), call.callId());
        // The bridge is closed before the reject is sent, so no media is still set up when the
        // peer learns of the refusal.
        WebRTCBridge.close(call.callId());
        WebRTCSignaling.sendReject(call);
        call.transition(VoiceCall.State.ENDED_REJECTED);
        // By here the terminal transition has already cleared current through onStateChanged; this
        // line only repeats that clear.
        current.compareAndSet(call, null);
    }

    public void endCall() {
        VoiceCall call = current.get();
        if (call == null || call.state().isTerminal()) return;
        LOGGER.info("[VoiceCallManager] hanging up call with {} (callId={}, state={})",
                call.peerDisplayName(), call.callId(), call.state());
        // The order is close media, tell the peer, then go terminal; going terminal also clears
        // the invite list through onStateChanged.
        WebRTCBridge.close(call.callId());
        // Tell the remote side we're gone so they can clean up too.
        WebRTCSignaling.sendHangup(call);
        call.transition(VoiceCall.State.ENDED_HANGUP);
        current.compareAndSet(call, null);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Group call invites. Reuses the existing offer/answer/reject/busy
    // signals — invitees identify the call by a stable `inviteId`, which is
    // used as the `callId` on the wire.
    // ═══════════════════════════════════════════════════════════════════════

    /** Read-only snapshot of the invitee list (for the screen rendering). */
    public List<Invitee> invitees() {
        // The list is copied, so later invitee changes do not show up in a list the screen already
        // holds.
        return Collections.unmodifiableList(
                new ArrayList<>(invitees));
    }

    /** Add a peer to the active call's invite list and send them an
     *  `offer` signal. An `answer` carrying the SAME inviteId moves the
     *  invite to JOINED.
     *
     *  Idempotent on peerToken (re-inviting an already-invited peer returns
     *  the existing invite). The displayName is sanitized identically to
     *  incoming offers. */
    public Invitee inviteToCall(String peerMemberToken, String peerDisplayName) {
        if (peerMemberToken == null || peerMemberToken.isEmpty()) return null;
        if (!isPlausibleMemberToken(peerMemberToken)) {
            LOGGER.warn("[VoiceCallManager] inviteToCall: implausible peer token");
            return null;
        }
        String safeName = sanitizeDisplayName(peerDisplayName);

        VoiceCall anchor = current.get();
        if (anchor == null || anchor.state().isTerminal()) {
            LOGGER.info("[VoiceCallManager] inviteToCall: no active call to invite into");
            return null;
        }
        // Already invited? Return the existing invite instead of re-sending.
        for (Invitee existing : invitees) {
            // Duplicates are matched on token only, so an invite that is already DECLINED or
            // FAILED is returned as is and never sent again.
            if (peerMemberToken.equals(existing.peerToken())) {
                LOGGER.debug("[VoiceCallManager] inviteToCall: {} already invited", safeName);
                return existing;
            }
        }
        Invitee inv = new Invitee(peerMemberToken, safeName);
        // The invite is stored before the signal is sent, so a fast answer can already be matched
        // by findInvitee.
        invitees.add(inv);
        LOGGER.info("[VoiceCallManager] inviting {} to call {} (inviteId={})",
                safeName, anchor.callId(), inv.inviteId());

        // Send the invite as a regular `offer` signal whose callId is the
        // invite's inviteId and whose payload points back to the anchor call.
        WixGroupsApiService.sendCallSignal(
                peerMemberToken, inv.inviteId(), "offer",
                "{\"anchorCallId\":\"" + anchor.callId() + "\"}",
                ok -> { if (!ok) inv.setState(Invitee.State.FAILED); });
        return inv;
    }

    public void toggleMute() {
        VoiceCall call = current.get();
        if (call == null || !call.state().isLive()) return;
        boolean muted = call.toggleMuted();
        LOGGER.debug("[VoiceCallManager] toggleMute on call {} -> {}", call.callId(), muted);
        WebRTCBridge.setMuted(call.callId(), muted);
    }

    /** Last time an incoming call.offer passed the cooldown. Any subsequent
     *  call.offer received within VOICE_OFFER_COOLDOWN_MS is dropped. */
    private volatile long lastIncomingOfferAt = 0L;
    private static final int VOICE_OFFER_COOLDOWN_MS = 2_000;

    /** Shape check for a member token: length within bounds and the
     *  `v3.` prefix. */
    private static boolean isPlausibleMemberToken(String t) {
        if (t == null) return false;
        // Tokens must be 10 to 500 chars long; the length check runs before the prefix check.
        if (t.length() < 10 || t.length() > MAX_MEMBER_TOKEN_LEN) return false;
        return t.startsWith("v3.");
    }

    /** Maximum displayName length we surface in UI + log lines. */
    private static final int MAX_DISPLAY_NAME_LEN = 48;
    private static final int MAX_MEMBER_TOKEN_LEN = 500;

    /**
     * Strip control characters and BIDI overrides/isolates from the
     * caller-supplied display name and cap it to {@link #MAX_DISPLAY_NAME_LEN}.
     * This keeps spoofed names from garbling the in-call screen or log lines.
     */
    private static String sanitizeDisplayName(String raw) {
        if (raw == null) return "Unknown";
        StringBuilder sb = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Drop C0 control chars, DEL, C1 control chars and BIDI overrides/isolates.
            if (c < 0x20 || (c >= 0x7F && c < 0xA0)
                    || (c >= 0x202A && c <= 0x202E) /* BIDI */
                    || (c >= 0x2066 && c <= 0x2069) /* BIDI */) continue;
            sb.append(c);
            // The cap counts kept chars only, and trim runs after it, so the result can be shorter
            // than 48 chars.
            if (sb.length() >= MAX_DISPLAY_NAME_LEN) break;
        }
        String clean = sb.toString().trim();
        // A name that is null, or that ends up empty after filtering, becomes "Unknown", so
        // callers always get text to show.
        return clean.isEmpty() ? "Unknown" : clean;
    }

    /**
     * Handle a call.offer signal from a remote peer (incoming call).
     * The {@code callId} on the wire is generated by the caller; it is only
     * used for equality matching here.
     */
    public void handleIncomingOffer(String callId, String fromMemberToken, String fromDisplayName) {
        handleIncomingOffer(callId, fromMemberToken, fromDisplayName, "", "");
    }

    public void handleIncomingOffer(String callId, String fromMemberToken, String fromDisplayName, String participantToken) {
        handleIncomingOffer(callId, fromMemberToken, fromDisplayName, participantToken, "");
    }

    public void handleIncomingOffer(String callId, String fromMemberToken, String fromDisplayName,
                                    String participantToken, String offerSdp) {
        // Argument hygiene first — never trust wire data.
        if (callId == null || callId.isEmpty() || callId.length() > 128) {
            LOGGER.warn("[VoiceCallManager] rejected incoming offer: bad callId length");
            return;
        }
        if (!isPlausibleMemberToken(fromMemberToken)) {
            LOGGER.warn("[VoiceCallManager] rejected incoming offer: implausible memberToken");
            return;
        }
        String safeName = sanitizeDisplayName(fromDisplayName);

        // Cooldown — drop any offer arriving within the cooldown window of
        // the previous one, so a barrage of offers can't flood the UI.
        long now = System.currentTimeMillis();
        long last = this.lastIncomingOfferAt;
        // The cooldown applies to all senders together, so an offer from a second peer within 2 s
        // of the first is dropped too.
        if (now - last < VOICE_OFFER_COOLDOWN_MS) {
            LOGGER.info("[VoiceCallManager] dropping incoming offer — within {} ms cooldown",
                    VOICE_OFFER_COOLDOWN_MS);
            return;
        }
        // The timestamp is updated before the busy check, so an offer that is auto-rejected still
        // restarts the cooldown.
        this.lastIncomingOfferAt = now;

        VoiceCall existing = current.get();
        if (existing != null && !existing.state().isTerminal()) {
            LOGGER.info("[VoiceCallManager] incoming call from {} while busy with {} — auto-rejecting",
                    safeName, existing.peerDisplayName());
            // A busy reply is sent but no VoiceCall is made, so the current call is left
            // untouched.
            WebRTCSignaling.sendBusy(fromMemberToken, callId);
            return;
        }
        VoiceCall call = new VoiceCall(callId, fromMemberToken, safeName, false, this::onStateChanged);
        call.setParticipantToken(participantToken);
        // The call is published before prepareIncoming so bridge callbacks can find it; a failed
        // prepare undoes this below.
        current.set(call);
        if (!WebRTCBridge.prepareIncoming(call, offerSdp)) {
            LOGGER.warn("[VoiceCallManager] incoming call {} rejected: native WebRTC offer could not be prepared",
                    callId);
            call.transition(VoiceCall.State.ENDED_FAILED_OTHER);
            current.compareAndSet(call, null);
            return;
        }
        LOGGER.info("[VoiceCallManager] incoming call from {} (callId={})", safeName, callId);
        scheduleCallTimeout(call);
        notifyActiveCallListener(call);
    }

    /**
     * Handle a call.answer signal. Two modes:
     *  - The answer matches the current call: standard one-on-one call setup.
     *  - Otherwise, if the callId matches an outstanding invite's inviteId,
     *    that invitee transitions to JOINED.
     */
    public void handleIncomingAnswer(String callId, String fromMemberToken, String dataJson) {
        VoiceCall call = current.get();
        if (matchesCurrentCall(call, callId, fromMemberToken)) {
            VoiceCall.State state = call.state();
            // An answer in CONNECTING is accepted too, so a repeated answer is handed to the
            // bridge again.
            if (state == VoiceCall.State.OUTGOING_RINGING || state == VoiceCall.State.CONNECTING) {
                LOGGER.info("[VoiceCallManager] remote answered call {} from {}", callId, call.peerDisplayName());
                WebRTCBridge.handleRemoteAnswer(call, dataJson);
                call.transition(VoiceCall.State.CONNECTING);
                notifyActiveCallListener(call);
            }
            return;
        }

        // Only answers that do not match the current call are tried as invite answers.
        Invitee invitee = findInvitee(callId, fromMemberToken);
        if (invitee != null) {
            invitee.setState(Invitee.State.JOINED);
            LOGGER.info("[VoiceCallManager] invitee {} accepted invite {}", invitee.peerName(), callId);
            return;
        }
    }

    public void handleIncomingIce(String callId, String fromMemberToken, String dataJson) {
        VoiceCall call = current.get();
        if (matchesCurrentCall(call, callId, fromMemberToken)) {
            WebRTCBridge.handleRemoteIce(callId, dataJson);
        }
    }

    public void handleRemoteReject(String callId, String fromMemberToken) {
        VoiceCall call = current.get();
        if (matchesCurrentCall(call, callId, fromMemberToken)) {
            LOGGER.info("[VoiceCallManager] remote rejected call {} from {}", callId, call.peerDisplayName());
            WebRTCBridge.close(call.callId());
            call.transition(VoiceCall.State.ENDED_REJECTED);
            current.compareAndSet(call, null);
            return;
        }

        Invitee invitee = findInvitee(callId, fromMemberToken);
        if (invitee != null) {
            invitee.setState(Invitee.State.DECLINED);
            LOGGER.info("[VoiceCallManager] invitee {} declined invite {}", invitee.peerName(), callId);
        }
    }

    public void handleRemoteBusy(String callId, String fromMemberToken) {
        VoiceCall call = current.get();
        if (matchesCurrentCall(call, callId, fromMemberToken)) {
            LOGGER.info("[VoiceCallManager] remote is busy for call {} ({})", callId, call.peerDisplayName());
            WebRTCBridge.close(call.callId());
            call.transition(VoiceCall.State.ENDED_REJECTED);
            current.compareAndSet(call, null);
            return;
        }

        Invitee invitee = findInvitee(callId, fromMemberToken);
        if (invitee != null) {
            invitee.setState(Invitee.State.FAILED);
            LOGGER.info("[VoiceCallManager] invitee {} is busy for invite {}", invitee.peerName(), callId);
        }
    }

    public void handleRemoteHangup(String callId, String fromMemberToken) {
        VoiceCall call = current.get();
        if (!matchesCurrentCall(call, callId, fromMemberToken)) return;

        LOGGER.info("[VoiceCallManager] remote hung up call {} ({})", callId, call.peerDisplayName());
        WebRTCBridge.close(call.callId());
        call.transition(VoiceCall.State.ENDED_HANGUP);
        current.compareAndSet(call, null);
    }

    public void markConnected(String callId) {
        VoiceCall call = current.get();
        if (call == null || callId == null || !call.callId().equals(callId)) return;
        if (call.state().isTerminal()) return;
        call.transition(VoiceCall.State.ACTIVE);
        notifyActiveCallListener(call);
    }

    public void markFailed(String callId, boolean natLikely) {
        VoiceCall call = current.get();
        if (call == null || callId == null || !call.callId().equals(callId)) return;
        if (call.state().isTerminal()) return;

        WebRTCBridge.close(callId);
        call.transition(natLikely
                ? VoiceCall.State.ENDED_FAILED_NAT
                : VoiceCall.State.ENDED_FAILED_OTHER);
        current.compareAndSet(call, null);
    }

    private boolean matchesCurrentCall(VoiceCall call, String callId, String fromMemberToken) {
        if (call == null || call.state().isTerminal()) return false;
        if (callId == null || !call.callId().equals(callId)) return false;
        // A blank or null sender token matches any peer, so then only the callId is checked.
        return fromMemberToken == null || fromMemberToken.isBlank()
                || fromMemberToken.equals(call.peerMemberToken());
    }

    /**
     * Resolve an invite-scoped signal back to its {@link Invitee}. For such
     * signals the {@code callId} on the wire is the invite's inviteId.
     */
    private Invitee findInvitee(String callId, String fromMemberToken) {
        if (callId == null || callId.isBlank()) return null;
        for (Invitee invitee : invitees) {
            boolean idMatches = callId.equals(invitee.inviteId());
            // As with the current call, a blank sender token skips the peer check and matching
            // rests on inviteId alone.
            boolean tokenMatches = fromMemberToken == null || fromMemberToken.isBlank()
                    || fromMemberToken.equals(invitee.peerToken());
            if (idMatches && tokenMatches) return invitee;
        }
        return null;
    }

    private void scheduleCallTimeout(VoiceCall call) {
        // The check runs 45 s later on the shared async pool, not on the game thread.
        CompletableFuture.delayedExecutor(CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .execute(() -> {
                    VoiceCall live = current.get();
                    // Matching by identity means a newer call stored since then is never timed out
                    // by this older timer.
                    if (live != call || live.state().isTerminal()) return;
                    VoiceCall.State s = live.state();
                    if (s == VoiceCall.State.OUTGOING_RINGING
                            || s == VoiceCall.State.INCOMING_RINGING
                            || s == VoiceCall.State.CONNECTING) {
                        LOGGER.info("[VoiceCallManager] call timed out with {} (callId={}, state={})",
                                live.peerDisplayName(), live.callId(), s);
                        WebRTCBridge.close(live.callId());
                        // An ACTIVE call is never timed out; the terminal transition also clears
                        // current through onStateChanged.
                        live.transition(VoiceCall.State.ENDED_FAILED_OTHER);
                    }
                });
    }

    private void onStateChanged(VoiceCall.State newState) {
        if (newState.isTerminal()) {
            // current is set outright rather than compared, so any call stored in it is cleared,
            // even one other than the call that ended.
            current.set(null);
            // Drop the invitee list when the anchor call ends — a fresh
            // call always starts with an empty invite tray.
            invitees.clear();
        }
    }

    private void notifyActiveCallListener(VoiceCall call) {
        Consumer<VoiceCall> l = this.activeCallListener;
        try {
            // UI work is posted to the game's main thread; the try only catches failures from
            // posting, not from the listener itself.
            Minecraft.getInstance().execute(() -> {
                if (l != null) {
                    l.accept(call);
                } else if (call.state() == VoiceCall.State.INCOMING_RINGING) {
                    Minecraft mc = Minecraft.getInstance();
                    if (!(mc.screen instanceof VoiceCallScreen)) {
                        mc.setScreen(new VoiceCallScreen(mc.screen));
                    }
                }
            });
        } catch (Throwable t) {
            LOGGER.warn("[VoiceCallManager] active-call listener threw: {}", t.getMessage());
        }
    }

    /**
     * Group-invite handle for a single peer invited into the anchor call.
     *
     * Wire semantics: an invite is sent as a regular `offer` signal whose
     * `callId` is the `inviteId` of this record, with an `anchorCallId`
     * pointer back to us. Responses carrying the SAME inviteId update
     * this invite's state.
     */
    public static final class Invitee {
        public enum State { RINGING, JOINED, DECLINED, FAILED }

        private final String peerToken;
        private final String peerName;
        private final String inviteId;
        private volatile State state;

        public Invitee(String peerToken, String peerName) {
            this.peerToken = peerToken;
            this.peerName  = peerName;
            // A random inviteId is used as the callId on the wire, so replies are told apart from
            // the anchor call's own id.
            this.inviteId  = UUID.randomUUID().toString();
            this.state     = State.RINGING;
        }

        public String peerToken()  { return peerToken; }
        public String peerName()   { return peerName;  }
        public String inviteId()   { return inviteId;  }
        public State  state()      { return state;     }
        public void setState(State s) { this.state = s; }
    }
}
