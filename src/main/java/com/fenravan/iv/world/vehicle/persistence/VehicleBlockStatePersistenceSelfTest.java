/*
 * Checks that vehicle block states survive NBT persistence with every property intact, running
 * five scenarios in sequence from main after the vanilla registries are booted. Each scenario
 * builds block entries by hand or through a full vehicle save, passes them to the serializer and
 * throws AssertionError on the first mismatch, so the closing message prints only when all five
 * pass. propertyStates supplies three vanilla states whose properties differ from their defaults,
 * and vehicleFixture places them in a vehicle whose pivot is set by hand.
 */
package com.fenravan.iv.world.vehicle.persistence;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.data.VehicleData;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.neoforged.fml.loading.LoadingModList;

import org.joml.Vector3d;

/**
 * Standalone regression test for vehicle block-state persistence.
 *
 * <p>The test boots vanilla registries, creating an empty loading-mod list first if none
 * exists, and uses vanilla blocks with non-default properties. Full-state serialization
 * and identity validation remain generic and inspect no block-specific fields.</p>
 */
public final class VehicleBlockStatePersistenceSelfTest {

    public static void main(String[] args) {
        // An empty mod list is created only when none is loaded, so the bootstrap below has one to
        // read and an existing list is left in place.
        if (LoadingModList.get() == null) {
            LoadingModList.of(List.of(), List.of(), List.of(), List.of(), Map.of());
        }
        // Version detection and bootstrap run before any scenario, since every scenario reads
        // vanilla blocks and the block registry.
        SharedConstants.tryDetectVersion();
        Bootstrap.bootStrap();

        modernStatesRetainProperties();
        legacyIdsRemainReadable();
        stateOnlyEntriesRemainReadable();
        completeVehicleRetainsStatesAndPivot();
        unknownIdentityRejectsPartialRestore();
        System.out.println("VehicleBlockStatePersistenceSelfTest: 5 scenarios passed");
    }

