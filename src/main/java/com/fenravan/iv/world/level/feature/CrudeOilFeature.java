package com.fenravan.iv.world.level.feature;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CrudeOilBlock;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CrudeOilFeature - generiert Quellen mit rohem Erdöl unter der Erde.
 *
 * Form: Dünner Strahl knapp unter der Oberfläche, darunter ein Tropfen.
 * - Öl sammelt sich in einer runden Kammer unter dem Strahl.
 * - Der Strahl (Röhre) zur Oberfläche ist dünn und kurz.
 */
public class CrudeOilFeature extends Feature<NoneFeatureConfiguration> {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrudeOilFeature.class);

    public CrudeOilFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        RandomSource random = context.random();
        BlockPos origin = context.origin();

        // OCEAN_FLOOR_WG ignores water, so on the sea floor the shaft starts below the ground, not
        // below the water surface.
        int surfaceY = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, origin.getX(), origin.getZ());
        int worldSurfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, origin.getX(), origin.getZ());

        // Unterwasser erkennen
        boolean isUnderwater = worldSurfaceY > surfaceY + 2;

        // ── Parameter ──
        // Strahl startet ein wenig unter der Oberfläche
        int strahlStartY = surfaceY - (2 + random.nextInt(3));  // 2-4 unter Oberfläche
        // Tropfen/Kammer unter dem Strahl
        int kammerRadiusX = 5 + random.nextInt(5);   // Radius 5-9
        int kammerRadiusZ = 5 + random.nextInt(5);
        int totalDepth = 12 + random.nextInt(14);     // 12-25 tief
        int strahlLength = 3 + random.nextInt(4);     // 3-6 Blöcke Strahl
        int strahlRadius = 1 + random.nextInt(2);     // 1-2 Radius

        // ── Position der Kammer ──
        int kammerStartY = strahlStartY - strahlLength;   // Kammer beginnt unter dem Strahl
        int kammerEndY = kammerStartY - totalDepth;       // Kammer-Boden

        // Clamps the bottom 5 blocks above the world floor, which shortens the chamber; if
        // kammerStartY is already below this, the chamber loop runs only once at kammerStartY.
        if (kammerEndY < level.getMinBuildHeight() + 5) {
            kammerEndY = level.getMinBuildHeight() + 5;
        }

        int blocksPlaced = 0;

        // ── 1. STRAHL: Dünne Verbindung nach oben zur Oberfläche ──
        for (int y = strahlStartY; y > kammerStartY; y--) {
            for (int dx = -strahlRadius; dx <= strahlRadius; dx++) {
                for (int dz = -strahlRadius; dz <= strahlRadius; dz++) {
                    // Circular cross-section; radius 1 gives 5 columns, radius 2 gives 13.
                    if (dx * dx + dz * dz > strahlRadius * strahlRadius) continue;

                    BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                    // Only stone, dirt, sand, gravel, sandstone, clay and terracotta are
                    // overwritten, so caves, water and ores stay untouched and the shape may have
                    // gaps.
                    if (!canReplace(level, pos)) continue;

                    if (placeOilBlock(level, pos)) {
                        blocksPlaced++;
                    }
                }
            }
        }

        // ── 2. KAMMER: Runder Tropfen, breiter in der Mitte ──
        int kammerHeight = kammerStartY - kammerEndY;
        // Computed but unused; the widest point comes from calculateDropletRadius.
        float kammerCenterY = kammerStartY - kammerHeight * 0.35f;  // Größte Breite bei 35%

        // kammerHeight is never 0 here unless clamping made start equal the floor, in which case t
        // becomes NaN and the radius factor falls through to the lower branch.
        for (int y = kammerStartY; y >= kammerEndY; y--) {
            // Tropfen-Form: schmal oben (am Strahl), breit in der Mitte, schmal unten
            float t = (float)(kammerStartY - y) / kammerHeight;
            float radiusFactor = calculateDropletRadius(t);

            // Interpolates from the shaft radius to the chamber radius, so at t=0 the chamber
            // meets the shaft with the same width; e.g. strahlRadius 1, kammerRadiusX 7, factor
            // 0.5 gives 4.
            float currentRadiusX = strahlRadius + (kammerRadiusX - strahlRadius) * radiusFactor;
            float currentRadiusZ = strahlRadius + (kammerRadiusZ - strahlRadius) * radiusFactor;

            int rX = Math.round(currentRadiusX);
            int rZ = Math.round(currentRadiusZ);

            for (int dx = -rX; dx <= rX; dx++) {
                for (int dz = -rZ; dz <= rZ; dz++) {
                    // Ellipsen-Form
                    float eX = (float) dx / currentRadiusX;
                    float eZ = (float) dz / currentRadiusZ;
                    // Normalised ellipse test; cells outside the ellipse are skipped.
                    if (eX * eX + eZ * eZ > 1.0f) continue;

                    // Rand: weniger Öl, mehr Stein
                    if (eX * eX + eZ * eZ > 0.85f && random.nextFloat() > 0.5f) continue;

                    BlockPos pos = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                    if (!canReplace(level, pos)) continue;

                    if (placeOilBlock(level, pos)) {
                        blocksPlaced++;
                    }
                }
            }
        }

        // The litre figure assumes 200 per block and is only logged.
        if (blocksPlaced > 0) {
            LOGGER.trace("[CrudeOilFeature] Quelle generiert bei ({}, {}, {}): {} Blöcke, ~{} Liter{}",
                origin.getX(), strahlStartY, origin.getZ(),
                blocksPlaced, blocksPlaced * 200,
                isUnderwater ? " (Unterwasser)" : "");
        }

        // Returns false when nothing could be replaced, e.g. the whole volume was air or water.
        return blocksPlaced > 0;
    }

    /**
     * Berechnet den Radius an einer bestimmten Höhe im Tropfen.
     * t = 0.0 (top, nahe Strahl) → schmal
     * t = 0.35 (Mitte) → breiteste Stelle
     * t = 1.0 (unten) → spitz zulaufend
     */
    private float calculateDropletRadius(float t) {
        // Values outside 0..1 yield 0, so the radius collapses to the shaft radius.
        if (t < 0) return 0f;
        if (t > 1.0f) return 0f;

        if (t < 0.35f) {
            // Von schmal oben → breiteste Stelle
            float normalized = t / 0.35f;
            return (float) Math.sin(normalized * Math.PI * 0.5);
        } else if (t < 0.45f) {
            // Kurzes Plateau bei voller Breite
            return 1.0f;
        } else {
            // Von breiteste Stelle nach unten spitz zulaufend
            float normalized = (t - 0.45f) / 0.55f;
            return 1.0f - (float) Math.pow(normalized, 1.5);
        }
    }

    private boolean canReplace(WorldGenLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(BlockTags.BASE_STONE_OVERWORLD)
            || state.is(Blocks.DIRT)
            || state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.GRAVEL)
            || state.is(Blocks.SANDSTONE)
            || state.is(Blocks.RED_SANDSTONE)
            || state.is(Blocks.CLAY)
            || state.is(Blocks.TERRACOTTA)
            || state.is(BlockTags.TERRACOTTA)
            || state.is(Blocks.COARSE_DIRT)
            || state.is(BlockTags.DIRT);
    }

    /**
     * Always places a full source level 7 with UPDATE_ALL and always reports success.
     */
    private boolean placeOilBlock(WorldGenLevel level, BlockPos pos) {
        BlockState oilState = ModBlocks.CRUDE_OIL_BLOCK.get().defaultBlockState()
            .setValue(CrudeOilBlock.OIL_LEVEL, 7);
        level.setBlock(pos, oilState, Block.UPDATE_ALL);
        return true;
    }
}
