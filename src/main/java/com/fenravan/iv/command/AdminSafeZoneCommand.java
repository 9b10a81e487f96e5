/*
 * Registers the operator command /ivsafezone for managing chunk safe zones. Its subcommands toggle
 * a selection mode or a remove mode, show the protected chunk count, or clear everything, and the
 * bare command shows help. Both modes share one per-UUID selection toggle in AdminSafeZoneManager.
 * Remove mode is marked only by the boolean "iv_safezone_remove" in the player's persistent data.
 * The mode toggles work only for a player source, because they need the player's UUID and data.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin-Command: /ivsafezone
 * 
 * Subcommands:
 * - select : Schaltet den Auswahlmodus um
 * - info   : Zeigt Statistiken (Anzahl geschuetzter Chunks)
 * - clear  : Entfernt ALLE Safe Zones
 * - remove : Schaltet den Entfernen-Modus um
 * 
 * Benoetigt OP-Level 2.
 */
public class AdminSafeZoneCommand {

    private static final Logger LOGGER = LoggerFactory.getLogger(AdminSafeZoneCommand.class);

    /**
     * Every subcommand and the bare command need permission level 2. The final executes handles
     * /ivsafezone with no subcommand.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("ivsafezone")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("select")
                    .executes(AdminSafeZoneCommand::toggleSelect))
                .then(Commands.literal("info")
                    .executes(AdminSafeZoneCommand::showInfo))
                .then(Commands.literal("clear")
                    .executes(AdminSafeZoneCommand::clearAll))
                .then(Commands.literal("remove")
                    .executes(AdminSafeZoneCommand::toggleRemove))
                .executes(AdminSafeZoneCommand::showHelp)
        );
    }

    private static int showHelp(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.translatable("command.intelligentvillagers.safezone.help").withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Clears the remove flag before toggling, so a selection turned on here is always a plain
     * selection. If the player was in remove mode, the toggle turns the shared selection off
     * instead of on.
     */
    private static int toggleSelect(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            // Deaktiviere Remove-Modus wenn Select aktiviert wird
            player.getPersistentData().remove("iv_safezone_remove");
            
            AdminSafeZoneManager.toggleSelectionMode(player.getUUID());
            boolean active = AdminSafeZoneManager.isInSelectionMode(player.getUUID());

            if (active) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.safezone.select_active")
                    .withStyle(ChatFormatting.GREEN));
            } else {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.safezone.select_deactivated")
                    .withStyle(ChatFormatting.RED));
            }
            return 1;
        }

        ctx.getSource().sendFailure(Component.translatable("message.intelligentvillagers.safezone.players_only").withStyle(ChatFormatting.RED));
        return 0;
    }

    /**
     * From an idle state, the first call sets the flag and turns selection on, which reports the
     * mode as active. A second call clears the flag and turns selection off. If plain selection
     * was already on, the toggle turns it off, the else branch reports deactivation, and the new
     * flag is removed, leaving both modes off.
     */
    private static int toggleRemove(CommandContext<CommandSourceStack> ctx) {
        if (ctx.getSource().getEntity() instanceof ServerPlayer player) {
            boolean wasRemove = player.getPersistentData().getBoolean("iv_safezone_remove");
            player.getPersistentData().putBoolean("iv_safezone_remove", !wasRemove);
            AdminSafeZoneManager.toggleSelectionMode(player.getUUID());
            boolean active = AdminSafeZoneManager.isInSelectionMode(player.getUUID());

            if (active && !wasRemove) {
                player.sendSystemMessage(Component.translatable("command.intelligentvillagers.safezone.remove_mode_active").withStyle(ChatFormatting.RED));
            } else {
                player.sendSystemMessage(Component.translatable("command.intelligentvillagers.safezone.remove_mode_deactivated").withStyle(ChatFormatting.RED));
                player.getPersistentData().remove("iv_safezone_remove");
            }
            return 1;
        }

        ctx.getSource().sendFailure(Component.translatable("message.intelligentvillagers.safezone.players_only").withStyle(ChatFormatting.RED));
        return 0;
    }

    private static int showInfo(CommandContext<CommandSourceStack> ctx) {
        int count = AdminSafeZoneManager.getProtectedCount();
        ctx.getSource().sendSuccess(() -> Component.translatable("command.intelligentvillagers.safezone.info", count).withStyle(ChatFormatting.GOLD), false);
        return 1;
    }

    /**
     * Reads the count before clearing, so the message and log report how many chunks were removed.
     */
    private static int clearAll(CommandContext<CommandSourceStack> ctx) {
        int count = AdminSafeZoneManager.getProtectedCount();
        AdminSafeZoneManager.clearAll();
        ctx.getSource().sendSuccess(() -> Component.translatable("command.intelligentvillagers.safezone.cleared", count).withStyle(ChatFormatting.RED), false);
        LOGGER.info("Admin cleared all {} safe zone chunks", count);
        return 1;
    }
}
