/*
 * Keeps the client's record of which research ids are finished and answers unlock questions from
 * it. One static set is the only store: setCompletedResearch replaces it, addCompletedResearch
 * grows it, and clear resets it. After every reset the two police ids are added back, so they
 * always count as done. The transport, unload, weapon, siege and firearm checks all come down to
 * isResearchCompleted on fixed ids.
 */
package com.fenravan.iv.client.data;

import java.util.HashSet;
import java.util.Set;

public class ClientResearchData {

    /**
     * Every static method shares this set, and callers only get copies of it, so it changes only
     * through the methods here.
     */
    private static final Set<String> completedResearch = new HashSet<>();

    static {

        // These are seeded when the class loads, so the two police items are unlocked before any
        // server data arrives.
        completedResearch.add("police_baton");
        completedResearch.add("police_handcuffs");
    }

    public static void clear() {
        completedResearch.clear();
        completedResearch.add("police_baton");
        completedResearch.add("police_handcuffs");
    }

    public static void setCompletedResearch(Set<String> research) {
        completedResearch.clear();
        completedResearch.addAll(research);

        // The defaults are added after addAll, so a server set that lacks them still leaves them
        // completed.
        completedResearch.add("police_baton");
        completedResearch.add("police_handcuffs");
    }

    public static void addCompletedResearch(String researchId) {
        completedResearch.add(researchId);
    }

    public static boolean isResearchCompleted(String researchId) {
        return completedResearch.contains(researchId);
    }

    public static Set<String> getCompletedResearch() {
        // The caller gets a copy, so changing it does not touch the stored set.
        return new HashSet<>(completedResearch);
    }

    public static boolean isTransportLevelUnlocked(int level) {
        // Level 0 is always open and each higher level needs its own research id. Any level
        // outside 0 to 3, including a negative one, is locked.
        return switch (level) {
            case 0 -> true;
            case 1 -> isResearchCompleted("transport_horsecart");
            case 2 -> isResearchCompleted("transport_rails");
            case 3 -> isResearchCompleted("transport_conveyor");
            default -> false;
        };
    }

    public static boolean isUnloadLevelUnlocked(int level) {
        return switch (level) {
            case 0 -> true;
            case 1 -> isResearchCompleted("unload_primitive");
            case 2 -> isResearchCompleted("unload_miner");
            case 3 -> isResearchCompleted("unload_robotic");
            default -> false;
        };
    }

    public static boolean isWeaponUnlocked(String itemRegistryName) {
        String researchId = getRequiredResearchForWeapon(itemRegistryName);
        // A null research id means nothing is required, so unknown names and the baton and
        // handcuffs pass. For example, "pistol" needs "firearms_pistol".
        if (researchId == null) {
            return true;
        }
        return isResearchCompleted(researchId);
    }

    public static String getRequiredResearchForWeapon(String itemRegistryName) {
        // Ammunition shares the research of the weapon that fires it, so "rocket" and
        // "star_thrower" both need "firearms_starThrower". A null name makes the string switch
        // throw NullPointerException.
        return switch (itemRegistryName) {

            case "pistol" -> "firearms_pistol";
            case "shotgun" -> "firearms_shotgun";
            case "blaze_crossbow" -> "firearms_blazeCrossbow";
            case "rifle" -> "firearms_rifle";
            case "star_thrower" -> "firearms_starThrower";
            case "scope" -> "firearms_scope";

            case "ballista" -> "siege_ballista";
            case "crossbow_emplacement" -> "siege_mg_nest";
            case "mortar" -> "siege_mortar";
            case "blaze_cannon" -> "siege_at_gun";

            case "c4_explosive" -> "explosives_c4";
            case "detonator" -> "explosives_detonator";
            case "taser" -> "police_taser";

            case "baton" -> null;
            case "handcuffs" -> null;

            case "rocket" -> "firearms_starThrower";
            case "mortar_shell" -> "siege_mortar";
            case "storm_charge" -> "siege_at_gun";
            case "ballista_bolt" -> "siege_ballista";
            default -> null;
        };
    }

    public static boolean isSiegeWeaponUnlocked(String weaponId) {
        // Unlike isWeaponUnlocked, an unrecognised id here gives false rather than true.
        return switch (weaponId) {
            case "ballista" -> isResearchCompleted("siege_ballista");
            case "crossbow_emplacement" -> isResearchCompleted("siege_mg_nest");
            case "mortar" -> isResearchCompleted("siege_mortar");
            case "blaze_cannon" -> isResearchCompleted("siege_at_gun");
            default -> false;
        };
    }

    public static boolean isFirearmUnlocked(String weaponId) {
        return switch (weaponId) {
            case "pistol" -> isResearchCompleted("firearms_pistol");
            case "shotgun" -> isResearchCompleted("firearms_shotgun");
            case "blaze_crossbow" -> isResearchCompleted("firearms_blazeCrossbow");
            case "rifle" -> isResearchCompleted("firearms_rifle");
            case "star_thrower" -> isResearchCompleted("firearms_starThrower");
            case "scope" -> isResearchCompleted("firearms_scope");
            default -> false;
        };
    }
}
