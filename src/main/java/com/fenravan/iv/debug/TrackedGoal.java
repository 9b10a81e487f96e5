package com.fenravan.iv.debug;

import com.fenravan.iv.world.entity.BaseWorkerEntity;

import net.minecraft.world.entity.ai.goal.Goal;

/**
 * Base class for goals that need execution tracking.
 * Extend this instead of Goal to automatically report to GoalTracker.
 */
public abstract class TrackedGoal extends Goal {
	protected final BaseWorkerEntity worker;
	/**
	 * True from start() until the outcome is reported, either by a report method or by stop().
	 * This stops an outcome being reported twice for one run.
	 */
	private boolean isTracking = false;

	public TrackedGoal(BaseWorkerEntity worker) {
		this.worker = worker;
	}

	/**
	 * Get the display name for this goal. Override for custom naming.
	 */
	protected String getGoalName() {
		return this.getClass().getSimpleName();
	}

	/**
	 * Get custom state info for tracking. Override to add goal-specific info.
	 */
	protected String getStateInfo() {
		return null;
	}

	/**
	 * Get the entity type for this worker
	 */
	protected String getEntityType() {
		return worker.getClass().getSimpleName();
	}

	/**
	 * Get the entity name for this worker
	 */
	protected String getEntityName() {
		return worker.getWorkerName();
	}

	// --- Lifecycle wrappers ---

	@Override
	public final boolean canUse() {
		return canUseTracked();
	}

	@Override
	public final void start() {
		isTracking = true;
		GoalTracker.getInstance().onGoalStart(
				worker.getId(),
				getEntityName(),
				getEntityType(),
				getGoalName(),
				getGameTick()
		);
		startTracked();
	}

	@Override
	public final void tick() {
		tickTracked();
	}

	@Override
	public final boolean canContinueToUse() {
		boolean result = canContinueToUseTracked();
		// This branch is empty: nothing is reported here, and the outcome is recorded only in
		// stop().
		if (!result && isTracking) {
			// The actual stop() method will be called by the goal selector
		}
		return result;
	}

	@Override
	public final void stop() {
		// Skipped when a report method has already recorded the outcome, so stop() never records a
		// second one.
		if (isTracking) {
			isTracking = false;

			// Determine reason based on context
			String reason = getStopReason();
			// The reason is matched case-sensitively on substrings, in this order. Any reason that
			// matches none of them, or a null reason, is recorded as a completion.
			if (reason != null && reason.contains("fail")) {
				GoalTracker.getInstance().onGoalFailed(
						worker.getId(),
						getGoalName(),
						getGameTick(),
						reason
				);
			} else if (reason != null && reason.contains("interrupt")) {
				GoalTracker.getInstance().onGoalInterrupted(
						worker.getId(),
						getGoalName(),
						getGameTick(),
						reason
				);
			} else if (reason != null && reason.contains("cancel")) {
				GoalTracker.getInstance().onGoalCancelled(
						worker.getId(),
						getGoalName(),
						getGameTick(),
						reason
				);
			} else {
				// Default: assume successful completion
				GoalTracker.getInstance().onGoalComplete(
						worker.getId(),
						getGoalName(),
						getGameTick()
				);
			}
		}

		// Called whether tracking was active or not, so subclass cleanup always runs.
		stopTracked();
	}

	// --- Abstract methods for tracked goals ---

	/**
	 * Abstract check for whether goal can start
	 */
	protected abstract boolean canUseTracked();

	/**
	 * Called when goal starts. Override if needed.
	 */
	protected void startTracked() {}

	/**
	 * Called each tick. Override if needed.
	 */
	protected void tickTracked() {}

	/**
	 * Check if goal can continue. Override if needed.
	 */
	protected boolean canContinueToUseTracked() {
		return true;
	}

	/**
	 * Called when goal stops. Override if needed.
	 */
	protected void stopTracked() {}

	/**
	 * Get the reason for stopping. Override to provide specific reason.
	 */
	protected String getStopReason() {
		return null; // Default: completed normally
	}

	// --- Helpers ---

	protected long getGameTick() {
		if (worker.level() == null) {
			// With no level, the tick is recorded as 0.
			return 0;
		}
		return worker.level().getGameTime();
	}

	/**
	 * Report a failure
	 */
	protected void reportFailure(String reason) {
		if (isTracking) {
			GoalTracker.getInstance().onGoalFailed(
					worker.getId(),
					getGoalName(),
					getGameTick(),
					reason
			);
			// Clearing the flag here means the later stop() records nothing more for this run.
			isTracking = false; // Mark as handled
		}
	}

	/**
	 * Report an interruption
	 */
	protected void reportInterruption(String interruptedBy) {
		if (isTracking) {
			GoalTracker.getInstance().onGoalInterrupted(
					worker.getId(),
					getGoalName(),
					getGameTick(),
					interruptedBy
			);
			isTracking = false; // Mark as handled
		}
	}

	/**
	 * Report a cancellation
	 */
	protected void reportCancellation(String reason) {
		if (isTracking) {
			GoalTracker.getInstance().onGoalCancelled(
					worker.getId(),
					getGoalName(),
					getGameTick(),
					reason
			);
			isTracking = false; // Mark as handled
		}
	}
}
