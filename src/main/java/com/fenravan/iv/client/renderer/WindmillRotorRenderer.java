/*
 * Draws a windmill rotor for its block entity each frame. render moves to the block centre, turns
 * the rotor's Z axle toward the horizontal facing, spins everything by the tick-interpolated
 * angle, then draws the hub and four copies of one sail, each turned a further 90 degrees about
 * the axle. renderSail builds a sail in its own local frame, with the spar along +Y and the
 * cross-beams and cloth out along +X, so rotating that frame is enough to place every blade. All
 * geometry goes into one cutout, no-cull buffer on the block atlas. The push/pop pairs must stay
 * balanced so the caller's pose stack is left as it was found.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.WindmillRotorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renderer for windmill rotors.
 * Renders a hub cylinder and four sails with wooden frames and cloth.
 *
 * <p><b>Orientation:</b> Uses {@code getFacing()} to orient the rotor axle.</p>
 *
 * <p><b>Animation:</b> Uses {@code getRotation()} plus {@code getRotationSpeed()} scaled by
 * the partial tick for the visual blade rotation.</p>
 *
 * <p>Uses stripped oak log, white wool and iron block textures (registered Minecraft block textures).</p>
 */
public class WindmillRotorRenderer implements BlockEntityRenderer<WindmillRotorBlockEntity> {
    
    // Textures (stripped oak log for frame, white wool for sails, iron for hub)
    private static final ResourceLocation OAK_LOG = ResourceLocation.withDefaultNamespace("block/oak_log");
    /**
     * UVs from these sprites are used against InventoryMenu.BLOCK_ATLAS, so each path must name a
     * texture that lives in the block atlas.
     */
    private static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    private static final ResourceLocation WHITE_WOOL = ResourceLocation.withDefaultNamespace("block/white_wool");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    
    // Dimensions
    private static final float HUB_RADIUS = 0.5f;
    /**
     * Sizes are in block units in the rotor's local frame, measured from the axle at the block
     * centre; with SAIL_LENGTH 8 the blade tips reach 8 blocks out, which the 10-block extent in
     * getRenderBoundingBox has to cover.
     */
    private static final float HUB_LENGTH = 0.8f;
    private static final float SAIL_LENGTH = 8.0f;
    private static final float SAIL_WIDTH = 2.4f;
    private static final float BEAM_RADIUS = 0.15f;
    private static final float FRAME_RADIUS = 0.06f;
    
    public WindmillRotorRenderer(BlockEntityRendererProvider.Context context) {}
    
