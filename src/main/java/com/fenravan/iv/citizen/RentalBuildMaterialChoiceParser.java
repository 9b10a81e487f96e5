/*
 * Turns a player's free-text reply into one material decision: pick a specific allowlisted
 * material, keep the original, keep travelling, unknown, or invalid. parse caps the length and
 * word count and folds the text with normalizeText into lowercase ASCII words. It then scans those
 * words for aliases of each material in several languages, flagging each hit as negated when a
 * nearby negation word precedes it. Phrase lists for travelling, keeping and explicit choosing,
 * plus bare yes/no replies, are then weighed against the matched materials in a fixed precedence.
 * All word lists are normalized once at class load, so they compare directly with the normalized
 * message words.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/** Strict material choices from a bounded, allowlisted set. */
public final class RentalBuildMaterialChoiceParser {
    /**
     * Outcomes of parse. SELECT is the only kind that carries a material id. UNKNOWN means nothing
     * recognizable was found, while INVALID covers rejected input (too long, control characters,
     * too many words) and conflicting signals.
     */
    public enum Kind {
        SELECT,
        KEEP_ORIGINAL,
        CONTINUE_TRAVEL,
        UNKNOWN,
        INVALID
    }

    public record ParsedChoice(Kind kind, String materialId) {
        /**
         * Enforces the id invariant on every construction. A SELECT must carry an id that
         * normalizeAllowedId accepts, and the id is stored in its canonical form, e.g. "Dark-Oak"
         * becomes "dark_oak". Every other kind has its id forced to null, whatever was passed.
         */
        public ParsedChoice {
            if (kind == null) {
                throw new IllegalArgumentException("kind");
            }
            if (kind == Kind.SELECT) {
                String safeId = normalizeAllowedId(materialId);
                if (safeId == null) {
                    throw new IllegalArgumentException("A material selection requires an allowlisted id");
                }
                materialId = safeId;
            } else {
                materialId = null;
            }
        }

        public boolean selectsMaterial() {
            return kind == Kind.SELECT;
        }
    }

    /**
     * One alias hit spanning words from start (inclusive) to end (exclusive); negated records
     * whether isNegated found a negation just before it.
     */
    private record Match(String materialId, int start, int end, boolean negated) {
    }

    /**
     * One spelling of a material, already normalized and split into words so it can be compared
     * word by word.
     */
    private record Alias(String materialId, List<String> words) {
    }

