/*
 * Collects the helpers the community screens share. It builds translation keys under
 * iv.ui.community, derives the language and accent color from client state, and opens platform
 * websites. It also sorts backend action names into base types and turns backend error codes into
 * translated messages.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** Gemeinsame Komponenten, Web-Ziele und Fehlertexte fuer alle Community-Oberflächen. */
public final class VrrwCommunityUi {
    private VrrwCommunityUi() {}

    public static Component c(String key, Object... args) {
        // Every key gets the iv.ui.community. prefix, so "back" becomes "iv.ui.community.back".
        return Component.translatable("iv.ui.community." + key, args);
    }

    public static String t(String key, Object... args) {
        return c(key, args).getString();
    }

    public static String lang() {
        String code = Minecraft.getInstance().getLanguageManager().getSelected();
        // Keeps only the part before the first underscore, so "de_de" becomes "de". Null falls
        // back to "en".
        return code == null ? "en" : code.toLowerCase(Locale.ROOT).split("_")[0];
    }

    public static boolean twitch(String platform) {
        return "TWITCH".equalsIgnoreCase(platform);
    }

    public static int accent(String platform) {
        // Anything that is not TWITCH (case ignored), including BOTH, KICK and null, gets the
        // second accent.
        return twitch(platform) ? 0xFFBF94FF : 0xFF53FC18;
    }

    public static String website(String platform) {
        // As with accent, every value other than TWITCH goes to the KICK target.
        return twitch(platform)
                ? VrrwCommunityPlatform.twitchWebsiteUrl()
                : VrrwCommunityPlatform.kickWebsiteUrl();
    }

    public static void openWebsite(String platform) {
        OptionalMcefBrowser.openExternal(URI.create(website(platform)));
    }

    /** Normalisiert Backend-Aktionsnamen auf einen Basistyp. */
    public static String kind(String raw) {
        // Null becomes "". Aliases map to VOTE, SUGGEST or BLITZ, and unknown names pass through
        // uppercased.
        String value = raw == null ? "" : raw.toUpperCase(Locale.ROOT);
        return switch (value) {
            case "POLL", "SURVEY", "COMMUNITY_VOTE" -> "VOTE";
            case "SUGGESTIONS", "SUGGESTION" -> "SUGGEST";
            case "QUICK", "FLASH", "QUICK_REACTION" -> "BLITZ";
            default -> value;
        };
    }

    public static boolean isProjectAction(String raw) {
        return Set.of("VOTE", "SUGGEST", "REACTION", "BLITZ").contains(kind(raw));
    }

    public static String kindLabel(String raw) {
        // REACTION and BLITZ share one label, and every other kind falls back to the generic live
        // actions label.
        return t(switch (kind(raw)) {
            case "VOTE" -> "vote";
            case "SUGGEST" -> "suggestions";
            case "REACTION", "BLITZ" -> "blitz";
            default -> "live_actions";
        });
    }

    public static String error(VrrwCommunityApi.Response<?> response) {
        // Groups related backend codes under one message key. A null or unknown code gives
        // request_failed.
        String key = switch (response.error() == null ? "" : response.error()) {
            case "auth_required", "not_logged_in" -> "auth_required";
            case "age_verification_required", "community_opt_in_required", "age_verification_unavailable" -> "age_required";
            case "link_required" -> "link_required";
            case "campaign_run_mismatch", "campaign_not_active" -> "round_changed";
            case "website_only", "mod_action_not_allowed", "mod_codes_not_allowed" -> "website_only";
            case "rate_limited" -> "rate_limited";
            default -> "request_failed";
        };
        return t(key);
    }
}
