/*
 * Chooses a block for a mob to stand on while it works a target block, and walks it there.
 * Positions up to two blocks away horizontally and one vertically are graded into tiers by
 * standTierFor, which also demands a safe standing tile. findBestStand and findBestAdjacentStand
 * first accept a stand the worker already occupies, then the remembered or cached choice, then the
 * best-scored fresh candidate. Per-worker ApproachMemory holds the chosen stand, stall tracking
 * and stands rejected for a cooldown, and it resets whenever the target changes. navigateToStand
 * drives either the smart navigation or vanilla path navigation, and canWorkFrom drops the memory
 * once the worker is in place.
 */
package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Finds work stands around a target and keeps navigation committed to the chosen one. */
public final class WorkInteractionHelper {
  /**
   * selectionFailed uses this in two ways. It fails a stand only once vanilla navigation reports
   * done, the selection is at least this old and this many observations passed without progress.
   */
  private static final int SOFT_STALL_TICKS = 30;
  /**
   * Stall count that fails a stand whatever the navigation state. Observations happen at most once
   * per game tick, and only while a find method is being called.
   */
  private static final int HARD_STALL_TICKS = 70;
  /**
   * Game ticks a rejected stand is skipped before it may be chosen again.
   */
  private static final int STAND_RETRY_COOLDOWN_TICKS = 100;
  /**
   * Squared-distance threshold: 0.01 means moving or closing in by more than 0.1 blocks.
   */
  private static final double MIN_PROGRESS_SQ = 0.01D;

  /**
   * Declared nearest first. allows accepts its own tier and every nearer one, so EXTENDED allows
   * all three and CARDINAL only itself.
   */
  private enum StandTier {
    CARDINAL,
    DIAGONAL,
    EXTENDED;

    boolean allows(StandTier tier) {
      return tier.ordinal() <= this.ordinal();
    }
  }

  /**
   * Approach state for one worker, valid only for the target stored in it.
   */
  private static final class ApproachMemory {
    private BlockPos target;
    private BlockPos selectedStand;
    private long selectedAtTick;
    /**
     * Long.MIN_VALUE marks "not yet observed", so the first observeProgress call for a selection
     * always runs.
     */
    private long lastObservedTick = Long.MIN_VALUE;
    /**
     * Starting at MAX_VALUE makes the first observation count as getting closer, which keeps
     * stalledTicks at zero.
     */
    private double lastDistanceSq = Double.MAX_VALUE;
    private double lastX;
    private double lastY;
    private double lastZ;
    private int stalledTicks;
    /**
     * Bumped on each fresh selection and fed into standScore's tie-break hash, so repeated picks
     * among near-equal stands can differ.
     */
    private int selectionSequence;
    /**
     * Keys are BlockPos.asLong packed positions. Values are the game tick until which that stand
     * stays rejected.
     */
    private final Map<Long, Long> rejectedUntil = new HashMap<>();

    /**
     * Drops everything tied to the previous target, including rejections. lastX/Y/Z are left
     * alone; rememberSelection sets them when a stand is picked.
     */
    private void resetFor(BlockPos newTarget, long gameTime) {
      this.target = newTarget.immutable();
      this.selectedStand = null;
      this.selectedAtTick = gameTime;
      this.lastObservedTick = Long.MIN_VALUE;
      this.lastDistanceSq = Double.MAX_VALUE;
      this.stalledTicks = 0;
      this.selectionSequence = 0;
      this.rejectedUntil.clear();
    }
  }

  /**
   * Weak keys let an entry go away once the entity is no longer referenced elsewhere. memoryFor
   * and clearApproach also lock on the map for their compound operations.
   */
  private static final Map<Entity, ApproachMemory> APPROACH_MEMORY = Collections.synchronizedMap(new WeakHashMap<>());

  private WorkInteractionHelper() {}

