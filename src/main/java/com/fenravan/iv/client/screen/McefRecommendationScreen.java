/*
 * Shows a panel explaining that the optional browser library is absent, with two buttons that hand
 * version pages to OptionalMcefBrowser.openExternal and a third that returns to the screen that
 * opened it. init lays out the panel and buttons from the current window size, and render paints
 * the panel, the text and then the widgets itself.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.ui.VrrwButton;

import java.net.URI;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Recommendation screen shown when MCEF is not installed, linking to the Modrinth
 * version pages filtered for NeoForge 1.21.1.
 */
public class McefRecommendationScreen extends Screen {
    /**
     * The first button opens this page and the second opens OFFICIAL_STABLE; neither is shown
     * in-game.
     */
    private static final URI LATEST_COMPATIBLE = URI.create("https://modrinth.com/mod/mcef-keksuccino/versions?l=neoforge&g=1.21.1");
    private static final URI OFFICIAL_STABLE = URI.create("https://modrinth.com/mod/mcef/versions?l=neoforge&g=1.21.1");

    private static final int PANEL_PADDING = 16;
    private static final int BUTTON_H = 20;
    private static final int BUTTON_GAP = 4;
    private static final int BUTTON_COUNT = 3;

    private static final int COLOR_BG_DIM = 0xC0000000;
    private static final int COLOR_PANEL = 0xEE0D1118;
    private static final int COLOR_ACCENT = 0xFF5F88B3;
    private static final int COLOR_EDGE = 0x60384658;
    private static final int COLOR_TITLE = 0x00F2F6FF;
    private static final int COLOR_SUBTITLE = 0x00B8C4D1;
    private static final int COLOR_BODY = 0x00D4DDEA;

    private final Screen parent;
    /**
     * Panel bounds are computed in init and read by render, and they are recomputed each time init
     * runs again, such as on a window resize.
     */
    private int panelX, panelY, panelW, panelH;

    public McefRecommendationScreen(Screen parent) {
        super(Component.translatable("iv.ui.mcef_recommendation.optional_browser_features"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Width is capped at 460 and otherwise leaves 12 pixels on each side, so a 400-wide window
        // gives panelW 376 and panelX 12. The top edge is held at least 24 pixels down.
        panelW = Math.min(460, this.width - 24);
        panelH = 224;
        panelX = (this.width - panelW) / 2;
        panelY = Math.max(24, this.height / 2 - panelH / 2);

        int btnW = panelW - PANEL_PADDING * 2;
        int btnX = panelX + PANEL_PADDING;
        // Buttons are stacked against the panel bottom: 3 × 20 + 2 × 4 = 68 high, so btnY = panelY
        // + 224 − 16 − 68 = panelY + 140, below the body text.
        int btnBlockH = BUTTON_COUNT * 20 + (BUTTON_COUNT - 1) * BUTTON_GAP;
        int btnY = panelY + panelH - PANEL_PADDING - btnBlockH;

        addRenderableWidget(new VrrwButton(btnX, btnY, btnW, BUTTON_H,
                Component.translatable("iv.ui.mcef_recommendation.install_latest_compatible_mcef"), b -> OptionalMcefBrowser.openExternal(LATEST_COMPATIBLE), 0xFF6FE7FF));
        // The y of each button steps by BUTTON_H + BUTTON_GAP = 24, so the buttons sit at btnY,
        // btnY + 24 and btnY + 48.
        addRenderableWidget(Button.builder(
                Component.translatable("iv.ui.mcef_recommendation.open_official_stable_page"),
                b -> OptionalMcefBrowser.openExternal(OFFICIAL_STABLE))
                .pos(btnX, btnY + BUTTON_H + BUTTON_GAP).size(btnW, BUTTON_H).build());
        addRenderableWidget(Button.builder(
                Component.translatable("iv.ui.mcef_recommendation.continue_without_mcef"),
                b -> onClose())
                .pos(btnX, btnY + 2 * (BUTTON_H + BUTTON_GAP)).size(btnW, BUTTON_H).build());
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draw order sets the layering: dim overlay, panel body, a 2-pixel accent along the top
        // and left, then a 1-pixel edge along the right and bottom.
        g.fill(0, 0, this.width, this.height, COLOR_BG_DIM);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, COLOR_PANEL);
        g.fill(panelX, panelY, panelX + panelW, panelY + 2, COLOR_ACCENT);
        g.fill(panelX, panelY, panelX + 2, panelY + panelH, COLOR_ACCENT);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, COLOR_EDGE);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, COLOR_EDGE);

        g.drawCenteredString(font,
                Component.translatable("iv.draw.mcef_recommendation.mcef_is_not_installed"),
                this.width / 2, panelY + 14, COLOR_TITLE);

        g.drawCenteredString(font,
                Component.translatable("iv.draw.mcef_recommendation.your_mod_will_still_work_the_two_vrrw_web_buttons_just_s"),
                this.width / 2, panelY + 34, COLOR_SUBTITLE);

        List<Component> lines = List.of(
                Component.translatable("iv.ui.mcef_recommendation.installing_mcef_unlocks_the_in_game_browser_over"),
                Component.translatable("iv.ui.mcef_recommendation.list_your_server"),
                Component.translatable("iv.ui.mcef_recommendation.my_server_events"),
                Component.translatable("iv.ui.mcef_recommendation.you_can_install_any_compatible_neoforge_1_21_1_m"),
                Component.translatable("iv.ui.mcef_recommendation.the_latest_compatible_page_is_recommended_first"));
        // Body lines start 58 below the panel top and advance 13 pixels each, so the five lines
        // end near panelY + 123, above the buttons.
        int y = panelY + 58;
        for (Component line : lines) {
            g.drawString(font, line, panelX + PANEL_PADDING + 4, y, COLOR_BODY, false);
            y += 13;
        }

        // super.render is never called, so this loop is what draws the buttons, and drawing them
        // last puts them above the panel fills.
        for (Renderable widget : renderables) widget.render(g, mouseX, mouseY, partialTick);
    }
}
