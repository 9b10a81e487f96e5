package com.fenravan.iv.command;

import com.fenravan.iv.globalmarket.OnlineMarketConfig;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.vrrw.VRRWGameSettings;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Command: /onlinemode
 * Shows the economy mode of this world and its Online/Local lock. The lock is set when the world
 * is created and cannot be changed by command.
 */
public class OnlineModeCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("onlinemode")
                .executes(ctx -> status(ctx.getSource()))
        );
    }

    private static int status(CommandSourceStack source) {
        OnlineMarketConfig cfg = OnlineModeManager.config();
        VRRWGameSettings settings = VRRWGameSettings.get(source.getLevel());
        boolean online = OnlineModeManager.isOnlineEconomyEnabled(source.getLevel());
        source.sendSuccess(() -> Component.literal("§6Online Mode: " + (online ? "§aAN (" + cfg.getMode() + ")" : "§7AUS (LOCAL)")), false);
        source.sendSuccess(() -> Component.literal("§7Welt-Lock: " + (settings.isOnlineModeWorldLocked()
            ? (settings.isOnlineModeWorldEnabled() ? "ONLINE" : "LOCAL") + " (" + settings.getOnlineModeLockSource() + ")"
            : "noch nicht gesetzt")), false);
        source.sendSuccess(() -> Component.literal("§7Welt: " + cfg.getWorldId() + " · Server: " + cfg.getServerId()
            + " · Crossworld: " + (settings.isCrossworldTravelEnabled() ? "an" : "aus")), false);
        return online ? 1 : 0;
    }
}
