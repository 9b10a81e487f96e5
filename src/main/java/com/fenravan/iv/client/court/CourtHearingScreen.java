/*
 * Client screen for one hearing case that shows the latest server snapshot and sends speech or
 * decision actions back. Every tick it re-reads the snapshot through snapshot() and closes itself
 * once that returns null; otherwise updateWidgets() shows and enables controls by role, hearing
 * kind and a one-second send lock. Both act() and the sentence button set pendingUntil after
 * sending, and that lock disables buttons until it passes. render() draws the phase header and
 * timer bar, then either the current spoken line or a scrollable transcript, then the widgets.
 */
package com.fenravan.iv.client.court;

import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.net.c2s.court.CourtHearingActionC2S;
import com.fenravan.iv.net.c2s.court.RequestSentencingC2S;
import com.fenravan.iv.net.s2c.court.CourtHearingS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Keyboard/mouse hearing UI; camera focus is opt-in. Actions: 1 statement, 2 acquit, 3 award, 4 settle. */
public final class CourtHearingScreen extends Screen {
    /**
     * openedAt is the reference time for the header bar that slides in during render.
     */
    private final UUID id; private final long openedAt = System.nanoTime();
    private EditBox statement; private EditBox amount; private Button submit; private Button acquit; private Button award; private Button settle; private Button sentence;
    /**
     * pendingUntil is a System.nanoTime deadline; its initial 0 leaves actions unlocked when the
     * screen opens.
     */
    private boolean focusCamera; private boolean transcript; private int transcriptScroll; private long pendingUntil;
    public CourtHearingScreen(UUID id) { super(CourtHearingClient.text("title")); this.id = id; }
    public UUID caseId() { return id; } public boolean focusCamera() { return focusCamera; } @Override public boolean isPauseScreen() { return false; }
    @Override protected void init() {
        // init runs again on resize and rebuilds every widget, so the typed statement and amount
        // are copied from the old boxes first; a fresh screen starts with an empty statement and
        // amount "0".
        String draft = statement == null ? "" : statement.getValue(); String value = amount == null ? "0" : amount.getValue();
        // The four top buttons split w minus three gaps, clamped to 48..100 px; at width 400, w is
        // 376 and (376 - 12) / 4 gives 91.
        int x = 12, w = Math.max(120, width - 24), y = height - 52, gap = 4, topW = Math.max(48, Math.min(100, (w - 3 * gap) / 4));
        addRenderableWidget(Button.builder(CourtHearingClient.text("close"), b -> onClose()).bounds(width - 12 - topW, 9, topW, 18).build());
        addRenderableWidget(Button.builder(CourtHearingClient.text("transcript"), b -> { transcript = !transcript; transcriptScroll = 0; }).bounds(x, 35, topW, 18).build());
        addRenderableWidget(Button.builder(CourtHearingClient.text("camera"), b -> { focusCamera = !focusCamera; b.setMessage(CourtHearingClient.text(focusCamera ? "camera_on" : "camera")); }).bounds(x + topW + gap, 35, topW, 18).build());
        addRenderableWidget(Button.builder(CourtHearingClient.text(CourtHearingClient.muted() ? "sound_off" : "sound_on"), b -> { CourtHearingClient.toggleMuted(); b.setMessage(CourtHearingClient.text(CourtHearingClient.muted() ? "sound_off" : "sound_on")); }).bounds(x + (topW + gap) * 2, 35, topW, 18).build());
        statement = new EditBox(font, x, y, Math.max(100, w - 82), 18, CourtHearingClient.text("statement")); statement.setMaxLength(300); statement.setValue(draft); statement.setHint(CourtHearingClient.text("statement_hint")); addRenderableWidget(statement);
        submit = addRenderableWidget(Button.builder(CourtHearingClient.text("submit"), b -> act(1)).bounds(width - 90, y, 78, 18).build());
        // The filter accepts at most 18 digits, so Long.parseLong cannot overflow; an empty box is
        // allowed and makes awardAmount return -1.
        amount = new EditBox(font, x, height - 27, 66, 18, CourtHearingClient.text("amount")); amount.setMaxLength(18); amount.setValue(value); amount.setFilter(s -> s.matches("[0-9]{0,18}")); addRenderableWidget(amount);
        int start = x + 70, bw = Math.max(40, (w - 70 - 8) / 3);
        acquit = addRenderableWidget(Button.builder(CourtHearingClient.text("acquit"), b -> act(2)).bounds(start, height - 27, bw, 18).build());
        award = addRenderableWidget(Button.builder(CourtHearingClient.text("award"), b -> act(3)).bounds(start + bw + 4, height - 27, bw, 18).build());
        settle = addRenderableWidget(Button.builder(CourtHearingClient.text("settle"), b -> act(4)).bounds(start + 2 * (bw + 4), height - 27, bw, 18).build());
        // Sentence spans the award and settle slots, but only one group is ever visible: award and
        // settle need a non-alliance case, sentence needs an alliance case.
        sentence = addRenderableWidget(Button.builder(CourtHearingClient.text("sentence"), b -> { CourtHearingS2C p = snapshot(); if (p != null && p.mayDecide()) { PacketDistributor.sendToServer(new RequestSentencingC2S(p.courtPos(), id)); pendingUntil = System.nanoTime() + 1_000_000_000L; } }).bounds(start + bw + 4, height - 27, Math.max(40, 2 * bw + 4), 18).build());
        updateWidgets();
    }
    /**
     * Returns null when there is no snapshot, it belongs to another case, or
     * CourtHearingClient.valid() is false; every caller treats null as nothing to show or send.
     */
    private CourtHearingS2C snapshot() { CourtHearingS2C p = CourtHearingClient.current(); return p != null && id.equals(p.caseId()) && CourtHearingClient.valid() ? p : null; }
    /**
     * An empty or unparsable field yields -1, which every amount check rejects.
     */
    private long awardAmount() { try { return Long.parseLong(amount.getValue()); } catch (NumberFormatException e) { return -1L; } }
    private void act(int action) {
        // Every action, decisions included, needs a non-blank statement; for decisions it serves
        // as the reason.
        CourtHearingS2C p = snapshot(); if (p == null || System.nanoTime() < pendingUntil || statement.getValue().isBlank()) return;
        boolean speech = action == 1; if (speech ? !p.maySpeak() : !p.mayDecide()) return;
        // Statements (1) and acquittals (2) send 0; award and settle send the typed amount, which
        // must lie in 0..maxAward, so with maxAward 500 a value of 600 sends nothing.
        long value = speech || action == 2 ? 0L : awardAmount(); if (value < 0L || value > p.maxAward()) return;
        PacketDistributor.sendToServer(new CourtHearingActionC2S(p.courtPos(), id, p.revision(), action, statement.getValue(), value));
        // Locks further sends for one second; updateWidgets disables the buttons until then.
        pendingUntil = System.nanoTime() + 1_000_000_000L;
    }
    private void updateWidgets() {
        CourtHearingS2C p = snapshot(); if (p == null || statement == null) return;
        // Kind is compared by ordinal because the snapshot carries it as an int; the alliance kind
        // is treated as the criminal case.
        boolean decision = p.mayDecide(), criminal = p.kind() == HearingRules.Kind.ALLIANCE.ordinal(), ready = !statement.getValue().isBlank() && System.nanoTime() >= pendingUntil;
        statement.visible = p.maySpeak() || decision; statement.setEditable(statement.visible); statement.setHint(CourtHearingClient.text(decision ? "reason_hint" : "statement_hint")); submit.visible = p.maySpeak(); submit.active = submit.visible && ready;
        amount.visible = decision && !criminal; acquit.visible = decision; acquit.active = ready; award.visible = settle.visible = decision && !criminal; award.active = settle.active = ready && awardAmount() >= 0L && awardAmount() <= p.maxAward(); sentence.visible = decision && criminal; sentence.active = System.nanoTime() >= pendingUntil;
    }
    @Override public void tick() { if (snapshot() == null) { onClose(); return; } updateWidgets(); }
    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        CourtHearingS2C p = snapshot(); if (p == null) return;
        // During a custody transfer, progress goes from 0 to 1 as the remaining ticks drop from 40
        // to 0, and alpha = 210·sin(π·progress) fades black in and out; at 20 ticks left alpha
        // peaks at 210.
        if (p.kind() == HearingRules.Kind.CUSTODY.ordinal() && p.phase() == HearingRules.Phase.TRANSFER.ordinal()) { float progress = 1F - Math.max(0, Math.min(40, CourtHearingClient.remainingTicks())) / 40F; int alpha = (int)(210 * Math.sin(Math.PI * progress)); g.fill(0, 0, width, height, alpha << 24); }
        // The top bar grows toward 32 px as 1 - e^(-5·age); at 0.2 s it is about 20 px; the bottom
        // panel is at least 65 px tall.
        double age = (System.nanoTime() - openedAt) / 1_000_000_000D; int bar = (int)(32 * (1 - Math.exp(-age * 5))); g.fill(0, 0, width, bar, 0xE8090C12); g.fill(0, height - Math.max(65, bar), width, height, 0xD9090C12);
        // Seconds round up: 21 remaining ticks show as (21 + 19) / 20 = 2 s.
        String phase = CourtHearingClient.text("phase." + HearingRules.Phase.values()[p.phase()].name().toLowerCase(Locale.ROOT)).getString(); String role = CourtHearingClient.text("role." + HearingRules.Role.values()[p.role()].name().toLowerCase(Locale.ROOT)).getString(); int titleWidth = Math.max(20, width - 135); g.drawString(font, font.plainSubstrByWidth(p.title(), titleWidth), 12, 7, 0xFFE8C47C, false); g.drawString(font, font.plainSubstrByWidth(phase + "  |  " + role + "  |  " + ((CourtHearingClient.remainingTicks() + 19) / 20) + " s", titleWidth), 12, 19, 0xFFF0EEE8, false);
        // Bar length follows remaining / total, capped at 1, and stays empty when the phase
        // duration is 0.
        int total = HearingRules.duration(HearingRules.Phase.values()[p.phase()]), fill = total == 0 ? 0 : (int)((width - 24) * Math.min(1D, CourtHearingClient.remainingTicks() / (double)total)); g.fill(12, 30, width - 12, 32, 0xFF343942); g.fill(12, 30, 12 + fill, 32, 0xFFE8C47C);
        if (transcript) renderTranscript(g, p);
        else {
            // The line currently audible wins; otherwise the newest line in the snapshot is shown.
            CourtHearingS2C.Line line = CourtHearingClient.audible(); if (line == null && !p.lines().isEmpty()) line = p.lines().get(p.lines().size() - 1); if (line != null) {
                // Shows at least 2 wrapped rows when the text has that many, fewer when space is
                // short, and keeps the panel top at y 60 or below.
                int panelW = Math.min(630, width - 24), x = (width - panelW) / 2; List<FormattedCharSequence> all = font.split(Component.literal(line.text()), panelW - 20); int rows = Math.min(Math.max(2, (height - 150) / 10), all.size()), y = Math.max(60, height - 90 - rows * 10);
                g.fill(x, y - 8, x + panelW, y + 18 + rows * 10, 0xC910151E); g.fill(x, y - 8, x + 3, y + 18 + rows * 10, 0xFFE8C47C); g.drawString(font, line.speaker(), x + 10, y, 0xFFE8C47C, false); for (int i = 0; i < rows; i++) g.drawString(font, all.get(i), x + 10, y + 14 + i * 10, 0xFFF4F1E9, false);
            }
        }
        if (!p.maySpeak() && !p.mayDecide()) g.drawString(font, font.plainSubstrByWidth(CourtHearingClient.text("listen").getString(), width - 24), 12, height - 42, 0xFFBEC5D2, false); else if (p.mayDecide() && p.kind() != HearingRules.Kind.ALLIANCE.ordinal()) g.drawString(font, CourtHearingClient.text("maximum").getString() + " " + p.maxAward(), 12, height - 64, 0xFFE8C47C, false);
        super.render(g, mx, my, partialTick);
    }
    private void renderTranscript(GuiGraphics g, CourtHearingS2C p) {
        int x = 12, y = 62, bottom = height - 76, w = width - 24; if (bottom <= y) return; ArrayList<FormattedCharSequence> rows = new ArrayList<>(); for (CourtHearingS2C.Line line : p.lines()) rows.addAll(font.split(Component.literal(line.speaker() + ": " + line.text()), w - 16));
        // transcriptScroll counts rows back from the newest; it is clamped so start never goes
        // below 0, e.g. 30 rows, 10 visible and scroll 50 become scroll 20, start 0.
        int visible = Math.max(1, (bottom - y - 12) / 10); transcriptScroll = Math.min(transcriptScroll, Math.max(0, rows.size() - visible)); int start = Math.max(0, rows.size() - visible - transcriptScroll); g.fill(x, y, x + w, bottom, 0xDE10151E); g.enableScissor(x, y, x + w, bottom);
        for (int i = 0; i < visible && start + i < rows.size(); i++) g.drawString(font, rows.get(start + i), x + 8, y + 6 + i * 10, 0xFFE9EDF2, false); g.disableScissor();
    }
    /**
     * Scrolling up adds 3 rows of offset toward older lines; the lower bound is 0 here and the
     * upper bound is applied in renderTranscript.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (transcript) { transcriptScroll = Math.max(0, transcriptScroll + (dy > 0 ? 3 : -3)); return true; } return super.mouseScrolled(x, y, dx, dy); }
    /**
     * Clears focusCamera so focusCamera() reports false once the screen closes.
     */
    @Override public void onClose() { focusCamera = false; super.onClose(); }
}
