/*
 * Draws item models for every RenderType3D constant by dispatching on its Shape. renderByType
 * first hands kitchen items to their dedicated renderers. It then routes munitions to
 * MunitionItemBEWLR, keys and key rings to code-built key geometry, and every remaining type to a
 * mesh that build makes once and stores in an EnumMap. Key, ring and tube meshes live in a second,
 * string-keyed map filled through shape. dropStaleMeshes empties both maps whenever the block
 * atlas returns a different iron_block sprite, and it runs before every cache read, so meshes are
 * rebuilt against the new sprite UVs.
 */
package com.fenravan.iv.client.renderer;

import java.util.EnumMap;
import java.util.Map;

import com.fenravan.iv.client.renderer.blockentity.BreadRenderer;
import com.fenravan.iv.client.renderer.blockentity.CheeseBlockRenderer;
import com.fenravan.iv.client.renderer.blockentity.KnifeRenderer;
import com.fenravan.iv.client.renderer.blockentity.LadleRenderer;
import com.fenravan.iv.client.renderer.blockentity.SalamiRenderer;
import com.fenravan.iv.client.renderer.blockentity.SoupBowlRenderer;
import com.fenravan.iv.client.renderer.blockentity.TomatoRenderer;
import com.fenravan.iv.client.renderer.blockentity.WaterBottleRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Shared 3D item renderer: every {@link RenderType3D} is a small model in block space (centred on
 * 0.5, 0.5, 0.5) built once from its shape and block texture and replayed as a cached mesh.
 * Munitions go to {@link MunitionItemBEWLR} and the kitchen items to their dedicated renderers
 * (bread, cheese, knife, ladle, salami, soups, tomato, water bottle); keys are drawn around the origin.
 */
public class ModItemBEWLR {
    /** How a type is modelled. */
    private enum Shape { GEM, INGOT, NUGGET, DUST, LUMP, ROD, FLAT, MEAT, BOTTLE, DISC, PIZZA, SOUP, TOOL, DEVICE, KEY, KEY_RING, MUNITION }

