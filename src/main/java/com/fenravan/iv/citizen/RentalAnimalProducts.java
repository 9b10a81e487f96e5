/*
 * Holds the fixed rules for which rental animal can produce which item and how it does so. forItem
 * looks up the Task for a namespaced item id. accepts then checks a specific animal against that
 * task and any species the player asked for, which preference gets from a noun phrase in several
 * languages. Wool is handled separately by acceptsWool, and maxOrderAmount caps order sizes.
 */
package com.fenravan.iv.citizen;

import java.util.Map;
import java.util.Set;

/** Pure rules for exact rental-animal work and orders. */
public final class RentalAnimalProducts {
    /**
     * MILK and STEW use a container that is used up, BRUSH uses a tool that is not, and the other
     * actions need no input.
     */
    public enum Action { MILK, STEW, BRUSH, HUNT, PICKUP, BREAK_BLOCK }

    /**
     * The input field holds the container or tool id, which is empty when none is needed. The
     * consumable field tells whether that input is used up.
     */
    public record Task(Action action, Set<String> species,
                       String input, boolean consumable) {
    }

    private static Task task(Action action, String container, boolean consumes,
                              String... species) {
        // Set.of keeps the species immutable; calling it with no species gives an empty set.
        return new Task(action, Set.of(species), container, consumes);
    }

    /**
     * Keys are item paths without the "minecraft:" namespace. The froglight entries list no
     * species, so accepts returns false for any animal on those tasks.
     */
    private static final Map<String, Task> TASKS = Map.ofEntries(
            Map.entry("milk_bucket", task(Action.MILK, "bucket", true,
                    "cow", "mooshroom", "goat")),
            Map.entry("mushroom_stew", task(Action.STEW, "bowl", true, "mooshroom")),
            Map.entry("armadillo_scute", task(Action.BRUSH, "brush", false, "armadillo")),
            Map.entry("beef", task(Action.HUNT, "", false, "cow")),
            Map.entry("leather", task(Action.HUNT, "", false, "cow")),
            Map.entry("chicken", task(Action.HUNT, "", false, "chicken")),
            Map.entry("feather", task(Action.HUNT, "", false, "chicken")),
            Map.entry("porkchop", task(Action.HUNT, "", false, "pig")),
            Map.entry("mutton", task(Action.HUNT, "", false, "sheep")),
            Map.entry("rabbit", task(Action.HUNT, "", false, "rabbit")),
            Map.entry("rabbit_hide", task(Action.HUNT, "", false, "rabbit")),
            Map.entry("rabbit_foot", task(Action.HUNT, "", false, "rabbit")),
            Map.entry("ink_sac", task(Action.HUNT, "", false, "squid")),
            Map.entry("glow_ink_sac", task(Action.HUNT, "", false, "glow_squid")),
            Map.entry("cod", task(Action.HUNT, "", false, "cod")),
            Map.entry("salmon", task(Action.HUNT, "", false, "salmon")),
            Map.entry("tropical_fish", task(Action.HUNT, "", false, "tropical_fish")),
            Map.entry("pufferfish", task(Action.HUNT, "", false, "pufferfish")),
            Map.entry("egg", task(Action.PICKUP, "", false, "chicken")),
            Map.entry("turtle_scute", task(Action.PICKUP, "", false, "turtle")),
            Map.entry("goat_horn", task(Action.PICKUP, "", false, "goat")),
            Map.entry("slime_ball", task(Action.PICKUP, "", false, "panda")),
            Map.entry("torchflower_seeds", task(Action.PICKUP, "", false, "sniffer")),
            Map.entry("pitcher_pod", task(Action.PICKUP, "", false, "sniffer")),
            Map.entry("ochre_froglight", task(Action.BREAK_BLOCK, "", false)),
            Map.entry("verdant_froglight", task(Action.BREAK_BLOCK, "", false)),
            Map.entry("pearlescent_froglight", task(Action.BREAK_BLOCK, "", false)));

    private RentalAnimalProducts() {}

    public static Task forItem(String itemId) {
        // Only ids with the "minecraft:" prefix are looked up, so "milk_bucket" or null gives
        // null, while "minecraft:milk_bucket" finds the cow, mooshroom and goat task.
        if (itemId == null || !itemId.startsWith("minecraft:")) return null;
        return TASKS.get(itemId.substring("minecraft:".length()));
    }

    /** Preference matching is exact for a concrete species. */
    public static boolean accepts(Task task, String entityType, String preferredSpecies,
                                  boolean baby, boolean custom, boolean leashed,
                                  boolean tamed) {
        // The animal must be one of the task's species. A null task is rejected here.
        if (task == null || !task.species().contains(entityType)) return false;
        // A null or empty preference allows any species in the task; any other value must equal
        // the entity type exactly.
        if (preferredSpecies != null && !preferredSpecies.isEmpty()
                && !preferredSpecies.equals(entityType)) return false;
        // Never hunt babies, named, leashed or tamed animals.
        if (task.action() == Action.HUNT && (baby || custom || leashed || tamed)) {
            // For example, beef from a leashed cow is refused.
            return false;
        }
        // Only pickups accept babies.
        return task.action() == Action.PICKUP || !baby;
    }

    /** Maps a Citizen noun phrase to the exact rental species it requested, or {@code wool:any}. */
    public static String preference(String object) {
        // A switch on a null String throws, so object must not be null. The empty string returned
        // for unknown phrases means no species preference in accepts.
        return switch (object) {
            case "cow milk", "kuhmilch", "leche de vaca", "lait de vache",
                    "kravlje mlijeko" -> "cow";
            case "goat milk", "ziegenmilch", "leche de cabra", "lait de chevre",
                    "kozje mlijeko" -> "goat";
            case "mooshroom milk", "pilzkuhmilch", "leche de champinaca",
                    "lait de champimeuh", "mlijeko gljivlje krave" -> "mooshroom";
            case "wool", "wolle", "lana", "laine", "vuna", "vunu", "vune" -> "wool:any";
            default -> "";
        };
    }

    /** Milk buckets, stew and goat horns are limited to 16; everything else to 64. */
    public static int maxOrderAmount(String itemId) {
        // Compares the full namespaced id, so "milk_bucket" without "minecraft:" gets the limit of
        // 64.
        return "minecraft:milk_bucket".equals(itemId)
                || "minecraft:mushroom_stew".equals(itemId)
                || "minecraft:goat_horn".equals(itemId) ? 16 : 64;
    }

    /**
     * The {@code wool:any} preference accepts every wool colour; otherwise the
     * requested item must match the sheep's wool exactly.
     */
    public static boolean acceptsWool(String preference, String requestedItemId,
                                      String colouredItemId) {
        // The sheep's wool id must be a namespaced "_wool" id and the requested id must be
        // non-null before either rule applies.
        if (requestedItemId == null || colouredItemId == null
                || !colouredItemId.startsWith("minecraft:")
                || !colouredItemId.endsWith("_wool")) return false;
        // Without "wool:any", a request for "minecraft:white_wool" against a sheep giving
        // "minecraft:red_wool" is refused.
        return "wool:any".equals(preference) || requestedItemId.equals(colouredItemId);
    }
}
