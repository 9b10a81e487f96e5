/*
 * Compares a required-material list against the contents of a container and reports any shortfall
 * to a player, phrased as coming from the citizen. setRequiredMaterials stores a name-to-count
 * map, and startMonitoring takes a snapshot and reports the result at once. After that, tick
 * rescans the container every twentieth call and recomputes, without sending a message, when the
 * per-item totals differ from the last snapshot. onInventoryClosed reports again while monitoring
 * is on. The container is summed per item string, and blueprint names are translated through a
 * fixed table so both sides use the same keys.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MaterialTracker - Überwacht ein Inventar auf benötigte Materialien
 *
 * Features:
 * - Vergleicht blueprint materials vs available inventory
 * - Fehlende Materialien Liste zurückgeben
 * - Inventar-Überwachung aktiv halten
 */
public class MaterialTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialTracker.class);

    private final PathfinderMob citizen;
    private final ServerPlayer player;
    private final Container inventory;
    /**
     * Keyed by the blueprint's own material names, not by item strings, and replaced as a whole by
     * setRequiredMaterials.
     */
    private Map<String, Integer> requiredMaterials;
    /**
     * Per-item totals from the last scan; it is only compared for equality, so moving items
     * between slots without changing totals does not count as a change.
     */
    private Map<String, Integer> lastInventorySnapshot;
    private boolean isMonitoring;
    /**
     * Counts monitored tick calls since the last scan; it is not reset by stopMonitoring, so a
     * later start resumes from the old count.
     */
    private int tickCounter;
    private static final int UPDATE_INTERVAL = 20; // Überprüfe alle 20 Ticks

    public MaterialTracker(PathfinderMob citizen, ServerPlayer player, Container inventory) {
        this.citizen = citizen;
        this.player = player;
        this.inventory = inventory;
        this.requiredMaterials = new HashMap<>();
        this.lastInventorySnapshot = new HashMap<>();
        this.isMonitoring = false;
        this.tickCounter = 0;
    }

    /**
     * Setze die benötigten Materialien
     * @param materials Map mit Material-ID und Anzahl
     */
    public void setRequiredMaterials(Map<String, Integer> materials) {
        // Copies the caller's map so later edits to it do not change the requirements; this
        // neither triggers a check nor refreshes the snapshot.
        this.requiredMaterials = new HashMap<>(materials);
        LOGGER.info("Required materials set: {}", materials);
    }

    /**
     * Starte Inventar-Überwachung
     */
    public void startMonitoring() {
        // tick and onInventoryClosed do nothing until this flag is set.
        this.isMonitoring = true;
        // Erste Snapshot erstellen
        this.lastInventorySnapshot = getCurrentInventory();
        LOGGER.info("Started monitoring inventory");
        // Reports right away with feedback, so the player learns the status on start before any
        // inventory change.
        checkMaterials(true);
    }

    /**
     * Beende Inventar-Überwachung
     */
    public void stopMonitoring() {
        // Only the flag changes; the snapshot and requirements are kept, and the next
        // startMonitoring takes a fresh snapshot.
        this.isMonitoring = false;
        LOGGER.info("Stopped monitoring inventory");
    }

    /**
     * Call this in the citizen's tick method
     */
    public void tick() {
        if (!isMonitoring) return;
        
        tickCounter++;
        // Example: the 20th, 40th, 60th monitored call each trigger a scan, and the counter
        // returns to 0 each time.
        if (tickCounter >= UPDATE_INTERVAL) {
            tickCounter = 0;
            checkForInventoryChanges();
        }
    }

    /**
     * Überprüfe auf Änderungen im Inventar
     */
    private void checkForInventoryChanges() {
        Map<String, Integer> currentInventory = getCurrentInventory();
        if (!currentInventory.equals(lastInventorySnapshot)) {
            LOGGER.info("Inventory changed, checking materials...");
            // false means the result is computed and discarded without messaging the player; the
            // visible effect here is the log line.
            checkMaterials(false);
            // The snapshot only advances when a change was seen, so the next comparison is against
            // the newest contents.
            lastInventorySnapshot = currentInventory;
        }
    }

    /**
     * Erhalte aktuelle Inventar-Inhalte als Map
     * @return Map mit Material-ID und Anzahl
     */
    private Map<String, Integer> getCurrentInventory() {
        Map<String, Integer> contents = new HashMap<>();
        // Visits every slot and skips empty stacks, so a container with nothing in it yields an
        // empty map.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                // Items are keyed by their toString form, the same form getMissingMaterials
                // builds, so lookups on both sides match.
                String itemName = stack.getItem().toString();
                // Sums stacks of the same item across slots: stacks of 64 and 10 give a total of
                // 74.
                contents.merge(itemName, stack.getCount(), Integer::sum);
            }
        }
        return contents;
    }

    /**
     * Überprüfe ob alle benötigten Materialien vorhanden sind
     * @param sendFeedback ob Nachricht an Spieler gesendet werden soll
     * @return true wenn alle Materialien vorhanden
     */
    public boolean checkMaterials(boolean sendFeedback) {
        // Rescans the container on each call instead of relying on the snapshot, so the answer
        // reflects the current contents.
        Map<String, Integer> missing = getMissingMaterials();
        
        // With no requirements set, the missing map is empty, so this also returns true and, with
        // feedback, announces that everything is present.
        if (missing.isEmpty()) {
            if (sendFeedback) {
                sendMessageToCitizen("§aAlle Materialien sind da! Ich kann mit dem Bau beginnen.");
            }
            return true;
        } else {
            if (sendFeedback) {
                reportMissingMaterials(missing);
            }
            return false;
        }
    }

    /**
     * Berechne fehlende Materialien
     * @return Map mit fehlenden Materialien und Anzahl
     */
    public Map<String, Integer> getMissingMaterials() {
        Map<String, Integer> currentInventory = getCurrentInventory();
        Map<String, Integer> missing = new HashMap<>();
        
        for (Map.Entry<String, Integer> entry : requiredMaterials.entrySet()) {
            String materialName = entry.getKey();
            int required = entry.getValue();
            
            // Suche nach dem Item im Inventar und konvertiere
            net.minecraft.world.item.Item item = getItemForBlockName(materialName);
            // Names not in the translation table fall back to the raw blueprint name, which only
            // matches if it equals an inventory key exactly.
            String itemName = item != null ? item.toString() : materialName;
            
            // An item absent from the container counts as 0 available.
            int available = currentInventory.getOrDefault(itemName, 0);

            // Example: 64 required and 40 available record 24 as missing; a surplus of one
            // material never offsets another.
            if (available < required) {
                // Stored under the blueprint's name rather than the item string, so the report
                // uses the blueprint's wording.
                missing.put(materialName, required - available);
            }
        }
        
        return missing;
    }

    /**
     * Melde fehlende Materialien an Spieler
     * @param missing Map der fehlenden Materialien
     */
    private void reportMissingMaterials(Map<String, Integer> missing) {
        // A header followed by one line per missing material, in HashMap iteration order, which is
        // unspecified.
        StringBuilder msg = new StringBuilder("§eNoch benötigt:\n");
        for (Map.Entry<String, Integer> entry : missing.entrySet()) {
            // Example: a missing entry of oak planks with count 24 becomes the line "- 24x oak
            // planks" after its formatting prefix.
            msg.append(String.format("§7- %dx %s\n", entry.getValue(), entry.getKey()));
        }
        sendMessageToCitizen(msg.toString());
    }

    /**
     * Aufgerufen wenn Spieler Inventar schließt
     */
    public void onInventoryClosed() {
        // Closing the inventory while not monitoring sends no message and does no check.
        if (!isMonitoring) return;
        LOGGER.info("Player closed inventory, checking materials...");
        checkMaterials(true);
    }

    /**
     * Sende Nachricht an Citizen
     * @param message Nachricht
     */
    private void sendMessageToCitizen(String message) {
        // The citizen's display name leads the message so the player reads it as spoken by that
        // citizen.
        String citizenName = citizen.getName().getString();
        player.sendSystemMessage(Component.literal("§e" + citizenName + "§r: " + message));
    }
    
    /**
     * Konvertiere Block-Namen zu Item
     * @param blockName Block name the blueprint asks about
     * @return Item or null
     */
    private net.minecraft.world.item.Item getItemForBlockName(String blockName) {
        // Normalize
        blockName = blockName.toLowerCase().trim();
        
        // Direct mappings
        net.minecraft.world.item.Item item = null;
        
        // The input was lowercased and trimmed, so "Oak Planks " matches; most entries accept both
        // the spaced and the underscore form, and any unlisted name leaves item null.
        switch (blockName) {
            case "oak planks":
            case "oak_planks":
                item = net.minecraft.world.item.Items.OAK_PLANKS;
                break;
            case "brick":
            case "bricks":
            case "brick_block":
                item = net.minecraft.world.item.Items.BRICKS;
                break;
            case "stone bricks":
            case "stone_bricks":
                item = net.minecraft.world.item.Items.STONE_BRICKS;
                break;
            case "oak door":
            case "oak_door":
                item = net.minecraft.world.item.Items.OAK_DOOR;
                break;
            case "glass pane":
            case "glass_pane":
                item = net.minecraft.world.item.Items.GLASS_PANE;
                break;
            case "glass":
                item = net.minecraft.world.item.Items.GLASS;
                break;
            case "torch":
                item = net.minecraft.world.item.Items.TORCH;
                break;
            case "oak slab":
            case "oak_slab":
                item = net.minecraft.world.item.Items.OAK_SLAB;
                break;
            case "stone":
                item = net.minecraft.world.item.Items.STONE;
                break;
            case "cobblestone":
                item = net.minecraft.world.item.Items.COBBLESTONE;
                break;
            case "dirt":
                item = net.minecraft.world.item.Items.DIRT;
                break;
            case "grass block":
            case "grass_block":
                item = net.minecraft.world.item.Items.GRASS_BLOCK;
                break;
            case "crafting table":
            case "crafting_table":
                item = net.minecraft.world.item.Items.CRAFTING_TABLE;
                break;
            case "furnace":
                item = net.minecraft.world.item.Items.FURNACE;
                break;
            case "chest":
                item = net.minecraft.world.item.Items.CHEST;
                break;
            default:
                break;
        }
        
        return item;
    }
    
    /**
     * Konvertiere Item zu Block
     * @param item The item
     * @return Block or null
     */
    private net.minecraft.world.level.block.Block getBlockForItem(net.minecraft.world.item.Item item) {
        // Direct mappings
        if (item == net.minecraft.world.item.Items.OAK_PLANKS) return net.minecraft.world.level.block.Blocks.OAK_PLANKS;
        // Identity checks against the item constants, covering the same materials as
        // getItemForBlockName; any other item yields null.
        if (item == net.minecraft.world.item.Items.BRICKS) return net.minecraft.world.level.block.Blocks.BRICKS;
        if (item == net.minecraft.world.item.Items.STONE_BRICKS) return net.minecraft.world.level.block.Blocks.STONE_BRICKS;
        if (item == net.minecraft.world.item.Items.OAK_DOOR) return net.minecraft.world.level.block.Blocks.OAK_DOOR;
        if (item == net.minecraft.world.item.Items.GLASS_PANE) return net.minecraft.world.level.block.Blocks.GLASS_PANE;
        if (item == net.minecraft.world.item.Items.GLASS) return net.minecraft.world.level.block.Blocks.GLASS;
        if (item == net.minecraft.world.item.Items.TORCH) return net.minecraft.world.level.block.Blocks.TORCH;
        if (item == net.minecraft.world.item.Items.OAK_SLAB) return net.minecraft.world.level.block.Blocks.OAK_SLAB;
        if (item == net.minecraft.world.item.Items.STONE) return net.minecraft.world.level.block.Blocks.STONE;
        if (item == net.minecraft.world.item.Items.COBBLESTONE) return net.minecraft.world.level.block.Blocks.COBBLESTONE;
        if (item == net.minecraft.world.item.Items.DIRT) return net.minecraft.world.level.block.Blocks.DIRT;
        if (item == net.minecraft.world.item.Items.GRASS_BLOCK) return net.minecraft.world.level.block.Blocks.GRASS_BLOCK;
        if (item == net.minecraft.world.item.Items.CRAFTING_TABLE) return net.minecraft.world.level.block.Blocks.CRAFTING_TABLE;
        if (item == net.minecraft.world.item.Items.FURNACE) return net.minecraft.world.level.block.Blocks.FURNACE;
        if (item == net.minecraft.world.item.Items.CHEST) return net.minecraft.world.level.block.Blocks.CHEST;
        
        return null;
    }

    /**
     * Überprüfe ob gerade überwacht wird
     * @return true wenn AKTIV
     */
    public boolean isMonitoring() {
        return isMonitoring;
    }

    /**
     * Erhalte benötigte Materialien
     * @return Map mit Material und Anzahl
     */
    public Map<String, Integer> getRequiredMaterials() {
        // Returns the internal map itself, so changes made through it affect later checks until
        // setRequiredMaterials replaces it.
        return requiredMaterials;
    }
}
