/*
 * Describes a chosen set of wall, trim and foundation materials and rewrites the block states of a
 * BuildBlueprint to use them. Ids are normalized when the record is built, and each is looked up
 * in its own choice list, with a fallback to the defaults; the palette is stored as a
 * "wall;trim;foundation" string. applyTo and applyToRemaining resolve the three choices once, then
 * hand transform to the blueprint. transform picks a replacement block by the entry's category and
 * source block, then copies the source's matching properties so that orientation and shape
 * survive.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The components hold normalized ids, but the constructor does not check them against the choice
 * lists, so an unknown id can be stored; the choice accessors absorb this by falling back.
 */
public record BlueprintMaterialPalette(String wallId, String trimId, String foundationId) {
    public static final String DEFAULT_WALL = "oak";
    public static final String DEFAULT_TRIM = "oak";
    public static final String DEFAULT_FOUNDATION = "cobblestone";
    public static final BlueprintMaterialPalette DEFAULT = new BlueprintMaterialPalette(
            DEFAULT_WALL, DEFAULT_TRIM, DEFAULT_FOUNDATION);

    /**
     * These sets recognize the source blocks of a blueprint whatever wood or stone type they are.
     * Membership decides whether a block is swapped, and which shape (solid, log, slab or stairs)
     * it is swapped for.
     */
    private static final Set<Block> WOOD_PLANKS = Set.of(
            Blocks.OAK_PLANKS, Blocks.SPRUCE_PLANKS, Blocks.BIRCH_PLANKS, Blocks.JUNGLE_PLANKS,
            Blocks.ACACIA_PLANKS, Blocks.DARK_OAK_PLANKS, Blocks.MANGROVE_PLANKS, Blocks.CHERRY_PLANKS);
    private static final Set<Block> WOOD_LOGS = Set.of(
            Blocks.OAK_LOG, Blocks.SPRUCE_LOG, Blocks.BIRCH_LOG, Blocks.JUNGLE_LOG,
            Blocks.ACACIA_LOG, Blocks.DARK_OAK_LOG, Blocks.MANGROVE_LOG, Blocks.CHERRY_LOG,
            Blocks.STRIPPED_OAK_LOG, Blocks.STRIPPED_SPRUCE_LOG, Blocks.STRIPPED_BIRCH_LOG,
            Blocks.STRIPPED_JUNGLE_LOG, Blocks.STRIPPED_ACACIA_LOG, Blocks.STRIPPED_DARK_OAK_LOG,
            Blocks.STRIPPED_MANGROVE_LOG, Blocks.STRIPPED_CHERRY_LOG);
    private static final Set<Block> WOOD_SLABS = Set.of(
            Blocks.OAK_SLAB, Blocks.SPRUCE_SLAB, Blocks.BIRCH_SLAB, Blocks.JUNGLE_SLAB,
            Blocks.ACACIA_SLAB, Blocks.DARK_OAK_SLAB, Blocks.MANGROVE_SLAB, Blocks.CHERRY_SLAB);
    private static final Set<Block> WOOD_STAIRS = Set.of(
            Blocks.OAK_STAIRS, Blocks.SPRUCE_STAIRS, Blocks.BIRCH_STAIRS, Blocks.JUNGLE_STAIRS,
            Blocks.ACACIA_STAIRS, Blocks.DARK_OAK_STAIRS, Blocks.MANGROVE_STAIRS, Blocks.CHERRY_STAIRS);
    /**
     * Cobblestone, andesite and polished andesite are also in this set, but transform tests them
     * earlier outside the FOUNDATION category. There, this set only catches stone bricks, stone
     * and bricks.
     */
    private static final Set<Block> WALL_BLOCKS = Set.of(
            Blocks.STONE_BRICKS, Blocks.POLISHED_ANDESITE, Blocks.ANDESITE, Blocks.STONE,
            Blocks.COBBLESTONE, Blocks.BRICKS);
    private static final Set<Block> STONE_SLABS = Set.of(
            Blocks.COBBLESTONE_SLAB, Blocks.STONE_BRICK_SLAB, Blocks.BRICK_SLAB, Blocks.STONE_SLAB);
    private static final Set<Block> STONE_STAIRS = Set.of(
            Blocks.COBBLESTONE_STAIRS, Blocks.STONE_BRICK_STAIRS, Blocks.BRICK_STAIRS);

