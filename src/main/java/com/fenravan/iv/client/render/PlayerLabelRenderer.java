/*
 * Draws alliance text for a player with GuiGraphics: a name label, a title line, and a bordered
 * hover box. Each method looks up the player's alliance by UUID through the AllianceManager given
 * at construction, then the player's rank within it. The Minecraft instance and its font are
 * captured once in the constructor and reused by all three methods. Only renderPlayerLabel checks
 * the robber mask; the title and hover methods draw regardless of it.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.world.item.RobberMaskItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Renders alliance labels for players.
 * Shows player name with alliance rank emoji and color.
 * Hidden when player is wearing robber mask.
 */
public class PlayerLabelRenderer {
    
    /**
     * Queried on every call; no alliance data is cached here.
     */
    private final AllianceManager allianceManager;
    private final Minecraft minecraft;
    private final Font font;
    
    
    public PlayerLabelRenderer(AllianceManager allianceManager) {
        this.allianceManager = allianceManager;
        this.minecraft = Minecraft.getInstance();
        // Reads the font at construction, so the client must already be initialised when this
        // object is built.
        this.font = minecraft.font;
    }
    
    
    /**
     * Render player name with alliance rank.
     * Hidden when player is wearing robber mask.
     */
    public void renderPlayerLabel(GuiGraphics guiGraphics, Player player, 
                                   double x, double y, double z, float partialTick) {
        // The mask check comes first, so a masked player gets no label at all, not even the plain
        // name.
        if (RobberMaskItem.isWearingMask(player)) {
            return;
        }
        
        // A null alliance means the player belongs to none, which selects the plain white name
        // below.
        AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
        String playerName = player.getDisplayName().getString();
        
        if (alliance != null) {
            AllianceRank rank = alliance.getMemberRank(player.getUUID());
            String rankEmoji = rank.getEmoji();
            String displayName = playerName + " " + rankEmoji + " [" + alliance.getName() + "]";
            // ORing in 0xFF000000 forces a fully opaque alpha byte whatever the stored color
            // holds, e.g. 0x3366CC becomes 0xFF3366CC.
            int color = alliance.getAllianceColor() | 0xFF000000;
            
            // World-space doubles are truncated to int pixel coordinates; the text is drawn with a
            // shadow.
            guiGraphics.drawString(font, displayName, (int) x, (int) y, color, true);
        } else {
            guiGraphics.drawString(font, playerName, (int) x, (int) y, 0xFFFFFF, true);
        }
    }
    
    /**
     * Render the rank emoji and alliance name in the rank's title color.
     */
    public void renderAllianceTitle(GuiGraphics guiGraphics, Player player,
                                     double x, double y) {
        AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
        if (alliance == null) return;
        
        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        
        String title = rank.getEmoji() + " [" + alliance.getName() + "]";
        int color = rank.getTitleColor() | 0xFF000000;
        
        guiGraphics.drawString(font, title, (int) x, (int) y, color, true);
    }
    
    /**
     * Render hover tooltip with detailed alliance info.
     */
    public void renderAllianceHoverText(GuiGraphics guiGraphics, Player player,
                                         double x, double y) {
        AllianceManager.Alliance alliance = allianceManager.getAlliance(player.getUUID());
        if (alliance == null) return;
        
        AllianceRank rank = alliance.getMemberRank(player.getUUID());
        // The leader's name resolves only if a level is loaded and the leader is a player in it;
        // otherwise it shows "Unknown".
        String leaderName = minecraft.level != null ? 
            minecraft.level.getPlayerByUUID(alliance.getLeader()) != null ?
            minecraft.level.getPlayerByUUID(alliance.getLeader()).getDisplayName().getString() : 
            "Unknown" : 
            "Unknown";
        
        // Each line begins with a section-sign formatting code (gold heading, gray labels, white
        // values), which overrides the white color passed to drawString.
        String lines[] = new String[4];
        lines[0] = "§6" + alliance.getName();
        lines[1] = "§7" + Component.translatable("screen.intelligentvillagers.label.leader").getString() + " §f" + leaderName;
        lines[2] = "§7" + Component.translatable("screen.intelligentvillagers.label.rank").getString() + " §f" + rank.getDisplayName() + " " + rank.getEmoji();
        lines[3] = "§7" + Component.translatable("screen.intelligentvillagers.label.members").getString() + " §f" + alliance.getMembers().size();
        
        int maxWidth = 0;
        for (String line : lines) {
            maxWidth = Math.max(maxWidth, font.width(line));
        }
        
        // Adds 2 pixels of padding on each side: a widest line of 100 pixels gives a 104-pixel
        // box.
        int boxWidth = maxWidth + 4;
        // Fixed height fits four lines spaced 10 pixels apart starting 2 pixels in.
        int boxHeight = 50;
        int boxX = (int) x;
        // The box sits above the given point with its bottom edge 5 pixels above it: y = 200 gives
        // boxY = 145 and a bottom at 195.
        int boxY = (int) y - boxHeight - 5;
        
        // Translucent dark background first, then four 1-pixel gray strips for the top, bottom,
        // left and right borders.
        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + boxHeight, 0xF0100010);
        guiGraphics.fill(boxX, boxY, boxX + boxWidth, boxY + 1, 0xFF8B8B8B);
        guiGraphics.fill(boxX, boxY + boxHeight - 1, boxX + boxWidth, boxY + boxHeight, 0xFF8B8B8B);
        guiGraphics.fill(boxX, boxY, boxX + 1, boxY + boxHeight, 0xFF8B8B8B);
        guiGraphics.fill(boxX + boxWidth - 1, boxY, boxX + boxWidth, boxY + boxHeight, 0xFF8B8B8B);
        
        guiGraphics.drawString(font, lines[0], boxX + 2, boxY + 2, 0xFFFFFF, false);
        guiGraphics.drawString(font, lines[1], boxX + 2, boxY + 12, 0xFFFFFF, false);
        guiGraphics.drawString(font, lines[2], boxX + 2, boxY + 22, 0xFFFFFF, false);
        guiGraphics.drawString(font, lines[3], boxX + 2, boxY + 32, 0xFFFFFF, false);
    }
}
