/*
 * Checks executeExact against an in-memory port in three cases: an exact fill, a fill that the
 * simulation refuses, and an execute that admits only half. A shared counter records inventory
 * commits, so each case also shows whether the commit ran. Any failed condition throws
 * AssertionError.
 */
package com.fenravan.iv.world.irrigation;

public final class IrrigationBucketTransferPolicySelfTest {
    private IrrigationBucketTransferPolicySelfTest() {
    }

    public static void main(final String[] args) {
        // With a capacity of 2,000 and full execution, 1,000 mB fits, so the fill executes and the
        // commit counter goes to 1.
        final FakePort exact = new FakePort(2_000, false, false);
        final int[] commits = {0};
        require(IrrigationBucketTransferPolicy.executeExact(1_000, exact,
                () -> commits[0]++), "exact transfer");
        require(exact.amount == 1_000 && commits[0] == 1, "commit after exact execute");

        // Only 999 mB fit, so the simulation returns 999 and executeExact stops before any real
        // fill.
        final FakePort tooSmall = new FakePort(999, false, false);
        require(!IrrigationBucketTransferPolicy.executeExact(1_000, tooSmall,
                () -> commits[0]++), "simulation rejection");
        require(tooSmall.amount == 0 && commits[0] == 1, "reject is side-effect free");

        // The simulation reports 1,000, but the execute halves it to 500; executeExact must roll
        // those 500 back, leaving the port at 0 and the counter still at 1.
        final FakePort partial = new FakePort(2_000, true, false);
        require(!IrrigationBucketTransferPolicy.executeExact(1_000, partial,
                () -> commits[0]++), "partial execute rejection");
        require(partial.amount == 0 && commits[0] == 1,
                "partial execute rolls back before inventory commit");
        System.out.println("IrrigationBucketTransferPolicySelfTest OK");
    }

    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    private static final class FakePort implements IrrigationBucketTransferPolicy.WaterPort {
        private final int capacity;
        private final boolean partialExecute;
        /**
         * When set, rollback removes nothing; all three cases here pass false.
         */
        private final boolean rejectRollback;
        private int amount;

        FakePort(final int capacity, final boolean partialExecute, final boolean rejectRollback) {
            this.capacity = capacity;
            this.partialExecute = partialExecute;
            this.rejectRollback = rejectRollback;
        }

        @Override
        public int fill(final int amountMb, final boolean simulate) {
            // The accepted volume is the request clipped to free space; a simulated fill reports
            // it without changing amount.
            int accepted = Math.min(amountMb, capacity - amount);
            if (!simulate) {
                if (partialExecute && accepted > 0) {
                    accepted /= 2;
                }
                amount += accepted;
            }
            return accepted;
        }

        @Override
        public int rollback(final int amountMb) {
            if (rejectRollback) {
                return 0;
            }
            final int drained = Math.min(amount, amountMb);
            amount -= drained;
            return drained;
        }
    }
}