    /**
     * Order matters: choiceOrDefault returns the first entry (oak) as a last resort. The list has
     * eight wood entries followed by three stone entries.
     */
    public static final List<MaterialChoice> WALL_CHOICES = List.of(
            wood("oak", materialKey("oak"), Blocks.OAK_PLANKS, Blocks.OAK_LOG, Blocks.OAK_SLAB, Blocks.OAK_STAIRS, Blocks.OAK_DOOR, Items.OAK_LOG),
            wood("spruce", materialKey("spruce"), Blocks.SPRUCE_PLANKS, Blocks.SPRUCE_LOG, Blocks.SPRUCE_SLAB, Blocks.SPRUCE_STAIRS, Blocks.SPRUCE_DOOR, Items.SPRUCE_LOG),
            wood("birch", materialKey("birch"), Blocks.BIRCH_PLANKS, Blocks.BIRCH_LOG, Blocks.BIRCH_SLAB, Blocks.BIRCH_STAIRS, Blocks.BIRCH_DOOR, Items.BIRCH_LOG),
            wood("jungle", materialKey("jungle"), Blocks.JUNGLE_PLANKS, Blocks.JUNGLE_LOG, Blocks.JUNGLE_SLAB, Blocks.JUNGLE_STAIRS, Blocks.JUNGLE_DOOR, Items.JUNGLE_LOG),
            wood("acacia", materialKey("acacia"), Blocks.ACACIA_PLANKS, Blocks.ACACIA_LOG, Blocks.ACACIA_SLAB, Blocks.ACACIA_STAIRS, Blocks.ACACIA_DOOR, Items.ACACIA_LOG),
            wood("dark_oak", materialKey("dark_oak"), Blocks.DARK_OAK_PLANKS, Blocks.DARK_OAK_LOG, Blocks.DARK_OAK_SLAB, Blocks.DARK_OAK_STAIRS, Blocks.DARK_OAK_DOOR, Items.DARK_OAK_LOG),
            wood("mangrove", materialKey("mangrove"), Blocks.MANGROVE_PLANKS, Blocks.MANGROVE_LOG, Blocks.MANGROVE_SLAB, Blocks.MANGROVE_STAIRS, Blocks.MANGROVE_DOOR, Items.MANGROVE_LOG),
            wood("cherry", materialKey("cherry"), Blocks.CHERRY_PLANKS, Blocks.CHERRY_LOG, Blocks.CHERRY_SLAB, Blocks.CHERRY_STAIRS, Blocks.CHERRY_DOOR, Items.CHERRY_LOG),
            stone("cobblestone", materialKey("cobblestone"), Blocks.COBBLESTONE, Blocks.COBBLESTONE_SLAB, Blocks.COBBLESTONE_STAIRS),
            stone("stone_bricks", materialKey("stone_bricks"), Blocks.STONE_BRICKS, Blocks.STONE_BRICK_SLAB, Blocks.STONE_BRICK_STAIRS),
            stone("bricks", materialKey("bricks"), Blocks.BRICKS, Blocks.BRICK_SLAB, Blocks.BRICK_STAIRS)
    );

    /**
     * Trim is limited to wood entries, so a stone id given for trim resolves to oak, and
     * trim.logOrSolid() always yields a real log.
     */
    public static final List<MaterialChoice> TRIM_CHOICES = WALL_CHOICES.stream()
            .filter(MaterialChoice::wood)
            .toList();

