/*
 * Client-to-server payload naming a builder to assign to a project of the hut at hutPos. Both ids
 * travel as plain strings.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AssignBuilderToProjectC2S(BlockPos hutPos,
        String projectId, String builderId) implements CustomPacketPayload {
    public static final Type<AssignBuilderToProjectC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "assign_builder_project"));
    /**
     * The wire order is position, then projectId, then builderId. The composite codec decodes the
     * fields in the same order and passes them to the constructor, so swapping the two string
     * entries would silently exchange the two ids.
     */
    public static final StreamCodec<ByteBuf, AssignBuilderToProjectC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, AssignBuilderToProjectC2S::hutPos,
            ByteBufCodecs.stringUtf8(512), AssignBuilderToProjectC2S::projectId,
            ByteBufCodecs.stringUtf8(512), AssignBuilderToProjectC2S::builderId,
            AssignBuilderToProjectC2S::new);
    @Override public Type<AssignBuilderToProjectC2S> type() { return TYPE; }
}
