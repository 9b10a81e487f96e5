/*
 * Collects the materials a build phase needs, working from the required and progress maps held by
 * the shared phaseState. After setStorageChest and startGathering, each call to tick counts toward
 * one pass every GATHERING_INTERVAL calls. Each pass that finds a shortfall tries three sources in
 * order: the storage chest through chestInteraction, then chests in a box around the citizen, then
 * a chat request to the player. Every source that yields items goes through
 * registerResourceReceived, which adds to the progress map. Once no required entry is short, tick
 * switches the state to BUILDING, announces it and stops gathering, so later ticks do nothing.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuildPhaseResourceGatherer: Ressourcen-Sammlung für Build Phase
 *
 * Diese Klasse verwaltet die Ressourcen-Sammlung während der Build Phase:
 * - Überprüfung, welche Ressourcen benötigt werden
 * - Priorität-basierte Ressourcen-Anfragen (erst Lager-Kiste, dann Kisten in der Nähe, dann Spieler)
 * - Tracking des Ressourcen-Fortschritts
 * - Benachrichtigungen an den Citizen und den Spieler
 */
public class BuildPhaseResourceGatherer {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhaseResourceGatherer.class);

    private final PathfinderMob citizen;
    private final ServerPlayer player;
    private final ServerLevel level;
    /**
     * Required and progress maps are read through phaseState on every pass rather than cached, and
     * registerResourceReceived writes into the map that getGatheringProgress returns.
     */
    private final BuildPhaseState phaseState;
    private final BuildPhaseChatHandler chatHandler;
    private final BuildPhaseChestInteraction chestInteraction;

    // Speicherort für Materialien
    private BlockPos storageChest;

    // Gathering Status
    private boolean isGathering = false;
    /**
     * Counts tick calls since the last pass. It is reset only when a pass runs, not in
     * startGathering, so a restarted gather continues from the count it stopped at.
     */
    private int gatheringTickCounter = 0;
    // Letzte Anfrage an den Spieler, damit sie nicht jede Sekunde wiederholt wird
    private String lastRequestedResource = null;
    /**
     * -1 can never equal a real shortfall, which is always at least 1, so the first request after
     * a reset is always sent.
     */
    private int lastRequestedAmount = -1;
    /**
     * With 20 ticks per second, a pass (and at most one gathering attempt) runs about once a
     * second.
     */
    private static final int GATHERING_INTERVAL = 20; // Alle 20 Ticks = 1 Sekunde

    // Item-Mapping für verschiedene Ressourcen-Typen
    private static final Map<String, Item> RESOURCE_ITEMS = new HashMap<>();
    static {
        // Keys are the resource type names used in the required map. A known type matches exactly
        // this item in nearby chests, and only types listed here are turned into stacks by
        // storeResourcesInChest.
        RESOURCE_ITEMS.put("oak_planks", Items.OAK_PLANKS);
        RESOURCE_ITEMS.put("stone", Items.STONE);
        RESOURCE_ITEMS.put("glass", Items.GLASS);
        RESOURCE_ITEMS.put("brick", Items.BRICK);
        RESOURCE_ITEMS.put("oak_door", Items.OAK_DOOR);
        RESOURCE_ITEMS.put("torch", Items.TORCH);
        RESOURCE_ITEMS.put("oak_slab", Items.OAK_SLAB);
        RESOURCE_ITEMS.put("stone_bricks", Items.STONE_BRICKS);
        RESOURCE_ITEMS.put("cobblestone", Items.COBBLESTONE);
        RESOURCE_ITEMS.put("glass_pane", Items.GLASS_PANE);
    }

    // Source-Blöcke für Ressourcen
    private static final Map<String, Block> RESOURCE_SOURCES = new HashMap<>();
    static {
        RESOURCE_SOURCES.put("oak_planks", Blocks.OAK_LOG);
        RESOURCE_SOURCES.put("stone", Blocks.STONE);
        RESOURCE_SOURCES.put("glass", Blocks.SAND);
        RESOURCE_SOURCES.put("brick", Blocks.TERRACOTTA);
        RESOURCE_SOURCES.put("cobblestone", Blocks.COBBLESTONE);
    }

    /**
     * Stores references only; nothing is gathered until a storage chest is set and startGathering
     * is called.
     */
    public BuildPhaseResourceGatherer(PathfinderMob citizen, ServerPlayer player, ServerLevel level,
                                       BuildPhaseState phaseState, BuildPhaseChatHandler chatHandler,
                                       BuildPhaseChestInteraction chestInteraction) {
        this.citizen = citizen;
        this.player = player;
        this.level = level;
        this.phaseState = phaseState;
        this.chatHandler = chatHandler;
        this.chestInteraction = chestInteraction;
    }

    /**
     * Setze die Speicher-Kiste
     */
    public void setStorageChest(BlockPos pos) {
        // Setting the chest does not start gathering by itself; tick still returns early until
        // startGathering sets isGathering.
        this.storageChest = pos;
        LOGGER.info("Storage chest set to {}", pos);
    }

    /**
     * Starte den Ressourcen-Sammel-Prozess
     */
    public void startGathering() {
        // Without a chest, gathering is refused and reported through the chat handler, and
        // isGathering keeps its previous value.
        if (storageChest == null) {
            LOGGER.warn("Cannot start gathering - no storage chest!");
            chatHandler.notifyResourceGatheringError("Lager-Chest");
            return;
        }

        this.isGathering = true;
        // Clears the last request so the player is asked again after a restart even if the
        // shortfall is unchanged.
        this.lastRequestedResource = null;
        this.lastRequestedAmount = -1;
        this.phaseState.setCurrentState(BuildPhaseState.BuildState.RESOURCE_GATHERING);

        LOGGER.info("Resource gathering started for {}", citizen.getName().getString());
    }

    /**
     * Stoppe den Ressourcen-Sammel-Prozess
     */
    public void stopGathering() {
        this.isGathering = false;
        LOGGER.info("Resource gathering stopped");
    }

    /**
     * Haupttick-Methode
     */
    public void tick() {
        // Both conditions are needed because gathering can be active only after a chest is known,
        // and stopGathering clears isGathering.
        if (!isGathering || storageChest == null) return;

        gatheringTickCounter++;

        // Example: the counter reaches 20 on the twentieth call, a pass runs and the counter goes
        // back to 0.
        if (gatheringTickCounter >= GATHERING_INTERVAL) {
            gatheringTickCounter = 0;

            // Überprüfe alle benötigten Ressourcen
            if (areAllResourcesGathered()) {
                // Alle Ressourcen gesammelt - starte Build Phase
                phaseState.setCurrentState(BuildPhaseState.BuildState.BUILDING);
                // The completion check runs before any gathering attempt, so an empty required map
                // moves straight to BUILDING on the first pass.
                chatHandler.notifyBuildStarted();
                // Only isGathering is cleared; the state stays BUILDING for the code that watches
                // it.
                stopGathering();
                return;
            }

            // Versuche, nächste Ressource zu holen
            gatherNextResource();
        }
    }

    /**
     * Versuche, die nächste benötigte Ressource zu holen
     */
    private void gatherNextResource() {
        // Handles only the first short resource in the map's iteration order, so different
        // shortages are worked on one per pass.
        Map<String, Integer> required = phaseState.getRequiredResources();
        Map<String, Integer> progress = phaseState.getGatheringProgress();

        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String resourceType = entry.getKey();
            int amount = entry.getValue();
            int currentAmount = progress.getOrDefault(resourceType, 0);

            // Passes the shortfall, not the total: need 64 and have 40 gives a request for 24.
            if (currentAmount < amount) {
                // Dieser Resource fehlt noch
                attemptToGatherResource(resourceType, amount - currentAmount);
                return;
            }
        }
    }

    /**
     * Versuche, eine spezifische Ressource zu holen
     */
    private void attemptToGatherResource(String resourceType, int amount) {
        LOGGER.info("Attempting to gather {} (need {})", resourceType, amount);

        // 1. Versuche aus der Lager-Kiste
        if (storageChest != null && chestInteraction != null) {
            // Only reached with a storage chest set; a null chestInteraction skips straight to the
            // nearby search.
            List<ItemStack> retrieved = chestInteraction.retrieveItemsFromChest(resourceType, amount);
            if (!retrieved.isEmpty()) {
                int retrievedAmount = retrieved.stream()
                    .mapToInt(ItemStack::getCount)
                    .sum();

                // A non-empty list whose counts add up to zero falls through to the nearby-chest
                // search.
                if (retrievedAmount > 0) {
                    registerResourceReceived(resourceType, retrievedAmount);
                    chatHandler.sendCitizenMessage(String.format(
                        "§a✓ %d × %s aus Kiste geholt!", retrievedAmount, resourceType));
                    LOGGER.info("Successfully retrieved {} {} from storage chest", retrievedAmount, resourceType);
                    return;
                }
            }
        }

        // 2. Suche nach Kisten in der Nähe und versuche von dort zu holen
        boolean foundInNearbyChests = searchNearbyChestsForResource(resourceType, amount);
        if (foundInNearbyChests) {
            return; // Ressourcen wurden gefunden
        }

        // 3. Frage Spieler um Hilfe
        if (resourceType.equals(lastRequestedResource) && amount == lastRequestedAmount) {
            // Same resource with the same shortfall as the last request stays silent, so the
            // player is asked once per distinct shortfall. If 24 were needed and 14 arrive, the
            // new shortfall of 10 triggers a fresh request.
            return;
        }
        lastRequestedResource = resourceType;
        lastRequestedAmount = amount;
        // A message supplied by phaseState takes precedence; null or empty falls back to the
        // generic request.
        String message = phaseState.getResourceRequestMessage(resourceType, amount);
        if (message != null && !message.isEmpty()) {
            chatHandler.sendCitizenMessage(message);
        } else {
            chatHandler.sendCitizenMessage(String.format(
                "§eIch brauche %d × %s!", amount, resourceType));
        }

        LOGGER.info("Requested from player: {} × {}", amount, resourceType);
    }

    /**
     * Suche nach verfügbaren Kisten in der Nähe und hole Ressourcen aus ihnen
     */
    private boolean searchNearbyChestsForResource(String resourceType, int amount) {
        if (!(level instanceof ServerLevel serverLevel)) {
            return false;
        }

        // Definiere Suchbereich um die Citizen-Position
        BlockPos citizenPos = citizen.blockPosition();
        // The box spans 33 × 7 × 33 positions around the citizen's block position (x and z from
        // -16 to 16, y from -3 to 3), which is 7623 checks on each pass that gets this far.
        int searchRadius = 16;

        for (int x = -searchRadius; x <= searchRadius; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    BlockPos checkPos = citizenPos.offset(x, y, z);

                    // Überprüfe, ob es eine Kiste ist
                    BlockEntity blockEntity = level.getBlockEntity(checkPos);
                    // Only chest block entities are searched; other containers are ignored.
                    if (blockEntity instanceof ChestBlockEntity chest) {
                        // Durchsuche die Kiste nach der benötigten Ressource
                        for (int i = 0; i < chest.getContainerSize(); i++) {
                            ItemStack stack = chest.getItem(i);
                            if (!stack.isEmpty()) {
                                Item item = stack.getItem();
                                // Known types match their mapped item; other types match the
                                // displayed item name exactly, with underscores read as spaces.
                                String itemName = item.getDescription().getString().toLowerCase();
                                // Mapped types match by item identity. Unmapped types compare the
                                // lower-cased display name with the type name, so "oak_log"
                                // matches "oak log".
                                Item wanted = RESOURCE_ITEMS.get(resourceType);
                                boolean matches = wanted != null
                                    ? item == wanted
                                    : itemName.equals(resourceType.toLowerCase().replace('_', ' '));

                                if (matches) {
                                    // Gefunden! Nehme die Items
                                    int needed = Math.min(stack.getCount(), amount);
                                    // split shrinks the chest's own stack, and setChanged marks
                                    // the chest so the removal is saved.
                                    ItemStack toTake = stack.split(needed);
                                    chest.setChanged();

                                    // The count is taken from the split stack, so it is the number
                                    // actually removed even when the slot held fewer than needed.
                                    registerResourceReceived(resourceType, toTake.getCount());
                                    chatHandler.sendCitizenMessage(String.format(
                                        "§a✓ %d × %s in Kiste bei [%d, %d, %d] gefunden!",
                                        toTake.getCount(), resourceType,
                                        checkPos.getX(), checkPos.getY(), checkPos.getZ()));

                                    LOGGER.info("Found {} {} in chest at {}", toTake.getCount(), resourceType, checkPos);
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }

        return false; // Keine Ressourcen in nahen Kisten gefunden
    }

    /**
     * Überprüfe, ob alle benötigten Ressourcen gesammelt sind
     */
    private boolean areAllResourcesGathered() {
        // Any required entry with no progress counts as 0, and an empty required map yields true.
        Map<String, Integer> required = phaseState.getRequiredResources();
        Map<String, Integer> progress = phaseState.getGatheringProgress();

        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String resourceType = entry.getKey();
            int amount = entry.getValue();
            int currentAmount = progress.getOrDefault(resourceType, 0);

            if (currentAmount < amount) {
                return false;
            }
        }

        return true;
    }

    /**
     * Registriere empfangene Ressource
     */
    public void registerResourceReceived(String resourceType, int amount) {
        // Amounts accumulate without a cap, so progress can exceed the requirement; summary and
        // completion checks only test greater-or-equal.
        Map<String, Integer> progress = phaseState.getGatheringProgress();
        int current = progress.getOrDefault(resourceType, 0);
        progress.put(resourceType, current + amount);

        chatHandler.notifyResourceReceived(resourceType, amount);

        LOGGER.info("Resource registered: {} x{}", resourceType, amount);
    }

    /**
     * Speichere gefundene Ressourcen in der Kiste
     */
    public void storeResourcesInChest() {
        // Needs a chest, like every chest operation here; otherwise it logs and returns without
        // storing.
        if (storageChest == null) {
            LOGGER.warn("No storage chest configured!");
            return;
        }

        // Sammle alle aktuellen Ressourcen
        List<ItemStack> itemsToStore = new ArrayList<>();
        Map<String, Integer> progress = phaseState.getGatheringProgress();

        for (Map.Entry<String, Integer> entry : progress.entrySet()) {
            String resourceType = entry.getKey();
            int amount = entry.getValue();

            // Progress entries without a RESOURCE_ITEMS mapping are left out of the stored items.
            Item item = RESOURCE_ITEMS.get(resourceType);
            if (item != null) {
                ItemStack stack = new ItemStack(item, amount);
                itemsToStore.add(stack);
            }
        }

        // Speichere in Kiste
        int stored = chestInteraction.storeItemsInChest(itemsToStore);
        // The logged number is whatever storeItemsInChest returns.
        LOGGER.info("Stored {} items in chest", stored);
    }

    /**
     * Hole Ressourcen aus der Kiste
     */
    public void retrieveResourcesFromChest() {
        if (storageChest == null) {
            LOGGER.warn("No storage chest configured!");
            return;
        }

        Map<String, Integer> required = phaseState.getRequiredResources();

        // Asks for the full required amount of each type regardless of current progress, and adds
        // whatever comes back.
        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String resourceType = entry.getKey();
            int amount = entry.getValue();

            // The retrieved amount is added to the gathering progress.
            List<ItemStack> retrieved = chestInteraction.retrieveItemsFromChest(resourceType, amount);
            int retrievedAmount = retrieved.stream().mapToInt(ItemStack::getCount).sum();
            if (retrievedAmount > 0) {
                registerResourceReceived(resourceType, retrievedAmount);
            }
            // The log shows the number of stacks returned, not the item count summed above.
            LOGGER.info("Retrieved {} items of type {} from chest", retrieved.size(), resourceType);
        }
    }

    /**
     * Erhalte Zusammenfassung des Fortschritts
     */
    public String getProgressSummary() {
        Map<String, Integer> required = phaseState.getRequiredResources();
        Map<String, Integer> progress = phaseState.getGatheringProgress();

        StringBuilder summary = new StringBuilder();
        summary.append("§6Ressourcen-Status:\n");

        for (Map.Entry<String, Integer> entry : required.entrySet()) {
            String resourceType = entry.getKey();
            int need = entry.getValue();
            int have = progress.getOrDefault(resourceType, 0);

            // A type is marked done once have is greater than or equal to need, the same test that
            // areAllResourcesGathered uses.
            String status = have >= need ? "§a✓" : "§c✗";
            summary.append(String.format("%s %s: %d/%d\n", status, resourceType, have, need));
        }

        return summary.toString();
    }

    /**
     * Ist Gathering aktiv?
     */
    public boolean isGathering() {
        return isGathering;
    }

    /**
     * Erhalte Storage Chest Position
     */
    public BlockPos getStorageChest() {
        return storageChest;
    }
}
