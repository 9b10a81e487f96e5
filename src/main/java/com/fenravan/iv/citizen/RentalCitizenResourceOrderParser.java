/*
 * Turns one free-text chat line into a structured resource order: a kind (help, gather, craft,
 * unsupported or none), a namespaced item id, an amount and the name the player used. parse
 * normalizes the text to lowercase tokens of letters, digits and id characters, strips polite
 * lead-ins, and looks for a verb phrase at the start. Only when a polite lead-in was present does
 * it also look for a verb at the end. It then trims filler words, pulls out a number and resolves
 * the noun through an alias table built once at class load. invalidRequestedAmount and
 * parseExplicitGatherFollowUp reuse the same normalization and parse, and help returns fixed
 * instruction text in one of five languages. Shared state is limited to static lookup tables that
 * are filled at class load and not changed afterwards.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministische Freitext-Erkennung für sofort lesbare Ressourcenaufträge. */
public final class RentalCitizenResourceOrderParser {
    /**
     * Amount used when a gather order names no number; parse still caps the final amount with
     * RentalAnimalProducts.maxOrderAmount for the resolved item.
     */
    public static final int DEFAULT_GATHER_AMOUNT = 16;
    /**
     * Amount used when no number is given for craft orders and also for milk, shear and brush
     * orders, so 'milk a cow' asks for a single item.
     */
    public static final int DEFAULT_CRAFT_AMOUNT = 1;
    /**
     * Upper bound for any order amount: boundedAmount clamps numbers at or above it to it,
     * invalidRequestedAmount rejects numbers above it, and every help text prints it as the top of
     * the allowed range.
     */
    public static final int MAX_AMOUNT = 64;

