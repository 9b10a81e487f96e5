/*
 * Drives one Journal through a scripted sequence from main, with no game running. It throws
 * AssertionError at the first failed expectation and prints OK otherwise. The steps check the
 * first mount, a key change, a vehicle switch, heartbeat timing, the neutral state from an open
 * screen, reset with a reused id, and the send count over 100 steady ticks.
 */
package com.fenravan.iv.client.vehicle;

/**
 * Dependency-free semantic check for the client vehicle repeat policy.
 */
public final class VehicleInputSendPolicySelfTest {

    private VehicleInputSendPolicySelfTest() {}

    public static void main(String[] args) {
        VehicleInputSendPolicy.State neutral = VehicleInputSendPolicy.State.NEUTRAL;
        VehicleInputSendPolicy.State forward = new VehicleInputSendPolicy.State(true, false, false, false, false, false);
        VehicleInputSendPolicy.Journal journal = new VehicleInputSendPolicy.Journal();

        // A new journal holds NO_VEHICLE, so any real id differs and forces a send.
        require(journal.shouldSend(11, neutral), "first mount did not send neutral state");
        journal.markSent(11, neutral);

        require(journal.shouldSend(11, forward), "W edge did not send immediately");
        journal.markSent(11, forward);

        // The keys are unchanged, but the id changes from 11 to 12, which alone forces a send.
        require(journal.shouldSend(12, forward), "held W was not resent on a direct vehicle switch");
        journal.markSent(12, forward);
        // markSent set the counter to 0, so calls 1 through 9 raise it to 9, below 10, and each
        // must return false.
        for (int tick = 1; tick < VehicleInputSendPolicy.HEARTBEAT_TICKS; tick++) {
            require(!journal.shouldSend(12, forward), "heartbeat fired too early at " + tick);
        }
        // The tenth call raises the counter to 10 and must send.
        require(journal.shouldSend(12, forward), "heartbeat did not fire at the bound");
        journal.markSent(12, forward);

        // An open screen sends the neutral state, which must go out at once
        // and then be repeated on the heartbeat.
        require(journal.shouldSend(12, neutral),
                "opening a screen did not release held movement immediately");
        journal.markSent(12, neutral);
        for (int tick = 1; tick < VehicleInputSendPolicy.HEARTBEAT_TICKS; tick++) {
            require(!journal.shouldSend(12, neutral),
                    "screen-neutral heartbeat fired too early at " + tick);
        }
        require(journal.shouldSend(12, neutral),
                "open-screen neutral state was not heartbeated after a rejected release");
        journal.markSent(12, neutral);

        journal.reset();
        // reset restores NO_VEHICLE and a counter of 10, so the same id 12 and neutral state still
        // send.
        require(journal.shouldSend(12, neutral),
                "reset plus reused numeric entity id did not force a resend");
        journal.markSent(12, neutral);

        // The count starts at 1 for the send at the line above; a send then fires on loop ticks 9,
        // 19 and so on up to 99, which adds 10 for a total of 11.
        int sends = 1;
        for (int tick = 0; tick < 100; tick++) {
            if (journal.shouldSend(12, neutral)) {
                sends++;
                journal.markSent(12, neutral);
            }
        }
        require(sends == 11, "stable input heartbeat count changed: " + sends);

        System.out.println("VehicleInputSendPolicySelfTest OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
