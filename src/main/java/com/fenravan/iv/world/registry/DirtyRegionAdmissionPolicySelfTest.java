/*
 * Simulates 100,000 requests to dirty a new region against a cap of 1024. It checks that exactly
 * the cap is admitted and every later request is refused, and that a region already dirty is still
 * admitted at the cap.
 */
package com.fenravan.iv.world.registry;

public final class DirtyRegionAdmissionPolicySelfTest {

    private DirtyRegionAdmissionPolicySelfTest() { }

    public static void main(String[] args) {
        final int cap = 1024;
        int dirtyRegions = 0;
        int refusals = 0;
        // Calls with dirtyRegions 0 through 1023 pass the less-than test. From 1024 on every call
        // is refused, giving 98,976 refusals.
        for (int i = 0; i < 100_000; i++) {
            if (DirtyRegionAdmissionPolicy.canMutate(false, dirtyRegions, cap)) {
                dirtyRegions++;
            } else {
                refusals++;
            }
            require(dirtyRegions <= cap, "distinct dirty regions exceeded hard cap");
        }
        require(dirtyRegions == cap && refusals == 100_000 - cap,
            "admission accounting did not enforce the exact cap");
        require(DirtyRegionAdmissionPolicy.canMutate(true, dirtyRegions, cap),
            "an already-dirty region was incorrectly rejected at cap");
        System.out.println("DirtyRegionAdmissionPolicySelfTest OK (dirty=" + dirtyRegions
            + ", rejected=" + refusals + ")");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
