package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.level.block.vehicle.LandingRunwayBlock;
import com.fenravan.iv.world.level.block.vehicle.SubmarineExtensionBlock;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the blocks of a vehicle to activate: everything face-connected to the driver seat, short of
 * air, fluids, unbreakable blocks, natural ground (dirt, stone, sand, gravel) and landing runways,
 * which are where a vehicle stands rather than what it is made of. The structure must reach the
 * steering wheel and hold an engine.
 */
public final class VehicleStructureScanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleStructureScanner.class);
    /** Larger structures are refused instead of half-scanned. */
    private static final int MAX_BLOCKS = 4096;
    /** No vehicle block may lie further than this from the seat on any axis. */
    private static final int MAX_RADIUS = 48;

    private VehicleStructureScanner() {}

    /** The scanned structure, or null when it is too large, touches unloaded chunks or is incomplete. */
    @Nullable
    public static VehicleStructureData scanStructure(ServerLevel level, BlockPos seatPos, BlockPos wheelPos) {
        if (level == null || seatPos == null || wheelPos == null) return null;
        VehicleChunkManager chunkManager = new VehicleChunkManager();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        BlockPos enginePos = null;
        EngineType engineType = null;
        boolean submarineExtension = false;
        visited.add(seatPos.immutable());
        queue.add(seatPos.immutable());
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                LOGGER.debug("Vehicle scan from {} reached an unloaded chunk at {}", seatPos, pos);
                return null;
            }
            BlockState state = level.getBlockState(pos);
            if (!isVehicleBlock(level, pos, state)) continue;
            if (chunkManager.getTotalBlocks() >= MAX_BLOCKS) {
                LOGGER.debug("Vehicle scan from {} exceeded {} blocks", seatPos, MAX_BLOCKS);
                return null;
            }
            chunkManager.addBlock(pos, state);
            if (enginePos == null && level.getBlockEntity(pos) instanceof EngineBlockEntity engine) {
                // The engine nearest the seat drives the vehicle; further engines (the airbus has two) ride along.
                enginePos = pos;
                engineType = engine.getEngineType();
            }
            submarineExtension |= state.getBlock() instanceof SubmarineExtensionBlock;
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                if (Math.abs(next.getX() - seatPos.getX()) <= MAX_RADIUS
                        && Math.abs(next.getY() - seatPos.getY()) <= MAX_RADIUS
                        && Math.abs(next.getZ() - seatPos.getZ()) <= MAX_RADIUS
                        && visited.add(next)) {
                    queue.add(next);
                }
            }
        }
        if (enginePos == null || !chunkManager.containsBlock(seatPos) || !chunkManager.containsBlock(wheelPos)) {
            return null;
        }
        chunkManager.finalizeBlocks();
        return new VehicleStructureData(seatPos.immutable(), wheelPos.immutable(), enginePos, engineType,
                chunkManager, submarineExtension);
    }

    private static boolean isVehicleBlock(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.isAir() && !(state.getBlock() instanceof LiquidBlock) && state.getDestroySpeed(level, pos) >= 0
                && !state.is(BlockTags.DIRT) && !state.is(BlockTags.BASE_STONE_OVERWORLD)
                && !state.is(BlockTags.BASE_STONE_NETHER) && !state.is(BlockTags.SAND) && !state.is(Blocks.GRAVEL)
                && !(state.getBlock() instanceof LandingRunwayBlock);
    }
}
