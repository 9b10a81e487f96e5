/*
 * Draws a place-setting block entity as hand-built geometry: a round plate, a drinking glass with
 * optional coloured liquid, and up to four food portions, each made from rings, discs and tapered
 * cylinders textured with sprites from the block atlas. render reads the facing and fill level
 * from the block state and the glass, drink and food data from the block entity. It then rotates
 * the pose about the block centre and hands one shared vertex consumer per render type to the
 * shape helpers. Every helper pushes and pops its own pose, so offsets never leak between the
 * plate, the glass, the liquid and the food.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;
import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Matrix4f;

/**
 * Holds no per-frame state; all geometry is rebuilt from constants and block-entity data on every
 * render call, so changing a constant takes effect immediately with no cached mesh to invalidate.
 */
public class PlaceSettingRenderer implements BlockEntityRenderer<PlaceSettingBlockEntity> {

    // Texture resources
    private static final ResourceLocation QUARTZ = ResourceLocation.withDefaultNamespace("block/quartz_block_top");
    /**
     * All three paths, like QUARTZ above, must name textures stitched into the block atlas,
     * because every buffer this class requests binds InventoryMenu.BLOCK_ATLAS and UVs are taken
     * from the sprite's atlas coordinates.
     */
    private static final ResourceLocation TERRACOTTA = ResourceLocation.withDefaultNamespace("block/white_terracotta");
    private static final ResourceLocation GLASS_TEXTURE = ResourceLocation.withDefaultNamespace("block/glass");

    /**
     * The provider context is accepted to fit the BlockEntityRendererProvider signature but
     * nothing is read from it.
     */
    public PlaceSettingRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(PlaceSettingBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState blockState = blockEntity.getBlockState();
        // HORIZONTAL_FACING and FILL_LEVEL must both exist on the block state; getValue fails on a
        // state that lacks either property.
        Direction facing = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
        int fillLevel = blockState.getValue(PlaceSettingBlock.FILL_LEVEL);

        // Calculate rotation based on block facing; the layout below is the NORTH one, as in the
        // block's outline shapes, so NORTH turns by 0
        float rotation = 180 - facing.toYRot();

        // This push is matched by the pop after the glass and liquid, so the plate and glass share
        // one rotated frame while the food sets up its own.
        poseStack.pushPose();
        // Rotate around the block center
        poseStack.translate(0.5, 0.0, 0.5);
        // Worked example for the rotation above: toYRot gives SOUTH 0, WEST 90, NORTH 180, EAST
        // 270, so the turn is 180, 90, 0 and -90 degrees respectively; the translate pair around
        // this call makes the pivot the block centre instead of its corner.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0.0, -0.5);

        // The plate is drawn through the cutout buffer with full alpha; the glass and liquid use a
        // separate translucent buffer requested below, so the two sets of geometry are batched and
        // blended differently.
        VertexConsumer vertexConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Get sprites
        TextureAtlasSprite quartzSprite = getSprite(QUARTZ);
        // Sprites are looked up on every frame through getSprite rather than stored in fields.
        TextureAtlasSprite terracottaSprite = getSprite(TERRACOTTA);

        // Render plate (white quartz with white terracotta rim)
        renderPlate(poseStack, vertexConsumer, quartzSprite, terracottaSprite, packedLight);

        // Only render glass if it hasn't been picked up by a player
        if (!blockEntity.isGlassPickedUp()) {
            // Render glass with transparency
            VertexConsumer glassConsumer = bufferSource.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
            // The liquid reuses this glass sprite and the same translucent consumer, differing
            // only in vertex colour and alpha, so it blends in the same pass as the glass walls.
            TextureAtlasSprite glassSprite = getSprite(GLASS_TEXTURE);
            renderGlass(poseStack, glassConsumer, glassSprite, packedLight);

            // Render liquid based on fill level (0 = empty)
            if (fillLevel > 0) {
                int drinkColor = blockEntity.getDrinkColor();
                // Maps fill levels 1 to 4 onto heights 0.1875, 0.275, 0.3625 and 0.45;
                // renderLiquid derives the surface radius from this value and then caps it.
                float liquidHeight = 0.1f + (fillLevel / 4.0f) * 0.35f;
                renderLiquid(poseStack, glassConsumer, glassSprite, liquidHeight, drinkColor, packedLight);
            }
        }

        // The pose is popped before the food so renderFood starts from the unrotated block origin
        // and applies its own rotation.
        poseStack.popPose();

        // Render food item on the plate
        if (blockEntity.hasFood()) {
            // Portions are passed through unclamped; renderFood itself rejects empty stacks and
            // non-positive counts and caps the visible count at four.
            renderFood(blockEntity.getFoodItem(), blockEntity.getFoodPortions(), facing,
                    poseStack, bufferSource, packedLight, packedOverlay);
        }
    }

