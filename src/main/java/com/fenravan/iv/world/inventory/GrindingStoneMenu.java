/*
 * Builds the grinding stone menu from a position, looking up the block entity in the player's
 * level on whichever side it runs. The player inventory takes menu indices 0-35 and the stone's
 * input handler index 36. Shift-clicking sends player items to the input and the input back to the
 * player, and the menu stays valid only while the block entity is found and the player is within 8
 * blocks.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.GrindingStoneBlockEntity;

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
 * Grinding stone menu: player 0-35, then the single input slot (36). Progress is read straight
 * from the synced block entity.
 */
public class GrindingStoneMenu extends AbstractContainerMenu {
    public final BlockPos pos;
    /**
     * Kept so getBlockEntity can look the block up again at any time in the player's current
     * level.
     */
    private final Player player;

    public GrindingStoneMenu(int id, Inventory inv, BlockPos pos) {
        super(ModMenus.GRINDING_STONE.get(), id);
        this.pos = pos;
        this.player = inv.player;

        // Inventory indices start at 9, skipping the hotbar's 0-8, which the next loop adds.
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, 82 + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(inv, col, 8 + col * 18, 140));

        GrindingStoneBlockEntity be = getBlockEntity();
        // A one-slot placeholder keeps the slot count equal when the block entity is not loaded.
        IItemHandler input = be != null ? be.getInventory() : new ItemStackHandler(1);
        // Added after all 36 player slots so its menu index is 36, which quickMoveStack relies on.
        addSlot(new SlotItemHandler(input, 0, 193, 34));
    }

    public GrindingStoneBlockEntity getBlockEntity() {
        // Returns null whenever the position holds anything other than a grinding stone block
        // entity.
        return player.level().getBlockEntity(pos) instanceof GrindingStoneBlockEntity be ? be : null;
    }

    @Override
    public boolean stillValid(Player player) {
        // Has no client shortcut, so both sides run the same block entity and distance test.
        return getBlockEntity() != null
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // Player items (0-35) may only go into slot 36; the input goes back to the player range
        // filling from its end, hotbar first.
        if (index < 36) {
            if (!moveItemStackTo(stack, 36, 37, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 36, true)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
