/*
 * Carries a player UUID, a vehicle UUID and a mounting flag from the server to the client.
 */
package com.fenravan.iv.net.s2c;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class VehiclePlayerMountS2C implements CustomPacketPayload {
    public static final Type<VehiclePlayerMountS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "vehicle_player_mount_s2c"));

    private final UUID playerUUID;
    private final UUID vehicleId;
    /**
     * The same payload type serves both values of this flag.
     */
    private final boolean isMounting;

    public VehiclePlayerMountS2C(UUID playerUUID, UUID vehicleId, boolean isMounting) {
        this.playerUUID = playerUUID;
        this.vehicleId = vehicleId;
        this.isMounting = isMounting;
    }

    /**
     * Wire layout is player UUID, vehicle UUID, then one boolean byte, 33 bytes in all; decode
     * reads in the same order encode writes, so the two must change together.
     */
    public static final StreamCodec<FriendlyByteBuf, VehiclePlayerMountS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public VehiclePlayerMountS2C decode(FriendlyByteBuf buf) {
            UUID playerUUID = buf.readUUID();
            UUID vehicleId = buf.readUUID();
            boolean isMounting = buf.readBoolean();
            return new VehiclePlayerMountS2C(playerUUID, vehicleId, isMounting);
        }

        @Override
        public void encode(FriendlyByteBuf buf, VehiclePlayerMountS2C packet) {
            buf.writeUUID(packet.playerUUID);
            buf.writeUUID(packet.vehicleId);
            buf.writeBoolean(packet.isMounting);
        }
    };

    @Override
    public Type<VehiclePlayerMountS2C> type() {
        return TYPE;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public UUID getVehicleId() {
        return vehicleId;
    }

    public boolean isMounting() {
        return isMounting;
    }
}
