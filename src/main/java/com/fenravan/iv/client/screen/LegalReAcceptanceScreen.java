package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.legal.LegalTextCache;
import com.fenravan.iv.client.legal.LegalTextScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.util.FormattedCharSequence;

/**
 * Legal-acceptance hard-gate.
 *
 * <p>The player must accept every pending doc before continuing; ESC does
 * not close this screen. The only non-accept escape is "Logout", which
 * logs out and closes the screen.
 *
 * <p>Per-doc sections: heading + held-version + doc body + checkbox +
 * inline "Read Full" button. An "I read and accept all" button sits
 * at the bottom and is only active once every checkbox is ticked.
 */
public class LegalReAcceptanceScreen extends Screen {

    /** Translated component for the given key. */
    private static net.minecraft.network.chat.MutableComponent tc(String key, Object... a) {
        return net.minecraft.network.chat.Component.translatable(key, a);
    }

    private static final String K = "iv.ui.legal_re_acceptance.";
    private static String tr(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable(key, args).getString();
    }
    private static String[] lines(String prefix, int count) {
        String[] out = new String[count];
        for (int i = 0; i < count; i++) out[i] = tr(prefix + (i + 1));
        return out;
    }

    private final Screen parent;
    private final List<WixGroupsApiService.PendingLegalDoc> pending;
    private final Set<String> accepted = new HashSet<>();
    private final boolean isDe;

    private String statusMsg = "";
    private boolean submitting = false;

    private Button acceptAllButton;
    private Button logoutButton;

    /** Scroll offset (px from top of content area). Mouse-wheel adjusts. */
    private int scrollOff = 0;
    /** Full content height, recomputed on every render. */
    private int totalContentHeight = 0;

    /** Per-doc layout metadata captured during render for click hit-tests. */
    private int[] checkboxRowY = new int[0];
    private int checkboxRowH = 18;
    private int[] readFullBtnY = new int[0];
    private int readFullBtnX = 0;
    private int readFullBtnW = 0;
    private static final int readFullBtnH = 18;
    private static final int readFullBtnGap = 6;

    public LegalReAcceptanceScreen(Screen parent, List<WixGroupsApiService.PendingLegalDoc> pending) {
        super(net.minecraft.network.chat.Component.translatable("iv.ui.legal_re_acceptance.rechtstexte_aktualisiert"));
        this.parent = parent;
        // A null list is treated as empty, so the gate can be accepted straight away with nothing
        // to tick.
        this.pending = pending == null ? new ArrayList<>() : pending;
        this.isDe = "de".equals(LegalTextCache.detectLanguage());
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on every resize, so the old widgets are removed before the buttons are
        // rebuilt.
        clearWidgets();

        int cx = this.width / 2;
        int bottomY = this.height - 30;
        int btnW = compactWidth() ? 120 : 180;
        int btnH = 22;
        int gap = 8;
        // Centers the row made of the accept button, the gap and the fixed 100px logout button.
        int totalRowW = btnW + gap + 100;
        int rowX = cx - totalRowW / 2;

        acceptAllButton = Button.builder(net.minecraft.network.chat.Component.translatable("iv.ui.legal_re_acceptance.accept_all"), b -> onAcceptAll())
                .bounds(rowX, bottomY, btnW, btnH).build();
        acceptAllButton.active = false; // disabled until all checkboxes ticked
        addRenderableWidget(acceptAllButton);

        logoutButton = Button.builder(net.minecraft.network.chat.Component.translatable("iv.ui.legal_re_acceptance.logout"), b -> onLogout())
                .bounds(rowX + btnW + gap, bottomY, 100, btnH).build();
        addRenderableWidget(logoutButton);

        // Pre-size the click-hit arrays based on current doc count.
        checkboxRowY = new int[pending.size()];
        // Sized to the doc count so layoutDocs can write one entry per doc. mouseClicked still
        // bounds-checks against the array length.
        readFullBtnY  = new int[pending.size()];

        // Compute readFullBtnW once from the translated label.
        String btnLabel = tr("iv.ui.legal_re_acceptance.read_full");
        // Every panel shares this width and X, which is why a single readFullBtnX covers all docs.
        // The extra 24px is padding around the label.
        readFullBtnW = this.font.width(btnLabel) + 24;

        refreshAcceptAllButton();
    }

    private boolean compactWidth() {
        return this.width < 520;
    }

    /**
     * The button is active only when nothing is being submitted and every pending doc is ticked.
     * Because accepted holds doc types, two pending docs with the same type can never both count,
     * and the button would stay disabled.
     */
    private void refreshAcceptAllButton() {
        if (acceptAllButton != null)
            acceptAllButton.active = !submitting && accepted.size() == pending.size();
    }

