/*
 * Carries a citizen's build progress from server to client: entity id, blocks done and total, a
 * progress fraction, a status text and a completion flag. CODEC writes and reads these six fields
 * in a fixed order and rebuilds the packet through the constructor, and type() names the payload
 * by ID.
 */
package com.fenravan.iv.citizen.action;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-to-Client packet for build execution progress updates.
 * Sends progress information from server to client to update UI.
 */
public class BuildExecutionS2C implements CustomPacketPayload {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildExecutionS2C.class);
    
    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("intilligentvillager", "build_execution_s2c");
    
    /**
     * The decoded values are passed to BuildExecutionS2C::new in this sequence, so the field order
     * here must match the constructor's parameters and be the same on client and server.
     */
    public static final StreamCodec<FriendlyByteBuf, BuildExecutionS2C> CODEC = StreamCodec.composite(
            ByteBufCodecs.INT,         // citizenId
            p -> p.citizenId,
            ByteBufCodecs.INT,         // completedBlocks
            p -> p.completedBlocks,
            ByteBufCodecs.INT,         // totalBlocks
            p -> p.totalBlocks,
            ByteBufCodecs.FLOAT,       // progress (0.0 - 1.0)
            p -> p.progress,
            ByteBufCodecs.STRING_UTF8, // statusMessage
            p -> p.statusMessage,
            ByteBufCodecs.BOOL,        // isComplete
            p -> p.isComplete,
            BuildExecutionS2C::new
    );

    private final int citizenId;
    private final int completedBlocks;
    private final int totalBlocks;
    private final float progress;
    private final String statusMessage;
    private final boolean isComplete;

    public BuildExecutionS2C(int citizenId, int completedBlocks, int totalBlocks, 
                            float progress, String statusMessage, boolean isComplete) {
        this.citizenId = citizenId;
        this.completedBlocks = completedBlocks;
        this.totalBlocks = totalBlocks;
        // Clamped to 0..1 on every construction, including packets decoded from the wire, so 1.3
        // becomes 1.0 and -0.2 becomes 0.0.
        this.progress = Mth.clamp(progress, 0.0f, 1.0f);
        this.statusMessage = statusMessage;
        this.isComplete = isComplete;
    }

    /**
     * Writes the same six fields in the codec's order and limits the status text to 256
     * characters; read below must keep the same order and limit.
     */
    private static void write(FriendlyByteBuf buf, BuildExecutionS2C packet) {
        buf.writeInt(packet.citizenId);
        buf.writeInt(packet.completedBlocks);
        buf.writeInt(packet.totalBlocks);
        buf.writeFloat(packet.progress);
        buf.writeUtf(packet.statusMessage, 256);
        buf.writeBoolean(packet.isComplete);
    }

    private static BuildExecutionS2C read(FriendlyByteBuf buf) {
        int citizenId = buf.readInt();
        int completedBlocks = buf.readInt();
        int totalBlocks = buf.readInt();
        float progress = buf.readFloat();
        String statusMessage = buf.readUtf(256);
        boolean isComplete = buf.readBoolean();
        
        return new BuildExecutionS2C(citizenId, completedBlocks, totalBlocks, 
                                     progress, statusMessage, isComplete);
    }

    @Override
    public Type<BuildExecutionS2C> type() {
        // A new Type wrapping ID is created on each call.
        return new Type<>(ID);
    }

    public int getCitizenId() {
        return citizenId;
    }

    public int getCompletedBlocks() {
        return completedBlocks;
    }

    public int getTotalBlocks() {
        return totalBlocks;
    }

    public float getProgress() {
        return progress;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean isComplete() {
        return isComplete;
    }

    @Override
    public String toString() {
        // Progress is shown as a percentage with one decimal, so 0.4567 prints as 45.7%.
        return String.format("BuildExecutionS2C{citizen=%d, completed=%d/%d, progress=%.1f%%, status=%s, complete=%s}",
                citizenId, completedBlocks, totalBlocks, progress * 100, statusMessage, isComplete);
    }
}
