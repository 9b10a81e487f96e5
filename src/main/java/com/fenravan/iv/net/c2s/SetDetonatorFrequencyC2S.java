/*
 * Carries one frequency from client to server as a VarInt. On the server thread it writes that
 * frequency into the first detonator found in the player's hands.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.world.item.DetonatorItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: sets the radio frequency of the detonator the player holds.
 */
public record SetDetonatorFrequencyC2S(int frequency) implements CustomPacketPayload {

    /**
     * The namespace and path form this payload's id; both sides must register it under the same
     * id.
     */
    public static final Type<SetDetonatorFrequencyC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "set_detonator_frequency"));

    public static final StreamCodec<ByteBuf, SetDetonatorFrequencyC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetDetonatorFrequencyC2S::frequency,
            SetDetonatorFrequencyC2S::new);

    @Override
    public Type<SetDetonatorFrequencyC2S> type() { return TYPE; }

    public static void handle(SetDetonatorFrequencyC2S msg, IPayloadContext ctx) {
        // The checks and the item change run on the main server thread, not on the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // The same range the screen accepts; setFrequency clamps as well.
            if (msg.frequency() <= 0 || msg.frequency() > DetonatorItem.MAX_FREQUENCY) return;
            // InteractionHand.values() lists MAIN_HAND before OFF_HAND, so with detonators in both
            // hands only the main-hand one changes.
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack stack = sp.getItemInHand(hand);
                if (stack.getItem() instanceof DetonatorItem) {
                    DetonatorItem.setFrequency(stack, msg.frequency());
                    return;
                }
            }
        });
    }
}