    /**
     * Each constant pairs a Shape with a vanilla block texture. Several share both, such as the
     * six DISC constants on black_concrete, and so draw the same model. The kitchen constants
     * handled in renderKitchenItem keep a shape that renderByType's switch never uses for them.
     */
    public enum RenderType3D {
        DIAMOND_GEM(Shape.GEM, "diamond_block"), EMERALD_GEM(Shape.GEM, "emerald_block"),
        LAPIS_LAZULI(Shape.GEM, "lapis_block"), AMETHYST_SHARD(Shape.GEM, "amethyst_block"),
        QUARTZ(Shape.GEM, "quartz_block_side"), PRISMARINE_CRYSTALS(Shape.GEM, "sea_lantern"),
        PRISMARINE_SHARD(Shape.GEM, "prismarine"), ECHO_SHARD(Shape.GEM, "sculk"),
        NETHER_STAR(Shape.GEM, "white_concrete"), HEART_OF_THE_SEA(Shape.LUMP, "warped_wart_block"),
        REDSTONE_DUST(Shape.DUST, "redstone_block"), GLOWSTONE_DUST(Shape.DUST, "glowstone"),
        GUNPOWDER(Shape.DUST, "gray_concrete_powder"), BLAZE_POWDER(Shape.DUST, "orange_concrete_powder"),
        BONE_MEAL(Shape.DUST, "white_concrete_powder"),
        COAL(Shape.LUMP, "coal_block"), CHARCOAL(Shape.LUMP, "black_concrete"),
        IRON_INGOT(Shape.INGOT, "iron_block"), GOLD_INGOT(Shape.INGOT, "gold_block"),
        COPPER_INGOT(Shape.INGOT, "copper_block"), NETHERITE_INGOT(Shape.INGOT, "netherite_block"),
        NETHERITE_SCRAP(Shape.NUGGET, "ancient_debris_top"), BRICK(Shape.INGOT, "bricks"),
        NETHER_BRICK_ITEM(Shape.INGOT, "nether_bricks"),
        GOLD_NUGGET(Shape.NUGGET, "gold_block"), IRON_NUGGET(Shape.NUGGET, "iron_block"),
        RAW_IRON_ORE(Shape.LUMP, "raw_iron_block"), RAW_GOLD_ORE(Shape.LUMP, "raw_gold_block"),
        RAW_COPPER_ORE(Shape.LUMP, "raw_copper_block"), CLAY_BALL(Shape.LUMP, "clay"),
        SLIMEBALL(Shape.LUMP, "slime_block"), MAGMA_CREAM(Shape.LUMP, "magma"),
        ENDER_PEARL(Shape.LUMP, "warped_planks"), EYE_OF_ENDER(Shape.LUMP, "lime_terracotta"),
        FIRE_CHARGE(Shape.LUMP, "magma"), GHAST_TEAR(Shape.GEM, "white_stained_glass"),
        NAUTILUS_SHELL(Shape.LUMP, "pink_terracotta"), SHULKER_SHELL(Shape.LUMP, "purpur_block"),
        TURTLE_SCUTE(Shape.FLAT, "lime_terracotta"), ARMADILLO_SCUTE(Shape.FLAT, "brown_terracotta"),
        BLAZE_ROD(Shape.ROD, "gold_block"), BREEZE_ROD(Shape.ROD, "light_blue_concrete"),
        BONE(Shape.ROD, "bone_block_side"), STRING_ITEM(Shape.ROD, "white_wool"),
        FEATHER(Shape.FLAT, "white_wool"), LEATHER(Shape.FLAT, "brown_wool"),
        RABBIT_HIDE(Shape.FLAT, "brown_terracotta"), PHANTOM_MEMBRANE(Shape.FLAT, "light_gray_wool"),
        HONEYCOMB(Shape.FLAT, "honeycomb_block"), INK_SAC(Shape.LUMP, "black_wool"),
        GLOW_INK_SAC(Shape.LUMP, "cyan_wool"), FLINT(Shape.GEM, "gray_concrete"),
        RABBIT_FOOT(Shape.ROD, "brown_wool"), DISC_FRAGMENT(Shape.FLAT, "black_concrete"),
        RAW_BEEF(Shape.MEAT, "red_terracotta"), RAW_CHICKEN(Shape.MEAT, "pink_terracotta"),
        RAW_PORKCHOP(Shape.MEAT, "pink_wool"), RAW_MUTTON(Shape.MEAT, "red_wool"),
        RAW_RABBIT(Shape.MEAT, "pink_terracotta"), RAW_COD(Shape.MEAT, "light_gray_terracotta"),
        RAW_SALMON(Shape.MEAT, "orange_terracotta"), COOKED_PORKCHOP(Shape.MEAT, "brown_terracotta"),
        COOKED_RABBIT(Shape.MEAT, "brown_terracotta"),
        POTION_BOTTLE(Shape.BOTTLE, "glass"), SPLASH_POTION_BOTTLE(Shape.BOTTLE, "glass"),
        LINGERING_POTION_BOTTLE(Shape.BOTTLE, "glass"), WATER_BOTTLE(Shape.BOTTLE, "glass"),
        VANILLA_DISC(Shape.DISC, "black_concrete"), DISC_AI_DONT_SLEEP(Shape.DISC, "black_concrete"),
        DISC_AI_DONT_SLEEP_INSTRUMENTAL(Shape.DISC, "black_concrete"), DISC_AI_REBORN_DE(Shape.DISC, "black_concrete"),
        DISC_AI_REBORN_EN(Shape.DISC, "black_concrete"), DISC_VRRW_SUNRISE_DAY(Shape.DISC, "black_concrete"),
        PIZZA_DOUGH(Shape.PIZZA, "white_terracotta"), PIZZA_RAW(Shape.PIZZA, "red_terracotta"),
        PIZZA_MARGHERITA(Shape.PIZZA, "orange_terracotta"), PIZZA_FUNGHI(Shape.PIZZA, "brown_mushroom_block"),
        PIZZA_SALAMI(Shape.PIZZA, "red_terracotta"),
        SOUP_BEETROOT(Shape.SOUP, "red_concrete"), SOUP_MUSHROOM(Shape.SOUP, "brown_terracotta"),
        SOUP_PUMPKIN(Shape.SOUP, "orange_concrete"), SOUP_RABBIT(Shape.SOUP, "brown_concrete"),
        SOUP_SUSPICIOUS(Shape.SOUP, "green_terracotta"), SOUP_TOMATO(Shape.SOUP, "red_terracotta"),
        SOUP_VEGETABLE(Shape.SOUP, "lime_terracotta"),
        CHEESE_BLOCK(Shape.INGOT, "yellow_terracotta"), CHEESE_GRATED(Shape.DUST, "yellow_concrete_powder"),
        SALAMI_WHOLE(Shape.ROD, "red_terracotta"), SALAMI_SLICES(Shape.FLAT, "red_terracotta"),
        BREAD_LOAF(Shape.MEAT, "hay_block_side"), MUSHROOM_SLICED(Shape.FLAT, "mushroom_stem"),
        TOMATO(Shape.LUMP, "red_concrete"),
        KITCHEN_KNIFE(Shape.TOOL, "iron_block"), LADLE(Shape.TOOL, "iron_block"),
        LADLE_WITH_SAUCE(Shape.TOOL, "red_concrete"), MASHER(Shape.TOOL, "iron_block"),
        ROLLING_PIN(Shape.ROD, "oak_planks"), SERVING_TRAY(Shape.FLAT, "iron_block"),
        RADIO(Shape.DEVICE, "brown_terracotta"), MORTAR_REMOTE(Shape.DEVICE, "green_concrete"),
        TAXI_AIRBUS(Shape.DEVICE, "yellow_concrete"),
        CELL_KEY(Shape.KEY, "gold_block"), KEY_RING(Shape.KEY_RING, "gold_block"),
        PHANTOM_TALON_BOMB(Shape.MUNITION, "green_concrete"), GALE_DART_MISSILE(Shape.MUNITION, "white_concrete"),
        GUST_DART_MISSILE(Shape.MUNITION, "white_concrete");

