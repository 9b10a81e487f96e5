package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.RequestPortraitImageC2S;
import com.fenravan.iv.net.s2c.PortraitImageChunkS2C;
import com.fenravan.iv.server.portrait.PortraitServerStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for {@link RequestPortraitImageC2S}.
 * <p>
 * Looks up the requested hash in {@link PortraitServerStorage} and streams
 * the bytes back to the requesting player in {@link #CHUNK_SIZE}-byte
 * chunks via {@link PortraitImageChunkS2C}.
 *
 * <h3>Wire format</h3>
 * Chunks are sent strictly in index order 0..N-1.
 */
public final class RequestPortraitImageC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestPortraitImageC2SHandler.class);

    /** 512 KiB chunks. */
    private static final int CHUNK_SIZE = 512 * 1024;

    public static void handle(RequestPortraitImageC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;
            PortraitServerStorage storage = PortraitServerStorage.get();
            if (storage == null) return;
            String hash = msg.imageHash();
            if (hash == null || hash.isEmpty()) return;

            byte[] data = storage.readImage(hash);
            // Returns before sending anything when storage has no bytes for the hash, so the
            // client receives no chunks.
            if (data.length == 0) return;

            // The chunk count is rounded up; for example 1,100,000 bytes with 524,288-byte chunks
            // gives 3 chunks, the last holding 51,424 bytes.
            int total = (data.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
            for (int i = 0; i < total; i++) {
                int from = i * CHUNK_SIZE;
                int to   = Math.min(from + CHUNK_SIZE, data.length);
                byte[] chunk = new byte[to - from];
                System.arraycopy(data, from, chunk, 0, chunk.length);
                // Each chunk carries the hash, its index and the total, so the receiver can tell
                // when the last of the N chunks has arrived.
                PacketDistributor.sendToPlayer(player,
                    new PortraitImageChunkS2C(hash, i, total, chunk));
            }
            // The log prints only the first 12 characters of the hash.
            LOGGER.info("[PortraitRequest] streamed {} bytes ({} chunks) for hash {} to {}",
                data.length, total, hash.substring(0, 12) + "…",
                player.getName().getString());
        });
    }
}
