package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Menu for the villagers' home screen; it has fallbacks for when the position is missing from the
 * open packet.
 */
public class VillagersHomeMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    public List<String> occupants = new ArrayList<>();
    public int scroll = 0;
    public int upgradeLevel = 1;
    public int capacityBeds = 4;
    public int currentOccupants = 0;

    // Server-side cache for positions (fallback when packet data lost)
    private static final ConcurrentHashMap<UUID, BlockPos> SERVER_CACHED_POS = new ConcurrentHashMap<>();
    
    // Client-side position storage for when packet deserialization fails
    private static BlockPos CLIENT_MENU_POS = BlockPos.ZERO;

    public VillagersHomeMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.VILLAGERSHOME.get(), id);
        this.pos = pos;
        
        // Add simple player inventory slots
        int playerInvX = -180;
        int playerInvY = 84; // Standard position for 3 rows
        
        // Main inventory (3 rows of 9 slots)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.addSlot(new Slot(inv, col + row * 9 + 9, 
                    playerInvX + col * 18, 
                    playerInvY + row * 18));
            }
        }
        
        // Hotbar (9 slots)
        for (int col = 0; col < 9; ++col) {
            this.addSlot(new Slot(inv, col, 
                playerInvX + col * 18, 
                playerInvY + 58)); // Standard hotbar position
        }
    }

    /**
     * Helper method to set cached position for server-side fallback
     */
    public static void setCachedPos(UUID playerId, BlockPos pos) {
        SERVER_CACHED_POS.put(playerId, pos);
        // Clean up after 5 seconds to avoid memory leaks
        new Thread(() -> {
            try {
                Thread.sleep(5000);
                SERVER_CACHED_POS.remove(playerId);
            } catch (InterruptedException e) {
                org.slf4j.LoggerFactory.getLogger("VillagersHomeMenu").debug("Thread interrupted while cleaning up cached player position: {}", e.getMessage());
                Thread.currentThread().interrupt();
            }
        }).start();
    }

    /**
     * Helper method to set position for client-side fallback
     */
    public static void setClientMenuPos(BlockPos pos) {
        CLIENT_MENU_POS = pos;
    }
    
    /**
     * Helper method to get and clear the stored client menu position
     */
    private static BlockPos getAndClearClientMenuPos() {
        BlockPos result = CLIENT_MENU_POS;
        // Reset after reading, so a stale position is not reused by the next menu that opens
        // without data.
        CLIENT_MENU_POS = BlockPos.ZERO; // Clear it after use
        return result;
    }

    public static VillagersHomeMenu fromNetwork(int id, Inventory inv, net.minecraft.network.FriendlyByteBuf data) {
        BlockPos p = BlockPos.ZERO;
        try {
            // Only read block position if there are enough bytes remaining
            if (data != null && data.readableBytes() >= 8) {
                p = data.readBlockPos();
            } else {
                // First try: use stored client position
                p = getAndClearClientMenuPos();
                
                // Fallback: try to get from player's stored context
                if (p.equals(BlockPos.ZERO)) {
                    try {
                        // Get player from inventory context
                        java.util.UUID playerId = inv.player != null ? inv.player.getUUID() : null;
                        if (playerId != null && SERVER_CACHED_POS.containsKey(playerId)) {
                            // remove rather than get, so each cached position is used at most
                            // once.
                            p = SERVER_CACHED_POS.remove(playerId);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Fallback: use stored client position
            p = getAndClearClientMenuPos();
        }
        // If every source fails, the menu opens at the origin position.
        return new VillagersHomeMenu(id, inv, p);
    }

    @Override
    public boolean stillValid(Player p) {
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int idx) {
        return ItemStack.EMPTY; // No item handling needed
    }
}
