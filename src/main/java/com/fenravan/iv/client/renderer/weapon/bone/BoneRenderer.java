/*
 * Draws a GunBone tree through a PoseStack. renderBoneTree empties a static sprite cache whenever
 * a new ~16.7 ms time bucket starts, then renderBoneRecursive walks the tree depth-first. For each
 * visible bone it pushes a pose, applies the pivot-centred rest rotation, animation rotation,
 * offset and scale, and draws the bone's geometry before recursing into its children.
 * renderGeometry hands each geometry record to the matching GunRenderHelper primitive.
 * resolveSprite turns the record's TextureRef into an atlas sprite through the cache, using
 * resolveTextureLocation's fixed name table.
 */
package com.fenravan.iv.client.renderer.weapon.bone;

import com.fenravan.iv.client.renderer.model.WeaponPalette;
import com.fenravan.iv.client.renderer.weapon.GunRenderHelper;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a GunBone tree using PoseStack transforms and GunRenderHelper primitives.
 * <p>Client-side only.</p>
 */
public final class BoneRenderer {

    /**
     * Only static entry points; no instances are made.
     */
    private BoneRenderer() {}

    // Per-frame sprite cache: tracks the last frame counter to know when to clear
    private static final Map<String, TextureAtlasSprite> spriteCache = new HashMap<>();
    /**
     * Starts at -1 so the first call's bucket differs from it (when frame time is not positive
     * that bucket is 0) and rendering begins with a clear.
     */
    private static int lastCacheFrame = -1;

    /**
     * Leaves the PoseStack at the depth it found it, because every visible bone pops what it
     * pushes.
     */
    public static void renderBoneTree(GunBone bone, PoseStack ps, VertexConsumer vc, int light, int overlay) {
        // Clear sprite cache roughly every 1/60 s
        int currentFrame = (int) (Minecraft.getInstance().getFrameTimeNs() > 0
                ? (System.nanoTime() / 16_666_666L) : 0);
        // The bucket is nanoTime divided by 16,666,666. For example, 50,000,000 ns is bucket 3 and
        // 66,666,664 ns is bucket 4, so crossing into a new bucket empties the cache and sprites
        // are looked up again. If the client reports a frame time of zero or less, the bucket
        // stays 0 and the cache keeps its entries after the first clear.
        if (currentFrame != lastCacheFrame) {
            spriteCache.clear();
            lastCacheFrame = currentFrame;
        }
        renderBoneRecursive(bone, ps, vc, light, overlay);
    }

    /**
     * A hidden bone returns before pushing, so its geometry and its whole subtree are skipped,
     * even children marked visible.
     */
    private static void renderBoneRecursive(GunBone bone, PoseStack ps, VertexConsumer vc, int light, int overlay) {
        if (!bone.visible) return;

        // This push and the pop at the end scope the bone's transforms: children drawn in between
        // inherit them, and siblings do not.
        ps.pushPose();
        // Moving to the pivot, transforming, then moving back by the negated pivot makes rotation
        // and scale act about the pivot. For example, pivot (0, 0.5, 0) with restRotX 90 turns
        // geometry around the point half a block up, not around the origin.
        ps.translate(bone.pivotX, bone.pivotY, bone.pivotZ);

        // Apply rest-pose rotation (Z -> Y -> X order)
        if (bone.restRotZ != 0) ps.mulPose(Axis.ZP.rotationDegrees(bone.restRotZ));
        // Each mulPose multiplies on the right, so vertices receive the X rotation first, then Y,
        // then Z. Zero angles are skipped because they would change nothing.
        if (bone.restRotY != 0) ps.mulPose(Axis.YP.rotationDegrees(bone.restRotY));
        if (bone.restRotX != 0) ps.mulPose(Axis.XP.rotationDegrees(bone.restRotX));

        // Apply animation rotation deltas on top of rest-pose
        if (bone.animRotZ != 0) ps.mulPose(Axis.ZP.rotationDegrees(bone.animRotZ));
        // These are multiplied after the rest angles, so they turn the bone about its already
        // rest-rotated axes.
        if (bone.animRotY != 0) ps.mulPose(Axis.YP.rotationDegrees(bone.animRotY));
        if (bone.animRotX != 0) ps.mulPose(Axis.XP.rotationDegrees(bone.animRotX));

        // Apply position deltas and scale
        if (bone.animPosX != 0 || bone.animPosY != 0 || bone.animPosZ != 0) {
            // Applied after both rotations, so the offset moves the bone along its rotated axes.
            ps.translate(bone.animPosX, bone.animPosY, bone.animPosZ);
        }
        // Scaling happens about the pivot along the rotated axes. A zero component flattens this
        // bone and all its children along that axis.
        if (bone.animScaleX != 1 || bone.animScaleY != 1 || bone.animScaleZ != 1) {
            ps.scale(bone.animScaleX, bone.animScaleY, bone.animScaleZ);
        }

        // Undoing the pivot lets geometry and child pivots keep model-space coordinates instead of
        // pivot-relative ones.
        ps.translate(-bone.pivotX, -bone.pivotY, -bone.pivotZ);

        // Own geometry is drawn in list order before any child, under this bone's full transform.
        for (BoneGeometry geo : bone.geometry) {
            renderGeometry(geo, ps, vc, light, overlay);
        }

        for (GunBone child : bone.children) {
            renderBoneRecursive(child, ps, vc, light, overlay);
        }

        ps.popPose();
    }

