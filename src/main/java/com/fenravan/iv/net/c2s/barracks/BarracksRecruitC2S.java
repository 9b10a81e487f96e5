/*
 * Lets a client recruit a named unit at a VillagersHomeBlockEntity, carrying a block position and
 * a unit string of at most 64 characters. The lambda codec writes and reads the position and then
 * the string in matching order. The handle method does the work itself on the main thread. It
 * drops the request unless the position is loaded and within the player's reach, then calls
 * recruit with the unit and the player.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksRecruitC2S(
        BlockPos pos,
        String unit
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BarracksRecruitC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_recruit"));

    private static final int MAX_UNIT_LEN = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksRecruitC2S> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> {
                buf.writeBlockPos(value.pos());
                buf.writeUtf(value.unit(), MAX_UNIT_LEN);
            },
            (buf) -> new BarracksRecruitC2S(
                    buf.readBlockPos(),
                    buf.readUtf(MAX_UNIT_LEN)
            )
    );

    @Override
    public CustomPacketPayload.Type<BarracksRecruitC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksRecruitC2S msg, final IPayloadContext ctx) {
        // enqueueWork moves the level and block entity access off the network thread and onto the
        // main thread.
        ctx.enqueueWork(() -> {
            // Contexts whose player is not a ServerPlayer are ignored.
            if (ctx.player() instanceof ServerPlayer sp) {
                // The loaded check comes first, so the lookup never touches an unloaded chunk. The
                // 4.0D is added on top of the player's normal block interaction range.
                if (!sp.level().isLoaded(msg.pos()) || !sp.canInteractWithBlock(msg.pos(), 4.0D)) {
                    return;
                }
                BlockEntity be = sp.level().getBlockEntity(msg.pos());
                if (be instanceof VillagersHomeBlockEntity vh) {
                    vh.recruit(msg.unit(), sp);
                }
            }
        });
    }
}
