/*
 * Asks the user for explicit consent before a stream reminder for one date is accepted. The member
 * id is captured when the screen opens. Confirm works only when the box is ticked and that same id
 * is still current and not reported as logged out; it then returns to the parent screen and runs
 * the callback. The render pass draws the title, the stream name and date, the consent text and an
 * in-game notice chosen by config.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.config.ModConfig;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class CommunityReminderConsentScreen extends Screen {
    private final Screen parent;
    private final WixGroupsApiService.StreamDate date;
    private final String platform;
    private final String member;
    private final Runnable accepted;
    private boolean consent;
    private Button confirm;

    public CommunityReminderConsentScreen(Screen parent, WixGroupsApiService.StreamDate date, String platform, Runnable accepted) {
        super(VrrwCommunityUi.c("reminder_email"));
        this.parent = parent;
        this.date = date;
        this.platform = platform;
        this.accepted = accepted;
        // Snapshot compared on confirm, so a change of account while the screen is open blocks
        // acceptance.
        this.member = currentMemberSession();
    }

    static String currentMemberSession() {
        String value = WixGroupsApiService.getMemberId();
        // Returns "" when no id exists or isLoggedIn is FALSE; a null isLoggedIn counts as logged
        // in.
        return value == null || Boolean.FALSE.equals(WixGroupsApiService.isLoggedIn()) ? "" : value;
    }

    @Override
    protected void init() {
        // Panel width is capped at 380 with at least 12 px margins; render repeats these values so
        // the text lines up with the widgets.
        int w = Math.min(380, this.width - 24);
        int x = (this.width - w) / 2;
        int y = Math.max(70, this.height / 2 - 10);
        // The toggle shows a tick or a box glyph and enables confirm; confirm is assigned below,
        // before any click can run this.
        this.addRenderableWidget(Button.builder(Component.literal(this.consent ? "\u2713" : "\u25A1"), b -> {
            this.consent = !this.consent;
            b.setMessage(Component.literal(this.consent ? "\u2713" : "\u25A1"));
            this.confirm.active = this.consent;
        }).bounds(x, y, 20, 20).build());
        int buttonsY = Math.min(this.height - 30, y + 88);
        // Two buttons share the width minus a 6 px gap, e.g. w=380 gives 187 each.
        int bw = (w - 6) / 2;
        this.confirm = this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("reminder_email"), b -> {
            // The session is checked again at click time; the screen is switched before the
            // callback runs so it starts from the parent.
            if (this.consent
                    && this.member != null
                    && !this.member.isBlank()
                    && this.member.equals(WixGroupsApiService.getMemberId())
                    && !Boolean.FALSE.equals(WixGroupsApiService.isLoggedIn())) {
                this.minecraft.setScreen(this.parent);
                this.accepted.run();
            }
        }).bounds(x, buttonsY, bw, 20).build());
        // The consent field survives re-init on resize, so the button state is restored from it.
        this.confirm.active = this.consent;
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"), b -> this.onClose())
                .bounds(x + bw + 6, buttonsY, bw, 20).build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, -100070124);
        int w = Math.min(380, this.width - 24);
        int x = (this.width - w) / 2;
        int y = Math.max(70, this.height / 2 - 10);
        g.drawCenteredString(this.font, this.title, this.width / 2, 20, VrrwCommunityUi.accent(this.platform));
        // The English title is used unless the language is "de" or the English title is blank.
        String name = !"de".equals(VrrwCommunityUi.lang()) && !this.date.titleEn().isBlank()
                ? this.date.titleEn() : this.date.title();
        g.drawCenteredString(this.font, this.font.plainSubstrByWidth(name, w), this.width / 2, 38, -986120);
        g.drawCenteredString(this.font, CommunityScheduleWidget.formatDate(this.date.startsAt()),
                this.width / 2, 52, -4470571);
        // Text starts 28 px in, to the right of the 20 px toggle.
        int lineY = y;
        for (FormattedCharSequence line : this.font.split(VrrwCommunityUi.c("reminder_consent"), w - 28)) {
            g.drawString(this.font, line, x + 28, lineY, -2037778, false);
            lineY += this.font.lineHeight + 2;
        }
        lineY += this.font.lineHeight;
        for (FormattedCharSequence line : this.font.split(VrrwCommunityUi.c(ModConfig.CLIENT.kickStreamReminderInGame.get()
                ? "reminder_ingame_notice" : "reminder_ingame_disabled_notice"), w - 28)) {
            g.drawString(this.font, line, x + 28, lineY, -5392186, false);
            lineY += this.font.lineHeight + 2;
        }
        // Widgets are drawn after the text so they appear on top.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
