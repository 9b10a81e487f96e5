/*
 * Fires the mortar at a client-given block position on the server thread, once the sender is
 * within 8 blocks. The firing itself is delegated to the block entity, which receives the sending
 * player.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: player fires the mortar.
 * Validates that the player is within 8 blocks of the mortar before firing.
 */
public record MortarFireC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<MortarFireC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mortar_fire"));

    /**
     * Only the block position is sent; no aim data travels with this packet.
     */
    public static final StreamCodec<ByteBuf, MortarFireC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MortarFireC2S::pos,
            MortarFireC2S::new
    );

    @Override public Type<MortarFireC2S> type() { return TYPE; }

    public static void handle(MortarFireC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Same squared-distance limit as MortarAdjustC2S: a distSqr above 64 (8 squared) drops
            // the request.
            if (sp.blockPosition().distSqr(msg.pos()) > 64) return;
            if (sp.level().getBlockEntity(msg.pos()) instanceof MortarBlockEntity mortar) {
                // With no mortar block entity at the position, nothing happens.
                mortar.fire(sp);
            }
        });
    }
}
