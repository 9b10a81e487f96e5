/*
 * Draws cooking pots, food and spoons on the four burners of a stove-top block entity. Pot and
 * food boxes go into a cached mesh, one cache entry per block position and facing. The mesh is
 * rebuilt only when the block entity's state hash changes: beginBuild, then the box helpers, then
 * endBuild with that hash. Each frame the cached mesh is drawn rotated about the block centre to
 * match the block's facing. Spoons sit outside the cache and are drawn every frame for burners in
 * the INGREDIENTS_IN, COOKING or DONE phase.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.client.renderer.blockentity.CookingSpoonRenderer;
import com.fenravan.iv.world.level.block.FoodPotBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;
import com.fenravan.iv.world.level.block.entity.StoveTopBlockEntity;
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
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Renderer for cooking pots on the stove top, using CENTERED BOX GEOMETRY.
 * 
 * - 4 burners, in block coordinates (0-1 range):
 *   Burner 0: (0.25, 0.25) -> x=4px, z=4px
 *   Burner 1: (0.75, 0.25) -> x=12px, z=4px
 *   Burner 2: (0.25, 0.75) -> x=4px, z=12px
 *   Burner 3: (0.75, 0.75) -> x=12px, z=12px
 * 
 * Each pot is rendered at a burner position on the stove top.
 */
public class CookingPotOnStoveRenderer implements BlockEntityRenderer<StoveTopBlockEntity> {
    /**
     * Cache key for this renderer's meshes; together with the block position and a facing string
     * it selects one cached mesh.
     */
    private static final String RENDERER_NAME = "CookingPotOnStove";
    
    /**
     * Vanilla block textures used as flat colours, resolved through SpriteCache whenever a mesh is
     * rebuilt.
     */
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation LIGHT_GRAY = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation ORANGE_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/orange_terracotta");
    private static final ResourceLocation BROWN_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/brown_terracotta");
    private static final ResourceLocation GREEN_CONCRETE = ResourceLocation.withDefaultNamespace("block/lime_concrete");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation YELLOW_CONCRETE = ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    
    // 4 burner positions at +-0.25 and +-0.25 from center
    private static final float[][] BURNER_OFFSETS = {
        {0.25f, 0.25f},   // burner 0
        {0.75f, 0.25f},   // burner 1
        {0.25f, 0.75f},   // burner 2
        {0.75f, 0.75f}    // burner 3
    };
    
    // Pot dimensions
    private static final float POT_RADIUS = 0.11f;
    /**
     * Sets the body height, the rim's base height (1.14) and the handle height (1.077).
     */
    private static final float POT_HEIGHT = 0.14f;
    private static final float POT_WALL = 0.015f;        // Wall thickness
    private static final float HANDLE_WIDTH = 0.04f;
    private static final float HANDLE_HEIGHT = 0.05f;
    private static final float HANDLE_DEPTH = 0.02f;
    /**
     * Rim half-width is POT_RADIUS plus this, 0.125, so the rim overhangs the body's outer slabs
     * at 0.143 from centre only by its corners.
     */
    private static final float RIM_EXTRA = 0.015f;
    private static final float RIM_HEIGHT = 0.012f;
    private static final float FOOD_SURFACE_Y = 0.10f;
    
    // Base position - on top of stove top block
    private static final float STOVE_TOP_Y = 1.0f;
    
    /**
     * The context is not used; all sprites come from SpriteCache.
     */
    public CookingPotOnStoveRenderer(BlockEntityRendererProvider.Context context) {
    }
    
    private TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
    
