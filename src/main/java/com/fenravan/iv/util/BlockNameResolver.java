/*
 * Turns free-form block names, typed in any case and with accents, spaces or dashes, into the
 * default BlockState of a registered block, or null when nothing matches. A static alias table
 * maps normalized names to block ids and is filled once, during class initialization, from four
 * sources in order: the block registry's own ids and paths, an optional classpath JSON, an
 * optional JSON file on disk, and a built-in seed list. The two JSON loaders overwrite entries
 * with put, while the registry and seed steps use putIfAbsent. A name is therefore decided by the
 * disk file first, then the classpath file, then the registry, then the seed list. resolve
 * normalizes its input the same way alias keys are normalized, tries the text as a registry id,
 * then consults the table, and never returns air.
 */
package com.fenravan.iv.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves block names (supports several aliases/languages) to a concrete BlockState.
 */
public final class BlockNameResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(BlockNameResolver.class);

    /**
     * Maps normalized names to block ids. It is written only inside the static initializer and
     * only read by resolve afterward. The JVM finishes class initialization before any other
     * thread can use the class, so concurrent resolve calls all see the completed table. An id
     * stored here is not checked against the registry when it is added; resolve checks
     * registration on every lookup.
     */
    private static final Map<String, ResourceLocation> ALIASES = new HashMap<>();
    /**
     * Static fields initialize in textual order, so this and LOGGER must stay above the static
     * block; the loaders it calls would otherwise see null.
     */
    private static final Gson GSON = new Gson();

    static {
        // Start with registry ids (namespace:path) and paths
        BuiltInRegistries.BLOCK.keySet().forEach(rl -> {
            // Registry ids are stored exactly as the registry gives them, without normalize.
            // Because resource locations are lowercase with underscores, they already match what
            // normalize produces for the same text.
            ALIASES.putIfAbsent(rl.toString(), rl);     // "minecraft:stone"
            // When two namespaces share a path, such as a modded block also named "stone",
            // whichever key the registry iterates first keeps the bare path; the later one is
            // reachable only by its full id.
            ALIASES.putIfAbsent(rl.getPath(), rl);      // "stone"
        });

        // Load Resource-JSON (assets/intelligentvillagers/block_aliases.json)
        loadAliasesFromResource("/assets/intelligentvillagers/block_aliases.json");

        // Load Config-JSON (config/intelligentvillagers/block_aliases.json)
        loadAliasesFromConfigFile("config/intelligentvillagers/block_aliases.json");

        // Seed bunch of common variants
        seedCommonAliases();

        // The count covers every key in the table: registry ids, bare paths, JSON aliases and
        // seeded aliases together.
        LOGGER.info("BlockNameResolver initialized with {} aliases", ALIASES.size());
    }

    private BlockNameResolver() {}

    /**
     * Resolve a block by a given name into a BlockState
     * @param raw Name
     * @return BlockState or null
     */
    public static BlockState resolve(String raw) {
        // Null and empty input return null before normalize, which would otherwise throw on null
        // in trim().
        if (raw == null || raw.isEmpty()) return null;

        // Input goes through the same normalize as alias keys, so " Oak Planks " becomes
        // "oak_planks" and matches the key stored for "oak planks".
        String name = normalize(raw);

        // Special case: "air"
        if ("air".equals(name)) return null;

        // direct resource location?
        ResourceLocation rl = parseAsResourceLocation(name);
        // A name without a colon is tried in the minecraft namespace. "Stone" becomes
        // minecraft:stone and returns here. "Cobble" becomes minecraft:cobble; if that is not a
        // registered block, the alias table below maps it to minecraft:cobblestone.
        // "minecraft:air" is registered, but the AIR check skips it.
        if (rl != null && BuiltInRegistries.BLOCK.containsKey(rl)) {
            Block b = BuiltInRegistries.BLOCK.get(rl);
            // The AIR comparison keeps an id that resolves to air from ever producing a state,
            // matching the earlier "air" shortcut for names that reach air another way.
            if (b != null && b != Blocks.AIR) return b.defaultBlockState();
        }

        // Alias table
        ResourceLocation ali = ALIASES.get(name);
        // containsKey is checked again because alias targets from JSON or the seed list are stored
        // unverified; an alias whose block is not registered yields null rather than some fallback
        // block.
        if (ali != null && BuiltInRegistries.BLOCK.containsKey(ali)) {
            Block b = BuiltInRegistries.BLOCK.get(ali);
            // Only the block's default state is returned. Aliases carry no properties, so names
            // such as "oak_door_upper" or "repeater_facing_east" give the same state as the plain
            // block.
            if (b != null && b != Blocks.AIR) return b.defaultBlockState();
        }

        // Fallback: replace spaces/dashes with underscores and try alias
        String relaxed = name.replace(' ', '_').replace('-', '_');
        if (!Objects.equals(relaxed, name)) {
            ali = ALIASES.get(relaxed);
            if (ali != null && BuiltInRegistries.BLOCK.containsKey(ali)) {
                Block b = BuiltInRegistries.BLOCK.get(ali);
                if (b != null && b != Blocks.AIR) return b.defaultBlockState();
            }
        }

        // Reached when neither the direct id nor any alias names a registered, non-air block.
        return null;
    }

    /**
     * Canonical form shared by alias keys and lookup input; any change here changes which stored
     * keys can ever match. Steps: trim, NFD decomposition, removal of combining marks, root-locale
     * lowercasing, NBSP to space, then space and dash to underscore.
     */
    private static String normalize(String s) {
        // trim removes only characters up to U+0020, so a leading or trailing NBSP survives this
        // step and becomes an underscore further down.
        String n = s.trim();
        // Strip diacritics (e.g. umlauts) via NFD decomposition to avoid redundant variants
        n = Normalizer.normalize(n, Normalizer.Form.NFD);
        // After NFD an accented letter is a base letter plus a separate combining mark, e.g. "é"
        // becomes "e" followed by U+0301. Dropping the mark leaves "e", so "Stéin" normalizes to
        // "stein".
        StringBuilder sb = new StringBuilder(n.length());
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            int type = Character.getType(c);
            // Both non-spacing and combining spacing marks are dropped; every other character,
            // including digits, colons and underscores, is kept unchanged.
            if (type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK) sb.append(c);
        }
        // Locale.ROOT makes the result independent of the default locale. For example, "I"
        // lowercases to "i" even where the default locale is Turkish.
        n = sb.toString().toLowerCase(Locale.ROOT);
        // Replace NBSP with normal space
        n = n.replace('\u00A0', ' ');
        // Replace each space and dash with an underscore
        n = n.replace(' ', '_').replace('-', '_');
        // Dashes and spaces are already gone here, so "Glass-Pane" and "glass pane" both end up as
        // "glass_pane".
        return n;
    }

    /**
     * Builds a ResourceLocation from a name or id, returning null instead of throwing. Text
     * without a colon gets the minecraft namespace. Text with a colon is split at the first colon.
     * Callers rely on null meaning "not a usable id".
     */
    private static ResourceLocation parseAsResourceLocation(String name) {
        try {
            if (name.indexOf(':') >= 0) {
                // The limit of 2 keeps any further colons in the path part, so "a:b:c" gives
                // namespace "a" and path "b:c".
                String[] parts = name.split(":", 2);
                // An empty side is rejected. ":stone" gives ["", "stone"], and "stone:" gives
                // ["stone", ""] because the limit stops trailing empties from being dropped; both
                // return null.
                if (parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()) {
                    return ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]);
                }
                return null;
            }
            // Any non-empty text without a colon is attempted as a minecraft path, including names
            // that only exist as aliases; whether it names a block is decided later by the
            // registry lookup.
            return ResourceLocation.fromNamespaceAndPath("minecraft", name);
        } catch (Throwable t) {
            // Anything thrown while building the id, including characters the id format rejects or
            // a NullPointerException from a null argument, collapses to null. A JSON entry with a
            // null value is therefore skipped.
            return null;
        }
    }

    /**
     * Reads a flat JSON object of alias to block id from a path resolved against the working
     * directory. A missing file is silently ignored. Entries use put, so they override the
     * registry and classpath entries already in the table, while the seed list, which runs later
     * with putIfAbsent, cannot override them.
     */
    private static void loadAliasesFromConfigFile(String fsPath) {
        try {
            Path p = Path.of(fsPath);
            if (!Files.exists(p)) return;
            // try-with-resources closes the file even when parsing throws.
            try (BufferedReader br = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                // The whole object is parsed before any entry is added, so malformed JSON adds
                // nothing from this file; the exception goes to the catch below.
                Map<String, String> map = GSON.fromJson(br, type);
                // Gson returns null for empty input, so an empty file is skipped without the info
                // log.
                if (map != null) {
                    for (Map.Entry<String,String> e : map.entrySet()) {
                        // Only keys are normalized. When two keys normalize to the same alias,
                        // such as "Oak Door" and "oak-door", the one iterated later overwrites the
                        // earlier one.
                        String alias = normalize(e.getKey());
                        String id = e.getValue();
                        // The value is parsed as written, without normalize, so an id that the id
                        // format rejects or that is not a string is dropped without a message.
                        ResourceLocation rl = parseAsResourceLocation(id);
                        if (rl != null) ALIASES.put(alias, rl);
                    }
                    // The logged count is the number of entries in the file, including those
                    // skipped because their id did not parse.
                    LOGGER.info("Loaded {} block aliases from file {}", map.size(), fsPath);
                }
            }
        } catch (Exception ex) {
            // Read and parse failures are logged and swallowed, so a bad file never stops class
            // initialization; aliases from the other sources still load.
            LOGGER.warn("Failed to load block aliases from {}: {}", fsPath, ex.toString());
        }
    }

    /**
     * Same parsing and put semantics as the disk loader, but reads from the classpath. The leading
     * slash makes the path absolute rather than relative to this class's package. Because it runs
     * first, the disk file can override any of its entries.
     */
    private static void loadAliasesFromResource(String resourcePath) {
        try {
            InputStream in = BlockNameResolver.class.getResourceAsStream(resourcePath);
            // A missing resource is ignored without logging.
            if (in == null) return;
            // Wrapping the stream in the reader inside try-with-resources also closes the stream
            // itself.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> map = GSON.fromJson(br, type);
                if (map != null) {
                    for (Map.Entry<String,String> e : map.entrySet()) {
                        String alias = normalize(e.getKey());
                        String id = e.getValue();
                        ResourceLocation rl = parseAsResourceLocation(id);
                        // put replaces a registry id or bare path that normalizes to the same key,
                        // so this file can redirect a name like "glass" to another block.
                        if (rl != null) ALIASES.put(alias, rl);
                    }
                    LOGGER.info("Loaded {} block aliases from {}", map.size(), resourcePath);
                }
            }
        } catch (Exception ex) {
            // Failures are logged and swallowed so the remaining sources still load.
            LOGGER.warn("Failed to load block aliases from {}: {}", resourcePath, ex.toString());
        }
    }

    /**
     * Adds built-in aliases through addAlias, which only fills keys not already taken. Any name
     * already present from the registry or either JSON file keeps its earlier target, so these
     * entries matter only for names no earlier source defined. Order within this method also
     * matters: for two aliases that normalize to the same key, the first one listed wins.
     */
    private static void seedCommonAliases() {
        // Vanilla common building blocks
        addAlias("stone", "minecraft:stone");
        // Short or singular variants point at the plural registry id, e.g. "stone_brick" resolves
        // to minecraft:stone_bricks.
        addAlias("stone_block", "minecraft:stone");
        addAlias("cobblestone", "minecraft:cobblestone");
        addAlias("cobble", "minecraft:cobblestone");
        addAlias("stone_bricks", "minecraft:stone_bricks");
        addAlias("stone_brick", "minecraft:stone_bricks");
        addAlias("mossy_stone_bricks", "minecraft:mossy_stone_bricks");
        // Abbreviated forms drop the "stone" part of the id; they resolve only through this table,
        // since they are not registry paths.
        addAlias("mossy_brick", "minecraft:mossy_stone_bricks");
        addAlias("cracked_stone_bricks", "minecraft:cracked_stone_bricks");
        addAlias("cracked_brick", "minecraft:cracked_stone_bricks");
        addAlias("chiseled_stone_bricks", "minecraft:chiseled_stone_bricks");
        addAlias("chiseled_brick", "minecraft:chiseled_stone_bricks");
        addAlias("smooth_stone", "minecraft:smooth_stone");
        addAlias("polished_andesite", "minecraft:polished_andesite");
        addAlias("polished_diorite", "minecraft:polished_diorite");
        addAlias("polished_granite", "minecraft:polished_granite");

        // Wood variants
        addAlias("oak_planks", "minecraft:oak_planks");
        addAlias("oak_plank", "minecraft:oak_planks");
        addAlias("birch_planks", "minecraft:birch_planks");
        addAlias("birch_plank", "minecraft:birch_planks");
        addAlias("spruce_planks", "minecraft:spruce_planks");
        addAlias("spruce_plank", "minecraft:spruce_planks");
        addAlias("jungle_planks", "minecraft:jungle_planks");
        addAlias("jungle_plank", "minecraft:jungle_planks");
        addAlias("acacia_planks", "minecraft:acacia_planks");
        addAlias("acacia_plank", "minecraft:acacia_planks");
        addAlias("dark_oak_planks", "minecraft:dark_oak_planks");
        // A bare wood name with no block suffix resolves to that wood's planks.
        addAlias("dark_oak", "minecraft:dark_oak_planks");
        addAlias("crimson_planks", "minecraft:crimson_planks");
        addAlias("crimson", "minecraft:crimson_planks");
        addAlias("warped_planks", "minecraft:warped_planks");
        addAlias("warped", "minecraft:warped_planks");
        addAlias("mangrove_planks", "minecraft:mangrove_planks");
        addAlias("cherry_planks", "minecraft:cherry_planks");
        addAlias("bamboo_planks", "minecraft:bamboo_planks");

        // Logs
        addAlias("oak_log", "minecraft:oak_log");
        addAlias("birch_log", "minecraft:birch_log");
        addAlias("spruce_log", "minecraft:spruce_log");
        addAlias("jungle_log", "minecraft:jungle_log");
        addAlias("acacia_log", "minecraft:acacia_log");
        addAlias("dark_oak_log", "minecraft:dark_oak_log");
        addAlias("crimson_stem", "minecraft:crimson_stem");
        addAlias("warped_stem", "minecraft:warped_stem");
        addAlias("mangrove_log", "minecraft:mangrove_log");
        addAlias("cherry_log", "minecraft:cherry_log");
        addAlias("bamboo_block", "minecraft:bamboo_block");

        // Glass
        addAlias("glass", "minecraft:glass");
        addAlias("glass_pane", "minecraft:glass_pane");
        addAlias("glass_panel", "minecraft:glass_pane");
        addAlias("tinted_glass", "minecraft:tinted_glass");
        // Stained glass common
        addAlias("white_stained_glass", "minecraft:white_stained_glass");
        addAlias("orange_stained_glass", "minecraft:orange_stained_glass");
        addAlias("magenta_stained_glass", "minecraft:magenta_stained_glass");
        addAlias("light_blue_stained_glass", "minecraft:light_blue_stained_glass");
        addAlias("yellow_stained_glass", "minecraft:yellow_stained_glass");
        addAlias("lime_stained_glass", "minecraft:lime_stained_glass");
        addAlias("pink_stained_glass", "minecraft:pink_stained_glass");
        addAlias("gray_stained_glass", "minecraft:gray_stained_glass");
        addAlias("light_gray_stained_glass", "minecraft:light_gray_stained_glass");
        addAlias("cyan_stained_glass", "minecraft:cyan_stained_glass");
        addAlias("purple_stained_glass", "minecraft:purple_stained_glass");
        addAlias("blue_stained_glass", "minecraft:blue_stained_glass");
        addAlias("brown_stained_glass", "minecraft:brown_stained_glass");
        addAlias("green_stained_glass", "minecraft:green_stained_glass");
        addAlias("red_stained_glass", "minecraft:red_stained_glass");
        addAlias("black_stained_glass", "minecraft:black_stained_glass");

        // Doors / gates / fences / trapdoors
        addAlias("oak_door", "minecraft:oak_door");
        // Part names of a two-block door all map to the door id; resolve still returns the default
        // state, so the half is not carried over.
        addAlias("oak_door_bottom", "minecraft:oak_door");
        addAlias("oak_door_lower", "minecraft:oak_door");
        addAlias("oak_door_top", "minecraft:oak_door");
        addAlias("oak_door_upper", "minecraft:oak_door");
        addAlias("birch_door", "minecraft:birch_door");
        addAlias("spruce_door", "minecraft:spruce_door");
        addAlias("jungle_door", "minecraft:jungle_door");
        addAlias("acacia_door", "minecraft:acacia_door");
        addAlias("dark_oak_door", "minecraft:dark_oak_door");
        addAlias("crimson_door", "minecraft:crimson_door");
        addAlias("warped_door", "minecraft:warped_door");
        addAlias("mangrove_door", "minecraft:mangrove_door");
        addAlias("cherry_door", "minecraft:cherry_door");
        addAlias("bamboo_door", "minecraft:bamboo_door");
        addAlias("iron_door", "minecraft:iron_door");
        addAlias("oak_fence", "minecraft:oak_fence");
        addAlias("fence", "minecraft:oak_fence");
        addAlias("oak_fence_gate", "minecraft:oak_fence_gate");
        addAlias("fence_gate", "minecraft:oak_fence_gate");
        addAlias("oak_trapdoor", "minecraft:oak_trapdoor");
        addAlias("iron_trapdoor", "minecraft:iron_trapdoor");

        // Light sources
        addAlias("torch", "minecraft:torch");
        addAlias("wall_torch", "minecraft:wall_torch");
        addAlias("soul_torch", "minecraft:soul_torch");
        addAlias("lantern", "minecraft:lantern");
        addAlias("soul_lantern", "minecraft:soul_lantern");
        addAlias("redstone_lamp", "minecraft:redstone_lamp");
        addAlias("glowstone", "minecraft:glowstone");
        addAlias("sea_lantern", "minecraft:sea_lantern");
        addAlias("shroomlight", "minecraft:shroomlight");
        addAlias("end_rod", "minecraft:end_rod");
        addAlias("campfire", "minecraft:campfire");
        addAlias("soul_campfire", "minecraft:soul_campfire");
        addAlias("candle", "minecraft:candle");
        addAlias("white_candle", "minecraft:white_candle");
        // Pumpkin as light source
        addAlias("jack_o_lantern", "minecraft:jack_o_lantern");
        addAlias("pumpkin_lantern", "minecraft:jack_o_lantern");

        // Redstone
        addAlias("redstone_wire", "minecraft:redstone_wire");
        addAlias("redstone_dust", "minecraft:redstone_wire");
        addAlias("dust", "minecraft:redstone_wire");
        addAlias("redstone_torch", "minecraft:redstone_torch");
        addAlias("redstone_torch_on", "minecraft:redstone_torch");
        addAlias("redstone_wall_torch", "minecraft:redstone_wall_torch");
        addAlias("repeater", "minecraft:repeater");
        // Facing variants map to the plain repeater; the direction in the name is not applied to
        // the returned state.
        addAlias("repeater_facing_east", "minecraft:repeater");
        addAlias("repeater_facing_north", "minecraft:repeater");
        addAlias("repeater_facing_south", "minecraft:repeater");
        addAlias("repeater_facing_west", "minecraft:repeater");
        addAlias("comparator", "minecraft:comparator");
        addAlias("lever", "minecraft:lever");
        addAlias("stone_button", "minecraft:stone_button");
        addAlias("oak_button", "minecraft:oak_button");
        addAlias("stone_pressure_plate", "minecraft:stone_pressure_plate");
        addAlias("oak_pressure_plate", "minecraft:oak_pressure_plate");
        addAlias("heavy_weighted_pressure_plate", "minecraft:heavy_weighted_pressure_plate");
        addAlias("light_weighted_pressure_plate", "minecraft:light_weighted_pressure_plate");
        addAlias("tripwire", "minecraft:tripwire");
        addAlias("tripwire_hook", "minecraft:tripwire_hook");
        addAlias("observer", "minecraft:observer");
        addAlias("target", "minecraft:target");
        addAlias("lightning_rod", "minecraft:lightning_rod");
        addAlias("sculk_sensor", "minecraft:sculk_sensor");
        addAlias("calibrated_sculk_sensor", "minecraft:calibrated_sculk_sensor");

        // Mechanics / Containers / Workstations
        addAlias("piston", "minecraft:piston");
        addAlias("sticky_piston", "minecraft:sticky_piston");
        addAlias("hopper", "minecraft:hopper");
        addAlias("dispenser", "minecraft:dispenser");
        addAlias("dropper", "minecraft:dropper");
        addAlias("note_block", "minecraft:note_block");
        addAlias("jukebox", "minecraft:jukebox");
        addAlias("lectern", "minecraft:lectern");
        addAlias("brewing_stand", "minecraft:brewing_stand");
        addAlias("cauldron", "minecraft:cauldron");
        addAlias("water_cauldron", "minecraft:water_cauldron");
        addAlias("lava_cauldron", "minecraft:lava_cauldron");
        addAlias("powder_snow_cauldron", "minecraft:powder_snow_cauldron");
        addAlias("composter", "minecraft:composter");
        addAlias("barrel", "minecraft:barrel");
        addAlias("smoker", "minecraft:smoker");
        addAlias("blast_furnace", "minecraft:blast_furnace");
        addAlias("grindstone", "minecraft:grindstone");
        addAlias("stonecutter", "minecraft:stonecutter");
        addAlias("loom", "minecraft:loom");
        addAlias("cartography_table", "minecraft:cartography_table");
        addAlias("smithing_table", "minecraft:smithing_table");
        addAlias("fletching_table", "minecraft:fletching_table");
        addAlias("bell", "minecraft:bell");
        addAlias("beacon", "minecraft:beacon");
        addAlias("conduit", "minecraft:conduit");
        addAlias("anvil", "minecraft:anvil");
        addAlias("chipped_anvil", "minecraft:chipped_anvil");
        addAlias("damaged_anvil", "minecraft:damaged_anvil");
        addAlias("rail", "minecraft:rail");
        addAlias("powered_rail", "minecraft:powered_rail");
        addAlias("detector_rail", "minecraft:detector_rail");
        addAlias("activator_rail", "minecraft:activator_rail");

        // Fluids
        addAlias("water", "minecraft:water");
        addAlias("lava", "minecraft:lava");
        addAlias("flowing_water", "minecraft:flowing_water");
        addAlias("flowing_lava", "minecraft:flowing_lava");

        // Plants / decorative
        addAlias("grass", "minecraft:grass");
        addAlias("tall_grass", "minecraft:tall_grass");
        addAlias("fern", "minecraft:fern");
        addAlias("large_fern", "minecraft:large_fern");
        addAlias("dead_bush", "minecraft:dead_bush");
        addAlias("dandelion", "minecraft:dandelion");
        addAlias("poppy", "minecraft:poppy");
        addAlias("blue_orchid", "minecraft:blue_orchid");
        addAlias("allium", "minecraft:allium");
        addAlias("azure_bluet", "minecraft:azure_bluet");
        addAlias("red_tulip", "minecraft:red_tulip");
        addAlias("orange_tulip", "minecraft:orange_tulip");
        addAlias("white_tulip", "minecraft:white_tulip");
        addAlias("pink_tulip", "minecraft:pink_tulip");
        addAlias("oxeye_daisy", "minecraft:oxeye_daisy");
        addAlias("cornflower", "minecraft:cornflower");
        addAlias("lily_of_the_valley", "minecraft:lily_of_the_valley");
        addAlias("wither_rose", "minecraft:wither_rose");
        addAlias("sunflower", "minecraft:sunflower");
        addAlias("lilac", "minecraft:lilac");
        addAlias("rose_bush", "minecraft:rose_bush");
        addAlias("peony", "minecraft:peony");
        addAlias("oak_sapling", "minecraft:oak_sapling");
        addAlias("birch_sapling", "minecraft:birch_sapling");
        addAlias("spruce_sapling", "minecraft:spruce_sapling");
        addAlias("jungle_sapling", "minecraft:jungle_sapling");
        addAlias("acacia_sapling", "minecraft:acacia_sapling");
        addAlias("dark_oak_sapling", "minecraft:dark_oak_sapling");
        addAlias("cherry_sapling", "minecraft:cherry_sapling");
        addAlias("mangrove_propagule", "minecraft:mangrove_propagule");
        addAlias("bamboo", "minecraft:bamboo");
        addAlias("bamboo_sapling", "minecraft:bamboo_sapling");
        addAlias("sugar_cane", "minecraft:sugar_cane");
        addAlias("cactus", "minecraft:cactus");
        addAlias("wheat", "minecraft:wheat"); // actually crop, but sometimes used
        addAlias("carrots", "minecraft:carrots");
        addAlias("potatoes", "minecraft:potatoes");
        addAlias("beetroots", "minecraft:beetroots");
        addAlias("melon", "minecraft:melon");
        addAlias("pumpkin", "minecraft:pumpkin");
        addAlias("carved_pumpkin", "minecraft:carved_pumpkin");
        addAlias("sweet_berry_bush", "minecraft:sweet_berry_bush");
        addAlias("brown_mushroom", "minecraft:brown_mushroom");
        addAlias("red_mushroom", "minecraft:red_mushroom");
        addAlias("crimson_fungus", "minecraft:crimson_fungus");
        addAlias("warped_fungus", "minecraft:warped_fungus");
        addAlias("crimson_roots", "minecraft:crimson_roots");
        addAlias("warped_roots", "minecraft:warped_roots");
        addAlias("nether_wart", "minecraft:nether_wart");
        addAlias("vine", "minecraft:vine");
        addAlias("glow_lichen", "minecraft:glow_lichen");
        addAlias("hanging_roots", "minecraft:hanging_roots");
        addAlias("big_dripleaf", "minecraft:big_dripleaf");
        addAlias("small_dripleaf", "minecraft:small_dripleaf");
        addAlias("spore_blossom", "minecraft:spore_blossom");
        addAlias("azalea", "minecraft:azalea");
        addAlias("flowering_azalea", "minecraft:flowering_azalea");
        addAlias("oak_leaves", "minecraft:oak_leaves");
        addAlias("birch_leaves", "minecraft:birch_leaves");
        addAlias("spruce_leaves", "minecraft:spruce_leaves");
        addAlias("jungle_leaves", "minecraft:jungle_leaves");
        addAlias("acacia_leaves", "minecraft:acacia_leaves");
        addAlias("dark_oak_leaves", "minecraft:dark_oak_leaves");
        addAlias("cherry_leaves", "minecraft:cherry_leaves");
        addAlias("mangrove_leaves", "minecraft:mangrove_leaves");
        addAlias("azalea_leaves", "minecraft:azalea_leaves");
        addAlias("flowering_azalea_leaves", "minecraft:flowering_azalea_leaves");

        // Decor / containers / utility
        addAlias("flower_pot", "minecraft:flower_pot");
        addAlias("potted_oak_sapling", "minecraft:potted_oak_sapling");
        addAlias("potted_dandelion", "minecraft:potted_dandelion");
        addAlias("potted_poppy", "minecraft:potted_poppy");
        addAlias("painting", "minecraft:painting");
        addAlias("item_frame", "minecraft:item_frame");
        addAlias("glow_item_frame", "minecraft:glow_item_frame");
        addAlias("armor_stand", "minecraft:armor_stand");
        // Uncolored names of dyed block families resolve to the white variant, the same pattern
        // used below for carpet, concrete, wool and bed.
        addAlias("banner", "minecraft:white_banner");
        addAlias("white_banner", "minecraft:white_banner");
        addAlias("wall_banner", "minecraft:white_wall_banner");
        addAlias("skeleton_skull", "minecraft:skeleton_skull");
        addAlias("wither_skeleton_skull", "minecraft:wither_skeleton_skull");
        addAlias("zombie_head", "minecraft:zombie_head");
        addAlias("player_head", "minecraft:player_head");
        addAlias("creeper_head", "minecraft:creeper_head");
        addAlias("dragon_head", "minecraft:dragon_head");
        addAlias("piglin_head", "minecraft:piglin_head");
        addAlias("decorated_pot", "minecraft:decorated_pot");
        addAlias("end_crystal", "minecraft:end_crystal");

        // Stairs / slabs / walls
        addAlias("oak_stairs", "minecraft:oak_stairs");
        addAlias("stone_stairs", "minecraft:stone_stairs");
        addAlias("brick_stairs", "minecraft:brick_stairs");
        addAlias("stone_brick_stairs", "minecraft:stone_brick_stairs");
        addAlias("nether_brick_stairs", "minecraft:nether_brick_stairs");
        addAlias("sandstone_stairs", "minecraft:sandstone_stairs");
        addAlias("spruce_stairs", "minecraft:spruce_stairs");
        addAlias("birch_stairs", "minecraft:birch_stairs");
        addAlias("jungle_stairs", "minecraft:jungle_stairs");
        addAlias("quartz_stairs", "minecraft:quartz_stairs");
        addAlias("acacia_stairs", "minecraft:acacia_stairs");
        addAlias("dark_oak_stairs", "minecraft:dark_oak_stairs");
        addAlias("prismarine_stairs", "minecraft:prismarine_stairs");
        addAlias("cobblestone_stairs", "minecraft:cobblestone_stairs");
        addAlias("crimson_stairs", "minecraft:crimson_stairs");
        addAlias("warped_stairs", "minecraft:warped_stairs");
        addAlias("blackstone_stairs", "minecraft:blackstone_stairs");
        addAlias("polished_blackstone_stairs", "minecraft:polished_blackstone_stairs");
        addAlias("polished_blackstone_brick_stairs", "minecraft:polished_blackstone_brick_stairs");
        addAlias("oak_slab", "minecraft:oak_slab");
        addAlias("stone_slab", "minecraft:stone_slab");
        addAlias("smooth_stone_slab", "minecraft:smooth_stone_slab");
        addAlias("stone_brick_slab", "minecraft:stone_brick_slab");
        addAlias("brick_slab", "minecraft:brick_slab");
        addAlias("nether_brick_slab", "minecraft:nether_brick_slab");
        addAlias("quartz_slab", "minecraft:quartz_slab");
        addAlias("sandstone_slab", "minecraft:sandstone_slab");
        addAlias("spruce_slab", "minecraft:spruce_slab");
        addAlias("birch_slab", "minecraft:birch_slab");
        addAlias("jungle_slab", "minecraft:jungle_slab");
        addAlias("acacia_slab", "minecraft:acacia_slab");
        addAlias("dark_oak_slab", "minecraft:dark_oak_slab");
        addAlias("crimson_slab", "minecraft:crimson_slab");
        addAlias("warped_slab", "minecraft:warped_slab");
        addAlias("blackstone_slab", "minecraft:blackstone_slab");
        addAlias("polished_blackstone_slab", "minecraft:polished_blackstone_slab");
        addAlias("polished_blackstone_brick_slab", "minecraft:polished_blackstone_brick_slab");
        addAlias("cobblestone_wall", "minecraft:cobblestone_wall");
        addAlias("mossy_cobblestone_wall", "minecraft:mossy_cobblestone_wall");
        addAlias("stone_brick_wall", "minecraft:stone_brick_wall");
        addAlias("mossy_stone_brick_wall", "minecraft:mossy_stone_brick_wall");
        addAlias("brick_wall", "minecraft:brick_wall");
        addAlias("nether_brick_wall", "minecraft:nether_brick_wall");
        addAlias("red_nether_brick_wall", "minecraft:red_nether_brick_wall");
        addAlias("sandstone_wall", "minecraft:sandstone_wall");
        addAlias("red_sandstone_wall", "minecraft:red_sandstone_wall");
        addAlias("granite_wall", "minecraft:granite_wall");
        addAlias("diorite_wall", "minecraft:diorite_wall");
        addAlias("andesite_wall", "minecraft:andesite_wall");
        addAlias("blackstone_wall", "minecraft:blackstone_wall");
        addAlias("polished_blackstone_wall", "minecraft:polished_blackstone_wall");
        addAlias("polished_blackstone_brick_wall", "minecraft:polished_blackstone_brick_wall");

        // Containers / storage
        addAlias("chest", "minecraft:chest");
        addAlias("trapped_chest", "minecraft:trapped_chest");
        addAlias("ender_chest", "minecraft:ender_chest");
        addAlias("shulker_box", "minecraft:shulker_box");
        addAlias("white_shulker_box", "minecraft:white_shulker_box");
        addAlias("orange_shulker_box", "minecraft:orange_shulker_box");
        addAlias("magenta_shulker_box", "minecraft:magenta_shulker_box");
        addAlias("light_blue_shulker_box", "minecraft:light_blue_shulker_box");
        addAlias("yellow_shulker_box", "minecraft:yellow_shulker_box");
        addAlias("lime_shulker_box", "minecraft:lime_shulker_box");
        addAlias("pink_shulker_box", "minecraft:pink_shulker_box");
        addAlias("gray_shulker_box", "minecraft:gray_shulker_box");
        addAlias("light_gray_shulker_box", "minecraft:light_gray_shulker_box");
        addAlias("cyan_shulker_box", "minecraft:cyan_shulker_box");
        addAlias("purple_shulker_box", "minecraft:purple_shulker_box");
        addAlias("blue_shulker_box", "minecraft:blue_shulker_box");
        addAlias("brown_shulker_box", "minecraft:brown_shulker_box");
        addAlias("green_shulker_box", "minecraft:green_shulker_box");
        addAlias("red_shulker_box", "minecraft:red_shulker_box");
        addAlias("black_shulker_box", "minecraft:black_shulker_box");

        // Utility / nature
        addAlias("dirt", "minecraft:dirt");
        addAlias("grass_block", "minecraft:grass_block");
        addAlias("sand", "minecraft:sand");
        addAlias("red_sand", "minecraft:red_sand");
        addAlias("gravel", "minecraft:gravel");
        addAlias("bedrock", "minecraft:bedrock");
        addAlias("obsidian", "minecraft:obsidian");
        addAlias("crying_obsidian", "minecraft:crying_obsidian");
        addAlias("furnace", "minecraft:furnace");
        addAlias("crafting_table", "minecraft:crafting_table");
        addAlias("workbench", "minecraft:crafting_table");
        addAlias("bookshelf", "minecraft:bookshelf");
        addAlias("enchanting_table", "minecraft:enchanting_table");
        addAlias("enchantment_table", "minecraft:enchanting_table");
        addAlias("ladder", "minecraft:ladder");
        addAlias("scaffolding", "minecraft:scaffolding");
        addAlias("chain", "minecraft:chain");
        addAlias("iron_bars", "minecraft:iron_bars");
        addAlias("carpet", "minecraft:white_carpet");
        addAlias("white_carpet", "minecraft:white_carpet");
        addAlias("snow", "minecraft:snow");
        addAlias("snow_block", "minecraft:snow_block");
        addAlias("ice", "minecraft:ice");
        addAlias("packed_ice", "minecraft:packed_ice");
        addAlias("blue_ice", "minecraft:blue_ice");
        addAlias("fire", "minecraft:fire");
        addAlias("soul_fire", "minecraft:soul_fire");
        addAlias("netherrack", "minecraft:netherrack");
        addAlias("soul_sand", "minecraft:soul_sand");
        addAlias("soul_soil", "minecraft:soul_soil");
        addAlias("basalt", "minecraft:basalt");
        addAlias("smooth_basalt", "minecraft:smooth_basalt");
        addAlias("blackstone", "minecraft:blackstone");
        addAlias("gilded_blackstone", "minecraft:gilded_blackstone");
        addAlias("end_stone", "minecraft:end_stone");
        addAlias("purpur_block", "minecraft:purpur_block");
        addAlias("purpur_pillar", "minecraft:purpur_pillar");

        // Decorative & colors
        addAlias("terracotta", "minecraft:terracotta");
        addAlias("white_terracotta", "minecraft:white_terracotta");
        addAlias("concrete", "minecraft:white_concrete");
        addAlias("white_concrete", "minecraft:white_concrete");
        addAlias("concrete_powder", "minecraft:white_concrete_powder");
        addAlias("white_concrete_powder", "minecraft:white_concrete_powder");
        addAlias("glazed_terracotta", "minecraft:white_glazed_terracotta");
        addAlias("white_glazed_terracotta", "minecraft:white_glazed_terracotta");
        addAlias("wool", "minecraft:white_wool");
        addAlias("white_wool", "minecraft:white_wool");
        addAlias("bed", "minecraft:white_bed");
        addAlias("white_bed", "minecraft:white_bed");

        // Common alt spellings / German
        addAlias("eichenbretter", "minecraft:oak_planks");
        // Keys here are stored through normalize, so input such as "Eichenholzbretter" matches
        // "eichenholzbretter" regardless of case.
        addAlias("eichenholzbretter", "minecraft:oak_planks");
        addAlias("stein", "minecraft:stone");
        addAlias("pflasterstein", "minecraft:cobblestone");
        addAlias("glas", "minecraft:glass");
        addAlias("eichentuer", "minecraft:oak_door");
        addAlias("eichenstufe", "minecraft:oak_slab");
        addAlias("eichentreppe", "minecraft:oak_stairs");
        addAlias("eichenstamm", "minecraft:oak_log");
        addAlias("fackel", "minecraft:torch");
        addAlias("laterne", "minecraft:lantern");
        // "redstone" maps to the wire block, so a request for redstone places dust rather than a
        // block of redstone.
        addAlias("redstone", "minecraft:redstone_wire");
        addAlias("hebel", "minecraft:lever");
        addAlias("knopf", "minecraft:stone_button");
        addAlias("kolben", "minecraft:piston");
        addAlias("trichter", "minecraft:hopper");
        addAlias("werfer", "minecraft:dispenser");
        addAlias("dropper", "minecraft:dropper");
        addAlias("truhe", "minecraft:chest");
        addAlias("ofen", "minecraft:furnace");
        addAlias("werkbank", "minecraft:crafting_table");
        addAlias("blumentopf", "minecraft:flower_pot");
        addAlias("topf", "minecraft:flower_pot");
        addAlias("schiene", "minecraft:rail");
        addAlias("wasser", "minecraft:water");
        addAlias("lava", "minecraft:lava");
        addAlias("feuer", "minecraft:fire");
        addAlias("laub", "minecraft:oak_leaves");
        addAlias("gras", "minecraft:grass");
        addAlias("blume", "minecraft:dandelion");
        addAlias("zaun", "minecraft:oak_fence");
        addAlias("tor", "minecraft:oak_fence_gate");
        addAlias("leiter", "minecraft:ladder");
        addAlias("kette", "minecraft:chain");
        addAlias("teppich", "minecraft:white_carpet");
        addAlias("schnee", "minecraft:snow");
        addAlias("eis", "minecraft:ice");
        addAlias("wolle", "minecraft:white_wool");
        addAlias("bett", "minecraft:white_bed");

        // Common alternate names with spaces
        addAlias("oak planks", "minecraft:oak_planks");
        // normalize stores these with underscores, so "cobble stone" becomes the key
        // "cobble_stone", which matches input typed as "Cobble Stone" or "cobble-stone".
        addAlias("cobble stone", "minecraft:cobblestone");
        addAlias("glass pane", "minecraft:glass_pane");

        // --- Metals (blocks) ---
        addAlias("iron block", "minecraft:iron_block");
        addAlias("copper block", "minecraft:copper_block");
        addAlias("gold block", "minecraft:gold_block");
        addAlias("diamond block", "minecraft:diamond_block");
        addAlias("emerald block", "minecraft:emerald_block");
        addAlias("netherite block", "minecraft:netherite_block");

        // --- Flower pots ---
        addAlias("flower pot", "minecraft:flower_pot");
        // Short German and English forms for the flower pot; either resolves to the empty pot, not
        // a potted plant.
        addAlias("pot", "minecraft:flower_pot");
    }


    /**
     * Normalizes the alias and inserts it only if the key is free, so the seed list cannot
     * overwrite registry or JSON entries. An id that does not parse is dropped without a message.
     */
    private static void addAlias(String alias, String id) {
        ResourceLocation rl = parseAsResourceLocation(id);
        if (rl != null) ALIASES.putIfAbsent(normalize(alias), rl);
    }
}
