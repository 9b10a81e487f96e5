/*
 * Plain item with no behaviour beyond what the base Item provides.
 */
package com.fenravan.iv.world.item;

import net.minecraft.world.item.Item;

public class StrawItem extends Item {

    public StrawItem(Properties properties) {
        super(properties);
    }
}
