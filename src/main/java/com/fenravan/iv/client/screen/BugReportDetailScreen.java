/*
 * Fetches one public bug report by id through an asynchronous service callback, then draws it as a
 * scrollable panel: a title strip with status, priority, version and category pills, followed by
 * description, reproduction-step and admin-note cards. The callback writes the loading, loadError
 * and detail fields, and render reads them each frame to choose between a loading message, an
 * error message and the full panel. The scroll offset shifts every panel block, while the back
 * button and footer stay fixed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Read-only detail view for a public bug report. Server-provided strings are
 * passed through {@link RenderSanitizer#clean} before they are drawn.
 */
public class BugReportDetailScreen extends Screen {

    /**
     * Prefix shared by every translation key this screen uses.
     */
    private static final String BDK = "ui.intelligentvillagers.bugdetail.";

    private final Screen parent;
    private final String reportId;

    /**
     * Stays null until the callback delivers a report; render treats null with loading false as
     * the error state.
     */
    private GroupData.PublicBugReportDetail detail;
    /**
     * Starts true, so the first init goes through the else branch and starts the fetch.
     */
    private boolean loading = true;
    private String loadError = "";
    /**
     * Pixel offset subtracted from each block's y; it is clamped at zero but has no upper bound.
     */
    private int scrollY = 0;

    public BugReportDetailScreen(Screen parent, String reportId) {
        super(Component.translatable(BDK + "title"));
        this.parent = parent;
        this.reportId = reportId;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(
                Component.translatable(BDK + "btn.back"),
                b -> onClose())
            .bounds(8, 8, 80, 20).build());

