/*
 * Draws the anti-tank shell entity as procedural geometry: cylinder rings, a tapered shoulder, a
 * parabolic nose and flat rear fans, all textured with vanilla block sprites from the block atlas.
 * render sets up one rotated pose and opens one vertex buffer. The pose combines the interpolated
 * flight yaw and pitch with a spin about the shell's long axis. render then passes the pose and
 * buffer to four part builders in turn. Each builder pushes its own pose, emits faces through
 * renderQuad or renderTriangle, and pops. The model lies along local X from about -0.43 to 0.52,
 * with parts placed mostly by literal X offsets. Sprites come from SpriteCache by the static
 * texture keys.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.ATShellEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class ATShellRenderer extends EntityRenderer<ATShellEntity> {

    // Model dimensions
    private static final float SHELL_LENGTH = 0.9f;
    /**
     * renderCasing starts the casing at -0.43 and ends it at -0.43 + 0.55 = 0.12, which is where
     * the shoulder begins.
     */
    private static final float CASING_LENGTH = 0.55f;
    private static final float PROJECTILE_LENGTH = 0.35f;
    
    /**
     * The shoulder narrows from CASING_RADIUS to PROJECTILE_RADIUS, so the projectile is 0.011
     * thinner than the casing.
     */
    private static final float CASING_RADIUS = 0.055f;
    private static final float PROJECTILE_RADIUS = 0.044f;
    
    /**
     * The band radius of 0.05 lies between the projectile radius (0.044) and the casing radius
     * (0.055).
     */
    private static final float BAND_RADIUS = 0.05f;
    private static final float BAND_WIDTH = 0.02f;

    /**
     * Each ring is split into 16 faces of 22.5 degrees. OGIVE_SEGMENTS sets how many rings the
     * nose is sliced into along its length, and also the number of primer triangles.
     */
    private static final int CYLINDER_SEGMENTS = 16;
    private static final int OGIVE_SEGMENTS = 8;

    public ATShellRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(ATShellEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Every transform below is undone by the matching popPose before super.render, so the base
        // class draws with the untouched entity pose.
        poseStack.pushPose();

        // Align with flight direction
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        // Interpolating between last tick's rotation and this tick's rotation by partialTick keeps
        // the facing smooth when frames fall between ticks.
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // The model is built along X, so yaw is offset by 90 degrees
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw - 90.0F));
        // Vertices take the last-multiplied rotation first: the spin below turns the model about
        // its own X axis, then pitch tilts it about Z, then yaw turns it about Y.
        poseStack.mulPose(Axis.ZP.rotationDegrees(pitch));

        // Spin around the shell axis
        float spinSpeed = 20.0f; // degrees per tick
        // Spin keeps growing with tickCount and is never wrapped. For example, tickCount 9 with
        // partialTick 0.5 gives 9.5 × 20 = 190 degrees.
        float spin = (entity.tickCount + partialTick) * spinSpeed;
        poseStack.mulPose(Axis.XP.rotationDegrees(spin));

        // All parts share one cutout, no-cull buffer on the block atlas. Because culling is off,
        // faces show from both sides whatever their vertex order.
        VertexConsumer builder = bufferSource.getBuffer(RenderType.entityCutoutNoCull(net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS));

        // Casing (Gold Block look)
        renderCasing(poseStack, builder, packedLight);
        
        // Projectile (Iron Block look)
        renderProjectile(poseStack, builder, packedLight);
        
        // Sabot / Band (Copper Block look)
        renderDrivingBand(poseStack, builder, packedLight);
        
        // Base (Netherite Block look)
        renderBase(poseStack, builder, packedLight);

        poseStack.popPose();
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Builds an open 16-sided cylinder of CASING_RADIUS from X -0.43 to 0.12. It then adds a
     * 0.05-long ring of quads that narrows to PROJECTILE_RADIUS at X 0.17, where
     * renderProjectile's cylinder starts. The matrix is read once and reused for every face.
     */
    private void renderCasing(PoseStack poseStack, VertexConsumer builder, int packedLight) {
        TextureAtlasSprite sprite = getSprite(CASING_TEXTURE);
        poseStack.pushPose();
        
        // Casing runs from the base forward
        float startX = -0.42999998f;
        float endX = startX + CASING_LENGTH;
        
        Matrix4f matrix = poseStack.last().pose();
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            // Segment i spans angles i·2π/16 to (i+1)·2π/16. The last segment's angle2 is 2π,
            // which closes the ring back onto the start of segment 0.
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1 = (float) Math.cos(angle1) * CASING_RADIUS;
            float z1 = (float) Math.sin(angle1) * CASING_RADIUS;
            float y2 = (float) Math.cos(angle2) * CASING_RADIUS;
            float z2 = (float) Math.sin(angle2) * CASING_RADIUS;

            // The normal points outward at the segment's middle angle and has no X part, because
            // the cylinder wall is parallel to the axis.
            float ny = (float) Math.cos((angle1 + angle2) / 2.0f);
            float nz = (float) Math.sin((angle1 + angle2) / 2.0f);

            renderQuad(builder, matrix, sprite,
                    startX, y1, z1,
                    endX, y1, z1,
                    endX, y2, z2,
                    startX, y2, z2,
                    packedLight, 0.0f, ny, nz);
        }
        
        // Front shoulder (tapers to projectile radius)
        float taperLength = 0.05f;
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1_base = (float) Math.cos(angle1) * CASING_RADIUS;
            float z1_base = (float) Math.sin(angle1) * CASING_RADIUS;
            float y2_base = (float) Math.cos(angle2) * CASING_RADIUS;
            float z2_base = (float) Math.sin(angle2) * CASING_RADIUS;

            float y1_tip = (float) Math.cos(angle1) * PROJECTILE_RADIUS;
            float z1_tip = (float) Math.sin(angle1) * PROJECTILE_RADIUS;
            float y2_tip = (float) Math.cos(angle2) * PROJECTILE_RADIUS;
            float z2_tip = (float) Math.sin(angle2) * PROJECTILE_RADIUS;

            float ny = (float) Math.cos((angle1 + angle2) / 2.0f);
            float nz = (float) Math.sin((angle1 + angle2) / 2.0f);

            // The normal (0.5, 0.5·ny, 0.5·nz) tilts toward +X because the shoulder narrows going
            // forward. It is not rescaled to unit length.
            renderQuad(builder, matrix, sprite,
                    endX, y1_base, z1_base,
                    endX + taperLength, y1_tip, z1_tip,
                    endX + taperLength, y2_tip, z2_tip,
                    endX, y2_base, z2_base,
                    packedLight, 0.5f, ny * 0.5f, nz * 0.5f);
        }

        poseStack.popPose();
    }

    /**
     * Builds a 16-sided cylinder of PROJECTILE_RADIUS from X 0.17 to 0.31, then a nose of
     * OGIVE_SEGMENTS stacked rings reaching out to X 0.52.
     */
    private void renderProjectile(PoseStack poseStack, VertexConsumer builder, int packedLight) {
        TextureAtlasSprite sprite = getSprite(PROJECTILE_TEXTURE);
        poseStack.pushPose();

        // Projectile starts at the end of the casing shoulder
        float projectileOffset = 0.17000003f;
        float coneEnd = 0.45f;
        
        // 0.17 + 0.14 = 0.31, the X where the nose starts.
        float cylEnd = projectileOffset + 0.14f;
        
        Matrix4f matrix = poseStack.last().pose();
        
        // Projectile Cylinder
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1 = (float) Math.cos(angle1) * PROJECTILE_RADIUS;
            float z1 = (float) Math.sin(angle1) * PROJECTILE_RADIUS;
            float y2 = (float) Math.cos(angle2) * PROJECTILE_RADIUS;
            float z2 = (float) Math.sin(angle2) * PROJECTILE_RADIUS;

            float ny = (float) Math.cos((angle1 + angle2) / 2.0f);
            float nz = (float) Math.sin((angle1 + angle2) / 2.0f);

            renderQuad(builder, matrix, sprite,
                    projectileOffset, y1, z1,
                    cylEnd, y1, z1,
                    cylEnd, y2, z2,
                    projectileOffset, y2, z2,
                    packedLight, 0.0f, ny, nz);
        }
        
        // Projectile Ogive (APCR style nose)
        float ogiveLength = 0.21000001f;
        // Each nose ring's radius follows r = R(1 − t²) for t from 0 to 1. Ring 0 runs from t 0 to
        // 0.125, so the radius goes from 0.044 to about 0.0433. The last ring ends at t = 1 with
        // radius 0, so its far edge collapses to a point and the tip closes without a separate
        // cap.
        for (int seg = 0; seg < OGIVE_SEGMENTS; seg++) {
            float t1 = (float) seg / OGIVE_SEGMENTS;
            float t2 = (float) (seg + 1) / OGIVE_SEGMENTS;
            
            float r1 = PROJECTILE_RADIUS * (1.0f - t1 * t1); // Parabolic taper
            float r2 = PROJECTILE_RADIUS * (1.0f - t2 * t2);
            
            // X advances linearly with t across the 0.21 nose length while the radius falls with
            // t², so the taper is steepest near the tip.
            float x1 = cylEnd + t1 * ogiveLength;
            float x2 = cylEnd + t2 * ogiveLength;
            
            for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
                float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
                float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);
                
                float y1_near = (float) Math.cos(angle1) * r1;
                float z1_near = (float) Math.sin(angle1) * r1;
                float y2_near = (float) Math.cos(angle2) * r1;
                float z2_near = (float) Math.sin(angle2) * r1;
                
                float y1_far = (float) Math.cos(angle1) * r2;
                float z1_far = (float) Math.sin(angle1) * r2;
                float y2_far = (float) Math.cos(angle2) * r2;
                float z2_far = (float) Math.sin(angle2) * r2;
                
                float ny = (float) Math.cos((angle1 + angle2) / 2.0f);
                float nz = (float) Math.sin((angle1 + angle2) / 2.0f);
                
                // Every nose ring uses the same normal: a fixed 0.3 forward tilt with the radial
                // part scaled by 0.7. It does not follow the changing slope of the curve.
                renderQuad(builder, matrix, sprite,
                        x1, y1_near, z1_near,
                        x2, y1_far, z1_far,
                        x2, y2_far, z2_far,
                        x1, y2_near, z2_near,
                        packedLight, 0.3f, ny * 0.7f, nz * 0.7f);
            }
        }
        
        poseStack.popPose();
    }

    /**
     * Draws a 0.02-wide open ring of radius BAND_RADIUS from X 0.14 to 0.16, inside the X span of
     * the casing shoulder.
     */
    private void renderDrivingBand(PoseStack poseStack, VertexConsumer builder, int packedLight) {
        TextureAtlasSprite sprite = getSprite(BAND_TEXTURE);
        poseStack.pushPose();

        // Band just behind the projectile
        float minX = 0.14000003f;
        float maxX = minX + BAND_WIDTH;

        Matrix4f matrix = poseStack.last().pose();
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);

            float y1 = (float) Math.cos(angle1) * BAND_RADIUS;
            float z1 = (float) Math.sin(angle1) * BAND_RADIUS;
            float y2 = (float) Math.cos(angle2) * BAND_RADIUS;
            float z2 = (float) Math.sin(angle2) * BAND_RADIUS;

            float ny = (float) Math.cos((angle1 + angle2) / 2.0f);
            float nz = (float) Math.sin((angle1 + angle2) / 2.0f);

            renderQuad(builder, matrix, sprite,
                    minX, y1, z1,
                    maxX, y1, z1,
                    maxX, y2, z2,
                    minX, y2, z2,
                    packedLight, 0.0f, ny, nz);
        }

        poseStack.popPose();
    }
    
    /**
     * Closes the rear at X -0.43 with a 16-triangle fan of CASING_RADIUS using the casing sprite.
     * It then adds a smaller 8-triangle primer fan using the base sprite. Both fans face −X.
     */
    private void renderBase(PoseStack poseStack, VertexConsumer builder, int packedLight) {
        TextureAtlasSprite baseSprite = getSprite(BASE_TEXTURE);
        TextureAtlasSprite casingSprite = getSprite(CASING_TEXTURE);
        poseStack.pushPose();

        float endX = -0.42999998f;

        Matrix4f matrix = poseStack.last().pose();
        
        // Base cap (Casing material)
        for (int i = 0; i < CYLINDER_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / CYLINDER_SEGMENTS);
            
            float y1 = (float) Math.cos(angle1) * CASING_RADIUS;
            float z1 = (float) Math.sin(angle1) * CASING_RADIUS;
            float y2 = (float) Math.cos(angle2) * CASING_RADIUS;
            float z2 = (float) Math.sin(angle2) * CASING_RADIUS;
            
            // Each fan triangle joins the axis point to edge i+1 and then edge i. The no-cull
            // render type draws it from both sides regardless of this order.
            renderTriangle(builder, matrix, casingSprite,
                    endX, 0.0f, 0.0f,
                    endX, y2, z2,
                    endX, y1, z1,
                    packedLight, -1.0f, 0.0f, 0.0f);
        }

        // Primer (Base material)
        float primerRadius = 0.0165f;
        for (int i = 0; i < OGIVE_SEGMENTS; i++) {
            float angle1 = (float) (i * Math.PI * 2.0 / OGIVE_SEGMENTS);
            float angle2 = (float) ((i + 1) * Math.PI * 2.0 / OGIVE_SEGMENTS);
            
            float y1 = (float) Math.cos(angle1) * primerRadius;
            float z1 = (float) Math.sin(angle1) * primerRadius;
            float y2 = (float) Math.cos(angle2) * primerRadius;
            float z2 = (float) Math.sin(angle2) * primerRadius;
            
            // Placed 0.002 behind the cap so the primer does not lie in the cap's plane and
            // flicker against it in the depth test.
            renderTriangle(builder, matrix, baseSprite,
                    endX - 0.002f, 0.0f, 0.0f,
                    endX - 0.002f, y2, z2,
                    endX - 0.002f, y1, z1,
                    packedLight, -1.0f, 0.0f, 0.0f);
        }
        
        poseStack.popPose();
    }

    /**
     * Emits one quad as four vertices with the whole sprite stretched over it: (u0,v0), (u1,v0),
     * (u1,v1), (u0,v1) in vertex order. Colour is opaque white, so the sprite shows unchanged,
     * with no overlay tint, the caller's light, and one normal shared by all four vertices.
     */
    private void renderQuad(VertexConsumer builder, Matrix4f matrix, TextureAtlasSprite sprite,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            int packedLight, float nx, float ny, float nz) {
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        builder.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        builder.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        builder.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        builder.addVertex(matrix, x4, y4, z4).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
    }

    /**
     * Sends a triangle through the same four-vertex path. The first vertex takes the top centre of
     * the sprite and the other two its bottom corners, so the face shows a wedge of the texture.
     */
    private void renderTriangle(VertexConsumer builder, Matrix4f matrix, TextureAtlasSprite sprite,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            int packedLight, float nx, float ny, float nz) {
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        float uMid = (u0 + u1) / 2.0f;

        builder.addVertex(matrix, x1, y1, z1).setColor(255, 255, 255, 255).setUv(uMid, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        builder.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        builder.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
        // Repeat the last vertex so the triangle fills a quad
        builder.addVertex(matrix, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(packedLight).setNormal(nx, ny, nz);
    }
    
    /**
     * Vanilla block textures that live in the block atlas, which is the atlas render binds for its
     * buffer. Each part fetches its sprite again on every render call.
     */
    private static final ResourceLocation CASING_TEXTURE = ResourceLocation.withDefaultNamespace("block/gold_block");
    private static final ResourceLocation PROJECTILE_TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BAND_TEXTURE = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation BASE_TEXTURE = ResourceLocation.withDefaultNamespace("block/netherite_block");

    /**
     * Delegates to SpriteCache. renderBase calls it twice per frame and each other part once.
     */
    private TextureAtlasSprite getSprite(ResourceLocation textureKey) {
        return SpriteCache.get(textureKey);
    }

    /**
     * Returns the same block atlas that render draws from.
     */
    @Override
    public ResourceLocation getTextureLocation(ATShellEntity entity) {
        return net.minecraft.world.inventory.InventoryMenu.BLOCK_ATLAS;
    }
}
