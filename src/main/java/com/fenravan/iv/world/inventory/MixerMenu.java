/*
 * Links the player's inventory to a mixer block entity's three-slot item handler: flour, water
 * bucket or potion, and an output slot that accepts no placing. Slot order is fixed as 0–26 main
 * inventory, 27–35 hotbar and 36–38 mixer, and quickMoveStack routes shift-clicks by those
 * indices. If no mixer is at the position, three slots over a local container keep the same order
 * and filters, so the indices stay valid. getBlockEntity looks the mixer up again on each call.
 */
package com.fenravan.iv.world.inventory;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.world.level.block.entity.MixerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class MixerMenu extends AbstractContainerMenu {

    private final BlockPos pos;
    private final Level level;

    public MixerMenu(int id, Inventory playerInv, BlockPos pos) {
        super(ModMenus.MIXER.get(), id);
        this.pos = pos;
        this.level = playerInv.player.level();

        // Player inventory slots (main inventory - 3 rows of 9)
        int invX = 9, invY = 83;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9–35 become menu slots 0–26; for example, row 2, col 8 is
                // inventory index 35 at (153, 119).
                this.addSlot(new Slot(playerInv, col + row * 9 + 9, invX + col * 18, invY + row * 18));
            }
        }

        // Player inventory slots (hotbar)
        for (int col = 0; col < 9; col++) {
            // Hotbar indices 0–8 become menu slots 27–35 at y = 141.
            this.addSlot(new Slot(playerInv, col, invX + col * 18, invY + 58));
        }

        // Mixer inventory slots
        int mixerX = 194;
        if (level.getBlockEntity(pos) instanceof MixerBlockEntity mixer) {
            // Flour slot (top)
            this.addSlot(new net.neoforged.neoforge.items.SlotItemHandler(mixer.getInventory(), 0, mixerX, 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() == ModItems.FLOUR.get();
                }
            });
            // Bucket slot (middle)
            this.addSlot(new net.neoforged.neoforge.items.SlotItemHandler(mixer.getInventory(), 1, mixerX, 42) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() == net.minecraft.world.item.Items.WATER_BUCKET
                            || stack.getItem() == net.minecraft.world.item.Items.POTION;
                }
            });
            // Output slot (bottom)
            this.addSlot(new net.neoforged.neoforge.items.SlotItemHandler(mixer.getInventory(), 2, mixerX, 64) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false; // Output slot
                }
            });
        } else {
            // Fallback if BlockEntity not found
            net.minecraft.world.SimpleContainer dummyContainer = new net.minecraft.world.SimpleContainer(3);
            // The filters repeat those above, so slot behaviour matches on either path.
            this.addSlot(new Slot(dummyContainer, 0, mixerX, 20) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() == ModItems.FLOUR.get();
                }
            });
            this.addSlot(new Slot(dummyContainer, 1, mixerX, 42) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return stack.getItem() == net.minecraft.world.item.Items.WATER_BUCKET
                            || stack.getItem() == net.minecraft.world.item.Items.POTION;
                }
            });
            this.addSlot(new Slot(dummyContainer, 2, mixerX, 64) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return false; // Output slot
                }
            });
        }
    }

    public static MixerMenu fromNetwork(int id, Inventory inv, FriendlyByteBuf buf) {
        BlockPos p;
        try {
            // Needs at least 8 readable bytes, the size of the packed position long; otherwise
            // BlockPos.ZERO is used.
            if (buf != null && buf.readableBytes() >= 8) {
                p = buf.readBlockPos();
            } else {
                p = BlockPos.ZERO;
            }
        } catch (IndexOutOfBoundsException ignored) {
            p = BlockPos.ZERO;
        }
        return new MixerMenu(id, inv, p);
    }

    @Override
    public boolean stillValid(Player player) {
        // Stays open while a mixer block entity exists at pos, with no distance check.
        return player.level().getBlockEntity(pos) instanceof MixerBlockEntity;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack itemstack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            // The copy taken before moving is returned when something moved; EMPTY signals that
            // nothing did.
            itemstack = slotStack.copy();
            
            // Handle quick move between player inventory and mixer slots
            if (index >= 36 && index < 39) {
                // From mixer inventory to player inventory
                if (!this.moveItemStackTo(slotStack, 0, 36, true)) {
                    // Reached when menu slots 0–35 had no room; because reverse is true,
                    // moveItemStackTo tries them from slot 35 downward.
                    return ItemStack.EMPTY;
                }
            } else {
                // From player inventory to mixer inventory
                if (slotStack.getItem() == ModItems.FLOUR.get()) {
                    // Flour may only go to slot 36, and water buckets or potions only to slot 37.
                    if (!this.moveItemStackTo(slotStack, 36, 37, false)) {
                        return ItemStack.EMPTY;
                    }
                } else if (slotStack.getItem() == net.minecraft.world.item.Items.WATER_BUCKET
                        || slotStack.getItem() == net.minecraft.world.item.Items.POTION) {
                    if (!this.moveItemStackTo(slotStack, 37, 38, false)) {
                        return ItemStack.EMPTY;
                    }
                } else {
                    // Any other item from the player's side is refused, since no mixer slot
                    // accepts it.
                    return ItemStack.EMPTY;
                }
            }
            
            // moveItemStackTo shrinks slotStack in place, so an emptied source slot is cleared and
            // a partly moved one is marked changed.
            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }
        }
        return itemstack;
    }

    public MixerBlockEntity getBlockEntity() {
        if (level.getBlockEntity(pos) instanceof MixerBlockEntity mixer) {
            return mixer;
        }
        // Null when no mixer is at pos, so callers must check before use.
        return null;
    }
}
