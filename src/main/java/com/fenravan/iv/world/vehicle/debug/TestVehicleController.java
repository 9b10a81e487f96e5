/*
 * Debug helper that takes the first registered server vehicle and drives it forward for a fixed
 * time. startAutoVehicleTest finds the vehicle and reports to the player, then startAutoFlyTicker
 * runs a java.util.Timer on its own thread that repeatedly sets full throttle, zero steering and
 * engine on, and after the duration zeroes those controls and stops. The static activeTests map
 * holds one timer per vehicle id, so starting a test again on the same vehicle cancels the earlier
 * timer first.
 */
package com.fenravan.iv.world.vehicle.debug;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestVehicleController {
    private static final Logger LOGGER = LoggerFactory.getLogger(TestVehicleController.class);
    private static final Map<UUID, Timer> activeTests = new HashMap<>();

    public static void startAutoVehicleTest(ServerLevel level, BlockPos testBlockPos, Player player) {
        try {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            Collection<VehicleObjectServer> vehicles = registry.getServerVehicles();

            if (vehicles.isEmpty()) {
                LOGGER.warn("❌ TEST FAILED: Keine Fahrzeuge registriert!");
                // The true flag shows the message on the action bar rather than in chat.
                player.displayClientMessage(
                    Component.literal("§c❌ TEST FAILED: Kein Fahrzeug gefunden! Erstelle erst ein Fahrzeug."),
                    true
                );
                return;
            }

            // Which vehicle counts as first depends on the registry collection's iteration order.
            VehicleObjectServer vehicle = vehicles.stream().findFirst().orElse(null);
            if (vehicle == null) {
                LOGGER.warn("❌ TEST FAILED: Fahrzeug konnte nicht aus Collection abgerufen werden!");
                player.displayClientMessage(
                    Component.literal("§c❌ TEST FAILED: Fahrzeug-Fehler!"),
                    true
                );
                return;
            }

            UUID vehicleId = vehicle.getData().getId();
            LOGGER.info("✅ TEST VEHICLE FOUND: {} (ID: {})", vehicle.getData().getName(), vehicleId);

            player.displayClientMessage(
                Component.literal("§a✅ TEST VEHICLE: " + vehicle.getData().getName() + " wird nun fahren!"),
                true
            );

            // 30000 ms gives a 30 second run.
            startAutoFlyTicker(vehicle, 30000);

        } catch (Exception e) {
            // Any exception while finding the vehicle or starting the timer is logged and its
            // message shown to the player instead of propagating.
            LOGGER.error("❌ Error starting test vehicle", e);
            player.displayClientMessage(
                Component.literal("§c❌ TEST ERROR: " + e.getMessage()),
                true
            );
        }
    }

    private static void startAutoFlyTicker(VehicleObjectServer vehicle, long durationMs) {
        UUID vehicleId = vehicle.getData().getId();

        // Cancelling the old timer keeps two timers from writing the same vehicle's controls; the
        // new timer then replaces it in the map.
        if (activeTests.containsKey(vehicleId)) {
            activeTests.get(vehicleId).cancel();
        }

        Timer timer = new Timer();
        final long startTime = System.currentTimeMillis();
        // A one-element array lets the anonymous TimerTask increment a counter, since captured
        // locals must be effectively final.
        final int[] tickCount = {0};

        // Zero initial delay and a fixed 50 ms rate, so about 20 runs per second.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The time check runs before the controls are set, so the final run only resets
                // throttle, steering and engine and drops the map entry.
                if (System.currentTimeMillis() - startTime > durationMs) {
                    LOGGER.info("🛑 Test vehicle {} stopped after {}ms", vehicle.getData().getName(), durationMs);
                    cancel();
                    activeTests.remove(vehicleId);
                    vehicle.getData().setThrottle(0);
                    vehicle.getData().setSteering(0);
                    vehicle.getData().setEngineRunning(false);
                    return;
                }

                tickCount[0]++;
                // Controls are written again on every run, not just once, so the vehicle keeps
                // full throttle for the whole test.
                vehicle.getData().setThrottle(1.0f);
                vehicle.getData().setSteering(0.0f);
                vehicle.getData().setEngineRunning(true);

                // At 50 ms per run, every 20th run logs the position about once per second.
                if (tickCount[0] % 20 == 0) {
                    LOGGER.info("🚗 AUTO-FLY TICK {}: Vehicle {} position = {}",
                        tickCount[0],
                        vehicle.getData().getName(),
                        vehicle.getData().getShipWorldPosition()
                    );
                }
            }
        }, 0, 50);

        activeTests.put(vehicleId, timer);
        LOGGER.info("✅✅✅ AUTO-FLY STARTED for vehicle: {}", vehicle.getData().getName());
    }
}
