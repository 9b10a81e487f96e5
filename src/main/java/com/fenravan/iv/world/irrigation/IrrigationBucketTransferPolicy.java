package com.fenravan.iv.world.irrigation;

/**
 * Exact bucket transfer contract. The inventory is committed only after the
 * sink has admitted the complete requested volume; partial fluid admission is
 * rolled back before inventory is modified.
 */
public final class IrrigationBucketTransferPolicy {
    private IrrigationBucketTransferPolicy() {
    }

    @FunctionalInterface
    public interface InventoryCommit {
        void commit();
    }

    public interface WaterPort {
        int fill(int amountMb, boolean simulate);

        int rollback(int amountMb);
    }

    /**
     * Returns true only when the full amount went in and the inventory commit ran; any false
     * leaves the inventory untouched.
     */
    public static boolean executeExact(final int amountMb, final WaterPort target, final InventoryCommit inventoryCommit) {
        if (amountMb <= 0 || target == null || inventoryCommit == null) {
            return false;
        }
        // The simulated fill rejects short sinks without changing anything.
        if (target.fill(amountMb, true) != amountMb) {
            return false;
        }
        // The real fill can still come up short after a passing simulation, so its result is
        // checked again.
        final int inserted = target.fill(amountMb, false);
        if (inserted != amountMb) {
            if (inserted > 0) {
                // The rollback result is not checked; a sink that refuses rollback keeps the
                // partial water, but the inventory is still not committed.
                target.rollback(inserted);
            }
            return false;
        }
        inventoryCommit.commit();
        return true;
    }
}
