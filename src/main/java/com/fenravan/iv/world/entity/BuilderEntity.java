/*
 * Runs a builder worker that takes projects from a builders' hut and places their blueprint blocks
 * one at a time through a four-state machine (IDLE, FETCHING_MATERIAL, GOING_TO_BUILD, PLACING).
 * The machine is driven by BuilderWorkGoal.tick through tickProjectBuilding, and each handler sets
 * buildCooldown to space out its steps. Blocks too high to reach from the ground are reached over
 * temporary ladder or scaffold columns, which are kept to the blueprint's exterior columns. Before
 * fetching material or finishing a project the builder descends from that access, and tick() keeps
 * the descent and the cleanup of temporary blocks going even when the work goal is not running. A
 * legacy mode without a hut walks a plan read from a blueprint item and fills it entry by entry.
 * Persistent fields go to NBT, and on load the state machine restarts from IDLE.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.citizen.blueprint.ResourceCalculator;
import com.fenravan.iv.citizen.build.WorkAccessBuilder;
import com.fenravan.iv.citizen.build.WorkAccessPolicy;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.pathfinding.ConstructionWorkStand;
import com.fenravan.iv.pathfinding.LadderClimbingSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.item.BlueprintItem;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * The MenuProvider interface lets mobInteract open a BuilderMenu for this entity. createMenu
 * passes the entity id to the menu so the client side can find the builder again.
 */
