/*
 * Fans two NeoForge post-tick events out to the mod's periodic systems from one place. The server
 * tick handler runs the ghast crater queue and raid processing every tick, then calls further
 * handlers on fixed intervals of the server tick count. The level tick handler does the same for
 * each server level, keyed on that level's game time. Each handler wraps its work in try/catch, so
 * an exception is logged instead of propagating to the event bus.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.city.PopulationImmigrationSystem;
import com.fenravan.iv.court.FinePaymentManager;
import com.fenravan.iv.disease.DiseaseEventHandler;
import com.fenravan.iv.event.ArchitectureWorldEventHandler;
import com.fenravan.iv.event.DailyEconomyTickHandler;
import com.fenravan.iv.event.DailyRentalIncomeHandler;
import com.fenravan.iv.event.FireEventHandler;
import com.fenravan.iv.event.FreshnessTickHandler;
import com.fenravan.iv.event.GoalTrackerInitHandler;
import com.fenravan.iv.event.PrisonTransportHandler;
import com.fenravan.iv.event.ResourceDistributionTickHandler;
import com.fenravan.iv.event.SeasonWeatherTickHandler;
import com.fenravan.iv.event.VSCollisionCompatibilityHandler;
import com.fenravan.iv.event.VehiclePhysicTickEventHandler;
import com.fenravan.iv.event.WanderingProfessorSpawner;
import com.fenravan.iv.military.MilitaryCampSystem;
import com.fenravan.iv.war.RaidWebSocketHandler;
import com.fenravan.iv.world.entity.GhastCraterQueue;
import com.fenravan.iv.world.entity.builder.BuilderUpgradeTickHandler;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers")
public final class ConsolidatedTickDispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsolidatedTickDispatcher.class);

    private ConsolidatedTickDispatcher() {}

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // The crater queue has its own try block, so its failure is logged with the stack trace
        // and does not stop the handlers below.
        try {
            GhastCraterQueue.tickServer(server);
        } catch (Exception e) {
            LOGGER.error("Ghast crater queue error at tick {}: {}", tick, e.getMessage(), e);
        }

        // All remaining server work shares one try block: an exception in any call skips every
        // later call in this block for this tick only, and the next tick starts over.
        try {
            RaidWebSocketHandler.processActiveRaids();

            if (tick % 20 == 0) {
                DailyEconomyTickHandler.dispatchTick(event);
                ArchitectureWorldEventHandler.dispatchTick(event);
                VSCollisionCompatibilityHandler.dispatchTick(event);
                MilitaryCampSystem.tickCamps(server.overworld());
            }

            // Remainder 5 offsets this phase from the 20, 100 and 1200 boundaries, so weather runs
            // at ticks 5, 45, 85 and never in the same tick as the every-20 group.
            if (tick % 40 == 5) {
                SeasonWeatherTickHandler.dispatchTick(event);
            }

            if (tick % 100 == 0) {
                GoalTrackerInitHandler.dispatchTick(event);
                FreshnessTickHandler.dispatchTick(event);
                ResourceDistributionTickHandler.dispatchTick(event);
            }

            // At the standard 20 ticks per second, 1200 ticks is one minute and 100 ticks is five
            // seconds.
            if (tick % 1200 == 0) {
                PrisonTransportHandler.dispatchTick(event);
                FinePaymentManager.dispatchTick(event);
                WanderingProfessorSpawner.dispatchTick(event);
            }
        } catch (Exception e) {
            LOGGER.error("ConsolidatedTickDispatcher ServerTick error at tick {}: {}", tick, e.getMessage());
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels fire this event as well; only ServerLevel instances go on, and the body
        // runs once per loaded server dimension per tick.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        long gameTime = level.getGameTime();

        try {
            // Immigration and emigration run for every city of this level on every tick, before
            // the interval-gated handlers; an exception in one city skips the rest of this tick's
            // level work.
            for (City city : CityDataManager.getInstance(level).getAllCities()) {
                PopulationImmigrationSystem.processImmigration(city.getCityId(), 24000);
                PopulationImmigrationSystem.processEmigration(city.getCityId());
            }
            com.fenravan.iv.world.irrigation.IrrigationGraphManager.tick(level);
            com.fenravan.iv.war.ConquestSystem.getInstance(level).tick();
            com.fenravan.iv.war.AttackSystem.getInstance(level).tick();
            // Because 5 and 10 divide 20 and 200, a game time such as 200 runs the disease,
            // builder, rental, vehicle and fire handlers all in the same tick.
            if (gameTime % 5 == 0) {
                DiseaseEventHandler.dispatchLevelTick(level);
            }
            if (gameTime % 10 == 0) {
                BuilderUpgradeTickHandler.dispatchLevelTick(level);
            }
            if (gameTime % 20 == 0) {
                DailyRentalIncomeHandler.dispatchLevelTick(level);
                VehiclePhysicTickEventHandler.dispatchLevelTick(level);
            }
            if (gameTime % 200 == 0) {
                FireEventHandler.dispatchLevelTick(level);
            }
        } catch (Exception e) {
            LOGGER.error("ConsolidatedTickDispatcher LevelTick error in {}: {}", level.dimension().location(), e.getMessage());
        }
    }
}
