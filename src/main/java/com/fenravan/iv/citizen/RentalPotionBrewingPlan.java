/*
 * Turns a requested potion id and container kind into an ordered list of Brewing Stand
 * ingredients, then can replay that list against a PotionBrewing registry to confirm it really
 * produces the requested bottle. plan looks the id's path up in the fixed BASES table, accepting
 * only the minecraft namespace, and appends gunpowder for splash and gunpowder then dragon's
 * breath for lingering. validate takes a Plan and yields a ValidatedPlan whose stage list lets
 * callers tell how far a bottle has progressed and which ingredient comes next. matchesPotion is a
 * standalone check of one stack's item and potion.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionBrewing;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

/** Vanilla Brewing Stand recipe planner for potion-only rental orders. */
public final class RentalPotionBrewingPlan {
    /** One exact buildable product, brewed from a water bottle by adding the ingredients in order. */
    public record Plan(ResourceLocation potionId, Holder<Potion> potion, RentalPotionOrderParser.ContainerKind container, List<Item> ingredients) {
        /**
         * Copying leaves the plan with an unmodifiable ingredient list, so its brewing order
         * cannot be changed after construction.
         */
        public Plan {
            ingredients = List.copyOf(ingredients);
        }

        /**
         * Maps the container kind onto its vanilla bottle item; the switch covers every constant,
         * so no default branch is needed.
         */
        public Item outputItem() {
            return switch (container) {
                case NORMAL -> Items.POTION;
                case SPLASH -> Items.SPLASH_POTION;
                case LINGERING -> Items.LINGERING_POTION;
            };
        }

        /**
         * validate compares its final replayed stage against this stack, so the plan's expected
         * item and potion component are defined in one place.
         */
        public ItemStack outputStack() {
            return PotionContents.createItemStack(outputItem(), potion);
        }

        /** One batch brews up to three bottles with one of each ingredient. */
        public int ingredientBatches(int potionCount) {
            // Ceiling division by three, with negative counts treated as zero: 7 potions give (7 +
            // 2) / 3 = 3 batches, 3 give 1, and 0 gives 0.
            return (Math.max(0, potionCount) + 2) / 3;
        }
    }

    /** A plan together with the potion stack expected after each brewing step. */
    public record ValidatedPlan(Plan plan, List<ItemStack> stages) {
        /**
         * Each stage is copied into an unmodifiable list so that later changes to the caller's
         * stacks do not alter the stored stages.
         */
        public ValidatedPlan {
            stages = stages.stream().map(ItemStack::copy).toList();
        }

        /**
         * Index 0 is the water bottle and index i is the bottle after i ingredients. The scan runs
         * from the last stage down, so if two stages compare equal the later one is reported.
         * Stack count is ignored by the comparison, and -1 means the stack matches no stage.
         */
        public int stageOf(ItemStack stack) {
            for (int i = stages.size() - 1; i >= 0; i--) {
                if (ItemStack.isSameItemSameComponents(stages.get(i), stack)) return i;
            }
            return -1;
        }

        /**
         * stages holds one more entry than ingredients because of the starting water bottle, so
         * the last index equals the ingredient count; for a lingering plan with four ingredients
         * only stage 4 is the output.
         */
        public boolean isOutput(ItemStack stack) {
            return stageOf(stack) == plan.ingredients().size();
        }

        /**
         * At stage i the next ingredient is ingredients[i]; null comes back for -1 from stageOf
         * and for the final stage, where nothing is left to add.
         */
        public Item nextIngredient(int stageIndex) {
            return stageIndex >= 0 && stageIndex < plan.ingredients().size()
                    ? plan.ingredients().get(stageIndex) : null;
        }
    }

    /**
     * The potion and the ingredients that brew it from a water bottle as a normal drinkable
     * potion, before any container steps are added.
     */
    private record Base(Holder<Potion> potion, List<Item> ingredients) {
    }

    /**
     * Built once when the class loads and keyed by id path only, so plan must check the namespace
     * separately.
     */
    private static final Map<String, Base> BASES = bases();

    private RentalPotionBrewingPlan() {
    }

    public static Optional<Plan> plan(String potionId, RentalPotionOrderParser.ContainerKind container) {
        // tryParse returns null for a malformed id instead of throwing, which the next line turns
        // into an empty result.
        ResourceLocation id = ResourceLocation.tryParse(potionId);
        if (id == null || container == null || !id.getNamespace().equals("minecraft")) return Optional.empty();
        Base base = BASES.get(id.getPath());
        if (base == null) return Optional.empty();
        // A mutable copy is needed because the base list is immutable and shared by every plan for
        // that potion.
        List<Item> ingredients = new ArrayList<>(base.ingredients());
        // Lingering also takes gunpowder because it is brewed from the splash form; for
        // minecraft:swiftness as LINGERING the list becomes nether wart, sugar, gunpowder,
        // dragon's breath.
        if (container == RentalPotionOrderParser.ContainerKind.SPLASH
                || container == RentalPotionOrderParser.ContainerKind.LINGERING) {
            ingredients.add(Items.GUNPOWDER);
        }
        if (container == RentalPotionOrderParser.ContainerKind.LINGERING) {
            ingredients.add(Items.DRAGON_BREATH);
        }
        return Optional.of(new Plan(id, base.potion(), container, ingredients));
    }

