/*
 * Sorts group items and packs them into fixed-height rows that each fill the given width. It then
 * answers visibility and hit-test queries for a viewport that shows a whole number of rows.
 * compute returns an immutable Layout. The visible and hit methods take a scroll position in rows
 * and clamp it with maxScrollRow. A width below 24, or a height below the row height, yields an
 * empty layout.
 */
package com.fenravan.iv.client.browser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Dependency-free helper that packs group chips into wrapped title lines. */
public final class TitleGroupFlowLayout {
    private TitleGroupFlowLayout() {}

    /** Input descriptor. */
    public record Item(String key, String name, Integer memberCount, int measuredWidth) {}

    /**
     * Positioned chip. {@code index} is the position after sorting by
     * descending member count, alphabetical name and key.
     */
    public record Chip(Item item, int index, int row, int x, int y, int width, int height) {}

    /**
     * Chip y values are row * stride(), and scrolling is measured in whole rows.
     */
    public record Layout(List<Chip> chips, int width, int rowHeight, int gap,
                         int totalRows, int visibleRows) {
        public int stride() { return rowHeight + gap; }
        public int maxScrollRow() { return Math.max(0, totalRows - visibleRows); }
        public int viewportHeight() {
            // There is no gap after the last visible row. For example, 3 rows with height 12 and
            // gap 4 give 3 * 16 - 4 = 44.
            return visibleRows == 0 ? 0 : (visibleRows * stride()) - gap;
        }
        public int clampScroll(int row) {
            return Math.max(0, Math.min(maxScrollRow(), row));
        }
        public boolean visible(Chip chip, int scroll) {
            int first = clampScroll(scroll);
            return chip.row() >= first && chip.row() < first + visibleRows;
        }
        /** Mouse coordinates are local to a viewport positioned at integer row {@code scroll}. */
        public Chip hit(double x, double y, int scroll) {
            if (x < 0 || x >= width || y < 0 || y >= viewportHeight()) return null;
            // The pixels of the rows scrolled past are subtracted from each chip's y to get
            // viewport-local coordinates.
            int offset = clampScroll(scroll) * stride();
            for (Chip chip : chips) {
                if (!visible(chip, scroll)) continue;
                int local = chip.y() - offset;
                if (x >= chip.x() && x < chip.x() + chip.width()
                        && y >= local && y < local + chip.height()) return chip;
            }
            return null;
        }
    }

    private static int count(Item item) {
        // A null or negative count maps to -1, so in the reversed order such items sort after
        // groups with zero members.
        return item.memberCount() == null || item.memberCount() < 0 ? -1 : item.memberCount();
    }

    public static Layout compute(List<Item> source, int width, int height,
                                 int rowHeight, int gap) {
        int safeWidth = Math.max(0, width);
        int viewport = Math.max(0, height);
        // Rows are at least 12 pixels tall, even if a smaller rowHeight is requested.
        int safeHeight = Math.max(12, rowHeight);
        int safeGap = Math.max(0, gap);
        if (safeWidth < 24 || viewport < safeHeight) {
            return new Layout(List.of(), safeWidth, safeHeight, safeGap, 0, 0);
        }

        List<Item> sorted = new ArrayList<>(source);
        // Sorts by descending count, then by case-insensitive name, then by key for a stable order
        // on ties.
        sorted.sort(Comparator.comparingInt(TitleGroupFlowLayout::count).reversed()
                .thenComparing(item -> item.name().toLowerCase(Locale.ROOT))
                .thenComparing(Item::key));

        List<Chip> chips = new ArrayList<>();
        int index = 0;
        int row = 0;
        while (index < sorted.size()) {
            int first = index;
            int used = 0;
            List<Integer> widths = new ArrayList<>();
            while (index < sorted.size()) {
                // Each chip is between 32 and safeWidth pixels wide, so an item wider than the row
                // gets a row of its own at full width.
                int clamped = Math.min(safeWidth, Math.max(32, sorted.get(index).measuredWidth()));
                int spacing = widths.isEmpty() ? 0 : safeGap;
                // The first chip of a row is always accepted, so every pass of the outer loop
                // consumes at least one item.
                if (!widths.isEmpty() && used + spacing + clamped > safeWidth) break;
                used += spacing + clamped;
                widths.add(clamped);
                index++;
            }
            // Stretch each row to the full width, distributing free pixels deterministically.
            int extraTotal = safeWidth - used;
            int placed = 0;
            for (int w = 0; w < widths.size(); w++) {
                // Spreads the leftover pixels evenly, and the earlier chips get one extra each for
                // the remainder. For example, safeWidth 110 with widths 30, 30, 32 and gap 4
                // leaves 10 pixels. That gives 4, 3, 3 extra, so the widths become 34, 33, 35.
                int extra = (extraTotal / widths.size()) + (w < extraTotal % widths.size() ? 1 : 0);
                int chipWidth = widths.get(w) + extra;
                chips.add(new Chip(sorted.get(first + w), first + w, row,
                        placed, row * (safeHeight + safeGap), chipWidth, safeHeight));
                placed += chipWidth + safeGap;
            }
            row++;
        }
        // Counts how many full rows plus gaps fit, with a minimum of 1. For example, viewport 44,
        // row height 12 and gap 4 give 48 / 16 = 3.
        int visibleRows = Math.max(1, (viewport + safeGap) / (safeHeight + safeGap));
        return new Layout(List.copyOf(chips), safeWidth, safeHeight, safeGap, row, visibleRows);
    }
}
