package com.fenravan.iv.world.entity;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.objanim.ObjanimToolPolicy;
import com.fenravan.iv.compat.objanim.ObjanimTreeWorkBridge;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.lumberjack.LumberjackWorkAreaPolicy;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class LumberjackEntity extends BaseWorkerEntity implements MenuProvider {

    // === Flags de trabalho e região ===
    private boolean active = false;
    private boolean objanimNeedsShovel = false;
    private BlockPos objanimPendingShovelStumpPos = null;
    private String objanimPendingShovelSpeciesKey = "";
    private final java.util.ArrayList<SavedObjanimTarget> objanimResumeTargets = new java.util.ArrayList<>();
    private BlockPos objanimResumeAnchor = null;
    private String objanimResumeSpeciesKey = "";

    // === Cache de baús/estoque ===
    private List<BlockPos> cachedStorages = new ArrayList<>();
    private boolean storageScanned = false;
    private int storageScanCooldown = 0;

    // === Scanner de árvores ===
    private int treeScanCooldown = 0;
    private int directTreeScanCursor = 0;

    private int registryChunkScanCursor = 0;
    private long registryTreeQueryCursor = 0L;
    private int registryTreeChunksRemaining = 0;

    // === Scanner de área plantável ===
    private int plantableScanCursor = 0;
    private int plantableScanCooldown = 0;

    // === Configs/estado ===
    private BlockPos areaA = null;           // nullable
    private BlockPos areaB = null;           // nullable
    private boolean replant = true;          // Replant ON por padrão
    private BlockPos objanimReplantPos = null;
    private boolean objanimLegacyReplantPending = false;
    private String objanimReplantSpeciesKey = "";

    private BlockPos assignedLumberjackHutPos = null;

    // ===== Contagem de saplings no inventário =====
    private int countSaplingsForSpecies(String speciesKey) {
        String species = normalizeObjanimSpeciesKey(speciesKey);
        // An unknown or empty species falls back to counting every sapling.
        if (species.isEmpty()) return countAllSaplings();
        int tot = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack st = inventory.getItem(i);
            if (saplingMatchesSpecies(st, species)) tot += st.getCount();
        }
        if (saplingMatchesSpecies(getMainHandItem(), species))
            tot += getMainHandItem().getCount();
        if (saplingMatchesSpecies(getOffhandItem(), species))
            tot += getOffhandItem().getCount();
        return tot;
    }

    private boolean saplingMatchesSpecies(ItemStack st, String species) {
        if (!isSapling(st)) return false;
        // An empty species matches nothing here. countSaplingsForSpecies handles the empty case
        // before calling this.
        if (species == null || species.isEmpty()) return false;

        Item exact = saplingItemForSpecies(species);
        if (exact != null) return st.is(exact);

        // Sem item exato conhecido: aceita ids cujo path contém a espécie.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(st.getItem());
        return id != null && id.getPath().contains(species);
    }

    private Item saplingItemForSpecies(String speciesKey) {
        String species = normalizeObjanimSpeciesKey(speciesKey);
        // For the six vanilla overworld species, an item registered under the
        // vrrw_trees_and_landscape namespace takes precedence. The registry may return AIR for an
        // absent id, so AIR is also treated as absent.
        if (species.equals("oak") || species.equals("birch")
                || species.equals("spruce") || species.equals("jungle")
                || species.equals("dark_oak") || species.equals("acacia")) {
            ResourceLocation vrrwId = ResourceLocation.fromNamespaceAndPath(
                    "vrrw_trees_and_landscape", species + "_sapling");
            Optional<Item> authored = BuiltInRegistries.ITEM.getOptional(vrrwId);
            if (authored.isPresent() && authored.get() != Items.AIR) {
                return authored.get();
            }
        }
        return switch (species) {
            case "oak" -> Items.OAK_SAPLING;
            case "spruce" -> Items.SPRUCE_SAPLING;
            case "birch" -> Items.BIRCH_SAPLING;
            case "jungle" -> Items.JUNGLE_SAPLING;
            case "acacia" -> Items.ACACIA_SAPLING;
            case "dark_oak" -> Items.DARK_OAK_SAPLING;
            // Some species are planted from items that are not named saplings, such as propagules
            // or fungi.
            case "mangrove" -> Items.MANGROVE_PROPAGULE;
            case "cherry" -> Items.CHERRY_SAPLING;
            case "crimson" -> Items.CRIMSON_FUNGUS;
            case "warped" -> Items.WARPED_FUNGUS;
            default -> null;
        };
    }

    private String normalizeObjanimSpeciesKey(String raw) {
        // Keys longer than 64 characters or unknown to TreeRegistry yield "". Callers treat "" as
        // "no species".
        if (raw == null || raw.length() > 64) return "";
        byte type = com.fenravan.iv.world.TreeRegistry.getTreeTypeCodeFromPath(
                raw.toLowerCase(java.util.Locale.ROOT));
        return type == 0
                ? ""
                : com.fenravan.iv.world.TreeRegistry.getTreeTypeKey(type);
    }

    private void rememberObjanimShovelNeed(
            ObjanimTreeWorkBridge.TargetToken stump,
            String speciesKey) {
        String species = normalizeObjanimSpeciesKey(speciesKey);
        // Only kind 4 stump tokens with a known species inside the work area record a shovel need.
        // Anything else leaves the existing need untouched.
        if (stump == null || stump.kind() != 4
                || species.isEmpty()) {
            return;
        }
        BlockPos root = BlockPos.of(stump.blockPos());
        if (!isInWorkArea(root)) return;
        objanimPendingShovelStumpPos = root.immutable();
        objanimPendingShovelSpeciesKey = species;
        objanimNeedsShovel = true;
    }

    private void clearObjanimShovelNeed() {
        objanimNeedsShovel = false;
        objanimPendingShovelStumpPos = null;
        objanimPendingShovelSpeciesKey = "";
    }

    private record SavedObjanimTarget(
            int kind,
            long blockPos,
            UUID entityUuid,
            long revision) {

        static SavedObjanimTarget of(ObjanimTreeWorkBridge.TargetToken token) {
            return token == null
                    ? null
                    : new SavedObjanimTarget(
                            token.kind(), token.blockPos(),
                            token.entityUuid(), token.revision());
        }
    }

    private record ObjanimResumeSnapshot(
            BlockPos anchor,
            String speciesKey,
            java.util.List<SavedObjanimTarget> targets) {
    }

    private void writeObjanimResumeState(CompoundTag tag) {
        if (objanimResumeAnchor == null
                || objanimResumeSpeciesKey.isEmpty()
                || objanimResumeTargets.isEmpty()) {
            return;
        }
        tag.putLong("iv_lj_obj_resume_anchor",
                objanimResumeAnchor.asLong());
        tag.putString("iv_lj_obj_resume_species",
                objanimResumeSpeciesKey);
        ListTag targets = new ListTag();
        // At most 17 targets are written. The reader and replaceObjanimResumeState apply the same
        // cap, so a longer list is cut to its first 17 entries.
        int limit = Math.min(17,
                objanimResumeTargets.size());
        for (int index = 0; index < limit; index++) {
            SavedObjanimTarget saved = objanimResumeTargets.get(index);
            CompoundTag targetTag = new CompoundTag();
            targetTag.putInt("kind", saved.kind());
            targetTag.putLong("pos", saved.blockPos());
            if (saved.entityUuid() != null) {
                targetTag.putUUID("entity", saved.entityUuid());
            }
            targetTag.putLong("revision", saved.revision());
            targets.add(targetTag);
        }
        if (!targets.isEmpty()) {
            tag.put("iv_lj_obj_resume_targets", targets);
        }
    }

    private void readObjanimResumeState(CompoundTag tag) {
        clearObjanimResumeState();
        // The anchor and the target list are both required. A missing species string normalizes to
        // "" and aborts the restore below.
        if (!tag.contains("iv_lj_obj_resume_anchor", Tag.TAG_LONG)
                || !tag.contains("iv_lj_obj_resume_targets",
                Tag.TAG_LIST)) {
            return;
        }
        BlockPos anchor = BlockPos.of(
                tag.getLong("iv_lj_obj_resume_anchor"));
        String species = normalizeObjanimSpeciesKey(
                tag.getString("iv_lj_obj_resume_species"));
        // The anchor is dropped if the work area changed since saving. An unreadable species also
        // drops the whole saved state.
        if (!isInWorkArea(anchor) || species.isEmpty()) return;
        ListTag targets = tag.getList(
                "iv_lj_obj_resume_targets", Tag.TAG_COMPOUND);
        java.util.HashSet<SavedObjanimTarget> unique =
                new java.util.HashSet<>();
        int limit = Math.min(17,
                targets.size());
        // Only the first 17 list entries are read. Invalid or duplicate ones are skipped without
        // taking the place of later entries.
        for (int index = 0; index < limit; index++) {
            CompoundTag targetTag = targets.getCompound(index);
            SavedObjanimTarget saved = new SavedObjanimTarget(
                    targetTag.getInt("kind"),
                    targetTag.getLong("pos"),
                    targetTag.hasUUID("entity")
                            ? targetTag.getUUID("entity") : null,
                    targetTag.getLong("revision"));
            // The record's equals compares all four fields, so the set removes exact duplicates
            // only.
            if (validSavedObjanimTarget(saved) && unique.add(saved)) {
                objanimResumeTargets.add(saved);
            }
        }
        // The anchor and species are set only if at least one target survived. This keeps the
        // three fields all empty or all filled, which the writer checks.
        if (objanimResumeTargets.isEmpty()) return;
        objanimResumeAnchor = anchor.immutable();
        objanimResumeSpeciesKey = species;
    }

    private boolean validSavedObjanimTarget(SavedObjanimTarget saved) {
        if (saved == null) return false;
        // Kind 4 targets are identified by block position and must lie inside the current work
        // area. Kinds 2 and 3 need a non-nil entity UUID. Every other kind is rejected.
        if (saved.kind() == 4) {
            return isInWorkArea(BlockPos.of(saved.blockPos()));
        }
        if (saved.kind() == 2
                || saved.kind() == 3) {
            return saved.entityUuid() != null
                    && !saved.entityUuid().equals(new UUID(0L, 0L));
        }
        return false;
    }

    private void replaceObjanimResumeState(ObjanimResumeSnapshot snapshot) {
        clearObjanimResumeState();
        if (snapshot == null || snapshot.anchor() == null
                || !isInWorkArea(snapshot.anchor())) return;
        String species = normalizeObjanimSpeciesKey(
                snapshot.speciesKey());
        if (species.isEmpty()) return;
        java.util.HashSet<SavedObjanimTarget> unique =
                new java.util.HashSet<>();
        for (SavedObjanimTarget saved : snapshot.targets()) {
            // The cap of 17 counts accepted targets, unlike the reader's cap, which counts raw
            // list entries.
            if (objanimResumeTargets.size()
                    >= 17) {
                break;
            }
            if (validSavedObjanimTarget(saved) && unique.add(saved)) {
                objanimResumeTargets.add(saved);
            }
        }
        if (objanimResumeTargets.isEmpty()) return;
        objanimResumeAnchor = snapshot.anchor().immutable();
        objanimResumeSpeciesKey = species;
    }

    private void clearObjanimResumeState() {
        objanimResumeTargets.clear();
        objanimResumeAnchor = null;
        objanimResumeSpeciesKey = "";
    }

    // ===== API pública (Area + Replant) =====
    public boolean trySetWorkArea(BlockPos a, BlockPos b) {
        if (a == null || b == null) return false;
        int minX = Math.min(a.getX(), b.getX());
        int maxX = Math.max(a.getX(), b.getX());
        int minY = Math.min(a.getY(), b.getY());
        int maxY = Math.max(a.getY(), b.getY());
        int minZ = Math.min(a.getZ(), b.getZ());
        int maxZ = Math.max(a.getZ(), b.getZ());

        // The world border check uses the raw corners a and b. The area bounds use the min/max
        // box.
        if (!LumberjackWorkAreaPolicy.isValid(
                minX, minY, minZ,
                maxX, maxY, maxZ,
                level().getMinBuildHeight(),
                level().getMaxBuildHeight(),
                level().getWorldBorder().isWithinBounds(a),
                level().getWorldBorder().isWithinBounds(b))) {
            return false;
        }

        BlockPos committedA = a.immutable();
        BlockPos committedB = b.immutable();
        // The anchor is the horizontal midpoint at the lowest Y. For example, x from 10 to 15
        // gives cx = 12, because integer division rounds down.
        int cx = minX + (maxX - minX) / 2;
        int cy = minY;
        int cz = minZ + (maxZ - minZ) / 2;
        areaA = committedA;
        areaB = committedB;
        // A pending shovel stump or resume anchor outside the new area would send the worker out
        // of bounds, so both are cleared.
        if (objanimPendingShovelStumpPos != null
                && !isInWorkArea(objanimPendingShovelStumpPos)) {
            clearObjanimShovelNeed();
        }
        if (objanimResumeAnchor != null
                && !isInWorkArea(objanimResumeAnchor)) {
            clearObjanimResumeState();
        }
        setAnchor(new BlockPos(cx, cy, cz));
        // reinicia scanners pra refletir a nova região
        treeScanCooldown = 0;
        storageScanCooldown = 0;
        registryChunkScanCursor = 0;
        directTreeScanCursor = 0;
        registryTreeQueryCursor = 0L;
        registryTreeChunksRemaining = 0;
        plantableScanCursor = 0;
        plantableScanCooldown = 0;
        releaseAllPendingTreeClaims();
        cachedStorages.clear();
        storageScanned = false;
        return true;
    }

    @Deprecated // an incomplete A/B pair is ignored
    public void setCorner(boolean isA, BlockPos p) {
        // Nothing is changed until the other corner exists. The new corner goes through the same
        // validation as trySetWorkArea.
        BlockPos other = isA ? areaB : areaA;
        if (other == null) return;
        trySetWorkArea(isA ? p : other, isA ? other : p);
    }
    public BlockPos getA() { return areaA; }
    public BlockPos getB() { return areaB; }

    public void toggleReplant() {
        this.replant = !this.replant;
        // Turning replant off also drops any pending replant target, so it is not planted later.
        if (!this.replant) {
            objanimLegacyReplantPending = false;
            objanimReplantPos = null;
            objanimReplantSpeciesKey = "";
        }
    }
    public boolean isReplant() { return replant; }

    public BlockPos getAssignedLumberjackHutPos() {
        return assignedLumberjackHutPos;
    }
    public void setAssignedLumberjackHutPos(BlockPos pos) {
        // Stored immutable so that a caller's mutable position cannot move the hut afterwards.
        this.assignedLumberjackHutPos = pos == null ? null : pos.immutable();
    }

    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.AXE;
    }

    private enum NaturalTreeReadiness {
        NATURAL,
        INVALID,
        NOT_READY
    }

    /** Visita no máximo 16 itens soltos, guardando os que o lenhador pode recolher. */
    private AbortableIterationConsumer.Continuation visitNearbyItemForPickup(int[] inspected, java.util.List items, ItemEntity item) {
        // inspected is a one-element counter shared across callbacks. Every item visited counts,
        // accepted or not, and the search aborts at 16.
        inspected[0]++;
        if (!item.isRemoved()
                && !item.hasPickUpDelay()
                && isPickupOwnerCompatible(item)
                && isAllowedLumberjackPickup(item.getItem())) {
            items.add(item);
        }
        return inspected[0] >= 16
                ? AbortableIterationConsumer.Continuation.ABORT
                : AbortableIterationConsumer.Continuation.CONTINUE;
    }

    private enum ReplantAttempt {
        SUCCESS, RETRY, TERMINAL
    }

    final class ObjanimTreeWorkGoal extends Goal {

        private record QueryWindow(int minX, int maxX, int minZ, int maxZ) {}

        private record TargetKey(int kind, long blockPos, UUID entityUuid, long revision) {
            static TargetKey of(ObjanimTreeWorkBridge.TargetToken token) {
                return new TargetKey(token.kind(), token.blockPos(), token.entityUuid(), token.revision());
            }
        }

        private static final int PHASE_SEARCH = 0;
        private static final int PHASE_NAVIGATE = 1;
        private static final int PHASE_INSPECT = 2;
        private static final int PHASE_SWING = 3;
        private static final int PHASE_COLLECT = 4;

        // Janela inicial e janela mínima de consulta.
        private static final int TOP_WINDOW_BLOCKS = 32;
        private static final int MIN_WINDOW_BLOCKS = 8;
        private static final int MAX_QUERY_CALLS_PER_SEARCH = 128;
        private static final int QUERY_COOLDOWN_TICKS = 2;
        private static final int EMPTY_SWEEP_BACKOFF_TICKS = 200;
        private static final int NAVIGATION_TIMEOUT_TICKS = 200;
        private static final int TARGET_RETRY_TIMEOUT_TICKS = 400;
        private static final int SWING_TOTAL_TICKS = 18;
        private static final int SWING_IMPACT_TICK = 9;
        private static final int MAX_FOLLOWUP_TARGETS = 16;

        private static final int MAX_SPLIT_TRANSITIONS = 64;
        /**
         * A queue of smaller query windows produced when a window is subdivided. Subdivision is
         * bounded by MAX_SPLIT_TRANSITIONS and MIN_WINDOW_BLOCKS.
         */
        private final java.util.ArrayDeque<QueryWindow> subdividedWindows =
                new java.util.ArrayDeque<>();
        private final java.util.ArrayDeque<ObjanimTreeWorkBridge.TargetToken>
                followupTargets = new java.util.ArrayDeque<>();
        /**
         * Keys of targets already queued, so the same token is not queued twice. TargetKey
         * includes the revision, so a newer revision of the same target counts as distinct.
         */
        private final java.util.HashSet<TargetKey> queuedTargetKeys =
                new java.util.HashSet<>();
        private int splitTransitions;
        private long nextApiTick;

        private int phase = PHASE_SEARCH;
        private int topWindowCursor;
        private int topWindowsRemaining;
        private int queryCalls;
        private long navigationDeadline;
        private long targetDeadline;
        private long activationAfter;
        private boolean stopRequested;
        private boolean preserveResumeOnStop;
        private boolean impactApplied;
        private boolean running;
        private int postImpactPhase = PHASE_INSPECT;
        private boolean postImpactStopRequested;
        private boolean postImpactPreserveResume;
        private boolean committedImpactResume;
        private ObjanimTreeWorkBridge.WorkResult impactResult;
        private ObjanimTreeWorkBridge.TargetToken targetToken;

        private BlockPos hitBlock;
        private BlockPos workStand;
        private BlockPos workAnchor;
        private boolean targetIsSuccessor;
        private BlockPos stumpRoot;
        private String workSpeciesKey = "";
        private BlockPos exactStumpRequeryPos;
        private String exactStumpRequerySpeciesKey = "";
        private boolean exactStumpRequerySuccessor;
        /**
         * NaN marks "no hit point", since it is distinct from any real coordinate.
         */
        private double hitX = Double.NaN;
        private double hitY = Double.NaN;
        private double hitZ = Double.NaN;
        private int swingTick;
        private int targetRetries;
        private boolean stumpCompleted;

        ObjanimTreeWorkGoal() {
            // MOVE and LOOK keep other goals from steering or turning the entity while trees are
            // being worked.
            setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        /**
         * Updated every tick so the swing timing stays exact. The impact lands at tick 9 of 18.
         */
        @Override
        public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public boolean canUse() {
            if (!ObjanimTreeWorkBridge.isAvailable()) return false;
            if (!(level() instanceof ServerLevel)) return false;
            // activationAfter delays a restart, for example after an empty sweep backoff.
            if (level().getGameTime() < activationAfter) return false;
            // The legacy replant path has priority. This goal waits until it is cleared.
            if (objanimLegacyReplantPending) return false;
            if (!active || areaA == null || areaB == null || isSleepingIV) return false;
            if (shouldStopWorking() || shouldYieldForNeeds()) return false;
            if (getOwnerUUID() == null || onClimbable()) return false;
            // ObjanimToolPolicy decides whether the held tools allow work, depending on whether a
            // shovel is currently needed.
            return ObjanimToolPolicy.canStart(
                    objanimNeedsShovel, hasAxe(), hasShovel());
        }

        @Override
        public boolean canContinueToUse() {
            // Once the impact has been applied, the swing is allowed to finish its remaining ticks
            // while the entity lives, ignoring stop requests, tool checks and needs. Cutting it
            // short here would leave an applied impact without its follow-up.
            if (phase == PHASE_SWING && impactApplied
                    && swingTick < SWING_TOTAL_TICKS) {
                return isAlive() && !isRemoved();
            }
            if (stopRequested) return false;
            if (!ObjanimTreeWorkBridge.isAvailable()) return false;
            if (!active || areaA == null || areaB == null || isSleepingIV) return false;
            if (shouldStopWorking() || shouldYieldForNeeds()) return false;
            return ObjanimToolPolicy.canStart(
                    objanimNeedsShovel, hasAxe(), hasShovel());
        }

        @Override
        public void start() {
            // All per-run state is reset first, because the same goal instance is reused between
            // runs.
            running = true;
            stopRequested = false;
            preserveResumeOnStop = false;
            impactApplied = false;
            impactResult = null;
            postImpactPhase = PHASE_INSPECT;
            postImpactStopRequested = false;
            postImpactPreserveResume = false;
            committedImpactResume = false;
            targetToken = null;
            hitBlock = null;
            workStand = null;
            workAnchor = null;
            targetIsSuccessor = false;
            hitZ = Double.NaN;
            hitY = Double.NaN;
            hitX = Double.NaN;
            followupTargets.clear();
            queuedTargetKeys.clear();
            splitTransitions = 0;
            stumpRoot = null;
            stumpCompleted = false;
            workSpeciesKey = "";
            exactStumpRequeryPos = null;
            exactStumpRequerySpeciesKey = "";
            exactStumpRequerySuccessor = false;
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            // A saved successor state is resumed if one is restorable. Otherwise a fresh search
            // starts.
            if (restorePersistedSuccessorState(level().getGameTime())) {
                return;
            }
            beginSearch(level().getGameTime());
        }

        @Override
        public void stop() {
            // An explicit stop without preserve drops the saved resume state. Any other stop, such
            // as losing the goal to needs or sleep, snapshots the successor targets so the next
            // start can pick up from them.
            if (stopRequested && !preserveResumeOnStop) {
                clearObjanimResumeState();
            } else {
                ObjanimResumeSnapshot resume = snapshotSuccessorState();
                if (resume != null) {
                    replaceObjanimResumeState(resume);
                }
            }
            // Held claims are released before navigation and tools are cleared, so other workers
            // can take the targets.
            releaseHeldObjanimClaims();
            stopSmartNavigation();
            WorkInteractionHelper.clearApproach(LumberjackEntity.this);
            clearWorkTool();
            clearMainHand();
            targetToken = null;
            impactResult = null;
            hitBlock = null;
            workStand = null;
            workAnchor = null;
            targetIsSuccessor = false;
            subdividedWindows.clear();
            followupTargets.clear();
            queuedTargetKeys.clear();
            workSpeciesKey = "";
            exactStumpRequeryPos = null;
            exactStumpRequerySpeciesKey = "";
            exactStumpRequerySuccessor = false;
            impactApplied = false;
            stopRequested = false;
            preserveResumeOnStop = false;
            postImpactPhase = PHASE_INSPECT;
            postImpactStopRequested = false;
            postImpactPreserveResume = false;
            committedImpactResume = false;
            running = false;
        }

        private boolean isRunning() {
            return running;
        }

    }

}
