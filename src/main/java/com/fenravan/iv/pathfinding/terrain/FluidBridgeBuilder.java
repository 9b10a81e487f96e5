package com.fenravan.iv.pathfinding.terrain;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility: bridge construction across fluid bodies.
 * Places one block per tick as the worker walks out.
 *
 * <p>Integrates with {@link FluidObstacleHandler} for block selection.
 *
 * <p>Max bridge length: 20 blocks.
 */
public class FluidBridgeBuilder {
    private static final Logger LOGGER = LoggerFactory.getLogger(FluidBridgeBuilder.class);

    /** Maximum bridge length in blocks */
    private static final int MAX_BRIDGE_LENGTH = 20;

    private final BaseWorkerEntity worker;
    private final List<BlockPos> bridgePlan;
    private int currentIndex = 0;
    private boolean complete = false;

    private FluidBridgeBuilder(BaseWorkerEntity worker, List<BlockPos> bridgePlan) {
        this.worker = worker;
        this.bridgePlan = bridgePlan;
    }

    /**
     * Plan a bridge across a fluid body toward the target.
     *
     * @param level The world level
     * @param worker The worker building the bridge
     * @param fluidStart First fluid block position
     * @param target Target position to reach across the fluid
     * @param crossDir Direction to cross (unit vector)
     * @return FluidBridgeBuilder ready to tick, or null if can't build
     */
    public static FluidBridgeBuilder plan(Level level, BaseWorkerEntity worker,
                                           BlockPos fluidStart, BlockPos target, Direction crossDir) {
        List<BlockPos> positions = new ArrayList<>();

        // Find the surface level of the fluid body
        BlockPos surfacePos = findFluidSurface(level, fluidStart);

        // Plan positions from fluid start to far side
        BlockPos current = surfacePos;
        // Caps the plan at 20 scanned positions; a fluid body wider than that yields a bridge that
        // ends short of the far side.
        for (int i = 0; i < MAX_BRIDGE_LENGTH; i++) {
            // Stop once neither this position nor the one below holds fluid
            if (level.getFluidState(current).isEmpty() && level.getFluidState(current.below()).isEmpty()) {
                break;
            }
            // Only air or fluid positions are filled; solid blocks inside the run are stepped over
            // without taking a block.
            if (level.getBlockState(current).isAir() || !level.getFluidState(current).isEmpty()) {
                positions.add(current);
            }
            current = current.relative(crossDir);
        }

        if (positions.isEmpty()) {
            LOGGER.debug("FluidBridgeBuilder: No positions needed for bridge");
            return null;
        }

        // Check if worker has enough blocks
        int available = FluidObstacleHandler.countPlaceableBlocks(worker);
        if (available < positions.size()) {
            LOGGER.debug("FluidBridgeBuilder: Not enough blocks ({} needed, {} available)",
                    positions.size(), available);
            return null;
        }

        LOGGER.debug("FluidBridgeBuilder: Planned bridge with {} blocks", positions.size());
        return new FluidBridgeBuilder(worker, positions);
    }

    /**
     * Tick the bridge build. Places the next block if the worker is close enough.
     *
     * @param level The world level
     * @return true if bridge is complete
     */
    public boolean tickBuild(Level level) {
        if (complete || currentIndex >= bridgePlan.size()) {
            complete = true;
            return true;
        }

        // Check if worker is close to the next position to fill
        BlockPos target = bridgePlan.get(currentIndex);
        // distSqr above 25 means more than 5 blocks away.
        if (worker.blockPosition().distSqr(target) > 25.0) {
            // Not close enough — walk toward it
            BlockPos moveTarget = currentIndex > 0 ? bridgePlan.get(currentIndex - 1) : target;
            worker.getMoveControl().setWantedPosition(
                    moveTarget.getX() + 0.5, moveTarget.getY(), moveTarget.getZ() + 0.5, 1.0);
            return false;
        }

        // Worker is close enough — place the block
        ItemStack blockStack = FluidObstacleHandler.findAndRemovePlaceableBlock(worker);
        // Running out of blocks ends the build as complete even though positions remain, so
        // isComplete does not mean the bridge was finished.
        if (blockStack.isEmpty()) {
            LOGGER.debug("FluidBridgeBuilder: No more blocks in inventory");
            complete = true;
            return true;
        }

        // A non-block item is still consumed and the index advances, leaving that position
        // unfilled.
        if (blockStack.getItem() instanceof BlockItem blockItem) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(target, blockItem.getBlock().defaultBlockState(), 3);
            LOGGER.debug("FluidBridgeBuilder: Placed block at {}", target);
        }

        currentIndex++;

        if (currentIndex >= bridgePlan.size()) {
            complete = true;
            LOGGER.debug("FluidBridgeBuilder: Bridge complete ({} blocks)", bridgePlan.size());
            return true;
        }

        return false;
    }

    /**
     * Whether the bridge build is complete.
     */
    public boolean isComplete() {
        return complete;
    }

    /**
     * Get the number of remaining blocks to place.
     */
    public int getRemainingBlocks() {
        return bridgePlan.size() - currentIndex;
    }

    /**
     * Get the current position being built.
     */
    public BlockPos getNextBuildPosition() {
        if (currentIndex >= bridgePlan.size()) return null;
        return bridgePlan.get(currentIndex);
    }

    /**
     * Find the surface level of a fluid body starting from given position.
     */
    private static BlockPos findFluidSurface(Level level, BlockPos pos) {
        BlockPos surface = pos;
        // Walk upward to the last fluid block below a non-fluid block
        for (int y = 0; y < 10; y++) {
            BlockPos above = pos.above(y + 1);
            if (level.getFluidState(above).isEmpty()) {
                surface = pos.above(y);
                break;
            }
        }
        return surface;
    }
}