    private void onAcceptAll() {
        // The guards stop double submission and a request before every doc is ticked. The isEmpty
        // check also blocks posting an empty batch when nothing is pending, because 0 == 0 would
        // otherwise pass.
        if (submitting) return;
        if (accepted.size() < pending.size()) return;
        if (accepted.isEmpty()) return;
        submitting = true;
        statusMsg = tr("iv.ui.legal_re_acceptance.status.saving");
        refreshAcceptAllButton();

        // The set is copied so the request list stays fixed even if a checkbox is toggled while
        // the request is in flight.
        List<String> docTypes = new ArrayList<>(accepted);
        WixGroupsApiService.postAcceptLegalsBatch(docTypes, (ok, err) -> {
            // On failure the button is re-enabled so the player can retry. On success the screen
            // is replaced by the parent.
            submitting = false;
            if (Boolean.TRUE.equals(ok)) {
                statusMsg = tr("iv.ui.legal_re_acceptance.status.saved");
                // Return to the parent screen on the main thread.
                Minecraft.getInstance().execute(() ->
                        Minecraft.getInstance().setScreen(parent));
            } else {
                statusMsg = tr("iv.ui.legal_re_acceptance.status.save_failed");
                refreshAcceptAllButton();
            }
        });
    }

    private void onLogout() {
        // Log out (errors ignored), then close the screen.
        try { WixGroupsApiService.logout(); } catch (Throwable ignored) {}
        // The screen closes even when logout throws.
        Minecraft.getInstance().setScreen(null);
    }

    // ---- Layout primitives (computed once per frame) ----------------

    private int contentTopY() { return headerBottomY() + 4; }
    private int contentBottomY() { return this.height - 38; }

    private int headerBottomY() { return 86; }  // leaves room for banner + 2-line intro

    private int panelX() {
        int cx = this.width / 2;
        int panelW = panelW();
        return cx - panelW / 2;
    }

    private int panelW() {
        return Math.max(200, Math.min(520, this.width - 40));
    }

    /** Number of body-text lines we render per doc, scaled to the
     *  available height and the number of pending docs. */
    private int maxBodyLines() {
        // Example: with a height of 480 the view spans 90 to 442, so avail is 352. Two docs give
        // perDoc 176, and (176-50)/10 = 12 is clamped to 10 lines. Five docs give 70, which yields
        // 2 and is raised to the minimum of 4.
        int avail = contentBottomY() - contentTopY();
        // The 60px floor keeps the result positive with many docs. Math.max(1, ...) avoids a
        // division by zero when nothing is pending.
        int perDoc = Math.max(60, avail / Math.max(1, pending.size()));
        return Math.max(4, Math.min(10, (perDoc - 50) / 10));
    }

    /** Lays out all doc panels without drawing, recording the Read-Full
     *  and checkbox row positions. Returns the Y following the last doc. */
    private int layoutDocs(int virtualY) {
        int panelW = panelW();
        int maxLines = maxBodyLines();
        for (int i = 0; i < pending.size(); i++) {
            WixGroupsApiService.PendingLegalDoc p = pending.get(i);
            virtualY += 20;
            String text = bodyTextFor(p);
            List<FormattedCharSequence> wrapped = this.font.split(
                    net.minecraft.network.chat.Component.literal(text), panelW - 16);
            int linesShown = Math.min(maxLines, wrapped.size());
            virtualY += linesShown * 10;
            if (wrapped.size() > maxLines) virtualY += 10;
            virtualY += 4;
            readFullBtnY[i] = virtualY;
            virtualY += readFullBtnH + readFullBtnGap;
            checkboxRowY[i] = virtualY;
            virtualY += checkboxRowH + 8;
            virtualY += 4;
        }
        return virtualY;
    }

    /** Doc body with HTML tags stripped; falls back to a placeholder text when empty. */
    private String bodyTextFor(WixGroupsApiService.PendingLegalDoc p) {
        // Tags are removed with a plain regex, and entities are left untouched. A null or blank
        // body falls back to a placeholder, so the panel always has at least one line.
        String text = p.body() == null ? "" : p.body().replaceAll("<[^>]+>", "").trim();
        if (text.isEmpty()) text = tr("iv.ui.legal_re_acceptance.empty_body");
        return text;
    }

    // ---- Render ----

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Outer dim backdrop.
        graphics.fill(0, 0, this.width, this.height, 0xFF0B0F14);

