/*
 * Turns a free-form chat message into a potion order. The text is lowercased, stripped of accents
 * and punctuation, and polite openers are dropped; a brewing verb must then lead or end the
 * message, otherwise the message is left unhandled. What remains is trimmed of filler words, an
 * explicit amount is taken out by the localized amount parser, and container words choose normal,
 * splash or lingering. The potion is resolved first by an exact alias lookup, then by registry
 * path or alias again after long/strong modifiers, potion nouns and connectors are stripped, with
 * long_ and strong_ prefixes reapplied. Unresolved potions keep handled=true with an empty id,
 * except generic make/craft requests without potion words, which come back unhandled.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public final class RentalPotionOrderParser {
    public enum ContainerKind { NORMAL, SPLASH, LINGERING }
    /**
     * handled means a brewing request was recognised at all. potionId is a namespaced id, or empty
     * when no supported potion was found. requestedName is the phrase left after the verb and
     * amount are removed, before container words are stripped.
     */
    public record ParsedOrder(boolean handled, String potionId, ContainerKind container, int amount, String requestedName) {
        /**
         * Sentinel for messages that are not potion orders; handled is false, so valid() and
         * invalidAmount() both return false for it.
         */
        private static final ParsedOrder NONE =
                new ParsedOrder(false, "", ContainerKind.NORMAL, 0, "");

        public boolean valid() {
            // A usable order needs a resolved potion and an amount in 1..64; e.g. amount 65 fails
            // here while invalidAmount() reports true.
            return handled && !potionId.isBlank() && amount >= 1 && amount <= 64;
        }

        public boolean invalidAmount() {
            return handled && (amount < 1 || amount > 64);
        }
    }

    /**
     * Strips the combining marks left after NFD decomposition, so "é" ends up as "e".
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Everything outside lowercase letters, digits and _ : . / + - becomes a space; colon and
     * underscore survive, so ids such as minecraft:night_vision reach canonicalRegistryPath
     * intact.
     */
    private static final Pattern PUNCTUATION = Pattern.compile("[^a-z0-9_:./+\\-]+");
    private static final Pattern REGISTRY_ID =
            Pattern.compile("(?:minecraft:)?[a-z0-9_.-]+");
    /**
     * Entries are written in normalized form (no accents) because they are compared against
     * normalized text; stripPrefixes removes up to four in a row, so "could you please brew ..."
     * loses both openers.
     */
    private static final String[] POLITE_PREFIXES = {
        "could you", "would you", "can you", "please", "i want you to", "i would like you to",
        "konntest du", "wurdest du", "kannst du", "bitte", "ich mochte dass du", "ich mochte",
        "puedes", "podrias", "por favor", "peux-tu me", "pourrais-tu me", "pouvez-vous me",
        "pourriez-vous me", "peux-tu", "pourrais-tu", "pouvez-vous", "pourriez-vous",
        "peux tu me", "pourrais tu me", "pouvez vous me", "pourriez vous me",
        "peux tu", "pourrais tu", "pouvez vous", "pourriez vous", "s il te plait",
        "mozes li", "molim te"
    };
    /**
     * afterPrefix takes the first match in array order, so "brew for me" must precede "brew me"
     * and "brew"; otherwise "for me" or "me" would remain in the body.
     */
    private static final String[] BREW_PREFIXES = {
        "brew for me", "brew me", "brew", "make me", "make", "craft me", "craft",
        "braue mir", "brau mir", "braue", "brau", "brauen", "stelle mir", "stell mir",
        "stelle", "stell", "brasse moi", "brasse", "prepare moi", "prepare", "preparer",
        "prepara", "preparar", "elabora", "elaborar", "skuhaj mi", "skuhaj",
        "napravi mi", "napravi"
    };
    /**
     * These verbs also fit non-potion requests. A message starting with one is returned unhandled
     * when no potion resolves and no potion vocabulary appears.
     */
    private static final String[] GENERIC_CREATE_PREFIXES = {
        "make me", "make", "craft me", "craft", "stelle mir", "stell mir", "stelle", "stell",
        "prepare moi", "prepare", "preparer", "prepara", "preparar", "elabora", "elaborar",
        "napravi mi", "napravi"
    };
    /**
     * Used only when no leading verb matched, for verb-final orders such as "heiltrank brauen".
     */
    private static final String[] BREW_SUFFIXES = {
        "brew", "brauen", "braue", "brau", "herstellen", "brasser", "preparer",
        "preparar", "skuhati"
    };
    private static final String[] GENERIC_CREATE_SUFFIXES = {
        "herstellen", "preparer", "preparar"
    };
    /**
     * Removed only when something else remains, so a bare "heiltrank" left after modifier
     * stripping still reaches the alias table.
     */
    private static final Set<String> POTION_NOUNS = Set.of(
        "potion", "potions", "drinkable potion", "drinkable potions", "trank", "tranke",
        "heiltrank", "heiltranke", "pocion", "pociones", "potion buvable",
        "potions buvables", "napitak", "napitka", "napitke", "napitaka", "napitci"
    );
    private static final Set<String> SPLASH_WORDS = Set.of(
        "splash", "throwable", "throwable potions", "wurf", "wurftrank", "wurftranke",
        "wurftraenke", "werfbar", "arrojadiza", "arrojadizas", "lanzable", "lanzables",
        "arrojar", "jetable", "jetables", "bacanje", "bacajuci", "bacajuca",
        "bacajucih", "eksplozivni", "eksplozivne"
    );
    private static final Set<String> LINGERING_WORDS = Set.of(
        "lingering", "verweil", "verweiltrank", "verweiltranke",
        "anhaltend", "persistente", "persistentes",
        "persistant", "persistante", "persistantes", "dugotrajni",
        "dugotrajne", "zadrzavajuci", "zadrzavajuce"
    );
    private static final Set<String> LONG_WORDS = Set.of(
        "long", "extended", "longer", "lange", "langer", "verlangert", "langanhaltend",
        "larga", "largas", "largo", "largos", "extendida", "extendidas", "prolongada",
        "prolongadas", "prolongee", "prolongees", "longue", "longues", "produzen",
        "produzeni", "produzene", "dugi", "duge", "dugotrajnih"
    );
    private static final Set<String> STRONG_WORDS = Set.of(
        "strong", "stronger", "potent", "stark", "starke", "starken", "starker", "starkes",
        "verstarkt", "verstarkte", "fuerte", "fuertes", "potente", "potentes", "forte",
        "fortes", "puissant", "puissante", "puissants", "puissantes", "jaki", "jaka",
        "jake", "jakih", "snazni", "snazne"
    );
    /**
     * Registry paths the parser may emit; any prefixed result not listed here is cleared to an
     * empty id.
     */
    private static final Set<String> SUPPORTED = Set.of(
        "water", "mundane", "thick", "awkward", "night_vision", "long_night_vision",
        "invisibility", "long_invisibility", "leaping", "long_leaping", "strong_leaping",
        "fire_resistance", "long_fire_resistance", "swiftness", "long_swiftness",
        "strong_swiftness", "slowness", "long_slowness", "strong_slowness", "turtle_master",
        "long_turtle_master", "strong_turtle_master", "water_breathing",
        "long_water_breathing", "healing", "strong_healing", "harming", "strong_harming",
        "poison", "long_poison", "strong_poison", "regeneration", "long_regeneration",
        "strong_regeneration", "strength", "long_strength", "strong_strength", "weakness",
        "long_weakness", "slow_falling", "long_slow_falling", "wind_charged", "weaving",
        "oozing", "infested");
    /**
     * Maps normalized phrases to registry paths and is built once at class load. It calls
     * normalize, which needs the patterns above; their earlier declaration guarantees they are
     * initialized first.
     */
    private static final Map<String, String> ALIASES = aliases();

    private RentalPotionOrderParser() {}

    public static ParsedOrder parse(String rawMessage) {
        // Null input and messages over 4096 characters are rejected before any normalization work.
        if (rawMessage == null || rawMessage.length() > 4096) return ParsedOrder.NONE;
        String message =
                normalize(RentalCitizenChatIntent.stripConversationLead(rawMessage));
        if (message.isBlank()) return ParsedOrder.NONE;
        message = stripPrefixes(message, POLITE_PREFIXES);
        // Checked after polite openers are removed but before the verb is cut off, because
        // afterPrefix below removes the verb.
        boolean genericCreateVerb = startsWithAnyPrefix(message, GENERIC_CREATE_PREFIXES);
        String body = afterPrefix(message, BREW_PREFIXES);
        // null means no leading brew verb. An empty string means the verb stood alone, which still
        // counts as an order.
        if (body == null) {
            genericCreateVerb |= endsWithAnySuffix(message, GENERIC_CREATE_SUFFIXES);
            body = beforeSuffix(message, BREW_SUFFIXES);
        }
        if (body == null) return ParsedOrder.NONE;
        body = trimEdgeWords(body);

        // Stays 1 unless the localized amount parser reports an explicit amount at the body's
        // boundary; in that case its remainder replaces the body.
        int amount = 1;
        RentalCitizenLocalizedAmountParser.Extraction localized =
                RentalCitizenLocalizedAmountParser.extractBoundary(body);
        if (localized.explicit()) {
            amount = localized.value();
            body = trimEdgeWords(localized.remainder());
        }

        String requested = body;
        // A verb with no object, e.g. "brew me a", reduces to an empty body and yields a handled
        // order with an empty id rather than NONE.
        if (body.isBlank()) return new ParsedOrder(true, "", ContainerKind.NORMAL, amount, requested);

        // Lingering wins when both word groups appear. Both groups are then removed, whichever one
        // decided the container.
        ContainerKind container = containsWord(body, LINGERING_WORDS)
                ? ContainerKind.LINGERING
                : containsWord(body, SPLASH_WORDS) ? ContainerKind.SPLASH : ContainerKind.NORMAL;
        body = removeWords(body, SPLASH_WORDS);
        body = removeWords(body, LINGERING_WORDS);

        // The exact lookup runs before modifier stripping, so aliases that contain modifier words
        // match as whole phrases. Examples are "starke heilung", "lange regeneration" and "starke"
        // itself, which maps to strength.
        String potion = ALIASES.get(body);
        if (potion == null) {
            // Strip modifiers and filler words, then retry with the bare potion name.
            boolean longVariant = containsWord(body, LONG_WORDS);
            boolean strongVariant = containsWord(body, STRONG_WORDS);
            body = removeWords(removeWords(body, LONG_WORDS), STRONG_WORDS);
            String withoutNouns = removeWords(body, POTION_NOUNS);
            // e.g. "strong heiltrank" becomes "heiltrank"; removing nouns would leave nothing, so
            // the noun stays and the alias maps it to healing.
            if (!withoutNouns.isBlank()) body = withoutNouns;
            body = removeWords(body, Set.of("of", "de", "del", "d", "der", "des", "za"));
            body = trimEdgeWords(body);
            // The registry form is tried first, so "minecraft:night_vision" or "night_vision"
            // resolves without an alias; the alias table is the fallback for spoken names.
            potion = canonicalRegistryPath(body);
            if (potion == null) potion = ALIASES.get(body);
            // A prefix is added only when absent, so "long long_swiftness" stays long_swiftness.
            if (potion != null && longVariant && !potion.startsWith("long_")) {
                potion = "long_" + potion;
            }
            if (potion != null && strongVariant && !potion.startsWith("strong_")) {
                potion = "strong_" + potion;
            }
        }
        // Unknown or unsupported names become an empty id instead of failing the parse.
        if (potion == null || !SUPPORTED.contains(potion)) potion = "";
        // A generic "make"/"craft" request without potion words is not a potion order.
        if (potion.isBlank() && genericCreateVerb && !containsPotionVocabulary(requested)) {
            return ParsedOrder.NONE;
        }
        return new ParsedOrder(true, potion.isBlank() ? "" : "minecraft:" + potion, container, amount,
                requested);
    }

    public static Set<String> supportedPotionIds() {
        Set<String> ids = new HashSet<>();
        for (String path : SUPPORTED) ids.add("minecraft:" + path);
        return Set.copyOf(ids);
    }

    private static String canonicalRegistryPath(String value) {
        // Accepts a single token of registry characters with an optional minecraft: namespace;
        // text with spaces or another namespace fails and returns null.
        if (!REGISTRY_ID.matcher(value).matches()) return null;
        String path = value.startsWith("minecraft:") ? value.substring("minecraft:".length()) : value;
        return SUPPORTED.contains(path) ? path : null;
    }

    /**
     * Matches whole space-separated words or phrases only; e.g. candidate "dugi" matches "dugi
     * skok" but not "dugiskok".
     */
    private static boolean containsWord(String value, Set<String> candidates) {
        for (String candidate : candidates) {
            if (value.equals(candidate) || value.startsWith(candidate + " ")
                    || value.endsWith(" " + candidate) || value.contains(" " + candidate + " ")) {
                return true;
            }
        }
        return false;
    }

    private static String removeWords(String value, Set<String> candidates) {
        // Padding with spaces lets words at either end match the same " word " pattern; the result
        // is then trimmed and its spaces collapsed.
        String current = " " + value + " ";
        for (String candidate : candidates) current = current.replace(" " + candidate + " ", " ");
        return SPACE.matcher(current.trim()).replaceAll(" ");
    }

    private static String trimEdgeWords(String value) {
        String current = SPACE.matcher(value == null ? "" : value.trim()).replaceAll(" ");
        String[] edge = {"a", "an", "the", "some", "one", "ein", "eine", "einen", "den", "die",
            "das", "mir", "for me", "fur mich", "pour moi", "para mi", "za mene",
            "please", "bitte"};
        // Alternates prefix and suffix stripping for up to four passes and stops early once a pass
        // changes nothing. e.g. "the healing for me" becomes "healing" in the first pass, and the
        // second pass confirms it.
        for (int pass = 0; pass < 4; pass++) {
            String before = current;
            current = stripPrefixes(current, edge);
            for (String suffix : edge) {
                if (current.endsWith(" " + suffix)) {
                    // Cutting the suffix length and then trimming also removes the separating
                    // space.
                    current = current.substring(0, current.length() - suffix.length()).trim();
                }
            }
            if (current.equals(before)) break;
        }
        return current;
    }

    private static String stripPrefixes(String value, String[] prefixes) {
        String current = value;
        // Removes at most four prefixes. An exact match leaves an empty string, which matches
        // nothing on the next pass.
        for (int pass = 0; pass < 4; pass++) {
            String next = afterPrefix(current, prefixes);
            if (next == null) break;
            current = next;
        }
        return current;
    }

    /**
     * Returns the text after the first matching prefix, "" when the whole value is a prefix, or
     * null when none matches; parse relies on null and "" meaning different things.
     */
    private static String afterPrefix(String value, String[] prefixes) {
        for (String prefix : prefixes) {
            if (value.equals(prefix)) return "";
            if (value.startsWith(prefix + " ")) return value.substring(prefix.length() + 1);
        }
        return null;
    }

    /**
     * Mirror of afterPrefix for endings, e.g. "heiltrank brauen" returns "heiltrank".
     */
    private static String beforeSuffix(String value, String[] suffixes) {
        for (String suffix : suffixes) {
            if (value.equals(suffix)) return "";
            if (value.endsWith(" " + suffix)) {
                return value.substring(0, value.length() - suffix.length()).trim();
            }
        }
        return null;
    }

    private static boolean startsWithAnyPrefix(String value, String[] prefixes) {
        for (String prefix : prefixes) {
            if (value.equals(prefix) || value.startsWith(prefix + " ")) return true;
        }
        return false;
    }

    private static boolean endsWithAnySuffix(String value, String[] suffixes) {
        for (String suffix : suffixes) {
            if (value.equals(suffix) || value.endsWith(" " + suffix)) return true;
        }
        return false;
    }

    private static boolean containsPotionVocabulary(String value) {
        // Also accepts raw potion item ids, whose colons and underscores survive normalize.
        return containsWord(value, POTION_NOUNS) || containsWord(value, SPLASH_WORDS)
                || containsWord(value, LINGERING_WORDS)
                || value.contains("minecraft:potion")
                || value.contains("minecraft:splash_potion")
                || value.contains("minecraft:lingering_potion");
    }

    private static String normalize(String value) {
        // œ, æ and ß are spelled out by hand because NFD does not split them; e.g. "Größe" ends up
        // as "grosse" once the marks are removed.
        String normalized = Normalizer.normalize(
                value.toLowerCase(Locale.ROOT).replace("œ", "oe").replace("æ", "ae"),
                Normalizer.Form.NFD).replace("ß", "ss");
        normalized = MARKS.matcher(normalized).replaceAll("");
        // Punctuation becomes spaces, so "s'il te plaît" turns into "s il te plait", the form
        // listed in POLITE_PREFIXES.
        normalized = PUNCTUATION.matcher(normalized).replaceAll(" ");
        return SPACE.matcher(normalized.trim()).replaceAll(" ");
    }

    private static Map<String, String> aliases() {
        // put overwrites, so later entries win. The underscore-to-space pass replaces earlier
        // mappings for the same phrase, and the strong_healing and long_regeneration aliases are
        // added last so nothing overrides them.
        Map<String, String> aliases = new HashMap<>();
        alias(aliases, "water", "water", "wasser", "agua", "eau", "voda", "water potion",
                "wassertrank");
        alias(aliases, "mundane", "mundane", "mundane potion", "wirkungslos", "banal",
                "ordinaria", "mundano", "obicni");
        alias(aliases, "thick", "thick", "thick potion", "dickflussig", "dickflussiger trank",
                "espesa", "epaisse", "gusti");
        alias(aliases, "awkward", "awkward", "awkward potion", "seltsam", "seltsamer trank",
                "rara", "etrange", "cudni");
        alias(aliases, "night_vision", "night vision", "nachtsicht", "vision nocturna",
                "vision nocturne", "nocni vid");
        alias(aliases, "invisibility", "invisibility", "unsichtbarkeit", "invisibilidad",
                "invisibilite", "nevidljivost");
        alias(aliases, "leaping", "leaping", "jump boost", "sprungkraft", "salto", "saut",
                "skakanje");
        alias(aliases, "fire_resistance", "fire resistance", "feuerresistenz",
                "feuerwiderstand", "resistencia al fuego", "resistance au feu",
                "otpornost na vatru");
        alias(aliases, "swiftness", "swiftness", "speed", "schnelligkeit", "geschwindigkeit",
                "rapidez", "vitesse", "brzina");
        alias(aliases, "slowness", "slowness", "langsamkeit", "lentitud", "lenteur", "sporost");
        alias(aliases, "turtle_master", "turtle master", "meister der schildkroten",
                "maestro tortuga", "maitre tortue", "gospodar kornjaca");
        alias(aliases, "water_breathing", "water breathing", "unterwasseratmung",
                "respiracion acuatica", "respiration aquatique", "disanje pod vodom");
        alias(aliases, "healing", "healing", "health", "heal", "heilung", "heiltrank",
                "heiltranke", "curacion", "soin", "ljecenje", "lijecenje", "lijecenja");
        alias(aliases, "harming", "harming", "damage", "schaden", "dano", "degats", "steta");
        alias(aliases, "poison", "poison", "gift", "veneno", "poison fr", "otrov");
        alias(aliases, "regeneration", "regeneration", "regeneracion", "regeneracija");
        alias(aliases, "strength", "strength", "starke", "fuerza", "force", "snaga");
        alias(aliases, "weakness", "weakness", "schwache", "debilidad", "faiblesse", "slabost");
        alias(aliases, "slow_falling", "slow falling", "sanfter fall", "langsamer fall",
                "caida lenta", "chute lente", "sporo padanje");
        alias(aliases, "wind_charged", "wind charged", "windladung", "carga de viento",
                "charge de vent", "naboj vjetra");
        alias(aliases, "weaving", "weaving", "weben", "tejido", "tissage", "tkanje");
        alias(aliases, "oozing", "oozing", "schleimen", "rezumante", "suintement", "sluzavost");
        alias(aliases, "infested", "infested", "befall", "infestacion", "infestation", "zarazenost");
        // Makes every supported path reachable by its spaced form, including long_ and strong_
        // variants, e.g. "long night vision".
        for (String path : SUPPORTED) aliases.put(path.replace('_', ' '), path);
        alias(aliases, "strong_healing", "strong healing", "starke heilung",
                "verstarkter heiltrank");
        alias(aliases, "strong_healing", "starke heiltranke", "starker heiltrank",
                "verstarkte heiltranke");
        alias(aliases, "long_regeneration", "long regeneration", "lange regeneration",
                "verlangerte regeneration");
        return Map.copyOf(aliases);
    }

    private static void alias(Map<String, String> aliases, String id, String... names) {
        // Names pass through the same normalize as the input, so keys match normalized messages
        // whatever spelling is written here.
        for (String name : names) aliases.put(normalize(name), id);
    }
}