    public static final List<MaterialChoice> FOUNDATION_CHOICES = List.of(
            stone("cobblestone", materialKey("cobblestone"), Blocks.COBBLESTONE, Blocks.COBBLESTONE_SLAB, Blocks.COBBLESTONE_STAIRS),
            stone("stone_bricks", materialKey("stone_bricks"), Blocks.STONE_BRICKS, Blocks.STONE_BRICK_SLAB, Blocks.STONE_BRICK_STAIRS),
            stone("bricks", materialKey("bricks"), Blocks.BRICKS, Blocks.BRICK_SLAB, Blocks.BRICK_STAIRS)
    );

    /**
     * Normalizes without validating: (" Dark-Oak ", null, "") becomes ("dark_oak", "oak",
     * "cobblestone"), but an id such as "marble" is kept as is.
     */
    public BlueprintMaterialPalette {
        wallId = normalize(wallId, DEFAULT_WALL);
        trimId = normalize(trimId, DEFAULT_TRIM);
        foundationId = normalize(foundationId, DEFAULT_FOUNDATION);
    }

    /**
     * Validating factory that stores only ids present in each list. For example, of("bricks",
     * "bricks", "oak") gives bricks;oak;cobblestone, because bricks is not a trim choice and oak
     * is not a foundation choice.
     */
    public static BlueprintMaterialPalette of(String wallId, String trimId, String foundationId) {
        return new BlueprintMaterialPalette(
                choiceOrDefault(WALL_CHOICES, wallId, DEFAULT_WALL).id(),
                choiceOrDefault(TRIM_CHOICES, trimId, DEFAULT_TRIM).id(),
                choiceOrDefault(FOUNDATION_CHOICES, foundationId, DEFAULT_FOUNDATION).id());
    }

    /**
     * Matching ignores case, and a null id is never customizable. Several buildings are listed in
     * both the underscored and the joined spelling, so either spelling passes.
     */
    public static boolean isCustomizable(String blueprintId) {
        if (blueprintId == null) return false;
        return switch (blueprintId.toLowerCase(Locale.ROOT)) {
            case "townhall", "home", "villagers_home", "builders_hut", "buildershut", "warehouse",
                    "lumberjack_hut", "lumberjackhut", "sawmill", "marketplace", "restaurant", "bank" -> true;
            default -> false;
        };
    }

    /**
     * The three choices are resolved once, outside the lambda, so lookups are not repeated for
     * each entry. A null blueprint does nothing.
     */
    public void applyTo(BuildBlueprint blueprint) {
        if (blueprint == null) return;
        MaterialChoice wall = wallChoice();
        MaterialChoice trim = trimChoice();
        MaterialChoice foundation = foundationChoice();
        blueprint.transformBlockEntries(entry -> transform(entry, wall, trim, foundation));
    }

    /**
     * Same mapping as applyTo, but through transformRemainingBlockStates; its int result is passed
     * straight through, and 0 is returned for a null blueprint.
     */
    public int applyToRemaining(BuildBlueprint blueprint) {
        if (blueprint == null) return 0;
        MaterialChoice wall = wallChoice();
        MaterialChoice trim = trimChoice();
        MaterialChoice foundation = foundationChoice();
        return blueprint.transformRemainingBlockStates(entry -> transform(entry, wall, trim, foundation));
    }

    public MaterialChoice wallChoice() {
        return choiceOrDefault(WALL_CHOICES, wallId, DEFAULT_WALL);
    }

    public MaterialChoice trimChoice() {
        return choiceOrDefault(TRIM_CHOICES, trimId, DEFAULT_TRIM);
    }

    public MaterialChoice foundationChoice() {
        return choiceOrDefault(FOUNDATION_CHOICES, foundationId, DEFAULT_FOUNDATION);
    }

    /**
     * Produces the three normalized ids joined by ';', which decode reads back.
     */
    public String encode() {
        return wallId + ";" + trimId + ";" + foundationId;
    }

