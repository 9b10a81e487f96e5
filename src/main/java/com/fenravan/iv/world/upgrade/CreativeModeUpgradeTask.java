/*
 * Carries out a blueprint upgrade across server ticks by first turning old blocks to air and then
 * setting new block states, handling at most blocksPerTick blocks per tick. The first call to tick
 * checks chunk ownership, world bounds and chunk loading, and records each touched position's
 * prior state. Any failure switches to a rollback that clears every position this task changed
 * from the top down, then restores the recorded states from the bottom up. Callers keep calling
 * tick until it returns false. The callbackDelivered flag stops a second callback from firing once
 * one has been delivered.
 */
package com.fenravan.iv.world.upgrade;

import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-phase deletion and placement of blueprint-to-blueprint upgrades, rolling changed blocks back on failure.
 */
public class CreativeModeUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreativeModeUpgradeTask.class);
    /**
     * The constructor clamps per-tick throughput into the range 1 to MAX_BLOCKS_PER_TICK, and the
     * same limit applies to every phase, rollback included.
     */
    private static final int DEFAULT_BLOCKS_PER_TICK = 8;
    private static final int MAX_BLOCKS_PER_TICK = 64;

    /** Failed placement attempts for a single block before the upgrade is rolled back. */
    private static final int MAX_PLACEMENT_RETRIES = 3;

    /** Optional progress hook, called after each deletion or placement tick. */
    public interface ProgressCallback {
        /**
         * The first two arguments are deleteIndex and placeIndex, so they count positions passed
         * over, skipped ones included, not only blocks that were actually changed.
         */
        void onProgress(int deletedCount, int placedCount, int totalDeleted, int totalPlaced);
    }

    /**
     * A null marker becomes BlockPos.ZERO. Every phase skips this position, and it is kept out of
     * originalStates so rollback never writes to it.
     */
    private final BlockPos preservedMarkerPos;
    private final UUID requestingOwner;
    private final List<BlockPos> blocksToDelete;
    /**
     * This list is either empty or indexed in parallel with blocksToDelete. When it is empty,
     * deletion compares against the snapshot in originalStates instead.
     */
    private final List<BlockState> deleteExpectedStates;
    private final List<BlockPos> blockPositions;
    private final List<BlockState> blocksToPlace;
    private final int blocksPerTick;
    /**
     * Only the plan constructor sets this to true. It makes placement abort when a target position
     * holds a solid, non-replaceable block instead of overwriting it.
     */
    private final boolean strictPlacement;

    /**
     * The plan's states are entered here first. initialize then adds live world states with
     * putIfAbsent, so a plan-supplied original takes precedence over what the world showed at
     * preflight.
     */
    private final Map<BlockPos, BlockState> originalStates = new LinkedHashMap<>();
    /**
     * This maps each placement position to its new state. If a position appears twice, the later
     * index wins.
     */
    private final Map<BlockPos, BlockState> targetStates = new LinkedHashMap<>();
    /**
     * Only positions this task actually altered are recorded here. Rollback clears and restores
     * exactly this set, so skipped or untouched blocks are never modified.
     */
    private final Set<BlockPos> changedPositions = new LinkedHashSet<>();

    private Phase phase = Phase.DELETING;
    private int deleteIndex;
    private int placeIndex;
    private int ticksElapsed;
    /**
     * This counts consecutive failed attempts at the current placeIndex and is reset to zero
     * whenever placement advances.
     */
    private int placementRetries;
    private boolean initialized;
    private boolean callbackDelivered;
    /**
     * Both lists stay empty until beginRollback fills them.
     */
    private List<BlockPos> rollbackClearPositions = List.of();
    private List<BlockPos> rollbackRestorePositions = List.of();
    private int rollbackClearIndex;
    private int rollbackRestoreIndex;
    private String failureReason;

    private Runnable onComplete;
    private Consumer<String> onFailure;
    private ProgressCallback progressCallback;

    public CreativeModeUpgradeTask(BlockPos preservedMarkerPos,
                                   List<BlockPos> blocksToDelete,
                                   List<BlockPos> blockPositions,
                                   List<BlockState> blocksToPlace) {
        // These convenience constructors pass no owner and no expected states and use non-strict
        // placement. With a null marker and no owner, the ownership check is skipped.
        this(preservedMarkerPos, null, blocksToDelete, null, blockPositions, blocksToPlace, Map.of(),
                DEFAULT_BLOCKS_PER_TICK, false);
    }

    public CreativeModeUpgradeTask(BlockPos preservedMarkerPos,
                                   List<BlockPos> blocksToDelete,
                                   List<BlockPos> blockPositions,
                                   List<BlockState> blocksToPlace,
                                   int blocksPerTick) {
        this(preservedMarkerPos, null, blocksToDelete, null, blockPositions, blocksToPlace, Map.of(),
                blocksPerTick, false);
    }

    /** Creates the upgrade worker from an upgrade plan, which must be valid. */
    public CreativeModeUpgradeTask(BlockPos preservedMarkerPos, UUID requestingOwner,
                                   BlueprintUpgradePlan.Result plan) {
        // A null plan is mapped to empty collections so that the delegating constructor, which
        // must run first, passes its own checks. The validity check afterwards then rejects the
        // plan.
        this(preservedMarkerPos, requestingOwner,
                plan == null ? List.of() : plan.deletePositions(),
                plan == null ? List.of() : plan.deleteExpectedStates(),
                plan == null ? List.of() : plan.placePositions(),
                plan == null ? List.of() : plan.placeStates(),
                plan == null ? Map.of() : plan.originalStates(),
                DEFAULT_BLOCKS_PER_TICK, true);
        if (plan == null || !plan.isValid()) {
            throw new IllegalArgumentException("CreativeModeUpgradeTask requires a valid upgrade plan");
        }
    }

    private CreativeModeUpgradeTask(BlockPos preservedMarkerPos, UUID requestingOwner,
                                    List<BlockPos> blocksToDelete, List<BlockState> deleteExpectedStates,
                                    List<BlockPos> blockPositions, List<BlockState> blocksToPlace,
                                    Map<BlockPos, BlockState> originalStates,
                                    int blocksPerTick, boolean strictPlacement) {
        if (blockPositions == null || blocksToPlace == null || blockPositions.size() != blocksToPlace.size()) {
            throw new IllegalArgumentException("Upgrade placement positions/states must have identical sizes");
        }
        if (blocksToDelete == null) {
            throw new IllegalArgumentException("Upgrade delete list may not be null");
        }
        // A null or empty expected list is accepted. Only a non-empty list of a different length
        // is rejected.
        if (deleteExpectedStates != null && !deleteExpectedStates.isEmpty()
                && deleteExpectedStates.size() != blocksToDelete.size()) {
            throw new IllegalArgumentException("Upgrade delete positions/expected states must have identical sizes");
        }
        this.preservedMarkerPos = preservedMarkerPos == null ? BlockPos.ZERO : preservedMarkerPos.immutable();
        this.requestingOwner = requestingOwner;
        this.blocksToDelete = immutablePositions(blocksToDelete);
        this.deleteExpectedStates = deleteExpectedStates == null || deleteExpectedStates.isEmpty()
                ? List.of() : List.copyOf(deleteExpectedStates);
        this.blockPositions = immutablePositions(blockPositions);
        this.blocksToPlace = List.copyOf(blocksToPlace);
        // For example, 0 becomes 1 and 100 becomes 64.
        this.blocksPerTick = Math.max(1, Math.min(MAX_BLOCKS_PER_TICK, blocksPerTick));
        this.strictPlacement = strictPlacement;
        if (originalStates != null) {
            originalStates.forEach((pos, state) -> {
                if (pos != null && state != null && !pos.equals(this.preservedMarkerPos)) {
                    this.originalStates.put(pos.immutable(), state);
                }
            });
        }
        for (int i = 0; i < this.blockPositions.size(); i++) {
            targetStates.put(this.blockPositions.get(i), this.blocksToPlace.get(i));
        }
    }

    public BlockPos getPreservedMarkerPos() { return preservedMarkerPos; }

    public void setOnComplete(Runnable callback) { this.onComplete = callback; }

    /** Receives the failure reason only after any automatic rollback has finished. */
    public void setOnFailure(Consumer<String> callback) { this.onFailure = callback; }

    public void setProgressCallback(ProgressCallback callback) { this.progressCallback = callback; }

    /**
     * Returns true while work remains. The return value drops to false on the tick that reaches
     * FINISHED and stays false after that.
     */
    public boolean tick(ServerLevel level) {
        if (phase == Phase.FINISHED) return false;
        ticksElapsed++;
        // Preflight runs lazily, only on the first tick. If it fails, nothing has changed yet, so
        // beginRollback goes straight to ROLLBACK_RESTORE with an empty list. The switch below
        // then finishes the failure within this same tick.
        if (!initialized) {
            initialized = true;
            if (!initialize(level)) {
                beginRollback(failureReason == null ? "Upgrade preflight failed" : failureReason);
            }
        }
        switch (phase) {
            case DELETING -> tickDeleting(level);
            case PLACING -> tickPlacing(level);
            case ROLLBACK_CLEAR -> tickRollbackClear(level);
            case ROLLBACK_RESTORE -> tickRollbackRestore(level);
            case FINISHED -> { return false; }
        }
        // Progress is reported after the tick's work, and only while deleting or placing. The tick
        // that finishes or enters rollback reports nothing.
        if (progressCallback != null && (phase == Phase.DELETING || phase == Phase.PLACING)) {
            progressCallback.onProgress(deleteIndex, placeIndex, blocksToDelete.size(), blocksToPlace.size());
        }
        return phase != Phase.FINISHED;
    }

    private boolean initialize(ServerLevel level) {
        if (!validateChunkOwnership()) {
            failureReason = "Chunk ownership changed or does not match the requesting player";
            return false;
        }
        // Uses the union of delete and place positions so that each position is checked and
        // snapshotted once. putIfAbsent keeps any original the plan already supplied.
        Set<BlockPos> allPositions = new LinkedHashSet<>(blocksToDelete);
        allPositions.addAll(blockPositions);
        for (BlockPos pos : allPositions) {
            if (pos.equals(preservedMarkerPos)) continue;
            if (!level.isInWorldBounds(pos)) {
                failureReason = "Upgrade position is outside world bounds: " + pos.toShortString();
                return false;
            }
            if (!level.isLoaded(pos)) {
                failureReason = "Upgrade chunk is not loaded: " + new ChunkPos(pos);
                return false;
            }
            originalStates.putIfAbsent(pos, level.getBlockState(pos));
        }
        return true;
    }

    /**
     * The check is skipped only when there is neither a marker nor an owner. Otherwise the owner
     * is the requesting player, or else whoever owns the marker's chunk, and it fails if no owner
     * resolves. Every chunk containing a delete or place position must belong to that owner.
     */
    private boolean validateChunkOwnership() {
        if (preservedMarkerPos.equals(BlockPos.ZERO) && requestingOwner == null) return true;
        UUID owner = requestingOwner;
        if (owner == null && !preservedMarkerPos.equals(BlockPos.ZERO)) {
            owner = ChunkOwnership.getChunkOwner(new ChunkPos(preservedMarkerPos));
        }
        if (owner == null) return false;
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        for (BlockPos pos : blocksToDelete) chunks.add(new ChunkPos(pos));
        for (BlockPos pos : blockPositions) chunks.add(new ChunkPos(pos));
        for (ChunkPos chunk : chunks) {
            if (!ChunkOwnership.isChunkOwnedBy(chunk, owner)) return false;
        }
        return true;
    }

    private void tickDeleting(ServerLevel level) {
        for (int processed = 0; processed < blocksPerTick && deleteIndex < blocksToDelete.size(); processed++) {
            BlockPos pos = blocksToDelete.get(deleteIndex);
            BlockState actual = level.getBlockState(pos);
            BlockState target = targetStates.get(pos);
            // The && binds tighter than ||. A block is skipped if it is the marker, already air,
            // or already matches its own placement target, so blocks the new blueprint keeps are
            // not removed and re-placed. Skipped blocks are not added to changedPositions.
            if (pos.equals(preservedMarkerPos) || actual.isAir() || target != null
                    && BlueprintStateMatcher.matches(target, actual)) {
                deleteIndex++;
                continue;
            }
            // The per-index expected state is used when one was given. Otherwise the preflight
            // snapshot is used. A mismatch means the world changed after the plan or preflight, so
            // the task rolls back instead of deleting a foreign block.
            BlockState expected = deleteExpectedStates.isEmpty()
                    ? originalStates.get(pos) : deleteExpectedStates.get(deleteIndex);
            if (expected != null && !BlueprintStateMatcher.matches(expected, actual)) {
                beginRollback("World changed during upgrade at " + pos.toShortString());
                return;
            }
            // Flag 3 updates neighbours and sends the change to clients. The state is read back so
            // that a set that reports success but leaves a non-air block still counts as a
            // failure.
            if (!level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3) || !level.getBlockState(pos).isAir()) {
                beginRollback("Could not remove old blueprint block at " + pos.toShortString());
                return;
            }
            changedPositions.add(pos);
            deleteIndex++;
        }
        // Placement starts on the next tick, not within this one.
        if (deleteIndex >= blocksToDelete.size()) phase = Phase.PLACING;
    }

    private void tickPlacing(ServerLevel level) {
        // processed grows only when placeIndex advances. A failed attempt ends the whole tick, so
        // retries are spread across ticks. For example, three consecutive ticks that fail at one
        // position trigger rollback.
        for (int processed = 0; processed < blocksPerTick && placeIndex < blocksToPlace.size();) {
            BlockPos pos = blockPositions.get(placeIndex);
            BlockState expected = blocksToPlace.get(placeIndex);
            if (pos.equals(preservedMarkerPos)) {
                placeIndex++;
                placementRetries = 0;
                processed++;
                continue;
            }
            BlockState actual = level.getBlockState(pos);
            if (BlueprintStateMatcher.matches(expected, actual)) {
                placeIndex++;
                placementRetries = 0;
                processed++;
                continue;
            }
            // In strict mode, air and replaceable blocks such as grass can be overwritten, but any
            // other block is treated as interference.
            if (strictPlacement && !actual.isAir() && !actual.canBeReplaced()) {
                beginRollback("Placement position was occupied during upgrade at " + pos.toShortString());
                return;
            }
            boolean changed = level.setBlock(pos, expected, 3);
            BlockState placed = level.getBlockState(pos);
            // The placed state is read back and matched, because setBlock can succeed while the
            // resulting state differs from the requested one.
            if (!changed || !BlueprintStateMatcher.matches(expected, placed)) {
                placementRetries++;
                if (placementRetries >= MAX_PLACEMENT_RETRIES) {
                    beginRollback("Could not place blueprint block at " + pos.toShortString());
                }
                return;
            }
            changedPositions.add(pos);
            placeIndex++;
            placementRetries = 0;
            processed++;
        }
        // Success is declared in the same tick that the last block is placed.
        if (placeIndex >= blocksToPlace.size()) completeSuccessfully();
    }

    private void beginRollback(String reason) {
        // Re-entry is ignored, so the first failure reason is kept and a rollback is never
        // restarted midway.
        if (phase == Phase.ROLLBACK_CLEAR || phase == Phase.ROLLBACK_RESTORE || phase == Phase.FINISHED) return;
        failureReason = reason == null ? "Unknown upgrade failure" : reason;
        List<BlockPos> changed = new ArrayList<>(changedPositions);
        // Clearing runs from highest Y down, and restoring runs from lowest Y up. Each restored
        // block therefore has the blocks below it already back in place. Ties are broken by Z and
        // then X.
        changed.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY).reversed()
                .thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX));
        rollbackClearPositions = List.copyOf(changed);
        changed.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY)
                .thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX));
        rollbackRestorePositions = List.copyOf(changed);
        rollbackClearIndex = 0;
        rollbackRestoreIndex = 0;
        phase = Phase.ROLLBACK_CLEAR;
        // With nothing changed, the clear stage is skipped.
        if (changed.isEmpty()) phase = Phase.ROLLBACK_RESTORE;
    }

    /**
     * Every changed position becomes air, whatever its original was. Unloaded or out-of-bounds
     * positions are passed over but still count against the per-tick budget.
     */
    private void tickRollbackClear(ServerLevel level) {
        for (int processed = 0; processed < blocksPerTick && rollbackClearIndex < rollbackClearPositions.size(); processed++) {
            BlockPos pos = rollbackClearPositions.get(rollbackClearIndex++);
            if (!pos.equals(preservedMarkerPos) && level.isInWorldBounds(pos) && level.isLoaded(pos)) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        if (rollbackClearIndex >= rollbackClearPositions.size()) phase = Phase.ROLLBACK_RESTORE;
    }

    private void tickRollbackRestore(ServerLevel level) {
        for (int processed = 0; processed < blocksPerTick && rollbackRestoreIndex < rollbackRestorePositions.size(); processed++) {
            BlockPos pos = rollbackRestorePositions.get(rollbackRestoreIndex++);
            BlockState original = originalStates.get(pos);
            // Air originals are skipped because the clear stage already left those positions as
            // air.
            if (original != null && !original.isAir() && !pos.equals(preservedMarkerPos)
                    && level.isInWorldBounds(pos) && level.isLoaded(pos)) {
                level.setBlock(pos, original, 3);
            }
        }
        if (rollbackRestoreIndex >= rollbackRestorePositions.size()) finishFailure();
    }

    /**
     * If onComplete throws, callbackDelivered stays false. The placed blocks are rolled back, and
     * onFailure later receives the exception's class name as the reason.
     */
    private void completeSuccessfully() {
        if (!callbackDelivered && onComplete != null) {
            try {
                onComplete.run();
                callbackDelivered = true;
            } catch (Throwable throwable) {
                LOGGER.error("Upgrade completion callback failed; rolling the changed footprint back", throwable);
                beginRollback("Upgrade completion initialization failed: " + throwable.getClass().getSimpleName());
                return;
            }
        }
        phase = Phase.FINISHED;
    }

    /**
     * The finally block marks delivery even if the failure callback throws, so it is never invoked
     * twice.
     */
    private void finishFailure() {
        if (!callbackDelivered && onFailure != null) {
            try { onFailure.accept(failureReason == null ? "Unknown upgrade failure" : failureReason); }
            catch (Throwable throwable) { LOGGER.error("Upgrade failure callback threw an exception", throwable); }
            finally { callbackDelivered = true; }
        }
        phase = Phase.FINISHED;
    }

    public boolean isDeletionComplete() { return deleteIndex >= blocksToDelete.size(); }
    public boolean isRollingBack() { return phase == Phase.ROLLBACK_CLEAR || phase == Phase.ROLLBACK_RESTORE; }
    public String getFailureReason() { return failureReason; }

    /**
     * Skipped positions count as progress. For example, 10 deletions done and 5 of 30 placements
     * give 15/40 = 0.375. The value does not decrease during rollback.
     */
    public float getOverallProgress() {
        int totalBlocks = blocksToDelete.size() + blocksToPlace.size();
        if (totalBlocks == 0) return 1.0f;
        return Math.min(1.0f, (float) (deleteIndex + placeIndex) / totalBlocks);
    }

    /**
     * The rollback figures show only the restore stage.
     */
    public String getStats() {
        return String.format("Phase: %s | Deletion: %d/%d | Placement: %d/%d | Rollback: %d/%d | Ticks: %d | Blocks/Tick: %d",
                phase, deleteIndex, blocksToDelete.size(), placeIndex, blocksToPlace.size(),
                rollbackRestoreIndex, rollbackRestorePositions.size(), ticksElapsed, blocksPerTick);
    }

    /**
     * Null entries are rejected and each position is converted with immutable, so later mutation
     * of a caller's mutable BlockPos cannot change the stored lists or map keys.
     */
    private static List<BlockPos> immutablePositions(List<BlockPos> positions) {
        List<BlockPos> result = new ArrayList<>(positions.size());
        for (BlockPos pos : positions) {
            if (pos == null) throw new IllegalArgumentException("Upgrade position may not be null");
            result.add(pos.immutable());
        }
        return List.copyOf(result);
    }

    /**
     * The normal path is DELETING then PLACING then FINISHED. Failure moves through ROLLBACK_CLEAR
     * and ROLLBACK_RESTORE to FINISHED.
     */
    private enum Phase { DELETING, PLACING, ROLLBACK_CLEAR, ROLLBACK_RESTORE, FINISHED }
}
