package com.fenravan.iv.net.handler.music;

import com.fenravan.iv.net.s2c.music.RadioAnimationS2C;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for radio animation synchronization.
 *
 * Receives animation updates from server and stores them for rendering.
 */
public class RadioAnimationS2CHandler {

    /**
     * Radio animation state, keyed by entity id. Entries are removed only by a phase-0 packet or
     * the clear methods.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RadioAnimationS2CHandler.class);

    // Store animation state for each player entity
    // Key: Entity ID, Value: AnimationData
    private static final Map<Integer, AnimationData> ACTIVE_ANIMATIONS = new ConcurrentHashMap<>();

    /**
     * Animation state data for rendering.
     */
    public record AnimationData(
        BlockPos radioPos,
        int phase,
        float progress,
        long startTimeMs
    ) {}

    /**
     * Handles incoming radio animation packet.
     *
     * @param msg Animation packet from server
     * @param ctx Network context
     */
    public static void handle(RadioAnimationS2C msg, IPayloadContext ctx) {
        // The map is concurrent, so reads through getAnimation need no lock against the writes
        // made here.
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            ClientLevel level = mc.level;

            // Packets that arrive while no client level exists are dropped, not stored.
            if (level == null) {
                return;
            }

            int playerId = msg.playerEntityId();

            // Only phase 0 clears; any other value, negative ones included, is stored as active.
            if (msg.animationPhase() == 0) {
                // Phase 0 means animation complete - clear the animation
                ACTIVE_ANIMATIONS.remove(playerId);
                LOGGER.debug("Cleared animation for player entity {}", playerId);
            } else {
                // Store/update animation state
                AnimationData data = new AnimationData(
                    msg.radioPos(),
                    msg.animationPhase(),
                    msg.progress(),
                    System.currentTimeMillis()
                );
                // Replaces any earlier entry for the entity. startTimeMs is the client clock at
                // receipt, not a server time.
                ACTIVE_ANIMATIONS.put(playerId, data);
                LOGGER.debug("Animation update for player {}: phase={}, progress={}",
                    playerId, msg.animationPhase(), msg.progress());
            }
        });
    }

    /**
     * Gets animation data for a player entity.
     *
     * @param playerEntityId Entity ID of the player
     * @return Animation data, or null if no animation is active
     */
    public static AnimationData getAnimation(int playerEntityId) {
        // null when nothing was stored or a phase-0 packet cleared the entry.
        return ACTIVE_ANIMATIONS.get(playerEntityId);
    }

    /**
     * Checks if a player is currently animating.
     *
     * @param playerEntityId Entity ID of the player
     * @return true if the player has an active animation
     */
    public static boolean isAnimating(int playerEntityId) {
        return ACTIVE_ANIMATIONS.containsKey(playerEntityId);
    }

    /**
     * Clears animation state for a player.
     */
    public static void clearAnimation(int playerEntityId) {
        ACTIVE_ANIMATIONS.remove(playerEntityId);
    }

    /**
     * Clears all animation states.
     */
    public static void clearAll() {
        ACTIVE_ANIMATIONS.clear();
    }
}
