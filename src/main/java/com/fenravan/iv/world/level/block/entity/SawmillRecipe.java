/*
 * Holds a fixed table of sawmill conversions. Each entry pairs one input item and a minimum count
 * with an output stack and a processing time. The static block fills the shared RECIPES list once,
 * when the class loads. findRecipe walks that list in insertion order and asks each entry's
 * matches whether a stack has the right item and enough of it. The first entry that accepts the
 * stack is returned, so the order of the adds decides which recipe is chosen when several entries
 * share an input item.
 */
package com.fenravan.iv.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Simple Sawmill Recipe system
 */
public class SawmillRecipe {
    /**
     * Compared by reference in matches, so any stack of this item qualifies whatever its other
     * data; Item instances are registry singletons, which makes == the usual identity test.
     */
    private final Item input;
    /**
     * Minimum stack size that matches requires; across the table the values run from 1 to 8, and a
     * stack larger than this still matches.
     */
    private final int inputCount;
    /**
     * Template stack holding both the output item and how many are produced per run; within this
     * class it is handed out only through getOutput's copy.
     */
    private final ItemStack output;
    /**
     * Duration value for one run, stored as given and not checked; the table uses values from 30
     * for buttons up to 100 for logs, wood and chests.
     */
    private final int processingTime;

    /**
     * No validation is done: a zero or negative inputCount would make matches accept any stack of
     * the item, and the output stack is kept as the same object that was passed in.
     */
    public SawmillRecipe(Item input, int inputCount, ItemStack output, int processingTime) {
        this.input = input;
        this.inputCount = inputCount;
        this.output = output;
        this.processingTime = processingTime;
    }

    /**
     * Returns the stored reference; Item objects are shared registry singletons, so no copy is
     * made here, unlike getOutput.
     */
    public Item getInput() {
        return input;
    }

    public int getInputCount() {
        return inputCount;
    }

    /**
     * Returns a fresh copy on each call, so a caller can grow, shrink or insert the result without
     * altering the shared template in RECIPES, which every later call would otherwise see.
     */
    public ItemStack getOutput() {
        return output.copy();
    }

    public int getProcessingTime() {
        return processingTime;
    }

    /**
     * True when the stack holds exactly this item and at least inputCount of it; for a slab entry
     * needing 3 planks, a stack of 2 fails and stacks of 3 or 64 pass. The stack must be non-null,
     * since getItem is called on it directly.
     */
    public boolean matches(ItemStack stack) {
        return stack.getItem() == input && stack.getCount() >= inputCount;
    }

    // Define all Sawmill recipes
    public static final List<SawmillRecipe> RECIPES = new ArrayList<>();

