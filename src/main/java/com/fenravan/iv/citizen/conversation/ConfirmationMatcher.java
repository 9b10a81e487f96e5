package com.fenravan.iv.citizen.conversation;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

/**
 * Strict, multi-language confirmation matcher.
 *
 * Anchored word/phrase matching on short player replies to the current open question.
 * Yes/no words are only accepted when they make up the whole message.
 */
public final class ConfirmationMatcher {
    private ConfirmationMatcher() {}

    // `yes` is anchored with a strict terminator so "yes ... but wait" does not count.
    private static final Pattern YES_DE = compile("ja", "jo", "klar", "passt", "ok", "okay", "gut", "stimmt", "genau", "natuerlich", "natürlich", "bitte", "mach", "richtig", "gerne", "sicher", "sure");
    private static final Pattern YES_EN = compile("yes", "yeah", "yep", "yup", "ok", "okay", "sure", "alright", "right", "correct", "fine", "please");
    private static final Pattern YES_ES = compile("si", "sí", "vale", "bueno", "claro", "ok", "bien");
    private static final Pattern YES_FR = compile("oui", "ouais", "d'accord", "daccord", "ok", "bien", "bon");
    private static final Pattern YES_HR = compile("da", "moze", "može", "dobro", "ok", "u redu");

    private static final Pattern NO_DE = compile("nein", "nö", "nee", "nicht", "stop", "abbruch", "abbrechen", "cancel", "no");
    private static final Pattern NO_EN = compile("no", "nope", "nah", "stop", "cancel", "abort", "decline");
    private static final Pattern NO_ES = compile("no", "nunca", "cancelar");
    private static final Pattern NO_FR = compile("non", "nope", "annuler");
    private static final Pattern NO_HR = compile("ne", "otkazi", "otkaži");

    /** First number found anywhere in the message, used for NUMBER questions. */
    private static final Pattern NUMBER = Pattern.compile("(-?\\d{1,15})");

    private static Pattern compile(String... words) {
        // Case-insensitive with Unicode case folding; leading whitespace is allowed before the
        // word.
        StringBuilder sb = new StringBuilder("(?iu)^\\s*(");
        for (int i = 0; i < words.length; i++) {
            if (i > 0) sb.append('|');
            // Each word is quoted, so entries such as "d'accord" match literally.
            sb.append(Pattern.quote(words[i]));
        }
        // Strict terminator: message is (basically) just the confirmation, optional punctuation/ask.
        sb.append(")[\\s.!,?]*$");
        return Pattern.compile(sb.toString());
    }

    /** Result of a confirmation attempt. */
    public record ConfirmationResult(boolean handled, boolean positive, Long number, String raw) {
        static ConfirmationResult unhandled() { return new ConfirmationResult(false, false, null, null); }
        static ConfirmationResult yes(String raw) { return new ConfirmationResult(true, true, null, raw); }
        static ConfirmationResult no(String raw) { return new ConfirmationResult(true, false, null, raw); }
        static ConfirmationResult number(long n, String raw) { return new ConfirmationResult(true, true, n, raw); }
    }

    /**
     * Attempt to interpret a player message as a confirmation for {@code question}.
     * Returns {@code unhandled()} if it is not a clear confirmation/number (so normal routing proceeds).
     */
    public static ConfirmationResult tryMatch(String message, OpenQuestion question, ServerPlayer player) {
        // Non-answerable questions leave the message to normal chat routing.
        if (question == null || question.type() == OpenQuestion.QuestionType.NONE) return ConfirmationResult.unhandled();
        if (question.type() == OpenQuestion.QuestionType.FREE) return ConfirmationResult.unhandled();
        String lang = detectLanguage(player);
        if (question.type() == OpenQuestion.QuestionType.YES_NO) {
            // Yes is tested first; a word in both lists, such as "no" in German, is only reachable
            // as no when it is not a yes word.
            if (yesPattern(lang).matcher(message).find()) return ConfirmationResult.yes(message);
            if (noPattern(lang).matcher(message).find()) return ConfirmationResult.no(message);
            return ConfirmationResult.unhandled();
        }
        if (question.type() == OpenQuestion.QuestionType.NUMBER) {
            // Numeric question: the first number counts only if it is the expected one or fits the range.
            Matcher m = NUMBER.matcher(message);
            if (m.find()) {
                try {
                    long n = Long.parseLong(m.group(1));
                    // An expectedNumber of 0 means none, so a question expecting 0 only succeeds
                    // through the range check.
                    if (question.expectedNumber() != 0 && n == question.expectedNumber()) {
                        return ConfirmationResult.number(n, message);
                    }
                    // For number(expected) the range is the single value expected, so both checks
                    // accept the same number.
                    if (n >= question.minValue() && n <= question.maxValue()) {
                        return ConfirmationResult.number(n, message);
                    }
                    // Number present but out of range/unknown: do NOT auto-select; fall through.
                } catch (NumberFormatException ignored) {}
            }
            // Without an accepted number, a plain yes or no still answers the numeric question.
            if (yesPattern(lang).matcher(message).find()) return ConfirmationResult.yes(message);
            if (noPattern(lang).matcher(message).find()) return ConfirmationResult.no(message);
            return ConfirmationResult.unhandled();
        }
        return ConfirmationResult.unhandled();
    }

    /** Detect language via the player's client locale, defaulting to English. Never throws. */
    public static String detectLanguage(ServerPlayer player) {
        try {
            // Any failure reading the client locale falls back to English instead of breaking chat
            // handling.
            String code = player.clientInformation().language();
            if (code == null || code.isEmpty()) return "en";
            String c = code.toLowerCase(Locale.ROOT);
            // Prefix matching covers regional variants, e.g. "de_at" maps to "de".
            if (c.startsWith("de")) return "de";
            if (c.startsWith("es")) return "es";
            if (c.startsWith("fr")) return "fr";
            if (c.startsWith("hr")) return "hr";
            return "en";
        } catch (Throwable t) {
            return "en";
        }
    }

    private static Pattern yesPattern(String lang) {
        return switch (lang) {
            case "de" -> YES_DE; case "es" -> YES_ES; case "fr" -> YES_FR;
            case "hr" -> YES_HR; default -> YES_EN;
        };
    }
    private static Pattern noPattern(String lang) {
        return switch (lang) {
            case "de" -> NO_DE; case "es" -> NO_ES; case "fr" -> NO_FR;
            case "hr" -> NO_HR; default -> NO_EN;
        };
    }
}
