/*
 * Presents the main-hand gun's scope flag as one slot: on open a scope item is placed there if the
 * gun has one, and a listener writes whether the slot is filled back to the gun on the server. The
 * hotbar slot holding the gun cannot be picked up, and the menu closes once the main hand no
 * longer holds a gun.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.ScopeItem;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Fits or removes the scope of the gun in the main hand. Slot 0 holds the fitted scope, then the
 * player inventory 1-36. Putting a scope in the slot fits it (the item is used up), taking it
 * out removes it from the gun.
 */
public class GunScopeMenu extends AbstractContainerMenu {
    private final Player player;
    /**
     * Its contents only express fitted or not; the gun itself keeps just the flag set through
     * GunDataHelper.
     */
    private final SimpleContainer scopeSlot = new SimpleContainer(1);

    public GunScopeMenu(int containerId, Inventory playerInventory) {
        super(ModMenus.GUN_SCOPE.get(), containerId);
        this.player = playerInventory.player;
        // The slot is filled before the listener is added, so this initial fill does not call
        // setScope.
        if (GunDataHelper.hasScope(player.getMainHandItem())) {
            scopeSlot.setItem(0, new ItemStack(ModItems.SCOPE.get()));
        }
        scopeSlot.addListener(container -> {
            // Only the server writes the flag; any change, placing or taking, sets it to whether
            // the slot now holds an item.
            if (!player.level().isClientSide) {
                GunDataHelper.setScope(player.getMainHandItem(), !scopeSlot.getItem(0).isEmpty());
            }
        });

        addSlot(new Slot(scopeSlot, 0, 80, 20) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                // Only scope items are accepted, and the limit of one keeps a second scope from
                // being consumed into the same slot.
                return stack.getItem() instanceof ScopeItem;
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(playerInventory, col + row * 9 + 9, 8 + col * 18, 51 + row * 18));
        for (int col = 0; col < 9; ++col) {
            // The held gun stays in place while its scope is being changed.
            final boolean heldSlot = col == playerInventory.selected;
            addSlot(new Slot(playerInventory, col, 8 + col * 18, 109) {
                @Override
                public boolean mayPickup(Player p) {
                    return !heldSlot;
                }
            });
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Closes as soon as the main hand, which setScope writes to, no longer holds a gun.
        return player.getMainHandItem().getItem() instanceof GunItem;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        // Also checks mayPickup so shift-clicking the locked gun slot does nothing.
        if (!slot.hasItem() || !slot.mayPickup(player)) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        // The scope goes to player slots 1-36 from the hotbar end; any other item tries slot 0,
        // where mayPlace and the limit of one admit only a single scope.
        if (index == 0) {
            if (!moveItemStackTo(stack, 1, 37, true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, 1, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.set(ItemStack.EMPTY); else slot.setChanged();
        return original;
    }
}
