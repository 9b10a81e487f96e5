/*
 * Shows the player's active quests in a centred panel as a list of up to six rows. A left click
 * selects a row, and the Complete, Claim and Abandon buttons send a packet to the server and then
 * drop that quest from the local list. The constructor fills activeQuests from built-in sample
 * entries, and init derives the panel origin that render, mouseClicked and the button bounds all
 * rely on. Scrolling and clicking update scrollOffset and selectedQuestIndex, and the three
 * actions read the selection, so a row must be clicked before any action does anything.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.quest.AbandonQuestC2S;
import com.fenravan.iv.net.c2s.quest.ClaimQuestRewardC2S;
import com.fenravan.iv.net.c2s.quest.CompleteQuestC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen for tracking and managing active quests
 * Displays quest progress, objectives, and completion status
 */
public class QuestProgressScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(QuestProgressScreen.class);

    private static final int WINDOW_WIDTH = 450;
    private static final int WINDOW_HEIGHT = 320;
    private static final int LIST_ITEM_HEIGHT = 45;
    private static final int MAX_VISIBLE_ITEMS = 6;

    /**
     * Top-left corner of the panel, valid only after init has run.
     */
    private int leftPos;
    private int topPos;
    /**
     * Index in activeQuests of the first visible row, kept between 0 and the list size minus six.
     */
    private int scrollOffset = 0;
    private List<QuestData> activeQuests = new ArrayList<>();
    /**
     * An absolute index into activeQuests rather than a row position, so it stays on the same
     * quest while scrolling; -1 means nothing is selected.
     */
    private int selectedQuestIndex = -1;

    /**
     * Plain holder for one quest row. progress is read as a percentage out of 100, and canComplete
     * is the only flag the Complete and Claim actions check.
     */
    static class QuestData {
        String id;
        String name;
        String description;
        String difficulty;
        float progress;
        int completedObjectives;
        int totalObjectives;
        String[] objectives;
        String[] rewards;
        boolean canComplete;

        QuestData(String id, String name, String description, String difficulty, float progress,
                  int completedObjectives, int totalObjectives, String[] objectives, String[] rewards, boolean canComplete) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.difficulty = difficulty;
            this.progress = progress;
            this.completedObjectives = completedObjectives;
            this.totalObjectives = totalObjectives;
            this.objectives = objectives;
            this.rewards = rewards;
            this.canComplete = canComplete;
        }
    }

    public QuestProgressScreen() {
        super(Component.translatable("screen.intelligentvillagers.quest.title"));
        loadActiveQuests();
        LOGGER.info("QuestProgressScreen opened");
    }

    /**
     * Clears first so that a repeated call replaces the entries instead of duplicating them.
     */
    private void loadActiveQuests() {
        activeQuests.clear();

        // Add sample active quests
        activeQuests.add(new QuestData("q1", "Harvest Crops", "Collect 10 wheat",
            "Easy", 60.0f, 6, 10, new String[]{"Collect wheat x6/10", "Use golden hoe", "Complete by sunset"}, new String[]{"100 V", "50 XP"}, false));

        activeQuests.add(new QuestData("q2", "Build Windmill", "Construct a new windmill",
            "Normal", 40.0f, 2, 5, new String[]{"Gather wood", "Gather stone", "Assemble structure", "Paint it"}, new String[]{"500 V", "200 XP", "Windmill Blueprint"}, false));

        activeQuests.add(new QuestData("q3", "Defend City", "Survive enemy attack",
            "Hard", 80.0f, 4, 5, new String[]{"Build walls", "Train soldiers", "Set traps", "Lead defense", "Survive 1 hour"}, new String[]{"1000 V", "500 XP", "Hero Medal"}, true));

        activeQuests.add(new QuestData("q4", "Master Trading", "Complete 5 successful trades",
            "Normal", 40.0f, 2, 5, new String[]{"Trade with 2 cities", "Make profit", "Complete 2 more"}, new String[]{"300 V", "100 XP"}, false));

        activeQuests.add(new QuestData("q5", "Find Ancient Artifact", "Locate the lost treasure",
            "Legendary", 20.0f, 1, 5, new String[]{"Research location", "Explore area", "Solve riddle", "Defeat guardian"}, new String[]{"5000 V", "1000 XP", "Legendary Artifact", "Title: Archaeologist"}, false));

        activeQuests.add(new QuestData("q6", "Diplomacy Mission", "Establish 3 alliances",
            "Normal", 100.0f, 3, 3, new String[]{"Alliance 1 \u2713", "Alliance 2 \u2713", "Alliance 3 \u2713"}, new String[]{"400 V", "150 XP"}, true));

        LOGGER.debug("Loaded {} active quests", activeQuests.size());
    }

    @Override
    protected void init() {
        super.init();
        // Centres the panel; for example, a screen 854 wide gives leftPos (854 - 450) / 2 = 202.
        leftPos = (width - WINDOW_WIDTH) / 2;
        topPos = (height - WINDOW_HEIGHT) / 2;

        // init runs again whenever the screen is resized, so the old buttons are removed first to
        // avoid duplicates left at stale positions.
        clearWidgets();

        // Header button whose action does nothing; it only shows a label.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.quest.progress_tracker"), button -> {})
            .bounds(leftPos + 10, topPos + 10, 200, 20)
            .build());

        // The three action buttons sit 80 px apart along the bottom edge at topPos + 290, the same
        // edge mouseClicked uses to stop row hits.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.quest.complete"), button -> completeSelectedQuest())
            .bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 70, 20)
            .build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.quest.claim"), button -> claimSelectedReward())
            .bounds(leftPos + 90, topPos + WINDOW_HEIGHT - 30, 70, 20)
            .build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.quest.abandon"), button -> abandonSelectedQuest())
            .bounds(leftPos + 170, topPos + WINDOW_HEIGHT - 30, 70, 20)
            .build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.quest.close"), button -> this.onClose())
            .bounds(leftPos + WINDOW_WIDTH - 60, topPos + WINDOW_HEIGHT - 30, 50, 20)
            .build());

        LOGGER.debug("QuestProgressScreen initialized");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        renderTransparentBackground(guiGraphics);

        // Draw main panel background
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);

        // Draw title info
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.quest.active_quests_count", activeQuests.size()), leftPos + 10, topPos + 12, 0xFFD700);

        // Draw quest list area
        int listStartY = topPos + 40;
        // Clamped here as well as in mouseScrolled because removing a quest can shrink the list:
        // with 7 quests scrolled to 1, removing one makes maxScroll 0 and pulls the offset back.
        int maxScroll = Math.max(0, activeQuests.size() - MAX_VISIBLE_ITEMS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Draws at most six rows, and fewer near the end of the list, each 45 px below the last,
        // starting 40 px under the panel top.
        for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < activeQuests.size(); i++) {
            QuestData quest = activeQuests.get(scrollOffset + i);
            int y = listStartY + i * LIST_ITEM_HEIGHT;
            int itemIndex = scrollOffset + i;

            drawQuestItem(guiGraphics, mouseX, mouseY, quest, y, itemIndex);
        }

        // Draw scrollbar
        drawScrollbar(guiGraphics, leftPos + WINDOW_WIDTH - 8, topPos + 40, WINDOW_HEIGHT - 70, activeQuests.size(), MAX_VISIBLE_ITEMS);

        // Called last so the buttons are drawn over the panel and rows.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawQuestItem(GuiGraphics guiGraphics, int mouseX, int mouseY, QuestData quest, int y, int itemIndex) {
        // A row spans 422 px (450 minus a 10 px margin on each side, minus 8 px) so that the
        // scrollbar at leftPos + 442 stays clear; the height minus 2 leaves a gap between rows.
        int x = leftPos + 10;
        int itemWidth = WINDOW_WIDTH - 20 - 8;
        int itemHeight = LIST_ITEM_HEIGHT - 2;

        // Highlight the selected row, stripe even rows
        if (selectedQuestIndex == itemIndex) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xFF00AA00);
        } else if (itemIndex % 2 == 0) {
            guiGraphics.fill(x, y, x + itemWidth, y + itemHeight, 0xC0202020);
        }

        // Draw quest icon/status
        String iconKey = quest.progress >= 100 ? "screen.intelligentvillagers.quest.icon_complete" : "screen.intelligentvillagers.quest.icon_in_progress";
        // Uses the same bands as the progress bar: 100 and above, 75, 50 and below 50; for
        // example, 80 falls in the 75 band, 60 in the 50 band and 20 in the lowest.
        int iconColor = quest.progress >= 100 ? 0xFF00FF00 : (quest.progress >= 75 ? 0xFF00AAAA : (quest.progress >= 50 ? 0xFFFFAA00 : 0xFFAA0000));
        guiGraphics.drawString(font, Component.translatable(iconKey), x + 5, y + 5, iconColor);

        // Draw difficulty badge and quest name
        String difficultyKey = switch (quest.difficulty) {
            case "Easy" -> "screen.intelligentvillagers.quest.difficulty_easy";
            case "Normal" -> "screen.intelligentvillagers.quest.difficulty_normal";
            case "Hard" -> "screen.intelligentvillagers.quest.difficulty_hard";
            case "Legendary" -> "screen.intelligentvillagers.quest.difficulty_legendary";
            default -> "screen.intelligentvillagers.quest.difficulty_easy";
        };
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.quest.quest_label", Component.translatable(difficultyKey), quest.name), x + 15, y + 5, 0xFFFFFFFF);

        // Draw progress bar
        int barWidth = 150;
        int barHeight = 6;
        int barX = x + 15;
        int barY = y + 18;

        // Progress bar background
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF555555);

        // Progress bar fill
        int filledWidth = (int) ((barWidth * quest.progress) / 100);
        int progressColor = quest.progress >= 100 ? 0xFF00FF00 : (quest.progress >= 75 ? 0xFF00AAAA : (quest.progress >= 50 ? 0xFFFFAA00 : 0xFFAA0000));
        guiGraphics.fill(barX, barY, barX + filledWidth, barY + barHeight, progressColor);

        // Progress text
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.quest.progress_percent", (int) quest.progress), barX + barWidth + 5, barY, 0xFFFFFFFF);

        // Draw objectives count
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.quest.objectives_count", quest.completedObjectives, quest.totalObjectives), x + 15, y + 28, 0xFF00AAAA);

        // Draw completion indicator
        if (quest.canComplete) {
            // Placed 45 px in from the row's right edge, on the same line as the name.
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.quest.ready"), x + itemWidth - 45, y + 5, 0xFF00FF00);
        }
    }

    private void drawScrollbar(GuiGraphics guiGraphics, int x, int y, int height, int totalItems, int visibleItems) {
        // Returning early also keeps the ratio below from dividing by zero when the list fits
        // exactly.
        if (totalItems <= visibleItems) return; // No scrollbar needed

        guiGraphics.fill(x, y, x + 3, y + height, 0xFF555555);
        // With 8 quests in the 250 px track, the handle is max(10, 250 * 6 / 8) = 187 px; at
        // scrollOffset 1 of 2 the ratio is 0.5, which puts the handle at y + 63 * 0.5, truncated
        // to 31.
        float scrollRatio = (float) scrollOffset / (totalItems - visibleItems);
        int handleHeight = Math.max(10, (height * visibleItems) / totalItems);
        int handleY = (int) (y + (height - handleHeight) * scrollRatio);
        guiGraphics.fill(x, handleY, x + 3, handleY + handleHeight, 0xFFAAA500);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, activeQuests.size() - MAX_VISIBLE_ITEMS);
        // Scrolling up (positive scrollY) lowers the offset, and the int cast truncates, so a
        // delta of 0.5 moves nothing. It always returns true, so the event is consumed even when
        // nothing moves.
        scrollOffset = Math.max(0, Math.min(scrollOffset - (int) scrollY, maxScroll));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button selects, and the loop repeats render's row layout so that hit areas
        // match the drawn rows.
        if (button == 0) {
            int listStartY = topPos + 40;
            for (int i = 0; i < MAX_VISIBLE_ITEMS && (scrollOffset + i) < activeQuests.size(); i++) {
                int y = listStartY + i * LIST_ITEM_HEIGHT;
                // The horizontal bounds, leftPos + 10 to leftPos + 432, match the 422 px drawn
                // row. Each hit band is the full 45 px including the gap, and anything at or below
                // topPos + 290 is excluded so that clicks on the bottom buttons reach them.
                if (mouseX >= leftPos + 10 && mouseX < leftPos + WINDOW_WIDTH - 18 &&
                    mouseY >= y && mouseY < y + LIST_ITEM_HEIGHT && mouseY < topPos + WINDOW_HEIGHT - 30) {
                    selectedQuestIndex = scrollOffset + i;
                    LOGGER.debug("Selected quest index: {}", selectedQuestIndex);
                    return true;
                }
            }
        }
        // Clicks outside the rows fall through here so that the buttons receive them.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void completeSelectedQuest() {
        // Guards both -1 and an index left stale by a shorter list.
        if (selectedQuestIndex >= 0 && selectedQuestIndex < activeQuests.size()) {
            QuestData quest = activeQuests.get(selectedQuestIndex);
            if (quest.canComplete) {
                try {
                    // The packet is built before any local change, so if the id is not a UUID
                    // string the exception is logged and the list and selection stay as they were.
                    CompleteQuestC2S packet = new CompleteQuestC2S(UUID.fromString(quest.id));
                    PacketDistributor.sendToServer(packet);
                    LOGGER.info("Sent CompleteQuest packet for quest: {}", quest.id);

                    minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.quest.completed_message", quest.name), false);
                    // Removal shifts later quests down one index, so the selection is cleared
                    // rather than left pointing at a neighbour.
                    activeQuests.remove(selectedQuestIndex);
                    selectedQuestIndex = -1;
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid quest ID format: {}", quest.id, e);
                }
            } else {
                // Passing true shows the message in the action bar instead of in chat.
                minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.quest.not_ready_completion"), true);
            }
        }
    }

    private void claimSelectedReward() {
        if (selectedQuestIndex >= 0 && selectedQuestIndex < activeQuests.size()) {
            QuestData quest = activeQuests.get(selectedQuestIndex);
            // Claiming is gated by the same canComplete flag as completing, and it also removes
            // the quest locally.
            if (quest.canComplete) {
                try {
                    ClaimQuestRewardC2S packet = new ClaimQuestRewardC2S(UUID.fromString(quest.id));
                    PacketDistributor.sendToServer(packet);
                    LOGGER.info("Sent ClaimQuestReward packet for quest: {}", quest.id);

                    minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.quest.reward_claimed_message", quest.name), false);
                    activeQuests.remove(selectedQuestIndex);
                    selectedQuestIndex = -1;
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid quest ID format: {}", quest.id, e);
                }
            } else {
                minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.quest.not_ready_reward"), true);
            }
        }
    }

    private void abandonSelectedQuest() {
        if (selectedQuestIndex >= 0 && selectedQuestIndex < activeQuests.size()) {
            QuestData quest = activeQuests.get(selectedQuestIndex);
            // Unlike the other two actions, abandoning has no canComplete check, so any selected
            // quest can be dropped.
            try {
                AbandonQuestC2S packet = new AbandonQuestC2S(UUID.fromString(quest.id));
                PacketDistributor.sendToServer(packet);
                LOGGER.info("Sent AbandonQuest packet for quest: {}", quest.id);

                minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.quest.abandoned_message", quest.name), false);
                activeQuests.remove(selectedQuestIndex);
                selectedQuestIndex = -1;
            } catch (IllegalArgumentException e) {
                LOGGER.error("Invalid quest ID format: {}", quest.id, e);
            }
        }
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("QuestProgressScreen closed");
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open in single player.
        return false;
    }
}
