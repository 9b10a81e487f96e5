/*
 * Draws a cart entity on the client as a model built only from textured boxes, and shows contents
 * for the two transport types. render turns the pose to the entity's yaw and centres a one-block
 * footprint on the entity. It then draws a shared base of two wheels, axle, frame, shafts and
 * seat, and switches on the cart type to add that type's equipment. Every part calls
 * renderTexturedBox, which writes six shaded quads into one solid buffer using sprites fetched
 * through getSprite. Each part wraps its own offsets in a pushPose and popPose pair, so no part
 * inherits another's transform.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.cart.CartEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Model coordinates are in block units with the origin at a corner of the footprint. Negative X
 * runs toward the shafts, and parts with negative Y hang below the entity's position. The texture
 * constants are block texture paths, looked up through getSprite each time a part is drawn.
 */
public class CartEntityRenderer extends EntityRenderer<CartEntity> {
    // Block textures for different cart parts
    protected static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    protected static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    protected static final ResourceLocation SPRUCE_PLANKS = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    protected static final ResourceLocation STRIPPED_OAK_LOG = ResourceLocation.withDefaultNamespace("block/stripped_oak_log");
    protected static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    protected static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    protected static final ResourceLocation BROWN_WOOL = ResourceLocation.withDefaultNamespace("block/brown_wool");
    protected static final ResourceLocation YELLOW_WOOL = ResourceLocation.withDefaultNamespace("block/yellow_wool");
    protected static final ResourceLocation HAY_BLOCK_SIDE = ResourceLocation.withDefaultNamespace("block/hay_block_side");
    protected static final ResourceLocation BARREL_SIDE = ResourceLocation.withDefaultNamespace("block/barrel_side");
    protected static final ResourceLocation COPPER_BLOCK = ResourceLocation.withDefaultNamespace("block/copper_block");
    protected static final ResourceLocation BLUE_CONCRETE = ResourceLocation.withDefaultNamespace("block/blue_concrete");
    protected static final ResourceLocation LIGHT_GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");

