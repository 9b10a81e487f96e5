package com.fenravan.iv.citizen;

import com.fenravan.iv.citizen.blueprint.BlueprintBuildSession;
import com.fenravan.iv.citizen.blueprint.BlueprintMaterialPalette;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BuildPlanner;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.event.ChestConfirmationHandler;
import com.fenravan.iv.event.RentalCitizenChatHandler;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PirateEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles detection and processing of build commands from chat messages
 */
public class BuildCommandHandler {

    private static final Logger LOGGER =
        LoggerFactory.getLogger(BuildCommandHandler.class);

    // Singleton instance
    private static BuildCommandHandler instance;

    // Active build sessions per citizen
    private final Map<Integer, BlueprintBuildSession> activeSessions = new ConcurrentHashMap<>();

    // Task-based assignment system
    private final Map<Integer, BuilderTaskAssignment> activeAssignments = new ConcurrentHashMap<>();

    // Active resource gathering systems per player
    private final Map<UUID, ResourceGatheringSystem> activeGatheringSystems = new ConcurrentHashMap<>();

    // Pattern to detect build commands in chat
    private static final Pattern BUILD_COMMAND_PATTERN = Pattern.compile(
        "(?i)\\b(build|baue|bau|bauen|konstruiere|konstruieren|errichte|errichten|erstelle|erstellen|erschaffe|erschaffen)\\b"
    );

    // Pattern to detect predefined structure names
    private static final Pattern STRUCTURE_PATTERN = Pattern.compile(
        "(?i)\\b(townhall|town.?hall|rathaus|home|heim|haus|barracks?|kaserne|farm|bauernhof|ranch|rancherfarm|warehouse|lager|lagerhaus|buildershut|builders?.?hut|bauhütte|bauh[uü]tte|mine|bergwerk)\\b"
    );

    // Extended structure pattern with folder-name variations
    private static final Pattern EXTENDED_STRUCTURE_PATTERN = Pattern.compile(
        "(?i)\\b(townhall|town.?hall|town_hall|rathaus|home|heim|haus|barracks?|kaserne|" +
        "farm|bauernhof|ranch|rancher.?farm|warehouse|lager|lagerhaus|" +
        "buildershut|builders?.?hut|builder.?hut|bauhutte|bauhuette|" +
        "mine|miene|bergwerk|lumberjack.?hut|holzfaeller.?huette|" +
        "sawmill|saegewerk|sagewerk|windmill|windmuehle|well|brunnen|" +
        "solar.?array|marketplace|marktplatz|tax.?office|finanzamt|" +
        "stock.?exchange|boerse|hero.?hall|heldenhalle|hero.?mansion|heldenvilla)\\b"
    );

    // Gather/Collect command pattern
    private static final Pattern GATHER_COMMAND_PATTERN = Pattern.compile(
        "(?i)\\b(sammle|sammel|sammeln|gather|collect|hole|hol|holen|get)\\b"
    );

    // Go/Walk to location pattern
    private static final Pattern GOTO_COMMAND_PATTERN = Pattern.compile(
        "(?i)\\b(gehe?|geh|go|walk|lauf|laufe)\\b.*\\b(zu|to|bis)\\b"
    );

    private BuildCommandHandler() {}

    /**
     * Lazy creation without synchronization; concurrent first calls from two threads could each
     * build an instance, so this relies on being first reached from one thread.
     */
    public static BuildCommandHandler getInstance() {
        if (instance == null) {
            instance = new BuildCommandHandler();
        }
        return instance;
    }

