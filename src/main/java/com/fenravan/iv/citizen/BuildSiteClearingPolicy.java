/*
 * Decides from plain flags whether builders may remove a block near a blueprint site. A block in a
 * blueprint cell, outside the site or holding fluid is never removed; otherwise growth or loose
 * blocks are cleared and terrain above the floor is cut.
 */
package com.fenravan.iv.citizen;

/**
 * Pure, Minecraft-free rules for whether builders may remove a block near a blueprint site.
 */
final class BuildSiteClearingPolicy {

    private BuildSiteClearingPolicy() {
    }

    /**
     * Terrain that is not growth is never cleared here, even if loose; shouldCutTerrain covers it.
     */
    static boolean shouldClear(boolean blueprintCell, boolean insideSite, boolean fluid,
                               boolean growth, boolean loose, boolean terrain) {
        return !blueprintCell
                && insideSite
                && !fluid
                && !(terrain && !growth)
                && (growth || loose);
    }

    static boolean shouldCutTerrain(boolean blueprintCell, boolean insideSite, boolean fluid,
                                      boolean terrain, boolean aboveFloor) {
        return !blueprintCell
                && insideSite
                && !fluid
                && aboveFloor
                && terrain;
    }

    /**
     * All bounds are inclusive, and the top extends by headroom, with a negative value treated as
     * zero: maxY 10 with headroom 3 accepts y up to 13.
     */
    static boolean isInsideSite(int x, int y, int z,
                                int minX, int minY, int minZ,
                                int maxX, int maxY, int maxZ,
                                int headroom) {
        return x >= minX
                && x <= maxX
                && z >= minZ
                && z <= maxZ
                && y >= minY
                && y <= maxY + Math.max(0, headroom);
    }
}
