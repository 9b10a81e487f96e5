package com.fenravan.iv.client.screen;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Dark popup date picker with a German-format ({@code dd.MM.yyyy}) calendar.
 *
 * <p>Two arrows stacked at the right of the header step to the previous / next month; clicking a
 * day selects it, calls back with the {@code dd.MM.yyyy} string, and closes the picker.
 *
 * <p>Visual language:
 * <ul>
 *   <li>dark panel fill with a 1 px accent border and a drop shadow;</li>
 *   <li>darker header band with the German month name and year, centred;</li>
 *   <li>7-column day grid, weekdays ordered Mo..So;</li>
 *   <li>selected day drawn as a filled accent-coloured rounded square with white text;</li>
 *   <li>today drawn with an accent-coloured 1 px ring (no fill);</li>
 *   <li>out-of-month days (the leading/trailing fillers) drawn in a faded colour.</li>
 * </ul>
 *
 * <h2>Open / close</h2>
 * Opened with {@link #openAt(int, int, int, int, String)}, which clamps the popup to the screen.
 * Closed by clicking outside the picker bounds, by clicking a day, or via {@link #close()}.
 *
 * <h2>Input handling</h2>
 * {@link #mouseClicked(double, double, int)} consumes every left click while the picker is open:
 * a click outside the popup closes it without letting the click reach anything underneath.
 */
public final class DatePickerWidget {

    // --- look ---------------------------------------------------------------------------------
    private static final int COL_BG = 0xFF0E1620;          // panel
    private static final int COL_BORDER = 0xFF4DA3FF;      // accent
    private static final int COL_BORDER_DIM = 0xFF2A4A6E;  // header separator
    private static final int COL_HEADER_BG = 0xFF14202E;
    private static final int COL_HEADER_TEXT = 0xFFFFFFFF;
    private static final int COL_WEEKDAY = 0xFF8899AA;
    private static final int COL_DAY = 0xFFE0E5EA;
    private static final int COL_DAY_FADED = 0xFF4A5668;
    private static final int COL_DAY_HOVER_BG = 0x334DA3FF;
    private static final int COL_TODAY_RING = 0xFF4DA3FF;
    private static final int COL_SELECTED_BG = 0xFF4DA3FF;
    private static final int COL_SELECTED_TEXT = 0xFFFFFFFF;
    private static final int COL_ARROW = 0xFFB3D1F2;
    private static final int COL_ARROW_HOVER = 0xFFFFFFFF;
    /** Backdrop tint painted across the whole screen while the popup is open. The popup itself sits on top. */
    private static final int COL_BACKDROP = 0xF20A0F17;

    private static final int WIDTH = 224;
    private static final int HEADER_H = 36;
    private static final int WEEKDAY_H = 18;
    private static final int CELL_W = 30;
    private static final int CELL_H = 26;
    /**
     * Six rows are the minimum that always fits a month. The worst case is 6 leading blanks plus
     * 31 days, which is 37 cells, more than 5 rows of 35.
     */
    private static final int GRID_ROWS = 6;
    private static final int GRID_COLS = 7;
    private static final int PAD = 6;
    /**
     * 36 + 18 + 26 * 6 + 6 * 2 = 222 px. mouseClicked and openAt both rely on this same value for
     * the popup bounds.
     */
    private static final int HEIGHT = HEADER_H + WEEKDAY_H + CELL_H * GRID_ROWS + PAD * 2;

    private final Consumer<String> onPick;
    private LocalDate viewMonth;
    private LocalDate selected;
    private boolean open;
    private int anchorX;
    private int anchorY;
    private int screenW;
    private int screenH;

    public DatePickerWidget(Consumer<String> onPick) {
        this.onPick = onPick;
        this.viewMonth = LocalDate.now().withDayOfMonth(1);
    }

    public boolean isOpen() { return open; }

    /** Close the picker without invoking the pick callback. */
    public void close() { open = false; }

    /** Open the picker at the given anchor, clamped to the screen. */
    public void openAt(int anchorX, int anchorY, int screenW, int screenH, String initial) {
        this.open = true;
        this.screenW = screenW;
        this.screenH = screenH;
        // A null or unparseable initial string leaves nothing selected and shows the current
        // month.
        LocalDate parsed = parseAny(initial);
        this.selected = parsed;
        // viewMonth is always kept on day 1. That way minusMonths and plusMonths never have to
        // clamp a day such as 31 in a shorter month.
        this.viewMonth = (parsed != null ? parsed : LocalDate.now()).withDayOfMonth(1);
        // If the screen is narrower than WIDTH + 4, the upper bound drops below 2 and Math.max
        // wins, so the popup is pinned at x = 2 and overflows to the right. For example, screenW
        // 200 gives min(-26, anchorX) = -26, which becomes 2. The same applies vertically with
        // HEIGHT.
        int x = Math.max(2, Math.min(screenW - WIDTH - 2, anchorX));
        int y = Math.max(2, Math.min(screenH - HEIGHT - 2, anchorY));
        this.anchorX = x;
        this.anchorY = y;
    }

    /** Parse {@code dd.MM.yyyy} (German, the display format) or {@code yyyy-MM-dd} (ISO). Returns null on failure. */
    public static LocalDate parseAny(String s) {
        if (s == null || s.isEmpty()) return null;
        String t = s.trim();
        try {
            // The German form must be exactly 10 characters after trimming. An impossible date
            // such as 31.02.2026 makes LocalDate.of throw, and the catch below turns that into
            // null.
            if (t.length() == 10 && t.charAt(2) == '.' && t.charAt(5) == '.') {
                int d = Integer.parseInt(t.substring(0, 2));
                int m = Integer.parseInt(t.substring(3, 5));
                int y = Integer.parseInt(t.substring(6, 10));
                return LocalDate.of(y, m, d);
            }
            // Only the first 10 characters are parsed. Trailing text, such as a time part after
            // the date, is ignored.
            if (t.length() >= 10 && t.charAt(4) == '-' && t.charAt(7) == '-') {
                return LocalDate.parse(t.substring(0, 10));
            }
        } catch (Exception ignore) {
            return null;
        }
        return null;
    }

    /** Parse a date string into a {@link LocalDate}; delegates to {@link #parseAny(String)}. Returns null on failure. */
    @Deprecated
    public static LocalDate parseIso(String iso) {
        return parseAny(iso);
    }

    /** Format a {@link LocalDate} as {@code dd.MM.yyyy}. */
    public static String formatGerman(LocalDate d) {
        // Fields are zero-padded. For example, 5 March 2026 becomes "05.03.2026", which parseAny's
        // fixed-position German branch reads back.
        return String.format(Locale.ROOT, "%02d.%02d.%04d", d.getDayOfMonth(), d.getMonthValue(), d.getYear());
    }

    /** Format a {@link LocalDate} as {@code yyyy-MM-dd}. */
    public static String formatIso(LocalDate d) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    public void render(GuiGraphics g, int mouseX, int mouseY) {
        if (!open) return;
        Font font = Minecraft.getInstance().font;

        // Backdrop — full-screen translucent punch-out so the popup is the focal point.
        g.fill(0, 0, screenW, screenH, COL_BACKDROP);

        int x = anchorX, y = anchorY, x2 = x + WIDTH, y2 = y + HEIGHT;
        // drop shadow
        g.fill(x + 3, y + 3, x2 + 3, y2 + 3, 0x66000000);
        // border + fill
        g.fill(x, y, x2, y2, COL_BORDER);
        // Filling the full rectangle with the accent colour and then insetting the panel by 1 px
        // on each side leaves the 1 px border.
        g.fill(x + 1, y + 1, x2 - 1, y2 - 1, COL_BG);

        // header band
        g.fill(x + 1, y + 1, x2 - 1, y + HEADER_H, COL_HEADER_BG);
        g.fill(x + 1, y + HEADER_H - 1, x2 - 1, y + HEADER_H, COL_BORDER_DIM);

        // title — e.g. "März 2026" (German month name + year)
        String label = capitalize(viewMonth.getMonth().getDisplayName(TextStyle.FULL, Locale.GERMAN))
                + " " + viewMonth.getYear();
        int labelW = font.width(label);
        g.drawString(font, label, x + (WIDTH - labelW) / 2, y + (HEADER_H - 9) / 2, COL_HEADER_TEXT, false);

        // prev / next month arrows, stacked at the right of the header band
        int arrowBoxW = 20, arrowBoxH = 14;
        int prevX = x2 - arrowBoxW - PAD, prevY = y + 4;
        int nextX = x2 - arrowBoxW - PAD, nextY = y + HEADER_H - arrowBoxH - 4;
        boolean pHover = hit(mouseX, mouseY, prevX, prevY, arrowBoxW, arrowBoxH);
        boolean nHover = hit(mouseX, mouseY, nextX, nextY, arrowBoxW, arrowBoxH);
        drawArrow(g, font, prevX, prevY, arrowBoxW, arrowBoxH, "▲", pHover ? COL_ARROW_HOVER : COL_ARROW);
        drawArrow(g, font, nextX, nextY, arrowBoxW, arrowBoxH, "▼", nHover ? COL_ARROW_HOVER : COL_ARROW);

        // weekday row (Mo..So order — ISO)
        int gridX = x + PAD;
        int wdY = y + HEADER_H + 2;
        String[] weekdayLabels = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
        for (int i = 0; i < 7; i++) {
            int cellX = gridX + i * CELL_W;
            int tw = font.width(weekdayLabels[i]);
            g.drawString(font, weekdayLabels[i], cellX + (CELL_W - tw) / 2, wdY + (WEEKDAY_H - 9) / 2, COL_WEEKDAY, false);
        }

        // day grid
        int gridTop = y + HEADER_H + WEEKDAY_H;
        LocalDate firstOfMonth = viewMonth.withDayOfMonth(1);
        // Java's DayOfWeek: MONDAY=1..SUNDAY=7. Mo-first ⇒ leading blanks = (dow-1).
        int firstWeekday = firstOfMonth.getDayOfWeek().getValue();   // 1..7
        // For values 1..7 this equals firstWeekday - 1 and is never negative. For example, a month
        // starting on Wednesday (3) gets 2 blanks, so the grid starts on the preceding Monday.
        int leadingBlanks = (firstWeekday + 6) % 7;                  // shift Mo..So order to 0..6
        // start can fall in the previous month. That is why inMonth below compares both the month
        // and the year.
        LocalDate start = firstOfMonth.minusDays(leadingBlanks);
        LocalDate today = LocalDate.now();
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                LocalDate cell = start.plusDays(row * 7L + col);
                int cellX = gridX + col * CELL_W;
                int cellY = gridTop + row * CELL_H;
                boolean inMonth = cell.getMonthValue() == viewMonth.getMonthValue()
                        && cell.getYear() == viewMonth.getYear();
                boolean isToday = cell.equals(today);
                // When selected is null, equals returns false, so no pill is drawn.
                boolean isSelected = cell.equals(selected);
                boolean hovered = hit(mouseX, mouseY, cellX, cellY, CELL_W, CELL_H);

                // Hover is only highlighted on in-month cells, although filler cells are still
                // clickable.
                if (hovered && inMonth) {
                    g.fill(cellX + 2, cellY + 2, cellX + CELL_W - 2, cellY + CELL_H - 2, COL_DAY_HOVER_BG);
                }

                // selected pill — a filled accent rounded square with white text
                if (isSelected) {
                    int cx = cellX + CELL_W / 2;
                    int cy = cellY + CELL_H / 2;
                    // min(30, 26) / 2 - 2 = 11, so the pill and the ring are 22 x 22 px, centred
                    // in the cell.
                    int r = Math.min(CELL_W, CELL_H) / 2 - 2;
                    g.fill(cx - r, cy - r, cx + r, cy + r, COL_SELECTED_BG);
                    // quasi-rounded corners (clip the four corner pixels)
                    g.fill(cx - r, cy - r, cx - r + 1, cy - r + 1, COL_BG);
                    g.fill(cx + r - 1, cy - r, cx + r, cy - r + 1, COL_BG);
                    g.fill(cx - r, cy + r - 1, cx - r + 1, cy + r, COL_BG);
                    g.fill(cx + r - 1, cy + r - 1, cx + r, cy + r, COL_BG);
                } else if (isToday && inMonth) {
                    // today ring — 1-px accent outline, no fill
                    int cx = cellX + CELL_W / 2;
                    int cy = cellY + CELL_H / 2;
                    int r = Math.min(CELL_W, CELL_H) / 2 - 2;
                    g.fill(cx - r, cy - r, cx + r, cy - r + 1, COL_TODAY_RING);
                    g.fill(cx - r, cy + r - 1, cx + r, cy + r, COL_TODAY_RING);
                    g.fill(cx - r, cy - r, cx - r + 1, cy + r, COL_TODAY_RING);
                    g.fill(cx + r - 1, cy - r, cx + r, cy + r, COL_TODAY_RING);
                }

                // The selected text colour takes priority, so a selected filler day is drawn white
                // and not faded.
                int dayText = isSelected ? COL_SELECTED_TEXT : (inMonth ? COL_DAY : COL_DAY_FADED);
                String txt = Integer.toString(cell.getDayOfMonth());
                int tw = font.width(txt);
                g.drawString(font, txt, cellX + (CELL_W - tw) / 2, cellY + (CELL_H - 9) / 2, dayText, false);
            }
        }
    }

    private void drawArrow(GuiGraphics g, Font font, int x, int y, int w, int h, String glyph, int color) {
        int tw = font.width(glyph);
        g.drawString(font, glyph, x + (w - tw) / 2, y + (h - 9) / 2, color, false);
    }

    /** @return true if the click was consumed; every left click is consumed while the picker is open. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!open || button != 0) return false;
        int x = anchorX, y = anchorY, x2 = x + WIDTH, y2 = y + HEIGHT;
        // The upper bounds are exclusive, so the same half-open test as hit() applies. A click
        // exactly on x2 or y2 counts as outside.
        if (mouseX < x || mouseX >= x2 || mouseY < y || mouseY >= y2) {
            open = false;            // click outside ⇒ close the picker (modal-ish)
            return true;
        }
        // nav arrows
        int arrowBoxW = 20, arrowBoxH = 14;
        // This arrow geometry duplicates the geometry in render. Both places must change together,
        // or the hover highlight and the click target will drift apart.
        int prevX = x2 - arrowBoxW - PAD, prevY = y + 4;
        int nextX = x2 - arrowBoxW - PAD, nextY = y + HEADER_H - arrowBoxH - 4;
        // The arrows are tested before the day grid. They lie inside the header band, above
        // gridTop, so the two areas never overlap.
        if (hit(mouseX, mouseY, prevX, prevY, arrowBoxW, arrowBoxH)) {
            viewMonth = viewMonth.minusMonths(1);
            return true;
        }
        if (hit(mouseX, mouseY, nextX, nextY, arrowBoxW, arrowBoxH)) {
            viewMonth = viewMonth.plusMonths(1);
            return true;
        }
        // day cell
        int gridX = x + PAD;
        int gridTop = y + HEADER_H + WEEKDAY_H;
        if (mouseX >= gridX && mouseX < gridX + CELL_W * GRID_COLS
                && mouseY >= gridTop && mouseY < gridTop + CELL_H * GRID_ROWS) {
            // The enclosing range check guarantees col is 0..6 and row is 0..5, so the cast cannot
            // index outside the grid.
            int col = (int) ((mouseX - gridX) / (double) CELL_W);
            int row = (int) ((mouseY - gridTop) / (double) CELL_H);
            LocalDate firstOfMonth = viewMonth.withDayOfMonth(1);
            int firstWeekday = firstOfMonth.getDayOfWeek().getValue();
            // This must stay identical to the calculation in render. Otherwise a click would pick
            // a different date from the one drawn under the cursor.
            int leadingBlanks = (firstWeekday + 6) % 7;
            LocalDate start = firstOfMonth.minusDays(leadingBlanks);
            // Filler cells are not excluded here. Clicking a faded leading or trailing day picks
            // that date in the neighbouring month.
            LocalDate pick = start.plusDays(row * 7L + col);
            this.selected = pick;
            open = false;
            // selected is updated and the popup closed before the callback runs. The callback
            // therefore sees the picker already closed and can reopen it.
            if (onPick != null) onPick.accept(formatGerman(pick));
            return true;
        }
        // anywhere else inside the popup ⇒ swallow the click so it does not fall through
        return true;
    }

    private static boolean hit(double mx, double my, int x, int y, int w, int h) {
        // The test is half-open: the left and top edges are inside, the right and bottom edges are
        // outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String capitalize(String s) {
        // Null and empty strings are returned unchanged rather than throwing.
        if (s == null || s.isEmpty()) return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
