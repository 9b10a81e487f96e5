/*
 * Shows the client player's alliance wars in a fixed 600 by 450 panel centered on the window, with
 * a scrollable list of enemy alliances on the left and a detail pane for the selected war on the
 * right. init loads the war list from the war manager, and render, mouseClicked and mouseScrolled
 * all read that list together with the shared scrollOffset and selectedWarIndex. Each frame,
 * render draws the layers back to front and only at the end records which bottom button the cursor
 * is over, a value mouseClicked then uses. The detail pane's buttons either send a peace request
 * packet to the server or open the score screen, and closing returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.WarManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Every layout coordinate is an offset from screenX and screenY. mouseClicked and mouseScrolled
 * repeat the list and detail geometry used by the render methods, so a change to one must be
 * mirrored in the other.
 */
@SuppressWarnings("null")
public class AllianceWarStatusScreen extends Screen {

    /**
     * Screen restored by onClose, so Escape or the close button steps back to it instead of
     * leaving all screens.
     */
    private final Screen parent;
    /**
     * Both managers are fetched once at construction from DiplomacyManager and reused for every
     * load and header draw.
     */
    private final WarManager warManager;
    private final AllianceManager allianceManager;

    private static final int UI_WIDTH = 600;
    private static final int UI_HEIGHT = 450;

    /**
     * Top-left corner of the panel, recomputed in init; with a window 400 wide, screenX becomes
     * (400 - 600) / 2 = -100 and the panel extends past both edges.
     */
    private int screenX, screenY;

    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_WAR = 0xFFCC0000;
    private static final int COLOR_PEACE = 0xFF00AA00;
    private static final int COLOR_WARNING = 0xFFFFAA00;
    private static final int COLOR_BORDER = 0xFF444444;

    /**
     * Wars of the player's alliance, replaced only by loadAllianceWars; empty when there is no
     * player or no alliance.
     */
    private List<com.fenravan.iv.diplomacy.WarManager.AllianceWar> allianceWars = new ArrayList<>();
    /**
     * Index of the first war shown in the list; mouseScrolled keeps it between 0 and the list size
     * minus 5.
     */
    private int scrollOffset = 0;
    /**
     * Index into allianceWars of the war shown in the detail pane, or -1 for none; render checks
     * it against the current list size before use.
     */
    private int selectedWarIndex = -1;

    /**
     * 0 while the cursor was over the close button in the last rendered frame, otherwise -1.
     */
    private int hoveredButton = -1;

