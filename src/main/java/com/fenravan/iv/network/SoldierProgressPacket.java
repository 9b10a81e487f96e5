/*
 * Carries a snapshot of soldier progress (a percentage, active and total soldier counts, and an
 * elapsed time) as a custom network payload. CODEC turns it into bytes and back, and type() hands
 * the networking layer the registered TYPE so the payload reaches the handler registered for that
 * id.
 */
package com.fenravan.iv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SoldierProgressPacket(
    float progressPercentage, 
    int activeSoldiers, 
    int totalSoldiers,
    long timeElapsed
) implements CustomPacketPayload {

    public static final Type<SoldierProgressPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "soldier_progress"));
    
    /**
     * Writes a float, two ints and a long, 20 bytes in all, and decode reads them back in exactly
     * that order; changing the order or adding a field on one side only shifts every later value.
     */
    public static final StreamCodec<FriendlyByteBuf, SoldierProgressPacket> CODEC = new StreamCodec<>() {
        @Override
        public SoldierProgressPacket decode(FriendlyByteBuf buf) {
            float progressPercentage = buf.readFloat();
            int activeSoldiers = buf.readInt();
            int totalSoldiers = buf.readInt();
            long timeElapsed = buf.readLong();
            return new SoldierProgressPacket(progressPercentage, activeSoldiers, totalSoldiers, timeElapsed);
        }

        @Override
        public void encode(FriendlyByteBuf buf, SoldierProgressPacket packet) {
            buf.writeFloat(packet.progressPercentage);
            buf.writeInt(packet.activeSoldiers);
            buf.writeInt(packet.totalSoldiers);
            buf.writeLong(packet.timeElapsed);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
