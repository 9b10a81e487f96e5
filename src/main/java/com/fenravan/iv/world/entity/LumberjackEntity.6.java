package com.fenravan.iv.world.entity;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.objanim.ObjanimFollowupPolicy;
import com.fenravan.iv.compat.objanim.ObjanimStumpResumePolicy;
import com.fenravan.iv.compat.objanim.ObjanimTreeWorkBridge;
import com.fenravan.iv.compat.objanim.ObjanimWorkCadence;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkActorCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {
    private boolean objanimNeedsShovel = false;
    private final ArrayList<SavedObjanimTarget> objanimResumeTargets = new ArrayList<>();
    private BlockPos objanimResumeAnchor;
    private String objanimResumeSpeciesKey = "";

    private record SavedObjanimTarget(int kind, long blockPos, java.util.UUID entityUuid, long revision) {
        static SavedObjanimTarget of(ObjanimTreeWorkBridge.TargetToken token) {
            return token == null ? null : new SavedObjanimTarget(token.kind(), token.blockPos(), token.entityUuid(), token.revision());
        }
    }

    private record ObjanimResumeSnapshot(BlockPos anchor, String speciesKey, List<SavedObjanimTarget> targets) {}

    final class ObjanimTreeWorkGoal extends Goal {
        private final ArrayDeque<QueryWindow> subdividedWindows = new ArrayDeque<>();
        private final ArrayDeque<ObjanimTreeWorkBridge.TargetToken> followupTargets = new ArrayDeque<>();
        private final HashSet<TargetKey> queuedTargetKeys = new HashSet<>();
        // 0 search, 1 navigate, 2 inspect, 3 swing, 4 collect
        private int phase = 0;
        private int topWindowsRemaining;
        private int queryCalls;
        private int swingTick;
        private int targetRetries;
        private long nextApiTick;
        private long navigationDeadline;
        private long targetDeadline;
        private boolean stopRequested;
        private boolean preserveResumeOnStop;
        private boolean impactApplied;
        private boolean running;
        private int postImpactPhase = 2;
        private boolean postImpactStopRequested;
        private boolean postImpactPreserveResume;
        private boolean committedImpactResume;
        private ObjanimTreeWorkBridge.TargetToken targetToken;
        private ObjanimTreeWorkBridge.WorkResult impactResult;
        private BlockPos hitBlock;
        private BlockPos workStand;
        private BlockPos workAnchor;
        private boolean targetIsSuccessor;
        private String workSpeciesKey = "";
        private BlockPos exactStumpRequeryPos;
        private String exactStumpRequerySpeciesKey = "";
        private boolean exactStumpRequerySuccessor;
        private double hitX = Double.NaN;
        private double hitY = Double.NaN;
        private double hitZ = Double.NaN;

        private record QueryWindow(int minX, int maxX, int minZ, int maxZ) {
        }

        private record TargetKey(int kind, long blockPos, UUID entityUuid, long revision) {
            static TargetKey of(ObjanimTreeWorkBridge.TargetToken token) {
                return new TargetKey(token.kind(), token.blockPos(), token.entityUuid(), token.revision());
            }
        }

        /**
         * Returns null when the goal is not running, or when there is nothing worth resuming: no
         * saved targets, no anchor or no species. Callers treat null as "nothing to persist".
         */
        private ObjanimResumeSnapshot snapshotSuccessorState() {
            if (!this.running) {
                return null;
            }
            ArrayList<SavedObjanimTarget> saved = new ArrayList<>();
            BlockPos anchor = this.workAnchor;
            // A pending exact stump requery takes priority over the current target; the stump
            // position doubles as the anchor when none was set.
            if (this.exactStumpRequeryPos != null) {
                // Placeholder stump entry so the exact requery resumes after reload
                saved.add(new SavedObjanimTarget(
                        4, this.exactStumpRequeryPos.asLong(), new UUID(0L, 0L), Long.MIN_VALUE));
                if (anchor == null) {
                    anchor = this.exactStumpRequeryPos;
                }
            } else if (this.targetIsSuccessor || this.committedImpactResume) {
                SavedObjanimTarget primary = this.targetToken == null
                        ? null
                        : SavedObjanimTarget.of(this.targetToken);
                if (primary != null) {
                    saved.add(primary);
                }
            }
            // At most 17 entries are saved in total, counting the primary or placeholder entry, so
            // followups beyond that are dropped.
            for (ObjanimTreeWorkBridge.TargetToken queued : this.followupTargets) {
                if (saved.size() >= 17) {
                    break;
                }
                saved.add(SavedObjanimTarget.of(queued));
            }
            // The requery species wins over the work species because the requery pending here will
            // drive the next search.
            String species = !this.exactStumpRequerySpeciesKey.isEmpty()
                    ? this.exactStumpRequerySpeciesKey
                    : this.workSpeciesKey;
            return saved.isEmpty() || anchor == null || species.isEmpty()
                    ? null
                    : new ObjanimResumeSnapshot(
                            anchor.immutable(), species, List.copyOf(saved));
        }

        /**
         * Rebuilds the in-memory queue from the persisted resume fields. Any missing piece, or an
         * anchor now outside the work area, wipes the saved state so it is not retried every
         * start.
         */
        private boolean restorePersistedSuccessorState(long now) {
            if (LumberjackEntity.this.objanimResumeAnchor == null
                    || LumberjackEntity.this.objanimResumeSpeciesKey.isEmpty()
                    || LumberjackEntity.this.objanimResumeTargets.isEmpty()
                    || !LumberjackEntity.this.isInWorkArea(
                            LumberjackEntity.this.objanimResumeAnchor)) {
                LumberjackEntity.this.clearObjanimResumeState();
                return false;
            }
            ArrayList<ObjanimTreeWorkBridge.TargetToken> restored = new ArrayList<>();
            // Tokens the bridge can no longer restore come back as null and are skipped. The
            // 17-entry cap matches the one used when saving.
            for (SavedObjanimTarget saved : LumberjackEntity.this.objanimResumeTargets) {
                if (restored.size() >= 17) {
                    break;
                }
                ObjanimTreeWorkBridge.TargetToken token = ObjanimTreeWorkBridge.restoreToken(
                        saved.kind(), saved.blockPos(), saved.entityUuid(), saved.revision());
                if (token != null) {
                    restored.add(token);
                }
            }
            if (restored.isEmpty()) {
                LumberjackEntity.this.clearObjanimResumeState();
                return false;
            }
            this.workAnchor = LumberjackEntity.this.objanimResumeAnchor.immutable();
            this.workSpeciesKey = LumberjackEntity.this.objanimResumeSpeciesKey;
            // The first restored token becomes the active target. The rest are deduplicated
            // through queuedTargetKeys, so a key that is already queued is not added twice.
            ObjanimTreeWorkBridge.TargetToken first = restored.get(0);
            for (int i = 1; i < restored.size(); i++) {
                ObjanimTreeWorkBridge.TargetToken queued = restored.get(i);
                TargetKey key = TargetKey.of(queued);
                if (this.queuedTargetKeys.add(key)) {
                    this.followupTargets.addLast(queued);
                }
            }
            // The saved state is only consumed on success; on failure it was already cleared
            // above.
            this.setTargetForInspection(first, now, true, true);
            return true;
        }

        @Override
        public void tick() {
            // Work only runs on the server side. On a client level the goal stops after a short
            // delay.
            if (!(LumberjackEntity.this.level() instanceof ServerLevel serverLevel)) {
                this.requestStop(20);
                return;
            }
            switch (this.phase) {
                case 0 -> this.tickSearch(serverLevel);
                case 1 -> this.tickNavigate(serverLevel);
                case 2 -> this.tickInspect(serverLevel);
                case 3 -> this.tickSwing(serverLevel);
                case 4 -> this.tickCollect(serverLevel);
                default -> this.requestStop(20);
            }
        }

        /**
         * Resets all per-target state. When an exact stump root is pending, the search is narrowed
         * to that single column (min equals max on both X and Z), so no top-level windows are
         * used.
         */
        private void beginSearch(long now) {
            this.committedImpactResume = false;
            this.phase = 0;
            this.targetToken = null;
            this.hitBlock = null;
            this.workStand = null;
            this.workAnchor = null;
            this.targetIsSuccessor = false;
            this.hitX = Double.NaN;
            this.hitZ = this.hitX;
            this.hitY = this.hitX;
            this.targetRetries = 0;
            this.queryCalls = 0;
            this.subdividedWindows.clear();
            BlockPos exactRoot = this.exactSearchRoot();
            if (exactRoot != null) {
                this.subdividedWindows.addLast(new QueryWindow(
                        exactRoot.getX(), exactRoot.getX(),
                        exactRoot.getZ(), exactRoot.getZ()));
                this.topWindowsRemaining = 0;
                this.workSpeciesKey = this.exactSearchSpeciesKey();
            } else {
                this.topWindowsRemaining = this.totalTopWindows();
            }
            // Stagger queries between workers by entity id
            this.nextApiTick = now + Math.floorMod(LumberjackEntity.this.getId(), 2);
            // With no windows at all there is nothing to search, so the goal backs off for the
            // long delay.
            if (this.topWindowsRemaining <= 0 && this.subdividedWindows.isEmpty()) {
                this.requestStop(200);
            }
        }

        private void tickSearch(ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            if (now < this.nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            // There is a hard cap of 128 queries per search. When a shovel is needed, the retry
            // delay is shorter (20 instead of 200) so the stump follow-up resumes sooner.
            if (this.queryCalls >= 128) {
                this.requestStop(LumberjackEntity.this.objanimNeedsShovel ? 20 : 200);
                return;
            }
            QueryWindow window = this.nextQueryWindow();
            if (window == null) {
                this.handleSearchExhausted(now);
                return;
            }
            // The query is skipped on unloaded chunks. An exact stump window is pushed back to the
            // front so it is retried, not lost; other windows are simply consumed.
            if (!this.windowFullyLoaded(serverLevel, window)) {
                if (this.isExactStumpSearch()) {
                    this.subdividedWindows.addFirst(window);
                }
                this.nextApiTick = now + 2L;
                return;
            }
            this.queryCalls++;
            this.nextApiTick = now + 2L;
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            ObjanimTreeWorkBridge.TargetResult result = ObjanimTreeWorkBridge.queryNearest(serverLevel, LumberjackEntity.this,
                    eye.x, eye.y, eye.z,
                    window.minX, this.queryMinY(), window.minZ,
                    window.maxX + 0.999, this.queryMaxY() + 0.999, window.maxZ + 0.999,
                    64, this.requiredSpeciesKey());
            if (result.status() == 1) {
                // A found target that fails local checks must be released, or the bridge would
                // keep the claim held for this worker.
                if (!this.acceptFoundTarget(serverLevel, result)) {
                    ObjanimTreeWorkBridge.release(serverLevel, LumberjackEntity.this, result.target());
                    this.nextApiTick = now + 2L;
                }
                return;
            }
            // Window too busy: retry it, or split it into smaller ones
            if (result.status() == 5 || result.status() == 6) {
                if (this.isExactStumpSearch()) {
                    this.subdividedWindows.addFirst(window);
                } else {
                    this.enqueueSmallerWindows(window);
                }
                this.nextApiTick = now + 4L;
                return;
            }
            // A miss (0) or an invalid result (2) during an exact stump search can prove the stump
            // gone. The search then ends as if exhausted, instead of stopping with an error delay.
            boolean exactMiss = result.status() == 0;
            boolean exactInvalid = result.status() == 2;
            if (ObjanimStumpResumePolicy.provesRemoved(
                    this.isExactStumpSearch(),
                    true,
                    exactMiss,
                    exactInvalid)) {
                this.handleSearchExhausted(now);
                return;
            }
            // An ordinary miss just lets the next window be tried on the following poll.
            if (exactMiss) {
                return;
            }
            if (result.status() == 11) {
                this.requestStop(20);
                return;
            }
            this.requestStop(200);
        }

        /**
         * Returns false without changing goal state, so the caller can release the claim. State is
         * only written once every check has passed.
         */
        private boolean acceptFoundTarget(ServerLevel serverLevel, ObjanimTreeWorkBridge.TargetResult result) {
            if (result.target() == null || !result.hasFiniteHit()) {
                return false;
            }
            BlockPos exactRoot = this.exactSearchRoot();
            // An exact stump search accepts only a kind-4 target located exactly at the requested
            // root.
            if (exactRoot != null && (result.target().kind() != 4
                    || result.target().blockPos() != exactRoot.asLong())) {
                return false;
            }
            String species = ObjanimTreeWorkBridge.speciesKey(
                    serverLevel, result.target());
            String required = this.requiredSpeciesKey();
            // An empty species is always rejected. An empty required key accepts any species.
            if (species.isEmpty()
                    || !(required.isEmpty() || required.equals(species))) {
                return false;
            }
            BlockPos candidateHit = BlockPos.containing(
                    result.hitX(), result.hitY(), result.hitZ());
            boolean ownerBound = this.isOwnerBoundTarget(result.target());
            BlockPos owner = ownerBound
                    ? BlockPos.of(result.target().blockPos())
                    : null;
            // Owner-bound targets are anchored at the token's block position. That owner must be
            // loaded and in the work area, and the hit must lie within the root radius of it.
            boolean ownerInside = owner != null
                    && hasFullChunk(serverLevel, owner)
                    && LumberjackEntity.this.isInWorkArea(owner);
            boolean hitWithinRoot = owner != null
                    && ObjanimFollowupPolicy.withinRootRadius(
                            owner.getX(), owner.getY(), owner.getZ(),
                            candidateHit.getX(), candidateHit.getY(),
                            candidateHit.getZ());
            if (!hasFullChunk(serverLevel, candidateHit)
                    || !ObjanimFollowupPolicy.initialTargetAllowed(
                            ownerBound,
                            ownerInside,
                            LumberjackEntity.this.isInWorkArea(candidateHit),
                            hitWithinRoot)
                    || !WorkInteractionHelper.hasAnyWorkStand(
                            serverLevel, candidateHit)) {
                return false;
            }
            // A target found through an exact search counts as a successor when a shovel is
            // pending or the requery was started for a successor. This affects whether it is
            // persisted for resume.
            boolean exactSuccessor = exactRoot != null
                    && (LumberjackEntity.this.objanimNeedsShovel
                            || this.exactStumpRequerySuccessor);
            this.targetToken = result.target();
            this.workSpeciesKey = species;
            rememberSpecialTarget(serverLevel, this.targetToken);
            this.setExactHit(result.hitX(), result.hitY(), result.hitZ());
            // Non-owner-bound targets anchor on the hit block itself, which setExactHit has just
            // set.
            this.workAnchor = ownerBound ? owner.immutable() : this.hitBlock;
            this.targetIsSuccessor = exactSuccessor;
            this.exactStumpRequeryPos = null;
            this.exactStumpRequerySpeciesKey = "";
            this.exactStumpRequerySuccessor = false;
            this.subdividedWindows.clear();
            this.topWindowsRemaining = 0;
            // The whole target gets 400 ticks. Navigation gets 200, and that navigation window is
            // renewed when inspection sends the goal back to phase 1.
            this.targetDeadline = serverLevel.getGameTime() + 400L;
            this.navigationDeadline = serverLevel.getGameTime() + 200L;
            this.phase = 1;
            return true;
        }

        private void tickNavigate(ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            // Losing the token or hit block, or a hit block that is no longer allowed, abandons
            // the claim instead of leaving it held.
            if (this.targetToken == null
                    || this.hitBlock == null
                    || !isAllowedExactTarget(serverLevel, this.hitBlock)) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (now > this.navigationDeadline || now > this.targetDeadline) {
                this.abandonClaimAndStop(now);
                return;
            }
            // The current stand is passed back in, so the helper may keep it and avoid swapping
            // stands every tick.
            this.workStand = WorkInteractionHelper.findBestStand(
                    serverLevel, LumberjackEntity.this, this.hitBlock, this.workStand);
            if (this.workStand == null) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (!WorkInteractionHelper.canWorkFrom(serverLevel, LumberjackEntity.this, this.workStand, this.hitBlock)) {
                WorkInteractionHelper.navigateToStand(serverLevel, LumberjackEntity.this, this.hitBlock, this.workStand, 1.0);
                return;
            }
            // Navigation is stopped before inspecting; otherwise the worker could drift away from
            // the stand it was checked at.
            LumberjackEntity.this.stopSmartNavigation();
            this.phase = 2;
            this.nextApiTick = now;
        }

        private void tickInspect(ServerLevel serverLevel) {
            long now = serverLevel.getGameTime();
            if (this.targetToken == null || now > this.targetDeadline) {
                this.abandonClaimAndStop(now);
                return;
            }
            if (now < this.nextApiTick) {
                return;
            }
            if (!ObjanimWorkCadence.isPollingTick(LumberjackEntity.this.getUUID(), now)) {
                return;
            }
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            ObjanimTreeWorkBridge.TargetResult inspected = ObjanimTreeWorkBridge.inspect(
                    serverLevel, LumberjackEntity.this, this.targetToken, eye.x, eye.y, eye.z);
            if (inspected.status() == 1 && inspected.target() != null && inspected.hasFiniteHit()) {
                BlockPos previous = this.hitBlock;
                this.targetToken = inspected.target();
                this.setExactHit(inspected.hitX(), inspected.hitY(), inspected.hitZ());
                if (!isAllowedExactTarget(serverLevel, this.hitBlock)) {
                    this.abandonClaimAndStop(now);
                    return;
                }
                // A stroke only starts when two consecutive inspections agree on the hit block and
                // the stand still reaches it. Kind 3 targets skip the swing and go straight to
                // collect.
                if (previous != null && previous.equals(this.hitBlock)
                        && WorkInteractionHelper.canWorkFrom(serverLevel, LumberjackEntity.this, this.workStand, this.hitBlock)) {
                    this.targetRetries = 0;
                    if (this.targetToken.kind() == 3) {
                        this.phase = 4;
                        this.nextApiTick = now;
                    } else {
                        this.beginVisibleStroke();
                    }
                    return;
                }
                // Hit point moved or stand no longer usable: navigate again
                this.workStand = null;
                this.navigationDeadline = now + 200L;
                this.phase = 1;
                return;
            }
            // When busy, the backoff grows by 2 ticks per retry from a base of 4, capped at 20.
            // For example, retry 3 waits 10 ticks and retry 8 or more waits 20.
            if (inspected.status() == 6 || inspected.status() == 5) {
                this.targetRetries++;
                this.nextApiTick = now + Math.min(20L, 4L + this.targetRetries * 2L);
                return;
            }
            if (inspected.status() == 3 || inspected.status() == 2 || inspected.status() == 4) {
                // A status 3 that names a different target means the work moved on. Inspection
                // switches to that token and keeps the successor flag.
                if (inspected.status() == 3
                        && inspected.target() != null
                        && !TargetKey.of(inspected.target()).equals(
                                TargetKey.of(this.targetToken))) {
                    this.setTargetForInspection(
                            inspected.target(), now + 4L,
                            this.targetIsSuccessor, true);
                    return;
                }
                // A status 3 on the current stump changes to an exact requery at the stump's root
                // instead of stopping.
                if (inspected.status() == 3 && this.isCurrentStump()) {
                    this.beginExactStumpRequery(BlockPos.of(this.targetToken.blockPos()),
                            this.workSpeciesKey, now + 4L);
                    return;
                }
                this.requestStop(inspected.status() == 4 ? 200 : 20);
                return;
            }
            this.requestStop(20);
        }

        /**
         * When the required tool is missing after equipping, the goal stops but keeps the resume
         * state, so the tree can be continued later.
         */
        private void beginVisibleStroke() {
            LumberjackEntity.this.stopSmartNavigation();
            boolean shovelStroke = this.isCurrentStump() && LumberjackEntity.this.objanimNeedsShovel;
            if (shovelStroke) {
                LumberjackEntity.this.equipShovelInMainHand();
            } else {
                LumberjackEntity.this.equipAxeInMainHand();
            }
            boolean correctTool = shovelStroke
                    ? LumberjackEntity.this.getMainHandItem().is(ItemTags.SHOVELS)
                    : LumberjackEntity.this.getMainHandItem().is(ItemTags.AXES);
            if (!correctTool) {
                this.requestStopPreservingResume(20);
                return;
            }
            this.faceExactHit();
            LumberjackEntity.this.triggerPreciseToolSwing(
                    shovelStroke ? WorkToolAnimator.ToolKind.SHOVEL : WorkToolAnimator.ToolKind.AXE,
                    this.hitX, this.hitY, this.hitZ);
            this.swingTick = 0;
            this.impactApplied = false;
            this.impactResult = null;
            this.postImpactPhase = 2;
            this.postImpactStopRequested = false;
            this.postImpactPreserveResume = false;
            this.phase = 3;
        }

        /**
         * An 18-tick swing with the impact at tick 9. The phase and stop flags chosen by handling
         * the impact are stashed and only applied at tick 18, so the animation always finishes in
         * phase 3.
         */
        private void tickSwing(ServerLevel serverLevel) {
            this.swingTick++;
            this.faceExactHit();
            if (!this.impactApplied && this.swingTick >= 9) {
                this.impactApplied = true;
                this.impactResult = this.performImpact(serverLevel);
                this.journalCommittedImpact(this.impactResult);
                this.handleImpactResult(serverLevel, this.impactResult);
                // Defer the outcome of the impact until the swing animation ends
                this.postImpactPhase = this.phase;
                this.postImpactStopRequested = this.stopRequested;
                this.postImpactPreserveResume = this.preserveResumeOnStop;
                this.phase = 3;
                this.stopRequested = false;
                this.preserveResumeOnStop = false;
                this.impactApplied = true;
            }
            if (this.swingTick < 18) {
                return;
            }
            // Restores the deferred outcome; a stop requested by the impact only takes effect
            // here.
            this.phase = this.postImpactPhase;
            this.stopRequested = this.postImpactStopRequested;
            this.preserveResumeOnStop = this.postImpactPreserveResume;
            this.impactResult = null;
            this.impactApplied = false;
        }

        /**
         * Persists resume state as soon as an impact has changed the world: a charged tool or
         * statuses 7 to 10. A reload then continues on the same tree.
         */
        private void journalCommittedImpact(ObjanimTreeWorkBridge.WorkResult result) {
            if (result == null) {
                return;
            }
            int status = result.status();
            boolean committed = result.toolCharged()
                    || status == 7
                    || status == 8
                    || status == 9
                    || status == 10;
            if (!committed) {
                return;
            }
            LinkedHashMap<TargetKey, ObjanimTreeWorkBridge.TargetToken> ordered =
                    new LinkedHashMap<>();
            // For statuses 8 and 9 the spawned target goes first, so it becomes the active target
            // on restore. Otherwise the current target stays first.
            if (status == 8 || status == 9) {
                this.addImpactJournalTarget(ordered, result.spawnedTarget());
                this.addImpactJournalTarget(ordered, result.currentTarget());
            } else {
                this.addImpactJournalTarget(ordered, result.currentTarget());
                this.addImpactJournalTarget(ordered, result.spawnedTarget());
            }
            for (ObjanimTreeWorkBridge.TargetToken queued : this.followupTargets) {
                if (ordered.size() >= 17) {
                    break;
                }
                this.addImpactJournalTarget(ordered, queued);
            }
            // Without a work anchor, an owner-bound token's own position serves as the anchor.
            BlockPos anchor = this.workAnchor;
            if (anchor == null && this.targetToken != null
                    && this.isOwnerBoundTarget(this.targetToken)) {
                anchor = BlockPos.of(this.targetToken.blockPos());
            }
            // Nothing is journaled without targets, an in-area anchor and a species, because
            // restore would discard such state anyway.
            if (ordered.isEmpty()
                    || anchor == null
                    || !LumberjackEntity.this.isInWorkArea(anchor)
                    || this.workSpeciesKey.isEmpty()) {
                return;
            }
            this.committedImpactResume = true;
            ArrayList<SavedObjanimTarget> saved = new ArrayList<>();
            for (ObjanimTreeWorkBridge.TargetToken token : ordered.values()) {
                if (saved.size() >= 17) {
                    break;
                }
                saved.add(SavedObjanimTarget.of(token));
            }
            LumberjackEntity.this.replaceObjanimResumeState(new ObjanimResumeSnapshot(
                    anchor.immutable(), this.workSpeciesKey, List.copyOf(saved)));
        }

        private void addImpactJournalTarget(
                Map<TargetKey, ObjanimTreeWorkBridge.TargetToken> ordered,
                ObjanimTreeWorkBridge.TargetToken token) {
            // The cap of 17 applies here as well. putIfAbsent keeps the first position of a
            // duplicate key, so the order set above is preserved.
            if (token != null
                    && ordered.size() < 17) {
                ordered.putIfAbsent(TargetKey.of(token), token);
            }
        }

        /**
         * Returns unsupported when there is no target or the hit point is not finite. When the hit
         * is out of reach (more than 15 blocks) or at the eye itself, it returns status 0 with no
         * work done.
         */
        private ObjanimTreeWorkBridge.WorkResult performImpact(ServerLevel serverLevel) {
            if (this.targetToken == null || !Double.isFinite(this.hitX)
                    || !Double.isFinite(this.hitY) || !Double.isFinite(this.hitZ)) {
                return ObjanimTreeWorkBridge.WorkResult.unsupported();
            }
            Vec3 eye = LumberjackEntity.this.getEyePosition();
            Vec3 toward = new Vec3(this.hitX - eye.x, this.hitY - eye.y, this.hitZ - eye.z);
            double distance = toward.length();
            if (!Double.isFinite(distance) || distance < 1.0E-6 || distance > 15.0) {
                return new ObjanimTreeWorkBridge.WorkResult(0, this.targetToken, null,
                        this.hitX, this.hitY, this.hitZ, 0, 0, false);
            }
            // The direction is normalised. The reach given to the bridge is the distance plus
            // 0.75, capped at 16. For example, a hit 4 blocks away gives a reach of 4.75.
            Vec3 direction = toward.scale(1.0 / distance);
            // The work call is made on behalf of a resolved player actor, so permission checks
            // apply to the worker's action.
            net.minecraft.server.level.ServerPlayer permission =
                    LumberjackWorkActorCache.resolve(serverLevel, LumberjackEntity.this);
            return ObjanimTreeWorkBridge.work(serverLevel, LumberjackEntity.this, permission, this.targetToken, eye.x, eye.y, eye.z,
                    direction.x, direction.y, direction.z, Math.min(16.0, distance + 0.75));
        }

    }
}
