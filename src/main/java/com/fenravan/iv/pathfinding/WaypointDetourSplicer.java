/*
 * Replaces the route waypoint at index with a connector path that ends on that same waypoint.
 * Leading points equal to the current position and back-to-back repeats are dropped first. The
 * result is a new list, or null whenever an input or the resulting detour fails a check.
 */
package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class WaypointDetourSplicer {
    private WaypointDetourSplicer() {
    }

    static <T> List<T> splice(
            List<T> route,
            int index,
            List<T> connector,
            T currentPosition,
            int maxWaypoints) {
        // Null inputs, an index out of range, too few allowed waypoints, or an oversized route or
        // connector all give null.
        if (route == null
                || connector == null
                || currentPosition == null
                || maxWaypoints < 2
                || index < 0
                || index >= route.size()
                || route.size() > maxWaypoints
                || connector.isEmpty()
                || connector.size() > maxWaypoints) {
            return null;
        }
        for (T point : route) {
            if (point == null) {
                return null;
            }
        }

        T blocked = route.get(index);
        // The connector must end on the blocked waypoint so the detour rejoins the route there.
        if (blocked.equals(connector.get(connector.size() - 1)) == false) {
            return null;
        }
        List<T> detour = new ArrayList<>();
        Set<T> seen = new HashSet<>();
        for (T point : connector) {
            if (point == null) {
                return null;
            }
            // Skips copies of the current position at the front and consecutive duplicates
            // anywhere.
            if ((detour.isEmpty() && point.equals(currentPosition))
                    || (detour.isEmpty() == false && point.equals(detour.get(detour.size() - 1)))) {
                continue;
            }
            // The current position reappearing later, or any point revisited non-consecutively,
            // would form a loop and gives null.
            if (point.equals(currentPosition) || seen.add(point) == false) {
                return null;
            }
            detour.add(point);
        }
        // At least one new point must come before the blocked waypoint, which is the detour's last
        // element.
        if (detour.size() < 2
                || detour.get(0).equals(blocked)) {
            return null;
        }

        // Example: a route of 5 with a detour of 3 gives 5 − 1 + 3 = 7 waypoints. The long
        // arithmetic avoids int overflow.
        long size = (long) route.size() - 1L + detour.size();
        if (size > maxWaypoints) {
            return null;
        }
        List<T> replaced = new ArrayList<>((int) size);
        // The prefix, the detour and the suffix are joined in order; the blocked waypoint survives
        // as the detour's last point.
        replaced.addAll(route.subList(0, index));
        replaced.addAll(detour);
        replaced.addAll(route.subList(index + 1, route.size()));
        return replaced;
    }
}