        // Outer bordered frame
        int cx = this.width / 2;
        int outerW = Math.min(this.width - 20, Math.max(360, panelW() + 60));
        int outerX = cx - outerW / 2;
        int outerY = 10;
        int outerH = this.height - 20;
        graphics.fill(outerX + 4, outerY + 4, outerX + outerW + 4, outerY + outerH + 4, 0x60000000);
        graphics.fill(outerX, outerY, outerX + outerW, outerY + outerH, 0xFF2A2A3A);
        graphics.fill(outerX + 2, outerY + 2, outerX + outerW - 2, outerY + outerH - 2, 0xFF12161E);
        graphics.fill(outerX + 2, outerY + 2, outerX + outerW - 2, outerY + 4, 0xFFCC3333);

        // Warning banner
        int topY = outerY + 14;
        int bannerW = outerW - 20;
        int bannerX = cx - bannerW / 2;
        int bannerY = topY;
        graphics.fill(bannerX, bannerY, bannerX + bannerW, bannerY + 24, 0xFF8B0000);
        graphics.fill(bannerX, bannerY, bannerX + bannerW, bannerY + 1, 0xFFFF6666);
        graphics.fill(bannerX, bannerY + 23, bannerX + bannerW, bannerY + 24, 0xFFFF6666);
        String warning = tr("iv.ui.legal_re_acceptance.warning");
        graphics.drawCenteredString(this.font, warning, cx, bannerY + 8, 0xFFFFFFFF);

        // Title
        int titleY = bannerY + 30;
        graphics.drawCenteredString(this.font, tc("iv.ui.legal_re_acceptance.title_updated").withStyle(ChatFormatting.YELLOW), cx, titleY, 0xFFFFDD44);
        // Intro
        int introY = titleY + 10;
        String[] intro = lines("iv.ui.legal_re_acceptance.intro.line", 2);
        for (String s : intro) {
            graphics.drawCenteredString(this.font, s, cx, introY, 0xFFDDDDDD);
            introY += 11;
        }

        // ---- Content scroll area ----
        int viewTop = contentTopY();
        int viewBottom = contentBottomY();
        int viewH = Math.max(0, viewBottom - viewTop);

        // Darker panel background so the eye distinguishes the
        // scrollable region from the outer frame.
        graphics.fill(outerX + 6, viewTop - 2, outerX + outerW - 6, viewBottom + 2, 0xFF0A0E16);

        // Enable scissor rect so doc panels don't paint over the intro
        // text above or the Accept-All button below.
        graphics.enableScissor(outerX + 6, viewTop, outerX + outerW - 6, viewBottom);

        int contentStart = viewTop - scrollOff;
        // Layout runs before drawing so the hit-test arrays and totalContentHeight reflect this
        // frame's scroll offset. The heights it adds up must match drawDocPanel step for step, or
        // clicks land on the wrong row.
        int contentEnd = layoutDocs(contentStart);
        // Measured from the unscrolled top, so this is the content height alone and does not
        // depend on scrollOff.
        totalContentHeight = contentEnd - (viewTop - scrollOff);

        // Clamp scroll so the user can't scroll past the end of content.
        int maxScroll = Math.max(0, totalContentHeight - viewH);
        // The clamp happens after layout, so a window resize that shrinks the content pulls the
        // offset back on this same frame. The docs are drawn with the clamped value, while the
        // hit-test rows keep the unclamped positions until the next frame.
        if (scrollOff > maxScroll) scrollOff = maxScroll;
        if (scrollOff < 0) scrollOff = 0;

        // Draw each doc panel.
        int drawY = viewTop - scrollOff;
        for (int i = 0; i < pending.size(); i++) {
            WixGroupsApiService.PendingLegalDoc p = pending.get(i);
            drawY = drawDocPanel(graphics, p, panelX(), drawY, panelW(), mouseX, mouseY, i);
        }

        graphics.disableScissor();

        // Scroll indicator in the right margin when content overflows.
        if (totalContentHeight > viewH) {
            int sbX = panelX() + panelW() + 4;
            // The indicator is skipped when the right margin between the panel and the frame is
            // too narrow to hold it.
            if (sbX + 6 < outerX + outerW - 6) {
                int sbW = 4;
                int sbY = viewTop;
                int sbH = viewH;
                graphics.fill(sbX, sbY, sbX + sbW, sbY + sbH, 0x33FFFFFF);
                // The thumb is proportional to the visible fraction, with a minimum of 20px.
                // Example: a 200px track over 400px of content gives a 100px thumb. The long cast
                // keeps sbH*sbH from overflowing.
                int thumbH = Math.max(20, (int) ((long) sbH * sbH / Math.max(1, totalContentHeight)));
                // Maps scrollOff from 0..maxScroll onto the free track length. This branch only
                // runs when the content overflows, so maxScroll is positive here.
                int thumbY = sbY + (int) ((long) (sbH - thumbH) * scrollOff / Math.max(1, maxScroll));
                graphics.fill(sbX, thumbY, sbX + sbW, thumbY + thumbH, 0xCCAACCFF);
            }
        }

