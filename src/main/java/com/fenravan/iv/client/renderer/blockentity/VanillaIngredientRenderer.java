/*
 * Draws 3D models of some food items through the vertex API. A static map gives each registered
 * item an ingredient type. For four types, render draws one flat textured square; for every other
 * type it builds a mesh out of ellipsoids, cones, fans and quads. Each mesh builder writes to
 * whatever VertexConsumer it is given. On the first request for a type, render passes it a
 * recorder that flattens every vertex into a float array and stores that array per type in one of
 * two caches; later calls replay the array through the current pose and light. Colours come from
 * vertex tints over block-atlas sprites that are looked up lazily and kept in static fields, and
 * clearCaches drops both the sprites and the recorded meshes together.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;

/**
 * All state is static and shared by every caller: the item map and trig tables are filled once in
 * the static initializer, while the sprite fields and mesh caches fill on demand during rendering.
 */
public class VanillaIngredientRenderer {

    /**
     * Keys are item instances, so lookup depends on each Items constant being one shared object.
     * An item absent from the map gets no model: render returns without drawing and shouldRender3D
     * reports false.
     */
    private static final Map<Item, IngredientType> ITEM_TYPE_MAP = new HashMap<>();

    /**
     * Each table holds n+1 samples of a full turn split into n steps, so entry n repeats the
     * starting angle and a loop over segment i can read i+1 without wrapping; for n=16, entry 4 is
     * sin(π/2)=1.
     */
    private static final float[] SIN_TABLE_16 = new float[17];
    private static final float[] COS_TABLE_16 = new float[17];
    /**
     * Twelve-step table used for ellipsoid longitudes and the 12-segment fan; entry 3 is the
     * quarter turn, where sin is 1 and cos is about 0.
     */
    private static final float[] SIN_TABLE_12 = new float[13];
    private static final float[] COS_TABLE_12 = new float[13];
    /**
     * Eight-step table used by the cylinders, cones and the 8-segment fan; entry 2 is the quarter
     * turn.
     */
    private static final float[] SIN_TABLE_8 = new float[9];
    private static final float[] COS_TABLE_8 = new float[9];

    /**
     * Recorded meshes for non-cooked types, one flat array per type with 12 floats per vertex;
     * render fills it lazily and only clearCaches empties it.
     */
    private static final Map<IngredientType, float[]> VERTEX_CACHE = new HashMap<>();
    /**
     * Holds the five grilled meats and fish; render picks this map with the same cooked flag it
     * hands the builders, so a type's raw-path and grilled-path arrays never share a map.
     */
    private static final Map<IngredientType, float[]> VERTEX_CACHE_COOKED = new HashMap<>();

    /**
     * Shared scratch buffer the recorder appends to. finishCollecting clears it, so it stays empty
     * between recordings, and one recording must finish before another starts or the two meshes
     * would mix. The initial capacity of 4096 floats holds 341 whole vertices; a bigger mesh such
     * as the apple (103 quads, 412 vertices, 4944 floats) just grows the list.
     */
    private static final ArrayList<Float> COLLECTOR = new ArrayList<>(4096);

    /**
     * Appends one vertex in the fixed 12-float layout that emitCachedVertices reads back:
     * position, colour as RGBA integers widened to float, UV, then normal. The colour survives the
     * float round trip exactly because every integer up to 255 is representable as a float.
     */
    private static void collectVertex(float x, float y, float z,
                                       int r, int g, int b, int a,
                                       float u, float v,
                                       float nx, float ny, float nz) {
        COLLECTOR.add(x); COLLECTOR.add(y); COLLECTOR.add(z);
        COLLECTOR.add((float) r); COLLECTOR.add((float) g); COLLECTOR.add((float) b); COLLECTOR.add((float) a);
        COLLECTOR.add(u); COLLECTOR.add(v);
        COLLECTOR.add(nx); COLLECTOR.add(ny); COLLECTOR.add(nz);
    }

    /**
     * Copies the buffer into a primitive array and clears it, so each returned array belongs to
     * exactly one recording; an empty buffer yields a zero-length array, which replays as nothing.
     */
    private static float[] finishCollecting() {
        float[] result = new float[COLLECTOR.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = COLLECTOR.get(i);
        }
        COLLECTOR.clear();
        return result;
    }

