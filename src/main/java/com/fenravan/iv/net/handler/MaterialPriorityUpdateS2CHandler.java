package com.fenravan.iv.net.handler;

import com.fenravan.iv.client.screen.BuildersHutScreen;
import com.fenravan.iv.net.s2c.buildershut.MaterialPriorityUpdateS2C;
import com.fenravan.iv.world.entity.builder.MaterialPriorityManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-seitiger Handler für Material-Priority-Updates vom Server.
 * 
 * Empfängt Bestätigungen des Servers, dass eine Priority-Änderung verarbeitet wurde.
 * Validiert die neue Priority und protokolliert die Änderung.
 */
public class MaterialPriorityUpdateS2CHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MaterialPriorityUpdateS2CHandler.class);

    /**
     * Handles the server's confirmation of a priority change. It only validates and logs; the open
     * screen is not changed.
     */
    public static void handlePacket(
            final MaterialPriorityUpdateS2C packet,
            final IPayloadContext context) {
        
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            
            // Prüfe, ob aktuelle Screen eine BuildersHutScreen ist
            Screen currentScreen = mc.screen;
            // The packet is ignored unless a Builder's Hut screen is open for the same hut
            // position.
            if (currentScreen instanceof BuildersHutScreen) {
                BuildersHutScreen buildersHutScreen = (BuildersHutScreen) currentScreen;
                
                // Prüfe, ob die hutPos übereinstimmt
                if (buildersHutScreen.getMenuPos().equals(packet.hutPos())) {
                    // Validiere neue Priority
                    try {
                        // valueOf throws IllegalArgumentException for a name that is not in the
                        // enum, so an unknown priority is logged and dropped.
                        MaterialPriorityManager.MaterialPriority.valueOf(packet.newPriority());
                    } catch (IllegalArgumentException e) {
                        LOGGER.warn("Invalid priority from server: {}", packet.newPriority());
                        return;
                    }
                    
                    LOGGER.debug("Material priority updated: index {} → {}", 
                            packet.materialIndex(), packet.newPriority());
                }
            }
        });
    }
}
