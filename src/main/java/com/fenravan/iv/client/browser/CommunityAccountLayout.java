package com.fenravan.iv.client.browser;

/**
 * Layout of the account strip above the community chat: the connect button and the disconnect
 * button right-aligned, the status text filling the rest. A part that is not shown gets a
 * zero-sized box. Boxes are relative to the strip's corner.
 */
final class CommunityAccountLayout {
    record Box(int x, int y, int w, int h) {
        static final Box NONE = new Box(0, 0, 0, 0);
    }

    record Layout(Box primary, Box disconnect, Box status) {}

    private static final int PAD = 4;
    private static final int GAP = 4;

    private CommunityAccountLayout() {}

    static Layout compute(int width, int height, boolean primary, boolean disconnect) {
        // Buttons are at most 20 high, with PAD above and below. A 28-high strip gives 20, a
        // 16-high strip gives 8, and a strip 8 high or less gives 0, which hides both buttons.
        int buttonH = Math.max(0, Math.min(20, height - 2 * PAD));
        int y = Math.max(0, (height - buttonH) / 2);
        int right = width - PAD;
        Box disconnectBox = Box.NONE;
        if (disconnect && buttonH > 0) {
            // A quarter of the inner width, capped at 90. For a strip 300 wide: (300 - 8) / 4 =
            // 73.
            int w = Math.max(0, Math.min(90, (width - 2 * PAD) / 4));
            disconnectBox = new Box(right - w, y, w, buttonH);
            right -= w + GAP;
        }
        Box primaryBox = Box.NONE;
        if (primary && buttonH > 0) {
            // Sits left of the disconnect button. It takes a third of the inner width, capped at
            // 120: 292 / 3 = 97 for a strip 300 wide.
            int w = Math.max(0, Math.min(120, (width - 2 * PAD) / 3));
            primaryBox = new Box(right - w, y, w, buttonH);
            right -= w + GAP;
        }
        // With both buttons in a strip 300 wide: right = 296 - 77 - 101 = 118, so the status text
        // is 114 wide.
        int statusW = Math.max(0, right - PAD);
        // The status row is at most 9 high, centred vertically, and shrinks with a strip lower
        // than 9.
        return new Layout(primaryBox, disconnectBox, new Box(PAD, Math.max(0, (height - 9) / 2), statusW, Math.min(height, 9)));
    }
}
