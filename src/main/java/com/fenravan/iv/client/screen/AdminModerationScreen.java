/*
 * Admin moderation screen with two tabs: pending unban requests, which can be approved or
 * rejected, and currently banned users. Each init and each tab switch fetches the current tab's
 * list through WixGroupsApiService, and the callback replaces that list and the status text.
 * render draws the cards by hand, shifted up by scrollY. While drawing the pending tab, render
 * records the on-screen rectangle of each visible approve and reject button. mouseClicked tests
 * clicks against those rectangles and starts resolve, which removes the request from the list once
 * the server confirms.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin-Oberflaeche: zeigt offene Entsperr-Antraege (Pending) und alle
 * aktuell gesperrten User.
 *
 * Tabs:
 *   - Antraege (pending) - Approve/Reject-Buttons
 *   - Gesperrte User - Liste mit Details
 */
public class AdminModerationScreen extends Screen {
    private final Screen parent;

    /**
     * Selects which list render draws and which fetch loadCurrentTab starts.
     */
    private enum Tab { PENDING, BANNED }
    private Tab tab = Tab.PENDING;

    private List<GroupData.AdminUnbanRequest> requests = new ArrayList<>();
    private List<GroupData.AdminBannedUser> banned = new ArrayList<>();
    private boolean loading = false;
    private String status = "";
    /**
     * Pixels the list is shifted up; mouseScrolled keeps it at zero or above.
     */
    private int scrollY = 0;

