package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock.ConveyorShape;
import com.fenravan.iv.world.level.block.entity.ConveyorBeltBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

public class ConveyorBeltRenderer implements BlockEntityRenderer<ConveyorBeltBlockEntity> {

    private static final ResourceLocation STEEL =
        ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation HOUSING =
        ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation BELT_RUNNING =
        ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation BELT_IDLE =
        ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation ROLLER =
        ResourceLocation.withDefaultNamespace("block/stripped_spruce_log");

    // ---- Base frame geometry (block fraction) --------------------------------
    /** Height of the belt's top surface. */
    private static final float SURFACE = 0.3125f;
    /** End roller radius. */
    private static final float ROLLER_RADIUS = 0.085f;
    /** Belt thickness, and the belt's radius around the end rollers. */
    private static final float BELT_THICKNESS = 0.0225f;
    private static final float BELT_RADIUS = 0.1075f;
    /** Roller centre Y. */
    private static final float ROLLER_Y = 0.205f;
    /** Frame rail width, bottom and top. */
    private static final float FRAME_OUTER = 0.055f;
    private static final float FRAME_BOTTOM = 0.03f;
    private static final float FRAME_TOP = 0.3445f;
    /** Belt edges within the frame rails. */
    private static final float BELT_LEFT = FRAME_OUTER + 0.012f;
    private static final float BELT_RIGHT = 1.0f - FRAME_OUTER - 0.012f;
    private static final float ROLLER_INSET = ROLLER_RADIUS + 0.03f;

    /** Belt texture tile length in blocks. */
    private static final float BELT_TILE = 0.5f;
    private static final float SLOPE_LENGTH = 1.41421356f;
    /** Transverse grip cleat spacing along the run and its protrusion height. */
    private static final float CLEAT_SPACING = 0.30f;
    private static final float CLEAT_HEIGHT = 0.024f;
    private static final float CLEAT_HALF_DEPTH = 0.022f;
    /** Belt tint while running and while idle. */
    private static final int TINT_BELT_RUNNING = 0xFFFFFF;
    private static final int TINT_BELT_IDLE = 0xB8BCC0;     // idle belt reads muted
    private static final int TINT_CLEAT = 0x6E7276;

    private static final float CABLE_RADIUS = 0.055f;
    private static final float CABLE_AXIS_Y = 0.09f;

