/*
 * Shows a tall panel of a server's information: a title scaled to fit, a remote image or a loading
 * label, and a description that scrolls by wheel or by dragging a thin scrollbar. render does the
 * whole layout every frame and stores the line counts and the scrollbar geometry in fields. The
 * mouse handlers read those fields as the last frame left them, so they depend on render having
 * run. Four size tiers taken from the window size choose every margin, scale and limit. The Done
 * button and closing both return to the previous screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class VRRWServerInfoScreen extends Screen {
    private final Screen previousScreen;
    private final VRRWServerEntryInfoService.ServerEntryInfo info;
    private ResourceLocation imageTexture;
    /**
     * Index of the first wrapped line shown, kept within 0..totalTextLines - visibleTextLines by
     * render, by the wheel handler and by the drag handler.
     */
    private int textScroll;
    /**
     * Line counts written by each render and read by the mouse handlers.
     */
    private int totalTextLines;
    private int visibleTextLines;
    /**
     * Scrollbar geometry from the last frame. scrollBarW is 0 whenever all the text fits, which
     * turns off dragging and widens the wrap width.
     */
    private int scrollBarX, scrollBarW, scrollTrackTop, scrollTrackBottom;
    /**
     * True from a left press on the track until the left button is released.
     */
    private boolean draggingScrollbar;

    public VRRWServerInfoScreen(Screen previousScreen, VRRWServerEntryInfoService.ServerEntryInfo info) {
        super(Component.literal(info != null && !info.infoTitle().isBlank() ? info.infoTitle() : "Server Information"));
        this.previousScreen = previousScreen;
        this.info = info;
    }

    @Override
    protected void init() {
        boolean mi = micro();
        boolean na = narrow();
        boolean co = compact();
        boolean sp = spacious();
        // The Done button is sized by tier and capped at a quarter of the width. At 854x480
        // (compact only) it is min(80, 213) = 80 wide and 14 high, 4 pixels above the bottom.
        // render reserves the same btnH and btnPad below the panel.
        int btnW = Math.min(mi ? 60 : (na ? 70 : (co ? 80 : (sp ? 140 : 100))), this.width / 4);
        int btnH = mi ? 10 : (na ? 12 : (co ? 14 : (sp ? 20 : 16)));
        int btnPad = mi ? 2 : (na ? 3 : (co ? 4 : (sp ? 8 : 5)));
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.vrrwserver_info.done"), b -> this.onClose())
                .bounds(this.width / 2 - btnW / 2, this.height - btnH - btnPad, btnW, btnH).build());
        if (info != null && info.infoImageUrl() != null && !info.infoImageUrl().isBlank()) {
            // Starts from any cached image, and the request callback swaps in the loaded texture
            // later.
            imageTexture = VRRWRemoteTextureCache.get(info.infoImageUrl());
            VRRWRemoteTextureCache.request(info.infoImageUrl(), loc -> imageTexture = loc);
        }
        // init also runs on resize, so the scroll position and any drag start over each time.
        textScroll = 0;
        draggingScrollbar = false;
    }

    /**
     * The tiers nest: micro implies narrow, narrow implies compact, and spacious excludes compact.
     * The ternaries therefore test micro, narrow, compact and spacious in that order, and the
     * final default is the medium case.
     */
    private boolean micro() { return this.height < 280; }
    private boolean narrow() { return this.height < 400; }
    private boolean compact() { return this.height < 600 || this.width < 800; }
    private boolean spacious() { return !compact() && this.width >= 1200 && this.height >= 700; }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xCC0D1116);
        boolean micro = micro();
        boolean narrow = narrow();
        boolean compact = compact();
        boolean spacious = spacious();

        int fl = this.font.lineHeight;

        int pad = micro ? 2 : (narrow ? 3 : (compact ? 4 : (spacious ? 14 : 8)));
        // Panel width is capped per tier and again by the side padding. Compact at width 854 gives
        // min(360, 844) = 360, then min(360, 846) = 360.
        int maxPanelW = micro ? this.width - 4 : (narrow ? Math.min(320, this.width - 6) : (compact ? Math.min(360, this.width - 10) : (spacious ? Math.min(700, this.width - 40) : Math.min(400, this.width - 20))));
        int panelW = Math.min(maxPanelW, this.width - pad * 2);
        int panelX = (this.width - panelW) / 2;
        int panelY = micro ? 2 : (narrow ? 3 : (compact ? 4 : (spacious ? 14 : 8)));
        int btnH = micro ? 10 : (narrow ? 12 : (compact ? 14 : (spacious ? 20 : 16)));
        int btnPad = micro ? 2 : (narrow ? 3 : (compact ? 4 : (spacious ? 8 : 5)));
        // Height kept free below the panel: the button, its bottom gap and a small margin, so the
        // panel never covers the Done button.
        int bottomReserve = btnH + btnPad + (micro ? 2 : (narrow ? 3 : (compact ? 4 : 6)));
        int panelH = this.height - panelY - bottomReserve;
        int panelRight = panelX + panelW;
        int panelBottom = panelY + panelH;

        graphics.fill(panelX, panelY, panelRight, panelBottom, 0xDD11161D);
        graphics.fill(panelX, panelY, panelRight, panelY + 1, 0xFF6EB7FF);
        graphics.fill(panelX, panelY, panelX + 1, panelBottom, 0xFF6EB7FF);
        graphics.fill(panelRight - 1, panelY, panelRight, panelBottom, 0x50384756);
        graphics.fill(panelX, panelBottom - 1, panelRight, panelBottom, 0x50384756);

        int inset = micro ? 2 : (narrow ? 3 : (compact ? 4 : (spacious ? 14 : 8)));
        int contentW = panelW - inset * 2;

        String title = info != null && !info.infoTitle().isBlank() ? info.infoTitle()
                : (info != null ? info.serverName() : "Server Information");
        float maxTitleScale = micro ? 0.5f : (narrow ? 0.6f : (compact ? 0.7f : (spacious ? 1.6f : 0.85f)));
        // Shrinks the title to fit contentW. Only the spacious tier can enlarge it, up to 1.6
        // times.
        float titleScale = Math.min(maxTitleScale, (float) contentW / Math.max(1, this.font.width(title)));
        int titleY = panelY + (micro ? 2 : (narrow ? 3 : (compact ? 3 : (spacious ? 10 : 5))));

        graphics.pose().pushPose();
        graphics.pose().translate(panelX + panelW / 2.0F, titleY, 0);
        graphics.pose().scale(titleScale, titleScale, 1.0F);
        graphics.drawCenteredString(this.font, title, 0, 0, 0xF4FBFF);
        graphics.pose().popPose();

        int scaledTitleH = Math.round(fl * titleScale);
        int titleGap = micro ? 1 : (narrow ? 2 : (compact ? 2 : (spacious ? 8 : 4)));
        int contentStartY = titleY + scaledTitleH + titleGap;

        int availBelowTitle = panelBottom - contentStartY - 2;
        int maxImgH;
        // Image height is a share of the space under the title, capped per tier and then floored
        // at 6. Spacious with 600 pixels left gives min(200, 200) = 200 and a width of
        // min(contentW, 320).
        if (micro) maxImgH = Math.min(16, availBelowTitle / 6);
        else if (narrow) maxImgH = Math.min(26, availBelowTitle / 5);
        else if (compact) maxImgH = Math.min(40, availBelowTitle / 5);
        else if (spacious) maxImgH = Math.min(200, availBelowTitle / 3);
        else maxImgH = Math.min(70, availBelowTitle / 4);
        maxImgH = Math.max(6, maxImgH);
        int imgW = Math.min(contentW, (int) (maxImgH * 1.6f));
        int imgH = maxImgH;
        int imgX = panelX + (panelW - imgW) / 2;
        graphics.fill(imgX, contentStartY, imgX + imgW, contentStartY + imgH, 0xFF0B1016);
        graphics.fill(imgX, contentStartY, imgX + imgW, contentStartY + 1, 0x30FFFFFF);

        if (imageTexture != null) {
            graphics.blit(imageTexture, imgX, contentStartY, 0, 0, imgW, imgH, imgW, imgH);
        } else {
            float ls = micro ? 0.4f : (narrow ? 0.5f : (compact ? 0.55f : (spacious ? 1.2f : 0.7f)));
            graphics.pose().pushPose();
            graphics.pose().translate(imgX + imgW / 2.0F, contentStartY + imgH / 2.0F - 3, 0);
            graphics.pose().scale(ls, ls, 1.0F);
            graphics.drawCenteredString(this.font, Component.translatable("iv.draw.vrrwserver_info.image_loading"), 0, 0, 0xA9B6C4);
            graphics.pose().popPose();
        }

        int textGap = micro ? 1 : (narrow ? 2 : (compact ? 2 : (spacious ? 8 : 4)));
        int textY = contentStartY + imgH + textGap;
        int textAreaBottom = panelBottom - (micro ? 1 : 2);
        String description = info != null && !info.infoDescription().isBlank() ? info.infoDescription() : "No server-specific information is configured yet.";

        float textScale = micro ? 0.45f : (narrow ? 0.52f : (compact ? 0.6f : (spacious ? 1.3f : 0.75f)));
        // The wrap width leaves room for the scrollbar using scrollBarW from the previous frame.
        // The first frame therefore wraps at full width, and later frames wrap narrower once a bar
        // has appeared. Dividing by textScale converts to unscaled font units, with a floor of 40.
        int scaledTextW = Math.round((contentW - (scrollBarW > 0 ? scrollBarW + 2 : 0)) / textScale);
        if (scaledTextW < 40) scaledTextW = 40;
        List<FormattedCharSequence> lines = this.font.split(Component.literal(description), scaledTextW);
        // lineH is at least 3 and visibleTextLines is at least 1, so the division never divides by
        // zero and at least one line always shows.
        int lineH = Math.max(3, Math.round(fl * textScale) + 1);
        totalTextLines = lines.size();
        visibleTextLines = Math.max(1, (textAreaBottom - textY) / lineH);
        // The scroll is re-clamped every frame because the line count can shrink after a resize or
        // a rewrap.
        textScroll = Math.max(0, Math.min(textScroll, Math.max(0, totalTextLines - visibleTextLines)));

        graphics.enableScissor(panelX + inset, textY, panelRight - inset, textAreaBottom);
        // Draws one line past the visible count so a partly visible last line still shows, clipped
        // by the scissor.
        for (int i = textScroll; i < Math.min(textScroll + visibleTextLines + 1, lines.size()); i++) {
            int ly = textY + (i - textScroll) * lineH;
            graphics.pose().pushPose();
            graphics.pose().translate(panelX + inset, ly, 0);
            graphics.pose().scale(textScale, textScale, 1.0F);
            graphics.drawString(this.font, lines.get(i), 0, 0, 0xDDE8F4, false);
            graphics.pose().popPose();
        }
        graphics.disableScissor();

        // Thumb height follows the visible fraction of the text, at least 6 pixels, and its top
        // moves over the track minus the thumb height. A track of 100 with 10 of 40 lines visible
        // gives thumbH 25 and maxScroll 30; at textScroll 15 the thumb sits 37 pixels down.
        if (totalTextLines > visibleTextLines) {
            scrollBarW = micro ? 2 : (narrow ? 2 : (compact ? 3 : (spacious ? 5 : 3)));
            scrollBarX = panelRight - scrollBarW - (micro ? 1 : (spacious ? 4 : 2));
            scrollTrackTop = textY;
            scrollTrackBottom = textAreaBottom;
            int scrollAreaH = scrollTrackBottom - scrollTrackTop;
            float scrollRatio = (float) visibleTextLines / (float) totalTextLines;
            int thumbH = Math.max(6, (int)(scrollAreaH * scrollRatio));
            int maxScroll = totalTextLines - visibleTextLines;
            float scrollPos = maxScroll <= 0 ? 0f : (float) textScroll / maxScroll;
            int thumbY = scrollTrackTop + (int)((scrollAreaH - thumbH) * scrollPos);
            graphics.fill(scrollBarX, scrollTrackTop, scrollBarX + scrollBarW, scrollTrackBottom, 0x30FFFFFF);
            // The hover area extends 2 pixels past each side of the bar, the same test that
            // mouseClicked uses.
            boolean hovered = mouseX >= scrollBarX - 2 && mouseX < scrollBarX + scrollBarW + 2
                    && mouseY >= scrollTrackTop && mouseY < scrollTrackBottom;
            int thumbColor = draggingScrollbar ? 0xDD8BC3FF : (hovered ? 0xCC8BC3FF : 0xAA8BC3FF);
            graphics.fill(scrollBarX, thumbY, scrollBarX + scrollBarW, thumbY + thumbH, thumbColor);
        } else {
            // Zeroing the width lets the next frame wrap the text across the full content width.
            scrollBarX = 0;
            scrollBarW = 0;
        }

        for (Renderable widget : this.renderables) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left press anywhere on the track, not only on the thumb, starts a drag and jumps the
        // text to that point.
        if (button == 0 && totalTextLines > visibleTextLines && scrollBarW > 0) {
            if (mouseX >= scrollBarX - 2 && mouseX < scrollBarX + scrollBarW + 2
                    && mouseY >= scrollTrackTop && mouseY < scrollTrackBottom) {
                draggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (draggingScrollbar && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Maps the pointer's position along the whole track to a scroll line. A track of 100, a
     * pointer 40 below its top and maxScroll 30 give round(0.4 * 30) = 12. Positions above or
     * below the track clamp to the first or last page.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = Math.max(0, totalTextLines - visibleTextLines);
        if (maxScroll <= 0) return;
        int trackH = scrollTrackBottom - scrollTrackTop;
        float ratio = (float)((mouseY - scrollTrackTop) / Math.max(1, trackH));
        ratio = Math.max(0f, Math.min(1f, ratio));
        textScroll = Math.round(ratio * maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (totalTextLines > visibleTextLines) {
            // A positive scrollY (wheel up) moves toward the top. The cast truncates, so a delta
            // of 1.0 moves one line and any smaller delta moves none.
            textScroll -= (int) scrollY;
            textScroll = Math.max(0, Math.min(textScroll, totalTextLines - visibleTextLines));
            return true;
        }
        // With nothing to scroll, the event goes to the default handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * The Done button leads here as well, returning to the previous screen.
     */
    @Override public void onClose() { this.minecraft.setScreen(previousScreen); }
    @Override public boolean isPauseScreen() {
        return false;
    }
}
