/*
 * Shows one creator's channel page. init builds the back button and search box, then starts
 * loadAll, which requests the public profile and, inside that callback, the creator's tutorial
 * list; together these fill profile, videos, featured and status. Each frame with a profile
 * recomputes the panel geometry in computeLayout, then draws the hero, link chips, description,
 * featured cards and the filtered video grid from top to bottom. mouseClicked repeats the same
 * geometry arithmetic to map a click back to a chip, social button or card, so drawing and
 * hit-testing must change together. Until a profile exists, only a centred status line and the
 * widgets are drawn.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Detailseite fuer Creator-Channel-Pages.
 *
 * <p>Layout:</p>
 * <ul>
 *   <li>Hero-Banner: Avatar + Name + Mitglied + Bio + Abo-/Kanal-Buttons</li>
 *   <li>Custom-Link-Chips + Twitter/Discord/Twitch</li>
 *   <li>Description: Beschreibung (hoechstens 4 Zeilen)</li>
 *   <li>Featured-Videos: bis zu 4 hervorgehobene Karten</li>
 *   <li>Suchfeld + scrollbares Grid aller Videos</li>
 * </ul>
 *
 * <p>Custom-Link mit {@code openMode="mcef"} oeffnet den In-Game-Browser, sofern verfuegbar.
 * Andere Modes oeffnen den System-Browser
 * ({@link OptionalMcefBrowser#openExternalAndMinimize}).</p>
 */
public class CreatorChannelPageScreen extends Screen {
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Never null; an empty id makes loadAll return at once, so the page keeps showing only its
     * status text.
     */
    private final String memberId;

    /**
     * Null until the profile request returns one; render, mouseClicked and ensureHeroButtons all
     * branch on it.
     */
    private GroupData.CreatorProfile profile;
    private List<GroupData.CreatorTutorialCard> videos = new ArrayList<>();
    /**
     * Subset of videos whose featured flag is set, kept in list order and cut to at most four
     * entries.
     */
    private List<GroupData.CreatorTutorialCard> featured = new ArrayList<>();
    /**
     * Set before the first request and cleared only in the inner tutorial callback, so it stops
     * overlapping loads.
     */
    private boolean loading;
    /**
     * Empty means no message. When a profile exists it is drawn at the bottom; otherwise it
     * replaces the centred placeholder.
     */
    private String status = "";

    /** Suchfeld (live-Filter ueber alle geladenen Videos). */
    private EditBox searchBox;
    /**
     * Trimmed and lower-cased copy of the search box text; empty means filteredVideos returns
     * every video.
     */
    private String searchTerm = "";

    /** Scroll-Position im unteren Videogrid. */
    private int gridScroll = 0;

    /** Berechnete Layout-Offsets (X/Y/Breite) - werden in render() pro Frame gesetzt. */
    private int heroTop, heroH;
    /**
     * Written by computeLayout during render and read by mouseClicked and mouseScrolled, so input
     * uses the geometry of the last frame drawn; they stay zero until a frame with a profile has
     * been rendered.
     */
    private int chipsTop, chipsH;
    private int descTop, descH;
    private int featTop, featH;
    private int gridTop;
    private int panelW, panelX;

    /**
     * Common prefix for this screen's translation keys.
     */
    private static final String CPK = "ui.intelligentvillagers.creatorpage.";

    public CreatorChannelPageScreen(Screen parent, String memberId) {
        super(Component.translatable("ui.intelligentvillagers.creatorpage.title"));
        this.parent = parent;
        this.memberId = memberId == null ? "" : memberId;
    }

    @Override
    protected void init() {
        super.init();
        // init() clears all widgets, so the hero buttons have to be added again
        heroButtonsAdded = false;
        addRenderableWidget(Button.builder(Component.translatable(CPK + "btn.back"), b -> onClose())
                .bounds(8, 8, 80, 20).build());
        searchBox = new EditBox(this.font, 0, 0, 200, 18, Component.translatable(CPK + "search_label"));
        searchBox.setHint(Component.translatable(CPK + "search_hint"));
        searchBox.setMaxLength(60);
        // Input such as "  Redstone " becomes "redstone". Scroll resets to the top so a shorter
        // filtered list is not shown past its end.
        searchBox.setResponder(v -> {
            searchTerm = v == null ? "" : v.trim().toLowerCase();
            gridScroll = 0;
        });
        addRenderableWidget(searchBox);
        // Runs on every init. The guard only blocks a load still in flight, so a later init after
        // a finished load fetches the profile and videos again.
        loadAll();
    }