    /**
     * Replays a recorded mesh. Each 12-float record becomes one vertex, with its position
     * transformed by the caller's matrix and its colour cast back to ints; overlay and light are
     * supplied here rather than read from the record, because the recorder ignores both. Since
     * only collectVertex fills the buffer, every array from finishCollecting has a length that is
     * a multiple of 12.
     */
    private static void emitCachedVertices(float[] cache, Matrix4f matrix, VertexConsumer consumer, int light) {
        for (int i = 0; i < cache.length; i += 12) {
            float x = cache[i];
            float y = cache[i + 1];
            float z = cache[i + 2];
            int r = (int) cache[i + 3];
            int g = (int) cache[i + 4];
            int b = (int) cache[i + 5];
            int a = (int) cache[i + 6];
            float u = cache[i + 7];
            float v = cache[i + 8];
            float nx = cache[i + 9];
            float ny = cache[i + 10];
            float nz = cache[i + 11];
            // The attribute order (position, colour, UV, overlay, light, normal) matches the
            // builders' chains and supplies every element of the entity vertex format.
            consumer.addVertex(matrix, x, y, z)
                    .setColor(r, g, b, a)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx, ny, nz);
        }
    }

    /**
     * Lazily resolved sprites, one per block texture; each stays null until its getter first runs,
     * and clearCaches sets it back to null.
     */
    private static TextureAtlasSprite cachedWhiteTerracotta;
    private static TextureAtlasSprite cachedRedTerracotta;
    private static TextureAtlasSprite cachedBrownTerracotta;
    private static TextureAtlasSprite cachedOrangeTerracotta;
    private static TextureAtlasSprite cachedYellowWool;
    private static TextureAtlasSprite cachedGreenWool;
    private static TextureAtlasSprite cachedOakPlanks;
    private static TextureAtlasSprite cachedSand;
    private static TextureAtlasSprite cachedWhiteBase;

    static {
        // Angles are computed in double and narrowed once, so every shape that reads a table sees
        // the same values from one frame to the next.
        for (int i = 0; i <= 16; i++) {
            double angle = (2 * Math.PI * i) / 16.0;
            SIN_TABLE_16[i] = (float) Math.sin(angle);
            COS_TABLE_16[i] = (float) Math.cos(angle);
        }
        for (int i = 0; i <= 12; i++) {
            double angle = (2 * Math.PI * i) / 12.0;
            SIN_TABLE_12[i] = (float) Math.sin(angle);
            COS_TABLE_12[i] = (float) Math.cos(angle);
        }
        for (int i = 0; i <= 8; i++) {
            double angle = (2 * Math.PI * i) / 8.0;
            SIN_TABLE_8[i] = (float) Math.sin(angle);
            COS_TABLE_8[i] = (float) Math.cos(angle);
        }

        // Registration runs during class initialisation, so the first call to shouldRender3D,
        // getType or render already sees every entry.
        registerVanillaItems();
    }

    /**
     * Registers 26 vanilla items. Raw meats and fish map to their RAW_ constants, wheat maps to
     * FLOUR_SACK, and every other item maps to the constant with its own name.
     */
    private static void registerVanillaItems() {
        ITEM_TYPE_MAP.put(Items.BEEF, IngredientType.RAW_BEEF);
        ITEM_TYPE_MAP.put(Items.CHICKEN, IngredientType.RAW_CHICKEN);
        ITEM_TYPE_MAP.put(Items.MUTTON, IngredientType.RAW_MUTTON);
        ITEM_TYPE_MAP.put(Items.COD, IngredientType.RAW_COD);
        ITEM_TYPE_MAP.put(Items.SALMON, IngredientType.RAW_SALMON);
        ITEM_TYPE_MAP.put(Items.COOKED_BEEF, IngredientType.COOKED_BEEF);
        ITEM_TYPE_MAP.put(Items.COOKED_CHICKEN, IngredientType.COOKED_CHICKEN);
        ITEM_TYPE_MAP.put(Items.COOKED_MUTTON, IngredientType.COOKED_MUTTON);
        ITEM_TYPE_MAP.put(Items.COOKED_COD, IngredientType.COOKED_COD);
        ITEM_TYPE_MAP.put(Items.COOKED_SALMON, IngredientType.COOKED_SALMON);
        ITEM_TYPE_MAP.put(Items.CARROT, IngredientType.CARROT);
        ITEM_TYPE_MAP.put(Items.POTATO, IngredientType.POTATO);
        ITEM_TYPE_MAP.put(Items.BEETROOT, IngredientType.BEETROOT);
        ITEM_TYPE_MAP.put(Items.BAKED_POTATO, IngredientType.BAKED_POTATO);
        ITEM_TYPE_MAP.put(Items.APPLE, IngredientType.APPLE);
        ITEM_TYPE_MAP.put(Items.GOLDEN_APPLE, IngredientType.GOLDEN_APPLE);
        ITEM_TYPE_MAP.put(Items.MELON_SLICE, IngredientType.MELON_SLICE);
        ITEM_TYPE_MAP.put(Items.GLOW_BERRIES, IngredientType.GLOW_BERRIES);
        ITEM_TYPE_MAP.put(Items.SWEET_BERRIES, IngredientType.SWEET_BERRIES);
        ITEM_TYPE_MAP.put(Items.BROWN_MUSHROOM, IngredientType.BROWN_MUSHROOM);
        ITEM_TYPE_MAP.put(Items.RED_MUSHROOM, IngredientType.RED_MUSHROOM);
        ITEM_TYPE_MAP.put(Items.WHEAT, IngredientType.FLOUR_SACK);
        ITEM_TYPE_MAP.put(Items.BREAD, IngredientType.BREAD);
        ITEM_TYPE_MAP.put(Items.COOKIE, IngredientType.COOKIE);
        ITEM_TYPE_MAP.put(Items.PUMPKIN_PIE, IngredientType.PUMPKIN_PIE);
        ITEM_TYPE_MAP.put(Items.HONEY_BOTTLE, IngredientType.HONEY_BOTTLE);
    }

    /**
     * Holds one scale factor per display context named by the fields, for a caller to choose by
     * context; a type reaches its category through IngredientType.getSizeCategory. Smaller
     * categories carry larger factors: guiScale is 12 for TINY against 4 for LARGE, three times
     * the multiplier.
     */
    public enum SizeCategory {
        TINY(12f, 10.0f, 8.0f, 8.0f, 10.0f),
        SMALL(6.5f, 7.0f, 6.0f, 5.0f, 7.0f),
        MEDIUM(5.5f, 5.0f, 4.5f, 3.5f, 5.0f),
        LARGE(4.0f, 3.5f, 3.0f, 2.5f, 3.5f),
        BOWL(3.5f, 3.0f, 2.8f, 2.5f, 3.2f);

        public final float guiScale;
        public final float firstPersonScale;
        public final float thirdPersonScale;
        public final float groundScale;
        public final float fixedScale;

        SizeCategory(float guiScale, float firstPersonScale, float thirdPersonScale,
                     float groundScale, float fixedScale) {
            this.guiScale = guiScale;
            this.firstPersonScale = firstPersonScale;
            this.thirdPersonScale = thirdPersonScale;
            this.groundScale = groundScale;
            this.fixedScale = fixedScale;
        }
    }

    /**
     * Each constant carries a packed 0xRRGGBB colour and a base size in model units. Only the meat
     * and fish builders read both; the four flat types read only size, as the square's half-width,
     * and the other builders hard-code their own colours and dimensions. For example, RAW_BEEF's
     * 0xA52A2A unpacks to 165, 42, 42.
     */
    public enum IngredientType {
        RAW_BEEF(0xA52A2A, 0.12f),
        RAW_PORKCHOP(0xFFB6C1, 0.10f),
        RAW_CHICKEN(0xFFE4B5, 0.08f),
        RAW_RABBIT(0xDEB887, 0.08f),
        RAW_MUTTON(0xCD5C5C, 0.11f),
        RAW_COD(0xD4C4A8, 0.12f),
        RAW_SALMON(0xFA8072, 0.12f),

        COOKED_BEEF(0x8B4513, 0.11f),
        COOKED_PORKCHOP(0xD2691E, 0.09f),
        COOKED_CHICKEN(0xDAA520, 0.07f),
        COOKED_RABBIT(0xA0522D, 0.07f),
        COOKED_MUTTON(0x8B6914, 0.10f),
        COOKED_COD(0xF5DEB3, 0.11f),
        COOKED_SALMON(0xE9967A, 0.11f),

        CARROT(0xFF8C00, 0.10f),
        POTATO(0xD2B48C, 0.09f),
        BEETROOT(0x8B0000, 0.07f),
        BAKED_POTATO(0xDAA520, 0.09f),
        APPLE(0xDC143C, 0.07f),
        GOLDEN_APPLE(0xFFD700, 0.07f),
        MELON_SLICE(0xFF6347, 0.10f),
        GLOW_BERRIES(0xFFA500, 0.05f),
        SWEET_BERRIES(0xDC143C, 0.05f),
        BROWN_MUSHROOM(0x8B4513, 0.08f),
        RED_MUSHROOM(0xDC143C, 0.08f),

        FLOUR_SACK(0xF5DEB3, 0.15f),
        BREAD(0xD2691E, 0.12f),
        COOKIE(0x8B4513, 0.06f),
        PUMPKIN_PIE(0xFF8C00, 0.10f),
        HONEY_BOTTLE(0xFFD700, 0.10f);

        public final int color;
        public final float size;

        IngredientType(int color, float size) {
            this.color = color;
            this.size = size;
        }

        /**
         * The switch expression has no default, so the compiler checks that it names every
         * constant; adding a constant without listing it here stops the build. Grouping is by
         * type, not by the size field, so RAW_COD (0.12) lands in LARGE while COOKED_COD (0.11)
         * lands in MEDIUM.
         */
        public SizeCategory getSizeCategory() {
            return switch (this) {
                case RAW_BEEF, RAW_COD, RAW_SALMON, COOKED_BEEF, FLOUR_SACK, BREAD ->
                        SizeCategory.LARGE;
                case RAW_PORKCHOP, RAW_MUTTON, COOKED_PORKCHOP, COOKED_MUTTON,
                     COOKED_COD, COOKED_SALMON, CARROT, POTATO, BAKED_POTATO,
                     MELON_SLICE, PUMPKIN_PIE, HONEY_BOTTLE ->
                        SizeCategory.MEDIUM;
                case RAW_CHICKEN, RAW_RABBIT, COOKED_CHICKEN, COOKED_RABBIT,
                     BEETROOT, APPLE, GOLDEN_APPLE, BROWN_MUSHROOM, RED_MUSHROOM ->
                        SizeCategory.SMALL;
                case GLOW_BERRIES, SWEET_BERRIES, COOKIE ->
                        SizeCategory.TINY;
            };
        }
    }

    /**
     * True exactly for the items registerVanillaItems added. render returns without drawing for
     * every other item, so this tells a caller in advance whether render will draw anything.
     */
    public static boolean shouldRender3D(Item item) {
        return ITEM_TYPE_MAP.containsKey(item);
    }

    /**
     * Returns null for items that are not registered, so callers must handle that case.
     */
    public static IngredientType getType(Item item) {
        return ITEM_TYPE_MAP.get(item);
    }

    /**
     * Draws one registered item at the current pose, scaled uniformly by scale, with packedLight
     * on every vertex. Four types get a flat textured square with its own texture. Every other
     * type goes through the recorded-mesh path: the first call per type builds and stores the
     * mesh, and later calls only replay it. Each drawing path pushes and pops the pose stack once,
     * leaving the caller's stack as it was; for an unmapped item nothing is pushed.
     */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource,
                              int packedLight, Item item, float scale) {
        IngredientType type = ITEM_TYPE_MAP.get(item);
        // Returning before pushPose keeps pushes and pops balanced for unmapped items.
        if (type == null) return;

        poseStack.pushPose();
        // Scaling the pose instead of the geometry lets one recorded mesh serve every scale; a
        // scale of 4 turns BREAD's 0.10 half-length into 0.40.
        poseStack.scale(scale, scale, scale);

        VertexConsumer consumer;

        // Each of the four flat types pops and returns inside its own case, so the code below sees
        // only types that use recorded meshes; the empty default falls through to it.
        switch (type) {
            case RAW_PORKCHOP -> {
                // These squares sample a standalone texture file rather than the block atlas. They
                // therefore get their own buffer and are never recorded, since recorded meshes
                // always replay into the atlas buffer.
                consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                        ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                                "textures/item/raw_porkchop.png")));
                // type.size is the square's half-width, so RAW_PORKCHOP's 0.10 gives a square 0.20
                // wide before the pose scale applies.
                renderFlatItemQuad(poseStack.last().pose(), consumer, packedLight, type.size, false);
                poseStack.popPose();
                return;
            }
            case RAW_RABBIT -> {
                consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                        ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                                "textures/item/raw_rabbit.png")));
                renderFlatItemQuad(poseStack.last().pose(), consumer, packedLight, type.size, false);
                poseStack.popPose();
                return;
            }
            // The cooked variant reuses the raw texture and passes cooked=true, so the difference
            // comes only from the vertex tint.
            case COOKED_PORKCHOP -> {
                consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                        ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                                "textures/item/raw_porkchop.png")));
                renderFlatItemQuad(poseStack.last().pose(), consumer, packedLight, type.size, true);
                poseStack.popPose();
                return;
            }
            case COOKED_RABBIT -> {
                consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                        ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                                "textures/item/raw_rabbit.png")));
                renderFlatItemQuad(poseStack.last().pose(), consumer, packedLight, type.size, true);
                poseStack.popPose();
                return;
            }
            default -> {
            }
        }

        // Only the five grilled meats and fish count as cooked here. BAKED_POTATO, BREAD and the
        // other prepared foods are built with cooked=false and stored in the raw cache.
        boolean cooked = switch (type) {
            case COOKED_BEEF, COOKED_CHICKEN, COOKED_MUTTON,
                 COOKED_COD, COOKED_SALMON -> true;
            default -> false;
        };
        Map<IngredientType, float[]> cache = cooked ? VERTEX_CACHE_COOKED : VERTEX_CACHE;
        float[] cached = cache.get(type);
        // On a miss the mesh is built once, at the identity matrix and with light 0. Positions
        // come out in local model units and the recorder drops the light, so neither the caller's
        // pose nor its light ends up in the stored array. For example, the first BREAD request
        // records 32 ellipsoid quads plus 3 score quads: 140 vertices, or 1680 floats.
        if (cached == null) {
            Matrix4f identity = new Matrix4f();
            VertexConsumer recorder = new RecordingVertexConsumer();
            renderTypeGeometry(identity, recorder, 0, type, cooked);
            // finishCollecting has to follow the builder directly, before any other recording
            // starts, because the buffer is shared.
            cached = finishCollecting();
            // The array is stored even when the builder emitted nothing, so a type without
            // geometry is not rebuilt on every call; its replay loop simply runs zero times.
            cache.put(type, cached);
        }
        // The recorded UVs point into the block atlas, where the getters' sprites live, so replay
        // has to use the atlas render type.
        consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Replay adds the scaled pose and the real packedLight, the two things left out of the
        // recording.
        emitCachedVertices(cached, poseStack.last().pose(), consumer, packedLight);

        poseStack.popPose();
    }

    /**
     * Sends a type to its builder, passing the colour or flag each builder needs; the meat and
     * fish cases fix the cooked flag by case. Types without a case emit no vertices.
     */
    private static void renderTypeGeometry(Matrix4f matrix, VertexConsumer consumer,
                                           int light, IngredientType type, boolean cooked) {
        switch (type) {
            case RAW_BEEF, RAW_CHICKEN, RAW_MUTTON ->
                    renderOrganicMeat(matrix, consumer, light, type, false);
            case RAW_COD, RAW_SALMON ->
                    renderOrganicFish(matrix, consumer, light, type, false);

            case COOKED_BEEF, COOKED_CHICKEN, COOKED_MUTTON ->
                    renderOrganicMeat(matrix, consumer, light, type, true);
            case COOKED_COD, COOKED_SALMON ->
                    renderOrganicFish(matrix, consumer, light, type, true);

            case CARROT -> renderCarrot(matrix, consumer, light);
            case POTATO -> renderPotato(matrix, consumer, light);
            case BEETROOT -> renderBeetroot(matrix, consumer, light);
            case BAKED_POTATO -> renderBakedPotato(matrix, consumer, light);
            case APPLE -> renderApple(matrix, consumer, light, false);
            case GOLDEN_APPLE -> renderApple(matrix, consumer, light, true);
            case MELON_SLICE -> renderMelonSlice(matrix, consumer, light);
            // The berry colour is passed in rather than read from the type, using the same values
            // as the GLOW_BERRIES and SWEET_BERRIES colour fields.
            case GLOW_BERRIES -> renderBerryCluster(matrix, consumer, light, 0xFFA500);
            case SWEET_BERRIES -> renderBerryCluster(matrix, consumer, light, 0xDC143C);

            case BROWN_MUSHROOM, RED_MUSHROOM ->
                    renderMushroom(matrix, consumer, light, type);

            case FLOUR_SACK -> renderFlourSack(matrix, consumer, light);
            case BREAD -> renderBread(matrix, consumer, light);
            case COOKIE -> renderCookie(matrix, consumer, light);
            case PUMPKIN_PIE -> renderPumpkinPie(matrix, consumer, light);
            case HONEY_BOTTLE -> renderHoneyBottle(matrix, consumer, light);
        }
    }

    /**
     * Captures vertices instead of drawing them. It keeps the attributes of the vertex in progress
     * and hands them to collectVertex when setNormal arrives, so a vertex is recorded only if its
     * chain ends with setNormal, and once for each setNormal call. Overlay, light and both packed
     * UV channels are ignored, because replay supplies overlay and light itself.
     */
    private static final class RecordingVertexConsumer implements VertexConsumer {
        private float x, y, z;
        private int r = 255, g = 255, b = 255, a = 255;
        private float u, v;
        private float nx, ny, nz;

        /**
         * Starts a new vertex and resets the pending attributes to opaque white, UV 0,0 and an
         * upward normal, so nothing from the previous vertex carries into one that skips a setter.
         * Builders call the interface's matrix overload, which arrives here with the position
         * already transformed; with the identity matrix render passes, that position equals the
         * builder's own coordinates.
         */
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.x = x; this.y = y; this.z = z;
            this.r = 255; this.g = 255; this.b = 255; this.a = 255;
            this.u = 0f; this.v = 0f;
            this.nx = 0f; this.ny = 1f; this.nz = 0f;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            this.r = r; this.g = g; this.b = b; this.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) { this.u = u; this.v = v; return this; }
        @Override
        public VertexConsumer setOverlay(int overlay) { return this; }
        @Override
        public VertexConsumer setUv1(int u, int v) { return this; }
        @Override
        public VertexConsumer setLight(int light) { return this; }
        @Override
        public VertexConsumer setUv2(int u, int v) { return this; }
        /**
         * The commit step: it stores the normal and appends the whole pending vertex to the shared
         * buffer. A second call without a new addVertex would record the same position again.
         */
        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.nx = x; this.ny = y; this.nz = z;
            collectVertex(this.x, this.y, this.z, r, g, b, a, u, v, nx, ny, nz);
            return this;
        }
    }

    /**
     * Draws one horizontal square centred on the origin, 0.01 above y=0. It uses UVs from 0 to 1
     * because the texture is a whole file, not an atlas region. The cooked flag changes the tint
     * from white, which leaves the texture colours as they are, to 0x995522, which is 153, 85, 34.
     */
    private static void renderFlatItemQuad(Matrix4f matrix, VertexConsumer consumer,
                                           int light, float size, boolean cooked) {
        float r = size;
        int color = cooked ? 0x995522 : 0xFFFFFF;
        int red = (color >> 16) & 0xFF;
        int green = (color >> 8) & 0xFF;
        int blue = color & 255;

        // The corners go round the square in one direction, so the four vertices form a single
        // quad with an upward normal.
        consumer.addVertex(matrix, -r, 0.01f, -r)
                .setColor(red, green, blue, 255).setUv(0f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, -r, 0.01f, r)
                .setColor(red, green, blue, 255).setUv(0f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, r, 0.01f, r)
                .setColor(red, green, blue, 255).setUv(1f, 1f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, r, 0.01f, -r)
                .setColor(red, green, blue, 255).setUv(1f, 0f)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
    }

    /**
     * Builds a lumpy ellipsoid of 6 latitude bands by 12 longitude steps, 72 quads, resting on
     * y=0. Each ring's height is cos(phi)*ry shifted up by ry, so the bottom pole sits at 0 and
     * the top at 2*ry. Cooked meat is drawn at 90 percent size and gets grill stripes. For
     * example, RAW_BEEF (size 0.12) gives radii rx 0.066, ry 0.0264 and rz 0.048, while
     * COOKED_BEEF's base size is 0.11 × 0.9 = 0.099.
     */
    private static void renderOrganicMeat(Matrix4f matrix, VertexConsumer consumer,
                                          int light, IngredientType type, boolean cooked) {
        TextureAtlasSprite sprite = getWhiteBase();
        float size = type.size * (cooked ? 0.9f : 1.0f);
        int baseR = (type.color >> 16) & 0xFF;
        int baseG = (type.color >> 8) & 0xFF;
        int baseB = type.color & 255;

        // The radius ratios of 0.55, 0.4 and 0.22 of size make the cut wider than it is deep and
        // much flatter than it is wide.
        float rx = size * 0.55f;
        float ry = size * 0.22f;
        float rz = size * 0.4f;

        // The lighter marbling colour is clamped at 255. For RAW_BEEF it comes to 215, 87, 77; a
        // base red of 240 would stop at 255 instead of reaching 290.
        int fatR = Math.min(255, baseR + 50);
        int fatG = Math.min(255, baseG + 45);
        int fatB = Math.min(255, baseB + 35);

        int latSegs = 6;
        int lonSegs = 12;

        for (int lat = 0; lat < latSegs; lat++) {
            float phi1 = (float) (Math.PI * lat / latSegs);
            float phi2 = (float) (Math.PI * (lat + 1) / latSegs);

            float y1 = (float) Math.cos(phi1) * ry;
            float y2 = (float) Math.cos(phi2) * ry;
            float sinPhi1 = (float) Math.sin(phi1);
            float sinPhi2 = (float) Math.sin(phi2);

            for (int lon = 0; lon < lonSegs; lon++) {
                // The 12-step table has 13 entries, so lon+1 reaches 12 on the last step and
                // closes the ring exactly at its starting angle.
                float cos1 = COS_TABLE_12[lon];
                float sin1 = SIN_TABLE_12[lon];
                float cos2 = COS_TABLE_12[lon + 1];
                float sin2 = SIN_TABLE_12[lon + 1];

                // Corners 1 and 2 lie on the band's upper ring and corners 3 and 4 on its lower
                // ring; taken in the order 1, 2, 3, 4 they go round one quad.
                float x1 = cos1 * sinPhi1 * rx;
                float z1 = sin1 * sinPhi1 * rz;
                float x2 = cos2 * sinPhi1 * rx;
                float z2 = sin2 * sinPhi1 * rz;
                float x3 = cos2 * sinPhi2 * rx;
                float z3 = sin2 * sinPhi2 * rz;
                float x4 = cos1 * sinPhi2 * rx;
                float z4 = sin1 * sinPhi2 * rz;

                // A fixed arithmetic pattern chooses which quads get the marbling colour, so the
                // mesh looks the same each time it is recorded. At lat 0, lon 0 the first test
                // matches. At lat 1, lon 2 the first test fails (3 mod 4 is 3), but 3+4=7 matches
                // the second.
                boolean isFat = ((lat + lon) % 4 == 0) || ((lat * 3 + lon * 2) % 7 == 0);
                int r = isFat ? fatR : baseR;
                int g = isFat ? fatG : baseG;
                int b = isFat ? fatB : baseB;

                // Bands from latSegs/2 onward (lat 3 to 5) make up the lower half and are darkened
                // by 25 per channel, clamped at 0.
                if (lat >= latSegs / 2) {
                    r = Math.max(0, r - 25);
                    g = Math.max(0, g - 25);
                    b = Math.max(0, b - 25);
                }

                // One normal per quad, pointing roughly outward through the quad's middle. It is
                // built from averaged corner directions and is not rescaled to unit length.
                float avgCos = (cos1 + cos2) / 2f;
                float avgSin = (sin1 + sin2) / 2f;
                float avgSinPhi = (sinPhi1 + sinPhi2) / 2f;
                float nx = avgCos * avgSinPhi;
                float ny = (float) Math.cos((phi1 + phi2) / 2f);
                float nz = avgSin * avgSinPhi;

                // Every quad maps the whole sprite rectangle, so the marbling comes from vertex
                // colours rather than from where the texture is placed.
                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                // Adding ry here is what seats the ellipsoid on y=0.
                consumer.addVertex(matrix, x1, y1 + ry, z1)
                        .setColor(r, g, b, 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(nx, ny, nz);
                consumer.addVertex(matrix, x2, y1 + ry, z2)
                        .setColor(r, g, b, 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(nx, ny, nz);
                consumer.addVertex(matrix, x3, y2 + ry, z3)
                        .setColor(r, g, b, 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(nx, ny, nz);
                consumer.addVertex(matrix, x4, y2 + ry, z4)
                        .setColor(r, g, b, 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(nx, ny, nz);
            }
        }

        // The grill marks reuse the meat's radii, so they scale with the cut.
        if (cooked) {
            renderGrillMarks(matrix, consumer, sprite, light, rx, ry, rz);
        }
    }

    /**
     * Adds five dark stripes, with i from -2 to 2 at 0.025 spacing in x, on a plane just above the
     * meat's highest point. Each stripe runs diagonally from (-0.7rx, -0.5rz) to (0.7rx, 0.5rz),
     * shifted by its offset, and is 0.016 thick in z (twice stripeWidth).
     */
    private static void renderGrillMarks(Matrix4f matrix, VertexConsumer consumer,
                                         TextureAtlasSprite sprite, int light,
                                         float rx, float ry, float rz) {
        int grillR = 40, grillG = 25, grillB = 15;
        float stripeWidth = 0.008f;
        // 2*ry is the top pole of the ellipsoid as renderOrganicMeat seats it; the extra 0.001
        // keeps the stripes from sharing a depth with the surface.
        float topY = ry * 2 + 0.001f;

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        float uMid = (u0 + u1) / 2f;

        for (int i = -2; i <= 2; i++) {
            float offset = i * 0.025f;
            consumer.addVertex(matrix, -rx * 0.7f + offset, topY, -rz * 0.5f - stripeWidth)
                    .setColor(grillR, grillG, grillB, 220).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, rx * 0.7f + offset, topY, rz * 0.5f - stripeWidth)
                    .setColor(grillR, grillG, grillB, 220).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, rx * 0.7f + offset, topY, rz * 0.5f + stripeWidth)
                    .setColor(grillR, grillG, grillB, 220).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, -rx * 0.7f + offset, topY, -rz * 0.5f + stripeWidth)
                    .setColor(grillR, grillG, grillB, 220).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
        }
    }

    /**
     * Builds a flattened half-ellipsoid closed underneath by a disc: 4 bands with phi from 0 to
     * π/2, so the rings rise from full width at y=0 to a point at y=height, by 8 longitude steps,
     * 32 quads. Cooked fish is drawn at 95 percent size, darker, and with five stripes along its
     * length. For example, RAW_SALMON (size 0.12) gives length 0.132, width 0.0336 and height
     * 0.0144.
     */
    private static void renderOrganicFish(Matrix4f matrix, VertexConsumer consumer,
                                          int light, IngredientType type, boolean cooked) {
        TextureAtlasSprite sprite = getWhiteBase();
        float size = type.size * (cooked ? 0.95f : 1.0f);
        int baseR = (type.color >> 16) & 0xFF;
        int baseG = (type.color >> 8) & 0xFF;
        int baseB = type.color & 255;

        // Cooking lowers only red and green, by 20 and 15, clamped at 0; COOKED_SALMON's 233, 150,
        // 122 becomes 213, 135, 122.
        if (cooked) {
            baseR = Math.max(0, baseR - 20);
            baseG = Math.max(0, baseG - 15);
        }

        float length = size * 1.1f;
        float width = size * 0.28f;
        float height = size * 0.12f;

        int latSegs = 4;
        int lonSegs = 8;

        for (int lat = 0; lat < latSegs; lat++) {
            // Dividing by 2 limits phi to a quarter turn, so the bands cover only the upper half
            // of the ellipsoid.
            float phi1 = (float) (Math.PI * lat / 2 / latSegs);
            float phi2 = (float) (Math.PI * (lat + 1) / 2 / latSegs);

            float y1 = (float) Math.sin(phi1) * height;
            float y2 = (float) Math.sin(phi2) * height;
            float cosPhi1 = (float) Math.cos(phi1);
            float cosPhi2 = (float) Math.cos(phi2);

            for (int lon = 0; lon < lonSegs; lon++) {
                float theta1 = (float) (Math.PI * 2 * lon / lonSegs);
                float theta2 = (float) (Math.PI * 2 * (lon + 1) / lonSegs);

                float cos1 = (float) Math.cos(theta1), sin1 = (float) Math.sin(theta1);
                float cos2 = (float) Math.cos(theta2), sin2 = (float) Math.sin(theta2);

                // The taper multiplies x by 1 minus 0.3 × |sin theta|. That is 1 on the long axis
                // and about 0.79 at 45 degrees, which pulls the diagonal parts of each ring
                // inward.
                float taperFactor1 = 1.0f - Math.abs(sin1) * 0.3f;
                float taperFactor2 = 1.0f - Math.abs(sin2) * 0.3f;

                float x1 = cos1 * cosPhi1 * length * taperFactor1;
                float z1 = sin1 * cosPhi1 * width;
                float x2 = cos2 * cosPhi1 * length * taperFactor2;
                float z2 = sin2 * cosPhi1 * width;
                float x3 = cos2 * cosPhi2 * length * taperFactor2;
                float z3 = sin2 * cosPhi2 * width;
                float x4 = cos1 * cosPhi2 * length * taperFactor1;
                float z4 = sin1 * cosPhi2 * width;

                int r = baseR, g = baseG, b = baseB;
                // The lowest band, lat 0, which touches y=0, is lightened by 30, 40 and 50 per
                // channel, clamped at 255.
                if (lat == 0) {
                    r = Math.min(255, baseR + 30);
                    g = Math.min(255, baseG + 40);
                    b = Math.min(255, baseB + 50);
                }

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                // Every body quad of the fish has the same upward normal, whichever way it faces.
                consumer.addVertex(matrix, x1, y1, z1)
                        .setColor(r, g, b, 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, x2, y1, z2)
                        .setColor(r, g, b, 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, x3, y2, z3)
                        .setColor(r, g, b, 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, x4, y2, z4)
                        .setColor(r, g, b, 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
            }
        }

        // The underside disc faces down at y=0, with a radius of 0.8 × width and a colour lighter
        // than the body by 20, 30 and 40, clamped at 255.
        renderDisc8(matrix, consumer, sprite, 0, width * 0.8f, light, false,
                new int[]{Math.min(255, baseR + 20), Math.min(255, baseG + 30),
                        Math.min(255, baseB + 40), 255});

        // The cooked stripes run along x from -length/2 to length/2, at z offsets from -0.04 to
        // 0.04 in 0.02 steps. Each is 0.012 wide and sits 0.001 above the body's top.
        if (cooked) {
            int grillR = 60, grillG = 40, grillB = 20;
            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();
            float topY = height + 0.001f;
            float stripeW = 0.006f;

            for (int i = -2; i <= 2; i++) {
                float offset = i * 0.02f;
                consumer.addVertex(matrix, -length * 0.5f, topY, offset - stripeW)
                        .setColor(grillR, grillG, grillB, 200).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, length * 0.5f, topY, offset - stripeW)
                        .setColor(grillR, grillG, grillB, 200).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, length * 0.5f, topY, offset + stripeW)
                        .setColor(grillR, grillG, grillB, 200).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
                consumer.addVertex(matrix, -length * 0.5f, topY, offset + stripeW)
                        .setColor(grillR, grillG, grillB, 200).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, 1, 0);
            }
        }
    }

    /**
     * Builds a downward cone: an eight-sided ring of radius 0.03 at y=0 tapers to a tip at
     * y=-0.15, an upward disc caps it, and five thin green fins rise 0.05 above the top. Unlike
     * most builders here, it reaches below y=0.
     */
    private static void renderCarrot(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite orangeSprite = getWhiteBase();
        TextureAtlasSprite greenSprite = getGreenWool();
        float topRadius = 0.03f;
        float length = 0.15f;

        int[] orange = {255, 140, 0, 255};
        int[] orangeDark = {220, 110, 0, 255};

        for (int i = 0; i < 8; i++) {
            float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
            float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

            float x1 = cos1 * topRadius, z1 = sin1 * topRadius;
            float x2 = cos2 * topRadius, z2 = sin2 * topRadius;

            float u0 = orangeSprite.getU0(), u1 = orangeSprite.getU1();
            float v0 = orangeSprite.getV0(), v1 = orangeSprite.getV1();

            // Each side is a triangle sent as a quad, with the tip repeated as its third and
            // fourth vertex, so it fits the quad-based buffer; every triangle and fan in this
            // class uses the same trick.
            consumer.addVertex(matrix, x1, 0, z1)
                    .setColor(orange[0], orange[1], orange[2], 255).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, x2, 0, z2)
                    .setColor(orange[0], orange[1], orange[2], 255).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            // The tip's UV is the middle of the sprite's bottom edge, so each side maps a triangle
            // cut from the whole sprite.
            consumer.addVertex(matrix, 0, -length, 0)
                    .setColor(orangeDark[0], orangeDark[1], orangeDark[2], 255)
                    .setUv((u0 + u1) / 2f, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, -1, 0);
            consumer.addVertex(matrix, 0, -length, 0)
                    .setColor(orangeDark[0], orangeDark[1], orangeDark[2], 255)
                    .setUv((u0 + u1) / 2f, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, -1, 0);
        }

        // The cap faces up at y=0 with the ring's own radius, closing the cone's open end.
        renderDisc8(matrix, consumer, orangeSprite, 0, topRadius, light, true, orange);

        int[] green = {34, 139, 34, 255};
        float leafHeight = 0.05f;
        float leafWidth = 0.01f;
        float gu0 = greenSprite.getU0(), gu1 = greenSprite.getU1();
        float gv0 = greenSprite.getV0(), gv1 = greenSprite.getV1();

        // The fins are spaced a fifth of a turn apart. Each is a vertical triangle whose base runs
        // through the centre from -(lx,lz) to (lx,lz), 0.02 wide, up to a point at leafHeight.
        for (int i = 0; i < 5; i++) {
            float angle = (float) (Math.PI * 2 * i / 5);
            float lx = (float) Math.cos(angle) * leafWidth;
            float lz = (float) Math.sin(angle) * leafWidth;

            consumer.addVertex(matrix, -lx, 0, -lz)
                    .setColor(green[0], green[1], green[2], 255).setUv(gu0, gv1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, lx, 0, lz)
                    .setColor(green[0], green[1], green[2], 255).setUv(gu1, gv1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            // The fin tip is 20 darker per channel: 34, 139, 34 becomes 14, 119, 14.
            consumer.addVertex(matrix, 0, leafHeight, 0)
                    .setColor(green[0] - 20, green[1] - 20, green[2] - 20, 255)
                    .setUv((gu0 + gu1) / 2f, gv0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, 0, leafHeight, 0)
                    .setColor(green[0] - 20, green[1] - 20, green[2] - 20, 255)
                    .setUv((gu0 + gu1) / 2f, gv0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
        }
    }

    /**
     * Builds an ellipsoid of 6 bands by 12 steps, 72 quads, with radii 0.06, 0.045 and 0.05,
     * centred on the origin. It therefore spans y from -0.045 to 0.045 rather than resting on y=0.
     * The top two bands use the lighter skin colour and the lower four the darker one.
     */
    private static void renderPotato(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        float radiusX = 0.06f;
        float radiusY = 0.045f;
        float radiusZ = 0.05f;

        int[] color = {210, 180, 140, 255};
        int[] colorDark = {180, 150, 110, 255};

        for (int j = 0; j < 6; j++) {
            float phi1 = (float) (Math.PI * j / 6);
            float phi2 = (float) (Math.PI * (j + 1) / 6);

            float y1 = (float) Math.cos(phi1) * radiusY;
            float y2 = (float) Math.cos(phi2) * radiusY;
            // r1 and r2 are unit ring factors; the x and z radii are applied separately below,
            // which keeps the two stretches independent.
            float r1 = (float) Math.sin(phi1);
            float r2 = (float) Math.sin(phi2);

            int[] c = j < 2 ? color : colorDark;

            for (int i = 0; i < 12; i++) {
                float cos1 = COS_TABLE_12[i], sin1 = SIN_TABLE_12[i];
                float cos2 = COS_TABLE_12[i + 1], sin2 = SIN_TABLE_12[i + 1];

                float x1 = cos1 * r1 * radiusX, z1 = sin1 * r1 * radiusZ;
                float x2 = cos2 * r1 * radiusX, z2 = sin2 * r1 * radiusZ;
                float x3 = cos2 * r2 * radiusX, z3 = sin2 * r2 * radiusZ;
                float x4 = cos1 * r2 * radiusX, z4 = sin1 * r2 * radiusZ;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                // Normals are per vertex, with the horizontal part from the ring angle and the
                // vertical part from cos(phi), giving smooth shading; they are not rescaled to
                // unit length.
                consumer.addVertex(matrix, x1, y1, z1)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, (float) Math.cos(phi1), sin1);
                consumer.addVertex(matrix, x2, y1, z2)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, (float) Math.cos(phi1), sin2);
                consumer.addVertex(matrix, x3, y2, z3)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, (float) Math.cos(phi2), sin2);
                consumer.addVertex(matrix, x4, y2, z4)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, (float) Math.cos(phi2), sin1);
            }
        }
    }

    /**
     * Builds a dome cap on an eight-sided stem. The stem rises from 0 to 0.06 with radius 0.02,
     * and the cap is the upper half of an ellipsoid of radius 0.06 and height 0.04 resting on the
     * stem top. Discs close the underside of the cap and the base of the stem. The type only
     * selects the cap colour; red and brown mushrooms share every dimension.
     */
    private static void renderMushroom(Matrix4f matrix, VertexConsumer consumer,
                                       int light, IngredientType type) {
        TextureAtlasSprite capSprite = getWhiteBase();
        TextureAtlasSprite stemSprite = getWhiteTerracotta();
        float capRadius = 0.06f;
        float capHeight = 0.04f;
        float stemRadius = 0.02f;
        float stemHeight = 0.06f;

        int[] capColor = type == IngredientType.RED_MUSHROOM
                ? new int[]{220, 20, 60, 255}
                : new int[]{139, 69, 19, 255};
        int[] stemColor = {240, 235, 220, 255};

        for (int j = 0; j < 4; j++) {
            // With j from 0 to 3 and a divisor of 8, phi sweeps from 0 to π/2 in four bands, so
            // the cap's rim lands at y=stemHeight with radius capRadius.
            float phi1 = (float) (Math.PI * j / 8);
            float phi2 = (float) (Math.PI * (j + 1) / 8);

            float y1 = stemHeight + (float) Math.cos(phi1) * capHeight;
            float y2 = stemHeight + (float) Math.cos(phi2) * capHeight;
            float r1 = (float) Math.sin(phi1) * capRadius;
            float r2 = (float) Math.sin(phi2) * capRadius;

            for (int i = 0; i < 12; i++) {
                float cos1 = COS_TABLE_12[i], sin1 = SIN_TABLE_12[i];
                float cos2 = COS_TABLE_12[i + 1], sin2 = SIN_TABLE_12[i + 1];

                float x1 = cos1 * r1, z1 = sin1 * r1;
                float x2 = cos2 * r1, z2 = sin2 * r1;
                float x3 = cos2 * r2, z3 = sin2 * r2;
                float x4 = cos1 * r2, z4 = sin1 * r2;

                float u0 = capSprite.getU0(), u1 = capSprite.getU1();
                float v0 = capSprite.getV0(), v1 = capSprite.getV1();

                consumer.addVertex(matrix, x1, y1, z1)
                        .setColor(capColor[0], capColor[1], capColor[2], 255)
                        .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, y1, z2)
                        .setColor(capColor[0], capColor[1], capColor[2], 255)
                        .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, y2, z3)
                        .setColor(capColor[0], capColor[1], capColor[2], 255)
                        .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, y2, z4)
                        .setColor(capColor[0], capColor[1], capColor[2], 255)
                        .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos1, 0.5f, sin1);
            }
        }

        // The gills are the cap colour plus 30: red 220, 20, 60 gives 250, 50, 90, and brown 139,
        // 69, 19 gives 169, 99, 49, all within 255.
        int[] gillColor = {capColor[0] + 30, capColor[1] + 30, capColor[2] + 30, 255};
        // This disc faces down at the rim's height, closing the underside of the cap across its
        // full radius.
        renderDisc12(matrix, consumer, capSprite, stemHeight, capRadius, light, false, gillColor);

        for (int i = 0; i < 8; i++) {
            float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
            float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

            float x1 = cos1 * stemRadius, z1 = sin1 * stemRadius;
            float x2 = cos2 * stemRadius, z2 = sin2 * stemRadius;

            float u0 = stemSprite.getU0(), u1 = stemSprite.getU1();
            float v0 = stemSprite.getV0(), v1 = stemSprite.getV1();

            consumer.addVertex(matrix, x1, 0, z1)
                    .setColor(stemColor[0], stemColor[1], stemColor[2], 255)
                    .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, x2, 0, z2)
                    .setColor(stemColor[0], stemColor[1], stemColor[2], 255)
                    .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(cos2, 0, sin2);
            // The stem's top ring is 10 darker per channel than its base, 230, 225, 210.
            consumer.addVertex(matrix, x2, stemHeight, z2)
                    .setColor(stemColor[0] - 10, stemColor[1] - 10, stemColor[2] - 10, 255)
                    .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, stemHeight, z1)
                    .setColor(stemColor[0] - 10, stemColor[1] - 10, stemColor[2] - 10, 255)
                    .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(cos1, 0, sin1);
        }
        // Closes the stem with a downward disc at y=0.
        renderDisc8(matrix, consumer, stemSprite, 0, stemRadius, light, false, stemColor);
    }

    /**
     * Builds a sack from addQuad calls: four walls that flare by 10 percent from the base up to
     * 0.7 of the height, a floor, a recessed flour surface, and shoulder strips on the left and
     * right. The base is 0.08 by 0.06, and the walls reach y=0.084.
     */
    private static void renderFlourSack(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sackSprite = getSand();
        TextureAtlasSprite flourSprite = getYellowWool();
        float width = 0.08f;
        float height = 0.12f;
        float depth = 0.06f;

        int[] sackColor = {194, 178, 128, 255};
        int[] sackDark = {164, 148, 98, 255};
        int[] flourColor = {255, 248, 220, 255};

        // The front wall faces +z. Its bottom corners sit at depth/2 and its top corners at 1.1
        // times that, in the sackDark tint.
        addQuad(matrix, consumer, light,
                -width / 2, 0, depth / 2, sackColor[0], sackColor[1], sackColor[2],
                width / 2, 0, depth / 2, sackColor[0], sackColor[1], sackColor[2],
                width / 2, height * 0.7f, depth / 2 * 1.1f, sackDark[0], sackDark[1], sackDark[2],
                -width / 2, height * 0.7f, depth / 2 * 1.1f, sackDark[0], sackDark[1], sackDark[2],
                sackSprite, 0, 0, 1);

        addQuad(matrix, consumer, light,
                width / 2, 0, -depth / 2, sackColor[0], sackColor[1], sackColor[2],
                -width / 2, 0, -depth / 2, sackColor[0], sackColor[1], sackColor[2],
                -width / 2, height * 0.7f, -depth / 2 * 1.1f, sackDark[0], sackDark[1], sackDark[2],
                width / 2, height * 0.7f, -depth / 2 * 1.1f, sackDark[0], sackDark[1], sackDark[2],
                sackSprite, 0, 0, -1);

        // The side walls are 10 darker than the front and back (184, 168, 118 at the base) and
        // flare in both x and z.
        addQuad(matrix, consumer, light,
                -width / 2, 0, -depth / 2, sackColor[0] - 10, sackColor[1] - 10, sackColor[2] - 10,
                -width / 2, 0, depth / 2, sackColor[0] - 10, sackColor[1] - 10, sackColor[2] - 10,
                -width / 2 * 1.1f, height * 0.7f, depth / 2 * 1.1f, sackDark[0] - 10, sackDark[1] - 10, sackDark[2] - 10,
                -width / 2 * 1.1f, height * 0.7f, -depth / 2 * 1.1f, sackDark[0] - 10, sackDark[1] - 10, sackDark[2] - 10,
                sackSprite, -1, 0, 0);

        addQuad(matrix, consumer, light,
                width / 2, 0, depth / 2, sackColor[0] - 10, sackColor[1] - 10, sackColor[2] - 10,
                width / 2, 0, -depth / 2, sackColor[0] - 10, sackColor[1] - 10, sackColor[2] - 10,
                width / 2 * 1.1f, height * 0.7f, -depth / 2 * 1.1f, sackDark[0] - 10, sackDark[1] - 10, sackDark[2] - 10,
                width / 2 * 1.1f, height * 0.7f, depth / 2 * 1.1f, sackDark[0] - 10, sackDark[1] - 10, sackDark[2] - 10,
                sackSprite, 1, 0, 0);

        // The floor lies at y=0 with a downward normal, in the dark tint.
        addQuad(matrix, consumer, light,
                -width / 2, 0, -depth / 2, sackDark[0], sackDark[1], sackDark[2],
                width / 2, 0, -depth / 2, sackDark[0], sackDark[1], sackDark[2],
                width / 2, 0, depth / 2, sackDark[0], sackDark[1], sackDark[2],
                -width / 2, 0, depth / 2, sackDark[0], sackDark[1], sackDark[2],
                sackSprite, 0, -1, 0);

        // The opening is 60 percent of the base: 0.048 by 0.036.
        float topWidth = width * 0.6f;
        float topDepth = depth * 0.6f;
        float topY = height * 0.7f;

        // The flour surface sits 0.01 below the wall tops, so the rim rises above it.
        addQuad(matrix, consumer, light,
                -topWidth / 2, topY - 0.01f, -topDepth / 2, flourColor[0], flourColor[1], flourColor[2],
                -topWidth / 2, topY - 0.01f, topDepth / 2, flourColor[0], flourColor[1], flourColor[2],
                topWidth / 2, topY - 0.01f, topDepth / 2, flourColor[0], flourColor[1], flourColor[2],
                topWidth / 2, topY - 0.01f, -topDepth / 2, flourColor[0], flourColor[1], flourColor[2],
                flourSprite, 0, 1, 0);

        // The left shoulder joins the flared outer edge at x=-0.044 to the edge of the opening at
        // x=-0.024, both at topY, shading from the sack colour outside to the dark tint inside.
        addQuad(matrix, consumer, light,
                -width / 2 * 1.1f, topY, -depth / 2 * 1.1f, sackColor[0], sackColor[1], sackColor[2],
                -width / 2 * 1.1f, topY, depth / 2 * 1.1f, sackColor[0], sackColor[1], sackColor[2],
                -topWidth / 2, topY, topDepth / 2, sackDark[0], sackDark[1], sackDark[2],
                -topWidth / 2, topY, -topDepth / 2, sackDark[0], sackDark[1], sackDark[2],
                sackSprite, 0, 1, 0);

        addQuad(matrix, consumer, light,
                width / 2 * 1.1f, topY, depth / 2 * 1.1f, sackColor[0], sackColor[1], sackColor[2],
                width / 2 * 1.1f, topY, -depth / 2 * 1.1f, sackColor[0], sackColor[1], sackColor[2],
                topWidth / 2, topY, -topDepth / 2, sackDark[0], sackDark[1], sackDark[2],
                topWidth / 2, topY, topDepth / 2, sackDark[0], sackDark[1], sackDark[2],
                sackSprite, 0, 1, 0);
    }

    /**
     * Builds a sphere of radius 0.05 squashed to 0.8 of its height, 6 bands by 8 steps, 48 quads,
     * lifted by 0.04 so it spans y from 0 to 0.08, then adds three leaf triangles on top.
     */
    private static void renderBeetroot(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        float radius = 0.05f;

        int[] color = {139, 0, 0, 255};
        int[] leafColor = {34, 100, 34, 255};

        for (int lat = 0; lat < 6; lat++) {
            float phi1 = (float) (Math.PI * lat / 6);
            float phi2 = (float) (Math.PI * (lat + 1) / 6);

            // Heights are scaled by 0.8 but the ring radii are not, which flattens the sphere to a
            // half-height of 0.04.
            float y1 = (float) Math.cos(phi1) * radius * 0.8f;
            float y2 = (float) Math.cos(phi2) * radius * 0.8f;
            float r1 = (float) Math.sin(phi1) * radius;
            float r2 = (float) Math.sin(phi2) * radius;

            for (int lon = 0; lon < 8; lon++) {
                float cos1 = COS_TABLE_8[lon], sin1 = SIN_TABLE_8[lon];
                float cos2 = COS_TABLE_8[lon + 1], sin2 = SIN_TABLE_8[lon + 1];

                float x1 = cos1 * r1, z1 = sin1 * r1;
                float x2 = cos2 * r1, z2 = sin2 * r1;
                float x3 = cos2 * r2, z3 = sin2 * r2;
                float x4 = cos1 * r2, z4 = sin1 * r2;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                consumer.addVertex(matrix, x1, y1 + radius * 0.8f, z1)
                        .setColor(color[0], color[1], color[2], 255)
                        .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, y1 + radius * 0.8f, z2)
                        .setColor(color[0], color[1], color[2], 255)
                        .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, y2 + radius * 0.8f, z3)
                        .setColor(color[0], color[1], color[2], 255)
                        .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, y2 + radius * 0.8f, z4)
                        .setColor(color[0], color[1], color[2], 255)
                        .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light).setNormal(cos1, 0.5f, sin1);
            }
        }

        TextureAtlasSprite greenSprite = getGreenWool();
        // leafY, 1.6 × radius = 0.08, is the top of the squashed sphere; the leaves rise 0.03 from
        // there.
        float leafY = radius * 1.6f;
        float u0 = greenSprite.getU0(), u1 = greenSprite.getU1();
        float v0 = greenSprite.getV0(), v1 = greenSprite.getV1();

        // Three leaves a third of a turn apart, each a triangle 0.02 wide at its base.
        for (int i = 0; i < 3; i++) {
            float angle = (float) (Math.PI * 2 * i / 3);
            float lx = (float) Math.cos(angle) * 0.01f;
            float lz = (float) Math.sin(angle) * 0.01f;

            consumer.addVertex(matrix, -lx, leafY, -lz)
                    .setColor(leafColor[0], leafColor[1], leafColor[2], 255).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, lx, leafY, lz)
                    .setColor(leafColor[0], leafColor[1], leafColor[2], 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, 0, leafY + 0.03f, 0)
                    .setColor(leafColor[0] - 20, leafColor[1] - 20, leafColor[2] - 20, 255)
                    .setUv((u0 + u1) / 2f, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, 0, leafY + 0.03f, 0)
                    .setColor(leafColor[0] - 20, leafColor[1] - 20, leafColor[2] - 20, 255)
                    .setUv((u0 + u1) / 2f, v0).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * Uses the same band layout as renderPotato, but coarser (8 steps, 48 quads) and slightly
     * smaller (0.055, 0.04, 0.045). It is lifted by radiusY so it rests on y=0 and tops out at
     * 0.08, and its normals use a fixed vertical part of 0.5 instead of cos(phi).
     */
    private static void renderBakedPotato(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        float radiusX = 0.055f;
        float radiusY = 0.04f;
        float radiusZ = 0.045f;

        int[] color = {218, 165, 32, 255};
        int[] colorDark = {180, 130, 20, 255};

        for (int j = 0; j < 6; j++) {
            float phi1 = (float) (Math.PI * j / 6);
            float phi2 = (float) (Math.PI * (j + 1) / 6);

            float y1 = (float) Math.cos(phi1) * radiusY;
            float y2 = (float) Math.cos(phi2) * radiusY;
            float r1 = (float) Math.sin(phi1);
            float r2 = (float) Math.sin(phi2);

            int[] c = j < 2 ? color : colorDark;

            for (int i = 0; i < 8; i++) {
                float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
                float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

                float x1 = cos1 * r1 * radiusX, z1 = sin1 * r1 * radiusZ;
                float x2 = cos2 * r1 * radiusX, z2 = sin2 * r1 * radiusZ;
                float x3 = cos2 * r2 * radiusX, z3 = sin2 * r2 * radiusZ;
                float x4 = cos1 * r2 * radiusX, z4 = sin1 * r2 * radiusZ;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                consumer.addVertex(matrix, x1, y1 + radiusY, z1)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, y1 + radiusY, z2)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, y2 + radiusY, z3)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, y2 + radiusY, z4)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
            }
        }
    }

    /**
     * Builds a sphere of radius 0.055, 8 bands by 12 steps, 96 quads, resting on y=0, with a dip
     * at the top, a six-sided stem and one leaf. The golden variant changes only the tint and the
     * body sprite.
     */
    private static void renderApple(Matrix4f matrix, VertexConsumer consumer,
                                    int light, boolean golden) {
        TextureAtlasSprite sprite = golden ? getYellowWool() : getWhiteBase();
        TextureAtlasSprite stemSprite = getWhiteBase();
        TextureAtlasSprite leafSprite = getGreenWool();
        float radius = 0.055f;

        int baseR = golden ? 255 : 200;
        int baseG = golden ? 215 : 30;
        int baseB = golden ? 0 : 30;

        for (int lat = 0; lat < 8; lat++) {
            float phi1 = (float) (Math.PI * lat / 8);
            float phi2 = (float) (Math.PI * (lat + 1) / 8);

            float y1 = (float) Math.cos(phi1) * radius;
            float y2 = (float) Math.cos(phi2) * radius;
            float sinPhi1 = (float) Math.sin(phi1);
            float sinPhi2 = (float) Math.sin(phi2);

            // The dip lowers the rings of the top two bands: the pole drops by 0.016, the first
            // ring by 0.008, and the second not at all. Neighbouring bands compute the same drop
            // for the ring they share (indent2 of lat 0 and indent1 of lat 1 are both 0.008), so
            // the surface stays closed.
            float indent1 = lat < 2 ? 0.008f * (2 - lat) : 0;
            float indent2 = (lat + 1) < 2 ? 0.008f * (2 - (lat + 1)) : 0;

            // The two bottom bands, lat 6 and 7, get a different tint: red goes from 200, 30, 30
            // to 160, 60, 40, and golden goes from 255, 215, 0 to 215, 215, 0.
            int r = lat > 5 ? Math.max(0, baseR - 40) : baseR;
            int g = lat > 5 ? Math.max(0, baseG + (golden ? 0 : 30)) : baseG;
            int b = lat > 5 ? Math.max(0, baseB + (golden ? 0 : 10)) : baseB;

            for (int lon = 0; lon < 12; lon++) {
                float cos1 = COS_TABLE_12[lon], sin1 = SIN_TABLE_12[lon];
                float cos2 = COS_TABLE_12[lon + 1], sin2 = SIN_TABLE_12[lon + 1];

                float x1 = cos1 * sinPhi1 * radius, z1 = sin1 * sinPhi1 * radius;
                float x2 = cos2 * sinPhi1 * radius, z2 = sin2 * sinPhi1 * radius;
                float x3 = cos2 * sinPhi2 * radius, z3 = sin2 * sinPhi2 * radius;
                float x4 = cos1 * sinPhi2 * radius, z4 = sin1 * sinPhi2 * radius;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                consumer.addVertex(matrix, x1, y1 - indent1 + radius, z1)
                        .setColor(r, g, b, 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, y1 - indent1 + radius, z2)
                        .setColor(r, g, b, 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, y2 - indent2 + radius, z3)
                        .setColor(r, g, b, 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, y2 - indent2 + radius, z4)
                        .setColor(r, g, b, 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
            }
        }

        float stemRadius = 0.008f;
        float stemHeight = 0.025f;
        // stemY is 0.1, below the sphere's undipped top of 0.11 and above the dipped pole at
        // 0.094, so the stem starts inside the dip and ends at 0.125.
        float stemY = radius * 2 - 0.01f;

        int[] stemColor = {101, 67, 33, 255};
        float su0 = stemSprite.getU0(), su1 = stemSprite.getU1();
        float sv0 = stemSprite.getV0(), sv1 = stemSprite.getV1();

        // Six wall quads form a tube of radius 0.008. All of them share an upward normal, and the
        // top ring is 20 darker, 81, 47, 13.
        for (int i = 0; i < 6; i++) {
            float angle1 = (float) (Math.PI * 2 * i / 6);
            float angle2 = (float) (Math.PI * 2 * (i + 1) / 6);

            float cx1 = (float) Math.cos(angle1) * stemRadius;
            float cz1 = (float) Math.sin(angle1) * stemRadius;
            float cx2 = (float) Math.cos(angle2) * stemRadius;
            float cz2 = (float) Math.sin(angle2) * stemRadius;

            consumer.addVertex(matrix, cx1, stemY, cz1)
                    .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv(su0, sv1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, cx2, stemY, cz2)
                    .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv(su1, sv1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, cx2, stemY + stemHeight, cz2)
                    .setColor(stemColor[0] - 20, stemColor[1] - 20, stemColor[2] - 20, 255).setUv(su1, sv0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, cx1, stemY + stemHeight, cz1)
                    .setColor(stemColor[0] - 20, stemColor[1] - 20, stemColor[2] - 20, 255).setUv(su0, sv0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
        }

        int[] leafColor = {34, 139, 34, 255};
        float lu0 = leafSprite.getU0(), lu1 = leafSprite.getU1();
        float lv0 = leafSprite.getV0(), lv1 = leafSprite.getV1();

        // The leaf is one triangle with its last vertex repeated, off to one side of the stem
        // around its mid-height.
        consumer.addVertex(matrix, 0.005f, stemY + stemHeight * 0.5f, 0)
                .setColor(leafColor[0], leafColor[1], leafColor[2], 255).setUv(lu0, lv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0.02f, stemY + stemHeight * 0.7f, 0.01f)
                .setColor(leafColor[0], leafColor[1], leafColor[2], 255).setUv(lu1, lv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0.015f, stemY + stemHeight, 0.005f)
                .setColor(leafColor[0] - 20, leafColor[1] - 20, leafColor[2] - 20, 255).setUv((lu0 + lu1) / 2f, lv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0.015f, stemY + stemHeight, 0.005f)
                .setColor(leafColor[0] - 20, leafColor[1] - 20, leafColor[2] - 20, 255).setUv((lu0 + lu1) / 2f, lv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
    }

    /**
     * Builds a pyramid: a 0.08 by 0.04 rectangle at y=0 and four triangles meeting at (0, 0.06,
     * 0). The base and the two x-end triangles use the rind colour and the green sprite; the two
     * z-facing triangles use the flesh colour and the base sprite.
     */
    private static void renderMelonSlice(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite greenSprite = getGreenWool();
        TextureAtlasSprite redSprite = getWhiteBase();
        float width = 0.08f;
        float height = 0.06f;
        float depth = 0.04f;

        int[] rindColor = {34, 139, 34, 255};
        int[] fleshColor = {255, 99, 71, 255};

        float u0g = greenSprite.getU0(), u1g = greenSprite.getU1();
        float v0g = greenSprite.getV0(), v1g = greenSprite.getV1();
        float u0r = redSprite.getU0(), u1r = redSprite.getU1();
        float v0r = redSprite.getV0(), v1r = redSprite.getV1();

        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u0g, v0g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);
        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u1g, v0g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);
        consumer.addVertex(matrix, width / 2, 0, depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u1g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);
        consumer.addVertex(matrix, -width / 2, 0, depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u0g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);

        // Each triangle repeats the apex as its fourth vertex, so the quad has three distinct
        // corners.
        consumer.addVertex(matrix, -width / 2, 0, depth / 2)
                .setColor(fleshColor[0], fleshColor[1], fleshColor[2], 255).setUv(u0r, v1r)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, 1);
        consumer.addVertex(matrix, width / 2, 0, depth / 2)
                .setColor(fleshColor[0], fleshColor[1], fleshColor[2], 255).setUv(u1r, v1r)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, 1);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(fleshColor[0] - 20, fleshColor[1] - 20, fleshColor[2] - 20, 255)
                .setUv((u0r + u1r) / 2f, v0r).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(fleshColor[0] - 20, fleshColor[1] - 20, fleshColor[2] - 20, 255)
                .setUv((u0r + u1r) / 2f, v0r).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 0, 1);

        // The -z flesh triangle lists its base corners in the reverse order of the +z one,
        // matching its reversed normal.
        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(fleshColor[0], fleshColor[1], fleshColor[2], 255).setUv(u1r, v1r)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(fleshColor[0], fleshColor[1], fleshColor[2], 255).setUv(u0r, v1r)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(fleshColor[0] - 20, fleshColor[1] - 20, fleshColor[2] - 20, 255)
                .setUv((u0r + u1r) / 2f, v0r).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(fleshColor[0] - 20, fleshColor[1] - 20, fleshColor[2] - 20, 255)
                .setUv((u0r + u1r) / 2f, v0r).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 0, -1);

        // The end triangles shade per corner: the -z base corner is 20 darker (14, 119, 14) and
        // the apex 10 darker (24, 129, 24).
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(rindColor[0] - 20, rindColor[1] - 20, rindColor[2] - 20, 255).setUv(u0g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-1, 0, 0);
        consumer.addVertex(matrix, -width / 2, 0, depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u1g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-1, 0, 0);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(rindColor[0] - 10, rindColor[1] - 10, rindColor[2] - 10, 255)
                .setUv((u0g + u1g) / 2f, v0g).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(-1, 0, 0);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(rindColor[0] - 10, rindColor[1] - 10, rindColor[2] - 10, 255)
                .setUv((u0g + u1g) / 2f, v0g).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(-1, 0, 0);

        consumer.addVertex(matrix, width / 2, 0, depth / 2)
                .setColor(rindColor[0], rindColor[1], rindColor[2], 255).setUv(u0g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(1, 0, 0);
        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(rindColor[0] - 20, rindColor[1] - 20, rindColor[2] - 20, 255).setUv(u1g, v1g)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(1, 0, 0);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(rindColor[0] - 10, rindColor[1] - 10, rindColor[2] - 10, 255)
                .setUv((u0g + u1g) / 2f, v0g).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(1, 0, 0);
        consumer.addVertex(matrix, 0, height, 0)
                .setColor(rindColor[0] - 10, rindColor[1] - 10, rindColor[2] - 10, 255)
                .setUv((u0g + u1g) / 2f, v0g).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(1, 0, 0);
    }

    /**
     * Draws five small spheres of radius 0.015 with centres at y=0.015, so all of them rest on
     * y=0: one at the origin and four around it. A stem triangle then rises from y=0.03 to 0.05.
     * The colour argument is unpacked like the type colours, so 0xDC143C gives 220, 20, 60.
     */
    private static void renderBerryCluster(Matrix4f matrix, VertexConsumer consumer,
                                           int light, int color) {
        TextureAtlasSprite sprite = getWhiteBase();
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 255;

        float berryRadius = 0.015f;
        // The outer centres lie about 0.022 from the origin, less than two radii (0.03), so each
        // outer berry overlaps the middle one.
        float[][] positions = {
                {0, berryRadius, 0},
                {0.020f, berryRadius, 0.010f},
                {-0.020f, berryRadius, 0.010f},
                {0.010f, berryRadius, -0.020f},
                {-0.010f, berryRadius, -0.020f}
        };

        for (float[] pos : positions) {
            renderSmallSphere(matrix, consumer, sprite, light,
                    pos[0], pos[1], pos[2], berryRadius, r, g, b);
        }

        TextureAtlasSprite greenSprite = getGreenWool();
        float u0 = greenSprite.getU0(), u1 = greenSprite.getU1();
        float v0 = greenSprite.getV0(), v1 = greenSprite.getV1();
        int[] stemColor = {34, 100, 34, 255};

        consumer.addVertex(matrix, -0.005f, berryRadius * 2, 0)
                .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0.005f, berryRadius * 2, 0)
                .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0, berryRadius * 2 + 0.02f, 0)
                .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv((u0 + u1) / 2f, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0, berryRadius * 2 + 0.02f, 0)
                .setColor(stemColor[0], stemColor[1], stemColor[2], 255).setUv((u0 + u1) / 2f, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
    }

    /**
     * Emits a full sphere around (cx, cy, cz) as 4 bands by 6 steps, 24 quads, computing the
     * angles directly because no 6-step table exists. Normals use the ring direction with a fixed
     * vertical part of 0.5.
     */
    private static void renderSmallSphere(Matrix4f matrix, VertexConsumer consumer,
                                          TextureAtlasSprite sprite, int light,
                                          float cx, float cy, float cz, float radius,
                                          int r, int g, int b) {
        int latSegs = 4;
        int lonSegs = 6;

        for (int lat = 0; lat < latSegs; lat++) {
            float phi1 = (float) (Math.PI * lat / latSegs);
            float phi2 = (float) (Math.PI * (lat + 1) / latSegs);

            float y1 = (float) Math.cos(phi1) * radius;
            float y2 = (float) Math.cos(phi2) * radius;
            float r1 = (float) Math.sin(phi1) * radius;
            float r2 = (float) Math.sin(phi2) * radius;

            for (int lon = 0; lon < lonSegs; lon++) {
                float theta1 = (float) (Math.PI * 2 * lon / lonSegs);
                float theta2 = (float) (Math.PI * 2 * (lon + 1) / lonSegs);

                float cos1 = (float) Math.cos(theta1), sin1 = (float) Math.sin(theta1);
                float cos2 = (float) Math.cos(theta2), sin2 = (float) Math.sin(theta2);

                float x1 = cx + cos1 * r1, z1 = cz + sin1 * r1;
                float x2 = cx + cos2 * r1, z2 = cz + sin2 * r1;
                float x3 = cx + cos2 * r2, z3 = cz + sin2 * r2;
                float x4 = cx + cos1 * r2, z4 = cz + sin1 * r2;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                consumer.addVertex(matrix, x1, cy + y1, z1)
                        .setColor(r, g, b, 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, cy + y1, z2)
                        .setColor(r, g, b, 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, cy + y2, z3)
                        .setColor(r, g, b, 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, cy + y2, z4)
                        .setColor(r, g, b, 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
            }
        }
    }

    /**
     * Builds a full ellipsoid with half-axes 0.10 in x, 0.05 in z and 0.04 in y, 4 bands by 8
     * steps, 32 quads, lifted by height so it rests on y=0 and peaks at 0.08, then adds three
     * score marks across the top. The upper two bands take the crust colour and the lower two the
     * darker one.
     */
    private static void renderBread(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        float length = 0.10f;
        float width = 0.05f;
        float height = 0.04f;

        int[] crustColor = {180, 120, 60, 255};
        int[] crustDark = {140, 90, 40, 255};

        for (int lat = 0; lat < 4; lat++) {
            // With 4 bands, phi runs from 0 to π in quarter turns, giving a coarse but closed
            // shape.
            float phi1 = (float) (Math.PI * lat / 4);
            float phi2 = (float) (Math.PI * (lat + 1) / 4);

            float y1 = (float) Math.cos(phi1) * height;
            float y2 = (float) Math.cos(phi2) * height;
            float sinPhi1 = (float) Math.sin(phi1);
            float sinPhi2 = (float) Math.sin(phi2);

            int[] c = lat < 2 ? crustColor : crustDark;

            for (int lon = 0; lon < 8; lon++) {
                float cos1 = COS_TABLE_8[lon], sin1 = SIN_TABLE_8[lon];
                float cos2 = COS_TABLE_8[lon + 1], sin2 = SIN_TABLE_8[lon + 1];

                float x1 = cos1 * sinPhi1 * length, z1 = sin1 * sinPhi1 * width;
                float x2 = cos2 * sinPhi1 * length, z2 = sin2 * sinPhi1 * width;
                float x3 = cos2 * sinPhi2 * length, z3 = sin2 * sinPhi2 * width;
                float x4 = cos1 * sinPhi2 * length, z4 = sin1 * sinPhi2 * width;

                float u0 = sprite.getU0(), u1 = sprite.getU1();
                float v0 = sprite.getV0(), v1 = sprite.getV1();

                consumer.addVertex(matrix, x1, y1 + height, z1)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
                consumer.addVertex(matrix, x2, y1 + height, z2)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x3, y2 + height, z3)
                        .setColor(c[0], c[1], c[2], 255).setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos2, 0.5f, sin2);
                consumer.addVertex(matrix, x4, y2 + height, z4)
                        .setColor(c[0], c[1], c[2], 255).setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(cos1, 0.5f, sin1);
            }
        }

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        // 0.081 is just above the 0.08 peak.
        float topY = height * 2 + 0.001f;
        int[] scoreColor = {100, 60, 30, 255};

        // Three marks at z -0.025, 0 and 0.025, each 0.006 wide, running from x -0.06 to 0.06.
        for (int i = -1; i <= 1; i++) {
            float offset = i * 0.025f;
            consumer.addVertex(matrix, -length * 0.6f, topY, offset - 0.003f)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], 255).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, length * 0.6f, topY, offset - 0.003f)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], 255).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, length * 0.6f, topY, offset + 0.003f)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, -length * 0.6f, topY, offset + 0.003f)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], 255).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
        }
    }

    /**
     * Builds a flat eight-sided disc of radius 0.04 and thickness 0.01: an upward top, a downward
     * bottom, and eight rim quads whose lower edge is 20 darker. Five dark chip squares sit just
     * above the top.
     */
    private static void renderCookie(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        float radius = 0.04f;
        float thickness = 0.01f;

        int[] cookieColor = {210, 180, 140, 255};
        int[] chipColor = {60, 30, 10, 255};

        renderDisc8(matrix, consumer, sprite, thickness, radius, light, true, cookieColor);
        renderDisc8(matrix, consumer, sprite, 0, radius, light, false, cookieColor);

        for (int i = 0; i < 8; i++) {
            float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
            float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

            float x1 = cos1 * radius, z1 = sin1 * radius;
            float x2 = cos2 * radius, z2 = sin2 * radius;

            float u0 = sprite.getU0(), u1 = sprite.getU1();
            float v0 = sprite.getV0(), v1 = sprite.getV1();

            consumer.addVertex(matrix, x1, 0, z1)
                    .setColor(cookieColor[0] - 20, cookieColor[1] - 20, cookieColor[2] - 20, 255).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, x2, 0, z2)
                    .setColor(cookieColor[0] - 20, cookieColor[1] - 20, cookieColor[2] - 20, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x2, thickness, z2)
                    .setColor(cookieColor[0], cookieColor[1], cookieColor[2], 255).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, thickness, z1)
                    .setColor(cookieColor[0], cookieColor[1], cookieColor[2], 255).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
        }

        // The chips sit at 0.011, 0.001 above the top, and are 0.012 on a side. Their centres stay
        // within about 0.021 of the middle, so even their corners fall inside the 0.04 radius.
        float chipY = thickness + 0.001f;
        float chipSize = 0.006f;
        float[][] chipPositions = {
                {0.015f, 0.010f}, {-0.020f, 0.005f}, {0.005f, -0.015f},
                {-0.010f, -0.010f}, {0.020f, -0.005f}
        };

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        for (float[] pos : chipPositions) {
            consumer.addVertex(matrix, pos[0] - chipSize, chipY, pos[1] - chipSize)
                    .setColor(chipColor[0], chipColor[1], chipColor[2], 255).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, pos[0] + chipSize, chipY, pos[1] - chipSize)
                    .setColor(chipColor[0], chipColor[1], chipColor[2], 255).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, pos[0] + chipSize, chipY, pos[1] + chipSize)
                    .setColor(chipColor[0], chipColor[1], chipColor[2], 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, pos[0] - chipSize, chipY, pos[1] + chipSize)
                    .setColor(chipColor[0], chipColor[1], chipColor[2], 255).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(0, 1, 0);
        }
    }

    /**
     * Builds a triangular wedge: a filling triangle at y=0.02 with its wide edge along z=-0.03 and
     * its point at z=0.03, a matching floor at y=0, a back crust wall 0.025 tall, and two slanted
     * side walls. The two sprite variables hold the same sprite.
     */
    private static void renderPumpkinPie(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite sprite = getWhiteBase();
        TextureAtlasSprite crustSprite = getWhiteBase();
        float width = 0.08f;
        float depth = 0.06f;
        float height = 0.02f;
        float crustHeight = 0.025f;

        int[] fillingColor = {255, 140, 0, 255};
        int[] crustColor = {180, 140, 100, 255};

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        consumer.addVertex(matrix, -width / 2, height, -depth / 2)
                .setColor(fillingColor[0], fillingColor[1], fillingColor[2], 255).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        consumer.addVertex(matrix, width / 2, height, -depth / 2)
                .setColor(fillingColor[0], fillingColor[1], fillingColor[2], 255).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 1, 0);
        // The blue channel is clamped because the filling's blue is 0; red and green drop to 235
        // and 120.
        consumer.addVertex(matrix, 0, height, depth / 2)
                .setColor(fillingColor[0] - 20, fillingColor[1] - 20, Math.max(0, fillingColor[2] - 20), 255)
                .setUv((u0 + u1) / 2f, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 1, 0);
        consumer.addVertex(matrix, 0, height, depth / 2)
                .setColor(fillingColor[0] - 20, fillingColor[1] - 20, Math.max(0, fillingColor[2] - 20), 255)
                .setUv((u0 + u1) / 2f, v1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, 1, 0);

        float cu0 = crustSprite.getU0(), cu1 = crustSprite.getU1();
        float cv0 = crustSprite.getV0(), cv1 = crustSprite.getV1();

        // The floor triangle lists its corners in the reverse order of the top, matching its
        // downward normal.
        consumer.addVertex(matrix, 0, 0, depth / 2)
                .setColor(crustColor[0] - 20, crustColor[1] - 20, crustColor[2] - 20, 255)
                .setUv((cu0 + cu1) / 2f, cv1).setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(0, -1, 0);
        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(crustColor[0] - 20, crustColor[1] - 20, crustColor[2] - 20, 255).setUv(cu1, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(crustColor[0] - 20, crustColor[1] - 20, crustColor[2] - 20, 255).setUv(cu0, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(crustColor[0] - 20, crustColor[1] - 20, crustColor[2] - 20, 255).setUv(cu0, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, -1, 0);

        // The back wall is 0.025 tall, 0.005 above the filling, so the crust shows as a raised
        // edge; its top edge is 20 lighter, 200, 160, 120.
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(crustColor[0], crustColor[1], crustColor[2], 255).setUv(cu0, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);
        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(crustColor[0], crustColor[1], crustColor[2], 255).setUv(cu1, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);
        consumer.addVertex(matrix, width / 2, crustHeight, -depth / 2)
                .setColor(crustColor[0] + 20, crustColor[1] + 20, crustColor[2] + 20, 255).setUv(cu1, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);
        consumer.addVertex(matrix, -width / 2, crustHeight, -depth / 2)
                .setColor(crustColor[0] + 20, crustColor[1] + 20, crustColor[2] + 20, 255).setUv(cu0, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0, 0, -1);

        // The side walls join the back corners to the point, shading from crust at the bottom to
        // filling at the top. The normal (-0.7, 0, 0.7) has a length of about 0.99.
        consumer.addVertex(matrix, -width / 2, 0, -depth / 2)
                .setColor(crustColor[0] - 10, crustColor[1] - 10, crustColor[2] - 10, 255).setUv(cu0, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-0.7f, 0, 0.7f);
        consumer.addVertex(matrix, -width / 2, height, -depth / 2)
                .setColor(fillingColor[0], fillingColor[1], fillingColor[2], 255).setUv(cu0, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-0.7f, 0, 0.7f);
        consumer.addVertex(matrix, 0, height, depth / 2)
                .setColor(fillingColor[0] - 20, fillingColor[1] - 20, Math.max(0, fillingColor[2] - 20), 255).setUv(cu1, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-0.7f, 0, 0.7f);
        consumer.addVertex(matrix, 0, 0, depth / 2)
                .setColor(crustColor[0] - 10, crustColor[1] - 10, crustColor[2] - 10, 255).setUv(cu1, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(-0.7f, 0, 0.7f);

        consumer.addVertex(matrix, width / 2, 0, -depth / 2)
                .setColor(crustColor[0] - 10, crustColor[1] - 10, crustColor[2] - 10, 255).setUv(cu0, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0.7f, 0, 0.7f);
        consumer.addVertex(matrix, 0, 0, depth / 2)
                .setColor(crustColor[0] - 10, crustColor[1] - 10, crustColor[2] - 10, 255).setUv(cu1, cv1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0.7f, 0, 0.7f);
        consumer.addVertex(matrix, 0, height, depth / 2)
                .setColor(fillingColor[0] - 20, fillingColor[1] - 20, Math.max(0, fillingColor[2] - 20), 255).setUv(cu1, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0.7f, 0, 0.7f);
        consumer.addVertex(matrix, width / 2, height, -depth / 2)
                .setColor(fillingColor[0], fillingColor[1], fillingColor[2], 255).setUv(cu0, cv0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(0.7f, 0, 0.7f);
    }

    /**
     * Builds an eight-sided glass body of radius 0.03 and height 0.06, a neck of radius 0.015 from
     * 0.06 to 0.085, a honey surface inside, and a base disc. Glass vertices carry alpha 180 from
     * glassColor[3], while the honey is opaque.
     */
    private static void renderHoneyBottle(Matrix4f matrix, VertexConsumer consumer, int light) {
        TextureAtlasSprite glassSprite = getWhiteTerracotta();
        TextureAtlasSprite honeySprite = getYellowWool();
        float bottleRadius = 0.03f;
        float neckRadius = 0.015f;
        float bodyHeight = 0.06f;
        float neckHeight = 0.025f;

        int[] glassColor = {220, 220, 220, 180};
        int[] honeyColor = {255, 215, 0, 255};

        for (int i = 0; i < 8; i++) {
            float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
            float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

            float x1 = cos1 * bottleRadius, z1 = sin1 * bottleRadius;
            float x2 = cos2 * bottleRadius, z2 = sin2 * bottleRadius;

            float u0 = glassSprite.getU0(), u1 = glassSprite.getU1();
            float v0 = glassSprite.getV0(), v1 = glassSprite.getV1();

            consumer.addVertex(matrix, x1, 0, z1)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, x2, 0, z2)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x2, bodyHeight, z2)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, bodyHeight, z1)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
        }

        // The neck rises from the body's top edge at half the body's radius.
        for (int i = 0; i < 8; i++) {
            float cos1 = COS_TABLE_8[i], sin1 = SIN_TABLE_8[i];
            float cos2 = COS_TABLE_8[i + 1], sin2 = SIN_TABLE_8[i + 1];

            float x1 = cos1 * neckRadius, z1 = sin1 * neckRadius;
            float x2 = cos2 * neckRadius, z2 = sin2 * neckRadius;

            float u0 = glassSprite.getU0(), u1 = glassSprite.getU1();
            float v0 = glassSprite.getV0(), v1 = glassSprite.getV1();

            consumer.addVertex(matrix, x1, bodyHeight, z1)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, x2, bodyHeight, z2)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x2, bodyHeight + neckHeight, z2)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, bodyHeight + neckHeight, z1)
                    .setColor(glassColor[0], glassColor[1], glassColor[2], glassColor[3]).setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cos1, 0, sin1);
        }

        // Honey fills to 80 percent of the body (y=0.048), with a disc at 90 percent of the radius
        // (0.027), so it sits inside the glass walls.
        float honeyLevel = bodyHeight * 0.8f;
        renderDisc8(matrix, consumer, honeySprite, honeyLevel, bottleRadius * 0.9f, light, true, honeyColor);
        // The base disc faces down at y=0 and takes the glass colour, including its alpha.
        renderDisc8(matrix, consumer, glassSprite, 0, bottleRadius, light, false, glassColor);
    }

    /**
     * Emits one opaque quad with a colour per corner and a single normal. UVs are fixed by corner
     * order: corner 1 at (u0,v0), 2 at (u0,v1), 3 at (u1,v1) and 4 at (u1,v0). The order in which
     * callers list the corners therefore decides how the sprite is laid across the face.
     */
    private static void addQuad(Matrix4f matrix, VertexConsumer consumer, int light,
                                float x1, float y1, float z1, int r1, int g1, int b1,
                                float x2, float y2, float z2, int r2, int g2, int b2,
                                float x3, float y3, float z3, int r3, int g3, int b3,
                                float x4, float y4, float z4, int r4, int g4, int b4,
                                TextureAtlasSprite sprite, float nx, float ny, float nz) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        consumer.addVertex(matrix, x1, y1, z1)
                .setColor(r1, g1, b1, 255).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2)
                .setColor(r2, g2, b2, 255).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3)
                .setColor(r3, g3, b3, 255).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x4, y4, z4)
                .setColor(r4, g4, b4, 255).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Draws a flat eight-segment fan at height y as eight triangles, each sent as a quad with its
     * last vertex repeated. For a downward face the two rim vertices swap places, reversing the
     * winding along with the normal. The centre uses the sprite's centre UV and the rim vertices
     * two opposite sprite corners. color must have four entries, the fourth being alpha.
     */
    private static void renderDisc8(Matrix4f matrix, VertexConsumer consumer,
                                    TextureAtlasSprite sprite, float y, float radius,
                                    int light, boolean faceUp, int[] color) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2f;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2f;
        float normal = faceUp ? 1f : -1f;

        for (int i = 0; i < 8; i++) {
            float x1 = COS_TABLE_8[i] * radius, z1 = SIN_TABLE_8[i] * radius;
            float x2 = COS_TABLE_8[i + 1] * radius, z2 = SIN_TABLE_8[i + 1] * radius;

            // Upward order is centre, x1, x2; downward order is centre, x2, x1.
            if (faceUp) {
                consumer.addVertex(matrix, 0, y, 0)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Same fan as renderDisc8, with twelve segments from the 12-step table; the mushroom gills use
     * it.
     */
    private static void renderDisc12(Matrix4f matrix, VertexConsumer consumer,
                                     TextureAtlasSprite sprite, float y, float radius,
                                     int light, boolean faceUp, int[] color) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2f;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2f;
        float normal = faceUp ? 1f : -1f;

        for (int i = 0; i < 12; i++) {
            float x1 = COS_TABLE_12[i] * radius, z1 = SIN_TABLE_12[i] * radius;
            float x2 = COS_TABLE_12[i + 1] * radius, z2 = SIN_TABLE_12[i + 1] * radius;

            if (faceUp) {
                consumer.addVertex(matrix, 0, y, 0)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU1(), sprite.getV1())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3]).setUv(sprite.getU0(), sprite.getV0())
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Looks the sprite up once and keeps it. Because of the null check, a null result is not
     * stored and is looked up again on the next call. Every getter below follows the same pattern.
     */
    private static TextureAtlasSprite getWhiteBase() {
        return cachedWhiteBase != null ? cachedWhiteBase :
               (cachedWhiteBase = getSprite(ResourceLocation.withDefaultNamespace("block/white_concrete")));
    }

    /**
     * Used for the mushroom stem and for the honey bottle's glass.
     */
    private static TextureAtlasSprite getWhiteTerracotta() {
        return cachedWhiteTerracotta != null ? cachedWhiteTerracotta :
               (cachedWhiteTerracotta = getSprite(ResourceLocation.withDefaultNamespace("block/white_terracotta")));
    }

    private static TextureAtlasSprite getRedTerracotta() {
        return cachedRedTerracotta != null ? cachedRedTerracotta :
               (cachedRedTerracotta = getSprite(ResourceLocation.withDefaultNamespace("block/red_terracotta")));
    }

    private static TextureAtlasSprite getBrownTerracotta() {
        return cachedBrownTerracotta != null ? cachedBrownTerracotta :
               (cachedBrownTerracotta = getSprite(ResourceLocation.withDefaultNamespace("block/brown_terracotta")));
    }

    private static TextureAtlasSprite getOrangeTerracotta() {
        return cachedOrangeTerracotta != null ? cachedOrangeTerracotta :
               (cachedOrangeTerracotta = getSprite(ResourceLocation.withDefaultNamespace("block/orange_terracotta")));
    }

    /**
     * Used for golden apples, honey and the flour surface.
     */
    private static TextureAtlasSprite getYellowWool() {
        return cachedYellowWool != null ? cachedYellowWool :
               (cachedYellowWool = getSprite(ResourceLocation.withDefaultNamespace("block/yellow_wool")));
    }

    /**
     * Used for carrot fins, beetroot and apple leaves, melon rind and the berry stem.
     */
    private static TextureAtlasSprite getGreenWool() {
        return cachedGreenWool != null ? cachedGreenWool :
               (cachedGreenWool = getSprite(ResourceLocation.withDefaultNamespace("block/green_wool")));
    }

    private static TextureAtlasSprite getOakPlanks() {
        return cachedOakPlanks != null ? cachedOakPlanks :
               (cachedOakPlanks = getSprite(ResourceLocation.withDefaultNamespace("block/oak_planks")));
    }

    /**
     * Used for the sack walls, floor and shoulders.
     */
    private static TextureAtlasSprite getSand() {
        return cachedSand != null ? cachedSand :
               (cachedSand = getSprite(ResourceLocation.withDefaultNamespace("block/sand")));
    }

    /**
     * Every sprite lookup goes through SpriteCache, keyed by block texture location.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    /**
     * Resets every sprite field and both mesh caches together. Recorded arrays hold UVs copied
     * from the sprites when they were built, so clearing only the sprites would keep replaying old
     * atlas coordinates. The next render of each type then resolves its sprites again and records
     * its mesh anew.
     */
    public static void clearCaches() {
        cachedWhiteTerracotta = null;
        cachedRedTerracotta = null;
        cachedBrownTerracotta = null;
        cachedOrangeTerracotta = null;
        cachedYellowWool = null;
        cachedGreenWool = null;
        cachedOakPlanks = null;
        cachedSand = null;
        cachedWhiteBase = null;
        // Emptying both maps forces a new recording on the next render of each type.
        VERTEX_CACHE.clear();
        VERTEX_CACHE_COOKED.clear();
    }
}