    /** Replays the plan from a water bottle through the given brewing recipes and checks the final output. */
    public static Optional<ValidatedPlan> validate(Plan plan, PotionBrewing brewing) {
        if (plan == null || brewing == null) return Optional.empty();
        List<ItemStack> stages = new ArrayList<>();
        // Every replay starts from a plain water bottle, which becomes stage 0.
        ItemStack current = PotionContents.createItemStack(Items.POTION, Potions.WATER);
        stages.add(current.copy());
        for (Item ingredientItem : plan.ingredients()) {
            ItemStack ingredient = new ItemStack(ingredientItem);
            // Both checks must pass for the current bottle; an ingredient the registry does not
            // know or cannot apply here makes the whole plan fail.
            if (!brewing.isIngredient(ingredient) || !brewing.hasMix(current, ingredient)) return Optional.empty();
            ItemStack next = brewing.mix(ingredient, current);
            // A step that yields nothing or leaves the bottle unchanged is rejected, so each
            // recorded stage differs from the one before it.
            if (next.isEmpty() || ItemStack.isSameItemSameComponents(next, current)) return Optional.empty();
            current = next;
            stages.add(current.copy());
        }
        // For the water plan with a normal container the loop never runs, and the water bottle
        // itself must equal the expected output.
        if (!ItemStack.isSameItemSameComponents(current, plan.outputStack())) return Optional.empty();
        return Optional.of(new ValidatedPlan(plan, stages));
    }

