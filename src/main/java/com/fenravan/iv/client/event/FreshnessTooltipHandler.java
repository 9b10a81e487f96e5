/*
 * Appends a freshness line to the tooltips of perishable items. Frozen items get a fixed frozen
 * label and nothing more, items without freshness data get nothing, and the rest get a percentage
 * coloured by how fresh they are, with all the data coming from FreshnessHelper.
 */
package com.fenravan.iv.client.event;

import com.fenravan.iv.util.FreshnessHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Adds freshness indicator to item tooltips.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class FreshnessTooltipHandler {

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;

        // Only show freshness for perishable items
        if (!FreshnessHelper.isPerishable(stack)) return;

        // Check if item is frozen
        if (FreshnessHelper.isFrozenItem(stack)) {
            // Frozen is checked before freshness data, so a frozen stack shows only this label
            // even if it also carries freshness data.
            event.getToolTip().add(Component.translatable("tooltip.intelligentvillagers.frozen")
                    .withStyle(ChatFormatting.AQUA));
            return;
        }

        // Only show if item has freshness data
        if (!FreshnessHelper.hasFreshnessData(stack)) return;

        float freshness = FreshnessHelper.getFreshnessPercent(stack);
        // The cast truncates, so 0.999 shows as 99 and 0.005 shows as 0.
        int percent = (int)(freshness * 100);

        ChatFormatting color;
        // Both thresholds are strict: 0.61 is green, exactly 0.6 or 0.45 is yellow, and exactly
        // 0.3 or anything below is red.
        if (freshness > 0.6f) {
            color = ChatFormatting.GREEN;
        } else if (freshness > 0.3f) {
            color = ChatFormatting.YELLOW;
        } else {
            color = ChatFormatting.RED;
        }

        event.getToolTip().add(
                Component.translatable("tooltip.intelligentvillagers.freshness", percent)
                        .withStyle(color)
        );
    }
}
