/*
 * Registers the operator command /addv, which credits a non-negative amount of V currency to one
 * or more players. The command is refused while the online economy is enabled for the source's
 * level. Otherwise each target's balance is raised and logged. A gold broadcast then names the
 * single recipient or gives the count, and each recipient sees the formatted amount in the action
 * bar. Any exception is logged and reported to the sender as a failure.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command: /addv <targets> <amount>
 * General Currency V Add-Command
 * Only available for operators (permission level 2)
 */
public class AddVCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddVCommand.class);

    /**
     * The command needs permission level 2. The amount parser rejects negative values, so the
     * command can only add to a balance.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("addv")
                .requires(source -> source.hasPermission(2)) // Operator only
                .then(Commands.argument("targets", EntityArgument.players())
                    .then(Commands.argument("amount", LongArgumentType.longArg(0))
                        .executes(AddVCommand::addV))
                )
        );
    }

    /**
     * Returns 1 on success and 0 on any refusal or error, as the command result.
     */
    private static int addV(CommandContext<CommandSourceStack> context) {
        try {
            // While the online economy is enabled, the command is blocked before any argument is
            // read, so the local balance is not changed.
            if (OnlineModeManager.isOnlineEconomyEnabled(context.getSource().getLevel())) {
                context.getSource().sendFailure(Component.literal("§c/addv ist im GLOBAL_MARKET/GLOBAL_MARKET_AI Modus gesperrt. Nutze die Admin-EXE oder den Backend-Admin-Endpunkt, damit V korrekt in Wix gebucht wird."));
                return 0;
            }
            Collection<ServerPlayer> targets = EntityArgument.getPlayers(context, "targets");
            long amount = LongArgumentType.getLong(context, "amount");
            
            // Stops with an error before any balance or message is touched when the selector
            // matched no one.
            if (targets.isEmpty()) {
                context.getSource().sendFailure(
                    Component.translatable("message.intelligentvillagers.addv.no_players")
                        .withStyle(ChatFormatting.RED)
                );
                return 0;
            }
            
            // Vergebe V an alle Spieler
            for (ServerPlayer player : targets) {
                // Credits each player in turn. If a later credit throws, the earlier ones stay
                // applied, and the catch below reports the error.
                OnlineSafeCurrencyV39.addBalance(player, amount);
                LOGGER.info("Spieler {} erhielt {} V", player.getName().getString(), amount);
            }
            
            // Broadcast Nachricht
            String playerNames = targets.stream()
                .map(p -> p.getName().getString())
                .reduce((a, b) -> a + ", " + b)
                .orElse("Unbekannt");
            
            // Formats the amount once and reuses it for the broadcast and the personal messages.
            String displayAmount = OnlineSafeCurrencyV39.format(amount);
            // One target gets a broadcast naming the player. The true flag on displayClientMessage
            // sends the personal "+amount" to the action bar instead of chat.
            if (targets.size() == 1) {
                ServerPlayer player = targets.iterator().next();
                context.getSource().getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.intelligentvillagers.addv.player_received", playerNames, displayAmount)
                        .withStyle(ChatFormatting.GOLD),
                    false
                );
                
                // Spezielle Nachricht an den Spieler
                player.displayClientMessage(
                    Component.literal("§a+ " + displayAmount),
                    true
                );
            } else {
                // With several targets, the broadcast gives only the player count. The list of
                // names built above is used only in the single-target case.
                context.getSource().getServer().getPlayerList().broadcastSystemMessage(
                    Component.translatable("message.intelligentvillagers.addv.players_received", targets.size(), displayAmount)
                        .withStyle(ChatFormatting.GOLD),
                    false
                );
            
                for (ServerPlayer player : targets) {
                    player.displayClientMessage(
                        Component.literal("§a+ " + displayAmount),
                        true
                    );
                }
            }
            
            LOGGER.info("AddV-Command ausgeführt: {} Spieler bekamen {} V", targets.size(), amount);
            return 1;
        } catch (Exception e) {
            LOGGER.error("Fehler im AddV-Command", e);
            context.getSource().sendFailure(
                Component.translatable("message.intelligentvillagers.addv.error", e.getMessage())
                    .withStyle(ChatFormatting.RED)
            );
            return 0;
        }
    }
}
