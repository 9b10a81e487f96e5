/*
 * Fetches the texture pack list through VrrwCommunityApi and shows it as scrollable cards below
 * some how-to text, a pack-manager button, four link buttons and back, refresh and account
 * buttons. init lays out the widgets, stores listTop and starts load. The load callback replaces
 * packs and status, which render reads on every frame. render also rebuilds hits and recomputes
 * maxScroll, so mouseClicked and mouseScrolled use the values from the most recent frame. Clicking
 * a card's action row opens the website and puts the unlock hint in the status line.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Native Texturepack-Bibliothek: Owned/Locked-Liste plus klare nächste Aktionen. */
public final class TexturepackLibraryScreen extends Screen {
    public static final String WEBSITE_URL = "https://www.kestrel.example";
    public static final String PACK_MANAGER_URL = "https://www.kestrel.example";
    private static final String PATREON_URL = "https://patreon.com/u10000000";
    private final Screen parent;
    /**
     * load replaces this list as a whole and never sets it to null, because a null payload becomes
     * an empty list.
     */
    private List<VrrwCommunityApi.Pack> packs = List.of();
    /**
     * Each entry holds the scrolled screen y of one card's 23-pixel action row as it was last
     * drawn.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * These lines are wrapped in init to w - 20 pixels, and render gives each one 10 pixels.
     */
    private final List<FormattedCharSequence> howto = new ArrayList<>();
    /**
     * Scroll offset in pixels, kept within 0..maxScroll.
     */
    private int scroll;
    private int maxScroll;
    private int listTop;
    /**
     * Set while a fetch is pending, so that repeated Refresh presses do not start overlapping
     * requests.
     */
    private boolean loading;
    private String status = "";

    private record Hit(int y, VrrwCommunityApi.Pack pack) {}

    public TexturepackLibraryScreen(Screen parent) {
        super(VrrwCommunityUi.c("library"));
        this.parent = parent;
    }

    /**
     * The content column is the screen width minus 12 pixels on each side, clamped to 80..720. For
     * example, a width of 854 gives 720 and left() gives (854 - 720) / 2 = 67.
     */
    private int contentW() { return Math.max(80, Math.min(720, this.width - 24)); }
    private int left() { return (this.width - contentW()) / 2; }

