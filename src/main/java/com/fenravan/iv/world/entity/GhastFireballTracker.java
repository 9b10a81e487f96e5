/*
 * Keeps a single shared registry, reached through getInstance, of flight-state snapshots keyed by
 * entity id. registerMissile stores a first snapshot stamped with the current game time as its
 * launch tick, and updateMissile replaces it only for missiles already registered, carrying that
 * launch tick forward. removeMissile and clearAll drop entries, and the map is a
 * ConcurrentHashMap.
 */
package com.fenravan.iv.world.entity;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

public class GhastFireballTracker {

    private static final GhastFireballTracker INSTANCE = new GhastFireballTracker();

    public static GhastFireballTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Immutable snapshot; position and velocity are the Vec3 values read from the entity when it
     * was taken.
     */
    public record MissileFlightData(
            int entityId,
            Vec3 position,
            Vec3 velocity,
            double targetX, double targetY, double targetZ,
            int flightPhase,
            long launchTick
    ) {
    }

    private final ConcurrentHashMap<Integer, MissileFlightData> activeMissiles = new ConcurrentHashMap<>();

    public void registerMissile(GhastFireballEntity missile) {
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
     * Ids that were never registered are ignored, so registerMissile must come first for a missile
     * to appear.
     */
    public void updateMissile(GhastFireballEntity missile) {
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

    public void removeMissile(int entityId) {
        activeMissiles.remove(entityId);
    }

    public MissileFlightData getMissileData(int entityId) {
        return activeMissiles.get(entityId);
    }

    /**
     * Returns the map's live values view, which reflects later changes rather than a fixed copy.
     */
    public Collection<MissileFlightData> getAllActiveMissiles() {
        return activeMissiles.values();
    }

    public int getActiveMissileCount() {
        return activeMissiles.size();
    }

    public void clearAll() {
        activeMissiles.clear();
    }
}
