/*
 * Shows one scholar's state from the ScholarMenu: student or professor rank, level, XP against the
 * next threshold with a progress bar, progress toward promotion, and whether it is at a podium.
 * init sizes the panel from the window and places a promote button. containerTick shows that
 * button only while the menu allows promotion. A click sends a PROMOTE command with the entity id
 * to the server and closes the screen. render draws all text itself after super.render, and the
 * default labels are suppressed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.WorkerCommandC2S;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.inventory.ScholarMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Simple status screen for viewing Scholar state and progress.
 */
public class ScholarScreen extends AbstractContainerScreen<ScholarMenu> {

    /**
     * Created in init and shown or hidden on every tick by containerTick, which relies on init
     * having already run.
     */
    private Button promoteButton;

    public ScholarScreen(ScholarMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Both label positions are set here, but renderLabels draws nothing, so the visible title
        // comes from render instead.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // The size must be set before super.init(), which centres the panel by deriving leftPos
        // and topPos from imageWidth and imageHeight; the button bounds below use those values.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        // Create Promote Button
        int btnW = 150;
        // The 150-wide button is centred horizontally and placed 50 above the panel's bottom edge;
        // with an imageWidth of 250 it starts at leftPos + 50.
        this.promoteButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.scholar.promote_button"),
            b -> {
                ScholarEntity scholar = menu.getScholar();
                // The promotion condition is checked again at click time, and nothing is sent
                // while the client has no scholar entity for this menu.
                if (scholar != null && menu.canPromoteToProf()) {
                    // The server promotes the scholar and tells the player; the client copy
                    // follows when the entity data syncs.
                    PacketDistributor.sendToServer(new WorkerCommandC2S(scholar.getId(), WorkerCommandC2S.PROMOTE, 0));
                    // Close screen
                    this.onClose();
                }
            }
        ).bounds(leftPos + (imageWidth - btnW) / 2, topPos + imageHeight - 50, btnW, 20).build();
        this.addRenderableWidget(this.promoteButton);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Show promote button only if can promote
        this.promoteButton.visible = menu.canPromoteToProf();
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Draw main background
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0202030);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);

        // Draw title bar
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);

        // Content background
        graphics.fill(leftPos + 2, topPos + 30, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xE0303040);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render runs renderBg and draws the widgets first, so the text below is painted
        // over the panel.
        super.render(graphics, mouseX, mouseY, partialTick);

        int centerX = leftPos + imageWidth / 2;

        // Title
        String title = menu.isProfessor()
            ? "§6" + Component.translatable("screen.intelligentvillagers.scholar.professor").getString()
            : "§e" + Component.translatable("screen.intelligentvillagers.scholar.student").getString();
        // The § prefix puts a formatting code in front of the translated text, and
        // drawCenteredString centres the whole string on centerX.
        graphics.drawCenteredString(font, title, centerX, topPos + 10, 0xFFFFFFFF);

        // Level
        int level = menu.getScholarLevel();
        graphics.drawCenteredString(font,
            Component.translatable("screen.intelligentvillagers.scholar.level").getString() + level,
            centerX, topPos + 30, 0xFFFFD700);

        // XP
        int xp = menu.getScholarXp();
        int xpForNext = menu.getXpForNextLevel();
        // Shows raw XP against the next-level threshold, for example 40 / 100 after the translated
        // label.
        graphics.drawCenteredString(font,
            Component.translatable("screen.intelligentvillagers.scholar.xp").getString() + xp + " / " + xpForNext,
            centerX, topPos + 45, 0xFFCCCCCC);

        // XP Progress Bar
        int barWidth = imageWidth - 40;
        int barHeight = 10;
        int barX = leftPos + (imageWidth - barWidth) / 2;
        int barY = topPos + 60;

        // Background
        graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);

        // Filled portion
        float progress = menu.getXpProgress();
        // Progress is used as a fraction of the bar and the cast truncates: with barWidth 210, a
        // progress of 0.5 fills 105 and 0.999 fills 209.
        int fillWidth = (int)(barWidth * progress);
        graphics.fill(barX, barY, barX + fillWidth, barY + barHeight, 0xFF00AA00);

        // Border
        graphics.fill(barX, barY, barX + barWidth, barY + 1, 0xFF555555);
        // The thin top and bottom lines are drawn after the fill so that they cover its edges.
        graphics.fill(barX, barY + barHeight - 1, barX + barWidth, barY + barHeight, 0xFF222222);

        // Status
        if (menu.isProfessor()) {
            graphics.drawCenteredString(font,
                "§a✓ " + Component.translatable("screen.intelligentvillagers.scholar.professor_reached").getString(),
                centerX, topPos + 85, 0xFFFFFFFF);
            graphics.drawCenteredString(font,
                "§7" + Component.translatable("screen.intelligentvillagers.scholar.can_hold_lectures").getString(),
                centerX, topPos + 100, 0xFFAAAAAA);
            graphics.drawCenteredString(font,
                "§7" + Component.translatable("screen.intelligentvillagers.scholar.lectures").getString(),
                centerX, topPos + 110, 0xFFAAAAAA);
        } else {
            // Counts toward a fixed level of 10 in this screen. Level 7 shows 3 levels to go, and
            // any level of 10 or more shows the ready message instead.
            int levelsToProf = 10 - level;
            if (levelsToProf > 0) {
                graphics.drawCenteredString(font,
                    "§7" + levelsToProf + " " + Component.translatable("screen.intelligentvillagers.scholar.levels_to_prof").getString(),
                    centerX, topPos + 85, 0xFFAAAAAA);
            } else {
                graphics.drawCenteredString(font,
                    "§a" + Component.translatable("screen.intelligentvillagers.scholar.ready_promote").getString(),
                    centerX, topPos + 85, 0xFF00FF00);
            }
            graphics.drawCenteredString(font,
                "§8" + Component.translatable("screen.intelligentvillagers.scholar.attend_lectures").getString(),
                centerX, topPos + 100, 0xFF888888);
            graphics.drawCenteredString(font,
                "§8" + Component.translatable("screen.intelligentvillagers.scholar.gain_xp").getString(),
                centerX, topPos + 110, 0xFF888888);
        }

        // Status indicator
        ScholarEntity scholar = menu.getScholar();
        // The scholar entity can be null on the client. In that case only this status line is
        // skipped, and everything above, which is read from the menu, still draws.
        if (scholar != null) {
            String status = scholar.isAtPodium()
                ? "§a" + Component.translatable("screen.intelligentvillagers.scholar.status_lecturing").getString()
                : "§7" + Component.translatable("screen.intelligentvillagers.scholar.status_waiting").getString();
            graphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.scholar.status").getString() + status,
                centerX, topPos + 155, 0xFFFFFFFF);
        }

        // Tooltips are drawn last so they sit above all the custom text.
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Don't render default labels - we render everything in render()
    }
}
