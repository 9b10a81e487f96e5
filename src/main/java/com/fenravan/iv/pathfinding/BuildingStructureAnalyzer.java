package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Analyzes building structure including floors, staircases, and entry points.
 * Used to enable fast multi-floor pathfinding via stairs/ladders.
 */
public class BuildingStructureAnalyzer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingStructureAnalyzer.class);
    private static final long SLOW_ANALYSIS_LOG_COOLDOWN_TICKS = 200L;
    private static final int MAX_STAIR_TRACE_BLOCKS = 256;
    
    private final Level level;
    private long lastSlowAnalysisTick = Long.MIN_VALUE;
    private int sectionsScanned;
    private int sectionsSkipped;
    private int candidateBlocksRead;

    public BuildingStructureAnalyzer(Level level) {
        this.level = level;
    }
    
    /**
     * Represents a floor within a building
     */
    public static class FloorData {
        public final int yLevel;                    // Y level of the floor (walkable surface)
        public final List<BlockPos> entryPoints;    // Doors/openings at this floor
        public final List<BlockPos> internalDoors;  // Doors connecting to other rooms on this floor
        public final BlockPos stairConnectionUp;    // Stair opening to upper floor (if any)
        public final BlockPos stairConnectionDown;  // Stair opening to lower floor (if any)
        
        public FloorData(int yLevel, BlockPos stairUp, BlockPos stairDown) {
            this.yLevel = yLevel;
            this.entryPoints = new ArrayList<>();
            this.internalDoors = new ArrayList<>();
            this.stairConnectionUp = stairUp;
            this.stairConnectionDown = stairDown;
        }
    }
    
    /**
     * Represents a staircase connecting floors
     */
    public static class StaircaseData {
        public final BlockPos bottomPos;    // Bottom entry point of staircase
        public final BlockPos topPos;       // Top exit point of staircase
        public final int bottomY;           // Y level at bottom
        public final int topY;              // Y level at top
        public final List<BlockPos> stairBlocks; // All stair block positions
        
        public StaircaseData(BlockPos bottom, BlockPos top, List<BlockPos> stairs) {
            this.bottomPos = bottom;
            this.topPos = top;
            this.bottomY = bottom.getY();
            this.topY = top.getY();
            this.stairBlocks = stairs;
        }
        
        public boolean connectsFloors(int floorY1, int floorY2) {
            int minFloor = Math.min(floorY1, floorY2);
            int maxFloor = Math.max(floorY1, floorY2);
            // The test allows one block of slack at each end. For example, a staircase from y=64
            // to y=68 connects floors 65 and 69, because 64 <= 66 and 68 >= 68.
            return bottomY <= minFloor + 1 && topY >= maxFloor - 1;
        }
    }
    
    /**
     * Represents a ladder connecting floors or levels
     */
    public static class LadderData {
        public final BlockPos bottomPos;    // Bottom entry point of ladder shaft
        public final BlockPos topPos;       // Top exit point of ladder shaft 
        public final int bottomY;           // Y level at bottom
        public final int topY;              // Y level at top
        public final List<BlockPos> ladderBlocks; // All ladder block positions
        
        public LadderData(BlockPos bottom, BlockPos top, List<BlockPos> ladders) {
            this.bottomPos = bottom;
            this.topPos = top;
            this.bottomY = bottom.getY();
            this.topY = top.getY();
            this.ladderBlocks = ladders;
        }
        
        public boolean connectsFloors(int floorY1, int floorY2) {
            int minFloor = Math.min(floorY1, floorY2);
            int maxFloor = Math.max(floorY1, floorY2);
            // This uses the same one-block tolerance as StaircaseData.connectsFloors.
            return bottomY <= minFloor + 1 && topY >= maxFloor - 1;
        }
    }
    
    /**
     * Complete structural analysis of a building
     */
    public static class BuildingData {
        public final BlockPos center;
        public final List<FloorData> floors;
        public final List<StaircaseData> staircases;
        public final List<LadderData> ladders;
        public final List<BlockPos> allEntryPoints;
        public final Map<Integer, List<BlockPos>> entryPointsByFloor;
        public final int minY;
        public final int maxY;
        
        public BuildingData(BlockPos center, int minY, int maxY) {
            this.center = center;
            this.floors = new ArrayList<>();
            this.staircases = new ArrayList<>();
            this.ladders = new ArrayList<>();
            this.allEntryPoints = new ArrayList<>();
            this.entryPointsByFloor = new HashMap<>();
            this.minY = minY;
            this.maxY = maxY;
        }
        
        public StaircaseData findStaircaseBetweenFloors(int fromY, int toY) {
            for (StaircaseData stair : staircases) {
                if (stair.connectsFloors(fromY, toY)) {
                    return stair;
                }
            }
            return null;
        }
        
        public LadderData findLadderBetweenFloors(int fromY, int toY) {
            for (LadderData ladder : ladders) {
                if (ladder.connectsFloors(fromY, toY)) {
                    return ladder;
                }
            }
            return null;
        }
        
        public FloorData getFloorAt(int y) {
            for (FloorData floor : floors) {
                // The first floor within one block matches. Floors come from a TreeSet and are at
                // least three apart, so at most one floor can match.
                if (Math.abs(floor.yLevel - y) <= 1) {
                    return floor;
                }
            }
            return null;
        }
        
        public List<BlockPos> getEntryPointsForFloor(int y) {
            // Keys are in HashMap order. If two keys fall within one block of y, which match wins
            // is not defined.
            for (var entry : entryPointsByFloor.entrySet()) {
                if (Math.abs(entry.getKey() - y) <= 1) {
                    return entry.getValue();
                }
            }
            return Collections.emptyList();
        }
    }
    
    /**
     * Analyze a building centered at the given position.
     * @param startPos Starting position
     * @param searchRadius Horizontal search radius
     * @return BuildingData with all discovered structures
     */
    public BuildingData analyzeBuilding(BlockPos startPos, int searchRadius) {
        if (startPos == null || !level.isLoaded(startPos)) {
            return null;
        }

        long analysisStartNanos = System.nanoTime();
        // The counters are per call and are reset here. They are not safe for concurrent analyses
        // on one instance.
        candidateBlocksRead = 0;
        sectionsSkipped = 0;
        sectionsScanned = 0;
        // The radius is forced to at least 1, so the scans below always cover at least the center
        // column and its neighbors.
        searchRadius = Math.max(1, searchRadius);

        // First, find the building boundaries
        int minY = findBuildingMinY(startPos, searchRadius);
        int maxY = findBuildingMaxY(startPos, searchRadius);
        
        BuildingData building = new BuildingData(startPos, minY, maxY);
        
        // Find all staircases
        List<StaircaseData> staircases = findAllStaircases(startPos, searchRadius, minY, maxY);
        building.staircases.addAll(staircases);
        
        // Find all ladders
        List<LadderData> ladders = findAllLadders(startPos, searchRadius, minY, maxY);
        building.ladders.addAll(ladders);
        
        // Detect floor levels
        Set<Integer> floorYLevels = detectFloorLevels(startPos, searchRadius, minY, maxY);
        
        // Always add the entity's starting Y level as a floor if not already present
        // This ensures we can at least find entry points if they're navigating within the building
        int startY = startPos.getY();
        // A floor within one block of the start Y counts as covering it. This avoids adding a
        // near-duplicate floor one block off.
        boolean startYCovered = floorYLevels.stream().anyMatch(y -> Math.abs(y - startY) <= 1);
        if (!startYCovered) {
            floorYLevels.add(startY);
        }
        
        // For each floor level, find entry points
        for (int floorY : floorYLevels) {
            // Find staircase connections
            BlockPos stairUp = null;
            BlockPos stairDown = null;
            
            // If several staircases end near this floor, the last one in the list wins for each
            // direction.
            for (StaircaseData stair : staircases) {
                if (Math.abs(stair.bottomY - floorY) <= 1) {
                    stairUp = stair.bottomPos;
                }
                if (Math.abs(stair.topY - floorY) <= 1) {
                    stairDown = stair.topPos;
                }
            }
            
            FloorData floor = new FloorData(floorY, stairUp, stairDown);
            
            // Find entry points at this floor
            List<BlockPos> entries = findEntryPointsAtY(startPos, searchRadius, floorY, floor.internalDoors);
            floor.entryPoints.addAll(entries);
            // The same list instance is shared by the floor, the map and the flattened list.
            building.entryPointsByFloor.put(floorY, entries);
            building.allEntryPoints.addAll(entries);
            
            building.floors.add(floor);
        }

        long analysisNanos = System.nanoTime() - analysisStartNanos;
        long gameTime = level.getGameTime();
        // Only analyses that take 50 ms or more warn, at most once per 200 game ticks. A game time
        // below the last logged tick, for example after a time reset, re-arms the warning at once.
        if (analysisNanos >= 50_000_000L
                && (lastSlowAnalysisTick == Long.MIN_VALUE
                || gameTime < lastSlowAnalysisTick
                || gameTime - lastSlowAnalysisTick >= SLOW_ANALYSIS_LOG_COOLDOWN_TICKS)) {
            lastSlowAnalysisTick = gameTime;
            LOGGER.warn("[Navigation] slow building analysis dimension={} center={} radius={} y={}..{} ms={} sections={} skipped={} candidateReads={} floors={} stairs={} ladders={} entries={}",
                    level.dimension().location(), startPos, searchRadius, minY, maxY,
                    analysisNanos / 1_000_000L, sectionsScanned, sectionsSkipped, candidateBlocksRead,
                    building.floors.size(), building.staircases.size(), building.ladders.size(),
                    building.allEntryPoints.size());
        } else {
            LOGGER.debug("[Navigation] building center={} radius={} us={} sections={} skipped={} candidateReads={} floors={} stairs={} ladders={} entries={}",
                    startPos, searchRadius, analysisNanos / 1000L, sectionsScanned, sectionsSkipped,
                    candidateBlocksRead, building.floors.size(), building.staircases.size(),
                    building.ladders.size(), building.allEntryPoints.size());
        }
        
        return building;
    }
    
    /**
     * Find the minimum Y level of the building (lowest floor).
     */
    private int findBuildingMinY(BlockPos pos, int radius) {
        int minY = pos.getY();
        
        // Scan down from the block under the start for the ground the building stands on
        for (int dy = -1; dy >= -10; dy--) {
            BlockPos checkPos = pos.offset(0, dy, 0);
            BlockState state = level.getBlockState(checkPos);
            
            if (isSolidFoundation(state)) {
                minY = checkPos.getY() + 1; // Floor is one block above foundation
                break;
            }
        }
        
        return minY;
    }
    
    /**
     * Find the maximum Y level of the building (top floor or roof).
     */
    private int findBuildingMaxY(BlockPos pos, int radius) {
        int maxY = pos.getY();
        
        // Search upward for ceiling/roof
        for (int dy = 0; dy <= 20; dy++) {
            BlockPos checkPos = pos.offset(0, dy, 0);
            boolean hasRoof = false;
            
            // Check for roof blocks
            for (int dx = -radius / 2; dx <= radius / 2; dx++) {
                for (int dz = -radius / 2; dz <= radius / 2; dz++) {
                    BlockPos roofPos = checkPos.offset(dx, 0, dz);
                    if (!level.isLoaded(roofPos)) continue;
                    
                    BlockState state = level.getBlockState(roofPos);
                    if (isRoofBlock(state)) {
                        hasRoof = true;
                        break;
                    }
                }
                if (hasRoof) break;
            }
            
            if (hasRoof) {
                maxY = checkPos.getY();
            }
        }
        
        return maxY;
    }
    
    private boolean isSolidFoundation(BlockState state) {
        Block block = state.getBlock();
        return block == Blocks.STONE
            || block == Blocks.STONE_BRICKS
            || block == Blocks.COBBLESTONE
            || block == Blocks.DEEPSLATE
            || block == Blocks.POLISHED_DEEPSLATE
            || state.isFaceSturdy(level, BlockPos.ZERO, Direction.UP);
    }
    
    private boolean isRoofBlock(BlockState state) {
        Block block = state.getBlock();
        return block instanceof SlabBlock 
            || block instanceof StairBlock
            || block.getDescriptionId().contains("roof");
    }
    
    /**
     * Detect distinct floor levels within the building.
     */
    private Set<Integer> detectFloorLevels(BlockPos center, int radius, int minY, int maxY) {
        Set<Integer> floors = new TreeSet<>();
        floors.add(minY); // Ground floor always exists
        
        // Check for ceiling/floor patterns at each level
        for (int y = minY; y <= maxY; y++) {
            int solidCount = 0;
            int totalChecked = 0;
            
            // The grid is sampled every second block to cut reads. With radius 10, that is 6 x 6 =
            // 36 samples per layer.
            for (int dx = -radius / 2; dx <= radius / 2; dx += 2) {
                for (int dz = -radius / 2; dz <= radius / 2; dz += 2) {
                    BlockPos checkPos = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    totalChecked++;
                    
                    // Check if this is a solid floor that AI can stand on
                    if (state.isFaceSturdy(level, checkPos, Direction.UP) && !state.isAir()) {
                        // Doors don't count as floor; also verify there's clearance above
                        if (!(state.getBlock() instanceof DoorBlock) && !(state.getBlock() instanceof AbstractSwingDoorBlock)) {
                            BlockState above1 = level.getBlockState(checkPos.above());
                            BlockState above2 = level.getBlockState(checkPos.above(2));
                            
                            if (isPassable(checkPos.above(), above1) && isPassable(checkPos.above(2), above2)) {
                                solidCount++;
                            }
                        }
                    }
                }
            }
            
            // If at least 30% of the checked area has a floor at this Y level
            if (totalChecked > 0 && solidCount >= totalChecked * 0.3) {
                // This Y+1 is walkable floor level
                int floorLevel = y + 1;
                // A new floor is added only if it is at least three blocks from every existing
                // one. Ground-level minY is always added first, so it wins ties.
                if (floors.stream().noneMatch(f -> Math.abs(f - floorLevel) < 3)) {
                    floors.add(floorLevel);
                }
            }
        }
        
        return floors;
    }
    
    /**
     * Find all staircases in the building area.
     */
    private List<StaircaseData> findAllStaircases(BlockPos center, int radius, int minY, int maxY) {
        List<StaircaseData> staircases = new ArrayList<>();
        Set<BlockPos> processedStairs = new HashSet<>();

        scanVerticalCandidates(
            center,
            radius,
            minY,
            maxY + 5,
            state -> state.getBlock() instanceof StairBlock,
            (checkPos, state) -> {
                if (processedStairs.contains(checkPos)) {
                    return;
                }
                StaircaseData staircase = traceStaircase(checkPos);
                if (staircase != null) {
                    // Every block of a traced staircase is marked, including the blocks of short
                    // ones that are dropped. Later scan hits on the same structure then skip the
                    // trace.
                    processedStairs.addAll(staircase.stairBlocks);
                    // A rise of less than two blocks does not count as a floor link, so single
                    // steps and landings are ignored.
                    if (staircase.topY - staircase.bottomY >= 2) {
                        staircases.add(staircase);
                    }
                }
            });

        return staircases;
    }
    
    /**
     * Find all ladders in the building area.
     */
    private List<LadderData> findAllLadders(BlockPos center, int radius, int minY, int maxY) {
        List<LadderData> ladders = new ArrayList<>();
        Set<BlockPos> processedLadders = new HashSet<>();

        scanVerticalCandidates(
            center,
            radius,
            minY,
            maxY + 10,
            state -> state.getBlock() instanceof LadderBlock,
            (checkPos, state) -> {
                if (processedLadders.contains(checkPos)) {
                    return;
                }

                LadderData ladder = traceLadder(checkPos);
                if (ladder != null) {
                    // As with stairs, the whole shaft is marked before the height check, so each
                    // column is traced only once.
                    processedLadders.addAll(ladder.ladderBlocks);
                    if (ladder.topY - ladder.bottomY >= 2) {
                        ladders.add(ladder);
                    }
                }
            });
        
        return ladders;
    }

    /**
     * Visit every block matching the predicate in loaded chunks around the center,
     * skipping chunk sections that are empty or cannot contain a match.
     */
    private void scanVerticalCandidates(BlockPos center, int radius, int minY, int maxY,
                                        Predicate<BlockState> matches,
                                        BiConsumer<BlockPos, BlockState> visitor) {
        // The Y range is clamped to the build height so section lookups stay inside the chunk's
        // section array. An empty range, for example when maxY is below the build floor, returns
        // without visiting anything.
        int lowY = Math.max(level.getMinBuildHeight(), minY);
        int highY = Math.min(level.getMaxBuildHeight() - 1, maxY);
        if (lowY > highY) {
            return;
        }

        int minX = center.getX() - radius;
        int maxX = center.getX() + radius;
        int minZ = center.getZ() - radius;
        int maxZ = center.getZ() + radius;

        // An arithmetic shift right by four turns block coordinates into chunk coordinates and
        // floors negative values, so -1 >> 4 = -1 and not 0.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                Object loadedChunk;
                // On the server, getChunkNow returns only a chunk already in memory. The other
                // branch asks for FULL status with load=false. Neither branch loads or generates
                // chunks, and chunks that are absent are skipped.
                if (level instanceof ServerLevel serverLevel) {
                    loadedChunk = serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ);
                } else {
                    loadedChunk = level.getChunkSource().getChunk(chunkX, chunkZ, ChunkStatus.FULL, false);
                }
                if (loadedChunk == null) {
                    continue;
                }

                for (int sectionY = lowY >> 4; sectionY <= highY >> 4; sectionY++) {
                    LevelChunkSection section = ((ChunkAccess) loadedChunk).getSection(
                        ((ChunkAccess) loadedChunk).getSectionIndex(sectionY << 4));
                    // Sections with only air, or whose palette cannot hold a match, are skipped
                    // without reading any block. Both counters feed the slow-analysis log.
                    if (section.hasOnlyAir() || !section.maybeHas(matches)) {
                        sectionsSkipped++;
                        continue;
                    }
                    sectionsScanned++;

                    // The scan box is clamped to this chunk's 16-block span, so a radius that
                    // crosses chunk borders reads each column once. For example, center x=20 with
                    // radius 8 spans chunks 0 and 1 and reads x=12..15, then x=16..28.
                    int startX = Math.max(minX, chunkX << 4);
                    int endX = Math.min(maxX, (chunkX << 4) + 15);
                    int startZ = Math.max(minZ, chunkZ << 4);
                    int endZ = Math.min(maxZ, (chunkZ << 4) + 15);
                    int startY = Math.max(lowY, sectionY << 4);
                    int endY = Math.min(highY, (sectionY << 4) + 15);

                    for (int x = startX; x <= endX; x++) {
                        for (int z = startZ; z <= endZ; z++) {
                            for (int y = startY; y <= endY; y++) {
                                // Section-local coordinates are the low four bits, so x & 15 gives
                                // 0..15 within the chunk. This holds for negative world
                                // coordinates too, for example -17 & 15 = 15.
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                ++candidateBlocksRead;
                                if (matches.test(state)) {
                                    visitor.accept(new BlockPos(x, y, z), state);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Trace a ladder from a starting position to find its entry and exit.
     */
    private LadderData traceLadder(BlockPos startPos) {
        List<BlockPos> ladderBlocks = new ArrayList<>();
        BlockPos current = startPos;
        
        // Trace down
        while (level.isLoaded(current) && level.getBlockState(current).getBlock() instanceof LadderBlock) {
            ladderBlocks.add(current);
            current = current.below();
        }
        
        // Trace up
        current = startPos.above();
        while (level.isLoaded(current) && level.getBlockState(current).getBlock() instanceof LadderBlock) {
            ladderBlocks.add(current);
            current = current.above();
        }
        
        if (ladderBlocks.isEmpty()) return null;
        
        // Sort by Y coordinate
        ladderBlocks.sort(Comparator.comparingInt(Vec3i::getY));
        
        BlockPos bottomLadder = ladderBlocks.get(0);
        BlockPos topLadder = ladderBlocks.get(ladderBlocks.size() - 1);
        
        // Find walkable entry points near ladders
        BlockPos bottomEntry = findWalkableNearLadder(bottomLadder, false);
        BlockPos topEntry = findWalkableNearLadder(topLadder, true);
        
        return new LadderData(
            bottomEntry != null ? bottomEntry : bottomLadder,
            topEntry != null ? topEntry : topLadder.above(),
            ladderBlocks
        );
    }
    
    /**
     * Find a walkable position near a ladder.
     */
    private BlockPos findWalkableNearLadder(BlockPos ladderPos, boolean isTop) {
        if (!level.isLoaded(ladderPos)) return null;
        
        // Get the direction the ladder faces (it's attached to a wall)
        BlockState ladderState = level.getBlockState(ladderPos);
        if (ladderState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction ladderFacing = ladderState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            
            // Check the block on the side opposite to the ladder's facing
            BlockPos inFront = ladderPos.relative(ladderFacing.getOpposite());
            if (isWalkable(inFront)) {
                return inFront;
            }
        }
        
        // Check sides of the ladder
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = ladderPos.relative(side);
            if (isWalkable(sidePos)) {
                return sidePos;
            }
        }
        
        // Check above for top entry
        if (isTop) {
            BlockPos above = ladderPos.above();
            if (isWalkable(above)) {
                return above;
            }
        }
        
        return null;
    }
    
    /**
     * Trace a staircase from a starting stair block to find its entry and exit.
     */
    private StaircaseData traceStaircase(BlockPos startStair) {
        List<BlockPos> stairBlocks = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> toCheck = new LinkedList<>();
        toCheck.add(startStair);
        
        // The visited cap of 256 blocks bounds the flood fill on large stair builds. Once the cap
        // is reached, the staircase holds only the blocks found so far.
        while (!toCheck.isEmpty() && visited.size() < MAX_STAIR_TRACE_BLOCKS) {
            BlockPos current = toCheck.poll();
            // The same position can be queued more than once before it is polled, so it is checked
            // again here.
            if (visited.contains(current)) continue;
            if (!level.isLoaded(current)) continue;

            visited.add(current);
            BlockState state = level.getBlockState(current);
            
            // Only the start block can fail this test, because neighbors are queued only when they
            // are stairs. A non-stair start yields an empty list and a null result.
            if (!(state.getBlock() instanceof StairBlock)) continue;

            stairBlocks.add(current);
            
            // Check directly adjacent blocks
            for (Direction dir : Direction.values()) {
                BlockPos neighbor = current.relative(dir);
                if (!visited.contains(neighbor) && level.isLoaded(neighbor)) {
                    BlockState neighborState = level.getBlockState(neighbor);
                    if (neighborState.getBlock() instanceof StairBlock) {
                        toCheck.add(neighbor);
                    }
                }
            }
            
            // Check diagonal up and down
            for (Direction horizontal : Direction.Plane.HORIZONTAL) {
                BlockPos diagUp = current.above().relative(horizontal);
                BlockPos diagDown = current.below().relative(horizontal);
                
                if (!visited.contains(diagUp) && level.isLoaded(diagUp)) {
                    BlockState diagUpState = level.getBlockState(diagUp);
                    if (diagUpState.getBlock() instanceof StairBlock) {
                        toCheck.add(diagUp);
                    }
                }
                if (!visited.contains(diagDown) && level.isLoaded(diagDown)) {
                    BlockState diagDownState = level.getBlockState(diagDown);
                    if (diagDownState.getBlock() instanceof StairBlock) {
                        toCheck.add(diagDown);
                    }
                }
            }
        }
        
        if (stairBlocks.isEmpty()) return null;
        
        // Find lowest and highest stairs
        BlockPos lowestStair = stairBlocks.stream()
            .min(Comparator.comparingInt(Vec3i::getY))
            .orElse(startStair);
        
        BlockPos highestStair = stairBlocks.stream()
            .max(Comparator.comparingInt(Vec3i::getY))
            .orElse(startStair);
        
        // Find walkable entry points
        BlockPos bottomEntry = findWalkableNearStairs(lowestStair, false);
        BlockPos topEntry = findWalkableNearStairs(highestStair, true);
        
        return new StaircaseData(
            bottomEntry != null ? bottomEntry : lowestStair,
            topEntry != null ? topEntry : highestStair,
            stairBlocks
        );
    }
    
    /**
     * Find a walkable position near staircase ends.
     */
    private BlockPos findWalkableNearStairs(BlockPos stairPos, boolean isTop) {
        // Check positions around the stairs
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = stairPos.relative(dir);
            if (isWalkable(sidePos)) {
                return sidePos;
            }
        }
        
        // Check above for top entry, below for bottom
        BlockPos verticalPos = isTop ? stairPos.above() : stairPos.below();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = verticalPos.relative(dir);
            if (isWalkable(sidePos)) {
                return sidePos;
            }
        }
        
        // Check the stair position itself
        if (isWalkable(stairPos)) {
            return stairPos;
        }
        
        return null;
    }
    
    /**
     * Find entry points (doors/openings) at a specific Y level.
     */
    private List<BlockPos> findEntryPointsAtY(BlockPos center, int radius, int y, List<BlockPos> internalDoors) {
        List<BlockPos> entryPoints = new ArrayList<>(); // Exterior doors, fence gates and wall openings
        List<BlockPos> allDoors = new ArrayList<>(); // All doors found (fallback)
        
        int doorsFound = 0;
        int exteriorDoorsFound = 0;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                BlockPos pos = new BlockPos(center.getX() + dx, y, center.getZ() + dz);
                if (!level.isLoaded(pos)) continue;
                
                BlockState state = level.getBlockState(pos);
                
                // Check for doors - prioritize exterior doors
                if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof AbstractSwingDoorBlock) {
                    // Two-block doors are counted once, by their lower half. Blocks that have no
                    // half property always count.
                    if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                            || state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.UPPER) {
                        doorsFound++;
                        allDoors.add(pos);
                        
                        // Check if this door leads outside
                        if (isExteriorDoor(pos)) {
                            exteriorDoorsFound++;
                            entryPoints.add(pos);
                        } else {
                            // Non-exterior doors are added to the caller's list as a side effect.
                            internalDoors.add(pos);
                        }
                    }
                } 
                // Check for fence gates (always exterior/entry)
                else if (state.getBlock() instanceof FenceGateBlock) {
                    entryPoints.add(pos);
                }
                // Check for wall openings
                else if (isWallOpening(pos)) {
                    entryPoints.add(pos);
                }
            }
        }
        
        // If no entry points found, fall back to the closest door to the center
        if (entryPoints.isEmpty() && !allDoors.isEmpty()) {
            // Find door closest to the building center
            BlockPos bestDoor = null;
            double bestDist = Double.MAX_VALUE;
            for (BlockPos door : allDoors) {
                double dist = center.distSqr(door);
                if (dist < bestDist) {
                    bestDist = dist;
                    bestDoor = door;
                }
            }
            if (bestDoor != null) {
                entryPoints.add(bestDoor);
                LOGGER.debug("findEntryPointsAtY: no exterior doors found, using nearest door at {}", bestDoor);
            }
        }
        
        LOGGER.debug("findEntryPointsAtY: center={}, floorY={}, radius={}, doorsFound={}, exteriorDoors={}, totalEntryPoints={}",
            center, y, radius, doorsFound, exteriorDoorsFound, entryPoints.size());
        
        return entryPoints;
    }
    
    /**
     * Check if a door leads to the outside (exterior door vs internal door).
     * An exterior door has no roof above at least one of its horizontal sides.
     */
    private boolean isExteriorDoor(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) return false;
        
        // Check if there's a roof above to determine if door is inside a building
        // Internal doors usually have roofs, exterior doors usually don't
        int outdoorSides = 0;
        
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos outside = doorPos.relative(dir);
            if (!level.isLoaded(outside)) continue;
            
            // Look up to 10 blocks above this side for a ceiling or roof block
            boolean hasRoofAbove = false;
            // A side counts as covered if any of the ten blocks above it has a sturdy downward
            // face or is roof-like. One uncovered side is enough to make the door exterior.
            for (int y = 1; y <= 10; y++) {
                BlockState checkState = level.getBlockState(outside.above(y));
                if (checkState.isFaceSturdy(level, outside.above(y), Direction.DOWN) ||
                    isRoofBlock(checkState)) {
                    hasRoofAbove = true;
                    break;
                }
            }
            
            if (!hasRoofAbove) {
                outdoorSides++;
            }
        }
        
        // Consider it an exterior door if at least one side leads outdoors
        return outdoorSides >= 1;
    }
    
    /**
     * Check if this position is a wall opening that can be passed through.
     */
    private boolean isWallOpening(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        BlockState state = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());
        
        // Opening should be air or carpet, with air above
        if (!state.isAir() && !(state.getBlock() instanceof CarpetBlock)) return false;
        if (!above.isAir()) return false;
        
        // Below should be solid
        BlockState below = level.getBlockState(pos.below());
        if (!below.isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        
        // Count solid walls and open sides around the position
        int wallSides = 0;
        int openSides = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos wallCheck = pos.relative(dir);
            if (!level.isLoaded(wallCheck)) continue;
            
            BlockState wallState = level.getBlockState(wallCheck);
            // A side counts as a wall only when the face toward this position is sturdy. Sides
            // that are neither a wall nor open, for example glass panes, add to neither count.
            if (wallState.isFaceSturdy(level, wallCheck, dir.getOpposite())) {
                wallSides++;
            } else if (wallState.isAir() || wallState.getBlock() instanceof DoorBlock || 
                       wallState.getBlock() instanceof AbstractSwingDoorBlock) {
                openSides++;
            }
        }
        
        // Need at least 2 solid walls and 1 open side
        return wallSides >= 2 && openSides >= 1;
    }
    
    private boolean isWalkable(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        BlockState below = level.getBlockState(pos.below());
        BlockState state = level.getBlockState(pos);
        BlockState above = level.getBlockState(pos.above());
        
        // Must have solid ground below
        boolean hasGround = below.isFaceSturdy(level, pos.below(), Direction.UP)
            || below.getBlock() instanceof StairBlock
            || below.getBlock() instanceof SlabBlock;
        
        // Current position and above must be passable
        boolean posOk = isPassable(pos, state);
        boolean aboveOk = isPassable(pos.above(), above);

        return hasGround && posOk && aboveOk;
    }
    
    private boolean isPassable(BlockPos pos, BlockState state) {
        if (state.isAir()) return true;
        Block block = state.getBlock();
        return block instanceof DoorBlock
            || block instanceof AbstractSwingDoorBlock
            || block instanceof FenceGateBlock
            || DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, state)
            || block instanceof CarpetBlock
            || block instanceof SignBlock
            || block instanceof TorchBlock;
    }
    
    /**
     * Plan a path between two positions that may be on different floors.
     * Returns a list of waypoints including stair traversal.
     */
    public List<BlockPos> planMultiFloorPath(BlockPos start, BlockPos goal, BuildingData building) {
        int startY = start.getY();
        int goalY = goal.getY();
        
        // If same floor, no special handling needed
        if (Math.abs(startY - goalY) <= 1) {
            return null; // Use normal pathfinding
        }
        
        // Find staircase connecting the floors
        StaircaseData stairs = building.findStaircaseBetweenFloors(startY, goalY);
        if (stairs == null) {
            LOGGER.debug("No staircase found between Y={} and Y={}", startY, goalY);
            return null;
        }
        
        List<BlockPos> path = new ArrayList<>();
        
        // Determine direction
        boolean goingUp = goalY > startY;
        
        // Add staircase entry as waypoint
        BlockPos stairEntry = goingUp ? stairs.bottomPos : stairs.topPos;
        BlockPos stairExit = goingUp ? stairs.topPos : stairs.bottomPos;
        
        path.add(stairEntry);
        
        // Add intermediate stair positions
        for (BlockPos stairBlock : stairs.stairBlocks) {
            if (goingUp) {
                // For going up, add stairs between entry and exit
                if (stairBlock.getY() > stairEntry.getY() && stairBlock.getY() < stairExit.getY()) {
                    path.add(stairBlock);
                }
            } else {
                // For going down, add stairs between entry and exit
                if (stairBlock.getY() < stairEntry.getY() && stairBlock.getY() > stairExit.getY()) {
                    path.add(stairBlock);
                }
            }
        }
        
        // Sort path by Y for correct navigation order
        if (goingUp) {
            path.sort(Comparator.comparingInt(Vec3i::getY));
        } else {
            path.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        }
        
        // Add exit point
        path.add(stairExit);
        
        LOGGER.debug("Planned multi-floor path via staircase: {} waypoints, from Y={} to Y={}",
            path.size(), stairEntry.getY(), stairExit.getY());
        
        return path;
    }
    
    /**
     * Find the nearest staircase entry point from a given position.
     */
    public BlockPos findNearestStaircaseEntry(BlockPos from, int targetY, BuildingData building) {
        boolean goingUp = targetY > from.getY();
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (StaircaseData stair : building.staircases) {
            BlockPos entry = goingUp ? stair.bottomPos : stair.topPos;
            BlockPos exit = goingUp ? stair.topPos : stair.bottomPos;
            
            // Only consider staircases that go to our target floor
            boolean reachesFloor = goingUp ? exit.getY() >= targetY - 1 : exit.getY() <= targetY + 1;
            if (!reachesFloor) continue;
            
            double dist = from.distSqr(entry);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = entry;
            }
        }
        
        return nearest;
    }
    
    /**
     * Find the nearest entry point on a specific floor.
     */
    public BlockPos findNearestEntryPoint(BlockPos from, int targetFloorY, BuildingData building) {
        List<BlockPos> entries = building.getEntryPointsForFloor(targetFloorY);
        // With no entries near this floor, all floors are searched. The two-block filter below
        // still drops entries too far from the target, so the result can be null.
        if (entries.isEmpty()) {
            entries = building.allEntryPoints;
        }
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        for (BlockPos entry : entries) {
            // Skip entries on wrong floor
            if (Math.abs(entry.getY() - targetFloorY) > 2) continue;
            
            double dist = from.distSqr(entry);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = entry;
            }
        }
        
        return nearest;
    }
}
