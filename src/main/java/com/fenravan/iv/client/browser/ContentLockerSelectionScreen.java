/*
 * A texturepack shop screen that shows nine slots in a three-by-three grid, one column per series
 * and one row per tier, and lets a logged-in member buy or download a pack. init() either switches
 * the screen into a login gate or starts an asynchronous shop load that fills packs. render()
 * recomputes the layout from the window size every frame, looks up each slot's pack by series and
 * tier, and records the hovered slot in hoveredIndex, which mouseClicked() and the detail band
 * then read. A click starts a purchase that marks purchasingIndex until its callback clears it
 * and, on success, opens a download screen.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.legal.LegalTextCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texturepack shop: a 3x3 grid of pack cards, one column per series and one row per tier.
 */
public class ContentLockerSelectionScreen extends Screen {

    /**
     * Written to only by the purchase callback in handlePackClick.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ContentLockerSelectionScreen.class);

    // Resolves a translation key to a plain string.
    private static String tr(String key, Object... args) {
        // Resolves the key with its format arguments into plain text, for places that need a
        // String rather than a Component.
        return net.minecraft.network.chat.Component.translatable(key, args).getString();
    }

    // Tier colours
    private static final int GOLD = 0xFFD700, GOLD_LIGHT = 0xFFE84D, GOLD_HEADER = 0xFF4A3800, GOLD_BG = 0xFF1C1500;
    /**
     * The first colour in each row has no alpha byte; renderCard masks it to 24 bits and ORs in
     * its own alpha for borders, shadows and glows. The _HEADER and _BG values already carry a
     * full alpha byte.
     */
    private static final int SILVER = 0xC0C0C0, SILVER_LIGHT = 0xE0E0E0, SILVER_HEADER = 0xFF2E2E2E, SILVER_BG = 0xFF171717;
    private static final int COPPER = 0xB87333, COPPER_LIGHT = 0xD4915A, COPPER_HEADER = 0xFF3A2210, COPPER_BG = 0xFF1E1008;

    /**
     * Restored by onClose(), so both the close and BACK buttons return here.
     */
    private final Screen parent;
    /**
     * Slot index row * 3 + col (0 to 8), or -1. It is reset and recomputed only in the loaded
     * branch of render(), and it is set only for a slot whose pack is available.
     */
    private int hoveredIndex = -1;
    /**
     * Starts empty so findPackForSlot can iterate before the first load completes; the load
     * callback replaces the whole list.
     */
    private List<WixGroupsApiService.TexturepackInfo> packs = Collections.emptyList();
    /**
     * True from the start of loadShop() until its callback runs; while true, render() shows the
     * loading text in place of cards.
     */
    private boolean loading = true;
    /**
     * While non-null and not loading, render() draws this text in red where the cards would be, so
     * any load or purchase error hides the grid.
     */
    private String statusMessage;
    /**
     * Slot of the purchase in flight, or -1. While it is set, clicks on cards are ignored and that
     * card shows the processing overlay.
     */
    private int purchasingIndex = -1;

    // Set in init() when there is no session; render() and mouseClicked() then only
    // handle the login gate instead of the card grid.
    private boolean loginGated = false;
    /**
     * Bounds of the login gate's BACK button. renderLoginGate writes them each frame and
     * mouseClicked reads them, so they stay zero until the gate has been drawn once.
     */
    private int blockBackX1, blockBackY1, blockBackX2, blockBackY2;

    /** Translation key prefix for shop strings. */
    private static final String TSK = "ui.intelligentvillagers.texturepack.shop.";

    // Size of the square close (x) button.
    private static final int CLOSE_BTN_SIZE = 14;

    /**
     * The title component is built from the same key that render() draws by hand.
     */
    public ContentLockerSelectionScreen(Screen parent) {
        super(Component.translatable(TSK + "title"));
        this.parent = parent;
    }