    /**
     * Checks if a message contains a build command
     * Returns the structure name/blueprint ID if found, null otherwise
     */
    public String extractBuildCommand(String message) {
        LOGGER.debug("=== BUILD COMMAND CHECK ===");
        LOGGER.debug("Checking message: '{}'", message);

        // The deterministic blueprint parser runs before any keyword check, so a message it
        // recognises returns its ID even without a build verb.
        String predefined = RentalCitizenBuildCommandParser.parseBlueprintId(message);
        if (predefined != null) {
            LOGGER.debug("Deterministic multilingual blueprint command detected: {}", predefined);
            return predefined;
        }

        String normalized = RentalCitizenBuildCommandParser.normalize(message);
        boolean foundBuildCommand = RentalCitizenBuildCommandParser.hasBuildIntent(normalized);
        LOGGER.debug("Build command found: {}", foundBuildCommand);

        if (foundBuildCommand) {
            LOGGER.debug("✓ BUILD COMMAND DETECTED: '{}'", message);

            // Try to extract predefined structure name
            String structureName = extractPredefinedStructure(message);
            if (structureName != null) {
                LOGGER.debug("✓ PREDEFINED STRUCTURE DETECTED: '{}'", structureName);
                return structureName;
            }

            // If no predefined structure found, return "structure" as fallback
            return "structure";
        }

        LOGGER.debug("✗ NOT a build command - will use Ollama chat");
        return null;
    }

    /**
     * Extracts predefined structure name from message
     */
    public String extractPredefinedStructure(String message) {
        return BlueprintRegistry.findMentionedInText(message);
    }

    /**
     * Handles a detected build command
     */
    public boolean handleBuildCommand(ServerPlayer player, PathfinderMob citizen, String message) {
        // FIRST: Check for gather command (simple, single-step task)
        if (handleGatherCommand(player, citizen, message)) {
            return true;
        }

        // SECOND: Check for goto/navigation command
        if (handleGotoCommand(player, citizen, message)) {
            return true;
        }

        // THIRD: Check for build command (multi-step, complex task)
        String blueprintName = extractBuildCommand(message);
        // A plain yes or no still answers the question of an assignment waiting for it.
        BuilderTaskAssignment existingAssignment = activeAssignments.get(citizen.getId());
        if (blueprintName == null && (existingAssignment == null
                || existingAssignment.getState() != BuilderTaskAssignment.AssignmentState.WAITING_FOR_PLAYER_RESPONSE)) {
            return false;
        }

        LOGGER.info("Handling build command for citizen {}", citizen.getId());

        // Check if this is a session message (response to citizen's question)
        BlueprintBuildSession existingSession = activeSessions.get(citizen.getId());
        if (existingSession != null) {
            existingSession.processPlayerMessage(message);
            return true;
        }

        // Check if citizen has an active task assignment
        // A finished assignment that has not been ticked out yet is ignored here, so a new request
        // can replace it.
        if (existingAssignment != null && !existingAssignment.isComplete()) {
            // Citizen has an active assignment, send message to it
            existingAssignment.processPlayerResponse(message);
            return true;
        }

        // Check for predefined structures (uses task system)
        String predefinedStructure = extractPredefinedStructure(message);
        // If the citizen is none of the three entity types, control falls through to a generic
        // design session with the same blueprint name.
        if (predefinedStructure != null) {
            if (citizen instanceof CitizenEntity citizenEntity) {
                LOGGER.info("Predefined structure detected: {} for citizen", predefinedStructure);

                // Start builder task assignment system
                startBuilderTaskAssignment(player, citizenEntity, predefinedStructure);
                return true;
            } else if (citizen instanceof RentalCitizenEntity rentalCitizen) {
                LOGGER.info("Predefined structure detected: {} for rental citizen", predefinedStructure);
                startRentalCitizenBuild(player, rentalCitizen, predefinedStructure);
                return true;
            } else if (citizen instanceof PirateEntity pirateEntity) {
                LOGGER.info("Predefined structure detected: {} for pirate {}", predefinedStructure, pirateEntity.getPirateName());
                startPirateBuildAssignment(player, pirateEntity, predefinedStructure);
                return true;
            }
        }

        // Otherwise start new build session (ask for design)
        startBuildSession(player, citizen, blueprintName);
        return true;
    }

