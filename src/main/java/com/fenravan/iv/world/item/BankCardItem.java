package com.fenravan.iv.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Bankkarte: handed out once when a player opens an account at a bank; a player holds at most
 * one.
 */
public class BankCardItem extends Item {
    public BankCardItem(Properties properties) {
        // stacksTo(1) is applied over whatever properties are passed in, so a slot never holds
        // more than one card.
        super(properties.stacksTo(1));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                               List<Component> tooltipComponents,
                               TooltipFlag tooltipFlag) {
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
        // The prefix is a section-sign formatting code that sets the colour of the fixed tooltip
        // line.
        tooltipComponents.add(Component.literal("\u00a77Konto bei der Bank"));
    }
}
