package com.fenravan.iv.client.tutorial;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.screen.CreatorImageHelper;

import java.util.Locale;

/**
 * Unified read-only view over both VRRW-curated
 * {@link VideoGuideEntry} rows and creator-published
 * {@link GroupData.CreatorTutorialCard} rows, so a single card renderer
 * can show both kinds.
 */
public sealed interface TutorialView
        permits TutorialView.VrrwView, TutorialView.CreatorView {

    /** Prefixed id so a VRRW entry and a creator card with the same
     *  underlying id never collide. */
    String id();

    String title();
    String description();
    String videoUrl();
    String videoId();
    String category();
    /** Where this entry belongs in the UI. For VRRW entries that is the
     *  literal {@link VrrwView#TAB_VRRW_ID}; for creator entries it is
     *  the owner member id. */
    String sourceTabId();
    /** Display label for the row. For VRRW: {@code "VRRW"}.
     *  For creator entries: the tab label supplied by the caller. */
    String sourceLabel();
    /** Catalog-supplied URL where available, otherwise the YouTube
     *  thumbnail for the video. */
    String thumbnailUrl();

    /** Lowercase contains-match against title/description/category/sourceLabel. */
    default boolean matches(String lowerCaseQuery) {
        // A blank or null query matches nothing, so an empty search box shows no rows rather than
        // every row.
        if (lowerCaseQuery == null || lowerCaseQuery.isBlank()) return false;
        // Fields are joined with spaces, so a query can match across the end of one field and the
        // start of the next.
        String hay = (title() + " " + description() + " " + category() + " " + sourceLabel())
                .toLowerCase(Locale.ROOT);
        // The query is expected to be lowercased already; an uppercase query never matches because
        // only the haystack is lowercased.
        return hay.contains(lowerCaseQuery);
    }

    /** Wraps a curated VRRW {@link VideoGuideEntry}. */
    record VrrwView(VideoGuideEntry e) implements TutorialView {
        /** Marker sourceTabId that identifies VRRW rows. */
        public static final String TAB_VRRW_ID = "__vrrw__";

        /**
         * Prefix keeps ids from the two kinds apart, e.g. "vrrw:7" versus "creator:7".
         */
        @Override public String id() { return "vrrw:" + e.id(); }
        @Override public String title() { return e.title(); }
        @Override public String description() { return e.description(); }
        @Override public String videoUrl() { return e.videoUrl(); }
        @Override public String videoId() { return e.videoId(); }
        @Override public String category() { return e.category(); }
        @Override public String sourceTabId() { return TAB_VRRW_ID; }
        @Override public String sourceLabel() { return "VRRW"; }
        @Override public String thumbnailUrl() {
            // A blank catalog thumbnail falls back to the one derived from the video URL.
            return (e.thumbnailUrl() != null && !e.thumbnailUrl().isBlank())
                    ? e.thumbnailUrl()
                    : CreatorImageHelper.youtubeThumbnailUrl(e.videoUrl());
        }
        /**
         * Delegates to the entry's own matching, which also covers tab name and tags but not the
         * "VRRW" label.
         */
        @Override public boolean matches(String lowerCaseQuery) {
            return e.matches(lowerCaseQuery);
        }
        /** The entry's tab name, falling back to its title when blank. */
        public String tabLabel() {
            return e.tabName().isBlank() ? e.title() : e.tabName();
        }
    }

    /** Wraps a creator-published {@link GroupData.CreatorTutorialCard}.
     *  The {@code tabLabel} is resolved by the caller. */
    record CreatorView(GroupData.CreatorTutorialCard c, String tabLabel) implements TutorialView {
        @Override public String id() { return "creator:" + c.tutorialId(); }
        /**
         * Creator card fields may be null; they are mapped to empty strings so callers can
         * concatenate and lowercase them without null checks.
         */
        @Override public String title() { return c.title() == null ? "" : c.title(); }
        @Override public String description() { return c.description() == null ? "" : c.description(); }
        @Override public String videoUrl() { return c.videoUrl() == null ? "" : c.videoUrl(); }
        @Override public String videoId() {
            // The id is derived from the URL each call; an unparseable URL yields an empty id.
            String v = CreatorImageHelper.extractYouTubeVideoId(c.videoUrl());
            return v == null ? "" : v;
        }
        @Override public String category() { return c.category() == null ? "" : c.category(); }
        @Override public String sourceTabId() { return c.ownerMemberId() == null ? "" : c.ownerMemberId(); }
        @Override public String sourceLabel() { return tabLabel; }
        /**
         * Creator cards always use the thumbnail derived from the video URL.
         */
        @Override public String thumbnailUrl() {
            return CreatorImageHelper.youtubeThumbnailUrl(c.videoUrl());
        }
    }
}
