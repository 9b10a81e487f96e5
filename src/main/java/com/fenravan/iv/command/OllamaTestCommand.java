/*
 * Registers /ollamatest, which runs a three-step asynchronous check: reachability, then the
 * configured model or an auto-detected one, then one chat reply to the given message or to a
 * default greeting. Each step reports through the server thread, and a failure at any step ends in
 * one failure message.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.citizen.OllamaClient;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command: /ollamatest [message]
 * Checks that the local Ollama service answers: reachability, the model in use, and one reply.
 */
public class OllamaTestCommand {
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaTestCommand.class);

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("ollamatest")
                .executes(ctx -> test(ctx.getSource(), "Sag Hallo in einem Satz."))
                .then(Commands.argument("message", StringArgumentType.greedyString())
                    .executes(ctx -> test(ctx.getSource(), StringArgumentType.getString(ctx, "message"))))
        );
    }

    private static int test(CommandSourceStack source, String message) {
        // When this flag is set no check starts and the command returns 0.
        if (OllamaClient.DEDICATED_SERVER_DISABLED) {
            source.sendFailure(Component.literal("§eOllama läuft auf jedem Client, nicht auf dem Dedicated Server."));
            return 0;
        }
        OllamaClient client = OllamaClient.getInstance();
        source.sendSuccess(() -> Component.literal("§7Teste Ollama..."), false);
        client.isAvailable()
            .thenCompose(available -> {
                // Throwing inside thenCompose completes the chain exceptionally and skips the
                // later stages, so control goes straight to whenComplete.
                if (!available) throw new IllegalStateException("Ollama ist nicht erreichbar (127.0.0.1:11434)");
                // The configured model is used when set; otherwise auto-detection supplies one,
                // which may be null.
                return client.getModel() != null
                    ? java.util.concurrent.CompletableFuture.completedFuture(client.getModel())
                    : client.autoDetectModel();
            })
            .thenCompose(model -> {
                if (model == null) throw new IllegalStateException("Kein nutzbares Modell installiert");
                reply(source, "§aOllama erreichbar, Modell: §f" + model);
                // Sent with an empty history list and null as the third argument.
                return client.chatSimple(message, new ArrayList<>(), null);
            })
            .whenComplete((answer, error) -> {
                if (error != null) {
                    // whenComplete usually gets the thrown exception wrapped in a
                    // CompletionException, so its cause holds the readable message; an unwrapped
                    // error is used as it is.
                    Throwable cause = error.getCause() != null ? error.getCause() : error;
                    LOGGER.warn("Ollama test failed: {}", cause.getMessage());
                    source.getServer().execute(() -> source.sendFailure(Component.literal("§cOllama-Test fehlgeschlagen: " + cause.getMessage())));
                } else {
                    reply(source, "§aAntwort: §f" + answer);
                }
            });
        // Returns at once; the results arrive later as chat messages.
        return 1;
    }

    private static void reply(CommandSourceStack source, String text) {
        // Future stages may complete on another thread, so the message is posted to the server
        // thread.
        source.getServer().execute(() -> source.sendSuccess(() -> Component.literal(text), false));
    }
}
