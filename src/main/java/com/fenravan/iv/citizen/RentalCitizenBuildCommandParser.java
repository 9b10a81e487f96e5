/*
 * Decides whether a player message is a deliberate command to build one blueprint and, if so,
 * returns its canonical id. parseBlueprintId normalizes the text and lets RentalCitizenChatIntent
 * veto ordinary chat, unless the message opens with a build-specific polite request and shows no
 * negation. It then rejects creations of pictures or plans and any explicit amount other than one.
 * Finally it needs both a builder-selectable blueprint from BlueprintLanguageCatalog and build
 * intent from hasBuildIntent, which peels polite openers via buildCommandBody before checking the
 * command head.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintLanguageCatalog;

import java.text.Normalizer;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Player-controlled natural-language blueprint routing. A normalized message
 * must contain both a builder-selectable blueprint and a build verb.
 */
public final class RentalCitizenBuildCommandParser {
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_ALNUM = Pattern.compile("[^a-z0-9]+");
    /** Conservative class of objects that are created without constructing a citizen structure. */
    private static final Pattern NON_BUILD_CREATION_OBJECT = Pattern.compile(
            "(?:^| )(?:" +
                    // English
                    "image|images|picture|pictures|photo|photos|blueprint|blueprints|plan|plans|" +
                    // German
                    "bild|bilder|foto|fotos|bauplan|bauplane|bauplaene|skizze|" +
                    // Spanish
                    "imagen|imagenes|foto|fotos|plano|planos|dibujo|dibujos|" +
                    // French
                    "image|images|photo|photos|plan|plans|dessin|dessins|" +
                    // Croatian
                    "slika|slike|fotografija|fotografije|nacrt|nacrti" +
                    ")(?: |$)");
    /**
     * Verbs that count as build intent anywhere in the message, matched as whole normalized words.
     */
    private static final Set<String> BUILD_WORDS = Set.of(
            "build", "construct", "erect", "create", "place",
            "bau", "baue", "bauen", "erbauen", "errichte", "errichten", "konstruiere",
            "konstruieren", "erstelle", "erstellen", "erschaffe", "erschaffen",
            "baust", "erbaust", "errichtest", "konstruierst", "erstellst", "erschaffst",
            "construye", "construir", "construyan", "edifica", "edificar", "crea",
            "crear", "levanta", "levantar", "haz", "hazme",
            // Subjunctive forms used after polite request openers.
            // Keep this explicit: default inflections such as "constructs" remain chat.
            "construyas", "construya", "construyeras", "edifiques", "edifique", "levantes",
            "hagas",
            "construis", "construire", "construisez", "batis", "batir", "batissez",
            "edifie", "edifier", "cree", "creer", "erige", "eriger",
            "construises", "construise", "batisse", "batisses", "edifies", "crees",
            "eriges", "fais", "faites",
            "izgradi", "izgraditi", "sagradi", "sagraditi", "napravi", "napraviti",
            "postavi", "postaviti", "podigni", "podici",
            "izgradis", "sagradis", "napravis", "postavis", "podignes");
    /**
     * Verbs that can create things other than buildings; isNonBuildingCreation rejects a message
     * only when one of these appears alongside a picture or plan word.
     */
    private static final Set<String> AMBIGUOUS_CREATE_WORDS = Set.of(
            "create", "make", "erstelle", "erstellen", "erschaffe", "erschaffen",
            "mach", "mache", "crea", "crear", "haz", "hazme", "hagas",
            "cree", "creer", "crees", "fais", "faites",
            "napravi", "napraviti", "napravis");
    private static final String[] BUILD_POLITE_PREFIXES = {
            "i d like you to", "id like you to",
            "ich hatte gern dass du", "ich hatte gerne dass du",
            "quiero que", "me gustaria que", "podrias", "podria",
            "je voudrais que tu", "je veux que tu", "j aimerais que tu",
            "zelim da", "htio bih da", "htjela bih da"
    };
    /**
     * Two-word forms already in normalized spelling; hasBuildIntent matches them as whole words
     * anywhere in the message.
     */
    private static final Set<String> BUILD_PHRASES = Set.of(
            "put up", "set up", "make me", "make a",
            "stell auf", "stelle auf", "stell hin", "stelle hin",
            "mach mir", "mache mir", "pon aqui", "ponme",
            "faire construire", "mets ici");

    private RentalCitizenBuildCommandParser() {
    }

