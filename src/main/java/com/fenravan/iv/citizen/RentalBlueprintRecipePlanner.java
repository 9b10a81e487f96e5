/*
 * Expands direct demand into total demand that includes the ingredients of each recipe needed to
 * craft what is not already available, and returns the demand, the recipes in dependency order,
 * the short items with no recipe and a failure kind. expand filters the direct demand into a base
 * map and then repeats passes. Each pass resolves recipes for items that have newly become short,
 * orders all chosen recipes so that producers come before consumers, and rebuilds demand from the
 * base plus the ingredients those recipes need for the previous pass's demand. The loop ends when
 * a pass reproduces its input. On failure only the base is returned, with no recipes.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Expands a shopping list of craftable items into the full demand including recipe ingredients.
 * Each pass recomputes demand from the caller's direct demand until a pass is stable. Cycles,
 * invalid recipes and work above the caps fail.
 */
final class RentalBlueprintRecipePlanner {

    /**
     * Caps the number of distinct items in direct demand, in each pass's demand and in one
     * recipe's ingredients.
     */
    static final int MAX_ITEMS = 128;
    /**
     * Caps the number of rebuild passes before expand fails with LIMIT; a deeper level of
     * ingredients is only discovered in the pass after its consumer's recipe is chosen.
     */
    static final int MAX_PASSES = 16;
    /**
     * Upper bound for any single item's count, checked in long before values are narrowed to int.
     */
    static final int MAX_DEMAND = 4_096;

    enum Failure { NONE, LIMIT, INVALID_RECIPE, CYCLE }

    /**
     * On failure, demand is the filtered direct demand and recipes is empty; complete() ignores
     * unresolved, so a plan can be complete while some short items had no recipe.
     */
    record Plan<T>(Map<T, Integer> demand,
                   List<RentalRecipeDemandPlanner.Recipe<T>> recipes,
                   Set<T> unresolved,
                   Failure failure) {
        boolean complete() { return failure == Failure.NONE; }
    }

    private RentalBlueprintRecipePlanner() {}

    static <T> Plan<T> expand(Map<T, Integer> directDemand,
                              Map<T, Integer> available,
                              Predicate<T> terminal,
                              Function<T, RentalRecipeDemandPlanner.Recipe<T>> resolver) {
        Objects.requireNonNull(directDemand);
        Objects.requireNonNull(available);
        Objects.requireNonNull(terminal);
        Objects.requireNonNull(resolver);
        // Rejects oversized input before filtering, so entries that filtering would drop still
        // count toward the cap.
        if (directDemand.size() > MAX_ITEMS) return failed(Map.of(), Set.of(), Failure.LIMIT);
        Map<T, Integer> base = new LinkedHashMap<>();
        for (Map.Entry<T, Integer> entry : directDemand.entrySet()) {
            // Null keys, null counts and counts of zero or less are dropped rather than rejected.
            if (entry.getKey() == null || entry.getValue() == null || entry.getValue() <= 0) continue;
            base.put(entry.getKey(), entry.getValue());
        }
        if (base.values().stream().anyMatch(value -> value > MAX_DEMAND)) {
            return failed(base, Set.of(), Failure.LIMIT);
        }

        Map<T, Integer> demand = new LinkedHashMap<>(base);
        Map<T, RentalRecipeDemandPlanner.Recipe<T>> chosen = new LinkedHashMap<>();
        Set<T> inspected = new HashSet<>();
        Set<T> unresolved = new LinkedHashSet<>();

        for (int pass = 0; pass < MAX_PASSES; pass++) {
            // inspected.add runs only after the shortage check, so an item covered by stock in one
            // pass is inspected again if its demand grows later; once inspected, its recipe is
            // never requested again.
            for (Map.Entry<T, Integer> entry : demand.entrySet()) {
                T item = entry.getKey();
                if (missing(entry.getValue(), available.get(item)) == 0L
                        || !inspected.add(item) || terminal.test(item)) continue;
                RentalRecipeDemandPlanner.Recipe<T> recipe = resolver.apply(item);
                // A null recipe marks the item unresolved; it stays in demand as a raw need and
                // the plan can still finish.
                if (recipe == null) {
                    unresolved.add(item);
                    continue;
                }
                if (!validRecipe(item, recipe)) {
                    return failed(base, unresolved, Failure.INVALID_RECIPE);
                }
                // Stores a copy whose output is the item itself and whose ingredients are an
                // unmodifiable snapshot, so later changes to the resolver's recipe object do not
                // reach the plan.
                chosen.put(item, new RentalRecipeDemandPlanner.Recipe<>(item, recipe.outputCount(),
                        Collections.unmodifiableMap(new LinkedHashMap<>(recipe.ingredients()))));
            }
            // The order is rebuilt every pass because chosen may have grown; a cycle among the
            // chosen recipes fails the whole plan.
            List<RentalRecipeDemandPlanner.Recipe<T>> ordered = topologicalOrder(chosen);
            if (ordered == null) return failed(base, unresolved, Failure.CYCLE);

            Map<T, Integer> next = new LinkedHashMap<>(base);
            for (RentalRecipeDemandPlanner.Recipe<T> recipe : ordered) {
                // Reads the previous pass's demand, not next, so the order of recipes does not
                // change this pass's totals.
                long missingOutput = missing(demand.getOrDefault(recipe.output(), 0),
                        available.get(recipe.output()));
                // Ceiling division: demand 5, 1 available and 4 made per craft give missing 4 and
                // crafts (4 + 3) / 4 = 1.
                long crafts = (missingOutput + recipe.outputCount() - 1L) / recipe.outputCount();
                if (crafts == 0L) continue;
                for (Map.Entry<T, Integer> ingredient : recipe.ingredients().entrySet()) {
                    T item = ingredient.getKey();
                    // New ingredient keys are refused once next already holds MAX_ITEMS items.
                    if (!next.containsKey(item) && next.size() >= MAX_ITEMS) {
                        return failed(base, unresolved, Failure.LIMIT);
                    }
                    long total = next.getOrDefault(item, 0) + crafts * ingredient.getValue();
                    // Checking the long total first means the cast below cannot overflow.
                    if (total > MAX_DEMAND) return failed(base, unresolved, Failure.LIMIT);
                    next.put(item, (int) total);
                }
            }
            // A pass that reproduces its input is a fixed point; only then are the ordered recipes
            // returned.
            if (next.equals(demand)) return snapshot(next, ordered, unresolved, Failure.NONE);
            demand = next;
        }
        return failed(base, unresolved, Failure.LIMIT);
    }

