package com.fenravan.iv.pathfinding.terrain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.neoforged.neoforge.common.Tags;

/**
 * Business logic: maps Minecraft biomes to pathfinding traversal costs.
 * Uses vanilla biome tags and NeoForge biome tags.
 */
public final class BiomeTerrainIntegration {

    // Values represent movement cost multipliers. COST_NO_OVERRIDE = use block-level cost only.
    public static final int COST_NO_OVERRIDE = -1;  // No biome-level cost — use block-level only
    public static final int COST_RIVER = 200;       // River biomes — high movement penalty
    public static final int COST_OCEAN = 500;       // Ocean biomes — worse
    public static final int COST_DEEP_OCEAN = 800;  // Deep ocean — even worse
    public static final int COST_SWAMP = 20;        // Swamp — mild penalty
    public static final int COST_MOUNTAIN = 15;     // Mountain — mild penalty

    private BiomeTerrainIntegration() {}

    /**
     * Get the pathfinding cost multiplier for the biome at the given position.
     * Returns COST_NO_OVERRIDE (-1) if no biome-level override should be applied.
     * The caller should use block-level cost alone when this returns COST_NO_OVERRIDE.
     */
    public static int getTerrainCost(net.minecraft.world.level.Level level, BlockPos pos) {
        Holder<Biome> biome = level.getBiome(pos);
        // NeoForge biome tags via Tags.Biomes, vanilla via BiomeTags.

        if (biome.is(BiomeTags.IS_DEEP_OCEAN)) {
            return COST_DEEP_OCEAN;
        }
        if (biome.is(BiomeTags.IS_OCEAN)) {
            return COST_OCEAN;
        }
        // Order sets precedence: a biome tagged both ocean and river returns the ocean cost; swamp
        // and mountain are only reached for non-water biomes.
        if (biome.is(BiomeTags.IS_RIVER)) {
            return COST_RIVER;
        }
        if (biome.is(Tags.Biomes.IS_SWAMP)) {
            return COST_SWAMP;
        }
        if (biome.is(Tags.Biomes.IS_MOUNTAIN)) {
            return COST_MOUNTAIN;
        }

        // -1 is a sentinel, not a multiplier; callers must test for it before multiplying or the
        // cost turns negative.
        return COST_NO_OVERRIDE; // No biome override — use block-level cost
    }

    /**
     * Check if a biome is a water biome (ocean, deep ocean, or river).
     */
    public static boolean isWaterBiome(Holder<Biome> biome) {
        // Deep ocean is listed separately, so a deep-ocean biome counts as water even when it
        // lacks the plain ocean tag.
        return biome.is(BiomeTags.IS_OCEAN)
                || biome.is(BiomeTags.IS_DEEP_OCEAN)
                || biome.is(BiomeTags.IS_RIVER);
    }

    /**
     * Check if a biome is a swamp biome.
     */
    public static boolean isSwampBiome(Holder<Biome> biome) {
        return biome.is(Tags.Biomes.IS_SWAMP);
    }

    /**
     * Check if a biome is a mountain biome.
     */
    public static boolean isMountainBiome(Holder<Biome> biome) {
        return biome.is(Tags.Biomes.IS_MOUNTAIN);
    }

    /**
     * Check if a biome is a Nether biome.
     */
    public static boolean isNetherBiome(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_NETHER);
    }

    /**
     * Check if a biome is a beach biome.
     */
    public static boolean isBeachBiome(Holder<Biome> biome) {
        return biome.is(BiomeTags.IS_BEACH);
    }
}
