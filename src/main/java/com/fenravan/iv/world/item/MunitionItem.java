package com.fenravan.iv.world.item;

import com.fenravan.iv.client.renderer.ModItemBEWLR;

import net.minecraft.world.item.Item;

/**
 * Aircraft munition carried as an item (bombs, missiles). Adds no behaviour of its own; rendering
 * comes from FoodBEWLRItem with the given render type.
 */
public class MunitionItem extends FoodBEWLRItem {
    /**
     * Both arguments pass straight to FoodBEWLRItem; this class adds nothing beyond its type.
     */
    public MunitionItem(Item.Properties properties, ModItemBEWLR.RenderType3D renderType) {
        super(properties, renderType);
    }
}
