/*
 * Receives scouting results on the client thread, logs their counts, caches them and opens a
 * results screen showing them. The cache key comes from static state that setTargetCityId must set
 * before the packet arrives. It is not cleared here, so later packets are cached under the same
 * city until it is set again.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.client.ReconDataCache;
import com.fenravan.iv.client.screen.ReconResultsScreen;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for ReconDataS2C packet.
 * Opens ReconResultsScreen to display intelligence data.
 */
public class ReconDataS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReconDataS2CHandler.class);
    /**
     * Shared by all calls. It stays null until setTargetCityId runs, which sends packets to the
     * random-key branch below.
     */
    private static UUID lastTargetCityId = null;

    public static void setTargetCityId(UUID cityId) {
        lastTargetCityId = cityId;
    }

    public static void handlePacket(ReconDataS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();

            LOGGER.info("Reconnaissance Data: Chests={}, Soldiers={}, Buildings={}, TownHall={}, Population={}",
                msg.chestLocations().size(),
                msg.estimatedSoldiers(),
                msg.buildingPositions().size(),
                msg.townHallPos(),
                msg.estimatedPopulation());

            // Cache the data for later use
            if (lastTargetCityId != null) {
                ReconDataCache.cacheReconData(lastTargetCityId, msg);
                LOGGER.info("Cached reconnaissance data for city {}", lastTargetCityId);
            } else {
                // Fallback if city ID wasn't set
                UUID tempId = UUID.randomUUID();
                // Each such packet gets a fresh random key, so no city id maps to the cached data.
                ReconDataCache.cacheReconData(tempId, msg);
                LOGGER.warn("No target city ID set, using temp ID {}", tempId);
            }

            if (mc != null) {
                // The results screen replaces whatever screen is open, after the data has already
                // been cached.
                mc.setScreen(new ReconResultsScreen(msg));
                LOGGER.debug("ReconResultsScreen opened with {} chests, {} soldiers",
                    msg.chestLocations().size(),
                    msg.estimatedSoldiers());
            }
        });
    }
}
