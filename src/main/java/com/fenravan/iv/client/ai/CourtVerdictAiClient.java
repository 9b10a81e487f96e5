/*
 * Turns a court case that the server sends as a JSON string into short pleas and a sentencing
 * position, then sends them back to the server. handleRequest calls generate, which asks the local
 * model client first and falls back to the cloud client only when that yields null. Both paths
 * pass the raw model text through parse. Every failure along the way becomes null or an exception
 * that is swallowed, so the server simply gets no reply.
 */
package com.fenravan.iv.client.ai;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.net.c2s.court.CourtVerdictResponseC2S;
import com.fenravan.iv.net.s2c.court.RequestCourtVerdictS2C;

import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-seitige KI-Komponente des Gerichtsverfahrens.
 *
 * Der Server entscheidet die Schuldfrage und schickt den fertigen Fall (mit Strafrahmen) an den Client.
 * Hier entstehen daraus Plaedoyers und eine Strafmass-Empfehlung, zuerst ueber das lokale Ollama,
 * sonst ueber die Cloud. Das Antwort-Feld <code>position</code> ist ein Anteil im Strafrahmen (0..100).
 *
 * Faellt die KI aus, antwortet diese Klasse gar nicht; der Server greift dann auf einen Rueckfallwert zurueck.
 */
public final class CourtVerdictAiClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CourtVerdictAiClient.class);

    private CourtVerdictAiClient() {}

    /**
     * The JSON shape in this prompt is the contract that parse relies on; the 0-100 scale matches
     * the clamp applied there, so changing one means changing the other.
     */
    private static final String SYSTEM_PROMPT = """
                Du bist Protokollant an einem mittelalterlichen Stadtgericht.
                Du bekommst einen Fall als JSON: Anklage, Strafrahmen, belastende und entlastende Umstaende.
                Die Schuldfrage ist bereits entschieden - du entscheidest sie NICHT.
                Deine Aufgabe: kurze Plaedoyers und eine Strafmass-Empfehlung innerhalb des Rahmens.
                Antworte AUSSCHLIESSLICH mit JSON in genau dieser Form, ohne Markdown:
                {"prosecution":"...","defense":"...","reasoning":"...","position":50}
                prosecution, defense und reasoning je hoechstens 200 Zeichen.
                position ist eine ganze Zahl 0-100: 0 = mildeste Strafe des Rahmens, 100 = haerteste.
                Waege die Umstaende ab: viele Vorstrafen und hohe Schwere sprechen fuer einen hohen Wert,
                Ersttaeterschaft und mildernde Umstaende fuer einen niedrigen.
            """;

    /**
     * Holds one parsed model answer; position is already clamped to 0..100 by the time an instance
     * exists.
     */
    private record Parsed(String prosecution, String defense, String reasoning, int position) {}

    /** Erzeugt Plaedoyers und Strafmass fuer einen vom Server geschickten Fall und schickt sie zurueck. */
    public static void handleRequest(RequestCourtVerdictS2C packet) {
        generate(packet.contextJson()).thenAccept(result -> {
            if (result == null) return; // kein Ergebnis -> der Server greift auf seinen Rueckfallwert zurueck
            // Nonce, case id and court position are copied unchanged from the request so the
            // server can match this reply to the case it asked about.
            PacketDistributor.sendToServer(new CourtVerdictResponseC2S(
                    packet.nonce(), packet.caseId(), packet.courtPos(),
                    result.prosecution, result.defense, result.reasoning, result.position));
        }).exceptionally(e -> {
            // Only exceptions thrown inside the thenAccept callback, such as a failing send, reach
            // this handler, because both generation paths already turn their own errors into null.
            LOGGER.debug("[CourtAI] Verdict generation failed, server falls back: {}", e.toString());
            return null;
        });
    }

    // ==================== Generierung (lokal -> Cloud) ====================

    private static CompletableFuture<Parsed> generate(String contextJson) {
        // The cloud call starts only after the local future completes with null, so the two
        // backends are never queried in parallel for one case.
        return localOllama(contextJson).thenCompose(local ->
                local != null ? CompletableFuture.completedFuture(local) : cloudFallback(contextJson));
    }

    private static CompletableFuture<Parsed> localOllama(String contextJson) {
        // When this flag is set, the local path is skipped at once and generate goes straight to
        // the cloud fallback.
        if (OllamaClient.DEDICATED_SERVER_DISABLED) return CompletableFuture.completedFuture(null);
        try {
            return OllamaClient.getInstance()
                    .chatSimple(contextJson, new ArrayList<>(), SYSTEM_PROMPT)
                    .thenApply(CourtVerdictAiClient::parse)
                    .exceptionally(e -> null);
        } catch (Throwable t) {
            // Catches anything the client throws synchronously, before a future exists, so
            // generate still receives a future that completes with null.
            return CompletableFuture.completedFuture(null);
        }
    }

    private static CompletableFuture<Parsed> cloudFallback(String contextJson) {
        try {
            return CloudAIFallbackClient
                    .chatSingle(SYSTEM_PROMPT, contextJson)
                    .thenApply(CourtVerdictAiClient::parse)
                    .exceptionally(e -> null);
        } catch (Throwable t) {
            // Same as in the local path: synchronous throws become a null result instead of
            // escaping into handleRequest.
            return CompletableFuture.completedFuture(null);
        }
    }

    /** Tolerante JSON-Extraktion: nimmt den Text zwischen der ersten '{' und der letzten '}'. */
    private static Parsed parse(String raw) {
        // Null or blank text yields null, which makes generate try the cloud path.
        if (raw == null || raw.isBlank()) return null;
        int start = raw.indexOf('{');
        int end = raw.lastIndexOf('}');
        // Text such as "Sure: {...} done" is cut down to the braces; when there is no '{' before a
        // '}', the text is rejected.
        if (start < 0 || end <= start) return null;
        try {
            JsonObject json = JsonParser.parseString(raw.substring(start, end + 1)).getAsJsonObject();
            // A missing position defaults to the middle of the range; the clamp then maps 140 to
            // 100 and -5 to 0.
            int position = json.has("position") ? json.get("position").getAsInt() : 50;
            return new Parsed(
                    str(json, "prosecution"),
                    str(json, "defense"),
                    str(json, "reasoning"),
                    Math.max(0, Math.min(100, position)));
        } catch (Exception e) {
            // Non-object JSON, a non-numeric position and syntax errors all end here as null.
            LOGGER.debug("[CourtAI] Unparseable model output, ignoring");
            return null;
        }
    }

    private static String str(JsonObject json, String key) {
        try {
            // Missing keys, JSON null and values that cannot be read as strings all become "", so
            // one bad field does not discard the whole answer.
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
        } catch (Exception e) {
            return "";
        }
    }
}
