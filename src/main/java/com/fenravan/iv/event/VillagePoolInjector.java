package com.fenravan.iv.event;

import com.fenravan.iv.world.structure.CountrySellerNBTGenerator;
import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injects the Country Seller House into all vanilla village house pools
 * during server startup. This allows natural village generation to spawn
 * Country Seller Houses in all village types.
 */
public class VillagePoolInjector {
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagePoolInjector.class);

    // Vanilla empty processor list
    private static final ResourceLocation EMPTY_PROCESSOR_LIST = ResourceLocation.withDefaultNamespace("empty");

    // Weight for Country Seller House
    private static final int COUNTRY_SELLER_WEIGHT = 150;

    /**
     * Injects the Country Seller House into all village pools during server startup.
     * This is called BEFORE levels are created, so village generation will include it.
     */
    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Ensure the Country Seller NBT structure is generated BEFORE pool injection
        CountrySellerNBTGenerator.ensureStructureGenerated(event.getServer());

        LOGGER.info("Injecting Country Seller house into all village pools with weight {}...", COUNTRY_SELLER_WEIGHT);

        RegistryAccess.Frozen registryAccess = event.getServer().registryAccess();
        Registry<StructureTemplatePool> templatePoolRegistry = registryAccess.registryOrThrow(Registries.TEMPLATE_POOL);
        Registry<StructureProcessorList> processorListRegistry = registryAccess.registryOrThrow(Registries.PROCESSOR_LIST);

        // Vanilla village house pools by biome type
        String[] villagePools = {
            "minecraft:village/plains/houses",
            "minecraft:village/snowy/houses",
            "minecraft:village/savanna/houses",
            "minecraft:village/taiga/houses",
            "minecraft:village/desert/houses"
        };

        // Pools that are missing or skipped only lower the count. Startup continues either way.
        int successCount = 0;
        for (String poolPath : villagePools) {
            // Nothing stops a second injection, so if this handler ran twice for the same pools
            // the piece would be added twice with double the weight.
            boolean success = addBuildingToPool(
                templatePoolRegistry,
                processorListRegistry,
                ResourceLocation.parse(poolPath),
                "intelligentvillagers:country_seller_house",
                COUNTRY_SELLER_WEIGHT
            );
            if (success) {
                successCount++;
                LOGGER.info("Added Country Seller house to pool: {}", poolPath);
            }
        }

        // Example: a datapack that removes the desert pool gives "4/5".
        LOGGER.info("Successfully injected Country Seller house into {}/{} village pools", successCount, villagePools.length);
    }

    /**
     * Adds a building NBT file to a structure pool with the specified weight.
     */
    private static boolean addBuildingToPool(
            Registry<StructureTemplatePool> templatePoolRegistry,
            Registry<StructureProcessorList> processorListRegistry,
            ResourceLocation poolRL,
            String nbtPieceRL,
            int weight) {

        // Get the empty processor list for legacy pieces
        Holder<StructureProcessorList> emptyProcessorList = processorListRegistry.getHolder(EMPTY_PROCESSOR_LIST).orElse(null);
        // A missing list is checked per pool, so each of the five pools logs its own skip and the
        // summary then reports 0 of 5.
        if (emptyProcessorList == null) {
            LOGGER.warn("Could not find empty processor list, skipping pool injection for {}", poolRL);
            return false;
        }

        // Get the target pool
        StructureTemplatePool pool = templatePoolRegistry.get(poolRL);
        if (pool == null) {
            LOGGER.warn("Pool {} not found, skipping", poolRL);
            return false;
        }

        // Create the pool element with Projection.RIGID so the building keeps its shape
        SinglePoolElement piece = SinglePoolElement.legacy(nbtPieceRL, emptyProcessorList)
                .apply(StructureTemplatePool.Projection.RIGID);

        // Add to templates list (used for actual generation) - add multiple times based on weight
        // This is how Minecraft does weighted random selection
        for (int i = 0; i < weight; i++) {
            // The same element instance is added weight times, so 150 copies sit beside the
            // vanilla entries; its chance of being picked is 150 divided by the new list size.
            pool.templates.add(piece);
        }

        // Add to rawTemplates list (used for serialization/deserialization)
        // This needs (element, weight) pairs - we only add once with the weight value
        List<Pair<StructurePoolElement, Integer>> listOfPieceEntries = new ArrayList<>(pool.rawTemplates);
        // rawTemplates holds one (element, weight) pair, unlike templates. It is copied into a new
        // list first because the pool's own list is replaced rather than changed in place.
        listOfPieceEntries.add(new Pair<>(piece, weight));
        pool.rawTemplates = listOfPieceEntries;

        LOGGER.debug("Added {} to pool {} with weight {} (RIGID projection)", nbtPieceRL, poolRL, weight);
        return true;
    }
}