    /**
     * Builds the plate from four surfaces centred at local (0.45, 0.5): a downward quartz
     * underside, an upward quartz inner floor, a terracotta rim sloping inward and a vertical
     * terracotta outer wall.
     */
    private void renderPlate(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite quartz,
                              TextureAtlasSprite whiteClay, int light) {
        poseStack.pushPose();

        float plateRadius = 0.28f;
        float innerRadius = 0.22f;
        float plateHeight = 0.02f;
        float baseHeight = 0.01f;
        // 24 segments gives 15 degrees per slice; all four plate surfaces use the same count so
        // their edges line up at shared angles.
        int segments = 24;

        // Offset plate slightly from the block center
        poseStack.translate(0.45f, 0.0f, 0.5f);

        // The matrix is captured once after the translate; every vertex below is transformed by
        // it, so any further pose change here would have to be made before this line.
        Matrix4f matrix = poseStack.last().pose();

        // Quartz plate: underside and inner surface
        renderDisc(matrix, consumer, quartz, 0.0f, plateRadius * 0.9f, segments, light, false);
        // With these constants the inner floor sits at 0.01 + 0.006 = 0.016, while the underside
        // at y 0 uses radius 0.252 rather than the full 0.28.
        renderDisc(matrix, consumer, quartz, baseHeight + plateHeight * 0.3f, innerRadius, segments, light, true);

        // White terracotta rim - top surface
        renderRim(matrix, consumer, whiteClay, innerRadius, plateRadius, baseHeight, plateHeight, segments, light);

        // White terracotta rim - outer wall
        renderCylinderSide(matrix, consumer, whiteClay, plateRadius, 0.0f, baseHeight + plateHeight, segments, light);

        // Popping here undoes the plate offset so the glass translate in renderGlass starts from
        // the shared rotated frame.
        poseStack.popPose();
    }

