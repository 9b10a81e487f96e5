/*
 * Carries one warehouse's block position and a list of citizens from server to client as a custom
 * payload, where each citizen is an integer id, a name and a block position. The outer codec
 * writes the warehouse position, then a VarInt count, then each citizen through the nested
 * CitizenInfo codec. Decoding reads the same fields in the same order, so the encoder and decoder
 * must always change together.
 */
package com.fenravan.iv.net.s2c.warehouse;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record WarehouseCitizensS2C(BlockPos warehousePos, List<CitizenInfo> citizens) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WarehouseCitizensS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_citizens"));

    /**
     * A citizen goes on the wire as a VarInt id, a UTF-8 name, then a packed block position;
     * decode must keep this exact order or every later field is misread.
     */
    public record CitizenInfo(int id, String name, BlockPos pos) {
        public static final StreamCodec<ByteBuf, CitizenInfo> STREAM_CODEC = new StreamCodec<>() {
            @Override
            public CitizenInfo decode(ByteBuf buf) {
                int id = ByteBufCodecs.VAR_INT.decode(buf);
                String name = ByteBufCodecs.STRING_UTF8.decode(buf);
                BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
                return new CitizenInfo(id, name, pos);
            }

            @Override
            public void encode(ByteBuf buf, CitizenInfo info) {
                ByteBufCodecs.VAR_INT.encode(buf, info.id());
                ByteBufCodecs.STRING_UTF8.encode(buf, info.name());
                BlockPos.STREAM_CODEC.encode(buf, info.pos());
            }
        };
    }

    public static final StreamCodec<ByteBuf, WarehouseCitizensS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WarehouseCitizensS2C decode(ByteBuf buf) {
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            // The count prefix sets how many CitizenInfo entries follow, so a count of 0 yields an
            // empty ArrayList and a count of 2 reads exactly two citizens.
            int count = ByteBufCodecs.VAR_INT.decode(buf);
            java.util.List<CitizenInfo> citizens = new java.util.ArrayList<>();
            for (int i = 0; i < count; i++) {
                citizens.add(CitizenInfo.STREAM_CODEC.decode(buf));
            }
            return new WarehouseCitizensS2C(pos, citizens);
        }

        @Override
        public void encode(ByteBuf buf, WarehouseCitizensS2C msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.warehousePos());
            ByteBufCodecs.VAR_INT.encode(buf, msg.citizens().size());
            for (CitizenInfo info : msg.citizens()) {
                CitizenInfo.STREAM_CODEC.encode(buf, info);
            }
        }
    };

    @Override
    public CustomPacketPayload.Type<WarehouseCitizensS2C> type() {
        return TYPE;
    }
}
