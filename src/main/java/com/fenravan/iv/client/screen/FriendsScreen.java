package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Friends & social management surface.
 *
 * <p>Lists four sections back-to-back in one scrollable pane:
 * <ol>
 *   <li><b>Incoming friend requests</b> — rows you received. Per-row buttons:
 *       <i>Accept</i> + <i>Reject</i> + <i>Block</i>.</li>
 *   <li><b>Outgoing friend requests</b> — rows you sent that haven't been
 *       acted on. Per-row button: <i>Cancel</i>.</li>
 *   <li><b>Accepted friends</b> — with avatar + alliance.
 *       Per-row buttons: <i>Remove</i> + <i>Block</i>.</li>
 *   <li><b>Blocked members</b> (only shown if non-empty) — per-row
 *       button: <i>Unblock</i>.</li>
 * </ol>
 *
 * <p>Top bar has a <i>"Add Friend"</i> button that opens
 * {@link FriendPickerScreen}.</p>
 *
 * <p>Refresh strategy: every successful state-mutating action triggers a full
 * re-pull of all sections so the UI stays consistent.</p>
 */
@OnlyIn(Dist.CLIENT)
public class FriendsScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(FriendsScreen.class);
    private final Screen parent;

    // Lists fetched on screen open + after every successful action. Each
    // section iterates its own list directly.
    private List<GroupData.SocialProfileEntry> friends = Collections.emptyList();
    private List<GroupData.SocialProfileEntry> incoming = Collections.emptyList();
    private List<GroupData.SocialProfileEntry> outgoing = Collections.emptyList();
    private List<GroupData.SocialProfileEntry> blocked = Collections.emptyList();

    private boolean loading = true;
    private String status = "";
    private int scrollY = 0;

    public FriendsScreen(Screen parent) {
        super(Component.translatable("iv.friends.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Flat opaque backdrop for the dark panel.
        graphics.fill(0, 0, width, height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        // Close button — top-left.
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.friends.close"),
                btn -> onClose()
        ).bounds(10, 10, 80, 20).build());

        // Add Friend button — top-center. Opens the picker.
        int cx = this.width / 2;
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.friends.add_btn"),
                btn -> Minecraft.getInstance().setScreen(
                        new FriendPickerScreen(this))
        ).bounds(cx - 60, 10, 120, 20).build());

        // Refresh button — top-right.
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.friends.refresh"),
                btn -> refreshAll()
        ).bounds(this.width - 90, 10, 80, 20).build());

        // Runs on every init, including a resize or a return from the picker, so the lists are
        // pulled fresh each time.
        refreshAll();
    }

    /** Issue all list fetches in parallel; populate fields when each
     *  completes. Safe to fire after any mutation. */
    private void refreshAll() {
        // All lists are fetched again after every successful action. A second call resets the
        // flags while earlier callbacks may still be pending.
        loading = true;
        status = Component.translatable("iv.friends.loading").getString();
        // One flag per fetch: friends, pending requests and blocked members. The loading state
        // ends only after all three callbacks have run, in any order.
        final boolean[] doneFlags = new boolean[3];
        Runnable maybeClear = () -> {
            if (doneFlags[0] && doneFlags[1] && doneFlags[2]) {
                // Clicks are ignored while loading is true, so row actions stay off until every
                // list has been replaced.
                loading = false;
                // Only clear the loading status if no error overrode it.
                if (status.equals(Component.translatable("iv.friends.loading").getString())) {
                    status = "";
                }
            }
        };

        WixGroupsApiService.listFriendsWithProfiles((list, err) -> {
            // A null list from the service becomes an empty list, so render and hit-testing never
            // need a null check.
            friends = list != null ? list : Collections.emptyList();
            if (err != null) status = err;
            doneFlags[0] = true;
            maybeClear.run();
        });
        // One call fills both incoming and outgoing, so a single flag covers both lists.
        WixGroupsApiService.listPendingFriendRequests((inc, out, err) -> {
            incoming = inc != null ? inc : Collections.emptyList();
            outgoing = out != null ? out : Collections.emptyList();
            if (err != null) status = err;
            doneFlags[1] = true;
            maybeClear.run();
        });
        WixGroupsApiService.listBlockedMembers((list, err) -> {
            blocked = list != null ? list : Collections.emptyList();
            if (err != null) status = err;
            doneFlags[2] = true;
            maybeClear.run();
        });
    }

    // ── Action handlers ────────────────────────────────────────────────────────

    private void acceptRequest(String tok) {
        status = Component.translatable("iv.friends.accepting").getString();
        WixGroupsApiService.acceptFriendRequest(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.accepted").getString()
                    : Component.translatable("iv.friends.accept_failed").getString();
            // On failure the failed status stays and the lists are left as they were. On success
            // the new fetch replaces the status with the loading text.
            if (ok) refreshAll();
        });
    }

    private void rejectRequest(String tok) {
        WixGroupsApiService.rejectFriendRequest(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.rejected").getString()
                    : Component.translatable("iv.friends.reject_failed").getString();
            if (ok) refreshAll();
        });
    }

    private void removeFriend(String tok) {
        WixGroupsApiService.removeFriend(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.removed").getString()
                    : Component.translatable("iv.friends.remove_failed").getString();
            if (ok) refreshAll();
        });
    }

    private void cancelOutgoing(String tok) {
        WixGroupsApiService.cancelPendingFriendRequest(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.cancelled").getString()
                    : Component.translatable("iv.friends.cancel_failed").getString();
            if (ok) refreshAll();
        });
    }

    private void blockMember(String tok) {
        WixGroupsApiService.blockMember(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.blocked_ok").getString()
                    : Component.translatable("iv.friends.block_failed").getString();
            if (ok) refreshAll();
        });
    }

    private void unblockMember(String tok) {
        WixGroupsApiService.unblockMember(tok, ok -> {
            status = ok
                    ? Component.translatable("iv.friends.unblocked_ok").getString()
                    : Component.translatable("iv.friends.unblock_failed").getString();
            if (ok) refreshAll();
        });
    }

    // ── Render ─────────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        Font font = this.font;
        int cx = this.width / 2;
        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;

        graphics.drawCenteredString(font, Component.translatable("iv.friends.title"),
                cx, 40, 0xFFECF1F8);
        graphics.drawCenteredString(font, Component.translatable("iv.friends.subtitle"),
                cx, 54, 0xFF8BA0B5);

        // scrollY moves the whole list up; the title and subtitle above stay in place.
        int sectionY = 76 - scrollY;
        int listEndY = this.height - 30;

        // Section: Incoming requests.
        sectionY = renderSection(graphics, Component.translatable(
                        "iv.friends.incoming_header", incoming.size()).getString(),
                0xFFFFD700, incoming, RowKind.INCOMING,
                panelX, panelW, sectionY, mouseX, mouseY);

        // Section: Outgoing requests (so user can see what's pending and
        // cancel it).
        sectionY = renderSection(graphics, Component.translatable(
                        "iv.friends.outgoing_header", outgoing.size()).getString(),
                0xFFFFAA00, outgoing, RowKind.OUTGOING,
                panelX, panelW, sectionY, mouseX, mouseY);

        // Section: Currently accepted friends.
        sectionY = renderSection(graphics, Component.translatable(
                        "iv.friends.friends_header", friends.size()).getString(),
                0xFF2ECC71, friends, RowKind.FRIEND,
                panelX, panelW, sectionY, mouseX, mouseY);

        // Section: Blocked members (only renders if non-empty so the
        // empty case doesn't clutter the panel).
        if (!blocked.isEmpty()) {
            sectionY = renderSection(graphics, Component.translatable(
                            "iv.friends.blocked_header", blocked.size()).getString(),
                    0xFFE74C3C, blocked, RowKind.BLOCKED,
                    panelX, panelW, sectionY, mouseX, mouseY);
        }

        // Footer status — feedback ("Accepted", etc) stays visible until
        // the next status change.
        if (!status.isEmpty()) {
            graphics.drawCenteredString(font, status, cx, this.height - 20, 0xFFAEB8D4);
        }
    }

    /** Which action buttons to draw per row. Determined by which list this
     *  row came from — keeps the click router deterministic. */
    private enum RowKind { INCOMING, OUTGOING, FRIEND, BLOCKED }

    /** Render a section header + its rows. Returns the next Y offset to
     *  start the next section at. */
    private int renderSection(GuiGraphics g, String header, int headerColor,
                              List<GroupData.SocialProfileEntry> rows, RowKind kind,
                              int panelX, int panelW, int startY, int mouseX, int mouseY) {
        Font font = this.font;
        g.drawString(font, header, panelX + 8, startY, headerColor, false);
        startY += 14;

        if (rows.isEmpty()) {
            g.drawString(font, Component.translatable("iv.friends.none"),
                    panelX + 16, startY, 0xFF8BA0B5, false);
            // An empty section takes one text line of 16px; hitTestSection depends on this same
            // value.
            return startY + 16;
        }

        int rowH = 32;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = startY + i * rowH;
            // Rows above y=70 or below the footer band are skipped so they don't draw over the
            // title or the status line. Their y offset still counts toward the section height.
            if (rowY + rowH < 70 || rowY > this.height - 30) continue; // off-screen
            renderRow(g, rows.get(i), kind, panelX, panelW, rowY, mouseX, mouseY);
        }
        // The next section starts after every row plus an 8px gap. For example, 3 rows starting at
        // y=90 give 90 + 96 + 8 = 194.
        return startY + rows.size() * rowH + 8;
    }

    private void renderRow(GuiGraphics g, GroupData.SocialProfileEntry entry, RowKind kind,
                           int panelX, int panelW, int rowY, int mouseX, int mouseY) {
        // Background pill, plus a left accent strip tinted by relationship
        // kind so the user can tell rows apart at a glance.
        g.fill(panelX, rowY, panelX + panelW, rowY + 28, 0xFF12151E);
        int accent = switch (kind) {
            case INCOMING -> 0xFFFFD700;
            case OUTGOING -> 0xFFFFAA00;
            case FRIEND -> 0xFF2ECC71;
            case BLOCKED -> 0xFFE74C3C;
        };
        g.fill(panelX, rowY, panelX + 3, rowY + 28, accent);

        // Avatar 24×24 at left padding 8.
        int avSize = 24;
        int avX = panelX + 8;
        int avY = rowY + 2;
        g.fill(avX, avY, avX + avSize, avY + avSize, 0xFF243040);
        if (entry.avatarUrl() != null && !entry.avatarUrl().isEmpty()) {
            // get may return null until the remote image arrives. The row then shows only the grey
            // avatar square until a later frame.
            ResourceLocation tex = VRRWRemoteTextureCache.get(entry.avatarUrl());
            // Fire-and-forget preload to warm the cache for a later
            // render — the callback does nothing.
            if (tex == null) {
                VRRWRemoteTextureCache.request(entry.avatarUrl(), rl -> { /* no-op */ });
            }
            if (tex != null) {
                // Drawn inset by 1px with a size of avSize-2 on both sides, so the grey square
                // shows as a border.
                g.blit(tex, avX + 1, avY + 1, 0, 0, avSize - 2, avSize - 2, avSize - 2, avSize - 2);
            }
        } else if (entry.isAnonymous()) {
            // The "?" is drawn only for an anonymous entry with no avatar URL. A non-anonymous
            // entry without a URL gets just the empty square.
            g.drawCenteredString(font, "?", avX + avSize / 2, avY + 8, 0xFF8BA0B5);
        }

        // Name + alliance subtitle right of avatar.
        int nameX = avX + avSize + 8;
        String name = entry.displayName() != null && !entry.displayName().isEmpty()
                ? stripParagraphCodes(entry.displayName())
                : Component.translatable("iv.friends.anonymous").getString();
        int nameColor = entry.isAnonymous() ? 0xFFAEB8D4 : 0xFFECF1F8;
        // About 220px is kept free on the right for up to three action buttons.
        g.drawString(font, truncateToWidth(name, panelW - 220), nameX, rowY + 4, nameColor, false);
        if (entry.allianceName() != null && !entry.allianceName().isEmpty()) {
            g.drawString(font, truncateToWidth(stripParagraphCodes(entry.allianceName()), panelW - 220),
                    nameX, rowY + 16, 0xFF8BA0B5, false);
        }

        // Action buttons on the right side. Geometry is computed by
        // rowLayoutButtons below so render + click-test agree.
        drawRowButtons(g, entry.memberToken(), kind, panelX, panelW, rowY, mouseX, mouseY);
    }

    // ── Button geometry + draw ────────────────────────────────────────────────

    /** Compute button x positions for the given row kind, laid out in a
     *  single line right-anchored to the panel edge. */
    private int[] rowLayoutButtons(RowKind kind, int panelX, int panelW) {
        // Right-anchor buttons with 6px margin from panel edge.
        int right = panelX + panelW - 6;
        // Buttons are placed right to left from the panel edge. Each step is the width of the
        // button to its left plus a 4px gap, for example reject = block - (52 + 4).
        return switch (kind) {
            case INCOMING -> {
                // Three buttons: accept / reject / block.
                int blockX = right - 52;
                int rejectX = blockX - 56;
                int acceptX = rejectX - 56;
                yield new int[]{acceptX, rejectX, blockX};
            }
            case OUTGOING, BLOCKED -> {
                // Single button per row.
                int singleX = right - 72;
                yield new int[]{singleX};
            }
            case FRIEND -> {
                int blockX = right - 52;
                // The Remove button is 64px wide plus a 4px gap, so it sits 68px left of Block.
                int removeX = blockX - 68;
                yield new int[]{removeX, blockX};
            }
        };
    }

    private void drawRowButtons(GuiGraphics g, String token, RowKind kind,
                                int panelX, int panelW, int rowY, int mouseX, int mouseY) {
        int[] xs = rowLayoutButtons(kind, panelX, panelW);
        switch (kind) {
            case INCOMING -> {
                drawBtn(g, xs[0], rowY + 5, 52, 18, Component.translatable("iv.friends.accept_btn").getString(),
                        0xFF2A6A3A, mouseX, mouseY);
                drawBtn(g, xs[1], rowY + 5, 52, 18, Component.translatable("iv.friends.reject_btn").getString(),
                        0xFF8B2E2E, mouseX, mouseY);
                drawBtn(g, xs[2], rowY + 5, 52, 18, Component.translatable("iv.friends.block_btn").getString(),
                        0xFF5A0C0C, mouseX, mouseY);
            }
            case OUTGOING -> drawBtn(g, xs[0], rowY + 5, 72, 18,
                    Component.translatable("iv.friends.cancel_btn").getString(),
                    0xFF5A6A7A, mouseX, mouseY);
            case FRIEND -> {
                drawBtn(g, xs[0], rowY + 5, 64, 18,
                        Component.translatable("iv.friends.remove_btn").getString(),
                        0xFF8B2E2E, mouseX, mouseY);
                drawBtn(g, xs[1], rowY + 5, 52, 18,
                        Component.translatable("iv.friends.block_btn").getString(),
                        0xFF5A0C0C, mouseX, mouseY);
            }
            case BLOCKED -> drawBtn(g, xs[0], rowY + 5, 72, 18,
                    Component.translatable("iv.friends.unblock_btn").getString(),
                    0xFF2A6A3A, mouseX, mouseY);
        }
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String label,
                         int accent, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + h;
        // Accent-colored background; brightens on hover.
        int bg = hover ? brighten(accent) : accent;
        g.fill(x, y, x + w, y + h, bg);
        g.drawCenteredString(font, label, x + w / 2, y + 5, 0xFFFFFFFF);
    }

    private int brighten(int argb) {
        // Each RGB channel gets +32, capped at 255, and alpha is kept. For example, 0x2A becomes
        // 0x4A and 0xF0 becomes 0xFF.
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 32);
        int gC = Math.min(255, ((argb >> 8) & 0xFF) + 32);
        int b = Math.min(255, (argb & 0xFF) + 32);
        return (argb & 0xFF000000) | (r << 16) | (gC << 8) | b;
    }

    // ── Input ──────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as Close, Add Friend and Refresh get the click first. Only left clicks
        // reach the row buttons.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0 || loading) return false;

        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;

        // This must start at the same offset and walk sections in the same order as render.
        // Otherwise clicks would land on the wrong row.
        int sectionY = 76 - scrollY;
        // Walk sections in the same order as render. For each, we replicate
        // the early-bail geometry: header → 14, empty case → 16, then
        // per-row hit tests.
        sectionY = hitTestSection(mouseX, mouseY, incoming, RowKind.INCOMING,
                panelX, panelW, sectionY);
        // A negative return means an action already ran, so the click is consumed and no later
        // section is tested.
        if (sectionY < 0) return true; // handled
        sectionY = hitTestSection(mouseX, mouseY, outgoing, RowKind.OUTGOING,
                panelX, panelW, sectionY);
        if (sectionY < 0) return true;
        sectionY = hitTestSection(mouseX, mouseY, friends, RowKind.FRIEND,
                panelX, panelW, sectionY);
        if (sectionY < 0) return true;
        // The blocked section is skipped when empty, just as in render. Testing it would move
        // nothing but would break the symmetry.
        if (!blocked.isEmpty()) {
            sectionY = hitTestSection(mouseX, mouseY, blocked, RowKind.BLOCKED,
                    panelX, panelW, sectionY);
            if (sectionY < 0) return true;
        }
        return false;
    }

    /** Returns sectionY+ if no row in this section was clicked, or −1 if a
     *  click landed (caller should return true to consume). */
    private int hitTestSection(double mouseX, double mouseY,
                               List<GroupData.SocialProfileEntry> rows, RowKind kind,
                               int panelX, int panelW, int startY) {
        // The header height (14), the empty-section height (16) and the row pitch (32) must match
        // renderSection exactly.
        int y = startY + 14;
        if (rows.isEmpty()) return y + 16;
        int rowH = 32;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = y + i * rowH;
            // Rows that renderSection skips are not clickable either.
            if (rowY + rowH < 70 || rowY > this.height - 30) continue;
            // Only the button band of the row (rowY+5 .. rowY+23) is
            // clickable; the x ranges below match the drawn buttons.
            if (mouseY < rowY + 5 || mouseY > rowY + 23) continue;
            // These are the same x positions drawRowButtons uses, so the hit boxes line up with
            // what is drawn. The widths below must match the widths in drawRowButtons.
            int[] xs = rowLayoutButtons(kind, panelX, panelW);
            GroupData.SocialProfileEntry e = rows.get(i);
            switch (kind) {
                case INCOMING -> {
                    if (mouseX >= xs[0] && mouseX < xs[0] + 52) { acceptRequest(e.memberToken()); return -1; }
                    if (mouseX >= xs[1] && mouseX < xs[1] + 52) { rejectRequest(e.memberToken()); return -1; }
                    if (mouseX >= xs[2] && mouseX < xs[2] + 52) { blockMember(e.memberToken()); return -1; }
                }
                case OUTGOING -> {
                    if (mouseX >= xs[0] && mouseX < xs[0] + 72) { cancelOutgoing(e.memberToken()); return -1; }
                }
                case FRIEND -> {
                    if (mouseX >= xs[0] && mouseX < xs[0] + 64) { removeFriend(e.memberToken()); return -1; }
                    if (mouseX >= xs[1] && mouseX < xs[1] + 52) { blockMember(e.memberToken()); return -1; }
                }
                case BLOCKED -> {
                    if (mouseX >= xs[0] && mouseX < xs[0] + 72) { unblockMember(e.memberToken()); return -1; }
                }
            }
        }
        // Returns the same next-section offset as renderSection: start + 14 + rows*32 + 8.
        return y + rows.size() * rowH + 8;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each wheel notch moves the list 20px. The value is clamped at 0, so the list can't be
        // pulled below its starting position.
        scrollY -= (int) (deltaY * 20);
        if (scrollY < 0) scrollY = 0;
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all GUIs.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private String truncateToWidth(String text, int maxPx) {
        // A non-positive width or empty text is returned unchanged, so a very narrow panel shows
        // the full name with no ellipsis.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        String ellipsis = "…";
        int elPx = font.width(ellipsis);
        // If the ellipsis alone is wider than maxPx, room becomes 0 and the result is the ellipsis
        // by itself.
        int room = Math.max(0, maxPx - elPx);
        // Binary search for the longest prefix that still fits with the ellipsis. The upper
        // midpoint (+1) keeps the loop from stalling when lo = hi - 1.
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    private static String stripParagraphCodes(String s) {
        // Section signs become '&', so formatting codes inside names show as plain text and don't
        // restyle the row. Null becomes an empty string.
        return s == null ? "" : s.replace('§', '&');
    }
}