    /**
     * split with limit -1 keeps trailing empty parts, so "spruce;;" yields three parts whose empty
     * ids then fall back to the defaults. "birch" alone yields one part, and the defaults fill
     * trim and foundation.
     */
    public static BlueprintMaterialPalette decode(String encoded) {
        if (encoded == null || encoded.isBlank()) return DEFAULT;
        String[] parts = encoded.split(";", -1);
        return of(parts.length > 0 ? parts[0] : DEFAULT_WALL,
                parts.length > 1 ? parts[1] : DEFAULT_TRIM,
                parts.length > 2 ? parts[2] : DEFAULT_FOUNDATION);
    }

    /**
     * Returns the entry's own state unchanged for non-structural categories, null or air states,
     * and unrecognized blocks. A null entry yields null.
     */
    private static BlockState transform(BuildBlockEntry entry, MaterialChoice wall, MaterialChoice trim,
                                        MaterialChoice foundation) {
        if (entry == null || !isSafeStructuralCategory(entry.getCategory())) {
            return entry == null ? null : entry.getBlockState();
        }
        BlockState source = entry.getBlockState();
        if (source == null || source.isAir()) return source;
        Block block = source.getBlock();
        // In the FOUNDATION category every recognized wood or stone block becomes the foundation
        // material, keeping its shape: full blocks become solid, slabs become slabs and stairs
        // become stairs.
        if (entry.getCategory() == BuildBlockEntry.BlockCategory.FOUNDATION) {
            if (WOOD_PLANKS.contains(block) || WOOD_LOGS.contains(block) || WALL_BLOCKS.contains(block)) {
                return copySharedProperties(source, foundation.solid().defaultBlockState());
            }
            if (WOOD_SLABS.contains(block) || STONE_SLABS.contains(block)) {
                return copySharedProperties(source, foundation.slabOrSolid().defaultBlockState());
            }
            if (WOOD_STAIRS.contains(block) || STONE_STAIRS.contains(block)) {
                return copySharedProperties(source, foundation.stairsOrSolid().defaultBlockState());
            }
            return source;
        }

        // Outside foundations, planks and wood slabs and stairs take the wall material, while logs
        // take the trim log.
        if (WOOD_PLANKS.contains(block)) {
            return copySharedProperties(source, wall.solid().defaultBlockState());
        }
        if (WOOD_LOGS.contains(block)) {
            return copySharedProperties(source, trim.logOrSolid().defaultBlockState());
        }
        if (WOOD_SLABS.contains(block)) {
            return copySharedProperties(source, wall.slabOrSolid().defaultBlockState());
        }
        if (WOOD_STAIRS.contains(block)) {
            return copySharedProperties(source, wall.stairsOrSolid().defaultBlockState());
        }
        // This test and the andesite test must come before the WALL_BLOCKS test, which also
        // contains these blocks. With bricks;spruce;stone_bricks, a SOLID cobblestone becomes
        // stone bricks, polished andesite becomes a spruce log, and plain stone becomes bricks.
        if (block == Blocks.COBBLESTONE) {
            return copySharedProperties(source, foundation.solid().defaultBlockState());
        }
        if (block == Blocks.POLISHED_ANDESITE || block == Blocks.ANDESITE) {
            return copySharedProperties(source, trim.logOrSolid().defaultBlockState());
        }
        if (WALL_BLOCKS.contains(block)) {
            return copySharedProperties(source, wall.solid().defaultBlockState());
        }
        // Stone slabs and stairs follow the wall material, so a wood wall turns them into wood
        // slabs and stairs.
        if (STONE_SLABS.contains(block)) {
            return copySharedProperties(source, wall.slabOrSolid().defaultBlockState());
        }
        if (STONE_STAIRS.contains(block)) {
            return copySharedProperties(source, wall.stairsOrSolid().defaultBlockState());
        }
        return source;
    }

