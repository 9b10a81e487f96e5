/*
 * Slotless menu that only mirrors five integers from a sawmill to its screen. The server passes
 * the block entity's live ContainerData, while the short constructor gives the client a blank
 * SimpleContainerData(5) that the data-slot sync fills. The server closes the menu once the block
 * entity is gone or the player is more than 8 blocks from its centre.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;

/**
 * Slotless sawmill menu. Data slots, kept live by the block entity: 0 = assigned workers,
 * 1 = saw progress, 2 = saw time total, 3 = upgrade level, 4 = worker process phase.
 */
public class SawmillMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public SawmillMenu(int id, Inventory inv, BlockPos pos) {
        // Five values, matching the data slots read by the getters below.
        this(id, inv, pos, new SimpleContainerData(5));
    }

    public SawmillMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.SAWMILL.get(), id);
        this.pos = pos;
        this.data = data;
        addDataSlots(data);
    }

    public int getAssignedWorkers() { return data.get(0); }
    public int getSawProgress() { return data.get(1); }
    public int getSawTimeTotal() { return data.get(2); }
    /**
     * Clamped to at least 1, so an unsynced 0 reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(3)); }
    public int getWorkerProcessPhase() { return data.get(4); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof SawmillBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-click never moves anything.
        return ItemStack.EMPTY;
    }
}