    /**
     * Each case resolves the record's texture through the cache and passes the record's fields
     * unchanged to the matching GunRenderHelper primitive, which draws in the current pose. For
     * the axis-named cylinders, start and end lie on that axis and the two centre values give the
     * other two axes. A null entry in a bone's geometry list throws NullPointerException from this
     * pattern switch.
     */
    @SuppressWarnings("null")
    private static void renderGeometry(BoneGeometry geo, PoseStack ps, VertexConsumer vc, int light, int overlay) {
        switch (geo) {
            case BoneGeometry.Box box -> {
                TextureAtlasSprite sprite = resolveSprite(box.texture());
                GunRenderHelper.renderBox(ps, vc, sprite,
                        box.x1(), box.y1(), box.z1(), box.x2(), box.y2(), box.z2(), light, overlay);
            }
            case BoneGeometry.ColoredBox cbox -> {
                TextureAtlasSprite sprite = resolveSprite(cbox.texture());
                GunRenderHelper.renderColoredBox(ps, vc, sprite,
                        cbox.x1(), cbox.y1(), cbox.z1(), cbox.x2(), cbox.y2(), cbox.z2(),
                        light, overlay, cbox.r(), cbox.g(), cbox.b());
            }
            case BoneGeometry.CylinderZ cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCylinderZ(ps, vc, sprite,
                        cyl.zStart(), cyl.zEnd(), cyl.centerX(), cyl.centerY(), cyl.radius(), light, overlay);
            }
            case BoneGeometry.CylinderY cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCylinderY(ps, vc, sprite,
                        cyl.yStart(), cyl.yEnd(), cyl.centerX(), cyl.centerZ(), cyl.radius(), light, overlay);
            }
            case BoneGeometry.CylinderX cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCylinderX(ps, vc, sprite,
                        cyl.xStart(), cyl.xEnd(), cyl.centerY(), cyl.centerZ(), cyl.radius(), light, overlay);
            }
            // Takes separate width and depth at each end, unlike TaperedSegment below, which takes
            // a single radius per end.
            case BoneGeometry.TaperedOvalSegment seg -> {
                TextureAtlasSprite sprite = resolveSprite(seg.texture());
                GunRenderHelper.renderTaperedOvalSegment(ps, vc, sprite,
                        seg.x1(), seg.y1(), seg.z1(), seg.x2(), seg.y2(), seg.z2(),
                        seg.widthStart(), seg.depthStart(), seg.widthEnd(), seg.depthEnd(), light, overlay);
            }
            case BoneGeometry.TaperedSegment seg -> {
                TextureAtlasSprite sprite = resolveSprite(seg.texture());
                GunRenderHelper.renderTaperedSegment(ps, vc, sprite,
                        seg.x1(), seg.y1(), seg.z1(), seg.x2(), seg.y2(), seg.z2(),
                        seg.radiusStart(), seg.radiusEnd(), light, overlay);
            }
            case BoneGeometry.TaperedCylinderZ tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderTaperedCylinderZ(ps, vc, sprite,
                        tc.zStart(), tc.zEnd(), tc.centerX(), tc.centerY(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
            case BoneGeometry.TaperedCylinderY tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderTaperedCylinderY(ps, vc, sprite,
                        tc.yStart(), tc.yEnd(), tc.centerX(), tc.centerZ(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
            case BoneGeometry.TaperedCylinderX tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderTaperedCylinderX(ps, vc, sprite,
                        tc.xStart(), tc.xEnd(), tc.centerY(), tc.centerZ(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
            case BoneGeometry.Hemisphere hs -> {
                TextureAtlasSprite sprite = resolveSprite(hs.texture());
                GunRenderHelper.renderHemisphere(ps, vc, sprite,
                        hs.centerX(), hs.centerY(), hs.centerZ(), hs.radius(), hs.dir(), light, overlay);
            }
            case BoneGeometry.BeveledBox bb -> {
                TextureAtlasSprite sprite = resolveSprite(bb.texture());
                GunRenderHelper.renderBeveledBox(ps, vc, sprite,
                        bb.x1(), bb.y1(), bb.z1(), bb.x2(), bb.y2(), bb.z2(), bb.bevel(), light, overlay);
            }
            case BoneGeometry.CappedCylinderZ cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCappedCylinderZ(ps, vc, sprite,
                        cyl.zStart(), cyl.zEnd(), cyl.centerX(), cyl.centerY(), cyl.radius(), light, overlay);
            }
            case BoneGeometry.CappedCylinderY cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCappedCylinderY(ps, vc, sprite,
                        cyl.yStart(), cyl.yEnd(), cyl.centerX(), cyl.centerZ(), cyl.radius(), light, overlay);
            }
            case BoneGeometry.CappedCylinderX cyl -> {
                TextureAtlasSprite sprite = resolveSprite(cyl.texture());
                GunRenderHelper.renderCappedCylinderX(ps, vc, sprite,
                        cyl.xStart(), cyl.xEnd(), cyl.centerY(), cyl.centerZ(), cyl.radius(), light, overlay);
            }
            case BoneGeometry.CappedTaperedCylinderZ tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderCappedTaperedCylinderZ(ps, vc, sprite,
                        tc.zStart(), tc.zEnd(), tc.centerX(), tc.centerY(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
            case BoneGeometry.CappedTaperedCylinderY tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderCappedTaperedCylinderY(ps, vc, sprite,
                        tc.yStart(), tc.yEnd(), tc.centerX(), tc.centerZ(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
            case BoneGeometry.CappedTaperedCylinderX tc -> {
                TextureAtlasSprite sprite = resolveSprite(tc.texture());
                GunRenderHelper.renderCappedTaperedCylinderX(ps, vc, sprite,
                        tc.xStart(), tc.xEnd(), tc.centerY(), tc.centerZ(), tc.radiusStart(), tc.radiusEnd(), light, overlay);
            }
        }
    }

    /**
     * computeIfAbsent runs the location lookup and getSprite only on an id's first use within a
     * bucket; later uses return the stored sprite. If getSprite returns null, HashMap stores no
     * entry, so the id is looked up again next time.
     */
    @SuppressWarnings("null")
    private static TextureAtlasSprite resolveSprite(TextureRef ref) {
        return spriteCache.computeIfAbsent(ref.spriteId(), id -> {
            ResourceLocation loc = resolveTextureLocation(id);
            return GunRenderHelper.getSprite(loc);
        });
    }

    /**
     * Several ids can share a target, such as red and red_hull. An unlisted id, including a
     * misspelt one, quietly becomes METAL_DARK, while a null id throws NullPointerException from
     * the string switch.
     */
    private static ResourceLocation resolveTextureLocation(String spriteId) {
        return switch (spriteId) {
            case "metal_dark" -> GunRenderHelper.METAL_DARK;
            case "metal_iron" -> GunRenderHelper.METAL_IRON;
            case "metal_black" -> GunRenderHelper.METAL_BLACK;
            case "metal_gray" -> GunRenderHelper.METAL_GRAY;
            case "wood_dark" -> GunRenderHelper.WOOD_DARK;
            case "wood_oak" -> GunRenderHelper.WOOD_OAK;
            case "brass" -> GunRenderHelper.BRASS;
            case "rubber" -> GunRenderHelper.RUBBER;
            case "olive" -> GunRenderHelper.OLIVE;
            case "skin" -> GunRenderHelper.BRASS; // skin approximated with brass fallback

            // Built directly in the default namespace rather than taken from GunRenderHelper
            // constants.
            case "red", "red_hull" -> ResourceLocation.withDefaultNamespace("block/red_concrete");
            case "gold" -> ResourceLocation.withDefaultNamespace("block/gold_block");

            case "nether_armour" -> WeaponPalette.loc("block/blackstone");
            case "nether_forged" -> WeaponPalette.loc("block/netherite_block");
            case "nether_ember"  -> WeaponPalette.loc("block/magma");
            case "nether_glow"   -> WeaponPalette.loc("block/shroomlight");
            case "timber_dark"   -> WeaponPalette.loc("block/stripped_crimson_stem");

            case "trim_metal" -> WeaponPalette.loc("block/gold_block");
            case "pale_cord"  -> WeaponPalette.loc("block/quartz_block_side");
            case "tinted"     -> WeaponPalette.loc("block/tinted_glass");

            case "sculk_hide"     -> WeaponPalette.loc("block/sculk");
            case "sculk_glowline" -> WeaponPalette.loc("block/sculk_sensor_tendril_active");
            case "sculk_bone"     -> WeaponPalette.loc("block/sculk_catalyst_top");

            default -> GunRenderHelper.METAL_DARK;
        };
    }
}