    /**
     * Builds a hollow tapered glass at local (0.81, 0.31): outer and inner floors, outer and inner
     * walls 0.012 apart, and a flat ring joining the two walls at the lip.
     */
    private void renderGlass(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite glass, int light) {
        poseStack.pushPose();

        // Glass profile - positioned on table corner
        float bottomRadius = 0.08f;
        float topRadius = 0.10f;
        float glassHeight = 0.35f;
        float wallThickness = 0.012f; // Thickness of glass wall for inner surface
        int segments = 12;

        // Position glass on table corner
        poseStack.translate(0.81f, 0.0f, 0.31f);

        Matrix4f matrix = poseStack.last().pose();
        // Alpha is taken on the 0 to 255 scale; the walls below use 180 and the floors and lip use
        // 200.
        int alpha = 200; // Semi-transparent

        // The walls start at this height, so the floor discs at 0 and 0.02 bound a base 0.02
        // thick.
        float bottomY = 0.02f;

        // Bottom faces (outer - down, inner - up)
        renderGlassDisc(matrix, consumer, glass, 0.0f, bottomRadius, segments, light, false, alpha);
        // Radius 0.9 times 0.08 gives 0.072 for this upward floor disc.
        renderGlassDisc(matrix, consumer, glass, bottomY, bottomRadius * 0.9f, segments, light, true, alpha);

        // Outer wall (outer - facing outward)
        renderTaperedCylinder(matrix, consumer, glass, bottomRadius, topRadius, bottomY, glassHeight, segments, light, true, alpha - 20);

        // Inner wall (inner - facing inward) - slightly smaller for thickness
        float innerBottomRadius = bottomRadius - wallThickness;
        float innerTopRadius = topRadius - wallThickness;
        // With outside false the helper reverses winding and points normals toward the axis, so
        // the inner wall, radii 0.068 to 0.088, faces into the glass.
        renderTaperedCylinder(matrix, consumer, glass, innerBottomRadius, innerTopRadius, bottomY, glassHeight, segments, light, false, alpha - 20);

        // Top rim (ring connecting outer and inner walls) - use ring method since it's horizontal
        renderRing(matrix, consumer, glass, innerTopRadius, topRadius, glassHeight, segments, light, alpha);

        // Inner bottom (facing up)
        renderGlassDisc(matrix, consumer, glass, bottomY, innerBottomRadius, segments, light, true, alpha);

        // Restores the shared rotated frame for renderLiquid, which repeats the same translate to
        // stay centred on the glass.
        poseStack.popPose();
    }

    /**
     * Draws the drink as an open-topped tapered column inside the glass, tinted by drinkColor,
     * with its surface disc at bottomY plus the capped height.
     */
    private void renderLiquid(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite glass,
                               float liquidHeight, int drinkColor, int light) {
        poseStack.pushPose();

        float bottomRadius = 0.063f;
        float bottomY = 0.025f;
        // Segment count matches renderGlass so liquid and glass slices share angles.
        int segments = 12;

        // Interpolate the liquid top radius along the glass profile based on height
        float liquidFraction = (liquidHeight - 0.1f) / 0.35f;
        // Worked example: fill 1 gives height 0.1875, fraction 0.25 and top radius 0.063 + 0.02 *
        // 0.25 = 0.068; fill 4 gives fraction 1 and radius 0.083. The fraction is computed before
        // the cap below, so fills 3 and 4 keep radii 0.078 and 0.083 even though their heights are
        // cut.
        float topRadius = bottomRadius + (0.083f - bottomRadius) * liquidFraction;

        // Clamp liquidHeight
        float maxLiquidHeight = 0.35f - bottomY;
        // Fills 3 and 4 yield 0.3625 and 0.45 and are cut to 0.325, so the top disc lands at
        // 0.025 + 0.325 = 0.35, level with the glass rim.
        if (liquidHeight > maxLiquidHeight) {
            liquidHeight = maxLiquidHeight;
        }

        // drinkColor is read as 0xRRGGBB; anything above bit 23 is discarded, so 0xFF8800 gives
        // 255, 136, 0.
        int r = (drinkColor >> 16) & 0xFF;
        int g = (drinkColor >> 8) & 0xFF;
        int b = drinkColor & 0xFF;
        // Alpha is fixed here and does not come from drinkColor.
        int alpha = 220; // More opaque than glass

        // Position liquid to match glass position
        poseStack.translate(0.81f, 0.0f, 0.31f);

        // Both liquid surfaces share this matrix, so the disc top and the column rim meet at the
        // same transformed height.
        Matrix4f matrix = poseStack.last().pose();

        // Top disc
        renderColoredDisc(matrix, consumer, glass, bottomY + liquidHeight, topRadius, segments, light, true, r, g, b, alpha);

        // Tapered cylinder matching the glass profile
        renderColoredTaperedCylinder(matrix, consumer, glass, bottomRadius, topRadius, bottomY, bottomY + liquidHeight, segments, light, r, g, b, alpha);

        // No bottom - liquid sits at bottom of glass

        poseStack.popPose();
    }

