/*
 * Runs as a standalone main program that exercises ChunkScanScheduler's static helpers and throws
 * AssertionError at the first broken rule. It first walks one full sweep of reconcile cursors for
 * three players over a 33 by 33 square, checking that the decoded probes stay in bounds, never
 * repeat and wrap around. It then checks the worker scan budget at three fixed inputs. Last, it
 * simulates 100,000 ticks of both tree/crop lane pickers, feeding each pick back as the next
 * preference, to prove an even split.
 */
package com.fenravan.iv.performance;

import java.util.HashSet;
import java.util.Set;

/**
 * Dependency-free self-check for the reconcile probe decoding, worker scan
 * budget and tree/crop lane round-robin of {@link ChunkScanScheduler}.
 */
public final class ChunkScanSchedulerReconcileSelfTest {

    private ChunkScanSchedulerReconcileSelfTest() {}

    public static void main(String[] args) {
        int players = 3;
        int side = 33;
        // 3 players times 33 times 33 gives 3267 slots; 33 is the width of a square of offsets
        // from -16 to 16, which matches the bound checked below.
        int totalSlots = players * side * side;
        Set<String> visited = new HashSet<>(totalSlots);
        int usefulSlots = 0;
        for (long cursor = 0; cursor < totalSlots; cursor++) {
            ChunkScanScheduler.ReconcileProbe probe =
                    ChunkScanScheduler.decodeReconcileProbe(cursor, players);
            require(probe.playerIndex() >= 0 && probe.playerIndex() < players,
                    "player round-robin escaped its bounds");
            require(Math.abs(probe.offsetX()) <= 16
                            && Math.abs(probe.offsetZ()) <= 16,
                    "chunk offset escaped the bounded reconcile square");
            // Set.add returns false on a repeat, so a key built from the player index and both
            // offsets catches any cursor that revisits a slot within the sweep.
            require(visited.add(probe.playerIndex() + ":" + probe.offsetX() + ":" + probe.offsetZ()),
                    "cursor repeated a slot before completing one sweep");
            // 256 is 16 squared, so this counts slots inside a circle of radius 16; corners of the
            // square such as offset (16, 16) fall outside it, which is why the count must land
            // strictly between zero and the total.
            if (probe.offsetX() * probe.offsetX()
                    + probe.offsetZ() * probe.offsetZ()
                    <= 256) {
                usefulSlots++;
            }
        }
        // With the uniqueness check above, an equal size means the 3267 cursors map one to one
        // onto the 3267 slots.
        require(visited.size() == totalSlots, "one full cursor sweep missed a slot");
        require(usefulSlots > 0 && usefulSlots < totalSlots,
                "circular player-proximity filter was not represented");
        // Cursor -1 must decode to the same probe as the last slot, 3266, so a negative cursor
        // wraps as if taken modulo the slot count.
        ChunkScanScheduler.ReconcileProbe wrapped =
                ChunkScanScheduler.decodeReconcileProbe(-1L, players);
        ChunkScanScheduler.ReconcileProbe last =
                ChunkScanScheduler.decodeReconcileProbe(totalSlots - 1L, players);
        require(wrapped.equals(last), "negative/overflow cursor wrapping is not stable");

        // Expected budgets: zero when the second argument is 0, and exactly one slot both when it
        // is 5000 and when the first argument is 1.
        require(ChunkScanScheduler.workerScanBudget(2, 0) == 0,
                "empty worker lane consumed scan budget");
        require(ChunkScanScheduler.workerScanBudget(2, 5000) == 1,
                "backlogged worker lane lost its fair reserved slot");
        require(ChunkScanScheduler.workerScanBudget(1, 3) == 1,
                "single-slot tick starved worker-interest work");

        boolean preferCrop = true;
        boolean preferWorkerCrop = true;
        int treeTurns = 0;
        int cropTurns = 0;
        int workerTreeTurns = 0;
        int workerCropTurns = 0;
        for (int tick = 0; tick < 100_000; tick++) {
            ChunkScanScheduler.WorkerLane workerLane =
                    ChunkScanScheduler.nextWorkerLane(preferWorkerCrop, true, true);
            if (workerLane == ChunkScanScheduler.WorkerLane.CROP) {
                workerCropTurns++;
            } else if (workerLane == ChunkScanScheduler.WorkerLane.TREE) {
                workerTreeTurns++;
            } else {
                throw new AssertionError("backlogged worker lanes returned NONE");
            }
            // Flipping the preference away from the lane just served mimics a caller across ticks;
            // with both backlog flags set, strict alternation must give exactly 50,000 turns to
            // each lane over 100,000 ticks.
            preferWorkerCrop = workerLane != ChunkScanScheduler.WorkerLane.CROP;
            ChunkScanScheduler.RegularLane lane =
                    ChunkScanScheduler.nextRegularLane(preferCrop, true, true);
            if (lane == ChunkScanScheduler.RegularLane.CROP) {
                cropTurns++;
            } else if (lane == ChunkScanScheduler.RegularLane.TREE) {
                treeTurns++;
            } else {
                throw new AssertionError("backlogged regular lanes returned NONE");
            }
            preferCrop = lane != ChunkScanScheduler.RegularLane.CROP;
        }
        require(treeTurns == 50_000 && cropTurns == 50_000,
                "regular tree/crop round-robin starved a lane");
        require(workerTreeTurns == 50_000 && workerCropTurns == 50_000,
                "worker-interest tree/crop round-robin starved a lane");
        // Per the failure messages, a lane must still be chosen when only its own backlog flag is
        // set, whatever the preference flag says.
        require(ChunkScanScheduler.nextWorkerLane(true, false, true)
                        == ChunkScanScheduler.WorkerLane.CROP,
                "worker crop lane was not live without a worker-tree backlog");
        require(ChunkScanScheduler.nextWorkerLane(false, true, false)
                        == ChunkScanScheduler.WorkerLane.TREE,
                "worker tree lane was not live without a worker-crop backlog");

        System.out.println("ChunkScanSchedulerReconcileSelfTest OK (slots="
                + totalSlots + ", near=" + usefulSlots
                + ", regular=" + treeTurns + "/" + cropTurns
                + ", worker=" + workerTreeTurns + "/" + workerCropTurns + ")");
    }

    /**
     * Throws AssertionError directly instead of using the assert keyword, so the checks run even
     * when the JVM starts without assertions enabled.
     */
    private static void require(boolean predicate, String message) {
        if (!predicate) {
            throw new AssertionError(message);
        }
    }
}
