package com.fenravan.iv.world.drill;

import java.util.Objects;

/**
 * Decides which blocks the drill is permitted to excavate.  Evaluation is
 * strictly ordered: the first terminal denial is returned as the reason code,
 * and only a block passing every check yields {@link Decision#EXCAVATE}.  The
 * caller supplies pre-resolved {@link Facts}.
 */
public final class DrillExcavationPolicy {
    private DrillExcavationPolicy() {}

    /** Reason codes for each possible boring decision. */
    public enum Decision {
        EXCAVATE,
        SKIP_AIR,
        SKIP_LIQUID,
        SKIP_BLOCK_ENTITY,
        SKIP_LOG,
        SKIP_LEAVES,
        SKIP_FALLING_BLOCK,
        SKIP_UNBREAKABLE,
        SKIP_DENY_TAG,
        SKIP_NOT_EXCAVATABLE
    }

    /**
     * Immutable snapshot of the boolean facts about a candidate block;
     * {@link #evaluate} does not consult the block state itself.
     */
    public record Facts(
        boolean air,
        boolean liquid,
        boolean blockEntity,
        boolean log,
        boolean leaves,
        boolean fallingBlock,
        boolean unbreakable,
        boolean denyTagged,
        boolean excavatableTagged
    ) {}

    /**
     * Evaluates the policy for one candidate block.
     * Returns the first terminal denial in priority order, or
     * {@link Decision#EXCAVATE} if all checks pass.
     */
    public static Decision evaluate(final Facts facts) {
        Objects.requireNonNull(facts, "facts");
        // Order matters when several facts hold: an air or liquid cell reports that reason before
        // any tag-based reason.
        if (facts.air()) return Decision.SKIP_AIR;
        if (facts.liquid()) return Decision.SKIP_LIQUID;
        if (facts.blockEntity()) return Decision.SKIP_BLOCK_ENTITY;
        if (facts.log()) return Decision.SKIP_LOG;
        if (facts.leaves()) return Decision.SKIP_LEAVES;
        if (facts.fallingBlock()) return Decision.SKIP_FALLING_BLOCK;
        if (facts.unbreakable()) return Decision.SKIP_UNBREAKABLE;
        if (facts.denyTagged()) return Decision.SKIP_DENY_TAG;
        // Excavation requires an explicit excavatable tag; an untagged block is skipped even when
        // no denial applies.
        if (!facts.excavatableTagged()) return Decision.SKIP_NOT_EXCAVATABLE;
        return Decision.EXCAVATE;
    }
}
