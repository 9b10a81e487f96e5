/*
 * Draws the fuse box's block entity each frame by writing every part into one cutout, no-cull
 * buffer on the block atlas. `render` draws the cable stubs in block space first. It then rotates
 * the pose stack about the block centre by facing and draws the housing and door, one socket and
 * optional cartridge per slot, the side terminals and, once the door swing passes 0.35, the load
 * display. The helpers share the caller's pose stack and push and pop their own poses, so each
 * part is placed relative to the rotated block. Sprites come from `SpriteCache`, and load, fuse
 * and generation figures come from the block entity.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.world.level.block.FuseBoxBlock;
import com.fenravan.iv.world.level.block.entity.FuseBoxBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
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

/**
 * Renders the fuse box: a housing with a hinged door, one diazed fuse seated
 * in each of the compartment's slots, the module terminals and, while the door
 * is open, a load display.
 *
 * <p>Also renders the block's cable stubs.</p>
 */
public class FuseBoxRenderer implements BlockEntityRenderer<FuseBoxBlockEntity> {

    /**
     * Atlas locations resolved through `SpriteCache` at draw time and tinted per call.
     */
    private static final ResourceLocation HOUSING =
            ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation STEEL =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation PANEL =
            ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation GLASS  =
            ResourceLocation.withDefaultNamespace("block/glass");

    /**
     * In the rotated frame the box's back plate sits at Z 1.0, so sockets and cartridges are
     * placed by subtracting from this value toward the door side.
     */
    private static final float FRONT_Z    = 1.0f;
    /**
     * Fuse slots share the X span 0.14 to 0.86 equally and sit between the bottom and top Y
     * values.
     */
    private static final float SLOT_LEFT  = 0.14f;
    private static final float SLOT_RIGHT = 0.86f;
    private static final float SLOT_BOTTOM = 0.24f;
    private static final float SLOT_TOP    = 0.50f;

    private static final int TINT_BLOWN = 0x332E28;
    private static final int TINT_SOCKET = 0x4A4E54;

    /**
     * Load bar and first text line colours, chosen in `renderDisplay` from the load factor.
     */
    private static final int TINT_OK    = 0x46E05A;
    private static final int TINT_WARN  = 0xE8C33A;
    private static final int TINT_ALARM = 0xE03A32;

    /**
     * Taken from the provider context once and reused by `drawLine` for width and drawing.
     */
    private final Font font;

