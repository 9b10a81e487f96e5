package com.fenravan.iv.world.entity;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Tracker for all active Scud missiles.
 */
public class ScudMissileTracker {

    /**
     * Single process-wide tracker; entries live until removeMissile or clearAll, independent of
     * entity removal.
     */
    private static final ScudMissileTracker INSTANCE = new ScudMissileTracker();

    public static ScudMissileTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Lightweight record of an active Scud's flight state.
     */
    public record MissileFlightData(
            int entityId,
            Vec3 position,
            Vec3 velocity,
            double targetX,
            double targetY,
            double targetZ,
            int flightPhase,
            long launchTick
    ) {}

    /**
     * Keyed by entity id; concurrent map so readers on other threads see a consistent snapshot of
     * each entry.
     */
    private final ConcurrentHashMap<Integer, MissileFlightData> activeMissiles = new ConcurrentHashMap<>();

    /**
     * Register a newly launched Scud missile.
     */
    public void registerMissile(ScudMissileEntity missile) {
        // Overwrites any existing entry with the same id, resetting its launch tick to the current
        // game time.
        activeMissiles.put(missile.getId(), new MissileFlightData(
                missile.getId(),
                missile.position(),
                missile.getDeltaMovement(),
                missile.getTargetX(),
                missile.getTargetY(),
                missile.getTargetZ(),
                missile.getFlightPhase(),
                missile.level().getGameTime()
        ));
    }

    /**
     * Update a tracked Scud missile's flight data, keeping its launch tick.
     */
    public void updateMissile(ScudMissileEntity missile) {
        // Unregistered missiles are ignored, so updates never create entries; only registerMissile
        // does.
        if (activeMissiles.containsKey(missile.getId())) {
            activeMissiles.put(missile.getId(), new MissileFlightData(
                    missile.getId(),
                    missile.position(),
                    missile.getDeltaMovement(),
                    missile.getTargetX(),
                    missile.getTargetY(),
                    missile.getTargetZ(),
                    missile.getFlightPhase(),
                    activeMissiles.get(missile.getId()).launchTick()
            ));
        }
    }

    /**
     * Remove a Scud missile from tracking.
     */
    public void removeMissile(int entityId) {
        activeMissiles.remove(entityId);
    }

    /**
     * Get flight data for a specific missile.
     */
    public MissileFlightData getMissileData(int entityId) {
        return activeMissiles.get(entityId);
    }

    /**
     * Get all active Scud missile flight data.
     */
    public Collection<MissileFlightData> getAllActiveMissiles() {
        // Live view backed by the map; later puts and removes show through to callers iterating
        // it.
        return activeMissiles.values();
    }

    /**
     * Get count of currently tracked missiles.
     */
    public int getActiveMissileCount() {
        return activeMissiles.size();
    }

    /**
     * Clear all tracked missiles.
     */
    public void clearAll() {
        activeMissiles.clear();
    }
}
