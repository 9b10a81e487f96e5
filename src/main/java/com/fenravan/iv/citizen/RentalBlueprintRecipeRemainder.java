/*
 * Recomputes how many of each dynamic output are still needed by pushing demand down from the
 * recipes that consume it. An output's need is its direct demand plus, for each recipe that uses
 * it, the crafts that recipe's output still lacks times the amount used per craft. currentDemands
 * first builds a fallback of the larger of direct and planned for each output, then validates and
 * deduplicates the recipes, then resolves each dynamic output recursively with memoisation. Any
 * problem found along the way unwinds through UnresolvedDemand, and the fallback is returned
 * instead.
 */
package com.fenravan.iv.citizen;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the current craft demand of dynamic outputs from their direct demand plus what
 * their consuming recipes still need, given the available items. Invalid or conflicting
 * recipes, dependency cycles, chains deeper than sixteen steps and demands above 4,096 fall
 * back to the larger of direct and planned demand per item.
 */
final class RentalBlueprintRecipeRemainder {

    private RentalBlueprintRecipeRemainder() {}

    static <T> Map<T, Integer> currentDemands(Map<T, Integer> direct,
                                              Map<T, Integer> planned,
                                              Map<T, Integer> available,
                                              List<RentalRecipeDemandPlanner.Recipe<T>> recipes,
                                              Set<T> dynamicOutputs) {
        Map<T, Integer> fallback = new LinkedHashMap<>();
        for (T output : dynamicOutputs) {
            // The fallback holds at most MAX_ITEMS outputs, taken in the iteration order of
            // dynamicOutputs.
            if (fallback.size() >= RentalBlueprintRecipePlanner.MAX_ITEMS) break;
            fallback.put(output, baseline(output, direct, planned));
        }
        if (dynamicOutputs.size() > RentalBlueprintRecipePlanner.MAX_ITEMS
                || recipes.size() > RentalBlueprintRecipePlanner.MAX_ITEMS) {
            return Map.copyOf(fallback);
        }
        Map<T, RentalRecipeDemandPlanner.Recipe<T>> unique = new LinkedHashMap<>();
        for (RentalRecipeDemandPlanner.Recipe<T> recipe : recipes) {
            if (recipe == null || recipe.output() == null || recipe.outputCount() <= 0
                    || recipe.ingredients() == null || recipe.ingredients().isEmpty()
                    || recipe.ingredients().size() > RentalBlueprintRecipePlanner.MAX_ITEMS
                    || recipe.ingredients().entrySet().stream().anyMatch(entry ->
                    entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0)) {
                return Map.copyOf(fallback);
            }
            // Identical duplicate recipes collapse to one; two different recipes for the same
            // output return the fallback.
            RentalRecipeDemandPlanner.Recipe<T> previous = unique.putIfAbsent(recipe.output(), recipe);
            if (previous != null && !previous.equals(recipe)) return Map.copyOf(fallback);
        }

        Map<T, Integer> current = new HashMap<>();
        Map<T, Integer> chainLengths = new HashMap<>();
        try {
            for (T output : dynamicOutputs) {
                // Each top-level call gets a fresh visiting set, while current and chainLengths
                // are shared so later outputs reuse results already computed.
                resolve(output, direct, planned, available, unique, dynamicOutputs, current,
                        chainLengths, new HashSet<>(), 0);
            }
            // Only dynamic outputs are stored in current, so other items never appear in the
            // result.
            return Collections.unmodifiableMap(new LinkedHashMap<>(current));
        } catch (UnresolvedDemand ex) {
            return Map.copyOf(fallback);
        }
    }

    private static <T> int resolve(T output,
                                    Map<T, Integer> direct,
                                    Map<T, Integer> planned,
                                    Map<T, Integer> available,
                                    Map<T, RentalRecipeDemandPlanner.Recipe<T>> recipes,
                                    Set<T> dynamicOutputs,
                                    Map<T, Integer> current,
                                    Map<T, Integer> chainLengths,
                                    Set<T> visiting,
                                    int depth) {
        // Outputs that are not dynamic are not expanded or memoised; a consumer of that kind
        // contributes its fallback value as its target.
        if (!dynamicOutputs.contains(output)) return baseline(output, direct, planned);
        if (current.containsKey(output)) {
            // A memoised output still counts toward the chain limit: its stored chain length plus
            // the current depth must stay within MAX_PASSES.
            if (depth + chainLengths.get(output) > RentalBlueprintRecipePlanner.MAX_PASSES) {
                throw new UnresolvedDemand();
            }
            return current.get(output);
        }
        // An output already on the recursion path is a cycle.
        if (depth >= RentalBlueprintRecipePlanner.MAX_PASSES || !visiting.add(output)) {
            throw new UnresolvedDemand();
        }
        long demand = positive(direct.get(output));
        int longestChain = 1;
        for (RentalRecipeDemandPlanner.Recipe<T> consumer : recipes.values()) {
            int perCraft = positive(consumer.ingredients().get(output));
            if (perCraft == 0) continue;
            // The consumer's own current demand, resolved one level deeper.
            int target = resolve(consumer.output(), direct, planned, available, recipes,
                    dynamicOutputs, current, chainLengths, visiting, depth + 1);
            // Chain length counts this output plus the longest chain of consumers above it; a
            // consumer that is not dynamic has no entry and adds only the one step.
            longestChain = Math.max(longestChain,
                    1 + chainLengths.getOrDefault(consumer.output(), 0));
            if (depth + longestChain > RentalBlueprintRecipePlanner.MAX_PASSES) {
                throw new UnresolvedDemand();
            }
            long missing = Math.max(0L, (long) target - positive(available.get(consumer.output())));
            // Example: a consumer that uses 3 of this output per craft, makes 2, has target 5 and
            // 1 available is missing 4, so it needs 2 crafts; adding 6 to a direct demand of 2
            // gives 8.
            long crafts = (missing + consumer.outputCount() - 1L) / consumer.outputCount();
            demand += crafts * perCraft;
            if (demand > RentalBlueprintRecipePlanner.MAX_DEMAND) {
                throw new UnresolvedDemand();
            }
        }
        // Also catches a direct demand above MAX_DEMAND when no recipe consumes the output.
        if (demand > RentalBlueprintRecipePlanner.MAX_DEMAND) throw new UnresolvedDemand();
        visiting.remove(output);
        chainLengths.put(output, longestChain);
        current.put(output, (int) demand);
        return (int) demand;
    }

    private static <T> int baseline(T output, Map<T, Integer> direct, Map<T, Integer> planned) {
        // Fallback value: the larger of direct and planned, each clamped to zero or more.
        return Math.max(positive(direct.get(output)), positive(planned.get(output)));
    }

    private static int positive(Integer count) {
        return count == null ? 0 : Math.max(0, count);
    }

    /**
     * Unchecked signal that unwinds the recursion back to the fallback in currentDemands.
     */
    private static final class UnresolvedDemand extends RuntimeException {}
}
