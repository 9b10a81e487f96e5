/*
 * Displays the local player's wars in a centred 550 by 450 panel: an optional banner for the
 * player's alliance and its wars, up to three scrolling score cards, one per enemy, a fixed legend
 * and a close button. The constructor takes the war, score and alliance managers from
 * DiplomacyManager; init snapshots the enemy list and alliance wars, while each card's scores,
 * outcome and peace cost are queried afresh on every frame. Both buttons are plain drawn
 * rectangles, not widgets, so mouseClicked repeats the coordinates the render helpers use and both
 * must change together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.WarManager;
import com.fenravan.iv.diplomacy.WarScoreSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * GUI for viewing war scores and status
 */
public class WarScoreScreen extends Screen {

    private final Screen parent;
    private final WarManager warManager;
    private final WarScoreSystem warScoreSystem;
    private final AllianceManager allianceManager;

    // UI dimensions
    private static final int UI_WIDTH = 550;
    private static final int UI_HEIGHT = 450;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 25;

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL_BG = 0xFF1A1A1A;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_VICTORY = 0xFF00AA00;
    private static final int COLOR_DEFEAT = 0xFFAA0000;
    private static final int COLOR_STALEMATE = 0xFFAAAA00;
    private static final int COLOR_ALLIANCE_WAR = 0xFFCC6600;
    private static final int COLOR_BORDER = 0xFF444444;

    /**
     * Copied from the war manager in init and only read afterwards; its order fixes which enemies
     * a given scroll offset reveals.
     */
    private List<UUID> enemies = new ArrayList<>();
    /**
     * Stays empty when the player has no alliance; when empty, the banner shows the at-peace line
     * and no alliance-wars button is drawn or clickable.
     */
    private List<WarManager.AllianceWar> allianceWars = new ArrayList<>();
    private AllianceManager.Alliance playerAlliance = null;
    /**
     * Index of the first visible enemy card, kept between 0 and max(0, enemies.size() - 3) by
     * mouseScrolled.
     */
    private int scrollOffset = 0;

