/*
 * Server-bound payload that restarts a nearby miner at the block the sending player is looking at.
 * The server ray-casts from the player itself, so the client sends no position. It then resets the
 * miner's start there, turns its ladder face and direction to the player's facing, and syncs the
 * result.
 */
package com.fenravan.iv.net.c2s.miner;

import com.fenravan.iv.world.entity.MinerEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MinerSetStartFromLookC2S(int id) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MinerSetStartFromLookC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "miner_set_start_from_look"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MinerSetStartFromLookC2S> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> { buf.writeVarInt(v.id()); },
            buf -> new MinerSetStartFromLookC2S(buf.readVarInt())
    );

    @Override
    public CustomPacketPayload.Type<MinerSetStartFromLookC2S> type() { return TYPE; }

    public static void handle(MinerSetStartFromLookC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                MinerEntity miner = MinerPacketGuard.getNearbyMiner(sp, msg.id());
                if (miner == null) return;
                // Ray cast up to 64 blocks from the player's eyes with partial tick 0 and fluids
                // ignored, so aiming at water picks the block behind or beneath it.
                HitResult hit = sp.pick(64.0D, 0.0F, false);
                // A MISS result, such as aiming at open sky beyond 64 blocks, leaves the miner
                // unchanged and sends no sync.
                if (hit.getType() == HitResult.Type.BLOCK && hit instanceof BlockHitResult bhr) {
                    miner.resetForNewStart(bhr.getBlockPos());
                    // Ladder face and work direction both take the player's horizontal facing; a
                    // player looking north sets NORTH for each.
                    miner.setLadderFace(sp.getDirection());
                    miner.setDirection(sp.getDirection());
                    MinerPacketGuard.sendSync(sp, miner);
                }
            }
        });
    }
}