        //footer divider for the bottom buttons
        int footerY = this.height - 38;
        graphics.fill(outerX + 6, footerY - 4, outerX + outerW - 6, footerY - 3, 0xFF2A2A3A);

        // Render buttons (Accept-All + Logout) on top.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partial);
        }

        // Status line.
        if (!statusMsg.isEmpty()) {
            // The colour is chosen by matching the translated text. Only messages containing
            // "Fehler" or "failed" turn red, and every other status shows green.
            int color = statusMsg.contains("Fehler") || statusMsg.contains("failed") ? 0xFFFF6666 : 0xFF66DD66;
            graphics.drawCenteredString(this.font, statusMsg, cx, this.height - 52, color);
        }
    }

    /** Draws one doc panel inline (no Button widget — we handle the
     *  Read-Full "button" + checkbox row by mouse-coord hit-tests in
     *  mouseClicked). Returns the world-Y following this doc so the
     *  caller can stack the next panel below. */
    private int drawDocPanel(GuiGraphics g, WixGroupsApiService.PendingLegalDoc p,
                             int x, int y, int w, int mouseX, int mouseY, int docIndex) {
        // Doc-local measurements.
        int panelW = w;
        int cardTop = y;

        int maxLines = maxBodyLines();
        String text = bodyTextFor(p);
        List<FormattedCharSequence> wrapped = this.font.split(
                net.minecraft.network.chat.Component.literal(text), panelW - 16);
        int linesShown = Math.min(maxLines, wrapped.size());
        int bodyH = linesShown * 10 + (wrapped.size() > maxLines ? 10 : 0);
        int cardH = 20 + bodyH + 4 + readFullBtnH + readFullBtnGap + checkboxRowH + 8;

        // Card background
        g.fill(x - 1, cardTop - 1, x + panelW + 1, cardTop + cardH + 1, 0xFF2A2A3A);
        g.fill(x, cardTop, x + panelW, cardTop + cardH, 0xFF161B25);

        // Heading strip
        String header = docTypeLabel(p.docType());
        g.fill(x, y, x + panelW, y + 18, 0xFF1F2A3D);
        g.drawString(this.font,
                net.minecraft.network.chat.Component.literal(header).withStyle(ChatFormatting.WHITE),
                x + 6, y + 5, 0xFFFFFFFF);
        // The last-accepted suffix is added only for a positive accepted version, so a first-time
        // acceptance shows the current version alone.
        String version = "Version " + p.currentVersion()
                + (p.acceptedVersion() > 0 ? tr("iv.ui.legal_re_acceptance.last_accepted", p.acceptedVersion()) : "");
        int verW = this.font.width(version);
        // The version is dropped rather than overlapped when the panel is too narrow to fit it
        // beside the heading.
        if (verW + 12 < panelW)
            g.drawString(this.font, version, x + panelW - verW - 6, y + 5, 0xFFAACCFF, false);
        y += 20;

        // Body lines, truncated to maxLines
        int drawn = 0;
        for (FormattedCharSequence line : wrapped) {
            if (drawn >= maxLines) {
                g.drawString(this.font, tr("iv.ui.legal_re_acceptance.continue_website"), x + 8, y, 0xFFAACCFF, false);
                y += 10;
                break;
            }
            g.drawString(this.font, line, x + 8, y, 0xFFE8E8F0, false);
            y += 10;
            drawn++;
        }

        // Read-Full button — inline, drawn via fill().
        y += 4;
        int btnX = x + (panelW - readFullBtnW) / 2;
        int btnY = y;
        // Written on every draw. The value is the same for each doc because all panels share the
        // same X and width.
        readFullBtnX = btnX;
        boolean btnHover = mouseX >= btnX && mouseX < btnX + readFullBtnW
                && mouseY >= btnY && mouseY < btnY + readFullBtnH;
        g.fill(btnX, btnY, btnX + readFullBtnW, btnY + readFullBtnH,
                btnHover ? 0xFF2EA043 : 0xFF1F4D2A);
        g.fill(btnX, btnY, btnX + readFullBtnW, btnY + 1, 0xFF4ACF6E);
        g.fill(btnX, btnY + readFullBtnH - 1, btnX + readFullBtnW, btnY + readFullBtnH, 0xFF0F2A18);
        String btnLabel = tr("iv.ui.legal_re_acceptance.read_full");
        g.drawCenteredString(this.font, btnLabel, btnX + readFullBtnW / 2, btnY + 5, 0xFFFFFFFF);
        y += readFullBtnH + readFullBtnGap;

        // Checkbox row
        int rowY = y;
        boolean isAccepted = accepted.contains(p.docType());
        boolean rowHover = mouseX >= x && mouseX < x + panelW
                && mouseY >= rowY && mouseY < rowY + checkboxRowH;
        if (rowHover) g.fill(x, rowY, x + panelW, rowY + checkboxRowH, 0x22FFFFFF);

        int cbSize = 12;
        int cbX = x + 8;
        int cbY = rowY + (checkboxRowH - cbSize) / 2;
        int cbBg = isAccepted ? 0xFF2E7EC8 : 0xFF1A2030;
        g.fill(cbX - 1, cbY - 1, cbX + cbSize + 1, cbY + cbSize + 1, 0xFF445566);
        g.fill(cbX, cbY, cbX + cbSize, cbY + cbSize, cbBg);
        if (isAccepted) {
            g.drawString(this.font, "✓", cbX + 2, cbY + 2, 0xFFFFFFFF, false);
        }
        String label = tr("iv.ui.legal_re_acceptance.accept_version");
        int labelColor = rowHover ? 0xFFFFFFFF : (isAccepted ? 0xFFB0E0FF : 0xFFBBCCEE);
        g.drawString(this.font, label, cbX + cbSize + 8, rowY + (checkboxRowH - 8) / 2, labelColor, false);
        y += checkboxRowH + 8;
        y += 4;
        return y;
    }

    /** Maps a doc type to its translated label; unknown types are shown as-is. */
    private String docTypeLabel(String dt) {
        // A null type is mapped to the empty string so the switch does not throw. Unknown types
        // are shown as raw text.
        if (dt == null) dt = "";
        switch (dt) {
            case "privacy":   return tr("iv.ui.legal_re_acceptance.doc.privacy");
            case "terms":     return tr("iv.ui.legal_re_acceptance.doc.terms");
            case "cookies":   return tr("iv.ui.legal_re_acceptance.doc.cookies");
            // Both spellings map to the same label.
            case "impressum":
            case "imprint":   return tr("iv.ui.legal_re_acceptance.doc.imprint");
            default:          return dt;
        }
    }

    // ---- Input ----

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int viewTop = contentTopY();
        int viewBottom = contentBottomY();
        // Only clicks inside the scroll viewport are tested, so rows scrolled out of view, which
        // are clipped but still have positions, cannot be toggled.
        if (mouseY >= viewTop && mouseY < viewBottom) {
            int px = panelX();
            int pw = panelW();
            // The Read-Full buttons are tested first, although their rows never overlap the
            // checkbox rows.
            for (int i = 0; i < pending.size() && i < readFullBtnY.length; i++) {
                int btnY = readFullBtnY[i];
                if (mouseX >= readFullBtnX && mouseX < readFullBtnX + readFullBtnW
                        && mouseY >= btnY && mouseY < btnY + readFullBtnH) {
                    WixGroupsApiService.PendingLegalDoc p = pending.get(i);
                    LegalTextScreen.open(this, p.docType());
                    return true;
                }
            }
            for (int i = 0; i < pending.size() && i < checkboxRowY.length; i++) {
                int rowY = checkboxRowY[i];
                if (mouseX >= px && mouseX < px + pw
                        && mouseY >= rowY && mouseY < rowY + checkboxRowH) {
                    WixGroupsApiService.PendingLegalDoc p = pending.get(i);
                    // Toggling is keyed by doc type, not by index, so docs that share a type
                    // toggle together.
                    if (accepted.contains(p.docType())) accepted.remove(p.docType());
                    else accepted.add(p.docType());
                    refreshAcceptAllButton();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Uses the height from the last render, so scrolling before the first frame is clamped to
        // 0. Each wheel notch moves 16px.
        int viewH = contentBottomY() - contentTopY();
        int maxScroll = Math.max(0, totalContentHeight - viewH);
        scrollOff = Math.max(0, Math.min(maxScroll, scrollOff - (int) (scrollY * 16)));
        return true;
    }

    // ESC does not close this screen.
    @Override
    public boolean shouldCloseOnEsc() { return false; }

    @Override
    public void onClose() {
        // Intentionally empty: the screen is only left via accept or logout.
    }
}
