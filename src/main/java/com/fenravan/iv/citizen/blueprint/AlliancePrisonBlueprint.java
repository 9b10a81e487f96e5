/*
 * Builds an alliance prison by passing PrisonLayout.of(false, level) to
 * SecurePrisonBlueprint.build with true. The dimensions and marker offset come from the same
 * layout, so they match the built structure for that level.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.prison.PrisonLayout;

import net.minecraft.core.BlockPos;

public final class AlliancePrisonBlueprint {

    private AlliancePrisonBlueprint() {
    }

    public static BuildBlueprint createAlliancePrison(BlockPos anchor) {
        return createAlliancePrison(anchor, 1);
    }

    /**
     * The one-argument overload delegates here with level 1.
     */
    public static BuildBlueprint createAlliancePrison(BlockPos anchor, int level) {
        return SecurePrisonBlueprint.build(anchor, PrisonLayout.of(false, level), true);
    }

    public static int[] getStructureDimensions(int level) {
        return PrisonLayout.of(false, level).dimensions();
    }

    public static int[] getMarkerOffset(int level) {
        return PrisonLayout.of(false, level).marker();
    }

    /** Surveillance annex width; the same for every level. */
    static int survAnnexWidth(int level) {
        // The level argument is ignored.
        return 8;
    }
}
