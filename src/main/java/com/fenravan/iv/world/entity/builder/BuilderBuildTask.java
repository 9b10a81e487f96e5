package com.fenravan.iv.world.entity.builder;

import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.util.InventoryUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuilderBuildTask {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuilderBuildTask.class);

    private final BuildBlueprint blueprint;
    private final BlockPos buildersHutPos;
    private final ServerLevel level;
    private final String taskName;

    private TaskState state = TaskState.IDLE;
    private int currentBlockIndex = 0;
    private List<BuildBlockEntry> blocksToPlace;
    private List<BlockPos> blocksToRemove;
    private final Map<BlockPos, BlockState> expectedRemovalStates =
        new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> strictOriginalStates =
        new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> strictTargetStates =
        new LinkedHashMap<>();
    private final Set<BlockPos> changedPositions = new LinkedHashSet<>();
    private final Map<BlockPos, ItemStack> consumedUpgradeMaterials =
        new LinkedHashMap<>();
    private final List<ItemStack> upgradeSalvage = new ArrayList<>();
    private boolean strictUpgrade = false;
    private String failureReason = null;

    public enum TaskState {
        IDLE,
        FETCHING_MATERIALS,
        MOVING_TO_BUILD_SITE,
        REMOVING_OLD_BLOCKS,
        PLACING_LADDERS,
        CLIMBING_UP,
        PLACING_NEW_BLOCKS,
        CLIMBING_DOWN,
        REMOVING_LADDERS,
        COMPLETED,
        FAILED
    }

    // Current working state
    private BlockPos currentTargetPos = null;
    private ItemStack requiredMaterial = ItemStack.EMPTY;
    private TaskState resumeStateAfterFetch = TaskState.PLACING_NEW_BLOCKS;
    private final List<BlockPos> placedLadders = new ArrayList<>();
    private final Set<BlockPos> borrowedLadders = new LinkedHashSet<>();
    private BlockPos activeLadderColumn = null;
    private int activeLadderBaseY = Integer.MIN_VALUE;
    private boolean needsLadder = false;
    private boolean removalSorted = false;
    private java.util.UUID playerUUID = null;  // Player who ordered this build (for notifications)
    private long materialWaitingStartTime = 0;  // Timestamp when material waiting started
    private static final long MATERIAL_WAIT_TIMEOUT = 5 * 60 * 1000;  // 5 minutes in milliseconds
    private static final long NOTIFICATION_INTERVAL = 30 * 1000;  // Send notification every 30 seconds
    // Strict build policy: exact blocks only. Missing material stops the task instead
    // of substituting another block.
    private static final boolean ALLOW_MATERIAL_SUBSTITUTION = false;
    private long lastNotificationTime = 0;  // Track when we last sent notification

    private MaterialPriorityManager priorityManager = null;

    // Entity reference for physics manipulation during climbing
    private PathfinderMob builderEntity = null;

    public void setBuilderEntity(PathfinderMob entity) {
        this.builderEntity = entity;
    }

    public BuilderBuildTask(BuildBlueprint blueprint, BlockPos buildersHutPos, ServerLevel level, String taskName) {
        this.blueprint = blueprint;
        this.buildersHutPos = buildersHutPos;
        this.level = level;
        this.taskName = taskName;
        this.blocksToPlace = new ArrayList<>(blueprint.getBlocksInExecutionOrder());
        this.blocksToRemove = new ArrayList<>();
    }

    /**
     * Constructor with old blueprint for removal calculation
     *
     * @param newBlueprint The new blueprint to build
     * @param oldBlueprint The old blueprint to remove (can be null for new place)
     * @param buildersHutPos Position of the builder's hut for material fetching
     * @param level Server level
     * @param taskName Descriptive name for the task
     */
    public BuilderBuildTask(BuildBlueprint newBlueprint, BuildBlueprint oldBlueprint, BlockPos buildersHutPos, ServerLevel level, String taskName) {
        this.blueprint = newBlueprint;
        this.buildersHutPos = buildersHutPos;
        this.level = level;
        this.taskName = taskName;
        this.blocksToPlace = new ArrayList<>(newBlueprint.getBlocksInExecutionOrder());
        this.blocksToRemove = new ArrayList<>();

        // Compare old and new blueprints to find blocks to remove
        if (oldBlueprint != null) {
            // Any old position that does not reappear with the same state in the new blueprint is
            // demolished, including ones that change state; the loop is O(old x new).
            for (BuildBlockEntry oldEntry : oldBlueprint.getBlocksInExecutionOrder()) {
                boolean foundInNew = false;
                for (BuildBlockEntry newEntry : newBlueprint.getBlocksInExecutionOrder()) {
                    if (oldEntry.getPosition().equals(newEntry.getPosition()) &&
                        oldEntry.getBlockState().equals(newEntry.getBlockState())) {
                        foundInNew = true;
                        break;
                    }
                }

                if (!foundInNew) {
                    blocksToRemove.add(oldEntry.getPosition());
                    LOGGER.debug("Marked block for removal at {}", oldEntry.getPosition());
                }
            }
        }

        LOGGER.info("BuilderBuildTask created with {} blocks to place and {} blocks to remove",
            blocksToPlace.size(), blocksToRemove.size());
    }

    /**
     * Switches to strict mode: removals and placements come only from the plan, every position is
     * checked against snapshots, and consumed material is tracked for refunds. Positions are made
     * immutable so map lookups by later BlockPos values match.
     */
    public void configureUpgradePlan(BlueprintUpgradePlan.Result plan) {
        if (plan == null || !plan.isValid()) {
            throw new IllegalArgumentException(
                "BuilderBuildTask requires a valid upgrade plan");
        }
        this.strictUpgrade = true;
        this.expectedRemovalStates.clear();
        this.strictOriginalStates.clear();
        this.strictTargetStates.clear();
        // deletePositions and deleteExpectedStates are paired by index, as are placePositions and
        // placeStates.
        for (int i = 0; i < plan.deletePositions().size(); i++) {
            expectedRemovalStates.put(plan.deletePositions().get(i).immutable(),
                plan.deleteExpectedStates().get(i));
        }
        plan.originalStates().forEach((originalPos, originalState) -> {
            // Null entries in the original-state map are skipped, so those positions accept only
            // air or replaceable blocks.
            if (originalPos == null || originalState == null) return;
            strictOriginalStates.put(originalPos.immutable(), originalState);
        });
        List<BuildBlockEntry> plannedPlacements = new ArrayList<>();
        for (int i = 0; i < plan.placePositions().size(); i++) {
            BlockPos pos = plan.placePositions().get(i).immutable();
            BlockState state = plan.placeStates().get(i);
            strictTargetStates.put(pos, state);
            plannedPlacements.add(new BuildBlockEntry(pos, state));
        }
        // The plan replaces the blueprint's placement list and restarts progress at index 0.
        this.blocksToPlace = plannedPlacements;
        this.currentBlockIndex = 0;
        MaterialAutoGenerator.generateMaterialRequests(plannedPlacements,
            buildersHutPos, level, taskName);
    }

    /**
     * Start the build task
     */
    public void start() {
        LOGGER.info("Starting build task: {}", taskName);
        state = TaskState.MOVING_TO_BUILD_SITE;
    }

    /**
     * Get the next target position that needs to be reached
     * Returns null if no navigation needed
     */
    public BlockPos getNextMoveTarget() {
        switch (state) {
            case FETCHING_MATERIALS:
                return buildersHutPos;

            case MOVING_TO_BUILD_SITE:
                // Move to first block location
                if (!blocksToPlace.isEmpty()) {
                    // Return a position NEAR the block, not ON it
                    return findStandPosition(blocksToPlace.get(0).getPosition());
                }
                return currentTargetPos == null ? null : findStandPosition(currentTargetPos);

            case REMOVING_OLD_BLOCKS:
            case PLACING_NEW_BLOCKS:
            case REMOVING_LADDERS:
                // Return a stand position near the block
                if (currentTargetPos == null) return null;
                return findStandPosition(currentTargetPos);

            default:
                return null;
        }
    }

    /**
     * Find a walkable position adjacent to the given block position.
     * The builder needs to stand NEXT TO blocks, not ON them.
     */
    private BlockPos findStandPosition(BlockPos target) {
        // If target itself is walkable (e.g., we're at ladder base), return it
        // A block still to be placed is not stood in, nor right under (it would go into the builder's body).
        boolean placing = state == TaskState.PLACING_NEW_BLOCKS || state == TaskState.MOVING_TO_BUILD_SITE;
        if (isWalkable(target) && !placing) {
            return target;
        }

        // Search in expanding radius for walkable position
        for (int radius = 1; radius <= 4; radius++) {
            BlockPos best = null;
            double bestDist = Double.MAX_VALUE;

            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = 0; dy >= -radius; dy--) { // Prefer ground level first
                        if (placing && dx == 0 && dz == 0) continue;
                        BlockPos check = target.offset(dx, dy, dz);
                        if (isWalkable(check)) {
                            double dist = check.distSqr(target);
                            if (dist < bestDist) {
                                bestDist = dist;
                                best = check;
                            }
                        }
                    }
                }
            }

            if (best != null) {
                return best;
            }
        }

        // Last resort: find ground below target
        for (int y = target.getY(); y > target.getY() - 20 && y > level.getMinBuildHeight(); y--) {
            BlockPos check = new BlockPos(target.getX(), y, target.getZ());
            if (isWalkable(check)) {
                return check;
            }
        }

        // Absolute fallback
        return this.buildersHutPos;
    }

    /**
     * Check if a position is walkable (has solid ground, air at feet and head)
     */
    private boolean isWalkable(BlockPos pos) {
        return level.getBlockState(pos.below()).isSolid()
            && (level.getBlockState(pos).isAir() || level.getBlockState(pos).canBeReplaced())
            && (level.getBlockState(pos.above()).isAir() || level.getBlockState(pos.above()).canBeReplaced());
    }

    /**
     * Check if builder has arrived at current target.
     * For block work, build a worker stand position instead of requiring the exact structure block.
     */
    public boolean hasArrivedAtTarget(BlockPos builderPos) {
        BlockPos target = getNextMoveTarget();
        if (target == null) return true;

        // For block work, always compute the stand position
        if (state == TaskState.MOVING_TO_BUILD_SITE ||
            state == TaskState.REMOVING_OLD_BLOCKS ||
            state == TaskState.PLACING_NEW_BLOCKS) {
            // Compute adjacent stand position from current working block.
            if (builderEntity != null) {
                return WorkInteractionHelper.isAtStand(builderEntity, target);
            }
            // Fallback: require exact position match
            return builderPos.equals(target);
        }

        // For everything else: within 2 blocks
        return builderPos.closerThan(target, 2.0);
    }

    /**
     * Perform the actual work for this tick
     * Returns true if task completed
     */
    public boolean tick(BlockPos builderPos, IItemHandler builderInventory) {
        // Safety net: if entity has noGravity set but we're not climbing, reset it
        if (builderEntity != null && state != TaskState.CLIMBING_UP && state != TaskState.CLIMBING_DOWN) {
            if (builderEntity.isNoGravity()) {
                builderEntity.setNoGravity(false);
                builderEntity.setDeltaMovement(0, 0, 0);
                builderEntity.fallDistance = 0.0f;
            }
        }

        switch (state) {
            case IDLE:
                return false;

            case FETCHING_MATERIALS:
                return tickFetchMaterials(builderPos, builderInventory);

            case MOVING_TO_BUILD_SITE:
                if (hasArrivedAtTarget(builderPos)) {
                    state = TaskState.REMOVING_OLD_BLOCKS;
                    LOGGER.info("Arrived at build site, starting block removal");
                }
                return false;

            case REMOVING_OLD_BLOCKS:
                return tickRemoveBlocks(builderPos, builderInventory);

            case PLACING_LADDERS:
                return tickPlaceLadders(builderPos, builderInventory);

            case CLIMBING_UP:
                return tickClimbingUp(builderPos);

            case PLACING_NEW_BLOCKS:
                return tickPlaceBlocks(builderPos, builderInventory);

            case CLIMBING_DOWN:
                return tickClimbingDown(builderPos);

            case REMOVING_LADDERS:
                return tickRemoveLadders(builderPos, builderInventory);

            case COMPLETED:
                return true;

            case FAILED:
                LOGGER.error("Build task failed: {} ({})", taskName,
                    failureReason == null ? "unspecified failure" : failureReason);
                if (builderEntity != null) {
                    builderEntity.setNoGravity(false);
                    builderEntity.setDeltaMovement(0, 0, 0);
                    builderEntity.fallDistance = 0.0f;
                }
                return true;

            default:
                return false;
        }
    }

    private boolean tickRemoveBlocks(BlockPos builderPos, IItemHandler builderInventory) {
        if (blocksToRemove.isEmpty()) {
            // All blocks removed, clean up ladders first if any
            if (!placedLadders.isEmpty()) {
                state = TaskState.REMOVING_LADDERS;
                LOGGER.info("Block removal complete, cleaning up demolition ladders...");
                return false;
            }
            state = TaskState.PLACING_NEW_BLOCKS;
            currentBlockIndex = 0;
            LOGGER.info("Block removal complete, starting block placement");
            return false;
        }

        // Sort blocks top-first for safe removal (only once)
        if (blocksToRemove.size() > 1 && !removalSorted) {
            // Highest Y first, so upper blocks are removed before the ones below them. Sorted
            // once; entries added later by addBlocksToRemove are appended unsorted.
            blocksToRemove.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
            removalSorted = true;
            LOGGER.info("Sorted {} blocks for top-down removal", blocksToRemove.size());
        }

        BlockPos removePos = blocksToRemove.get(0);
        currentTargetPos = removePos;

        // Check if we need a ladder to reach a high block
        int heightDiff = removePos.getY() - builderPos.getY();
        // More than 2 blocks above the builder needs ladders. needsLadder stops this from looping
        // back into ladder placement after the climb, and is cleared once the block is done.
        if (heightDiff > 2 && !needsLadder) {
            // Need ladder to reach
            needsLadder = true;
            state = TaskState.PLACING_LADDERS;
            LOGGER.info("Removal target {} blocks above, placing ladders...", heightDiff);
            return false;
        }

        if (!hasArrivedAtTarget(builderPos)) {
            return false;
        }

        // In strict mode every removal is checked against its snapshot before anything is
        // destroyed; a missing snapshot or a changed block fails the task with the world left as
        // it was.
        BlockState oldState = level.getBlockState(removePos);
        BlockState expectedRemoval = expectedRemovalStates.get(removePos);
        if (strictUpgrade) {
            if (expectedRemoval == null) {
                return fail("Strict upgrade has no removal snapshot for "
                    + removePos.toShortString());
            }
            if (!BlueprintStateMatcher.matches(expectedRemoval, oldState)) {
                return fail("World changed before demolition at "
                    + removePos.toShortString());
            }
        }
        if (!oldState.isAir()) {
            Block block = oldState.getBlock();

            // Strict upgrades keep drops in a salvage list that is only handed out on commit, so a
            // rolled-back upgrade does not also leave the player the demolished items.
            ItemStack drop = new ItemStack(block.asItem());
            if (!drop.isEmpty()) {
                if (strictUpgrade) {
                    upgradeSalvage.add(drop.copy());
                } else {
                    insertOrDrop(builderInventory, drop);
                }
            }

            level.destroyBlock(removePos, false);
            // destroyBlock may leave a non-air state; the task fails rather than marking the
            // position as changed.
            if (!level.getBlockState(removePos).isAir()) {
                return fail("Could not remove old blueprint block at "
                    + removePos.toShortString());
            }
            changedPositions.add(removePos.immutable());
            level.getChunkSource().blockChanged(removePos);

            LOGGER.debug("Removed block at {}", removePos);
        }

        blocksToRemove.remove(0);
        needsLadder = false;
        return false;
    }

    private boolean tickPlaceBlocks(BlockPos builderPos, IItemHandler builderInventory) {
        if (currentBlockIndex >= blocksToPlace.size()) {
            // All blocks placed, clean up ladders if any
            if (!placedLadders.isEmpty()) {
                state = TaskState.REMOVING_LADDERS;
                LOGGER.info("All blocks placed, removing ladders...");
                return false;
            }
            state = TaskState.COMPLETED;
            LOGGER.info("Build task completed: {}", taskName);
            return true;
        }

        BuildBlockEntry entry = blocksToPlace.get(currentBlockIndex);

        currentTargetPos = entry.getPosition();

        // Check if we need a ladder to reach a high block
        int heightDiff = currentTargetPos.getY() - builderPos.getY();
        // Unlike removal, placement also handles targets far below by climbing down the active
        // ladder column.
        if (Math.abs(heightDiff) > 2 && !needsLadder) {
            // Need ladder to reach
            needsLadder = true;
            if (heightDiff > 0) {
                // Target is above - need ladder up
                state = TaskState.PLACING_LADDERS;
                LOGGER.info("Block is {} blocks above, placing ladders up...", heightDiff);
            } else {
                // Target is below - need to descend
                state = TaskState.CLIMBING_DOWN;
                LOGGER.info("Block is {} blocks below, descending...", -heightDiff);
            }
            return false;
        }

        if (!hasArrivedAtTarget(builderPos)) {
            return false;
        }

        BlockState expectedState = entry.getBlockState();
        BlockState currentState = level.getBlockState(currentTargetPos);

        // A position that already matches the blueprint is skipped with no material used, so
        // resuming after a fetch or a restart does not place blocks twice.
        if (BlueprintStateMatcher.matches(expectedState, currentState)) {
            currentBlockIndex++;
            needsLadder = false;
            return false;
        }

        // Strict upgrades only overwrite air, replaceable blocks, or the exact recorded original
        // state; anything else means the world changed since the plan was made, and the task stops
        // instead of overwriting it.
        if (strictUpgrade) {
            BlockState original = strictOriginalStates.get(currentTargetPos);
            boolean allowedCurrent = currentState.isAir()
                || currentState.canBeReplaced()
                || (original != null && BlueprintStateMatcher.matches(original, currentState));
            if (!allowedCurrent) {
                return fail("World changed before placement at "
                    + currentTargetPos.toShortString());
            }
        }

        // Blueprint intentionally means air at this location.
        if (expectedState.isAir()) {
            if (!currentState.isAir()) {
                level.destroyBlock(currentTargetPos, false);
                if (!level.getBlockState(currentTargetPos).isAir()) {
                    return fail("Could not clear blueprint AIR target at "
                        + currentTargetPos.toShortString());
                }
                changedPositions.add(currentTargetPos.immutable());
                level.getChunkSource().blockChanged(currentTargetPos);
            }
            currentBlockIndex++;
            needsLadder = false;
            return false;
        }

        // A builder whose body still reaches into the block's cell steps back to its stand first
        // (the block would be placed into its own body).
        if (builderEntity != null && builderEntity.getBoundingBox().intersects(new AABB(currentTargetPos))) {
            BlockPos stand = getNextMoveTarget();
            builderEntity.getMoveControl().setWantedPosition(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5, 0.5);
            return false;
        }

        // Technical blueprint blocks are non-survival/purge aids and need no item.
        Block requiredBlock = expectedState.getBlock();
        ItemStack requiredItem = new ItemStack(requiredBlock.asItem());
        if (requiredItem.isEmpty()) {
            boolean changed = level.setBlock(currentTargetPos, expectedState, 3);
            BlockState placedState = level.getBlockState(currentTargetPos);
            if (changed && BlueprintStateMatcher.matches(expectedState, placedState)) {
                changedPositions.add(currentTargetPos.immutable());
                level.getChunkSource().blockChanged(currentTargetPos);
                currentBlockIndex++;
                needsLadder = false;
                return false;
            }
            return fail("Technical blueprint state was rejected at "
                + currentTargetPos.toShortString());
        }

        // Reserve the exact material before mutating the world.  This avoids
        // consuming multiple items in one permanent block-change batch.
        ItemStack reservedMaterial = ItemStack.EMPTY;
        for (int i = 0; i < builderInventory.getSlots(); i++) {
            ItemStack stack = builderInventory.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (!stack.is(requiredItem.getItem())) continue;
            ItemStack extracted = builderInventory.extractItem(i, 1, false);
            if (!extracted.isEmpty()) {
                reservedMaterial = extracted;
                break;
            }
        }
        if (reservedMaterial.isEmpty()) {
            requiredMaterial = requiredItem;
            resumeStateAfterFetch = TaskState.PLACING_NEW_BLOCKS;
            state = TaskState.FETCHING_MATERIALS;
            LOGGER.debug("Need to fetch material: {}", requiredItem);
            return false;
        }

        // Remove from temporary ladder list if placing over a ladder
        if (placedLadders.contains(currentTargetPos)) {
            placedLadders.remove(currentTargetPos);
        }

        // Use flags = 3 for proper block updates (3 = 1|2 = notify clients + update neighbors)
        boolean changed = level.setBlock(currentTargetPos, expectedState, 3);
        BlockState placedState = level.getBlockState(currentTargetPos);
        if (changed && BlueprintStateMatcher.matches(expectedState, placedState)) {
            // Force chunk update to ensure visual state is correct
            level.getChunkSource().blockChanged(currentTargetPos);
            changedPositions.add(currentTargetPos.immutable());
            if (strictUpgrade) {
                consumedUpgradeMaterials.put(currentTargetPos.immutable(),
                    reservedMaterial.copy());
            }

            LOGGER.debug("Placed block at {}: {}", currentTargetPos,
                expectedState.getBlock().getName().getString());
            currentBlockIndex++;
            needsLadder = false;

            // Check if we need to clean up ladders before continuing
            if (currentBlockIndex < blocksToPlace.size()) {
                BuildBlockEntry nextEntry = blocksToPlace.get(currentBlockIndex);
                BlockPos nextTarget = nextEntry.getPosition();

                // If ladders are placed and next target is far from current (Y-wise or X/Z-wise)
                // we should remove ladders before continuing
                boolean needsCleanup = !placedLadders.isEmpty() &&
                    (Math.abs(nextTarget.getY() - currentTargetPos.getY()) > 1 ||
                     nextTarget.distSqr(currentTargetPos) > 25.0); // > 5 blocks away

                if (needsCleanup) {
                    // Check if we're at Y level where ladders are
                    if (builderEntity != null && builderPos.getY() > nextTarget.getY() + 2) {
                        // Need to climb down first
                        state = TaskState.CLIMBING_DOWN;
                    } else {
                        // Can remove ladders while at current position
                        state = TaskState.REMOVING_LADDERS;
                    }
                }
            }

            return false;
        }

        // Placement was rejected: the reserved item goes back into the builder inventory slot by
        // slot, and any remainder is dropped at the entity. Strict upgrades fail here; other
        // builds return false and retry the same index next tick.
        ItemStack refund = reservedMaterial.copy();
        for (int i = 0; i < builderInventory.getSlots() && !refund.isEmpty(); i++) {
            refund = builderInventory.insertItem(i, refund, false);
        }
        if (!refund.isEmpty() && builderEntity != null) {
            builderEntity.spawnAtLocation(refund);
        }
        String mismatch = BlueprintStateMatcher.describeMismatch(expectedState, placedState);
        LOGGER.warn("Blueprint placement rejected at {}: {}", currentTargetPos, mismatch);
        return strictUpgrade
            ? fail("Blueprint placement rejected at "
                + currentTargetPos.toShortString() + ": " + mismatch)
            : false;
    }

    private boolean tickPlaceLadders(BlockPos builderPos, IItemHandler builderInventory) {
        if (currentTargetPos == null) {
            state = TaskState.PLACING_NEW_BLOCKS;
            return false;
        }

        int targetY = currentTargetPos.getY();
        // The column and base Y are fixed on first use and kept until all scaffold is removed, so
        // later ticks extend the same column.
        if (activeLadderColumn == null) {
            activeLadderColumn = findBestLadderColumn(currentTargetPos);
            activeLadderBaseY = builderPos.getY();
        }
        if (activeLadderColumn == null) {
            return fail("No safe ladder column found for "
                + currentTargetPos.toShortString());
        }

        // Count how many ladders we've placed this tick
        int laddersPlacedThisTick = 0;
        // At most three ladders per tick; returning early resumes the loop next tick, and rungs
        // already present are skipped.
        int maxLaddersPerTick = 3;

        // Place one temporary ladder per missing block up the route. A ladder's
        // support face is the vertical wall it uses for climbing.
        for (int y = activeLadderBaseY + 1; y <= targetY; y++) {
            if (laddersPlacedThisTick >= maxLaddersPerTick) {
                return false;
            }

            BlockPos ladderPos = new BlockPos(activeLadderColumn.getX(), y, activeLadderColumn.getZ());
            BlockState currentState = level.getBlockState(ladderPos);
            // Ladders already in the world are used but recorded as borrowed, not placed, so
            // cleanup never removes them.
            if (currentState.is(Blocks.LADDER)) {
                borrowedLadders.add(ladderPos.immutable());
                continue;
            }
            if (!currentState.isAir() && !currentState.canBeReplaced()) {
                return fail("Ladder route became blocked at "
                    + ladderPos.toShortString());
            }

            // Find a support block for the ladder
            Direction facing = findLadderSupportDirection(ladderPos);
            BlockPos supportPos = null;
            // With no sturdy wall, a temporary cobblestone is placed on the opposite side, but
            // never on a position the blueprint fills with a non-air block.
            if (facing == null) {
                // Try to place temporary support block (cobblestone) adjacent to ladder position
                for (Direction dir : Direction.Plane.HORIZONTAL) {
                    BlockPos candidateSupport = ladderPos.relative(dir.getOpposite());
                    BlockState supportState = level.getBlockState(candidateSupport);
                    // Need air or replaceable at support position
                    if (supportState.isAir() || supportState.canBeReplaced()) {
                        // Don't place support on top of blueprint blocks (they might not be built yet)
                        if (!isBlueprintBlock(candidateSupport)) {
                            supportPos = candidateSupport;
                            facing = dir;
                            break;
                        }
                    }
                }
            }

            if (facing == null) {
                return fail("No safe ladder support available at "
                    + ladderPos.toShortString());
            }

            ItemStack reservedLadder = extractOne(builderInventory, Items.LADDER);
            if (reservedLadder.isEmpty()) {
                requiredMaterial = new ItemStack(Items.LADDER);
                resumeStateAfterFetch = TaskState.PLACING_LADDERS;
                state = TaskState.FETCHING_MATERIALS;
                return false;
            }
            ItemStack reservedSupport = ItemStack.EMPTY;
            boolean supportPlacedByTask = false;
            if (supportPos != null) {
                reservedSupport = extractOne(builderInventory, Items.COBBLESTONE);
                // With no cobblestone, the already reserved ladder goes back before switching to
                // fetching, so nothing is lost between the two extractions.
                if (reservedSupport.isEmpty()) {
                    insertOrDrop(builderInventory, reservedLadder);
                    requiredMaterial = new ItemStack(Items.COBBLESTONE);
                    resumeStateAfterFetch = TaskState.PLACING_LADDERS;
                    state = TaskState.FETCHING_MATERIALS;
                    return false;
                }
                boolean supportChanged = level.setBlock(supportPos,
                    Blocks.COBBLESTONE.defaultBlockState(), 3);
                if (!supportChanged
                    || !level.getBlockState(supportPos).is(Blocks.COBBLESTONE)) {
                    insertOrDrop(builderInventory, reservedSupport);
                    insertOrDrop(builderInventory, reservedLadder);
                    return fail("Temporary ladder support was rejected at "
                        + supportPos.toShortString());
                }

                // The support is recorded before its ladder, so reverse-order removal takes the
                // ladder off first.
                placedLadders.add(supportPos.immutable());
                supportPlacedByTask = true;
                level.getChunkSource().blockChanged(supportPos);
            }

            BlockState ladderState = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, facing);
            boolean ladderChanged = level.setBlock(ladderPos, ladderState, 3);
            if (!ladderChanged
                || !level.getBlockState(ladderPos).is(Blocks.LADDER)) {
                // A rejected ladder undoes its own support block and returns both reserved items
                // before failing.
                if (supportPlacedByTask && supportPos != null) {
                    level.destroyBlock(supportPos, false);
                    placedLadders.remove(supportPos);
                }
                insertOrDrop(builderInventory, reservedSupport);
                insertOrDrop(builderInventory, reservedLadder);
                return fail("Ladder placement was rejected at "
                    + ladderPos.toShortString());
            }

            placedLadders.add(ladderPos.immutable());
            level.getChunkSource().blockChanged(ladderPos);
            laddersPlacedThisTick++;
        }

        // Ladders placed, now climb up
        state = TaskState.CLIMBING_UP;
        return false;
    }

    /**
     * Find the best position for ladder column - adjacent to target but not conflicting with other blueprint blocks
     */
    private BlockPos findBestLadderColumn(BlockPos target) {
        BlockPos bestPos = null;
        int bestScore = -1;

        // Columns that would hold a blueprint block in the scanned Y range (3 below to 1 above the
        // target) are excluded, so scaffold never occupies a place the build still needs.
        Set<BlockPos> blueprintPositions = new HashSet<>();
        for (BuildBlockEntry entry : blocksToPlace) {
            blueprintPositions.add(entry.getPosition());
        }

        // Check all 4 horizontal directions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos adjacent = target.relative(dir);
            int score = 0;
            boolean conflictsWithBlueprint = false;

            // Check the vertical column around the target height
            for (int y = target.getY() - 3; y <= target.getY() + 1; y++) {
                BlockPos checkPos = new BlockPos(adjacent.getX(), y, adjacent.getZ());

                // Avoid positions that have blueprint blocks
                if (blueprintPositions.contains(checkPos)) {
                    conflictsWithBlueprint = true;
                    break;
                }

                BlockState checkState = level.getBlockState(checkPos);
                if (checkState.isAir() || checkState.canBeReplaced() || checkState.is(Blocks.LADDER)) {
                    // One point per open block plus 3 per sturdy wall behind it; e.g. five open
                    // blocks that all have walls score 20, the maximum.
                    score++;
                    // Prefer positions with support
                    BlockPos support = checkPos.relative(dir.getOpposite());
                    if (level.getBlockState(support).isFaceSturdy(level, support, dir)) {
                        score += 3;
                    }
                } else {
                    conflictsWithBlueprint = true;
                    break;
                }
            }

            if (!conflictsWithBlueprint && score > bestScore) {
                bestScore = score;
                bestPos = adjacent;
            }
        }

        // If no good adjacent position found, try 2 blocks away
        if (bestPos == null) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos twoAway = target.relative(dir, 2);
                boolean conflicts = false;

                for (int y = target.getY() - 3; y <= target.getY() + 1; y++) {
                    BlockPos check = new BlockPos(twoAway.getX(), y, twoAway.getZ());
                    BlockState state = level.getBlockState(check);
                    if (blueprintPositions.contains(check) || (!state.isAir() && !state.canBeReplaced() && !state.is(Blocks.LADDER))) {
                        conflicts = true;
                        break;
                    }
                }

                if (!conflicts) {
                    return twoAway;
                }
            }
        }

        return bestPos;
    }

    private boolean tickClimbingUp(BlockPos builderPos) {
        if (currentTargetPos == null) {
            state = TaskState.PLACING_NEW_BLOCKS;
            return false;
        }

        // Check if we've reached sufficient height (within 1 block of target level)
        if (builderPos.getY() >= currentTargetPos.getY() - 1) {
            state = blocksToRemove.isEmpty() ? TaskState.PLACING_NEW_BLOCKS : TaskState.REMOVING_OLD_BLOCKS;
            if (builderEntity != null) {
                builderEntity.setNoGravity(false);
                builderEntity.setDeltaMovement(0, 0, 0);
                builderEntity.fallDistance = 0.0f;
            }
            LOGGER.debug("Reached target height, continuing with block placement");
            return false;
        }

        // Climb up by directly manipulating entity velocity
        if (builderEntity != null) {
            if (activeLadderColumn != null) {
                // The entity is pinned to the column centre (+0.5) each tick so the vertical drift
                // stays on the ladder.
                builderEntity.setPos(activeLadderColumn.getX() + 0.5, builderEntity.getY(), activeLadderColumn.getZ() + 0.5);
            }
            // Disable gravity and apply upward velocity for climbing
            builderEntity.setNoGravity(true);
            // Upward velocity for climbing (adjusted for tick rate)
            builderEntity.setDeltaMovement(0, 0.12, 0);
            builderEntity.fallDistance = 0.0f;
            // Stop the navigation so it doesn't interfere
            builderEntity.getNavigation().stop();
        }
        return false;
    }

    private boolean tickClimbingDown(BlockPos builderPos) {
        // Navigate down by moving toward ground level
        if (currentTargetPos == null || activeLadderColumn == null) {
            state = TaskState.PLACING_NEW_BLOCKS;
            if (builderEntity != null) {
                builderEntity.setNoGravity(false);
                builderEntity.setDeltaMovement(0, 0, 0);
                builderEntity.fallDistance = 0.0f;
            }
            return false;
        }

        // Without a recorded base, the current Y is used, which ends the descent at once.
        int groundY = activeLadderBaseY == Integer.MIN_VALUE
            ? builderPos.getY() : activeLadderBaseY;

        // Check if we've reached ground level (within 1 block)
        if (builderPos.getY() <= groundY + 1) {
            state = TaskState.PLACING_NEW_BLOCKS;
            if (builderEntity != null) {
                builderEntity.setNoGravity(false);
                builderEntity.setDeltaMovement(0, 0, 0);
                builderEntity.fallDistance = 0.0f;
            }
            LOGGER.debug("Reached ground, continuing with block placement");
            return false;
        }

        // Descend by directly manipulating entity velocity (similar to climbing up)
        if (builderEntity != null) {
            builderEntity.setPos(activeLadderColumn.getX() + 0.5, builderEntity.getY(), activeLadderColumn.getZ() + 0.5);
            // Disable gravity and apply downward velocity for controlled descent
            builderEntity.setNoGravity(true);
            // Same speed as climbing, downwards
            builderEntity.setDeltaMovement(0, -0.12, 0);
            builderEntity.fallDistance = 0.0f;
            // Stop the navigation so it doesn't interfere
            builderEntity.getNavigation().stop();
        }
        return false;
    }

    private boolean tickRemoveLadders(BlockPos builderPos, IItemHandler builderInventory) {
        if (placedLadders.isEmpty()) {
            borrowedLadders.clear();
            activeLadderColumn = null;
            activeLadderBaseY = Integer.MIN_VALUE;
            // Ladders removed - continue where we left off
            // Check if there are more blocks to remove or place
            if (!blocksToRemove.isEmpty()) {
                state = TaskState.REMOVING_OLD_BLOCKS;
                LOGGER.info("Ladders removed, continuing block removal ({} remaining)", blocksToRemove.size());
                return false;
            }
            if (currentBlockIndex < blocksToPlace.size()) {
                state = TaskState.PLACING_NEW_BLOCKS;
                LOGGER.info("Ladders removed, continuing block placement ({} remaining)", blocksToPlace.size() - currentBlockIndex);
                return false;
            }
            // No more tasks - complete
            state = TaskState.COMPLETED;
            LOGGER.info("All ladders removed, task complete!");
            return true;
        }

        // Scaffold is torn down in reverse placement order (last in, first out), so the topmost
        // ladder goes before the ones below it and a support cobblestone is removed only after the
        // ladder it holds.
        BlockPos ladderPos = placedLadders.get(placedLadders.size() - 1);
        currentTargetPos = ladderPos;

        BlockPos ladderStand = findStandPosition(ladderPos);
        boolean atLadderStand = builderEntity != null
            ? WorkInteractionHelper.isAtStand(builderEntity, ladderStand)
            : builderPos.equals(ladderStand);
        if (!atLadderStand) return false;

        // Only remove task-owned scaffold.  Borrowed ladders are not in the
        // placed list and remain untouched.
        BlockState blockState = level.getBlockState(ladderPos);
        boolean isLadder = blockState.getBlock() == Blocks.LADDER;
        // Cobblestone counts as task-owned only when the blueprint has no non-air block there, so
        // a cobblestone that belongs to the structure is never taken back as scaffold.
        boolean isTempCobble = blockState.getBlock() == Blocks.COBBLESTONE
            && !isBlueprintBlock(ladderPos);
        if ((isLadder || isTempCobble)) {
            // An entity inside the block's box blocks removal; the tick returns without popping so
            // the same block is retried next tick rather than pulled out from under someone.
            if (!level.getEntitiesOfClass(Entity.class, new AABB(ladderPos)).isEmpty()) {
                return false;
            }
            ItemStack item = new ItemStack(blockState.getBlock());
            level.destroyBlock(ladderPos, false);
            if (!level.getBlockState(ladderPos).isAir()) {
                LOGGER.warn("Could not remove owned scaffold block at {}", ladderPos);
                return false;
            }
            insertOrDrop(builderInventory, item);
            level.getChunkSource().blockChanged(ladderPos);
            LOGGER.debug("Removed owned scaffold block at {}", ladderPos);
        } else {
            LOGGER.warn("Owned scaffold at {} changed externally to {}; leaving it untouched",
                ladderPos, blockState);
        }

        placedLadders.remove(placedLadders.size() - 1);
        return false;
    }

    private Direction findLadderSupportDirection(BlockPos pos) {
        // Find a side that has a solid block to attach ladder to
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos support = pos.relative(dir.getOpposite());
            BlockState supportState = level.getBlockState(support);
            if (supportState.isFaceSturdy(level, support, dir)) {
                return dir;
            }
        }

        // If no solid support found, return null - caller must place cobblestone temporarily
        // We do NOT allow placing ladders in air/on blueprint blocks
        LOGGER.debug("No sturdy support found for ladder at {}, caller must create temp support", pos);
        return null;
    }

    private boolean tickFetchMaterials(BlockPos builderPos, IItemHandler builderInventory) {
        if (!hasArrivedAtTarget(builderPos)) return false;
        // Initialize priority manager if needed
        if (priorityManager == null) {
            priorityManager = new MaterialPriorityManager();
        }

        IItemHandler hutHandler = InventoryUtils.getItemHandlerAt(level, buildersHutPos);
        if (hutHandler == null) return fail("BuildersHut inventory not found at "
            + buildersHutPos);

        // Strict mode: only the exact material is taken; substitutes are never extracted.
        Block requiredBlock = ((BlockItem)(Object)requiredMaterial.getItem()).getBlock();
        boolean found = false;
        Block foundSubstitute = null;

        // Exact match
        for (int i = 0; i < hutHandler.getSlots(); i++) {
            ItemStack stack = hutHandler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            if (!(stack.getItem() instanceof BlockItem bi)) continue;

            if (bi.getBlock() == requiredBlock) {
                // Exact match found
                if (transferOne(hutHandler, i, builderInventory)) {
                    found = true;
                    LOGGER.debug("Fetched exact material from hut: {}", requiredMaterial);
                    break;
                }
            }
        }

        if (!found) {
            // Exact material not found in hut
            LOGGER.warn("Material not found in BuildersHut (no exact match or substitutes): {}", requiredMaterial);

            // Initialize waiting if not already started - stay in FETCHING_MATERIALS state
            if (materialWaitingStartTime == 0) {
                materialWaitingStartTime = System.currentTimeMillis();
                // Resetting to 0 makes the first notification go out on this same tick, since any
                // current time is far beyond the 30-second interval.
                lastNotificationTime = 0;  // Ensure first notification happens on next check
            }

            // Check if timeout exceeded
            long waitingTime = System.currentTimeMillis() - materialWaitingStartTime;
            boolean isTimeout = waitingTime > MATERIAL_WAIT_TIMEOUT;

            // Send periodic notification to player (every 30 seconds)
            if (System.currentTimeMillis() - lastNotificationTime >= NOTIFICATION_INTERVAL) {
                lastNotificationTime = System.currentTimeMillis();

                if (playerUUID != null && level.getServer() != null && level.getServer().getPlayerList() != null) {
                    net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUUID);
                    if (player != null) {
                        String missingItem = requiredMaterial.getItem().getName(requiredMaterial).getString();
                        int quantity = requiredMaterial.getCount();
                        String hutCoords = String.format("X=%d Y=%d Z=%d", buildersHutPos.getX(), buildersHutPos.getY(), buildersHutPos.getZ());

                        // Priority indicator
                        MaterialPriorityManager.MaterialPriority priority = priorityManager.getPriority(requiredMaterial);
                        String priorityIcon = getPriorityIcon(priority);

                        // Remaining time for the message, e.g. 300000 - 95000 ms = 205 s, shown as
                        // "3m 25s".
                        long remainingTime = MATERIAL_WAIT_TIMEOUT - waitingTime;
                        long remainingSeconds = remainingTime / 1000;
                        long remainingMinutes = remainingSeconds / 60;
                        remainingSeconds = remainingSeconds % 60;

                        // Notification with priority and timeout info
                        player.sendSystemMessage(Component.literal("§c⚠ Builder wartet: §f" + missingItem + " x" + quantity + " §c[" + priorityIcon + "]"));
                        player.sendSystemMessage(Component.literal("§7Bauhütte: §e" + hutCoords));
                        player.sendSystemMessage(Component.literal("§7Timeout in: §e" + remainingMinutes + "m " + remainingSeconds + "s"));

                        LOGGER.debug("Material wait notification sent to player {} - waiting {} ms (priority: {})",
                            player.getName().getString(), waitingTime, priority);
                    } else {
                        LOGGER.warn("Player {} not found for material notification", playerUUID);
                    }
                } else {
                    if (playerUUID != null) {
                        LOGGER.debug("Server not available for player notification");
                    } else {
                        LOGGER.debug("No player UUID set for builder task, cannot send notification");
                    }
                }
            }

            // Abort once the timeout is exceeded
            if (isTimeout) {
                LOGGER.warn("Material waiting timeout exceeded for: {}", requiredMaterial);

                if (playerUUID != null && level.getServer() != null && level.getServer().getPlayerList() != null) {
                    net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUUID);
                    if (player != null) {
                        player.sendSystemMessage(Component.literal("§c✗ Materialwartezeit abgelaufen! Auftrag: " + taskName + " ABGEBROCHEN"));
                    }
                }

                return fail("Material waiting timeout exceeded for " + requiredMaterial);
            }

            // Stay in FETCHING_MATERIALS state - wait for player to add materials
            state = TaskState.FETCHING_MATERIALS;
            LOGGER.debug("Material waiting for {} - waiting for player to add to hut (elapsed: {} ms)",
                requiredMaterial.getItem().getName(requiredMaterial), waitingTime);
            return false;
        }

        // Success! Material found - reset waiting state if we were waiting
        if (materialWaitingStartTime > 0) {
            long waitingTime = System.currentTimeMillis() - materialWaitingStartTime;
            LOGGER.info("✓ Material delivered after waiting {} ms: {}", waitingTime, requiredMaterial);

            // Send success notification (with substitute warning if applicable)
            if (playerUUID != null && level.getServer() != null && level.getServer().getPlayerList() != null) {
                net.minecraft.server.level.ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    // foundSubstitute is never set here, so only the plain arrival message is
                    // sent.
                    if (foundSubstitute != null) {
                        player.sendSystemMessage(Component.literal("§6✓ Substitution verwendet! " +
                            foundSubstitute.getName() + " statt " + requiredBlock.getName() + " - Builder setzt fort..."));
                        LOGGER.info("Substitute accepted: {} for {}", foundSubstitute.getName(), requiredBlock.getName());
                    } else {
                        player.sendSystemMessage(Component.literal("§a✓ Material angekommen! Builder setzt fort..."));
                    }
                }
            }

            materialWaitingStartTime = 0;  // Reset waiting state
            lastNotificationTime = 0;  // Reset notification timestamp
        }

        // Back to the interrupted phase; the current step is retried and now finds the item in the builder
        // inventory.
        requiredMaterial = ItemStack.EMPTY;
        state = resumeStateAfterFetch;
        return false;
    }

    /**
     * Extract exactly one item from an inventory.
     */
    private ItemStack extractOne(IItemHandler inventory, Item item) {
        if (inventory == null || item == null) return ItemStack.EMPTY;
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.isEmpty() && stack.is(item)) {
                ItemStack extracted = inventory.extractItem(slot, 1, false);
                if (!extracted.isEmpty()) return extracted;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Insert an item into an inventory.
     * SAFETY: Does not drop items if inventory is full - keeps them with the caller.
     * @return Remainder that couldn't be inserted, or empty if all inserted
     */
    private ItemStack insertInto(IItemHandler inventory, ItemStack stack) {
        // Works on a copy, so the caller's stack is never changed; with a null inventory the whole
        // stack comes back as remainder.
        ItemStack remainder = stack == null ? ItemStack.EMPTY : stack.copy();
        if (inventory == null) return remainder;
        for (int slot = 0; slot < inventory.getSlots() && !remainder.isEmpty(); slot++) {
            remainder = inventory.insertItem(slot, remainder, false);
        }
        return remainder;
    }

    /**
     * SAFETY: Insert item into inventory, drop only as last resort.
     * Prefers keeping items with builder over dropping.
     */
    private void insertOrDrop(IItemHandler inventory, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return;

        ItemStack remainder = insertInto(inventory, stack);
        if (remainder.isEmpty()) return;

        // Leftovers drop at the entity when one is set, otherwise at the hut position.
        if (builderEntity != null) {
            builderEntity.spawnAtLocation(remainder);
        } else {
            Block.popResource(level, buildersHutPos, remainder);
        }
    }

    /**
     * SAFETY: Transfer one item, drop remainder only if insert fails completely.
     */
    private boolean transferOne(IItemHandler source, int sourceSlot, IItemHandler target) {
        // Only one item moves per call. If the target refuses it, it goes back into the source and
        // only then is dropped at the hut, so nothing is silently lost.
        ItemStack extracted = source.extractItem(sourceSlot, 1, false);
        if (extracted.isEmpty()) return false;

        ItemStack remainder = insertInto(target, extracted);
        if (remainder.isEmpty()) return true;

        // Insert failed - try to put back to source first
        for (int slot = 0; slot < source.getSlots() && !remainder.isEmpty(); slot++) {
            remainder = source.insertItem(slot, remainder, false);
        }

        // Last resort: drop if both failed
        if (!remainder.isEmpty()) {
            Block.popResource(level, buildersHutPos, remainder);
        }
        return false;
    }

    private int abortCleanupStallTicks = 0;

    /**
     * Remove only task-owned scaffold while aborting.  If the next scaffold
     * block stays occupied by an entity for too long, it is left in place.
     * Returns true once no scaffold remains to clean up.
     */
    public boolean tickAbortCleanup(BlockPos builderPos, IItemHandler builderInventory) {
        if (builderEntity != null) {
            builderEntity.setNoGravity(false);
            builderEntity.setDeltaMovement(0, 0, 0);
            builderEntity.fallDistance = 0.0f;
        }
        if (placedLadders.isEmpty()) {
            borrowedLadders.clear();
            activeLadderColumn = null;
            activeLadderBaseY = Integer.MIN_VALUE;
            return true;
        }
        // Same last-in-first-out order as normal ladder removal; an occupied block is waited on
        // for up to 200 ticks, then given up and left in the world.
        BlockPos pos = placedLadders.get(placedLadders.size() - 1);
        if (!level.getEntitiesOfClass(Entity.class, new AABB(pos)).isEmpty()) {
            abortCleanupStallTicks++;
            if (builderEntity != null) {
                BlockPos stand = findStandPosition(pos);
                NavigationCommandRouter.moveToExact(builderEntity, stand, 1.0);
            }
            // Stall counter is shared across positions and reset on every successful step, so the
            // 200-tick limit applies per blocked block, not to the whole cleanup.
            if (abortCleanupStallTicks < 200) return false;
            LOGGER.warn("Abort cleanup timed out at occupied temporary block {}; leaving it in place", pos);
            placedLadders.remove(placedLadders.size() - 1);
            abortCleanupStallTicks = 0;
            return false;
        }
        abortCleanupStallTicks = 0;
        BlockState state = level.getBlockState(pos);
        boolean ownedType = state.is(Blocks.LADDER)
            || (state.is(Blocks.COBBLESTONE) && !isBlueprintBlock(pos));
        if (ownedType) {
            ItemStack recovered = new ItemStack(state.getBlock());
            level.destroyBlock(pos, false);
            // If the block survives destroyBlock it stays on the list and is retried next tick; no
            // item is refunded for it.
            if (!level.getBlockState(pos).isAir()) return false;
            insertOrDrop(builderInventory, recovered);
            level.getChunkSource().blockChanged(pos);
        }
        placedLadders.remove(placedLadders.size() - 1);
        return false;
    }

    /** Return the upgrade material consumed at the given position back into the
     *  supplied inventory. */
    public boolean refundConsumedMaterialAt(BlockPos pos, IItemHandler inventory) {
        // Each position's consumed material is refunded at most once, since the entry is removed
        // on use.
        if (pos == null) return false;
        ItemStack consumed = consumedUpgradeMaterials.remove(pos);
        if (consumed == null || consumed.isEmpty()) return false;
        insertOrDrop(inventory, consumed);
        return true;
    }

    /** Move salvaged upgrade items into the given inventory and forget consumed materials. */
    public void commitUpgradeSalvage(IItemHandler inventory) {
        // Commit hands out the salvage and forgets consumed materials, so no later refund can
        // return them.
        for (ItemStack salvage : upgradeSalvage) insertOrDrop(inventory, salvage);
        upgradeSalvage.clear();
        consumedUpgradeMaterials.clear();
    }

    /** Discard salvage list when rollback is the outcome. */
    public void discardUpgradeSalvage() {
        // Consumed materials are kept so refundConsumedMaterialAt can still return them during
        // rollback.
        upgradeSalvage.clear();
    }

    private boolean isBlueprintBlock(BlockPos pos) {
        for (BuildBlockEntry entry : blueprint.getAllBlocks()) {
            if (entry != null && entry.getPosition().equals(pos)
                    && !entry.getBlockState().isAir()) return true;
        }
        return false;
    }

    /**
     * Get priority icon/emoji for material
     */
    private String getPriorityIcon(MaterialPriorityManager.MaterialPriority priority) {
        return switch (priority) {
            case CRITICAL -> "🔴";      // Red circle
            case HIGH -> "🟠";          // Orange circle
            case MEDIUM -> "🟡";        // Yellow circle
            case LOW -> "🟢";           // Green circle
        };
    }

    /**
     * Queue additional blocks to be removed
     */
    public void addBlocksToRemove(List<BlockPos> positions) {
        // These positions have no expected state; in a strict upgrade their removal fails for lack
        // of a snapshot.
        if (positions != null) {
            blocksToRemove.addAll(positions);
        }
    }

    /**
     * Queue blocks for removal together with their expected world state, so
     * demolition can detect external changes before touching the block.
     */
    public void addBlocksToRemove(List<BlockPos> positions, List<BlockState> expectedStates) {
        // Sizes must match because positions and states are paired by index.
        if (positions == null || expectedStates == null
                || positions.size() != expectedStates.size()) {
            throw new IllegalArgumentException(
                "Removal positions and expected states must have identical sizes");
        }
        for (int i = 0; i < positions.size(); i++) {
            BlockPos pos = positions.get(i).immutable();
            blocksToRemove.add(pos);
            expectedRemovalStates.put(pos, expectedStates.get(i));
        }
    }

    /**
     * Central failure exit: records the reason (defaulting on null), moves to FAILED and releases
     * any climbing physics so the entity is not left floating; always returns true so callers can
     * "return fail(...)" as a tick result.
     */
    private boolean fail(String reason) {
        failureReason = reason == null ? "Unknown builder failure" : reason;
        state = TaskState.FAILED;
        if (builderEntity != null) {
            builderEntity.getNavigation().stop();
            builderEntity.setNoGravity(false);
            builderEntity.setDeltaMovement(0, 0, 0);
            builderEntity.fallDistance = 0.0f;
        }
        LOGGER.error("Build task '{}' failed: {}", taskName, failureReason);
        return true;
    }

    public TaskState getState() { return state; }
    public String getTaskName() { return taskName; }
    public String getFailureReason() { return failureReason; }
    public boolean isStrictUpgrade() { return strictUpgrade; }
    /**
     * Returns an unmodifiable copy, so callers cannot change the task's record.
     */
    public Set<BlockPos> getChangedPositions() { return Set.copyOf(changedPositions); }

    public float getProgress() {
        // An empty placement list counts as fully done (1.0); otherwise the fraction of entries
        // passed, e.g. 3 of 12 gives 0.25.
        if (blocksToPlace.isEmpty()) return 1.0f;
        return (float) currentBlockIndex / blocksToPlace.size();
    }

    /**
     * Cancel the task and reset entity physics
     */
    public void cancelTask() {
        fail("Task cancelled");
        LOGGER.info("Build task '{}' cancelled, entity physics reset", taskName);
    }

    /**
     * Set the player UUID for notification purposes
     * Called when a player issues the build order
     */
    public void setPlayerUUID(java.util.UUID uuid) {
        this.playerUUID = uuid;
    }

}
