package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;

/**
 * Keeps a citizen whose job is TicketSeller behind its cinema counter during the day and greets
 * players who stand in front of it.
 */
public class TicketSellerGoal extends Goal {
    private final CitizenEntity citizen;

    private BlockPos counterPos = null;
    private BlockPos standPos = null;
    private int workingTicks = 0;
    private int customerCheckTimer = 0;
    private int greetCooldown = 0;

    // Phases de travail (journ\u00E9e)
    private static final long WORK_START_TIME = 0L;      // D\u00E9but de journ\u00E9e
    /**
     * Working hours run from tick 0 to 12000 of each day, both ends included.
     */
    private static final long WORK_END_TIME = 12000L;    // Fin de journ\u00E9e

    /**
     * This is a squared distance: 4.0 means within 2 blocks of the stand position.
     */
    private static final double ARRIVAL_DISTANCE_SQ = 4.0; // 2 blocs

    public TicketSellerGoal(CitizenEntity citizen) {
        this.citizen = citizen;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (citizen.isSleeping()) return false;
        if (citizen.shouldStopWorking()) return false;
        if (citizen.shouldYieldForNeeds()) return false;

        // V\u00E9rifier que c'est un vendeur de billets
        if (!"TicketSeller".equals(citizen.getCitizenJob())) return false;

        // V\u00E9rifier qu'il a un poste de travail assign\u00E9
        if (citizen.getJobBlockPosition() == null) return false;

        // V\u00E9rifier l'heure (tout le jour)
        if (!isWorkingHours()) return false;

        // R\u00E9cup\u00E9rer le comptoir
        this.counterPos = citizen.getJobBlockPosition();

        // V\u00E9rifier que le comptoir existe et est assign\u00E9 \u00E0 ce citoyen
        if (citizen.level() instanceof ServerLevel serverLevel) {
            BlockEntity be = serverLevel.getBlockEntity(counterPos);
            if (be instanceof CinemaCounterBlockEntity counterBE) {
                if (counterBE.getAssignedEmployeeUUID() == null) return false;
                // Only the employee recorded on the counter may staff it. A counter with no
                // assigned employee is refused.
                if (!counterBE.getAssignedEmployeeUUID().equals(citizen.getUUID())) return false;

                // Calculer la position derri\u00E8re le comptoir
                this.standPos = findPositionBehindCounter(serverLevel);
                if (standPos == null) return false;

                return true;
            }
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (citizen.isSleeping()) return false;
        if (citizen.shouldStopWorking()) return false;
        if (citizen.shouldYieldForNeeds()) return false;
        if (!"TicketSeller".equals(citizen.getCitizenJob())) return false;
        if (!isWorkingHours()) return false;
        // The counter's assignment is checked only when the goal starts, not again while it runs.
        if (counterPos == null) return false;

        return true;
    }

    @Override
    public void start() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(citizen.getId(), citizen.getName().getString(), "CitizenEntity", "TicketSellerGoal", citizen.level() != null ? citizen.level().getGameTime() : 0L);
        workingTicks = 0;
        customerCheckTimer = 0;
        greetCooldown = 0;

        // Aller vers la position derri\u00E8re le comptoir
        if (standPos != null) {
            NavigationCommandRouter.moveToIndoorWaypoint(citizen, standPos, 0.6);
        }
    }

    @Override
    public void tick() {
        // workingTicks drives the 40-tick interval for re-issuing the path request.
        workingTicks++;

        // D\u00E9cr\u00E9menter cooldown salutation
        if (greetCooldown > 0) greetCooldown--;

        if (standPos == null) {
            return;
        }

        // V\u00E9rifier si le citoyen est arriv\u00E9 \u00E0 la position derri\u00E8re le comptoir
        double distToStand = citizen.distanceToSqr(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5);

        if (distToStand > ARRIVAL_DISTANCE_SQ) {
            // Pas encore arriv\u00E9 - continuer \u00E0 avancer
            if (workingTicks % 40 == 0) {
                NavigationCommandRouter.moveToIndoorWaypoint(citizen, standPos, 0.6);
            }
        } else {
            // Arriv\u00E9 - rester debout derri\u00E8re le comptoir
            NavigationCommandRouter.stop(citizen);

            // Regarder vers le comptoir (face aux clients)
            lookAtCounter();

            // V\u00E9rifier et saluer les clients proches
            customerCheckTimer++;
            // The customer scan runs only after the citizen has arrived, once every 40 ticks.
            if (customerCheckTimer >= 40) { // Toutes les 2 secondes
                customerCheckTimer = 0;
                checkForCustomers();
            }
        }
    }

