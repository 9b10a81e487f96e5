/*
 * Routes a player's left-clicks on chests to that player's resource gathering system while it
 * waits for a tool chest or a storage chest. Systems are registered and unregistered from outside
 * by player UUID in a static map. The click handler acts only when the player has an active
 * system, the clicked block is a chest and the system is in one of the two waiting states. A
 * confirmed chest cancels the click and sends a chat message.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.ResourceGatheringSystem;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.ChestBlock;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers")
public class ChestConfirmationHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ChestConfirmationHandler.class);
    
    // Map of active gathering systems by player UUID
    private static final Map<UUID, ResourceGatheringSystem> activeGatheringSystems = new HashMap<>();
    
    /**
     * Register a gathering system for a player
     */
    public static void registerGatheringSystem(ServerPlayer player, ResourceGatheringSystem system) {
        // Holds one system per player; registering again replaces the previous system.
        activeGatheringSystems.put(player.getUUID(), system);
        LOGGER.debug("Registered gathering system for player {}", player.getName().getString());
    }
    
    /**
     * Unregister a gathering system
     */
    public static void unregisterGatheringSystem(ServerPlayer player) {
        // Removing a player who has no system does nothing; after removal, that player's chest
        // clicks are ignored.
        activeGatheringSystems.remove(player.getUUID());
        LOGGER.debug("Unregistered gathering system for player {}", player.getName().getString());
    }
    
    /**
     * Handle left-click on block for chest confirmation
     */
    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        // Client-side events never reach the map, because systems are stored only for server
        // players.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        
        // Check if player has an active gathering system
        ResourceGatheringSystem system = activeGatheringSystems.get(player.getUUID());
        // Inactive systems stay registered but do not react to clicks.
        if (system == null || !system.isActive()) {
            return;
        }
        
        BlockPos clickedPos = event.getPos();
        
        // Check if clicked block is a chest
        if (!(player.level().getBlockState(clickedPos).getBlock() instanceof ChestBlock)) {
            // Clicks on any other block proceed as normal.
            return;
        }
        
        LOGGER.info("Player {} left-clicked chest at {} for resource gathering", 
            player.getName().getString(), clickedPos);
        
        // Try to confirm the chest
        boolean confirmed = false;
        ResourceGatheringSystem.GatheringState state = system.getState();
        
        // In any state other than these two, the click is only logged and the chest is hit as
        // usual.
        if (state == ResourceGatheringSystem.GatheringState.WAITING_FOR_TOOL_CHEST) {
            confirmed = system.confirmToolChest(clickedPos);
            if (confirmed) {
                player.sendSystemMessage(Component.literal("§a✓ Werkzeug-Kiste bestätigt!"));
                // The click is cancelled only on success, so a chest the system rejects still
                // takes the normal left-click.
                event.setCanceled(true);
            }
        } else if (state == ResourceGatheringSystem.GatheringState.WAITING_FOR_STORAGE_CHEST) {
            confirmed = system.confirmStorageChest(clickedPos);
            if (confirmed) {
                player.sendSystemMessage(Component.literal("§a✓ Lager-Kiste bestätigt!"));
                event.setCanceled(true);
            }
        }
        
        // A rejected chest produces no message here; only success is logged.
        if (confirmed) {
            LOGGER.info("Chest confirmation successful for {}", player.getName().getString());
        }
    }
}
