/*
 * Draws a food pot block entity as a cached mesh. The mesh has a plus-shaped metal body, an inner
 * floor, a wider rim, two side handles and a food surface whose texture depends on the food type.
 * render reads the food type and facing from the block state. It looks up a mesh keyed by block
 * position and a string such as "north_SOUP", so each facing and food pair gets its own cache
 * entry. The mesh is rebuilt only when needsRebuild reports a changed hash, then drawn in the
 * solid layer after rotating about the block's vertical centre line.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.FoodPotBlock;
import com.fenravan.iv.world.level.block.entity.FoodPotBlockEntity;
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

public class FoodPotRenderer implements BlockEntityRenderer<FoodPotBlockEntity> {
    private static final String RENDERER_NAME = "FoodPot";

    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation LIGHT_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation ORANGE_CONCRETE = ResourceLocation.withDefaultNamespace("block/orange_terracotta");
    private static final ResourceLocation BROWN_CONCRETE = ResourceLocation.withDefaultNamespace("block/brown_terracotta");
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation YELLOW_CONCRETE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    public FoodPotRenderer(BlockEntityRendererProvider.Context context) {
    }

    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(FoodPotBlockEntity blockEntity, float partialTick, PoseStack poseStack, 
                      MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        if (blockEntity == null || blockEntity.isRemoved()) return;

        BlockState state = blockEntity.getBlockState();
        
        // Get the consumer first
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());

        // Get food type and direction from block state
        FoodPotBlock.FoodType foodType = FoodPotBlock.FoodType.SOUP;
        // When the state lacks either property, the pot falls back to SOUP and NORTH rather than
        // failing.
        if (state.hasProperty(FoodPotBlock.FOOD_TYPE)) {
            foodType = state.getValue(FoodPotBlock.FOOD_TYPE);
        }
        
        Direction facing = Direction.NORTH;
        if (state.hasProperty(FoodPotBlock.FACING)) {
            facing = state.getValue(FoodPotBlock.FACING);
        }
        
        // Calculate rotation based on facing direction
        float rotation = getFacingRotation(facing);

        // Build cache key
        String stateKey = facing.getName() + "_" + foodType.name();
        
        // Calculate state hash for cache validation
        int stateHash = facing.ordinal() * 10 + foodType.ordinal();

        // Get or create mesh - include state key to avoid cache conflicts
        CachedMeshRenderer.PrecomputedMesh mesh = CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, blockEntity.getBlockPos(), stateKey);

        // Only rebuild if state changed
        if (mesh.needsRebuild(stateHash)) {
            // Get textures
            TextureAtlasSprite metalSprite = getSprite(IRON_BLOCK);
            // Sprites are looked up only here, on rebuilds; they are baked into the mesh, so the
            // later render call passes none.
            TextureAtlasSprite innerSprite = getSprite(LIGHT_GRAY_CONCRETE);
            TextureAtlasSprite foodSprite = getFoodSprite(foodType);

            CachedMeshRenderer.MeshBuilder builder = mesh.beginBuild();
            
            // Build pot body
            buildPotBody(builder, metalSprite);
            buildPotInner(builder, innerSprite);
            buildPotRim(builder, metalSprite);
            buildPotHandles(builder, metalSprite);
            buildFoodSurface(builder, foodSprite);
            
            mesh.endBuild(stateHash);
        }

        // Render with rotation
        poseStack.pushPose();
        
        // Apply rotation for facing direction
        poseStack.translate(0.5, 0, 0.5);
        // Translating to the centre, rotating, then translating back turns the pot about x = z =
        // 0.5 so it stays within its block space.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));
        poseStack.translate(-0.5, 0, -0.5);
        
        // Render using mesh
        mesh.render(poseStack, consumer, combinedLight);
        
        poseStack.popPose();
    }

    /**
     * The switch covers exactly five food types, so food ordinals stay below 10 and the hash
     * facing × 10 + food is distinct for each pair: facing ordinal 3 with food ordinal 2 gives 32.
     */
    private TextureAtlasSprite getFoodSprite(FoodPotBlock.FoodType foodType) {
        return switch (foodType) {
            case SOUP -> getSprite(ORANGE_CONCRETE);
            case STEW -> getSprite(BROWN_CONCRETE);
            case VEGETABLES -> getSprite(GREEN_CONCRETE);
            case RICE -> getSprite(WHITE_CONCRETE);
            case PASTA -> getSprite(YELLOW_CONCRETE);
        };
    }
    
    /**
     * WEST maps to 90 and EAST to 270; vertical facings fall through to no rotation.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0;
            case SOUTH -> 180;
            case WEST -> 90;
            case EAST -> 270;
            default -> 0;
        };
    }

    private void buildPotBody(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Main pot body (cylinder-like shape made from boxes)
        float centerX = 0.5f;
        float centerZ = 0.5f;
        // texturedBox takes a corner, then width, height and depth, so the central box covers x
        // and z 0.25–0.75 from y 0 to 0.4.
        float potHeight = 0.4f;
        
        // Central block
        builder.texturedBox(centerX - 0.25f, 0f, centerZ - 0.25f, 0.5f, potHeight, 0.5f, sprite);
        
        // Side extensions (slightly narrower)
        builder.texturedBox(centerX - 0.2f, 0f, centerZ - 0.35f, 0.4f, potHeight, 0.1f, sprite);
        // The four side slabs reach out to 0.15 and 0.85 but are only 0.4 wide (0.3–0.7), so the
        // footprint is a plus shape that approximates a circle.
        builder.texturedBox(centerX - 0.2f, 0f, centerZ + 0.25f, 0.4f, potHeight, 0.1f, sprite);
        builder.texturedBox(centerX - 0.35f, 0f, centerZ - 0.2f, 0.1f, potHeight, 0.4f, sprite);
        builder.texturedBox(centerX + 0.25f, 0f, centerZ - 0.2f, 0.1f, potHeight, 0.4f, sprite);
    }

    private void buildPotInner(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Inner bottom
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float innerY = 0.05f;
        
        // The floor spans x and z 0.28–0.72 at y 0.05–0.06.
        builder.texturedBox(centerX - 0.22f, innerY, centerZ - 0.22f, 0.44f, 0.01f, 0.44f, sprite);
    }

    private void buildPotRim(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Rim around the opening
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float rimY = 0.4f;
        float rimHeight = 0.05f;
        
        // The rim covers x and z 0.12–0.88 at y 0.40–0.45, reaching past the body's widest extent
        // of 0.15–0.85, so it overhangs on every side.
        builder.texturedBox(centerX - 0.38f, rimY, centerZ - 0.38f, 0.76f, rimHeight, 0.76f, sprite);
    }

    /**
     * The handles span x 0.05–0.13 and 0.87–0.95, mirror images about x = 0.5, at y 0.20–0.32 and
     * z 0.40–0.60.
     */
    private void buildPotHandles(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Handles on the sides
        float handleY = 0.2f;
        
        // Left handle
        builder.texturedBox(0.05f, handleY, 0.4f, 0.08f, 0.12f, 0.2f, sprite);
        
        // Right handle
        builder.texturedBox(0.87f, handleY, 0.4f, 0.08f, 0.12f, 0.2f, sprite);
    }

    private void buildFoodSurface(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite) {
        // Surface of the food
        float centerX = 0.5f;
        float centerZ = 0.5f;
        float foodY = 0.35f;
        
        // The food surface covers x and z 0.3–0.7 at y 0.35–0.37, narrower than the floor.
        builder.texturedBox(centerX - 0.2f, foodY, centerZ - 0.2f, 0.4f, 0.02f, 0.4f, sprite);
    }

    public int getViewDistance() {
        // Keeps the pot rendering for viewers up to 64 blocks away.
        return 64;
    }
}
