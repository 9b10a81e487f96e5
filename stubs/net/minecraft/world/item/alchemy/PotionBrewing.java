// Stand-in for Minecraft's PotionBrewing: the vanilla brewing mixes this mod plans with; the game itself is not served here.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class PotionBrewing {
    private record Mix<T>(T from, Item ingredient, T to) {}

    private final List<Mix<Holder<Potion>>> potionMixes = new ArrayList<>();
    private final List<Mix<Item>> containerMixes = new ArrayList<>();

    /**
     * The feature flags are ignored and every mix is added, while the game adds only mixes whose
     * required features are enabled.
     */
    public static PotionBrewing bootstrap(FeatureFlagSet features) {
        PotionBrewing b = new PotionBrewing();
        b.containerMixes.add(new Mix<>(Items.POTION, Items.GUNPOWDER, Items.SPLASH_POTION));
        b.containerMixes.add(new Mix<>(Items.SPLASH_POTION, Items.DRAGON_BREATH, Items.LINGERING_POTION));
        for (Item mundane : List.of(Items.GLISTERING_MELON_SLICE, Items.GHAST_TEAR, Items.RABBIT_FOOT, Items.BLAZE_POWDER,
                Items.SPIDER_EYE, Items.SUGAR, Items.MAGMA_CREAM, Items.REDSTONE)) {
            b.mix(Potions.WATER, mundane, Potions.MUNDANE);
        }
        b.mix(Potions.WATER, Items.GLOWSTONE_DUST, Potions.THICK);
        b.mix(Potions.WATER, Items.NETHER_WART, Potions.AWKWARD);
        b.mix(Potions.AWKWARD, Items.BREEZE_ROD, Potions.WIND_CHARGED);
        b.mix(Potions.AWKWARD, Items.SLIME_BLOCK, Potions.OOZING);
        b.mix(Potions.AWKWARD, Items.STONE, Potions.INFESTED);
        b.mix(Potions.AWKWARD, Items.COBWEB, Potions.WEAVING);
        b.line(Items.GOLDEN_CARROT, Potions.NIGHT_VISION, Potions.LONG_NIGHT_VISION, null);
        b.mix(Potions.NIGHT_VISION, Items.FERMENTED_SPIDER_EYE, Potions.INVISIBILITY);
        b.mix(Potions.LONG_NIGHT_VISION, Items.FERMENTED_SPIDER_EYE, Potions.LONG_INVISIBILITY);
        b.mix(Potions.INVISIBILITY, Items.REDSTONE, Potions.LONG_INVISIBILITY);
        b.line(Items.MAGMA_CREAM, Potions.FIRE_RESISTANCE, Potions.LONG_FIRE_RESISTANCE, null);
        b.line(Items.RABBIT_FOOT, Potions.LEAPING, Potions.LONG_LEAPING, Potions.STRONG_LEAPING);
        b.mix(Potions.LEAPING, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS);
        b.mix(Potions.LONG_LEAPING, Items.FERMENTED_SPIDER_EYE, Potions.LONG_SLOWNESS);
        b.mix(Potions.SLOWNESS, Items.REDSTONE, Potions.LONG_SLOWNESS);
        b.mix(Potions.SLOWNESS, Items.GLOWSTONE_DUST, Potions.STRONG_SLOWNESS);
        b.line(Items.TURTLE_HELMET, Potions.TURTLE_MASTER, Potions.LONG_TURTLE_MASTER, Potions.STRONG_TURTLE_MASTER);
        b.line(Items.SUGAR, Potions.SWIFTNESS, Potions.LONG_SWIFTNESS, Potions.STRONG_SWIFTNESS);
        b.mix(Potions.SWIFTNESS, Items.FERMENTED_SPIDER_EYE, Potions.SLOWNESS);
        b.mix(Potions.LONG_SWIFTNESS, Items.FERMENTED_SPIDER_EYE, Potions.LONG_SLOWNESS);
        b.line(Items.PUFFERFISH, Potions.WATER_BREATHING, Potions.LONG_WATER_BREATHING, null);
        b.line(Items.GLISTERING_MELON_SLICE, Potions.HEALING, null, Potions.STRONG_HEALING);
        b.mix(Potions.HEALING, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        b.mix(Potions.STRONG_HEALING, Items.FERMENTED_SPIDER_EYE, Potions.STRONG_HARMING);
        b.mix(Potions.HARMING, Items.GLOWSTONE_DUST, Potions.STRONG_HARMING);
        b.line(Items.SPIDER_EYE, Potions.POISON, Potions.LONG_POISON, Potions.STRONG_POISON);
        b.mix(Potions.POISON, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        b.mix(Potions.LONG_POISON, Items.FERMENTED_SPIDER_EYE, Potions.HARMING);
        b.mix(Potions.STRONG_POISON, Items.FERMENTED_SPIDER_EYE, Potions.STRONG_HARMING);
        b.line(Items.GHAST_TEAR, Potions.REGENERATION, Potions.LONG_REGENERATION, Potions.STRONG_REGENERATION);
        b.line(Items.BLAZE_POWDER, Potions.STRENGTH, Potions.LONG_STRENGTH, Potions.STRONG_STRENGTH);
        b.mix(Potions.WATER, Items.FERMENTED_SPIDER_EYE, Potions.WEAKNESS);
        b.mix(Potions.WEAKNESS, Items.REDSTONE, Potions.LONG_WEAKNESS);
        b.line(Items.PHANTOM_MEMBRANE, Potions.SLOW_FALLING, Potions.LONG_SLOW_FALLING, null);
        return b;
    }

    private void mix(Holder<Potion> from, Item ingredient, Holder<Potion> to) { potionMixes.add(new Mix<>(from, ingredient, to)); }

    /** Awkward + ingredient gives the base; redstone lengthens it, glowstone strengthens it. */
    private void line(Item ingredient, Holder<Potion> base, Holder<Potion> longer, Holder<Potion> stronger) {
        mix(Potions.AWKWARD, ingredient, base);
        if (longer != null) mix(base, Items.REDSTONE, longer);
        if (stronger != null) mix(base, Items.GLOWSTONE_DUST, stronger);
    }

    public boolean isIngredient(ItemStack stack) {
        for (Mix<Item> m : containerMixes) if (stack.is(m.ingredient())) return true;
        for (Mix<Holder<Potion>> m : potionMixes) if (stack.is(m.ingredient())) return true;
        return false;
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) {
        // Unlike the game, the input is not checked to be a potion, splash or lingering container.
        // Any stack carrying potion contents is accepted, and one without them is refused before
        // the container mixes are tried, while the game tries container mixes regardless.
        Optional<Holder<Potion>> potion = input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion();
        if (potion.isEmpty()) return false;
        for (Mix<Item> m : containerMixes) if (input.is(m.from()) && ingredient.is(m.ingredient())) return true;
        for (Mix<Holder<Potion>> m : potionMixes) if (m.from().value() == potion.get().value() && ingredient.is(m.ingredient())) return true;
        return false;
    }

    public ItemStack mix(ItemStack ingredient, ItemStack potionStack) {
        if (potionStack.isEmpty()) return potionStack;
        Optional<Holder<Potion>> potion = potionStack.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).potion();
        if (potion.isEmpty()) return potionStack;
        for (Mix<Item> m : containerMixes) {
            if (potionStack.is(m.from()) && ingredient.is(m.ingredient())) return PotionContents.createItemStack(m.to(), potion.get());
        }
        for (Mix<Holder<Potion>> m : potionMixes) {
            if (m.from().value() == potion.get().value() && ingredient.is(m.ingredient())) return PotionContents.createItemStack(potionStack.getItem(), m.to());
        }
        return potionStack;
    }
}
