/*
 * Lists live actions for the selected streaming platform as scrollable cards. Each card has a
 * call-to-action strip that opens either the in-game action screen or the website. reload fetches
 * activity asynchronously and keeps only project actions for the platform it was started for.
 * render redraws the cards every frame and records each strip's on-screen position in hits, which
 * mouseClicked then tests. The stored selection revision ties this screen to the shared platform
 * selection: when the selection changes, here or elsewhere, the next frame reloads.
 */
package com.fenravan.iv.client.browser;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class LiveActivityOverviewScreen extends Screen {
    private final Screen parent;
    private List<VrrwCommunityApi.Activity> items = List.of();
    /**
     * Rebuilt on every render with the screen coordinates of each card's clickable strip, so
     * clicks match the last drawn scroll position.
     */
    private final List<Hit> hits = new ArrayList<>();
    private boolean loading;
    private String status = "";
    private int scroll;
    private int maxScroll;
    /**
     * Selection revision that the current items belong to; reload sets it and render compares it.
     */
    private long revision = -1L;
    private record Hit(int y, int h, VrrwCommunityApi.Activity activity) {}

    public LiveActivityOverviewScreen(Screen parent) { super(VrrwCommunityUi.c("live_actions")); this.parent = parent; }
    /**
     * The content column is clamped to 80..640 pixels and centered. Example: width 854 gives a
     * column 640 wide starting at x 107.
     */
    private int contentW() { return Math.max(80, Math.min(640, width - 24)); }
    private int left() { return (width - contentW()) / 2; }

    @Override protected void init() {
        // The three bottom buttons split the column with two 6-pixel gaps: a column 640 wide gives
        // bw = (640 - 12) / 3 = 209.
        int x = left(), w = contentW(), bw = (w - 12) / 3;
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"), b -> onClose()).bounds(x, height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("refresh"), b -> reload()).bounds(x + bw + 6, height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("website"), b -> VrrwCommunityUi.openWebsite(VrrwCommunityPlatform.selectedId())).bounds(x + 2 * (bw + 6), height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Twitch  ↔  KICK"), b -> { VrrwCommunityPlatform.toggleSelection(); scroll = 0; reload(); })
                .bounds(x + Math.max(0, w - 112), 14, Math.min(w, 112), 20).build());
        reload();
    }

    private void reload() {
        final String platform = VrrwCommunityPlatform.selectedId();
        this.revision = VrrwCommunityPlatform.selectionRevision();
        this.loading = true;
        this.status = "";
        VrrwCommunityApi.fetchActivity(platform, response -> {
            // A response for a platform that is no longer selected is dropped, leaving loading set
            // for the newer request that replaced it.
            if (!platform.equals(VrrwCommunityPlatform.selectedId())) return;
            loading = false;
            if (response.success()) {
                items = response.data() == null ? List.of() : response.data().stream()
                        .filter(a -> platform.equalsIgnoreCase(a.platform()) && VrrwCommunityUi.isProjectAction(a.kind()))
                        .toList();
            } else {
                items = List.of();
                status = VrrwCommunityUi.error(response);
            }
        });
    }

    @Override public void render(GuiGraphics g, int mx, int my, float partialTick) {
        // Catches selection changes made outside this screen. reload updates the revision, so this
        // fires once per change.
        if (revision != VrrwCommunityPlatform.selectionRevision()) reload();
        g.fill(0, 0, width, height, 0xF00A0E15);
        int x = left(), w = contentW(), accent = VrrwCommunityUi.accent(VrrwCommunityPlatform.selectedId());
        g.fill(x, 14, x + 3, 47, accent);
        g.drawString(font, VrrwCommunityPlatform.selectedName(), x + 10, 14, accent, false);
        g.drawString(font, font.plainSubstrByWidth(VrrwCommunityUi.t("live_actions"), Math.max(40, w - 126)), x + 10, 29, 0xFFFFFFFF, false);
        g.drawString(font, font.plainSubstrByWidth(VrrwCommunityUi.t("influence"), w - 12), x + 10, 46, 0xFF9CACBF, false);
        hits.clear();
        // The list viewport runs from 68 down to 53 pixels above the bottom edge and is at least
        // one pixel tall; y starts shifted up by the scroll offset.
        int top = 68, bottom = Math.max(top + 1, height - 53), y = top - scroll;
        g.enableScissor(x, top, x + w, bottom);
        if (!loading && !items.isEmpty()) {
            for (var item : items) {
                boolean direct = item.modParticipationEnabled() && VrrwCommunityUi.isProjectAction(item.kind());
                int start = y;
                g.fill(x, y, x + w, y + 70, 0xFF121B28);
                g.fill(x, y, x + 3, y + 70, VrrwCommunityUi.accent(item.platform()));
                g.drawString(font, item.platform() + " / " + VrrwCommunityUi.kindLabel(item.kind()), x + 11, y + 8, accent, false);
                g.drawString(font, font.plainSubstrByWidth(item.titleFor(VrrwCommunityUi.lang()), w - 22), x + 11, y + 23, 0xFFEAF1FA, false);
                String cta = VrrwCommunityUi.t(direct ? "participate" : "website_invite");
                boolean hover = mx >= x && mx < x + w && my >= y + 43 && my < y + 66;
                g.fill(x + 9, y + 43, x + w - 9, y + 66, hover ? 0xFF2A3750 : 0xFF1B273A);
                g.drawString(font, font.plainSubstrByWidth(cta, w - 38), x + 18, y + 51, accent, false);
                // Only the strip from y + 43 to y + 66 is clickable, the same band the hover test
                // uses.
                hits.add(new Hit(start + 43, 23, item));
                y += 80;
            }
        } else {
            String message = loading ? VrrwCommunityUi.t("loading") : VrrwCommunityUi.t("no_actions");
            g.drawString(font, font.plainSubstrByWidth(message, w - 16), x + 8, y + 12, 0xFF9CACBF, false);
            y += 50;
        }
        g.disableScissor();
        // y has advanced 80 per card, so the overflow is top + 80 × cards - bottom. Example: three
        // cards at height 300 give 68 + 240 - 247 = 61. The clamp keeps scroll valid after the
        // list shrinks.
        maxScroll = Math.max(0, y + scroll - bottom);
        scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (!status.isBlank()) g.drawString(font, font.plainSubstrByWidth(status, w), x, height - 43, 0xFFFFC38A, false);
        super.render(g, mx, my, partialTick);
    }

    @Override public boolean mouseClicked(double mx, double my, int button) {
        // Clicks count only inside the viewport, so strips scrolled out of view, which are still
        // listed in hits, cannot be hit.
        if (button == 0 && my >= 68 && my < height - 53 && mx >= left() && mx < left() + contentW()) {
            for (var hit : hits) {
                if (my >= hit.y() && my < hit.y() + hit.h()) {
                    var item = hit.activity();
                    if (item.modParticipationEnabled() && VrrwCommunityUi.isProjectAction(item.kind())) minecraft.setScreen(new VrrwLiveActionScreen(this, item));
                    else VrrwCommunityUi.openWebsite(item.platform());
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }
    /**
     * Each wheel step moves 24 pixels, clamped to 0..maxScroll as computed in the last frame.
     */
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) { scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (dy * 24))); return true; }
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
