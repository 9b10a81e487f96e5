package com.fenravan.iv.world;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AnimalRegistry — shared, concurrent claim table mapping worker IDs to the
 * animal they are currently working with.
 *
 * Assignments are tracked by UUID so a claim never keeps an entity reachable;
 * the actual entity is re-resolved on demand.
 */
public class AnimalRegistry {
	private static final Logger LOGGER = LoggerFactory.getLogger(AnimalRegistry.class);
	private static final AnimalRegistry INSTANCE = new AnimalRegistry();
	/**
	 * Maximum number of candidate entities looked at in one scan, counting rejected ones.
	 */
	private static final int SEARCH_BUDGET = 512;

	/** Worker UUID → Animal UUID assignment (UUID-only: no entity held). */
	private final Map<UUID, UUID> assignments = new ConcurrentHashMap<>();
	/** Animal UUID → Worker UUID, the reverse of {@link #assignments}. */
	private final Map<UUID, UUID> animalToWorker = new ConcurrentHashMap<>();

	public static AnimalRegistry get() { return INSTANCE; }

	// ── Claim management ──────────────────────────────────────────────────────

	/** Claims an animal like tryAssign, ignoring whether the claim succeeded. */
	public void markAssigned(UUID workerId, UUID animalId) {
		// Identical to tryAssign apart from discarding the result, so a conflicting claim is
		// silently ignored.
		tryAssign(workerId, animalId);
	}

	/** Atomically claims an animal for a worker unless another worker already owns it. */
	public synchronized boolean tryAssign(UUID workerId, UUID animalId) {
		// Synchronized so both maps are updated as one step; the unsynchronized readers may still
		// briefly see one map ahead of the other.
		if (workerId == null || animalId == null) return false;
		UUID owner = animalToWorker.get(animalId);
		// Re-claiming the animal this worker already owns succeeds.
		if (owner != null && !owner.equals(workerId)) return false;
		UUID previous = assignments.put(workerId, animalId);
		// A worker holds at most one animal, so its previous claim is dropped; the two-argument
		// remove leaves that animal alone if someone else now owns it.
		if (previous != null) animalToWorker.remove(previous, workerId);
		animalToWorker.put(animalId, workerId);
		return true;
	}

	public synchronized void releaseWorker(UUID workerId) {
		if (workerId == null) return;
		UUID animalId = assignments.remove(workerId);
		// Conditional remove keeps a reverse entry that no longer belongs to this worker.
		if (animalId != null) animalToWorker.remove(animalId, workerId);
	}

	public synchronized void releaseAnimal(UUID animalId) {
		if (animalId == null) return;
		UUID workerId = animalToWorker.remove(animalId);
		// Mirrors releaseWorker from the animal side.
		if (workerId != null) assignments.remove(workerId, animalId);
	}

	/** Clear all claims. */
	public synchronized void clear() {
		assignments.clear();
		animalToWorker.clear();
	}

	/** Returns true if this animal UUID is claimed by any worker. */
	public boolean isAssigned(UUID animalId) {
		return animalToWorker.containsKey(animalId);
	}

	/** Returns the animal UUID currently claimed by this worker, or null. */
	public UUID getAssignedAnimal(UUID workerId) {
		return assignments.get(workerId);
	}

	/** Worker that currently owns this animal, or null. */
	public UUID workerFor(UUID animalId) {
		return animalId == null ? null : animalToWorker.get(animalId);
	}

	// ── Lookup helpers ────────────────────────────────────────────────────────

	/**
	 * Finds the nearest unassigned, living, adult animal of the given class
	 * within {@code radius} blocks of {@code from}, claims it for {@code workerId},
	 * and returns it. Returns {@code null} if none is found or the claim fails.
	 */
	public <T extends Animal> T findNearestUnassigned(ServerLevel level, Class<T> animalClass,
			BlockPos from, int radius, UUID workerId) {
		return findNearestUnassigned(level, animalClass, from, radius, workerId, animal -> true);
	}

