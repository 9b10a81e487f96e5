/*
 * Answers a client's request for a mine block's state with two packets, a MineSyncS2C and then a
 * ResearchSyncS2C. The work is deferred with enqueueWork, and nothing is sent unless the position
 * is loaded, within reach and holds a MineBlockEntity. Each stored miner is combined with its live
 * entity (found through WorkerRegistry) for the current work phase and name, and gets a special
 * role taken from the shaft it is assigned to. Each shaft is copied with nulls replaced and a flag
 * from ShaftRegistry. When the live name differs from the stored one, the handler writes it back
 * into the block entity and marks it changed.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineRequestSyncC2S;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler dla MineRequestSyncC2S.
 * Server odbiera request od klienta i wysyła MineSyncS2C oraz ResearchSyncS2C.
 * Zawiera informację o rolach specjalnych (kolejkarz/cran) oraz dane szybów.
 */
public class MineRequestSyncC2SHandler {
    
    /**
     * The lambda runs on the server thread through enqueueWork, so every world and block entity
     * access below happens there and not on the network thread.
     */
    public static void handlePacket(MineRequestSyncC2S msg, IPayloadContext ctx) {
        final MineRequestSyncC2S packet = msg;
        ctx.enqueueWork(() -> {
            // A context without a ServerPlayer ends the request silently.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            
            BlockPos minePos = packet.minePos();
            // An unloaded position, or one farther than 4 blocks past the player's normal block
            // interaction range, ends the request with no reply.
            if (!player.level().isLoaded(minePos) || !player.canInteractWithBlock(minePos, 4.0)) return;
            BlockEntity be = player.level().getBlockEntity(minePos);
            
            // With no MineBlockEntity at the position, neither packet is sent, not even the
            // research packet.
            if (be instanceof MineBlockEntity mine) {
                // Zbierz dane o minerach - szukaj też po UUID w entity
                List<MineSyncS2C.MinerInfo> miners = new ArrayList<>();
                List<MineBlockEntity.MinerData> minerDataList = mine.getMinerData();
                List<MineBlockEntity.ShaftData> shafts = mine.getShaftData();
                
                for (MineBlockEntity.MinerData m : minerDataList) {
                    // Szukaj entity górnika dla AKTUALNEJ fazy i nazwy (może się zmienić!)
                    int currentPhase = 0;
                    // Defaults used when no live miner entity is found: phase 0 and the name
                    // stored in the mine data.
                    String currentName = m.name;
                    MinerEntity minerEntity = findMinerEntity(player, m.uuid);
                    if (minerEntity != null) {
                        currentPhase = minerEntity.getWorkPhase();
                        // Użyj aktualnej nazwy z entity
                        String entityName = minerEntity.getWorkerName();
                        // A null or empty entity name keeps the stored name, so a blank live name
                        // never overwrites saved data.
                        if (entityName != null && !entityName.isEmpty()) {
                            currentName = entityName;
                            // Aktualizuj też w MineData na serwerze
                            if (!currentName.equals(m.name)) {
                                m.name = currentName;
                                mine.setChanged();
                            }
                        }
                    }
                    
                    // Szukaj czy ten górnik jest kolejkarzem lub obsługuje cran
                    int specialRole = 0;
                    // The loop stops at the first shaft whose id equals the miner's
                    // assignedShaftId. A miner with a null assignedShaftId, or one that matches no
                    // shaft, keeps role 0.
                    for (MineBlockEntity.ShaftData shaft : shafts) {
                        if (m.assignedShaftId != null && m.assignedShaftId.equals(shaft.id)) {
                            // The cart driver test runs first, so a miner that is both driver and
                            // crane operator with both levels at 1 reports 1. A driver whose
                            // transportLevel is 2 falls through to the crane test and ends at 0
                            // unless it is also the crane operator at unloadStationLevel 1.
                            if (shaft.cartDriverMiner != null && shaft.cartDriverMiner.equals(m.uuid) && shaft.transportLevel == 1) {
                                specialRole = 1; // Kolejkarz (konna kolejka)
                            } else if (shaft.unloadCraneMiner != null && shaft.unloadCraneMiner.equals(m.uuid) && shaft.unloadStationLevel == 1) {
                                specialRole = 2; // Cran (transport poziomy - cranmistrz)
                            }
                            break;
                        }
                    }
                    
                    // The UUID travels as its two long halves. The argument order must match the
                    // MinerInfo constructor.
                    miners.add(new MineSyncS2C.MinerInfo(
                        m.uuid.getMostSignificantBits(),
                        m.uuid.getLeastSignificantBits(),
                        currentName,
                        m.position.getX(),
                        m.position.getY(),
                        m.position.getZ(),
                        m.assignedShaftId,
                        m.recalling,
                        currentPhase,
                        specialRole
                    ));
                }
                
                // Zbierz dane o szybach
                List<MineSyncS2C.ShaftInfo> shaftInfos = new ArrayList<>();
                // Pobierz ShaftRegistry do sprawdzenia Dixi_Klo
                net.minecraft.world.level.Level level = player.level();
                // When the level is not a ServerLevel, shaftRegistry stays null and every shaft
                // reports hasDixiKlo false.
                net.minecraft.server.level.ServerLevel serverLevel = 
                    (level instanceof net.minecraft.server.level.ServerLevel sl) ? sl : null;
                com.fenravan.iv.world.shaft.ShaftRegistry shaftRegistry = 
                    serverLevel != null ? com.fenravan.iv.world.shaft.ShaftRegistry.get(serverLevel) : null;
                
                for (MineBlockEntity.ShaftData shaft : shafts) {
                    // Bezpieczne obsłużenie pól, które mogą być null
                    net.minecraft.core.BlockPos safeStartPos = shaft.startPos != null ? shaft.startPos : net.minecraft.core.BlockPos.ZERO;
                    net.minecraft.core.BlockPos safeCurrentEndPos = shaft.currentEndPos != null ? shaft.currentEndPos : safeStartPos;
                    
                    // Sprawdź czy szyb ma Dixi_Klo
                    boolean hasDixiKlo = false;
                    if (shaftRegistry != null) {
                        com.fenravan.iv.world.shaft.ShaftRegistry.ShaftProgress sp = shaftRegistry.getShaftProgress(shaft.id);
                        // True only when the registry has progress for this shaft id and that
                        // progress holds a dixiKloPos.
                        hasDixiKlo = sp != null && sp.dixiKloPos != null;
                    }
                    
                    // An absent cart driver or crane operator is encoded as the long pair 0, 0.
                    shaftInfos.add(new MineSyncS2C.ShaftInfo(
                        shaft.id,
                        shaft.name,
                        safeStartPos,
                        safeCurrentEndPos,
                        shaft.targetDepth,
                        shaft.direction,
                        shaft.progressBlocks,
                        shaft.assignedMiners.size(),  // liczba przypisanych górników
                        shaft.containerSize,
                        shaft.containerSizeX,  // rozmiar X
                        shaft.containerSizeZ,  // rozmiar Z
                        shaft.transportLevel,
                        shaft.unloadStationLevel,
                        // Kolejkarz i Cran
                        shaft.cartDriverMiner != null ? shaft.cartDriverMiner.getMostSignificantBits() : 0,
                        shaft.cartDriverMiner != null ? shaft.cartDriverMiner.getLeastSignificantBits() : 0,
                        shaft.unloadCraneMiner != null ? shaft.unloadCraneMiner.getMostSignificantBits() : 0,
                        shaft.unloadCraneMiner != null ? shaft.unloadCraneMiner.getLeastSignificantBits() : 0,
                        // Pending upgrades
                        shaft.pendingExpansion,
                        shaft.pendingTransportUpgrade,
                        shaft.pendingUnloadUpgrade,
                        // Czy szyb ma Dixi_Klo
                        hasDixiKlo
                    ));
                }
                
                // Wyślij Pallet Area do GUI
                net.minecraft.core.BlockPos palletStart = mine.getPalletAreaStart();
                // The pallet area is sent as a start position plus X and Z sizes, read straight
                // from the mine.
                int palletX = mine.getPalletAreaX();
                int palletZ = mine.getPalletAreaZ();
                
                MineSyncS2C syncPacket = new MineSyncS2C(
                    minePos, 
                    miners, 
                    shaftInfos,
                    mine.getMineArea1(),  // Mine Area corner 1
                    mine.getMineArea2(),  // Mine Area corner 2
                    palletStart,
                    palletX,
                    palletZ
                );
                player.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
                
                // Wyślij dane o zbadanych badaniach do klienta
                java.util.Set<String> completedResearch = findCompletedResearch(player, minePos);
                com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C researchPacket = 
                    new com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C(completedResearch);
                // Research is sent as a separate payload after the mine sync.
                player.connection.send(new ClientboundCustomPayloadPacket(researchPacket));
            }
        });
    }
    
