/*
 * Carries a coin balance, fixed aircraft and pilot prices, and a list of aircraft snapshots for
 * the command terminal screen, plus the player's 36 inventory slots at negative x. fromNetwork
 * rebuilds the menu from a block position read out of a buffer. stillValid keeps it open only
 * while the player stays near that block. The balance and the aircraft list are public mutable
 * fields that callers assign directly.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Container menu for the Military Command Terminal.
 * Only holds the player inventory slots; balance and aircraft data are kept in public fields.
 */
public class MilitaryCommandTerminalMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    // Player balance
    public long playerBalance = 0;

    // Aircraft cost constants (in coins)
    public static final long INTERCEPTOR_INTERCEPTOR_COST = 150_000;
    public static final long BROODCARRIER_BOMBER_COST = 350_000;
    public static final long B2_SPIRIT_COST = 500_000;
    public static final long PILOT_COST = 20_000;

    public MilitaryCommandTerminalMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.MILITARY_COMMAND_TERMINAL.get(), id);
        this.pos = pos;

        // Player inventory slots, placed at x = -180 (off-screen)
        int playerInvX = -180;
        // The main rows span y = 140 to 176, and the hotbar below lands at y = 198.
        int playerInvY = 140;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(inv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(inv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    /**
     * Builds the menu from network data; falls back to BlockPos.ZERO if no position can be read.
     */
    public static MilitaryCommandTerminalMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos p;
        try {
            // readBlockPos consumes one packed long, so a null buffer, fewer than 8 readable bytes
            // or a short read all open the menu at BlockPos.ZERO.
            if (buf != null && buf.readableBytes() >= 8) {
                p = buf.readBlockPos();
            } else {
                p = BlockPos.ZERO;
            }
        } catch (IndexOutOfBoundsException ex) {
            p = BlockPos.ZERO;
        }
        return new MilitaryCommandTerminalMenu(id, inv, p);
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must be within 8 blocks of the block centre; with the block at (10, 64, 10)
        // and the player at (10.5, 64.5, 18.5), the squared distance is exactly 64, so the menu
        // stays open.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    // ==================== Aircraft data structures ====================
    public static class AircraftInfo {
        /**
         * Every field is final and set once, so changing an aircraft means replacing its entry in
         * aircraftList.
         */
        public final UUID uuid;
        public final String type;
        public final String status;
        public final BlockPos location;
        public final int ammoCount;
        public final int maxAmmo;

        public AircraftInfo(UUID uuid, String type, String status, BlockPos location, int ammoCount, int maxAmmo) {
            this.uuid = uuid;
            this.type = type;
            this.status = status;
            this.location = location;
            this.ammoCount = ammoCount;
            this.maxAmmo = maxAmmo;
        }
    }

    /**
     * Starts empty; callers fill or replace it.
     */
    public List<AircraftInfo> aircraftList = new ArrayList<>();
}
