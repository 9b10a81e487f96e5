/*
 * Client-to-server payload describing a click on a vehicle: which hand was used, and whether the
 * click was an attack or an interaction.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;

/**
 * Sent from client to server when player interacts with a vehicle (left/right click)
 */
public record VehicleInteractC2S(
    InteractionHand hand,
    boolean attack  // true = left-click attack, false = right-click interact
) implements CustomPacketPayload {

    public static final Type<VehicleInteractC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_interact")
    );

    /**
     * writeEnum sends the hand by ordinal and readEnum maps it back, so both ends must agree on
     * the order of the InteractionHand constants; the boolean follows the hand.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleInteractC2S> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeEnum(packet.hand());
            buf.writeBoolean(packet.attack());
        },
        buf -> new VehicleInteractC2S(
            buf.readEnum(InteractionHand.class),
            buf.readBoolean()
        )
    );

    @Override
    public Type<VehicleInteractC2S> type() {
        return TYPE;
    }
}
