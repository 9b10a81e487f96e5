/*
 * Decides whether a position sits in a small enclosed pit by flood-filling level cells outward
 * from the center of a square of radius at most 3, reading each cell through a caller-supplied
 * probe.
 */
package com.fenravan.iv.citizen;

import java.util.Objects;

final class RentalLocalPitProbe {
    static final int MAX_RADIUS = 3;

    enum Cell { LEVEL, BLOCKED, EXIT, UNKNOWN }

    @FunctionalInterface
    interface Probe {
        Cell at(int dx, int dz);
    }

    private RentalLocalPitProbe() {}

    static boolean isEnclosed(int maxRadius, Probe probe) {
        Objects.requireNonNull(probe, "probe");
        int radius = Math.max(0, Math.min(MAX_RADIUS, maxRadius));
        // A center that is not level, or a zero radius, counts as not enclosed.
        if (probe.at(0, 0) != Cell.LEVEL || radius == 0) {
            return false;
        }
        // Cells are indexed row by row in a width-by-width grid; radius 3 gives width 7 and center
        // index 24.
        int width = radius * 2 + 1;
        int center = radius * width + radius;
        boolean[] seen = new boolean[width * width];
        int[] queue = new int[seen.length];
        int[] directions = {1, -1, width, -width};
        int head = 0;
        int tail = 0;
        seen[center] = true;
        queue[tail++] = center;
        while (head < tail) {
            int current = queue[head++];
            // Only cells strictly inside the border ring are queued, so adding a direction offset
            // never leaves the grid.
            for (int direction : directions) {
                int next = current + direction;
                if (seen[next]) {
                    continue;
                }
                seen[next] = true;
                int dx = next % width - radius;
                int dz = next / width - radius;
                Cell cell = probe.at(dx, dz);
                // A null, unknown or exit cell, or a level cell on the border ring, means the pit
                // is open.
                if (cell == null || cell == Cell.UNKNOWN || cell == Cell.EXIT) {
                    return false;
                }
                if (cell == Cell.BLOCKED) {
                    continue;
                }
                if (Math.abs(dx) == radius || Math.abs(dz) == radius) {
                    return false;
                }
                queue[tail++] = next;
            }
        }
        return true;
    }
}
