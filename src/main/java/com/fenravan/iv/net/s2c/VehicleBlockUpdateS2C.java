/*
 * Tells the client that one block inside a vehicle changed, identified by the vehicle UUID and a
 * position in the vehicle's own block space, together with whether it was placed, broken or
 * changed state. write sends the UUID, the packed position, the update type by name and, except
 * for BREAK, the block state as an NBT compound holding the block's registry name and its
 * properties as strings. read reverses that order and rebuilds the state through
 * deserializeBlockState, which starts from the block's default state and applies each property it
 * can parse. Unknown names fall back to defaults instead of failing the decode.
 */
package com.fenravan.iv.net.s2c;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleBlockUpdateS2C implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleBlockUpdateS2C.class);
    public static final ResourceLocation ID = ResourceLocation.parse("iv:vehicle_block_update");
    public static final Type<VehicleBlockUpdateS2C> TYPE = new Type<>(ID);

    private final UUID vehicleId;
    private final BlockPos shipSpacePos;
    private final BlockState blockState;
    private final UpdateType updateType;

    public enum UpdateType {
        PLACE,
        BREAK,
        STATE_CHANGE
    }

    public VehicleBlockUpdateS2C(UUID vehicleId, BlockPos shipSpacePos, BlockState blockState, UpdateType updateType) {
        this.vehicleId = vehicleId;
        this.shipSpacePos = shipSpacePos;
        this.blockState = blockState;
        this.updateType = updateType;
    }

    /**
     * Adapts the static write and read methods, whose write parameters come in the other order, to
     * a StreamCodec.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleBlockUpdateS2C> STREAM_CODEC = 
        StreamCodec.of(
            (buffer, packet) -> VehicleBlockUpdateS2C.write(packet, buffer),
            buf -> VehicleBlockUpdateS2C.read(buf)
        );

    public static void write(VehicleBlockUpdateS2C pkt, FriendlyByteBuf buf) {
        buf.writeUUID(pkt.vehicleId);
        buf.writeLong(pkt.shipSpacePos.asLong());
        buf.writeUtf(pkt.updateType.name());
        // The boolean tells read whether an NBT compound follows; it is false for BREAK and
        // whenever blockState is null, so a decoded packet has a null state in those cases.
        if (pkt.updateType != UpdateType.BREAK && pkt.blockState != null) {
            buf.writeBoolean(true);
            CompoundTag tag = new CompoundTag();
            ResourceLocation blockId = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(pkt.blockState.getBlock());
            // A block with no registry key yields a compound without Name, which
            // deserializeBlockState turns into air.
            if (blockId != null) {
                tag.putString("Name", blockId.toString());
            }
            CompoundTag propsTag = new CompoundTag();
            for (net.minecraft.world.level.block.state.properties.Property<?> property : pkt.blockState.getProperties()) {
                // Each value is stored through toString under the property's name, e.g. a boolean
                // property named open holding true becomes the entry open = "true".
                propsTag.putString(property.getName(), pkt.blockState.getValue(property).toString());
            }
            tag.put("Properties", propsTag);
            buf.writeNbt(tag);
        } else {
            buf.writeBoolean(false);
        }
    }

    public static VehicleBlockUpdateS2C read(FriendlyByteBuf buf) {
        UUID vehicleId = buf.readUUID();
        BlockPos shipSpacePos = BlockPos.of(buf.readLong());
        String updateTypeStr = buf.readUtf();
        UpdateType updateType;
        try {
            // An unrecognised name is logged and read as STATE_CHANGE rather than failing the
            // whole packet.
            updateType = UpdateType.valueOf(updateTypeStr);
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Unknown UpdateType '{}', defaulting to STATE_CHANGE", updateTypeStr);
            updateType = UpdateType.STATE_CHANGE;
        }

        BlockState blockState = null;
        if (buf.readBoolean()) {
            CompoundTag tag = buf.readNbt();
            // A null tag is treated like a missing state, leaving blockState null.
            if (tag != null) {
                blockState = deserializeBlockState(tag);
            }
        }

        return new VehicleBlockUpdateS2C(vehicleId, shipSpacePos, blockState, updateType);
    }

    /**
     * Rebuilds a state from the compound written by write: a missing Name, a null lookup or an air
     * block all give air's default state, otherwise the block's default state with each listed
     * property applied.
     */
    private static BlockState deserializeBlockState(CompoundTag tag) {
        if (!tag.contains("Name")) {
            return Blocks.AIR.defaultBlockState();
        }

        String blockName = tag.getString("Name");
        ResourceLocation blockId = ResourceLocation.parse(blockName);
        Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(blockId);
        if (block == null || block == Blocks.AIR) {
            return Blocks.AIR.defaultBlockState();
        }

        BlockState state = block.defaultBlockState();

        if (tag.contains("Properties")) {
            CompoundTag propsTag = tag.getCompound("Properties");
            StateDefinition<Block, BlockState> definition = block.getStateDefinition();

            // Names the block does not define are skipped, and properties absent from the tag keep
            // their default values.
            for (String propName : propsTag.getAllKeys()) {
                String propValue = propsTag.getString(propName);
                net.minecraft.world.level.block.state.properties.Property<?> property = definition.getProperty(propName);

                if (property != null) {
                    state = applyPropertyToBlockState(state, property, propValue);
                }
            }
        }

        return state;
    }

    /**
     * Parses value with the property's own parser and sets it; the raw casts let a wildcard
     * Property reach setValue. An empty parse result or any exception leaves state unchanged, the
     * latter with a warning.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Comparable<T>> BlockState applyPropertyToBlockState(
            BlockState state,
            net.minecraft.world.level.block.state.properties.Property<?> property,
            String value) {
        try {
            Optional<?> parsed = property.getValue(value);
            if (parsed.isPresent()) {
                return (BlockState) state.setValue((net.minecraft.world.level.block.state.properties.Property) property, (Comparable) parsed.get());
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to apply property {} with value {}", property.getName(), value);
        }
        return state;
    }

    public UUID getVehicleId() {
        return vehicleId;
    }

    public BlockPos getShipSpacePos() {
        return shipSpacePos;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public UpdateType getUpdateType() {
        return updateType;
    }

    @Override
    public Type<VehicleBlockUpdateS2C> type() {
        return TYPE;
    }

}
