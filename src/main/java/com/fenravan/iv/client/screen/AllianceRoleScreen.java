/*
 * Shows the local player's alliance members with their ranks, and lets the alliance leader
 * reassign another member's rank through a popup that sends a ChangeAllianceMemberRankC2S packet
 * to the server. The member list is built once in the constructor from the client-side alliance
 * data and sorted by rank level. init centres the panel, and render draws the panel, the list, the
 * popup and the hints from that snapshot. render also records the selected row's Y position, which
 * mouseClicked later uses to hit-test the popup. Every layout number used by render is recomputed
 * in mouseClicked and mouseScrolled, so they must be changed together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceMemberRankC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public class AllianceRoleScreen extends Screen {
    /**
     * Screen restored by both the back button and onClose.
     */
    private final Screen previousScreen;

    // Layout
    private static final int UI_WIDTH = 550;
    private static final int UI_HEIGHT = 420;
    /**
     * Top-left corner of the centred panel, set in init; every other coordinate is relative to it.
     */
    private int screenX = 0;
    private int screenY = 0;

    // Scroll/State
    private int scrollOffset = 0;
    /**
     * Index into memberEntries of the row whose rank popup is open, or -1 when no popup is open;
     * render and mouseClicked both range-check it before use.
     */
    private int selectedMemberIndex = -1; // Member with role popup open
    /**
     * Written by renderMemberList only while the selected row is visible, so it holds the value
     * from the last drawn frame, which mouseClicked relies on to place the popup.
     */
    private int selectedMemberY = 0;

    // Data
    private record MemberEntry(UUID uuid, String name, AllianceRank rank) {}
    /**
     * Snapshot taken at construction and not re-read from the alliance manager afterwards; a rank
     * change replaces the entry in place.
     */
    private List<MemberEntry> memberEntries = new ArrayList<>();

    // Colors
    private static final int COLOR_BG = 0xE8181818;
    private static final int COLOR_PANEL_BG = 0xFF1E1E1E;
    private static final int COLOR_PANEL_BORDER = 0xFF3A3A3A;
    private static final int COLOR_MEMBER_BG = 0xFF252525;
    private static final int COLOR_MEMBER_HOVER = 0xFF333333;
    private static final int COLOR_MEMBER_SELECTED = 0xFF2A4A2A;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TEXT_DIM = 0xAAAAAA;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_ACCENT = 0xFF8B4513;

    // Popup dimensions
    private static final int POPUP_WIDTH = 220;
    /**
     * Also drives popup height: 6 assignable ranks give 6 * 42 + 16 = 268 pixels.
     */
    private static final int POPUP_ITEM_HEIGHT = 42;

    public AllianceRoleScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.alliance_role.title"));
        this.previousScreen = previousScreen;
        loadMembers();
    }

    /**
     * Leaves the list empty when there is no local player or the player is in no alliance, which
     * makes render show an empty list and makes every click fall through.
     */
    private void loadMembers() {
        memberEntries.clear();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        if (alliance == null) return;

        for (UUID memberId : alliance.getMembers()) {
            AllianceRank rank = alliance.getMemberRank(memberId);
            String name = getPlayerName(memberId);
            // A member with no resolvable name still gets a row, labelled by getPlayerName's
            // fallback.
            memberEntries.add(new MemberEntry(memberId, name, rank));
        }

        // Sort by rank level
        memberEntries.sort((a, b) -> Integer.compare(a.rank.getLevel(), b.rank.getLevel()));
    }

    /**
     * Resolves a display name from the local player, then from players loaded in the client level,
     * and otherwise returns the first 8 characters of the UUID string followed by "...".
     */
    private String getPlayerName(UUID uuid) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(uuid)) {
            return mc.player.getName().getString();
        }
        if (mc.level != null) {
            var player = mc.level.getPlayerByUUID(uuid);
            if (player != null) {
                return player.getName().getString();
            }
        }
        return uuid.toString().substring(0, 8) + "...";
    }

    @Override
    protected void init() {
        super.init();
        // Centres the 550x420 panel; a window 854 wide gives screenX = (854 - 550) / 2 = 152, and
        // a window narrower than the panel gives a negative offset.
        screenX = (width - UI_WIDTH) / 2;
        screenY = (height - UI_HEIGHT) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background overlay
        g.fill(0, 0, width, height, 0x90000000);

        // Main panel
        renderPanel(g, screenX, screenY, UI_WIDTH, UI_HEIGHT);

        // Title header
        renderTitle(g, screenX + UI_WIDTH / 2, screenY + 12);

        // Member list area
        int listX = screenX + 20;
        // These list bounds (offset 20/50, size 510x300) are repeated in mouseClicked and
        // mouseScrolled for hit-testing and must match.
        int listY = screenY + 50;
        int listWidth = UI_WIDTH - 40;
        int listHeight = UI_HEIGHT - 120;

        g.fill(listX, listY, listX + listWidth, listY + listHeight, COLOR_PANEL_BG);
        renderBorder(g, listX, listY, listWidth, listHeight, COLOR_PANEL_BORDER);

        // Render member list with scrollbar
        renderMemberList(g, listX + 5, listY + 5, listWidth - 10, listHeight - 10, mouseX, mouseY);

        // Role selection popup (if member selected)
        if (selectedMemberIndex >= 0 && selectedMemberIndex < memberEntries.size()) {
            // The popup is drawn after the list so it covers the rows beneath it.
            renderRolePopup(g, mouseX, mouseY);
        }

        // Bottom hint bar
        Minecraft mc = Minecraft.getInstance();
        // Chooses between the editable and read-only hint text using the same leader test as the
        // click handling.
        boolean canChangeRanks = canCurrentPlayerChangeRanks(mc);

        // Back button
        int btnW = 120;
        int btnH = 28;
        // Back button geometry is duplicated in mouseClicked; both must agree or the drawn button
        // and its clickable area diverge.
        int btnX = screenX + UI_WIDTH / 2 - btnW / 2;
        int btnY = screenY + UI_HEIGHT - 45;
        boolean backHovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        renderButton(g, btnX, btnY, btnW, btnH, Component.translatable("screen.intelligentvillagers.alliance_role.back").getString(), backHovered);

        Component hint = canChangeRanks
            ? Component.translatable("screen.intelligentvillagers.alliance_role.hint")
            : Component.translatable("screen.intelligentvillagers.alliance_role.read_only_hint");
        g.drawCenteredString(font, hint.getString(), screenX + UI_WIDTH / 2, screenY + UI_HEIGHT - 76, COLOR_TEXT_DIM);
        g.drawCenteredString(
            font,
            Component.translatable("screen.intelligentvillagers.alliance_role.court_hint").getString(),
            screenX + UI_WIDTH / 2,
            screenY + UI_HEIGHT - 64,
            COLOR_TEXT_DIM
        );
    }

    /**
     * Draws a 2-pixel accent frame by filling a slightly larger rectangle first and then painting
     * the background over its interior.
     */
    private void renderPanel(GuiGraphics g, int x, int y, int w, int h) {
        // Accent shadow
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, COLOR_ACCENT);
        // Main background
        g.fill(x, y, x + w, y + h, COLOR_BG);
        // Inner border
        renderBorder(g, x, y, w, h, COLOR_PANEL_BORDER);
    }

    /**
     * Draws four 1-pixel strips just inside the given rectangle, so the border does not enlarge
     * it.
     */
    private void renderBorder(GuiGraphics g, int x, int y, int w, int h, int color) {
        g.fill(x, y, x + w, y + 1, color);
        g.fill(x, y + h - 1, x + w, y + h, color);
        g.fill(x, y, x + 1, y + h, color);
        g.fill(x + w - 1, y, x + w, y + h, color);
    }

    private void renderTitle(GuiGraphics g, int centerX, int y) {
        String title = Component.translatable("screen.intelligentvillagers.alliance_role.header").getString();
        int textWidth = font.width(title);
        int lineWidth = 60;
        // Two 60-pixel decorative lines sit 10 pixels left and right of the centred title text, so
        // their position follows the translated title's width.
        g.fill(centerX - textWidth / 2 - lineWidth - 10, y + 5, centerX - textWidth / 2 - 10, y + 6, COLOR_TITLE);
        g.fill(centerX + textWidth / 2 + 10, y + 5, centerX + textWidth / 2 + lineWidth + 10, y + 6, COLOR_TITLE);
        g.drawCenteredString(font, title, centerX, y, COLOR_TITLE);
    }

    /**
     * Draws at most h / 40 rows starting at scrollOffset; called with h = 290, that is 7 rows,
     * matching the 300 / 40 = 7 used by the click and scroll handlers.
     */
    private void renderMemberList(GuiGraphics g, int x, int y, int w, int h, int mouseX, int mouseY) {
        int itemHeight = 40;
        int visibleItems = h / itemHeight;
        int currentY = y;

        // Get leader status
        Minecraft mc = Minecraft.getInstance();
        AllianceManager.Alliance alliance = mc.player != null ? DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) : null;
        // Only the alliance leader gets the click hint; the same check gates the popup and clicks.
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());

        for (int i = scrollOffset; i < memberEntries.size() && i < scrollOffset + visibleItems; i++) {
            MemberEntry entry = memberEntries.get(i);
            boolean isSelected = (i == selectedMemberIndex);
            boolean isHovered = mouseX >= x && mouseX <= x + w && mouseY >= currentY && mouseY <= currentY + itemHeight - 4;
            boolean isSelf = mc.player != null && entry.uuid.equals(mc.player.getUUID());

            // The selected colour wins over hover, and the player's own row never shows the hover
            // colour because it cannot be edited.
            int bgColor = isSelected ? COLOR_MEMBER_SELECTED : (isHovered && !isSelf ? COLOR_MEMBER_HOVER : COLOR_MEMBER_BG);
            g.fill(x, currentY, x + w, currentY + itemHeight - 4, bgColor);

            // Rank color indicator
            g.fill(x, currentY, x + 4, currentY + itemHeight - 4, entry.rank.getTitleColor() | 0xFF000000);

            // Player name
            String displayName = entry.name;
            if (isSelf) displayName += " (Du)";
            g.drawString(font, displayName, x + 12, currentY + 6, COLOR_TEXT, false);

            // Rank with emoji
            String roleText = entry.rank.getEmoji() + " " + entry.rank.getDisplayName();
            g.drawString(font, roleText, x + 12, currentY + 20, entry.rank.getTitleColor() | 0xFF000000, false);

            // Edit hint for King
            if (isKing && !isSelf && isHovered && !isSelected) {
                String hint = Component.translatable("screen.intelligentvillagers.alliance.click_to_change").getString();
                int hintWidth = font.width(hint);
                g.drawString(font, hint, x + w - hintWidth - 8, currentY + 13, COLOR_TEXT_DIM, false);
            }

            // Store popup position for selected member
            if (isSelected) {
                // Recorded here during drawing because the popup's vertical position depends on
                // where the selected row currently sits after scrolling.
                selectedMemberY = currentY;
            }

            currentY += itemHeight;
        }

        // Scrollbar
        if (memberEntries.size() > visibleItems) {
            int scrollbarHeight = h - 10;
            // The thumb is proportional to the visible share, with a 20-pixel minimum; with 14
            // members and 7 visible, the 280-pixel track gets a 140-pixel thumb.
            int thumbHeight = Math.max(20, (scrollbarHeight * visibleItems) / memberEntries.size());
            // The thumb moves linearly over the free track; with 14 members, offset 7 is the
            // maximum, giving thumbY = y + 5 + 140 * 7 / 7 = y + 145. Math.max(1, ...) avoids
            // division by zero.
            int thumbY = y + 5 + ((scrollbarHeight - thumbHeight) * scrollOffset / Math.max(1, memberEntries.size() - visibleItems));
            g.fill(x + w - 6, y + 5, x + w - 2, y + h - 5, COLOR_MEMBER_HOVER);
            g.fill(x + w - 5, thumbY, x + w - 3, thumbY + thumbHeight, 0xFF666666);
        }
    }

    private void renderRolePopup(GuiGraphics g, int mouseX, int mouseY) {
        MemberEntry selectedMember = memberEntries.get(selectedMemberIndex);
        Minecraft mc = Minecraft.getInstance();
        AllianceManager.Alliance alliance = mc.player != null ? DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID()) : null;
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());
        boolean isSelf = mc.player != null && selectedMember.uuid.equals(mc.player.getUUID());

        // Only Leader can change ranks and can't change own rank
        if (!isKing || isSelf) return;

        int popupX = screenX + UI_WIDTH - 30 - POPUP_WIDTH;
        // Anchors the popup to the selected row but clamps it to at most screenY + 270 so the
        // lower part of the popup stays near the panel.
        int popupY = Math.min(selectedMemberY, screenY + UI_HEIGHT - 150);

        // The popup rows come from this fixed list, and mouseClicked iterates the same array in
        // the same order to map a click back to a rank.
        AllianceRank[] ranks = assignableRanks();

        int popupHeight = ranks.length * POPUP_ITEM_HEIGHT + 16;

        // Popup shadow
        g.fill(popupX + 3, popupY + 3, popupX + POPUP_WIDTH + 3, popupY + popupHeight + 3, 0x60000000);

        // Popup background
        g.fill(popupX, popupY, popupX + POPUP_WIDTH, popupY + popupHeight, 0xFF202020);
        renderBorder(g, popupX, popupY, POPUP_WIDTH, popupHeight, COLOR_ACCENT);

        // Popup header
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance.choose_role").getString(),
            popupX + POPUP_WIDTH / 2, popupY + 4, COLOR_TITLE);

        // Rank options
        int roleY = popupY + 16;
        for (AllianceRank rank : ranks) {
            // Rank equality uses the enum identity, so the member's current rank gets the selected
            // background and a check mark instead of the hover arrow.
            boolean isCurrentRank = rank == selectedMember.rank;
            boolean isHovered = mouseX >= popupX + 4 && mouseX <= popupX + POPUP_WIDTH - 4 &&
                               mouseY >= roleY && mouseY <= roleY + POPUP_ITEM_HEIGHT - 2;

            int bgColor = isCurrentRank ? COLOR_MEMBER_SELECTED : (isHovered ? COLOR_PANEL_BORDER : 0xFF282828);
            g.fill(popupX + 4, roleY, popupX + POPUP_WIDTH - 4, roleY + POPUP_ITEM_HEIGHT - 2, bgColor);

            // Rank color bar
            g.fill(popupX + 4, roleY, popupX + 7, roleY + POPUP_ITEM_HEIGHT - 2, rank.getTitleColor() | 0xFF000000);

            // Rank name with emoji
            String roleText = rank.getEmoji() + " " + rank.getDisplayName();
            g.drawString(font, roleText, popupX + 14, roleY + 6, rank.getTitleColor() | 0xFF000000, false);

            // Description
            g.drawString(font, roleDescription(rank), popupX + 14, roleY + 20, COLOR_TEXT_DIM, false);

            // Current rank indicator
            if (isCurrentRank) {
                g.drawString(font, "✓", popupX + POPUP_WIDTH - 18, roleY + 6, 0x00FF00, false);
            }

            if (isHovered && !isCurrentRank) {
                g.drawString(font, "→", popupX + POPUP_WIDTH - 18, roleY + 6, 0xFFFFFF, false);
            }

            roleY += POPUP_ITEM_HEIGHT;
        }
    }

    /**
     * KING is not offered, so the leader cannot hand out that rank through this screen; the order
     * here defines popup row order.
     */
    private AllianceRank[] assignableRanks() {
        return new AllianceRank[]{
            AllianceRank.LANDSHERR,
            AllianceRank.JUDGE,
            AllianceRank.PROSECUTOR,
            AllianceRank.POLICE,
            AllianceRank.GENERAL,
            AllianceRank.MEMBER
        };
    }

    /**
     * The switch covers every constant used in this class, including KING, which has a description
     * even though it cannot be assigned here.
     */
    private String roleDescription(AllianceRank rank) {
        return Component.translatable(switch (rank) {
            case KING -> "screen.intelligentvillagers.alliance_role.desc.king";
            case LANDSHERR -> "screen.intelligentvillagers.alliance_role.desc.landsherr";
            case JUDGE -> "screen.intelligentvillagers.alliance_role.desc.judge";
            case PROSECUTOR -> "screen.intelligentvillagers.alliance_role.desc.prosecutor";
            case POLICE -> "screen.intelligentvillagers.alliance_role.desc.police";
            case GENERAL -> "screen.intelligentvillagers.alliance_role.desc.general";
            case MEMBER -> "screen.intelligentvillagers.alliance_role.desc.member";
        }).getString();
    }

    /**
     * True only when the local player exists, belongs to an alliance, and is its leader.
     */
    private boolean canCurrentPlayerChangeRanks(Minecraft mc) {
        if (mc.player == null) return false;
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        return alliance != null && alliance.getLeader().equals(mc.player.getUUID());
    }

    private void renderButton(GuiGraphics g, int x, int y, int w, int h, String text, boolean hovered) {
        int bgColor = hovered ? 0xFF4A4A4A : COLOR_MEMBER_HOVER;
        int borderColor = hovered ? COLOR_TITLE : COLOR_PANEL_BORDER;
        g.fill(x, y, x + w, y + h, bgColor);
        renderBorder(g, x, y, w, h, borderColor);
        // (h - 8) / 2 centres 8-pixel-high text vertically; for the 28-pixel button that is an
        // offset of 10.
        g.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, COLOR_TEXT);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; other buttons go to the default Screen handling
        // without touching the popup.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return super.mouseClicked(mouseX, mouseY, button);

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return super.mouseClicked(mouseX, mouseY, button);

        // Get leader status
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
        // Recomputed on every click from the live alliance manager, not from the entry snapshot.
        boolean isKing = alliance != null && alliance.getLeader().equals(mc.player.getUUID());

        // Back button
        int btnW = 120;
        int btnH = 28;
        int btnX = screenX + UI_WIDTH / 2 - btnW / 2;
        int btnY = screenY + UI_HEIGHT - 45;
        // Checked before the popup so the back button still works while a popup is open.
        if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
            mc.setScreen(previousScreen);
            return true;
        }

        // Popup interaction (only for King)
        if (selectedMemberIndex >= 0 && selectedMemberIndex < memberEntries.size() && isKing) {
            MemberEntry selectedMember = memberEntries.get(selectedMemberIndex);
            boolean isSelf = selectedMember.uuid.equals(mc.player.getUUID());
            
            if (!isSelf) {
                int popupX = screenX + UI_WIDTH - 30 - POPUP_WIDTH;
                // Must mirror renderRolePopup's position, including the use of the last rendered
                // selectedMemberY, or clicks land on the wrong rank row.
                int popupY = Math.min(selectedMemberY, screenY + UI_HEIGHT - 150);
                AllianceRank[] ranks = assignableRanks();

                int roleY = popupY + 16;
                for (AllianceRank rank : ranks) {
                    if (mouseX >= popupX + 4 && mouseX <= popupX + POPUP_WIDTH - 4 &&
                        mouseY >= roleY && mouseY <= roleY + POPUP_ITEM_HEIGHT - 2) {
                        // Clicking the member's current rank consumes the click but sends nothing
                        // and keeps the popup open.
                        if (rank != selectedMember.rank) {
                            // Send packet to server
                            PacketDistributor.sendToServer(
                                new ChangeAllianceMemberRankC2S(selectedMember.uuid, rank)
                            );
                            // Update local data
                            memberEntries.set(selectedMemberIndex, new MemberEntry(
                                selectedMember.uuid, selectedMember.name, rank
                            ));
                            // The popup closes only after a real change; the local entry was
                            // already swapped so the list shows the new rank before the server
                            // replies, and it is not re-sorted.
                            selectedMemberIndex = -1;
                        }
                        return true;
                    }
                    roleY += POPUP_ITEM_HEIGHT;
                }
            }
        }

        // Check if clicking on a member (only for King, not for self)
        int listX = screenX + 20;
        int listY = screenY + 50;
        int listWidth = UI_WIDTH - 40;
        int listHeight = UI_HEIGHT - 120;
        int itemHeight = 40;
        // visibleItems limits the click test to the rows that are actually drawn.
        int visibleItems = listHeight / itemHeight;

        if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY && mouseY <= listY + listHeight) {
            // Row index is the scroll offset plus whole 40-pixel steps below the list top; at
            // scrollOffset 2, a click 85 pixels down gives 2 + 85 / 40 = 4.
            int clickedIndex = scrollOffset + (int) ((mouseY - listY) / itemHeight);
            if (clickedIndex >= 0 && clickedIndex < memberEntries.size() && clickedIndex < scrollOffset + visibleItems) {
                MemberEntry entry = memberEntries.get(clickedIndex);
                boolean isSelf = entry.uuid.equals(mc.player.getUUID());
                if (!isSelf && isKing) {
                    // Clicking the already selected row closes its popup, and clicking another row
                    // moves the popup to it.
                    if (selectedMemberIndex == clickedIndex) {
                        selectedMemberIndex = -1; // Toggle off
                    } else {
                        selectedMemberIndex = clickedIndex;
                    }
                    return true;
                }
            }
        }

        // Close popup on click outside
        selectedMemberIndex = -1;
        // Any click that reaches here closes the popup, including clicks on the player's own row
        // or by a non-leader.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int listHeight = UI_HEIGHT - 120;
        int itemHeight = 40;
        int visibleItems = listHeight / itemHeight;
        // The largest offset leaves the last 7 rows visible; 10 members give maxScroll 3, and
        // fewer than 8 give 0.
        int maxScroll = Math.max(0, memberEntries.size() - visibleItems);
        // Scrolling up (positive scrollY) decreases the offset by one row per notch; the result is
        // clamped to the range 0 to maxScroll, and the event is always reported as handled.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) scrollY));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Close the role popup first
            if (selectedMemberIndex >= 0) {
                selectedMemberIndex = -1;
                // Escape first closes an open popup; only a second press reaches the default
                // handling, which closes the screen through onClose.
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        Minecraft.getInstance().setScreen(previousScreen);
    }
}
