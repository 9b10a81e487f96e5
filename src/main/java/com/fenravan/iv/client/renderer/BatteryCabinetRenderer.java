/*
 * Builds a two-block battery cabinet out of boxes, quads and cylinders from the block atlas and
 * turns it to match the block's FACING. render draws the cable stubs in unrotated block space. It
 * then rotates the pose about the block centre and draws the shell, rack, busbars, modules, fuse
 * rail, terminals, doors and screen in turn, all into one cutout buffer fetched once per frame.
 * Most geometry is written in a lateral coordinate a, which the front* helpers map to x = 1 - a,
 * so the range 0..WIDTH runs from x = 1 down to x = -1. Charge, cells, fuses, flow, protection and
 * door swing are all read from the block entity each frame, and the font is the renderer's only
 * instance state.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.item.BatteryCellItem;
import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.world.level.block.BatteryCabinetBlock;
import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/** Renders the battery cabinet: housing, rack, copper busbars, the installed battery modules,
 *  the fuse rail, the two doors and a status screen with charge bar and text. */
public class BatteryCabinetRenderer implements BlockEntityRenderer<BatteryCabinetBlockEntity> {

    /**
     * Vanilla block sprites, resolved through SpriteCache.get, come from the same block atlas as
     * the buffer opened in render.
     */
    private static final ResourceLocation HOUSING = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation PANEL = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation COPPER = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/black_stained_glass");
    private static final ResourceLocation HAZARD = ResourceLocation.withDefaultNamespace("block/yellow_concrete");

    /**
     * Through the mirror, lateral 0..WIDTH covers x from 1 to -1, two blocks wide, and heights run
     * 0..HEIGHT, two blocks tall. FRONT_Z is the front plane that the door hinges, screen and
     * terminals are placed against.
     */
    private static final float WIDTH = 2.0f, HEIGHT = 2.0f, SIDE = 0.09f, FRONT_Z = 0.05f;
    /**
     * BACK_Z is the depth of the housing's back wall, louvres and rear box.
     */
    private static final float BAY_FRONT = 0.17f, BAY_BACK = 0.58f, BACK_Z = 0.72f;
    /** Top of the plinth. */
    private static final float PLINTH_TOP = 0.11f;

    // LED and interior tints.
    private static final int TINT_LED_FULL = 0x5CE86B;
    /**
     * The low tint is used once charge is 20 percent or less. The off tint fills unlit module
     * LEDs.
     */
    private static final int TINT_LED_LOW = 0xE8A33A;
    private static final int TINT_LED_OFF = 0x23282E;
    private static final int TINT_INTERIOR = 0x1B1F24;

    /**
     * Taken once from the provider context and used only by drawScreenLine for the status text.
     */
    private final Font font;

    public BatteryCabinetRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(BatteryCabinetBlockEntity be, float partialTicks, PoseStack ps,
            MultiBufferSource buffers, int light, int overlay) {
        // Returning here, before any pushPose, keeps the pose stack balanced.
        if (be == null || be.isRemoved()) return;
        // Falls back to NORTH when the state has no FACING property.
        Direction dir = be.getBlockState().hasProperty(BatteryCabinetBlock.FACING)
                ? be.getBlockState().getValue(BatteryCabinetBlock.FACING)
                : Direction.NORTH;
        // One no-cull cutout buffer is shared by every geometry call. With no back-face culling,
        // single-sided quads such as LEDs show from either side.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Drawn before the rotation below, so the stubs get the plain block pose and receive the
        // facing as an argument instead.
        CableStubGeometry.render(ps, vc,
                be.getLevel(), be.getBlockPos(), light,
                BatteryCabinetBlock.LAYOUT, dir);

        // Everything from here to popPose uses the rotated frame.
        ps.pushPose();
        ps.translate(0.5, 0, 0.5);
        // Rotates about the block's vertical centre line. For NORTH the opposite is SOUTH, whose
        // yRot is 0, so nothing turns. For SOUTH the opposite is NORTH at 180, giving -180
        // degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-dir.getOpposite().toYRot()));
        ps.translate(-0.5, 0, -0.5);

        // Door swing is sampled once with the partial tick and only feeds renderDoors.
        float swing = be.getDoorSwing(partialTicks);
        renderShell(ps, vc, light);
        renderRack(ps, vc, light);
        renderBusbars(ps, vc, be, light);
        renderModules(ps, vc, be, light);
        renderFuseRail(ps, vc, be, light);
        // Terminals get the cabinet width and front plane so they line up with the rotated shell.
        TerminalGeometry.both(ps, vc, be.getLevel(), be.getBlockPos(), light, WIDTH, FRONT_Z);
        renderDoors(ps, vc, light, swing);
        renderScreen(ps, vc, buffers, be, light);
        // Matches the pushPose above.
        ps.popPose();
    }

