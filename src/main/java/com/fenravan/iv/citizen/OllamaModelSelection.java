/*
 * Picks the chat model to use from a list of installed Ollama models. The stored selection is kept
 * if it is installed and chat-capable; otherwise the list is filtered and ranked. Filtering drops
 * non-chat models and duplicates that share an identity. Ranking puts the preferred side, cloud or
 * local, first, then follows the preference lists, then sorts by name. A retired cloud selection
 * returns null instead of falling back.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

/**
 * Chooses a real Ollama chat model from the installed catalog.
 */
public final class OllamaModelSelection {
    /** Local models in order of preference. */
    private static final List<String> LOCAL_PREFERENCES = List.of(
            "qwen3:8b", "deepseek-r1:8b", "deepseek-r1:32b", "deepseek-r1:14b",
            "deepseek-r1:70b", "deepseek-r1:7b", "llama3.1:8b", "qwen2.5-coder:32b",
            "qwen2.5-coder:14b", "qwen2.5-coder:7b", "qwen2.5-coder:1.5b",
            "deepseek-coder:33b", "deepseek-coder:6.7b", "llama3.2:7b", "llama3.2:1b",
            "llama2:7b", "mistral:latest", "neural-chat", "orca-mini", "tinyllama");

    private OllamaModelSelection() {
    }

    /**
     * Uses the live catalog status and recommended cloud models. The overload below lets the
     * caller supply both.
     */
    public static String choose(List<String> installedModels, String selectedModel, boolean preferCloud) {
        return choose(installedModels, selectedModel, preferCloud, OllamaCloudCatalog::status,
                OllamaCloudCatalog.recommendedModels());
    }

    static String choose(List<String> installedModels,
                                 String selectedModel,
                                 boolean preferCloud,
                                 Function<String, OllamaCloudCatalog.Availability> cloudAvailability,
                                 List<String> cloudPreferences) {
        // A retired cloud selection returns null here even when it is not installed, so no other
        // model replaces it silently.
        if (OllamaCloudCatalog.isCloudModel(selectedModel)
                && cloudAvailability.apply(selectedModel) == OllamaCloudCatalog.Availability.RETIRED) {
           return null;
        }

        List<String> chatModels = new ArrayList<>();
        Set<String> seenIdentities = new HashSet<>();
        if (installedModels != null) {
            for (String model : installedModels) {
                // Duplicates are detected by identity and the first one wins, so "mistral" and
                // "mistral:latest" keep only whichever is listed first. Embedding and reranker
                // names are skipped.
                if (isChatCapableModelName(model) && seenIdentities.add(identity(model))) {
                    chatModels.add(model.trim());
                }
            }
        }

        // Keep the selected model when it is installed, unless it is a retired cloud model.
        String selected = identity(selectedModel);
        // A blank or unknown selection gives an empty identity, so it goes straight to ranking.
        if (!selected.isEmpty()) {
            for (String model : chatModels) {
                if (identity(model).equals(selected)) {
                    if (OllamaCloudCatalog.isCloudModel(model)
                            && cloudAvailability.apply(model) == OllamaCloudCatalog.Availability.RETIRED) {
                        return null;
                    }
                    // An installed selection is returned even if it is an UNLISTED cloud model;
                    // only the fallback list below drops unlisted entries.
                    return model;
                }
            }
        }

        chatModels.removeIf(model -> {
            if (!OllamaCloudCatalog.isCloudModel(model)) return false;
            OllamaCloudCatalog.Availability state = cloudAvailability.apply(model);
            return state == OllamaCloudCatalog.Availability.RETIRED || state == OllamaCloudCatalog.Availability.UNLISTED;
        });

        // Ranking example: preferCloud false with local "llama3.1:8b" and "qwen3:8b" installed.
        // Both score 0 on the first key, and their priorities are 6 and 0, so "qwen3:8b" wins. An
        // empty list gives null.
        return chatModels.stream()
                .min(Comparator.comparingInt(
                                (String model) -> OllamaCloudCatalog.isCloudModel(model) == preferCloud ? 0 : 1)
                        .thenComparingInt(model -> priority(model, cloudPreferences))
                        .thenComparing(String.CASE_INSENSITIVE_ORDER))
                .orElse(null);
    }

    /** Excludes catalog entries that cannot be sent a normal chat completion. */
    public static boolean isChatCapableModelName(String modelName) {
        // Only the part after the last slash is tested, so "library/nomic-embed-text" is rejected
        // because it contains "embed".
        if (modelName == null || modelName.isBlank()) return false;
        String name = modelName.trim().toLowerCase(Locale.ROOT);
        int slash = name.lastIndexOf('/');
        String baseName = slash < 0 ? name : name.substring(slash + 1);
        return !(baseName.contains("embed")
                || baseName.contains("rerank")
                || baseName.startsWith("bge-")
                || baseName.contains("minilm")
                || baseName.contains("snowflake-arctic")
                || baseName.contains("paraphrase-multilingual"));
    }

    /**
     * Cloud names get a "cloud/" prefix and local names a "local/" prefix, so a cloud and a local
     * model can never share an identity. A ":latest" suffix is dropped from local names only.
     */
    private static String identity(String modelName) {
        if (OllamaCloudCatalog.isCloudModel(modelName)) {
            return "cloud/" + OllamaCloudCatalog.cloudKey(modelName);
        }
        String name = OllamaCloudCatalog.normalized(modelName);
        if (name.isEmpty()) return "";
        if (name.endsWith(":latest")) name = name.substring(0, name.length() - ":latest".length());
        return "local/" + name;
    }

    /**
     * The priority is the index in the relevant preference list. A name that is not listed gets
     * the list size, so it ranks after every listed model.
     */
    private static int priority(String modelName, List<String> cloudPreferences) {
        if (OllamaCloudCatalog.isCloudModel(modelName)) {
            String requested = OllamaCloudCatalog.cloudKey(modelName);
            for (int index = 0; index < cloudPreferences.size(); index++) {
                String preferred = OllamaCloudCatalog.cloudKey(cloudPreferences.get(index));
                // A preference without a colon matches the whole family, so a bare family entry
                // covers every tagged cloud variant of that family.
                if (requested.equals(preferred)
                        || (!preferred.contains(":")
                        && OllamaCloudCatalog.family(requested).equals(preferred))) {
                    return index;
                }
            }
            return cloudPreferences.size();
        }

        String requested = identity(modelName);
        for (int index = 0; index < LOCAL_PREFERENCES.size(); index++) {
            if (requested.equals(identity(LOCAL_PREFERENCES.get(index)))) return index;
        }
        return LOCAL_PREFERENCES.size();
    }
}
