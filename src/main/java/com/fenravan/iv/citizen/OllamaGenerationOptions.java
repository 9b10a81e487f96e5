package com.fenravan.iv.citizen;

import com.google.gson.JsonObject;

import java.util.Locale;

/**
 * Chat options per model. GPT-OSS models get the thinking level {@code "low"};
 * every other model gets the boolean {@code think} value {@code false}.
 */
public final class OllamaGenerationOptions {
    private OllamaGenerationOptions() {
    }

    /**
     * Matches "gpt-oss" exactly or any tagged variant such as "gpt-oss:20b", case-insensitively; a
     * name like "gpt-oss-mini" does not match. Null counts as no match.
     */
    public static boolean requiresThinkingLevel(String model) {
        String normalized = model == null ? "" : model.toLowerCase(Locale.ROOT);
        return normalized.startsWith("gpt-oss:") || normalized.equals("gpt-oss");
    }

    /**
     * Overwrites any existing "think" property on the body; the value is a string for GPT-OSS and
     * a boolean for all others.
     */
    public static void applyThinking(JsonObject body, String model) {
        if (requiresThinkingLevel(model)) {
            body.addProperty("think", "low");
        } else {
            body.addProperty("think", false);
        }
    }

    /**
     * Models that use a thinking level get at least 512 tokens; all others keep the
     * ordinary limit.
     */
    public static int tokenLimit(String model, int ordinaryLimit) {
        // For example a limit of 200 becomes 512 for "gpt-oss:20b", while 800 stays 800.
        return requiresThinkingLevel(model) ? Math.max(512, ordinaryLimit) : ordinaryLimit;
    }
}
