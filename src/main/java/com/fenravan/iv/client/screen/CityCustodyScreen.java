/*
 * Runs the client-side police custody screen for one station, listing detainees and sending the
 * officer's chosen action for one of them to the server. init rebuilds every widget from scratch
 * and is called again after each selection or scroll change, so the buttons always capture the
 * entry currently selected. renderContent draws the dossier text around those widgets and reads
 * the edit box positions that init set. A press on an action button sends one packet and closes
 * the screen. The key and character handlers route typing to whichever edit box has focus.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citycourt.CustodyAction;
import com.fenravan.iv.net.c2s.police.CustodyActionC2S;
import com.fenravan.iv.net.s2c.police.OpenCustodyPanelS2C.CustodyEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Police custody dashboard.
 *
 * <p>Two-panel layout:
 * <ul>
 *   <li><b>Left:</b> scrollable detainee list.</li>
 *   <li><b>Right:</b> per-detainee dossier with the penalty fields and per-action buttons.</li>
 * </ul>
 *
 * <p>Detainees awaiting confirmation of a staged verdict get: confirm verdict (with an
 * editable number of prison days) and pardon.
 *
 * <p>Other detainees get the immediate-disposition actions: imprison now, fine now,
 * send to trial, execute and release.
 *
 * <p>Only one of the two action sets shows at a time, driven by {@link CustodyEntry}'s
 * server-provided {@code awaitingConfirmation} flag.
 */
public class CityCustodyScreen extends UniversalServiceScreen {

    /**
     * 24-bit RGB text colours used by renderContent's drawString calls.
     */
    private static final int COL_GOLD = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_DIM = 0x777777;
    private static final int COL_WARN = 0xFFAA00;
    private static final int COL_DANGER = 0xFF5555;

    /**
     * Number of detainee rows visible at once; the scroll arrows appear only when there are more
     * entries than this.
     */
    private static final int LIST_ROWS = 8;

    private final BlockPos stationPos;
    private final String cityName;
    /**
     * Private copy of the server's list, so selection indices stay valid even if the caller's list
     * changes later.
     */
    private final List<CustodyEntry> entries;

    /**
     * Index of the first visible row in the list. It is clamped in init to at most entries.size()
     * - LIST_ROWS.
     */
    private int listScroll = 0;
    /**
     * -1 means nothing is selected, which only happens when the list is empty.
     */
    private int selectedIndex = -1;

    private EditBox prisonDaysField;
    private EditBox fineAmountField;

    public CityCustodyScreen(BlockPos stationPos, String cityName,
                             List<CustodyEntry> entries) {
        super(Component.translatable("screen.intelligentvillagers.custody.title", cityName),
                stationPos, ScreenTheme.POLICE);
        this.stationPos = stationPos;
        this.cityName = cityName;
        this.entries = new ArrayList<>(entries);
        // The first detainee is preselected so the dossier is filled in as soon as the screen
        // opens.
        if (!this.entries.isEmpty()) selectedIndex = 0;
    }

    /**
     * Returns null for -1 or any index outside the list, so callers must null-check before drawing
     * or building the form.
     */
    private CustodyEntry selected() {
        return (selectedIndex >= 0 && selectedIndex < entries.size()) ? entries.get(selectedIndex) : null;
    }

