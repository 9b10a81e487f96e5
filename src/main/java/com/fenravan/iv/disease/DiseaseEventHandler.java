package com.fenravan.iv.disease;

import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.medical.ParamedicEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DiseaseEventHandler - Handles game events for the disease system.
 * Runs periodic tasks like monitoring for new diseases.
 */
public class DiseaseEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(DiseaseEventHandler.class);
    /**
     * Both intervals must divide evenly into the game time checks below; 1200 is a multiple of 5
     * and of 100, so random disease rolls happen on ticks where both loops run.
     */
    private static final int DISEASE_CHECK_INTERVAL = 1200; // Check for new diseases every 60 seconds (1200 ticks)
    private static final int PLAYER_TICK_INTERVAL = 5;
    
    // Reused across calls instead of allocating a new set each time
    private static final ThreadLocal<Set<Integer>> processedIds =
        ThreadLocal.withInitial(HashSet::new);

    // Last processed tick counts per level
    private static final Map<ServerLevel, TickState> tickStates = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Called every tick for each level.
     * Handles disease progression for players and entities.
     */
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        dispatchLevelTick(serverLevel);
    }

    public static void dispatchLevelTick(ServerLevel serverLevel) {
        long gameTime = serverLevel.getGameTime();

        TickState state;
        synchronized (tickStates) {
            state = tickStates.computeIfAbsent(serverLevel, ignored -> new TickState());
        }

        // Process players every 5 ticks
        if (gameTime % PLAYER_TICK_INTERVAL == 0) {
            // The real number of ticks since the last player pass is used instead of a fixed 5, so
            // skipped or restarted ticks are not lost. It is clamped to the range 0 through
            // Integer.MAX_VALUE.
            int elapsedTicks = state.consumePlayerDelta(gameTime);

            for (Player player : serverLevel.players()) {
                DiseaseManager.tickEntity(player, elapsedTicks);

                if (gameTime % DISEASE_CHECK_INTERVAL == 0) {
                    DiseaseManager.tryRandomDisease(player);
                }
            }
        }

        // Process workers every 100 ticks (5 seconds), only those near a player
        if (gameTime % 100 == 0) {
            int elapsedTicks = state.consumeWorkerDelta(gameTime);
            // Get all workers ONCE (single loop over all workers)
            Set<Integer> processed = processedIds.get();
            processed.clear();
            // A worker is skipped if its ID has already been processed in this pass.
            for (BaseWorkerEntity worker : WorkerRegistry.getInstance().getAllWorkers(serverLevel)) {
                // Avoid double processing if worker in multiple lists
                if (!processed.add(worker.getId())) continue;

                // Paramedics never get disease ticks, rolls or emergency calls here.
                if (worker instanceof ParamedicEntity) continue;

                // Check if any player is within 64 blocks
                boolean isRegisuteredAuraPlayer = false;
                for (Player player : serverLevel.players()) {
                    // 4096 is 64 squared, which matches a 64-block radius without a square root.
                    if (worker.distanceToSqr(player) <= 4096.0) {
                        isRegisuteredAuraPlayer = true;
                        break;
                    }
                }

                if (isRegisuteredAuraPlayer) {
                    DiseaseManager.tickEntity(worker, elapsedTicks);
                    
                    if (gameTime % DISEASE_CHECK_INTERVAL == 0) {
                        DiseaseManager.tryRandomDisease(worker);
                    }
                    
                    // Check if worker should register as emergency call (non-hospitalized)
                    checkForEmergencyCall(serverLevel, worker);

                    // Only checks if flags are stale every 5 seconds
                    cleanupHospitalFlags(worker);
                }
            }
        }
    }

    /**
     * Clean up stale hospital detection flags for a single worker.
     */
    private static void cleanupHospitalFlags(BaseWorkerEntity worker) {
        // Clears hospital or transport flags only when the worker has no disease left. It then
        // sends workers that are not sleeping or already working back to GOING_TO_WORK.
        boolean inHospital = worker.getPersistentData().getBoolean("iv_in_hospital");
        boolean beingTransported = worker.getPersistentData().getBoolean("iv_being_transported");
        
        if (!inHospital && !beingTransported) return;
        
        // If worker has no disease, flags are stale - clear them
        if (!DiseaseManager.hasDisease(worker.getUUID())) {
            if (inHospital) {
                worker.getPersistentData().remove("iv_in_hospital");
                worker.getPersistentData().remove("iv_hospital_pos");
                LOGGER.info("Cleaned up stale iv_in_hospital flag for worker {}", worker.getUUID());
            }
            if (beingTransported) {
                worker.getPersistentData().remove("iv_being_transported");
                worker.getPersistentData().remove("iv_following_paramedic");
                LOGGER.info("Cleaned up stale iv_being_transported flag for worker {}", worker.getUUID());
            }
            
            // ALSO: Ensure they go back to work
            if (worker.getStateManager() != null) {
                var state = worker.getStateManager().getState();
                if (state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.SLEEPING &&
                    state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.GOING_TO_WORK &&
                    state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) {
                    
                    worker.getStateManager().setState(com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
                }
            }
        }
    }

    /**
     * Check if a worker should register as an emergency call.
     * Only registers entities with a disease of MODERATE or worse severity who are NOT hospitalized.
     */
    private static void checkForEmergencyCall(ServerLevel level, LivingEntity entity) {
        List<DiseaseInstance> diseases = DiseaseManager.getDiseases(entity.getUUID());
        // Returns early if the entity has no disease, then if a call is already active for it, and
        // then if the worker is hospitalized or being transported. So each entity registers a call
        // at most once while it is active.
        if (diseases.isEmpty()) return;
        
        // Check if already registered
        ParamedicEntity.EmergencyCallRegistry reg = ParamedicEntity.EmergencyCallRegistry.get(level);
        if (reg.hasActiveCall(entity.getUUID())) return;
        
        // Skip workers already in hospital or being transported
        if (entity instanceof BaseWorkerEntity worker) {
            if (worker.getPersistentData().getBoolean("iv_in_hospital")) return;
            if (worker.getPersistentData().getBoolean("iv_being_transported")) return;
        }
        
        // Find worst severity
        Disease.Severity worstSeverity = Disease.Severity.MILD;
        for (DiseaseInstance instance : diseases) {
            Disease.Severity severity = instance.getDisease().getSeverity();
            if (severity.ordinal() > worstSeverity.ordinal()) {
                worstSeverity = severity;
            }
        }
        
        // Only register MODERATE or worse
        if (worstSeverity.ordinal() >= Disease.Severity.MODERATE.ordinal()) {
            reg.registerEmergencyCall(entity.getUUID(), entity.blockPosition(), worstSeverity);
            LOGGER.info("Emergency call registered for {} with {} severity disease", 
                entity.getUUID(), worstSeverity.getGermanName());
        }
    }

    /**
     * Called when a world is saved.
     * Saves all disease data.
     */
    @SubscribeEvent
    public static void onWorldSave(LevelEvent.Save event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // Only save once per server (from overworld)
        if (!serverLevel.dimension().equals(Level.OVERWORLD)) return;

        try {
            CompoundTag diseaseData = DiseaseManager.saveAll();
            
            // Store in DiseaseSavedData
            DimensionDataStorage storage = serverLevel.getDataStorage();
            // computeIfAbsent creates the stored entry on first save; setDirty is required, or the
            // storage will not write the changed data to disk.
            DiseaseSavedData data = storage.computeIfAbsent(DiseaseSavedData.factory(), "iv_disease_data");
            
            // Update data and mark dirty
            data.setDiseaseData(diseaseData);
            data.setDirty();
            
            LOGGER.info("Disease data saved");
        } catch (Exception e) {
            LOGGER.error("Failed to save disease data", e);
        }
    }

    /**
     * Called when a world is loaded.
     * Loads all disease data.
     */
    @SubscribeEvent
    public static void onWorldLoad(LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // Only load once per server (from overworld)
        if (!serverLevel.dimension().equals(Level.OVERWORLD)) return;

        try {
            // Retrieve from DiseaseSavedData
            DimensionDataStorage storage = serverLevel.getDataStorage();
            
            // On a new world this creates empty saved data, and that empty state is passed to
            // loadAll.
            DiseaseSavedData data = storage.computeIfAbsent(DiseaseSavedData.factory(), "iv_disease_data");
            
            DiseaseManager.loadAll(data.getDiseaseData());
            
            LOGGER.info("Disease data loaded");
        } catch (Exception e) {
            LOGGER.error("Failed to load disease data", e);
        }
    }

    /**
     * Called when a world is unloaded.
     * Clears all disease data.
     */
    @SubscribeEvent
    public static void onWorldUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;

        // The tick state is dropped for every dimension; only the overworld unload clears the
        // global disease data.
        synchronized (tickStates) {
            tickStates.remove(serverLevel);
        }

        // Only clear once per server (from overworld)
        if (!serverLevel.dimension().equals(Level.OVERWORLD)) return;

        DiseaseManager.clearAll();
    }

    static int actualDeltaForTests(long previousTick, long currentTick, int initialInterval) {
        return saturatedDelta(TimeSystem.actualTickDelta(previousTick, currentTick, initialInterval));
    }

    /**
     * Clamps negative deltas, such as those caused by time moving backwards, to 0, and large ones
     * to Integer.MAX_VALUE before narrowing.
     */
    private static int saturatedDelta(long delta) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, delta));
    }

    private static final class TickState {
        /**
         * Long.MIN_VALUE marks "never ticked"; TimeSystem.actualTickDelta receives the nominal
         * interval for that case.
         */
        private long lastPlayerTick = Long.MIN_VALUE;
        private long lastWorkerTick = Long.MIN_VALUE;

        private int consumePlayerDelta(long gameTick) {
            int delta = actualDeltaForTests(lastPlayerTick, gameTick, PLAYER_TICK_INTERVAL);
            lastPlayerTick = gameTick;
            return delta;
        }

        private int consumeWorkerDelta(long gameTick) {
            int delta = actualDeltaForTests(lastWorkerTick, gameTick, 100);
            lastWorkerTick = gameTick;
            return delta;
        }
    }
}
