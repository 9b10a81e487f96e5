/*
 * Carries a block position and an ordered list of rancher names from server to client. A
 * hand-written codec writes the position, then a VarInt count, then each name as UTF-8, and decode
 * reads the same fields back in the same order. Handling of a received message is passed to
 * RancherBlockAvailableRanchersS2CHandler.
 */
package com.fenravan.iv.net.s2c.rancherblock;

import com.fenravan.iv.net.handler.s2c.RancherBlockAvailableRanchersS2CHandler;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.jetbrains.annotations.NotNull;

public record RancherBlockAvailableRanchersS2C(BlockPos ranchPos, List<String> rancherNames) implements CustomPacketPayload {

    public static final Type<RancherBlockAvailableRanchersS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_block_available_ranchers"));

    public static final StreamCodec<ByteBuf, RancherBlockAvailableRanchersS2C> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(ByteBuf buf, RancherBlockAvailableRanchersS2C packet) {
                    BlockPos.STREAM_CODEC.encode(buf, packet.ranchPos);
                    // The count is written before the names so decode knows how many strings to
                    // read; a list of 3 names writes VarInt 3 then three strings, and an empty
                    // list writes only 0.
                    ByteBufCodecs.VAR_INT.encode(buf, packet.rancherNames.size());
                    for (String name : packet.rancherNames) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, name);
                    }
                }

                @Override
                public RancherBlockAvailableRanchersS2C decode(ByteBuf buf) {
                    BlockPos ranchPos = BlockPos.STREAM_CODEC.decode(buf);
                    int listSize = ByteBufCodecs.VAR_INT.decode(buf);
                    // Decode builds a new ArrayList, so the received names keep the order in which
                    // they were sent.
                    List<String> rancherNames = new ArrayList<>();
                    for (int i = 0; i < listSize; i++) {
                        rancherNames.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                    }
                    return new RancherBlockAvailableRanchersS2C(ranchPos, rancherNames);
                }
            };

    @Override
    public @NotNull Type<RancherBlockAvailableRanchersS2C> type() {
        return TYPE;
    }

    /**
     * Does no work itself and forwards the message and context unchanged to
     * RancherBlockAvailableRanchersS2CHandler.handle.
     */
    public static void handle(RancherBlockAvailableRanchersS2C msg, IPayloadContext ctx) {
        RancherBlockAvailableRanchersS2CHandler.handle(msg, ctx);
    }
}