    @Override
    protected void init() {
        super.init();
        // Widgets are cleared so that repeated calls from the row, arrow and scroll handlers do
        // not stack duplicate buttons.
        clearWidgets();

        int cx = this.width / 2;

        addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.custody.close"),
                        b -> onClose())
                .bounds(cx - 40, height - panelBottomMargin + 7, 80, 20).build());

        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 30;
        int listW = 184;
        int rowH = 18;
        // Keeps the scroll position valid if it ended up too far down. For example, 11 entries
        // with 8 rows allow offsets 0 to 3, so an offset of 5 is pulled back to 3.
        if (listScroll > Math.max(0, entries.size() - LIST_ROWS)) {
            listScroll = Math.max(0, entries.size() - LIST_ROWS);
        }
        int start = listScroll;
        int end = Math.min(start + LIST_ROWS, entries.size());
        for (int i = start; i < end; i++) {
            final CustodyEntry e = entries.get(i);
            final int idx = i;
            boolean sel = idx == selectedIndex;
            // The section-sign formatting codes mark entries awaiting confirmation and make the
            // selected label bold gold. trim caps the name itself at 22 characters before the
            // marker is added.
            String marker = e.awaitingConfirmation() ? " \u00a7e!" : "";
            String lbl = (sel ? "\u00a76\u00a7l" : "") + trim(e.playerName(), 22) + marker;
            // The row index is copied into the final variable idx so the lambda can capture it.
            // Clicking a row re-runs init so the highlight and the right-hand form follow the new
            // selection.
            addRenderableWidget(Button.builder(Component.literal(lbl), b -> {
                        selectedIndex = idx;
                        init();
                    }).bounds(listX, listY + (i - start) * rowH, listW, rowH - 2).build());
        }
        if (entries.size() > LIST_ROWS) {
            addRenderableWidget(Button.builder(Component.literal("\u25B2"), b -> {
                        if (listScroll > 0) { listScroll--; init(); }
                    }).bounds(listX + listW + 2, listY, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("\u25BC"), b -> {
                        int max = Math.max(0, entries.size() - LIST_ROWS);
                        if (listScroll < max) { listScroll++; init(); }
                    }).bounds(listX + listW + 2, listY + LIST_ROWS * rowH - 14, 14, 14).build());
        }

        // With no selection, only the close button, the list and the arrows are built.
        CustodyEntry sel = selected();
        if (sel == null) return;

        int formX = getPanelRight() - 200;
        int y = contentStartY + 74;

        // The staged-verdict form starts the days field at the maximum, and CONFIRM_VERDICT falls
        // back to that same maximum if the text cannot be parsed.
        if (sel.awaitingConfirmation()) {
            // Staged verdict awaiting confirmation
            prisonDaysField = new EditBox(font, formX + 92, y, 46, 16, Component.empty());
            // Four characters cap the value at 9999, which always fits in an int.
            prisonDaysField.setMaxLength(4);
            prisonDaysField.setValue(String.valueOf(sel.maxPrisonDays()));
            addRenderableWidget(prisonDaysField);
            addRenderableWidget(button("screen.intelligentvillagers.custody.confirm_verdict",
                    formX, y, 88, true,
                    () -> send(sel, CustodyAction.CONFIRM_VERDICT,
                            parseInt(prisonDaysField.getValue(), sel.maxPrisonDays()), 0L)));
            y += 24;
            addRenderableWidget(button("screen.intelligentvillagers.custody.pardon",
                    formX, y, 190, true,
                    () -> send(sel, CustodyAction.PARDON, 0, 0L)));
            return;
        }

        // Immediate disposition
        prisonDaysField = new EditBox(font, formX + 92, y, 46, 16, Component.empty());
        prisonDaysField.setMaxLength(4);
        prisonDaysField.setValue(String.valueOf(sel.minPrisonDays()));
        // The days field can be edited only when imprisonment is allowed, the penalty isn't fixed
        // and the range is wider than one value. Otherwise it keeps showing the minimum, which is
        // what gets sent.
        prisonDaysField.setEditable(sel.canImprison() && !sel.fixedPenalty()
                && sel.maxPrisonDays() > sel.minPrisonDays());
        addRenderableWidget(prisonDaysField);
        addRenderableWidget(button("screen.intelligentvillagers.custody.imprison_now",
                formX, y, 88, sel.canImprison(),
                () -> send(sel, CustodyAction.IMPRISON_NOW,
                        parseInt(prisonDaysField.getValue(), sel.minPrisonDays()), 0L)));
        y += 22;

        fineAmountField = new EditBox(font, formX + 92, y, 70, 16, Component.empty());
        // Ten characters still fit in a long. An unparsable value falls back to the entry's
        // minimum fine.
        fineAmountField.setMaxLength(10);
        fineAmountField.setValue(String.valueOf(sel.minFine()));
        fineAmountField.setEditable(sel.canFine() && !sel.fixedPenalty()
                && sel.maxFine() > sel.minFine());
        addRenderableWidget(fineAmountField);
        addRenderableWidget(button("screen.intelligentvillagers.custody.fine_now",
                formX, y, 88, sel.canFine(),
                () -> send(sel, CustodyAction.FINE_NOW, 0,
                        parseLong(fineAmountField.getValue(), sel.minFine()))));
        y += 26;

        addRenderableWidget(button("screen.intelligentvillagers.custody.to_trial",
                formX, y, 190, sel.canTrial(),
                () -> send(sel, CustodyAction.TO_TRIAL, 0, 0L)));
        y += 22;

        addRenderableWidget(button("screen.intelligentvillagers.custody.execute_now",
                formX, y, 190, sel.canExecute(),
                () -> send(sel, CustodyAction.EXECUTE_NOW, 0, 0L)));
        y += 22;

        addRenderableWidget(button("screen.intelligentvillagers.custody.release",
                formX, y, 190, true,
                () -> send(sel, CustodyAction.RELEASE, 0, 0L)));
    }

    /**
     * Builds a standard 20-pixel-high translated button. A disabled button stays visible but
     * cannot be pressed.
     */
    private Button button(String key, int x, int y, int w, boolean enabled, Runnable onPress) {
        Button b = Button.builder(Component.translatable(key), btn -> onPress.run())
                .bounds(x, y, w, 20).build();
        b.active = enabled;
        return b;
    }

    /**
     * The action is sent as its enum ordinal, so reordering the CustodyAction constants changes
     * the numbers put on the wire. The screen closes right after sending, so a stale list is never
     * acted on twice.
     */
    private void send(CustodyEntry entry, CustodyAction action, int days, long fine) {
        PacketDistributor.sendToServer(
                new CustodyActionC2S(stationPos, entry.playerUuid(), action.ordinal(), days, fine));
        onClose();
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int listX = getPanelLeft() + 10;
        int listY = contentStartY + 30;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.custody.detainees").getString(),
                listX, listY - 12, COL_GOLD, false);
        if (entries.isEmpty()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.custody.empty").getString(),
                    listX, listY + 10, COL_DIM, false);
            return;
        }

        CustodyEntry sel = selected();
        if (sel == null) return;

        int formX = getPanelRight() - 200;
        // The dossier header starts above the form rows that init places at contentStartY + 74, so
        // name, charge, priors and status fit in between.
        int y = contentStartY + 18;
        g.drawString(font, sel.playerName(), formX, y, COL_GOLD_BRIGHT, false);
        y += 11;
        g.drawString(font, sel.chargeLabel(), formX, y, 0xCCCCCC, false);
        y += 11;
        g.drawString(font,
                Component.translatable("screen.intelligentvillagers.custody.priors", sel.priorConvictions()).getString(),
                formX, y, COL_DIM, false);
        // Shown on the same line as the prior-convictions count, offset to the right.
        g.drawString(font, formatTicks(sel.remainingTicks()), formX + 110, y, COL_WARN, false);
        y += 12;

        if (sel.awaitingConfirmation()) {
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.custody.awaiting_confirmation",
                            sel.pendingVerdictLabel()).getString(),
                    formX, y, COL_DANGER, false);
        } else if (sel.fixedPenalty()) {
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.custody.fixed_penalty").getString(),
                    formX, y, COL_WARN, false);
        }

        // The range hint lines up with whichever days field init created last. The field is null
        // until init has built a form for a selected entry.
        if (prisonDaysField != null) {
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.custody.days_range",
                            sel.minPrisonDays(), sel.maxPrisonDays()).getString(),
                    formX + 142, prisonDaysField.getY() + 4, COL_DIM, false);
        }
    }

    /**
     * Uses 24000 ticks per in-game day and 1000 per hour. For example, 50000 ticks gives 2 days
     * plus 2000 ticks, which is "2d 2h", and 23999 gives "23h".
     */
    private static String formatTicks(long ticks) {
        long days = ticks / 24000L;
        long hours = (ticks % 24000L) / 1000L;
        return days > 0 ? days + "d " + hours + "h" : hours + "h";
    }

    /**
     * Blank, non-numeric or out-of-range text falls back to the default, so a send never fails on
     * bad input. Surrounding spaces are ignored, so " 12 " parses to 12.
     */
    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static long parseLong(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }

    /**
     * The result never exceeds max characters. A 30-character name with max 22 becomes its first
     * 21 characters plus an ellipsis.
     */
    private static String trim(String s, int max) {
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int max = Math.max(0, entries.size() - LIST_ROWS);
        if (sy > 0 && listScroll > 0) { listScroll--; init(); return true; }
        if (sy < 0 && listScroll < max) { listScroll++; init(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            if (keyCode == 256) { focused.setFocused(false); return true; }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = focused();
        if (focused != null) return focused.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * The prison-days box is checked first, so it wins if both boxes somehow report focus.
     */
    private EditBox focused() {
        if (prisonDaysField != null && prisonDaysField.isFocused()) return prisonDaysField;
        if (fineAmountField != null && fineAmountField.isFocused()) return fineAmountField;
        return null;
    }
}
