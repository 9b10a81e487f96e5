/*
 * Runs as a standalone `main` with four scenarios that check `RetiredVehicleData`. `capture`
 * should return an equal copy of a legacy save, unknown fields included. `capture` and `write`
 * should each hold copies that are unaffected by later changes. Repeated write/capture cycles
 * should keep exactly one capsule. Prefab saves should not be captured. The first failed check
 * throws `AssertionError`.
 */
package com.fenravan.iv.world.entity.vehicle;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Self-checks for no-loss legacy vehicle retirement. */
public final class RetiredVehicleDataSelfTest {
    public static void main(String[] args) {
        preservesUnknownStateAndInventory();
        captureAndWriteOwnTheirCopies();
        repeatedSavesDoNotNestCapsules();
        prefabsRemainActiveWhileEmptyLegacySavesArePreserved();
        System.out.println("RetiredVehicleDataSelfTest: 4 scenarios passed");
    }

    /**
     * Fixture legacy save with a non-empty `BlockStructure`, which makes it capturable. It also
     * carries unknown keys, a byte-array payload and `IsSimpleVehicle` set to false.
     */
    private static CompoundTag legacy() {
        CompoundTag saved = new CompoundTag();
        ListTag blocks = new ListTag();
        CompoundTag block = new CompoundTag();
        block.putString("unknown_mod_block_state", "door[open=true,facing=east]");
        block.putByteArray("unknown_inventory_payload", new byte[] { 4, 5, 6 });
        blocks.add(block);
        saved.put("BlockStructure", blocks);
        saved.putString("OwnerUUID_external_format", "do-not-rewrite");
        saved.putInt("FuelTicks", 723);
        saved.putBoolean("IsSimpleVehicle", false);
        return saved;
    }

    private static void preservesUnknownStateAndInventory() {
        CompoundTag original = legacy();
        require(original.equals(RetiredVehicleData.capture(original)),
            "all old and unknown fields preserved");
    }

    private static void captureAndWriteOwnTheirCopies() {
        CompoundTag original = legacy();
        CompoundTag snapshot = RetiredVehicleData.capture(original);
        // Changing the source after capture must leave the snapshot at 723.
        original.putInt("FuelTicks", 0);
        require(snapshot.getInt("FuelTicks") == 723, "capture must not retain caller mutation");
        CompoundTag saved = new CompoundTag();
        RetiredVehicleData.write(saved, snapshot);
        snapshot.putInt("FuelTicks", 1);
        require(RetiredVehicleData.capture(saved).getInt("FuelTicks") == 723,
            "write must own its copy");
    }

    /**
     * Each round stores the previous capture under `KEY` in a fresh tag and captures it again.
     * Because `capture` checks `KEY` first, it returns the stored inner payload instead of
     * wrapping the whole tag, so all 32 rounds yield the original unchanged.
     */
    private static void repeatedSavesDoNotNestCapsules() {
        CompoundTag original = legacy();
        CompoundTag recovery = RetiredVehicleData.capture(original);
        for (int i = 0; i < 32; i++) {
            CompoundTag saved = new CompoundTag();
            saved.putBoolean("IsSimpleVehicle", false);
            RetiredVehicleData.write(saved, recovery);
            recovery = RetiredVehicleData.capture(saved);
            require(original.equals(recovery), "reload must preserve exactly one original capsule");
            require(!recovery.contains(RetiredVehicleData.KEY), "capsules must not recursively grow");
        }
    }

    /**
     * An empty `BlockStructure` with `IsSimpleVehicle` true, and an empty tag, both capture as
     * null. Setting `IsSimpleVehicle` to false on the same empty-structure tag makes it
     * capturable.
     */
    private static void prefabsRemainActiveWhileEmptyLegacySavesArePreserved() {
        CompoundTag prefab = new CompoundTag();
        prefab.putBoolean("IsSimpleVehicle", true);
        prefab.put("BlockStructure", new ListTag());
        require(RetiredVehicleData.capture(prefab) == null,
            "empty prefab block metadata is not a legacy vehicle");
        require(RetiredVehicleData.capture(new CompoundTag()) == null,
            "old ordinary prefabs stay active");
        prefab.putBoolean("IsSimpleVehicle", false);
        require(RetiredVehicleData.capture(prefab) != null,
            "empty old block vehicle must not lose remaining inventory");
    }

    /**
     * Throws on the first failure, so later scenarios do not run and the success line is not
     * printed.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
