/*
 * Client-only game-bus hooks that add alliance data to player name tags and pass alliance label,
 * title and hover-text drawing to one shared PlayerLabelRenderer. The renderer is built lazily on
 * first use and then reused by all three render entry points. Each entry point returns early when
 * no client level is loaded, and logs any exception instead of propagating it.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.client.render.PlayerLabelRenderer;
import com.fenravan.iv.diplomacy.DiplomacyManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.GAME, value = Dist.CLIENT)
public class ClientEvents {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientEvents.class);
    /**
     * Built on the first getLabelRenderer call from whatever alliance manager DiplomacyManager
     * returns at that moment, and never reset here, so later calls reuse that same instance.
     */
    private static PlayerLabelRenderer labelRenderer;
    
    public static PlayerLabelRenderer getLabelRenderer() {
        if (labelRenderer == null) {
            labelRenderer = new PlayerLabelRenderer(DiplomacyManager.getAllianceManager());
        }
        return labelRenderer;
    }
    
    /**
     * Skips drawing while no client level is loaded, such as on the title screen. Exceptions are
     * logged with only their message and do not reach the caller.
     */
    public static void renderPlayerAllianceLabel(GuiGraphics guiGraphics, Player player, double x, double y, double z, float partialTick) {
        try {
            if (Minecraft.getInstance().level == null) return;
            
            PlayerLabelRenderer renderer = getLabelRenderer();
            if (renderer != null) {
                renderer.renderPlayerLabel(guiGraphics, player, x, y, z, partialTick);
            }
        } catch (Exception e) {
            LOGGER.warn("Error rendering player alliance label: {}", e.getMessage());
        }
    }
    
    @SubscribeEvent
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Forces the local player's own name tag to render instead of leaving the choice to
            // the game; other players keep the default decision.
            if (player == Minecraft.getInstance().player) {
                event.setCanRender(TriState.TRUE);
            }
            
            // Any failure while looking up the alliance or rank leaves the original tag unchanged,
            // because the exception is dropped without logging.
            try {
                var allianceManager = DiplomacyManager.getAllianceManager();
                var alliance = allianceManager.getAlliance(player.getUUID());
                if (alliance != null) {
                    String rankName = alliance.getRankName(alliance.getMemberRank(player.getUUID()));
                    // Example: for an alliance named North and a member rank named Captain, the
                    // tag Steve becomes "[North] Captain Steve", with the formatting codes
                    // colouring the bracket and then switching colour for the rank and name.
                    String prefix = "§7[" + alliance.getName() + "] §f" + rankName + " ";
                    Component original = event.getContent();
                    Component newName = Component.literal(prefix).append(original);
                    event.setContent(newName);
                }
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Uses the same no-level guard and logged catch as renderPlayerAllianceLabel, but hands off to
     * the renderer's title drawing at a 2D position.
     */
    public static void renderAllianceTitle(GuiGraphics guiGraphics, Player player, double x, double y) {
        try {
            if (Minecraft.getInstance().level == null) return;
            
            PlayerLabelRenderer renderer = getLabelRenderer();
            if (renderer != null) {
                renderer.renderAllianceTitle(guiGraphics, player, x, y);
            }
        } catch (Exception e) {
            LOGGER.warn("Error rendering alliance title: {}", e.getMessage());
        }
    }
    
    public static void renderAllianceHoverText(GuiGraphics guiGraphics, Player player, double x, double y) {
        try {
            if (Minecraft.getInstance().level == null) return;
            
            PlayerLabelRenderer renderer = getLabelRenderer();
            if (renderer != null) {
                renderer.renderAllianceHoverText(guiGraphics, player, x, y);
            }
        } catch (Exception e) {
            LOGGER.warn("Error rendering alliance hover text: {}", e.getMessage());
        }
    }
}
