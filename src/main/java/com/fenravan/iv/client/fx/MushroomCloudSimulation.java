/*
 * Runs a client-side mushroom cloud effect as a list of MushroomCloudBlob objects. start() resets
 * all state around a centre point and spawns an upward burst; each later tick() ages the run,
 * recomputes the phase-dependent buoyancy, spread, swirl and drag, spawns ground-wave and rising
 * blobs during the early ticks, then ticks every live blob with those values and drops dead ones.
 * The run goes inactive once spawning has ended and the list is empty, or at once on stop(). The
 * scale given to start multiplies spawn offsets, blob sizes, ground-wave outward speed, buoyancy,
 * spread and both height limits.
 */
package com.fenravan.iv.client.fx;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

public class MushroomCloudSimulation {

    /**
     * Checked only by the initial burst and the per-tick batch spawning.
     */
    private static final int MAX_BLOBS = 130;
    private static final int GROUND_WAVE_BLOBS = 46;
    private static final int SPAWN_BATCH_SIZE = 4;
    /**
     * Batches spawn on ages 1 to 49; the tick at age 50 sets spawningComplete instead.
     */
    private static final int SPAWN_DURATION_TICKS = 50;

    private static final double BASE_BUOYANCY = 0.08;
    private static final double BASE_SPREAD = 0.04;
    private static final double BASE_SWIRL = 0.010;
    private static final double BASE_DRAG = 0.985;

    /**
     * Both heights are multiplied by scale before each blob tick, e.g. 88 and 120 at scale 2.
     */
    private static final double Y_CAP = 44.0;
    private static final double Y_TOP = 60.0;
    private static final float BASE_BLOB_SIZE = 5.0F;
    private static final int BASE_BLOB_LIFETIME = 280;

    private final List<MushroomCloudBlob> blobs = new ArrayList<>();
    private final Random random = new Random();

    private double centerX, centerY, centerZ;
    private Vec3 centerVec = Vec3.ZERO;
    private int simulationAge = 0;
    private boolean active = false;
    private int groundWaveSpawned = 0;
    private boolean spawningComplete = false;

    private double currentBuoyancy, currentSpread, currentSwirl, currentDrag;
    private double scale = 1.0;

    public void start(double x, double y, double z, double scale) {
        this.centerX = x;
        this.centerY = y;
        this.centerZ = z;
        this.centerVec = new Vec3(x, y, z);
        this.scale = scale;
        this.simulationAge = 0;
        this.active = true;
        this.spawningComplete = false;
        this.groundWaveSpawned = 0;
        this.blobs.clear();
        spawnInitialBurst();
    }

    private void spawnInitialBurst() {
        // Truncates 12 × scale, e.g. scale 2.5 gives 30 blobs and any scale below 1/12 gives none.
        int initialCount = (int)(12 * scale);
        for (int i = 0; i < initialCount && blobs.size() < MAX_BLOBS; i++) {
            spawnBlob(true);
        }
    }

    private void spawnGroundWaveBlob() {
        double angle = random.nextDouble() * Math.PI * 2;
        // Ground-wave blobs start on a ring 0.5 to 3 out at scale 1 and are pushed outward along
        // the same angle.
        double dist = (0.5 + random.nextDouble() * 2.5) * scale;
        double bx = centerX + Math.cos(angle) * dist;
        double by = centerY + random.nextDouble() * 1.2 * scale;
        double bz = centerZ + Math.sin(angle) * dist;
        // Size factor 0.9 to 1.8 gives 4.5 to 9 at scale 1; lifetime runs from 252 to just under
        // 392 ticks.
        float blobSize = BASE_BLOB_SIZE * (0.9F + random.nextFloat() * 0.9F) * (float)scale;
        int lifetime = (int)(BASE_BLOB_LIFETIME * (0.9 + random.nextDouble() * 0.5));

        MushroomCloudBlob blob = new MushroomCloudBlob(bx, by, bz, centerX, centerZ, blobSize, lifetime);
        blob.groundWave = true;

        double outward = (0.9 + random.nextDouble() * 0.8) * scale;
        blob.vx = Math.cos(angle) * outward;
        blob.vz = Math.sin(angle) * outward;
        blob.vy = 0.05 + random.nextDouble() * 0.08;

        blobs.add(blob);
    }

