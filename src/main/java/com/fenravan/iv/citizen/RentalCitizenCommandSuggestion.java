/*
 * Offers a corrected command line when a citizen order fails to parse only because of one or two
 * misspelled words. suggest normalizes the input, marks unknown words, and collects the vocabulary
 * words one edit away via isOneEdit. It then tries every combination of replacements and keeps a
 * candidate only if intent maps it to a parsed order. intent turns the results of the
 * order-change, resource and wood order parsers into comparable strings, so spellings with the
 * same meaning count as one answer, while differing meanings cancel the suggestion. An empty
 * string means no suggestion.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Bietet für klar erkennbare Tippfehler die plausibelste bekannte Befehlsform an. */
public final class RentalCitizenCommandSuggestion {
    /**
     * Together these limits bound the search: at most two unknown words with at most eight
     * alternatives each, so no more than 64 candidates are parsed.
     */
    private static final int MAX_CHARACTERS = 256;
    private static final int MAX_TOKENS = 32;
    private static final int MAX_CORRECTIONS = 2;
    private static final int MAX_ALTERNATIVES_PER_TOKEN = 8;
    /**
     * Built once at class load from the resource parser's vocabulary plus the extra word list in
     * vocabulary().
     */
    private static final Set<String> VOCABULARY = vocabulary();

    private RentalCitizenCommandSuggestion() {}

    public static String suggest(String raw) {
        if (raw == null || raw.isBlank() || raw.length() > MAX_CHARACTERS) return "";
        raw = RentalCitizenChatIntent.stripConversationLead(raw);
        if (RentalCitizenOrderChangeParser.isUnsafeCommandForm(raw)
                || RentalCitizenResourceOrderParser.invalidRequestedAmount(raw)) return "";
        String normalized = RentalCitizenResourceOrderParser.normalize(raw);
        String[] tokens = normalized.split(" ");
        // Input that already yields an intent needs no correction, so nothing is suggested.
        if (tokens.length > MAX_TOKENS || !intent(normalized).isEmpty()) return "";

        List<Integer> missing = new ArrayList<>(MAX_CORRECTIONS);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            // Known words, signed integers and namespace:path shaped ids pass unchanged.
            if (VOCABULARY.contains(token) || token.matches("[+-]?\\d+")
                    || token.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                continue;
            }
            // Nur unbekannte Wörter ab vier Buchstaben korrigieren, höchstens zwei pro Eingabe.
            if (!token.matches("[a-z]{4,}") || missing.size() == MAX_CORRECTIONS) return "";
            missing.add(i);
        }
        if (missing.isEmpty()) return "";

        List<List<String>> alternatives = new ArrayList<>(missing.size());
        for (int index : missing) {
            List<String> matches = new ArrayList<>();
            for (String known : VOCABULARY) {
                if (known.length() >= 4 && isOneEdit(tokens[index], known)
                        // Ein vertippter Befehl darf niemals still zu einer Negation korrigiert werden.
                        && !RentalCitizenChatIntent.hasPossibleNegation(known)) {
                    matches.add(known);
                    // More than eight near matches make the word too ambiguous, so the whole
                    // suggestion is dropped.
                    if (matches.size() > MAX_ALTERNATIVES_PER_TOKEN) return "";
                }
            }
            if (matches.isEmpty()) return "";
            // VOCABULARY is an immutable set with unspecified iteration order; sorting makes the
            // chosen candidate reproducible.
            matches.sort(String::compareTo);
            alternatives.add(matches);
        }

