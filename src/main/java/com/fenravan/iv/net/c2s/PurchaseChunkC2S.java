/*
 * Requests the purchase of a list of chunks. The codec writes a count followed by x and z pairs as
 * plain ints. Decoding rejects counts below 0 or above 128 before it allocates the list. On the
 * server, handle passes the chunks to ChunkOwnership.purchaseChunks, then syncs ownership to
 * everyone and saves. All three steps run in order inside the queued main-thread task.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.Constants;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.VRealismSavedData;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PurchaseChunkC2S(List<ChunkPos> chunks) implements CustomPacketPayload {
    public static final Type<PurchaseChunkC2S> TYPE = new Type<>(Constants.rl("purchase_chunk"));
    /**
     * Checked only when decoding. Encode writes any size, so a client that sends 129 chunks makes
     * the server's decode throw.
     */
    private static final int MAX_CHUNKS_PER_PACKET = 128;

    public static final StreamCodec<ByteBuf, PurchaseChunkC2S> CODEC = StreamCodec.of(
            (buf, pkt) -> {
                buf.writeInt(pkt.chunks.size());
                for (ChunkPos c : pkt.chunks) {
                    buf.writeInt(c.x);
                    buf.writeInt(c.z);
                }
            },
            buf -> {
                int n = buf.readInt();
                // The range is checked before new ArrayList(n), so a negative or huge count never
                // sizes an allocation.
                if (n < 0 || n > MAX_CHUNKS_PER_PACKET) {
                    throw new DecoderException(
                            "PurchaseChunkC2S.count out of range: " + n);
                }
                List<ChunkPos> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    // Java evaluates arguments left to right, so x is read before z, matching the
                    // write order.
                    list.add(new ChunkPos(buf.readInt(), buf.readInt()));
                }
                return new PurchaseChunkC2S(list);
            }
    );

    @Override
    public Type<PurchaseChunkC2S> type() { return TYPE; }

    public static void handle(PurchaseChunkC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (p instanceof ServerPlayer sp) {
                // Senders that are not server players are ignored entirely.
                ChunkOwnership.purchaseChunks(sp, pkt.chunks);
                ServerLevel level = (ServerLevel) sp.level();
                // Sync and save run every time a server player sends this payload, whatever
                // purchaseChunks did with the list.
                ChunkOwnership.syncToAll(level);
                VRealismSavedData.saveAll(level);
            }
        });
    }
}
