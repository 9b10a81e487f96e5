/*
 * Server-side AI goal that makes a worker NPC steal food from a nearby chest or barrel when it is
 * hungry and carries no food. First, canUse checks hunger, the inventory and a crime roll from
 * CrimeManager. The roll uses the reputation of the town hall found nearby, the hunger value and
 * whether it is night, and on success canUse picks the closest chest that holds food. The goal
 * then moves the NPC there while it sneaks and waits 60 ticks beside the chest. After that,
 * completeTheft moves the food and marks, reports and broadcasts the crime. The fields
 * targetChest, isStealing, stealingTicks and cooldownTicks carry state from canUse through tick
 * and stop, and stop clears that state and arms a long cooldown.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.EnumSet;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StealFromChestGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(StealFromChestGoal.class);

    private final BaseWorkerEntity entity;
    private final Random random = new Random();

    /**
     * Set by canUse and read by every later phase; null means there is no active target, and stop
     * puts it back to null.
     */
    private BlockPos targetChest = null;
    /**
     * Counts only the ticks spent at the chest, so walking time does not shorten the 60-tick wait.
     */
    private int stealingTicks = 0;
    private boolean isStealing = false;
    /**
     * Counts down by one on each canUse call while the goal is idle, so the goal cannot start
     * until it reaches zero.
     */
    private int cooldownTicks = 0;

    private static final int SEARCH_RADIUS = 32;
    private static final int STEALING_DURATION = 60; // 3 secondes
    private static final int COOLDOWN_DURATION = 2400; // 2 minutes
    private static final double MIN_HUNGER_TO_STEAL = 40.0; // Faim minimum avant de voler

    public StealFromChestGoal(BaseWorkerEntity entity) {
        this.entity = entity;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The decrement happens only here, so a running goal never wears down its own cooldown.
        if (cooldownTicks > 0) {
            cooldownTicks--;
            return false;
        }

        if (entity.level().isClientSide) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Vérifier la faim du NPC
        float hunger = entity.getCitizenNeeds().getHunger();
        // The goal goes on only when hunger is below 40; at 40 or above it gives up without
        // setting a cooldown.
        if (hunger >= MIN_HUNGER_TO_STEAL) {
            return false; // Pas assez faim pour voler
        }

        // Vérifier si le NPC a déjà de la nourriture dans son inventaire
        if (hasFoodInInventory()) {
            return false;
        }

        // Récupérer la réputation dans la ville
        BlockPos townHallPos = findNearestTownHall();
        // When no town hall is found, a neutral 50 is passed to the crime roll.
        double reputation = 50.0;
        if (townHallPos != null) {
            CityReputationSystem repSystem = CityReputationSystem.get(serverLevel);
            reputation = repSystem.getReputation(townHallPos);
        }

        // Vérifier si le NPC devrait commettre un crime
        boolean isNight = isNightTime();
        if (!CrimeManager.shouldCommitCrime(reputation, hunger, isNight)) {
            // A failed roll sets a short 200-tick wait instead of the 2400 used after a finished
            // attempt, so the NPC rolls again soon.
            cooldownTicks = 200; // Réessayer dans 10 secondes
            return false;
        }

        // Chercher un coffre avec de la nourriture
        targetChest = findTargetChest();
        return targetChest != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (targetChest == null) {
            return false;
        }

        if (!(entity.level() instanceof ServerLevel)) {
            return false;
        }

        // Ends the goal once completeTheft has run on the tick where stealingTicks reached 60.
        if (isStealing && stealingTicks >= STEALING_DURATION) {
            return false;
        }

        // The goal ends when navigation has finished without reaching the chest, which means the
        // chest cannot be reached.
        if (!isStealing && !NavigationCommandRouter.isInProgress(entity)
                && !NavigationCommandRouter.isAtInteraction(entity, targetChest)) {
            return false;
        }

        // Vérifier que le coffre existe toujours
        BlockEntity te = entity.level().getBlockEntity(targetChest);
        // If the chest or barrel is broken or replaced during the approach or the wait, the goal
        // stops before any theft.
        if (!(te instanceof ChestBlockEntity) && !(te instanceof BarrelBlockEntity)) {
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        LOGGER.info("Citizen {} starting to steal from chest at {}", entity.getId(), targetChest);
        stealingTicks = 0;
        isStealing = false;

        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(
            entity.getId(), entity.getWorkerName(), entity.getClass().getSimpleName(),
            "StealFromChestGoal", entity.level() != null ? entity.level().getGameTime() : 0L);

        // Signaler au CrimeManager que ce citoyen commet un crime
        if (entity.level() instanceof ServerLevel serverLevel) {
            // This flag is set here and cleared in stop, so CrimeManager sees the NPC as
            // committing a crime for exactly as long as the goal runs.
            CrimeManager crimeManager = CrimeManager.get(serverLevel);
            CrimeManager.CriminalData data = crimeManager.getCriminalData(entity);
            if (data != null) {
                data.setCurrentlyCommittingCrime(true);
                data.setLastCrimeLocation(targetChest);
                crimeManager.setDirty();
            }
        }
    }

    @Override
    public void tick() {
        if (targetChest == null) {
            return;
        }

        // The move command is sent again on every tick until the NPC is at the interaction spot,
        // at speed 0.5 while crouched.
        if (!NavigationCommandRouter.isAtInteraction(entity, targetChest)) {
            // Aller vers le coffre
            NavigationCommandRouter.moveToInteraction(entity, targetChest, 0.5);
            entity.setShiftKeyDown(true); // Se cacher
        } else {
            // Arrêter la navigation
            NavigationCommandRouter.stop(entity);
            entity.setShiftKeyDown(false);

            // The look target is set only once, on the first tick at the chest.
            if (!isStealing) {
                isStealing = true;
                // Regarder le coffre
                entity.getLookControl().setLookAt(
                    targetChest.getX() + 0.5,
                    targetChest.getY() + 0.5,
                    targetChest.getZ() + 0.5
                );
            }

            stealingTicks++;

            // Animation de vol (utiliser ACTION comme travail)
            if (entity instanceof com.fenravan.iv.world.entity.CitizenEntity citizen) {
                // Work state 1 plays the work animation during the wait, and stop sets it back to
                // 0.
                citizen.setWorkState(1); // ACTION = animation de travail
            }

            // Tenter de voler à la fin
            if (stealingTicks >= STEALING_DURATION) {
                completeTheft();
            }
        }
    }

    @Override
    public void stop() {
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(
            entity.getId(), "StealFromChestGoal",
            entity.level() != null ? entity.level().getGameTime() : 0L);

        // Every way out of the goal ends here, including a chest that cannot be reached, so even
        // an attempt that stole nothing leaves a 2400-tick cooldown.
        NavigationCommandRouter.stop(entity);

        // Arrêter l'action
        if (entity instanceof com.fenravan.iv.world.entity.CitizenEntity citizen) {
            citizen.setWorkState(0); // IDLE
        }
        entity.setShiftKeyDown(false);

        // Réinitialiser le CrimeManager
        if (entity.level() instanceof ServerLevel serverLevel) {
            CrimeManager crimeManager = CrimeManager.get(serverLevel);
            CrimeManager.CriminalData data = crimeManager.getCriminalData(entity);
            if (data != null) {
                data.setCurrentlyCommittingCrime(false);
                crimeManager.setDirty();
            }
        }

        targetChest = null;
        isStealing = false;
        stealingTicks = 0;
        cooldownTicks = COOLDOWN_DURATION;
    }

    private void completeTheft() {
        if (!(entity.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // The block is checked again here because it may have changed during the 60-tick wait.
        BlockEntity te = serverLevel.getBlockEntity(targetChest);
        Container container = null;

        if (te instanceof ChestBlockEntity chest) {
            container = chest; // ChestBlockEntity implements Container
        } else if (te instanceof BarrelBlockEntity barrel) {
            container = barrel; // BarrelBlockEntity implements Container
        }

        if (container == null) {
            return;
        }

        // Voler la nourriture
        int stolenCount = 0;
        // The limit of 5 is only checked before each slot, so the total can go over it: slots
        // holding 3, 1 and 3 food items give 3, then 4, then 7 taken before the loop stops.
        for (int i = 0; i < container.getContainerSize() && stolenCount < 5; i++) {
            ItemStack stack = container.getItem(i);
            if (CitizenNeeds.isFood(stack)) {
                // Voler une quantité limitée (1-3 items)
                int toTake = Math.min(3, stack.getCount());
                ItemStack stolen = stack.copy();
                stolen.setCount(toTake);

                // Ajouter à l'inventaire
                entity.addToInventory(stolen);

                // Retirer du coffre
                stack.shrink(toTake);
                // Writing the shrunken stack back lets the container record the change; a stack
                // shrunk to zero leaves the slot empty.
                container.setItem(i, stack);

                stolenCount += toTake;
                LOGGER.info("Citizen {} stole {} x{}", entity.getId(), stolen.getItem(), toTake);
            }
        }

        // A chest that no longer holds food gives zero stolen items, so no crime, reputation loss
        // or broadcast happens.
        if (stolenCount > 0) {
            // Marquer comme criminel et enregistrer le vol
            CrimeManager crimeManager = CrimeManager.get(serverLevel);
            // The town hall may be null here and is passed on to reportCrime as it is.
            BlockPos townHallPos = findNearestTownHall();

            crimeManager.markAsCriminal(entity, CrimeManager.CrimeType.THEFT);
            crimeManager.reportCrime(serverLevel, CrimeManager.CrimeType.THEFT, targetChest, entity, townHallPos);

            // Réduire la réputation
            if (townHallPos != null) {
                CityReputationSystem repSystem = CityReputationSystem.get(serverLevel);
                repSystem.modifyReputation(townHallPos, -2.0); // -2 pour vol
            }

            // Broadcaster à la police
            String criminalName = entity.getWorkerName();
            if (entity instanceof com.fenravan.iv.world.entity.CitizenEntity citizen) {
                criminalName = citizen.getCitizenName();
            }
            PoliceBroadcastManager.broadcast(serverLevel, entity,
                PoliceBroadcastManager.PoliceMessage.CRIME_DETECTED, criminalName);

            LOGGER.info("Crime reported: Citizen {} stole {} items from chest at {}",
                entity.getId(), stolenCount, targetChest);
        }
    }

    /**
     * Scans a box 65 blocks wide on x and z and 9 blocks tall around the NPC, which is 38025
     * positions. Positions closer than 10 blocks to home are skipped, and the chest or barrel with
     * food at the smallest squared distance wins, with the first one found kept on a tie.
     */
    private BlockPos findTargetChest() {
        BlockPos homePos = entity.getHome();
        BlockPos entityPos = entity.blockPosition();

        BlockPos bestChest = null;
        double bestDist = Double.MAX_VALUE;

        // Générique: autour du worker (skip si près du home)
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    BlockPos checkPos = entityPos.offset(dx, dy, dz);

                    // V\u00E9rifier que ce n'est pas proche du home
                    if (homePos != null && checkPos.closerThan(homePos, 10.0)) {
                        continue;
                    }

                    // V\u00E9rifier que c'est un coffre avec de la nourriture
                    BlockEntity te = entity.level().getBlockEntity(checkPos);
                    if (te instanceof ChestBlockEntity || te instanceof BarrelBlockEntity) {
                        Container container = (Container) te;
                        if (hasFood(container)) {
                            double dist = checkPos.distSqr(entityPos);
                            if (dist < bestDist) {
                                bestDist = dist;
                                bestChest = checkPos.immutable();
                            }
                        }
                    }
                }
            }
        }

        return bestChest;
    }

    private boolean hasFood(Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (CitizenNeeds.isFood(stack)) {
                return true;
            }
        }
        return false;
    }

    private boolean hasFoodInInventory() {
        // A missing inventory counts as having no food, so the theft checks still go on.
        SimpleContainer inventory = entity.getInventory();
        if (inventory == null) {
            return false;
        }

        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (CitizenNeeds.isFood(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Trouve la Town Hall la plus proche si elle existe
     * @return Position de la Town Hall ou null si aucune trouv\u00E9e
     */
    private net.minecraft.core.BlockPos findNearestTownHall() {
        // Returns the first town hall block entity found within 100 blocks on x and z and 10 on y,
        // scanning chunk columns by x and then by z. It returns null when none is found.
        net.minecraft.core.BlockPos entityPos = entity.blockPosition();
        int searchRadius = 100;
        // The block entities of every loaded chunk overlapping the box (x and z within 100, y
        // within 10) are checked.
        for (int cx = (entityPos.getX() - searchRadius) >> 4; cx <= (entityPos.getX() + searchRadius) >> 4; cx++) {
            // Shifting by 4 turns block coordinates into chunk coordinates; at x = 5 the range
            // runs from chunk (5-100)>>4 = -6 to 105>>4 = 6.
            for (int cz = (entityPos.getZ() - searchRadius) >> 4; cz <= (entityPos.getZ() + searchRadius) >> 4; cz++) {
                try {
                    // Unloaded chunks are skipped, so the search does not load chunks.
                    if (!entity.level().hasChunk(cx, cz)) continue;
                    for (net.minecraft.world.level.block.entity.BlockEntity be : entity.level().getChunk(cx, cz).getBlockEntities().values()) {
                        net.minecraft.core.BlockPos checkPos = be.getBlockPos();
                        if (be instanceof com.fenravan.iv.world.level.block.entity.TownHallBlockEntity
                                && Math.abs(checkPos.getX() - entityPos.getX()) <= searchRadius
                                && Math.abs(checkPos.getY() - entityPos.getY()) <= 10
                                && Math.abs(checkPos.getZ() - entityPos.getZ()) <= searchRadius) {
                            return checkPos;
                        }
                    }
                } catch (Exception e) {
                    // Ignorer
                }
            }
        }
        return null;
    }

    private boolean isNightTime() {
        if (entity.level() == null) {
            return false;
        }
        // The modulo keeps the day cycle within 0 to 23999, so night here is 13000 through 22999.
        long dayTime = entity.level().getDayTime() % 24000;
        // Nuit : 13000 à 23000
        return dayTime >= 13000 && dayTime < 23000;
    }
}
