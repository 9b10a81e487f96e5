/*
 * Draws an admin screen for auditing accepted creators, with a scrollable creator list on the left
 * and, for the selected creator, one of five detail tabs on the right: videos, links, posts, a
 * warning form and rights controls. All data comes from asynchronous calls on the groups API
 * service, and each finished call writes the status line and rebuilds the widgets. Loading the
 * list selects a creator, which chains three detail requests. Widgets are recreated on every
 * scroll, tab switch and toggle so button positions follow the scroll offsets, and text typed into
 * the edit boxes is carried across rebuilds. A deletion needs a second click on the same item.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class AdminCreatorModerationScreen extends Screen {
    /**
     * Y coordinate where both the creator list and the detail rows start; the scroll windows and
     * row positions are measured from it.
     */
    private static final int TOP = 58;
    /**
     * Height of one creator row; the row background is filled CREATOR_H - 4 tall, which leaves a
     * gap between rows.
     */
    private static final int CREATOR_H = 42;
    /**
     * Height of one detail card slot; cards are drawn ROW_H - 6 tall inside it.
     */
    private static final int ROW_H = 70;

    private final Screen parent;
    /**
     * These lists are replaced whole by request callbacks and never edited in place; when a
     * request returns null rows they become an immutable empty list.
     */
    private List<WixGroupsApiService.AdminCreatorRow> creators = new ArrayList<>();
    private List<WixGroupsApiService.AdminCreatorVideoRow> videos = new ArrayList<>();
    private List<WixGroupsApiService.AdminCreatorLinkRow> links = new ArrayList<>();
    private List<WixGroupsApiService.AdminCreatorPostRow> posts = new ArrayList<>();
    /**
     * After each list reload this is re-pointed to the new row with the same memberId, so the
     * highlight and the panels show fresh server values.
     */
    private WixGroupsApiService.AdminCreatorRow selected;
    private DetailTab tab = DetailTab.VIDEOS;
    /**
     * Shown centred at the bottom; render picks its colour from the loading flag and the words in
     * the text.
     */
    private String status = "";
    private boolean loading;
    /**
     * Both scroll values are pixel offsets, not row indices, and are clamped in mouseScrolled.
     */
    private int creatorScroll;
    private int detailScroll;
    /**
     * Delete confirmation state kept by confirm: the armed item key and the time in milliseconds
     * until which a second click counts.
     */
    private long confirmUntil;
    private String pendingDeleteKey = "";

    /**
     * The boxes are recreated by each rebuild of the notice or rights tab; on other tabs these
     * fields keep the last box, which lets rebuildWidgets recover the typed text after a tab
     * switch.
     */
    private EditBox noticeTitleBox;
    private EditBox noticeBodyBox;
    private EditBox reasonBox;
    /**
     * Pending rights toggles; selectCreator seeds them from the creator row, and only setRights
     * sends them.
     */
    private boolean desiredTutorials = true;
    private boolean desiredLinks = true;
    private boolean desiredBadge = true;

    /**
     * The parent screen is stored so onClose can go back to it.
     */
    public AdminCreatorModerationScreen(Screen parent) {
        super(Component.translatable("iv.ui.admin_creator_moderation.creator_audit"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        rebuildWidgets();
        // init also runs on resize, so creators are fetched only while the list is still empty and
        // loaded data survives a resize.
        if (creators.isEmpty()) loadCreators();
    }

    @Override
    protected void rebuildWidgets() {
        // Typed text is read before clearWidgets, because the edit boxes built below are new
        // objects that start empty.
        String oldTitle = noticeTitleBox == null ? "" : noticeTitleBox.getValue();
        String oldBody = noticeBodyBox == null ? "" : noticeBodyBox.getValue();
        String oldReason = reasonBox == null ? "" : reasonBox.getValue();
        clearWidgets();
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.back"),
                b -> onClose()).bounds(8, 8, 76, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.reload"), b -> {
            loadCreators();
            // Reload fetches the list and the details of the current creator at the same time as
            // two separate requests.
            if (selected != null) loadSelectedDetails();
        }).bounds(width - 92, 8, 84, 20).build());

        int leftW = leftW();
        int tabX = leftW + 18;
        int tabY = 32;
        // Five tabs share the width right of the list, clamped to 72..96 each; for example width
        // 960 gives leftW 320, tabX 338, (960 - 338 - 16) / 5 - 4 = 117, clamped to 96.
        int tabW = Math.max(72, Math.min(96, ((width - tabX) - 16) / 5 - 4));
        addRenderableWidget(tabButton("Videos", DetailTab.VIDEOS, tabX, tabY, tabW));
        addRenderableWidget(tabButton("Links", DetailTab.LINKS, tabX + tabW + 4, tabY, tabW));
        addRenderableWidget(tabButton("Posts", DetailTab.POSTS, tabX + 2 * (tabW + 4), tabY, tabW));
        addRenderableWidget(tabButton("Warnung", DetailTab.NOTICE, tabX + 3 * (tabW + 4), tabY, tabW));
        addRenderableWidget(tabButton("Rechte", DetailTab.RIGHTS, tabX + 4 * (tabW + 4), tabY, tabW));

        // First row index and pixel offset into it: creatorScroll 100 gives first 2 and off 16, so
        // row 2 starts at y 42, partly above TOP.
        int first = Math.max(0, creatorScroll / CREATOR_H);
        int off = creatorScroll % CREATOR_H;
        for (int i = first; i < creators.size(); i++) {
            int y = TOP - off + (i - first) * CREATOR_H;
            // Stops once a row would start below the bottom margin, so only visible rows get
            // buttons.
            if (y > height - 34) break;
            WixGroupsApiService.AdminCreatorRow c = creators.get(i);
            String name = creatorName(c);
            // Each button captures its own row object, and clicking it selects that creator and
            // loads its details.
            Button btn = Button.builder(Component.literal(shorten(name, leftW - 36)), b -> selectCreator(c))
                    .bounds(10, y + 3, leftW - 20, 20).build();
            addRenderableWidget(btn);
        }

        // Without a selection only the back, reload, tab and creator buttons exist.
        if (selected == null) return;
        if (tab == DetailTab.VIDEOS) buildVideoButtons();
        else if (tab == DetailTab.LINKS) buildLinkButtons();
        else if (tab == DetailTab.POSTS) buildPostButtons();
        else if (tab == DetailTab.NOTICE) buildNoticeControls(oldTitle, oldBody);
        else if (tab == DetailTab.RIGHTS) buildRightsControls(oldReason);
    }

    private Button tabButton(String label, DetailTab target, int x, int y, int w) {
        // The active tab gets a "> " prefix; clicking it again does nothing, and switching resets
        // detailScroll because the new tab has a different number of rows.
        return Button.builder(Component.literal((tab == target ? "> " : "") + label), b -> {
            if (tab == target) return;
            tab = target;
            detailScroll = 0;
            rebuildWidgets();
        }).bounds(x, y, w, 20).build();
    }

    private void buildVideoButtons() {
        int rightX = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        for (int i = first; i < videos.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorVideoRow row = videos.get(i);
            // Open and Delete sit at the right end of each card, at w - 164 and w - 84; the card
            // text is cut to w - 190 so it stays clear of them.
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.open"),
                    b -> openUrl(row.videoUrl())).bounds(rightX + w - 164, y + 8, 72, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.delete"),
                    b -> deleteVideo(row)).bounds(rightX + w - 84, y + 8, 76, 20).build());
        }
    }

    private void buildLinkButtons() {
        int rightX = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        for (int i = first; i < links.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorLinkRow row = links.get(i);
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.open"),
                    b -> openUrl(row.videoUrl())).bounds(rightX + w - 164, y + 8, 72, 20).build());
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.delete"),
                    b -> deleteLink(row)).bounds(rightX + w - 84, y + 8, 76, 20).build());
        }
    }

    private void buildPostButtons() {
        int rightX = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        for (int i = first; i < posts.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorPostRow row = posts.get(i);
            // Posts have only a Delete button, so drawPostRows lets their text use the wider w -
            // 110.
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.delete"),
                    b -> deletePost(row)).bounds(rightX + w - 84, y + 8, 76, 20).build());
        }
    }

    private void buildNoticeControls(String oldTitle, String oldBody) {
        int x = rightX() + 10;
        int w = detailW() - 20;
        // The fixed y values 104 and 136 place the boxes under the labels drawNoticePanel draws at
        // TOP + 34 and TOP + 66.
        noticeTitleBox = new EditBox(font, x, 104, Math.min(360, w), 18, Component.translatable("iv.ui.admin_creator_moderation.title"));
        noticeTitleBox.setMaxLength(120);
        // A blank title is refilled with a fixed default text on each rebuild, while the body
        // keeps exactly what was typed.
        noticeTitleBox.setValue(oldTitle.isBlank() ? "Hinweis vom ExampleCraft-Team" : oldTitle);
        addRenderableWidget(noticeTitleBox);
        noticeBodyBox = new EditBox(font, x, 136, Math.min(540, w), 18, Component.translatable("iv.ui.admin_creator_moderation.message"));
        noticeBodyBox.setMaxLength(800);
        noticeBodyBox.setValue(oldBody);
        addRenderableWidget(noticeBodyBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.send_warning"),
                b -> sendNotice()).bounds(x, 164, 130, 20).build());
    }

    private void buildRightsControls(String oldReason) {
        int x = rightX() + 10;
        int y = 100;
        // The reason box sits under the label drawn at TOP + 28; its text is sent both as reason
        // and, when not blank, as message.
        reasonBox = new EditBox(font, x, y, Math.min(520, detailW() - 20), 18, Component.translatable("iv.ui.admin_creator_moderation.reason"));
        reasonBox.setMaxLength(500);
        reasonBox.setValue(oldReason);
        addRenderableWidget(reasonBox);
        // Toggle buttons only flip a local flag and rebuild so the [x] mark updates; nothing is
        // sent until one of the buttons below is clicked.
        addRenderableWidget(Button.builder(Component.literal((desiredTutorials ? "[x] " : "[ ] ") + "Tutorials"), b -> {
            desiredTutorials = !desiredTutorials;
            rebuildWidgets();
        }).bounds(x, y + 30, 116, 20).build());
        addRenderableWidget(Button.builder(Component.literal((desiredLinks ? "[x] " : "[ ] ") + "Group Links"), b -> {
            desiredLinks = !desiredLinks;
            rebuildWidgets();
        }).bounds(x + 124, y + 30, 124, 20).build());
        addRenderableWidget(Button.builder(Component.literal((desiredBadge ? "[x] " : "[ ] ") + "Badge"), b -> {
            desiredBadge = !desiredBadge;
            rebuildWidgets();
        }).bounds(x + 256, y + 30, 96, 20).build());
        // All five buttons send the same three flags and differ only in mode and day count; days
        // is non-zero only for the two temporary pauses.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.apply"),
                b -> setRights("none", 0)).bounds(x, y + 64, 80, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.pause_7d"),
                b -> setRights("temporary", 7)).bounds(x + 88, y + 64, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.pause_30d"),
                b -> setRights("temporary", 30)).bounds(x + 186, y + 64, 96, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.forever"),
                b -> setRights("permanent", 0)).bounds(x + 290, y + 64, 86, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_creator_moderation.restore"),
                b -> setRights("restore", 0)).bounds(x + 384, y + 64, 86, 20).build());
    }

    private void loadCreators() {
        loading = true;
        status = "Loading creators...";
        WixGroupsApiService.adminListCreators((rows, err) -> {
            loading = false;
            // A null row list becomes an empty list even if err is set, so a failed load empties
            // the list.
            creators = rows == null ? Collections.emptyList() : new ArrayList<>(rows);
            status = err == null ? "Creators loaded: " + creators.size() : "Creator error: " + err;
            // Keeps the selection across reloads by memberId; if no row matches, the old row
            // object stays selected.
            if (selected != null) {
                for (WixGroupsApiService.AdminCreatorRow c : creators) {
                    if (Objects.equals(c.memberId(), selected.memberId())) selected = c;
                }
            }
            // With no selection yet the first creator is picked, and its detail load does the
            // rebuild; otherwise the rebuild happens here.
            if (selected == null && !creators.isEmpty()) selectCreator(creators.get(0));
            else rebuildWidgets();
        });
    }

    private void selectCreator(WixGroupsApiService.AdminCreatorRow c) {
        selected = c;
        // Selecting resets the detail scroll and reseeds the toggles from server state, which
        // drops any toggles that were not applied.
        detailScroll = 0;
        desiredTutorials = c.tutorialsEnabled();
        desiredLinks = c.groupLinksEnabled();
        desiredBadge = c.badgeEnabled();
        loadSelectedDetails();
    }

    /**
     * Runs three requests one after another, videos then links then posts; loading stays true
     * until the posts callback, and only that callback rebuilds the widgets. Its status replaces
     * any earlier video or link error text.
     */
    private void loadSelectedDetails() {
        if (selected == null) return;
        loading = true;
        status = "Loading creator details...";
        // The member id is captured once, so every request in the chain uses the creator selected
        // when the load began.
        String id = selected.memberId();
        WixGroupsApiService.adminListCreatorVideos(id, "all", (rows, err) -> {
            videos = rows == null ? Collections.emptyList() : new ArrayList<>(rows);
            if (err != null) status = "Video error: " + err;
            WixGroupsApiService.adminListCreatorLinks(id, (lRows, lErr) -> {
                links = lRows == null ? Collections.emptyList() : new ArrayList<>(lRows);
                if (lErr != null) status = "Link error: " + lErr;
                WixGroupsApiService.adminListCreatorPosts(id, (pRows, pErr) -> {
                    loading = false;
                    posts = pRows == null ? Collections.emptyList() : new ArrayList<>(pRows);
                    status = pErr == null ? "Details loaded for " + creatorName(selected) : "Post error: " + pErr;
                    rebuildWidgets();
                });
            });
        });
    }

    private void deleteVideo(WixGroupsApiService.AdminCreatorVideoRow row) {
        // The key joins item type and id, so a first click on one row does not confirm a delete of
        // another row.
        String key = "video:" + row.id();
        if (!confirm(key, "Click Delete again to remove video.")) return;
        status = "Deleting creator video...";
        // The row id is used, or the tutorialId when the id is blank; the boolean is passed
        // through as is.
        WixGroupsApiService.adminDeleteCreatorVideo(row.id().isBlank() ? row.tutorialId() : row.id(), false, (ok, err) -> {
            status = ok ? "Video removed." : "Video delete failed: " + err;
            // Only the detail lists are reloaded after a delete, not the creator list with its
            // counts.
            loadSelectedDetails();
        });
    }

    private void deleteLink(WixGroupsApiService.AdminCreatorLinkRow row) {
        String key = "link:" + row.id();
        if (!confirm(key, "Click Delete again to remove group link.")) return;
        status = "Deleting creator group link...";
        WixGroupsApiService.adminDeleteCreatorLink(row.id().isBlank() ? row.linkId() : row.id(), false, (ok, err) -> {
            status = ok ? "Group link removed." : "Link delete failed: " + err;
            loadSelectedDetails();
        });
    }

    private void deletePost(WixGroupsApiService.AdminCreatorPostRow row) {
        // Post keys include the group id because the delete call addresses a post by group slug,
        // group id and post id.
        String key = "post:" + row.groupId() + ":" + row.id();
        if (!confirm(key, "Click Delete again to remove group post.")) return;
        status = "Deleting group post...";
        WixGroupsApiService.adminDeleteGroupMessage(row.groupSlug(), row.groupId(), row.id(), (ok, err) -> {
            status = ok ? "Post removed." : "Post delete failed: " + err;
            loadSelectedDetails();
        });
    }

    // A delete only goes through when the same key is clicked twice within 5 seconds.
    private boolean confirm(String key, String msg) {
        // Example: a click at t = 1000 ms arms the key until 6000; a second click at 5500 returns
        // true and disarms it, a click at 6200 arms it again, and a click on another item re-arms
        // with that item's key.
        long now = System.currentTimeMillis();
        if (key.equals(pendingDeleteKey) && now <= confirmUntil) {
            pendingDeleteKey = "";
            confirmUntil = 0;
            return true;
        }
        pendingDeleteKey = key;
        confirmUntil = now + 5000;
        status = msg;
        return false;
    }

    private void sendNotice() {
        if (selected == null) return;
        String title = noticeTitleBox == null ? "" : noticeTitleBox.getValue();
        String body = noticeBodyBox == null ? "" : noticeBodyBox.getValue();
        // Only a blank body is refused here; the title may be anything, including blank.
        if (body.isBlank()) {
            status = "Write a warning message first.";
            return;
        }
        status = "Sending creator warning...";
        WixGroupsApiService.adminMessageCreator(selected.memberId(), title, body, "WARN", (ok, err) -> {
            status = ok ? "Warning sent. Creator will see it on next fetch/login." : "Warning failed: " + err;
            // The creator list is reloaded instead of the details, because the last notice and its
            // acknowledgement are fields of the creator row.
            loadCreators();
        });
    }

    private void setRights(String mode, int days) {
        if (selected == null) return;
        String reason = reasonBox == null ? "" : reasonBox.getValue();
        // With a blank reason a fixed default text is sent as the message, while the reason itself
        // is still sent blank.
        String message = reason.isBlank() ? "Deine Creator-Rechte wurden vom ExampleCraft-Team aktualisiert." : reason;
        status = "Updating creator rights...";
        WixGroupsApiService.adminSetCreatorRights(selected.memberId(), desiredTutorials, desiredLinks, desiredBadge, mode, days, reason, message, (ok, err) -> {
            status = ok ? "Creator rights updated." : "Rights update failed: " + err;
            // Reloading creators refreshes the flags and pause fields shown in the rights panel
            // and the paused tag in the list.
            loadCreators();
        });
    }

    private void openUrl(String url) {
        // Blank URLs are ignored, and an invalid URI or a failure to open the browser is swallowed
        // without a status update.
        if (url == null || url.isBlank()) return;
        try {
            OptionalMcefBrowser.openExternalAndMinimize(URI.create(url));
        } catch (Exception ignored) {
        }
    }

    /**
     * Left empty because render fills the whole screen itself before drawing the panels.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        int leftW = leftW();
        int rightX = rightX();
        g.fill(0, 0, width, height, 0xEE07111D);
        g.fill(8, 50, leftW - 2, height - 26, 0xB50D1726);
        g.fill(rightX - 8, 50, width - 8, height - 26, 0xB50D1726);
        g.drawCenteredString(font, Component.translatable("iv.draw.admin_creator_moderation.creator_audit"), width / 2, 12, 0xFFFFD166);
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.accepted_creators"), 14, 36, 0xFF8FD7FF, false);
        if (selected != null) g.drawString(font, shorten(creatorName(selected), width - rightX - 20), rightX, 14, 0xFFFFFFFF, false);
        drawCreatorRows(g);
        drawDetailRows(g);
        // Loading takes priority for the colour; otherwise a status containing "error" or
        // "failed", in any letter case, gets a separate colour from all other messages.
        int col = loading ? 0xFFFFCC66
                : status.toLowerCase().contains("error") || status.toLowerCase().contains("failed") ? 0xFFFF7777 : 0xFF9EE493;
        if (!status.isBlank()) g.drawCenteredString(font, shorten(status, width - 18), width / 2, height - 18, col);
        // Called last so the widgets are drawn over the panels and cards.
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void drawCreatorRows(GuiGraphics g) {
        int leftW = leftW();
        int first = Math.max(0, creatorScroll / CREATOR_H);
        int off = creatorScroll % CREATOR_H;
        // With an empty list the text depends on whether a load is still running.
        if (creators.isEmpty()) {
            g.drawString(font, loading ? "Loading..." : "No accepted creators found.", 16, TOP + 4, 0xFF8A94B0, false);
            return;
        }
        for (int i = first; i < creators.size(); i++) {
            int y = TOP - off + (i - first) * CREATOR_H;
            if (y > height - 34) break;
            if (y + CREATOR_H < TOP) continue;
            WixGroupsApiService.AdminCreatorRow c = creators.get(i);
            // Selection is compared by reference, which works across reloads because loadCreators
            // re-points selected to the new row object.
            int bg = c == selected ? 0xDD14345A : 0xAA0F172A;
            g.fill(12, y, leftW - 12, y + CREATOR_H - 4, bg);
            g.drawString(font, shorten(creatorName(c), leftW - 34), 18, y + 6, 0xFFFFFFFF, false);
            String counts = "Videos " + c.videoCount() + " | Links " + c.linkCount() + " | Posts " + c.postCount();
            g.drawString(font, shorten(counts, leftW - 34), 18, y + 22, 0xFF9DB8D8, false);
            // A non-blank revokedAt marks the creator as paused in the list.
            if (!c.revokedAt().isBlank()) g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.paused"), leftW - 58, y + 22, 0xFFFF7777, false);
        }
    }

    private void drawDetailRows(GuiGraphics g) {
        if (selected == null) {
            g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.select_a_creator"), rightX(), TOP, 0xFF8A94B0, false);
            return;
        }
        // The notice and rights panels draw only labels and read-only state; their inputs are the
        // widgets built in rebuildWidgets.
        if (tab == DetailTab.NOTICE) {
            drawNoticePanel(g);
            return;
        }
        if (tab == DetailTab.RIGHTS) {
            drawRightsPanel(g);
            return;
        }
        if (tab == DetailTab.VIDEOS) drawVideoRows(g);
        else if (tab == DetailTab.LINKS) drawLinkRows(g);
        else drawPostRows(g);
    }

    private void drawVideoRows(GuiGraphics g) {
        int x = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        if (videos.isEmpty()) {
            g.drawString(font, loading ? "Loading videos..." : "No creator videos.", x, TOP, 0xFF8A94B0, false);
            return;
        }
        for (int i = first; i < videos.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorVideoRow r = videos.get(i);
            // The accent colour depends only on whether the status equals "approved".
            card(g, x, y, w, ROW_H - 6, r.status().equals("approved") ? 0xFF4CC9F0 : 0xFFFFB703);
            g.drawString(font, shorten(r.title(), w - 190), x + 10, y + 8, 0xFFFFFFFF, false);
            g.drawString(font, shorten(r.videoUrl(), w - 190), x + 10, y + 22, 0xFF9DB8D8, false);
            drawWrapped(g, r.description(), x + 10, y + 38, w - 190, 2, 0xFFDDE7F7);
        }
    }

    private void drawLinkRows(GuiGraphics g) {
        int x = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        if (links.isEmpty()) {
            g.drawString(font, loading ? "Loading links..." : "No group links.", x, TOP, 0xFF8A94B0, false);
            return;
        }
        for (int i = first; i < links.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorLinkRow r = links.get(i);
            card(g, x, y, w, ROW_H - 6, r.active() ? 0xFF80ED99 : 0xFF7A869A);
            g.drawString(font, shorten(r.label(), w - 190), x + 10, y + 8, 0xFFFFFFFF, false);
            // Lists at most two groups, using the slug when the name is blank; further groups are
            // not shown.
            String posted = r.postedIn().isEmpty() ? "Not posted in a kept group feed."
                    : "Posted in: " + r.postedIn().stream().limit(2).map(p -> p.groupName().isBlank() ? p.groupSlug() : p.groupName()).reduce((a, b) -> a + ", " + b).orElse("");
            g.drawString(font, shorten(posted, w - 190), x + 10, y + 22, 0xFF9DB8D8, false);
            // When a link has no description, its URL is wrapped in its place.
            drawWrapped(g, r.description().isBlank() ? r.videoUrl() : r.description(), x + 10, y + 38, w - 190, 2, 0xFFDDE7F7);
        }
    }

    private void drawPostRows(GuiGraphics g) {
        int x = rightX();
        int w = detailW();
        int first = Math.max(0, detailScroll / ROW_H);
        int off = detailScroll % ROW_H;
        if (posts.isEmpty()) {
            g.drawString(font, loading ? "Loading posts..." : "No kept group posts from this creator.", x, TOP, 0xFF8A94B0, false);
            return;
        }
        for (int i = first; i < posts.size(); i++) {
            int y = TOP - off + (i - first) * ROW_H;
            if (y > height - 34) break;
            if (y + ROW_H < TOP) continue;
            WixGroupsApiService.AdminCreatorPostRow r = posts.get(i);
            card(g, x, y, w, ROW_H - 6, 0xFFB388FF);
            String group = (r.groupName().isBlank() ? r.groupSlug() : r.groupName()) + " | " + r.time();
            g.drawString(font, shorten(group, w - 100), x + 10, y + 8, 0xFFFFFFFF, false);
            String text = r.content();
            // Fallback order is content, then image URL, then YouTube link id; each later check
            // applies only while the text is still blank.
            if (text.isBlank() && !r.imageUrl().isBlank()) text = "[image post] " + r.imageUrl();
            if (text.isBlank() && !r.ytLinkId().isBlank()) text = "[youtube link] " + r.ytLinkId();
            drawWrapped(g, text, x + 10, y + 26, w - 110, 3, 0xFFDDE7F7);
        }
    }

    private void drawNoticePanel(GuiGraphics g) {
        int x = rightX() + 10;
        int y = TOP;
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.send_creator_warning_admin_note"), x, y, 0xFFFFD166, false);
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.title"), x, y + 34, 0xFF8FD7FF, false);
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.message_shown_on_next_creator_notice_fetch_login"), x, y + 66, 0xFF8FD7FF, false);
        // The last notice is shown only when it has a title, together with its acknowledgement
        // time, if any.
        if (!selected.noticeTitle().isBlank()) {
            g.drawString(font, "Last notice: " + shorten(selected.noticeTitle(), detailW() - 20), x, y + 142, 0xFFFFFFFF, false);
            drawWrapped(g, selected.noticeBody(), x, y + 156, detailW() - 20, 4, 0xFFDDE7F7);
            String ack = selected.noticeAckAt().isBlank() ? "not acknowledged yet" : "ack: " + selected.noticeAckAt();
            g.drawString(font, shorten(ack, detailW() - 20), x, y + 202, 0xFF9DB8D8, false);
        }
    }

    private void drawRightsPanel(GuiGraphics g) {
        int x = rightX() + 10;
        int y = TOP;
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.creator_rights"), x, y, 0xFFFFD166, false);
        g.drawString(font, Component.translatable("iv.draw.admin_creator_moderation.reason_message"), x, y + 28, 0xFF8FD7FF, false);
        // Shows the flags stored on the server, not the pending toggles, so the two can be
        // compared before applying.
        String state = "Current: tutorials=" + selected.tutorialsEnabled()
                + " links=" + selected.groupLinksEnabled()
                + " badge=" + selected.badgeEnabled();
        g.drawString(font, shorten(state, detailW() - 20), x, y + 128, 0xFFFFFFFF, false);
        if (!selected.revokedAt().isBlank()) {
            // A permanent pause prints "permanent"; otherwise it prints the revokedUntil value as
            // given.
            String revoked = selected.revokedPermanent() ? "permanent" : "until " + selected.revokedUntil();
            g.drawString(font, shorten("Paused: " + revoked + " | " + selected.revokedReason(), detailW() - 20), x, y + 144, 0xFFFF7777, false);
        }
    }

    private void card(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.fill(x, y, x + w, y + h, 0xCC0F172A);
        g.fill(x, y, x + 3, y + h, accent);
    }

    /**
     * Greedy wrap by pixel width: each line takes as much of the rest as fits, leading spaces are
     * trimmed, and text left after the last line is dropped. Cuts can fall mid-word.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int w, int lines, int color) {
        String rest = RenderSanitizer.clean(text == null ? "" : text);
        for (int i = 0; i < lines && !rest.isBlank(); i++) {
            String line = font.plainSubstrByWidth(rest, w);
            g.drawString(font, line, x, y + i * 10, color, false);
            rest = rest.substring(Math.min(line.length(), rest.length())).trim();
        }
    }

    /**
     * Display name falls back from channel name to member name to member id, and is empty for a
     * null row.
     */
    private String creatorName(WixGroupsApiService.AdminCreatorRow c) {
        if (c == null) return "";
        if (!c.channelName().isBlank()) return c.channelName();
        if (!c.memberName().isBlank()) return c.memberName();
        return c.memberId();
    }

    /**
     * The left column is a third of the width clamped to 220..330: width 600 gives 220, width 1200
     * gives 330.
     */
    private int leftW() {
        return Math.max(220, Math.min(330, width / 3));
    }

    private int rightX() {
        return leftW() + 18;
    }

    private int detailW() {
        // Never below 160, even when the screen is too narrow for that much space.
        return Math.max(160, width - rightX() - 12);
    }

    /**
     * Text is cleaned before measuring; widths of 20 or less give "", and longer text is cut to px
     * minus the "..." width, at least 10 pixels, before the ellipsis is appended.
     */
    private String shorten(String s, int px) {
        String clean = RenderSanitizer.clean(s == null ? "" : s);
        if (px <= 20) return "";
        if (font.width(clean) <= px) return clean;
        return font.plainSubstrByWidth(clean, Math.max(10, px - font.width("..."))) + "...";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // The wheel scrolls the side under the cursor, 22 px per notch for creators and 30 px for
        // details; max lets the last row reach the bottom, e.g. 10 creators at height 400: 420 -
        // 306 = 114.
        if (mouseX < leftW()) {
            int max = Math.max(0, creators.size() * CREATOR_H - (height - TOP - 36));
            creatorScroll = Mth.clamp(creatorScroll - (int) (deltaY * 22), 0, max);
        } else {
            int rows = tab == DetailTab.VIDEOS ? videos.size() : tab == DetailTab.LINKS ? links.size() : posts.size();
            int max = Math.max(0, rows * ROW_H - (height - TOP - 36));
            detailScroll = Mth.clamp(detailScroll - (int) (deltaY * 30), 0, max);
        }
        // Widgets are rebuilt so the row buttons move with the new scroll offset.
        rebuildWidgets();
        return true;
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one.
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * Tab order on screen is set by the tabButton calls in rebuildWidgets, not by the order of
     * these constants.
     */
    private enum DetailTab {
        VIDEOS,
        LINKS,
        POSTS,
        NOTICE,
        RIGHTS
    }
}
