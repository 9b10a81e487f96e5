/*
 * Client-to-server payload that names a research center position and a research id to start there.
 * It declares only the id and codec, leaving validation of the research id to whatever handler is
 * registered for it.
 */
package com.fenravan.iv.net.c2s.researchcenter;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Packet for starting a research project at the research center.
 */
public record ResearchStartC2S(BlockPos researchCenterPos, String researchId) implements CustomPacketPayload {
    
    /**
     * Channel id that routes this payload to its codec and handler.
     */
    public static final Type<ResearchStartC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "research_start"));
    
    /**
     * Position first, then the research id as a UTF-8 string of at most 512 characters.
     */
    public static final StreamCodec<ByteBuf, ResearchStartC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ResearchStartC2S::researchCenterPos,
            ByteBufCodecs.stringUtf8(512), ResearchStartC2S::researchId,
            ResearchStartC2S::new
    );
    
    @Override
    public Type<ResearchStartC2S> type() {
        return TYPE;
    }
}
