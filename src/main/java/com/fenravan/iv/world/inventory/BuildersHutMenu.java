/*
 * Menu for a builder's hut block that holds the block's position and one synced integer, which is
 * read as the upgrade level. It adds the 36 player inventory slots off-screen and no slots of its
 * own, and shift-clicking moves nothing. The menu stays valid while a BuildersHutBlockEntity
 * exists at that position.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class BuildersHutMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final ContainerData data;

    // Fallback constructor with fresh data
    public BuildersHutMenu(int id, Inventory playerInv, BlockPos pos) {
        // The fresh data holds a single zero, so getUpgradeLevel reads 0 until the server syncs a
        // value.
        this(id, playerInv, pos, new SimpleContainerData(1));
    }

    // Network factory
    public static BuildersHutMenu fromNetwork(int id, Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos;
        try {
            // A block position is encoded as one long of eight bytes, so a shorter buffer, a null
            // buffer or an overrunning read all give BlockPos.ZERO.
            pos = (buf == null || buf.readableBytes() < 8) ? BlockPos.ZERO : buf.readBlockPos();
        } catch (IndexOutOfBoundsException ex) {
            pos = BlockPos.ZERO;
        }
        return new BuildersHutMenu(id, playerInv, pos);
    }

    // Constructor with synced data
    public BuildersHutMenu(int id, Inventory playerInv, BlockPos pos, ContainerData data) {
        super(ModMenus.BUILDERS_HUT.get(), id);
        this.pos = pos;
        this.data = data;
        // Registering the data makes the server's values sync to the client; index 0 is what
        // getUpgradeLevel returns.
        this.addDataSlots(data);

        // Player Inventory
        final int slotSize = 18;
        // Placed off-screen so the slots stay hidden
        int playerInvX = -180; 
        int playerInvY = 84;

        // Main inventory
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int index = col + row * 9 + 9;
                int x = playerInvX + col * slotSize;
                int y = playerInvY + row * slotSize;
                this.addSlot(new Slot(playerInv, index, x, y));
            }
        }
        // Hotbar
        for (int col = 0; col < 9; col++) {
            int x = playerInvX + col * slotSize;
            // The hotbar sits 4 pixels below the third row: 84 + 54 + 4 = 142.
            int y = playerInvY + 3 * slotSize + 4;
            this.addSlot(new Slot(playerInv, col, x, y));
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Checks only the block entity type at pos, not the player's distance.
        return player.level().getBlockEntity(pos) instanceof BuildersHutBlockEntity;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public int getUpgradeLevel() {
        return data.get(0);
    }

    public BlockPos getBlockPos() {
        return pos;
    }
}
