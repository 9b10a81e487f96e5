package com.fenravan.iv.client.renderer.model;

import net.minecraft.resources.ResourceLocation;

/**
 * WeaponPalette — the block-texture vocabulary shared by the weapon models,
 * written as bare vanilla atlas paths.
 */
public final class WeaponPalette {

    /** Dark iron / blackstone. */
    public static final String ARMOUR = "block/blackstone";
    /** Polished dark stone. */
    public static final String ARMOUR_POLISHED = "block/polished_blackstone";
    /** Heavy dark masonry. */
    public static final String ARMOUR_HEAVY = "block/nether_bricks";

    /** The void axis. */
    public static final String VOID = "block/obsidian";

    /** Forged gunmetal. */
    public static final String FORGED = "block/netherite_block";
    /** Gold trim. */
    public static final String TRIM = "block/gold_block";
    /** Mechanical ironwork. */
    public static final String IRONWORK = "block/polished_basalt_side";
    /** Copper. */
    public static final String CONDUCTOR = "block/copper_block";

    /** Magma ember. */
    public static final String EMBER = "block/magma";
    /** Glowing cores. */
    public static final String GLOW = "block/shroomlight";
    /** Warm flash. */
    public static final String FLASH = "block/glowstone";

    /** Pale white stone. */
    public static final String PALE = "block/quartz_block_side";
    /** Wood. */
    public static final String TIMBER = "block/stripped_crimson_stem";
    /** Red cloth. */
    public static final String CLOTH = "block/crimson_planks";

    /** End stone family. */
    public static final String END_STONE = "block/purpur_block";
    /**
     * Shares its texture with DRAGON_GLOW, so both constants name the same sprite.
     */
    public static final String END_PALE = "block/end_stone_bricks";
    public static final String END_GLOW = "block/crying_obsidian";

    /** Storm stone. */
    public static final String STORM_PALE = "block/quartz_block_bottom";
    /**
     * STORM_PALE and GUST_EDGE resolve to the same texture.
     */
    public static final String STORM_DARK = "block/basalt_top";

    /** Amethyst. */
    public static final String CRYSTAL = "block/amethyst_block";

    /** The sculk family — the deep dark's own palette. */
    public static final String SCULK = "block/sculk";
    /**
     * These sculk paths must exist as block textures on the atlas. If a path is missing, it
     * resolves to the missing-texture sprite instead of failing here.
     */
    public static final String SCULK_VEIN = "block/sculk_vein";
    public static final String SCULK_BONE = "block/sculk_catalyst_top";
    public static final String SCULK_GLOW = "block/sculk_sensor_tendril_active";
    public static final String SCULK_THROAT = "block/sculk_shrieker_inner_top";
    public static final String DEEP_STONE = "block/deepslate_tiles";

    /** Cloud pale. */
    public static final String GUST = "block/white_wool";
    /** Cloud shadow. */
    public static final String GUST_EDGE = "block/quartz_block_bottom";
    /** Hard calcite. */
    public static final String WINDWORN = "block/calcite";

    /** The wasp family. */
    public static final String CHITIN = "block/polished_blackstone";
    /**
     * The wasp family reuses paths already in the palette: CHITIN matches ARMOUR_POLISHED, and
     * BARB matches FORGED.
     */
    public static final String AMBER = "block/honeycomb_block";
    public static final String WING_FILM = "block/glass";
    public static final String BARB = "block/netherite_block";

    /** The moth family. */
    public static final String MOTH_SCALE = "block/purpur_pillar";
    /**
     * MOTH_VEIN resolves to the same texture as ARMOUR.
     */
    public static final String MOTH_VEIN = "block/blackstone";
    public static final String MOTH_FUR = "block/black_wool";
    public static final String DRAGON_GLOW = "block/crying_obsidian";

    /** Translucent glass. */
    public static final String GLASS = "block/tinted_glass";

    private WeaponPalette() {}

    /** Resolves a palette constant to a texture location in the default namespace. */
    public static ResourceLocation loc(String path) {
        // Constants are bare paths without a namespace, so they must go through this method.
        // withDefaultNamespace places them in the vanilla namespace rather than this mod's.
        return ResourceLocation.withDefaultNamespace(path);
    }
}