    public AllianceWarStatusScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.alliance_war_status.title"));
        this.parent = parent;
        this.warManager = DiplomacyManager.getWarManager();
        this.allianceManager = DiplomacyManager.getAllianceManager();
    }

    /**
     * Runs when the screen opens and again when the window is resized, so the panel is recentered
     * and the list reloaded each time, while scrollOffset and selectedWarIndex keep their values.
     */
    @Override
    protected void init() {
        super.init();
        this.screenX = (this.width - UI_WIDTH) / 2;
        this.screenY = (this.height - UI_HEIGHT) / 2;
        loadAllianceWars();
    }

    /**
     * Clears the list first so that a missing player or alliance leaves it empty rather than
     * holding a previous load; when an alliance exists, the field is replaced by whatever the war
     * manager returns for it.
     */
    private void loadAllianceWars() {
        allianceWars.clear();

        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null)
            return;

        AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(mc.player.getUUID());
        if (playerAlliance != null) {
            allianceWars = warManager.getAllianceWarsForAlliance(playerAlliance);
        }
    }

    /**
     * Drawn back to front: dimming overlay, panel, border, title, header, list, optional detail
     * pane, close button, then registered widgets on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 배경 페이드
        graphics.fill(0, 0, width, height, 0x80000000);

        // UI 배경 + 테두리
        graphics.fill(screenX, screenY, screenX + UI_WIDTH, screenY + UI_HEIGHT, COLOR_BG);
        drawBorder(graphics, screenX, screenY, UI_WIDTH, UI_HEIGHT);

        // 타이틀/본문
        renderTitle(graphics);
        renderAllianceHeader(graphics);
        renderWarList(graphics, mouseX, mouseY);

        // The range check skips the detail pane when nothing is selected or a reload shortened the
        // list below the stored index.
        if (selectedWarIndex >= 0 && selectedWarIndex < allianceWars.size()) {
            renderWarDetails(graphics, allianceWars.get(selectedWarIndex), mouseX, mouseY);
        }

        renderButtons(graphics, mouseX, mouseY);

        // 등록된 위젯들 렌더
        for (net.minecraft.client.gui.components.Renderable r : this.renderables) {
            r.render(graphics, mouseX, mouseY, partialTick);
        }

        // Updated after drawing, so renderButtons in this frame highlights from the previous
        // frame's cursor position and mouseClicked acts on the last rendered state.
        hoveredButton = getHoveredButton(mouseX, mouseY);
    }

    /**
     * Draws a frame 2 pixels thick inside the given rectangle as four filled strips, so the
     * rectangle's outer size is unchanged.
     */
    private void drawBorder(GuiGraphics graphics, int x, int y, int w, int h) {
        graphics.fill(x, y, x + w, y + 2, COLOR_BORDER); // top
        graphics.fill(x, y + h - 2, x + w, y + h, COLOR_BORDER); // bottom
        graphics.fill(x, y, x + 2, y + h, COLOR_BORDER); // left
        graphics.fill(x + w - 2, y, x + w, y + h, COLOR_BORDER); // right
    }

    /**
     * The title bar fills the area just inside the border down to 30 pixels; the title is centered
     * by starting half its text width left of the panel middle, screenX + 300.
     */
    private void renderTitle(GuiGraphics graphics) {
        graphics.fill(screenX + 2, screenY + 2, screenX + UI_WIDTH - 2, screenY + 30, 0xFF2A1A1A);

        graphics.drawString(font, "⚔", screenX + 15, screenY + 10, COLOR_WAR, false);

        Component title = Component.translatable("screen.intelligentvillagers.alliance_war_status.title");
        int titleX = screenX + UI_WIDTH / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, screenY + 10, COLOR_TITLE, true);

        graphics.drawString(font, "⚔", screenX + UI_WIDTH - 25, screenY + 10, COLOR_WAR, false);
    }

    /**
     * Looks up the player's alliance again each frame for its name and color, but the war count
     * comes from allianceWars as loaded in init. The alliance color has its alpha byte forced to
     * 0xFF so a color stored without alpha still draws opaque.
     */
    private void renderAllianceHeader(GuiGraphics graphics) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null)
            return;

        AllianceManager.Alliance playerAlliance = allianceManager.getAlliance(mc.player.getUUID());
        int headerY = screenY + 35;

        graphics.fill(screenX + 10, headerY, screenX + UI_WIDTH - 10, headerY + 35, COLOR_PANEL_BG);

        if (playerAlliance != null) {
            String allianceName = playerAlliance.getName();
            int allianceColor = playerAlliance.getAllianceColor() | 0xFF000000;

            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.alliance_war_status.your_alliance"),
                    screenX + 20, headerY + 5, COLOR_TEXT, false);
            graphics.drawString(font, allianceName, screenX + 120, headerY + 5, allianceColor, true);

            int activeWars = allianceWars.size();
            Component statusText = activeWars > 0
                    ? Component.translatable("screen.intelligentvillagers.alliance_war_status.active_wars", activeWars)
                    : Component.translatable("screen.intelligentvillagers.alliance_war_status.no_wars");

            // Red when at least one war is listed, green for zero.
            int statusColor = activeWars > 0 ? COLOR_WAR : COLOR_PEACE;
            graphics.drawString(font, statusText, screenX + 20, headerY + 20, statusColor, false);
        } else {
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.alliance_war_status.no_alliance"),
                    screenX + 20, headerY + 12, COLOR_WARNING, false);
        }
    }

    /**
     * Entries are 50 pixels apart and drawn 48 tall; the entry at display position 2 starts at
     * listY + 22 + 2 * 50 = listY + 122.
     */
    private void renderWarList(GuiGraphics graphics, int mouseX, int mouseY) {
        int listX = screenX + 10;
        int listY = screenY + 75;
        int listWidth = 250;
        int listHeight = 280;

        graphics.fill(listX, listY, listX + listWidth, listY + listHeight, COLOR_PANEL_BG);
        drawBorder(graphics, listX, listY, listWidth, listHeight);

        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.enemy_alliances"),
                listX + 10, listY + 5, COLOR_TITLE, false);

        graphics.fill(listX + 5, listY + 18, listX + listWidth - 5, listY + 19, COLOR_BORDER);

        if (allianceWars.isEmpty()) {
            graphics.drawString(font,
                    Component.translatable("screen.intelligentvillagers.alliance_war_status.peace_time"),
                    listX + 20, listY + 40, 0x888888, false);
            return;
        }

        int entryHeight = 50;
        // (280 - 25) / 50 = 5 in integer division, the same count hardcoded as maxVisible in
        // mouseClicked and mouseScrolled.
        int maxVisible = (listHeight - 25) / entryHeight;
        int entryY = listY + 22;

        // Iterates only the visible window; with 8 wars and scrollOffset 3 it draws indices 3
        // through 7.
        for (int i = scrollOffset; i < Math.min(allianceWars.size(), scrollOffset + maxVisible); i++) {
            var war = allianceWars.get(i);
            int displayIdx = i - scrollOffset;
            int y = entryY + displayIdx * entryHeight;

            boolean isSelected = i == selectedWarIndex;
            boolean isHovered = (mouseX >= listX + 5 && mouseX <= listX + listWidth - 5
                    && mouseY >= y && mouseY <= y + entryHeight - 2);

            // Selection wins over hover, so a selected entry keeps its highlight while the cursor
            // is on it.
            int bgColor = isSelected ? 0xFF3A2020 : (isHovered ? 0xFF2A2A2A : COLOR_PANEL_BG);
            graphics.fill(listX + 5, y, listX + listWidth - 5, y + entryHeight - 2, bgColor);

            graphics.fill(listX + 8, y + 5, listX + 12, y + entryHeight - 7, COLOR_WAR);

            var enemyAlliance = war.getEnemyAlliance();
            int enemyColor = enemyAlliance.getAllianceColor() | 0xFF000000;
            graphics.drawString(font, enemyAlliance.getName(), listX + 18, y + 5, enemyColor, true);

            // Shows how many members are fighting against the total size of the enemy alliance,
            // followed by the translated label resolved to a plain string.
            String memberInfo = war.getWarringMemberCount() + "/" + enemyAlliance.getMembers().size() + " " +
                    Component.translatable("screen.intelligentvillagers.alliance_war_status.members_at_war").getString();
            graphics.drawString(font, memberInfo, listX + 18, y + 18, 0xAAAAAA, false);

            String leaderName = DiplomacyManager.getPlayerName(enemyAlliance.getLeader());
            graphics.drawString(font, "♛ " + leaderName, listX + 18, y + 31, 0x888888, false);
        }

        // The hint appears only when there are more wars than fit, which is also the only case
        // where scrolling can move.
        if (allianceWars.size() > maxVisible) {
            graphics.drawString(font, "↕ Scroll", listX + listWidth - 60, listY + listHeight - 15, 0x666666, false);
        }
    }

    /**
     * Fills the right-hand pane at screenX + 270, 320 wide, with the enemy leader, member count,
     * combatants, cause and up to six members, then two buttons 35 pixels above the pane's bottom
     * whose hit areas mouseClicked reproduces exactly.
     */
    private void renderWarDetails(GuiGraphics graphics, com.fenravan.iv.diplomacy.WarManager.AllianceWar war,
            int mouseX, int mouseY) {
        int detailX = screenX + 270;
        int detailY = screenY + 75;
        int detailWidth = 320;
        int detailHeight = 280;

        graphics.fill(detailX, detailY, detailX + detailWidth, detailY + detailHeight, COLOR_PANEL_BG);
        drawBorder(graphics, detailX, detailY, detailWidth, detailHeight);

        var enemyAlliance = war.getEnemyAlliance();
        int enemyColor = enemyAlliance.getAllianceColor() | 0xFF000000;

        graphics.fill(detailX + 2, detailY + 2, detailX + detailWidth - 2, detailY + 28, 0xFF2A2020);
        graphics.drawString(font, "⚔ " + enemyAlliance.getName(), detailX + 10, detailY + 8, enemyColor, true);

        graphics.fill(detailX + 5, detailY + 30, detailX + detailWidth - 5, detailY + 31, COLOR_BORDER);

        int infoY = detailY + 38;
        String leaderName = DiplomacyManager.getPlayerName(enemyAlliance.getLeader());

        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.enemy_leader"),
                detailX + 15, infoY, COLOR_TEXT, false);
        graphics.drawString(font, "♛ " + leaderName, detailX + 120, infoY, COLOR_WARNING, false);

        infoY += 15;
        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.enemy_members"),
                detailX + 15, infoY, COLOR_TEXT, false);
        graphics.drawString(font, String.valueOf(enemyAlliance.getMembers().size()),
                detailX + 120, infoY, COLOR_TEXT, false);

        infoY += 15;
        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.active_combatants"),
                detailX + 15, infoY, COLOR_TEXT, false);
        graphics.drawString(font, String.valueOf(war.getWarringMemberCount()),
                detailX + 150, infoY, COLOR_WAR, false);

        infoY += 20;
        graphics.fill(detailX + 5, infoY - 3, detailX + detailWidth - 5, infoY - 2, COLOR_BORDER);

        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.war_cause"),
                detailX + 15, infoY + 2, COLOR_TITLE, false);

        infoY += 15;
        Component causeText = getCauseText(war.getCause());
        graphics.drawString(font, causeText, detailX + 25, infoY, 0xCCCCCC, false);

        infoY += 25;
        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.alliance_war_status.enemy_combatants"),
                detailX + 15, infoY, COLOR_TITLE, false);
        infoY += 15;

        // Lists at most six members; on reaching a seventh it draws an ellipsis on the next row
        // and stops, so the names stay above the buttons.
        int memberCount = 0;
        for (UUID memberUUID : enemyAlliance.getMembers()) {
            if (memberCount >= 6) {
                graphics.drawString(font, "...", detailX + 25, infoY, 0x888888, false);
                break;
            }

            String memberName = DiplomacyManager.getPlayerName(memberUUID);
            boolean isLeader = memberUUID.equals(enemyAlliance.getLeader());
            String prefix = isLeader ? "♛ " : "• ";

            graphics.drawString(font, prefix + memberName, detailX + 25, infoY, 0xAAAAAA, false);
            infoY += 12;
            memberCount++;
        }

        int buttonY = detailY + detailHeight - 35;

        boolean peaceHovered = (mouseX >= detailX + 20 && mouseX <= detailX + 140
                && mouseY >= buttonY && mouseY <= buttonY + 25);
        int peaceColor = peaceHovered ? 0xFF00CC00 : COLOR_PEACE;
        graphics.fill(detailX + 20, buttonY, detailX + 140, buttonY + 25, peaceColor);

        Component peaceText = Component.translatable("screen.intelligentvillagers.alliance_war_status.request_peace");
        // Centers the label on detailX + 80, the midpoint of the button spanning detailX + 20 to
        // detailX + 140; the score label uses 220, the middle of 160 to 280.
        int peaceTextX = detailX + 80 - font.width(peaceText) / 2;
        graphics.drawString(font, peaceText, peaceTextX, buttonY + 8, COLOR_TEXT, true);

        boolean scoreHovered = (mouseX >= detailX + 160 && mouseX <= detailX + 280
                && mouseY >= buttonY && mouseY <= buttonY + 25);
        int scoreColor = scoreHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(detailX + 160, buttonY, detailX + 280, buttonY + 25, scoreColor);

        Component scoreText = Component.translatable("screen.intelligentvillagers.alliance_war_status.view_score");
        int scoreTextX = detailX + 220 - font.width(scoreText) / 2;
        graphics.drawString(font, scoreText, scoreTextX, buttonY + 8, COLOR_TEXT, true);
    }

    /**
     * A switch expression over the enum with no default, so adding a cause constant stops
     * compilation until a case is added here.
     */
    private Component getCauseText(com.fenravan.iv.diplomacy.WarManager.AllianceWar.WarCause cause) {
        return switch (cause) {
            case DECLARATION -> Component.translatable("screen.intelligentvillagers.alliance_war_status.cause.declaration");
            case TERRITORY_ATTACK -> Component.translatable("screen.intelligentvillagers.alliance_war_status.cause.territory");
            case MEMBER_ATTACK -> Component.translatable("screen.intelligentvillagers.alliance_war_status.cause.member_attack");
        };
    }

    /**
     * Only one bottom button exists; its hover state comes from hoveredButton rather than from the
     * mouse arguments.
     */
    private void renderButtons(GuiGraphics graphics, int mouseX, int mouseY) {
        int buttonY = screenY + UI_HEIGHT - 40;

        // Close
        int closeX = screenX + UI_WIDTH / 2 - 50;
        boolean closeHovered = hoveredButton == 0;
        graphics.fill(closeX, buttonY, closeX + 100, buttonY + 25, closeHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON);

        Component closeText = Component.translatable("screen.intelligentvillagers.alliance_war_status.close");
        int closeTextX = closeX + 50 - font.width(closeText) / 2;
        graphics.drawString(font, closeText, closeTextX, buttonY + 8, COLOR_TEXT, true);
    }

    /**
     * Uses the same rectangle as renderButtons, 100 by 25 centered horizontally and 40 pixels
     * above the panel's bottom; returns 0 inside it and -1 elsewhere.
     */
    private int getHoveredButton(int mouseX, int mouseY) {
        int buttonY = screenY + UI_HEIGHT - 40;
        int closeX = screenX + UI_WIDTH / 2 - 50;

        if (mouseX >= closeX && mouseX <= closeX + 100 && mouseY >= buttonY && mouseY <= buttonY + 25) {
            return 0;
        }

        return -1;
    }

    /**
     * Handles only the left button. Checks run in order: visible list entries, then the two detail
     * buttons only when a valid war is selected, then the close button; the first hit consumes the
     * click and anything else goes to the superclass.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0)
            return super.mouseClicked(mouseX, mouseY, button);

        int listX = screenX + 10;
        int listY = screenY + 75;
        int listWidth = 250;
        int entryHeight = 50;
        int maxVisible = 5;

        for (int i = scrollOffset; i < Math.min(allianceWars.size(), scrollOffset + maxVisible); i++) {
            int displayIdx = i - scrollOffset;
            // Same entry rectangle as renderWarList, so a click on a drawn entry selects the war
            // at scrollOffset plus its display position.
            int y = listY + 22 + displayIdx * entryHeight;

            if (mouseX >= listX + 5 && mouseX <= listX + listWidth - 5
                    && mouseY >= y && mouseY <= y + entryHeight - 2) {
                selectedWarIndex = i;
                return true;
            }
        }

        if (selectedWarIndex >= 0 && selectedWarIndex < allianceWars.size()) {
            int detailX = screenX + 270;
            int detailY = screenY + 75;
            int detailHeight = 280;
            int buttonY = detailY + detailHeight - 35;

            if (mouseX >= detailX + 20 && mouseX <= detailX + 140
                    && mouseY >= buttonY && mouseY <= buttonY + 25) {
                requestPeace(allianceWars.get(selectedWarIndex));
                return true;
            }

            if (mouseX >= detailX + 160 && mouseX <= detailX + 280
                    && mouseY >= buttonY && mouseY <= buttonY + 25) {
                viewWarScore(allianceWars.get(selectedWarIndex));
                return true;
            }
        }

        // Relies on the hover recorded by the last render rather than retesting the click
        // coordinates.
        if (hoveredButton == 0) {
            onClose();
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Sends the enemy alliance leader's UUID to the server and then shows a local chat line naming
     * the enemy alliance, without waiting for any reply. Does nothing when there is no player.
     */
    private void requestPeace(com.fenravan.iv.diplomacy.WarManager.AllianceWar war) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null)
            return;

        UUID enemyLeader = war.getEnemyAlliance().getLeader();
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.fenravan.iv.net.c2s.diplomacy.RequestPeaceC2S(enemyLeader));

        mc.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.alliance_war_status.peace_sent",
                        war.getEnemyAlliance().getName()),
                false);
    }

    /**
     * Opens the score screen, passing this screen as its constructor argument.
     */
    private void viewWarScore(com.fenravan.iv.diplomacy.WarManager.AllianceWar war) {
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.setScreen(new WarScoreScreen(this));
    }

    /**
     * Scrolling applies only over the list rectangle; up lowers scrollOffset toward 0 and down
     * raises it toward size minus 5, so with 8 wars the offset stays between 0 and 3, and with 5
     * or fewer it stays at 0. The event is consumed inside the list even when the offset cannot
     * move.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int listX = screenX + 10;
        int listWidth = 250;
        int listY = screenY + 75;
        int listHeight = 280;

        if (mouseX >= listX && mouseX <= listX + listWidth
                && mouseY >= listY && mouseY <= listY + listHeight) {
            int maxVisible = 5;
            int maxScroll = Math.max(0, allianceWars.size() - maxVisible);

            if (scrollY > 0) {
                scrollOffset = Math.max(0, scrollOffset - 1);
            } else if (scrollY < 0) {
                scrollOffset = Math.min(maxScroll, scrollOffset + 1);
            }
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 256 is the GLFW escape key code; handled here so Escape goes through onClose back to the
        // parent.
        if (keyCode == 256) { // ESC
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps a single-player world running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
