/*
 * Server-side handling of a request that removes one position from the mortar list stored on the
 * remote item in the player's main hand. The position is the packet's only field and is sent
 * through the vanilla block position codec. The change is queued onto the server thread before the
 * stack is touched.
 */
package com.fenravan.iv.net.c2s.weapon;

import com.fenravan.iv.world.item.weapon.MortarRemoteItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record MortarRemoteRemoveC2S(BlockPos mortarPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<MortarRemoteRemoveC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "mortar_remote_remove"));
    public static final StreamCodec<ByteBuf, MortarRemoteRemoveC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, MortarRemoteRemoveC2S::mortarPos,
                    MortarRemoteRemoveC2S::new);

    @Override
    public CustomPacketPayload.Type<MortarRemoteRemoveC2S> type() { return TYPE; }

    public static void handle(MortarRemoteRemoveC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ItemStack stack = player.getMainHandItem();
            // Only a remote in the main hand is edited. A packet that arrives while the player
            // holds anything else there is dropped without a message.
            if (!(stack.getItem() instanceof MortarRemoteItem)) return;
            MortarRemoteItem.removeMortar(stack, packet.mortarPos());
        });
    }
}
