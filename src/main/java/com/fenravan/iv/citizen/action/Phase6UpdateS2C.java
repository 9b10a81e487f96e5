/*
 * Sends a server-to-client summary of overall progress without a citizen id, unlike the Phase 5
 * payload. The codec writes six fields in a fixed order that decode mirrors. Fields are public and
 * mutable, and progress is not clamped.
 */
package com.fenravan.iv.citizen.action;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class Phase6UpdateS2C implements CustomPacketPayload {
    /**
     * Namespaced id returned through type() to identify this payload.
     */
    public static final ResourceLocation PACKET_ID = ResourceLocation.fromNamespaceAndPath("intilligentvillager", "phase6_update_s2c");
    
    /**
     * Order must match between decode and encode: stage, progress, three counts, then status.
     */
    public static final StreamCodec<FriendlyByteBuf, Phase6UpdateS2C> CODEC = new StreamCodec<>() {
        @Override
        public Phase6UpdateS2C decode(FriendlyByteBuf buf) {
            String stage = buf.readUtf(256);
            float progress = buf.readFloat();
            int activeCitizens = buf.readInt();
            int performanceIssues = buf.readInt();
            int structuralWarnings = buf.readInt();
            String statusMessage = buf.readUtf(512);
            return new Phase6UpdateS2C(stage, progress, activeCitizens, performanceIssues, structuralWarnings, statusMessage);
        }
        
        @Override
        public void encode(FriendlyByteBuf buf, Phase6UpdateS2C packet) {
            buf.writeUtf(packet.stage, 256);
            buf.writeFloat(packet.progress);
            buf.writeInt(packet.activeCitizens);
            buf.writeInt(packet.performanceIssues);
            buf.writeInt(packet.structuralWarnings);
            buf.writeUtf(packet.statusMessage, 512);
        }
    };
    
    public String stage;
    public float progress;
    public int activeCitizens;
    public int performanceIssues;
    /**
     * A count here, unlike the warnings text carried by the Phase 5 payload.
     */
    public int structuralWarnings;
    public String statusMessage;
    
    public Phase6UpdateS2C(String stage, float progress, int activeCitizens, 
                          int performanceIssues, int structuralWarnings, String statusMessage) {
        this.stage = stage;
        // Stored as given, so values outside 0 to 1 reach the client unchanged.
        this.progress = progress;
        this.activeCitizens = activeCitizens;
        this.performanceIssues = performanceIssues;
        this.structuralWarnings = structuralWarnings;
        this.statusMessage = statusMessage;
    }
    
    @Override
    public Type<Phase6UpdateS2C> type() {
        return new Type<>(PACKET_ID);
    }
    
    @Override
    public String toString() {
        // Progress is shown as a percentage with one decimal place, e.g. 0.456 prints as 45.6%.
        // The status message is left out.
        return String.format("Phase6UpdateS2C{stage=%s, progress=%.1f%%, citizens=%d, issues=%d, warnings=%d}", 
            stage, progress * 100, activeCitizens, performanceIssues, structuralWarnings);
    }
}
