/*
 * Defines a food item that restores 6 hunger points with a 0.7 saturation modifier and is eaten
 * faster than normal food.
 */
package com.fenravan.iv.world.item;

import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

/**
 * A toast food item.
 */
public class ToastItem extends Item {

    public static final FoodProperties TOAST_FOOD = new FoodProperties.Builder()
        .nutrition(6)
        .saturationModifier(0.7f)
        .fast() // Eats faster
        .build();

    public ToastItem(Properties properties) {
        super(properties.food(TOAST_FOOD));
    }
}
