/*
 * Serializes a home position, a list of summary lines and three counts, and on handling passes
 * them all to VillagersHomeScreen.receiveSync. Encoding writes the position, a VarInt line count,
 * each line, then the upgrade level, bed capacity and occupant count. Decoding reads them back in
 * that exact order.
 */
package com.fenravan.iv.net.s2c.villagershome;

import com.fenravan.iv.client.screen.VillagersHomeScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

/**
 * Snapshot of a Villagers Home's summary lines, upgrade level and bed occupancy for the client UI.
 */
public record VillagersHomeSyncS2C(BlockPos home,
                                   List<String> summary,
                                   int upgradeLevel,
                                   int capacityBeds,
                                   int currentOccupants) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<VillagersHomeSyncS2C> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "villagershome_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, VillagersHomeSyncS2C> STREAM_CODEC = StreamCodec.of(
            (buf, v) -> {
                buf.writeBlockPos(v.home());
                // The line count comes first so the decoder knows how many strings to read before
                // the three trailing integers.
                buf.writeVarInt(v.summary().size());
                for (String s : v.summary()) {
                    buf.writeUtf(s);
                }
                // These are VarInts, so a negative value still decodes correctly but takes five
                // bytes.
                buf.writeVarInt(v.upgradeLevel());
                buf.writeVarInt(v.capacityBeds());
                buf.writeVarInt(v.currentOccupants());
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int n = buf.readVarInt();
                ArrayList<String> list = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    list.add(buf.readUtf());
                }
                // The read order must match the write order above. Since all three values are
                // VarInts, swapping any two would silently exchange their values.
                int level = buf.readVarInt();
                int capacity = buf.readVarInt();
                int occupants = buf.readVarInt();
                return new VillagersHomeSyncS2C(pos, list, level, capacity, occupants);
            }
    );

    @Override
    public CustomPacketPayload.Type<VillagersHomeSyncS2C> type() {
        return TYPE;
    }

    public static void handle(VillagersHomeSyncS2C msg, IPayloadContext ctx) {
        // The screen update runs on the main thread, and anything it throws is logged rather than
        // propagated.
        ctx.enqueueWork(() -> {
            try {
                VillagersHomeScreen.receiveSync(msg.home(), msg.summary(), msg.upgradeLevel(), msg.capacityBeds(), msg.currentOccupants());
            } catch (Throwable e) {
                LoggerFactory.getLogger("VillagersHomeSync")
                        .error("Error handling villagers home sync packet: {}", e.getMessage(), e);
            }
        });
    }
}
