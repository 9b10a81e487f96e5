/*
 * Defines what a worker reports to the renderer: whether it is working, its tool kind and an
 * animation sequence number. Static helpers work out a kind from a synced ordinal, a block or a
 * held item. resolveSyncedToolKind trusts the ordinal only while working and only when it names a
 * kind other than NONE; otherwise it classifies the held item.
 */
package com.fenravan.iv.client.render;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface WorkToolAnimator {
    /**
     * Constants are decoded by ordinal in resolveSyncedToolKind, so reordering or inserting
     * constants changes what a stored ordinal means.
     */
    enum ToolKind {
        NONE,
        PICKAXE,
        SHOVEL,
        AXE,
        HOE,
        SHEARS,
        SWORD,
        HAMMER,
        SAW,
        BRUSH,
        BUCKET,
        HAND
    }

    boolean isWorkingTool();

    ToolKind getToolKind();

    /**
     * WorkAnimationClock restarts the animation time whenever this value changes, and this default
     * never changes.
     */
    default int getWorkAnimationSequence() {
        return 0;
    }

    static ToolKind resolveSyncedToolKind(boolean working, int ordinal, ItemStack held) {
        ToolKind[] values = ToolKind.values();
        // An ordinal outside 0 to 11, such as -1 or 12, or one naming NONE, falls through to item
        // detection.
        if (working && ordinal >= 0 && ordinal < values.length
                && values[ordinal] != ToolKind.NONE) return values[ordinal];
        return detectToolKind(held);
    }

    static ToolKind detectToolKind(BlockState state) {
        // An empty target gives HAND here, while the item overload gives NONE for an empty stack.
        if (state == null || state.isAir()) return ToolKind.HAND;
        // Shear targets are tested before the mineable tags, so leaves resolve to SHEARS even
        // though vanilla also tags them as mineable with a hoe.
        if (state.is(BlockTags.LEAVES) || state.is(BlockTags.WOOL)
                || state.is(Blocks.COBWEB) || state.is(Blocks.VINE)
                || state.is(Blocks.GLOW_LICHEN)) {
            return ToolKind.SHEARS;
        }
        if (state.is(BlockTags.MINEABLE_WITH_AXE)) return ToolKind.AXE;
        if (state.is(BlockTags.MINEABLE_WITH_SHOVEL)) return ToolKind.SHOVEL;
        if (state.is(BlockTags.MINEABLE_WITH_HOE)) return ToolKind.HOE;
        if (state.is(BlockTags.MINEABLE_WITH_PICKAXE)) return ToolKind.PICKAXE;
        return ToolKind.HAND;
    }

    static ToolKind detectToolKind(ItemStack held) {
        if (held == null || held.isEmpty()) return ToolKind.NONE;
        Item item = held.getItem();
        if (item instanceof PickaxeItem) return ToolKind.PICKAXE;
        if (held.is(ItemTags.SHOVELS)) return ToolKind.SHOVEL;
        if (held.is(ItemTags.AXES)) return ToolKind.AXE;
        if (item instanceof HoeItem) return ToolKind.HOE;
        if (item instanceof ShearsItem) return ToolKind.SHEARS;
        if (item instanceof SwordItem) return ToolKind.SWORD;
        // Items that no class or tag test matches are classified by substrings of their registry
        // path, so a path such as "iron_hammer" yields HAMMER.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String path = id == null ? "" : id.getPath();
        if (path.contains("hammer") || path.contains("mallet")) return ToolKind.HAMMER;
        // The order of these checks decides ties, so a path containing both "hammer" and "saw"
        // resolves to HAMMER.
        if (path.contains("saw")) return ToolKind.SAW;
        if (path.contains("brush") || path.contains("paintbrush")) return ToolKind.BRUSH;
        if (item == Items.BUCKET || item == Items.WATER_BUCKET || item == Items.MILK_BUCKET)
            return ToolKind.BUCKET;
        return ToolKind.NONE;
    }
}
