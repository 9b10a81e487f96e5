/*
 * Checks isValid against boundary cases with build height -64 up to 320, throwing AssertionError
 * at the first wrong result.
 */
package com.fenravan.iv.world.entity.lumberjack;

public final class LumberjackWorkAreaPolicySelfTest {
    private LumberjackWorkAreaPolicySelfTest() {}

    public static void main(String[] args) {
        // Here 0 to 127 is exactly 128 blocks wide, and 0 to 64 is the maximum vertical span of
        // 64.
        require(valid(0, 0, 0, 127, 64, 127), "maximum supported area rejected");
        require(!valid(0, 0, 0, 128, 64, 127), "129-wide area accepted");
        // Spanning the full int range would wrap in int arithmetic; the long sizes make this 2^32
        // wide and rejected.
        require(!valid(Integer.MIN_VALUE, 0, Integer.MIN_VALUE,
                Integer.MAX_VALUE, 64, Integer.MAX_VALUE), "overflow-sized area accepted");
        // A minY of -65 is one block below the build floor of -64.
        require(!LumberjackWorkAreaPolicy.isValid(0, -65, 0, 1, 0, 1,
                -64, 320, true, true), "below-build-height corner accepted");
        require(!LumberjackWorkAreaPolicy.isValid(0, 0, 0, 1, 1, 1,
                -64, 320, true, false), "outside-border corner accepted");
        System.out.println("LumberjackWorkAreaPolicySelfTest OK");
    }

    private static boolean valid(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        return LumberjackWorkAreaPolicy.isValid(minX, minY, minZ, maxX, maxY, maxZ,
                -64, 320, true, true);
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
