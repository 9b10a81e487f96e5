/*
 * Item limited to stacks of 8 whose tooltip adds a fixed sequence of translated, colour-styled
 * lines before any lines the base item adds.
 */
package com.fenravan.iv.world.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public class ATShellItem extends Item {

    public ATShellItem(Item.Properties properties) {
        // The stack limit is applied to the passed properties before they reach the base
        // constructor, so callers cannot raise it.
        super(properties.stacksTo(8));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.atshell.name")
            .withStyle(ChatFormatting.GOLD));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.atshell.ammo_for")
            .withStyle(ChatFormatting.GRAY));
        // An empty literal line separates the header lines from the stat lines.
        tooltipComponents.add(Component.literal(""));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.atshell.damage")
            .withStyle(ChatFormatting.RED));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.atshell.blast_radius")
            .withStyle(ChatFormatting.DARK_RED));
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.atshell.range")
            .withStyle(ChatFormatting.YELLOW));
        // This line uses the storm_charge tooltip key rather than an atshell key.
        tooltipComponents.add(Component.translatable("item.intelligentvillagers.storm_charge.tooltip")
            .withStyle(ChatFormatting.GRAY));
        // Calling the base last puts any of its lines after the custom ones.
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag);
    }
}