    static {
        // Wood Logs to Planks (1:4 ratio)
        RECIPES.add(new SawmillRecipe(Items.OAK_LOG, 1, new ItemStack(Items.OAK_PLANKS, 4), 100));
        // Each log or stem type gets one entry of 1 in, 4 planks out, time 100; these inputs
        // appear nowhere else in the table, so findRecipe has exactly one candidate for any of
        // them.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_LOG, 1, new ItemStack(Items.SPRUCE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_LOG, 1, new ItemStack(Items.BIRCH_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_LOG, 1, new ItemStack(Items.JUNGLE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_LOG, 1, new ItemStack(Items.ACACIA_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_LOG, 1, new ItemStack(Items.DARK_OAK_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_LOG, 1, new ItemStack(Items.MANGROVE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_LOG, 1, new ItemStack(Items.CHERRY_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_STEM, 1, new ItemStack(Items.CRIMSON_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.WARPED_STEM, 1, new ItemStack(Items.WARPED_PLANKS, 4), 100));

        // Stripped Logs to Planks
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_OAK_LOG, 1, new ItemStack(Items.OAK_PLANKS, 4), 100));
        // Stripped variants map to the same plank outputs as their unstripped logs, so two
        // different inputs yield an identical result.
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_SPRUCE_LOG, 1, new ItemStack(Items.SPRUCE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_BIRCH_LOG, 1, new ItemStack(Items.BIRCH_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_JUNGLE_LOG, 1, new ItemStack(Items.JUNGLE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_ACACIA_LOG, 1, new ItemStack(Items.ACACIA_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_DARK_OAK_LOG, 1, new ItemStack(Items.DARK_OAK_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_MANGROVE_LOG, 1, new ItemStack(Items.MANGROVE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_CHERRY_LOG, 1, new ItemStack(Items.CHERRY_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_CRIMSON_STEM, 1, new ItemStack(Items.CRIMSON_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.STRIPPED_WARPED_STEM, 1, new ItemStack(Items.WARPED_PLANKS, 4), 100));

        // Bark (Wood) to Planks (1:4 ratio)
        RECIPES.add(new SawmillRecipe(Items.OAK_WOOD, 1, new ItemStack(Items.OAK_PLANKS, 4), 100));
        // Wood blocks follow the same 1-to-4 rule; only the eight tree types above appear in this
        // group, with no crimson or warped entries.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_WOOD, 1, new ItemStack(Items.SPRUCE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_WOOD, 1, new ItemStack(Items.BIRCH_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_WOOD, 1, new ItemStack(Items.JUNGLE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_WOOD, 1, new ItemStack(Items.ACACIA_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_WOOD, 1, new ItemStack(Items.DARK_OAK_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_WOOD, 1, new ItemStack(Items.MANGROVE_PLANKS, 4), 100));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_WOOD, 1, new ItemStack(Items.CHERRY_PLANKS, 4), 100));

        // Planks to Sticks (2:4 ratio)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        // From here on, plank types are reused as inputs in many groups. Because findRecipe stops
        // at the first match, these stick entries, added first for each plank with a count of 2,
        // are the ones it returns for a plank stack of 2 or more. For example, 5 oak planks
        // returns the stick entry, which yields 4 sticks.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 2, new ItemStack(Items.STICK, 4), 50));

        // Slabs (3 for 6)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 3, new ItemStack(Items.OAK_SLAB, 6), 60));
        // 3 planks give 6 slabs at time 60, doubling the item count per plank consumed.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 3, new ItemStack(Items.SPRUCE_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 3, new ItemStack(Items.BIRCH_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 3, new ItemStack(Items.JUNGLE_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 3, new ItemStack(Items.ACACIA_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 3, new ItemStack(Items.DARK_OAK_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 3, new ItemStack(Items.MANGROVE_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 3, new ItemStack(Items.CHERRY_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 3, new ItemStack(Items.CRIMSON_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 3, new ItemStack(Items.WARPED_SLAB, 6), 60));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 3, new ItemStack(Items.BAMBOO_SLAB, 6), 60));

        // Stairs (6 for 4)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 6, new ItemStack(Items.OAK_STAIRS, 4), 80));
        // Stairs, doors and trapdoors below all need 6 planks of the same type; with equal counts,
        // only list order separates them, with stairs first, then doors, then trapdoors.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 6, new ItemStack(Items.SPRUCE_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 6, new ItemStack(Items.BIRCH_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 6, new ItemStack(Items.JUNGLE_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 6, new ItemStack(Items.ACACIA_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 6, new ItemStack(Items.DARK_OAK_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 6, new ItemStack(Items.MANGROVE_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 6, new ItemStack(Items.CHERRY_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 6, new ItemStack(Items.CRIMSON_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 6, new ItemStack(Items.WARPED_STAIRS, 4), 80));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 6, new ItemStack(Items.BAMBOO_STAIRS, 4), 80));

        // Doors (6 for 3)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 6, new ItemStack(Items.OAK_DOOR, 3), 80));
        // 6 planks in give 3 doors out at time 80, the same input size and time as the stairs
        // group.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 6, new ItemStack(Items.SPRUCE_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 6, new ItemStack(Items.BIRCH_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 6, new ItemStack(Items.JUNGLE_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 6, new ItemStack(Items.ACACIA_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 6, new ItemStack(Items.DARK_OAK_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 6, new ItemStack(Items.MANGROVE_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 6, new ItemStack(Items.CHERRY_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 6, new ItemStack(Items.CRIMSON_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 6, new ItemStack(Items.WARPED_DOOR, 3), 80));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 6, new ItemStack(Items.BAMBOO_DOOR, 3), 80));

        // Trapdoors (6 for 2)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 6, new ItemStack(Items.OAK_TRAPDOOR, 2), 70));
        // 6 planks in give only 2 trapdoors, at the shorter time of 70.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 6, new ItemStack(Items.SPRUCE_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 6, new ItemStack(Items.BIRCH_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 6, new ItemStack(Items.JUNGLE_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 6, new ItemStack(Items.ACACIA_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 6, new ItemStack(Items.DARK_OAK_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 6, new ItemStack(Items.MANGROVE_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 6, new ItemStack(Items.CHERRY_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 6, new ItemStack(Items.CRIMSON_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 6, new ItemStack(Items.WARPED_TRAPDOOR, 2), 70));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 6, new ItemStack(Items.BAMBOO_TRAPDOOR, 2), 70));

        // Pressure Plates (2 for 1)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 2, new ItemStack(Items.OAK_PRESSURE_PLATE, 1), 40));
        // Pressure plates share the 2-plank threshold with the stick entries added earlier for the
        // same planks, and each run yields a single plate.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 2, new ItemStack(Items.SPRUCE_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 2, new ItemStack(Items.BIRCH_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 2, new ItemStack(Items.JUNGLE_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 2, new ItemStack(Items.ACACIA_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 2, new ItemStack(Items.DARK_OAK_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 2, new ItemStack(Items.MANGROVE_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 2, new ItemStack(Items.CHERRY_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 2, new ItemStack(Items.CRIMSON_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 2, new ItemStack(Items.WARPED_PRESSURE_PLATE, 1), 40));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 2, new ItemStack(Items.BAMBOO_PRESSURE_PLATE, 1), 40));

        // Buttons (1 for 1)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 1, new ItemStack(Items.OAK_BUTTON, 1), 30));
        // Buttons have the lowest threshold, 1. Tracing findRecipe with a single oak plank: every
        // earlier oak-plank entry needs 2 or more and fails, so this button entry is the one
        // returned.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 1, new ItemStack(Items.SPRUCE_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 1, new ItemStack(Items.BIRCH_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 1, new ItemStack(Items.JUNGLE_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 1, new ItemStack(Items.ACACIA_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 1, new ItemStack(Items.DARK_OAK_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 1, new ItemStack(Items.MANGROVE_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 1, new ItemStack(Items.CHERRY_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.CRIMSON_PLANKS, 1, new ItemStack(Items.CRIMSON_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.WARPED_PLANKS, 1, new ItemStack(Items.WARPED_BUTTON, 1), 30));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 1, new ItemStack(Items.BAMBOO_BUTTON, 1), 30));

        // Bowl (3 for 4)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));
        // Bowl entries exist only for the first six plank types, and all of them share the same
        // output item, so the plank type does not change the result.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 3, new ItemStack(Items.BOWL, 4), 60));

        // Boats (5 for 1)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 5, new ItemStack(Items.OAK_BOAT, 1), 80));
        // Bamboo planks map to a raft rather than a boat; crimson and warped planks have no entry
        // in this group.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 5, new ItemStack(Items.SPRUCE_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 5, new ItemStack(Items.BIRCH_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 5, new ItemStack(Items.JUNGLE_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.ACACIA_PLANKS, 5, new ItemStack(Items.ACACIA_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.DARK_OAK_PLANKS, 5, new ItemStack(Items.DARK_OAK_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.MANGROVE_PLANKS, 5, new ItemStack(Items.MANGROVE_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.CHERRY_PLANKS, 5, new ItemStack(Items.CHERRY_BOAT, 1), 80));
        RECIPES.add(new SawmillRecipe(Items.BAMBOO_PLANKS, 5, new ItemStack(Items.BAMBOO_RAFT, 1), 80));

        // Chest (8 for 1)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 8, new ItemStack(Items.CHEST, 1), 100));
        // Chest entries need the highest count in the table, 8, and exist only for oak, spruce,
        // birch and jungle planks.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 8, new ItemStack(Items.CHEST, 1), 100));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 8, new ItemStack(Items.CHEST, 1), 100));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 8, new ItemStack(Items.CHEST, 1), 100));

        // Crafting Table (4 for 1)
        RECIPES.add(new SawmillRecipe(Items.OAK_PLANKS, 4, new ItemStack(Items.CRAFTING_TABLE, 1), 60));
        // 4 planks of the same four types give one crafting table; this group ends the list, so
        // these are the last entries findRecipe checks.
        RECIPES.add(new SawmillRecipe(Items.SPRUCE_PLANKS, 4, new ItemStack(Items.CRAFTING_TABLE, 1), 60));
        RECIPES.add(new SawmillRecipe(Items.BIRCH_PLANKS, 4, new ItemStack(Items.CRAFTING_TABLE, 1), 60));
        RECIPES.add(new SawmillRecipe(Items.JUNGLE_PLANKS, 4, new ItemStack(Items.CRAFTING_TABLE, 1), 60));
    }

    /**
     * Find a matching recipe for the input item
     */
    public static SawmillRecipe findRecipe(ItemStack input) {
        // Linear scan in insertion order: cost grows with the list's size, and the earliest
        // accepting entry wins. The returned object is the shared list entry, not a copy.
        for (SawmillRecipe recipe : RECIPES) {
            if (recipe.matches(input)) {
                // Returning here leaves every later entry for the same item unchecked.
                return recipe;
            }
        }
        // Null signals that no entry accepts the stack, for example an item with no entry such as
        // stone, so callers need to check for it before using the result.
        return null;
    }
}
