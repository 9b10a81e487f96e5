package com.fenravan.iv.client.render;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.Entity;

/**
 * Keeps the visible work animation time keyed to the current work sequence.
 *
 * <p>Each entity's work sequence and tool kind are mapped to the render age at which they were
 * first seen, and the returned time is the age elapsed since then. A new sequence, a different
 * tool kind, or an age that moved backwards restarts the clock.</p>
 */
public final class WorkAnimationClock {
    private static final Map<UUID, State> STATES = new HashMap<>();
    private static long accessCounter;

    private WorkAnimationClock() {}

    /**
     * Returns ticks elapsed since the current work sequence and tool kind were first seen, or 0
     * when not working; going idle drops the entity's state so the next job starts from 0.
     */
    public static float time(Entity entity, WorkToolAnimator animator, float ageInTicks) {
        if (entity == null || animator == null || !animator.isWorkingTool()) {
            if (entity != null) STATES.remove(entity.getUUID());
            return 0.0F;
        }

        // The counter counts calls, not ticks, and serves as a cheap recency stamp for pruning.
        long access = ++accessCounter;
        UUID id = entity.getUUID();
        int sequence = animator.getWorkAnimationSequence();
        WorkToolAnimator.ToolKind kind = animator.getToolKind();
        State current = STATES.get(id);
        if (current == null || current.sequence != sequence || current.kind != kind
                || ageInTicks + 0.5F < current.startAge) {
            current = new State(sequence, kind, ageInTicks, access);
            STATES.put(id, current);
        } else {
            current.lastAccess = access;
        }

        // Occasionally prune entries that have not been accessed for a while.
        if (STATES.size() > 2_048 && (access & 0xFF) == 0L) {
            long cutoff = access - 10_000L;
            STATES.entrySet().removeIf(entry -> entry.getValue().lastAccess < cutoff);
        }
        float elapsed = ageInTicks - current.startAge;
        // Clamped so an age up to 0.5 ticks behind the start, tolerated above, never gives a
        // negative time.
        return Math.max(0.0F, elapsed);
    }

    private static final class State {
        private final int sequence;
        private final WorkToolAnimator.ToolKind kind;
        private final float startAge;
        private long lastAccess;

        private State(int sequence, WorkToolAnimator.ToolKind kind, float startAge, long lastAccess) {
            this.sequence = sequence;
            this.kind = kind;
            this.startAge = startAge;
            this.lastAccess = lastAccess;
        }
    }
}
