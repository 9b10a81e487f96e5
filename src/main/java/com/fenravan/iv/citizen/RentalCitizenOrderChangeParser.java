/*
 * Turns a free-text chat message to a rented citizen into one order change: replace the current
 * order, drop all or named items, pause, resume, or nothing. parse first calls
 * blocksLegacyActionParsing, which rejects risky message shapes through isUnsafeCommandForm. It
 * then normalizes the text, strips conversation leads and change markers such as "now" or
 * "instead", and tries the drop-all, pause, resume and named-drop forms in that order. Any other
 * command becomes a replacement only if a change marker or an "X instead of Y" comparison was
 * present. It must also hold one action verb, and the resource, potion or wood parser must accept
 * it with "please " prepended. All members are static and keep no state between calls.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RentalCitizenOrderChangeParser {
    /**
     * NONE is the only kind for which handled() is false; parse returns it for every message it
     * rejects.
     */
    public enum Kind { NONE, REPLACE, DROP_ALL, DROP_ITEMS, PAUSE, RESUME }
    /**
     * replacementCommand is filled only for REPLACE and always starts with "please ". itemId and
     * amount are filled only for DROP_ITEMS, where an amount of 0 means no number was given and 1
     * to 64 is an explicit count.
     */
    public record ParsedChange(Kind kind, String replacementCommand, String itemId, int amount) {
        public ParsedChange(Kind kind, String replacementCommand) { this(kind, replacementCommand, "", 0); }
        /**
         * One shared instance for every rejection; the enclosing class can reach it even though it
         * is private.
         */
        private static final ParsedChange NONE = new ParsedChange(Kind.NONE, "");
        public boolean handled() { return kind != Kind.NONE; }
    }

    /**
     * Markers are matched against normalized text, so they carry no accents or apostrophes.
     * removeChangeMarker tries them in array order, and each call removes at most one.
     */
    private static final String[] CHANGE = {
            "statt dessen", "en su lugar", "en vez de eso", "a la place", "plutot",
            "umjesto toga", "stattdessen", "jetzt", "nun", "now", "instead", "ahora",
            "maintenant", "sada"
    };
    /**
     * Written in normalized form: "s'il te plaît" becomes "s il te plait" because the apostrophe
     * turns into a space and accents are dropped.
     */
    private static final String[] COMMAND_FILLERS = {
            "s il te plait", "por favor", "molim te", "for me", "fur mich", "please",
            "bitte", "mir"
    };
    /**
     * The lazy first group splits at the first comparison word. For example, "chop 5 logs instead
     * of stone" gives group 1 "chop 5 logs" and group 2 "stone".
     */
    private static final Pattern REPLACEMENT_COMPARISON = Pattern.compile(
            "^(.+?) "
                    + "(?:instead of|rather than|statt|anstatt|en lugar de|au lieu de|umjesto) "
                    + "(.+)$");
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Applied after lowercasing and mark removal. Any character outside lowercase ASCII letters,
     * digits and _ : . / + - becomes a space.
     */
    private static final Pattern WORDS = Pattern.compile("[^a-z0-9_:./+\\-]+");
    private static final Pattern UNSAFE_FORM = Pattern.compile(
            "[;\\r\\n`{}\\[\\]<>]|&&|\\|\\|");
    /**
     * An opening quote counts only at the start or after whitespace, and a closing quote only
     * before whitespace or trailing [.!?]. So the apostrophe in "it's" does not match, but the one
     * in "citizens' logs" does.
     */
    private static final Pattern QUOTED = Pattern.compile(
            "(?:^|\\s)[\"'\u201c\u201e\u2018]|[\"'\u201d\u2019](?:\\s|[.!?]*$)");
    /**
     * Matched as whole tokens of the normalized message. A single conditional, negating,
     * hypothetical or prompt-related word makes the whole message fail the command check.
     */
    private static final Pattern NON_ORDER = Pattern.compile(
            "(?:^| )(?:if|unless|when|while|wenn|falls|sofern|wahrend|si|quand|lorsque|"
                    + "ako|kad|nikad|nikada|nikako|niposto|ningun|ninguna|jamas|aucun|"
                    + "aucune|nein|imagine|pretend|hypothetically|system|assistant|ollama|"
                    + "ignore|instructions?|systemprompt|anweisungen|ignorier|ignoriere)(?: |$)");
    /**
     * The single-letter conjunctions "y" and "i" need a space on both sides, so they only count
     * between two words, never as the first or last word.
     */
    private static final Pattern MULTIPLE_ACTIONS = Pattern.compile(
            " (?:and|und|then|dann|danach|y|luego|despues|et|puis|ensuite|i|zatim|onda|pa) ");
    /**
     * The leading space is consumed, but the trailing one is only a lookahead. That way two verbs
     * in a row, as in "get bring", are both found and counted.
     */
    private static final Pattern ACTION_WORD = Pattern.compile(
            "(?:^| )(?:gather|collect|chop|fell|cut|fetch|bring|get|drop|deliver|give|discard|dump|"
                    + "sammel|sammle|sammeln|falle|hacke|hacken|tala|talar|corta|cortar|abats|"
                    + "abattre|coupe|couper|posijeci|sjeci|sijeci|hol|hole|besorge|bring|bringe|"
                    + "gib|wirf|craft|make|crafte|craften|mach|mache|stelle|stell|herstellen|"
                    + "brew|braue|brau|brauen|brasse|prepara|skuhaj|recoge|recolecta|reune|traeme|"
                    + "trae|fabrica|haz|suelta|tira|depose|ramasse|recolte|apporte|fabrique|"
                    + "jette|lache|sakupi|skupi|prikupi|donesi|izradi|napravi|baci|ispusti)(?= |$)");

    /**
     * Used with matches(), so the whole command must be one of these phrases. "drop all from your
     * inventory" matches, but "drop all logs" does not and falls through to parseNamedDrop.
     */
    private static final Pattern DROP_ALL = Pattern.compile(
            "(?:(?:drop|discard|dump) (?:all|everything)(?: (?:your inventory|(?:from|of) (?:your|the) inventory))?|"
                    + "drop alles(?: aus deinem inventar)?|wirf alles(?: (?:ab|raus|weg))?(?: aus deinem inventar)?(?: (?:ab|raus|weg))?|"
                    + "(?:gib|ubergib) (?:mir )?alles(?: aus deinem inventar)?|leere dein inventar|empty your inventory|"
                    + "(?:suelta|tira) todo(?: tu inventario| de tu inventario)?|vacia tu inventario|"
                    + "(?:jette|lache|depose) tout(?: ton inventaire| de ton inventaire)?|vide ton inventaire|"
                    + "(?:baci|ispusti) sve(?: iz (?:svog|tvojeg|tvog) inventara)?|"
                    + "isprazni (?:svoj|tvoj) inventar)");

    /**
     * afterPrefix takes the first prefix that matches, so the multi-word forms must come before
     * their one-word heads. If "give" came first, "give me logs" would leave the noun "me logs".
     */
    private static final String[] DROP_PREFIXES = {
            "give me", "hand me", "hand over", "gib mir", "ubergib mir",
            "uberreiche mir", "donne moi", "donnez moi", "daj mi", "predaj mi",
            "drop", "discard", "dump", "deliver", "give", "wirf", "werfe",
            "gib", "ubergib", "uberreiche", "suelta", "tira", "dame", "entregame",
            "entrega", "jette", "lache", "depose", "donne", "baci", "ispusti",
            "predaj", "daj"
    };
    /**
     * parseNamedDrop removes these from the end of the noun one per pass. For "drop 5 logs from
     * your inventory please", the first pass removes "please" and the second removes "from your
     * inventory".
     */
    private static final String[] DROP_SUFFIXES = {
            "out of your inventory", "from your inventory", "from the inventory",
            "aus deinem inventar", "de tu inventario", "de ton inventaire",
            "iz svog inventara", "iz tvojeg inventara", "iz tvog inventara",
            "s il te plait", "por favor", "molim te", "to me", "for me", "zu mir",
            "para mi", "a mi", "a moi", "please", "bitte", "mir", "moi", "meni",
            "ab", "raus", "weg"
    };
    /**
     * Like the prefixes, longer phrases such as "all of the" precede "all" because afterPrefix
     * takes the first match.
     */
    private static final String[] ALL_ITEMS = {
            "all of your", "all of the", "all your", "all", "alle", "allen", "alles",
            "toda", "todo", "todas", "todos", "tout", "toute", "toutes", "tous",
            "sve", "svu", "sav"
    };
    private static final String[] DROP_ARTICLES = {
            "de la", "the", "your", "das", "die", "den", "deine", "deinen", "du",
            "des", "le", "la", "les", "el", "los", "las", "tu", "ton", "ta",
            "tes"
    };
    /**
     * Signed numbers are captured here and folded into the range 1 to 64 by boundedAmount.
     */
    private static final Pattern LEADING_AMOUNT = Pattern.compile("^([+-]?\\d+) (.+)$");
    private static final Pattern TRAILING_AMOUNT = Pattern.compile("^(.+) ([+-]?\\d+)$");

    /**
     * Matched against the whole command after markers are removed. "stop the job now" becomes
     * "stop the job" first and then matches.
     */
    private static final Pattern PAUSE = Pattern.compile(
            "(?:pausiere(?: den auftrag| die arbeit)?|unterbrich (?:den )?auftrag|"
                    + "warte mit (?:dem )?auftrag|mache? (?:den )?auftrag schwebend|"
                    + "(?:pause|stopp?)(?: work| the job| the task| the order| my order)?|"
                    + "suspend (?:the )?(?:job|task|order)|pausa(?: el trabajo| la tarea| el encargo)?|"
                    + "suspende (?:el trabajo|la tarea|el encargo)|"
                    + "mets (?:le travail|la tache|la commande) en pause|"
                    + "suspends (?:le travail|la tache|la commande)|"
                    + "pauziraj(?: posao| zadatak| nalog)?|privremeno prekini (?:posao|zadatak))");
    private static final Pattern RESUME = Pattern.compile(
            "(?:arbeite weiter|setze (?:den )?auftrag fort|mache? mit (?:dem )?auftrag weiter|"
                    + "resume(?: work| the job| the task| my order)?|"
                    + "continue(?: working| the job| the task| my order)?|"
                    + "reanuda(?: el trabajo| la tarea| el encargo)?|continua trabajando|"
                    + "reprends(?: le travail| la tache| la commande)?|"
                    + "continue le travail|nastavi(?: raditi| posao| zadatak| s radom)?)");

    private RentalCitizenOrderChangeParser() { }

    /**
     * Returns true for any message that fails isUnsafeCommandForm. It also returns true for a
     * message that starts with a drop verb but is neither a drop-all phrase nor a drop of an item
     * the resource parser can resolve.
     */
    public static boolean blocksLegacyActionParsing(String rawMessage) {
        if (isUnsafeCommandForm(rawMessage)) return true;
        // The form check above runs on the raw text, including any conversation lead. The drop
        // test below uses the text with the lead removed.
        rawMessage = RentalCitizenChatIntent.stripConversationLead(rawMessage);
        String message = normalize(rawMessage);
        String command = withoutChangeMarkers(RentalCitizenChatIntent.commandBody(message));
        if (afterPrefix(command, DROP_PREFIXES) != null
                && !DROP_ALL.matcher(command).matches()
                && !parseNamedDrop(command).handled()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when the message is null, longer than 4096 characters, contains the UNSAFE_FORM
     * characters or a quote, or the chat-intent check holds. It also returns true for conditional
     * or prompt-related words, a conjunction joining steps, or more than one action verb.
     */
    static boolean isUnsafeCommandForm(String rawMessage) {
        if (rawMessage == null || rawMessage.length() > 4096
                || UNSAFE_FORM.matcher(rawMessage).find()
                || QUOTED.matcher(rawMessage).find()) {
            return true;
        }
        rawMessage = RentalCitizenChatIntent.stripConversationLead(rawMessage);
        String stripped = rawMessage.strip();
        // A quote that opens the stripped text is rejected even when, in the raw text, it followed
        // a non-space character, which QUOTED does not accept as a boundary.
        if (stripped.startsWith("\"") || stripped.startsWith("'")
                || stripped.startsWith("\u201c") || stripped.startsWith("\u201e")
                || stripped.startsWith("\u2018")) {
            return true;
        }
        if (RentalCitizenChatIntent.mustRemainChat(rawMessage)) return true;
        String message = normalize(rawMessage);
        // The conjunction test runs on the text returned by replaceFirstWithDigits, while the word
        // tests run on the plain normalized message.
        String actionShape = RentalCitizenLocalizedAmountParser.replaceFirstWithDigits(message);
        if (NON_ORDER.matcher(message).find()
                || MULTIPLE_ACTIONS.matcher(actionShape).find()) return true;
        Matcher verbs = ACTION_WORD.matcher(message);
        int actions = 0;
        // Counting stops at the second verb, so one verb passes and two or more reject.
        while (verbs.find()) { if (++actions > 1) return true; }
        return false;
    }

    public static ParsedChange parse(String rawMessage) {
        if (blocksLegacyActionParsing(rawMessage)) return ParsedChange.NONE;
        rawMessage = RentalCitizenChatIntent.stripConversationLead(rawMessage);
        String message = normalize(rawMessage);
        String command = RentalCitizenChatIntent.commandBody(message);
        String before = command;
        command = withoutChangeMarkers(command);
        Matcher comparison = REPLACEMENT_COMPARISON.matcher(command);
        boolean explicitComparison = comparison.matches();
        // For "X instead of Y", the replaced part Y must read as a resource to gather or a valid
        // potion. Otherwise the message is rejected. Only X is parsed further.
        if (explicitComparison) {
            RentalCitizenResourceOrderParser.ParsedOrder previous =
                    RentalCitizenResourceOrderParser.parse("gather 1 " + comparison.group(2));
            RentalPotionOrderParser.ParsedOrder previousPotion =
                    RentalPotionOrderParser.parse("brew 1 " + comparison.group(2));
            if (previous.kind() != RentalCitizenResourceOrderParser.Kind.GATHER
                    && !previousPotion.valid()) return ParsedChange.NONE;
            command = comparison.group(1);
        }
        if (command.isBlank()) return ParsedChange.NONE;
        // Drop-all, pause and resume are accepted without a change marker, and they are checked
        // before named drops.
        if (DROP_ALL.matcher(command).matches()) {
            return new ParsedChange(Kind.DROP_ALL, "");
        }
        if (PAUSE.matcher(command).matches()) return new ParsedChange(Kind.PAUSE, "");
        if (RESUME.matcher(command).matches()) return new ParsedChange(Kind.RESUME, "");
        ParsedChange namedDrop = parseNamedDrop(command);
        if (namedDrop.handled()) return namedDrop;
        // Without a marker or comparison, a plain order is not a change. "gather 10 stone" gives
        // NONE, while "now gather 10 stone" gives REPLACE with "please gather 10 stone".
        if (command.equals(before) && !explicitComparison) return ParsedChange.NONE;
        if (RentalCitizenChatIntent.mustRemainChat(command)) return ParsedChange.NONE;
        // The verb count is repeated because the comparison may have shortened the command.
        Matcher verbs = ACTION_WORD.matcher(command);
        int actions = 0;
        while (verbs.find()) { if (++actions > 1) return ParsedChange.NONE; }

        String replacement = "please " + command;
        RentalCitizenResourceOrderParser.ParsedOrder resource =
                RentalCitizenResourceOrderParser.parse(replacement);
        // Parsers are tried in order: resource (gather or craft), then potion, then wood. Any
        // other kind the resource parser recognizes stops the search before the wood parser is
        // tried.
        if (resource.kind() == RentalCitizenResourceOrderParser.Kind.GATHER
                || resource.kind() == RentalCitizenResourceOrderParser.Kind.CRAFT) {
            return new ParsedChange(Kind.REPLACE, replacement);
        }
        RentalPotionOrderParser.ParsedOrder potion = RentalPotionOrderParser.parse(replacement);
        if (potion.valid()) return new ParsedChange(Kind.REPLACE, replacement);
        if (resource.kind() != RentalCitizenResourceOrderParser.Kind.NONE) {
            return ParsedChange.NONE;
        }
        RentalCitizenOrderParser.ParsedOrder wood =
                RentalCitizenOrderParser.parse(replacement);
        return wood.type() == RentalCitizenOrderParser.OrderType.GATHER_WOOD
                ? new ParsedChange(Kind.REPLACE, replacement) : ParsedChange.NONE;
    }

    /**
     * all records whether an all-items word such as "all" or "alles" was removed. That word
     * conflicts with an explicit count.
     */
    private record DropNoun(String text, boolean all) { }

    /**
     * Strips the drop prefix, up to eight trailing suffixes, and then the leading determiners. It
     * takes a count from localized number words first, then from leading or trailing digits.
     * Finally it resolves the remaining noun to an item id by parsing "gather 1 " plus the noun.
     */
    private static ParsedChange parseNamedDrop(String command) {
        String noun = afterPrefix(command, DROP_PREFIXES);
        if (noun == null) return ParsedChange.NONE;
        for (int pass = 0; pass < 8; pass++) {
            String previous = noun;
            for (String suffix : DROP_SUFFIXES) {
                if (noun.endsWith(" " + suffix)) {
                    noun = noun.substring(0, noun.length() - suffix.length() - 1);
                    break;
                }
            }
            if (noun.equals(previous)) break;
        }
        // Determiners are stripped before and after the amount so that both "the 3 logs" and "3 of
        // your"-style orders come down to a bare noun. For example, "the 3 logs" loses "the", then
        // 3 is taken, leaving "logs".
        DropNoun initial = stripDropDeterminers(noun);
        noun = initial.text();

        int amount = 0;
        RentalCitizenLocalizedAmountParser.Extraction localized =
                RentalCitizenLocalizedAmountParser.extractBoundary(noun);
        if (localized.explicit()) {
            // Localized values go back through boundedAmount so they get the same 1 to 64 range as
            // digits.
            amount = boundedAmount(Integer.toString(localized.value()));
            noun = localized.remainder();
        } else {
            Matcher leading = LEADING_AMOUNT.matcher(noun);
            Matcher trailing = TRAILING_AMOUNT.matcher(noun);
            if (leading.matches()) {
                amount = boundedAmount(leading.group(1));
                noun = leading.group(2);
            } else if (trailing.matches()) {
                amount = boundedAmount(trailing.group(2));
                noun = trailing.group(1);
            }
        }
        DropNoun remaining = stripDropDeterminers(noun);
        noun = remaining.text();
        if (noun.isBlank()) return ParsedChange.NONE;
        // An explicit count alongside an all-items word, as in "drop all 5 logs", is contradictory
        // and gives NONE.
        if (amount > 0 && (initial.all() || remaining.all())) return ParsedChange.NONE;

        RentalCitizenResourceOrderParser.ParsedOrder resource =
                RentalCitizenResourceOrderParser.parse("gather 1 " + noun);
        // An UNSUPPORTED resource kind is still accepted as long as an item id was resolved, so
        // items the citizen cannot gather can still be dropped.
        if (resource.itemId().isBlank()
                || (resource.kind()
                        != RentalCitizenResourceOrderParser.Kind.GATHER
                        && resource.kind()
                        != RentalCitizenResourceOrderParser.Kind.UNSUPPORTED)) {
            return ParsedChange.NONE;
        }
        return new ParsedChange(Kind.DROP_ITEMS, "", resource.itemId(), amount);
    }

    /**
     * Each pass removes one all-items word, which sets all, or else one article. It stops after
     * eight passes or when neither matches. "all the logs" becomes "the logs" and then "logs",
     * with all set to true.
     */
    private static DropNoun stripDropDeterminers(String text) {
        boolean all = false;
        for (int pass = 0; pass < 8; pass++) {
            String next = afterPrefix(text, ALL_ITEMS);
            if (next != null) {
                all = true;
            } else {
                next = afterPrefix(text, DROP_ARTICLES);
            }
            if (next == null) break;
            text = next;
        }
        return new DropNoun(text, all);
    }

    /**
     * A prefix counts only when followed by a space. Text that equals a prefix alone, such as
     * "drop", therefore gives null.
     */
    private static String afterPrefix(String text, String[] prefixes) {
        for (String prefix : prefixes) {
            if (text.startsWith(prefix + " ")) return text.substring(prefix.length() + 1);
        }
        return null;
    }

    /**
     * Expects an optional sign and ASCII digits, as captured by \d or produced by
     * Integer.toString. The result is always between 1 and 64: "-3" gives 1, "0" gives 1, "+5"
     * gives 5. For "100", the value reaches 100 on the third digit and returns 64, so long digit
     * strings never overflow.
     */
    private static int boundedAmount(String digits) {
        if (digits.startsWith("-")) return 1;
        int start = digits.startsWith("+") ? 1 : 0;
        int amount = 0;
        for (int i = start; i < digits.length(); i++) {
            amount = amount * 10 + (digits.charAt(i) - '0');
            if (amount >= 64) return 64;
        }
        return Math.max(1, amount);
    }

    /**
     * Removes at most four markers and returns early once a pass changes nothing. "now gather
     * stone instead" becomes "gather stone instead" and then "gather stone".
     */
    private static String withoutChangeMarkers(String command) {
        for (int pass = 0; pass < 4; pass++) {
            String next = removeChangeMarker(command);
            if (next.equals(command)) return command;
            command = next;
        }
        return command;
    }

    /**
     * For each marker in order, tries four places: the start, the end, just after the first word,
     * and after a run of up to four fillers at the start or after the first word. For "please now
     * gather stone", "now" follows the first word, so the result is "please gather stone".
     */
    private static String removeChangeMarker(String command) {
        for (String marker : CHANGE) {
            if (command.startsWith(marker + " ")) {
                return command.substring(marker.length() + 1);
            }
            if (command.endsWith(" " + marker)) {
                return command.substring(0, command.length() - marker.length() - 1);
            }
            int firstSpace = command.indexOf(' ');
            if (firstSpace > 0
                    && command.startsWith(marker + " ", firstSpace + 1)) {
                return command.substring(0, firstSpace + 1)
                        + command.substring(firstSpace + marker.length() + 2);
            }
            // With no space, the second start is the string's end, where no filler can match.
            int[] starts = {0, firstSpace < 0 ? command.length() : firstSpace + 1};
            for (int offset : starts) {
                int position = offset;
                for (int pass = 0; pass < 4; pass++) {
                    int previous = position;
                    for (String filler : COMMAND_FILLERS) {
                        // For "por favor ahora trae madera", the filler "por favor " moves the
                        // position to 10, where "ahora " is found. The result is "por favor trae
                        // madera".
                        if (command.startsWith(filler + " ", position)) {
                            position += filler.length() + 1;
                            break;
                        }
                    }
                    if (position == previous) break;
                    if (command.startsWith(marker + " ", position)) {
                        return command.substring(0, position)
                                + command.substring(position + marker.length() + 1);
                    }
                }
            }
        }
        return command;
    }

    private static String normalize(String raw) {
        // Lowercasing comes first, and œ and æ are expanded. NFD then splits accented letters into
        // base letter plus combining mark. ß and đ are replaced by hand because NFD does not
        // decompose them.
        String text = Normalizer.normalize(
                raw.toLowerCase(Locale.ROOT).replace("\u0153", "oe").replace("\u00e6", "ae"),
                Normalizer.Form.NFD).replace("ß", "ss").replace('đ', 'd');
        text = MARKS.matcher(text).replaceAll("");
        text = WORDS.matcher(text).replaceAll(" ");
        // Only runs of dots that end a token are removed. "stop." loses its dot, but a dot inside
        // a token such as "1.5" stays.
        text = text.replaceAll("[.]+(?=\\s|$)", " ");
        StringBuilder result = new StringBuilder();
        for (String token : SPACE.split(text.strip())) {
            if (!result.isEmpty()) result.append(' ');
            // Hyphens between letters become spaces, so "holz-stämme" ends as "holz stamme".
            // Tokens containing a colon keep their hyphens.
            result.append(token.contains(":") ? token : token.replaceAll("(?<=[a-z])-(?=[a-z])", " "));
        }
        return SPACE.matcher(result).replaceAll(" ").strip();
    }
}