    @Override
    public void render(StoveTopBlockEntity blockEntity, float partialTick, PoseStack poseStack, 
                       MultiBufferSource bufferSource, int combinedLight, int combinedOverlay) {
        // Skip removed block entities so a stale entity cannot touch the mesh cache.
        if (blockEntity == null || blockEntity.isRemoved()) return;
        
        StoveTopBlockEntity.BurnerState[] burners = blockEntity.getBurnerStates();
        boolean anyPot = false;
        for (StoveTopBlockEntity.BurnerState burner : burners) {
            if (burner.hasPot()) {
                anyPot = true;
                break;
            }
        }
        // With no pot on any burner, nothing is drawn and no cache entry is created or rebuilt.
        if (!anyPot) return;
        
        BlockState blockState = blockEntity.getBlockState();
        // Falls back to NORTH, which means no rotation, when the state has no FACING property.
        Direction facing = blockState.hasProperty(StoveTopBlock.FACING) 
            ? blockState.getValue(StoveTopBlock.FACING) : Direction.NORTH;
        float facingRotation = getFacingRotation(facing);
        
        // Changes in this hash are the only trigger for rebuilding the pot and food geometry;
        // anything not folded into it will not refresh the mesh.
        int stateHash = blockEntity.computeStateHash();
        CachedMeshRenderer.PrecomputedMesh mesh =
                CachedMeshRenderer.getOrCreateWithState(RENDERER_NAME, blockEntity.getBlockPos(), "f" + facing.ordinal());
        
        // True only when the hash differs from the one stored by the last endBuild, so a steady
        // state reuses the built mesh.
        if (mesh.needsRebuild(stateHash)) {
            TextureAtlasSprite metalSprite = getSprite(IRON_BLOCK);
            TextureAtlasSprite innerSprite = getSprite(LIGHT_GRAY);
            
            CachedMeshRenderer.MeshBuilder builder = mesh.beginBuild();
            
            // Iterates a fixed four burners, so getBurnerStates must return at least four entries,
            // one per BURNER_OFFSETS row.
            for (int i = 0; i < 4; i++) {
                StoveTopBlockEntity.BurnerState burner = burners[i];
                if (!burner.hasPot()) continue;
                
                // Coordinates are in the unrotated block frame; the pose rotation below maps them
                // to the actual facing.
                float cx = BURNER_OFFSETS[i][0];
                float cz = BURNER_OFFSETS[i][1];
                
                // Build pot body (5-box cylinder)
                buildPotBody(builder, metalSprite, cx, cz);
                buildPotInner(builder, innerSprite, cx, cz);
                buildPotRim(builder, metalSprite, cx, cz);
                buildPotHandles(builder, metalSprite, cx, cz);
                
                // Food (if ingredients added)
                if (burner.getPhase() != StoveTopBlockEntity.CookingPhase.POT_PLACED) {
                    FoodPotBlock.FoodType foodType = burner.getFoodType();
                    if (foodType != null) {
                        TextureAtlasSprite sprite = getFoodSprite(foodType);
                        buildFoodSurface(builder, sprite, cx, cz);
                    }
                }
            }
            
            // Stores the hash so later frames skip the rebuild until the state changes.
            mesh.endBuild(stateHash);
        }
        
        poseStack.pushPose();
        // Translate, rotate, translate back turns the geometry about the block centre, so it stays
        // inside the block footprint. For WEST (90°), burner 0 at (0.25, 0.25) lands at a
        // different corner of the same block.
        poseStack.translate(0.5, 0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
        poseStack.translate(-0.5, 0, -0.5);
        
        // The mesh is emitted into the solid layer with the block's combined light.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.solid());
        mesh.render(poseStack, vc, combinedLight);
        
        poseStack.popPose();
        
        // ========== RENDER SPOONS ==========
        // Render fixed spoons in pots when ingredients are added.
        for (int i = 0; i < 4; i++) {
            StoveTopBlockEntity.BurnerState burner = burners[i];
            if (burner.getPhase() == StoveTopBlockEntity.CookingPhase.INGREDIENTS_IN ||
                burner.getPhase() == StoveTopBlockEntity.CookingPhase.COOKING ||
                burner.getPhase() == StoveTopBlockEntity.CookingPhase.DONE) {
                
                float cx = BURNER_OFFSETS[i][0];
                float cz = BURNER_OFFSETS[i][1];
                
                // Spoon angled in the pot (tip down into food)
                poseStack.pushPose();
                poseStack.translate(0.5, 0, 0.5);
                poseStack.mulPose(Axis.YP.rotationDegrees(facingRotation));
                poseStack.translate(-0.5, 0, -0.5);
                
                // Places the spoon at the burner centre, shifted +z by half the pot radius (0.055)
                // and raised to y 1.084. For burner 0 this is (0.25, 1.084, 0.305).
                poseStack.translate(cx, 1.084f, cz + POT_RADIUS * 0.5f);
                // The last argument is 45 + i*90, giving 45, 135, 225 and 315 for burners 0 to 3.
                CookingSpoonRenderer.renderSpoon(poseStack, bufferSource, combinedLight, 0.8f, 30f, 45f + i * 90f);
                poseStack.popPose();
            }
        }
    }
    
    private void buildPotBody(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite, 
            float cx, float cz) {
        float y1 = STOVE_TOP_Y;
        float y2 = STOVE_TOP_Y + POT_HEIGHT;
        
        // Main body: 5 boxes (centered on stove top burner position)
        float botHalf = 0.1012f;
        builder.texturedBox(cx - botHalf, y1, cz - botHalf, botHalf * 2, POT_HEIGHT, botHalf * 2, sprite);
        
        float wallH = POT_HEIGHT;
        float wallT = 0.0418f;
        float wallW = 0.077f;
        builder.texturedBox(cx + botHalf, y1, cz - wallW, wallT, wallH, wallW * 2, sprite);
        builder.texturedBox(cx - botHalf - wallT, y1, cz - wallW, wallT, wallH, wallW * 2, sprite);
        builder.texturedBox(cx - wallW, y1, cz + botHalf, wallW * 2, wallH, wallT, sprite);
        builder.texturedBox(cx - wallW, y1, cz - botHalf - wallT, wallW * 2, wallH, wallT, sprite);
    }
    
    private void buildPotInner(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite, 
            float cx, float cz) {
        // A 0.005-tall plate, 0.19 wide, set 0.015 above the stove top and inside the body's core
        // box.
        float innerR = 0.095f;
        float innerY = STOVE_TOP_Y + 0.015f;
        builder.texturedBox(cx - innerR, innerY, cz - innerR, innerR * 2, 0.005f, innerR * 2, sprite);
    }
    
    private void buildPotRim(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite, 
            float cx, float cz) {
        // One 0.25-wide square slab on top of the body, spanning y 1.14 to 1.152.
        float rimR = POT_RADIUS + RIM_EXTRA;
        float rimY = STOVE_TOP_Y + POT_HEIGHT;
        builder.texturedBox(cx - rimR, rimY, cz - rimR, rimR * 2, RIM_HEIGHT, rimR * 2, sprite);
    }
    
    private void buildPotHandles(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite, 
            float cx, float cz) {
        // Handles span y 1.077 to 1.127. Each one runs from 0.11 to 0.15 from the centre on the ±x
        // sides and is 0.02 deep, centred on cz.
        float handleY = STOVE_TOP_Y + POT_HEIGHT - 0.063f;
        
        builder.texturedBox(cx - POT_RADIUS - HANDLE_WIDTH, handleY, cz - HANDLE_DEPTH * 0.5f, 
            HANDLE_WIDTH, HANDLE_HEIGHT, HANDLE_DEPTH, sprite);
        builder.texturedBox(cx + POT_RADIUS, handleY, cz - HANDLE_DEPTH * 0.5f, 
            HANDLE_WIDTH, HANDLE_HEIGHT, HANDLE_DEPTH, sprite);
    }
    
    private void buildFoodSurface(CachedMeshRenderer.MeshBuilder builder, TextureAtlasSprite sprite, 
            float cx, float cz) {
        // A 0.18-wide, 0.01-thick slab at y 1.10, below the rim at 1.14, so it reads as food
        // inside the pot.
        float foodR = POT_RADIUS - 0.02f;
        float foodY = STOVE_TOP_Y + 0.10f;
        builder.texturedBox(cx - foodR, foodY, cz - foodR, foodR * 2, 0.01f, foodR * 2, sprite);
    }
    
    /**
     * Switch expression with no default, so it must cover every FoodType constant or it will not
     * compile.
     */
    private TextureAtlasSprite getFoodSprite(FoodPotBlock.FoodType foodType) {
        return switch (foodType) {
            case SOUP -> getSprite(ORANGE_TERRACOTTA);
            case STEW -> getSprite(BROWN_TERRACOTTA);
            case VEGETABLES -> getSprite(GREEN_CONCRETE);
            case RICE -> getSprite(WHITE_CONCRETE);
            case PASTA -> getSprite(YELLOW_CONCRETE);
        };
    }
    
    /**
     * Degrees about +Y applied in render; default covers UP and DOWN, which get no rotation.
     */
    private float getFacingRotation(Direction facing) {
        return switch (facing) {
            case NORTH -> 0.0f;
            case SOUTH -> 180.0f;
            case WEST -> 90.0f;
            case EAST -> 270.0f;
            default -> 0.0f;
        };
    }
    
    @Override
    public int getViewDistance() {
        // The renderer is kept drawing up to 64 blocks away.
        return 64;
    }
}