    /**
     * Emits a flat disc as a fan of segments, each sent as a four-vertex quad whose last vertex
     * repeats the third so it renders as a triangle. UVs project the disc onto the sprite square,
     * so radius must be non-zero or the x / radius divisions produce NaN.
     */
    private void renderDisc(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                             float y, float radius, int segments, int light, boolean up) {
        // The fan centre samples the middle of the sprite, matching the 0.5 offset used for rim
        // vertices below.
        float centerU = (sprite.getU0() + sprite.getU1()) / 2;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2;

        for (int i = 0; i < segments; i++) {
            // Angles are computed from i each time rather than accumulated, so the last slice ends
            // exactly at 2π and the disc closes without a seam.
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float x1 = (float)Math.cos(angle1) * radius;
            float z1 = (float)Math.sin(angle1) * radius;
            float x2 = (float)Math.cos(angle2) * radius;
            float z2 = (float)Math.sin(angle2) * radius;

            // Worked example: at angle 0, x1 equals radius so u1 becomes getU1 and v1 the sprite's
            // vertical midpoint; at angle π, u1 becomes getU0.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);

            float normal = up ? 1.0f : -1.0f;

            // The down-facing branch lists the two rim vertices in reverse order so the winding
            // agrees with the negative normal.
            if (up) {
                consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, 255).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, 255).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, 255).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Builds the plate's rim as one quad per segment from the outer edge at topY down to the inner
     * edge at topY * 0.7; each quad spans the whole sprite, so the texture repeats once per
     * segment.
     */
    private void renderRim(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                            float innerRadius, float outerRadius, float baseY, float height,
                            int segments, int light) {
        // With the plate constants topY is 0.03, so the inner edge sits at 0.021.
        float topY = baseY + height;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float)Math.cos(angle1);
            float sin1 = (float)Math.sin(angle1);
            float cos2 = (float)Math.cos(angle2);
            float sin2 = (float)Math.sin(angle2);

            // Inner edge points
            float ix1 = cos1 * innerRadius;
            float iz1 = sin1 * innerRadius;
            float ix2 = cos2 * innerRadius;
            float iz2 = sin2 * innerRadius;

            // Outer edge points
            float ox1 = cos1 * outerRadius;
            float oz1 = sin1 * outerRadius;
            float ox2 = cos2 * outerRadius;
            float oz2 = sin2 * outerRadius;

            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();

