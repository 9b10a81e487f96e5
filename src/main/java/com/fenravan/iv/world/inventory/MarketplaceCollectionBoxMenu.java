/*
 * Wraps the collection box so its 27 slots can be moved like a chest's. On the server the box
 * slots sit over the block entity's own handler, on the client over a fresh 27-slot handler that
 * receives the server's slot sync. Shift-clicking moves stacks between box and player, and the
 * server closes the menu once the block entity is gone or the player is more than 8 blocks away.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Chest-like menu over a collection box: box slots 0-26, then the player inventory 27-62. The
 * client works on a placeholder of the same size that the server keeps in sync.
 */
public class MarketplaceCollectionBoxMenu extends AbstractContainerMenu {
    private static final int BOX_SLOTS = 27;

    private final BlockPos pos;

    public MarketplaceCollectionBoxMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.MARKETPLACE_COLLECTION_BOX.get(), id);
        this.pos = pos;
        // Only the server uses the block entity's handler even if the client has one at pos; if
        // the server finds no collection box there it also gets a fresh handler, so items put in
        // are not stored in any box.
        IItemHandler box = !inv.player.level().isClientSide
                && inv.player.level().getBlockEntity(pos) instanceof MarketplaceCollectionBoxBlockEntity be
                ? be.getInventory() : new ItemStackHandler(BOX_SLOTS);
        for (int i = 0; i < BOX_SLOTS; i++) {
            // Box slot i sits at column i % 9 and row i / 9; slot 20 lands at x 8 + 2 * 18 = 44, y
            // 18 + 2 * 18 = 54.
            addSlot(new SlotItemHandler(box, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        }
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 84 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, 8 + col * 18, 142));
    }

    @Override
    public boolean stillValid(Player player) {
        // The client always answers true; the server alone decides when to close.
        if (player.level().isClientSide) return true;
        return player.level().getBlockEntity(pos) instanceof MarketplaceCollectionBoxBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Box items go to player slots 27-62 from the end, hotbar first; player items fill the box
        // from slot 0 up.
        if (index < BOX_SLOTS) {
            if (!moveItemStackTo(stack, BOX_SLOTS, this.slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, BOX_SLOTS, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
