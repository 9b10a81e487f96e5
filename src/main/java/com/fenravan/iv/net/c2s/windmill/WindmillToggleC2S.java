/*
 * Flips the running state of a windmill at a position sent by the client and tells the player in
 * chat whether it started or stopped. The handler runs on the server thread. It acts only once the
 * position is non-null, within the player's reach, in a loaded chunk and holding a windmill block
 * entity.
 */
package com.fenravan.iv.net.c2s.windmill;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.world.level.block.entity.WindmillBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S payload to toggle a Windmill's active state.
 */
public record WindmillToggleC2S(BlockPos pos) implements CustomPacketPayload {

    public static final Type<WindmillToggleC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "windmill_toggle")
    );

    public static final StreamCodec<FriendlyByteBuf, WindmillToggleC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC,
            WindmillToggleC2S::pos,
            WindmillToggleC2S::new
    );

    @Override
    public Type<WindmillToggleC2S> type() {
        return TYPE;
    }

    public static void handle(WindmillToggleC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            // Null check
            if (msg.pos == null) {
                IntelligentVillagers.LOGGER.warn("WindmillToggleC2S received with null BlockPos from player {}",
                        player.getName().getString());
                return;
            }

            // Verify the player is within reach of the block
            if (!player.canInteractWithBlock(msg.pos, 4.0)) return;

            // Verify the block exists
            Level level = player.level();
            // Checking isLoaded first means an unloaded position yields null. It is then reported
            // as not found, the same as a position holding some other block.
            var be = level.isLoaded(msg.pos) ? level.getBlockEntity(msg.pos) : null;
            if (be instanceof WindmillBlockEntity windmill) {
                // The new state is taken from the current one, so two quick requests return the
                // windmill to the state it began in.
                boolean newState = !windmill.isActive();
                windmill.setActive(newState);

                // Notify player
                player.sendSystemMessage(Component.translatable(
                        newState ? "message.intelligentvillagers.windmill.started"
                                : "message.intelligentvillagers.windmill.stopped"
                ));
            } else {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.windmill.not_found"));
            }
        });
    }
}