    @Override
    public void render(WindmillRotorBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A null or already removed entity draws nothing, and returning before pushPose leaves the
        // pose stack untouched on that path.
        if (be == null || be.isRemoved()) return;
        
        Direction facing = be.getFacing();
        float rotation = be.getRotation();
        float rotationSpeed = be.getRotationSpeed();
        
        // Adds the elapsed fraction of this tick's speed so the blades move smoothly between
        // ticks: rotation 30, speed 4 and partialTick 0.5 give 32. The result goes to
        // rotationDegrees, so both values are treated as degrees and degrees per tick.
        float interpolatedRotation = rotation + (rotationSpeed * partialTick);
        
        poseStack.pushPose();
        // Moves the origin to the block centre so the facing turn and the spin both pivot there
        // instead of at the block's corner.
        poseStack.translate(0.5, 0.5, 0.5);
        
        // Orient rotor axle (Z-axis by default) to match facing
        switch (facing) {
            case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(0));
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180));
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90));
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));
            // UP and DOWN take no turn, leaving the axle along Z exactly as for NORTH.
            default -> {}
        }
        
        // One buffer serves the hub, beams and cloth, and the no-cull type keeps faces visible
        // whichever way their winding points.
        var consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        
        // Get sprites - use real registered textures
        TextureAtlasSprite woodSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite clothSprite = getSprite(WHITE_WOOL);
        TextureAtlasSprite metalSprite = getSprite(IRON_BLOCK);
        
        poseStack.pushPose();
        // Spin the whole rotor around its axle
        poseStack.mulPose(Axis.ZN.rotationDegrees(interpolatedRotation));
        
        // Render hub
        renderHub(poseStack, consumer, metalSprite, woodSprite, packedLight, packedOverlay);
        
        // Render 4 sails at 90-degree intervals
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // Each sail gets its own push/pop so the turns do not accumulate past i * 90. Sail 0
            // points up +Y from the axle, and each later sail is a further quarter turn about +Z.
            poseStack.mulPose(Axis.ZP.rotationDegrees(i * 90));
            renderSail(poseStack, consumer, woodSprite, clothSprite, packedLight, packedOverlay);
            poseStack.popPose();
        }
        
        poseStack.popPose();
        // Pops the spin entry first and then the centre/facing entry, matching the two pushes made
        // earlier in render.
        poseStack.popPose();
    }
    
    /**
     * Render the central hub cylinder using cached mesh.
     */
    private void renderHub(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                          TextureAtlasSprite metalSprite, TextureAtlasSprite woodSprite,
                          int light, int overlay) {
        // Main axle - along Z - CACHED
        CachedMeshRenderer.renderCylinderZ_Fast(poseStack, consumer, metalSprite,
                -HUB_LENGTH / 2, HUB_LENGTH / 2, 0, 0, HUB_RADIUS, light, overlay);
        
        // Secondary axle - extends forward (+Z) - CACHED
        CachedMeshRenderer.renderCylinderZ_Fast(poseStack, consumer, woodSprite,
                HUB_LENGTH / 2, HUB_LENGTH / 2 + 0.8f, 0, 0, BEAM_RADIUS, light, overlay);
    }
    
    /**
     * Render a single sail - wooden tapered blade with cloth sail.
     */
    private void renderSail(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                           TextureAtlasSprite woodSprite, TextureAtlasSprite clothSprite,
                           int light, int overlay) {
        // Captured before the cross-beam loop. Those beams push and pop their own entries, so this
        // matrix is still the sail's frame when the cloth quads use it afterwards.
        Matrix4f pose = poseStack.last().pose();
        
        // Wood texture UV coords (for main beam)
        float woodU0 = woodSprite.getU0();
        float woodU1 = woodSprite.getU1();
        float woodV0 = woodSprite.getV0();
        float woodV1 = woodSprite.getV1();
        
        // Cloth texture UV coords (full texture for sail fabric)
        float clothU0 = clothSprite.getU0();
        float clothU1 = clothSprite.getU1();
        float clothV0 = clothSprite.getV0();
        float clothV1 = clothSprite.getV1();
        
        // 1. Render main blade spar using cached mesh
        CachedMeshRenderer.renderCylinderY_Fast(poseStack, consumer, woodSprite,
                HUB_RADIUS, SAIL_LENGTH, 0, 0, BEAM_RADIUS, light, overlay);
        
        // 2. Render cross-beams (horizontal struts) along the blade
        int numCrossBeams = 6;
        for (int i = 1; i <= numCrossBeams; i++) {
            // Spaces six beams evenly between the hub edge and the tip, leaving out both ends. (8
            // - 0.5) * i / 7 above 0.5 gives about 1.57 for i = 1 and 6.93 for i = 6.
            float beamY = HUB_RADIUS + (SAIL_LENGTH - HUB_RADIUS) * i / (numCrossBeams + 1);
            // Shortens beams toward the tip by 30 percent of i / 8. i = 1 gives 2.4 * 0.9625 =
            // 2.31, and i = 6 gives 2.4 * 0.775 = 1.86.
            float beamLength = SAIL_WIDTH * (1.0f - (float) i / (numCrossBeams + 2) * 0.3f);
            
            poseStack.pushPose();
            poseStack.translate(0, beamY, 0);
            // Beams run from the spar at x = 0 out to +x, the same side the cloth occupies, so the
            // whole sail lies on one side of its spar.
            renderCylinderX(poseStack, consumer, woodSprite, 0, beamLength, 0, 0, FRAME_RADIUS, light, overlay);
            
            if (i > 1) {
                float prevY = HUB_RADIUS + (SAIL_LENGTH - HUB_RADIUS) * (i - 1) / (numCrossBeams + 1);
                float diagonalLength = (float) Math.sqrt(Math.pow(beamY - prevY, 2) + Math.pow(beamLength * 0.7f, 2));
            }
            poseStack.popPose();
        }
        
        // 3. Render cloth billboard
        float clothOffset = 0.02f;
        // The cloth is a trapezoid from 0.8 to 7.8 along the blade. It is 2.16 wide at the root
        // and 0.7 of that, about 1.51, at the tip. clothOffset puts its two faces 0.02 either side
        // of the spar plane so they do not share a depth.
        float clothStart = HUB_RADIUS + 0.3f;
        float clothEnd = SAIL_LENGTH - 0.2f;
        float clothWidth = SAIL_WIDTH * 0.9f;
        
        // FRONT face: vertices go counter-clockwise from viewer (+Z side)
        consumer.addVertex(pose, 0, clothStart, clothOffset)
                .setColor(255, 255, 255, 255).setUv(clothU0, clothV0)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, clothWidth, clothStart, clothOffset)
                .setColor(255, 255, 255, 255).setUv(clothU1, clothV0)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, clothWidth * 0.7f, clothEnd, clothOffset)
                .setColor(255, 255, 255, 255).setUv(clothU1, clothV1)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        consumer.addVertex(pose, 0, clothEnd, clothOffset)
                .setColor(255, 255, 255, 255).setUv(clothU0, clothV1)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, 1);
        
        // BACK face: reverse winding (clockwise from +Z viewer)
        consumer.addVertex(pose, clothWidth, clothStart, -clothOffset)
                .setColor(240, 240, 240, 255).setUv(clothU0, clothV0)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        // The back face lists the same corners in reverse order with U mirrored, so the texture is
        // not flipped when seen from -Z. Its 240 tint makes that side slightly darker than the
        // front.
        consumer.addVertex(pose, 0, clothStart, -clothOffset)
                .setColor(240, 240, 240, 255).setUv(clothU1, clothV0)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(pose, 0, clothEnd, -clothOffset)
                .setColor(240, 240, 240, 255).setUv(clothU1, clothV1)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
        consumer.addVertex(pose, clothWidth * 0.7f, clothEnd, -clothOffset)
                .setColor(240, 240, 240, 255).setUv(clothU0, clothV1)
                .setOverlay(overlay).setLight(light).setNormal(0, 0, -1);
    }
    
    /**
     * Render a cylinder along the X-axis (horizontal).
     */
    private void renderCylinderX(PoseStack poseStack, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                 TextureAtlasSprite sprite, float x1, float x2, float yCenter, float zCenter,
                                 float radius, int light, int overlay) {
        Matrix4f pose = poseStack.last().pose();
        // segments comes from the shared tables so beams match the cylinder meshes. The loop reads
        // index i + 1, which reaches segments itself on the last pass, so the tables must answer
        // that index to close the ring.
        int segments = CachedMeshRenderer.CylinderTables.getSegmentCount();
        
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        for (int i = 0; i < segments; i++) {
            // Use cached sin/cos values - no trig computation!
            float y1 = yCenter + CachedMeshRenderer.CylinderTables.sin(i) * radius;
            float z1 = zCenter + CachedMeshRenderer.CylinderTables.cos(i) * radius;
            float y2 = yCenter + CachedMeshRenderer.CylinderTables.sin(i + 1) * radius;
            float z2 = zCenter + CachedMeshRenderer.CylinderTables.cos(i + 1) * radius;
            
            // The normal is constant across each quad, taken from the tables at index i rather
            // than per vertex.
            float ny = CachedMeshRenderer.CylinderTables.normalSin(i);
            float nz = CachedMeshRenderer.CylinderTables.normalCos(i);
            
            consumer.addVertex(pose, x1, y1, z1)
                    .setColor(255, 255, 255, 255).setUv(u0, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, ny, nz);
            consumer.addVertex(pose, x2, y1, z1)
                    .setColor(255, 255, 255, 255).setUv(u1, v0)
                    .setOverlay(overlay).setLight(light).setNormal(0, ny, nz);
            consumer.addVertex(pose, x2, y2, z2)
                    .setColor(255, 255, 255, 255).setUv(u1, v1)
                    .setOverlay(overlay).setLight(light).setNormal(0, ny, nz);
            consumer.addVertex(pose, x1, y2, z2)
                    .setColor(255, 255, 255, 255).setUv(u0, v1)
                    .setOverlay(overlay).setLight(light).setNormal(0, ny, nz);
        }
    }
    
    /**
     * Get texture sprite from atlas.
     */
    private TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Lookup is delegated to SpriteCache; render calls this three times per frame.
        return SpriteCache.get(texture);
    }
    
    /**
     * Never render off-screen.
     */
    @Override
    public boolean shouldRenderOffScreen(WindmillRotorBlockEntity be) {
        // Returning false leaves visibility to the normal culling against getRenderBoundingBox.
        return false;
    }
    
    public int getViewDistance() {
        return 256;
    }
    
    /**
     * Render bounding box extends 10 blocks around the rotor to cover the blade span.
     */
    @Override
    public net.minecraft.world.phys.AABB getRenderBoundingBox(WindmillRotorBlockEntity be) {
        // Extends 10 blocks on every side, plus 1 on the max side for the block itself. At (100,
        // 64, -20) this spans (90, 54, -30) to (111, 75, -9), which is enough for the 8-block
        // sails from the block centre in any facing.
        BlockPos pos = be.getBlockPos();
        float extend = 10.0f; 
        return new net.minecraft.world.phys.AABB(
                pos.getX() - extend, pos.getY() - extend, pos.getZ() - extend,
                pos.getX() + extend + 1, pos.getY() + extend + 1, pos.getZ() + extend + 1
        );
    }
}
