package com.fenravan.iv.client.voice;

import com.fenravan.iv.config.VoiceChatConfig;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches Minecraft's own language setting and switches the default Piper
 * TTS voice whenever the player changes it, so the voice follows the game
 * language automatically.
 *
 * Polls every 20 client ticks; the check is one method call plus a string
 * compare.
 *
 * Piper voice mapping (by the first two letters of the Minecraft language code):
 *
 *   de → de_DE-thorsten-medium
 *   en → en_US-ryan-high
 *   fr → fr_FR-siwis-medium
 *   es → es_ES-carrie-medium
 *   it → it_IT-judy-medium
 *   ru → ru_RU-irina-medium
 *   nl → nl_NL-mls-medium
 *   pl → pl_PL-darkman-medium
 *   pt → pt_BR-faber-medium
 *   hr → hr_HR-default-medium
 *
 * Any other language falls back to English. Nothing is changed while
 * AUTO_LANGUAGE_SELECTION is off.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class LanguageChangeWatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(LanguageChangeWatcher.class);

    /** Poll interval in client ticks (20/s). 20 = check roughly every second. */
    private static final long POLL_INTERVAL_TICKS = 20L;

    /** Tick counter accumulated across calls — compared modulo POLL_INTERVAL_TICKS. */
    private static long tickCounter = 0L;

    /** Last-known MC language. Null until the first poll runs. */
    private static String lastSeenLanguage = null;

    private LanguageChangeWatcher() {}

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        tickCounter++;
        // Only every 20th tick does any work; the counter is never reset, so a long session just
        // keeps counting and the modulo still fires once per interval.
        if (tickCounter % POLL_INTERVAL_TICKS != 0) return;
        Minecraft mc = Minecraft.getInstance();
        // Early ticks can run before the language manager exists; skipping them leaves
        // lastSeenLanguage null so the first real read becomes the baseline.
        if (mc == null || mc.getLanguageManager() == null) return;
        String current;
        try {
            current = mc.getLanguageManager().getSelected();
        } catch (Throwable t) {
            // A failing read is treated like "no answer yet" and retried on the next poll rather
            // than counted as a change.
            return;
        }
        if (current == null || current.isEmpty()) return;
        if (lastSeenLanguage == null) {
            // First poll — just record, don't trigger a voice swap on startup.
            lastSeenLanguage = current;
            return;
        }
        if (current.equals(lastSeenLanguage)) return;

        // Language CHANGED. Update the Piper voice to match.
        LOGGER.info("[LangWatcher] Minecraft language changed: {} → {}", lastSeenLanguage, current);
        // The new language is recorded before the config checks, so a change seen while auto
        // selection is off or the config read fails is consumed and never applied later.
        lastSeenLanguage = current;
        boolean autoSelect;
        try {
            autoSelect = VoiceChatConfig.AUTO_LANGUAGE_SELECTION.get();
        } catch (Throwable t) {
            return;
        }
        if (!autoSelect) {
            LOGGER.debug("[LangWatcher] AUTO_LANGUAGE_SELECTION off — voice stays pinned");
            return;
        }
        String newVoice = piperVoiceForLanguage(current);
        try {
            VoiceChatConfig.DEFAULT_CITIZEN_VOICE.set(newVoice);
            // set() alone only changes the in-memory value; save() writes it to the config file so
            // the voice survives a restart.
            VoiceChatConfig.DEFAULT_CITIZEN_VOICE.save();
            LOGGER.info("[LangWatcher] DEFAULT_CITIZEN_VOICE → {}", newVoice);
        } catch (Throwable t) {
            // A failed save is only logged; lastSeenLanguage is already updated, so the same
            // change is not retried.
            LOGGER.warn("[LangWatcher] could not persist voice change: {}", t.getMessage());
        }
    }

    private static String piperVoiceForLanguage(String mcLang) {
        // mcLang like "de_de", "en_us", "fr_fr" — lowercase regional tokens.
        String lang = mcLang.length() >= 2 ? mcLang.substring(0, 2).toLowerCase() : "";
        return switch (lang) {
            case "de" -> "de_DE-thorsten-medium";
            case "en" -> "en_US-ryan-high";
            case "nl" -> "nl_NL-mls-medium";
            case "fr" -> "fr_FR-siwis-medium";
            case "es" -> "es_ES-carrie-medium";
            case "it" -> "it_IT-judy-medium";
            case "hr" -> "hr_HR-default-medium";
            case "pl" -> "pl_PL-darkman-medium";
            case "pt" -> "pt_BR-faber-medium";
            case "ru" -> "ru_RU-irina-medium";
            default   -> "en_US-ryan-high";
        };
    }
}