    /** Returns a valid selectable blueprint id only for a deliberate build command. */
    public static String parseBlueprintId(String rawMessage) {
        String normalized = normalize(rawMessage);
        // A null message normalizes to an empty string and ends here.
        if (normalized.isBlank()) {
            return null;
        }
        // A polite build opener such as "podrias construir" overrides the chat veto below, but
        // only when RentalCitizenChatIntent sees no possible negation in the raw text.
        boolean commandEvent = hasBuildSpecificPoliteLead(normalized)
                && !RentalCitizenChatIntent.hasPossibleNegation(rawMessage);
        if (RentalCitizenChatIntent.mustRemainChat(rawMessage) && !commandEvent) {
            return null;
        }
        // For example, "crea una imagen de una casa" pairs the ambiguous "crea" with "imagen" and
        // is rejected even if a blueprint is named.
        if (isNonBuildingCreation(normalized)) {
            return null;
        }
        String id = BlueprintLanguageCatalog.findMentionedInText(normalized);
        // Any explicit amount the parser reports other than 1 rejects the command;
        // Integer.MIN_VALUE, like 1, lets parsing continue.
        int amount = RentalCitizenLocalizedAmountParser.largestExplicitValue(normalized);
        if (amount != Integer.MIN_VALUE && amount != 1) {
            return null;
        }
        return BlueprintLanguageCatalog.isBuilderSelectable(id) && hasBuildIntent(normalized)
                ? BlueprintLanguageCatalog.normalizeId(id)
                : null;
    }

    /**
     * Works in two stages. First, the command head must be a build word or a starter such as
     * "make" or "stell", unless a polite opener was peeled. Then the full message must contain a
     * build phrase, a build word, or "stell"/"stelle" followed later by "auf"/"hin". "make a
     * house" passes via "make a", while "make house" fails because "make" alone is not a build
     * word.
     */
    static boolean hasBuildIntent(String normalizedMessage) {
        String command = buildCommandBody(normalizedMessage);
        String first = command.split(" ", 2)[0];
        // This is true whenever the body differs from the message, that is, when
        // RentalCitizenChatIntent.commandBody or the prefix peeling removed something.
        boolean polite = !command.equals(normalizedMessage);
        if (!polite && !BUILD_WORDS.contains(first)
                && !Set.of("put", "set", "make", "stell", "stelle", "mach",
                "mache", "pon", "ponme", "faire", "mets").contains(first)) {
            return false;
        }
        // Padding gives every phrase a word boundary on both sides, so "set up" does not match
        // inside "set upstairs".
        String padded = " " + normalizedMessage + " ";
        for (String phrase : BUILD_PHRASES) {
            if (padded.contains(" " + phrase + " ")) {
                return true;
            }
        }
        String[] words = normalizedMessage.split(" ");
        for (String word : words) {
            if (BUILD_WORDS.contains(word)) {
                return true;
            }
        }
        // Handles the separable verb with words between its parts, e.g. "stell den turm auf".
        for (int index = 0; index < words.length; index++) {
            if (words[index].equals("stell") || words[index].equals("stelle")) {
                for (int rest = index + 1; rest < words.length; rest++) {
                    if (words[rest].equals("auf") || words[rest].equals("hin")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static String buildCommandBody(String normalizedMessage) {
        // Peel up to three build-specific request openers so the build
        // verb becomes the new command head.
        String body = RentalCitizenChatIntent.commandBody(normalizedMessage);
        // Each pass peels at most one prefix, the first match in list order, and the method
        // returns as soon as a pass changes nothing.
        for (int pass = 0; pass < 3; pass++) {
            String next = body;
            for (String prefix : BUILD_POLITE_PREFIXES) {
                if (body.startsWith(prefix + " ")) {
                    next = body.substring(prefix.length() + 1);
                    break;
                }
            }
            if (next.equals(body)) {
                return body;
            }
            body = next;
        }
        return body;
    }

    /**
     * Checks the normalized message before any commandBody peeling. The trailing space keeps a
     * prefix from matching the start of a longer word, so "podriamos" does not match "podria".
     */
    private static boolean hasBuildSpecificPoliteLead(String normalizedMessage) {
        for (String prefix : BUILD_POLITE_PREFIXES) {
            if (normalizedMessage.startsWith(prefix + " ")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both conditions are required: "make a picture" is rejected, but "build a blueprint" is not,
     * because "build" is not an ambiguous create word.
     */
    private static boolean isNonBuildingCreation(String normalizedMessage) {
        if (!NON_BUILD_CREATION_OBJECT.matcher(normalizedMessage).find()) {
            return false;
        }
        for (String word : normalizedMessage.split(" ")) {
            if (AMBIGUOUS_CREATE_WORDS.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Folds text the same way as the material parser's normalizeText, except that it maps œ and æ,
     * which NFD does not decompose, and leaves ł alone. Null becomes an empty string.
     */
    static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(
                raw.toLowerCase(Locale.ROOT),
                Normalizer.Form.NFD)
                .replace("ß", "ss")
                .replace("œ", "oe")
                .replace("æ", "ae")
                .replace('đ', 'd');
        String withoutMarks = MARKS.matcher(decomposed).replaceAll("");
        return NON_ALNUM.matcher(withoutMarks).replaceAll(" ")
                .trim()
                .replaceAll("\\s+", " ");
    }
}