    /**
     * Znajdź zbadane badania poblizu kopalni.
     * Szuka w promieniu 100 bloków od kopalni.
     */
    private static java.util.Set<String> findCompletedResearch(ServerPlayer player, BlockPos minePos) {
        // Collects the completed research of the first ResearchCenterBlockEntity within 100 blocks
        // horizontally and 30 blocks vertically of the mine. Returns an empty set when none is
        // found.
        java.util.Set<String> result = new java.util.HashSet<>();
        
        // Szukaj ResearchCenterBlockEntity w promieniu 100 bloków
        int searchRadius = 100;
        // The chunk range comes from an arithmetic shift that floors negatives. For mine X = 10,
        // (10-100)>>4 = -6 and (10+100)>>4 = 6, giving 13 chunk columns.
        for (int cx = (minePos.getX() - searchRadius) >> 4; cx <= (minePos.getX() + searchRadius) >> 4; cx++) {
            for (int cz = (minePos.getZ() - searchRadius) >> 4; cz <= (minePos.getZ() + searchRadius) >> 4; cz++) {
                for (net.minecraft.world.level.block.entity.BlockEntity be : player.level().getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos checkPos = be.getBlockPos();
                    // Whole chunks reach past the radius, so each block entity is filtered again
                    // against the exact 100-block square and the ±30 Y band.
                    if (Math.abs(checkPos.getX() - minePos.getX()) > searchRadius
                            || Math.abs(checkPos.getZ() - minePos.getZ()) > searchRadius
                            || Math.abs(checkPos.getY() - minePos.getY()) > 30) continue;
                    if (be instanceof com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity researchCenter) {
                        // The method returns on the first match. When several centers qualify, the
                        // chunk and map iteration order decides which one is used.
                        result.addAll(researchCenter.getCompletedResearch());
                        // Znaleziono centrum badawcze - zwróć dane
                        return result;
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Znajdź MinerEntity po UUID w aktualnym świecie gracza przez WorkerRegistry.
     */
    private static MinerEntity findMinerEntity(ServerPlayer player, java.util.UUID uuid) {
        // Looks the worker up by the player's level and UUID. Returns null when it is absent or is
        // not a MinerEntity.
        BaseWorkerEntity worker = 
            WorkerRegistry.getInstance().getWorker(player.serverLevel(), uuid);
        return worker instanceof MinerEntity miner ? miner : null;
    }
}
