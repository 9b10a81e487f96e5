/*
 * Checks ObjanimToolPolicy.canStart on three cases of needsShovel, hasAxe and hasShovel, failing
 * on the first wrong answer.
 */
package com.fenravan.iv.compat.objanim;

public final class ObjanimToolPolicySelfTest {
    private ObjanimToolPolicySelfTest() {
    }

    public static void main(String[] args) {
        if (!ObjanimToolPolicy.canStart(true, false, true)) {
            throw new AssertionError("broken final axe must not block shovel-only stump removal");
        }
        // An axe alone must not satisfy work that asks for a shovel.
        if (ObjanimToolPolicy.canStart(true, true, false)) {
            throw new AssertionError("axe cannot substitute for requested shovel");
        }
        if (!ObjanimToolPolicy.canStart(false, true, false)) {
            throw new AssertionError("normal exact tree work requires an axe");
        }
        System.out.println("ObjanimToolPolicySelfTest OK");
    }
}
