/*
 * Chooses what a tailor holds for its current work state and draws it, either on a parcel carried
 * in front or in the right hand. The static arrays hold one ingredient stack and one result stack
 * per TailorProduct, indexed by ordinal and built once. render returns true after drawing and for
 * station work states, and false when nothing was drawn for any other reason.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.client.renderer.TailorWorkshopDetailRenderer;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class TailorWorkshopHeldItemRenderer {
    private static final ItemStack[] MATERIALS = new ItemStack[TailorProduct.values().length];
    private static final ItemStack[] PRODUCTS = new ItemStack[TailorProduct.values().length];
    static {
        for (TailorProduct product : TailorProduct.values()) {
            MATERIALS[product.ordinal()] = new ItemStack(product.ingredient);
            PRODUCTS[product.ordinal()] = new ItemStack(product.result);
        }
    }

    private TailorWorkshopHeldItemRenderer() {}

    public static boolean render(TailorEntity tailor, WorkerWithArmsModel<?> model, PoseStack ps, MultiBufferSource buffer, int light) {
        // Sleeping, consuming or hands-up tailors get no held item and a false result.
        if (tailor.isSleeping() || tailor.isConsuming() || tailor.isHandsUp()) return false;
        TailorProduct product = tailor.getVisualProduct();
        boolean forward;
        ItemStack shown;
        switch (tailor.getTailorState()) {
            case IDLE -> { forward = true; shown = tailor.getTailorDelivery(); }
            case CARRYING_PRODUCT, STORING_PRODUCTS -> { forward = true; shown = tailor.getTailorDelivery(); }
            // Walking to a station shows the product's ingredient in the hand and inspecting shows
            // its result; a null product gives EMPTY, which returns false below.
            case WALKING_TO_TABLE, WALKING_TO_LOOM, WALKING_TO_WORKBENCH -> { forward = false; shown = product == null ? ItemStack.EMPTY : MATERIALS[product.ordinal()]; }
            case INSPECTING_PRODUCT -> { forward = false; shown = product == null ? ItemStack.EMPTY : PRODUCTS[product.ordinal()]; }
            case WEAVING, PREPARING_MATERIALS, CUTTING_FABRIC, SEWING, LEATHER_WORKING,
                    FINISHING_PRODUCT, PACKING_PRODUCT, CLEANING_STATION -> { return true; }
            default -> { return false; }
        }
        if (shown.isEmpty()) return false;
        ps.pushPose();
        model.root().translateAndRotate(ps);
        // The forward case draws the parcel in front of the root, then lays the item flat on top
        // of it at one tenth scale.
        if (forward) {
            ps.translate(0.0f, 0.36f, -0.53f);
            ps.mulPose(Axis.XP.rotationDegrees(180.0f));
            TailorWorkshopDetailRenderer.parcel(ps, buffer, light, OverlayTexture.NO_OVERLAY);
            ps.translate(0.1f, 0.087f, 0.035f);
            ps.mulPose(Axis.XP.rotationDegrees(90.0f));
            ps.scale(0.1f, 0.1f, 0.1f);
        } else {
            model.getRightArm().translateAndRotate(ps);
            ps.translate(-1.0f / 16.0f, 0.58f, -0.02f);
            ps.mulPose(Axis.XP.rotationDegrees(-90.0f));
            ps.mulPose(Axis.YP.rotationDegrees(180.0f));
            ps.scale(0.42f, 0.42f, 0.42f);
        }
        // The entity id serves as the seed for the static item render.
        Minecraft.getInstance().getItemRenderer().renderStatic(shown, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY, ps, buffer, tailor.level(), tailor.getId());
        ps.popPose();
        return true;
    }
}
