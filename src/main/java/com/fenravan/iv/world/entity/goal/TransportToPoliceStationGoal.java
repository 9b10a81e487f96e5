/*
 * Police-officer goal that takes one arrested prisoner to a police station and hands it over
 * there. canUse picks a glowing worker or citizen whose crime record is not yet marked processed
 * at a station, then targets the officer's assigned station or else the nearest one found by a
 * chunk scan. The prisoner and station are cached in fields that tick, canContinueToUse and stop
 * all share. Each tick the officer either drops a prisoner that is too far away, waits and pulls a
 * lagging prisoner closer, walks toward the station, or delivers on arrival. Delivery sets
 * deliveredToStation so that the next canContinueToUse ends the goal.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TransportToPoliceStationGoal - Police officer transports arrested criminals to police station.
 * 
 * This goal is executed by PoliceOfficerEntity to:
 * - Find arrested criminals (entities with Glowing effect)
 * - Pick up and lead them to the assigned or nearest police station
 * - Hand them over at the station
 */
public class TransportToPoliceStationGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(TransportToPoliceStationGoal.class);

    private final PoliceOfficerEntity police;
    private LivingEntity prisoner = null;
    private BlockPos targetStationPos = null;
    private int transportTicks = 0;
    /**
     * Lowered on every canUse call; a rescan happens only when it reaches zero or below, after
     * which it is reset to 60. Its start value of 0 therefore makes the first call scan at once.
     */
    private int searchCooldown = 0;
    private boolean deliveredToStation = false;

    private static final int SEARCH_RADIUS = 50;
    /**
     * Compared against transportTicks, which tick raises once per call, so the goal ends on the
     * first check after tick 2400.
     */
    private static final int MAX_TRANSPORT_TICKS = 2400; // 2 minutes
    private static final double ARRIVAL_DISTANCE = 4.0;

    public TransportToPoliceStationGoal(PoliceOfficerEntity police) {
        this.police = police;
        // With MOVE and LOOK claimed, the goal selector will not run other goals that need those
        // flags alongside this one.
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

        // Throttle example: a scan at call N sets 60, calls N+1 to N+59 reuse the cached result,
        // and call N+60 brings it to 0 and scans again.
        searchCooldown--;
        if (searchCooldown > 0) {
            // While throttled, only a cached pair from an earlier scan lets the goal start. stop
            // nulls both fields, so after a finished or aborted run this returns false until the
            // next scan.
            return prisoner != null && targetStationPos != null;
        }
        searchCooldown = 60;

        // Find arrested criminal to transport
        prisoner = findArrestedCriminalToTransport(serverLevel);
        if (prisoner == null) {
            return false;
        }

        // Use assigned station, otherwise the nearest one
        targetStationPos = police.getStationPos();
        if (targetStationPos == null) {
            targetStationPos = findNearestPoliceStation(serverLevel);
        }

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

        // tick sets prisoner to null when the prisoner escapes, so the goal ends here on the next
        // check.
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

        // Set only by deliverToStation after a successful handover.
        if (deliveredToStation) {
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        // Track goal for debug visualization
        GoalTracker.getInstance()
                .onGoalStart(police.getId(), police.getName().getString(),
                        "PoliceOfficerEntity", "TransportToPoliceStationGoal",
                        police.level() != null ? police.level().getGameTime() : 0L);

        // Resetting here makes the timeout count from this start.
        this.transportTicks = 0;
        this.deliveredToStation = false;

        if (prisoner != null) {
            String prisonerName = getPrisonerName(prisoner);
            broadcastMessage("§9[Police] §f" + police.getOfficerName() +
                    " §7is transporting §c" + prisonerName + " §7to the station.");
            LOGGER.info("Police {} starting transport of {} to station at {}",
                    police.getId(), prisoner.getId(), targetStationPos);
        }
    }

    @Override
    public void tick() {
        // Guards ticks that run after an escape nulled prisoner but before canContinueToUse ends
        // the goal.
        if (prisoner == null || targetStationPos == null) {
            return;
        }

        // Counted on waiting and pulling ticks as well, so time spent waiting for the prisoner
        // also uses up the limit.
        transportTicks++;

        // Check if prisoner escaped
        double distToPrisoner = police.distanceToSqr(prisoner);
        // Squared distance: 400 means more than 20 blocks apart, which is treated as an escape.
        if (distToPrisoner > 20 * 20) {
            // Prisoner escaped!
            broadcastMessage("§c[Police] §7The prisoner escaped during transport!");
            LOGGER.warn("Prisoner {} escaped from police {}", prisoner.getId(), police.getId());
            prisoner = null;
            return;
        }

        // Lead prisoner to station
        if (distToPrisoner > 9.0) {
            // Stop police to wait or move slowly
            NavigationCommandRouter.stop(police);
            // Beyond 3 blocks (squared 9) the officer stops moving and faces the prisoner instead
            // of advancing toward the station.
            police.getLookControl().setLookAt(prisoner);

            // Pull prisoner towards the officer
            double dx = police.getX() - prisoner.getX();
            double dz = police.getZ() - prisoner.getZ();
            // Horizontal distance only, while distToPrisoner above is three-dimensional. A
            // prisoner straight below can have dist near 0, and the 0.1 guard avoids dividing by
            // that.
            double dist = Math.sqrt(dx * dx + dz * dz);
            if (dist > 0.1) {
                // Pull grows with distance, capped at 0.2
                double pull = Math.min(0.2, dist * 0.015);
                // Pull example: a horizontal gap of 10 gives 0.15 per tick; a gap of 15 gives
                // 0.225, capped to 0.2. The pull is added to the existing velocity along the unit
                // direction, with no vertical part.
                prisoner.setDeltaMovement(prisoner.getDeltaMovement().add(
                        (dx / dist) * pull,
                        0,
                        (dz / dist) * pull));
            }

            // Also ensure prisoner's navigation is active if it is a Mob
            if (prisoner instanceof Mob mob && mob.getNavigation().isDone()) {
                // A new path is issued only once the old one is finished, so it is not restarted
                // every tick. A prisoner that is not a Mob gets only the velocity pull.
                NavigationCommandRouter.moveToEntity(mob, police, 1.0);
            }
            return;
        }

        // Navigate to station
        double distToStation = police.blockPosition().distSqr(targetStationPos);
        if (distToStation > 16.0) { // 4 blocks
            // The path is re-sent when it finishes or every 40 ticks, refreshing the route to the
            // fixed station position.
            if (police.getNavigation().isDone() || transportTicks % 40 == 0) {
                NavigationCommandRouter.moveToAnchor(police, targetStationPos, 0.5);
            }
            
            // Ensure prisoner stays close to police and follows
            if (prisoner instanceof Mob mob && (mob.getNavigation().isDone() || transportTicks % 20 == 0)) {
                // The prisoner is re-pathed to the officer every 20 ticks at speed 0.6, while the
                // officer moves at 0.5.
                NavigationCommandRouter.moveToEntity(mob, police, 0.6);
            }
            return;
        }

        // Arrived at station
        deliverToStation();
    }

    @Override
    public void stop() {
        // Track completion
        GoalTracker.getInstance().onGoalComplete(police.getId(),
                "TransportToPoliceStationGoal",
                police.level() != null ? police.level().getGameTime() : 0L);

        prisoner = null;
        targetStationPos = null;
        transportTicks = 0;
        deliveredToStation = false;
        NavigationCommandRouter.stop(police);
    }

    // ============================================================
    // HELPER METHODS
    // ============================================================

    private LivingEntity findArrestedCriminalToTransport(ServerLevel serverLevel) {
        // Returns the first match in list order, not the closest one. A glowing entity counts only
        // if it is a worker or citizen with criminal data.
        CrimeManager crimeManager = CrimeManager.get(serverLevel);

        List<LivingEntity> nearbyEntities = police.level().getEntitiesOfClass(
                LivingEntity.class,
                police.getBoundingBox().inflate(30.0));

        for (LivingEntity entity : nearbyEntities) {
            if (entity == police)
                continue;

            // Check for Glowing effect (arrested marker)
            if (entity.hasEffect(MobEffects.GLOWING)) {
                if (entity instanceof BaseWorkerEntity || entity instanceof CitizenEntity) {
                    int entityId = entity.getId();
                    CrimeManager.CriminalData criminalData = crimeManager.getCriminalData(entity);
                    // Null data means the entity is not a recorded criminal. Processed prisoners
                    // are skipped so that one already delivered is not picked again, since this
                    // class never removes its glowing effect.
                    if (criminalData != null && !criminalData.isProcessedAtStation()) {
                        LOGGER.debug("Found arrested criminal {} for transport", entityId);
                        return entity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Scans every chunk that overlaps the square of SEARCH_RADIUS around the officer; >> 4 floors
     * to chunk coordinates, negatives included. Example: x = 10 gives chunks -40 >> 4 = -3 through
     * 60 >> 4 = 3, so 7 per axis and 49 in all. Only stations within 10 blocks vertically count,
     * and the strict < keeps the first one found on ties.
     */
    private BlockPos findNearestPoliceStation(ServerLevel serverLevel) {
        BlockPos policePos = police.blockPosition();
        BlockPos nearestStation = null;
        double nearestDist = Double.MAX_VALUE;

        // Scan for police stations among the block entities of every chunk overlapping the box
        for (int cx = (policePos.getX() - SEARCH_RADIUS) >> 4; cx <= (policePos.getX() + SEARCH_RADIUS) >> 4; cx++) {
            for (int cz = (policePos.getZ() - SEARCH_RADIUS) >> 4; cz <= (policePos.getZ() + SEARCH_RADIUS) >> 4; cz++) {
                for (BlockEntity be : serverLevel.getChunk(cx, cz).getBlockEntities().values()) {
                    BlockPos checkPos = be.getBlockPos();
                    if (be instanceof PoliceStationBlockEntity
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
        // If the target holds no station block entity, nothing happens and deliveredToStation
        // stays false, so tick calls this again on the next tick.
        if (!(police.level() instanceof ServerLevel serverLevel) || prisoner == null || targetStationPos == null) {
            return;
        }

        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        int prisonerId = prisoner.getId();

        // Found station, deliver prisoner
        BlockEntity be = serverLevel.getBlockEntity(targetStationPos);
        if (be instanceof PoliceStationBlockEntity station) {
            // Deliver prisoner to station
            station.detainCriminal(prisoner);

            // Mark as processed
            CrimeManager.CriminalData criminalData = crimeManager.getCriminalData(prisoner);
            if (criminalData != null) {
                // setDirty marks the crime data as changed so that the processed flag is saved.
                criminalData.setProcessedAtStation(true);
                crimeManager.setDirty();
            }

            String prisonerName = getPrisonerName(prisoner);
            broadcastMessage("§9[Police] §f" + prisonerName +
                    " §7has been processed at the station. Awaiting court transfer.");

            LOGGER.info("Criminal {} processed at police station {}", prisonerId, targetStationPos);
            // The arrest is credited on delivery, not on pickup.
            police.incrementArrestsMade();
            deliveredToStation = true;
        }
    }

    /**
     * Falls back to "Criminal" for any other entity type.
     */
    private String getPrisonerName(LivingEntity entity) {
        if (entity instanceof CitizenEntity citizen) {
            return citizen.getCitizenName();
        } else if (entity instanceof BaseWorkerEntity worker) {
            return worker.getWorkerName();
        }
        return "Criminal";
    }

    private void broadcastMessage(String message) {
        if (!(police.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        Component msg = Component.literal(message);
        for (ServerPlayer player : serverLevel.players()) {
            // Three-dimensional distance, limited to players in the officer's own level.
            if (player.distanceTo(police) <= 64) {
                player.sendSystemMessage(msg);
            }
        }
    }
}
