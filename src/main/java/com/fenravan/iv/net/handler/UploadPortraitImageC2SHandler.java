/*
 * Feeds each portrait image chunk from a server player into PortraitServerStorage, keyed by the
 * player's UUID plus the upload id, chunk index, total count and final flag. While storage reports
 * the upload as waiting, no reply is sent. Once it stops waiting, a single
 * PortraitImageUploadedS2C returns the upload id, image hash, success flag and error. A thrown
 * exception produces a failure reply with error "internal" instead. Null strings are replaced by
 * empty strings in both replies.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.UploadPortraitImageC2S;
import com.fenravan.iv.net.s2c.PortraitImageUploadedS2C;
import com.fenravan.iv.server.portrait.PortraitServerStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for UploadPortraitImageC2S.
 *
 * Passes each chunk to PortraitServerStorage and, once the upload is no longer
 * waiting for chunks, sends PortraitImageUploadedS2C back to the uploading player.
 */
public final class UploadPortraitImageC2SHandler {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(UploadPortraitImageC2SHandler.class);

    public static void handle(UploadPortraitImageC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player raw = ctx.player();
            if (!(raw instanceof ServerPlayer player)) return;

            PortraitServerStorage storage = PortraitServerStorage.get();
            // With no storage instance the chunk is dropped and the client gets no reply at all.
            if (storage == null) { return; } // storage not available

            PortraitServerStorage.UploadResult result;
            try {
                result = storage.acceptChunk(
                    player.getUUID(),
                    msg.uploadId(),
                    msg.chunkIndex(),
                    msg.totalChunks(),
                    msg.chunkData(),
                    msg.isFinal()
                );
            } catch (Throwable e) {
                // Only the exception message is logged, not the stack trace.
                LOGGER.warn("[PortraitUpload] acceptChunk threw: {}", e.getMessage());
                // No UploadResult exists here, so the reply reuses the id from the incoming
                // message and carries an empty hash.
                PacketDistributor.sendToPlayer(player,
                    new PortraitImageUploadedS2C(
                        msg.uploadId() == null ? "" : msg.uploadId(), "", false, "internal"
                    )
                );
                return;
            }

            if (result.waiting()) {
                // Intermediate chunk — do not send response yet.
                return;
            }

            // Report the upload result to the uploader.
            PacketDistributor.sendToPlayer(player,
                new PortraitImageUploadedS2C(
                    result.uploadId() == null ? "" : result.uploadId(),
                    result.imageHash() == null ? "" : result.imageHash(),
                    result.success(),
                    result.error() == null ? "" : result.error()
                )
            );
        });
    }
}
