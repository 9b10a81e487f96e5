/*
 * Simulates adding incoming stacks to a container in order, without changing either input list,
 * through a StackOps adapter for the stack type. simulate copies the occupied slots. For each
 * incoming stack it tops up matching partial stacks before using empty slots. It returns a Plan
 * whose fits flag and slot list give the outcome; any failure gives fits=false with an empty list.
 */
package com.fenravan.iv.world.drill;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Pure-Java ordered cargo planner. The returned slots are copies made through {@link StackOps}.
 */
public final class CargoFit {

    private CargoFit() {}

    /**
     * Adapter the planner uses for every read and copy, so it never assumes how a stack type
     * stores its count or kind.
     */
    public interface StackOps<T> {
        boolean isEmpty(T stack);

        int count(T stack);

        int maxCount(T stack);

        boolean sameKind(T first, T second);

        T copy(T stack);

        T copyWithCount(T stack, int count);

        T empty();
    }

    /**
     * The slot list is copied and wrapped read-only, so a plan cannot be altered through its list
     * after it is built.
     */
    public static final class Plan<T> {
        private final boolean fits;
        private final List<T> finalSlots;

        private Plan(boolean fits, List<T> finalSlots) {
            this.fits = fits;
            this.finalSlots = Collections.unmodifiableList(new ArrayList<>(finalSlots));
        }

        public boolean fits() {
            return fits;
        }

        public List<T> finalSlots() {
            return finalSlots;
        }
    }

    /**
     * Fills compatible partial stacks first, then empty slots. Incoming stacks are never mutated.
     */
    public static <T> Plan<T> simulate(List<? extends T> occupiedSlots,
                                       List<? extends T> incoming,
                                       int containerStackLimit,
                                       StackOps<T> ops) {
        Objects.requireNonNull(occupiedSlots, "occupiedSlots");
        Objects.requireNonNull(incoming, "incoming");
        Objects.requireNonNull(ops, "ops");
        if (containerStackLimit <= 0) throw new IllegalArgumentException("containerStackLimit must be positive");

        // Empty occupied slots become ops.empty(). A slot already over its legal limit makes the
        // plan fail before anything is placed, for example 20 items where maxCount is 16 and the
        // container allows 64.
        List<T> slots = new ArrayList<>(occupiedSlots.size());
        for (T stack : occupiedSlots) {
            Objects.requireNonNull(stack, "occupied slot");
            if (ops.isEmpty(stack)) {
                slots.add(ops.empty());
                continue;
            }
            int legalLimit = Math.min(containerStackLimit, Math.max(0, ops.maxCount(stack)));
            if (ops.count(stack) < 0 || ops.count(stack) > legalLimit) return new Plan<>(false, List.of());
            slots.add(ops.copy(stack));
        }

        for (T offered : incoming) {
            Objects.requireNonNull(offered, "incoming stack");
            // Empty stacks and negative counts place nothing.
            int remaining = ops.isEmpty(offered) ? 0 : Math.max(0, ops.count(offered));
            if (remaining == 0) continue;

            // Partial stacks of the same kind fill in slot order; a slot holding 60 with limit 64
            // takes 4 of 10 offered, leaving 6.
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                T existing = slots.get(slot);
                if (ops.isEmpty(existing) || !ops.sameKind(existing, offered)) continue;
                int limit = Math.min(containerStackLimit, Math.max(0, ops.maxCount(existing)));
                int moved = Math.min(remaining, Math.max(0, limit - ops.count(existing)));
                if (moved > 0) {
                    slots.set(slot, ops.copyWithCount(existing, ops.count(existing) + moved));
                    remaining -= moved;
                }
            }
            // What remains goes into empty slots, each capped by the offered stack's limit; 150
            // items with limit 64 fill 64, 64 and 22.
            for (int slot = 0; slot < slots.size() && remaining > 0; slot++) {
                if (!ops.isEmpty(slots.get(slot))) continue;
                int limit = Math.min(containerStackLimit, Math.max(0, ops.maxCount(offered)));
                // A zero limit means this stack cannot take an empty slot at all, so any remainder
                // leads to failure below.
                if (limit == 0) break;
                int moved = Math.min(remaining, limit);
                slots.set(slot, ops.copyWithCount(offered, moved));
                remaining -= moved;
            }
            // One incoming stack that does not fit fails the whole plan, and placements of earlier
            // stacks are discarded with it.
            if (remaining > 0) return new Plan<>(false, List.of());
        }
        return new Plan<>(true, slots);
    }
}
