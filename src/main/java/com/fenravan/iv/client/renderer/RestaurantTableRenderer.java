/*
 * Draws a small dining table with legs and tabletop props from a mesh fetched by renderer name and
 * block position. render rebuilds that mesh through buildMesh only when needsRebuild reports a
 * change for the facing hash, then rotates the pose with applyFacing and draws the mesh into the
 * solid buffer with the dark oak planks sprite. Geometry is built in unrotated block space, so
 * facing changes only the pose, not the vertices.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.RestaurantBlock;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;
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

public class RestaurantTableRenderer implements BlockEntityRenderer<RestaurantBlockEntity> {
    private static final String RENDERER_NAME = "RestaurantTable";
    
    private static final ResourceLocation DARK_OAK_PLANKS = 
        ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    
    /**
     * Keeps nothing from the context; the renderer has no instance state.
     */
    public RestaurantTableRenderer(BlockEntityRendererProvider.Context ctx) {}
    
    @Override
    public void render(RestaurantBlockEntity be, float partialTick, 
                       PoseStack ps, MultiBufferSource buffer, 
                       int light, int overlay) {
        
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());
        Direction facing = be.getBlockState().getValue(RestaurantBlock.FACING);
        // The hash is just the facing ordinal, for example 2 for NORTH; buildMesh ignores facing,
        // so any rebuild a new hash triggers produces the same vertices.
        int stateHash = facing.ordinal();
        
        if (mesh.needsRebuild(stateHash)) {
            // beginBuild and endBuild bracket the builder calls, and endBuild receives the same
            // hash that was tested.
            CachedMeshRenderer.MeshBuilder b = mesh.beginBuild();
            buildMesh(b);
            mesh.endBuild(stateHash);
        }
        
        ps.pushPose();
        applyFacing(ps, facing);
        
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        // The sprite is handed over at draw time rather than during the build.
        TextureAtlasSprite sprite = SpriteCache.get(DARK_OAK_PLANKS);
        
        mesh.render(ps, consumer, sprite, light, overlay);
        ps.popPose();
    }
    
    private void buildMesh(CachedMeshRenderer.MeshBuilder b) {
        float tW = 0.88f;
        float tD = 0.62f;
        float tH = 0.05f;
        float tY = 0.75f;
        
        // Centres the top: tX = (1 - 0.88) / 2 = 0.06 and tZ = (1 - 0.62) / 2 = 0.19, so the top
        // spans x 0.06 to 0.94, z 0.19 to 0.81 and y 0.75 to 0.80.
        float tX = (1 - tW) / 2;
        float tZ = (1 - tD) / 2;
        
        b.boxShaded(tX, tY, tZ, tX + tW, tY + tH, tZ + tD, 0.35f, 0.22f, 0.12f, 1.0f);
        
        float legR = 0.035f;
        float thickR = 0.045f;
        // Legs sit 0.06 inside each corner of the top, at x 0.12 or 0.88 and z 0.25 or 0.75.
        float lx1 = tX + 0.06f, lx2 = tX + tW - 0.06f;
        float lz1 = tZ + 0.06f, lz2 = tZ + tD - 0.06f;
        
        // Each leg is two cylinders: a thicker foot of radius 0.045 from y 0 to 0.35, then a
        // thinner shaft of radius 0.035 up to the underside of the top at tY.
        b.cylinderY(0, 0.35f, lx1, lz1, thickR);
        b.cylinderY(0.35f, tY, lx1, lz1, legR);
        b.cylinderY(0, 0.35f, lx2, lz1, thickR);
        b.cylinderY(0.35f, tY, lx2, lz1, legR);
        b.cylinderY(0, 0.35f, lx1, lz2, thickR);
        b.cylinderY(0.35f, tY, lx1, lz2, legR);
        b.cylinderY(0, 0.35f, lx2, lz2, thickR);
        b.cylinderY(0.35f, tY, lx2, lz2, legR);
        
        // Every prop rests on the top surface at y 0.80; the book's corner is at x 0.16, z 0.29.
        float bookX = tX + 0.10f;
        float bookZ = tZ + 0.10f;
        b.book(bookX, tY + tH, bookZ, 0.22f, 0.018f, 0.16f,
               0.55f, 0.10f, 0.10f, 0.95f, 0.92f, 0.85f);
        
        float gX = tX + tW - 0.16f;
        float gZ = tZ + 0.14f;
        float gY = tY + tH;
        // Three stacked cylinders at x 0.78, z 0.33: a wide thin base, a narrow stem and a wider
        // upper part reaching y 0.90.
        b.cylinderY(gY, gY + 0.01f, gX, gZ, 0.030f);
        b.cylinderY(gY + 0.01f, gY + 0.06f, gX, gZ, 0.006f);
        b.cylinderY(gY + 0.06f, gY + 0.10f, gX, gZ, 0.025f);
        
        float spX = tX + tW - 0.14f;
        float spZ = tZ + tD - 0.12f;
        // Two 0.03-wide boxes side by side at z 0.69, 0.02 apart, one light and one dark.
        b.boxShaded(spX, tY + tH, spZ, spX + 0.03f, tY + tH + 0.06f, spZ + 0.03f,
               0.92f, 0.92f, 0.90f, 1.0f);
        b.boxShaded(spX + 0.05f, tY + tH, spZ, spX + 0.08f, tY + tH + 0.06f, spZ + 0.03f,
               0.25f, 0.20f, 0.18f, 1.0f);
        
        float napX = tX + 0.40f;
        float napZ = tZ + tD - 0.16f;
        // A flat 0.08 square only 0.01 thick at x 0.46, z 0.65.
        b.boxShaded(napX, tY + tH, napZ, napX + 0.08f, tY + tH + 0.01f, napZ + 0.08f,
               0.95f, 0.95f, 0.95f, 1.0f);
    }
    
    private void applyFacing(PoseStack ps, Direction facing) {
        ps.translate(0.5f, 0, 0.5f);
        // Turns about the block centre; EAST maps to 270 and WEST to 90, while UP and DOWN fall to
        // the default of no rotation.
        float rotation = switch(facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case EAST -> 270f;
            case WEST -> 90f;
            default -> 0f;
        };
        ps.mulPose(Axis.YP.rotationDegrees(rotation));
        ps.translate(-0.5f, 0, -0.5f);
    }
}
