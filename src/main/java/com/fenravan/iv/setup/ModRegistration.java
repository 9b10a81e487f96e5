/*
 * Wires the mod's content and hooks to the event buses during mod construction. Each deferred
 * register for fluids, world features, blocks, items, block entities, entities, creative tabs,
 * menus and sounds is attached to the mod bus. Networking, entity attribute setup and data
 * generation are then hooked on as well.
 */
package com.fenravan.iv.setup;

import com.fenravan.iv.datagen.ModDataGen;
import com.fenravan.iv.net.IVNetwork;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModCreativeTabs;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModFluids;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.ModMenus;
import com.fenravan.iv.registry.ModSounds;
import com.fenravan.iv.soldier.SoldierMovementTickHandler;
import com.fenravan.iv.world.entity.EntityAttributesHook;
import com.fenravan.iv.world.level.feature.ModFeatures;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;

public final class ModRegistration {
    private ModRegistration() {}

    /**
     * This expects the mod's own loading bus, not the game-wide bus.
     */
    public static void register(IEventBus modBus) {
        ModFluids.FLUID_TYPES.register(modBus);
        ModFluids.FLUIDS.register(modBus);
        ModFeatures.FEATURES.register(modBus);
        ModBlocks.BLOCKS.register(modBus);
        ModItems.ITEMS.register(modBus);
        ModBlockEntities.BLOCK_ENTITIES.register(modBus);
        ModEntities.ENTITIES.register(modBus);
        ModCreativeTabs.TABS.register(modBus);
        ModMenus.MENUS.register(modBus);
        ModSounds.SOUNDS.register(modBus);
        IVNetwork.init(modBus);
        modBus.addListener(EntityAttributesHook::onEntityAttributes);
        modBus.register(ModDataGen.class);
        // This one listener goes on the global game bus instead of modBus, so the tick handler
        // receives in-game events.
        NeoForge.EVENT_BUS.register(SoldierMovementTickHandler.class);
    }
}
