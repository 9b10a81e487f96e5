/*
 * Sends a town hall's summary from server to client and applies it to the town hall screen. The
 * record holds the hall position, upgrade level and town name. It also holds bed, citizen and
 * soldier counts, capacity and cost figures, and two lists of detail strings. STREAM_CODEC writes
 * every number as a fixed four-byte int and every list as an int count followed by its strings,
 * and the decoder must read them in exactly the order they were written. handle defers the screen
 * update to the work queue and logs any failure raised there.
 */
package com.fenravan.iv.net.s2c.townhall;

import com.fenravan.iv.client.screen.TownHallScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.LoggerFactory;

public record TownHallSyncS2C(
        BlockPos pos,
        int upgradeLevel,
        String townName,
        int totalBeds,
        int occupiedBeds,
        int freeBeds,
        int totalCitizens,
        int totalSoldiers,
        int homesCount,
        int barracksCount,
        int chunkRadius,
        int upgradeCost,
        int maxCitizens,
        int maxSoldiers,
        List<String> houseDetails,
        int totalWorkstations,
        List<String> workstationDetails
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TownHallSyncS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "townhall_sync"));

    /**
     * Wire order is pos, upgradeLevel, townName, the eleven counters from totalBeds through
     * maxSoldiers, the house list, totalWorkstations, then the workstation list. Inserting or
     * reordering a field on one side only shifts every later read.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TownHallSyncS2C> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> {
                buf.writeBlockPos(msg.pos);
                buf.writeInt(msg.upgradeLevel);
                buf.writeUtf(msg.townName);
                buf.writeInt(msg.totalBeds);
                buf.writeInt(msg.occupiedBeds);
                buf.writeInt(msg.freeBeds);
                buf.writeInt(msg.totalCitizens);
                buf.writeInt(msg.totalSoldiers);
                buf.writeInt(msg.homesCount);
                buf.writeInt(msg.barracksCount);
                buf.writeInt(msg.chunkRadius);
                buf.writeInt(msg.upgradeCost);
                buf.writeInt(msg.maxCitizens);
                buf.writeInt(msg.maxSoldiers);
                // The list size is written first so the decoder knows how many strings follow.
                buf.writeInt(msg.houseDetails.size());
                for (String detail : msg.houseDetails) {
                    buf.writeUtf(detail);
                }
                // A stand-alone count, written separately from the size of workstationDetails that
                // comes next.
                buf.writeInt(msg.totalWorkstations);
                buf.writeInt(msg.workstationDetails.size());
                for (String detail : msg.workstationDetails) {
                    buf.writeUtf(detail);
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                int upgradeLevel = buf.readInt();
                String townName = buf.readUtf();
                int totalBeds = buf.readInt();
                int occupiedBeds = buf.readInt();
                int freeBeds = buf.readInt();
                int totalCitizens = buf.readInt();
                int totalSoldiers = buf.readInt();
                int homesCount = buf.readInt();
                int barracksCount = buf.readInt();
                int chunkRadius = buf.readInt();
                int upgradeCost = buf.readInt();
                int maxCitizens = buf.readInt();
                int maxSoldiers = buf.readInt();
                // A count of zero or below makes the loop skip, giving an empty list.
                int houseCount = buf.readInt();
                List<String> houseDetails = new ArrayList<>();
                for (int i = 0; i < houseCount; i++) {
                    houseDetails.add(buf.readUtf());
                }
                int totalWorkstations = buf.readInt();
                // Read after totalWorkstations, mirroring the encode order.
                int workstationCount = buf.readInt();
                List<String> workstationDetails = new ArrayList<>();
                for (int i = 0; i < workstationCount; i++) {
                    workstationDetails.add(buf.readUtf());
                }
                return new TownHallSyncS2C(pos, upgradeLevel, townName, totalBeds, occupiedBeds, freeBeds, totalCitizens, totalSoldiers, homesCount, barracksCount, chunkRadius, upgradeCost, maxCitizens, maxSoldiers, houseDetails, totalWorkstations, workstationDetails);
            }
    );

    @Override
    public Type<TownHallSyncS2C> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the lambda on the game's main thread rather than the network thread, so
     * TownHallScreen.handleSync is called from the main thread.
     */
    public static void handle(TownHallSyncS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Catching Throwable keeps an error inside handleSync from escaping the queued task;
            // instead it is logged with its message and stack trace.
            try {
                TownHallScreen.handleSync(
                        msg.pos(),
                        msg.upgradeLevel(),
                        msg.townName(),
                        msg.totalBeds(),
                        msg.occupiedBeds(),
                        msg.freeBeds(),
                        msg.totalCitizens(),
                        msg.totalSoldiers(),
                        msg.homesCount(),
                        msg.barracksCount(),
                        msg.chunkRadius(),
                        msg.upgradeCost(),
                        msg.maxCitizens(),
                        msg.maxSoldiers(),
                        msg.houseDetails(),
                        msg.totalWorkstations(),
                        msg.workstationDetails()
                );
            } catch (Throwable e) {
                LoggerFactory.getLogger("TownHallSync").error("Error handling TownHall sync packet: {}", e.getMessage(), e);
            }
        });
    }
}
