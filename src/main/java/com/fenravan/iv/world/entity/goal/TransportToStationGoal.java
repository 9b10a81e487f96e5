package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * TransportToStationGoal - Police officer transports arrested criminals to station.
 *
 * When a criminal is arrested (glowing effect), the police officer "takes" them
 * and transports them to the police station.
 *
 * Flow:
 * 1. Detect arrested criminal (known criminal with GLOWING effect)
 * 2. Walk to police station, waiting for the prisoner to keep up
 * 3. Deliver criminal to station (detain + remove glowing)
 */
public class TransportToStationGoal extends Goal {

    private final PoliceOfficerEntity police;
    private LivingEntity prisoner = null;
    private BlockPos targetStationPos = null;
    private int transportTicks = 0;
    private int searchCooldown = 0;
    private boolean deliveredToStation = false;

    /**
     * Horizontal reach of the station scan in blocks; the block entities of every chunk the square
     * touches are checked.
     */
    private static final int SEARCH_RADIUS = 100;
    private static final int MAX_TRANSPORT_TICKS = 2400; // ~2 minutes

    public TransportToStationGoal(PoliceOfficerEntity police) {
        this.police = police;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!police.isOnDuty() || police.level().isClientSide) {
            return false;
        }

        // Must not be sleeping
        if (police.isSleeping()) {
            return false;
        }

        // Sleep priority override
        if (police.shouldStopWorking()) {
            return false;
        }
        if (police.shouldYieldForNeeds()) {
            return false;
        }

