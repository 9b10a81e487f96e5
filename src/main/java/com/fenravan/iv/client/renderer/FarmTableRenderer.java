/*
 * Draws a farm table block entity as a cached mesh: a tabletop on four cylindrical legs, with a
 * book, a small wheat bundle, two seed pouches and a pen on top. render fetches the mesh stored
 * for the block's position. It rebuilds the mesh through buildMesh only when needsRebuild reports
 * a changed facing hash. It then rotates the pose about the block's vertical centre line and draws
 * the mesh in the solid layer with the oak planks sprite. The geometry is built in unrotated
 * block-local coordinates from 0 to 1, and all orientation comes from applyFacing at draw time.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.FarmBlock;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;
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

public class FarmTableRenderer implements BlockEntityRenderer<FarmBlockEntity> {
    private static final String RENDERER_NAME = "FarmTable";

    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");

    public FarmTableRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(FarmBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {
        var mesh = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());

        Direction facing = be.getBlockState().getValue(FarmBlock.FACING);
        // The facing's ordinal is the only state in the hash, so turning the block causes one
        // rebuild on the next frame.
        int stateHash = facing.ordinal();

        if (mesh.needsRebuild(stateHash)) {
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();

            buildMesh(b);

            mesh.endBuild(stateHash);
        }

        ps.pushPose();

        // Apply rotation based on facing
        applyFacing(ps, facing);

        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(OAK_PLANKS);
        mesh.render(ps, consumer, sprite, light, overlay);

        ps.popPose();
    }
    
    /**
     * Build the 3D mesh for the farm table
     */
    private void buildMesh(CachedMeshRenderer.MeshBuilder b) {
        // Main table surface
        float tW = 0.88F; // Table width
        float tD = 0.62F; // Table depth
        float tH = 0.05F; // Surface thickness
        float tY = 0.75F; // Table height
        // Centres the top in the block: width 0.88 leaves tX = 0.06 and depth 0.62 leaves tZ =
        // 0.19, so the top spans x 0.06–0.94, z 0.19–0.81 and y 0.75–0.80.
        float tX = (1.0F - tW) / 2.0F;
        float tZ = (1.0F - tD) / 2.0F;
        
        // Tabletop surface - lighter oak color
        b.boxShaded(tX, tY, tZ, tX + tW, tY + tH, tZ + tD, 0.72F, 0.56F, 0.35F, 1.0F);
        
        // Four legs at corners
        float legR = 0.04F;
        // Each leg is inset 0.06 from a tabletop corner, giving centres at x 0.12 or 0.88 and z
        // 0.25 or 0.75, and runs from the floor up to the underside of the top.
        b.cylinderY(0f, tY, tX + 0.06f, tZ + 0.06f, legR);
        b.cylinderY(0f, tY, tX + tW - 0.06f, tZ + 0.06f, legR);
        b.cylinderY(0f, tY, tX + 0.06f, tZ + tD - 0.06f, legR);
        b.cylinderY(0f, tY, tX + tW - 0.06f, tZ + tD - 0.06f, legR);
        
        // Book on left side of table
        float bookX = tX + 0.08F;
        // Every prop starts at tY + tH = 0.80, so it rests on the tabletop surface; the book sits
        // at x 0.14, z 0.31.
        float bookZ = tZ + 0.12F;
        b.book(bookX, tY + tH, bookZ, 0.25F, 0.02F, 0.18F, 
               0.45F, 0.30F, 0.15F, 0.95F, 0.92F, 0.85F);
        
        // Small wheat bundle on right side
        float wheatX = tX + tW - 0.18F;
        // The bundle sits at x 0.76, z 0.29; its three stalks differ slightly in height and
        // offset.
        float wheatZ = tZ + 0.10F;
        float wheatY = tY + tH;
        
        // Tiny wheat stalks
        b.cylinderY(wheatY, wheatY + 0.14f, wheatX, wheatZ, 0.006f);
        b.cylinderY(wheatY, wheatY + 0.12f, wheatX + 0.03f, wheatZ + 0.01f, 0.006f);
        b.cylinderY(wheatY, wheatY + 0.13f, wheatX - 0.02f, wheatZ + 0.02f, 0.006f);
        
        // Tiny wheat head
        b.boxShaded(wheatX - 0.01f, wheatY + 0.12f, wheatZ - 0.01f,
                    wheatX + 0.01f, wheatY + 0.16f, wheatZ + 0.01f,
                    0.85f, 0.75f, 0.30f, 1.0f);
        
        // Small wheat head 2
        b.boxShaded(wheatX + 0.02f, wheatY + 0.10f, wheatZ,
                    wheatX + 0.04f, wheatY + 0.14f, wheatZ + 0.02f,
                    0.85f, 0.75f, 0.30f, 1.0f);
        
        // Seed pouches at front
        float pouchX = tX + 0.42F;
        // The pouches sit near the front edge, starting at x 0.48, z 0.67.
        float pouchZ = tZ + tD - 0.14F;
        
        // Small seed pouches
        b.boxShaded(pouchX, tY + tH, pouchZ,
                    pouchX + 0.07f, tY + tH + 0.04f, pouchZ + 0.05f,
                    0.82f, 0.76f, 0.62f, 1.0f);
        b.boxShaded(pouchX + 0.10f, tY + tH, pouchZ + 0.01f,
                    pouchX + 0.16f, tY + tH + 0.035f, pouchZ + 0.05f,
                    0.72f, 0.68f, 0.55f, 1.0f);
        
        // Pen lying on the table
        float penX = tX + 0.36F;
        float penZ = tZ + 0.15F;
        
        b.boxShaded(
            penX, tY + tH, penZ,
            penX + 0.14f, tY + tH + 0.012f, penZ + 0.015f,
            0.92f, 0.90f, 0.85f, 1.0f
        );
    }
    
    /**
     * Apply rotation based on block facing
     */
    private void applyFacing(PoseStack ps, Direction facing) {
        // Translating to the block centre, rotating, then translating back turns the mesh about
        // the vertical line through x = z = 0.5, so it stays within its block space.
        ps.translate(0.5, 0, 0.5);
        float rotation = switch (facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 270f;
            case EAST -> 90f;
            // UP and DOWN fall through to no rotation.
            default -> 0f;
        };
        ps.mulPose(Axis.YP.rotationDegrees(rotation));
        ps.translate(-0.5, 0, -0.5);
    }
}
