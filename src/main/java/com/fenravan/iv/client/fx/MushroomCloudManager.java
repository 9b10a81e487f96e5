/*
 * Keeps a bounded list of running cloud simulations on the client. tick advances each one and
 * prunes finished ones, and each simulation is handed to the shared renderer either as quads or as
 * vanilla particles. A lazily created singleton holds the list, so every caller sees the same
 * clouds.
 */
package com.fenravan.iv.client.fx;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class MushroomCloudManager {

    private static MushroomCloudManager instance;

    public static MushroomCloudManager getInstance() {
        if (instance == null) {
            instance = new MushroomCloudManager();
        }
        return instance;
    }

    /**
     * At most three clouds run at once. Spawning a fourth stops and drops the oldest, which sits
     * at index 0 because new clouds are appended.
     */
    private static final int MAX_ACTIVE_CLOUDS = 3;

    private final List<MushroomCloudSimulation> activeSimulations;
    private final MushroomCloudRenderer renderer;

    private MushroomCloudManager() {
        this.activeSimulations = new ArrayList<>();
        this.renderer = MushroomCloudRenderer.getInstance();
    }

    public void spawnCloud(double x, double y, double z, double scale) {
        if (activeSimulations.size() >= MAX_ACTIVE_CLOUDS) {

            if (!activeSimulations.isEmpty()) {
                activeSimulations.get(0).stop();
                activeSimulations.remove(0);
            }
        }

        MushroomCloudSimulation sim = new MushroomCloudSimulation();
        sim.start(x, y, z, scale);
        activeSimulations.add(sim);
    }

    public void tick() {
        Iterator<MushroomCloudSimulation> it = activeSimulations.iterator();
        // Each simulation ticks once and is removed through the iterator if it then reports
        // inactive, so removal during the loop does not throw.
        while (it.hasNext()) {
            MushroomCloudSimulation sim = it.next();
            sim.tick();
            if (!sim.isActive()) {
                it.remove();
            }
        }
    }

    public void render(PoseStack poseStack, MultiBufferSource bufferSource, float partialTicks) {
        for (MushroomCloudSimulation sim : activeSimulations) {
            renderer.render(sim, poseStack, bufferSource, partialTicks);
        }
    }

    public void renderAsParticles() {
        for (MushroomCloudSimulation sim : activeSimulations) {
            renderer.renderAsParticles(sim);
        }
    }

    public int getActiveCloudCount() {
        return activeSimulations.size();
    }

    /**
     * Sums the blob counts across active clouds; returns 0 when none run.
     */
    public int getTotalBlobCount() {
        int total = 0;
        for (MushroomCloudSimulation sim : activeSimulations) {
            total += sim.getBlobCount();
        }
        return total;
    }

    public void clear() {
        // Stops every simulation before dropping the whole list.
        for (MushroomCloudSimulation sim : activeSimulations) {
            sim.stop();
        }
        activeSimulations.clear();
    }

    public boolean hasActiveClouds() {
        return !activeSimulations.isEmpty();
    }

}