        private final Shape shape;
        private final ResourceLocation texture;

        RenderType3D(Shape shape, String block) {
            this.shape = shape;
            // The name is resolved as a block-atlas path in the minecraft namespace, so
            // "diamond_block" becomes minecraft:block/diamond_block.
            this.texture = ResourceLocation.withDefaultNamespace("block/" + block);
        }
    }

    /**
     * INSTANCE is created when getInstance first touches Holder, and JVM class initialisation runs
     * that exactly once.
     */
    private static final class Holder {
        private static final ModItemBEWLR INSTANCE = new ModItemBEWLR();
    }

    /**
     * Holds one finished mesh per centred type, filled lazily by renderByType through build and
     * emptied by dropStaleMeshes; kitchen, munition, key and key-ring types never get an entry.
     */
    private final Map<RenderType3D, CachedMeshRenderer.PrecomputedMesh> meshes = new EnumMap<>(RenderType3D.class);
    /** Key, tube and ring meshes by shape and sprite. */
    private final Map<String, CachedMeshRenderer.PrecomputedMesh> shapes = new java.util.HashMap<>();
    /** Sprite seen when the caches were filled; a new instance means the atlas was stitched again. */
    private TextureAtlasSprite atlasProbe;

    public static ModItemBEWLR getInstance() {
        return Holder.INSTANCE;
    }

    /** Types drawn around the origin rather than in 0..1 block space. */
    public static boolean isNonCenteredRenderer(RenderType3D type) {
        // Exactly three shapes qualify; kitchen items count as centred here even though their own
        // renderers draw them.
        return type.shape == Shape.MUNITION || type.shape == Shape.KEY || type.shape == Shape.KEY_RING;
    }

