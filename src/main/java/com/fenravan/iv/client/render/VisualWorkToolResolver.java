/*
 * Picks the tool kind a worker animates with and the item stack drawn in its hand. resolveKind
 * uses the kind the entity reports through WorkToolAnimator, and falls back to a per-profession
 * default only while the entity says it is working. resolveStack keeps the real main-hand item
 * when its detected kind agrees with that kind, and otherwise takes a per-kind stack from
 * visualStack. Entities that do not implement WorkToolAnimator resolve to NONE.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.world.entity.ArtistEntity;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.FarmerEntity;
import com.fenravan.iv.world.entity.LumberjackEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.RancherEntity;
import com.fenravan.iv.world.entity.TailorEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Resolves which tool kind and item stack a worker visibly holds while working.
 *
 * <p>The real main-hand item is used when it matches the tool kind; otherwise a stand-in
 * visual stack for that kind is returned.</p>
 */
public final class VisualWorkToolResolver {
    /**
     * These stacks are created once and visualStack hands the same instances to every caller, so
     * callers must not modify them in place.
     */
    private static final ItemStack VISUAL_PICKAXE = new ItemStack(Items.IRON_PICKAXE);
    private static final ItemStack VISUAL_SHOVEL = new ItemStack(Items.IRON_SHOVEL);
    private static final ItemStack VISUAL_AXE = new ItemStack(Items.IRON_AXE);
    private static final ItemStack VISUAL_HOE = new ItemStack(Items.IRON_HOE);
    private static final ItemStack VISUAL_SHEARS = new ItemStack(Items.SHEARS);
    private static final ItemStack VISUAL_SWORD = new ItemStack(Items.IRON_SWORD);
    private static final ItemStack VISUAL_HAMMER = new ItemStack(Items.MACE);
    /**
     * SAW uses the same item as SWORD, so both kinds render as an iron sword.
     */
    private static final ItemStack VISUAL_SAW = new ItemStack(Items.IRON_SWORD);
    private static final ItemStack VISUAL_BRUSH = new ItemStack(Items.BRUSH);
    private static final ItemStack VISUAL_BUCKET = new ItemStack(Items.BUCKET);

    private VisualWorkToolResolver() {}

    public static WorkToolAnimator.ToolKind resolveKind(Entity entity) {
        if (entity instanceof WorkToolAnimator animator) {
            WorkToolAnimator.ToolKind synced = animator.getToolKind();
            // A null reported kind counts as NONE, and any other reported kind wins even when the
            // entity is not working.
            if (synced != null && synced != WorkToolAnimator.ToolKind.NONE) return synced;
            // A working entity with no reported kind gets its profession default, so a working
            // miner reporting NONE resolves to PICKAXE.
            if (animator.isWorkingTool()) return defaultKind(entity);
        }
        return WorkToolAnimator.ToolKind.NONE;
    }

    public static ItemStack resolveStack(Entity entity, WorkToolAnimator.ToolKind kind) {
        if (entity instanceof LivingEntity living) {
            ItemStack actual = living.getMainHandItem();
            if (!actual.isEmpty()) {
                WorkToolAnimator.ToolKind actualKind = WorkToolAnimator.detectToolKind(actual);
                // NONE and HAND accept any non-empty held item, but other kinds need the item to
                // detect as the same kind. For example, an iron shovel held while the kind is
                // PICKAXE detects as SHOVEL, so the iron pickaxe stack is returned instead.
                if (kind == WorkToolAnimator.ToolKind.NONE
                        || kind == WorkToolAnimator.ToolKind.HAND
                        || actualKind == kind) return actual;
            }
        }
        // Also reached when the hand is empty or the entity is not a LivingEntity, in which case
        // HAND and NONE give the empty stack.
        return visualStack(kind);
    }

    /**
     * The checks run in order and the first matching class wins. Rancher and tailor both map to
     * SHEARS, and every other entity maps to HAND.
     */
    public static WorkToolAnimator.ToolKind defaultKind(Entity entity) {
        if (entity instanceof MinerEntity) return WorkToolAnimator.ToolKind.PICKAXE;
        if (entity instanceof LumberjackEntity) return WorkToolAnimator.ToolKind.AXE;
        if (entity instanceof FarmerEntity) return WorkToolAnimator.ToolKind.HOE;
        if (entity instanceof BuilderEntity) return WorkToolAnimator.ToolKind.HAMMER;
        if (entity instanceof RancherEntity) return WorkToolAnimator.ToolKind.SHEARS;
        if (entity instanceof TailorEntity) return WorkToolAnimator.ToolKind.SHEARS;
        if (entity instanceof ArtistEntity) return WorkToolAnimator.ToolKind.BRUSH;
        return WorkToolAnimator.ToolKind.HAND;
    }

    public static ItemStack visualStack(WorkToolAnimator.ToolKind kind) {
        // The switch names every ToolKind constant with no default branch, so a new constant needs
        // its own case here.
        return switch (kind) {
            case PICKAXE -> VISUAL_PICKAXE;
            case SHOVEL -> VISUAL_SHOVEL;
            case AXE -> VISUAL_AXE;
            case HOE -> VISUAL_HOE;
            case SHEARS -> VISUAL_SHEARS;
            case SWORD -> VISUAL_SWORD;
            case HAMMER -> VISUAL_HAMMER;
            case SAW -> VISUAL_SAW;
            case BRUSH -> VISUAL_BRUSH;
            case BUCKET -> VISUAL_BUCKET;
            case HAND, NONE -> ItemStack.EMPTY;
        };
    }
}
