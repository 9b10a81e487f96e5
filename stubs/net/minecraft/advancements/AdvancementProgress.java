// Stand-in for Minecraft's AdvancementProgress: only what this mod calls; the game itself is not served here.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Iterable<String> criteriaNames) {
        for (String name : criteriaNames) criteria.put(name, false);
    }

    public boolean grantProgress(String name) {
        return criteria.containsKey(name) && !criteria.put(name, true);
    }

    /**
     * Every criterion is required here, unlike the game, which needs only one per requirement
     * group.
     */
    public boolean isDone() { return !criteria.isEmpty() && !criteria.containsValue(false); }

    public Iterable<String> getRemainingCriteria() {
        List<String> remaining = new ArrayList<>();
        criteria.forEach((name, done) -> {
            if (!done) remaining.add(name);
        });
        return remaining;
    }
}
