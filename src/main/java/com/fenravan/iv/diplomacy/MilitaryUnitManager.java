package com.fenravan.iv.diplomacy;

import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;

/**
 * Singleton para centralizar consultas sobre unidades militares:
 * posse de soldados, contagem por área e regras de conquista.
 */
public class MilitaryUnitManager {
    
    private static final MilitaryUnitManager INSTANCE = new MilitaryUnitManager();
    
    public static MilitaryUnitManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Verifica se uma entidade é um soldado (sobrevivente militar).
     */
    public boolean isMilitaryUnit(Entity entity) {
        return entity instanceof BaseSoldierEntity;
    }
    
    /**
     * Obtém o UUID do owner de um soldado.
     */
    public UUID getSoldierOwner(Entity entity) {
        if (entity instanceof BaseSoldierEntity soldier) {
            return soldier.getOwnerUUID();
        }
        return null;
    }
    
    /**
     * Obtém todos os soldados de um owner específico dentro de um raio usando a registry.
     */
    public List<BaseSoldierEntity> getSoldiersByOwnerInRadius(ServerLevel level, UUID ownerUUID, BlockPos centerPos, double radiusBlocks) {
        if (level == null || ownerUUID == null || centerPos == null) {
            return new ArrayList<>();
        }

        return SoldierRegistry.getInstance()
                .getSoldiersByOwnerInRadius(level, ownerUUID, centerPos, radiusBlocks);
    }
    
    /**
     * Obtém todos os soldados de um owner dentro de uma lista de chunks.
     * Varre todos os chunks e filtra soldados do owner.
     */
    public List<BaseSoldierEntity> getSoldiersByOwnerInChunks(ServerLevel level, UUID ownerUUID, List<ChunkPos> chunks) {
        List<BaseSoldierEntity> result = new ArrayList<>();
        
        // chunks is dereferenced here, so a null list throws instead of returning empty.
        if (level == null || ownerUUID == null || chunks.isEmpty()) {
            return result;
        }
        
        // Calcula área a partir dos chunks
        for (ChunkPos chunk : chunks) {
            int minX = chunk.getMinBlockX();
            int maxX = chunk.getMaxBlockX();
            int minZ = chunk.getMinBlockZ();
            int maxZ = chunk.getMaxBlockZ();
            // Chunks span 16 blocks, so a chunk spanning X 0..15 gets center X 7 by integer
            // division; Y is fixed at 64.
            BlockPos chunkCenter = new BlockPos((minX + maxX) / 2, 64, (minZ + maxZ) / 2);
            // The 128-block search reaches well past the chunk's own 16 blocks, so nearby chunks
            // share soldiers and the same soldier can be added once per chunk; callers can rely on
            // emptiness but not on the count.
            List<BaseSoldierEntity> chunkSoldiers = getSoldiersByOwnerInRadius(level, ownerUUID, chunkCenter, 128);
            result.addAll(chunkSoldiers);
        }
        
        return result;
    }
    
    /**
     * Verifica se todos os soldados de um defensor foram derrotados em uma cidade.
     */
    public boolean isAllSoldiersDefeated(ServerLevel level, UUID defenderUUID, List<ChunkPos> cityChunks) {
        // True when no soldier of the defender is found within 128 blocks of any city chunk
        // center, living or not; an empty chunk list also yields true.
        List<BaseSoldierEntity> soldiers = getSoldiersByOwnerInChunks(level, defenderUUID, cityChunks);
        return soldiers.isEmpty();
    }
    
    /**
     * Verifica se o atacante pode iniciar uma conquista (todos os soldados do defensor foram derrotados).
     */
    public boolean canInitiateConquest(ServerLevel level, UUID defenderUUID, BlockPos cityCenter, double actualRadius) {
        List<BaseSoldierEntity> soldiers = getSoldiersByOwnerInRadius(level, defenderUUID, cityCenter, actualRadius);
        
        // Verifica se ainda há soldados vivos
        for (BaseSoldierEntity soldier : soldiers) {
            // Only living soldiers block conquest, so an empty search result or dead entries still
            // let the attacker start.
            if (soldier.isAlive()) {
                return false; // Há soldados vivos
            }
        }
        
        return true; // Todos os soldados foram derrotados
    }
    
    /**
     * Obtém todos os soldados vivos de um owner em uma área.
     */
    public List<BaseSoldierEntity> getAliveSoldiers(ServerLevel level, UUID ownerUUID, BlockPos centerPos, double radius) {
        List<BaseSoldierEntity> allSoldiers = getSoldiersByOwnerInRadius(level, ownerUUID, centerPos, radius);
        List<BaseSoldierEntity> alive = new ArrayList<>();
        
        for (BaseSoldierEntity soldier : allSoldiers) {
            if (soldier.isAlive()) {
                alive.add(soldier);
            }
        }
        
        return alive;
    }
    
    /**
     * Conta soldados de um owner em uma área.
     */
    public int countSoldiers(ServerLevel level, UUID ownerUUID, BlockPos centerPos, double radius) {
        return getSoldiersByOwnerInRadius(level, ownerUUID, centerPos, radius).size();
    }
    
    /**
     * Conta soldados vivos de um owner em uma área.
     */
    public int countAliveSoldiers(ServerLevel level, UUID ownerUUID, BlockPos centerPos, double radius) {
        return getAliveSoldiers(level, ownerUUID, centerPos, radius).size();
    }
}
