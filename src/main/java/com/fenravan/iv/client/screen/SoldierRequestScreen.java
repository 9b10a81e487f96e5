/*
 * Client-side container screen where the player picks another member of their own alliance and
 * sets melee, archer and crossbow soldier counts, each from 0 to 50. It then sends those counts to
 * the server in a SendSoldierRequestC2S packet and closes. renderBg, mouseClicked and mouseDragged
 * each recompute the same panel geometry from leftPos, topPos, imageWidth and imageHeight, so
 * clicks and drags line up with what is drawn only while those formulas stay identical. The ally
 * list is rebuilt from DiplomacyManager on every frame and every click; scrollOffset and
 * selectedAlly are the only state kept between calls. Sliders and the send button appear only once
 * an ally is selected.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.SendSoldierRequestC2S;
import com.fenravan.iv.world.inventory.SoldierRequestMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class SoldierRequestScreen extends AbstractContainerScreen<SoldierRequestMenu> {

    /**
     * Each soldier count is written only through updateSliderValue, so it stays between 0 and 50.
     */
    private int meleeCount = 0;
    private int archerCount = 0;
    private int crossbowCount = 0;
    /**
     * Index into the rebuilt ally list of the first of at most 8 visible rows; mouseScrolled keeps
     * it between 0 and allyCount - 8.
     */
    private int scrollOffset = 0;
    /**
     * Stays null until an ally row is clicked; while null, the right panel shows only a hint, and
     * drags and send clicks are ignored.
     */
    private UUID selectedAlly = null;

    public SoldierRequestScreen(SoldierRequestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        // The size is set before super.init() because the base init centres the dialog using
        // imageWidth and imageHeight to compute leftPos and topPos.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        this.titleLabelX = 10;
        this.titleLabelY = 10;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole window with half-transparent black before super.render, which then draws
        // renderBg on top.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        int h = this.imageHeight;
        int padding = 15;

        // Dialog background
        graphics.fill(x, y, x + w, y + h, 0xC0101010);
        graphics.renderOutline(x, y, w, h, 0xFF444444);

        // Title bar
        graphics.fill(x + 1, y + 1, x + w - 1, y + 28, 0x44FFD700);

        // Title text
        Component titleComp = Component.translatable("screen.intelligentvillagers.soldier_request.title");
        int titleWidth = this.font.width(titleComp);
        // Centred horizontally, e.g. w = 300 and titleWidth = 100 puts the text at x + 100.
        graphics.drawString(this.font, titleComp,
                x + (w - titleWidth) / 2, y + 10, 0xFFD700, false);

        int contentTop = y + 32;
        int contentBottom = y + h - padding;
        // Example with x = 0 and w = 300: leftPanelRight = 141, rightPanelLeft = 141 + 7 = 148
        // (integer 15 / 2), rightPanelRight = 285.
        int leftPanelRight = x + (int)(w * 0.47);
        int rightPanelLeft = leftPanelRight + padding / 2;
        int rightPanelRight = x + w - padding;

        // Left panel - Ally selection
        graphics.fill(x + padding, contentTop, leftPanelRight, contentBottom, 0xC0202020);

        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.soldier_request.allies"),
                x + padding + 5, contentTop + 5, 0xAAAAAA, false);

        // Ally list
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(menu.getPlayerUUID());
        // Allies are the alliance members other than the menu's player, in getMembers iteration
        // order; with no alliance the list is empty and no rows are drawn.
        List<UUID> allies = new ArrayList<>();
        if (alliance != null) {
            for (UUID member : alliance.getMembers()) {
                if (!member.equals(menu.getPlayerUUID())) {
                    allies.add(member);
                }
            }
        }

        int listY = contentTop + 20;
        int listLeft = x + padding + 5;
        int listRight = leftPanelRight - 5;

        // Draws rows scrollOffset through scrollOffset + 7 at a 16 px pitch; each row is 14 px
        // tall, so the 2 px gaps are not part of any row.
        for (int i = scrollOffset; i < allies.size() && i < scrollOffset + 8; i++) {
            UUID allyUUID = allies.get(i);
            String allyName = DiplomacyManager.getPlayerName(allyUUID);
            int color = DiplomacyManager.getOrAssignPlayerColor(allyUUID);
            // While selectedAlly is null, equals returns false, so no row is highlighted as
            // selected.
            boolean isSelected = allyUUID.equals(selectedAlly);
            boolean isHovered = mouseX >= listLeft && mouseX <= listRight
                    && mouseY >= listY && mouseY <= listY + 14;

            // Selected takes precedence over hovered; a selected row keeps its lighter fill even
            // under the mouse.
            if (isSelected) {
                graphics.fill(listLeft, listY, listRight, listY + 14, 0xFF4A4A4A);
            } else if (isHovered) {
                graphics.fill(listLeft, listY, listRight, listY + 14, 0xFF3A3A3A);
            }

            graphics.drawString(this.font, allyName, listLeft + 5, listY + 3, color, false);
            listY += 16;
        }

        // Right panel - Soldier sliders
        graphics.fill(rightPanelLeft, contentTop, rightPanelRight, contentBottom, 0xC0202020);

        int rx = rightPanelLeft + 5;
        // The slider leaves 30 px for the count text, e.g. 285 - 148 - 30 = 107 px.
        int sliderWidth = rightPanelRight - rightPanelLeft - 30;

        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.soldier_request.request_soldiers"),
                rx, contentTop + 5, 0xAAAAAA, false);

        if (selectedAlly != null) {
            // Melee slider
            int sliderSection = contentTop + 25;
            // Example with contentTop = 32 and contentBottom = 185: (185 - 32 - 70) * 0.3 = 24.9,
            // truncated to 24, so the sections start at 57, 81 and 105; mouseDragged repeats this
            // formula.
            int sectionGap = (int)((contentBottom - contentTop - 70) * 0.3);

            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.soldier_request.melee"),
                    rx, sliderSection, 0xFFFFFF, false);
            graphics.drawString(this.font, String.valueOf(meleeCount),
                    rightPanelRight - 25, sliderSection, 0xAAAAAA, false);

            // Each track sits 14 px below its label; mouseDragged tests the same y plus a band
            // from 2 px above to 8 px below it.
            renderSlider(graphics, rx, sliderSection + 14, sliderWidth, meleeCount, 0, 50, mouseX, mouseY);

            // Archer slider
            sliderSection += sectionGap;
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.soldier_request.archer"),
                    rx, sliderSection, 0xFFFFFF, false);
            graphics.drawString(this.font, String.valueOf(archerCount),
                    rightPanelRight - 25, sliderSection, 0xAAAAAA, false);

            renderSlider(graphics, rx, sliderSection + 14, sliderWidth, archerCount, 0, 50, mouseX, mouseY);

            // Crossbow slider
            sliderSection += sectionGap;
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.soldier_request.crossbow"),
                    rx, sliderSection, 0xFFFFFF, false);
            graphics.drawString(this.font, String.valueOf(crossbowCount),
                    rightPanelRight - 25, sliderSection, 0xAAAAAA, false);

            renderSlider(graphics, rx, sliderSection + 14, sliderWidth, crossbowCount, 0, 50, mouseX, mouseY);

            // Send Request button
            boolean canSend = meleeCount > 0 || archerCount > 0 || crossbowCount > 0;
            int buttonColor = canSend ? 0xFF4A7A4A : 0xFF3A3A3A;
            int textColor = canSend ? 0xFFFFFF : 0x888888;
            int btnW = 120;
            // Centred in the right panel, e.g. 148 + (137 - 120) / 2 = 156.
            int btnX = rightPanelLeft + (rightPanelRight - rightPanelLeft - btnW) / 2;
            int btnY = contentBottom - 22;

            boolean isHovered = mouseX >= btnX && mouseX <= btnX + btnW
                    && mouseY >= btnY && mouseY <= btnY + 18;
            // The hover colour applies only when sending is allowed, so a disabled button never
            // looks clickable.
            if (isHovered && canSend) buttonColor = 0xFF5A8A5A;

            graphics.fill(btnX, btnY, btnX + btnW, btnY + 18, buttonColor);
            Component sendText = Component.translatable("screen.intelligentvillagers.soldier_request.send_request");
            int sendW = this.font.width(sendText);
            graphics.drawString(this.font, sendText, btnX + (btnW - sendW) / 2, btnY + 5, textColor, false);
        } else {
            // Hint to select ally
            int centerY = contentTop + (contentBottom - contentTop) / 2;
            Component selectText = Component.translatable("screen.intelligentvillagers.soldier_request.select_ally");
            int selectW = this.font.width(selectText);
            graphics.drawString(this.font, selectText,
                    rightPanelLeft + (rightPanelRight - rightPanelLeft - selectW) / 2,
                    centerY, 0x888888, false);
        }
    }

    private void renderSlider(GuiGraphics graphics, int x, int y, int width, int value, int min, int max,
                             int mouseX, int mouseY) {
        // Slider track
        graphics.fill(x, y, x + width, y + 6, 0xFF1A1A1A);

        // Slider fill
        float progress = (float)(value - min) / (max - min);
        int progressWidth = (int)(width * progress);
        graphics.fill(x, y, x + progressWidth, y + 6, 0xFF4A7A4A);

        // Slider handle
        int handleX = x + progressWidth - 3;
        // Hovering the handle only changes its colour; dragging is detected by row in
        // mouseDragged, not by the handle.
        boolean isHovered = mouseX >= handleX && mouseX <= handleX + 6
                && mouseY >= y - 2 && mouseY <= y + 8;
        int handleColor = isHovered ? 0xFFFFFFFF : 0xFFAAAAAA;
        graphics.fill(handleX, y - 2, handleX + 6, y + 8, handleColor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // These must match renderBg's layout values exactly, or clicks land beside what is drawn.
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        int h = this.imageHeight;
        int padding = 15;
        int contentTop = y + 32;
        int contentBottom = y + h - padding;
        int leftPanelRight = x + (int)(w * 0.47);
        int rightPanelLeft = leftPanelRight + padding / 2;
        int rightPanelRight = x + w - padding;

        // Ally list click
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(menu.getPlayerUUID());
        List<UUID> allies = new ArrayList<>();
        if (alliance != null) {
            for (UUID member : alliance.getMembers()) {
                if (!member.equals(menu.getPlayerUUID())) {
                    allies.add(member);
                }
            }
        }

        int listY = contentTop + 20;
        int listLeft = x + padding + 5;
        int listRight = leftPanelRight - 5;

        // Uses the same row rectangles as renderBg; a hit selects that ally and consumes the
        // click.
        for (int i = scrollOffset; i < allies.size() && i < scrollOffset + 8; i++) {
            UUID allyUUID = allies.get(i);
            if (mouseX >= listLeft && mouseX <= listRight
                && mouseY >= listY && mouseY <= listY + 14) {
                selectedAlly = allyUUID;
                return true;
            }
            listY += 16;
        }

        // Send Request button
        if (selectedAlly != null) {
            boolean canSend = meleeCount > 0 || archerCount > 0 || crossbowCount > 0;
            int btnW = 120;
            int btnX = rightPanelLeft + (rightPanelRight - rightPanelLeft - btnW) / 2;
            int btnY = contentBottom - 22;

            // Only reachable with an ally selected, and only when at least one count is above 0.
            if (canSend && mouseX >= btnX && mouseX <= btnX + btnW
                && mouseY >= btnY && mouseY <= btnY + 18) {
                sendRequest();
                return true;
            }
        }

        // Clicks outside the rows and the enabled button go to the base container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        int padding = 15;
        int contentTop = y + 32;
        int contentBottom = y + this.imageHeight - padding;
        int leftPanelRight = x + (int)(w * 0.47);
        int rightPanelLeft = leftPanelRight + padding / 2;
        int rightPanelRight = x + w - padding;
        int rx = rightPanelLeft + 5;
        int sliderWidth = rightPanelRight - rightPanelLeft - 30;

        // Only the vertical band is tested, so a drag anywhere across the panel width moves a
        // slider; updateSliderValue clamps the x value.
        if (selectedAlly != null) {
            int sliderSection = contentTop + 25;
            int sectionGap = (int)((contentBottom - contentTop - 70) * 0.3);

            // Melee slider
            int meleeSliderY = sliderSection + 14;
            // Bands are checked melee, archer, crossbow; if a small sectionGap makes bands
            // overlap, the first match wins.
            if (mouseY >= meleeSliderY - 2 && mouseY <= meleeSliderY + 8) {
                updateSliderValue(mouseX, rx, sliderWidth, 0, 50, value -> meleeCount = value);
                return true;
            }

            // Archer slider
            int archerSliderY = sliderSection + sectionGap + 14;
            if (mouseY >= archerSliderY - 2 && mouseY <= archerSliderY + 8) {
                updateSliderValue(mouseX, rx, sliderWidth, 0, 50, value -> archerCount = value);
                return true;
            }

            // Crossbow slider
            int crossbowSliderY = sliderSection + 2 * sectionGap + 14;
            if (mouseY >= crossbowSliderY - 2 && mouseY <= crossbowSliderY + 8) {
                updateSliderValue(mouseX, rx, sliderWidth, 0, 50, value -> crossbowCount = value);
                return true;
            }
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves the visible window of 8 ally rows, kept within the number of allies.
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(menu.getPlayerUUID());
        int allyCount = 0;
        if (alliance != null) {
            for (UUID member : alliance.getMembers()) {
                if (!member.equals(menu.getPlayerUUID())) {
                    allyCount++;
                }
            }
        }
        // Example: 11 allies gives maxOffset 3; 8 or fewer gives 0, so the list cannot scroll.
        int maxOffset = Math.max(0, allyCount - 8);
        // Each scroll event moves one row whatever its size: scrollY = 2.0 lowers the offset by 1
        // and negative values raise it, clamped to 0..maxOffset.
        scrollOffset = Math.max(0, Math.min(maxOffset, scrollOffset - (int) Math.signum(scrollY)));
        // Always consumes the scroll, wherever the mouse is.
        return true;
    }

    private void updateSliderValue(double mouseX, int sliderX, int sliderWidth, int min, int max,
                                   IntConsumer setter) {
        double relativeX = mouseX - sliderX;
        // Positions left or right of the track clamp to min or max instead of going out of range.
        relativeX = Math.max(0, Math.min(sliderWidth, relativeX));
        float progress = (float)relativeX / sliderWidth;
        // Truncation means 50 is reached only at the right edge, e.g. relativeX 60 of 107 gives
        // 0.5607 * 50 = 28.03, so 28.
        int value = min + (int)(progress * (max - min));
        // The lambda writes the chosen field, so one routine serves all three sliders.
        setter.accept(value);
    }

    private void sendRequest() {
        // A null ally never produces a packet.
        if (selectedAlly == null) return;

        // Sends the packet, then onClose closes this screen, so the counts are not reset here.
        PacketDistributor.sendToServer(new SendSoldierRequestC2S(selectedAlly, meleeCount, archerCount, crossbowCount));
        onClose();
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) { }
}