    private void loadAll() {
        if (loading || memberId.isEmpty()) return;
        loading = true;
        status = Component.translatable(CPK + "status.loading").getString();
        // The profile is stored before the tutorial request is made. render can therefore show the
        // hero while loading is still true and the grid is still empty.
        WixGroupsApiService.fetchPublicCreatorProfile(memberId, (p, err1) -> {
            this.profile = p;
            WixGroupsApiService.fetchF12CreatorTutorials(memberId, null, null, (list, err2) -> {
                this.loading = false;
                // A null list from the service is treated as "no videos" rather than failing.
                this.videos = list != null ? list : new ArrayList<>();
                this.featured = new ArrayList<>();
                for (GroupData.CreatorTutorialCard v : videos) {
                    if (v.featured()) featured.add(v);
                }
                // Cap featured to 4
                while (featured.size() > 4) featured.remove(featured.size() - 1);
                // An error from either request takes precedence over the missing-profile message;
                // the no_profile text appears only when both calls reported no error.
                if (err1 != null || err2 != null) {
                    this.status = Component.translatable(CPK + "status.load_error").getString();
                } else if (this.profile == null) {
                    this.status = Component.translatable(CPK + "status.no_profile").getString();
                } else {
                    this.status = "";
                }
            });
        });
    }

