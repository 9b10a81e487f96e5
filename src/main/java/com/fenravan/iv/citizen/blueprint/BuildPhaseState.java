/*
 * Holds the progress of one blueprint build through its phases and turns that progress into
 * colored chat lines. The caller drives it: it changes the phase with setCurrentState, reports
 * gathered amounts with updateResourceProgress and counts placed blocks with
 * incrementBlocksPlaced. The message methods then read that shared state to fill their templates.
 * Nothing here checks phase order, so any transition the caller sets is accepted. Most message
 * methods pick one of four templates from the wall clock, so the wording rotates over time rather
 * than per call.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * Verwaltet den Build-Prozess Zustand mit 4 Phasen:
 * 1. RESOURCE_GATHERING - Sammelt alle Materialien passiv
 * 2. STORAGE_SETUP - Wartet auf Chest-Bestätigung
 * 3. AWAITING_CONFIRMATION - Build-Start
 * 4. BUILDING - Block-für-Block Konstruktion
 */
public class BuildPhaseState {
    
    public enum BuildState {
        RESOURCE_GATHERING,     // Phase 1: Automatische Ressourcen-Sammlung
        STORAGE_SETUP,          // Phase 2: Warte auf Chest-Bestätigung
        AWAITING_CONFIRMATION,  // Phase 3: Final confirm vor Bau
        BUILDING,               // Phase 4: Aktiver Bauprozess
        COMPLETED               // Abgeschlossen
    }
    
    /**
     * Filled into the templates' first %s by the request, build-start and completion messages.
     */
    private final String blueprintName;
    /**
     * Every new build begins in gathering, and only setCurrentState changes it afterwards.
     */
    private BuildState currentState = BuildState.RESOURCE_GATHERING;
    
    // Ressourcen-Management
    private final Map<String, Integer> requiredResources;
    /**
     * Holds the same keys as requiredResources at construction, but updateResourceProgress can add
     * keys that are not required, and those still count toward the gathered total.
     */
    private final Map<String, Integer> gatheringProgress;
    
    // Chest/Storage
    private BlockPos storageChestLocation;
    
    // Status-Messages
    private List<String> statusMessages;
    /**
     * Set once in the constructor and not reset by setCurrentState, so it marks the start of the
     * whole build, not of the current phase.
     */
    private long phaseStartTime;
    private int lastMessageTick = 0;
    private static final int MESSAGE_INTERVAL = 100;
    
    // Build-Tracking
    private int totalBlocksToPlace;
    private int blocksPlaced;
    
    public BuildPhaseState(String blueprintName, Map<String, Integer> requiredResources, int totalBlocks) {
        this.blueprintName = blueprintName;
        // The HashMap copy means later changes to the caller's map do not alter the requirements;
        // the getters, however, return these internal maps directly.
        this.requiredResources = new HashMap<>(requiredResources);
        // Progress starts at zero for every required resource, so before any update the
        // percentage reads 0. For example, required {stone=64} gives 0*100/64 = 0.
        this.gatheringProgress = new HashMap<>();
        requiredResources.keySet().forEach(key -> this.gatheringProgress.put(key, 0));
        this.totalBlocksToPlace = totalBlocks;
        this.blocksPlaced = 0;
        this.phaseStartTime = System.currentTimeMillis();
        this.statusMessages = new ArrayList<>();
        initializePredefinedMessages();
    }
    
    /**
     * Initialisiere vordefinierte Status-Messages
     */
    private void initializePredefinedMessages() {
        // Phase-spezifische Nachrichten
        statusMessages.add("§eSammle Ressourcen... Noch %d%% zu gehen.");
        statusMessages.add("§7Ich arbeite an der Materialsammlung für %s");
        statusMessages.add("§aFortschritt: %d/%d Ressourcen-Stacks");
        statusMessages.add("§eRechtsklick auf eine Kiste um Lagerort zu bestätigen!");
        statusMessages.add("§7[Bauprozess aktiv] Bitte nicht stören...");
        statusMessages.add("§aAlle Materialien bereit! Beginne mit dem Bauen.");
        // getNextStatusMessage reads this entry by position 6 and the first entry by position 0,
        // so inserting or reordering entries changes which text appears.
        statusMessages.add("§6Baue Block %d/%d");
        statusMessages.add("§eRessourcensammlung für '%s' läuft...");
    }
    
