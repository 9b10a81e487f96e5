/*
 * Fuse item that holds a watt rating and a main-fuse flag, both fixed at construction and shown in
 * its tooltip.
 */
package com.fenravan.iv.world.item;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Energy fuse item.
 *
 * Main grid fuses fit the Grid Cabinet, all other fuses fit the fuse box.
 */
public class FuseItem extends Item {
    private final int ratingWatts;
    private final boolean mainFuse;

    public FuseItem(Properties properties, int ratingWatts) {
        // The two-argument form always builds an ordinary fuse, not a main fuse.
        this(properties, ratingWatts, false);
    }

    public FuseItem(Properties properties, int ratingWatts, boolean mainFuse) {
        super(properties);
        this.ratingWatts = ratingWatts;
        this.mainFuse = mainFuse;
    }

    public int getRatingWatts() {
        return ratingWatts;
    }

    public boolean isMainFuse() {
        return mainFuse;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The rating is passed as the translation argument, so the number appears inside the
        // localized text.
        tooltip.add(Component.translatable("item.intelligentvillagers.fuse.rating", ratingWatts));
        // Main fuses get the grid cabinet line; all other fuses get the fuse box line.
        tooltip.add(Component.translatable(mainFuse
                ? "item.intelligentvillagers.fuse.fits_grid_cabinet"
                : "item.intelligentvillagers.fuse.fits_fuse_box"));
    }
}
