/*
 * Resolves the client's current language and wraps translation lookups. It also picks a display
 * string out of a JSON object through a fixed fallback chain. The chain tries the full language
 * code, then its prefix before the underscore, then a fixed list of fallback languages, then plain
 * top-level fields, and finally the caller's fallback. Each language is looked up under several
 * possible container keys, and within a language the first non-blank primitive among the requested
 * fields wins.
 */
package com.fenravan.iv.client.market;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class TitleMarketText {
    private static final String[] FALLBACK_LANGS = {"en_us", "en", "de_de", "de"};

    private TitleMarketText() {
    }

    public static String language() {
        try {
            // Any Throwable is caught, so an unavailable client or language manager yields the
            // default code instead of an exception.
            String selected = Minecraft.getInstance().getLanguageManager().getSelected();
            if (selected == null || selected.isBlank()) return "en_us";
            return selected.toLowerCase(Locale.ROOT);
        } catch (Throwable ignored) {
            return "en_us";
        }
    }

    public static Component tc(String key, Object... args) {
        return Component.translatable(key, args);
    }

    public static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    /**
     * For example, with the language de_de, `{"localized":{"de":{"name":"X"}},"name":"Y"}` and the
     * field "name", the full code finds nothing. The short code "de" then returns "X".
     */
    public static String localized(JsonObject source, String fallback, String... fields) {
        String lang = language();
        String value = localizedFrom(source, lang, fields);
        if (!value.isBlank()) return value;

        String selectedShort = shortLang(lang);
        if (!selectedShort.isBlank()) {
            value = localizedFrom(source, selectedShort, fields);
            if (!value.isBlank()) return value;
        }

        for (String fallbackLang : FALLBACK_LANGS) {
            value = localizedFrom(source, fallbackLang, fields);
            if (!value.isBlank()) return value;
        }

        value = direct(source, fields);
        return value.isBlank() ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * The full chain runs on the primary object before the secondary one is tried. So even a plain
     * top-level field in the primary wins over a localized value in the secondary.
     */
    public static String localized(JsonObject primary, JsonObject secondary, String fallback, String... fields) {
        String value = localized(primary, "", fields);
        if (!value.isBlank()) return value;
        value = localized(secondary, "", fields);
        return value.isBlank() ? (fallback == null ? "" : fallback) : value;
    }

    private static String localizedFrom(JsonObject source, String lang, String... fields) {
        if (source == null || lang == null || lang.isBlank()) return "";
        // The container keys are tried in this order, and the first one holding a non-blank value
        // for the language wins.
        for (String container : new String[]{"localized", "i18n", "translations"}) {
            JsonObject loc = obj(source, container);
            if (loc == null) continue;
            String value = direct(obj(loc, lang), fields);
            if (!value.isBlank()) return value;
        }
        return "";
    }

    private static String direct(JsonObject source, String... fields) {
        if (source == null) return "";
        for (String field : fields) {
            if (field == null || field.isBlank()) continue;
            try {
                JsonElement el = source.get(field);
                // Objects, arrays and JSON null are skipped, so only strings, numbers and booleans
                // can supply a value. The result is trimmed.
                if (el == null || el.isJsonNull() || !el.isJsonPrimitive()) continue;
                String value = el.getAsString();
                if (value != null && !value.isBlank()) return value.trim();
            } catch (Exception ignored) {}
        }
        return "";
    }

    private static JsonObject obj(JsonObject source, String field) {
        if (source == null || field == null || !source.has(field)) return null;
        try {
            JsonElement el = source.get(field);
            return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    private static String shortLang(String lang) {
        if (lang == null) return "";
        int idx = lang.indexOf('_');
        // Returns the part before the first underscore, so "de_de" gives "de". It returns an empty
        // string when there is no underscore or when the code starts with one.
        return idx > 0 ? lang.substring(0, idx).toLowerCase(Locale.ROOT) : "";
    }
}
