/*
 * Client-to-server payload that carries only the position of a research center, as a request to
 * add a scholar there. The file defines no handler, so what the server does with it is decided
 * wherever the payload is registered.
 */
package com.fenravan.iv.net.c2s.researchcenter;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet for adding a scholar to the research center.
 */
public record ResearchCenterAddScholarC2S(BlockPos researchCenterPos) implements CustomPacketPayload {
    
    /**
     * Channel id under the "intelligentvillagers" namespace that selects this payload on receipt.
     */
    public static final Type<ResearchCenterAddScholarC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "research_center_add_scholar"));
    
    /**
     * The whole payload on the wire is the single encoded block position.
     */
    public static final StreamCodec<ByteBuf, ResearchCenterAddScholarC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ResearchCenterAddScholarC2S::researchCenterPos,
            ResearchCenterAddScholarC2S::new
    );
    
    @Override
    public Type<ResearchCenterAddScholarC2S> type() {
        return TYPE;
    }
}
