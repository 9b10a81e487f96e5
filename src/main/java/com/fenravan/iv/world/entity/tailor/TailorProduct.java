/*
 * Catalogue of items a tailor can make. Each constant fixes the result item, a name key, a main
 * ingredient with its count, the station, the output count and optional extra materials that match
 * either an exact item or an item tag. The constructor merges the main ingredient and the extras
 * into one immutable requirement list, and callers test stacks against it through
 * MaterialRequirement.matches. The category is derived from the main ingredient, two static lists
 * group products by it, and fromItem looks a product up by its result.
 */
package com.fenravan.iv.world.entity.tailor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public enum TailorProduct {
	/**
	 * Carpets turn 2 wool into 3 carpets at the loom and have no extras, so their requirement list
	 * holds only the wool entry.
	 */
	WHITE_CARPET(Items.WHITE_CARPET, "carpet", Items.WHITE_WOOL, 2, Station.LOOM, 3),
	ORANGE_CARPET(Items.ORANGE_CARPET, "carpet", Items.ORANGE_WOOL, 2, Station.LOOM, 3),
	MAGENTA_CARPET(Items.MAGENTA_CARPET, "carpet", Items.MAGENTA_WOOL, 2, Station.LOOM, 3),
	LIGHT_BLUE_CARPET(Items.LIGHT_BLUE_CARPET, "carpet", Items.LIGHT_BLUE_WOOL, 2, Station.LOOM, 3),
	YELLOW_CARPET(Items.YELLOW_CARPET, "carpet", Items.YELLOW_WOOL, 2, Station.LOOM, 3),
	LIME_CARPET(Items.LIME_CARPET, "carpet", Items.LIME_WOOL, 2, Station.LOOM, 3),
	PINK_CARPET(Items.PINK_CARPET, "carpet", Items.PINK_WOOL, 2, Station.LOOM, 3),
	GRAY_CARPET(Items.GRAY_CARPET, "carpet", Items.GRAY_WOOL, 2, Station.LOOM, 3),
	LIGHT_GRAY_CARPET(Items.LIGHT_GRAY_CARPET, "carpet", Items.LIGHT_GRAY_WOOL, 2, Station.LOOM, 3),
	CYAN_CARPET(Items.CYAN_CARPET, "carpet", Items.CYAN_WOOL, 2, Station.LOOM, 3),
	PURPLE_CARPET(Items.PURPLE_CARPET, "carpet", Items.PURPLE_WOOL, 2, Station.LOOM, 3),
	BLUE_CARPET(Items.BLUE_CARPET, "carpet", Items.BLUE_WOOL, 2, Station.LOOM, 3),
	BROWN_CARPET(Items.BROWN_CARPET, "carpet", Items.BROWN_WOOL, 2, Station.LOOM, 3),
	GREEN_CARPET(Items.GREEN_CARPET, "carpet", Items.GREEN_WOOL, 2, Station.LOOM, 3),
	RED_CARPET(Items.RED_CARPET, "carpet", Items.RED_WOOL, 2, Station.LOOM, 3),
	BLACK_CARPET(Items.BLACK_CARPET, "carpet", Items.BLACK_WOOL, 2, Station.LOOM, 3),

	/**
	 * Beds need 3 wool plus 3 of any item in the planks tag, so any plank type satisfies the
	 * second requirement, and they yield one bed.
	 */
	WHITE_BED(Items.WHITE_BED, "bed", Items.WHITE_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	ORANGE_BED(Items.ORANGE_BED, "bed", Items.ORANGE_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	MAGENTA_BED(Items.MAGENTA_BED, "bed", Items.MAGENTA_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	LIGHT_BLUE_BED(Items.LIGHT_BLUE_BED, "bed", Items.LIGHT_BLUE_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	YELLOW_BED(Items.YELLOW_BED, "bed", Items.YELLOW_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	LIME_BED(Items.LIME_BED, "bed", Items.LIME_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	PINK_BED(Items.PINK_BED, "bed", Items.PINK_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	GRAY_BED(Items.GRAY_BED, "bed", Items.GRAY_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	LIGHT_GRAY_BED(Items.LIGHT_GRAY_BED, "bed", Items.LIGHT_GRAY_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	CYAN_BED(Items.CYAN_BED, "bed", Items.CYAN_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	PURPLE_BED(Items.PURPLE_BED, "bed", Items.PURPLE_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	BLUE_BED(Items.BLUE_BED, "bed", Items.BLUE_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	BROWN_BED(Items.BROWN_BED, "bed", Items.BROWN_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	GREEN_BED(Items.GREEN_BED, "bed", Items.GREEN_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	RED_BED(Items.RED_BED, "bed", Items.RED_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),
	BLACK_BED(Items.BLACK_BED, "bed", Items.BLACK_WOOL, 3, Station.TABLE, 1, tagged(ItemTags.PLANKS, 3)),

	/**
	 * Banners take 6 wool and one exact stick at the table and yield one banner.
	 */
	WHITE_BANNER(Items.WHITE_BANNER, "banner", Items.WHITE_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	ORANGE_BANNER(Items.ORANGE_BANNER, "banner", Items.ORANGE_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	MAGENTA_BANNER(Items.MAGENTA_BANNER, "banner", Items.MAGENTA_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	LIGHT_BLUE_BANNER(Items.LIGHT_BLUE_BANNER, "banner", Items.LIGHT_BLUE_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	YELLOW_BANNER(Items.YELLOW_BANNER, "banner", Items.YELLOW_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	LIME_BANNER(Items.LIME_BANNER, "banner", Items.LIME_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	PINK_BANNER(Items.PINK_BANNER, "banner", Items.PINK_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	GRAY_BANNER(Items.GRAY_BANNER, "banner", Items.GRAY_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	LIGHT_GRAY_BANNER(Items.LIGHT_GRAY_BANNER, "banner", Items.LIGHT_GRAY_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	CYAN_BANNER(Items.CYAN_BANNER, "banner", Items.CYAN_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	PURPLE_BANNER(Items.PURPLE_BANNER, "banner", Items.PURPLE_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	RED_BANNER(Items.RED_BANNER, "banner", Items.RED_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	BLUE_BANNER(Items.BLUE_BANNER, "banner", Items.BLUE_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	BROWN_BANNER(Items.BROWN_BANNER, "banner", Items.BROWN_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	GREEN_BANNER(Items.GREEN_BANNER, "banner", Items.GREEN_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),
	BLACK_BANNER(Items.BLACK_BANNER, "banner", Items.BLACK_WOOL, 6, Station.TABLE, 1, exact(Items.STICK, 1)),

	/**
	 * Leather goods use the five-argument constructor, so they yield one item and require only
	 * leather; the saddle, book and item frame go through the longer constructor to add an exact
	 * extra.
	 */
	LEATHER_HELMET(Items.LEATHER_HELMET, "leather_helmet", Items.LEATHER, 5, Station.WORKBENCH),
	LEATHER_CHESTPLATE(Items.LEATHER_CHESTPLATE, "leather_chestplate", Items.LEATHER, 8, Station.WORKBENCH),
	LEATHER_LEGGINGS(Items.LEATHER_LEGGINGS, "leather_leggings", Items.LEATHER, 7, Station.WORKBENCH),
	LEATHER_BOOTS(Items.LEATHER_BOOTS, "leather_boots", Items.LEATHER, 4, Station.WORKBENCH),
	SADDLE(Items.SADDLE, "saddle", Items.LEATHER, 5, Station.WORKBENCH, 1, exact(Items.IRON_INGOT, 1)),
	LEATHER_HORSE_ARMOR(Items.LEATHER_HORSE_ARMOR, "leather_horse_armor", Items.LEATHER, 7, Station.WORKBENCH),
	BOOK(Items.BOOK, "book", Items.LEATHER, 1, Station.WORKBENCH, 1, exact(Items.PAPER, 3)),
	ITEM_FRAME(Items.ITEM_FRAME, "item_frame", Items.LEATHER, 1, Station.WORKBENCH, 1, exact(Items.STICK, 8));

	public enum Station {
		LOOM,
		TABLE,
		WORKBENCH
	}

	/**
	 * Category is not stored on a constant; getCategory derives it from the main ingredient.
	 */
	public enum Category {
		WOOL,
		LEATHER
	}

	/**
	 * A requirement names either an exact item or a tag, and the exact and tagged factories set
	 * only one of the two; count is the amount needed.
	 */
	public record MaterialRequirement(Item item, TagKey<Item> tag, int count) {
		public boolean matches(ItemStack stack) {
			if (stack == null || stack.isEmpty()) {
				return false;
			}
			// The item wins when both are set, and a requirement with neither set never matches.
			return this.item != null ? stack.is(this.item) : this.tag != null && stack.is(this.tag);
		}
	}

	public final Item result;
	public final String nameKey;
	public final Item ingredient;
	/**
	 * Raw count from the constant; the requirement built from it is clamped to at least 1, so a 0
	 * here would still demand one ingredient.
	 */
	public final int ingredientCount;
	public final Station station;
	public final int resultCount;
	private final List<MaterialRequirement> requirements;

	/**
	 * Counts below 1 are raised to 1, e.g. exact(Items.STICK, 0) requires one stick.
	 */
	private static MaterialRequirement exact(Item item, int count) {
		return new MaterialRequirement(item, null, Math.max(1, count));
	}

	private static MaterialRequirement tagged(TagKey<Item> tag, int count) {
		return new MaterialRequirement(null, tag, Math.max(1, count));
	}

	/**
	 * Shorthand for products with one output and no extra materials.
	 */
	TailorProduct(Item result, String nameKey, Item ingredient, int ingredientCount, Station station) {
		this(result, nameKey, ingredient, ingredientCount, station, 1);
	}

	TailorProduct(Item result, String nameKey, Item ingredient, int ingredientCount, Station station, int resultCount, MaterialRequirement... extras) {
		this.result = result;
		this.nameKey = nameKey;
		this.ingredient = ingredient;
		this.ingredientCount = ingredientCount;
		this.station = station;
		this.resultCount = Math.max(1, resultCount);
		List<MaterialRequirement> all = new ArrayList<>();
		// The main ingredient is always the first requirement, ahead of any extras in the order
		// given.
		all.add(exact(ingredient, ingredientCount));
		// A varargs call with no extras passes an empty array, so this check only skips an
		// explicit null.
		if (extras != null) {
			Collections.addAll(all, extras);
		}
		// List.copyOf makes the list unmodifiable, which lets getRequirements hand out the field
		// directly.
		this.requirements = List.copyOf(all);
	}

	public List<MaterialRequirement> getRequirements() {
		return this.requirements;
	}

	public Category getCategory() {
		// Any ingredient other than leather counts as wool, so the wool list holds the 48 carpets,
		// beds and banners and the leather list the 8 leather goods.
		return this.ingredient == Items.LEATHER ? Category.LEATHER : Category.WOOL;
	}

	/**
	 * Enum static fields initialize after every constant exists, so values() is complete here;
	 * both lists are unmodifiable and keep declaration order.
	 */
	private static final List<TailorProduct> WOOL_PRODUCTS =
			Arrays.stream(values()).filter(p -> p.getCategory() == Category.WOOL).toList();
	private static final List<TailorProduct> LEATHER_PRODUCTS =
			Arrays.stream(values()).filter(p -> p.getCategory() == Category.LEATHER).toList();

	public static List<TailorProduct> getWoolProducts() {
		return WOOL_PRODUCTS;
	}

	public static List<TailorProduct> getLeatherProducts() {
		return LEATHER_PRODUCTS;
	}

	/**
	 * Linear scan using reference equality on the result item; it returns null when no product
	 * yields the item, so callers must check.
	 */
	public static TailorProduct fromItem(Item item) {
		for (TailorProduct p : values()) {
			if (p.result == item) return p;
		}
		return null;
	}
}
