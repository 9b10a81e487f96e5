/*
 * Tells the client to open vehicle controls for the block at the given position and sends nothing
 * else.
 */
package com.fenravan.iv.net.s2c;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenVehicleControlsS2C(BlockPos position) implements CustomPacketPayload {

    public static final Type<OpenVehicleControlsS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_vehicle_controls"));

    /**
     * Written and read with the buffer's own block-position methods, which pack x, y and z into a
     * single long.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenVehicleControlsS2C> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> buf.writeBlockPos(pkt.position()),
            buf -> new OpenVehicleControlsS2C(buf.readBlockPos())
    );

    @Override
    public Type<OpenVehicleControlsS2C> type() {
        return TYPE;
    }
}
