/*
 * Recognizes short answers in a step-by-step rental setup dialogue in several languages by
 * matching normalized input against fixed phrase sets. Every public check except isChestDone goes
 * through containsAny. containsAny accepts either an exact phrase or a word list in which at least
 * one word is an answer word and every other word is a filler. isChestDone accepts only an exact
 * phrase, so a bare "done" or a question never counts as a ready chest.
 */
package com.fenravan.iv.citizen;

import java.util.Set;

/** Kleine lokale NLU für schrittweise Mieteinrichtung in mehreren Sprachen. */
public final class RentalCitizenDialogueParser {
    /**
     * Entries are compared with the output of RentalCitizenBuildCommandParser.normalize, hence
     * forms like "daccord", "d accord" and "c est pret"; multi-word entries match only when they
     * are the whole input.
     */
    private static final Set<String> YES = Set.of(
            "yes", "yep", "yeah", "sure", "ok", "okay",
            "ja", "klar", "si", "vale", "claro", "oui", "daccord", "da", "moze",
            "ja mach das", "ja gerne", "ja leg los",
            "yes do it", "yes go ahead", "si adelante", "oui vas y", "d accord", "da kreni");
    private static final Set<String> NO = Set.of(
            "no", "nope", "cancel",
            "nein", "abbrechen", "cancelar", "cancela", "non", "annuler", "annule",
            "ne", "odustani",
            "nein danke", "no thanks", "non merci", "no gracias", "ne hvala");
    private static final Set<String> DONE = Set.of(
            "done", "ready", "finished",
            "fertig", "bereit", "listo", "lista", "terminado", "terminada",
            "pret", "prete", "termine", "terminee", "gotovo", "spremno",
            "ich bin fertig", "i am done", "i am ready", "c est pret");
    private static final Set<String> GATHER = Set.of(
            "gather", "collect", "myself",
            "sammeln", "sammle", "selbst", "recoger", "recolectar", "juntar",
            "collecter", "ramasser", "recolter", "skupljaj", "sakupi", "prikupi", "sam",
            "sammle die ressourcen", "sammel die ressourcen",
            "gather the resources", "collect the materials");
    private static final Set<String> CHEST = Set.of(
            "chest", "box", "kiste", "truhe", "cofre", "coffre", "skrinja",
            "aus der kiste", "aus der truhe", "nutze die kiste", "use the chest");
    private static final Set<String> CHEST_DONE = Set.of(
            "chest done", "chest ready", "chest finished",
            "the chest is done", "the chest is ready",
            "kiste fertig", "kiste bereit", "truhe fertig", "truhe bereit",
            "die kiste ist fertig", "die kiste ist bereit",
            "die truhe ist fertig", "die truhe ist bereit",
            "cofre listo", "cofre terminado", "el cofre esta listo", "el cofre esta terminado",
            "coffre pret", "coffre termine", "le coffre est pret", "le coffre est termine",
            "skrinja gotova", "skrinja spremna", "skrinja je gotova", "skrinja je spremna");
    /**
     * "baue weiter" matches only as the exact whole input, because "weiter" is neither a BUILD
     * word nor a filler.
     */
    private static final Set<String> BUILD = Set.of(
            "build", "bauen", "baue", "construir", "construye", "construire", "construis",
            "gradi", "izgradi", "baue weiter", "build now");
    private static final Set<String> INVENTORY = Set.of(
            "inventory", "inventar", "inventario", "inventaire", "inventarom");
    /** Feste Füllwörter, die neben einer erkannten Antwort erlaubt sind. Der Inhalt
     * des Dialogschritts bleibt damit exakt. */
    private static final Set<String> FILLERS = Set.of(
            "bitte", "please", "por", "favor", "molim", "te", "selbst");

    private RentalCitizenDialogueParser() {}
    public static boolean isYes(String raw) { return containsAny(raw, YES); }
    public static boolean isNo(String raw) { return containsAny(raw, NO); }
    public static boolean isDone(String raw) { return containsAny(raw, DONE); }
    public static boolean isGatherChoice(String raw) { return containsAny(raw, GATHER); }
    public static boolean isChestChoice(String raw) { return containsAny(raw, CHEST); }

    /** Vollständige Bereitschaftsmeldung, damit ein bloßes „done“ oder eine Frage
     * keine Truhe registriert. */
    public static boolean isChestDone(String raw) {
        // Null and inputs over 128 characters are rejected before normalizing; the exact lookup
        // allows no fillers, so "chest done please" is refused too.
        if (raw == null || raw.length() > 128) return false;
        return CHEST_DONE.contains(RentalCitizenBuildCommandParser.normalize(raw));
    }

    public static boolean isBuildChoice(String raw) { return containsAny(raw, BUILD); }
    public static boolean isInventoryChoice(String raw) { return containsAny(raw, INVENTORY); }

    private static boolean containsAny(String raw, Set<String> accepted) {
        String normalized = RentalCitizenBuildCommandParser.normalize(raw);
        if (normalized.isBlank()) return false;
        // A whole-input match covers multi-word entries such as "ja mach das".
        if (accepted.contains(normalized)) return true;
        boolean found = false;
        // Neben erkannten Antwortwörtern sind nur bekannte Füllwörter erlaubt;
        // jedes andere Wort macht die Antwort ungültig.
        for (String token : normalized.split(" ")) {
            if (accepted.contains(token)) found = true;
            else if (!FILLERS.contains(token)) return false;
        }
        return found;
    }
}
