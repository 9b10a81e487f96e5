/*
 * Registers the operator-only /voicechat command tree with Brigadier and implements its five
 * handlers. Each handler takes the command source from the context, reads config values or the
 * SessionManager singleton, and replies with chat lines. Only the two clear handlers change state,
 * through clearPlayerSessions. The test handler makes a blocking HTTP GET to the configured
 * gateway's /health path and reports the status, a truncated body or the failure. Every path
 * returns 1 except an unknown player in clear, which returns 0.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.voicechat.SessionManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * AI Voice Chat 相关命令。
 *
 * <p>用法：</p>
 * <ul>
 *   <li>{@code /voicechat status} -- 显示配置与运行时状态</li>
 *   <li>{@code /voicechat reload} -- 显示配置重载确认与重启提示</li>
 *   <li>{@code /voicechat clear <player>} -- 清除指定玩家的 voice-chat 会话</li>
 *   <li>{@code /voicechat clearall} -- 清除所有在线玩家的 voice-chat 会话</li>
 *   <li>{@code /voicechat test} -- 测试 AI gateway 连接</li>
 * </ul>
 *
 * <p>所有命令要求权限等级 2 (OP)。</p>
 */
public class VoiceChatCommand {

    /**
     * Call this with the server's dispatcher during command registration. The permission check
     * sits on the root literal, so every subcommand inherits level 2 and non-operators can neither
     * run nor be suggested any of them.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("voicechat")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("status")
                    .executes(VoiceChatCommand::status))
                .then(Commands.literal("reload")
                    .executes(VoiceChatCommand::reload))
                .then(Commands.literal("clear")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .executes(VoiceChatCommand::clearPlayer)))
                .then(Commands.literal("clearall")
                    .executes(VoiceChatCommand::clearAll))
                .then(Commands.literal("test")
                    .executes(VoiceChatCommand::test))
        );
    }

    /**
     * 显示当前 voice-chat 配置和运行时统计。
     */
    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        // Stats are read once up front, so both runtime lines come from the same snapshot.
        SessionManager.SessionStats stats = SessionManager.getInstance().getStats();

