/*
 * Draws a table and the items on it as one cached mesh per block position, made of tinted boxes,
 * cylinders and coloured quads and rendered with the dark oak planks sprite. render fetches the
 * mesh from CachedMeshRenderer and rebuilds it through buildMesh when needsRebuild reports a
 * changed state value. It then rotates the pose about the block centre according to FACING and
 * renders the mesh into the solid buffer. buildMesh always works in the unrotated frame;
 * orientation comes only from applyFacing.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.DiplomacyTableBlock;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.Property;

public class DiplomacyTableRenderer implements BlockEntityRenderer<BlockEntity> {

    private static final String RENDERER_NAME = "DiplomacyTable";
    private static final ResourceLocation DARK_OAK_PLANKS =
            ResourceLocation.withDefaultNamespace("block/dark_oak_planks");

    public DiplomacyTableRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(BlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource buffer, int light, int overlay) {

        // Meshes are looked up by renderer name plus block position, so each placed table keeps
        // its own cached geometry.
        CachedMeshRenderer.PrecomputedMesh mesh =
                CachedMeshRenderer.getOrCreate(RENDERER_NAME, be.getBlockPos());

        Direction facing = Direction.NORTH;
        // Raw Property casts let FACING be queried on a generic BlockEntity's state; a state
        // without it keeps the NORTH default, which applyFacing leaves unrotated.
        if (be.getBlockState().hasProperty((Property) DiplomacyTableBlock.FACING)) {
            facing = (Direction) be.getBlockState().getValue((Property) DiplomacyTableBlock.FACING);
        }
        // The cached mesh is rebuilt whenever the facing changes
        int stateHash = facing.ordinal();

        // The build runs as beginBuild, buildMesh, endBuild, with endBuild receiving the same
        // state value that needsRebuild was tested with.
        if (mesh.needsRebuild(stateHash)) {
            CachedMeshRenderer.MeshBuilder builder = mesh.beginBuild();
            buildMesh(builder);
            mesh.endBuild(stateHash);
        }

        ps.pushPose();
        applyFacing(ps, facing);

        // The sprite is looked up through SpriteCache on every frame and handed to the mesh along
        // with the solid-layer consumer.
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());
        TextureAtlasSprite sprite = SpriteCache.get(DARK_OAK_PLANKS);

        mesh.render(ps, consumer, sprite, light, overlay);
        ps.popPose();
    }

    private void buildMesh(CachedMeshRenderer.MeshBuilder b) {
        // The tabletop is centred in the block: tX = (1 - 0.92) / 2 = 0.04 and tZ = (1 - 0.66) / 2
        // = 0.17, with its top surface at tY + tH = 0.81, the base height every item on the table
        // uses.
        float tW = 0.92f, tD = 0.66f, tH = 0.06f, tY = 0.75f;
        float tX = (1f - tW) / 2f;
        float tZ = (1f - tD) / 2f;
        b.boxShaded(tX, tY, tZ, tX + tW, tY + tH, tZ + tD,
                0.32f, 0.20f, 0.10f, 1f);

        float legR = 0.05f;
        // Legs run from the floor to the underside of the top, inset 0.08 from each corner, at x
        // 0.12 and 0.88 and z 0.25 and 0.75.
        b.cylinderY(0f, tY, tX + 0.08f, tZ + 0.08f, legR);
        b.cylinderY(0f, tY, tX + tW - 0.08f, tZ + 0.08f, legR);
        b.cylinderY(0f, tY, tX + 0.08f, tZ + tD - 0.08f, legR);
        b.cylinderY(0f, tY, tX + tW - 0.08f, tZ + tD - 0.08f, legR);

        b.boxShaded(tX + 0.15f, tY - 0.08f, tZ, tX + tW - 0.15f, tY, tZ + 0.02f,
                0.28f, 0.17f, 0.08f, 1f);

        float handleX = 0.5f;
        // The handle starts 0.005 in front of the apron's tZ edge so it stands proud of it.
        float handleZ = tZ - 0.005f;
        b.boxShaded(handleX - 0.04f, tY - 0.05f, handleZ,
                handleX + 0.04f, tY - 0.04f, handleZ + 0.01f,
                0.65f, 0.55f, 0.30f, 1f);

        float bookX = tX + 0.10f;
        float bookZ = tZ + 0.10f;
        b.closedBook(bookX, tY + tH, bookZ, 0.20f, 0.05f, 0.14f,
                0.12f, 0.12f, 0.40f,
                0.95f, 0.92f, 0.85f);
        b.boxShaded(bookX + 0.10f, tY + tH + 0.05f, bookZ + 0.12f,
                bookX + 0.12f, tY + tH + 0.06f, bookZ + 0.16f,
                0.70f, 0.10f, 0.10f, 1f);

        float paperX = tX + 0.38f;
        float paperZ = tZ + 0.08f;
        // Two sheets each 0.003 thick; the second rests on the first, shifted 0.02 in x, and the
        // seal further down sits at its 0.006 top.
        b.boxShaded(paperX, tY + tH, paperZ,
                paperX + 0.18f, tY + tH + 0.003f, paperZ + 0.13f,
                0.95f, 0.95f, 0.92f, 1f);
        b.boxShaded(paperX + 0.02f, tY + tH + 0.003f, paperZ + 0.01f,
                paperX + 0.19f, tY + tH + 0.006f, paperZ + 0.12f,
                0.93f, 0.93f, 0.90f, 1f);

        float inkX = tX + tW - 0.16f;
        float inkZ = tZ + tD - 0.14f;
        b.cylinderY(tY + tH, tY + tH + 0.04f, inkX, inkZ, 0.025f);
        // A flat quad 0.035 above the table with an upward normal, 0.005 below the top of the
        // 0.04-tall cylinder.
        b.quadColored(inkX - 0.02f, tY + tH + 0.035f, inkZ - 0.02f,
                inkX + 0.02f, tY + tH + 0.035f, inkZ - 0.02f,
                inkX + 0.02f, tY + tH + 0.035f, inkZ + 0.02f,
                inkX - 0.02f, tY + tH + 0.035f, inkZ + 0.02f,
                0f, 1f, 0f, 0.05f, 0.02f, 0.10f, 1f);
        b.boxShaded(inkX - 0.02f, tY + tH + 0.04f, inkZ - 0.01f,
                inkX + 0.12f, tY + tH + 0.05f, inkZ + 0.01f,
                0.92f, 0.90f, 0.85f, 1f);

        float sealX = paperX + 0.08f;
        float sealZ = paperZ + 0.06f;
        b.cylinderY(tY + tH + 0.006f, tY + tH + 0.012f, sealX, sealZ, 0.02f);

        // Two poles 0.06 apart at x 0.84 and 0.90; each flag is a single quad with a -z normal,
        // 0.05 wide, spanning the top 0.04 of its pole.
        float flagX1 = tX + tW - 0.12f;
        float flagX2 = tX + tW - 0.06f;
        float flagZ = tZ + 0.10f;
        b.cylinderY(tY + tH, tY + tH + 0.14f, flagX1, flagZ, 0.005f);
        b.quadColored(flagX1, tY + tH + 0.10f, flagZ,
                flagX1 + 0.05f, tY + tH + 0.10f, flagZ,
                flagX1 + 0.05f, tY + tH + 0.14f, flagZ,
                flagX1, tY + tH + 0.14f, flagZ,
                0f, 0f, -1f, 0.15f, 0.15f, 0.65f, 1f);
        b.cylinderY(tY + tH, tY + tH + 0.14f, flagX2, flagZ, 0.005f);
        b.quadColored(flagX2, tY + tH + 0.10f, flagZ,
                flagX2 + 0.05f, tY + tH + 0.10f, flagZ,
                flagX2 + 0.05f, tY + tH + 0.14f, flagZ,
                flagX2, tY + tH + 0.14f, flagZ,
                0f, 0f, -1f, 0.65f, 0.12f, 0.12f, 1f);
    }

    private void applyFacing(PoseStack ps, Direction facing) {
        // Rotation is about the block centre (translate to 0.5, 0, 0.5, rotate about +Y, translate
        // back) so the table stays within its block; SOUTH turns 180, WEST 90, EAST 270 and any
        // other value, NORTH included, 0 degrees.
        ps.translate(0.5, 0.0, 0.5);
        float rotation = switch (facing) {
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
        ps.mulPose(Axis.YP.rotationDegrees(rotation));
        ps.translate(-0.5, 0.0, -0.5);
    }
}
