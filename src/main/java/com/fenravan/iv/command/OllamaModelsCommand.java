/*
 * Registers /ollamamodels. Without an argument it lists the installed models that OllamaClient
 * treats as chat-capable and marks the selected one. With select it checks a name, stores it in
 * LocalAIConfig and applies it to the shared client.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.config.LocalAIConfig;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Command: /ollamamodels [select <model>]
 * Lists the models installed in the local Ollama and selects the chat model. Client only.
 */
public class OllamaModelsCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("ollamamodels")
                .executes(ctx -> list(ctx.getSource()))
                .then(Commands.literal("select")
                    .then(Commands.argument("model", StringArgumentType.greedyString())
                        .executes(ctx -> select(ctx.getSource(), StringArgumentType.getString(ctx, "model")))))
        );
    }

    private static int list(CommandSourceStack source) {
        // Read once before the async query, so every listed line is compared with the same
        // selection.
        String selected = LocalAIConfig.getSelectedChatModel();
        // The model list arrives asynchronously, and the messages are sent from the server thread.
        OllamaClient.getInstance().getAvailableModels().thenAccept(models -> source.getServer().execute(() -> {
            // An empty list gives one failure message and no header.
            if (models.isEmpty()) {
                source.sendFailure(Component.literal("§cKeine Ollama-Modelle gefunden (läuft Ollama?)"));
                return;
            }
            source.sendSuccess(() -> Component.literal("§6Installierte Ollama-Modelle:"), false);
            for (String model : models) {
                // Models that are not chat-capable are hidden, so the header may be followed by no
                // lines at all.
                if (!OllamaClient.isChatCapableModelName(model)) continue;
                // Case is ignored when marking the active model.
                String mark = model.equalsIgnoreCase(selected) ? " §a(aktiv)" : "";
                source.sendSuccess(() -> Component.literal("§7- §f" + model + mark), false);
            }
        }));
        return 1;
    }

    private static int select(CommandSourceStack source, String model) {
        // The greedy argument takes the rest of the line, so names with colons or spaces arrive
        // whole; a rejected name changes nothing.
        if (!OllamaClient.isChatCapableModelName(model)) {
            source.sendFailure(Component.literal("§c" + model + " ist kein Chatmodell."));
            return 0;
        }
        // Both the stored setting and the running client are updated, so the two stay in step.
        LocalAIConfig.setSelectedChatModel(model);
        OllamaClient.getInstance().setModel(model);
        source.sendSuccess(() -> Component.literal("§aChatmodell gesetzt: §f" + model), false);
        return 1;
    }
}
