/*
 * Sends the server a spy order as two block positions: the spy's center and the spot to scout. The
 * same packet doubles as a recall when the target is the origin, which isRecall tests.
 */
package com.fenravan.iv.net.c2s.war;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StartReconnaissanceC2S(BlockPos spyCenterPos, BlockPos targetPos) implements CustomPacketPayload {

    public static final Type<StartReconnaissanceC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "start_reconnaissance"));

    /**
     * A targetPos of BlockPos.ZERO marks a recall of the spy (no target selected).
     */
    public boolean isRecall() {
        // A target at exactly 0,0,0 is read as a recall rather than a target; any other position,
        // such as 0,64,0, counts as a real target.
        return targetPos.equals(BlockPos.ZERO);
    }

    public static final StreamCodec<FriendlyByteBuf, StartReconnaissanceC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public StartReconnaissanceC2S decode(FriendlyByteBuf buf) {
            // The center is read before the target, the same order encode writes them in.
            BlockPos pos = buf.readBlockPos();
            BlockPos target = buf.readBlockPos();
            return new StartReconnaissanceC2S(pos, target);
        }

        @Override
        public void encode(FriendlyByteBuf buf, StartReconnaissanceC2S packet) {
            buf.writeBlockPos(packet.spyCenterPos);
            buf.writeBlockPos(packet.targetPos);
        }
    };

    @Override
    public Type<StartReconnaissanceC2S> type() {
        return TYPE;
    }
}
