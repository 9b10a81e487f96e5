/*
 * Mod entry point that the mod loader constructs with the mod event bus and container. It
 * registers three COMMON config specs, delegates content registration to ModRegistration on the
 * mod bus, and touches the vehicle debug singleton. It then subscribes the disease and
 * conversation handlers on the game bus, and adds further subscribers only when running on the
 * physical client.
 */
package com.fenravan.iv;

import com.fenravan.iv.citizen.conversation.ConversationModeEventHandler;
import com.fenravan.iv.client.SoldierClientHooks;
import com.fenravan.iv.client.input.ModKeyMappings;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.disease.DiseaseEventHandler;
import com.fenravan.iv.setup.ClientSetup;
import com.fenravan.iv.setup.ModRegistration;
import com.fenravan.iv.world.vehicle.debug.VehicleDebugSystem;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Intelligent Villagers Mod - Main Entry Point
 *
 * Registers configuration, mod registrations and event handlers.
 */
@Mod(Constants.MODID)
public class IntelligentVillagers {
    public static final String MODID = Constants.MODID;
    public static final Logger LOGGER = LoggerFactory.getLogger(IntelligentVillagers.class);

    public IntelligentVillagers(IEventBus modEventBus, ModContainer modContainer) {
        LOGGER.warn("[IV-Boot] IV_MCEF_FULL_RUNTIME_GUARD_2026_07_26_R14 source build loaded");
        // Configuration
        modContainer.registerConfig(ModConfig.Type.COMMON, com.fenravan.iv.config.ModConfig.COMMON_SPEC);
        // Both extra specs get explicit file names so they do not clash with the default-named
        // common config registered just above.
        modContainer.registerConfig(ModConfig.Type.COMMON, VoiceChatConfig.SPEC, "intelligentvillagers-voicechat.toml");
        modContainer.registerConfig(ModConfig.Type.COMMON, IVConfig.COMMON, "intelligentvillagers-ivconfig.toml");

        // Registration (delegated to ModRegistration module)
        ModRegistration.register(modEventBus);

        // Initialize vehicle debug system (bootstrap logger)
        try {
            // Exceptions thrown while reading the singleton or its log path are logged as a
            // warning instead of aborting mod construction.
            VehicleDebugSystem debugSystem = VehicleDebugSystem.INSTANCE;
            LOGGER.trace("Vehicle Debug System initialized - Log file: {}", debugSystem.getLogFilePath());
        } catch (Exception e) {
            LOGGER.warn("Vehicle Debug System initialization failed: {}", e.getMessage());
        }

        // Register event handlers
        NeoForge.EVENT_BUS.register(DiseaseEventHandler.class);
        LOGGER.info("Disease system initialized");
        // Passing a Class rather than an instance subscribes only that class's static event
        // methods on the game bus.
        NeoForge.EVENT_BUS.register(ConversationModeEventHandler.class);

        // Client-only handlers
        if (FMLEnvironment.dist == Dist.CLIENT) {
            // The dist check keeps client-only classes off a dedicated server. SoldierClientHooks
            // listens on the game bus, while key mappings and client setup go on the mod bus,
            // where mod lifecycle events are posted.
            NeoForge.EVENT_BUS.register(SoldierClientHooks.class);
            modEventBus.register(ModKeyMappings.class);
            modEventBus.register(ClientSetup.class);
            LOGGER.info("[IV-Boot] duplicate auto-subscriber registrations skipped");
        }

        LOGGER.info("Intelligent Villagers Voice Chat System initialized");
    }
}