    /**
     * Setzt die gesammelte Menge einer Ressource
     */
    public void updateResourceProgress(String resourceType, int amountGathered) {
        // Overwrites rather than adds, so the value must be the running total gathered for that
        // resource, not a delta.
        gatheringProgress.put(resourceType, amountGathered);
    }
    
    /**
     * Rufe die Status-Message für die aktuelle Phase ab
     */
    public String getNextStatusMessage() {
        // Only gathering, storage setup and building get specific text; AWAITING_CONFIRMATION and
        // COMPLETED fall through to the generic line showing the enum name.
        if (currentState == BuildState.RESOURCE_GATHERING) {
            int progressPercent = calculateResourceProgress();
            return String.format(statusMessages.get(0), progressPercent);
        } else if (currentState == BuildState.STORAGE_SETUP) {
            return "§eRechtsklick auf die Kiste die du als Lager nutzen möchtest!";
        } else if (currentState == BuildState.BUILDING) {
            float progress = (float) blocksPlaced / totalBlocksToPlace * 100;
            // Counts are shown raw, e.g. 12 placed of 40 gives "Baue Block 12/40".
            return String.format(statusMessages.get(6), blocksPlaced, totalBlocksToPlace);
        }
        return "§7[Bauprozess] Status: " + currentState.name();
    }
    
    /**
     * Berechne Ressourcen-Fortschritt in Prozent
     */
    private int calculateResourceProgress() {
        int totalRequired = requiredResources.values().stream().mapToInt(Integer::intValue).sum();
        int totalGathered = gatheringProgress.values().stream().mapToInt(Integer::intValue).sum();
        // Integer division truncates and the result is not capped: required 64+36=100 with 30+20
        // gathered gives 50, and gathering more than required gives over 100. A zero required
        // total returns 0 instead of dividing.
        return totalRequired > 0 ? (totalGathered * 100 / totalRequired) : 0;
    }
    
    /**
     * Chat-Nachricht für Ressourcen-Anforderung
     */
    public String getResourceRequestMessage(String resourceType, int amount) {
        String[] messages = {
            "§6%s: Ich brauche %dx %s zum Bauen!",
            "§e%s: Könntest du mir %dx %s geben?",
            "§7%s: Noch %dx %s erforderlich...",
            "§a%s: Danke, ich brauche auch noch %dx %s!"
        };
        // Whole seconds modulo 4 pick the template, so calls within the same second get the same
        // wording; the arguments fill blueprint name, amount and resource type in that order.
        int index = (int)(System.currentTimeMillis() / 1000) % messages.length;
        return String.format(messages[index], blueprintName, amount, resourceType);
    }
    
    /**
     * Chat-Nachricht für Ressourcen-Empfang
     */
    public String getResourceReceivedMessage(String resourceType) {
        String[] messages = {
            "§aDanke! %s erhalten.",
            "§e✓ %s in meinem Inventar",
            "§7Gut, %s hinzugefügt!",
            "§aVerstanden, ich habe %s!"
        };
        // Modulo on the long value: the half-second count no longer fits into an int
        int index = (int)((System.currentTimeMillis() / 500) % messages.length);
        return String.format(messages[index], resourceType);
    }
    
    /**
     * Chat-Nachricht für Chest-Bestätigung
     */
    public String getChestConfirmationRequest() {
        String[] messages = {
            "§eRechtsklick auf diese Kiste um als Lager zu nutzen!",
            "§7Bestätige durch Rechtsklick auf die Kiste",
            "§aRechtsklick zur Bestätigung",
            "§6Klick die Kiste um zu bestätigen!"
        };
        // Rotates every two seconds, and no template has placeholders, so nothing is formatted.
        int index = (int)(System.currentTimeMillis() / 2000) % messages.length;
        return messages[index];
    }
    
