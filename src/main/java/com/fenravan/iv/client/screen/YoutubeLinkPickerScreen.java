/*
 * Lists the user's active creator-group video links, lets them pick one, previews it with a
 * thumbnail and an editable caption, and publishes a post with that link to the target group. The
 * field selected sets the mode: null means list mode and non-null means preview mode. init adds
 * the widgets for the current mode, and rebuild reruns it after each mode change. render and
 * mouseClicked compute the same card geometry, so what is drawn and what can be clicked line up.
 * doSend uses the sending flag to block repeat publishes while a request is pending.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.ui.VrrwCosmos;
import com.fenravan.iv.client.ui.VrrwUiKit;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * In-game YouTube link picker.
 *
 * <ol>
 *   <li>Loads the user's creator group links (only active entries are shown).</li>
 *   <li>On click, shows a preview with thumbnail + the user can add an
 *       optional caption.</li>
 *   <li>"Send" creates a post with the selected link in the target group.</li>
 * </ol>
 */
public class YoutubeLinkPickerScreen extends Screen {

    /**
     * Prefix for every translation key this screen uses; each key is built by appending a suffix,
     * as in K + "title".
     */
    private static final String K = "iv.groups.youtube_link.";

    private final Screen parent;
    private final String groupSlug;
    private final String groupId;
    private final Runnable afterSend;

    /**
     * Holds only active links. The async load callback clears and refills it, so render and
     * mouseClicked loop over a copy.
     */
    private final List<GroupData.MyCreatorGroupLink> links = new ArrayList<>();
    /**
     * Drawn near the bottom whenever it is not empty; load and doSend set it.
     */
    private String status = "";
    /**
     * List-mode scroll offset in pixels; mouseScrolled keeps it at zero or above but sets no upper
     * limit.
     */
    private int scrollY = 0;

    // Preview state
    private GroupData.MyCreatorGroupLink selected;
    /**
     * Created again on each preview-mode init; doSend reads the caption from it.
     */
    private EditBox captionBox;
    /**
     * True from Send until the publish callback runs, so further Send clicks do nothing in that
     * time.
     */
    private boolean sending;
    /**
     * Thumbnail URLs already handed to the texture cache. render runs every frame, so this stops
     * it from asking for the same URL more than once per screen instance.
     */
    private final Set<String> requestedThumbs = new HashSet<>();

