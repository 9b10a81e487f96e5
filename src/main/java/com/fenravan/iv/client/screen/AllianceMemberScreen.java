/*
 * Shows the local player's alliance as a scrollable list of members, each with a rank icon, name
 * and rank title, and lets the alliance leader kick members. The rows are built in the constructor
 * from the alliance data the client holds, and rebuilt only after a kick. render and mouseClicked
 * then walk the same rows from scrollOffset with identical geometry, so the two loops must be
 * changed together. mouseScrolled keeps scrollOffset inside the seven rows that fit, and both the
 * back button and onClose return to the screen that opened this one.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.KickFromAllianceC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class AllianceMemberScreen extends Screen {
    
    /**
     * Screen restored by the back button and by onClose.
     */
    private final Screen previousScreen;
    
    private static final int UI_WIDTH = 500;
    private static final int UI_HEIGHT = 400;
    
    private int screenX = 0;
    private int screenY = 0;
    /**
     * Index of the first member row drawn; mouseScrolled keeps it between 0 and the member count
     * minus seven.
     */
    private int scrollOffset = 0;
    /**
     * Index into memberEntries of the row clicked last, or -1 before any click; it only chooses
     * the highlight colour and is not reset when loadMembers rebuilds the list.
     */
    private int selectedMemberIndex = -1;
    
    private List<MemberEntry> memberEntries = new ArrayList<>();
    
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    
    private record MemberEntry(UUID uuid, String name, AllianceRank rank, long joinTime) {}
    
    public AllianceMemberScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.alliance_member.title"));
        this.previousScreen = previousScreen;
        loadMembers();
    }
    
    /**
     * Loads alliance members
     */
    private void loadMembers() {
        // Clearing first means every call rebuilds from scratch, and a missing player or alliance
        // leaves the list empty rather than stale.
        memberEntries.clear();
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        if (alliance == null) return;
        
        // Add members; only the local player's name is known, others show a shortened UUID
        for (UUID memberId : alliance.getMembers()) {
            AllianceRank rank = alliance.getMemberRank(memberId);
            // Other members get the first eight characters of their UUID string, e.g. 123e4567
            // from 123e4567-e89b-12d3-a456-426614174000.
            String name = memberId.equals(mc.player.getUUID()) ? 
                mc.player.getName().getString() : memberId.toString().substring(0, 8);
            
            memberEntries.add(new MemberEntry(
                memberId,
                name,
                rank,
                alliance.getCreationTime()
            ));
        }
        
        // Sort by rank level
        memberEntries.sort((a, b) -> Integer.compare(a.rank.getLevel(), b.rank.getLevel()));
    }
    
    @Override
    protected void init() {
        super.init();
        // Centres the 500 by 400 panel; on an 854 by 480 scaled window screenX is 177 and screenY
        // is 40, and a window smaller than the panel gives negative offsets.
        screenX = (width - UI_WIDTH) / 2;
        screenY = (height - UI_HEIGHT) / 2;
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window, then draws the translucent panel box over it.
        graphics.fill(0, 0, width, height, 0x80000000);
        graphics.fill(screenX, screenY, screenX + UI_WIDTH, screenY + UI_HEIGHT, COLOR_BG);
        
        // Panel and header
        graphics.fill(screenX + 10, screenY + 30, screenX + UI_WIDTH - 10, screenY + UI_HEIGHT - 60, COLOR_PANEL_BG);
        graphics.drawCenteredString(font, 
            Component.translatable("screen.intelligentvillagers.alliance_member.header"), 
            screenX + UI_WIDTH / 2, screenY + 10, COLOR_TITLE);
        
        // Render members list
        int y = screenY + 40;
        // Row pitch: each row steps 35 pixels while its background is 33 pixels high, leaving a 2
        // pixel gap.
        int itemHeight = 35;
        
        // Check if player is leader of this alliance
        Minecraft mc = Minecraft.getInstance();
        // Leader status is looked up again each frame, so the kick buttons follow the client's
        // current alliance data without reloading the rows.
        AllianceManager.Alliance alliance = mc.player != null ? 
            DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) : null;
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());
        
        // Header
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_member.member_count", memberEntries.size()), screenX + 15, y, COLOR_TEXT, false);
        // The count line takes 15 pixels, so rows start at screenY + 55, the same start
        // mouseClicked uses.
        y += 15;
        
        // Rows must start before screenY + 300: starting at 55 with a 35 pixel pitch, rows at 55,
        // 90, …, 265 fit and 300 fails, so seven rows show, matching the seven in mouseScrolled.
        for (int i = scrollOffset; i < memberEntries.size() && y < screenY + UI_HEIGHT - 100; i++) {
            MemberEntry entry = memberEntries.get(i);
            boolean isSelected = (i == selectedMemberIndex);
            boolean isHovered = (mouseX >= screenX + 15 && mouseX <= screenX + UI_WIDTH - 15 && 
                                mouseY >= y && mouseY <= y + itemHeight - 2);
            
            // Entry background
            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? 0xFF333333 : 0xFF222222);
            graphics.fill(screenX + 15, y, screenX + UI_WIDTH - 15, y + itemHeight - 2, bgColor);
            
            // Rank icon and name
            String rankEmoji = entry.rank.getEmoji();
            String rankName = entry.rank.getDisplayName();
            // The rank supplies its own colour for the title line under the name.
            int rankColor = entry.rank.getTitleColor();
            
            // Display name
            graphics.drawString(font, rankEmoji + " " + entry.name, screenX + 20, y + 5, COLOR_TEXT, false);
            graphics.drawString(font, rankName, screenX + 20, y + 16, rankColor, false);
            
            // Kick button (only for king, can't kick self or other kings)
            boolean isSelf = entry.uuid.equals(mc.player.getUUID());
            // Any member ranked KING gets no kick button, and neither does the local player's own
            // row.
            boolean isLeader = entry.rank == AllianceRank.KING;
            if (isKing && !isSelf && !isLeader) {
                // The 80 by 17 kick button sits at screenX + 400, inside the row's hit area, which
                // is why mouseClicked tests it before row selection.
                int kickBtnX = screenX + UI_WIDTH - 100;
                boolean kickHovered = (mouseX >= kickBtnX && mouseX <= kickBtnX + 80 && 
                                      mouseY >= y + 8 && mouseY <= y + 25);
                graphics.fill(kickBtnX, y + 8, kickBtnX + 80, y + 25, kickHovered ? 0xFFAA3333 : 0xFF882222);
                graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_member.kick"), 
                    kickBtnX + 40, y + 11, COLOR_TEXT);
            }
            
            // Status indicator
            if (isSelf) {
                // The own row is marked with a label instead, since isSelf already excludes it
                // from the kick button.
                graphics.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_member.you"), screenX + UI_WIDTH - 60, y + 10, 0x888888, false);
            }
            
            y += itemHeight;
        }
        
        // Back button
        int backBtnX = screenX + UI_WIDTH / 2 - 50;
        // The back button is 100 by 25, centred 40 pixels above the panel bottom; mouseClicked
        // repeats these numbers.
        int backBtnY = screenY + UI_HEIGHT - 40;
        boolean backHovered = (mouseX >= backBtnX && mouseX <= backBtnX + 100 && 
                              mouseY >= backBtnY && mouseY <= backBtnY + 25);
        graphics.fill(backBtnX, backBtnY, backBtnX + 100, backBtnY + 25, backHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_member.back"), 
            backBtnX + 50, backBtnY + 8, COLOR_TEXT);
        
        // Render children
        for (Renderable renderable : this.renderables) {
            // Draws any widgets registered on the screen on top of the hand-drawn controls.
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled here; other buttons fall through to the default screen
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return super.mouseClicked(mouseX, mouseY, button);
        
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        // Recomputed from the current alliance data so the clickable kick buttons match what
        // render drew.
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());
        
        // Back button
        int backBtnX = screenX + UI_WIDTH / 2 - 50;
        int backBtnY = screenY + UI_HEIGHT - 40;
        // Bounds are inclusive on both edges, like the hover test in render.
        if (mouseX >= backBtnX && mouseX <= backBtnX + 100 && mouseY >= backBtnY && mouseY <= backBtnY + 25) {
            Minecraft.getInstance().setScreen(previousScreen);
            return true;
        }
        
        // Kick buttons and member selection
        int y = screenY + 55;
        // The walk starts at screenY + 55, where render's first row falls after the count line,
        // and covers the same seven-row window from scrollOffset.
        int itemHeight = 35;
        for (int i = scrollOffset; i < memberEntries.size() && y < screenY + UI_HEIGHT - 100; i++) {
            MemberEntry entry = memberEntries.get(i);
            boolean isSelf = entry.uuid.equals(mc.player.getUUID());
            boolean isLeader = entry.rank == AllianceRank.KING;
            
            if (isKing && !isSelf && !isLeader) {
                // The kick button lies inside the row, so it is tested first; a click on it sends
                // the kick and never selects the row.
                int kickBtnX = screenX + UI_WIDTH - 100;
                if (mouseX >= kickBtnX && mouseX <= kickBtnX + 80 && 
                    mouseY >= y + 8 && mouseY <= y + 25) {
                    // Send kick packet
                    PacketDistributor.sendToServer(new KickFromAllianceC2S(entry.uuid));
                    // Rebuilds the rows from whatever alliance data the client holds at this
                    // moment.
                    loadMembers(); // Refresh
                    return true;
                }
            }
            
            // Click to select member
            if (mouseX >= screenX + 15 && mouseX <= screenX + UI_WIDTH - 15 && 
                mouseY >= y && mouseY <= y + itemHeight - 2) {
                // Stores the absolute list index, so the highlight stays on the same member while
                // the list scrolls.
                selectedMemberIndex = i;
                return true;
            }
            
            y += itemHeight;
        }
        
        // Clicks outside every control, including in the 2 pixel gap between rows, go to the
        // default handler.
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Seven rows is the scroll window. With 12 members, maxScroll is 5, and the offset stays
        // in the range 0 to 5.
        int maxScroll = Math.max(0, memberEntries.size() - 7);
        // Scrolling up (positive scrollY) lowers the offset; the delta is truncated, so a scroll
        // step below 1 changes nothing.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) scrollY));
        return true;
    }
    
    @Override
    public void onClose() {
        // Closing by key or otherwise returns to the previous screen, the same as the back button.
        Minecraft.getInstance().setScreen(previousScreen);
    }
}
