package com.fenravan.iv.event;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.language.EffectiveLanguage;
import com.fenravan.iv.net.c2s.SyncPlayerLanguageC2S;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side language utilities.
 */
@OnlyIn(Dist.CLIENT)
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public class AutoLanguageSelectorClient {

    /**
     * Static, so it stays set across joins until resetSyncState is called.
     */
    private static String lastSyncedLanguage = null;

    /**
     * Get the client's current language code.
     * @return The language code (e.g., "de_de") or null if not available
     */
    public static String getClientLanguage() {
        try {
            Minecraft mc = Minecraft.getInstance();
            // The options may be absent during early startup; null tells callers to use their own
            // fallback.
            if (mc == null || mc.options == null) {
                return null;
            }
            return mc.options.languageCode;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sync language to server when player joins.
     */
    @SubscribeEvent
    public static void onPlayerJoin(ClientPlayerNetworkEvent.LoggingIn event) {
        syncLanguageToServer();
    }

    /**
     * Sync the player's effective language (falling back to the Minecraft language) to the server.
     */
    public static void syncLanguageToServer() {
        try {
            String clientLanguage = EffectiveLanguage.get();
            if (clientLanguage == null || clientLanguage.isEmpty()) {
                clientLanguage = getClientLanguage();
            }
            if (clientLanguage == null || clientLanguage.isEmpty()) {
                // Used when neither the effective language nor the client options give a code.
                clientLanguage = "de_de"; // Default fallback
            }

            // Only sync if language changed
            if (clientLanguage.equals(lastSyncedLanguage)) {
                // A rejoin with an unchanged language sends nothing; call resetSyncState first to
                // force a resend.
                return;
            }
            // Set before the send, so a send that throws still marks the language as synced.
            lastSyncedLanguage = clientLanguage;

            // Also get the voice setting
            String ttsVoice = EffectiveLanguage.voice();

            // Send to server
            SyncPlayerLanguageC2S packet = new SyncPlayerLanguageC2S(clientLanguage, ttsVoice);
            // Sends the language and voice together in one packet.
            PacketDistributor.sendToServer(packet);

            IntelligentVillagers.LOGGER.info("[AutoLanguageSelectorClient] Synced language to server: {} (voice: {})",
                    clientLanguage, ttsVoice);
        } catch (Exception e) {
            IntelligentVillagers.LOGGER.error("[AutoLanguageSelectorClient] Failed to sync language to server: {}", e.getMessage());
        }
    }

    /**
     * Reset the sync state so the next sync is sent again.
     */
    public static void resetSyncState() {
        lastSyncedLanguage = null;
    }
}
