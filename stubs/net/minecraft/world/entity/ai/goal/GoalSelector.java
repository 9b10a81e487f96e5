// Stand-in for Minecraft's GoalSelector: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            w.stop();
            return true;
        });
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }
    public Stream<WrappedGoal> getRunningGoals() { return availableGoals.stream().filter(WrappedGoal::isRunning); }

    public void tick() {
        List<WrappedGoal> goals = new ArrayList<>(availableGoals);
        // Goals are checked here in priority order, while Minecraft walks them in the order they
        // were added.
        goals.sort(Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : goals) {
            if (w.isRunning() && (!w.canContinueToUse() || blocked(w))) w.stop();
        }
        for (WrappedGoal w : goals) {
            if (w.isRunning() || blocked(w) || !w.canUse()) continue;
            boolean free = true;
            for (WrappedGoal other : goals) {
                if (other != w && other.isRunning() && overlaps(w, other) && !other.canBeReplacedBy(w)) free = false;
            }
            if (!free) continue;
            for (WrappedGoal other : goals) {
                if (other != w && other.isRunning() && overlaps(w, other)) other.stop();
            }
            w.start();
        }
        // With that order a lower-priority goal that can run is never started and then stopped
        // within the same tick, as can happen in Minecraft.
        tickRunningGoals(true);
    }

    public void tickRunningGoals(boolean tickAll) {
        for (WrappedGoal w : new ArrayList<>(availableGoals)) {
            if (w.isRunning() && (tickAll || w.requiresUpdateEveryTick())) w.tick();
        }
    }

    private boolean blocked(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) if (disabledFlags.contains(f)) return true;
        return false;
    }

    private static boolean overlaps(WrappedGoal a, WrappedGoal b) {
        for (Goal.Flag f : a.getFlags()) if (b.getFlags().contains(f)) return true;
        return false;
    }

    public void disableControlFlag(Goal.Flag flag) { disabledFlags.add(flag); }
    public void enableControlFlag(Goal.Flag flag) { disabledFlags.remove(flag); }
}
