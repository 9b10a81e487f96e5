/*
 * Server-bound payload that restarts a nearby miner at a position supplied by the client and
 * starts it if it is in phase 0. The handler checks the miner, then that the packed position is
 * near the player. It then resets the start, aligns ladder face and direction with the player's
 * facing, and syncs.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerSetStartFromPlayerPosC2S(int minerId, long posLong) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MinerSetStartFromPlayerPosC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_set_start_from_player_pos"));

    /**
     * A VarInt miner id, then the position as one packed long, read back in the same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MinerSetStartFromPlayerPosC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeVarInt(v.minerId()); buf.writeLong(v.posLong()); },
            buf -> new MinerSetStartFromPlayerPosC2S(buf.readVarInt(), buf.readLong())
    );

    @Override
    public CustomPacketPayload.Type<MinerSetStartFromPlayerPosC2S> type() { return TYPE; }

    public static void handle(MinerSetStartFromPlayerPosC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.minerId());
                if (miner == null) return;
                BlockPos pos = BlockPos.of(msg.posLong());
                // The position comes from the client, so it is checked against the player before
                // any state changes; a failed check returns without reply.
                if (!MinerPacketGuard.isSuppliedPlayerPositionNearby(sp, pos)) return;
                miner.resetForNewStart(pos);
                miner.setLadderFace(sp.getDirection());
                miner.setDirection(sp.getDirection());
                // toggle() runs only when the phase is 0 after the reset, so a miner in any other
                // phase is moved to the new start without being toggled.
                if (miner.getPhase() == 0) miner.toggle();
                // Sync is sent last so it carries the reset, the facing and any toggle together.
                MinerPacketGuard.sendSync(sp, miner);
            }
        });
    }
}
