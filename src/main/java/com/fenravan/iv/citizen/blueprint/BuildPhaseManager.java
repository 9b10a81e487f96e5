package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuildPhaseManager: Hauptverwaltungsklasse für die OLLAMA-freie Build Phase
 *
 * Diese Klasse orchestriert alle Build-Phase-spezifischen Operationen:
 * - Umschalten des Build-Phase-Modus im Citizen
 * - Chat-Kommunikation mit dem Spieler
 * - Ressourcen-Sammlung aus Kisten
 * - Status-Überwachung
 */
public class BuildPhaseManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhaseManager.class);

    // Referenzen
    private final PathfinderMob citizen;
    private final ServerPlayer player;
    private final ServerLevel level;

    // Build Phase Komponenten
    private BuildPhaseState phaseState;
    private BuildPhaseChatHandler chatHandler;
    private BuildPhaseChestInteraction chestInteraction;
    private BuildPhaseResourceGatherer resourceGatherer;

    // Blueprint Daten
    private List<BlueprintParser.BlockPlacement> blueprintBlocks;
    private BlockPos blueprintAnchor;

    // Status
    private boolean isActive = false;
    private long phaseStartTime;
    private int tickCounter = 0;

    /**
     * Creates no components; they exist only after startBuildPhase, so completeBuildPhase and
     * cancelBuildPhase must not run before it.
     */
    public BuildPhaseManager(PathfinderMob citizen, ServerPlayer player, ServerLevel level) {
        this.citizen = citizen;
        this.player = player;
        this.level = level;
    }

    /**
     * Startet die Build Phase
     */
    public void startBuildPhase(String blueprintName,
                                  Map<String, Integer> requiredResources,
                                  int totalBlocksToPlace) {
        // Runs again if called twice and replaces every component, dropping the old gathering
        // progress and chest choice.
        LOGGER.info("Starting Build Phase for {} with {} resources",
                   blueprintName, requiredResources.size());

        // Initialisiere die Build Phase State
        this.phaseState = new BuildPhaseState(blueprintName, requiredResources, totalBlocksToPlace);

        // Initialisiere die Chat-Kommunikation
        this.chatHandler = new BuildPhaseChatHandler(citizen, player, level, phaseState);

        // Initialisiere die Chest-Interaktion (mit ResourceGatherer-Referenz später)
        this.chestInteraction = new BuildPhaseChestInteraction(level, chatHandler, null);

        // Initialisiere den Resource Gatherer
        this.resourceGatherer = new BuildPhaseResourceGatherer(
                citizen, player, level, phaseState, chatHandler, chestInteraction);

        // Update chestInteraction mit resourceGatherer Referenz
        this.chestInteraction.resourceGatherer = this.resourceGatherer;

        // Setze den Build-Phase-Modus im Citizen
        if (citizen instanceof CitizenEntity citizenEntity) {
            citizenEntity.setInBuildPhase(true);
            LOGGER.info("Build phase activated for citizen: {}", citizenEntity.getCitizenName());
        }

        this.isActive = true;
        this.phaseStartTime = System.currentTimeMillis();
        this.phaseState.setCurrentState(BuildPhaseState.BuildState.RESOURCE_GATHERING);

        // Starte Kommunikation
        chatHandler.sendCitizenMessage("§a[BUILD MODE AKTIVIERT]");
        // Sent before any chest is chosen; gathering stays idle until onChestRightClicked
        // succeeds.
        chatHandler.sendCitizenMessage("§eOLLAMA ist für diese Phase deaktiviert.");
        chatHandler.sendCitizenMessage("§ePlease right-click on a chest to confirm storage location!");

        LOGGER.info("Build Phase initialized - awaiting chest selection");
    }

    /**
     * Wird aufgerufen, wenn ein Spieler chattet
     */
    public void processChatMessage(String playerMessage) {
        // Ignored until the phase is started and again after it ends or is cancelled.
        if (!isActive) return;

        chatHandler.processChatMessage(playerMessage);
    }

    /**
     * Wird aufgerufen, wenn ein Spieler eine Kiste anklickt
     */
    public boolean onChestRightClicked(ServerPlayer player, BlockPos chestPos) {
        // Returns false while inactive, so the caller can let the click act as a normal chest
        // open.
        if (!isActive) return false;

        // Only a handled click sets the storage chest and starts gathering; a rejected click
        // leaves the gatherer idle.
        boolean handled = chestInteraction.onChestRightClicked(player, chestPos);

        // Wenn Chest registriert wurde, setze es im ResourceGatherer
        if (handled && resourceGatherer != null) {
            // A later handled click replaces the storage chest and restarts gathering, setting the
            // state back to RESOURCE_GATHERING.
            resourceGatherer.setStorageChest(chestPos);
            resourceGatherer.startGathering();
        }

        return handled;
    }

    /**
     * Wird aufgerufen, wenn Ressourcen empfangen werden
     */
    public void registerResourceReceived(String resourceType, int amount) {
        // Only counts toward progress; the state moves on to BUILDING on the gatherer's next
        // interval check, not here.
        if (!isActive || resourceGatherer == null) return;

        resourceGatherer.registerResourceReceived(resourceType, amount);
    }

    /**
     * Haupttick-Methode
     */
    public void tick() {
        // Components tick in fixed order, so the completion check sees changes made by the
        // gatherer in this same tick.
        if (!isActive) return;

        // Incremented but read nowhere in this class.
        tickCounter++;

        // Alle Komponenten ticken
        if (chatHandler != null) {
            chatHandler.tick();
        }

        if (chestInteraction != null) {
            chestInteraction.tick();
        }

        if (resourceGatherer != null) {
            resourceGatherer.tick();
        }

        // Überprüfe, ob Build Phase abgeschlossen ist
        checkForCompletion();
    }

    /**
     * Überprüfe, ob die Build Phase abgeschlossen ist
     */
    private void checkForCompletion() {
        // Completion is checked only in BUILDING; a count already high during gathering does not
        // end the phase early.
        if (phaseState == null) return;

        // Überprüfe platzierte Blöcke
        if (phaseState.getCurrentState() == BuildPhaseState.BuildState.BUILDING) {
            // With a total of 0, the phase ends on the first tick after the gatherer switches to
            // BUILDING.
            if (phaseState.getBlocksPlaced() >= phaseState.getTotalBlocksToPlace()) {
                completeBuildPhase();
            }
        }
    }

    /**
     * Beende die Build Phase
     */
    public void completeBuildPhase() {
        // Guards against ending twice, since tick keeps calling this while the block count stays
        // at or above the total.
        if (!isActive) return;

        LOGGER.info("Build Phase completed!");

        // Sende Abschlussnachricht
        chatHandler.notifyBuildComplete();
        chatHandler.sendCitizenMessage("§6OLLAMA wird in 3 Sekunden reaktiviert...");

        // Deaktiviere den Build-Phase-Modus
        if (citizen instanceof CitizenEntity citizenEntity) {
            citizenEntity.setInBuildPhase(false);
            LOGGER.info("Build phase deactivated for citizen: {}", citizenEntity.getCitizenName());
        }

        this.isActive = false;
        // The state is left as COMPLETED and the components stay in place, so the getters still
        // return them afterwards.
        this.phaseState.setCurrentState(BuildPhaseState.BuildState.COMPLETED);

        LOGGER.info("Build phase finished - OLLAMA can now be re-enabled");
    }

    /**
     * Breche die Build Phase ab
     */
    public void cancelBuildPhase() {
        LOGGER.info("Build Phase cancelled by player");

        // Unlike completion, this leaves the state unchanged; the citizen's build-phase flag is
        // cleared as on completion.
        chatHandler.sendCitizenMessage("§cBauprozess abgebrochen.");

        if (citizen instanceof CitizenEntity citizenEntity) {
            citizenEntity.setInBuildPhase(false);
        }

        this.isActive = false;
    }

    /**
     * Erhalte den aktuellen Status der Build Phase
     */
    public String getPhaseStatus() {
        if (!isActive || phaseState == null) {
            return "§cBuild Phase nicht aktiv";
        }

        // Minutes are not capped at 60; 3 725 000 ms shows as "62:05".
        long elapsed = System.currentTimeMillis() - phaseStartTime;
        String elapsedStr = String.format("%02d:%02d",
                elapsed / 1000 / 60,
                (elapsed / 1000) % 60);

        StringBuilder status = new StringBuilder();
        status.append("§6BUILD PHASE STATUS:\n");
        status.append(String.format("§7State: %s\n", phaseState.getCurrentState().name()));
        status.append(String.format("§7Elapsed: %s\n", elapsedStr));
        status.append(String.format("§7Blocks: %d/%d (%.1f%%)\n",
                phaseState.getBlocksPlaced(),
                phaseState.getTotalBlocksToPlace(),
                phaseState.getProgress() * 100));

        if (resourceGatherer != null) {
            status.append(resourceGatherer.getProgressSummary());
        }

        return status.toString();
    }

    /**
     * Erhalte die Blöcke des aktuellen Blueprint
     */
    public List<BlueprintParser.BlockPlacement> getBlueprintBlocks() {
        // Stays null; nothing in this class ever assigns it or the anchor.
        return blueprintBlocks;
    }

    /**
     * Erhalte die Verankerungsposition des Blueprint
     */
    public BlockPos getBlueprintAnchor() {
        return blueprintAnchor;
    }

    /**
     * Ist die Build Phase aktiv?
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Erhalte den aktuellen Build State
     */
    public BuildPhaseState.BuildState getCurrentState() {
        // Null before the phase has started.
        return phaseState != null ? phaseState.getCurrentState() : null;
    }

    /**
     * Erhalte die aktuelle Build Phase State
     */
    public BuildPhaseState getPhaseState() {
        return phaseState;
    }

    /**
     * Erhalte den Chat Handler
     */
    public BuildPhaseChatHandler getChatHandler() {
        return chatHandler;
    }

    /**
     * Erhalte den Resource Gatherer
     */
    public BuildPhaseResourceGatherer getResourceGatherer() {
        return resourceGatherer;
    }
}
