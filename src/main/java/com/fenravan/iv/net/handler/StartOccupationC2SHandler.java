/*
 * Runs a client's request to start occupying another player's territory. The queued task checks,
 * in order, that the two players are at war, that the defender owns chunks, that the attacker
 * stands in one of them, that an online defender is outside them, and that the defender's soldiers
 * are defeated; each failed check sends the attacker a red chat message and stops. Once every
 * check passes, it fetches the occupation saved data held in overworld storage and works out
 * building and population counts. It then starts the occupation and tells both players how long it
 * lasts.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.MilitaryUnitManager;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.StartOccupationC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles StartOccupationC2S packet from client.
 *
 * Logic:
 * 1. Validate attacker at war with defender
 * 2. Get defender's chunks from ChunkOwnership
 * 3. Attacker must stand in, defender must be outside of the defender's territory
 * 4. Check if defender has no alive soldiers on their territory
 * 5. If all checks pass: start occupation with attacker
 */
public class StartOccupationC2SHandler {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(StartOccupationC2SHandler.class);

    public static void handle(
        StartOccupationC2S packet,
        IPayloadContext context
    ) {
        // The task runs through enqueueWork, and the trailing exceptionally(ex -> null) turns any
        // exception thrown inside it into a null result without logging it.
        context
            .enqueueWork(() -> {
                ServerPlayer attacker = (ServerPlayer) context.player();
                // With no player attached to the context, the task returns without any message.
                if (attacker == null) {
                    return;
                }

                Level attackerLevel =
                    attacker.level();
                // Only a ServerLevel gives access to the server's player list, the soldier queries
                // and the saved data used below.
                if (!(attackerLevel instanceof ServerLevel)) {
                    return;
                }
                ServerLevel serverLevel = (ServerLevel) attackerLevel;

                UUID attackerUUID = attacker.getUUID();
                // Every check below is keyed on this defender UUID taken from the packet, together
                // with the attacker's own UUID.
                UUID defenderUUID = packet.defenderUUID;

                // Step 1: Validate war exists between players
                WarManager warManager = DiplomacyManager.getWarManager();
                if (!warManager.isAtWar(attackerUUID, defenderUUID)) {
                    attacker.displayClientMessage(
                       Component.literal("§cIhr seid nicht im Krieg miteinander!"),
                        false
                    );
                    return;
                }

                // Step 2: Get defender's chunks as list
                Set<ChunkPos> defenderChunksSet =
                    ChunkOwnership.getOwnedChunks(defenderUUID);
                // The set is copied into a List because isAllSoldiersDefeated and startOccupation
                // take one; the same list is reused for the membership checks below.
                List<ChunkPos> defenderChunks = new ArrayList<>(
                    defenderChunksSet
                );
                // Without owned chunks there is nothing to occupy, and the attacker-chunk check
                // below could never pass.
                if (defenderChunks.isEmpty()) {
                    attacker.displayClientMessage(
                       Component.literal("§cDer Gegner besitzt keine Chunks!"),
                        false
                    );
                    return;
                }

                // Step 3: Attacker must be in defender's chunks
                ChunkPos attackerChunk = attacker.chunkPosition();
                // ChunkPos equality compares only the x and z coordinates, so the chunk the
                // attacker stands in is matched without regard to dimension.
                if (!defenderChunks.contains(attackerChunk)) {
                    attacker.displayClientMessage(
                       Component.literal("§cDu musst in einem der feindlichen Chunks sein!"),
                        false
                    );
                    return;
                }

                // Step 4: Defender must NOT be in their own territory
                ServerPlayer defender = serverLevel
                    .getServer()
                    .getPlayerList()
                    .getPlayer(defenderUUID);
                // An offline defender yields null and skips this check, so only an online defender
                // standing inside the territory blocks the occupation.
                if (defender != null) {
                    ChunkPos defenderChunkPos = defender.chunkPosition();
                    if (defenderChunks.contains(defenderChunkPos)) {
                        attacker.displayClientMessage(
                           Component.literal("§cDer Gegner ist noch in seinem Territory! Er muss erst das Gebiet verlassen."),
                            false
                        );
                        return;
                    }
                }

                // Step 5: No alive soldiers
                MilitaryUnitManager militaryManager =
                    MilitaryUnitManager.getInstance();
                // The decision uses the defender's chunk list. The count shown in the message
                // comes from a separate query: a 256-block radius around the attacker's block
                // position.
                if (
                    !militaryManager.isAllSoldiersDefeated(
                        serverLevel,
                        defenderUUID,
                        defenderChunks
                    )
                ) {
                    int aliveCount = militaryManager.countAliveSoldiers(
                        serverLevel,
                        defenderUUID,
                        attacker.blockPosition(),
                        256.0
                    );
                    attacker.displayClientMessage(
                       Component.literal("§cEs sind noch " + aliveCount + " Soldaten des Gegners am Leben!"),
                        false
                    );
                    return;
                }

                // Step 6: ALL CHECKS PASSED - Start occupation
                OccupationSystem occupationSystem =
                    getOrCreateOccupationSystem(serverLevel);

                // Query CityDataManager for real building/population data
                int buildingCount = 0;
                int population = 0;

                // If no City exists for the defender, or CityDataManager throws, both counts fall
                // back to estimates of 5 buildings and 20 citizens per owned chunk, so the
                // occupation can still start.
                try {
                    CityDataManager cityManager =
                        CityDataManager.getInstance(serverLevel);
                    City defenderCity = cityManager.getCity(defenderUUID);

                    // The city is looked up by the defender's UUID, and its building positions and
                    // citizen count are used as the counts.
                    if (defenderCity != null) {
                        // Use actual city data for accurate parameters
                        buildingCount = defenderCity
                            .getBuildingPositions()
                            .size();
                        population = defenderCity.getCitizenCount();
                        LOGGER.info(
                            "[StartOccupation] City {} building/population data: buildings={}, citizens={}",
                            defenderUUID,
                            buildingCount,
                            population
                        );
                    } else {
                        // Fallback: Use estimates based on chunk count
                        // Assume: 5 buildings per chunk, 20 citizens per chunk
                        buildingCount = defenderChunks.size() * 5;
                        // For example, 4 owned chunks give 20 buildings and 80 citizens.
                        population = defenderChunks.size() * 20;
                        LOGGER.warn(
                            "[StartOccupation] City {} not found in CityDataManager, using estimates",
                            defenderUUID
                        );
                    }
                } catch (Exception e) {
                    // If CityDataManager fails, use estimates based on chunk count
                    buildingCount = defenderChunks.size() * 5;
                    population = defenderChunks.size() * 20;
                    LOGGER.warn(
                        "[StartOccupation] Error querying CityDataManager: {}, using estimates",
                        e.getMessage()
                    );
                }

                // The logged duration is an estimate: buildings times 5 plus population times 2,
                // in ticks, then divided by 1200 ticks per minute with integer division. For
                // example, 20 buildings and 80 citizens give 100 + 160 = 260 ticks, which logs as
                // 0 minutes.
                LOGGER.info(
                    "[StartOccupation] Occupation parameters: defender_chunks={}, buildings={}, population={}, duration_approx={} ticks ({} minutes)",
                    defenderChunks.size(),
                    buildingCount,
                    population,
                    (buildingCount * 5 + population * 2),
                    (buildingCount * 5 + population * 2) / 1200
                );

                // This call must come before the messages below, because they read durationTicks
                // from getOccupationByAttacker(attackerUUID).
                occupationSystem.startOccupation(
                    attackerUUID,
                    defenderUUID,
                    defenderChunks,
                    buildingCount,
                    population
                );

                // durationTicks divided by 20 gives seconds and by 60 gives minutes, both with
                // integer division. For example, 7000 ticks give 350 seconds, which shows as 5
                // minutes.
                String occupationStart =
                    "§6⚔ Der Angreifer §a" +
                    attacker.getName().getString() +
                    "§6 hat die Eroberung begonnen! Länge: " +
                    (occupationSystem
                            .getOccupationByAttacker(attackerUUID)
                            .durationTicks /
                            20L) /
                        60L +
                    " Minuten";
                attacker.displayClientMessage(
                   Component.literal(occupationStart),
                    false
                );

                // Also notify defender
                if (defender != null) {
                    // The defender is messaged only if they were online at step 4, and gets the
                    // same minute figure as the attacker.
                    defender.displayClientMessage(
                       Component.literal(
                            "§c⚔ Dein Territory wird von §a" +
                                attacker.getName().getString() +
                                "§c erobert! Dauer: " +
                                (occupationSystem
                                        .getOccupationByAttacker(attackerUUID)
                                        .durationTicks /
                                        20L) /
                                    60L +
                                " Minuten"
                        ),
                        false
                    );
                }
            })
            .exceptionally(ex -> null);
    }

    /**
     * Gets or creates OccupationSystem for server world
     */
    private static OccupationSystem getOrCreateOccupationSystem(
        ServerLevel level
    ) {
        // The saved data is stored and looked up under this key.
        String dataName = "iv_occupation_system";
        // Storage is always taken from the overworld, whatever level the attacker is in, so all
        // levels share a single OccupationSystem.
        DimensionDataStorage storage = level.getServer().overworld().getDataStorage();

        // computeIfAbsent returns the instance already held in storage; if there is none, it loads
        // one through OccupationSystem::load or makes a new one with the constructor.
        return storage.computeIfAbsent(
            new SavedData.Factory<>(
                OccupationSystem::new,
                OccupationSystem::load
            ),
            dataName
        );
    }
}
