/*
 * Draws mesh models through the game's vertex consumer. quality picks a level of detail from
 * camera distance or a system property. draw turns each Part's stored floats into vertices on one
 * cutout, no-cull render type, using the part's block-atlas sprite and tint. at, box and cord wrap
 * drawing in pose pushes, translations and rotations.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

public final class TailorWorkshopRenderSupport {
    /**
     * Filled in the static block as minecraft:block/<texture>, indexed by Material ordinal.
     */
    private static final ResourceLocation[] TEXTURES = new ResourceLocation[TailorWorkshopMesh.Material.values().length];
    /**
     * Read once at class load; "far", "mid" or "near" force that quality, and any other value,
     * including the default "auto", uses camera distance.
     */
    private static final String QUALITY_OVERRIDE = System.getProperty("iv.tailor.renderQuality", "auto");
    /**
     * No-cull, so both sides of every quad are drawn whatever its winding.
     */
    public static final RenderType TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    static {
        for (var material : TailorWorkshopMesh.Material.values()) {
            TEXTURES[material.ordinal()] = ResourceLocation.withDefaultNamespace("block/" + material.texture);
        }
    }
    private TailorWorkshopRenderSupport() {
    }

    public static TextureAtlasSprite sprite(TailorWorkshopMesh.Material material) {
        return SpriteCache.get(TEXTURES[material.ordinal()]);
    }

    /**
     * Measures the squared distance from the camera to the point half a block in and 0.7 up from
     * the block corner: 64 gives NEAR, 400 gives MID.
     */
    public static TailorWorkshopMesh.Quality quality(BlockPos position) {
        return switch (QUALITY_OVERRIDE) {
            case "far" -> TailorWorkshopMesh.Quality.FAR;
            case "mid" -> TailorWorkshopMesh.Quality.MID;
            case "near" -> TailorWorkshopMesh.Quality.NEAR;
            default -> TailorWorkshopMesh.Quality.atDistanceSquared(Minecraft.getInstance().gameRenderer.getMainCamera()
                    .getPosition().distanceToSqr(position.getX() + .5, position.getY() + .7, position.getZ() + .5));
        };
    }

    /**
     * Turns about the vertical axis through the block centre: NORTH 180, EAST 90, WEST -90, and
     * SOUTH, UP and DOWN 0.
     */
    public static void facing(PoseStack pose, Direction facing) {
        pose.translate(.5, 0, .5);
        pose.mulPose(Axis.YP.rotationDegrees(switch (facing) {
        case NORTH -> 180;
        case EAST -> 90;
        case WEST -> -90;
        default -> 0;
        }));
        pose.translate(-.5, 0, -.5);
    }

    /**
     * For pos (0, 0, 0) and large, the box spans (-0.38, -0.06, -0.38) to (1.38, 1.7, 1.38).
     */
    public static AABB bounds(BlockPos pos, boolean large) {
        double horizontal = large ? .38 : .12;
        return new AABB(pos.getX() - horizontal, pos.getY() - .06, pos.getZ() - horizontal,
                pos.getX() + 1 + horizontal, pos.getY() + (large ? 1.7 : 1.38), pos.getZ() + 1 + horizontal);
    }

    public static void draw(TailorWorkshopModels.Model model, TailorWorkshopMesh.Quality quality, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        draw(TailorWorkshopModels.get(model, quality), pose, buffers, light, overlay, null, null);
    }

    /**
     * A part whose material equals replacement uses replacementSprite with a white tint, but only
     * if that sprite is non-null; with a null replacement every part keeps its own sprite and
     * tint.
     */
    public static void draw(TailorWorkshopMesh mesh, PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            TailorWorkshopMesh.Material replacement, net.minecraft.client.renderer.texture.TextureAtlasSprite replacementSprite) {
        VertexConsumer consumer = buffers.getBuffer(TYPE);
        var last = pose.last();
        for (int p = 0; p < mesh.partCount(); p++) {
            var part = mesh.part(p);
            var atlasSprite = part.material == replacement && replacementSprite != null ? replacementSprite : sprite(part.material);
            int tint = part.material == replacement && replacementSprite != null ? 0xFFFFFF : part.material.tint;
            float u0 = atlasSprite.getU0();
            float v0 = atlasSprite.getV0();
            float du = atlasSprite.getU1() - u0;
            float dv = atlasSprite.getV1() - v0;
            for (int i = 0; i < part.vertexCount() * 8; i += 8) {
                // Reads the eight floats in Builder's layout, applying the pose to the position
                // and the pose's normal transform to the normal. It maps uv 0..1 to 0.0005..0.9995
                // of the sprite so samples avoid neighbouring atlas texels.
                consumer.addVertex(last.pose(), part.value(i), part.value(i + 1), part.value(i + 2))
                        .setColor((tint >> 16) & 255, (tint >> 8) & 255, tint & 255, 255)
                        .setUv(u0 + (.0005F + .999F * part.value(i + 6)) * du,
                                v0 + (.0005F + .999F * part.value(i + 7)) * dv)
                        .setOverlay(overlay).setLight(light)
                        .setNormal(last, part.value(i + 3), part.value(i + 4), part.value(i + 5));
            }
        }
    }

    /**
     * mulPose post-multiplies, so the model turns about Z first, then Y, then X, before the
     * translation; popPose restores the caller's pose.
     */
    public static void at(TailorWorkshopModels.Model model, TailorWorkshopMesh.Quality quality, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay, float x, float y, float z, float rotationX,
            float rotationY, float rotationZ) {
        pose.pushPose();
        pose.translate(x, y, z);
        if (rotationX != 0.0F) {
            pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(rotationX));
        }
        if (rotationY != 0.0F) {
            pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(rotationY));
        }
        if (rotationZ != 0.0F) {
            pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(rotationZ));
        }
        draw(model, quality, pose, buffers, light, overlay);
        pose.popPose();
    }

    public static void box(PoseStack pose, MultiBufferSource buffers, TailorWorkshopMesh.Material material, int light, int overlay,
            float x, float y, float z, float width, float height, float depth) {
        TailorWorkshopDetailRenderer.box(pose, buffers.getBuffer(TYPE), sprite(material), x, y, z, width, height,
                depth, light, overlay, material.tint);
    }

    /**
     * Draws a bar of square section 2 x radius from a to b. It yaws by atan2(dx, dz) and pitches
     * by minus the elevation, turning local +Z toward b, then draws the box along +Z. For b - a =
     * (1, 0, 0), the yaw is 90 degrees and the bar lies along +X.
     */
    public static void cord(PoseStack pose, MultiBufferSource buffers, TailorWorkshopMesh.Material material, int light, int overlay,
            float ax, float ay, float az, float bx, float by, float bz, float radius) {
        float dx = bx - ax;
        float dy = by - ay;
        float dz = bz - az;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length < 1.0E-6F) {
            return;
        }
        pose.pushPose();
        pose.translate(ax, ay, az);
        pose.mulPose(com.mojang.math.Axis.YP.rotation((float) Math.atan2(dx, dz)));
        pose.mulPose(com.mojang.math.Axis.XP.rotation(
                -(float) Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        box(pose, buffers, material, light, overlay, -radius, -radius, 0.0F,
                radius * 2.0F, radius * 2.0F, length);
        pose.popPose();
    }
}
