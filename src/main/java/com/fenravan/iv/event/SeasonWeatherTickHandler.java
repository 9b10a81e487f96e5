package com.fenravan.iv.event;

import com.fenravan.iv.crypto.time.SeasonManager;

import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles season weather and snow accumulation tick events.
 * Controls snow placement and melting.
 */
public class SeasonWeatherTickHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SeasonWeatherTickHandler.class);
    private static final Random RANDOM = new Random();
    /**
     * Not read in this class; the snow steps run on their own 100- and 200-tick periods.
     */
    private static final int TICK_INTERVAL = 40; // Every 2 seconds

    /**
     * Per-tick season update, snow accumulation and melting in overworld levels.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // Overworld game time drives the cadence for every level, so the modulo checks stay tied
        // to one clock.
        long tickCount = event.getServer().overworld().getGameTime();

        for (ServerLevel level : event.getServer().getAllLevels()) {
            // Only the overworld has a SeasonManager tick, so season time advances once per server
            // tick.
            if (level.dimension() != Level.OVERWORLD) continue;

            SeasonManager seasonManager = SeasonManager.get(level);
            // Ticks before the snow checks so isSnowing and the temperature reflect this tick's
            // state.
            seasonManager.tick();

            // Snow accumulation during snowfall (every 5 seconds); this runs every 40 ticks at offset
            // 5, so the window catches one call per 100 ticks
            if (seasonManager.isSnowing() && tickCount % 100 < 40) {
                tickSnowAccumulation(level, seasonManager);
            }

            // Snow melting when not snowing
            if (!seasonManager.isSnowing() && seasonManager.getCurrentTemperature() > 0 && tickCount % 200 < 40) {
                // Needs a temperature above zero and no snowfall; at exactly 0 snow neither builds
                // nor melts.
                tickSnowMelting(level, seasonManager);
            }
        }
    }

    /**
     * Place snow layers near players for atmospheric snowfall effect.
     */
    private static void tickSnowAccumulation(ServerLevel level, SeasonManager seasonManager) {
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // Only process around player positions for performance
        for (ServerPlayer player : level.players()) {
            BlockPos playerPos = player.blockPosition();

            // Random positions within a small radius around each player
            int attempts = 0;
            int maxAttempts = 16;
            int snowPlaced = 0;

            // At most 4 changes and 16 tries per player per pass, so cost stays fixed whatever the
            // snowfall rate.
            while (attempts < maxAttempts && snowPlaced < 4) {
                attempts++;

                // nextInt(64) - 32 gives offsets of -32 to +31, a 64x64 square with the player
                // just off centre.
                int x = playerPos.getX() + RANDOM.nextInt(64) - 32;
                int z = playerPos.getZ() + RANDOM.nextInt(64) - 32;
                mutablePos.set(x, 0, z);

                // Get the position above the highest motion-blocking block
                BlockPos topPos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, mutablePos);

                // Checked per column, so columns that are too warm are skipped without reading
                // block states.
                if (!seasonManager.shouldAccumulateSnow(topPos)) continue;

                BlockState stateAtTop = level.getBlockState(topPos);
                BlockState stateBelow = level.getBlockState(topPos.below());

                // Check if we can place snow
                if (stateAtTop.isAir() && stateBelow.isSolidRender(level, topPos.below())) {
                    // Place snow layer
                    level.setBlock(topPos, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                    snowPlaced++;
                } else if (stateAtTop.is(Blocks.SNOW)) {
                    // Increase snow layer level
                    int layers = stateAtTop.getValue(SnowLayerBlock.LAYERS);
                    // Multiplied by 8, so any getMaxSnowLayers of 1 or more allows a full 8-layer
                    // block; the layers < 8 check still caps a single block at 8.
                    int maxLayers = seasonManager.getMaxSnowLayers(topPos) * 8;

                    if (layers < 8 && layers < maxLayers) {
                        level.setBlock(topPos, stateAtTop.setValue(SnowLayerBlock.LAYERS, layers + 1),
                            Block.UPDATE_CLIENTS);
                        snowPlaced++;
                    } else if (layers >= 8 && seasonManager.getSnowAccumulation() >= 2) {
                        // Start a new snow layer above when fully accumulated
                        BlockPos abovePos = topPos.above();
                        // Stacking onto a new block needs the block above to be air and a snow
                        // accumulation of at least 2.
                        if (level.getBlockState(abovePos).isAir()) {
                            level.setBlock(abovePos, Blocks.SNOW.defaultBlockState(), Block.UPDATE_CLIENTS);
                            snowPlaced++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reduce snow layers when not snowing (gradual thaw).
     */
    private static void tickSnowMelting(ServerLevel level, SeasonManager seasonManager) {
        // Overlapping players may sample the same column in one pass and melt it more than once.
        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();

        // Process around player positions
        for (ServerPlayer player : level.players()) {
            BlockPos playerPos = player.blockPosition();

            int attempts = 0;
            int maxAttempts = 8; // Fewer attempts for melting

            while (attempts < maxAttempts) {
                attempts++;

                int x = playerPos.getX() + RANDOM.nextInt(64) - 32;
                int z = playerPos.getZ() + RANDOM.nextInt(64) - 32;
                mutablePos.set(x, 0, z);

                // Get the position above the highest motion-blocking block
                BlockPos topPos = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, mutablePos);

                // Check blocks at and below the top position
                for (int yOffset = 0; yOffset >= -3; yOffset--) {
                    // Looks at the top position and up to three blocks below, because snow may sit
                    // under the heightmap top.
                    BlockPos checkPos = topPos.offset(0, yOffset, 0);

                    // Stops before reading below the world floor.
                    if (checkPos.getY() < level.getMinBuildHeight()) break;

                    BlockState state = level.getBlockState(checkPos);

                    if (state.is(Blocks.SNOW)) {
                        if (seasonManager.shouldSnowMelt(checkPos)) {
                            int layers = state.getValue(SnowLayerBlock.LAYERS);

                            if (layers > 1) {
                                // Reduce snow layers
                                level.setBlock(checkPos, state.setValue(SnowLayerBlock.LAYERS, layers - 1),
                                    Block.UPDATE_CLIENTS);
                            } else {
                                // Remove snow, possibly leaving water
                                if (RANDOM.nextFloat() < 0.8f) {
                                    // Create a water source
                                    level.setBlock(checkPos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
                                    // The scheduled fluid tick makes the new water source start
                                    // flowing after 20 to 59 ticks.
                                    level.scheduleTick(checkPos, Fluids.WATER, 20 + RANDOM.nextInt(40));
                                } else {
                                    level.setBlock(checkPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                                }
                            }
                        }
                        // Stops at the first snow found even if it does not melt this time, so
                        // lower snow in the same column is left alone.
                        break; // Found snow, stop checking this position
                    } else if (state.is(Blocks.SNOW_BLOCK)) {
                        // Snow blocks occasionally turn back into full snow layers
                        if (seasonManager.shouldSnowMelt(checkPos) && RANDOM.nextFloat() < 0.1f) {
                            // Turns a full snow block into an 8-layer snow layer, which later
                            // passes thin one layer at a time.
                            level.setBlock(checkPos, Blocks.SNOW.defaultBlockState().setValue(SnowLayerBlock.LAYERS, 8),
                                Block.UPDATE_CLIENTS);
                        }
                        break;
                    }
                }
            }
        }
    }
}
