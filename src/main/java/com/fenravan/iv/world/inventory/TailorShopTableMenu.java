/*
 * Menu for a tailor shop table: 27 storage slots backed by a NeoForge IItemHandler, the 36 player
 * slots, and three data values. The server passes the table's real handler and data, while
 * fromNetwork gives the client an empty ItemStackHandler and SimpleContainerData that the sync
 * fills. All slot x positions are negative, so the whole grid sits left of the screen's origin.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Tailor shop menu: table storage 0-26, then the player inventory 27-62, all left of the
 * screen's panel. Data slots: 0 = assigned tailors, 1 = tailor capacity, 2 = upgrade level.
 */
public class TailorShopTableMenu extends AbstractContainerMenu {
    /**
     * Also the boundary between table and player slots in quickMoveStack.
     */
    private static final int TABLE_SLOTS = 27;

    private final BlockPos pos;
    private final ContainerData data;

    public TailorShopTableMenu(int id, Inventory inv, BlockPos pos, IItemHandler tableInventory, ContainerData data) {
        super(ModMenus.TAILOR_SHOP_TABLE.get(), id);
        this.pos = pos;
        this.data = data;
        for (int i = 0; i < TABLE_SLOTS; i++) {
            // A 9-wide grid shifted 185 pixels left: slot 10 is row 1, column 1, at x -167 and y
            // 36.
            addSlot(new SlotItemHandler(tableInventory, i, -185 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, -185 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, -185 + col * 18, 142));
        addDataSlots(data);
    }

    public static TailorShopTableMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // A BlockPos needs 8 bytes; with a null or short buffer the position is BlockPos.ZERO, and
        // the client never checks it in stillValid.
        BlockPos pos = buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO;
        return new TailorShopTableMenu(id, inv, pos, new ItemStackHandler(TABLE_SLOTS), new SimpleContainerData(3));
    }

    public BlockPos getBlockPos() { return pos; }
    public int getAssignedTailors() { return data.get(0); }
    public int getTailorCapacity() { return data.get(1); }
    /**
     * Clamped to at least 1, so an unsynced 0 reads as level 1.
     */
    public int getUpgradeLevel() { return Math.max(1, data.get(2)); }

    @Override
    public boolean stillValid(Player player) {
        if (player.level().isClientSide) return true;
        // The server closes the menu when the table's block entity is gone or the player is more
        // than 8 blocks from its centre.
        return player.level().getBlockEntity(pos) instanceof TailorShopTableBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        if (index < TABLE_SLOTS) {
            // Table slots 0-26 go to player slots 27-62, filled from the end so the hotbar comes
            // first.
            if (!moveItemStackTo(stack, TABLE_SLOTS, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, TABLE_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
