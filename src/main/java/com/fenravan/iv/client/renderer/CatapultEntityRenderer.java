/*
 * Draws the catapult entity from hand-built textured quads that use vanilla block textures from
 * the block atlas, with no baked model involved. render turns the whole machine to the entity's
 * yaw and draws the fixed parts in that frame: platform, wheels, A-frame and axle. It then moves
 * to the axle pivot, rotates by an arm angle taken from the entity's throw state, and draws the
 * arm, counterweight and sling there. Every part goes through renderTexturedBox or direct quads
 * into one solid buffer via addVertex. Each part method wraps its transforms in pushPose/popPose,
 * so render gets its stack back unchanged after every call.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.CatapultEntity;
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
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class CatapultEntityRenderer extends EntityRenderer<CatapultEntity> {

    /**
     * Block-atlas texture names for the parts. getSprite resolves them again each time a part
     * method runs.
     */
    private static final ResourceLocation OAK_PLANKS =
            ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation DARK_OAK_PLANKS =
            ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation SPRUCE_PLANKS =
            ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation STRIPPED_OAK_LOG =
            ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation IRON_BLOCK =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation GRAY_CONCRETE =
            ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation COBBLESTONE =
            ResourceLocation.withDefaultNamespace("block/cobblestone");

    // Dimensions in model coordinates (pivot = arm axle at [0, PIVOT_HEIGHT, 0])
    private static final float PIVOT_HEIGHT = 1.9f;

    // Throwing arm lengths measured from the pivot
    private static final float SHORT_ARM = 0.7f;
    /**
     * Only renderSlingCup reads this, to place the cup. The long arm box itself is drawn 2.47
     * long.
     */
    private static final float LONG_ARM = 2.4f;

    // Base platform
    private static final float PLATFORM_LENGTH = 3.2f; // X
    /**
     * The platform is centred on the origin, so the deck spans x -1.6..1.6 and z -0.7..0.7. The
     * rail and wheel offsets are derived from these two values.
     */
    private static final float PLATFORM_WIDTH = 1.4f;  // Z

    public CatapultEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Every part method calls this on every render, so sprites are looked up once per part per
     * frame through SpriteCache.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(CatapultEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // Lets the base EntityRenderer do its own drawing (such as a name tag) before the machine
        // is added.
        super.render(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        // All geometry, including both windings of every face, goes into this single solid-layer
        // buffer, which samples the block atlas.
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        // The outer push keeps the yaw rotation from leaking into the caller's stack; it is
        // matched by the final pop. The model's long axis is X, so the rotation of -yaw-90 degrees
        // about Y turns it to face the aim direction; yaw 0 gives -90 degrees.
        poseStack.pushPose();

        // Face the catapult toward its aiming direction
        poseStack.mulPose(Axis.YP.rotationDegrees(-entityYaw - 90.0f));

        // ── Static machine parts ──
        renderBasePlatform(poseStack, consumer, packedLight);
        renderWheels(poseStack, consumer, packedLight);
        renderAFrameSupports(poseStack, consumer, packedLight);
        renderAxleBeam(poseStack, consumer, packedLight);

        // ── Arm animation ──
        float armAngle;
        boolean showBoulder;
        // While a throw is running, the arm angle and boulder visibility come from throw progress.
        // Otherwise the arm rests at 60 degrees and the boulder appears only when the entity
        // reports being loaded.
        if (entity.isThrowingProjectile()) {
            float progress = entity.getThrowProgress(partialTick);
            // The angle sweeps linearly from 60 to 190 degrees. For example, progress 0.5 gives 60
            // + 65 = 125 degrees, and progress 0.6 gives 138 degrees, which is the point where the
            // boulder stops being drawn.
            armAngle = 60.0f + progress * 130.0f;
            // Hide boulder when past ~60% (it's being launched)
            showBoulder = progress < 0.6f;
        } else {
            armAngle = 60.0f; // Loaded position
            // When idle and unloaded, the arm still sits at the loaded angle and the cup is drawn
            // empty.
            showBoulder = entity.isLoaded();
        }

        // The inner frame puts the origin on the axle at PIVOT_HEIGHT, so the arm, counterweight
        // and sling all rotate about the same point. They must be drawn before the matching pop.
        poseStack.pushPose();
        poseStack.translate(0, PIVOT_HEIGHT, 0);
        // Rotating by -armAngle about Z maps the arm's -Y direction to (sin(-a), -cos(-a)). At 60
        // degrees the sling end points to about (-0.87, -0.5), low toward -X. At 190 degrees it
        // points to about (0.17, 0.98), nearly straight up and slightly toward +X.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-armAngle));
        renderThrowingArm(poseStack, consumer, packedLight);
        renderCounterweight(poseStack, consumer, packedLight);
        renderSlingCup(poseStack, consumer, packedLight, showBoulder);
        // Returns to the yawed frame so the final pop restores the caller's stack.
        poseStack.popPose();

        poseStack.popPose();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Static machine parts
    // ═══════════════════════════════════════════════════════════════════

    private void renderBasePlatform(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Both sprites are fetched once here and shared by the deck and all five rail boxes.
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite oakPlanks = getSprite(OAK_PLANKS);

        // Main deck — thicker dark oak
        poseStack.pushPose();
        // The deck box spans y 0.25..0.37 and is centred in X and Z by the half-size offsets.
        poseStack.translate(-PLATFORM_LENGTH / 2, 0.25, -PLATFORM_WIDTH / 2);
        renderTexturedBox(poseStack, consumer, PLATFORM_LENGTH, 0.12f, PLATFORM_WIDTH, darkOak, light);
        poseStack.popPose();

        // Side rails — oak plank frame
        float railH = 0.10f;
        float railW = 0.10f;

        // Front rail (-Z)
        poseStack.pushPose();
        // The rails sit at y 0.12..0.22, just under the deck. The four edge rails frame its
        // outline, and each is 0.10 square in section.
        poseStack.translate(-PLATFORM_LENGTH / 2, 0.12, -PLATFORM_WIDTH / 2);
        renderTexturedBox(poseStack, consumer, PLATFORM_LENGTH, railH, railW, oakPlanks, light);
        poseStack.popPose();

        // Back rail (+Z)
        poseStack.pushPose();
        poseStack.translate(-PLATFORM_LENGTH / 2, 0.12, PLATFORM_WIDTH / 2 - railW);
        renderTexturedBox(poseStack, consumer, PLATFORM_LENGTH, railH, railW, oakPlanks, light);
        poseStack.popPose();

        // Left end rail (-X)
        poseStack.pushPose();
        poseStack.translate(-PLATFORM_LENGTH / 2, 0.12, -PLATFORM_WIDTH / 2);
        renderTexturedBox(poseStack, consumer, railW, railH, PLATFORM_WIDTH, oakPlanks, light);
        poseStack.popPose();

        // Right end rail (+X)
        poseStack.pushPose();
        poseStack.translate(PLATFORM_LENGTH / 2 - railW, 0.12, -PLATFORM_WIDTH / 2);
        renderTexturedBox(poseStack, consumer, railW, railH, PLATFORM_WIDTH, oakPlanks, light);
        poseStack.popPose();

        // Center strip — reinforced support beam across the deck
        poseStack.pushPose();
        // Offsetting by half the rail width centres this strip on x = 0, so it spans x -0.05..0.05
        // across the full width.
        poseStack.translate(-railW / 2, 0.12, -PLATFORM_WIDTH / 2);
        renderTexturedBox(poseStack, consumer, railW, railH, PLATFORM_WIDTH, oakPlanks, light);
        poseStack.popPose();
    }

    private void renderWheels(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Putting the wheel centre at a height equal to its radius makes the bottom of the tread
        // touch y = 0.
        float wheelRadius = 0.35f;
        float wheelHeight = wheelRadius;
        float wheelXFront = 1.30f;
        float wheelXBack = -1.30f;
        // Wheels sit 0.08 outside the platform's half width, at z = ±0.78, so they clear the side
        // rails.
        float wheelZ = PLATFORM_WIDTH / 2 + 0.08f;

        // Back-left wheel (-X, -Z)
        poseStack.pushPose();
        poseStack.translate(wheelXBack, wheelHeight, -wheelZ);
        renderWheel(poseStack, consumer, light, wheelRadius);
        poseStack.popPose();

        // Back-right wheel (-X, +Z)
        poseStack.pushPose();
        poseStack.translate(wheelXBack, wheelHeight, wheelZ);
        renderWheel(poseStack, consumer, light, wheelRadius);
        poseStack.popPose();

        // Front-left wheel (+X, -Z)
        poseStack.pushPose();
        poseStack.translate(wheelXFront, wheelHeight, -wheelZ);
        renderWheel(poseStack, consumer, light, wheelRadius);
        poseStack.popPose();

        // Front-right wheel (+X, +Z)
        poseStack.pushPose();
        poseStack.translate(wheelXFront, wheelHeight, wheelZ);
        renderWheel(poseStack, consumer, light, wheelRadius);
        poseStack.popPose();

        // Wheel axles (iron)
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        poseStack.pushPose();
        // The 0.06 square axle is shifted by half its size so it is centred on the wheel centres.
        // It runs from z -0.80 to 0.80, which is 2 × 0.78 + 0.04, passing through both wheels.
        poseStack.translate(wheelXBack - 0.03f, wheelHeight - 0.03f, -wheelZ - 0.02f);
        renderTexturedBox(poseStack, consumer, 0.06f, 0.06f, wheelZ * 2 + 0.04f, iron, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(wheelXFront - 0.03f, wheelHeight - 0.03f, -wheelZ - 0.02f);
        renderTexturedBox(poseStack, consumer, 0.06f, 0.06f, wheelZ * 2 + 0.04f, iron, light);
        poseStack.popPose();
    }

    /**
     * Renders a single wheel with disc faces and a cylindrical tread built from polygon segments,
     * a center hub, and an iron pin through the hub.
     */
    private void renderWheel(PoseStack poseStack, VertexConsumer consumer, int light,
                             float radius) {
        // The wheel is built around the current origin in the XY plane, with its thickness along
        // Z. The caller's translate places it.
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        float hubRadius = 0.08f;
        float wheelZThickness = 0.06f;
        // Each of the 12 segments covers 30 degrees. Both loops below recompute the same angle
        // pairs, so changing this value affects the discs and the tread together.
        int segments = 12;

        // Build both wheel discs from 12 ring segments between hub and outer radius
        for (int i = 0; i < segments; i++) {
            // Angles use double division so that 360/segments stays exact; segment 0 runs 0..30
            // degrees, segment 1 runs 30..60, and so on.
            float a1 = (float) Math.toRadians(i * (360.0 / segments));
            float a2 = (float) Math.toRadians((i + 1) * (360.0 / segments));
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sin2 = (float) Math.sin(a2);

            // Front face (-Z)
            renderWheelSegment(poseStack, consumer, light, darkSprite,
                    cos1 * hubRadius, sin1 * hubRadius,
                    cos2 * hubRadius, sin2 * hubRadius,
                    cos2 * radius, sin2 * radius,
                    cos1 * radius, sin1 * radius,
                    wheelZThickness, true);

            // Back face (+Z)
            renderWheelSegment(poseStack, consumer, light, darkSprite,
                    cos1 * hubRadius, sin1 * hubRadius,
                    cos2 * hubRadius, sin2 * hubRadius,
                    cos2 * radius, sin2 * radius,
                    cos1 * radius, sin1 * radius,
                    wheelZThickness, false);
        }

        // Side cylinder faces — one rectangle per segment
        float rimThick = 0.05f;
        // The tread is one flat quad per 30-degree chord at the outer radius. Each quad is emitted
        // twice, once facing out and once facing in, so the rim shows from both sides.
        for (int i = 0; i < segments; i++) {
            float a1 = (float) Math.toRadians(i * (360.0 / segments));
            float a2 = (float) Math.toRadians((i + 1) * (360.0 / segments));
            float cos1 = (float) Math.cos(a1), sin1 = (float) Math.sin(a1);
            float cos2 = (float) Math.cos(a2), sin2 = (float) Math.sin(a2);

            float rOuter = radius;
            float rInner = radius - rimThick;

            Matrix4f matrix = poseStack.last().pose();
            float u0 = darkSprite.getU0(), u1 = darkSprite.getU1();
            float v0 = darkSprite.getV0(), v1 = darkSprite.getV1();

            // Outer cylinder face (faces outward)
            float nx = (cos1 + cos2) / 2;
            float ny = (sin1 + sin2) / 2;
            // The average of two unit directions 30 degrees apart has length cos 15° ≈ 0.966.
            // Dividing by that length makes the normal unit length at the chord's middle
            // direction.
            float nLen = (float) Math.sqrt(nx * nx + ny * ny);
            nx /= nLen;
            ny /= nLen;

            // These quads span the full wheel thickness, from -0.03 to +0.03 in Z, matching the
            // disc faces. The four vertices after this quad repeat the same corners in reverse
            // order with the normal negated.
            addVertex(consumer, matrix, cos1 * rOuter, sin1 * rOuter, -wheelZThickness / 2, u0, v0, nx, ny, 0, light);
            addVertex(consumer, matrix, cos2 * rOuter, sin2 * rOuter, -wheelZThickness / 2, u1, v0, nx, ny, 0, light);
            addVertex(consumer, matrix, cos2 * rOuter, sin2 * rOuter, wheelZThickness / 2, u1, v1, nx, ny, 0, light);
            addVertex(consumer, matrix, cos1 * rOuter, sin1 * rOuter, wheelZThickness / 2, u0, v1, nx, ny, 0, light);

            // Same outer face with reversed winding (faces inward)
            addVertex(consumer, matrix, cos1 * rOuter, sin1 * rOuter, wheelZThickness / 2, u0, v1, -nx, -ny, 0, light);
            addVertex(consumer, matrix, cos2 * rOuter, sin2 * rOuter, wheelZThickness / 2, u1, v1, -nx, -ny, 0, light);
            addVertex(consumer, matrix, cos2 * rOuter, sin2 * rOuter, -wheelZThickness / 2, u1, v0, -nx, -ny, 0, light);
            addVertex(consumer, matrix, cos1 * rOuter, sin1 * rOuter, -wheelZThickness / 2, u0, v0, -nx, -ny, 0, light);
        }

        // Center hub (stripped log, small box)
        poseStack.pushPose();
        float hubSize = hubRadius * 2;
        // The hub is a 0.16 square box centred on the axis, with the same thickness as the discs,
        // so its faces sit flush with them.
        poseStack.translate(-hubRadius, -hubRadius, -wheelZThickness / 2);
        renderTexturedBox(poseStack, consumer, hubSize, hubSize, wheelZThickness, logSprite, light);
        poseStack.popPose();

        // Iron pin through the hub
        poseStack.pushPose();
        // The 0.05 square pin is centred on the axis and sticks out 0.02 beyond each disc face.
        poseStack.translate(-0.025f, -0.025f, -wheelZThickness / 2 - 0.02f);
        renderTexturedBox(poseStack, consumer, 0.05f, 0.05f,
                wheelZThickness + 0.04f, ironSprite, light);
        poseStack.popPose();
    }

    /**
     * Renders one ring segment of a wheel disc face.
     */
    private void renderWheelSegment(PoseStack poseStack, VertexConsumer consumer, int light,
                                    TextureAtlasSprite sprite,
                                    float x1, float y1, float x2, float y2,
                                    float x3, float y3, float x4, float y4,
                                    float z, boolean front) {
        // The four corners run inner-start, inner-end, outer-end, outer-start. The z argument is
        // the full wheel thickness, and only half of it is used as the offset.
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        // The front disc lies at -z/2 and the back disc at +z/2; with thickness 0.06 that puts
        // them at ∓0.03.
        float zOffset = front ? -z / 2 : z / 2;

        // Normal pointing outward from the wheel face
        float nz = front ? -1 : 1;
        // The back face lists the corners in reverse order, so each disc winds toward its own
        // outward normal.
        if (front) {
            addVertex(consumer, matrix, x1, y1, zOffset, u0, v0, 0, 0, nz, light);
            addVertex(consumer, matrix, x2, y2, zOffset, u1, v0, 0, 0, nz, light);
            addVertex(consumer, matrix, x3, y3, zOffset, u1, v1, 0, 0, nz, light);
            addVertex(consumer, matrix, x4, y4, zOffset, u0, v1, 0, 0, nz, light);
        } else {
            addVertex(consumer, matrix, x4, y4, zOffset, u0, v1, 0, 0, nz, light);
            addVertex(consumer, matrix, x3, y3, zOffset, u1, v1, 0, 0, nz, light);
            addVertex(consumer, matrix, x2, y2, zOffset, u1, v0, 0, 0, nz, light);
            addVertex(consumer, matrix, x1, y1, zOffset, u0, v0, 0, 0, nz, light);
        }
    }

    private void renderAFrameSupports(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite spruce = getSprite(SPRUCE_PLANKS);
        TextureAtlasSprite oakPlanks = getSprite(OAK_PLANKS);

        float legThick = 0.12f;

        // Two pairs of diagonal legs, one pair on each side of the body,
        // leaning inward toward the pivot assembly.
        float legHeight = PIVOT_HEIGHT - 0.25f; // height of the tilted legs
        // This offset is used for both the front and back leg pairs, at ±legBottomZ.
        // renderAxleBeam uses the same literal to size the axle.
        float legBottomZ = 0.54999995f;   // near the sides of the body
        float legTopX = 0.40f;
        float legTopY = PIVOT_HEIGHT - 0.15f;

        // Calculate angle for the tilted legs
        float legAngle = (float) Math.toDegrees(Math.atan2(legTopX, legHeight));
        // The leg rises 1.65 (PIVOT_HEIGHT − 0.25) while leaning 0.40 inward. That gives
        // atan2(0.40, 1.65) ≈ 13.6 degrees and a length of sqrt(0.16 + 2.7225) ≈ 1.70.
        float legLen = (float) Math.sqrt(legTopX * legTopX + legHeight * legHeight);

        // Left tilted leg (front-left)
        poseStack.pushPose();
        // Translating first and then rotating tilts the leg about its foot at x = 0.40. A positive
        // Z rotation swings +Y toward -X, so the top lands near x = 0.40 − 1.70 × sin 13.6° ≈ 0
        // and y = 0.25 + 1.65 = PIVOT_HEIGHT.
        poseStack.translate(legTopX, 0.25, -legBottomZ - legThick / 2);
        poseStack.mulPose(Axis.ZP.rotationDegrees(legAngle));
        renderTexturedBox(poseStack, consumer, legThick, legLen, legThick, spruce, light);
        poseStack.popPose();

        // Right tilted leg (front-right)
        poseStack.pushPose();
        // This mirror leg starts one thickness further out, at x = -0.52, and the opposite angle
        // leans it toward +X. The pair then meets under the pivot.
        poseStack.translate(-legTopX - legThick, 0.25, -legBottomZ - legThick / 2);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-legAngle));
        renderTexturedBox(poseStack, consumer, legThick, legLen, legThick, spruce, light);
        poseStack.popPose();

        // Left tilted leg (back-left) — mirror
        poseStack.pushPose();
        poseStack.translate(legTopX, 0.25, legBottomZ - legThick / 2);
        poseStack.mulPose(Axis.ZP.rotationDegrees(legAngle));
        renderTexturedBox(poseStack, consumer, legThick, legLen, legThick, spruce, light);
        poseStack.popPose();

        // Right tilted leg (back-right) — mirror
        poseStack.pushPose();
        poseStack.translate(-legTopX - legThick, 0.25, legBottomZ - legThick / 2);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-legAngle));
        renderTexturedBox(poseStack, consumer, legThick, legLen, legThick, spruce, light);
        poseStack.popPose();

        // Cap blocks on top of each leg pair, holding the axle
        poseStack.pushPose();
        // Caps are centred on x = 0 and span y 1.75..1.95, so they enclose the axle height of 1.9.
        poseStack.translate(-legThick / 2, legTopY, -legBottomZ - legThick / 2);
        renderTexturedBox(poseStack, consumer, legThick, 0.2f, legThick, oakPlanks, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-legThick / 2, legTopY, legBottomZ - legThick / 2);
        renderTexturedBox(poseStack, consumer, legThick, 0.2f, legThick, oakPlanks, light);
        poseStack.popPose();

        // Cross-bracing between the tilted legs for stability
        float braceY = 0.6f;
        poseStack.pushPose();
        // Braces are 1.0 long and centred on x = 0 at height 0.6, one on each leg pair's Z line.
        poseStack.translate(-0.5f, braceY, -legBottomZ - legThick / 2);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.08f, legThick, spruce, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.5f, braceY, legBottomZ - legThick / 2);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.08f, legThick, spruce, light);
        poseStack.popPose();
    }

    private void renderAxleBeam(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);

        // Iron axle at pivot height connecting the left and right tilted legs
        float axleZ = 0.54999995f * 2 + 0.3f; // extend past the legs
        poseStack.pushPose();
        // The axle length is twice legBottomZ plus 0.3, so when centred on z = 0 it reaches 0.15
        // past each leg pair. The -0.06 offsets centre its 0.12 square section on the pivot.
        poseStack.translate(-0.06f, PIVOT_HEIGHT - 0.06f, -axleZ / 2);
        renderTexturedBox(poseStack, consumer, 0.12f, 0.12f, axleZ, iron, light);
        poseStack.popPose();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Throwing arm
    // ═══════════════════════════════════════════════════════════════════

    private void renderThrowingArm(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite oakPlanks = getSprite(OAK_PLANKS);
        TextureAtlasSprite strippedLog = getSprite(STRIPPED_OAK_LOG);

        // Arm axle dimensions
        float armWidth = 0.14f;

        // Short arm — extends in +Y from the pivot toward the counterweight
        poseStack.pushPose();
        // In the pivot frame the short arm spans y -0.07..0.70. It starts inside the bearing and
        // ends at SHORT_ARM's value.
        poseStack.translate(-armWidth / 2, -armWidth / 2, -armWidth / 2);
        renderTexturedBox(poseStack, consumer, armWidth, 0.77f, armWidth, strippedLog, light);
        poseStack.popPose();

        // Long arm — extends in -Y from the pivot toward the sling cup
        float longArmWidth = 0.18f;
        poseStack.pushPose();
        // The long arm spans y -2.47..0, below the pivot. Its tip lies just above the sling cup,
        // whose base occupies y -2.55..-2.49.
        poseStack.translate(-longArmWidth / 2, -2.47f, -longArmWidth / 2);
        renderTexturedBox(poseStack, consumer, longArmWidth, 2.47f, longArmWidth, oakPlanks, light);
        poseStack.popPose();

        // Pivot bearing connecting arm to axle — at the attachment point
        float bearingSize = 0.24f;
        poseStack.pushPose();
        // A 0.24 cube centred on the pivot hides where the two arm boxes meet.
        poseStack.translate(-bearingSize / 2, -bearingSize / 2, -bearingSize / 2);
        renderTexturedBox(poseStack, consumer, bearingSize, bearingSize, bearingSize, strippedLog, light);
        poseStack.popPose();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Counterweight
    // ═══════════════════════════════════════════════════════════════════

    private void renderCounterweight(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite iron = getSprite(IRON_BLOCK);
        TextureAtlasSprite concrete = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);

        // The counterweight sits on the end of the short arm
        float rodWidth = 0.1f;
        // Counterweight parts are stacked along +Y of the pivot frame, so they follow the short
        // arm's rotation. cwOffset is where the stack starts, at 0.75.
        float cwOffset = 0.75f;
        float cwWidth = 0.6f;   // total perpendicular width
        float cwDepth = 0.6f;   // total parallel depth

        // Support rods from arm to counterweight frame
        poseStack.pushPose();
        // The two rods span y 0.75..1.10, at z -0.2..-0.1 and z 0.1..0.2. Their top meets the base
        // of the iron block.
        poseStack.translate(-rodWidth / 2, cwOffset, -0.2f);
        renderTexturedBox(poseStack, consumer, rodWidth, 0.35f, 0.1f, darkOak, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-rodWidth / 2, cwOffset, 0.1f);
        renderTexturedBox(poseStack, consumer, rodWidth, 0.35f, 0.1f, darkOak, light);
        poseStack.popPose();

        // Support beam across
        poseStack.pushPose();
        poseStack.translate(-rodWidth / 2, cwOffset + 0.15f, -0.2f);
        renderTexturedBox(poseStack, consumer, rodWidth, 0.08f, 0.4f, darkOak, light);
        poseStack.popPose();

        // Main iron counterweight block
        poseStack.pushPose();
        // The iron block spans y 1.10..1.60 and is centred in X and Z as a 0.6 square.
        poseStack.translate(-cwWidth / 2, cwOffset + 0.35f, -cwDepth / 2);
        renderTexturedBox(poseStack, consumer, cwWidth, 0.5f, cwDepth, iron, light);
        poseStack.popPose();

        // Top concrete cap
        poseStack.pushPose();
        // The cap is inset 0.05 on every side and sits on the block at y 1.60..1.72.
        poseStack.translate(-cwWidth / 2 + 0.05f, cwOffset + 0.85f, -cwDepth / 2 + 0.05f);
        renderTexturedBox(poseStack, consumer, cwWidth - 0.10f, 0.12f, cwDepth - 0.10f, concrete, light);
        poseStack.popPose();
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Sling cup with boulder
    // ═══════════════════════════════════════════════════════════════════

    private void renderSlingCup(PoseStack poseStack, VertexConsumer consumer, int light,
                                boolean showBoulder) {
        TextureAtlasSprite darkOak = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite oakPlanks = getSprite(OAK_PLANKS);
        TextureAtlasSprite cobble = getSprite(COBBLESTONE);

        // Sling positioned at the end of the long arm
        float slingY = -(LONG_ARM + 0.15f);
        // slingY works out to -(2.4 + 0.15) = -2.55, measured from the pivot along the arm's -Y
        // axis.
        float cupW = 0.45f;
        float cupD = 0.45f;
        float cupBase = 0.06f;
        float cupWall = 0.22f;

        // Cup — bowl made of planks
        // Bottom
        poseStack.pushPose();
        // All cup parts share the base height slingY, so their walls start at the bottom of the
        // base plank rather than on top of it.
        poseStack.translate(-cupW / 2, slingY, -cupD / 2);
        renderTexturedBox(poseStack, consumer, cupW, cupBase, cupD, darkOak, light);
        poseStack.popPose();

        // Walls (4 sides of the cup)
        float wallThick = 0.05f;

        // Left wall (-X)
        poseStack.pushPose();
        poseStack.translate(-cupW / 2, slingY, -cupD / 2);
        renderTexturedBox(poseStack, consumer, wallThick, cupWall, cupD, oakPlanks, light);
        poseStack.popPose();

        // Right wall (+X)
        poseStack.pushPose();
        poseStack.translate(cupW / 2 - wallThick, slingY, -cupD / 2);
        renderTexturedBox(poseStack, consumer, wallThick, cupWall, cupD, oakPlanks, light);
        poseStack.popPose();

        // Front wall (-Z)
        poseStack.pushPose();
        // The front and back walls fit between the two side walls, so they are 0.45 − 2 × 0.05 =
        // 0.35 wide and do not overlap them.
        poseStack.translate(-cupW / 2 + wallThick, slingY, -cupD / 2);
        renderTexturedBox(poseStack, consumer, cupW - wallThick * 2, cupWall, wallThick, oakPlanks, light);
        poseStack.popPose();

        // Back wall (+Z), lower
        poseStack.pushPose();
        poseStack.translate(-cupW / 2 + wallThick, slingY, cupD / 2 - wallThick);
        // The back wall is 0.7 of the wall height, 0.22 × 0.7 = 0.154.
        renderTexturedBox(poseStack, consumer, cupW - wallThick * 2, cupWall * 0.7f, wallThick, oakPlanks, light);
        poseStack.popPose();

        // Boulder — only render while loaded, not while throwing/in flight
        if (showBoulder) {
            float boulderSize = 0.32f;
            // The boulder's bottom sits at slingY + 0.08, which is 0.02 above the top of the cup
            // base. Its 0.32 cube is centred in X and Z.
            float boulderY = slingY + 0.08f;
            poseStack.pushPose();
            poseStack.translate(-boulderSize / 2, boulderY, -boulderSize / 2);
            renderTexturedBox(poseStack, consumer, boulderSize, boulderSize, boulderSize, cobble, light);
            poseStack.popPose();
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    //  Textured box renderer
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Renders a textured box with the given dimensions.
     * Maps the texture across each face using the sprite's UV coordinates.
     * Every face is emitted in both windings so it is visible from either side.
     */
    private void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer,
                                   float width, float height, float depth,
                                   TextureAtlasSprite sprite, int light) {
        // The box grows from the current origin toward +X, +Y and +Z. Callers therefore translate
        // to the minimum corner first, which is why most calls subtract half a size.
        Matrix4f matrix = poseStack.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float uRange = u1 - u0;
        float vRange = v1 - v0;

        // Texture coordinates scale with the box size, one block unit per full sprite width. For
        // example, a 0.12-wide face uses 12% of the sprite's U range.
        float uW = uRange * width;
        float uD = uRange * depth;
        float uH = vRange * height;
        // The min caps the span at one whole sprite, so larger faces stretch the sprite instead of
        // tiling it. For example, the 3.2-long deck maps the full sprite once across its length.
        float uMaxW = u0 + Math.min(uW, u1 - u0);
        float uMaxD = u0 + Math.min(uD, u1 - u0);
        float vMaxH = v0 + Math.min(uH, v1 - v0);

        // ── Front face (-Z) ──
        float uA = u0, uB = uMaxW, vA = vMaxH, vB = v0;
        float nx = 0, ny = 0, nz = -1;
        addVertex(consumer, matrix, 0, 0, 0, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, 0, uA, vB, nx, ny, nz, light);

        // ── Front face (-Z) — mirrored ──
        nx = 0; ny = 0; nz = 1;
        // Each mirrored quad repeats its face's corners in reverse order with the opposite normal.
        // This draws the back of the face, so boxes show even from inside or when culled from one
        // side.
        addVertex(consumer, matrix, 0, height, 0, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, 0, uA, vA, nx, ny, nz, light);

        // ── Back face (+Z) ──
        uA = u0; uB = uMaxW; vA = vMaxH; vB = v0;
        nx = 0; ny = 0; nz = 1;
        addVertex(consumer, matrix, width, 0, depth, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, depth, uA, vB, nx, ny, nz, light);

        // ── Back face (+Z) — mirrored ──
        nx = 0; ny = 0; nz = -1;
        addVertex(consumer, matrix, width, height, depth, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, depth, uA, vA, nx, ny, nz, light);

        // ── Top face (+Y) ──
        uA = u0; uB = uMaxD; vA = v0; vB = v1;
        // The top and bottom faces span U up to the depth-scaled limit and V across the whole
        // sprite range.
        nx = 0; ny = 1; nz = 0;
        addVertex(consumer, matrix, 0, height, 0, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, depth, uA, vB, nx, ny, nz, light);

        // ── Top face (+Y) — mirrored ──
        nx = 0; ny = -1; nz = 0;
        addVertex(consumer, matrix, 0, height, depth, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, 0, uA, vA, nx, ny, nz, light);

        // ── Bottom face (-Y) ──
        uA = u0; uB = uMaxD; vA = v0; vB = v1;
        nx = 0; ny = -1; nz = 0;
        addVertex(consumer, matrix, 0, 0, depth, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, 0, uA, vB, nx, ny, nz, light);

        // ── Bottom face (-Y) — mirrored ──
        nx = 0; ny = 1; nz = 0;
        addVertex(consumer, matrix, 0, 0, 0, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, depth, uA, vA, nx, ny, nz, light);

        // ── Left face (-X) ──
        uA = u0; uB = uMaxD; vA = vMaxH; vB = v0;
        nx = -1; ny = 0; nz = 0;
        addVertex(consumer, matrix, 0, 0, depth, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, depth, uA, vB, nx, ny, nz, light);

        // ── Left face (-X) — mirrored ──
        uA = u0; uB = uMaxD; vA = vMaxH; vB = v0;
        nx = 1; ny = 0; nz = 0;
        addVertex(consumer, matrix, 0, height, depth, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, height, 0, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, 0, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, 0, 0, depth, uA, vA, nx, ny, nz, light);

        // ── Right face (+X) ──
        uA = u0; uB = uMaxD; vA = vMaxH; vB = v0;
        nx = 1; ny = 0; nz = 0;
        addVertex(consumer, matrix, width, 0, 0, uA, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, 0, uA, vB, nx, ny, nz, light);

        // ── Right face (+X) — mirrored ──
        uA = u0; uB = uMaxD; vA = vMaxH; vB = v0;
        nx = -1; ny = 0; nz = 0;
        addVertex(consumer, matrix, width, height, 0, uA, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, height, depth, uB, vB, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, depth, uB, vA, nx, ny, nz, light);
        addVertex(consumer, matrix, width, 0, 0, uA, vA, nx, ny, nz, light);
    }

    private void addVertex(VertexConsumer consumer, Matrix4f matrix,
                           float x, float y, float z,
                           float u, float v,
                           float nx, float ny, float nz,
                           int light) {
        // Every vertex is emitted white and fully opaque with no overlay. The consumer applies the
        // pose matrix to the position, while the normal is passed exactly as given.
        consumer.addVertex(matrix, x, y, z)
                .setColor(1f, 1f, 1f, 1f)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(CatapultEntity entity) {
        // The quads sample block-atlas sprites, so the atlas is reported as this entity's texture.
        return InventoryMenu.BLOCK_ATLAS;
    }

    @Override
    public Vec3 getRenderOffset(CatapultEntity entity, float partialTicks) {
        // Returning zero draws the model exactly at the entity's interpolated position.
        return Vec3.ZERO;
    }
}
