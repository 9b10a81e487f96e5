package com.fenravan.iv.skeleton.config;

import java.util.LinkedHashSet;
import java.util.Set;

/** LumberjackConfig: define allowed tree block tags. */
public class LumberjackConfig {
    /**
     * Insertion order is kept, so the two default tags come first in iteration.
     */
    public final Set<String> treeBlockTags = new LinkedHashSet<>();
    {
        treeBlockTags.add("#minecraft:logs"); // default tag approach
        treeBlockTags.add("#minecraft:logs_that_burn");
    }
}