    public ConveyorBeltRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(ConveyorBeltBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        if (be == null || be.isRemoved() || be.getLevel() == null) return;
        BlockState state = be.getBlockState();
        if (!(state.getBlock() instanceof ConveyorBeltBlock)) return;

        Direction facing = state.getValue(ConveyorBeltBlock.FACING);
        ConveyorShape shape = state.getValue(ConveyorBeltBlock.SHAPE);
        boolean powered = be.isPowered();

        // Wrap the game time first so the float keeps its precision, then add
        // the sub-tick fraction.
        float time = (be.getLevel().getGameTime() % 24000L) + partialTick;
        // Roller surface speed equals belt surface speed.
        float scroll = time * (float) be.getBeltSpeed();
        // Converts belt travel to roller rotation: angle in radians is travel divided by radius,
        // then multiplied by 180/π for degrees.
        float rollerSpin = time * (float) be.getBeltSpeed() * (float) (180.0 / Math.PI)
            / ROLLER_RADIUS;

        int detail = detailLevel(be);
        // Zero means the camera is over 64 blocks away; nothing is fetched or drawn.
        if (detail == 0) return;

        VertexConsumer vc =
            bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite housing = SpriteCache.get(HOUSING);
        TextureAtlasSprite belt = SpriteCache.get(powered ? BELT_RUNNING : BELT_IDLE);
        TextureAtlasSprite roller = SpriteCache.get(ROLLER);
        int beltTint = powered ? TINT_BELT_RUNNING : TINT_BELT_IDLE;

        ps.pushPose();
        // Rotates about the block's vertical centre line so all geometry can be modelled facing
        // one direction.
        ps.translate(0.5, 0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ps.translate(-0.5, 0, -0.5);

        if (shape.isCorner()) {
            renderCorner(ps, vc, be, shape, steel, housing, belt, roller,
                light, beltTint, scroll, rollerSpin, detail);
        } else {
            int rise = shape.getRise();
            // Sloped runs pitch 45° about the rear edge at belt height; downward
            // runs pivot one block higher.
            ps.pushPose();
            if (rise > 0) {
                // Pivots on the rear edge (z = 0) at belt height 0.3125, so the belt joins the
                // block behind it level with its surface.
                ps.translate(0, 0.3125, 0);
                ps.mulPose(Axis.XP.rotationDegrees(-45f));
                ps.translate(0, -0.3125, 0);
            } else if (rise < 0) {
                // A downward run pivots one block higher (1.3125) with the opposite pitch, so it
                // still starts at the top surface of the higher block behind it.
                ps.translate(0, 1.3125, 0);
                ps.mulPose(Axis.XP.rotationDegrees(45f));
                ps.translate(0, -0.3125, 0);
            }
            // A 45° run spans one block horizontally, so its length along the slope is √2 ≈ 1.414
            // blocks.
            float length = (rise == 0) ? 1f : SLOPE_LENGTH;
            renderStraightBody(ps, vc, steel, housing, belt, roller, light, beltTint,
                scroll, rollerSpin, length, rise != 0, detail);
            ps.popPose();
        }

        if (detail >= 3) {
            renderSupports(ps, vc, housing, steel, light,
                be.getSupportDepth(), shape);
        }
        ps.popPose();

        // Power socket on the cable side.
        if (be.isSocket() && detail >= 2) {
            renderPowerSocket(ps, vc, steel, housing, light,
                be.getCableSide(), powered);
        }
    }

    /** Socket housing, cable port and status lamp on the cable side. */
    private void renderPowerSocket(PoseStack ps, VertexConsumer vc,
                                   TextureAtlasSprite steel, TextureAtlasSprite housing,
                                   int light, Direction cableSide, boolean powered) {
        if (cableSide == null) return;
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        // Vertical cable sides have no yaw, so they use north.
        Direction horizontal = cableSide.getAxis().isHorizontal() ? cableSide : Direction.NORTH;
        ps.mulPose(Axis.YP.rotationDegrees(-horizontal.toYRot()));
        ps.translate(-0.5, 0, -0.5);
        // Housing against the +Z edge (x .34..0.66, z 0.96..1.06) with a steel cap.
        SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
            0.34f, FRAME_BOTTOM, 0.96f, 0.66f, 0.4045f, 1.06f);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
            0.36f, 0.4045f, 0.98f, 0.64f, 0.4345f, 1.05f);
        // Cable port.
        ps.pushPose();
        ps.translate(0.5, CABLE_AXIS_Y, 1.02);
        ps.mulPose(com.mojang.math.Axis.XP.rotationDegrees(90f));
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF,
            0, 0, -0.060f, 0.050f, CABLE_RADIUS + 0.018f, 6);
        ps.popPose();
        // Full-bright status lamp: green when powered, red when not.
        int lampTint = powered ? 0x46E05A : 0xE03A32;
        Matrix4f pose = ps.last().pose();
        float a = 0.3345f;
        float b = a + 0.05f;
        // Light 0xF000F0 is full block and sky light, so the lamp stays bright in the dark.
        SawmillGeometry.quad(vc, pose, steel, 0xF000F0, lampTint,
            0.44f, a, 1.065f, 0.56f, a, 1.065f, 0.56f, b, 1.065f, 0.44f, b, 1.065f,
            0.35f, 0.35f, 0.65f, 0.65f, 0f, 0f, 1f);
        ps.popPose();
    }

    private int detailLevel(ConveyorBeltBlockEntity be) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dy = be.getBlockPos().getY() + 0.5 - camera.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double distSq = dx * dx + dy * dy + dz * dz;
        // Detail levels by distance:
        //  3 = everything, including cleats and support legs
        //  2 = adds idlers, the belt's return run, corner rollers and the power socket
        //  1 = frame and top belt (plus end rollers on straight runs)
        //  0 = nothing drawn
        if (distSq > 64.0 * 64.0) return 0;
        if (distSq > 40.0 * 40.0) return 1;
        if (distSq > 20.0 * 20.0) return 2;
        return 3;
    }

    // ---- Straight / sloped run ----------------------------------------------

    private void renderStraightBody(PoseStack ps, VertexConsumer vc,
                                    TextureAtlasSprite steel, TextureAtlasSprite housing,
                                    TextureAtlasSprite belt, TextureAtlasSprite roller,
                                    int light, int beltTint, float scroll, float rollerSpin,
                                    float length, boolean sloped, int detail) {
        float r = ROLLER_INSET;
        // The rollers sit ROLLER_INSET in from each end. On a flat run that is z = 0.115 and z =
        // 0.885.
        float zFront = r, zBack = length - r;

        renderSideProfiles(ps, vc, steel, housing, light, length, sloped);

        Matrix4f pose = ps.last().pose();
        renderBeltLoop(vc, pose, belt, light, beltTint, zFront, zBack, scroll, detail);

        // End rollers.
        rollerX(ps, vc, roller, steel, light, ROLLER_Y, zFront, ROLLER_RADIUS,
            rollerSpin, 14);
        rollerX(ps, vc, roller, steel, light, ROLLER_Y, zBack, ROLLER_RADIUS,
            rollerSpin, 14);

        // Two smaller idlers between the end rollers.
        if (detail >= 2) {
            float span = zBack - zFront;
            float idlerR = 0.0527f;
            // The idler's top edge sits at 0.29, just under the belt surface at 0.3125.
            float idlerY = 0.29f - idlerR;
            for (float frac : new float[] {0.34f, 0.66f}) {
                rollerX(ps, vc, roller, steel, light, idlerY, zFront + span * frac,
                    idlerR, rollerSpin * 1.6f, 8);
            }
        }

        // Grip cleats riding the belt loop.
        if (detail >= 3) {
            renderCleats(vc, pose, belt, light, zFront, zBack, scroll);
        }
    }

    /** Side rails on both sides of the run plus cross braces underneath. */
    private void renderSideProfiles(PoseStack ps, VertexConsumer vc,
                                    TextureAtlasSprite steel, TextureAtlasSprite housing,
                                    int light, float length, boolean sloped) {
        for (int side = 0; side < 2; side++) {
            float x0 = (side == 0) ? 0f : 1f - FRAME_OUTER;
            float x1 = (side == 0) ? FRAME_OUTER : 1f;
            float wallX0 = (side == 0) ? 0.014f : 0.959f;
            float wallX1 = (side == 0) ? 0.041f : 0.986f;
            // bottom flange + web + top flange
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                x0, FRAME_BOTTOM, 0, x1, FRAME_BOTTOM + 0.042f, length);
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                wallX0, FRAME_BOTTOM + 0.042f, 0, wallX1,
                0.2995f, length);
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                x0, 0.2995f, 0, x1, FRAME_TOP, length);
            if (sloped) {
                // Extra housing strip along the web on sloped runs.
                SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                    (side == 0) ? 0.008f : 0.978f,
                    FRAME_BOTTOM + 0.042f, 0,
                    (side == 0) ? 0.022f : 0.992f,
                    0.2995f, length);
            }
        }
        // Cross tubes spanning the frame every ~0.5 blocks.
        int braces = Math.max(2, Math.round(length * 2f));
        for (int i = 0; i < braces; i++) {
            // Centres each brace in an equal slice of the run, for example z = 0.25 and 0.75 when
            // length is 1.
            float z = length * (i + 0.5f) / braces;
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                FRAME_OUTER, FRAME_BOTTOM + 0.004f, z - 0.022f,
                1f - FRAME_OUTER, FRAME_BOTTOM + 0.026f, z + 0.022f);
        }
    }

    /**
     * Belt loop surface: scrolling top run (+Y face), a wrap around each end
     * roller, and, at detail 2 and up, the return run underneath (-Y face).
     */
    private void renderBeltLoop(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite belt,
                                int light, int beltTint,
                                float zFront, float zBack, float scroll, int detail) {
        float top = SURFACE;
        float bot = 0.0975f;   // underside of the wrap around the rollers
        scrollingStrip(vc, pose, belt, light, beltTint,
            BELT_LEFT, BELT_RIGHT, top, zFront, zBack, scroll, 0f, 1f, 0f);
        beltWrap(vc, pose, belt, light, beltTint, zBack, false, scroll);
        beltWrap(vc, pose, belt, light, beltTint, zFront, true, scroll);
        if (detail >= 2) {
            // Return run, scrolling the other way so the loop reads continuous.
            scrollingStrip(vc, pose, belt, light, beltTint,
                BELT_LEFT, BELT_RIGHT, bot, zFront, zBack, -scroll, 0f, -1f, 0f);
        }
    }

    /**
     * Transverse grip cleats spaced evenly around the whole loop: top run,
     * front roller arc, return run, rear roller arc.
     */
    private void renderCleats(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite belt,
                              int light, float z0, float z1, float scroll) {
        float len = z1 - z0;
        // Equals π × BELT_RADIUS, 3.14159 × 0.1075 ≈ 0.33772, the belt length around one end
        // roller; it must track BELT_RADIUS if that changes.
        float arc = 0.33772123f;   // half circumference at BELT_RADIUS
        // One full loop of belt: top run, front arc, return run, rear arc. For a flat run, len = 1
        // − 2 × 0.115 = 0.77, so perim ≈ 2 × 0.77 + 2 × 0.3377 ≈ 2.215.
        float perim = 2f * len + 2f * arc;
        // Guards against dividing by zero, or by a near-zero length, when the two rollers meet.
        if (perim < 0.001f) return;
        // Rounds to a whole number of cleats so the spacing divides the loop evenly and none
        // overlap at the seam. With perim ≈ 2.215 this gives 7 cleats about 0.316 apart.
        int count = Math.max(1, Math.round(perim / CLEAT_SPACING));
        float spacing = perim / count;
        // Wraps scroll into [0, perim) even when scroll is negative; Java's % keeps the sign of
        // the dividend, so a single % could leave s0 below zero.
        float s0 = ((scroll % perim) + perim) % perim;
        for (int i = 0; i < count; i++) {
            float s = (s0 + i * spacing) % perim;
            // Each branch subtracts the length already passed, so s becomes the distance into the
            // current section. The sections must keep this order to match the direction the belt
            // moves.
            if (s < len) {                          // top run
                emitCleat(vc, pose, belt, light, z0 + s, SURFACE, 90f, true);
            } else if ((s -= len) < arc) {          // front arc
                // Starts at 90° (the top of the roller) and decreases, so the cleat goes over the
                // front roller and down. Arc length divided by radius gives the angle in radians.
                float angle = 90f - (float) Math.toDegrees(s / BELT_RADIUS);
                emitCleatOnArc(vc, pose, belt, light, z1, angle);
            } else if ((s -= arc) < len) {          // return run
                // The return run travels from z1 back toward z0, so the cleat faces downward
                // (270°) at the underside height.
                emitCleat(vc, pose, belt, light, z1 - s, 0.0975f, 270f, false);
            } else {                                // rear arc
                s -= len;
                // Starts at 270° (the bottom) and goes back up around the rear roller, closing the
                // loop at the start of the top run.
                float angle = 270f - (float) Math.toDegrees(s / BELT_RADIUS);
                emitCleatOnArc(vc, pose, belt, light, z0, angle);
            }
        }
    }

    private void emitCleatOnArc(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite belt,
                                int light, float rollerZ, float angleDeg) {
        double a = Math.toRadians(angleDeg);
        float z = rollerZ + (float) Math.cos(a) * BELT_RADIUS;
        float y = ROLLER_Y + (float) Math.sin(a) * BELT_RADIUS;
        emitCleat(vc, pose, belt, light, z, y, angleDeg, false);
    }

    private void emitCleat(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite belt,
                           int light, float z, float y, float angleDeg, boolean onTop) {
        double a = Math.toRadians(angleDeg);
        // outward normal (ry, rz) and travel tangent (ty, tz) at this belt point
        float ry = (float) Math.sin(a);
        float rz = (float) Math.cos(a);
        float ty = (float) Math.cos(a);
        float tz = -(float) Math.sin(a);
        float h = CLEAT_HEIGHT;
        float d = CLEAT_HALF_DEPTH;
        float oy = y + ry * h;
        float oz = z + rz * h;
        // Corners a and b lie at the outer face, and c and d lie on the belt surface. Each corner
        // is offset ±d along the direction of travel.
        float aY = oy + ty * d, aZ = oz + tz * d;
        float bY = oy - ty * d, bZ = oz - tz * d;
        float cY = y + ty * d, cZ = z + tz * d;
        float dY = y - ty * d, dZ = z - tz * d;
        // outer face
        SawmillGeometry.quad(vc, pose, belt, light, TINT_CLEAT,
            BELT_LEFT, aY, aZ, BELT_RIGHT, aY, aZ, BELT_RIGHT, bY, bZ, BELT_LEFT, bY, bZ,
            0f, 0.35f, 1f, 0.65f, 0f, ry, rz);
        // leading and trailing faces
        SawmillGeometry.quad(vc, pose, belt, light, TINT_CLEAT,
            BELT_LEFT, cY, cZ, BELT_RIGHT, cY, cZ, BELT_RIGHT, aY, aZ, BELT_LEFT, aY, aZ,
            0f, 0.4f, 1f, 0.6f, 0f, ty, tz);
        SawmillGeometry.quad(vc, pose, belt, light, TINT_CLEAT,
            BELT_LEFT, bY, bZ, BELT_RIGHT, bY, bZ, BELT_RIGHT, dY, dZ, BELT_LEFT, dY, dZ,
            0f, 0.4f, 1f, 0.6f, 0f, -ty, -tz);
        // End caps are drawn only on the top run, the part of the belt most easily seen from the
        // side.
        if (onTop) {
            // end caps at the belt edges
            for (float x : new float[] {BELT_LEFT, BELT_RIGHT}) {
                SawmillGeometry.quad(vc, pose, belt, light, TINT_CLEAT,
                    x, cY, cZ, x, aY, aZ, x, bY, bZ, x, dY, dZ,
                    0.4f, 0.4f, 0.6f, 0.6f, x == BELT_LEFT ? -1f : 1f, 0f, 0f);
            }
        }
    }

    private void scrollingStrip(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite sprite,
                                int light, int beltTint, float x0, float x1, float y,
                                float z0, float z1, float scroll, float nx, float ny, float nz) {
        // Split the strip at texture tile boundaries so V runs 0..1 within each tile.
        float phase = scroll - BELT_TILE * (float) Math.floor(scroll / BELT_TILE);
        // First tile index whose span can reach z0. Starting one tile early is handled by the
        // continue below.
        int first = (int) Math.floor((z0 - phase) / BELT_TILE);
        // The cap of 64 tiles bounds the loop. At 0.5 per tile it covers 32 blocks, far more than
        // a run of length 1 or √2 needs.
        for (int k = first; k < first + 64; k++) {
            float q0 = phase + k * BELT_TILE;
            float q1 = q0 + BELT_TILE;
            if (q1 <= z0) continue;
            if (q0 >= z1) break;
            float seg0 = Math.max(q0, z0);
            float seg1 = Math.min(q1, z1);
            float v0 = (seg0 - q0) / BELT_TILE;
            float v1 = (seg1 - q0) / BELT_TILE;
            SawmillGeometry.quad(vc, pose, sprite, light, beltTint,
                x0, y, seg0, x1, y, seg0, x1, y, seg1, x0, y, seg1,
                0f, v1, 1f, v0, nx, ny, nz);
        }
    }

    /** Drum spinning about the X axis across the belt width, with steel end discs. */
    private void rollerX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite drum,
                         TextureAtlasSprite steel, int light, float cy, float z, float radius,
                         float spin, int segments) {
        ps.pushPose();
        // Draws at x = 0, then rotates the cylinder's Z axis onto +X, so the drum runs 0.057 to
        // 0.943 across the block.
        ps.translate(0.0, cy, z);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        // Spin is applied after the axis swap, so the drum turns about the belt-width axis.
        ps.mulPose(Axis.ZP.rotationDegrees(spin));
        SawmillGeometry.cylinderZ(ps, vc, drum, light, 0xFFFFFF,
            0, 0, 0.057000004f, 0.94299996f, radius, segments);
        for (float px : new float[] { 0.057000004f, 0.94299996f }) {
            float nx = px < 0.5f ? -1f : 1f;
            SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF,
                0, 0, px, 0, radius + 0.010f, segments, nx);
        }
        ps.popPose();
    }

    /**
     * Belt wrapped half way around an end roller: the rear roller when
     * {@code back} is set, otherwise the front one.
     */
    private void beltWrap(VertexConsumer vc, Matrix4f pose, TextureAtlasSprite sprite,
                          int light, int beltTint, float cz, boolean back, float scroll) {
        float r = BELT_RADIUS;
        int seg = 8;
        // V span of each segment follows its arc length.
        float arc = (float) Math.PI * r;
        // Each segment's share of the texture is its arc length in tiles. π × 0.1075 / 8 / 0.5 ≈
        // 0.084, capped at 1 so a segment never spans more than one full texture.
        float thickU = Math.min(1f, arc / seg / BELT_TILE);
        // Only the fractional part matters because U wraps with % 1 below. This also keeps large
        // scroll values from stretching coordinates.
        float phase = scroll - (float) Math.floor(scroll);
        for (int i = 0; i < seg; i++) {
            // The rear wrap sweeps from +90° to +270° (the −Z half, behind the roller centre). The
            // front wrap sweeps from −90° to +90° (the +Z half). Both are half circles.
            double a1 = Math.PI * (back ? 0.5 + (double) i / seg : -0.5 + (double) i / seg);
            double a2 = Math.PI * (back ? 0.5 + (double) (i + 1) / seg : -0.5 + (double) (i + 1) / seg);
            float y1 = ROLLER_Y + (float) Math.sin(a1) * r;
            float z1 = cz + (float) Math.cos(a1) * r;
            float y2 = ROLLER_Y + (float) Math.sin(a2) * r;
            float z2 = cz + (float) Math.cos(a2) * r;
            // Each segment's normal is the average of the radial directions at its two ends, so it
            // points out from the arc's midpoint.
            float ny = (float) (Math.sin(a1) + Math.sin(a2)) * 0.5f;
            float nz = (float) (Math.cos(a1) + Math.cos(a2)) * 0.5f;
            float u0 = (phase + i * thickU) % 1f;
            float u1 = Math.min(1f, u0 + thickU);
            SawmillGeometry.quad(vc, pose, sprite, light, beltTint,
                BELT_LEFT, y1, z1, BELT_RIGHT, y1, z1, BELT_RIGHT, y2, z2, BELT_LEFT, y2, z2,
                0f, u1, 1f, u0, 0f, ny, nz);
        }
    }

    /**
     * Corner belt: a flat arc between the input and output edges, with the
     * closed sides walled and rollers at both open edges.
     */
    private void renderCorner(PoseStack ps, VertexConsumer vc, ConveyorBeltBlockEntity be,
                              ConveyorShape shape, TextureAtlasSprite steel,
                              TextureAtlasSprite housing, TextureAtlasSprite belt,
                              TextureAtlasSprite roller, int light, int beltTint,
                              float scroll, float rollerSpin, int detail) {
        Direction corner = shape.getCornerInputDirection();
        Direction out = shape.getCornerOutputDirection();
        if (corner == null || out == null) return;
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        // Applies +yaw on top of the −yaw from render(), so corner geometry is laid out in world
        // directions. This matches how corner and out are compared with world directions below.
        ps.mulPose(Axis.YP.rotationDegrees(be.getFacing().toYRot()));
        ps.translate(-0.5, 0, -0.5);

        // The arc is centred on the block corner shared by the input and output edges.
        float cx = 0.5f + corner.getStepX() * 0.5f + out.getStepX() * 0.5f;
        float cz = 0.5f + corner.getStepZ() * 0.5f + out.getStepZ() * 0.5f;
        // Start and end angles of the sweep, normalised to [-π, π].
        float start = (float) Math.atan2(-out.getStepZ(), -out.getStepX());
        float end = (float) Math.atan2(-corner.getStepZ(), -corner.getStepX());
        float sweep = end - start;
        while (sweep > Math.PI) sweep -= (float) (2 * Math.PI);
        while (sweep < -Math.PI) sweep += (float) (2 * Math.PI);
        // The inner and outer radii equal the straight belt's edge offsets from the frame, so the
        // belt width matches where a corner joins a straight run.
        float r0 = 1f - BELT_RIGHT;   // same radial band as the straight runs
        float r1 = BELT_RIGHT;
        Matrix4f pose = ps.last().pose();
        // Fewer segments at low detail make a coarser curve with half the quads.
        int seg = detail >= 2 ? 10 : 5;
        float scroll0 = scroll - (float) Math.floor(scroll);
        for (int i = 0; i < seg; i++) {
            float a1 = start + sweep * i / seg;
            float a2 = start + sweep * (i + 1) / seg;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            float u0 = (scroll0 + (float) i / seg) % 1f;
            float u1 = Math.min(1f, u0 + 1f / seg);
            SawmillGeometry.quad(vc, pose, belt, light, beltTint,
                cx + c1 * r0, SURFACE, cz + s1 * r0,
                cx + c1 * r1, SURFACE, cz + s1 * r1,
                cx + c2 * r1, SURFACE, cz + s2 * r1,
                cx + c2 * r0, SURFACE, cz + s2 * r0,
                0f, u1, 1f, u0, 0f, 1f, 0f);
        }
        renderCornerHousing(ps, vc, housing, steel, light, corner, out);
        if (detail >= 2) {
            cornerRoller(ps, vc, roller, steel, light, corner, rollerSpin);
            cornerRoller(ps, vc, roller, steel, light, out, rollerSpin);
        }
        ps.popPose();
    }

    /** Walls on the two closed sides of a corner, plus a floor plate. */
    private void renderCornerHousing(PoseStack ps, VertexConsumer vc,
                                     TextureAtlasSprite housing, TextureAtlasSprite steel,
                                     int light, Direction corner, Direction out) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (d == corner || d == out) continue;
            float x0, x1, z0, z1;
            if (d.getAxis() == Direction.Axis.X) {
                x0 = d == Direction.EAST ? 1f - FRAME_OUTER : 0f;
                x1 = d == Direction.EAST ? 1f : FRAME_OUTER;
                z0 = 0f;
                z1 = 1f;
            } else {
                x0 = 0f;
                x1 = 1f;
                z0 = d == Direction.SOUTH ? 1f - FRAME_OUTER : 0f;
                z1 = d == Direction.SOUTH ? 1f : FRAME_OUTER;
            }
            SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                x0, FRAME_BOTTOM, z0, x1, FRAME_TOP, z1);
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                x0, 0.3225f, z0, x1, FRAME_TOP, z1);
        }
        // Floor plate between the rails.
        SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
            FRAME_OUTER, FRAME_BOTTOM, FRAME_OUTER, 1f - FRAME_OUTER,
            FRAME_BOTTOM + 0.030f, 1f - FRAME_OUTER);
    }

    /** End roller at one open edge of a corner. */
    private void cornerRoller(PoseStack ps, VertexConsumer vc, TextureAtlasSprite drum,
                              TextureAtlasSprite steel, int light, Direction outside,
                              float spin) {
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        // Orients the roller at z 0.885 toward the given open edge. It is the same position as a
        // straight run's rear roller, turned to face that side.
        ps.mulPose(Axis.YP.rotationDegrees(-outside.toYRot()));
        ps.translate(-0.5, 0, -0.5);
        float radius = ROLLER_RADIUS;
        rollerX(ps, vc, drum, steel, light, ROLLER_Y, 0.885f,
            radius, spin, 14);
        ps.popPose();
    }

    // ---- Support legs --------------------------------------------------------

    private void renderSupports(PoseStack ps, VertexConsumer vc,
                                TextureAtlasSprite housing, TextureAtlasSprite steel,
                                int light, int depth, ConveyorShape shape) {
        // A depth of zero or less means the frame rests on the block below, so only feet are
        // drawn.
        if (depth <= 0) {
            // No legs needed: two flat feet under the frame.
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                0.18f, 0, 0.42f, 0.30f, FRAME_BOTTOM, 0.58f);
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                0.70f, 0, 0.42f, 0.82f, FRAME_BOTTOM, 0.58f);
            return;
        }
        // Legs reach depth blocks below this block's floor.
        float bottom = -depth;
        // Sloped runs raise the frame above the pivot, so legs extend higher to meet it.
        float top = shape.isSloped() ? 0.53f : FRAME_BOTTOM;
        // Leg columns in plain housing.
        for (float x : new float[] {0.24f, 0.76f}) {
            SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                x - 0.045f, bottom, 0.455f, x + 0.045f, top, 0.545f);
        }
        // Bracing beam + foot plate.
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
            0.24f, bottom + 0.12f, 0.47f, 0.76f, bottom + 0.18f, 0.53f);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
            0.16f, bottom, 0.40f, 0.84f, bottom + 0.05f, 0.60f);
    }

    // ---- Visibility + bounds -------------------------------------------------

    @Override
    public boolean shouldRenderOffScreen(ConveyorBeltBlockEntity blockEntity) {
        return false;
    }

    /**
     * Matches the 64-block cutoff in detailLevel, beyond which nothing is drawn.
     */
    public int getViewDistance() {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(ConveyorBeltBlockEntity be) {
        // The box must cover the legs below and the sloped run above, or frustum culling would
        // hide parts still on screen.
        int depth = be.getSupportDepth();
        // Room above for sloped runs and below for the support legs.
        return new AABB(be.getBlockPos())
            .expandTowards(0, 1.5, 0)
            .expandTowards(0, -(depth + 1.0), 0)
            .inflate(0.3);
    }
}
