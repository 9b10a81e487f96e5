/*
 * Server-side handling of a request with no payload to fire each mortar position stored on the
 * remote item in the player's main hand. The handler reads the stored positions from the stack and
 * tries each one. It counts how many fired, how many were not ready and how many were missing, and
 * then shows a single action-bar message chosen from those counts. All world access runs inside
 * enqueueWork, so it happens on the server thread rather than the network thread.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MortarRemoteFireC2S() implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MortarRemoteFireC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "mortar_remote_fire"));
    /**
     * The payload carries no data, so the unit codec writes no bytes and decodes to this one
     * shared instance.
     */
    public static final StreamCodec<ByteBuf, MortarRemoteFireC2S> STREAM_CODEC =
            StreamCodec.unit(new MortarRemoteFireC2S());

    @Override
    public CustomPacketPayload.Type<MortarRemoteFireC2S> type() { return TYPE; }

    public static void handle(MortarRemoteFireC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack stack = player.getMainHandItem();
            if (!(stack.getItem() instanceof MortarRemoteItem)) return;
            List<BlockPos> mortars = MortarRemoteItem.getAssignedMortars(stack);
            if (mortars.isEmpty()) {
                player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.mortar_remote.none_assigned_fire")
                                .withStyle(ChatFormatting.RED), true);
                return;
            }

            int fired = 0;
            int notLoaded = 0;
            int notFound = 0;

            // A position counts as missing when its chunk is not loaded or when no mortar block
            // entity sits there. The chunk check comes first, so getBlockEntity is only asked
            // about positions in loaded chunks.
            for (BlockPos pos : mortars) {
                // Check if the block's chunk is loaded via vanilla level API.
                if (!player.level().isLoaded(pos)) {
                    notFound++;
                    continue;
                }
                BlockEntity be = player.level().getBlockEntity(pos);
                if (be instanceof MortarBlockEntity mortar) {
                    if (!mortar.isLoaded()) {
                        notLoaded++;
                        continue;
                    }
                    // A mortar whose fireWithoutPlayer returns false adds to no count. If that
                    // happens for every mortar, none of the messages below is shown.
                    if (mortar.fireWithoutPlayer()) {
                        fired++;
                    }
                } else {
                    // Chunk loaded but no MortarBlockEntity at position: treat as not-found.
                    notFound++;
                }
            }

            // Only one message is shown, chosen in the order fired, then not ready, then missing.
            // For example, with three mortars where one fires and two fail their isLoaded check,
            // the player sees only the fired message with the count 1. The not-ready message
            // appears only when nothing fired.
            if (fired > 0) {
                player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.mortar_remote.fired", fired)
                                .withStyle(ChatFormatting.GREEN), true);
            } else if (notLoaded > 0) {
                player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.mortar_remote.not_loaded_count", notLoaded)
                                .withStyle(ChatFormatting.RED), true);
            } else if (notFound > 0) {
                player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.mortar_remote.not_found_fire")
                                .withStyle(ChatFormatting.RED), true);
            }
        });
    }
}
