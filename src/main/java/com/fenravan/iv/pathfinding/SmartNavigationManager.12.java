package com.fenravan.iv.pathfinding;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static class WallScanTask {
        BlockPos wallStart;
        Direction scanDirection;
        int currentDistance;
        int maxDistance;
        boolean complete;
        BlockPos foundDoor;

        WallScanTask(BlockPos wallStart, Direction scanDirection, int maxDistance) {
            this.wallStart = wallStart;
            this.scanDirection = scanDirection;
            this.maxDistance = maxDistance;
            this.currentDistance = 0;
            this.complete = false;
            this.foundDoor = null;
        }
    }
    
    
    // ========== Fields ==========
    
    private final Level level;
    private volatile NavigationState state = NavigationState.IDLE;    

    // Home and work location memory
    private BlockPos homePosition = null;
    private BlockPos workplacePosition = null;

    // Incremental door search state
    private BlockPos wallScanOrigin = null;
    private BlockPos wallScanFoundDoor = null;
    private List<WallScanTask> wallScanTasks = new ArrayList<>();
    private int wallScanTaskIndex = 0;
    /**
     * Reset together with the other scan fields but not read by the scan itself.
     */
    private int wallScanProgress = 0;
    private boolean wallScanComplete = false;
    
    private boolean isTrappedUnderBuilding(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        // Check for structural ceiling above (Max 16 blocks)
        boolean hasRoof = false;
        for (int y = 1; y <= 16; y++) {
            BlockState above = level.getBlockState(pos.above(y));
            // Leaves and logs are skipped so tree canopies are not mistaken for a roof.
            if (above.is(BlockTags.LEAVES) || above.is(BlockTags.LOGS)) continue;
            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                hasRoof = true;
                break;
            }
        }
        // Without a roof within 16 blocks the position never counts as trapped, whatever the
        // walls.
        if (!hasRoof) return false;
        
        // Walls in at least 2 horizontal directions
        int wallCount = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dist = 1; dist <= 6; dist++) {
                BlockPos checkPos = pos.relative(dir, dist);
                // Unloaded, exit or impassable non-wall blocks end the search in that direction
                // without counting a wall; an exit within reach means that side is not walled in.
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) break;
                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                    continue;
                }
                if (state.isFaceSturdy(level, checkPos, dir.getOpposite())) {
                    wallCount++;
                    break;
                }
                if (isPassable(state, checkPos)) continue;
                break;
            }
        }
        // Two walled sides out of four are enough, so a corridor or corner under a roof counts as
        // trapped.
        return wallCount >= 2;
    }

    private BlockPos findDoorByWallScanning(BlockPos pos, int maxDistance) {
        for (Direction scanDir : Direction.Plane.HORIZONTAL) {
            // A quick pass checks 5 blocks straight out in each horizontal direction before the
            // wall-following scan; the maxDistance argument applies only to the wall scan.
            for (int dist = 1; dist <= 5; dist++) {
                BlockPos checkPos = pos.relative(scanDir, dist);
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) {
                    // The lower half of a two-block door is returned so callers always get the
                    // block the entity stands level with.
                    if ((state.getBlock() instanceof DoorBlock ||
                         state.getBlock() instanceof AbstractSwingDoorBlock) &&
                        state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                        state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                        return checkPos.below();
                    }
                    return checkPos;
                }
            }
        }

        // Fall back to incremental wall scan (budgeted across ticks)
        if (wallScanComplete && wallScanOrigin != null && wallScanOrigin.equals(pos)) {
            return wallScanFoundDoor;
        }
        if (wallScanOrigin == null || !wallScanOrigin.equals(pos)) {
            startIncrementalWallScan(pos, maxDistance);
        }
        // Each call advances the scan by one budgeted step, so the result may be null until enough
        // calls have been made for this origin.
        if (!wallScanComplete) {
            tickIncrementalWallScan();
        }
        return wallScanFoundDoor;
    }

    private void startIncrementalWallScan(BlockPos pos, int maxDistance) {
        wallScanOrigin = pos;
        wallScanFoundDoor = null;
        wallScanTasks.clear();
        wallScanTaskIndex = 0;
        wallScanProgress = 0;
        wallScanComplete = false;

        for (Direction scanDir : Direction.Plane.HORIZONTAL) {
            BlockPos wallStart = null;
            for (int dist = 1; dist <= 6; dist++) {
                BlockPos checkPos = pos.relative(scanDir, dist);
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) {
                    if ((state.getBlock() instanceof DoorBlock ||
                         state.getBlock() instanceof AbstractSwingDoorBlock) &&
                        state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                        state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                        checkPos = checkPos.below();
                    }
                    wallScanFoundDoor = checkPos;
                    wallScanComplete = true;
                    return;
                }
                // The sturdy-face test uses the side facing back toward the origin, meaning the
                // face the entity would bump into.
                if (state.isFaceSturdy(level, checkPos, scanDir.getOpposite())) {
                    wallStart = checkPos;
                    break;
                }
            }
            // A wall found in one direction spawns two tasks that follow it sideways,
            // counter-clockwise and clockwise from where it was hit.
            if (wallStart != null) {
                Direction left = scanDir.getCounterClockWise();
                Direction right = scanDir.getClockWise();
                wallScanTasks.add(new WallScanTask(wallStart, left, maxDistance));
                wallScanTasks.add(new WallScanTask(wallStart, right, maxDistance));
            }
        }
    }

    private void tickIncrementalWallScan() {
        // An empty task list means no wall was found in any direction, so the scan is marked
        // complete with no door instead of retrying every call.
        if (wallScanComplete || wallScanTasks.isEmpty()) {
            wallScanComplete = true;
            return;
        }
        // At most 8 block steps per call, so a long wall scan is spread over several calls instead
        // of one tick; skipping already completed tasks costs nothing.
        final int BUDGET = 8;
        int blocksChecked = 0;
        while (blocksChecked < BUDGET && wallScanTaskIndex < wallScanTasks.size()) {
            WallScanTask task = wallScanTasks.get(wallScanTaskIndex);
            if (task.complete) {
                wallScanTaskIndex++;
                continue;
            }

            // The candidate is computed from currentDistance before the increment, so the first
            // check is one block past wallStart and the last is maxDistance blocks past it.
            BlockPos current = task.wallStart.relative(task.scanDirection, task.currentDistance + 1);
            blocksChecked++;
            task.currentDistance++;

            // The distance check runs after the increment, so a task inspects at most maxDistance
            // blocks; the step that exceeds it still counts against the budget.
            if (!level.isLoaded(current) || task.currentDistance > task.maxDistance) {
                task.complete = true;
                wallScanTaskIndex++;
                continue;
            }

            BlockState state = level.getBlockState(current);
            if (isExitBlock(state)) {
                if ((state.getBlock() instanceof DoorBlock ||
                     state.getBlock() instanceof AbstractSwingDoorBlock) &&
                    state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                    state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                    current = current.below();
                }
                task.foundDoor = current;
                task.complete = true;
                // Only the first exit found ends the whole scan, so this comparison keeps the
                // closer exit only when an earlier result is already set.
                if (wallScanFoundDoor == null || wallScanOrigin.distSqr(current) < wallScanOrigin.distSqr(wallScanFoundDoor)) {
                    wallScanFoundDoor = current;
                }
                wallScanComplete = true;
                return;
            }
            // Solid wall faces and passable blocks both keep the task walking along the wall; only
            // a non-sturdy, non-passable block ends it.
            if (state.isFaceSturdy(level, current, task.scanDirection.getOpposite()) ||
                isPassable(state, current)) {
                continue;
            }
            task.complete = true;
            wallScanTaskIndex++;
        }
        if (wallScanTaskIndex >= wallScanTasks.size()) {
            wallScanComplete = true;
        }
    }

    private void resetWallScan() {
        wallScanOrigin = null;
        wallScanFoundDoor = null;
        wallScanTasks.clear();
        wallScanTaskIndex = 0;
        wallScanProgress = 0;
        wallScanComplete = false;
    }

    /** 
     * Returns the known home or workplace if the position is within 20 blocks of it,
     * otherwise the nearest loaded BuildingRegistry HOME anchor within
     * IVConfig.BUILDING_EXPANSION_RADIUS blocks, or null if there is none.
     */
    private BlockPos findBuildingAnchorFor(BlockPos pos) {
        if (pos == null) return null;
        // Already know my home
        if (homePosition != null && pos.closerThan(homePosition, 20)) return homePosition;
        if (workplacePosition != null && pos.closerThan(workplacePosition, 20)) return workplacePosition;
        
        // Find nearest HOME anchor within configured expansion radius
        if (level instanceof ServerLevel sl) {
            int radius;
            // The config value can be read before the config is loaded; in that case 32 is used.
            try {
                radius = IVConfig.BUILDING_EXPANSION_RADIUS.get();
            } catch (IllegalStateException e) {
                radius = 32; // fallback
            }
            // Rounds the block radius up to whole chunks, with at least one chunk; for example a
            // radius of 32 gives (32 + 15) >> 4 = 2 chunks.
            int chunkRadius = Math.max(1, (radius + 15) >> 4);
            double radiusSq = (double) radius * radius;
            BlockPos nearest = null; double nearestSq = Double.MAX_VALUE;
            // The chunk search is coarse, so each candidate is checked again against the exact
            // block radius.
            Set<BlockPos> homes = BuildingRegistry.getInstance().getBuildingsInRadius(
                    sl.dimension(), new ChunkPos(pos), chunkRadius, BuildingRegistry.BuildingType.HOME);
            for (BlockPos candidate : homes) {
                double distanceSq = pos.distSqr(candidate);
                if (distanceSq <= radiusSq && distanceSq < nearestSq) {
                    // Verify building is still loaded
                    if (sl.isLoaded(candidate)) {
                        nearest = candidate; nearestSq = distanceSq;
                    }
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * Picks the best overall exit using combined distance from the current position,
     * distance toward the destination, and a soft vertical / boundary penalty.
     */
    // Uses a weighted score to balance current position, target, and height changes.
    private BlockPos findBestExitFor(BuildingStructureAnalyzer.BuildingData bd, BlockPos from, BlockPos target) {
        if (bd == null || bd.allEntryPoints.isEmpty()) return null;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos ep : bd.allEntryPoints) {
            if (!isWithinValidBounds(ep)) continue;

            double distFromEntity = Math.sqrt(from.distSqr(ep));
            double distToTarget = Math.sqrt(ep.distSqr(target));
            int climb = ep.getY() - from.getY();
            // Any height change costs 6 per block; descending while the target is above costs a
            // further 20 per block, so moving away vertically is strongly avoided.
            double verticalPenalty = Math.abs(climb) * 6.0;
            if (climb < 0 && target.getY() > from.getY()) {
                verticalPenalty += (-climb) * 20.0;
            }
            double score = distFromEntity + distToTarget + verticalPenalty + calculateBoundaryPenalty(ep);
            if (score < bestScore) {
                bestScore = score;
                best = ep;
            }
        }
        // If every entry point fails the bounds check, the nearest one is used regardless of
        // bounds.
        return (best != null) ? best : findNearestEntryPoint(bd, from);
    }
    
    /**
     * Find nearest entry point from perspective of a position.
     */
    // Ranks entry points by distance and vertical difference.
    private BlockPos findNearestEntryPoint(BuildingStructureAnalyzer.BuildingData bd, BlockPos from) {
        BlockPos nearest = null;
        double bestScore = Double.MAX_VALUE;
        
        for (BlockPos ep : bd.allEntryPoints) {
            double dist = Math.sqrt(from.distSqr(ep));
            int yDiff = Math.abs(from.getY() - ep.getY());
            // Each block of height difference weighs like 15 blocks of distance, and a same-level
            // entry gets a 5 block bonus.
            double score = dist + yDiff * 15.0;
            if (yDiff == 0) score -= 5.0;
            if (score < bestScore) {
                bestScore = score;
                nearest = ep;
            }
        }
        // Only reached when every score is NaN or infinite; the first entry point is then used.
        if (nearest == null && !bd.allEntryPoints.isEmpty()) nearest = bd.allEntryPoints.get(0);
        return nearest;
    }

    /**
     * Combined scoring: distance from entity + distance to target.
     * This picks an entrance that's both reachable from our current position
     * AND leads toward the destination. Also considers Y-level matching.
     */
    private BlockPos findBestEntranceFor(BuildingStructureAnalyzer.BuildingData bd, BlockPos from, BlockPos target) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        
        for (BlockPos ep : bd.allEntryPoints) {
            if (!isWithinValidBounds(ep)) continue;
            double distFromEntity = Math.sqrt(from.distSqr(ep));
            double distToTarget = Math.sqrt(ep.distSqr(target));
            double yPenalty = Math.abs(ep.getY() - target.getY()) * 5.0;
            double boundaryPenalty = calculateBoundaryPenalty(ep);
            // Unlike the exit choice, closeness to the entity weighs more than closeness to the
            // target, and height is compared with the target rather than with the start.
            double score = distFromEntity * 0.5 + distToTarget * 0.3 + yPenalty + boundaryPenalty;
            if (score < bestScore) {
                bestScore = score;
                best = ep;
            }
        }
        // Returns null when there are no entry points or none passes the bounds check.
        return best;
    }
    
    /**
     * Finds a walkable position on the inner side of a door.
     */
    // Finds the inner side of a door for indoor pathfinding.
    private BlockPos findPositionInsideDoor(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) return null;
        
        BlockState doorState = level.getBlockState(doorPos);
        
        // Try to determine door facing direction
        if (doorState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = doorState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            
            // Position on opposite side of door facing (likely inside)
            BlockPos inside = doorPos.relative(facing.getOpposite());
            if (isWalkable(inside)) {
                return inside;
            }
        }
        
        // Fallback: check all horizontal sides, prefer indoor positions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && !isOutdoor(sidePos)) {
                return sidePos;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a position on the outside of a door.
     */
    // Finds the outer side of a door for pathing through entrances.
    private BlockPos findPositionOutsideDoor(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) return null;
        
        BlockState doorState = level.getBlockState(doorPos);
        
        // Try to determine door facing direction
        if (doorState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = doorState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            
            // Position in front of door (likely outside)
            BlockPos outside = doorPos.relative(facing);
            if (isWalkable(outside)) {
                return outside;
            }
        }
        
        // Fallback: prefer outdoor positions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && isOutdoor(sidePos)) {
                return sidePos;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a walkable position next to a door that is not fromPos.
     */
    private BlockPos findPositionThroughDoor(BlockPos doorPos, BlockPos fromPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && !sidePos.equals(fromPos)) {
                return sidePos;
            }
        }
        
        // If no alternatives, return door itself
        return doorPos;
    }
    
    /**
     * Checks if a position is outdoors (no ceiling within 10 blocks).
     */
    private boolean isOutdoor(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        // Check for ceiling above (within 10 blocks)
        for (int y = 1; y <= 10; y++) {
            BlockState above = level.getBlockState(pos.above(y));
            // Any downward-sturdy block within 10 blocks counts as a ceiling, including leaves,
            // unlike the roof test used for trapped positions.
            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                return false; // Found ceiling, probably indoor
            }
        }
        return true; // No ceiling found, probably outdoor
    }
    
    /**
     * Find door block between two positions.
     */
    private BlockPos findDoorBetween(BlockPos start, BlockPos goal) {
        if (start == null || goal == null) return null;
        
        // Scan area between start and goal for doors
        int minX = Math.min(start.getX(), goal.getX()) - 2;
        int maxX = Math.max(start.getX(), goal.getX()) + 2;
        int minZ = Math.min(start.getZ(), goal.getZ()) - 2;
        int maxZ = Math.max(start.getZ(), goal.getZ()) + 2;
        int minY = Math.min(start.getY(), goal.getY()) - 1;
        int maxY = Math.max(start.getY(), goal.getY()) + 2;

        // Boxes larger than 16384 blocks are skipped entirely, returning null, to bound the
        // per-call cost.
        long scanVolume = (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
        if (scanVolume > 16384) return null;
        
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (isExitBlock(state)) {
                        // Upper door halves are skipped so the lower half found in the same column
                        // is returned instead.
                        if (!(state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && 
                              state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Find nearby door block.
     */
    private BlockPos findNearbyDoor(BlockPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (isExitBlock(state)) {
                        if (!(state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && 
                              state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Open door at position.
     */
    // Opens traversable doors or activates linked redstone controls.
    private void openDoorAt(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return;
        
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        
        // Iron doors cannot be opened directly and go to the redstone branch further down.
        if (block instanceof DoorBlock && !state.is(Blocks.IRON_DOOR)) {
            if (state.hasProperty(BlockStateProperties.OPEN)) {
                boolean isOpen = state.getValue(BlockStateProperties.OPEN);
                if (!isOpen) {
                    // Flag 10 is client update plus no re-render priority skip; neighbours are not
                    // notified, so the door's other half is not updated through this call.
                    level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 10);
                }
            }
        } else if (block instanceof AbstractSwingDoorBlock swingDoor) {
            swingDoor.openDoor(level, pos);
        } else if (block instanceof FenceGateBlock) {
            if (state.hasProperty(BlockStateProperties.OPEN)) {
                boolean isOpen = state.getValue(BlockStateProperties.OPEN);
                if (!isOpen) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 10);
                }
            }
        } else if (state.is(Blocks.IRON_DOOR)) {
            // Find button/lever
            BlockPos buttonPos = findButtonOrLever(pos, 3);
            if (buttonPos != null) {
                activateRedstone(buttonPos);
            }
        }
    }
    
    /**
     * Find button or lever near door.
     */
    private BlockPos findButtonOrLever(BlockPos doorPos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = doorPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof ButtonBlock || 
                        state.getBlock() instanceof LeverBlock) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Activate redstone at position.
     */
    // Presses buttons or toggles levers.
    private void activateRedstone(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return;
        
        BlockState state = level.getBlockState(pos);
        
        if (state.getBlock() instanceof ButtonBlock) {
            if (state.hasProperty(BlockStateProperties.POWERED)) {
                boolean powered = state.getValue(BlockStateProperties.POWERED);
                if (!powered) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), Block.UPDATE_ALL);
                    // Buttons are powered directly and a tick is scheduled 20 ticks later so the
                    // button's own tick handling can release it.
                    level.scheduleTick(pos, state.getBlock(), 20);
                }
            }
        } else if (state.getBlock() instanceof LeverBlock) {
            if (state.hasProperty(BlockStateProperties.POWERED)) {
                boolean powered = state.getValue(BlockStateProperties.POWERED);
                // Levers are toggled, so calling this on an already powered lever turns it off.
                level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, !powered), Block.UPDATE_ALL);
            }
        }
    }
    
    /**
     * Check if position is walkable: solid ground (or stair/slab) below,
     * passable feet and head space.
     */
    private boolean isWalkable(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        BlockState groundState = level.getBlockState(pos.below());
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(pos.above());
        
        // Stairs and slabs count as ground even without a sturdy top face.
        boolean hasGround = groundState.isFaceSturdy(level, pos.below(), Direction.UP) || 
                           groundState.getBlock() instanceof StairBlock || 
                           groundState.getBlock() instanceof SlabBlock;
        
        boolean feetClear = isPassable(feetState, pos);
        boolean headClear = isPassable(headState, pos.above());
        
        return hasGround && feetClear && headClear;
    }

    // Samples the straight line between two positions; unloaded positions count as blocked.
    private boolean hasBedInDirectPath(BlockPos from, BlockPos goal) {
        if (from == null || goal == null || this.level == null) return false;
        // Roughly one sample per block along the line; for a distance of 5.2 that is 6 steps and 7
        // samples including both ends.
        int steps = (int) Math.ceil(Math.sqrt(from.distSqr(goal)));
        // Identical positions give zero steps and count as having no bed.
        if (steps <= 0) return false;
        double dx = (goal.getX() - from.getX()) / (double) steps;
        double dy = (goal.getY() - from.getY()) / (double) steps;
        double dz = (goal.getZ() - from.getZ()) / (double) steps;
        for (int i = 0; i <= steps; i++) {
            int x = from.getX() + (int) Math.round(dx * i);
            int y = from.getY() + (int) Math.round(dy * i);
            int z = from.getZ() + (int) Math.round(dz * i);
            BlockPos p = new BlockPos(x, y, z);
            // An unloaded sample counts as a bed, so the direct path is rejected when it cannot be
            // checked.
            if (!this.level.isLoaded(p)) return true;
            if (this.level.getBlockState(p).getBlock() instanceof BedBlock) return true;
            BlockPos head = p.above();
            // The block above each sample is checked too, catching beds at head height.
            if (this.level.getBlockState(head).getBlock() instanceof BedBlock) return true;
        }
        return false;
    }
    
    // Treats doors and gates as passable, beds as blocked, and low obstacles as passable.
    private boolean isPassable(BlockState state, BlockPos pos) {
        if (state.isAir()) return true;
        Block block = state.getBlock();
        // Beds are checked before the collision test because their low shape would otherwise pass
        // as a low obstacle.
        if (block instanceof BedBlock) return false; // explicit: never pass through beds
        // Doors and gates count as passable whether open or closed, since they can be opened on
        // the way.
        if (block instanceof DoorBlock) return true;
        if (block instanceof AbstractSwingDoorBlock) return true;
        if (block instanceof FenceGateBlock) return true;
        if (block instanceof TrapDoorBlock) {
            return DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, state);
        }
        
        // Check if block has collision
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return true;
        
        // If collision is small (like slab) treat as low obstacle
        AABB bounds = shape.bounds();
        // Shapes whose top is under half a block, such as bottom slabs or carpets, can be stepped
        // over.
        return bounds.maxY < 0.5; // Blocks below 0.5 height are passable
    }

}
