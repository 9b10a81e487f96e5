package com.fenravan.iv.client.renderer.weapon.bone;

/**
 * Reference to a gun texture sprite by short name. Resolved to an actual
 * {@link net.minecraft.client.renderer.texture.TextureAtlasSprite} at render time
 * by {@link BoneRenderer}; unknown names fall back to the dark metal texture.
 */
public record TextureRef(String spriteId) {

    /** Short names mapped to GunRenderHelper textures. */
    public static final TextureRef METAL_DARK = new TextureRef("metal_dark");
    public static final TextureRef METAL_IRON = new TextureRef("metal_iron");
    public static final TextureRef METAL_BLACK = new TextureRef("metal_black");
    public static final TextureRef METAL_GRAY = new TextureRef("metal_gray");
    public static final TextureRef WOOD_DARK = new TextureRef("wood_dark");
    public static final TextureRef WOOD_OAK = new TextureRef("wood_oak");
    public static final TextureRef RUBBER = new TextureRef("rubber");
    public static final TextureRef BRASS = new TextureRef("brass");
    public static final TextureRef OLIVE = new TextureRef("olive");
    public static final TextureRef SKIN = new TextureRef("skin");
    public static final TextureRef RED = new TextureRef("red");
    public static final TextureRef GOLD = new TextureRef("gold");

    // Vanilla block palettes resolved by BoneRenderer.resolveTextureLocation.
    public static final TextureRef NETHER_ARMOUR = new TextureRef("nether_armour");
    public static final TextureRef NETHER_FORGED = new TextureRef("nether_forged");
    public static final TextureRef NETHER_EMBER  = new TextureRef("nether_ember");
    public static final TextureRef NETHER_GLOW   = new TextureRef("nether_glow");
    public static final TextureRef TIMBER_DARK   = new TextureRef("timber_dark");
    public static final TextureRef TRIM_METAL    = new TextureRef("trim_metal");
    public static final TextureRef PALE_CORD     = new TextureRef("pale_cord");
    public static final TextureRef TINTED        = new TextureRef("tinted");
    public static final TextureRef SCULK_HIDE      = new TextureRef("sculk_hide");
    public static final TextureRef SCULK_GLOWLINE  = new TextureRef("sculk_glowline");
    /**
     * The name differs from the id "sculk_bone" but resolves through that id. Only ids listed in
     * BoneRenderer get their own texture.
     */
    public static final TextureRef SCULK_BONE_REF  = new TextureRef("sculk_bone");
}
