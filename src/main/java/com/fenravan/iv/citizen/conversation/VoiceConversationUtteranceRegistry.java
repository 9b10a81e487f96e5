/*
 * Ties a voice utterance's begin and submit messages together per player. begin resolves a target
 * with VoiceConversationTargetResolver when speech starts and stores it in the shared TOKENS store
 * under the player's UUID and the client's utterance ID. submit claims that entry, validates the
 * transcript, lets a name spoken in the transcript override the stored target, and hands the
 * message to ConversationModeManager. cancel and clear release entries, and the store's expiry,
 * rate limit and per-player caps govern all of them.
 */
package com.fenravan.iv.citizen.conversation;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side facade for voice utterances. It freezes the conversation target
 * at begin-time, accepts exactly one transcript per utterance ID, and never
 * stores spoken text.
 */
public final class VoiceConversationUtteranceRegistry {
    public static final int MAX_TRANSCRIPT_CHARACTERS = 256;

    /**
     * Reservations age out after 90 seconds; begins from one player must be at least 100 ms apart,
     * at most 8 may be unclaimed at once, and at most 256 IDs, claimed or not, are remembered.
     */
    private static final long TOKEN_TTL_NANOS = TimeUnit.SECONDS.toNanos(90);
    private static final long MINIMUM_BEGIN_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(100);
    private static final int MAX_ACTIVE_PER_PLAYER = 8;
    private static final int MAX_REMEMBERED_PER_PLAYER = 256;
    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceConversationUtteranceRegistry.class);

    private static final VoiceUtteranceTokenStore<UUID, Optional<ConversationModeManager.VoiceTargetSnapshot>> TOKENS =
            new VoiceUtteranceTokenStore<>(System::nanoTime, TOKEN_TTL_NANOS,
                    MINIMUM_BEGIN_INTERVAL_NANOS, MAX_ACTIVE_PER_PLAYER, MAX_REMEMBERED_PER_PLAYER);

    private VoiceConversationUtteranceRegistry() {
    }

    public static VoiceUtteranceTokenStore.BeginResult begin(ServerPlayer player, long utteranceId) {
        if (player == null) {
            // A null player is reported as INVALID_ID, since BeginResult has no separate value for
            // it.
            return VoiceUtteranceTokenStore.BeginResult.INVALID_ID;
        }
        Optional<ConversationModeManager.VoiceTargetSnapshot> target =
                VoiceConversationTargetResolver.captureStartCandidate(player);
        // The target Optional is stored even when empty, so a begin with nobody nearby is still
        // accepted and submit may later find a target by name.
        VoiceUtteranceTokenStore.BeginResult result = TOKENS.begin(player.getUUID(), utteranceId, target);
        if (result != VoiceUtteranceTokenStore.BeginResult.ACCEPTED) {
            LOGGER.debug("Rejected voice utterance begin: player={} id={} reason={}",
                    player.getUUID(), utteranceId, result);
        }
        return result;
    }

    public static SubmitResult submit(
            ServerPlayer player, long utteranceId, String rawTranscript) {
        if (player == null) {
            return SubmitResult.UNKNOWN_OR_REPLAYED_TOKEN;
        }
        Optional<VoiceUtteranceTokenStore.Claim<Optional<ConversationModeManager.VoiceTargetSnapshot>>> claimed =
                TOKENS.claim(player.getUUID(), utteranceId);
        if (claimed.isEmpty()) {
            return SubmitResult.UNKNOWN_OR_REPLAYED_TOKEN;
        }
        if (!isSafeTranscript(rawTranscript)) {
            return SubmitResult.INVALID_TRANSCRIPT;
        }
        Optional<ConversationModeManager.VoiceTargetSnapshot> explicit =
                VoiceConversationTargetResolver.resolveExplicitName(player, rawTranscript);
        // A partner named in the transcript wins over the target frozen at begin; only when
        // neither exists is NO_TARGET returned.
        ConversationModeManager.VoiceTargetSnapshot target = explicit
                .or(() -> claimed.get().value())
                .orElse(null);
        if (target == null) {
            return SubmitResult.NO_TARGET;
        }
        // Only a newly named partner goes through startConversation before dispatch; a frozen
        // target goes straight to dispatchVoiceMessage.
        if (explicit.isPresent()) {
            ConversationModeManager.getInstance().startConversation(player, target.partner);
        }
        ConversationModeManager.VoiceDispatchResult dispatch =
                ConversationModeManager.getInstance().dispatchVoiceMessage(player, target, rawTranscript);
        return SubmitResult.from(dispatch);
    }

    public static boolean cancel(ServerPlayer player, long utteranceId) {
        return player != null && TOKENS.cancel(player.getUUID(), utteranceId);
    }

    public static void clear(UUID playerId) {
        TOKENS.clear(playerId);
    }

    private static boolean isSafeTranscript(String rawTranscript) {
        if (rawTranscript == null || rawTranscript.isBlank()
                || rawTranscript.length() > MAX_TRANSCRIPT_CHARACTERS) {
            return false;
        }
        for (int i = 0; i < rawTranscript.length(); i++) {
            char value = rawTranscript.charAt(i);
            // Rejects ISO control characters such as newline or tab, and the section sign
            // Minecraft uses for formatting codes; the 256 limit counts UTF-16 units, not code
            // points.
            if (Character.isISOControl(value) || value == '§') {
                return false;
            }
        }
        return true;
    }

    public enum SubmitResult {
        HANDLED, UNKNOWN_OR_REPLAYED_TOKEN, INVALID_TRANSCRIPT, NO_TARGET, DISABLED, WRONG_PLAYER,
        WRONG_DIMENSION, PARTNER_INVALID, OUT_OF_RANGE, EMPTY_MESSAGE, DISPATCH_FAILED;

        private static SubmitResult from(
                ConversationModeManager.VoiceDispatchResult result) {
            // With no default branch, the compiler requires a case for every VoiceDispatchResult
            // constant; each maps to the SubmitResult of the same name.
            return switch (result) {
                case HANDLED -> HANDLED;
                case DISABLED -> DISABLED;
                case WRONG_PLAYER -> WRONG_PLAYER;
                case WRONG_DIMENSION -> WRONG_DIMENSION;
                case PARTNER_INVALID -> PARTNER_INVALID;
                case OUT_OF_RANGE -> OUT_OF_RANGE;
                case EMPTY_MESSAGE -> EMPTY_MESSAGE;
                case DISPATCH_FAILED -> DISPATCH_FAILED;
            };
        }
    }
}
