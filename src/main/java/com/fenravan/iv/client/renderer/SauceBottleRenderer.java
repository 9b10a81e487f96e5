/*
 * Draws a sauce bottle whose colour and facing come from block state, using a mesh fetched by
 * renderer name, block position and a state string. render reads COLOR and FACING, falling back to
 * RED and NORTH when the state lacks them, and packs both into an integer hash. Only when the mesh
 * reports it needs a rebuild does it look up sprites and run the build methods in order: body,
 * neck, cap, label. The sprites go to the builder, so the draw call passes only pose, solid buffer
 * and light, after rotating about the block centre.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.SauceBottleBlock;
import com.fenravan.iv.world.level.block.entity.SauceBottleBlockEntity;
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
import net.minecraft.world.level.block.state.BlockState;

public class SauceBottleRenderer implements BlockEntityRenderer<SauceBottleBlockEntity> {
    
    /**
     * Name prefix for this renderer's entries in CachedMeshRenderer.
     */
    private static final String RENDERER_NAME = "SauceBottle";
    
    private static final ResourceLocation RED_CONCRETE = 
        ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation YELLOW_CONCRETE = 
        ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation BROWN_CONCRETE = 
        ResourceLocation.withDefaultNamespace("block/brown_terracotta");
    private static final ResourceLocation WHITE_CONCRETE = 
        ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation IRON_BLOCK = 
        ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation BLACK_CONCRETE = 
        ResourceLocation.withDefaultNamespace("block/black_concrete");
    
    public SauceBottleRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    /**
     * Every texture lookup in this renderer goes through SpriteCache via this method.
     */
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
    
    @Override
    public void render(SauceBottleBlockEntity blockEntity, float partialTick, 
                       PoseStack poseStack, MultiBufferSource bufferSource, 
                       int combinedLight, int combinedOverlay) {
        
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }
        
        BlockState state = blockEntity.getBlockState();
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        
        // Defaults let render work on a state without these properties: a red bottle facing north.
        SauceBottleBlock.BottleColor color = SauceBottleBlock.BottleColor.RED;
        if (state.hasProperty(SauceBottleBlock.COLOR)) {
            color = state.getValue(SauceBottleBlock.COLOR);
        }
        
        Direction facing = Direction.NORTH;
        if (state.hasProperty(SauceBottleBlock.FACING)) {
            facing = state.getValue(SauceBottleBlock.FACING);
        }
        float rotation = getFacingRotation(facing);
        
        // Packs facing and colour into one number: NORTH (ordinal 2) with colour ordinal 1 gives
        // 21. BottleColor has exactly the four constants the exhaustive switch below lists, so
        // colour ordinals stay under 10 and no two states share a hash.
        int stateHash = facing.ordinal() * 10 + color.ordinal();
        // Besides name and position, the lookup takes a state string such as north_RED built from
        // the lowercase direction name and the colour constant name.
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreateWithState(
            RENDERER_NAME, blockEntity.getBlockPos(), facing.getName() + "_" + color.name());
        
        if (mesh.needsRebuild(stateHash)) {
            // Sprites are looked up only inside a rebuild and passed to the builder, so frames
            // that reuse the mesh do no lookups.
            TextureAtlasSprite bottleSprite = getBottleSprite(color);
            TextureAtlasSprite capSprite = getSprite(IRON_BLOCK);
            TextureAtlasSprite labelSprite = getSprite(WHITE_CONCRETE);
            
            CachedMeshRenderer.MeshBuilder builder = mesh.beginBuild();
            buildBottleBody(builder, bottleSprite);
            buildBottleNeck(builder, bottleSprite);
            buildBottleCap(builder, capSprite);
            buildLabel(builder, labelSprite);
            mesh.endBuild(stateHash);
        }
        
        poseStack.pushPose();
        poseStack.translate(0.5, 0.0, 0.5);
        // Rotation is applied at draw time, so the built vertices are the same for every facing,
        // yet facing is in the hash, so turning the bottle still triggers a rebuild.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0.0, -0.5);
        mesh.render(poseStack, consumer, combinedLight);
        poseStack.popPose();
    }
    
    private TextureAtlasSprite getBottleSprite(SauceBottleBlock.BottleColor color) {
        // Switch expression with no default: adding a BottleColor constant stops this from
        // compiling until a case is added.
        return switch (color) {
            case RED -> getSprite(RED_CONCRETE);
            case YELLOW -> getSprite(YELLOW_CONCRETE);
            case BROWN -> getSprite(BROWN_CONCRETE);
            case WHITE -> getSprite(WHITE_CONCRETE);
        };
    }
    
    private float getFacingRotation(Direction facing) {
        // SOUTH turns 180, WEST 90 and EAST 270 degrees; UP and DOWN fall to the default of 0.
        return switch (facing) {
            case NORTH -> 0;
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }
    
    private void buildBottleBody(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float bodyHeight = 0.4f;
        
        // The arguments are symmetric about the centre, so texturedBox takes a corner then width,
        // height and depth: this core spans x and z 0.40 to 0.60, from y 0 to 0.4.
        builder.texturedBox(centerX - 0.1f, 0f, centerZ - 0.1f, 0.2f, bodyHeight, 0.2f, sprite);
        
        // Four thinner slabs on the sides widen the footprint to 0.35 to 0.65 on each axis while
        // leaving the corners cut; for example this front slab covers x 0.425 to 0.575 and z 0.35
        // to 0.40.
        builder.texturedBox(centerX - 0.075f, 0f, centerZ - 0.15f, 0.15f, bodyHeight, 0.05f, sprite);
        builder.texturedBox(centerX - 0.075f, 0f, centerZ + 0.1f, 0.15f, bodyHeight, 0.05f, sprite);
        builder.texturedBox(centerX - 0.15f, 0f, centerZ - 0.075f, 0.05f, bodyHeight, 0.15f, sprite);
        builder.texturedBox(centerX + 0.1f, 0f, centerZ - 0.075f, 0.05f, bodyHeight, 0.15f, sprite);
    }
    
    private void buildBottleNeck(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float neckHeight = 0.15f;
        float baseY = 0.4f;
        
        // The neck is 0.12 square, narrower than the core, and runs from the body top at y 0.40 up
        // to 0.55.
        builder.texturedBox(centerX - 0.06f, baseY, centerZ - 0.06f, 0.12f, neckHeight, 0.12f, sprite);
    }
    
    private void buildBottleCap(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float capHeight = 0.05f;
        float baseY = 0.55f;
        
        // The cap is 0.14 square, slightly wider than the neck, spanning y 0.55 to 0.60.
        builder.texturedBox(centerX - 0.07f, baseY, centerZ - 0.07f, 0.14f, capHeight, 0.14f, sprite);
    }
    
    private void buildLabel(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float labelHeight = 0.15f;
        float baseY = 0.12f;
        
        // The label covers z 0.348 to 0.358, so its front face lies 0.002 outside the front slab
        // face at 0.35 instead of coplanar with it; it spans x 0.42 to 0.58 and y 0.12 to 0.27.
        builder.texturedBox(centerX - 0.08f, baseY, centerZ - 0.152f, 0.16f, labelHeight, 0.01f, sprite);
    }
    
    @Override
    public int getViewDistance() {
        // View distance in blocks, larger than the long table's 48.
        return 64;
    }
}