    /**
     * Raw messages longer than this many UTF-16 chars are INVALID before any normalization work is
     * done.
     */
    private static final int MAX_MESSAGE_LENGTH = 256;
    /**
     * Upper bound on normalized words; together with the length cap it bounds the alias and phrase
     * scans.
     */
    private static final int MAX_WORDS = 48;
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_WORDS = Pattern.compile("[^a-z0-9]+");
    /**
     * Control (Cc) and format (Cf) characters, so a message containing a newline, tab or
     * zero-width character is INVALID rather than normalized away.
     */
    private static final Pattern CONTROLS = Pattern.compile("[\\p{Cc}\\p{Cf}]");
    private static final Set<String> ALLOWED_MATERIAL_IDS = Set.of(
            "oak",
            "spruce",
            "birch",
            "jungle",
            "acacia",
            "dark_oak",
            "mangrove",
            "cherry",
            "cobblestone",
            "stone_bricks",
            "bricks");
    /**
     * Words that negate a following material. "t" is here because normalization turns an
     * apostrophe into a space, so "don't use oak" becomes "don t use oak" and the lone "t" acts as
     * the negation.
     */
    private static final Set<String> NEGATIONS = Set.of(
            "not", "never", "no", "nicht", "kein", "keine", "keinen", "keinem",
            "keiner", "ohne", "non", "pas", "aucun", "aucune", "ningun", "ninguna",
            "sin", "ne", "nemoj", "t");
    /**
     * Words that may sit between a negation and the material without breaking it, e.g. "use" in
     * "don t use oak"; any other word in between cancels the negation.
     */
    private static final Set<String> NEGATION_GLUE = Set.of(
            "do", "dont", "use", "uses", "using", "build", "with", "from", "aus",
            "mit", "nehmen", "nimm", "verwenden", "verwende", "d", "de", "dejes",
            "usar", "utilices", "con", "utilise", "utiliser", "en", "avec",
            "koristi", "koristiti", "od");
    /**
     * These lists are built through normalizeText, which reads MARKS and NON_WORDS. Static fields
     * initialize in textual order, so those patterns must stay declared above every list built
     * here.
     */
    private static final List<List<String>> TRAVEL_PHRASES = phrases(
            "weiter suchen", "suche weiter", "sucht weiter", "weiter reisen",
            "reise weiter", "weiter nach eiche suchen", "weiter nach holz suchen",
            "such weiter weg", "suche weiter weg", "keep searching", "continue searching",
            "continue the search", "travel farther", "travel further", "go farther",
            "go further", "look farther", "look further", "search farther",
            "search further", "sigue buscando", "continua buscando", "continuar buscando",
            "viaja mas lejos", "busca mas lejos", "continue a chercher",
            "continue de chercher", "cherche plus loin", "voyage plus loin",
            "nastavi traziti", "trazi dalje", "putuj dalje", "idi dalje traziti");
    private static final List<List<String>> KEEP_PHRASES = phrases(
            "behalte das material", "behalte das bisherige material", "bleib beim material",
            "bleibe beim material", "bleib bei", "bleibe bei", "nicht wechseln",
            "keine anderung", "wie geplant", "das original", "keep the material",
            "keep the original", "keep using", "do not change", "dont change",
            "no change", "manten el material", "mantener el material",
            "sigue con el original", "no cambies", "sin cambios", "garde le materiau",
            "garde l original", "reste sur", "ne change pas", "sans changement",
            "zadrzi materijal", "ostani pri", "ne mijenjaj", "bez promjene");
    /**
     * A choice phrase never selects on its own; parse only uses it to turn travel or keep wording
     * combined with a positive material into INVALID.
     */
    private static final List<List<String>> CHOICE_PHRASES = phrases(
            "nimm", "nehme", "verwende", "benutze", "baue aus", "bau aus",
            "wechsel zu", "stattdessen", "use", "take", "build with", "build from",
            "switch to", "instead", "usa", "usar", "utiliza", "construye con",
            "construir con", "cambia a", "en su lugar", "utilise", "utiliser",
            "construis avec", "construire avec", "passe a", "a la place",
            "uzmi", "koristi", "gradi od", "izgradi od", "promijeni na", "umjesto");
    /**
     * Bare affirmatives; a reply made only of these and REPLY_FILLERS accepts the recommended
     * material.
     */
    private static final Set<String> YES_WORDS = Set.of(
            "yes", "yep", "yeah", "sure", "ok", "okay", "ja", "klar", "si",
            "vale", "claro", "oui", "daccord", "da", "moze");
    /**
     * Bare refusals; a reply made only of these and fillers counts as keeping the original.
     */
    private static final Set<String> NO_WORDS = Set.of(
            "no", "nope", "nein", "non", "ne", "cancel", "abbrechen", "cancelar",
            "annuler", "odustani");
    /**
     * Politeness words ignored by isOnlyReply; "s", "il" and "te" cover the French "s il te plait"
     * after apostrophe splitting.
     */
    private static final Set<String> REPLY_FILLERS = Set.of(
            "please", "bitte", "por", "favor", "s", "il", "te", "plait",
            "molim", "hvala", "thanks", "danke");
    /**
     * Built last because aliases() needs the normalization patterns above to be initialized.
     */
    private static final List<Alias> MATERIAL_ALIASES = aliases();

    private RentalBuildMaterialChoiceParser() {
    }

    /**
     * Without a recommendation, a bare "yes" ends as UNKNOWN.
     */
    public static ParsedChoice parse(String raw) {
        return parse(raw, null);
    }