    /**
     * @param parent     Screen that opened us; returned to on close.
     * @param groupSlug  Target group's slug for the post write.
     * @param groupId    Target group's id (used by the API call).
     * @param afterSend  Callback fired once the publish succeeds.
     */
    public YoutubeLinkPickerScreen(Screen parent, String groupSlug, String groupId, Runnable afterSend) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
        this.groupSlug = groupSlug;
        this.groupId = groupId;
        this.afterSend = afterSend;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new VrrwButton(8, 8, 80, 20,
                Component.translatable(K + "back"),
                b -> {
                    // In preview mode Back returns to the list; in list mode it closes the screen.
                    if (selected != null) {
                        // Drop the preview and return to the list.
                        selected = null;
                        rebuild();
                    } else {
                        onClose();
                    }
                }, 0xFF6FE7FF));

        // The caption box width is capped at 520 with at least 20 px free on each side; e.g. width
        // 400 gives panelW 360 and x = 200 - 180 = 20.
        if (selected != null) {
            // Preview mode - caption EditBox + Send + Back
            int cx = width / 2;
            int panelW = Math.min(520, width - 40);
            int x = cx - panelW / 2;
            captionBox = new EditBox(font, x, height - 64, panelW, 18,
                    Component.translatable(K + "caption"));
            captionBox.setMaxLength(300);
            captionBox.setHint(Component.literal(selected.label() == null ? "" : selected.label()));
            // The link label serves as both hint and starting caption; a null label becomes an
            // empty string.
            captionBox.setValue(selected.label() == null ? "" : selected.label());
            addRenderableWidget(captionBox);
            addRenderableWidget(new VrrwButton(cx - 100, height - 30, 90, 20,
                    Component.translatable(K + "send"),
                    b -> doSend(), 0xFF6FE7FF));
            addRenderableWidget(new VrrwButton(cx + 10, height - 30, 90, 20,
                    Component.translatable(K + "back"),
                    b -> { selected = null; rebuild(); }, 0xFF6FE7FF));
        } else if (links.isEmpty()) {
            // A fetch runs only in list mode and only when no links are held, so an empty or
            // failed result causes a new fetch on every later rebuild into list mode.
            load();
        }
    }

    /**
     * Removes every widget and reruns init, so the buttons match the current value of selected.
     */
    private void rebuild() {
        clearWidgets();
        super.init();
        init();
    }

    private void load() {
        status = Component.translatable("iv.admin.videos.status.loading").getString();
        WixGroupsApiService.fetchMyGroupLinks((list, err) -> {
            // Clearing first means a repeated load replaces the list and does not duplicate
            // entries.
            links.clear();
            if (err == null && list != null) {
                // Only active links are shown.
                for (GroupData.MyCreatorGroupLink l : list) {
                    if (l.isActive()) links.add(l);
                }
            }
            // An error message takes priority; otherwise the "empty" text shows only when no
            // active link remains, and the status is blank when there are links.
            status = err != null ? err
                    : (links.isEmpty() ? Component.translatable(K + "empty").getString() : "");
        });
    }

    private void doSend() {
        if (sending || selected == null) return;
        sending = true;
        String caption = captionBox == null ? "" : captionBox.getValue().trim();
        // Same fallback as the preview: the stored thumbnail URL, else one derived from the video
        // URL, which may be empty.
        String thumb = selected.thumbnailUrl() != null && !selected.thumbnailUrl().isEmpty()
                ? selected.thumbnailUrl()
                : deriveYoutubeThumbnail(selected.videoUrl());
        status = Component.translatable(K + "sending").getString();
        String linkId = selected.linkId();
        WixGroupsApiService.createPostWithYtLink(
                groupSlug, caption, thumb, linkId, groupId,
                ok -> {
                    // Reset on both outcomes, so a failed publish can be retried with Send.
                    sending = false;
                    if (ok) {
                        // The callback runs before onClose returns to the parent screen.
                        if (afterSend != null) afterSend.run();
                        onClose();
                    } else {
                        status = Component.translatable(K + "send_failed").getString();
                    }
                });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, Component.translatable(K + (selected == null ? "title" : "compose_title")),
                width / 2, 12, 0xFFE74C3C);

        if (selected == null) {
            // ----- List mode -----
            int cardH = 40;
            int cardGap = 4;
            int panelW = Math.min(width - 40, 520);
            int x = (width - panelW) / 2;
            int topY = 42;
            int y = topY - scrollY;
            for (GroupData.MyCreatorGroupLink l : new ArrayList<>(links)) {
                // Cards scrolled above topY are skipped but still move y forward; drawing stops at
                // the first card that starts below height - 24.
                if (y + cardH < topY) { y += cardH + cardGap; continue; }
                if (y > height - 24) break;
                g.fill(x, y, x + panelW, y + cardH, 0xFF111820);
                g.fill(x, y, x + panelW, y + 1, 0xFFE74C3C);
                String title = l.label() == null || l.label().isEmpty() ? l.videoUrl() : l.label();
                // Text is cut to panelW - 100 pixels so it stays clear of the Use button, and an
                // ellipsis is added.
                if (font.width(title) > panelW - 100) title = font.plainSubstrByWidth(title, panelW - 100) + "\u2026";
                g.drawString(font, title, x + 8, y + 6, 0xFFECF1F8, false);
                String sub = l.videoUrl();
                if (sub != null && font.width(sub) > panelW - 100)
                    sub = font.plainSubstrByWidth(sub, panelW - 100) + "\u2026";
                g.drawString(font, sub == null ? "" : sub, x + 8, y + 22, 0xFF8A96A5, false);
                // The Use button is 60 by 22 px, placed 70 px in from the card's right edge;
                // mouseClicked tests the same rectangle.
                int useX = x + panelW - 70;
                boolean hover = isInRect(mouseX, mouseY, useX, y + 8, 60, 22);
                g.fill(useX, y + 8, useX + 60, y + 30, hover ? 0xFF2EA043 : 0xFF238636);
                g.drawCenteredString(font, Component.translatable(K + "use"), useX + 30, y + 14, 0xFFFFFFFF);
                y += cardH + cardGap;
            }
        } else {
            // ----- Preview mode -----
            int cx = width / 2;
            // 16:9 thumbnail, up to 70% of the screen width.
            int thumbMaxW = Math.min(720, (int)(width * 0.70));
            int thumbW = thumbMaxW;
            // The height is first fitted to 16:9 and then limited by free space. E.g. width 1000
            // gives thumbW 700 and thumbH 393; with height 480 only 320 fits, so thumbH becomes
            // 320 and thumbW becomes 568.
            int thumbH = (int)(thumbW * 9.0 / 16.0);
            // Reserve enough space for the title + URL text + caption
            // EditBox + buttons underneath so the thumbnail never grows
            // past the panel.
            int thumbAvailH = height - 160;
            if (thumbH > thumbAvailH) {
                thumbH = thumbAvailH;
                thumbW = (int)(thumbH * 16.0 / 9.0);
            }
            int thumbX = cx - thumbW / 2;
            int thumbY = 40;
            // Border + dark fill behind so async image load doesn't flash empty
            g.fill(thumbX - 2, thumbY - 2, thumbX + thumbW + 2, thumbY + thumbH + 2, 0xFF1E2A36);
            g.fill(thumbX, thumbY, thumbX + thumbW, thumbY + thumbH, 0xFF0D1117);
            String thumbUrl = selected.thumbnailUrl() != null && !selected.thumbnailUrl().isEmpty()
                    ? selected.thumbnailUrl()
                    : deriveYoutubeThumbnail(selected.videoUrl());
            ResourceLocation tex = VRRWRemoteTextureCache.get(thumbUrl);
            // A fetch is started only when the texture is not cached, the URL is not empty and the
            // URL was not requested before. The callback ignores its result; a later frame finds
            // the texture through get.
            if (tex == null && thumbUrl != null && !thumbUrl.isEmpty() && !requestedThumbs.contains(thumbUrl)) {
                requestedThumbs.add(thumbUrl);
                VRRWRemoteTextureCache.request(thumbUrl, rl -> {});
            }
            if (tex != null) {
                // Draws the whole texture stretched to thumbW by thumbH, whatever the image's own
                // size.
                g.blit(tex, thumbX, thumbY, 0.0F, 0.0F, thumbW, thumbH, thumbW, thumbH);
            } else {
                g.drawCenteredString(font, Component.translatable("iv.draw.youtube_link_picker.lade_vorschau"), cx, thumbY + thumbH / 2 - 4, 0xFF8A96A5);
            }
            // The play square is a sixth of the thumbnail height but at least 36 px, and sits
            // centred on the thumbnail.
            int btn = Math.max(36, thumbH / 6);
            int bx2 = cx - btn / 2;
            int by2 = thumbY + (thumbH - btn) / 2;
            g.fill(bx2, by2, bx2 + btn, by2 + btn, 0xE0E74C3C);
            g.drawCenteredString(font, "\u25B6", bx2 + btn / 2, by2 + btn / 2 - 4, 0xFFFFFFFF);

            // Title + URL hint just below the thumbnail.
            String label = selected.label() == null ? selected.videoUrl() : selected.label();
            g.drawCenteredString(font, label, cx, thumbY + thumbH + 6, 0xFFECF1F8);
            g.drawCenteredString(font, selected.videoUrl(), cx, thumbY + thumbH + 18, 0xFF8A96A5);
        }

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, width / 2, height - 90, 0xFFCCCCCC);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // In preview mode only the widgets handle clicks.
        if (selected != null) return super.mouseClicked(mouseX, mouseY, button);
        int cardH = 40;
        int cardGap = 4;
        int panelW = Math.min(width - 40, 520);
        int x = (width - panelW) / 2;
        int topY = 42;
        int y = topY - scrollY;
        // The walk covers every card, including ones not drawn, using render's geometry; the first
        // Use button hit switches to preview mode.
        for (GroupData.MyCreatorGroupLink l : new ArrayList<>(links)) {
            int useX = x + panelW - 70;
            if (isInRect((int) mouseX, (int) mouseY, useX, y + 8, 60, 22)) {
                selected = l;
                rebuild();
                return true;
            }
            y += cardH + cardGap;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (selected == null) {
            // Each scroll unit moves the list 24 px and positive deltaY scrolls up; e.g. scrollY
            // 30 with deltaY 1 gives 6, and deltaY 2 would clamp to 0.
            scrollY = Math.max(0, scrollY - (int) Math.round(deltaY * 24));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    private static boolean isInRect(int mx, int my, int rx, int ry, int rw, int rh) {
        // Half-open test: the right and bottom edges are outside the rectangle.
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /** Best-effort 11-char YouTube id → hqdefault thumbnail URL, or "" if none. */
    private static String deriveYoutubeThumbnail(String videoUrl) {
        // Takes the id from the youtu.be path, from the v query parameter of youtube.com/watch, or
        // from the third path segment of /shorts/ or /embed/. E.g. "/shorts/ID" splits into "",
        // "shorts", "ID". An input URI.create rejects ends in the catch and returns "".
        if (videoUrl == null || videoUrl.isEmpty()) return "";
        try {
            URI uri = URI.create(videoUrl);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
            String id = "";
            if (host.endsWith("youtu.be")) {
                String path = uri.getPath();
                if (path != null && path.length() > 1) id = path.substring(1);
            } else if (host.contains("youtube.com")) {
                String path = uri.getPath() == null ? "" : uri.getPath();
                if (path.startsWith("/watch")) {
                    String q = uri.getQuery();
                    if (q != null) {
                        for (String kv : q.split("&")) {
                            int eq = kv.indexOf('=');
                            if (eq > 0 && "v".equals(kv.substring(0, eq))) {
                                id = kv.substring(eq + 1); break;
                            }
                        }
                    }
                } else if (path.startsWith("/shorts/") || path.startsWith("/embed/")) {
                    String[] parts = path.split("/");
                    if (parts.length >= 3) id = parts[2];
                }
            }
            // The id must be exactly 11 characters from letters, digits, _ and -; e.g. a youtu.be
            // path "/ID/extra" yields "ID/extra", which fails this check and gives "".
            if (!id.matches("[A-Za-z0-9_-]{11}")) return "";
            return "https://img.youtube.com/vi/" + id + "/hqdefault.jpg";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        VrrwCosmos.draw(graphics, width, height);
        // The panel starts at y 36 and leaves 72 px of vertical margin in total; both sizes are
        // kept at zero or above on tiny windows.
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, width - 16), Math.max(0, height - 72));
    }
}