    public WarScoreScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.war_score.title"));
        this.parent = parent;
        this.warManager = DiplomacyManager.getWarManager();
        this.warScoreSystem = DiplomacyManager.getWarScoreSystem();
        this.allianceManager = DiplomacyManager.getAllianceManager();
    }

    @Override
    protected void init() {
        super.init();

        // With no local player, both lists keep their empty defaults and playerAlliance stays
        // null.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            UUID playerUUID = mc.player.getUUID();
            // Copies the returned collection into a new list, so the screen shows the enemies as
            // they were when init last ran.
            this.enemies = new ArrayList<>(warManager.getEnemies(playerUUID));

            // Get alliance info
            this.playerAlliance = allianceManager.getAlliance(playerUUID);
            if (playerAlliance != null) {
                this.allianceWars = warManager.getAllianceWarsForAlliance(playerAlliance);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Background
        graphics.fill(0, 0, this.width, this.height, 0x80000000);

        // Main panel
        int x = (this.width - UI_WIDTH) / 2;
        int y = (this.height - UI_HEIGHT) / 2;

        graphics.fill(x, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BG);

        // Border
        graphics.fill(x, y, x + UI_WIDTH, y + 2, COLOR_BORDER);
        graphics.fill(x, y + UI_HEIGHT - 2, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BORDER);
        graphics.fill(x, y, x + 2, y + UI_HEIGHT, COLOR_BORDER);
        graphics.fill(x + UI_WIDTH - 2, y, x + UI_WIDTH, y + UI_HEIGHT, COLOR_BORDER);

        // Title
        Component title = Component.translatable("screen.intelligentvillagers.war_score.header");
        int titleX = x + (UI_WIDTH / 2) - (this.font.width(title) / 2);
        graphics.drawString(this.font, title, titleX, y + 10, COLOR_TITLE, true);

        // Without an alliance the info line sits 30 pixels below the panel top; the banner pushes
        // it to y + 80, that is 30 + 45 banner + 5 gap.
        int contentStartY = y + 30;

        // Alliance status (if in alliance)
        if (playerAlliance != null) {
            contentStartY = renderAllianceBanner(graphics, x, y + 30, mouseX, mouseY);
        }

        // Info text
        Component info = Component.translatable("screen.intelligentvillagers.war_score.info");
        int infoX = x + (UI_WIDTH / 2) - (this.font.width(info) / 2);
        graphics.drawString(this.font, info, infoX, contentStartY, COLOR_TEXT, true);

        // War scores
        renderWarScores(graphics, x + 20, contentStartY + 20, mouseX, mouseY);

        // Legend
        renderLegend(graphics, x + 20, y + UI_HEIGHT - 80);

        // Close button
        renderCloseButton(graphics, x, y + UI_HEIGHT - 40, mouseX, mouseY);

        // Render widgets
        for (Renderable widget : this.renderables) {
            // Draws any widgets registered on the base Screen after the hand-drawn panel, so they
            // appear on top of it.
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Render alliance banner at top
     */
    private int renderAllianceBanner(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // Fixed height; the caller positions the info line from the returned y, which adds a
        // 5-pixel gap below the 1-pixel border line.
        int bannerHeight = 45;

        // Banner background
        graphics.fill(x + 10, y, x + UI_WIDTH - 10, y + bannerHeight, COLOR_PANEL_BG);

        // Alliance icon and name
        int allianceColor = playerAlliance.getAllianceColor() | 0xFF000000;
        graphics.drawString(this.font, "⚔ " + Component.translatable("screen.intelligentvillagers.war_score.alliance_status").getString(),
                          x + 20, y + 5, COLOR_TITLE, false);

        graphics.drawString(this.font, playerAlliance.getName(), x + 150, y + 5, allianceColor, true);

        // War status
        if (!allianceWars.isEmpty()) {
            Component warStatus = Component.translatable("screen.intelligentvillagers.war_score.alliance_at_war",
                                                        allianceWars.size());
            graphics.drawString(this.font, warStatus, x + 20, y + 18, COLOR_DEFEAT, false);

            // Show enemies
            StringBuilder enemyNames = new StringBuilder();
            // Names at most three enemy alliances and appends ", ..." when there are more; with
            // five wars the line shows the first three names followed by ", ...".
            int maxShow = Math.min(3, allianceWars.size());
            for (int i = 0; i < maxShow; i++) {
                if (i > 0) enemyNames.append(", ");
                enemyNames.append(allianceWars.get(i).getEnemyAlliance().getName());
            }
            if (allianceWars.size() > 3) {
                enemyNames.append(", ...");
            }

            graphics.drawString(this.font, enemyNames.toString(), x + 20, y + 31, 0xCCCCCC, false);

            // View alliance wars button
            int btnX = x + UI_WIDTH - 140;
            int btnY = y + 12;
            boolean hovered = mouseX >= btnX && mouseX <= btnX + 120 && mouseY >= btnY && mouseY <= btnY + 20;
            graphics.fill(btnX, btnY, btnX + 120, btnY + 20, hovered ? COLOR_ALLIANCE_WAR : 0xFF995500);
            Component btnText = Component.translatable("screen.intelligentvillagers.war_score.view_alliance_wars");
            int textX = btnX + 60 - this.font.width(btnText) / 2;
            graphics.drawString(this.font, btnText, textX, btnY + 6, COLOR_TEXT, true);
        } else {
            Component peaceStatus = Component.translatable("screen.intelligentvillagers.war_score.alliance_at_peace");
            graphics.drawString(this.font, peaceStatus, x + 20, y + 20, COLOR_VICTORY, false);
        }

        // Border
        graphics.fill(x + 10, y + bannerHeight, x + UI_WIDTH - 10, y + bannerHeight + 1, COLOR_BORDER);

        // Changing the banner height shifts the info line and the score cards, but not the legend
        // or close button, which are pinned to the panel bottom.
        return y + bannerHeight + 5;
    }

    private void renderWarScores(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        Minecraft mc = Minecraft.getInstance();
        // Without a local player nothing is drawn here, not even the no-wars text, because the
        // player's UUID is the first side of every score lookup.
        if (mc.player == null) return;

        if (enemies.isEmpty()) {
            graphics.drawString(this.font,
                              Component.translatable("screen.intelligentvillagers.war_score.no_active_wars"),
                              startX + 10, startY + 15, 0x888888, true);
            return;
        }

        // Cards are 65 tall on a 70-pixel pitch, leaving a 5-pixel gap; with five enemies and
        // scrollOffset 2, cards 2, 3 and 4 are drawn at startY, startY + 70 and startY + 140.
        int entryHeight = 70;
        int maxVisible = 3;

        for (int i = scrollOffset; i < Math.min(enemies.size(), scrollOffset + maxVisible); i++) {
            UUID enemy = enemies.get(i);
            int entryY = startY + (i - scrollOffset) * entryHeight;
            renderWarScoreEntry(graphics, startX, entryY, enemy, mc.player.getUUID());
        }

        // Scroll indicator
        if (enemies.size() > maxVisible) {
            Component scrollHint = Component.translatable("screen.intelligentvillagers.war_score.scroll_hint");
            graphics.drawString(this.font, scrollHint, startX + 10, startY + maxVisible * entryHeight + 5,
                              0x888888, true);
        }
    }

    private void renderWarScoreEntry(GuiGraphics graphics, int x, int y, UUID enemy, UUID player) {
        int width = 460;
        int height = 65;

        // Background
        graphics.fill(x, y, x + width, y + height, 0xFF2A2A2A);
        graphics.fill(x, y, x + width, y + 1, 0xFF888888);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF888888);

        // Enemy name
        String enemyName = enemy.toString().substring(0, 8) + "...";
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.enemy", enemyName),
                          x + 10, y + 8, COLOR_TEXT, true);

        // War score
        WarScoreSystem.WarScore score = warScoreSystem.getWarScore(player, enemy);
        int playerScore = score.getPlayer1Score();
        int enemyScore = score.getPlayer2Score();

        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.your_score", playerScore),
                          x + 10, y + 23, COLOR_TEXT, true);
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.enemy_score", enemyScore),
                          x + 10, y + 38, COLOR_TEXT, true);

        // Difference
        int scoreDiff = score.getScoreDifference();
        // Only positive differences get an explicit "+"; negatives already carry their minus sign
        // and zero prints as "0".
        String diffText = (scoreDiff > 0) ? "+" + scoreDiff : String.valueOf(scoreDiff);
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.difference", diffText),
                          x + 250, y + 23, COLOR_TEXT, true);

        // Outcome
        WarScoreSystem.WarOutcome outcome = warScoreSystem.determineOutcome(player, enemy);
        Component outcomeText = getOutcomeText(outcome);
        int outcomeColor = getOutcomeColor(outcome);

        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.outcome"),
                          x + 250, y + 38, COLOR_TEXT, true);
        graphics.drawString(this.font, outcomeText, x + 320, y + 38, outcomeColor, true);

        // Peace treaty cost
        long peaceCost = warScoreSystem.calculatePeaceTreatyCost(player, enemy);
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.peace_cost", peaceCost),
                          x + 10, y + 53, COLOR_TEXT, true);
    }

    private Component getOutcomeText(WarScoreSystem.WarOutcome outcome) {
        // Outcomes are read from the viewer's side: each player 2 win maps to the defeat key of
        // matching strength, and any other constant falls to the unknown key.
        return switch (outcome) {
            case DECISIVE_VICTORY_P1 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.decisive_victory");
            case VICTORY_P1 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.victory");
            case MINOR_VICTORY_P1 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.minor_victory");
            case STALEMATE -> Component.translatable("screen.intelligentvillagers.war_score.outcome.stalemate");
            case MINOR_VICTORY_P2 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.minor_defeat");
            case VICTORY_P2 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.defeat");
            case DECISIVE_VICTORY_P2 -> Component.translatable("screen.intelligentvillagers.war_score.outcome.decisive_defeat");
            default -> Component.translatable("screen.intelligentvillagers.war_score.outcome.unknown");
        };
    }

    private int getOutcomeColor(WarScoreSystem.WarOutcome outcome) {
        // Colours every player 1 outcome green and every player 2 outcome red, matching the
        // wording from getOutcomeText; any other constant uses the plain text colour.
        return switch (outcome) {
            case DECISIVE_VICTORY_P1, VICTORY_P1, MINOR_VICTORY_P1 -> COLOR_VICTORY;
            case STALEMATE -> COLOR_STALEMATE;
            case MINOR_VICTORY_P2, VICTORY_P2, DECISIVE_VICTORY_P2 -> COLOR_DEFEAT;
            default -> COLOR_TEXT;
        };
    }

    /**
     * Draws four fixed translated lines in two columns 190 pixels apart; nothing here depends on
     * war data.
     */
    private void renderLegend(GuiGraphics graphics, int startX, int startY) {
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.legend.title"),
                          startX, startY, COLOR_TITLE, true);

        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.legend.siege_victory"),
                          startX + 10, startY + 12, COLOR_TEXT, true);
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.legend.raid_success"),
                          startX + 200, startY + 12, COLOR_TEXT, true);

        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.legend.battle_victory"),
                          startX + 10, startY + 24, COLOR_TEXT, true);
        graphics.drawString(this.font,
                          Component.translatable("screen.intelligentvillagers.war_score.legend.territory_capture"),
                          startX + 200, startY + 24, COLOR_TEXT, true);
    }

    private void renderCloseButton(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        // Centred horizontally: with startX as the panel's x, the button spans x + 225 to x + 325,
        // the same box mouseClicked recomputes.
        int buttonX = startX + (UI_WIDTH / 2) - (BUTTON_WIDTH / 2);
        boolean hoverClose = mouseX >= buttonX && mouseX <= buttonX + BUTTON_WIDTH &&
                            mouseY >= startY && mouseY <= startY + BUTTON_HEIGHT;

        int closeColor = hoverClose ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(buttonX, startY, buttonX + BUTTON_WIDTH, startY + BUTTON_HEIGHT, closeColor);
        Component closeText = Component.translatable("screen.intelligentvillagers.war_score.close");
        int closeTextX = buttonX + (BUTTON_WIDTH / 2) - (this.font.width(closeText) / 2);
        graphics.drawString(this.font, closeText, closeTextX, startY + 8, COLOR_TEXT, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Non-left clicks go straight to the base Screen handling and skip both buttons.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        int x = (this.width - UI_WIDTH) / 2;
        int y = (this.height - UI_HEIGHT) / 2;

        // Check alliance wars button
        if (playerAlliance != null && !allianceWars.isEmpty()) {
            int btnX = x + UI_WIDTH - 140;
            // Mirrors renderAllianceBanner, which draws its button 12 below the banner top, and
            // the banner top is panel y + 30; if either offset changes in one place only, clicks
            // stop matching the drawn button.
            int btnY = y + 30 + 12;
            if (mouseX >= btnX && mouseX <= btnX + 120 && mouseY >= btnY && mouseY <= btnY + 20) {
                // Passes this screen as the parent of AllianceWarStatusScreen.
                this.minecraft.setScreen(new AllianceWarStatusScreen(this));
                return true;
            }
        }

        // Check close button
        int buttonX = x + (UI_WIDTH / 2) - (BUTTON_WIDTH / 2);
        // Forty pixels above the panel bottom, matching the y that render passes to
        // renderCloseButton.
        int buttonY = y + UI_HEIGHT - 40;

        if (mouseX >= buttonX && mouseX <= buttonX + BUTTON_WIDTH &&
            mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {
            // Returns to the opening screen directly, as the escape key and onClose also do.
            this.minecraft.setScreen(parent);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up moves one card toward the start; scrolling down moves one card on but stops
        // once the last three enemies are shown, so with five enemies the offset never exceeds 2
        // and with three or fewer it stays 0.
        if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (scrollY < 0) {
            scrollOffset = Math.min(Math.max(0, enemies.size() - 3), scrollOffset + 1);
        }
        // Consumes every scroll event, including a zero delta, so none reaches the base Screen.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Returning true stops the base Screen from also handling the escape key.
        if (keyCode == 256) { // ESC
            this.minecraft.setScreen(parent);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Restores the parent screen rather than clearing the screen, so whatever screen opened
        // this view is shown again.
        this.minecraft.setScreen(parent);
    }
}