	public <T extends Animal> T findNearestUnassigned(ServerLevel level, Class<T> animalClass,
			BlockPos from, int radius, UUID workerId, Predicate<T> requirement) {
		T nearest = findNearestLoaded(level, animalClass, from, radius, requirement, true);
		// The scan and the claim are separate steps; another worker may claim the same animal in
		// between, and then this returns null instead of searching again.
		if (nearest != null && tryAssign(workerId, nearest.getUUID())) {
			LOGGER.debug("[AnimalRegistry] Worker {} assigned {} at {} (dist={})",
					workerId, animalClass.getSimpleName(), nearest.blockPosition(),
					Math.sqrt(nearest.distanceToSqr(from.getX(), from.getY(), from.getZ())));
			return nearest;
		}
		return null;
	}

	public <T extends Animal> T findNearestAny(ServerLevel level, Class<T> animalClass,
			BlockPos from, int radius) {
		return findNearestAny(level, animalClass, from, radius, animal -> true);
	}

	public <T extends Animal> T findNearestAny(ServerLevel level, Class<T> animalClass,
			BlockPos from, int radius, Predicate<T> requirement) {
		return findNearestLoaded(level, animalClass, from, radius, requirement, false);
	}

	/** Scans loaded entities in range, stopping after SEARCH_BUDGET candidates. */
	@SuppressWarnings("unchecked")
	private <T extends Animal> T findNearestLoaded(ServerLevel level, Class<T> animalClass,
			BlockPos from, int radius, Predicate<T> requirement, boolean requireUnassigned) {
		// A negative radius or any null argument yields no result rather than an exception.
		if (level == null || animalClass == null || from == null || radius < 0) return null;
		Predicate<T> safeRequirement = requirement == null ? animal -> true : requirement;
		// A cube, not a sphere: corners up to radius*sqrt(3) away can be returned.
		AABB box = new AABB(from).inflate(radius);

		// Single-element arrays let the lambda update results, since captured locals must be
		// effectively final.
		final Animal[] nearest = {null};
		final double[] nearestDistSqr = {Double.MAX_VALUE};
		final int[] inspected = {0};

		level.getEntities()
				.get(EntityTypeTest.forClass(animalClass), box, entity -> {
					inspected[0]++;
					Animal candidate = (Animal) entity;
					if (!candidate.isAlive() || candidate.isBaby()
							|| (requireUnassigned && isAssigned(candidate.getUUID())) || !safeRequirement.test((T) candidate)) {
						// Rejected candidates also use up the budget, so a crowd of babies or
						// claimed animals can end the scan early.
						return inspected[0] >= SEARCH_BUDGET
								? AbortableIterationConsumer.Continuation.ABORT
								: AbortableIterationConsumer.Continuation.CONTINUE;
					}
					double dSqr = candidate.distanceToSqr(from.getX(), from.getY(), from.getZ());
					if (dSqr < nearestDistSqr[0]) {
						nearestDistSqr[0] = dSqr;
						nearest[0] = candidate;
					}
					return inspected[0] >= SEARCH_BUDGET
							? AbortableIterationConsumer.Continuation.ABORT
							: AbortableIterationConsumer.Continuation.CONTINUE;
				});

		// The result is the nearest among the inspected candidates only, not necessarily the
		// nearest in range.
		return nearest[0] == null ? null : animalClass.cast(nearest[0]);
	}

	/** Resolves an animal by UUID; releases its claim if it is missing or dead. */
	public Animal resolveAnimal(ServerLevel level, UUID animalId) {
		if (animalId == null) return null;
		Entity entity = level.getEntity(animalId);
		if (entity instanceof Animal animal && animal.isAlive()) return animal;
		// A missing entity may just be in an unloaded chunk; its claim is still released.
		releaseAnimal(animalId);
		return null;
	}
}
