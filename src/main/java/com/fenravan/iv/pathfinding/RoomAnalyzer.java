/*
 * Finds the walkable room around a position with a horizontal flood fill, records the doors and
 * narrow wall gaps at its edge, classifies it by shape, door count and size, and chains rooms into
 * a coarse waypoint route toward a goal. analyzeRoom is the entry point: it checks a per-tile
 * cache, otherwise calls scanRoom, which leans on the walkability and solidity predicates, and
 * then caches the result under every floor tile it found. Cache age is measured against a counter
 * advanced only by tick(), so if tick() is never called, cached rooms never go stale.
 * findPathThroughRooms recurses room by room, picking one exit door per room while tracking
 * visited room centers and a depth limit to stop loops. Door searches treat doors less than two
 * blocks apart as one.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.PressurePlateBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.WeightedPressurePlateBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes room structures and provides pathfinding through indoor spaces.
 * Detects rooms, walls, doorways, and creates traversal routes.
 */
public class RoomAnalyzer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RoomAnalyzer.class);
    
    private final Level level;
    
    // Room detection parameters
    private static final int MAX_ROOM_SIZE = 400; // 20x20 blocks max
    private static final int MAX_SCAN_RADIUS = 32;
    /**
     * Measured in tick() calls; analyzeRoom treats younger entries as fresh, while cleanupCache
     * only deletes entries older than twice this value.
     */
    private static final int CACHE_EXPIRY_TICKS = 200; // 10 seconds
    
    // Caches
    private final Map<BlockPos, RoomData> roomCache = new HashMap<>();
    /**
     * Keyed by the same per-tile positions as roomCache and holding the currentTick at which each
     * tile was stored; the two maps must stay in step.
     */
    private final Map<BlockPos, Long> cacheTimestamps = new HashMap<>();
    /**
     * Advanced only by tick(); all expiry decisions compare against this.
     */
    private long currentTick = 0;
    
    public enum RoomType {
        CORRIDOR,    // Long and narrow
        HALLWAY,     // 3+ doors
        SMALL_ROOM,  // < 16 blocks
        MEDIUM_ROOM, // 16-63 blocks
        LARGE_ROOM,  // 64+ blocks
        OUTDOOR
    }
    
    public enum DoorType {
        WOODEN,
        IRON,
        FENCE_GATE,
        TRAPDOOR
    }
    
    /**
     * Result of one scan; the constructor keeps the given collections as they are, so every cache
     * entry for a room points to the same sets and lists.
     */
    public static class RoomData {
        public final BlockPos center;
        /**
         * Feet-level positions whose block below is solid ground and whose feet and head blocks
         * are passable; all share the start position's Y.
         */
        public final Set<BlockPos> floorTiles;
        public final List<DoorwayData> doorways;
        /**
         * Walkable positions flanked by at least two walls; these are also part of floorTiles
         * because the fill continues through them.
         */
        public final List<BlockPos> openings;
        public final RoomType type;
        
        public RoomData(BlockPos center, Set<BlockPos> floorTiles, 
                       List<DoorwayData> doorways, List<BlockPos> openings, RoomType type) {
            this.center = center;
            this.floorTiles = floorTiles;
            this.doorways = doorways;
            this.openings = openings;
            this.type = type;
        }
        
        /**
         * Exact match on feet-level position, so a position one block higher than the floor
         * returns false.
         */
        public boolean containsPosition(BlockPos pos) {
            return floorTiles.contains(pos);
        }
        
        public int getSize() {
            return floorTiles.size();
        }
    }
    
    /**
     * sideA and sideB are the positions one step ahead of and behind the door along facing; which
     * one is indoors is not decided here.
     */
    public static class DoorwayData {
        public final BlockPos position;
        public final BlockPos sideA;
        public final BlockPos sideB;
        public final Direction facing;
        public final DoorType type;
        
        public DoorwayData(BlockPos position, BlockPos sideA, BlockPos sideB, 
                          Direction facing, DoorType type) {
            this.position = position;
            this.sideA = sideA;
            this.sideB = sideB;
            this.facing = facing;
            this.type = type;
        }
        
        /**
         * Returns the side farther from from by squared distance, with ties going to sideA; e.g.
         * sides (0,64,-1) and (0,64,1) and from at (0,64,-3) give 4 versus 16, so sideB is
         * returned.
         */
        public BlockPos getOtherSide(BlockPos from) {
            if (from.distSqr(sideA) < from.distSqr(sideB)) {
                return sideB;
            }
            return sideA;
        }
    }
    
    public RoomAnalyzer(Level level) {
        this.level = level;
    }
    
    /**
     * Cleanup runs only on every 100th call, so an expired entry can linger up to 99 extra ticks
     * before removal.
     */
    public void tick() {
        currentTick++;
        
        if (currentTick % 100 == 0) {
            cleanupCache();
        }
    }
    
    /**
     * Analyze the room containing the given position.
     */
    public RoomData analyzeRoom(BlockPos position) {
        // Null results are never cached, so positions that are not in a room are rescanned on
        // every call.
        if (position == null || !level.isLoaded(position)) {
            return null;
        }
        
        // Keys are made immutable so that a mutable position passed in cannot later change and
        // corrupt the hash map lookups.
        BlockPos roomKey = position.immutable();
        
        // Any floor tile of a cached room hits here, not just the original query point; an expired
        // entry falls through and is overwritten by a fresh scan.
        if (roomCache.containsKey(roomKey)) {
            Long timestamp = cacheTimestamps.get(roomKey);
            if (timestamp != null && currentTick - timestamp < CACHE_EXPIRY_TICKS) {
                return roomCache.get(roomKey);
            }
        }
        
        RoomData room = scanRoom(position);
        if (room != null) {
            // Caching under every tile lets a later query anywhere on the same floor reuse this
            // scan; tiles from an older, larger scan of the room stay cached until they expire.
            for (BlockPos floorTile : room.floorTiles) {
                BlockPos tileKey = floorTile.immutable();
                roomCache.put(tileKey, room);
                cacheTimestamps.put(tileKey, currentTick);
            }
        }
        
        return room;
    }
    
    /**
     * Scan for room boundaries and features using flood fill.
     */
    private RoomData scanRoom(BlockPos startPos) {
        // Positions that do not look enclosed return null before any fill is done.
        if (!isInsideRoom(startPos)) {
            return null;
        }
        
        Set<BlockPos> floorTiles = new HashSet<>();
        List<DoorwayData> doorways = new ArrayList<>();
        List<BlockPos> openings = new ArrayList<>();
        // Holds every position already queued or classified, so each neighbor is judged once per
        // scan even when it turns out not to be walkable.
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> toVisit = new LinkedList<>();
        
        toVisit.add(startPos);
        visited.add(startPos);
        
        // Breadth-first over the four horizontal neighbors at one Y level only, so stairs and
        // steps between levels are never followed; hitting the size cap discards whatever is still
        // queued.
        while (!toVisit.isEmpty() && floorTiles.size() < MAX_ROOM_SIZE) {
            BlockPos current = toVisit.poll();
            
            // If the start itself is not walkable, nothing is added and the queue empties, which
            // leads to the null return below.
            if (!isWalkableFloor(current)) {
                continue;
            }
            
            floorTiles.add(current);
            
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos neighbor = current.relative(dir);
                
                if (visited.contains(neighbor)) {
                    continue;
                }
                // Marked before classification so a door that borders two floor tiles is analyzed
                // only once.
                visited.add(neighbor);
                
                // Doors are tested before walkability because a door position also passes
                // isWalkableFloor; without this order the fill would walk through doors into the
                // next room instead of stopping at the boundary.
                if (isDoorway(neighbor)) {
                    DoorwayData doorway = analyzeDoorway(neighbor);
                    if (doorway != null && !containsDoorway(doorways, doorway)) {
                        doorways.add(doorway);
                    }
                } else if (isWallOpening(neighbor)) {
                    if (!openings.contains(neighbor)) {
                        openings.add(neighbor);
                    }
                    toVisit.add(neighbor);
                } else if (isWalkableFloor(neighbor)) {
                    toVisit.add(neighbor);
                }
            }
        }
        
        if (floorTiles.isEmpty()) {
            return null;
        }
        
        BlockPos center = calculateCenter(floorTiles);
        RoomType type = determineRoomType(floorTiles, doorways);
        
        return new RoomData(center, floorTiles, doorways, openings, type);
    }
    
    /**
     * Check if position is inside a room.
     */
    private boolean isInsideRoom(BlockPos pos) {
        // Counts how many of the four horizontal directions reach a two-high wall within 12
        // blocks, giving a value from 0 to 4.
        int wallCount = 0;
        
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dist = 1; dist <= 12; dist++) {
                BlockPos checkPos = pos.relative(dir, dist);
                if (isSolidWall(checkPos)) {
                    wallCount++;
                    break;
                }
            }
        }
        
        boolean hasCeiling = false;
        // Starts two above the feet position, i.e. just above the head space.
        for (int dy = 2; dy <= 6; dy++) {
            BlockPos above = pos.above(dy);
            if (isSolidBlock(above)) {
                hasCeiling = true;
                break;
            }
        }
        
        // Walls on two sides, such as a roofless courtyard, pass; one wall plus a ceiling also
        // passes; open ground with no wall in range fails.
        return wallCount >= 2 || (wallCount >= 1 && hasCeiling);
    }
    
    /**
     * Check if position is walkable floor.
     */
    private boolean isWalkableFloor(BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        
        // pos is the feet position: ground is one below and the head block one above.
        BlockState groundState = level.getBlockState(pos.below());
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(pos.above());
        
        boolean hasGround = isSolidGround(groundState, pos.below());
        boolean feetClear = isPassable(feetState, pos);
        boolean headClear = isPassable(headState, pos.above());
        
        return hasGround && feetClear && headClear;
    }
    
    /**
     * Slabs and stairs are SOLID ground - entities can stand on them
     */
    private boolean isSolidGround(BlockState state, BlockPos pos) {
        if (state.isAir()) {
            return false;
        }
        
        Block block = state.getBlock();
        
        // Slabs and stairs are SOLID ground - doesn't matter if top or bottom half
        if (block instanceof SlabBlock) {
            return true;
        }
        
        if (block instanceof StairBlock) {
            return true;
        }
        
        // Carpets can be walked on but need block below
        if (block instanceof CarpetBlock) {
            // Carpet counts only if what is under it is ground, checked recursively one layer at a
            // time for stacked carpets.
            if (!level.isLoaded(pos.below())) {
                return false;
            }
            return isSolidGround(level.getBlockState(pos.below()), pos.below());
        }
        
        // Any other block counts only if its top face is sturdy.
        return state.isFaceSturdy(level, pos, Direction.UP);
    }
    
    /**
     * Check if block is passable (doesn't block movement).
     */
    private boolean isPassable(BlockState state, BlockPos pos) {
        // Doors, swing doors and gates are passable whether open or closed; trapdoors defer to
        // DoorTraversalPolicy for their open state.
        if (state.isAir()) {
            return true;
        }
        
        Block block = state.getBlock();
        
        if (block instanceof DoorBlock) {
            return true;
        }
        if (block instanceof AbstractSwingDoorBlock) {
            return true;
        }
        if (block instanceof FenceGateBlock) {
            return true;
        }
        if (block instanceof TrapDoorBlock) {
            return DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, state);
        }
        if (block instanceof SignBlock || block instanceof WallSignBlock) {
            return true;
        }
        if (block instanceof TorchBlock || block instanceof WallTorchBlock) {
            return true;
        }
        if (block instanceof ButtonBlock || block instanceof LeverBlock) {
            return true;
        }
        if (block instanceof CarpetBlock) {
            return true;
        }
        if (block instanceof PressurePlateBlock || block instanceof WeightedPressurePlateBlock) {
            return true;
        }
        if (block instanceof LadderBlock) {
            return true;
        }
        
        // Other blocks are passable unless their top face is sturdy, so e.g. a bottom slab at feet
        // level counts as passable.
        return !state.isFaceSturdy(level, pos, Direction.UP);
    }
    
    /**
     * Check if position is a solid wall.
     */
    private boolean isSolidWall(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }
        
        // Requires two stacked solid blocks, so a one-high ledge does not count as a wall.
        return isSolidBlock(pos) && isSolidBlock(pos.above());
    }
    
    /**
     * Check if block is solid (blocks movement/vision).
     */
    private boolean isSolidBlock(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }
        
        BlockState state = level.getBlockState(pos);
        
        if (state.isAir()) {
            return false;
        }
        
        Block block = state.getBlock();
        
        // Door-like blocks are never solid, so a door in a wall does not count as part of it.
        if (block instanceof DoorBlock) {
            return false;
        }
        if (block instanceof AbstractSwingDoorBlock) {
            return false;
        }
        if (block instanceof FenceGateBlock) {
            return false;
        }
        if (block instanceof TrapDoorBlock) {
            return false;
        }
        
        // Glass-like blocks and bars count as solid even where their faces are not sturdy, since
        // they still block passage.
        if (block instanceof TransparentBlock) {
            return true;
        }
        if (block instanceof IronBarsBlock) {
            return true;
        }
        
        // Otherwise solid if any one horizontal face is sturdy.
        return state.isFaceSturdy(level, pos, Direction.NORTH) ||
               state.isFaceSturdy(level, pos, Direction.SOUTH) ||
               state.isFaceSturdy(level, pos, Direction.EAST) ||
               state.isFaceSturdy(level, pos, Direction.WEST);
    }
    
    /**
     * Check if position is a doorway.
     */
    private boolean isDoorway(BlockPos pos) {
        // Only doors, swing doors and gates qualify; trapdoors are not doorways here even though
        // other checks treat them specially.
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }
        
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        
        if (block instanceof DoorBlock) return true;
        if (block instanceof AbstractSwingDoorBlock) return true;
        if (block instanceof FenceGateBlock) return true;
        
        return false;
    }
    
    /**
     * Check if position is a wall opening.
     */
    private boolean isWallOpening(BlockPos pos) {
        // The position must itself be walkable, touch at least two walls and at least one other
        // walkable tile.
        if (!isWalkableFloor(pos)) {
            return false;
        }
        
        int solidNeighbors = 0;
        int airNeighbors = 0;
        
        // Example: a gap in an east–west wall has walls east and west and floor north and south,
        // giving 2 and 2; a room corner or a one-wide corridor tile also qualifies.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(dir);
            if (isSolidWall(neighbor)) {
                solidNeighbors++;
            } else if (isWalkableFloor(neighbor)) {
                airNeighbors++;
            }
        }
        
        return solidNeighbors >= 2 && airNeighbors >= 1;
    }
    
    /**
     * Analyze a doorway at the given position.
     */
    private DoorwayData analyzeDoorway(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) {
            return null;
        }
        
        BlockState state = level.getBlockState(doorPos);
        
        Direction facing = null;
        // Doors and gates carry a horizontal facing, which is used directly.
        if (state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            facing = state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
        }
        
        // Otherwise the first adjacent wall direction is rotated clockwise so the axis runs across
        // the wall; a wall to the north gives facing east, with sides east and west.
        if (facing == null) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos sidePos = doorPos.relative(dir);
                if (isSolidWall(sidePos)) {
                    facing = dir.getClockWise();
                    break;
                }
            }
        }
        
        // Fallback when there is no facing and no adjacent wall.
        if (facing == null) {
            facing = Direction.NORTH;
        }
        
        BlockPos sideA = doorPos.relative(facing);
        BlockPos sideB = doorPos.relative(facing.getOpposite());
        
        DoorType doorType = DoorType.WOODEN;
        // Iron doors are matched by block, gates by class; every other doorway stays WOODEN.
        if (state.is(Blocks.IRON_DOOR)) {
            doorType = DoorType.IRON;
        } else if (state.getBlock() instanceof FenceGateBlock) {
            doorType = DoorType.FENCE_GATE;
        } else if (state.getBlock() instanceof TrapDoorBlock) {
            doorType = DoorType.TRAPDOOR;
        }
        
        return new DoorwayData(doorPos, sideA, sideB, facing, doorType);
    }
    
    /**
     * closerThan uses a strict squared-distance test below 4, so both halves of a tall door and
     * side-by-side double doors, including diagonal ones, collapse to whichever was found first.
     */
    private boolean containsDoorway(List<DoorwayData> doorways, DoorwayData newDoorway) {
        for (DoorwayData existing : doorways) {
            if (existing.position.closerThan(newDoorway.position, 2.0)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Integer division truncates toward zero, so negative coordinates round toward zero: x values
     * -1 and -2 give -3/2 = -1. Callers never pass an empty set, and the result need not be a
     * floor tile, e.g. in an L-shaped room.
     */
    private BlockPos calculateCenter(Set<BlockPos> tiles) {
        int sumX = 0, sumY = 0, sumZ = 0;
        
        for (BlockPos pos : tiles) {
            sumX += pos.getX();
            sumY += pos.getY();
            sumZ += pos.getZ();
        }
        
        int count = tiles.size();
        return new BlockPos(sumX / count, sumY / count, sumZ / count);
    }
    
    /**
     * Tests run in order, corridor shape, then door count, then size: a 12 by 2 strip gives ratio
     * 6 with a minimum of 2, so it is a CORRIDOR whatever its doors; a 5 by 5 room with three
     * doors is a HALLWAY; with one door its 25 tiles make it MEDIUM.
     */
    private RoomType determineRoomType(Set<BlockPos> tiles, List<DoorwayData> doorways) {
        int size = tiles.size();
        int doorCount = doorways.size();
        
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
        
        for (BlockPos pos : tiles) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }
        
        int width = maxX - minX + 1;
        int length = maxZ - minZ + 1;
        // Width and length are at least 1 because the tile set is non-empty, so this never divides
        // by zero.
        float aspectRatio = (float) Math.max(width, length) / Math.min(width, length);
        
        if (aspectRatio > 3.0 && Math.min(width, length) <= 3) {
            return RoomType.CORRIDOR;
        }
        
        if (doorCount >= 3) {
            return RoomType.HALLWAY;
        }
        
        if (size < 16) {
            return RoomType.SMALL_ROOM;
        }
        
        if (size < 64) {
            return RoomType.MEDIUM_ROOM;
        }
        
        return RoomType.LARGE_ROOM;
    }
    
    /**
     * Find all doorways within a radius of a position.
     */
    public List<DoorwayData> findDoorwaysInRadius(BlockPos center, int radius) {
        // Scans a box of (2r+1)² × 5 positions; radius 16 means 33 × 33 × 5 = 5445 doorway checks.
        List<DoorwayData> doorways = new ArrayList<>();
        Set<BlockPos> checked = new HashSet<>();
        
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    
                    if (checked.contains(checkPos)) {
                        continue;
                    }
                    checked.add(checkPos);
                    
                    // Iteration runs with dy ascending inside each column, so the lower half of a
                    // door is found first and kept by the dedup.
                    if (isDoorway(checkPos)) {
                        DoorwayData doorway = analyzeDoorway(checkPos);
                        if (doorway != null && !containsDoorway(doorways, doorway)) {
                            doorways.add(doorway);
                        }
                    }
                }
            }
        }
        
        return doorways;
    }
    
    /**
     * Find the nearest doorway that leads toward the target.
     */
    public BlockPos findNearestDoorway(BlockPos from, BlockPos toward) {
        // Search radius is fixed at 16 regardless of how far away the target is.
        List<DoorwayData> doorways = findDoorwaysInRadius(from, 16);
        
        if (doorways.isEmpty()) {
            return null;
        }
        
        DoorwayData best = null;
        double bestScore = Double.MAX_VALUE;
        
        for (DoorwayData doorway : doorways) {
            double distFromEntity = from.distSqr(doorway.position);
            double distToTarget = doorway.position.distSqr(toward);
            // Squared distances, with distance to the target weighted at half: a door 3 away and
            // 10 from the target scores 9 + 50 = 59, while one 6 away and 2 from the target scores
            // 36 + 2 = 38 and wins.
            double score = distFromEntity + distToTarget * 0.5;
            
            if (score < bestScore) {
                bestScore = score;
                best = doorway;
            }
        }
        
        return best != null ? best.position : null;
    }
    
    /**
     * Pathfinding through rooms with cycle detection and depth limiting.
     */
    public List<BlockPos> findPathThroughRooms(BlockPos start, BlockPos goal) {
        // Each public call starts with a fresh visited set and depth 0.
        return findPathThroughRoomsInternal(start, goal, new HashSet<>(), 0);
    }
    
    private static final int MAX_ROOM_DEPTH = 20;
    
    /**
     * Returns door positions in travel order followed by the goal; the visited set is shared
     * across recursion levels.
     */
    private List<BlockPos> findPathThroughRoomsInternal(BlockPos start, BlockPos goal, 
            Set<BlockPos> visitedRoomCenters, int depth) {
        List<BlockPos> waypoints = new ArrayList<>();
        
        if (depth > MAX_ROOM_DEPTH) {
            LOGGER.warn("RoomAnalyzer: Max depth {} reached, stopping room traversal from {} to {}", 
                MAX_ROOM_DEPTH, start, goal);
            waypoints.add(goal);
            return waypoints;
        }
        
        RoomData startRoom = analyzeRoom(start);
        RoomData goalRoom = analyzeRoom(goal);
        
        // If either end is not in a room, the result is empty, without even the goal.
        if (startRoom == null || goalRoom == null) {
            return waypoints;
        }
        
        // Rooms are identified by center; a cache hit returns the same RoomData object, so the
        // same room compares equal.
        if (startRoom.center.equals(goalRoom.center)) {
            waypoints.add(goal);
            return waypoints;
        }
        
        // Reentering a room already on this route ends the search with the goal as the last
        // waypoint.
        if (visitedRoomCenters.contains(startRoom.center)) {
            LOGGER.debug("RoomAnalyzer: Cycle detected at room center {}, stopping traversal", 
                startRoom.center);
            waypoints.add(goal);
            return waypoints;
        }
        
        visitedRoomCenters.add(startRoom.center);
        
        DoorwayData exitDoor = findBestExitDoorway(startRoom, goal, visitedRoomCenters);
        
        if (exitDoor != null) {
            waypoints.add(exitDoor.position);
            
            // The next room starts from whichever door side is farther from start; ties keep
            // sideB.
            BlockPos nextRoom = exitDoor.sideB;
            if (start.distSqr(exitDoor.sideA) > start.distSqr(exitDoor.sideB)) {
                nextRoom = exitDoor.sideA;
            }
            
            // Recursion stops once the far side is strictly within 3 blocks of the goal.
            if (!nextRoom.closerThan(goal, 3.0)) {
                List<BlockPos> remainingPath = findPathThroughRoomsInternal(
                    nextRoom, goal, visitedRoomCenters, depth + 1);
                waypoints.addAll(remainingPath);
            }
        }
        
        waypoints.add(goal);
        return waypoints;
    }
    
    /**
     * throughDoor is the side that is not a floor tile of this room; analyzing it scans and caches
     * the neighbor room as a side effect. Doors into visited rooms are skipped, while doors
     * leading to non-rooms stay eligible. Score example: far side 5 from goal and door 4 from
     * center gives 25 + 16 × 0.3 = 29.8.
     */
    private DoorwayData findBestExitDoorway(RoomData room, BlockPos goal, Set<BlockPos> visitedRoomCenters) {
        if (room.doorways.isEmpty()) {
            return null;
        }
        
        DoorwayData best = null;
        double bestScore = Double.MAX_VALUE;
        
        for (DoorwayData doorway : room.doorways) {
            BlockPos throughDoor = doorway.sideB;
            if (room.floorTiles.contains(doorway.sideB)) {
                throughDoor = doorway.sideA;
            }
            
            RoomData nextRoom = analyzeRoom(throughDoor);
            if (nextRoom != null && visitedRoomCenters.contains(nextRoom.center)) {
                continue;
            }
            
            double distToGoal = throughDoor.distSqr(goal);
            double distFromCenter = room.center.distSqr(doorway.position);
            double score = distToGoal + distFromCenter * 0.3;
            
            if (score < bestScore) {
                bestScore = score;
                best = doorway;
            }
        }
        
        return best;
    }
    
    /**
     * Timestamps are pruned first and rooms are then dropped where their timestamp is gone, so the
     * order matters. Entries aged between 200 and 400 survive here but are rescanned by
     * analyzeRoom.
     */
    private void cleanupCache() {
        cacheTimestamps.entrySet().removeIf(entry -> 
            currentTick - entry.getValue() > CACHE_EXPIRY_TICKS * 2
        );
        roomCache.keySet().removeIf(key -> !cacheTimestamps.containsKey(key));
    }
    
    /**
     * Empties both maps together; currentTick is kept.
     */
    public void clearCache() {
        roomCache.clear();
        cacheTimestamps.clear();
    }
}
