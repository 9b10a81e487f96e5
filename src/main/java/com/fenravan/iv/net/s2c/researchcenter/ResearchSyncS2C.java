/*
 * Carries the set of completed research identifiers from server to client, encoded as a VarInt
 * count followed by each identifier as a UTF-8 string. The custom codec reads exactly that many
 * strings back into a new set.
 */
package com.fenravan.iv.net.s2c.researchcenter;

import io.netty.buffer.ByteBuf;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Packet for syncing research completion data.
 */
public record ResearchSyncS2C(Set<String> completedResearch) implements CustomPacketPayload {

    public static final Type<ResearchSyncS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "research_sync"));

    public static final StreamCodec<ByteBuf, ResearchSyncS2C> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(ByteBuf buf, ResearchSyncS2C packet) {
                    // Identifiers are written in the set's iteration order, which the receiver
                    // does not depend on because it rebuilds a set.
                    ByteBufCodecs.VAR_INT.encode(buf, packet.completedResearch.size());
                    for (String researchId : packet.completedResearch) {
                        ByteBufCodecs.STRING_UTF8.encode(buf, researchId);
                    }
                }

                @Override
                public ResearchSyncS2C decode(ByteBuf buf) {
                    int size = ByteBufCodecs.VAR_INT.decode(buf);
                    // Decode uses a HashSet, so duplicate identifiers arriving on the wire would
                    // collapse into one entry; a count of 0 yields an empty set.
                    Set<String> completedResearch = new HashSet<>();
                    for (int i = 0; i < size; i++) {
                        String researchId = ByteBufCodecs.STRING_UTF8.decode(buf);
                        completedResearch.add(researchId);
                    }
                    return new ResearchSyncS2C(completedResearch);
                }
            };

    @Override
    public @NotNull Type<ResearchSyncS2C> type() {
        return TYPE;
    }
}
