/*
 * Reads a bundled JSON tutorial once, when the class is first loaded, checks it closely against
 * fixed limits, and serves its documents for each supported locale. load checks size, schema
 * version, the locale list, the exact set of document IDs, full translations and bounded strings,
 * building per-locale lists in the JSON's document order. Any failed check throws inside load,
 * gets logged, and leaves the document map empty, so documents then returns an empty list for
 * every language. normalizeLanguage maps a client language code to one of the supported locale
 * keys before the lookup.
 */
package com.fenravan.iv.knowledge;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and validates the bundled verified tutorial core.
 *
 * <p>The resource is a small, size-bounded JSON document with a fixed set of
 * documents and translations.</p>
 */
public final class TutorialCoreKnowledge {
    public static final String RESOURCE =
        "/assets/intelligentvillagers/vrrwbot/tutorial-core-v2.json";
    /**
     * load reads one byte past this limit so a larger resource can be told apart from one exactly
     * at the limit.
     */
    public static final int MAX_RESOURCE_BYTES = 65_536;
    /**
     * Used as an exact count, not just a ceiling: the resource must hold exactly this many
     * documents.
     */
    public static final int MAX_DOCUMENTS = 6;
    public static final int MAX_TITLE_LENGTH = 120;
    public static final int MAX_TEXT_LENGTH = 1_200;
    public static final int MAX_EXAMPLES_PER_DOCUMENT = 8;
    public static final int MAX_COMMAND_LENGTH = 160;

    private static final Logger LOGGER = LoggerFactory.getLogger(TutorialCoreKnowledge.class);
    private static final List<String> SUPPORTED_LOCALES = List.of(
        "de_de", "en_us", "es_es", "fr_fr", "hr_hr"
    );
    private static final List<String> REQUIRED_IDS = List.of(
        "core:rental_commands",
        "core:town_hall",
        "core:storage",
        "core:builders_hut",
        "core:research_staffing",
        "core:robo_helper_getting_started"
    );
    private static final Set<String> EXAMPLE_KINDS = Set.of(
        "gather", "craft", "brew", "build", "pause", "resume", "drop", "storage"
    );

    /**
     * Built during class initialisation; every public lookup reads this map and nothing changes it
     * afterwards.
     */
    private static final Map<String, List<Document>> DOCUMENTS = load();

    private TutorialCoreKnowledge() {
    }

    public static List<Document> documents(String language) {
        // A language whose locale has no entry, which covers every language after a failed load,
        // gives an empty list, never null.
        return DOCUMENTS.getOrDefault(normalizeLanguage(language), List.of());
    }

    public static List<String> supportedLocales() {
        return SUPPORTED_LOCALES;
    }

    public static List<String> requiredIds() {
        return REQUIRED_IDS;
    }

    public static String normalizeLanguage(String language) {
        // Null falls back to English; the input is trimmed, lower-cased and dashes become
        // underscores, so "de-AT" becomes "de_at".
        String value = language == null
            ? "en_us"
            : language.strip().toLowerCase(Locale.ROOT).replace('-', '_');
        // Only the prefix counts, so "de_at" maps to de_de, while a code such as "pt_br" falls
        // through to en_us.
        if (value.startsWith("de")) {
            return "de_de";
        }
        if (value.startsWith("es")) {
            return "es_es";
        }
        if (value.startsWith("fr")) {
            return "fr_fr";
        }
        if (value.startsWith("hr")) {
            return "hr_hr";
        }
        return "en_us";
    }

