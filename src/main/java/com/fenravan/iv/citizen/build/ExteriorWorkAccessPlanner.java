/*
 * Chooses an exterior stair column through which a builder can reach a blueprint target, keeps
 * using it across calls, and sets aside columns that failed for a while. Each step call first
 * clears all state when the blueprint object changes. It then retries the kept column, moved to
 * the target's height, and otherwise scans fresh candidates near the target. A column whose build
 * step reports IMPOSSIBLE, or which reported READY twice for the same target, is rejected for 600
 * time units.
 */
package com.fenravan.iv.citizen.build;

import com.fenravan.iv.citizen.blueprint.BuildBlueprint;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Keeps one exterior stair column per blueprint and target, and temporarily rejects
 * columns that cannot provide access so another one is tried.
 */
public final class ExteriorWorkAccessPlanner {
    /**
     * When the map is full, the oldest insertion is evicted first, following LinkedHashMap order.
     */
    private static final int MAX_REJECTED = 256;
    /**
     * Column to expiry time; entries whose expiry is at or before now are dropped at the start of
     * each step.
     */
    private final Map<WorkAccessBuilder.ExteriorColumn, Long> rejected = new LinkedHashMap<>();
    private BuildBlueprint project;
    private WorkAccessBuilder.ExteriorColumn selected;
    /**
     * Set only when the kept column returned READY; a later call with the same target means the
     * column did not give access.
     */
    private BlockPos arrivedForTarget;
    private String reason = "idle";

    public String reason() {
        return reason;
    }

    public void reset() {
        project = null;
        selected = null;
        arrivedForTarget = null;
        rejected.clear();
        reason = "idle";
    }

    public WorkAccessBuilder.Result step(BuildBlueprint blueprint, BlockPos target, WorkAccessBuilder access, long now) {
        // Reference comparison that runs before the null checks, so passing a null blueprint also
        // clears all state.
        if (project != blueprint) {
            project = blueprint;
            selected = null;
            arrivedForTarget = null;
            rejected.clear();
        }
        if (blueprint == null || target == null || access == null) return WorkAccessBuilder.Result.IMPOSSIBLE;

        BuildBlueprint.TopSideWorkLayer envelope = blueprint.getExteriorAccessLayer(target).orElse(null);
        if (envelope == null) return WorkAccessBuilder.Result.IMPOSSIBLE;
        rejected.entrySet().removeIf(entry -> entry.getValue() <= now);

        if (selected != null) {
            BlockPos old = selected.columnTop();
            // Keeps the column's x and z but takes the target's y, so one column serves targets at
            // different heights.
            WorkAccessBuilder.ExteriorColumn rebased = new WorkAccessBuilder.ExteriorColumn(new BlockPos(old.getX(), target.getY(), old.getZ()), selected.wallDirection());
            // Already reported READY for this same target: the column did not help, so reject it.
            if (target.equals(arrivedForTarget)) {
                reject(rebased, now);
            } else if (near(target, rebased.columnTop()) && !rejected.containsKey(rebased)) {
                WorkAccessBuilder.Result result = access.buildNextExteriorStepAt(target, envelope, rebased).result();
                if (result != WorkAccessBuilder.Result.IMPOSSIBLE) return retain(rebased, target, result);
                reject(rebased, now);
            }
            selected = null;
            arrivedForTarget = null;
        }

        // Reached only when no kept column produced a usable result.
        for (WorkAccessBuilder.ExteriorColumn candidate : WorkAccessBuilder.exteriorColumns(envelope, target)) {
            if (!near(target, candidate.columnTop()) || rejected.containsKey(candidate)) continue;
            WorkAccessBuilder.Result result = access.buildNextExteriorStepAt(target, envelope, candidate).result();
            if (result != WorkAccessBuilder.Result.IMPOSSIBLE) return retain(candidate, target, result);
            reject(candidate, now);
        }
        reason = "no-reachable-exterior-stair";
        return WorkAccessBuilder.Result.IMPOSSIBLE;
    }

    private WorkAccessBuilder.Result retain(WorkAccessBuilder.ExteriorColumn column, BlockPos target, WorkAccessBuilder.Result result) {
        selected = column;
        arrivedForTarget = result == WorkAccessBuilder.Result.READY ? target.immutable() : null;
        reason = result.name().toLowerCase(Locale.ROOT) + " column=" + column.columnTop();
        return result;
    }

    private void reject(WorkAccessBuilder.ExteriorColumn column, long now) {
        if (rejected.size() >= MAX_REJECTED) rejected.remove(rejected.keySet().iterator().next());
        rejected.put(column, now + 600L);
    }

    private static boolean near(BlockPos target, BlockPos column) {
        // Ignores height and checks at most 2 blocks on x and z; for target x=10, a column at x=12
        // passes and one at x=13 fails. Long math avoids int overflow.
        return Math.abs((long) target.getX() - column.getX()) <= 2L && Math.abs((long) target.getZ() - column.getZ()) <= 2L;
    }
}
