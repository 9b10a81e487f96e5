/*
 * Ammunition item whose only behaviour of its own is one extra tooltip line naming the weapon it
 * feeds. Everything else is inherited unchanged from Item.
 */
package com.fenravan.iv.world.item.weapon;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Köcher voller Windpfeile: ammunition for the breeze battery, loaded through its weapon menu.
 */
public class BreezeQuiverItem extends Item {
    public BreezeQuiverItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // §7 and §a are legacy colour codes, grey and then green. The line is appended after
        // whatever the superclass already added.
        tooltipComponents.add(Component.literal("\u00a77Munition: \u00a7aBreeze-Batterie"));
    }
}
