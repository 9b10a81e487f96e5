/*
 * Holds one curated video guide in normalized form: the factories turn nulls into empty strings,
 * derive the video id from the URL through extractVideoId and sanitize, and copy the tags. Because
 * of that, matches can read every field without null checks when the entry was built through of.
 * VideoGuideService builds these from feed JSON and skips any whose derived id is blank.
 */
package com.fenravan.iv.client.tutorial;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

public record VideoGuideEntry(
        String id,
        String title,
        String description,
        String videoUrl,
        String videoId,
        String tabName,
        int tabOrder,
        String category,
        List<String> tags,
        String thumbnailUrl,
        boolean featured,
        String updatedAt
) {
    public static VideoGuideEntry of(String id, String title, String description,
                                     String videoUrl, String tabName, int tabOrder,
                                     String category) {
        // Short form for hand-built entries: no tags, no thumbnail URL (so TutorialView falls back
        // to the YouTube thumbnail), not featured, and no update time.
        return of(id, title, description, videoUrl, tabName, tabOrder, category, List.of(), "", false, "");
    }

    public static VideoGuideEntry of(String id, String title, String description,
                                     String videoUrl, String tabName, int tabOrder,
                                     String category, List<String> tags,
                                     String thumbnailUrl, boolean featured, String updatedAt) {
        // A null id (blank URL, or nothing left after sanitize) is stored as an empty string,
        // which VideoGuideService treats as unusable.
        String safeVideoId = extractVideoId(videoUrl);
        // A blank tab name falls back to the title so every entry has a label; tags become an
        // unmodifiable copy, and a null list becomes empty.
        return new VideoGuideEntry(
                nullSafe(id),
                nullSafe(title),
                nullSafe(description),
                nullSafe(videoUrl),
                safeVideoId == null ? "" : safeVideoId,
                nullSafe(tabName).isBlank() ? nullSafe(title) : nullSafe(tabName),
                tabOrder,
                nullSafe(category),
                tags == null ? List.of() : List.copyOf(tags),
                nullSafe(thumbnailUrl),
                featured,
                nullSafe(updatedAt)
        );
    }

    /**
     * The caller must lowercase the query; only the fields are lowered here. A null or blank query
     * matches nothing rather than everything. Tags are joined with spaces, so one query can span
     * two adjacent tags.
     */
    public boolean matches(String lowerCaseQuery) {
        if (lowerCaseQuery == null || lowerCaseQuery.isBlank()) return false;
        return title.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)
                || description.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)
                || tabName.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)
                || category.toLowerCase(Locale.ROOT).contains(lowerCaseQuery)
                || String.join(" ", tags).toLowerCase(Locale.ROOT).contains(lowerCaseQuery);
    }

    /**
     * Example: a youtu.be link with path /abc123 and query t=5 gives abc123 from the path; a
     * youtube.com /watch link with query v=abc123&t=5 gives the decoded v parameter, abc123.
     */
    public static String extractVideoId(String url) {
        if (url == null || url.isBlank()) return null;
        try {
            URI uri = URI.create(url.trim());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            if (host.contains("youtu.be")) {
                String shortPath = path.startsWith("/") ? path.substring(1) : path;
                int slash = shortPath.indexOf('/');
                if (slash >= 0) shortPath = shortPath.substring(0, slash);
                return sanitize(shortPath);
            }
            if (host.contains("youtube.com") || host.contains("youtube-nocookie.com")) {
                if ("/watch".equals(path)) {
                    String query = uri.getRawQuery();
                    if (query != null) {
                        for (String part : query.split("&")) {
                            int eq = part.indexOf('=');
                            if (eq > 0 && "v".equals(part.substring(0, eq))) {
                                return sanitize(URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                            }
                        }
                    }
                }
                // Embed, shorts and live paths carry the id as the next path segment; sanitize
                // drops anything after it.
                if (path.startsWith("/embed/")) return sanitize(path.substring("/embed/".length()));
                if (path.startsWith("/shorts/")) return sanitize(path.substring("/shorts/".length()));
                if (path.startsWith("/live/")) return sanitize(path.substring("/live/".length()));
            }
        } catch (Exception ignored) {
        }
        // Reached when the URL does not parse or no pattern matched; a bare id such as abc123
        // passes through sanitize unchanged.
        return sanitize(url.trim());
    }

    /**
     * Keeps only the text before the first '?', then before '&', then before '/'; e.g.
     * abc123/x?t=1 becomes abc123. Returns null, not an empty string, when nothing is left.
     */
    private static String sanitize(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String cleaned = raw;
        int q = cleaned.indexOf('?');
        if (q >= 0) cleaned = cleaned.substring(0, q);
        int amp = cleaned.indexOf('&');
        if (amp >= 0) cleaned = cleaned.substring(0, amp);
        int slash = cleaned.indexOf('/');
        if (slash >= 0) cleaned = cleaned.substring(0, slash);
        return cleaned.isBlank() ? null : cleaned;
    }

    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }
}
