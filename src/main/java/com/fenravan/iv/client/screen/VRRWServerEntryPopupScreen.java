/*
 * Shows a popup panel with a server's entry details (a scaled title, a remote image or a loading
 * label, and a wrapped description) over a dimmed backdrop, and lets the player continue or back
 * out. init places either a close button and an accept button, or a row of up to five configured
 * action buttons. render recomputes the same size tiers from the current width and height, so the
 * panel and the buttons line up. Accepting first restores the previous screen and then runs the
 * join callback, while closing restores it without running the callback.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class VRRWServerEntryPopupScreen extends Screen {
    private final Screen previousScreen;
    private final VRRWServerEntryInfoService.ServerEntryInfo info;
    /**
     * Run only by acceptAndJoin, after the previous screen is restored. It may be null, in which
     * case accepting just closes the popup.
     */
    private final Runnable onAcceptJoin;
    /**
     * Holds whatever the cache had at init, and is overwritten by the request callback. Each
     * render reads it to choose between drawing the picture and drawing the loading label.
     */
    private ResourceLocation imageTexture;

    public VRRWServerEntryPopupScreen(Screen previousScreen,
                                      VRRWServerEntryInfoService.ServerEntryInfo info,
                                      Runnable onAcceptJoin) {
        // Falls back to a fixed title when info is null or its entry title is blank. render picks
        // its own heading and uses the server name in the blank case.
        super(Component.literal(info != null && !info.entryTitle().isBlank() ? info.entryTitle() : "Server Entry"));
        this.previousScreen = previousScreen;
        this.info = info;
        this.onAcceptJoin = onAcceptJoin;
    }

    /**
     * Size tiers shared by init and render: compact is below 300 high or 500 wide, and micro is
     * below 180 high. A micro screen is also compact, so every ternary tests micro first. At
     * 427x240, compact is true and micro is false.
     */
    private boolean compact() { return this.height < 300 || this.width < 500; }
    private boolean micro() { return this.height < 180; }

    @Override
    protected void init() {
        if (info != null && info.entryImageUrl() != null && !info.entryImageUrl().isBlank()) {
            // get supplies any image the cache already holds, possibly null, so the picture can
            // appear at once. request then delivers the loaded location through the callback.
            imageTexture = VRRWRemoteTextureCache.get(info.entryImageUrl());
            VRRWRemoteTextureCache.request(info.entryImageUrl(), loc -> imageTexture = loc);
        }

        boolean compact = compact();
        boolean micro = micro();
        // Button height and bottom gap must match what render reserves below the panel, or the
        // buttons overlap it. At 427x240 this gives btnH 14, pad 8 and btnY 240 - 14 - 8 = 218.
        int btnH = micro ? 12 : (compact ? 14 : 20);
        int btnBottomPad = micro ? 4 : (compact ? 8 : 14);
        int btnY = this.height - btnH - btnBottomPad;
        List<VRRWServerEntryInfoService.EntryButtonAction> buttons = usableButtons();

        // With no usable buttons, the popup offers an X in the panel's top-right corner and one
        // centred accept button. The return keeps the custom row from also being built.
        if (buttons.isEmpty()) {
            // Uses the same width formula as render so the X lands inside the drawn panel. The
            // width - 32 cap also applies when compact: width 427 gives min(411, 395) = 395.
            int panelW = Math.min(micro ? this.width - 8 : (compact ? this.width - 16 : 360), this.width - 32);
            int panelX = (this.width - panelW) / 2;
            int closeBtnSz = micro ? 14 : 20;
            this.addRenderableWidget(Button.builder(Component.literal("X"), b -> this.onClose())
                    .bounds(panelX + panelW - closeBtnSz - 4, panelTop() + 4, closeBtnSz, closeBtnSz).build());
            int acceptW = Math.min(100, panelW / 2);
            this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.vrrwserver_entry_popup.accept"), b -> acceptAndJoin())
                    .bounds(this.width / 2 - acceptW / 2, btnY, acceptW, btnH).build());
            return;
        }

        int count = buttons.size();
        int maxBtnArea = Math.min(520, this.width - 60);
        // Buttons share the area left after 6-pixel gaps, floored at 50 and capped at 110 (80 when
        // compact). At width 854 with three buttons, the area is min(520, 794) = 520 and (520 -
        // 12) / 3 = 169, so buttonW is 110, totalW is 342 and the row starts at x 256.
        int buttonW = Math.min(compact ? 80 : 110, Math.max(50, (maxBtnArea - (count - 1) * 6) / count));
        int totalW = count * buttonW + Math.max(0, count - 1) * 6;
        int startX = this.width / 2 - totalW / 2;
        for (int i = 0; i < buttons.size(); i++) {
            VRRWServerEntryInfoService.EntryButtonAction button = buttons.get(i);
            this.addRenderableWidget(Button.builder(Component.literal(button.label()), b -> onCustomButton(button))
                    .bounds(startX + i * (buttonW + 6), btnY, buttonW, btnH).build());
        }
    }

    /**
     * Panel top edge for each tier. init uses it to put the X 4 pixels inside the panel.
     */
    private int panelTop() { return micro() ? 3 : (compact() ? 8 : 24); }

    /**
     * Returns an empty list when info is null or buttons are switched off. The declared count is
     * clamped to 0..5 and to the list size before any filtering, so null or unusable entries still
     * use up a slot. With buttonCount 3, only indices 0 to 2 are examined.
     */
    private List<VRRWServerEntryInfoService.EntryButtonAction> usableButtons() {
        List<VRRWServerEntryInfoService.EntryButtonAction> result = new ArrayList<>();
        if (info == null || !info.buttonsOn()) return result;
        int max = Math.max(0, Math.min(5, info.buttonCount()));
        for (int i = 0; i < Math.min(max, info.buttons().size()); i++) {
            VRRWServerEntryInfoService.EntryButtonAction button = info.buttons().get(i);
            if (button != null && button.isUsable()) result.add(button);
        }
        return result;
    }

    /**
     * An action with a URL opens it first, in the optional embedded browser or externally. The
     * action then either closes without joining when kickBeforeJoin is set, or goes on to the
     * normal accept path. URI.create throws on a malformed URL, so the join step is not reached.
     */
    private void onCustomButton(VRRWServerEntryInfoService.EntryButtonAction button) {
        if (button.url() != null && !button.url().isBlank()) {
            OptionalMcefBrowser.openPageOrExternal(this, button.label(), URI.create(button.url()));
        }
        if (button.kickBeforeJoin()) {
            this.onClose();
            return;
        }
        acceptAndJoin();
    }

    /**
     * Restores the previous screen before running the callback, so any screen the callback opens
     * replaces it rather than being replaced by it.
     */
    private void acceptAndJoin() {
        this.minecraft.setScreen(previousScreen);
        if (onAcceptJoin != null) onAcceptJoin.run();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xCC0A0F14);
        boolean compact = compact();
        boolean micro = micro();

        int fl = this.font.lineHeight;

        int pad = micro ? 4 : (compact ? 8 : 16);
        int panelW = Math.min(micro ? this.width - 8 : (compact ? this.width - 16 : 360), this.width - 32);
        int panelY = panelTop();
        int btnH = micro ? 12 : (compact ? 14 : 20);
        int btnBottomPad = micro ? 4 : (compact ? 8 : 14);
        // Repeats init's tier values. The panel fills from its top down to just above the button
        // row, with a gap of 2, 4 or 8 pixels.
        int panelH = this.height - panelY - btnH - btnBottomPad - (micro ? 2 : (compact ? 4 : 8));
        int panelX = (this.width - panelW) / 2;
        int panelRight = panelX + panelW;
        int panelBottom = panelY + panelH;

        graphics.fill(panelX, panelY, panelRight, panelBottom, 0xDE11161D);
        // Accent strips run along the top and left edges and faint ones along the right and
        // bottom, each drawn over the panel fill.
        graphics.fill(panelX, panelY, panelRight, panelY + 2, 0xFF6EB7FF);
        graphics.fill(panelX, panelY, panelX + 2, panelBottom, 0xFF6EB7FF);
        graphics.fill(panelRight - 1, panelY, panelRight, panelBottom, 0x50384756);
        graphics.fill(panelX, panelBottom - 1, panelRight, panelBottom, 0x50384756);

        int inset = micro ? 4 : (compact ? 8 : 12);
        int contentW = panelW - inset * 2;

        String title = info != null && !info.entryTitle().isBlank() ? info.entryTitle()
                : (info != null ? info.serverName() : "Server Entry");
        float maxTitleScale = micro ? 0.7f : (compact ? 0.85f : 1.0f);
        // Shrinks the title to fit contentW and never enlarges it past the tier cap. With contentW
        // 336 and a title 420 wide, the scale is 0.8. The max(1, ...) keeps an empty title from
        // dividing by zero.
        float titleScale = Math.min(maxTitleScale, (float) contentW / Math.max(1, this.font.width(title)));
        int titleY = panelY + (micro ? 3 : (compact ? 6 : 10));

        graphics.pose().pushPose();
        graphics.pose().translate(panelX + panelW / 2.0F, titleY, 0);
        graphics.pose().scale(titleScale, titleScale, 1.0F);
        graphics.drawCenteredString(this.font, title, 0, 0, 0xF4FBFF);
        graphics.pose().popPose();

        int titleBottom = titleY + Math.round(fl * titleScale) + (micro ? 2 : (compact ? 4 : 6));
        int availH = panelBottom - titleBottom - (micro ? 2 : 4);
        // The image box takes about a third of the height under the title, at least 20 and at most
        // 24, 50 or 110 by tier. Its width is 1.5 times the height, cut to contentW. For example,
        // availH 300 in the normal tier gives 100 high by 150 wide.
        int imageH = Math.min(micro ? 24 : (compact ? 50 : 110), Math.max(20, availH / 3));
        int imageW = Math.min(contentW, (int) (imageH * 1.5f));
        int imageX = panelX + (panelW - imageW) / 2;
        graphics.fill(imageX, titleBottom, imageX + imageW, titleBottom + imageH, 0xFF0B1016);
        graphics.fill(imageX, titleBottom, imageX + imageW, titleBottom + 1, 0x30FFFFFF);

        if (imageTexture != null) {
            // Stretches the whole texture into the box, because the texture size passed equals the
            // drawn size.
            graphics.blit(imageTexture, imageX, titleBottom, 0, 0, imageW, imageH, imageW, imageH);
        } else {
            float ls = micro ? 0.55f : (compact ? 0.65f : 1.0f);
            graphics.pose().pushPose();
            graphics.pose().translate(imageX + imageW / 2.0F, titleBottom + imageH / 2.0F - 3, 0);
            graphics.pose().scale(ls, ls, 1.0F);
            graphics.drawCenteredString(this.font, Component.translatable("iv.draw.vrrwserver_entry_popup.image_loading"), 0, 0, 0xA9B6C4);
            graphics.pose().popPose();
        }

        int textY = titleBottom + imageH + (micro ? 2 : (compact ? 4 : 10));
        int textAreaBottom = panelBottom - (micro ? 2 : 4);
        String description = info != null && !info.entryDescription().isBlank() ? info.entryDescription() : "Please review this server information before joining.";

        float textScale = micro ? 0.55f : (compact ? 0.7f : 1.0f);
        // Wrapping works in unscaled font units, so the width is divided by the scale. contentW
        // 100 at 0.55 wraps at 182, which fills 100 pixels once drawn scaled.
        int scaledTextW = Math.round(contentW / textScale);
        List<FormattedCharSequence> lines = this.font.split(Component.literal(description), scaledTextW);
        int lineH = Math.round(fl * textScale) + 1;
        // At least one line is drawn. Lines past the area are dropped rather than scrolled, and
        // the scissor clips any part that still spills over.
        int maxLines = Math.max(1, (textAreaBottom - textY) / lineH);

        graphics.enableScissor(panelX + inset, textY, panelRight - inset, textAreaBottom);
        for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
            int ly = textY + i * lineH;
            graphics.pose().pushPose();
            graphics.pose().translate(panelX + inset, ly, 0);
            graphics.pose().scale(textScale, textScale, 1.0F);
            graphics.drawString(this.font, lines.get(i), 0, 0, 0xDDE8F4, false);
            graphics.pose().popPose();
        }
        graphics.disableScissor();

        // Widgets are rendered by hand after the panel so the buttons sit on top of it.
        for (Renderable widget : this.renderables) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Closing returns to the previous screen without running the join callback.
     */
    @Override public void onClose() { this.minecraft.setScreen(previousScreen); }
    @Override public boolean isPauseScreen() {
        return false;
    }
}
