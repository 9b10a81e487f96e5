/*
 * Draws the changing work-in-progress on a tailor workstation's table, frame by frame, from the
 * block entity's display product, current work phase, interpolated progress and elapsed time. The
 * render method picks one branch per phase: cloth panels, leather patterns, seams, holes and
 * stitches for cutting and sewing; a folding paper parcel for packing and cleaning; a sheet of
 * paper for inspecting. Tools and the finished item are handed to TailorWorkshopRenderSupport and
 * the vanilla item renderer. Every piece of geometry ends up in panel or box, then in quad and
 * vertex, all writing into the one TailorWorkshopRenderSupport.TYPE buffer. TailorWorkshopMesh
 * quality from the block position decides how much small detail is emitted.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;
import com.fenravan.iv.world.level.block.entity.TailorWorkstationBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only helper with no instance state; the arrays below are filled once in the static
 * initializer and only read afterwards.
 */
public final class TailorWorkshopDetailRenderer {
    private static final ResourceLocation WHITE = texture("white_wool");
    private static final ResourceLocation WOOD = texture("spruce_planks");
    /**
     * Cloth texture per product, indexed by ordinal. Leather products get a fixed terracotta
     * texture. Other products use the block texture with the same path as their ingredient item's
     * registry key.
     */
    private static final ResourceLocation[] FABRICS = new ResourceLocation[TailorProduct.values().length];
    /**
     * The two mirrored sides, left (-1) and right (+1), used to flip offsets and rotation signs so
     * one loop body draws both halves.
     */
    private static final int[] FOLD_SIDES = {-1, 1};
    /**
     * Result stacks built once per product and reused each frame for the finished-item preview, so
     * no ItemStack is allocated while rendering.
     */
    private static final ItemStack[] FINISHED_STACKS = new ItemStack[TailorProduct.values().length];

    static {
        for (TailorProduct product : TailorProduct.values()) {
            FABRICS[product.ordinal()] = texture(product.getCategory() == TailorProduct.Category.LEATHER
                ? "brown_terracotta" : BuiltInRegistries.ITEM.getKey(product.ingredient).getPath());
            FINISHED_STACKS[product.ordinal()] = new ItemStack(product.result);
        }
    }

    private TailorWorkshopDetailRenderer() {
    }

    /**
     * Builds a vanilla-namespace location under "block/", for example "spruce_planks" becomes
     * block/spruce_planks.
     */
    private static ResourceLocation texture(String name) {
        return ResourceLocation.withDefaultNamespace("block/" + name);
    }

    /**
     * Falls back to the white wool sprite when the workstation has no display product, so callers
     * always get a sprite.
     */
    public static TextureAtlasSprite cloth(TailorWorkstationBlockEntity be) {
        return SpriteCache.get(be.getDisplayProduct() == null ? WHITE : FABRICS[be.getDisplayProduct().ordinal()]);
    }

    /**
     * True for NEAR and MID quality and for any other level that is not FAR.
     */
    public static boolean closeDetail(TailorWorkstationBlockEntity be) {
        return TailorWorkshopRenderSupport.quality(be.getBlockPos()) != TailorWorkshopMesh.Quality.FAR;
    }

    /**
     * tableTop is the table surface height in block space, and partial is the frame's partial tick
     * passed on for interpolating progress and time. Nothing is drawn without a product or while
     * idle.
     */
    public static void render(TailorWorkstationBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light, int overlay, float tableTop, float partial) {
        TailorProduct product = be.getDisplayProduct();
        TailorWorkPhase phase = be.getWorkshopPhase();
        if (product == null || phase == TailorWorkPhase.IDLE) {
            return;
        }
        TailorWorkshopMesh.Quality quality = TailorWorkshopRenderSupport.quality(be.getBlockPos());
        float progress = be.getWorkshopProgress(partial);
        float time = be.getWorkshopElapsed(partial);
        boolean leather = product.getCategory() == TailorProduct.Category.LEATHER;
        boolean stitchingMachine = phase == TailorWorkPhase.SEWING;
        TextureAtlasSprite fabric = cloth(be);
        TextureAtlasSprite thread = TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.THREAD);
        // The one consumer used for all box and panel geometry; it is fetched again after the
        // first popPose further down.
        VertexConsumer consumer = buffers.getBuffer(TailorWorkshopRenderSupport.TYPE);

