/*
 * Finds amounts written in words or digits in a chat text and turns them into integers. Each token
 * is passed through key() before lookup, which lowercases it, folds ß to ss, trims punctuation at
 * its ends and strips accents, so the tables hold plain unaccented words. WORDS maps single words
 * to values, TENS maps tens words to 20..60, and phrase() reads one to three whitespace tokens as
 * one amount, using word() for dashed and German "und" compounds. extractBoundary looks only at
 * the start and end of the text, while largestExplicitValue and replaceFirstWithDigits scan every
 * position, each trying the longest phrase first.
 */
package com.fenravan.iv.citizen;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Amounts written as words in the rental citizen's chat languages (German, English, Spanish,
 * French, Croatian): "zwei", "twenty-five", "veinticinco", "vingt et un", "dvadeset pet",
 * "fünfundzwanzig", "a dozen", or plain digits ("3"). Accents and case are ignored. The English article "a" is no
 * amount; "ein", "un", "une", "una", "jedan" count as one.
 */
public final class RentalCitizenLocalizedAmountParser {

    /** An amount found at the start or end of a text, and the text without it. */
    public record Extraction(boolean explicit, int value, String remainder) {
        /**
         * Value 0 with explicit false; a null text becomes an empty remainder and any other text
         * is trimmed.
         */
        static Extraction none(String text) {
            return new Extraction(false, 0, text == null ? "" : text.trim());
        }
    }

    /**
     * Every word accepted as an amount on its own, keyed in key() form, with values from 0 to 60
     * (not every number in between) plus the dozen words.
     */
    private static final Map<String, Integer> WORDS = new HashMap<>();
    /**
     * Tens words for 20 to 60 only; a compound is accepted only when its first part is found here.
     */
    private static final Map<String, Integer> TENS = new HashMap<>();
    /**
     * At most nine digits, so Integer.parseInt on a match cannot overflow, because the largest
     * match, 999999999, is below Integer.MAX_VALUE; a longer digit run is found as several
     * matches.
     */
    private static final Pattern DIGITS = Pattern.compile("\\d{1,9}");
    /** Also ordinary English words, so only counted inside a compound ("dvadeset pet"). */
    private static final java.util.Set<String> AMBIGUOUS = java.util.Set.of("once", "pet");

    static {
        // The row index is the value, and each row holds the German, English, Spanish, French and
        // Croatian word in that order, so a word shared by two languages ("six", "zero") is put
        // twice with the same number.
        String[][] units = {
            {"null", "zero", "cero", "zero", "nula"},
            {"eins", "one", "uno", "un", "jedan"},
            {"zwei", "two", "dos", "deux", "dva"},
            {"drei", "three", "tres", "trois", "tri"},
            {"vier", "four", "cuatro", "quatre", "cetiri"},
            {"funf", "five", "cinco", "cinq", "pet"},
            {"sechs", "six", "seis", "six", "sest"},
            {"sieben", "seven", "siete", "sept", "sedam"},
            {"acht", "eight", "ocho", "huit", "osam"},
            {"neun", "nine", "nueve", "neuf", "devet"},
            {"zehn", "ten", "diez", "dix", "deset"},
            {"elf", "eleven", "once", "onze", "jedanaest"},
            {"zwolf", "twelve", "doce", "douze", "dvanaest"},
            {"dreizehn", "thirteen", "trece", "treize", "trinaest"},
            {"vierzehn", "fourteen", "catorce", "quatorze", "cetrnaest"},
            {"funfzehn", "fifteen", "quince", "quinze", "petnaest"},
            {"sechzehn", "sixteen", "dieciseis", "seize", "sesnaest"},
            {"siebzehn", "seventeen", "diecisiete", "dix-sept", "sedamnaest"},
            {"achtzehn", "eighteen", "dieciocho", "dix-huit", "osamnaest"},
            {"neunzehn", "nineteen", "diecinueve", "dix-neuf", "devetnaest"},
            {"zwanzig", "twenty", "veinte", "vingt", "dvadeset"},
        };
        for (int value = 0; value < units.length; value++) {
            for (String word : units[value]) WORDS.put(word, value);
        }
        for (String one : new String[] {"ein", "eine", "einen", "einem", "einer", "una", "une", "jedna", "jedno", "dvije"}) {
            // Inflected articles count as one and the Croatian "dvije" as two.
            WORDS.put(one, one.equals("dvije") ? 2 : 1);
        }
        // All dozen words are 12; English "a dozen" is two tokens and is matched in phrase().
        for (String dozen : new String[] {"dutzend", "dozen", "docena", "douzaine", "tucet"}) WORDS.put(dozen, 12);
        String[][] tens = {
            {"dreissig", "thirty", "treinta", "trente", "trideset"},
            {"vierzig", "forty", "cuarenta", "quarante", "cetrdeset"},
            {"funfzig", "fifty", "cincuenta", "cinquante", "pedeset"},
            {"sechzig", "sixty", "sesenta", "soixante", "sezdeset"},
        };
        // Index i gives 30 + 10·i, so the four rows are 30, 40, 50 and 60; these words count alone
        // (WORDS) and as the first part of a compound (TENS).
        for (int i = 0; i < tens.length; i++) {
            for (String word : tens[i]) {
                TENS.put(word, 30 + i * 10);
                WORDS.put(word, 30 + i * 10);
            }
        }
        // The twenty words already map to 20 in WORDS from the units table; putting them in TENS
        // lets "twenty five" and "vingt-cinq" combine.
        for (String twenty : new String[] {"zwanzig", "twenty", "veinte", "vingt", "dvadeset"}) TENS.put(twenty, 20);
        String[] veinti = {"veintiuno", "veintidos", "veintitres", "veinticuatro", "veinticinco", "veintiseis", "veintisiete", "veintiocho", "veintinueve"};
        // Spanish writes 21 to 29 as one word, so they are listed whole: index 0 is 21 and index 4
        // ("veinticinco") is 25.
        for (int i = 0; i < veinti.length; i++) WORDS.put(veinti[i], 21 + i);
    }

