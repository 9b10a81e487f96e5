package com.fenravan.iv.citizen;

import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource gathering system for citizens.
 *
 * Example: "Sammel 64 Eichenstämme"
 * 1. Citizen asks: "Welche Holzart?" → "Eiche"
 * 2. Citizen asks: "Ich brauche Werkzeuge!" → Player hits chest
 * 3. Citizen asks: "Wo soll ich Ressourcen ablegen?" → Player hits chest
 * 4. Citizen fetches axe from tool chest
 * 5. Citizen searches for oak logs
 * 6. Citizen chops trees until inventory full or target reached
 * 7. Citizen returns to storage chest and stores logs
 */
public class ResourceGatheringSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceGatheringSystem.class);

    private final CitizenEntity citizen;
    private final ServerPlayer player;
    private final SmartNavigationManager pathfinder;

    // State
    private GatheringState state;
    private ResourceType resourceType;
    private String materialVariant; // "oak", "birch", "iron", etc.

    // Positions
    private BlockPos storageChest; // Where to store resources
    private BlockPos toolChest; // Where tools are stored
    private BlockPos currentResourceTarget; // Current block being gathered
    private BlockPos currentResourceStandTarget; // Actual stand tile for currentResourceTarget

    // Gathering parameters
    private int gatheredCount = 0;
    private int targetAmount = 64;

    public enum GatheringState {
        IDLE,                   // Waiting for command
        WAITING_FOR_MATERIAL_SPEC, // Asking "Welches Holz?"
        WAITING_FOR_TOOL_CHEST,   // Asking "Wo Werkzeuge?"
        WAITING_FOR_STORAGE_CHEST, // Asking "Wo Ressourcen?"
        FETCHING_TOOLS,         // Going to tool chest
        SEARCHING_RESOURCES,    // Looking for logs/stone
        NAVIGATING_TO_RESOURCE, // Moving to resource
        GATHERING_RESOURCE,     // Breaking blocks
        RETURNING_TO_STORAGE,   // Going back to chest
        STORING_RESOURCES,      // Adding items to chest
        COMPLETED               // Task done
    }

    public enum ResourceType {
        WOOD,    // Logs (oak, birch, etc.)
        STONE,   // Stone, cobblestone
        ORE,     // Ore blocks
        CROPS,   // Harvestable crops
        CUSTOM   // Custom resource
    }

    public ResourceGatheringSystem(CitizenEntity citizen, ServerPlayer player) {
        this.citizen = citizen;
        this.player = player;
        this.state = GatheringState.IDLE;
        this.pathfinder = citizen.getSmartNavigation();
    }

    /**
     * Start resource gathering task based on player command.
     */
    public boolean startGathering(String playerMessage) {
        // Matching is by substring in this order, so a message naming both wood and stone starts a
        // wood task; "log" also matches words that merely contain it. Returns false and leaves
        // state untouched when nothing matches.
        String messageLower = playerMessage.toLowerCase();

        // Detect resource type
        if (messageLower.contains("holz") || messageLower.contains("wood") || messageLower.contains("log")) {
            resourceType = ResourceType.WOOD;
            state = GatheringState.WAITING_FOR_MATERIAL_SPEC;
            askForMaterialType();
            return true;
        } else if (messageLower.contains("stein") || messageLower.contains("stone") || messageLower.contains("cobblestone")) {
            resourceType = ResourceType.STONE;
            // Stone has no variant question, so the variant is fixed here and the flow skips
            // straight to the tool chest.
            materialVariant = "stone";
            state = GatheringState.WAITING_FOR_TOOL_CHEST;
            askForToolChest();
            return true;
        } else if (messageLower.contains("erz") || messageLower.contains("ore") || messageLower.contains("iron") || messageLower.contains("gold")) {
            resourceType = ResourceType.ORE;
            state = GatheringState.WAITING_FOR_MATERIAL_SPEC;
            askForOreType();
            return true;
        }

        return false; // Not a gathering command
    }

    /**
     * Ask player for material type (for wood).
     */
    private void askForMaterialType() {
        // Only wood lists its variants here; for ore an unknown answer makes processMaterialSpec
        // call this method, which then prints nothing and leaves the state at
        // WAITING_FOR_MATERIAL_SPEC.
        if (resourceType == ResourceType.WOOD) {
            sendCitizenMessage("§eWelche Holzart soll ich sammeln?");
            sendCitizenMessage("§7Verfügbar: §aoak, birch, spruce, jungle, acacia, dark_oak, cherry, mangrove");
            sendCitizenMessage("§7Beispiel: 'oak' oder 'Eiche'");
        }
    }

    /**
     * Ask player for ore type.
     */
    private void askForOreType() {
        sendCitizenMessage("§eWelches Erz soll ich sammeln?");
        sendCitizenMessage("§7Verfügbar: §airon, gold, copper, coal, diamond, emerald, redstone, lapis");
    }

    /**
     * Ask player for tool chest location.
     */
    private void askForToolChest() {
        sendCitizenMessage("§eIch brauche Werkzeuge!");
        sendCitizenMessage("§7Bitte schaue eine Kiste mit Werkzeugen an und §cschlage sie mit Linksklick§7.");
        sendCitizenMessage("§7Die Kiste sollte enthalten: " + getRequiredTools());
    }

    /**
     * Ask player for storage chest location.
     */
    private void askForStorageChest() {
        sendCitizenMessage("§eWo soll ich die Ressourcen ablegen?");
        sendCitizenMessage("§7Bitte schaue eine Kiste an und §cschlage sie mit Linksklick§7.");
    }

    /**
     * Get required tools for resource type.
     */
    private String getRequiredTools() {
        // Relies on resourceType being set; this is reached only after startGathering has chosen a
        // type.
        return switch (resourceType) {
            case WOOD -> "Axt (Axe)";
            case STONE, ORE -> "Spitzhacke (Pickaxe)";
            case CROPS -> "Hacke (Hoe)";
            default -> "Werkzeug";
        };
    }

    /**
     * Process player's material specification response.
     */
    public void processMaterialSpec(String spec) {
        if (state != GatheringState.WAITING_FOR_MATERIAL_SPEC) {
            return;
        }

        // The answer is trimmed and lower-cased, so " Eiche " maps to "oak"; wood and ore names
        // share one switch, so an ore name is accepted during a wood task too.
        String specLower = spec.toLowerCase().trim();

        // Match material variants
        materialVariant = switch (specLower) {
            case "oak", "eiche" -> "oak";
            case "birch", "birke" -> "birch";
            case "spruce", "fichte" -> "spruce";
            case "jungle", "dschungel" -> "jungle";
            case "acacia", "akazie" -> "acacia";
            case "dark_oak", "dark oak", "dunkle eiche" -> "dark_oak";
            case "cherry", "kirsche" -> "cherry";
            case "mangrove" -> "mangrove";
            // Ores
            case "iron", "eisen" -> "iron";
            case "gold" -> "gold";
            case "copper", "kupfer" -> "copper";
            case "coal", "kohle" -> "coal";
            case "diamond", "diamant" -> "diamond";
            case "emerald", "smaragd" -> "emerald";
            case "redstone", "rotstein" -> "redstone";
            case "lapis" -> "lapis";
            default -> null;
        };

        if (materialVariant == null) {
            sendCitizenMessage("§cIch kenne diese Materialart nicht!");
            askForMaterialType();
            return;
        }

        sendCitizenMessage("§aOk, ich sammle §e" + materialVariant + "§a!");
        state = GatheringState.WAITING_FOR_TOOL_CHEST;
        askForToolChest();
    }

    /**
     * Player designated tool chest (by hitting it).
     */
    public boolean confirmToolChest(BlockPos chestPos) {
        // Calls outside the expected state return false without a message, so a stray hit on a
        // chest does not skip a step.
        if (state != GatheringState.WAITING_FOR_TOOL_CHEST) {
            return false;
        }

        if (!isValidChest(chestPos)) {
            sendCitizenMessage("§cDas ist keine gültige Kiste!");
            return false;
        }

        toolChest = chestPos;
        sendCitizenMessage("§aWerkzeug-Kiste bestätigt bei: §e" + chestPos.toShortString());

        state = GatheringState.WAITING_FOR_STORAGE_CHEST;
        askForStorageChest();
        return true;
    }

    /**
     * Player designated storage chest (by hitting it).
     */
    public boolean confirmStorageChest(BlockPos chestPos) {
        if (state != GatheringState.WAITING_FOR_STORAGE_CHEST) {
            return false;
        }

        if (!isValidChest(chestPos)) {
            sendCitizenMessage("§cDas ist keine gültige Kiste!");
            return false;
        }

        storageChest = chestPos;
        sendCitizenMessage("§aLager-Kiste bestätigt bei: §e" + chestPos.toShortString());
        sendCitizenMessage("§aIch beginne jetzt mit dem Sammeln!");

        // From here on tick() drives the task; the chest state machine only advances through the
        // confirm methods.
        state = GatheringState.FETCHING_TOOLS;
        return true;
    }

    /**
     * Check if position is a valid chest.
     */
    private boolean isValidChest(BlockPos pos) {
        BlockState state = citizen.level().getBlockState(pos);
        return state.getBlock() instanceof net.minecraft.world.level.block.ChestBlock;
    }

    /**
     * Main tick for gathering system.
     */
    public void tick() {
        // States not listed here (IDLE, the WAITING states, COMPLETED) do nothing, but the
        // pathfinder is still ticked every call.
        switch (state) {
            case FETCHING_TOOLS -> tickFetchingTools();
            case SEARCHING_RESOURCES -> tickSearchingResources();
            case NAVIGATING_TO_RESOURCE -> tickNavigatingToResource();
            case GATHERING_RESOURCE -> tickGatheringResource();
            case RETURNING_TO_STORAGE -> tickReturningToStorage();
            case STORING_RESOURCES -> tickStoringResources();
        }
        pathfinder.tick();
    }

    /**
     * Fetch tools from tool chest.
     */
    private void tickFetchingTools() {
        // A new path is only requested when none is running, so an ongoing route is not restarted
        // every tick.
        if (!pathfinder.isNavigating()) {
            // Navigate to tool chest
            pathfinder.navigateTo(toolChest, 1.0);
        }

        // Check if reached
        if (citizen.blockPosition().closerThan(toolChest, 3.0)) {
            // Fetch tool from chest
            boolean hasTool = fetchToolFromChest();

            if (hasTool) {
                sendCitizenMessage("§aWerkzeug geholt! Ich suche jetzt nach Ressourcen...");
                state = GatheringState.SEARCHING_RESOURCES;
            } else {
                sendCitizenMessage("§cKeine passenden Werkzeuge in der Kiste gefunden!");
                state = GatheringState.IDLE;
            }
        }
    }

    /**
     * Fetch appropriate tool from chest.
     */
    private boolean fetchToolFromChest() {
        if (toolChest == null) {
            return false;
        }

        ServerLevel level = (ServerLevel) citizen.level();
        var be = level.getBlockEntity(toolChest);

        if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            // Search for required tool
            Class<?> toolClass = switch (resourceType) {
                case WOOD -> net.minecraft.world.item.AxeItem.class;
                case STONE, ORE -> net.minecraft.world.item.PickaxeItem.class;
                case CROPS -> net.minecraft.world.item.HoeItem.class;
                default -> null;
            };

            if (toolClass == null) {
                return false;
            }

            // Find tool in chest
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack stack = chest.getItem(i);
                if (!stack.isEmpty() && toolClass.isInstance(stack.getItem())) {
                    // Extract tool
                    ItemStack tool = chest.removeItem(i, 1);
                    citizen.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, tool);
                    LOGGER.info("Citizen {} fetched tool {} from chest", citizen.getCitizenName(), tool.getHoverName().getString());
                    return true;
                }
            }

            LOGGER.info("No suitable tool found in chest for resource type {}", resourceType);
            return false;
        }

        LOGGER.warn("Tool chest at {} is not a chest", toolChest);
        return false;
    }

    /**
     * Search for resources in the area.
     */
    private void tickSearchingResources() {
        // Simple radius search for target resources
        currentResourceTarget = findNearestResource();

        if (currentResourceTarget != null) {
            sendCitizenMessage("§7Ressource gefunden bei: " + currentResourceTarget.toShortString());
            state = GatheringState.NAVIGATING_TO_RESOURCE;
        } else {
            sendCitizenMessage("§cKeine Ressourcen in der Nähe gefunden!");
            state = GatheringState.IDLE;
        }
    }

    // Cached resource target to prevent expensive rescanning
    private long lastResourceSearchTime = 0;
    private BlockPos cachedResourceTarget = null;
    /**
     * Within 200 ms of the last scan the previous result is returned, even if that block has since
     * been broken by something other than this citizen.
     */
    private static final long RESOURCE_SEARCH_COOLDOWN = 200; // milliseconds between searches

    /**
     * Find nearest target resource within search radius.
     * Returns the cached result while the search cooldown is running.
     */
    private BlockPos findNearestResource() {
        // Check cache first
        long now = System.currentTimeMillis();
        if (now - lastResourceSearchTime < RESOURCE_SEARCH_COOLDOWN) {
            return cachedResourceTarget;
        }
        lastResourceSearchTime = now;

        BlockPos citizenPos = citizen.blockPosition();
        // Scans a 33 x 17 x 33 box around the citizen, 18,513 block lookups per full search; ties
        // keep the first block found. A block counts only where a citizen can stand to mine it.
        int searchRadius = 16;

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        int sampleRate = 1; // Check every N blocks for speed

        for (int x = -searchRadius; x <= searchRadius; x += sampleRate) {
            for (int z = -searchRadius; z <= searchRadius; z += sampleRate) {
                for (int y = -8; y <= 8; y++) { // Vertical range
                    BlockPos checkPos = citizenPos.offset(x, y, z);

                    if (isTargetResource(checkPos)) {
                        double dist = checkPos.distSqr(citizenPos);
                        if (dist < nearestDist && WorkInteractionHelper.hasAnyWorkStand(citizen.level(), checkPos)) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

        cachedResourceTarget = nearest;
        return nearest;
    }

    /**
     * Check if block is target resource.
     */
    private boolean isTargetResource(BlockPos pos) {
        BlockState state = citizen.level().getBlockState(pos);

        if (resourceType == ResourceType.WOOD) {
            // Check for specific wood type
            Block block = state.getBlock();
            // Only pillar blocks count as wood, which also lets stripped logs and similar pillars
            // through if their path matches.
            if (!(block instanceof net.minecraft.world.level.block.RotatedPillarBlock)) {
                return false; // Not a log block
            }

            // Get block registry name properly
            net.minecraft.resources.ResourceLocation blockKey = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(block);
            String blockNamespace = blockKey.getNamespace();
            String blockPath = blockKey.getPath();

            // Match by actual block path, not string manipulation
            return blockPath.contains(materialVariant) && blockPath.contains("log")
                    && !(materialVariant.equals("oak") && blockPath.contains("dark_oak"));

        } else if (resourceType == ResourceType.STONE) {
            return state.getBlock() == net.minecraft.world.level.block.Blocks.STONE ||
                   state.getBlock() == net.minecraft.world.level.block.Blocks.COBBLESTONE;

        } else if (resourceType == ResourceType.ORE) {
            net.minecraft.resources.ResourceLocation blockKey = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(state.getBlock());
            String blockPath = blockKey.getPath();
            // Same substring rule for ores, so "iron" matches both "iron_ore" and
            // "deepslate_iron_ore".
            return blockPath.contains(materialVariant) && blockPath.contains("ore");
        }

        return false;
    }

    /**
     * Navigate to resource.
     */
    private void tickNavigatingToResource() {
        if (currentResourceTarget == null) {
            currentResourceStandTarget = null;
            state = GatheringState.SEARCHING_RESOURCES;
            return;
        }

        // The previous stand tile is passed back so the helper can keep it; a null result drops
        // the target and searches again.
        currentResourceStandTarget = WorkInteractionHelper.findBestStand(
                citizen.level(),
                citizen,
                currentResourceTarget,
                currentResourceStandTarget);
        if (currentResourceStandTarget == null) {
            currentResourceTarget = null;
            state = GatheringState.SEARCHING_RESOURCES;
            return;
        }

        // Until the citizen can work from the stand tile, it keeps walking there and does not
        // start mining.
        if (!WorkInteractionHelper.canWorkFrom(citizen.level(), citizen, currentResourceStandTarget, currentResourceTarget)) {
            if (!pathfinder.isNavigating() || !currentResourceStandTarget.equals(pathfinder.getCurrentTarget())) {
                pathfinder.navigateTo(currentResourceStandTarget, 1.0);
            }
            return;
        }

        // Navigation is stopped before mining so the citizen does not walk away from the stand
        // tile.
        pathfinder.reset();
        // Look at the center of the target block
        citizen.getLookControl().setLookAt(currentResourceTarget.getX() + 0.5, currentResourceTarget.getY() + 0.5, currentResourceTarget.getZ() + 0.5);
		sendCitizenMessage("§7Beginne mit dem Abbau...");
		state = GatheringState.GATHERING_RESOURCE;
    }

    /**
     * Gather resource by breaking block.
     */
    private void tickGatheringResource() {
        if (currentResourceTarget == null) {
            currentResourceStandTarget = null;
            state = GatheringState.SEARCHING_RESOURCES;
            return;
        }

        // Check if block is already broken
        if (!isTargetResource(currentResourceTarget)) {
            sendCitizenMessage("§7Ressource abgebaut!");
            gatheredCount++;
            lastResourceSearchTime = 0;

            // Check if we have enough or need to return
            if (gatheredCount >= targetAmount || isInventoryFull()) {
                sendCitizenMessage("§aIch bringe die Ressourcen zur Kiste!");
                state = GatheringState.RETURNING_TO_STORAGE;
            } else {
                state = GatheringState.SEARCHING_RESOURCES;
            }
            return;
        }

        if (!WorkInteractionHelper.canWorkFrom(citizen.level(), citizen, currentResourceStandTarget, currentResourceTarget)) {
            state = GatheringState.NAVIGATING_TO_RESOURCE;
            return;
        }

        if (citizen.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Drops are spawned into the world; the stand is cleared so the next target picks a
            // fresh one.
            if (serverLevel.destroyBlock(currentResourceTarget, true, citizen)) {
                currentResourceStandTarget = null;
            }
        }
    }

    /**
     * Return to storage chest.
     */
    private void tickReturningToStorage() {
        if (storageChest == null) {
            sendCitizenMessage("§cKeine Lager-Kiste definiert!");
            state = GatheringState.IDLE;
            return;
        }

        if (!pathfinder.isNavigating()) {
            pathfinder.navigateTo(storageChest, 1.0);
        }

        if (citizen.blockPosition().closerThan(storageChest, 3.0)) {
            state = GatheringState.STORING_RESOURCES;
        }
    }

    /**
     * Store items in storage chest.
     */
    private void tickStoringResources() {
        // Storing happens in one tick; a failure here means the block entity is not a chest.
        boolean stored = storeItemsInChest();

        if (stored) {
            sendCitizenMessage("§aRessourcen abgelegt! Gesammelt: §e" + gatheredCount + "§a Stück");

            // gatheredCount is never reset, so after the target is reached any later return ends
            // the task as completed.
            if (gatheredCount >= targetAmount) {
                sendCitizenMessage("§aAuftrag abgeschlossen!");
                state = GatheringState.COMPLETED;
            } else {
                sendCitizenMessage("§7Ich sammle weiter...");
                state = GatheringState.SEARCHING_RESOURCES;
            }
        } else {
            sendCitizenMessage("§cKiste ist voll!");
            state = GatheringState.IDLE;
        }
    }

    /**
     * Store all items from citizen inventory to storage chest.
     */
    private boolean storeItemsInChest() {
        var be = citizen.level().getBlockEntity(storageChest);

        if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity chest) {
            // Transfer each slot from citizen to chest
            for (int i = 0; i < citizen.getInventory().getContainerSize(); i++) {
                ItemStack stack = citizen.getInventory().getItem(i);
                if (!stack.isEmpty()) {
                    // Try to add to chest
                    for (int j = 0; j < chest.getContainerSize(); j++) {
                        ItemStack chestStack = chest.getItem(j);
                        if (chestStack.isEmpty()) {
                            // A copy is stored because the citizen slot is cleared right after.
                            chest.setItem(j, stack.copy());
                            citizen.getInventory().setItem(i, ItemStack.EMPTY);
                            break;
                        } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(chestStack, stack)) {
                            // Stack items
                            int space = chestStack.getMaxStackSize() - chestStack.getCount();
                            if (space > 0) {
                                int transfer = Math.min(space, stack.getCount());
                                chestStack.grow(transfer);
                                stack.shrink(transfer);
                                if (stack.isEmpty()) {
                                    citizen.getInventory().setItem(i, ItemStack.EMPTY);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            chest.setChanged();
            // Returns true whenever the chest exists, even if some items did not fit.
            return true;
        }

        return false;
    }

    /**
     * Check if citizen inventory is full.
     */
    private boolean isInventoryFull() {
        for (int i = 0; i < citizen.getInventory().getContainerSize(); i++) {
            // A slot with any item counts as full, even a partial stack.
            if (citizen.getInventory().getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Send message to player with citizen prefix.
     */
    private void sendCitizenMessage(String message) {
        player.sendSystemMessage(
            net.minecraft.network.chat.Component.literal("§b[" + citizen.getCitizenName() + "] §f" + message)
        );
    }

    public GatheringState getState() {
        return state;
    }

    public boolean isActive() {
        // Both IDLE, including after an error, and COMPLETED count as inactive.
        return state != GatheringState.IDLE && state != GatheringState.COMPLETED;
    }
}