    /**
     * Precedence, first match wins: unreadable input, conflicting materials, travel plus keep,
     * travel, keep, one positive material, negated materials only, a bare yes, then UNKNOWN.
     * recommendedId is read only for a bare yes reply.
     */
    public static ParsedChoice parse(String raw, String recommendedId) {
        if (raw == null || raw.isBlank()) {
            return result(Kind.UNKNOWN);
        }
        if (raw.length() > MAX_MESSAGE_LENGTH || CONTROLS.matcher(raw).find()) {
            return result(Kind.INVALID);
        }

        // The blank check is repeated because punctuation-only input such as "?!" normalizes to an
        // empty string.
        String normalized = normalizeText(raw);
        if (normalized.isBlank()) {
            return result(Kind.UNKNOWN);
        }
        // normalizeText leaves single spaces with no leading or trailing space, so split yields no
        // empty words.
        List<String> words = Arrays.asList(normalized.split(" "));
        if (words.size() > MAX_WORDS) {
            return result(Kind.INVALID);
        }

        List<Match> matches = findMaterialMatches(words);
        Set<String> positiveIds = new LinkedHashSet<>();
        Set<String> negativeIds = new LinkedHashSet<>();
        // A material mentioned both plainly and negated lands in both sets.
        for (Match match : matches) {
            (match.negated() ? negativeIds : positiveIds).add(match.materialId());
        }
        Set<String> contradictoryIds = new HashSet<>(positiveIds);
        contradictoryIds.retainAll(negativeIds);
        // Conflicts are rejected rather than guessed: "oak not oak" is contradictory and "oak or
        // birch" has two positives, so both are INVALID. A negated material beside one positive
        // one is allowed, e.g. "not oak, birch" selects birch.
        if (!contradictoryIds.isEmpty() || positiveIds.size() > 1) {
            return result(Kind.INVALID);
        }

        boolean travel = containsPhrase(words, TRAVEL_PHRASES);
        // A bare refusal such as "no thanks" counts as keep. "no oak" does not, because "oak" is
        // neither a refusal nor a filler; that message falls through to the negated-only branch
        // below.
        boolean keep = containsPhrase(words, KEEP_PHRASES)
                || isOnlyReply(words, NO_WORDS);
        boolean explicitChoice = containsPhrase(words, CHOICE_PHRASES);
        // Asking both to keep and to travel cannot be resolved, so it is INVALID.
        if (travel && keep) {
            return result(Kind.INVALID);
        }
        if (travel) {
            // Travel wins unless the message also explicitly picks a material: "keep searching for
            // birch" continues travel, but "keep searching, use birch" is INVALID.
            return explicitChoice && !positiveIds.isEmpty() ? result(Kind.INVALID) : result(Kind.CONTINUE_TRAVEL);
        }
        if (keep) {
            // The same rule applies to keep. "keep using oak" matches the keep phrase "keep using"
            // and, since "using" is not a choice phrase, yields KEEP_ORIGINAL even though oak was
            // matched.
            return explicitChoice && !positiveIds.isEmpty() ? result(Kind.INVALID) : result(Kind.KEEP_ORIGINAL);
        }
        if (positiveIds.size() == 1) {
            return new ParsedChoice(Kind.SELECT, positiveIds.iterator().next());
        }
        // Only rejections were given, such as "no oak", so the current material stays.
        if (!negativeIds.isEmpty()) {
            return result(Kind.KEEP_ORIGINAL);
        }
        // A bare yes, e.g. "yes please", accepts the recommendation if it is allowlisted. A
        // missing or blank recommendation gives UNKNOWN and a non-allowlisted one gives INVALID.
        if (isOnlyReply(words, YES_WORDS)) {
            String safeRecommendation = normalizeAllowedId(recommendedId);
            if (safeRecommendation != null) {
                return new ParsedChoice(Kind.SELECT, safeRecommendation);
            }
            return recommendedId == null || recommendedId.isBlank()
                    ? result(Kind.UNKNOWN)
                    : result(Kind.INVALID);
        }
        return result(Kind.UNKNOWN);
    }

    /**
     * Accepts the same loose forms as ParsedChoice, e.g. "Stone Bricks" or "stone-bricks".
     */
    public static boolean isAllowedMaterialId(String materialId) {
        return normalizeAllowedId(materialId) != null;
    }

    /**
     * The returned set comes from Set.of and is immutable, so callers cannot alter the allowlist.
     */
    public static Set<String> allowedMaterialIds() {
        return ALLOWED_MATERIAL_IDS;
    }

    private static ParsedChoice result(Kind kind) {
        return new ParsedChoice(kind, null);
    }

    /**
     * Canonicalizes an id by stripping it, lowercasing with the root locale and mapping each
     * hyphen and space to an underscore. It returns null unless the result is allowlisted, so
     * "dark  oak" with two spaces fails as "dark__oak".
     */
    private static String normalizeAllowedId(String materialId) {
        if (materialId == null || materialId.isBlank()) {
            return null;
        }
        String id = materialId.strip().toLowerCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        return ALLOWED_MATERIAL_IDS.contains(id) ? id : null;
    }