    /**
     * Starts a new builder task assignment for regular CitizenEntity
     */
    private void startBuilderTaskAssignment(ServerPlayer player, CitizenEntity citizen, String structureType) {
        ServerLevel level = (ServerLevel) citizen.level();
        BlockPos buildLocation = citizen.blockPosition(); // Build at citizen location

        LOGGER.info("=== STARTING BUILDER TASK ASSIGNMENT ===");
        LOGGER.info("Citizen: {}", citizen.getCitizenName());
        LOGGER.info("Structure: {}", structureType);
        LOGGER.info("Location: {}", buildLocation);

        // Create assignment
        BuilderTaskAssignment assignment = new BuilderTaskAssignment(
            citizen,
            level,
            player,
            structureType,
            buildLocation
        );

        // Store assignment
        activeAssignments.put(citizen.getId(), assignment);

        // Start assignment
        assignment.start();

        LOGGER.info("✓ Builder task assignment started");
    }

    /**
     * Starts a rental citizen build (player-hired builder)
     */
    private void startRentalCitizenBuild(ServerPlayer player, RentalCitizenEntity citizen, String structureType) {
        // Runs only server-side; on a client level the request is silently dropped although the
        // caller still reports it handled.
        if (!(citizen.level() instanceof ServerLevel level)) return;

        // Build at player's location
        BlockPos buildLocation = player.blockPosition().immutable();

        // Get or create build manager
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.getOrCreate(citizen, level);

        // Start build
        manager.initiateBuilding(player, buildLocation, structureType, BlueprintMaterialPalette.DEFAULT);

        // Start chat session for status updates
        RentalCitizenChatHandler.startChatSession(player.getUUID(), citizen);
    }

    /**
     * Starts a pirate build assignment
     * Pirates are set to TRANSPORT job mode
     *
     * @param player The player who requested the build
     * @param pirate The pirate that will build
     * @param structureType The structure to build
     */
    private void startPirateBuildAssignment(ServerPlayer player, PirateEntity pirate, String structureType) {
        // Unlike the rental path, this cast assumes a server level and throws ClassCastException
        // otherwise.
        ServerLevel level = (ServerLevel) pirate.level();
        BlockPos buildLocation = pirate.blockPosition(); // Build at pirate location

        LOGGER.info("=== STARTING PIRATE BUILD ASSIGNMENT ===");
        LOGGER.info("Pirate: {} (Job will be set to TRANSPORT)", pirate.getPirateName());
        LOGGER.info("Structure: {}", structureType);
        LOGGER.info("Location: {}", buildLocation);

        // STEP 1: Set pirate job to TRANSPORT
        pirate.setPirateJob("TRANSPORT");

        // STEP 2: Get the build planner
        BuildPlanner buildPlanner = pirate.getBuildPlanner();

        if (buildPlanner != null) {
            // Send confirmation message
            player.sendSystemMessage(Component.literal("§a✓ Pirat " + pirate.getPirateName() + " wird dir beim Bau helfen!"));

            LOGGER.info("✓ Pirate build assignment configured - job set to TRANSPORT");
        } else {
            LOGGER.warn("Could not get BuildPlanner for pirate {}", pirate.getPirateName());
            player.sendSystemMessage(Component.literal("§c✗ Pirate konnte nicht konfiguriert werden"));
        }
    }

