/*
 * Lease held by at most one worker UUID and timed in ticks: acquire succeeds when the lease is
 * free, lapsed or already held by the same worker, and each success extends expiry to now plus
 * TIMEOUT_TICKS. ownedBy tests a live hold, release clears only for the holder, and expire clears
 * a lapsed lease.
 */
package com.fenravan.iv.world.entity.tailor;

import java.util.UUID;

/** Timed reservation of a tailoring station by a single worker. */
public final class TailorStationLease {
	public static final int TIMEOUT_TICKS = 100;
	private UUID owner;
	private long expiresAt;

	public boolean available(UUID worker, long now) {
		return owner == null || now >= expiresAt || owner.equals(worker);
	}

	public boolean acquire(UUID worker, long now) {
		if (worker == null || !available(worker, now)) return false;
		owner = worker;
		expiresAt = now + TIMEOUT_TICKS;
		return true;
	}

	public boolean ownedBy(UUID worker, long now) {
		return worker != null && worker.equals(owner) && now < expiresAt;
	}

	public boolean release(UUID worker) {
		if (worker == null || !worker.equals(owner)) return false;
		owner = null;
		expiresAt = 0;
		return true;
	}

	public boolean expire(long now) {
		if (owner == null || now < expiresAt) return false;
		owner = null;
		expiresAt = 0;
		return true;
	}
}
