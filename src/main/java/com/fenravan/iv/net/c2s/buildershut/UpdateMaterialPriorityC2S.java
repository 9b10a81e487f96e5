/*
 * Client-to-server payload that changes the priority of one material entry, chosen by its list
 * index, in the builder's hut at hutPos.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record UpdateMaterialPriorityC2S(BlockPos hutPos, int materialIndex,
        String newPriority) implements CustomPacketPayload {
    public static final Type<UpdateMaterialPriorityC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "update_material_priority"));
    /**
     * Order on the wire is position, four-byte index, then the new priority string capped at 512
     * characters. The priority is sent as free text, so any value within that cap reaches the
     * receiver.
     */
    public static final StreamCodec<ByteBuf, UpdateMaterialPriorityC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, UpdateMaterialPriorityC2S::hutPos,
            ByteBufCodecs.INT, UpdateMaterialPriorityC2S::materialIndex,
            ByteBufCodecs.stringUtf8(512), UpdateMaterialPriorityC2S::newPriority,
            UpdateMaterialPriorityC2S::new);
    @Override public Type<UpdateMaterialPriorityC2S> type() { return TYPE; }
}
