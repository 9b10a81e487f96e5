/*
 * Draws a cabinet block entity entirely from code-built boxes and quads. Cable stubs are drawn in
 * world orientation first. Everything else is drawn inside a pose rotated by the block's FACING:
 * the shell, a door swung by the entity's interpolated door value, three fuse slots read from the
 * entity, the terminals, and a load display. The display appears only once the door is mostly
 * open. It colours a bar by load factor and, within 13 blocks of the camera, prints two text
 * lines. Sprites come from `SpriteCache`, and every helper assumes `render` has already pushed the
 * local frame.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.world.level.block.GridConnectionCabinetBlock;
import com.fenravan.iv.world.level.block.entity.GridConnectionCabinetBlockEntity;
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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Grid connection cabinet: a two-block-high shell with a swinging front door,
 * a row of three main fuse slots inside and, once the door is open, a load
 * gauge with a short text readout.
 */
public class GridConnectionCabinetRenderer implements BlockEntityRenderer<GridConnectionCabinetBlockEntity> {

    /**
     * Default-namespace block textures, resolved to atlas sprites through `SpriteCache` each time
     * a part is drawn.
     */
    private static final ResourceLocation SHELL = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation PLINTH = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation DARK = ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation PANEL = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation HAZARD = ResourceLocation.withDefaultNamespace("block/yellow_concrete");

    /**
     * Local coordinates in blocks. HEIGHT spans two blocks, FRONT_Z..BACK_Z is the shell depth,
     * SIDE is the inset of each side wall, and PLINTH_TOP is where the walls start.
     */
    private static final float HEIGHT = 2.0F;
    private static final float FRONT_Z = 0.22F;
    private static final float BACK_Z = 0.80F;
    private static final float SIDE = 0.14F;
    private static final float PLINTH_TOP = 0.13F;

    /**
     * Plain RGB with no alpha; the text path ORs in opaque alpha before passing these to the font.
     */
    private static final int TINT_BLOWN = 0x332E28;
    private static final int TINT_SOCKET = 0x4A4E54;
    private static final int TINT_OK = 0x46E05A;
    private static final int TINT_WARN = 0xE8C33A;
    private static final int TINT_ALARM = 0xE03A32;

    private final Font font;

    public GridConnectionCabinetRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(GridConnectionCabinetBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        if (be == null || be.isRemoved()) return;
        // Falls back to NORTH if the state lacks FACING, so a mismatched state still renders.
        Direction facing = be.getBlockState().hasProperty(GridConnectionCabinetBlock.FACING)
            ? be.getBlockState().getValue(GridConnectionCabinetBlock.FACING)
            : Direction.NORTH;

        // One consumer on the block atlas is shared by every box, quad and helper below.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Cable stubs, drawn in world orientation.
        CableStubGeometry.render(ps, vc, be.getLevel(), be.getBlockPos(), light, GridConnectionCabinetBlock.LAYOUT, facing);

        // Rotate into the block's local frame.
        ps.pushPose();
        // Rotates about the block's vertical centre line. For NORTH the opposite is SOUTH with yaw
        // 0, so NORTH uses the unrotated local frame. SOUTH turns by -180 degrees.
        ps.translate(0.5, 0.0, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.getOpposite().toYRot()));
        ps.translate(-0.5, 0.0, -0.5);

        // Computed once per frame: `renderDoor` scales its 118-degree swing by this value, and
        // `renderDisplay` uses it as the open threshold.
        float swing = be.getDoorSwing(partialTick);
        renderShell(ps, vc, light);
        renderDoor(ps, vc, light, swing);
        renderFuseRail(ps, vc, be, light);
        TerminalGeometry.both(ps, vc, be.getLevel(), be.getBlockPos(), light, 1.0F, FRONT_Z);
        renderDisplay(ps, vc, bufferSource, be, light, swing);

