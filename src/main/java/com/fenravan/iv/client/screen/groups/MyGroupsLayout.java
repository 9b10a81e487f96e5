/*
 * Computes a centred panel clamped to 120–460 by 150–340 pixels, with y positions for rows,
 * pagination and buttons measured from its top and bottom.
 */
package com.fenravan.iv.client.screen.groups;

public record MyGroupsLayout(int x, int y, int width, int height, int rows, int rowY, int paginationY, int buttonsY) {
    public static MyGroupsLayout of(int screenWidth, int screenHeight) {
        int width = Math.max(120, Math.min(460, screenWidth - 24));
        int height = Math.max(150, Math.min(340, screenHeight - 24));
        int x = (screenWidth - width) / 2;
        int y = (screenHeight - height) / 2;
        // E.g. height 340 leaves 212 px, which fits 5 rows of 36 px; the count stays between 1 and
        // 6.
        int rows = Math.max(1, Math.min(6, (height - 128) / 36));
        return new MyGroupsLayout(x, y, width, height, rows, y + 58, y + height - 61, y + height - 31);
    }
}
