/*
 * Draws the radio block entity each frame out of textured boxes, in a block-local space turned to
 * match the block's facing. render pushes a pose, rotates about the block centre by FACING and
 * sends the body, the front plates, the handle and the antenna through renderBox. It then draws
 * the lid, flat or tilted depending on OPEN, and adds a spinning disc quad while the entity
 * reports both a disc and playback. All geometry goes into one entityCutoutNoCull buffer on the
 * block atlas. Sprites come from SpriteCache through getSprite, and the disc sprite is also kept
 * in a static field.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.RadioBlock;
import com.fenravan.iv.world.level.block.entity.RadioBlockEntity;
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Matrix4f;

@SuppressWarnings("null")
public class RadioBlockRenderer implements BlockEntityRenderer<RadioBlockEntity> {

    /**
     * One model pixel in block units, so the boxes below are written in sixteenths: 12*PX is 0.75
     * of a block.
     */
    private static final float PX = 1f / 16;

    /**
     * Sprite names in the block atlas; renderBox looks each one up again on every call.
     */
    private static final ResourceLocation DARK_OAK = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation IRON = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation COPPER = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation BLACK = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation NOTE = ResourceLocation.withDefaultNamespace("block/note_block");
    /**
     * Static, so it is shared by every renderer instance; it is filled with the IRON sprite on the
     * first frame a disc is drawn and is never cleared.
     */
    private static TextureAtlasSprite cachedDiscSprite;

    /**
     * The context is ignored; the renderer keeps no per-instance state.
     */
    public RadioBlockRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(RadioBlockEntity radio, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Every push in render is matched by a pop, so the caller's pose stack comes back
        // unchanged.
        ps.pushPose();

        BlockState radioState = radio.getBlockState();

        // Moving to the centre, rotating and moving back turns the model about the block's
        // vertical axis rather than its corner. SOUTH has a Y rotation of 0, so for that facing
        // the coordinates below are used exactly as written.
        ps.translate(0.5, 0, 0.5);
        Direction facing = (Direction) radioState.getValue((Property) RadioBlock.FACING);
        ps.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        ps.translate(-0.5, 0, -0.5);

        // Both the boxes and the disc write into this one consumer, and the no-cull type shows
        // faces from either side.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Body, spanning pixels x 2..14, y 0..7, z 4..12; the plates that follow start at z 3.7 or
        // 3.8 and so stand 0.2 to 0.3 px proud of its front face at z 4.
        renderBox(ps, vc, 2*PX, 0, 4*PX, 12*PX, 7*PX, 8*PX, DARK_OAK, packedLight);
        renderBox(ps, vc, 2.5f*PX, 1f*PX, 3.8f*PX, 4*PX, 5f*PX, 0.3f*PX, IRON, packedLight);
        renderBox(ps, vc, 9.5f*PX, 1f*PX, 3.8f*PX, 4*PX, 5f*PX, 0.3f*PX, IRON, packedLight);
        renderBox(ps, vc, 6.5f*PX, 2f*PX, 3.7f*PX, 3*PX, 3*PX, 0.4f*PX, COPPER, packedLight);
        renderBox(ps, vc, 3*PX, 7*PX, 7.5f*PX, 0.5f*PX, 2*PX, 1*PX, IRON, packedLight);
        renderBox(ps, vc, 12.5f*PX, 7*PX, 7.5f*PX, 0.5f*PX, 2*PX, 1*PX, IRON, packedLight);
        renderBox(ps, vc, 3*PX, 9*PX, 7.5f*PX, 10*PX, 0.5f*PX, 1*PX, IRON, packedLight);
        // Thin rod 6 px tall standing on the top surface near the right rear.
        renderBox(ps, vc, 13f*PX, 7*PX, 8f*PX, 0.4f*PX, 6*PX, 0.4f*PX, IRON, packedLight);

        boolean isOpen = (Boolean) radioState.getValue((Property) RadioBlock.OPEN);
        if (isOpen) {
            // When open, a black plate fills the lid opening. The lid is then hinged at its z 11
            // edge and rotated -60° about X, so its far edge ends about 5.2 px higher (6·sin60°)
            // and 3 px further along +z (6·cos60°).
            renderBox(ps, vc, 4f*PX, 7*PX, 5f*PX, 8f*PX, 0.3f*PX, 6*PX, BLACK, packedLight);
            ps.pushPose();
            ps.translate(4f*PX, 7.3f*PX, 11f*PX);
            ps.mulPose(Axis.XP.rotationDegrees(-60f));
            renderBox(ps, vc, 0, 0, 0, 8f*PX, 0.3f*PX, 6*PX, NOTE, packedLight);
            ps.popPose();
        } else {
            // When closed, the lid sits flat in the same footprint the black plate uses when open.
            renderBox(ps, vc, 4f*PX, 7*PX, 5f*PX, 8f*PX, 0.3f*PX, 6*PX, NOTE, packedLight);
        }

        // The disc is drawn only while both checks hold. Its angle grows 3° per tick plus the
        // partial tick for smooth motion: 20 ticks with partialTick 0.5 give 61.5°.
        if (radio.hasDisc() && radio.isPlaying()) {
            float spin = (radio.getTicksPlaying() + partialTick) * 3.0f;
            ps.pushPose();
            // The pivot is the centre of the lid, and y 7.3 is the top of the closed lid plate.
            ps.translate(8f*PX, 7.3f*PX, 8f*PX);
            ps.mulPose(Axis.YP.rotationDegrees(spin));
            if (cachedDiscSprite == null) cachedDiscSprite = getSprite(IRON);
            TextureAtlasSprite discSprite = cachedDiscSprite;
            float r = 2.5f*PX;
            // Raises the quad 0.02 blocks above the pivot so it sits just over the lid surface.
            float thick = 0.02f;
            Matrix4f m = ps.last().pose();
            float u0 = discSprite.getU0(), u1 = discSprite.getU1();
            float v0 = discSprite.getV0(), v1 = discSprite.getV1();
            // A single upward-facing quad 5 px wide, tinted bluish grey. Unlike the boxes, it
            // passes the caller's packedOverlay.
            vc.addVertex(m, -r, thick, -r).setColor(180, 180, 200, 255).setUv(u0, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0, 1, 0);
            vc.addVertex(m, r, thick, -r).setColor(180, 180, 200, 255).setUv(u1, v0).setOverlay(packedOverlay).setLight(packedLight).setNormal(0, 1, 0);
            vc.addVertex(m, r, thick, r).setColor(180, 180, 200, 255).setUv(u1, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0, 1, 0);
            vc.addVertex(m, -r, thick, r).setColor(180, 180, 200, 255).setUv(u0, v1).setOverlay(packedOverlay).setLight(packedLight).setNormal(0, 1, 0);
            ps.popPose();
        }

        ps.popPose();
    }

    /**
     * Emits six quads (24 vertices) for the axis-aligned box from (x,y,z) to (x+w,y+h,z+d) in the
     * current pose. Each face stretches the whole sprite and gets a fixed light value.
     */
    private void renderBox(PoseStack poseStack, VertexConsumer vc,
                           float x, float y, float z,
                           float w, float h, float d,
                           ResourceLocation texture, int light) {
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = poseStack.last().pose();

        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // White base; faces darken it by fixed offsets: top 255, bottom 225, north 245, south 240,
        // west and east 235, so every channel stays within 0..255.
        int r = 255, g = 255, b = 255, alpha = 255;

        // Opposite corner of the box; w, h and d are sizes, not end coordinates.
        float x2 = x + w, y2 = y + h, z2 = z + d;

        // Top
        vc.addVertex(m, x, y2, z).setColor(r, g, b, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);

        // Bottom
        vc.addVertex(m, x, y, z2).setColor(r - 30, g - 30, b - 30, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z2).setColor(r - 30, g - 30, b - 30, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z).setColor(r - 30, g - 30, b - 30, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z).setColor(r - 30, g - 30, b - 30, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);

        // North (-Z)
        vc.addVertex(m, x, y, z).setColor(r - 10, g - 10, b - 10, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z).setColor(r - 10, g - 10, b - 10, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y2, z).setColor(r - 10, g - 10, b - 10, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x, y2, z).setColor(r - 10, g - 10, b - 10, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);

        // South (+Z)
        vc.addVertex(m, x2, y, z2).setColor(r - 15, g - 15, b - 15, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y, z2).setColor(r - 15, g - 15, b - 15, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y2, z2).setColor(r - 15, g - 15, b - 15, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y2, z2).setColor(r - 15, g - 15, b - 15, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);

        // West (-X)
        vc.addVertex(m, x, y, z2).setColor(r - 20, g - 20, b - 20, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y, z).setColor(r - 20, g - 20, b - 20, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z).setColor(r - 20, g - 20, b - 20, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z2).setColor(r - 20, g - 20, b - 20, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);

        // East (+X)
        vc.addVertex(m, x2, y, z).setColor(r - 20, g - 20, b - 20, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y, z2).setColor(r - 20, g - 20, b - 20, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r - 20, g - 20, b - 20, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z).setColor(r - 20, g - 20, b - 20, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
    }

    /**
     * Every sprite lookup in this class goes through SpriteCache.get.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
