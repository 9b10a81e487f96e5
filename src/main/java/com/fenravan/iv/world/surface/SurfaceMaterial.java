/*
 * Classifies block states into a small set of surface materials, each identified by a one-byte id,
 * and gives each material a map colour and a gatherable flag. of() maps a state to a constant,
 * checking explicit blocks first and block tags after. colorFor() prefers the block's own map
 * colour and otherwise falls back through of() to fallbackColor(). id() and byId() together form
 * the byte codec, which rests on the declared order of the constants.
 */
package com.fenravan.iv.world.surface;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The declared order is the encoding, because each constant's id is its ordinal. Inserting or
 * reordering constants changes the meaning of bytes already stored, while appending new constants
 * at the end keeps existing ids.
 */
public enum SurfaceMaterial {
    UNKNOWN, AIR, WATER, LAVA, ICE, SNOW,
    GRASS, DIRT, PATH, PODZOL, MYCELIUM, MUD, MOSS,
    SAND, RED_SAND, GRAVEL, CLAY,
    STONE, DEEPSLATE, STONE_VARIANT, ORE,
    LOG, LEAVES, PLANKS,
    SUGAR_CANE, CACTUS, BAMBOO, FLOWER, CROP, FARMLAND,
    WOOL, GLASS, BRICK, TERRACOTTA, CONCRETE, METAL, CORAL,
    NETHER, END, BUILT_OTHER;

    /** byte-safe: 40 values <= 127. A direct byte table is the whole codec. */
    private static final SurfaceMaterial[] BY_ID = values();

    public byte id() {
        // With 40 constants the ordinal stays within 0..39, so this cast never produces a negative
        // byte.
        return (byte) ordinal();
    }

    public static SurfaceMaterial byId(byte id) {
        // Masking reads the byte as unsigned, so a negative byte becomes 128..255, which lies past
        // the table and yields UNKNOWN. For example, id 3 gives LAVA, and id -1 becomes 255 and
        // gives UNKNOWN.
        int i = id & 0xFF;
        return i < BY_ID.length ? BY_ID[i] : UNKNOWN;
    }

