package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.EnumSet;
import java.util.Random;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VandalismGoal — entities can vandalize the city.
 *
 * <p>The entity will break soft blocks (grass, flowers, fences, lanterns, crops, etc.)
 * near itself.
 *
 * <h3>Trigger</h3>
 * <ul>
 *   <li>Reputation at the nearest town hall is below 15 (50 is assumed when none is found)</li>
 *   <li>A soft block lies within the search area</li>
 * </ul>
 *
 * <h3>Reporting</h3>
 * On completion (or abort), a vandalism crime is reported to CrimeManager,
 * the town hall's reputation is lowered and the police are notified.
 */
public class VandalismGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(VandalismGoal.class);

    /**
     * Ticks the goal stays off after each run, counted down by one per canUse call; 6000 calls is
     * five minutes at 20 calls a second.
     */
    private static final int COOLDOWN = 6000;
    /** Reputation below this triggers vandalism. */
    private static final double REP_THRESHOLD = 15.0;
    /**
     * Ticks the entity must spend in reach of the block before it breaks; 40 ticks is two seconds.
     */
    private static final int BREAK_TICKS = 40;
    private static final int SEARCH_RADIUS = 12;

    /** Soft blocks that entities can "vandalize". */
    private static final Set<Block> SOFT_BLOCKS = Set.of(
            Blocks.SHORT_GRASS,
            Blocks.TALL_GRASS,
            Blocks.DANDELION,
            Blocks.POPPY,
            Blocks.BLUE_ORCHID,
            Blocks.ALLIUM,
            Blocks.AZURE_BLUET,
            Blocks.RED_TULIP,
            Blocks.ORANGE_TULIP,
            Blocks.WHITE_TULIP,
            Blocks.PINK_TULIP,
            Blocks.OXEYE_DAISY,
            Blocks.CORNFLOWER,
            Blocks.LILY_OF_THE_VALLEY,
            Blocks.OAK_FENCE,
            Blocks.DARK_OAK_FENCE,
            Blocks.BIRCH_FENCE,
            Blocks.SPRUCE_FENCE,
            Blocks.JUNGLE_FENCE,
            Blocks.ACACIA_FENCE,
            Blocks.LANTERN,
            Blocks.SOUL_LANTERN,
            Blocks.FLOWER_POT,
            Blocks.POTTED_DANDELION,
            Blocks.POTTED_POPPY,
            Blocks.WHEAT,
            Blocks.CARROTS,
            Blocks.POTATOES
    );

    private final BaseWorkerEntity entity;
    private final Random random = new Random();

    private BlockPos targetBlock = null;
    private int breakProgress = 0;
    private int cooldownTicks = 0;
    private boolean crimeReported = false;

    public VandalismGoal(BaseWorkerEntity entity) {
        this.entity = entity;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The cooldown only counts down while the goal is being polled, so it lasts a number of
        // canUse calls rather than wall-clock time.
        if (cooldownTicks > 0) { cooldownTicks--; return false; }
        if (entity.level().isClientSide) return false;

        if (entity.level() instanceof ServerLevel sl) {
            // Check reputation at the nearest town hall
            BlockPos th = findNearestTownHall();
            // With no town hall in range, 50 is used, which is above the threshold, so entities
            // far from any town hall never vandalize.
            double rep = (th != null)
                    ? CityReputationSystem.get(sl).getReputation(th)
                    : 50.0;

            if (rep >= REP_THRESHOLD) return false;

            // The target is chosen here and kept until stop, so start and tick rely on it being
            // set.
            targetBlock = findSoftBlock();
            return targetBlock != null;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (targetBlock == null) return false;
        // Once progress reaches the limit the goal ends, so stop runs straight after the break.
        if (breakProgress >= BREAK_TICKS) return false;
        Block current = entity.level().getBlockState(targetBlock).getBlock();
        // The goal ends if the block was removed or replaced by something not on the list.
        return SOFT_BLOCKS.contains(current);
    }

    @Override
    public void start() {
        breakProgress = 0;
        crimeReported = false;
        LOGGER.debug("CitizenEntity {} starting vandalism at {}", entity.getId(), targetBlock);
    }

    @Override
    public void tick() {
        if (targetBlock == null) return;

        if (!NavigationCommandRouter.isAtInteraction(entity, targetBlock)) {
            NavigationCommandRouter.moveToInteraction(entity, targetBlock, 0.8);
        } else {
            NavigationCommandRouter.stop(entity);
            entity.getLookControl().setLookAt(
                    targetBlock.getX() + 0.5,
                    targetBlock.getY() + 0.5,
                    targetBlock.getZ() + 0.5);

            breakProgress++;

            // Break the block once the break progress is complete
            if (breakProgress >= BREAK_TICKS && entity.level() instanceof ServerLevel sl) {
                // Passing false means the block drops no items.
                sl.destroyBlock(targetBlock, false);
                reportCrime(sl);
            }
        }
    }

    @Override
    public void stop() {
        cooldownTicks = COOLDOWN;
        // The crime is also reported when the goal is cut short, so even an unfinished attempt
        // counts against the entity.
        if (!crimeReported && entity.level() instanceof ServerLevel sl) {
            reportCrime(sl);
        }
        NavigationCommandRouter.stop(entity);
        targetBlock = null;
        breakProgress = 0;
    }

    private void reportCrime(ServerLevel sl) {
        // Both tick and stop can reach this, so the flag keeps one attempt to a single report.
        if (crimeReported) return;
        crimeReported = true;

        CrimeManager cm = CrimeManager.get(sl);
        // The same search as canUse, so it may return null; the crime is still reported
        // with no town hall.
        BlockPos th = findNearestTownHall();
        cm.markAsCriminal(entity, CrimeManager.CrimeType.VANDALISM);
        cm.reportCrime(sl, CrimeManager.CrimeType.VANDALISM, entity.blockPosition(), entity, th);

        if (th != null) {
            CityReputationSystem.get(sl).modifyReputation(th, -2.0);
        }

        String name = (entity instanceof CitizenEntity c)
                ? c.getCitizenName() : entity.getWorkerName();
        PoliceBroadcastManager.broadcast(sl, entity,
                PoliceBroadcastManager.PoliceMessage.CRIME_DETECTED, name);

        // targetBlock is still set here because stop clears it only after this call.
        LOGGER.info("VandalismGoal: citizen {} vandalism reported at {}",
                entity.getId(), targetBlock);
    }

    /** Search for the closest soft block around the entity */
    private BlockPos findSoftBlock() {
        BlockPos entityPos = entity.blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // Search the area around the entity for soft blocks that can be vandalized
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            // The vertical range is 7 layers against 25 on each horizontal axis: 25*7*25 = 4375
            // positions per search.
            for (int dy = -3; dy <= 3; dy++)
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    BlockPos check = entityPos.offset(dx, dy, dz);
                    if (!entity.level().isLoaded(check)) continue;

                    Block block = entity.level().getBlockState(check).getBlock();
                    if (SOFT_BLOCKS.contains(block)) {
                        double dist = check.distSqr(entityPos);
                        if (dist < bestDist) {
                            bestDist = dist;
                            // The position is copied with immutable so the stored target cannot
                            // change through a shared mutable position.
                            best = check.immutable();
                        }
                    }
                }
        }
        return best;
    }

    /** Find a nearby town hall by scanning the block entities of loaded chunks in range */
    private BlockPos findNearestTownHall() {
        BlockPos entityPos = entity.blockPosition();
        // Every loaded chunk within the radius is scanned for town hall block entities lying up to
        // 10 blocks above or below the entity.
        int searchRadius = 100;

        // Search for town hall blocks within radius
        for (int cx = (entityPos.getX() - searchRadius) >> 4; cx <= (entityPos.getX() + searchRadius) >> 4; cx++) {
            for (int cz = (entityPos.getZ() - searchRadius) >> 4; cz <= (entityPos.getZ() + searchRadius) >> 4; cz++) {
                try {
                    if (!entity.level().hasChunk(cx, cz)) continue;
                    LevelChunk chunk = entity.level().getChunk(cx, cz);
                    for (BlockEntity be : chunk.getBlockEntities().values()) {
                        BlockPos checkPos = be.getBlockPos();
                        if (be instanceof TownHallBlockEntity
                                && Math.abs(checkPos.getX() - entityPos.getX()) <= searchRadius
                                && Math.abs(checkPos.getY() - entityPos.getY()) <= 10
                                && Math.abs(checkPos.getZ() - entityPos.getZ()) <= searchRadius) {
                            // The first hit is returned, not the closest one.
                            return checkPos;
                        }
                    }
                } catch (Exception e) {
                    // Block entity check failed, continue searching
                }
            }
        }
        return null; // No town hall found nearby
    }
}
