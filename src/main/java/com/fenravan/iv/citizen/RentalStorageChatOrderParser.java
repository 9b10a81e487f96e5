/*
 * Maps one chat line to a storage command kind. It first normalizes the text to lowercase,
 * accent-free words. It then drops an optional leading single-word address such as "name," or
 * "name:" and at most one polite prefix. The remainder must equal a phrase in one of four fixed
 * phrase sets covering several languages. Matching is exact, so an extra or missing word yields
 * NONE.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;

public final class RentalStorageChatOrderParser {

    public enum Kind { NONE, ASSIGN_NEAREST, ASSIGN_LOOKED_AT, UNASSIGN, STATUS }

    /**
     * Phrases are stored already normalized, with no accents and apostrophes turned into spaces
     * ("s il", "n utilise"), because parse compares the normalized command to them directly; a
     * phrase added here with accents, capitals or punctuation could never match.
     */
    private static final Set<String> ASSIGN_NEAREST = Set.of(
            "nutze das nachste lager", "benutze das nachste lager",
            "weise das nachste lager zu", "weise mir das nachste lager zu",
            "nutze ein lager", "lager zuweisen", "use the nearest storage",
            "use nearest storage", "assign the nearest storage",
            "assign nearest storage", "use a storage", "usa el almacen mas cercano",
            "asigna el almacen mas cercano", "usa un almacen", "utilise le stockage le plus proche",
            "assigne le stockage le plus proche", "utilise un stockage", "utilise l entrepot le plus proche",
            "koristi najblize skladiste", "dodijeli najblize skladiste", "koristi skladiste");

    private static final Set<String> ASSIGN_LOOKED_AT = Set.of(
            "nutze dieses lager", "benutze dieses lager", "weise dieses lager zu",
            "weise mir dieses lager zu", "use this storage", "assign this storage",
            "usa este almacen", "asigna este almacen", "utilise ce stockage",
            "assigne ce stockage", "utilise cet entrepot", "koristi ovo skladiste",
            "dodijeli ovo skladiste");

    private static final Set<String> UNASSIGN = Set.of(
            "entferne die lagerzuweisung", "hebe die lagerzuweisung auf",
            "nutze kein lager mehr", "weise kein lager zu", "remove the storage assignment",
            "unassign storage", "stop using storage", "do not use a storage anymore",
            "elimina la asignacion de almacen", "deja de usar el almacen", "quita el almacen",
            "supprime l attribution du stockage", "n utilise plus le stockage", "retire le stockage",
            "ukloni dodjelu skladista", "nemoj vise koristiti skladiste");

    private static final Set<String> STATUS = Set.of(
            "welches lager nutzt du", "welchem lager bist du zugewiesen",
            "zeige dein lager", "which storage do you use",
            "what storage are you assigned to", "show your storage",
            "que almacen usas", "a que almacen estas asignado",
            "muestra tu almacen", "quel stockage utilises tu",
            "a quel stockage es tu assigne", "montre ton stockage",
            "koje skladiste koristis", "kojem si skladistu dodijeljen",
            "pokazi svoje skladiste");

    /**
     * Each prefix ends in a space, so a lone "please" or a word that only starts with a prefix is
     * left alone; parse strips only the first prefix that matches.
     */
    private static final String[] POLITE_PREFIXES = {
            "bitte ", "please ", "por favor ", "s il te plait ",
            "s il vous plait ", "molim te "
    };

    private RentalStorageChatOrderParser() {
    }

    /**
     * Example: "Bob, bitte nutze dieses Lager!" normalizes to "bob, bitte nutze dieses lager",
     * loses "bob," in stripVocative and "bitte " in the prefix loop, and the remaining "nutze
     * dieses lager" returns ASSIGN_LOOKED_AT.
     */
    public static Kind parse(String raw) {
        String command = normalize(raw);
        if (command.isEmpty()) return Kind.NONE;

        command = stripVocative(command);
        for (String prefix : POLITE_PREFIXES) {
            if (command.startsWith(prefix)) {
                command = command.substring(prefix.length()).trim();
                break;
            }
        }

        // If a phrase were ever put in two sets, the earlier check here would decide the kind.
        if (ASSIGN_NEAREST.contains(command)) return Kind.ASSIGN_NEAREST;
        if (ASSIGN_LOOKED_AT.contains(command)) return Kind.ASSIGN_LOOKED_AT;
        if (UNASSIGN.contains(command)) return Kind.UNASSIGN;
        if (STATUS.contains(command)) return Kind.STATUS;
        return Kind.NONE;
    }

    /**
     * Text before the first comma or colon counts as an addressed name only when that separator
     * lies within the first 48 characters, is not at index 0, and the text before it is a single
     * word. Otherwise the command comes back unchanged, so "use this storage, now" keeps its comma
     * and later fails to match.
     */
    private static String stripVocative(String command) {
        int comma = command.indexOf(',');
        int colon = command.indexOf(':');
        // Picks the earlier of the two separators, or whichever one exists; with neither present
        // the value is -1, which the next check treats as no name.
        int boundary = comma < 0 ? colon : (colon < 0 ? comma : Math.min(comma, colon));
        if (boundary <= 0 || boundary > 48) return command;
        String name = command.substring(0, boundary).trim();
        // normalize has already collapsed whitespace, so a name without a space is exactly one
        // word.
        if (name.isEmpty() || name.indexOf(' ') >= 0) return command;
        return command.substring(boundary + 1).trim();
    }

    /**
     * Returns "" for null, blank or over-256-character input. NFD splits accented letters into a
     * base letter plus combining marks, which the loop drops, so "é" becomes "e". Locale.ROOT
     * keeps lowercasing independent of the server's default locale.
     */
    private static String normalize(String raw) {
        if (raw == null || raw.isBlank() || raw.length() > 256) return "";
        String decomposed = Normalizer.normalize(raw, Normalizer.Form.NFD)
                .toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder(decomposed.length());
        // Starting as true means leading punctuation or spaces produce no leading space.
        // Afterwards, each run of other characters collapses to one space.
        boolean pendingSpace = true;
        for (int i = 0; i < decomposed.length(); i++) {
            char value = decomposed.charAt(i);
            if (Character.getType(value) == Character.NON_SPACING_MARK) continue;
            if (Character.isLetterOrDigit(value)) {
                out.append(value);
                pendingSpace = false;
            } else if (value == ',' || value == ':') {
                // Removes a space already emitted before the separator, turning "bob , x" into
                // "bob, x".
                if (out.length() > 0 && out.charAt(out.length() - 1) == ' ') out.setLength(out.length() - 1);
                out.append(value).append(' ');
                pendingSpace = true;
            } else if (!pendingSpace) {
                out.append(' ');
                pendingSpace = true;
            }
        }
        return out.toString().trim();
    }
}
