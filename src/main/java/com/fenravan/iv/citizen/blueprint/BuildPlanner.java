package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.LinkedList;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one builder entity through a blueprint build; only CONSTRUCTION does work, and reaching
 * IDLE again ends the build.
 */
public class BuildPlanner {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPlanner.class);

    // Set only when the builder is a CitizenEntity; otherwise null
    private final CitizenEntity citizen;
    private final PathfinderMob entity;   // Generic builder entity

    private final ServerLevel level;
    private BuildBlueprint currentBlueprint;
    private BuildPlannerPhase currentPhase;
    private int phaseTicksElapsed;
    private final LinkedList<BuildAction> actionQueue;
    private final BuildPhase4Handler phase4Handler; // Construction phase handler

    public BuildPlanner(CitizenEntity citizen, ServerLevel level) {
        this.citizen = citizen;
        // Both fields point at the same citizen, so code reading entity works for either
        // constructor.
        this.entity = citizen;
        this.level = level;
        this.currentPhase = BuildPlannerPhase.IDLE;
        this.phaseTicksElapsed = 0;
        this.actionQueue = new LinkedList<>();
        this.phase4Handler = new BuildPhase4Handler(citizen, level, this);
    }

    // Constructor for rental workers and other PathfinderMob entities
    public BuildPlanner(PathfinderMob entity, ServerLevel level) {
        this.citizen = null;  // No CitizenEntity reference
        this.entity = entity;
        this.level = level;
        this.currentPhase = BuildPlannerPhase.IDLE;
        this.phaseTicksElapsed = 0;
        this.actionQueue = new LinkedList<>();
        // The handler receives this planner, so it can call back into it (for example
        // getNextBlockToPlace or markBlockPlaced) while construction runs.
        this.phase4Handler = new BuildPhase4Handler(entity, level, this);
    }

    public enum BuildPlannerPhase {
        IDLE,
        CONSTRUCTION
    }

    /**
     * Replaces any blueprint already in progress without marking the old one FAILED, and restarts
     * the tick count at 0.
     */
    public void startBuildFromBlueprint(BuildBlueprint blueprint) {
        LOGGER.info("Starting build from blueprint '{}' with {} blocks", blueprint.getName(), blueprint.getTotalBlocks());

        this.currentBlueprint = blueprint;
        this.currentPhase = BuildPlannerPhase.CONSTRUCTION;
        this.phaseTicksElapsed = 0;
        blueprint.setStatus(BuildBlueprint.BlueprintStatus.BUILDING);

        sendMessage("Starting construction of " + blueprint.getName());

        LOGGER.info("Blueprint construction started for '{}'", blueprint.getName());
    }

    public BuildBlockEntry getNextBlockToPlace() {
        if (currentBlueprint == null) return null;
        return currentBlueprint.getNextBlock();
    }

    public void markBlockPlaced(BlockPos position) {
        if (currentBlueprint != null) {
            currentBlueprint.markBlockCompleted(position);
        }
    }

    public float getProgress() {
        if (currentBlueprint == null) return 0.0F;
        return currentBlueprint.getProgress();
    }

    public void tick() {
        // An IDLE planner does not count ticks, so phaseTicksElapsed only grows during
        // construction.
        if (currentPhase == BuildPlannerPhase.IDLE) return;

        phaseTicksElapsed++;

        // Get entity name for logging
        String entityName = citizen != null ? citizen.getCitizenName() :
                           entity != null ? entity.getName().getString() : "Unknown";

        // phase4Handler.tick() returns true once construction is finished; only then does the
        // build complete.
        if (currentPhase == BuildPlannerPhase.CONSTRUCTION) {
            // Construction phase
            if (phase4Handler.tick()) {
                // Construction complete
                LOGGER.info("[{}] Construction phase complete", entityName);
                completeBuild();
            }
        }
    }

    /**
     * Also callable directly; with no blueprint it just resets to IDLE with no status change or
     * message.
     */
    public void completeBuild() {
        if (currentBlueprint != null) {
            currentBlueprint.setStatus(BuildBlueprint.BlueprintStatus.COMPLETED);
            LOGGER.info("Build completed: {}", currentBlueprint.getName());
            sendMessage("Construction complete!");
        }

        // Reaching IDLE is the signal BuildPlannerManager uses to drop this planner on the same
        // tick.
        this.currentPhase = BuildPlannerPhase.IDLE;
        this.phaseTicksElapsed = 0;
    }

    /**
     * Unlike completeBuild, this also clears the action queue and always sends a message, even
     * with no blueprint.
     */
    public void cancelBuild() {
        if (currentBlueprint != null) {
            currentBlueprint.setStatus(BuildBlueprint.BlueprintStatus.FAILED);
        }

        this.currentPhase = BuildPlannerPhase.IDLE;
        this.phaseTicksElapsed = 0;
        this.actionQueue.clear();

        sendMessage("Build cancelled.");
    }

    public BuildBlueprint getCurrentBlueprint() {
        return currentBlueprint;
    }

    public BuildPlannerPhase getCurrentPhase() {
        return currentPhase;
    }

    public int getPhaseTicksElapsed() {
        return phaseTicksElapsed;
    }

    public BuildPhase4Handler getPhase4Handler() {
        return phase4Handler;
    }

    // Design locking helper methods

    /**
     * Check if the current building design has been confirmed and locked
     * @return true if design is locked, false otherwise
     */
    public boolean isDesignConfirmed() {
        // False whenever no blueprint is set, so callers cannot tell "no design" from
        // "unconfirmed"; use getDesignLockStatus for that.
        return currentBlueprint != null && currentBlueprint.isDesignConfirmed();
    }

    /**
     * Get the building anchor position from the current blueprint
     * @return anchor position or null if no blueprint
     */
    public BlockPos getBuildingAnchor() {
        if (currentBlueprint == null) return null;
        return currentBlueprint.getAnchor();
    }

    /**
     * Get the total block count in the current blueprint
     * @return number of blocks or 0 if no blueprint
     */
    public int getDesignBlockCount() {
        if (currentBlueprint == null) return 0;
        return currentBlueprint.getTotalBlocks();
    }

    /**
     * Get a human-readable status of the design locking state
     * @return status string for debugging
     */
    public String getDesignLockStatus() {
        if (currentBlueprint == null) return "No design";
        if (currentBlueprint.isDesignConfirmed()) {
            return "LOCKED (" + currentBlueprint.getTotalBlocks() + " blocks)";
        } else {
            return "UNLOCKED (" + currentBlueprint.getTotalBlocks() + " blocks)";
        }
    }

    /**
     * Progress is a 0..1 fraction scaled to a percent; with no blueprint it prints 0.0% and 0/0.
     */
    public String getStatusString() {
        return String.format("Phase: %s | Progress: %.1f%% | Blocks: %d/%d",
                currentPhase,
                getProgress() * 100,
                currentBlueprint != null ? currentBlueprint.getCompletedBlocks() : 0,
                currentBlueprint != null ? currentBlueprint.getTotalBlocks() : 0
        );
    }

    @Override
    public String toString() {
        // Unlike tick, this has no null check on entity, though both constructors set it from
        // their argument.
        String entityName = citizen != null ? citizen.getCitizenName() : entity.getName().getString();
        return "BuildPlanner{" +
                "entity=" + entityName +
                ", phase=" + currentPhase +
                ", blueprint=" + (currentBlueprint != null ? currentBlueprint.getName() : "none") +
                '}';
    }

    // Helper method to send messages to the player or log it
    private void sendMessage(String message) {
        // Citizens handle their own messaging; other mobs log the message and then look for a
        // player to show it to.
        if (citizen != null) {
            // CitizenEntity has sendMessage method
            citizen.sendMessage(message);
        } else {
            // For RentalCitizenEntity/PathfinderMob - find the owner/player
            LOGGER.info("[{}] {}", entity.getName().getString(), message);

            // Try to find the owner or nearest player to send the message to
            ServerPlayer owner = null;

            // Check if it's a RentalCitizenEntity with an owner
            if (entity instanceof RentalCitizenEntity rc) {
                UUID ownerUuid = rc.getOwnerUUID();
                if (ownerUuid != null) {
                    Player player = level.getPlayerByUUID(ownerUuid);
                    if (player instanceof ServerPlayer) {
                        owner = (ServerPlayer) player;
                    }
                }
            }

            // Fallback: find nearest player if no owner found
            if (owner == null) {
                // Falls back to any player within 32 blocks when there is no owner or the owner is
                // not in this level; if none is found the message only reaches the log.
                Player nearestPlayer = level.getNearestPlayer(entity, 32.0);
                if (nearestPlayer instanceof ServerPlayer) {
                    owner = (ServerPlayer) nearestPlayer;
                }
            }

            // Send the message if we found a player
            if (owner != null) {
                // § codes colour the sender name yellow and the text white; false sends it to chat
                // rather than the action bar.
                owner.displayClientMessage(Component.literal("§e[" + entity.getName().getString() + "]§f " + message), false);
            }
        }
    }

    /**
     * Entries of the action queue; data is an untyped payload whose meaning depends on type.
     */
    public static class BuildAction {
        public enum BuildActionType {
            MOVE_TO_BLOCK, MINE_BLOCK, PLACE_BLOCK, GATHER_RESOURCE, STORE_ITEMS
        }

        public final BuildActionType type;
        public final BlockPos position;
        public final Object data;

        public BuildAction(BuildActionType type, BlockPos position, Object data) {
            this.type = type;
            this.position = position;
            this.data = data;
        }
    }
}
