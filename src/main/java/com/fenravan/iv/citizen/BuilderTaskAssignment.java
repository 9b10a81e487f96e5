/*
 * Drives one citizen's request that a builder construct a structure for a player, as a small state
 * machine advanced by start(), repeated tick() calls and processPlayerResponse(). start() picks
 * the nearest living builder within 128 blocks whose chunk has the same owner as the citizen's
 * chunk, then sets the citizen following it. Each tick re-issues that follow until the two are
 * close. On arrival a BuildProject is built from the registered blueprint and queued on the
 * builder's hut, and the player is asked in chat whether the citizen should help. Every path ends
 * in COMPLETED or FAILED, which tick() and isComplete() both treat as done.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a citizen handing a structure build task to a nearby builder.
 * Handles builder search, communication, citizen dialogue, and material gathering assistance.
 */
public class BuilderTaskAssignment {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuilderTaskAssignment.class);

    private final CitizenEntity citizen;
    private final ServerLevel level;
    private final ServerPlayer player;
    private final String structureType;
    private final BlockPos buildLocation;

    /**
     * Null until start() finds a builder; the later states rely on it being set.
     */
    private BuilderEntity assignedBuilder;
    /**
     * Drives the tick() dispatch and gates processPlayerResponse; only COMPLETED and FAILED are
     * terminal.
     */
    private AssignmentState state;
    /**
     * Changed only by processPlayerResponse, so it stays false unless the player answers yes.
     */
    private boolean citizenWillHelp;

    // Assignment lifecycle states
    public enum AssignmentState {
        FINDING_BUILDER,
        NAVIGATING_TO_BUILDER,
        TALKING_TO_BUILDER,
        ASKING_PLAYER_FOR_HELP,
        WAITING_FOR_PLAYER_RESPONSE,
        ASSISTING_BUILDER,
        COMPLETED,
        FAILED
    }

    /**
     * No search happens here; the caller must invoke start() before ticking, or tick() keeps
     * returning false in FINDING_BUILDER.
     */
    public BuilderTaskAssignment(CitizenEntity citizen, ServerLevel level, ServerPlayer player,
                                  String structureType, BlockPos buildLocation) {
        this.citizen = citizen;
        this.level = level;
        this.player = player;
        this.structureType = structureType;
        this.buildLocation = buildLocation;
        this.state = AssignmentState.FINDING_BUILDER;
        this.citizenWillHelp = false;
    }

    /**
     * Start the task assignment process.
     */
    public void start() {
        LOGGER.info("Starting builder task assignment for structure: {}", structureType);

        // Step 1: Find nearest builder in the same city
        BuilderEntity builder = findNearestBuilderInCity();
        // With no builder the assignment fails at once, so the next tick() returns true without
        // ever entering the navigation state.
        if (builder == null) {
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.no_builder");
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.ensure_builder_nearby");
            state = AssignmentState.FAILED;
            return;
        }

        this.assignedBuilder = builder;
        // The builder's name Component is passed as a translation argument, so the client renders
        // it inside the localized sentence.
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.builder_found", builder.getName());
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.going_to_builder");
        // The state is set before navigation starts so that a failed moveToEntity call inside
        // navigateToBuilder can overwrite it with FAILED.
        state = AssignmentState.NAVIGATING_TO_BUILDER;

        // Step 2: Initiate navigation to builder using the command router
        navigateToBuilder();
    }

    /**
     * Find the nearest builder in the same city (same chunk ownership).
     * @return The nearest builder entity, or null if none found
     */
    private BuilderEntity findNearestBuilderInCity() {
        BlockPos citizenPos = citizen.blockPosition();
        ChunkPos citizenChunk = new ChunkPos(citizenPos);

        // The chunk owner's UUID stands for the city; a citizen standing in an unowned chunk has
        // no city, so no builder can match.
        UUID chunkOwner = ChunkOwnership.getChunkOwner(citizenChunk);
        if (chunkOwner == null) {
            LOGGER.warn("Citizen is not in an owned chunk!");
            return null;
        }

        // Search for builders in the same city
        // Use a reasonable search radius (e.g., 128 blocks)
        List<BuilderEntity> allBuilders = new ArrayList<>();
        for (BuilderEntity builder : WorkerRegistry.getInstance().getWorkersByType(level, BuilderEntity.class)) {
            // distanceToSqr is squared, so comparing against 128 * 128 = 16384 keeps builders
            // within 128 blocks; for example a builder 100 blocks away gives 10000 and passes.
            if (builder.isAlive() && builder.distanceToSqr(citizen) <= (128 * 128)) {
                allBuilders.add(builder);
            }
        }

        if (allBuilders.isEmpty()) {
            LOGGER.warn("No builders found in range!");
            return null;
        }

        BuilderEntity nearestBuilder = null;
        double nearestDistance = Double.MAX_VALUE;

        for (BuilderEntity builder : allBuilders) {
            BlockPos builderPos = builder.blockPosition();
            ChunkPos builderChunk = new ChunkPos(builderPos);
            // An unowned builder chunk yields null here, and chunkOwner.equals(null) is false, so
            // such builders are skipped rather than crashing.
            UUID builderChunkOwner = ChunkOwnership.getChunkOwner(builderChunk);

            // Check if builder is in the same city (same chunk owner)
            if (chunkOwner.equals(builderChunkOwner)) {
                // This ranks by block-grid squared distance, while the range filter above used
                // exact entity positions, so ties and near-ties can differ slightly between the
                // two.
                double distance = citizenPos.distSqr(builderPos);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearestBuilder = builder;
                }
            }
        }

        if (nearestBuilder != null) {
            // The stored distance is squared, so it is square-rooted to log the distance in
            // blocks.
            LOGGER.info("Found nearest builder in city: {} at distance {}",
                    nearestBuilder.getName().getString(), Math.sqrt(nearestDistance));
        } else {
            LOGGER.warn("No builders found in the same city!");
        }

        return nearestBuilder;
    }

    /**
     * Navigate to the assigned builder using the actual command router.
     */
    private void navigateToBuilder() {
        // Guards direct calls; start() only reaches here after setting assignedBuilder.
        if (assignedBuilder == null) {
            state = AssignmentState.FAILED;
            return;
        }

        // Use the actual navigation command router to move to the builder
        boolean success = NavigationCommandRouter.moveToEntity(
                citizen, assignedBuilder, 1.0);

        // Only the start of the follow is checked here; arrival is detected later by
        // tickNavigating.
        if (success) {
            LOGGER.info("Citizen following moving builder {}", assignedBuilder.getUUID());
        } else {
            LOGGER.warn("Failed to start navigation to builder {}", assignedBuilder.getUUID());
            state = AssignmentState.FAILED;
        }
    }

    /**
     * Tick method called periodically to update assignment state.
     * @return true if assignment is complete (success or failure)
     */
    public boolean tick() {
        // Each handler may change state and returns true only when the assignment is finished, so
        // callers can drop it once tick() returns true.
        switch (state) {
            case FINDING_BUILDER:
                return false; // Waiting for builder search

            case NAVIGATING_TO_BUILDER:
                return tickNavigating();

            case TALKING_TO_BUILDER:
                return tickTalking();

            case ASKING_PLAYER_FOR_HELP:
                return tickAskingForHelp();

            case WAITING_FOR_PLAYER_RESPONSE:
                return false; // Waiting for player input

            case ASSISTING_BUILDER:
                return tickAssisting();

            case COMPLETED:
                return true;

            case FAILED:
                return true;

            default:
                return false;
        }
    }

    private boolean tickNavigating() {
        // A builder that died or was removed while being followed ends the assignment with a
        // message to the player.
        if (assignedBuilder == null || !assignedBuilder.isAlive()) {
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.builder_unavailable");
            state = AssignmentState.FAILED;
            return true;
        }

        BlockPos builderPos = assignedBuilder.blockPosition();
        BlockPos citizenPos = citizen.blockPosition();

        // Check if we're close enough to the builder
        if (citizenPos.closerThan(builderPos, 3.0)) {
            LOGGER.info("Citizen arrived at builder");
            state = AssignmentState.TALKING_TO_BUILDER;
            // Navigation is stopped on arrival so the citizen does not keep pathing onto the
            // builder while the talk step runs.
            NavigationCommandRouter.stop(citizen);
            return false;
        }

        // Keep following the moving builder until in range.
        if (!NavigationCommandRouter.moveToEntity(citizen, assignedBuilder, 1.0)) {
            LOGGER.warn("Lost route to moving builder {}", assignedBuilder.getUUID());
            state = AssignmentState.FAILED;
            NavigationCommandRouter.stop(citizen);
            return true;
        }

        return false;
    }

    private boolean tickTalking() {
        // The greeting, offer and assignment all happen in this single tick, because the state
        // always leaves TALKING_TO_BUILDER before returning.
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.offer_greeting", assignedBuilder.getName());

        // Step 1: Inform builder about the project
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.offer_project", assignedBuilder.getName(), blueprintNameComponent(structureType));

        // Step 2: Attempt to assign the task to the builder
        boolean assigned = assignBuildTaskToBuilder();

        if (assigned) {
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.accepted", assignedBuilder.getName());
            state = AssignmentState.ASKING_PLAYER_FOR_HELP;
        } else {
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.declined", assignedBuilder.getName());
            state = AssignmentState.FAILED;
        }

        // Returns false even when the builder declined; the FAILED state set above makes the
        // following tick() return true.
        return false;
    }

    /**
     * Assign the build task to the builder via BuildersHut system.
     * Creates a task in the builder's work queue.
     * @return true if task was successfully assigned
     */
    private boolean assignBuildTaskToBuilder() {
        LOGGER.info("Assigning build task to builder: structure={}, location={}", structureType, buildLocation);

        // A non-null result from the project path is returned directly as the assignment outcome.
        Boolean projectAssigned = tryAssignBuildProjectToBuilder();
        if (projectAssigned != null) {
            return projectAssigned;
        }

        try {
            if (assignedBuilder != null && assignedBuilder.level() instanceof ServerLevel builderServerLevel) {
                sendCitizenMessage("message.intelligentvillagers.builder_assignment.starting_project", assignedBuilder.getName(), blueprintNameComponent(structureType));
                LOGGER.info("Build task assigned successfully to builder at {}", buildLocation);
                return true;
            }

            return true; // Allow assignment to proceed

        } catch (Exception e) {
            LOGGER.warn("Failed to assign build task: {}", e.getMessage());
            return false;
        }
    }

    private Boolean tryAssignBuildProjectToBuilder() {
        try {
            // The pattern variable serverLevel is captured by the completion callback below, so it
            // must be the builder's own server level.
            if (assignedBuilder == null || !(assignedBuilder.level() instanceof ServerLevel serverLevel)) {
                return false;
            }

            // Blueprint ids are normalized first so the registry lookup, selectability check and
            // creation all use the same key.
            String blueprintId = BlueprintRegistry.normalizeId(structureType);
            BlueprintRegistry.BlueprintDefinition definition = BlueprintRegistry.get(blueprintId);
            // Blueprints that are unknown, or registered but not marked builder-selectable, are
            // refused here and reported as a declined offer.
            if (definition == null || !BlueprintRegistry.isBuilderSelectable(blueprintId)) {
                LOGGER.warn("Blueprint '{}' is not permitted in the citizen/builder assignment scope", structureType);
                return false;
            }

            BuildBlueprint blueprint = BlueprintRegistry.create(blueprintId, buildLocation);
            // A blueprint with zero or fewer blocks is treated like an unknown one, since there
            // would be nothing to build.
            if (blueprint == null || blueprint.getTotalBlocks() <= 0) {
                LOGGER.warn("Unknown or empty blueprint '{}' for builder assignment", structureType);
                return false;
            }

            // Prefers the hut the builder is already bound to, falling back to a search around the
            // build site.
            BuildersHutBlockEntity hut = findAssignedOrNearestBuildersHut();
            if (hut == null) {
                LOGGER.warn("No BuildersHut found for builder task assignment at {}", buildLocation);
                return false;
            }

            // The execution-ordered block list is copied into a new ArrayList before being handed
            // to the project.
            List<BuildBlockEntry> blocks = new ArrayList<>(blueprint.getBlocksInExecutionOrder());
            // The display name is localized using the requesting player's chosen language code,
            // and the player's UUID and name are recorded on the project.
            BuildProject project = new BuildProject(
                BlueprintRegistry.localizedDisplayName(blueprintId, PlayerLanguageManager.getLanguageCode(player.getUUID())),
                blueprint.getAnchor(),
                    blocks,
                    blueprintId,
                    1,
                    player.getUUID(),
                    player.getName().getString());
            // On completion the hooks and hut.setChanged are handed to the server executor, so
            // they run on the server thread; if the level has no server, nothing runs.
            project.setOnComplete(() -> {
                if (serverLevel.getServer() != null) {
                    serverLevel.getServer().execute(() -> {
                        project.runCompletionHooks(serverLevel);
                        hut.setChanged();
                    });
                }
            });

            // Both sides of the link are written: the hut gets the project and the builder UUID,
            // the builder gets the hut position and project id, and the project records the
            // builder.
            hut.addProject(project);
            hut.assignBuilderUUID(assignedBuilder.getUUID());
            assignedBuilder.setHutPos(hut.getBlockPos());
            assignedBuilder.setCurrentProjectId(project.getProjectId());
            project.assignBuilder(assignedBuilder.getUUID());

            sendCitizenMessage("message.intelligentvillagers.builder_assignment.starting_project", assignedBuilder.getName(), blueprintNameComponent(blueprintId));
            LOGGER.info("Build project {} assigned to builder {} via hut {} ({} blocks)",
                    project.getProjectId(), assignedBuilder.getUUID(), hut.getBlockPos(), project.getTotalBlockCount());
            return true;
        } catch (Exception e) {
            LOGGER.warn("Failed to create builder project: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Runs for exactly one tick: it asks the question and moves to waiting, where tick() does
     * nothing until processPlayerResponse is called.
     */
    private boolean tickAskingForHelp() {
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.ask_help");
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.answer_yes_no");
        state = AssignmentState.WAITING_FOR_PLAYER_RESPONSE;
        return false;
    }

    /**
     * Process player's response to the help question.
     * Parses structured yes/no tokens from player's chat response.
     */
    public void processPlayerResponse(String message) {
        // Replies arriving in any other state are ignored, so stray chat before or after the
        // question has no effect.
        if (state != AssignmentState.WAITING_FOR_PLAYER_RESPONSE) {
            return;
        }

        if (RentalCitizenDialogueParser.isYes(message)) {
            citizenWillHelp = true;
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.help_yes");
            state = AssignmentState.ASSISTING_BUILDER;
            // startAssistingBuilder may switch the state to COMPLETED itself; if it leaves
            // ASSISTING_BUILDER, the next tick runs tickAssisting.
            startAssistingBuilder();
        } else if (RentalCitizenDialogueParser.isNo(message)) {
            citizenWillHelp = false;
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.help_no");
            state = AssignmentState.COMPLETED;
        } else {
            // Ambiguous response - ask again for a clear yes or no
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.reply_yes_no");
        }
    }

    /**
     * Citizen begins assisting the builder with material gathering.
     * Locates a nearby BuildersHut and reports the builder's current task.
     */
    private void startAssistingBuilder() {
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.fetching_materials");

        // This search is centred on the citizen with radius 64, unlike the project search, which
        // uses the build location and radius 96.
        BlockPos buildersHutPos = findNearestBuildersHut();
        if (buildersHutPos == null) {
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.no_builders_hut");
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.cannot_help_without_materials");
            state = AssignmentState.COMPLETED;
            return;
        }

        sendCitizenMessage("message.intelligentvillagers.builder_assignment.hut_found", buildersHutPos.toShortString());
        LOGGER.info("Citizen starting to assist builder - BuildersHut at {}", buildersHutPos);

        try {
            // Query the actual builder task from the assigned builder
            if (!assignedBuilder.hasActiveTask()) {
                sendCitizenMessage("message.intelligentvillagers.builder_assignment.no_active_task");
                state = AssignmentState.COMPLETED;
                LOGGER.debug("Citizen {} found no active task for builder {}", citizen.getName().getString(), assignedBuilder.getName().getString());
                return;
            }

            // Get real task information from builder
            BlockPos targetBlock = assignedBuilder.getTargetBlock();
            float progress = assignedBuilder.getTaskProgress();

            sendCitizenMessage("message.intelligentvillagers.builder_assignment.help_gather");
            if (targetBlock != null) {
                sendCitizenMessage("message.intelligentvillagers.builder_assignment.target_block", targetBlock.getX(), targetBlock.getY(), targetBlock.getZ());
                // Locale.ROOT keeps a dot as the decimal separator whatever the server locale; for
                // example a progress of 42.357 prints as "42.4".
                sendCitizenMessage("message.intelligentvillagers.builder_assignment.progress", String.format(Locale.ROOT, "%.1f", progress));
            }

            LOGGER.info("[BuilderAssist] Citizen {} assisting builder {} in construction",
                citizen.getName().getString(), assignedBuilder.getName().getString());
            if (targetBlock != null) {
                LOGGER.info("[BuilderAssist] ├─ Target Block: {} (Progress: {}%)", targetBlock,
                        String.format(Locale.ROOT, "%.1f", progress));
            }

            state = AssignmentState.ASSISTING_BUILDER;
            LOGGER.info("[BuilderAssist] └─ Citizen ready to assist with material gathering");

        } catch (Exception e) {
            LOGGER.warn("[BuilderAssist] Error starting citizen assistance: {}", e.getMessage());
            sendCitizenMessage("message.intelligentvillagers.builder_assignment.cooperation_error");
            state = AssignmentState.COMPLETED;
        }
    }

    private BuildersHutBlockEntity findAssignedOrNearestBuildersHut() {
        if (assignedBuilder != null && assignedBuilder.getHut() != null) {
            // The builder's stored hut position is verified by loading the block entity there; if
            // it is not a BuildersHutBlockEntity, the radius search is used instead.
            BlockEntity be = level.getBlockEntity(assignedBuilder.getHut());
            if (be instanceof BuildersHutBlockEntity hut) {
                return hut;
            }
        }

        return findNearestBuildersHutEntity(buildLocation, 96);
    }

    private BuildersHutBlockEntity findNearestBuildersHutEntity(BlockPos center, int radius) {
        BuildersHutBlockEntity nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // The vertical window is the centre's Y plus or minus 32, clamped to the level;
        // getMaxBuildHeight is exclusive, hence the minus 1.
        int minY = Math.max(level.getMinBuildHeight(), center.getY() - 32);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, center.getY() + 32);

        // The offsets turn the clamped absolute Y bounds back into relative ones; with radius 96
        // this visits 193 × 193 columns by up to 65 layers, and every position is looked up.
        for (BlockPos checkPos : BlockPos.betweenClosed(center.offset(-radius, minY - center.getY(), -radius),
                center.offset(radius, maxY - center.getY(), radius))) {
            BlockEntity be = level.getBlockEntity(checkPos);
            if (be instanceof BuildersHutBlockEntity hut) {
                // Distance is measured from the search centre, and the strict < keeps the first
                // hut visited when two are equally far away.
                double dist = checkPos.distSqr(center);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = hut;
                }
            }
        }

        return nearest;
    }

    /**
     * Find the nearest BuildersHut in the area.
     * Searches for BuildersHutBlockEntity instances for material dropoff.
     */
    private BlockPos findNearestBuildersHut() {
        BuildersHutBlockEntity hut =
            findNearestBuildersHutEntity(citizen.blockPosition(), 64);
        return hut != null ? hut.getBlockPos() : null;
    }

    /**
     * Acknowledges the help and finishes; it returns false here, and the next tick() returns true
     * from the COMPLETED case.
     */
    private boolean tickAssisting() {
        sendCitizenMessage("message.intelligentvillagers.builder_assignment.helping");

        // Complete after acknowledging assistance
        state = AssignmentState.COMPLETED;
        return false;
    }

    /**
     * Send a message to the player from the citizen.
     * Format: [CitizenName] message
     */
    private void sendCitizenMessage(String translationKey, Object... args) {
        // The §e and §r formatting codes colour the bracketed citizen name yellow and then reset
        // the style before the translated text.
        player.sendSystemMessage(
                Component.literal("§e[" + citizen.getCitizenName() + "]§r ")
                        .append(Component.translatable(translationKey, args))
        );
    }

    private static Component blueprintNameComponent(String blueprintId) {
        String key = BlueprintRegistry.displayNameTranslationKey(blueprintId);
        // Falls back to the raw blueprint id as literal text when no translation key exists, and
        // to an empty string when the id is null.
        return key != null ? Component.translatable(key) : Component.literal(blueprintId == null ? "" : blueprintId);
    }

    public AssignmentState getState() {
        return state;
    }

    public boolean isComplete() {
        // Matches exactly the two states for which tick() returns true.
        return state == AssignmentState.COMPLETED || state == AssignmentState.FAILED;
    }

    public boolean willCitizenHelp() {
        return citizenWillHelp;
    }
}
