/*
 * Slotless menu that mirrors two values from a water purifier table to its screen. The server
 * passes the block entity's live data, while fromNetwork reads the position and gives the client a
 * blank SimpleContainerData(2) that the sync fills. The server closes the menu once the block
 * entity is gone or the player is more than 8 blocks from its centre.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless water purifier table menu. Data slots: 0 = has worker (0/1), 1 = upgrade level.
 */
public class WaterPurifierTableMenu extends AbstractContainerMenu {
    public final BlockPos blockPos;
    private final ContainerData data;

    public WaterPurifierTableMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.WATER_PURIFIER_TABLE.get(), id);
        this.blockPos = pos;
        this.data = data;
        addDataSlots(data);
    }

    public static WaterPurifierTableMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // A BlockPos needs 8 bytes; with a null or short buffer the position is BlockPos.ZERO, and
        // the client never checks it.
        BlockPos pos = buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO;
        return new WaterPurifierTableMenu(id, inv, pos, new SimpleContainerData(2));
    }

    /**
     * Any non-zero value counts as having a worker.
     */
    public boolean hasWorker() { return data.get(0) != 0; }
    /**
     * Clamped to at least 1, so an unsynced 0 reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(1)); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(blockPos) instanceof WaterPurifierTableBlockEntity
                && player.distanceToSqr(blockPos.getX() + 0.5, blockPos.getY() + 0.5, blockPos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
