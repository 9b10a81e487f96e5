/*
 * Asks the server to apply one of three action codes to the entity with the given id. The codec
 * writes the id as a VarInt and the action as a single byte, which is read back unsigned, so only
 * values 0 to 255 survive the trip. validAction lets the receiver check the decoded code.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S packet to attach or detach a pulled leveling roller from a citizen.
 */
public record PulledLevelingRollerControlC2S(int entityId, int action) implements CustomPacketPayload {
    /**
     * The codes 0 to 2 are contiguous, and validAction checks that range, so any new code has to
     * extend it.
     */
    public static final int ACTION_ATTACH = 0;
    public static final int ACTION_DETACH = 1;
    public static final int ACTION_RECAPTURE_GRADE = 2;

    public static final Type<PulledLevelingRollerControlC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pulled_leveling_roller_control"));

    public static final StreamCodec<FriendlyByteBuf, PulledLevelingRollerControlC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buffer, packet) -> write(buffer, packet),
                    PulledLevelingRollerControlC2S::read
            );

    private static PulledLevelingRollerControlC2S read(FriendlyByteBuf buffer) {
        return new PulledLevelingRollerControlC2S(buffer.readVarInt(), buffer.readUnsignedByte());
    }

    private static void write(FriendlyByteBuf buffer, PulledLevelingRollerControlC2S packet) {
        buffer.writeVarInt(packet.entityId());
        // writeByte keeps only the low 8 bits, so an action of 256 is sent as 0 and then passes
        // validAction.
        buffer.writeByte(packet.action());
    }

    public boolean validAction() {
        // True only for 0, 1 or 2.
        return action >= ACTION_ATTACH && action <= ACTION_RECAPTURE_GRADE;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
