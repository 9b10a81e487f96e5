/*
 * Carries the names of farmers available for a farm from server to client, using a hand-written
 * stream codec and a static handle method that passes each received payload to a separate client
 * handler.
 */
package com.fenravan.iv.net.s2c.farm;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-to-client payload listing farmer names for the farm at farmPos; the names travel as a
 * VarInt count followed by that many UTF-8 strings.
 */
public record FarmAvailableFarmersS2C(BlockPos farmPos, List<String> farmerNames) implements CustomPacketPayload {
    public static final Type<FarmAvailableFarmersS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_available_farmers"));
    /**
     * Encode and decode must stay in step: position first, then the count, then each name, because
     * decode reads exactly as many strings as the count announces and would misread everything
     * after a mismatch.
     */
    public static final StreamCodec<ByteBuf, FarmAvailableFarmersS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, FarmAvailableFarmersS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.farmPos);
            ByteBufCodecs.VAR_INT.encode(buf, packet.farmerNames.size());
            for (String name : packet.farmerNames) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
        }

        @Override
        public FarmAvailableFarmersS2C decode(ByteBuf buf) {
            BlockPos farmPos = BlockPos.STREAM_CODEC.decode(buf);
            int size = ByteBufCodecs.VAR_INT.decode(buf);
            // A count of zero yields an empty mutable list; names keep the order in which encode
            // iterated the sent list.
            List<String> farmerNames = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                farmerNames.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            return new FarmAvailableFarmersS2C(farmPos, farmerNames);
        }
    };

    /**
     * Only forwards the payload and context to the handler class and does no enqueueing of its
     * own.
     */
    public static void handle(FarmAvailableFarmersS2C msg, IPayloadContext context) {
        com.fenravan.iv.net.handler.s2c.FarmAvailableFarmersS2CHandler.handle(msg, context);
    }

    @Override
    public Type<FarmAvailableFarmersS2C> type() {
        return TYPE;
    }
}
