/*
 * Carries a vehicle's identity, world position, rotation, engine type and its full block layout
 * from server to client, plus a local pivot point. The constructors fill the fields; write
 * serializes them in a fixed order and read must consume them in exactly that order. Each block
 * state travels as an NBT compound of its registry name and stringified properties, rebuilt on
 * read by deserializeBlockState, applyPropertyToBlockState and setPropertyWithoutType. Decoding is
 * tolerant: unknown engine names, unknown blocks and bad property values fall back to defaults
 * instead of failing, while an out-of-range block count aborts the decode.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.world.vehicle.EngineType;

import io.netty.handler.codec.DecoderException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * S2C packet for spawning vehicles with template block structure.
 * 
 * <p>This packet includes the complete block structure of the vehicle
 * so clients can render the multi-block vehicle model.</p>
 */
public class VehicleSpawnS2C implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleSpawnS2C.class);

    public static final ResourceLocation ID = ResourceLocation.parse("iv:vehicle_spawn");
    /**
     * Payload type under which the codec is registered, keyed by the iv:vehicle_spawn id.
     */
    public static final CustomPacketPayload.Type<VehicleSpawnS2C> TYPE = new CustomPacketPayload.Type<>(ID);

    private final UUID vehicleId;
    private final String vehicleName;
    private final Vector3d position;
    private final Quaterniond rotation;
    /**
     * Block positions, as the caller supplies them, mapped to the states to render there.
     */
    private final Map<BlockPos, BlockState> blockStructure;
    private final EngineType engineType;
    /**
     * Not final because read assigns it after construction; stays null unless the pivot
     * constructor or a trailing pivot in the buffer supplies it.
     */
    private Vector3d localPivot;

    /**
     * Adapts the static write/read pair to StreamCodec, swapping write's argument order to match
     * the encoder's (buffer, value) signature.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleSpawnS2C> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> write(packet, buf),
            VehicleSpawnS2C::read);

    /**
     * Null rotation becomes the identity quaternion and a null structure becomes an empty map, so
     * write never has to null-check them; a non-null map is stored as given, not copied.
     */
    public VehicleSpawnS2C(UUID vehicleId, String vehicleName, Vector3d position,
            Quaterniond rotation, Map<BlockPos, BlockState> blockStructure,
            EngineType engineType) {
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
        this.position = position;
        this.rotation = rotation != null ? rotation : new Quaterniond();
        this.blockStructure = blockStructure != null ? blockStructure : new HashMap<>();
        this.engineType = engineType;
    }

    /**
     * Convenience constructor that converts Euler angles to quaternion.
     */
    public VehicleSpawnS2C(UUID vehicleId, String vehicleName, Vector3d position,
            Vector3d eulerAngles, Map<BlockPos, BlockState> blockStructure,
            EngineType engineType) {
        this.vehicleId = vehicleId;
        this.vehicleName = vehicleName;
        this.position = position;
        if (eulerAngles != null) {
            // Angles are taken in degrees and converted to radians, with y passed first, then x,
            // then z, to rotateYXZ.
            this.rotation = new Quaterniond().rotateYXZ(
                    Math.toRadians(eulerAngles.y),
                    Math.toRadians(eulerAngles.x),
                    Math.toRadians(eulerAngles.z));
        } else {
            this.rotation = new Quaterniond();
        }
        this.blockStructure = blockStructure != null ? blockStructure : new HashMap<>();
        this.engineType = engineType;
    }

    public VehicleSpawnS2C(UUID vehicleId, String vehicleName, Vector3d position,
            Quaterniond rotation, Map<BlockPos, BlockState> blockStructure,
            EngineType engineType, Vector3d localPivot) {
        // Delegates everything else, then stores a copy of the pivot so later changes to the
        // caller's vector do not reach this packet.
        this(vehicleId, vehicleName, position, rotation, blockStructure, engineType);
        this.localPivot = new Vector3d(localPivot);
    }

    public Vector3d getLocalPivot() {
        // An explicit pivot wins; the copy keeps callers from mutating the stored one.
        if (localPivot != null)
            return new Vector3d(localPivot);
        // Otherwise the pivot is the mean of the block centres; for blocks at (0,0,0) and (2,0,0)
        // the centres (0.5,0.5,0.5) and (2.5,0.5,0.5) average to (1.5,0.5,0.5).
        Vector3d sum = new Vector3d();
        for (BlockPos p : blockStructure.keySet()) {
            sum.add(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
        }
        // An empty structure returns (0,0,0) rather than dividing by zero.
        return blockStructure.isEmpty() ? sum : sum.div(blockStructure.size());
    }

    /**
     * Wire layout: UUID, name, position as three doubles, quaternion as x,y,z,w, engine name,
     * block count, then a packed position and NBT compound per block, and finally the pivot as
     * three doubles.
     */
    public static void write(VehicleSpawnS2C pkt, FriendlyByteBuf buf) {
        // Write vehicle metadata
        buf.writeUUID(pkt.vehicleId);
        buf.writeUtf(pkt.vehicleName);

        // Write position
        buf.writeDouble(pkt.position.x);
        buf.writeDouble(pkt.position.y);
        buf.writeDouble(pkt.position.z);

        // Write rotation quaternion
        buf.writeDouble(pkt.rotation.x);
        buf.writeDouble(pkt.rotation.y);
        buf.writeDouble(pkt.rotation.z);
        buf.writeDouble(pkt.rotation.w);

        // Write engine type
        buf.writeUtf(pkt.engineType != null ? pkt.engineType.name() : "CAR");

        // Write block structure
        buf.writeInt(pkt.blockStructure.size());
        for (var entry : pkt.blockStructure.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();

            // The position is packed into one long; read unpacks it with BlockPos.of.
            buf.writeLong(pos.asLong());

            CompoundTag blockDataTag = new CompoundTag();
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            // If the block has no registry key the compound has no "Name", which read turns into
            // air.
            if (blockId != null) {
                blockDataTag.putString("Name", blockId.toString());
            }

            CompoundTag propertiesTag = new CompoundTag();
            for (Property<?> property : state.getProperties()) {
                String propName = property.getName();
                // Each property value is sent as its toString() form, which read later parses back
                // through Property.getValue.
                String propValue = state.getValue(property).toString();
                propertiesTag.putString(propName, propValue);
            }
            blockDataTag.put("Properties", propertiesTag);

            buf.writeNbt(blockDataTag);
        }
        // Append local pivot
        Vector3d lp = pkt.getLocalPivot();
        buf.writeDouble(lp.x);
        buf.writeDouble(lp.y);
        buf.writeDouble(lp.z);
    }

    public static VehicleSpawnS2C read(FriendlyByteBuf buf) {
        // Read vehicle metadata
        UUID vehicleId = buf.readUUID();
        String vehicleName = buf.readUtf();

        // Read position
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        Vector3d position = new Vector3d(x, y, z);

        // Read rotation quaternion
        double qx = buf.readDouble();
        double qy = buf.readDouble();
        double qz = buf.readDouble();
        double qw = buf.readDouble();
        Quaterniond rotation = new Quaterniond(qx, qy, qz, qw);

        // Read engine type with fallback for unknown values
        String engineTypeStr = buf.readUtf();
        EngineType engineType;
        try {
            engineType = EngineType.valueOf(engineTypeStr);
        } catch (IllegalArgumentException e) {
            // Fallback to CAR if engine type is unknown
            LoggerFactory.getLogger(VehicleSpawnS2C.class)
                    .warn("Unknown EngineType '{}', defaulting to CAR", engineTypeStr);
            engineType = EngineType.CAR;
        }

        // Read block structure with NBT deserialization and bounds checking
        Map<BlockPos, BlockState> blockStructure = new HashMap<>();
        int blockCount = buf.readInt();

        // Reject out-of-range block counts
        if (blockCount < 0 || blockCount > 65536) {
            throw new DecoderException(
                    "VehicleSpawnS2C blockCount out of bounds: " + blockCount);
        }

        for (int i = 0; i < blockCount; i++) {
            long posLong = buf.readLong();
            BlockPos pos = BlockPos.of(posLong);

            // Read NBT for the full block state
            CompoundTag blockNbt = buf.readNbt();
            if (blockNbt != null) {
                try {
                    BlockState state = deserializeBlockState(blockNbt);
                    blockStructure.put(pos, state);
                    LOGGER.debug("Deserialized block at {}: {}", pos, state);
                } catch (Exception e) {
                    LOGGER.warn("Failed to deserialize block at {}: {}", pos, e.getMessage());
                    // Fallback to air if deserialization fails
                    blockStructure.put(pos, Blocks.AIR.defaultBlockState());
                }
            }
        }

        // Logs the wire count, which may exceed the number of entries actually stored.
        LOGGER.info("✅ Received VehicleSpawnS2C with {} blocks for vehicle {} (type: {}, rotation: {})",
                blockCount, vehicleName, engineType, rotation);

        VehicleSpawnS2C packet = new VehicleSpawnS2C(
                vehicleId, vehicleName, position, rotation, blockStructure, engineType);
        // Optional local pivot if present in extended payloads
        if (buf.readableBytes() >= 24) {
            double lx = buf.readDouble();
            double ly = buf.readDouble();
            double lz = buf.readDouble();
            packet.localPivot = new Vector3d(lx, ly, lz);
        }
        return packet;
    }

    /**
     * Deserialize a BlockState from NBT data.
     * Reconstructs the block and its properties (facing, waterlogged, etc.)
     * 
     * @param nbt The NBT compound containing block Name and Properties
     * @return The deserialized BlockState
     */
    private static BlockState deserializeBlockState(CompoundTag nbt) {
        // A compound without "Name" decodes to air.
        if (!nbt.contains("Name")) {
            LOGGER.warn("BlockState NBT missing 'Name' field");
            return Blocks.AIR.defaultBlockState();
        }

        String blockId = nbt.getString("Name");
        ResourceLocation blockLocation = ResourceLocation.parse(blockId);

        @SuppressWarnings("deprecation")
        Block block = BuiltInRegistries.BLOCK.get(blockLocation);

        // Both a null lookup and an air result are treated as unknown and yield air's default
        // state.
        if (block == null || block == Blocks.AIR) {
            LOGGER.warn("Unknown block: {}", blockId);
            return Blocks.AIR.defaultBlockState();
        }

        // Starts from the block's default state and overrides only the properties found in the
        // compound; missing ones keep their defaults.
        BlockState baseState = block.defaultBlockState();

        // Apply properties if present
        if (nbt.contains("Properties")) {
            CompoundTag properties = nbt.getCompound("Properties");
            StateDefinition<Block, BlockState> stateDefinition = block.getStateDefinition();

            for (String propName : properties.getAllKeys()) {
                String propValue = properties.getString(propName);

                // Property names this block does not define are skipped silently.
                Property<?> property = stateDefinition.getProperty(propName);
                if (property != null) {
                    baseState = applyPropertyToBlockState(baseState, property, propValue);
                }
            }
        }

        return baseState;
    }

    /**
     * Parse a property value from its string form and apply it to a BlockState.
     */
    private static BlockState applyPropertyToBlockState(BlockState state, Property<?> capturedProperty, String value) {
        // A value that does not parse yields an empty Optional and the state is returned
        // unchanged; any exception is logged and likewise leaves the state as it was.
        try {
            Optional<?> parsedValue = capturedProperty.getValue(value);
            if (parsedValue.isPresent()) {
                return setPropertyWithoutType(state, capturedProperty, parsedValue.get());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to apply property {} with value {}: {}",
                    capturedProperty.getName(), value, e.getMessage());
        }
        return state;
    }

    /**
     * Set a property whose value type is only known at runtime.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> BlockState setPropertyWithoutType(
            BlockState state, Property<?> property, Object value) {
        try {
            // The casts let a wildcard property be set with a value whose type is only known at
            // runtime; a ClassCastException here is logged and the original state is returned.
            return state.setValue((Property<T>) property, (T) value);
        } catch (ClassCastException e) {
            LOGGER.warn("Type mismatch setting property: {}", e.getMessage());
            return state;
        }
    }

    public UUID getVehicleId() {
        return vehicleId;
    }

    public String getVehicleName() {
        return vehicleName;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Quaterniond getRotation() {
        return rotation;
    }

    public Map<BlockPos, BlockState> getBlockStructure() {
        // Returns a new map so callers cannot change the packet's structure, though the BlockState
        // values themselves are shared.
        return new HashMap<>(blockStructure);
    }

    public EngineType getEngineType() {
        return engineType;
    }

    @Override
    public CustomPacketPayload.Type<VehicleSpawnS2C> type() {
        return TYPE;
    }
}