        String acceptedCandidate = "";
        String acceptedIntent = "";
        // With only one unknown word, the single empty entry lets the inner loop run exactly once
        // without touching a second token.
        List<String> secondAlternatives = missing.size() == 2 ? alternatives.get(1) : List.of("");
        for (String replacement : alternatives.get(0)) {
            tokens[missing.get(0)] = replacement;
            for (String secondReplacement : secondAlternatives) {
                if (missing.size() == 2) tokens[missing.get(1)] = secondReplacement;
                String candidate = String.join(" ", tokens);
                String candidateIntent = intent(candidate);
                if (candidateIntent.isEmpty()) continue;
                // Mehrdeutige Rechtschreibkorrekturen sind keine Hilfe.
                if (!acceptedIntent.isEmpty() && !acceptedIntent.equals(candidateIntent)) return "";
                if (acceptedCandidate.isEmpty()) {
                    acceptedCandidate = candidate;
                    acceptedIntent = candidateIntent;
                }
            }
        }
        return acceptedCandidate;
    }

    /**
     * Returns kind:itemId:amount for order changes, REPLACE: plus the replacement key, a resource
     * key with its generic wood flag, or WOOD:amount:deliverAfterGather; blocked forms, invalid
     * amounts and unparsed text give an empty string.
     */
    private static String intent(String candidate) {
        if (RentalCitizenOrderChangeParser.blocksLegacyActionParsing(candidate)
                || RentalCitizenResourceOrderParser.invalidRequestedAmount(candidate)) return "";
        RentalCitizenOrderChangeParser.ParsedChange change =
                RentalCitizenOrderChangeParser.parse(candidate);
        if (change.handled()) {
            if (change.kind() == RentalCitizenOrderChangeParser.Kind.REPLACE) {
                String replacement = resourceIntent(change.replacementCommand());
                if (replacement.isEmpty()) {
                    RentalCitizenOrderParser.ParsedOrder wood =
                            RentalCitizenOrderParser.parse(change.replacementCommand());
                    if (wood.type() != RentalCitizenOrderParser.OrderType.GATHER_WOOD) return "";
                    replacement = "WOOD:" + wood.amount() + ":" + wood.deliverAfterGather();
                }
                return "REPLACE:" + replacement;
            }
            return change.kind() + ":" + change.itemId() + ":" + change.amount();
        }
        String resource = resourceIntent(candidate);
        if (!resource.isEmpty()) return resource;
        RentalCitizenOrderParser.ParsedOrder wood = RentalCitizenOrderParser.parse(candidate);
        return wood.type() == RentalCitizenOrderParser.OrderType.GATHER_WOOD
                ? "WOOD:" + wood.amount() + ":" + wood.deliverAfterGather() : "";
    }

    private static String resourceIntent(String candidate) {
        RentalCitizenResourceOrderParser.ParsedOrder resource =
                RentalCitizenResourceOrderParser.parse(candidate);
        if (resource.kind() != RentalCitizenResourceOrderParser.Kind.GATHER
                && resource.kind() != RentalCitizenResourceOrderParser.Kind.CRAFT) return "";
        return resource.kind() + ":" + resource.itemId() + ":" + resource.amount()
                + ":genericWood=" + RentalCitizenResourceOrderParser.isGenericWoodRequest(candidate);
    }

    /**
     * True when the strings differ by exactly one substitution, insertion, deletion or swap of
     * adjacent letters. The common prefix is skipped first, then the remainders must match after
     * skipping one letter. Example: "wodo" and "wood" share "wo", then "do" and "od" are swapped
     * with nothing after them, so the result is true.
     */
    private static boolean isOneEdit(String original, String replacement) {
        if (original.equals(replacement) || Math.abs(original.length() - replacement.length()) > 1) {
            return false;
        }
        int first = 0;
        int limit = Math.min(original.length(), replacement.length());
        while (first < limit && original.charAt(first) == replacement.charAt(first)) first++;
        // One string is a prefix of the other, and since the lengths differ by at most one this is
        // a single insertion or deletion, e.g. "tree" and "trees".
        if (first == limit) return original.length() != replacement.length();
        if (original.length() == replacement.length()) {
            if (original.substring(first + 1).equals(replacement.substring(first + 1))) return true;
            // Vertauschung zweier benachbarter Buchstaben.
            return first + 1 < limit
                    && original.charAt(first) == replacement.charAt(first + 1)
                    && original.charAt(first + 1) == replacement.charAt(first)
                    && original.substring(first + 2).equals(replacement.substring(first + 2));
        }
        // The lengths differ by one, so the extra letter in the longer string is skipped, e.g.
        // "gathr" against "gather" compares "r" with "r".
        return original.length() < replacement.length()
                ? original.substring(first).equals(replacement.substring(first + 1))
                : original.substring(first + 1).equals(replacement.substring(first));
    }

    private static Set<String> vocabulary() {
        Set<String> words = new HashSet<>(RentalCitizenResourceOrderParser.suggestionVocabulary());
        // Extra accent-free words for wood, replacement, drop, hand-over, pause and resume
        // commands in several languages; words shorter than four letters let tokens pass as known
        // but are never offered as corrections.
        String extra =
                "go chop down fell cut fall falle fallen hacke hacken trees tree baum baume "
                + "statt dessen stattdessen jetzt nun now instead rather than of "
                + "ahora en su lugar maintenant a la place sada umjesto toga anstatt au lieu de "
                + "drop discard dump all everything your inventory from the alles wirf werfe "
                + "ab raus weg aus deinem ubergib uberreiche leere dein empty "
                + "suelta tira todo tu inventario vacia jette lache tout ton inventaire vide "
                + "baci sve iz svog tvojeg tvog inventara isprazni svoj tvoj "
                + "hand over donne donnez moi daj mi predaj deliver dame entregame entrega meni "
                + "alle allen toda todas todos toute toutes tous svu sav "
                + "deine deinen les los las ta tes "
                + "pausiere den auftrag die arbeit unterbrich warte mit dem mach mache "
                + "schwebend pause "
                + "work "
                + "job task my order suspend "
                + "pausa el trabajo tarea encargo suspende "
                + "mets travail tache commande suspends "
                + "pauziraj posao zadatak nalog privremeno prekini "
                + "arbeite weiter setze fort resume continue working "
                + "reanuda continua trabajando reprends nastavi raditi s radom";
        words.addAll(List.of(extra.split(" ")));
        return Set.copyOf(words);
    }
}
