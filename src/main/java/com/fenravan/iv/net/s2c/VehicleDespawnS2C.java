/*
 * Encodes only the despawned vehicle's UUID, so write and read each handle that single field and
 * must stay in step if more are added.
 */
package com.fenravan.iv.net.s2c;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Packet sent from server to client when a vehicle is despawned.
 */
public class VehicleDespawnS2C implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleDespawnS2C.class);
    public static final ResourceLocation ID = ResourceLocation.parse("iv:vehicle_despawn");
    public static final Type<VehicleDespawnS2C> TYPE = new Type<>(ID);

    private final UUID vehicleId;

    public VehicleDespawnS2C(UUID vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Declared over RegistryFriendlyByteBuf but delegates to write and read, which accept any
     * FriendlyByteBuf because RegistryFriendlyByteBuf extends it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleDespawnS2C> STREAM_CODEC = 
        StreamCodec.of(
            (buffer, packet) -> VehicleDespawnS2C.write(packet, buffer),
            buf -> VehicleDespawnS2C.read(buf)
        );

    public static void write(VehicleDespawnS2C pkt, FriendlyByteBuf buf) {
        // The UUID goes out as two longs, most significant first, which read consumes with
        // readUUID.
        buf.writeUUID(pkt.vehicleId);
    }

    public static VehicleDespawnS2C read(FriendlyByteBuf buf) {
        UUID vehicleId = buf.readUUID();
        return new VehicleDespawnS2C(vehicleId);
    }

    public UUID getVehicleId() {
        return vehicleId;
    }

    @Override
    public Type<VehicleDespawnS2C> type() {
        return TYPE;
    }
}
