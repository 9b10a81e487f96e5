/*
 * Lets an admin list, create, edit, switch on or off and delete group video links on one screen,
 * which swaps between a scrollable card list and a single-entry edit form. init builds the widgets
 * for the current mode: a disabled notice until the asynchronous admin check succeeds, then either
 * the list toolbar or the form, chosen by whether editing is null. Mode changes go through
 * rebuild, which clears the widgets and re-runs init. Server calls go through WixGroupsApiService,
 * whose callbacks update links, status and the busy flags. Cards and their buttons are painted in
 * render and hit-tested in mouseClicked with the same layout numbers, so the two must change
 * together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.WixMediaUploader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin-only panel for creating, editing, toggling and deleting group YouTube links.
 * Access is checked via WixGroupsApiService.checkAmIAdmin before any action is allowed.
 */
public class AdminYtLinksScreen extends Screen {

    /**
     * Prefix of every translation key used here; e.g. K + "title" gives "iv.admin.ytlinks.title".
     */
    private static final String K = "iv.admin.ytlinks.";
    private final Screen parent;

    /**
     * Cached server list, cleared and refilled by each loadList callback; render and mouseClicked
     * iterate a copy of it.
     */
    private final List<GroupData.MyCreatorGroupLink> links = new ArrayList<>();
    /**
     * Starts true so that the first init with an empty list triggers loadList; loadList sets it
     * true again and its callback sets it false.
     */
    private boolean loading = true;

    // Client-side admin gate
    private boolean adminCheckBusy = false;
    /**
     * adminChecked stops verifyAdminAccess from asking again once any answer has arrived;
     * adminAllowed holds that answer and gates both widget building and each server action.
     */
    private boolean adminChecked = false;
    private boolean adminAllowed = false;

    // status line shown at the bottom of the screen
    private String status = "";
    /**
     * Pixel offset subtracted from the list's top y; mouseScrolled keeps it at 0 or above.
     */
    private int scrollY = 0;

    // editing state — when != null, the screen shows the edit form for this entry
    private GroupData.MyCreatorGroupLink editing = null;
    /**
     * Recreated by renderEditForm on each rebuild in form mode and read by doSave, so they always
     * refer to the most recently built form.
     */
    private EditBox labelBox, urlBox, thumbBox, descBox;
    /**
     * Keeps doSave from sending a second request while one is pending; each save callback clears
     * it.
     */
    private boolean saving = false;

    public AdminYtLinksScreen(Screen parent) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Called on every init, but it returns at once while a check is running or after one has
        // answered, so only the first init sends a request.
        verifyAdminAccess();

        addRenderableWidget(Button.builder(Component.translatable(K + "btn_back"), b -> {
            // Back leaves the edit form first and closes the screen only from list mode.
            if (editing != null) { editing = null; rebuild(); } else onClose();
        }).bounds(8, 8, 80, 20).build());

        // Until the check reports success, only Back and a disabled notice exist; the check's
        // callback calls rebuild, which re-enters here with adminAllowed set.
        if (!adminAllowed) {
            Button locked = Button.builder(Component.literal(adminCheckBusy ? "Checking admin access..." : "Admin access required"), b -> {})
                    .bounds(width / 2 - 100, Math.max(36, height / 2 - 12), 200, 24)
                    .build();
            locked.active = false;
            addRenderableWidget(locked);
            return;
        }