    public FuseBoxRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.getFont();
    }

    @Override
    public void render(FuseBoxBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A removed entity can still reach the renderer, so nothing is drawn for it.
        if (be == null || be.isRemoved()) return;

        // States without `FACING` fall back to NORTH.
        Direction facing = be.getBlockState().hasProperty(FuseBoxBlock.FACING)
                ? be.getBlockState().getValue(FuseBoxBlock.FACING) : Direction.NORTH;

        // Every part, including the display quads, goes into this one buffer. No-cull keeps
        // single-sided faces visible from behind, such as the inside of the open door.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                InventoryMenu.BLOCK_ATLAS));

        // Cable stubs are drawn in block space, before the facing rotation.
        CableStubGeometry.render(ps, vc, be.getLevel(), be.getBlockPos(),
                packedLight);

        // The rotation is pushed here and popped at the end, so only the box parts below are
        // turned.
        ps.pushPose();
        ps.translate(0.5, 0.0, 0.5);
        // Rotates by the yaw of the opposite direction. For NORTH the opposite is SOUTH with yaw
        // 0, so the box is drawn unrotated.
        ps.mulPose(Axis.YP.rotationDegrees(-facing.getOpposite().toYRot()));
        ps.translate(-0.5, 0.0, -0.5);

        // The door angle is this value times 112 degrees, and it also gates the display below.
        float open = be.getDoorSwing(partialTick);

        // The upgrade level only decides whether the second steel rail is drawn.
        renderHousing(ps, vc, be.getUpgradeLevel(), packedLight, open);
        renderFuses(ps, vc, be, packedLight);
        // The module terminals stick out on both sides of the box.
        TerminalGeometry.both(ps, vc, be.getLevel(), be.getBlockPos(), packedLight, 1.0f, 0.7f);

        // The display sits behind the door, so it is skipped until the door is more than 0.35 of
        // the way open.
        if (open > 0.35f) renderDisplay(ps, vc, bufferSource, be, packedLight);

        ps.popPose();
    }

    // -----------------------------------------------------------------------
    // Housing + door
    // -----------------------------------------------------------------------

    private void renderHousing(PoseStack ps, VertexConsumer vc, int level,
                               int light, float open) {
        TextureAtlasSprite housing = SpriteCache.get(HOUSING);
        TextureAtlasSprite steel   = SpriteCache.get(STEEL);

        // Back plate at Z 0.955 to 1.0, with two side walls and two end walls running forward to Z
        // 0.640 to form the open-fronted shell.
        SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                0.070f, 0.080f, 0.955f, 0.930f, 0.920f, 1.000f);

        for (float sx : new float[]{0.070f, 0.900f}) {
            SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                    sx, 0.080f, 0.640f, sx + 0.030f, 0.920f, 0.955f);
        }
        for (float sy : new float[]{0.080f, 0.890f}) {
            SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                    0.070f, sy, 0.640f, 0.930f, sy + 0.030f, 0.955f);
        }

        // Lower steel rail across the slot area. Levels 4 and up add a matching rail above the
        // slots.
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                0.110f, 0.205f, 0.800f, 0.890f, 0.240f, 0.945f);
        if (level >= 4) {
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    0.110f, 0.510f, 0.800f, 0.890f, 0.545f, 0.945f);
        }

        // The door is modelled around its hinge at the left front edge (x 0.070, z 0.640,
        // mid-height). Rotating about +Y there swings it open by up to 112 degrees.
        ps.pushPose();
        ps.translate(0.070f, 0.500f, 0.640f);
        ps.mulPose(Axis.YP.rotationDegrees(-112.0f * open));

        // The door's local Y of ±0.42 around the hinge's 0.500 gives 0.080 to 0.920, matching the
        // housing height. It extends 0.84 in X from the hinge.
        SawmillGeometry.box(ps, vc, housing, light, 0xFFFFFF,
                0.000f, -0.420f, -0.022f, 0.840f, 0.420f, 0.000f);
        for (float[] b : new float[][]{{-0.420f, -0.400f}, {0.400f, 0.420f}}) {
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    0.000f, b[0], -0.030f, 0.840f, b[1], 0.000f);
        }
        SawmillGeometry.box(ps, vc, SpriteCache.get(GLASS), light, 0xFFFFFF,
                0.100f, -0.200f, -0.028f, 0.740f, 0.200f, -0.022f);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                0.740f, -0.060f, -0.050f, 0.800f, 0.060f, -0.020f);
        ps.popPose();

        // Two steel stubs at the bottom. The 90 degree turn about X lays `cylinderZ`'s axis along
        // Y.
        for (float lx : new float[]{0.240f, 0.700f}) {
            ps.pushPose();
            ps.translate(lx, 0.100f, 0.800f);
            ps.mulPose(Axis.XP.rotationDegrees(90.0f));
            SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF,
                    0.000f, 0.000f, 0.000f, 0.060f, 0.073f, 6);
            ps.popPose();
        }
    }

    // -----------------------------------------------------------------------
    // The diazed fuses. One socket per compartment slot, with a fuse seated
    // in it when the slot holds one; a blown fuse is drawn dark.
    // -----------------------------------------------------------------------

    private void renderFuses(PoseStack ps, VertexConsumer vc,
                             FuseBoxBlockEntity be, int light) {
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        int count = be.getSlotCount();

        // The slots split the 0.72 span equally. With 4 slots the pitch is 0.18 and 0.68 × pitch
        // is 0.1224, so the gap caps at 0.095 and slot 0 centres at x 0.23. With 8 slots the pitch
        // is 0.09 and the gap is 0.0612. With zero slots the loop never runs.
        float pitch = (SLOT_RIGHT - SLOT_LEFT) / (float) count;
        float gap   = Math.min(0.095f, pitch * 0.68f);

        for (int i = 0; i < count; i++) {
            float cx = SLOT_LEFT + pitch * (i + 0.5f);
            float x0 = cx - gap * 0.5f;
            float x1 = cx + gap * 0.5f;

            // Socket housing for the cartridge — this part holds regardless.
            SawmillGeometry.box(ps, vc, steel, light, TINT_SOCKET,
                    x0 - 0.014f, SLOT_BOTTOM, FRONT_Z - 0.13f,
                    x1 + 0.014f, SLOT_TOP,    FRONT_Z - 0.075f);

            // An empty stack leaves just the bare socket.
            ItemStack fuse = be.getFuse(i);
            if (fuse.isEmpty()) continue;

            // Any non-empty stack that is not a `FuseItem` counts as blown and gets the dark tint
            // and sooty variant.
            boolean intact = fuse.getItem() instanceof FuseItem;
            int tint = intact ? ratingTint(fuse) : TINT_BLOWN;

            ps.pushPose();
            // The cartridge hangs from the socket's front face along -Z, centred vertically in the
            // slot band. Its radius is tied to the gap so it scales with the slot count.
            ps.translate(cx, (SLOT_BOTTOM + SLOT_TOP) * 0.5f, FRONT_Z - 0.075f);
            FuseGeometry.diazedFuse(ps, vc, light, 0.115f, gap * 0.52f, tint, intact, 10);
            ps.popPose();
        }
    }

    /** Graduate the rating by colour so you can size a cartridge at a glance. */
    private int ratingTint(ItemStack fuse) {
        // Four rating bands by watts: up to 180, up to 500, up to 1300, and above. The final
        // return only covers stacks that are not fuses, which `renderFuses` never passes here.
        if (fuse.getItem() instanceof FuseItem fuseItem) {
            int w = fuseItem.getRatingWatts();
            if (w <= 180)  return 0x9BD8A0;
            if (w <= 500)  return 0x8FB4E0;
            if (w <= 1300) return 0xE0C07A;
            return 0xE09B94;
        }
        return 0xF2E6C8;
    }

    // -----------------------------------------------------------------------
    // Status plate + faceplate text.
    // -----------------------------------------------------------------------

    private void renderDisplay(PoseStack ps, VertexConsumer vc,
                               MultiBufferSource bufferSource,
                               FuseBoxBlockEntity be, int light) {
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);

        // Display plate bounds. The steel frame extends 0.015 beyond them on every side.
        float l = 0.13f, r = 0.87f, t = 0.85f, b = 0.56f;

        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                l - 0.015f, b - 0.015f, 0.900f, r + 0.015f, t + 0.015f, 0.945f);
        SawmillGeometry.box(ps, vc, panel, light, 0xFFFFFF,
                l, b, 0.895f, r, t, 0.902f);

        // A rating of zero or less means there is no working fuse. The bar then shows the alarm
        // colour at full width, whatever the factor.
        float factor = be.getLoadFactor();
        boolean noFuse = be.getFuseRatingWatts() <= 0;
        int col = noFuse ? TINT_ALARM
                : (factor >= 0.90f) ? TINT_ALARM
                : (factor >= 0.70f) ? TINT_WARN
                : TINT_OK;

        float barY0 = b + 0.022f;
        float barY1 = barY0 + 0.042f;
        float inset = 0.030f;
        float bx0 = l + inset;
        float bx1 = r - inset;

        Matrix4f pose = ps.last().pose();
        // Background and fill quads sit at decreasing Z toward the -Z normal they are given, in
        // front of the panel face at 0.895. Each layer therefore lies over the one behind it.
        SawmillGeometry.quad(vc, pose, panel, 0xF000F0, 0x14181C,
                bx0, barY0, 0.893f, bx1, barY0, 0.893f,
                bx1, barY1, 0.893f, bx0, barY1, 0.893f,
                0.100f, 0.100f, 0.900f, 0.900f, 0f, 0f, -1f);

        // The fill is at least 2% wide so an idle circuit still shows a sliver. With a factor of
        // 0.75 the bar is the warning colour and 0.51 of the 0.68-wide track.
        float fill = noFuse ? 1.0f : Math.max(0.02f, factor);
        SawmillGeometry.quad(vc, pose, panel, 0xF000F0, col,
                bx0, barY0, 0.89100003f, bx0 + (bx1 - bx0) * fill, barY0, 0.89100003f,
                bx0 + (bx1 - bx0) * fill, barY1, 0.89100003f, bx0, barY1, 0.89100003f,
                0.100f, 0.100f, 0.900f, 0.900f, 0f, 0f, -1f);

        // The bar is always drawn, but the text is only drawn when the camera is close.
        if (!closeEnough(be)) return;

        String line1;
        String line2;
        // Three cases: a working fuse shows generation and demand against the rating; a fuse
        // present but rated zero shows the tripped message; no fuse at all shows the empty
        // message.
        if (!noFuse) {
            line1 = "NETZ " + be.getGeneration() + " W";
            line2 = be.getCircuitDemand() + " / " + be.getFuseRatingWatts() + " W";
        } else if (be.hasAnyFuse()) {
            // There is a fuse, it just blew.
            line1 = "SICHERUNG";
            line2 = "AUSGELOEST";
        } else {
            line1 = "KEINE";
            line2 = "SICHERUNG";
        }

        // OR-ing in 0xFF000000 sets the alpha byte to full on the RGB colours.
        drawLine(ps, bufferSource, line1, t - 0.085f, col | 0xFF000000);
        drawLine(ps, bufferSource, line2, t - 0.150f, 0xB9C1C9 | 0xFF000000);
    }

    private void drawLine(PoseStack ps, MultiBufferSource bufferSource,
                          String text, float y, int color) {
        ps.pushPose();
        // The text sits just in front of the bar layers. The 180 degree yaw turns it toward -Z,
        // and the negative X and Y scale undoes the font's mirrored axes.
        ps.translate(0.5, y, FRONT_Z - 0.111f);
        ps.mulPose(Axis.YP.rotationDegrees(180.0f));
        float scale = 0.0042f;
        ps.scale(-scale, -scale, scale);
        // Half the measured width is used as the starting x so each line is centred on the plate.
        float width = font.width(text);
        font.drawInBatch(text, -width / 2f, 0, color, false,
                ps.last().pose(), bufferSource, Font.DisplayMode.NORMAL,
                0, 0xF000F0);
        ps.popPose();
    }

    private boolean closeEnough(FuseBoxBlockEntity be) {
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - cam.getPosition().x;
        double dy = be.getBlockPos().getY() + 0.5 - cam.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - cam.getPosition().z;
        // Compares the squared distance from the block centre with 144, so text shows within 12
        // blocks without a square root.
        return dx * dx + dy * dy + dz * dz < 12.0 * 12.0;
    }

    @Override
    public AABB getRenderBoundingBox(FuseBoxBlockEntity be) {
        // Inflating the block box by 0.8 keeps parts outside the block inside the culling box,
        // such as the terminals and the swung-open door.
        return new AABB(be.getBlockPos()).inflate(0.8);
    }
}
