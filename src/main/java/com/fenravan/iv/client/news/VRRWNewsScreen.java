/*
 * Shows a full-window news panel whose headline, body, status and hero image are read from
 * MainMenuNewsService on every frame. init works out a centred panel rectangle from the window
 * size and GUI scale and stores it in the four panel fields. It also places Back, Refresh and
 * Open-site buttons along the bottom edge and asks the service for a non-forced refresh. render
 * reuses those fields to draw the backdrop, image, scaled title, wrapped body and status lines,
 * then the widgets. Closing returns to the screen that opened this one.
 */
package com.fenravan.iv.client.news;

import com.fenravan.iv.client.ui.VrrwButton;

import java.net.URI;
import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class VRRWNewsScreen extends Screen {
    private final Screen previousScreen;
    /**
     * Panel rectangle in scaled GUI pixels, written only by init and read by render, so render
     * depends on init having run for the current window size.
     */
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int panelHeight;

    public VRRWNewsScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.vrrw_news.title"));
        this.previousScreen = previousScreen;
    }

    @Override
    protected void init() {
        super.init();

        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // A scale of zero or less is treated as 2, so the padding tiers below still pick their
        // widest padding.
        if (guiScale <= 0.0D) {
            guiScale = 2.0D;
        }

        // Padding shrinks as the GUI scale grows: scale 4 or more leaves 16 by 12 pixels, scale 3
        // leaves 30 by 24, and anything lower leaves 60 by 50.
        int outerPaddingWidth = guiScale >= 4.0D ? 16 : guiScale >= 3.0D ? 30 : 60;
        int outerPaddingHeight = guiScale >= 4.0D ? 12 : guiScale >= 3.0D ? 24 : 50;
        // The panel is capped at 980 by 620; for example, a 480 by 270 window at scale 2 gives a
        // 420 by 220 panel whose corner is at (30, 25).
        panelWidth = Math.min(this.width - outerPaddingWidth, 980);
        panelHeight = Math.min(this.height - outerPaddingHeight, 620);
        panelX = (this.width - panelWidth) / 2;
        panelY = (this.height - panelHeight) / 2;

        int buttonHeight = panelHeight < 300 ? 16 : 20;
        // Width is shared among three buttons after 48 pixels of margins and capped at 90; a
        // 420-wide panel gives (420 - 48) / 3 = 124, so 90.
        int buttonWidth = Math.min(90, (panelWidth - 48) / 3);
        int buttonY = panelY + panelHeight - buttonHeight - 8;

        addRenderableWidget(new VrrwButton(
                panelX + 16,
                buttonY,
                buttonWidth,
                buttonHeight,
                Component.translatable("gui.back"),
                button -> onClose(),
                0xFF6FE7FF
        ));

        // Refresh ends 8 pixels left of the Open-site button, whose left edge is at panelX +
        // panelWidth - buttonWidth - 8. It passes true where the call at the end of init passes
        // false.
        addRenderableWidget(new VrrwButton(
                panelX + panelWidth - (buttonWidth * 2) - 16,
                buttonY,
                buttonWidth,
                buttonHeight,
                Component.translatable("screen.intelligentvillagers.vrrw_news.refresh"),
                button -> MainMenuNewsService.requestRefresh(true),
                0xFF6FE7FF
        ));

        addRenderableWidget(new VrrwButton(
                panelX + panelWidth - buttonWidth - 8,
                buttonY,
                buttonWidth,
                buttonHeight,
                Component.translatable("screen.intelligentvillagers.vrrw_news.open_site"),
                button -> Util.getPlatform().openUri(URI.create("https://news.portal.example/feed")),
                0xFF6FE7FF
        ));

        // Runs on every init, including re-inits after a resize; what the false flag changes is
        // decided inside the service.
        MainMenuNewsService.requestRefresh(false);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is painted here because renderBackground is empty, and painting it first
        // keeps it under the panel and widgets.
        graphics.fillGradient(0, 0, this.width, this.height, 0xE0101320, 0xF003050A);

        // news is dereferenced below without a null check, so getCurrentNews must return a value;
        // both it and the texture are re-read each frame so new data shows without re-init.
        MainMenuNewsService.NewsData news = MainMenuNewsService.getCurrentNews();
        ResourceLocation texture = MainMenuNewsService.getTextureLocation();

        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, 0xD0141722);
        graphics.fill(panelX, panelY, panelX + panelWidth, panelY + 3, 0xFF4AA3FF);
        graphics.fill(panelX, panelY + 3, panelX + panelWidth, panelY + 5, 0xFF0CC6FF);
        graphics.renderOutline(panelX, panelY, panelWidth, panelHeight, 0xFF24354D);

        // The hero band is a third of the panel, clamped to at least 50 (or 120 on panels 300 or
        // taller) and at most half the panel; clamp lets the minimum win if half is smaller. A
        // 220-tall panel gives 73.
        int heroHeight = clamp(panelHeight / 3, panelHeight < 300 ? 50 : 120, panelHeight / 2);
        int heroPadding = panelHeight < 300 ? 8 : 14;
        graphics.fill(panelX + heroPadding, panelY + 16, panelX + panelWidth - heroPadding, panelY + 16 + heroHeight, 0x66000000);

        // The image is only drawn once the texture exists with positive size, which also keeps the
        // ratio below from dividing by zero; otherwise a placeholder box with loading text fills
        // the band.
        if (texture != null && MainMenuNewsService.getTextureWidth() > 0 && MainMenuNewsService.getTextureHeight() > 0) {
            int imageAreaX = panelX + heroPadding + 4;
            int imageAreaY = panelY + 20;
            int imageAreaWidth = panelWidth - (heroPadding * 2) - 8;
            int imageAreaHeight = heroHeight - 8;

            // The image first takes the full area width; if that makes it too tall it is refitted
            // to the area height instead. A 1920 by 1080 texture in a 404 by 65 area becomes 115
            // by 65, centred with a 144-pixel left offset.
            float imageRatio = (float) MainMenuNewsService.getTextureWidth() / (float) MainMenuNewsService.getTextureHeight();
            int drawWidth = imageAreaWidth;
            int drawHeight = Math.max(1, (int) (drawWidth / imageRatio));
            if (drawHeight > imageAreaHeight) {
                drawHeight = imageAreaHeight;
                drawWidth = Math.max(1, (int) (drawHeight * imageRatio));
            }

            int drawX = imageAreaX + (imageAreaWidth - drawWidth) / 2;
            int drawY = imageAreaY + (imageAreaHeight - drawHeight) / 2;
            graphics.blit(texture, drawX, drawY, 0.0F, 0.0F, drawWidth, drawHeight, MainMenuNewsService.getTextureWidth(), MainMenuNewsService.getTextureHeight());
            // The dark fade covers the bottom half of the drawn image, at most 70 pixels.
            int overlayHeight = Math.min(70, drawHeight / 2);
            graphics.fillGradient(drawX, drawY + drawHeight - overlayHeight, drawX + drawWidth, drawY + drawHeight, 0x00000000, 0xCC000000);
        } else {
            graphics.fill(panelX + heroPadding + 4, panelY + 20, panelX + panelWidth - heroPadding - 4, panelY + heroHeight + 8, 0x441D2737);
            graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.loading_image"), panelX + panelWidth / 2, panelY + 20 + (heroHeight / 2), 0xFFD7E9FF);
        }

        int titleX = panelX + (panelWidth < 400 ? 16 : 28);
        // The live label and title sit inside the lower part of the hero band, with the label 12
        // or 18 pixels above the title.
        int titleY = panelY + heroHeight - (panelHeight < 300 ? 20 : 30);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.live_label"), titleX, titleY - (panelHeight < 300 ? 12 : 18), 0xFF7BD8FF, true);

        float titleMaxWidth = Math.max(1.0F, (float) (panelWidth - 56));
        // The title is scaled so its width plus 20 would fill panelWidth - 56, clamped to 1 to 2.
        // A 420 panel and a 100-wide title give 364 / 120 ≈ 3.03, clamped to 2, and long titles
        // are never shrunk below 1.
        float desiredTitleScale = titleMaxWidth / Math.max(1, this.font.width(news.title()) + 20);
        float titleScale = Math.max(1.0F, Math.min(2.0F, desiredTitleScale));
        // Push and pop keep the translate and scale limited to the title; without popPose the rest
        // of the frame would be drawn scaled.
        graphics.pose().pushPose();
        graphics.pose().translate(titleX, titleY, 0.0F);
        graphics.pose().scale(titleScale, titleScale, 1.0F);
        graphics.drawString(this.font, news.title(), 0, 0, 0xFFFFFFFF, true);
        graphics.pose().popPose();

        int contentX = panelX + (panelWidth < 400 ? 14 : 24);
        int contentY = panelY + heroHeight + (panelHeight < 300 ? 14 : 26);
        int contentWidth = panelWidth - (panelWidth < 400 ? 28 : 48);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.section_title"), contentX, contentY, 0xFFD700, false);

        contentY += panelHeight < 300 ? 14 : 18;
        int statusAreaHeight = 32;
        int buttonsAreaHeight = panelHeight < 300 ? 24 : 28;
        // The body box stops above 32 pixels for status and 24 or 28 for buttons, but is never
        // under 40 tall even if that means overlapping them.
        int bodyAreaBottom = panelY + panelHeight - statusAreaHeight - buttonsAreaHeight;
        int bodyAreaHeight = Math.max(40, bodyAreaBottom - contentY + 6);

        graphics.fill(contentX - 6, contentY - 6, contentX + contentWidth + 6, contentY + bodyAreaHeight, 0x55101824);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(news.body()), contentWidth - 16);
        int lineHeight = 12;
        // maxLines is at least 4, but the loop also stops when a line would pass the box bottom.
        // With a 40-tall box only three 12-pixel lines fit, since the fourth would end at 48.
        int maxLines = Math.max(4, bodyAreaHeight / lineHeight);
        int currentY = contentY;
        for (int i = 0; i < lines.size() && i < maxLines && currentY + lineHeight <= contentY + bodyAreaHeight; i++) {
            graphics.drawString(this.font, lines.get(i), contentX, currentY, 0xFFE8EEF6, false);
            currentY += lineHeight;
        }

        // Below the source line, exactly one status line is chosen in order: the service's
        // message, then loading text, then ready text.
        int statusY = bodyAreaBottom + 6;
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.source", "https://news.portal.example/feed"), contentX, statusY, 0xFF7A90A8, false);
        if (news.statusMessage() != null) {
            graphics.drawString(this.font, news.statusMessage(), contentX, statusY + 14, 0xFFFFD16E, false);
        } else if (news.isLoading()) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.loading"), contentX, statusY + 14, 0xFF7BD8FF, false);
        } else {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.vrrw_news.ready"), contentX, statusY + 14, 0xFF7DFFB4, false);
        }

        // Widgets are drawn last so the buttons sit on top of the panel.
        super.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop gradient is drawn at the start of render, beneath the panel.
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void onClose() {
        // Guarded because minecraft is only set once the screen has been initialised.
        if (this.minecraft != null) {
            this.minecraft.setScreen(previousScreen);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the screen is open.
        return false;
    }
}
