package com.fenravan.iv.event;

import com.fenravan.iv.world.item.RobberMaskItem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * If a player wearing the Robber Mask breaks a block, they are marked as
 * revealed for the next 6000 ticks.
 */
@EventBusSubscriber
public class RobberMaskRevealHandler {

    private static final Map<UUID, Long> REVEALED_PLAYERS = new HashMap<>();

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.getPlayer() instanceof ServerPlayer sp) {
            if (RobberMaskItem.isWearingMask(sp)) {
                // Every broken block is currently treated as being in a foreign area
                boolean isForeignArea = true;
                if (isForeignArea) {
                    // Expiry uses the game time of the level the block was broken in; isRevealed
                    // callers must pass a time from the same clock. Expired entries are never
                    // removed.
                    REVEALED_PLAYERS.put(sp.getUUID(), sp.level().getGameTime() + 6000); // 5 min
                }
            }
        }
    }

    public static boolean isRevealed(UUID uuid, long currentTime) {
        Long expiry = REVEALED_PLAYERS.get(uuid);
        // Reveal is still active while the current time is below the stored expiry.
        return expiry != null && currentTime < expiry;
    }
}