    /**
     * Starts a new build session and asks the citizen how they want to design it
     */
    private void startBuildSession(ServerPlayer player, PathfinderMob citizen, String blueprintName) {
        ServerLevel level = (ServerLevel) citizen.level();

        LOGGER.info("=== STARTING BUILD SESSION ===");
        LOGGER.info("Citizen ID: {}", citizen.getId());
        LOGGER.info("Blueprint Name: {}", blueprintName);

        BlueprintBuildSession session = new BlueprintBuildSession(citizen, player, level, blueprintName);
        activeSessions.put(citizen.getId(), session);

        LOGGER.info("✓ Session gespeichert für Citizen ID: {}", citizen.getId());
        LOGGER.info("Active Sessions Count: {}", activeSessions.size());

        // Start the session by asking the citizen how they want to design it
        session.startSession(null); // null = citizen asks

        // Send initial message to player
        String citizenName = "Citizen";
        if (citizen instanceof CitizenEntity citizenEntity) {
            String name = citizenEntity.getCitizenName();
            if (name != null && !name.isEmpty()) {
                citizenName = name;
            }
        }

        String designStartMsg = UITranslationHelper.getScreenText("build.command.citizen_design_start");
        // The translated text must hold exactly one %s (or compatible) placeholder for the name; a
        // mismatched format throws at this call.
        designStartMsg = String.format(designStartMsg, citizenName);
        player.sendSystemMessage(Component.literal("§a" + designStartMsg));
    }

    /**
     * Handles townhall/Rathaus build command
     */
    private boolean handleTownhallCommand(ServerPlayer player, PathfinderMob citizen) {
        LOGGER.info("Handling townhall build command");

        if (citizen instanceof RentalCitizenEntity rentalCitizen) {
            // Build the town hall at the player's position
            CreateCityManager.buildTownHallAtPlayerPosition(player, rentalCitizen);
        } else {
            String errorMsg = UITranslationHelper.getScreenText("build.command.only_rental");
            player.sendSystemMessage(Component.literal("§c" + errorMsg));
        }

        return true;
    }

    /**
     * Checks if a chunk is owned by the player
     */
    private boolean isChunkOwned(ServerPlayer player, BlockPos pos) {
        ChunkPos chunkPos = new ChunkPos(pos);
        UUID owner = ChunkOwnership.getChunkOwner(chunkPos);
        // Unowned chunks (null owner) count as not owned.
        return owner != null && owner.equals(player.getUUID());
    }

    /**
     * Processes a message in an active build session
     * Returns true if the message was part of a session, false otherwise
     */
    public boolean processSessionMessage(PathfinderMob citizen, ServerPlayer player, String message) {
        LOGGER.info("=== SESSION MESSAGE CHECK ===");
        LOGGER.info("Citizen ID: {}", citizen.getId());
        LOGGER.info("Message: '{}'", message);

        BlueprintBuildSession session = activeSessions.get(citizen.getId());
        LOGGER.info("Session found: {}", session != null);

        if (session == null) {
            LOGGER.info("✗ No active session for this citizen");
            return false;
        }

        LOGGER.info("✓ Processing message in active session");
        session.processPlayerMessage(message);
        return true;
    }

    /**
     * Gets the active build session for a citizen
     */
    public BlueprintBuildSession getSession(int citizenId) {
        return activeSessions.get(citizenId);
    }

    /**
     * Removes a session (called when build completes or fails)
     */
    public void removeSession(int citizenId) {
        activeSessions.remove(citizenId);
    }

    /**
     * Checks if a citizen has an active session
     */
    public boolean hasActiveSession(int citizenId) {
        return activeSessions.containsKey(citizenId);
    }

    /**
     * Ticks all active sessions (called each server tick)
     */
    public void tickSessions() {
        // Keys are collected first and removed after the loop so the map is not changed while
        // being iterated.
        List<Integer> toRemove = new ArrayList<>();

        for (Map.Entry<Integer, BlueprintBuildSession> entry : activeSessions.entrySet()) {
            BlueprintBuildSession session = entry.getValue();
            session.tick();

            // Remove completed or cancelled sessions
            if (session.getState() == BlueprintBuildSession.SessionState.COMPLETE ||
                session.getState() == BlueprintBuildSession.SessionState.CANCELLED) {
                toRemove.add(entry.getKey());
            }
        }

        for (Integer citizenId : toRemove) {
            activeSessions.remove(citizenId);
            LOGGER.info("Removed completed/cancelled session for citizen {}", citizenId);
        }
    }

