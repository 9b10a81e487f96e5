/*
 * Holds one immutable set of online-survival lock rules: on/off flags, two clamped limits and
 * lowercase id sets, plus the checks that apply them. A process-wide current policy starts as the
 * built-in defaults and is swapped whole by replace, so readers always see one complete snapshot.
 * fromJson builds a policy key by key, and any key that is missing or unreadable keeps its
 * default. The query methods turn an item stack, block, entity id, command line or namespace into
 * a yes/no answer by looking up registry ids in the sets, gated by the matching flags.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;

public final class OnlineSurvivalLockPolicyV35 {
    /**
     * Volatile so a policy installed by replace on one thread is seen whole by readers on other
     * threads. It is set to defaults() at class load, so current() never returns null.
     */
    private static volatile OnlineSurvivalLockPolicyV35 CURRENT = defaults();

    public final boolean enabled;
    public final boolean forceSurvivalMode;
    public final boolean blockCreativeSpectator;
    public final boolean blockSpawnEggUse;
    public final boolean blockSpawnEggPossession;
    public final boolean blockForbiddenItems;
    public final boolean blockForbiddenBlocks;
    public final boolean blockForbiddenEntitySpawns;
    public final boolean blockExternalModItems;
    public final boolean blockExternalModBlocks;
    public final boolean blockExternalModEntities;
    public final boolean requireCleanRegistry;
    public final boolean strictRegistryMode;
    public final boolean blockHighRiskCommands;
    public final boolean strictCommandWhitelist;
    public final boolean blockCommandBlocks;
    public final boolean blockContainerInjection;
    public final boolean scanEnderChest;
    public final boolean allowPlayerBypass;
    public final boolean auditOnly;
    public final int inventoryScanIntervalTicks;
    public final int maxForbiddenRemovalsPerScan;
    /**
     * Namespaces treated as built in. They are consulted by the three external-mod checks and by
     * isNamespaceAllowed.
     */
    public final Set<String> allowedNamespaces;
    public final Set<String> allowedItemIds;
    public final Set<String> allowedBlockIds;
    public final Set<String> allowedEntityIds;
    public final Set<String> forbiddenItemIds;
    public final Set<String> forbiddenBlockIds;
    public final Set<String> forbiddenEntityIds;
    public final Set<String> forbiddenCommandPrefixes;
    public final Set<String> allowedCommandPrefixes;
    public final Set<String> forbiddenItemPathContains;
    public final Set<String> forbiddenEntityPathContains;

    /**
     * The arguments are positional and many share a type, so defaults and fromJson must pass them
     * in exactly this order. Every set argument must be non-null, because readOnly iterates it.
     */
    private OnlineSurvivalLockPolicyV35(boolean enabled, boolean forceSurvivalMode, boolean blockCreativeSpectator, boolean blockSpawnEggUse, boolean blockSpawnEggPossession,
                                        boolean blockForbiddenItems, boolean blockForbiddenBlocks, boolean blockForbiddenEntitySpawns,
                                        boolean blockExternalModItems, boolean blockExternalModBlocks, boolean blockExternalModEntities,
                                        boolean requireCleanRegistry, boolean strictRegistryMode, boolean blockHighRiskCommands,
                                        boolean strictCommandWhitelist, boolean blockCommandBlocks, boolean blockContainerInjection,
                                        boolean scanEnderChest, boolean allowPlayerBypass, boolean auditOnly,
                                        int inventoryScanIntervalTicks, int maxForbiddenRemovalsPerScan,
                                        Set<String> allowedNamespaces, Set<String> allowedItemIds, Set<String> allowedBlockIds,
                                        Set<String> allowedEntityIds, Set<String> forbiddenItemIds, Set<String> forbiddenBlockIds,
                                        Set<String> forbiddenEntityIds, Set<String> forbiddenCommandPrefixes,
                                        Set<String> allowedCommandPrefixes, Set<String> forbiddenItemPathContains,
                                        Set<String> forbiddenEntityPathContains) {
        this.enabled = enabled;
        this.forceSurvivalMode = forceSurvivalMode;
        this.blockCreativeSpectator = blockCreativeSpectator;
        this.blockSpawnEggUse = blockSpawnEggUse;
        this.blockSpawnEggPossession = blockSpawnEggPossession;
        this.blockForbiddenItems = blockForbiddenItems;
        this.blockForbiddenBlocks = blockForbiddenBlocks;
        this.blockForbiddenEntitySpawns = blockForbiddenEntitySpawns;
        this.blockExternalModItems = blockExternalModItems;
        this.blockExternalModBlocks = blockExternalModBlocks;
        this.blockExternalModEntities = blockExternalModEntities;
        this.requireCleanRegistry = requireCleanRegistry;
        this.strictRegistryMode = strictRegistryMode;
        this.blockHighRiskCommands = blockHighRiskCommands;
        this.strictCommandWhitelist = strictCommandWhitelist;
        this.blockCommandBlocks = blockCommandBlocks;
        this.blockContainerInjection = blockContainerInjection;
        this.scanEnderChest = scanEnderChest;
        this.allowPlayerBypass = allowPlayerBypass;
        this.auditOnly = auditOnly;
        // Clamps the scan interval to at least 20 ticks and the removal cap to at least 1. For
        // example, a configured interval of 5 becomes 20 and a cap of 0 becomes 1.
        this.inventoryScanIntervalTicks = Math.max(20, inventoryScanIntervalTicks);
        this.maxForbiddenRemovalsPerScan = Math.max(1, maxForbiddenRemovalsPerScan);
        // Each set is copied through readOnly, so later changes to the caller's set do not reach
        // the policy, and every stored id is already lowercase for the lookups below.
        this.allowedNamespaces = readOnly(allowedNamespaces);
        this.allowedItemIds = readOnly(allowedItemIds);
        this.allowedBlockIds = readOnly(allowedBlockIds);
        this.allowedEntityIds = readOnly(allowedEntityIds);
        this.forbiddenItemIds = readOnly(forbiddenItemIds);
        this.forbiddenBlockIds = readOnly(forbiddenBlockIds);
        this.forbiddenEntityIds = readOnly(forbiddenEntityIds);
        this.forbiddenCommandPrefixes = readOnly(forbiddenCommandPrefixes);
        this.allowedCommandPrefixes = readOnly(allowedCommandPrefixes);
        this.forbiddenItemPathContains = readOnly(forbiddenItemPathContains);
        this.forbiddenEntityPathContains = readOnly(forbiddenEntityPathContains);
    }

    /**
     * Builds a new set that drops null and blank entries and lowercases the rest with the root
     * locale, then wraps it as unmodifiable. The lookups rely on this because they lowercase their
     * own side before calling contains.
     */
    private static Set<String> readOnly(Set<String> set) {
        Set<String> out = new HashSet<>();
        for (String x : set) {
            if (x != null && !x.isBlank()) out.add(x.toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(out);
    }

    public static OnlineSurvivalLockPolicyV35 current() { return CURRENT; }
    /**
     * A null argument is ignored, so the previous policy stays in force.
     */
    public static void replace(OnlineSurvivalLockPolicyV35 policy) { if (policy != null) CURRENT = policy; }

    /**
     * Builds a fresh policy on every call, so callers can keep or change their result without
     * affecting anyone else.
     */
    public static OnlineSurvivalLockPolicyV35 defaults() {
        Set<String> ns = new HashSet<>(Arrays.asList(
                "minecraft", "intelligentvillagers", "intelligentvillagers", "vrrw"
        ));
        Set<String> items = new HashSet<>(Arrays.asList(
                "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
                "minecraft:command_block_minecart", "minecraft:structure_block", "minecraft:structure_void",
                "minecraft:jigsaw", "minecraft:barrier", "minecraft:light", "minecraft:debug_stick",
                "minecraft:bedrock", "minecraft:spawner", "minecraft:end_portal_frame", "minecraft:knowledge_book",
                "intelligentvillagers:v_currency", "intelligentvillagers:currency_check",
                "intelligentvillagers:money_bag"
        ));
        Set<String> blocks = new HashSet<>(Arrays.asList(
                "minecraft:command_block", "minecraft:chain_command_block", "minecraft:repeating_command_block",
                "minecraft:structure_block", "minecraft:structure_void", "minecraft:jigsaw", "minecraft:barrier",
                "minecraft:light", "minecraft:bedrock", "minecraft:spawner", "minecraft:end_portal_frame"
        ));
        Set<String> ents = new HashSet<>(Arrays.asList(
                "minecraft:command_block_minecart", "minecraft:wither", "minecraft:ender_dragon"
        ));
        Set<String> cmds = new HashSet<>(Arrays.asList(
                "addv", "give", "gamemode", "summon", "setblock", "fill", "clone", "loot", "item", "data",
                "effect", "enchant", "attribute", "experience", "xp", "advancement", "op", "deop", "ban",
                "pardon", "kick", "whitelist", "seed", "tp", "teleport", "ride", "place", "spawnpoint",
                "setworldspawn", "function", "schedule", "reload", "recipe", "difficulty", "weather", "time"
        ));
        // These allowed prefixes decide commands only while strictCommandWhitelist is on, which it
        // is by default. The forbidden list in cmds matters only once strict mode is turned off.
        Set<String> allowCmds = new HashSet<>(Arrays.asList(
                "help", "msg", "tell", "w", "me", "teammsg", "tm", "trigger", "market", "quest",
                "online", "portal", "vrrw", "news"
        ));
        // Substrings matched against item paths with no flag gating them. Any item whose path
        // contains "creative" or "admin" is forbidden unless its full id is allowlisted.
        Set<String> pathBlock = new HashSet<>(Arrays.asList("spawn_egg", "egg_spawn", "command_block", "structure_block", "debug_stick", "creative", "admin"));
        Set<String> entPathBlock = new HashSet<>(Arrays.asList("command_block_minecart"));
        // Every flag is true except allowPlayerBypass and auditOnly. The scan interval is 100
        // ticks and the removal cap is 64. The allowed item, block and entity id sets are empty,
        // so nothing is exempted by id.
        return new OnlineSurvivalLockPolicyV35(true, true, true, true, true,
                true, true, true,
                true, true, true,
                true, true, true,
                true, true, true,
                true, false, false,
                100, 64,
                ns, Collections.<String>emptySet(), Collections.<String>emptySet(), Collections.<String>emptySet(),
                items, blocks, ents, cmds, allowCmds, pathBlock, entPathBlock);
    }

    /**
     * Reads each key separately with the defaults as fallback. A present but empty array replaces
     * the default set with an empty one. For example, "allowedNamespaces": [] makes every item
     * that reaches the namespace check forbidden while blockExternalModItems is on.
     */
    public static OnlineSurvivalLockPolicyV35 fromJson(JsonObject json) {
        if (json == null) return defaults();
        OnlineSurvivalLockPolicyV35 d = defaults();
        return new OnlineSurvivalLockPolicyV35(
                readBoolean(json, "enabled", d.enabled),
                readBoolean(json, "forceSurvivalMode", d.forceSurvivalMode),
                readBoolean(json, "blockCreativeSpectator", d.blockCreativeSpectator),
                readBoolean(json, "blockSpawnEggUse", d.blockSpawnEggUse),
                readBoolean(json, "blockSpawnEggPossession", d.blockSpawnEggPossession),
                readBoolean(json, "blockForbiddenItems", d.blockForbiddenItems),
                readBoolean(json, "blockForbiddenBlocks", d.blockForbiddenBlocks),
                readBoolean(json, "blockForbiddenEntitySpawns", d.blockForbiddenEntitySpawns),
                readBoolean(json, "blockExternalModItems", d.blockExternalModItems),
                readBoolean(json, "blockExternalModBlocks", d.blockExternalModBlocks),
                readBoolean(json, "blockExternalModEntities", d.blockExternalModEntities),
                readBoolean(json, "requireCleanRegistry", d.requireCleanRegistry),
                readBoolean(json, "strictRegistryMode", d.strictRegistryMode),
                readBoolean(json, "blockHighRiskCommands", d.blockHighRiskCommands),
                readBoolean(json, "strictCommandWhitelist", d.strictCommandWhitelist),
                readBoolean(json, "blockCommandBlocks", d.blockCommandBlocks),
                readBoolean(json, "blockContainerInjection", d.blockContainerInjection),
                readBoolean(json, "scanEnderChest", d.scanEnderChest),
                readBoolean(json, "allowPlayerBypass", d.allowPlayerBypass),
                readBoolean(json, "auditOnly", d.auditOnly),
                readInt(json, "inventoryScanIntervalTicks", d.inventoryScanIntervalTicks),
                readInt(json, "maxForbiddenRemovalsPerScan", d.maxForbiddenRemovalsPerScan),
                readStringSet(json, "allowedNamespaces", d.allowedNamespaces),
                readStringSet(json, "allowedItemIds", d.allowedItemIds),
                readStringSet(json, "allowedBlockIds", d.allowedBlockIds),
                readStringSet(json, "allowedEntityIds", d.allowedEntityIds),
                readStringSet(json, "forbiddenItemIds", d.forbiddenItemIds),
                readStringSet(json, "forbiddenBlockIds", d.forbiddenBlockIds),
                readStringSet(json, "forbiddenEntityIds", d.forbiddenEntityIds),
                readStringSet(json, "forbiddenCommandPrefixes", d.forbiddenCommandPrefixes),
                readStringSet(json, "allowedCommandPrefixes", d.allowedCommandPrefixes),
                readStringSet(json, "forbiddenItemPathContains", d.forbiddenItemPathContains),
                readStringSet(json, "forbiddenEntityPathContains", d.forbiddenEntityPathContains));
    }

    /**
     * True for any SpawnEggItem, or for a registered item whose path contains "spawn_egg" or
     * "egg_spawn". Empty or null stacks are never egg-like.
     */
    public boolean isSpawnEggLike(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (item instanceof SpawnEggItem) return true;
        if (id == null) return false;
        String path = id.getPath().toLowerCase(Locale.ROOT);
        return path.endsWith("_spawn_egg") || path.contains("spawn_egg") || path.contains("egg_spawn");
    }

    /**
     * Checks run in a fixed order and the first match decides. Example with the defaults:
     * minecraft:diamond passes every check and returns false, while othermod:gem fails only the
     * namespace check and returns true.
     */
    public boolean isForbiddenItem(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        if (id == null) return false;
        String sid = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        // Runs before the allowlist, so while possession blocking is on, a spawn egg is forbidden
        // even if its full id is in allowedItemIds.
        if (blockSpawnEggPossession && isSpawnEggLike(stack)) return true;
        // An allowlisted id skips every later check, including the flag-independent path
        // substrings and the fixed vanilla list at the end.
        if (allowedItemIds.contains(sid)) return false;
        if (blockForbiddenItems && forbiddenItemIds.contains(sid)) return true;
        // No flag gates this check. Blank parts are skipped here, although readOnly has already
        // removed them.
        for (String part : forbiddenItemPathContains) if (!part.isBlank() && path.contains(part)) return true;
        // This is a substring test on the full id, so any namespace's item whose id contains
        // "command_block" matches.
        if (blockCommandBlocks && sid.contains("command_block")) return true;
        if (blockExternalModItems && !(allowedNamespaces.contains(id.getNamespace().toLowerCase(Locale.ROOT)))) return true;
        // Final fixed list compared by identity. It applies whatever the flags say, as long as the
        // item was not allowlisted.
        return item == Items.COMMAND_BLOCK || item == Items.CHAIN_COMMAND_BLOCK || item == Items.REPEATING_COMMAND_BLOCK
                || item == Items.STRUCTURE_BLOCK || item == Items.STRUCTURE_VOID || item == Items.JIGSAW
                || item == Items.BARRIER || item == Items.LIGHT || item == Items.DEBUG_STICK || item == Items.BEDROCK;
    }

    /**
     * Same order as the item check, without the spawn-egg, path-substring and fixed-list steps. An
     * unregistered block is never forbidden.
     */
    public boolean isForbiddenBlock(Block block) {
        if (block == null) return false;
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) return false;
        String sid = id.toString().toLowerCase(Locale.ROOT);
        if (allowedBlockIds.contains(sid)) return false;
        if (blockForbiddenBlocks && forbiddenBlockIds.contains(sid)) return true;
        if (blockCommandBlocks && sid.contains("command_block")) return true;
        if (blockExternalModBlocks && !(allowedNamespaces.contains(id.getNamespace().toLowerCase(Locale.ROOT)))) return true;
        return false;
    }

    /**
     * Takes a registry id rather than an entity, so it can be asked before an entity exists. The
     * allowlist wins over every later step, and the path-substring step runs whatever the flags
     * are.
     */
    public boolean isForbiddenEntity(ResourceLocation id) {
        if (id == null) return false;
        String sid = id.toString().toLowerCase(Locale.ROOT);
        String path = id.getPath().toLowerCase(Locale.ROOT);
        if (allowedEntityIds.contains(sid)) return false;
        if (blockForbiddenEntitySpawns && forbiddenEntityIds.contains(sid)) return true;
        for (String part : forbiddenEntityPathContains) if (!part.isBlank() && path.contains(part)) return true;
        // For entities this is an exact id match, unlike the substring test that items and blocks
        // use.
        if (blockCommandBlocks && sid.equals("minecraft:command_block_minecart")) return true;
        if (blockExternalModEntities && !(allowedNamespaces.contains(id.getNamespace().toLowerCase(Locale.ROOT)))) return true;
        return false;
    }

    public boolean isForbiddenCommand(String raw) {
        if (raw == null) return false;
        String s = raw.trim();
        if (s.startsWith("/")) s = s.substring(1);
        s = s.toLowerCase(Locale.ROOT);
        if (s.isBlank()) return false;
        // A limit of 2 splits only at the first whitespace run, because the arguments are never
        // examined.
        String first = s.split("\\s+", 2)[0];
        // Strip a namespace prefix such as "minecraft:give"
        int colon = first.indexOf(':');
        if (colon >= 0) first = first.substring(colon + 1);
        // In whitelist mode the forbidden list and blockHighRiskCommands are not consulted at all,
        // and anything not allowed is forbidden.
        if (strictCommandWhitelist) return !allowedCommandPrefixes.contains(first);
        return blockHighRiskCommands && forbiddenCommandPrefixes.contains(first);
    }

    public boolean isNamespaceAllowed(String ns) {
        return ns != null && allowedNamespaces.contains(ns.toLowerCase(Locale.ROOT));
    }

    /**
     * A present value that is not a boolean primitive makes getAsBoolean throw, and the fallback
     * is used.
     */
    private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
        try { return json.has(key) ? json.get(key).getAsBoolean() : fallback; } catch (Exception e) { return fallback; }
    }

    /**
     * A non-numeric value, such as the string "abc", throws inside getAsInt and yields the
     * fallback. The constructor clamps the result afterwards.
     */
    private static int readInt(JsonObject json, String key, int fallback) {
        try { return json.has(key) ? json.get(key).getAsInt() : fallback; } catch (Exception e) { return fallback; }
    }

    /**
     * A missing key or a non-array value keeps the fallback. If any single element cannot be read
     * as a string, such as a null or an object, the whole set falls back rather than keeping a
     * partial list.
     */
    private static Set<String> readStringSet(JsonObject json, String key, Set<String> fallback) {
        try {
            if (!json.has(key) || !json.get(key).isJsonArray()) return fallback;
            Set<String> out = new HashSet<>();
            // Blank entries survive here but are removed when the constructor passes the set
            // through readOnly.
            for (JsonElement e : json.getAsJsonArray(key)) out.add(e.getAsString().toLowerCase(Locale.ROOT));
            return out;
        } catch (Exception e) { return fallback; }
    }
}
