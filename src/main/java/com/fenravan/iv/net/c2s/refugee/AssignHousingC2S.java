/*
 * Defines a network message that pairs a refugee UUID with a house BlockPos. The decoded pair goes
 * to AssignHousingC2SHandler, and handle adds no checks of its own.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.AssignHousingC2SHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AssignHousingC2S(UUID refugeeId, BlockPos housePos) implements CustomPacketPayload {

    public static final Type<AssignHousingC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "assign_housing"));

    /**
     * Fields are written UUID first, then position, and read back in that same order. Swapping
     * either side would misread the bytes, so change both lambdas together.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssignHousingC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.refugeeId()); buf.writeBlockPos(v.housePos()); },
            buf -> new AssignHousingC2S(buf.readUUID(), buf.readBlockPos()));

    @Override
    public Type<AssignHousingC2S> type() { return TYPE; }

    public static void handle(AssignHousingC2S msg, IPayloadContext ctx) {
        AssignHousingC2SHandler.handlePacket(msg, ctx);
    }
}
