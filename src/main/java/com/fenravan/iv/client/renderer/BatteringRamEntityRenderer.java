/*
 * Draws a wheeled battering ram entirely from hand-built geometry, writing quads straight into the
 * block atlas with the vanilla block sprites named by the constants below. render turns the pose
 * by the entity yaw. It converts the entity's ram phase and phase progress into a log offset along
 * local X and a chain swing value, then calls one builder per part. The log, its iron tip and the
 * lower ends of the chains all take that same offset, so they move as one. All vertex writing goes
 * through three primitives: an axis-aligned textured box, a tapered many-sided log and a
 * square-section wire tube used for chain links. Local X is the ram's length axis, and the
 * striking end points toward negative X.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the Battering Ram entity.
 * Oak wood frame, spruce roof, hexagon wheels and a tapered dark oak log ram with an iron tip.
 */
public class BatteringRamEntityRenderer extends EntityRenderer<BatteringRamEntity> {

    /**
     * Only getTextureLocation returns this. The drawn parts sample the block atlas through the
     * sprite names below instead.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/entity/battering_ram.png");
    
    // Minecraft block textures for realistic rendering
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    /**
     * These are atlas sprite names of the form block/..., not texture file paths. getSprite passes
     * each one to SpriteCache.get, and the builders read the U/V bounds of the sprite it returns.
     */
    private static final ResourceLocation SPRUCE_PLANKS = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation DARK_OAK_LOG = ResourceLocation.withDefaultNamespace("block/dark_oak_log");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation CHAIN_TEXTURE = ResourceLocation.withDefaultNamespace("block/chain");
    
    // Chain link dimensions
    private static final float CHAIN_LINK_LENGTH = 0.18f;  // Length of each chain link
    /**
     * Radius of the wire tube. renderTubeSegment also uses it to set the V share of the sprite
     * each tube samples: 0.02 · 8 = 0.16 of the sprite height.
     */
    private static final float CHAIN_LINK_RADIUS = 0.02f;  // Thickness of the chain wire
    /**
     * Half of this, 0.05, is the radius of each link's rounded ends. That leaves a straight run of
     * 0.09 − 0.05 = 0.04 on each half of the 0.18-long link.
     */
    private static final float CHAIN_LINK_WIDTH = 0.10f;   // Width of the chain link

