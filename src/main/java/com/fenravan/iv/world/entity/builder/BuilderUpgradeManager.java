/*
 * Runs builder-driven building upgrades. requestUpgrade checks the request: it needs a hut within
 * 4 chunks, a free builder within 32 blocks, a blueprint with a marker offset, a valid level and a
 * valid preflight plan. If all pass, it stores an UpgradeTask in a static map keyed by building
 * position. tickAll advances every stored task once per call and removes a task when its tick
 * returns true, refunding the payment if the task ended FAILED. Each UpgradeTask moves through
 * phases: plan and build-task setup, a material check that can wait up to five minutes, building
 * with navigation, and full validation with completion hooks. Failures after setup normally go
 * through a batched rollback that restores the snapshotted original blocks before the task ends
 * FAILED. The map is the only shared state, and it also reserves builders, because
 * findNearestBuilder skips any builder already held by a task.
 */
package com.fenravan.iv.world.entity.builder;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BlueprintStateMatcher;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.MultiCitizenCoordinator;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builder Upgrade Manager
 * Handles Builder-based upgrade tasks
 */
public class BuilderUpgradeManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuilderUpgradeManager.class);

    // Upgrade Tasks pro Gebäude
    private static final Map<BlockPos, UpgradeTask> activeTasks = new HashMap<>();

    /**
     * Create upgrade task with Builder
     */
    public static boolean requestUpgrade(ServerPlayer player, CitizenEntity citizen,
                                        BlockPos buildingPos, String buildingType, int newLevel, long paidCost) {
        // Only a non-server level returns false silently; every other rejection below first tells
        // the player why.
        if (!(citizen.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Check if building already has a task
        if (activeTasks.containsKey(buildingPos)) {
            // Tasks are keyed by the exact marker position, so a second request for the same
            // building is refused until tickAll removes the first task, including while that task
            // is still rolling back.
            player.sendSystemMessage(Component.literal("§cDieses Gebäude wird bereits aufgewertet!"));
            return false;
        }

        // Find nearest BuildersHut
        BlockPos buildersHutPos = findNearestBuildersHut(serverLevel, buildingPos);
        // The hut search covers a 4-chunk radius around the building's chunk and only counts
        // positions that still hold a BuildersHutBlockEntity.
        if (buildersHutPos == null) {
            player.sendSystemMessage(Component.literal("§cKeine Builder's Hut in der Nähe gefunden!"));
            return false;
        }

        // Find Builder in BuildersHut area
        BuilderEntity builder = findNearestBuilder(serverLevel, buildersHutPos);
        // A null result means no living, unassigned builder stands strictly within 32 blocks of
        // the chosen hut; a builder near a different hut is not considered.
        if (builder == null) {
            player.sendSystemMessage(Component.literal("§cKein Builder gefunden! Stelle einen Builder in der Nähe der Builder's Hut auf."));
            return false;
        }

        // Blueprints are placed relative to the marker at buildingPos, so the upgrade path needs
        // both a registry definition and a marker offset for the normalized id.
        String blueprintId = BlueprintRegistry.normalizeId(buildingType);
        BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(blueprintId);
        if (definition == null || !BlueprintRegistry.hasMarkerOffset(blueprintId)) {
            player.sendSystemMessage(Component.literal(
                "§cDieses Gebäude unterstützt keinen Builder-Upgradepfad: " + buildingType));
            return false;
        }
        // The target level must lie in 1..maxLevel; for example, with maxLevel 3 a request for
        // level 4 or level 0 is rejected here.
        if (newLevel < 1 || newLevel > definition.maxLevel()) {
            player.sendSystemMessage(Component.literal(
                "§cUngültiges Upgrade-Level für " + definition.displayName()));
            return false;
        }

        // The old level is clamped at 1, so newLevel 3 compares against level 2, while newLevel 1
        // compares the level-1 blueprint with itself.
        int oldLevel = Math.max(1, newLevel - 1);
        BuildBlueprint oldBlueprint = createBlueprintForMarker(buildingPos, blueprintId, oldLevel);
        // The anchor is derived per level from the same marker, so the old and new blueprints can
        // sit at different anchors even though they share one marker position.
        BlockPos newAnchor = BlueprintRegistry.anchorFromMarker(
            blueprintId, buildingPos, newLevel);
        BuildBlueprint newBlueprint = BlueprintRegistry.create(
            blueprintId, newAnchor, newLevel);
        if (oldBlueprint == null || newBlueprint == null) {
            player.sendSystemMessage(Component.literal(
                "§cFehler beim Erstellen des Upgrade-Blueprints!"));
            return false;
        }
        // This preflight gives the player an immediate reason. The task builds the plan again in
        // tickInitializing against the world as it is on its first tick.
        BlueprintUpgradePlan.Result preflight = BlueprintUpgradePlan.create(
            serverLevel, oldBlueprint, newBlueprint, buildingPos, player.getUUID());
        if (!preflight.isValid()) {
            player.sendSystemMessage(Component.literal(
                "§cUpgrade blockiert: " + preflight.firstFailureReason()));
            return false;
        }

        // The paid cost is clamped to zero or more here and again in the constructor, so a
        // negative value can never produce a refund.
        UpgradeTask task = new UpgradeTask(
            buildingPos,
            blueprintId,
            newLevel,
            newBlueprint,
            builder,
            buildersHutPos,
            serverLevel,
            player.getUUID(),
            Math.max(0L, paidCost)
        );

        // Registration happens only after every check above has passed, so a rejected request
        // leaves no task behind and reserves no builder.
        activeTasks.put(buildingPos, task);

        player.sendSystemMessage(Component.literal("§a✓ Upgrade-Auftrag erteilt!"));
        player.sendSystemMessage(Component.literal("§7Builder: " + builder.getName().getString()));
        player.sendSystemMessage(Component.literal("§7Gebäude: " + definition.displayName() + " → Level " + newLevel));
        citizen.sendMessage("§eBitte baue " + definition.displayName() + " auf Level " + newLevel + " um!");

        LOGGER.info("Upgrade task created for {} at {} to level {}",
            blueprintId, buildingPos, newLevel);

        return true;
    }

    /**
     * Stays true while any task remains in the map, including tasks that are waiting for materials
     * or rolling back.
     */
    public static boolean hasActiveTasks() {
        return !activeTasks.isEmpty();
    }

    /**
     * Tick all active upgrade tasks
     */
    public static void tickAll(ServerLevel level) {
        // An explicit iterator lets finished tasks be removed during iteration without a
        // ConcurrentModificationException. Each task ticks against the ServerLevel it captured at
        // creation.
        Iterator<Map.Entry<BlockPos, UpgradeTask>> iterator = activeTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, UpgradeTask> entry = iterator.next();
            UpgradeTask task = entry.getValue();

            // tick returns true only once the task's phase is COMPLETED or FAILED. refundIfFailed
            // then pays back only the FAILED case, so a finished upgrade keeps its payment.
            if (task.tick()) {
                task.refundIfFailed();
                iterator.remove();
                LOGGER.info("Upgrade task completed/failed for {}", entry.getKey());
            }
        }
    }

    /**
     * Find nearest BuildersHut within 4 chunks
     */
    private static BlockPos findNearestBuildersHut(ServerLevel level, BlockPos center) {
        // BuildingRegistry filters by dimension, by type and by a radius of 4 chunks from the
        // chunk containing the building.
        var huts = BuildingRegistry.getInstance().getBuildingsInRadius(
            level.dimension(),
            new ChunkPos(center),
            4,
            BuildingRegistry.BuildingType.BUILDERS_HUT
        );

        // The nearest hut is picked by squared block distance; an empty candidate set yields null,
        // which requestUpgrade reports to the player.
        return huts.stream()
            .filter(pos -> level.getBlockEntity(pos) instanceof BuildersHutBlockEntity)
            .min(Comparator.comparingDouble(pos -> pos.distSqr(center)))
            .orElse(null);
    }

    /**
     * Find nearest Builder to BuildersHut (within 32 blocks)
     */
    private static BuilderEntity findNearestBuilder(ServerLevel level, BlockPos center) {
        // The bound is squared so it can be compared with distSqr without taking a root. Only
        // builders strictly closer than 32 blocks to the hut qualify, and the nearest living one
        // not already assigned to an active upgrade task wins.
        double nearestDist = 32.0 * 32.0;
        BuilderEntity nearest = null;

        // Only builders that WorkerRegistry knows for this level are considered.
        for (BuilderEntity builder : WorkerRegistry.getInstance().getWorkersByType(level, BuilderEntity.class)) {
            // Each candidate is checked against every active task by reference, so one builder can
            // never serve two upgrades at once.
            if (!builder.isAlive()
                    || activeTasks.values().stream().anyMatch(task -> task.builder == builder)) {
                continue;
            }
            double dist = builder.blockPosition().distSqr(center);
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = builder;
            }
        }

        return nearest;
    }

    /**
     * Create building blueprint based on type and level
     */
    private static BuildBlueprint createBlueprintForMarker(
            BlockPos markerPos, String buildingType, int level) {
        // Returns null when the type has no definition or no marker offset. requestUpgrade treats
        // that as a rejection, and tickInitializing treats it as a failure without rollback.
        String blueprintId = BlueprintRegistry.normalizeId(buildingType);
        BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(blueprintId);
        if (definition != null && BlueprintRegistry.hasMarkerOffset(blueprintId)) {
            BlockPos anchor = BlueprintRegistry.anchorFromMarker(blueprintId, markerPos, level);
            return BlueprintRegistry.create(blueprintId, anchor, level);
        }
        LOGGER.warn("Unknown or non-upgradeable building type: {}", buildingType);
        return null;
    }

    /**
     * One Builder-owned upgrade lifecycle.
     */
    public static class UpgradeTask {
        /**
         * Normal order is INITIALIZING, CALCULATING_MATERIALS, BUILDING, VALIDATING, COMPLETED.
         * Rollback runs CLEANUP, CLEAR, RESTORE and then FAILED. FAILED can also be reached
         * directly when no snapshot exists.
         */
        public enum TaskPhase {
            INITIALIZING,
            CALCULATING_MATERIALS,
            BUILDING,
            VALIDATING,
            ROLLBACK_CLEANUP,
            ROLLBACK_CLEAR,
            ROLLBACK_RESTORE,
            COMPLETED,
            FAILED
        }

        private final BlockPos buildingPos;
        private final String buildingType;
        private final int newLevel;
        private final BuildBlueprint newBlueprint;
        private final BuilderEntity builder;
        private final BlockPos buildersHutPos;
        private final ServerLevel level;
        private final UUID playerUUID;
        private final long paidCost;
        /**
         * Set before any payout so that refundIfFailed pays out at most once, whichever branch it
         * takes.
         */
        private boolean paymentRefunded;

        /**
         * Bounds the world writes done per tick. For example, 40 changed positions are cleared
         * over three ticks (16, 16, 8) and restored over three more, and the last restore tick
         * ends the task.
         */
        private static final int ROLLBACK_BLOCKS_PER_TICK = 16;

        /**
         * Stays null until tickInitializing succeeds, which is why beginRollback and
         * tickRollbackCleanup check for null.
         */
        private BuilderBuildTask buildTask;
        /**
         * Assigned in tickInitializing even when invalid; beginRollback reads its originalStates
         * snapshot to decide what can be restored.
         */
        private BlueprintUpgradePlan.Result upgradePlan;
        private TaskPhase phase = TaskPhase.INITIALIZING;
        private String failureReason;
        /**
         * Both lists stay empty until beginRollback fills them with sorted, unmodifiable copies of
         * the positions that differ from the snapshot.
         */
        private List<BlockPos> rollbackClearPositions = List.of();
        private List<BlockPos> rollbackRestorePositions = List.of();
        /**
         * Positions the rollback refused or failed to write. The restore pass skips them, and
         * their count is reported to the player at the end.
         */
        private final Set<BlockPos> rollbackConflicts = new LinkedHashSet<>();
        /**
         * Maps each position the upgrade places to its intended state. Clearing only removes a
         * block that is air or matches this state, so blocks placed by anyone else are left alone.
         */
        private final Map<BlockPos, BlockState> rollbackTargetStates = new LinkedHashMap<>();
        /**
         * The indices persist across ticks, so each rollback batch resumes where the previous one
         * stopped.
         */
        private int rollbackClearIndex;
        private int rollbackRestoreIndex;
        /**
         * Counts failed completion-hook runs; tickValidating retries once per tick until this
         * reaches MAX_COMPLETION_HOOK_ATTEMPTS.
         */
        private int completionHookAttempts;
        private static final int MAX_COMPLETION_HOOK_ATTEMPTS = 100;

        // Material Waiting System
        private MaterialWaitingSystem materialWaitingSystem;
        /**
         * Waiting is measured in wall-clock milliseconds from System.currentTimeMillis, not in
         * game ticks.
         */
        private long materialWaitingStartTime;
        private long materialWaitingTimeout;

        public UpgradeTask(BlockPos buildingPos, String buildingType, int newLevel,
                          BuildBlueprint newBlueprint, BuilderEntity builder,
                          BlockPos buildersHutPos, ServerLevel level, UUID playerUUID,
                          long paidCost) {
            this.buildingPos = buildingPos;
            this.buildingType = buildingType;
            this.newLevel = newLevel;
            this.newBlueprint = newBlueprint;
            this.builder = builder;
            this.buildersHutPos = buildersHutPos;
            this.level = level;
            this.playerUUID = playerUUID;
            // The int literal 0 is widened to long, so the clamp keeps the long range.
            this.paidCost = Math.max(0, paidCost);
        }

        /**
         * Tick - returns true when task complete
         */
        public boolean tick() {
            // Each phase handler returns true only when the task has reached a terminal phase,
            // which is the signal tickAll uses to remove it.
            try {
                return switch (phase) {
                    case INITIALIZING -> tickInitializing();
                    case CALCULATING_MATERIALS -> tickCalculatingMaterials();
                    case BUILDING -> tickBuilding();
                    case VALIDATING -> tickValidating();
                    case ROLLBACK_CLEANUP -> tickRollbackCleanup();
                    case ROLLBACK_CLEAR -> tickRollbackClear();
                    case ROLLBACK_RESTORE -> tickRollbackRestore();
                    case COMPLETED, FAILED -> true;
                };
            } catch (Throwable throwable) {
                // Any unexpected failure rolls the upgrade back instead of leaving the task stuck.
                LOGGER.error("Unhandled builder-upgrade failure for '{}' at {}",
                    buildingType, buildingPos, throwable);
                // Because Throwable is caught, Errors also lead into rollback. beginRollback
                // returns false when a rollback starts, so the task stays registered and keeps
                // ticking through the rollback phases.
                return beginRollback("Unexpected "
                    + throwable.getClass().getSimpleName() + ": " + throwable.getMessage());
            }
        }

        private boolean tickInitializing() {
            // The plan is rebuilt from the current world, so blocks that changed between the
            // request and this first tick are caught by the preflight again.
            int oldLevel = Math.max(1, newLevel - 1);
            BuildBlueprint oldBlueprint = createBlueprintForMarker(
                buildingPos, buildingType, oldLevel);
            if (oldBlueprint == null) {
                // At this point nothing has been built, so the task ends FAILED right away and
                // tickAll removes it and issues the refund.
                return failWithoutRollback(
                    "Alter Blueprint konnte nicht rekonstruiert werden.");
            }
            upgradePlan = BlueprintUpgradePlan.create(
                level, oldBlueprint, newBlueprint, buildingPos, playerUUID);
            if (!upgradePlan.isValid()) {
                LOGGER.warn("Builder upgrade preflight failed for {}: {}",
                    buildingType, upgradePlan.firstFailureReason());
                return failWithoutRollback(
                    "Upgrade blockiert: " + upgradePlan.firstFailureReason());
            }
            // The build task targets the hut position and carries a readable label combining the
            // type and the target level.
            buildTask = new BuilderBuildTask(
                newBlueprint,
                buildersHutPos,
                level,
                buildingType + " Upgrade to Level " + newLevel);
            buildTask.setBuilderEntity(builder);
            buildTask.setPlayerUUID(playerUUID);
            buildTask.configureUpgradePlan(upgradePlan);
            // Blocks to delete are passed together with their expected states, in index-aligned
            // lists from the plan.
            buildTask.addBlocksToRemove(
                upgradePlan.deletePositions(), upgradePlan.deleteExpectedStates());
            // placePositions and placeStates are index-aligned: entry i pairs position i with
            // state i. immutable() keeps the keys stable as map keys.
            rollbackTargetStates.clear();
            for (int i = 0; i < upgradePlan.placePositions().size(); i++) {
                rollbackTargetStates.put(
                    upgradePlan.placePositions().get(i).immutable(),
                    upgradePlan.placeStates().get(i));
            }
            // The build task is not started yet; it starts only after the material check below
            // passes.
            phase = TaskPhase.CALCULATING_MATERIALS;
            LOGGER.info(
                "Initialized safe upgrade task for {} at {} ({} changes)",
                buildingType, buildingPos, upgradePlan.changedBlockCount());
            return false;
        }

        private boolean tickCalculatingMaterials() {
            // Check if we're waiting for materials
            if (materialWaitingSystem != null) {
                // Check timeout
                long elapsedMs = System.currentTimeMillis() - materialWaitingStartTime;
                // Once waiting has begun, each tick first checks the 300000 ms limit. If the limit
                // passes before any block has changed, beginRollback finds no differing positions,
                // so only the cleanup step runs before the task ends FAILED.
                if (elapsedMs > materialWaitingTimeout) {
                    notifyPlayer("§c✗ Materialwartezeit abgelaufen! Upgrade abgebrochen.");
                    LOGGER.warn("Material waiting timeout exceeded for upgrade {}", buildingType);
                    return beginRollback("Materialwartezeit abgelaufen");
                }

                try {
                    // If the hut is gone while waiting, this branch is skipped and control falls
                    // through to the full check below, which then starts a rollback because the
                    // hut is missing.
                    BlockEntity hut = level.getBlockEntity(buildersHutPos);
                    if (hut instanceof BuildersHutBlockEntity buildersHut) {
                        List<BuildBlockEntry> blockEntries = requiredUpgradeEntries();

                        // Check if materials arrived
                        if (materialWaitingSystem.areMaterialsAvailable(buildersHut, blockEntries)) {
                            notifyPlayer("§a✓ Materialien sind angekommen! Starte Bau...");
                            LOGGER.info("Materials available after waiting, continuing upgrade");
                            // Clearing the field lets control fall through to the full calculation
                            // below. That calculation checks availability again with a fresh
                            // MaterialWaitingSystem before starting the build.
                            materialWaitingSystem = null;  // Clear waiting system
                            // Continue to build phase
                        } else {
                            return false; // Still waiting
                        }
                    }
                } catch (Exception e) {
                    LOGGER.debug("Error checking materials while waiting: {}", e.getMessage());
                    // Errors while waiting keep the task waiting; the timeout check at the top
                    // still ends it on a later tick.
                    return false; // Keep waiting on error
                }
            }

            try {
                // Only blocks the upgrade places need materials
                List<BuildBlockEntry> blockEntries = requiredUpgradeEntries();
                // Counts each non-air placed block once under its display name, skipping blocks
                // that have no item form. For example, 12 planks and 4 glass give two entries and
                // the player sees "2 Typen". The map is used only for the log and that message.
                Map<String, Integer> materialCounts = new HashMap<>();

                for (BuildBlockEntry entry : blockEntries) {
                    Block block = entry.getBlockState().getBlock();
                    ItemStack itemStack = new ItemStack(block.asItem());

                    if (!itemStack.isEmpty()) {
                        String blockName = block.getName().getString();
                        materialCounts.merge(blockName, 1, Integer::sum);
                    }
                }

                LOGGER.info("Upgrade {} needs materials: {}", buildingType, materialCounts);
                notifyPlayer("§e⚙ Berechne benötigte Materialien...");
                notifyPlayer("§7Materialien für Upgrade: " + materialCounts.size() + " Typen");

                // Check if BuildersHut has materials
                BlockEntity hut = level.getBlockEntity(buildersHutPos);
                if (hut instanceof BuildersHutBlockEntity buildersHut) {
                    // Initialize material waiting system
                    MaterialWaitingSystem waitingSystem = new MaterialWaitingSystem();

                    if (!waitingSystem.areMaterialsAvailable(buildersHut, blockEntries)) {
                        // ⏰ ACTIVATE MATERIAL WAITING SYSTEM
                        notifyPlayer("§c⚠ Fehlende Materialien: " + waitingSystem.getMissingMaterialsDisplay());
                        notifyPlayer("§7Warte auf Materiallieferung (Timeout: 5 Min)...");
                        LOGGER.warn("Upgrade {} missing materials, activating material waiting", buildingType);

                        // Start waiting with material waiting system
                        materialWaitingSystem = waitingSystem;
                        materialWaitingStartTime = System.currentTimeMillis();
                        materialWaitingTimeout = 300000; // 5 minutes timeout

                        LOGGER.info("Material waiting system activated for building {}", buildingType);

                        // Check timeout before waiting
                        long elapsedMs = System.currentTimeMillis() - materialWaitingStartTime;
                        if (elapsedMs > materialWaitingTimeout) {
                            notifyPlayer("§c✗ Materialwartezeit abgelaufen! Upgrade abgebrochen.");
                            LOGGER.warn("Material waiting timeout exceeded for upgrade {}", buildingType);
                            return beginRollback("Materialwartezeit abgelaufen");
                        }

                        // Check if materials became available
                        if (waitingSystem.areMaterialsAvailable(buildersHut, blockEntries)) {
                            notifyPlayer("§a✓ Materialien angekommen!");
                            materialWaitingSystem = null;
                        }
                        // Returns false even when the materials have just arrived. The following
                        // tick then runs the full check again and starts the build.
                        return false; // Keep waiting
                    } else {
                        notifyPlayer("§a✓ Alle Materialien verfügbar!");
                    }
                } else {
                    LOGGER.warn("BuildersHut at {} is not valid", buildersHutPos);
                    notifyPlayer("§c✗ Bauhütte nicht gefunden! Upgrade abgebrochen.");
                    // A missing hut rolls the task back, which normally needs only the cleanup
                    // step because no block has been changed yet.
                    return beginRollback("Bauhütte nicht mehr vorhanden");
                }
            } catch (Exception e) {
                LOGGER.warn("Error calculating materials", e);
                return beginRollback("Fehler beim Berechnen der Materialien");
            }

            // ENHANCED FEATURE: Multi-Citizen Building Coordination (if applicable)
            try {
                if (shouldUseMultiCitizenCoordination()) {
                    setupMultiCitizenBuild();
                }
            } catch (Exception e) {
                LOGGER.debug("Multi-citizen coordination not available: {}", e.getMessage());
                // Continue with normal builder logic
            }

            // The build starts in the same tick as a successful material check; BUILDING handling
            // begins on the next tick.
            buildTask.start();
            phase = TaskPhase.BUILDING;
            notifyPlayer("§e⚙ Builder startet Umbau von " + buildingType + "...");
            return false;
        }

        /**
         * Only non-null, non-air placements need material; air placements are removals. With no
         * plan, or a plan with no placements, this returns an empty list, so the availability
         * check sees no requirements.
         */
        private List<BuildBlockEntry> requiredUpgradeEntries() {
            if (upgradePlan == null || upgradePlan.placePositions().isEmpty()) {
                return List.of();
            }
            List<BuildBlockEntry> entries = new ArrayList<>(upgradePlan.placePositions().size());
            for (int i = 0; i < upgradePlan.placePositions().size(); i++) {
                BlockState state = upgradePlan.placeStates().get(i);
                if (state != null && !state.isAir()) {
                    entries.add(new BuildBlockEntry(upgradePlan.placePositions().get(i), state));
                }
            }
            return List.copyOf(entries);
        }

        // ENHANCED FEATURE: Multi-Citizen Builder Integration

        private boolean shouldUseMultiCitizenCoordination() {
            // Disabled: only the Builder builds.
            return false;
        }

        private void setupMultiCitizenBuild() {
            try {
                // Create coordinator for the new blueprint
                MultiCitizenCoordinator coordinator = new MultiCitizenCoordinator(newBlueprint, level);

                // Find nearby citizens within a radius around the building
                List<CitizenEntity> availableCitizens = findNearbyAvailableCitizens(buildingPos, 128.0);

                if (availableCitizens.isEmpty()) {
                    notifyPlayer("§7⚠ Keine Bürger in der Nähe für Koordination gefunden, verwende nur Builder!");
                    LOGGER.info("No citizens available for multi-citizen coordination");
                } else {
                    // Register available citizens
                    for (CitizenEntity citizen : availableCitizens) {
                        coordinator.registerCitizen(citizen);
                        LOGGER.info("Registered citizen {} for multi-citizen build coordination",
                            citizen.getName().getString());
                    }

                    // Start coordination
                    coordinator.startCoordination();

                    notifyPlayer("§b👥 Mehrbürger-Koordination aktiviert!");
                    notifyPlayer("§7Mit " + availableCitizens.size() + " Bürgern die Arbeit verteilt!");
                    LOGGER.info("Multi-citizen coordination started with {} citizens for building at {}",
                        availableCitizens.size(), buildingPos);
                }

                LOGGER.info("Multi-citizen coordination active for building at {}", buildingPos);
            } catch (Exception e) {
                LOGGER.warn("Multi-citizen coordination setup encountered error: {}", e.getMessage());
                notifyPlayer("§7⚠ Mehrbürger-Koordination nicht vollständig aktiviert, fahre mit Builder fort");
            }
        }

        private List<CitizenEntity> findNearbyAvailableCitizens(BlockPos center, double radius) {
            List<CitizenEntity> available = new ArrayList<>();
            try {
                // Find nearby citizen entities within a building-specific radius
                double radiusSq = radius * radius;
                for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
                    if (citizen.isVehicle()) {
                        continue;
                    }
                    double distSq = citizen.blockPosition().distSqr(center);
                    if (distSq <= radiusSq) {
                        available.add(citizen);
                    }
                }
                LOGGER.debug("Found {} available citizens for coordination at {}", available.size(), center);
            } catch (Exception e) {
                LOGGER.warn("Error searching for nearby citizens: {}", e.getMessage());
            }

            return available;
        }

        private boolean tickBuilding() {
            // Tick Builder's building as regular BuilderEntity task
            InvWrapper builderInventory = new InvWrapper(builder.getInventory());

            // Update Builder Entity's HUD progress indicator
            String displayName = buildingType + " Lvl " + newLevel;
            // Progress is read before the build task ticks, so the HUD shows the value from the
            // end of the previous tick.
            float progress = buildTask.getProgress();
            builder.setCurrentTask(displayName, progress);

            // A true result means the build task stopped, either finished or failed; its state
            // tells which case applies.
            boolean complete = buildTask.tick(builder.blockPosition(), builderInventory);

            if (complete) {
                if (buildTask.getState() != BuilderBuildTask.TaskState.COMPLETED) {
                    String reason = buildTask.getFailureReason();
                    return beginRollback(reason == null
                        ? "Builder-Auftrag fehlgeschlagen" : reason);
                }
                // There is no return here, so the movement code below still runs in the completing
                // tick, and validation happens on the next tick.
                phase = TaskPhase.VALIDATING;
                LOGGER.info("Building phase complete for {}", buildingType);
            }

            // Move towards next block
            BlockPos target = buildTask.getNextMoveTarget();
            // Navigation is only issued while a target exists and the builder has not yet reached
            // it, at speed 1.0.
            if (target != null && !buildTask.hasArrivedAtTarget(builder.blockPosition())) {
                NavigationCommandRouter.moveToExact(builder, target, 1.0);
            }

            return false;
        }

        private boolean tickValidating() {
            // Validate that all blocks were placed correctly
            boolean valid = validateBlueprint();

            if (valid) {
                // The owner's name falls back to the UUID string when the player is offline or
                // there is no server.
                String ownerName = playerUUID.toString();
                if (level.getServer() != null) {
                    ServerPlayer owner = level.getServer().getPlayerList().getPlayer(playerUUID);
                    if (owner != null) ownerName = owner.getName().getString();
                }
                // A false result means the hooks are not ready yet, and the whole validation runs
                // again on the next tick.
                boolean initialized = BlueprintCompletionHooks.run(
                    level, buildingType, newLevel, newBlueprint, playerUUID, ownerName);
                if (!initialized) {
                    completionHookAttempts++;
                    if (completionHookAttempts < MAX_COMPLETION_HOOK_ATTEMPTS) {
                        // Warnings are logged on attempts 1, 20, 40, 60 and 80. On the 100th
                        // failed run the task ends with the structure kept.
                        if (completionHookAttempts == 1 || completionHookAttempts % 20 == 0) {
                            LOGGER.warn(
                                "Upgrade completion hooks not ready for {} (attempt {}/{})",
                                buildingType, completionHookAttempts,
                                MAX_COMPLETION_HOOK_ATTEMPTS);
                        }
                        return false;
                    }
                    LOGGER.error(
                        "Completion hooks failed permanently for {} after {} attempts; "
                            + "structure retained",
                        buildingType, completionHookAttempts);
                    // Even when the hooks fail permanently, the new structure is kept and the
                    // salvage is committed. Because the phase is COMPLETED, refundIfFailed pays
                    // nothing back.
                    buildTask.commitUpgradeSalvage(new InvWrapper(builder.getInventory()));
                    phase = TaskPhase.COMPLETED;
                    builder.clearCurrentTask();
                    notifyPlayer("§e⚠ Gebäude gebaut, aber Funktionsinitialisierung "
                        + "meldete einen Fehler; siehe Server-Log.");
                    return true;
                }
                buildTask.commitUpgradeSalvage(
                    new InvWrapper(builder.getInventory()));
                phase = TaskPhase.COMPLETED;
                builder.clearCurrentTask();
                notifyPlayer("§a✓ Upgrade abgeschlossen! " + buildingType + " ist jetzt Level " + newLevel);
                LOGGER.info("Upgrade validated and completed for {}", buildingType);
                return true;
            } else {
                LOGGER.warn("Upgrade validation failed for {}", buildingType);
                // Any single mismatched block rolls the whole upgrade back.
                return beginRollback(
                    "Validierung fehlgeschlagen; einige Blöcke stimmen nicht überein");
            }
        }

        /**
         * Checks every block of the new blueprint, not only the changed positions. For example,
         * 398 of 400 matching logs 99% but returns false. An empty blueprint also returns false,
         * which leads to rollback.
         */
        private boolean validateBlueprint() {
            // Check if all blocks from the correct blueprint are correctly placed
            int matchingBlocks = 0;
            int totalBlocks = 0;

            // Use the correct NEW blueprint and its anchored coordinates.
            for (BuildBlockEntry entry : newBlueprint.getBlocksInExecutionOrder()) {
                totalBlocks++;
                BlockPos pos = entry.getPosition();
                BlockState currentState = level.getBlockState(pos);

                if (BlueprintStateMatcher.matches(entry.getBlockState(), currentState)) {
                    matchingBlocks++;
                } else if (matchingBlocks < 8) {
                    LOGGER.debug("Blueprint mismatch at {}: {}", pos,
                        BlueprintStateMatcher.describeMismatch(
                            entry.getBlockState(), currentState));
                }
            }

            if (totalBlocks == 0) {
                LOGGER.warn("Blueprint validation received an empty blueprint for {}",
                    buildingType);
                return false;
            }
            float matchPercentage = (float) matchingBlocks / totalBlocks;
            LOGGER.info("Blueprint validation: {}/{} blocks match ({}%)",
                matchingBlocks, totalBlocks, (int)(matchPercentage * 100));

            // Accept upgrade only if all intended blocks were placed.
            return matchingBlocks == totalBlocks;
        }

        /**
         * Used when there is no snapshot to restore from. It moves straight to FAILED and returns
         * true, so tickAll removes the task and refunds the payment.
         */
        private boolean failWithoutRollback(String reason) {
            failureReason = reason == null ? "Unbekannter Upgrade-Fehler" : reason;
            phase = TaskPhase.FAILED;
            builder.clearCurrentTask();
            notifyPlayer("§c✗ " + failureReason);
            return true;
        }

        /**
         * Safe to call more than once. Inside rollback it returns false so the task keeps ticking,
         * and in a terminal phase it returns true without changing anything.
         */
        private boolean beginRollback(String reason) {
            if (phase == TaskPhase.ROLLBACK_CLEANUP
                    || phase == TaskPhase.ROLLBACK_CLEAR
                    || phase == TaskPhase.ROLLBACK_RESTORE) {
                return false;
            }
            if (phase == TaskPhase.FAILED || phase == TaskPhase.COMPLETED) {
                return true;
            }
            failureReason = reason == null ? "Unbekannter Upgrade-Fehler" : reason;
            builder.clearCurrentTask();
            if (buildTask != null) {
                // The build task is cancelled before the changed positions are collected, so the
                // rollback works from the world after the build has stopped.
                buildTask.cancelTask();
            }
            // Without a captured original-state snapshot there is nothing to restore,
            // so the task fails without a rollback.
            if (upgradePlan == null || upgradePlan.originalStates().isEmpty()) {
                return failWithoutRollback(failureReason);
            }

            // Takes the union of the snapshot positions and the positions the build task reports
            // as changed, without duplicates. Only positions with a recorded original state that
            // no longer matches it are kept, so positions outside the snapshot are never rolled
            // back.
            Set<BlockPos> candidates = new LinkedHashSet<>(upgradePlan.originalStates().keySet());
            if (buildTask != null) {
                candidates.addAll(buildTask.getChangedPositions());
            }
            List<BlockPos> changed = new ArrayList<>();
            for (BlockPos pos : candidates) {
                BlockState original = upgradePlan.originalStates().get(pos);
                if (original != null
                    && !BlueprintStateMatcher.matches(original, level.getBlockState(pos))) {
                    changed.add(pos.immutable());
                }
            }
            // Clearing runs from the top down and restoring from the bottom up, so blocks resting
            // on others are removed before, and placed after, what lies beneath them. For example,
            // y=65 is cleared before y=64, and y=64 is restored before y=65.
            List<BlockPos> clear = new ArrayList<>(changed);
            // Clear from the top down, restore from the bottom up.
            clear.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY).reversed()
                .thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX));
            rollbackClearPositions = List.copyOf(clear);
            changed.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY)
                .thenComparingInt(BlockPos::getZ).thenComparingInt(BlockPos::getX));
            rollbackRestorePositions = List.copyOf(changed);
            rollbackClearIndex = 0;
            rollbackRestoreIndex = 0;
            rollbackConflicts.clear();
            // The cleanup phase comes first so the build task can finish its abort cleanup before
            // any world writes.
            phase = TaskPhase.ROLLBACK_CLEANUP;
            notifyPlayer("§e⚠ Upgrade fehlgeschlagen; ursprüngliches Gebäude wird wiederhergestellt: "
                + failureReason);
            return false;
        }

        /**
         * Waits each tick until the build task's abort cleanup reports done. It then discards the
         * upgrade salvage and moves on to clearing.
         */
        private boolean tickRollbackCleanup() {
            if (buildTask == null) {
                phase = TaskPhase.ROLLBACK_CLEAR;
                return false;
            }
            InvWrapper inventory = new InvWrapper(builder.getInventory());
            if (!buildTask.tickAbortCleanup(builder.blockPosition(), inventory)) {
                return false;
            }
            buildTask.discardUpgradeSalvage();
            phase = TaskPhase.ROLLBACK_CLEAR;
            return false;
        }

        /**
         * A position already back in its original state is skipped. A block that is neither air
         * nor the upgrade's intended state is recorded as a conflict and left alone. Each visited
         * position counts toward the batch of 16, whether or not it was written.
         */
        private boolean tickRollbackClear() {
            InvWrapper inventory = new InvWrapper(builder.getInventory());
            int processed = 0;
            while (processed < ROLLBACK_BLOCKS_PER_TICK
                    && rollbackClearIndex < rollbackClearPositions.size()) {
                BlockPos pos = rollbackClearPositions.get(rollbackClearIndex++);
                BlockState original = upgradePlan.originalStates().get(pos);
                BlockState actual = level.getBlockState(pos);
                BlockState target = rollbackTargetStates.get(pos);

                if (original != null
                    && BlueprintStateMatcher.matches(original, actual)) {
                    processed++;
                    continue;
                }

                boolean safeToClear = actual.isAir()
                    || (target != null && BlueprintStateMatcher.matches(target, actual));
                if (!safeToClear) {
                    rollbackConflicts.add(pos);
                    LOGGER.error(
                        "Rollback refused to overwrite external block at {}: {}", pos, actual);
                    processed++;
                    continue;
                }

                if (!actual.isAir()) {
                    // Flag 3 notifies neighbours and sends the change to clients. The state is
                    // read back afterwards because setBlock can leave the block unchanged.
                    boolean changed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    if (!changed || !level.getBlockState(pos).isAir()) {
                        rollbackConflicts.add(pos);
                        processed++;
                        continue;
                    }
                    // Return the material consumed for this block.
                    if (buildTask != null) {
                        // Material is refunded only after the removal has been checked, so a
                        // failed clear never returns material.
                        buildTask.refundConsumedMaterialAt(pos, inventory);
                    }
                }
                processed++;
            }

            // The switch to restore happens in the same tick as the last clear batch.
            if (rollbackClearIndex >= rollbackClearPositions.size()) {
                phase = TaskPhase.ROLLBACK_RESTORE;
            }
            return false;
        }

        private boolean tickRollbackRestore() {
            int processed = 0;
            while (processed < ROLLBACK_BLOCKS_PER_TICK
                    && rollbackRestoreIndex < rollbackRestorePositions.size()) {
                BlockPos pos = rollbackRestorePositions.get(rollbackRestoreIndex++);
                // Conflicts found while clearing are skipped, so the restore never writes over a
                // block it refused to clear.
                if (rollbackConflicts.contains(pos)) {
                    processed++;
                    continue;
                }

                BlockState original = upgradePlan.originalStates().get(pos);
                if (original == null) {
                    processed++;
                    continue;
                }
                BlockState actual = level.getBlockState(pos);
                if (BlueprintStateMatcher.matches(original, actual)) {
                    processed++;
                    continue;
                }
                // The original state is placed only into air or a replaceable block; any other
                // occupant becomes a conflict.
                if (!actual.isAir() && !actual.canBeReplaced()) {
                    rollbackConflicts.add(pos);
                    processed++;
                    continue;
                }
                boolean restored = level.setBlock(pos, original, 3);
                // The write is checked by reading the state back; a mismatch is recorded as a
                // conflict and not retried.
                if (!restored || !BlueprintStateMatcher.matches(original, level.getBlockState(pos))) {
                    rollbackConflicts.add(pos);
                }
                processed++;
            }

            // Returning true with FAILED makes tickAll remove the task and call refundIfFailed.
            if (rollbackRestoreIndex >= rollbackRestorePositions.size()) {
                phase = TaskPhase.FAILED;
                builder.clearCurrentTask();
                if (rollbackConflicts.isEmpty()) {
                    notifyPlayer("§eDas ursprüngliche Gebäude wurde vollständig wiederhergestellt.");
                } else {
                    notifyPlayer("§cRollback unvollständig an "
                        + rollbackConflicts.size() + " Position(en); siehe Server-Log.");
                    LOGGER.error("Builder rollback for {} left conflicts at {}",
                        buildingType, rollbackConflicts);
                }
                return true;
            }
            return false;
        }

        private List<BlockPos> calculateBlocksToRemove() {
            return upgradePlan == null ? List.of() : upgradePlan.deletePositions();
        }

        // Refunds the paid cost once if the task failed.
        private void refundIfFailed() {
            // Only a FAILED task that has not refunded yet and has a positive cost is refunded.
            if (phase != TaskPhase.FAILED || paymentRefunded || paidCost <= 0L) {
                return;
            }
            paymentRefunded = true;
            var server = level.getServer();
            ServerPlayer player = server == null
                ? null : server.getPlayerList().getPlayer(playerUUID);
            // An online player is refunded through BuildingPayment and sent a balance update. An
            // offline player is credited directly only when emeralds are not the currency;
            // otherwise only an error is logged.
            if (player != null) {
                BuildingPayment.refund(player, paidCost);
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                player.sendSystemMessage(Component.literal(
                    "§eDie Upgrade-Kosten wurden wegen des fehlgeschlagenen Builder-Auftrags erstattet."));
            } else if (!BuildingCostConfig.useEmeralds()) {
                OnlineSafeCurrencyV39.addBalance(
                    playerUUID, paidCost, "BUILDER_UPGRADE_FAILURE_REFUND");
            } else {
                LOGGER.error("Could not refund {} emeralds to offline player {}",
                    paidCost, playerUUID);
            }
        }

        private void notifyPlayer(String message) {
            // Messages are dropped when the owner is offline or no server is available.
            if (level.getServer() != null && level.getServer().getPlayerList() != null) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerUUID);
                if (player != null) {
                    player.sendSystemMessage(Component.literal(message));
                }
            }
        }
    }
}
