/*
 * Applies a client-chosen aim to a mortar. On the server thread it checks that the sender is
 * within range of the given block position. If a MortarBlockEntity is there, the sent yaw and
 * pitch are passed to its setters as received.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: player sets the mortar's target yaw and pitch.
 * Validates that the player is within 8 blocks of the mortar before applying.
 */
public record MortarAdjustC2S(BlockPos pos, float yaw, float pitch)
        implements CustomPacketPayload {

    public static final Type<MortarAdjustC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mortar_adjust"));

    /**
     * Wire order is position, then yaw, then pitch.
     */
    public static final StreamCodec<ByteBuf, MortarAdjustC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MortarAdjustC2S::pos,
            ByteBufCodecs.FLOAT,   MortarAdjustC2S::yaw,
            ByteBufCodecs.FLOAT,   MortarAdjustC2S::pitch,
            MortarAdjustC2S::new
    );

    @Override public Type<MortarAdjustC2S> type() { return TYPE; }

    public static void handle(MortarAdjustC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // 64 is 8 squared, so this compares squared distances: being 8 blocks away along one
            // axis gives 64 and passes, while 9 gives 81 and is dropped.
            if (sp.blockPosition().distSqr(msg.pos()) > 64) return;
            // A position without a mortar block entity is ignored silently.
            if (sp.level().getBlockEntity(msg.pos()) instanceof MortarBlockEntity mortar) {
                mortar.setTargetYaw(msg.yaw());
                mortar.setTargetPitch(msg.pitch());
            }
        });
    }
}
