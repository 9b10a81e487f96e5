/*
 * Drives a police officer's escort of an arrested entity to a loaded court block and the filing of
 * a case there. canUse runs a search at most once every 60 calls: it looks for a nearby glowing
 * entity whose criminal record is marked as processed at a station and that has no pending court
 * case, then locks in the nearest loaded court. tick drags the prisoner along and walks both
 * toward the court, and deliverToCourt picks a crime type, files the case and reports it. The goal
 * ends when the prisoner dies or is dropped, after 2400 transport ticks, or once delivery is
 * marked, and stop clears all of this shared state.
 */
package com.fenravan.iv.world.entity.goal;

import com.google.gson.JsonObject;
import com.fenravan.iv.citycourt.CityCourtCase;
import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.globalmarket.v65.CourtJusticeBridgeV65;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.CityCourtBlockEntity;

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

/**
 * AI Goal: Police officers transport arrested criminals to court.
 * Handles the full transport cycle:
 * 1. Find arrested criminal (glowing)
 * 2. Escort to nearest court
 * 3. File case at court
 */
public class TransportToCourtGoal extends Goal {

    private final PoliceOfficerEntity police;
    /**
     * Set by canUse and kept between calls so the cooldown branch can resume an earlier search;
     * nulled in tick when the prisoner gets too far away, and in stop.
     */
    private LivingEntity prisoner = null;
    private BlockPos targetCourtPos = null;
    /**
     * Counts ticks since start; canContinueToUse ends the goal once this passes
     * MAX_TRANSPORT_TICKS, so the goal lasts at most 2401 ticks.
     */
    private int transportTicks = 0;
    private int searchCooldown = 0;
    /**
     * Set by deliverToCourt once it reaches the court manager, even if no case was created, so the
     * goal makes one delivery attempt and then ends.
     */
    private boolean deliveredToCourt = false;

    private static final int SEARCH_RADIUS = 100;
    private static final int MAX_TRANSPORT_TICKS = 2400; // 2 minutes max transport

    public TransportToCourtGoal(PoliceOfficerEntity police) {
        this.police = police;
        // MOVE and LOOK keep other goals with these flags from steering the officer while the
        // escort runs.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!police.isOnDuty() || police.level().isClientSide) return false;
        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;

        if (!(police.level() instanceof ServerLevel serverLevel)) return false;

        // While on cooldown, keep going only if a prisoner is already known
        searchCooldown--;
        // The counter is decremented on every canUse call, so while it runs the goal restarts only
        // if a prisoner and a court are still held from a previous search.
        if (searchCooldown > 0) return prisoner != null && targetCourtPos != null;
        // Reset before searching, so a search that finds nothing also waits the full cooldown.
        searchCooldown = 60; // 3 seconds between searches

        // Look for someone to transport
        prisoner = findArrestedCriminalToTransport(serverLevel);
        if (prisoner == null) return false;

        // A prisoner without a reachable court still counts as a failed search; prisoner stays
        // set, but the cooldown calls return false while targetCourtPos is null.
        targetCourtPos = findNearestCourt(serverLevel);
        return targetCourtPos != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (police.isSleeping()) return false;
        if (police.shouldStopWorking()) return false;
        if (police.shouldYieldForNeeds()) return false;
        // A null prisoner here means tick dropped it as escaped, which ends the goal on the next
        // check.
        return prisoner != null && prisoner.isAlive()
            && targetCourtPos != null
            && transportTicks <= MAX_TRANSPORT_TICKS
            && !deliveredToCourt;
    }

    @Override
    public void start() {
        GoalTracker.getInstance().onGoalStart(
            police.getId(), police.getName().getString(),
            "PoliceOfficerEntity", "TransportToCourtGoal",
            police.level() != null ? police.level().getGameTime() : 0);
        // Only the counters are reset; the prisoner and court chosen in canUse are kept.
        this.transportTicks = 0;
        this.deliveredToCourt = false;
        broadcastMessage("§9[Police] §f" + police.getOfficerName() + " §7is transporting a criminal to court.");
    }

