package com.fenravan.iv.event;

import com.fenravan.iv.citizen.CitizenChatHandler;
import com.fenravan.iv.citizen.NpcOllamaRequestRegistry;
import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.citizen.conversation.adapter.RentalCitizenPartner;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.WanderingProfessorEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles chat messages during Rental Citizen building sessions per-recipient.
 *
 * <p>For a player with an active Rental Citizen session, the public chat
 * broadcast is cancelled and the message is routed privately to that player's
 * citizen build manager; the player sees their own line as a system message.</p>
 *
 * <p>When the manager no longer needs the session, it ends and normal public
 * chat resumes.</p>
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class RentalCitizenChatHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RentalCitizenChatHandler.class);

    /**
     * A session keyed by citizenUuid survives the citizen being unloaded and reloaded;
     * lastEntityId is only a per-load runtime id, and citizenUuid is null for sessions started by
     * entity id alone.
     */
    private record ChatSession(UUID citizenUuid, int lastEntityId) {}

    /** Maps player UUID → active chat session for that player. */
    private static final Map<UUID, ChatSession> activeChatSessions = new ConcurrentHashMap<>();
    /**
     * Keyed by citizen UUID, not player UUID: lines sent while the citizen's manager is unloaded
     * wait here, at most 4 per citizen.
     */
    private static final Map<UUID, ConcurrentLinkedQueue<String>> queuedReplies = new ConcurrentHashMap<>();

    /**
     * Starts a private chat session for a player with their Rental Citizen.
     * @param playerUUID The player's UUID
     * @param citizen The Rental Citizen
     */
    public static void startChatSession(UUID playerUUID, RentalCitizenEntity citizen) {
        if (playerUUID == null || citizen == null) return;
        // Replacing the session with a different citizen drops replies queued for the old one, so
        // they cannot be delivered to a citizen the player has moved away from.
        ChatSession previous = activeChatSessions.put(
                playerUUID, new ChatSession(citizen.getUUID(), citizen.getId()));
        if (previous != null && previous.citizenUuid() != null
                && !previous.citizenUuid().equals(citizen.getUUID())) {
            queuedReplies.remove(previous.citizenUuid());
        }
        LOGGER.info("Started chat session for player {} with RentalCitizen {} ({})",
            playerUUID, citizen.getId(), citizen.getUUID());
    }

    /**
     * @deprecated Use {@link #startChatSession(UUID, RentalCitizenEntity)} so the
     *             session is bound to the durable citizen UUID.
     */
    @Deprecated
    public static void startChatSession(UUID playerUUID, int rentalCitizenId) {
        if (playerUUID == null) return;
        // No UUID is known here, so onServerChat later re-anchors this session by finding the
        // loaded entity with this id.
        activeChatSessions.put(playerUUID, new ChatSession(null, rentalCitizenId));
        LOGGER.info("Started legacy chat session for player {} with RentalCitizen ID {}",
            playerUUID, rentalCitizenId);
    }

    /**
     * Ends the private chat session for a player (normal chat resumes).
     * @param playerUUID The player's UUID
     */
    public static void endChatSession(UUID playerUUID) {
        ChatSession removed = activeChatSessions.remove(playerUUID);
        if (removed != null && removed.citizenUuid() != null) {
            queuedReplies.remove(removed.citizenUuid());
        }
    }

    /**
     * Removes the session only if it still points at expectedCitizenUuid, so a newer session with
     * another citizen is left alone; that citizen's queued replies are dropped either way.
     */
    public static void endChatSession(UUID playerUUID, UUID expectedCitizenUuid) {
        if (playerUUID == null || expectedCitizenUuid == null) return;
        ChatSession current = activeChatSessions.get(playerUUID);
        if (current != null && expectedCitizenUuid.equals(current.citizenUuid())) {
            // Two-argument remove does nothing if the session was replaced between the get and
            // here.
            activeChatSessions.remove(playerUUID, current);
        }
        queuedReplies.remove(expectedCitizenUuid);
    }

    /**
     * Checks if a player has an active Rental Citizen chat session.
     * @param playerUUID The player's UUID
     * @return true if the player is in an active session
     */
    public static boolean hasChatSession(UUID playerUUID) {
        return activeChatSessions.containsKey(playerUUID);
    }

    /**
     * Gets the Rental Citizen ID for an active chat session.
     * @param playerUUID The player's UUID
     * @return The entity ID, or -1 if no session
     */
    public static int getChatCitizenId(UUID playerUUID) {
        ChatSession session = activeChatSessions.get(playerUUID);
        return session != null ? session.lastEntityId() : -1;
    }

    /**
     * Returns the oldest queued line, or null when there is none; the queue is dropped once empty
     * so the map holds no idle entries.
     */
    public static String pollQueuedReply(UUID citizenUuid) {
        if (citizenUuid == null) return null;
        ConcurrentLinkedQueue<String> queue = queuedReplies.get(citizenUuid);
        if (queue == null) return null;
        String reply = queue.poll();
        // Conditional remove keeps a queue that another thread has just replaced or refilled.
        if (queue.isEmpty()) queuedReplies.remove(citizenUuid, queue);
        return reply;
    }

    /**
     * Blank and null lines are ignored; with 4 lines queued, the oldest is dropped before the new
     * one is added, so a fifth line evicts the first.
     */
    private static void queueReply(UUID citizenUuid, String message) {
        if (citizenUuid == null || message == null || message.isBlank()) return;
        ConcurrentLinkedQueue<String> queue =
                queuedReplies.computeIfAbsent(citizenUuid, ignored -> new ConcurrentLinkedQueue<>());
        while (queue.size() >= 4) queue.poll();
        queue.offer(message);
    }

    /**
     * Whether the message is a bare confirmation reply (ja/nein/yes/no and their
     * short forms).
     */
    private static boolean isBareConfirmation(String message) {
        // Trims and lowercases first, so " JA " counts and "ja bitte" does not.
        if (message == null) return false;
        String lower = message.toLowerCase().trim();
        return lower.equals("ja") || lower.equals("yes") || lower.equals("da") || lower.equals("j")
                || lower.equals("nein") || lower.equals("no") || lower.equals("ne") || lower.equals("n");
    }

    /**
     * Routes a player's chat line privately to their Rental Citizen's build
     * manager, so nobody else on the server sees their build conversation.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onServerChat(ServerChatEvent event) {
        // Only server-side players have a session; anything else passes through unchanged.
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;

        UUID playerId = player.getUUID();
        String message = event.getRawText();

        // Build conversations own every line for this player while their mode is open.
        if (ConversationModeManager.getInstance().isInConversation(playerId)) {
            // Returning without cancelling leaves the line to the conversation handler.
            return;
        }

        ChatSession session = activeChatSessions.get(playerId);

        // Addressing a different citizen by name ends the current session and
        // leaves the line to other handlers. Anonymous follow-ups still use the session.
        if (session != null) {
            RentalCitizenEntity addressed = CitizenChatHandler.findAddressedRentalCitizen(player, message);
            if (addressed != null) {
                // Legacy sessions have no UUID, so they are matched by runtime entity id instead.
                boolean sameCitizen = session.citizenUuid() != null
                        ? session.citizenUuid().equals(addressed.getUUID())
                        : session.lastEntityId() == addressed.getId();
                if (!sameCitizen) {
                    // The line is not cancelled, so the handler for the newly addressed citizen
                    // can still take it.
                    endChatSession(playerId);
                    return;
                } else {
                    // Same citizen re-addressed by name — keep conversation mode alive.
                    ConversationModeManager.getInstance().startConversation(
                            player, new RentalCitizenPartner(addressed));
                }
            }
        }

        RentalCitizenBuildManager manager = null;
        RentalCitizenEntity citizen = null;

        // Looked up by the durable citizen UUID the session was minted for.
        if (session != null && session.citizenUuid() != null) {
            manager = RentalCitizenBuildManager.getByCitizenUuid(session.citizenUuid());
            if (manager != null) {
                citizen = manager.getCitizenEntity();
            }
        } else if (session != null) {
            // Legacy session without a citizen UUID: re-anchor it by the stored entity id
            // if that entity is a loaded citizen owned by this player.
            for (ServerLevel candidateLevel : player.serverLevel().getServer().getAllLevels()) {
                Entity entity = candidateLevel.getEntity(session.lastEntityId());
                if (entity instanceof RentalCitizenEntity foundCitizen
                        && playerId.equals(foundCitizen.getOwnerUUID())) {
                    citizen = foundCitizen;
                    manager = RentalCitizenBuildManager.getOrCreate(foundCitizen,
                            candidateLevel);
                    // The upgraded session carries the UUID, so later lines take the UUID lookup.
                    session = new ChatSession(foundCitizen.getUUID(),
                            foundCitizen.getId());
                    activeChatSessions.put(playerId, session);
                    break;
                }
            }
        }

        // Leaving chat range drops the session, and the nearest-owned-citizen lookup below can
        // start a fresh one.
        if (manager != null && !NpcOllamaRequestRegistry.isWithinChatDistance(citizen, player)) {
            activeChatSessions.remove(playerId);
            session = null;
            manager = null;
            citizen = null;
        }

        // Runs only with no session at all; a UUID session whose manager is unloaded falls through
        // to queueing instead.
        if (manager == null && session == null) {
            citizen = CitizenChatHandler.findNearestOwnedRentalCitizen(player);
            if (citizen != null) {
                manager = RentalCitizenBuildManager.getOrCreate(citizen, player.serverLevel());
            } else {
                // Fallback: manager may be awaiting input even if citizen temporarily out of range.
                manager = RentalCitizenBuildManager.findAwaitingInputFor(player);
                if (manager != null) citizen = manager.getCitizenEntity();
            }
            if (manager != null && citizen != null) {
                // A session is only started when the manager's citizen entity is loaded.
                session = new ChatSession(citizen.getUUID(), citizen.getId());
                activeChatSessions.put(playerId, session);
            }
        }

        // With no manager, only a UUID session can queue the line; otherwise public chat proceeds.
        if (manager == null) {
            if (session != null && session.citizenUuid() != null) {
                event.setCanceled(true);
                queueReply(session.citizenUuid(), message);
                player.sendSystemMessage(Component.translatable("rental.chat.reply_queued"));
                LOGGER.info("Queued chat reply from {} for unloaded RentalCitizen {}",
                        playerId, session.citizenUuid());
            }
            return;
        }

        // A dead, removed or no-longer-owned citizen ends the session and lets the line go out
        // publicly.
        if (citizen == null || citizen.isRemoved() || !citizen.isAlive()
                || !playerId.equals(citizen.getOwnerUUID())) {
            activeChatSessions.remove(playerId);
            return;
        }

        // The Wandering Professor is awaiting this player's bare "ja"/"nein" and the rental
        // manager is not awaiting input — leave the line to other handlers.
        if (isBareConfirmation(message) && !manager.isAwaitingChatInput()
                && WanderingProfessorEntity.getPendingConfirmations().containsKey(playerId)) {
            // Not cancelled, so the professor's confirmation handler still gets the line.
            return;
        }

        // Cancel the public broadcast.
        event.setCanceled(true);
        // Show the player where their own message went.
        player.sendSystemMessage(Component.literal(
            "§7[Du → " + citizen.getRentalCitizenName() + "] §f" + message));
        LOGGER.debug(
                "Routing private Rental chat: player={} citizen={} chars={} awaiting={}",
                player.getName().getString(),
                citizen.getId(),
                message.length(),
                manager.isAwaitingChatInput());
        manager.handlePlayerChat(player, message);

        // The manager decides when the session ends; the next line then goes through the
        // nearest-citizen lookup again.
        if (!manager.shouldKeepChatSessionOpen()) {
            activeChatSessions.remove(playerId);
        }
    }
}
