/*
 * Confirmation screen for turning the online session on, refreshing it, or turning it off, with
 * explanatory paragraphs and a status line. init picks the buttons from
 * ClientOnlineSessionV36.enabled and desiredEnabled. A disable button appears only when the
 * session is on or wanted. Windows 360 wide or less stack full-width buttons, and wider ones put
 * them in one row. activate and deactivate set localStatus and rebuild the widgets by clearing
 * them and rerunning init, so the buttons follow the new state. render re-reads session state each
 * frame for the accent colour and status text.
 */
package com.fenravan.iv.client.onlinemode;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class OnlineModeConfirmScreenV36 extends Screen {
    private static final String KEY = "ui.intelligentvillagers.online_mode.";
    private final Screen parent;
    /**
     * Empty means render shows the session's own status; activate and deactivate fill it with
     * their own message.
     */
    private String localStatus = "";

    public OnlineModeConfirmScreenV36(Screen parent) {
        super(Component.translatable(KEY + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Margin is width / 18 clamped to 12 to 28.
        int margin = Math.max(12, Math.min(this.width / 18, 28));
        int buttonH = this.height <= 300 ? 18 : 20;
        int gap = this.width <= 360 ? 4 : 8;
        // y is the top of the lowest button, at least 14 pixels above the window bottom.
        int y = this.height - buttonH - Math.max(14, this.height / 20);
        boolean online = ClientOnlineSessionV36.enabled();
        boolean wanted = ClientOnlineSessionV36.desiredEnabled();
        boolean showOff = online || wanted;
        if (this.width <= 360) {
            int w = Math.min(240, this.width - margin * 2);
            int x = (this.width - w) / 2;
            this.addRenderableWidget(Button.builder(Component.translatable(showOff ? KEY + "button.refresh" : KEY + "button.enable"), button -> activate())
                    .pos(x, y - buttonH * (showOff ? 2 : 1) - (showOff ? 8 : 4)).size(w, buttonH).build());
            if (showOff) {
                this.addRenderableWidget(new VrrwButton(x, y - buttonH - 4, w, buttonH, Component.translatable(KEY + "button.disable_full"), button -> deactivate(), 0xFF6FE7FF));
            }
            this.addRenderableWidget(new VrrwButton(x, y, w, buttonH, Component.translatable(KEY + "button.back"), button -> Minecraft.getInstance().setScreen(parent), 0xFF6FE7FF));
        } else {
            int count = showOff ? 3 : 2;
            // Buttons share the width after margins and gaps, capped at 150; a 480-wide window
            // with three buttons gives (480 - 52 - 16) / 3 = 137, a 427 row starting at x = 26.
            int w = Math.min(150, (this.width - margin * 2 - gap * (count - 1)) / count);
            int total = w * count + gap * (count - 1);
            int x = (this.width - total) / 2;
            this.addRenderableWidget(new VrrwButton(x, y, w, buttonH, Component.translatable(showOff ? KEY + "button.refresh" : KEY + "button.enable"), button -> activate(), 0xFF6FE7FF));
            // idx counts filled slots, so Back lands in the second or third slot depending on
            // whether disable was added.
            int idx = 1;
            if (showOff) {
                this.addRenderableWidget(new VrrwButton(x + (w + gap) * idx, y, w, buttonH, Component.translatable(KEY + "button.disable_short"), button -> deactivate(), 0xFF6FE7FF));
                idx++;
            }
            this.addRenderableWidget(new VrrwButton(x + (w + gap) * idx, y, w, buttonH, Component.translatable(KEY + "button.back"), button -> Minecraft.getInstance().setScreen(parent), 0xFF6FE7FF));
        }
    }

    private void activate() {
        localStatus = Component.translatable(KEY + "status.activating").getString();
        // The follow-up is posted with execute so status and widgets change on the client thread;
        // thenRun only fires on normal completion, so after a failed activation the activating
        // text stays.
        ClientOnlineSessionV36.activateAsync().thenRun(() -> Minecraft.getInstance().execute(() -> {
            localStatus = Component.translatable(KEY + "status.activated", ClientOnlineSessionV36.status()).getString();
            this.clearWidgets();
            this.init();
        }));
    }

    private void deactivate() {
        // Unlike activate, this runs synchronously, so the rebuilt buttons already reflect the
        // disabled state.
        ClientOnlineSessionV36.disableLocal();
        localStatus = Component.translatable(KEY + "status.deactivated").getString();
        this.clearWidgets();
        this.init();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // super.render runs first, so the panel and text below are painted over whatever it drew
        // in the same area.
        super.render(g, mouseX, mouseY, partialTick);
        int margin = Math.max(12, Math.min(this.width / 18, 30));
        int panelW = Math.min(540, this.width - margin * 2);
        int panelX = (this.width - panelW) / 2;
        int top = Math.max(18, this.height / 2 - Math.min(112, this.height / 3));
        int bottom = this.height - (this.width <= 360 ? 72 : 58);
        // The panel is at least 118 tall and ends 72 or 58 pixels above the window bottom,
        // depending on the stacked or row layout.
        int panelH = Math.max(118, bottom - top);
        g.fill(panelX + 3, top + 3, panelX + panelW + 3, top + panelH + 3, 0x66000000);
        g.fill(panelX, top, panelX + panelW, top + panelH, 0xD0101624);
        // Top accent: green when the session is on, gold when it is only wanted, red otherwise.
        g.fill(panelX, top, panelX + panelW, top + 2, ClientOnlineSessionV36.enabled() ? 0xFF55FF55 : ClientOnlineSessionV36.desiredEnabled() ? 0xFFFFD700 : 0xFFFF5555);
        g.fill(panelX, top, panelX + 2, top + panelH, 0x804DA3FF);
        g.fill(panelX + panelW - 2, top, panelX + panelW, top + panelH, 0x804DA3FF);

        int cx = this.width / 2;
        g.drawCenteredString(this.font, this.title, cx, top + 10, 0xFFFFD700);
        List<Component> paragraphs = List.of(
                Component.translatable(KEY + "body.uuid"),
                Component.translatable(KEY + "body.features"),
                Component.translatable(KEY + "body.starter_grant"),
                Component.translatable(KEY + "body.local_key"),
                Component.translatable(KEY + "body.backend_verified"),
                Component.translatable(KEY + "body.rules")
        );
        int textX = panelX + 14;
        int textW = panelW - 28;
        int y = top + 30;
        int maxY = top + panelH - 30;
        // The inner break only stops the current paragraph; the outer check then ends the loop
        // once y passes maxY, 30 pixels above the panel bottom.
        for (Component paragraph : paragraphs) {
            List<FormattedCharSequence> lines = this.font.split(paragraph, textW);
            for (FormattedCharSequence line : lines) {
                if (y + this.font.lineHeight > maxY) {
                    break;
                }
                g.drawString(this.font, line, textX, y, 0xFFE0E0E0, false);
                y += this.font.lineHeight + 2;
            }
            y += 3;
            if (y > maxY) {
                break;
            }
        }

        // A local message from this screen takes precedence over the session's status text.
        String st = (localStatus == null || localStatus.isBlank()) ? ClientOnlineSessionV36.status() : localStatus;
        int stColor = ClientOnlineSessionV36.enabled() ? 0xFF55FF55 : 0xFFFFAA55;
        List<FormattedCharSequence> stLines = this.font.split(Component.literal(st), textW);
        for (FormattedCharSequence line : stLines) {
            // Status lines are drawn 8 pixels lower and may use 12 pixels past maxY, into the
            // panel's bottom margin.
            if (y + this.font.lineHeight > maxY + 12) {
                break;
            }
            g.drawString(this.font, line, textX, y + 8, stColor, false);
            y += this.font.lineHeight + 2;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Escape closes the screen through onClose, which returns to parent.
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
