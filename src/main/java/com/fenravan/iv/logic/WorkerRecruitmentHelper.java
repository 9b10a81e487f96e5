/*
 * Hires a worker for a player. The job's configured cost is checked against the player's balance,
 * then a home with free citizens is found and the first usable citizen in it is picked. That
 * citizen is reserved for the workplace, and only then is the cost deducted and the job stored in
 * the citizen's persistent data. Every failure sends the player a red chat message and returns
 * null before any money is taken. The home search tries an explicit position first, then homes
 * under the town hall nearest the workplace, then any registered home within 64 blocks.
 */
package com.fenravan.iv.logic;

import com.fenravan.iv.config.GameConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper für Worker-Recruitment mit Geld-System
 *  Nutzt das GlobalMarket-System
 */
public final class WorkerRecruitmentHelper {
    
    /**
     * Logs skipped citizens at debug level and each successful hire at info level.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerRecruitmentHelper.class);
    
    private WorkerRecruitmentHelper() {
        // Utility class
    }
    
    /**
     * Stellt einen Worker ein und sucht automatisch ein freies Citizen aus dem nächsten Home
     * 
     * @param player Der spielende Spieler
     * @param level Die Level
     * @param workerType Der Worker-Typ
     * @param workplacePos Position des Arbeitsplatzes
     * @param homePos Optionale Position eines bestimmten Homes
     * @return Das gefundene Citizen Entity oder null bei Fehler
     */
    @Nullable
    public static CitizenEntity hireWorker(ServerPlayer player, net.minecraft.server.level.ServerLevel level, 
                                            String workerType, BlockPos workplacePos, @Nullable BlockPos homePos) {
        
        // 1. Geldprüfung
        long cost = GameConfig.UnitCosts.getCost(workerType);
        
        // This check only reads the balance. The deduction comes after the citizen is reserved, so
        // a failed home search, citizen search or reservation never costs money.
        if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.literal("\u00a7cNicht genug Guthaben! Ben\u00f6tigt: " + OnlineSafeCurrencyV39.format(cost)),
                false
            );
            return null;
        }
        
        // 2. Finde das nächste Home mit freiem Citizen
        VillagersHomeBlockEntity home = findNearestVillagersHome(level, workplacePos, homePos);
        
        if (home == null) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.worker.no_home")
                    .withStyle(net.minecraft.ChatFormatting.RED), 
                false
            );
            return null;
        }
        
        // The set is read from the home block entity under the key "occupants". A null or empty
        // set means a home was found but it has nobody to hire.
        Set<UUID> occupants = home.getOccupants("occupants");
        if (occupants == null || occupants.isEmpty()) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.worker.no_citizens")
                    .withStyle(net.minecraft.ChatFormatting.RED), 
                false
            );
            return null;
        }
        
        // 3. Finde einen freien Citizen
        CitizenEntity citizen = null;
        UUID citizenUUID = null;
        
        // Takes the first occupant, in the set's iteration order, that passes four checks: not
        // held by CitizenReservationManager, loaded as a CitizenEntity in this level, not reserved
        // on the entity itself, and without an "iv_workplace_pos" from an earlier hire. Occupants
        // whose entity is not loaded or is of another type are skipped silently.
        for (UUID uuid : occupants) {
            // Check mit CitizenReservationManager
            if (CitizenReservationManager.isReserved(uuid)) {
                LOGGER.debug("Citizen {} ist bereits reserviert, \u00fcberspringe...", uuid);
                continue;
            }
            
            // Finde Entity und prüfe ob er frei ist
            CitizenEntity potentialCitizen = findCitizenEntity(level, uuid);
            if (potentialCitizen == null) {
                continue;
            }
            
            // Doppelcheck mit Entity-Reservierung
            if (potentialCitizen.isReserved()) {
                LOGGER.debug("Citizen {} Entity ist reserviert, \u00fcberspringe...", uuid);
                continue;
            }
            
            // Prüfe ob er bereits ein Assignment hat
            if (potentialCitizen.getPersistentData().contains("iv_workplace_pos")) {
                LOGGER.debug("Citizen {} hat bereits ein pending Assignment, \u00fcberspringe...", uuid);
                continue;
            }
            
            citizen = potentialCitizen;
            citizenUUID = uuid;
            break;
        }
        
        // Reached when every occupant was skipped.
        if (citizenUUID == null || citizen == null) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.worker.no_unreserved")
                    .withStyle(net.minecraft.ChatFormatting.RED), 
                false
            );
            return null;
        }
        
        // 4. Reserviere Citizen für den Arbeitsplatz
        boolean reserved = citizen.reserveForWorkplace(workplacePos, workerType);
        // Reservation can still fail after the checks above. The player is then told, and nothing
        // is charged.
        if (!reserved) {
            player.displayClientMessage(
                net.minecraft.network.chat.Component.translatable("message.intelligentvillagers.worker.reserve_failed")
                    .withStyle(net.minecraft.ChatFormatting.RED), 
                false
            );
            return null;
        }
        
        // 5. Geld abziehen
        OnlineSafeCurrencyV39.removeBalance(player, cost);
        
        // Hole den Namen aus der Entity
        String citizenName = citizen.getCitizenName();
        // If the entity has no name, the German job title is used instead, so the success message
        // still names someone.
        if (citizenName == null || citizenName.isEmpty()) {
            citizenName = getWorkerDisplayName(workerType);
        }
        
        // 6. Speichere Job-Assignment in Persistent Data
        citizen.getPersistentData().putLong("iv_workplace_pos", workplacePos.asLong());
        // Together with "iv_workplace_pos" written just before, this marks the citizen as
        // assigned. The search loop skips any citizen carrying "iv_workplace_pos", so a later hire
        // cannot pick it again.
        citizen.getPersistentData().putString("iv_job_type", workerType);
        
        // Speichere Owner UUID
        citizen.setOwnerUUID(player.getUUID());
        
        // 7. Erfolgsmeldung
        LOGGER.info("Citizen {} ({}) hired as {}, reserved and walking to workplace at {}",
                   citizen.getId(), citizenName, workerType, workplacePos);
        
        player.displayClientMessage(
            net.minecraft.network.chat.Component.literal("\u00a7a" + citizenName + " wurde als " + getWorkerDisplayName(workerType) + " eingestellt und geht zur Arbeit!"),
            false
        );
        
        // The caller receives the reserved, charged and owned citizen. Every null return above
        // happens before the money is removed.
        return citizen;
    }
    
    /**
     * Helper für Worker-Anzeigenamen 
     */
    private static String getWorkerDisplayName(String workerType) {
        // Unterstützt beide Namenskonventionen (z.B. "soldier" und "soldier_melee")

        return switch (workerType.toLowerCase()) {
            // Matching uses the lower-cased type, so "Farmer" and "FARMER" both give "Bauer".
            // Several jobs accept a short and a long key; for example, "archer" and
            // "soldier_archer" both give "Bogenschütze".
            case "farmer" -> "Bauer";
            case "lumberjack" -> "Holzf\u00e4ller";
            case "miner" -> "Bergarbeiter";
            case "builder" -> "Baumeister";
            case "rancher" -> "Viehz\u00fcchter";
            case "soldier_melee", "soldier" -> "Soldat";
            case "soldier_archer", "archer" -> "Bogensch\u00fctze";
            case "soldier_crossbow", "crossbow" -> "Armbrustsch\u00fctze";
            case "transporter" -> "Transporteur";
            case "autosorter", "sorter" -> "Sortierer";
            case "waterpurifier" -> "Wasserreiniger";
            case "tailor" -> "Schneider";
            case "scholar" -> "Forscher";
            
            // ========== Service Jobs ==========
            case "chef" -> "Koch";
            case "waiter" -> "Kellner";
            
            // ========== Emergency Jobs ==========
            case "police_officer" -> "Polizist";
            case "firefighter" -> "Feuerwehrmann";
            
            // ========== Health Jobs ==========
            case "nurse" -> "Krankenschwester";
            case "doctor" -> "Arzt";
            case "pharmacist" -> "Apotheker";
            
            // ========== City Management ==========
            case "banker" -> "Banker";
            
            // Unknown types are returned as given, in their original case; for example, "Knight"
            // stays "Knight".
            default -> workerType;
        };
    }
    
    /**
     * Findet das nächste Village Home
     */
    @Nullable
    private static VillagersHomeBlockEntity findNearestVillagersHome(net.minecraft.server.level.ServerLevel level, 
                                                                       BlockPos center, 
                                                                       @Nullable BlockPos specificPos) {
        // Wenn explizite Position gegeben ist, prüfe diese
        if (specificPos != null) {
            // A given position is used only if it holds a home. If its chunk is not loaded, the
            // search ends with null and no fallback is tried. A loaded position without a home, or
            // an exception, falls through to the registry search.
            try {
                if (!level.hasChunkAt(specificPos)) {
                    return null;
                }
                net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(specificPos);
                if (be instanceof VillagersHomeBlockEntity home) {
                    return home;
                }
            } catch (Exception e) {
                LOGGER.warn("Error getting block entity at {}: {}", specificPos, e.getMessage());
            }
        }
        
        // Nutze HomeRegistry
        HomeRegistry homeRegistry = HomeRegistry.getInstance();
        
        // 1. Suche nach dem nächsten Home unter dem Town Hall des Workshops
        BlockPos townHallPos = CityHiringService.getInstance().findNearestTownHall(level, center);
        
        // Homes registered under the town hall nearest the workplace are tried first, with no
        // distance limit. The first one with available citizens and a loaded chunk is returned,
        // which is not necessarily the closest.
        if (townHallPos != null) {
            // Hole alle registrierten Homes für dieses Town Hall
            for (HomeRegistry.HomeData homeData : homeRegistry.getHomesByTownHall(level, townHallPos)) {
                // The registry's available count is checked before touching the world, and only
                // homes in loaded chunks are queried for their block entity.
                if (homeData.getAvailableCitizenCount() > 0 && level.hasChunkAt(homeData.pos)) {
                    net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(homeData.pos);
                    // A registry entry whose block is no longer a home is skipped.
                    if (be instanceof VillagersHomeBlockEntity home) {
                        return home;
                    }
                }
            }
        }
        
        // 2. Fallback: Suche im gesamten Level nach Homes mit freien Citizens
        for (HomeRegistry.HomeData homeData : homeRegistry.getAllHomes(level)) {
            if (homeData.getAvailableCitizenCount() > 0) {
                // Prüfe Reichweite (max 64 Blöcke)
                double dist = homeData.pos.distSqr(center);
                // Distance is compared squared against 64 * 64 = 4096. A home at offset (40, 0,
                // 50) gives 1600 + 2500 = 4100 and is skipped; one at (40, 0, 48) gives 3904 and
                // is accepted. The first match in registry order wins.
                if (dist <= 64 * 64 && level.hasChunkAt(homeData.pos)) {
                    net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(homeData.pos);
                    if (be instanceof VillagersHomeBlockEntity home) {
                        return home;
                    }
                }
            }
        }
        
        // A null here makes hireWorker send the "no_home" message.
        return null;
    }
    
    /**
     * Findet ein CitizenEntity anhand der UUID
     */
    @Nullable
    private static CitizenEntity findCitizenEntity(net.minecraft.server.level.ServerLevel level, UUID uuid) {
        // Versuche Entity zu finden
        net.minecraft.world.entity.Entity entity = level.getEntity(uuid);
        
        // level.getEntity finds only entities currently loaded in this server level. Citizens in
        // unloaded chunks or other dimensions yield null and are skipped by hireWorker.
        if (entity instanceof CitizenEntity citizen) {
            return citizen;
        }
        
        return null;
    }
    
    /**
     * Prüft ob der Spieler einen Worker leisten kann
     */
    public static boolean canAffordWorker(ServerPlayer player, String workerType) {
        // Uses the same cost lookup and balance check as hireWorker's first step, but does not
        // look for homes or citizens. A true result therefore does not mean a hire will succeed.
        long cost = GameConfig.UnitCosts.getCost(workerType);
        return OnlineSafeCurrencyV39.hasBalance(player, cost);
    }
    
    /**
     * Gibt die Kosten für einen Worker zurück
     */
    public static String getFormattedCost(String workerType) {
        // Formats the same configured cost that hireWorker charges.
        long cost = GameConfig.UnitCosts.getCost(workerType);
        return OnlineSafeCurrencyV39.format(cost);
    }
}
