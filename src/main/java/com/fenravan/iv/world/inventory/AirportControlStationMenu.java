/*
 * Builds the control station menu on both sides from a block position, the client reading it from
 * the open buffer, and keeps it open only while the player stays within 8 blocks of the block's
 * centre (64 is 8 squared).
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless menu for the airport control station. It only carries the station position; the
 * balance, level and airbus list reach the screen through AirportSyncS2C.
 */
public class AirportControlStationMenu extends AbstractContainerMenu {
    public final BlockPos pos;

    public AirportControlStationMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.AIRPORT_CONTROL_STATION.get(), id);
        this.pos = pos;
    }

    public static AirportControlStationMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // A buffer with fewer than 8 readable bytes, or no buffer at all, yields BlockPos.ZERO
        // instead of an error, since readBlockPos consumes one packed 8-byte long.
        BlockPos pos = buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO;
        return new AirportControlStationMenu(id, inv, pos);
    }

    @Override
    public boolean stillValid(Player player) {
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
