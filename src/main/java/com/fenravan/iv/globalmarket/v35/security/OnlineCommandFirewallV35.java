/*
 * Intercepts server commands and game-mode changes while the online economy is enabled for the
 * level, and checks each one against the current survival-lock policy. A command is matched by its
 * raw text. A forbidden command is recorded in the audit queue and, unless the policy is
 * audit-only, cancelled with an exception attached. A switch into creative or spectator is
 * cancelled and pushed back to survival, and the player is warned. Each event reads the shared
 * policy snapshot, and the command path first triggers a rate-limited remote refresh.
 */
package com.fenravan.iv.globalmarket.v35.security;

import com.fenravan.iv.globalmarket.OnlineModeManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.CommandEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class OnlineCommandFirewallV35 {

    private OnlineCommandFirewallV35() {
    }

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        // The source may be the console or a command block, in which case getPlayerOrException
        // throws and sp stays null, so the audit record below then carries no player.
        CommandSourceStack src = event.getParseResults().getContext().getSource();
        ServerPlayer sp = null;
        try {
            sp = src.getPlayerOrException();
        } catch (Exception ignored) {
        }

        if (!OnlineModeManager.isOnlineEconomyEnabled(src.getLevel())) return;

        // The remote fetch is asynchronous, so this command is still judged by the snapshot read
        // on the next line, not by the newly requested one.
        OnlineSurvivalLockPolicyClientV35.refreshIfDue();
        OnlineSurvivalLockPolicyV35 p = OnlineSurvivalLockPolicyV35.current();
        if (!p.enabled) return;
        // Permission level 4 skips the check only when the policy allows a bypass; otherwise
        // operators are filtered like everyone else.
        if (p.allowPlayerBypass && src.hasPermission(4)) return;

        String raw = event.getParseResults().getReader().getString();
        if (p.isForbiddenCommand(raw)) {
            if (sp != null) {
                SurvivalLockAuditQueueV35.record(sp, "COMMAND_BLOCKED_V35", raw, p.auditOnly ? "AUDIT_ONLY" : "BLOCK");
                SurvivalLockAuditQueueV35.warn(sp, "Command im Online-Survival-Mode gesperrt: /" + raw);
            } else {
                SurvivalLockAuditQueueV35.record(null, "COMMAND_BLOCKED_V35", raw, p.auditOnly ? "AUDIT_ONLY" : "BLOCK");
            }
            // In audit-only mode the command is recorded but still runs.
            if (!p.auditOnly) {
                event.setCanceled(true);
                event.setException(new RuntimeException("VRRW Online Survival Lock v35 blocked command: " + raw));
            }
        }
    }

    @SubscribeEvent
    public static void onGameModeChange(PlayerEvent.PlayerChangeGameModeEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (!OnlineModeManager.isOnlineEconomyEnabled(sp.serverLevel())) return;
        OnlineSurvivalLockPolicyV35 p = OnlineSurvivalLockPolicyV35.current();
        // Unlike the command path, audit-only mode skips this handler entirely, so game-mode
        // changes leave no audit record in that mode.
        if (!p.enabled || p.auditOnly) return;

        var requested = event.getNewGameMode();
        if ((requested == GameType.CREATIVE || requested == GameType.SPECTATOR)
                && (p.forceSurvivalMode || p.blockCreativeSpectator)) {
            SurvivalLockAuditQueueV35.record(sp, "GAMEMODE_CHANGE_BLOCKED_V35", requested.getName(), "BLOCK");
            SurvivalLockAuditQueueV35.warn(sp, "Creative/Spectator ist in Online-Mode-Welten gesperrt.");
            sp.sendSystemMessage(Component.literal("§c[VRRW Online] Creative/Spectator ist in dieser Online-Welt gesperrt."));
            event.setCanceled(true);
            event.setNewGameMode(GameType.SURVIVAL);
        }
    }
}
