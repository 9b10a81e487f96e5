/*
 * Server handler that, at a player's request, assigns the pallet area of the mine block entity at
 * the packet's position to that mine's registered miners and starts their pallet work. It runs on
 * the main thread through enqueueWork. The pallet start comes from the mine, and so do the X and Z
 * sizes. Each miner UUID the mine lists is resolved against the server level, and only those that
 * resolve to a MinerEntity are changed and counted. The player gets a message with that count, or
 * a message that no miners were found.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineStartPalletWorkC2S;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler fuer MineStartPalletWorkC2S Packets.
 * Wird vom Server ausgeführt.
 * Startet alle Miner bei der Mine.
 */
public class MineStartPalletWorkC2SHandler {

    public static void handlePacket(MineStartPalletWorkC2S packet, IPayloadContext context) {
        // Deferred to the main server thread, because the level, the block entity and the miner
        // entities are read and changed here.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos markerPos = packet.minePos();
                BlockEntity be = player.level().getBlockEntity(markerPos);

                if (be instanceof MineBlockEntity mine) {
                    BlockPos palletArea = mine.getPalletAreaStart();
                    // Without a pallet area start there is nothing to assign, so the player is
                    // told and no miner is touched.
                    if (palletArea == null) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.mine.no_pallet_area"));
                        return;
                    }

                    int palletAreaX = mine.getPalletAreaX();
                    int palletAreaZ = mine.getPalletAreaZ();

                    // Finde alle Miner bei der Mine und starte Pallet-Area-Arbeit
                    List<MineBlockEntity.MinerData> minerDataList = mine.getMinerData();
                    // Counts only miners that were found and started. For example, with three
                    // UUIDs listed and two resolving to MinerEntity, the message reports 2.
                    int CounterStarted = 0;

                    ServerLevel sl = (ServerLevel) player.level();

                    for (MineBlockEntity.MinerData data : minerDataList) {
                        UUID minerUUID = data.uuid;
                        // Suche Miner-Entity
                        Entity entity = sl.getEntity(minerUUID);
                        // A UUID with no entity in this level, or with an entity of another type,
                        // fails this test and is skipped without counting.
                        if (entity instanceof MinerEntity minerEntity) {
                            // Setze Pallet-Area für den Miner
                            minerEntity.setPalletArea(palletArea, palletAreaX, palletAreaZ);
                            // Starte Pallet-Area-Arbeit
                            minerEntity.startPalletAreaWork();
                            CounterStarted++;
                        }
                    }
                    
                    // Zero started covers both an empty miner list and a list whose miners are all
                    // missing, and both get the no_miners message.
                    if (CounterStarted > 0) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.mine.pallet_work_started", CounterStarted));
                    } else {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.mine.no_miners"));
                    }
                }
            }
        });
    }
}
