/*
 * Carries a miner's sync state from server to client: the writer sends id as a VarInt, start as a
 * long, then six more VarInts. The reader rebuilds the record in that exact order, so any new
 * field must go into both lambdas at the same position. On receipt, handle passes every field on
 * to MinerScreen.handleSync.
 */
package com.fenravan.iv.net.s2c.miner;

import com.fenravan.iv.client.screen.MinerScreen;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerSyncS2C(int id, long start, int depth, int phase, int dir, int ladderFace,
                           int palletSizeX, int palletSizeZ)
        implements CustomPacketPayload {
    public static final Type<MinerSyncS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MinerSyncS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.id());
                        buf.writeLong(v.start());
                        buf.writeVarInt(v.depth());
                        buf.writeVarInt(v.phase());
                        buf.writeVarInt(v.dir());
                        buf.writeVarInt(v.ladderFace());
                        buf.writeVarInt(v.palletSizeX());
                        buf.writeVarInt(v.palletSizeZ());
                    },
                    buf -> new MinerSyncS2C(
                            buf.readVarInt(), buf.readLong(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                            buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<MinerSyncS2C> type() {
        return TYPE;
    }

    public static void handle(MinerSyncS2C msg, IPayloadContext ctx) {
        // enqueueWork runs the screen update on the game thread instead of the network thread that
        // decoded the packet, so MinerScreen state is only touched there.
        ctx.enqueueWork(() -> MinerScreen.handleSync(
                msg.id(), msg.start(), msg.depth(), msg.phase(),
                msg.dir(), msg.ladderFace(), msg.palletSizeX(), msg.palletSizeZ()));
    }
}
