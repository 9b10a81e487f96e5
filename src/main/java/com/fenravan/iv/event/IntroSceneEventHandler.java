package com.fenravan.iv.event;

import com.fenravan.iv.intro.IntroSceneManager;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.player.EntityDragger;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for intro scene related events.
 *
 * Responsibilities:
 * - Detect when players join a world
 * - Trigger intro scene for new players
 * - Freeze player movement during the intro scene
 * - Clean up vehicle bindings on logout, dimension change and respawn
 *
 * Note: NeoForge uses @EventBusSubscriber for static event registration.
 */
@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.GAME)
public class IntroSceneEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(IntroSceneEventHandler.class);

    /** Delay before starting intro after player joins (in ticks) */
    private static final int INTRO_START_DELAY_TICKS = 60; // 3 seconds

    /** Track ticks since player joined for each player */
    private static final Map<UUID, Integer> playerJoinTicks = new ConcurrentHashMap<>();

    /**
     * Handle player login - start intro scene timer for new players.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.level().isClientSide) {
            return;
        }

        ServerLevel serverLevel = player.serverLevel();
        IntroSceneManager manager = IntroSceneManager.get(serverLevel);

        // Check if player should see intro
        if (manager.shouldShowIntro(player.getUUID())) {
            LOGGER.info("Player {} should see intro - scheduling...", player.getName().getString());
            // Counting starts at zero here; onPlayerTick advances it and starts the intro once the
            // delay is reached.
            playerJoinTicks.put(player.getUUID(), 0);
        } else {
            LOGGER.debug("Player {} has already seen intro", player.getName().getString());
        }
    }

    /**
     * Handle player logout - clean up tracking, cancel intro, AND cleanup vehicle.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Dropping the counter first stops a pending intro from firing for a player who is no
        // longer online.
        playerJoinTicks.remove(player.getUUID());

        if (player.level() instanceof ServerLevel serverLevel) {
            IntroSceneManager manager = IntroSceneManager.get(serverLevel);
            manager.cancelIntroScene(player.getUUID());
        }

        // ===== VEHICLE CLEANUP =====
        // If player logs out while in vehicle mode, force unbind
        UUID playerId = player.getUUID();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        VehicleObjectServer vehicle = registry.getPlayerVehicle(playerId);

        if (vehicle != null) {
            LOGGER.info("Player {} logged out - cleaning up vehicle binding to {}",
                    player.getName().getString(),
                    vehicle.getData().getName());

            // Force remove from vehicle data
            vehicle.removePlayer(playerId);

            // Clean up dragging
            EntityDragger.INSTANCE.onPlayerLeaveVehicle(playerId, player);
        }
        // ===== END VEHICLE CLEANUP =====
    }

    /**
     * Handle player tick - check if intro delay has passed AND freeze movement during the intro.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        if (player.level().isClientSide) {
            return; // Server-side only
        }

        UUID playerUUID = player.getUUID();

        // Check for intro delay
        if (playerJoinTicks.containsKey(playerUUID)) {
            // Counter advances once per server tick for this player; with a delay of 60 the intro
            // starts on the 60th tick after login.
            int ticks = playerJoinTicks.get(playerUUID);
            ticks++;

            if (ticks >= INTRO_START_DELAY_TICKS) {
                // Time to start intro
                playerJoinTicks.remove(playerUUID);

                ServerLevel serverLevel = player.serverLevel();
                IntroSceneManager manager = IntroSceneManager.get(serverLevel);

                // Re-checked because the player's intro status can change during the delay.
                if (manager.shouldShowIntro(playerUUID)) {
                    LOGGER.info("Starting intro scene for player: {}", player.getName().getString());
                    manager.startIntroScene(player);
                }
            } else {
                playerJoinTicks.put(playerUUID, ticks);
            }
        }

        // Server-side position freeze during intro
        ServerLevel serverLevel = player.serverLevel();
        // This freeze runs every tick regardless of the join counter, so it also covers intros
        // started by other paths.
        IntroSceneManager manager = IntroSceneManager.get(serverLevel);

        if (manager.isInIntroScene(playerUUID)) {
            // Freeze horizontal and upward movement
            player.setDeltaMovement(0, Math.min(0, player.getDeltaMovement().y), 0);

            // Freeze XZ position (allow Y for gravity/jumping)
            IntroSceneManager.IntroSceneState state = manager.getSceneState(playerUUID);
            if (state != null && state.frozenPosition() != null) {
                Vec3 frozenPos = state.frozenPosition();
                double dx = player.getX() - frozenPos.x;
                double dz = player.getZ() - frozenPos.z;

                // A 0.1 block tolerance avoids teleporting every tick for tiny drift; larger XZ
                // movement snaps back while Y is left as is.
                if (Math.abs(dx) > 0.1 || Math.abs(dz) > 0.1) {
                    player.teleportTo(frozenPos.x, player.getY(), frozenPos.z);
                }
            }
        }
    }

    /**
     * Handle player dimension change - cleanup vehicle.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Clear any intro state when changing dimensions
        playerJoinTicks.remove(player.getUUID());

        // ===== VEHICLE CLEANUP =====
        UUID playerId = player.getUUID();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        VehicleObjectServer vehicle = registry.getPlayerVehicle(playerId);

        if (vehicle != null) {
            LOGGER.info("Player {} changed dimension - cleaning up vehicle binding to {}",
                    player.getName().getString(),
                    vehicle.getData().getName());

            // Unlike logout, which calls removePlayer, this removes the player from the vehicle's
            // set and the registry mapping directly.
            vehicle.getPlayersOnVehicle().remove(playerId);
            registry.unmapPlayerFromVehicle(playerId);

            EntityDragger.INSTANCE.onPlayerLeaveVehicle(playerId, player);
        }
        // ===== END VEHICLE CLEANUP =====
    }

    /**
     * Handle player respawn - cleanup vehicle.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // ===== VEHICLE CLEANUP =====
        UUID playerId = player.getUUID();
        VehicleRegistry registry = VehicleRegistry.getInstance();
        VehicleObjectServer vehicle = registry.getPlayerVehicle(playerId);

        if (vehicle != null) {
            LOGGER.info("Player {} respawned - cleaning up vehicle binding to {}",
                    player.getName().getString(),
                    vehicle.getData().getName());

            // Same unbinding as on dimension change, so a respawned player is not left attached to
            // the vehicle.
            vehicle.getPlayersOnVehicle().remove(playerId);
            registry.unmapPlayerFromVehicle(playerId);

            EntityDragger.INSTANCE.onPlayerLeaveVehicle(playerId, player);
        }
        // ===== END VEHICLE CLEANUP =====
    }
}
