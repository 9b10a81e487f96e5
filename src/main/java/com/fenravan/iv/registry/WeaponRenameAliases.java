/*
 * Registers, during mod registration, every old-path to new-path pair from a fixed table as an
 * alias in the item, block and entity-type registries, all under the "intelligentvillagers"
 * namespace. The table is filled in a static block before any event arrives, and onRegister passes
 * each of the three matching registries to addAliases, which walks the whole table. Pairs are
 * registered in table order.
 */
package com.fenravan.iv.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mapping alter Ressourcen-Pfade auf neue Registry-Namen fuer den Weapon-/Fahrzeug-Rename.
 * Mit diesen Aliases erkennen die Item-, Block- und Entity-Type-Registries die alten IDs und
 * mappen sie auf die heutigen Eintraege.
 */
@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.MOD)
public final class WeaponRenameAliases {

    /**
     * Logs under a named channel rather than the class name; only one debug line per aliased
     * registry is written.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-Rename");

    /**
     * Private constructor: the class is used only through its static members.
     */
    private WeaponRenameAliases() {}

    /** alter_pfad -> neuer_pfad */
    private static final Map<String, String> RENAMED = new LinkedHashMap<>();
    static {
        // Flugzeuge
        RENAMED.put("f22_raptor",                  "breeze_interceptor");
        // Keys are old registry paths and values are current paths, both without namespace;
        // addAliases adds the namespace.
        RENAMED.put("raptor_missile",             "breeze_spear");
        RENAMED.put("raptor_bomb",                "breeze_charge");
        RENAMED.put("aim9_sidewinder_missile",    "gust_dart");
        RENAMED.put("aim120_amraam_missile",      "gale_dart");
        RENAMED.put("phalanx",                    "breeze_battery");
        RENAMED.put("phalanx_shell",              "breeze_quiver");

        // B-52 Bomber
        RENAMED.put("b52_bomber",                 "phantom_broodcarrier");
        RENAMED.put("gbu32_jdam_bomb",           "phantom_talon");
        RENAMED.put("mk82_carpet_bomb",           "brood_pod");

        // B-2 Spirit
        RENAMED.put("b2_spirit",                  "moth_dragon");
        RENAMED.put("napalm_bomb",                "ember_bloom");

        // AH-64 Apache
        RENAMED.put("apache_helicopter",          "wasp_hunter");
        RENAMED.put("hydra_rocket",              "wasp_sting");
        RENAMED.put("hellfire_missile",           "venom_capsule");

        // Patriot
        RENAMED.put("patriot",                    "sculk_battery");
        RENAMED.put("patriot_missile",            "sculk_lance");

        // Waffen
        RENAMED.put("ak47",                       "blaze_crossbow");
        RENAMED.put("ak47_magazine",              "blaze_coil");
        RENAMED.put("panzerfaust",                "star_thrower");
        RENAMED.put("artillery",                  "ender_pearl_cannon");
        RENAMED.put("artillery_shell",            "ender_pearl_charge");
        RENAMED.put("iron_dome",                  "star_dome");
        RENAMED.put("iron_dome_ammo",             "star_dome_stars");
        RENAMED.put("at_gun",                     "blaze_cannon");
        RENAMED.put("at_shell",                   "storm_charge");
        RENAMED.put("mg_nest",                    "crossbow_emplacement");
        // Two old paths may point to the same new path, so both older IDs resolve to one current
        // entry.
        RENAMED.put("crossbow_nest",              "crossbow_emplacement");
        RENAMED.put("mg_round",                   "emplacement_bolt");
        RENAMED.put("nest_bolt",                  "emplacement_bolt");
        RENAMED.put("rocket",                     "throwing_star");
    }

    @SubscribeEvent
    public static void onRegister(RegisterEvent event) {
        // Every RegisterEvent fires this handler, but only the item, block and entity-type
        // registries get aliases; all others are ignored.
        if (event.getRegistryKey().equals(Registries.ITEM)
                || event.getRegistryKey().equals(Registries.BLOCK)
                || event.getRegistryKey().equals(Registries.ENTITY_TYPE)) {
            addAliases(event.getRegistry());
        }
    }

    /**
     * Adds one alias per table entry to the given registry, so each of the three registries
     * receives the full table, including names that may exist only in another registry.
     */
    private static void addAliases(Registry<?> registry) {
        for (Map.Entry<String, String> entry : RENAMED.entrySet()) {
            registry.addAlias(
                    ResourceLocation.fromNamespaceAndPath("intelligentvillagers", entry.getKey()),
                    ResourceLocation.fromNamespaceAndPath("intelligentvillagers", entry.getValue()));
        }
        // Reports how many aliases were added and which registry received them.
        LOGGER.debug("{} Alias-Eintr\u00e4ge f\u00fcr {}", RENAMED.size(), registry.key().location());
    }
}
