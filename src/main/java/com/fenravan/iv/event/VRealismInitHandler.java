/*
 * Connects server lifecycle and player connection events to the mod's economy, diplomacy and
 * vehicle-tracking state. On start, the daily economy and rental handlers are reset before saved
 * data is initialized. On stop, in-memory managers are reset and persistent data is left to the
 * normal world save. Login sends the player saved data, diplomacy, currency and overworld village
 * centers, and resynchronizes vehicle tracking. Dimension changes and respawns repeat only the
 * vehicle resync, and logout removes the player from tracking.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.CountrySellerChatManager;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.logic.CitizenReservationManager;
import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.net.s2c.SyncVillageCentersS2C;
import com.fenravan.iv.world.vehicle.VehicleTrackingSync;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles VRealism initialization and player events.
 */
@EventBusSubscriber
public class VRealismInitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(VRealismInitHandler.class);

    /**
     * Reset daily handlers and initialize VRealism saved data when the server has started.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        DailyEconomyTickHandler.reset();
        DailyRentalIncomeHandler.reset();
        VRealismSavedData.init(event.getServer());
    }

    /**
     * Reset transient data when the server is stopping
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("[VRealism] Server stopping - saving data...");
        // Only transient managers are reset here, and this handler writes no VRealismSavedData.
        CountrySellerChatManager.getInstance().reset();
        CitizenReservationManager.reset();
        ResourceQueueManager.reset();
        LOGGER.info("[VRealism] Transient data reset, persistent data will be saved by Minecraft.");
    }
    
    /**
     * Sync data to player on join
     */
    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            // Saved data is taken from the level the player logged in to, unlike the village
            // centers below, which are always read from the overworld.
            VRealismSavedData savedData = VRealismSavedData.get(serverPlayer.serverLevel());
            // Drops any cached name for this UUID before diplomacy data is synced further down.
            DiplomacyManager.invalidatePlayerName(serverPlayer.getUUID());
            // The same vehicle resync also runs on dimension change and respawn.
            VehicleTrackingSync.resynchronizePlayer(serverPlayer);
            

            // Village sellers are placed in the overworld, so its centers are sent whatever
            // dimension the player logs in to.
            net.minecraft.server.level.ServerLevel serverLevel = serverPlayer.server.overworld();
            VillageStructureHandler.VillageSellersData villageSellersData = VillageStructureHandler.VillageSellersData.get(serverLevel);
            // All village centers go to the client in a single packet, whatever dimension the
            // player is in.
            PacketDistributor.sendToPlayer(
                serverPlayer,
                new SyncVillageCentersS2C(villageSellersData.getVillageCenters())
            );

            // Check player balance and new player status
            UUID playerId = serverPlayer.getUUID();
            // The balance and the starting-balance flag together decide below whether the
            // action-bar balance message is shown.
            long currentBalance = OnlineSafeCurrencyV39.getBalance(serverPlayer);
            boolean hasReceivedStarting = OnlineSafeCurrencyV39.hasReceivedStartingBalance(playerId);
            
            LOGGER.info("[VRealism] Player {} joined - Balance: {}, ReceivedStarting: {}", 
                serverPlayer.getName().getString(), OnlineSafeCurrencyV39.format(currentBalance), hasReceivedStarting);
            
            // A new player with no money gets no starting balance here;
            // only the balance of other players is shown.
            if (!hasReceivedStarting && currentBalance == 0) {
                // This branch is taken only when both conditions hold. A player with a balance, or
                // one who already got the starting balance even if now at zero, sees the message.
                LOGGER.info("[VRealism] New player {} - waiting for Albert intro", serverPlayer.getName().getString());
            } else {
                // Show current balance
                serverPlayer.displayClientMessage(
                    Component.literal("§6§l[VRealism] §eAktuelles Guthaben: " + OnlineSafeCurrencyV39.format(currentBalance)),
                    true
                );
            }
            
            // Sync all data to client
            savedData.syncToPlayer(serverPlayer);
            // The three syncs run in this order whichever branch above was taken.
            DiplomacyManager.syncToPlayer(serverPlayer);
            
            // Sync economy data
            OnlineSafeCurrencyV39.syncToPlayer(serverPlayer);
        }
    }

    /**
     * Changing dimension resynchronizes vehicle tracking as on login, but sends no other data.
     */
    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            VehicleTrackingSync.resynchronizePlayer(serverPlayer);
        }
    }

    /**
     * Respawning likewise refreshes only vehicle tracking.
     */
    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            VehicleTrackingSync.resynchronizePlayer(serverPlayer);
        }
    }

    /**
     * Logout removes the player from vehicle tracking instead of resyncing.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) {
            VehicleTrackingSync.forgetPlayer(serverPlayer);
        }
    }
}
