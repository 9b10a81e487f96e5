/*
 * Holds at most one conversation session and one open question per player UUID, in a process-wide
 * singleton backed by concurrent maps. startConversation opens or replaces a session, and
 * routeMessage and the voice path pass player text to the session's partner after checking
 * dimension, partner validity and distance. tick ends sessions that fail those same checks, and
 * the logout and dimension hooks end them directly. Each ending path removes the player's open
 * question along with the session and calls the partner's onEndConversation. startConversation,
 * routeMessage and the voice methods return early when the conversation config switch is off.
 */
package com.fenravan.iv.citizen.conversation;

import com.fenravan.iv.config.ModConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConversationModeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConversationModeManager.class);
    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final ConversationModeManager INSTANCE = new ConversationModeManager();

    private final Map<UUID, ActiveSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Cleared whenever a session ends, but registerOpenQuestion may also store a question for a
     * player who has no session.
     */
    private final Map<UUID, OpenQuestion> openQuestions = new ConcurrentHashMap<>();

    private ConversationModeManager() {}

    public static ConversationModeManager getInstance() {
        return INSTANCE;
    }

    public void startConversation(ServerPlayer player, ConversationPartner partner) {
        if (!ModConfig.CONVERSATION.enabled.get()) {
            return;
        }
        UUID playerId = player.getUUID();
        ActiveSession existing = activeSessions.get(playerId);
        if (existing != null) {
            // The same partner key again only refreshes the activity time, with no start message
            // and no second onStartConversation call.
            if (existing.partnerKey.equals(partner.getPartnerKey())) {
                existing.lastActivityMs = System.currentTimeMillis();
                return;
            }
            // A different partner first ends the old session with SWITCHED, naming the new partner
            // in the end message.
            endInternal(playerId, existing, player, EndReason.SWITCHED, partner.getDisplayName());
        }
        ActiveSession session = new ActiveSession(
            partner,
            partner.getPartnerKey(),
            player.level().dimension(),
            System.currentTimeMillis()
        );
        // Stored after endInternal has removed the old entry, so that removal cannot drop the new
        // session.
        activeSessions.put(playerId, session);
        player.sendSystemMessage(Component.translatable(
            "message.intelligentvillagers.conversation.started",
            partner.getDisplayName()
        ));
        // A failing start hook is only logged; the session stays active.
        try {
            partner.onStartConversation(player);
        } catch (Throwable t) {
            LOGGER.error("onStartConversation hook failed: {}", t.getMessage());
        }
        LOGGER.debug("Started conversation: {} -> {} ({})",
            player.getName().getString(),
            partner.getDisplayName(),
            partner.getPartnerKey());
    }

    /**
     * Explicitly end a session for `playerId`. Sends the localized end-message
     * if a player is given.
     */
    public void endConversation(UUID playerId, ServerPlayer player, EndReason reason) {
        // remove returns null when there is no session, so a repeated call sends no message and
        // calls no hook.
        ActiveSession session = activeSessions.remove(playerId);
        if (session == null) {
            return;
        }
        openQuestions.remove(playerId);
        try {
            session.partner.onEndConversation(playerId);
        } catch (Throwable t) {
            LOGGER.error("onEndConversation hook failed: {}", t.getMessage());
        }
        if (player != null) {
            sendEndMessage(player, session.partner.getDisplayName(), reason, null);
        }
    }

    /**
     * Removes by key whatever session is currently stored; callers pass the session they already
     * fetched so its partner gets the end hook and message.
     */
    private void endInternal(UUID playerId, ActiveSession session, ServerPlayer player, EndReason reason, String replacementName) {
        activeSessions.remove(playerId);
        openQuestions.remove(playerId);
        try {
            session.partner.onEndConversation(playerId);
        } catch (Throwable t) {
            LOGGER.error("onEndConversation hook failed: {}", t.getMessage());
        }
        if (player != null) {
            sendEndMessage(player, session.partner.getDisplayName(), reason, replacementName);
        }
    }

    private void sendEndMessage(ServerPlayer player, String partnerName, EndReason reason, String replacementName) {
        // A switch expression over the enum without a default must cover every constant, so adding
        // an EndReason needs a case here; SWITCHED without a replacement name shows "?".
        Component msg = switch (reason) {
            case TIMEOUT -> Component.translatable("message.intelligentvillagers.conversation.timeout", partnerName);
            case SWITCHED -> Component.translatable("message.intelligentvillagers.conversation.switched", partnerName, replacementName != null ? replacementName : "?");
            case DIMENSION_CHANGE -> Component.translatable("message.intelligentvillagers.conversation.dimension_change");
            case PARTNER_DESPAWN -> Component.translatable("message.intelligentvillagers.conversation.partner_despawn", partnerName);
            case OUT_OF_RANGE -> Component.translatable("message.intelligentvillagers.conversation.out_of_range", partnerName);
            case LOGOUT, MANUAL -> Component.translatable("message.intelligentvillagers.conversation.ended", partnerName);
        };
        player.sendSystemMessage(msg);
    }

    public boolean isInConversation(UUID playerId) {
        return activeSessions.containsKey(playerId);
    }

    public String getActivePartnerName(UUID playerId) {
        ActiveSession s = activeSessions.get(playerId);
        return s != null ? s.partner.getDisplayName() : null;
    }

    /**
     * Snapshots the current session's partner, key and dimension for a later voice dispatch, or
     * empty when there is no session.
     */
    Optional<VoiceTargetSnapshot> captureVoiceTarget(ServerPlayer player) {
        if (player == null || !ModConfig.CONVERSATION.enabled.get()) return Optional.empty();
        ActiveSession session = activeSessions.get(player.getUUID());
        if (session == null) return Optional.empty();
        return captureVoiceTarget(player, session.partner, session.partnerKey, session.dimensionKey);
    }

    /**
     * Targets a partner without needing a session, taking the player's current dimension, so the
     * dimension check below always passes at capture time.
     */
    Optional<VoiceTargetSnapshot> captureVoiceTarget(ServerPlayer player, ConversationPartner partner) {
        if (player == null || partner == null || !(player.level() instanceof ServerLevel level)) return Optional.empty();
        return captureVoiceTarget(player, partner, partner.getPartnerKey(), level.dimension());
    }

    private Optional<VoiceTargetSnapshot> captureVoiceTarget(
        ServerPlayer player,
        ConversationPartner partner,
        UUID partnerKey,
        ResourceKey<Level> dimensionKey
    ) {
        // Any failed check gives empty with no reason, unlike dispatchVoiceMessage, which names
        // the failing check.
        if (!ModConfig.CONVERSATION.enabled.get()
            || !(player.level() instanceof ServerLevel level)
            || !dimensionKey.equals(level.dimension())
            || !partnerKey.equals(partner.getPartnerKey())
            || !partner.isStillValid(level)) return Optional.empty();
        double r = partner.getMaxRadius();
        // Squared distance against radius squared avoids a square root: with radius 8 the limit is
        // 64, so 8 blocks passes and 8.1 blocks (65.61) fails.
        if (player.position().distanceToSqr(partner.getPosition()) > r * r) return Optional.empty();
        return Optional.of(new VoiceTargetSnapshot(player.getUUID(), partner, partnerKey, dimensionKey));
    }

    /**
     * Rechecks every condition at send time, because the snapshot may be older than the player's
     * current state. The first failing check decides the result. Unlike routeMessage, a failure
     * here never ends the session and never refreshes lastActivityMs.
     */
    VoiceDispatchResult dispatchVoiceMessage(ServerPlayer player, VoiceTargetSnapshot target, String rawMessage) {
        if (!ModConfig.CONVERSATION.enabled.get()) return VoiceDispatchResult.DISABLED;
        if (player == null || target == null || !target.playerId.equals(player.getUUID())) return VoiceDispatchResult.WRONG_PLAYER;
        if (rawMessage == null || rawMessage.isEmpty()) return VoiceDispatchResult.EMPTY_MESSAGE;
        if (!(player.level() instanceof ServerLevel level)
            || !target.dimensionKey.equals(level.dimension())) return VoiceDispatchResult.WRONG_DIMENSION;
        if (!target.partnerKey.equals(target.partner.getPartnerKey())
            || !target.partner.isStillValid(level)) return VoiceDispatchResult.PARTNER_INVALID;
        double r = target.partner.getMaxRadius();
        if (player.position().distanceToSqr(target.partner.getPosition()) > r * r) return VoiceDispatchResult.OUT_OF_RANGE;
        if (ModConfig.CONVERSATION.echoOwnMessages.get()) {
            String icon = target.partner.getIconPrefix();
            String iconPart = (icon != null && !icon.isEmpty()) ? icon + " " : "";
            // The section-sign codes colour the prefix gray and the message white.
            player.sendSystemMessage(Component.literal(
                "\u00a77[Du \u2192 " + iconPart + target.partner.getDisplayName() + "] \u00a7f" + rawMessage));
        }
        try {
            target.partner.dispatch(player, rawMessage);
            return VoiceDispatchResult.HANDLED;
        } catch (Throwable failure) {
            LOGGER.error(
                "Frozen voice dispatch failed: player={} partner={} key={}",
                player.getName().getString(),
                target.partner.getDisplayName(),
                target.partnerKey,
                failure);
            // The partner's failure is reported to the caller as a result instead of being thrown.
            return VoiceDispatchResult.DISPATCH_FAILED;
        }
    }

    /**
     * Passing null clears the player's question instead of storing null, which ConcurrentHashMap
     * would reject.
     */
    public void registerOpenQuestion(UUID playerId, OpenQuestion question) {
        if (question == null) {
            openQuestions.remove(playerId);
        } else {
            openQuestions.put(playerId, question);
        }
    }

    public void clearOpenQuestion(UUID playerId) {
        openQuestions.remove(playerId);
    }

    public OpenQuestion getOpenQuestion(UUID playerId) {
        return openQuestions.get(playerId);
    }

    /**
     * Route a chat message from the player to their active conversation partner.
     * Returns true if the message was consumed by conversation-mode.
     * Side effects: also handles dimension/despawn/out-of-range auto-end checks.
     */
    public boolean routeMessage(ServerPlayer player, String message) {
        if (!ModConfig.CONVERSATION.enabled.get()) {
            return false;
        }
        UUID playerId = player.getUUID();
        ActiveSession session = activeSessions.get(playerId);
        if (session == null) {
            return false;
        }

        // Dimension check
        if (!(player.level() instanceof ServerLevel level)) {
            return false;
        }
        // Each auto-end check ends the session and returns false, so the message continues through
        // normal chat handling.
        if (!session.dimensionKey.equals(level.dimension())) {
            endInternal(playerId, session, player, EndReason.DIMENSION_CHANGE, null);
            return false;
        }

        // Partner-exists & range check
        if (!session.partner.isStillValid(level)) {
            endInternal(playerId, session, player, EndReason.PARTNER_DESPAWN, null);
            return false;
        }
        double r = session.partner.getMaxRadius();
        if (player.position().distanceToSqr(session.partner.getPosition()) > r * r) {
            endInternal(playerId, session, player, EndReason.OUT_OF_RANGE, null);
            return false;
        }

        // Refresh activity timestamp
        session.lastActivityMs = System.currentTimeMillis();

        // Echo the player's own message if enabled
        if (ModConfig.CONVERSATION.echoOwnMessages.get()) {
            String icon = session.partner.getIconPrefix();
            String iconPart = (icon != null && !icon.isEmpty()) ? icon + " " : "";
            player.sendSystemMessage(Component.literal(
                "\u00a77[Du \u2192 " + iconPart + session.partner.getDisplayName() + "] \u00a7f" + message
            ));
        }

        // A dispatch failure is logged, but the message still counts as consumed.
        try {
            session.partner.dispatch(player, message);
        } catch (Throwable t) {
            LOGGER.error("Conversation dispatch failed: player={} partner={} key={}",
                player.getName().getString(),
                session.partner.getDisplayName(),
                session.partnerKey,
                t);
        }
        return true;
    }

    /**
     * Periodic sweep: end sessions whose player changed dimension, whose partner
     * disappeared, or whose partner is out of range. Offline players are skipped.
     */
    public void tick(MinecraftServer server) {
        if (activeSessions.isEmpty()) return;
        // Removal through the iterator is allowed on a ConcurrentHashMap entry set, and iteration
        // tolerates concurrent changes.
        Iterator<Map.Entry<UUID, ActiveSession>> it = activeSessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, ActiveSession> entry = it.next();
            UUID playerId = entry.getKey();
            ActiveSession session = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(playerId);
            // Sessions of players who are not online are left untouched until onPlayerLogout
            // removes them.
            if (player == null) {
                continue;
            }
            // The same three checks as routeMessage, in the same order, but done inline;
            // exceptions from onEndConversation are dropped without logging.
            if (!(player.level() instanceof ServerLevel level) || !session.dimensionKey.equals(level.dimension())) {
                // Dimension changed without explicit logout
                it.remove();
                openQuestions.remove(playerId);
                try { session.partner.onEndConversation(playerId); } catch (Throwable ignore) {}
                sendEndMessage(player, session.partner.getDisplayName(), EndReason.DIMENSION_CHANGE, null);
                continue;
            }
            if (!session.partner.isStillValid(level)) {
                it.remove();
                openQuestions.remove(playerId);
                try { session.partner.onEndConversation(playerId); } catch (Throwable ignore) {}
                sendEndMessage(player, session.partner.getDisplayName(), EndReason.PARTNER_DESPAWN, null);
                continue;
            }
            double r = session.partner.getMaxRadius();
            if (player.position().distanceToSqr(session.partner.getPosition()) > r * r) {
                it.remove();
                openQuestions.remove(playerId);
                try { session.partner.onEndConversation(playerId); } catch (Throwable ignore) {}
                sendEndMessage(player, session.partner.getDisplayName(), EndReason.OUT_OF_RANGE, null);
            }
        }
    }

    /**
     * Sends no message and clears any open question even when there is no session.
     */
    public void onPlayerLogout(UUID playerId) {
        ActiveSession session = activeSessions.remove(playerId);
        openQuestions.remove(playerId);
        if (session != null) {
            try { session.partner.onEndConversation(playerId); } catch (Throwable ignore) {}
        }
    }

    /**
     * Ends an existing session with DIMENSION_CHANGE and does nothing when there is none.
     */
    public void onPlayerChangedDimension(ServerPlayer player) {
        UUID id = player.getUUID();
        ActiveSession s = activeSessions.get(id);
        if (s != null) {
            endInternal(id, s, player, EndReason.DIMENSION_CHANGE, null);
        }
    }

    private static final class ActiveSession {
        final ConversationPartner partner;
        final UUID partnerKey;
        final ResourceKey<Level> dimensionKey;
        /**
         * Volatile so that a timestamp written by startConversation or routeMessage is visible to
         * other threads reading the session.
         */
        volatile long lastActivityMs;

        ActiveSession(ConversationPartner partner, UUID partnerKey, ResourceKey<Level> dimensionKey, long lastActivityMs) {
            this.partner = partner;
            this.partnerKey = partnerKey;
            this.dimensionKey = dimensionKey;
            this.lastActivityMs = lastActivityMs;
        }
    }

    /**
     * Outcome of dispatchVoiceMessage; only HANDLED means the partner received the message.
     */
    enum VoiceDispatchResult {
        HANDLED,
        DISABLED,
        WRONG_PLAYER,
        WRONG_DIMENSION,
        PARTNER_INVALID,
        OUT_OF_RANGE,
        EMPTY_MESSAGE,
        DISPATCH_FAILED
    }

    /**
     * Fixed capture of the player and target taken by captureVoiceTarget; every field is final and
     * is rechecked against live state at dispatch.
     */
    static final class VoiceTargetSnapshot {
        final UUID playerId;
        final ConversationPartner partner;
        final UUID partnerKey;
        final ResourceKey<Level> dimensionKey;

        VoiceTargetSnapshot(UUID playerId, ConversationPartner partner, UUID partnerKey, ResourceKey<Level> dimensionKey) {
            this.playerId = playerId;
            this.partner = partner;
            this.partnerKey = partnerKey;
            this.dimensionKey = dimensionKey;
        }
    }
}
