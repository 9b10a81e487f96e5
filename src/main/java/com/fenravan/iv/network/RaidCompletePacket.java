/*
 * Reports a finished raid: its name and the counts of soldiers, looted items and spawned refugees,
 * sent under the raid_complete id.
 */
package com.fenravan.iv.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RaidCompletePacket(
        String raidName,
        int soldierCount,
        int itemsLooted,
        int refugeesSpawned
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RaidCompletePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "raid_complete")
    );

    /**
     * Writes the name with writeUtf, which puts a VarInt length before the UTF-8 bytes, then the
     * three counts as fixed four-byte ints, and decode reads them back in that same order.
     */
    public static final StreamCodec<FriendlyByteBuf, RaidCompletePacket> CODEC = new StreamCodec<FriendlyByteBuf, RaidCompletePacket>() {
        @Override
        public RaidCompletePacket decode(FriendlyByteBuf buf) {
            String raidName = buf.readUtf();
            int soldierCount = buf.readInt();
            int itemsLooted = buf.readInt();
            int refugeesSpawned = buf.readInt();
            return new RaidCompletePacket(raidName, soldierCount, itemsLooted, refugeesSpawned);
        }

        @Override
        public void encode(FriendlyByteBuf buf, RaidCompletePacket packet) {
            buf.writeUtf(packet.raidName);
            buf.writeInt(packet.soldierCount);
            buf.writeInt(packet.itemsLooted);
            buf.writeInt(packet.refugeesSpawned);
        }
    };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
