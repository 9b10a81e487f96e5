package com.fenravan.iv.client.ai;

import com.fenravan.iv.citizen.OllamaFailureReason;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.language.EffectiveLanguage;

import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Builds player-facing status messages for AI fallback states.
 *
 * <p>Formatting follows the Minecraft chat-color convention ({@code §X}):
 * <ul>
 *   <li>{@code §c} — error / speaker tag</li>
 *   <li>{@code §e} — warning (something failed but a user action helps)</li>
 *   <li>{@code §7} — muted hint / next step</li>
 * </ul>
 *
 * <p><b>Language.</b> Chat status lines follow {@link EffectiveLanguage}; local-model
 * failures are described by {@link OllamaFailureReason}. TTS and STT lines are German.
 *
 * <p><b>Cloud fallback opt-in.</b> Hints that point at cloud features branch on the
 * relevant {@link CloudFallbackConfig} flag.
 */
@OnlyIn(Dist.CLIENT)
public final class AIStatusHelper {

    private AIStatusHelper() {}

    /**
     * Chat status string combining the local Ollama failure reason with the (optional)
     * cloud fallback reason.
     *
     * <p>The cloud error line is shown whenever a cloud attempt reported a reason; the
     * generic "cloud also returned nothing" suffix only when
     * {@link CloudFallbackConfig#isTextEnabled()} is true.
     */
    public static String chatUnavailable(String citizenName,
                                          String localFailureReason,
                                          boolean cloudAttempted,
                                          String cloudFailureReason) {
        // Passing null as the model leaves the model name out of the description.
        return chatUnavailable(citizenName, localFailureReason, cloudAttempted, cloudFailureReason, null);
    }

    /** {@code failedModel} — the model tag that actually hit an Ollama error, when known. */
    public static String chatUnavailable(String citizenName,
                                         String localFailureReason,
                                         boolean cloudAttempted,
                                         String cloudFailureReason,
                                         String failedModel) {
        // Any language tag starting with "de" (for example "de_de") picks German for the local
        // reason and the fallback suffix; every other language gets English.
        boolean de = EffectiveLanguage.get().startsWith("de");
        String local = OllamaFailureReason.describe(localFailureReason, failedModel, de);
        String prefix = "§c[" + citizenName + "]§r ";
        boolean optIn = CloudFallbackConfig.isTextEnabled();
        // A cloud reason without a cloud attempt is ignored, and the cloud line is shown even if
        // text fallback is now switched off, because it reports an attempt that really happened.
        if (cloudAttempted && cloudFailureReason != null) {
            prefix += local + " ";
            // Known reasons map to their own translation key; anything else is treated as an empty reply.
            String reason = switch (cloudFailureReason) {
                // Both spellings of the login problem collapse onto one translation key, so the
                // player sees a single login message either way.
                case "login_required", "auth_required"       -> "login_required";
                case "payment_required", "forbidden", "rate_limit", "network",
                        "backend_not_configured", "session_changed",
                        "invalid_request", "model_unavailable", "busy"
                        -> cloudFailureReason;
                // Any reason not listed here, including an unknown server code, falls back to the
                // empty-reply message, so every built key has a translation entry.
                default ->"empty_body";
            };
            // Only the cloud message carries the warning colour; the local reason stays in the
            // default colour after the reset in the prefix.
            return prefix + "§e" + Component.translatable("iv.cloud_text.error." + reason).getString();
        } else if (!optIn) {
            return prefix + local;
        } else {
            return prefix + local + (de
                    ? " Der zusätzliche Cloud-Fallback hat ebenfalls keine Antwort geliefert."
                    : " The additional cloud fallback also returned no answer.");
        }
    }

    /**
     * TTS-path status, in priority order:
     * <ol>
     *   <li>A cloud failure reason is present → report the cloud TTS problem (rate-limit
     *       gets its own message).</li>
     *   <li>Neither Piper is installed nor cloud TTS opted in → point the player to both
     *       options.</li>
     *   <li>Otherwise → empty string.</li>
     * </ol>
     */
    public static String ttsUnavailable(boolean piperInstalled, String cloudFailureReason) {
        boolean optIn = CloudFallbackConfig.isTtsEnabled();
        // A reported cloud failure wins over the setup hint, so an installed Piper does not hide a
        // cloud outage.
        if (cloudFailureReason != null) {
            if ("rate_limit".equals(cloudFailureReason)) {
                return "§7(Cloud-TTS rate-limited — NPC bleibt kurz stumm.)";
            }
            return "§7(Cloud-TTS nicht erreichbar — NPC bleibt stumm.)";
        }
        if (!piperInstalled && !optIn) {
            return "§7(Keine Sprachausgabe konfiguriert — Piper installieren oder Cloud-TTS im ☁ aktivieren.)";
        }
        // An empty string means nothing should be shown; callers can test for it instead of
        // printing a blank line.
        return "";
    }

    /**
     * STT-path status. Same priority order as {@link #ttsUnavailable}, but the last case
     * reports that nothing was recognised instead of returning an empty string.
     */
    public static String sttUnavailable(boolean whisperInstalled, String cloudFailureReason) {
        boolean optIn = CloudFallbackConfig.isSttEnabled();
        if (cloudFailureReason != null) {
            if ("rate_limit".equals(cloudFailureReason)) {
                return "§eSpracherkennung rate-limited — kurz warten und nochmal drücken.";
            }
            return "§eSpracherkennung gerade nicht erreichbar.";
        }
        if (!whisperInstalled && !optIn) {
            return "§cSpracherkennung nicht konfiguriert. §7Installier Whisper lokal oder aktivier Cloud-STT.";
        }
        // Unlike the TTS path, this case never returns empty, because a configured engine that
        // still yields nothing means the speech was not understood.
        return "§eSpracherkennung hat nichts verstanden — nochmal probieren.";
    }

    /** Whether the cloud fallback is enabled for text, TTS and STT respectively. */
    public static boolean canUseCloudText() { return CloudFallbackConfig.isTextEnabled(); }
    public static boolean canUseCloudTts()  { return CloudFallbackConfig.isTtsEnabled(); }
    public static boolean canUseCloudStt()  { return CloudFallbackConfig.isSttEnabled(); }
}
