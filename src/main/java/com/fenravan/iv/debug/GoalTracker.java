/*
 * Records a per-entity log of AI goal runs in memory, flags overlapping goals as conflicts, and
 * writes it all to a JSON file in the world save. Callers first give a server via setServer, which
 * fixes the file path and loads any earlier data. They then report each goal's start, its ticks
 * and its end through the on* methods. Histories and conflicts live in concurrent collections
 * keyed by entity id. A separate set of running goal names per entity drives conflict detection
 * and is kept only in memory, so after a load no goal counts as active.
 */
package com.fenravan.iv.debug;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks AI goal execution per entity, detects conflicts, and persists data to JSON.
 */
public class GoalTracker {
	private static final Logger LOGGER = LoggerFactory.getLogger(GoalTracker.class);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * Created on the first getInstance call and then shared by every caller; there is no way to
	 * reset it.
	 */
	private static GoalTracker INSTANCE = null;

	// Data storage
	private final Map<Integer, EntityGoalHistory> entityHistories = new ConcurrentHashMap<>();
	private final Map<Integer, Set<String>> activeGoals = new ConcurrentHashMap<>(); // Track currently running goals
	private final List<GoalConflict> conflicts = Collections.synchronizedList(new ArrayList<>());

	// File management
	private Path savePath = null;
	private MinecraftServer server = null;
	/**
	 * Counted in onServerTick calls, not wall time: the 6000th call saves and resets the counter
	 * to 0.
	 */
	private static final int AUTO_SAVE_INTERVAL = 6000; // Save every 5 minutes (6000 ticks)
	private int ticksSinceLastSave = 0;

	// Configuration
	private static final int MAX_ENTRIES_PER_ENTITY = 100; // Keep last 100 entries per entity

	private GoalTracker() {}