        // Every line in this listing passes false, so it goes only to the sender and is not
        // broadcast to other operators.
        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.status_header")
            .withStyle(ChatFormatting.GOLD), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.ai_gateway_url", VoiceChatConfig.AI_GATEWAY_URL.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.npc_radius", VoiceChatConfig.NPC_RADIUS.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.language", VoiceChatConfig.LANGUAGE.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.tts_enabled", VoiceChatConfig.TTS_ENABLED.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.tts_voice", VoiceChatConfig.TTS_VOICE.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.literal(""), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.statistics_header")
            .withStyle(ChatFormatting.GOLD), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.active_sessions", stats.activeSessions())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.players_on_cooldown", stats.playersOnCooldown())
            .withStyle(ChatFormatting.YELLOW), false);

        // The last two lines print configured values, not runtime counts, even though they appear
        // under the statistics header.
        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.max_history_turns", VoiceChatConfig.MAX_HISTORY_TURNS.get())
            .withStyle(ChatFormatting.YELLOW), false);

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.cooldown", VoiceChatConfig.COOLDOWN_MS_PER_PLAYER.get())
            .withStyle(ChatFormatting.YELLOW), false);

        return 1;
    }

    /**
     * 发送配置重载确认和重启提示。
     */
    private static int reload(CommandContext<CommandSourceStack> ctx) {
        // Changes no state here and only sends two messages. The confirmation passes true, so it
        // is also broadcast to other operators and logged, while the restart note goes only to the
        // sender.
        CommandSourceStack source = ctx.getSource();

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.config_reloaded")
            .withStyle(ChatFormatting.GREEN), true);
        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.restart_note")
            .withStyle(ChatFormatting.YELLOW), false);

        return 1;
    }

    /**
     * 清除指定玩家的 voice-chat 会话。
     */
    private static int clearPlayer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        String playerName = StringArgumentType.getString(ctx, "player");

        // Only players who are currently online resolve. An unknown or offline name gets the
        // failure reply and returns 0, which Brigadier reports as zero successes.
        ServerPlayer onlinePlayer = source.getServer().getPlayerList().getPlayerByName(playerName);
        if (onlinePlayer == null) {
            source.sendFailure(Component.translatable(
                "command.intelligentvillagers.voicechat.player_not_found", playerName)
                .withStyle(ChatFormatting.RED));
            return 0;
        }

        // Clears by the resolved player's UUID; the typed name is used only for the lookup and in
        // the reply.
        SessionManager.getInstance().clearPlayerSessions(onlinePlayer.getUUID());

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.cleared_player_sessions", playerName)
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * 清除所有在线玩家的 voice-chat 会话。
     */
    private static int clearAll(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // The count is read before the loop because clearing lowers it, so the reply reports how
        // many sessions were active before clearing.
        SessionManager.SessionStats statsBefore = SessionManager.getInstance().getStats();
        for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
            SessionManager.getInstance().clearPlayerSessions(player.getUUID());
        }

        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.cleared_all_sessions", statsBefore.activeSessions())
            .withStyle(ChatFormatting.GREEN), true);
        return 1;
    }

    /**
     * 测试 AI gateway 连接，通过 /health 验证可达性。
     */
    private static int test(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // The notice goes out before the request, so the sender sees it even when the request
        // later fails.
        source.sendSuccess(() -> Component.translatable(
            "command.intelligentvillagers.voicechat.testing_gateway")
            .withStyle(ChatFormatting.YELLOW), false);

        String gatewayUrl = VoiceChatConfig.AI_GATEWAY_URL.get();
        // A null URL, or one without an http or https prefix, is rejected before any request is
        // built.
        if (gatewayUrl == null || (!gatewayUrl.startsWith("http://") && !gatewayUrl.startsWith("https://"))) {
            source.sendFailure(Component.literal("§cAI gateway URL has invalid scheme").withStyle(ChatFormatting.RED));
            return 1;
        }

        try {
            // A new client is made on each call, and /health is appended to the configured URL
            // unchanged. URI.create throws IllegalArgumentException for a malformed URL, which
            // lands in the catch below.
            HttpClient client = HttpClient.newHttpClient();
            HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(gatewayUrl + "/health"))
                .timeout(Duration.ofSeconds(5))
                .GET()
                .build();

            HttpResponse<String> response = SafeHttp.send(client, request);

            // Only exactly 200 counts as reachable. Any other status, including other 2xx codes,
            // is reported by its number as an error.
            if (response.statusCode() == 200) {
                source.sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.voicechat.gateway_reachable")
                    .withStyle(ChatFormatting.GREEN), false);

                String respBody = response.body();
                // A null body becomes empty, and a body over 500 characters is cut to its first
                // 500 plus an ellipsis. An 800-character reply therefore shows 500 characters and
                // "…", while a body of 500 or fewer passes through unchanged.
                String bodyTrunc = respBody == null ? "" :
                    (respBody.length() > 500 ? respBody.substring(0, 500) + "…" : respBody);
                source.sendSuccess(() -> Component.translatable(
                    "command.intelligentvillagers.voicechat.gateway_response", bodyTrunc)
                    .withStyle(ChatFormatting.YELLOW), false);

            } else {
                source.sendFailure(Component.translatable(
                    "command.intelligentvillagers.voicechat.gateway_status_error", response.statusCode())
                    .withStyle(ChatFormatting.RED));
            }

        } catch (Exception e) {
            // Any exception from building, sending or reading the request ends up here. Four lines
            // go to the sender: a failure notice, the exception message, the configured URL and a
            // hint to check that the gateway is running.
            source.sendFailure(Component.translatable(
                "command.intelligentvillagers.voicechat.gateway_connect_failed")
                .withStyle(ChatFormatting.RED));
            source.sendFailure(Component.translatable(
                "command.intelligentvillagers.voicechat.gateway_error", e.getMessage())
                .withStyle(ChatFormatting.RED));
            source.sendFailure(Component.translatable(
                "command.intelligentvillagers.voicechat.gateway_url", gatewayUrl)
                .withStyle(ChatFormatting.YELLOW));
            source.sendFailure(Component.translatable(
                "command.intelligentvillagers.voicechat.ensure_running")
                .withStyle(ChatFormatting.YELLOW));
        }

        // Returns 1 after a failure reply as well, so the command result does not tell a reachable
        // gateway from an unreachable one.
        return 1;
    }
}