    /**
     * Chat-Nachricht für Build-Start
     */
    public String getBuildStartMessage() {
        String[] messages = {
            "§a✓ Alle Ressourcen da! Starte Bau jetzt...",
            "§6Beginne mit dem Bauprozess!",
            "§eRessourcen bereit - Baue jetzt '%s'",
            "§aAlle Materialien gesichert. Konstruktion startet!"
        };
        int index = (int)(System.currentTimeMillis() / 1000) % messages.length;
        // Only the third template has a %s; String.format ignores the unused blueprint name for
        // the others.
        return String.format(messages[index], blueprintName);
    }
    
    /**
     * Chat-Nachricht für Build-Fortschritt
     */
    public String getBuildProgressMessage() {
        String[] messages = {
            "§7Platziere Block %d von %d...",
            "§eBarier: %d/%d Blöcke",
            "§aFortschritt: %.1f%%",
            "§6Baufortschritt: %d/%d (%d%%)"
        };
        // The template changes every three seconds.
        int index = (int)(System.currentTimeMillis() / 3000) % messages.length;
        // Float division: with 25 of 200 placed, percent is 12.5, which template 2 shows as
        // "12.5%" and template 3 truncates to 12. With zero total blocks the division gives NaN or
        // Infinity rather than throwing.
        float percent = (float) blocksPlaced / totalBlocksToPlace * 100;
        
        // Each branch passes exactly the arguments its template's specifiers need; %.1f requires a
        // floating value and %d an integer, so a mismatched argument would throw
        // IllegalFormatConversionException.
        if (index == 0 || index == 1) {
            return String.format(messages[index], blocksPlaced, totalBlocksToPlace);
        } else if (index == 2) {
            return String.format(messages[index], percent);
        } else {
            return String.format(messages[index], blocksPlaced, totalBlocksToPlace, (int)percent);
        }
    }
    
    /**
     * Chat-Nachricht für Baubeendigung
     */
    public String getBuildCompleteMessage() {
        String[] messages = {
            "§a✓✓✓ Bauprozess abgeschlossen! '%s' ist fertig!",
            "§6Gebäude fertig! Ich bin wieder bereit zur Kommunikation.",
            "§eKonstruktion abgeschlossen! '%s' steht!",
            "§aFertig! '%s' wurde erfolgreich gebaut!"
        };
        int index = (int)(System.currentTimeMillis() / 1000) % messages.length;
        // The second template has no %s, so the blueprint name is ignored when it is chosen.
        return String.format(messages[index], blueprintName);
    }
    
    /**
     * Fehler-Message für Ressourcen-Mangel
     */
    public String getResourceGatheringErrorMessage(String resourceType) {
        String[] messages = {
            "§cProbleme beim Sammeln von %s - versuche es erneut!",
            "§eKonnte %s nicht vollständig sammeln.",
            "§7Benötige mehr Zeit zum Sammeln von %s",
            "§cFehler: Kann %s in der Umgebung nicht finden!"
        };
        // Two-second buckets select among the four error templates.
        int index = (int)(System.currentTimeMillis() / 2000) % messages.length;
        return String.format(messages[index], resourceType);
    }
    
    // Getter & Setter
    public BuildState getCurrentState() {
        return currentState;
    }
    
    public void setCurrentState(BuildState state) {
        // Accepts any state, including moving backwards or skipping phases.
        this.currentState = state;
    }
    
    public BlockPos getStorageChestLocation() {
        // Null until setStorageChestLocation is called.
        return storageChestLocation;
    }
    
    public void setStorageChestLocation(BlockPos pos) {
        this.storageChestLocation = pos;
    }
    
    public int getBlocksPlaced() {
        return blocksPlaced;
    }
    
    public void incrementBlocksPlaced() {
        // No upper bound against totalBlocksToPlace, so extra calls push getProgress above 1.
        this.blocksPlaced++;
    }
    
    public int getTotalBlocksToPlace() {
        return totalBlocksToPlace;
    }
    
    public float getProgress() {
        // Returns a fraction, not a percent: 10 of 40 placed gives 0.25.
        return (float) blocksPlaced / totalBlocksToPlace;
    }
    
    public Map<String, Integer> getRequiredResources() {
        return requiredResources;
    }
    
    public Map<String, Integer> getGatheringProgress() {
        return gatheringProgress;
    }
    
    public String getBlueprintName() {
        return blueprintName;
    }
    
    public long getPhaseStartTime() {
        return phaseStartTime;
    }
}
