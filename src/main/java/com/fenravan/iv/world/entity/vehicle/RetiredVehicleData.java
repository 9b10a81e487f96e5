package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;

/** Pure persistence policy for vehicle schema retirement. */
public final class RetiredVehicleData {
    public static final String KEY = "RetiredBlockVehicleData";

    private RetiredVehicleData() {
    }

    public static CompoundTag capture(CompoundTag saved) {
        // An existing capsule is returned unwrapped so repeated saves never nest capsules inside
        // each other.
        if (saved.contains(KEY, 10)) return saved.getCompound(KEY).copy();
        // Tag type 9 is a list and 10 a compound; only a non-empty block list marks a legacy
        // vehicle by itself.
        if (saved.contains("BlockStructure", 9) && !saved.getList("BlockStructure", 10).isEmpty()) {
            return saved.copy();
        }
        // An explicit IsSimpleVehicle of false marks a legacy vehicle even with an empty block
        // list; a missing flag does not.
        if (saved.contains("IsSimpleVehicle", 1) && !saved.getBoolean("IsSimpleVehicle")) {
            return saved.copy();
        }
        return null;
    }

    /** Stores a copy of the recovery payload under KEY, if present. */
    public static void write(CompoundTag saved, CompoundTag recovery) {
        // Storing a copy means later changes to the recovery tag cannot alter what is saved.
        if (recovery != null) saved.put(KEY, recovery.copy());
    }
}
