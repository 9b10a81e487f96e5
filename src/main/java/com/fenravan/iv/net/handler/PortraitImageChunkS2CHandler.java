/*
 * Collects a portrait image sent as numbered binary chunks. A static concurrent map keys each
 * partial image by its hash. Each chunk is handled on the client's main thread through enqueueWork
 * and stored at its index. Once every index is filled, the chunks are joined in index order, the
 * entry is removed, and the bytes go to PortraitImageLibrary. Chunk counts and the total byte size
 * are both capped, and an image that goes over the byte cap is dropped.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.net.s2c.PortraitImageChunkS2C;

import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CLIENT-only handler. Assembles binary chunks into the {@link PortraitImageLibrary}.
 */
public final class PortraitImageChunkS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PortraitImageChunkS2CHandler.class);

    /** Per-hash cap. */
    private static final int MAX_TOTAL_BYTES = 2 * 1024 * 1024;

    /**
     * chunks is indexed by chunk number. received counts distinct indices filled, and totalBytes
     * adds up their lengths. Together they size the final array.
     */
    private static final class Assembly {
        final byte[][] chunks;
        final int total;
        int received;
        int totalBytes;
        Assembly(int total) { this.total = total; this.chunks = new byte[total][]; }
    }
    private static final ConcurrentHashMap<String, Assembly> ASSEMBLY = new ConcurrentHashMap<>();

    public static void handle(PortraitImageChunkS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            String hash = msg.imageHash();
            if (hash == null || hash.isEmpty()) return;

            int totalChunks = msg.totalChunks();
            // The chunk count is bounded by the same constant as the byte cap. This keeps the
            // array allocated in Assembly from being sized by an unchecked value.
            if (totalChunks <= 0 || totalChunks > MAX_TOTAL_BYTES) {
                LOGGER.warn("[PortraitChunk] invalid chunk count {} → dropping", totalChunks);
                return;
            }

            // The first chunk seen for a hash fixes the chunk count. Later chunks for that hash
            // that claim a different count are still checked against the stored total.
            Assembly a = ASSEMBLY.computeIfAbsent(hash, h -> new Assembly(totalChunks));

            synchronized (a) {
                int index = msg.chunkIndex();
                byte[] data = msg.chunkData();
                if (index < 0 || index >= a.total || data == null) {
                    LOGGER.warn("[PortraitChunk] invalid chunk index {} of {} → dropping", index, a.total);
                    return;
                }
                // A repeated index is ignored, so received and totalBytes are not counted twice
                // for the same chunk.
                if (a.chunks[index] == null) {
                    a.chunks[index] = data;
                    a.totalBytes += data.length;
                    a.received++;
                }

                // When the cap is exceeded, the whole partial image is thrown away. A later chunk
                // for the same hash starts a new assembly.
                if (a.totalBytes > MAX_TOTAL_BYTES) {
                    LOGGER.warn("[PortraitChunk] hash {} exceeded MAX_TOTAL_BYTES → dropping", hash);
                    ASSEMBLY.remove(hash);
                    return;
                }

                // The image is not stitched until every index has arrived, whatever order the
                // chunks came in.
                if (a.received < a.total) return;

                // All chunks present — stitch.
                byte[] full = new byte[a.totalBytes];
                int off = 0;
                for (byte[] c : a.chunks) {
                    // A missing chunk drops the whole entry instead of writing a partial image.
                    if (c == null) { ASSEMBLY.remove(hash); return; }
                    System.arraycopy(c, 0, full, off, c.length);
                    off += c.length;
                }
                ASSEMBLY.remove(hash);

                PortraitImageLibrary.getInstance().storeSharedImage(hash, full);
                // Only the first 12 characters of the hash are logged.
                LOGGER.info("[PortraitChunk] assembled {} bytes for hash {}",
                        full.length, hash.substring(0, Math.min(12, hash.length())) + "…");
            }
        });
    }
}
