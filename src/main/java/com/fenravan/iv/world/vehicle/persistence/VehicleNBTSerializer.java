/*
 * Converts a VehicleData to a CompoundTag and back. vehicleDataToNBT writes identity, timestamps,
 * transform and pivot, then the block structure, physics and engine sections, then block entities,
 * container inventories and the driver seat; nbtToVehicleData reads them back in a fixed order and
 * returns null if any step throws. Each saved block carries both its full state and its block ID,
 * and deserializeBlockState prefers the state, falls back to the ID and rejects unregistered
 * names. deserializeBlockStructure turns any block failure into IllegalArgumentException, so a
 * vehicle loads with all of its blocks or not at all. Both directions first bind the server's live
 * registries when a server is running.
 */
package com.fenravan.iv.world.vehicle.persistence;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;

import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serializes and deserializes vehicle data to/from NBT tags
 */
public class VehicleNBTSerializer {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleNBTSerializer.class);

    // NBT keys
    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_OWNER = "ownerUUID";
    private static final String KEY_DRIVER = "driverUUID";
    private static final String KEY_ENGINE_TYPE = "engineType";
    private static final String KEY_CREATED_TIME = "createdTime";
    private static final String KEY_LAST_SAVED = "lastSaved";

    // Transform
    private static final String KEY_POSITION = "position";
    private static final String KEY_ROTATION = "rotation";
    private static final String KEY_VELOCITY = "velocity";
    private static final String KEY_ANGULAR_VELOCITY = "angularVelocity";

    // Block structure
    private static final String KEY_BLOCK_STRUCTURE = "blockStructure";
    private static final String KEY_BLOCK_COUNT = "blockCount";
    private static final String KEY_BLOCKS = "blocks";

    // Physics
    private static final String KEY_PHYSICS = "physicsData";
    private static final String KEY_MASS = "mass";
    private static final String KEY_CENTER_OF_MASS = "centerOfMass";

    // Engine
    private static final String KEY_ENGINE = "engineData";
    private static final String KEY_FUEL_LEVEL = "fuelLevel";
    private static final String KEY_ENGINE_BLOCK_POS = "engineBlockPos";

    /**
     * Save vehicle data to NBT
     */
    public static CompoundTag vehicleDataToNBT(VehicleData vehicleData) {
        CompoundTag tag = new CompoundTag();

        // Bind the live registries before item data is written.
        bindLiveRegistries(vehicleData);

        // Basic info
        tag.putString(KEY_ID, vehicleData.getId().toString());
        // Read back with EngineType.valueOf; a string matching no constant loads as CAR.
        tag.putString(KEY_NAME, vehicleData.getName());
        tag.putString(KEY_ENGINE_TYPE, vehicleData.getEngineType().toString());

        if (vehicleData.getOwnerUUID() != null) {
            tag.putString(KEY_OWNER, vehicleData.getOwnerUUID().toString());
        }
        if (vehicleData.getDriverUUID() != null) {
            tag.putString(KEY_DRIVER, vehicleData.getDriverUUID().toString());
        }

        // createdTime round-trips through VehicleCreationTime on load, while lastSaved is the
        // wall-clock time of this call.
        tag.putLong(KEY_CREATED_TIME, vehicleData.getCreatedTime());
        tag.putLong(KEY_LAST_SAVED, System.currentTimeMillis());

        tag.put(KEY_POSITION, serializeVector3d(vehicleData.getTransform().getPosition()));
        tag.put(KEY_ROTATION, serializeQuaternion(vehicleData.getTransform().getRotation()));
        tag.put(KEY_VELOCITY, serializeVector3d(vehicleData.getTransform().getVelocity()));
        tag.put(KEY_ANGULAR_VELOCITY, serializeVector3d(vehicleData.getTransform().getAngularVelocity()));
        // The pivot is also stored at the top level, outside the block structure; on load it is
        // applied after the blocks are rebuilt, so it replaces the center that finalizeBlocks
        // recomputes.
        tag.put("sectionLocalPivot",
                serializeVector3d(new Vector3d(vehicleData.getTransform().getCenterCoord())));

        // Block structure
        tag.put(KEY_BLOCK_STRUCTURE, serializeBlockStructure(vehicleData));

        // Physics data
        tag.put(KEY_PHYSICS, serializePhysicsData(vehicleData));

        // Engine data
        tag.put(KEY_ENGINE, serializeEngineData(vehicleData));

        // Block entity data keyed by position, and saved container inventories keyed by name.
        ListTag blockEntities = new ListTag();
        vehicleData.getAllBlockEntityData().forEach((position, data) -> {
            CompoundTag entry = new CompoundTag();
            // Positions are packed with BlockPos.asLong and unpacked with BlockPos.of on load.
            entry.putLong("position", position.asLong());
            entry.put("data", data);
            blockEntities.add(entry);
        });
        tag.put("sectionBlockEntities", blockEntities);

        ListTag containers = new ListTag();
        // Container inventories are keyed by string and handed back through
        // restoreContainerInventory on load.
        vehicleData.getSavedContainerInventories().forEach((key, data) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString("key", key);
            entry.put("data", data);
            containers.add(entry);
        });
        tag.put("sectionContainers", containers);

        // Written only when set; the loader restores it only when the key exists.
        if (vehicleData.getDriverSeatBlockPos() != null) {
            tag.putLong("driverSeatPos", vehicleData.getDriverSeatBlockPos().asLong());
        }

        LOGGER.debug("Serialized vehicle {} to NBT", vehicleData.getName());
        return tag;
    }

    /**
     * Load vehicle data from NBT
     */
    public static VehicleData nbtToVehicleData(CompoundTag tag) {
        // Any exception anywhere below, such as a missing or malformed id that makes
        // UUID.fromString throw, ends in a logged error and a null result.
        try {
            UUID id = UUID.fromString(tag.getString(KEY_ID));
            String name = tag.getString(KEY_NAME);

            // Parse engine type with safe default
            EngineType engineType;
            // A missing or unknown engine type is logged and loaded as CAR instead of failing the
            // whole vehicle.
            try {
                engineType = EngineType.valueOf(tag.getString(KEY_ENGINE_TYPE));
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Unknown EngineType in NBT: '{}', defaulting to CAR", tag.getString(KEY_ENGINE_TYPE));
                engineType = EngineType.CAR;
            }

            Vector3d position = deserializeVector3d(tag.getCompound(KEY_POSITION));
            // The type check means a missing createdTime, or one stored as another tag type, is
            // replaced by the current time.
            long createdTime = VehicleCreationTime.restore(
                    tag.contains(KEY_CREATED_TIME, Tag.TAG_LONG),
                    tag.getLong(KEY_CREATED_TIME));

            VehicleData vehicleData = new VehicleData(id, name, position, engineType, createdTime);
            // Registries are bound before any inventory or block-entity data is restored below.
            bindLiveRegistries(vehicleData);

            // Set UUIDs
            if (tag.contains(KEY_OWNER)) {
                // Owner and driver are optional; a present but malformed UUID string throws and
                // the whole load returns null.
                vehicleData.setOwnerUUID(UUID.fromString(tag.getString(KEY_OWNER)));
            }
            if (tag.contains(KEY_DRIVER)) {
                vehicleData.setDriverUUID(UUID.fromString(tag.getString(KEY_DRIVER)));
            }

            // Restore transform
            if (tag.contains(KEY_ROTATION)) {
                CompoundTag rotTag = tag.getCompound(KEY_ROTATION);
                // Check if it's quaternion (has 'w' component)
                if (rotTag.contains("w")) {
                    Quaterniond quat = deserializeQuaternion(rotTag);
                    vehicleData.getTransform().setRotation(quat);
                } else {
                    // Backward compatibility: convert Euler to quaternion
                    vehicleData.getTransform().setRotationFromEuler(deserializeVector3d(rotTag));
                }
            }
            if (tag.contains(KEY_VELOCITY)) {
                vehicleData.getTransform().setVelocity(deserializeVector3d(tag.getCompound(KEY_VELOCITY)));
            }
            if (tag.contains(KEY_ANGULAR_VELOCITY)) {
                vehicleData.getTransform().setAngularVelocity(deserializeVector3d(tag.getCompound(KEY_ANGULAR_VELOCITY)));
            }

            // Restore physics data
            if (tag.contains(KEY_PHYSICS)) {
                // Physics, engine, block structure and then the stored pivot are applied in this
                // order; the pivot must come after the block structure to override the center it
                // recomputes.
                deserializePhysicsData(tag.getCompound(KEY_PHYSICS), vehicleData);
            }

            // Restore engine data
            if (tag.contains(KEY_ENGINE)) {
                deserializeEngineData(tag.getCompound(KEY_ENGINE), vehicleData);
            }

            // Restore block structure
            if (tag.contains(KEY_BLOCK_STRUCTURE)) {
                // This throws IllegalArgumentException on any unreadable block; the outer catch
                // turns that into a null result, discarding the half-built vehicle.
                deserializeBlockStructure(tag.getCompound(KEY_BLOCK_STRUCTURE), vehicleData);
            }

            // When the pivot is absent or not a compound, the center computed by finalizeBlocks
            // stays in place.
            if (tag.contains("sectionLocalPivot", Tag.TAG_COMPOUND)) {
                vehicleData.getTransform().setCenterCoord(
                        deserializeVector3d(tag.getCompound("sectionLocalPivot")));
            }

            // getList yields an empty list when the key is missing or holds another type, so saves
            // without these sections skip both loops.
            for (Tag value : tag.getList("sectionBlockEntities", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) value;
                vehicleData.setBlockEntityData(
                        BlockPos.of(entry.getLong("position")),
                        entry.getCompound("data"));
            }
            for (Tag value : tag.getList("sectionContainers", Tag.TAG_COMPOUND)) {
                CompoundTag entry = (CompoundTag) value;
                vehicleData.restoreContainerInventory(
                        entry.getString("key"), entry.getCompound("data"));
            }

            if (tag.contains("driverSeatPos")) {
                vehicleData.setDriverSeatBlockPos(BlockPos.of(tag.getLong("driverSeatPos")));
            }

            LOGGER.debug("Deserialized vehicle {} from NBT", name);
            return vehicleData;

        } catch (Exception e) {
            LOGGER.error("Error deserializing vehicle from NBT", e);
            return null;
        }
    }

    /**
     * Serialize complete block structure with BlockStates AND geometry info
     */
    private static CompoundTag serializeBlockStructure(VehicleData vehicleData) {
        // A missing chunk manager or any exception while writing produces a structure with count 0
        // and an empty list, which the loader accepts as a vehicle with no blocks.
        CompoundTag tag = new CompoundTag();

        try {
            // Get ChunkManager
            VehicleChunkManager chunkMgr = vehicleData.getChunkManager();
            if (chunkMgr == null) {
                tag.putInt(KEY_BLOCK_COUNT, 0);
                tag.put(KEY_BLOCKS, new ListTag());
                return tag;
            }

            Map<BlockPos, BlockState> allBlocks = chunkMgr.getAllBlockStates();
            // blockCount counts every mapped entry, including air or null states skipped below, so
            // it can exceed the list length; the loader uses it only in a log message.
            tag.putInt(KEY_BLOCK_COUNT, allBlocks.size());

            // Save vehicle local pivot (center)
            Vector3d center = chunkMgr.getVehicleCenter();
            if (center != null) {
                // The loader reads this center but discards it and recomputes one from the blocks.
                tag.put("vehicleCenter", serializeVector3d(center));
            }

            // Save all blocks
            ListTag blocksList = new ListTag();
            for (Map.Entry<BlockPos, BlockState> entry : allBlocks.entrySet()) {
                BlockPos pos = entry.getKey();
                BlockState state = entry.getValue();

                // Air and null states are left out, so they never occupy a position after loading.
                if (state != null && !state.isAir()) {
                    CompoundTag blockTag = new CompoundTag();
                    blockTag.putInt("x", pos.getX());
                    blockTag.putInt("y", pos.getY());
                    blockTag.putInt("z", pos.getZ());

                    // Save block ID
                    ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
                    // getKey gives the block's registry name, the form requireRegisteredBlock
                    // later parses back.
                    blockTag.putString("block", blockId.toString());

                    // Save the complete state with all properties. The ID is kept as a
                    // legacy fallback.
                    CompoundTag stateTag = NbtUtils.writeBlockState(state);
                    blockTag.put("state", stateTag);

                    blocksList.add(blockTag);
                }
            }

            tag.put(KEY_BLOCKS, blocksList);
            LOGGER.debug("✅ Block structure serialized: {} blocks", allBlocks.size());

        } catch (Exception e) {
            LOGGER.error("Error serializing block structure", e);
            tag.putInt(KEY_BLOCK_COUNT, 0);
            tag.put(KEY_BLOCKS, new ListTag());
        }

        return tag;
    }

    /**
     * Deserialize and restore block structure
     */
    private static void deserializeBlockStructure(CompoundTag tag, VehicleData vehicleData) {
        try {
            int blockCount = tag.getInt(KEY_BLOCK_COUNT);
            ListTag blocksList = tag.getList(KEY_BLOCKS, Tag.TAG_COMPOUND);

            // An empty list returns before finalizeBlocks, so no center is computed and the
            // transform keeps its pivot.
            if (blocksList.isEmpty()) {
                LOGGER.debug("No blocks to deserialize");
                return;
            }

            // Get ChunkManager
            VehicleChunkManager chunkMgr = vehicleData.getChunkManager();
            // With no chunk manager the structure is skipped with a warning rather than failing
            // the load.
            if (chunkMgr == null) {
                LOGGER.warn("ChunkManager is null, cannot restore blocks");
                return;
            }

            // The saved center is read but not used; finalizeBlocks recomputes it below
            if (tag.contains("vehicleCenter")) {
                deserializeVector3d(tag.getCompound("vehicleCenter"));
            }

            // Any unreadable block aborts the whole restore. A partial restore would corrupt
            // mass, pivot and collision geometry while still presenting the vehicle as loaded.
            int loadedCount = 0;
            for (int i = 0; i < blocksList.size(); i++) {
                CompoundTag blockTag = blocksList.getCompound(i);
                // Coordinates missing from an entry read as 0.
                BlockPos pos = new BlockPos(
                    blockTag.getInt("x"),
                    blockTag.getInt("y"),
                    blockTag.getInt("z")
                );

                // Throws on an entry with an unregistered name or with no usable state or ID; the
                // catch below rethrows it, so no later entries are added.
                BlockState state = deserializeBlockState(blockTag);
                chunkMgr.addBlock(pos, state);
                loadedCount++;
            }

            // Finalize to recalculate bounds and center
            chunkMgr.finalizeBlocks();

            // Update vehicle transform with recalculated center
            Vector3d vehicleCenter = chunkMgr.getVehicleCenter();
            if (vehicleCenter != null) {
                // Only a non-null center from the chunk manager replaces the pivot;
                // nbtToVehicleData may later replace it again from sectionLocalPivot.
                vehicleData.getTransform().setCenterCoord(vehicleCenter);
                LOGGER.debug("Restored vehicle local pivot: {}", vehicleCenter);
            }

            LOGGER.debug("✅ Block structure deserialized: {}/{} blocks",
                loadedCount, blockCount);

        } catch (Exception e) {
            // Every failure, including one from the chunk manager, surfaces as
            // IllegalArgumentException with the cause attached, which nbtToVehicleData catches to
            // return null.
            throw new IllegalArgumentException("Cannot restore complete vehicle block structure", e);
        }
    }

    /**
     * Restores the complete saved {@link BlockState}, falling back to the default state of the
     * legacy block ID when no named state is present.
     */
    static BlockState deserializeBlockState(CompoundTag blockTag) {
        // Cases in order: a state compound with a string Name gives the full saved state;
        // otherwise, including an empty state compound, a string block ID gives that block's
        // default state; with neither, it throws. For example {state:{},
        // block:"minecraft:oak_slab"} yields the default slab, while a state naming an
        // unregistered block throws even when a valid block ID is present, because the ID branch
        // is never reached.
        if (blockTag.contains("state", Tag.TAG_COMPOUND)) {
            CompoundTag stateTag = blockTag.getCompound("state");
            if (stateTag.contains("Name", Tag.TAG_STRING)) {
                // Unknown blocks fail with IllegalArgumentException instead of silently
                // becoming a fallback block.
                requireRegisteredBlock(stateTag.getString("Name"));
                return NbtUtils.readBlockState(
                        BuiltInRegistries.BLOCK.asLookup(),
                        stateTag);
            }
        }

        // Preserve compatibility with saves created before exact state persistence.
        if (blockTag.contains("block", Tag.TAG_STRING)) {
            // The ID is checked before lookup, so an unregistered legacy ID throws rather than
            // reaching the registry.
            ResourceLocation blockId = requireRegisteredBlock(blockTag.getString("block"));
            return BuiltInRegistries.BLOCK.get(blockId).defaultBlockState();
        }

        throw new IllegalArgumentException("Vehicle block entry has no saved state or legacy block ID");
    }

    private static ResourceLocation requireRegisteredBlock(String name) {
        // tryParse returns null for a malformed name, and an unnamespaced name such as oak_slab
        // parses under the minecraft namespace; either a failed parse or an unregistered ID
        // throws.
        ResourceLocation blockId = ResourceLocation.tryParse(name);
        if (blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId)) {
            throw new IllegalArgumentException("Unknown saved vehicle block: " + name);
        }
        return blockId;
    }

    /**
     * Serialize physics data
     */
    private static CompoundTag serializePhysicsData(VehicleData vehicleData) {
        CompoundTag tag = new CompoundTag();
        // Mass is always written; the two centers are written only when set, and each field is
        // restored only when its key exists.
        tag.putDouble(KEY_MASS, vehicleData.getMass());
        if (vehicleData.getCenterOfMass() != null) {
            tag.put(KEY_CENTER_OF_MASS, serializeVector3d(vehicleData.getCenterOfMass()));
        }
        if (vehicleData.getShipyardCenterPos() != null) {
            tag.put("shipyardCenter", serializeVector3d(vehicleData.getShipyardCenterPos()));
        }
        return tag;
    }

    /**
     * Deserialize physics data
     */
    private static void deserializePhysicsData(CompoundTag tag, VehicleData vehicleData) {
        if (tag.contains(KEY_MASS)) {
            vehicleData.setMass(tag.getDouble(KEY_MASS));
        }
        if (tag.contains(KEY_CENTER_OF_MASS)) {
            vehicleData.setCenterOfMass(deserializeVector3d(tag.getCompound(KEY_CENTER_OF_MASS)));
        }
        if (tag.contains("shipyardCenter")) {
            vehicleData.setShipyardCenterPos(deserializeVector3d(tag.getCompound("shipyardCenter")));
        }
    }

    /**
     * Serialize engine data
     */
    private static CompoundTag serializeEngineData(VehicleData vehicleData) {
        CompoundTag tag = new CompoundTag();
        tag.putInt(KEY_FUEL_LEVEL, vehicleData.getFuelLevel());
        tag.putInt("storedKineticEnergy", vehicleData.getEngineStoredKineticEnergy());
        tag.putInt("fuelTicks", vehicleData.getEngineFuelTicks());
        tag.putInt("maxFuelTicks", vehicleData.getEngineMaxFuelTicks());
        tag.putBoolean("engineOn", vehicleData.isEngineOn());
        tag.put("inventory", vehicleData.saveEngineInventory());
        // The engine block position is stored as separate x, y and z ints, unlike the driver seat,
        // which is packed into one long.
        if (vehicleData.getEngineBlockPos() != null) {
            net.minecraft.core.BlockPos pos = vehicleData.getEngineBlockPos();
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", pos.getX());
            posTag.putInt("y", pos.getY());
            posTag.putInt("z", pos.getZ());
            tag.put(KEY_ENGINE_BLOCK_POS, posTag);
        }
        return tag;
    }

    /**
     * Deserialize engine data
     */
    private static void deserializeEngineData(CompoundTag tag, VehicleData vehicleData) {
        // Each field is applied only when its key exists, so a tag lacking one leaves the value
        // the VehicleData constructor set.
        if (tag.contains("fuelTicks")) {
            vehicleData.setEngineFuelTicks(tag.getInt("fuelTicks"));
        }
        if (tag.contains("maxFuelTicks")) {
            vehicleData.setEngineMaxFuelTicks(tag.getInt("maxFuelTicks"));
        }
        if (tag.contains("engineOn")) {
            vehicleData.setEngineOn(tag.getBoolean("engineOn"));
        }
        if (tag.contains("inventory", Tag.TAG_COMPOUND)) {
            // The inventory is restored only when stored as a compound; a key of another type is
            // ignored.
            vehicleData.restoreEngineInventory(tag.getCompound("inventory"));
        }
        if (tag.contains(KEY_FUEL_LEVEL)) {
            vehicleData.setFuelLevel(tag.getInt(KEY_FUEL_LEVEL));
        }
        if (tag.contains("storedKineticEnergy")) {
            vehicleData.setEngineStoredKineticEnergy(tag.getInt("storedKineticEnergy"));
        }
        if (tag.contains(KEY_ENGINE_BLOCK_POS)) {
            CompoundTag posTag = tag.getCompound(KEY_ENGINE_BLOCK_POS);
            net.minecraft.core.BlockPos pos = new net.minecraft.core.BlockPos(
                posTag.getInt("x"),
                posTag.getInt("y"),
                posTag.getInt("z")
            );
            vehicleData.setEngineBlockPos(pos);
        }
    }

    /** Bind block-entity and item restoration to the server's live registry snapshot. */
    private static void bindLiveRegistries(VehicleData data) {
        // Without a running server no registries are bound and the caller carries on without them.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            data.bindItemRegistries(server.registryAccess());
        }
    }

    /**
     * Serialize quaternion to NBT
     */
    private static CompoundTag serializeQuaternion(Quaterniond quat) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", quat.x);
        tag.putDouble("y", quat.y);
        tag.putDouble("z", quat.z);
        // The w component marks the tag as a quaternion; nbtToVehicleData reads a rotation without
        // it as Euler angles.
        tag.putDouble("w", quat.w);
        return tag;
    }

    /**
     * Deserialize quaternion from NBT
     */
    private static Quaterniond deserializeQuaternion(CompoundTag tag) {
        return new Quaterniond(
            tag.getDouble("x"),
            tag.getDouble("y"),
            tag.getDouble("z"),
            tag.getDouble("w")
        );
    }

    /**
     * Serialize Vector3d to NBT
     */
    private static CompoundTag serializeVector3d(Vector3d vec) {
        CompoundTag tag = new CompoundTag();
        tag.putDouble("x", vec.x);
        tag.putDouble("y", vec.y);
        tag.putDouble("z", vec.z);
        return tag;
    }

    /**
     * Deserialize Vector3d from NBT
     */
    private static Vector3d deserializeVector3d(CompoundTag tag) {
        // A missing component reads as 0.0, so an absent vector compound yields the origin; for
        // example a tag without position loads the vehicle at (0, 0, 0).
        return new Vector3d(
            tag.getDouble("x"),
            tag.getDouble("y"),
            tag.getDouble("z")
        );
    }
}
