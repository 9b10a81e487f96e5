/*
 * Tells the server which block position a ghast entity should target, given as an entity id plus
 * integer x, y and z.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GhastTargetSetC2S(int entityId, int targetX, int targetY, int targetZ) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GhastTargetSetC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ghast_target_set"));

    public static final StreamCodec<FriendlyByteBuf, GhastTargetSetC2S> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> write(buf, msg),
        buf -> read(buf)
    );

    /**
     * Four fixed-width ints in the order id, x, y, z make every packet sixteen bytes. Read and
     * write must keep this order, or coordinates shift into the wrong fields.
     */
    private static GhastTargetSetC2S read(FriendlyByteBuf buf) {
        return new GhastTargetSetC2S(
            buf.readInt(),
            buf.readInt(),
            buf.readInt(),
            buf.readInt()
        );
    }

    /**
     * writeInt is signed, so negative coordinates such as y = -60 are carried as they are.
     */
    private static void write(FriendlyByteBuf buf, GhastTargetSetC2S msg) {
        buf.writeInt(msg.entityId);
        buf.writeInt(msg.targetX);
        buf.writeInt(msg.targetY);
        buf.writeInt(msg.targetZ);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
