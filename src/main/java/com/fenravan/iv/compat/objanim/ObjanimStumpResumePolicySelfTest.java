/*
 * Exercises the stump retirement policy with five fixed cases and prints OK only when all pass.
 * The first three cases each drop one precondition in turn: no MISS or INVALID result, an unloaded
 * root chunk, or a query that is not exact. The last two accept a loaded exact query once with
 * MISS and once with INVALID.
 */
package com.fenravan.iv.compat.objanim;

public final class ObjanimStumpResumePolicySelfTest {
    private ObjanimStumpResumePolicySelfTest() {}

    public static void main(String[] args) {
        require(!ObjanimStumpResumePolicy.provesRemoved(true, true, false, false),
                "inspect/work STALE must not retire a partially chopped stump");
        require(!ObjanimStumpResumePolicy.provesRemoved(true, false, true, false),
                "unloaded root MISS must not retire restart state");
        require(!ObjanimStumpResumePolicy.provesRemoved(false, true, true, false),
                "broad search MISS must not retire the exact stump");
        require(ObjanimStumpResumePolicy.provesRemoved(true, true, true, false),
                "loaded exact MISS did not retire an externally removed stump");
        require(ObjanimStumpResumePolicy.provesRemoved(true, true, false, true),
                "loaded exact INVALID did not retire an externally removed stump");
        System.out.println("ObjanimStumpResumePolicySelfTest OK");
    }

    /**
     * Throwing AssertionError stops the run at the first failing case and reports its message.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
