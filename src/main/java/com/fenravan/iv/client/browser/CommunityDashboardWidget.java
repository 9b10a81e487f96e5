/*
 * Composes three child widgets into one. The constructor gives the player the left three fifths,
 * the schedule the remaining width and a banner the full width along the bottom. Rendering, clicks
 * and scrolls are then passed to the children in list order. Only the player is closed by close().
 */
package com.fenravan.iv.client.browser;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The community banner of the title screen in community mode: the live player of the selected
 * streaming platform, its stream schedule beside it and the viewer banner along the bottom.
 * Clicks and scrolling go to the part under the mouse; close() stops the player's browser.
 */
public final class CommunityDashboardWidget extends AbstractWidget implements AutoCloseable {
    private final CommunityPlayerWidget player;
    private final List<AbstractWidget> parts;

    public CommunityDashboardWidget(Screen owner, int x, int y, int width, int height, boolean expanded) {
        super(x, y, width, height, Component.literal(VrrwCommunityPlatform.selectedName()));
        String platform = VrrwCommunityPlatform.selectedId();
        // The banner is a fifth of the widget's height, clamped to 16..24; for example, height 100
        // gives 20 and height 200 gives 24.
        int bannerH = Math.max(16, Math.min(24, height / 5));
        int playerW = width * 3 / 5;
        // Used as the height of the upper row, so the player and the schedule stop 2 pixels above
        // the banner; with height 100 this is 100 - 20 - 2 = 78.
        int top = height - bannerH - 2;
        this.player = new CommunityPlayerWidget(x, y, playerW - 2, top, platform,
                () -> VrrwCommunityPlatform.openSelectedScreen(owner));
        this.parts = List.of(player,
                new CommunityScheduleWidget(owner, x + playerW, y, width - playerW, top, platform, expanded),
                new ViewerBannerWidget(x, y + height - bannerH, width, bannerH, platform));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget part : parts) part.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (AbstractWidget part : parts) {
            // The first part under the mouse that accepts the click ends the loop; a part that
            // declines lets any later part under the mouse try.
            if (part.isMouseOver(mouseX, mouseY) && part.mouseClicked(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        for (AbstractWidget part : parts) {
            if (part.isMouseOver(mouseX, mouseY) && part.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    @Override
    public void close() {
        player.close();
    }
}
