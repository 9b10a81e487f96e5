/*
 * Turns Ollama failures into short reason codes and turns those codes into a player-facing message
 * in German or English. fromHttp maps an HTTP status to a code, and describe takes that code, or
 * any other code a caller passes, and builds the matching sentence with the model name inserted.
 * The two methods share only the code strings, so every code that fromHttp can return must also
 * have a case in describe or it falls to the generic text.
 */
package com.fenravan.iv.citizen;

/** Pure classification and user-facing wording for Ollama Cloud failures. */
public final class OllamaFailureReason {
    private OllamaFailureReason() {
    }

    /**
     * Only the seven listed statuses get their own code; for example 404 gives "model_missing".
     * Any other status below 500 becomes "http_" plus the number, such as "http_418".
     */
    public static String fromHttp(int status) {
        return switch (status) {
            case 400 -> "model_incompatible";
            case 401 -> "ollama_auth";
            case 402 -> "ollama_payment";
            case 403 -> "ollama_forbidden";
            case 404 -> "model_missing";
            case 410 -> "model_retired";
            case 429 -> "ollama_rate_limit";
            // Any status of 500 or more, for example 503, collapses to one server-error code, so
            // the exact 5xx value is not kept.
            default -> status >= 500
                    ? "ollama_server_error"
                    : "http_" + status;
        };
    }

    public static String describe(String reason, String model, boolean german) {
        // A null or blank model leaves the name out entirely, so the sentences still read cleanly;
        // otherwise "qwen3:8b" becomes " (qwen3:8b)". The section sign is swapped for '?' because
        // Minecraft text treats it as the start of a formatting code.
        String modelName = model == null || model.isBlank()
                ? "" : " (" + model.replace('\u00a7', '?') + ")";
        // A null reason is read as "no_response", which has no case of its own and so gets the
        // default text.
        return switch (reason == null ? "no_response" : reason) {
            case "model_retired" -> german
                    ? "Das Ollama-Cloudmodell" + modelName + " wurde eingestellt (HTTP 410). "
                            + "Bitte unter KI-Einstellungen > Sprachmodell ein aktuelles Modell wählen."
                    : "The Ollama cloud model" + modelName + " was retired (HTTP 410). "
                            + "Please choose a current model in AI settings > Chat model.";
            // fromHttp never returns "model_unlisted", "timeout", "connection_refused",
            // "local_disabled" or "queue_full"; these cases only match codes that callers pass in.
            case "model_unlisted" -> german
                    ? "Das Cloudmodell" + modelName + " steht nicht mehr im aktuellen Ollama-Katalog. "
                            + "Bitte die Auswahl unter KI-Einstellungen > Sprachmodell prüfen und gegebenenfalls wechseln."
                    : "The cloud model" + modelName + " is no longer listed in Ollama's current catalog. "
                            + "Check AI settings > Chat model and switch if needed.";
            case "model_missing" -> german
                    ? "Ollama ist erreichbar, aber das gewählte Modell" + modelName + " fehlt. "
                            + "Bitte ein installiertes Modell wählen oder herunterladen."
                    : "Ollama is reachable, but the selected model" + modelName + " is missing. "
                            + "Choose an installed model or download one.";
            case "model_incompatible" -> german
                    ? "Ollama hat die Anfrage für das Modell" + modelName + " abgelehnt (HTTP 400). "
                            + "Bitte ein anderes Chatmodell wählen; Details stehen im Log."
                    : "Ollama rejected the request for model" + modelName + " (HTTP 400). "
                            + "Choose another chat model; details are in the log.";
            case "ollama_auth" -> german
                    ? "Ollama Cloud benötigt eine Anmeldung. Bitte bei Ollama anmelden; ein Pollinations-Schlüssel hilft hier nicht."
                    : "Ollama Cloud requires sign-in. Please sign in to Ollama; a Pollinations key does not apply here.";
            // The payment (402) and forbidden (403) codes share one message.
            case "ollama_payment",
                    "ollama_forbidden" -> german
                    ? "Ollama Cloud verweigert den Modellzugriff. "
                            + "Bitte Konto, Kontingent und Modellfreigabe bei Ollama prüfen."
                    : "Ollama Cloud denied model access. Check your Ollama account, allowance and model access.";
            case "ollama_rate_limit" -> german
                    ? "Das Ollama-Cloudkontingent ist gerade begrenzt. "
                            + "Bitte später erneut versuchen oder ein lokales Modell wählen."
                    : "Ollama Cloud is rate-limited. Retry later or select a local model.";
            case "timeout" -> german
                    ? "Ollama hat nicht rechtzeitig geantwortet. Das Modell lädt möglicherweise noch; bitte erneut versuchen."
                    : "Ollama did not answer in time. The model may still be loading; please retry.";
            case "connection_refused" -> german
                    ? "Der lokale Ollama-Dienst ist nicht erreichbar. Bitte Ollama starten."
                    : "The local Ollama service is unreachable. Please start Ollama.";
            case "local_disabled" -> german
                    ? "Ollama ist in den KI-Einstellungen deaktiviert."
                    : "Ollama is disabled in AI settings.";
            case "queue_full" -> german
                    ? "Die KI verarbeitet gerade zu viele Anfragen. Bitte kurz warten."
                    : "The AI request queue is busy. Please wait a moment.";
            case "ollama_server_error" -> german
                    ? "Ollama hat einen Serverfehler gemeldet. Bitte später erneut versuchen."
                    : "Ollama returned a server error. Please retry later.";
            // Any code without a case lands here, including every "http_NNN" code from fromHttp
            // and the "no_response" fallback.
            default -> german
                    ? "Ollama hat keine verwertbare Chatantwort geliefert. "
                            + "Bitte Modell und Log prüfen."
                    : "Ollama returned no usable chat response. Please check the selected model and log.";
        };
    }
}
