/*
 * Runs fixed chat lines through RentalCitizenOrderParser.parse and throws AssertionError at the
 * first result whose type, amount, delivery flag or language differs from the expectation. It
 * prints an OK line only when every case passes. The cases cover the default amount, clamping of
 * huge and negative numbers, delivery with and without a number, each language switch, and lines
 * that must stay NONE.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.RentalCitizenOrderParser.ChatLanguage;
import com.fenravan.iv.citizen.RentalCitizenOrderParser.OrderType;
import com.fenravan.iv.citizen.RentalCitizenOrderParser.ParsedOrder;

/**
 * Compiled regression test for natural-language wood/language orders.
 */
public final class RentalCitizenOrderParserSelfTest {
    private RentalCitizenOrderParserSelfTest() {}

    public static void main(String[] args) {
        expect("go chop trees down", OrderType.GATHER_WOOD, 16, false);
        expect("drop it to me now go chop trees", OrderType.GATHER_WOOD, 16, true);
        expect("bring me 20 logs", OrderType.GATHER_WOOD, 20, true);
        expect("Fälle bitte 32 Bäume", OrderType.GATHER_WOOD, 32, false);
        // A delivery with no number must leave the amount at 0.
        expect("drop all the logs to me", OrderType.DELIVER_WOOD, 0, false);
        expect("gib mir 7 Holz", OrderType.DELIVER_WOOD, 7, false);
        // A value far beyond int range must clamp to 64 rather than overflow.
        expect("chop 999999999999999999999 trees", OrderType.GATHER_WOOD, 64, false);
        // Non-positive amounts are raised to 1.
        expect("chop -5 trees", OrderType.GATHER_WOOD, 1, false);
        expectLanguage("speak only english", ChatLanguage.ENGLISH);
        expectLanguage("sprich nur Deutsch", ChatLanguage.GERMAN);
        expectLanguage("habla sólo español", ChatLanguage.SPANISH);
        expectLanguage("parle seulement français", ChatLanguage.FRENCH);
        expectLanguage("govori samo hrvatski", ChatLanguage.CROATIAN);
        // Unrelated player speech must not accidentally initiate work.
        expectNone("bring me 10 wool");
        expectNone("I like this wooden town hall");
        System.out.println("RentalCitizenOrderParserSelfTest OK");
    }

    private static void expect(String text, OrderType type, int amount,
                               boolean deliverAfterGather) {
        ParsedOrder parsed = RentalCitizenOrderParser.parse(text);
        require(parsed.type() == type, text + ": expected " + type + ", got " + parsed.type());
        require(parsed.amount() == amount, text + ": expected amount " + amount + ", got " + parsed.amount());
        require(parsed.deliverAfterGather() == deliverAfterGather,
                text + ": wrong delivery-after-gather flag");
    }

    private static void expectNone(String text) {
        require(!RentalCitizenOrderParser.parse(text).handled(), text + ": false positive");
    }

    /**
     * Checks only the type and the language; the amount and the delivery flag are not asserted.
     */
    private static void expectLanguage(String text, ChatLanguage language) {
        ParsedOrder parsed = RentalCitizenOrderParser.parse(text);
        require(parsed.type() == OrderType.SET_LANGUAGE,
                text + ": expected language intent, got " + parsed.type());
        require(parsed.language() == language,
                text + ": expected " + language + ", got " + parsed.language());
    }

    /**
     * Throws directly instead of using assert, so the checks run even when JVM assertions are
     * disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