    // --- Frame helpers: a lateral position a is mirrored to x = 1 - a. ---

    private void frontBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float ax, float y0, float z0, float ax1, float y1, float z1) {
        // lateral a maps to 1 - a, so the two ends swap.
        SawmillGeometry.box(ps, vc, s, light, tint, 1f - ax1, y0, z0, 1f - ax, y1, z1);
    }

    /**
     * Emits one flat quad at constant z with normal (0, 0, -1), facing the cabinet front. It
     * mirrors across like frontBox, so ax must be at most ax1 for x0 to stay at most x1.
     */
    private void frontQuad(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float ax, float y0, float ax1, float y1, float z) {
        Matrix4f m = ps.last().pose();
        float x0 = 1f - ax1, x1 = 1f - ax;
        SawmillGeometry.quad(vc, m, s, light, tint, x0, y0, z, x1, y0, z, x1, y1, z, x0, y1, z,
                0.1f, 0.1f, 0.9f, 0.9f, 0, 0, -1f);
    }

    /** Vertical post at (across a, front face z, y0..y1). */
    private void frontPost(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light,
            int tint, float across, float z, float y0, float y1, float radius, int seg) {
        // Moves to the mirrored position, then turns -90 degrees about X, which maps the
        // cylinder's +Z axis onto +Y. The post therefore rises y1 - y0 from y0.
        ps.pushPose();
        ps.translate(1f - across, y0, z);
        ps.mulPose(Axis.XP.rotationDegrees(-90f));
        SawmillGeometry.cylinderZ(ps, vc, s, light, tint, 0, 0, 0, y1 - y0, radius, seg);
        ps.popPose();
    }

    /** Horizontal rail along depth at given across position. */
    private void frontBar(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light,
            int tint, float across, float y, float z0, float z1, float radius, int seg) {
        // No rotation is needed here, since cylinderZ already runs along depth from z0 for z1 -
        // z0.
        ps.pushPose();
        ps.translate(1f - across, y, z0);
        SawmillGeometry.cylinderZ(ps, vc, s, light, tint, 0, 0, 0, z1 - z0, radius, seg);
        ps.popPose();
    }

    private void renderShell(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite housing = SpriteCache.get(HOUSING);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK);
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        // plinth and its steel cap
        frontBox(ps, vc, dark, light, 0xFFFFFF, 0.11f, 0, 0.07f, WIDTH - 0.11f, 0.055f, FRONT_Z + 0.65f);
        frontBox(ps, vc, steel, light, 0xFFFFFF, 0.06f, 0.055f, 0.02f, WIDTH - 0.06f, 0.11f, BACK_Z + 0.03f);
        // short cable entries at the foot of the plinth
        for (float a : new float[]{0.19f - 0.04f, WIDTH - 0.19f - 0.04f}) {
            frontPost(ps, vc, dark, light, 0xFFFFFF, a + 0.04f, 0.14f, 0, 0.03f, 0.042f, 8);
            frontPost(ps, vc, dark, light, 0xFFFFFF, a + 0.04f, 0.63f, 0, 0.03f, 0.042f, 8);
        }
        // back wall and side cheeks of the housing
        frontBox(ps, vc, housing, light, 0xFFFFFF, SIDE, 0.11f, FRONT_Z + 0.60f, WIDTH - SIDE, HEIGHT - 0.09f, BACK_Z);
        frontBox(ps, vc, housing, light, 0xFFFFFF, SIDE, 0.11f, FRONT_Z, SIDE + 0.055f, HEIGHT - 0.09f, BACK_Z);
        frontBox(ps, vc, housing, light, 0xFFFFFF, WIDTH - SIDE - 0.055f, 0.11f, FRONT_Z, WIDTH - SIDE, HEIGHT - 0.09f, BACK_Z);
        // Floor strip of the interior, tinted dark, from the plinth top at 0.11 up to 0.145.
        frontBox(ps, vc, dark, light, TINT_INTERIOR, SIDE, 0.11f, FRONT_Z, WIDTH - SIDE, 0.145f, BACK_Z);
        // dark interior band at the top
        frontBox(ps, vc, dark, light, TINT_INTERIOR, SIDE, HEIGHT - 0.125f, FRONT_Z, WIDTH - SIDE, HEIGHT - SIDE, BACK_Z);
        // corner posts
        float cR = 0.055f;
        // Posts are inset by 0.6 of their radius from the side and from the front and back planes.
        // That puts them at lateral 0.123 and 1.877, giving four posts in all.
        for (float a : new float[]{SIDE + cR * 0.6f, WIDTH - SIDE - cR * 0.6f}) {
            for (float z : new float[]{FRONT_Z + cR * 0.6f, BACK_Z - cR * 0.6f}) {
                frontPost(ps, vc, housing, light, 0xFFFFFF, a, z, 0.11f, HEIGHT - SIDE, cR, 10);
            }
        }
        // roof, tilted slightly
        ps.pushPose();
        // The roof uses raw x, not the mirror helpers. x = 0 is the mirror of lateral 1, the
        // cabinet centre, and z is the midpoint 0.385 between front and back.
        ps.translate(0, HEIGHT - 0.055f, (FRONT_Z + BACK_Z) * 0.5f);
        ps.mulPose(Axis.XP.rotationDegrees(-7f));
        // A half width of 0.955 spans lateral 0.045 to 1.955. Tilting by -7 degrees about X at the
        // depth midpoint pitches the slab front to back.
        float bw = 0.955f, bd = 0.38f;
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, -bw, -0.032f, -bd, bw, 0.03f, bd);
        ps.popPose();
        // centre mullion between the doors
        frontBox(ps, vc, steel, light, 0xFFFFFF, WIDTH / 2 - 0.018f, 0.11f, FRONT_Z, WIDTH / 2 + 0.018f, HEIGHT - 0.125f, FRONT_Z + 0.05f);
        // louvre slats on the back wall, low and high
        for (int i = 0; i < 10; i++) {
            float a = SIDE + 0.10f + i * 0.16f;
            frontBox(ps, vc, dark, light, 0xFFFFFF, a, 0.2f, BACK_Z - 0.08f,
                    a + 0.10f, 0.24f, BACK_Z - 0.068f);
            frontBox(ps, vc, dark, light, 0xFFFFFF, a, HEIGHT - 0.22f, BACK_Z - 0.08f,
                    a + 0.10f, HEIGHT - 0.18f, BACK_Z - 0.068f);
        }
        frontBox(ps, vc, panel, light, 0xFFFFFF, 0.146f, HEIGHT - 0.42f, FRONT_Z + 0.06f, 0.152f, HEIGHT - 0.28f, FRONT_Z + 0.26f);
        // small box behind the back wall at the base
        frontBox(ps, vc, steel, light, 0xFFFFFF, WIDTH - 0.37f, 0.035f, BACK_Z, WIDTH - 0.19f, 0.135f, BACK_Z + 0.11f);
    }

    /**
     * The rack spans lateral 0.12 to 1.88 and height 0.32 to 1.60, split into 4 by 4 cells. With
     * 0.44 per column and 0.32 per row, five uprights and five shelves bound the cells.
     * renderModules and renderBusbars repeat these bounds, so all three must change together.
     */
    private void renderRack(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK);
        float l = 0.12f, r = 1.88f, bot = 0.32f, top = 1.60f;
        float colW = (r - l) / 4f, rowH = (top - bot) / 4f;
        frontBox(ps, vc, dark, light, TINT_INTERIOR, l - 0.03f, bot - 0.03f, 0.58f, r + 0.03f, top + 0.03f, 0.63f);
        for (int i = 0; i <= 4; i++) {
            float a = l + i * colW;
            frontBox(ps, vc, steel, light, 0xFFFFFF, a - 0.016f, bot - 0.03f, FRONT_Z + 0.10f, a + 0.016f, top + 0.03f, 0.58f);
        }
        for (int i = 0; i <= 4; i++) {
            float y = bot + i * rowH;
            frontBox(ps, vc, steel, light, 0xFFFFFF, l - 0.03f, y - 0.013f, FRONT_Z + 0.10f, r + 0.03f, y + 0.013f, 0.58f);
        }
    }

    private void renderBusbars(PoseStack ps, VertexConsumer vc, BatteryCabinetBlockEntity be, int light) {
        TextureAtlasSprite copper = SpriteCache.get(COPPER);
        float l = 0.12f, r = 1.88f, bot = 0.32f, top = 1.60f, rowH = (top - bot) / 4f;
        // Vertical bars sit just outside the rack: one left of l at 0.065 and one right of r at
        // 1.902.
        for (float a : new float[]{l - 0.055f, r + 0.022f}) {
            frontBox(ps, vc, copper, light, 0xFFFFFF, a, bot - 0.06f, FRONT_Z + 0.48f, a + 0.033f, top + 0.06f, FRONT_Z + 0.515f);
        }
        for (int row = 0; row < 4; row++) {
            // Each row's taps sit at the row centre. Row 0, for example, is at 0.32 + 0.5 × 0.32 =
            // 0.48.
            float y = bot + (row + 0.5f) * rowH;
            frontBox(ps, vc, copper, light, 0xFFFFFF, l - 0.055f, y - 0.011f, FRONT_Z + 0.488f, l + 0.02f, y + 0.011f, FRONT_Z + 0.508f);
            frontBox(ps, vc, copper, light, 0xFFFFFF, r - 0.02f, y - 0.011f, FRONT_Z + 0.488f, r + 0.055f, y + 0.011f, FRONT_Z + 0.508f);
        }
    }

    private void renderModules(PoseStack ps, VertexConsumer vc, BatteryCabinetBlockEntity be, int light) {
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK);
        float l = 0.12f, r = 1.88f, bot = 0.32f, top = 1.60f;
        float colW = (r - l) / 4f, rowH = (top - bot) / 4f;
        // Every module shows the same cabinet-wide charge. round(pct × 3 / 100) lights 0 LEDs up
        // to 16 percent, 1 from 17 to 49, 2 from 50 to 83 (1.5 rounds up) and 3 from 84.
        int pct = be.getChargePercent();
        int ledsLit = Math.round(pct / 100f * 3f);
        int ledTint = pct > 20 ? TINT_LED_FULL : TINT_LED_LOW;
        // Any slot whose item is not a BatteryCellItem is skipped, including an empty stack, which
        // leaves that rack cell open.
        for (int posn = 0; posn < 16; posn++) {
            ItemStack stack = be.getCell(posn);
            if (!(stack.getItem() instanceof BatteryCellItem module)) continue;
            int col = posn % 4;
            // For example, posn 5 gives col 1 and row 2. Rows count up from the bottom shelf, so
            // that is the second column of the second row from the top.
            int row = 3 - posn / 4; // slot 0 is in the top row
            // Insets of 0.026 across and 0.022 vertically keep each module clear of the rack
            // uprights and shelves.
            float a0 = l + col * colW + 0.026f, a1 = l + (col + 1) * colW - 0.026f;
            float y0 = bot + row * rowH + 0.022f, y1 = bot + (row + 1) * rowH - 0.022f;
            // module body
            frontBox(ps, vc, panel, light, module.getTint(), a0, y0, FRONT_Z + 0.12f, a1, y1, FRONT_Z + 0.51f);
            // front fascia in a lighter shade of the module colour
            frontBox(ps, vc, panel, light, lighten(module.getTint()), a0, y0, FRONT_Z + 0.098f, a1, y1, FRONT_Z + 0.12f);
            // pull handle near the top, charge LEDs near the bottom
            float handleY = y1 - (y1 - y0) * 0.30f;
            frontBox(ps, vc, steel, light, 0xFFFFFF, a0 + 0.05f, handleY - 0.016f, FRONT_Z + 0.068f,
                    a1 - 0.05f, handleY + 0.016f, FRONT_Z + 0.098f);
            // LEDs start at 20 percent of the module height and are spaced 0.055 apart, each 0.036
            // wide. Lit ones use full-bright light so they glow regardless of world light.
            float ledY = y0 + (y1 - y0) * 0.20f;
            for (int i = 0; i < 3; i++) {
                float la = a0 + 0.055f + i * 0.055f;
                boolean lit = i < ledsLit;
                frontQuad(ps, vc, dark, lit ? LightTexture.FULL_BRIGHT : light,
                        lit ? ledTint : TINT_LED_OFF, la, ledY, la + 0.036f, ledY + 0.030f, FRONT_Z + 0.096f);
            }
        }
    }

    /**
     * A swing of 1 opens each leaf to 116 degrees. The leaves are 0.89 wide and hinged at lateral
     * SIDE and WIDTH - SIDE, so closed they cover 0.09 to 0.98 and 1.02 to 1.91. That leaves the
     * centre mullion (0.982 to 1.018) between them.
     */
    private void renderDoors(PoseStack ps, VertexConsumer vc, int light, float swing) {
        float half = 0.89f; // door leaf width
        float a = swing * 116f; // opening angle in degrees
        // hingeX is a raw x value: 1 - SIDE is lateral SIDE, and SIDE - 1 is lateral WIDTH - SIDE.
        // The two leaves turn in opposite directions so both swing outward.
        renderDoor(ps, vc, light, 1f - SIDE, -a, half, false);
        renderDoor(ps, vc, light, SIDE - 1f, a, half, true);
    }

    /** Fuse rail with two upright NH carriers; a fuse that is no longer a {@link FuseItem} is drawn dark. */
    private void renderFuseRail(PoseStack ps, VertexConsumer vc, BatteryCabinetBlockEntity be, int light) {
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        // Two carriers split lateral 1.14 to 1.86, each 0.36 wide, with centres at 1.32 and 1.68,
        // high above the rack.
        float l = 1.14f, r = 1.86f, bot = 1.68f, top = 1.86f;
        float w = (r - l) / 2f;
        frontBox(ps, vc, steel, light, 0x6B7178, l - 0.06f, bot - 0.04f, 0.07f, r + 0.06f, top + 0.02f, FRONT_Z + 0.43f); // rail tray
        // Unit size comes from the rail: height 0.18 × 0.46 ≈ 0.083 and width 0.36 × 0.28 ≈ 0.101.
        float unitH = (top - bot) * 0.46f, unitW = w * 0.28f, unitD = 0.042f;
        float cz = FRONT_Z + 0.10f;
        for (int i = 0; i < 2; i++) {
            float cx = l + (i + 0.5f) * w, cy = (bot + top) * 0.5f;
            FuseGeometry.placeUpright(ps,
                    () -> FuseGeometry.nhJaws(ps, vc, light, unitH * 0.86f, unitW, unitD),
                    cx, cy, cz, 0f);
            ItemStack f = be.getFuse(i);
            // The jaws are always drawn. A fuse body is added only when the slot holds a stack.
            if (!f.isEmpty()) {
                boolean intact = f.getItem() instanceof FuseItem;
                int tint = intact ? fuseTint(f) : 0x4A433C; // dark = blown
                FuseGeometry.placeUpright(ps,
                        () -> FuseGeometry.nhFuse(ps, vc, light, unitH * 0.88f, unitW, unitD, tint, intact),
                        cx, cy, cz, 0f);
            }
        }
    }

    /** Fuse body tint by rating. */
    private int fuseTint(ItemStack f) {
        // renderFuseRail calls this only for a FuseItem, so the fallback tint is reached only by
        // other callers.
        if (!(f.getItem() instanceof FuseItem fuse)) return 0xF2E6C8;
        int w = fuse.getRatingWatts();
        // There are three rating bands: up to 2000 W, 2001 to 5500 W and above. A 4000 W fuse, for
        // example, takes the middle tint.
        return w <= 2_000 ? 0x9BD8A0 : w <= 5_500 ? 0xE0C07A : 0xE09B94;
    }

    private void renderDoor(PoseStack ps, VertexConsumer vc, int light,
                            float hingeX, float angle, float width, boolean mirror) {
        TextureAtlasSprite housing = SpriteCache.get(HOUSING);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite glass = SpriteCache.get(GLASS);
        TextureAtlasSprite hazard = SpriteCache.get(HAZARD);
        // Moves to the hinge and rotates about Y there, so the leaf swings around a vertical axis
        // at x = hingeX on the front plane.
        ps.pushPose();
        ps.translate(hingeX, 0, FRONT_Z);
        ps.mulPose(Axis.YP.rotationDegrees(angle));
        // leaf local coords: x from hinge (0) to the free edge (far)
        float far = mirror ? width : -width;
        // min and max keep the box corners ordered whichever way the leaf extends from the hinge.
        float x0 = Math.min(0, far), x1 = Math.max(0, far);
        // The leaf stops at HEIGHT - 0.36, which is exactly where the status screen starts, so the
        // screen stays visible with the doors shut.
        float y0 = 0.13f, y1 = HEIGHT - 0.36f;
        SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF, x0, y0, -0.032f, x1, y1, 0);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, x0, y0, -0.04f, x1, y0 + 0.022f, 0); // frame rims
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, x0, y1 - 0.022f, -0.04f, x1, y1, 0);
        // service window with frame
        float wx0 = x0 + width * 0.14f, wx1 = x1 - width * 0.14f, wy0 = y0 + 0.30f, wy1 = y1 - 0.34f;
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, wx0 - 0.022f, wy0 - 0.022f, -0.046f, wx1 + 0.022f, wy1 + 0.022f, -0.030f);
        SawmillGeometry.box(ps, vc, glass, light, 0xFFFFFF, wx0, wy0, -0.040f, wx1, wy1, -0.034f);
        for (int i = 0; i < 4; i++) { // vent slats below the window
            // Slats at 0.20, 0.25, 0.30 and 0.35 all sit below the window bottom at 0.43.
            float sy = y0 + 0.07f + i * 0.05f;
            SawmillGeometry.box(ps, vc, steel, light, 0x51585F, wx0, sy, -0.040f, wx1, sy + 0.026f, -0.032f);
        }
        // hazard badge near the top
        SawmillGeometry.box(ps, vc, hazard, light, 0xFFFFFF, x0 + width * 0.32f, y1 - 0.27f, -0.042f, x1 - width * 0.32f, y1 - 0.09f, -0.034f);
        // lever handle at the open edge
        float hx = mirror ? far - 0.05f : far + 0.05f;
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                Math.min(hx, hx + 0.03f), 0.86f, -0.085f, Math.max(hx, hx + 0.03f), 1.16f, -0.04f);
        ps.popPose();
    }

    /**
     * Adds 46 to each channel and caps it at 255, dropping any alpha bits. For example, 0x3060C0
     * becomes 0x5E8EEE, while a channel at 0xF0 clamps to 0xFF.
     */
    private static int lighten(int tint) {
        int rr = Math.min(255, ((tint >> 16) & 0xFF) + 46);
        int gg = Math.min(255, ((tint >> 8) & 0xFF) + 46);
        int bb = Math.min(255, (tint & 0xFF) + 46);
        return (rr << 16) | (gg << 8) | bb;
    }
    private void renderScreen(PoseStack ps, VertexConsumer vc, MultiBufferSource buffers,
                              BatteryCabinetBlockEntity be, int light) {
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        // The face covers lateral 0.08 to 0.98 above the left door, from height 1.64 to 1.90.
        float x0 = 0.08f, x1 = 0.98f, y0 = HEIGHT - 0.36f, y1 = HEIGHT - 0.10f;
        frontBox(ps, vc, steel, light, 0x767D85, x0 - 0.02f, y0 - 0.02f, FRONT_Z - 0.06f, x1 + 0.02f, y1 + 0.02f, 0.07f); // bezel
        frontBox(ps, vc, panel, light, 0x0E1114, x0, y0, FRONT_Z - 0.072f, x1, y1, FRONT_Z - 0.058f);     // face backplate
        int pct = be.getChargePercent();
        boolean empty = be.getEnergyCapacity() <= 0;
        boolean protOn = be.isProtectionActive();
        // The tripped display only counts while protection is active.
        boolean tripped = protOn && be.isTripped();
        int flow = be.getFlowWatts();
        // charge bar: dark well near the bottom of the face, full-bright fill
        float bx0 = x0 + 0.04f, bx1 = x1 - 0.04f, by1 = y0 + 0.035f, by0 = by1 + 0.055f;
        frontQuad(ps, vc, panel, LightTexture.FULL_BRIGHT, 0x05070A, bx0, by1, bx1, by0, -0.024f);
        int barTint = empty || tripped ? 0x6B7178 : pct > 20 ? TINT_LED_FULL : TINT_LED_LOW;
        float fill = empty ? 1f : Math.max(0.02f, pct / 100f);
        // The fill is placed at z -0.026, just in front of the well at -0.024, so it draws over
        // it. At 45 percent it reaches 0.82 × 0.45 ≈ 0.37 across. A zero charge still shows a 2
        // percent sliver, and an empty cabinet shows a full grey bar.
        frontQuad(ps, vc, panel, LightTexture.FULL_BRIGHT, barTint,
                bx0, by1, bx0 + (bx1 - bx0) * fill, by0, FRONT_Z - 0.076f);
        // status LEDs: energy present, protection state
        int ledLight = LightTexture.FULL_BRIGHT;
        frontQuad(ps, vc, panel, ledLight, empty ? 0x3A2020 : TINT_LED_FULL, x1 - 0.13f, y1 - 0.075f, x1 - 0.09f, y1 - 0.035f, FRONT_Z - 0.076f);
        frontQuad(ps, vc, panel, ledLight, tripped ? 0xE05A52 : protOn ? TINT_LED_FULL : 0x3A3A20, x1 - 0.07f, y1 - 0.075f, x1 - 0.03f, y1 - 0.035f, FRONT_Z - 0.076f);
        // Only the text is distance-limited. The squared distance from the cabinet's centre, one
        // block up, is compared with 16 squared to avoid a square root. Beyond 16 blocks the bar
        // and LEDs still draw.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - cam.getPosition().x;
        double dy = be.getBlockPos().getY() + 1.0 - cam.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - cam.getPosition().z;
        if (dx * dx + dy * dy + dz * dz >= 16 * 16) return;
        String head;
        String sub;
        int headCol;
        // Text colours carry an opaque 0xFF alpha byte, unlike the 24-bit tints used for geometry.
        if (empty) {
            head = "LEER";
            sub = "0/16 MODULE";
            headCol = 0xFFE8A33A;
        } else {
            head = pct + "%   " + BatteryCellItem.formatKWh(be.getStoredKWh())
                    + " / " + BatteryCellItem.formatKWh(be.getCapacityKWh());
            // Positive flow gets an explicit plus, a negative value prints its own minus, and zero
            // flow is left out. For example, -350 gives "   -350 W".
            sub = be.getInstalledCells() + "/16 Module"
                    + (flow > 0 ? "   +" + flow + " W" : flow < 0 ? "   " + flow + " W" : "")
                    + (tripped ? "   SICHERUNG" : "");
            headCol = tripped ? 0xFFE05A52 : flow < 0 ? 0xFFE8A33A : 0xFF9BE8A7;
        }
        drawScreenLine(ps, buffers, head, (x0 + x1) * 0.5f, y1 - 0.10f, headCol);
        drawScreenLine(ps, buffers, sub, (x0 + x1) * 0.5f, y1 - 0.155f, 0xFF8C9AA6);
    }

    /** Draws one centred, full-bright line of text on the screen face. */
    private void drawScreenLine(PoseStack ps, MultiBufferSource buffers, String text,
                                float ax, float y, int colour) {
        ps.pushPose();
        // z -0.028 puts the text just in front of the charge fill at -0.026.
        ps.translate(1f - ax, y, -0.028f);
        ps.mulPose(Axis.YP.rotationDegrees(180f));
        float s = 0.0042f;
        // Together with the 180-degree turn, the negative y scale makes the font's downward rows
        // run down the screen. At 0.0042 blocks per font pixel, a 9-pixel line is about 0.038
        // blocks tall.
        ps.scale(-s, -s, s);
        font.drawInBatch(text, -font.width(text) / 2f, 0, colour, false,
                ps.last().pose(), buffers, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        ps.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(BatteryCabinetBlockEntity be) {
        // The cabinet reaches up to a block beyond its origin on each side, depending on facing,
        // and two blocks up. Inflating by 2 and extending by HEIGHT keeps it from being culled
        // while part of it is on screen.
        return new AABB(be.getBlockPos()).inflate(2).expandTowards(0, HEIGHT, 0);
    }
}
