/*
 * Menu for a windmill that shows only the player inventory, drawn left of the screen's panel, plus
 * three synced values. The server passes the block entity's live ContainerData, while the short
 * constructor gives the client a blank one that the sync fills. The server closes the menu once
 * the block entity is gone or the player is more than 8 blocks from its centre.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Windmill menu: only the player inventory, left of the screen's panel. Data slots: 0 = active
 * (0/1), 1 = energy output, 2 = upgrade level.
 */
public class WindmillMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public WindmillMenu(int id, Inventory inv, BlockPos pos) {
        // Three values, matching the getters below.
        this(id, inv, pos, new SimpleContainerData(3));
    }

    public WindmillMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.WINDMILL.get(), id);
        this.pos = pos;
        this.data = data;
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, -185 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, -185 + col * 18, 142));
        addDataSlots(data);
    }

    /**
     * Any non-zero value counts as active.
     */
    public boolean isActive() { return data.get(0) != 0; }
    public int getEnergyOutput() { return data.get(1); }
    /**
     * Clamped to at least 1, so an unsynced 0 reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(2)); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof WindmillBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click is disabled, since there is no windmill slot to move items to.
        return ItemStack.EMPTY;
    }
}