    /**
     * Scans left to right. At each position the first matching alias is taken, longest first
     * thanks to the sort in aliases(), and its words are consumed. So "stone bricks" is one
     * stone_bricks hit rather than "stone" (cobblestone) followed by "bricks". Positions with no
     * alias advance by one word.
     */
    private static List<Match> findMaterialMatches(List<String> words) {
        List<Match> matches = new ArrayList<>();
        int index = 0;
        while (index < words.size()) {
            Alias found = null;
            for (Alias alias : MATERIAL_ALIASES) {
                if (matchesAt(words, index, alias.words())) {
                    found = alias;
                    break;
                }
            }
            if (found == null) {
                index++;
                continue;
            }
            int end = index + found.words().size();
            matches.add(new Match(found.materialId(), index, end, isNegated(words, index)));
            index = end;
        }
        return matches;
    }

    /**
     * Walks back at most three words from the material; each word must be glue until a negation
     * word is reached, which makes the match negated. In "don t use oak", from oak, "use" is glue
     * and "t" is a negation, so the result is true. In "no big oak", the non-glue "big" stops the
     * walk, so the result is false.
     */
    private static boolean isNegated(List<String> words, int materialStart) {
        int lower = Math.max(0, materialStart - 3);
        for (int index = materialStart - 1; index >= lower; index--) {
            String word = words.get(index);
            if (NEGATIONS.contains(word)) {
                for (int between = index + 1; between < materialStart; between++) {
                    if (!NEGATION_GLUE.contains(words.get(between))) {
                        return false;
                    }
                }
                return true;
            }
            if (!NEGATION_GLUE.contains(word)) {
                return false;
            }
        }
        return false;
    }

    /**
     * True only if at least one word comes from replies and every other word is a reply or a
     * filler. "please" alone gives false, and "yes no" gives false for both the yes and the no
     * sets.
     */
    private static boolean isOnlyReply(List<String> words, Set<String> replies) {
        boolean found = false;
        for (String word : words) {
            if (replies.contains(word)) {
                found = true;
            } else if (!REPLY_FILLERS.contains(word)) {
                return false;
            }
        }
        return found;
    }

