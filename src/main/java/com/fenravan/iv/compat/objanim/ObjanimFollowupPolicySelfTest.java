/*
 * A standalone main-method check of the follow-up policy that throws AssertionError at the first
 * wrong answer and prints OK otherwise.
 */
package com.fenravan.iv.compat.objanim;

public final class ObjanimFollowupPolicySelfTest {
    private ObjanimFollowupPolicySelfTest() {}

    public static void main(String[] args) {
        // An offset of 10 (100 ≤ 4096) must pass, and an offset of 65 (4225 > 4096) must fail.
        if (!ObjanimFollowupPolicy.withinRootRadius(31, 64, 31, 41, 64, 31)) {
            throw new AssertionError("edge-tree crown successor was rejected");
        }
        if (ObjanimFollowupPolicy.withinRootRadius(31, 64, 31, 96, 64, 31)) {
            throw new AssertionError("unrelated out-of-radius target was accepted");
        }
        // The owner-bound cases ignore the hit flag, and the free-piece case passes on the hit
        // flag alone.
        if (!ObjanimFollowupPolicy.initialTargetAllowed(true, true, false, true)) {
            throw new AssertionError("in-field root with surface outside boundary was rejected");
        }
        if (ObjanimFollowupPolicy.initialTargetAllowed(true, false, true, true)) {
            throw new AssertionError("out-of-field root with geometry intruding into field was accepted");
        }
        if (!ObjanimFollowupPolicy.initialTargetAllowed(false, false, true, false)) {
            throw new AssertionError("in-field free piece was rejected");
        }
        System.out.println("ObjanimFollowupPolicySelfTest OK");
    }
}
