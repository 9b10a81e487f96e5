/*
 * Draws a jukebox as a turntable built entirely from hand-emitted quads on the block texture
 * atlas. render pushes one outer pose and fetches a single vertex buffer. It draws a stationary
 * wooden base from boxes, then a platter group rotated about the block centre (platter, spindle,
 * and a tinted record when a disc is present), then a tone arm that eases toward a playing or
 * resting angle. The geometry helpers share the precomputed COS/SIN tables and fetch sprites
 * through SpriteCache, mapping each face into that sprite's atlas UV rectangle. The arm easing
 * keeps its state in the renderer instance, so it carries over between calls whichever jukebox is
 * being drawn.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;

import org.joml.Matrix4f;

public class JukeboxTurntableRenderer implements BlockEntityRenderer<JukeboxBlockEntity> {

    /**
     * One texture pixel in block units: a block spans 16 pixels, so 5f * PX is 0.3125.
     */
    private static final float PX = 1.0f / 16.0f;

    // Block textures
    private static final ResourceLocation SPRUCE_PLANKS =
            ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation DARK_OAK_PLANKS =
            ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation IRON_BLOCK =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation COPPER_BLOCK =
            ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation BLACK_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation WHITE_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation REDSTONE_BLOCK =
            ResourceLocation.withDefaultNamespace("block/redstone_block");

    // Precomputed cos/sin for 16 segments of a cylinder
    private static final int SEGMENTS = 16;
    /**
     * Holds SEGMENTS + 1 entries so that index i + 1 stays valid when i is 15; entry 16 is the
     * angle 2π and closes the circle back onto entry 0.
     */
    private static final float[] COS = new float[SEGMENTS + 1];
    private static final float[] SIN = new float[SEGMENTS + 1];

    static {
        for (int i = 0; i <= SEGMENTS; i++) {
            // Each step is 22.5 degrees; for example, i = 4 gives π/2, so COS[4] is about 0 and
            // SIN[4] is 1.
            double angle = (double) i * 2.0d * Math.PI / (double) SEGMENTS;
            COS[i] = (float) Math.cos(angle);
            SIN[i] = (float) Math.sin(angle);
        }
    }

    // Platter dimensions (in block-item units, width ~1 block = 16px)
    private static final float PLATTER_RADIUS = 0.34375f;   // ~5.5px
    private static final float PLATTER_Y = 0.25625f;         // ~4.1px above base
    private static final float PLATTER_THICK = 0.025f;       // ~0.4px flat

    // Record dimensions
    private static final float RECORD_RADIUS = 5f * PX;      // 5px
    private static final float LABEL_RADIUS  = 1.8f * PX;    // 1.8px
    private static final float HOLE_RADIUS   = 0.4f * PX;    // 0.4px
    private static final float RECORD_Y_OFFSET = 0.05f * PX; // slightly raised above platter

    // Spindle dimensions (smooth cylinder)
    private static final float SPINDLE_RADIUS = 0.3f * PX;   // 0.3px
    private static final float SPINDLE_HEIGHT = 1.5f * PX;   // 1.5px

    // Tone arm dimensions
    private static final float ARM_PIVOT_X = 13.0f * PX;     // back-right corner
    private static final float ARM_PIVOT_Y = 5.0f * PX;
    private static final float ARM_PIVOT_Z = 3.0f * PX;
    private static final float ARM_LENGTH  = 0.5f;           // 8px extends toward center

    // Arm angles (Y-rotation). 55° = rest (off record), 15° = inward (playing)
    private static final float ARM_REST_ANGLE = 55f;
    private static final float ARM_PLAY_ANGLE = 15f;

    // Smoothing
    private float prevArmAngle = ARM_REST_ANGLE;

    /**
     * The context is not kept; sprites are resolved per call through SpriteCache instead.
     */
    public JukeboxTurntableRenderer(BlockEntityRendererProvider.Context context) {
    }

    /**
     * All pushes are matched by pops before returning, so the caller's pose stack ends at the
     * depth it started with.
     */
    @Override
    public void render(JukeboxBlockEntity jukebox, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ps.pushPose();
        // Every part goes into one cutout, no-cull buffer on the block atlas, so each texture used
        // here must be a block-atlas sprite, and faces show whatever their vertex winding.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // === 1. BASE BLOCK (stationary) ===
        // Spruce planks body (0,0,0) to (1,1,1)
        renderBox(ps, vc, 0, 0, 0, 1, 1, 1, SPRUCE_PLANKS, packedLight, 255, 255, 255);
        // Dark oak layer on top
        renderBox(ps, vc, 0, 1.0f, 0, 1, 0.000625f, 1, DARK_OAK_PLANKS, packedLight, 255, 255, 255);

        // Small copper detail on front-left of base
        renderBox(ps, vc, 2.5f * PX, 1.000625f, 1.5f * PX, 1.2f * PX, 0.5f * PX, 1.2f * PX, COPPER_BLOCK, packedLight, 255, 255, 255);

        // === 1b. REDSTONE INDICATOR (powered when jukebox is playing) ===
        ItemStack discStack = jukebox.getTheItem();
        // The redstone light and the fast spin both require a disc, so an empty slot counts as not
        // playing even if the song player reports otherwise.
        boolean hasDisc = !discStack.isEmpty();
        boolean isPlaying = hasDisc && jukebox.getSongPlayer().isPlaying();
        // Drawn at y 1.00625, above the copper detail's base height, and tinted with red 255,
        // green 100, blue 100 over the redstone texture.
        if (isPlaying) {
            // Small redstone indicator on top of the base
            renderBox(ps, vc, 4.5f * PX, 1.00625f, 2.0f * PX, 0.4f * PX, 0.2f * PX, 0.4f * PX, REDSTONE_BLOCK, packedLight, 255, 100, 100);
        }

        // === 2. PLATTER ASSEMBLY ===
        // Platter spin angle
        float rotationAngle;
        if (isPlaying) {
            // While playing, the spin is tied to the song's own tick count, so it restarts from
            // angle zero with each song.
            long ticksSinceStart = jukebox.getSongPlayer().getTicksSinceSongStarted();
            // At 3 degrees per tick, one full turn takes 120 ticks; partialTick smooths the angle
            // between ticks.
            rotationAngle = (ticksSinceStart + partialTick) * 3.0f;
        } else {
            // When idle, the platter creeps at 0.2 degrees per tick, or 1800 ticks per turn,
            // driven by world time; with no level, time is 0 and only partialTick moves it.
            long gameTime = jukebox.getLevel() != null ? jukebox.getLevel().getGameTime() : 0L;
            rotationAngle = (gameTime + partialTick) * 0.2f;
        }

        ps.pushPose();
        // Platter center just above the top of the base
        ps.translate(0.5f, 1.000625f, 0.5f);
        // The spin is applied after moving to the platter centre, so the platter, the spindle and
        // the record all turn about the block's vertical centre line.
        ps.mulPose(Axis.YP.rotationDegrees(rotationAngle));

        // Platter — black concrete (circular approximation)
        renderCircularDisc(ps, vc, PLATTER_RADIUS, 0.0125f, BLACK_CONCRETE, packedLight, 255, 255, 255);

        // Center spindle (iron cylinder)
        renderCircularDisc(ps, vc, SPINDLE_RADIUS, 0.0375f, IRON_BLOCK, packedLight, 255, 255, 255);

        // Disc if present
        if (hasDisc) {
            // Disc body — subtly raised above platter surface to prevent z-fighting
            float discY = 0.0131250005f;

            // Tinted by disc ID via vertex color
            int tint = getDiscLabelColor(discStack);
            // The label colour is 0xRRGGBB; for example, 0xFF8800 splits into dr 255, dg 136 and
            // db 0, which then multiply the white concrete texture.
            int dr = (tint >> 16) & 0xFF;
            int dg = (tint >> 8) & 0xFF;
            int db = tint & 0xFF;

            // Outer record ring
            float discThickness = 0.000625f;  // thin vinyl

            // The black-to-white split is by colour only: the outer ring runs from the label
            // radius to the record radius in untinted white, and the label ring inside it gets the
            // disc's tint.
            renderCircularRing(ps, vc, LABEL_RADIUS, RECORD_RADIUS, discY, discThickness, WHITE_CONCRETE, packedLight, 255, 255, 255);

            // Colored label area (inner)
            renderCircularRing(ps, vc, HOLE_RADIUS, LABEL_RADIUS, discY, discThickness, WHITE_CONCRETE, packedLight, dr, dg, db);
        }

        // Ends the spin group, so the tone arm below is placed in the unrotated block frame.
        ps.popPose();

        // === 3. TONE ARM ===
        float targetArmAngle = isPlaying ? ARM_PLAY_ANGLE : ARM_REST_ANGLE;
        // Moves 8% of the remaining gap on each call; from 55 toward 15, the first call gives 55 +
        // 0.08 × (15 − 55) = 51.8. The step is taken per render call, not per tick.
        float armAngle = Mth.lerp(0.08f, prevArmAngle, targetArmAngle);
        prevArmAngle = armAngle;

        ps.pushPose();
        // The pivot sits at the top of the base (y 1.000625), 13px along x and 3px along z.
        ps.translate(ARM_PIVOT_X, 1.000625f, ARM_PIVOT_Z);

        // Base pivot — small iron block at back-right
        renderBox(ps, vc, -0.6f * PX, 0, -0.6f * PX, 1.2f * PX, 0.8f * PX, 1.2f * PX, IRON_BLOCK, packedLight, 255, 255, 255);

        // Before this rotation the arm points along +Z from the pivot; the negative Y rotation
        // swings it by armAngle degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-armAngle));

        // Arm extending toward front-center
        renderBox(ps, vc, -0.15f * PX, 0.4f * PX, -0.15f * PX, 0.3f * PX, 0.3f * PX, ARM_LENGTH, IRON_BLOCK, packedLight, 255, 255, 255);

        ps.pushPose();
        // Moves to the arm's far end and lifts 0.2px; the inner push and pop keep the 10 degree
        // tilt that follows on the needle head only.
        ps.translate(0, 0.2f * PX, ARM_LENGTH);
        ps.mulPose(Axis.XP.rotationDegrees(10f));

        // Needle head
        renderBox(ps, vc, -0.3f * PX, 0, -0.1f * PX, 0.6f * PX, 0.2f * PX, 1.0f * PX, IRON_BLOCK, packedLight, 255, 255, 255);
        ps.popPose();

        ps.popPose(); // arm group
        ps.popPose(); // main group
    }

    // === GEOMETRY HELPERS ===

    private void renderCircularDisc(PoseStack ps, VertexConsumer vc, float radius, float height,
                                    ResourceLocation tex, int light, int r, int g, int b) {
        // Builds a solid cylinder from y 0 to height: a top fan, a bottom fan, and the rim from
        // renderCircularRim.
        TextureAtlasSprite sprite = getSprite(tex);
        Matrix4f pose = ps.last().pose();

        float spU0 = sprite.getU0(), spU1 = sprite.getU1();
        float spV0 = sprite.getV0(), spV1 = sprite.getV1();
        // cu and cv are the sprite's centre, and hu and hv its half size, so the top face samples
        // a circle inscribed in the sprite rather than stretching the whole square.
        float cu = (spU0 + spU1) * 0.5f, cv = (spV0 + spV1) * 0.5f;
        float hu = (spU1 - spU0) * 0.5f, hv = (spV1 - spV0) * 0.5f;

        int a = 255;

        // Top faces (triangle fan)
        for (int i = 0; i < SEGMENTS; i++) {
            float x0 = COS[i] * radius, z0 = SIN[i] * radius;
            float x1 = COS[i + 1] * radius, z1 = SIN[i + 1] * radius;
            float tu0 = cu + COS[i] * hu, tv0 = cv + SIN[i] * hv;
            float tu1 = cu + COS[i + 1] * hu, tv1 = cv + SIN[i + 1] * hv;

            // The buffer takes quads, so each fan triangle is sent as four vertices with the last
            // repeated, which collapses the fourth corner onto the third.
            vc.addVertex(pose, 0, height, 0).setColor(r, g, b, a).setUv(cu, cv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, x0, height, z0).setColor(r, g, b, a).setUv(tu0, tv0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, x1, height, z1).setColor(r, g, b, a).setUv(tu1, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, x1, height, z1).setColor(r, g, b, a).setUv(tu1, tv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
        // Bottom faces
        for (int i = 0; i < SEGMENTS; i++) {
            float x0 = COS[i] * radius, z0 = SIN[i] * radius;
            float x1 = COS[i + 1] * radius, z1 = SIN[i + 1] * radius;
            // The bottom fan lists x1 before x0 to reverse the winding for a downward face; every
            // bottom vertex uses the sprite's centre UV, so this face shows a single texel colour.
            vc.addVertex(pose, 0, 0, 0).setColor(r, g, b, a).setUv(cu, cv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            vc.addVertex(pose, x1, 0, z1).setColor(r, g, b, a).setUv(cu, cv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            vc.addVertex(pose, x0, 0, z0).setColor(r, g, b, a).setUv(cu, cv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            vc.addVertex(pose, x0, 0, z0).setColor(r, g, b, a).setUv(cu, cv).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        }
        // Rim
        renderCircularRim(ps, vc, radius, height, tex, light, r, g, b);
    }

    /**
     * Draws only the vertical side wall from y 0 to height, as SEGMENTS quads with no caps.
     */
    private void renderCircularRim(PoseStack ps, VertexConsumer vc, float radius, float height,
                                   ResourceLocation tex, int light, int r, int g, int b) {
        TextureAtlasSprite sprite = getSprite(tex);
        Matrix4f pose = ps.last().pose();

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int a = 255;

        for (int i = 0; i < SEGMENTS; i++) {
            float x0 = COS[i] * radius, z0 = SIN[i] * radius;
            float x1 = COS[i + 1] * radius, z1 = SIN[i + 1] * radius;
            // The normal is the average of the two edge directions, pointing out through the
            // middle of the segment; its length is about 0.98 rather than exactly 1.
            float nx = (COS[i] + COS[i + 1]) * 0.5f;
            float nz = (SIN[i] + SIN[i + 1]) * 0.5f;
            // The sprite's U range is cut into 16 equal slices, one per segment, so the texture
            // wraps once around the wall; V runs from the bottom (v1) to the top (v0).
            float su0 = u0 + (u1 - u0) * ((float) i / SEGMENTS);
            float su1 = u0 + (u1 - u0) * ((float) (i + 1) / SEGMENTS);

            vc.addVertex(pose, x0, 0, z0).setColor(r, g, b, a).setUv(su0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(pose, x1, 0, z1).setColor(r, g, b, a).setUv(su1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(pose, x1, height, z1).setColor(r, g, b, a).setUv(su1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(pose, x0, height, z0).setColor(r, g, b, a).setUv(su0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
        }
    }

    /**
     * Emits only a flat, upward-facing annulus at yOffset + height, with no underside or edges,
     * from innerR to outerR.
     */
    private void renderCircularRing(PoseStack ps, VertexConsumer vc, float innerR, float outerR,
                                    float yOffset, float height, ResourceLocation tex, int light, int r, int g, int b) {
        TextureAtlasSprite sprite = getSprite(tex);
        Matrix4f pose = ps.last().pose();

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int a = 255;

        float topY = yOffset + height;

        for (int i = 0; i < SEGMENTS; i++) {
            float ix0 = COS[i] * innerR, iz0 = SIN[i] * innerR;
            float ix1 = COS[i + 1] * innerR, iz1 = SIN[i + 1] * innerR;
            float ox0 = COS[i] * outerR, oz0 = SIN[i] * outerR;
            float ox1 = COS[i + 1] * outerR, oz1 = SIN[i + 1] * outerR;
            // U advances with the angle around the ring, and V runs from the inner edge (v0) to
            // the outer edge (v1).
            float su0 = u0 + (u1 - u0) * ((float) i / SEGMENTS);
            float su1 = u0 + (u1 - u0) * ((float) (i + 1) / SEGMENTS);

            // Top surface
            vc.addVertex(pose, ix0, topY, iz0).setColor(r, g, b, a).setUv(su0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, ox0, topY, oz0).setColor(r, g, b, a).setUv(su0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, ox1, topY, oz1).setColor(r, g, b, a).setUv(su1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            vc.addVertex(pose, ix1, topY, iz1).setColor(r, g, b, a).setUv(su1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * x, y and z give the minimum corner and w, h and d the extents, in the current pose's block
     * units; each of the six faces maps the full sprite and carries its own axis normal.
     */
    private void renderBox(PoseStack ps, VertexConsumer vc, float x, float y, float z,
                           float w, float h, float d, ResourceLocation tex, int light, int r, int g, int b) {
        TextureAtlasSprite sprite = getSprite(tex);
        Matrix4f pose = ps.last().pose();

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        int a = 255;

        // A height of 0.000625, as used for the dark oak layer, makes a near-flat sheet whose side
        // faces are only a sliver tall.
        float x1 = x + w, y1 = y + h, z1 = z + d;

        vc.addVertex(pose, x, y1, z).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(pose, x1, y1, z).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(pose, x, y1, z1).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);

        vc.addVertex(pose, x, y, z1).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(pose, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(pose, x1, y, z).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);

        vc.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(pose, x1, y, z).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(pose, x1, y1, z).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(pose, x, y1, z).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);

        vc.addVertex(pose, x1, y, z1).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(pose, x, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(pose, x, y1, z1).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);

        vc.addVertex(pose, x, y, z1).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(pose, x, y1, z).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(pose, x, y1, z1).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);

        vc.addVertex(pose, x1, y, z).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(pose, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(pose, x1, y1, z1).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(pose, x1, y1, z).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
    }

    // === COLOR HELPER ===

    private static int getDiscLabelColor(ItemStack stack) {
        // Only the path of the item's registry key is matched; the namespace is ignored.
        ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = key.getPath();
        return switch (path) {
            case "music_disc_13" -> 0xCCCC00;
            case "music_disc_cat" -> 0x00CC00;
            case "music_disc_blocks" -> 0xFF8800;
            case "music_disc_chirp" -> 0xCC0000;
            case "music_disc_far" -> 0x00CCCC;
            case "music_disc_mall" -> 0xCC00CC;
            case "music_disc_mellohi" -> 0xFF88FF;
            case "music_disc_stal" -> 0x555555;
            case "music_disc_strad" -> 0xEEEEEE;
            case "music_disc_ward" -> 0x228822;
            case "music_disc_11" -> 0x444444;
            case "music_disc_wait" -> 0x88CCFF;
            case "music_disc_otherside" -> 0x0044CC;
            case "music_disc_5" -> 0x666666;
            case "music_disc_pigstep" -> 0xFF4400;
            case "music_disc_relic" -> 0x884422;
            case "music_disc_creator" -> 0xAA00FF;
            case "music_disc_creator_music_box" -> 0xCC88FF;
            case "music_disc_precipice" -> 0x008888;
            // Any item whose path is not listed, including discs not in this table, gets a mid
            // grey label of 0x888888.
            default -> 0x888888;
        };
    }

    /**
     * Every helper resolves its texture here on each call rather than holding sprites in fields.
     */
    private TextureAtlasSprite getSprite(ResourceLocation loc) {
        return SpriteCache.get(loc);
    }
}
