package com.fenravan.iv.citizen;

import com.fenravan.iv.citycourt.CityJurisdiction;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.village.VillageDayCycle;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Daily citizen economy settlement. Runs once per Minecraft day: every
 * worker of a level earns its daily wage from the jurisdiction owner of its
 * workplace, and pays rent per bed to the owner of its home.
 */
public final class CitizenEconomySystem {
    /**
     * Settlement is global per day, and the marker in EconomyDay lives only in overworld storage.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenEconomySystem.class);

    /** Daily wage per citizen. */
    private static final long BASE_DAILY_WAGE = 80L;

    private CitizenEconomySystem() {
    }

    /**
     * Called each server tick; settles at most once per day. The last
     * processed day is persisted, so a restart does not settle a day twice.
     */
    public static void tick(MinecraftServer server) {
        if (server == null) {
            return;
        }
        ServerLevel overworld = server.overworld();
        if (overworld == null) {
            return;
        }
        // A day is 24000 ticks, so day time 50000 maps to day 2. Setting the time backwards never
        // re-settles an earlier day, because only a greater day passes the check.
        long currentDay = overworld.getDayTime() / 24000L;
        EconomyDay marker = EconomyDay.get(overworld);
        if (currentDay <= marker.lastProcessedDay) {
            return;
        }
        // The day is marked before settling, so a failure below is logged and never retried for
        // that day.
        marker.lastProcessedDay = currentDay;
        marker.setDirty();

        for (ServerLevel level : server.getAllLevels()) {
            try {
                // Each level settles in its own try block, so a failure in one dimension does not
                // block the others or the steps that follow.
                settleCitizens(level, currentDay);
            } catch (Exception e) {
                LOGGER.warn("Citizen economy settlement failed in {}: {}", level.dimension().location(), e.toString());
            }
        }
        // Recurring player payments settle alongside the citizen economy
        try {
            DiplomacyManager.getPaymentManager().processDailyPayments(overworld);
        } catch (Exception e) {
            LOGGER.warn("Recurring player payments failed: {}", e.toString());
        }
        // Village economy settles daily as well
        try {
            VillageDayCycle.settle(overworld, currentDay);
        } catch (Exception e) {
            LOGGER.warn("Village economy settlement failed: {}", e.toString());
        }
    }

    private static void settleCitizens(ServerLevel level, long currentDay) {
        int paid = 0;
        int charged = 0;
        for (BaseWorkerEntity worker : WorkerRegistry.getInstance().getAllWorkers(level)) {
            if (worker == null || !worker.isAlive()) {
                continue;
            }
            UUID citizenId = worker.getUUID();
            // Wage is paid before rent, so a citizen's wage for the day can cover the same day's
            // rent.
            if (payDailyWage(level, worker, citizenId)) {
                paid++;
            }
            if (chargeDailyRent(level, worker, citizenId)) {
                charged++;
            }
        }
        if (paid > 0 || charged > 0) {
            LOGGER.debug("Day {}: paid {} wage(s), collected {} rent(s) in {}",
                    currentDay, paid, charged, level.dimension().location());
        }
    }

    /**
     * Pays the citizen's daily wage from the workplace's jurisdiction owner.
     * Citizens without a workplace or without an employer go unpaid.
     */
    private static boolean payDailyWage(ServerLevel level, BaseWorkerEntity worker, UUID citizenId) {
        BlockPos workplace = worker.getAnchor();
        if (workplace == null) {
            return false;
        }
        UUID employer = CityJurisdiction.resolveCityOwnerAt(workplace);
        if (employer == null) {
            return false;
        }
        return CitizenWallet.payWage(employer, citizenId, BASE_DAILY_WAGE, "CITIZEN_DAILY_WAGE");
    }

    /**
     * Collects the configured rent per bed for the citizen's home owner. Homes
     * without an owner, or citizens who cannot pay, go unrented without penalty.
     */
    private static boolean chargeDailyRent(ServerLevel level, BaseWorkerEntity worker, UUID citizenId) {
        BlockPos homePos = worker.getHome();
        // An unloaded home is skipped instead of being loaded, so that citizen pays no rent for
        // the day.
        if (homePos == null || !level.isLoaded(homePos)) {
            return false;
        }
        if (!(level.getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home)) {
            return false;
        }
        UUID landlord = home.getOwnerUUID();
        // A citizen who owns its own home pays itself no rent.
        if (landlord == null || landlord.equals(citizenId)) {
            return false;
        }
        long rent = VillagersHomeBlockEntity.getRentPerBedPerDay();
        long paid = CitizenWallet.collect(citizenId, rent, "CITIZEN_DAILY_RENT");
        // Rent is credited only for the amount actually collected, which may be less than the full
        // rent.
        if (paid <= 0L) {
            LOGGER.debug("Citizen {} could not pay rent of {}", citizenId, rent);
            return false;
        }
        CitizenWallet.credit(landlord, paid, "CITIZEN_DAILY_RENT");
        return true;
    }

    /** Server-wide settlement marker so a day is processed exactly once. */
    public static class EconomyDay extends SavedData {
        private static final String DATA_NAME = "iv_citizen_economy_day";
        /**
         * -1 lets day 0 settle on the very first tick of a new world.
         */
        private long lastProcessedDay = -1L;

        public static EconomyDay get(ServerLevel overworld) {
            return overworld.getDataStorage().computeIfAbsent(
                    new SavedData.Factory<>(EconomyDay::new, EconomyDay::load),
                    DATA_NAME);
        }

        @Override
        public @NotNull CompoundTag save(
                @NotNull CompoundTag tag,
                HolderLookup.@NotNull Provider registries) {
            tag.putLong("lastProcessedDay", lastProcessedDay);
            return tag;
        }

        public static EconomyDay load(CompoundTag tag, HolderLookup.Provider registries) {
            EconomyDay data = new EconomyDay();
            // Missing data keeps -1, so an old save settles the current day once.
            if (tag != null && tag.contains("lastProcessedDay")) {
                data.lastProcessedDay = tag.getLong("lastProcessedDay");
            }
            return data;
        }
    }
}