    /**
     * The switch names every category without a default, so a new BlockCategory constant will not
     * compile until it is sorted here. A null category counts as not structural.
     */
    private static boolean isSafeStructuralCategory(BuildBlockEntry.BlockCategory category) {
        if (category == null) return false;
        return switch (category) {
            case SOLID, DETAIL, FOUNDATION, ROOF -> true;
            case DOOR, FIRE, DECORATION, TORCH, LEAVES, PLANT, FLUID, MECHANICAL,
                    REDSTONE, RAILS -> false;
        };
    }

    /**
     * Lookup runs in three stages: the normalized id, then the fallback id, then the first entry.
     * For example, TRIM_CHOICES with "cobblestone" misses, and the "oak" fallback is found.
     */
    private static MaterialChoice choiceOrDefault(List<MaterialChoice> choices, String id, String fallback) {
        String normalized = normalize(id, fallback);
        for (MaterialChoice choice : choices) {
            if (choice.id().equals(normalized)) return choice;
        }
        for (MaterialChoice choice : choices) {
            if (choice.id().equals(fallback)) return choice;
        }
        return choices.get(0);
    }

    /**
     * A null or blank id returns the fallback as given. Otherwise the id is lowercased, '-'
     * becomes '_', and the result is trimmed.
     */
    private static String normalize(String id, String fallback) {
        if (id == null || id.isBlank()) return fallback;
        return id.toLowerCase(Locale.ROOT).replace('-', '_').trim();
    }

    /**
     * Builds the translation key that MaterialChoice.label() resolves.
     */
    private static String materialKey(String id) {
        return "iv.ui.blueprint_material_palette.material." + id;
    }

    private static MaterialChoice wood(String id, String labelKey, Block solid, Block log, Block slab,
                                       Block stairs, Block door, Item logItem) {
        return new MaterialChoice(id, labelKey, solid, log, slab, stairs, door, logItem, true);
    }

    /**
     * Stone choices reuse the solid block as their log, so logOrSolid() returns the solid block.
     * They use the oak door, and their raw item is the solid block's item.
     */
    private static MaterialChoice stone(String id, String labelKey, Block solid, Block slab, Block stairs) {
        return new MaterialChoice(id, labelKey, solid, solid, slab, stairs, Blocks.OAK_DOOR, solid.asItem(), false);
    }

    /**
     * Copies each property of the source onto the target whenever the target has that same
     * Property. For example, oak stairs with facing=east and half=top keep both values as brick
     * stairs, while a log's axis is dropped when the target is cobblestone.
     */
    private static BlockState copySharedProperties(BlockState source, BlockState target) {
        BlockState result = target;
        for (Property<?> property : source.getProperties()) {
            result = copyProperty(source, result, property);
        }
        return result;
    }

    /**
     * The unchecked cast binds one type T so that getValue and setValue agree on the value type.
     * It is sound because the value is read from the same Property it is written to.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState source, BlockState target,
                                                                     Property<?> rawProperty) {
        Property<T> property = (Property<T>) rawProperty;
        if (!target.hasProperty(property)) return target;
        return target.setValue(property, source.getValue(property));
    }

    /**
     * One selectable material: the blocks for each shape, a door, the raw log item, and whether it
     * is wood. The wood flag decides logOrSolid.
     */
    public record MaterialChoice(String id, String labelKey, Block solid, Block log, Block slab,
                                 Block stairs, Block door, Item rawLogItem, boolean wood) {
        public Component label() {
            return Component.translatable(labelKey);
        }

        public Block logOrSolid() {
            return wood ? log : solid;
        }

        /**
         * The null fallbacks here and below return the solid block; every entry built through
         * wood() and stone() supplies non-null slab, stairs and door blocks.
         */
        public Block slabOrSolid() {
            return slab != null ? slab : solid;
        }

        public Block stairsOrSolid() {
            return stairs != null ? stairs : solid;
        }

        public Block doorOrOak() {
            return door != null ? door : Blocks.OAK_DOOR;
        }
    }
}