        // init runs again on every resize. With a report present, nothing is fetched. While still
        // loading with no report, another fetch starts. After a failure, loadError is non-empty
        // and loading is false, so neither branch matches and no retry happens.
        if (detail == null && !loading && loadError.isEmpty()) {
            loading = true;
            load();
        } else if (detail != null || loading) {
            // No result yet while still loading — fetch again.
            if (detail == null) load();
        }
    }

    private void load() {
        // The callback clears loading first. A null report stores err, or "unknown" when err is
        // also null, so loadError is non-empty in every failure case.
        WixGroupsApiService.fetchPublicBugReportDetail(reportId, (d, err) -> {
            loading = false;
            if (d == null) {
                loadError = err == null ? "unknown" : err;
            } else {
                detail = d;
                loadError = "";
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // One notch (deltaY -1, scrolling down) raises scrollY by 30 pixels, and scrolling up
        // lowers it, never below zero.
        scrollY -= (int) (deltaY * 30);
        if (scrollY < 0) scrollY = 0;
        return true;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The translucent backdrop is drawn before super.render so the back button paints on top
        // of it.
        g.fill(0, 0, width, height, 0xE0101624);
        super.render(g, mouseX, mouseY, partialTick);

        int cx = width / 2;
        // The panel is at most 640 pixels wide, otherwise the width minus a 20-pixel margin on
        // each side; at width 400 it is 360 wide and starts at x 20.
        int panelW = Math.min(640, width - 40);
        int x = cx - panelW / 2;

        if (loading) {
            g.drawCenteredString(font,
                    Component.translatable(BDK + "loading"),
                    cx, height / 2, 0xFFBBBBBB);
            return;
        }
        if (detail == null) {
            g.drawCenteredString(font,
                    Component.translatable(BDK + "error.generic"),
                    cx, height / 2, 0xFFFF8888);
            if (!loadError.isEmpty()) {
                String safe = RenderSanitizer.clean(loadError);
                g.drawCenteredString(font, safe, cx, height / 2 + 12, 0xFFAA7788);
            }
            return;
        }

        // ── Title strip ──────────────────────────────────────────────
        int hy = 36 - scrollY;
        // Skips the 56-pixel-tall strip once it is scrolled completely above or below the window.
        if (hy + 56 >= 0 && hy <= height) {
            g.fill(x, hy, x + panelW, hy + 56, 0xFF121A2A);
            // A 2-pixel accent line in the status colour across the top of the strip.
            g.fill(x, hy, x + panelW, hy + 2, statusAccent(detail.status()));

            int px = x + 8;
            int py = hy + 8;
            // Pills are placed left to right; each call returns the x just past its pill, and a
            // 4-pixel gap is added after it.
            px = drawPill(g, px, py, detail.status(), statusAccent(detail.status()));
            px += 4;
            if (detail.priority() != null && !detail.priority().isEmpty()) {
                px = drawPill(g, px, py, RenderSanitizer.clean(detail.priority()),
                        priorityAccent(detail.priority()));
                px += 4;
            }
            if (detail.fixedInVersion() != null && !detail.fixedInVersion().isEmpty()) {
                px = drawPill(g, px, py,
                        "v" + RenderSanitizer.clean(detail.fixedInVersion()),
                        0xFF2E8B57);
                px += 4;
            }
            px = drawPill(g, px, py, RenderSanitizer.clean(detail.category()), 0xFF2A3C60);

            g.drawString(font,
                    RenderSanitizer.clean(detail.title()),
                    x + 8, hy + 24, 0xFFFFFFFF, false);
            String meta = RenderSanitizer.clean(detail.modVersion())
                    + "  ·  " + RenderSanitizer.clean(detail.mcVersion());
            // Only the first 10 characters are shown; values shorter than 10 characters are left
            // out of the meta line.
            if (detail.submittedAt() != null && detail.submittedAt().length() >= 10) {
                meta += "  ·  " + detail.submittedAt().substring(0, 10);
            }
            g.drawString(font, meta, x + 8, hy + 40, 0xFF8A94B0, false);
        }

        // Cards start at y 100, just below the strip (36 plus 56, plus a gap); each draw call
        // returns the y for the next card.
        int by = 100 - scrollY;

        // ── Description ──────────────────────────────────────────────
        if (detail.description() != null && !detail.description().isEmpty()) {
            by = drawSection(g, x, by, panelW,
                    Component.translatable(BDK + "section.description").getString(),
                    RenderSanitizer.clean(detail.description()));
        }

        // ── Repro steps ──────────────────────────────────────────────
        if (detail.reproSteps() != null && !detail.reproSteps().isEmpty()) {
            by = drawSection(g, x, by, panelW,
                    Component.translatable(BDK + "section.repro").getString(),
                    RenderSanitizer.clean(detail.reproSteps()));
        }

        // ── Admin Public Note (only if present) ──────────────────────
        if (detail.adminPublicNote() != null && !detail.adminPublicNote().isEmpty()) {
            by = drawAdminNote(g, x, by, panelW, RenderSanitizer.clean(detail.adminPublicNote()));
        }

        // Footer: read-only notice. Visible even when scrolled.
        g.drawCenteredString(font,
                Component.translatable(BDK + "footer.readonly"),
                cx, height - 14, 0xFF6A7492);
    }

    /** Render a section block with header + wrapped body. Returns next free y. */
    private int drawSection(GuiGraphics g, int x, int y, int panelW, String heading, String body) {
        // An empty body draws nothing and returns y unchanged, so later cards move up.
        if (body == null || body.isEmpty()) return y;
        g.drawString(font, heading, x + 2, y, 0xFF8CE085, false);
        y += 12;
        // Wraps to the panel width minus 16, leaving 8 pixels of padding on each side.
        List<FormattedCharSequence> lines = font.split(Component.literal(body), panelW - 16);
        int lineH = 10;
        // At most 12 lines are drawn; 3 wrapped lines give a card 3 * 10 + 8 = 38 pixels high.
        int shown = Math.min(lines.size(), 12);
        int cardH = shown * lineH + 8;
        g.fill(x, y, x + panelW, y + cardH, 0xFF121A2A);
        for (int i = 0; i < shown; i++) {
            g.drawString(font, lines.get(i), x + 8, y + 4 + i * lineH, 0xFFDDDDDD, false);
        }
        if (lines.size() > shown) {
            // The ellipsis is drawn at the y of the last shown line, e.g. y + 114 when 12 lines
            // are shown.
            g.drawString(font, "…", x + 8, y + 4 + shown * lineH - lineH, 0xFF8A94B0, false);
        }
        // Adds an 8-pixel gap below the card.
        return y + cardH + 8;
    }

    /** Highlighted admin note box with label. */
    private int drawAdminNote(GuiGraphics g, int x, int y, int panelW, String text) {
        g.drawString(font, Component.translatable(BDK + "section.admin_note"),
                x + 2, y, 0xFFFFCC66, false);
        y += 12;
        List<FormattedCharSequence> lines = font.split(Component.literal(text), panelW - 16);
        int lineH = 10;
        // The admin note is capped at 8 lines, and no ellipsis marks cut-off text.
        int shown = Math.min(lines.size(), 8);
        int cardH = shown * lineH + 8;
        g.fill(x, y, x + panelW, y + cardH, 0xFF1E3A5C);
        // A 1-pixel gold rule along the top edge of the note card.
        g.fill(x, y, x + panelW, y + 1, 0xFFFFCC66);
        for (int i = 0; i < shown; i++) {
            g.drawString(font, lines.get(i), x + 8, y + 4 + i * lineH, 0xFFFFEEBB, false);
        }
        return y + cardH + 8;
    }

    /** Draws a small tinted label pill; returns the x just past it. */
    private int drawPill(GuiGraphics g, int x, int y, String text, int color) {
        String safe = RenderSanitizer.clean(text == null ? "" : text);
        // Labels longer than 20 characters become their first 19 characters plus an ellipsis, 20
        // in total.
        if (safe.length() > 20) safe = safe.substring(0, 19) + "…";
        int w = font.width(safe) + 10;
        // Keeps the accent's RGB but forces alpha to 0x33, so 0xFF5090FF gives a faint 0x335090FF
        // fill.
        g.fill(x, y, x + w, y + 12, (color & 0x00FFFFFF) | 0x33000000);
        g.fill(x, y, x + w, y + 1, color);
        g.drawString(font, safe, x + 5, y + 2, 0xFFFFFFFF, false);
        return x + w;
    }

    /**
     * Matches exact lowercase status strings; null or any other value falls back to the default
     * slate colour.
     */
    private static int statusAccent(String s) {
        if (s == null) return 0xFF2A3C60;
        return switch (s) {
            case "new"        -> 0xFF5090FF;
            case "open", "reviewing" -> 0xFFFFCC66;
            case "fixed"      -> 0xFF2E8B57;
            case "duplicate"  -> 0xFF606688;
            case "wontfix"    -> 0xFF8A94B0;
            default           -> 0xFF2A3C60;
        };
    }

    private static int priorityAccent(String p) {
        if (p == null) return 0xFF2A3C60;
        // Lowercased first, so "High" and "HIGH" both map to the high colour.
        return switch (p.toLowerCase()) {
            case "low"      -> 0xFF4A6E8C;
            case "medium"   -> 0xFFFFCC66;
            case "high"     -> 0xFFFF8844;
            case "critical" -> 0xFFFF4444;
            default          -> 0xFF2A3C60;
        };
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one; the null check avoids a call when no client
        // is attached.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    /**
     * Returning false keeps a single-player game running while the report is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