    private RentalCitizenLocalizedAmountParser() {
    }

    /** An amount in words at the start, else at the end, of {@code text}. */
    public static Extraction extractBoundary(String text) {
        if (text == null || text.isBlank()) return Extraction.none(text);
        String[] tokens = text.trim().split("\\s+");
        // Longest phrase first, so "twenty five apples" yields 25 with remainder "apples" rather
        // than 20 with "five apples"; an amount at the start wins over one at the end.
        for (int len = Math.min(3, tokens.length); len >= 1; len--) {
            Integer lead = phrase(tokens, 0, len);
            // The remainder is rejoined with single spaces, so runs of whitespace in the rest of
            // the text are collapsed.
            if (lead != null) return new Extraction(true, lead, join(tokens, len, tokens.length));
        }
        // Only reached when no amount starts the text; for example "Äpfel zwei" gives 2 with
        // remainder "Äpfel".
        for (int len = Math.min(3, tokens.length); len >= 1; len--) {
            Integer tail = phrase(tokens, tokens.length - len, len);
            if (tail != null) return new Extraction(true, tail, join(tokens, 0, tokens.length - len));
        }
        return Extraction.none(text);
    }

    /** The largest amount (in words or digits) anywhere in {@code text}; Integer.MIN_VALUE when none. */
    public static int largestExplicitValue(String text) {
        if (text == null || text.isBlank()) return Integer.MIN_VALUE;
        int largest = Integer.MIN_VALUE;
        // Digit runs are found anywhere, even inside a token such as "x3,"; the token pass below
        // then adds amounts in words.
        Matcher digits = DIGITS.matcher(text);
        while (digits.find()) largest = Math.max(largest, Integer.parseInt(digits.group()));
        String[] tokens = text.trim().split("\\s+");
        // Every start position is tried without skipping tokens already read, so "thirty five"
        // also sees "five" alone; taking the maximum keeps 35. Digit tokens are read again here,
        // which does not change the maximum either.
        for (int i = 0; i < tokens.length; i++) {
            for (int len = Math.min(3, tokens.length - i); len >= 1; len--) {
                Integer value = phrase(tokens, i, len);
                if (value != null) {
                    largest = Math.max(largest, value);
                    break;
                }
            }
        }
        return largest;
    }

