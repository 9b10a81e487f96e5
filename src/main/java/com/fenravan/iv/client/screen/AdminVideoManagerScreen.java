/*
 * Builds an admin screen that lists video guide rows from WixGroupsApiService and lets a verified
 * admin reload, create, edit or delete them. Opening the screen starts an asynchronous admin
 * check, and until it succeeds only a back button and a disabled notice are shown. When the check
 * returns, its callback rebuilds the widgets, and init then loads the list once. Cards are drawn
 * by hand in render, and mouseClicked repeats the same layout arithmetic to map clicks to edit or
 * delete. A delete goes through a confirmation screen, reloads the list on success and then
 * returns to this screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin: Verwaltung aller Mod-Guides/Videos.
 * Features:
 *  - Liste aller Videos mit Status (aktiv/inaktiv)
 *  - Neues Video anlegen
 *  - Vorhandenes Video bearbeiten
 *  - Video löschen (mit Bestätigung)
 */
public class AdminVideoManagerScreen extends Screen {

    /**
     * Prefix shared by every translation key this screen uses.
     */
    private static final String K = "iv.admin.videos.";

    private final Screen parent;
    /**
     * Filled only by the loadList callback, which clears it before adding, so a reload replaces
     * the rows instead of appending to them.
     */
    private final List<WixGroupsApiService.ModVideoRow> rows = new ArrayList<>();
    /**
     * Starts true so that the first init after a successful admin check triggers a load; once a
     * load finishes it stays false, so later init calls (resize, returning from the edit screen)
     * do not reload.
     */
    private boolean loading = true;
    /**
     * Together with adminChecked, this keeps verifyAdminAccess to a single request per screen
     * instance.
     */
    private boolean adminCheckBusy = false;
    private boolean adminChecked = false;
    private boolean adminAllowed = false;
    private String status = "";

    /**
     * Pixel offset of the card list; kept at zero or above by mouseScrolled and used identically
     * by render and mouseClicked.
     */
    private int scrollY = 0;

