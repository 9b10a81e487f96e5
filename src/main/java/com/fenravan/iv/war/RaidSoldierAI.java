/*
 * Drives raiding soldiers through a per-soldier state machine. startInfiltration records a
 * SoldierRaidState for each soldier found in the level and sends it toward its assigned chest.
 * tickSoldierRaid is called per soldier and moves it from INFILTRATING to LOOTING to ESCAPING to
 * COMPLETED. All state lives in one static map keyed by soldier UUID and shared by every raid, and
 * a soldier with no entry is ignored by the tick. Reaching COMPLETED stops the per-tick work but
 * keeps the entry, so completeSoldierRaid must be called to drop it; getItemsLooted reads the
 * running total until then.
 */
package com.fenravan.iv.war;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Soldier AI for autonomous raid execution
 *
 * During a raid, soldiers:
 * 1. Move to target chest
 * 2. Steal resources from the chest
 * 3. Return with loot toward their spawn point
 */
public class RaidSoldierAI {

    private static final Logger LOGGER = LoggerFactory.getLogger(RaidSoldierAI.class);

    // Config for raid behavior
    private static final int LOOT_RANGE = 3; // blocks to reach chest
    /**
     * Counted in calls to tickSoldierRaid made while LOOTING, not in wall-clock time; at
     * Minecraft's 20 ticks per second, 40 ticks make two seconds.
     */
    private static final long LOOT_DURATION_TICKS = 40; // 2 seconds to loot
    /**
     * A second startInfiltration for the same soldier replaces its entry. That restarts it at
     * INFILTRATING with the new chest, its current position as spawn point and a zero loot count.
     */
    private static final Map<UUID, SoldierRaidState> soldierStates = new HashMap<>();

    /**
     * Start raid infiltration for soldiers
     */
    public static void startInfiltration(UUID raidId,
                                         Map<UUID, BlockPos> soldierToChestMap,
                                         ServerLevel level) {

        if (level == null) {
            LOGGER.warn("Cannot start raid infiltration {}: server level is null", raidId);
            return;
        }

        for (Map.Entry<UUID, BlockPos> entry : soldierToChestMap.entrySet()) {
            UUID soldierUUID = entry.getKey();
            BlockPos chestPos = entry.getValue();

            // UUIDs that do not resolve to a BaseSoldierEntity in this level get no state, so
            // later ticks for them do nothing. The position taken here at raid start is the spawn
            // point that handleEscape walks back to.
            if (level.getEntity(soldierUUID) instanceof BaseSoldierEntity soldier) {
                SoldierRaidState state = new SoldierRaidState(raidId, soldierUUID, chestPos, soldier.blockPosition());
                soldierStates.put(soldierUUID, state);

                // Command to move to chest
                NavigationCommandRouter.moveToInteraction(soldier, chestPos, 1.0);

                LOGGER.info("Soldier {} infiltrating towards chest at {}", soldierUUID, chestPos);
            }
        }
    }

    /**
     * Tick soldier raid behavior
     */
    public static void tickSoldierRaid(UUID soldierUUID, BaseSoldierEntity soldier, ServerLevel level) {
        SoldierRaidState state = soldierStates.get(soldierUUID);
        // Covers soldiers never started and soldiers already removed by completeSoldierRaid.
        if (state == null) return;

        switch (state.phase) {
            case INFILTRATING:
                handleInfiltration(soldier, state, level);
                break;
            case LOOTING:
                handleLooting(soldier, state, level);
                break;
            case ESCAPING:
                handleEscape(soldier, state, level);
                break;
            // COMPLETED lands here and does nothing; the entry stays until completeSoldierRaid
            // removes it.
            default:
                break;
        }
    }

    /**
     * Infiltration phase: Move to chest
     */
    private static void handleInfiltration(BaseSoldierEntity soldier, SoldierRaidState state, ServerLevel level) {
        // Navigation is re-issued on every tick until the router reports arrival, so a path that
        // was dropped midway is requested again on the next tick.
        if (NavigationCommandRouter.isAtInteraction(soldier, state.targetChestPos)) {
            NavigationCommandRouter.stop(soldier);
            state.phase = RaidPhase.LOOTING;
            // Resets the counter so that handleLooting counts the wait from zero.
            state.lootStartTick = 0;
            LOGGER.info("Soldier {} reached chest, starting looting", soldier.getUUID());
        } else {
            NavigationCommandRouter.moveToInteraction(soldier, state.targetChestPos, 1.0);
        }
    }

    /**
     * Looting phase: Wait at the chest, then steal items
     */
    private static void handleLooting(BaseSoldierEntity soldier, SoldierRaidState state, ServerLevel level) {
        // The counter is raised before the comparison, so the steal happens on the 40th LOOTING
        // tick. After ticks 1 to 39 the soldier keeps waiting; on tick 40 the check 40 >= 40
        // passes.
        state.lootStartTick++;

        if (state.lootStartTick >= LOOT_DURATION_TICKS) {
            // Try to steal from chest
            BlockEntity be = level.getBlockEntity(state.targetChestPos);
            // If the block entity there is no longer a chest, nothing is stolen, but the soldier
            // still switches to escaping, so the phase cannot stall.
            if (be instanceof ChestBlockEntity chest) {
                int itemsStolen = stealFromChest(chest, soldier);
                state.itemsLooted += itemsStolen;
                LOGGER.info("Soldier {} looted {} items from chest", soldier.getUUID(), itemsStolen);
            }

            // Switch to escape phase
            state.phase = RaidPhase.ESCAPING;
        }
    }

