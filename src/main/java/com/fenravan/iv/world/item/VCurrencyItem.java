/*
 * Defines a glowing currency item that stacks to 64; both its display name and its tooltip value
 * read the stack count, and the name has singular and plural forms.
 */
package com.fenravan.iv.world.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * V-Currency - a currency item that can be robbed.
 */
public class VCurrencyItem extends Item {

    public VCurrencyItem(Properties properties) {
        super(properties.stacksTo(64));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        
        // The value shown is the stack count, one unit per item, so a stack of 64 reads as 64.
        int amount = stack.getCount();
        tooltip.add(Component.translatable("item.intelligentvillagers.vcurrency.value", amount)
            .withStyle(ChatFormatting.GOLD));
        tooltip.add(Component.translatable("item.intelligentvillagers.vcurrency.check_desc")
            .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("item.intelligentvillagers.vcurrency.can_be_robbed")
            .withStyle(ChatFormatting.DARK_RED));
    }
    
    /**
     * Returning true for every stack gives all currency the enchantment glint.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        // Glowing effect
        return true;
    }
    
    /**
     * Display name depends on the stack count
     */
    @Override
    public Component getName(ItemStack stack) {
        int amount = stack.getCount();
        // Only a count of exactly one uses the singular name; every other count, including 0, uses
        // the plural form with the count filled in.
        if (amount == 1) {
            return Component.translatable("item.intelligentvillagers.vcurrency.name_single");
        }
        return Component.translatable("item.intelligentvillagers.vcurrency.name_plural", amount);
    }
}