    /** {@code text} with its first amount in words written as digits. */
    public static String replaceFirstWithDigits(String text) {
        // Blank text comes back unchanged, and null comes back as an empty string.
        if (text == null || text.isBlank()) return text == null ? "" : text;
        String[] tokens = text.trim().split("\\s+");
        for (int i = 0; i < tokens.length; i++) {
            for (int len = Math.min(3, tokens.length - i); len >= 1; len--) {
                Integer value = phrase(tokens, i, len);
                if (value != null) {
                    String before = join(tokens, 0, i);
                    String after = join(tokens, i + len, tokens.length);
                    // Example: "bring mir zwei Äpfel" becomes "bring mir 2 Äpfel". Plain digit
                    // tokens also count as amounts, so "3 apples" keeps its number; whitespace is
                    // normalised to single spaces only when an amount is found.
                    return ((before.isEmpty() ? "" : before + " ") + value + (after.isEmpty() ? "" : " " + after));
                }
            }
        }
        // With no amount the text is returned as given, untrimmed.
        return text;
    }

    /** The value of tokens[from, from+len) as one amount phrase, or null. */
    private static Integer phrase(String[] tokens, int from, int len) {
        if (len == 1) {
            // Digits are checked on the raw token, so "3," does not match here and after key() it
            // is no word either.
            if (DIGITS.matcher(tokens[from]).matches()) return Integer.parseInt(tokens[from]);
            String single = key(tokens[from]);
            // A lone "pet" is also an English word, so it is not read as five; "dvadeset pet"
            // still gives 25 through the compound path below.
            return AMBIGUOUS.contains(single) ? null : word(single);
        }
        String first = key(tokens[from]);
        String last = key(tokens[from + len - 1]);
        // English "a" alone is no amount, so "a dozen" is matched only as this pair.
        if (len == 2 && first.equals("a") && last.equals("dozen")) return 12;
        Integer tens = TENS.get(first);
        Integer unit = WORDS.get(last);
        // Only the first and last tokens are read: the first must be a tens word and the last a
        // unit from 1 to 9, so "twenty dozen" or "thirty zero" is rejected.
        if (tens == null || unit == null || unit < 1 || unit > 9) return null;
        // "veinte y cinco", "vingt et un", "thirty five", "dvadeset pet"
        if (len == 3) {
            String joiner = key(tokens[from + 1]);
            // A three-token phrase needs a joiner in the middle (Spanish "y", French "et",
            // Croatian "i" or English "and"); "veinte y cinco" gives 20 + 5 = 25.
            if (!joiner.equals("y") && !joiner.equals("et") && !joiner.equals("i") && !joiner.equals("and")) return null;
        }
        return tens + unit;
    }

    private static Integer word(String key) {
        Integer direct = WORDS.get(key);
        if (direct != null) return direct;
        // "twenty-five", "vingt-cinq"
        int dash = key.indexOf('-');
        // The tens part is taken before the first dash and the unit after the last dash, so
        // "vingt-et-un" gives 20 + 1 = 21; words listed whole, such as "dix-sept", are already
        // found by the direct lookup.
        if (dash > 0) {
            Integer tens = TENS.get(key.substring(0, dash));
            Integer unit = WORDS.get(key.substring(key.lastIndexOf('-') + 1));
            if (tens != null && unit != null && unit >= 1 && unit <= 9) return tens + unit;
        }
        // German "fünfundzwanzig", "einundvierzig"
        int und = key.indexOf("und");
        // Example: "funfundzwanzig" (key() has removed the umlaut) splits at index 4 into "funf" =
        // 5 and "zwanzig" = 20, giving 25; "ein" is looked up as "eins", and both map to 1.
        if (und > 0) {
            String unitWord = key.substring(0, und);
            Integer unit = WORDS.get(unitWord.equals("ein") ? "eins" : unitWord);
            Integer tens = TENS.get(key.substring(und + 3));
            if (tens != null && unit != null && unit >= 1 && unit <= 9) return tens + unit;
        }
        return null;
    }

    private static String key(String token) {
        // ß is folded to ss before accents are stripped, so "dreißig" becomes "dreissig";
        // punctuation is trimmed only at the ends, which keeps inner dashes for word().
        String lower = token.toLowerCase(Locale.ROOT).replace("ß", "ss").replaceAll("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$", "");
        // NFD splits accented letters into a base letter and a combining mark, and removing the
        // marks turns "četiri" into "cetiri" and "fünf" into "funf".
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    private static String join(String[] tokens, int from, int to) {
        // An empty or reversed range gives an empty string.
        return from >= to ? "" : String.join(" ", java.util.Arrays.copyOfRange(tokens, from, to));
    }
}
