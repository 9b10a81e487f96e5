/*
 * Handles a client's request either to recall the sender's spies or to send them from a spy center
 * to scout the chunk holding a target position. validate requires a spy center position, and for
 * non-recall requests also a target position and some block entity at the spy center. Each stage
 * is logged with a SPY-DEBUG tag. execute either recalls through SpySystem, or looks up the target
 * chunk's owner through ChunkOwnership, picks that owner's first city with a town hall and starts
 * chunk reconnaissance. It then reports either the city name or the chunk coordinates.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.war.StartReconnaissanceC2S;
import com.fenravan.iv.net.handler.PacketHandlerBase;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.war.SpySystem;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for {@link StartReconnaissanceC2S} — player starts spy reconnaissance
 * on a specific chunk. Looks up the target chunk's owner and starts
 * reconnaissance via {@link SpySystem}.
 */
public class StartReconnaissanceC2SHandler extends PacketHandlerBase<StartReconnaissanceC2S> {

    private static final Logger LOGGER = LoggerFactory.getLogger(StartReconnaissanceC2SHandler.class);

    public static void handlePacket(StartReconnaissanceC2S msg, IPayloadContext ctx) {
        LOGGER.warn("[SPY-DEBUG] handlePacket() received! spyCenterPos={}, targetPos={}, isRecall={}",
            msg.spyCenterPos(), msg.targetPos(), msg.isRecall());
        new StartReconnaissanceC2SHandler().handle(msg, ctx);
    }

    @Override
    protected String getHandlerName() { return "StartReconnaissanceC2S"; }

    @Override
    protected boolean validate(StartReconnaissanceC2S msg) {
        LOGGER.warn("[SPY-DEBUG] validate() called — spyCenterPos={}, targetPos={}", msg.spyCenterPos(), msg.targetPos());

        // A missing spy center fails even a recall, because this check runs before the recall
        // shortcut.
        if (msg.spyCenterPos() == null) {
            LOGGER.warn("[SPY-DEBUG] VALIDATION FAILED: spyCenterPos is null");
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.recon.invalid_position");
            return false;
        }

        // Recall calls don't need a target
        if (msg.isRecall()) {
            LOGGER.warn("[SPY-DEBUG] Recall command — validation passed");
            return true;
        }

        if (msg.targetPos() == null) {
            LOGGER.warn("[SPY-DEBUG] VALIDATION FAILED: targetPos is null");
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.recon.invalid_position");
            return false;
        }

        // Any block entity at the spy center passes; its type is only logged, not checked.
        BlockEntity be = level.getBlockEntity(msg.spyCenterPos());
        LOGGER.warn("[SPY-DEBUG] getBlockEntity({}) returned: {}", msg.spyCenterPos(),
            be != null ? be.getClass().getSimpleName() : "NULL");
        if (be == null) {
            LOGGER.warn("[SPY-DEBUG] VALIDATION FAILED: No block entity at spy center pos {}", msg.spyCenterPos());
            MessageUtil.sendTranslatableError(player,
                "message.intelligentvillagers.recon.spy_center_not_found");
            return false;
        }

        LOGGER.warn("[SPY-DEBUG] Validation PASSED");
        return true;
    }

    @Override
    protected void execute(StartReconnaissanceC2S msg) throws Exception {
        LOGGER.warn("[SPY-DEBUG] execute() called");

        ServerLevel serverLevel = level;
        SpySystem spySystem = SpySystem.getInstance(serverLevel);

        // Recall needs only the player's UUID, and neither the spy center nor the target position
        // is passed on.
        if (msg.isRecall()) {
            spySystem.recallSpiesForPlayer(player.getUUID());
            MessageUtil.sendTranslatableSuccess(player,
                "screen.intelligentvillagers.spy.recall_sent");
            return;
        }

        BlockPos targetPos = msg.targetPos();
        // ChunkPos divides block coordinates by 16, rounding down, so target x -1, z 33 falls in
        // chunk -1, 2.
        ChunkPos targetChunk = new ChunkPos(targetPos);
        LOGGER.warn("[SPY-DEBUG] Target pos={}, chunk=[{}, {}]", targetPos, targetChunk.x, targetChunk.z);

        // Find owner of target chunk
        UUID chunkOwner = ChunkOwnership.getChunkOwner(targetChunk);
        // Both stay null when the chunk has no owner or the owner has no city with a town hall,
        // and reconnaissance still starts with a null city id.
        UUID targetCityId = null;
        City targetCity = null;

        if (chunkOwner != null) {
            CityDataManager cityManager = CityDataManager.getInstance(serverLevel);
            List<City> cities = cityManager.getCitiesByOwner(chunkOwner);

            if (!cities.isEmpty()) {
                // Take the owner's first city that has a town hall
                for (City city : cities) {
                    BlockPos townHall = city.getTownHallPos();
                    // Cities without a town hall position are skipped, keeping the order that
                    // getCitiesByOwner returns.
                    if (townHall != null) {
                        targetCity = city;
                        targetCityId = city.getCityId();
                        break;
                    }
                }
            }
        }

        LOGGER.warn("[SPY-DEBUG] Target city: {}", targetCityId);

        LOGGER.warn("[SPY-DEBUG] Calling startChunkReconnaissance...");
        // The raw target position is passed along with the city id, so a chunk with no city still
        // has a target.
        spySystem.startChunkReconnaissance(msg.spyCenterPos(), targetPos, targetCityId, player.getUUID());
        LOGGER.warn("[SPY-DEBUG] startChunkReconnaissance returned");

        // Send feedback
        if (targetCityId != null) {
            // The success message names the city when one was matched, and otherwise gives the
            // chunk coordinates computed above.
            String cityName = targetCity != null ? targetCity.getCityName() : "Unknown";
            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.recon.started_city", cityName);
        } else {
            MessageUtil.sendTranslatableSuccess(player,
                "message.intelligentvillagers.recon.started_chunk", targetChunk.x, targetChunk.z);
        }
    }
}
