package com.fenravan.iv.client.voice.call;

import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single 1:1 IV-to-IV voice call.
 *
 * Lifecycle:
 *  - Created in OUTGOING_RINGING (we initiated) or INCOMING_RINGING
 *    (peer initiated).
 *  - `state` evolves through negotiation phases (CONNECTING, ACTIVE) and ends
 *    with one of the terminal states (ENDED_*). Terminal states are sticky —
 *    listeners can detect them via `state.isTerminal()`.
 */
public final class VoiceCall {

    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceCall.class);

    public enum State {
        IDLE,
        OUTGOING_RINGING,
        INCOMING_RINGING,
        CONNECTING,
        ACTIVE,
        ENDED_HANGUP,
        ENDED_REJECTED,
        ENDED_FAILED_NAT,
        ENDED_FAILED_OTHER;

        public boolean isTerminal() {
            // Each ENDED_* constant must be listed here, or transition() will let a call leave
            // that state again.
            return this == ENDED_HANGUP || this == ENDED_REJECTED
                    || this == ENDED_FAILED_NAT || this == ENDED_FAILED_OTHER;
        }

        public boolean isLive() {
            // The ringing states are neither live nor terminal, so mute and similar live-only
            // actions are refused while ringing.
            return this == CONNECTING || this == ACTIVE;
        }
    }

    /** Stable id used to match signals to this call. */
    private final String callId;
    /** Wix memberToken of the remote peer. */
    private final String peerMemberToken;
    /** Display name of the remote peer for the panel UI. */
    private final String peerDisplayName;
    /** True if we dialed out. False if the peer dialed us. */
    private final boolean outgoing;

    private volatile State state;
    private volatile boolean muted;
    private volatile String participantToken;
    private final Consumer<State> stateListener;

    public VoiceCall(String peerMemberToken, String peerDisplayName,
                     boolean outgoing, Consumer<State> stateListener) {
        this(UUID.randomUUID().toString(), peerMemberToken, peerDisplayName, outgoing, stateListener);
    }

    public VoiceCall(String callId, String peerMemberToken, String peerDisplayName,
                     boolean outgoing, Consumer<State> stateListener) {
        this.callId = callId;
        this.peerMemberToken = peerMemberToken;
        this.peerDisplayName = peerDisplayName;
        this.outgoing = outgoing;
        this.stateListener = stateListener;
        // The starting state comes only from the direction flag; IDLE is never set by this class.
        this.state = outgoing ? State.OUTGOING_RINGING : State.INCOMING_RINGING;
        this.muted = false;
        // An empty string stands for "no token", so the getter never returns null.
        this.participantToken = "";
    }

    public String callId()           { return callId;           }
    public String peerMemberToken()  { return peerMemberToken;  }
    public String peerDisplayName()  { return peerDisplayName;  }
    public boolean isOutgoing()      { return outgoing;         }
    public State state()             { return state;            }
    public boolean isMuted()         { return muted;            }
    public String participantToken() { return participantToken; }

    public void setParticipantToken(String participantToken) {
        this.participantToken = participantToken == null ? "" : participantToken;
    }

    /** Toggle local mute and return the new mute state. */
    public boolean toggleMuted() {
        this.muted = !this.muted;
        return this.muted;
    }

    /** State transition with listener notification. Once terminal, further
     *  transitions are ignored so a dead call is never resurrected. */
    public void transition(State next) {
        State prev = this.state;
        // A repeated state is a no-op, so the listener fires only on a real change.
        if (prev == next) return;
        if (prev.isTerminal()) {
            LOGGER.debug("[VoiceCall] ignoring transition {} -> {} (already terminal)", prev, next);
            return;
        }
        // The check and the write are not atomic, so two threads racing here can both pass the
        // terminal check.
        this.state = next;
        LOGGER.info("[VoiceCall] {} → {} (peer={}, callId={})", prev, next, peerDisplayName, callId);
        if (stateListener != null) {
            // The listener runs on the caller's thread after the state is written, so a failing
            // listener cannot undo or block the transition.
            try { stateListener.accept(next); } catch (Throwable t) {
                LOGGER.warn("[VoiceCall] state-listener threw: {}", t.getMessage());
            }
        }
    }
}
