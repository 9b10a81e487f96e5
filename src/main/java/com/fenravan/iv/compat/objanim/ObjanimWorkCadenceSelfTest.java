/*
 * Simulates 1000 synthetic workers over one full default window and counts how many poll on each
 * tick. It fails if any tick has more than 64 pollers or if any worker never polls.
 */
package com.fenravan.iv.compat.objanim;

import java.util.UUID;

/** Checks that every worker receives a slot without exceeding TreeWorkApi's request cap. */
public final class ObjanimWorkCadenceSelfTest {
    private ObjanimWorkCadenceSelfTest() {
    }

    public static void main(String[] args) {
        int workers = 1_000;
        int cadence = ObjanimWorkCadence.POLL_CADENCE_TICKS;
        UUID[] ids = new UUID[workers];
        boolean[] seen = new boolean[workers];
        for (int index = 0; index < workers; index++) {
            // The ids are built from the loop index, so every run tests the same set.
            ids[index] = new UUID(5284495142017975634L + index,
                    0x4a41434b00000000L ^ (index * 0x9e3779b97f4a7c15L));
        }

        int maximumCalls = 0;
        // Ticks 0..31 cover each residue once, and because cohort always lies in that range, each
        // worker is seen exactly once.
        for (long tick = 0L; tick < cadence; tick++) {
            int calls = 0;
            for (int index = 0; index < workers; index++) {
                if (ObjanimWorkCadence.isPollingTick(ids[index], tick)) {
                    seen[index] = true;
                    calls++;
                }
            }
            maximumCalls = Math.max(maximumCalls, calls);
        }
        // With 1000 workers the average is about 31 per tick, so this allows roughly twice the
        // average.
        if (maximumCalls > 64) {
            throw new AssertionError("cadence exceeds TreeWorkApi cap: " + maximumCalls);
        }
        for (int index = 0; index < workers; index++) {
            if (!seen[index]) {
                throw new AssertionError("worker never received a slot: " + index);
            }
        }
        System.out.println("ObjanimWorkCadenceSelfTest OK (max/tick=" + maximumCalls + ")");
    }
}