    @Override
    public void stop() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(citizen.getId(), "TicketSellerGoal",
            citizen.level() != null ? citizen.level().getGameTime() : 0L);

        NavigationCommandRouter.stop(citizen);

        workingTicks = 0;
        counterPos = null;
        standPos = null;
    }

    /**
     * V\u00E9rifie si c'est l'heure de travailler (tout le jour)
     */
    private boolean isWorkingHours() {
        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // The day time wraps every 24000 ticks, so the check repeats each in-game day.
        long dayTime = serverLevel.getDayTime() % 24000;

        // Travailler tout le jour (du lever au coucher du soleil)
        return dayTime >= WORK_START_TIME && dayTime <= WORK_END_TIME;
    }

    /**
     * Trouve la position derri\u00E8re le comptoir (opposite de la direction facing)
     */
    private BlockPos findPositionBehindCounter(ServerLevel level) {
        if (counterPos == null) return null;

        // R\u00E9cup\u00E9rer la direction faciale du comptoir
        BlockState state = level.getBlockState(counterPos);
        Direction facing;
        try {
            // getValue throws IllegalArgumentException when the block has no horizontal facing,
            // and NORTH is used instead.
            facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        } catch (IllegalArgumentException e) {
            facing = Direction.NORTH;
        }

        // Position derri\u00E8re le comptoir (opposite de la direction facing)
        BlockPos behind = counterPos.relative(facing.getOpposite());

        return behind;
    }

    /**
     * Fait regarder le citoyen vers le comptoir
     */
    private void lookAtCounter() {
        if (counterPos != null) {
            citizen.getLookControl().setLookAt(
                counterPos.getX() + 0.5,
                counterPos.getY() + 1.0,
                counterPos.getZ() + 0.5
            );
        }
    }

    /**
     * V\u00E9rifie la pr\u00E9sence de joueurs devant le comptoir et les salue
     */
    private void checkForCustomers() {
        if (!(citizen.level() instanceof ServerLevel level)) return;
        if (counterPos == null) return;
        if (greetCooldown > 0) return;

        BlockEntity be = level.getBlockEntity(counterPos);
        if (!(be instanceof CinemaCounterBlockEntity counterBE)) return;

        // D\u00E9terminer la direction faciale (devant le comptoir)
        BlockState state = level.getBlockState(counterPos);
        Direction facing;
        try {
            facing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
        } catch (IllegalArgumentException e) {
            facing = Direction.NORTH;
        }

        // Position devant le comptoir (c\u00F4t\u00E9 client)
        BlockPos frontPos = counterPos.relative(facing);
        // The detection box is the block in front of the counter grown by 1.5 on every side, a 4 x
        // 4 x 4 area.
        AABB detectionBox = new AABB(frontPos).inflate(1.5);

        // Chercher les joueurs devant le comptoir
        List<ServerPlayer> nearbyPlayers = level.getEntitiesOfClass(
            ServerPlayer.class, detectionBox);

        for (ServerPlayer player : nearbyPlayers) {
            UUID playerId = player.getUUID();

            // Si ce joueur n'a pas encore \u00E9t\u00E9 servi, le saluer
            if (!counterBE.hasActiveConversation(playerId)) {
                counterBE.greetPlayerFromCitizen(citizen, player);
                // After a greeting, further greetings are blocked for 60 ticks. This is checked at
                // the next 40-tick scan.
                greetCooldown = 60;
                break; // Un seul joueur \u00E0 la fois
            }
        }
    }
}
