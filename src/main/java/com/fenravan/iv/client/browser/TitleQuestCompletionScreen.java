/*
 * Shows a quest completion modal on top of a parent screen. The constructor normalizes its inputs,
 * and init places a single continue button near the bottom. render paints the background, a
 * centered panel with the title, the reward badge and the wrapped message, and then draws the
 * widgets itself. Closing the modal returns to the parent, and the game is not paused while it is
 * open.
 */
package com.fenravan.iv.client.browser;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Self-painted quest completion modal that draws its own background, panel and widgets.
 */
public final class TitleQuestCompletionScreen extends Screen {
    private final Screen parent;
    private final String questTitle;
    private final int rewardV;
    private final String message;

    public TitleQuestCompletionScreen(Screen parent, String questTitle, int rewardV, String message) {
        super(Component.translatable("iv.ui.title_quest_completion.quest_abgeschlossen"));
        this.parent = parent;
        // A null or blank title falls back to a fixed label. A negative reward becomes 0, and
        // render then shows a text label instead of "+N V".
        this.questTitle = questTitle == null || questTitle.isBlank() ? "Daily Quest" : questTitle;
        this.rewardV = Math.max(0, rewardV);
        this.message = message == null ? "" : message;
    }

    @Override
    protected void init() {
        // The button is a quarter of the width, clamped to 90..140, so a width of 480 gives 120.
        // Its bottom margin is max(16, height / 12).
        int buttonW = Math.min(140, Math.max(90, this.width / 4));
        int buttonH = this.height <= 240 ? 18 : 20;
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.title_quest_completion.weiter"), b -> onClose())
                .pos((this.width - buttonW) / 2, this.height - buttonH - Math.max(16, this.height / 12))
                .size(buttonW, buttonH)
                .build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        drawSharpBackground(g);
        // The margin is width / 14, clamped to 14..36. At width 854 that gives 36, and panelW =
        // min(560, 782) = 560.
        int margin = Math.max(14, Math.min(this.width / 14, 36));
        int panelW = Math.min(560, Math.max(190, this.width - margin * 2));
        // Subtracting 34 keeps the panel clear of the button area near the bottom.
        int panelH = Math.min(300, Math.max(140, this.height - margin * 2 - 34));
        int panelX = (this.width - panelW) / 2;
        // Centered in the height minus 28 pixels, but never closer than 12 pixels to the top.
        int panelY = Math.max(12, (this.height - panelH - 28) / 2);

        // A simple flat shadow/panel/border.
        g.fill(panelX + 5, panelY + 5, panelX + panelW + 5, panelY + panelH + 5, 0x77000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xEA111A20);
        g.fill(panelX, panelY, panelX + panelW, panelY + 4, 0xFFFFD36A);
        g.fill(panelX, panelY + 4, panelX + panelW, panelY + 6, 0xFF7DFFB4);
        g.renderOutline(panelX, panelY, panelW, panelH, 0xFFFFD36A);

        int cx = panelX + panelW / 2;
        int y = panelY + 18;
        g.drawCenteredString(this.font, "Quest erfolgreich abgeschlossen", cx, y, 0xFFFFF1A8);
        y += 24;
        g.drawCenteredString(this.font, fit(questTitle, panelW - 32), cx, y, 0xFFFFFFFF);
        y += 23;

        String reward = rewardV > 0 ? "+" + rewardV + " V" : "Reward verbucht";
        g.fill(cx - 64, y - 6, cx + 64, y + 18, 0xAA203040);
        g.renderOutline(cx - 64, y - 6, 128, 24, 0xFF7DFFB4);
        g.drawCenteredString(this.font, reward, cx, y + 1, 0xFF7DFFB4);
        y += 36;

        String body = message.isBlank() ? "Deine Belohnung wurde im Kestrel Online-Wallet verbucht." : message;
        List<FormattedCharSequence> lines = this.font.split(Component.literal(body), panelW - 42);
        for (FormattedCharSequence line : lines) {
            // Stops before the bottom 24 pixels of the panel, so message lines that do not fit are
            // not drawn.
            if (y + this.font.lineHeight > panelY + panelH - 24) break;
            g.drawCenteredString(this.font, line, cx, y, 0xFFE8EEF6);
            y += this.font.lineHeight + 3;
        }
        // Widgets are drawn directly from renderables here rather than through super.render.
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    /**
     * Paints the same background as render, so both paths produce an identical backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { drawSharpBackground(g); }

    private void drawSharpBackground(GuiGraphics g) {
        g.fill(0, 0, this.width, this.height, 0xFF03070B);
        g.fill(0, 0, this.width, this.height / 2, 0xAA14200A);
        g.fill(0, this.height / 2, this.width, this.height, 0xCC040509);
        // Draws one 1-pixel line per 40 pixels of height, with at least 5 lines. A height of 480
        // gives 12 lines at y = 0, 40, 80 and so on.
        int bandCount = Math.max(5, this.height / 40);
        for (int i = 0; i < bandCount; i++) {
            int y0 = i * this.height / bandCount;
            int y1 = Math.min(this.height, y0 + 1);
            g.fill(0, y0, this.width, y1, 0x557D6A16);
        }
    }

    private void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) { for (Renderable w : this.renderables) w.render(g, mouseX, mouseY, partialTick); }

    private String fit(String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (this.font.width(s) <= maxWidth) return s;
        String suffix = "...";
        while (!s.isEmpty() && this.font.width(s + suffix) > maxWidth) s = s.substring(0, s.length() - 1);
        return s + suffix;
    }

    @Override public void onClose() { Minecraft.getInstance().setScreen(this.parent); }
    @Override public boolean isPauseScreen() { return false; }
}
