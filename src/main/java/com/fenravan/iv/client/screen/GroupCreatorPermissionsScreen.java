/*
 * Shows a scrollable list of creator-permission records for one group and lets the user approve or
 * revoke each through the groups API service. Loading starts in init, and a loading flag blocks
 * both re-entry and row clicks until the fetch callback stores the list and a status message.
 * Render and mouseClicked compute the same row geometry on their own, so a drawn button and its
 * hit area must be changed together. A successful approve or revoke reloads the whole list.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Creator-permission management panel for one group.
 * Lists all permission records (requested / approved / revoked) and lets
 * them be approved or revoked.
 */
public class GroupCreatorPermissionsScreen extends Screen {

    /**
     * Prefix shared by every translation key on this screen.
     */
    private static final String K = "ui.intelligentvillagers.creatorperms.";

    private final Screen parent;
    private final String groupId;
    private final String groupName;

    private List<GroupData.CreatorPermissionRequest> requests = new ArrayList<>();
    private boolean loading = false;
    private String status = "";
    private boolean statusIsError = false;
    private int scrollY = 0;

    public GroupCreatorPermissionsScreen(Screen parent, String groupId, String groupName) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
        // Null ids and names become empty strings. An empty group id makes loadRequests return at
        // once, so the list stays empty.
        this.groupId = groupId != null ? groupId : "";
        this.groupName = groupName != null ? groupName : "";
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(Component.translatable(K + "back"), b -> onClose())
                .bounds(8, 8, 80, 20).build());
        // init runs again whenever the screen is rebuilt, so each rebuild starts a fresh fetch
        // unless one is already running.
        loadRequests();
    }

    private void setStatus(String msg, boolean error) { this.status = msg; this.statusIsError = error; }

    private void loadRequests() {
        if (loading || groupId.isEmpty()) return;
        loading = true;
        setStatus(Component.translatable(K + "loading").getString(), false);
        // A null list from the service is replaced by an empty one. An error takes precedence over
        // the empty-list message, and a successful non-empty fetch clears the status.
        WixGroupsApiService.fetchGroupCreatorPermissionRequests(groupId, (list, err) -> {
            loading = false;
            this.requests = list != null ? list : new ArrayList<>();
            if (err != null) setStatus(Component.translatable(K + "error", err).getString(), true);
            else if (this.requests.isEmpty()) setStatus(Component.translatable(K + "no_requests").getString(), false);
            else setStatus("", false);
        });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each wheel step moves the list 30 pixels. The offset is clamped at zero, so the first
        // row never starts below y 80.
        this.scrollY -= (int)(dy * 30);
        if (this.scrollY < 0) this.scrollY = 0;
        return true;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks are hit-tested, and none while a fetch runs; other clicks still go to
        // super, so the back button keeps working.
        if (button != 0 || loading) return super.mouseClicked(mx, my, button);

        int cx = width / 2;
        // Mirrors render's layout. At width 400, panelW is min(560, 360) = 360 and x is 20, so
        // approve spans x 210–290 and revoke 296–376. Rows step 48 pixels down from 80 - scrollY,
        // and buttons occupy rowY+22 to rowY+38.
        int panelW = Math.min(560, width - 40);
        int x = cx - panelW / 2;
        int rowY = 80 - scrollY;
        int rowH = 44;
        for (GroupData.CreatorPermissionRequest r : requests) {
            if (rowY + rowH > 80 && rowY < height - 40) {
                int btnY = rowY + 22;
                int approveX = x + panelW - 170;
                int revokeX = x + panelW - 84;
                // A revoked record offers both buttons, a requested one only approve, and an
                // approved one only revoke. The first button hit fires and consumes the click.
                if (("requested".equals(r.status()) || "revoked".equals(r.status()))
                        && mx >= approveX && mx <= approveX + 80 && my >= btnY && my <= btnY + 16) {
                    approve(r.permissionId()); return true;
                }
                if (("approved".equals(r.status()) || "revoked".equals(r.status()))
                        && mx >= revokeX && mx <= revokeX + 80 && my >= btnY && my <= btnY + 16) {
                    revoke(r.permissionId()); return true;
                }
            }
            rowY += rowH + 4;
        }
        return super.mouseClicked(mx, my, button);
    }

    private void approve(String permissionId) {
        setStatus(Component.translatable(K + "approve_pending").getString(), false);
        WixGroupsApiService.approveGroupCreatorPermission(permissionId, (ok, err) -> {
            // On success the list is reloaded. The reload's loading message, and then its
            // callback's status, replace the done message set here.
            if (ok) { setStatus(Component.translatable(K + "approve_done").getString(), false); loadRequests(); }
            else setStatus(Component.translatable(K + "error", err == null ? "" : err).getString(), true);
        });
    }

    private void revoke(String permissionId) {
        setStatus(Component.translatable(K + "revoke_pending").getString(), false);
        WixGroupsApiService.revokeGroupCreatorPermission(permissionId, (ok, err) -> {
            if (ok) { setStatus(Component.translatable(K + "revoke_done").getString(), false); loadRequests(); }
            else setStatus(Component.translatable(K + "error", err == null ? "" : err).getString(), true);
        });
    }

    /**
     * A null state becomes an empty string before the switch, and unknown states are shown raw.
     */
    private String localizedState(String raw) {
        return switch (raw == null ? "" : raw) {
            case "requested" -> Component.translatable(K + "state_requested").getString();
            case "approved"  -> Component.translatable(K + "state_approved").getString();
            case "revoked"   -> Component.translatable(K + "state_revoked").getString();
            default          -> raw == null ? "" : raw;
        };
    }

    /**
     * Left empty because render paints its own solid backdrop over the whole screen.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF101624);
        // Widgets are drawn by hand because super.render is not called.
        for (Renderable w : this.renderables) w.render(g, mx, my, pt);

        int cx = width / 2;

        g.drawCenteredString(font, Component.translatable(K + "heading", groupName).getString(), cx, 16, 0xFFFFFFFF);
        g.drawCenteredString(font, Component.translatable(K + "subheading").getString(), cx, 30, 0xFFAEB8D4);

        // While loading, only the placeholder appears and the status line is not drawn.
        if (loading) {
            g.drawCenteredString(font, Component.translatable(K + "loading_bullet").getString(), cx, 80, 0xFFBBBBBB);
            return;
        }
        // With no records, the status is drawn at y 120 under the empty message instead of at the
        // bottom, so a fetch error still shows.
        if (requests.isEmpty()) {
            g.drawCenteredString(font, Component.translatable(K + "empty1").getString(), cx, 90, 0xFF8A94B0);
            g.drawCenteredString(font, Component.translatable(K + "empty2").getString(), cx, 102, 0xFF8A94B0);
            if (!status.isEmpty()) g.drawCenteredString(font, status, cx, 120, statusIsError ? 0xFFFF8888 : 0xFFFFCC66);
            return;
        }

        int panelW = Math.min(560, width - 40);
        int x = cx - panelW / 2;
        int y = 80 - scrollY;
        int rowH = 44;

        for (GroupData.CreatorPermissionRequest r : requests) {
            // Rows are drawn when their box reaches below y 60 and starts above the bottom margin.
            // Skipped rows still advance y, so positions match the click test.
            if (y + rowH > 60 && y < height - 40) {
                g.fill(x, y, x + panelW, y + rowH, 0xFF121A2A);
                int accent = switch (r.status()) {
                    case "approved" -> 0xFF2E8B57;
                    case "requested" -> 0xFFFFCC66;
                    case "revoked" -> 0xFF8A94B0;
                    default -> 0xFF2A3C60;
                };
                g.fill(x, y, x + panelW, y + 2, accent);

                String who = r.creatorMemberName() == null ? "?" : r.creatorMemberName();
                g.drawString(font, who, x + 8, y + 6, 0xFFFFFFFF, false);
                String statusLabel = localizedState(r.status());
                // Only the first 10 characters of the request time are shown, and shorter values
                // are shown whole.
                String since = r.requestedAt().length() >= 10 ? r.requestedAt().substring(0, 10) : r.requestedAt();
                g.drawString(font, Component.translatable(K + "status_line", statusLabel, since).getString(), x + 8, y + 20, 0xFF8A94B0, false);

                // Buttons sit 22 pixels into the 44-pixel row, beside the status line and below
                // the name.
                int btnY = y + 22;
                int approveX = x + panelW - 170;
                int revokeX = x + panelW - 84;
                if ("requested".equals(r.status()) || "revoked".equals(r.status())) {
                    g.fill(approveX, btnY, approveX + 80, btnY + 16, 0xFF228B22);
                    g.drawCenteredString(font, Component.translatable(K + "approve").getString(), approveX + 40, btnY + 4, 0xFFFFFFFF);
                }
                if ("approved".equals(r.status()) || "revoked".equals(r.status())) {
                    g.fill(revokeX, btnY, revokeX + 80, btnY + 16, 0xFF992222);
                    g.drawCenteredString(font, Component.translatable(K + "revoke").getString(), revokeX + 40, btnY + 4, 0xFFFFFFFF);
                }
            }
            y += rowH + 4;
        }

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, cx, height - 10, statusIsError ? 0xFFFF8888 : 0xFFFFCC66);
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override public boolean isPauseScreen() { return false; }
}
