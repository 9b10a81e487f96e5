package com.fenravan.iv.client.voice;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Soft-dependency detection of Simple Voice Chat.
 *
 * <h3>STT note</h3>
 * <strong>Regardless of SVC presence, STT still works</strong> — PTT captures
 * audio locally and transcribes it. SVC only provides player-to-player voice.
 *
 * <h3>How detection works</h3>
 * <ol>
 *   <li>Check {@link ModList#isLoaded(String)} for the modid
 *       {@code voicechat}.</li>
 *   <li>Failing that, try to resolve the API class
 *       {@code de.maxhenkel.voicechat.api.VoicechatPlugin} without
 *       initialising it.</li>
 * </ol>
 */
@OnlyIn(Dist.CLIENT)
public final class SVCBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger(SVCBridge.class);

    private static final String SVC_MOD_ID = "voicechat";

    /**
     * Null until the first call; unsynchronised, so concurrent first calls may each probe, but
     * they store the same result.
     */
    private static Boolean cachedInstalled = null;

    private SVCBridge() {}

    /**
     * @return true if Simple Voice Chat is loaded or its API class is on the
     *         classpath. Cached after first call.
     */
    public static boolean isInstalled() {
        Boolean c = cachedInstalled;
        if (c != null) return c;

        boolean found = false;
        try {
            // Fast path — ModList says yes.
            found = ModList.get() != null && ModList.get().isLoaded(SVC_MOD_ID);
        } catch (Throwable ignore) {
            // ModList unavailable — fall through to the class lookup.
        }

        if (!found) {
            // Fallback — look up the API class directly.
            try {
                // initialize=false resolves the class without running its static initialisers.
                Class.forName("de.maxhenkel.voicechat.api.VoicechatPlugin",
                        false, SVCBridge.class.getClassLoader());
                found = true;
            } catch (Throwable ignore) { /* not installed */ }
        }

        cachedInstalled = found;
        if (found) {
            LOGGER.info("[SVCBridge] Simple Voice Chat detected — player-to-player proximity voice active");
        } else {
            LOGGER.info("[SVCBridge] Simple Voice Chat NOT installed — STT still works for speak-to-NPC");
        }
        return found;
    }

    /** @return a short label suitable for debug HUD / startup log. */
    public static String statusLabel() {
        // Triggers detection and its log line if nothing called isInstalled first.
        return isInstalled() ? "SVC" : "—";
    }
}
