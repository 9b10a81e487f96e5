/*
 * Plain item with no behaviour beyond the base Item class.
 */
package com.fenravan.iv.world.item;

import net.minecraft.world.item.Item;

public class FlourItem extends Item {

    public FlourItem(Properties props) {
        super(props);
    }
}