    /**
     * Checks the bottle item first and then the potion; a stack without potion contents falls back
     * to EMPTY and so fails the potion check. Count is not examined.
     */
    public static boolean matchesPotion(ItemStack stack, Holder<Potion> potion, Item container) {
        if (stack == null || stack.isEmpty() || !stack.is(container)) return false;
        PotionContents contents = stack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY);
        return contents.is(potion);
    }

    private static Map<String, Base> bases() {
        // Insertion order does not survive the Map.copyOf at the end; entries are only ever found
        // by key.
        Map<String, Base> map = new LinkedHashMap<>();
        // Water has no ingredients, so its normal plan is just the starting bottle.
        add(map, "water", Potions.WATER);
        add(map, "mundane", Potions.MUNDANE, Items.REDSTONE);
        add(map, "thick", Potions.THICK, Items.GLOWSTONE_DUST);
        add(map, "awkward", Potions.AWKWARD, Items.NETHER_WART);
        add(map, "night_vision", Potions.NIGHT_VISION, Items.NETHER_WART, Items.GOLDEN_CARROT);
        add(map, "long_night_vision", Potions.LONG_NIGHT_VISION, Items.NETHER_WART, Items.GOLDEN_CARROT, Items.REDSTONE);
        add(map, "invisibility", Potions.INVISIBILITY, Items.NETHER_WART, Items.GOLDEN_CARROT, Items.FERMENTED_SPIDER_EYE);
        add(map, "long_invisibility", Potions.LONG_INVISIBILITY, Items.NETHER_WART, Items.GOLDEN_CARROT, Items.FERMENTED_SPIDER_EYE, Items.REDSTONE);
        add(map, "fire_resistance", Potions.FIRE_RESISTANCE, Items.NETHER_WART, Items.MAGMA_CREAM);
        add(map, "long_fire_resistance", Potions.LONG_FIRE_RESISTANCE, Items.NETHER_WART, Items.MAGMA_CREAM, Items.REDSTONE);
        add(map, "leaping", Potions.LEAPING, Items.NETHER_WART, Items.RABBIT_FOOT);
        add(map, "long_leaping", Potions.LONG_LEAPING, Items.NETHER_WART, Items.RABBIT_FOOT, Items.REDSTONE);
        add(map, "strong_leaping", Potions.STRONG_LEAPING, Items.NETHER_WART, Items.RABBIT_FOOT, Items.GLOWSTONE_DUST);
        add(map, "swiftness", Potions.SWIFTNESS, Items.NETHER_WART, Items.SUGAR);
        add(map, "long_swiftness", Potions.LONG_SWIFTNESS, Items.NETHER_WART, Items.SUGAR, Items.REDSTONE);
        add(map, "strong_swiftness", Potions.STRONG_SWIFTNESS, Items.NETHER_WART, Items.SUGAR, Items.GLOWSTONE_DUST);
        add(map, "slowness", Potions.SLOWNESS, Items.NETHER_WART, Items.SUGAR, Items.FERMENTED_SPIDER_EYE);
        add(map, "long_slowness", Potions.LONG_SLOWNESS, Items.NETHER_WART, Items.SUGAR, Items.FERMENTED_SPIDER_EYE, Items.REDSTONE);
        add(map, "strong_slowness", Potions.STRONG_SLOWNESS, Items.NETHER_WART, Items.SUGAR, Items.FERMENTED_SPIDER_EYE, Items.GLOWSTONE_DUST);
        add(map, "turtle_master", Potions.TURTLE_MASTER, Items.NETHER_WART, Items.TURTLE_HELMET);
        add(map, "long_turtle_master", Potions.LONG_TURTLE_MASTER, Items.NETHER_WART, Items.TURTLE_HELMET, Items.REDSTONE);
        add(map, "strong_turtle_master", Potions.STRONG_TURTLE_MASTER, Items.NETHER_WART, Items.TURTLE_HELMET, Items.GLOWSTONE_DUST);
        add(map, "water_breathing", Potions.WATER_BREATHING, Items.NETHER_WART, Items.PUFFERFISH);
        add(map, "long_water_breathing", Potions.LONG_WATER_BREATHING, Items.NETHER_WART, Items.PUFFERFISH, Items.REDSTONE);
        add(map, "healing", Potions.HEALING, Items.NETHER_WART, Items.GLISTERING_MELON_SLICE);
        add(map, "strong_healing", Potions.STRONG_HEALING, Items.NETHER_WART, Items.GLISTERING_MELON_SLICE, Items.GLOWSTONE_DUST);
        add(map, "harming", Potions.HARMING, Items.NETHER_WART, Items.GLISTERING_MELON_SLICE, Items.FERMENTED_SPIDER_EYE);
        add(map, "strong_harming", Potions.STRONG_HARMING, Items.NETHER_WART, Items.GLISTERING_MELON_SLICE, Items.FERMENTED_SPIDER_EYE, Items.GLOWSTONE_DUST);
        add(map, "poison", Potions.POISON, Items.NETHER_WART, Items.SPIDER_EYE);
        add(map, "long_poison", Potions.LONG_POISON, Items.NETHER_WART, Items.SPIDER_EYE, Items.REDSTONE);
        add(map, "strong_poison", Potions.STRONG_POISON, Items.NETHER_WART, Items.SPIDER_EYE, Items.GLOWSTONE_DUST);
        add(map, "regeneration", Potions.REGENERATION, Items.NETHER_WART, Items.GHAST_TEAR);
        add(map, "long_regeneration", Potions.LONG_REGENERATION, Items.NETHER_WART, Items.GHAST_TEAR, Items.REDSTONE);
        add(map, "strong_regeneration", Potions.STRONG_REGENERATION, Items.NETHER_WART, Items.GHAST_TEAR, Items.GLOWSTONE_DUST);
        add(map, "strength", Potions.STRENGTH, Items.NETHER_WART, Items.BLAZE_POWDER);
        add(map, "long_strength", Potions.LONG_STRENGTH, Items.NETHER_WART, Items.BLAZE_POWDER, Items.REDSTONE);
        add(map, "strong_strength", Potions.STRONG_STRENGTH, Items.NETHER_WART, Items.BLAZE_POWDER, Items.GLOWSTONE_DUST);
        // Weakness is brewed straight from water with a fermented spider eye, without nether wart.
        add(map, "weakness", Potions.WEAKNESS, Items.FERMENTED_SPIDER_EYE);
        add(map, "long_weakness", Potions.LONG_WEAKNESS, Items.FERMENTED_SPIDER_EYE, Items.REDSTONE);
        add(map, "slow_falling", Potions.SLOW_FALLING, Items.NETHER_WART, Items.PHANTOM_MEMBRANE);
        add(map, "long_slow_falling", Potions.LONG_SLOW_FALLING, Items.NETHER_WART, Items.PHANTOM_MEMBRANE, Items.REDSTONE);
        add(map, "wind_charged", Potions.WIND_CHARGED, Items.NETHER_WART, Items.BREEZE_ROD);
        add(map, "weaving", Potions.WEAVING, Items.NETHER_WART, Items.COBWEB);
        add(map, "oozing", Potions.OOZING, Items.NETHER_WART, Items.SLIME_BLOCK);
        add(map, "infested", Potions.INFESTED, Items.NETHER_WART, Items.STONE);
        // The returned map is immutable, so BASES cannot be changed after class load.
        return Map.copyOf(map);
    }

    private static void add(Map<String, Base> map, String id, Holder<Potion> potion, Item... ingredients) {
        // List.of stores the varargs as an immutable list, which Base then shares with every plan
        // built from it.
        map.put(id, new Base(potion, List.of(ingredients)));
    }
}
