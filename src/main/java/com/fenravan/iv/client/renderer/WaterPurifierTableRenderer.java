/*
 * Draws the purifier table from a mesh cached per block position, built in block-local space as if
 * facing north and turned to the block's facing at draw time. The geometry does not depend on the
 * facing, which only feeds the rebuild check through its ordinal. Each frame fetches or creates
 * the mesh, rebuilds it when needsRebuild reports true for that ordinal, then rotates the pose and
 * draws with the stone bricks sprite.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.WaterPurifierTableBlock;
import com.fenravan.iv.world.level.block.entity.WaterPurifierTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders the water purifier table using a cached mesh.
 * Base slab, water tank and table top with a book, flask and small brewing stand.
 */
public class WaterPurifierTableRenderer implements BlockEntityRenderer<WaterPurifierTableBlockEntity> {

    /**
     * Passed to getOrCreate together with the block position, so every table position gets its own
     * mesh entry under this key.
     */
    private static final String RENDERER_NAME = "WaterPurifierTable";
    private static final ResourceLocation STONE_BRICKS = ResourceLocation.withDefaultNamespace("block/stone_bricks");

    public WaterPurifierTableRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(WaterPurifierTableBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate(RENDERER_NAME, blockEntity.getBlockPos());
        
        // States without FACING fall back to NORTH, which applyFacing maps to 0 degrees, so the
        // mesh is drawn unrotated.
        Direction facing = Direction.NORTH;
        if (blockEntity.getBlockState().hasProperty(WaterPurifierTableBlock.FACING)) {
            facing = blockEntity.getBlockState().getValue(WaterPurifierTableBlock.FACING);
        }
        
        int stateHash = facing.ordinal();
        
        // beginBuild, buildMesh and endBuild must run in this order so the new geometry is
        // recorded under the current hash before render uses it.
        if (mesh.needsRebuild(stateHash)) {
            var builder = mesh.beginBuild();
            buildMesh(builder);
            mesh.endBuild(stateHash);
        }
        
        // The push and pop keep the facing rotation from leaking into later renderers that share
        // this PoseStack.
        poseStack.pushPose();
        applyFacing(poseStack, facing);
        
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(STONE_BRICKS);
        mesh.render(poseStack, consumer, sprite, light, overlay);
        
        poseStack.popPose();
    }

    /**
     * All coordinates are block units from 0 to 1 before rotation: the slab spans Y 0 to 0.125,
     * the tank up to 0.75 and the top up to 1.
     */
    private void buildMesh(CachedMeshRenderer.MeshBuilder b) {
        // Base slab (grey)
        b.boxShaded(0f, 0f, 0f, 1f, 0.125f, 1f,
                    0.55f, 0.55f, 0.55f, 1f);
        
        // Translucent water tank
        float t = 0.125f;
        b.boxShaded(t, 0.125f, t, 1f - t, 0.75f, 1f - t,
                    0.45f, 0.65f, 0.80f, 0.7f);
        
        // Table top (wood)
        b.boxShaded(0f, 0.75f, 0f, 1f, 1f, 1f,
                    0.70f, 0.45f, 0.25f, 1f);
        
        // z holds the table-top height, 1, and is passed as the Y coordinate of every item placed
        // on the table.
        float z = 1f;
        
        // Book
        float bookX = 0.12f;
        float bookZ = 0.12f;
        b.book(bookX, z, bookZ, 0.22f, 0.018f, 0.16f,
                0.55f, 0.35f, 0.18f,  // cover
                0.95f, 0.92f, 0.85f); // pages
        
        // Flask
        float flaskX = 0.72f;
        float flaskZ = 0.35f;
        float flaskH = 0.12f;
        float flaskR = 0.035f;
        // Flask body
        b.cylinderY(z, z + 0.08f, flaskX, flaskZ, flaskR);
        // Flask neck
        b.cylinderY(z + 0.08f, z + flaskH, flaskX, flaskZ, 0.018f);
        // Blue horizontal quad near the top of the flask body
        b.quadColored(flaskX - 0.03f, z + 0.075f, flaskZ - 0.03f,
                      flaskX + 0.03f, z + 0.075f, flaskZ - 0.03f,
                      flaskX + 0.03f, z + 0.075f, flaskZ + 0.03f,
                      flaskX - 0.03f, z + 0.075f, flaskZ + 0.03f,
                      0f, 1f, 0f, 0.20f, 0.50f, 0.85f, 0.8f);
        
        // Brewing stand made of thin rods lying on the table
        float standY = z + 0.005f;
        // Main rod (along X)
        b.cylinderX(0.5f, 0.68f, standY + 0.01f, 0.7f, 0.015f);
        // Cross pipe
        b.cylinderX(0.42f, 0.56f, standY + 0.01f, 0.78f, 0.012f);
        // Third prong (along Z)
        b.cylinderZ(0.60f, 0.72f, 0.78f, standY + 0.01f, 0.010f);
        
        // Base of brewing stand
        float baseX = 0.38f;
        float baseZ = 0.80f;
        b.boxShaded(baseX, z, baseZ, baseX + 0.06f, z + 0.05f, baseZ + 0.04f,
                    0.62f, 0.40f, 0.22f, 1f);
        
        // Thin disc on the front face of the base
        b.cylinderZ(baseZ - 0.001f, baseZ, baseX + 0.03f, z + 0.03f, 0.018f);
    }

    /**
     * Translating to the block centre, rotating about +Y, then translating back turns the mesh in
     * place. For SOUTH, 180 degrees sends the book corner at x 0.12, z 0.12 to x 0.88, z 0.88,
     * because (-0.38, -0.38) rotates to (0.38, 0.38) before the 0.5 is added back.
     */
    private void applyFacing(PoseStack poseStack, Direction facing) {
        poseStack.translate(0.5, 0, 0.5);
        float angle = switch (facing) {
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            default -> 0f;
        };
        poseStack.mulPose(Axis.YP.rotationDegrees(angle));
        poseStack.translate(-0.5, 0, -0.5);
    }
}