    /**
     * Runs of Unicode combining marks; after NFD decomposition in normalize, removing them turns
     * 'ä' into 'a' and 'é' into 'e'.
     */
    private static final Pattern MARKS = Pattern.compile("\\p{M}+");
    /**
     * Whitespace runs, used both to split normalized text into tokens and to collapse repeated
     * spacing into one space.
     */
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Any run of characters other than lowercase ASCII letters, digits and the id characters _ : .
     * / + - becomes one space in normalize, so apostrophes, commas and question marks split words
     * ('s'il' becomes 's il').
     */
    private static final Pattern PUNCTUATION = Pattern.compile("[^a-z0-9_:./+\\-]+");
    /**
     * Namespaced id such as 'minecraft:oak_log'. A colon is required, so a bare path like
     * 'oak_log' only resolves through the alias table, which holds every path as its own key.
     */
    private static final Pattern ITEM_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    /**
     * Signed integer at the very start, followed by whitespace or the end; group 2 keeps the rest,
     * so '20 eggs' gives 20 and 'eggs', and a lone '5' gives 5 and an empty name.
     */
    private static final Pattern LEADING_AMOUNT =
            Pattern.compile("^([+-]?\\d+)(?:\\s+|$)(.*)$");
    /**
     * Fallback for a signed integer at the end after whitespace; the lazy group 1 keeps everything
     * before it, so 'eggs 20' gives 'eggs' and 20.
     */
    private static final Pattern TRAILING_AMOUNT =
            Pattern.compile("^(.*?)\\s+([+-]?\\d+)$");
    /**
     * Standalone signed integers: the lookarounds reject a match when a letter, digit or id
     * character touches it on either side, so the digits in 'log2' or 'music_disc_13' are not read
     * as amounts.
     */
    private static final Pattern EXPLICIT_AMOUNT =
            Pattern.compile("(?<![a-z0-9_:./+\\-])[+-]?\\d+(?![a-z0-9_:./+\\-])");

    /**
     * Courtesy lead-ins removed from the start of a message, up to five in a row, before help and
     * verb matching. Entries are already in normalized form, with German words written without
     * umlauts and 's il te plait' split where the apostrophe stood.
     */
    private static final String[] POLITE = {
            "could you", "would you", "can you", "please", "konntest du",
            "wurdest du", "kannst du", "bitte", "por favor", "puedes",
            "pourrais tu", "peux tu", "s il te plait", "s il vous plait",
            "mozes li", "molim te", "ich mochte dass du", "ich mochte",
            "ich will", "i want you to", "i would like you to"
    };

    /**
     * Gather verb phrases in normalized form, matched as a leading word group or, after a polite
     * lead-in, as the final word. afterPrefix and beforeSuffix return the first entry that matches
     * in array order, so the multi-word forms listed first are tried before their one-word stems.
     */
    private static final String[] GATHER = {
            "collect for me", "gather for me", "bring me", "give me", "get me",
            "fetch me", "i need", "ich brauche", "bring mir", "bringe mir",
            "gib mir", "hol mir", "hole mir", "besorge mir", "besorg mir",
            "apporte moi", "gather", "collect", "bring", "bringe", "bringen",
            "fetch", "get", "sammel", "sammle", "sammeln", "nammel",
            "nammle", "hole", "holen", "hol", "besorge", "besorgen",
            "besorg", "recoge", "recolecta", "reune", "traeme", "trae",
            "recoger", "recolectar", "traer", "ramasse", "ramasser",
            "recolte", "recolter", "apporte", "apporter", "sakupi",
            "sakupiti", "skupi", "skupiti", "prikupi", "prikupiti",
            "donesi", "donijeti"
    };

    /**
     * Craft verb phrases, tried only after the gather and animal lists fail. A separable German
     * form like 'stelle 3 brote her' does not match 'stelle her' but matches the one-word
     * 'stelle', leaving '3 brote her'; trimNoun later removes the trailing 'her'.
     */
    private static final String[] CRAFT = {
            "craft for me", "make for me", "craft me", "make me",
            "stelle her", "stell her", "fabrique moi", "craft", "crafting",
            "crafte", "craften", "make", "mach", "mache", "stelle",
            "stell", "herstellen", "fabrica", "fabricar", "craftea",
            "haz", "fabrique", "fabriquez", "fabriquer", "izradi",
            "izraditi", "napravi", "napraviti"
    };

    /**
     * Lead words that mark a follow-up order; only parseExplicitGatherFollowUp uses them, and they
     * are not part of the suggestion vocabulary.
     */
    private static final String[] EXPLICIT_GATHER_FOLLOW_UP = {
            "dann", "then", "entonces", "alors", "onda"
    };

    /**
     * Brewing verbs; parse returns NONE for any message whose body starts with one, so
     * potion-making requests never become gather or craft orders here.
     */
    private static final String[] BREW = {
            "brew", "braue", "brauen", "brasse", "skuhaj"
    };

    /**
     * Milking verbs; a match sets the milking flag, which defaults the amount to one and maps the
     * animal name to a milk alias instead of looking the name up directly.
     */
    private static final String[] MILK = {
            "milk", "melke", "melk", "melken", "ordena", "ordenar", "trais",
            "traire", "pomuzi", "pomusti"
    };
    /**
     * Shearing verbs; after them only sheep names are accepted, and they become 'wool', which
     * resolves to minecraft:white_wool.
     */
    private static final String[] SHEAR = {
            "shear", "schere", "scheren", "esquila", "esquilar", "tonds",
            "tondre", "osisaj", "osisati"
    };
    /**
     * Brushing verbs; after them only armadillo names are accepted, and they become 'armadillo
     * scute'. These are tried before the craft list, so a leading 'brosse' is read as this verb
     * even though it is also an alias key.
     */
    private static final String[] BRUSH = {
            "brush", "burste", "bursten", "buerste", "buersten", "cepilla",
            "brosse", "cetkaj", "iscetkaj", "iscetkati"
    };

    /**
     * Filler words that trimNoun strips from the front of the object phrase, up to five in a row,
     * e.g. 'me some eggs' becomes 'eggs'. The one-letter 'a' only matches as a separate word,
     * because afterPrefix needs a following space or an exact match.
     */
    private static final String[] NOUN_PREFIXES = {
            "for me", "fur mich", "pour moi", "para mi", "za mene", "mir",
            "me", "moi", "mi", "jetzt", "nun", "now", "ahora", "maintenant",
            "sada", "bitte", "please", "some", "etwas", "ein paar", "the",
            "das", "die", "den", "du", "de la", "des", "la", "le", "el",
            "unas", "unos", "a", "an"
    };

    /**
     * Filler words trimNoun strips from the end, one per pass for up to five passes. 'her' closes
     * German separable verbs such as 'stelle ... her'. Each entry needs a space before it, so a
     * name that is exactly 'mir' is left alone.
     */
    private static final String[] NOUN_SUFFIXES = {
            "for me", "to me", "fur mich", "zu mir", "pour moi", "para mi",
            "za mene", "por favor", "s il te plait", "molim te", "please",
            "bitte", "mir", "her"
    };

    /**
     * Whole-message help phrases, compared after normalization and polite-prefix stripping, so
     * 'please help' and 'bitte hilfe' both count. HELP_QUESTION catches longer catalog questions
     * such as 'show me your commands' or 'welche befehle gibt es' by a full match.
     */
    private static final Set<String> HELP = Set.of(
            "help", "hilfe", "commands", "befehle", "auftrage",
            "was kannst du", "was kannst du machen",
            "was kannst du sammeln", "was kannst du craften",
            "was kannst du herstellen", "was kannst du bauen",
            "what can you do", "what can you collect",
            "what can you gather", "what can you craft",
            "what can you make", "what can you build", "what are your orders",
            "que puedes hacer", "que puedes recoger",
            "que puedes fabricar", "que comandos conoces", "aide",
            "que peux tu faire", "que peux tu fabriquer", "pomoc",
            "sto mozes raditi", "sto mozes napraviti",
            "sto mozes sakupiti", "koje naredbe poznajes");

    /** Fragen nach dem Befehlskatalog gelten als Hilfeanfrage. */
    private static final Pattern HELP_QUESTION = Pattern.compile(
            "(?:(?:welche[nr]?|was fur)(?: offizielle[nr]?| offizieln)?"
                    + " (?:befehle|befhele|auftrage)(?: gibt es| hast du| kannst du)?"
                    + "|(?:zeig|zeige|nenne|liste)(?: mir)?(?: bitte)?"
                    + "(?: die| deine| alle)? (?:befehle|befhele|auftrage)(?: auf)?"
                    + "|(?:what|which) commands(?: are there| do you support| can i use)?"
                    + "|(?:show|list)(?: me)?(?: your| the| all)? commands"
                    + "|(?:que comandos hay|muestra tus comandos"
                    + "|montre tes commandes|quelles commandes connais tu"
                    + "|pokazi naredbe|koje naredbe postoje))");

    /**
     * Resolved ids that are reported as UNSUPPORTED even though the alias table produces them.
     * Every potion word maps to 'minecraft:potion', so 'craft 3 potions' ends here with the id and
     * amount still filled in.
     */
    private static final Set<String> UNSUPPORTED_ITEMS = Set.of(
            "minecraft:potion",
            "minecraft:splash_potion",
            "minecraft:lingering_potion"
    );

    /**
     * Normalized name to namespaced id, built once by aliases(). It must stay declared after the
     * Pattern fields, because alias() calls normalize, which uses MARKS, SPACE and PUNCTUATION;
     * static fields are initialized in textual order and would still be null otherwise.
     */
    private static final Map<String, String> ALIASES = aliases();

    /**
     * Every entry is also an alias key for minecraft:oak_log, so a generic request still parses to
     * oak logs; this set lets isGenericWoodRequest tell it apart from an explicit 'oak' request.
     */
    private static final Set<String> GENERIC_WOOD_NAMES = Set.of(
            "wood", "woods", "logs", "log", "timber", "lumber", "holz",
            "holzer", "stamm", "stamme", "madera", "bois", "drvo", "drva");

    /** Erkennt einen Sammelauftrag für Holz ohne bestimmte Holzart. */
    public static boolean isGenericWoodRequest(final String rawMessage) {
        // Runs the full parse, so a non-gather or unresolved message is never generic. 'hol mir 10
        // holz' matches 'hol mir' before 'hol' and leaves the name 'holz', which counts; 'gather
        // oak' resolves to the same minecraft:oak_log but is a specific request.
        final ParsedOrder order = parse(rawMessage);
        return order.kind() == Kind.GATHER
                && GENERIC_WOOD_NAMES.contains(order.requestedName());
    }

    /**
     * Erkennt ungültige Mengen: negativ, null, über 64 oder über der
     * Höchstmenge des angefragten Items.
     */
    public static boolean invalidRequestedAmount(final String rawMessage) {
        // Null or over-long input counts as invalid here, while parse returns NONE for the same
        // input.
        if (rawMessage == null || rawMessage.length() > 4096) {
            return true;
        }
        final String message =
                RentalCitizenChatIntent.stripConversationLead(rawMessage);
        // Scans every standalone number in the whole message, not only the one parse would pick,
        // so 'gather 8 wood then 70 stone' is rejected because of 70.
        final Matcher amounts =
                EXPLICIT_AMOUNT.matcher(normalize(message));
        int largestAmount = 0;
        while (amounts.find()) {
            final String token = amounts.group();
            // A leading minus is rejected at once, so '-3' never reaches the digit loop.
            if (token.startsWith("-")) {
                return true;
            }
            // Ziffernweise Umwandlung; bricht über der Höchstmenge ab, bevor ein Überlauf möglich ist.
            int amount = 0;
            for (int i = token.startsWith("+") ? 1 : 0;
                 i < token.length();
                 i++) {
                amount = amount * 10 + (token.charAt(i) - '0');
                // Strictly greater: '64' passes, '65' fails once its second digit makes 65, and
                // '1000000' already fails at 100.
                if (amount > MAX_AMOUNT) {
                    return true;
                }
            }
            // Zero in any spelling, such as '0', '+0' or '000', is an invalid amount.
            if (amount == 0) {
                return true;
            }
            largestAmount = Math.max(largestAmount, amount);
        }
        // Second scan through RentalCitizenLocalizedAmountParser.largestExplicitValue on the
        // normalized text; Integer.MIN_VALUE is its no-value result, and any other value must lie
        // from 1 to MAX_AMOUNT or the request is invalid.
        final int localizedAmount =
                RentalCitizenLocalizedAmountParser.largestExplicitValue(
                        normalize(message));
        if (localizedAmount != Integer.MIN_VALUE) {
            if (localizedAmount <= 0
                    || localizedAmount > MAX_AMOUNT) {
                return true;
            }
            largestAmount =
                    Math.max(largestAmount, localizedAmount);
        }
        // Bis 16 ist jede Menge auch für nicht stapelbare Tierprodukte zulässig.
        if (largestAmount <= 16) {
            // This also covers a message with no number at all, where largestAmount stays 0.
            return false;
        }
        // Above 16 the amount only matters if it exceeds the item's own cap, so the message is
        // classified first; drop-items and drop-all commands return false without any item check.
        final var change =
                RentalCitizenOrderChangeParser.parse(message);
        if (change.kind()
                        == RentalCitizenOrderChangeParser.Kind.DROP_ITEMS
                || change.kind()
                        == RentalCitizenOrderChangeParser.Kind.DROP_ALL) {
            return false;
        }
        // For a replacement command the limit is checked against the new command's item; otherwise
        // the message itself is parsed. Example: 'gather 40 eggs' is invalid only if 40 exceeds
        // RentalAnimalProducts.maxOrderAmount for minecraft:egg.
        final ParsedOrder order =
                parse(change.kind()
                                == RentalCitizenOrderChangeParser.Kind.REPLACE
                        ? change.replacementCommand()
                        : message);
        // HELP, NONE and UNSUPPORTED results return false even for amounts from 17 to 64.
        return (order.kind() == Kind.GATHER
                || order.kind() == Kind.CRAFT)
                && largestAmount
                        > RentalAnimalProducts.maxOrderAmount(
                                order.itemId());
    }

    /** Parser-Wörter des bekannten Korpus, die Vorschläge nicht verwerfen muss. */
    static Set<String> suggestionVocabulary() {
        // Collects every plain lowercase word from the polite, verb, animal-verb and filler lists
        // and from the alias keys. BREW, EXPLICIT_GATHER_FOLLOW_UP and the help phrases are not
        // included. The result is an unmodifiable copy built anew on each call.
        final Set<String> vocabulary = new HashSet<>();
        for (final String[] phrases : new String[][] {
                POLITE, GATHER, CRAFT, MILK, SHEAR, BRUSH,
                NOUN_PREFIXES, NOUN_SUFFIXES
        }) {
            for (final String phrase : phrases) {
                addVocabularyWords(vocabulary, phrase);
            }
        }
        for (final String alias : ALIASES.keySet()) {
            addVocabularyWords(vocabulary, alias);
        }
        return Set.copyOf(vocabulary);
    }

    /**
     * Splits on single spaces and keeps only tokens made purely of a-z, so path keys like
     * 'white_wool' are skipped and 'lingot d or' contributes 'lingot', 'd' and 'or'.
     */
    private static void addVocabularyWords(
            final Set<String> vocabulary,
            final String phrase) {
        for (final String word : phrase.split(" ")) {
            if (word.matches("[a-z]+")) {
                vocabulary.add(word);
            }
        }
    }

    /**
     * Returns NONE for anything it does not treat as an order, HELP for catalog questions,
     * UNSUPPORTED when a verb was found but the object did not resolve, and GATHER or CRAFT
     * otherwise. Example: 'Could you please gather 20 eggs for me?' normalizes to 'could you
     * please gather 20 eggs for me', loses 'could you' and 'please', matches 'gather', trims 'for
     * me', and leaves '20 eggs' for the amount step, whose name 'eggs' resolves to minecraft:egg.
     */
    public static ParsedOrder parse(final String rawMessage) {
        // Messages over 4096 characters are not parsed, which keeps the normalization and regex
        // work bounded.
        if (rawMessage == null || rawMessage.length() > 4096) {
            return ParsedOrder.NONE;
        }
        final String message =
                RentalCitizenChatIntent.stripConversationLead(rawMessage);
        // Normalization runs on the lead-stripped message, so every list and alias comparison
        // below uses the same lowercase, accent-free form.
        String body = normalize(message);
        if (body.isBlank()) {
            return ParsedOrder.NONE;
        }
        // Kept only to detect whether any polite lead-in was removed; a verb at the end of the
        // sentence is accepted only in that case.
        final String originalNormalized = body;
        body = stripPrefixes(body, POLITE);
        // Help is checked before the unsafe-form and verb checks, so a help phrase always yields
        // HELP.
        if (HELP.contains(body)
                || HELP_QUESTION.matcher(body).matches()) {
            return new ParsedOrder(Kind.HELP, "", 0, "");
        }
        // Tested on the lead-stripped message before normalization, so
        // RentalCitizenOrderChangeParser.isUnsafeCommandForm receives the original case and
        // punctuation.
        if (RentalCitizenOrderChangeParser.isUnsafeCommandForm(message)) {
            return ParsedOrder.NONE;
        }

        // Checked on the polite-stripped body, so 'bitte braue 3 tranke' is refused here as well.
        if (afterPrefix(body, BREW) != null) {
            return ParsedOrder.NONE;
        }

        // Verb lists are tried in a fixed order: gather, milk, shear, brush, then craft. The first
        // list with a leading match decides the kind and which animal flag is set.
        Kind kind = Kind.GATHER;
        String requestedName = afterPrefix(body, GATHER);
        boolean milking = false;
        boolean shearing = false;
        boolean brushing = false;
        if (requestedName == null) {
            requestedName = afterPrefix(body, MILK);
            milking = requestedName != null;
        }
        if (requestedName == null) {
            requestedName = afterPrefix(body, SHEAR);
            shearing = requestedName != null;
        }
        if (requestedName == null) {
            requestedName = afterPrefix(body, BRUSH);
            brushing = requestedName != null;
        }
        if (requestedName == null) {
            // kind is switched to CRAFT before the lookup; if craft also fails, requestedName
            // stays null and either the suffix branch resets kind or the null check returns NONE.
            kind = Kind.CRAFT;
            requestedName = afterPrefix(body, CRAFT);
        }
        // Verb-last phrasing is only accepted after a polite lead-in: 'bitte 5 eier sammeln'
        // becomes '5 eier sammeln', where beforeSuffix finds 'sammeln' and leaves '5 eier', while
        // a bare '5 eier sammeln' returns NONE.
        if (requestedName == null && !body.equals(originalNormalized)) {
            requestedName = beforeSuffix(body, GATHER);
            // Reset because the prefix pass left kind on CRAFT.
            kind = Kind.GATHER;
            if (requestedName == null) {
                requestedName = beforeSuffix(body, MILK);
                milking = requestedName != null;
            }
            if (requestedName == null) {
                requestedName = beforeSuffix(body, SHEAR);
                shearing = requestedName != null;
            }
            if (requestedName == null) {
                requestedName = beforeSuffix(body, BRUSH);
                brushing = requestedName != null;
            }
            if (requestedName == null) {
                requestedName = beforeSuffix(body, CRAFT);
                kind = Kind.CRAFT;
            }
        }
        // An empty remainder, e.g. the message 'gather' on its own, is not an order.
        if (requestedName == null || requestedName.isBlank()) {
            return ParsedOrder.NONE;
        }

        requestedName = trimNoun(requestedName);
        // Craft and animal orders default to 1 and plain gathering to 16, until a number in the
        // text overrides it.
        int amount = kind == Kind.CRAFT
                || milking
                || shearing
                || brushing
                ? DEFAULT_CRAFT_AMOUNT
                : DEFAULT_GATHER_AMOUNT;
        // The localized extractor gets first say; only when it reports no explicit amount are
        // leading and then trailing digits tried. Every value found goes through boundedAmount, so
        // 'gather 100 sand' asks for 64 and 'gather 0 sand' for 1.
        final RentalCitizenLocalizedAmountParser.Extraction localizedAmount =
                RentalCitizenLocalizedAmountParser.extractBoundary(
                        requestedName);
        if (localizedAmount.explicit()) {
            amount = boundedAmount(
                    Integer.toString(localizedAmount.value()));
            requestedName = trimNoun(localizedAmount.remainder());
        } else {
            final Matcher leading = LEADING_AMOUNT.matcher(requestedName);
            if (leading.matches()) {
                amount = boundedAmount(leading.group(1));
                requestedName = trimNoun(leading.group(2));
            } else {
                final Matcher trailing = TRAILING_AMOUNT.matcher(requestedName);
                if (trailing.matches()) {
                    amount = boundedAmount(trailing.group(2));
                    requestedName = trimNoun(trailing.group(1));
                }
            }
        }
        // A number with no name left, such as 'gather 5', yields UNSUPPORTED with the amount kept
        // and an empty name.
        if (requestedName.isBlank()) {
            return new ParsedOrder(Kind.UNSUPPORTED, "", amount, "");
        }

        // Animal verbs name the animal, not the product, so the name is rewritten to a product
        // alias key. Any animal not listed becomes an empty string, which matches no alias or id
        // and returns UNSUPPORTED with an empty name. Example: 'milk a cow' trims to 'cow',
        // becomes 'cow milk' and resolves to minecraft:milk_bucket.
        if (milking) {
            requestedName = switch (requestedName) {
                case "cow", "cows", "kuh", "kuhe", "vaca", "vacas",
                        "vache", "vaches", "krava", "krave", "kravu" ->
                        "cow milk";
                case "goat", "goats", "ziege", "ziegen", "cabra", "cabras",
                        "chevre", "chevres", "koza", "koze", "kozu" ->
                        "goat milk";
                case "mooshroom", "mooshrooms", "pilzkuh", "pilzkuhe",
                        "champinaca", "champinacas", "champimeuh",
                        "gljivlja krava", "gljivlje krave",
                        "gljivlju kravu" ->
                        "mooshroom milk";
                default -> "";
            };
        }
        // 'shear 3 sheep' becomes 'wool', hence minecraft:white_wool with amount 3 before the item
        // cap.
        if (shearing) {
            requestedName = switch (requestedName) {
                case "sheep", "schaf", "schafe", "schafen", "oveja",
                        "ovejas", "mouton", "moutons", "ovca", "ovcu",
                        "ovce", "ovaca" -> "wool";
                default -> "";
            };
        }
        // 'brush an armadillo' loses 'an' in trimNoun and maps to 'armadillo scute'; any other
        // animal name becomes empty.
        if (brushing) {
            requestedName = switch (requestedName) {
                case "armadillo", "armadillos", "gurteltier",
                        "gurteltiere", "guerteltier", "guerteltiere",
                        "tatou", "tatous", "pasanca", "pasanac" ->
                        "armadillo scute";
                default -> "";
            };
        }
        // The alias table comes first; a fully namespaced id such as 'minecraft:oak_log' is used
        // as typed when no alias matches, whatever its namespace.
        String itemId = ALIASES.get(requestedName);
        if (itemId == null && ITEM_ID.matcher(requestedName).matches()) {
            itemId = requestedName;
        }
        // Unknown names return UNSUPPORTED with an empty id but with the trimmed name and the
        // amount filled in.
        if (itemId == null) {
            return new ParsedOrder(Kind.UNSUPPORTED, "", amount, requestedName);
        }
        if (UNSUPPORTED_ITEMS.contains(itemId)) {
            return new ParsedOrder(Kind.UNSUPPORTED, itemId, amount, requestedName);
        }
        // The amount is finally capped by RentalAnimalProducts.maxOrderAmount for the resolved id,
        // so parse shrinks an oversized request instead of rejecting it; invalidRequestedAmount is
        // the separate check that flags it.
        return new ParsedOrder(
                kind,
                itemId,
                Math.min(amount, RentalAnimalProducts.maxOrderAmount(itemId)),
                requestedName);
    }

    /** Nimmt einen Folgeauftrag wie „dann 8 Holz“ nur mit ausdrücklicher Menge als Sammelauftrag an. */
    public static ParsedOrder parseExplicitGatherFollowUp(
            final String rawMessage) {
        // Unlike parse, no conversation lead and no polite prefix is stripped; the normalized
        // message must start directly with a follow-up word.
        if (rawMessage == null || rawMessage.length() > 4096) {
            return ParsedOrder.NONE;
        }
        final String body = normalize(rawMessage);
        // 'dann' alone gives an empty request and is refused; 'then 8 wood' leaves '8 wood'.
        final String request = afterPrefix(body, EXPLICIT_GATHER_FOLLOW_UP);
        // Messages that RentalCitizenChatIntent.mustRemainChat keeps as conversation, and forms
        // flagged by isUnsafeCommandForm, are not turned into orders.
        if (request == null
                || request.isBlank()
                || RentalCitizenChatIntent.mustRemainChat(rawMessage)
                || RentalCitizenOrderChangeParser.isUnsafeCommandForm(
                        rawMessage)) {
            return ParsedOrder.NONE;
        }
        // Only an amount that RentalCitizenLocalizedAmountParser.extractBoundary reports as
        // explicit is accepted, so a follow-up never falls back to the 16-item gather default.
        final RentalCitizenLocalizedAmountParser.Extraction amount =
                RentalCitizenLocalizedAmountParser.extractBoundary(
                        trimNoun(request));
        if (!amount.explicit()) {
            return ParsedOrder.NONE;
        }
        // The request is reparsed as a gather sentence to reuse alias, trimming and cap handling;
        // any other result, including UNSUPPORTED for an unknown item, becomes NONE.
        final ParsedOrder parsed = parse("gather " + request);
        return parsed.kind() == Kind.GATHER ? parsed : ParsedOrder.NONE;
    }

    /**
     * true selects German and false English; both go through the language-code overload.
     */
    public static String help(final boolean german) {
        return help(german ? "de" : "en");
    }

    /**
     * Picks the text by normalized language; 'en', unknown codes and null all get the English
     * default. Each text inserts MAX_AMOUNT into its stated range, while the 16-item animal cap
     * and the limit of four paused orders are written as literal text.
     */
    public static String help(final String languageCode) {
        return switch (normalizeHelpLanguage(languageCode)) {
            case "de" -> "Gib mir einen konkreten Auftrag, z. B. "
                    + "'sammle 16 St\u00FCck Wolle', 'sammle 16 St\u00FCck Holz', "
                    + "'hol mir 8 Bruchstein' oder 'stelle 3 Brote her'. "
                    + "Ich sammle erreichbare Rohstoffe und stelle "
                    + "Gegenst\u00E4nde nur mit echten Rezepten und Zutaten "
                    + "her (1\u2013" + MAX_AMOUNT + " pro Auftrag). "
                    + "Werkzeuge und weitere Zutaten muss ich zuerst "
                    + "beschaffen; nicht alles wird unterst\u00FCtzt oder ist "
                    + "automatisch beschaffbar. "
                    + "'Melke eine Kuh', 'sammle Eier' und 'b\u00FCrste ein "
                    + "G\u00FCrteltier' sind Tierauftr\u00E4ge. Zum Melken "
                    + "brauche ich einen Eimer; Eier und nat\u00FCrliche "
                    + "Tierprodukte sammle ich ohne zu t\u00F6ten. "
                    + "Fleisch erfordert Jagd; Haustiere sind gesch\u00FCtzt. "
                    + "Nicht stapelbare Tierprodukte sind auf "
                    + "16 St\u00FCck "
                    + "je Auftrag begrenzt. "
                    + "Trankauftr\u00E4ge wie 'braue 3 starke Heiltr\u00E4nke' "
                    + "nutzen echte Braust\u00E4nde, Wasserflaschen, "
                    + "Brennstoff und Zutaten; fehlende Spezialzutaten "
                    + "melde ich. "
                    + "Mit 'sammle jetzt Stein' oder 'stelle stattdessen "
                    + "Brot her' wechselst du den Sammelauftrag; der vorige "
                    + "bleibt gespeichert. "
                    + "'Wirf alles ab' pausiert ihn und legt auch die "
                    + "Werkzeuge vor dir ab. "
                    + "Auch bei leerem Inventar bleibt der Auftrag gemerkt. "
                    + "Ich steige vorher sicher aus; Materialien eines "
                    + "laufenden Baus bleiben gesch\u00FCtzt. "
                    + "'Wirf 8 Bruchstein ab' gibt nur diesen Bestand ab "
                    + "und setzt den Auftrag fort. "
                    + "'Pausiere den Auftrag' merkt ihn f\u00FCr sp\u00E4ter; "
                    + "'arbeite weiter' setzt den zuletzt pausierten Auftrag fort. "
                    + "Ich merke h\u00F6chstens vier"
                    + " pausierte Auftr\u00E4ge und \u00FCberschreibe keinen "
                    + "davon. "
                    + "Mengen m\u00FCssen zwischen 1 und " + MAX_AMOUNT
                    + " liegen. "
                    + "Bei einem Tippfehlervorschlag schicke bitte den "
                    + "korrigierten Befehl vollst\u00E4ndig neu; 'ja' f\u00FChrt "
                    + "ihn nicht aus. "
                    + "F\u00FCr den Stadtaufbau brauchst du gekauftes Land "
                    + "und ein Rathaus; einfache Sammelauftr\u00E4ge gehen auch vorher.";
            case "es" -> "Dame una orden concreta, por ejemplo: "
                    + "'recoge 16 unidades de lana', 'recoge 16 unidades de madera', "
                    + "'tr\u00E1eme 8 adoquines' o 'fabrica 3 panes'. Recojo materias primas "
                    + "alcanzables y solo fabrico con recetas e ingredientes reales "
                    + "(1\u2013" + MAX_AMOUNT + " por orden). Primero debo conseguir las herramientas y los "
                    + "ingredientes; no todo es compatible ni se puede obtener "
                    + "autom\u00E1ticamente. Prueba 'orde\u00F1a una vaca', 'recoge huevos' "
                    + "o 'cepilla un armadillo'. La leche necesita cubos; recojo "
                    + "huevos y productos naturales de animales sin matarlos. La carne "
                    + "requiere cazar y las mascotas est\u00E1n protegidas. Los productos "
                    + "animales no apilables tienen un m\u00E1ximo de "
                    + "16 por orden. \u00D3rdenes como "
                    + "'prepara 3 pociones fuertes de curaci\u00F3n' usan soportes, botellas "
                    + "de agua, combustible e ingredientes reales; te aviso si no puedo "
                    + "obtener un ingrediente especial. Con 'recoge piedra en vez de "
                    + "eso' o 'fabrica pan en vez de eso' cambias la orden y guardas "
                    + "la anterior. 'Tira todo' la pausa y la guarda incluso con el "
                    + "inventario vac\u00EDo; tambi\u00E9n deja las herramientas cuando llega a "
                    + "un lugar seguro cerca de ti. 'Tira 8 adoquines' solo deja esos "
                    + "objetos y contin\u00FAa. 'Pausa el trabajo' guarda la orden y "
                    + "'contin\u00FAa trabajando' reanuda la \u00FAltima pausada. Conservo hasta "
                    + "cuatro"
                    + " \u00F3rdenes pausadas y nunca las "
                    + "sobrescribo. Las cantidades deben estar entre 1 y "
                    + MAX_AMOUNT + ". Si sugiero corregir una falta, vuelve a "
                    + "enviar la orden completa corregida; 's\u00ED' no la ejecuta. Los "
                    + "materiales de una construcci\u00F3n activa quedan protegidos. Para "
                    + "fundar una ciudad hay que comprar un terreno y construir un "
                    + "ayuntamiento; las \u00F3rdenes sencillas de recolecci\u00F3n funcionan "
                    + "antes.";
            case "fr" -> "Donne-moi un ordre pr\u00E9cis, par exemple : "
                    + "'ramasse 16 unit\u00E9s de laine', 'ramasse 16 unit\u00E9s de bois', "
                    + "'apporte-moi 8 pierres' ou 'fabrique 3 pains'. Je ramasse des "
                    + "mati\u00E8res premi\u00E8res accessibles et je fabrique uniquement avec de "
                    + "vraies recettes et de vrais ingr\u00E9dients (1\u2013" + MAX_AMOUNT + " par ordre). Je dois "
                    + "d'abord obtenir les outils et ingr\u00E9dients ; tout n'est pas pris "
                    + "en charge ni disponible automatiquement. Essaie 'trais une "
                    + "vache', 'ramasse des \u0153ufs' ou 'brosse un tatou'. Le lait "
                    + "n\u00E9cessite des seaux ; je ramasse les \u0153ufs et les produits animaux "
                    + "naturels sans tuer. La viande n\u00E9cessite la chasse et les animaux "
                    + "apprivois\u00E9s sont prot\u00E9g\u00E9s. Les produits animaux non empilables "
                    + "sont limit\u00E9s \u00E0 16 par ordre. Les "
                    + "ordres comme 'brasse 3 potions puissantes de soin' utilisent "
                    + "de vrais alambics, des fioles d'eau, du combustible et des "
                    + "ingr\u00E9dients ; je signale tout ingr\u00E9dient sp\u00E9cial introuvable. "
                    + "'Ramasse plut\u00F4t de la pierre' ou 'fabrique plut\u00F4t du pain' "
                    + "remplace l'ordre en sauvegardant le pr\u00E9c\u00E9dent. 'Jette tout' le "
                    + "met en pause et le sauvegarde m\u00EAme si mon inventaire est "
                    + "vide, puis d\u00E9pose aussi mes outils une fois en s\u00E9curit\u00E9 pr\u00E8s "
                    + "de toi. 'Jette 8 pierres' ne d\u00E9pose que ces objets et continue. "
                    + "'Mets le travail en pause' le sauvegarde ; 'reprends le travail' "
                    + "reprend le dernier ordre en pause. Je conserve jusqu'\u00E0 "
                    + "quatre ordres sans jamais les "
                    + "\u00E9craser. "
                    + "Les quantit\u00E9s doivent aller de 1 \u00E0 " + MAX_AMOUNT
                    + ". Apr\u00E8s une suggestion "
                    + "orthographique, renvoie l'ordre corrig\u00E9 en entier ; 'oui' ne "
                    + "l'ex\u00E9cute pas. Les mat\u00E9riaux d'une construction active restent "
                    + "prot\u00E9g\u00E9s. Une ville exige un terrain achet\u00E9 et un h\u00F4tel de "
                    + "ville ; les collectes simples restent possibles avant cela.";
            case "hr" -> "Daj mi konkretan nalog, primjerice 'sakupi 16 vune', "
                    + "'sakupi 16 drva', 'donesi mi 8 kaldrme' ili "
                    + "'izradi 3 kruha'. Skupljam dostupne sirovine i izra\u0111ujem "
                    + "samo prema stvarnim receptima sa stvarnim sastojcima "
                    + "(1\u2013" + MAX_AMOUNT + " po nalogu). Najprije moram nabaviti alat i "
                    + "sastojke; nije sve podr\u017Eano niti se sve mo\u017Ee automatski "
                    + "nabaviti. Poku\u0161aj 'pomuzi kravu', 'sakupi jaja' ili "
                    + "'\u010Detkaj pasanca'. Za mlijeko trebaju kante; jaja i prirodne "
                    + "\u017Eivotinjske proizvode skupljam bez ubijanja. Za meso je "
                    + "potreban lov, a ljubimci su za\u0161ti\u0107eni. Neslo\u017Eivi \u017Eivotinjski "
                    + "proizvodi ograni\u010Deni su na "
                    + "16 po nalogu. Nalozi poput 'skuhaj "
                    + "3 jaka napitka lije\u010Denja' koriste stvarne stalke, boce "
                    + "vode, gorivo i sastojke; javit \u0107u koji poseban sastojak ne "
                    + "mogu nabaviti. 'Umjesto toga sakupi kamen' ili 'umjesto "
                    + "toga izradi kruh' mijenja nalog i sprema prethodni. "
                    + "'Baci sve' pauzira i sprema nalog \u010Dak i kad je inventar "
                    + "prazan te nakon sigurnog povratka do tebe odla\u017Ee i alat. "
                    + "'Baci 8 kaldrme' odla\u017Ee samo taj predmet i nastavlja "
                    + "rad. 'Pauziraj zadatak' sprema nalog, a 'nastavi raditi' "
                    + "nastavlja posljednji pauzirani nalog. \u010Cuvam najvi\u0161e "
                    + "\u010Detiri pauzirana "
                    + "naloga i nijedan ne prepisujem. Koli\u010Dine moraju biti od "
                    + "1 do " + MAX_AMOUNT + ". Ako predlo\u017Eim ispravak "
                    + "tipfelera, ponovno po\u0161alji cijeli ispravljeni nalog; 'da' "
                    + "ga ne izvr\u0161ava. Materijal aktivne gradnje ostaje "
                    + "za\u0161ti\u0107en. Za grad je potrebno kupiti zemlji\u0161te "
                    + "i izgraditi gradsku vije\u0107nicu; jednostavno skupljanje "
                    + "mogu\u0107e je i prije toga.";
            // English fallback for 'en' and for every language without its own text, such as 'pt'
            // from 'pt-BR'.
            default -> "Give me a specific order, e.g. "
                    + "'gather 16 wool', 'gather 16 wood', "
                    + "'get me 8 cobblestone' or "
                    + "'craft 3 bread'. I collect reachable raw materials "
                    + "and craft only with real recipes and ingredients "
                    + "(1\u2013" + MAX_AMOUNT + " per order). I must obtain tools "
                    + "and ingredients first; some items are not supported "
                    + "and not everything can be obtained automatically. "
                    + "Try 'milk a cow', 'gather eggs' or 'brush an armadillo'. "
                    + "Milk needs buckets; eggs and natural animal drops are "
                    + "collected without killing. Meat requires hunting; "
                    + "pets are protected. Unstackable animal products: at "
                    + "most 16 per order. Potion orders "
                    + "such as 'brew 3 strong healing potions' use real "
                    + "brewing stands, water bottles, fuel and ingredients; "
                    + "I report any special ingredient I cannot obtain. "
                    + "Use 'collect stone instead' or 'craft bread instead' to "
                    + "change a resource order while saving the previous one. "
                    + "'Drop everything' pauses and saves it, even if my "
                    + "inventory is empty, and drops tools too after I "
                    + "reach safe ground near you. "
                    + "'Drop 8 cobblestone' drops only those items and "
                    + "continues the order. "
                    + "'Pause work' saves it; 'resume work' resumes the "
                    + "most recently paused order. I keep up to "
                    + "four paused orders "
                    + "and never overwrite them. "
                    + "Amounts must be between 1 and " + MAX_AMOUNT
                    + ". For a spelling suggestion, resend the complete "
                    + "corrected command; 'yes' does not execute it. "
                    + "Materials for an active build stay protected. "
                    + "A city needs purchased land and a town hall; simple "
                    + "gathering orders can be done before that.";
        };
    }

    /** Führt Sprachkennungen und englische Sprachnamen auf den zweibuchstabigen Code zurück. */
    private static String normalizeHelpLanguage(
            final String languageCode) {
        // 'de-AT' and 'de_at' both reduce to 'de' and 'German' to 'de'; an unknown code such as
        // 'pt_BR' is returned as 'pt', and help then uses English. A blank string yields '' and
        // also ends in English.
        if (languageCode == null) {
            return "en";
        }
        final String lower = languageCode.strip()
                .toLowerCase(Locale.ROOT).replace('-', '_');
        final int underscore = lower.indexOf('_');
        final String language =
                underscore < 0 ? lower : lower.substring(0, underscore);
        return switch (language) {
            case "de", "german" -> "de";
            case "es", "spanish" -> "es";
            case "fr", "french" -> "fr";
            case "hr", "croatian" -> "hr";
            case "en", "english" -> "en";
            default -> language;
        };
    }

    /**
     * Never fails: a minus sign gives 1, zero gives 1 through Math.max, and accumulation stops
     * once the value reaches MAX_AMOUNT, so '100' yields 64 at its third digit and long digit
     * strings cannot overflow. Callers pass signed digit strings from the amount regexes or from
     * Integer.toString.
     */
    private static int boundedAmount(final String value) {
        if (value.startsWith("-")) {
            return 1;
        }
        final String digits = value.startsWith("+")
                ? value.substring(1) : value;
        int amount = 0;
        for (int i = 0; i < digits.length(); i++) {
            amount = amount * 10 + (digits.charAt(i) - '0');
            if (amount >= MAX_AMOUNT) {
                return MAX_AMOUNT;
            }
        }
        return Math.max(1, amount);
    }

    /**
     * Front fillers first, then trailing ones: 'die 3 brote bitte' loses 'die', then 'bitte',
     * giving '3 brote'. Each suffix pass removes only the first matching entry and restarts, for
     * at most five removals.
     */
    private static String trimNoun(String value) {
        value = stripPrefixes(value, NOUN_PREFIXES);
        for (int pass = 0; pass < 5; pass++) {
            boolean changed = false;
            for (final String suffix : NOUN_SUFFIXES) {
                if (value.endsWith(" " + suffix)) {
                    value = value.substring(0, value.length() - suffix.length()).trim();
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                break;
            }
        }
        return value;
    }

    /**
     * Removes at most five leading phrases. When the value equals a phrase exactly it becomes
     * empty, and the next pass stops because no phrase matches ''. Example with POLITE: 'could you
     * please gather sand' becomes 'gather sand' after two passes.
     */
    private static String stripPrefixes(String value, String[] prefixes) {
        for (int pass = 0; pass < 5; pass++) {
            String stripped = afterPrefix(value, prefixes);
            if (stripped == null) {
                break;
            }
            value = stripped;
        }
        return value;
    }

    /**
     * Returns the text after the first listed phrase that starts the value as whole words, '' when
     * the value is exactly a phrase, and null when none matches; callers tell a match with nothing
     * after it from no match by that null. Since normalize leaves single spaces, the remainder has
     * no leading space.
     */
    private static String afterPrefix(final String value, final String[] prefixes) {
        for (final String prefix : prefixes) {
            if (value.equals(prefix)) {
                return "";
            }
            if (value.startsWith(prefix + " ")) {
                return value.substring(prefix.length() + 1);
            }
        }
        return null;
    }

    /**
     * Suffix counterpart of afterPrefix; it needs a space before the phrase, so a value that is
     * only the phrase returns null rather than ''.
     */
    private static String beforeSuffix(final String value, final String[] suffixes) {
        for (final String suffix : suffixes) {
            if (value.endsWith(" " + suffix)) {
                return value.substring(0, value.length() - suffix.length()).trim();
            }
        }
        return null;
    }

    /**
     * Every parser path compares against this form, and alias keys are stored in it too. Steps:
     * lowercase, expand œ and æ, decompose and drop accents, map ß and đ, turn other characters
     * into spaces, drop sentence-ending dots, split hyphenated words and collapse spaces. Example:
     * 'Bring mir 8 Äpfel.' becomes 'bring mir 8 apfel'.
     */
    static String normalize(final String input) {
        String value = input.toLowerCase(Locale.ROOT)
                .replace("œ", "oe")
                .replace("æ", "ae");
        // ß and đ have no canonical decomposition, so they are mapped by hand after NFD; 'Straße'
        // becomes 'strasse'.
        value = Normalizer.normalize(value, Normalizer.Form.NFD)
                .replace("ß", "ss")
                .replace('đ', 'd');
        value = MARKS.matcher(value).replaceAll("");
        // After this step only a-z, digits, the id characters and spaces remain; letters from
        // other scripts turn into spaces.
        value = PUNCTUATION.matcher(value).replaceAll(" ");
        // Satzendpunkte entfernen, damit „eggs.“ als „eggs“ erkannt wird;
        // Punkte innerhalb einer Kennung bleiben erhalten.
        value = value.replaceAll("[.]+(?=\\s|$)", " ");
        final StringBuilder result = new StringBuilder();
        // Example: 'light-blue wool' becomes 'light blue wool', while '-5' and 'x-5' keep their
        // hyphen because it does not sit between two letters.
        for (final String token : SPACE.split(value.trim())) {
            if (!result.isEmpty()) {
                result.append(' ');
            }
            // Bindestriche zwischen Buchstaben werden zu Leerzeichen,
            // außer in Kennungen mit Namensraum.
            result.append(token.contains(":")
                    ? token
                    : token.replaceAll("(?<=[a-z])-(?=[a-z])", " "));
        }
        value = result.toString();
        value = SPACE.matcher(value).replaceAll(" ");
        return value.trim();
    }

    /**
     * Each alias call maps the bare path plus every listed name to 'minecraft:' + path; a later
     * call that reuses a key replaces the earlier value, and white_wool is registered again by the
     * color loop with the same result. The finished map is an unmodifiable copy.
     */
    private static Map<String, String> aliases() {
        final Map<String, String> aliases = new HashMap<>();
        alias(aliases, "white_wool", "wool", "wolle", "lana", "laine", "vuna", "vunu",
                "vune", "white wool", "weisse wolle", "weiße wolle");
        // Keys are normalized before storing, so 'koža' is stored as 'koza' and 'weiße wolle' as
        // 'weisse wolle'.
        alias(aliases, "leather", "leather", "leder", "cuero", "cuir", "koža", "kože", "kožu");
        alias(aliases, "feather", "feather", "feathers", "feder", "federn", "pluma",
                "plumas", "plume", "plumes", "pero", "perje");
        alias(aliases, "egg", "egg", "eggs", "ei", "eier", "huevo", "huevos",
                "oeuf", "oeufs", "jaje", "jaja");
        // Plain 'milk' and the three animal-specific milk names all resolve to
        // minecraft:milk_bucket; the animal-specific keys are what the milking switch in parse
        // produces.
        alias(aliases, "milk_bucket", "milk", "milch", "leche", "lait", "mlijeko",
                "milk bucket", "milcheimer");
        alias(aliases, "milk_bucket", "cow milk", "kuhmilch", "leche de vaca",
                "lait de vache", "kravlje mlijeko");
        alias(aliases, "milk_bucket", "goat milk", "ziegenmilch", "leche de cabra",
                "lait de chevre", "kozje mlijeko");
        alias(aliases, "milk_bucket", "mooshroom milk", "pilzkuhmilch",
                "leche de champinaca", "lait de champimeuh",
                "mlijeko gljivlje krave");
        alias(aliases, "mushroom_stew", "mushroom stew", "pilzsuppe",
                "pilzeintopf", "estofado de setas", "soupe de champignons",
                "juha od gljiva");
        alias(aliases, "armadillo_scute", "armadillo scute",
                "armadillo scutes", "gurteltier hornschilde",
                "gurteltier hornschild", "gurteltierpanzer",
                "escama de armadillo", "ecaille de tatou", "stit pasanca");
        alias(aliases, "turtle_scute", "turtle scute", "turtle scutes",
                "schildkroten hornschild", "schildkroten hornschilde",
                "escama de tortuga", "ecaille de tortue", "stit kornjace");
        alias(aliases, "goat_horn", "goat horn", "goat horns", "ziegenhorn",
                "ziegenhorner", "cuerno de cabra", "corne de chevre",
                "kozji rog");
        alias(aliases, "mutton", "mutton", "raw mutton", "hammelfleisch",
                "lammfleisch", "cordero", "mouton", "ovcetina");
        alias(aliases, "cooked_mutton", "cooked mutton",
                "gebratenes hammelfleisch", "cordero cocinado", "mouton cuit",
                "pecena ovcetina");
        alias(aliases, "rabbit", "rabbit meat", "raw rabbit",
                "kaninchenfleisch", "carne de conejo", "viande de lapin",
                "meso kunica");
        alias(aliases, "cooked_rabbit", "cooked rabbit",
                "gebratenes kaninchen", "conejo cocinado", "lapin cuit",
                "peceni kunic");
        alias(aliases, "rabbit_hide", "rabbit hide", "rabbit hides",
                "kaninchenfell", "kaninchenfelle", "piel de conejo",
                "peau de lapin", "krzno kunica");
        alias(aliases, "rabbit_foot", "rabbit foot", "rabbits foot",
                "hasenpfote", "hasenpfoten", "pata de conejo",
                "patte de lapin", "sapa kunica");
        alias(aliases, "ink_sac", "ink sac", "ink sacs", "tintenbeutel",
                "saco de tinta", "poche d encre", "vrecica tinte");
        alias(aliases, "glow_ink_sac", "glow ink sac", "glow ink sacs",
                "leuchttintenbeutel", "saco de tinta luminosa",
                "poche d encre luisante", "svjetleca tinta");
        alias(aliases, "cod", "cod", "kabeljau", "bacalao", "morue", "bakalar");
        alias(aliases, "salmon", "salmon", "lachs", "salmon", "saumon", "losos");
        alias(aliases, "tropical_fish", "tropical fish", "tropenfisch",
                "pez tropical", "poisson tropical", "tropska riba");
        alias(aliases, "pufferfish", "pufferfish", "kugelfisch",
                "pez globo", "poisson globe", "napuhaca");
        alias(aliases, "cooked_cod", "cooked cod", "gebratener kabeljau",
                "bacalao cocinado", "morue cuite", "peceni bakalar");
        alias(aliases, "cooked_salmon", "cooked salmon", "gebratener lachs",
                "salmon cocinado", "saumon cuit", "peceni losos");
        alias(aliases, "slime_ball", "slime ball", "slimeball", "panda slime",
                "schleimball", "pandaschleim", "bola de slime", "bola de limo",
                "slime de panda", "boule de slime", "slime de panda",
                "kugla sluzi", "pandina sluz");
        alias(aliases, "torchflower_seeds", "torchflower seeds",
                "sniffer torchflower seeds", "fackelliliensamen",
                "schnuffler fackelliliensamen",
                "semillas de flor antorcha", "semillas de torchflower",
                "graines de fleur torche", "graines de torchflower",
                "sjeme bakljocvijeta");
        alias(aliases, "pitcher_pod", "pitcher pod", "sniffer pitcher pod",
                "kannenpflanzenkapsel", "schnuffler kannenpflanzenkapsel",
                "vaina de planta jarra", "gousse de sarracenie",
                "mahuna vrcaste biljke");
        alias(aliases, "ochre_froglight", "ochre froglight",
                "ockerfarbenes froschlicht", "luz de rana ocre",
                "lumiere de grenouille ocre", "oker zablje svjetlo");
        alias(aliases, "verdant_froglight", "verdant froglight",
                "grunes froschlicht", "luz de rana verde",
                "lumiere de grenouille verdoyante",
                "zeleno zablje svjetlo");
        alias(aliases, "pearlescent_froglight", "pearlescent froglight",
                "perlmuttfarbenes froschlicht", "luz de rana nacarada",
                "lumiere de grenouille nacree",
                "sedefasto zablje svjetlo");
        alias(aliases, "brush", "brush", "burste", "pinsel", "cepillo", "brosse", "cetka");
        alias(aliases, "bowl", "bowl", "bowls", "schussel", "schusseln", "cuenco", "bol", "zdjela");
        alias(aliases, "wheat", "wheat", "weizen", "trigo", "ble", "psenica");
        alias(aliases, "wheat_seeds", "seeds", "wheat seeds", "weizensamen", "samen");
        alias(aliases, "bread", "bread", "brot", "brote", "pan", "panes", "pain", "pains", "kruh", "kruha");
        alias(aliases, "hay_block", "hay", "hay bale", "heuballen", "heu");
        alias(aliases, "sugar_cane", "sugar cane", "sugarcane", "zuckerrohr",
                "cana de azucar", "canne a sucre", "secerna trska");
        alias(aliases, "sugar", "sugar", "zucker", "azucar", "sucre", "secer");
        alias(aliases, "paper", "paper", "papier", "papel", "papir");
        alias(aliases, "book", "book", "books", "buch", "bucher", "libro", "libros",
                "livre", "livres", "knjiga", "knjige");
        alias(aliases, "bookshelf", "bookshelf", "bookshelves", "bucherregal",
                "bucherregale", "estanteria", "bibliotheque", "polica za knjige");
        // The generic wood words lead this list and match GENERIC_WOOD_NAMES, so a request for
        // plain 'wood' gathers oak logs.
        alias(aliases, "oak_log", "wood", "woods", "logs", "log", "timber",
                "lumber", "holz", "holzer", "stamm", "stamme", "madera", "bois",
                "drvo", "drva", "oak", "oak log", "oak logs", "oak wood",
                "eiche", "eichenstamm", "eichenstamme", "eichenholz",
                "roble", "chene", "hrast");
        alias(aliases, "spruce_log", "spruce", "spruce log", "spruce logs",
                "spruce wood", "fichte", "fichtenstamm", "fichtenstamme",
                "fichtenholz", "abeto", "sapin", "smreka");
        alias(aliases, "birch_log", "birch", "birch log", "birch logs",
                "birch wood", "birke", "birkenstamm", "birkenstamme",
                "birkenholz", "abedul", "bouleau", "breza");
        alias(aliases, "jungle_log", "jungle log", "jungle logs", "jungle wood",
                "tropenbaumstamm", "tropenholz");
        alias(aliases, "acacia_log", "acacia", "acacia log", "acacia logs",
                "acacia wood", "akazie", "akazienstamm", "akazienholz", "bagrem");
        alias(aliases, "dark_oak_log", "dark oak", "dark oak log",
                "dark oak logs", "dark oak wood", "schwarzeiche",
                "schwarzeichenstamm", "schwarzeichenholz");
        alias(aliases, "mangrove_log", "mangrove", "mangrove log",
                "mangrove logs", "mangrove wood", "mangrovenstamm",
                "mangrovenholz");
        alias(aliases, "cherry_log", "cherry", "cherry log", "cherry logs",
                "cherry wood", "kirsche", "kirschstamm", "kirschholz",
                "cerisier", "cerezo", "tresnja");
        alias(aliases, "oak_planks", "planks", "wooden planks", "brett",
                "bretter", "eichenbretter", "oak planks", "tablas", "planches", "daske");
        alias(aliases, "stick", "stick", "sticks", "stock", "stocke", "stab", "stabe",
                "palos", "batons", "stapovi");
        alias(aliases, "cobblestone", "cobblestone", "cobble", "bruchstein",
                "piedra labrada", "adoquin", "adoquines", "pierres", "kaldrma", "kaldrme");
        alias(aliases, "stone", "stone", "stein", "steine", "piedra", "pierre", "kamen");
        alias(aliases, "stone_bricks", "stone bricks", "steinziegel", "steinziegelsteine");
        alias(aliases, "dirt", "dirt", "earth", "erde", "tierra", "terre", "zemlja");
        alias(aliases, "sand", "sand", "arena", "sable", "pijesak");
        alias(aliases, "gravel", "gravel", "kies", "grava", "gravier", "sljunak");
        alias(aliases, "flint", "flint", "feuerstein", "silex", "kremen");
        alias(aliases, "clay_ball", "clay", "clay ball", "ton", "tonklumpen",
                "arcilla", "argile", "glina");
        alias(aliases, "brick", "brick", "bricks", "ziegel", "ziegelstein", "ladrillo",
                "brique", "cigla");
        alias(aliases, "glass", "glass", "glas", "vidrio", "verre", "staklo");
        alias(aliases, "coal", "coal", "kohle", "carbon", "charbon", "ugljen");
        alias(aliases, "charcoal", "charcoal", "holzkohle", "carbon vegetal",
                "charbon de bois", "drveni ugljen");
        alias(aliases, "iron_ingot", "iron", "iron ingot", "iron ingots", "eisen",
                "eisenbarren", "hierro", "fer", "zeljezo");
        alias(aliases, "raw_iron", "raw iron", "roheisen");
        alias(aliases, "iron_ore", "iron ore", "eisenerz");
        // 'lingot d'or' is stored as 'lingot d or' because normalize turns the apostrophe into a
        // space.
        alias(aliases, "gold_ingot", "gold", "gold ingot", "gold ingots", "goldbarren",
                "goldbarn", "goldbar", "gold inget", "oro", "lingote de oro",
                "lingotes de oro", "or", "lingot d'or", "lingots d'or",
                "zlato", "zlatna poluga", "zlatne poluge", "zlatnih poluga");
        alias(aliases, "raw_gold", "raw gold", "rohgold");
        alias(aliases, "copper_ingot", "copper", "copper ingot", "kupfer",
                "kupferbarren", "cobre", "cuivre", "bakar");
        alias(aliases, "raw_copper", "raw copper", "rohkupfer");
        alias(aliases, "diamond", "diamond", "diamonds", "diamant", "diamanten",
                "diamante", "diamantes", "dijamant", "dijamanti");
        alias(aliases, "emerald", "emerald", "emeralds", "smaragd", "smaragde",
                "esmeralda", "emeraude");
        alias(aliases, "redstone", "redstone", "redstone dust", "redstonestaub");
        alias(aliases, "lapis_lazuli", "lapis", "lapis lazuli", "lapislazuli");
        alias(aliases, "string", "string", "strings", "faden", "faden", "hilo", "ficelle", "nit");
        alias(aliases, "spider_eye", "spider eye", "spinnenauge", "ojo de arana",
                "oeil d araignee");
        alias(aliases, "bone", "bone", "bones", "knochen", "hueso", "huesos", "os",
                "kost", "kosti");
        alias(aliases, "bone_meal", "bone meal", "bonemeal", "knochenmehl");
        alias(aliases, "arrow", "arrow", "arrows", "pfeil", "pfeile", "flecha",
                "flechas", "fleche", "fleches", "strijela");
        alias(aliases, "gunpowder", "gunpowder", "schwarzpulver", "polvora",
                "poudre a canon", "barut");
        alias(aliases, "beef", "raw beef", "beef", "rohes rindfleisch", "rindfleisch",
                "carne de res cruda", "carne de res", "boeuf cru", "sirova govedina",
                "sirovu govedinu");
        alias(aliases, "cooked_beef", "cooked beef", "steak", "gebratenes rindfleisch",
                "filete cocinado", "steak cuit", "pecena govedina",
                "pecenu govedinu");
        alias(aliases, "porkchop", "raw pork", "pork", "porkchop",
                "schweinefleisch", "rohes schweinefleisch",
                "chuleta de cerdo cruda", "cerdo crudo",
                "cotelette de porc crue", "porc cru", "sirova svinjetina",
                "sirovu svinjetinu");
        alias(aliases, "cooked_porkchop", "cooked porkchop", "cooked pork",
                "gebratenes schweinefleisch", "chuleta de cerdo cocinada",
                "cotelette de porc cuite", "pecena svinjetina",
                "pecenu svinjetinu");
        alias(aliases, "chicken", "raw chicken", "chicken", "huhnchen",
                "rohes huhnchen", "hahnchen", "pollo crudo", "poulet cru",
                "sirova piletina", "sirovu piletinu");
        alias(aliases, "cooked_chicken", "cooked chicken",
                "gebratenes huhnchen", "gebratenes hahnchen", "pollo cocinado",
                "poulet cuit", "pecena piletina", "pecenu piletinu");
        alias(aliases, "honey_bottle", "honey", "honey bottle", "honig",
                "honigflasche", "miel", "med");
        alias(aliases, "honeycomb", "honeycomb", "honeycombs", "honigwabe", "honigwaben");
        alias(aliases, "honey_block", "honey block", "honigblock");
        alias(aliases, "honeycomb_block", "honeycomb block", "honigwabenblock");
        alias(aliases, "dandelion", "dandelion", "dandelions", "lowenzahn");
        alias(aliases, "poppy", "poppy", "poppies", "mohn");
        alias(aliases, "pumpkin", "pumpkin", "pumpkins", "kurbis", "kuerbis", "kurbisse",
                "kuerbisse", "calabaza", "calabazas", "citrouille", "citrouilles",
                "bundeva", "bundeve");
        alias(aliases, "carved_pumpkin", "carved pumpkin", "geschnitzter kurbis",
                "geschnitzter kuerbis");
        alias(aliases, "melon_slice", "melon", "melons", "melone", "melonen",
                "wassermelone", "melon slice", "melonenscheibe",
                "sandia", "pasteque", "lubenica");
        alias(aliases, "cactus", "cactus", "cacti", "kaktus", "kakteen", "cacto", "cactus vert", "kaktusi");
        alias(aliases, "bamboo", "bamboo", "bambus", "bambu", "bambou");
        alias(aliases, "brown_mushroom", "brown mushroom", "brown mushrooms",
                "brauner pilz", "braune pilze", "champinon marron",
                "champignon brun", "smeda gljiva");
        alias(aliases, "red_mushroom", "red mushroom", "red mushrooms",
                "roter pilz", "rote pilze", "champinon rojo",
                "champignon rouge", "crvena gljiva");
        alias(aliases, "chest", "chest", "chests", "truhe", "truhen", "cofre", "coffre", "skrinja");
        alias(aliases, "crafting_table", "crafting table", "workbench", "werkbank",
                "mesa de trabajo", "etabli", "radni stol");
        alias(aliases, "furnace", "furnace", "ofen", "horno", "four", "pec");
        alias(aliases, "torch", "torch", "torches", "fackel", "fackeln",
                "antorcha", "torche", "baklja");
        alias(aliases, "ladder", "ladder", "ladders", "leiter", "leitern",
                "escalera", "echelle", "ljestve");
        alias(aliases, "shears", "shears", "schere", "tijeras", "cisailles", "skare");
        alias(aliases, "bucket", "bucket", "buckets", "eimer", "cubo", "seau", "kanta");
        alias(aliases, "iron_pickaxe", "pickaxe", "iron pickaxe", "spitzhacke",
                "eisenspitzhacke");
        alias(aliases, "stone_pickaxe", "stone pickaxe", "steinspitzhacke");
        alias(aliases, "wooden_pickaxe", "wooden pickaxe", "holzspitzhacke");
        alias(aliases, "diamond_pickaxe", "diamond pickaxe", "diamantspitzhacke");
        alias(aliases, "iron_sword", "sword", "iron sword", "schwert", "eisenschwert");
        alias(aliases, "stone_sword", "stone sword", "steinschwert");
        alias(aliases, "diamond_sword", "diamond sword", "diamantschwert");
        alias(aliases, "iron_axe", "axe", "iron axe", "axt", "eisenaxt");
        alias(aliases, "stone_axe", "stone axe", "steinaxt");
        alias(aliases, "iron_shovel", "shovel", "iron shovel", "schaufel",
                "eisenschaufel");
        alias(aliases, "white_bed", "bed", "bett", "white bed", "weisses bett");
        alias(aliases, "white_carpet", "carpet", "teppich", "white carpet",
                "weisser teppich");
        alias(aliases, "white_banner", "banner", "white banner", "weisses banner");
        alias(aliases, "oak_sign", "sign", "signs", "schild", "schilder",
                "oak sign", "eichenschild");
        // These keys let potion words resolve to an id, which parse then reports as UNSUPPORTED.
        alias(aliases, "potion", "potion", "potions", "trank", "tranke",
                "trank brauen", "healing potion", "heiltrank", "heiltranke",
                "pocion", "pociones", "napitak", "napitci");
        // Pairs of id color and German adjective; the loop registers e.g. 'light_blue_wool',
        // 'light blue wool' and 'hellblaue wolle' for minecraft:light_blue_wool.
        final String[][] dyeWool = {
                {"white", "weisse"}, {"orange", "orange"},
                {"magenta", "magenta"}, {"light_blue", "hellblaue"},
                {"yellow", "gelbe"}, {"lime", "hellgrune"},
                {"pink", "rosa"}, {"gray", "graue"},
                {"light_gray", "hellgraue"}, {"cyan", "turkise"},
                {"purple", "violette"}, {"blue", "blaue"},
                {"brown", "braune"}, {"green", "grune"},
                {"red", "rote"}, {"black", "schwarze"}
        };
        for (final String[] color : dyeWool) {
            alias(aliases, color[0] + "_wool",
                    color[0].replace('_', ' ') + " wool",
                    color[1] + " wolle");
        }
        // Extra spellings added after the loop: 'grey' and the German 'lila'.
        alias(aliases, "gray_wool", "grey wool");
        alias(aliases, "light_gray_wool", "light grey wool");
        alias(aliases, "purple_wool", "lila wolle");
        return Map.copyOf(aliases);
    }

    /**
     * Registers the bare path as given (every path here is already lowercase with underscores) and
     * every name through normalize, all pointing at 'minecraft:' + path, so the keys share the
     * form of parse's lookups.
     */
    private static void alias(
            final Map<String, String> aliases,
            final String path,
            final String first,
            final String... rest
    ) {
        aliases.put(path, "minecraft:" + path);
        aliases.put(normalize(first), "minecraft:" + path);
        for (final String value : rest) {
            aliases.put(normalize(value), "minecraft:" + path);
        }
    }

    /**
     * NONE means no order for this parser, HELP asks for the help text, and UNSUPPORTED means an
     * order shape was found but the item is unknown, unmapped or excluded.
     */
    public enum Kind {
        NONE,
        HELP,
        GATHER,
        CRAFT,
        UNSUPPORTED
    }

    /**
     * itemId is '' for NONE, HELP and unresolved names. amount is 0 for NONE and HELP; otherwise
     * it comes from a default or boundedAmount, so it lies from 1 to MAX_AMOUNT before the item
     * cap. requestedName is the trimmed, normalized name.
     */
    public record ParsedOrder(
            Kind kind,
            String itemId,
            int amount,
            String requestedName
    ) {
        /**
         * Shared no-order result; it is private, so code outside this class checks kind() or
         * handled() instead.
         */
        private static final ParsedOrder NONE = new ParsedOrder(
                Kind.NONE, "", 0, "");

        /**
         * True for every kind but NONE, including HELP and UNSUPPORTED, which carry no runnable
         * order.
         */
        public boolean handled() {
            return kind != Kind.NONE;
        }
    }

    /**
     * Static helpers only; no instances are created.
     */
    private RentalCitizenResourceOrderParser() {
    }
}
