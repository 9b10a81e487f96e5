package com.fenravan.iv.world.item;

import net.minecraft.world.item.DyeColor;

/**
 * Dyed towel as registered: a {@link ColoredTowelItem} built with the properties first.
 */
public class TowelItem extends ColoredTowelItem {
    public TowelItem(Properties properties, DyeColor color) {
        // This constructor only swaps the argument order for ColoredTowelItem, which takes the
        // colour first.
        super(color, properties);
    }
}
