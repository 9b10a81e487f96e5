/*
 * Draws bucket items as 3D models through RealisticBucketRenderer. For each stack, renderByItem
 * maps the item to a content type and picks a scale for the display context. It then applies a
 * per-context offset, scale and tilt, and renders with the current game time. The static
 * FridgeRenderer.RENDERING_IN_FRIDGE flag is shared state read here. When it is set, the usual
 * centring is skipped and item frames use a small upward offset in place of the normal drop.
 */
package com.fenravan.iv.client.renderer.item;

import com.fenravan.iv.client.renderer.FridgeRenderer;
import com.fenravan.iv.client.renderer.RealisticBucketRenderer;
import com.fenravan.iv.client.renderer.RealisticBucketRenderer.BucketContentType;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Custom item renderer for buckets that uses RealisticBucketRenderer for 3D rendering,
 * including the bucket's contents.
 */
public class BucketItemRenderer extends BlockEntityWithoutLevelRenderer {
    
    /**
     * Takes the block entity dispatcher and entity models from the running client instance, so it
     * can only be built once that instance holds them.
     */
    public BucketItemRenderer() {
        super(net.minecraft.client.Minecraft.getInstance().getBlockEntityRenderDispatcher(), net.minecraft.client.Minecraft.getInstance().getEntityModels());
    }
    
    public BucketItemRenderer(net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher blockEntityRenderDispatcher, net.minecraft.client.model.geom.EntityModelSet entityModelSet) {
        super(blockEntityRenderDispatcher, entityModelSet);
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource buffer, int combinedLight, int combinedOverlay) {
        // Determine bucket content type
        BucketContentType contentType = getBucketContentType(stack);
        
        // Calculate scale based on context
        float scale = getScaleForContext(displayContext);
        
        // This is matched by the popPose after rendering, and the method has no early return, so
        // the stack always stays balanced.
        poseStack.pushPose();
        
        // Center the bucket if not in fridge
        if (!FridgeRenderer.RENDERING_IN_FRIDGE) {
            // Moves to the middle of the unit block space. For example, GROUND then adds -0.2 in
            // Y, so the bucket sits at (0.5, 0.3, 0.5) before its 0.5 scale.
            poseStack.translate(0.5f, 0.5f, 0.5f);
        }
        
        // Apply transformations based on item display context
        switch (displayContext) {
            case GUI:
                // The -0.1 drop comes before the 0.9 scale, so it is not shrunk. The 15° tilt
                // about X and the -45° turn about Y follow the scale.
                poseStack.translate(0, -0.1f, 0);
                poseStack.scale(scale, scale, scale);
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(15f));
                poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(-45f));
                break;
            case FIXED:
                // Item frames - custom handling for fridge
                if (FridgeRenderer.RENDERING_IN_FRIDGE) {
                    // Let fridge rendering handle positioning
                    poseStack.translate(0, 0.03f, 0);
                } else {
                    // Normal item frame
                    poseStack.translate(0, -0.15f, 0);
                }
                poseStack.scale(scale, scale, scale);
                break;
            case GROUND:
                // Items on ground - lower position
                poseStack.translate(0, -0.2f, 0);
                poseStack.scale(scale, scale, scale);
                break;
            case FIRST_PERSON_RIGHT_HAND:
            case FIRST_PERSON_LEFT_HAND:
                // First person view - adjust for better visibility
                poseStack.translate(0, -0.15f, 0.1f);
                poseStack.scale(scale, scale, scale);
                poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-15f));
                break;
            case THIRD_PERSON_RIGHT_HAND:
            case THIRD_PERSON_LEFT_HAND:
                poseStack.translate(0, -0.2f, 0f);
                poseStack.scale(scale, scale, scale);
                break;
            // Any context without its own case, such as HEAD or NONE, is only scaled, by the 0.6
            // that getScaleForContext returns for it.
            default:
                // Default handling for other contexts
                poseStack.scale(scale, scale, scale);
                break;
        }
        
        // Game time for the renderer's animation
        float time = Minecraft.getInstance().level != null ? 
            Minecraft.getInstance().level.getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(true) : 0f;
        
        // Render the bucket with appropriate state
        boolean isInWorld = false; // Items are always rendered in "inventory" state
        // Content types with liquid pass 3 for the fill argument and the rest pass 0. isInWorld is
        // false for every display context, so items always use the inventory state. The time is
        // the level's game ticks plus the partial tick, or 0 when no level is loaded, for example
        // on the title screen.
        RealisticBucketRenderer.render(poseStack, buffer, combinedLight, combinedOverlay, 
            contentType, contentType.hasLiquid() ? 3 : 0, time, isInWorld);
        
        poseStack.popPose();
    }
    
    /**
     * Compares the item by identity with each vanilla filled bucket, then with the crude oil
     * bucket from the registry. Anything else, including a plain empty bucket or an unrelated
     * item, falls through to EMPTY.
     */
    private BucketContentType getBucketContentType(ItemStack stack) {
        Item item = stack.getItem();
        
        // Check vanilla buckets
        if (item == Items.WATER_BUCKET) return BucketContentType.WATER;
        if (item == Items.LAVA_BUCKET) return BucketContentType.LAVA;
        if (item == Items.MILK_BUCKET) return BucketContentType.MILK;
        if (item == Items.POWDER_SNOW_BUCKET) return BucketContentType.POWDER_SNOW;
        if (item == Items.COD_BUCKET) return BucketContentType.COD;
        if (item == Items.SALMON_BUCKET) return BucketContentType.SALMON;
        if (item == Items.TROPICAL_FISH_BUCKET) return BucketContentType.TROPICAL_FISH;
        if (item == Items.PUFFERFISH_BUCKET) return BucketContentType.PUFFERFISH;
        if (item == Items.AXOLOTL_BUCKET) return BucketContentType.AXOLOTL;
        if (item == Items.TADPOLE_BUCKET) return BucketContentType.TADPOLE;
        
        // Check custom buckets
        if (item == com.fenravan.iv.registry.ModItems.CRUDE_OIL_BUCKET.get()) {
            return BucketContentType.CRUDE_OIL;
        }
        
        return BucketContentType.EMPTY;
    }
    
    /**
     * The cases here match the switch in renderByItem, which applies the returned factor. A
     * context named in neither switch gets 0.6, and both hand cases within each view share one
     * value.
     */
    private float getScaleForContext(ItemDisplayContext context) {
        switch (context) {
            case GUI:
                return 0.9f;  // Inventory
            case FIXED:
                return 0.7f;  // Item frames
            case GROUND:
                return 0.5f;  // Dropped items
            case FIRST_PERSON_RIGHT_HAND:
            case FIRST_PERSON_LEFT_HAND:
                return 0.6f;  // First person
            case THIRD_PERSON_RIGHT_HAND:
            case THIRD_PERSON_LEFT_HAND:
                return 0.5f;  // Third person holding
            default:
                return 0.6f;  // Default scale
        }
    }

}
