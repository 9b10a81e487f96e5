/*
 * Shows a spy center's active mission count and available spy count beside the player's 36
 * inventory slots. The network constructor reads the block position, and the main constructor
 * registers a two-value ContainerData for syncing. If a SpyCenterBlockEntity is at that position,
 * the constructor fills the data from it. The counts are copied once when the menu opens, and the
 * menu stays valid only while that block entity remains.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.SpyCenterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class SpyCenterMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    private final ContainerData data;

    public SpyCenterMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, safeReadBlockPos(buf));
    }

    private static BlockPos safeReadBlockPos(FriendlyByteBuf buf) {
        try {
            // A BlockPos is read as one long, so fewer than 8 readable bytes, a null buffer or a
            // short read that throws all give BlockPos.ZERO.
            return (buf != null && buf.readableBytes() >= 8)
                    ? buf.readBlockPos()
                    : BlockPos.ZERO;
        } catch (IndexOutOfBoundsException ex) {
            return BlockPos.ZERO;
        }
    }

    public SpyCenterMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.SPY_CENTER.get(), id);
        this.pos = pos;

        this.data = new ContainerData() {
            private int activeMissions = 0;
            private int availableSpies = 0;

            @Override
            public int get(int i) {
                // Any index other than 0 maps to availableSpies, so the count of 2 is what keeps
                // out-of-range indices from being synced.
                return i == 0 ? activeMissions : availableSpies;
            }

            @Override
            public void set(int i, int v) {
                if (i == 0)
                    this.activeMissions = v;
                else
                    this.availableSpies = v;
            }

            @Override
            public int getCount() {
                return 2;
            }
        };

        // Slot order fixes index 0 as active missions and 1 as available spies for the getters
        // below.
        this.addDataSlot(DataSlot.forContainer(data, 0));
        this.addDataSlot(DataSlot.forContainer(data, 1));

        // Try to get block entity from level
        Level level = inv.player.level();
        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof SpyCenterBlockEntity spyCenter) {
            // Only the size of the mission list is stored, so three active missions sync as the
            // number 3.
            data.set(0, spyCenter.getActiveMissions().size());
            data.set(1, spyCenter.getAvailableSpies());
        }

        // Player inventory slots (inventory at x=-180, y=84)
        int playerInvX = -180;
        int playerInvY = 84;
        // The 27 main slots map to inventory indices 9 to 35; the hotbar maps to 0 to 8, 58 pixels
        // below the first row.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                this.addSlot(new Slot(inv, c + r * 9 + 9, playerInvX + c * 18, playerInvY + r * 18));
        for (int c = 0; c < 9; c++)
            this.addSlot(new Slot(inv, c, playerInvX + c * 18, playerInvY + 58));
    }

    @Override
    public boolean stillValid(Player player) {
        // There is no distance check; the menu closes only once the block entity at pos is gone or
        // replaced.
        return player.level().getBlockEntity(pos) instanceof SpyCenterBlockEntity;
    }

    public int getActiveMissions() {
        return data.get(0);
    }

    public int getAvailableSpies() {
        return data.get(1);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Returning EMPTY makes a shift-click move nothing.
        return ItemStack.EMPTY;
    }
}
