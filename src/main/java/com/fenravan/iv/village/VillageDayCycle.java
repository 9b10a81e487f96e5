/*
 * Runs one day of village settlement on the overworld. It first registers newly found village
 * centers, then takes a rotating batch of up to eight villages. Upkeep runs for each village in
 * the batch, then one delivery pass runs over the whole economy, then growth runs for the same
 * batch. Each step is wrapped so that a failing village, or a failing delivery pass, only logs a
 * warning and the rest still run.
 */
package com.fenravan.iv.village;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daily village settlement. Each call settles a rotating batch of villages.
 */
public final class VillageDayCycle {

    private static final Logger LOGGER = LoggerFactory.getLogger(VillageDayCycle.class);

    /** How many villages are settled per in-game day. */
    public static final int VILLAGES_PER_DAY = 8;

    private VillageDayCycle() {
    }

    /** Settle one daily batch: upkeep, deliveries, then growth. */
    public static void settle(ServerLevel overworld, long currentDay) {
        VillageEconomyManager economy = VillageEconomyManager.get(overworld);

        int discovered = economy.syncWithRegistry(overworld);
        if (discovered > 0) {
            LOGGER.info("Registered {} newly discovered village(s) for trade", discovered);
        }
        // With no known villages there is nothing to batch, so the method stops before deliveries
        // or growth.
        if (economy.size() == 0) {
            return;
        }

        List<VillageProfile> batch = economy.nextBatch(VILLAGES_PER_DAY);

        for (VillageProfile village : batch) {
            try {
                VillageUpkeep.settleDay(overworld, village);
                // The growth day is stamped only when upkeep returned normally, because an
                // exception skips this line.
                village.setLastGrowthDay(currentDay);
            } catch (Exception e) {
                LOGGER.warn("Upkeep failed for village {}: {}",
                        village.getName(), e.toString());
            }
        }

        try {
            VillageTradeManager.get(overworld).processDailyDeliveries(overworld,
                    economy);
        } catch (Exception e) {
            LOGGER.warn("Village deliveries failed: {}", e.toString());
        }

        for (VillageProfile village : batch) {
            try {
                VillageGrowthSystem.tickGrowth(overworld, village, currentDay);
            } catch (Exception e) {
                LOGGER.warn("Growth failed for village {}: {}",
                        village.getName(), e.toString());
            }
        }

        // Marks the saved data dirty once after all steps, so changes made to profiles during the
        // day are persisted on the next save.
        economy.setDirty();
    }
}
