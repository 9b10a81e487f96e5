package com.fenravan.iv.compat.objanim;

public final class ObjanimToolPolicy {
    private ObjanimToolPolicy() {
    }

    /** Work that needs a shovel requires only a shovel; all other work requires an axe. */
    public static boolean canStart(boolean needsShovel, boolean hasAxe, boolean hasShovel) {
        // An axe never substitutes for a shovel, and a shovel never substitutes for an axe.
        return needsShovel ? hasShovel : hasAxe;
    }
}