    @Override
    protected void init() {
        int x = left();
        int w = contentW();
        // Three buttons share w with two 6-pixel gaps, so w = 720 gives bw = 236.
        int bw = (w - 12) / 3;
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"), b -> onClose()).bounds(x, this.height - 28, bw, 20).build());
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("refresh"), b -> load()).bounds(x + bw + 6, this.height - 28, bw, 20).build());
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("account"), b -> this.minecraft.setScreen(new NativeLoginScreen(this))).bounds(x + 2 * (bw + 6), this.height - 28, bw, 20).build());
        // Cleared first because init can run again when the screen is resized, and the lines would
        // otherwise be added twice.
        this.howto.clear();
        for (String key : List.of("howto_shop", "howto_membership", "howto_events", "howto_installer")) {
            this.howto.addAll(this.font.split(VrrwCommunityUi.c(key), w - 20));
        }
        // Mirrors render, where the text starts at y 46 and takes 10 pixels per line, plus 6
        // pixels of spacing. Five lines give 46 + 50 + 6 = 102.
        int textBottom = 46 + this.howto.size() * 10 + 6;
        this.addRenderableWidget(Button.builder(VrrwCommunityUi.c("get_packmanager"), b -> OptionalMcefBrowser.openExternal(URI.create(PACK_MANAGER_URL))).bounds(x, textBottom, w, 20).build());
        String[] labels = {"Kestrel.example", "Patreon", "Twitch", "KICK"};
        String[] urls = {WEBSITE_URL, PATREON_URL, VrrwCommunityPlatform.twitchWebsiteUrl(), VrrwCommunityPlatform.kickWebsiteUrl()};
        // Four buttons with three 6-pixel gaps, so w = 720 gives 175 each.
        int linkW = (w - 18) / 4;
        int linkY = textBottom + 24;
        for (int i = 0; i < labels.length; i++) {
            // Copied into a local variable so that each lambda captures its own URL.
            String url = urls[i];
            this.addRenderableWidget(Button.builder(Component.literal(labels[i]), b -> OptionalMcefBrowser.openExternal(URI.create(url))).bounds(x + i * (linkW + 6), linkY, linkW, 18).build());
        }
        // Both the scissor area in render and the click bounds in mouseClicked start here, just
        // below the link row.
        this.listTop = linkY + 26;
        load();
    }

    private void load() {
        if (this.loading) return;
        this.loading = true;
        this.status = "";
        VrrwCommunityApi.fetchTexturepacks(response -> {
            this.loading = false;
            if (response.success()) {
                this.packs = response.data() == null ? List.of() : response.data();
            } else {
                this.packs = List.of();
                this.status = VrrwCommunityUi.error(response);
            }
        });
    }

    private void openWebsite() {
        this.status = VrrwCommunityUi.t("unlock_options");
        OptionalMcefBrowser.openExternal(URI.create(WEBSITE_URL));
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, this.width, this.height, 0xF00A0E15);
        int x = left();
        int w = contentW();
        g.fill(x, 14, x + 3, 40, 0xFF7CBFFF);
        g.drawString(this.font, VrrwCommunityUi.t("library"), x + 10, 14, 0xFFF1F7FF, false);
        g.drawString(this.font, this.font.plainSubstrByWidth(VrrwCommunityUi.t("library_intro"), w - 12), x + 10, 28, 0xFF7CBFFF, false);
        int textY = 46;
        for (FormattedCharSequence line : this.howto) {
            g.drawString(this.font, line, x + 10, textY, 0xFFADBACB, false);
            textY += 10;
        }
        this.hits.clear();
        int top = this.listTop;
        // Leaves the bottom 53 pixels for the status line at height - 43 and the buttons at height
        // - 28. The max keeps the area at least 1 pixel tall on tiny screens.
        int bottom = Math.max(top + 1, this.height - 53);
        // Content starts at listTop shifted up by scroll, and the scissor clips anything outside
        // top..bottom.
        int y = top - this.scroll;
        g.enableScissor(x, top, x + w, bottom);
        // The loading or empty placeholder reserves 44 pixels, so maxScroll stays at 0 for it.
        if (this.loading || this.packs.isEmpty()) {
            g.drawString(this.font, VrrwCommunityUi.t(this.loading ? "loading" : "library_empty"), x + 8, y + 12, 0xFFADBACB, false);
            y += 44;
        } else {
            for (VrrwCommunityApi.Pack pack : this.packs) {
                // A pack counts as owned only if it is both downloadable and available. Owned
                // packs show ownedVersion, and all others show currentVersion.
                boolean owned = pack.canDownload() && pack.available();
                int color = owned ? 0xFF7CBFFF : 0xFF7D8CA2;
                g.fill(x, y, x + w, y + 94, 0xFF121B28);
                g.fill(x, y, x + 3, y + 94, color);
                g.drawString(this.font, this.font.plainSubstrByWidth(pack.name(), w - 20), x + 10, y + 8, 0xFFF1F7FF, false);
                String meta = pack.series() + " · " + pack.tier() + " · v" + (owned ? pack.ownedVersion() : pack.currentVersion());
                g.drawString(this.font, this.font.plainSubstrByWidth(meta, w - 20), x + 10, y + 23, color, false);
                g.drawString(this.font, this.font.plainSubstrByWidth(pack.description(), w - 20), x + 10, y + 38, 0xFFADBACB, false);
                String label = VrrwCommunityUi.t(owned ? "owned" : pack.hasUpdate() ? "unlock_update" : "locked_pack");
                // The hover box is the action row, inset 8 pixels on each side and spanning y + 61
                // to y + 84. That is the same 23-pixel band that mouseClicked tests.
                boolean hover = mx >= x + 8 && mx < x + w - 8 && my >= y + 61 && my < y + 84;
                g.fill(x + 8, y + 61, x + w - 8, y + 84, hover ? 0xFF2A3750 : 0xFF1B273A);
                g.drawString(this.font, this.font.plainSubstrByWidth(label, w - 36), x + 18, y + 69, color, false);
                // Cards scrolled outside the viewport are recorded too. mouseClicked filters them
                // out through the list bounds check.
                this.hits.add(new Hit(y + 61, pack));
                // Cards are 94 pixels high with a 10-pixel gap, giving a stride of 104.
                y += 104;
            }
        }
        g.disableScissor();
        // The content end in unscrolled coordinates minus the viewport bottom. For example, with
        // listTop 150, bottom 427 and three cards, the content ends at 150 + 312 = 462, so
        // maxScroll = 35.
        this.maxScroll = Math.max(0, y + this.scroll - bottom);
        // Pulls scroll back into range when the content shrinks, for example after a refresh
        // returns fewer packs.
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
        if (!this.status.isBlank()) g.drawString(this.font, this.font.plainSubstrByWidth(this.status, w), x, this.height - 43, 0xFFFFC38A, false);
        super.render(g, mx, my, pt);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks inside the visible list column are checked against the cards.
        if (button == 0 && my >= this.listTop && my < this.height - 53
                && mx >= left() && mx < left() + contentW()) {
            for (Hit hit : this.hits) {
                // Only the y range is compared here, because the outer check already limits x to
                // the content column.
                if (my >= hit.y() && my < hit.y() + 23) { openWebsite(); return true; }
            }
        }
        return super.mouseClicked(mx, my, button);
    }
    /**
     * One wheel notch (dy = 1) moves the list by 24 pixels. The event is always consumed.
     */
    @Override public boolean mouseScrolled(double mx, double my, double dx, double dy) { this.scroll = Math.max(0, Math.min(this.maxScroll, this.scroll - (int) (dy * 24))); return true; }
    @Override public void onClose() { this.minecraft.setScreen(this.parent); }
}
