/*
 * Derives the prison panel's centred bounds and section offsets from the screen size, and maps
 * mouse heights to 13 px warrant rows.
 */
package com.fenravan.iv.client.screen;

public record PrisonScreenLayout(int x, int y, int width, int height, int tableTop, int tableBottom, int footerTop, boolean compact) {
    public static PrisonScreenLayout of(int screenWidth, int screenHeight) {
        int w = Math.max(1, Math.min(480, screenWidth - 16));
        int h = Math.max(1, Math.min(410, screenHeight - 16));
        int x = Math.max(0, (screenWidth - w) / 2);
        int y = Math.max(0, (screenHeight - h) / 2);
        // Panels under 290 px high are compact, which moves the table up by 40 px.
        boolean compact = h < 290;
        int footer = Math.max(y + 60, y + h - 74);
        int table = y + (compact ? 91 : 131);
        // The table bottom is 4 px above the footer and tableTop is capped there, so a short panel
        // gives zero rows.
        return new PrisonScreenLayout(x, y, w, h, Math.min(table, footer - 4), footer - 4, footer, compact);
    }

    public int rows() {
        return Math.max(0, (tableBottom - tableTop) / 13);
    }

    public int rowAt(double mouseY) {
        int row = (int) Math.floor((mouseY - tableTop) / 13.0);
        return row >= 0 && row < rows() ? row : -1;
    }
}