    /**
     * Every state here sets several properties away from the block's default, so a restore that
     * kept only the block ID would fail the identity check; index 2 is the repeater.
     */
    private static List<BlockState> propertyStates() {
        return List.of(
                Blocks.OAK_DOOR.defaultBlockState()
                        .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                        .setValue(DoorBlock.OPEN, true)
                        .setValue(DoorBlock.FACING, Direction.EAST)
                        .setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT)
                        .setValue(DoorBlock.POWERED, true),
                Blocks.OAK_SLAB.defaultBlockState()
                        .setValue(SlabBlock.TYPE, SlabType.TOP)
                        .setValue(SlabBlock.WATERLOGGED, true),
                Blocks.REPEATER.defaultBlockState()
                        .setValue(RepeaterBlock.FACING, Direction.WEST)
                        .setValue(RepeaterBlock.DELAY, 4)
                        .setValue(RepeaterBlock.POWERED, true)
                        .setValue(RepeaterBlock.LOCKED, true));
    }

    private static void modernStatesRetainProperties() {
        for (BlockState expected : propertyStates()) {
            CompoundTag entry = new CompoundTag();
            entry.put("state", NbtUtils.writeBlockState(expected));
            // The legacy ID names a different block on purpose: the result can equal the door,
            // slab or repeater only if the full state tag takes precedence.
            entry.putString("block", "minecraft:stone");

            same(expected, VehicleNBTSerializer.deserializeBlockState(entry));
        }
    }

    private static void legacyIdsRemainReadable() {
        CompoundTag entry = new CompoundTag();
        entry.putString("block", "minecraft:oak_slab");
        // With no state tag at all, the entry resolves to the default state of the named block.
        same(Blocks.OAK_SLAB.defaultBlockState(), VehicleNBTSerializer.deserializeBlockState(entry));

        // An empty state tag falls back to the legacy block ID.
        entry.put("state", new CompoundTag());
        same(Blocks.OAK_SLAB.defaultBlockState(), VehicleNBTSerializer.deserializeBlockState(entry));
    }

    private static void stateOnlyEntriesRemainReadable() {
        BlockState expected = propertyStates().get(2);
        CompoundTag entry = new CompoundTag();
        // No legacy block key is written, showing the state tag alone is enough.
        entry.put("state", NbtUtils.writeBlockState(expected));

        same(expected, VehicleNBTSerializer.deserializeBlockState(entry));
    }

    private static VehicleData vehicleFixture() {
        VehicleData data = new VehicleData(
                UUID.randomUUID(),
                "State regression",
                new Vector3d(800.0, 95.0, -200.0),
                EngineType.CAR);

        List<BlockState> states = propertyStates();
        for (int i = 0; i < states.size(); i++) {
            // Places the three states at x 100, 101 and 102 on y 64, z 203.
            data.getChunkManager().addBlock(new BlockPos(100 + i, 64, 203), states.get(i));
        }
        // finalizeBlocks runs once after every block is added; the hand-set pivot below replaces
        // whatever center it computes.
        data.getChunkManager().finalizeBlocks();

        // Prove that persistence uses the detached chunk-local pivot rather than a world transform.
        data.getTransform().setCenterCoord(new Vector3d(100.25, 63.5, 202.75));
        return data;
    }

    private static void completeVehicleRetainsStatesAndPivot() {
        VehicleData original = vehicleFixture();
        VehicleData restored = VehicleNBTSerializer.nbtToVehicleData(
                VehicleNBTSerializer.vehicleDataToNBT(original));

        if (restored == null) {
            throw new AssertionError("Valid vehicle did not restore");
        }

        // Each saved position must map to the very same state instance after the round trip, and
        // the pivot (100.25, 63.5, 202.75) survives only because the loader applies the stored
        // pivot after rebuilding the blocks.
        original.getChunkManager().getAllBlockStates().forEach((position, expected) ->
                same(expected, restored.getChunkManager().getBlockState(position)));

        equal(original.getTransform().getPosition(), restored.getTransform().getPosition());
        equal(original.getTransform().getCenterCoord(), restored.getTransform().getCenterCoord());
    }

    private static void unknownIdentityRejectsPartialRestore() {
        CompoundTag entry = new CompoundTag();
        CompoundTag state = new CompoundTag();
        // The full state names an unregistered block while the legacy key names stone, so falling
        // back to stone would be the wrong outcome.
        state.putString("Name", "missing_mod:unavailable_vehicle_block");
        entry.put("state", state);
        entry.putString("block", "minecraft:stone");

        try {
            VehicleNBTSerializer.deserializeBlockState(entry);
            // AssertionError is not an IllegalArgumentException, so this escapes the catch and
            // fails the test.
            throw new AssertionError("Unknown full state silently became a fallback block");
        } catch (IllegalArgumentException expected) {
            CompoundTag saved = VehicleNBTSerializer.vehicleDataToNBT(vehicleFixture());
            // The list returned is the one held inside saved, so appending the bad entry alters
            // saved itself; the loader must then reject the whole vehicle and return null.
            saved.getCompound("blockStructure").getList("blocks", Tag.TAG_COMPOUND).add(entry);

            if (VehicleNBTSerializer.nbtToVehicleData(saved) != null) {
                throw new AssertionError("Corrupt vehicle returned partially restored geometry");
            }
        }
    }

    private static void same(BlockState expected, BlockState actual) {
        // Reference comparison is enough because vanilla keeps one shared BlockState instance for
        // each block and property combination.
        if (expected != actual) {
            throw new AssertionError(expected + " != " + actual);
        }
    }

    private static void equal(Object expected, Object actual) {
        // Used for vectors, which compare by value; expected must not be null.
        if (!expected.equals(actual)) {
            throw new AssertionError(expected + " != " + actual);
        }
    }
}
