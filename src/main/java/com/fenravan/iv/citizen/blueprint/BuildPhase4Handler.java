package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.pathfinding.EntryPointRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phase 4 Build Handler - places the blocks of the BuildPlanner's current blueprint
 */
public class BuildPhase4Handler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhase4Handler.class);

    private final CitizenEntity citizen;
    private final PathfinderMob entity;
    private final ServerLevel level;
    private final BuildPlanner planner;
    private final BlockPlacementExecutor placementExecutor;
    private final BuildProgressTracker progressTracker;

    /**
     * The loop also handles larger values, but the first null or unowned block ends the whole
     * tick.
     */
    private static final int BLOCKS_PER_TICK = 1; // One block per tick
    private int failedPlacementCount = 0;
    private static final int MAX_FAILURES = 5;

    public BuildPhase4Handler(CitizenEntity citizen, ServerLevel level, BuildPlanner planner) {
        this.citizen = citizen;
        this.entity = citizen;
        this.level = level;
        this.planner = planner;
        this.placementExecutor = new BlockPlacementExecutor(citizen, level);
        this.progressTracker = new BuildProgressTracker(citizen, planner);
    }

    /** Constructor for a plain PathfinderMob; blocks are set directly, without progress tracking */
    public BuildPhase4Handler(PathfinderMob entity, ServerLevel level, BuildPlanner planner) {
        this.citizen = null;
        this.entity = entity;
        this.level = level;
        this.planner = planner;
        this.placementExecutor = null;
        this.progressTracker = null;
    }

    /**
     * Called each tick while in BUILD phase
     * @return true if build is complete
     */
    public boolean tick() {
        String entityName = citizen != null ? citizen.getCitizenName() : entity.getName().getString();

        BuildBlueprint blueprint = planner.getCurrentBlueprint();
        if (blueprint == null) {
            LOGGER.warn("[{}] No blueprint to build!", entityName);
            return true;
        }

        if (blueprint.isCompleted()) {
            LOGGER.info("[{}] Blueprint '{}' already completed", entityName, blueprint.getName());
            return true;
        }

        // Place blocks
        boolean placedAny = false;
        for (int i = 0; i < BLOCKS_PER_TICK; i++) {
            BuildBlockEntry nextBlock = planner.getNextBlockToPlace();

            if (nextBlock == null) {
                LOGGER.info("[{}] No more blocks to place", entityName);
                return true; // Build complete
            }

            // Check if we can build at this location (chunk ownership)
            if (!canBuildAt(nextBlock.getPosition())) {
                LOGGER.warn("[{}] Cannot build at {} - chunk not owned!", entityName, nextBlock.getPosition());
                if (citizen != null) {
                    citizen.sendMessage("§cKann nicht bauen - Chunk nicht gekauft!");
                }
                // An owned foreign chunk ends the build phase instead of skipping the block, so
                // the remaining blocks stay unplaced.
                return true;
            }

            // Place the block
            boolean placed = false;
            if (placementExecutor != null) {
                placed = placementExecutor.tick(nextBlock);
            } else {
                // Fallback for a plain PathfinderMob
                // Use setBlock with flags=3: notify neighbors + trigger block updates
                // so fences connect, stairs update, and wall torches attach correctly.
                int flags = 3;
                placed = level.setBlock(nextBlock.getPosition(), nextBlock.getBlockState(), flags);
            }

            if (placed) {
                // Resets the failure streak; only consecutive failures are counted.
                planner.markBlockPlaced(nextBlock.getPosition());
                failedPlacementCount = 0;
                placedAny = true;

                // Notify the home entity about the newly placed block while the build
                // is in progress. This enables incremental discovery.
                BlockPos anchor = planner.getBuildingAnchor();
                if (anchor != null) {
                    notifyHomeEntityOfFeature(anchor, nextBlock);
                }

                // Register entry points when doors are placed during the build.
                registerEntryPointIfDoor(nextBlock);

                if (progressTracker != null) {
                    progressTracker.update();
                }
            }
        }

        // If no blocks were placed this tick, count it as a failure. A citizen's placement
        // executor walks to the block first and skips it on its own timeout.
        if (!placedAny && placementExecutor == null && planner.getNextBlockToPlace() != null) {
            failedPlacementCount++;
            if (failedPlacementCount >= MAX_FAILURES) {
                BuildBlockEntry skipBlock = planner.getNextBlockToPlace();
                if (skipBlock != null) {
                    LOGGER.warn("[{}] Skipping unreachable block at {} after {} failures",
                            entityName, skipBlock.getPosition(), failedPlacementCount);
                    planner.markBlockPlaced(skipBlock.getPosition()); // Skip it
                    if (placementExecutor != null) {
                        placementExecutor.reset();
                    }
                }
                failedPlacementCount = 0;
            }
        }

        return false; // Build not yet complete
    }

    public float getProgress() {
        BuildBlueprint blueprint = planner.getCurrentBlueprint();
        return blueprint == null ? 0.0f : blueprint.getProgress();
    }

    public String getProgressString() {
        return progressTracker != null ? progressTracker.getProgressString() : String.valueOf(getProgress());
    }

    public void reset() {
        if (placementExecutor != null) {
            placementExecutor.reset();
        }
        if (progressTracker != null) {
            progressTracker.reset();
        }
        failedPlacementCount = 0;
    }

    /**
     * Chunks with no owner are open to everyone. A builder whose owner cannot be determined is
     * always refused, even in unowned chunks.
     */
    private boolean canBuildAt(BlockPos pos) {
        UUID ownerUUID = null;

        if (citizen != null && citizen.getOwnerUUID() != null) {
            ownerUUID = citizen.getOwnerUUID();
        } else if (entity instanceof RentalCitizenEntity rentalCitizen) {
            ownerUUID = rentalCitizen.getOwnerUUID();
        }

        if (ownerUUID == null) {
            LOGGER.warn("Cannot determine owner for build permission check");
            return false;
        }

        ChunkPos chunkPos = new ChunkPos(pos);
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);

        if (chunkOwner == null) {
            return true; // Unowned chunks = free building
        }

        if (!chunkOwner.equals(ownerUUID)) {
            LOGGER.warn("Build denied at {} - chunk {} not owned by {}", pos, chunkPos, ownerUUID);
            return false;
        }

        return true;
    }

    /**
     * Registers an entry point when a door block is placed during building.
     */
    private void registerEntryPointIfDoor(BuildBlockEntry block) {
        if (block == null) return;

        BlockState state = block.getBlockState();
        if (!EntryPointRegistry.isEntryPointBlock(state)) return;

        // Find the home position for this building via the planner's anchor position
        BlockPos anchor = planner.getBuildingAnchor();
        if (anchor == null) {
            // Fallback: scan for a home block entity near the door position
            anchor = findBuildingHomeEntity(block.getPosition());
            if (anchor == null) return;
        }

        EntryPointRegistry.EntryPoint entry =
                EntryPointRegistry.createFromBlock(state, block.getPosition(), level);
        EntryPointRegistry.get(level).register(anchor, entry);

        // Also notify the home entity for immediate feature discovery
        notifyHomeEntityOfFeature(anchor, block);

        LOGGER.debug("[PHASE4] Registered entry point {} ({}) for building at {}",
                block.getPosition(), entry.type(), anchor);
    }

    /**
     * Passes a placed block to the VillagersHomeBlockEntity at the anchor
     * for incremental feature discovery.
     */
    private void notifyHomeEntityOfFeature(BlockPos anchor, BuildBlockEntry block) {
        if (anchor == null || block == null) return;

        BlockEntity be = level.getBlockEntity(anchor);
        if (be instanceof VillagersHomeBlockEntity home) {
            home.registerFeatureFromBuilder(block.getPosition(), block.getBlockState());
        }
    }

    /**
     * Scans in steps of 3 blocks for the nearest VillagersHomeBlockEntity within
     * 30 blocks horizontally and from 5 below to 15 above the given position.
     */
    private BlockPos findBuildingHomeEntity(BlockPos nearPos) {
        int radius = 30;
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx += 3) {
            for (int dz = -radius; dz <= radius; dz += 3) {
                for (int dy = -5; dy <= 15; dy += 3) {
                    BlockPos checkPos = nearPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    BlockEntity be = level.getBlockEntity(checkPos);
                    if (be instanceof VillagersHomeBlockEntity) {
                        double dist = checkPos.distSqr(nearPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }
        return nearest;
    }
}
