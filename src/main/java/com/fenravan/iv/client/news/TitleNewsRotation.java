/*
 * Builds and rotates the title-screen news slides. requestRefresh starts two independent fetches:
 * the news callback turns active rows into slides (pinned first, the milestones slide last) and
 * publishes them as one immutable list, and the milestones callback stores the follower count,
 * rows and error. current picks the slide from the wall clock, so every caller sees the same slide
 * without stored rotation state. clearCache empties the slides and resets the fetch time.
 */
package com.fenravan.iv.client.news;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Util;

/**
 * The rotating news tile of the title screen: the active news slides and, when enabled, the
 * community milestones slide, each shown for its duration times its weight in a fixed cycle.
 * Slides and milestones are fetched at most every five minutes.
 */
public final class TitleNewsRotation {
    /**
     * 300000 ms.
     */
    private static final long REFRESH_MS = 5 * 60_000L;

    /**
     * seconds is the full slot length, already multiplied by the weight.
     */
    public record Slide(String kind, String title, String body, String imageUrl, String linkUrl, int seconds) {}

    private static volatile List<Slide> slides = List.of();
    private static volatile long fetchedAt;
    /**
     * Cleared only by the news callback; the milestones fetch is not tracked by it.
     */
    private static volatile boolean loading;
    private static volatile long followers;
    private static volatile List<WixGroupsApiService.MilestoneInfo> milestones = List.of();
    private static volatile boolean milestonesLoaded;
    private static volatile String milestonesError = "";

    private TitleNewsRotation() {}

    public static void clearCache() {
        slides = List.of();
        fetchedAt = 0L;
        milestonesLoaded = false;
    }

    public static void requestRefresh() {
        long now = Util.getMillis();
        // && binds tighter than ||: skipped while loading, or when fetched less than five minutes
        // ago; fetchedAt 0 means never fetched.
        if (loading || fetchedAt != 0L && now - fetchedAt < REFRESH_MS) return;
        loading = true;
        WixGroupsApiService.fetchNewsRotation((rows, settings, error) -> {
            List<Slide> next = new ArrayList<>();
            if (rows != null) {
                for (WixGroupsApiService.AdminVrrwNewsRow r : rows) {
                    // Inactive rows and rows of kind AD never become slides.
                    if (!r.active() || "AD".equalsIgnoreCase(r.kind())) continue;
                    // Slot = max(3, duration) × max(1, weight): duration 2 with weight 0 gives 3
                    // s; duration 10 with weight 2 gives 20 s.
                    Slide slide = new Slide("NEWS", nz(r.title()), nz(r.body()), nz(r.imageUrl()), nz(r.linkUrl()),
                            Math.max(3, r.durationSeconds()) * Math.max(1, r.weight()));
                    // Pinned slides go to the front, so several pinned rows end up in reverse
                    // arrival order.
                    if (r.pinned()) next.add(0, slide); else next.add(slide);
                }
            }
            // The milestones slide, when enabled, is always the last one in the cycle.
            if (settings != null && settings.milestonesEnabled()) {
                next.add(new Slide("MILESTONES", "", "", "", "",
                        Math.max(3, settings.milestonesDuration()) * Math.max(1, settings.milestonesWeight())));
            }
            // Published as one immutable list in a single volatile write.
            slides = List.copyOf(next);
            fetchedAt = Util.getMillis();
            loading = false;
        });
        // Fetched alongside the news, whatever the news result is.
        WixGroupsApiService.fetchMilestones((count, rows, error) -> {
            // A null count shows as 0 followers.
            followers = count == null ? 0L : count;
            milestones = rows == null ? List.of() : List.copyOf(rows);
            milestonesError = error == null ? "" : error;
            milestonesLoaded = true;
        });
    }

    /** The slide due now, or null when there is none. */
    public static Slide current() {
        List<Slide> all = slides;
        if (all.isEmpty()) return null;
        long total = all.stream().mapToLong(Slide::seconds).sum();
        // Slides of 20 and 6 s give a 26 s cycle: at second 1000, 1000 % 26 = 12 picks the first;
        // at second 1010, 22 − 20 = 2 picks the second.
        long at = (Util.getMillis() / 1000L) % Math.max(1L, total);
        for (Slide s : all) {
            if (at < s.seconds()) return s;
            at -= s.seconds();
        }
        return all.get(0);
    }

    public static long followers() { return followers; }

    public static List<WixGroupsApiService.MilestoneInfo> milestones() { return milestones; }

    public static boolean milestonesLoaded() { return milestonesLoaded; }

    public static String milestonesError() { return milestonesError; }

    /**
     * Turns null into an empty string.
     */
    private static String nz(String s) { return s == null ? "" : s; }
}
