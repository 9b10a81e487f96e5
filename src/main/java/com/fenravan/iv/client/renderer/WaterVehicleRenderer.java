/*
 * Renders a speedboat entity from hand-placed quads, triangles, boxes and cylinders textured with
 * block-atlas sprites. Everything except the propeller is captured once into a static
 * PrecomputedMesh by ensureCacheBuilt and replayed each frame, while renderPropeller rebuilds its
 * blades every frame from a tick-based angle. The model uses its own units with the bow toward -X,
 * the deck top at y 0.81 and the parts laid out about z = 0. render turns that frame by the
 * entity's yaw and scales it by 1.5. Many hull and motor constants are repeated across methods and
 * must be kept equal by hand, and clearCache makes the next frame rebuild the mesh.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.vehicle.WaterVehicleEntity;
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
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

public class WaterVehicleRenderer extends EntityRenderer<WaterVehicleEntity> {

    // ── Cached static body mesh ──────────────────────────────────────────────
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    /** Build the static body once. */
    private void ensureCacheBuilt() {
        // Returns at once when a mesh exists, so the geometry is built on the first render and
        // reused after that; because cachedBody is static, one mesh serves every instance of this
        // renderer.
        if (cachedBody != null) return;
        // A fresh PoseStack starts at identity, so the captured vertices stay in model space; the
        // yaw and the 1.5 scale come later from the pose passed to renderEntity.
        PoseStack buildPs = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
        // Light is 0 here because the capture is shared by all frames; the live packedLight is
        // handed to renderEntity at draw time instead.
        buildStaticBody(buildPs, cap, 0);
        // The field is assigned only after the whole body has been captured, so an exception
        // inside buildStaticBody leaves cachedBody null and the next frame tries the build again.
        cachedBody = cap.buildMesh();
    }

    /** Invalidate the cache. */
    public static void clearCache() {
        // Sprites are looked up only while the body is built, so a change behind any of these
        // texture locations shows up only after this clears the field and the next render rebuilds
        // the mesh.
        cachedBody = null;
    }

    // Texture resources
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    /**
     * Each location names a block texture, so its sprite comes from the block atlas that
     * getTextureLocation returns and the render type binds. The field names don't always match
     * their texture: DARK_GRAY resolves to black concrete and GREEN_CONCRETE to lime concrete.
     */
    private static final ResourceLocation RED_CONCRETE = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/light_blue_stained_glass");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK_GRAY = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation BLUE_CONCRETE = ResourceLocation.withDefaultNamespace("block/blue_concrete");
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation LIGHT_GRAY = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");

    /**
     * Only forwards the context to the base renderer; the model geometry lives in the static mesh
     * and the constants below.
     */
    public WaterVehicleRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Skips null or removed vehicles, lets the base renderer draw first, then wraps the model in a
     * push and pop so the yaw rotation and scale never reach the caller's stack.
     */
    @Override
    public void render(WaterVehicleEntity vehicle, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        if (vehicle == null || vehicle.isRemoved()) return;

        // Called before the push below, so the base class works with the caller's unrotated,
        // unscaled pose.
        super.render(vehicle, entityYaw, partialTick, poseStack, bufferSource, packedLight);

        // As a worked case, entityYaw 0 gives a 90-degree turn and entityYaw 90 gives none, so the
        // model turns the opposite way as yaw grows.
        poseStack.pushPose();
        // The yaw is negated and offset by 90 degrees before rotating about +Y, which turns the
        // model's -X bow toward the entity's facing.
        poseStack.mulPose(Axis.YP.rotationDegrees(90.0f - entityYaw));
        
        // Model units are multiplied by 1.5, so the hull from the bow tip at x -3.8 to the stern
        // at x 2.8 (6.6 units) ends up 9.9 blocks long in the world.
        float scale = 1.5f;
        poseStack.scale(scale, scale, scale);
        
        renderSpeedboat(vehicle, poseStack, bufferSource, packedLight);
        
        // Must pair with the push above; without it the rotation and scale would stay on the
        // caller's stack for everything drawn after this entity.
        poseStack.popPose();
    }

    /**
     * Draws the boat in two passes into one entityCutoutNoCull consumer on the block atlas: first
     * the prebuilt static body, then the propeller, which is rebuilt every frame because its angle
     * changes.
     */
    private void renderSpeedboat(WaterVehicleEntity vehicle, PoseStack poseStack,
                                 MultiBufferSource bufferSource, int packedLight) {
        // Has to run before cachedBody is read below; on the first frame it is what turns the null
        // field into a mesh.
        ensureCacheBuilt();

        // 1. Static body from cache
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Replays the captured vertices under the current pose with this frame's light and no
        // overlay; the no-cull render type draws faces from both sides whatever their winding.
        cachedBody.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY);

        // 2. Spinning propeller — dynamic, outside cache
        float propRotation = (vehicle.tickCount * 20.0f) % 360.0f;
        // The angle steps 20 degrees per game tick and wraps at 360: at tickCount 25 it is 500 %
        // 360 = 140, and one full turn takes 18 ticks. The black concrete sprite is fetched on
        // every call here rather than taken from the cached body.
        renderPropeller(poseStack, consumer, propRotation, getSprite(DARK_GRAY), packedLight);
    }

    /** Renders ALL static body geometry into a given consumer/PoseStack. */
    private void buildStaticBody(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // Get all sprites once
        TextureAtlasSprite white = getSprite(WHITE_CONCRETE);
        // All sprites are fetched once up front and passed to the part builders. Each part works
        // in the same model frame and undoes any push it makes, so the parts do not depend on the
        // order in which they are called.
        TextureAtlasSprite red = getSprite(RED_CONCRETE);
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite oak = getSprite(OAK_PLANKS);
        TextureAtlasSprite glass = getSprite(GLASS);
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        TextureAtlasSprite black = getSprite(DARK_GRAY);
        TextureAtlasSprite blue = getSprite(BLUE_CONCRETE);
        TextureAtlasSprite green = getSprite(GREEN_CONCRETE);
        TextureAtlasSprite gray = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite lightGray = getSprite(LIGHT_GRAY);

        // ==== SPEEDBOAT HULL - V-hull design ====
        renderCompleteHull(poseStack, consumer, white, red, lightGray, packedLight);
        
        // ==== WOODEN DECK ====
        renderDeck(poseStack, consumer, oak, darkOak, packedLight);

        // ==== COCKPIT WITH WINDSHIELD ====
        renderCabin(poseStack, consumer, darkOak, iron, glass, white, black, gray, packedLight);

        // ==== SEATS ====
        renderSeats(poseStack, consumer, darkOak, white, packedLight);

        // ==== ENGINE COVER ====
        renderEngineArea(poseStack, consumer, white, black, packedLight);

        // ==== OUTBOARD MOTOR ====
        renderOutboardMotorHousing(poseStack, consumer, black, iron, gray, packedLight);

        // ==== DETAILS - lights, railings and fittings ====
        renderDetails(poseStack, consumer, iron, red, green, white, blue, black, glass, packedLight);
    }

    /**
     * Builds the outer shell: a pointed bow cap, eight lofted stations from x -2.5 to the stern at
     * x 2.8, a flat transom, a red band along the gunwale, and an inner cavity floor with walls.
     * Every face goes straight through the matrix m read once at the top, so nothing here pushes
     * or pops the pose.
     */
    private void renderCompleteHull(PoseStack poseStack, VertexConsumer consumer, 
                                    TextureAtlasSprite hull, TextureAtlasSprite stripe, 
                                    TextureAtlasSprite bottom, int packedLight) {
        // Read once; no transform is applied inside this method, so every vertex below is in the
        // caller's current frame.
        Matrix4f m = poseStack.last().pose();

        // Hull dimensions - V-hull speedboat shape
        float bowTipX = -3.8f;           // Pointed bow extends further
        float bowStartX = -2.5f;         // Bow taper starts
        float sternX = 2.8f;             // Back of hull
        float halfWidth = 1.15f;         // Wide for stability
        float keelY = -0.25f;            // Deep keel below water
        float waterlineY = 0.15f;        // Waterline
        float gunwaleY = 0.8f;           // Gunwale (side top edge)
        float deckY = 0.75f;             // Deck level
        float bowTipY = 0.4f;            // Bow comes to a point
        
        // Number of segments for smooth curves
        int hullSegments = 8;
        // Stations are (2.8 - (-2.5)) / 8 = 0.6625 units apart along X; the four stripe loops
        // below recompute the same spacing and must stay in step with it.
        float segmentLen = (sternX - bowStartX) / hullSegments;

        // Bow section - profile of the first hull station
        float firstKeelFactor = 1.0f - Math.abs((0.0f - hullSegments / 2.0f) / (hullSegments / 2.0f)) * 0.3f;
        // Evaluates the station formula at i = 0: 1 - |(0 - 4) / 4| * 0.3 = 0.7, so firstKeelY =
        // -0.25 * 0.7 = -0.175. firstWidth 1.15 and firstChineWidth 0.9775 equal the loop's i = 0
        // width and chine, so the bow triangles meet the first hull segment edge to edge.
        float firstKeelY = keelY * firstKeelFactor;
        float firstWidth = halfWidth * 1.0f;
        float firstChineWidth = firstWidth * 0.85f;

        // Bow bottom (V-bottom running up to the tip)
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, bowTipY, 0, bowStartX, firstKeelY, 0,
                bowStartX, waterlineY, -firstChineWidth, bottom, packedLight, -0.5f, 0.5f, -0.7f);
        // The bow pieces come in mirrored pairs: each +Z triangle swaps the first two vertices of
        // its -Z partner and negates the normal's Z, keeping the two halves' winding consistent.
        VehicleGeometryHelper.addTri(consumer, m, bowStartX, firstKeelY, 0, bowTipX, bowTipY, 0,
                bowStartX, waterlineY, firstChineWidth, bottom, packedLight, -0.5f, 0.5f, 0.7f);

        // Bow sides
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, bowTipY, 0, bowStartX, waterlineY, -firstChineWidth,
                bowStartX, gunwaleY, -firstWidth, hull, packedLight, -0.7f, 0.2f, -0.7f);
        VehicleGeometryHelper.addTri(consumer, m, bowStartX, waterlineY, firstChineWidth, bowTipX, bowTipY, 0,
                bowStartX, gunwaleY, firstWidth, hull, packedLight, -0.7f, 0.2f, 0.7f);

        // Bow upper sides up to deck level
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, bowTipY, 0, bowStartX, gunwaleY, -firstWidth,
                bowTipX, deckY, 0, hull, packedLight, -0.7f, 0.3f, -0.5f);
        // These triangles close the gap from the bow tip at y 0.4 up to deck level 0.75 at the
        // tip, meeting the gunwale corner at x -2.5.
        VehicleGeometryHelper.addTri(consumer, m, bowStartX, gunwaleY, firstWidth, bowTipX, bowTipY, 0,
                bowTipX, deckY, 0, hull, packedLight, -0.7f, 0.3f, 0.5f);

        // Bow gunwale caps (top)
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, gunwaleY + 0.1f, -firstWidth, bowStartX, gunwaleY + 0.1f,
                -firstWidth + 0.08f, bowTipX, deckY, 0, bowTipX, deckY, -0.05f, hull, packedLight, 0, 1, 0);
        // The caps sit 0.1 above gunwaleY and reach 0.08 inward from the side, narrowing to a 0.05
        // sliver at the tip; the same 0.1 height and 0.08 depth recur on the stripe band and the
        // stern cap, and renderDeck's edge strips end at this height.
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, gunwaleY + 0.1f, firstWidth - 0.08f, bowStartX,
                gunwaleY + 0.1f, firstWidth, bowTipX, deckY, 0.05f, bowTipX, deckY, 0, hull, packedLight, 0, 1, 0);

        // Bow gunwale caps (outer faces)
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, gunwaleY, -firstWidth, bowStartX, gunwaleY + 0.1f,
                -firstWidth, bowTipX, deckY, -0.05f, bowTipX, bowTipY, 0, hull, packedLight, -0.3f, 0, -0.9f);
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, gunwaleY + 0.1f, firstWidth, bowStartX, gunwaleY,
                firstWidth, bowTipX, bowTipY, 0, bowTipX, deckY, 0.05f, hull, packedLight, -0.3f, 0, 0.9f);

        // Bow tip cap
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, deckY, 0, bowTipX, deckY, -0.05f, bowTipX, deckY, 0.05f,
                hull, packedLight, 0, 1, 0);
        
        // Render each hull segment as a solid V-shaped section
        for (int i = 0; i < hullSegments; i++) {
            // x1 and x2 are the bow-side and stern-side stations of this segment; with i from 0 to
            // 7 they cover -2.5 to 2.8 exactly.
            float x1 = bowStartX + i * segmentLen;
            float x2 = bowStartX + (i + 1) * segmentLen;
            
            // Taper calculations
            float widthFactor1 = 1.0f - i * 0.02f; // Slight taper
            // Width shrinks by 2% of halfWidth per station: 1.15 at station 0 and 1.15 * 0.84 =
            // 0.966 at station 8.
            float widthFactor2 = 1.0f - (i + 1) * 0.02f;
            float w1 = halfWidth * widthFactor1;
            float w2 = halfWidth * widthFactor2;
            
            // Keel varies (deepest at the ends, shallowest in the middle)
            float keelFactor1 = 1.0f - Math.abs((i - hullSegments/2.0f) / (hullSegments/2.0f)) * 0.3f;
            // The keel factor is 0.7 at stations 0 and 8 and 1.0 at station 4, so k runs from
            // -0.175 at the first and last stations down to -0.25 at station 4, where x = -2.5 + 4
            // * 0.6625 = 0.15.
            float keelFactor2 = 1.0f - Math.abs((i+1 - hullSegments/2.0f) / (hullSegments/2.0f)) * 0.3f;
            float k1 = keelY * keelFactor1;
            float k2 = keelY * keelFactor2;
            
            // Chine width at each station
            float chineWidth1 = w1 * (0.85f + i * 0.015f);
            // The chine fraction grows by 0.015 per station while the width shrinks, so the chine
            // is 1.15 * 0.85 = 0.9775 at station 0 and 0.966 * 0.97 ≈ 0.937 at station 8; the
            // bottom quads span from the keel line at z = 0 out to this chine at the waterline.
            float chineWidth2 = w2 * (0.85f + (i + 1) * 0.015f);
            
            // V-bottom (ride the waves) - outward facing bottom surface
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, k1, 0, x2, k2, 0, x2, waterlineY, -chineWidth2, x1, waterlineY, -chineWidth1,
                    bottom, packedLight, 0, 0.7f, -0.7f);
            // The +Z half lists the same corners with the stations in reverse order, mirroring the
            // -Z winding.
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, k2, 0, x1, k1, 0, x1, waterlineY, chineWidth1, x2, waterlineY, chineWidth2,
                    bottom, packedLight, 0, 0.7f, 0.7f);
            
            // Side surfaces (outward facing)
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, waterlineY, -chineWidth1, x2, waterlineY, -chineWidth2, x2, gunwaleY, -w2, x1, gunwaleY, -w1,
                    hull, packedLight, 0, 0, -1); // Side panels, face -Z (outward)
            // Each side panel runs from the chine at the waterline up to the full width at the
            // gunwale, so the hull flares outward above the waterline.
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, waterlineY, chineWidth2, x1, waterlineY, chineWidth1, x1, gunwaleY, w1, x2, gunwaleY, w2,
                    hull, packedLight, 0, 0, 1); // Side panels, face +Z (outward)
        }
        
        // Stern (back) - vertical transom - outward facing
        float sternWidth = halfWidth * (1.0f - hullSegments * 0.02f);
        // These three values repeat the station formulas at i = 8 (width 0.966, chine ≈ 0.937,
        // keel -0.175), so the transom closes exactly the last station's outline; a change to a
        // taper factor in the loop must be made here too.
        float sternChineWidth = sternWidth * (0.85f + hullSegments * 0.015f);
        float sternKeelY = keelY * (1.0f - Math.abs((hullSegments - hullSegments/2.0f) / (hullSegments/2.0f)) * 0.3f);
        
        // The two triangles fill the V below the waterline between the keel point and each chine,
        // and the quad that follows covers the transom from the waterline up to the gunwale.
        VehicleGeometryHelper.addTri(consumer, m, 
                sternX, sternKeelY, 0,
                sternX, waterlineY, -sternChineWidth,
                sternX, gunwaleY, -sternWidth,
                hull, packedLight, 1, 0, 0); // Right bottom triangle of stern
        VehicleGeometryHelper.addTri(consumer, m, 
                sternX, waterlineY, sternChineWidth,
                sternX, sternKeelY, 0,
                sternX, gunwaleY, sternWidth,
                hull, packedLight, 1, 0, 0); // Left bottom triangle of stern
        
        // Stern rectangle - the transom face - outward facing
        VehicleGeometryHelper.addQuad(consumer, m,
                sternX, waterlineY, -sternChineWidth,
                sternX, waterlineY, sternChineWidth,
                sternX, gunwaleY, sternWidth,
                sternX, gunwaleY, -sternWidth,
                hull, packedLight, 1, 0, 0);
        
        // Gunwale edges (top of sides) - outward facing
        VehicleGeometryHelper.addQuad(consumer, m,
                sternX, gunwaleY, -sternWidth, sternX, gunwaleY, sternWidth,
                sternX, gunwaleY + 0.1f, sternWidth, sternX, gunwaleY + 0.1f, -sternWidth,
                hull, packedLight, 1, 0, 0); // Stern cap
        // The top of the stern cap is inset 0.08 in X and Z, matching the depth of the gunwale
        // caps along the sides.
        VehicleGeometryHelper.addQuad(consumer, m,
                sternX, gunwaleY + 0.1f, -sternWidth, sternX, gunwaleY + 0.1f, sternWidth,
                sternX - 0.08f, gunwaleY + 0.1f, sternWidth - 0.08f, sternX - 0.08f, gunwaleY + 0.1f, -sternWidth + 0.08f,
                hull, packedLight, 0, 1, 0); // Stern top cap thickness facing up
        
        // The band reuses the 0.1 cap height, so it covers y 0.8 to 0.9 with the stripe sprite,
        // drawn as outer, top and inner faces for each side over four loops.
        float stripeH = 0.1f;

        // Stripe right (-Z) outer face and top
        for (int i = 0; i < hullSegments; i++) {
            // The stripe loops rebuild x and w with the same spacing and 2% taper as the hull
            // loop, without chine or keel, so the band follows the gunwale line; any change to
            // those formulas has to be copied into all five loops.
            float x1 = bowStartX + i * segmentLen;
            float x2 = bowStartX + (i + 1) * segmentLen;
            float w1 = halfWidth * (1.0f - i * 0.02f);
            float w2 = halfWidth * (1.0f - (i+1) * 0.02f);
            
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, gunwaleY, -w1, x2, gunwaleY, -w2, 
                    x2, gunwaleY + stripeH, -w2, x1, gunwaleY + stripeH, -w1,
                    stripe, packedLight, 0, 0, -1);
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, gunwaleY + stripeH, -w1, x2, gunwaleY + stripeH, -w2,
                    x2, gunwaleY + stripeH, -w2 + 0.08f, x1, gunwaleY + stripeH, -w1 + 0.08f,
                    stripe, packedLight, 0, 1, 0);
        }

        // Stripe right (-Z) inner face
        for (int i = 0; i < hullSegments; i++) {
            float x1 = bowStartX + i * segmentLen;
            float x2 = bowStartX + (i + 1) * segmentLen;
            float w1 = halfWidth * (1.0f - i * 0.02f);
            float w2 = halfWidth * (1.0f - (i+1) * 0.02f);
            // The inner face sits 0.08 inside the outer face, which gives the band its thickness,
            // and its normal points toward the centreline.
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, gunwaleY, -w2 + 0.08f, x1, gunwaleY, -w1 + 0.08f,
                    x1, gunwaleY + stripeH, -w1 + 0.08f, x2, gunwaleY + stripeH, -w2 + 0.08f,
                    stripe, packedLight, 0, 0, 1);
        }

        // Stripe left (+Z) outer face and top
        for (int i = 0; i < hullSegments; i++) {
            float x1 = bowStartX + i * segmentLen;
            float x2 = bowStartX + (i + 1) * segmentLen;
            float w1 = halfWidth * (1.0f - i * 0.02f);
            float w2 = halfWidth * (1.0f - (i+1) * 0.02f);
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, gunwaleY, w2, x1, gunwaleY, w1,
                    x1, gunwaleY + stripeH, w1, x2, gunwaleY + stripeH, w2,
                    stripe, packedLight, 0, 0, 1);
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, gunwaleY + stripeH, w2, x1, gunwaleY + stripeH, w1,
                    x1, gunwaleY + stripeH, w1 - 0.08f, x2, gunwaleY + stripeH, w2 - 0.08f,
                    stripe, packedLight, 0, 1, 0);
        }

        // Stripe left (+Z) inner face
        for (int i = 0; i < hullSegments; i++) {
            float x1 = bowStartX + i * segmentLen;
            float x2 = bowStartX + (i + 1) * segmentLen;
            float w1 = halfWidth * (1.0f - i * 0.02f);
            float w2 = halfWidth * (1.0f - (i+1) * 0.02f);
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, gunwaleY, w1 - 0.08f, x2, gunwaleY, w2 - 0.08f,
                    x2, gunwaleY + stripeH, w2 - 0.08f, x1, gunwaleY + stripeH, w1 - 0.08f,
                    stripe, packedLight, 0, 0, -1);
        }

        // ==== INTERIOR FLOOR ====
        // The floor of the boat cavity - raised from the V-bottom
        float innerWidth = halfWidth - 0.12f;
        // With keelY -0.25 the floor centreline is at y -0.1 and rises 0.15 to y 0.05 at its
        // edges, a shallower V inside the hull bottom; innerWidth is 1.15 - 0.12 = 1.03 and
        // floorHalfWidth is 0.515.
        float floorY = keelY + 0.15f;  // Position above the V-bottom
        float innerBowX = bowStartX + 0.3f;
        // The cavity spans x -2.2 to 2.3, starting 0.3 behind the first station and ending 0.5
        // ahead of the transom.
        float innerSternX = sternX - 0.5f;
        float floorHalfWidth = innerWidth * 0.5f;
        
        // Floor surface
        VehicleGeometryHelper.addQuad(consumer, m,
                innerBowX, floorY, 0, innerSternX, floorY, 0,
                innerSternX, floorY + 0.15f, -floorHalfWidth, innerBowX, floorY + 0.15f, -floorHalfWidth,
                hull, packedLight, 0, 0.8f, -0.5f); // Left side of floor
        VehicleGeometryHelper.addQuad(consumer, m,
                innerSternX, floorY, 0, innerBowX, floorY, 0,
                innerBowX, floorY + 0.15f, floorHalfWidth, innerSternX, floorY + 0.15f, floorHalfWidth,
                hull, packedLight, 0, 0.8f, 0.5f); // Right side of floor
        
        // Inner sides of cavity
        VehicleGeometryHelper.addQuad(consumer, m,
                innerBowX, floorY + 0.15f, -floorHalfWidth, innerBowX, gunwaleY, -innerWidth + 0.1f,
                innerSternX, gunwaleY, -innerWidth + 0.1f, innerSternX, floorY + 0.15f, -floorHalfWidth,
                hull, packedLight, 0, 0, 1);
        // The inner walls slope from the floor edge at ±0.515 up to ±(innerWidth - 0.1) = ±0.93 at
        // gunwale height, with normals pointing into the cavity.
        VehicleGeometryHelper.addQuad(consumer, m,
                innerSternX, floorY + 0.15f, floorHalfWidth, innerSternX, gunwaleY, innerWidth - 0.1f,
                innerBowX, gunwaleY, innerWidth - 0.1f, innerBowX, floorY + 0.15f, floorHalfWidth,
                hull, packedLight, 0, 0, -1);
        
        // Bow interior wall with triangles
        VehicleGeometryHelper.addTri(consumer, m,
                innerBowX, floorY, 0,
                innerBowX, floorY + 0.15f, -floorHalfWidth,
                innerBowX, gunwaleY, -innerWidth + 0.1f,
                hull, packedLight, -1, 0, 0);
        // Each end wall is two triangles filling the V notch between the floor centre and the
        // floor edges, plus a quad from the floor edges up to the gunwale; the bow wall faces -X
        // and the stern wall +X.
        VehicleGeometryHelper.addTri(consumer, m,
                innerBowX, floorY + 0.15f, floorHalfWidth,
                innerBowX, floorY, 0,
                innerBowX, gunwaleY, innerWidth - 0.1f,
                hull, packedLight, -1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, m,
                innerBowX, gunwaleY, -innerWidth + 0.1f,
                innerBowX, floorY + 0.15f, -floorHalfWidth,
                innerBowX, floorY + 0.15f, floorHalfWidth,
                innerBowX, gunwaleY, innerWidth - 0.1f,
                hull, packedLight, -1, 0, 0);
        
        // Stern interior wall with triangles
        VehicleGeometryHelper.addTri(consumer, m,
                innerSternX, floorY + 0.15f, -floorHalfWidth,
                innerSternX, floorY, 0,
                innerSternX, gunwaleY, -innerWidth + 0.1f,
                hull, packedLight, 1, 0, 0);
        VehicleGeometryHelper.addTri(consumer, m,
                innerSternX, floorY, 0,
                innerSternX, floorY + 0.15f, floorHalfWidth,
                innerSternX, gunwaleY, innerWidth - 0.1f,
                hull, packedLight, 1, 0, 0);
        VehicleGeometryHelper.addQuad(consumer, m,
                innerSternX, floorY + 0.15f, -floorHalfWidth,
                innerSternX, gunwaleY, -innerWidth + 0.1f,
                innerSternX, gunwaleY, innerWidth - 0.1f,
                innerSternX, floorY + 0.15f, floorHalfWidth,
                hull, packedLight, 1, 0, 0);
    }

    /**
     * Lays the wooden deck: a flat box for the main area, a pointed bow plate and a bridging plate
     * made of triangles and quads, and sloped edge strips that climb to the gunwale caps. Its
     * constants repeat those in renderCompleteHull and must be kept equal to them by hand.
     */
    private void renderDeck(PoseStack poseStack, VertexConsumer consumer,
                            TextureAtlasSprite oak, TextureAtlasSprite darkOak, int packedLight) {
        // Main deck
        float deckY = 0.75f;
        // Same hull numbers as in renderCompleteHull; they are not shared, so a change to the hull
        // outline needs a matching change here.
        float bowTipX = -3.8f;
        float bowStartX = -2.5f;
        float halfWidth = 1.15f;
        float gunwaleY = 0.8f;
        float sternX = 2.8f;
        
        // Main deck base - wide center section (walkable)
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.0f, deckY, -0.95f, 4.3f, 0.06f, 1.9f, oak, packedLight);
        
        // Bow deck (pointed front section) with triangulated edges
        Matrix4f m = poseStack.last().pose();
        // The main box covers x -2.0 to 2.3 and z ±0.95 from deckY up 0.06. Forward of it, this
        // bow plate runs from the tip at x -3.8 to x -2.5 at half-width 1.15 * 0.6 = 0.69, with a
        // dark oak underside 0.06 lower and two sloped side faces.
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, deckY, 0, bowStartX, deckY, -halfWidth * 0.6f, bowStartX, deckY, halfWidth * 0.6f,
               oak, packedLight, 0, 1, 0); // Deck facing up
        VehicleGeometryHelper.addTri(consumer, m, bowTipX, deckY - 0.06f, 0, bowStartX, deckY - 0.06f, halfWidth * 0.6f,
               bowStartX, deckY - 0.06f, -halfWidth * 0.6f, darkOak, packedLight, 0, -1, 0); // Bottom facing down
        VehicleGeometryHelper.addQuad(consumer, m, bowTipX, deckY, 0, bowTipX, deckY - 0.06f, 0, bowStartX, deckY - 0.06f, -halfWidth * 0.6f,
                bowStartX, deckY, -halfWidth * 0.6f, oak, packedLight, -0.5f, 0, -0.8f); // Left side
        VehicleGeometryHelper.addQuad(consumer, m, bowTipX, deckY - 0.06f, 0, bowTipX, deckY, 0, bowStartX, deckY, halfWidth * 0.6f,
                bowStartX, deckY - 0.06f, halfWidth * 0.6f, oak, packedLight, -0.5f, 0, 0.8f); // Right side
        
        // Middle deck section
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, deckY, -halfWidth * 0.6f, bowStartX, deckY, halfWidth * 0.6f,
                -2.0f, deckY, 0.95f, -2.0f, deckY, -0.95f, oak, packedLight, 0, 1, 0); // Deck facing up
        // The bridging plate widens from ±0.69 at x -2.5 to ±0.95 at x -2.0, where it meets the
        // edge of the main box; its underside lists the corners in reverse order and faces down.
        VehicleGeometryHelper.addQuad(consumer, m, bowStartX, deckY - 0.06f, halfWidth * 0.6f, bowStartX, deckY - 0.06f, -halfWidth * 0.6f,
                -2.0f, deckY - 0.06f, -0.95f, -2.0f, deckY - 0.06f, 0.95f, darkOak, packedLight, 0, -1, 0); // Bottom facing down
        
        // Deck edges on both sides (curved)
        for (int i = 0; i < 8; i++) {
            // Edge strips use 8 steps of (2.3 + 2.5) / 8 = 0.6 from x -2.5 to 2.3, not the hull's
            // 0.6625, while the width still follows the hull's 2% per-index taper. Each strip
            // climbs from deck level at w - 0.1 to the gunwale cap's inner edge at w - 0.08,
            // gunwaleY + 0.1.
            float x1 = bowStartX + i * (sternX - 0.5f - bowStartX) / 8;
            float x2 = bowStartX + (i + 1) * (sternX - 0.5f - bowStartX) / 8;
            float w1 = halfWidth * (1.0f - i * 0.02f);
            float w2 = halfWidth * (1.0f - (i+1) * 0.02f);
            
            // Left side (-Z)
            VehicleGeometryHelper.addQuad(consumer, m,
                    x1, deckY, -w1 + 0.1f, x2, deckY, -w2 + 0.1f,
                    x2, gunwaleY + 0.1f, -w2 + 0.08f, x1, gunwaleY + 0.1f, -w1 + 0.08f,
                    oak, packedLight, 0, 0.5f, -0.5f);
            
            // Right side (+Z)
            VehicleGeometryHelper.addQuad(consumer, m,
                    x2, deckY, w2 - 0.1f, x1, deckY, w1 - 0.1f,
                    x1, gunwaleY + 0.1f, w1 - 0.08f, x2, gunwaleY + 0.1f, w2 - 0.08f,
                    oak, packedLight, 0, 0.5f, 0.5f);
        }
    }

    /**
     * Builds the helm around x -1.2, just aft of the bridging plate: a console block, a framed
     * windshield, a visor, a tilted wheel and column, a gauge block and a throttle lever. Boxes
     * are placed straight in model space; the windshield arc, wheel and column each get their own
     * push and pop because they need a local translate or rotation.
     */
    private void renderCabin(PoseStack poseStack, VertexConsumer consumer,
                             TextureAtlasSprite console, TextureAtlasSprite frame, TextureAtlasSprite glass,
                             TextureAtlasSprite roof, TextureAtlasSprite black, TextureAtlasSprite gray,
                             int packedLight) {
        float deckY = 0.75f;
        float cabinX = -1.2f;
        
        // Instrument panel
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX, deckY + 0.06f, -0.45f, 0.5f, 0.4f, 0.9f, console, packedLight);
        
        // Windshield frame
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX - 0.05f, deckY + 0.06f, -0.52f, 0.06f, 0.75f, 0.06f, frame, packedLight);
        // The posts sit at z -0.52 and 0.46 with width 0.06, and the top bar starts at deckY +
        // 0.75 and spans 1.04 from -0.52, so the three boxes frame z -0.52 to 0.52 up to y 1.56.
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX - 0.05f, deckY + 0.06f, 0.46f, 0.06f, 0.75f, 0.06f, frame, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX - 0.05f, deckY + 0.75f, -0.52f, 0.06f, 0.06f, 1.04f, frame, packedLight);
        
        // Windshield glass - 6-segment arc
        poseStack.pushPose();
        // Turning 90 degrees about +Y carries the local X axis onto the boat's -Z axis, so an arc
        // built along X spans the boat's width between the posts.
        poseStack.translate(cabinX - 0.02f, deckY + 0.15f, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(90));
        VehicleGeometryHelper.renderArcX(poseStack, consumer, 6, 2.5f, 1.35f, 1.79f, -0.5f, 0.5f, glass, packedLight);
        poseStack.popPose();
        
        // Roof visor
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX - 0.1f, deckY + 0.78f, -0.55f, 0.4f, 0.04f, 1.1f, roof, packedLight);
        
        // Steering wheel
        poseStack.pushPose();
        // The wheel is built flat in its own XZ plane around the origin; this translate places it
        // above the console and the -15-degree roll about Z tilts that plane.
        poseStack.translate(cabinX + 0.35f, deckY + 0.52f, 0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15)); // Tilt the whole wheel assembly
        renderSteeringWheel(poseStack, consumer, 0.12f, black, gray, packedLight);
        poseStack.popPose();
        
        // Steering column
        poseStack.pushPose();
        // The column gets the same -15-degree roll as the wheel so the two stay parallel; its box
        // starts at the translated origin.
        poseStack.translate(cabinX + 0.25f, deckY + 0.25f, -0.02f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15));
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.05f, 0.3f, 0.04f, frame, packedLight);
        poseStack.popPose();
        
        // Console / gauge cluster
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX + 0.02f, deckY + 0.35f, -0.35f, 0.35f, 0.18f, 0.7f, black, packedLight);
        
        // Throttle lever
        VehicleGeometryHelper.renderBox(poseStack, consumer, cabinX + 0.3f, deckY + 0.06f, 0.3f, 0.08f, 0.25f, 0.06f, frame, packedLight);
    }

    /**
     * Places two identical bucket seats side by side ahead of a bench. Each bucket seat is drawn
     * at its own origin, so the translate picks its corner, and the push and pop keep that offset
     * from reaching the bench boxes.
     */
    private void renderSeats(PoseStack poseStack, VertexConsumer consumer,
                             TextureAtlasSprite base, TextureAtlasSprite cushion, int packedLight) {
        float deckY = 0.75f;
        
        // Driver seat (left front) — bucket seat
        poseStack.pushPose();
        // The seats start at z -0.35 and 0.15 with depth 0.45, so they span -0.35 to 0.10 and 0.15
        // to 0.60 with a 0.05 gap; y deckY + 0.06 is the top of the 0.06-thick deck box.
        poseStack.translate(-0.55f, deckY + 0.06f, -0.35f);
        renderBucketSeat(poseStack, consumer, base, cushion, packedLight);
        poseStack.popPose();
        
        // Passenger seat (right front) — bucket seat
        poseStack.pushPose();
        poseStack.translate(-0.55f, deckY + 0.06f, 0.15f);
        renderBucketSeat(poseStack, consumer, base, cushion, packedLight);
        poseStack.popPose();
        
        // Rear bench seat
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.4f, deckY + 0.06f, -0.65f, 1.0f, 0.32f, 1.3f, base, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.45f, deckY + 0.14f, -0.55f, 0.9f, 0.14f, 1.1f, cushion, packedLight);
        
        // Bench seat back
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.25f, deckY + 0.06f, -0.6f, 0.12f, 0.5f, 1.2f, base, packedLight);
        // The back is a 0.12-thick slab at x 1.25 to 1.37, inside the rear of the bench that runs
        // from x 0.4 to 1.4, with a thinner cushion slab starting 0.03 further forward.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 1.22f, deckY + 0.2f, -0.52f, 0.08f, 0.35f, 1.04f, cushion, packedLight);
    }

    /**
     * Draws a covered engine box at x 2.0 to 2.7 behind the bench, with two thin vent plates on
     * top, one on each side of the centreline at z -0.65 to -0.4 and 0.4 to 0.65.
     */
    private void renderEngineArea(PoseStack poseStack, VertexConsumer consumer,
                                  TextureAtlasSprite cover, TextureAtlasSprite vent, int packedLight) {
        // Rear engine compartment
        float deckY = 0.75f;
        // The cover runs from y 0.81 to 1.26; the vents start at deckY + 0.48 = 1.23 and are 0.04
        // thick, so they stand 0.01 above its top.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.0f, deckY + 0.06f, -0.8f, 0.7f, 0.45f, 1.6f, cover, packedLight);
        // Top vents
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.1f, deckY + 0.48f, -0.65f, 0.5f, 0.04f, 0.25f, vent, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.1f, deckY + 0.48f, 0.4f, 0.5f, 0.04f, 0.25f, vent, packedLight);
    }

    /**
     * Builds the fixed parts of the outboard motor just past the transom (motorX 2.85 against
     * sternX 2.8): a housing block, a tapered cowling, shaft and lower-unit boxes reaching below
     * the waterline, and a gear case cylinder. The spinning propeller is drawn separately by
     * renderPropeller.
     */
    private void renderOutboardMotorHousing(PoseStack poseStack, VertexConsumer consumer,
                                    TextureAtlasSprite housing, TextureAtlasSprite metal, 
                                    TextureAtlasSprite prop, int packedLight) {
            // motorX and motorY are repeated in renderPropeller; both copies must change together
            // or the propeller would no longer sit at the gear case.
            float motorX = 2.85f;
            float motorY = 0.10f;
        // Main motor housing block
        VehicleGeometryHelper.renderBox(poseStack, consumer, motorX, motorY + 0.15f, -0.25f,
                  0.4f, 0.6f, 0.5f, housing, packedLight);
        
        // Motor cowling/hood - tapered cylinder
        poseStack.pushPose();
        // The cowling is centred 0.2 into the 0.4-long housing along X and at y 0.78, near the
        // housing top at 0.85.
        poseStack.translate(motorX + 0.2f, motorY + 0.68f, 0);
        VehicleGeometryHelper.renderTaperedCylinderXCapped(poseStack, consumer, 8,  0.22f, 0.16f, 0.30f, housing, packedLight);
        poseStack.popPose();
        
        // Drive shaft housing
        VehicleGeometryHelper.renderBox(poseStack, consumer, motorX + 0.1f, motorY - 0.35f, -0.12f, 
                  0.2f, 0.5f, 0.24f, metal, packedLight);
        // Lower unit
        VehicleGeometryHelper.renderBox(poseStack, consumer, motorX + 0.12f, motorY - 0.35f, -0.06f, 
                  0.16f, 0.5f, 0.12f, metal, packedLight);
        
        // Gear case — 8-sided cylinder
        poseStack.pushPose();
        // The gear case is centred at x 3.30, y -0.26; renderPropeller puts the propeller hub at x
        // 3.28 at the same height on the centreline.
        poseStack.translate(motorX + 0.45f, motorY - 0.36f, 0);
        VehicleGeometryHelper.renderCylinderXCapped(poseStack, consumer, 8, 0.04f, 0.20f, metal, packedLight);
        poseStack.popPose();
    }

    /**
     * Draws a three-blade propeller straight to the consumer on every frame, outside the cached
     * mesh, so its angle can change. The whole assembly spins about X by propRotation, and each
     * blade is turned a further 0, 120 or 240 degrees about the same axis.
     */
    private void renderPropeller(PoseStack poseStack, VertexConsumer consumer, float propRotation, TextureAtlasSprite prop, int packedLight) {
        float motorX = 2.85f;
            float motorY = 0.10f;
        poseStack.pushPose();
        // Same motor origin as renderOutboardMotorHousing: x 2.85 + 0.43 = 3.28, y 0.10 - 0.36 =
        // -0.26.
        poseStack.translate(motorX + 0.43f, motorY - 0.36f, 0);
        poseStack.mulPose(Axis.XP.rotationDegrees(propRotation));
        
        // 3-blade propeller
        Matrix4f m = poseStack.last().pose();
        // The matrix read above is replaced inside the loop; each blade has to read the pose again
        // after its own rotation, or all three would be drawn on top of each other.
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotationDegrees(i * 120));
            
            // Tapered blade profile
            m = poseStack.last().pose();
            // A blade lies in the plane x = 0 and runs 0.25 along local +Y, narrowing from a
            // half-width of 0.025 at the hub to 0.015 at the tip.
            float bladeRoot = 0.025f;
            float bladeTip = 0.015f;
            float bladeLen = 0.25f;
            // Main blade body
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    0, 0, -bladeRoot, 0, bladeLen, -bladeTip, 0, bladeLen, bladeTip, 0, 0, bladeRoot,
                    150, 150, 150, 255, prop, packedLight, 1, 0, 0);
            // Repeats the first quad with reversed winding and the opposite normal, so each side
            // of the blade carries its own normal.
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    0, 0, bladeRoot, 0, bladeLen, bladeTip, 0, bladeLen, -bladeTip, 0, 0, -bladeRoot,
                    150, 150, 150, 255, prop, packedLight, -1, 0, 0);
            // Blade thickness — double-sided
            float z = 0.008f;
            // The edge strips and the tip cap give the blade 2 * 0.008 = 0.016 of thickness in X;
            // the RGB values 150, 120 and 140 shade faces, edges and cap differently.
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    -z, 0, -bladeRoot, -z, bladeLen, -bladeTip, z, bladeLen, -bladeTip, z, 0, -bladeRoot,
                    120, 120, 120, 255, prop, packedLight, 0, 0, -1);
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    z, 0, bladeRoot, z, bladeLen, bladeTip, -z, bladeLen, bladeTip, -z, 0, bladeRoot,
                    120, 120, 120, 255, prop, packedLight, 0, 0, 1);
            // Cap
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    -z, bladeLen, -bladeTip, -z, bladeLen, bladeTip, z, bladeLen, bladeTip, z, bladeLen, -bladeTip,
                    140, 140, 140, 255, prop, packedLight, 0, 1, 0);
            
            // Pops only this blade's extra rotation, so the next blade starts again from the spun
            // assembly pose.
            poseStack.popPose();
        }
        
        poseStack.popPose();
    }

    /**
     * Adds small fittings in model space: cleats, glowing navigation and stern lights, blue side
     * stripes, side and bow railings with posts, a swim platform and ladder, deck strips, interior
     * ribs, a canopy frame and a bow post. Cylinders are built around their own origin, so each
     * gets a push, translate and pop, while boxes are placed directly.
     */
    private void renderDetails(PoseStack poseStack, VertexConsumer consumer,
                               TextureAtlasSprite iron, TextureAtlasSprite red,
                               TextureAtlasSprite green, TextureAtlasSprite white,
                               TextureAtlasSprite blue, TextureAtlasSprite black,
                               TextureAtlasSprite glass, int packedLight) {
        float deckY = 0.75f;
        
        // ==== BOW DETAILS ====
        // Bow cleat
        renderCleat(poseStack, consumer, -3.5f, deckY + 0.05f, -0.08f, iron, packedLight);
        
        // ==== DECK HARDWARE & DETAILS ====
        // Mooring cleats (stern)
        renderCleat(poseStack, consumer, 2.5f, deckY + 0.05f, -1.0f, iron, packedLight);
        // The stern cleats start at z -1.0 and 0.85 and are 0.08 deep, so they cover -1.0 to -0.92
        // and 0.85 to 0.93.
        renderCleat(poseStack, consumer, 2.5f, deckY + 0.05f, 0.85f, iron, packedLight);
        
        // Port (red) and starboard (green) navigation lights on bow
        VehicleGeometryHelper.renderGlowBox(poseStack, consumer, -3.6f, deckY + 0.1f, -0.95f, 0.08f, 0.1f, 0.08f, 255, 40, 40, 255, packedLight);
        // Glow boxes take raw RGBA instead of a sprite: red (255, 40, 40) at z -0.95 to -0.87 and
        // green (40, 255, 40) at 0.87 to 0.95, mirrored about the centreline.
        VehicleGeometryHelper.renderGlowBox(poseStack, consumer, -3.6f, deckY + 0.1f, 0.87f, 0.08f, 0.1f, 0.08f, 40, 255, 40, 255, packedLight);
        
        // Stern light
        VehicleGeometryHelper.renderGlowBox(poseStack, consumer, 2.75f, deckY + 0.55f, -0.04f, 0.06f, 0.08f, 0.08f, 255, 255, 255, 255, packedLight);
        
        // Racing stripes on hull sides
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.5f, 0.12f, -1.16f, 5.2f, 0.08f, 0.02f, blue, packedLight);
        // The blue strips run 5.2 units from x -2.5 to 2.7 and cover y 0.12 to 0.20, straddling
        // the waterline height of 0.15.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.5f, 0.12f, 1.14f, 5.2f, 0.08f, 0.02f, blue, packedLight);
        
        // Railings - horizontal bars with posts
        float railY = deckY + 0.35f;
        // railY is deckY + 0.35 = 1.10; each side rail starts at x -2.3 and runs 4 units to 1.7.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.3f, railY, -1.12f, 4, 0.025f, 0.025f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -2.3f, railY, 1.1f, 4, 0.025f, 0.025f, iron, packedLight);
        // Railing posts — cylinders
        for (int i = 0; i < 5; i++) {
            // Posts are 0.9 apart at x -2.3, -1.4, -0.5, 0.4 and 1.3, all under the rail. The
            // 0.0125 offsets equal both half the rail's 0.025 thickness and the post radius,
            // putting each post's axis on the bar's centreline, e.g. -1.12 + 0.0125 = -1.1075;
            // from 0.81 a 0.30 post reaches 1.11, inside the rail at 1.10 to 1.125.
            float postX = -2.3f + i * 0.9f;
            poseStack.pushPose();
            poseStack.translate(postX + 0.0125f, deckY + 0.06f, -1.1075f);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.0125f, 0.30f, iron, packedLight);
            poseStack.popPose();
            poseStack.pushPose();
            poseStack.translate(postX + 0.0125f, deckY + 0.06f, 1.1f + 0.0125f);
            VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.0125f, 0.30f, iron, packedLight);
            poseStack.popPose();
        }
        
        // ==== STERN / TRANSOM DETAILS ====
        // Swim platform / step - slightly lowered at stern for boarding
        VehicleGeometryHelper.renderBox(poseStack, consumer, 2.85f, deckY - 0.15f, -0.75f, 0.4f, 0.06f, 1.5f, getSprite(DARK_OAK_PLANKS), packedLight);
        
        // Swim ladder
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.1f, deckY - 0.5f, -0.1f, 0.03f, 0.4f, 0.03f, iron, packedLight);
        // The ladder has two uprights at z -0.1 and 0.1 from y 0.25 to 0.65, joined by two
        // 0.23-long rungs at y 0.35 and 0.50 that span both uprights.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.1f, deckY - 0.5f, 0.1f, 0.03f, 0.4f, 0.03f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.1f, deckY - 0.4f, -0.1f, 0.03f, 0.025f, 0.23f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 3.1f, deckY - 0.25f, -0.1f, 0.03f, 0.025f, 0.23f, iron, packedLight);
        
        // Bow rail posts — cylinders
        poseStack.pushPose();
        // As with the side posts, x -3.3875 is -3.4 + 0.0125, the centre of the 0.025-thick bow
        // rail bar; the posts rise from 0.95 by 0.20 to 1.15 and meet the bar, which starts at
        // 1.13.
        poseStack.translate(-3.3875f, deckY + 0.2f, -0.6875f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.0125f, 0.20f, iron, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-3.3875f, deckY + 0.2f, 0.6925f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.0125f, 0.20f, iron, packedLight);
        poseStack.popPose();
        
        // Bow rail bar
        VehicleGeometryHelper.renderBox(poseStack, consumer, -3.4f, deckY + 0.38f, -0.7f, 0.025f, 0.025f, 1.4f, iron, packedLight);
        
        // Deck grain strips
        for (int i = 0; i < 8; i++) {
            // Eight strips 0.5 apart cover x -2.0 to 1.85, each 0.35 long; the sprite is looked up
            // again on every pass.
            float ridgeX = -2.0f + i * 0.5f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, ridgeX, deckY + 0.005f, -0.7f, 0.35f, 0.008f, 1.4f, getSprite(LIGHT_GRAY), packedLight);
        }
        
        // ==== INTERIOR RIBS ====
        // 5 ribs across the hull interior, widening toward the stern
        float ribY = -0.05f;
        // Ribs sit at x -2, -1, 0, 1 and 2 and widen by 0.05 each, from 1.6 to 1.8, and are
        // centred on z = 0 by starting at -ribWidth / 2.
        for (int i = 0; i < 5; i++) {
            float ribX = -2.0f + i * 1.0f;
            float ribWidth = 1.6f + i * 0.05f;
            VehicleGeometryHelper.renderBox(poseStack, consumer, ribX, ribY, -ribWidth * 0.5f, 0.06f, 0.12f, ribWidth,
                    getSprite(LIGHT_GRAY), packedLight);
        }
        
        // ==== BIMINI TOP (sun canopy) ====
        // Bimini top frame - structural supports
        float biminiY = deckY + 0.65f;
        // Canopy supports — cylinders
        poseStack.pushPose();
        // biminiY is deckY + 0.65 = 1.40; each post starts at the deck top, 0.81, and is biminiY -
        // deckY = 0.65 tall, so it ends at 1.46, exactly where the frame bars at biminiY + 0.06
        // begin.
        poseStack.translate(0.5f, deckY + 0.06f, -1.0f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.018f, biminiY - deckY, iron, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(0.5f, deckY + 0.06f, 1.0f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.018f, biminiY - deckY, iron, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-0.8f, deckY + 0.06f, -1.0f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.018f, biminiY - deckY, iron, packedLight);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(-0.8f, deckY + 0.06f, 1.0f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.018f, biminiY - deckY, iron, packedLight);
        poseStack.popPose();
        // Support arches
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.8f, biminiY + 0.06f, -1.0f, 1.3f, 0.02f, 0.02f, iron, packedLight);
        // Side bars run from x -0.8 for 1.3 to 0.5 and cross bars from z -1.0 for 2.0 to 1.0,
        // joining the tops of the four posts at x -0.8 and 0.5, z ±1.0.
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.8f, biminiY + 0.06f, 1.0f, 1.3f, 0.02f, 0.02f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, -0.8f, biminiY + 0.06f, -1.0f, 0.02f, 0.02f, 2.0f, iron, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, .5f, biminiY + 0.06f, -1.0f, 0.02f, 0.02f, 2.0f, iron, packedLight);
        
        // ==== BOW POST ====
        poseStack.pushPose();
        // A short post of radius 0.03 and height 0.08 at x -3.5, the same x as the bow cleat's
        // start.
        poseStack.translate(-3.5f, deckY + 0.06f, -0.04f);
        VehicleGeometryHelper.renderCylinderYCapped(poseStack, consumer, 6, 0.03f, 0.08f, iron, packedLight);
        poseStack.popPose();
    }

    /**
     * Builds a cleat from three boxes at the given corner: a 0.18 by 0.05 by 0.08 base and two
     * 0.03-wide horns at x + 0.02 and x + 0.13 that stand from y + 0.04 to y + 0.09 and stretch
     * 0.12 in Z, overhanging the base by 0.02 on each side.
     */
    private void renderCleat(PoseStack poseStack, VertexConsumer consumer, float x, float y, float z, 
                             TextureAtlasSprite sprite, int packedLight) {
        // Mooring cleat - horizontal horn cleat
        VehicleGeometryHelper.renderBox(poseStack, consumer, x, y, z, 0.18f, 0.05f, 0.08f, sprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, x + 0.02f, y + 0.04f, z - 0.02f, 0.03f, 0.05f, 0.12f, sprite, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, x + 0.13f, y + 0.04f, z - 0.02f, 0.03f, 0.05f, 0.12f, sprite, packedLight);
    }
    
    /**
     * Draws a wheel flat in its local XZ plane around the origin: a 16-segment ring, three spokes
     * from the centre to the ring's inner edge, and an 8-segment hub disc. Every vertex goes
     * through the m read once, so the caller's translate and tilt decide where it sits; the RGB
     * values tint the given sprites.
     */
    private void renderSteeringWheel(PoseStack poseStack, VertexConsumer consumer, 
                                      float radius, TextureAtlasSprite rim, 
                                      TextureAtlasSprite spoke, int packedLight) {
        Matrix4f m = poseStack.last().pose();
        
        // ==== 3D STEERING WHEEL ====
        // Lies in the XZ plane, thickness along Y
        
        // ---- Outer rim (ring) ----
        int segments = 16;
        // With the radius of 0.12 that renderCabin passes, the inner edge is at 0.102, leaving a
        // rim 0.018 wide and 0.025 thick.
        float ir = radius * 0.85f; // inner radius
        float outerY = 0.025f; // Top surface height
        float innerY = 0.0f;   // Base surface height
        
        // Ring - 16 segments with 4 faces each
        for (int i = 0; i < segments; i++) {
            // next wraps to 0 on the last segment, so the ring closes without a gap; each side
            // face uses the direction at station i as its normal for the whole segment.
            int next = (i + 1) % segments;
            
            // Outer ring points (Z = radius * sin, X = radius * cos)
            float x1 = VehicleGeometryHelper.cos(i, segments) * radius;
            float z1 = VehicleGeometryHelper.sin(i, segments) * radius;
            float x2 = VehicleGeometryHelper.cos(next, segments) * radius;
            float z2 = VehicleGeometryHelper.sin(next, segments) * radius;
            
            // Inner ring points
            float ix1 = VehicleGeometryHelper.cos(i, segments) * ir;
            float iz1 = VehicleGeometryHelper.sin(i, segments) * ir;
            float ix2 = VehicleGeometryHelper.cos(next, segments) * ir;
            float iz2 = VehicleGeometryHelper.sin(next, segments) * ir;
            
            // Top face (outward facing up)
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    ix1, outerY, iz1, x1, outerY, z1, x2, outerY, z2, ix2, outerY, iz2,
                    50, 50, 50, 255, rim, packedLight, 0, 1, 0);
            
            // Bottom face (outward facing down)
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    x1, innerY, z1, ix1, innerY, iz1, ix2, innerY, iz2, x2, innerY, z2,
                    50, 50, 50, 255, rim, packedLight, 0, -1, 0);
            
            // Outer side face (radial outward)
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    x1, innerY, z1, x2, innerY, z2, x2, outerY, z2, x1, outerY, z1,
                    60, 60, 60, 255, rim, packedLight, VehicleGeometryHelper.cos(i, segments), 0, VehicleGeometryHelper.sin(i, segments));
            
            // Inner side face (radial inward)
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    ix2, innerY, iz2, ix1, innerY, iz1, ix1, outerY, iz1, ix2, outerY, iz2,
                    40, 40, 40, 255, rim, packedLight, -VehicleGeometryHelper.cos(i, segments), 0, -VehicleGeometryHelper.sin(i, segments));
        }
        
        // ---- 3 spokes (radiating struts) ----
        int spokeCount = 3;
        // Spokes are 0.024 wide and 0.025 * 0.6 = 0.015 tall, so their tops stay below the rim's
        // top at 0.025.
        float spokeHalfWidth = 0.012f;
        float spokeHeight = outerY * 0.6f; // Lower than rim
        
        for (int i = 0; i < spokeCount; i++) {
            // Spoke angles are 0, 120 and 240 degrees, and each spoke runs from the origin to the
            // inner rim radius in that direction.
            float angle = (float)(i * 2 * Math.PI / spokeCount);
            float sx = (float) Math.cos(angle) * ir; // Ends at the inner rim edge
            float sz = (float) Math.sin(angle) * ir;
            
            // Perpendicular direction for spoke width
            float perpX = (float) -Math.sin(angle) * spokeHalfWidth;
            // (perpX, perpZ) is the spoke direction turned 90 degrees and scaled to the
            // half-width, so adding and subtracting it gives the spoke's two long edges; at angle
            // 0 it is (0, 0.012).
            float perpZ = (float) Math.cos(angle) * spokeHalfWidth;
            
            // Top face of spoke
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    -perpX, spokeHeight, -perpZ,
                    sx - perpX, spokeHeight, sz - perpZ,
                    sx + perpX, spokeHeight, sz + perpZ,
                    perpX, spokeHeight, perpZ,
                    80, 80, 80, 255, spoke, packedLight, 0, 1, 0);
            
            // Bottom face of spoke
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    sx - perpX, 0, sz - perpZ,
                    -perpX, 0, -perpZ,
                    perpX, 0, perpZ,
                    sx + perpX, 0, sz + perpZ,
                    80, 80, 80, 255, spoke, packedLight, 0, -1, 0);
            
            // Side faces of spoke
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    -perpX, 0, -perpZ,
                    sx - perpX, 0, sz - perpZ,
                    sx - perpX, spokeHeight, sz - perpZ,
                    -perpX, spokeHeight, -perpZ,
                    70, 70, 70, 255, spoke, packedLight, -perpZ, 0, perpX);
            VehicleGeometryHelper.addColorQuad(consumer, m,
                    sx + perpX, 0, sz + perpZ,
                    perpX, 0, perpZ,
                    perpX, spokeHeight, perpZ,
                    sx + perpX, spokeHeight, sz + perpZ,
                    70, 70, 70, 255, spoke, packedLight, perpZ, 0, -perpX);
        }
        
        // ---- Central hub (disc) ----
        float hubRadius = 0.025f;
        // The hub is an 8-segment fan of radius 0.025, drawn at the spokes' top height and at y 0,
        // covering the point where the three spokes meet.
        int hubSegs = 8;
        
        for (int i = 0; i < hubSegs; i++) {
            int next = (i + 1) % hubSegs;
            float hx1 = VehicleGeometryHelper.cos(i, hubSegs) * hubRadius;
            float hz1 = VehicleGeometryHelper.sin(i, hubSegs) * hubRadius;
            float hx2 = VehicleGeometryHelper.cos(next, hubSegs) * hubRadius;
            float hz2 = VehicleGeometryHelper.sin(next, hubSegs) * hubRadius;
            
            // Top fan
            VehicleGeometryHelper.addColorTri(consumer, m, 0, spokeHeight, 0, hx1, spokeHeight, hz1, hx2, spokeHeight, hz2,
                    60, 60, 60, 255, spoke, packedLight, 0, 1, 0);
            // Bottom fan
            VehicleGeometryHelper.addColorTri(consumer, m, 0, 0, 0, hx2, 0, hz2, hx1, 0, hz1,
                    60, 60, 60, 255, spoke, packedLight, 0, -1, 0);
        }
    }

    /**
     * Draws one seat at the current origin from four boxes: a 0.50 by 0.08 by 0.45 base, a cushion
     * inset 0.02 on each side, and a 0.6-tall block with its padding at the +X end. +X is toward
     * the stern, so the tall block stands behind an occupant facing the bow.
     */
    private void renderBucketSeat(PoseStack poseStack, VertexConsumer consumer, 
                                   TextureAtlasSprite base, TextureAtlasSprite cushion, int packedLight) {
        // Bucket seat with one side higher
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0, 0, 0, 0.50f, 0.08f, 0.45f, base, packedLight);
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.02f, 0.08f, 0.02f, 0.46f, 0.18f, 0.41f, cushion, packedLight);
        // Higher side bolster
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.38f, 0.08f, 0.02f, 0.1f, 0.6f, 0.41f, base, packedLight);
        // The padding slab covers x 0.33 to 0.40, standing 0.05 in front of the tall block, which
        // starts at 0.38.
        VehicleGeometryHelper.renderBox(poseStack, consumer, 0.33f, 0.18f, 0.05f, 0.07f, 0.45f, 0.35f, cushion, packedLight);
    }

    /**
     * Thin wrapper over SpriteCache; every sprite this renderer uses passes through here,
     * including the repeated lookups in renderDetails and renderSpeedboat.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }

    @Override
    public ResourceLocation getTextureLocation(WaterVehicleEntity entity) {
        // The render type in renderSpeedboat binds this same atlas, so the sprite UVs of every
        // part resolve against it.
        return InventoryMenu.BLOCK_ATLAS; // All parts use block atlas sprites
    }
}
