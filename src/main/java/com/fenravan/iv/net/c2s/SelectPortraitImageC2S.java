/*
 * Sets the image shown by a portrait block. The payload holds the block position, an image id of
 * up to 128 characters and a hash of up to 80. On the server, handle queues work with four steps.
 * It checks the sender is a server player within 8 blocks of the block centre, finds a
 * PortraitBlockEntity there, sanitises both strings and stores them. Any failed check drops the
 * packet without a reply.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SelectPortraitImageC2S(BlockPos blockPos, String imageId, String imageHash) implements CustomPacketPayload {

    public static final Type<SelectPortraitImageC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "select_portrait_image_c2s"));

    private static final int MAX_IMAGE_ID_LEN = 128;
    private static final int MAX_IMAGE_HASH_LEN = 80;
    /**
     * Compared against a squared distance, which avoids a square root; 64 is 8 squared.
     */
    private static final double MAX_DISTANCE_SQR = 64.0; // 8 blocks

    public static final StreamCodec<ByteBuf, SelectPortraitImageC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, SelectPortraitImageC2S::blockPos,
                    ByteBufCodecs.stringUtf8(MAX_IMAGE_ID_LEN), SelectPortraitImageC2S::imageId,
                    ByteBufCodecs.stringUtf8(MAX_IMAGE_HASH_LEN), SelectPortraitImageC2S::imageHash,
                    SelectPortraitImageC2S::new);

    @Override
    public Type<SelectPortraitImageC2S> type() { return TYPE; }

    public static void handle(SelectPortraitImageC2S data, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player player = ctx.player();
            if (!(player instanceof ServerPlayer serverPlayer)) return;

            // Offsets are measured from the block centre. For example, a player at x=10.0 with the
            // block at x=5 gives dx=4.5.
            double dx = serverPlayer.getX() - (data.blockPos.getX() + 0.5);
            double dy = serverPlayer.getY() - (data.blockPos.getY() + 0.5);
            double dz = serverPlayer.getZ() - (data.blockPos.getZ() + 0.5);
            // Only values above 64 are rejected, so a player exactly 8 blocks away still passes.
            // The projector handler instead rejects that case.
            if (dx * dx + dy * dy + dz * dz > MAX_DISTANCE_SQR) return;

            Level level = serverPlayer.level();
            BlockEntity be = level.getBlockEntity(data.blockPos);
            if (be instanceof PortraitBlockEntity portrait) {
                // Null becomes an empty string. The truncation below is a second guard on top of
                // the codec's 128-character cap.
                String safeImageId = data.imageId == null ? "" : data.imageId;
                if (safeImageId.length() > MAX_IMAGE_ID_LEN) {
                    safeImageId = safeImageId.substring(0, MAX_IMAGE_ID_LEN);
                }
                String safeImageHash = data.imageHash == null ? "" : data.imageHash;
                // Only an empty hash or exactly 64 lowercase hex digits is kept. For example, an
                // uppercase digest or a 63-character string becomes empty.
                if (!safeImageHash.isEmpty() && !safeImageHash.matches("^[0-9a-f]{64}$")) {
                    // Reject malformed hashes silently
                    safeImageHash = "";
                }
                // The image id is stored even when the hash was cleared.
                portrait.setSelectedImage(safeImageId, safeImageHash);
            }
        });
    }
}