        // Only SEWING feeds the cloth through the machine; the stroke shifts the cloth along z.
        float machineStroke = stitchingMachine ? TailorWorkshopMotion.machineFeed(time, progress) : 0.0F;
        pose.pushPose();
        // Lifts leather off the table and turns it on its edge: it rises over the first 20% of
        // STITCHING, and in leather FINISHING it starts fully raised and drops back over the first
        // 22%. At factor 1, x = 0.39 + 0.43 = 0.82, z = 0.46 + 0.19 = 0.65, and y = tableTop +
        // 0.006 + (1.13 - tableTop - 0.006) = 1.13, so the raised height does not depend on
        // tableTop.
        float compressLeather = phase == TailorWorkPhase.STITCHING ? TailorWorkshopMotion.window(progress, 0.0F, 0.2F)
            : leather && phase == TailorWorkPhase.FINISHING ? 1.0F - TailorWorkshopMotion.window(progress, 0.0F, 0.22F) : 0.0F;
        pose.translate(stitchingMachine ? 0.645F : 0.39F + compressLeather * 0.43F,
            stitchingMachine ? tableTop + 0.039F : tableTop + 0.006F + compressLeather * (1.13F - tableTop - 0.006F),
            stitchingMachine ? 0.572F + machineStroke : 0.46F + compressLeather * 0.19F);
        // A 90° roll about Z at full compression stands the piece upright.
        if (compressLeather > 0.0F) pose.mulPose(Axis.ZP.rotationDegrees(compressLeather * 90.0F));

