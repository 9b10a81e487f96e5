/*
 * Passes item properties and a 3D render type unchanged to FoodBEWLRItem, adding no behavior of
 * its own.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.ModItemBEWLR;

import net.minecraft.world.item.Item;

public class DiscItem extends FoodBEWLRItem {
    public DiscItem(Item.Properties properties, ModItemBEWLR.RenderType3D renderType) {
        super(properties, renderType);
    }
}
