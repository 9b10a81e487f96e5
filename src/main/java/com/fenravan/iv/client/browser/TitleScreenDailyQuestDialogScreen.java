/*
 * Shows a scrollable Minecraft dialog for a daily quest fetched from a backend service, with
 * buttons for the context action, a refresh and a return to the parent screen. The loading and
 * actionBusy flags are set before each service call and cleared in its callback, after which
 * rebuildButtons recreates the widgets so their labels and active states match the new state. When
 * the backend reports a quest as pending, a wait window and a poll deadline are recorded, and
 * render calls pollPendingQuest on every frame so the backend is fetched again until a quest
 * appears or the answer stops being pending. Short status messages carry an expiry time and are
 * drawn as their own section.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.ui.VrrwButton;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

public final class TitleScreenDailyQuestDialogScreen extends Screen {
    /**
     * Gap between pending polls, and the default when the server gives no retry delay;
     * startPendingQuest clamps server delays into 3 to 15 seconds.
     */
    private static final long PENDING_POLL_MS = 10_000L;
    /**
     * Twenty-six hours in milliseconds; pendingUntilMs is pushed at least this far ahead, so
     * isPreparingQuest stays true during a long wait even if a later snapshot drops its pending
     * flag.
     */
    private static final long PENDING_LOCK_MS = 26L * 60L * 60L * 1000L;

    private final Screen parent;

    /**
     * Latest quest snapshot, replaced by the fetch and action callbacks.
     */
    private WixGroupsApiService.TitleQuestInfo info;
    private boolean loading;
    private boolean actionBusy;
    /**
     * True while a poll fetch is outstanding, so pollPendingQuest never starts a second one.
     */
    private boolean pendingPolling;
    private long pendingUntilMs;
    private long nextPendingPollMs;
    /**
     * Shown only until statusUntilMs passes; see visibleStatus.
     */
    private String statusMessage = "";
    private long statusUntilMs;
    /**
     * Scroll offset of the section area; maxScrollPx is recomputed on each render from the height
     * that was drawn.
     */
    private int scrollPx;
    private int maxScrollPx;

    public TitleScreenDailyQuestDialogScreen(
            Screen parent,
            WixGroupsApiService.TitleQuestInfo info) {
        super(Component.translatable("iv.ui.title_screen_daily_quest_dialog.taegliche_quest"));
        this.parent = parent;
        // A null snapshot becomes a placeholder, so the rest of the class can call its accessors.
        this.info = info == null
                ? WixGroupsApiService.TitleQuestInfo.empty("Lade Daily Quest")
                : info;
    }

    @Override
    protected void init() {
        // init runs whenever the screen is sized, so the button layout is recomputed from the
        // current width and height.
        rebuildButtons();
        // A non-ok snapshot triggers a fetch; an ok snapshot that is pending but has no quest
        // starts the wait using the server's retry delay.
        if (info == null || !info.ok()) {
            refreshQuest();
        } else if (info.pending() && !info.hasQuest()) {
            startPendingQuest(info.retryAfterMs(), firstNonBlank(info.error(), "Warte auf Quest..."));
        }
    }

    private void rebuildButtons() {
        // Widgets are cleared first so repeated rebuilds do not stack duplicate buttons.
        clearWidgets();
        int margin = Math.max(12, Math.min(this.width / 18, 28));
        int panelW = Math.min(620, Math.max(180, this.width - margin * 2));
        int panelX = (this.width - panelW) / 2;
        int buttonH = this.height <= 250 ? 18 : 20;
        int buttonY = this.height - buttonH - Math.max(12, this.height / 24);
        int gap = this.width <= 360 ? 4 : 8;
        // Example at width 400: margin is 22, panelW 356, panelX 22, gap 8, buttonW min(120, 308 /
        // 3) = 102, totalW 322, so the row starts at x 39.
        int buttonW = Math.min(120, (panelW - 32 - gap * 2) / 3);
        int totalW = buttonW * 3 + gap * 2;
        int x = panelX + (panelW - totalW) / 2;

        Button primary = new VrrwButton(x, buttonY, buttonW, buttonH,
                Component.literal(primaryLabel()), b -> runPrimaryAction(), 0xFF6FE7FF);
        // Disabled while any request runs; runPrimaryAction checks the same flags again.
        primary.active = !actionBusy && !loading;
        this.addRenderableWidget(primary);

        Button refresh = new VrrwButton(x + buttonW + gap, buttonY, buttonW,
                buttonH, Component.literal(loading ? "..." : "Aktualisieren"),
                b -> refreshQuest(), 0xFF6FE7FF);
        refresh.active = !loading && !actionBusy;
        this.addRenderableWidget(refresh);

        this.addRenderableWidget(new VrrwButton(x + (buttonW + gap) * 2, buttonY, buttonW,
                buttonH, Component.translatable("iv.ui.title_screen_daily_quest_dialog.zurueck"), b -> onClose(),
                0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Polling is driven by rendering, so it only happens while this screen is drawn; without
        // force, nextPendingPollMs limits the rate.
        pollPendingQuest(false);
        drawSharpBackground(g);

        int margin = Math.max(12, Math.min(this.width / 18, 30));
        int panelW = Math.min(620, Math.max(180, this.width - margin * 2));
        int panelX = (this.width - panelW) / 2;
        int buttonArea = this.height <= 250 ? 42 : 52;
        // Example at 400 by 300: margin 22, buttonArea 52, panelH max(150, 300 - 44 - 52) = 204,
        // panelY (300 - 204 - 52) / 2 = 22.
        int panelH = Math.min(430, Math.max(150, this.height - margin * 2 - buttonArea));
        int panelY = Math.max(10, (this.height - panelH - buttonArea) / 2);
        int panelBottom = panelY + panelH;

        // Draws a 4 px offset shadow, then the panel body, a 3 px accent strip at the top and an
        // outline.
        g.fill(panelX + 4, panelY + 4, panelX + panelW + 4, panelBottom + 4, 0x66000000);
        g.fill(panelX, panelY, panelX + panelW, panelBottom, 0xE0121826);
        g.fill(panelX, panelY, panelX + panelW, panelY + 3, 0xFF58B0FF);
        g.renderOutline(panelX, panelY, panelW, panelH, 0xFF263A55);

        int contentX = panelX + (panelW < 360 ? 12 : 18);
        int contentW = panelW - (contentX - panelX) * 2;
        int y = panelY + 12;
        g.drawCenteredString(this.font, this.title, panelX + panelW / 2, y, 0xFFFFD36A);
        y += 17;

        WixGroupsApiService.TitleQuestInfo q = info == null
                ? WixGroupsApiService.TitleQuestInfo.empty("Keine Antwort")
                : info;
        String questTitle = q.hasQuest() ? firstNonBlank(q.title(), "Quest ohne Titel")
                : firstNonBlank(q.error(), "Keine Daily Quest online");
        g.drawString(this.font, fit(questTitle, contentW), contentX, y, 0xFFFFFFFF, false);
        y += 13;

        String meta = metaLine(q);
        g.drawString(this.font, fit(meta, contentW), contentX, y, q.hasQuest() ? 0xFF9ED8FF : 0xFFFFAA55, false);
        y += 15;

        int contentTop = y;
        int contentBottom = panelBottom - 14;
        // Sections are drawn shifted up by scrollPx and clipped by the scissor to the area between
        // the meta line and the panel bottom.
        int drawY = contentTop - scrollPx;
        g.enableScissor(contentX, contentTop, contentX + contentW, contentBottom);

        drawY = drawSection(g, "Dialog", firstNonBlank(q.npcLine(), "Kein NPC-Dialog hinterlegt"), contentX, drawY, contentW);
        drawY = drawSection(g, "Beschreibung", firstNonBlank(q.description(), "Keine Beschreibung hinterlegt"), contentX, drawY + 5, contentW);
        if (!q.craftTarget().isBlank()) {
            drawY = drawSection(g, "Crafting", q.craftTarget(), contentX, drawY + 5, contentW);
        }
        if (!q.progressSummary().isBlank()) {
            drawY = drawSection(g, "Fortschritt", q.progressSummary(), contentX, drawY + 5, contentW);
        }
        // Objectives are skipped when identical to the progress text, so the same text is not
        // shown twice.
        if (!q.objectiveSummary().isBlank() && !q.objectiveSummary().equals(q.progressSummary())) {
            drawY = drawSection(g, "Objectives", q.objectiveSummary(), contentX, drawY + 5, contentW);
        }
        drawY = drawSection(g, "Status", statusText(q), contentX, drawY + 5, contentW);
        if (!q.history().isBlank()) {
            drawY = drawSection(g, "History", q.history(), contentX, drawY + 5, contentW);
        }
        if (!visibleStatus().isBlank()) {
            drawY = drawSection(g, "Antwort", visibleStatus(), contentX, drawY + 5, contentW);
        }

        g.disableScissor();
        // drawY + scrollPx is the unscrolled bottom, so this is content height minus viewport
        // height; for example, 300 px of content in a 150 px viewport allows 150 px of scroll. The
        // clamp below handles content that has shrunk.
        maxScrollPx = Math.max(0, drawY + scrollPx - contentTop - (contentBottom - contentTop));
        scrollPx = Mth.clamp(scrollPx, 0, maxScrollPx);
        drawScrollbar(g, panelX + panelW - 8, contentTop, contentBottom);
        // Widgets are drawn last so they sit above the panel; this render never calls
        // super.render, so it draws them itself.
        renderWidgets(g, mouseX, mouseY, partialTick);
    }

    /**
     * Uses the same opaque backdrop as render, so the dialog looks the same whichever background
     * path runs.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        drawSharpBackground(g);
    }

    private void drawSharpBackground(GuiGraphics g) {
        g.fill(0, 0, this.width, this.height, 0xFF02060B);
        g.fill(0, 0, this.width, this.height / 2, 0xAA071223);
        g.fill(0, this.height / 2, this.width, this.height, 0xCC020509);
        // At least five 1 px lines spread evenly down the screen; a height of 380 gives 10 lines,
        // 38 px apart.
        int bandCount = Math.max(5, this.height / 38);
        for (int i = 0; i < bandCount; i++) {
            int y0 = (i * this.height) / bandCount;
            int y1 = Math.min(this.height, y0 + 1);
            g.fill(0, y0, this.width, y1, 0x55345C86);
        }
    }

    private void renderWidgets(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : this.renderables) {
            renderable.render(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws a heading and the word-wrapped text and returns the y below the section; callers add 5
     * px before the next one. Text that splits into no lines is shown as a dash, with a 14 px
     * advance.
     */
    private int drawSection(GuiGraphics g, String heading, String text, int x, int y, int width) {
        g.drawString(this.font, heading, x, y, 0xFFFFD36A, false);
        y += 12;
        List<FormattedCharSequence> lines = this.font.split(Component.literal(text == null ? "" : text), width);
        if (lines.isEmpty()) {
            g.drawString(this.font, "-", x, y, 0xFFC9D4E4, false);
            return y + 14;
        }
        for (FormattedCharSequence line : lines) {
            g.drawString(this.font, line, x, y, 0xFFE8EEF6, false);
            y += this.font.lineHeight + 2;
        }
        return y + 3;
    }

    private void drawScrollbar(GuiGraphics g, int x, int top, int bottom) {
        if (maxScrollPx <= 0 || bottom <= top) {
            return;
        }
        int h = bottom - top;
        // Handle length is the viewport share of the whole content, at least 18 px; with h 150 and
        // maxScrollPx 150 the handle is 22500 / 300 = 75 px, and it moves over the remaining 75 px
        // as scrollPx goes from 0 to 150.
        int handleH = Math.max(18, h * h / Math.max(h, h + maxScrollPx));
        int handleY = top + (h - handleH) * scrollPx / Math.max(1, maxScrollPx);
        g.fill(x, top, x + 3, bottom, 0x35FFFFFF);
        g.fill(x, handleY, x + 3, handleY + handleH, 0xCC8FCBFF);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScrollPx > 0) {
            // One wheel notch of 1.0 moves three text lines, and positive scrollY lowers scrollPx
            // toward the top; the event is consumed only when there is something to scroll.
            scrollPx = Mth.clamp(scrollPx - (int) (scrollY * this.font.lineHeight * 3), 0, maxScrollPx);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Label priority: a running action, a pending wait, a completed current quest, an active
     * current quest, then a claim.
     */
    private String primaryLabel() {
        if (actionBusy) {
            return "...";
        }
        if (isPreparingQuest()) {
            return "Warten";
        }
        if (info != null && info.hasCurrent() && info.completed()) {
            return "Reward";
        }
        if (info != null && info.hasCurrent()) {
            return "Status";
        }
        return "Abholen";
    }

    /**
     * Follows the same priority as primaryLabel, so the button text matches what a click does.
     */
    private void runPrimaryAction() {
        if (actionBusy || loading) {
            return;
        }
        // While waiting, a click forces an immediate poll that ignores the poll timer;
        // pollPendingQuest still refuses if a request is outstanding.
        if (isPreparingQuest()) {
            setPersistentStatus("Warte auf Quest...");
            pollPendingQuest(true);
            return;
        }
        if (info != null && info.hasCurrent()) {
            if (info.completed()) {
                // Claiming a reward needs a quest id; a blank id only shows a status and sends
                // nothing.
                if (info.questId().isBlank()) {
                    setStatus("Quest-ID fehlt");
                    return;
                }
                actionBusy = true;
                setStatus("Reward wird geprueft...");
                rebuildButtons();
                WixGroupsApiService.claimTitleDailyQuest(info.questId(), this::handleActionResult);
                return;
            }
            // An active, unfinished quest is only refreshed.
            setStatus("Quest ist aktiv");
            refreshQuest();
            return;
        }

        // With no current quest, a new one is requested; its result goes to handleActionResult.
        actionBusy = true;
        setStatus("Quest wird geholt...");
        rebuildButtons();
        WixGroupsApiService.requestTitleDailyQuest(this::handleActionResult);
    }

    private void refreshQuest() {
        // A refresh is dropped, not queued, while one is already running.
        if (loading) {
            return;
        }
        loading = true;
        rebuildButtons();
        WixGroupsApiService.fetchTitleDailyQuest(result -> {
            // A null result becomes a placeholder, so info never becomes null here.
            info = result == null ? WixGroupsApiService.TitleQuestInfo.empty("Keine Antwort") : result;
            if (info.pending() && !info.hasQuest()) {
                startPendingQuest(info.retryAfterMs(), info.error());
            }
            // loading is cleared after any pending wait starts, so the rebuild sees both changes
            // together.
            loading = false;
            rebuildButtons();
        });
    }

    private void handleActionResult(WixGroupsApiService.TitleQuestActionResult result) {
        // actionBusy is cleared on every outcome, including a null result, so the buttons are
        // enabled again.
        actionBusy = false;
        if (result == null) {
            setStatus("Keine Antwort");
        } else {
            setStatus(firstNonBlank(result.message(), result.ok() ? "OK" : "Fehler"));
            if (result.info() != null) {
                info = result.info();
            }
            // A result with a quest ends any wait; a pending one starts or extends it.
            if (result.info() != null && result.info().hasQuest()) {
                clearPendingQuest();
            } else if (result.info() != null && result.info().pending()) {
                startPendingQuest(result.info().retryAfterMs(), result.message());
            }
        }
        rebuildButtons();
        // While waiting, the poller does the fetching, so no extra refresh is started.
        if (!isPreparingQuest()) {
            refreshQuest();
        }
    }

    private void setStatus(String message) {
        statusMessage = message == null ? "" : message;
        // Ordinary statuses stay visible for five seconds.
        statusUntilMs = System.currentTimeMillis() + 5000L;
    }

    private void setPersistentStatus(String message) {
        statusMessage = message == null ? "" : message;
        // Keeps the message at least until the wait window ends and never shortens an earlier
        // deadline; startPendingQuest therefore sets pendingUntilMs before calling this.
        statusUntilMs = Math.max(statusUntilMs, pendingUntilMs);
    }

    private boolean isPreparingQuest() {
        boolean pending = pendingUntilMs > System.currentTimeMillis()
                || (info != null && info.pending());
        // Having a quest overrides both the pending flag and the wait window.
        return pending && (info == null || !info.hasQuest());
    }

    private void startPendingQuest(long retryAfterMs, String message) {
        long now = System.currentTimeMillis();
        // Examples: a delay of 0 becomes 10000 ms, 60000 is cut to 15000, 1000 is raised to 3000.
        long retry = retryAfterMs > 0L ? retryAfterMs : PENDING_POLL_MS;
        retry = Math.max(3_000L, Math.min(15_000L, retry));
        // Math.max keeps a later window that is already set.
        pendingUntilMs = Math.max(pendingUntilMs, now + PENDING_LOCK_MS);
        nextPendingPollMs = now + retry;
        setPersistentStatus(firstNonBlank(message, "Warte auf Quest..."));
    }

    private void clearPendingQuest() {
        pendingUntilMs = 0L;
        nextPendingPollMs = 0L;
        // Resetting pendingPolling as well means no stale flag can block the next poll.
        pendingPolling = false;
    }

    private void pollPendingQuest(boolean force) {
        long now = System.currentTimeMillis();
        // Checks in order: not waiting, any request outstanding, then the timer unless forced.
        if (!isPreparingQuest()) {
            return;
        }
        if (pendingPolling || actionBusy || loading) {
            return;
        }
        if (!force && now < nextPendingPollMs) {
            return;
        }

        pendingPolling = true;
        // The next deadline is set before the call, so a failed or null poll is retried after 10
        // s; a pending answer resets it through startPendingQuest.
        nextPendingPollMs = now + PENDING_POLL_MS;
        WixGroupsApiService.fetchTitleDailyQuest(result -> {
            pendingPolling = false;
            // A failed or null answer keeps info unchanged and keeps waiting.
            if (result != null && result.ok()) {
                info = result;
                if (result.hasQuest()) {
                    clearPendingQuest();
                    setStatus("Quest bereit");
                } else if (result.pending()) {
                    startPendingQuest(result.retryAfterMs(), firstNonBlank(result.error(), "Warte auf Quest..."));
                } else {
                    clearPendingQuest();
                    setStatus(firstNonBlank(result.error(), "Noch keine Quest verfuegbar"));
                }
                rebuildButtons();
                return;
            }
            setPersistentStatus("Warte auf Quest...");
            rebuildButtons();
        });
    }

    private String visibleStatus() {
        if (statusMessage == null || statusMessage.isBlank()) {
            return "";
        }
        return System.currentTimeMillis() < statusUntilMs ? statusMessage : "";
    }

    /**
     * Example: rewardV 50, blank status, not completed and 90 minutes left gives "50 V | bereit |
     * 1h 30m"; the busy and waiting states override this line.
     */
    private String metaLine(WixGroupsApiService.TitleQuestInfo q) {
        if (loading) {
            return "Synchronisiere...";
        }
        if (actionBusy) {
            return "Aktion laeuft...";
        }
        if (isPreparingQuest()) {
            return "Warte auf Quest - Backend erstellt sie im Hintergrund";
        }
        if (q == null || !q.ok()) {
            return "Backend noch nicht bereit";
        }
        if (!q.hasQuest()) {
            return "Realzeit, weltuebergreifend";
        }
        String reward = q.rewardV() > 0 ? q.rewardV() + " V" : "Reward offen";
        String status = q.completed() ? "fertig" : firstNonBlank(q.status(), "bereit");
        String time = remaining(q.expiresAt());
        return reward + " | " + status + (time.isBlank() ? "" : " | " + time);
    }

    private String statusText(WixGroupsApiService.TitleQuestInfo q) {
        if (q == null || !q.ok()) {
            // Guards against a null q before reading its error.
            return firstNonBlank(q == null ? "" : q.error(), "Backend noch nicht bereit");
        }
        if (!q.hasQuest()) {
            return firstNonBlank(q.error(), "Keine Daily Quest online");
        }
        String current = q.hasCurrent() ? "Im globalen Spielerprofil aktiv" : "Noch nicht angenommen";
        String type = q.type().isBlank() ? "daily" : q.type();
        String questId = q.questId().isBlank() ? "ohne Quest-ID" : q.questId();
        return current + " | Typ: " + type + " | " + questId;
    }

    /**
     * Examples: 36 hours left gives "1d", 125 minutes gives "2h 5m", 30 seconds rounds down to 0
     * minutes and shows as "1m"; expired times give "", which metaLine leaves out.
     */
    private String remaining(long expiresAtMs) {
        long left = expiresAtMs - System.currentTimeMillis();
        if (left <= 0L) {
            return "";
        }
        long minutes = left / 60_000L;
        long hours = minutes / 60L;
        long mins = minutes % 60L;
        if (hours >= 24) {
            return (hours / 24L) + "d";
        }
        if (hours > 0) {
            return hours + "h " + mins + "m";
        }
        return Math.max(1L, mins) + "m";
    }

    /**
     * Removes one character at a time until the text plus "..." fits; returns "" when the width is
     * not positive or the ellipsis alone does not fit.
     */
    private String fit(String text, int maxWidth) {
        String s = text == null ? "" : text;
        if (maxWidth <= 0) {
            return "";
        }
        if (this.font.width(s) <= maxWidth) {
            return s;
        }
        String suffix = "...";
        if (this.font.width(suffix) > maxWidth) {
            return "";
        }
        while (!s.isEmpty() && this.font.width(s + suffix) > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s + suffix;
    }

    /**
     * Returns the first value that is neither null nor blank, or "" when none qualifies or the
     * array is null.
     */
    private static String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return "";
    }

    @Override
    public void onClose() {
        // Goes back to the screen passed to the constructor.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false lets a single-player game keep running while the dialog is open.
        return false;
    }
}