	public static GoalTracker getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new GoalTracker();
		}
		return INSTANCE;
	}

	/**
	 * Loading happens here rather than at construction, because the save path is only known once a
	 * server exists; passing null keeps any earlier path.
	 */
	public void setServer(MinecraftServer server) {
		this.server = server;
		if (server != null) {
			// Save to world save directory
			this.savePath = server.getWorldPath(LevelResource.ROOT)
					.resolve("intelligentvillagers")
					.resolve("goal_tracking.json");
			load(); // Load existing data
		}
	}

	/**
	 * Called when a goal starts
	 */
	public void onGoalStart(int entityId, String entityName, String entityType, String goalName, long gameTick) {
		EntityGoalHistory history = entityHistories.computeIfAbsent(entityId,
				k -> new EntityGoalHistory(entityId, entityName, entityType));
		// The history is reused across starts, so only the name is refreshed; the entity type
		// stays as it was first recorded.
		history.entityName = entityName; // Update in case it changed

		// Add entry
		GoalEntry entry = new GoalEntry();
		entry.goalName = goalName;
		entry.startTick = gameTick;
		entry.startTime = LocalDateTime.now().format(TIME_FORMAT);
		entry.status = GoalStatus.RUNNING;
		history.entries.add(entry);

		// Trim old entries
		trimEntries(history);

		// Check for conflicts (multiple non-compatible goals running)
		Set<String> active = activeGoals.computeIfAbsent(entityId, k -> ConcurrentHashMap.newKeySet());
		// One conflict is logged per goal already running. With {A, B} active, starting C adds two
		// conflicts, A/C and B/C. Starting a goal whose name is already active records it as
		// conflicting with itself.
		if (!active.isEmpty()) {
			// Potential conflict detected
			for (String existingGoal : active) {
				GoalConflict conflict = new GoalConflict();
				conflict.entityId = entityId;
				conflict.entityName = entityName;
				conflict.goal1 = existingGoal;
				conflict.goal2 = goalName;
				conflict.tick = gameTick;
				conflict.time = LocalDateTime.now().format(TIME_FORMAT);
				conflicts.add(conflict);

				LOGGER.warn("GOAL CONFLICT: Entity {} ({}) - {} overlaps with {}",
						entityName, entityId, goalName, existingGoal);
			}
		}
		// Because this is a set, a repeated start of the same goal name leaves one active entry,
		// and one finish clears it.
		active.add(goalName);

		LOGGER.debug("Goal START: {} ({}) - {} at tick {}", entityName, entityId, goalName, gameTick);
	}

	/**
	 * Called when a goal completes successfully
	 */
	public void onGoalComplete(int entityId, String goalName, long gameTick) {
		finishGoal(entityId, goalName, gameTick, GoalStatus.COMPLETED, null);
	}

	/**
	 * Called when a goal is interrupted
	 */
	public void onGoalInterrupted(int entityId, String goalName, long gameTick, String interruptedBy) {
		finishGoal(entityId, goalName, gameTick, GoalStatus.INTERRUPTED, "Interrupted by: " + interruptedBy);
	}

	/**
	 * Called when a goal fails
	 */
	public void onGoalFailed(int entityId, String goalName, long gameTick, String reason) {
		finishGoal(entityId, goalName, gameTick, GoalStatus.FAILED, reason);
	}

	/**
	 * Called when a goal is cancelled
	 */
	public void onGoalCancelled(int entityId, String goalName, long gameTick, String reason) {
		finishGoal(entityId, goalName, gameTick, GoalStatus.CANCELLED, reason);
	}

	/**
	 * Update goal state info (called during goal tick)
	 */
	public void onGoalTick(int entityId, String goalName, String stateInfo) {
		// Histories exist only after onGoalStart, so ticks for never-started entities are ignored.
		EntityGoalHistory history = entityHistories.get(entityId);
		if (history == null) return;

		// Update most recent entry
		for (int i = history.entries.size() - 1; i >= 0; i--) {
			GoalEntry entry = history.entries.get(i);
			// Only the newest RUNNING entry with this name is updated; older finished runs keep
			// their last state info.
			if (entry.goalName.equals(goalName) && entry.status == GoalStatus.RUNNING) {
				entry.lastStateInfo = stateInfo;
				break;
			}
		}
	}

	private void finishGoal(int entityId, String goalName, long gameTick, GoalStatus status, String reason) {
		EntityGoalHistory history = entityHistories.get(entityId);
		// Without a history, the active set is also left untouched, so an unknown goal stays
		// marked active if it was somehow added.
		if (history == null) return;

		// Find the running entry for this goal
		for (int i = history.entries.size() - 1; i >= 0; i--) {
			GoalEntry entry = history.entries.get(i);
			// If the matching entry was already trimmed away, no entry changes, but the goal is
			// still removed from the active set below.
			if (entry.goalName.equals(goalName) && entry.status == GoalStatus.RUNNING) {
				entry.endTick = gameTick;
				entry.endTime = LocalDateTime.now().format(TIME_FORMAT);
				entry.status = status;
				entry.reason = reason;
				// For example, a start at tick 1200 and an end at tick 1500 give 300.
				entry.durationTicks = gameTick - entry.startTick;
				break;
			}
		}

		// Remove from active goals
		Set<String> active = activeGoals.get(entityId);
		if (active != null) {
			active.remove(goalName);
		}

		LOGGER.debug("Goal {}: {} ({}) - {} at tick {} (reason: {})",
				status, history.entityName, entityId, goalName, gameTick, reason);
	}

	private void trimEntries(EntityGoalHistory history) {
		// Removes from the front, which holds the oldest entries because onGoalStart appends;
		// after a single add this removes at most one entry.
		while (history.entries.size() > MAX_ENTRIES_PER_ENTITY) {
			history.entries.remove(0);
		}
	}

	/**
	 * Called every server tick for auto-save check
	 */
	public void onServerTick() {
		ticksSinceLastSave++;
		if (ticksSinceLastSave >= AUTO_SAVE_INTERVAL) {
			ticksSinceLastSave = 0;
			save();
		}
	}

	/**
	 * Save data to JSON file
	 */
	public void save() {
		// Without a server there is no path, so tracking stays in memory only.
		if (savePath == null) return;

		try {
			Files.createDirectories(savePath.getParent());

			TrackingData data = new TrackingData();
			data.lastSaved = LocalDateTime.now().toString();
			// Copies of the collections are taken so that serialization iterates over a fixed
			// snapshot.
			data.entities = new ArrayList<>(entityHistories.values());
			data.conflicts = new ArrayList<>(conflicts);
			data.summary = calculateSummary();

			String json = GSON.toJson(data);
			// Rewrites the whole file each time; IO failures are logged and the in-memory data is
			// kept.
			Files.writeString(savePath, json);

			LOGGER.debug("Goal tracking data saved to {}", savePath);
		} catch (IOException e) {
			LOGGER.error("Failed to save goal tracking data", e);
		}
	}

	/**
	 * Load data from JSON file
	 */
	public void load() {
		if (savePath == null || !Files.exists(savePath)) return;

		try {
			String json = Files.readString(savePath);
			TrackingData data = GSON.fromJson(json, TrackingData.class);

			if (data != null) {
				// Each list replaces the in-memory one only when present in the file, so a file
				// lacking conflicts keeps the current conflict list.
				if (data.entities != null) {
					entityHistories.clear();
					for (EntityGoalHistory history : data.entities) {
						entityHistories.put(history.entityId, history);
					}
				}
				if (data.conflicts != null) {
					conflicts.clear();
					conflicts.addAll(data.conflicts);
				}
			}

			LOGGER.info("Goal tracking data loaded from {}", savePath);
		} catch (Exception e) {
			// Parse errors are caught here too, so a malformed file leaves the tracker running
			// with whatever it held before.
			LOGGER.error("Failed to load goal tracking data", e);
		}
	}

	private TrackingSummary calculateSummary() {
		TrackingSummary summary = new TrackingSummary();
		summary.totalEntities = entityHistories.size();
		summary.totalConflicts = conflicts.size();

		Map<String, Integer> goalCounts = new HashMap<>();
		Map<String, Integer> failureCounts = new HashMap<>();

		// Counts cover only the entries kept after trimming, at most 100 per entity, not every run
		// ever seen.
		for (EntityGoalHistory history : entityHistories.values()) {
			for (GoalEntry entry : history.entries) {
				goalCounts.merge(entry.goalName, 1, Integer::sum);
				// A goal with two entries, one of them FAILED, gives execution count 2 and failure
				// count 1; goals that never failed are absent from the failure map.
				if (entry.status == GoalStatus.FAILED) {
					failureCounts.merge(entry.goalName, 1, Integer::sum);
				}
			}
		}

		summary.goalExecutionCounts = goalCounts;
		summary.goalFailureCounts = failureCounts;
		return summary;
	}

	/**
	 * Clear all data
	 */
	public void clear() {
		entityHistories.clear();
		activeGoals.clear();
		conflicts.clear();
		// Saving right away overwrites the file with empty data, so the cleared state survives the
		// next load.
		save();
	}

	/**
	 * Get currently active goals for an entity
	 */
	public Set<String> getActiveGoals(int entityId) {
		// Returns the live tracking set when one exists, not a copy; the empty fallback cannot be
		// modified.
		return activeGoals.getOrDefault(entityId, Collections.emptySet());
	}

	/**
	 * Check if a specific goal is running
	 */
	public boolean isGoalActive(int entityId, String goalName) {
		Set<String> active = activeGoals.get(entityId);
		return active != null && active.contains(goalName);
	}

	// Data classes

	public enum GoalStatus {
		/**
		 * Only entries in this state are matched by finishGoal and onGoalTick; every other state
		 * is final.
		 */
		RUNNING,
		COMPLETED,
		INTERRUPTED,
		FAILED,
		CANCELLED
	}

	public static class TrackingData {
		public String lastSaved;
		public TrackingSummary summary;
		public List<EntityGoalHistory> entities;
		public List<GoalConflict> conflicts;
	}

	public static class TrackingSummary {
		public int totalEntities;
		public int totalConflicts;
		public Map<String, Integer> goalExecutionCounts;
		public Map<String, Integer> goalFailureCounts;
	}

	/**
	 * Written and read by Gson, so the public fields form the JSON layout.
	 */
	public static class EntityGoalHistory {
		public int entityId;
		public String entityName;
		public String entityType;
		public List<GoalEntry> entries = new ArrayList<>();

		public EntityGoalHistory() {} // For Gson

		public EntityGoalHistory(int entityId, String entityName, String entityType) {
			this.entityId = entityId;
			this.entityName = entityName;
			this.entityType = entityType;
		}
	}

	public static class GoalEntry {
		public String goalName;
		public long startTick;
		/**
		 * endTick, endTime and durationTicks keep their defaults while the entry is RUNNING.
		 */
		public long endTick;
		public String startTime;
		public String endTime;
		public long durationTicks;
		public GoalStatus status;
		public String reason;
		public String lastStateInfo;
	}

	public static class GoalConflict {
		public int entityId;
		public String entityName;
		/**
		 * goal1 is the goal that was already active; goal2 is the one whose start caused the
		 * overlap.
		 */
		public String goal1;
		public String goal2;
		public long tick;
		public String time;
	}
}
