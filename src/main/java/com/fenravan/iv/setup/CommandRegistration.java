/*
 * Builds the mod's chat command tree each time the game fires its command registration event.
 * Every command class receives the same dispatcher through its static register method, so all of
 * them end up in a single command tree; only the model-listing command depends on which side the
 * game is running on.
 */
package com.fenravan.iv.setup;

import com.fenravan.iv.command.AddVCommand;
import com.fenravan.iv.command.AdminSafeZoneCommand;
import com.fenravan.iv.command.CityWarrantCommand;
import com.fenravan.iv.command.DebugCommand;
import com.fenravan.iv.command.FindOilCommand;
import com.fenravan.iv.command.FindSellerCommand;
import com.fenravan.iv.command.MarketCatalogUploadCommand;
import com.fenravan.iv.command.OllamaModelsCommand;
import com.fenravan.iv.command.OllamaTestCommand;
import com.fenravan.iv.command.OnlineModeCommand;
import com.fenravan.iv.command.TTSCommand;
import com.fenravan.iv.command.VehicleDebugCommand;
import com.fenravan.iv.command.VoiceChatCommand;
import com.fenravan.iv.commands.AABBDebugCommand;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The mod id ties this class to the mod, so the loader registers its static handler without any
 * manual bus wiring.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CommandRegistration {

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        VoiceChatCommand.register(event.getDispatcher());
        OllamaTestCommand.register(event.getDispatcher());

        // This checks the physical distribution, not the logical side. The command is therefore
        // registered only when a client installation runs its integrated server, and never on a
        // dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            OllamaModelsCommand.register(event.getDispatcher());
        }

        DebugCommand.register(event.getDispatcher());
        TTSCommand.register(event.getDispatcher());
        VehicleDebugCommand.register(event.getDispatcher());
        AddVCommand.register(event.getDispatcher());
        OnlineModeCommand.register(event.getDispatcher());
        MarketCatalogUploadCommand.register(event.getDispatcher());
        FindOilCommand.register(event.getDispatcher());
        FindSellerCommand.register(event.getDispatcher());
        AdminSafeZoneCommand.register(event.getDispatcher());
        CityWarrantCommand.register(event.getDispatcher());
        AABBDebugCommand.register(event.getDispatcher());
    }
}
