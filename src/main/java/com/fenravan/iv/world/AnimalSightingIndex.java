/*
 * Keeps a single shared, access-ordered map from animal UUID to its last sighting, capped at 256
 * entries with least-recently-used eviction. remember records or refreshes a sighting. nearest
 * walks every entry, deletes the ones older than the time limit, and returns the closest sighting
 * in the caller's dimension within maxRadius that passes the filter and is not claimed in
 * AnimalRegistry by another worker.
 */
package com.fenravan.iv.world;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Bounded, time-limited memory of where animals were last seen, queried by
 * workers searching for animals.
 */
public final class AnimalSightingIndex {
	private static final AnimalSightingIndex INSTANCE = new AnimalSightingIndex();
	private static final int MAX_SIGHTINGS = 256;
	/**
	 * 20 × 60 × 5 = 6000 game ticks, which is five minutes at the standard 20 ticks per second.
	 */
	private static final long SIGHTING_TTL_TICKS = 20L * 60L * 5L;

	public record Sighting(UUID id, ResourceKey<Level> dimension, EntityType<?> type,
			Class<? extends Entity> entityClass, BlockPos pos, long seenAt) {}

	/** Access-ordered; the least recently used entry is evicted past MAX_SIGHTINGS. */
	private final Map<UUID, Sighting> sightings = new LinkedHashMap<>(32, 0.75f, true) {
		@Override protected boolean removeEldestEntry(Map.Entry<UUID, Sighting> eldest) {
			// Runs after each put, so inserting a 257th UUID evicts the entry touched least
			// recently.
			return size() > MAX_SIGHTINGS;
		}
	};

	private AnimalSightingIndex() {}

	public static AnimalSightingIndex get() { return INSTANCE; }

	public synchronized void remember(ServerLevel level, Entity entity) {
		if (level == null || entity == null) return;
		// Re-seeing the same UUID replaces its sighting and refreshes its position and time.
		sightings.put(entity.getUUID(), new Sighting(entity.getUUID(), level.dimension(), entity.getType(),
				entity.getClass(), entity.blockPosition().immutable(), level.getGameTime()));
	}

	public synchronized void forget(UUID entityId) {
		if (entityId != null) sightings.remove(entityId);
	}

	public synchronized void clear() { sightings.clear(); }

	public synchronized Sighting nearest(ServerLevel level, BlockPos from, Predicate<Sighting> accept,
			int maxRadius, UUID workerId) {
		if (level == null || from == null) return null;
		long now = level.getGameTime();
		ResourceKey<Level> dimension = level.dimension();
		// Casting before multiplying keeps large radii from overflowing int.
		double maxDistSqr = (double) maxRadius * maxRadius;
		Sighting best = null;
		double bestDistSqr = Double.MAX_VALUE;
		Iterator<Map.Entry<UUID, Sighting>> iterator = sightings.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Sighting> entry = iterator.next();
			Sighting sighting = entry.getValue();
			if (now - sighting.seenAt() > SIGHTING_TTL_TICKS) {
				// Expired entries must be removed through the iterator, or the loop would throw
				// ConcurrentModificationException.
				iterator.remove();
				continue;
			}
			if (!sighting.dimension().equals(dimension) || (accept != null && !accept.test(sighting))) continue;
			// Skip animals claimed by another worker
			UUID claimedBy = AnimalRegistry.get().workerFor(entry.getKey());
			// With a null workerId, every claimed animal is skipped.
			if (claimedBy != null && !claimedBy.equals(workerId)) continue;
			double distSqr = sighting.pos().distSqr(from);
			// Because the check uses >=, a tie keeps the earlier entry in iteration order.
			if (distSqr > maxDistSqr || distSqr >= bestDistSqr) continue;
			bestDistSqr = distSqr;
			best = sighting;
		}
		return best;
	}
}
