/*
 * Sets the desired level of the barracks at a block position from a client request. The codec
 * writes the position and then the level as a VarInt, and reads them back in the same order. On
 * the main thread, handle ignores requests for unloaded positions or positions beyond the player's
 * interaction range plus 4. When a BarracksBlockEntity is found, it passes the level to
 * setDesired.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksSetDesiredLevelC2S(
        BlockPos pos,
        int level
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BarracksSetDesiredLevelC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_set_desired_level"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksSetDesiredLevelC2S> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBlockPos(value.pos());
                buf.writeVarInt(value.level());
            },
            (buf) -> new BarracksSetDesiredLevelC2S(
                    buf.readBlockPos(),
                    buf.readVarInt()
            )
    );

    @Override
    public CustomPacketPayload.Type<BarracksSetDesiredLevelC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksSetDesiredLevelC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer sp) {
                // Both checks run before any block entity lookup, so an unloaded or out-of-reach
                // position has no effect.
                if (!sp.serverLevel().isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), 4.0D)) {
                    return;
                }
                BlockEntity be = sp.serverLevel().getBlockEntity(msg.pos());
                if (be instanceof BarracksBlockEntity barracks) {
                    // The level goes through as sent, with no clamping in this method, so any int,
                    // including a negative one, reaches setDesired.
                    barracks.setDesired(msg.level());
                }
            }
        });
    }
}