    @Override public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with an opaque dark fill.
        graphics.fill(0, 0, this.width, this.height, 0xFF0D1117);
    }

    @Override protected void init() {
        super.init();
        // Login-gate check: require a session and a member id.
        Boolean loggedIn = WixGroupsApiService.isLoggedIn();
        // A null login state is treated like a logged-out one, and so is a blank member id, so
        // both show the gate.
        if (loggedIn == null || !loggedIn || WixGroupsApiService.getMemberId().isEmpty()) {
            loginGated = true;
            return;
        }
        // Cleared explicitly because init() runs again when the window is resized, and a login
        // made since the last init should now lift the gate.
        loginGated = false;
        // Reloads the shop on every init, including each resize.
        loadShop();
        // Prefetch the points balance and the promotion.
        WixGroupsApiService.fetchVrrwPoints(pts -> {});
        // The empty and null callbacks mean the results are not handled here; render() reads the
        // balance through getCachedPoints().
        WixGroupsApiService.fetchPromotion(null);
    }

    /**
     * Resets the flags before the request so render() shows the loading text instead of a stale
     * error.
     */
    private void loadShop() {
        loading = true;
        statusMessage = null;
        // The callback receives either a result list or an error; on error the list is emptied, so
        // no card from an earlier load survives.
        WixGroupsApiService.fetchTexturepackShop((result, error) -> {
            loading = false;
            if (error != null) {
                statusMessage = "Failed to load shop: " + error;
                packs = Collections.emptyList();
            } else {
                // Copied into a new list instead of keeping the reference that was passed in.
                packs = new ArrayList<>(result);
            }
        });
    }

    /**
     * Draws in this order: the dim overlay, panel, title, subtitle, column headers, then either
     * the status text or the nine cards, the close button, the detail band and widgets. Later
     * draws paint over earlier ones.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Translucent black over whatever renderBackground left; the login gate is drawn on top of
        // it too.
        g.fill(0, 0, width, height, 0xC0000000);
        Font font = Minecraft.getInstance().font;

        // In login-gated mode, render only the gate — never the grid.
        if (loginGated) {
            renderLoginGate(g, font, mouseX, mouseY);
            return;
        }

        // ── Compute responsive grid layout ──
        GridLayout gl = computeGrid();

        // ── Panel sizing ──
        int panelPad = gl.tiny ? 4 : (gl.compact ? 8 : 16);
        // The panel surrounds the grid by panelPad on each side. mouseClicked recomputes the same
        // panelY and panelR to hit-test the close button, so the two formulas must change
        // together.
        int panelX = gl.gridX - panelPad;
        int panelY = gl.titleY - panelPad;
        // The right edge is three card widths plus two gaps past gridX. For example, with gridX
        // 192, cardW 150 and gap 10, the grid ends at 662, and panelR is 678 with a pad of 16.
        int panelR = gl.gridX + gl.cardW * 3 + gl.gap * 2 + panelPad;
        // Extra 14px at the bottom of the panel below the grid.
        int panelB = gl.gridBottom + panelPad + 14;

        // Drop shadow
        g.fill(panelX + 3, panelY + 3, panelR + 3, panelB + 3, 0x60000000);
        // Panel
        g.fill(panelX, panelY, panelR, panelB, 0xF0111820);
        drawRect(g, panelX, panelY, panelR, panelB, 0xFF1E2A36);
        // A two-pixel accent strip, inset by one pixel so it sits inside the border drawRect
        // draws.
        g.fill(panelX + 1, panelY, panelR - 1, panelY + 2, 0xFF4DA3FF); // accent top

        // Title
        g.drawCenteredString(font, Component.translatable(TSK + "title"),
            width / 2, gl.titleY, GOLD);

        // Separator between the header block (title + subtitle) and the card grid.
        int sepY = gl.titleY + font.lineHeight + 3;
        // A one-pixel rule three pixels below the title line, inset by panelPad on both sides.
        g.fill(panelX + panelPad, sepY, panelR - panelPad, sepY + 1, 0xFF2A3744);

        // Points subtitle
        int currentPoints = WixGroupsApiService.getCachedPoints();
        // Falls back to a login prompt when the member id is empty; otherwise it shows the cached
        // balance.
        String subtitle = WixGroupsApiService.getMemberId().isEmpty()
            ? "Log in to purchase texturepacks with VRRW Points"
            : "\u2B50 Your balance: " + currentPoints + " VRRW Points";
        g.drawCenteredString(font, subtitle, width / 2, gl.subtitleY, 0xFFFFD700);

        // ── 3x3 Grid ──
        String[] columns = {"VRRW Overworld", "VRRW Vanilla", "AI Reborn"};

        // Each header is centred over its column: gridX plus col times (cardW + gap) plus half a
        // card.
        for (int col = 0; col < 3; col++) {
            int cx = gl.gridX + col * (gl.cardW + gl.gap) + gl.cardW / 2;
            g.drawCenteredString(font, columns[col], cx, gl.headerY, 0xFFB0C4DE);
        }

        // Loading takes priority over an error message, and either one replaces all nine cards.
        if (loading) {
            g.drawCenteredString(font, Component.translatable(TSK + "loading"),
                width / 2, gl.gridY + gl.cardH, 0xFF6B7B8D);
        } else if (statusMessage != null) {
            g.drawCenteredString(font, statusMessage, width / 2, gl.gridY + gl.cardH, 0xFFFF4444);
        } else {
            // Cleared before the loop so a slot only counts as hovered if the mouse is over it in
            // this frame.
            hoveredIndex = -1;
            // Slot i maps to row i / 3 and column i % 3. For example, i = 5 gives row 1 and column
            // 2, which is the silver ai_reborn slot.
            for (int i = 0; i < 9; i++) {
                int row = i / 3, col = i % 3;
                int cx = gl.gridX + col * (gl.cardW + gl.gap);
                int cy = gl.gridY + row * (gl.cardH + gl.gap);
                WixGroupsApiService.TexturepackInfo pack = findPackForSlot(col, row);
                // The hit test is half-open, so the gap pixels between cards belong to no card.
                boolean hovered = mouseX >= cx && mouseX < cx + gl.cardW
                    && mouseY >= cy && mouseY < cy + gl.cardH;
                // Cards that are hovered but empty or unavailable still draw their hover state,
                // but cannot be clicked.
                if (hovered && pack != null && pack.available()) hoveredIndex = i;
                renderCard(g, font, pack, col, row, cx, cy, gl.cardW, gl.cardH, hovered, gl);
            }
        }

        // ── Close button ──
        int cbx = panelR - CLOSE_BTN_SIZE - 4;
        // The close box sits four pixels inside the panel's top-right corner. mouseClicked repeats
        // this position to detect clicks on it.
        int cby = panelY + 4;
        boolean closeHovered = mouseX >= cbx && mouseX < cbx + CLOSE_BTN_SIZE
            && mouseY >= cby && mouseY < cby + CLOSE_BTN_SIZE;
        int closeBg = closeHovered ? 0xFFCC3333 : 0xFF2A2A2A;
        int closeFg = closeHovered ? 0xFFFFFFFF : 0xFF888888;
        g.fill(cbx, cby, cbx + CLOSE_BTN_SIZE, cby + CLOSE_BTN_SIZE, closeBg);
        drawRect(g, cbx, cby, cbx + CLOSE_BTN_SIZE, cby + CLOSE_BTN_SIZE,
            closeHovered ? 0xFFFF4444 : 0xFF444444);
        int xw = font.width("x");
        // Centres the glyph by subtracting half its width and half of the leftover height. For
        // example, with a line height of 9 the glyph sits (14 - 9) / 2 = 2 pixels down.
        g.drawString(font, "x", cbx + CLOSE_BTN_SIZE / 2 - xw / 2, cby + (CLOSE_BTN_SIZE - font.lineHeight) / 2, closeFg, false);

        // ── Hover detail panel at bottom ──
        renderHoverDetail(g, font, gl, panelX, panelR);

        // Widgets render after the panels so they sit on top.
        for (Renderable renderable : this.renderables) {
            // Draws widgets from this.renderables by hand, since this override does not call
            // super.render().
            renderable.render(g, mouseX, mouseY, partialTick);
        }
    }

    /** Shown instead of the 3x3 grid when not logged in. */
    private void renderLoginGate(GuiGraphics g, Font font, int mouseX, int mouseY) {
        // The panel is 440 pixels wide at most, with 20 pixels of margin each side on narrow
        // windows. For example, a width of 300 gives a panel 260 wide.
        int panelW = Math.min(440, width - 40);
        int panelH = 180;
        int panelX = (width - panelW) / 2;
        int panelY = (height - panelH) / 2;

        // Drop shadow
        g.fill(panelX + 3, panelY + 3, panelX + panelW + 3, panelY + panelH + 3, 0x60000000);
        // Outer panel
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0111820);
        drawRect(g, panelX, panelY, panelX + panelW, panelY + panelH, 0xFF1E2A36);
        // Gold accent strip, where the shop panel uses a blue one.
        g.fill(panelX + 1, panelY, panelX + panelW - 1, panelY + 2, 0xFFFFD700);

        String lang = LegalTextCache.detectLanguage();
        boolean isDe = "de".equals(lang);
        String title = tr("ui.intelligentvillagers.texturepacks.login_gate.title");
        g.drawCenteredString(font, title, width / 2, panelY + 16, 0xFFFFD700);
        g.fill(panelX + 16, panelY + 16 + font.lineHeight + 6,
               panelX + panelW - 16, panelY + 16 + font.lineHeight + 7, 0xFF2A3744);

        String body1 = tr("ui.intelligentvillagers.texturepacks.login_gate.body1");
        String body2 = tr("ui.intelligentvillagers.texturepacks.login_gate.body2");
        // Body text starts 14 pixels below the rule under the title, and the second line follows
        // one line height plus 2 pixels later.
        int by = panelY + 16 + font.lineHeight + 6 + 14;
        g.drawCenteredString(font, body1, width / 2, by, 0xFFCCCCCC);
        g.drawCenteredString(font, body2, width / 2, by + font.lineHeight + 2, 0xFFCCCCCC);

        String backLbl = tr("ui.intelligentvillagers.texturepacks.login_gate.back");
        int bw = font.width(backLbl) + 28;
        int bx = (width - bw) / 2;
        // The BACK button is 22 pixels tall with its top 38 pixels above the panel's bottom; its
        // width is the label width plus 28.
        int bBtnY = panelY + panelH - 38;
        boolean hover = mouseX >= bx && mouseX < bx + bw && mouseY >= bBtnY && mouseY < bBtnY + 22;
        int btnBg = hover ? 0xFF3060C0 : 0xFF1E3A6E;
        g.fill(bx, bBtnY, bx + bw, bBtnY + 22, btnBg);
        drawRect(g, bx, bBtnY, bx + bw, bBtnY + 22,
                 hover ? 0xFF4DA3FF : 0xFF2A4A80);
        g.drawCenteredString(font, backLbl, width / 2, bBtnY + (22 - font.lineHeight) / 2, 0xFFFFFFFF);
        // Saved every frame because mouseClicked has no other way to know the label-dependent
        // button width.
        this.blockBackX1 = bx; this.blockBackY1 = bBtnY;
        this.blockBackX2 = bx + bw; this.blockBackY2 = bBtnY + 22;

        // Same close-box placement as the shop panel, but measured from the gate panel's right
        // edge; mouseClicked recomputes it from the same panelW and panelH.
        int cbx = panelX + panelW - CLOSE_BTN_SIZE - 4;
        int cby = panelY + 4;
        boolean closeHovered = mouseX >= cbx && mouseX < cbx + CLOSE_BTN_SIZE
            && mouseY >= cby && mouseY < cby + CLOSE_BTN_SIZE;
        int closeBg = closeHovered ? 0xFFCC3333 : 0xFF2A2A2A;
        int closeFg = closeHovered ? 0xFFFFFFFF : 0xFF888888;
        g.fill(cbx, cby, cbx + CLOSE_BTN_SIZE, cby + CLOSE_BTN_SIZE, closeBg);
        drawRect(g, cbx, cby, cbx + CLOSE_BTN_SIZE, cby + CLOSE_BTN_SIZE,
            closeHovered ? 0xFFFF4444 : 0xFF444444);
        g.drawString(font, "x", cbx + CLOSE_BTN_SIZE / 2 - font.width("x") / 2, cby + (CLOSE_BTN_SIZE - font.lineHeight) / 2, closeFg, false);
    }

    /**
     * Draws the band below the grid: details of the hovered pack, or a hint when nothing is
     * hovered. It relies on hoveredIndex having been set earlier in the same render() call.
     */
    private void renderHoverDetail(GuiGraphics g, Font font, GridLayout gl,
                                    int panelX, int panelR) {
        // Recomputes the grid bottom from the card height and gap; this matches gl.gridBottom.
        int gridBottom = gl.gridY + 3 * gl.cardH + 2 * gl.gap;
        // The band starts 4, 6 or 10 pixels below the grid and is 26, 34 or 42 pixels tall,
        // depending on the layout size. If it would end within 4 pixels of the screen bottom it is
        // not drawn at all.
        int detailY = gridBottom + (gl.tiny ? 4 : (gl.compact ? 6 : 10));
        int detailH = gl.tiny ? 26 : (gl.compact ? 34 : 42);
        int detailX = panelX + 4, detailR = panelR - 4;

        // Skip if it would overflow the screen.
        if (detailY + detailH > this.height - 4) return;

        // Translucent backdrop + border so the band reads as a distinct surface.
        g.fill(detailX, detailY, detailR, detailY + detailH, 0xC0000D17);
        drawRect(g, detailX, detailY, detailR, detailY + detailH, 0xFF2A3744);
        int cx = (detailX + detailR) / 2;
        int innerPad = 6;

        // Needs both a hovered slot and a non-empty list. Otherwise the hint is drawn, which also
        // happens while loading or after an error, since the grid branch is skipped then.
        if (hoveredIndex >= 0 && packs != null && !packs.isEmpty()) {
            // Decodes the slot index back into column and row, the reverse of row * 3 + col.
            int col = hoveredIndex % 3, row = hoveredIndex / 3;
            WixGroupsApiService.TexturepackInfo pack = findPackForSlot(col, row);
            if (pack != null) {
                int textX = detailX + innerPad;
                int textMaxW = detailR - detailX - innerPad * 2;
                int lineY = detailY + (gl.tiny ? 3 : 5);
                // The colour here is chosen from the pack's own tier string, unlike renderCard,
                // which chooses it from the grid row. Unknown tiers get light grey.
                int tierColor = "gold".equals(pack.tier()) ? GOLD
                    : "silver".equals(pack.tier()) ? SILVER
                    : "copper".equals(pack.tier()) ? COPPER : 0xFFDDDDDD;
                // Name (tier color, with shadow)
                String fullName = (pack.name() != null ? pack.name() : pack.packId());
                // Uses the pack id when the name is null, truncated with an ellipsis to the band's
                // inner width.
                g.drawString(font, truncateToWidth(font, fullName, textMaxW, 1.0f),
                    textX, lineY, tierColor, true);
                lineY += font.lineHeight + 2;

                // Description (truncated to one line)
                if (pack.description() != null && !pack.description().isEmpty()) {
                    float dScale = 0.85f;
                    String desc = truncateToWidth(font, pack.description(), Math.round(textMaxW / dScale), dScale);
                    g.pose().pushPose();
                    // Moves the origin to the text position before scaling, so the text shrinks
                    // toward its top-left corner instead of drifting toward the screen origin.
                    g.pose().translate(textX, lineY, 0);
                    g.pose().scale(dScale, dScale, 1.0f);
                    g.drawString(font, desc, 0, 0, 0xFF99AABB, false);
                    g.pose().popPose();
                    // Advances by the scaled line height. For example, round(9 * 0.85) = 8, plus 2
                    // pixels.
                    lineY += Math.round(font.lineHeight * dScale) + 2;
                }

                // Meta line: e.g. "Gold - VRRW Overworld - Owned"
                if (!gl.tiny) {
                    // Maps known tier and series ids to display names and passes any other value
                    // through unchanged.
                    String prettyTier = switch (pack.tier()) {
                        case "gold" -> "Gold"; case "silver" -> "Silver"; case "copper" -> "Copper";
                        default -> pack.tier();
                    };
                    String prettySeries = switch (pack.series()) {
                        case "vrrw_overworld" -> "VRRW Overworld";
                        case "vrrw_vanilla" -> "VRRW Vanilla";
                        case "ai_reborn" -> "AI Reborn";
                        default -> pack.series();
                    };
                    String metaLine = prettyTier + " - " + prettySeries;
                    // Owned takes precedence over the plan label, so a pack that is both shows
                    // only "Owned".
                    if (pack.isPurchased()) metaLine += " - Owned";
                    else if (pack.isPremiumFree()) metaLine += " - Unlocked via plan";
                    // Drawn at three-quarter scale and only outside the tiny layout, where the
                    // 26-pixel band has no room for a third line.
                    float mScale = 0.75f;
                    g.pose().pushPose();
                    g.pose().translate(textX, lineY, 0);
                    g.pose().scale(mScale, mScale, 1.0f);
                    g.drawString(font, metaLine, 0, 0, 0xFF667788, false);
                    g.pose().popPose();
                }
            } else {
                g.drawCenteredString(font, Component.translatable(TSK + "coming_soon_short"),
                    cx, detailY + detailH / 2 - 4, 0xFF666666);
            }
        } else {
            // No hover — gentle instruction.
            g.drawCenteredString(font, Component.translatable(TSK + "hover_hint"), cx, detailY + detailH / 2 - font.lineHeight / 2, 0xFF556677);
        }
    }

    /** Find the pack matching a given column+row in the 3x3 grid. */
    private WixGroupsApiService.TexturepackInfo findPackForSlot(int col, int row) {
        // Match by tier + series
        String series = col == 0 ? "vrrw_overworld" : col == 1 ? "vrrw_vanilla" : "ai_reborn";
        // Column 0, 1 and anything else map to the three series; row 0, 1 and anything else map to
        // gold, silver and copper.
        String tier = row == 0 ? "gold" : row == 1 ? "silver" : "copper";
        // The first pack that matches both series and tier wins, so a second pack with the same
        // pair is never shown. A null return means the slot has no pack.
        for (WixGroupsApiService.TexturepackInfo p : packs) {
            if (series.equals(p.series()) && tier.equals(p.tier())) return p;
        }
        return null;
    }

    /**
     * Draws one card from back to front: shadow, background, border, header and body, then the
     * glow or dim overlays, the promotion banner, and last the processing overlay, so each later
     * layer covers the earlier ones.
     */
    private void renderCard(GuiGraphics g, Font font,
                             WixGroupsApiService.TexturepackInfo pack,
                             int col, int row, int x, int y, int w, int h,
                             boolean hovered, GridLayout gl) {
        // All four tier colours come from the grid row, so even an empty slot gets its row's
        // styling.
        int tierColor = row == 0 ? GOLD : row == 1 ? SILVER : COPPER;
        int lightColor = row == 0 ? GOLD_LIGHT : row == 1 ? SILVER_LIGHT : COPPER_LIGHT;
        int headerColor = row == 0 ? GOLD_HEADER : row == 1 ? SILVER_HEADER : COPPER_HEADER;
        int bgColor = row == 0 ? GOLD_BG : row == 1 ? SILVER_BG : COPPER_BG;
        String tierLabel = row == 0 ? "GOLD" : row == 1 ? "SILVER" : "COPPER";

        boolean available = pack != null && pack.available();
        // Owned = purchased with no pending update.
        boolean owned = pack != null && pack.isPurchased() && !pack.hasUpdate();
        // A pack with an update is neither owned nor plain for sale; it gets its own price and
        // action branch below.
        boolean hasUpdate = pack != null && pack.hasUpdate();
        int currentPoints = WixGroupsApiService.getCachedPoints();
        // Compares the cached balance with the pack's current price; it is false for an empty
        // slot.
        boolean canAfford = pack != null && currentPoints >= pack.price();

        // ── Drop shadow ──
        if (available && hovered) {
            // Tier-tinted shadow on hover
            g.fill(x + 2, y + 2, x + w + 2, y + h + 2, (tierColor & 0x00FFFFFF) | 0x30000000);
        } else {
            // A plain dark shadow offset by two pixels; a hovered available card gets a
            // tier-tinted one instead.
            g.fill(x + 2, y + 2, x + w + 2, y + h + 2, 0x40000000);
        }

        // ── Card background ──
        int bg = !available ? 0xFF0A0A0A : owned ? 0xFF0F1620 : bgColor;
        // Unavailable cards are near black, owned cards a muted blue-grey, and the rest use their
        // tier background.
        g.fill(x, y, x + w, y + h, bg);
        // Border: tier color, lighter on hover, grey when unavailable.
        int bc = !available ? 0xFF252525 : hovered ? lightColor : tierColor;
        // Forces full alpha, since the tier colours have none and a zero alpha byte would leave
        // the border invisible.
        bc = 0xFF000000 | (bc & 0x00FFFFFF);
        // A one-pixel outline drawn inside the card bounds.
        drawRect(g, x, y, x + w, y + h, bc);
        // 2px top accent line.
        g.fill(x, y, x + w, y + 2, bc);

        // ── Header band (tier accent header) ──
        int headerH = gl.tiny ? 12 : (gl.compact ? 16 : 22);
        // The header band starts below the two-pixel accent and is inset one pixel on each side,
        // so the border stays visible.
        int hdrBg = !available ? 0xFF141414 : owned ? 0xFF1A1A1A : headerColor;
        g.fill(x + 1, y + 2, x + w - 1, y + 2 + headerH, hdrBg);

        // Tier label (centered in header)
        int tierLabelColor = !available ? 0xFF444444 : owned ? 0xFF666666 : tierColor;
        // Centres the label vertically in the header using integer division. For example, a header
        // of 22 with a line height of 9 puts the label 6 pixels down.
        int labelY = y + 2 + (headerH - font.lineHeight) / 2;
        g.drawCenteredString(font, tierLabel, x + w / 2, labelY, tierLabelColor);

        // ── Body region ──
        int bodyTop = y + 2 + headerH + 2;
        // Inset by 2 so the body content stays off the card's bottom border.
        int bodyBottom = y + h - 2;
        // Body content is inset horizontally by 3, 4 or 6 pixels per layout size; bodyW is the
        // width left for truncated text.
        int innerPad = gl.tiny ? 3 : (gl.compact ? 4 : 6);
        int bodyX = x + innerPad;
        int bodyW = w - innerPad * 2;
        int cardMidX = x + w / 2;

        // Only available packs get the full body; empty and unavailable slots fall through to the
        // coming-soon text.
        if (pack != null && available) {
            // Plan-unlocked packs skip the crossed-out price and show the PREMIUM badge instead of
            // a price.
            boolean premiumFree = pack.isPremiumFree();
            // Crossed-out original price when discounted.
            boolean showOriginal = pack.originalPrice() > pack.price() && !owned && !premiumFree;

            // Flowing content from body top:
            // 1. Name (scaled centered, truncated)
            // 2. Version line (v1 / v1 -> v2 / v1 owned)
            // 3. Rarity stars
            // 4. Description (one line, muted)
            // 5. Price line OR owned badge / premium badge / update badge
            // 6. Original price strikethrough if discounted
            // 7. Action text (Re-Download / Download / Update / Buy / Need Points)

            int cursorY = bodyTop + 2;

            // 1. Name
            float nameScale = gl.tiny ? 0.85f : (gl.compact ? 0.9f : 1.0f);
            // Falls back to the pack id like the detail band does, then truncates it to the body
            // width at the name scale.
            String fullName = pack.name() != null ? pack.name() : pack.packId();
            String displayName = truncateToWidth(font, fullName, bodyW, nameScale);
            drawScaledCentered(g, font, displayName, cardMidX, cursorY, nameScale,
                owned ? 0xFFBBCCEE : 0xFFFFFFFF, true);
            // Each row advances cursorY by its scaled line height plus spacing. For example, a
            // compact name uses round(9 * 0.9) = 8 plus 2, which is 10 pixels.
            cursorY += Math.round(font.lineHeight * nameScale) + 2;

            // 2. Version line
            if (!gl.tiny) {
                String versionLine;
                // An owned version above zero, together with an update, shows the upgrade path,
                // for example "v1 -> v2". Without an update it shows the current version marked as
                // owned.
                if (pack.ownedVersion() > 0 && pack.hasUpdate()) {
                    versionLine = "v" + pack.ownedVersion() + " -> v" + pack.version();
                } else if (pack.ownedVersion() > 0) {
                    versionLine = "v" + pack.version() + " owned";
                } else {
                    versionLine = "v" + pack.version();
                }
                // Amber when an update exists, muted blue otherwise, at 0.62 scale.
                drawScaledCentered(g, font, versionLine, cardMidX, cursorY, 0.62f,
                    pack.hasUpdate() ? 0xFFFFAA00 : 0xFF6688AA, false);
                cursorY += Math.round(font.lineHeight * 0.62f) + 1;
            }

            // 3. Rarity stars
            String symbol = row == 0 ? "* * *" : row == 1 ? "* *" : "*";
            // Owned cards grey out their stars; the star count follows the row, three for gold
            // down to one for copper.
            int symbolColor = owned ? 0xFF555555 : tierColor;
            float starScale = gl.tiny ? 0.9f : 1.0f;
            drawScaledCentered(g, font, symbol, cardMidX, cursorY, starScale, symbolColor, false);
            cursorY += Math.round(font.lineHeight * starScale) + 2;

            // 4. Description (truncated to bodyW so it never bleeds onto the neighbor card).
            String desc = pack.description();
            // The description is skipped in the tiny layout and when it is null or empty, so
            // nothing is reserved for it.
            if (desc != null && !desc.isEmpty() && !gl.tiny) {
                float descScale = gl.compact ? 0.65f : 0.7f;
                // Truncated at the description scale so the scaled text fits within bodyW.
                String descLine = truncateToWidth(font, desc, bodyW, descScale);
                drawScaledCentered(g, font, descLine, cardMidX, cursorY, descScale, 0xFF8899AA, false);
                cursorY += Math.round(font.lineHeight * descScale) + 3;
            }

            // 5-6. Price line / owned badge / update badge
            int priceY = bodyBottom - (gl.tiny ? 16 : (gl.compact ? 18 : 22));
            // The price row is anchored a fixed 16, 18 or 22 pixels above bodyBottom rather than
            // following cursorY. This keeps it at the same height on every card in a row whatever
            // text sits above it.
            if (owned) {
                g.drawCenteredString(font, Component.translatable(TSK + "owned"),
                    cardMidX, priceY, 0xFF44FF44);
            } else if (premiumFree) {
                // PREMIUM badge
                String label = "PREMIUM";
                // The label width is measured unscaled because it is drawn after the pose scale,
                // where -labelW / 2 centres it on cardMidX.
                int labelW = font.width(label);
                float pScale = gl.tiny ? 1.1f : (gl.compact ? 1.25f : 1.4f);
                g.pose().pushPose();
                g.pose().translate(cardMidX, priceY - 1, 0);
                g.pose().scale(pScale, pScale, 1.0f);
                int shadow = 0xFFAA5500;
                int fg = 0xFFFFD700;
                // A dark amber copy one pixel right and down acts as an outline-like shadow behind
                // the gold text.
                g.drawString(font, label, -labelW / 2 + 1, 1, shadow, false);
                g.drawString(font, label, -labelW / 2, 0, fg, true);
                g.pose().popPose();
            } else if (hasUpdate) {
                // Pending updates show the update cost from price, using the same price field as a
                // fresh purchase.
                String line = "Update v" + pack.version() + ": " + pack.price() + " pts";
                g.drawCenteredString(font, line, cardMidX, priceY, 0xFFFFAA00);
            } else {
                // Red when the cached balance is below the price, gold otherwise.
                int statusColor = canAfford ? 0xFFFFD700 : 0xFFFF6666;
                String line = pack.price() + " pts";
                g.drawCenteredString(font, line, cardMidX, priceY, statusColor);
            }

            // Crossed-out original price
            if (showOriginal) {
                // The old price is drawn smaller just above the price row; its on-screen width is
                // the unscaled width times the scale, rounded.
                String origStr = pack.originalPrice() + " pts";
                float sOld = gl.tiny ? 0.55f : 0.65f;
                int origW = Math.round(font.width(origStr) * sOld);
                int origX = cardMidX - origW / 2;
                int origY = priceY - Math.round(font.lineHeight * sOld) - 1;
                g.pose().pushPose();
                g.pose().translate(origX, origY, 0);
                g.pose().scale(sOld, sOld, 1.0f);
                g.drawString(font, origStr, 0, 0, 0xFF888888, false);
                g.pose().popPose();
                // Strikethrough
                int lineY = origY + Math.round(font.lineHeight * sOld / 2f);
                // The strike line is one pixel tall at half the scaled text height, spanning the
                // scaled width. For example, at scale 0.65 with a line height of 9 it sits
                // round(2.925) = 3 pixels below origY.
                g.fill(origX, lineY, origX + origW, lineY + 1, 0xFFAA3333);
            }

            // 7. Action text below the price
            int actionY = priceY + font.lineHeight + 1;
            // The branch order matches the price row, so the label always agrees with the badge
            // above it. The order is owned, then plan, then update, then affordability.
            String actionLabel; int actionColor;
            if (owned) {
                actionLabel = "Re-Download"; actionColor = 0xFF88CCFF;
            } else if (premiumFree) {
                actionLabel = "Download"; actionColor = 0xFFFFD700;
            } else if (hasUpdate) {
                actionLabel = "Update"; actionColor = 0xFFFFAA00;
            } else if (canAfford) {
                actionLabel = "Buy"; actionColor = 0xFFCCFFCC;
            } else {
                actionLabel = "Need Points"; actionColor = 0xFFFF8888;
            }
            // The action label sits one line below the price row and shrinks with the layout size.
            float actionScale = gl.tiny ? 0.65f : (gl.compact ? 0.75f : 0.85f);
            drawScaledCentered(g, font, actionLabel, cardMidX, actionY, actionScale, actionColor, false);

        } else {
            // Coming soon content
            String symbolStar = row == 0 ? "*** " : row == 1 ? "** " : "* ";
            // The stars and the coming-soon text are centred vertically in the body area, with the
            // stars 10 pixels higher.
            g.drawCenteredString(font, symbolStar, cardMidX, bodyTop + (bodyBottom - bodyTop) / 2 - 10, 0xFF333333);
            g.drawCenteredString(font, Component.translatable(TSK + "coming_soon"),
                cardMidX, bodyTop + (bodyBottom - bodyTop) / 2, 0xFF444444);
        }

        // ── Selected glow overlay ──
        if (hovered && available) {
            // Kept inside the border line on all four edges.
            int glowColor = (tierColor & 0x00FFFFFF) | 0x14000000;
            // A faint tier tint, at alpha 0x14, covers the card inside the border after the body
            // text has been drawn.
            g.fill(x + 1, y + 2, x + w - 1, y + h - 1, glowColor);
        }

        // Dim overlay for unavailable cards
        if (!available) g.fill(x + 1, y + 2, x + w - 1, y + h - 1, 0x60000000);

        // ── Promotion banner below the header band ──
        var displayPromo = promotionForDisplay(pack);
        // The promotion is chosen by promotionForDisplay and shown only with a positive discount
        // on an available pack. It is drawn below the header band and after the overlays, so
        // dimming and glow do not cover it.
        if (available && pack != null && displayPromo != null
                && displayPromo.discountPercent() > 0) {
            // The banner is centred on the card with three pixels of clearance on each side.
            int promoCx = x + w / 2;
            int promoTop = y + 2 + headerH + (gl.tiny ? 1 : 2);
            PromotionBanner.renderCompact(g, font, displayPromo,
                promoCx, promoTop, w - 6);
        }

        // Purchase loading overlay
        if (purchasingIndex == row * 3 + col) {
            // Drawn last so the processing message covers everything else on the card during the
            // purchase.
            g.fill(x, y, x + w, y + h, 0xC0000000);
            g.drawCenteredString(font, Component.translatable(TSK + "processing"), x + w / 2, y + h / 2 - 4, 0xFFFFFFFF);
        }
    }

    /**
     * Handles left clicks only. In the gate it hit-tests close and BACK; in the shop it hit-tests
     * close, then the hovered slot recorded by the last render.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other buttons go straight to the default handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        // Login-gated mode: only BACK and close are handled, so the user is never trapped.
        if (loginGated) {
            // Repeats the gate panel geometry from renderLoginGate; the two must stay identical
            // for the close box to match what is drawn.
            int panelW = Math.min(440, width - 40);
            int panelH = 180;
            int panelX = (width - panelW) / 2;
            int panelY = (height - panelH) / 2;
            int cbx = panelX + panelW - CLOSE_BTN_SIZE - 4;
            int cby = panelY + 4;
            if (mouseX >= cbx && mouseX < cbx + CLOSE_BTN_SIZE && mouseY >= cby && mouseY < cby + CLOSE_BTN_SIZE) { onClose(); return true; }
            // The BACK bounds come from the last gate render. Before the first frame they are zero
            // and cannot match.
            if (mouseX >= blockBackX1 && mouseX < blockBackX2 && mouseY >= blockBackY1 && mouseY < blockBackY2) { onClose(); return true; }
            return super.mouseClicked(mouseX, mouseY, button);
        }

        // Close button
        GridLayout gl = computeGrid();
        // Recomputes the layout and the same panel edges as render() so the close box lines up
        // with the drawn one.
        int panelPad = gl.tiny ? 4 : (gl.compact ? 8 : 16);
        int panelR = gl.gridX + gl.cardW * 3 + gl.gap * 2 + panelPad;
        int panelY = gl.titleY - panelPad;
        int cbx = panelR - CLOSE_BTN_SIZE - 4;
        int cby = panelY + 4;
        if (mouseX >= cbx && mouseX < cbx + CLOSE_BTN_SIZE && mouseY >= cby && mouseY < cby + CLOSE_BTN_SIZE) { onClose(); return true; }

        // Pack grid
        if (hoveredIndex >= 0 && hoveredIndex < 9) {
            // Uses the slot recorded by render() rather than re-testing the mouse position, so a
            // click lands on whatever was highlighted in the last frame.
            int col = hoveredIndex % 3, row = hoveredIndex / 3;
            WixGroupsApiService.TexturepackInfo pack = findPackForSlot(col, row);
            // Rechecks availability against the current list and refuses a second purchase while
            // one is in flight.
            if (pack != null && pack.available() && purchasingIndex < 0) {
                handlePackClick(pack, hoveredIndex);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Starts the purchase request for one pack. The callback clears the in-flight slot, then
     * either opens the download screen or stores an error for render() to show.
     */
    private void handlePackClick(WixGroupsApiService.TexturepackInfo pack, int slotIndex) {
        // With no member id, only an error message is stored; no request is sent and no slot is
        // marked busy.
        if (WixGroupsApiService.getMemberId().isEmpty()) {
            statusMessage = "Please log in first";
            return;
        }
        // Marks the slot before the request so the processing overlay and the click block apply at
        // once.
        purchasingIndex = slotIndex;
        statusMessage = null;
        WixGroupsApiService.purchaseTexturepackV2(pack.packId(), (success, downloadUrl, sha256, error, spent) -> {
            // Cleared first, on both success and failure, so the grid accepts clicks again.
            purchasingIndex = -1;
            if (success && downloadUrl != null) {
                // Logs only the first 12 characters of the digest, or a placeholder when it is
                // empty.
                LOGGER.info("[Shop] Purchased pack {} for {} points (sha256={})",
                    pack.packId(), spent, sha256.isEmpty() ? "<not-pinned>" : sha256.substring(0, 12) + "...");
                // The download screen gets this screen as its parent, so backing out of it returns
                // to the shop.
                Minecraft.getInstance().setScreen(
                    new TexturepackDownloadScreen(this, pack.packId(), pack.name(), downloadUrl, sha256));
            } else {
                // Uses the server's error text when one was given, or a generic message; it is
                // shown in place of the grid.
                statusMessage = error != null ? error : "Purchase failed";
                LOGGER.warn("[Shop] Purchase failed for {}: {}", pack.packId(), error);
            }
        });
    }

    /**
     * Returns to the screen that opened the shop rather than closing all screens.
     */
    @Override
    public void onClose() { Minecraft.getInstance().setScreen(parent); }

    // ── Responsive layout computation ──

    private GridLayout computeGrid() {
        // Uses a scale of 2 when the reported GUI scale is zero or negative.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        if (guiScale <= 0) guiScale = 2;

        // Tiny implies compact: a width of at most 560 is also at most 760, and a scale of 4 or
        // more is also 3 or more.
        boolean tiny = width <= 560 || guiScale >= 4.0;
        boolean compact = width <= 760 || guiScale >= 3.0;

        int gap = tiny ? 4 : (compact ? 6 : 10);
        // Card width is a third of the window after four gaps and 40 pixels of margin, clamped per
        // layout size. For example, width 854 at scale 2 gives (854 - 40 - 40) / 3 = 258, clamped
        // to 150. Height is then (int)(150 * 0.95) = 142, within the 100 to 145 range.
        int maxCardW = (width - gap * 4 - 40) / 3;
        int cardW = clamp(maxCardW, tiny ? 55 : (compact ? 75 : 110),
                                     tiny ? 72 : (compact ? 110 : 150));
        int cardH = clamp((int)(cardW * 0.95f), tiny ? 54 : compact ? 72 : 100,
                                                tiny ? 68 : compact ? 100 : 145);
        int gridW = cardW * 3 + gap * 2;
        int gridX = (width - gridW) / 2;

        int titleY = tiny ? 6 : (compact ? 10 : 16);
        int subtitleY = titleY + (tiny ? 12 : (compact ? 14 : 18));
        int headerY = subtitleY + (tiny ? 12 : (compact ? 16 : 22));
        // The rows stack downward from titleY. In the full layout that is title 16, subtitle 34,
        // column headers 56 and grid 74.
        int gridY = headerY + (tiny ? 12 : (compact ? 14 : 18));
        int totalGridH = cardH * 3 + gap * 2;
        int availH = height - gridY - (tiny ? 26 : (compact ? 32 : 40));
        // Shrinks only the card height when the grid is too tall, down to a floor of 42 or 52. For
        // example, at height 480 availH is 480 - 74 - 40 = 366. The grid needs 142 * 3 + 20 = 446,
        // so cardH becomes max(52, 346 / 3) = 115, while cardW stays 150.
        if (totalGridH > availH && availH > 0) {
            cardH = Math.max(tiny ? 42 : 52, (availH - gap * 2) / 3);
        }

        // Uses the height after any shrink. With the numbers above, 74 + 345 + 20 = 439.
        int gridBottom = gridY + cardH * 3 + gap * 2;

        return new GridLayout(tiny, compact, gap, cardW, cardH, gridX, gridY,
            gridBottom, titleY, subtitleY, headerY);
    }

    /**
     * A one-pixel outline drawn inside the rectangle: the top and bottom rows span the full width,
     * and the side columns span the full height.
     */
    private static void drawRect(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /** Draws text horizontally centered on cx, scaled from its top edge. */
    private static void drawScaledCentered(GuiGraphics g, Font font, String text, int cx, int yTop,
                                            float scale, int color, boolean shadow) {
        // Null or empty text draws nothing.
        if (text == null || text.isEmpty()) return;
        int textW = font.width(text);
        g.pose().pushPose();
        g.pose().translate(cx, yTop, 0);
        g.pose().scale(scale, scale, 1.0f);
        // The offset is in unscaled units because the pose is already scaled, which keeps the text
        // centred on cx at any scale.
        g.drawString(font, text, -textW / 2, 0, color, shadow);
        g.pose().popPose();
    }

    /**
     * Returns the text unchanged if its scaled width fits; otherwise it returns the longest prefix
     * that fits with "..." appended. If even the ellipsis alone does not fit, it returns an empty
     * string.
     */
    private static String truncateToWidth(Font font, String text, int maxPx, float scale) {
        if (text == null || text.isEmpty()) return "";
        if (Math.round(font.width(text) * scale) <= maxPx) return text;
        String ellipsis = "...";
        int ellipsisW = Math.round(font.width(ellipsis) * scale);
        if (ellipsisW >= maxPx) return "";
        int allowed = maxPx - ellipsisW;
        StringBuilder sb = new StringBuilder();
        int accW = 0;
        for (int i = 0; i < text.length(); i++) {
            // Measures the whole prefix at every step, so the work grows with the square of the
            // text length. The loop stops at the first character that would exceed the room left
            // after the ellipsis.
            String s = sb.toString() + text.charAt(i);
            accW = Math.round(font.width(s) * scale);
            if (accW > allowed) break;
            sb.append(text.charAt(i));
        }
        // Trailing spaces of the cut prefix are removed so the ellipsis follows the last visible
        // character.
        String trimmed = sb.toString().trim();
        return trimmed + ellipsis;
    }

    /**
     * Subtracts amount from each colour channel with a floor of zero and forces full alpha. For
     * example, darken(0xFFD700, 0x40) gives 0xFFBF9700.
     */
    private static int darken(int color, int amount) {
        int r = Math.max(0, ((color >> 16) & 0xFF) - amount);
        int g = Math.max(0, ((color >> 8) & 0xFF) - amount);
        int b = Math.max(0, (color & 0xFF) - amount);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Applies the upper bound first, so when min exceeds max the result is min.
     */
    private static int clamp(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    /**
     * Promotion to show on a card: the pack's own promotion if it has a discount,
     * otherwise one built from the pack's discount and promo text fields.
     */
    private static WixGroupsApiService.PromotionInfo promotionForDisplay(
            WixGroupsApiService.TexturepackInfo pack) {
        // An empty slot has no promotion.
        if (pack == null) return null;

        // Nested per-pack promotion.
        WixGroupsApiService.PromotionInfo nested = pack.promotion();
        // A nested promotion is used only when its discount is positive; otherwise the pack's flat
        // fields are tried.
        if (nested != null && nested.discountPercent() > 0) {
            return nested;
        }
        // Raw pack fields; derive the percent from the prices if none is given.
        int pct = pack.discountPercent();
        // Derives the percent from the prices when none is given. For example, an original price
        // of 500 and a price of 350 give round(150 * 100 / 500) = 30.
        if (pct <= 0 && pack.originalPrice() > pack.price() && pack.originalPrice() > 0) {
            pct = Math.round((pack.originalPrice() - pack.price()) * 100.0f / pack.originalPrice());
        }
        // Capped at 99 so a banner never claims a full discount; zero or less means no banner.
        pct = clamp(pct, 0, 99);
        if (pct <= 0) return null;
        // A null or blank main text falls back to the translated default title.
        String main = (pack.promoMainText() != null && !pack.promoMainText().isBlank())
                ? pack.promoMainText()
                : tr("ui.intelligentvillagers.texturepack.shop.promo.default_title");
        String sub = pack.promoSubText() != null ? pack.promoSubText() : "";
        String until = pack.promoValidUntil() != null ? pack.promoValidUntil() : "";
        // Null sub text and null expiry become empty strings.
        return new WixGroupsApiService.PromotionInfo(pct, main, sub, until);
    }

    /** Layout values for the current screen size. */
    private record GridLayout(boolean tiny, boolean compact, int gap,
                              int cardW, int cardH, int gridX, int gridY,
                              int gridBottom, int titleY, int subtitleY, int headerY) {}
}
