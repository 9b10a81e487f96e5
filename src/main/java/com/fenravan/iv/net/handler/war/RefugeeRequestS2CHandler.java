/*
 * Presents a refugee asylum request from the server on the client thread once a local player
 * exists. It posts a chat line with the refugee's name and daily resource cost. It opens the
 * request screen only when no other screen is open, so a player inside a menu sees just the chat
 * notice.
 */
package com.fenravan.iv.net.handler.war;

import com.fenravan.iv.client.screen.RefugeeRequestScreen;
import com.fenravan.iv.net.s2c.war.RefugeeRequestS2C;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side handler for RefugeeRequestS2C packet.
 * Opens RefugeeRequestScreen to offer player the refugee.
 */
public class RefugeeRequestS2CHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeRequestS2CHandler.class);

    public static void handlePacket(RefugeeRequestS2C msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Returns before logging, so without a player the request is dropped entirely and
            // neither the chat line nor the screen appears.
            if (mc.player == null) {
                return;
            }

            LOGGER.info("Refugee Request: UUID={}, Name={}, Origin={}, Cost/Day={}",
                msg.refugeeUUID(),
                msg.refugeeName(),
                msg.originCityName(),
                msg.resourceCostPerDay());

            // Show notification
            mc.player.displayClientMessage(
                net.minecraft.network.chat.Component.literal(
                    "§e⚠ Asyl-Anfrage: " + msg.refugeeName() +
                    " §7(§6" + msg.resourceCostPerDay() + "§7/Tag)"
                ),
                false
            );

            // Open RefugeeRequestScreen if no screen is currently open
            if (mc.screen == null) {
                // The screen is built from the whole packet, and nothing else in this handler
                // keeps the request once it is shown.
                RefugeeRequestScreen screen = new RefugeeRequestScreen(msg);
                mc.setScreen(screen);
                LOGGER.debug("Refugee request screen opened for {}", msg.refugeeName());
            }
        });
    }
}
