/*
 * Client-side handler that shows the server's list of available citizens for a job block. If a
 * UnifiedJobAssignmentScreen is already open, the list is pushed into it. Otherwise a new screen
 * is built with a display name taken from the job type, filled with the list and then opened.
 */
package com.fenravan.iv.net.handler.job;

import com.fenravan.iv.client.screen.UnifiedJobAssignmentScreen;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvailableCitizensS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AvailableCitizensS2CHandler.class);

    public static void handlePacket(AvailableCitizensS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();

            LOGGER.info("Received available citizens data: {} citizens for job {} at {}", 
                packet.citizens().size(), packet.jobType(), packet.jobBlockPos());

            try {
                // The open screen asked for this reply from its init; a new screen would ask again
                if (mc.screen instanceof UnifiedJobAssignmentScreen open) {
                    // The open screen is updated whatever position or job type the packet carries,
                    // and no new screen is created.
                    open.updateCitizenData(packet.citizens());
                    return;
                }

                // Create and open the unified job assignment screen
                String blockDisplayName = getBlockDisplayName(packet.jobType());
                UnifiedJobAssignmentScreen screen = new UnifiedJobAssignmentScreen(
                    packet.jobBlockPos(), 
                    packet.jobType(), 
                    blockDisplayName
                );
                
                // Update screen with citizen data
                screen.updateCitizenData(packet.citizens());

                // Open the screen
                mc.setScreen(screen);

            } catch (Exception e) {
                // Any exception, including a null job type reaching toLowerCase, is only logged.
                // No screen opens and the player is told nothing.
                LOGGER.error("Error opening job assignment screen: {}", e.getMessage(), e);
            }
        });
    }

    private static String getBlockDisplayName(String jobType) {
        // Generate display name based on job type
        return switch (jobType.toLowerCase()) {
            case "miner" -> "Mine";
            case "lumberjack" -> "Lumberjack Hut";
            case "builder" -> "Builder's Hut";
            case "farmer" -> "Farm";
            case "rancher" -> "Ranch";
            case "transporter", "sorter", "autosorter" -> "Warehouse";
            case "soldier", "archer", "crossbow" -> "Barracks";
            case "craftsman" -> "Workshop";
            case "merchant" -> "Marketplace";
            default -> "Job Block";
        };
    }
}
