/*
 * Immutable description of the answer a player is expected to give, stamped with the creation time
 * by each factory.
 */
package com.fenravan.iv.citizen.conversation;

/** An open question the player is expected to answer (yes/no, number, free). */
public record OpenQuestion(
    OpenQuestion.QuestionType type,
    long expectedNumber,
    long minValue,
    long maxValue,
    long askedAtMs
) {
    public enum QuestionType { NONE, YES_NO, NUMBER, FREE }

    public static OpenQuestion yesNo() {
        return new OpenQuestion(QuestionType.YES_NO, 0, 0, 0, System.currentTimeMillis());
    }

    public static OpenQuestion number(long expected) {
        // The expected value is also both range bounds, so even an expected 0 matches through the
        // range check in ConfirmationMatcher.
        return new OpenQuestion(QuestionType.NUMBER, expected, expected, expected, System.currentTimeMillis());
    }

    public static OpenQuestion numberRange(long min, long max) {
        // expectedNumber 0 means none is set, so only the inclusive range decides.
        return new OpenQuestion(QuestionType.NUMBER, 0, min, max, System.currentTimeMillis());
    }

    public static OpenQuestion free() {
        return new OpenQuestion(QuestionType.FREE, 0, 0, 0, System.currentTimeMillis());
    }
}