    /**
     * Gets the builder task assignment for a citizen
     */
    public BuilderTaskAssignment getAssignment(int citizenId) {
        return activeAssignments.get(citizenId);
    }

    /**
     * Removes a builder task assignment
     */
    public void removeAssignment(int citizenId) {
        activeAssignments.remove(citizenId);
        LOGGER.info("Assignment removed for citizen {}", citizenId);
    }

    /**
     * Checks if a citizen has an active task assignment
     */
    public boolean hasActiveAssignment(int citizenId) {
        return activeAssignments.containsKey(citizenId);
    }

    /**
     * Ticks all active task assignments (called each server tick)
     */
    public void tickAssignments() {
        List<Integer> toRemove = new ArrayList<>();

        for (Map.Entry<Integer, BuilderTaskAssignment> entry : activeAssignments.entrySet()) {
            BuilderTaskAssignment assignment = entry.getValue();
            // tick() both advances the assignment and reports completion; a true result drops it
            // after this pass.
            boolean complete = assignment.tick();

            // Remove completed assignments
            if (complete) {
                LOGGER.info("Assignment completed for citizen {}", entry.getKey());
                toRemove.add(entry.getKey());
            }
        }

        for (Integer citizenId : toRemove) {
            activeAssignments.remove(citizenId);
        }
    }

    // ===== Resource Gathering Command Handling =====

    /**
     * Handles gather/collect commands
     */
    private boolean handleGatherCommand(ServerPlayer player, PathfinderMob citizen, String message) {
        Matcher gatherMatcher = GATHER_COMMAND_PATTERN.matcher(message);
        // A plain answer ("fichte") still reaches a gathering system waiting for the material.
        ResourceGatheringSystem existingSystem = activeGatheringSystems.get(player.getUUID());
        if (!gatherMatcher.find() && (existingSystem == null
                || existingSystem.getState() != ResourceGatheringSystem.GatheringState.WAITING_FOR_MATERIAL_SPEC)) {
            return false;
        }

        if (citizen instanceof CitizenEntity citizenEntity) {
            LOGGER.info("Gather command detected: {}", message);

            // Check if this is a continuation (material specification)
            // Only one gathering system is kept per player, shared by all their citizens; while
            // one is active, a non-spec gather message returns false so later handlers may take
            // it.
            if (existingSystem != null && existingSystem.isActive()) {
                if (existingSystem.getState() == ResourceGatheringSystem.GatheringState.WAITING_FOR_MATERIAL_SPEC) {
                    existingSystem.processMaterialSpec(message);
                    return true;
                }
                // False here lets the same message reach the goto and build checks.
                return false; // Let other handlers process
            }

            // Start new gathering system
            ResourceGatheringSystem system = new ResourceGatheringSystem(citizenEntity, player);
            boolean started = system.startGathering(message);

            // A system whose start fails is not stored, so the next gather message begins afresh.
            if (started) {
                activeGatheringSystems.put(player.getUUID(), system);
                ChestConfirmationHandler.registerGatheringSystem(player, system);
                LOGGER.info("Started resource gathering system for player {}", player.getName().getString());
                return true;
            }
        }
        return false;
    }

