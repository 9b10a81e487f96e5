/*
 * Tracks which indices of a plan of size entries are done, and which have been observed since the
 * last audit restart. The done bits are seeded from saved words and changed only by observe. A
 * separate counted set limits which done indices feed completed and percent, while remainingTasks
 * and isComplete use every done index. Completion needs every index done and every index observed.
 */
package com.fenravan.iv.citizen.construction;

import java.util.BitSet;

/** Tracks per-index completion and audit verification for a construction plan. */
public final class ConstructionProgressLedger {

    private final int size;
    private final BitSet counted;
    private final BitSet done;
    private final BitSet verified = new BitSet();
    private final int total;
    private int completed;
    private int completedTasks;
    private int verifiedCount;
    private int cursor;

    public ConstructionProgressLedger(int size, BitSet countedBlocks, long[] done) {
        if (size < 0) throw new IllegalArgumentException("Negative plan size");
        this.size = size;
        this.counted = (BitSet) countedBlocks.clone();
        // Bits at or past size are dropped so total counts only in-range indices; Math.max keeps
        // the clear range valid when length is already below size.
        this.counted.clear(size, Math.max(size, this.counted.length()));
        this.total = this.counted.cardinality();
        this.done = BitSet.valueOf(done);
        this.done.clear(size, Math.max(size, this.done.length()));
        // "Completed" only counts done indices that are also counted; every done index
        // still counts towards completedTasks (the source of remainingTasks).
        BitSet countedDone = (BitSet) this.done.clone();
        countedDone.and(this.counted);
        this.completed = countedDone.cardinality();
        this.completedTasks = this.done.cardinality();
    }

    public boolean observe(int index, boolean present) {
        check(index);
        if (!verified.get(index)) { verified.set(index); verifiedCount++; }
        // The index is marked verified even when its state is unchanged; true is returned only
        // when done flips, moving each counter by one.
        if (done.get(index) == present) return false;
        done.set(index, present);
        int d = present ? 1 : -1;
        completedTasks += d;
        if (counted.get(index)) completed += d;
        return true;
    }

    public boolean isDone(int index) { check(index); return done.get(index); }
    public boolean isVerified(int index) { check(index); return verified.get(index); }
    public int size() { return size; }
    public int total() { return total; }
    public int completed() { return completed; }
    public int remainingTasks() { return size - completedTasks; }
    public boolean isFullyVerified() { return verifiedCount == size; }
    public boolean isComplete() {
        return size > 0 && completedTasks == size && isFullyVerified();
    }

    public int percent() {
        if (isComplete()) return 100;
        // Capped at 99 until isComplete, so 10 of 10 counted done but not yet fully verified shows
        // 99; 3 of 7 gives 300 / 7 = 42.
        return total() == 0 ? 0 : Math.min(99, (int) (100L * completed / total()));
    }

    public void restartAudit() { verified.clear(); verifiedCount = 0; cursor = 0; }
    public long[] saveDone() { return done.toLongArray(); }

    /** Returns the next index in a round-robin audit; -1 only for a zero-size plan. */
    public int nextAuditIndex() {
        if (size == 0) return -1;
        int index = cursor;
        // Wraps to 0 after size - 1, so the audit cycles until restartAudit resets the cursor.
        cursor = (cursor + 1) % size;
        return index;
    }

    private void check(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index);
    }
}
