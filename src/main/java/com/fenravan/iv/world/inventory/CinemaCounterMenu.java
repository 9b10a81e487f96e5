/*
 * Menu for a cinema counter block that reads the employee name and tickets sold straight from the
 * block entity. Only the constructor that takes the block entity keeps a reference to it. The
 * position-only paths, including fromNetwork, store null, so the getters return false, an empty
 * name and 0 there. The 36 player slots are placed off-screen, and the menu stays valid while the
 * player is within eight blocks of the block's center.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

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

public class CinemaCounterMenu extends AbstractContainerMenu {

    public final BlockPos pos;
    private final ContainerData data;
    private final CinemaCounterBlockEntity blockEntity;

    /**
     * Leaves blockEntity null, so every getter falls back to its default.
     */
    public CinemaCounterMenu(int id, Inventory playerInv, BlockPos pos) {
        this(id, playerInv, pos, null, new SimpleContainerData(2));
    }

    public static CinemaCounterMenu fromNetwork(int id, Inventory playerInv, FriendlyByteBuf buf) {
        BlockPos pos;
        try {
            // Fewer than the eight bytes of an encoded position, a null buffer or a failed read
            // all give BlockPos.ZERO.
            pos = (buf == null || buf.readableBytes() < 8) ? BlockPos.ZERO : buf.readBlockPos();
        } catch (IndexOutOfBoundsException ex) {
            pos = BlockPos.ZERO;
        }
        return new CinemaCounterMenu(id, playerInv, pos);
    }

    public CinemaCounterMenu(int id, Inventory playerInv, CinemaCounterBlockEntity blockEntity) {
        // blockEntity must be non-null here, because its position is read before delegating.
        this(id, playerInv, blockEntity.getBlockPos(), blockEntity, new SimpleContainerData(2));
    }

    public CinemaCounterMenu(int id, Inventory playerInv, BlockPos pos, CinemaCounterBlockEntity blockEntity, ContainerData data) {
        super(ModMenus.CINEMA_COUNTER.get(), id);
        this.pos = pos;
        this.blockEntity = blockEntity;
        this.data = data;
        // Two synced integers are registered; when created by the other constructors they start at
        // zero.
        this.addDataSlots(data);

        // Player Inventory
        final int slotSize = 18;
        // Player slots start at x -180, outside the screen; rows are 18 pixels apart and the
        // hotbar sits at y 142.
        int playerInvX = -180; 
        int playerInvY = 84;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int index = col + row * 9 + 9;
                int x = playerInvX + col * slotSize;
                int y = playerInvY + row * slotSize;
                this.addSlot(new Slot(playerInv, index, x, y));
            }
        }
        for (int col = 0; col < 9; col++) {
            int x = playerInvX + col * slotSize;
            int y = playerInvY + 3 * slotSize + 4;
            this.addSlot(new Slot(playerInv, col, x, y));
        }
    }

    public CinemaCounterBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public boolean hasEmployee() {
        return blockEntity != null && blockEntity.hasEmployee();
    }

    public String getEmployeeName() {
        return blockEntity != null ? blockEntity.getEmployeeName() : "";
    }

    public int getTicketsSold() {
        return blockEntity != null ? blockEntity.getTicketsSold() : 0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // Distance is measured from the block's center and compared squared, so 64.0 means eight
        // blocks. The check does not confirm that the counter still exists, and a null pos closes
        // the menu.
        return pos != null && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }
}
