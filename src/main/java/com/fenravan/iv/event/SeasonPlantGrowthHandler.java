package com.fenravan.iv.event;

import com.fenravan.iv.crypto.time.SeasonManager;
import com.fenravan.iv.crypto.time.TimeSystem;

import java.util.Random;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.block.CropGrowEvent;

/**
 * Handles season-based plant growth modifications.
 * Different crops grow faster/slower depending on the season.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class SeasonPlantGrowthHandler {

    /**
     * Shared unseeded generator, so growth outcomes are not reproducible from the world seed.
     */
    private static final Random RANDOM = new Random();

    /**
     * Modify crop growth based on season before growth occurs.
     */
    @SubscribeEvent
    public static void onCropGrowPre(CropGrowEvent.Pre event) {
        // Client-side levels are skipped, so season state is only read where SeasonManager.get
        // accepts a ServerLevel.
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        BlockState state = event.getState();
        Block block = state.getBlock();

        // The modifier comes from SeasonManager, not from getSeasonGrowthMultiplier below, so the
        // table in this class only governs growth here if SeasonManager reads it.
        SeasonManager seasonManager = SeasonManager.get(serverLevel);

        // Get crop-specific growth modifier
        float growthModifier = seasonManager.getGrowthModifier(block);

        // 0 = no growth, 1 = normal, >1 = faster
        if (growthModifier <= 0) {
            // Crop doesn't grow in this season
            event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
        } else if (growthModifier < 1.0f) {
            // Slower growth - random chance to grow
            if (RANDOM.nextFloat() > growthModifier) {
                // A modifier below 1 becomes a chance: with 0.5, nextFloat exceeds it about half
                // the time, so roughly half of the vanilla growth attempts are cancelled.
                event.setResult(CropGrowEvent.Pre.Result.DO_NOT_GROW);
            } else {
                event.setResult(CropGrowEvent.Pre.Result.DEFAULT);
            }
        } else if (growthModifier > 1.0f) {
            // Faster growth - random chance for extra growth
            if (RANDOM.nextFloat() < (growthModifier - 1.0f)) {
                // Only the part above 1 becomes a forced-growth chance: 1.3 forces GROW on about
                // 30% of attempts and leaves the rest to vanilla, so a modifier of 2 or more
                // forces growth every time.
                event.setResult(CropGrowEvent.Pre.Result.GROW);
            } else {
                event.setResult(CropGrowEvent.Pre.Result.DEFAULT);
            }
        } else {
            // Exactly 1.0 falls through both range checks and leaves vanilla behaviour unchanged.
            event.setResult(CropGrowEvent.Pre.Result.DEFAULT);
        }
    }

    /**
     * Get growth chance multiplier for a plant block in the given season.
     * This can be used for crops, sapling growth, sugar cane, etc.
     */
    public static float getSeasonGrowthMultiplier(Block block, TimeSystem.Season season) {
        // Crops - affected by season
        if (block instanceof CropBlock) {
            // The switch has no default, so adding a Season constant makes each of these switches
            // fail to compile until it is handled.
            return switch (season) {
                case SPRING -> 1.0f; // Normal growth
                case SUMMER -> 1.3f; // Best growth
                case AUTUMN -> 0.5f; // Slower growth
                case WINTER -> 0.0f; // No growth
            };
        }

        // Saplings - spring/summer preferred
        if (block instanceof net.minecraft.world.level.block.SaplingBlock) {
            return switch (season) {
                case SPRING -> 1.2f; // Good growth
                case SUMMER -> 1.0f; // Normal
                case AUTUMN -> 0.3f; // Slow
                case WINTER -> 0.0f; // No growth
            };
        }

        // Sugar cane / cactus
        if (block == Blocks.SUGAR_CANE ||
            block == Blocks.CACTUS) {
            // Sugar cane and cactus are the only plants here that still grow in winter, at a fifth
            // of the normal rate.
            return switch (season) {
                case SPRING -> 0.8f;
                case SUMMER -> 1.2f;
                case AUTUMN -> 0.6f;
                case WINTER -> 0.2f; // Slow growth
            };
        }

        // Bamboo - faster in spring/summer
        if (block == Blocks.BAMBOO ||
            block == Blocks.BAMBOO_SAPLING) {
            return switch (season) {
                case SPRING -> 1.3f;
                case SUMMER -> 1.0f;
                case AUTUMN -> 0.5f;
                case WINTER -> 0.0f;
            };
        }

        // Kelp - not affected by season as much
        if (block == Blocks.KELP ||
            block == Blocks.KELP_PLANT ||
            block == Blocks.SEAGRASS) {
            // Water plants never stop growing: the lowest value, 0.6, is in winter.
            return switch (season) {
                case SPRING -> 1.0f;
                case SUMMER -> 1.0f;
                case AUTUMN -> 0.8f;
                case WINTER -> 0.6f;
            };
        }

        // Stem blocks (pumpkin/melon)
        if (block instanceof StemBlock) {
            return switch (season) {
                case SPRING -> 0.8f;
                case SUMMER -> 1.5f; // Fast fruit growth
                case AUTUMN -> 0.3f;
                case WINTER -> 0.0f;
            };
        }

        // Sweet berry bush
        if (block instanceof SweetBerryBushBlock) {
            return switch (season) {
                case SPRING -> 1.0f;
                case SUMMER -> 1.2f; // Berries grow
                case AUTUMN -> 0.8f;
                case WINTER -> 0.0f;
            };
        }

        // Default - no modification
        return 1.0f;
    }

    /**
     * Check if a crop can grow in the given season.
     */
    public static boolean isGrowingSeason(Block block, TimeSystem.Season season) {
        // True for any block not listed above, since unlisted blocks get 1.0.
        return getSeasonGrowthMultiplier(block, season) > 0;
    }

    /**
     * Check if a crop is harvestable in the given season.
     * Some crops can only be harvested in summer/autumn.
     */
    public static boolean isHarvestSeason(Block block, TimeSystem.Season season) {
        // CropBlock is checked before StemBlock; the order matters only if a block class is both.
        if (block instanceof CropBlock) {
            // Summer and autumn are prime harvest time
            return season == TimeSystem.Season.SUMMER || season == TimeSystem.Season.AUTUMN;
        }

        if (block instanceof StemBlock) {
            // Pumpkins/melons only in summer
            return season == TimeSystem.Season.SUMMER;
        }

        if (block instanceof SweetBerryBushBlock) {
            // Berries only in summer/autumn
            return season == TimeSystem.Season.SUMMER || season == TimeSystem.Season.AUTUMN;
        }

        // Default - always harvestable
        return true;
    }
}
