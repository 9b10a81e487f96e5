package com.fenravan.iv.client.browser;

import net.minecraft.Util;
import net.minecraft.network.chat.Component;

/** The community's follower count across all streaming platforms, refreshed every ten minutes. */
public final class CommunityFollowerTotal {
    private static final long REFRESH_MS = 10 * 60_000L;
    private static volatile int total;
    private static volatile long fetchedAt;
    private static volatile boolean loading;

    private CommunityFollowerTotal() {}

    public static void refreshIfStale() {
        // The first call fetches at once, because fetchedAt is still 0. The loading flag keeps a
        // second fetch from starting while one is running.
        if (loading || fetchedAt != 0L && Util.getMillis() - fetchedAt < REFRESH_MS) return;
        loading = true;
        WixGroupsApiService.fetchFollowerTotal(count -> {
            // A null count gives 0, yet fetchedAt is still set, so the next try waits the full ten
            // minutes and line() stays empty meanwhile.
            total = count == null ? 0 : count;
            fetchedAt = Util.getMillis();
            loading = false;
        });
    }

    public static int total() { return total; }

    /** "N followers" for the community screens, or empty while the total is unknown. */
    public static String line() {
        int t = total;
        // Grouped in the default locale, e.g. 12345 becomes "12,345".
        return t <= 0 ? "" : Component.translatable("iv.ui.news_rotation.followers_combined", String.format("%,d", t)).getString();
    }
}
