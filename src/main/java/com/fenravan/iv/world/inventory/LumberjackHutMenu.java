/*
 * Lumberjack hut menu made of 36 player-inventory slots plus three integers synced through
 * ContainerData. Index 0 holds the assigned lumberjack count, 1 the auto-replant flag and 2 the
 * upgrade level, each read by its own getter. fromNetwork reads the hut position from the packet,
 * falling back to BlockPos.ZERO. The menu stays valid while a LumberjackHutBlockEntity sits at
 * that position.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class LumberjackHutMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public LumberjackHutMenu(int id, Inventory playerInv, BlockPos pos) {
        // Starts from a fresh three-slot SimpleContainerData of zeros, whose values are then
        // overwritten by the data-slot updates registered below.
        this(id, playerInv, pos, new SimpleContainerData(3));
    }

    public static LumberjackHutMenu fromNetwork(int id, Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos;
        try {
            pos = (buf != null && buf.readableBytes() >= 8) ? buf.readBlockPos() : BlockPos.ZERO;
        } catch (IndexOutOfBoundsException ex) {
            pos = BlockPos.ZERO;
        }
        return new LumberjackHutMenu(id, playerInv, pos);
    }

    public LumberjackHutMenu(int id, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(ModMenus.LUMBERJACK_HUT.get(), id);
        this.pos = pos;
        this.data = data;
        // Registers indices 0-2 as data slots, so each value is synced into this menu's copy.
        this.addDataSlots(data);

        // Player inventory (27 main)
        int playerInvX = -180;
        int playerInvY = 84;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9, playerInvX + col * 18, playerInvY + row * 18));
            }
        }
        // Player hotbar (9 slots)
        for (int col = 0; col < 9; col++) {
            // The hotbar sits 4 px below the main rows: y = 84 + 54 + 4 = 142.
            addSlot(new Slot(playerInv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        return player.level().getBlockEntity(pos) instanceof LumberjackHutBlockEntity;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public int getAssignedLumberjacks() {
        return data.get(0);
    }

    public boolean isAutoReplant() {
        // Only the value 1 reads as on; 0, 2 or any other value reads as off.
        return data.get(1) == 1;
    }

    public int getUpgradeLevel() {
        return data.get(2);
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
