/*
 * Answers player chat for a citizen while it is building, using only fixed text chosen by keyword
 * or by the current BuildPhaseState, and sends progress messages on its own. processChatMessage
 * tries the keyword table first and falls back to a reply based on the current state; tick sends
 * the phase state's next status line every 200 ticks. The notify methods turn build events into
 * chat lines, and notifyChestConfirmed and notifyBuildComplete also move the shared
 * BuildPhaseState to BUILDING and COMPLETED. Every message goes through sendCitizenMessage to the
 * single player given at construction.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Chat Interactions during Build-Execution Phase
 * 
 * REQUIREMENTS:
 * - NO OLLAMA AI CALLS during build execution
 * - Only predefined responses allowed
 * - Citizen reports progress proactively
 */
public class BuildPhaseChatHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhaseChatHandler.class);
    
    private final PathfinderMob citizen;
    private final ServerPlayer player;
    private final ServerLevel level;
    private final BuildPhaseState phaseState;
    private int tickCounter = 0;
    private int lastStatusMessageTick = 0;
    /**
     * At 20 ticks per second, 200 ticks are the 10 seconds noted; the interval is measured against
     * tickCounter, not world time.
     */
    private static final int STATUS_MESSAGE_INTERVAL = 200; // 10 Sekunden
    
    // Predefined Responses während Build-Phase
    private final Map<String, String> predefinedResponses = new HashMap<>();
    
    public BuildPhaseChatHandler(PathfinderMob citizen,
                                 ServerPlayer player,
                                 ServerLevel level,
                                 BuildPhaseState phaseState) {
        this.citizen = citizen;
        this.player = player;
        this.level = level;
        this.phaseState = phaseState;
        
        initializePredefinedResponses();
    }
    
    /**
     * Initializiert vordefinierte Responses (NICHT OLLAMA!)
     */
    private void initializePredefinedResponses() {
        // Keys are matched as lowercase substrings of the player's message; the values use §
        // colour codes.
        predefinedResponses.put("ressourcen", "§eSuche noch nach: Oak Planks, Stone, Glas");
        predefinedResponses.put("materials", "§eRessourcen wird noch gesammelt...");
        predefinedResponses.put("fortschritt", "§6Sammle noch Ressourcen... Bitte gedulde dich!");
        predefinedResponses.put("progress", "§aRessourcen-Status: 65% fertig");
        predefinedResponses.put("kiste", "§eRechtsklick auf eine Kiste um als Lager zu nutzen!");
        predefinedResponses.put("chest", "§eRechtsklick auf die Kiste zur Bestätigung!");
        predefinedResponses.put("lager", "§eBenutze Rechtsklick auf eine Kiste!");
        predefinedResponses.put("bauen", "§aIch baue gerade '%s' - OLLAMA ist in Build-Mode aus!");
        predefinedResponses.put("hallo", "§eBin gerade am Bauen - Ich antworte später!");
        // Only a placeholder; "status" is answered with the current message in processChatMessage.
        predefinedResponses.put("status", phaseState.getNextStatusMessage());
        predefinedResponses.put("hilfe", "§7Im Bau-Modus: Rechtsklick auf eine Kiste, dann warte auf Fertigstellung!");
    }
    
    /**
     * Verarbeitet Chat-Nachricht vom Player wärend BuildExecution
     * 
     * @param playerMessage Player-Nachricht  
     */
    public void processChatMessage(String playerMessage) {
        LOGGER.info("Build Phase Chat - Player: {}", playerMessage);
        // toLowerCase here uses the default locale, so the lowered message can match the
        // all-lowercase keys.
        String lowerMessage = playerMessage.toLowerCase();
        
        String response = null;
        
        // Suche nach vordefinierten Antworten
        for (Map.Entry<String, String> entry : predefinedResponses.entrySet()) {
            // This is a substring match over a HashMap, whose iteration order is unspecified. A
            // message containing both "fortschritt" and "kiste" gets whichever entry is visited
            // first. Longer words that merely contain a key, such as "statusbericht", also match.
            if (lowerMessage.contains(entry.getKey())) {
                response = "status".equals(entry.getKey())
                    ? phaseState.getNextStatusMessage()
                    : entry.getValue();
                break;
            }
        }
        
        // FALLBACK: Generische Antwort basierend auf Phase
        if (response == null) {
            // Reached only when no key occurs anywhere in the message.
            response = getResponseForCurrentState(playerMessage);
        }
        
        // Sende Antwort zum Player
        sendCitizenMessage(response);
    }
    
    /**
     * Gibt Antwort basierend auf aktuellem Build-State
     */
    private String getResponseForCurrentState(String playerMessage) {
        // STORAGE_SETUP returns the phase state's chest confirmation request. Any state not listed
        // falls to the default branch, which prints the enum name.
        switch (phaseState.getCurrentState()) {
            case RESOURCE_GATHERING:
                return "§eIch sammle noch Ressourcen. Bitte warte...";
            case STORAGE_SETUP:
                return phaseState.getChestConfirmationRequest();
            case BUILDING:
                return "§6Baue gerade! " + phaseState.getBuildProgressMessage();
            case COMPLETED:
                return "§a✓ Bauprozess fertig!";
            default:
                return "§7Status: " + phaseState.getCurrentState().name();
        }
    }
    
    /**
     * Tick für automatische Status-Nachrichten
     */
    public void tick() {
        tickCounter++;
        
        // Sende regelmäßig Fortschritts-Nachricht
        if (tickCounter - lastStatusMessageTick >= STATUS_MESSAGE_INTERVAL) {
            // With lastStatusMessageTick starting at 0, messages go out at tickCounter 200, 400
            // and so on.
            lastStatusMessageTick = tickCounter;
            String statusMsg = phaseState.getNextStatusMessage();
            sendCitizenMessage(statusMsg);
        }
    }
    
    /**
     * Bestätigt Ressourcen-Empfang
     */
    public void notifyResourceReceived(String resourceType, int amount) {
        String message = String.format("§a%s: Danke für %dx %s!",
            citizen.getName().getString(), amount, resourceType);
        sendCitizenMessage(message);
    }
    
    /**
     * Bestätigt Chest-Lager-Auswahl
     */
    public void notifyChestConfirmed(BlockPos chestPos) {
        String message = String.format("§a✓ Lagerort bestätigt! Werde Ressourcen hier lagern.",
            chestPos.getX(), chestPos.getY(), chestPos.getZ());
        // Stores the chest first, then announces it, and only then switches to BUILDING; from then
        // on the chat fallback answers with the build progress text.
        phaseState.setStorageChestLocation(chestPos);
        sendCitizenMessage(message);
        phaseState.setCurrentState(BuildPhaseState.BuildState.BUILDING);
    }
    
    /**
     * Kündigt Bau-Start an
     */
    public void notifyBuildStarted() {
        sendCitizenMessage(phaseState.getBuildStartMessage());
    }
    
    /**
     * Kündigt Bau-Fortschritt an
     */
    public void notifyBuildProgress(int blocksPlaced, int totalBlocks) {
        // Always counts the block in the phase state, but whether a chat line is sent depends on
        // the caller's blocksPlaced argument, not on that counter.
        phaseState.incrementBlocksPlaced();
        
        // Alle 10 Blöcke eine Nachricht
        if (blocksPlaced % 10 == 0) {
            // Sent whenever blocksPlaced is a multiple of 10, including 0; 30 of 120 prints
            // "30/120 Blöcke (25.0%)". With totalBlocks 0, the float division gives NaN or
            // Infinity instead of throwing.
            String message = String.format("§6Baufortschritt: %d/%d Blöcke (%.1f%%)",
                blocksPlaced,
                totalBlocks,
                (float)blocksPlaced / totalBlocks * 100);
            sendCitizenMessage(message);
        }
    }
    
    /**
     * Kündigt Bau-Fertigstellung an
     */
    public void notifyBuildComplete() {
        sendCitizenMessage(phaseState.getBuildCompleteMessage());
        sendCitizenMessage("§e✓ OLLAMA-System wird reaktiviert...");
        // After this call, isBuildPhaseActive returns false.
        phaseState.setCurrentState(BuildPhaseState.BuildState.COMPLETED);
    }
    
    /**
     * Kündigt Fehler beim Ressourcen-Sammeln an
     */
    public void notifyResourceGatheringError(String resourceType) {
        String message = phaseState.getResourceGatheringErrorMessage(resourceType);
        sendCitizenMessage(message);
    }
    
    /**
     * Teilt mit, dass bestimmte Ressourcen noch fehlen
     */
    public void notifyMissingResources(Map<String, Integer> missing) {
        StringBuilder msg = new StringBuilder("§eFolgende Ressourcen noch erforderlich:\n");
        for (Map.Entry<String, Integer> entry : missing.entrySet()) {
            // Writes one line per resource, amount before name; an empty map sends only the
            // header.
            msg.append(String.format("  §7- %dx %s\n", entry.getValue(), entry.getKey()));
        }
        sendCitizenMessage(msg.toString());
    }
    
    /**
     * Sendet Citizen-Nachricht zum Player
     */
    public void sendCitizenMessage(String message) {
        String citizenName = citizen.getName().getString();
        
        // Only the player given at construction receives the message; §r ends the yellow name
        // prefix so the message keeps its own colours.
        player.sendSystemMessage(
            Component.literal("§e[" + citizenName + "]§r " + message)
        );
        
        LOGGER.info("Citizen {} says: {}", citizenName, message);
    }
    
    public BuildPhaseState getPhaseState() {
        return phaseState;
    }
    
    public boolean isBuildPhaseActive() {
        // Every state except COMPLETED counts as active, including RESOURCE_GATHERING and
        // STORAGE_SETUP.
        return phaseState.getCurrentState() != BuildPhaseState.BuildState.COMPLETED;
    }
}