  /**
   * Returns null, and clears the memory, when the target is missing or unloaded. It also returns
   * null when no stand qualifies or every candidate is rejected. A returned stand is recorded as
   * the worker's selection.
   */
  @Nullable
  public static BlockPos findBestStand(Level level, Entity worker, BlockPos target, @Nullable BlockPos cached) {
    if (target == null || !level.isLoaded(target)) {
      clearApproach(worker);
      return null;
    }

    long gameTime = level.getGameTime();
    ApproachMemory memory = memoryFor(worker, target, gameTime);
    pruneRejected(memory, gameTime);

    // A worker already standing on a cardinal stand keeps it, even if another stand was selected
    // earlier.
    BlockPos occupied = findOccupiedWorkStand(level, worker, target, StandTier.CARDINAL);
    if (occupied != null && !isRejected(memory, occupied, gameTime)) {
      rememberSelection(memory, occupied, worker, gameTime);
      return occupied;
    }

    BlockPos existing = chooseExistingSelection(level, target, cached, memory, gameTime);
    if (existing != null) {
      StandTier tier = standTierFor(level, existing, target);
      if (tier != null) {
        // If the kept stand is diagonal or extended, any occupied stand up to that tier wins, so
        // the worker doesn't walk off a spot that is already usable.
        if (tier != StandTier.CARDINAL) {
          BlockPos occupiedHinted = findOccupiedWorkStand(level, worker, target, tier);
          if (occupiedHinted != null && !isRejected(memory, occupiedHinted, gameTime)) {
            rememberSelection(memory, occupiedHinted, worker, gameTime);
            return occupiedHinted;
          }
        }

        // Progress is sampled only on this path, where an earlier choice is being kept, and
        // selectionFailed reads the updated stall count.
        observeProgress(memory, worker, existing, gameTime);
        if (!selectionFailed(worker, existing, memory, gameTime)) {
          return existing.immutable();
        }
        // rejectStand clears the selection and stops navigation toward it, so the code below picks
        // a different stand.
        rejectStand(level, worker, target, existing);
      }
    }

    // Candidates come first from the nearest tier that has any valid stand; farther tiers are
    // tried only when every stand of the nearer tiers is currently rejected.
    List<BlockPos> candidates = collectStandCandidates(level, target);
    if (candidates.isEmpty()) {
      return null;
    }

    BlockPos selected = chooseNewStand(level, worker, target, cached, candidates, memory, gameTime);
    if (selected == null) {
      // Tiers run in declaration order. Each chooseNewStand call advances selectionSequence, which
      // reshuffles the score jitter.
      for (StandTier tier : StandTier.values()) {
        selected = chooseNewStand(level, worker, target, cached, collectTierCandidates(level, target, tier), memory, gameTime);
        if (selected != null) {
          break;
        }
      }
    }
    if (selected == null) {
      return null;
    }

    // rememberSelection restarts stall tracking only when this stand differs from the previous
    // one.
    rememberSelection(memory, selected, worker, gameTime);
    return selected.immutable();
  }

  /**
   * Same flow as findBestStand but limited to cardinal and diagonal stands. It has no tier
   * fallback, because every direct-adjacent candidate is in one list.
   */
  @Nullable
  public static BlockPos findBestAdjacentStand(Level level, Entity worker, BlockPos target, @Nullable BlockPos cached) {
    if (target == null || !level.isLoaded(target)) {
      clearApproach(worker);
      return null;
    }

    long gameTime = level.getGameTime();
    ApproachMemory memory = memoryFor(worker, target, gameTime);
    pruneRejected(memory, gameTime);

    BlockPos occupied = findOccupiedDirectAdjacentStand(level, worker, target);
    if (occupied != null && !isRejected(memory, occupied, gameTime)) {
      rememberSelection(memory, occupied, worker, gameTime);
      return occupied;
    }

    BlockPos selected = null;
    if (memory.selectedStand != null
        && isDirectAdjacentStandFor(level, memory.selectedStand, target)
        && !isRejected(memory, memory.selectedStand, gameTime)) {
      selected = memory.selectedStand;
    } else if (cached != null && isDirectAdjacentStandFor(level, cached, target) && !isRejected(memory, cached, gameTime)) {
      selected = cached.immutable();
      memory.selectedStand = selected;
    }

    if (selected != null) {
      observeProgress(memory, worker, selected, gameTime);
      if (selectionFailed(worker, selected, memory, gameTime)) {
        rejectStand(level, worker, target, selected);
        selected = null;
      }
    }

    if (selected == null) {
      List<BlockPos> candidates = collectDirectAdjacentCandidates(level, target);
      if (candidates.isEmpty()) {
        return null;
      }

      // Copied into a local because the comparator lambda needs an effectively final value; the
      // field itself is bumped for the next pick.
      int sequence = memory.selectionSequence++;
      candidates.sort(Comparator.comparingDouble(spot ->
          standScore(level, worker, target, cached, spot, sequence)));
      for (BlockPos candidate : candidates) {
        if (!isRejected(memory, candidate, gameTime)) {
          selected = candidate.immutable();
          break;
        }
      }
      if (selected == null) {
        return null;
      }

      rememberSelection(memory, selected, worker, gameTime);
    }

    return selected.immutable();
  }

