/*
 * Shows one feature request, loaded by its id through WixGroupsApiService, and optionally lets an
 * admin change it. reload() sends the fetch, and its callback fills feature and a sorted copy of
 * updates. Until that callback runs, render() shows only a centred status line. Once it has run,
 * render() stacks a hero block, mockups, description, use case and a timeline of update rows, all
 * shifted by scrollY. mouseClicked() hit-tests clicks by recomputing that layout through
 * timelineTop(), measureUpdateHeight() and imageRowYFor(), so layout constants changed in one
 * place have to change in all of them. Successful admin actions call reload() again.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Detail-Screen eines Features. Zeigt Cover, Chip-Reihe fuer
 * Status / Kategorie / Scope, Stimmen, Beschreibung, Use-Case,
 * eine "Original"-Sektion fuer Mockups und eine Update-Timeline
 * (pinned zuerst, mit Bildern und YouTube-Links).
 *
 * <h3>Admin-Version</h3>
 * Wenn {@code adminMode=true} \u2192 laedt ueber
 * {@link WixGroupsApiService#fetchFeatureDetailsAdmin},
 * zeigt Hidden-Updates mit "HIDDEN"-Banner und aktiviert Edit/Hide/Delete-
 * Buttons pro Update + Toolbar mit "+ Update", "\u270E Meta",
 * "Revote starten".
 */
public class FeatureDetailScreen extends Screen {

    /**
     * Screen restored by onClose(); editors opened from here get this screen as their parent.
     */
    private final Screen parent;
    /**
     * Never null: the constructor turns null into "", which reload() reports as a missing id
     * instead of fetching.
     */
    private final String requestId;
    private final boolean adminMode;

    /**
     * Null until the first successful fetch; render(), the click handling and the admin actions
     * treat null as "nothing loaded yet".
     */
    private GroupData.FeatureDetail feature;
    /**
     * Replaced by a fresh list on every successful load and sorted in place, so rendering and
     * click hit-testing see the same order.
     */
    private List<GroupData.FeatureUpdate> updates = new ArrayList<>();
    private boolean loading;
    /**
     * Empty means no message; render() uses it for the centred placeholder and otherwise for the
     * footer line.
     */
    private String status = "";
    /**
     * Pixel offset subtracted from every content y; mouseScrolled() keeps it at 0 or above, with
     * no upper bound.
     */
    private int scrollY;

    // i18n-Helper fuer die Feature-Detail-Keys.
    private static final String FDK = "ui.intelligentvillagers.featuredetail.";
    /**
     * Resolves the translation to a plain String at call time, so status keeps the text of the
     * language active when it was set.
     */
    private static String fd(String suffix) {
        return net.minecraft.network.chat.Component.translatable(FDK + suffix).getString();
    }
    private static String fd(String suffix, Object arg) {
        return net.minecraft.network.chat.Component.translatable(FDK + suffix, arg).getString();
    }

    /**
     * The title component is only the screen title; the visible heading is drawn by renderHero().
     */
    public FeatureDetailScreen(Screen parent, String requestId, boolean adminMode) {
        super(Component.translatable("ui.intelligentvillagers.featuredetail.title"));
        this.parent = parent;
        this.requestId = requestId == null ? "" : requestId;
        this.adminMode = adminMode;
    }