        if (!(police.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Counts canUse calls. A rescan happens every 60th call, and in between only a prisoner
        // still held keeps the goal usable.
        searchCooldown--;
        if (searchCooldown > 0) {
            return prisoner != null && targetStationPos != null;
        }
        searchCooldown = 60;

        // Find arrested criminal to transport
        prisoner = findArrestedCriminalToTransport(serverLevel);
        if (prisoner == null) {
            return false;
        }

        // Find nearest police station
        targetStationPos = findNearestStation(serverLevel);
        return targetStationPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Hard stops
        if (police.isSleeping()) {
            return false;
        }
        if (police.shouldStopWorking()) {
            return false;
        }
        if (police.shouldYieldForNeeds()) {
            return false;
        }

        if (prisoner == null || !prisoner.isAlive()) {
            return false;
        }

        // Check if station is still available
        if (targetStationPos == null) {
            return false;
        }

        // Give up if transport takes too long
        if (transportTicks > MAX_TRANSPORT_TICKS) {
            return false;
        }

        if (deliveredToStation) {
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        // Track goal for debug visualization
        GoalTracker.getInstance().onGoalStart(
            police.getId(), police.getName().getString(),
            "PoliceOfficerEntity", "TransportToStationGoal",
            police.level() != null ? police.level().getGameTime() : 0L);

        transportTicks = 0;
        deliveredToStation = false;

        if (police.level() instanceof ServerLevel serverLevel) {
            PoliceBroadcastManager.broadcast(
                serverLevel, police,
                PoliceBroadcastManager.PoliceMessage.TRANSPORT_START,
                police.getOfficerName());
        }
    }

    @Override
    public void tick() {
        if (prisoner == null || targetStationPos == null) {
            return;
        }

        // Ticks spent waiting for the prisoner also count toward MAX_TRANSPORT_TICKS.
        transportTicks++;

        // Wait for prisoner to catch up
        double distToPrisoner = police.distanceToSqr(prisoner);
        // Squared distance, so the officer waits beyond 3 blocks. Nothing moves the prisoner here,
        // so a prisoner that never catches up ends the goal by timeout.
        if (distToPrisoner > 9.0) {
            police.getNavigation().stop();
            police.getLookControl().setLookAt(prisoner);
            return;
        }

        // Navigate to station
        double distToStation = police.blockPosition().distSqr(targetStationPos);
        // Squared block distance. Arrival means being within 2 blocks.
        if (distToStation > 4.0) { // 2 blocks
            // The move command is issued on every tick the officer is outside arrival range.
            NavigationCommandRouter.moveToAnchor(police, targetStationPos, 0.5);
            return;
        }

        // Arrived at station
        deliverToStation();
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(police);

        // Track completion
        GoalTracker.getInstance().onGoalComplete(police.getId(),
            "TransportToStationGoal",
            police.level() != null ? police.level().getGameTime() : 0L);

        prisoner = null;
        targetStationPos = null;
        transportTicks = 0;
        deliveredToStation = false;
        police.getNavigation().stop();
    }

    // ============================================================
    // HELPER METHODS
    // ============================================================

    private LivingEntity findArrestedCriminalToTransport(ServerLevel serverLevel) {
        CrimeManager crimeManager = CrimeManager.get(serverLevel);

        List<LivingEntity> nearbyEntities = police.level().getEntitiesOfClass(
            LivingEntity.class,
            police.getBoundingBox().inflate(30.0)
        );

        for (LivingEntity entity : nearbyEntities) {
            if (entity == police) continue;

            // Known criminal with Glowing effect (arrested marker)
            if (crimeManager.isCriminal(entity) && entity.hasEffect(MobEffects.GLOWING)) {
                return entity;
            }
        }

        return null;
    }

    private BlockPos findNearestStation(ServerLevel serverLevel) {
        // First check if we have an assigned station
        BlockPos stationPos = police.getStationPos();
        if (stationPos != null) {
            BlockEntity be = serverLevel.getBlockEntity(stationPos);
            // The assigned station is used only while it can detain. Otherwise the scan below
            // runs.
            if (be instanceof PoliceStationBlockEntity station && station.canDetain()) {
                return stationPos;
            }
        }

        // Find nearest station
        BlockPos policePos = police.blockPosition();
        BlockPos nearestStation = null;
        double nearestDist = Double.MAX_VALUE;

        // The block entities of every chunk overlapping the box (x and z within SEARCH_RADIUS, y
        // within 10) are checked.
        for (int cx = (policePos.getX() - SEARCH_RADIUS) >> 4; cx <= (policePos.getX() + SEARCH_RADIUS) >> 4; cx++) {
            for (int cz = (policePos.getZ() - SEARCH_RADIUS) >> 4; cz <= (policePos.getZ() + SEARCH_RADIUS) >> 4; cz++) {
                for (BlockEntity be : serverLevel.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos checkPos = be.getBlockPos();
                    // Stations that cannot detain are skipped, even when they are nearer.
                    if (be instanceof PoliceStationBlockEntity station && station.canDetain()
                            && Math.abs(checkPos.getX() - policePos.getX()) <= SEARCH_RADIUS
                            && Math.abs(checkPos.getY() - policePos.getY()) <= 10
                            && Math.abs(checkPos.getZ() - policePos.getZ()) <= SEARCH_RADIUS) {
                        double dist = checkPos.distSqr(policePos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearestStation = checkPos;
                        }
                    }
                }
            }
        }

        return nearestStation;
    }

    private void deliverToStation() {
        if (!(police.level() instanceof ServerLevel serverLevel) || prisoner == null || targetStationPos == null) {
            return;
        }

        BlockEntity be = serverLevel.getBlockEntity(targetStationPos);
        // If the block entity is no longer a station, nothing happens and the goal runs on until
        // the timeout.
        if (be instanceof PoliceStationBlockEntity station) {
            CrimeManager.get(serverLevel);

            // Deliver prisoner to station
            station.detainCriminal(prisoner);

            // Remove glowing effect (they're officially detained now)
            prisoner.removeEffect(MobEffects.GLOWING);

            // Get criminal name for broadcast
            String criminalName = "Verbrecher";
            if (prisoner instanceof CitizenEntity citizen) {
                criminalName = citizen.getCitizenName();
            } else if (prisoner instanceof BaseWorkerEntity worker) {
                criminalName = worker.getWorkerName();
            }

            PoliceBroadcastManager.broadcast(
                serverLevel, police,
                PoliceBroadcastManager.PoliceMessage.CRIMINAL_DETAINED,
                criminalName);

            deliveredToStation = true;
        }
    }
}