  /**
   * Scans the 5x5x3 box around the target, minus its own column. standTierFor drops the far
   * corners such as (2,2), whose squared distance of 8 exceeds 5.
   */
  public static boolean hasAnyWorkStand(Level level, BlockPos target) {
    if (target == null || !level.isLoaded(target)) {
      return false;
    }
    BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos();
    for (int yOffset = -1; yOffset <= 1; yOffset++) {
      int y = target.getY() + yOffset;
      for (int dx = -2; dx <= 2; dx++) {
        for (int dz = -2; dz <= 2; dz++) {
          if (dx == 0 && dz == 0) {
            continue;
          }
          if (standTierFor(level, candidate.set(target.getX() + dx, y, target.getZ() + dz), target) != null) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Scans only the 3x3x3 box, which matches the cardinal and diagonal reach of
   * isDirectAdjacentStandFor.
   */
  public static boolean hasAnyAdjacentWorkStand(Level level, BlockPos target) {
    if (target == null || !level.isLoaded(target)) {
      return false;
    }
    BlockPos.MutableBlockPos candidate = new BlockPos.MutableBlockPos();
    for (int yOffset = -1; yOffset <= 1; yOffset++) {
      int y = target.getY() + yOffset;
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          if (dx == 0 && dz == 0) {
            continue;
          }
          candidate.set(target.getX() + dx, y, target.getZ() + dz);
          if (isDirectAdjacentStandFor(level, candidate, target)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True on an exact block match. Otherwise the worker's horizontal distance from the stand's
   * centre must be at most 0.8 blocks (0.64 squared) and its feet within 0.85 vertically. Example:
   * 0.7 blocks off centre gives 0.49 and passes.
   */
  public static boolean isAtStand(Entity worker, @Nullable BlockPos stand) {
    if (stand == null) {
      return false;
    }
    if (worker.blockPosition().equals(stand)) {
      return true;
    }

    double dx = worker.getX() - (stand.getX() + 0.5D);
    double dz = worker.getZ() - (stand.getZ() + 0.5D);
    double dy = Math.abs(worker.getY() - stand.getY());
    return dx * dx + dz * dz <= 0.64D && dy <= 0.85D;
  }

  /**
   * With no valid stand, only occupied cardinal stands count; otherwise occupied stands up to the
   * given stand's tier count. Success clears the approach memory, so the next job starts fresh.
   */
  public static boolean canWorkFrom(Level level, Entity worker, @Nullable BlockPos stand, BlockPos target) {
    if (target == null) {
      return false;
    }
    StandTier standTier = stand == null ? null : standTierFor(level, stand, target);
    StandTier allowed = standTier == null ? StandTier.CARDINAL : standTier;
    BlockPos occupied = findOccupiedWorkStand(level, worker, target, allowed);
    if (occupied != null) {
      clearApproach(worker);
      return true;
    }
    // Reached only when no nearby occupied stand qualified, so the worker must be at the given
    // stand itself.
    boolean valid = standTier != null && isAtStand(worker, stand);
    if (valid) {
      clearApproach(worker);
    }
    return valid;
  }

  /**
   * Direct-adjacent counterpart of canWorkFrom. It accepts any occupied cardinal or diagonal
   * stand, whatever the given stand's tier.
   */
  public static boolean canWorkFromAdjacent(Level level, Entity worker, @Nullable BlockPos stand, BlockPos target) {
    if (target == null) {
      return false;
    }
    BlockPos occupied = findOccupiedDirectAdjacentStand(level, worker, target);
    if (occupied != null) {
      clearApproach(worker);
      return true;
    }
    boolean valid = stand != null
        && isAtStand(worker, stand)
        && isDirectAdjacentStandFor(level, stand, target);
    if (valid) {
      clearApproach(worker);
    }
    return valid;
  }

  public static boolean navigateToStand(
      Level level,
      Entity worker,
      BlockPos target,
      @Nullable BlockPos stand,
      double speed
  ) {
    return navigateToStandInternal(level, worker, target, stand, speed, false);
  }

  public static boolean navigateToAdjacentStand(
      Level level,
      Entity worker,
      BlockPos target,
      @Nullable BlockPos stand,
      double speed
  ) {
    return navigateToStandInternal(level, worker, target, stand, speed, true);
  }

  /**
   * Returns true when the worker has arrived or a path is running or was started. It returns false
   * for a null stand, a worker that isn't a PathfinderMob, missing smart navigation, or a stand
   * rejected here.
   */
  private static boolean navigateToStandInternal(
      Level level,
      Entity worker,
      BlockPos target,
      @Nullable BlockPos stand,
      double speed,
      boolean directOnly
  ) {
    if (stand == null || !(worker instanceof PathfinderMob mob)) {
      return false;
    }
    boolean arrived = directOnly
        ? canWorkFromAdjacent(level, worker, stand, target)
        : canWorkFrom(level, worker, stand, target);
    if (arrived) {
      return true;
    }
    ApproachMemory memory = memoryFor(worker, target, level.getGameTime());
    // Keeps memory in step with the stand the caller passes, so a stand chosen by the caller gets
    // fresh stall tracking.
    if (!stand.equals(memory.selectedStand)) {
      rememberSelection(memory, stand, worker, level.getGameTime());
    }

    if (worker instanceof SmartNavigatingMob smartMob) {
      SmartNavigationManager navigation = smartMob.getSmartNavigation();
      if (navigation == null) {
        return false;
      }
      BlockPos activeTarget = navigation.getCurrentTarget();
      // The worker can't work from here yet, since the arrived check above failed. So an ARRIVED
      // or FAILED state on this same stand means the approach failed, and the stand is rejected
      // instead of requested again.
      if (stand.equals(activeTarget)) {
        if (navigation.isNavigating()) {
          return true;
        }
        if (navigation.getState() == SmartNavigationManager.NavigationState.ARRIVED
            || navigation.getState() == SmartNavigationManager.NavigationState.FAILED) {
          rejectStand(level, worker, target, stand);
          return false;
        }
      }
      boolean started = navigation.navigateTo(stand, sanitizeSpeed(speed));
      if (!started) {
        rejectStand(level, worker, target, stand);
      }
      return started;
    }

    // Any path already in progress is left running and counts as success; its destination is not
    // compared with stand.
    if (mob.getNavigation().isInProgress()) {
      return true;
    }
    // Aims at the block's horizontal centre, with the feet at the stand's Y.
    boolean started = mob.getNavigation().moveTo(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D, sanitizeSpeed(speed));
    if (!started) {
      rejectStand(level, worker, target, stand);
    }
    return started;
  }

  /**
   * Lets callers reject a stand after a failure they detected themselves, which starts its
   * cooldown and stops navigation.
   */
  public static void reportNavigationFailure(Level level, Entity worker, BlockPos target, @Nullable BlockPos stand) {
    if (stand != null) {
      rejectStand(level, worker, target, stand);
    }
  }

  /**
   * Removes the whole memory entry, so any rejection cooldowns for this worker are lost as well.
   */
  public static void clearApproach(Entity worker) {
    if (worker == null) {
      return;
    }
    synchronized (APPROACH_MEMORY) {
      APPROACH_MEMORY.remove(worker);
    }
  }

  /**
   * Delegates to isWorkStandFor, so it accepts only cardinal stands, which is narrower than
   * isDirectAdjacentStandFor.
   */
  public static boolean isAdjacentStandFor(Level level, BlockPos stand, BlockPos target) {
    return isWorkStandFor(level, stand, target);
  }

  /** Cardinal or diagonal neighbours only; no second-ring reach. */
  public static boolean isDirectAdjacentStandFor(Level level, BlockPos stand, BlockPos target) {
    StandTier tier = standTierFor(level, stand, target);
    return tier == StandTier.CARDINAL || tier == StandTier.DIAGONAL;
  }

  public static boolean isWorkStandFor(Level level, BlockPos stand, BlockPos target) {
    return standTierFor(level, stand, target) == StandTier.CARDINAL;
  }

  /**
   * Example offsets (dx, dz): (1,0) is CARDINAL, (1,1) is DIAGONAL, and (2,0) and (2,1) are
   * EXTENDED, while (2,2) gives null. A vertical offset of up to one block doesn't change the
   * tier, but a stand on an unsafe tile has no tier.
   */
  @Nullable
  private static StandTier standTierFor(Level level, @Nullable BlockPos stand, @Nullable BlockPos target) {
    if (stand == null || target == null) {
      return null;
    }
    if (Math.abs(stand.getY() - target.getY()) > 1) {
      return null;
    }
    int dx = Math.abs(stand.getX() - target.getX());
    int dz = Math.abs(stand.getZ() - target.getZ());
    int horizontalSq = dx * dx + dz * dz;
    if (horizontalSq == 0 || horizontalSq > 5 || Math.max(dx, dz) > 2) {
      return null;
    }
    if (!isSafeStandTile(level, stand)) {
      return null;
    }
    if (dx + dz == 1) {
      return StandTier.CARDINAL;
    }
    if (Math.max(dx, dz) == 1) {
      return StandTier.DIAGONAL;
    }
    return StandTier.EXTENDED;
  }

  /**
   * The stand, the block above and the block below must be loaded. Feet and head blocks must be
   * free of collision shapes and fluid. The floor's top face must be sturdy, and listed hazards
   * below or at the feet rule the tile out.
   */
  public static boolean isSafeStandTile(Level level, BlockPos stand) {
    if (stand == null) {
      return false;
    }
    if (!level.isLoaded(stand) || !level.isLoaded(stand.above()) || !level.isLoaded(stand.below())) {
      return false;
    }

    BlockState feet = level.getBlockState(stand);
    BlockState head = level.getBlockState(stand.above());
    BlockState floor = level.getBlockState(stand.below());

    if (!feet.getCollisionShape(level, stand).isEmpty()
        || !head.getCollisionShape(level, stand.above()).isEmpty()
        || !feet.getFluidState().isEmpty()
        || !head.getFluidState().isEmpty()) {
      return false;
    }
    if (!floor.isFaceSturdy(level, stand.below(), Direction.UP)) {
      return false;
    }

    return !floor.is(Blocks.MAGMA_BLOCK)
        && !floor.is(Blocks.CAMPFIRE)
        && !floor.is(Blocks.SOUL_CAMPFIRE)
        && !feet.is(Blocks.SWEET_BERRY_BUSH)
        && !feet.is(Blocks.CACTUS)
        && !feet.is(Blocks.FIRE)
        && !feet.is(Blocks.SOUL_FIRE);
  }

  /**
   * Checks the 27 block positions around the worker's own block and returns the first one it is
   * standing at whose tier is allowed. Ties go by scan order, not by nearest tier.
   */
  @Nullable
  private static BlockPos findOccupiedWorkStand(
      Level level,
      Entity worker,
      BlockPos target,
      StandTier allowed
  ) {
    BlockPos base = worker.blockPosition();
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          BlockPos candidate = base.offset(dx, dy, dz);
          if (!isAtStand(worker, candidate)) {
            continue;
          }
          StandTier tier = standTierFor(level, candidate, target);
          if (tier != null && allowed.allows(tier)) {
            return candidate.immutable();
          }
        }
      }
    }
    return null;
  }

  @Nullable
  private static BlockPos findOccupiedDirectAdjacentStand(Level level, Entity worker, BlockPos target) {
    BlockPos base = worker.blockPosition();
    for (int dy = -1; dy <= 1; dy++) {
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          BlockPos candidate = base.offset(dx, dy, dz);
          if (isAtStand(worker, candidate)
              && isDirectAdjacentStandFor(level, candidate, target)) {
            return candidate.immutable();
          }
        }
      }
    }
    return null;
  }

  /**
   * Creates memory on first use and resets it whenever the target differs. Switching targets
   * therefore discards the selection and all rejections.
   */
  private static ApproachMemory memoryFor(Entity worker, BlockPos target, long gameTime) {
    synchronized (APPROACH_MEMORY) {
      ApproachMemory memory = APPROACH_MEMORY.computeIfAbsent(worker, ignored -> new ApproachMemory());
      if (memory.target == null || !memory.target.equals(target)) {
        memory.resetFor(target, gameTime);
      }
      return memory;
    }
  }

  /**
   * Prefers the remembered stand, then the caller's cached one, as long as either still has a tier
   * and isn't rejected. A cached stand is adopted without resetting the stall counters.
   */
  @Nullable
  private static BlockPos chooseExistingSelection(
      Level level,
      BlockPos target,
      @Nullable BlockPos cached,
      ApproachMemory memory,
      long gameTime
  ) {
    if (memory.selectedStand != null
        && standTierFor(level, memory.selectedStand, target) != null
        && !isRejected(memory, memory.selectedStand, gameTime)) {
      return memory.selectedStand;
    }
    if (cached != null
        && standTierFor(level, cached, target) != null
        && !isRejected(memory, cached, gameTime)) {
      memory.selectedStand = cached.immutable();
      return memory.selectedStand;
    }
    return null;
  }

  @Nullable
  private static BlockPos chooseNewStand(
      Level level,
      Entity worker,
      BlockPos target,
      @Nullable BlockPos cached,
      List<BlockPos> candidates,
      ApproachMemory memory,
      long gameTime
  ) {
    // Each call advances the sequence, so the jitter in standScore changes between picks.
    int sequence = memory.selectionSequence++;
    // Sorting a copy leaves the caller's list untouched. Candidates are tried by ascending score,
    // and the first one that isn't rejected wins.
    List<BlockPos> ordered = new ArrayList<>(candidates);
    ordered.sort(Comparator.comparingDouble(spot ->
        standScore(level, worker, target, cached, spot, sequence)));
    for (BlockPos candidate : ordered) {
      if (!isRejected(memory, candidate, gameTime)) {
        return candidate.immutable();
      }
    }
    return null;
  }

  /**
   * Returns only the nearest tier that has any valid stand, and the extended list may be empty.
   * Same-level positions are listed first; because List.sort is stable, equal scores keep this
   * order.
   */
  private static List<BlockPos> collectStandCandidates(Level level, BlockPos target) {
    List<BlockPos> cardinal = new ArrayList<>();
    List<BlockPos> diagonal = new ArrayList<>();
    List<BlockPos> extended = new ArrayList<>();
    for (int yOffset : new int[]{0, 1, -1}) {
      int y = target.getY() + yOffset;
      for (int dx = -2; dx <= 2; dx++) {
        for (int dz = -2; dz <= 2; dz++) {
          if (dx == 0 && dz == 0) {
            continue;
          }
          BlockPos candidate = new BlockPos(target.getX() + dx, y, target.getZ() + dz);
          StandTier tier = standTierFor(level, candidate, target);
          if (tier == null) {
            continue;
          }
          switch (tier) {
            case CARDINAL -> cardinal.add(candidate.immutable());
            case DIAGONAL -> diagonal.add(candidate.immutable());
            case EXTENDED -> extended.add(candidate.immutable());
          }
        }
      }
    }
    if (!cardinal.isEmpty()) {
      return cardinal;
    }
    if (!diagonal.isEmpty()) {
      return diagonal;
    }
    return extended;
  }

  /**
   * The target's own column needs no skip here, because standTierFor returns null when the
   * horizontal distance is zero.
   */
  private static List<BlockPos> collectTierCandidates(Level level, BlockPos target, StandTier wanted) {
    List<BlockPos> result = new ArrayList<>();
    for (int yOffset : new int[]{0, 1, -1}) {
      for (int dx = -2; dx <= 2; dx++) {
        for (int dz = -2; dz <= 2; dz++) {
          BlockPos candidate = new BlockPos(target.getX() + dx, target.getY() + yOffset, target.getZ() + dz);
          if (standTierFor(level, candidate, target) == wanted) {
            result.add(candidate);
          }
        }
      }
    }
    return result;
  }

  /**
   * All cardinal and diagonal stands at every Y offset go into one list, unlike
   * collectStandCandidates, which keeps only the nearest tier.
   */
  private static List<BlockPos> collectDirectAdjacentCandidates(Level level, BlockPos target) {
    List<BlockPos> result = new ArrayList<>();
    for (int yOffset : new int[]{0, 1, -1}) {
      int y = target.getY() + yOffset;
      for (int dx = -1; dx <= 1; dx++) {
        for (int dz = -1; dz <= 1; dz++) {
          if (dx == 0 && dz == 0) {
            continue;
          }
          BlockPos candidate = new BlockPos(target.getX() + dx, y, target.getZ() + dz);
          if (isDirectAdjacentStandFor(level, candidate, target)) {
            result.add(candidate.immutable());
          }
        }
      }
    }
    return result;
  }

  /**
   * Lower is better. The score is the squared horizontal distance plus three times the vertical
   * gap, minus 0.25 for the cached stand, plus 12 if the line to the target is blocked, plus 0 to
   * 0.07 of jitter. Example: a clear stand 1.5 blocks away scores about 2.25, while a blocked one
   * 0.5 away scores 12.25.
   */
  private static double standScore(
      Level level,
      Entity worker,
      BlockPos target,
      @Nullable BlockPos cached,
      BlockPos candidate,
      int sequence
  ) {
    double dx = worker.getX() - (candidate.getX() + 0.5D);
    double dy = worker.getY() - candidate.getY();
    double dz = worker.getZ() - (candidate.getZ() + 0.5D);
    double score = dx * dx + dz * dz + Math.abs(dy) * 3.0D;
    if (cached != null && cached.equals(candidate)) {
      score -= 0.25D;
    }
    if (!hasClearInteractionLine(level, worker, candidate, target)) {
      score += 12.0D;
    }
    // The low three bits of a position-and-sequence hash pick the jitter. It only breaks near-ties
    // and never outweighs a whole block of distance.
    long hash = candidate.asLong() ^ ((long) sequence * -7046029254386353131L);
    score += (hash & 7L) * 0.01D;
    return score;
  }

  private static boolean hasClearInteractionLine(Level level, Entity worker, BlockPos stand, BlockPos target) {
    // Casts from the stand's centre at the worker's eye height, but never lower than one block
    // above the stand.
    Vec3 from = new Vec3(
        stand.getX() + 0.5D,
        stand.getY() + Math.max(1.0D, worker.getEyeHeight()),
        stand.getZ() + 0.5D
    );
    Vec3 to = Vec3.atCenterOf(target);
    BlockHitResult hit = level.clip(new ClipContext(
        from,
        to,
        ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE,
        worker
    ));
    // Only colliding blocks count and fluids are ignored. The line is clear if the ray misses or
    // the first block it hits is the target itself.
    return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
  }

  private static void observeProgress(ApproachMemory memory, Entity worker, BlockPos stand, long gameTime) {
    // Runs at most once per game tick, so several calls in the same tick don't inflate
    // stalledTicks.
    if (memory.lastObservedTick == gameTime) {
      return;
    }
    memory.lastObservedTick = gameTime;

    double dx = worker.getX() - (stand.getX() + 0.5D);
    double dy = worker.getY() - stand.getY();
    double dz = worker.getZ() - (stand.getZ() + 0.5D);
    double distanceSq = dx * dx + dy * dy + dz * dz;
    double movedSq = square(worker.getX() - memory.lastX)
        + square(worker.getY() - memory.lastY)
        + square(worker.getZ() - memory.lastZ);
    // Either getting closer to the stand or moving at all by more than 0.1 blocks resets the
    // stall. Example: sliding sideways 0.2 blocks gives movedSq 0.04 and counts as progress.
    boolean gotCloser = memory.lastDistanceSq - distanceSq > MIN_PROGRESS_SQ;
    if (gotCloser || movedSq > MIN_PROGRESS_SQ) {
      memory.stalledTicks = 0;
    } else {
      memory.stalledTicks++;
    }

    memory.lastDistanceSq = distanceSq;
    memory.lastX = worker.getX();
    memory.lastY = worker.getY();
    memory.lastZ = worker.getZ();
  }

  /**
   * Never fails while the worker is at the stand. Smart navigation that failed on this stand, or
   * reports ARRIVED more than two ticks after selection, fails it at once. Otherwise the hard and
   * soft stall limits decide.
   */
  private static boolean selectionFailed(Entity worker, BlockPos stand, ApproachMemory memory, long gameTime) {
    if (isAtStand(worker, stand)) {
      return false;
    }

    if (worker instanceof SmartNavigatingMob smartMob) {
      SmartNavigationManager navigation = smartMob.getSmartNavigation();
      if (navigation != null && stand.equals(navigation.getCurrentTarget())) {
        if (navigation.getState() == SmartNavigationManager.NavigationState.FAILED) {
          return true;
        }
        if (navigation.getState() == SmartNavigationManager.NavigationState.ARRIVED
            && gameTime - memory.selectedAtTick > 2L) {
          return true;
        }
      }
    }

    if (memory.stalledTicks >= HARD_STALL_TICKS) {
      return true;
    }
    // The soft limit applies only to PathfinderMob workers whose vanilla navigation has finished.
    return worker instanceof PathfinderMob mob
        && mob.getNavigation().isDone()
        && gameTime - memory.selectedAtTick >= SOFT_STALL_TICKS
        && memory.stalledTicks >= SOFT_STALL_TICKS;
  }

  /**
   * Starts the cooldown, clears the selection if it was this stand, and resets stall tracking. It
   * then resets smart navigation only if it targets this stand, but stops any vanilla path
   * outright.
   */
  private static void rejectStand(Level level, Entity worker, BlockPos target, BlockPos stand) {
    ApproachMemory memory = memoryFor(worker, target, level.getGameTime());
    memory.rejectedUntil.put(stand.asLong(), level.getGameTime() + STAND_RETRY_COOLDOWN_TICKS);
    if (stand.equals(memory.selectedStand)) {
      memory.selectedStand = null;
    }
    memory.stalledTicks = 0;
    memory.lastDistanceSq = Double.MAX_VALUE;

    if (worker instanceof SmartNavigatingMob smartMob) {
      SmartNavigationManager navigation = smartMob.getSmartNavigation();
      if (navigation != null && stand.equals(navigation.getCurrentTarget())) {
        navigation.reset();
      }
    } else if (worker instanceof PathfinderMob mob) {
      mob.getNavigation().stop();
    }
  }

  /**
   * Always stores the stand. Timing, stall and position baselines restart only when the stand
   * differs from the previous selection.
   */
  private static void rememberSelection(ApproachMemory memory, BlockPos stand, Entity worker, long gameTime) {
    boolean changed = memory.selectedStand == null || !memory.selectedStand.equals(stand);
    memory.selectedStand = stand.immutable();
    if (changed) {
      memory.selectedAtTick = gameTime;
      memory.lastObservedTick = Long.MIN_VALUE;
      memory.lastDistanceSq = Double.MAX_VALUE;
      memory.stalledTicks = 0;
      memory.lastX = worker.getX();
      memory.lastY = worker.getY();
      memory.lastZ = worker.getZ();
    }
  }

  private static void pruneRejected(ApproachMemory memory, long gameTime) {
    // Uses <= so it matches isRejected: a stand rejected until tick T is usable again at T.
    memory.rejectedUntil.entrySet().removeIf(entry -> entry.getValue() <= gameTime);
  }

  private static boolean isRejected(ApproachMemory memory, BlockPos stand, long gameTime) {
    return memory.rejectedUntil.getOrDefault(stand.asLong(), 0L) > gameTime;
  }

  /**
   * NaN or infinite speeds become 1.0, and other values are clamped to the range 0.05 to 2.0.
   * Example: 3.0 becomes 2.0.
   */
  private static double sanitizeSpeed(double speed) {
    if (!Double.isFinite(speed)) {
      return 1.0D;
    }
    return Math.max(0.05D, Math.min(2.0D, speed));
  }

  private static double square(double value) {
    return value * value;
  }
}