    /**
     * Handles goto/go-to commands
     */
    private boolean handleGotoCommand(ServerPlayer player, PathfinderMob citizen, String message) {
        Matcher gotoMatcher = GOTO_COMMAND_PATTERN.matcher(message);
        if (!gotoMatcher.find()) {
            return false;
        }

        if (citizen instanceof CitizenEntity citizenEntity) {
            LOGGER.info("Goto command detected: {}", message);
            String lower = message.toLowerCase();

            BlockPos target = null;
            String targetName = "";

            // Check what to go to
            if (lower.contains("baum") || lower.contains("tree")) {
                target = findNearestTree(citizenEntity);
                targetName = "Baum";
            } else if (lower.contains("stein") || lower.contains("stone")) {
                target = findNearestStone(citizenEntity);
                targetName = "Stein";
            } else if (lower.contains("chest") || lower.contains("kiste")) {
                target = findNearestChest(citizenEntity);
                targetName = "Kiste";
            }

            if (target != null) {
                // Start navigation
                SmartNavigationManager nav = citizenEntity.getSmartNavigation();
                boolean success = nav.navigateTo(target, 1.0);

                if (success) {
                    player.sendSystemMessage(Component.literal("§b[" + citizenEntity.getCitizenName() +
                        "] §aIch gehe zum nächsten " + targetName + "!"));
                    return true;
                } else {
                    player.sendSystemMessage(Component.literal("§b[" + citizenEntity.getCitizenName() +
                        "] §cIch kann keinen Weg finden!"));
                    return true;
                }
            } else {
                if (targetName.isEmpty()) {
                    return false;
                }
                // Couldn't find target
                player.sendSystemMessage(Component.literal("§b[" + citizenEntity.getCitizenName() +
                    "] §cIch kann keinen " + targetName + " finden!"));
                return true;
            }
        }
        return false;
    }

    // Find nearest tree helper
    private BlockPos findNearestTree(CitizenEntity citizen) {
        BlockPos citizenPos = citizen.blockPosition();
        int searchRadius = 32;

        // Each ring re-scans the whole square of side 2*dist+1, so inner cells are read again; the
        // first hit is nearest by Chebyshev distance in x/z, not by true distance. A full miss at
        // radius 32 reads about 32 * 65 * 65 * 17 positions.
        for (int dist = 1; dist <= searchRadius; dist++) {
            for (int x = -dist; x <= dist; x++) {
                for (int z = -dist; z <= dist; z++) {
                    // Vertical search covers 8 blocks above and below the citizen, 17 layers in
                    // all.
                    for (int y = -8; y <= 8; y++) {
                        BlockPos checkPos = citizenPos.offset(x, y, z);
                        BlockState state = citizen.level().getBlockState(checkPos);

                        if (state.getBlock() instanceof RotatedPillarBlock) {
                            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
                            // Only pillar blocks whose registry ID contains "log" count, so
                            // stripped or modded logs match but wood and stems do not.
                            if (blockId.contains("log")) {
                                return checkPos;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    // Find nearest stone helper
    private BlockPos findNearestStone(CitizenEntity citizen) {
        BlockPos citizenPos = citizen.blockPosition();
        int searchRadius = 32;

        for (int dist = 1; dist <= searchRadius; dist++) {
            for (int x = -dist; x <= dist; x++) {
                for (int z = -dist; z <= dist; z++) {
                    for (int y = -8; y <= 8; y++) {
                        BlockPos checkPos = citizenPos.offset(x, y, z);
                        BlockState state = citizen.level().getBlockState(checkPos);
                        Block block = state.getBlock();

                        if (block == Blocks.STONE ||
                            block == Blocks.COBBLESTONE) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        return null;
    }

    // Find nearest chest helper
    private BlockPos findNearestChest(CitizenEntity citizen) {
        BlockPos citizenPos = citizen.blockPosition();
        int searchRadius = 32;

        for (int dist = 1; dist <= searchRadius; dist++) {
            for (int x = -dist; x <= dist; x++) {
                for (int z = -dist; z <= dist; z++) {
                    for (int y = -8; y <= 8; y++) {
                        BlockPos checkPos = citizenPos.offset(x, y, z);
                        BlockState state = citizen.level().getBlockState(checkPos);

                        if (state.getBlock() instanceof ChestBlock) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ticks all active gathering systems (called each server tick)
     */
    public void tickGatheringSystems() {
        for (ResourceGatheringSystem system : activeGatheringSystems.values()) {
            if (system.isActive()) {
                system.tick();
            }
        }

        // Note: Completed systems are kept in map so they can still be checked
        // via isActive().
    }
}