    private void spawnBlob(boolean isInitialBurst) {
        double offsetRadius = isInitialBurst ? 2.0 * scale : 4.0 * scale;
        double angle = random.nextDouble() * Math.PI * 2;
        double dist = random.nextDouble() * offsetRadius;
        double bx = centerX + Math.cos(angle) * dist;
        double by = centerY + random.nextDouble() * 3.0 * scale;
        double bz = centerZ + Math.sin(angle) * dist;
        // Size factor 0.5 to 1.8 gives 2.5 to 9 at scale 1; lifetime runs from 196 to just under
        // 364 ticks.
        float sizeVariation = 0.5F + random.nextFloat() * 1.3F;
        float blobSize = BASE_BLOB_SIZE * sizeVariation * (float)scale;
        int lifetimeVariation = (int)(BASE_BLOB_LIFETIME * (0.7 + random.nextDouble() * 0.6));

        MushroomCloudBlob blob = new MushroomCloudBlob(bx, by, bz, centerX, centerZ, blobSize, lifetimeVariation);

        if (isInitialBurst) {
            double outwardSpeed = 0.3 + random.nextDouble() * 0.4;
            double upwardSpeed = 0.5 + random.nextDouble() * 0.5;
            // Dividing the offset by dist gives a unit direction, so a burst blob moves straight
            // out at 0.3 to 0.7; at dist 0.1 or less vx and vz stay as the constructor set them.
            if (dist > 0.1) { blob.vx = (bx - centerX) / dist * outwardSpeed; blob.vz = (bz - centerZ) / dist * outwardSpeed; }
            blob.vy = upwardSpeed;
        } else {
            blob.vy = 0.2 + random.nextDouble() * 0.3;
        }
        blobs.add(blob);
    }

    public void tick() {
        if (!active) return;
        // The age rises before the parameters are recomputed, so the first tick after start runs
        // at age 1.
        simulationAge++;
        updatePhaseParameters();

        if (!spawningComplete && simulationAge < SPAWN_DURATION_TICKS) {
            // Ground-wave blobs come on ages 1 to 5, up to 8 each, counted in groundWaveSpawned
            // against GROUND_WAVE_BLOBS.
            if (simulationAge < 6) {
                int waveBatch = 8;
                for (int i = 0; i < waveBatch && groundWaveSpawned < GROUND_WAVE_BLOBS; i++) {
                    spawnGroundWaveBlob();
                    groundWaveSpawned++;
                }
            }
            // If ground-wave blobs pushed the list past MAX_BLOBS, toSpawn is negative and nothing
            // spawns.
            int toSpawn = Math.min(SPAWN_BATCH_SIZE, MAX_BLOBS - blobs.size());
            for (int i = 0; i < toSpawn; i++) spawnBlob(false);
        } else {
            spawningComplete = true;
        }

        double scaledYCap = Y_CAP * scale;
        double scaledYTop = Y_TOP * scale;
        for (MushroomCloudBlob blob : blobs) {
            if (!blob.dead) blob.tick(currentBuoyancy, currentSpread, currentSwirl, scaledYCap, scaledYTop, currentDrag);
        }
        // Dead blobs are removed after the loop, so the for-each never sees the list change.
        blobs.removeIf(b -> b.dead);
        if (spawningComplete && blobs.isEmpty()) active = false;
    }

    private void updatePhaseParameters() {
        // t blends each phase linearly over ages 0–40, 40–120 and 120–300; at scale 1 buoyancy
        // falls 0.12 to 0.08, then to 0.056, then to 0.024.
        if (simulationAge < 40) {
            double t = simulationAge / 40.0;
            currentBuoyancy = BASE_BUOYANCY * (1.5 - 0.5 * t);
            currentSpread = 0.012 * t;
            currentSwirl = 0.005;
            currentDrag = BASE_DRAG;
        } else if (simulationAge < 120) {
            double t = (simulationAge - 40) / 80.0;
            currentBuoyancy = BASE_BUOYANCY * (1.0 - 0.3 * t);
            currentSpread = BASE_SPREAD * (1.0 + 1.5 * t);
            currentSwirl = BASE_SWIRL * (1.0 + 0.5 * t);
            currentDrag = BASE_DRAG - 0.005 * t;
        } else {
            // Clamping t fixes the late values from age 300 on, e.g. drag 0.975.
            double t = Math.min(1.0, (simulationAge - 120) / 180.0);
            currentBuoyancy = BASE_BUOYANCY * (0.7 - 0.4 * t);
            currentSpread = BASE_SPREAD * (2.5 - 1.0 * t);
            currentSwirl = BASE_SWIRL * (1.5 - 0.5 * t);
            currentDrag = BASE_DRAG - 0.010 * t;
        }
        // Swirl and drag stay the same at any scale.
        currentBuoyancy *= scale;
        currentSpread *= scale;
    }

    public boolean isActive() { return active; }
    /**
     * Returns the live list, so callers see and can change the blobs being ticked.
     */
    public List<MushroomCloudBlob> getBlobs() { return blobs; }
    public int getBlobCount() { return blobs.size(); }
    public int getSimulationAge() { return simulationAge; }
    public Vec3 getCenter() { return centerVec; }
    public double getScale() { return scale; }
    /**
     * Spawn counters stay as they are until the next start().
     */
    public void stop() { active = false; blobs.clear(); }
    public int getCurrentPhase() { return simulationAge < 40 ? 0 : simulationAge < 120 ? 1 : 2; }
}