    public AdminVideoManagerScreen(Screen parent) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // On the first call this only starts the check and leaves adminAllowed false, so the
        // locked branch below is taken until the callback calls init again.
        verifyAdminAccess();

        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn_back"), b -> onClose()
        ).bounds(8, 8, 80, 20).build());

        // The disabled button takes its label from adminCheckBusy, so it reads as pending while
        // the check runs and as refused after a denial.
        if (!adminAllowed) {
            Button locked = Button.builder(
                    Component.literal(adminCheckBusy ? "Checking admin access..." : "Admin access required"),
                    b -> {}
            ).bounds(width / 2 - 100, Math.max(36, height / 2 - 12), 200, 24).build();
            locked.active = false;
            addRenderableWidget(locked);
            return;
        }

        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn_reload"), b -> loadList()
        ).bounds(width - 180, 8, 80, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn_new"),
                b -> Minecraft.getInstance().setScreen(new VideoEditScreen(this, null))
        ).bounds(width - 92, 8, 84, 20).build());

        // Both conditions are needed: rows is empty before the first load, and loading being true
        // shows that no load has finished yet.
        if (rows.isEmpty() && loading) loadList();
    }

    /**
     * Refuses to run without admin rights; otherwise it sets a loading status and lets the
     * callback replace rows and set a status showing the error, that the list is empty or how many
     * rows it has.
     */
    private void loadList() {
        if (!requireAdminAction()) return;
        loading = true;
        status = Component.translatable(K + "status.loading").getString();
        WixGroupsApiService.adminListVideoGuides((list, err) -> {
            loading = false;
            rows.clear();
            if (err != null) {
                status = Component.translatable(K + "status.error", err).getString();
            } else {
                rows.addAll(list);
                status = rows.isEmpty()
                        ? Component.translatable(K + "status.empty").getString()
                        : Component.translatable(K + "status.count", rows.size()).getString();
            }
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, Component.translatable(K + "title"), width / 2, 12, 0xFFFFD700);

        if (!adminAllowed) {
            g.drawCenteredString(font,
                    adminCheckBusy ? "Pruefe Admin-Zugang..." : "Nur der VRRW Admin-Zugang darf Videos bearbeiten.",
                    width / 2,
                    Math.max(60, height / 2 + 18),
                    adminCheckBusy ? 0xFFBBBBBB : 0xFFFF9B9B);
            if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 14, 0xFFCCCCCC);
            return;
        }

        int cardH = 40;
        int cardGap = 6;
        int topY = 40;
        int bottomY = height - 20;
        int panelW = Math.min(width - 40, 640);
        int x = (width - panelW) / 2;

        int y = topY - scrollY;
        // Loops over a copy, so changes made to rows while the loop runs do not disturb it.
        for (WixGroupsApiService.ModVideoRow r : new ArrayList<>(rows)) {
            // Skips cards wholly above the list top or starting below bottomY but still advances
            // y, so later cards keep their place; with scrollY 0 and height 240, cards start at
            // 40, 86, 132, 178 and 224, and the last is skipped because 224 is past 220.
            if (y + cardH < topY || y > bottomY) { y += cardH + cardGap; continue; }

            // Hintergrundkarte
            g.fill(x, y, x + panelW, y + cardH, 0xFF111820);
            g.fill(x, y, x + panelW, y + 1, 0xFF1E2A36);

            // Titel + Metadaten
            String title = r.title();
            if (title == null || title.isEmpty()) title = "(kein Titel)";
            // Leaves 180 pixels on the right for the badge and buttons; at width 480 the panel is
            // 440 wide, so titles are cut to 260 pixels and given an ellipsis.
            if (font.width(title) > panelW - 180) title = font.plainSubstrByWidth(title, panelW - 180) + "\u2026";
            g.drawString(font, title, x + 8, y + 6, 0xFFECF1F8, false);

            String sub = (r.featured() ? "[Featured] " : "")
                    + r.tabName() + " - " + r.category() + " - #" + r.tabOrder()
                    + (r.tags().isEmpty() ? "" : " - " + String.join(", ", r.tags()));
            g.drawString(font, sub, x + 8, y + 22, 0xFF8A96A5, false);

            // Status-Badge
            int badgeW = 46;
            // The badge, edit and delete areas are laid out from the right edge; with x 20 and
            // panelW 440 they span 288 to 334, 342 to 396 and 400 to 454.
            int badgeX = x + panelW - badgeW - 126;
            g.fill(badgeX, y + 10, badgeX + badgeW, y + 22, r.active() ? 0xFF1F6FEB : 0xFF4D1E1E);
            g.drawCenteredString(font,
                    Component.translatable(K + "badge." + (r.active() ? "active" : "inactive")),
                    badgeX + badgeW / 2, y + 12, 0xFFFFFFFF);

            // Aktionen
            int editX = x + panelW - 118;
            int delX  = x + panelW - 60;
            boolean overEdit = isInRect(mouseX, mouseY, editX, y + 8, 54, 18);
            boolean overDel  = isInRect(mouseX, mouseY, delX,  y + 8, 54, 18);
            if (overEdit) g.fill(editX, y + 8, editX + 54, y + 26, 0xFF2EA043); else g.fill(editX, y + 8, editX + 54, y + 26, 0xFF238636);
            g.drawCenteredString(font, Component.translatable(K + "btn_edit"), editX + 27, y + 13, 0xFFFFFFFF);
            if (overDel)  g.fill(delX,  y + 8, delX  + 54, y + 26, 0xFFD13438); else g.fill(delX, y + 8, delX + 54, y + 26, 0xFF8B2C35);
            g.drawCenteredString(font, Component.translatable(K + "btn_delete"), delX + 27, y + 13, 0xFFFFFFFF);

            y += cardH + cardGap;
        }

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, width / 2, height - 14, 0xFFCCCCCC);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Without admin rights the cards are not drawn, so clicks go only to the normal widgets.
        if (!adminAllowed) return super.mouseClicked(mouseX, mouseY, button);
        // These values must stay in step with render, or clicks will land on a different card than
        // the one drawn.
        int cardH = 40;
        int cardGap = 6;
        int topY = 40;
        int bottomY = height - 20;
        int panelW = Math.min(width - 40, 640);
        int x = (width - panelW) / 2;
        int y = topY - scrollY;
        for (WixGroupsApiService.ModVideoRow r : new ArrayList<>(rows)) {
            if (y + cardH < topY || y > bottomY) { y += cardH + cardGap; continue; }
            int editX = x + panelW - 118;
            int delX  = x + panelW - 60;
            // Hit areas are 54 by 18 pixels although the drawn buttons are 18 tall; cards skipped
            // by render() are skipped here as well.
            if (isInRect((int) mouseX, (int) mouseY, editX, y + 8, 54, 18)) {
                Minecraft.getInstance().setScreen(new VideoEditScreen(this, r));
                return true;
            }
            if (isInRect((int) mouseX, (int) mouseY, delX, y + 8, 54, 18)) {
                confirmDelete(r);
                return true;
            }
            y += cardH + cardGap;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int step = 24;
        // Scrolling up (positive deltaY) lowers the offset by 24 pixels per unit and scrolling
        // down raises it; from 0, one unit up yields -24, which is clamped back to 0.
        scrollY = Math.max(0, scrollY - (int) Math.round(deltaY * step));
        return true;
    }

    private void confirmDelete(WixGroupsApiService.ModVideoRow r) {
        // Checked again here because the row click only depends on the flag that render and
        // mouseClicked read.
        if (!requireAdminAction()) return;
        Minecraft.getInstance().setScreen(new ConfirmScreen(
                ok -> {
                    if (ok) {
                        status = Component.translatable(K + "status.deleting").getString();
                        // The confirmation screen stays visible until this callback runs; on
                        // success loadList sets a new status, on failure the error or a fallback
                        // text is shown, and both paths return to this screen.
                        WixGroupsApiService.adminDeleteVideoGuide(r.id(), (success, err) -> {
                            if (success) loadList();
                            else status = Component.translatable(K + "status.error", err == null ? "delete failed" : err).getString();
                            Minecraft.getInstance().setScreen(this);
                        });
                    } else {
                        Minecraft.getInstance().setScreen(this);
                    }
                },
                Component.translatable(K + "confirm_delete_title"),
                Component.translatable(K + "confirm_delete_body", r.title())
        ));
    }

    private static boolean isInRect(int mx, int my, int rx, int ry, int rw, int rh) {
        // Right and bottom edges are exclusive, so a 54 by 18 area covers x from rx to rx + 53.
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    // ------------------------------------------------------------------
    // Access
    // ------------------------------------------------------------------

    private void verifyAdminAccess() {
        // Once a result has been recorded the check is never repeated, so a denied admin stays
        // denied until the screen is created again.
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        status = "Checking admin access...";
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = isAdmin;
            status = isAdmin ? "Admin access verified" : ("Admin access denied" + (err == null || err.isBlank() ? "" : ": " + err));
            // The widget tree is rebuilt so that init chooses between the locked and full layouts
            // from the new flag; the init call here returns early from verifyAdminAccess because
            // adminChecked is already true, which prevents a loop.
            clearWidgets();
            super.init();
            init();
        });
    }

    private boolean requireAdminAction() {
        if (adminAllowed) return true;
        // Starts a check if none is running, but verifyAdminAccess does nothing after a finished
        // check, so after a denial this only sets the status.
        if (!adminCheckBusy) verifyAdminAccess();
        status = adminCheckBusy ? "Checking admin access..." : "Admin access required";
        return false;
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one, not to the game.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
