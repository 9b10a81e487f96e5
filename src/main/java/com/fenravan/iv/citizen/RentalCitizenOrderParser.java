/*
 * Turns a player's chat line into a citizen order: a language switch, a wood delivery, a
 * wood-gathering job, or NONE. parse first runs helper checks on the raw text, then normalizes it
 * and takes the command body. It tries fixed checks in order and the first hit wins: exact
 * language phrases, the delivery grammar, the resource parser's generic wood request, then the
 * tree-felling grammar. Amounts come from the first standalone integer, clamped by parseAmount,
 * except for generic wood requests, which take the resource parser's amount.
 */
package com.fenravan.iv.citizen;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RentalCitizenOrderParser {
    /**
     * Used only when a tree-felling order names no number, e.g. "go chop trees down" yields 16.
     */
    public static final int DEFAULT_WOOD_AMOUNT = 16;
    /**
     * Upper bound applied by parseAmount; generic wood requests skip this clamp because their
     * amount comes straight from the resource parser.
     */
    public static final int MAX_WOOD_AMOUNT = 64;
    public enum OrderType { NONE, GATHER_WOOD, DELIVER_WOOD, SET_LANGUAGE }
    public enum ChatLanguage { GERMAN, ENGLISH, SPANISH, FRENCH, CROATIAN }
    /**
     * amount is 0 for SET_LANGUAGE and for a delivery without a number; language is set only for
     * SET_LANGUAGE and is null otherwise.
     */
    public record ParsedOrder(OrderType type, int amount, boolean deliverAfterGather, ChatLanguage language) {
        /**
         * Shared result for every unrecognized message; handled() reports false for it.
         */
        private static final ParsedOrder NONE = new ParsedOrder(OrderType.NONE, 0, false, null);
        public boolean handled() { return type != OrderType.NONE; }
    }

    /**
     * The lookarounds keep digits glued to lowercase letters or other digits from counting, so
     * "wood2" or "a5" gives no amount; a leading sign is kept so that negatives can be clamped
     * later.
     */
    private static final Pattern INTEGER = Pattern.compile("(?<![a-z0-9])[+-]?\\d+(?![a-z0-9])");
    private static final String GENERIC_WOOD = "(?:wood|woods|logs?|timber|lumber|holz|holzer|stamme|stamm|"
            + "madera|bois|drvo|drva)";
    private static final String WOOD_OR_TREE = "(?:" + GENERIC_WOOD
            + "|trees?|baume|baum|arbol(?:es)?|arbres?|stablo|stabla|stabala)";
    private static final String TREE_ACTION = "(?:chop(?: down)?|fell|cut(?: down)?|falle|fallen|fall|"
            + "hacke|hacken|tala|talar|corta|cortar|abats|abattre|coupe|couper|"
            + "posijeci|sjeci|sijeci)";
    /**
     * Allows at most one amount word or number plus a space before the noun; "all the" is a single
     * alternative, so "drop all the logs" fits.
     */
    private static final String OPTIONAL_AMOUNT =
            "(?:(?:[+-]?\\d+|some|the|all the|ein paar|die|etwas) )?";
    private static final String POLITE_END =
            "(?: (?:for me|to me|fur mich|zu mir|para mi|pour moi|za mene))?"
                    + "(?: (?:please|bitte|por favor|s il te plait|s il vous plait|molim te))?";
    /**
     * Two word orders are accepted: verb first ("chop 5 trees down") or noun first ending in
     * holen, fallen or hacken ("baume fallen"). The pattern is used with matches(), so any extra
     * word rejects the whole command.
     */
    private static final Pattern TREE_GATHER = Pattern.compile(
            "(?:(?:go )?" + TREE_ACTION + " " + OPTIONAL_AMOUNT + WOOD_OR_TREE
                    + "(?: down)?" + POLITE_END
            + "|" + OPTIONAL_AMOUNT + WOOD_OR_TREE + " (?:holen|fallen|hacken)" + POLITE_END + ")");
    /**
     * Only GENERIC_WOOD nouns are allowed here, not tree words, so "give me trees" is not read as
     * a delivery.
     */
    private static final Pattern WOOD_DELIVERY = Pattern.compile(
            "(?:deliver|give|hand over|hand|drop|uberreiche|ubergib|liefere|gib|"
                    + "entregame|entrega|dame|livre|donne|donnez|remets|predaj|daj)"
                    + "(?: (?:me|mir|moi|mi|meni))? " + OPTIONAL_AMOUNT + GENERIC_WOOD + POLITE_END);
    /**
     * Anchored to the start and followed by a space or the end, so find() only flags commands that
     * open with a fetch verb; "bring me 20 logs" sets deliverAfterGather.
     */
    private static final Pattern FETCH_START = Pattern.compile(
            "^(?:bring(?: me)?|bringe?(?: mir)?|get(?: me)?|fetch(?: me)?|hol[e]?(?: mir)?|"
                    + "besorge?(?: mir)?|traeme|apporte(?: moi)?|donesi(?: mi)?)(?: |$)");

    private RentalCitizenOrderParser() {}

    public static ParsedOrder parse(String rawMessage) {
        // Checked on the raw text before any trimming; a true result ends parsing with NONE.
        if (RentalCitizenOrderChangeParser.isUnsafeCommandForm(rawMessage)) return ParsedOrder.NONE;
        rawMessage = RentalCitizenChatIntent.stripConversationLead(rawMessage);
        String message = normalize(rawMessage);
        // An empty or whitespace-only message after normalization yields NONE.
        if (message.isBlank()) return ParsedOrder.NONE;
        String command = RentalCitizenChatIntent.commandBody(message);
        // Language switches are tested before amounts are rewritten and win over every work order.
        ChatLanguage language = parseLanguage(command);
        if (language != null) return new ParsedOrder(OrderType.SET_LANGUAGE, 0, false, language);
        // From here on, integers are searched in the rewritten command, so the amount checks below
        // see whatever digits this call produced.
        command = RentalCitizenLocalizedAmountParser.replaceFirstWithDigits(command);

        // Checked before the gathering branches, so a command that fits the delivery grammar
        // becomes DELIVER_WOOD even if a later check would also accept it.
        if (WOOD_DELIVERY.matcher(command).matches()) {
            // Without a number the amount stays 0, e.g. "drop all the logs to me"; with one, "gib
            // mir 7 Holz" gives 7, and the default of 1 is never used because an integer was
            // already found.
            int amount = hasExplicitAmount(command) ? parseAmount(command, 1) : 0;
            return new ParsedOrder(OrderType.DELIVER_WOOD, amount, false, null);
        }
        // Generic wood requests take their amount from the resource order grammar;
        // a fetch-style opening means the wood is delivered after gathering.
        if (RentalCitizenResourceOrderParser.isGenericWoodRequest(rawMessage)) {
            // Both resource-parser calls receive rawMessage after the conversation lead was
            // stripped, not the rewritten command.
            RentalCitizenResourceOrderParser.ParsedOrder resourceOrder =
                    RentalCitizenResourceOrderParser.parse(rawMessage);
            return new ParsedOrder(
                    OrderType.GATHER_WOOD,
                    resourceOrder.amount(),
                    FETCH_START.matcher(command).find(),
                    null);
        }
        // Reached only when none of the earlier checks matched; without a number the amount falls
        // back to 16.
        if (TREE_GATHER.matcher(command).matches()) {
            return new ParsedOrder(OrderType.GATHER_WOOD,
                    parseAmount(command, DEFAULT_WOOD_AMOUNT), false, null);
        }
        return ParsedOrder.NONE;
    }

    /**
     * A command must equal one listed phrase exactly, and any extra word makes it miss; the lists
     * are tried in the order shown.
     */
    private static ChatLanguage parseLanguage(String message) {
        if (containsPhrase(message, "speak only english", "speak english", "english only",
                "only english", "talk in english", "reply in english", "answer in english",
                "english again", "speak english again", "english please")) {
            return ChatLanguage.ENGLISH;
        }
        if (containsPhrase(message, "sprich nur deutsch", "sprich deutsch", "nur deutsch",
                "auf deutsch", "rede deutsch", "antworte deutsch", "speak german", "german only")) {
            return ChatLanguage.GERMAN;
        }
        if (containsPhrase(message, "habla espanol", "habla solo espanol", "solo espanol",
                "responde en espanol", "en espanol", "speak spanish", "spanish only")) {
            return ChatLanguage.SPANISH;
        }
        if (containsPhrase(message, "parle francais", "parle seulement francais",
                "seulement francais", "reponds en francais", "en francais", "speak french",
                "french only")) {
            return ChatLanguage.FRENCH;
        }
        if (containsPhrase(message, "govori hrvatski", "govori samo hrvatski", "samo hrvatski",
                "odgovori na hrvatskom", "speak croatian", "croatian only")) {
            return ChatLanguage.CROATIAN;
        }
        return null;
    }

    private static boolean hasExplicitAmount(String message) {
        return INTEGER.matcher(message).find();
    }

    /**
     * BigInteger avoids overflow on long digit runs: "999999999999999999999" exceeds 64 and
     * returns 64, while "-5" or "0" has signum <= 0 and returns 1.
     */
    private static int parseAmount(String message, int defaultAmount) {
        Matcher matcher = INTEGER.matcher(message);
        if (!matcher.find()) return defaultAmount;
        try {
            BigInteger amount = new BigInteger(matcher.group());
            if (amount.signum() <= 0) return 1;
            BigInteger maximum = BigInteger.valueOf(MAX_WOOD_AMOUNT);
            return amount.compareTo(maximum) > 0 ? MAX_WOOD_AMOUNT : amount.intValue();
        } catch (NumberFormatException ignored) {
            return defaultAmount;
        }
    }

    /**
     * Compares each phrase with equals, so a phrase must be the whole message, not a part of it.
     */
    private static boolean containsPhrase(String message, String... phrases) {
        for (String phrase : phrases) if (message.equals(phrase)) return true;
        return false;
    }

    private static String normalize(String raw) {
        // Null becomes the empty string, which parse's blank check then answers with NONE.
        return raw == null ? "" : RentalCitizenResourceOrderParser.normalize(raw);
    }
}
