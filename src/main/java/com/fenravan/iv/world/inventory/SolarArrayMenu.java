/*
 * Shows a solar array's upgrade level, active flag and current watt output, all read from a
 * three-value ContainerData registered for syncing, plus the player's 36 inventory slots. The
 * network factory reads the block position, and the four-argument constructor accepts data
 * supplied by the caller. The menu stays valid only while a SolarArrayBlockEntity is at that
 * position.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.SolarArrayBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class SolarArrayMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public SolarArrayMenu(int id, Inventory playerInv, BlockPos pos) {
        // A fresh three-value SimpleContainerData reads all zeros until synced values arrive.
        this(id, playerInv, pos, new SimpleContainerData(3));
    }

    public static SolarArrayMenu fromNetwork(int id, Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos;
        try {
            // A BlockPos is read as one long, so fewer than 8 readable bytes or a null buffer
            // gives BlockPos.ZERO. A short read that throws also falls back to ZERO.
            pos = (buf != null && buf.readableBytes() >= 8)
                    ? buf.readBlockPos()
                    : BlockPos.ZERO;
        } catch (IndexOutOfBoundsException ex) {
            pos = BlockPos.ZERO;
        }
        return new SolarArrayMenu(id, playerInv, pos);
    }

    public SolarArrayMenu(int id, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(ModMenus.SOLAR_ARRAY.get(), id);
        this.pos = pos;
        this.data = data;

        // Registering the data before the item slots means index 0 is upgrade level, 1 is the
        // active flag as 0 or 1, and 2 is watt output.
        addDataSlots(data);

        int playerInvX = -180;
        int playerInvY = 84;
        // The 27 main slots map to inventory indices 9 to 35; the hotbar row maps to 0 to 8 and
        // sits 58 pixels down.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + row * 9 + 9,
                        playerInvX + col * 18, playerInvY + row * 18));
            }
        }

        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, playerInvX + col * 18, playerInvY + 58));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no distance check; the menu stays open as long as the block entity is present.
        return player.level().getBlockEntity(pos) instanceof SolarArrayBlockEntity;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public int getUpgradeLevel() {
        return data.get(0);
    }

    public boolean isActive() {
        return data.get(1) == 1;
    }

    public int getCurrentWattOutput() {
        return data.get(2);
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
