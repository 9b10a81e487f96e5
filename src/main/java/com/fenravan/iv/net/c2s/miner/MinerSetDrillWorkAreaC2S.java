/*
 * Server-bound payload that asks the server to set a miner's drill work area from two packed
 * corner positions. Work runs in a fixed order: the codec reads the id and then both corners. The
 * handler, on the server thread, checks the miner, then the area, then applies it, and reports
 * failure or success to the sender.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerSetDrillWorkAreaC2S(int minerId, long cornerAPos, long cornerBPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MinerSetDrillWorkAreaC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_set_drill_work_area"));

    /**
     * Field order must match the reader below: a VarInt id followed by two 8-byte longs. An id of
     * 5 costs one byte, so that body is 17 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinerSetDrillWorkAreaC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeVarInt(v.minerId());
                buf.writeLong(v.cornerAPos());
                buf.writeLong(v.cornerBPos());
            },
            buf -> new MinerSetDrillWorkAreaC2S(buf.readVarInt(), buf.readLong(), buf.readLong())
    );

    @Override
    public CustomPacketPayload.Type<MinerSetDrillWorkAreaC2S> type() {
        return TYPE;
    }

    public static void handle(MinerSetDrillWorkAreaC2S payload, IPayloadContext ctx) {
        // Deferred to the server's main thread so the entity and world are only touched there, not
        // on the network thread.
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MinerEntity miner = MinerDrillPacketGuard.getAuthorizedMiner(sp, payload.minerId());
                // A null miner ends the request with no reply to the player.
                if (miner == null) {
                    return;
                }

                BlockPos cornerA = BlockPos.of(payload.cornerAPos());
                BlockPos cornerB = BlockPos.of(payload.cornerBPos());
                // An area failing this check is dropped silently, unlike the rejection after it,
                // which tells the player.
                if (!MinerDrillPacketGuard.isValidWorkArea(sp, cornerA, cornerB)) {
                    return;
                }

                // Only a failed apply sends the area_failed key to the player.
                if (!miner.trySetDrillWorkArea(sp, cornerA, cornerB)) {
                    MinerDrillPacketGuard.reject(sp, "message.intelligentvillagers.miner.drill.area_failed");
                    return;
                }

                // The true flag shows this as an action-bar message rather than in chat; both
                // corners appear in short "x, y, z" form.
                sp.displayClientMessage(Component.translatable(
                        "message.intelligentvillagers.miner.drill.area_success",
                        cornerA.toShortString(),
                        cornerB.toShortString()), true);
            }
        });
    }
}
