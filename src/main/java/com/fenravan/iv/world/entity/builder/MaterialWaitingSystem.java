package com.fenravan.iv.world.entity.builder;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * System to manage waiting for materials and pausing the build process.
 */
public class MaterialWaitingSystem {
    /**
     * Logger for missing-material, arrival and timeout messages.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialWaitingSystem.class);

    /**
     * Missing amount per block from the last check
     */
    private final Map<Block, Integer> missingMaterials = new HashMap<>();

    /**
     * Time when the material was first found missing
     */
    private final Map<Block, Long> materialRequestTimes = new HashMap<>();

    /**
     * Current status of the waiting
     */
    private MaterialWaitStatus currentStatus = MaterialWaitStatus.READY;

    /**
     * Timestamp of the last material check
     */
    private long lastMaterialCheckTime = 0;

    /**
     * Interval at which the material check is performed (in ms)
     */
    private static final long MATERIAL_CHECK_INTERVAL = 2000;

    /**
     * Checks if all required materials are available in the storage container.
     * @param buildersHut the hut with the storage container
     * @param requiredBlocks the blocks needed for the current build
     * @return true if all materials available, false otherwise
     */
    public boolean areMaterialsAvailable(BuildersHutBlockEntity buildersHut, List<BuildBlockEntry> requiredBlocks) {
        // Each non-air entry counts as one unit of the block its item places. Entries whose block
        // has no item form are skipped, since they could never be supplied from storage.
        Map<Block, Integer> requiredCounts = new HashMap<>();

        for (BuildBlockEntry entry : requiredBlocks) {
            if (entry != null && entry.getBlockState() != null && !entry.getBlockState().isAir()) {
                Block block = Block.byItem(entry.getBlockState().getBlock().asItem());
                ItemStack itemStack = new ItemStack(block.asItem());
                if (!itemStack.isEmpty()) {
                    requiredCounts.merge(block, 1, Integer::sum);
                }
            }
        }

        ItemStackHandler storage = buildersHut.getInventory();
        Map<Block, Integer> availableCounts = new HashMap<>();

        for (int i = 0; i < storage.getSlots(); i++) {
            ItemStack stack = storage.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // Block.byItem gives AIR for items that do not place a block, and those are
                // skipped. Stacks of the same block spread over several slots are added together.
                Block block = Block.byItem(stack.getItem());
                if (block != Blocks.AIR) {
                    availableCounts.put(block, availableCounts.getOrDefault(block, 0) + stack.getCount());
                }
            }
        }

        // Rebuilt on every check, so it reflects only the latest shortage. materialRequestTimes,
        // by contrast, keeps the time a block was first seen missing, even after that block is
        // delivered.
        missingMaterials.clear();

        for (Map.Entry<Block, Integer> required : requiredCounts.entrySet()) {
            Block block = required.getKey();
            int needed = required.getValue();
            int available = availableCounts.getOrDefault(block, 0);

            if (available < needed) {
                int missing = needed - available;
                missingMaterials.put(block, missing);

                // Only the first detection of a block records a time and logs a warning, so the
                // log is not repeated every interval.
                if (!materialRequestTimes.containsKey(block)) {
                    materialRequestTimes.put(block, System.currentTimeMillis());
                    LOGGER.warn("Material {} is missing {} units for build", block.getName().getString(), missing);
                }
            }
        }

