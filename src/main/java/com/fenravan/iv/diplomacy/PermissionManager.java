package com.fenravan.iv.diplomacy;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.List;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * Gerencia permissões de acesso a prédios, inventários e exércitos.
 * Respeita alianças e status de ocupação.
 */
public class PermissionManager {
    private static final PermissionManager INSTANCE = new PermissionManager();
    
    public static PermissionManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Verifica se um jogador pode acessar um prédio.
     * Baseado na posse do chunk + aliança.
     */
    public boolean canAccessBuilding(UUID playerUUID, ChunkPos chunkPos, ChunkOwnership chunkOwnership, AllianceManager allianceManager, OccupationSystem occupationSystem) {
        // Verifica se o chunk está sob ocupação
        if (occupationSystem != null && occupationSystem.isChunkUnderOccupation(chunkPos)) {
            // Occupation overrides ownership, so even the owner and allies are blocked until it
            // completes.
            return false; // Ninguém pode acessar durante ocupação
        }
        
        // Ownership is looked up statically; the chunkOwnership argument is not consulted.
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
        if (chunkOwner == null) {
            // Unclaimed chunks are closed to everyone.
            return false; // Chunk sem dono
        }
        
        // O dono sempre pode acessar
        if (playerUUID.equals(chunkOwner)) {
            return true;
        }
        
        // Verifica se é aliado (mesma aliança)
        return isAllianceMember(playerUUID, chunkOwner, allianceManager);
    }
    
    /**
     * Verifica se um jogador pode acessar um inventário de outro.
     * Baseado em alianças.
     */
    public boolean canAccessInventory(UUID playerUUID, UUID inventoryOwner, AllianceManager allianceManager, OccupationSystem occupationSystem) {
        // O próprio inventário sempre pode ser acessado
        if (playerUUID.equals(inventoryOwner)) {
            return true;
        }
        
        // Aliados podem acessar inventários uns dos outros
        if (isAllianceMember(playerUUID, inventoryOwner, allianceManager)) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Verifica se um jogador pode controlar um soldado.
     * Aliados podem controlar, mas não podem tomar o soldado.
     */
    public boolean canControlSoldier(UUID playerUUID, UUID soldierOwner, SoldierRequestManager soldierRequestManager, AllianceManager allianceManager) {
        // O dono sempre pode controlar
        if (playerUUID.equals(soldierOwner)) {
            return true;
        }
        
        // Apenas aliados podem controlar soldados de outro jogador
        if (!isAllianceMember(playerUUID, soldierOwner, allianceManager)) {
            return false;
        }
        
        // Se há solicitação do aliado ao dono, o aliado pode controlar
        if (soldierRequestManager != null) {
            // Control is granted when any request from this player to the owner exists, whatever
            // its content.
            List<SoldierRequestManager.SoldierRequest> requests = soldierRequestManager.getRequests(soldierOwner);
            for (SoldierRequestManager.SoldierRequest req : requests) {
                if (req.getFrom().equals(playerUUID)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Verifica se um jogador pode controlar uma entidade.
     */
    public boolean canControlEntity(UUID playerUUID, UUID entityOwner, AllianceManager allianceManager) {
        // O dono sempre pode controlar
        if (playerUUID.equals(entityOwner)) {
            return true;
        }
        
        // Aliados NÃO podem controlar entidades
        return false;
    }
    
    /**
     * Verifica se dois jogadores são aliados.
     */
    private boolean isAllianceMember(UUID playerUUID, UUID otherPlayerUUID, AllianceManager allianceManager) {
        if (allianceManager == null) {
            return false;
        }
        
        UUID otherAlliance = allianceManager.getAllianceId(otherPlayerUUID);
        // Two players with no alliance are never allies, even if both lack one.
        if (otherAlliance == null) {
            return false; // Outro jogador não está em uma aliança
        }
        
        UUID playerAlliance = allianceManager.getAllianceId(playerUUID);
        
        // Aliados têm alianceId
        return playerAlliance != null && playerAlliance.equals(otherAlliance);
    }
    
    /**
     * Verifica se dois jogadores estão em aliança.
     */
    public boolean isInAllianceWith(UUID player1, UUID player2, AllianceManager allianceManager) {
        return isAllianceMember(player1, player2, allianceManager);
    }
}
