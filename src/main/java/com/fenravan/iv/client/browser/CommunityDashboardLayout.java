package com.fenravan.iv.client.browser;

/**
 * Splits the shared community banner into the video and the detail column beside it. The video
 * keeps the player's minimum physical size (400 px wide for Twitch, 320 otherwise); the detail
 * column takes about a third of the rest, and is dropped when it would be narrower than 100.
 */
final class CommunityDashboardLayout {
    private static final int GAP = 6;

    private CommunityDashboardLayout() {}

    static int detailWidth(int bannerWidth, double guiScale, boolean twitch) {
        // The physical width is divided by the GUI scale, and a scale below 1 counts as 1. Twitch
        // at scale 2 needs 200.
        int minVideo = (int) Math.ceil((twitch ? 400 : 320) / Math.max(1.0, guiScale));
        int detail = Math.max(120, Math.min(220, bannerWidth / 3));
        // Twitch at scale 2 with a 300-wide banner: detail 120 leaves 174 < 200, so detail becomes
        // 300 - 200 - 6 = 94, below 100, and the column is dropped.
        if (bannerWidth - detail - GAP < minVideo) detail = bannerWidth - minVideo - GAP;
        return detail < 100 ? 0 : detail;
    }
}