    /** Classify a state. Cheap (no BlockState->MapColor). */
    public static SurfaceMaterial of(BlockState state) {
        if (state == null) {
            return UNKNOWN;
        }
        if (state.isAir()) {
            return AIR;
        }
        // A state that holds any fluid, such as a waterlogged block, is classified by that fluid.
        // A fluid that is neither lava nor water falls through to the block checks below.
        if (!state.getFluidState().isEmpty()) {
            if (state.getFluidState().is(FluidTags.LAVA)) return LAVA;
            if (state.getFluidState().is(FluidTags.WATER)) return WATER;
        }
        // Explicit block checks run before the broad tag checks, so a block matched by both gets
        // the specific constant; a grass block, which also carries the dirt tag, becomes GRASS
        // rather than DIRT. The order of these lines decides such ties.
        if (state.is(Blocks.SAND)) return SAND;
        if (state.is(Blocks.RED_SAND)) return RED_SAND;
        if (state.is(Blocks.GRAVEL)) return GRAVEL;
        if (state.is(Blocks.CLAY)) return CLAY;
        if (state.is(Blocks.GRASS_BLOCK)) return GRASS;
        if (state.is(Blocks.DIRT_PATH)) return PATH;
        if (state.is(Blocks.PODZOL)) return PODZOL;
        if (state.is(Blocks.MYCELIUM)) return MYCELIUM;
        if (state.is(Blocks.MUD) || state.is(Blocks.MUDDY_MANGROVE_ROOTS)) return MUD;
        if (state.is(Blocks.MOSS_BLOCK) || state.is(Blocks.MOSS_CARPET)) return MOSS;
        if (state.is(Blocks.FARMLAND)) return FARMLAND;
        if (state.is(Blocks.SUGAR_CANE)) return SUGAR_CANE;
        if (state.is(Blocks.CACTUS)) return CACTUS;
        if (state.is(Blocks.BAMBOO) || state.is(Blocks.BAMBOO_SAPLING)) return BAMBOO;
        if (state.is(Blocks.STONE)) return STONE;
        if (state.is(Blocks.DEEPSLATE)) return DEEPSLATE;
        if (state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE) || state.is(Blocks.GRANITE)
                || state.is(Blocks.TUFF) || state.is(Blocks.CALCITE) || state.is(Blocks.COBBLESTONE)
                || state.is(Blocks.COBBLED_DEEPSLATE)) {
            return STONE_VARIANT;
        }
        if (state.is(BlockTags.SNOW)) return SNOW;
        if (state.is(BlockTags.ICE)) return ICE;
        if (state.is(BlockTags.DIRT)) return DIRT;
        if (state.is(BlockTags.LOGS)) return LOG;
        if (state.is(BlockTags.LEAVES)) return LEAVES;
        if (state.is(BlockTags.PLANKS)) return PLANKS;
        if (state.is(BlockTags.WOOL) || state.is(BlockTags.WOOL_CARPETS)) return WOOL;
        if (state.is(BlockTags.CROPS)) return CROP;
        if (state.is(BlockTags.FLOWERS) || state.is(BlockTags.SAPLINGS)) return FLOWER;
        if (state.is(BlockTags.CORAL_BLOCKS) || state.is(BlockTags.CORALS)) return CORAL;
        if (state.is(BlockTags.TERRACOTTA)) return TERRACOTTA;
        // Blocks with the impermeable tag are reported as GLASS.
        if (state.is(BlockTags.IMPERMEABLE)) return GLASS;
        if (isOre(state)) return ORE;
        if (state.is(Blocks.BRICKS) || state.is(BlockTags.STONE_BRICKS)) return BRICK;
        if (state.is(BlockTags.BASE_STONE_NETHER) || state.is(Blocks.NETHERRACK)
                || state.is(Blocks.SOUL_SAND) || state.is(Blocks.SOUL_SOIL)) {
            return NETHER;
        }
        if (state.is(Blocks.END_STONE) || state.is(Blocks.END_STONE_BRICKS)) return END;
        if (state.is(Blocks.IRON_BLOCK) || state.is(Blocks.GOLD_BLOCK) || state.is(Blocks.COPPER_BLOCK)
                || state.is(Blocks.NETHERITE_BLOCK) || state.is(Blocks.ANVIL)) {
            return METAL;
        }
        // Any state not matched above, including a modded block that carries none of the checked
        // tags, ends up as BUILT_OTHER.
        return BUILT_OTHER;
    }

    private static boolean isOre(BlockState state) {
        return state.is(BlockTags.COAL_ORES) || state.is(BlockTags.IRON_ORES)
                || state.is(BlockTags.GOLD_ORES) || state.is(BlockTags.DIAMOND_ORES)
                || state.is(BlockTags.EMERALD_ORES) || state.is(BlockTags.LAPIS_ORES)
                || state.is(BlockTags.REDSTONE_ORES) || state.is(BlockTags.COPPER_ORES);
    }

    public static int colorFor(BlockGetter level, BlockPos pos, BlockState state) {
        if (state != null) {
            // getMapColor can throw for some blocks; a single odd block falls back to
            // the material colour instead of aborting the whole chunk scan.
            try {
                MapColor mc = state.getMapColor(level, pos);
                // MapColor.NONE is treated like a missing colour, so a block without a map colour
                // still gets the material fallback.
                if (mc != null && mc != MapColor.NONE) {
                    return mc.col;
                }
            } catch (Throwable ignored) {
                // fall through to the material-based fallback
            }
        }
        // A null state skips the lookup; of(null) returns UNKNOWN, so the result is the grey
        // 0x8B8B8B.
        return of(state).fallbackColor();
    }

    public int fallbackColor() {
        return switch (this) {
            case WATER, CORAL -> MapColor.WATER.col;
            case LAVA -> MapColor.FIRE.col;
            case ICE -> MapColor.ICE.col;
            case SNOW -> MapColor.SNOW.col;
            case GRASS, MOSS, SUGAR_CANE, CACTUS, BAMBOO, FLOWER, CROP -> MapColor.GRASS.col;
            case DIRT, PATH, PODZOL, MYCELIUM, FARMLAND -> MapColor.DIRT.col;
            case MUD -> MapColor.COLOR_BROWN.col;
            case SAND -> MapColor.SAND.col;
            case RED_SAND, BRICK, TERRACOTTA -> MapColor.COLOR_ORANGE.col;
            case GRAVEL -> MapColor.STONE.col;
            case CLAY -> MapColor.CLAY.col;
            case STONE, STONE_VARIANT, ORE -> MapColor.STONE.col;
            case DEEPSLATE -> MapColor.DEEPSLATE.col;
            case LOG, PLANKS -> MapColor.WOOD.col;
            case LEAVES -> MapColor.PLANT.col;
            case WOOL -> MapColor.WOOL.col;
            case GLASS -> MapColor.NONE.col;
            case METAL -> MapColor.METAL.col;
            case NETHER -> MapColor.NETHER.col;
            case END -> MapColor.SAND.col;
            case AIR, UNKNOWN -> 0x8B8B8B;
            // The default branch covers the constants not named above, such as CONCRETE and
            // BUILT_OTHER, and gives them the stone colour.
            default -> MapColor.STONE.col;
        };
    }

    public boolean isGatherable() {
        return switch (this) {
            // Only these materials report true. All others, including water, grass, farmland and
            // built blocks, report false.
            case DIRT, PODZOL, MUD, SAND, RED_SAND, GRAVEL, CLAY,
                    STONE, DEEPSLATE, STONE_VARIANT, ORE,
                    LOG, LEAVES, SUGAR_CANE, CACTUS, BAMBOO, FLOWER, CROP, WOOL -> true;
            default -> false;
        };
    }
}
