/*
 * Expands item demands through crafting recipes into a full demand map, for any item type T. Both
 * entry points repeat a pass over the recipes until the map stops changing or MAX_PASSES runs out,
 * and Plan.converged reports whether that fixed point was reached. reconcile takes the larger of
 * the floor demand and each ingredient need and caps quietly. remaining adds ingredient needs on
 * top of the root demands and returns an unconverged plan on malformed input or any exceeded
 * limit.
 */
package com.fenravan.iv.citizen;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RentalRecipeDemandPlanner {
    /**
     * Caps on distinct items, passes and per-item quantity; they stop cyclic or oversized recipe
     * sets from growing without end.
     */
    static final int MAX_ITEMS = 128;
    static final int MAX_PASSES = 16;
    static final int MAX_DEMAND = 4096;

    /**
     * Each craft produces outputCount items from the given ingredient amounts.
     */
    public record Recipe<T>(T output, int outputCount, Map<T, Integer> ingredients) {}
    public record Plan<T>(Map<T, Integer> demand, boolean converged) {}

    private RentalRecipeDemandPlanner() {}

    public static <T> Plan<T> reconcile(
            Map<T, Integer> initial, List<Recipe<T>> recipes, Map<T, Integer> available) {
        // Initial demands are clamped to 0..MAX_DEMAND, and entries beyond MAX_ITEMS are dropped.
        Map<T, Integer> floor = new LinkedHashMap<>();
        for (Map.Entry<T, Integer> entry : initial.entrySet()) {
            if (floor.size() >= MAX_ITEMS) break;
            if (entry.getKey() != null) floor.put(entry.getKey(), bounded(entry.getValue()));
        }
        // Only the first recipe per output is kept. Recipes with a non-positive output count are
        // skipped, which also keeps the division below safe from zero.
        Map<T, Recipe<T>> unique = new LinkedHashMap<>();
        for (Recipe<T> recipe : recipes) {
            if (unique.size() >= MAX_ITEMS) break;
            if (recipe.output() != null && recipe.outputCount() > 0) {
                unique.putIfAbsent(recipe.output(), recipe);
            }
        }

        // Iterate until the demand map stops changing or the pass limit is hit.
        Map<T, Integer> demand = new LinkedHashMap<>(floor);
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            Map<T, Integer> contributions = new LinkedHashMap<>();
            for (Recipe<T> recipe : unique.values()) {
                // Ceiling division of the shortfall: with 5 wanted, 1 available and 4 per craft,
                // missing is 4 and crafts is 1; a shortfall of 6 would need 2 crafts.
                int missing = Math.max(0, demand.getOrDefault(recipe.output(), 0)
                        - Math.max(0, available.getOrDefault(recipe.output(), 0)));
                long crafts =
                        ((long) missing + recipe.outputCount() - 1L) / recipe.outputCount();
                if (crafts == 0L) continue;
                int inspected = 0;
                for (Map.Entry<T, Integer> ingredient : recipe.ingredients().entrySet()) {
                    if (++inspected > MAX_ITEMS) break;
                    if (ingredient.getKey() == null || ingredient.getValue() <= 0) continue;
                    if (contributions.size() >= MAX_ITEMS
                            && !contributions.containsKey(ingredient.getKey())) continue;
                    // Multiplying in long before the cap keeps crafts times amount from
                    // overflowing int.
                    int count = (int) Math.min((long) MAX_DEMAND, crafts * ingredient.getValue());
                    contributions.merge(ingredient.getKey(), count,
                            (a, b) -> Math.min(MAX_DEMAND, a + b));
                }
            }
            Map<T, Integer> next = new LinkedHashMap<>(floor);
            for (Map.Entry<T, Integer> entry : contributions.entrySet()) {
                if (next.size() < MAX_ITEMS || next.containsKey(entry.getKey())) {
                    // Ingredient needs take the max with the floor instead of adding to it, so a
                    // root that is also an ingredient is not counted twice.
                    next.merge(entry.getKey(), entry.getValue(), Math::max);
                }
            }
            if (next.equals(demand)) return new Plan<>(Map.copyOf(next), true);
            demand = next;
        }
        return new Plan<>(Map.copyOf(demand), false);
    }

    public static <T> Plan<T> remaining(
            Map<T, Integer> roots, List<Recipe<T>> recipes, Map<T, Integer> available) {
        // Roots with null or non-positive amounts are skipped. Reaching MAX_ITEMS before the next
        // entry ends the call with what was collected, unconverged.
        Map<T, Integer> direct = new LinkedHashMap<>();
        for (Map.Entry<T, Integer> entry : roots.entrySet()) {
            if (direct.size() >= MAX_ITEMS) return new Plan<>(Map.copyOf(direct), false);
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) {
                continue;
            }
            direct.put(entry.getKey(), bounded(entry.getValue()));
        }
        Map<T, Recipe<T>> unique = new LinkedHashMap<>();
        for (Recipe<T> recipe : recipes) {
            // A malformed recipe or too many distinct outputs aborts before any iteration.
            if (recipe == null || recipe.output() == null || recipe.outputCount() <= 0
                    || recipe.ingredients() == null || recipe.ingredients().size() > MAX_ITEMS) {
                return new Plan<>(Map.copyOf(direct), false);
            }
            if (unique.size() >= MAX_ITEMS && !unique.containsKey(recipe.output())) {
                return new Plan<>(Map.copyOf(direct), false);
            }
            unique.putIfAbsent(recipe.output(), recipe);
        }

        // Any malformed ingredient or limit overflow aborts with a non-converged plan.
        Map<T, Integer> demand = new LinkedHashMap<>(direct);
        for (int pass = 0; pass < MAX_PASSES; pass++) {
            // Each pass rebuilds from the roots and adds to them, so a root that is also an
            // ingredient accumulates both. e.g. root bread 3, with one bread made from 3 wheat,
            // gives wheat 9 on the first pass and converges on the second.
            Map<T, Integer> next = new LinkedHashMap<>(direct);
            for (Recipe<T> recipe : unique.values()) {
                long missing = Math.max(0L, (long) demand.getOrDefault(recipe.output(), 0)
                        - Math.max(0, available.getOrDefault(recipe.output(), 0)));
                long batches =
                        (missing + recipe.outputCount() - 1L) / recipe.outputCount();
                if (batches == 0L) continue;
                for (Map.Entry<T, Integer> ingredient : recipe.ingredients().entrySet()) {
                    if (ingredient.getKey() == null || ingredient.getValue() == null
                            || ingredient.getValue() <= 0) {
                        return new Plan<>(Map.copyOf(demand), false);
                    }
                    if (next.size() >= MAX_ITEMS && !next.containsKey(ingredient.getKey())) {
                        return new Plan<>(Map.copyOf(demand), false);
                    }
                    long contribution = batches * ingredient.getValue();
                    long sum = (long) next.getOrDefault(ingredient.getKey(), 0) + contribution;
                    // Going over MAX_DEMAND returns the previous pass's map marked unconverged
                    // instead of clamping.
                    if (sum > MAX_DEMAND) return new Plan<>(Map.copyOf(demand), false);
                    next.put(ingredient.getKey(), (int) sum);
                }
            }
            if (next.equals(demand)) return new Plan<>(Map.copyOf(next), true);
            demand = next;
        }
        return new Plan<>(Map.copyOf(demand), false);
    }

    private static int bounded(int value) {
        return Math.max(0, Math.min(MAX_DEMAND, value));
    }
}