        // Matches the push above; without it the rotation would leak into later block entities.
        ps.popPose();
    }

    // --- box helpers (horizontal coordinate mirrored: x = 1 - a) -------------------

    /** Box in local coordinates with the horizontal coordinate mirrored. */
    private void frontBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light, int tint,
                          float a0, float y0, float z0, float a1, float y1, float z1) {
        // Maps a0..a1 to 1-a1..1-a0 so the minimum stays below the maximum. For example, a =
        // 0.14..0.19 becomes x = 0.81..0.86.
        SawmillGeometry.box(ps, vc, s, light, tint, 1 - a1, y0, z0, 1 - a0, y1, z1);
    }

    /** Flat quad facing -Z at local depth z, horizontal coordinate mirrored like {@link #frontBox}. */
    private void frontQuad(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int light, int tint,
                           float a0, float y0, float a1, float y1, float z) {
        // Uses the current pose directly without pushing. UVs are inset to 0.10–0.90 of the
        // sprite, and the normal is (0, 0, -1).
        Matrix4f m = ps.last().pose();
        SawmillGeometry.quad(vc, m, s, light, tint,
            1 - a1, y0, z, 1 - a0, y0, z, 1 - a0, y1, z, 1 - a1, y1, z,
            0.10F, 0.10F, 0.90F, 0.90F, 0, 0, -1);
    }

    private void renderShell(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite shell = SpriteCache.get(SHELL);
        TextureAtlasSprite plinth = SpriteCache.get(PLINTH);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK);

        // Plinth.
        frontBox(ps, vc, plinth, light, 0xFFFFFF, SIDE - 0.035F, 0.0F, FRONT_Z - 0.035F,
            1.0F - SIDE + 0.035F, PLINTH_TOP, BACK_Z + 0.035F);
        // Back wall and side walls.
        frontBox(ps, vc, shell, light, 0xFFFFFF, SIDE, PLINTH_TOP, BACK_Z - 0.06F,
            1.0F - SIDE, HEIGHT - 0.08F, BACK_Z);
        // Two walls, each 0.05 thick, just inside the SIDE inset on either side.
        for (float[] wall : new float[][]{{SIDE, SIDE + 0.05F}, {1.0F - SIDE - 0.05F, 1.0F - SIDE}}) {
            frontBox(ps, vc, shell, light, 0xFFFFFF, wall[0], PLINTH_TOP, FRONT_Z, wall[1], HEIGHT - 0.08F, BACK_Z);
        }
        // Dark floor inside the shell.
        frontBox(ps, vc, dark, light, 0xFFFFFF, SIDE, PLINTH_TOP, FRONT_Z, 1.0F - SIDE, PLINTH_TOP + 0.05F, BACK_Z);
        // Ribs on the outside of the back wall.
        for (int i = 0; i < 5; i++) {
            // Five ribs at a = 0.195, 0.232 … 0.343, each 0.016 wide, standing 0.012 proud of the
            // back face.
            float a = SIDE + 0.055F + i * 0.037F;
            frontBox(ps, vc, shell, light, 0xD8DCE0, a, PLINTH_TOP + 0.06F, BACK_Z, a + 0.016F, HEIGHT - 0.14F, BACK_Z + 0.012F);
        }
        // Roof and its front overhang.
        frontBox(ps, vc, shell, light, 0xFFFFFF, SIDE - 0.045F, 1.90F, FRONT_Z - 0.045F, 1.0F - SIDE + 0.045F, HEIGHT - 0.035F, BACK_Z + 0.020F);
        // A second slab, only 0.14 deep past FRONT_Z, thickens the front edge of the roof into an
        // overhang.
        frontBox(ps, vc, shell, light, 0xFFFFFF, SIDE - 0.045F, 1.925F, FRONT_Z - 0.045F, 1.0F - SIDE + 0.045F, HEIGHT - 0.010F, FRONT_Z + 0.140F);
        // Dark vent slots on the inside of the back wall, low and high.
        for (int i = 0; i < 4; i++) {
            // Four slots per row at a = 0.21 to 0.345, recessed into the back wall's inner face.
            float a = SIDE + 0.07F + i * 0.045F;
            frontBox(ps, vc, dark, light, 0xFFFFFF, a, PLINTH_TOP + 0.09F, BACK_Z - 0.065F, a + 0.028F, PLINTH_TOP + 0.20F, BACK_Z - 0.055F);
            frontBox(ps, vc, dark, light, 0xFFFFFF, a, HEIGHT - 0.30F, BACK_Z - 0.065F, a + 0.028F, HEIGHT - 0.20F, BACK_Z - 0.055F);
        }
        // Steel brackets at the back of the base.
        for (float a : new float[]{0.33F, 0.60F}) {
            // Brackets run from inside the back wall to 0.1 behind it, below the plinth top.
            frontBox(ps, vc, steel, light, 0xFFFFFF, a, 0.02F, BACK_Z + 0.02F, a + 0.100F, PLINTH_TOP + 0.02F, BACK_Z + 0.1F);
        }
    }

    /** Front door, hinged on a vertical edge and swung open by up to 118 degrees. */
    private void renderDoor(PoseStack ps, VertexConsumer vc, int light, float swing) {
        TextureAtlasSprite shell = SpriteCache.get(SHELL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite hazard = SpriteCache.get(HAZARD);

        // Hinge at the inner edge of one side wall.
        ps.pushPose();
        // Built without `frontBox`, so x is unmirrored. 0.81 is 1 - (SIDE + 0.05), the inner face
        // of one wall, and the door reaches back 0.62 to x = 0.19, the inner face of the other.
        ps.translate(0.81F, 0.0F, FRONT_Z);
        // Swing 1 turns the door -118 degrees about the hinge; 0.5 turns it -59 degrees.
        ps.mulPose(Axis.YP.rotationDegrees(-118.0F * swing));
        float dw = 0.62F;
        // The leaf is 0.035 thick and sits just in front of FRONT_Z, so it turns with the hinge
        // pose.
        SawmillGeometry.box(ps, vc, shell, light, 0xFFFFFF, -dw, PLINTH_TOP + 0.04F, -0.035F, 0.0F, HEIGHT - 0.16F, 0.0F);
        // Hazard plate on the outside + handle.
        SawmillGeometry.box(ps, vc, hazard, light, 0xFFFFFF, -dw * 0.72F, HEIGHT - 0.58F, -0.047F, -dw * 0.28F, HEIGHT - 0.30F, -0.036F);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, -dw * 0.14F, HEIGHT - 1.08F, -0.052F, -dw * 0.04F, HEIGHT - 0.98F, -0.030F);
        ps.popPose();
    }

    /**
     * Row of three NH fuse slots: jaws always, a fuse on top if one is fitted.
     * A stack that is not a {@link FuseItem} counts as blown and is drawn dark.
     */
    private void renderFuseRail(PoseStack ps, VertexConsumer vc, GridConnectionCabinetBlockEntity be, int light) {
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite dark = SpriteCache.get(DARK);
        TextureAtlasSprite panel = SpriteCache.get(PANEL);

        // Rail spans l = 0.16 to r = 0.84 and y = 1.02 to 1.52.
        float l = SIDE + 0.020F;
        float r = 1.0F - SIDE - 0.020F;
        float top = 1.52F;
        float bot = 1.02F;

        // Backing panel behind the fuses.
        frontBox(ps, vc, panel, light, 0x9AA2AA, l - 0.04F, bot - 0.06F, FRONT_Z + 0.48F,
            r + 0.04F, top + 0.06F, FRONT_Z + 0.50F);
        // Three slots side by side.
        float g = (r - l) / 3.0F;
        float h = (top - bot) * 0.5F;
        float w = g * 0.30F;
        float dz = 0.055F;
        float slotZ = FRONT_Z + 0.425F;
        for (int slot = 0; slot < 3; slot++) {
            // Slot centres at about 0.273, 0.5 and 0.727, all at height 1.27.
            float cx = l + (slot + 0.5F) * g;
            float cy = (bot + top) * 0.5F;
            // Jaws are drawn for every slot, including empty ones.
            FuseGeometry.placeUpright(ps, () -> FuseGeometry.nhJaws(ps, vc, light, h * 0.86F, w, dz), cx, cy, slotZ, 0F);
            ItemStack fuse = be.getFuse(slot);
            // An empty slot shows jaws only.
            if (fuse.isEmpty()) continue;
            boolean intact = fuse.getItem() instanceof FuseItem;
            // Any non-empty stack whose item is not a `FuseItem` gets the blown tint and is passed
            // as not intact.
            int tint = intact ? ratingTint(fuse) : TINT_BLOWN;
            FuseGeometry.placeUpright(ps, () -> FuseGeometry.nhFuse(ps, vc, light, h * 0.88F, w, dz, tint, intact), cx, cy, slotZ, 0F);
        }
    }

    /**
     * Tints by rating bands: up to 2000 W, up to 5500 W, and above. For example, 4000 W falls in
     * the middle band.
     */
    private int ratingTint(ItemStack fuse) {
        if (fuse.getItem() instanceof FuseItem fs) {
            int w = fs.getRatingWatts();
            if (w <= 2_000) return 0x9BD8A0;
            if (w <= 5_500) return 0xE0C07A;
            return 0xE09B94;
        }
        return 0xF2E6C8;
    }

    /** Load gauge (demand relative to the fuse rating) and two text lines, shown while the door is open. */
    private void renderDisplay(PoseStack ps, VertexConsumer vc, MultiBufferSource bufferSource,
                               GridConnectionCabinetBlockEntity be, int light, float swing) {
        // Only once the door is open far enough.
        if (swing < 0.35F) return;
        // Reached only when swing is at least 0.35, so a closed or barely opened door hides the
        // panel and text.
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);

        float y0 = 1.6F;
        float y1 = 1.84F;
        float z0 = 0.67F;
        float a0 = SIDE + 0.05F, a1 = 1.0F - SIDE - 0.05F;
        // bezel + panel
        frontBox(ps, vc, steel, light, 0xFFFFFF, a0 - 0.015F, y0 - 0.015F, z0,
            a1 + 0.015F, y1 + 0.015F, z0 + 0.03F);
        // The panel face sits 0.007 in front of the bezel face, so it is not coplanar with it.
        frontBox(ps, vc, panel, light, 0x14181C, a0, y0, z0 - 0.007F, a1, y1, z0);

        float ff = be.getLoadFactor();
        // A rating of zero or less counts as no inlet. This forces the alarm colour, a full bar
        // and the fixed label lines.
        boolean noInlet = be.getFuseRatingWatts() <= 0;
        int tint;
        // Thresholds on the load factor: 0.75 gives warn, 0.95 gives alarm, and 0.5 gives OK.
        if (noInlet || ff >= 0.90F) tint = TINT_ALARM;
        else if (ff >= 0.70F) tint = TINT_WARN;
        else tint = TINT_OK;

        float bar0 = y0 + 0.020F;
        float bar1 = y0 + 0.056F;
        float inL = a0 + 0.030F, inR = a1 - 0.030F;
        // A floor of 0.02 keeps a sliver of bar visible at zero load. For example, ff 0.5 fills
        // half the inner width.
        float fill = noInlet ? 1.0F : Math.max(0.02F, ff);
        frontQuad(ps, vc, panel, LightTexture.FULL_BRIGHT, 0x0B0E11, inL, bar0, inR, bar1, z0 - 0.009F);
        // The coloured fill sits 0.002 in front of the dark track to avoid z-fighting. Both are
        // full-bright, so the gauge reads in darkness.
        frontQuad(ps, vc, panel, LightTexture.FULL_BRIGHT, tint, inL, bar0, inL + (inR - inL) * fill, bar1, z0 - 0.011F);

        // Text only within 13 blocks of the camera.
        Camera cam = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Distance from the block's centre at height 1.0. The squared sum is compared with 169 (13
        // squared) to avoid a square root.
        double dx = be.getBlockPos().getX() + 0.5 - cam.getPosition().x;
        double dy = be.getBlockPos().getY() + 1.0 - cam.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - cam.getPosition().z;
        if (dx * dx + dy * dy + dz * dz >= 169.0) return;
        String line1;
        String line2;
        if (noInlet) {
            // With no inlet, the label pair shown depends on whether any slot holds a stack.
            if (be.hasAnyFuse()) { line1 = "HAUPTSICHERUNG"; line2 = "AUSGELOEST"; }
            else { line1 = "KEINE"; line2 = "HAUPTSICHERUNG"; }
        } else {
            // Shows generation, then demand against the fuse rating, using the values read from
            // the entity.
            line1 = "NETZ " + be.getGeneration() + " W";
            line2 = be.getCircuitDemand() + " / " + be.getFuseRatingWatts() + " W";
        }
        // The first line takes the gauge colour with full alpha; the second uses a fixed grey.
        drawLine(ps, bufferSource, line1, y1 - 0.075F, tint | 0xFF000000);
        drawLine(ps, bufferSource, line2, y1 - 0.128F, 0xFFB9C1C9);
    }

    private void drawLine(PoseStack ps, MultiBufferSource bufferSource, String text, float y, int color) {
        ps.pushPose();
        // x 0.5 centres the text. z 0.657 is just in front of the panel face at 0.663, so the
        // glyphs are not hidden by it.
        ps.translate(0.5, y, 0.657F);
        ps.mulPose(Axis.YP.rotationDegrees(180.0F));
        // Each font pixel becomes 0.0038 blocks.
        float scale = 0.0038F;
        // A negative y scale, combined with the 180-degree turn, makes the font's y-down
        // glyphs read upright on the front.
        ps.scale(scale, -scale, scale);
        // Starting at -w/2 centres the line on the translated point.
        float w = font.width(text);
        font.drawInBatch(text, -w / 2.0F, 0.0F, color, false, ps.last().pose(), bufferSource,
            Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        ps.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(GridConnectionCabinetBlockEntity be) {
        // Grows the block's box by 1.2 in every direction, then 2 more upward, so the two-block
        // body and parts beyond the block edges stay within the render bounds.
        return new AABB(be.getBlockPos()).inflate(1.2).expandTowards(0, 2.0, 0);
    }
}