    @Override
    public void tick() {
        // tick can still run after the escape branch nulls the prisoner and before
        // canContinueToUse is checked again.
        if (prisoner == null || targetCourtPos == null) return;
        transportTicks++;

        // Escort prisoner to court
        double distToPrisoner = police.distanceToSqr(prisoner);

        // Prisoner too far away counts as escaped
        if (distToPrisoner > 400) { // 20 blocks
            broadcastMessage("§c[Police] §7The prisoner escaped during court transport!");
            prisoner = null;
            return;
        }

        // Stay close to prisoner while walking to court
        if (distToPrisoner > 9) {
            NavigationCommandRouter.stop(police);
            police.getLookControl().setLookAt(prisoner);
            double dx = police.getX() - prisoner.getX();
            double dz = police.getZ() - prisoner.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Skips the nudge when the prisoner is almost straight above or below, because
            // dividing by a near-zero horizontal distance would blow up the direction.
            if (dist > 0.1) {
                double pull = Math.min(0.2, dist * 0.015);
                prisoner.setDeltaMovement(prisoner.getDeltaMovement().add(
                        (dx / dist) * pull, 0.0, (dz / dist) * pull
                ));
            }
            if (prisoner instanceof Mob mob && mob.getNavigation().isDone()) {
                NavigationCommandRouter.moveToEntity(mob, police, 1.0);
            }
            // Returning here keeps the officer from heading to the court until the prisoner is
            // back within 3 blocks.
            return;
        }

        // Move toward court
        double distToCourt = police.blockPosition().distSqr(targetCourtPos);
        // Block-position squared distance of 4 means arrival within 2 blocks.
        if (distToCourt > 4) {
            // The officer re-paths when idle, and also every 40 ticks so that a stale path gets
            // refreshed.
            if (police.getNavigation().isDone() || transportTicks % 40 == 0) {
                NavigationCommandRouter.moveToAnchor(police, targetCourtPos, 0.5);
            }
            // Keep prisoner close
            if (prisoner instanceof Mob mob && (mob.getNavigation().isDone() || transportTicks % 20 == 0)) {
                NavigationCommandRouter.moveToEntity(mob, police, 0.6);
            }
        } else {
            // At court — file the case
            deliverToCourt();
        }
    }

    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            police.getId(), "TransportToCourtGoal",
            police.level() != null ? police.level().getGameTime() : 0);
        // searchCooldown is not reset, so until the next real search canUse's cooldown branch sees
        // a null prisoner and returns false.
        this.prisoner = null;
        this.targetCourtPos = null;
        this.transportTicks = 0;
        this.deliveredToCourt = false;
        NavigationCommandRouter.stop(police);
    }

    // ---- Internal ----

    private LivingEntity findArrestedCriminalToTransport(ServerLevel serverLevel) {
        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        CityCourtManager courtManager = CityCourtManager.get(serverLevel);

        // Scans 30 blocks around the officer's box and returns the first match in list order, not
        // the closest. An entity qualifies only if it has criminal data marked as processed at a
        // station, has no pending case and is currently glowing.
        List<LivingEntity> nearbyEntities = police.level().getEntitiesOfClass(LivingEntity.class,
                police.getBoundingBox().inflate(30));
        
        for (LivingEntity entity : nearbyEntities) {
            if (entity == police) continue;

            CrimeManager.CriminalData data = crimeManager.getCriminalData(entity);
            if (data != null && data.isProcessedAtStation() && !courtManager.hasPendingCase(entity.getUUID())) {
                // Check if already glowing (arrested)
                if (entity.hasEffect(MobEffects.GLOWING)) {
                    return entity;
                }
            }
        }
        return null;
    }

    private BlockPos findNearestCourt(ServerLevel serverLevel) {
        BlockPos policePos = police.blockPosition();
        BlockPos nearestCourt = null;
        double nearestDist = Double.MAX_VALUE;

        // Nearest loaded court within the search radius
        CityCourtBlockEntity court = CityCourtBlockEntity.findNearestLoaded(
            serverLevel, policePos, SEARCH_RADIUS
        );
        if (court != null) return court.getBlockPos();

        return null;
    }

    private void deliverToCourt() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;
        if (prisoner == null || targetCourtPos == null) return;

        BlockEntity be = serverLevel.getBlockEntity(targetCourtPos);
        // If the court block is gone, the method returns without marking delivery, so the next
        // tick tries again.
        if (!(be instanceof CityCourtBlockEntity)) return;

        CityCourtManager courtManager = CityCourtManager.get(serverLevel);

        // Case already pending, nothing more to file
        if (courtManager.hasPendingCase(prisoner.getUUID())) {
            deliveredToCourt = true;
            return;
        }

        // Get crime type from crime manager
        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        CrimeManager.CriminalData data = crimeManager.getCriminalData(prisoner);
        // Crime type defaults to THEFT, which is also used when there is no data. A threat level
        // of 15 or more wins over the theft count: threat 15 with 5 thefts gives ASSAULT, threat
        // 10 with 3 thefts gives LOOTING, and threat 10 with 2 thefts stays THEFT.
        CityCourtCase.CrimeType crimeType = CityCourtCase.CrimeType.THEFT;

        if (data != null) {
            if (data.getThreatLevel() >= 15) {
                crimeType = CityCourtCase.CrimeType.ASSAULT;
            } else if (data.getTheftCount() > 2) {
                crimeType = CityCourtCase.CrimeType.LOOTING;
            }
        }

        // Used for prisoners that are neither citizens nor workers.
        String defendantName = "Criminal";
        if (prisoner instanceof CitizenEntity citizen) defendantName = citizen.getCitizenName();
        else if (prisoner instanceof BaseWorkerEntity worker) defendantName = worker.getWorkerName();

        CityCourtCase newCase = courtManager.fileCase(
            serverLevel,
            prisoner.getUUID(), prisoner.getId(), defendantName,
            crimeType,
            targetCourtPos.toShortString(), targetCourtPos
        );

        // When fileCase returns null, the bridge event and the announcement are skipped, but the
        // delivery is still marked below.
        if (newCase != null) {
            JsonObject meta = new JsonObject();
            meta.addProperty("policeUuid", police.getUUID().toString());
            meta.addProperty("policeName", police.getOfficerName());
            // The record values fall back to 0 when the prisoner has no criminal data.
            meta.addProperty("threatLevel", data == null ? 0 : data.getThreatLevel());
            meta.addProperty("theftCount", data == null ? 0 : data.getTheftCount());
            CourtJusticeBridgeV65.submitCityCaseEvent(serverLevel, "FILED", newCase, meta);
            broadcastMessage("§a[Court] §7Case filed against §c" + defendantName
                + " §7for §e" + crimeType.getDisplayName() + "§7. Awaiting trial.");
        }

        deliveredToCourt = true;
    }

    private void broadcastMessage(String message) {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;
        Component msg = Component.literal(message);
        for (ServerPlayer player : serverLevel.players()) {
            if (player.distanceTo(police) <= 64.0f) player.sendSystemMessage(msg);
        }
    }
}
