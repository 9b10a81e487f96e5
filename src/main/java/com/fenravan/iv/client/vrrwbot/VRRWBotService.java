/*
 * Answers a player's question by trimming it, normalizing the language, running a knowledge search
 * and passing the question, a snapshot of the chat history and the search result to the AI client.
 * Failures in the future chain are turned into values: a failed search becomes an empty bundle
 * tagged "retrieval_error" so answering still goes ahead, and a later failure becomes a localized
 * fallback Answer tagged "pipeline_error". Callers therefore get a normal Answer for failures
 * inside the chain.
 */
package com.fenravan.iv.client.vrrwbot;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.fenravan.iv.client.vrrwbot.VRRWBotModels.Answer;
import com.fenravan.iv.client.vrrwbot.VRRWBotModels.ChatTurn;
import com.fenravan.iv.client.vrrwbot.VRRWBotModels.KnowledgeBundle;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VRRWBotService {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWBotService.class);

    private VRRWBotService() {
    }

    public static CompletableFuture<Answer> ask(String question, String language) {
        return ask(question, language, List.of());
    }

    public static CompletableFuture<Answer> ask(
        String question,
        String language,
        List<ChatTurn> history
    ) {
        // A null question becomes empty, and text is capped at 500 characters, so a 620-character
        // question keeps only its first 500.
        String clean = question == null ? "" : question.strip();
        if (clean.length() > 500) {
            clean = clean.substring(0, 500);
        }
        // The lambdas below need effectively final copies, since clean may be reassigned above.
        String finalQuestion = clean;
        String finalLanguage = VRRWKnowledgeService.normalizeLanguage(language);
        // Snapshotting the history keeps later changes by the caller out of the async call; a null
        // element makes List.copyOf throw here, before any future exists.
        List<ChatTurn> safeHistory = history == null ? List.of() : List.copyOf(history);
        LOGGER.info(
            "[VRRW Bot v7] Question submitted ({} chars, language={})",
            finalQuestion.length(),
            finalLanguage
        );
        // The first exceptionally covers only the search, so retrieval failures still reach the AI
        // client with an empty bundle.
        return VRRWKnowledgeService.search(finalQuestion, finalLanguage)
            .exceptionally(error -> {
                LOGGER.warn("[VRRW Bot v7] Retrieval pipeline failed: {}", rootMessage(error));
                return new KnowledgeBundle(List.of(), false, "retrieval_error");
            })
            .thenCompose(knowledge -> VRRWBotAiClient.answer(finalQuestion, finalLanguage, safeHistory, knowledge))
            .exceptionally(error -> {
                LOGGER.error("[VRRW Bot v7] Answer pipeline failed", error);
                return new Answer(
                    fatalMessage(finalLanguage, rootMessage(error)),
                    "Fehlerdiagnose",
                    List.of(),
                    "pipeline_error"
                );
            });
    }

    /**
     * Falls back to "en_us" when there is no client instance or language manager.
     */
    public static String currentLanguage() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.getLanguageManager() != null) {
            return VRRWKnowledgeService.normalizeLanguage(minecraft.getLanguageManager().getSelected());
        }
        return "en_us";
    }

    private static String fatalMessage(String language, String detail) {
        // The technical note is added only when a detail exists; rootMessage returns empty only
        // for a null error.
        String suffix = detail.isBlank() ? "" : "\n\nTechnischer Hinweis: " + detail;
        // Language codes not listed here fall through to the English text.
        return switch (VRRWKnowledgeService.normalizeLanguage(language)) {
            case "de_de" -> "Der VRRW Bot konnte die Anfrage nicht vollständig ausführen. Prüfe, ob dieses neue JAR geladen wurde, ob Ollama läuft und ob der botportal.example-Endpunkt veröffentlicht ist." + suffix;
            case "fr_fr" -> "VRRW Bot n’a pas pu terminer la requête. Vérifiez le JAR, Ollama et le point d’accès botportal.example." + suffix;
            case "es_es" -> "VRRW Bot no pudo completar la solicitud. Comprueba el JAR, Ollama y el endpoint de botportal.example." + suffix;
            case "hr_hr" -> "VRRW Bot nije mogao dovršiti upit. Provjerite JAR, Ollamu i botportal.example endpoint." + suffix;
            default -> "VRRW Bot could not complete the request. Check the loaded JAR, Ollama and the botportal.example endpoint." + suffix;
        };
    }

    private static String rootMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        Throwable cursor = error;
        // Walks to the deepest cause; the self-reference check stops a cause that points to itself
        // from looping forever.
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        // Exceptions without a message are reported by their simple class name.
        if (message == null || message.isBlank()) {
            message = cursor.getClass().getSimpleName();
        }
        // Line breaks are flattened so the detail stays on one log or chat line; a 250-character
        // message is cut to 180 characters plus "…".
        message = message.replace('\n', ' ').replace('\r', ' ').strip();
        return message.length() <= 180 ? message : message.substring(0, 180) + "…";
    }
}
