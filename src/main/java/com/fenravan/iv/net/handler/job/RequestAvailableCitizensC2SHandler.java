/*
 * Server-side handler that answers a client's request for citizens who can take a job at a block.
 * On the server thread it scans with no distance limit and logs the count and summary statistics.
 * It then sends the results back as an AvailableCitizensS2C packet, followed by a chat line with
 * the count. On any exception it tells the player the error and still sends a reply with an empty
 * list for the same position and job type.
 */
package com.fenravan.iv.net.handler.job;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.net.c2s.job.RequestAvailableCitizensC2S;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestAvailableCitizensC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RequestAvailableCitizensC2SHandler.class);

    public static void handlePacket(RequestAvailableCitizensC2S packet, IPayloadContext ctx) {
        // Runs on the main server thread, where level and player state can be read.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            ServerLevel level = player.serverLevel();

            LOGGER.info("Scanning for available citizens: {} job at {} for player {}", 
                packet.jobType(), packet.jobBlockPos(), player.getName().getString());

            try {
                // Scan for available citizens
                List<CitizenScanner.AvailableCitizen> availableCitizens = 
                    CitizenScanner.scanForAvailableCitizens(
                        level,
                        player,
                        packet.jobBlockPos(),
                        packet.jobType(),
                        Double.POSITIVE_INFINITY // No distance limit
                    );

                LOGGER.info("Found {} available citizens for {} job", availableCitizens.size(), packet.jobType());

                // Log statistics for debugging
                CitizenScanner.CitizenScanStats stats = CitizenScanner.getStatistics(availableCitizens);
                LOGGER.info("Citizen statistics: {}", stats);

                // Create response packet
                AvailableCitizensS2C responsePacket = AvailableCitizensS2C.fromScanResults(
                    packet.jobBlockPos(),
                    packet.jobType(),
                    availableCitizens
                );

                // Send response back to the player
                PacketDistributor.sendToPlayer(player, responsePacket, new CustomPacketPayload[0]);

                // Send total count to player chat
                player.sendSystemMessage(Component.literal("§6[Job Scanner] §eFound " + 
                    availableCitizens.size() + " available citizens for " + packet.jobType() + " job"));
            } catch (Exception e) {
                LOGGER.error("Error scanning for citizens: {}", e.getMessage(), e);
                player.sendSystemMessage(Component.literal("§c[Job Scanner] §4Error: " + e.getMessage()));

                // Send an empty result so the client still gets a response
                AvailableCitizensS2C errorResponse = new AvailableCitizensS2C(packet.jobBlockPos(), packet.jobType(),
                    List.of());
                PacketDistributor.sendToPlayer(player, errorResponse, new CustomPacketPayload[0]);
            }
        });
    }
}
