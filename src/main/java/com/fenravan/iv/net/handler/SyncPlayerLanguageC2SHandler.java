package com.fenravan.iv.net.handler;

import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.net.c2s.SyncPlayerLanguageC2S;

import java.util.Locale;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles client->server sync of the player's effective language:
 * `minecraft:language` (e.g. de_de, en_us, zh_cn) + chosen TTS voice.
 * Stored server-side via PlayerLanguageManager.
 *
 * The values are treated as untrusted input. We reject any locale
 * and replace any voice string that doesn't match a conservative
 * whitelist regex.
 */
public class SyncPlayerLanguageC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SyncPlayerLanguageC2SHandler.class);
    /**
     * Accepts 2 or 3 lowercase letters, optionally followed by an underscore and 2 letters, for
     * example "de_de" or "en".
     */
    private static final Pattern LANG_RE = Pattern.compile("^[a-z]{2,3}(?:_[a-z]{2})?$");
    /**
     * Matches language_REGION-name-quality, for example "en_US-amy-low".
     */
    private static final Pattern VOICE_RE = Pattern.compile("^[a-z]{2,3}_[A-Z]{2}-[a-zA-Z0-9]{1,32}-[a-z]{1,16}$");

    public static void handle(SyncPlayerLanguageC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) {
                LOGGER.warn("[SyncPlayerLanguageC2SHandler] Received packet from non-ServerPlayer");
                return;
            }

            String rawLang = msg.minecraftLanguage();
            String rawVoice = msg.ttsVoice();

            // Whitelist language format: accept forms like "de_de", "en_us" and
            // normalize hyphens to underscores. Reject anything else.
            if (rawLang != null) {
                // Hyphens become underscores before matching, so "en-US" is accepted as "en_us".
                rawLang = rawLang.trim().replace('-', '_').toLowerCase(Locale.ROOT);
            }

            // An invalid language drops the whole update, so the voice is not stored either.
            if (rawLang == null || rawLang.isEmpty()
                    || rawLang.length() > 10
                    || !LANG_RE.matcher(rawLang).matches()) {
                // Strip control characters so the untrusted value cannot forge log lines
                String loggedLang = rawLang == null ? null : rawLang.replaceAll("\\p{Cntrl}", "_");
                LOGGER.warn("[SyncPlayerLanguage] invalid language '{}' from {}", loggedLang, player.getName().getString());
                return; // reject the update entirely
            }

            // Whitelist voice format: piper voice identifiers follow a stable pattern.
            String safeVoice = "de_DE-thorsten-medium";
            if (rawVoice != null && rawVoice.length() <= 64 && VOICE_RE.matcher(rawVoice).matches()) {
                safeVoice = rawVoice;
            }

            PlayerLanguageManager.setPlayerLanguage(player.getUUID(), rawLang, safeVoice);

            LOGGER.info("[SyncPlayerLanguageC2SHandler] Player {} synced language: {} (voice: {})",
                player.getName().getString(), rawLang, safeVoice);
        });
    }
}
