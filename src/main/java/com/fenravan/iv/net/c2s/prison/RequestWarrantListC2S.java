/*
 * Lets a client ask for the warrant list from a prison block or a wanted board. The server checks
 * the player's reach and the block at that position, then replies through
 * PlayerWarrantListSyncS2C. The payload carries only the position, using the standard
 * block-position codec.
 */
package com.fenravan.iv.net.c2s.prison;

import com.fenravan.iv.world.level.block.WantedBoardBlock;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Player requests the warrant list from a prison block or a wanted board. */
public record RequestWarrantListC2S(BlockPos prisonPos) implements CustomPacketPayload
{
    public static final CustomPacketPayload.Type<RequestWarrantListC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers","request_warrant_list"));

    public static final StreamCodec<ByteBuf, RequestWarrantListC2S> STREAM_CODEC =
        StreamCodec.composite(BlockPos.STREAM_CODEC, RequestWarrantListC2S::prisonPos, RequestWarrantListC2S::new);

    @Override public CustomPacketPayload.Type<RequestWarrantListC2S> type() { return TYPE; }

    public static void handle(RequestWarrantListC2S msg, IPayloadContext ctx) {
        // Deferred to the server's main thread so that the level, block entity and block state
        // lookups happen there rather than on the network thread.
        ctx.enqueueWork(() -> {
            if(!(ctx.player() instanceof ServerPlayer player)) return;
            ServerLevel level = player.serverLevel();
            // 256 is a squared distance, so any request from farther than 16 blocks from the block
            // centre is dropped; a player 12 blocks east and 11 up sits at 144+121=265 and is
            // refused.
            if(player.distanceToSqr(msg.prisonPos.getX()+0.5, msg.prisonPos.getY()+0.5, msg.prisonPos.getZ()+0.5) > 256) return;

            // Accept from a prison block entity OR any wanted board block
            boolean validSource = level.getBlockEntity(msg.prisonPos) instanceof PrisonBlockEntity
                                || level.getBlockState(msg.prisonPos).getBlock() instanceof WantedBoardBlock;
            // Every failed check returns without sending anything, so the client gets no reply
            // rather than an empty list.
            if(!validSource) return;

            // The position is not passed on, so the reply cannot depend on which accepted block
            // was used.
            PlayerWarrantListSyncS2C.sendTo(player, level);
        });
    }
}