    /**
     * Escape phase: Return to spawn point with loot
     */
    private static void handleEscape(BaseSoldierEntity soldier, SoldierRaidState state, ServerLevel level) {
        // Move toward spawn point
        BlockPos spawnPos = state.spawnPoint;
        // This is a squared distance to the block centre compared against 2.0, so the soldier
        // counts as home within about 1.41 blocks. For example, being 1 block off on both x and z
        // gives 1 + 1 = 2, which is not above 2, so the raid completes.
        double distToSpawn = soldier.distanceToSqr(spawnPos.getX() + 0.5, spawnPos.getY() + 0.5, spawnPos.getZ() + 0.5);

        if (distToSpawn > 2.0) {
            NavigationCommandRouter.moveToExact(soldier, spawnPos, 1.2);
        } else {
            // Reached spawn
            NavigationCommandRouter.stop(soldier);
            state.phase = RaidPhase.COMPLETED;
            LOGGER.info("Soldier {} completed raid and returned home", soldier.getUUID());
        }
    }

    /**
     * Steal random items from chest into soldier inventory
     */
    private static int stealFromChest(ChestBlockEntity chest, BaseSoldierEntity soldier) {
        int itemsStolen = 0;

        // Iterate through chest inventory
        for (int i = 0; i < chest.getContainerSize(); i++) {
            // Each non-empty slot has its own 50% chance, so both which slots are robbed and how
            // many vary from call to call.
            if (!chest.getItem(i).isEmpty() && Math.random() < 0.5) {
                ItemStack item = chest.getItem(i);
                // Half the stack, rounded down, but at least one. A stack of 7 gives 3; a stack of
                // 1 gives 1, so the whole stack is taken.
                int stealCount = Math.max(1, item.getCount() / 2); // Steal half
                ItemStack stolenStack = item.copyWithCount(stealCount);

                try {
                    // A copy is offered so stolenStack stays unchanged, and the returned remainder
                    // is the part that did not fit. For example, offering 3 and getting 1 back
                    // means 2 were moved, and the chest slot shrinks by 2. Only moved items leave
                    // the chest, so a full inventory takes nothing from it.
                    ItemStack remainder = soldier.getInventory().addItem(stolenStack.copy());
                    int moved = stealCount - remainder.getCount();
                    if (moved > 0) {
                        item.shrink(moved);
                        chest.setChanged();
                        itemsStolen += moved;

                        LOGGER.debug("Soldier {} stole {} x {} from chest",
                            soldier.getUUID(), moved, item.getItem().getName(item).getString());
                    }
                } catch (Exception e) {
                    // An exception from the inventory is logged and the loop goes on with the next
                    // slot; that slot stays untouched because shrinking happens only after a
                    // successful add.
                    LOGGER.debug("Soldier {} could not store raid loot: {}", soldier.getUUID(), e.getMessage());
                }
            }
        }

        return itemsStolen;
    }

    /**
     * Mark soldier raid as complete and remove state
     */
    public static void completeSoldierRaid(UUID soldierUUID) {
        // Removes the entry and reads it in one step; for an unknown soldier nothing is logged.
        SoldierRaidState state = soldierStates.remove(soldierUUID);
        if (state != null) {
            LOGGER.info("Soldier {} raid completed with {} items looted",
                soldierUUID, state.itemsLooted);
        }
    }

    /**
     * Get state for a soldier (for debugging/monitoring)
     */
    public static SoldierRaidState getSoldierRaidState(UUID soldierUUID) {
        return soldierStates.get(soldierUUID);
    }

    /**
     * Get total loot collected by a soldier
     */
    public static int getItemsLooted(UUID soldierUUID) {
        SoldierRaidState state = soldierStates.get(soldierUUID);
        // An unknown soldier reports 0, the same as one that looted nothing.
        return state != null ? state.itemsLooted : 0;
    }

    /**
     * Soldier raid state tracking
     */
    public static class SoldierRaidState {
        public final UUID raidId;
        public final UUID soldierUUID;
        public final BlockPos targetChestPos;
        public final BlockPos spawnPoint;
        public RaidPhase phase = RaidPhase.INFILTRATING;
        public int itemsLooted = 0;
        /**
         * Despite its name, this holds the number of ticks spent in LOOTING, not a tick timestamp.
         */
        public int lootStartTick = 0;
        /**
         * Wall-clock milliseconds at construction, which getDurationMillis subtracts from the
         * current time.
         */
        public long startTime = System.currentTimeMillis();

        public SoldierRaidState(UUID raidId, UUID soldierUUID, BlockPos chestPos) {
            this(raidId, soldierUUID, chestPos, new BlockPos(0, 65, 0)); // Default spawn
        }

        public SoldierRaidState(UUID raidId, UUID soldierUUID, BlockPos chestPos, BlockPos spawnPoint) {
            this.raidId = raidId;
            this.soldierUUID = soldierUUID;
            this.targetChestPos = chestPos;
            // A null spawn point falls back to the same fixed position the three-argument
            // constructor uses.
            this.spawnPoint = spawnPoint != null ? spawnPoint : new BlockPos(0, 65, 0);
        }

        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }

        public String getRaidStateString() {
            // Only the first 8 characters of each UUID string, its first hex group, are shown.
            return String.format("Soldier %s | Raid %s | Phase: %s | Looted: %d items | Duration: %dms",
                soldierUUID.toString().substring(0, 8),
                raidId.toString().substring(0, 8),
                phase.displayName,
                itemsLooted,
                getDurationMillis());
        }
    }

    /**
     * Raid execution phases
     */
    public enum RaidPhase {
        /**
         * displayName is the text getRaidStateString prints for the phase.
         */
        INFILTRATING("🚶 Infiltriert"),
        LOOTING("🏃 Plündernd"),
        ESCAPING("🏃 Fliehend"),
        COMPLETED("✅ Fertig");

        public final String displayName;

        RaidPhase(String displayName) {
            this.displayName = displayName;
        }
    }
}