    private void computeLayout() {
        // Panel is at most 760 px wide and keeps a 16 px margin on narrower windows, for example
        // width 500 gives panelW 468 and panelX 16.
        panelW = Math.min(760, this.width - 32);
        panelX = this.width / 2 - panelW / 2;
        heroTop = 34;
        heroH = 88;
        chipsTop = heroTop + heroH + 8;
        // jede Chip-Zeile ist 20 hoch (plus 4 px Abstand)
        int linkCount = profile == null ? 0 : profile.customLinks().size();
        int hasSocials = (profile != null && (
                !nullOrBlank(profile.twitter()) || !nullOrBlank(profile.discord()) || !nullOrBlank(profile.twitch()))) ? 1 : 0;
        chipsH = 0;
        // Ceiling of linkCount/3 rows at 24 px each, for example 4 links give (4+2)/3 = 2 rows =
        // 48 px.
        if (linkCount > 0) chipsH += ((linkCount + 2) / 3) * 24;
        if (hasSocials > 0) chipsH += 24;
        // With no chips at all, a small 6 px gap still separates the hero from the next section.
        if (chipsH == 0) chipsH = 6;
        descTop = chipsTop + chipsH + 6;
        int descLines = 0;
        if (profile != null && profile.pageDescription() != null && !profile.pageDescription().isEmpty()) {
            // Only the wrapped line count matters here, capped at 4; descH is then a 20 px header
            // plus 10 px per line, for example 3 lines give 50.
            descLines = Math.min(font.split(Component.literal(profile.pageDescription()), panelW - 24).size(), 4);
        }
        descH = descLines == 0 ? 0 : (20 + descLines * 10);
        featTop = descTop + descH + 12;
        // Featured strip has a fixed 110 px height and disappears entirely when nothing is
        // featured.
        featH = featured.isEmpty() ? 0 : 110;
        gridTop = featTop + featH + 12;
        if (searchBox != null) {
            int searchW = Math.min(360, panelW - 24);
            searchBox.setX(panelX + panelW - searchW - 12);
            // The search box sits on the header row 22 px above the grid, right-aligned inside the
            // panel, and shrinks to panelW - 24 on narrow panels.
            searchBox.setY(gridTop - 22);
            searchBox.setWidth(searchW);
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Wheel input only scrolls while the pointer is at or below the grid top. A positive dy
        // lowers the offset by 30 px per unit, and the offset is clamped at zero.
        if (my >= gridTop) {
            gridScroll -= (int) (dy * 30);
            if (gridScroll < 0) gridScroll = 0;
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first, so buttons and the search box take priority over the
        // hand-drawn chips and cards below them.
        if (super.mouseClicked(mx, my, button)) return true;
        // Only left clicks count, and with no profile nothing but the widgets can be clicked.
        if (button == 0 && profile != null) {
            // Custom-Link-Chips
            int chipX = panelX + 12;
            int chipY = chipsTop;
            int colsW = panelW - 24;
            // Three columns sharing two 6 px gaps, for example panelW 760 gives colsW 736 and
            // chipW 241, matching renderChips.
            int chipW = (colsW - 12) / 3;
            int col = 0;
            for (GroupData.CreatorCustomLink l : profile.customLinks()) {
                int cx = chipX + col * (chipW + 6);
                int cy = chipY;
                if (mx >= cx && mx < cx + chipW && my >= cy && my < cy + 20) {
                    openCustomLink(l);
                    return true;
                }
                col++;
                if (col >= 3) { col = 0; chipY += 24; }
            }
            // Social chips unter den Link-Chips
            int socialsY = chipsTop;
            // Ceiling division gives the number of link-chip rows; this equals the row advance
            // renderChips makes after a partial row, so the social buttons line up.
            int cSocFirstRowRows = (profile.customLinks().size() + 2) / 3;
            socialsY += cSocFirstRowRows * 24;
            if (!nullOrBlank(profile.twitter()) || !nullOrBlank(profile.discord()) || !nullOrBlank(profile.twitch())) {
                int iconY = socialsY;
                int iconW = 72, iconH = 20, gap = 6;
                int iconX = panelX + 12;
                // Counts buttons already placed to the left, so a missing network leaves no gap,
                // mirroring renderChips.
                int placed = 0;
                if (!nullOrBlank(profile.twitter())) {
                    if (hit(mx, my, iconX + placed * (iconW + gap), iconY, iconW, iconH)) {
                        openExternal(normalizeSocial("twitter", profile.twitter())); return true;
                    }
                    placed++;
                }
                if (!nullOrBlank(profile.discord())) {
                    if (hit(mx, my, iconX + placed * (iconW + gap), iconY, iconW, iconH)) {
                        openExternal(normalizeSocial("discord", profile.discord())); return true;
                    }
                    placed++;
                }
                if (!nullOrBlank(profile.twitch())) {
                    if (hit(mx, my, iconX + placed * (iconW + gap), iconY, iconW, iconH)) {
                        openExternal(normalizeSocial("twitch", profile.twitch())); return true;
                    }
                    placed++;
                }
            }
            // Featured-Videos
            if (!featured.isEmpty()) {
                // For panelW 760: (760 - 48) / 4 = 178 px per card; cardH is 110 - 24 = 86.
                int cardW = (panelW - 24 - 24) / 4; // 4 gleich breite Karten mit 8px gap
                int cardH = featH - 24;
                int startX = panelX + 12;
                int yy = featTop + 20;
                for (int i = 0; i < featured.size(); i++) {
                    int fx = startX + i * (cardW + 8);
                    if (mx >= fx && mx < fx + cardW && my >= yy && my < yy + cardH) {
                        VideoPreviewScreen.openFromTutorial(this, featured.get(i), profile);
                        return true;
                    }
                }
            }
            // Grid
            int cols = 3, gap = 10;
            // For panelW 760: (760 - 24 - 20) / 3 = 238 px per card, each row 96 + 10 px tall.
            int cardW = (panelW - 24 - (gap * (cols - 1))) / cols;
            int cardH = 96;
            int row = 0, col2 = 0;
            for (GroupData.CreatorTutorialCard v : filteredVideos()) {
                int gx = panelX + 12 + col2 * (cardW + gap);
                int gy = gridTop + row * (cardH + gap) - gridScroll;
                // Cards outside the visible band cannot be clicked, but column and row still
                // advance so positions stay in step with renderSearchAndGrid.
                if (gy + cardH < gridTop || gy > this.height - 30) {
                    col2++;
                    if (col2 >= cols) { col2 = 0; row++; }
                    continue;
                }
                if (mx >= gx && mx < gx + cardW && my >= gy && my < gy + cardH) {
                    VideoPreviewScreen.openFromTutorial(this, v, profile);
                    return true;
                }
                col2++;
                if (col2 >= cols) { col2 = 0; row++; }
            }
        }
        return false;
    }

    /**
     * Only http and https links are opened. URI.create throws on malformed text, and that
     * exception is swallowed, so a bad link simply does nothing.
     */
    private void openCustomLink(GroupData.CreatorCustomLink link) {
        if (link == null || link.url() == null) return;
        try {
            URI uri = URI.create(link.url().trim());
            if (!isWebUri(uri)) return;
            // The in-game page is used only when the link asks for it and the optional browser
            // runtime reports itself usable; anything else goes to the external path.
            if ("mcef".equals(link.openMode()) && OptionalMcefBrowser.isRuntimeUsable()) {
                OptionalMcefBrowser.openPageOrExternal(this, link.label(), uri);
            } else {
                OptionalMcefBrowser.openExternalAndMinimize(uri);
            }
        } catch (Exception ignored) {}
    }

    private void openExternal(String url) {
        if (url == null || url.isBlank()) return;
        try {
            URI uri = URI.create(url.trim());
            if (!isWebUri(uri)) return;
            OptionalMcefBrowser.openExternalAndMinimize(uri);
        } catch (Exception ignored) {}
    }

    private static boolean isWebUri(URI uri) {
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"));
    }

    /**
     * With no term it returns the videos list itself, not a copy. Otherwise it matches against
     * title, description and comma-joined tags lower-cased, so the term "redstone" also finds a
     * tag "Redstone".
     */
    private List<GroupData.CreatorTutorialCard> filteredVideos() {
        if (searchTerm.isEmpty()) return videos;
        List<GroupData.CreatorTutorialCard> out = new ArrayList<>();
        for (GroupData.CreatorTutorialCard v : videos) {
            String hay = (v.title() + " " + v.description() + " " +
                    String.join(",", v.tags())).toLowerCase();
            if (hay.contains(searchTerm)) out.add(v);
        }
        return out;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Backdrop drawn in render()
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Backdrop
        g.fill(0, 0, this.width, this.height, 0xFF0A0F18);
        g.fill(0, 0, this.width, 30, 0xFF0E1624);
        g.fill(0, 30, this.width, 31, 0xFF2A3548);

        // Loading shows the loading text; after loading, any stored status wins, and with none the
        // unknown-creator text is used.
        if (profile == null) {
            String status = loading
                    ? Component.translatable("ui.intelligentvillagers.creator.status.loading_bullet").getString()
                    : (this.status.isEmpty()
                    ? Component.translatable("ui.intelligentvillagers.creatorpage.unknown_creator").getString()
                    : this.status);
            g.drawCenteredString(font, status, this.width / 2, this.height / 2, 0xFFBBBBBB);
            // Widgets are still drawn here so the back button works while no profile is available.
            for (Renderable w : renderables) w.render(g, mx, my, pt);
            return;
        }

        // Recomputed every frame because the window size, the profile and the featured list can
        // all change between frames.
        computeLayout();
        renderHero(g);
        renderChips(g, mx, my);
        renderDescription(g);
        renderFeatured(g, mx, my);
        renderSearchAndGrid(g, mx, my);

        // Hero buttons are added once the profile is loaded
        ensureHeroButtons();

        // Widgets are drawn after the panels so the hero buttons and search box appear on top of
        // the filled backgrounds.
        for (Renderable w : renderables) w.render(g, mx, my, pt);
        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, this.width / 2, this.height - 12, 0xFFFFCC66);
        }
    }

