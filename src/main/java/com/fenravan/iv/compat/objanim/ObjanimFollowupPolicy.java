/*
 * Stateless checks: an inclusive squared-distance radius test and a rule that combines work-area
 * flags.
 */
package com.fenravan.iv.compat.objanim;

/** OBJAnim 根对象跟随目标的纯决策模型。 */
public final class ObjanimFollowupPolicy {
    /** 根对象到跟随目标的最大距离（方块）。 */
    public static final int MAX_ROOT_DISTANCE = 64;
    private ObjanimFollowupPolicy() {}

    public static boolean withinRootRadius(int rootX, int rootY, int rootZ, int targetX, int targetY, int targetZ) {
        long dx = (long) targetX - rootX;
        long dy = (long) targetY - rootY;
        long dz = (long) targetZ - rootZ;
        // Longs prevent overflow, and comparing squares avoids a square root. An offset of 65
        // gives 4225, which exceeds 64² = 4096 and fails; an offset of exactly 64 passes.
        long limit = (long) MAX_ROOT_DISTANCE * MAX_ROOT_DISTANCE;
        return dx * dx + dy * dy + dz * dz <= limit;
    }

    /**
     * 归属目标要求其所有者位于工作区内且命中点在根半径内；其他目标只要求命中点位于工作区内。
     */
    public static boolean initialTargetAllowed(boolean ownerBoundTarget, boolean ownerInsideWorkArea,
                                               boolean hitInsideWorkArea, boolean hitWithinRootRadius) {
        return ownerBoundTarget ? ownerInsideWorkArea && hitWithinRootRadius : hitInsideWorkArea;
    }
}