    public AdminModerationScreen(Screen parent) {
        super(Component.translatable("iv.ui.admin_moderation.moderation"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.ui.admin_moderation.antrage"), b -> switchTab(Tab.PENDING))
                .bounds(cx - 110, 30, 100, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.ui.admin_moderation.gesperrte_user"), b -> switchTab(Tab.BANNED))
                .bounds(cx + 10, 30, 100, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("iv.ui.admin_moderation.zuruck"), b -> Minecraft.getInstance().setScreen(parent))
                .bounds(cx - 50, this.height - 30, 100, 20).build());

        // Runs on every init, so a resize also fetches the current tab again.
        loadCurrentTab();
    }

    private void switchTab(Tab t) {
        this.tab = t;
        // The scroll position resets so the new tab starts at its first card.
        this.scrollY = 0;
        loadCurrentTab();
    }

    private void loadCurrentTab() {
        loading = true;
        status = "Lade…";
        if (tab == Tab.PENDING) {
            WixGroupsApiService.fetchAdminUnbanRequests((list, err) -> {
                loading = false;
                // On error the previous list stays and the status shows the error; a null list is
                // treated as empty, and an empty list produces a no-entries message instead of a
                // blank area.
                if (err != null) { status = "Fehler: " + err; return; }
                requests = list == null ? new ArrayList<>() : list;
                status = requests.isEmpty() ? "Keine offenen Anträge." : "";
            });
        } else {
            WixGroupsApiService.fetchAdminBannedUsers((list, err) -> {
                loading = false;
                if (err != null) { status = "Fehler: " + err; return; }
                banned = list == null ? new ArrayList<>() : list;
                status = banned.isEmpty() ? "Keine gesperrten User." : "";
            });
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        g.drawCenteredString(font, "Admin — Moderation", cx, 10, 0xFFFFFFFF);

        int listTop = 60;
        int listBottom = this.height - 40;
        // Top of the first card; scrolling moves all cards up from y 60 by scrollY.
        int rowStart = listTop - scrollY;

        if (tab == Tab.PENDING) {
            rowStart = renderPending(g, rowStart, mouseX, mouseY);
        } else {
            rowStart = renderBanned(g, rowStart, mouseX, mouseY);
        }

        // Widgets are drawn after the cards so the tab and back buttons stay on top of them.
        super.render(g, mouseX, mouseY, partialTick);

        if (!status.isEmpty()) {
            // The status sits 5 px below the list area, that is 35 px above the bottom edge.
            g.drawCenteredString(font, status, cx, listBottom + 5, 0xFFFFAA55);
        }
    }

    private int renderPending(GuiGraphics g, int y, int mouseX, int mouseY) {
        int cx = this.width / 2;
        // Both hit maps are emptied every frame and refilled only for cards drawn in this frame,
        // so a click can only reach a button that is currently visible.
        r_hit_approve.clear();
        r_hit_reject.clear();
        for (GroupData.AdminUnbanRequest r : requests) {
            int w = Math.min(520, this.width - 40);
            int x = cx - w / 2;
            int h = 90;
            // A card is drawn only if it overlaps the band from y 60 to 50 px above the bottom;
            // cards outside that band still advance y.
            if (y + h > 60 && y < this.height - 50) {
                g.fill(x, y, x + w, y + h, 0xEE1A1C26);
                g.fill(x, y, x + w, y + 1, 0xFFFF5555);
                // Falls back to the member id when the name is empty.
                g.drawString(font,
                        "§e" + (r.memberName().isEmpty() ? r.memberId() : r.memberName())
                                + " §7— " + r.warningCount() + " Warnungen — " + translateBanReason(r.banReason()),
                        x + 8, y + 6, 0xFFFFFFFF, false);
                String txt = r.requestText() == null ? "" : r.requestText();
                int maxLineW = w - 16;
                int yy = y + 22;
                for (String line : wrap(txt, maxLineW)) {
                    // Body lines start 22 px into the 90 px card and stop once yy passes y + 62,
                    // so at most five lines (at 22, 32, 42, 52 and 62) fit above the buttons.
                    if (yy > y + h - 28) break;
                    g.drawString(font, line, x + 8, yy, 0xFFCCCCCC, false);
                    yy += 10;
                }

                int bw = 80, bh = 16;
                // Both buttons are 80 by 16 at the card's bottom right. Reject starts 88 px from
                // the right edge and approve 174 px, leaving a 6 px gap; their top is 70 px into
                // the card.
                int bx1 = x + w - bw * 2 - 14;
                int bx2 = x + w - bw - 8;
                int by = y + h - bh - 4;
                drawActionButton(g, "Freigeben", bx1, by, bw, bh, 0xFF3A8F4F, mouseX, mouseY);
                drawActionButton(g, "Ablehnen", bx2, by, bw, bh, 0xFF8F3A3A, mouseX, mouseY);
                // Stored as {x, y, width, height} under the request id, the layout that
                // mouseClicked reads.
                r_hit_approve.put(r.id(), new int[] { bx1, by, bw, bh });
                r_hit_reject.put(r.id(), new int[] { bx2, by, bw, bh });
            }
            // Each pending card takes 90 px plus a 6 px gap.
            y += h + 6;
        }
        return y;
    }

    private int renderBanned(GuiGraphics g, int y, int mouseX, int mouseY) {
        int cx = this.width / 2;
        for (GroupData.AdminBannedUser u : banned) {
            int w = Math.min(520, this.width - 40);
            int x = cx - w / 2;
            // Height grows by 10 px for each warning sample shown, up to three: five warnings give
            // 48 + 30 = 78, and none give 48.
            int h = 48 + Math.min(3, u.warnings().size()) * 10;
            if (y + h > 60 && y < this.height - 50) {
                g.fill(x, y, x + w, y + h, 0xEE1A1C26);
                g.fill(x, y, x + w, y + 1, 0xFFAA3333);
                g.drawString(font,
                        "§c" + (u.memberName().isEmpty() ? u.memberId() : u.memberName())
                                + " §7— " + u.warningCount() + " Warnungen — " + translateBanReason(u.banReason()),
                        x + 8, y + 6, 0xFFFFFFFF, false);
                // Shows only the first ten characters of the timestamp, the date part of an
                // ISO-8601 value, or a dash when it is null.
                g.drawString(font,
                        "Gesperrt: " + (u.bannedAtIso() == null ? "—" : u.bannedAtIso().substring(0, Math.min(10, u.bannedAtIso().length()))),
                        x + 8, y + 20, 0xFFAAAAAA, false);
                int yy = y + 34;
                int shown = 0;
                for (GroupData.AdminWarningSample s : u.warnings()) {
                    // At most three samples are listed, matching the height reserved above.
                    if (shown >= 3) break;
                    String line = "[" + s.category() + "] " + (s.contentSample() == null ? "" : s.contentSample());
                    // A sample that is too wide is cut to its first 80 characters plus an
                    // ellipsis.
                    if (font.width(line) > w - 16) line = line.substring(0, Math.min(line.length(), 80)) + "…";
                    g.drawString(font, line, x + 8, yy, 0xFF999999, false);
                    yy += 10;
                    shown++;
                }
            }
            y += h + 6;
        }
        return y;
    }

    private void drawActionButton(GuiGraphics g, String label, int x, int y, int w, int h, int color, int mx, int my) {
        // Hover uses half-open bounds, the same test mouseClicked applies to the stored
        // rectangles.
        boolean hover = mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, hover ? darker(color) : color);
        g.drawCenteredString(font, label, x + w / 2, y + (h - font.lineHeight) / 2, 0xFFFFFFFF);
    }

    private static int darker(int argb) {
        // Lowers red, green and blue by 40 each, clamped at zero, and keeps alpha: a channel of
        // 0x30 becomes 0x08, and one of 0x20 becomes 0.
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, gr = (argb >> 8) & 0xFF, b = argb & 0xFF;
        r = Math.max(0, r - 40); gr = Math.max(0, gr - 40); b = Math.max(0, b - 40);
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    // Hit-Rectangles fuer Approve/Reject — werden bei jedem Render gefuellt.
    private final java.util.Map<String, int[]> r_hit_approve = new java.util.HashMap<>();
    private final java.util.Map<String, int[]> r_hit_reject = new java.util.HashMap<>();

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (tab == Tab.PENDING) {
            // Approve rectangles are tested before reject ones; the first hit starts resolve and
            // consumes the click.
            for (var e : r_hit_approve.entrySet()) {
                int[] r = e.getValue();
                if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                    resolve(e.getKey(), "approve");
                    return true;
                }
            }
            for (var e : r_hit_reject.entrySet()) {
                int[] r = e.getValue();
                if (mouseX >= r[0] && mouseX < r[0] + r[2] && mouseY >= r[1] && mouseY < r[1] + r[3]) {
                    resolve(e.getKey(), "reject");
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Guards against double-click firing the same approve/reject twice. */
    private final java.util.Set<String> resolveInFlight =
            java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    private void resolve(String requestId, String action) {
        if (requestId == null) return;
        // add returns false when the id is already pending, so a second click before the reply
        // does nothing.
        if (!resolveInFlight.add(requestId)) return;
        status = action.equals("approve") ? "Wird freigegeben…" : "Wird abgelehnt…";
        // The empty string is passed as the third argument; the callback removes the id from the
        // in-flight set whether the call succeeded or failed.
        WixGroupsApiService.adminResolveUnbanRequest(requestId, action, "", (ok, err) -> {
            resolveInFlight.remove(requestId);
            if (ok) {
                status = action.equals("approve") ? "Freigegeben." : "Abgelehnt.";
                // Removing the resolved request makes the next frame skip its card and drop its
                // hit rectangles.
                requests.removeIf(rr -> rr.id().equals(requestId));
            } else {
                status = "Fehlgeschlagen: " + (err == null ? "unbekannt" : err);
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double sx, double sy) {
        // Each scroll unit moves the list 20 px: sy = -1 raises scrollY by 20, and the clamp stops
        // the list at its top; the event is always reported as handled.
        this.scrollY = Math.max(0, this.scrollY - (int) (sy * 20));
        return true;
    }

    private List<String> wrap(String text, int maxW) {
        List<String> out = new ArrayList<>();
        // Greedy word wrap on single spaces; null or empty text gives no lines.
        if (text == null || text.isEmpty()) return out;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        for (String w : words) {
            String cand = line.length() == 0 ? w : line + " " + w;
            // A word that alone exceeds maxW still becomes its own line, unsplit.
            if (font.width(cand) > maxW) {
                if (line.length() > 0) out.add(line.toString());
                line = new StringBuilder(w);
            } else {
                line = new StringBuilder(cand);
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    private static String translateBanReason(String reason) {
        if (reason == null || reason.isEmpty()) return "—";
        // The category prefixes are tested before the bare auto_3_strikes prefix, which would also
        // match them; any other reason is returned unchanged, and null or empty gives a dash.
        if (reason.startsWith("auto_3_strikes:insult")) return "Beleidigung (3x)";
        if (reason.startsWith("auto_3_strikes:threat")) return "Bedrohung (3x)";
        if (reason.startsWith("auto_3_strikes:sexual")) return "Sexueller Inhalt (3x)";
        if (reason.startsWith("auto_3_strikes")) return "3 Verwarnungen";
        return reason;
    }

    /**
     * Keeps the game running while the screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
