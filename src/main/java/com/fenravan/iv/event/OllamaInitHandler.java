/*
 * On the client, checks the configured Ollama chat model when the player joins a world, posts one
 * chat notice about the outcome, and keeps the detected model and any problem reason in static
 * fields that other code reads and updates. The first client tick starts a cloud catalog refresh
 * once. Login, logout and reset bump a session counter and clear cached state. checkSelection
 * chains a catalog refresh, a reachability test, a retirement check, model detection and then
 * either a catalog lookup or a warmup, and hands the result back to the client thread. The report
 * methods let inference code set or clear a problem for the same cloud model.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.citizen.OllamaCloudCatalog;
import com.fenravan.iv.citizen.OllamaFailureReason;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.language.EffectiveLanguage;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side event handler for Ollama initialization and model checking.
 *
 * On world join the selected Ollama model is checked and a notice describing its
 * state is posted to chat; an identical notice is not repeated.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class OllamaInitHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaInitHandler.class);

    /**
     * Set on the first client tick so that the startup catalog refresh runs only once, until
     * resetInitialization clears it.
     */
    private static boolean startupChecked = false;
    /**
     * Incremented on login, logout and reset. An async check captures the value and drops its
     * result if the value has changed by the time the check completes.
     */
    private static int session = 0;
    /**
     * Key of the last checked selection, the model name plus the cloud preference. A repeat call
     * with the same key is skipped.
     */
    private static String lastSelection = null;
    /**
     * Marked volatile, unlike the neighbouring fields, so that reads from any thread see the
     * latest write from the report methods or the check callback.
     */
    private static volatile String detectedModel = null;
    private static volatile String detectedProblemReason = null;
    /**
     * Text of the last chat notice. A completed check that produces the same text posts nothing.
     */
    private static String lastNotice = null;

    /**
     * Outcome of one check: the model, a reason key (null when nothing is wrong), and whether a
     * local warmup succeeded.
     */
    private record Check(String model, String reason, boolean warmedUp) {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (startupChecked) return;
        // The flag is set before the work, so the block runs on the first tick only, even if the
        // refresh later fails.
        startupChecked = true;

        if (LocalAIConfig.isOllamaEnabled()
                && OllamaCloudCatalog.shouldCheck(LocalAIConfig.getSelectedChatModel(),
                        LocalAIConfig.isPreferOllamaCloud())) {
            OllamaCloudCatalog.refreshIfNeeded();
        }
    }

    @SubscribeEvent
    public static void onPlayerJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        // The session bump invalidates any check still running from an earlier world. Clearing
        // lastSelection forces a fresh check even when the selection is unchanged. Unlike logout,
        // join keeps detectedModel.
        session++;
        lastSelection = null;
        detectedProblemReason = null;
        lastNotice = null;
        checkSelection();
    }

    @SubscribeEvent
    public static void onPlayerLeave(ClientPlayerNetworkEvent.LoggingOut event) {
        session++;
        lastSelection = null;
        detectedModel = null;
        detectedProblemReason = null;
        lastNotice = null;
    }

    public static void checkSelection() {
        Minecraft mc = Minecraft.getInstance();
        // Returns before lastSelection is updated, so a later call can still run once a player
        // exists or Ollama is enabled.
        if (mc.player == null || !LocalAIConfig.isOllamaEnabled()) return;
        String selected = LocalAIConfig.getSelectedChatModel();
        boolean preferCloud = LocalAIConfig.isPreferOllamaCloud();
        // For a model m with the cloud preference off, the key is "m|false". Changing either part
        // starts a new check.
        String selectionKey = selected + "|" + preferCloud;
        if (selectionKey.equals(lastSelection)) return;
        lastSelection = selectionKey;
        detectedProblemReason = null;

        // The session and player are captured now and compared in the final callback to discard
        // stale results.
        int expectedSession = session;
        LocalPlayer expectedPlayer = mc.player;
        OllamaClient client = OllamaClient.getInstance();
        // The catalog is refreshed first only when shouldCheck asks for it. Otherwise an
        // already-completed future lets the chain go on immediately.
        CompletableFuture<?> catalog = OllamaCloudCatalog.shouldCheck(selected, preferCloud)
                ? OllamaCloudCatalog.refreshIfNeeded()
                : CompletableFuture.completedFuture(null);
        catalog
            .thenCompose(ignored -> client.isAvailable())
            .thenCompose(available -> {
                if (!available) {
                    // An unreachable server ends the chain with no model and the reason
                    // connection_refused.
                    return CompletableFuture.completedFuture(new Check(null, "connection_refused", false));
                }
                // A retired selection is reported before any detection or warmup is attempted.
                if (OllamaCloudCatalog.isRetired(selected)) {
                    return CompletableFuture.completedFuture(new Check(selected, "model_retired", false));
                }
                return client.autoDetectModel().thenCompose(model -> {
                    // autoDetectModel yielding null is reported as model_missing under the
                    // selected name.
                    if (model == null) {
                        return CompletableFuture.completedFuture(new Check(selected, "model_missing", false));
                    }
                    // Cloud models are not warmed up. Their catalog status is mapped to a reason,
                    // and any status other than the three listed gives no reason.
                    if (OllamaCloudCatalog.isCloudModel(model)) {
                        String availabilityReason = switch (OllamaCloudCatalog.status(model)) {
                            case RETIRED -> "model_retired";
                            case UNLISTED -> "model_unlisted";
                            case UNKNOWN -> "catalog_unknown";
                            default -> null;
                        };
                        return CompletableFuture.completedFuture(new Check(model, availabilityReason, false));
                    }
                    // Local models are warmed up. On failure the client's last failure reason
                    // becomes the reason, and warmedUp records whether the warmup succeeded.
                    return client.warmupModel(model)
                            .thenApply(ok -> new Check(model, ok
                                    ? null
                                    : client.getLastFailureReason(), ok));
                });
            })
            .whenComplete((result, error) -> mc.execute(() -> {
                // Ignore results that belong to an older session, player or selection
                if (mc.player != expectedPlayer || session != expectedSession
                        || !selectionKey.equals(LocalAIConfig.getSelectedChatModel() + "|"
                                + LocalAIConfig.isPreferOllamaCloud())) {
                    // Nothing is changed for a stale result, so state stays as the current session
                    // and selection left it.
                    return;
                }
                if (error != null) {
                    LOGGER.warn("[Ollama Init] Model check failed: {}", error.toString());
                    // Clearing lastSelection lets the next checkSelection call retry the same
                    // selection after an exception.
                    lastSelection = null;
                    return;
                }

                // Notices are in German when the effective language code starts with "de", and in
                // English otherwise.
                boolean german = EffectiveLanguage.get().startsWith("de");
                detectedModel = result.model();
                detectedProblemReason = result.reason();
                String message;
                // catalog_unknown gets its own wording: the server is reachable and the model is
                // named, but the catalog could not be consulted.
                if ("catalog_unknown".equals(result.reason())) {
                    message = german
                            ? "Ollama erreichbar. Cloudkatalog derzeit nicht prüfbar; Modell: " + result.model()
                            : "Ollama is reachable. Cloud catalog cannot be checked right now; model: " + result.model();
                } else if (result.reason() != null) {
                    message = OllamaFailureReason.describe(result.reason(), result.model(), german);
                    // For retired or unlisted models, at most three recommended models are
                    // appended; a list of five, for example, adds only the first three, joined by
                    // commas.
                    if ("model_retired".equals(result.reason()) || "model_unlisted".equals(result.reason())) {
                        message += (german ? " Aktuelle Cloud-Auswahl: " : " Current cloud choices: ")
                                + String.join(", ", OllamaCloudCatalog.recommendedModels().stream().limit(3).toList());
                    }
                } else if (result.warmedUp()) {
                    message = german
                            ? "Ollama-Chatmodell geladen: " + result.model()
                            : "Ollama chat model loaded: " + result.model();
                } else {
                    // Reached when there is neither a reason nor a warmup, as for a cloud model
                    // whose catalog status gave no reason.
                    message = german
                            ? "Ollama-Cloudmodell aktuell gelistet: " + result.model()
                            + ". Anmeldung und Kontingent werden bei der Chat-Anfrage geprüft."
                            : "Ollama cloud model currently listed: " + result.model()
                            + ". Sign-in and allowance are checked when you send a chat request.";
                }
                // Deduplicates against the last posted text, so repeat checks with the same
                // outcome stay silent in chat.
                if (!message.equals(lastNotice)) {
                    lastNotice = message;
                    mc.player.sendSystemMessage(Component.literal("[Ollama] " + message));
                    LOGGER.info("[Ollama Init] {}", message);
                }
            }));
    }

    /** Returns the detected model name, or null if not yet detected. */
    public static String getDetectedModel() {
        return detectedModel;
    }

    /** Reports a missing, retired or unlisted Ollama Cloud model without creating a new chat line. */
    public static void reportInferenceFailure(String model, String reason) {
        // Only cloud models are tracked; reports about local models are ignored.
        if (!OllamaCloudCatalog.isCloudModel(model)) {
            return;
        }
        // Only these three reasons are stored, and any other reason leaves the current state
        // unchanged. No chat line is sent here; the notice handler reads the state instead.
        if ("model_missing".equals(reason)
                || "model_retired".equals(reason) || "model_unlisted".equals(reason)) {
            detectedModel = model;
            detectedProblemReason = reason;
        }
    }

    public static void reportInferenceSuccess(String model) {
        // The problem is cleared only when the model that succeeded matches the stored model by
        // cloud key.
        if (sameCloudModel(model, detectedModel)) {
            detectedProblemReason = null;
        }
    }

    public static String getDetectedProblemReason(String model) {
        // A caller asking about a different or non-cloud model gets null, so a stored reason
        // applies only to its own model.
        return sameCloudModel(model, detectedModel) ? detectedProblemReason : null;
    }

    private static boolean sameCloudModel(String first, String second) {
        // Both names must be cloud models. Comparing cloudKey values lets two names with the same
        // key count as one model.
        return OllamaCloudCatalog.isCloudModel(first)
                && OllamaCloudCatalog.isCloudModel(second)
                && OllamaCloudCatalog.cloudKey(first).equals(OllamaCloudCatalog.cloudKey(second));
    }

    /** Resets initialization state. */
    public static void resetInitialization() {
        // Bumping the session discards the results of checks still running, and clearing
        // startupChecked lets the next client tick refresh the catalog again.
        session++;
        startupChecked = false;
        lastSelection = null;
        lastNotice = null;
        detectedModel = null;
        detectedProblemReason = null;
    }
}
