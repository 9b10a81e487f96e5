/*
 * This defines a client-to-server payload carrying an entity id and a target block position,
 * written as four fixed-width ints, sixteen bytes in total.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ScudTargetSetC2S(int entityId, int targetX, int targetY, int targetZ) implements CustomPacketPayload {
    public static final Type<ScudTargetSetC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "scud_target_set"));

    /**
     * Encoder first, decoder second, as StreamCodec.of expects.
     */
    public static final StreamCodec<FriendlyByteBuf, ScudTargetSetC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf)
    );

    private static ScudTargetSetC2S read(FriendlyByteBuf buf) {
        // Java evaluates these reads left to right, matching write's order of id, x, y, z;
        // reordering either side would swap fields.
        return new ScudTargetSetC2S(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
    }

    private static void write(FriendlyByteBuf buf, ScudTargetSetC2S msg) {
        buf.writeInt(msg.entityId);
        buf.writeInt(msg.targetX);
        buf.writeInt(msg.targetY);
        buf.writeInt(msg.targetZ);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
