package com.fenravan.iv.world.entity;
import com.fenravan.iv.compat.objanim.ObjanimFollowupPolicy;
import com.fenravan.iv.compat.objanim.ObjanimTreeWorkBridge;
import com.fenravan.iv.compat.objanim.ObjanimWorkCadence;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.TreeRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    private final LumberjackWorkGoal lumberjackWorkGoal;
    private boolean objanimNeedsShovel = false;
    private BlockPos objanimPendingShovelStumpPos = null;
    private String objanimPendingShovelSpeciesKey = "";

    // ═══════════════════════════════════════════════════════════════════════════
    // Configuration
    // ═══════════════════════════════════════════════════════════════════════════

    private byte desiredTreeType = 0;
    private BlockPos areaA = null, areaB = null;
    private boolean replant = true;

    final class ObjanimTreeWorkGoal extends Goal {
        private final ArrayDeque<QueryWindow> subdividedWindows = new ArrayDeque<>();
        private final ArrayDeque<ObjanimTreeWorkBridge.TargetToken> followupTargets = new ArrayDeque<>();
        private final HashSet<TargetKey> queuedTargetKeys = new HashSet<>();
        private int phase = 0;
        private int topWindowCursor;
        private int topWindowsRemaining;
        private int targetRetries;
        private int splitTransitions;
        private long nextApiTick;
        private long navigationDeadline;
        private long targetDeadline;
        private long activationAfter;
        private boolean stopRequested;
        private boolean preserveResumeOnStop;
        private boolean impactApplied;
        private boolean committedImpactResume;
        private ObjanimTreeWorkBridge.TargetToken targetToken;
        private ObjanimTreeWorkBridge.WorkResult impactResult;
        private BlockPos hitBlock;
        private BlockPos workStand;
        private BlockPos workAnchor;
        private boolean targetIsSuccessor;
        private BlockPos stumpRoot;
        private boolean stumpCompleted;
        private String workSpeciesKey = "";
        private BlockPos exactStumpRequeryPos;
        private String exactStumpRequerySpeciesKey = "";
        private boolean exactStumpRequerySuccessor;
        private double hitX = Double.NaN;
        private double hitY = Double.NaN;
        private double hitZ = Double.NaN;

        /**
         * Dispatches on the bridge status code; every branch either retargets, advances, or
         * requests a stop, and the pending impact is cleared first so it is not applied twice.
         */
        private void handleImpactResult(ServerLevel serverLevel,
                                        ObjanimTreeWorkBridge.WorkResult result) {
            long now = serverLevel.getGameTime();
            impactResult = null;
            impactApplied = false;
            switch (result.status()) {
                case 7 -> {
                    if (result.currentTarget() == null) {
                        requestStop(20);
                    } else {
                        setTargetForInspection(result.currentTarget(), now + 4L,
                            targetIsSuccessor, true);
                    }
                }
                case 5, 6 -> {
                    ObjanimTreeWorkBridge.TargetToken retry = result.currentTarget() != null
                        ? result.currentTarget()
                        : targetToken;
                    // Retries keep the original deadline (resetTargetDeadline false), so repeated
                    // busy results cannot extend work on one target indefinitely.
                    if (retry != null && now <= targetDeadline) {
                        setTargetForInspection(retry, now + 8L, targetIsSuccessor, false);
                    } else {
                        abandonClaimAndStop(now);
                    }
                }
                case 8, 9 -> {
                    // Caps split/spawn transitions at 64 per goal run; past that both returned
                    // tokens are released before the claims are abandoned.
                    if (++splitTransitions > 64) {
                        releaseToken(serverLevel, result.currentTarget());
                        releaseToken(serverLevel, result.spawnedTarget());
                        abandonClaimAndStop(now);
                        break;
                    }
                    // The current target is parked as a followup while the spawned one is
                    // inspected first as a successor.
                    enqueueFollowup(result.currentTarget());
                    if (result.spawnedTarget() != null) {
                        setTargetForInspection(result.spawnedTarget(), now + 6L, true, true);
                    } else {
                        advanceFollowupOrSearch(now);
                    }
                }
                case 3 -> {
                    if (result.currentTarget() != null) {
                        setTargetForInspection(result.currentTarget(), now + 4L, targetIsSuccessor, true);
                    } else if (isCurrentStump()) {
                        beginExactStumpRequery(BlockPos.of(targetToken.blockPos()), workSpeciesKey, now + 4L);
                    } else {
                        advanceFollowupOrSearch(now);
                    }
                }
                case 13 -> {
                    ObjanimTreeWorkBridge.TargetToken stump = result.currentTarget() != null
                        ? result.currentTarget()
                        : targetToken;
                    rememberObjanimShovelNeed(stump, workSpeciesKey);
                    // Continues searching only when the stump needs a shovel and one is held;
                    // otherwise it backs off 20 ticks.
                    if (stump != null && stump.kind() == 4
                        && objanimNeedsShovel) {
                        if (!hasShovel()) {
                            requestStop(20);
                        } else {
                            beginSearch(now + 4L);
                        }
                    } else {
                        requestStop(20);
                    }
                }
                case 12 -> {
                    requestStopPreservingResume(20);
                }
                case 10 -> {
                    if (isCurrentStump()) {
                        stumpCompleted = true;
                        clearObjanimShovelNeed();
                    }
                    advanceFollowupOrSearch(now);
                }
                case 0 -> {
                    // A navigation failure past the deadline or with no resolved hit block gives
                    // up the claim; otherwise it reports the failure, drops the stand and returns
                    // to phase 1 with at most 200 ticks to renavigate.
                    if (now > targetDeadline || targetToken == null || hitBlock == null) {
                        abandonClaimAndStop(now);
                    } else {
                        WorkInteractionHelper.reportNavigationFailure(
                            serverLevel, LumberjackEntity.this, hitBlock, workStand);
                        stopSmartNavigation();
                        workStand = null;
                        navigationDeadline = Math.min(targetDeadline, now + 200L);
                        nextApiTick = now + 4L;
                        phase = 1;
                    }
                }
                case 4 -> {
                    requestStop(200);
                }
                default ->
                    requestStop(20);
            }
        }

        private void tickCollect(ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            // Calls are gated both by the local retry tick and by a per-entity polling cadence
            // keyed on the UUID.
            if (now < nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            // Only kind 3 tokens are collected; anything else moves straight to the next followup
            // or a search.
            if (targetToken != null && targetToken.kind() == 3) {
                ObjanimTreeWorkBridge.WorkResult collected = ObjanimTreeWorkBridge.collectPortable(
                    serverLevel, LumberjackEntity.this, targetToken);
                if (collected.status() == 10
                    || collected.status() == 3) {
                    collectNearbyItemsAround(hitBlock == null ? LumberjackEntity.this.blockPosition() : hitBlock, 4.0);
                    advanceFollowupOrSearch(now);
                    return;
                }
                if (collected.status() == 6
                    || collected.status() == 5) {
                    targetRetries++;
                    if (now > targetDeadline) {
                        abandonClaimAndStop(now);
                    } else {
                        // Backoff grows by 2 ticks per retry from 6, capped at 20. Example: third
                        // retry waits min(20, 4 + 6) = 10 ticks.
                        nextApiTick = now + Math.min(20L, 4L + targetRetries * 2L);
                        phase = 2;
                    }
                    return;
                }
                if (collected.status() == 4) {
                    requestStop(200);
                    return;
                }
                requestStop(20);
                return;
            }
            advanceFollowupOrSearch(now);
        }

        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt) {
            setTargetForInspection(token, retryAt, targetIsSuccessor, true);
        }

        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt,
                                            boolean successor) {
            setTargetForInspection(token, retryAt, successor, true);
        }

        /**
         * Clears all per-target hit and stand state and returns to phase 2; the deadline is 400
         * ticks after retryAt unless the caller keeps the old one.
         */
        private void setTargetForInspection(ObjanimTreeWorkBridge.TargetToken token, long retryAt,
                                            boolean successor, boolean resetTargetDeadline) {
            targetToken = token;
            targetIsSuccessor = successor;
            if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                rememberSpecialTarget(serverLevel, token);
            }
            hitBlock = null;
            workStand = null;
            hitZ = hitY = hitX = Double.NaN;
            targetRetries = 0;
            if (resetTargetDeadline) {
                targetDeadline = retryAt + 400L;
            }
            nextApiTick = retryAt;
            phase = 2;
        }

        private void enqueueFollowup(ObjanimTreeWorkBridge.TargetToken token) {
            if (token == null) {
                return;
            }
            TargetKey key = TargetKey.of(token);
            if (queuedTargetKeys.contains(key)) {
                return;
            }
            // The followup queue holds at most 16 tokens; an overflowing token is released
            // immediately so its claim is not held.
            if (followupTargets.size() >= 16) {
                if (LumberjackEntity.this.level() instanceof ServerLevel serverLevel) {
                    releaseToken(serverLevel, token);
                }
                return;
            }
            queuedTargetKeys.add(key);
            // Newest followups are taken first (LIFO).
            followupTargets.addFirst(token);
        }

        private void advanceFollowupOrSearch(long now) {
            ObjanimTreeWorkBridge.TargetToken next = followupTargets.pollFirst();
            if (next != null) {
                // The key is removed when dequeued so the same target can be queued again later.
                queuedTargetKeys.remove(TargetKey.of(next));
                setTargetForInspection(next, now + 4L, true, true);
                return;
            }
            // A completed stump with replanting enabled hands the root and species to the work
            // goal and stops this goal after 1 tick instead of searching.
            if (stumpCompleted && stumpRoot != null && replant) {
                committedImpactResume = false;
                targetToken = null;
                LumberjackEntity.this.lumberjackWorkGoal.queueObjanimReplant(stumpRoot, workSpeciesKey);
                stumpCompleted = false;
                stumpRoot = null;
                requestStop(1);
                return;
            }
            stumpCompleted = false;
            stumpRoot = null;
            beginSearch(now + 4L);
        }

        private boolean isCurrentStump() {
            return targetToken != null && targetToken.kind() == 4;
        }

        private boolean isAllowedExactTarget(ServerLevel serverLevel, BlockPos pos) {
            if (pos == null || !LumberjackEntity.hasFullChunk(serverLevel, pos)
                || !serverLevel.getWorldBorder().isWithinBounds(pos)) {
                return false;
            }
            // Non-successor targets are checked against the work area; kind 1 and 4 targets are
            // instead checked at their owner block, which must be loaded and in the area, with the
            // hit within the root radius of it.
            if (!targetIsSuccessor) {
                if (!isOwnerBoundTarget(targetToken)) {
                    return LumberjackEntity.this.isInWorkArea(pos);
                }
                BlockPos owner = BlockPos.of(targetToken.blockPos());
                return LumberjackEntity.hasFullChunk(serverLevel, owner)
                    && LumberjackEntity.this.isInWorkArea(owner)
                    && ObjanimFollowupPolicy.withinRootRadius(owner.getX(), owner.getY(), owner.getZ(),
                        pos.getX(), pos.getY(), pos.getZ());
            }
            // Successor targets are bounded by the root radius around workAnchor and are rejected
            // while no anchor is set.
            return workAnchor != null && ObjanimFollowupPolicy.withinRootRadius(
                workAnchor.getX(), workAnchor.getY(), workAnchor.getZ(),
                pos.getX(), pos.getY(), pos.getZ());
        }

        private boolean isOwnerBoundTarget(ObjanimTreeWorkBridge.TargetToken token) {
            return token != null
                && (token.kind() == 1 || token.kind() == 4);
        }

        private void rememberSpecialTarget(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetToken token) {
            if (token == null) return;

            if (token.kind() == 4) {
                BlockPos pos = BlockPos.of(token.blockPos());
                // The stump root is remembered only when its chunk is loaded and it lies in the
                // work area.
                if (LumberjackEntity.hasFullChunk(serverLevel, pos)
                    && LumberjackEntity.this.isInWorkArea(pos)) {
                    stumpRoot = pos.immutable();
                }
            }
        }

        private void setExactHit(double x, double y, double z) {
            hitX = x;
            hitY = y;
            hitZ = z;
            hitBlock = BlockPos.containing(x, y, z).immutable();
        }

        private void faceExactHit() {
            if (!Double.isFinite(hitX) || !Double.isFinite(hitY) || !Double.isFinite(hitZ)) {
                return;
            }
            LumberjackEntity.this.getLookControl().setLookAt(hitX, hitY, hitZ, 40.0F, 40.0F);
            double dx = hitX - LumberjackEntity.this.getX();
            double dz = hitZ - LumberjackEntity.this.getZ();
            // Skips turning when the hit is almost directly above or below, where atan2 gives an
            // unstable angle.
            if (dx * dx + dz * dz > 1.0e-8) {
                // Minecraft yaw is 0 facing +Z, so the atan2 angle is shifted by 90 degrees.
                float target = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
                float turn = Mth.wrapDegrees(target - LumberjackEntity.this.getYRot());
                // Body yaw turns at most 20 degrees per call toward the hit point.
                LumberjackEntity.this.setYRot(LumberjackEntity.this.getYRot()
                    + Mth.clamp(turn, -20.0F, 20.0F));
                LumberjackEntity.this.setYBodyRot(LumberjackEntity.this.getYRot());
            }
        }

        private void abandonClaimAndStop(long now) {
            releaseHeldObjanimClaims();
            // Backoff only ever lengthens an existing activation delay, never shortens it.
            activationAfter = Math.max(activationAfter, now + 20L);
            stopRequested = true;
        }

        private void handleSearchExhausted(long now) {
            BlockPos exactRoot = exactSearchRoot();
            // An exhausted exact search means the stump is gone, so it is treated as completed and
            // any matching pending shovel need is cleared.
            if (exactRoot != null) {
                BlockPos removedStump = exactRoot;
                String requirement = exactSearchSpeciesKey();
                if (objanimPendingShovelStumpPos != null
                    && objanimPendingShovelStumpPos.equals(removedStump)) {
                    clearObjanimShovelNeed();
                }
                exactStumpRequeryPos = null;
                exactStumpRequerySpeciesKey = "";
                exactStumpRequerySuccessor = false;
                stumpRoot = removedStump.immutable();
                stumpCompleted = true;
                workSpeciesKey = requirement;
                advanceFollowupOrSearch(now);
                return;
            }
            // A broad search with nothing found backs off 200 ticks.
            requestStop(200);
        }

        private String requiredSpeciesKey() {
            String exact = exactSearchSpeciesKey();
            if (!exact.isEmpty()) return exact;

            // Type 0 means no species restriction.
            return desiredTreeType == 0 ? "" : TreeRegistry.getTreeTypeKey(desiredTreeType);
        }

        private void beginExactStumpRequery(BlockPos pos, String speciesKey, long now) {
            String normalized = normalizeObjanimSpeciesKey(speciesKey);
            // An exact requery needs a position, a non-empty normalized species and a position
            // inside the work area; otherwise the goal stops.
            if (pos == null || normalized.isEmpty() || !LumberjackEntity.this.isInWorkArea(pos)) {
                requestStop(20);
                return;
            }
            exactStumpRequeryPos = pos.immutable();
            exactStumpRequerySpeciesKey = normalized;
            exactStumpRequerySuccessor = targetIsSuccessor;
            beginSearch(now);
        }

        private boolean isExactStumpSearch() {
            return exactSearchRoot() != null;
        }

        private BlockPos exactSearchRoot() {
            // A pending shovel stump takes precedence over an ordinary stump requery.
            return objanimNeedsShovel && objanimPendingShovelStumpPos != null
                ? objanimPendingShovelStumpPos
                : exactStumpRequeryPos;
        }

        private String exactSearchSpeciesKey() {
            return objanimNeedsShovel && objanimPendingShovelStumpPos != null
                ? objanimPendingShovelSpeciesKey
                : exactStumpRequerySpeciesKey;
        }

        private void releaseHeldObjanimClaims() {
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) {
                return;
            }
            releaseToken(serverLevel, targetToken);
            // Followup tokens are released but left in the queue and key set.
            for (ObjanimTreeWorkBridge.TargetToken token : followupTargets) {
                releaseToken(serverLevel, token);
            }
        }

        private void releaseToken(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetToken token) {
            if (token != null) {
                ObjanimTreeWorkBridge.release(serverLevel, LumberjackEntity.this, token);
            }
        }

        private void requestStop(int backoffTicks) {
            // A backoff under 1 tick is raised to 1.
            activationAfter = Math.max(activationAfter,
                LumberjackEntity.this.level().getGameTime() + Math.max(1, backoffTicks));
            stopRequested = true;
        }

        private void requestStopPreservingResume(int backoffTicks) {
            preserveResumeOnStop = true;
            requestStop(backoffTicks);
        }

        private int totalTopWindows() {
            if (areaA == null || areaB == null) return 0;
            int minChunkX = Math.min(areaA.getX(), areaB.getX()) >> 4;
            int maxChunkX = Math.max(areaA.getX(), areaB.getX()) >> 4;
            int minChunkZ = Math.min(areaA.getZ(), areaB.getZ()) >> 4;
            int maxChunkZ = Math.max(areaA.getZ(), areaB.getZ()) >> 4;
            // Chunk spans are paired into 2-chunk columns, rounding up. Example: chunks 3..6 give
            // (6-3+2)/2 = 2 columns, chunks 3..3 give 1.
            int columns = ((maxChunkX - minChunkX) + 2) / 2;
            int rows = ((maxChunkZ - minChunkZ) + 2) / 2;
            return Math.max(0, columns * rows);
        }

        private QueryWindow nextQueryWindow() {
            QueryWindow split = subdividedWindows.pollFirst();
            if (split != null) return split;
            if (topWindowsRemaining <= 0 || areaA == null || areaB == null) return null;

            int minX = Math.min(areaA.getX(), areaB.getX());
            int maxX = Math.max(areaA.getX(), areaB.getX());
            int minZ = Math.min(areaA.getZ(), areaB.getZ());
            int maxZ = Math.max(areaA.getZ(), areaB.getZ());
            int minChunkX = minX >> 4;
            int maxChunkX = maxX >> 4;
            int minChunkZ = minZ >> 4;
            int maxChunkZ = maxZ >> 4;
            int columns = ((maxChunkX - minChunkX) + 2) / 2;
            int rows = ((maxChunkZ - minChunkZ) + 2) / 2;
            // At least 1 so floorMod and the modulo below never divide by zero.
            int total = Math.max(1, columns * rows);
            // floorMod keeps the cursor in range even if it went negative or the area shrank since
            // it was last advanced.
            int wrappedCursor = Math.floorMod(topWindowCursor, total);
            // The cursor wraps, so successive calls cycle through every 2x2 chunk window before
            // revisiting one; topWindowsRemaining bounds how many are handed out.
            topWindowCursor = (wrappedCursor + 1) % total;
            topWindowsRemaining--;

            // Each top-level window covers up to 2x2 chunks, clipped to the work area
            int column = wrappedCursor % columns;
            int row = wrappedCursor / columns;
            int startChunkX = minChunkX + column * 2;
            int startChunkZ = minChunkZ + row * 2;
            // The last column or row may cover only one chunk when the chunk span is odd.
            int endChunkX = Math.min(maxChunkX, startChunkX + 1);
            int endChunkZ = Math.min(maxChunkZ, startChunkZ + 1);
            // Block bounds are clipped to the work area, so edge windows can be narrower than 32
            // blocks.
            return new QueryWindow(
                Math.max(minX, startChunkX << 4),
                Math.min(maxX, (endChunkX << 4) + 15),
                Math.max(minZ, startChunkZ << 4),
                Math.min(maxZ, (endChunkZ << 4) + 15));
        }

        private void enqueueSmallerWindows(QueryWindow window) {
            int width = window.maxX - window.minX + 1;
            int depth = window.maxZ - window.minZ + 1;
            // Windows at most 8x8 blocks are leaves and are not split further.
            if (width <= 8 && depth <= 8) return;
            // The lower half takes the extra block on odd sizes. Example: minX 0, width 17 gives
            // midX 8, halves 0..8 and 9..16.
            int midX = window.minX + (width - 1) / 2;
            int midZ = window.minZ + (depth - 1) / 2;
            ArrayList<QueryWindow> children = new ArrayList<>(4);
            addWindow(children, window.minX, midX, window.minZ, midZ);
            addWindow(children, midX + 1, window.maxX, window.minZ, midZ);
            addWindow(children, window.minX, midX, midZ + 1, window.maxZ);
            addWindow(children, midX + 1, window.maxX, midZ + 1, window.maxZ);
            // Children are pushed in reverse so they are polled in the order added, ahead of any
            // older subdivided windows (depth-first).
            for (int i = children.size() - 1; i >= 0; i--) {
                subdividedWindows.addFirst(children.get(i));
            }
        }

        private void addWindow(List<QueryWindow> target, int minX, int maxX, int minZ, int maxZ) {
            // Degenerate halves from a one-block-wide window are dropped.
            if (minX <= maxX && minZ <= maxZ) target.add(new QueryWindow(minX, maxX, minZ, maxZ));
        }

        private boolean windowFullyLoaded(ServerLevel serverLevel, QueryWindow window) {
            // The clamped height is computed and discarded; only chunk presence decides the
            // result.
            Mth.clamp(queryMinY(), serverLevel.getMinBuildHeight(),
                serverLevel.getMaxBuildHeight() - 1);
            for (int chunkX = window.minX >> 4; chunkX <= window.maxX >> 4; chunkX++) {
                for (int chunkZ = window.minZ >> 4; chunkZ <= window.maxZ >> 4; chunkZ++) {
                    // getChunkNow never loads or generates a chunk, so a window touching any
                    // unloaded chunk is reported as not ready instead of forcing a load.
                    if (serverLevel.getChunkSource().getChunkNow(chunkX, chunkZ) == null) {
                        return false;
                    }
                }
            }
            return true;
        }

        private int queryMinY() {
            // The query extends 5 blocks below and 30 above the marked area, clamped to build
            // limits; both bounds assume areaA and areaB are set.
            return Math.max(level().getMinBuildHeight(),
                Math.min(areaA.getY(), areaB.getY()) - 5);
        }

        private int queryMaxY() {
            return Math.min(level().getMaxBuildHeight() - 1,
                Math.max(areaA.getY(), areaB.getY()) + 30);
        }

        private record QueryWindow(int minX, int maxX, int minZ, int maxZ) {}

        private record TargetKey(int kind, long blockPos, UUID entityUuid, long revision) {
            static TargetKey of(ObjanimTreeWorkBridge.TargetToken token) {
                return new TargetKey(token.kind(), token.blockPos(), token.entityUuid(), token.revision());
            }
        }
    }

    class LumberjackWorkGoal extends Goal {

        private BlockPos target;
        private BlockPos treeBase;
        private BlockPos treeApproachStand;
        private BlockPos logWorkStand;
        private BlockPos replantStand;
        private BlockPos ladderEntryStand;
        private int ladderSideFailureTicks = 0;
        private String pendingTreeAbandonReason = null;
        private List<BlockPos> treeLogs = new ArrayList<>();
        private int workTicks = 0;
        private boolean cutting = false;
        private boolean depositing = false;
        private boolean replanting = false;
        private long replantRetryAt = 0;
        private boolean descending = false;
        private boolean suspendedSafeDescent = false;
        private boolean goalRunning = false;

        private long lastSafeDescentLeaseRenewal = Long.MIN_VALUE;

        private boolean climbedToTop = false;

    }
}