    private static Map<String, List<Document>> load() {
        try (InputStream stream = TutorialCoreKnowledge.class.getResourceAsStream(RESOURCE)) {
            if (stream == null) {
                throw new IllegalStateException("resource is missing");
            }
            // readNBytes stops after MAX_RESOURCE_BYTES + 1 bytes, so an oversized file is never
            // read in full before being refused.
            byte[] bytes = stream.readNBytes(MAX_RESOURCE_BYTES + 1);
            if (bytes.length > MAX_RESOURCE_BYTES) {
                throw new IllegalStateException("resource exceeds " + MAX_RESOURCE_BYTES + " bytes");
            }

            JsonObject root = JsonParser
                .parseString(new String(bytes, StandardCharsets.UTF_8))
                .getAsJsonObject();
            if (!root.has("schemaVersion") || root.get("schemaVersion").getAsInt() != 2) {
                throw new IllegalStateException("unsupported schema version");
            }

            // The locale list must match SUPPORTED_LOCALES in both content and order.
            requireExactStrings(root.getAsJsonArray("supportedLocales"), SUPPORTED_LOCALES, "supported locales");
            JsonArray documents = root.getAsJsonArray("documents");
            if (documents == null || documents.size() != MAX_DOCUMENTS) {
                throw new IllegalStateException("expected exactly " + MAX_DOCUMENTS + " documents");
            }

            Map<String, List<Document>> byLocale = new LinkedHashMap<>();
            for (String locale : SUPPORTED_LOCALES) {
                byLocale.put(locale, new ArrayList<>());
            }
            Set<String> seenIds = new LinkedHashSet<>();

            for (JsonElement element : documents) {
                if (!element.isJsonObject()) {
                    throw new IllegalStateException("document is not an object");
                }
                JsonObject raw = element.getAsJsonObject();
                String id = requiredString(raw, "id", 80);
                // An ID outside the required list, or one seen before, stops the load; seenIds.add
                // returns false for a repeat.
                if (!REQUIRED_IDS.contains(id) || !seenIds.add(id)) {
                    throw new IllegalStateException("unexpected or duplicate document id: " + id);
                }

                JsonObject translations = raw.getAsJsonObject("translations");
                // Compared as sets, so the translations may appear in any order but must cover
                // exactly the supported locales, no more and no fewer.
                if (translations == null || !translations.keySet().equals(new LinkedHashSet<>(SUPPORTED_LOCALES))) {
                    throw new IllegalStateException("incomplete translations for " + id);
                }
                for (String locale : SUPPORTED_LOCALES) {
                    JsonObject translation = translations.getAsJsonObject(locale);
                    if (translation == null) {
                        throw new IllegalStateException("missing " + locale + " translation for " + id);
                    }
                    String title = requiredString(translation, "title", MAX_TITLE_LENGTH);
                    String text = requiredString(translation, "text", MAX_TEXT_LENGTH);
                    List<CommandExample> examples = parseExamples(translation, id, locale);
                    // Each document adds one entry to every locale's list, so all locale lists
                    // stay the same length and in the same order.
                    byLocale.get(locale).add(new Document(id, title, text, examples));
                }
            }

            // Confirms that all six required IDs were found, not just six allowed ones.
            if (!seenIds.equals(new LinkedHashSet<>(REQUIRED_IDS))) {
                throw new IllegalStateException("required document IDs do not match");
            }

            Map<String, List<Document>> immutable = new LinkedHashMap<>();
            // Each per-locale list is copied into an unmodifiable list before the map itself is
            // copied.
            byLocale.forEach((locale, docs) -> immutable.put(locale, List.copyOf(docs)));
            return Map.copyOf(immutable);
        } catch (Exception failure) {
            // Only the message is logged; an empty map is then returned in place of throwing, so
            // class loading itself does not fail.
            LOGGER.error("Verified tutorial core is unavailable: {}", failure.getMessage());
            return Map.of();
        }
    }

    private static List<CommandExample> parseExamples(JsonObject translation, String id, String locale) {
        // A translation with no examples key is valid and gets an empty list.
        if (!translation.has("examples")) {
            return List.of();
        }
        JsonArray values = translation.getAsJsonArray("examples");
        if (values == null || values.size() > MAX_EXAMPLES_PER_DOCUMENT) {
            throw new IllegalStateException("too many command examples in " + id + "/" + locale);
        }
        List<CommandExample> examples = new ArrayList<>(values.size());
        for (JsonElement value : values) {
            if (!value.isJsonObject()) {
                throw new IllegalStateException("command example is not an object");
            }
            JsonObject example = value.getAsJsonObject();
            // The kind is limited to 20 characters and must be one of EXAMPLE_KINDS; an unknown
            // kind fails the whole load.
            String kind = requiredString(example, "kind", 20);
            String command = requiredString(example, "command", MAX_COMMAND_LENGTH);
            if (!EXAMPLE_KINDS.contains(kind)) {
                throw new IllegalStateException("unsupported command-example kind: " + kind);
            }
            examples.add(new CommandExample(kind, command));
        }
        return List.copyOf(examples);
    }

    private static String requiredString(JsonObject object, String key, int maxLength) {
        // A key that is absent or holds JSON null is treated the same way.
        if (!object.has(key) || object.get(key).isJsonNull()) {
            throw new IllegalStateException("missing string: " + key);
        }
        String value = object.get(key).getAsString().strip();
        // Length is checked after stripping, so surrounding whitespace does not count against the
        // limit, and a value that is only whitespace is refused as empty.
        if (value.isEmpty() || value.length() > maxLength || value.indexOf('\0') >= 0) {
            throw new IllegalStateException("invalid bounded string: " + key);
        }
        return value;
    }

    private static void requireExactStrings(JsonArray values, List<String> expected, String label) {
        if (values == null || values.size() != expected.size()) {
            throw new IllegalStateException("invalid " + label);
        }
        List<String> actual = new ArrayList<>(values.size());
        for (JsonElement value : values) {
            // getAsString throws for an element that is not a plain value; load catches it like
            // any other failure.
            actual.add(value.getAsString());
        }
        if (!actual.equals(expected)) {
            throw new IllegalStateException("invalid " + label);
        }
    }

    public record Document(
        String id,
        String title,
        String text,
        List<CommandExample> examples
    ) {
        public Document {
            // A null examples list becomes empty, and any other list is copied into an
            // unmodifiable one.
            examples = examples == null ? List.of() : List.copyOf(examples);
        }
    }

    public record CommandExample(String kind, String command) {
    }
}
