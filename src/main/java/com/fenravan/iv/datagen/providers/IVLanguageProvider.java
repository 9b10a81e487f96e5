/*
 * Writes the en_us language file for the "intelligentvillagers" namespace. It maps translation
 * keys to English text for blocks, bridge blocks, items, entities, chat messages and the creative
 * tab. Each key follows the pattern type, namespace, then registry path, so a key only takes
 * effect when the matching object or component uses that exact string. Each key may be added only
 * once, because LanguageProvider rejects a duplicate key and fails the run.
 */
package com.fenravan.iv.datagen.providers;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.common.data.LanguageProvider;

/**
 * Generates language file with translations.
 */
public class IVLanguageProvider extends LanguageProvider {
    public IVLanguageProvider(PackOutput output) {
        super(output, "intelligentvillagers", "en_us");
    }

    @Override
    protected void addTranslations() {
        // Blocks take their default name from "block.<namespace>.<registry path>", so this path
        // must match the block's registry name.
        add("block.intelligentvillagers.villagers_home", "Villager's Home");

        add("block.intelligentvillagers.barracks", "Barracks");
        add("block.intelligentvillagers.town_hall", "Town Hall");
        add("block.intelligentvillagers.warehouse", "Warehouse");
        add("block.intelligentvillagers.fridge", "Fridge");
        add("block.intelligentvillagers.grinding_stone", "Grinding Stone");
        add("block.intelligentvillagers.mixer", "Mixer");
        add("block.intelligentvillagers.windmill", "Windmill");
        add("block.intelligentvillagers.sawmill", "Sawmill");
        add("block.intelligentvillagers.farm", "Farm");
        add("block.intelligentvillagers.lumberjack_hut", "Lumberjack Hut");
        add("block.intelligentvillagers.mine", "Mine");
        add("block.intelligentvillagers.builder_hut", "Builder Hut");

        // Suspension bridge building blocks
        add("block.intelligentvillagers.suspension_bridge_anchor", "Suspension Bridge Anchor");
        add("block.intelligentvillagers.suspension_bridge_deck", "Suspension Bridge Deck");
        add("block.intelligentvillagers.suspension_bridge_rail", "Suspension Bridge Rail");

        // Items resolve names through "item.<namespace>.<registry path>".
        add("item.intelligentvillagers.flour", "Flour");
        add("item.intelligentvillagers.dough", "Dough");

        // Entity types resolve names through "entity.<namespace>.<registry path>".
        add("entity.intelligentvillagers.citizen", "Citizen");
        add("entity.intelligentvillagers.farmer", "Farmer");
        add("entity.intelligentvillagers.miner", "Miner");
        add("entity.intelligentvillagers.builder", "Builder");
        add("entity.intelligentvillagers.lumberjack", "Lumberjack");
        add("entity.intelligentvillagers.rancher", "Rancher");
        add("entity.intelligentvillagers.transporter", "Transporter");
        add("entity.intelligentvillagers.autosorter", "AutoSorter");
        add("entity.intelligentvillagers.soldier_melee", "Soldier (Melee)");
        add("entity.intelligentvillagers.soldier_archer", "Soldier (Archer)");
        add("entity.intelligentvillagers.soldier_crossbow", "Soldier (Crossbow)");

        // Message strings take no format arguments, so any component that uses these keys shows
        // fixed text.
        add("message.intelligentvillagers.action_denied", "Action denied");
        add("message.intelligentvillagers.select_src_dst", "Select source and destination");
        add("message.intelligentvillagers.hold_item", "Hold item in hand");
        add("message.intelligentvillagers.no_routes", "No routes available");
        add("message.intelligentvillagers.reserved_bed", "Bed reserved");
        add("message.intelligentvillagers.no_beds", "No beds available");
        add("message.intelligentvillagers.invalid_chest", "Invalid chest");
        add("message.intelligentvillagers.sorter_enabled", "AutoSorter enabled");
        add("message.intelligentvillagers.generic_error", "An error occurred");

        // Takes effect only if the creative tab's title is a translatable component with this
        // exact key.
        add("itemGroup.intelligentvillagers", "Intelligent Villagers");
    }
}