    private void renderHero(GuiGraphics g) {
        int x = panelX, y = heroTop, w = panelW, h = heroH;
        g.fill(x, y, x + w, y + h, 0xFF0E1624);
        g.fill(x, y, x + w, y + 1, 0xFFE74C3C);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF2A3548);
        g.fill(x, y, x + 1, y + h, 0xFF2A3548);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF2A3548);
        // Avatar
        int avSize = 72;
        int avX = x + 12, avY = y + 8;
        // Square 72 px avatar inset 12/8 px into the hero, with an accent line drawn over its top
        // edge.
        CreatorImageHelper.drawRemoteImage(g, profile.channelAvatar(), avX, avY, avSize, avSize, 0xFF1A2433);
        g.fill(avX, avY, avX + avSize, avY + 1, 0xFFE74C3C);
        // Texts
        int tX = avX + avSize + 14;
        // The channel name is preferred; the member name is the fallback when it is null or empty.
        String name = sanitizeForRender(profile.channelName() != null && !profile.channelName().isEmpty()
                ? profile.channelName() : profile.memberName());
        // A dark copy offset by one pixel is drawn first, so the white name on top appears
        // shadowed.
        g.drawString(font, name, tX + 1, avY + 1, 0xAA000000, false);
        g.drawString(font, name, tX, avY, 0xFFFFFFFF, false);
        g.drawString(font, Component.translatable("iv.draw.creator_channel_page.vrrw_creator"), tX, avY + 12, 0xFFE74C3C, false);
        String memberName = profile.memberName() != null && !profile.memberName().isEmpty() ? sanitizeForRender(profile.memberName()) : "?";
        g.drawString(font, Component.translatable("ui.intelligentvillagers.creatorpage.by", memberName), tX, avY + 24, 0xFF8A94B0, false);
        if (!nullOrBlank(profile.bio())) {
            String bio = sanitizeForRender(profile.bio());
            // The bio may use the panel width minus the avatar minus 240 px, for example 760 - 72
            // - 240 = 448 px, and longer text gets an ellipsis.
            if (font.width(bio) > w - avSize - 240) {
                bio = font.plainSubstrByWidth(bio, w - avSize - 240) + "\u2026";
            }
            g.drawString(font, bio, tX, avY + 42, 0xFFAEB8D4, false);
        }
    }

    private void renderChips(GuiGraphics g, int mx, int my) {
        int chipX = panelX + 12;
        int chipY = chipsTop;
        int colsW = panelW - 24;
        int chipW = (colsW - 12) / 3;
        int col = 0;
        for (GroupData.CreatorCustomLink l : profile.customLinks()) {
            int cx = chipX + col * (chipW + 6);
            boolean hov = hit(mx, my, cx, chipY, chipW, 20);
            int bg = hov ? 0xFF2A4078 : 0xFF141C2B;
            g.fill(cx, chipY, cx + chipW, chipY + 20, bg);
            g.fill(cx, chipY, cx + 3, chipY + 20, 0xFFB07AFF);
            // The mode hint tells the user whether the chip opens in-game or in the system
            // browser, using the same "mcef" test as openCustomLink.
            String mode = "mcef".equals(l.openMode()) ? Component.translatable("ui.intelligentvillagers.creatorpage.link.mode_ingame").getString() : Component.translatable("ui.intelligentvillagers.creatorpage.link.mode_browser").getString();
            String label = sanitizeForRender(l.label()) + "  (" + mode + ")";
            if (font.width(label) > chipW - 12) {
                label = font.plainSubstrByWidth(label, chipW - 12) + "\u2026";
            }
            g.drawString(font, label, cx + 8, chipY + 6, 0xFFFFFFFF, false);
            col++;
            if (col >= 3) { col = 0; chipY += 24; }
        }
        // A full row already advanced inside the loop, so only a partial last row needs the extra
        // 24 px before the social buttons.
        if (col != 0) chipY += 24;
        // Social chips
        int placed = 0;
        int iconW = 72, iconH = 20, gap = 6;
        int iconY = chipY;
        if (!nullOrBlank(profile.twitter())) {
            drawSocial(g, mx, my, chipX + placed * (iconW + gap), iconY, iconW, iconH, "Twitter", 0xFF1DA1F2);
            placed++;
        }
        if (!nullOrBlank(profile.discord())) {
            drawSocial(g, mx, my, chipX + placed * (iconW + gap), iconY, iconW, iconH, "Discord", 0xFF5865F2);
            placed++;
        }
        if (!nullOrBlank(profile.twitch())) {
            drawSocial(g, mx, my, chipX + placed * (iconW + gap), iconY, iconW, iconH, "Twitch", 0xFF9146FF);
            placed++;
        }
    }

    private void drawSocial(GuiGraphics g, int mx, int my, int x, int y, int w, int h, String label, int color) {
        boolean hov = hit(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, hov ? 0xFF2A4078 : 0xFF141C2B);
        g.fill(x, y, x + 3, y + h, color);
        // Label is vertically centred within the button height.
        g.drawString(font, label, x + 8, y + (h - font.lineHeight) / 2, 0xFFFFFFFF, false);
    }

    private void renderDescription(GuiGraphics g) {
        if (descH == 0) return;
        int x = panelX, y = descTop;
        g.fill(x, y, x + panelW, y + descH, 0xFF0D1320);
        g.fill(x, y, x + 2, y + descH, 0xFFB07AFF);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.creatorpage.about_channel"), x + 10, y + 5, 0xFFB07AFF, false);
        // Wrapped at the same width that computeLayout measured, and only the first four lines are
        // drawn to fit descH.
        List<FormattedCharSequence> lines = font.split(Component.literal(sanitizeForRender(profile.pageDescription())), panelW - 24);
        int shown = Math.min(lines.size(), 4);
        for (int i = 0; i < shown; i++) {
            g.drawString(font, lines.get(i), x + 12, y + 18 + i * 10, 0xFFAEB8D4, false);
        }
    }

    private void renderFeatured(GuiGraphics g, int mx, int my) {
        if (featured.isEmpty()) return;
        int x = panelX, y = featTop;
        g.drawString(font, Component.translatable("iv.draw.creator_channel_page.empfohlene_videos"), x + 12, y, 0xFFFFCC66, false);
        // Four equal cards with three 8 px gaps, which account for the extra 24 px subtracted.
        int cardW = (panelW - 24 - 24) / 4;
        int cardH = featH - 24;
        int startX = x + 12;
        int yy = y + 20;
        // The thumbnail leaves 20 px under it for the title line and the click-count line.
        int thumbH = cardH - 20;
        for (int i = 0; i < featured.size(); i++) {
            GroupData.CreatorTutorialCard v = featured.get(i);
            int fx = startX + i * (cardW + 8);
            boolean hov = hit(mx, my, fx, yy, cardW, cardH);
            g.fill(fx, yy, fx + cardW, yy + cardH, hov ? 0xFF1A2842 : 0xFF121A2A);
            CreatorImageHelper.drawRemoteImage(g, CreatorImageHelper.youtubeThumbnailUrl(v.videoUrl()), fx, yy, cardW, thumbH, 0xFF0B1016);
            g.fill(fx, yy, fx + cardW, yy + 2, 0xFFFFCC66);
            String title = sanitizeForRender(v.title());
            // Featured titles are cut to the card width without an ellipsis.
            if (font.width(title) > cardW - 8) title = font.plainSubstrByWidth(title, cardW - 8);
            g.drawString(font, title, fx + 4, yy + thumbH + 4, 0xFFFFFFFF, false);
            g.drawString(font, "\u25B6 " + v.clickCount() + " Klicks", fx + 4, yy + thumbH + 14, 0xFFAEB8D4, false);
        }
    }

    private void renderSearchAndGrid(GuiGraphics g, int mx, int my) {
        // Header
        int x = panelX, y = gridTop;
        g.drawString(font, Component.translatable("ui.intelligentvillagers.creatorpage.all_videos"), x + 12, y - 22, 0xFFFFFFFF, false);

        List<GroupData.CreatorTutorialCard> filtered = filteredVideos();
        // Grid
        int cols = 3, gap = 10;
        int cardW = (panelW - 24 - (gap * (cols - 1))) / cols;
        int cardH = 96;
        int row = 0, col = 0;
        // The empty message is shown only once loading is finished; during loading the grid area
        // stays blank.
        if (filtered.isEmpty() && !loading) {
            g.fill(x + 12, y, x + panelW - 12, y + 48, 0xFF0D1320);
            g.drawCenteredString(font,
                    searchTerm.isEmpty() ? "Noch keine Videos." : "Keine Treffer f\u00fcr \"" + searchTerm + "\".",
                    x + panelW / 2, y + 20, 0xFF8A94B0);
            return;
        }
        for (GroupData.CreatorTutorialCard v : filtered) {
            int gx = x + 12 + col * (cardW + gap);
            // Rows are 106 px apart (96 card plus 10 gap) and shifted up by gridScroll.
            int gy = y + row * (cardH + gap) - gridScroll;
            // Cards entirely above the grid top or starting below height - 30 are skipped but
            // still take a slot in the layout.
            if (gy + cardH < y || gy > this.height - 30) {
                col++;
                if (col >= cols) { col = 0; row++; }
                continue;
            }
            boolean hov = hit(mx, my, gx, gy, cardW, cardH);
            g.fill(gx, gy, gx + cardW, gy + cardH, hov ? 0xFF1A2842 : 0xFF121A2A);
            int thumbH = 56;
            CreatorImageHelper.drawRemoteImage(g, CreatorImageHelper.youtubeThumbnailUrl(v.videoUrl()), gx, gy, cardW, thumbH, 0xFF0B1016);
            // Featured videos get a different top stripe colour in the full grid.
            g.fill(gx, gy, gx + cardW, gy + 2, v.featured() ? 0xFFFFCC66 : 0xFF5090FF);
            String title = sanitizeForRender(v.title());
            if (font.width(title) > cardW - 8) title = font.plainSubstrByWidth(title, cardW - 8);
            g.drawString(font, title, gx + 4, gy + thumbH + 4, 0xFFFFFFFF, false);
            String meta = sanitizeForRender(v.category()) + "  \u00b7  " + v.clickCount() + " Klicks";
            g.drawString(font, meta, gx + 4, gy + thumbH + 16, 0xFFAEB8D4, false);
            col++;
            if (col >= cols) { col = 0; row++; }
        }
    }

    /**
     * Reset in init because init removes all widgets, and set once the buttons have been added for
     * the current widget set.
     */
    private boolean heroButtonsAdded;

    private void ensureHeroButtons() {
        if (heroButtonsAdded || profile == null) return;
        heroButtonsAdded = true;
        int btnW = 130, btnH = 20;
        int rightX = panelX + panelW - btnW - 12;
        // The subscribe button is 14 px below the hero top; the channel button is one button
        // height plus 6 px further down.
        int subY = heroTop + 14;
        int chY = heroTop + 14 + btnH + 6;
        // Subscribe button (if channelUrl present)
        if (profile.channelUrl() != null && !profile.channelUrl().isEmpty()) {
            addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.creatorpage.btn.subscribe"), b -> {
                // The query parameter is appended with & when the URL already has a query, for
                // example ".../c?x=1" becomes ".../c?x=1&sub_confirmation=1".
                String sep = profile.channelUrl().contains("?") ? "&" : "?";
                String url = profile.channelUrl() + sep + "sub_confirmation=1";
                openExternal(url);
            }).bounds(rightX, subY, btnW, btnH).build());
            addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.creatorpage.btn.open_channel"), b -> openExternal(profile.channelUrl()))
                    .bounds(rightX, chY, btnW, btnH).build());
        }
    }

    private boolean hit(double mx, double my, int x, int y, int w, int h) {
        // Half-open rectangle test: the left and top edges hit, the right and bottom edges do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static boolean nullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Strips characters of class CONTROL/FORMAT/PRIVATE_USE/SURROGATE,
     * converts incoming section signs to ampersands,
     * keeps \n and \t.
     */
    private static String sanitizeForRender(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0, len = s.length(); i < len;) {
            int cp = s.codePointAt(i);
            // Advancing by the code point's char count keeps supplementary characters whole.
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // Replacing the section sign makes Minecraft formatting codes in remote text appear
            // literally instead of styling the output.
            if (cp == 0x00A7) {
                out.append('&');
                continue;
            }
            // Checked before the type filter because newline and tab belong to the CONTROL
            // category and would otherwise be dropped.
            if (cp == '\n' || cp == '\t') {
                out.appendCodePoint(cp);
                continue;
            }
            // An unpaired surrogate comes back from codePointAt as its own value with type
            // SURROGATE, so this branch drops it.
            if (type == Character.SURROGATE ||
                type == Character.PRIVATE_USE ||
                type == Character.FORMAT ||
                type == Character.CONTROL) {
                continue;
            }
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    private static String normalizeSocial(String kind, String raw) {
        if (raw == null || raw.isBlank()) return "";
        String s = raw.trim();
        if (s.startsWith("http://") || s.startsWith("https://")) return s;
        switch (kind) {
            case "twitter":
                String handle = s.startsWith("@") ? s.substring(1) : s;
                return "https://twitter.com/" + handle;
            case "discord":
                if (s.startsWith("discord.gg") || s.startsWith("discord.com")) return "https://" + s;
                return "https://discord.gg/" + s;  // assume invite code
            case "twitch":
                return "https://twitch.tv/" + s;
            default:
                return "https://" + s;
        }
    }

    /**
     * The game keeps running while this page is open.
     */
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Returns to the screen that opened this page.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
}
