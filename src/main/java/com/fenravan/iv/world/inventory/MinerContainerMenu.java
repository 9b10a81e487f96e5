/*
 * Shows a scrollable window over a pallet container: menu slots below windowSlots go through
 * ScrollWindow, which adds scrollRow * 8 to each index and blocks indices at or past activeSlots,
 * and the player inventory follows. The server builds the menu from the block entity, while the
 * client rebuilds it in fromNetwork from the sent position. A click reaches the same container
 * slot on both sides only when both hold the same scroll row, since every read and write goes
 * through the current offset.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Pallet storage menu: a window of up to 6 rows of 8 slots (0-47) over the container's active
 * slots, then the player inventory. Scrolling moves the window by whole rows; slots past the
 * active count stay empty and refuse items.
 */
public class MinerContainerMenu extends AbstractContainerMenu {
    private static final int COLUMNS = 8;
    private static final int VISIBLE_ROWS = 6;

    private final BlockPos pos;
    private final Container container;
    private final int activeSlots;
    private final int palletCount;
    /**
     * activeSlots capped at 8 x 6 = 48; 20 active slots give 20 window slots, 100 give 48.
     */
    private final int windowSlots;
    /**
     * Row of the container shown in the window's top row; only setScrollRow changes it, and it
     * clamps the value.
     */
    private int scrollRow = 0;

    public MinerContainerMenu(int id, Inventory inv, BlockPos pos, MinerContainerBlockEntity be) {
        this(id, inv, pos, be, be.getActiveSlots(), be.getPalletCount());
    }

    private MinerContainerMenu(int id, Inventory inv, BlockPos pos, Container container, int activeSlots, int palletCount) {
        super(ModMenus.MINER_CONTAINER.get(), id);
        this.pos = pos;
        this.container = container;
        this.activeSlots = activeSlots;
        this.palletCount = palletCount;
        this.windowSlots = Math.min(activeSlots, COLUMNS * VISIBLE_ROWS);

        // Every window slot goes through the one ScrollWindow; window slot i sits at column i % 8
        // and row i / 8.
        Container window = new ScrollWindow();
        for (int i = 0; i < windowSlots; i++) {
            addSlot(new Slot(window, i, 8 + (i % COLUMNS) * 18, 18 + (i / COLUMNS) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Rejects slots whose shifted index passes the active count: with 100 active
                    // slots scrolled to row 7 the offset is 56, so window slot 47 maps to 103 and
                    // placing fails.
                    return offset() + getContainerSlot() < activeSlots;
                }
            });
        }
        // The player inventory sits below the six window rows, starting at y 144, with indices
        // from 9 so the hotbar loop adds 0-8.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 144 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, 8 + col * 18, 202));
    }

    /**
     * The client reads the master position and takes the pallet layout from its synced copy of
     * the block entity; without one it gets a single empty pallet.
     */
    public static MinerContainerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        // Short or missing buffers give BlockPos.ZERO instead of failing on the 8-byte packed
        // position.
        BlockPos pos = buf != null && buf.readableBytes() >= 8 ? buf.readBlockPos() : BlockPos.ZERO;
        // Uses the client's synced copy of the block entity so the active slot and pallet counts
        // match the server's.
        if (inv.player.level().getBlockEntity(pos) instanceof MinerContainerBlockEntity be) {
            return new MinerContainerMenu(id, inv, pos, be);
        }
        int slots = MinerContainerBlockEntity.SLOTS_PER_PALLET;
        // Without a block entity the client gets one pallet: SLOTS_PER_PALLET empty slots, all of
        // them active.
        return new MinerContainerMenu(id, inv, pos, new SimpleContainer(slots), slots, 1);
    }

    public int getActiveSlots() { return activeSlots; }
    public int getPalletCount() { return palletCount; }
    /**
     * Rounds up to whole rows: 20 active slots give (20 + 7) / 8 = 3 rows.
     */
    public int getContainerRows() { return (activeSlots + COLUMNS - 1) / COLUMNS; }
    /**
     * Last top row that still fills the window: 100 active slots give 13 rows and a maximum of 13
     * - 6 = 7, while 6 rows or fewer give 0.
     */
    public int getMaxScrollRow() { return Math.max(0, getContainerRows() - VISIBLE_ROWS); }
    public boolean canScroll() { return getMaxScrollRow() > 0; }

    public void setScrollRow(int row) {
        // Clamps into 0..getMaxScrollRow(), so -3 becomes 0 and 50 becomes the maximum.
        this.scrollRow = Math.max(0, Math.min(row, getMaxScrollRow()));
    }

    private int offset() { return scrollRow * COLUMNS; }

    @Override
    public boolean stillValid(Player player) {
        // Defers to the wrapped container's own check, then requires the player to be within 8
        // blocks.
        return container.stillValid(player)
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Window items move to the player range from its end; player items go into the window
        // only, so they land in the rows currently in view and never in hidden rows.
        if (index < windowSlots) {
            if (!moveItemStackTo(stack, windowSlots, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, windowSlots, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }

    /**
     * The visible window onto the container, shifted by the scroll offset.
     */
    private class ScrollWindow implements Container {
        private int index(int slot) {
            int i = offset() + slot;
            // -1 marks a window slot past the active count; the methods below then read it as
            // empty and ignore writes to it.
            return i < activeSlots ? i : -1;
        }

        @Override public int getContainerSize() { return windowSlots; }
        /**
         * Reports emptiness of the whole container, not just the rows in view.
         */
        @Override public boolean isEmpty() { return container.isEmpty(); }
        @Override public ItemStack getItem(int slot) { int i = index(slot); return i < 0 ? ItemStack.EMPTY : container.getItem(i); }
        @Override public ItemStack removeItem(int slot, int amount) { int i = index(slot); return i < 0 ? ItemStack.EMPTY : container.removeItem(i, amount); }
        @Override public ItemStack removeItemNoUpdate(int slot) { int i = index(slot); return i < 0 ? ItemStack.EMPTY : container.removeItemNoUpdate(i); }
        @Override public void setItem(int slot, ItemStack stack) { int i = index(slot); if (i >= 0) container.setItem(i, stack); }
        @Override public void setChanged() { container.setChanged(); }
        @Override public boolean stillValid(Player player) { return container.stillValid(player); }
        @Override public void clearContent() { }
    }
}
