/*
 * A plain item that holds a dye color, fixed at construction and exposed through getColor, with no
 * behavior of its own.
 */
package com.fenravan.iv.world.item;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;

public class ColoredTowelItem extends Item {
    private final DyeColor color;

    public ColoredTowelItem(DyeColor color, Properties properties) {
        super(properties);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
