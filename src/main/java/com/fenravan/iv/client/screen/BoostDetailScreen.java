/*
 * Admin screen for editing one boost application, with fields for voting days, boost days, status
 * and an admin note, plus save, revoke and close buttons. Save parses the day fields, turns a
 * blank status into null and passes everything to WixGroupsApiService with a callback that updates
 * the status line. Revoke needs two clicks: the first arms a 5-second window and rebuilds the
 * widgets so the button label changes, and a second click inside that window sends the revoke.
 * render draws labels at row positions that repeat the layout math in init, so the two must change
 * together. Closing returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.legal.LegalTextCache;
import com.fenravan.iv.client.util.RenderSanitizer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class BoostDetailScreen extends Screen {
    private static final String K = "ui.intelligentvillagers.boostdetail.";

    /**
     * Returns a component that is resolved when drawn, whereas tr resolves the translation to a
     * plain string right away.
     */
    private static MutableComponent tc(final String key, final Object... args) {
        return Component.translatable(key, args);
    }

    private static String tr(final String key, final Object... args) {
        return Component.translatable(key, args).getString();
    }
    private final Screen parent;
    private final GroupData.AdminBoostApplication app;

    private EditBox votingDaysBox;
    private EditBox boostDaysBox;
    private EditBox statusBox;
    private EditBox adminNoteBox;

    private String status = "";
    private boolean statusIsError = false;
    /**
     * 0 means not armed; otherwise holds the millisecond time of the arming click.
     */
    private long revokeArmedAt = 0L;
    private static final long REVOKE_ARMED_MS = 5000L;


    private boolean isDe;

    public BoostDetailScreen(final Screen parent, final GroupData.AdminBoostApplication app) {
        super(Component.translatable("ui.intelligentvillagers.boostdetail.title"));
        this.parent = parent;
        this.app = app;
        this.isDe = "de".equals(LegalTextCache.detectLanguage());
    }

    @Override
    protected void init() {
        super.init();

        // The content column is at most 520 px wide and keeps 30 px margins. For example, a width
        // of 400 gives cw 340 and cx 30.
        final int cw = Math.min(520, this.width - 60);
        final int cx = this.width / 2 - cw / 2;

        this.addRenderableWidget(Button.builder(tc("ui.intelligentvillagers.boostdetail.back"), b -> this.onClose())
                .bounds(8, 8, 80, 20).build());

        int rowY = 60;
        final int rowH = 22;
        final int gap = 6;
        final int labelW = 140;
        // Edit boxes fill the space to the right of a 140 px label column. For example, with cw
        // 340, boxW is 194.
        final int boxW = cw - labelW - gap;

        this.votingDaysBox = new EditBox(this.font, cx + labelW, rowY, boxW, 18, Component.translatable("iv.ui.boost_detail.votingdays"));
        this.votingDaysBox.setMaxLength(4);
        // The day fields always start blank; only the status box is pre-filled from the
        // application.
        this.votingDaysBox.setValue("");
        this.votingDaysBox.setHint(tc("ui.intelligentvillagers.boostdetail.hint_voting_days"));
        this.addRenderableWidget(this.votingDaysBox);
        rowY += rowH + gap;

        this.boostDaysBox = new EditBox(this.font, cx + labelW, rowY, boxW, 18, Component.translatable("iv.ui.boost_detail.boostdays"));
        this.boostDaysBox.setMaxLength(4);
        this.boostDaysBox.setValue("");
        this.boostDaysBox.setHint(tc("ui.intelligentvillagers.boostdetail.hint_boost_days"));
        this.addRenderableWidget(this.boostDaysBox);
        rowY += rowH + gap;

        this.statusBox = new EditBox(this.font, cx + labelW, rowY, boxW, 18, Component.translatable("iv.ui.boost_detail.status"));
        this.statusBox.setMaxLength(40);
        this.statusBox.setValue(this.app != null && this.app.status() != null ? this.app.status() : "");
        this.statusBox.setHint(Component.translatable("iv.ui.boost_detail.voting_approved_revoked"));
        this.addRenderableWidget(this.statusBox);
        rowY += rowH + gap;

        this.adminNoteBox = new EditBox(this.font, cx + labelW, rowY, boxW, 18, Component.translatable("iv.ui.boost_detail.adminnote"));
        this.adminNoteBox.setMaxLength(500);
        this.adminNoteBox.setValue("");
        this.adminNoteBox.setHint(tc("ui.intelligentvillagers.boostdetail.hint_admin_note"));
        this.addRenderableWidget(this.adminNoteBox);
        // The button row gets a 16 px spacing instead of the usual gap.
        rowY += rowH + 16;

        // The three buttons share cw minus two gaps equally. With cw 520 each is 169 px wide, at
        // cx, cx+175 and cx+350.
        this.addRenderableWidget(Button.builder(tc("ui.intelligentvillagers.boostdetail.save"), b -> this.onSave())
                .bounds(cx, rowY, (cw - gap * 2) / 3, 22).build());

        // The label is evaluated only when the widgets are built, so the armed text appears only
        // after a rebuild and stays until the next one.
        this.addRenderableWidget(Button.builder(Component.literal(revokeLabel()), b -> this.onRevokeClick())
                .bounds(cx + (cw - gap * 2) / 3 + gap, rowY, (cw - gap * 2) / 3, 22).build());

        this.addRenderableWidget(Button.builder(tc("ui.intelligentvillagers.boostdetail.close"), b -> this.onClose())
                .bounds(cx + 2 * ((cw - gap * 2) / 3 + gap), rowY, (cw - gap * 2) / 3, 22).build());
    }

    private String revokeLabel() {
        final long now = System.currentTimeMillis();
        // Armed means it was set and no more than REVOKE_ARMED_MS has passed since then.
        final boolean armed = this.revokeArmedAt > 0L && (now - this.revokeArmedAt) <= REVOKE_ARMED_MS;
        if (armed) return tr("ui.intelligentvillagers.boostdetail.confirm_revoke");
        return tr("ui.intelligentvillagers.boostdetail.revoke_boost");
    }

    private void onSave() {
        if (this.app == null || this.app.applicationId() == null || this.app.applicationId().isEmpty()) {
            setStatus("application id missing", true);
            return;
        }
        // Blank or non-numeric input becomes -1 and is passed to the service unchanged.
        final int votingDays = parseIntSafe(this.votingDaysBox.getValue(), -1);
        final int boostDays = parseIntSafe(this.boostDaysBox.getValue(), -1);
        final String st = this.statusBox.getValue() == null ? "" : this.statusBox.getValue().trim();
        final String note = this.adminNoteBox.getValue();
        setStatus(tr("ui.intelligentvillagers.boostdetail.status.saving"), false);
        WixGroupsApiService.adminUpdateBoostTimeline(
                this.app.applicationId(),
                votingDays, boostDays,
                st.isEmpty() ? null : st,
                note,
                (ok, err) -> {
                    if (ok) setStatus(tr("ui.intelligentvillagers.boostdetail.status.saved"), false);
                    else setStatus(tr("ui.intelligentvillagers.boostdetail.status.error", err == null ? "?" : err), true);
                });
    }

    private void onRevokeClick() {
        final long now = System.currentTimeMillis();
        // For example, with the timer armed at t, a click at t+4000 revokes, while a click at
        // t+6000 re-arms it instead.
        final boolean armed = this.revokeArmedAt > 0L && (now - this.revokeArmedAt) <= REVOKE_ARMED_MS;
        if (!armed) {
            this.revokeArmedAt = now;
            setStatus(tr("ui.intelligentvillagers.boostdetail.status.click_again"), false);
            // Rebuilding the widgets refreshes the revoke label. The typed field values are
            // carried over into the rebuilt edit boxes.
            final String votingDays = this.votingDaysBox.getValue();
            final String boostDays = this.boostDaysBox.getValue();
            final String st = this.statusBox.getValue();
            final String note = this.adminNoteBox.getValue();
            this.clearWidgets();
            this.init();
            // Restoring after init replaces the status box's pre-fill from the application with
            // whatever was typed.
            this.votingDaysBox.setValue(votingDays);
            this.boostDaysBox.setValue(boostDays);
            this.statusBox.setValue(st);
            this.adminNoteBox.setValue(note);
            return;
        }
        // Disarming before the id check means any later click has to re-arm first.
        this.revokeArmedAt = 0L;
        if (this.app == null || this.app.applicationId() == null || this.app.applicationId().isEmpty()) {
            setStatus("application id missing", true);
            return;
        }
        setStatus(tr("ui.intelligentvillagers.boostdetail.status.revoking"), false);
        WixGroupsApiService.adminRevokeBoost(
                this.app.applicationId(),
                this.adminNoteBox.getValue(),
                (ok, err) -> {
                    if (ok) {
                        setStatus(tr("ui.intelligentvillagers.boostdetail.status.revoked"), false);
                        // On success the status field is overwritten locally with "revoked".
                        this.statusBox.setValue("revoked");
                    } else {
                        setStatus(tr("ui.intelligentvillagers.boostdetail.status.error", err == null ? "?" : err), true);
                    }
                });
    }

    private void setStatus(final String msg, final boolean error) {
        // A null message becomes empty, which hides the status line in render.
        this.status = msg == null ? "" : msg;
        this.statusIsError = error;
    }

    private static int parseIntSafe(final String s, final int def) {
        if (s == null) return def;
        // Input is trimmed first, and any parse failure returns the default. For example, " 7 "
        // gives 7, while "7d" gives def.
        try { return Integer.parseInt(s.trim()); } catch (final Exception e) { return def; }
    }

    @Override
    public void render(final GuiGraphics g, final int mx, final int my, final float partial) {
        // Draw order: background, then widgets, then labels and text on top.
        this.renderBackground(g, mx, my, partial);
        super.render(g, mx, my, partial);

        final int cx = this.width / 2;
        final int cw = Math.min(520, this.width - 60);
        final int leftX = cx - cw / 2;

        g.drawCenteredString(this.font,
                tc("ui.intelligentvillagers.boostdetail.edit_title").withStyle(ChatFormatting.GOLD),
                cx, 32, 0xFFFFD700);

        if (this.app != null) {
            // Both parts are passed through RenderSanitizer before drawing, and missing values
            // show as "—" and "?".
            final String header = (this.app.serverTitle() == null ? "—" : RenderSanitizer.clean(this.app.serverTitle()))
                    + " · " + (this.app.memberName() == null ? "?" : RenderSanitizer.clean(this.app.memberName()));
            g.drawCenteredString(this.font, header, cx, 44, 0xFF99B0CC);
        }

        // These constants repeat init's row layout; each label is offset 5 px to line up with its
        // 18 px box.
        int rowY = 60;
        final int rowH = 22;
        final int gap = 6;
        final int labelW = 140;

        g.drawString(this.font, tr("ui.intelligentvillagers.boostdetail.label_voting_days"), leftX, rowY + 5, 0xFFCCCCCC, false);
        rowY += rowH + gap;
        g.drawString(this.font, tr("ui.intelligentvillagers.boostdetail.label_boost_days"), leftX, rowY + 5, 0xFFCCCCCC, false);
        rowY += rowH + gap;
        g.drawString(this.font, "Status:", leftX, rowY + 5, 0xFFCCCCCC, false);
        rowY += rowH + gap;
        g.drawString(this.font, tr("ui.intelligentvillagers.boostdetail.label_admin_note"), leftX, rowY + 5, 0xFFCCCCCC, false);

        if (!this.status.isEmpty()) {
            // Errors are drawn in orange and other messages in green, just above the fixed hint
            // line.
            final int color = this.statusIsError ? 0xFFFF7744 : 0xFF66DD66;
            g.drawCenteredString(this.font, this.status, cx, this.height - 28, color);
        }
        g.drawCenteredString(this.font,
                tc("ui.intelligentvillagers.boostdetail.hint_empty_fields"),
                cx, this.height - 14, 0xFF888888);
    }

    @Override
    public void onClose() {
        // Returns to the parent screen rather than closing the GUI, including after save or
        // revoke.
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
