/*
 * Draws a title-screen panel for a daily quest fetched from a backend, showing a header, a title
 * or status line, an optional detail line and, when large enough, three buttons. Each frame,
 * renderWidget calls refreshIfNeeded, which either refetches at most every five minutes or, while
 * a quest is being prepared, polls on a separate shorter timer. The primary button requests a
 * quest, claims a finished quest's reward or forces a refresh, and the other two open dialog and
 * history screens. Asynchronous results replace info and enter or leave the pending state, and
 * layoutButtons recomputes the button rectangles before both drawing and hit-testing.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.GameplayNetworkGate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class TitleScreenDailyQuestWidget extends AbstractWidget {
    /**
     * Minimum gap between non-forced refreshes, 300000 ms.
     */
    private static final long REFRESH_MS = 5L * 60L * 1000L;
    /**
     * Default spacing between polls while a quest is pending, also used when the backend gives no
     * retry delay.
     */
    private static final long PENDING_POLL_MS = 10L * 1000L;
    /**
     * Lock window for the pending state. startPendingQuest moves pendingUntilMs at least this far
     * ahead, so the widget keeps polling until a result carries a quest, is not pending, or the
     * window ends.
     */
    private static final long PENDING_LOCK_MS = 26L * 60L * 60L * 1000L;

    /**
     * Chooses which texts titleLine and detailLine show for a quest.
     */
    private enum ViewMode { SUMMARY, DIALOG, HISTORY }

    /**
     * Start time of the last refresh fetch; resetting it to 0 lets the next non-forced refresh
     * through the throttle.
     */
    private long lastFetchMs;
    /**
     * loading guards one in-flight refresh, actionBusy a request or claim, and pendingPolling one
     * in-flight pending poll.
     */
    private boolean loading;
    private boolean actionBusy;
    private boolean pendingPolling;
    private long pendingUntilMs;
    private long nextPendingPollMs;
    private ViewMode viewMode = ViewMode.SUMMARY;
    private String statusMessage = "";
    /**
     * statusMessage overrides the summary title only until this time.
     */
    private long statusUntilMs;
    private WixGroupsApiService.TitleQuestInfo info = WixGroupsApiService.TitleQuestInfo.empty("Lade Daily Quest");

    /**
     * Button rectangles written by layoutButtons and read by drawing and click hit-tests.
     */
    private int primaryX;
    private int primaryY;
    private int primaryW;
    private int primaryH;

    private int dialogX;
    private int dialogY;
    private int dialogW;
    private int dialogH;

    private int historyX;
    private int historyY;
    private int historyW;
    private int historyH;

    public TitleScreenDailyQuestWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("iv.ui.title_screen_daily_quest_widget.taegliche_quest"));
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Non-forced, so it is throttled by the refresh timer, the network gate or the pending
        // poll timer.
        refreshIfNeeded(false);
        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int bg = isHoveredOrFocused() ? 0xD8203048 : 0xC8151D2E;
        int border = info.hasQuest() ? 0xFF5FB3FF : 0xFF5B6615;
        g.fill(x, y, x + width, y + height, bg);
        g.fill(x, y, x + width, y + 1, border);
        g.fill(x, y + height - 1, x + width, y + height, 0x802A3344);
        g.fill(x, y, x + 1, y + height, border);
        g.fill(x + width - 1, y, x + width, y + height, 0x802A3344);

        // Sizes map to three scale sets; for example a 100x60 widget is compact but not tiny,
        // giving header 0.66 and main 0.76.
        boolean compact = compactUi();
        boolean tiny = tinyUi();
        int padX = sidePad();
        int innerW = Math.max(0, width - padX * 2);
        float headerScale = tiny ? 0.55f : compact ? 0.66f : 1.00f;
        float mainScale = tiny ? 0.62f : compact ? 0.76f : 1.00f;
        float detailScale = tiny ? 0.55f : compact ? 0.64f : 1.00f;
        int headerY = y + (tiny ? 2 : compact ? 3 : 4);
        String header = info.hasCurrent() ? "Aktive Daily Quest" : "Taegliche Quest";
        drawScaledFit(g, font, header, x + padX, headerY, innerW, headerScale, 0xFFBFDFFF);

        String line = (loading || actionBusy || pendingPolling)
                ? (isPreparingQuest() ? "Warte auf Quest..." : "Synchronisiere...")
                : titleLine();
        // Lines stack by their scaled heights; with a 9 px font and header scale 0.66, ceil(5.94)
        // = 6 plus a 2 px gap.
        int lineY = headerY + scaledLineHeight(font, headerScale) + (tiny ? 1 : compact ? 2 : 3);
        drawScaledFit(g, font, line, x + padX, lineY, innerW, mainScale, 0xFFFFFFFF);

        boolean buttons = hasButtons();
        if (buttons) {
            layoutButtons();
        }
        int detailY = lineY + scaledLineHeight(font, mainScale) + (tiny ? 1 : compact ? 2 : 3);
        // With buttons, the detail line must end above the button row, otherwise above the bottom
        // border.
        int detailBottomLimit = buttons ? primaryY - 1 : y + height - 2;
        // The detail line is skipped in short widgets even if the space check passes.
        if (detailY + scaledLineHeight(font, detailScale) <= detailBottomLimit && height >= (tiny ? 26 : compact ? 31 : 42)) {
            drawScaledFit(g, font, detailLine(), x + padX, detailY, innerW, detailScale, 0xFFC6D0DA);
        }

        if (buttons) {
            drawButton(g, font, compactPrimaryLabel(), primaryX, primaryY, primaryW, primaryH, isInside(mouseX, mouseY, primaryX, primaryY, primaryW, primaryH), 0xFF4FA3FF);
            drawButton(g, font, compact ? "Info" : "Dialog", dialogX, dialogY, dialogW, dialogH, isInside(mouseX, mouseY, dialogX, dialogY, dialogW, dialogH) || viewMode == ViewMode.DIALOG, 0xFF8EDB9A);
            drawButton(g, font, compact ? "Hist" : "History", historyX, historyY, historyW, historyH, isInside(mouseX, mouseY, historyX, historyY, historyW, historyH) || viewMode == ViewMode.HISTORY, 0xFFFFD36A);
        }
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        // Clicks are ignored while a request or claim is running.
        if (actionBusy) return;
        // Without buttons, the whole widget acts as a forced refresh target.
        if (!hasButtons()) {
            refreshIfNeeded(true);
            return;
        }
        // Rectangles are recomputed here so hit-tests match the current size, not only the last
        // drawn frame.
        layoutButtons();
        if (isInside(mouseX, mouseY, dialogX, dialogY, dialogW, dialogH)) {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new TitleScreenDailyQuestDialogScreen(mc.screen, info));
            return;
        }
        if (isInside(mouseX, mouseY, historyX, historyY, historyW, historyH)) {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(new TitleScreenQuestHistoryScreen(mc.screen, info.historyEntries()));
            return;
        }
        if (isInside(mouseX, mouseY, primaryX, primaryY, primaryW, primaryH)) {
            runPrimaryAction();
            return;
        }
        // A click on the panel outside every button forces a refresh.
        refreshIfNeeded(true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }

    /**
     * Checks run in priority order: backend not ready, preparing, no quest, view mode, then an
     * unexpired status message, then the title.
     */
    private String titleLine() {
        if (info == null || !info.ok()) return "Backend noch nicht bereit";
        if (isPreparingQuest()) return "Warte auf Quest...";
        if (!info.hasQuest()) return info.error().isBlank() ? "Keine Daily Quest online" : info.error();
        if (viewMode == ViewMode.DIALOG) {
            String npc = info.npcLine().isBlank() ? info.description() : info.npcLine();
            return npc.isBlank() ? "Keine Beschreibung hinterlegt" : npc;
        }
        if (viewMode == ViewMode.HISTORY) return info.history().isBlank() ? "Noch keine Daily-History" : info.history();
        // The status message only shows in summary view and only until statusUntilMs.
        if (!statusMessage.isBlank() && System.currentTimeMillis() < statusUntilMs) return statusMessage;
        return info.title().isBlank() ? "Quest ohne Titel" : info.title();
    }

    private String detailLine() {
        if (isPreparingQuest()) return "Warte auf Quest - Backend arbeitet";
        if (info == null || !info.hasQuest()) return "Realzeit, weltuebergreifend";
        if (viewMode == ViewMode.DIALOG) return info.description().isBlank() ? "Klicke Abholen fuer die heutige Quest" : info.description();
        if (viewMode == ViewMode.HISTORY) return info.hasCurrent() ? "Aktuelle Quest ist im globalen Spielerprofil" : "Weltuebergreifend, taeglich";
        // Builds "reward | status | time"; for example rewardV 50, a blank status and 90 minutes
        // left give "50 V | bereit | 1h 30m".
        String reward = info.rewardV() > 0 ? info.rewardV() + " V" : "Reward offen";
        String time = remaining(info.expiresAt());
        String status = info.completed() ? "fertig" : (info.status().isBlank() ? "bereit" : info.status());
        return reward + " | " + status + (time.isBlank() ? "" : " | " + time);
    }

    private String primaryLabel() {
        if (actionBusy) return "...";
        if (isPreparingQuest()) return "Warten";
        if (info != null && info.hasCurrent() && info.completed()) return "Reward";
        if (info != null && info.hasCurrent()) return "Status";
        return "Abholen";
    }

    /**
     * Maps each full label to a shorter one in compact layouts; unknown labels such as "..." pass
     * through.
     */
    private String compactPrimaryLabel() {
        if (!compactUi()) return primaryLabel();
        String label = primaryLabel();
        if ("Abholen".equals(label)) return "Hol";
        if ("Warten".equals(label)) return "...";
        if ("Reward".equals(label)) return "V";
        if ("Status".equals(label)) return "Stat";
        return label;
    }

    /**
     * Three cases: while preparing it forces a poll, with a finished current quest it claims the
     * reward, with an active quest it refreshes, and otherwise it requests a new quest.
     */
    private void runPrimaryAction() {
        if (isPreparingQuest()) {
            statusMessage = "Warte auf Quest...";
            // Keeps the waiting message for the whole pending window.
            statusUntilMs = pendingUntilMs;
            // force skips the poll timer but not the in-flight or busy guards.
            pollPendingQuest(true);
            return;
        }

        if (info != null && info.hasCurrent()) {
            if (info.completed()) {
                actionBusy = true;
                statusMessage = "Reward wird geprueft...";
                statusUntilMs = System.currentTimeMillis() + 4000L;
                WixGroupsApiService.claimTitleDailyQuest(info.questId(), this::handleActionResult);
                return;
            }
            statusMessage = "Quest aktiv";
            statusUntilMs = System.currentTimeMillis() + 2500L;
            refreshIfNeeded(true);
            return;
        }
        actionBusy = true;
        statusMessage = "Quest wird geholt...";
        statusUntilMs = System.currentTimeMillis() + 4000L;
        WixGroupsApiService.requestTitleDailyQuest(this::handleActionResult);
    }

    /**
     * Shared callback for request and claim. It clears the busy flag, adopts any returned info and
     * either ends or starts the pending state.
     */
    private void handleActionResult(WixGroupsApiService.TitleQuestActionResult result) {
        actionBusy = false;
        if (result == null) {
            statusMessage = "Keine Antwort";
        } else {
            statusMessage = result.ok() ? result.message() : result.message();
            if (result.info() != null) info = result.info();
            if (result.info() != null && result.info().hasQuest()) {
                clearPendingQuest();
            } else if (result.info() != null && result.info().pending()) {
                startPendingQuest(result.info().retryAfterMs(), result.message());
            }
        }
        // If pending began, statusUntilMs already equals pendingUntilMs; otherwise the message
        // shows for 5 s.
        if (!isPreparingQuest()) {
            statusUntilMs = System.currentTimeMillis() + 5000L;
        }
        // Clearing lastFetchMs and forcing a refresh reloads the quest right away, or polls
        // instead if still preparing.
        lastFetchMs = 0L;
        refreshIfNeeded(true);
    }

    /**
     * Preparing means pending by the lock timer or by the info flag, but never once info holds a
     * quest.
     */
    private boolean isPreparingQuest() {
        boolean pending = pendingUntilMs > System.currentTimeMillis() || (info != null && info.pending());
        return pending && (info == null || !info.hasQuest());
    }

    private void startPendingQuest(long retryAfterMs, String message) {
        long now = System.currentTimeMillis();
        // The delay is clamped to 3–15 s; 0 becomes 10000, 60000 becomes 15000 and 1000 becomes
        // 3000.
        long retry = retryAfterMs > 0L ? retryAfterMs : PENDING_POLL_MS;
        retry = Math.max(3000L, Math.min(15000L, retry));
        // Math.max keeps a later call from shortening an existing lock.
        pendingUntilMs = Math.max(pendingUntilMs, now + PENDING_LOCK_MS);
        nextPendingPollMs = now + retry;
        statusMessage = message == null || message.isBlank() ? "Warte auf Quest..." : message;
        statusUntilMs = pendingUntilMs;
    }

    private void clearPendingQuest() {
        pendingUntilMs = 0L;
        nextPendingPollMs = 0L;
        pendingPolling = false;
    }

    /**
     * Guards run in order: only while preparing, never beside another poll or action, and only
     * after nextPendingPollMs unless forced.
     */
    private void pollPendingQuest(boolean force) {
        long now = System.currentTimeMillis();
        if (!isPreparingQuest()) return;
        if (pendingPolling || actionBusy) return;
        if (!force && now < nextPendingPollMs) return;

        pendingPolling = true;
        // The next poll is scheduled before the fetch, so a failed response waits a full interval
        // instead of polling again at once.
        nextPendingPollMs = now + PENDING_POLL_MS;
        WixGroupsApiService.fetchTitleDailyQuest(result -> {
            pendingPolling = false;
            if (result == null) {
                statusMessage = "Warte auf Quest...";
                statusUntilMs = pendingUntilMs;
                return;
            }
            // A null or failed result keeps the old info and pending state, so polling continues.
            if (!result.ok()) {
                statusMessage = "Warte auf Quest...";
                statusUntilMs = pendingUntilMs;
                return;
            }

            info = result;
            if (result.hasQuest()) {
                clearPendingQuest();
                statusMessage = "Quest bereit";
                statusUntilMs = System.currentTimeMillis() + 5000L;
                // Resets the throttle so the next frame does a normal refresh.
                lastFetchMs = 0L;
            } else if (result.pending()) {
                startPendingQuest(result.retryAfterMs(), firstNonBlank(result.error(), "Warte auf Quest..."));
            } else {
                clearPendingQuest();
                statusMessage = result.error().isBlank() ? "Noch keine Quest verfuegbar" : result.error();
                statusUntilMs = System.currentTimeMillis() + 5000L;
                lastFetchMs = 0L;
            }
        });
    }

    /**
     * Formats time left; 90 minutes gives "1h 30m", 50 hours give "2d", 30 seconds round up to
     * "1m", and expired or zero gives an empty string.
     */
    private String remaining(long expiresAtMs) {
        long left = expiresAtMs - System.currentTimeMillis();
        if (left <= 0L) return "";
        long minutes = left / 60000L;
        long hours = minutes / 60L;
        long mins = minutes % 60L;
        if (hours >= 24L) return (hours / 24L) + "d";
        if (hours > 0L) return hours + "h " + mins + "m";
        return Math.max(1L, mins) + "m";
    }

    /**
     * Pending state takes precedence: while preparing, only the poll path runs and no normal fetch
     * starts.
     */
    private void refreshIfNeeded(boolean force) {
        long now = System.currentTimeMillis();
        if (isPreparingQuest()) {
            pollPendingQuest(force);
            return;
        }
        if (loading) return;
        // A forced refresh skips the network gate and the five-minute throttle, but never starts a
        // second fetch while one is loading.
        if (!force && !GameplayNetworkGate.allowNetworkRequest()) return;
        if (!force && now - lastFetchMs < REFRESH_MS) return;
        loading = true;
        // Stamped at start, so the throttle counts from the request and not from its answer.
        lastFetchMs = now;
        WixGroupsApiService.fetchTitleDailyQuest(result -> {
            // A null result becomes an empty placeholder carrying an error text, so info is not
            // left null.
            info = result == null ? WixGroupsApiService.TitleQuestInfo.empty("Keine Antwort") : result;
            if (info.pending() && !info.hasQuest()) {
                startPendingQuest(info.retryAfterMs(), info.error());
            }
            loading = false;
        });
    }

    /**
     * Lays out three buttons in a row along the bottom. The first two share a third of the usable
     * width, and history takes what remains up to the right padding. For example, width 160 and
     * height 50 give padX 7, gap 4, usable 138, bw 46, and history starts at x+107 with width 46.
     */
    private void layoutButtons() {
        boolean compact = compactUi();
        boolean tiny = tinyUi();
        int gap = width >= 150 ? 4 : 2;
        // Button height is fixed at 8 or 9 in small layouts, else font height plus 3, at least 10.
        int buttonH = tiny ? 8 : compact ? 9 : Math.max(10, Minecraft.getInstance().font.lineHeight + 3);
        int by = getY() + height - buttonH - (compact ? 2 : 3);
        int padX = sidePad();
        int usable = Math.max(0, width - padX * 2 - gap * 2);
        int bw = Math.max(tiny ? 16 : 20, usable / 3);
        primaryX = getX() + padX;
        primaryY = by;
        primaryW = bw;
        primaryH = buttonH;
        dialogX = primaryX + bw + gap;
        dialogY = by;
        dialogW = bw;
        dialogH = buttonH;
        historyX = dialogX + bw + gap;
        historyY = by;
        historyW = Math.max(tiny ? 16 : 20, (getX() + width - padX) - historyX);
        historyH = buttonH;
    }

    /**
     * Draws a filled button with an accent top edge and a dark bottom edge, then its label scaled,
     * truncated and centred.
     */
    private void drawButton(GuiGraphics g, Font font, String label, int x, int y, int w, int h, boolean hot, int accent) {
        int bg = hot ? 0xE0314058 : 0xCC1B2638;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, accent);
        g.fill(x, y + h - 1, x + w, y + h, 0xAA000000);
        int textW = Math.max(0, w - 4);
        float f = (float) textW / Math.max(1f, font.width(label));
        // Scale is the smaller of width fit and height fit, capped at 1; for example textW 42,
        // label width 40 and h 10 with a 9 px font give min(1.05, 0.89) = 0.89.
        float scale = Math.min(1.0f, Math.min(f, Math.max(0.45f, (float)(h - 2) / Math.max(1f, font.lineHeight))));
        // A floor keeps labels readable; text that still overflows is truncated below.
        scale = Math.max(tinyUi() ? 0.48f : 0.55f, scale);
        // The width limit is divided by scale because the text is measured unscaled but drawn
        // scaled.
        String s = fit(font, label, Math.max(1, (int) Math.floor(textW / scale)));
        int scaledW = Math.round(font.width(s) * scale);
        int scaledH = Math.round(font.lineHeight * scale);
        int tx = x + Math.max(2, (w - scaledW) / 2);
        int ty = y + Math.max(1, (h - scaledH) / 2);
        drawScaledRaw(g, font, s, tx, ty, scale, 0xFFFFFFFF);
    }

    /**
     * Half-open bounds, and zero-size rectangles never match.
     */
    private boolean isInside(double mx, double my, int x, int y, int w, int h) {
        return w > 0 && h > 0 && mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Removes one character at a time until text plus "..." fits, and returns an empty string when
     * even "..." does not fit.
     */
    private String fit(Font font, String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (maxWidth <= 0) return "";
        if (font.width(s) <= maxWidth) return s;
        String suffix = "...";
        if (font.width(suffix) > maxWidth) return "";
        while (!s.isEmpty() && font.width(s + suffix) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + suffix;
    }

    /**
     * Below 30 px high or 58 px wide, the widget shows text only.
     */
    private boolean hasButtons() {
        return height >= 30 && width >= 58;
    }

    /**
     * Tiny thresholds lie inside the compact ones, so every tiny layout is also compact.
     */
    private boolean compactUi() {
        return height <= 44 || width <= 110;
    }

    private boolean tinyUi() {
        return height <= 34 || width <= 82;
    }

    private int sidePad() {
        return tinyUi() ? 4 : compactUi() ? 5 : 7;
    }

    /**
     * Never returns less than 5 px, so small scales still advance the next line.
     */
    private int scaledLineHeight(Font font, float scale) {
        return Math.max(5, (int) Math.ceil(font.lineHeight * scale));
    }

    /**
     * Truncates against maxW/scale, the unscaled width that fills maxW once scaled.
     */
    private void drawScaledFit(GuiGraphics g, Font font, String text, int x, int y, int maxW, float scale, int color) {
        if (maxW <= 0 || scale <= 0f) return;
        String s = fit(font, text, Math.max(1, (int) Math.floor(maxW / scale)));
        drawScaledRaw(g, font, s, x, y, scale, color);
    }

    /**
     * Push and pop keep the translate and scale from affecting later drawing.
     */
    private void drawScaledRaw(GuiGraphics g, Font font, String text, int x, int y, float scale, int color) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1.0f);
        g.drawString(font, text == null ? "" : text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Returns the first non-null, non-blank value, or an empty string when there is none.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.isBlank()) return v;
        }
        return "";
    }
}
