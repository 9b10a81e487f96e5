package com.fenravan.iv.world.structure;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.CountrySellerHouseBlueprint;
import com.fenravan.iv.world.level.block.ChairBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Places the Country Seller house next to a village from its blueprint and seats the seller on
 * the house's chair. The house is 11x11 with a path two blocks in front (z -2..-1) and reaches
 * from three blocks below the ground floor to y+19.
 */
public final class CountrySellerStructure {
    private static final Logger LOGGER = LoggerFactory.getLogger(CountrySellerStructure.class);
    private static final int MIN_Z = -2;
    private static final int SIZE = 11;
    private static final int MIN_Y = -3;
    private static final int MAX_Y = 19;
    /** The ground under the footprint may vary by this much from the house floor. */
    private static final int MAX_GROUND_STEP = 3;

    private CountrySellerStructure() {}

    /**
     * The footprint is loaded, roughly level, not on water, and holds no block entity (a chest,
     * a bed, any player-made machine) that the house would bury.
     */
    public static boolean canPlaceHouse(ServerLevel level, BlockPos pos) {
        if (!level.getBlockState(pos.below()).getFluidState().isEmpty()) return false;
        for (int x = 0; x < SIZE; x++) {
            for (int z = MIN_Z; z < SIZE; z++) {
                int wx = pos.getX() + x;
                int wz = pos.getZ() + z;
                if (level.getChunkSource().getChunkNow(wx >> 4, wz >> 4) == null) return false;
                int ground = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, wx, wz);
                if (Math.abs(ground - pos.getY()) > MAX_GROUND_STEP) return false;
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    if (level.getBlockEntity(new BlockPos(wx, pos.getY() + y, wz)) != null) return false;
                }
            }
        }
        return true;
    }

    /** Builds the house at pos (its north-west ground floor corner); false if any block was refused. */
    public static boolean buildCountrySellerHouse(ServerLevel level, BlockPos pos) {
        BuildBlueprint blueprint = CountrySellerHouseBlueprint.createCountrySellerHouse(pos);
        BlockPos chairPos = null;
        boolean complete = true;
        for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
            // The jigsaw only matters for the village template; in the world it is left out.
            if (entry.getBlockState().is(Blocks.JIGSAW)) continue;
            BlockPos target = entry.getPosition();
            if (!level.setBlock(target, entry.getBlockState(), Block.UPDATE_ALL)
                    && level.getBlockState(target) != entry.getBlockState()) {
                complete = false;
            }
            if (entry.getBlockState().getBlock() instanceof ChairBlock) chairPos = target;
        }
        if (!complete) {
            LOGGER.warn("Country Seller house at {} was not placed completely", pos);
            return false;
        }
        if (chairPos != null) CountrySellerSpawnProcessor.spawnCountrySellerOnChair(level, chairPos);
        LOGGER.info("Built Country Seller house at {}", pos);
        return true;
    }
}