public class BuilderEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Work switch saved as "iv_b_active". setActive, toggle and readAdditionalSaveData keep the
     * paused flag equal to its negation, and the work and follow goals refuse to run while it is
     * false.
     */
    private boolean active = false;
    /**
     * When hutPos is non-null, BuilderWorkGoal.tick runs project building. target is the origin
     * for legacy plan offsets and a fallback anchor. All four positions are saved under "iv_b_*"
     * keys.
     */
    private BlockPos cornerA = null, cornerB = null, target = null, hutPos = null;
    private boolean building = false;
    /**
     * Index of the next legacy plan entry. tickLegacyBuilding advances it by one per call, and
     * getTaskProgress reports idx / plan.size().
     */
    private int idx = 0;
    private List<BlueprintItem.Entry> plan = null;
    
    /**
     * Project in the hut that this builder works on. While it is null, tickIdle asks the hut for
     * the next available project and assigns this builder to it.
     */
    private UUID currentProjectId = null;
    /**
     * Block claimed from the project with claimNextBlock. Every path that abandons it (death,
     * timeout, skip, unreachable) hands it back with returnBlock so the project can give it out
     * again.
     */
    private BuildBlockEntry currentBlock = null;
    /**
     * Example: a block claimed at game time 10000 is abandoned by the timeout in
     * tickProjectBuilding once the time passes 11200. A value of zero disables that check.
     */
    private long currentBlockClaimTick = 0; // Tick when currentBlock was claimed, for timeout detection
    /**
     * Number of work-goal ticks to skip before the next state step. BuilderWorkGoal.tick counts it
     * down, and every handler sets it to pace its own retry.
     */
    private int buildCooldown = 0;
    
    /**
     * Current step of the project state machine. tickProjectBuilding dispatches on it, and loading
     * always resets it to IDLE.
     */
    private BuilderState builderState = BuilderState.IDLE;
    /**
     * Upper bound on how many items of the needed block one fetch moves from storage into the
     * inventory.
     */
    private static final int FETCH_BATCH_SIZE = 8;
    
    /**
     * Last target handed to path navigation by navigateToWithWaypoints. A new path is requested
     * only when the target changes, so the path is not rebuilt on every call.
     */
    private BlockPos currentNavigationTarget = null;
    /**
     * Stand returned by ConstructionWorkStand for top-side work. It is passed back as a hint on
     * the next search and dropped whenever the claimed block changes.
     */
    private ConstructionWorkStand.Stand currentBuildStand = null;
    /**
     * True while a pending departure was started for a material fetch. tickFetchingMaterial keeps
     * descending before walking to the hut.
     */
    private boolean descendingForBuildMaterials = false;
    /**
     * Set while the builder must climb down from its temporary access before doing anything else.
     * processPendingExteriorAccessDeparture clears it once continueExteriorAccessDeparture reports
     * nothing left to do.
     */
    private boolean exteriorAccessDeparturePending = false;
    /**
     * Marks that the current project finished while the builder still stood on access. When the
     * departure ends, finishCompletedProjectAfterSafeDeparture runs.
     */
    private boolean completeProjectAfterAccessDeparture = false;
    /**
     * Blueprint position the departure belongs to. When no block is claimed it serves as the
     * reference target for exterior-column checks.
     */
    private BlockPos exteriorAccessDepartureTarget = null;
    /**
     * Chest and barrel positions found around the hut by scanForStoragePositions.
     * fetchMaterialsToInventory rechecks the block type before each use.
     */
    private List<BlockPos> cachedStorages = new java.util.ArrayList<>();
    private boolean storageScanned = false;

    /**
     * Y of the layer being worked on. -1 means none; resetLayerTracking sets it and loading reads
     * it back.
     */
    private int currentBuildLayerY = -1;
    /**
     * Set while placed ladders or scaffolding still need removing.
     * tryFinishDeferredTemporaryBlockCleanup keeps trying until the helper tracks none.
     */
    private boolean cleanupTemporaryBlocksAfterClimb = false;
    /**
     * Game time before which the next deferred removal attempt is skipped. Attempts are spaced 20
     * ticks apart.
     */
    private long nextDeferredCleanupTick = 0L;
    private int deferredDescentResumeAttempts = 0;
    /**
     * Exterior staging columns, packed by columnKey, that WorkAccessBuilder reported as
     * impossible. prepareExteriorStageCandidates clears them when the project or target changes.
     */
    private final Set<Long> rejectedExteriorStageColumns = new HashSet<>();
    private UUID rejectedExteriorStageProject = null;
    private BlockPos rejectedExteriorStageTarget = null;
    private long retryRejectedExteriorStageColumnsAt = 0L;
    /**
     * Blocks abandoned by the claim timeout, mapped to the game time of the skip. tickIdle hands
     * such a block back at once when it is claimed again within the skip window.
     */
    private final Map<BlockPos, Long> recentlySkippedBlocks = new HashMap<>();
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    private static final long SKIP_BLOCK_DURATION_TICKS = 6000;

    /**
     * Calls of navigateToWithWaypoints left before the next verifyPlacedLadders. With an interval
     * of 20 the check runs once every 21 calls.
     */
    private int ladderVerifyCountdown = 0;
    private static final int LADDER_VERIFY_INTERVAL = 20;

    /**
     * Calls of scanForExistingLadders that return at once before the next full area scan, which
     * reads about 21 × 21 columns.
     */
    private int ladderScanCooldown = 0;
    private static final int LADDER_SCAN_COOLDOWN = 80;

    /**
     * Game times of the last spoken ladder and material shortage. Each kind repeats at most once
     * per 1200 ticks.
     */
    private long lastMissingLadderNotificationTick = 0L;
    private static final int MISSING_LADDER_NOTIFICATION_COOLDOWN = 1200;

    private long lastMissingMaterialNotificationTick = 0L;
    private static final int MISSING_MATERIAL_NOTIFICATION_COOLDOWN = 1200;
    /**
     * Extra ladders asked for on top of the height to climb (see laddersNeededFor).
     */
    private static final int LADDER_RESERVE = 5;
    
    /**
     * Server-side copy of the task label and progress. setCurrentTask mirrors both into
     * DATA_TASK_NAME and DATA_TASK_PROGRESS so clients can read them.
     */
    private String currentTaskName = "";
    private float currentTaskProgress = 0.0f;
    private static final EntityDataAccessor<String> DATA_TASK_NAME = SynchedEntityData.defineId(
        BuilderEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_FOLLOW_MODE = SynchedEntityData.defineId(
        BuilderEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_TASK_PROGRESS = SynchedEntityData.defineId(
        BuilderEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Game time of the last spoken material summary. announceAllNeededMaterials waits 600 ticks
     * between summaries.
     */
    private long lastMaterialSummaryTick = 0L;
    private static final int MATERIAL_SUMMARY_COOLDOWN_TICKS = 600;

    /**
     * navigationStuckTicks counts navigateToWithWaypoints calls that end in the same block column.
     * noNavProgressTicks counts calls where the distance to the target grew past the best value
     * seen in lastDistToNavTarget. Values above 40 to 100 switch on ladders or random wandering.
     */
    private int navigationStuckTicks = 0;
    private BlockPos lastNavigationPos = null;
    private double lastDistToNavTarget = Double.MAX_VALUE;
    private int noNavProgressTicks = 0;
    
    /**
     * After more than 80 non-improving calls, navigationStuckTicks is raised to at least 41 so the
     * ladder fallbacks take over.
     */
    private static final int MAX_NO_NAV_PROGRESS_TICKS = 80;

    /**
     * Attributes registered for this entity type: 20 health, 0.28 movement speed and a 64-block
     * follow range for pathfinding.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 64.0);
    }

    /**
     * Goal priorities: a lower number wins, so following the player (7) outranks work (8), and
     * work outranks walking home when inactive (9). All three claim MOVE and LOOK, so only one
     * runs at a time.
     */
    public BuilderEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.goalSelector.addGoal(7, new BuilderFollowPlayerGoal());
        this.goalSelector.addGoal(8, new BuilderWorkGoal());
        this.goalSelector.addGoal(9, new IdleAtHomeGoal());
    }

    @Override public boolean isActive() { return active; }
    
    /**
     * The paused flag always tracks the opposite of active, here and in toggle.
     */
    public void setActive(boolean value) { 
        this.active = value;
        setPaused(!value);
    }
    
    public void toggle() { 
        this.active = !this.active;
        setPaused(!this.active);
    }

    /**
     * Follow mode lives in synched entity data rather than a field, so client code sees it without
     * a separate packet.
     */
    public boolean isFollowMode() { return entityData.get(DATA_FOLLOW_MODE); }
    public void setFollowMode(boolean follow) { entityData.set(DATA_FOLLOW_MODE, follow); }
    public void toggleFollowMode() { setFollowMode(!isFollowMode()); }

    /**
     * Registers the synched values with their defaults: an empty task, zero progress and follow
     * mode off.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TASK_NAME, "");
        builder.define(DATA_TASK_PROGRESS, 0.0f);
        builder.define(DATA_FOLLOW_MODE, false);
    }

    /**
     * Ladders to carry for a climb: the rise plus LADDER_RESERVE, never fewer than 3. Example: a
     * rise of 6 needs 11; a rise of 0 or less still needs 3.
     */
    private static int laddersNeededFor(int heightDiff) {
        return Math.max(3, heightDiff + LADDER_RESERVE);
    }

    /**
     * Speaks one summary of what the current project still lacks. It runs only on the server, only
     * with a project and hut, only if a player is within 10 blocks, and at most once per 600 game
     * ticks.
     */
    private void announceAllNeededMaterials() {
        if (level() == null || level().isClientSide) return;
        if (!(level() instanceof net.minecraft.server.level.ServerLevel)) return;
        if (currentProjectId == null || hutPos == null) return;
        long currentTick = level().getGameTime();
        if (currentTick - lastMaterialSummaryTick < MATERIAL_SUMMARY_COOLDOWN_TICKS) {
            return;
        }
        List<net.minecraft.server.level.ServerPlayer> nearbyPlayers = level().getEntitiesOfClass(
            net.minecraft.server.level.ServerPlayer.class, getBoundingBox().inflate(10.0));
        if (nearbyPlayers.isEmpty()) return;
        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        if (hut == null) return;
        BuildProject project = hut.getProjectById(currentProjectId);
        if (project == null) return;

        // Required counts come from the project. Available counts combine containers within 12
        // blocks of the hut and this builder's own inventory, and ResourceCalculator yields the
        // shortfall per registry key.
        Map<String, Integer> rawRequired = project.getRequiredMaterials();
        if (rawRequired.isEmpty()) return;

        Map<String, Integer> available = InventoryUtils.countAvailableMaterials(level(), hutPos, 12);
        InventoryUtils.countBlockItemsInContainer(getInventory(), available);
        Map<String, Integer> stillNeeded = ResourceCalculator.getMissingResources(rawRequired, available);

        int laddersInInventory = getLadderHelper().countLaddersInInventory();
        int laddersInStorage = getLadderHelper().countLaddersInStorage();
        int totalLadders = laddersInInventory + laddersInStorage;
        // Ladders are judged against a flat target of 32 for any project with more than 10 blocks
        // and some remaining. Example: 12 in inventory and 8 in storage adds "minecraft:ladder"
        // with 12.
        int neededLadders = 32;
        boolean needsLaddersForProject = false;
        int currentLayer = project.getCurrentLayer();
        if (currentLayer >= 0) {
            int remainingCount = project.getRemainingBlockCount();
            int totalCount = project.getTotalBlockCount();
            needsLaddersForProject = remainingCount > 0 && totalCount > 10;
        }
        if (needsLaddersForProject && totalLadders < neededLadders) {
            int missingLadders = neededLadders - totalLadders;
            if (missingLadders > 0) {
                stillNeeded.put("minecraft:ladder", missingLadders);
            }
        }

        // Returning before the timestamp is updated means a call that finds nothing missing does
        // not start the 600-tick wait.
        if (stillNeeded.isEmpty()) {
            return;
        }

        lastMaterialSummaryTick = currentTick;

        StringBuilder summary = new StringBuilder();
        int count = 0;
        // At most five entries are named, then the rest are counted. Example: eight missing types
        // give five "name (count)" pieces followed by "... and 3 more types".
        for (Map.Entry<String, Integer> entry : stillNeeded.entrySet()) {
            if (count < 5) {
                if (count > 0) summary.append(", ");
                String displayName = registryKeyToDisplayName(entry.getKey());
                summary.append(displayName).append(" (").append(entry.getValue()).append(")");
                count++;
            } else {
                // The language code from the speech voice picks the German or English wording; any
                // code other than "de" gets English.
                String lang = CitizenSpeechSystem.getLanguageFromVoice();
                boolean isGerman = "de".equals(lang);
                int remaining = stillNeeded.size() - count;
                summary.append(isGerman ? "... und " : "... and ").append(remaining)
                    .append(isGerman ? " weitere Typen" : " more types");
                break;
            }
        }
        String workerName = getWorkerName();
        if (workerName == null || workerName.isEmpty()) workerName = "Builder";
        String lang = CitizenSpeechSystem.getLanguageFromVoice();
        boolean isGerman = "de".equals(lang);
        String prefix = isGerman ? "Für das Bauprojekt brauche ich noch: " : "For the build I still need: ";
        String message = prefix + summary.toString();
        CitizenSpeechSystem.speak(this, workerName, message);
    }

    /**
     * Turns a key such as "minecraft:oak_planks" into the block's translated name. If parsing
     * throws, the text after the first colon is used instead, so "minecraft:ladder" becomes
     * "ladder".
     */
    private static String registryKeyToDisplayName(String registryKey) {
        try {
            net.minecraft.world.level.block.Block block = net.minecraft.core.registries.BuiltInRegistries.BLOCK.get(
                net.minecraft.resources.ResourceLocation.parse(registryKey));
            return block.getName().getString();
        } catch (Exception e) {
            int colonIdx = registryKey.indexOf(':');
            return colonIdx >= 0 ? registryKey.substring(colonIdx + 1) : registryKey;
        }
    }

    /**
     * Persists corners, targets, the hut, the switches and the departure state under "iv_b_*"
     * keys. The ladder helper then writes its own data into the same tag.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        new EntityNbtHelper.Builder()
                .savePos("iv_b_a", cornerA)
                .savePos("iv_b_b", cornerB)
                .savePos("iv_b_t", target)
                .savePos("iv_b_hut", hutPos)
                .saveBoolean("iv_b_active", active)
                .saveBoolean("iv_b_follow", isFollowMode())
                .saveBoolean("iv_b_cleanup_after_climb", cleanupTemporaryBlocksAfterClimb)
                .saveBoolean("iv_b_fetch_descent", descendingForBuildMaterials)
                .saveBoolean("iv_b_access_departure", exteriorAccessDeparturePending)
                .saveBoolean("iv_b_complete_after_departure", completeProjectAfterAccessDeparture)
                .savePos("iv_b_access_departure_target", exteriorAccessDepartureTarget)
                .writeTo(tag);

        if (currentProjectId != null)
            tag.putUUID("currentProjectId", currentProjectId);

        // The state name is written, but readAdditionalSaveData does not read it back and always
        // restarts at IDLE.
        tag.putString("builderState", builderState.name());
        tag.putInt("iv_b_layerY", currentBuildLayerY);

        getLadderHelper().saveToNbt(tag);
    }

    /**
     * Restores the saved fields, then resets the transient work state (IDLE, no claimed block, no
     * stand or navigation target, storage to be rescanned) so a reloaded builder decides afresh.
     * It then re-links the anchor, the ladder storage and the hut registration.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);
        this.cornerA = r.readPos("iv_b_a");
        this.cornerB = r.readPos("iv_b_b");
        this.target = r.readPos("iv_b_t");
        this.hutPos = r.readPos("iv_b_hut");
        this.active = r.readBoolean("iv_b_active", false);
        setFollowMode(r.readBoolean("iv_b_follow", false));
        this.cleanupTemporaryBlocksAfterClimb = r.readBoolean("iv_b_cleanup_after_climb", false);
        this.descendingForBuildMaterials = r.readBoolean("iv_b_fetch_descent", false);
        this.exteriorAccessDeparturePending = r.readBoolean("iv_b_access_departure", false);
        this.completeProjectAfterAccessDeparture = r.readBoolean("iv_b_complete_after_departure", false);
        this.exteriorAccessDepartureTarget = r.readPos("iv_b_access_departure_target");
        // Deferred cleanup timing restarts from zero, so a cleanup still flagged after loading is
        // attempted on the first server tick.
        nextDeferredCleanupTick = 0L;
        deferredDescentResumeAttempts = 0;

        if (tag.hasUUID("currentProjectId"))
            currentProjectId = tag.getUUID("currentProjectId");

        this.builderState = BuilderState.IDLE;
        this.currentBlock = null;
        currentBlockClaimTick = 0L;
        currentNavigationTarget = null;
        currentBuildStand = null;
        ConstructionWorkStand.clear(this);
        storageScanned = false;

        getLadderHelper().loadFromNbt(tag);

        // If the tag carries "iv_b_scaffolding" but not "iv_scaffolding_placed", each packed long
        // is unpacked with BlockPos.of and registered with the helper as placed scaffolding.
        if (tag.contains("iv_b_scaffolding") && !tag.contains("iv_scaffolding_placed")) {
            long[] scaffoldLongs = tag.getLongArray("iv_b_scaffolding");
            for (long l : scaffoldLongs) {
                getLadderHelper().addPlacedScaffolding(net.minecraft.core.BlockPos.of(l));
            }
        }

        // CompoundTag.getInt gives 0 when the key is absent, so a tag without "iv_b_layerY" loads
        // layer 0 rather than -1.
        this.currentBuildLayerY = tag.getInt("iv_b_layerY");

        // When no anchor was restored, the build target is preferred over the hut position.
        if (this.getAnchor() == null) {
            if (this.target != null) {
                this.setAnchor(this.target);
            } else if (this.hutPos != null) {
                this.setAnchor(this.hutPos);
            }
        }

        // The ladder helper fetches and returns ladders at the hut, so its storage position
        // follows hutPos.
        if (this.hutPos != null) {
            getLadderHelper().setStoragePos(this.hutPos);
        }

        setPaused(!this.active);

        // On a server with the hut chunk loaded, the hut learns this builder's UUID again. The
        // same happens when the work goal starts with a project.
        if (hutPos != null && level() instanceof net.minecraft.server.level.ServerLevel) {
            BuildersHutBlockEntity hut = getLoadedBuildersHut();
            if (hut != null) {
                hut.assignBuilderUUID(getUUID());
            }
        }

        IntelligentVillagers.LOGGER.info("Builder {} LOADED: active={}, projectId={}, hutPos={}, layerY={}, ladders={}, anchor={}",
                getId(), active, currentProjectId != null ? currentProjectId.toString().substring(0, 8) : "null",
                hutPos != null ? hutPos.toShortString() : "null", currentBuildLayerY,
                getLadderHelper().hasUsableLadders() ? "yes" : "no",
                getAnchor() != null ? getAnchor().toShortString() : "null");
    }

    /**
     * Creates the 27-slot inventory lazily the first time it is requested, so callers never see
     * null.
     */
    @Override
    public SimpleContainer getInventory() {
        if (this.inventory == null) {
            this.inventory = new SimpleContainer(27);
        }
        return this.inventory;
    }

    /**
     * Resolves currentProjectId through the loaded hut. It gives null when there is no project, no
     * hut position, an unloaded hut or an unknown id.
     */
    private BuildProject getActiveProject() {
        if (currentProjectId != null && hutPos != null) {
            BuildersHutBlockEntity hut = getLoadedBuildersHut();
            if (hut == null) return null;
            return hut.getProjectById(currentProjectId);
        }
        return null;
    }

    /**
     * Yields null when the hut chunk is not loaded or the block entity there is not a builders'
     * hut. Callers therefore treat an unloaded hut exactly like a missing one and skip work.
     */
    private BuildersHutBlockEntity getLoadedBuildersHut() {
        if (hutPos == null || level() == null || !level().hasChunkAt(hutPos)) return null;
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level().getBlockEntity(hutPos);
        return blockEntity instanceof BuildersHutBlockEntity hut ? hut : null;
    }

    /**
     * On the server, opens this entity's menu for the player and writes the entity id into the
     * opening buffer. Both sides report success.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide) {
            CompatUtil.openScreen((ServerPlayer) player, this,buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.display.builder");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new com.fenravan.iv.world.inventory.BuilderMenu(id, inv, this.getId());
    }

    /**
     * Before the normal death handling, detaches this builder from the hut and the project and
     * hands back the block it was working on. Any exception is only logged, so death always
     * continues.
     */
    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide && currentProjectId != null && hutPos != null) {
            try {
                BuildersHutBlockEntity hut = getLoadedBuildersHut();
                if (hut != null) {
                    hut.removeBuilderUUID(getUUID());
                    var project = hut.getProjectById(currentProjectId);
                    if (project != null) {
                        project.removeBuilder(getUUID());
                        if (currentBlock != null) {
                            project.returnBlock(currentBlock);
                        }
                        IntelligentVillagers.LOGGER.info("Builder {} died — released project assignment + returned in-flight block to project {}",
                                getId(), currentProjectId);
                    }
                }
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.warn("Builder {} died — failed to release project assignment: {}",
                        getId(), e.getMessage());
            }
        }
        super.die(source);
    }

    /**
     * Runs every tick regardless of goals. On the server it drains finished climb results and
     * advances deferred cleanup or descent, which lets both finish even when the work goal has
     * stopped.
     */
    @Override
    public void tick() {
        super.tick();
        
        if (!level().isClientSide) {
            drainPendingLadderResult();
            tryFinishDeferredTemporaryBlockCleanup();
            
            // WORK_STATE becomes 1 while vanilla navigation has a path and 0 otherwise. The swing
            // counter below can override that with 3.
            if (getNavigation().isInProgress()) {
                entityData.set(WORK_STATE, 1);
            } else {
                entityData.set(WORK_STATE, 0);
            }
            
            // Example: with workAnimTicks at 2, this tick lowers it to 1 and sets 3; the next tick
            // lowers it to 0 and leaves the navigation value.
            if (workAnimTicks > 0) {
                workAnimTicks--;
                if (workAnimTicks > 0) {
                    entityData.set(WORK_STATE, 3);
                }
            }
        }
    }

    /**
     * One project step per work-goal tick. It requires a loaded hut and first lets a pending
     * departure consume the tick, so a builder on access never starts new work until it is down.
     */
    private void tickProjectBuilding() {
        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        if (hut == null) return;

        drainPendingLadderResult();
        if (processPendingExteriorAccessDeparture(hut)) {
            return;
        }
        
        // Every 1200 entity ticks, logs a debug snapshot of the state, project, claimed block,
        // remaining count and ladders.
        if (this.tickCount % 1200 == 0) {
            BuildProject project = currentProjectId != null ? hut.getProjectById(currentProjectId) : null;
            int remaining = project != null ? project.getRemainingBlockCount() : -1;
            int ladders = getLadderHelper().countLaddersInInventory();
            IntelligentVillagers.LOGGER.debug("Builder {} STATE: builderState={}, projectId={}, currentBlock={}, remaining={}, ladders={}, pos={}",
                    getId(), builderState,
                    currentProjectId != null ? currentProjectId.toString().substring(0, 8) : "null",
                    currentBlock != null ? currentBlock.getPosition() : "null",
                    remaining, ladders, this.blockPosition());
        }

        // Offered every 400 entity ticks. Because announceAllNeededMaterials also waits 600 game
        // ticks after a spoken summary, summaries come at least 600 ticks apart.
        if (this.tickCount % 400 == 0 && currentProjectId != null) {
            announceAllNeededMaterials();
        }
        
        // Every 6000 ticks, asks an unfinished project to resync its progress against the world,
        // with 6000 as the minimum interval.
        if (this.tickCount % 6000 == 0 && currentProjectId != null) {
            var project = hut.getProjectById(currentProjectId);
            if (project != null && !project.isCompleted()) {
                project.scanAndSyncProgressIfDue(level(), 6000L);
            }
        }
        
        // Claim timeout: a block held for more than 1200 ticks is handed back, remembered as
        // skipped, and the project rescans. Access and climbing state are reset and a descent is
        // armed. The check is skipped while a departure is pending so the descent is not cut
        // short.
        if (currentBlock != null && currentProjectId != null && !exteriorAccessDeparturePending) {
            long now = level().getGameTime();
            if (currentBlockClaimTick > 0 && (now - currentBlockClaimTick) > 1200L) {
                var project = hut.getProjectById(currentProjectId);
                BlockPos timedOutTarget = currentBlock.getPosition().immutable();
                if (project != null) {
                    recentlySkippedBlocks.put(timedOutTarget, now);
                    project.returnBlock(currentBlock);
                    project.forceRescan();
                    project.scanAndSyncProgress(level());
                }
                currentBlock = null;
                currentNavigationTarget = null;
                currentBuildStand = null;
                // Arming happens with the timed-out position as reference, before the climb is
                // force-reset, so a builder still above its access gets a pending descent for the
                // next tick.
                armExteriorAccessDeparture(project, timedOutTarget, false);
                ConstructionWorkStand.clear(this);
                stopSmartNavigation();
                stopClimbing();
                builderState = BuilderState.IDLE;
                buildCooldown = 20;
            }
        }

        // Each handler returns after one action; state changes take effect on the next tick that
        // buildCooldown allows.
        switch (builderState) {
            case IDLE -> tickIdle(hut);
            case FETCHING_MATERIAL -> tickFetchingMaterial();
            case GOING_TO_BUILD -> tickGoingToBuild();
            case PLACING -> tickPlacing(hut);
        }
    }

    /**
     * Chooses and validates the next block when none is claimed, checks that ladders exist for
     * high targets, then moves to GOING_TO_BUILD or FETCHING_MATERIAL depending on whether the
     * material is in the inventory.
     */
    private void tickIdle(BuildersHutBlockEntity hut) {
        // An unfinished climb takes priority; nothing is claimed until the climbing system reports
        // it is done.
        if (isClimbing()) {
            tickLadderClimb();
            buildCooldown = 1;
            return;
        }

        if (currentBlock == null) {
            BuildProject project = null;
            
            // A vanished or completed project is cleaned up first. If that armed a departure, the
            // project id is kept until the builder is down, so the finish flow still has its
            // reference.
            if (currentProjectId != null) {
                project = hut.getProjectById(currentProjectId);
                if (project == null || project.isCompleted()) {
                    cleanupOrDeferTemporaryBlocks();
                    if (exteriorAccessDeparturePending) {
                        buildCooldown = 1;
                        return;
                    }
                    currentProjectId = null;
                }
            }
            
            // Taking a new project assigns the builder, refreshes the task label, clears the layer
            // tracking and resyncs progress before any block is claimed.
            if (currentProjectId == null) {
                project = hut.getNextAvailableProject();
                if (project != null) {
                    currentProjectId = project.getProjectId();
                    project.assignBuilder(getUUID());
                    updateTaskWithLayer(project);
                    resetLayerTracking();
                    
                    project.scanAndSyncProgress(level());

                    verifyAndRebuildLaddersOnReturn();
                }
            } else {
                verifyAndRebuildLaddersOnReturn();
            }
            
            // No project is available: check again after 40 work ticks.
            if (project == null) {
                buildCooldown = 40;
                return;
            }

            // Tracks the project's current layer. When the layer changes while the builder stands
            // on no ladder or scaffold, the old column state is dropped so the next climb can pick
            // a new column.
            int currentY = project.getCurrentLayer();
            int previousLayerY = currentBuildLayerY;
            if (currentBuildLayerY != -1 && currentY > currentBuildLayerY) {
                IntelligentVillagers.LOGGER.debug("Builder {} layer advanced: {} -> {}", 
                        getId(), currentBuildLayerY, currentY);
            }
            currentBuildLayerY = currentY;
            if (previousLayerY != -1 && previousLayerY != currentY
                    && !hasStandingConstructionAccess()) {
                getLadderHelper().resetLadderColumnState();
            }

            // If the layer is more than 2 blocks above the builder's feet and it has neither
            // carried nor placed ladders, it stocks up in advance.
            if (currentBuildLayerY > blockPosition().getY() + 2) {
                if (getLadderHelper().countLaddersInInventory() <= 0 && !getLadderHelper().hasUsableLadders()) {
                    getLadderHelper().ensureLadders();
                }
            }

            // Skip entries older than 6000 ticks are purged before claiming, so a block skipped at
            // time 1000 may be worked again after time 7000.
            long now = level().getGameTime();
            recentlySkippedBlocks.entrySet().removeIf(e -> (now - e.getValue()) > SKIP_BLOCK_DURATION_TICKS);
            
            currentBlock = project.claimNextBlock(getUUID());
            currentBlockClaimTick = now;
            currentBuildStand = null;
            ConstructionWorkStand.clear(this);

            if (currentBlock == null) {
                buildCooldown = 20;
                return;
            }

            // A recently skipped block is given straight back and the builder waits 40 ticks
            // instead of retrying it.
            if (recentlySkippedBlocks.containsKey(currentBlock.getPosition())) {
                project.returnBlock(currentBlock);
                currentBlock = null;
                currentBuildStand = null;
                ConstructionWorkStand.clear(this);
                buildCooldown = 40;
                return;
            }

            BlockPos targetPos = currentBlock.getPosition();
            int heightDiff = targetPos.getY() - blockPosition().getY();
            int accessHeightDiff = requiredAccessHeight(project, targetPos);
            
            // A rise above 4 with no ladders placed and none in storage cannot be climbed. The
            // block goes back and the builder waits 60 ticks.
            if (accessHeightDiff > 4 && !getLadderHelper().hasUsableLadders() && !getLadderHelper().hasLaddersInStorage()) {
                IntelligentVillagers.LOGGER.warn("Builder {} cannot reach block at {} (height diff {}), no ladders available!",
                        getId(), targetPos, heightDiff);
                project.returnBlock(currentBlock);
                currentBlock = null;
                currentBuildStand = null;
                ConstructionWorkStand.clear(this);
                buildCooldown = 60;
                return;
            }

            // Placing this block would cut through the ladder column, so the builder first arms a
            // descent and keeps the claim.
            if (getLadderHelper().wouldBlockLadderColumn(currentBlock.getPosition())) {
                armExteriorAccessDeparture(project, currentBlock.getPosition(), false);
                buildCooldown = 1;
                return;
            }

            int targetY = targetPos.getY();
            int myY = blockPosition().getY();
            int hDiff = targetY - myY;
            // Example: an access rise of 5 with no usable ladder column needs laddersNeededFor(5)
            // = 10. With fewer carried, a fetch is requested first.
            if (accessHeightDiff > 2 && !getLadderHelper().hasUsableLadders()) {
                int laddersNeeded = laddersNeededFor(accessHeightDiff);
                int laddersInInventory = getLadderHelper().countLaddersInInventory();
                if (laddersInInventory < laddersNeeded) {
                    requestBuildMaterialFetch(project, targetPos);
                    builderState = BuilderState.FETCHING_MATERIAL;
                    buildCooldown = 5;
                    return;
                }
            }
        }

        // An air entry means the cell only has to be cleared, which needs no material.
        BlockState targetState = currentBlock.getBlockState();
        if (targetState.isAir()) {
            builderState = BuilderState.GOING_TO_BUILD;
            return;
        }

        // Material is matched by block registry key against BlockItems in the inventory.
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(targetState.getBlock());
        if (hasBlockInInventory(blockId)) {
            builderState = BuilderState.GOING_TO_BUILD;
        } else {
            requestBuildMaterialFetch(getCurrentBuildProject(), currentBlock.getPosition());
            builderState = BuilderState.FETCHING_MATERIAL;
        }
    }

    /**
     * Brings the builder to the hut, tops up ladders if a high target needs them, then pulls up to
     * FETCH_BATCH_SIZE of the target block. It returns to GOING_TO_BUILD once both are at hand.
     */
    private void tickFetchingMaterial() {
        if (currentBlock == null) {
            descendingForBuildMaterials = false;
            builderState = BuilderState.IDLE;
            return;
        }

        // A descent armed for this fetch runs first; the builder does not walk to the hut while
        // still up on its access.
        if (continueBuildMaterialDescent()) {
            buildCooldown = 1;
            return;
        }

        if (hutPos == null) {
            builderState = BuilderState.IDLE;
            return;
        }

        // Storage is only touched within 4 blocks of the hut; until then the builder keeps
        // walking.
        if (!blockPosition().closerThan(hutPos, 4.0)) {
            smartNavigateTo(hutPos);
            buildCooldown = 10;
            return;
        }

        stopSmartNavigation();

        boolean fetchedAnything = false;
        BlockPos targetPos = currentBlock.getPosition();
        int targetY = targetPos.getY();
        int myY = blockPosition().getY();
        int heightDiff = targetY - myY;

        BuildProject project = getCurrentBuildProject();
        int accessHeightDiff = requiredAccessHeight(project, targetPos);
        boolean needsRoofExtension = needsRoofLadderExtension(project, targetPos);
        // Ladders are topped up when a rise above 2 has no usable column or the column must be
        // extended past the roof edge. Example: needing 10 while carrying 4 pulls up to 6 from
        // storage.
        if (accessHeightDiff > 2 && (!getLadderHelper().hasUsableLadders() || needsRoofExtension)) {
            int laddersNeeded = laddersNeededFor(accessHeightDiff);
            int currentLadders = getLadderHelper().countLaddersInInventory();
            if (currentLadders < laddersNeeded) {
                int pulled = getLadderHelper().pullLaddersFromStorage(laddersNeeded - currentLadders);
                if (pulled <= 0) {
                    long currentTick = level().getGameTime();
                    if (currentTick - lastMissingLadderNotificationTick >= MISSING_LADDER_NOTIFICATION_COOLDOWN) {
                        lastMissingLadderNotificationTick = currentTick;
                        reportMissingItemWithTTS("Ladders (" + (laddersNeeded - currentLadders) + ")");
                        IntelligentVillagers.LOGGER.warn("Builder {} at hut but NO LADDERS in storage!", getId());
                    }
                    // Nothing came out of storage: the shortage is spoken at most once per 1200
                    // ticks and the fetch is retried after 100.
                    buildCooldown = 100;
                    return;
                }
                fetchedAnything = true;
                IntelligentVillagers.LOGGER.info("Builder {} fetched {} ladders from hut", getId(), pulled);
            }
        }

        // The block is fetched only when none is carried, so a partial stack left from earlier
        // counts as enough.
        Block targetBlock = currentBlock.getBlockState().getBlock();
        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(targetBlock);
        if (!hasBlockInInventory(blockId)) {
            int fetched = fetchMaterialsToInventory(blockId, FETCH_BATCH_SIZE);
            if (fetched <= 0) {
                long currentTick = level().getGameTime();
                if (currentTick - lastMissingMaterialNotificationTick >= MISSING_MATERIAL_NOTIFICATION_COOLDOWN) {
                    lastMissingMaterialNotificationTick = currentTick;
                    reportMissingItemWithTTS(targetBlock.getName().getString());
                }
                buildCooldown = 100;
                return;
            }
            fetchedAnything = true;
            IntelligentVillagers.LOGGER.info("Builder {} fetched {}x {} from hut", getId(), fetched, blockId);
        }

        // A hand swing marks a successful fetch and the builder pauses 20 ticks before leaving.
        if (fetchedAnything) {
            triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);
            buildCooldown = 20;
        }

        // The navigation target is cleared so the next navigateToWithWaypoints call requests a
        // fresh path from the hut.
        builderState = BuilderState.GOING_TO_BUILD;
        currentNavigationTarget = null;
    }

    /**
     * Moves the builder into a position where it can work on the claimed block. It finishes any
     * climb, handles blocks that must be worked from above, and otherwise walks or climbs until
     * within 3.5 blocks horizontally and 2 vertically.
     */
    private void tickGoingToBuild() {
        if (currentBlock == null) {
            builderState = BuilderState.IDLE;
            return;
        }

        BlockPos targetPos = currentBlock.getPosition();
        BuildProject project = getCurrentBuildProject();
        boolean topSideWork = project != null && project.requiresTopSideWork(targetPos);

        // After a climb ends, placing starts only within 4 blocks and 2 blocks of height, and for
        // top-side work only if the current pose passes the stand check. Otherwise the builder
        // retries in 10 ticks.
        if (isClimbing()) {
            boolean done = tickLadderClimb();
            if (done) {
                currentNavigationTarget = null;
                int vDist = Math.abs(blockPosition().getY() - targetPos.getY());
                if (blockPosition().closerThan(targetPos, 4.0) && vDist <= 2
                        && (!topSideWork || canWorkFromCurrentTopSidePose(targetPos))) {
                    builderState = BuilderState.PLACING;
                    buildCooldown = 1;
                } else {
                    buildCooldown = 10;
                }
            } else {
                buildCooldown = 1;
            }
            return;
        }

        // Top-side blocks try, in order: work from the current pose, walk to a found stand at the
        // target height, then build or climb exterior roof access.
        if (topSideWork) {
            if (canWorkFromCurrentTopSidePose(targetPos)) {
                stopSmartNavigation();
                currentNavigationTarget = null;
                builderState = BuilderState.PLACING;
                return;
            }
            if (approachTopSideWorkPose(project, targetPos)) {
                return;
            }
            handleExteriorRoofAccess(project, targetPos);
            return;
        }

        // Horizontal distance uses the builder's own Y. Example: a target 3 blocks east and 2
        // north gives sqrt(13) ≈ 3.6, above 3.5, so the builder keeps walking.
        double horizontalDistSq = blockPosition().distSqr(new BlockPos(targetPos.getX(), blockPosition().getY(), targetPos.getZ()));
        double horizontalDist = Math.sqrt(horizontalDistSq);
        int verticalDist = Math.abs(blockPosition().getY() - targetPos.getY());
        
        if (horizontalDist <= 3.5) {
            if (getSmartNavigation().isNavigating()) {
                stopSmartNavigation();
            }
            
            // Close enough vertically. A cell with nothing around it to stand on or build against
            // first gets exterior access, if the project provides it.
            if (verticalDist <= 2) {
                if (needsScaffolding(targetPos) && project != null
                        && handleExteriorConstructionAccess(project, targetPos)) {
                    return;
                }
                currentNavigationTarget = null;
                builderState = BuilderState.PLACING;
                return;
            }
            
            IntelligentVillagers.LOGGER.debug("Builder {} vertically far ({} blocks), trying vertical movement",
                    getId(), verticalDist);
            
            if (project != null && handleExteriorConstructionAccess(project, targetPos)) {
                return;
            }
            
            // After more than 100 stuck calls, the builder wanders to a random point between 5
            // blocks behind and 4 ahead on each axis to break the deadlock.
            if (navigationStuckTicks > 100) {
                IntelligentVillagers.LOGGER.warn("Builder {} stuck vertically at {} for target {}",
                        getId(), blockPosition(), targetPos);
                navigationStuckTicks = 0;
                
                BlockPos randomOffset = blockPosition().offset(
                    random.nextInt(10) - 5, 0, random.nextInt(10) - 5);
                smartNavigateTo(randomOffset);
                buildCooldown = 40;
                return;
            }
            
            navigateToWithWaypoints(targetPos);
            buildCooldown = 10;
            return;
        }

        navigateToWithWaypoints(targetPos);
        buildCooldown = 5;
    }

    /**
     * Navigation toward a target, with ladder handling. It updates the stuck counters,
     * periodically verifies placed ladders and scans for existing ones, decides whether to climb,
     * and otherwise keeps a single path running toward the target.
     */
    private void navigateToWithWaypoints(BlockPos target) {
        if (target == null) return;
        
        int heightDiff = target.getY() - blockPosition().getY();

        // Block positions are whole numbers, so a horizontal move under 0.5 means the builder
        // stayed in the same column, and such calls count as stuck.
        if (lastNavigationPos != null) {
            double horizontalDist = Math.sqrt(
                Math.pow(blockPosition().getX() - lastNavigationPos.getX(), 2) + 
                Math.pow(blockPosition().getZ() - lastNavigationPos.getZ(), 2));
            if (horizontalDist < 0.5) {
                navigationStuckTicks++;
            } else {
                navigationStuckTicks = 0;
            }
        }
        lastNavigationPos = blockPosition().immutable();

        // lastDistToNavTarget keeps the best distance seen. Calls that end farther away count up,
        // and after more than 80 of them a builder still over 1.5 blocks away is treated as stuck.
        double currentDistToTarget = Math.sqrt(blockPosition().distSqr(target));
        if (currentDistToTarget <= lastDistToNavTarget) {
            noNavProgressTicks = 0;
            lastDistToNavTarget = currentDistToTarget;
        } else {
            noNavProgressTicks++;
            if (noNavProgressTicks > MAX_NO_NAV_PROGRESS_TICKS) {
                if (currentDistToTarget > 1.5) {
                    navigationStuckTicks = Math.max(navigationStuckTicks, 41);
                }
                noNavProgressTicks = 0;
            }
        }
        
        // The countdown restarts at 20 after each check, so verifyPlacedLadders runs once every 21
        // calls.
        if (ladderVerifyCountdown <= 0) {
            verifyPlacedLadders();
            ladderVerifyCountdown = LADDER_VERIFY_INTERVAL;
        } else {
            ladderVerifyCountdown--;
        }

        int absHeightDiff = Math.abs(heightDiff);
        // For a height difference of 2 or more, existing ladders are searched when none are
        // usable, on every 100th tick, or when stuck over 60. The scan applies its own cooldown.
        if (absHeightDiff >= 2) {
            boolean shouldScan = !getLadderHelper().hasUsableLadders() 
                || tickCount % 100 == 0
                || navigationStuckTicks > 60;
            if (shouldScan) {
                scanForExistingLadders(target);
            }
        }

        boolean shouldUseLadders = false;

        // Up needs ladders when the target is hard to reach or a 4+ block rise has left the
        // builder stuck. Down uses ladders when a column exists or the same stuck rule holds. A
        // builder stuck on a 2+ difference that carries ladders also climbs.
        boolean stuckTriggersLadders = navigationStuckTicks > 40 && Math.abs(heightDiff) >= 4;
        boolean needsLaddersUp = heightDiff >= 2 && (needsLadderToReach(target) || stuckTriggersLadders);
        boolean needsLaddersDown = heightDiff <= -2 && (getLadderHelper().hasUsableLadders() || stuckTriggersLadders);
        
        if (needsLaddersUp) {
            // With no ladders carried or placed, the helper tries to supply some. If none arrive,
            // the builder walks back within 3 blocks of the hut instead of climbing.
            if (getLadderHelper().countLaddersInInventory() <= 0 && !getLadderHelper().hasUsableLadders()) {
                getLadderHelper().ensureLadders();
                if (getLadderHelper().countLaddersInInventory() > 0) {
                    shouldUseLadders = true;
                } else {
                    if (hutPos != null && !blockPosition().closerThan(hutPos, 3.0)) {
                        smartNavigateTo(hutPos);
                        return;
                    }
                }
            } else {
                shouldUseLadders = true;
            }
            // The column is kept for the ladder layer already recorded, or for the target's Y when
            // none is recorded (a layer below zero).
            getLadderHelper().setKeepLaddersForLayer(true,
                getLadderHelper().getLadderLayerY() < 0 ? target.getY() : getLadderHelper().getLadderLayerY());
        } else if (needsLaddersDown) {
            shouldUseLadders = true;
        } else if (absHeightDiff >= 2 && navigationStuckTicks > 40 
            && (getLadderHelper().countLaddersInInventory() > 0)) {
            shouldUseLadders = true;
        }
        
        // Climbing is tried only when not already climbing. Each successful start or walk step
        // returns, so path navigation below runs only when no climb route worked.
        if (shouldUseLadders && !isClimbing()) {
            BuildProject project = getCurrentBuildProject();
            // Rising to the claimed blueprint block itself goes through exterior construction
            // access, so temporary rungs stay on the blueprint's outside.
            if (heightDiff > 0 && project != null && currentBlock != null
                    && currentBlock.getPosition().equals(target)
                    && project.isPartOfBlueprint(target)
                    && handleExteriorConstructionAccess(project, target)) {
                return;
            }

            // A reusable column that ends below the target is lengthened before the climb begins.
            if (getLadderHelper().canReuseLaddersFor(target) && heightDiff > 0) {
                if (target.getY() > getLadderHelper().getCachedMaxLadderY()) {
                    extendLaddersTo(target.getY());
                }
            }

            BlockPos climbStart = findBestClimbPosition(target);
            
            // With no climb start found while going up, the builder heads for the ground under the
            // target and keeps the current path if it already leads within 2 blocks of it.
            if (climbStart == null && heightDiff > 0) {
                BlockPos groundBelow = findGroundBelowTarget(target);
                if (groundBelow != null && !blockPosition().closerThan(groundBelow, 3.0)) {
                    if (!getSmartNavigation().isNavigating() || getSmartNavigation().getCurrentTarget() == null
                        || !getSmartNavigation().getCurrentTarget().closerThan(groundBelow, 2.0)) {
                        smartNavigateTo(groundBelow);
                    }
                    tickSmartNavigation();
                    return;
                }
            }

            // Within 2 blocks of the start (distSqr at most 4), progress counters reset and the
            // climb starts. Otherwise the builder walks to the start and reuses a path that
            // already ends there.
            if (climbStart != null) {
                double distToClimbStart = blockPosition().distSqr(climbStart);
                if (distToClimbStart <= 4.0) {
                    navigationStuckTicks = 0;
                    this.noNavProgressTicks = 0;
                    this.lastDistToNavTarget = Double.MAX_VALUE;
                    if (startLadderClimb(target)) {
                        return;
                    }
                } else {
                    if (!getSmartNavigation().isNavigating() || getSmartNavigation().getCurrentTarget() == null
                        || !getSmartNavigation().getCurrentTarget().equals(climbStart)) {
                        smartNavigateTo(climbStart);
                    }
                    tickSmartNavigation();
                    return;
                }
            } else if (heightDiff > 0 && (getLadderHelper().countLaddersInInventory() > 0 || getLadderHelper().hasUsableLadders())) {
                if (startLadderClimb(target)) {
                    return;
                }
            } else if (heightDiff < 0 && getLadderHelper().hasUsableLadders()) {
                if (startLadderClimb(target)) {
                    return;
                }
            }
            
        }

        // The plain path is reissued only when the target changes or navigation lost it. Targets
        // within 15 blocks of the hut use the storage-aware navigation call.
        if (currentNavigationTarget == null || !currentNavigationTarget.equals(target)) {
            currentNavigationTarget = target;
            if (!getSmartNavigation().isNavigating() || !target.equals(getSmartNavigation().getCurrentTarget())) {
                if (hutPos != null && target.closerThan(hutPos, 15.0)) {
                    smartNavigateToStorage(target);
                } else {
                    smartNavigateTo(target);
                }
            }
        }
        tickSmartNavigation();
    }

    /**
     * Two independent tests. A target on solid ground next to an air cell over air is at an edge
     * that needs a ladder. Any cell in the target's column from the builder's Y+1 up to the target
     * that is not an air cell over solid ground and has no solid horizontal neighbour also means a
     * ladder is needed.
     */
    private boolean needsLadderToReach(BlockPos target) {
        BlockPos below = target.below();
        if (level().getBlockState(below).isSolid()) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos sidePos = target.relative(dir);
                if (level().getBlockState(sidePos).isAir()) {
                    BlockPos sideBelowPos = sidePos.below();
                    if (level().getBlockState(sideBelowPos).isAir()) {
                        return true;
                    }
                }
            }
        }
        
        int myY = blockPosition().getY();
        int targetY = target.getY();
        if (targetY - myY >= 2) {
            for (int y = myY + 1; y <= targetY; y++) {
                BlockPos checkPos = new BlockPos(target.getX(), y, target.getZ());
                BlockPos belowCheck = checkPos.below();
                
                if (!level().getBlockState(belowCheck).isSolid() || !level().getBlockState(checkPos).isAir()) {
                    boolean hasSupport = false;
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        if (level().getBlockState(checkPos.relative(dir)).isSolid()) {
                            hasSupport = true;
                            break;
                        }
                    }
                    if (!hasSupport) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Picks where to start a climb. First, a side of the target whose wall supports ladders from
     * the builder's Y to the target's Y. Then a ring search up to 3 blocks out for standing ground
     * next to a supporting wall. Finally findClimbStartPosition.
     */
    private BlockPos findBestClimbPosition(BlockPos targetPos) {
        int targetY = targetPos.getY();
        int myY = blockPosition().getY();

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos wallSide = targetPos.relative(dir);
            
            boolean hasWall = true;
            for (int y = myY; y <= targetY; y++) {
                BlockPos wallCheck = new BlockPos(wallSide.getX(), y, wallSide.getZ());
                BlockState wallState = level().getBlockState(wallCheck);

                // Each wall cell must support a ladder. The lowest cell may instead be empty if
                // the block under it supports a ladder, already is one, or is this builder's
                // scaffolding.
                if (getLadderHelper().isValidLadderSupport(wallState)) continue;
                
                if (y == myY && (wallState.isAir() || wallState.canBeReplaced())) {
                    BlockState belowState = level().getBlockState(wallCheck.below());
                    if (getLadderHelper().isValidLadderSupport(belowState) || belowState.is(Blocks.LADDER) ||
                        getLadderHelper().isPlacedScaffolding(wallCheck.below())) {
                        continue;
                    }
                }
                hasWall = false;
                break;
            }
            
            if (hasWall) {
                // The stand is tried on the side away from the wall, then in the target's own
                // column, both at the builder's Y and both needing free space with standing ground
                // below.
                BlockPos standPos = new BlockPos(targetPos.getX(), myY, targetPos.getZ()).relative(dir.getOpposite());
                BlockPos standBelow = standPos.below();
                
                if ((level().getBlockState(standPos).isAir() || level().getBlockState(standPos).canBeReplaced()) &&
                    isValidStandingGround(level().getBlockState(standBelow))) {
                    return standPos;
                }

                standPos = new BlockPos(targetPos.getX(), myY, targetPos.getZ());
                standBelow = standPos.below();
                
                if ((level().getBlockState(standPos).isAir() || level().getBlockState(standPos).canBeReplaced()) &&
                    isValidStandingGround(level().getBlockState(standBelow))) {
                    return standPos;
                }
            }
        }

        // Only ring edges are visited: at radius 2 that is the 16 perimeter cells of the 5×5
        // square, not the 9 inner ones.
        for (int radius = 1; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    
                    BlockPos checkPos = new BlockPos(targetPos.getX() + dx, myY, targetPos.getZ() + dz);
                    BlockPos checkBelow = checkPos.below();
                    
                    if ((level().getBlockState(checkPos).isAir() || level().getBlockState(checkPos).canBeReplaced()) &&
                        isValidStandingGround(level().getBlockState(checkBelow))) {

                        for (Direction dir : Direction.Plane.HORIZONTAL) {
                            BlockPos wallCheck = checkPos.relative(dir);
                            if (getLadderHelper().isValidLadderSupport(level().getBlockState(wallCheck))) {
                                return checkPos;
                            }
                        }
                    }
                }
            }
        }

        return findClimbStartPosition(targetPos);
    }
    
    /**
     * Solid blocks count as ground, and slabs and stairs are accepted even where isSolid says
     * otherwise.
     */
    private boolean isValidStandingGround(BlockState state) {
        if (state.isSolid()) return true;
        Block block = state.getBlock();
        if (block instanceof net.minecraft.world.level.block.SlabBlock) return true;
        if (block instanceof net.minecraft.world.level.block.StairBlock) return true;
        return false;
    }

    /**
     * Looks for a free cell with standing ground next to a ladder-supporting wall at the ground
     * under the target. Failing that, it returns that ground cell itself, or null if no solid
     * block lies within 64 below.
     */
    private BlockPos findClimbStartPosition(BlockPos targetPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos groundPos = findGroundBelowTarget(targetPos);
            if (groundPos == null) continue;
            BlockPos wallCheck = groundPos.relative(dir);
            if (getLadderHelper().isValidLadderSupport(level().getBlockState(wallCheck))) {
                BlockPos standPos = groundPos.relative(dir.getOpposite());
                if (level().getBlockState(standPos).isAir() || level().getBlockState(standPos).canBeReplaced()) {
                    BlockPos below = standPos.below();
                    if (isValidStandingGround(level().getBlockState(below))) {
                        return standPos;
                    }
                }
            }
        }

        BlockPos groundPos = findGroundBelowTarget(targetPos);
        if (groundPos != null) {
            return groundPos;
        }

        return null;
    }

    /**
     * Works on the claimed block once in reach. A match already in the world completes it.
     * Otherwise an obstruction is broken, an air entry is cleared, or one item is taken and
     * placed, with completion and access housekeeping after a successful placement.
     */
    private void tickPlacing(BuildersHutBlockEntity hut) {
        if (currentBlock == null) {
            builderState = BuilderState.IDLE;
            return;
        }

        BlockPos targetPos = currentBlock.getPosition();
        BlockState targetState = currentBlock.getBlockState();

        BuildProject buildProject = hut.getProjectById(currentProjectId);
        boolean isAirBlock = targetState.isAir();

        BlockState currentState = level().getBlockState(targetPos);
        // The world already has the desired state, perhaps set by another builder or a player. It
        // is completed, along with the other half of a door or bed if that half matches too.
        if (BlueprintStateMatcher.matches(targetState, currentState)) {
            BuildProject project = hut.getProjectById(currentProjectId);
            markPairedBlueprintEntryCompleted(project, targetPos, targetState);
            completeCurrentBlock();
            builderState = BuilderState.IDLE;
            buildCooldown = 2;
            return;
        }

        // A top-side block whose pose has gone invalid sends the builder back to GOING_TO_BUILD
        // instead of placing from a bad position.
        if (buildProject != null && buildProject.requiresTopSideWork(targetPos)
                && !canWorkFromCurrentTopSidePose(targetPos)) {
            builderState = BuilderState.GOING_TO_BUILD;
            buildCooldown = 1;
            return;
        }

        // Something solid in the way is broken without drops, with a tool swing fitted to its
        // type. The placement is retried after 8 ticks.
        if (!currentState.isAir() && !currentState.canBeReplaced()) {
            level().destroyBlock(targetPos, false);
            triggerWorkSwing(WorkToolAnimator.detectToolKind(currentState));
            buildCooldown = 8;
            return;
        }
        
        // Air entries are done as soon as the cell is air. A replaceable leftover such as grass is
        // cleared first.
        if (isAirBlock) {
            if (!currentState.isAir()) {
                level().destroyBlock(targetPos, false);
                triggerWorkSwing(WorkToolAnimator.detectToolKind(currentState));
                buildCooldown = 6;
                return;
            }
            completeCurrentBlock();
            builderState = BuilderState.IDLE;
            buildCooldown = 4;
            return;
        }

        // The block is the next ladder support past the roof edge, but no ladder is carried to
        // extend the column after placing it, so ladders are fetched first.
        if (needsRoofLadderExtension(buildProject, targetPos)
                && getLadderHelper().countLaddersInInventory() <= 0) {
            requestBuildMaterialFetch(buildProject, targetPos);
            builderState = BuilderState.FETCHING_MATERIAL;
            buildCooldown = 1;
            return;
        }

        ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(targetState.getBlock());
        // One item is removed before placement, so a failed placement must put it back; the next
        // branch does exactly that.
        ItemStack material = extractBlockFromInventory(blockId);
        
        if (material.isEmpty()) {
            requestBuildMaterialFetch(buildProject, targetPos);
            builderState = BuilderState.FETCHING_MATERIAL;
            return;
        }

        if (material.getItem() instanceof BlockItem bi) {
            boolean placed = placeBlueprintBlock(targetPos, targetState);

            // Placement failed: the item returns to the inventory, the claim is kept, and IDLE
            // retries after 10 ticks.
            if (!placed) {
                addToInventory(material);
                
                builderState = BuilderState.IDLE;
                buildCooldown = 10;
                return;
            }

            triggerWorkSwing();

            // If the new block is the support beside the ladder column, the column grows to its
            // height at once.
            extendExteriorRoofLadderIfSupported(buildProject, targetPos);

            BuildProject project = hut.getProjectById(currentProjectId);
            markPairedBlueprintEntryCompleted(project, targetPos, targetState);
            boolean startedDescent = false;
            // Standing on access, the column is kept while the layer is walkable and still has
            // blocks at this Y. Otherwise a descent is armed, and the following IDLE waits only 1
            // tick so the descent runs promptly.
            if (hasStandingConstructionAccess()) {
                boolean keepForLayer = project != null
                        && project.isLayerWalkable(targetPos.getY())
                        && project.hasRemainingBlocksAtY(targetPos.getY());
                if (project != null) {
                    getLadderHelper().setKeepLaddersForLayer(keepForLayer, targetPos.getY());
                }
                if (!keepForLayer) {
                    armExteriorAccessDeparture(project, targetPos, false);
                    startedDescent = exteriorAccessDeparturePending;
                }
            }
            completeCurrentBlock();
            if (project != null && !project.isCompleted()) {
                updateTaskWithLayer(project);
            }

            if (startedDescent) {
                builderState = BuilderState.IDLE;
                buildCooldown = 1;
            } else {
                builderState = BuilderState.IDLE;
                buildCooldown = 8;
            }
        } else {
            builderState = BuilderState.IDLE;
            buildCooldown = 8;
        }
    }

    /**
     * Places one blueprint state and confirms it. Paired blocks go through placeAtomicPair. Single
     * blocks are set with Block.UPDATE_ALL (3), and if the resulting world state does not match,
     * or setBlock throws, the previous state is written back.
     */
    private boolean placeBlueprintBlock(BlockPos pos, BlockState state) {
        if (pos == null || state == null || level() == null) {
            return false;
        }

        PairedBlueprintPlacement pair = getPairedBlueprintPlacement(pos, state);
        if (pair != null) {
            return placeAtomicPair(pair.firstPos(), pair.firstState(), pair.secondPos(), pair.secondState());
        }

        BlockState previous = level().getBlockState(pos);
        if (!canReplaceForBlueprint(previous, state)) {
            return false;
        }

        try {
            boolean changed = level().setBlock(pos, state, 3);
            boolean ok = changed && BlueprintStateMatcher.matches(state, level().getBlockState(pos));
            if (!ok) {
                restoreBlockState(pos, previous);
            }
            return ok;
        } catch (Exception e) {
            restoreBlockState(pos, previous);
            return false;
        }
    }

    /**
     * Places both halves of a door, bed or other two-part block. Both are written with
     * UPDATE_CLIENTS before neighbour updates, so neither half can react to the other being
     * missing. If both do not match afterwards the pair is rolled back.
     */
    private boolean placeAtomicPair(BlockPos firstPos, BlockState firstState,
                                    BlockPos secondPos, BlockState secondState) {
        // Identical positions would overwrite one half with the other, so the pair is refused.
        if (firstPos.equals(secondPos)) {
            return false;
        }

        BlockState previousFirst = level().getBlockState(firstPos);
        BlockState previousSecond = level().getBlockState(secondPos);
        if (!canReplaceForBlueprint(previousFirst, firstState)
                || !canReplaceForBlueprint(previousSecond, secondState)) {
            return false;
        }

        try {
            level().setBlock(firstPos, firstState, Block.UPDATE_CLIENTS);
            level().setBlock(secondPos, secondState, Block.UPDATE_CLIENTS);
            level().updateNeighborsAt(firstPos, firstState.getBlock());
            level().updateNeighborsAt(secondPos, secondState.getBlock());

            boolean valid = BlueprintStateMatcher.matches(firstState, level().getBlockState(firstPos))
                    && BlueprintStateMatcher.matches(secondState, level().getBlockState(secondPos));
            if (valid) {
                return true;
            }
        } catch (Exception ignored) {
            // Roll back below.
        }

        // Reached after a mismatch or an exception: both cells get their earlier states back.
        restoreAtomicPair(firstPos, previousFirst, secondPos, previousSecond);
        return false;
    }

    private void restoreAtomicPair(BlockPos firstPos, BlockState firstState,
                                   BlockPos secondPos, BlockState secondState) {
        try {
            level().setBlock(firstPos, firstState, Block.UPDATE_CLIENTS);
            level().setBlock(secondPos, secondState, Block.UPDATE_CLIENTS);
            level().updateNeighborsAt(firstPos, firstState.getBlock());
            level().updateNeighborsAt(secondPos, secondState.getBlock());
        } catch (Exception rollbackFailure) {
            IntelligentVillagers.LOGGER.error(
                    "Builder {} could not roll back failed paired placement at {} / {}",
                    getId(), firstPos, secondPos, rollbackFailure);
        }
    }

    /**
     * After one half of a pair is confirmed, the other half's blueprint entry is completed too if
     * the world already matches it. This keeps the project from sending a builder to a cell its
     * own pair placement already filled.
     */
    private void markPairedBlueprintEntryCompleted(BuildProject project,
                                                   BlockPos placedPos,
                                                   BlockState placedState) {
        if (project == null) {
            return;
        }
        PairedBlueprintPlacement pair = getPairedBlueprintPlacement(placedPos, placedState);
        if (pair == null) {
            return;
        }
        BlockPos companionPos;
        BlockState companionState;
        if (placedPos.equals(pair.firstPos())) {
            companionPos = pair.secondPos();
            companionState = pair.secondState();
        } else if (placedPos.equals(pair.secondPos())) {
            companionPos = pair.firstPos();
            companionState = pair.firstState();
        } else {
            return;
        }

        BlockState worldCompanion = level().getBlockState(companionPos);
        if (BlueprintStateMatcher.matches(companionState, worldCompanion)
                && project.isBlueprintStateSatisfied(companionPos, worldCompanion)) {
            project.markBlockCompleted(companionPos);
        }
    }

    /**
     * Gives the full pair for a two-part state. For a DoubleBlockHalf property, the lower cell is
     * the given one or the one below it. Example: an upper door half at y=65 yields lower y=64 and
     * upper y=65. Beds pair foot and head along FACING; other states give null.
     */
    private PairedBlueprintPlacement getPairedBlueprintPlacement(BlockPos pos, BlockState state) {
        if (pos == null || state == null) {
            return null;
        }
        for (Property<?> property : state.getProperties()) {
            Object value = state.getValue(property);
            if (value instanceof DoubleBlockHalf half) {
                BlockPos lower = half == DoubleBlockHalf.UPPER ? pos.below() : pos;
                BlockState lowerState = setComparableProperty(
                        state, property, DoubleBlockHalf.LOWER);
                BlockState upperState = setComparableProperty(
                        state, property, DoubleBlockHalf.UPPER);
                return new PairedBlueprintPlacement(
                        lower, lowerState, lower.above(), upperState);
            }
        }
        if (state.getBlock() instanceof BedBlock) {
            BedPart part = state.getValue(BedBlock.PART);
            Direction facing = state.getValue(BedBlock.FACING);
            // Example: a head part facing north at (0,64,0) has its foot one block south at
            // (0,64,1), and the head is rebuilt at foot.relative(NORTH) = (0,64,0).
            BlockPos foot = part == BedPart.HEAD ? pos.relative(facing.getOpposite()) : pos;
            return new PairedBlueprintPlacement(
                    foot,
                    state.setValue(BedBlock.PART, BedPart.FOOT),
                    foot.relative(facing),
                    state.setValue(BedBlock.PART, BedPart.HEAD));
        }
        return null;
    }

    /**
     * Raw types let the DoubleBlockHalf value be set through a wildcard Property without a generic
     * capture error.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static BlockState setComparableProperty(BlockState state,
                                                    Property property,
                                                    Comparable value) {
        return state.setValue(property, value);
    }

    /**
     * Two cells and their desired states. The first is always the lower half or the bed foot.
     */
    private record PairedBlueprintPlacement(
            BlockPos firstPos, BlockState firstState,
            BlockPos secondPos, BlockState secondState) {
    }

    /**
     * Best-effort rollback with UPDATE_ALL. A failure is logged rather than thrown, so the
     * placement path never throws.
     */
    private void restoreBlockState(BlockPos pos, BlockState state) {
        try {
            level().setBlock(pos, state, Block.UPDATE_ALL);
        } catch (Exception rollbackFailure) {
            IntelligentVillagers.LOGGER.error(
                    "Builder {} could not roll back failed placement at {}",
                    getId(), pos, rollbackFailure);
        }
    }

    /**
     * The blueprint may overwrite a cell that already matches, holds the same block in another
     * state, is air, or is replaceable such as grass or water.
     */
    private static boolean canReplaceForBlueprint(BlockState existing, BlockState desired) {
        return BlueprintStateMatcher.matches(desired, existing)
                || existing.is(desired.getBlock())
                || existing.isAir()
                || existing.canBeReplaced();
    }

    /**
     * The inventory is searched by block registry key. Non-block items never match even if their
     * own ids are the same.
     */
    private boolean hasBlockInInventory(ResourceLocation blockId) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi) {
                if (BuiltInRegistries.BLOCK.getKey(bi.getBlock()).equals(blockId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removes one item from the first slot holding a BlockItem for the block, or gives
     * ItemStack.EMPTY if none.
     */
    private ItemStack extractBlockFromInventory(ResourceLocation blockId) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi) {
                if (BuiltInRegistries.BLOCK.getKey(bi.getBlock()).equals(blockId)) {
                    return inventory.removeItem(i, 1);
                }
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Scans 25 × 6 × 25 = 3750 cells around the hut (12 blocks sideways, 2 below to 3 above) for
     * chests and barrels, and refills the cache.
     */
    private void scanForStoragePositions() {
        cachedStorages.clear();
        if (hutPos == null) return;
        
        int radius = 12;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = hutPos.offset(dx, dy, dz);
                    net.minecraft.world.level.block.state.BlockState blockState = level().getBlockState(checkPos);
                    
                    if (blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock ||
                        blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock) {
                        cachedStorages.add(checkPos.immutable());
                    }
                }
            }
        }
        storageScanned = true;
    }

    /**
     * Pulls up to maxAmount of the block, first from the hut's own item handler and then from
     * cached chests and barrels. If nothing was found anywhere, the cache is marked stale so the
     * next fetch rescans the area.
     */
    private int fetchMaterialsToInventory(ResourceLocation blockId, int maxAmount) {
        int fetched = 0;

        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), hutPos);
        if (handler != null) {
            fetched += extractAndStoreFromHandler(handler, blockId, maxAmount - fetched);
            if (fetched >= maxAmount) return fetched;
        }

        // The cache is rebuilt when it was never filled or came up empty, so chests placed later
        // are found on a following fetch.
        if (!storageScanned || cachedStorages.isEmpty()) {
            scanForStoragePositions();
        }

        for (BlockPos storagePos : cachedStorages) {
            net.minecraft.world.level.block.state.BlockState blockState = level().getBlockState(storagePos);
            if (!(blockState.getBlock() instanceof net.minecraft.world.level.block.ChestBlock) &&
                !(blockState.getBlock() instanceof net.minecraft.world.level.block.BarrelBlock)) {
                continue;
            }
            IItemHandler h2 = InventoryUtils.getItemHandlerAt(level(), storagePos);
            if (h2 == null) continue;
            fetched += extractAndStoreFromHandler(h2, blockId, maxAmount - fetched);
            if (fetched >= maxAmount) return fetched;
        }
        
        if (fetched == 0) {
            storageScanned = false;
        }
        
        return fetched;
    }

    /**
     * Moves matching items from a handler into the inventory while there is room, up to maxAmount.
     * Items that do not fit are put back into their source slot; if even that fails they are
     * forced into the inventory and the problem is logged.
     */
    private int extractAndStoreFromHandler(IItemHandler handler, ResourceLocation blockId, int maxAmount) {
        int extracted = 0;
        for (int i = 0; i < handler.getSlots() && extracted < maxAmount; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem bi) {
                if (BuiltInRegistries.BLOCK.getKey(bi.getBlock()).equals(blockId)) {
                    int capacity = getInventoryInsertCapacity(stack);
                    // With no room left there is no point in further slots, so the count so far is
                    // returned.
                    if (capacity <= 0) return extracted;

                    int toExtract = Math.min(Math.min(stack.getCount(), maxAmount - extracted),
                            capacity);
                    ItemStack taken = handler.extractItem(i, toExtract, false);
                    if (!taken.isEmpty()) {
                        ItemStack remainder = insertIntoInventory(taken);
                        int inserted = taken.getCount() - remainder.getCount();
                        extracted += inserted;
                        if (!remainder.isEmpty()) {
                            ItemStack rejected = handler.insertItem(i, remainder, false);
                            if (!rejected.isEmpty()) {
                                IntelligentVillagers.LOGGER.error(
                                        "Builder {} could not roll back {} x{} to source slot {}",
                                        getId(), rejected.getCount(), rejected.getItem(), i);
                                addToInventory(rejected);
                            }
                        }
                    }
                }
            }
        }
        return extracted;
    }

    /**
     * Free room for the template item across the inventory. Example, with 64-item stacks and a
     * container limit of at least 64: 25 empty slots and two stacks of 60 give 25 × 64 + 2 × 4 =
     * 1608.
     */
    private int getInventoryInsertCapacity(ItemStack template) {
        if (template == null || template.isEmpty()) return 0;
        int capacity = 0;
        int containerLimit = inventory.getMaxStackSize();
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot.isEmpty()) {
                capacity += Math.min(containerLimit, template.getMaxStackSize());
            } else if (ItemStack.isSameItemSameComponents(slot, template)) {
                int limit = Math.min(containerLimit, slot.getMaxStackSize());
                capacity += Math.max(0, limit - slot.getCount());
            }
        }
        return capacity;
    }

    /**
     * Label format: blueprint name, layer Y and layer percentage, for example "House (Y:70 40%)",
     * with the overall project progress as the number.
     */
    private void updateTaskWithLayer(BuildProject project) {
        int layer = project.getCurrentLayer();
        int layerProgress = project.getLayerProgress();
        String taskName = project.getBlueprintName() + " (Y:" + layer + " " + layerProgress + "%)";
        setCurrentTask(taskName, project.getProgress());
    }

    /**
     * Completes the claimed block in the project and refreshes the label. If that completes the
     * project, it runs completion hooks and hands off to the departure-aware finish. In every case
     * the claim and stand are cleared.
     */
    private void completeCurrentBlock() {
        if (currentBlock != null && currentProjectId != null && hutPos != null) {
            BuildersHutBlockEntity hut = getLoadedBuildersHut();
            if (hut != null) {
                BuildProject project = hut.getProjectById(currentProjectId);
                if (project != null) {
                    BlockPos placedPos = currentBlock.getPosition();
                    project.markBlockCompleted(placedPos);
                    updateTaskWithLayer(project);
                    
                    onBlockPlaced(placedPos);

                    // A finished project clears the task and marks cleanup for any tracked
                    // temporary blocks. It then arms a descent and finishes at once only when no
                    // descent is needed; otherwise processPendingExteriorAccessDeparture finishes
                    // after landing.
                    if (project.isCompleted()) {
                        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                            project.runCompletionHooks(serverLevel);
                            hut.setChanged();
                        }
                        clearCurrentTask();
                        completeProjectAfterAccessDeparture = true;
                        cleanupTemporaryBlocksAfterClimb = hasTrackedTemporaryBlocks();
                        armExteriorAccessDeparture(project, placedPos, false);
                        if (!exteriorAccessDeparturePending) {
                            finishCompletedProjectAfterSafeDeparture(hut, project);
                        }
                    }
                }
            }
        }
        currentBlock = null;
        currentBuildStand = null;
        ConstructionWorkStand.clear(this);
    }

    /**
     * Legacy mode handles one plan entry per call. It walks within 3 blocks of the entry, places
     * the block's default state only into air, and moves on even when the cell was occupied.
     */
    private void tickLegacyBuilding() {
        if (plan == null || idx >= plan.size()) {
            building = false;
            return;
        }
        var e = plan.get(idx);
        BlockPos worldPos = target.offset(e.dx, e.dy, e.dz);

        if (!blockPosition().closerThan(worldPos, 3.0)) {
            if (!getSmartNavigation().isNavigating()) {
                smartNavigateTo(worldPos);
            } else {
                tickSmartNavigation();
            }
            return;
        }

        if (level().getBlockState(worldPos).isAir()) {
            BlockState st = BuiltInRegistries.BLOCK.get(e.blockId).defaultBlockState();
            level().setBlock(worldPos, st, 3);
        }
        idx++;
    }

    /**
     * Connects LadderClimbingSystem to this builder, so every placement and rung choice made
     * during a dynamic climb goes through the blueprint and exterior-column checks here.
     */
    @Override
    protected LadderClimbingSystem.LadderPlacementCallback createLadderCallback() {
        return new LadderClimbingSystem.LadderPlacementCallback() {
            @Override
            public boolean placeLadder(BlockPos pos, Direction facing) {
                return BuilderEntity.this.placeLadderAt(pos);
            }

            @Override
            public boolean removeLadder(BlockPos pos) {
                return BuilderEntity.this.getLadderHelper().removeLadderAt(pos);
            }

            @Override
            public boolean hasLaddersInInventory() {
                return BuilderEntity.this.getLadderHelper().countLaddersInInventory() > 0;
            }

            @Override
            public boolean consumeLadder() {
                return BuilderEntity.this.getLadderHelper().consumeLadder();
            }

            @Override
            public void returnLadder() {
                BuilderEntity.this.getLadderHelper().addLadderToInventory();
            }

            @Override
            public BlockPos findNextLadderPosition(BlockPos currentPos, BlockPos targetPos) {
                return BuilderEntity.this.findNextBuildLadderPosition(currentPos, targetPos);
            }
        };
    }

    /**
     * The base class's rung finder uses the same exterior-aware logic as the climb callback.
     */
    @Override
    protected BlockPos findLadderPlacementForTarget(BlockPos currentPos, BlockPos targetPos) {
        return findNextBuildLadderPosition(currentPos, targetPos);
    }

    /**
     * Places a temporary ladder unless the cell belongs to the blueprint or, with a project, lies
     * outside the current exterior column. On failure it logs every 100th tick and asks the helper
     * for ladders when none are carried.
     */
    private boolean placeLadderAt(BlockPos pos) {
        if (isPartOfCurrentBlueprint(pos)) {
            return false;
        }
        BuildProject project = getCurrentBuildProject();
        if (project != null && !isAllowedExteriorConstructionRung(project, pos)) {
            return false;
        }
        boolean placed = getLadderHelper().placeLadderAt(pos);

        if (placed) {
            triggerWorkSwing();
        } else {
            int ladders = getLadderHelper().countLaddersInInventory();
            boolean canPlace = getLadderHelper().canPlaceLadderAt(pos);
            BlockPos storagePos = getLadderHelper().getStoragePos();

            if (tickCount % 100 == 0) {
                IntelligentVillagers.LOGGER.warn("Builder {} FAILED to place ladder at {}: ladders={}, canPlace={}, storagePos={}",
                        getId(), pos, ladders, canPlace, storagePos);
            }
            
            if (ladders <= 0 && storagePos != null) {
                getLadderHelper().ensureLadders();
            }
        }
        return placed;
    }

    private boolean isPartOfCurrentBlueprint(BlockPos pos) {
        BuildProject project = getCurrentBuildProject();
        return project != null && project.isPartOfBlueprint(pos);
    }

    /**
     * Resolves the claimed project through the loaded hut, giving null when the hut is unloaded or
     * the id is unknown.
     */
    private BuildProject getCurrentBuildProject() {
        if (currentProjectId == null || hutPos == null) return null;
        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        return hut != null ? hut.getProjectById(currentProjectId) : null;
    }

    /**
     * How much height must be gained to work on the target. Ordinary blocks use the plain rise. A
     * top-side block needing a roof ladder extension counts at least 3. For other top-side blocks
     * the rise from the blueprint origin plus 1 is used when larger. Example: builder and origin
     * at y=64, target y=70 gives max(6, 7) = 7.
     */
    private int requiredAccessHeight(BuildProject project, BlockPos targetPos) {
        if (targetPos == null) return 0;
        int directRise = Math.max(0, targetPos.getY() - blockPosition().getY());
        if (project == null || !project.requiresTopSideWork(targetPos)) {
            return directRise;
        }

        if (needsRoofLadderExtension(project, targetPos)) {
            return Math.max(3, directRise);
        }

        // A builder already standing at or above the target's Y (within 0.125) needs no more than
        // the plain rise, which is then 0.
        if (getY() + 0.125D >= targetPos.getY()) {
            return directRise;
        }

        int authoredRise = Math.max(1,
                targetPos.getY() - project.getBuildLocation().getY() + 1);
        return Math.max(directRise, authoredRise);
    }

    /**
     * The pose check for top-side work requires a server, feet at least at the target's Y (with
     * 0.125 tolerance) and a stand that ConstructionWorkStand accepts at that height.
     */
    private boolean canWorkFromCurrentTopSidePose(BlockPos targetPos) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return false;
        }
        if (targetPos == null || getY() + 0.125D < targetPos.getY()) {
            return false;
        }
        return ConstructionWorkStand.canWorkFrom(serverLevel, this, targetPos, currentBuildStand,
                pos -> true, targetPos.getY());
    }

    /**
     * Walks to a stand for top-side work found at the target's height. It returns false when the
     * builder is still below the target or no stand exists, which hands the case on to roof
     * access.
     */
    private boolean approachTopSideWorkPose(BuildProject project, BlockPos targetPos) {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel serverLevel)) {
            return false;
        }
        if (project == null || targetPos == null || getY() + 0.125D < targetPos.getY()) {
            return false;
        }

        ConstructionWorkStand.Stand stand = ConstructionWorkStand.find(serverLevel, this,
                targetPos, currentBuildStand, pos -> true, targetPos.getY());
        if (stand == null) {
            return false;
        }

        currentBuildStand = stand;
        if (!stand.navigationTarget().equals(blockPosition())) {
            smartNavigateTo(stand.navigationTarget());
            tickSmartNavigation();
        }
        buildCooldown = 3;
        return true;
    }

    /**
     * Builds or uses an exterior access column up to the target. It returns false only when there
     * is no project, target or exterior layer; otherwise it has taken this tick and set
     * buildCooldown.
     */
    private boolean handleExteriorConstructionAccess(BuildProject project, BlockPos targetPos) {
        if (project == null || targetPos == null) return false;
        prepareExteriorStageCandidates(project, targetPos);
        BuildBlueprint.TopSideWorkLayer exterior = project.getExteriorAccessLayer(targetPos).orElse(null);
        if (exterior == null) return false;
        ExteriorStagePlan plan = findExteriorStagePlan(project, exterior, targetPos);
        // No usable column. Rejected columns are forgotten once the retry time has passed, so they
        // can be tried again later, and the builder waits 40 ticks.
        if (plan == null) {
            if (!rejectedExteriorStageColumns.isEmpty()
                    && level().getGameTime() >= retryRejectedExteriorStageColumnsAt) {
                rejectedExteriorStageColumns.clear();
                retryRejectedExteriorStageColumnsAt = level().getGameTime() + 100L;
            }
            IntelligentVillagers.LOGGER.warn(
                    "Builder {} found no loaded exterior staging column for {}",
                    getId(), targetPos);
            buildCooldown = 40;
            return true;
        }

        // Moving to a different column first requires getting down from the old one. Only when no
        // descent is needed are the old temporary blocks removed and the column state reset.
        BlockPos oldBase = getLadderHelper().getLadderColumnBase();
        if (oldBase != null && !sameColumn(oldBase, plan.columnBase())) {
            armExteriorAccessDeparture(project, targetPos, false);
            if (exteriorAccessDeparturePending) {
                buildCooldown = 1;
                return true;
            }
            getLadderHelper().removeAllTemporaryBlocksSafe();
            getLadderHelper().resetLadderColumnState();
        }
        getLadderHelper().setLadderColumnBase(plan.columnBase());
        getLadderHelper().setLadderWallDirection(plan.column().wallDirection());

        // The first access step is built from the ground next to the column base, so the builder
        // walks within 2.5 blocks of it first.
        if (!blockPosition().closerThan(plan.approach(), 2.5)) {
            smartNavigateTo(plan.approach());
            tickSmartNavigation();
            buildCooldown = 3;
            return true;
        }

        // WorkAccessBuilder advances the column by one step per call. PROGRESS keeps the column
        // for this layer, NEEDS_MATERIAL fetches ladders if none can be supplied, and IMPOSSIBLE
        // rejects this column for 100 ticks.
        WorkAccessBuilder access = new WorkAccessBuilder(level(), this, getLadderHelper(),
                getInventory(), pos -> true, project::isPartOfBlueprint, true);
        WorkAccessBuilder.AccessStep step = access.buildNextExteriorStepAt(
                targetPos, exterior, plan.column());
        if (step.result() == WorkAccessBuilder.Result.PROGRESS) {
            rejectedExteriorStageColumns.clear();
            getLadderHelper().setKeepLaddersForLayer(true, targetPos.getY());
            currentBuildLayerY = targetPos.getY();
            buildCooldown = 5;
            return true;
        }
        if (step.result() == WorkAccessBuilder.Result.NEEDS_MATERIAL) {
            getLadderHelper().ensureLadders();
            if (getLadderHelper().countLaddersInInventory() <= 0) {
                requestBuildMaterialFetch(project, targetPos);
                builderState = BuilderState.FETCHING_MATERIAL;
            }
            buildCooldown = 5;
            return true;
        }
        if (step.result() == WorkAccessBuilder.Result.IMPOSSIBLE) {
            rejectedExteriorStageColumns.add(columnKey(plan.columnBase()));
            retryRejectedExteriorStageColumnsAt = level().getGameTime() + 100L;
            buildCooldown = 1;
            return true;
        }

        // For any other result the column is treated as ready. Ladders already in it are adopted,
        // and the builder climbs if the ladder column matches, else walks onto the top of the
        // access.
        registerExistingExteriorRungs(plan, targetPos.getY() - 1);
        if (getLadderHelper().hasUsableLadders()
                && sameColumn(getLadderHelper().getLadderColumnBase(), plan.accessTop())
                && startLadderClimb(targetPos)) {
            buildCooldown = 1;
            return true;
        }

        BlockPos stand = plan.accessTop().above();
        if (!blockPosition().closerThan(stand, 1.5)) {
            smartNavigateTo(stand);
            tickSmartNavigation();
        }
        buildCooldown = 3;
        return true;
    }

    /**
     * Chooses a staging column, preferring one already in use: the column the helper records, then
     * candidates holding this builder's ladders, then its scaffolding, then any candidate.
     * Rejected columns are skipped and each is validated before use.
     */
    private ExteriorStagePlan findExteriorStagePlan(BuildProject project,
                                                    BuildBlueprint.TopSideWorkLayer exterior,
                                                    BlockPos targetPos) {
        List<WorkAccessBuilder.ExteriorColumn> candidates =
                WorkAccessBuilder.exteriorColumns(exterior, targetPos);

        BlockPos existingBase = getLadderHelper().getLadderColumnBase();
        Direction existingDirection = getLadderHelper().getLadderWallDirection();
        if (existingBase != null && existingDirection != null) {
            WorkAccessBuilder.ExteriorColumn existing =
                    new WorkAccessBuilder.ExteriorColumn(
                            new BlockPos(existingBase.getX(), targetPos.getY(),
                                    existingBase.getZ()),
                            existingDirection);
            if (!isRejectedExteriorStageColumn(existing.columnTop())) {
                ExteriorStagePlan plan = validateExteriorStagePlan(
                        project, exterior, existing, targetPos);
                if (plan != null) return plan;
            }
        }

        for (BlockPos owned : getLadderHelper().getPlacedLadders()) {
            for (WorkAccessBuilder.ExteriorColumn candidate : candidates) {
                if (sameColumn(owned, candidate.columnTop())
                        && !isRejectedExteriorStageColumn(candidate.columnTop())) {
                    ExteriorStagePlan plan = validateExteriorStagePlan(
                            project, exterior, candidate, targetPos);
                    if (plan != null) return plan;
                }
            }
        }
        for (BlockPos owned : getLadderHelper().getPlacedScaffolding()) {
            for (WorkAccessBuilder.ExteriorColumn candidate : candidates) {
                if (sameColumn(owned, candidate.columnTop())
                        && !isRejectedExteriorStageColumn(candidate.columnTop())) {
                    ExteriorStagePlan plan = validateExteriorStagePlan(
                            project, exterior, candidate, targetPos);
                    if (plan != null) return plan;
                }
            }
        }
        for (WorkAccessBuilder.ExteriorColumn candidate : candidates) {
            if (isRejectedExteriorStageColumn(candidate.columnTop())) continue;
            ExteriorStagePlan plan = validateExteriorStagePlan(
                    project, exterior, candidate, targetPos);
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * A column qualifies when it is exterior for the layer, has a foundation at or below the
     * target, and a rise accepted by WorkAccessPolicy. Every cell from the foundation up to just
     * below the target must be loaded, outside the blueprint, fluid-free and free or already
     * access, with ground to stand on beside the base.
     */
    private ExteriorStagePlan validateExteriorStagePlan(BuildProject project,
                                                        BuildBlueprint.TopSideWorkLayer exterior,
                                                        WorkAccessBuilder.ExteriorColumn candidate,
                                                        BlockPos targetPos) {
        if (!WorkAccessBuilder.isExteriorColumn(exterior, candidate)) return null;
        BlockPos columnTop = new BlockPos(candidate.columnTop().getX(),
                targetPos.getY(), candidate.columnTop().getZ());
        BlockPos columnBase = findExteriorColumnFoundation(columnTop);
        if (columnBase == null || columnBase.getY() > targetPos.getY()) return null;
        int rise = targetPos.getY() - columnBase.getY();
        // Rises of 0 or 1 skip the policy check, since no real climb is needed.
        if (rise > 1 && !WorkAccessPolicy.isReasonableRise(rise)) return null;

        for (int y = columnBase.getY(); y < targetPos.getY(); y++) {
            BlockPos step = new BlockPos(columnTop.getX(), y, columnTop.getZ());
            if (!level().isInWorldBounds(step) || !level().isLoaded(step)
                    || project.isPartOfBlueprint(step)) return null;
            BlockState state = level().getBlockState(step);
            boolean ownedAccess = getLadderHelper().isPlacedScaffolding(step)
                    || getLadderHelper().containsPlacedLadder(step);
            if ((!state.isAir() && !state.canBeReplaced() && !ownedAccess
                    && !state.is(Blocks.SCAFFOLDING) && !state.is(Blocks.LADDER))
                    || !state.getFluidState().isEmpty()) return null;
        }

        // The top access cell sits one below the target, so the builder stands level with the
        // block it works on.
        BlockPos accessTop = new BlockPos(columnTop.getX(),
                targetPos.getY() - 1, columnTop.getZ());
        BlockPos approach = findExteriorGroundApproach(
                columnBase, candidate.wallDirection());
        if (approach == null) return null;
        return new ExteriorStagePlan(
                new WorkAccessBuilder.ExteriorColumn(
                        columnTop.immutable(), candidate.wallDirection()),
                columnBase.immutable(), approach.immutable(), accessTop.immutable());
    }

    /**
     * Rejections apply only to one project and target. A change of either clears them and the
     * retry timer.
     */
    private void prepareExteriorStageCandidates(BuildProject project, BlockPos targetPos) {
        UUID projectId = project != null ? project.getProjectId() : null;
        if (!java.util.Objects.equals(rejectedExteriorStageProject, projectId)
                || !java.util.Objects.equals(rejectedExteriorStageTarget, targetPos)) {
            rejectedExteriorStageColumns.clear();
            rejectedExteriorStageProject = projectId;
            rejectedExteriorStageTarget = targetPos != null ? targetPos.immutable() : null;
            retryRejectedExteriorStageColumnsAt = 0L;
        }
    }

    private boolean isRejectedExteriorStageColumn(BlockPos pos) {
        return pos != null && rejectedExteriorStageColumns.contains(columnKey(pos));
    }

    /**
     * Packs a column as X in the high 32 bits and Z in the low 32 bits, ignoring Y. Example: (3,
     * y, -1) becomes 0x00000003FFFFFFFF. Null maps to 0.
     */
    private static long columnKey(BlockPos pos) {
        if (pos == null) return 0L;
        return ((long) pos.getX() << 32) | (pos.getZ() & 0xffffffffL);
    }

    /**
     * Searches up to 64 cells down for the first solid block and returns the cell above it. This
     * builder's ladders and scaffolding and any ladder are passed over, so an existing column does
     * not count as its own floor. Unloaded or out-of-world cells give null.
     */
    private BlockPos findExteriorColumnFoundation(BlockPos columnTop) {
        if (columnTop == null) return null;
        for (int y = columnTop.getY() - 1; y >= columnTop.getY() - 64; y--) {
            BlockPos check = new BlockPos(columnTop.getX(), y, columnTop.getZ());
            if (!level().isInWorldBounds(check) || !level().isLoaded(check)) return null;
            if (getLadderHelper().isPlacedScaffolding(check)
                    || getLadderHelper().containsPlacedLadder(check)
                    || level().getBlockState(check).is(Blocks.LADDER)) continue;
            if (level().getBlockState(check).isSolid()) return check.above();
        }
        return null;
    }

    /**
     * A free two-high cell with standing ground next to the column base, trying the side away from
     * the wall first, then the two sides next to it.
     */
    private BlockPos findExteriorGroundApproach(BlockPos columnBase, Direction wallDirection) {
        if (columnBase == null || wallDirection == null) return null;
        Direction outward = wallDirection.getOpposite();
        Direction[] options = {outward, outward.getClockWise(), outward.getCounterClockWise()};
        for (Direction direction : options) {
            BlockPos stand = columnBase.relative(direction);
            if (!level().isLoaded(stand) || !level().isLoaded(stand.above())) continue;
            BlockState feet = level().getBlockState(stand);
            BlockState head = level().getBlockState(stand.above());
            if ((feet.isAir() || feet.canBeReplaced())
                    && (head.isAir() || head.canBeReplaced())
                    && isValidStandingGround(level().getBlockState(stand.below()))) {
                return stand.immutable();
            }
        }
        return null;
    }

    /**
     * Passes every loaded cell from the column base up to topY that already holds a ladder to the
     * helper's placeLadderAt.
     */
    private void registerExistingExteriorRungs(ExteriorStagePlan plan, int topY) {
        if (plan == null) return;
        for (int y = plan.columnBase().getY(); y <= topY; y++) {
            BlockPos rung = new BlockPos(plan.column().columnTop().getX(), y,
                    plan.column().columnTop().getZ());
            if (!level().isLoaded(rung)) continue;
            if (level().getBlockState(rung).is(Blocks.LADDER)) {
                getLadderHelper().placeLadderAt(rung);
            }
        }
    }

    /**
     * Compares X and Z only. Null on either side gives false.
     */
    private static boolean sameColumn(BlockPos first, BlockPos second) {
        return first != null && second != null
                && first.getX() == second.getX() && first.getZ() == second.getZ();
    }

    /**
     * Checks the given column against the blueprint's exterior layer at the current reference
     * target (claimed block or departure target).
     */
    private boolean isCurrentBlueprintExteriorColumn(BlockPos base, Direction wallDirection) {
        BuildProject project = getCurrentBuildProject();
        return isExteriorColumnForProject(project, constructionAccessReferenceTarget(),
                base, wallDirection);
    }

    /**
     * A column is exterior only with a project, a reference target inside the blueprint, and a
     * base and wall direction. It is tested at the reference target's height.
     */
    private boolean isExteriorColumnForProject(BuildProject project, BlockPos referenceTarget,
                                               BlockPos base, Direction wallDirection) {
        if (project == null || referenceTarget == null || base == null || wallDirection == null
                || !project.isPartOfBlueprint(referenceTarget)) {
            return false;
        }
        BuildBlueprint.TopSideWorkLayer exterior =
                project.getExteriorAccessLayer(referenceTarget).orElse(null);
        WorkAccessBuilder.ExteriorColumn column =
                new WorkAccessBuilder.ExteriorColumn(
                        new BlockPos(base.getX(), referenceTarget.getY(), base.getZ()),
                        wallDirection);
        return WorkAccessBuilder.isExteriorColumn(exterior, column);
    }

    /**
     * The claimed block when there is one; otherwise the departure's target, so checks still work
     * while descending after the claim has been cleared.
     */
    private BlockPos constructionAccessReferenceTarget() {
        if (currentBlock != null) {
            return currentBlock.getPosition();
        }
        return exteriorAccessDepartureTarget;
    }

    /**
     * A rung is allowed only outside the blueprint, in the helper's current column, and when that
     * column is exterior for the reference target.
     */
    private boolean isAllowedExteriorConstructionRung(BuildProject project, BlockPos rung) {
        if (project == null || rung == null || project.isPartOfBlueprint(rung)) {
            return false;
        }
        BlockPos base = getLadderHelper().getLadderColumnBase();
        Direction wallDirection = getLadderHelper().getLadderWallDirection();
        return sameColumn(base, rung)
                && isExteriorColumnForProject(project, constructionAccessReferenceTarget(),
                        base, wallDirection);
    }

    /**
     * Reaches a top-side roof block by a ladder column on the building's outside. Without a roof
     * plan it falls back to staging access. Otherwise it switches columns safely, walks to the
     * base, makes sure ladders exist and reach high enough, then climbs.
     */
    private void handleExteriorRoofAccess(BuildProject project, BlockPos targetPos) {
        BuildBlueprint.TopSideWorkLayer roofLayer =
                project.getTopSideWorkLayer(targetPos).orElse(null);
        BuildBlueprint.TopSideWorkLayer exterior =
                project.getExteriorAccessLayer(targetPos).orElse(null);
        if (roofLayer == null || exterior == null) {
            buildCooldown = 20;
            return;
        }

        ExteriorRoofAccessPlan plan = findExteriorRoofAccessPlan(project, exterior, targetPos);
        if (plan == null) {
            handleExteriorConstructionAccess(project, targetPos);
            return;
        }

        BlockPos oldBase = getLadderHelper().getLadderColumnBase();
        if (oldBase != null && (oldBase.getX() != plan.base().getX()
                || oldBase.getZ() != plan.base().getZ())) {
            armExteriorAccessDeparture(project, targetPos, false);
            if (exteriorAccessDeparturePending) {
                buildCooldown = 1;
                return;
            }
            getLadderHelper().removeAllTemporaryBlocksSafe();
            getLadderHelper().resetLadderColumnState();
        }
        getLadderHelper().setLadderColumnBase(plan.base());
        getLadderHelper().setLadderWallDirection(plan.wallDirection());

        if (!blockPosition().closerThan(plan.base(), 2.5)) {
            smartNavigateTo(plan.base());
            tickSmartNavigation();
            buildCooldown = 3;
            return;
        }

        if (getLadderHelper().countLaddersInInventory() <= 0
                && !getLadderHelper().hasUsableLadders()) {
            getLadderHelper().ensureLadders();
            if (getLadderHelper().countLaddersInInventory() <= 0
                    && !getLadderHelper().hasUsableLadders()) {
                requestBuildMaterialFetch(project, targetPos);
                builderState = BuilderState.FETCHING_MATERIAL;
                buildCooldown = 5;
                return;
            }
        }

        // An existing column whose top is below the planned top rung is extended first. Without
        // ladders a fetch is started, and if the extension falls short the climb waits 10 ticks.
        if (getLadderHelper().hasUsableLadders()
                && getLadderHelper().getCachedMaxLadderY() < plan.topRung().getY()) {
            if (getLadderHelper().countLaddersInInventory() <= 0) {
                requestBuildMaterialFetch(project, targetPos);
                builderState = BuilderState.FETCHING_MATERIAL;
                buildCooldown = 5;
                return;
            }
            extendLaddersTo(plan.topRung().getY());
            if (getLadderHelper().getCachedMaxLadderY() < plan.topRung().getY()) {
                buildCooldown = 10;
                return;
            }
        }

        BlockPos climbTarget = new BlockPos(targetPos.getX(), plan.climbTargetY(),
                targetPos.getZ());
        if (startLadderClimb(climbTarget)) {
            getLadderHelper().setKeepLaddersForLayer(true, targetPos.getY());
            currentBuildLayerY = targetPos.getY();
            buildCooldown = 1;
        } else {
            buildCooldown = 10;
        }
    }

    /**
     * Picks a roof-access column with the same preference as the staging search: the helper's
     * stored column, then candidates already holding this builder's ladders, then any candidate.
     */
    private ExteriorRoofAccessPlan findExteriorRoofAccessPlan(BuildProject project,
                                                              BuildBlueprint.TopSideWorkLayer layer,
                                                              BlockPos targetPos) {
        List<WorkAccessBuilder.ExteriorColumn> candidates =
                WorkAccessBuilder.exteriorColumns(layer, targetPos);
        BlockPos existingBase = getLadderHelper().getLadderColumnBase();
        Direction existingDirection = getLadderHelper().getLadderWallDirection();
        if (existingBase != null && existingDirection != null) {
            WorkAccessBuilder.ExteriorColumn stored =
                    new WorkAccessBuilder.ExteriorColumn(
                            new BlockPos(existingBase.getX(), targetPos.getY(), existingBase.getZ()),
                            existingDirection);
            if (WorkAccessBuilder.isExteriorColumn(layer, stored)) {
                ExteriorRoofAccessPlan existing =
                        validateExteriorRoofAccessPlan(project, stored, targetPos);
                if (existing != null) {
                    return existing;
                }
            }
        }
        for (BlockPos owned : getLadderHelper().getPlacedLadders()) {
            for (WorkAccessBuilder.ExteriorColumn candidate : candidates) {
                if (!sameColumn(owned, candidate.columnTop())) continue;
                ExteriorRoofAccessPlan existing =
                        validateExteriorRoofAccessPlan(project, candidate, targetPos);
                if (existing != null) {
                    return existing;
                }
            }
        }
        for (WorkAccessBuilder.ExteriorColumn candidate : candidates) {
            ExteriorRoofAccessPlan plan =
                    validateExteriorRoofAccessPlan(project, candidate, targetPos);
            if (plan != null) return plan;
        }
        return null;
    }

    /**
     * Validates a roof ladder. If the roof edge beside the column is built and can hold a ladder,
     * the top rung is at the target's Y, otherwise one below. Every rung from the ground up must
     * be free or a ladder, outside the blueprint, fluid-free and backed by support. The two-high
     * landing over the wall must be clear and must not be the target itself.
     */
    private ExteriorRoofAccessPlan validateExteriorRoofAccessPlan(BuildProject project,
                                                                  WorkAccessBuilder.ExteriorColumn candidate,
                                                                  BlockPos targetPos) {
        BlockPos columnTop = candidate.columnTop();
        BlockPos roofSupport = columnTop.relative(candidate.wallDirection());
        BlockState roofSupportState = level().isLoaded(roofSupport)
                ? level().getBlockState(roofSupport)
                : Blocks.AIR.defaultBlockState();
        boolean roofEdgeAlreadyBuilt =
                project.isBlueprintStateSatisfied(roofSupport, roofSupportState)
                        && getLadderHelper().isValidLadderSupport(roofSupportState);
        int topRungY = roofEdgeAlreadyBuilt
                ? targetPos.getY()
                : targetPos.getY() - 1;
        BlockPos topRung = new BlockPos(columnTop.getX(), topRungY, columnTop.getZ());
        BlockPos landing = topRung.relative(candidate.wallDirection()).above();
        if (landing.equals(targetPos)) {
            return null;
        }
        BlockPos base = findGroundBelowColumn(topRung);
        if (base == null || base.getY() >= targetPos.getY()) return null;
        for (int y = base.getY(); y <= topRungY; y++) {
            BlockPos rung = new BlockPos(columnTop.getX(), y, columnTop.getZ());
            if (!level().isLoaded(rung) || project.isPartOfBlueprint(rung)) return null;
            BlockState cell = level().getBlockState(rung);
            if ((!cell.isAir() && !cell.canBeReplaced() && !cell.is(Blocks.LADDER))
                    || !cell.getFluidState().isEmpty()) {
                return null;
            }
            BlockPos support = rung.relative(candidate.wallDirection());
            if (!level().isLoaded(support)
                    || !getLadderHelper().isValidLadderSupport(level().getBlockState(support))) {
                return null;
            }
        }
        if (!level().isLoaded(landing) || !level().isLoaded(landing.above())) return null;
        BlockState exit = level().getBlockState(landing);
        BlockState head = level().getBlockState(landing.above());
        if ((!exit.isAir() && !exit.canBeReplaced())
                || (!head.isAir() && !head.canBeReplaced())) {
            return null;
        }
        // climbTargetY is one above the top rung, the height at which the builder steps onto the
        // landing.
        return new ExteriorRoofAccessPlan(base.immutable(), topRung.immutable(),
                landing.immutable(), candidate.wallDirection(), topRungY + 1);
    }

    /**
     * Like findExteriorColumnFoundation, but it treats ladders as obstacles and does not check
     * world bounds. It gives the cell above the first solid block within 64, or null.
     */
    private BlockPos findGroundBelowColumn(BlockPos columnTop) {
        if (columnTop == null) return null;
        for (int y = columnTop.getY() - 1; y >= columnTop.getY() - 64; y--) {
            BlockPos ground = new BlockPos(columnTop.getX(), y, columnTop.getZ());
            if (!level().isLoaded(ground)) return null;
            if (level().getBlockState(ground).isSolid()) return ground.above();
        }
        return null;
    }

    /**
     * True when a usable exterior column tops out below the target and the target is the wall
     * block beside that column at the target's Y, so its placement lets the column grow. Example:
     * base (10,64,5), wall EAST, top 69, target (11,70,5).
     */
    private boolean needsRoofLadderExtension(BuildProject project, BlockPos targetPos) {
        if (project == null || targetPos == null || !getLadderHelper().hasUsableLadders()) {
            return false;
        }
        BlockPos base = getLadderHelper().getLadderColumnBase();
        Direction wallDirection = getLadderHelper().getLadderWallDirection();
        if (base == null || wallDirection == null
                || getLadderHelper().getCachedMaxLadderY() >= targetPos.getY()) {
            return false;
        }
        BuildBlueprint.TopSideWorkLayer layer =
                project.getExteriorAccessLayer(targetPos).orElse(null);
        if (!WorkAccessBuilder.isExteriorColumn(layer, base)) {
            return false;
        }

        BlockPos futureRung = new BlockPos(base.getX(), targetPos.getY(), base.getZ());
        return futureRung.relative(wallDirection).equals(targetPos);
    }

    /**
     * After a block is placed beside the column at the column's wall side and height, the ladder
     * column is lengthened up to that block's Y and kept for the layer.
     */
    private void extendExteriorRoofLadderIfSupported(BuildProject project, BlockPos placedPos) {
        if (project == null || placedPos == null) {
            return;
        }
        BlockPos base = getLadderHelper().getLadderColumnBase();
        Direction wallDirection = getLadderHelper().getLadderWallDirection();
        if (base == null || wallDirection == null) {
            return;
        }

        BuildBlueprint.TopSideWorkLayer layer =
                project.getExteriorAccessLayer(placedPos).orElse(null);
        WorkAccessBuilder.ExteriorColumn column =
                new WorkAccessBuilder.ExteriorColumn(
                        new BlockPos(base.getX(), placedPos.getY(), base.getZ()),
                        wallDirection);
        if (!WorkAccessBuilder.isExteriorColumn(layer, column)) return;

        BlockPos upperRung = new BlockPos(base.getX(), placedPos.getY(), base.getZ());
        if (!upperRung.relative(wallDirection).equals(placedPos)) return;

        verifyPlacedLadders();
        if (getLadderHelper().getCachedMaxLadderY() == Integer.MIN_VALUE) return;
        extendLaddersTo(placedPos.getY());
        getLadderHelper().setKeepLaddersForLayer(true, placedPos.getY());
    }

    /**
     * A material fetch is a departure with the fetch flag, so the builder climbs down before
     * walking to storage.
     */
    private void requestBuildMaterialFetch(BuildProject project, BlockPos targetPos) {
        armExteriorAccessDeparture(project, targetPos, true);
    }

    /**
     * Records a blueprint target as the departure reference. It marks a departure pending only
     * when ladders or scaffolding are in use and the builder is climbing or above the bottom of
     * its column.
     */
    private void armExteriorAccessDeparture(BuildProject project, BlockPos targetPos,
                                            boolean forMaterialFetch) {
        if (project != null && targetPos != null && project.isPartOfBlueprint(targetPos)) {
            exteriorAccessDepartureTarget = targetPos.immutable();
        }
        if (!hasStandingConstructionAccess() || !needsExteriorAccessDeparture()) {
            return;
        }
        exteriorAccessDeparturePending = true;
        if (forMaterialFetch) {
            descendingForBuildMaterials = true;
        }
    }

    private boolean hasStandingConstructionAccess() {
        return getLadderHelper().hasUsableLadders() || getLadderHelper().hasPlacedScaffolding();
    }

    /**
     * Example: with the lowest tracked block at y=64, a builder at y=64.2 needs no descent, while
     * one at y=65 does.
     */
    private boolean needsExteriorAccessDeparture() {
        if (isClimbing()) return true;
        int bottomY = lowestTrackedAccessY();
        return bottomY != Integer.MAX_VALUE && getY() > bottomY + 0.25;
    }

    /**
     * Lowest Y among this builder's ladders, borrowed ladders and scaffolding in the current
     * column. Integer.MAX_VALUE when there is no column or none are tracked.
     */
    private int lowestTrackedAccessY() {
        BlockPos base = getLadderHelper().getLadderColumnBase();
        if (base == null) return Integer.MAX_VALUE;
        int result = Integer.MAX_VALUE;
        for (BlockPos pos : getLadderHelper().getPlacedLadders()) {
            if (sameColumn(base, pos)) result = Math.min(result, pos.getY());
        }
        for (BlockPos pos : getLadderHelper().getBorrowedLadders()) {
            if (sameColumn(base, pos)) result = Math.min(result, pos.getY());
        }
        for (BlockPos pos : getLadderHelper().getPlacedScaffolding()) {
            if (sameColumn(base, pos)) result = Math.min(result, pos.getY());
        }
        return result;
    }

    /**
     * Runs a material-fetch descent. It drops the fetch flag once the departure is over, so the
     * fetch can continue to the hut.
     */
    private boolean continueBuildMaterialDescent() {
        if (!descendingForBuildMaterials) {
            return false;
        }
        if (!exteriorAccessDeparturePending) {
            descendingForBuildMaterials = false;
            return false;
        }
        return continueExteriorAccessDeparture();
    }

    /**
     * Returns true when the tick was spent descending or finishing a project, so the caller must
     * stop. When the descent is complete it clears the flags, and a project waiting on it is
     * finished.
     */
    private boolean processPendingExteriorAccessDeparture(BuildersHutBlockEntity hut) {
        if (!exteriorAccessDeparturePending) return false;
        if (continueExteriorAccessDeparture()) {
            buildCooldown = 1;
            return true;
        }
        exteriorAccessDeparturePending = false;
        descendingForBuildMaterials = false;
        stopSmartNavigation();
        if (completeProjectAfterAccessDeparture) {
            BuildProject project = currentProjectId != null && hut != null
                    ? hut.getProjectById(currentProjectId) : null;
            finishCompletedProjectAfterSafeDeparture(hut, project);
            return true;
        }
        return false;
    }

    /**
     * One descent step. An ongoing climb just continues. With usable ladders the builder resumes a
     * guarded climb down. With scaffolding it steps down the pillar, and any remaining case waits
     * 10 ticks while still reporting work in progress.
     */
    private boolean continueExteriorAccessDeparture() {
        if (!exteriorAccessDeparturePending) return false;
        if (isClimbing()) return true;
        if (!needsExteriorAccessDeparture()) return false;

        verifyPlacedLadders();
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        if (getLadderHelper().hasUsableLadders()) {
            if (tryResumeDeferredLadderDescent(lcs)) return true;
            buildCooldown = 10;
            return true;
        }
        if (getLadderHelper().hasPlacedScaffolding()) {
            if (continueExteriorScaffoldMaterialDescent()) return true;
            if (!needsExteriorAccessDeparture()) return false;
        }
        buildCooldown = 10;
        return true;
    }

    /**
     * Current vertical span of this builder's ladders (including borrowed ones) or of its
     * scaffolding in the current column. Ladder cells must still hold ladders and scaffold cells
     * must be non-air.
     */
    private ExteriorAccessSpan currentExteriorAccessSpan(boolean ladder) {
        BlockPos base = getLadderHelper().getLadderColumnBase();
        Direction wallDirection = getLadderHelper().getLadderWallDirection();
        if (base == null || wallDirection == null) return null;

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        List<BlockPos> positions = new java.util.ArrayList<>();
        if (ladder) {
            positions.addAll(getLadderHelper().getPlacedLadders());
            positions.addAll(getLadderHelper().getBorrowedLadders());
        } else {
            positions.addAll(getLadderHelper().getPlacedScaffolding());
        }
        for (BlockPos pos : positions) {
            if (pos == null || !sameColumn(base, pos) || !level().isLoaded(pos)) continue;
            BlockState state = level().getBlockState(pos);
            if (ladder ? !state.is(Blocks.LADDER) : state.isAir()) continue;
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
        }
        if (minY == Integer.MAX_VALUE || maxY == Integer.MIN_VALUE) return null;
        return new ExteriorAccessSpan(new BlockPos(base.getX(), minY, base.getZ()),
                new BlockPos(base.getX(), maxY, base.getZ()), wallDirection, ladder);
    }

    /**
     * A free two-high cell with floor beside the top of the span, one level up, trying the wall
     * side first, then the sides, then the side away from the wall. Ladders and this builder's
     * scaffolding count as floor.
     */
    private BlockPos findExteriorAccessTopLanding(ExteriorAccessSpan span) {
        if (span == null) return null;
        Direction inward = span.wallDirection();
        Direction[] order = {inward, inward.getClockWise(), inward.getCounterClockWise(),
                inward.getOpposite()};
        for (Direction direction : order) {
            BlockPos landing = span.top().relative(direction).above();
            if (!level().isLoaded(landing) || !level().isLoaded(landing.above())
                    || !level().isLoaded(landing.below())) continue;
            BlockState feet = level().getBlockState(landing);
            BlockState head = level().getBlockState(landing.above());
            BlockState floor = level().getBlockState(landing.below());
            if ((feet.isAir() || feet.canBeReplaced())
                    && (head.isAir() || head.canBeReplaced())
                    && (isValidStandingGround(floor) || floor.is(Blocks.LADDER)
                            || getLadderHelper().isPlacedScaffolding(landing.below()))) {
                return landing.immutable();
            }
        }
        return null;
    }

    /**
     * Guard for climbs and pillar steps during a departure. The departure must still be pending in
     * the same column. A recorded project must still be current, and the column must remain
     * exterior for it while the project is still in the hut.
     */
    private boolean departureColumnStillAuthorized(UUID projectId, BlockPos referenceTarget,
                                                   BlockPos base, Direction wallDirection) {
        if (!exteriorAccessDeparturePending || !sameColumn(getLadderHelper().getLadderColumnBase(),
                base)) {
            return false;
        }
        if (projectId == null) {
            return true;
        }
        if (!projectId.equals(currentProjectId)) {
            return false;
        }
        BuildProject project = getCurrentBuildProject();
        return project == null
                || isExteriorColumnForProject(project, referenceTarget, base, wallDirection);
    }

    /**
     * Releases the project and clears every piece of claim, stand, departure, rejection and layer
     * state. It then removes temporary blocks or flags them for deferred cleanup, and marks the
     * hut changed.
     */
    private void finishCompletedProjectAfterSafeDeparture(BuildersHutBlockEntity hut,
                                                          BuildProject project) {
        if (project != null) {
            project.removeBuilder(getUUID());
        }
        currentProjectId = null;
        currentBlock = null;
        currentNavigationTarget = null;
        currentBuildStand = null;
        ConstructionWorkStand.clear(this);
        completeProjectAfterAccessDeparture = false;
        exteriorAccessDeparturePending = false;
        exteriorAccessDepartureTarget = null;
        descendingForBuildMaterials = false;
        rejectedExteriorStageColumns.clear();
        rejectedExteriorStageProject = null;
        rejectedExteriorStageTarget = null;
        resetLayerTracking();
        cleanupTemporaryBlocksAfterClimb = false;
        cleanupOrDeferTemporaryBlocks();
        armDeferredCleanupIfTracked();
        if (hut != null) hut.setChanged();
    }

    /**
     * Descends scaffolding. Standing on the top of the pillar, it removes one owned pillar step
     * under a guard tied to the departure's column. Otherwise it walks to the top stand or to the
     * ground approach, and reports done once it is at the bottom near the approach and off any
     * climbable block.
     */
    private boolean continueExteriorScaffoldMaterialDescent() {
        ExteriorAccessSpan span = currentExteriorAccessSpan(false);
        if (span == null) return false;
        BlockPos topStand = span.top().above();
        if (blockPosition().distSqr(topStand) <= 3.0) {
            UUID projectAtStart = currentProjectId;
            BlockPos referenceAtStart = exteriorAccessDepartureTarget != null
                    ? exteriorAccessDepartureTarget.immutable()
                    : constructionAccessReferenceTarget();
            BlockPos baseAtStart = getLadderHelper().getLadderColumnBase();
            Direction wallAtStart = span.wallDirection();
            WorkerLadderHelper.OwnedFillerDescentResult pillarStep =
                    getLadderHelper().descendOneOwnedFillerPillarStep(pos ->
                            sameColumn(baseAtStart, pos)
                            && departureColumnStillAuthorized(projectAtStart, referenceAtStart,
                                    baseAtStart, wallAtStart));
            if (pillarStep == WorkerLadderHelper.OwnedFillerDescentResult.REMOVED_STEP
                    || pillarStep == WorkerLadderHelper.OwnedFillerDescentResult.WAITING_FOR_LANDING
                    || pillarStep == WorkerLadderHelper.OwnedFillerDescentResult.BLOCKED) {
                stopSmartNavigation();
                buildCooldown = pillarStep
                        == WorkerLadderHelper.OwnedFillerDescentResult.BLOCKED ? 10 : 2;
                return true;
            }
        }
        BlockPos approach = findExteriorGroundApproach(
                span.bottom(), span.wallDirection());
        if (approach == null) return true;
        if (getY() <= span.bottom().getY() + 0.25 && blockPosition().closerThan(approach, 2.5)
                && !onClimbable()) {
            return false;
        }
        // A builder still at the top's height but more than 2.5 blocks away (distSqr over 6.25)
        // goes back to the top stand; otherwise it heads for the ground approach.
        BlockPos destination = blockPosition().distSqr(topStand) > 6.25
                && getY() >= topStand.getY() - 0.25
                ? topStand
                : approach;
        smartNavigateTo(destination);
        tickSmartNavigation();
        buildCooldown = 3;
        return true;
    }

    /**
     * The cell above the first solid block within 64 below the target. This search does not check
     * whether chunks are loaded.
     */
    private BlockPos findGroundBelowTarget(BlockPos targetPos) {
        for (int y = targetPos.getY() - 1; y >= targetPos.getY() - 64; y--) {
            BlockPos checkPos = new BlockPos(targetPos.getX(), y, targetPos.getZ());
            if (level().getBlockState(checkPos).isSolid()) {
                return checkPos.above();
            }
        }
        return null;
    }

    /**
     * Starts a climb to the target. Construction climbs are refused in a non-exterior column. An
     * existing column that can be reused is climbed, guarded for construction work, and otherwise
     * a new column is built rung by rung if ladders are carried.
     */
    private boolean startLadderClimb(BlockPos targetPos) {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        if (lcs.isClimbing()) return false;

        BuildProject activeProject = getCurrentBuildProject();
        // For the claimed blueprint block, at or above its height, a column outside the exterior
        // layer is refused instead of putting rungs against the building.
        if (activeProject != null && currentBlock != null
                && activeProject.isPartOfBlueprint(currentBlock.getPosition())
                && targetPos.getY() >= currentBlock.getPosition().getY()) {
            BlockPos base = getLadderHelper().getLadderColumnBase();
            Direction wallDirection = getLadderHelper().getLadderWallDirection();
            if (!isCurrentBlueprintExteriorColumn(base, wallDirection)) {
                IntelligentVillagers.LOGGER.warn(
                        "Builder {} refused non-exterior construction ladder for {}",
                        getId(), currentBlock.getPosition());
                return false;
            }
        }

        if (getLadderHelper().getStoragePos() == null && hutPos != null) {
            getLadderHelper().setStoragePos(hutPos);
        }
        verifyPlacedLadders();

        getLadderHelper().ensureLadders();

        int ladderCount = getLadderHelper().countLaddersInInventory();
        if (ladderCount <= 0 && tickCount % 100 == 0) {
            IntelligentVillagers.LOGGER.warn("Builder {} has NO LADDERS for climbing! storagePos={}, hutPos={}",
                    getId(), getLadderHelper().getStoragePos(), hutPos);
        }

        int targetY = targetPos.getY();
        int myY = blockPosition().getY();
        
        // The column base and wall direction are decided once here and reused by later rung
        // placement.
        if (getLadderHelper().getLadderColumnBase() == null) {
            BlockPos climbStart = findClimbStartPosition(targetPos);
            getLadderHelper().setLadderColumnBase(climbStart != null ? climbStart : blockPosition());
        }
        
        if (getLadderHelper().getLadderWallDirection() == null) {
            getLadderHelper().setLadderWallDirection(
                getLadderHelper().findWallDirectionForLadderColumn(
                    getLadderHelper().getLadderColumnBase(), targetY));
        }

        // Reuse climbs start from the bottom rung when going up and from the top rung when going
        // down.
        if (getLadderHelper().hasUsableLadders()
                && getLadderHelper().canReuseLaddersFor(targetPos)) {
            BlockPos colBase = getLadderHelper().getLadderColumnBase();
            if (colBase != null) {
                BlockPos bottomPos = new BlockPos(
                    colBase.getX(), getLadderHelper().getCachedMinLadderY(), colBase.getZ());
                BlockPos topPos = new BlockPos(
                    colBase.getX(), getLadderHelper().getCachedMaxLadderY(), colBase.getZ());
                boolean started;
                boolean guardedConstruction = activeProject != null && currentBlock != null
                        && activeProject.isPartOfBlueprint(currentBlock.getPosition());
                if (guardedConstruction) {
                    LadderClimbingSystem.ClimbValidation validation = lcs.validateClimb(
                            targetY >= blockPosition().getY() ? bottomPos : topPos, targetY);
                    UUID projectAtStart = currentProjectId;
                    BlockPos blockAtStart = currentBlock.getPosition().immutable();
                    BlockPos baseAtStart = colBase.immutable();
                    Direction wallAtStart = getLadderHelper().getLadderWallDirection();
                    // The guard aborts the climb if the project, the claimed block or the exterior
                    // status of the column changes while it runs.
                    started = validation.valid && lcs.startGuardedExistingLadder(validation, targetY,
                            () -> currentProjectId != null && currentProjectId.equals(projectAtStart)
                                    && currentBlock != null
                                    && currentBlock.getPosition().equals(blockAtStart)
                                    && isExteriorColumnForProject(getCurrentBuildProject(),
                                            blockAtStart, baseAtStart, wallAtStart));
                } else {
                    started = lcs.startExistingLadder(bottomPos, topPos, targetY);
                }
                if (started) {
                    getLadderHelper().setKeepLaddersForLayer(true, targetY);
                    currentBuildLayerY = targetY;
                }
                return started;
            }
        }

        if (getLadderHelper().countLaddersInInventory() <= 0) {
            if (tickCount % 100 == 0) {
                IntelligentVillagers.LOGGER.warn("Builder {} cannot start ladder climb - no ladders! storagePos={}",
                        getId(), getLadderHelper().getStoragePos());
            }
            return false;
        }

        // A dynamic climb places rungs through the callback from createLadderCallback. Its ladders
        // are kept afterwards so the same column serves the rest of the layer.
        boolean started = lcs.startDynamicBuild(targetPos, getDefaultLadderCallback());
        if (started) {
            lcs.setKeepTemporaryLadders(true);
            getLadderHelper().setKeepLaddersForLayer(true, targetY);
            currentBuildLayerY = targetY;
            IntelligentVillagers.LOGGER.debug("Builder {} started DYNAMIC_BUILD climb to Y={}", getId(), targetY);
        } else if (tickCount % 100 == 0) {
            IntelligentVillagers.LOGGER.warn("Builder {} FAILED to start DYNAMIC_BUILD climb to {}: ladders={}, wallDir={}",
                    getId(), targetPos, getLadderHelper().countLaddersInInventory(),
                    getLadderHelper().getLadderWallDirection());
        }
        return started;
    }

    /**
     * Next rung for a dynamic climb, at the climber's current Y in the column. It gives null once
     * past the target or when the cell is in the blueprint, outside the exterior column,
     * unsupported or unplaceable. Null stops building.
     */
    private BlockPos findNextBuildLadderPosition(BlockPos currentPos, BlockPos targetPos) {
        BlockPos colBase = getLadderHelper().getLadderColumnBase();
        Direction wallDir = getLadderHelper().getLadderWallDirection();

        if (colBase == null) {
            colBase = blockPosition();
        }

        int nextY = currentPos.getY();
        
        if (nextY > targetPos.getY()) {
            return null;
        }

        BlockPos nextLadderPos = new BlockPos(colBase.getX(), nextY, colBase.getZ());
        if (isPartOfCurrentBlueprint(nextLadderPos)) {
            return null;
        }
        BuildProject project = getCurrentBuildProject();
        if (project != null && !isAllowedExteriorConstructionRung(project, nextLadderPos)) {
            return null;
        }

        if (wallDir == null) {
            wallDir = getLadderHelper().findWallDirectionForLadderColumn(nextLadderPos, targetPos.getY());
            if (wallDir == null) {
                if (tickCount % 100 == 0) {
                    IntelligentVillagers.LOGGER.warn("Builder {} cannot find wall direction for ladder at {}",
                            getId(), nextLadderPos);
                }
                return null;
            }
            getLadderHelper().setLadderWallDirection(wallDir);
        } 

        // An exterior column never switches walls, because its wall is fixed by the blueprint.
        // Other columns may move to another supporting side.
        BlockPos wallPos = nextLadderPos.relative(wallDir);
        if (!getLadderHelper().isValidLadderSupport(level().getBlockState(wallPos))) {
            if (isCurrentBlueprintExteriorColumn(colBase, wallDir)) {
                return null;
            }
            Direction altDir = findAlternativeWallDirection(nextLadderPos, targetPos.getY());
            if (altDir == null) {
                if (tickCount % 100 == 0) {
                    IntelligentVillagers.LOGGER.warn("Builder {} no valid support for ladder at {} (tried {})",
                            getId(), nextLadderPos, wallDir);
                }
                return null;
            }
            wallDir = altDir;
            getLadderHelper().setLadderWallDirection(altDir);
        }

        if (!getLadderHelper().canPlaceLadderAt(nextLadderPos) && 
            !level().getBlockState(nextLadderPos).is(Blocks.LADDER)) {
            return null;
        }

        return nextLadderPos;
    }

    /**
     * Takes the climbing system's finished result. After a FAILED climb, gravity is restored and
     * motion stopped so the builder does not hang in the air.
     */
    private void drainPendingLadderResult() {
        LadderClimbingSystem.ClimbResult result = getNavigationContext().consumeLadderResult();
        if (result == null) return;

        if (result.state() == LadderClimbingSystem.ClimbState.COMPLETED
            || result.state() == LadderClimbingSystem.ClimbState.FAILED) {
            if (result.state() == LadderClimbingSystem.ClimbState.FAILED) {
                setNoGravity(false);
                setDeltaMovement(0, 0, 0);
            }
        }
    }

    /**
     * Per-tick driver for deferred cleanup. While the builder is still up, it forces a pending
     * descent and runs it. Once down, it tries removal every 20 ticks until the helper tracks no
     * ladders or scaffolding.
     */
    private void tryFinishDeferredTemporaryBlockCleanup() {
        if (!cleanupTemporaryBlocksAfterClimb && !completeProjectAfterAccessDeparture) return;
        if (exteriorAccessDeparturePending && processPendingExteriorAccessDeparture(getLoadedBuildersHut())) {
            return;
        }
        if (isClimbing()) return;
        long now = level().getGameTime();
        if (needsExteriorAccessDeparture()) {
            exteriorAccessDeparturePending = true;
            if (processPendingExteriorAccessDeparture(getLoadedBuildersHut())) {
                deferredDescentResumeAttempts++;
            }
            return;
        }
        if (now < nextDeferredCleanupTick) return;
        nextDeferredCleanupTick = now + 20L;
        getLadderHelper().removeAllTemporaryBlocksSafe();
        if (!getLadderHelper().hasPlacedLadders() && !getLadderHelper().hasPlacedScaffolding()) {
            cleanupTemporaryBlocksAfterClimb = false;
            nextDeferredCleanupTick = 0L;
            deferredDescentResumeAttempts = 0;
        }
    }

    /**
     * Removes temporary blocks at once when the builder is on the ground and off them. If it is
     * climbing, on a climbable block or still needs the access, a descent is marked pending and
     * removal is deferred.
     */
    private void cleanupOrDeferTemporaryBlocks() {
        if (!hasTrackedTemporaryBlocks()) return;
        if (getNavigationContext().isClimbingLadder() || onClimbable()
                || getLadderHelper().ownerNeedsTemporaryAccessForSafeDescent()
                || needsExteriorAccessDeparture()) {
            exteriorAccessDeparturePending = true;
            armDeferredCleanupIfTracked();
            return;
        }
        getLadderHelper().removeAllTemporaryBlocksSafe();
        armDeferredCleanupIfTracked();
    }

    private boolean hasTrackedTemporaryBlocks() {
        return getLadderHelper().hasPlacedLadders() || getLadderHelper().hasPlacedScaffolding();
    }

    /**
     * Schedules deferred removal right away (next tick 0) while tracked blocks remain.
     */
    private void armDeferredCleanupIfTracked() {
        if (!hasTrackedTemporaryBlocks()) return;
        cleanupTemporaryBlocksAfterClimb = true;
        nextDeferredCleanupTick = 0L;
        deferredDescentResumeAttempts = 0;
    }

    /**
     * Resumes a climb down an existing ladder span. It returns true when the tick was used
     * (walking to the top landing, starting or continuing a climb, or waiting for a landing) and
     * false when there is nothing to descend.
     */
    private boolean tryResumeDeferredLadderDescent(LadderClimbingSystem lcs) {
        if (lcs == null || lcs.isClimbing()) return lcs != null;
        ExteriorAccessSpan span = currentExteriorAccessSpan(true);
        if (span == null) return false;
        if (getY() <= span.bottom().getY() + 0.25 && !onClimbable()) return false;

        BlockPos landing = findExteriorAccessTopLanding(span);
        if (landing == null) return true;
        if (Math.abs(getY() - landing.getY()) > 1.25 || blockPosition().distSqr(landing) > 3.0) {
            smartNavigateTo(landing);
            tickSmartNavigation();
            buildCooldown = 3;
            return true;
        }

        LadderClimbingSystem.ClimbValidation validation = lcs.validateClimb(
                span.top(), span.bottom().getY());
        UUID projectAtStart = currentProjectId;
        BlockPos referenceAtStart = exteriorAccessDepartureTarget != null
                ? exteriorAccessDepartureTarget.immutable()
                : constructionAccessReferenceTarget();
        BlockPos baseAtStart = getLadderHelper().getLadderColumnBase();
        Direction wallAtStart = span.wallDirection();
        stopSmartNavigation();
        boolean started = validation.valid && lcs.startGuardedExistingLadder(
                validation, span.bottom().getY(), () ->
                        departureColumnStillAuthorized(projectAtStart, referenceAtStart,
                                baseAtStart, wallAtStart));
        if (started) {
            IntelligentVillagers.LOGGER.debug(
                    "Builder {} resumed exterior project descent at {} toward Y={}",
                    getId(), span.top(), span.bottom().getY());
        }
        return true;
    }

    /**
     * True once no climb is active. It also drains the final result so gravity is restored after a
     * failure.
     */
    private boolean tickLadderClimb() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        if (!lcs.isClimbing()) {
            drainPendingLadderResult();
            return true;
        }
        return false;
    }

    /**
     * Aborts any climb and restores gravity and zero motion, so the builder falls back under
     * normal physics.
     */
    private void stopClimbing() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        if (lcs.isClimbing()) {
            lcs.forceReset();
        }
        setNoGravity(false);
        setDeltaMovement(0, 0, 0);
    }

    private boolean isClimbing() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        return lcs.isClimbing();
    }

    /**
     * Another wall side for a rung. It prefers a side that supports ladders from this cell up to
     * targetY, and otherwise accepts one that supports just this cell. The current wall direction
     * is never returned.
     */
    private Direction findAlternativeWallDirection(BlockPos pos, int targetY) {
        Direction currentWallDir = getLadderHelper().getLadderWallDirection();

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir == currentWallDir) continue;
            BlockPos wallPos = pos.relative(dir);
            if (getLadderHelper().isValidLadderSupport(level().getBlockState(wallPos))) {
                boolean allValid = true;
                for (int y = pos.getY(); y <= targetY && allValid; y++) {
                    BlockPos checkWall = new BlockPos(pos.getX(), y, pos.getZ()).relative(dir);
                    if (!getLadderHelper().isValidLadderSupport(level().getBlockState(checkWall))) {
                        allValid = false;
                    }
                }
                if (allValid) {
                    return dir;
                }
            }
        }

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir == currentWallDir) continue;
            BlockPos wallPos = pos.relative(dir);
            if (getLadderHelper().isValidLadderSupport(level().getBlockState(wallPos))) {
                return dir;
            }
        }

        return null;
    }

    private boolean hasRemainingBlocksAtY(int yLevel) {
        if (currentProjectId == null || hutPos == null) return false;
        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        if (hut == null) return false;
        BuildProject project = hut.getProjectById(currentProjectId);
        if (project == null) return false;
        return project.hasRemainingBlocksAtY(yLevel);
    }

    private void onBlockPlaced(BlockPos placedPos) {
        int placedY = placedPos.getY();

        if (currentBuildLayerY != placedY) {
            currentBuildLayerY = placedY;
        }
    }

    /**
     * Checks this builder's placed ladders against the world. If some are missing while the column
     * is still needed for the layer or a descent, it tries to rebuild them before the helper's own
     * check. The column state is reset when no ladders remain and none were missing.
     */
    private void verifyPlacedLadders() {
        if (!getLadderHelper().hasUsableLadders()) return;
        BlockPos columnBase = getLadderHelper().getLadderColumnBase();
        Direction wallDirection = getLadderHelper().getLadderWallDirection();
        boolean keepForLayer = getLadderHelper().shouldKeepLaddersForLayer();
        int layerY = getLadderHelper().getLadderLayerY();
        List<BlockPos> missingOwned = new java.util.ArrayList<>();
        for (BlockPos pos : getLadderHelper().getPlacedLadders()) {
            if (level().isLoaded(pos) && !level().getBlockState(pos).is(Blocks.LADDER)) {
                missingOwned.add(pos.immutable());
            }
        }
        boolean repairComplete = true;
        if (!missingOwned.isEmpty() && (keepForLayer || exteriorAccessDeparturePending)
                && columnBase != null && wallDirection != null) {
            getLadderHelper().setLadderColumnBase(columnBase);
            getLadderHelper().setLadderWallDirection(wallDirection);
            getLadderHelper().setKeepLaddersForLayer(keepForLayer, layerY);
            repairComplete = rebuildMissingLadders(missingOwned);
        }
        // An unfinished repair skips the helper's check so that the missing rungs are not simply
        // dropped from tracking.
        if (!repairComplete) return;
        getLadderHelper().verifyPlacedLadders();
        if (!getLadderHelper().hasUsableLadders() && missingOwned.isEmpty()) {
            getLadderHelper().resetLadderColumnState();
        }
    }

    /**
     * Rebuilds missing rungs from the bottom up, skipping any the exterior rule rejects. It stops
     * at the first one that lacks material or is invalid and reports the repair incomplete.
     */
    private boolean rebuildMissingLadders(List<BlockPos> missingPositions) {
        if (getLadderHelper().getLadderColumnBase() == null
                || getLadderHelper().getLadderWallDirection() == null) {
            return false;
        }
        if (getLadderHelper().countLaddersInInventory() <= 0) {
            getLadderHelper().ensureLadders();
        }
        missingPositions.sort((first, second) -> Integer.compare(first.getY(), second.getY()));
        BuildProject project = getCurrentBuildProject();
        Direction expectedFacing =
                getLadderHelper().getLadderWallDirection().getOpposite();
        boolean repairComplete = true;
        for (BlockPos pos : missingPositions) {
            if (project == null || !isAllowedExteriorConstructionRung(project, pos)) continue;
            WorkerLadderHelper.TemporaryLadderRepairResult result =
                    getLadderHelper().repairTrackedTemporaryLadder(pos, expectedFacing,
                            rung -> isAllowedExteriorConstructionRung(project, rung));
            if (result == WorkerLadderHelper.TemporaryLadderRepairResult.NEEDS_MATERIAL
                    || result == WorkerLadderHelper.TemporaryLadderRepairResult.INVALID) {
                repairComplete = false;
                break;
            }
        }
        return repairComplete;
    }

    /**
     * When resuming a project, checks the ladders and looks for existing ones near the next block.
     * If the layer is more than 2 above the builder with no usable ladders, it starts a fresh
     * column kept for that layer and stocks at least max(3, rise) ladders.
     */
    private void verifyAndRebuildLaddersOnReturn() {
        if (currentProjectId == null || hutPos == null) return;

        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        if (hut == null) return;
        BuildProject project = hut.getProjectById(currentProjectId);
        if (project == null) return;
        
        int nextBlockY = project.getCurrentLayer();
        if (nextBlockY < 0) return;

        verifyPlacedLadders();

        if (!getLadderHelper().hasUsableLadders()) {
            BuildBlockEntry nextBlock = project.getNextBlock();
            if (nextBlock != null) {
                scanForExistingLadders(nextBlock.getPosition());
            }
        }

        int myY = blockPosition().getY();
        int heightDiff = nextBlockY - myY;

        if (getLadderHelper().hasUsableLadders() || heightDiff <= 2) return;

        getLadderHelper().resetLadderColumnState();
        getLadderHelper().setKeepLaddersForLayer(true, nextBlockY);

        if (getLadderHelper().countLaddersInInventory() < Math.max(3, heightDiff)) {
            getLadderHelper().ensureLadders();
        }
    }

    /**
     * Adopts an existing ladder column near the target as borrowed. It looks at 21 × 21 columns
     * around the target, from 2 below the lower of builder and target Y to 2 above the higher.
     * Example: builder y=64, target y=72 scans y=62 to 74 and accepts a column of at least 2
     * ladders reaching from y≤66 to y≥70.
     */
    private void scanForExistingLadders(BlockPos targetPos) {
        if (targetPos == null || level() == null) return;
        
        if (ladderScanCooldown > 0) {
            ladderScanCooldown--;
            return;
        }
        ladderScanCooldown = LADDER_SCAN_COOLDOWN;
        
        int searchRadius = 10;
        int baseY = blockPosition().getY();
        int targetY = targetPos.getY();
        int minY = Math.min(baseY, targetY) - 2;
        int maxY = Math.max(baseY, targetY) + 2;
        java.util.Map<BlockPos, java.util.List<BlockPos>> ladderColumns = new java.util.HashMap<>();
        
        for (int x = targetPos.getX() - searchRadius; x <= targetPos.getX() + searchRadius; x++) {
            for (int z = targetPos.getZ() - searchRadius; z <= targetPos.getZ() + searchRadius; z++) {
                java.util.List<BlockPos> column = new java.util.ArrayList<>();
                for (int y = minY; y <= maxY; y++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    if (level().isLoaded(checkPos)) {
                        if (level().getBlockState(checkPos).is(Blocks.LADDER)) {
                            column.add(checkPos.immutable());
                        }
                    }
                }
                if (!column.isEmpty()) {
                    BlockPos columnKey = new BlockPos(x, 0, z);
                    ladderColumns.put(columnKey, column);
                }
            }
        }
        
        if (ladderColumns.isEmpty()) return;

        BlockPos bestColumn = null;
        java.util.List<BlockPos> bestLadders = null;
        double bestDist = Double.MAX_VALUE;
        
        for (var entry : ladderColumns.entrySet()) {
            java.util.List<BlockPos> ladders = entry.getValue();
            if (ladders.size() >= 2) {
                int columnMinY = Integer.MAX_VALUE;
                int columnMaxY = Integer.MIN_VALUE;
                for (BlockPos lp : ladders) {
                    columnMinY = Math.min(columnMinY, lp.getY());
                    columnMaxY = Math.max(columnMaxY, lp.getY());
                }
                
                boolean coversPath = columnMinY <= baseY + 2 && columnMaxY >= targetY - 2;
                if (coversPath) {
                    // Lists are filled bottom-up, so the first entry is the lowest ladder; the
                    // nearest such ladder wins.
                    BlockPos bottomLadder = ladders.get(0);
                    double dist = bottomLadder.distSqr(blockPosition());
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestColumn = entry.getKey();
                        bestLadders = ladders;
                    }
                }
            }
        }
        
        if (bestLadders != null && !bestLadders.isEmpty()) {
            getLadderHelper().setBorrowedLaddersFromList(bestLadders);

            BlockPos bottomLadder = bestLadders.get(0);
            for (BlockPos lp : bestLadders) {
                if (lp.getY() < bottomLadder.getY()) {
                    bottomLadder = lp;
                }
            }
            getLadderHelper().setLadderColumnBase(bottomLadder);

            BlockState ladderState = level().getBlockState(bottomLadder);
            if (ladderState.hasProperty(LadderBlock.FACING)) {
                Direction facing = ladderState.getValue(LadderBlock.FACING);
                // A ladder's FACING points away from the block it hangs on, so the wall is the
                // opposite direction.
                getLadderHelper().setLadderWallDirection(facing.getOpposite());
            }

            getLadderHelper().setKeepLaddersForLayer(true, targetY);
        }
    }

    /**
     * Adds rungs above the current top of a usable column up to targetY, switching walls only for
     * non-exterior columns. It stops at the first rung that cannot be placed.
     */
    private void extendLaddersTo(int targetY) {
        BlockPos colBase = getLadderHelper().getLadderColumnBase();
        Direction wallDir = getLadderHelper().getLadderWallDirection();
        
        if (!getLadderHelper().hasUsableLadders() || colBase == null || wallDir == null) return;
        
        verifyPlacedLadders();
        if (getLadderHelper().getCachedMaxLadderY() == Integer.MIN_VALUE) return;

        for (int y = getLadderHelper().getCachedMaxLadderY() + 1; y <= targetY; y++) {
            BlockPos newLadderPos = new BlockPos(colBase.getX(), y, colBase.getZ());

            BlockPos wallPos = newLadderPos.relative(wallDir);
            if (!getLadderHelper().isValidLadderSupport(level().getBlockState(wallPos))) {
                if (isCurrentBlueprintExteriorColumn(colBase, wallDir)) {
                    return;
                }
                Direction altDir = findAlternativeWallDirection(newLadderPos, targetY);
                if (altDir == null) {
                    return;
                }
                wallDir = altDir;
                getLadderHelper().setLadderWallDirection(altDir);
            }
            
            if (!placeLadderAt(newLadderPos)) {
                break;
            }
        }
    }

    /**
     * -1 means no layer, and the helper stops keeping ladders for any layer.
     */
    private void resetLayerTracking() {
        currentBuildLayerY = -1;
        getLadderHelper().setKeepLaddersForLayer(false, -1);
    }

    private boolean shouldKeepLaddersForLayer(int layerY) {
        if (currentProjectId == null || hutPos == null) return false;
        BuildersHutBlockEntity hut = getLoadedBuildersHut();
        if (hut == null) return false;
        BuildProject project = hut.getProjectById(currentProjectId);
        if (project == null) return false;
        return project.hasRemainingBlocksAtY(layerY);
    }

    /**
     * True when the cell below is not solid and no horizontal neighbour is solid or an air cell
     * over solid ground, meaning nothing adjacent to stand on or build against.
     */
    private boolean needsScaffolding(BlockPos targetPos) {
        if (targetPos == null) return false;

        BlockPos below = targetPos.below();
        if (level().getBlockState(below).isSolid()) return false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = targetPos.relative(dir);
            if (level().getBlockState(side).isSolid()) return false;

            BlockPos sideBelow = side.below();
            if (level().getBlockState(sideBelow).isSolid() &&
                level().getBlockState(side).isAir()) {
                return false;
            }
        }
        return true;
    }

    public void setCorner(boolean first, BlockPos pos) { if (first) cornerA = pos.immutable(); else cornerB = pos.immutable(); }
    public void setA(BlockPos pos) { cornerA = pos.immutable(); }
    public void setB(BlockPos pos) { cornerB = pos.immutable(); }
    /**
     * Setting a target also moves the anchor to it, while setHut sets the anchor only when none
     * exists.
     */
    public void setTarget(BlockPos pos) { this.target = pos.immutable(); setAnchor(this.target); }
    public BlockPos getA() { return cornerA; }
    public BlockPos getB() { return cornerB; }
    public BlockPos getBuildTarget() { return target; }
    public BlockPos getHut() { return hutPos; }
    public void setHut(BlockPos pos) { 
        this.hutPos = pos.immutable(); 
        if (this.getAnchor() == null) setAnchor(this.hutPos);
        getLadderHelper().setStoragePos(this.hutPos);
    }
    public BlockPos getT() { return target; }
    public BlockPos getH() { return hutPos; }
    /**
     * building turns on only when the blueprint item yields a plan, and the plan restarts from its
     * first entry.
     */
    public void startBuild(ItemStack blueprint) { plan = BlueprintItem.readPlan(blueprint); idx = 0; building = plan != null; }
    public void setMode(int mode) { IntelligentVillagers.LOGGER.debug("Builder {} setMode({})", getId(), mode); }
    public void setRows(int rows) { IntelligentVillagers.LOGGER.debug("Builder {} setRows({})", getId(), rows); }
    
    /**
     * Gives the player a message: one when the main hand is empty, another pointing to the hut
     * menu otherwise. No build starts from here.
     */
    public void buildFromHand(ServerPlayer player) {
        ItemStack heldItem = player.getMainHandItem();
        if (heldItem.isEmpty()) {
            player.displayClientMessage(Component.literal("§cHalte einen Bauplan in der Hand."), true);
            return;
        }
        player.displayClientMessage(Component.literal("§eVerwende das Builder-Hut-Menü, um Baupläne zuzuweisen."), true);
    }

    public void captureBlueprint() {
        IntelligentVillagers.LOGGER.info("Builder {} captureBlueprint requested (use the BuildPlanner tool instead)", getId());
    }

    /**
     * Uses the player's look ray up to 32 blocks. A block hit becomes the legacy build target
     * without moving the anchor.
     */
    public void setTargetFromLook(ServerPlayer player) {
        HitResult hitResult = player.pick(32.0D, 0.0F, false);
        if (hitResult.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = ((BlockHitResult) hitResult).getBlockPos();
            this.target = pos.immutable();
            player.displayClientMessage(Component.literal("§aBauziel gesetzt auf: " + pos.toShortString()), true);
        }
    }

    /**
     * Replaces the legacy plan and origin and starts over from the first entry. An empty item or
     * an empty or unreadable plan leaves everything unchanged.
     */
    public void upgradeStructure(BlockPos structurePos, ItemStack newBlueprint) {
        if (structurePos == null || newBlueprint.isEmpty()) return;
        List<BlueprintItem.Entry> newPlan = BlueprintItem.readPlan(newBlueprint);
        if (newPlan == null || newPlan.isEmpty()) return;
        this.target = structurePos.immutable();
        this.plan = newPlan;
        this.idx = 0;
        this.building = true;
    }
    
    /**
     * Server calls also update the synched copies. Client-side getters read the synched values, so
     * the two sides agree after sync.
     */
    public void setCurrentTask(String taskName, float progress) {
        this.currentTaskName = taskName;
        this.currentTaskProgress = progress;
        if (!level().isClientSide) {
            entityData.set(DATA_TASK_NAME, taskName);
            entityData.set(DATA_TASK_PROGRESS, progress);
        }
    }

    public String getCurrentTaskName() {
        if (level().isClientSide) {
            return entityData.get(DATA_TASK_NAME);
        }
        return currentTaskName;
    }
    
    public float getCurrentTaskProgress() {
        if (level().isClientSide) {
            return entityData.get(DATA_TASK_PROGRESS);
        }
        return currentTaskProgress;
    }
    
    public void clearCurrentTask() { setCurrentTask("", 0.0f); }
    
    /**
     * Active with a project, or with a legacy plan that still has entries left.
     */
    public boolean hasActiveTask() { 
        if (currentProjectId != null) return true;
        return building && plan != null && idx < plan.size(); 
    }
    
    /**
     * The claimed block first, then the current legacy entry offset from target, otherwise null.
     */
    public BlockPos getTargetBlock() {
        if (currentBlock != null) return currentBlock.getPosition();
        if (!hasActiveTask() || target == null || plan == null || idx >= plan.size()) return null;
        var currentEntry = plan.get(idx);
        return target.offset(currentEntry.dx, currentEntry.dy, currentEntry.dz);
    }
    
    /**
     * Project progress is scaled by 100. Legacy progress is the share of entries done, for example
     * idx 25 of 100 gives 25.
     */
    public float getTaskProgress() {
        if (currentProjectId != null && hutPos != null) {
            BuildersHutBlockEntity hut = getLoadedBuildersHut();
            if (hut != null) {
                BuildProject project = hut.getProjectById(currentProjectId);
                if (project != null) {
                    return project.getProgress() * 100f;
                }
            }
        }
        if (!hasActiveTask() || plan == null || plan.isEmpty()) return 0f;
        return (float) idx / plan.size() * 100f;
    }
    
    public UUID getCurrentProjectId() { return currentProjectId; }
    public void setCurrentProjectId(UUID projectId) { this.currentProjectId = projectId; }
    
    /**
     * Unlike setHut, null is accepted here and clears the hut without touching the anchor or
     * ladder storage.
     */
    public void setHutPos(BlockPos pos) { 
        this.hutPos = pos != null ? pos.immutable() : null; 
        if (this.hutPos != null) {
            if (this.getAnchor() == null) setAnchor(this.hutPos);
            getLadderHelper().setStoragePos(this.hutPos);
        }
    }
    public BlockPos getHutPos() { return hutPos; }

    @Override
    protected com.fenravan.iv.client.render.WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return com.fenravan.iv.client.render.WorkToolAnimator.ToolKind.HAMMER;
    }

    /**
     * States of the project building machine dispatched by tickProjectBuilding.
     */
    private enum BuilderState {
        IDLE,
        FETCHING_MATERIAL,
        GOING_TO_BUILD,
        PLACING
    }

    /**
     * Roof ladder plan: ground base of the column, top rung, landing cell over the wall, the wall
     * direction and the Y the climb aims for.
     */
    private record ExteriorRoofAccessPlan(
            BlockPos base, BlockPos topRung, BlockPos landing,
            Direction wallDirection, int climbTargetY) {
    }

    /**
     * Staging plan: the exterior column at the target's height, its foundation, a ground approach
     * next to the base and the top access cell one below the target.
     */
    private record ExteriorStagePlan(
            WorkAccessBuilder.ExteriorColumn column, BlockPos columnBase,
            BlockPos approach, BlockPos accessTop) {
    }

    /**
     * Span of this builder's ladders (ladder true) or scaffolding in the current column, bottom to
     * top, with the wall direction.
     */
    private record ExteriorAccessSpan(
            BlockPos bottom, BlockPos top,
            Direction wallDirection, boolean ladder) {
    }

    /**
     * When the builder is inactive and awake, it walks back within 3 blocks of its home, and
     * re-issues the path whenever navigation stops.
     */
    class IdleAtHomeGoal extends Goal {
        public IdleAtHomeGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        
        @Override
        public boolean canUse() {
            if (BuilderEntity.this.active) return false;
            if (BuilderEntity.this.isSleepingIV) return false;
            BlockPos home = BuilderEntity.this.getHome();
            if (home == null) return false;
            return !BuilderEntity.this.blockPosition().closerThan(home, 3.0);
        }
        
        @Override
        public boolean canContinueToUse() {
            if (BuilderEntity.this.active || BuilderEntity.this.isSleepingIV) return false;
            BlockPos home = BuilderEntity.this.getHome();
            if (home == null) return false;
            return !BuilderEntity.this.blockPosition().closerThan(home, 3.0);
        }
        
        @Override
        public void start() {
            BlockPos home = BuilderEntity.this.getHome();
            if (home != null) BuilderEntity.this.smartNavigateToHome(home);
        }
        
        @Override
        public void tick() {
            BlockPos home = BuilderEntity.this.getHome();
            if (home != null && !BuilderEntity.this.getSmartNavigation().isNavigating()) {
                BuilderEntity.this.smartNavigateToHome(home);
            } else {
                BuilderEntity.this.tickSmartNavigation();
            }
        }
        
        @Override
        public void stop() {
            NavigationCommandRouter.stop(BuilderEntity.this);
            BuilderEntity.this.stopSmartNavigation();
        }
    }

    /**
     * Runs building while the builder is active, not following, awake, not told to stop and not
     * yielding to needs. It needs a hut, a target or a running legacy plan, and then picks
     * project, legacy or walk-to-target mode each tick.
     */
    class BuilderWorkGoal extends Goal {
        public BuilderWorkGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        
        @Override
        public boolean canUse() {
            if (!BuilderEntity.this.active || BuilderEntity.this.isFollowMode()) return false;
            if (BuilderEntity.this.isSleepingIV) return false;
            if (BuilderEntity.this.shouldStopWorking()) return false;
            if (BuilderEntity.this.shouldYieldForNeeds()) return false;
            if (BuilderEntity.this.hutPos == null && BuilderEntity.this.target == null && !BuilderEntity.this.building) return false;
            return true;
        }
        
        @Override
        public boolean canContinueToUse() {
            if (!BuilderEntity.this.active || BuilderEntity.this.isSleepingIV || BuilderEntity.this.isFollowMode()) return false;
            if (BuilderEntity.this.shouldStopWorking()) return false;
            if (BuilderEntity.this.shouldYieldForNeeds()) return false;
            return true;
        }
        
        /**
         * Starting with a project, the builder rechecks ladders and re-registers with the hut.
         * Stuck counters start from zero so old values cannot trigger ladder fallbacks at once.
         */
        @Override
        public void start() {
            if (BuilderEntity.this.currentProjectId != null) {
                BuilderEntity.this.verifyAndRebuildLaddersOnReturn();
                
                if (BuilderEntity.this.hutPos != null && BuilderEntity.this.level() instanceof net.minecraft.server.level.ServerLevel) {
                    BuildersHutBlockEntity hut = BuilderEntity.this.getLoadedBuildersHut();
                    if (hut != null) {
                        hut.assignBuilderUUID(BuilderEntity.this.getUUID());
                    }
                }
            }
            BuilderEntity.this.navigationStuckTicks = 0;
            BuilderEntity.this.lastNavigationPos = null;
            BuilderEntity.this.lastDistToNavTarget = Double.MAX_VALUE;
            BuilderEntity.this.noNavProgressTicks = 0;
        }
        
        /**
         * Stopping halts navigation. A climb is aborted only if no descent or cleanup is pending,
         * so the descent can still finish from tick(). Without a project, temporary blocks are
         * removed or deferred.
         */
        @Override
        public void stop() {
            NavigationCommandRouter.stop(BuilderEntity.this);
            BuilderEntity.this.stopSmartNavigation();
            if (!BuilderEntity.this.cleanupTemporaryBlocksAfterClimb
                    && !BuilderEntity.this.exteriorAccessDeparturePending) {
                BuilderEntity.this.stopClimbing();
            }
            BuilderEntity.this.navigationStuckTicks = 0;
            BuilderEntity.this.lastNavigationPos = null;
            BuilderEntity.this.lastDistToNavTarget = Double.MAX_VALUE;
            BuilderEntity.this.noNavProgressTicks = 0;
            BuilderEntity.this.currentNavigationTarget = null;
            if (BuilderEntity.this.currentProjectId == null
                    && !BuilderEntity.this.cleanupTemporaryBlocksAfterClimb
                    && !BuilderEntity.this.exteriorAccessDeparturePending) {
                BuilderEntity.this.cleanupOrDeferTemporaryBlocks();
            }
        }
        
        /**
         * buildCooldown is counted down one per goal tick here; no state step runs until it
         * reaches zero.
         */
        @Override
        public void tick() {
            if (BuilderEntity.this.buildCooldown > 0) {
                BuilderEntity.this.buildCooldown--;
                return;
            }
            
            if (BuilderEntity.this.hutPos != null) {
                BuilderEntity.this.tickProjectBuilding();
            } else if (BuilderEntity.this.building) {
                BuilderEntity.this.tickLegacyBuilding();
            } else if (BuilderEntity.this.target != null) {
                double dx = BuilderEntity.this.blockPosition().getX() - BuilderEntity.this.target.getX();
                double dz = BuilderEntity.this.blockPosition().getZ() - BuilderEntity.this.target.getZ();
                double horizontalDist = Math.sqrt(dx*dx + dz*dz);
                if (horizontalDist > 3.5) {
                    if (!BuilderEntity.this.getSmartNavigation().isNavigating()) {
                        BuilderEntity.this.smartNavigateTo(BuilderEntity.this.target);
                    } else {
                        BuilderEntity.this.tickSmartNavigation();
                    }
                } else {
                    if (BuilderEntity.this.getSmartNavigation().isNavigating()) {
                        BuilderEntity.this.stopSmartNavigation();
                    }
                }
            }
        }
    }

    /**
     * Follows the owner when one is set: starts between 3 and 64 blocks away (squared 9 and 4096)
     * and continues between 2 and 96 (squared 4 and 9216). Without an owner it follows the nearest
     * player within 16 blocks. It re-issues the move at speed 1.2 every 10 ticks.
     */
    class BuilderFollowPlayerGoal extends Goal {
        private Player targetPlayer; private int delayCounter;
        public BuilderFollowPlayerGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        
        @Override
        public boolean canUse() {
            if (!BuilderEntity.this.active || !BuilderEntity.this.isFollowMode() || BuilderEntity.this.isSleepingIV 
                || BuilderEntity.this.shouldStopWorking() || BuilderEntity.this.shouldYieldForNeeds()) return false;
            UUID ownerId = BuilderEntity.this.getOwnerUUID();
            if (ownerId != null) {
                if (BuilderEntity.this.level() instanceof ServerLevel serverLevel) {
                    targetPlayer = serverLevel.getPlayerByUUID(ownerId);
                    return targetPlayer != null && targetPlayer.isAlive() && !targetPlayer.isSpectator()
                        && BuilderEntity.this.distanceToSqr(targetPlayer) > 9.0D && BuilderEntity.this.distanceToSqr(targetPlayer) <= 4096.0D;
                }
                return false;
            }
            targetPlayer = BuilderEntity.this.level().getNearestPlayer(BuilderEntity.this, 16.0D);
            return targetPlayer != null && targetPlayer.isAlive() && !targetPlayer.isSpectator()
                && BuilderEntity.this.distanceToSqr(targetPlayer) > 9.0D;
        }
        
        @Override
        public boolean canContinueToUse() {
            return BuilderEntity.this.active && BuilderEntity.this.isFollowMode() && !BuilderEntity.this.isSleepingIV
                   && !BuilderEntity.this.shouldStopWorking() && !BuilderEntity.this.shouldYieldForNeeds()
                   && targetPlayer != null && targetPlayer.isAlive() && !targetPlayer.isSpectator()
                   && BuilderEntity.this.distanceToSqr(targetPlayer) > 4.0D && BuilderEntity.this.distanceToSqr(targetPlayer) <= 9216.0D;
        }
        
        @Override
        public void start() { this.delayCounter = 0; }
        
        @Override
        public void stop() { 
            NavigationCommandRouter.stop(BuilderEntity.this);
            this.targetPlayer = null; 
            BuilderEntity.this.getNavigation().stop(); 
        }
        
        @Override
        public void tick() {
            if (this.targetPlayer == null) return;
            BuilderEntity.this.getLookControl().setLookAt(this.targetPlayer, 10.0F, BuilderEntity.this.getMaxHeadXRot());
            if (--this.delayCounter <= 0) { 
                this.delayCounter = 10; 
                NavigationCommandRouter.moveToEntity(BuilderEntity.this, this.targetPlayer, 1.2D); 
            }
        }
    }
}