        if (phase == TailorWorkPhase.INSPECTING) {
            if (quality.detail > 0) box(pose, consumer, TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.PAPER),
                -0.120F, 0.002F, 0.100F, 0.07F, 0.002F, 0.035F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint);
        } else if (phase == TailorWorkPhase.PACKING || phase == TailorWorkPhase.CLEANING) {
            // During CLEANING progress is forced to 1, so the parcel stays fully folded, tied and
            // labelled while scraps are swept away.
            packing(pose, buffers, consumer, fabric, quality, phase == TailorWorkPhase.CLEANING ? 1.0F : progress, light, overlay);
        } else {
            // Cloth unrolls during PREPARING. Width grows from 0.13 to 0.30 and the ripple
            // amplitude falls from 0.022 to 0, while other phases keep a faint 0.0015 ripple.
            float clothAmount = phase == TailorWorkPhase.PREPARING ? TailorWorkshopMotion.smooth(progress) : 1.0F;
            float width = stitchingMachine ? 0.170F : 0.13F + 0.17F * clothAmount;
            float ripple = phase == TailorWorkPhase.PREPARING ? 0.022F * (1.0F - clothAmount) : 0.0015F;
            // Leather shows its cut pattern once cutting is past 55% and in every later phase;
            // before that it shows as a plain panel.
            if (leather && phase != TailorWorkPhase.PREPARING && (phase != TailorWorkPhase.CUTTING || progress > 0.55F)) {
                leatherPattern(pose, consumer, fabric, product, light, overlay);
            } else {
                // Panel segments follow quality: 10 for NEAR, 5 for MID, 2 otherwise.
                panel(pose, consumer, fabric, width, 0.22F, ripple, light, overlay, quality == TailorWorkshopMesh.Quality.NEAR ? 10 : quality == TailorWorkshopMesh.Quality.MID ? 5 : 2);
            }
            if (quality.detail > 0) {
                // Chalk line of 12 dashes from x = -0.126 to -0.126 + 11 * 0.022 = 0.116, drawn in
                // as PREPARING advances. It is hidden while sewing, while the leather is raised
                // and during finishing.
                int drawnStitches = phase == TailorWorkPhase.PREPARING ? TailorWorkshopMotion.stitches(progress, 12) : 12;
                if (!stitchingMachine && compressLeather == 0.0F && phase != TailorWorkPhase.FINISHING) for (int i = 0; i < drawnStitches; i++) {
                    box(pose, consumer, thread, -0.126F + i * 0.022F, 0.009F, -0.081F, 0.009F, 0.0012F, 0.0025F, light, overlay, 0x00EADFC5);
                }
                if (phase == TailorWorkPhase.PREPARING || phase == TailorWorkPhase.CUTTING) {
                    // Wooden ruler along the far edge while measuring and cutting; at NEAR quality
                    // it gets 15 ticks, with every fifth tick longer (0.015 against 0.008).
                    box(pose, consumer, SpriteCache.get(WOOD), -0.150F, 0.012F, 0.098F, 0.30F, 0.010F, 0.019F, light, overlay, 0x00DDC79A);
                    if (quality == TailorWorkshopMesh.Quality.NEAR) for (int i = 0; i < 15; i++) box(pose, consumer, thread, -0.14F + i * 0.02F, 0.023F, 0.098F, 0.0015F, 0.0010F, i % 5 == 0 ? 0.015F : 0.008F, light, overlay, 0x004E473D);
                }
                boolean leatherWork = leather && (phase == TailorWorkPhase.PUNCHING || phase == TailorWorkPhase.STITCHING || phase == TailorWorkPhase.FINISHING);
                if (leatherWork) {
                    // Sixteen punch holes at seam parameters p = 0 to 15/15 = 1 along the
                    // product's leather seam path. They appear one by one while punching and stay
                    // complete afterwards.
                    int visibleHoles = phase == TailorWorkPhase.PUNCHING ? TailorWorkshopMotion.stitches(progress, 16) : 16;
                    for (int i = 0; i < visibleHoles; i++) {
                        float p = i / 15.0F;
                        box(pose, consumer, fabric, TailorWorkshopMotion.leatherSeamX(product.nameKey, p), TailorWorkshopMotion.leatherSeamHeight(product.nameKey), TailorWorkshopMotion.leatherSeamZ(product.nameKey, p), 0.0032F, 0.0007F, 0.0032F, light, overlay, 0x003A281D);
                    }
                }
                boolean lacing = phase == TailorWorkPhase.STITCHING || stitchingMachine || phase == TailorWorkPhase.FINISHING;
                // Up to 24 stitches with p = i / 23 spanning the seam; FINISHING passes progress 1
                // so all of them stay visible.
                int stitches = lacing ? TailorWorkshopMotion.stitches(phase == TailorWorkPhase.FINISHING ? 1.0F : progress, 24) : 0;
                for (int i = 0; i < stitches; i++) {
                    float p = i / 23.0F;
                    float x = stitchingMachine ? -0.002F : leather ? TailorWorkshopMotion.leatherSeamX(product.nameKey, p) : -0.120F + i * 0.010F;
                    // On the machine the stitch z subtracts machineStroke, cancelling the stroke
                    // added by the earlier translate: stitch i ends at z = 0.572 + i * 0.006 in
                    // block space, so the stitches hold still under the needle while the cloth
                    // slides.
                    float z = stitchingMachine ? -machineStroke + i * 0.006F : leather ? TailorWorkshopMotion.leatherSeamZ(product.nameKey, p) : 0.065F;
                    // Leather stitches sit 0.0003 above the seam height so they are drawn over the
                    // hole boxes at the same height.
                    float y = leather ? TailorWorkshopMotion.leatherSeamHeight(product.nameKey) + 0.0003F : 0.011F;
                    box(pose, consumer, thread, x, y, z, 0.005F, 0.0018F, 0.007F, light, overlay, 0x00F5E4BB);
                }
                // Product-specific finishing extras keyed by nameKey: a raised white block for
                // "bed" and a wooden rod across the top edge for "banner".
                if (product.nameKey.equals("bed") && phase == TailorWorkPhase.FINISHING) {
                    box(pose, consumer, thread, -0.124F, 0.011F, -0.086F, 0.062F, 0.026F, 0.166F, light, overlay, 0x00F4EAD9);
                }
                if (product.nameKey.equals("banner") && phase == TailorWorkPhase.FINISHING) box(pose, consumer, SpriteCache.get(WOOD), -0.157F, 0.010F, -0.089F, 0.314F, 0.013F, 0.013F, light, overlay, 0x00FFFFFF);
            }
            // The pressing tool is shown only between 23% and 79% of finishing: a burnisher turned
            // 90° for leather, a press iron otherwise, with a 24-tick cycle scaled by 0.068 as its
            // first offset.
            if (phase == TailorWorkPhase.FINISHING && progress > 0.23F && progress < 0.79F) {
                float pulse = TailorWorkshopMotion.cycle(time, 24);
                TailorWorkshopRenderSupport.at(leather ? TailorWorkshopModels.Model.BURNISHER : TailorWorkshopModels.Model.PRESS_IRON, quality, pose, buffers, light, overlay, pulse * 0.068F, 0.012F, 0.005F, 0.0F, leather ? 90.0F : 0.0F, 0.0F);
            }
            // After 82% of finishing at NEAR quality the result item appears over the work. It
            // rises by up to 0.015 until 96%, is laid flat by the 90° X rotation and scaled to a
            // fifth.
            if (phase == TailorWorkPhase.FINISHING && progress > 0.82F && quality == TailorWorkshopMesh.Quality.NEAR) {
                pose.pushPose();
                pose.translate(0.0F, 0.030F + TailorWorkshopMotion.window(progress, 0.82F, 0.96F) * 0.015F, 0.0F);
                pose.mulPose(Axis.XP.rotationDegrees(90.0F));
                pose.scale(0.20F, 0.20F, 0.20F);
                // The block position hash is the item renderer seed, giving a stable value per
                // workstation.
                Minecraft.getInstance().getItemRenderer().renderStatic(FINISHED_STACKS[product.ordinal()], ItemDisplayContext.FIXED, light, overlay, pose, buffers, be.getLevel(), be.getBlockPos().hashCode());
                pose.popPose();
            }
        }
        pose.popPose();
        // Fetching other render types from a BufferSource, as the item and tool rendering can do,
        // may end this type's earlier batch, so the consumer is requested again before more boxes
        // are written.
        consumer = buffers.getBuffer(TailorWorkshopRenderSupport.TYPE);

        // Scraps use their own pose at the cloth's resting spot, so lifting the leather does not
        // move them. They are drawn in CUTTING and in every phase whose id is not lower.
        if (quality.detail > 0 && phase.id() >= TailorWorkPhase.CUTTING.id()) {
            pose.pushPose();
            pose.translate(0.390F, tableTop + 0.007F, 0.460F);
            // Six scraps: they appear one by one while cutting and are taken away by
            // remainingScraps during cleaning.
            int scraps = phase == TailorWorkPhase.CUTTING ? TailorWorkshopMotion.stitches(progress, 6)
                : phase == TailorWorkPhase.CLEANING ? TailorWorkshopMotion.remainingScraps(progress, 6) : 6;
            for (int i = 0; i < scraps; i++) {
                // While cleaning, every scrap slides up to 0.040 toward -x as the 8%–90% window
                // advances.
                float clean = phase == TailorWorkPhase.CLEANING ? TailorWorkshopMotion.window(progress, 0.08F, 0.90F) * 0.040F : 0.0F;
                pose.pushPose();
                // Scraps step 0.024 along x (from -0.148 to -0.028), alternate between two rows
                // 0.021 apart, and turn 37° more each (0°, 37°, 74°…) so they look scattered.
                pose.translate(-0.148F + i * 0.024F - clean, 0.0F, -0.128F - (i % 2) * 0.021F);
                pose.mulPose(Axis.YP.rotationDegrees(i * 37));
                box(pose, consumer, fabric, 0.0F, 0.0F, 0.0F, 0.018F, 0.003F, 0.024F, light, overlay, 0x00FFFFFF);
                pose.popPose();
            }
            if (phase == TailorWorkPhase.CLEANING) {
                // The brush sweeps back and forth on an 18-tick cycle over 0.065, tilting against
                // the sweep.
                float clean = TailorWorkshopMotion.cycle(time, 18) * 0.065F;
                TailorWorkshopRenderSupport.at(TailorWorkshopModels.Model.BRUSH, quality, pose, buffers, light, overlay, -0.060F + clean, 0.002F, -0.140F, 0.0F, -clean * 180.0F, 0.0F);
            }
            pose.popPose();
        }
    }

    /**
     * Draws a parcel being wrapped at the current pose, with progress 0 to 1 driving every fold.
     * The cloth block sits on a paper sheet 0.006 wider and 0.004 deeper that lies 0.002 below it.
     */
    private static void packing(PoseStack pose, MultiBufferSource buffers, VertexConsumer fallback, TextureAtlasSprite fabric,
                                TailorWorkshopMesh.Quality quality, float progress, int light, int overlay) {
        box(pose, fallback, fabric, -0.100F, 0.000F, -0.077F, 0.200F, 0.034F, 0.154F, light, overlay, 0x00FFFFFF);
        TextureAtlasSprite paper = TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.PAPER);
        box(pose, fallback, paper, -0.106F, -0.002F, -0.081F, 0.212F, 0.002F, 0.162F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint);
        for (int side : FOLD_SIDES) {
            // End flaps hinge on the sheet's z edges at ±0.081 and turn up by 90°; the left flap
            // folds over 0.02–0.20 and the right one over 0.10–0.28.
            float end = TailorWorkshopMotion.window(progress, side < 0 ? 0.02F : 0.10F, side < 0 ? 0.20F : 0.28F);
            pose.pushPose(); pose.translate(0.0F, -0.002F, side * 0.081F); pose.mulPose(Axis.XP.rotationDegrees(-side * 90 * end));
            box(pose, fallback, paper, -0.105F, 0.0F, side < 0 ? -0.039F : 0.0F, 0.210F, 0.0015F, 0.039F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint); pose.popPose();
            // Side walls 0.039 tall hinge at x = ±0.105. Each lid is hinged at the wall's top,
            // turns a further 90° and is 0.105 wide, half the sheet, so the two lids meet at the
            // centre. Left wall and lid fold over 0.10–0.43 and right ones over 0.33–0.66.
            float wall = TailorWorkshopMotion.window(progress, side < 0 ? 0.10F : 0.33F, side < 0 ? 0.24F : 0.47F);
            float lid = TailorWorkshopMotion.window(progress, side < 0 ? 0.23F : 0.46F, side < 0 ? 0.43F : 0.66F);
            pose.pushPose(); pose.translate(side * 0.105F, -0.002F, 0.0F); pose.mulPose(Axis.ZP.rotationDegrees(side * 90 * wall));
            box(pose, fallback, paper, side < 0 ? -0.039F : 0.0F, 0.0F, -0.081F, 0.039F, 0.0015F, 0.162F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint);
            // The lid's hinge is moved to the wall's far edge in the wall's already-rotated frame,
            // so the lid's turn adds to the wall's.
            pose.translate(side * 0.039F, 0.0F, 0.0F); pose.mulPose(Axis.ZP.rotationDegrees(side * 90 * lid));
            box(pose, fallback, paper, side < 0 ? -0.105F : 0.0F, 0.0F, -0.081F, 0.105F, 0.0015F, 0.162F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint); pose.popPose();
        }
        if (progress > 0.65F) {
            // The lengthwise string is drawn whole once progress passes 0.65. The crosswise one
            // grows to 0.210 by 0.89, and box skips it at zero width.
            float tie = TailorWorkshopMotion.window(progress, 0.65F, 0.89F);
            box(pose, fallback, TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.THREAD), -0.003F, 0.041F, -0.083F, 0.006F, 0.002F, 0.166F, light, overlay, TailorWorkshopMesh.Material.THREAD.tint);
            box(pose, fallback, TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.THREAD), -0.105F, 0.041F, -0.003F, 0.210F * tie, 0.002F, 0.006F, light, overlay, TailorWorkshopMesh.Material.THREAD.tint);
            // Vertical string ends down the parcel's four sides appear once the tie is over 90%
            // done and only when quality has detail.
            if (tie > 0.90F && quality.detail > 0) for (int side : FOLD_SIDES) {
                box(pose, fallback, TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.THREAD), side * 0.106F, -0.002F, -0.003F, 0.0015F, 0.043F, 0.006F, light, overlay, TailorWorkshopMesh.Material.THREAD.tint);
                box(pose, fallback, TailorWorkshopRenderSupport.sprite(TailorWorkshopMesh.Material.THREAD), -0.003F, -0.002F, side * 0.082F, 0.006F, 0.043F, 0.0015F, light, overlay, TailorWorkshopMesh.Material.THREAD.tint);
            }
        }
        if (progress > 0.88F) {
            // A paper label goes on after 88%, with three text lines whose widths are 0.035, 0.030
            // and 0.025.
            box(pose, fallback, paper, 0.027F, 0.044F, 0.012F, 0.060F, 0.002F, 0.040F, light, overlay, TailorWorkshopMesh.Material.PAPER.tint);
            if (quality.detail > 0) for (int i = 0; i < 3; i++) box(pose, fallback, paper, 0.036F, 0.0465F, 0.021F + i * 0.009F, 0.035F - i * 0.005F, 0.0008F, 0.0010F, light, overlay, 0x00574B3B);
        }
    }

    /**
     * Always draws the PARCEL model at MID quality, whatever the distance.
     */
    public static void parcel(PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        TailorWorkshopRenderSupport.draw(TailorWorkshopModels.Model.PARCEL, TailorWorkshopMesh.Quality.MID, pose, buffers, light, overlay);
    }

    /**
     * x and z are the strip's corner, and the pose is moved to its centre because panel builds
     * geometry centred on the origin. A depth of zero or less draws nothing.
     */
    public static void fabricStrip(PoseStack pose, MultiBufferSource buffers, TextureAtlasSprite sprite,
                                    float x, float y, float z, float width, float depth, float ripple,
                                    TailorWorkshopMesh.Quality quality, int light, int overlay) {
        if (depth <= 0.0F) return;
        pose.pushPose();
        pose.translate(x + width / 2.0F, y, z + depth / 2.0F);
        panel(pose, buffers.getBuffer(TailorWorkshopRenderSupport.TYPE), sprite, width, depth, ripple, light, overlay,
            quality == TailorWorkshopMesh.Quality.NEAR ? 10 : quality == TailorWorkshopMesh.Quality.MID ? 5 : 2);
        pose.popPose();
    }

    /**
     * Lays a cloth sheet of the given width and depth as segments quads following one full sine
     * period across the width. The top height is 0.003 + (1 + sin(2πa)) * amplitude, from 0.003 up
     * to 0.003 + 2 * amplitude; with amplitude 0.022 that is 0.003 to 0.047. The u texture
     * coordinate runs along the width.
     */
    private static void panel(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite, float width, float depth,
                              float amplitude, int light, int overlay, int segments) {
        for (int i = 0; i < segments; i++) {
            float a = i / (float) segments;
            float b = (i + 1) / (float) segments;
            float x0 = (a - 0.5F) * width;
            float x1 = (b - 0.5F) * width;
            float y0 = 0.003F + (float) (1.0D + Math.sin(a * Math.PI * 2.0D)) * amplitude;
            float y1 = 0.003F + (float) (1.0D + Math.sin(b * Math.PI * 2.0D)) * amplitude;
            // Each segment's normal is its slope vector (-s, 1) normalised, so it is square to
            // that segment; for a flat segment it is (0, 1, 0).
            float yaw = (y1 - y0) / (x1 - x0);
            float nx = -yaw / (float) Math.sqrt(1.0F + yaw * yaw);
            float ny = 1.0F / (float) Math.sqrt(1.0F + yaw * yaw);
            vertex(pose, consumer, sprite, x0, y0, -depth / 2.0F, a, 0, nx, ny, 0, light, overlay, 0x00FFFFFF);
            vertex(pose, consumer, sprite, x0, y0, depth / 2.0F, a, 1, nx, ny, 0, light, overlay, 0x00FFFFFF);
            vertex(pose, consumer, sprite, x1, y1, depth / 2.0F, b, 1, nx, ny, 0, light, overlay, 0x00FFFFFF);
            vertex(pose, consumer, sprite, x1, y1, -depth / 2.0F, b, 0, nx, ny, 0, light, overlay, 0x00FFFFFF);
            // A 0.0025-tall darker strip is drawn on the -z edge only, giving that side a visible
            // thickness.
            quad(pose, consumer, sprite, x0, y0, -depth / 2.0F, x1, y1, -depth / 2.0F, x1, y1 - 0.0025F, -depth / 2.0F, x0, y0 - 0.0025F, -depth / 2.0F, 0.0F, 0.0F, -1.0F, light, overlay, 0x00DDD5C9);
        }
    }

    /**
     * Flat leather cut-outs per product nameKey, all built from thin boxes on the same 0.003 base.
     * Any key not listed falls back to a 0.28 by 0.21 panel with four segments.
     */
    private static void leatherPattern(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite,
                                       TailorProduct product, int light, int overlay) {
        switch (product.nameKey) {
            case "leather_chestplate", "leather_horse_armor" -> {
                box(pose, consumer, sprite, -0.075F, 0.003F, -0.080F, 0.150F, 0.004F, 0.190F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, -0.130F, 0.003F, -0.080F, 0.260F, 0.004F, 0.060F, light, overlay, 0x00FFFFFF);
            }
            case "leather_leggings" -> {
                box(pose, consumer, sprite, -0.110F, 0.003F, -0.100F, 0.220F, 0.004F, 0.055F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, -0.110F, 0.003F, -0.045F, 0.090F, 0.004F, 0.150F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, 0.020F, 0.003F, -0.045F, 0.090F, 0.004F, 0.150F, light, overlay, 0x00FFFFFF);
            }
            case "leather_boots" -> {
                // Boots draw two mirrored pieces: the side offset ±0.075 minus 0.035 puts the left
                // shaft at x = -0.110 and the right one at x = 0.040.
                for (int side : FOLD_SIDES) {
                    box(pose, consumer, sprite, side * 0.075F - 0.035F, 0.003F, -0.080F, 0.070F, 0.004F, 0.130F, light, overlay, 0x00FFFFFF);
                    box(pose, consumer, sprite, side * 0.075F - 0.035F, 0.003F, 0.050F, 0.095F, 0.004F, 0.055F, light, overlay, 0x00FFFFFF);
                }
            }
            case "leather_helmet" -> {
                box(pose, consumer, sprite, -0.085F, 0.003F, -0.085F, 0.170F, 0.004F, 0.140F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, -0.120F, 0.003F, -0.030F, 0.035F, 0.004F, 0.120F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, 0.085F, 0.003F, -0.030F, 0.035F, 0.004F, 0.120F, light, overlay, 0x00FFFFFF);
            }
            case "saddle" -> {
                box(pose, consumer, sprite, -0.095F, 0.003F, -0.085F, 0.190F, 0.005F, 0.170F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, -0.150F, 0.003F, -0.020F, 0.300F, 0.005F, 0.080F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, sprite, -0.018F, 0.003F, -0.110F, 0.036F, 0.005F, 0.230F, light, overlay, 0x00FFFFFF);
            }
            case "book" -> {
                box(pose, consumer, sprite, -0.115F, 0.003F, -0.080F, 0.230F, 0.004F, 0.160F, light, overlay, 0x00FFFFFF);
                // The book's two page blocks sit on the cover with a 0.016 gap between them, using
                // the white sprite tinted cream.
                box(pose, consumer, SpriteCache.get(WHITE), -0.090F, 0.008F, -0.065F, 0.082F, 0.010F, 0.130F, light, overlay, 0x00F0E1C2);
                box(pose, consumer, SpriteCache.get(WHITE), 0.008F, 0.008F, -0.065F, 0.082F, 0.010F, 0.130F, light, overlay, 0x00F0E1C2);
            }
            case "item_frame" -> {
                box(pose, consumer, sprite, -0.090F, 0.003F, -0.090F, 0.180F, 0.005F, 0.180F, light, overlay, 0x00FFFFFF);
                // The item frame is leather backing with four spruce rails; the two side rails
                // span between the front and back rails instead of overlapping them.
                TextureAtlasSprite wood = SpriteCache.get(WOOD);
                box(pose, consumer, wood, -0.100F, 0.008F, -0.100F, 0.200F, 0.018F, 0.018F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, wood, -0.100F, 0.008F, 0.082F, 0.200F, 0.018F, 0.018F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, wood, -0.100F, 0.008F, -0.082F, 0.018F, 0.018F, 0.164F, light, overlay, 0x00FFFFFF);
                box(pose, consumer, wood, 0.082F, 0.008F, -0.082F, 0.018F, 0.018F, 0.164F, light, overlay, 0x00FFFFFF);
            }
            default -> panel(pose, consumer, sprite, 0.280F, 0.210F, 0.002F, light, overlay, 4);
        }
    }

    /**
     * Axis-aligned box from the corner (x, y, z) with the given sizes, emitting six faces, each
     * mapped over the whole sprite. The negated test also rejects NaN sizes, so a zero, negative
     * or NaN size draws nothing.
     */
    public static void box(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite, float x, float y, float z,
                            float width, float height, float depth, int light, int overlay, int rgb) {
        if (!(width > 0.0F && height > 0.0F && depth > 0.0F)) return;
        float x1 = x + width, y1 = y + height, z1 = z + depth;
        quad(pose, consumer, sprite, x, y1, z, x, y1, z1, x1, y1, z1, x1, y1, z, 0, 1, 0, light, overlay, rgb);
        quad(pose, consumer, sprite, x1, y, z, x1, y, z1, x, y, z1, x, y, z, 0, -1, 0, light, overlay, rgb);
        quad(pose, consumer, sprite, x, y, z, x, y1, z, x1, y1, z, x1, y, z, 0, 0, -1, light, overlay, rgb);
        quad(pose, consumer, sprite, x1, y, z1, x1, y1, z1, x, y1, z1, x, y, z1, 0, 0, 1, light, overlay, rgb);
        quad(pose, consumer, sprite, x, y, z1, x, y1, z1, x, y1, z, x, y, z, -1, 0, 0, light, overlay, rgb);
        quad(pose, consumer, sprite, x1, y, z, x1, y1, z, x1, y1, z1, x1, y, z1, 1, 0, 0, light, overlay, rgb);
    }

    /**
     * The four corners take the texture coordinates (0,1), (0,0), (1,0) and (1,1) in that order,
     * with one normal for the whole face.
     */
    private static void quad(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite, float x0, float y0, float z0,
                              float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                              float nx, float ny, float nz, int light, int overlay, int rgb) {
        vertex(pose, consumer, sprite, x0, y0, z0, 0, 1, nx, ny, nz, light, overlay, rgb);
        vertex(pose, consumer, sprite, x1, y1, z1, 0, 0, nx, ny, nz, light, overlay, rgb);
        vertex(pose, consumer, sprite, x2, y2, z2, 1, 0, nx, ny, nz, light, overlay, rgb);
        vertex(pose, consumer, sprite, x3, y3, z3, 1, 1, nx, ny, nz, light, overlay, rgb);
    }

    /**
     * u and v are fractions from 0 to 1, scaled into the sprite's atlas region. Red, green and
     * blue come from the low 24 bits of rgb and alpha is always 255, so 0x00EADFC5 becomes (234,
     * 223, 197). The normal is transformed by the current pose entry.
     */
    private static void vertex(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite sprite, float x, float y, float z,
                                float u, float v, float nx, float ny, float nz, int light, int overlay, int rgb) {
        consumer.addVertex(pose.last().pose(), x, y, z).setColor((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
            .setUv(sprite.getU0() + (sprite.getU1() - sprite.getU0()) * u, sprite.getV0() + (sprite.getV1() - sprite.getV0()) * v)
            .setOverlay(overlay).setLight(light).setNormal(pose.last(), nx, ny, nz);
    }
}