        return missingMaterials.isEmpty();
    }

    /**
     * Gets the list of missing materials
     */
    public Map<Block, Integer> getMissingMaterials() {
        return new HashMap<>(missingMaterials);
    }

    /**
     * Returns the detailed list of missing items as a string
     */
    public String getMissingMaterialsDisplay() {
        if (missingMaterials.isEmpty()) {
            return "Alle Materialien verf\u00fcgbar!";
        }

        StringBuilder sb = new StringBuilder("\u00a7cFehlende Materialien:\n");
        for (Map.Entry<Block, Integer> entry : missingMaterials.entrySet()) {
            sb.append(" ").append(entry.getKey().getName().getString()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Starts the waiting state until all materials arrive
     */
    public void waitForMaterials(BuildersHutBlockEntity buildersHut, List<BuildBlockEntry> requiredBlocks, MaterialDeliveryCallback callback) {
        currentStatus = MaterialWaitStatus.WAITING;

        long currentTime = System.currentTimeMillis();
        // Storage is rescanned at most once every 2000 ms. Calls in between only set the status to
        // WAITING.
        if (currentTime - lastMaterialCheckTime >= MATERIAL_CHECK_INTERVAL) {
            lastMaterialCheckTime = currentTime;

            if (areMaterialsAvailable(buildersHut, requiredBlocks)) {
                // The status stays MATERIALS_ARRIVED until resumeBuild or cancel is called. The
                // next call to this method sets it back to WAITING.
                currentStatus = MaterialWaitStatus.MATERIALS_ARRIVED;
                LOGGER.info("Materials arrived! Resuming build.");
                if (callback != null) {
                    callback.onMaterialsArrived();
                }
            } else {
                // Goes through every block ever recorded since the last reset, not only the blocks
                // still missing. After 300000 ms, a block's timeout callback fires again on each
                // check that runs.
                for (Map.Entry<Block, Long> entry : materialRequestTimes.entrySet()) {
                    long requestAge = currentTime - entry.getValue();
                    if (requestAge > 300000) { // 5 minutes
                        LOGGER.warn("Material {} has been waiting for 5+ minutes", entry.getKey().getName().getString());
                        if (callback != null) {
                            callback.onMaterialTimeout(entry.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the first-seen times, so any later shortage starts a new five-minute window.
     */
    public void resumeBuild() {
        currentStatus = MaterialWaitStatus.READY;
        missingMaterials.clear();
        materialRequestTimes.clear();
        LOGGER.info("Build resumed after material delivery");
    }

    /**
     * Cancels the material waiting
     */
    public void cancel() {
        currentStatus = MaterialWaitStatus.CANCELLED;
        missingMaterials.clear();
        materialRequestTimes.clear();
        LOGGER.info("Material waiting cancelled");
    }

    /**
     * Returns the current status
     */
    public MaterialWaitStatus getStatus() {
        return currentStatus;
    }

    public long getWaitingTimeMillis() {
        // Reports 0 once the last check found nothing missing, even if older request times are
        // still stored.
        if (missingMaterials.isEmpty()) {
            return 0;
        }

        // Measures from the oldest first-seen time. The fallback to the current time gives 0 when
        // no times are stored.
        long oldestRequest = materialRequestTimes.values().stream()
                .mapToLong(Long::longValue)
                .min()
                .orElse(System.currentTimeMillis());

        return System.currentTimeMillis() - oldestRequest;
    }

    public String getWaitingTimeFormatted() {
        // Example: 125000 ms gives 125 s, which is 2 min and 5 sec. Anything under a minute shows
        // seconds only.
        long millis = getWaitingTimeMillis();
        long seconds = millis / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        if (minutes > 0) {
            return String.format("%d min %d sec", minutes, seconds);
        }
        return String.format("%d sec", seconds);
    }


    public enum MaterialWaitStatus {
        READY("\u00a7aReady\u00a7r"),
        WAITING("\u00a7eWaiting for Materials\u00a7r"),
        MATERIALS_ARRIVED("\u00a7bMaterials Arrived\u00a7r"),
        CANCELLED("\u00a7cCancelled\u00a7r");

        public final String displayName;

        MaterialWaitStatus(String displayName) {
            this.displayName = displayName;
        }
    }


    /**
     * Both callbacks run from inside waitForMaterials, on the thread that calls it, and only when
     * a storage check actually runs.
     */
    public interface MaterialDeliveryCallback {
        void onMaterialsArrived();

        void onMaterialTimeout(Block block);
    }
}
