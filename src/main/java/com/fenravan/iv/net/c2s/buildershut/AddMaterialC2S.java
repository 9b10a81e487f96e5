/*
 * Client-to-server payload asking to add a material entry for the builder's hut at hutPos, giving
 * a block name, a priority, a quantity and a building name. The composite codec writes the fields
 * in the listed order and reads them back in the same order, so both sides must keep that order.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AddMaterialC2S(BlockPos hutPos, String blockName,
        String priority, int quantity, String buildingName) implements CustomPacketPayload {
    public static final Type<AddMaterialC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "add_material"));
    /**
     * Each string field is limited to 512 characters by its codec, and quantity travels as a fixed
     * four-byte int, so a negative value arrives unchanged.
     */
    public static final StreamCodec<ByteBuf, AddMaterialC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AddMaterialC2S::hutPos,
            ByteBufCodecs.stringUtf8(512), AddMaterialC2S::blockName,
            ByteBufCodecs.stringUtf8(512), AddMaterialC2S::priority,
            ByteBufCodecs.INT, AddMaterialC2S::quantity,
            ByteBufCodecs.stringUtf8(512), AddMaterialC2S::buildingName,
            AddMaterialC2S::new);
    @Override public Type<AddMaterialC2S> type() { return TYPE; }
}