    public TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    public void renderByType(ItemStack stack, ItemDisplayContext ctx, PoseStack ps, MultiBufferSource buffer,
                             int light, int overlay, RenderType3D type) {
        // Kitchen items return before dropStaleMeshes, so on that path the two caches are neither
        // checked nor read.
        if (renderKitchenItem(ps, buffer, light, type)) return;
        // Runs before any cache read, so a mesh built against an older atlas is never replayed.
        dropStaleMeshes();
        switch (type.shape) {
            // PHANTOM_TALON_BOMB and GALE_DART_MISSILE map to their own constants, and the
            // remaining MUNITION constant, GUST_DART_MISSILE, falls to the last branch. ctx is
            // forwarded only on this path.
            case MUNITION -> MunitionItemBEWLR.getInstance().render(stack, ctx, ps, buffer, light, overlay,
                    type == RenderType3D.PHANTOM_TALON_BOMB ? MunitionItemBEWLR.TYPE_PHANTOM_TALON_PHANTOM_TALON
                            : type == RenderType3D.GALE_DART_MISSILE ? MunitionItemBEWLR.TYPE_AIM120_GALE_DART
                            : MunitionItemBEWLR.TYPE_AIM9_GUST_DART);
            // The key ring ignores type.texture and looks up its iron and gold sprites itself.
            case KEY_RING -> renderKeyRing(stack, ps, buffer, light, overlay);
            // Only CELL_KEY has shape KEY, so the single key is drawn with its gold_block texture
            // in a cutout layer.
            case KEY -> renderSingleKey(ps, buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS)),
                    getSprite(type.texture), light, overlay);
            default -> {
                // computeIfAbsent calls build only on the first render of a type after each cache
                // clear.
                CachedMeshRenderer.PrecomputedMesh mesh = meshes.computeIfAbsent(type, this::build);
                // Of the BOTTLE types only the three potion bottles get here, since WATER_BOTTLE
                // is taken as a kitchen item. They use a translucent layer, while every other
                // shape uses cutout without back-face culling.
                RenderType layer = type.shape == Shape.BOTTLE
                        ? RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)
                        : RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
                mesh.renderEntity(ps, buffer.getBuffer(layer), light, overlay);
            }
        }
    }

    /** Kitchen items are drawn by their dedicated renderers; false for every other type. */
    private static boolean renderKitchenItem(PoseStack ps, MultiBufferSource buffer, int light, RenderType3D type) {
        // Returning true makes renderByType stop. Each SOUP_ constant becomes a SoupType through
        // Enum.valueOf, which throws IllegalArgumentException when no constant has the stripped
        // name, so a new SOUP_ entry needs a matching SoupType.
        switch (type) {
            case BREAD_LOAF -> BreadRenderer.renderBread(ps, buffer, light, 1.0f);
            case CHEESE_BLOCK -> CheeseBlockRenderer.renderCheese(ps, buffer, light, 1.0f, false);
            case KITCHEN_KNIFE -> KnifeRenderer.renderKnife(ps, buffer, light, 1.0f, 0.0f);
            case LADLE, LADLE_WITH_SAUCE -> LadleRenderer.renderLadle(ps, buffer, light, 1.0f,
                    type == RenderType3D.LADLE_WITH_SAUCE);
            case SALAMI_WHOLE -> SalamiRenderer.renderWholeSalami(ps, buffer, light, 1.0f);
            case SALAMI_SLICES -> SalamiRenderer.renderSalamiSlices(ps, buffer, light, 5, 1.0f);
            // SOUP_MUSHROOM draws SoupType.MUSHROOM, and so on.
            case SOUP_BEETROOT, SOUP_MUSHROOM, SOUP_PUMPKIN, SOUP_RABBIT, SOUP_SUSPICIOUS, SOUP_TOMATO, SOUP_VEGETABLE ->
                    SoupBowlRenderer.renderBowl(ps, buffer, light,
                            SoupBowlRenderer.SoupType.valueOf(type.name().substring("SOUP_".length())), true, 1.0f);
            case TOMATO -> TomatoRenderer.renderTomato(ps, buffer, light, 1.0f);
            case WATER_BOTTLE -> WaterBottleRenderer.renderBottle(ps, buffer, light, 4, WaterBottleRenderer.WATER_COLOR, 1.0f);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** A Y-axis tube from the current origin up to {@code length}, capped. */
    public void renderTube(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite, float radius, float length,
                           int segments, int light, int overlay) {
        // The key carries every argument the geometry depends on apart from the sprite. For
        // example, radius 0.05, length 0.4 and 8 segments give "tube/0.05/0.4/8", and shape
        // appends the sprite name. Each distinct combination adds an entry that stays until the
        // next atlas change.
        CachedMeshRenderer.PrecomputedMesh mesh = shape("tube/" + radius + "/" + length + "/" + segments, sprite,
                b -> b.cylinderZSprite(0, length, 0, 0, radius, segments, sprite));
        ps.pushPose();
        // The mesh comes from cylinderZSprite, and a -90° turn about X maps +Z onto +Y, which
        // stands the tube upright. Push and pop keep the turn from reaching the caller's pose.
        ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90));
        mesh.renderEntity(ps, vc, light, overlay);
        ps.popPose();
    }

    /** One key hanging down from the origin: bow ring, shaft and bit. */
    public void renderSingleKey(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite, int light, int overlay) {
        // All parts sit below y 0. The bow is centred at y -0.02 with radius 0.03, the shaft runs
        // from -0.16 to -0.05, and two teeth sit to its right at -0.16..-0.14 and -0.12..-0.105;
        // the lower tooth reaches further out (x 0.035 against 0.028). The mesh is cached only by
        // "key" plus the sprite name, so edited numbers do not affect a mesh that is already
        // cached.
        CachedMeshRenderer.PrecomputedMesh mesh = shape("key", sprite, b -> {
            b.tubeSprite(0, -0.02f, -0.008f, 0, -0.02f, 0.008f, 0.03f, 10, sprite);
            b.boxSprite(-0.008f, -0.16f, -0.006f, 0.008f, -0.05f, 0.006f, sprite);
            b.boxSprite(0.008f, -0.16f, -0.006f, 0.035f, -0.14f, 0.006f, sprite);
            b.boxSprite(0.008f, -0.12f, -0.006f, 0.028f, -0.105f, 0.006f, sprite);
        });
        // An overlay of 0 is replaced by OverlayTexture.NO_OVERLAY before drawing; any other value
        // passes through.
        mesh.renderEntity(ps, vc, light, overlay == 0 ? OverlayTexture.NO_OVERLAY : overlay);
    }

    /** An iron ring with three keys fanned out below it. */
    public void renderKeyRing(ItemStack stack, PoseStack ps, MultiBufferSource buffer, int light, int overlay) {
        // One cutout buffer serves the ring and all three keys.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite iron = getSprite(ResourceLocation.withDefaultNamespace("block/iron_block"));
        TextureAtlasSprite gold = getSprite(ResourceLocation.withDefaultNamespace("block/gold_block"));
        // Iron ring of radius 0.06 around the origin, cached under "ring" plus the iron sprite
        // name.
        CachedMeshRenderer.PrecomputedMesh ring = shape("ring", iron, b -> b.tubeSprite(0, 0, -0.006f, 0, 0, 0.006f, 0.06f, 14, iron));
        ring.renderEntity(ps, vc, light, overlay);
        // i = -1, 0, 1 gives three keys turned -25°, 0° and +25° about Z.
        for (int i = -1; i <= 1; i++) {
            ps.pushPose();
            // Moving down before rotating puts the pivot of each key 0.05 below the ring's centre,
            // so the fan opens from that point.
            ps.translate(0, -0.05, 0);
            ps.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(i * 25f));
            renderSingleKey(ps, vc, gold, light, overlay);
            ps.popPose();
        }
    }

    /**
     * Calls dropStaleMeshes itself because the public tube and key methods can be called without
     * going through renderByType.
     */
    private CachedMeshRenderer.PrecomputedMesh shape(String key, TextureAtlasSprite sprite,
                                                     java.util.function.Consumer<CachedMeshRenderer.MeshBuilder> build) {
        dropStaleMeshes();
        // The appended sprite name keeps one mesh per texture, for example
        // "key/minecraft:block/gold_block". The builder runs only on a miss, so the key must
        // encode everything the geometry depends on; a second caller with other geometry under the
        // same key gets the first mesh.
        return shapes.computeIfAbsent(key + "/" + sprite.contents().name(), k -> {
            CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
            build.accept(mesh.beginBuild());
            mesh.endBuild();
            return mesh;
        });
    }

    /** Clears both mesh caches once the block atlas hands out new sprites. */
    private void dropStaleMeshes() {
        TextureAtlasSprite probe = getSprite(ResourceLocation.withDefaultNamespace("block/iron_block"));
        // The comparison is by identity. atlasProbe starts null, so the first call clears the
        // still-empty maps and records the probe; after that the maps are cleared only when
        // SpriteCache returns a different object.
        if (probe != atlasProbe) {
            atlasProbe = probe;
            meshes.clear();
            shapes.clear();
        }
    }

    /**
     * Coordinates are in block space with c = 0.5 as the centre. s is the type's own texture, and
     * some parts use a fixed second texture.
     */
    private CachedMeshRenderer.PrecomputedMesh build(RenderType3D type) {
        TextureAtlasSprite s = getSprite(type.texture);
        CachedMeshRenderer.PrecomputedMesh mesh = new CachedMeshRenderer.PrecomputedMesh();
        CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
        float c = 0.5f;
        switch (type.shape) {
            // GEM and LUMP use the same sphere call and differ only in radius (0.22 against 0.2)
            // and in the two integer counts (4,2 against 10,7).
            case GEM -> b.sphereSprite(c, c, c, 0.22f, 4, 2, 1f, 1, 1, 1, 1, s);
            // The ingot spans 0.22..0.78 in x, 0.4..0.58 in y and 0.36..0.64 in z, so it is 0.56
            // long, 0.18 high and 0.28 deep, with a 0.03 bevel.
            case INGOT -> b.boxBeveledSprite(0.22f, 0.4f, 0.36f, 0.78f, 0.58f, 0.64f, 0.03f, s);
            case NUGGET -> b.boxBeveledSprite(0.4f, 0.42f, 0.4f, 0.6f, 0.56f, 0.6f, 0.02f, s);
            case DUST -> {
                // A larger mound centred at y 0.4, with a smaller sphere of radius 0.1 set above
                // it and off-centre.
                b.sphereSprite(c, 0.4f, c, 0.2f, 10, 4, 1f, 1, 1, 1, 1, s);
                b.sphereSprite(0.42f, 0.5f, 0.46f, 0.1f, 8, 4, 1f, 1, 1, 1, 1, s);
            }
            case LUMP -> b.sphereSprite(c, c, c, 0.2f, 10, 7, 1f, 1, 1, 1, 1, s);
            case ROD -> b.cylinderZSprite(0.15f, 0.85f, c, c, 0.06f, 10, s);
            case FLAT -> b.boxBeveledSprite(0.2f, 0.46f, 0.25f, 0.8f, 0.54f, 0.75f, 0.02f, s);
            case MEAT -> b.boxBeveledSprite(0.25f, 0.38f, 0.3f, 0.75f, 0.62f, 0.7f, 0.08f, s);
            case BOTTLE -> {
                // Three stacked tubes along Y make up the bottle. The body runs 0.2..0.55 at
                // radius 0.16, the shoulder runs 0.55..0.62 going from radius 0.16 to 0.06, and
                // the neck runs 0.62..0.78 at 0.06.
                b.tubeSprite(c, 0.2f, c, c, 0.55f, c, 0.16f, 12, s);
                b.tubeSprite(c, 0.55f, c, c, 0.62f, c, 0.16f, 0.06f, 12, s);
                b.tubeSprite(c, 0.62f, c, c, 0.78f, c, 0.06f, 10, s);
            }
            case DISC -> {
                // The red label is narrower than the disc (radius 0.08) but thicker (0.47..0.53
                // against 0.48..0.52), so it stands proud on both faces.
                b.cylinderZSprite(0.48f, 0.52f, c, c, 0.36f, 24, s);
                b.cylinderZSprite(0.47f, 0.53f, c, c, 0.08f, 12, getSprite(ResourceLocation.withDefaultNamespace("block/red_concrete")));
            }
            case PIZZA -> {
                // A crust of radius 0.38 lies under a topping of radius 0.33, leaving a 0.05 rim
                // of hay texture around the type's texture.
                b.tubeSprite(c, 0.44f, c, c, 0.5f, c, 0.38f, 20, getSprite(ResourceLocation.withDefaultNamespace("block/hay_block_top")));
                b.tubeSprite(c, 0.5f, c, c, 0.52f, c, 0.33f, 20, s);
            }
            case SOUP -> {
                TextureAtlasSprite bowl = getSprite(ResourceLocation.withDefaultNamespace("block/oak_planks"));
                b.tubeSprite(c, 0.3f, c, c, 0.55f, c, 0.16f, 0.3f, 16, bowl);
                b.tubeSprite(c, 0.3f, c, c, 0.52f, c, 0.15f, 0.28f, 16, bowl);
                b.quadSprite(0.24f, 0.52f, 0.24f, 0.24f, 0.52f, 0.76f, 0.76f, 0.52f, 0.76f, 0.76f, 0.52f, 0.24f,
                        0, 1, 0, 1, 1, 1, 1, s);
            }
            case TOOL -> {
                TextureAtlasSprite handle = getSprite(ResourceLocation.withDefaultNamespace("block/dark_oak_planks"));
                // The handle spans z 0.1 to 0.45 and the head z 0.45 to 0.9, so the two meet end
                // to end along Z.
                b.cylinderZSprite(0.1f, 0.45f, c, c, 0.035f, 8, handle);
                b.boxBeveledSprite(0.44f, 0.46f, 0.45f, 0.56f, 0.54f, 0.9f, 0.01f, s);
            }
            case DEVICE -> {
                b.boxBeveledSprite(0.25f, 0.3f, 0.35f, 0.75f, 0.65f, 0.65f, 0.03f, s);
                // A thin iron rod rises from the box's top face at y 0.65 to 0.85, offset to x
                // 0.68.
                b.tubeSprite(0.68f, 0.65f, c, 0.68f, 0.85f, c, 0.012f, 6,
                        getSprite(ResourceLocation.withDefaultNamespace("block/iron_block")));
            }
            // MUNITION, KEY and KEY_RING would land here with an empty mesh, but renderByType
            // routes them elsewhere, so build never sees them.
            default -> { }
        }
        mesh.endBuild();
        return mesh;
    }
}