            // Rim top slopes down from the outer edge to the inner edge
            consumer.addVertex(matrix, ox1, topY, oz1).setColor(255, 255, 255, 255).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox2, topY, oz2).setColor(255, 255, 255, 255).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // Normals stay straight up even though this edge is lower than the outer one, so
            // lighting treats the sloped rim as flat.
            consumer.addVertex(matrix, ix2, topY * 0.7f, iz2).setColor(255, 255, 255, 255).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ix1, topY * 0.7f, iz1).setColor(255, 255, 255, 255).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
    }

    // Flat horizontal ring between inner and outer radius
    private void renderRing(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                            float innerRadius, float outerRadius, float y, int segments,
                            int light, int alpha) {
        // Used for the glass lip: like renderRim but level, alpha-aware, and with inner vertices
        // first.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float)Math.cos(angle1);
            float sin1 = (float)Math.sin(angle1);
            float cos2 = (float)Math.cos(angle2);
            float sin2 = (float)Math.sin(angle2);

            // Outer edge points
            float ox1 = cos1 * outerRadius;
            float oz1 = sin1 * outerRadius;
            float ox2 = cos2 * outerRadius;
            float oz2 = sin2 * outerRadius;

            // Inner edge points
            float ix1 = cos1 * innerRadius;
            float iz1 = sin1 * innerRadius;
            float ix2 = cos2 * innerRadius;
            float iz2 = sin2 * innerRadius;

            // Top ring
            consumer.addVertex(matrix, ix1, y, iz1).setColor(255, 255, 255, alpha).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // Vertices go inner, outer, outer-next, inner-next, a winding opposite to renderRim's
            // outer-first order.
            consumer.addVertex(matrix, ox1, y, oz1).setColor(255, 255, 255, alpha).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox2, y, oz2).setColor(255, 255, 255, alpha).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ix2, y, iz2).setColor(255, 255, 255, alpha).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * Draws an opaque vertical wall of constant radius; u advances with i so the sprite wraps once
     * around the circumference instead of repeating on each face.
     */
    private void renderCylinderSide(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float radius, float bottomY, float topY, int segments, int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float)Math.cos(angle1);
            float sin1 = (float)Math.sin(angle1);
            float cos2 = (float)Math.cos(angle2);
            float sin2 = (float)Math.sin(angle2);

            float x1 = cos1 * radius;
            float z1 = sin1 * radius;
            float x2 = cos2 * radius;
            float z2 = sin2 * radius;

            // Worked example: with 24 segments, slice 6 covers u fractions 6/24 = 0.25 to 7/24 ≈
            // 0.292 of the sprite width.
            float uSegment = u0 + (u1 - u0) * i / segments;
            float uSegmentNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Outer face
            consumer.addVertex(matrix, x1, bottomY, z1).setColor(255, 255, 255, 255).setUv(uSegment, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
            // Each vertex gets its own radial normal from its angle, so lighting varies smoothly
            // around the wall rather than per face.
            consumer.addVertex(matrix, x2, bottomY, z2).setColor(255, 255, 255, 255).setUv(uSegmentNext, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x2, topY, z2).setColor(255, 255, 255, 255).setUv(uSegmentNext, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, topY, z1).setColor(255, 255, 255, 255).setUv(uSegment, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
        }
    }

    /**
     * Same fan as renderDisc with a caller-supplied alpha on every vertex; the same non-zero
     * radius requirement applies.
     */
    private void renderGlassDisc(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                  float y, float radius, int segments, int light, boolean up, int alpha) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float x1 = (float)Math.cos(angle1) * radius;
            float z1 = (float)Math.sin(angle1) * radius;
            float x2 = (float)Math.cos(angle2) * radius;
            float z2 = (float)Math.sin(angle2) * radius;

            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);

            float normal = up ? 1.0f : -1.0f;

            if (up) {
                consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, alpha).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0).setColor(255, 255, 255, alpha).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(255, 255, 255, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Draws a wall whose radius changes linearly from bottomRadius to topRadius, used for both
     * glass walls. outside selects outward normals with counter-clockwise bottom-to-top order, or
     * inward normals with the order reversed.
     */
    private void renderTaperedCylinder(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                        float bottomRadius, float topRadius, float bottomY, float topY,
                                        int segments, int light, boolean outside, int alpha) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Multiplying the radial normal by -1 flips it to point at the axis for inner walls.
        float normalDir = outside ? 1.0f : -1.0f;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float)Math.cos(angle1);
            float sin1 = (float)Math.sin(angle1);
            float cos2 = (float)Math.cos(angle2);
            float sin2 = (float)Math.sin(angle2);

            // Bottom points
            float bx1 = cos1 * bottomRadius;
            float bz1 = sin1 * bottomRadius;
            float bx2 = cos2 * bottomRadius;
            float bz2 = sin2 * bottomRadius;

            // Top points (different radius)
            float tx1 = cos1 * topRadius;
            float tz1 = sin1 * topRadius;
            float tx2 = cos2 * topRadius;
            float tz2 = sin2 * topRadius;

            // u wraps once around the circumference, as in renderCylinderSide.
            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            if (outside) {
                consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(255, 255, 255, alpha).setUv(uSeg, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(255, 255, 255, alpha).setUv(uSegNext, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, tx2, topY, tz2).setColor(255, 255, 255, alpha).setUv(uSegNext, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, tx1, topY, tz1).setColor(255, 255, 255, alpha).setUv(uSeg, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
            } else {
                // Order bottom, top, top-next, bottom-next reverses the outside branch so the
                // quad's front faces inward along with its normal.
                consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(255, 255, 255, alpha).setUv(uSeg, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, tx1, topY, tz1).setColor(255, 255, 255, alpha).setUv(uSeg, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, tx2, topY, tz2).setColor(255, 255, 255, alpha).setUv(uSegNext, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(255, 255, 255, alpha).setUv(uSegNext, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2 * normalDir, 0, sin2 * normalDir);
            }
        }
    }

    /**
     * Same fan as renderDisc but tinted by the caller's r, g, b and alpha; used for the liquid
     * surface and for the food tops and highlights.
     */
    private void renderColoredDisc(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                    float y, float radius, int segments, int light, boolean up,
                                    int r, int g, int b, int alpha) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2;

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float x1 = (float)Math.cos(angle1) * radius;
            float z1 = (float)Math.sin(angle1) * radius;
            float x2 = (float)Math.cos(angle2) * radius;
            float z2 = (float)Math.sin(angle2) * radius;

            // The sprite is mapped across the disc as in renderDisc, so the sampled texture still
            // shows under the vertex tint.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);

            float normal = up ? 1.0f : -1.0f;

            if (up) {
                consumer.addVertex(matrix, 0, y, 0).setColor(r, g, b, alpha).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0).setColor(r, g, b, alpha).setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(r, g, b, alpha).setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(r, g, b, alpha).setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Always builds an outward-facing wall with caller colour; it has no inside variant, so it
     * suits solid shapes such as the liquid column and food sides.
     */
    private void renderColoredTaperedCylinder(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                               float bottomRadius, float topRadius, float bottomY, float topY,
                                               int segments, int light, int r, int g, int b, int alpha) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float)Math.cos(angle1);
            float sin1 = (float)Math.sin(angle1);
            float cos2 = (float)Math.cos(angle2);
            float sin2 = (float)Math.sin(angle2);

            // Bottom points
            float bx1 = cos1 * bottomRadius;
            float bz1 = sin1 * bottomRadius;
            float bx2 = cos2 * bottomRadius;
            float bz2 = sin2 * bottomRadius;

            // Top points (different radius for tapered effect)
            float tx1 = cos1 * topRadius;
            float tz1 = sin1 * topRadius;
            float tx2 = cos2 * topRadius;
            float tz2 = sin2 * topRadius;

            // u spans the sprite once around the wall, as in the untinted wall helpers.
            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Render side wall
            consumer.addVertex(matrix, bx1, bottomY, bz1).setColor(r, g, b, alpha).setUv(uSeg, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
            consumer.addVertex(matrix, bx2, bottomY, bz2).setColor(r, g, b, alpha).setUv(uSegNext, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, tx2, topY, tz2).setColor(r, g, b, alpha).setUv(uSegNext, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, tx1, topY, tz1).setColor(r, g, b, alpha).setUv(uSeg, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
        }
    }

    /**
     * Draws up to four tinted food portions near the plate. Each portion is a short tapered column
     * capped by a top disc and a smaller highlight disc, shaped and coloured by getFoodVisual.
     */
    private void renderFood(ItemStack food, int portions, Direction facing,
                            PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                            int packedOverlay) {
        // An empty stack or a zero or negative count draws nothing; the push below is skipped too,
        // so the pose stack stays balanced.
        if (food.isEmpty() || portions <= 0) {
            return;
        }

        poseStack.pushPose();
        // The turn here is minus toYRot, not the 180 - toYRot used in render, and it is applied
        // about the block centre without translating back, so later offsets are relative to the
        // centre.
        float rotation = -facing.toYRot();
        poseStack.translate(0.5D, 0.0D, 0.5D);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        FoodVisual visual = getFoodVisual(food);
        // Food goes through the cutout buffer; alpha values below 255 are passed to it for the
        // highlight discs.
        VertexConsumer foodConsumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite foodSprite = getSprite(visual.sprite);
        // Clamps the drawn count to 1..4; for example portions 7 draws four and portions 2 draws
        // the first two rows of the table below.
        int visiblePortions = Math.max(1, Math.min(4, portions));
        // Each row holds the local x offset, z offset and yaw in degrees for one portion; rows are
        // used in order, so removing a portion always hides the last-listed one.
        float[][] portionOffsets = new float[][] {
            {-0.065f, -0.045f, -16.0f},
            {0.045f, -0.040f, 18.0f},
            {-0.025f, 0.055f, 8.0f},
            {0.075f, 0.045f, -24.0f}
        };

        // Offset to the plate and lift slightly above its surface
        poseStack.translate(0.45F - 0.5F, 0.055F, 0.5F - 0.5F);
        // The lift from the translate above applies to every portion, so portion geometry starts
        // at y 0 within that raised frame.
        for (int i = 0; i < visiblePortions; i++) {
            // Each portion gets its own pose so its offset, yaw and scale do not accumulate into
            // the next one.
            poseStack.pushPose();
            poseStack.translate(portionOffsets[i][0], 0.0F, portionOffsets[i][1]);
            poseStack.mulPose(Axis.YP.rotationDegrees(portionOffsets[i][2]));
            // Scaling only x and z stretches the round portion into an oval while keeping its
            // height; for the meat visual, radius 0.072 becomes about 0.097 along local x and
            // 0.056 along local z.
            poseStack.scale(visual.scaleX, 1.0F, visual.scaleZ);

            // The matrix must be read after the scale so all three shapes share the stretched
            // frame.
            Matrix4f matrix = poseStack.last().pose();
            // The bottom radius is 0.92 of the top, giving a slight flare; for radius 0.072 the
            // base is about 0.066.
            renderColoredTaperedCylinder(matrix, foodConsumer, foodSprite, visual.radius * 0.92f,
                    visual.radius, 0.0F, visual.height, 16, packedLight, visual.r, visual.g, visual.b, 255);
            // The small lifts of 0.001 and 0.003 keep the top disc and highlight from lying in the
            // same plane as the column rim and each other.
            renderColoredDisc(matrix, foodConsumer, foodSprite, visual.height + 0.001F, visual.radius,
                    16, packedLight, true, visual.r, visual.g, visual.b, 255);
            // The highlight is 0.42 of the radius, for example about 0.030 for radius 0.072, and
            // uses 12 segments instead of 16.
            renderColoredDisc(matrix, foodConsumer, foodSprite, visual.height + 0.003F,
                    visual.radius * 0.42F, 12, packedLight, true, visual.highlightR, visual.highlightG,
                    visual.highlightB, 230);

            poseStack.popPose();
        }

        // Balances the push at the start of the non-empty path.
        poseStack.popPose();
    }

    /**
     * Chooses a look for the food stack by checking item groups in order; the first match wins and
     * any other item falls through to the hay-textured default. Argument order is sprite, radius,
     * height, scaleX, scaleZ, base rgb, then highlight rgb.
     */
    private FoodVisual getFoodVisual(ItemStack food) {
        if (food.is(Items.COOKED_BEEF) || food.is(Items.COOKED_PORKCHOP) || food.is(Items.COOKED_MUTTON)
                || food.is(Items.COOKED_RABBIT)) {
            // The widest stretch among non-fish entries: 1.35 by 0.78 makes these portions oval.
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/red_terracotta"),
                    0.072f, 0.026f, 1.35f, 0.78f, 132, 62, 42, 188, 104, 76);
        }

        if (food.is(Items.COOKED_CHICKEN)) {
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/orange_terracotta"),
                    0.070f, 0.025f, 1.20f, 0.82f, 196, 136, 78, 232, 184, 118);
        }

        // Fish gets the most elongated shape, 1.55 by 0.56, and the thinnest height besides the
        // stews.
        if (food.is(Items.COOKED_SALMON) || food.is(Items.COOKED_COD)) {
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/pink_terracotta"),
                    0.068f, 0.022f, 1.55f, 0.56f, 222, 135, 104, 247, 179, 145);
        }

        // Scales of 1.0 by 1.0 keep these round, and the height 0.032 is the tallest in the table.
        if (food.is(Items.APPLE) || food.is(Items.GOLDEN_APPLE) || food.is(Items.ENCHANTED_GOLDEN_APPLE)
                || food.is(Items.MELON_SLICE) || food.is(Items.SWEET_BERRIES) || food.is(Items.GLOW_BERRIES)) {
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/lime_wool"),
                    0.054f, 0.032f, 1.0f, 1.0f, 154, 190, 78, 218, 226, 128);
        }

        if (food.is(Items.CARROT) || food.is(Items.GOLDEN_CARROT) || food.is(Items.BEETROOT)
                || food.is(Items.BAKED_POTATO)) {
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/yellow_terracotta"),
                    0.058f, 0.028f, 1.25f, 0.72f, 205, 132, 52, 240, 178, 86);
        }

        // Stews use the largest radius and lowest height, giving wide flat discs.
        if (food.is(Items.MUSHROOM_STEW) || food.is(Items.RABBIT_STEW)
                || food.is(Items.BEETROOT_SOUP) || food.is(Items.SUSPICIOUS_STEW)) {
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/brown_wool"),
                    0.078f, 0.021f, 1.05f, 1.05f, 111, 74, 45, 164, 112, 70);
        }

        if (food.is(Items.COOKIE) || food.is(Items.PUMPKIN_PIE) || food.is(Items.CAKE)) {
            // Shares the brown wool sprite with the stews; only size, scale and colours tell the
            // two groups apart.
            return new FoodVisual(ResourceLocation.withDefaultNamespace("block/brown_wool"),
                    0.060f, 0.024f, 1.18f, 0.90f, 148, 96, 54, 214, 168, 104);
        }

        // Fallback for any food not matched above, including items with no entry in the checks.
        return new FoodVisual(ResourceLocation.withDefaultNamespace("block/hay_block_top"),
                0.067f, 0.025f, 1.35f, 0.72f, 204, 164, 88, 244, 212, 136);
    }

    /**
     * Immutable bundle of shape and colour settings for one food group; getFoodVisual builds a new
     * one per call and renderFood reads its fields directly.
     */
    private static final class FoodVisual {

        /**
         * Texture location resolved through getSprite, so it must be a block-atlas sprite.
         */
        private final ResourceLocation sprite;
        private final float radius;
        private final float height;
        private final float scaleX;
        private final float scaleZ;
        private final int r;
        private final int g;
        private final int b;
        private final int highlightR;
        private final int highlightG;
        private final int highlightB;

        /**
         * Values are stored as given with no range checks; colour components are expected on the 0
         * to 255 scale used by setColor.
         */
        private FoodVisual(ResourceLocation sprite, float radius, float height, float scaleX, float scaleZ,
                           int r, int g, int b, int highlightR, int highlightG, int highlightB) {
            this.sprite = sprite;
            this.radius = radius;
            this.height = height;
            this.scaleX = scaleX;
            this.scaleZ = scaleZ;
            this.r = r;
            this.g = g;
            this.b = b;
            this.highlightR = highlightR;
            this.highlightG = highlightG;
            this.highlightB = highlightB;
        }
    }

    /**
     * Single lookup point for every sprite in this renderer; all texture fetches go through
     * SpriteCache.get here.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }
}
