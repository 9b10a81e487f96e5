/*
 * Shows the player's inventory beside the mine screen and syncs three integers from the server's
 * data, with no mine slots of its own. The client's constructor starts from zeroed data that the
 * data-slot sync then fills, and the server keeps the menu open only while the mine block entity
 * exists and the player is within 8 blocks.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Mine menu: only the player inventory, placed left of the screen's panel. Data slots: 0 = miners,
 * 1 = mining depth, 2 = upgrade level (a snapshot taken when the menu opens).
 */
public class MineMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final ContainerData data;

    public MineMenu(int id, Inventory inv, BlockPos pos) {
        this(id, inv, pos, new SimpleContainerData(3));
    }

    public MineMenu(int id, Inventory inv, BlockPos pos, ContainerData data) {
        super(ModMenus.MINE.get(), id);
        this.pos = pos;
        this.data = data;
        // x -185 places the rows left of the panel; indices col + row * 9 + 9 skip the hotbar's
        // 0-8, which the next loop adds.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, -185 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, -185 + col * 18, 142));
        addDataSlots(data);
    }

    public BlockPos getBlockPos() { return pos; }

    /**
     * Never below 1, so zero data before the first sync reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(2)); }

    @Override
    public boolean stillValid(Player player) {
        // The client always answers true; only the server checks the block entity and distance.
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof MineBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no mine slots, so shift-clicking a player slot moves nothing.
        return ItemStack.EMPTY;
    }
}
