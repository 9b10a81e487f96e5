/*
 * Plain item with no behavior beyond Item; its constructor forwards properties unchanged.
 */
package com.fenravan.iv.world.item;

import net.minecraft.world.item.Item;

public class DoughItem extends Item {
    public DoughItem(Item.Properties properties) {
        super(properties);
    }
}
