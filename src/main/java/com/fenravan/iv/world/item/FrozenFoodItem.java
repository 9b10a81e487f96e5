package com.fenravan.iv.world.item;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Frozen Food Item
 * Bevroren voedsel dat na ontdooien een ander item wordt
 */
public class FrozenFoodItem extends Item {
    
    /**
     * May be null or AIR; canThawInFurnace reports false in either case.
     */
    private final Item thawedVersion;
    private final int thawTime; // Ticks om te ontdooien
    
    public FrozenFoodItem(Properties props, Item thawedVersion) {
        // A thaw time of 0 is used when none is given.
        this(props, thawedVersion, 0);
    }
    
    public FrozenFoodItem(Properties props, Item thawedVersion, int thawTime) {
        super(props);
        this.thawedVersion = thawedVersion;
        this.thawTime = thawTime;
    }
    
    public Item getThawedVersion() {
        return thawedVersion;
    }
    
    public int getThawTime() {
        return thawTime;
    }
    
    /**
     * Returning 0 keeps frozen food out of furnace fuel slots for every recipe type.
     */
    @Override
    public int getBurnTime(ItemStack itemStack, @Nullable RecipeType<?> recipeType) {
        // Bevroren voedsel kan niet verbranden
        return 0;
    }
    
    /**
     * Kan dit voedsel worden ontdooid in een oven?
     */
    public boolean canThawInFurnace() {
        // Both null and AIR count as having no thawed form.
        return thawedVersion != null && thawedVersion != Items.AIR;
    }
}
