package com.fenravan.iv.citizen;

import java.util.function.IntPredicate;

/**
 * Tracks whether a worker climbing a shaft is still making progress, and
 * provides small checks used around the shaft exit.
 */
final class RentalShaftExitProgress {
	private boolean initialized;
	private long lastSampleTick;
	private long lastProgressTick;
	private int columnX;
	private int columnZ;
	private double highestY;
	private double nearestColumnDistanceSq;

	/**
	 * Returns how many ticks have passed without progress. Progress is a
	 * new height more than 0.25 above the best so far, or getting closer to
	 * the target column without dropping more than 0.5 below that height.
	 * A new target column or a tick going backwards starts a new baseline.
	 */
	int observe(
		long tick,
		double x,
		double y,
		double z,
		int targetX,
		int targetZ
	) {
		double dx = x - (targetX + 0.5D);
		double dz = z - (targetZ + 0.5D);
		double distanceSq = dx * dx + dz * dz;
		// A backwards tick, first sample or new target column resets both the height and distance
		// baselines to this sample.
		if (!this.initialized
			|| tick < this.lastSampleTick
			|| this.columnX != targetX
			|| this.columnZ != targetZ) {
			this.initialized = true;
			this.lastProgressTick = tick;
			this.columnX = targetX;
			this.columnZ = targetZ;
			this.highestY = y;
			this.nearestColumnDistanceSq = distanceSq;
		} else if (tick != this.lastSampleTick
			&& (y > this.highestY + 0.25D
				|| distanceSq < this.nearestColumnDistanceSq - 0.25D
					&& y >= this.highestY - 0.5D)) {
			this.lastProgressTick = tick;
			this.highestY = Math.max(this.highestY, y);
			this.nearestColumnDistanceSq = Math.min(
				this.nearestColumnDistanceSq,
				distanceSq
			);
		}
		this.lastSampleTick = tick;
		// Clamped to int; after a long stall, e.g. 3,000,000,000 ticks, this returns
		// Integer.MAX_VALUE.
		return (int) Math.min(
			Integer.MAX_VALUE,
			Math.max(0L, tick - this.lastProgressTick)
		);
	}

	/** Drops the baseline; the next sample starts a new one. */
	void reset() {
		this.initialized = false;
	}

	/**
	 * True when nothing climbable or solid is found from tileY down to
	 * maxDrop blocks below it, or when a block on the way is not loaded.
	 */
	static boolean isFallingSidestep(
		int tileY,
		int maxDrop,
		IntPredicate loadedAtY,
		IntPredicate climbableAtY,
		IntPredicate solidAtY
	) {
		// Checks maxDrop + 1 heights; a negative maxDrop still checks tileY. An unloaded height
		// counts as a fall.
		for (int drop = 0; drop <= Math.max(0, maxDrop); drop++) {
			int y = tileY - drop;
			if (!loadedAtY.test(y))
				return true;
			if (climbableAtY.test(y)
				|| solidAtY.test(y))
				return false;
		}
		return true;
	}

	/**
	 * True on verified safe ground off the shaft column, at most one block
	 * below the shaft start.
	 */
	static boolean isSafeShaftLipExit(
		int shaftStartY,
		int currentBlockY,
		boolean onVerifiedSafeOffColumnGround
	) {
		return onVerifiedSafeOffColumnGround
			&& (long) currentBlockY >= (long) shaftStartY - 1L;
	}

	/**
	 * Height used while moving between two points: the higher of both.
	 */
	static double transitHeight(double fromY, double toY) {
		return Math.max(fromY, toY);
	}

	/**
	 * True for finite coordinates at most 1.5 blocks apart on each
	 * horizontal axis and at most 1.01 blocks apart vertically.
	 */
	static boolean isWithinLocalStep(
		double fromX,
		double fromY,
		double fromZ,
		double x,
		double y,
		double z
	) {
		return Double.isFinite(fromX)
			&& Double.isFinite(fromY)
			&& Double.isFinite(fromZ)
			&& Double.isFinite(x)
			&& Double.isFinite(y)
			&& Double.isFinite(z)
			&& Math.abs(x - fromX) <= 1.5D
			&& Math.abs(y - fromY) <= 1.01D
			&& Math.abs(z - fromZ) <= 1.5D;
	}

	/**
	 * Each log gives four planks and every two planks give four sticks;
	 * one ladder batch needs seven sticks.
	 */
	static boolean canCraftOneLadderBatch(
		int sticks,
		int planks,
		int logs
	) {
		// Planks from logs are pooled with loose planks before halving, and odd leftovers are
		// dropped: 1 plank and 1 log give 5 planks, 2 pairs, 8 sticks. Negative counts are treated
		// as zero.
		return (long) Math.max(0, sticks)
			+ ((long) Math.max(0, planks) + 4L * Math.max(0, logs))
				/ 2L
				* 4L >= 7L;
	}
}
