package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.prison.PrisonLayout;

import net.minecraft.core.BlockPos;

/**
 * The prison blueprint. Thin facade over the shared {@link SecurePrisonBlueprint}
 * and {@link PrisonLayout}.
 */
public final class PrisonBlueprint {

    private PrisonBlueprint() {}

    /**
     * Returns the level-1 prison blueprint.
     */
    public static BuildBlueprint createPrison(BlockPos anchor) {
        return createPrison(anchor, 1);
    }

    /** Returns the prison of the given level, anchored at {@code anchor}. */
    public static BuildBlueprint createPrison(BlockPos anchor, int level) {
        // Always builds the non-secure layout variant, with the flag set to false in both places.
        return SecurePrisonBlueprint.build(anchor, PrisonLayout.of(false, level), false);
    }

    /** The dimensions of the prison at {@code level}. */
    public static int[] getStructureDimensions(int level) {
        return PrisonLayout.of(false, level).dimensions();
    }

    /** Marker cell relative to the anchor. */
    public static int[] getMarkerOffset(int level) {
        return PrisonLayout.of(false, level).marker();
    }

    /**
     * Width in blocks of the surveillance annex; the same at every level.
     */
    static int survAnnexWidth(int level) {
        return 8;
    }
}