    private static long missing(int demand, Integer available) {
        // Null or negative availability counts as zero: demand 5 with available -3 is short 5, and
        // with available 7 it is short 0.
        return Math.max(0L, (long) demand - (available == null ? 0L : Math.max(0L, (long) available)));
    }

    private static <T> boolean validRecipe(T expected, RentalRecipeDemandPlanner.Recipe<T> recipe) {
        // The recipe must produce the item it was resolved for, at least one per craft, from
        // between one and MAX_ITEMS ingredients.
        if (!Objects.equals(expected, recipe.output()) || recipe.outputCount() <= 0
                || recipe.ingredients() == null || recipe.ingredients().isEmpty()
                || recipe.ingredients().size() > MAX_ITEMS) return false;
        for (Map.Entry<T, Integer> ingredient : recipe.ingredients().entrySet()) {
            if (ingredient.getKey() == null || ingredient.getValue() == null
                    || ingredient.getValue() <= 0) return false;
        }
        return true;
    }

    private static <T> List<RentalRecipeDemandPlanner.Recipe<T>> topologicalOrder(
            Map<T, RentalRecipeDemandPlanner.Recipe<T>> recipes) {
        // Depth-first post-order appends a recipe only after the recipes of its ingredients, so
        // producers precede consumers; returns null as soon as a cycle is found.
        List<RentalRecipeDemandPlanner.Recipe<T>> ordered = new ArrayList<>();
        Set<T> visiting = new HashSet<>();
        Set<T> finished = new HashSet<>();
        for (T output : recipes.keySet()) {
            if (!visit(output, recipes, visiting, finished, ordered)) return null;
        }
        return ordered;
    }

    private static <T> boolean visit(T output,
                                     Map<T, RentalRecipeDemandPlanner.Recipe<T>> recipes,
                                     Set<T> visiting,
                                     Set<T> finished,
                                     List<RentalRecipeDemandPlanner.Recipe<T>> ordered) {
        if (finished.contains(output)) return true;
        // Reaching an output that is still on the current depth-first path means a cycle.
        if (!visiting.add(output)) return false;
        RentalRecipeDemandPlanner.Recipe<T> recipe = recipes.get(output);
        // Ingredients with no chosen recipe are leaves and are not followed.
        for (T ingredient : recipe.ingredients().keySet()) {
            if (recipes.containsKey(ingredient) && !visit(ingredient, recipes, visiting, finished, ordered)) {
                return false;
            }
        }
        visiting.remove(output);
        finished.add(output);
        ordered.add(recipe);
        return true;
    }

    private static <T> Plan<T> failed(Map<T, Integer> base, Set<T> unresolved, Failure failure) {
        return snapshot(base, List.of(), unresolved, failure);
    }

    private static <T> Plan<T> snapshot(Map<T, Integer> demand,
                                         List<RentalRecipeDemandPlanner.Recipe<T>> recipes,
                                         Set<T> unresolved,
                                         Failure failure) {
        return new Plan<>(Collections.unmodifiableMap(new LinkedHashMap<>(demand)),
                List.copyOf(recipes),
                Collections.unmodifiableSet(new LinkedHashSet<>(unresolved)),
                failure);
    }
}