    public BatteringRamEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(BatteringRamEntity entity, float entityYaw, float partialTick, 
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // The base-class render runs before this renderer pushes its own pose, so it sees the
        // caller's pose stack unchanged.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        poseStack.pushPose();
        // Rotating by the negated yaw makes local X, the ram's length axis, follow the entity's
        // facing. Every part below is built in this rotated frame.
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw));

        // Animation parameters
        float ramOffset = 0f;
        // ramOffset slides the log, the tip and the lower chain ends along local X: positive pulls
        // them back, negative drives them toward the -X striking end. chainSwing only changes how
        // far the chains sag. Both stay 0 when the entity is not ramming or the phase is outside 1
        // to 3.
        float chainSwing = 0f;
        
        if (entity.isRamming()) {
            int phase = entity.getRamPhase();
            // The cases below are written for progress running from 0 to 1 inside each phase.
            float phaseProgress = entity.getPhaseProgress(partialTick);
            
            switch (phase) {
                case 1: // Extend - ram pulls back
                    // Linear draw-back. Over the phase, offset goes 0 → 0.8 and swing goes 0 → 15.
                    ramOffset = phaseProgress * 0.8f;
                    chainSwing = phaseProgress * 15f;
                    break;
                case 2: // Swing - ram swings forward fast
                    // Squaring the progress makes the swing start slowly and speed up. It starts
                    // at 0.8/15, where phase 1 ended. At progress 0.5, eased is 0.25, giving
                    // offset 0.8 − 0.45 = 0.35 and swing 3.75. At progress 1 it gives offset −1
                    // and swing −30, so the log ends one unit past rest toward -X.
                    float eased = phaseProgress * phaseProgress;
                    ramOffset = 0.8f - eased * 1.8f;
                    chainSwing = 15f - eased * 45f;
                    break;
                case 3: // Impact - ram settles back slightly
                    // The sine arc goes 0 → 1 → 0. Offset runs −1 → −0.7 → −1 and swing runs −30 →
                    // −20 → −30, so the phase starts and finishes where phase 2 stopped.
                    float settle = (float)Math.sin(phaseProgress * Math.PI);
                    ramOffset = -1f + settle * 0.3f;
                    chainSwing = -30f + settle * 10f;
                    break;
            }
        }

        // Render all parts
        renderFrame(poseStack, buffer, packedLight);
        renderWheels(poseStack, buffer, packedLight);
        renderRoofCover(poseStack, buffer, packedLight);
        // These three parts receive the same ramOffset, which keeps the log, the chain bottoms and
        // the tip lined up. Frame, wheels and roof never move relative to the entity.
        renderRammingLog(poseStack, buffer, packedLight, ramOffset);
        renderChains(poseStack, buffer, packedLight, ramOffset, chainSwing);
        renderIronTip(poseStack, buffer, packedLight, ramOffset);

        // This pop balances the push at the top of render. Without it the yaw rotation would stay
        // applied to whatever the caller draws next.
        poseStack.popPose();
    }

    /**
     * Renders the main frame using oak planks
     */
    private void renderFrame(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        TextureAtlasSprite sprite = getSprite(OAK_PLANKS);
        // Each part asks for an entityCutout buffer over the block atlas. That lets vanilla block
        // sprites such as planks, logs, iron and chain all be drawn through the same render type.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        // Main frame dimensions
        float frameL = 3.5f;  // length
        float frameH = 2.0f;  // height
        float frameW = 1.8f;  // width
        float t = 0.15f;      // thickness of timber

        poseStack.pushPose();
        // With L 3.5 and W 1.8, this shift centres the frame on the entity. It spans x −1.75 to
        // 1.75, z −0.9 to 0.9 and y 0.4 to 2.4 in the yawed frame, and t is the cross-section of
        // every timber.
        poseStack.translate(-frameL / 2, 0.4f, -frameW / 2);

        // === CORNER POSTS ===
        renderTexturedBox(poseStack, consumer, sprite, 0, 0, 0, t, frameH, t, packedLight);
        // Posts sit at x ∈ {0, L − t} and z ∈ {0, W − t}, so all four lie fully inside the
        // footprint.
        renderTexturedBox(poseStack, consumer, sprite, frameL - t, 0, 0, t, frameH, t, packedLight);
        renderTexturedBox(poseStack, consumer, sprite, 0, 0, frameW - t, t, frameH, t, packedLight);
        renderTexturedBox(poseStack, consumer, sprite, frameL - t, 0, frameW - t, t, frameH, t, packedLight);

        // === TOP CROSS BEAMS ===
        renderTexturedBox(poseStack, consumer, sprite, 0, frameH - t, 0, frameL, t, t, packedLight);
        // The top beams start at frameH − t, so their upper faces line up with the post tops. Two
        // long beams run along X and two short ones along Z, and they overlap the posts at the
        // corners.
        renderTexturedBox(poseStack, consumer, sprite, 0, frameH - t, frameW - t, frameL, t, t, packedLight);
        renderTexturedBox(poseStack, consumer, sprite, 0, frameH - t, 0, t, t, frameW, packedLight);
        renderTexturedBox(poseStack, consumer, sprite, frameL - t, frameH - t, 0, t, t, frameW, packedLight);

        // === MIDDLE VERTICAL SUPPORTS ===
        float midX = frameL / 2 - t / 2;
        // midX = 1.75 − 0.075 = 1.675, which centres the 0.15 post on the frame's midline at x
        // 1.75. Posts are added only on the two long sides.
        renderTexturedBox(poseStack, consumer, sprite, midX, 0, 0, t, frameH, t, packedLight);
        renderTexturedBox(poseStack, consumer, sprite, midX, 0, frameW - t, t, frameH, t, packedLight);

        poseStack.popPose();
    }

    /**
     * Renders wheels using hexagon shapes with Minecraft block textures
     * - Stripped oak log for the center hub
     * - Dark oak planks for spokes
     * - Gray concrete for the axle and outer rim
     * - Iron block for the rim vertices
     */
    private void renderWheels(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Both axle assemblies share this one consumer.
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        
        // Left wheel assembly
        renderAxleWithWheels(poseStack, consumer, packedLight, -1.2f);
        
        // Right wheel assembly  
        renderAxleWithWheels(poseStack, consumer, packedLight, 1.2f);
    }
    
    /**
     * Draws one axle crossing the frame along Z at xPos, with a hexagon wheel at each end. With
     * xPos at ±1.2, the axles sit 0.55 inside the frame ends at ±1.75.
     */
    private void renderAxleWithWheels(PoseStack poseStack, VertexConsumer consumer, int packedLight, float xPos) {
        // Smooth gray concrete for the axle bar
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        // This must match renderFrame's width of 1.8, or the wheels no longer sit at the frame
        // sides.
        float frameW = 1.8f;
        float axleY = 0.35f;
        float axleThickness = 0.125f;
        
        // Axle bar connecting both wheels
        poseStack.pushPose();
        // Centres the 0.125 square section on (xPos, 0.35) and starts it 0.05 outside the frame.
        // The 1.9-long bar then runs from z −0.95 to 0.95, just past the wheels at ±0.9.
        poseStack.translate(xPos - axleThickness/2, axleY - axleThickness/2, -frameW/2 - 0.05f);
        renderTexturedBox(poseStack, consumer, graySprite, 0, 0, 0, axleThickness, axleThickness, frameW + 0.1f, packedLight);
        poseStack.popPose();
        
        // Two hexagon wheels, one on each side of the frame
        float[] wheelZ = {-frameW/2, frameW/2};
        
        for (float wz : wheelZ) {
            poseStack.pushPose();
            // The wheel's local origin is its hub centre. Because the radius 0.35 equals axleY,
            // the lowest hexagon vertex lands at y 0.
            poseStack.translate(xPos, axleY, wz);
            renderHexagonWheel(poseStack, consumer, packedLight);
            poseStack.popPose();
        }
    }
    
    /**
     * Renders a single hexagonal wheel with spokes
     * Spokes are 6 dark oak planks that start at the center hub
     */
    private void renderHexagonWheel(PoseStack poseStack, VertexConsumer consumer, int packedLight) {
        // All four sprites are looked up again for every wheel drawn, which is four wheels per
        // frame.
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        
        // This is the circumradius. For a regular hexagon the side length equals the circumradius,
        // so each rim segment comes out 0.35 long.
        float wheelRadius = 0.35f;
        
        // === CENTER HUB (stripped oak log cube) ===
        poseStack.pushPose();
        // Shifting by half the size centres the 0.10 hub cube on the axle point.
        poseStack.translate(-0.05f, -0.05f, -0.05f);
        renderTexturedBox(poseStack, consumer, logSprite, 0, 0, 0, 0.10f, 0.10f, 0.10f, packedLight);
        poseStack.popPose();
        
        // === 6 SPOKES (Hexagon arms using DARK OAK PLANKS) ===
        for (int i = 0; i < 6; i++) {
            float angle = i * 60; // 60 degrees apart for hexagon
            poseStack.pushPose();
            // Rotating about Z keeps each spoke in the wheel's XY plane. Spoke 0 points along +Y
            // (90°), and 60° steps give 150°, 210°, 270°, 330° and 30°. These are exactly the rim
            // vertex angles, so every spoke ends on a vertex.
            poseStack.mulPose(Axis.ZP.rotationDegrees(angle));
            
            // Spoke: dark oak planks
            poseStack.translate(-0.025f, 0.05f, -0.025f);
            // The shift centres the 0.05 section on the spoke axis and starts it 0.05 out, at the
            // hub face. A length of radius − 0.05 brings its tip to 0.35.
            renderTexturedBox(poseStack, consumer, darkSprite, 0, 0, 0, 0.05f, wheelRadius - 0.05f, 0.05f, packedLight);
            poseStack.popPose();
        }
        
        // === HEXAGON OUTER RIM (6 gray concrete segments) ===
        for (int i = 0; i < 6; i++) {
            // The −90° offset puts vertex 0 at the bottom, (0, −0.35), and the vertices then run
            // counterclockwise.
            float angle1 = (float) Math.toRadians(i * 60 - 90);
            float angle2 = (float) Math.toRadians((i + 1) * 60 - 90);
            
            // Calculate positions for rim segment endpoints
            float x1 = (float) Math.cos(angle1) * wheelRadius;
            float y1 = (float) Math.sin(angle1) * wheelRadius;
            float x2 = (float) Math.cos(angle2) * wheelRadius;
            float y2 = (float) Math.sin(angle2) * wheelRadius;
            
            // Render rim segment as a tilted box
            poseStack.pushPose();
            poseStack.translate(x1, y1, -0.05f);
            
            // Calculate rotation angle for this segment
            float segAngle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
            // For i = 0 the segment runs from (0, −0.35) to (0.303, −0.175). atan2 gives 30°, and
            // the length is √(0.303² + 0.175²) = 0.35.
            poseStack.mulPose(Axis.ZP.rotationDegrees(segAngle));
            
            // Render segment length
            float segLen = (float) Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
            // The box extends 0.05 along the rotated +Y. On a counterclockwise walk that direction
            // points into the hexagon, so the rim's thickness lies inside the vertex outline. The
            // 0.1 depth is centred on the wheel plane by the −0.05 shift.
            renderTexturedBox(poseStack, consumer, graySprite, 0, 0, 0, segLen, 0.05f, 0.1f, packedLight);
            poseStack.popPose();
        }
        
        // === IRON BLOCK PIVOT POINTS at each hexagon vertex ===
        for (int i = 0; i < 6; i++) {
            float angle = (float) Math.toRadians(i * 60 - 90);
            float px = (float) Math.cos(angle) * wheelRadius;
            float py = (float) Math.sin(angle) * wheelRadius;
            
            poseStack.pushPose();
            // Uses the same angle formula as the rim, so each 0.05 cube is centred on a rim
            // vertex.
            poseStack.translate(px - 0.025f, py - 0.025f, -0.025f);
            renderTexturedBox(poseStack, consumer, ironSprite, 0, 0, 0, 0.05f, 0.05f, 0.05f, packedLight);
            poseStack.popPose();
        }
    }

    /**
     * Renders the spruce plank roof cover with two sloped panels
     */
    private void renderRoofCover(PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        TextureAtlasSprite sprite = getSprite(SPRUCE_PLANKS);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        // The roof is slightly larger than the 3.5 × 1.8 frame, so the slab overhangs by 0.05 on
        // every side. At y 2.3–2.38 it lies within the height band of the frame's top beams,
        // 2.25–2.4.
        float frameL = 3.6f;
        float frameW = 1.9f;
        float roofY = 2.3f;

        poseStack.pushPose();
        poseStack.translate(-frameL / 2, roofY, -frameW / 2);
        // Flat roof slab
        renderTexturedBox(poseStack, consumer, sprite, 0, 0, 0, frameL, 0.08f, frameW, packedLight);
        poseStack.popPose();
        
        // Sloped side panels
        poseStack.pushPose();
        // This panel is hinged at the outer edge, z −1.0, and reaches 0.5 inward. A −15° turn
        // about X raises its inner edge by 0.5 · sin 15° ≈ 0.13, so it slopes down toward the
        // outside.
        poseStack.translate(-frameL / 2, roofY + 0.08f, -frameW / 2 - 0.05f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-15f));
        renderTexturedBox(poseStack, consumer, sprite, 0, 0, 0, frameL, 0.06f, 0.5f, packedLight);
        poseStack.popPose();
        
        poseStack.pushPose();
        // Mirror of the panel above, running from z 0.5 out to 1.0. Here the hinge is the inner
        // edge, and +15° lowers the outer edge by about 0.13. The middle strip from z −0.5 to 0.5
        // is covered only by the flat slab.
        poseStack.translate(-frameL / 2, roofY + 0.08f, 0.5f);
        poseStack.mulPose(Axis.XP.rotationDegrees(15f));
        renderTexturedBox(poseStack, consumer, sprite, 0, 0, 0, frameL, 0.06f, 0.5f, packedLight);
        poseStack.popPose();
    }

    /**
     * Renders the main ramming log using the dark oak log texture
     */
    private void renderRammingLog(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float ramOffset) {
        TextureAtlasSprite sprite = getSprite(DARK_OAK_LOG);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        poseStack.pushPose();
        // The log's axis sits at height 1.15, and ramOffset alone slides it along X.
        poseStack.translate(ramOffset, 1.15f, 0);

        float length = 3.0f;
        float frontRadius = 0.25f;
        // The thicker end is at −X, where the iron tip attaches. Six divisions of 0.5 each shrink
        // the radius by about 0.0167 per division, around an eight-sided ring.
        float backRadius = 0.15f;

        renderTaperedOctLog(poseStack, consumer, sprite, packedLight, 
            -length / 2, length / 2, frontRadius, backRadius, 8, 6);

        poseStack.popPose();
    }

    /**
     * Renders a tapered log along the X axis with circleSegs sides and capped ends
     */
    private void renderTaperedOctLog(PoseStack poseStack, VertexConsumer consumer,
                                      TextureAtlasSprite sprite, int packedLight,
                                      float xFront, float xBack, float rFront, float rBack,
                                      int circleSegs, int lengthDivs) {
        
        // The matrix is read once, so every vertex below is placed in the frame left by the
        // caller's translate.
        Matrix4f matrix = poseStack.last().pose();
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        for (int li = 0; li < lengthDivs; li++) {
            float t1 = (float) li / lengthDivs;
            float t2 = (float) (li + 1) / lengthDivs;
            
            // Position and radius are both linear in t. For the ram log, division 0 runs from x
            // −1.5 to −1.0 while the radius goes from 0.25 to about 0.233.
            float x1 = xFront + (xBack - xFront) * t1;
            float x2 = xFront + (xBack - xFront) * t2;
            
            float r1 = rFront + (rBack - rFront) * t1;
            float r2 = rFront + (rBack - rFront) * t2;
            
            for (int ci = 0; ci < circleSegs; ci++) {
                // Angles are measured from +Y toward +Z (y = cos, z = sin), so each ring lies in
                // the YZ plane around the X axis.
                float a1 = (float)(ci * 2 * Math.PI / circleSegs);
                float a2 = (float)((ci + 1) * 2 * Math.PI / circleSegs);
                
                float cos1 = (float) Math.cos(a1);
                float sin1 = (float) Math.sin(a1);
                float cos2 = (float) Math.cos(a2);
                float sin2 = (float) Math.sin(a2);
                
                float y1a = cos1 * r1, z1a = sin1 * r1;
                float y1b = cos2 * r1, z1b = sin2 * r1;
                float y2a = cos1 * r2, z2a = sin1 * r2;
                float y2b = cos2 * r2, z2b = sin2 * r2;
                
                // The face normal is the normalised average of the two edge directions and has no
                // X part, so the taper's slope does not tilt it. nLen is zero only when the two
                // directions are opposite, which happens when circleSegs is 2.
                float ny = (cos1 + cos2) / 2, nz = (sin1 + sin2) / 2;
                float nLen = (float) Math.sqrt(ny * ny + nz * nz);
                if (nLen > 0) { ny /= nLen; nz /= nLen; }
                
                // The shading is baked into the vertex colour. On the eight-sided log, the top
                // face has ny = cos 22.5° ≈ 0.924, giving 250. The bottom face gives about 149,
                // and faces near the sides give about 200. The clamp keeps the value between 100
                // and 255.
                int shade = Math.max(100, Math.min(255, (int)(200 + 55 * ny)));
                
                // UV mapping for log grain
                float su0 = u0 + (u1 - u0) * t1;
                float su1 = u0 + (u1 - u0) * t2;
                float sv0 = v0 + (v1 - v0) * ci / circleSegs;
                float sv1 = v0 + (v1 - v0) * (ci + 1) / circleSegs;
                
                // Each side is emitted as the quad near-a, far-a, far-b, near-b.
                consumer.addVertex(matrix, x1, y1a, z1a).setColor(shade, shade, shade, 255).setUv(su0, sv0).setOverlay(0).setLight(packedLight).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x2, y2a, z2a).setColor(shade, shade, shade, 255).setUv(su1, sv0).setOverlay(0).setLight(packedLight).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x2, y2b, z2b).setColor(shade, shade, shade, 255).setUv(su1, sv1).setOverlay(0).setLight(packedLight).setNormal(0, ny, nz);
                consumer.addVertex(matrix, x1, y1b, z1b).setColor(shade, shade, shade, 255).setUv(su0, sv1).setOverlay(0).setLight(packedLight).setNormal(0, ny, nz);
            }
        }
        
        // Front cap
        float ucf = (u0 + u1) / 2;
        // Cap centres sample the middle of the sprite, and rim points map along its top edge from
        // u0 to u1.
        float vcf = (v0 + v1) / 2;
        for (int ci = 0; ci < circleSegs; ci++) {
            float a1 = (float)(ci * 2 * Math.PI / circleSegs);
            float a2 = (float)((ci + 1) * 2 * Math.PI / circleSegs);
            
            // The fourth vertex repeats the third, so each quad collapses to the triangle centre,
            // a1, a2. Together these form a fan drawn with a fixed shade of 180.
            consumer.addVertex(matrix, xFront, 0, 0).setColor(180, 180, 180, 255).setUv(ucf, vcf).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, xFront, (float)Math.cos(a1) * rFront, (float)Math.sin(a1) * rFront).setColor(180, 180, 180, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, xFront, (float)Math.cos(a2) * rFront, (float)Math.sin(a2) * rFront).setColor(180, 180, 180, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
            consumer.addVertex(matrix, xFront, (float)Math.cos(a2) * rFront, (float)Math.sin(a2) * rFront).setColor(180, 180, 180, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
        }
        
        // Back cap
        for (int ci = 0; ci < circleSegs; ci++) {
            float a1 = (float)(ci * 2 * Math.PI / circleSegs);
            float a2 = (float)((ci + 1) * 2 * Math.PI / circleSegs);
            
            // Listing a2 before a1 reverses the front cap's winding, so this fan faces +X,
            // matching its normal. It uses a darker fixed shade of 150.
            consumer.addVertex(matrix, xBack, 0, 0).setColor(150, 150, 150, 255).setUv(ucf, vcf).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, xBack, (float)Math.cos(a2) * rBack, (float)Math.sin(a2) * rBack).setColor(150, 150, 150, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, xBack, (float)Math.cos(a1) * rBack, (float)Math.sin(a1) * rBack).setColor(150, 150, 150, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
            consumer.addVertex(matrix, xBack, (float)Math.cos(a1) * rBack, (float)Math.sin(a1) * rBack).setColor(150, 150, 150, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
        }
    }

    /**
     * Renders the two chains holding the log, using the Minecraft chain texture
     */
    private void renderChains(PoseStack poseStack, MultiBufferSource buffer, int packedLight, 
                              float ramOffset, float chainSwing) {
        TextureAtlasSprite chainSprite = getSprite(CHAIN_TEXTURE);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));
        
        // Two chains from the top bar down to the log, separated along the X axis;
        // the bottom ends follow the log's offset
        renderSwingingChain(poseStack, consumer, chainSprite, packedLight, -0.5f, 2.2f, 0.0f, -0.5f + ramOffset, 1.4f, 0.0f, chainSwing);
        // Tops are fixed at y 2.2 at x −0.5 and 0.8, and bottoms sit at y 1.4 shifted by
        // ramOffset. At the end of the swing (offset −1), each chain leans one unit toward −X over
        // its 0.8 drop.
        renderSwingingChain(poseStack, consumer, chainSprite, packedLight, 0.8f, 2.2f, 0.0f, 0.8f + ramOffset, 1.4f, 0.0f, chainSwing);
    }
    
    /**
     * Renders a swinging chain from top point to bottom point using chain links
     * The chain sags more the larger the swing angle
     */
    private void renderSwingingChain(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, 
                                      int packedLight, float topX, float topY, float topZ,
                                      float botX, float botY, float botZ, float swingAngle) {
        float dx = botX - topX;
        float dy = botY - topY;
        float dz = botZ - topZ;
        float chainLen = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // When the two ends coincide, nothing is drawn; this also keeps the later divisions away
        // from zero length.
        if (chainLen < 0.01f) return;
        
        // Calculate number of chain links
        float linkSpacing = CHAIN_LINK_LENGTH * 0.55f; // Links overlap slightly
        // At rest, chainLen is 0.8, and 0.8 / 0.099 ≈ 8.08 gives 8 + 2 = 10 links. At offset −1,
        // the length √1.64 ≈ 1.28 gives 12 + 2 = 14. The +2 guarantees at least two links, so the
        // divisor below is never zero.
        int linksNeeded = (int)(chainLen / linkSpacing) + 2;
        
        // Sag factor - chains sag under their own weight
        float sagAmount = 0.05f + Math.abs(swingAngle) * 0.002f;
        
        // Render each chain link as a connected wire loop
        for (int i = 0; i < linksNeeded; i++) {
            // Position along the chain (0 = top, 1 = bottom)
            float t = (float) i / (linksNeeded - 1);
            // Because t is i over the link count minus one, it reaches exactly 1 at the last link.
            if (t > 1.0f) t = 1.0f;
            
            // Interpolate position along chain
            float linkX = topX + dx * t;
            // Z is interpolated in a straight line; sag is applied only in Y.
            float linkY = topY + dy * t;
            float linkZ = topZ + dz * t;
            
            // Add parabolic sag - most sag in middle
            float sag = sagAmount * 4.0f * t * (1.0f - t);
            // The term 4t(1 − t) peaks at 1 when t is 0.5, so the middle link drops by sagAmount.
            // That is 0.05 at rest and 0.05 + 30 · 0.002 = 0.11 at swing −30. The end links at t 0
            // and 1 stay pinned, and only the size of the swing matters, not its sign.
            linkY -= sag;
            
            // Calculate direction to next link for rotation
            float nextT = Math.min(t + 0.1f, 1.0f);
            float nextX = topX + dx * nextT;
            // nextT samples a point 0.1 further along the same sagging curve. At the last link
            // nextT equals t, so the direction comes out zero.
            float nextY = topY + dy * nextT - sagAmount * 4.0f * nextT * (1.0f - nextT);
            
            float localDx = nextX - linkX;
            float localDy = nextY - linkY;
            float localLen = (float) Math.sqrt(localDx * localDx + localDy * localDy);
            
            // The guard skips normalising the zero direction at the last link.
            if (localLen > 0.001f) {
                localDx /= localLen;
                localDy /= localLen;
            }
            
            // Calculate yaw and pitch for the link
            float yaw = (float) Math.atan2(localDx, 0.001f);
            // The 0.001 terms keep the second atan2 argument positive. A chain hanging straight
            // down gets yaw 0 and pitch near 90°. For the leaning chain direction (−0.78, −0.625),
            // yaw is about −90° and pitch about 38.7°. Applying pitch and then yaw turns the
            // link's long +Z axis into (−0.78, −0.625, 0), along the chain.
            float pitch = (float) Math.atan2(-localDy, Math.abs(localDx) + 0.001f);
            
            poseStack.pushPose();
            poseStack.translate(linkX, linkY, linkZ);
            
            // Apply rotation to align with chain direction
            poseStack.mulPose(Axis.YP.rotation(yaw));
            poseStack.mulPose(Axis.XP.rotation(pitch));
            
            // Alternate link orientation for interlocking pattern
            if (i % 2 == 1) {
                // The link's loop lies in its local XZ plane. A quarter turn about Z, its long
                // axis, stands every other link on edge, so neighbouring links are perpendicular.
                poseStack.mulPose(Axis.ZP.rotationDegrees(90));
            }
            
            // Render a single chain link as a wire loop
            renderChainLink(poseStack, consumer, sprite, packedLight);
            
            poseStack.popPose();
        }
    }
    
    /**
     * Renders a single chain link as an oval wire loop
     */
    private void renderChainLink(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite, int packedLight) {
        float halfLen = CHAIN_LINK_LENGTH / 2f;
        float halfWidth = CHAIN_LINK_WIDTH / 2f;
        float wireRadius = CHAIN_LINK_RADIUS;
        
        // All link geometry is expressed in the frame set up by the caller's translate and
        // rotations.
        Matrix4f matrix = poseStack.last().pose();
        
        // The link is two straight sides joined by two rounded ends, forming an oval
        
        int tubeSegments = 4; // Square cross-section of the wire
        // Four segments per half-circle means each rounded end is made of four 45° chords.
        int curveSegments = 4; // Segments for rounded ends
        
        // Rounded end at +Z
        for (int c = 0; c < curveSegments; c++) {
            float angle1 = (float)(c * Math.PI / curveSegments);
            float angle2 = (float)((c + 1) * Math.PI / curveSegments);
            
            float cx1 = (float) Math.cos(angle1) * halfWidth;
            // The +Z end is a semicircle of radius 0.05 centred at z = 0.09 − 0.05 = 0.04. Angles
            // 0 to π run from (0.05, 0.04) through (0, 0.09) to (−0.05, 0.04), so the link reaches
            // halfLen.
            float cz1 = halfLen - halfWidth + (float) Math.sin(angle1) * halfWidth;
            float cx2 = (float) Math.cos(angle2) * halfWidth;
            float cz2 = halfLen - halfWidth + (float) Math.sin(angle2) * halfWidth;
            
            // Normal direction (outward)
            float nx1 = (float) Math.cos(angle1);
            // The outward radial direction in the XZ plane is passed on so the tube's
            // cross-section turns with the curve.
            float nz1 = (float) Math.sin(angle1);
            float nx2 = (float) Math.cos(angle2);
            float nz2 = (float) Math.sin(angle2);
            
            renderTubeSegment(consumer, matrix, sprite, packedLight, 
                cx1, 0, cz1, cx2, 0, cz2, 
                wireRadius, tubeSegments, nx1, nz1, nx2, nz2);
        }
        
        // Rounded end at -Z
        for (int c = 0; c < curveSegments; c++) {
            // Adding π mirrors the arc to the −Z end, centred at z −0.04. It runs from (−0.05,
            // −0.04) through (0, −0.09) to (0.05, −0.04).
            float angle1 = (float) Math.PI + (float)(c * Math.PI / curveSegments);
            float angle2 = (float) Math.PI + (float)((c + 1) * Math.PI / curveSegments);
            
            float cx1 = (float) Math.cos(angle1) * halfWidth;
            float cz1 = -halfLen + halfWidth + (float) Math.sin(angle1) * halfWidth;
            float cx2 = (float) Math.cos(angle2) * halfWidth;
            float cz2 = -halfLen + halfWidth + (float) Math.sin(angle2) * halfWidth;
            
            float nx1 = (float) Math.cos(angle1);
            float nz1 = (float) Math.sin(angle1);
            float nx2 = (float) Math.cos(angle2);
            float nz2 = (float) Math.sin(angle2);
            
            renderTubeSegment(consumer, matrix, sprite, packedLight, 
                cx1, 0, cz1, cx2, 0, cz2, 
                wireRadius, tubeSegments, nx1, nz1, nx2, nz2);
        }
        
        // Straight sides
        float straightLen = halfLen - halfWidth;
        // straightLen is 0.04, so the sides join the arc ends at x ±0.05, z ±0.04. The sides are
        // skipped when the width is at least the length, because the arcs then meet or overlap.
        if (straightLen > 0) {
            // Left side
            renderTubeSegment(consumer, matrix, sprite, packedLight, 
                -halfWidth, 0, -straightLen, -halfWidth, 0, straightLen, 
                wireRadius, tubeSegments, -1, 0, -1, 0);
            // Right side
            renderTubeSegment(consumer, matrix, sprite, packedLight, 
                halfWidth, 0, straightLen, halfWidth, 0, -straightLen, 
                wireRadius, tubeSegments, 1, 0, 1, 0);
        }
    }
    
    /**
     * Renders a single tube segment (wire) between two points
     */
    private void renderTubeSegment(VertexConsumer consumer, Matrix4f matrix, TextureAtlasSprite sprite,
                                   int packedLight, float x1, float y1, float z1, float x2, float y2, float z2,
                                   float radius, int segments, float nx1, float nz1, float nx2, float nz2) {
        // UV range depends on segment length and wire radius
        float dx = x2 - x1;
        float dy = y2 - y1;
        float dz = z2 - z1;
        float segmentLength = (float) Math.sqrt(dx*dx + dy*dy + dz*dz);
        
        // Scale UV for pixelated chain effect
        float uvScaleU = Math.min(1.0f, segmentLength * 4.0f);
        float uvScaleV = Math.min(1.0f, radius * 8.0f);
        
        float u0 = sprite.getU0();
        float v0 = sprite.getV0();
        float uRange = (sprite.getU1() - sprite.getU0()) * uvScaleU;
        float vRange = (sprite.getV1() - sprite.getV0()) * uvScaleV;
        
        for (int i = 0; i < segments; i++) {
            float a1 = (float)(i * Math.PI * 2 / segments);
            float a2 = (float)((i + 1) * Math.PI * 2 / segments);
            
            // Tube vertices on the two rings
            float ty1a = y1 + (float) Math.sin(a1) * radius;
            // Each ring point is offset by sin(a)·radius in Y and by cos(a)·radius along the given
            // in-plane direction. With 4 segments, the corners sit at ±radius on those two axes,
            // giving a square turned 45° to them.
            float tr1a = (float) Math.cos(a1) * radius;
            float tx1a = x1 + nx1 * tr1a;
            float tz1a = z1 + nz1 * tr1a;
            
            float ty1b = y1 + (float) Math.sin(a2) * radius;
            float tr1b = (float) Math.cos(a2) * radius;
            float tx1b = x1 + nx1 * tr1b;
            float tz1b = z1 + nz1 * tr1b;
            
            float ty2a = y2 + (float) Math.sin(a1) * radius;
            float tr2a = (float) Math.cos(a1) * radius;
            // The far ring uses the end's own direction. Neighbouring arc pieces share an angle at
            // their joint, so their rings coincide and the wire stays closed.
            float tx2a = x2 + nx2 * tr2a;
            float tz2a = z2 + nz2 * tr2a;
            
            float ty2b = y2 + (float) Math.sin(a2) * radius;
            float tr2b = (float) Math.cos(a2) * radius;
            float tx2b = x2 + nx2 * tr2b;
            float tz2b = z2 + nz2 * tr2b;
            
            // Normal (outward from tube center)
            float normalY = (float) Math.sin((a1 + a2) / 2);
            float normalR = (float) Math.cos((a1 + a2) / 2);
            // The normal mixes the face's Y part with the averaged in-plane direction, scaled by
            // the cosine of the face's middle angle.
            float avgNx = (nx1 + nx2) / 2;
            float avgNz = (nz1 + nz2) / 2;
            
            // UV mapping - each side of the tube gets a slice of the V range
            float segU0 = u0;
            float segU1 = u0 + uRange;
            // Each of the tube's faces takes the next equal slice of the scaled V range.
            float segV0 = v0 + vRange * i / segments;
            float segV1 = v0 + vRange * (i + 1) / segments;
            
            // Render one side quad of the tube
            consumer.addVertex(matrix, tx1a, ty1a, tz1a).setColor(255, 255, 255, 255).setUv(segU0, segV0).setOverlay(0).setLight(packedLight).setNormal(avgNx * normalR, normalY, avgNz * normalR);
            consumer.addVertex(matrix, tx2a, ty2a, tz2a).setColor(255, 255, 255, 255).setUv(segU1, segV0).setOverlay(0).setLight(packedLight).setNormal(avgNx * normalR, normalY, avgNz * normalR);
            consumer.addVertex(matrix, tx2b, ty2b, tz2b).setColor(255, 255, 255, 255).setUv(segU1, segV1).setOverlay(0).setLight(packedLight).setNormal(avgNx * normalR, normalY, avgNz * normalR);
            consumer.addVertex(matrix, tx1b, ty1b, tz1b).setColor(255, 255, 255, 255).setUv(segU0, segV1).setOverlay(0).setLight(packedLight).setNormal(avgNx * normalR, normalY, avgNz * normalR);
        }
    }

    /**
     * Renders metallic iron tip (smooth steel-like appearance using iron block)
     */
    private void renderIronTip(PoseStack poseStack, MultiBufferSource buffer, int packedLight, float ramOffset) {
        TextureAtlasSprite sprite = getSprite(IRON_BLOCK);
        VertexConsumer consumer = buffer.getBuffer(RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS));

        poseStack.pushPose();
        // Local x 0 is the log's front end, at −1.5 plus the shared offset. The casing spans x
        // −0.15 to 0, narrowing from 0.28 to 0.25, so its back matches the log's front radius. The
        // point spans −0.35 to −0.15 and widens from 0.08 to 0.28, meeting the casing's front.
        // Together they reach 0.35 past the log.
        poseStack.translate(-1.5f + ramOffset, 1.15f, 0);

        // Casing around the front of the log (slightly larger radius than the log)
        renderTaperedOctLog(poseStack, consumer, sprite, packedLight, -0.15f, 0, 0.28f, 0.25f, 8, 1);
        // Pointed tip in front of the casing
        renderTaperedOctLog(poseStack, consumer, sprite, packedLight, -0.35f, -0.15f, 0.08f, 0.28f, 8, 2);

        poseStack.popPose();
    }

    /**
     * Renders a textured rectilinear box with proper UV mapping and world lighting
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, TextureAtlasSprite sprite,
                                    float x, float y, float z, float w, float h, float d, int packedLight) {
        // The matrix is read once, so the box runs from (x, y, z) to (x + w, y + h, z + d) in the
        // caller's current local frame.
        Matrix4f matrix = poseStack.last().pose();
        float x2 = x + w, y2 = y + h, z2 = z + d;
        // Every face maps the whole sprite whatever its size, so the 3.5-long beam and the 0.05
        // cube each show one full copy. The white vertex colour leaves the sprite unchanged, and
        // shading comes from packedLight and the normals.
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        
        // Front face (-Z)
        consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(0, 0, -1);
        consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(0, 0, -1);
        consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(0, 0, -1);
        consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(0, 0, -1);
        
        // Back face (+Z)
        consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(0, 0, 1);
        consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(0, 0, 1);
        consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(0, 0, 1);
        consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(0, 0, 1);
        
        // Top face (+Y)
        consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(0, 1, 0);
        consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(0, 1, 0);
        consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(0, 1, 0);
        consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(0, 1, 0);
        
        // Bottom face (-Y)
        consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(0, -1, 0);
        consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(0, -1, 0);
        consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(0, -1, 0);
        consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(0, -1, 0);
        
        // Left face (-X)
        consumer.addVertex(matrix, x, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
        consumer.addVertex(matrix, x, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
        consumer.addVertex(matrix, x, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
        consumer.addVertex(matrix, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(-1, 0, 0);
        
        // Right face (+X)
        consumer.addVertex(matrix, x2, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
        consumer.addVertex(matrix, x2, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
        consumer.addVertex(matrix, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
        consumer.addVertex(matrix, x2, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(0).setLight(packedLight).setNormal(1, 0, 0);
    }

    /**
     * Each part calls this for every frame it draws; the call passes the atlas name on to
     * SpriteCache.get.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Get the block texture from the atlas
        return SpriteCache.get(texture);
    }

    @Override
    public ResourceLocation getTextureLocation(BatteringRamEntity entity) {
        // Gives only the entity's own texture name. The drawn parts read block-atlas sprites
        // instead.
        return TEXTURE;
    }

    @Override
    public Vec3 getRenderOffset(BatteringRamEntity entity, float partialTick) {
        // A zero offset leaves the model at the entity's position, so all placement comes from the
        // translates in the render methods.
        return Vec3.ZERO;
    }
}
