package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.server.VRRWRemoteTextureCache;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** Remote images (avatars, thumbnails, mockups) on the creator and admin screens. */
public final class CreatorImageHelper {
    /** An 11-character YouTube video id after watch?v=, youtu.be/, embed/, shorts/ or live/. */
    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:[?&]v=|youtu\\.be/|/embed/|/shorts/|/live/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])");
    /** URLs already requested, so a missing image is fetched once and not every frame. */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private CreatorImageHelper() {}

    /** The video id of a YouTube link, or null when the link is not one. */
    public static String extractYouTubeVideoId(String url) {
        if (url == null) return null;
        // A link that is malformed or not on a YouTube host yields null before the pattern is
        // tried.
        try {
            String host = URI.create(url.trim()).getHost();
            if (host == null || !(host.endsWith("youtube.com") || host.endsWith("youtu.be") || host.endsWith("youtube-nocookie.com"))) {
                return null;
            }
        } catch (RuntimeException e) {
            return null;
        }
        Matcher m = YOUTUBE_ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** YouTube's medium-quality thumbnail of a video link, or null for other links. */
    public static String youtubeThumbnailUrl(String videoUrl) {
        String id = extractYouTubeVideoId(videoUrl);
        return id == null ? null : "https://i.ytimg.com/vi/" + id + "/mqdefault.jpg";
    }

    /**
     * Draws the image stretched over the box once it is loaded, the background colour until then
     * (or when the URL is empty or refused).
     */
    public static void drawRemoteImage(GuiGraphics g, String url, int x, int y, int w, int h, int background) {
        // The background is filled first, so it shows until the image loads and behind any
        // transparent parts.
        g.fill(x, y, x + w, y + h, background);
        if (url == null || url.isBlank()) return;
        ResourceLocation texture = VRRWRemoteTextureCache.get(url);
        if (texture == null) {
            if (REQUESTED.add(url)) VRRWRemoteTextureCache.request(url, null);
            return;
        }
        // Texture coordinates 0..1 over a 1x1 size stretch the whole image across w by h.
        g.blit(texture, x, y, w, h, 0.0F, 0.0F, 1, 1, 1, 1);
    }
}
