/*
 * Carries a hut's block position and a list of lumberjack names from server to client as a custom
 * payload in the intelligentvillagers namespace. The codec writes the position, then a var-int
 * count, then each name as UTF-8, and decode reads them back in that same order. The static handle
 * method passes the decoded message and its context to a separate handler class.
 */
package com.fenravan.iv.net.s2c.lumberjackhut;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackHutAvailableLumberjacksS2C(BlockPos hutPos, List<String> lumberjackNames) implements CustomPacketPayload {
    public static final Type<LumberjackHutAvailableLumberjacksS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_hut_available_lumberjacks"));
    public static final StreamCodec<ByteBuf, LumberjackHutAvailableLumberjacksS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, LumberjackHutAvailableLumberjacksS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.hutPos);
            // The count goes before the names so decode knows how many strings to read; an empty
            // list sends only the position and a zero count.
            ByteBufCodecs.VAR_INT.encode(buf, packet.lumberjackNames.size());
            for (String name : packet.lumberjackNames) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
        }

        @Override
        public LumberjackHutAvailableLumberjacksS2C decode(ByteBuf buf) {
            BlockPos hutPos = BlockPos.STREAM_CODEC.decode(buf);
            int size = ByteBufCodecs.VAR_INT.decode(buf);
            List<String> lumberjackNames = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                lumberjackNames.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            return new LumberjackHutAvailableLumberjacksS2C(hutPos, lumberjackNames);
        }
    };

    /**
     * Delegates straight to the handler class, so the payload record holds only data and its
     * codec.
     */
    public static void handle(LumberjackHutAvailableLumberjacksS2C msg, IPayloadContext context) {
        com.fenravan.iv.net.handler.s2c.LumberjackHutAvailableLumberjacksS2CHandler.handle(msg, context);
    }

    @Override
    public Type<LumberjackHutAvailableLumberjacksS2C> type() {
        return TYPE;
    }
}