    /**
     * Minecraft runs init() when the screen is shown and again on resize or when an editor
     * switches back to it, so every one of these both rebuilds the width-dependent buttons and
     * fetches again.
     */
    @Override
    protected void init() {
        super.init();
        // Added as widgets, so super.mouseClicked() handles these buttons before the custom
        // hit-testing in mouseClicked().
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.featuredetail.btn.back"), b -> onClose())
                .bounds(8, 8, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.featuredetail.btn.reload"), b -> reload())
                .bounds(width - 110, 8, 100, 20).build());

        // The toolbar sits below the Reload button at x = width - 170, so it moves with the screen
        // width.
        if (adminMode) {
            // Toolbar rechts oben: Edit-Meta, + Update, Revote
            addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.featuredetail.btn.edit_meta"), b -> openMetaEditor())
                    .bounds(width - 170, 32, 160, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.featuredetail.btn.add_update"), b -> openAddUpdate())
                    .bounds(width - 170, 56, 160, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.featuredetail.btn.revote"), b -> startRevote())
                    .bounds(width - 170, 80, 160, 20).build());
        }
        reload();
    }

    /**
     * Starts a fetch and returns at once; the result is applied by the callback, and repeated
     * calls each start their own fetch.
     */
    private void reload() {
        // With no id no request is sent, and loading stays false, so the placeholder shows this
        // message.
        if (requestId.isEmpty()) {
            status = fd("status.no_id");
            return;
        }
        loading = true;
        status = fd("status.loading");
        // Shared by the admin and public fetch so both paths apply results the same way; on error
        // feature and updates keep their previous values.
        WixGroupsApiService.FeatureDetailCallback cb = (f, ups, err) -> {
            loading = false;
            if (err != null) {
                status = fd("status.error", err);
                return;
            }
            this.feature = f;
            // Copied into a new ArrayList because the sort below mutates it; a null list becomes
            // empty.
            this.updates = ups != null ? new ArrayList<>(ups) : new ArrayList<>();
            // Sortierung: pinned zuerst, dann chronologisch aufsteigend
            this.updates.sort((a, b) -> {
                // Any pinned update comes before any unpinned one whatever its createdAt.
                if (a.pinned() != b.pinned()) return a.pinned() ? -1 : 1;
                // Within each group the createdAt strings are compared as text with null as "", so
                // null timestamps come first and the order is chronological only if the strings
                // share one sortable format.
                return (a.createdAt() == null ? "" : a.createdAt())
                        .compareTo(b.createdAt() == null ? "" : b.createdAt());
            });
            // Cleared so the footer disappears once data is shown.
            status = "";
        };
        // Only the admin fetch is described in the class javadoc as returning hidden updates,
        // which renderUpdateRow() marks.
        if (adminMode) {
            WixGroupsApiService.fetchFeatureDetailsAdmin(requestId, cb);
        } else {
            WixGroupsApiService.fetchFeatureDetails(requestId, cb);
        }
    }

    /**
     * Ignored until a feature has loaded; a null update argument opens the editor for a new entry,
     * and its callback reloads this screen.
     */
    private void openAddUpdate() {
        if (feature == null) return;
        minecraft.setScreen(new FeatureUpdateEditorScreen(this, feature.requestId(), null,
                () -> reload()));
    }

    private void openMetaEditor() {
        if (feature == null) return;
        minecraft.setScreen(new FeatureMetaEditorScreen(this, feature,
                () -> reload()));
    }

    /**
     * The fixed value 14 is passed through unchanged; on success reload() fetches the updated
     * status and counts.
     */
    private void startRevote() {
        if (feature == null) return;
        status = fd("status.starting_revote");
        WixGroupsApiService.adminStartFeatureRevote(feature.requestId(), 14,
                (ok, err) -> {
                    status = ok ? fd("status.revote_started") : fd("status.error", err == null ? "" : err);
                    if (ok) reload();
                });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only scrolls below the 28-pixel header bar; wheel events over the header fall through to
        // the default handling.
        if (my > 28) {
            // Wheel up (dy = 1) lowers scrollY by 40 and stops at 0; wheel down (dy = -1) raises
            // it by 40, moving content upward.
            scrollY -= (int) (dy * 40);
            if (scrollY < 0) scrollY = 0;
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets go first, so Back, Reload and toolbar clicks never reach the hit-testing below.
        if (super.mouseClicked(mx, my, button)) return true;
        // Only the left button reacts, and only once data is loaded.
        if (button != 0 || feature == null) return false;

        // Same panel geometry as render(); for example width 500 gives panelW 468 and panelX 16.
        int panelW = Math.min(760, width - 32);
        int panelX = width / 2 - panelW / 2;
        int y = 34 - scrollY;

        // Hero-Block
        int heroH = 120;
        // Hero height plus gap (120 + 8), Original header plus gap (18 + 6) and the 12-pixel count
        // line give the top of the mockup tiles.
        int mockY = y + heroH + 8 + 18 + 6 + 12;
        int mockX = panelX + 12;
        // The mockups are hit-tested where render() draws them, below the "Original" header and
        // the count line.
        for (String u : feature.mockupUrls()) {
            // Each mockup is a 120 by 68 tile on a 124-pixel step; a hit opens its URL and
            // consumes the click.
            if (hit(mx, my, mockX, mockY, 120, 68)) { openExternal(u); return true; }
            mockX += 124;
        }
        // Text-Sektionen (vereinfacht ueberspringen wir fuer Click \u2014 nur Timeline-Updates)
        int tY = timelineTop() - scrollY;
        // Timeline rows are as wide as the panel minus 12 pixels of margin on each side.
        int contentW = panelW - 24;
        for (GroupData.FeatureUpdate u : updates) {
            int rowH = measureUpdateHeight(u, contentW);
            final int rowY = tY;
            int rowX = panelX + 12;
            int rowW = contentW;

            // Admin-Buttons zuerst
            if (adminMode) {
                // Three 68-pixel buttons with 4-pixel gaps, ending 8 pixels from the row edge,
                // which puts bX at rowX + rowW - 220 as in renderUpdateRow().
                int btnW = 68, btnH = 16, gap = 4;
                int bX = rowX + rowW - (btnW * 3 + gap * 2) - 8;
                int bY = rowY + 6;
                // The buttons are checked before the media, so a click on them never also opens a
                // link.
                if (hit(mx, my, bX, bY, btnW, btnH)) { openEditUpdate(u); return true; }
                if (hit(mx, my, bX + btnW + gap, bY, btnW, btnH)) { toggleHidden(u); return true; }
                if (hit(mx, my, bX + (btnW + gap) * 2, bY, btnW, btnH)) { deleteUpdate(u); return true; }
            }
            // The images start after the header, the optional title and up to 12 body lines.
            int imgY = imageRowYFor(u, rowY, contentW);
            int imgX = rowX + 10;
            for (String url : u.imageUrls()) {
                if (hit(mx, my, imgX, imgY, 120, 68)) { openExternal(url); return true; }
                imgX += 124;
            }
            // YouTube buttons follow the 72-pixel image row, or take its place when there are no
            // images.
            int ytY = imgY + (u.imageUrls().isEmpty() ? 0 : 72);
            int ytX = rowX + 10;
            for (String url : u.youtubeUrls()) {
                if (hit(mx, my, ytX, ytY, 140, 20)) { openExternal(url); return true; }
                ytX += 146;
            }
            // Rows are 8 pixels apart, matching the advance in render().
            tY += rowH + 8;
        }
        return false;
    }

    /**
     * Opens the editor with the existing update; its callback reloads this screen.
     */
    private void openEditUpdate(GroupData.FeatureUpdate u) {
        minecraft.setScreen(new FeatureUpdateEditorScreen(this, feature.requestId(), u,
                () -> reload()));
    }

    /**
     * The status texts here are fixed German literals; the "Fehler" prefix makes the footer use
     * its warning colour.
     */
    private void toggleHidden(GroupData.FeatureUpdate u) {
        status = "Toggling \u2026";
        WixGroupsApiService.adminToggleFeatureUpdateHidden(u.updateId(),
                (ok, err) -> {
                    status = ok ? "\u2713 Sichtbarkeit umgeschaltet" : "Fehler: " + (err == null ? "" : err);
                    if (ok) reload();
                });
    }

    /**
     * Sends the delete at once on click; a successful delete reloads so the row disappears.
     */
    private void deleteUpdate(GroupData.FeatureUpdate u) {
        status = "L\u00f6sche \u2026";
        WixGroupsApiService.adminDeleteFeatureUpdate(u.updateId(),
                (ok, err) -> {
                    status = ok ? "\u2713 Gel\u00f6scht" : "Fehler: " + (err == null ? "" : err);
                    if (ok) reload();
                });
    }

    /**
     * Null or blank URLs are skipped, and a malformed URL makes URI.create throw; that exception
     * is swallowed, so the click simply does nothing.
     */
    private void openExternal(String url) {
        if (url == null || url.isBlank()) return;
        try {
            URI uri = URI.create(url);
            OptionalMcefBrowser.openExternalAndMinimize(uri);
        } catch (Exception ignored) {}
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // leer
    }

    /**
     * Layout is computed top-down in one pass, with y advancing after each section.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // This background fill replaces renderBackground, which is left empty. Widgets are drawn
        // last, so the content cannot paint over them.
        g.fill(0, 0, width, height, 0xFF0A0F18);
        // Header-Bar
        g.fill(0, 0, width, 28, 0xFF0E1624);
        g.fill(0, 28, width, 29, 0xFF2A3548);

        // Before data arrives the widgets are drawn first and the message on top: the loading
        // text, then any status such as an error, otherwise a fallback label.
        if (feature == null) {
            for (Renderable w : renderables) w.render(g, mx, my, pt);
            g.drawCenteredString(font,
                    loading ? "\u25d0 Lade \u2026" : status.isEmpty() ? "Unbekanntes Feature" : status,
                    width / 2, height / 2, 0xFFAEB8D4);
            return;
        }

        // Container
        int panelW = Math.min(760, width - 32);
        int panelX = width / 2 - panelW / 2;
        // Content starts 34 pixels down, just under the header bar, minus the scroll offset.
        int y = 34 - scrollY;

        // Hero
        int heroH = 120;
        renderHero(g, panelX, y, panelW, heroH);
        y += heroH + 8;

        // "Original"-Section fuer Mockups (Pre-Updates)
        int origHeaderH = 18;
        g.fill(panelX, y, panelX + panelW, y + origHeaderH, 0xFF2A1F42);
        g.fill(panelX, y, panelX + 3, y + origHeaderH, 0xFFB07AFF);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.section.original"),
                panelX + 10, y + 5, 0xFFB07AFF, false);
        y += origHeaderH + 6;

        // Only this branch draws a count line and a tile row; the else branch draws a single line,
        // so the section is 84 or 12 pixels tall.
        if (!feature.mockupUrls().isEmpty()) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.section.mockups", feature.mockupUrls().size()),
                    panelX + 12, y, 0xFFAEB8D4, false);
            int mockRowY = y + 12;
            int mx2 = panelX + 12;
            for (String u : feature.mockupUrls()) {
                CreatorImageHelper.drawRemoteImage(g, u, mx2, mockRowY, 120, 68, 0xFF0B1016);
                g.fill(mx2, mockRowY, mx2 + 120, mockRowY + 2, 0xFFB07AFF);
                mx2 += 124;
                // Stops once the next tile would cross the panel's right edge; with panelX 16 and
                // panelW 468 tiles land at 28, 152 and 276, then 400 + 120 exceeds 484 and drawing
                // stops.
                if (mx2 + 120 > panelX + panelW) break;
            }
            y += 12 + 72;
        } else {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.section.no_mockups"),
                    panelX + 12, y, 0xFF5A6678, false);
            y += 12;
        }

        // Beschreibung als kartenartige Sektion
        renderLongText(g, "Beschreibung", feature.description(), panelX, y, panelW);
        // The 20-pixel label bar plus the description text height, capped at 4 lines.
        y += 20 + wrappedHeight(feature.description(), panelW - 24, 4);

        // Use-Case
        if (!nullOrBlank(feature.useCase())) {
            renderLongText(g, "Use-Case", feature.useCase(), panelX, y, panelW);
            y += 20 + wrappedHeight(feature.useCase(), panelW - 24, 3);
        }

        // Timeline-Trenner
        g.fill(panelX, y, panelX + panelW, y + 1, 0xFF2A3548);
        y += 6;
        g.fill(panelX, y, panelX + panelW, y + 18, 0xFF3F2E16);
        g.fill(panelX, y, panelX + 3, y + 18, 0xFFFFCC66);
        g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.section.timeline", updates.size()),
                panelX + 10, y + 5, 0xFFFFCC66, false);
        // Advances past the 18-pixel timeline header bar.
        y += 16;

        // Timeline-Eintraege
        for (GroupData.FeatureUpdate u : updates) {
            int rowH = measureUpdateHeight(u, panelW - 24);
            // Rows fully above the header bar or below the screen are not drawn, but y still
            // advances so later rows keep their positions.
            if (y + rowH < 28 || y > height) {
                y += rowH + 8;
                continue;
            }
            renderUpdateRow(g, u, panelX + 12, y, panelW - 24, mx, my);
            y += rowH + 8;
        }

        // Status-Footer
        if (!status.isEmpty()) {
            // Statuses starting with "Fehler" use the warning colour; all others use green.
            int col = status.startsWith("Fehler") ? 0xFFFFCC66 : 0xFF8CE085;
            g.drawCenteredString(font, status, width / 2, height - 12, col);
        }

        for (Renderable w : renderables) w.render(g, mx, my, pt);
    }

    /**
     * Draws the cover on the left and, to its right, a column of title, chips, votes and meta
     * lines; the top stripe and cover edge take the status colour.
     */
    private void renderHero(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xFF0E1624);
        int statusCol = statusColor(feature.status());
        g.fill(x, y, x + w, y + 3, statusCol);

        // Cover links
        int coverW = 170, coverH = h - 24;
        int coverX = x + 10, coverY = y + 12;
        CreatorImageHelper.drawRemoteImage(g, feature.coverImageUrl(), coverX, coverY, coverW, coverH, 0xFF0B1016);
        g.fill(coverX, coverY, coverX + 2, coverY + coverH, statusCol);

        int tX = coverX + coverW + 16;
        // Titel grosser
        String title = feature.title() == null ? "" : feature.title();
        // The 1.3 scale is wrapped in push/pop so only the title is enlarged and later drawing
        // uses the normal transform.
        g.pose().pushPose();
        g.pose().translate(tX, y + 10, 0);
        g.pose().scale(1.3f, 1.3f, 1.0f);
        g.drawString(font, title, 0, 0, 0xFFFFFFFF, false);
        g.pose().popPose();

        // Chip-Reihe: Status | Kategorie | Scope
        int chipY = y + 30;
        // Each chip call returns its right edge, and the next chip starts 6 pixels after it.
        int chipX = tX;
        // Status-Chip
        String stText = statusLabel(feature.status());
        chipX = drawChip(g, stText, chipX, chipY, statusCol, 0xFF000000);
        // Kategorie
        String catText = categoryLabel(feature.category());
        chipX = drawChip(g, catText, chipX + 6, chipY, categoryColor(feature.category()), 0xFFFFFFFF);
        // Scope
        String scText = scopeLabel(feature.scope());
        chipX = drawChip(g, scText, chipX + 6, chipY, scopeColor(feature.scope()), 0xFF000000);

        // Stimmen + Revote
        String votes = "\u25b2 " + feature.voteCountUp() + " Stimmen"
                + (feature.revoteCount() > 0 ? "   \u21bb Revote \u00d7" + feature.revoteCount() : "");
        g.drawString(font, votes, tX, y + 50, 0xFFAEB8D4, false);

        // Prio + Target + Revote-Deadline
        int metaY = y + 62;
        // Each optional meta line advances metaY by 10 only when it is drawn, so lines that are
        // absent leave no gaps.
        if (!nullOrBlank(feature.priority())) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.meta.priority", feature.priority()),
                    tX, metaY, 0xFFAEB8D4, false); metaY += 10;
        }
        if (!nullOrBlank(feature.targetVersion())) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.meta.target_version", feature.targetVersion()),
                    tX, metaY, 0xFFAEB8D4, false); metaY += 10;
        }
        String rvEnds = feature.revoteEndsAt();
        // The deadline appears only while the status is "voting", showing at most its first 10
        // characters.
        if (!nullOrBlank(rvEnds) && "voting".equals(feature.status())) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.meta.vote_ends", rvEnds.substring(0, Math.min(10, rvEnds.length()))),
                    tX, metaY, 0xFFFFCC66, false); metaY += 10;
        }
        // Admin-Note
        if (!nullOrBlank(feature.adminNote())) {
            // The note is cut to its first 80 characters so it stays on one line.
            String an = "Admin-Note: " + shorten(feature.adminNote(), 80);
            int colAN = 0xFFB07AFF;
            g.drawString(font, an, tX, metaY, colAN, false);
        }

        // Einreicher
        String by = "Eingereicht von " + (nullOrBlank(feature.memberName()) ? "?" : feature.memberName());
        // The submitter line is anchored to the hero's bottom, 14 pixels above its lower edge,
        // whatever the meta lines above it use.
        g.drawString(font, by, tX, y + h - 14, 0xFF8A94B0, false);
    }

    /** Chip mit hintergrundfarbe rendern, liefert x-Ende. */
    private int drawChip(GuiGraphics g, String text, int x, int y, int bg, int fg) {
        // 6 pixels of padding on each side of the text; a 40-pixel-wide label gives a 52-pixel
        // chip.
        int pw = font.width(text) + 12;
        g.fill(x, y, x + pw, y + 14, bg);
        g.drawString(font, text, x + 6, y + 3, fg, false);
        return x + pw;
    }

    /**
     * Draws a labelled bar and up to 6 wrapped lines of sanitized text below it; the height the
     * caller reserves comes from wrappedHeight().
     */
    private void renderLongText(GuiGraphics g, String label, String text, int x, int y, int w) {
        g.fill(x, y, x + w, y + 18, 0xFF0D1320);
        g.fill(x, y, x + 2, y + 18, 0xFFB07AFF);
        g.drawString(font, label, x + 10, y + 5, 0xFFB07AFF, false);
        // Wraps at the card width minus 24 pixels of padding.
        List<FormattedCharSequence> lines = font.split(
                Component.literal(RenderSanitizer.clean(text == null ? "" : text)), w - 24);
        int shown = Math.min(lines.size(), 6);
        for (int i = 0; i < shown; i++) {
            g.drawString(font, lines.get(i), x + 12, y + 20 + i * 10, 0xFFAEB8D4, false);
        }
    }

    /**
     * Height of text wrapped to w, cut to maxLines, at 10 pixels per line plus 4; for example 7
     * lines with maxLines 4 give 44, and null or empty text gives 10.
     */
    private int wrappedHeight(String text, int w, int maxLines) {
        if (text == null || text.isEmpty()) return 10;
        List<FormattedCharSequence> lines = font.split(Component.literal(text), w);
        return Math.min(lines.size(), maxLines) * 10 + 4;
    }

    /**
     * Returns the unscrolled y of the first timeline row, and mouseClicked() subtracts scrollY
     * from it; the steps have to follow the order of render().
     */
    private int timelineTop() {
        // Konstanten, die mit render() synchron sein MUESSEN
        if (feature == null) return 34;
        int panelW = Math.min(760, width - 32);
        int y = 34;
        y += 8 + 120;       // heroH
        y += 18 + 6;        // "Original"-Section-Header
        // Mockup-Row
        if (!feature.mockupUrls().isEmpty()) y += 12 + 72;
        else y += 12;
        // Beschreibung
        y += 20 + wrappedHeight(feature.description(), panelW - 24, 4);
        // Use-Case
        if (!nullOrBlank(feature.useCase())) {
            y += 20 + wrappedHeight(feature.useCase(), panelW - 24, 3);
        }
        // Separator and spacing before the timeline header, here counted as 7.
        y += 7;             // Trenner + Luft
        y += 16;            // "Timeline"-Header
        return y;
    }

    /** Y-Koordinate der Bild-Row fuer ein Update (fuer die Click-Logik). */
    private int imageRowYFor(GroupData.FeatureUpdate u, int rowY, int contentW) {
        // Wraps the raw body text at the row width minus 20, counting at most 12 lines, to find
        // where the media row begins for click tests.
        int lines = font.split(Component.literal(u.body() == null ? "" : u.body()), contentW - 20).size();
        int bodyH  = Math.min(lines, 12) * 10;
        int titleH = nullOrBlank(u.title()) ? 0 : 16;
        // Row top plus 26 for the header, 16 for a title, the body lines and a 4-pixel gap.
        return rowY + 26 + titleH + bodyH + 4;
    }

    /**
     * Row height is used by render(), renderUpdateRow() and mouseClicked(), so all three give a
     * row the same size.
     */
    private int measureUpdateHeight(GroupData.FeatureUpdate u, int contentW) {
        int lines = font.split(Component.literal(u.body() == null ? "" : u.body()), contentW - 20).size();
        int bodyH = Math.min(lines, 12) * 10;
        int titleH = nullOrBlank(u.title()) ? 0 : 16;
        int mediaH = 0;
        if (!u.imageUrls().isEmpty()) mediaH += 72;
        if (!u.youtubeUrls().isEmpty()) mediaH += 24;
        // Base 30 plus parts; for example a titled update with 3 body lines and images but no
        // videos gives 30 + 16 + 30 + 72 + 8 = 156.
        return 30 + titleH + bodyH + mediaH + 8;
    }

    /**
     * Draws one timeline row at the given x and y with width w; mx and my drive the hover
     * highlights of the YouTube and admin buttons.
     */
    private void renderUpdateRow(GuiGraphics g, GroupData.FeatureUpdate u,
                                 int x, int y, int w, int mx, int my) {
        int h = measureUpdateHeight(u, w);
        // Hidden-Updates abweichend hinterlegen
        int bg = u.hidden() ? 0xFF251618 : 0xFF101828;
        // Hidden updates get a darker red background so admins can tell them apart.
        g.fill(x, y, x + w, y + h, bg);
        // Akzentstrich je nach Pinned / Status
        int accent = u.pinned() ? 0xFFFFCC66 : statusColor(u.statusSnapshot());
        // A pinned update always gets the gold accent; otherwise the colour follows the status
        // stored with the update.
        g.fill(x, y, x + 3, y + h, accent);

        // HIDDEN-Banner oben rechts
        if (u.hidden()) {
            g.drawString(font, Component.translatable("ui.intelligentvillagers.featuredetail.update.hidden"),
                    x + w - 64, y + 4, 0xFFE74C3C, false);
        }

        // Header line with author, the first 19 characters of createdAt, an optional pinned mark
        // and the stored status, all sanitized before drawing.
        String hdr = (u.authorName() == null ? "?" : RenderSanitizer.clean(u.authorName())) + "  \u00b7  "
                + shorten(u.createdAt(), 19)
                + (u.pinned() ? "  \u00b7  \u2605 Pinned" : "")
                + (nullOrBlank(u.statusSnapshot()) ? "" : "  \u00b7  Status: " + RenderSanitizer.clean(u.statusSnapshot()));
        g.drawString(font, hdr, x + 10, y + 6, 0xFF8A94B0, false);

        // cursorY moves down through the title, body, images and videos in that order.
        int cursorY = y + 22;
        if (!nullOrBlank(u.title())) {
            g.drawString(font, RenderSanitizer.clean(u.title()), x + 10, cursorY, 0xFFFFFFFF, false);
            cursorY += 14;
        }
        if (!nullOrBlank(u.body())) {
            List<FormattedCharSequence> lines = font.split(
                    Component.literal(RenderSanitizer.clean(u.body())), w - 20);
            // At most 12 body lines are drawn, the same cap measureUpdateHeight() uses.
            int shown = Math.min(lines.size(), 12);
            for (int i = 0; i < shown; i++) {
                g.drawString(font, lines.get(i), x + 10, cursorY + i * 10, 0xFFAEB8D4, false);
            }
            cursorY += shown * 10 + 4;
        }
        // Media-Row
        if (!u.imageUrls().isEmpty()) {
            int ix = x + 10;
            for (String url : u.imageUrls()) {
                CreatorImageHelper.drawRemoteImage(g, url, ix, cursorY, 120, 68, 0xFF0B1016);
                g.fill(ix, cursorY, ix + 120, cursorY + 2, 0xFF5090FF);
                ix += 124;
                // Like the mockup row, stops before a tile would pass the row's right edge.
                if (ix + 120 > x + w) break;
            }
            cursorY += 72;
        }
        if (!u.youtubeUrls().isEmpty()) {
            int ytx = x + 10;
            for (String url : u.youtubeUrls()) {
                boolean hov = hit(mx, my, ytx, cursorY, 140, 20);
                g.fill(ytx, cursorY, ytx + 140, cursorY + 20, hov ? 0xFF4B0000 : 0xFF2A0000);
                g.fill(ytx, cursorY, ytx + 3, cursorY + 20, 0xFFE74C3C);
                String label = "\u25b6 YouTube";
                // Uses the short video id as the label when it can be extracted, otherwise a
                // generic YouTube label.
                String id = CreatorImageHelper.extractYouTubeVideoId(url);
                if (id != null) label = "\u25b6 yt/" + id;
                g.drawString(font, label, ytx + 10, cursorY + 6, 0xFFFFFFFF, false);
                ytx += 146;
                if (ytx + 140 > x + w) break;
            }
            cursorY += 22;
        }

        // Admin-Buttons (rechts oben in der Row): [Edit] [Hide/Show] [Delete]
        if (adminMode) {
            int btnW = 68, btnH = 16, gap = 4;
            // Same button geometry as mouseClicked(); the middle label switches between Hide and
            // Show with the hidden flag.
            int bX = x + w - (btnW * 3 + gap * 2) - 8;
            int bY = y + 6;
            drawBtn(g, mx, my, bX, bY, btnW, btnH, "Edit", 0xFF2A4078, 0xFF3A5890);
            drawBtn(g, mx, my, bX + btnW + gap, bY, btnW, btnH,
                    u.hidden() ? "Show" : "Hide", 0xFF555A6E, 0xFF70768C);
            drawBtn(g, mx, my, bX + (btnW + gap) * 2, bY, btnW, btnH,
                    "Delete", 0xFF8A2E2E, 0xFFB84444);
        }
    }

    /**
     * Fills with the hover colour when the mouse is inside and centres the label vertically,
     * assuming an 8-pixel glyph height.
     */
    private void drawBtn(GuiGraphics g, int mx, int my, int x, int y, int w, int h,
                          String label, int base, int hov) {
        boolean on = hit(mx, my, x, y, w, h);
        g.fill(x, y, x + w, y + h, on ? hov : base);
        g.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    // ============== Helpers ==============

    private static int statusColor(String status) {
        // Null and unknown statuses share the neutral grey that is also used for text.
        if (status == null) return 0xFF8A94B0;
        switch (status) {
            case "reviewing":   return 0xFF9B59B6;
            case "voting":      return 0xFFFFD700;
            case "planned":     return 0xFF5090FF;
            case "in_progress": return 0xFFF39C12;
            case "completed":   return 0xFF2ECC71;
            case "declined":    return 0xFFE74C3C;
            case "duplicate":   return 0xFFB07AFF;
            default:            return 0xFF8A94B0;
        }
    }

    /** Status-Labels. */
    private static String statusLabel(String status) {
        // Null or empty shows the same "NEU" label as the "new" status but without its suffix.
        if (status == null || status.isEmpty()) return "NEU";
        switch (status) {
            case "new":         return "NEU (wartet auf Admin)";
            case "reviewing":   return "NACH VOTE \u00b7 PR\u00dcFUNG";
            case "voting":      return "\u25b2 IM VOTING";
            case "planned":     return "GEPLANT";
            case "in_progress": return "IN ARBEIT";
            case "completed":   return "FERTIG";
            case "declined":    return "ABGELEHNT";
            case "duplicate":   return "DUPLIKAT";
            // Unknown statuses are shown in upper case so new server values still appear.
            default:            return status.toUpperCase();
        }
    }

    /**
     * Null and unknown categories fall back to the same slate colour.
     */
    private static int categoryColor(String cat) {
        if (cat == null) return 0xFF455066;
        switch (cat) {
            case "gameplay":    return 0xFF4A6B2F;
            case "ui":          return 0xFF2F4A6B;
            case "community":   return 0xFF6B2F4A;
            case "integration": return 0xFF6B4A2F;
            case "performance": return 0xFF2F6B6B;
            default:            return 0xFF455066;
        }
    }

    /**
     * Unknown categories are shown as their raw value.
     */
    private static String categoryLabel(String cat) {
        if (cat == null || cat.isEmpty()) return "Kategorie ?";
        switch (cat) {
            case "gameplay":    return "\u2694 Gameplay";
            case "ui":          return "\u25a2 UI";
            case "community":   return "\u2666 Community";
            case "integration": return "\u2699 Integration";
            case "performance": return "\u25c8 Performance";
            default:            return cat;
        }
    }

    /**
     * Null and unknown scopes fall back to the light grey used for body text.
     */
    private static int scopeColor(String scope) {
        if (scope == null) return 0xFFAEB8D4;
        switch (scope) {
            case "small":  return 0xFF8CE085;
            case "medium": return 0xFFFFCC66;
            case "large":  return 0xFFFF8C5A;
            default:       return 0xFFAEB8D4;
        }
    }

    /**
     * The number of dots grows with the scope; unknown values are shown raw.
     */
    private static String scopeLabel(String scope) {
        if (scope == null || scope.isEmpty()) return "Scope ?";
        switch (scope) {
            case "small":  return "\u25cf klein";
            case "medium": return "\u25cf\u25cf mittel";
            case "large":  return "\u25cf\u25cf\u25cf gro\u00df";
            default:       return scope;
        }
    }

    /**
     * Half-open rectangle: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static boolean nullOrBlank(String s) { return s == null || s.isBlank(); }

    /**
     * Truncates to max characters without adding an ellipsis; null gives "".
     */
    private static String shorten(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    /**
     * Returns to the screen that opened this one instead of closing all screens.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * False, so a single-player game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
