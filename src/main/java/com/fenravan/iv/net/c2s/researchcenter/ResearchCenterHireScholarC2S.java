/*
 * Client-to-server payload that carries just a research center position, asking to hire a scholar
 * there. It declares only the id and codec; processing is bound elsewhere at registration.
 */
package com.fenravan.iv.net.c2s.researchcenter;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet for hiring a scholar at the research center.
 */
public record ResearchCenterHireScholarC2S(BlockPos researchCenterPos) implements CustomPacketPayload {
    
    /**
     * Routing id for this payload, distinct from the add-scholar channel even though the body is
     * identical.
     */
    public static final Type<ResearchCenterHireScholarC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "research_center_hire_scholar"));
    
    /**
     * Encodes and decodes nothing but the block position.
     */
    public static final StreamCodec<ByteBuf, ResearchCenterHireScholarC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ResearchCenterHireScholarC2S::researchCenterPos,
            ResearchCenterHireScholarC2S::new
    );
    
    @Override
    public Type<ResearchCenterHireScholarC2S> type() {
        return TYPE;
    }
}