        if (editing == null) {
            addRenderableWidget(Button.builder(Component.translatable(K + "btn_reload"), b -> loadList())
                    .bounds(width - 180, 8, 80, 20).build());
            addRenderableWidget(Button.builder(Component.translatable(K + "btn_new"), b -> {
                // Blank entry with an empty linkId, so doSave takes the create branch instead of
                // update; isActive starts true.
                editing = new GroupData.MyCreatorGroupLink("", "", "", "", "", true, 0, "");
                rebuild();
            }).bounds(width - 92, 8, 84, 20).build());
            // initial load triggers
            if (loading && links.isEmpty()) loadList();
        } else {
            renderEditForm();
        }
    }

    /**
     * Removes all widgets and runs init again for the current mode; form boxes are refilled from
     * editing, so text typed but not saved is lost.
     */
    private void rebuild() {
        clearWidgets();
        super.init();
        init();
    }

    // ──────────────────────────────────────────────────────────────
    // Edit form (centered single-entry editor)
    // ──────────────────────────────────────────────────────────────
    private void renderEditForm() {
        // Panel is at most 520 px wide with 20 px side margins, and the label column is a quarter
        // of it clamped to 92..126 px. For width 400: panelW 360, labelW 92 (90 raised to the
        // minimum), fieldW 268. render repeats these numbers to place the labels.
        int cx = width / 2;
        int panelW = Math.min(520, width - 40);
        int x    = cx - panelW / 2;
        int labelW = Math.min(126, Math.max(92, panelW / 4));
        int fieldX = x + labelW;
        int fieldW = panelW - labelW;
        // Rows start at y 56 and step 24 px, matching where render draws the field labels.
        int y    = 56;

        labelBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.label"));
        labelBox.setMaxLength(60);
        if (editing.label() != null) labelBox.setValue(editing.label());
        addRenderableWidget(labelBox); y += 24;

        urlBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.url"));
        urlBox.setMaxLength(300);
        urlBox.setHint(Component.literal("https://youtu.be/..."));
        if (editing.videoUrl() != null) urlBox.setValue(editing.videoUrl());
        addRenderableWidget(urlBox); y += 24;

        // Thumbnail URL + upload button
        int uploadBtnW = 80;
        // Narrowed by the button width plus a 4 px gap, so the Upload button fits at the right end
        // of the same row.
        thumbBox = new EditBox(font, fieldX, y, fieldW - uploadBtnW - 4, 18, Component.translatable(K + "field.thumb"));
        thumbBox.setMaxLength(500);
        thumbBox.setHint(Component.literal("https://… / click Upload"));
        if (editing.thumbnailUrl() != null) thumbBox.setValue(editing.thumbnailUrl());
        addRenderableWidget(thumbBox);
        addRenderableWidget(Button.builder(Component.translatable(K + "btn_upload"), b -> {
            status = Component.translatable(K + "status.uploading").getString();
            // A null or empty URL from the picker counts as a cancelled upload; any other value is
            // written into the thumbnail box.
            WixMediaUploader.pickAndUpload(mediaUrl -> {
                if (mediaUrl == null || mediaUrl.isEmpty()) {
                    status = Component.translatable(K + "status.upload_cancel").getString();
                } else {
                    thumbBox.setValue(mediaUrl);
                    status = Component.translatable(K + "status.upload_ok").getString();
                }
            });
        }).bounds(fieldX + fieldW - uploadBtnW, y - 1, uploadBtnW, 20).build());
        y += 24;

        descBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.description"));
        descBox.setMaxLength(300);
        if (editing.description() != null) descBox.setValue(editing.description());
        // y is not used after this row; Save and Cancel are anchored to the bottom edge instead.
        addRenderableWidget(descBox); y += 30;

        addRenderableWidget(Button.builder(Component.translatable(K + "btn_save"), b -> doSave())
                .bounds(cx - 100, height - 30, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable(K + "btn_cancel"), b -> {
            editing = null; rebuild();
        }).bounds(cx + 10, height - 30, 90, 20).build());
    }

    // ──────────────────────────────────────────────────────────────
    // Data load + save
    // ──────────────────────────────────────────────────────────────
    private void loadList() {
        // The old cards stay visible while loading, because links is only cleared when the
        // response arrives.
        if (!requireAdminAction()) return;
        loading = true;
        status = Component.translatable(K + "status.loading").getString();
        WixGroupsApiService.fetchMyGroupLinks((list, err) -> {
            loading = false;
            // Cleared before err is checked, so a failed fetch leaves an empty list with an error
            // status, and a null list without an error leaves the loading text in place.
            links.clear();
            if (err != null) {
                status = Component.translatable(K + "status.error", err).getString();
            } else if (list != null) {
                links.addAll(list);
                status = links.isEmpty()
                    ? Component.translatable(K + "status.empty").getString()
                    : Component.translatable(K + "status.count", links.size()).getString();
            }
        });
    }

    /**
     * Validates the label and URL, then sends an update when the edited entry has a non-empty
     * linkId and a create otherwise. On success it closes the form, reloads and rebuilds; on
     * failure the form stays open with the error in status.
     */
    private void doSave() {
        if (!requireAdminAction()) return;
        if (saving) return;
        String label = labelBox.getValue().trim();
        String url   = urlBox.getValue().trim();
        // The trimmed label needs at least 3 characters; e.g. " ab " fails.
        if (label.length() < 3) {
            status = Component.translatable(K + "err.label").getString(); return;
        }
        if (!url.matches("(?i)^https?://(www\\.|m\\.)?(youtube\\.com/|youtu\\.be/).+")) {
            status = Component.translatable(K + "err.url").getString(); return;
        }
        saving = true;
        status = Component.translatable(K + "status.saving").getString();
        String thumb = thumbBox.getValue().trim();
        String desc  = descBox.getValue().trim();

        if (editing.linkId() != null && !editing.linkId().isEmpty()) {
            WixGroupsApiService.updateMyGroupLink(editing.linkId(), label, url, thumb, desc,
                    editing.isActive(), (ok, err) -> {
                saving = false;
                if (ok) { editing = null; loadList(); rebuild(); }
                else    { status = Component.translatable(K + "status.error", err == null ? "failed" : err).getString(); }
            });
        } else {
            WixGroupsApiService.createMyGroupLink(label, url, thumb, desc, (ok, err) -> {
                saving = false;
                if (ok) { editing = null; loadList(); rebuild(); }
                else    { status = Component.translatable(K + "status.error", err == null ? "failed" : err).getString(); }
            });
        }
    }

    // ──────────────────────────────────────────────────────────────
    // Rendering
    // ──────────────────────────────────────────────────────────────
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Near-opaque backdrop drawn before super.render so that widgets appear on top of it.
        g.fill(0, 0, width, height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(font, Component.translatable(editing == null ? K + "title" : K + "edit_title"),
                width / 2, 12, 0xFFE74C3C);

        // Without admin access only the notice and status line are drawn, and the method returns
        // before the form labels or cards.
        if (!adminAllowed) {
            g.drawCenteredString(font,
                    adminCheckBusy ? "Pruefe Admin-Zugang..." : "Nur der VRRW Admin-Zugang darf Video-Links bearbeiten.",
                    width / 2,
                    Math.max(60, height / 2 + 18),
                    adminCheckBusy ? 0xFFBBBBBB : 0xFFFF9B9B);
            if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 14, 0xFFCCCCCC);
            return;
        }

        if (editing != null) {
            // Same panel and label-column arithmetic as renderEditForm, so each label lines up
            // with its field; labels are cut to labelW - 8 px.
            int panelW = Math.min(520, width - 40);
            int x = width / 2 - panelW / 2;
            int labelW = Math.min(126, Math.max(92, panelW / 4));
            int y = 56;
            drawHelpLine(g, K + "help.where", x, 30, panelW);
            drawHelpLine(g, K + "help.fields", x, 41, panelW);
            drawFieldLabel(g, K + "field.label", x, y + 4, labelW - 8); y += 24;
            drawFieldLabel(g, K + "field.url", x, y + 4, labelW - 8); y += 24;
            drawFieldLabel(g, K + "field.thumb", x, y + 4, labelW - 8); y += 24;
            drawFieldLabel(g, K + "field.description", x, y + 4, labelW - 8);
        }

        // Card list view (only when no form is active)
        if (editing == null) {
            int y0 = 40, cardH = 44, cardGap = 6;
            int panelW = Math.min(width - 40, 640);
            int x = (width - panelW) / 2;
            // Cards step by cardH + cardGap = 50 px from y0 = 40, shifted up by scrollY. With
            // scrollY 60 the first card starts at -20; since -20 + 44 < 40 it is skipped, and the
            // second starts at 30 and is drawn.
            int y = y0 - scrollY;
            for (GroupData.MyCreatorGroupLink l : new ArrayList<>(links)) {
                if (y + cardH < y0) { y += cardH + cardGap; continue; }
                // Stops once a card would start below height - 24, which keeps the status line
                // clear.
                if (y > height - 24) break;
                g.fill(x, y, x + panelW, y + cardH, 0xFF111820);
                // The 1 px top stripe uses one colour for active links and another for inactive
                // ones.
                g.fill(x, y, x + panelW, y + 1, l.isActive() ? 0xFFE74C3C : 0xFF333333);
                // Falls back to the video URL when the label is null or empty.
                String title = l.label() != null && !l.label().isEmpty() ? l.label() : l.videoUrl();
                // Titles are cut to leave 220 px for the three action buttons, which span panelW -
                // 180 to panelW - 6.
                if (font.width(title) > panelW - 220) title = font.plainSubstrByWidth(title, panelW - 220) + "…";
                g.drawString(font, title, x + 8, y + 6, 0xFFECF1F8, false);
                String sub = l.videoUrl();
                if (sub != null && font.width(sub) > panelW - 220)
                    sub = font.plainSubstrByWidth(sub, panelW - 220) + "…";
                g.drawString(font, sub == null ? "" : sub, x + 8, y + 22, 0xFF8A96A5, false);

                // Action button area
                int editX = x + panelW - 180;
                // The buttons are painted rectangles, not widgets: 54x20 boxes at y + 10, 60 px
                // apart, which mouseClicked hit-tests with the same offsets.
                int toggleX = x + panelW - 120;
                int delX = x + panelW - 60;
                g.fill(editX,    y + 10, editX    + 54, y + 30, 0xFF238636);
                g.drawCenteredString(font, Component.translatable(K + "btn_edit"), editX + 27, y + 15, 0xFFFFFFFF);
                g.fill(toggleX,  y + 10, toggleX  + 54, y + 30, l.isActive() ? 0xFF1F6FEB : 0xFF4D1E1E);
                g.drawCenteredString(font,
                        Component.translatable(K + (l.isActive() ? "btn_off" : "btn_on")),
                        toggleX + 27, y + 15, 0xFFFFFFFF);
                g.fill(delX,     y + 10, delX     + 54, y + 30, 0xFF8B2C35);
                g.drawCenteredString(font, Component.translatable(K + "btn_delete"), delX + 27, y + 15, 0xFFFFFFFF);

                y += cardH + cardGap;
            }
        }

        if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 14, 0xFFCCCCCC);
    }

    /**
     * Text wider than maxW is cut to maxW - 8 px (never below 20) and gets "..." appended.
     */
    private void drawHelpLine(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFAEB8D4, false);
    }

    /**
     * Same cutting as drawHelpLine, drawn in the field-label colour.
     */
    private void drawFieldLabel(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFFFD166, false);
    }

    // ──────────────────────────────────────────────────────────────
    // Input
    // ──────────────────────────────────────────────────────────────
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // With no admin access, or with the form open, clicks go only to the regular widgets.
        if (!adminAllowed) return super.mouseClicked(mouseX, mouseY, button);
        if (editing != null) return super.mouseClicked(mouseX, mouseY, button);
        // Same layout arithmetic as the card loop in render; any change there must be mirrored
        // here.
        int y0 = 40, cardH = 44, cardGap = 6;
        int panelW = Math.min(width - 40, 640);
        int x = (width - panelW) / 2;
        int y = y0 - scrollY;
        for (GroupData.MyCreatorGroupLink l : new ArrayList<>(links)) {
            // cards scrolled above the list are not drawn and must not take clicks
            if (y + cardH < y0) { y += cardH + cardGap; continue; }
            int editX = x + panelW - 180;
            int toggleX = x + panelW - 120;
            int delX = x + panelW - 60;
            if (isInRect((int)mouseX, (int)mouseY, editX, y + 10, 54, 20)) {
                // Edits the cached entry itself; doSave reads its non-empty linkId and so sends an
                // update.
                editing = l; rebuild(); return true;
            }
            if (isInRect((int)mouseX, (int)mouseY, toggleX, y + 10, 54, 20)) {
                if (!requireAdminAction()) return true;
                // Sends the whole entry back with only isActive inverted; the list is reloaded on
                // success, and a failed call leaves the screen as it was.
                WixGroupsApiService.updateMyGroupLink(l.linkId(), l.label(), l.videoUrl(),
                        l.thumbnailUrl(), l.description(), !l.isActive(), (ok, err) -> {
                    if (ok) loadList();
                });
                return true;
            }
            if (isInRect((int)mouseX, (int)mouseY, delX, y + 10, 54, 20)) {
                if (!requireAdminAction()) return true;
                // The confirm callback returns to this screen whether or not the delete was
                // confirmed; a confirmed delete reloads the list only when the call succeeds.
                Minecraft.getInstance().setScreen(new ConfirmScreen(
                        confirmed -> {
                            if (confirmed) {
                                WixGroupsApiService.deleteMyGroupLink(l.linkId(), (ok, err) -> {
                                    if (ok) loadList();
                                });
                            }
                            Minecraft.getInstance().setScreen(this);
                        },
                        Component.translatable(K + "confirm_delete_title"),
                        Component.translatable(K + "confirm_delete_body", l.label())));
                return true;
            }
            y += cardH + cardGap;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (editing == null) {
            // Each wheel notch moves 24 px, and wheel up (positive deltaY) lowers the offset,
            // which is clamped at 0. For example, scrollY 10 with deltaY 1 gives max(0, -14) = 0.
            // In list mode the event is always consumed.
            scrollY = Math.max(0, scrollY - (int) Math.round(deltaY * 24));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    /**
     * Half-open rectangle: the left and top edges count as inside, the right and bottom edges do
     * not.
     */
    private static boolean isInRect(int mx, int my, int rx, int ry, int rw, int rh) {
        return mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
    }

    /**
     * Starts a check only if none is running and none has answered yet. The callback stores the
     * result and calls rebuild, so init then builds either the full layout or the locked one.
     */
    private void verifyAdminAccess() {
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        status = "Checking admin access...";
        WixGroupsApiService.checkAmIAdmin((ok, err) -> {
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = ok;
            status = ok ? "Admin access verified"
                    : "Admin access denied" + ((err == null || err.isBlank()) ? "" : ": " + err);
            rebuild();
        });
    }

    /**
     * Runs before each server action and returns true only once access has been granted. Otherwise
     * it asks verifyAdminAccess, which starts a check only if none has run yet, and puts the
     * reason in status.
     */
    private boolean requireAdminAction() {
        if (adminAllowed) return true;
        if (!adminCheckBusy) verifyAdminAccess();
        status = adminCheckBusy ? "Checking admin access..." : "Admin access required";
        return false;
    }

    @Override public boolean isPauseScreen() { return false; }
    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
}
