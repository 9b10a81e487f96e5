/*
 * Holds up to 27 stacks of surface fragments for a bulldozer, accepting only stacks the bridge
 * predicate recognises whose count fits both stack limits. Saved cargo passes through
 * loadSavedCargo and saveCargo. If the bridge is not READY, or a saved entry fails validation, the
 * raw tag is kept as a quarantined copy and the live slots are emptied. While quarantined,
 * canPlaceItem, setItem, addItem and canAddItem refuse items, and saveCargo writes the quarantined
 * tag back, so the stored cargo persists until a later load succeeds. refreshBridgeState moves
 * non-empty live cargo into quarantine once the bridge stops being READY.
 */
package com.fenravan.iv.world.earthmoving;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetLevelingBridge;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * Bulldozer-owned fragment escrow.
 */
public final class SurfaceFragmentCargo extends SimpleContainer {
    public static final int SLOT_COUNT = 27;
    /**
     * When non-null, holds either a copy of a rejected saved tag or the serialized live cargo
     * evicted by refreshBridgeState.
     */
    @Nullable private Tag quarantinedSavedCargo;

    public SurfaceFragmentCargo() { super(SLOT_COUNT); }

    /**
     * Identity comes from Objanim's shared predicate; Bulldozer must not restate
     * component markers or trust an arbitrary serialized registry key of its own.
     */
    public static boolean isCanonicalFragment(ItemStack stack) {
        return ObjanimSurfaceNetLevelingBridge.isCanonicalFragment(stack);
    }

    private boolean isBoundedCanonicalStack(ItemStack stack) {
        // The count must lie between 1 and the smaller of the item's own maximum and this
        // container's per-slot maximum.
        return stack != null && !stack.isEmpty() && isCanonicalFragment(stack)
                && stack.getCount() > 0
                && stack.getCount() <= Math.min(stack.getMaxStackSize(), getMaxStackSize(stack));
    }

    public boolean isQuarantined() { return quarantinedSavedCargo != null; }

    /**
     * Loading is transactional: cargo is staged only after the bridge is ready and
     * every entry is a bounded canonical fragment. Any mismatch quarantines a copy
     * of the source tag.
     */
    public void loadSavedCargo(@Nullable Tag rawCargo, HolderLookup.Provider registries) {
        // Clearing first ensures that a null, failed or quarantined load never leaves earlier
        // contents in the slots.
        super.clearContent();
        quarantinedSavedCargo = null;
        // Null input leaves an empty container that is not quarantined.
        if (rawCargo == null) return;
        if (ObjanimSurfaceNetLevelingBridge.availability()
                != ObjanimSurfaceNetLevelingBridge.Availability.READY
                || !tryRehydrate(rawCargo, registries)) {
            quarantineSavedCargo(rawCargo);
        }
    }

    public void quarantineSavedCargo(@Nullable Tag rawCargo) {
        super.clearContent();
        // Tag.copy is a deep copy, so later changes to the caller's tag cannot alter the
        // quarantined data.
        quarantinedSavedCargo = rawCargo == null ? null : rawCargo.copy();
    }

    public void refreshBridgeState(HolderLookup.Provider registries) {
        ObjanimSurfaceNetLevelingBridge.Availability availability =
                ObjanimSurfaceNetLevelingBridge.availability();
        // Quarantine already in place is kept as is. An empty container is never quarantined here,
        // even when the bridge is not READY.
        if (quarantinedSavedCargo != null) return;
        if (availability != ObjanimSurfaceNetLevelingBridge.Availability.READY && !isEmpty()) {
            quarantinedSavedCargo = serializeCanonical(registries);
            super.clearContent();
        }
    }

    public Tag saveCargo(HolderLookup.Provider registries) {
        refreshBridgeState(registries);
        // Returns a copy so that the caller cannot mutate the stored quarantine.
        return quarantinedSavedCargo != null ? quarantinedSavedCargo.copy() : serializeCanonical(registries);
    }

    @Override
    public boolean canPlaceItem(int slot, ItemStack stack) {
        return quarantinedSavedCargo == null
                && ObjanimSurfaceNetLevelingBridge.availability()
                == ObjanimSurfaceNetLevelingBridge.Availability.READY
                && slot >= 0 && slot < SLOT_COUNT && isBoundedCanonicalStack(stack);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (quarantinedSavedCargo != null || slot < 0 || slot >= SLOT_COUNT) return;
        // A null or empty stack clears the slot. An invalid non-empty stack is ignored, and the
        // slot keeps its previous contents.
        if (stack == null || stack.isEmpty() || isBoundedCanonicalStack(stack)) {
            super.setItem(slot, stack == null ? ItemStack.EMPTY : stack);
        }
    }

    @Override
    public ItemStack addItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        // The returned copy is the unaccepted remainder, so on rejection the caller keeps the
        // whole stack.
        if (quarantinedSavedCargo != null || !isBoundedCanonicalStack(stack)) return stack.copy();
        return super.addItem(stack);
    }

    @Override public boolean canAddItem(ItemStack stack) {
        return quarantinedSavedCargo == null && isBoundedCanonicalStack(stack) && super.canAddItem(stack);
    }

    private boolean tryRehydrate(Tag rawCargo, HolderLookup.Provider registries) {
        // Rejects anything that is not a list, a list of more than 27 entries, or a call without
        // registries.
        if (!(rawCargo instanceof ListTag list) || list.size() > SLOT_COUNT || registries == null) {
            return false;
        }
        ItemStack[] staged = new ItemStack[SLOT_COUNT];
        boolean[] occupied = new boolean[SLOT_COUNT];
        Arrays.fill(staged, ItemStack.EMPTY);
        for (Tag tag : list) {
            // Each entry needs an int Slot tag. A second entry for the same slot (two entries for
            // slot 3, say) rejects the whole load.
            if (!(tag instanceof CompoundTag entry) || !entry.contains("Slot", Tag.TAG_INT)) return false;
            int slot = entry.getInt("Slot");
            if (slot < 0 || slot >= SLOT_COUNT || occupied[slot]) return false;
            // A stack that fails to parse becomes EMPTY, fails the bounded check and aborts the
            // load.
            ItemStack stack = ItemStack.parse(registries, entry).orElse(ItemStack.EMPTY);
            if (!isBoundedCanonicalStack(stack)) return false;
            occupied[slot] = true;
            staged[slot] = stack;
        }
        // Re-check the bridge before committing the staged stacks.
        if (ObjanimSurfaceNetLevelingBridge.availability()
                != ObjanimSurfaceNetLevelingBridge.Availability.READY) return false;
        // Slots are written only after every entry has been validated. On any earlier false, the
        // caller quarantines the raw tag and the already-cleared container stays empty.
        super.clearContent();
        for (int slot = 0; slot < staged.length; slot++) {
            if (!staged[slot].isEmpty()) super.setItem(slot, staged[slot]);
        }
        return true;
    }

    /**
     * Writes only non-empty slots, each tagged with its index, which is the format tryRehydrate
     * reads back.
     */
    private ListTag serializeCanonical(HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = super.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag tag = new CompoundTag();
                tag.putInt("Slot", slot);
                list.add(stack.save(registries, tag));
            }
        }
        return list;
    }
}
