package com.fenravan.iv.world.energy;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.item.FuseItem;

import java.util.function.Consumer;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;

/**
 * A row of fuse slots that accepts either main fuses or the other kind,
 * one fuse per slot.
 */
public final class FuseRack {

    private final NonNullList<ItemStack> fuses;
    private final int slots;
    private final boolean mainFuses;

    public FuseRack(int slots, boolean mainFuses) {
        this.slots = slots;
        this.mainFuses = mainFuses;
        this.fuses = NonNullList.withSize(slots, ItemStack.EMPTY);
    }

    public int getSlots() {
        return slots;
    }

    public NonNullList<ItemStack> getStacks() {
        return fuses;
    }

    public ItemStack get(int slot) {
        // Out-of-range slots read as empty rather than throwing.
        return slot >= 0 && slot < slots ? fuses.get(slot) : ItemStack.EMPTY;
    }

    public boolean accepts(ItemStack stack) {
        // Main and ordinary fuses are not interchangeable; a rack takes one kind only.
        return stack.getItem() instanceof FuseItem fuse
                && fuse.isMainFuse() == mainFuses;
    }

    /** Summed rating of the seated fuses. */
    public int ratingWatts() {
        int total = 0;
        for (int i = 0; i < slots; i++) {
            // Blown fuses and other items are not FuseItem, so they add no rating.
            if (fuses.get(i).getItem() instanceof FuseItem fuse) {
                total += fuse.getRatingWatts();
            }
        }
        return total;
    }

    /** Whether any slot holds a stack at all. */
    public boolean hasAny() {
        for (int i = 0; i < slots; i++) {
            // Unlike the rating, this counts blown fuses too, since any stack occupies the slot.
            if (!fuses.get(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** First slot holding no fuse, or -1. */
    public int firstInsertableSlot() {
        for (int i = 0; i < slots; i++) {
            // A slot with a blown fuse counts as insertable; interact hands the blown one back
            // when seating.
            if (!(fuses.get(i).getItem() instanceof FuseItem)) {
                return i;
            }
        }
        return -1;
    }

    /** Replace the lowest-rated fuse with a blown one. */
    public boolean blowWeakest() {
        int weakest = -1;
        int weakestRating = Integer.MAX_VALUE;
        for (int i = 0; i < slots; i++) {
            // Strict less-than means the earliest slot wins a tie between equal ratings.
            if (fuses.get(i).getItem() instanceof FuseItem fuse
                    && fuse.getRatingWatts() < weakestRating) {
                weakestRating = fuse.getRatingWatts();
                weakest = i;
            }
        }
        if (weakest < 0) {
            return false;
        }
        // The fuse is swapped for a blown one, not removed, so the slot stays occupied until
        // emptied.
        fuses.set(weakest, new ItemStack(ModItems.BLOWN_FUSE.get()));
        return true;
    }

    /**
     * Slot click logic: take out what is seated, or seat one fuse from the
     * held stack.
     *
     * @param held what the cursor carries
     * @param out  receives the stack pushed back to the player
     * @return whether anything changed
     */
    public boolean interact(int slot, ItemStack held, Consumer<ItemStack> out) {
        if (slot < 0 || slot >= slots) {
            return false;
        }
        ItemStack present = fuses.get(slot);
        // An empty hand takes the slot's stack, blown or not.
        if (held.isEmpty()) {
            if (present.isEmpty()) {
                return false;
            }
            out.accept(present.copy());
            fuses.set(slot, ItemStack.EMPTY);
            return true;
        }
        if (!accepts(held)) {
            return false;
        }
        // A working fuse is never swapped out by clicking with another one; it must be removed
        // first.
        if (present.getItem() instanceof FuseItem) {
            return false;
        }
        if (!present.isEmpty()) {
            out.accept(present.copy());
        }
        // split(1) takes a single fuse out of the held stack, shrinking it in place.
        fuses.set(slot, held.split(1));
        return true;
    }

    public void save(CompoundTag tag, HolderLookup.Provider provider) {
        ContainerHelper.saveAllItems(tag, fuses, true, provider);
    }

    public void load(CompoundTag tag, HolderLookup.Provider provider) {
        // Clearing first empties slots that the tag leaves out, so stale fuses do not survive a
        // load.
        fuses.clear();
        ContainerHelper.loadAllItems(tag, fuses, provider);
    }
}
