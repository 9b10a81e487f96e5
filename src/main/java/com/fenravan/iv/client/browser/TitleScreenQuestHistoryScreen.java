/*
 * Shows a history of finished quests as a scrollable list of rows plus a detail pane for the
 * selected row, with a refresh button and a back button. The screen opens with the entries it is
 * given, and init starts a fetch through WixGroupsApiService whose callback either replaces the
 * entries or records an error. render recomputes the whole layout each frame into the list and
 * detail rectangle fields, and mouseClicked and mouseScrolled hit-test against those fields, so
 * input always uses the layout of the last drawn frame. The loading flag controls what the list
 * shows and whether refresh can be pressed, and rebuildButtons is rerun whenever that flag
 * changes.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.ui.VrrwButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class TitleScreenQuestHistoryScreen extends Screen {
    private final Screen parent;
    /**
     * Holds either an empty immutable list or a private copy; a successful fetch replaces it, and
     * a failed one leaves it as it was.
     */
    private List<WixGroupsApiService.TitleQuestHistoryEntry> entries;
    /**
     * True from the start of refresh until its callback runs, which keeps a second fetch from
     * starting while one is pending.
     */
    private boolean loading;
    private String error = "";
    /**
     * May point past the end of entries, so renderDetails checks the range before reading.
     */
    private int selectedIndex;
    private int listScroll;
    private int detailScroll;
    /**
     * Set by renderDetails on each frame and read by mouseScrolled; it stays 0 until details have
     * been drawn once.
     */
    private int maxDetailScroll;
    /**
     * The list and detail rectangles below are all zero before the first frame, so a click or
     * scroll that arrives before the first render matches neither area.
     */
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int detailX;
    private int detailY;
    private int detailW;
    private int detailH;

    public TitleScreenQuestHistoryScreen(Screen parent, List<WixGroupsApiService.TitleQuestHistoryEntry> initialEntries) {
        super(Component.translatable("iv.ui.title_screen_quest_history.quest_history"));
        this.parent = parent;
        // A null list becomes empty, and the copy keeps this screen's list apart from the
        // caller's.
        this.entries = initialEntries == null ? List.of() : new ArrayList<WixGroupsApiService.TitleQuestHistoryEntry>(initialEntries);
    }

    @Override
    protected void init() {
        // Buttons are built here because refresh returns at once if a fetch is already pending,
        // for example when the screen is reinitialised while loading.
        this.rebuildButtons();
        this.refresh();
    }

    private void rebuildButtons() {
        this.clearWidgets();
        // Example: height 240 and width 400 give buttonH 18, y = 240 - 18 - 10 = 212, w = 120,
        // total 248, x = 76.
        int buttonH = this.height <= 250 ? 18 : 20;
        int y = this.height - buttonH - Math.max(10, this.height / 28);
        int w = Math.min(120, Math.max(76, (this.width - 40) / 3));
        int gap = 8;
        int total = w * 2 + gap;
        int x = (this.width - total) / 2;
        // While loading, the label becomes "..." and the button is disabled.
        Button refresh = new VrrwButton(x, y, w, buttonH, Component.literal(this.loading ? "..." : "Aktualisieren"), b -> this.refresh(), -9443329);
        refresh.active = !this.loading;
        this.addRenderableWidget(refresh);
        this.addRenderableWidget(new VrrwButton(x + w + gap, y, w, buttonH, Component.translatable("iv.ui.title_screen_quest_history.zurueck"), b -> this.onClose(), -9443329));
    }

    private void refresh() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.error = "";
        this.rebuildButtons();
        // The callback clears loading and stores "Keine Antwort" for a null result or the
        // service's error text; on success it copies the entries and resets both scroll offsets.
        // The buttons are rebuilt in both cases so that refresh is enabled again.
        WixGroupsApiService.fetchTitleQuestHistory(result -> {
            this.loading = false;
            if (result == null || !result.ok()) {
                this.error = result == null ? "Keine Antwort" : result.error();
            } else {
                this.entries = new ArrayList<WixGroupsApiService.TitleQuestHistoryEntry>(result.entries());
                // Keeps the old selection if it is still valid: with 5 new entries a previous
                // index of 7 becomes 4, and an empty list gives 0.
                this.selectedIndex = Mth.clamp(this.selectedIndex, 0, Math.max(0, this.entries.size() - 1));
                this.listScroll = 0;
                this.detailScroll = 0;
            }
            this.rebuildButtons();
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.drawSharpBackground(g);
        // Example: width 480 gives margin 26, panelW = max(220, 428) = 428, and so a narrow layout
        // with inner padding 16.
        int margin = Math.max(12, Math.min(this.width / 18, 30));
        int panelW = Math.min(720, Math.max(220, this.width - margin * 2));
        int panelH = Math.min(440, Math.max(150, this.height - margin * 2 - 46));
        int panelX = (this.width - panelW) / 2;
        int panelY = Math.max(10, (this.height - panelH - 40) / 2);
        g.fill(panelX + 4, panelY + 4, panelX + panelW + 4, panelY + panelH + 4, 1711276032);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, -535685082);
        g.fill(panelX, panelY, panelX + panelW, panelY + 3, -11414);
        g.renderOutline(panelX, panelY, panelW, panelH, -12892583);
        g.drawCenteredString(this.font, this.title, panelX + panelW / 2, panelY + 11, -1);
        boolean narrow = panelW < 500;
        int inner = panelW < 360 ? 10 : 16;
        // A narrow panel stacks the list above the details; a wide one puts them side by side.
        if (narrow) {
            this.listX = panelX + inner;
            this.listY = panelY + 30;
            this.listW = panelW - inner * 2;
            this.listH = Math.max(58, panelH / 3);
            this.detailX = this.listX;
            this.detailY = this.listY + this.listH + 8;
            this.detailW = this.listW;
            this.detailH = Math.max(40, panelY + panelH - this.detailY - 12);
        } else {
            this.listX = panelX + inner;
            this.listY = panelY + 34;
            // On a wide panel the list takes a third of the panel width, kept between 180 and 230,
            // and the details fill the rest up to the inner margin.
            this.listW = Math.min(230, Math.max(180, panelW / 3));
            this.listH = panelH - 48;
            this.detailX = this.listX + this.listW + 12;
            this.detailY = this.listY;
            this.detailW = panelX + panelW - inner - this.detailX;
            this.detailH = this.listH;
        }
        this.renderList(g, mouseX, mouseY);
        this.renderDetails(g);
        // Widgets are drawn last by this screen's own loop so the buttons appear on top of the
        // panel.
        this.renderWidgets(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.drawSharpBackground(g);
    }

    private void drawSharpBackground(GuiGraphics g) {
        g.fill(0, 0, this.width, this.height, -16644597);
        g.fill(0, 0, this.width, this.height / 2, -1441460217);
        g.fill(0, this.height / 2, this.width, this.height, -872282871);
        // One-pixel lines spaced evenly down the screen, at least 5 of them; height 380 gives 10
        // lines, 38 px apart.
        int bandCount = Math.max(5, this.height / 38);
        for (int i = 0; i < bandCount; ++i) {
            int y0 = i * this.height / bandCount;
            int y1 = Math.min(this.height, y0 + 1);
            g.fill(0, y0, this.width, y1, 1431190802);
        }
    }

    private void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    private void renderList(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(this.listX, this.listY, this.listX + this.listW, this.listY + this.listH, 1712330276);
        g.renderOutline(this.listX, this.listY, this.listW, this.listH, -2143599015);
        // Only one message is shown, in this order: loading, then error, then an empty list; rows
        // are drawn only when none of these applies.
        if (this.loading) {
            g.drawString(this.font, "Lade History...", this.listX + 8, this.listY + 8, -6366977, false);
            return;
        }
        if (!this.error.isBlank()) {
            this.drawWrapped(g, this.error, this.listX + 8, this.listY + 8, this.listW - 16, -21931);
            return;
        }
        if (this.entries.isEmpty()) {
            g.drawString(this.font, "Noch keine erledigten Quests", this.listX + 8, this.listY + 8, -3549980, false);
            return;
        }
        // The row height 28 must match the divisor in mouseClicked and the value in mouseScrolled,
        // or clicks would select the wrong row.
        int rowH = 28;
        int visible = Math.max(1, this.listH / rowH);
        // Keeps the last page full: 10 entries in a 140-px list give 5 visible rows and a maximum
        // scroll of 5.
        this.listScroll = Mth.clamp(this.listScroll, 0, Math.max(0, this.entries.size() - visible));
        g.enableScissor(this.listX, this.listY, this.listX + this.listW, this.listY + this.listH);
        // One extra row is drawn for the partly visible bottom row, and the scissor clips it.
        for (int i = this.listScroll; i < this.entries.size() && i < this.listScroll + visible + 1; ++i) {
            WixGroupsApiService.TitleQuestHistoryEntry e = this.entries.get(i);
            int y = this.listY + (i - this.listScroll) * rowH;
            boolean selected = i == this.selectedIndex;
            boolean hover = mouseX >= this.listX && mouseX < this.listX + this.listW && mouseY >= y && mouseY < y + rowH;
            g.fill(this.listX + 1, y + 1, this.listX + this.listW - 1, y + rowH - 1, selected ? -1440465570 : (hover ? 1999716952 : 857219118));
            g.drawString(this.font, this.fit(e.title(), this.listW - 14), this.listX + 7, y + 5, selected ? -1 : -1511690, false);
            g.drawString(this.font, this.fit(this.meta(e), this.listW - 14), this.listX + 7, y + 17, -6377274, false);
        }
        g.disableScissor();
    }

    private void renderDetails(GuiGraphics g) {
        g.fill(this.detailX, this.detailY, this.detailX + this.detailW, this.detailY + this.detailH, 1712330276);
        g.renderOutline(this.detailX, this.detailY, this.detailW, this.detailH, -2143599015);
        if (this.entries.isEmpty() || this.selectedIndex < 0 || this.selectedIndex >= this.entries.size()) {
            return;
        }
        WixGroupsApiService.TitleQuestHistoryEntry e = this.entries.get(this.selectedIndex);
        int x = this.detailX + 10;
        // Content moves up by detailScroll and is clipped by the scissor below.
        int y = this.detailY + 10 - this.detailScroll;
        int w = this.detailW - 20;
        int bottom = this.detailY + this.detailH - 8;
        g.enableScissor(this.detailX + 1, this.detailY + 1, this.detailX + this.detailW - 1, this.detailY + this.detailH - 1);
        y = this.drawBlock(g, "Quest", e.title(), x, y, w);
        y = this.drawBlock(g, "Status", this.meta(e), x, y + 4, w);
        if (!e.craftTarget().isBlank()) {
            y = this.drawBlock(g, "Crafting", e.craftTarget(), x, y + 4, w);
        }
        if (!e.progressSummary().isBlank()) {
            y = this.drawBlock(g, "Fortschritt", e.progressSummary(), x, y + 4, w);
        }
        // The objectives block is left out when it is identical to the progress text.
        if (!e.objectiveSummary().isBlank() && !e.objectiveSummary().equals(e.progressSummary())) {
            y = this.drawBlock(g, "Objectives", e.objectiveSummary(), x, y + 4, w);
        }
        y = this.drawBlock(g, "Beschreibung", e.description().isBlank() ? "Keine Beschreibung hinterlegt" : e.description(), x, y + 4, w);
        g.disableScissor();
        // y is the bottom of the last block; the overflow plus 18 px of slack is the scroll range.
        // Example: detailY 50, detailH 200 and content ending at 300 give 68.
        this.maxDetailScroll = Math.max(0, y - this.detailY - this.detailH + 18);
        // Clamped again because the content height can shrink after the selection changes.
        this.detailScroll = Mth.clamp(this.detailScroll, 0, this.maxDetailScroll);
        if (this.maxDetailScroll > 0) {
            int h = this.detailH - 8;
            // The handle size is proportional to the visible share of the content: h = 192 and a
            // maximum scroll of 68 give 192·192/260 = 141, and a scroll of 34 puts the handle 25
            // px down.
            int handleH = Math.max(16, h * h / Math.max(h, h + this.maxDetailScroll));
            int handleY = this.detailY + 4 + (h - handleH) * this.detailScroll / Math.max(1, this.maxDetailScroll);
            g.fill(this.detailX + this.detailW - 5, this.detailY + 4, this.detailX + this.detailW - 2, this.detailY + this.detailH - 4, 905969663);
            g.fill(this.detailX + this.detailW - 5, handleY, this.detailX + this.detailW - 2, handleY + handleH, -855649430);
        }
    }

    private int drawBlock(GuiGraphics g, String title, String body, int x, int y, int width) {
        g.drawString(this.font, title, x, y, -11414, false);
        y += 12;
        y = this.drawWrapped(g, body, x, y, width, -1511690);
        // Returns the y after a 4-px gap; callers add a further 4 before the next block.
        return y + 4;
    }

    private int drawWrapped(GuiGraphics g, String text, int x, int y, int width, int color) {
        // A null text is drawn as empty, and each wrapped line moves y down by the font line
        // height plus 2.
        for (FormattedCharSequence line : this.font.split(Component.literal(text == null ? "" : text), width)) {
            g.drawString(this.font, line, x, y, color, false);
            y += this.font.lineHeight + 2;
        }
        return y;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 && mouseX >= (double)this.listX && mouseX < (double)(this.listX + this.listW) && mouseY >= (double)this.listY && mouseY < (double)(this.listY + this.listH)) {
            // Example: mouseY 100, listY 40 and listScroll 3 give (60 / 28) = 2, so row 5.
            int row = (int)((mouseY - (double)this.listY) / 28.0) + this.listScroll;
            if (row >= 0 && row < this.entries.size()) {
                this.selectedIndex = row;
                // A new selection starts its details at the top.
                this.detailScroll = 0;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= (double)this.detailX && mouseX < (double)(this.detailX + this.detailW) && mouseY >= (double)this.detailY && mouseY < (double)(this.detailY + this.detailH)) {
            // With nothing to scroll, the event is passed on to the base screen.
            if (this.maxDetailScroll <= 0) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            // One wheel notch moves three text lines, which is 27 px with 9-px lines; a positive
            // scrollY moves the content back toward the top.
            this.detailScroll = Mth.clamp(this.detailScroll - (int)(scrollY * (double)this.font.lineHeight * 3.0), 0, this.maxDetailScroll);
            return true;
        }
        if (mouseX >= (double)this.listX && mouseX < (double)(this.listX + this.listW) && mouseY >= (double)this.listY && mouseY < (double)(this.listY + this.listH)) {
            if (this.entries.size() <= 1) return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
            int rowH = 28;
            int visible = Math.max(1, this.listH / rowH);
            // The list scrolls one row per notch, within the same bounds that renderList enforces.
            this.listScroll = Mth.clamp(this.listScroll - (int)scrollY, 0, Math.max(0, this.entries.size() - visible));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private String meta(WixGroupsApiService.TitleQuestHistoryEntry e) {
        // Builds a string such as "150 V | claimed"; claimed takes precedence over fertig, which
        // takes precedence over the raw status, and a blank status shows as "status offen".
        String reward = e.rewardV() > 0 ? e.rewardV() + " V" : "Reward offen";
        String status = e.rewardClaimed() ? "claimed" : (e.completed() ? "fertig" : e.status());
        return reward + " | " + (status == null || status.isBlank() ? "status offen" : status);
    }

    private String fit(String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (this.font.width(s) <= maxWidth) {
            return s;
        }
        String suffix = "...";
        // Removes one character at a time until the text plus "..." fits, so if nothing fits the
        // result is just "...".
        while (!s.isEmpty() && this.font.width(s + suffix) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + suffix;
    }

    @Override
    public void onClose() {
        // Goes back to the screen that was passed to the constructor.
        Minecraft.getInstance().setScreen(this.parent);
    }

    /**
     * Returning false keeps the game running while this screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }
}
