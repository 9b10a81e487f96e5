/*
 * Non-stacking item whose only behaviour of its own is a tooltip line showing a zoom range.
 */
package com.fenravan.iv.world.item.weapon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Zielfernrohr: fitted to the held gun in the scope menu, which then allows zooming.
 */
public class ScopeItem extends Item {
    public ScopeItem(Properties properties) {
        // Capped at one per stack.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // The range is fixed text. It is read neither from the stack nor from any gun.
        tooltipComponents.add(Component.literal("\u00a77Zoom: \u00a7b1x - 8x"));
    }
}
