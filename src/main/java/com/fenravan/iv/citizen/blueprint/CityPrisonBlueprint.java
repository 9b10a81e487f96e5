package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.prison.PrisonLayout;

import net.minecraft.core.BlockPos;

/**
 * City prison blueprint, built through {@link SecurePrisonBlueprint}
 * with the city variant of {@link PrisonLayout}.
 *
 * <p>Dimensions + marker offset read from
 * {@link PrisonLayout#of(boolean,int)} so the placement code
 * agrees with the build code about where the structure is and
 * where the marker sits.
 */
public final class CityPrisonBlueprint {

	private CityPrisonBlueprint() {}

	public static BuildBlueprint createCityPrison(BlockPos anchor) {
		return createCityPrison(anchor, 1);
	}

	public static BuildBlueprint createCityPrison(BlockPos anchor, int level) {
		// Build, dimensions and marker all read PrisonLayout.of(true, level), so placement and
		// construction use one layout for the same level.
		return SecurePrisonBlueprint.build(anchor, PrisonLayout.of(true, level), false);
	}

	public static int[] getStructureDimensions(int level) {
		return PrisonLayout.of(true, level).dimensions();
	}

	public static int[] getMarkerOffset(int level) {
		return PrisonLayout.of(true, level).marker();
	}

	/** Annex width; the same at every level. */
	static int survAnnexWidth(int level) {
		// The level argument is ignored.
		return 8;
	}
}