    /**
     * Tries every phrase at every start position and stops at the first hit.
     */
    private static boolean containsPhrase(List<String> words, List<List<String>> phrases) {
        for (int index = 0; index < words.size(); index++) {
            for (List<String> phrase : phrases) {
                if (matchesAt(words, index, phrase)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The length check keeps the word-by-word comparison inside the list when the phrase would run
     * past the end.
     */
    private static boolean matchesAt(List<String> words, int index, List<String> phrase) {
        if (index + phrase.size() > words.size()) {
            return false;
        }
        for (int offset = 0; offset < phrase.size(); offset++) {
            if (!words.get(index + offset).equals(phrase.get(offset))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalizes each phrase the same way as messages, so comparison is exact word equality, then
     * orders longer phrases first with longestFirst.
     */
    private static List<List<String>> phrases(String... values) {
        return Arrays.stream(values)
                .map(RentalBuildMaterialChoiceParser::normalizeText)
                .map(value -> List.of(value.split(" ")))
                .sorted(RentalBuildMaterialChoiceParser::longestFirst)
                .toList();
    }

    /**
     * Each material is listed with spellings in several languages, all normalized and split by
     * addAliases.
     */
    private static List<Alias> aliases() {
        List<Alias> result = new ArrayList<>();
        addAliases(result, "oak", "oak planks", "oak wood", "oak", "oack",
                "eichenholzbretter", "eichenbretter", "eichenholz", "eiche",
                "madera de roble", "roble", "bois de chene", "chene",
                "hrastovo drvo", "hrastovina", "hrast");
        addAliases(result, "spruce", "spruce planks", "spruce wood", "spruce", "spruse",
                "fichtenholzbretter", "fichtenbretter", "fichtenholz", "fichte",
                "ficthe", "fihcte", "fitche", "madera de abeto", "abeto",
                "bois de sapin", "bois d epicea", "sapin", "epicea",
                "smrekovo drvo", "smrekovina", "smreka");
        addAliases(result, "birch", "birch planks", "birch wood", "birch", "birke",
                "birkenholz", "brike", "madera de abedul", "abedul",
                "bois de bouleau", "bouleau", "brezovo drvo", "brezovina", "breza");
        addAliases(result, "jungle", "jungle planks", "jungle wood", "jungle",
                "tropenholz", "dschungelholz", "dschungel holz", "madera de jungla", "jungla",
                "bois d acajou", "acajou", "drvo iz dzungle", "dzungla", "dzungli");
        addAliases(result, "acacia", "acacia planks", "acacia wood", "acacia",
                "akazienholz", "akazie", "madera de acacia", "bois d acacia",
                "bagremovo drvo", "bagremovina", "bagrem");
        addAliases(result, "dark_oak", "dark oak planks", "dark oak wood", "dark oak",
                "dunkles eichenholz", "dunkle eiche", "schwarzeichenholz", "schwarzeiche",
                "madera de roble oscuro", "roble oscuro", "bois de chene noir",
                "chene noir", "tamni hrast", "tamno hrastovo drvo");
        addAliases(result, "mangrove", "mangrove planks", "mangrove wood", "mangrove",
                "mangrovenholz", "mangrove holz", "madera de mangle", "mangle",
                "bois de paletuvier", "paletuvier", "mangrovo drvo", "mangrova");
        addAliases(result, "cherry", "cherry planks", "cherry wood", "cherry",
                "kirschholzbretter", "kirschholz", "kirsche", "madera de cerezo", "cerezo",
                "bois de cerisier", "cerisier", "tresnjino drvo", "tresnja");
        addAliases(result, "stone_bricks", "stone brick blocks", "stone bricks", "stone brick",
                "steinziegelblocke", "steinziegelsteine", "steinziegeln", "steinziegel",
                "ladrillos de piedra", "ladrillo de piedra", "briques de pierre",
                "brique de pierre", "kamene cigle", "kamena cigla");
        addAliases(result, "cobblestone", "cobblestone", "cobble stone", "cobble",
                "bruchstein", "pflasterstein", "stein", "stone", "adoquines",
                "adoquin", "roca", "piedra", "pierres", "pierre", "kaldrma",
                "lomljenog kamena", "lomljeni kamen", "kamen");
        addAliases(result, "bricks", "brick blocks", "bricks", "brick", "backstein",
                "ziegelsteine", "ziegelstein", "ziegeln", "ziegel", "ladrillos",
                "ladrillo", "briques", "brique", "cigle", "cigla");
        // Sorting by word count, then by total letters, both descending, makes multi-word aliases
        // such as "dark oak" be tried before "oak". List.sort is stable, so ties keep their
        // insertion order.
        result.sort((left, right) -> {
            int words = Integer.compare(right.words().size(), left.words().size());
            if (words != 0) {
                return words;
            }
            return Integer.compare(joinedLength(right.words()), joinedLength(left.words()));
        });
        // List.copyOf makes the shared alias list unmodifiable.
        return List.copyOf(result);
    }

    /**
     * Normalizes each spelling and stores it, split into words, under materialId.
     */
    private static void addAliases(
            List<Alias> target, String materialId, String... values) {
        for (String value : values) {
            String normalized = normalizeText(value);
            target.add(new Alias(materialId, List.of(normalized.split(" "))));
        }
    }

    /**
     * Comparator for lists of words: more words first, then more letters first.
     */
    private static int longestFirst(List<String> left, List<String> right) {
        int words = Integer.compare(right.size(), left.size());
        return words != 0
                ? words
                : Integer.compare(joinedLength(right), joinedLength(left));
    }

    private static int joinedLength(List<String> words) {
        int length = 0;
        for (String word : words) {
            length += word.length();
        }
        return length;
    }

    /**
     * Folds text to lowercase ASCII words. NFD splits accents into separate marks that are then
     * removed ("Chêne" becomes "chene"). ß, đ and ł have no decomposition, so they are mapped by
     * hand. Every other run of characters becomes a single space, and null yields an empty string.
     */
    static String normalizeText(String raw) {
        if (raw == null) {
            return "";
        }
        String text = Normalizer.normalize(raw.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        text = MARKS.matcher(text).replaceAll("")
                .replace("ß", "ss")
                .replace('đ', 'd')
                .replace('ł', 'l');
        return NON_WORDS.matcher(text).replaceAll(" ").strip().replaceAll(" +", " ");
    }
}
