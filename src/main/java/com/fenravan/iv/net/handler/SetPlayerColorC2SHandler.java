/*
 * Checks and applies a player's chosen display color on the server. validate rejects values
 * outside 24-bit RGB and reserves gold and silver according to the player's alliance rank. execute
 * stores the color through DiplomacyManager, confirms it to the player as a hex string and logs
 * the change.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.SetPlayerColorC2S;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetPlayerColorC2SHandler extends PacketHandlerBase<SetPlayerColorC2S> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SetPlayerColorC2SHandler.class);
    
    // Farben die nur für höhere Ränge erlaubt sind
    private static final int COLOR_GOLD = 0xFFD700;
    /**
     * validate compares against these exact RGB values, so nearby shades of gold or silver are not
     * reserved.
     */
    private static final int COLOR_SILVER = 0xC0C0C0;
    
    @Override
    protected String getHandlerName() {
        return "SetPlayerColorC2S";
    }
    
    /**
     * Range check first: negative values and anything above 0xFFFFFF, such as 0x1000000, are
     * refused before ranks are looked at.
     */
    @Override
    protected boolean validate(SetPlayerColorC2S msg) {
        // Hex color muss zwischen 0x000000 und 0xFFFFFF liegen
        if (msg.color() < 0 || msg.color() > 0xFFFFFF) {
            player.displayClientMessage(Component.literal("§cInvalid color!"), false);
            return false;
        }
        
        // Prüfe Rang-Berechtigung
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager()
                .getAlliance(player.getUUID());
        
        // A player with no alliance skips the rank checks and falls through to the rule for normal
        // players below.
        if (alliance != null) {
            AllianceRank rank = alliance.getMemberRank(player.getUUID());
            
            // King darf alles
            if (rank == AllianceRank.KING) {
                return true;
            }
            
            // Landsherr darf Gold nicht
            if (rank == AllianceRank.LANDSHERR) {
                // A Landsherr is refused only gold, so silver passes for this rank.
                if (msg.color() == COLOR_GOLD) {
                    player.displayClientMessage(Component.literal("§cOnly Kings can use Gold!"), false);
                    return false;
                }       
                return true;
            }
        }
        
        // Normale Spieler dürfen Gold und Silber nicht wählen
        if (msg.color() == COLOR_GOLD || msg.color() == COLOR_SILVER) {
            // Players without an alliance, and members ranked below King and Landsherr, reach this
            // rule.
            player.displayClientMessage(Component.literal("§cGold and Silver are reserved for Kings and Landsherr!"), false);
            return false;
        }
        
        return true;
    }
    
    @Override
    protected void execute(SetPlayerColorC2S msg) {
        // Setze Farbe
        DiplomacyManager.setPlayerColor(player.getUUID(), msg.color());
        
        // Feedback
        String colorHex = String.format("#%06X", msg.color());
        // %06X pads to six upper-case hex digits, so 0x00FF00 is shown as #00FF00 instead of
        // #FF00.
        player.displayClientMessage(Component.literal("§aColor changed to " + colorHex), false);
        
        LOGGER.info("Player {} changed color to {}", player.getName().getString(), colorHex);
    }
}