    /**
     * The shadow radius is the one setting changed from the base renderer, which draws the
     * entity's ground shadow from this field at 0.8 blocks.
     */
    public CartEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.8f;
    }

    /**
     * Visibility depends only on whether the entity's culling box meets the view frustum; the
     * camera coordinates are never read, so this method applies no distance cutoff. The model
     * reaches past the footprint to the shafts and below ground level, so parts outside the
     * culling box can vanish at the screen edge.
     */
    @Override
    public boolean shouldRender(CartEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        AABB aabb = entity.getBoundingBoxForCulling();

        // Check if the entity's bounding box is visible within the frustum
        return frustum.isVisible(aabb);
    }

    /**
     * Every part fetches its textures through this one protected method, so a subclass can
     * override it to swap textures across the whole model. The lookup itself is handed to
     * SpriteCache.
     */
    protected TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    @Override
    public void render(CartEntity entity, float entityYaw, float partialTicks, PoseStack poseStack,
                      MultiBufferSource buffer, int packedLight) {

        // One pose covers the whole cart and is popped only after the stored items are drawn, so
        // equipment and items share the yaw turn and the centring offset. The base render call
        // comes after the pop and so sees the pose exactly as the caller passed it.
        poseStack.pushPose();

        // x = 0.0 to 1.0 west -> east
        // y = 0.0 to 1.0 bottom -> top
        // z = 0.0 to 1.0 north-> south

        poseStack.mulPose(Axis.YP.rotationDegrees(90.0F - entityYaw));
        // This shift comes after the rotation, so it acts in the turned frame: the model point
        // (0.5, y, 0.5), the middle of the footprint, lands on the entity's position and the cart
        // turns about it. With yaw 0 the turn is 90 degrees; with yaw 90 it is 0 and model X runs
        // along world X.
        poseStack.translate(-0.5, 0, -0.5); // Move back to get form central point.

        // Use SOLID rendertype
        VertexConsumer consumer = buffer.getBuffer(RenderType.solid());

        // One angle in degrees goes to both wheels, so they turn together; each wheel applies it
        // about its own hub.
        float wheelRotation = entity.getWheelRotation(partialTicks);

        // Render wheels
        renderWheelLeft(poseStack, consumer, packedLight,-0.125f, 0.375f, 0.0f, wheelRotation);
        // The wheels differ only in Z, 0.0 and 1.0, the two sides of the footprint. Their hubs sit
        // at X -0.125 and height 0.375, the point renderAxle is centred on across that same Z
        // range.
        renderWheelRight(poseStack, consumer, packedLight,-0.125f, 0.375f, 1.0f, wheelRotation);

        // Render central axle supporting frame
        renderAxle(poseStack, consumer, packedLight);

        // Render main frame structure
        renderFrame(poseStack, consumer, packedLight);

        // Render shafts
        renderShafts(poseStack, consumer, packedLight);

        // Render seat
        renderSeat(poseStack, consumer, packedLight);

        // Render equipment based on cart type
        switch(entity.getCartType()) {
            // Each listed type adds its parts on top of the shared base, all into the same solid
            // consumer.
            case SMALL_TRANSPORT -> renderSmallTransportEquipment(poseStack, consumer, packedLight);
            case LARGE_TRANSPORT -> renderLargeTransportEquipment(poseStack, consumer, packedLight);
            case PLOW -> renderPlowEquipment(poseStack, consumer, packedLight);
            case SEEDER -> renderSeederEquipment(poseStack, consumer, packedLight);
            case WATER -> renderWaterEquipment(poseStack, consumer, packedLight);
            case HARVEST -> renderHarvestEquipment(poseStack, consumer, packedLight);
            // Any other cart type shows only the shared base: wheels, axle, frame, shafts and
            // seat.
            default -> {
            }
        }

        // Render stored items for Small and Large Transport carts
        renderStoredItems(entity, poseStack, buffer, packedLight);

        // Must come after renderStoredItems, which needs the cart transform still on the stack;
        // popping earlier would draw the items unrotated and uncentred.
        poseStack.popPose();

        super.render(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Draws inventory contents in a three by three grid on the bed of the two transport carts, and
     * nothing for other types. The block and item renderers take the whole buffer source rather
     * than the solid consumer, so each stack is drawn into whatever buffers those renderers pick.
     */
    private void renderStoredItems(CartEntity entity, PoseStack poseStack, MultiBufferSource buffer, int light) {
        ItemRenderer itemRenderer = Minecraft.getInstance().getItemRenderer();

        // Render items based on cart type
        switch(entity.getCartType()) {
            // Slots are walked in index order, and only non-empty stacks take a grid cell, so
            // empty slots leave no gaps: if slot 0 is empty and slots 1 and 4 hold items, they
            // fill cells 0 and 1. The loop stops after nine drawn stacks, so later stacks are not
            // shown.
            case SMALL_TRANSPORT -> {
                // Small cart - 3x3 grid (show up to 9 items)
                int itemCount = 0;
                NonNullList<ItemStack> inv = entity.getInventory();
                for (int i = 0; i < inv.size() && itemCount < 9; i++) {
                    ItemStack stack = entity.getItem(i);
                    if (!stack.isEmpty()) {
                        // The cell index gives the column by remainder and the row by quotient:
                        // cell 5 is column 2, row 1.
                        int col = itemCount % 3;
                        int row = itemCount / 3;

                        poseStack.pushPose();

                        // Row 0 sits at X 1.1, row 1 at 0.85 and row 2 at 0.6, so later rows move
                        // toward the shafts. Columns sit at Z 0.25, 0.5 and 0.75 across the bed.
                        // The height 0.58 is just above the top of this cart's floor planks at
                        // 0.5625.
                        float xOffset = 1.1f - (row * 0.25f);  // Rows push back toward rear
                        float yOffset = 0.58f;  // On top of the bed
                        float zOffset = 0.25f + (col * 0.25f);

                        poseStack.translate(xOffset, yOffset, zOffset);

                        // Block items are drawn as their block's default state rather than through
                        // the item model, so any state carried by the stack does not show.
                        if (stack.getItem() instanceof BlockItem blockItem) {
                            // Render blocks as blocks
                            poseStack.scale(0.28f, 0.28f, 0.28f);

                            BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
                            BlockState blockState = blockItem.getBlock().defaultBlockState();
                            // At 0.28 scale the drawn block takes up about 0.28 blocks along each
                            // axis from the cell point, a little more than the 0.25 cell spacing.
                            blockRenderer.renderSingleBlock(blockState, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                        } else {
                            // Render non-blocks as items - rotate to lay flat
                            poseStack.scale(0.35f, 0.35f, 0.35f);
                            // A 90 degree turn about X tips the upright item model flat onto the
                            // bed; the scale is uniform, so its order relative to the turn does
                            // not change the result.
                            poseStack.mulPose(Axis.XP.rotationDegrees(90));  // Lay flat on bed

                            // The FIXED context picks the model's fixed display transforms, and
                            // the entity id is passed as the seed, so seed-dependent models stay
                            // the same for this cart from frame to frame.
                            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED,
                                light, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                                entity.level(), entity.getId());
                        }

                        // Popping per stack resets the offset, scale and turn before the next
                        // cell; without it every cell would build on the previous one.
                        poseStack.popPose();
                        itemCount++;
                    }
                }
            }
            // Same slot walk and grid fill as the small cart, placed for the taller box: rows at X
            // 0.85, 0.70 and 0.55, columns at Z 0.2, 0.45 and 0.7, and height 0.625, exactly the
            // top of this cart's floor planks. Non-block items use a larger 0.4 scale.
            case LARGE_TRANSPORT -> {
                // Large cart - 3x3 grid (show up to 9 items)
                int itemCount = 0;
                NonNullList<ItemStack> inv = entity.getInventory();
                for (int i = 0; i < inv.size() && itemCount < 9; i++) {
                    ItemStack stack = entity.getItem(i);
                    if (!stack.isEmpty()) {
                        int col = itemCount % 3;
                        int row = itemCount / 3;

                        poseStack.pushPose();

                        float xOffset = 0.85f - (row * 0.15f);  // Rows push forward (toward front) - keep closer together
                        float yOffset = 0.625f;  // Place on box floor
                        float zOffset = 0.2f + (col * 0.25f);

                        poseStack.translate(xOffset, yOffset, zOffset);

                        if (stack.getItem() instanceof BlockItem blockItem) {
                            // Render blocks as blocks
                            poseStack.scale(0.28f, 0.28f, 0.28f);

                            BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
                            BlockState blockState = blockItem.getBlock().defaultBlockState();
                            blockRenderer.renderSingleBlock(blockState, poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
                        } else {
                            // Render non-blocks as items - rotate to lay flat
                            poseStack.scale(0.4f, 0.4f, 0.4f);
                            poseStack.mulPose(Axis.XP.rotationDegrees(90));  // Lay flat on bed

                            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED,
                                light, OverlayTexture.NO_OVERLAY, poseStack, buffer,
                                entity.level(), entity.getId());
                        }

                        poseStack.popPose();
                        itemCount++;
                    }
                }
            }
            default -> {
                // Other cart types don't store items
            }
        }
    }

    /**
     * Both wheel methods have the same body; being separate and protected, either side can be
     * overridden alone. The translation comes before the spin, so the wheel turns about its hub at
     * (x, y, z) rather than about the model origin.
     */
    protected void renderWheelLeft(PoseStack poseStack, VertexConsumer consumer, int light, float x, float y, float z, float rotation) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotation));
        renderHexagonWheel(poseStack, consumer, light);
        poseStack.popPose();
    }

    protected void renderWheelRight(PoseStack poseStack, VertexConsumer consumer, int light, float x, float y, float z, float rotation) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        poseStack.mulPose(Axis.ZP.rotationDegrees(rotation));
        renderHexagonWheel(poseStack, consumer, light);
        poseStack.popPose();
    }

    /**
     * Builds the wheel in the XY plane around its local origin, so the callers' spin about Z turns
     * it like a rolling wheel. Spokes, rim corners and bolts all reach the same 0.375 radius, but
     * only the rim and bolts read rimRadius; the spoke length is fixed, so changing rimRadius
     * alone would leave spokes ending short of or past the rim.
     */
    protected void renderHexagonWheel(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Get textures for wheel
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);

        // Central hub
        poseStack.pushPose();
        // Centres the 0.125 hub in X and Z; in Y it runs from 0 to 0.125 above the wheel origin.
        poseStack.translate(-0.0625, 0, -0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.125f, logSprite, light);
        poseStack.popPose();

        // 6-sided support beams
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            // Turning +Y by i times 60 degrees points the spokes at 90, 150, 210, 270, 330 and 30
            // degrees, the same six directions as the rim vertices built below.
            poseStack.mulPose(Axis.ZP.rotationDegrees(i * 60));
            // Each spoke starts 0.0625 from the centre and is 0.3125 long, so it ends at 0.375,
            // the rim radius; the half-thickness shift centres it on its spoke line.
            poseStack.translate(-0.03125, 0.0625, -0.03125);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, darkSprite, light);
            poseStack.popPose();
        }

        // Hexagon rim
        float rimRadius = 0.375f;
        for (int i = 0; i < 6; i++) {
            // Subtracting 90 degrees puts vertex 0 straight down at (0, -0.375). The vertices then
            // run at -30, 30, 90, 150 and 210 degrees, and the last segment's angle2 is 270, which
            // wraps back to vertex 0.
            float angle1 = (float) Math.toRadians(i * 60 - 90);
            float angle2 = (float) Math.toRadians((i + 1) * 60 - 90);

            float x1 = (float) Math.cos(angle1) * rimRadius;
            float y1 = (float) Math.sin(angle1) * rimRadius;
            float x2 = (float) Math.cos(angle2) * rimRadius;
            float y2 = (float) Math.sin(angle2) * rimRadius;

            poseStack.pushPose();
            poseStack.translate(x1, y1, -0.0625);
            // For segment 0, from (0, -0.375) to about (0.325, -0.1875), atan2 gives 30 degrees
            // and the length is 0.375, since a regular hexagon's side equals its radius. The box
            // grows from the first vertex toward the second, its 0.0625 height lies on the hub
            // side of the edge, and the -0.0625 Z shift centres its 0.125 depth on the wheel
            // plane.
            float segmentAngle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
            poseStack.mulPose(Axis.ZP.rotationDegrees(segmentAngle));
            float segmentLength = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
            renderTexturedBox(poseStack, consumer, segmentLength, 0.0625f, 0.125f, graySprite, light);
            poseStack.popPose();
        }

        // Corner bolts
        for (int i = 0; i < 6; i++) {
            // Bolts use i times 60 with no -90 offset, so they sit at 0, 60, 120 degrees and so
            // on, halfway between rim vertices. They are placed at the 0.375 vertex radius, while
            // an edge's midpoint lies nearer, at about 0.325, so each bolt sits just beyond its
            // edge. Only Z is centred; the bolt grows from that point in +X and +Y.
            float angle = (float) Math.toRadians(i * 60);
            poseStack.pushPose();
            poseStack.translate(
                (float) Math.cos(angle) * rimRadius,
                (float) Math.sin(angle) * rimRadius,
                -0.03125
            );
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
            poseStack.popPose();
        }
    }

    /**
     * A 0.125 square bar spanning Z 0 to 1, the full distance between the wheel hubs. Its X range
     * -0.1875 to -0.0625 and Y range 0.3125 to 0.4375 are centred on the hub point (-0.125,
     * 0.375).
     */
    protected void renderAxle(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);

        poseStack.pushPose();
        poseStack.translate(-0.1875, 0.3125, 0.0);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 1.0f, graySprite, light);
        poseStack.popPose();
    }

    /**
     * The frame's underside is at 0.4375, exactly the axle's top, and its top is at 0.5625. It is
     * a front cross member over Z 0.125 to 0.875, two long rails from X 0 to 0.9375 near each
     * side, and a rear cross member at X 0.8125 closing the rectangle.
     */
    protected void renderFrame(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Frame main support
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);

        poseStack.pushPose();
        poseStack.translate(0, 0.4375, 0.125);
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.125f, 0.75f, oakSprite, light);
        poseStack.popPose();

        // Top and bottom rails
        poseStack.pushPose();
        poseStack.translate(0, 0.4375, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.9375f, 0.125f, 0.125f, oakSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0, 0.4375, 0.8125);
        renderTexturedBox(poseStack, consumer, 0.9375f, 0.125f, 0.125f, oakSprite, light);
        poseStack.popPose();

        // Side supports
        poseStack.pushPose();
        poseStack.translate(0.8125, 0.4375, 0.0625);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.875f, oakSprite, light);
        poseStack.popPose();

    }

    /**
     * The shafts reach forward from the frame into negative X. Both rails run from X -1.5 to
     * 0.125, overlapping the frame's front by 0.125, over Z 0.1875 to 0.3125 and 0.6875 to 0.8125.
     * The brace at the tip fills Z 0.3125 to 0.6875, exactly the gap between the rails, and the
     * iron attachment points sit at X -1.5625, just ahead of the tips and just outboard of each
     * rail.
     */
    protected void renderShafts(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Shaft support struts
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        // Horizontal shaft rails
        poseStack.pushPose();
        poseStack.translate(-1.5, 0.5, 0.1875);
        renderTexturedBox(poseStack, consumer, 1.625f, 0.125f, 0.125f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-1.5, 0.5, 0.6875);
        renderTexturedBox(poseStack, consumer, 1.625f, 0.125f, 0.125f, darkSprite, light);
        poseStack.popPose();

        // shaft braces
        poseStack.pushPose();
        poseStack.translate(-1.5, 0.4375, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.375f, darkSprite, light);
        poseStack.popPose();

        // Attachment points
        poseStack.pushPose();
        poseStack.translate(-1.5625, 0.5625, 0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-1.5625, 0.5625, 0.8125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();
    }

    /**
     * The cushion covers X 0.25 to 0.625 and rests on the frame top at 0.5625, with its own top at
     * 0.625. The back rises from that height at X 0.5625, standing on the cushion's rear edge.
     * Both share Z 0.3125 to 0.6875, centred on the cart.
     */
    protected void renderSeat(PoseStack poseStack, VertexConsumer consumer, int light) {
        TextureAtlasSprite brownSprite = getSprite(BROWN_WOOL);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);

        // Seat cushion
        poseStack.pushPose();
        poseStack.translate(0.25, 0.5625, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.0625f, 0.375f, brownSprite, light);
        poseStack.popPose();

        // Seat back
        poseStack.pushPose();
        poseStack.translate(0.5625, 0.625, 0.3125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.25f, 0.375f, oakSprite, light);
        poseStack.popPose();
    }

    /**
     * Builds an open-sided box on the bed: floor planks, supports beneath, walls on three sides,
     * top rails, posts, iron caps, oak end blocks and angled braces. The low-X side at 0.3125 has
     * no wall. The item grid that renderStoredItems uses for this type sits just above this floor.
     */
    private void renderSmallTransportEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        // Small cart - low box with walls, open on the left side

        // Floor planks (bottom of box)
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // Four planks 0.1875 deep starting at Z 0.125 cover Z 0.125 to 0.875 with no gaps or
            // overlap, from X 0.3125 to 1.3125, their top at 0.5625.
            poseStack.translate(0.3125, 0.5f, 0.125f + (i * 0.1875f));
            renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.1875f, oakSprite, light);
            poseStack.popPose();
        }

        // Bottom supports under the floor
        poseStack.pushPose();
        // The supports hang from 0.4375 to 0.5, directly under the floor's bottom at 0.5.
        poseStack.translate(0.25, 0.4375, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.5625, 0.4375, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.625f, darkSprite, light);
        poseStack.popPose();

        // Rear support
        poseStack.pushPose();
        poseStack.translate(1.0, 0.4375, 0.1875);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.625f, darkSprite, light);
        poseStack.popPose();

        // Box walls
        // Front wall (long side)
        poseStack.pushPose();
        // The long walls rise from the floor top at 0.5625 to 0.8125, where the top rails then
        // sit, and lie just outside the floor at Z 0.0625 and 0.875.
        poseStack.translate(0.3125, 0.5625, 0.0625);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.25f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        // Rear wall
        poseStack.pushPose();
        poseStack.translate(0.3125, 0.5625, 0.875);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.25f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        // Right side wall
        poseStack.pushPose();
        // The only end wall, at X 1.25, fits between the two long walls across Z 0.125 to 0.875.
        poseStack.translate(1.25, 0.5625, 0.125);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.25f, 0.75f, oakSprite, light);
        poseStack.popPose();

        // Left side wall removed - leaves opening

        // Top frame rails (run along top of the long walls)
        poseStack.pushPose();
        poseStack.translate(0.3125, 0.8125, 0.0625);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.3125, 0.8125, 0.875);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Corner posts connecting floor to top frame - vertical log
        poseStack.pushPose();
        // Posts run from 0.5625 to 0.875, the rail height of 0.8125 plus the rails' 0.0625
        // thickness. They stand at Z 0 and 0.9375, just outside the long walls.
        poseStack.translate(0.3125, 0.5625, 0.0); // left-front corner
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.3125, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.25, 0.5625, 0.0); // right-front corner
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.25, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        // Middle posts - floor to top rails
        poseStack.pushPose();
        poseStack.translate(0.75, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.75, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.0625f, logSprite, light);
        poseStack.popPose();

        // Iron caps at the box corners
        poseStack.pushPose();
        // The caps sit at X 0.25 and 1.3125, each right beside an outer post at 0.3125 or 1.25, at
        // the foot of the post.
        poseStack.translate(0.25, 0.5625, 0);  // Left side
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.3125, 0.5625, 0); // Right side
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.3125, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Oak end blocks at the front corners
        poseStack.pushPose();
        poseStack.translate(0.0625, 0.5625, 0.0);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.1875f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.0625, 0.5625, 0.9375);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.1875f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        // Angled braces at the front ends
        poseStack.pushPose();
        // The translation comes before the 30 degree turn about Z, so each brace pivots at its own
        // start corner and rises as it runs toward +X; both sides use the same angle, keeping them
        // parallel.
        poseStack.translate(-0.0625, 0.6875, 0.0);
        poseStack.mulPose(Axis.ZP.rotationDegrees(30));
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(-0.0625, 0.6875, 0.9375);
        poseStack.mulPose(Axis.ZP.rotationDegrees(30));
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

    }

    /**
     * The taller box for this type: floor, two supports, three-panel walls on both long sides, a
     * single end wall, and posts, caps, brackets and padding, again with no wall on the low-X
     * side. renderStoredItems places this type's items at 0.625, the top of these floor planks.
     */
    private void renderLargeTransportEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite brownSprite = getSprite(BROWN_WOOL);

        // Large cart - taller box, floor planks
        for (int i = 0; i < 5; i++) {
            poseStack.pushPose();
            // Five planks 0.175 deep from Z 0.0625 cover up to 0.9375, from X 0.25 to 1.25, their
            // top at 0.625.
            poseStack.translate(0.25f, 0.5625f, 0.0625f + (i * 0.175f));
            renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.175f, oakSprite, light);
            poseStack.popPose();
        }

        // Support posts under the floor
        poseStack.pushPose();
        poseStack.translate(0.125f, 0.5f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.75f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.75f, 0.5f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.75f, darkSprite, light);
        poseStack.popPose();

        // Front and back walls (vertical on top of floor), three panels each
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // Panels start at X 0.3125, 0.625 and 0.9375, each 0.25 wide, so 0.0625 gaps separate
            // them and the last ends at 1.1875, where the end wall begins. They are 0.3125 tall,
            // so their tops are at 0.9375.
            poseStack.translate(0.3125f + (i * 0.3125f), 0.625f, 0.0625f);
            renderTexturedBox(poseStack, consumer, 0.25f, 0.3125f, 0.0625f, oakSprite, light);
            poseStack.popPose();
        }

        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            poseStack.translate(0.3125f + (i * 0.3125f), 0.625f, 0.875f);
            renderTexturedBox(poseStack, consumer, 0.25f, 0.3125f, 0.0625f, oakSprite, light);
            poseStack.popPose();
        }

        // Back wall (single large panel on right side)
        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.625f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.3125f, 0.75f, oakSprite, light);
        poseStack.popPose();

        // Left side open for access

        // Top frame rails - on top of the walls
        poseStack.pushPose();
        // The top rails sit on the wall tops at 0.9375 and run the full floor length from X 0.25
        // to 1.25.
        poseStack.translate(0.25f, 0.9375f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25f, 0.9375f, 0.875f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Corner posts
        poseStack.pushPose();
        // Corner posts are 0.375 tall, from 0.625 to 1.0, ending level with the top of the rails.
        poseStack.translate(0.25f, 0.625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25f, 0.625f, 0.875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.625f, 0.875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, logSprite, light);
        poseStack.popPose();

        // Iron caps at the bottom of the corner posts
        poseStack.pushPose();
        // Caps at Z 0 and 0.9375 sit right beside the posts, just outside them in Z.
        poseStack.translate(0.25f, 0.625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25f, 0.625f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.625f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Iron caps at the top corners
        poseStack.pushPose();
        poseStack.translate(0.25f, 0.9375f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25f, 0.9375f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.9375f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.9375f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Iron brackets at the middle of the top rails
        poseStack.pushPose();
        // The brackets are only 0.03125 deep and sit at Z 0 and 0.96875, so their outer faces lie
        // on the footprint edges at Z 0 and 1.0.
        poseStack.translate(0.6875f, 0.9375f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.03125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.6875f, 0.9375f, 0.96875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.03125f, ironSprite, light);
        poseStack.popPose();

        // Brown padding along the top rails
        poseStack.pushPose();
        // The padding strips lie at height 1.0, on the rail tops, over Z 0.03125 to 0.0625 and
        // 0.9375 to 0.96875. These spans mirror each other across Z 0.5, each just outboard of its
        // rail.
        poseStack.translate(0.25f, 1.0f, 0.03125f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.03125f, 0.03125f, brownSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.25f, 1.0f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 1.0f, 0.03125f, 0.03125f, brownSprite, light);
        poseStack.popPose();
    }

    /**
     * The plow hangs under the rear half of the frame and reaches below the model's ground level;
     * the blade plate, J-point and share tip all have negative Y. Parts turned after their
     * translation tilt about their own start corner, not about the cart.
     */
    private void renderPlowEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite brownSprite = getSprite(BROWN_WOOL);

        // Plow system - hanging under the bed, angled toward the ground

        // Mounting block on the bed
        poseStack.pushPose();
        // The mounting block spans heights 0.4375 to 0.6875, starting at the frame's underside,
        // and Z 0.25 to 0.75, centred on the cart. The support arm above starts at its top,
        // 0.6875.
        poseStack.translate(0.750f, 0.4375f, 0.25f);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.25f, 0.5f, darkSprite, light);
        poseStack.popPose();

        // Short support arm above the mounting block
        poseStack.pushPose();
        poseStack.translate(0.8125f, 0.6875f, 0.375f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.1875f, 0.25f, logSprite, light);
        poseStack.popPose();

        // Main vertical post - runs from bed to ground
        poseStack.pushPose();
        // The post fills heights 0 to 0.4375, up to the frame's underside, and is centred in Z
        // over 0.4375 to 0.5625.
        poseStack.translate(0.8125f, 0.0f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.4375f, 0.125f, logSprite, light);
        poseStack.popPose();

        // Angled arm - hangs from the post
        poseStack.pushPose();
        poseStack.translate(0.875f, 0.0625f, 0.375f);
        // A negative angle about Z tips the box's height axis toward +X, so the arm and the beam
        // below lean rearward; the beam's -45 degrees leans further than the arm's -22.5.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-22.5f));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.5f, 0.25f, logSprite, light);
        poseStack.popPose();

        // Angled plow beam
        poseStack.pushPose();
        poseStack.translate(1.0f, 0.125f, 0.375f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-45));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.25f, darkSprite, light);
        poseStack.popPose();

        // Blade mount plate
        poseStack.pushPose();
        // The plate lies from height -0.0625 to 0, just under the model's ground level, and runs
        // from X 0.9375 to 1.4375, where the J-point starts.
        poseStack.translate(0.9375f, -0.0625f, 0.3125f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.0625f, 0.375f, ironSprite, light);
        poseStack.popPose();

        // J-point - contact point on ground
        poseStack.pushPose();
        poseStack.translate(1.4375f, -0.125f, 0.375f);
        poseStack.mulPose(Axis.XP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.25f, ironSprite, light);
        poseStack.popPose();

        // Draft attachment point
        poseStack.pushPose();
        poseStack.translate(0.875f, 0.0f, 0.4375f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-30));  // Slightly rotated
        renderTexturedBox(poseStack, consumer, 0.25f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Oak braces - angled down from above the bed
        poseStack.pushPose();
        // Both braces start at height 0.6875 and lean rearward by 30 degrees. They sit at Z 0.25
        // and 0.6875, each 0.0625 wide, mirroring each other across Z 0.5.
        poseStack.translate(0.6875f, 0.6875f, 0.25f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-30));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.6875f, 0.6875f, 0.6875f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-30));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        // Brown pads on top
        poseStack.pushPose();
        poseStack.translate(0.4375f, 1.0625f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, brownSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.4375f, 1.0625f, 0.6875f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, brownSprite, light);
        poseStack.popPose();


        // Plowshare side blades
        poseStack.pushPose();
        // The side blades tilt opposite ways: -30 degrees about X for the blade at Z 0.1875 and
        // +30 for the one at Z 0.75, so both tops lean outward, away from the centre.
        poseStack.translate(1.0f, 0.0f, 0.1875f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-30));
        renderTexturedBox(poseStack, consumer, 0.375f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.0f, 0.0f, 0.75f);
        poseStack.mulPose(Axis.XP.rotationDegrees(30));
        renderTexturedBox(poseStack, consumer, 0.375f, 0.25f, 0.0625f, graySprite, light);
        poseStack.popPose();

        // Rear fins
        poseStack.pushPose();
        // The two turns apply to the box in reverse order of the calls: it first tilts 15 degrees
        // about Z, then the tilted fin turns 45 degrees about X, outward on each side as with the
        // blades. Swapping the calls gives a different orientation.
        poseStack.translate(1.0625f, 0.0625f, 0.125f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-45));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.1875f, 0.0625f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.0625f, 0.0625f, 0.8125f);
        poseStack.mulPose(Axis.XP.rotationDegrees(45));
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.1875f, 0.0625f, graySprite, light);
        poseStack.popPose();

        // Share tip
        poseStack.pushPose();
        // The tip is turned 45 degrees about Y, so seen from above it runs diagonally from its
        // start corner. The small block next to it sits at X 1.5, one step higher at -0.0625.
        poseStack.translate(1.375f, -0.125f, 0.4375f);
        poseStack.mulPose(Axis.YP.rotationDegrees(45));
        renderTexturedBox(poseStack, consumer, 0.25f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.5f, -0.0625f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Lever on top of the support arm
        poseStack.pushPose();
        // The lever sits on the arm's top at 0.875. Its second piece, at X 0.6875 to 0.8125, lies
        // against the arm's low-X face one step lower.
        poseStack.translate(0.8125f, 0.875f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.6875f, 0.8125f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.0625f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Lever grip ridges
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // Each ridge is 0.03125 wide and they start 0.0625 apart, leaving 0.03125 gaps; i = 2
            // gives X 0.375.
            poseStack.translate(0.5 - i * 0.0625, 0.8125f, 0.46875f);
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.0625f, 0.0625f, graySprite, light);
            poseStack.popPose();
        }
    }

    /**
     * Builds a seed drill. A platform and a hopper with four walls, each tipped 15 degrees
     * outward, hold yellow fill and seed dots. Six drop tubes with outlet tips hang under the
     * platform, a spoked press disc sits behind each tube, and a central iron assembly carries a
     * rod cage and angled braces.
     */
    private void renderSeederEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite spruceSprite = getSprite(SPRUCE_PLANKS);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_WOOL);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite lightGraySprite = getSprite(LIGHT_GRAY_CONCRETE);

        // Seeder - hopper on bed, tubes below leading to press discs

        // Main bed (seeder mounting platform) - spruce plank
        poseStack.pushPose();
        // The platform covers X 0.625 to 1.125 with its top at 0.625, the base height for the
        // hopper walls and fill.
        poseStack.translate(0.625f, 0.5625f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.0625f, 0.75f, spruceSprite, light);
        poseStack.popPose();

        // Seeder hopper box (on top of bed) - spruce plank
        // Front wall (sloped)
        poseStack.pushPose();
        poseStack.translate(0.625f, 0.625f, 0.0625f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.5f, 0.375f, 0.0625f, spruceSprite, light);
        poseStack.popPose();

        // Rear wall (sloped)
        poseStack.pushPose();
        poseStack.translate(0.625f, 0.625f, 0.875f);
        poseStack.mulPose(Axis.XP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.5f, 0.375f, 0.0625f, spruceSprite, light);
        poseStack.popPose();

        // Left wall (middle)
        poseStack.pushPose();
        poseStack.translate(0.5625f, 0.625f, 0.125f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(15));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.75f, spruceSprite, light);
        poseStack.popPose();

        // Right wall
        poseStack.pushPose();
        poseStack.translate(1.125f, 0.625f, 0.125f);
        poseStack.mulPose(Axis.ZP.rotationDegrees(-15));
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.75f, spruceSprite, light);
        poseStack.popPose();

        // Top rim around hopper opening
        // Front rim
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.9375f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.6875f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Back rim
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.9375f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.6875f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Hopper contents (yellow wool) - partially filled
        poseStack.pushPose();
        // The fill is 0.25 tall, so its top is at 0.875, the height the seed dots are placed at.
        poseStack.translate(0.6875f, 0.625f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.25f, 0.625f, yellowSprite, light);
        poseStack.popPose();

        // Seed dots on top of the hopper contents - 4x3 grid
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 3; j++) {
                poseStack.pushPose();
                // Twelve dots cover X 0.75 to 0.9375 in 0.0625 steps and Z 0.3125, 0.4375 and
                // 0.5625; for example i = 3, j = 2 lands at (0.9375, 0.5625).
                poseStack.translate(0.75f + (i * 0.0625f), 0.875f, 0.3125f + (j * 0.125f));
                renderTexturedBox(poseStack, consumer, 0.03125f, 0.03125f, 0.03125f, yellowSprite, light);
                poseStack.popPose();
            }
        }

        // Seeder tubes under the bed
        float[] tubePositions = {0.1875f, 0.3125f, 0.4375f, 0.5625f, 0.6875f, 0.8125f};
        // Tubes sit every 0.125 from Z 0.1875 to 0.8125 and hang from 0.3125 up to 0.5625, the
        // platform's underside. The disc loop below uses an identical Z list, which keeps each
        // disc behind its tube; editing one list alone would break that pairing.
        for (float z : tubePositions) {
            poseStack.pushPose();
            poseStack.translate(0.8125f, 0.3125f, z);
            renderTexturedBox(poseStack, consumer, 0.125f, 0.25f, 0.0625f, graySprite, light);
            poseStack.popPose();

            // Outlet tip at bottom
            poseStack.pushPose();
            // The tip is centred under its tube: 0.84375 plus half its 0.0625 width gives X 0.875,
            // and z + 0.015625 plus half its 0.03125 depth gives z + 0.03125, the tube's centre in
            // both. It spans 0.25 to 0.3125, meeting the tube's bottom.
            poseStack.translate(0.84375f, 0.25f, z + 0.015625f);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.03125f, lightGraySprite, light);
            poseStack.popPose();
        }

        // Press discs - one per tube, tilted 15°
        float[] discPositions = {0.1875f, 0.3125f, 0.4375f, 0.5625f, 0.6875f, 0.8125f};
        for (float z : discPositions) {
            poseStack.pushPose();
            poseStack.translate(0.9375f, 0.125f, z);
            // The 15 degree tilt is pushed once per disc and so applies to all eight spokes and
            // the hub; the matching pop closes the disc.
            poseStack.mulPose(Axis.XP.rotationDegrees(15));

            // Disc made of 8 radial spokes
            for (int j = 0; j < 8; j++) {
                poseStack.pushPose();
                // Eight 45 degree steps give the spoke directions; the centring shift comes after
                // each turn, so it moves along the spoke's own axes and keeps the spoke on the
                // disc's axis.
                poseStack.mulPose(Axis.ZP.rotationDegrees(j * 45));
                poseStack.translate(-0.015625f, 0, -0.015625f);  // Centered at origin
                renderTexturedBox(poseStack, consumer, 0.03125f, 0.125f, 0.03125f, graySprite, light);
                poseStack.popPose();
            }

            // Disc hub
            poseStack.pushPose();
            // As with the wheel hub, this hub is centred in X and Z but runs upward from 0 in Y.
            poseStack.translate(-0.03125f, 0, -0.03125f);  // Centered at origin
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
            poseStack.popPose();

            // Closes the per-disc pose pushed before the tilt; without it the next disc's
            // translation and tilt would stack onto this one's.
            poseStack.popPose();
        }

        // The central iron block spans X 0.5 to 0.625, Y 0.4375 to 0.5625 and Z 0.4375 to 0.5625,
        // so its centre is (0.5625, 0.5, 0.5), the point the rod cage is built around.
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.4375f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.125f, 0.125f, 0.125f, ironSprite, light);
        poseStack.popPose();

        // Handle cage around center assembly - 8 rods at 45° intervals
        for (int i = 0; i < 8; i++) {
            poseStack.pushPose();
            poseStack.translate(0.5625f, 0.5f, 0.5f);  // Center of assembly
            // Each rod turns about X by i times 45 degrees at the cage centre and is then shifted,
            // so the eight rods fan around the X axis through that point, with each rod's X and Z
            // centred on it.
            poseStack.mulPose(Axis.XP.rotationDegrees(i * 45));
            poseStack.translate(-0.03125f, 0.0f, -0.015625f);  // Center the rod
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.09375f, 0.03125f, graySprite, light);
            poseStack.popPose();
        }

        // Handle part - center component
        poseStack.pushPose();
        // This part, X 0.4375 to 0.5, lies against the central block's low-X face, centred on its
        // Y and Z at 0.5.
        poseStack.translate(0.4375f, 0.46875f, 0.46875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        // Press disc braces - angled plates behind the discs
        float[] braceZ = {0.25f, 0.5f, 0.75f};
        for (float z : braceZ) {
            poseStack.pushPose();
            // Subtracting 0.0625 centres each 0.125-deep brace on Z 0.25, 0.5 and 0.75; the -30
            // degree turn about Z leans them toward +X.
            poseStack.translate(1.0625f, 0.0625f, z - 0.0625f);
            poseStack.mulPose(Axis.ZP.rotationDegrees(-30));
            renderTexturedBox(poseStack, consumer, 0.1875f, 0.0625f, 0.125f, graySprite, light);
            poseStack.popPose();
        }

    }

    /**
     * Builds a water barrel on a platform: angled end boards, iron side rails, the barrel body
     * with hoops, straps and log staves, a water surface, lid rails, a copper outlet with spout
     * and valve at the high-X end, and iron brackets at the low-X end.
     */
    private void renderWaterEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite barrelSprite = getSprite(BARREL_SIDE);
        TextureAtlasSprite graySprite = getSprite(GRAY_CONCRETE);
        TextureAtlasSprite copperSprite = getSprite(COPPER_BLOCK);
        TextureAtlasSprite blueSprite = getSprite(BLUE_CONCRETE);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);

        // Base platform on the bed
        poseStack.pushPose();
        // The platform covers X 0.625 to 1.25 and Z 0.0625 to 0.9375 with its top at 0.625, where
        // the barrel body starts.
        poseStack.translate(0.625f, 0.5625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.875f, darkSprite, light);
        poseStack.popPose();

        // Angled end boards
        poseStack.pushPose();
        // The end boards share the platform's corner points and tip outward by 20 degrees:
        // negative at the low-Z end, positive at the high-Z end.
        poseStack.translate(0.625f, 0.5625f, 0.0625f);
        poseStack.mulPose(Axis.XP.rotationDegrees(-20));
        renderTexturedBox(poseStack, consumer, 0.625f, 0.125f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.5625f, 0.875f);
        poseStack.mulPose(Axis.XP.rotationDegrees(20));
        renderTexturedBox(poseStack, consumer, 0.625f, 0.125f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Side rails
        poseStack.pushPose();
        poseStack.translate(0.5625f, 0.5625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.875f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.25f, 0.5625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.875f, ironSprite, light);
        poseStack.popPose();

        // Barrel body
        poseStack.pushPose();
        // The body is 0.5 by 0.5 by 0.75, reaching X 1.1875, where the copper outlet starts, and
        // height 1.125.
        poseStack.translate(0.6875f, 0.625f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.5f, 0.75f, barrelSprite, light);
        poseStack.popPose();

        // Inner barrel
        poseStack.pushPose();
        poseStack.translate(0.75f, 0.6875f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.375f, 0.625f, barrelSprite, light);
        poseStack.popPose();

        // Gray hoops around the barrel
        poseStack.pushPose();
        // Hoops at heights 0.625, 0.8125 and 1.0625 match the body's 0.5 width in X but span only
        // Z 0.1875 to 0.8125.
        poseStack.translate(0.6875f, 0.625f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.03125f, 0.625f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.6875f, 0.8125f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.03125f, 0.625f, graySprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.6875f, 1.0625f, 0.1875f);
        renderTexturedBox(poseStack, consumer, 0.5f, 0.03125f, 0.625f, graySprite, light);
        poseStack.popPose();

        // Gray vertical straps on front and back
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // Straps at X 0.6875, 0.875 and 1.0625 run the full 0.5 body height, the front ones at
            // Z 0.125 and the back ones at 0.8125.
            poseStack.translate(0.6875f + (i * 0.1875f), 0.625f, 0.125f);
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.5f, 0.03125f, graySprite, light);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(0.6875f + (i * 0.1875f), 0.625f, 0.8125f);
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.5f, 0.03125f, graySprite, light);
            poseStack.popPose();
        }

        // Log staves on front and back
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // Four staves at X 0.75, 0.84375, 0.9375 and 1.03125, each 0.0625 wide, leave 0.03125
            // between neighbours; the last ends at 1.09375.
            poseStack.translate(0.75f + (i * 0.09375f), 0.625f, 0.125f);  // Even spacing
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.03125f, logSprite, light);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(0.75f + (i * 0.09375f), 0.625f, 0.84375f);  // back
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.03125f, logSprite, light);
            poseStack.popPose();
        }

        // Log staves on left and right sides
        for (int i = 0; i < 5; i++) {
            poseStack.pushPose();
            // Five side staves sit at Z 0.25 to 0.75 in 0.125 steps, on the body's low-X face at
            // 0.6875 and at 1.15625, which with 0.03125 thickness ends on the high-X face at
            // 1.1875.
            poseStack.translate(0.6875f, 0.625f, 0.25f + (i * 0.125f));  // left
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.5f, 0.0625f, logSprite, light);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(1.15625f, 0.625f, 0.25f + (i * 0.125f));  // right
            renderTexturedBox(poseStack, consumer, 0.03125f, 0.5f, 0.0625f, logSprite, light);
            poseStack.popPose();
        }


        // Water surface on top
        poseStack.pushPose();
        // A thin 0.25 square centred on the barrel at X 0.9375 and Z 0.5, with its bottom at the
        // top hoop's height of 1.0625.
        poseStack.translate(0.8125f, 1.0625f, 0.375f);
        renderTexturedBox(poseStack, consumer, 0.25f, 0.03125f, 0.25f, blueSprite, light);
        poseStack.popPose();

        // Lid rails
        poseStack.pushPose();
        // The lid rails sit at 1.125, the body's top, at Z 0.25 and 0.6875, mirroring each other
        // across Z 0.5.
        poseStack.translate(0.75f, 1.125f, 0.25f);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.03125f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.75f, 1.125f, 0.6875f);
        renderTexturedBox(poseStack, consumer, 0.375f, 0.03125f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Copper outlet on the rear
        poseStack.pushPose();
        // The outlet starts on the body's high-X face at 1.1875 and reaches 1.375. The spout hangs
        // under its far end at X 1.3125 to 1.375, the valve bar begins where the outlet ends, and
        // the oak handle rests on the outlet's top at 0.75.
        poseStack.translate(1.1875f, 0.6875f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.1875f, 0.0625f, 0.125f, copperSprite, light);
        poseStack.popPose();

        // Copper spout
        poseStack.pushPose();
        poseStack.translate(1.3125f, 0.625f, 0.46875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.0625f, copperSprite, light);
        poseStack.popPose();

        // Valve bar and handle
        poseStack.pushPose();
        poseStack.translate(1.375f, 0.6875f, 0.4375f);
        renderTexturedBox(poseStack, consumer, 0.03125f, 0.03125f, 0.125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.1875f, 0.75f, 0.46875f);
        renderTexturedBox(poseStack, consumer, 0.09375f, 0.0625f, 0.0625f, oakSprite, light);
        poseStack.popPose();

        // Front brackets
        poseStack.pushPose();
        // The brackets stand at Z 0.25 and 0.6875 against the platform's low-X edge, filling X
        // 0.5625 to 0.625, with small iron tabs one step further out at X 0.5.
        poseStack.translate(0.5625f, 0.75f, 0.25f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.125f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.5625f, 0.75f, 0.6875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.125f, 0.0625f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.5f, 0.75f, 0.28125f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.03125f, 0.03125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.5f, 0.75f, 0.71875f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.03125f, 0.03125f, ironSprite, light);
        poseStack.popPose();
    }

    /**
     * Builds a hay wagon: a floor with slats, slatted walls on both long sides and the high-X end,
     * corner posts, a hay load under a wool cover with tufts, and thin iron bars around the bed
     * just outside the walls.
     */
    private void renderHarvestEquipment(PoseStack poseStack, VertexConsumer consumer, int light) {
        // Textures
        TextureAtlasSprite oakSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite darkSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite haySprite = getSprite(HAY_BLOCK_SIDE);
        TextureAtlasSprite yellowSprite = getSprite(YELLOW_WOOL);
        TextureAtlasSprite logSprite = getSprite(STRIPPED_OAK_LOG);
        TextureAtlasSprite ironSprite = getSprite(IRON_BLOCK);

        // Harvest cart - box with bars on top, hay bales inside

        // Main box floor - oak planks
        poseStack.pushPose();
        poseStack.translate(0.625f, 0.5625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.875f, oakSprite, light);
        poseStack.popPose();

        // Floor slats
        for (int i = 0; i < 5; i++) {
            poseStack.pushPose();
            // Five slats at X 0.625 to 1.125 in 0.125 steps share the floor's height and Z span.
            poseStack.translate(0.625f + (0.125f * i), 0.5625f, 0.0625f);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.875f, darkSprite, light);
            poseStack.popPose();
        }

        // Wall posts along front and back
        for (int i = 0; i < 6; i++) {
            poseStack.pushPose();
            // Six posts start at X 0.6875 and step by 0.09375, the last at 1.15625. They are 0.375
            // tall, from the floor top at 0.625 to 1.0, and the rails below cross them at 0.75 and
            // 0.9375.
            poseStack.translate(0.6875f + (i * 0.09375f), 0.625f, 0);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, oakSprite, light);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.translate(0.6875f + (i * 0.09375f), 0.625f, 0.9375f);
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, oakSprite, light);
            poseStack.popPose();
        }

        // Top and middle rails
        poseStack.pushPose();
        poseStack.translate(0.625f, 0.9375f, 0);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.9375f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.75f, 0);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.75f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.625f, 0.0625f, 0.0625f, darkSprite, light);
        poseStack.popPose();

        // Rear wall posts and rails
        for (int i = 0; i < 4; i++) {
            poseStack.pushPose();
            // End posts at X 1.25 stand at Z 0.125, 0.3125, 0.5 and 0.6875; the two rails after
            // them use the same 0.75 and 0.9375 heights as the long sides.
            poseStack.translate(1.25f, 0.625f, 0.125f + (i * 0.1875f));
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.375f, 0.0625f, oakSprite, light);
            poseStack.popPose();
        }
        poseStack.pushPose();
        poseStack.translate(1.25, 0.9375f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.875f, darkSprite, light);
        poseStack.popPose();
        poseStack.pushPose();
        poseStack.translate(1.25f, 0.75f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.0625f, 0.875f, darkSprite, light);
        poseStack.popPose();

        // Corner posts
        poseStack.pushPose();
        // Corner posts start at 0.5625, the floor's underside, and rise 0.5 to 1.0625, a step
        // above the wall posts.
        poseStack.translate(0.625f, 0.5625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.5625f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.25f, 0.5625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, logSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.25f, 0.5625f, 0.9375f);
        renderTexturedBox(poseStack, consumer, 0.0625f, 0.5f, 0.0625f, logSprite, light);
        poseStack.popPose();


        // Hay load
        poseStack.pushPose();
        // The hay fills X 0.6875 to 1.25 and heights 0.625 to 0.875, and the wool cover sits on
        // its top at 0.875.
        poseStack.translate(0.6875f, 0.625f, 0.0625f);
        renderTexturedBox(poseStack, consumer, 0.5625f, 0.25f, 0.875f, haySprite, light);
        poseStack.popPose();

        // Top bars - wool, covering bale top
        poseStack.pushPose();
        poseStack.translate(0.75f, 0.875f, 0.125f);
        renderTexturedBox(poseStack, consumer, 0.4375f, 0.0625f, 0.75f, yellowSprite, light);
        poseStack.popPose();

        // Wool tufts on top of the cover
        for (int i = 0; i < 3; i++) {
            poseStack.pushPose();
            // Each tuft steps 0.15 in X and 0.1 in Z, so the three form a diagonal at (0.75,
            // 0.25), (0.9, 0.35) and (1.05, 0.45).
            poseStack.translate(0.75f + (i * 0.15f), 0.875f, 0.25f + (i * 0.1f));
            renderTexturedBox(poseStack, consumer, 0.0625f, 0.125f, 0.0625f, yellowSprite, light);
            poseStack.popPose();
        }

        // Iron bars around the bed
        // Two long bars outside the front and back walls
        poseStack.pushPose();
        // The long bars sit at Z -0.0625 and 1.0, just outside the footprint, and the cross bars
        // sit at X 0.59375 and 1.3125, all at height 0.5625.
        poseStack.translate(0.625f, 0.5625f, -0.0625f);
        renderTexturedBox(poseStack, consumer, 0.6875f, 0.03125f, 0.03125f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(0.625f, 0.5625f, 1.0f);
        renderTexturedBox(poseStack, consumer, 0.6875f, 0.03125f, 0.03125f, ironSprite, light);
        poseStack.popPose();

        // Cross bars at both ends, spanning the full width
        poseStack.pushPose();
        poseStack.translate(0.59375f, 0.5625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.03125f, 0.03125f, 1.0f, ironSprite, light);
        poseStack.popPose();

        poseStack.pushPose();
        poseStack.translate(1.3125f, 0.5625f, 0.0f);
        renderTexturedBox(poseStack, consumer, 0.03125f, 0.03125f, 1.0f, ironSprite, light);
        poseStack.popPose();

    }

    /**
     * Generic textured box renderer that applies textures to all 6 faces
     */
    protected void renderTexturedBox(PoseStack poseStack, VertexConsumer consumer, float width, float height, float depth,
                                   TextureAtlasSprite sprite, int light) {
        // The box always spans from the current pose's origin to (width, height, depth), so
        // callers place a part by translating to its low corner and any turn pivots on that
        // corner. Each face's four vertices run counter-clockwise seen from outside, matching its
        // normal; face culling relies on that order, so a negative scale in the pose would turn
        // every face inside out.
        Matrix4f matrix = poseStack.last().pose();

        // Get the texture UV coordinates
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Scale texture coordinates to face dimensions, capped at one full sprite
        float uWidth = (u1 - u0) * width;
        float uDepth = (u1 - u0) * depth;
        float vHeight = (v1 - v0) * height;
        float vDepth = (v1 - v0) * depth;

        // Each face edge takes a share of the sprite equal to its length in blocks, anchored at
        // the sprite's u0 or v0 corner and capped at the whole sprite. A 0.375-wide box shows the
        // first 6 of 16 texels of a 16-pixel texture along its width, while any length of 1.0 or
        // more shows the whole sprite once, stretched rather than tiled.
        float u0W = u0, u1W = u0 + Math.min(uWidth, u1 - u0);
        float u0D = u0, u1D = u0 + Math.min(uDepth, u1 - u0);
        float v0H = v0, v1H = v0 + Math.min(vHeight, v1 - v0);
        float v0D = v0, v1D = v0 + Math.min(vDepth, v1 - v0);

        // Bottom face (Y = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u0W, v0D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u1W, v0D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u1W, v1D).setNormal(0, -1, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.5f, 0.5f, 0.5f, 1.0f).setUv(u0W, v1D).setNormal(0, -1, 0).setLight(light);

        // Top face (Y = height)
        consumer.addVertex(matrix, 0, height, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u0W, v0D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u0W, v1D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u1W, v1D).setNormal(0, 1, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(1.0f, 1.0f, 1.0f, 1.0f).setUv(u1W, v0D).setNormal(0, 1, 0).setLight(light);

        // Front face (Z = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, -1).setLight(light);
        consumer.addVertex(matrix, width, 0, 0).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, -1).setLight(light);

        // Back face (Z = depth)
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v0H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v0H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u1W, v1H).setNormal(0, 0, 1).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(0.8f, 0.8f, 0.8f, 1.0f).setUv(u0W, v1H).setNormal(0, 0, 1).setLight(light);

        // Left face (X = 0)
        consumer.addVertex(matrix, 0, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v0H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, 0, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v0H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v1H).setNormal(-1, 0, 0).setLight(light);
        consumer.addVertex(matrix, 0, height, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v1H).setNormal(-1, 0, 0).setLight(light);

        // Right face (X = width)
        consumer.addVertex(matrix, width, 0, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v0H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, 0).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u0D, v1H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, height, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v1H).setNormal(1, 0, 0).setLight(light);
        consumer.addVertex(matrix, width, 0, depth).setColor(0.6f, 0.6f, 0.6f, 1.0f).setUv(u1D, v0H).setNormal(1, 0, 0).setLight(light);
    }

    /**
     * Returns the block atlas, the sheet that holds block textures such as those the constants
     * name.
     */
    @Override
    public ResourceLocation getTextureLocation(CartEntity entity) {
        return InventoryMenu.BLOCK_ATLAS;
    }
}
