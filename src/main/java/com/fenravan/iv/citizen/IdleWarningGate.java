/*
 * Allows an idle warning after 60 calls with no progress, then at most once per 200 game ticks.
 */
package com.fenravan.iv.citizen;

final class IdleWarningGate {

    private static final int MIN_IDLE_TICKS = 60;

    private static final int LOG_INTERVAL_TICKS = 1200 / 6;

    private int idleTicks;

    private long lastWarningTick = Long.MIN_VALUE;

    void progress() {
        idleTicks = 0;
    }

    boolean shouldWarn(long gameTick) {
        // Capping at 60 keeps the counter from overflowing during long idle spells.
        idleTicks = Math.min(MIN_IDLE_TICKS, idleTicks + 1);
        if (idleTicks < MIN_IDLE_TICKS) return false;
        // MIN_VALUE means no warning has been given yet, and a tick earlier than the last warning
        // warns at once.
        if (lastWarningTick != Long.MIN_VALUE
                && gameTick >= lastWarningTick
                && gameTick - lastWarningTick < LOG_INTERVAL_TICKS) {
            return false;
        }
        lastWarningTick = gameTick;
        return true;
    }
}
