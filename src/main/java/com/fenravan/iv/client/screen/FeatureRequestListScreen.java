/*
 * Shows feature requests in one of three tabs (top-voted, newest, roadmap), fetched through
 * callbacks from the group API service into the items or roadmap list. Each tab button sets
 * currentMode and calls refreshAndReload, which marks the screen as loading and replaces the list
 * and status text when its callback fires. render draws the status line and then either renderList
 * or renderRoadmap. mouseClicked repeats renderList's row geometry to find vote boxes, and doVote
 * sends the vote and patches the matching row in place. scrollY is shared by drawing, hit-testing
 * and mouseScrolled.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FeatureRequestListScreen extends Screen {
    private final Screen parent;

    // ── Mode: Top votes  vs  New first  vs  Roadmap ───────────────────────
    private enum Mode { TOP, NEW, ROADMAP }
    /**
     * Chooses which list is fetched and drawn, and whether clicks are checked against vote boxes.
     */
    private Mode currentMode = Mode.TOP;

    /**
     * Each fetch callback replaces these lists wholesale and turns a null result into an empty
     * list, so rendering never iterates null.
     */
    private List<GroupData.FeatureRequestView> items = new ArrayList<>();
    private List<GroupData.FeatureRoadmapEntry> roadmap = new ArrayList<>();
    /**
     * While true, render skips all rows and mouseClicked ignores vote clicks; refreshAndReload
     * sets it and its callback clears it, while doVote leaves it alone.
     */
    private boolean loading;
    private String status = "";
    /**
     * Pixel offset subtracted from the first row's top of 58; mouseScrolled keeps it at zero or
     * above.
     */
    private int scrollY;

    // ── i18n shortcut — "ui.intelligentvillagers.featurelist.*" ──────────
    private static final String FLK = "ui.intelligentvillagers.featurelist.";
    /**
     * Resolves a key under FLK to a plain string in the current locale, which is what status holds
     * and what render later compares against translated prefixes.
     */
    private static String fl(String s) {
        return Component.translatable(FLK + s).getString();
    }
    private static String fl(String s, Object a) {
        return Component.translatable(FLK + s, a).getString();
    }

    public FeatureRequestListScreen(Screen parent) {
        super(Component.translatable(FLK + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;

        // Top tabs: Top votes / New / Roadmap
        int tabW = 110;
        // Three 110-px tabs with 6-px gaps centred on cx; e.g. width 400 gives cx 200, so the tabs
        // start at 29, 145 and 261.
        addRenderableWidget(Button.builder(Component.translatable(FLK + "tab.top"),
                b -> { currentMode = Mode.TOP; refreshAndReload(); })
                .bounds(cx - tabW * 3 / 2 - 6, 28, tabW, 18).build());
        addRenderableWidget(Button.builder(Component.translatable(FLK + "tab.new"),
                b -> { currentMode = Mode.NEW; refreshAndReload(); })
                .bounds(cx - tabW / 2, 28, tabW, 18).build());
        addRenderableWidget(Button.builder(Component.translatable(FLK + "tab.roadmap"),
                b -> { currentMode = Mode.ROADMAP; refreshAndReload(); })
                .bounds(cx + tabW / 2 + 6, 28, tabW, 18).build());

        // Bottom actions
        addRenderableWidget(Button.builder(Component.translatable(FLK + "btn.submit"),
                b -> minecraft.setScreen(new FeatureRequestSubmitScreen(this)))
                .bounds(cx - 180, height - 26, 180, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(FLK + "btn.close"),
                b -> onClose())
                .bounds(cx + 6, height - 26, 120, 20).build());

        // Screen init runs whenever this screen is shown or resized, so returning from the submit
        // screen (opened with this as parent) refetches the active tab.
        refreshAndReload();
    }

    /**
     * Shows the loading text at once, then the callback stores the list and sets status to the
     * error text, an empty-list message, or "" so no status line is drawn; scrollY is kept across
     * tab switches.
     */
    private void refreshAndReload() {
        loading = true;
        status = fl("status.loading");
        if (currentMode == Mode.ROADMAP) {
            WixGroupsApiService.fetchFeatureRoadmap((list, err) -> {
                loading = false;
                roadmap = list != null ? list : new ArrayList<>();
                status = err != null ? fl("status.error", err)
                        : (roadmap.isEmpty() ? fl("status.empty_roadmap") : "");
            });
        } else {
            // TOP maps to the filter "top" and NEW to "new"; ROADMAP never reaches this branch.
            String filter = currentMode == Mode.TOP ? "top" : "new";
            WixGroupsApiService.fetchOpenFeatureRequests(filter, (list, err) -> {
                loading = false;
                items = list != null ? list : new ArrayList<>();
                status = err != null ? fl("status.error", err)
                        : (items.isEmpty() ? fl("status.empty_ideas") : "");
            });
        }
    }

    // ── Click handling (vote) ────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Roadmap rows have no vote box, so clicks go straight to the widgets.
        if (currentMode == Mode.ROADMAP) return super.mouseClicked(mx, my, btn);
        // Only the left button (0) votes, and not while a reload is pending.
        if (btn == 0 && !loading) {
            int cx = width / 2;
            int panelW = Math.min(600, width - 40);
            int x = cx - panelW / 2;
            // This geometry must match renderList exactly: rows start at 58 - scrollY, are 76 px
            // tall, and the vote box is 46×26 at panelW-56 from the left and 24 down; e.g. width
            // 800 gives panelW 600 and x 100, so the first box spans x 644–690, y 82–108 at
            // scrollY 0.
            int y = 58 - scrollY;
            int rowH = 76;
            for (GroupData.FeatureRequestView v : items) {
                // Same visibility band as renderList (row bottom below 50, top above height-40),
                // so rows that are not drawn cannot be voted on.
                if (y + rowH > 50 && y < height - 40) {
                    int voteX = x + panelW - 56;
                    int voteY = y + 24;
                    if (mx >= voteX && mx <= voteX + 46 && my >= voteY && my <= voteY + 26) {
                        doVote(v);
                        return true;
                    }
                }
                y += rowH;
            }
        }
        // Clicks outside any vote box still reach the tab and bottom buttons.
        return super.mouseClicked(mx, my, btn);
    }

    /**
     * The callback reports success, the new voted state and count, or an error string; a failed
     * vote only changes status and leaves the list untouched.
     */
    private void doVote(GroupData.FeatureRequestView v) {
        status = fl("status.sending_vote");
        WixGroupsApiService.submitFeatureVote(v.requestId(), (success, voted, newCount, err) -> {
            if (!success) {
                // Special case: vote cooldown. The error message contains
                // vote_cooldown_active; we replace it with a localized variant
                // including the next-allowed date.
                if (err != null && err.contains("vote_cooldown_active")) {
                    // The regex strips everything up to and including "next vote allowed at ",
                    // e.g. "...next vote allowed at X" becomes "X"; if the phrase is missing the
                    // whole error is shown unchanged.
                    String nextAt = err.replaceFirst(".*next vote allowed at ", "");
                    status = fl("status.cooldown", nextAt);
                } else {
                    String errMsg = err != null ? err : fl("status.vote_error_unknown");
                    status = fl("status.vote_error", errMsg);
                }
                return;
            }
            status = voted ? fl("status.vote_counted") : fl("status.vote_removed");
            // Update the matching entry of the local list in place.
            for (int i = 0; i < items.size(); i++) {
                GroupData.FeatureRequestView old = items.get(i);
                if (old.requestId().equals(v.requestId())) {
                    items.set(i, new GroupData.FeatureRequestView(
                            old.requestId(), old.memberName(), old.category(),
                            old.title(), old.description(), old.useCase(),
                            old.scope(), old.mockupUrls(),
                            newCount, old.status(), old.priority(),
                            old.targetVersion(), old.submittedAt(),
                            voted));
                    break;
                }
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel step of 1.0 moves 30 px, with scrolling down (negative dy) raising scrollY;
        // e.g. dy = -1 adds 30. Returning true consumes the event.
        scrollY -= (int) (dy * 30);
        if (scrollY < 0) scrollY = 0;
        return true;
    }

    /**
     * Left empty so no blur or dimming is drawn; render paints its own opaque backdrop instead.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No blur.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render is not called, so the backdrop and then every widget are drawn here by hand
        // before the text and cards.
        g.fill(0, 0, width, height, 0xFF101624);
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        int cx = width / 2;
        g.drawCenteredString(font, Component.translatable(FLK + "title"), cx, 10, 0xFFFFFFFF);
        if (!status.isEmpty()) {
            // Tint the status if it starts with the localized error or
            // cooldown prefix of the active locale.
            String errPrefix = Component.translatable(FLK + "status.error", "").getString().trim();
            String cdPrefix  = Component.translatable(FLK + "status.cooldown", "").getString().trim();
            // Only compare the cooldown text up to and including the first ':'.
            int colonIdx = cdPrefix.indexOf(':');
            // The cooldown template filled with "" may keep text after the placeholder, so only
            // the part up to the first ':' is matched; e.g. "Cooldown: %s left" becomes "Cooldown:
            // left", then "Cooldown:".
            if (colonIdx > 0) cdPrefix = cdPrefix.substring(0, colonIdx + 1);
            // Empty prefixes are skipped because every string starts with "", which would tint
            // every status amber.
            boolean amber = (!errPrefix.isEmpty() && status.startsWith(errPrefix))
                         || (!cdPrefix.isEmpty()  && status.startsWith(cdPrefix));
            g.drawCenteredString(font, status, cx, height - 50, amber ? 0xFFFFCC66 : 0xFFBBBBBB);
        }

        // While loading, only the backdrop, widgets, title and status are shown.
        if (loading) return;

        if (currentMode == Mode.ROADMAP) {
            renderRoadmap(g, cx);
        } else {
            renderList(g, cx);
        }
    }

    /**
     * Cards are 72 px tall with a 4-px gap inside each 76-px row; y advances for hidden rows too,
     * so positions stay in step with mouseClicked.
     */
    private void renderList(GuiGraphics g, int cx) {
        int panelW = Math.min(600, width - 40);
        int x = cx - panelW / 2;
        int y = 58 - scrollY;
        int rowH = 76;

        for (GroupData.FeatureRequestView v : items) {
            if (y + rowH > 50 && y < height - 40) {
                // Card background
                g.fill(x, y, x + panelW, y + rowH - 4, 0xFF121A2A);
                g.fill(x, y, x + panelW, y + 2, 0xFF5090FF); // accent

                // Top row: status pill + category + scope
                drawPill(g, x + 8,  y + 8, v.status(), statusPillColor(v.status()));
                drawPill(g, x + 80, y + 8, RenderSanitizer.clean(v.category()), 0xFF2A3C60);
                drawPill(g, x + 160, y + 8, RenderSanitizer.clean(v.scope()), 0xFF2A3C60);

                // Title
                g.drawString(font, RenderSanitizer.clean(v.title()), x + 8, y + 24, 0xFFFFFFFF, false);

                // Description preview
                String desc = v.description();
                // Keeps 119 characters and appends an ellipsis, so e.g. a 200-character
                // description shows as 120 characters.
                if (desc != null && desc.length() > 120) desc = desc.substring(0, 119) + "…";
                g.drawString(font, desc == null ? "" : RenderSanitizer.clean(desc), x + 8, y + 38, 0xFFAEB8D4, false);

                // Footer: by + target version + priority
                String byLine = fl("card.by", RenderSanitizer.clean(v.memberName()));
                // Target and priority segments are appended only when non-null and non-empty,
                // separated by " | ".
                if (v.targetVersion() != null && !v.targetVersion().isEmpty())
                    byLine += "  |  " + fl("card.target", v.targetVersion());
                if (v.priority() != null && !v.priority().isEmpty())
                    byLine += "  |  " + fl("card.prio", v.priority());
                g.drawString(font, byLine, x + 8, y + 54, 0xFF8A94B0, false);

                // Vote button at right
                int voteX = x + panelW - 56;
                int voteY = y + 24;
                // Green marks a request the current user has voted for.
                int color = v.myVoted() ? 0xFF2E8B57 : 0xFF2A3C60;
                g.fill(voteX, voteY, voteX + 46, voteY + 26, color);
                String arrow = "▲ " + v.voteCountUp();
                int aw = font.width(arrow);
                // Centres the label in the 46-px box; e.g. a label 20 px wide starts 13 px in.
                g.drawString(font, arrow, voteX + (46 - aw) / 2, voteY + 9, 0xFFFFFFFF, false);
            }
            y += rowH;
        }
    }

    /**
     * Roadmap rows are 40 px apart with 36-px cards and no vote box; the meta text is
     * right-aligned 10 px from the card's right edge.
     */
    private void renderRoadmap(GuiGraphics g, int cx) {
        int panelW = Math.min(600, width - 40);
        int x = cx - panelW / 2;
        int y = 58 - scrollY;
        for (GroupData.FeatureRoadmapEntry r : roadmap) {
            if (y + 40 > 50 && y < height - 40) {
                g.fill(x, y, x + panelW, y + 36, 0xFF121A2A);
                drawPill(g, x + 8, y + 8, r.status(), statusPillColor(r.status()));
                drawPill(g, x + 100, y + 8, RenderSanitizer.clean(r.category()), 0xFF2A3C60);
                g.drawString(font, RenderSanitizer.clean(r.title()), x + 8, y + 22, 0xFFFFFFFF, false);
                // The target arrow appears only when targetVersion is non-null, the priority only
                // when non-empty, and the vote count always.
                String meta = (r.targetVersion() != null ? "→ " + r.targetVersion() : "")
                        + "   ▲ " + r.voteCountUp()
                        + ((r.priority() != null && !r.priority().isEmpty())
                            ? "   Prio: " + r.priority() : "");
                g.drawString(font, meta, x + panelW - font.width(meta) - 10, y + 22, 0xFFBBBBBB, false);
            }
            y += 40;
        }
    }

    /**
     * Null and unrecognised statuses fall back to the same blue-grey used for category and scope
     * pills.
     */
    private static int statusPillColor(String s) {
        if (s == null) return 0xFF2A3C60;
        return switch (s) {
            case "new" -> 0xFF5090FF;
            case "reviewing" -> 0xFFFFCC66;
            case "planned" -> 0xFFB07AFF;
            case "in_progress" -> 0xFF56C8FF;
            case "completed" -> 0xFF2E8B57;
            case "declined", "duplicate" -> 0xFF8A94B0;
            default -> 0xFF2A3C60;
        };
    }

    /**
     * Width is the text width plus 5 px padding per side; the body keeps the colour's RGB at alpha
     * 0x33, and a 1-px top line uses the full colour.
     */
    private void drawPill(GuiGraphics g, int x, int y, String text, int color) {
        int w = font.width(text) + 10;
        g.fill(x, y, x + w, y + 12, (color & 0x00FFFFFF) | 0x33000000);
        g.fill(x, y, x + w, y + 1, color);
        g.drawString(font, text, x + 5, y + 2, 0xFFFFFFFF, false);
    }

    /**
     * Returns to the screen this one was opened from.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    // Keep the world running while this screen is open.
    @Override public boolean isPauseScreen() { return false; }
}
