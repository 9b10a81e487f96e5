/*
 * Carries a snapshot of one citizen's progress from server to client as a custom network payload.
 * The codec writes ten fields in a fixed order and reads them back in the same order. Decoding
 * builds the packet through the constructor, which clamps coordination progress to the unit range
 * on both sides.
 */
package com.fenravan.iv.citizen.action;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class Phase5UpdateS2C implements CustomPacketPayload {
    /**
     * Namespaced id used by type() to tell this payload apart from others on the channel.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("intilligentvillager", "phase5_update_s2c");
    
    /**
     * decode must read fields in exactly the order encode writes them. Reordering or adding a
     * field on one side only shifts every later read and corrupts the packet.
     */
    public static final StreamCodec<FriendlyByteBuf, Phase5UpdateS2C> CODEC = new StreamCodec<>() {
        @Override
        public Phase5UpdateS2C decode(FriendlyByteBuf buf) {
            int citizenId = buf.readInt();
            // The 256 limit matches the one used when writing; the buffer refuses strings longer
            // than its limit.
            String currentStage = buf.readUtf(256);
            float coordinationProgress = buf.readFloat();
            int activeCitizens = buf.readInt();
            int completedBlocks = buf.readInt();
            String statusMessage = buf.readUtf(512);
            boolean isPhase5Complete = buf.readBoolean();
            boolean hasStructuralIssues = buf.readBoolean();
            String structuralWarnings = buf.readUtf(512);
            int decorationBlocksPlanned = buf.readInt();
            
            // Going through the constructor means a decoded progress value is clamped again, just
            // as on the sending side.
            return new Phase5UpdateS2C(citizenId, currentStage, coordinationProgress, activeCitizens, 
                                      completedBlocks, statusMessage, isPhase5Complete, hasStructuralIssues, 
                                      structuralWarnings, decorationBlocksPlanned);
        }
        
        @Override
        public void encode(FriendlyByteBuf buf, Phase5UpdateS2C packet) {
            // Write order: id, stage, progress, two counts, status, two flags, warnings text,
            // planned count.
            buf.writeInt(packet.citizenId);
            buf.writeUtf(packet.currentStage, 256);
            buf.writeFloat(packet.coordinationProgress);
            buf.writeInt(packet.activeCitizens);
            buf.writeInt(packet.completedBlocks);
            buf.writeUtf(packet.statusMessage, 512);
            buf.writeBoolean(packet.isPhase5Complete);
            buf.writeBoolean(packet.hasStructuralIssues);
            buf.writeUtf(packet.structuralWarnings, 512);
            buf.writeInt(packet.decorationBlocksPlanned);
        }
    };
    
    /**
     * All fields are final and public, so a packet cannot change after it is built.
     */
    public final int citizenId;
    public final String currentStage;        // Current Phase 5 stage
    public final float coordinationProgress; // 0.0 to 1.0
    public final int activeCitizens;         // Number of active citizen builders
    public final int completedBlocks;        // Blocks completed so far
    public final String statusMessage;       // Status message from citizen
    public final boolean isPhase5Complete;   // True when Phase 5 finished
    public final boolean hasStructuralIssues; // True if structural validation failed
    public final String structuralWarnings;  // Structural warnings text
    public final int decorationBlocksPlanned; // Number of decorative blocks planned
    
    public Phase5UpdateS2C(int citizenId, String currentStage, float coordinationProgress,
                          int activeCitizens, int completedBlocks, String statusMessage,
                          boolean isPhase5Complete, boolean hasStructuralIssues,
                          String structuralWarnings, int decorationBlocksPlanned) {
        this.citizenId = citizenId;
        this.currentStage = currentStage;
        // Bounds progress to 0 to 1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.0, while 0.35 stays
        // 0.35.
        this.coordinationProgress = Math.max(0.0f, Math.min(1.0f, coordinationProgress));
        this.activeCitizens = activeCitizens;
        this.completedBlocks = completedBlocks;
        this.statusMessage = statusMessage;
        this.isPhase5Complete = isPhase5Complete;
        this.hasStructuralIssues = hasStructuralIssues;
        this.structuralWarnings = structuralWarnings;
        this.decorationBlocksPlanned = decorationBlocksPlanned;
    }

    @Override
    public Type<Phase5UpdateS2C> type() { 
        // A new Type wrapper is created on each call, always around the same ID.
        return new Type<>(ID); 
    }
}
