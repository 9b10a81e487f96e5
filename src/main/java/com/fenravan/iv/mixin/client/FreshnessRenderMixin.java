package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.screen.FridgeScreen;
import com.fenravan.iv.util.FreshnessHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to render freshness bars on perishable items in container slots.
 * Targets AbstractContainerScreen to add rendering for all container types.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class FreshnessRenderMixin {

    @Shadow protected int imageWidth;
    @Shadow protected int imageHeight;

    /**
     * Runs after vanilla draws the slot contents, so the bar is drawn over the item icon.
     */
    @Inject(method = "renderSlot", at = @At("TAIL"))
    private void renderFreshnessBar(GuiGraphics guiGraphics, Slot slot, CallbackInfo ci) {
        // Skip if this is a FridgeScreen (to avoid double bars)
        if ((Object) this instanceof FridgeScreen) {
            // Fridge screens are skipped here because a second bar would be drawn on top of
            // theirs.
            return;
        }

        ItemStack stack = slot.getItem();
        if (stack.isEmpty()) {
            return;
        }

        // Only show for perishable items
        if (!FreshnessHelper.isPerishable(stack)) {
            return;
        }

        // Skip if item is frozen
        if (FreshnessHelper.isFrozenItem(stack)) {
            // Frozen items are skipped, so no bar is shown for them.
            return;
        }

        int x = slot.x;
        int y = slot.y;

        // Only render if slot is visible (within screen bounds)
        if (x + 16 < 0 || x > imageWidth || y + 16 < 0 || y > imageHeight) {
            return;
        }

        // Initialize freshness if needed
        if (!FreshnessHelper.hasFreshnessData(stack)) {
            // This writes freshness data into the stack during a render pass the first time a
            // perishable stack is seen.
            FreshnessHelper.initializeFreshness(stack);
        }

        float freshness = FreshnessHelper.getFreshnessPercent(stack);
        // The bar is at least 1 pixel wide even at zero freshness. Example: 0.5 freshness gives
        // (int) 7.0 = 7 of 14 pixels.
        int barWidth = Math.max(1, (int) (14.0f * freshness));
        int color = FreshnessHelper.getFreshnessColor(freshness);

        // Draw dark background inside the slot
        guiGraphics.fill(x + 1, y + 14, x + 15, y + 16, 0x80000000);
        // Draw the freshness bar
        guiGraphics.fill(x + 1, y + 14, x + 1 + barWidth, y + 16, color);
    }
}
