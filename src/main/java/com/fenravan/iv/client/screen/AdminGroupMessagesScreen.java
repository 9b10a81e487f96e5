/*
 * Admin screen listing group feeds on the left and the selected group's messages on the right. It
 * can delete single messages or clear a group down to its newest N. Buttons exist only for visible
 * group and message rows, so rebuildAdminWidgets clears every widget and recreates them whenever
 * the lists, the selection or a scroll offset changes. render draws the message cards separately
 * using the same offset math. Service callbacks update the shared groups, messages, selection and
 * status fields, then rebuild. A delete or cleanup reloads both lists, and a message reply is
 * ignored if its group is no longer the selected one.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

public class AdminGroupMessagesScreen extends Screen {
    private final Screen parent;
    private List<WixGroupsApiService.AdminGroupFeedRow> groups = new ArrayList<>();
    private List<WixGroupsApiService.AdminGroupMessageRow> messages = new ArrayList<>();
    /**
     * The current group. Message replies are matched to it by object identity.
     */
    private WixGroupsApiService.AdminGroupFeedRow selected;

    private EditBox keepLastBox;
    private String status = "";
    /**
     * Turns the status line red when true, unless loading, which takes precedence.
     */
    private boolean statusProblem;
    private boolean loading;
    /**
     * Pixel offset into the group list. It is split into a first index and a sub-row offset by
     * ROW_H.
     */
    private int groupScroll;
    /**
     * Pixel offset into the message list, split the same way by MSG_H.
     */
    private int messageScroll;
    /**
     * Time in milliseconds until which a second cleanup click counts as confirmation. Zero means
     * not armed.
     */
    private long cleanupConfirmUntil;

    /**
     * y of the first group row and the first message card, and the top edge used for culling.
     */
    private static final int TOP = 54;
    private static final int ROW_H = 24;
    /**
     * Pitch of one message card: a 68 px card plus a 6 px gap.
     */
    private static final int MSG_H = 74;

    /**
     * Resolves a translation key with arguments to a plain string for status text.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }

    public AdminGroupMessagesScreen(Screen parent) {
        super(Component.translatable("iv.ui.admin_group_messages.group_messages"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // Widgets are built before the first load so Back and Refresh work while groups are still
        // loading.
        rebuildAdminWidgets();
        loadGroups();
    }

    private void rebuildAdminWidgets() {
        // clearWidgets discards the keep box, so its text is saved first. On the first build it
        // starts at "0".
        String keepValue = keepLastBox != null ? keepLastBox.getValue() : "0";
        clearWidgets();
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_group_messages.back"), b -> onClose())
                .bounds(8, 8, 82, 20)
                .build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_group_messages.refresh"), b -> {
            loadGroups();
            if (selected != null) {
                loadMessages(selected);
            }
        })
                .bounds(width - 96, 8, 88, 20)
                .build());

        // The left column is width/4 clamped to 210..310. For example, width 1000 gives 250 and
        // the right column starts at 268.
        int leftW = Math.max(210, Math.min(310, width / 4));
        int rightX = leftW + 18;
        int top = TOP;
        keepLastBox = new EditBox(font, rightX, 32, 54, 18, Component.translatable("iv.ui.admin_group_messages.keep"));
        // Three characters are enough for the 0..120 range that parseKeepLast accepts.
        keepLastBox.setMaxLength(3);
        keepLastBox.setValue(keepValue);
        addRenderableWidget(keepLastBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_group_messages.cleanup_keep"), b -> {
            cleanupSelected();
        })
                .bounds(rightX + 60, 31, 112, 20)
                .build());

        // groupScroll 60 gives first index 2 and offset 12, so that row's button sits at y 42.
        int groupFirst = Math.max(0, groupScroll / ROW_H);
        int groupOffset = groupScroll % ROW_H;
        int groupMaxY = height - 34;
        for (int i = groupFirst; i < groups.size(); i++) {
            int y = top - groupOffset + (i - groupFirst) * ROW_H;
            if (y > groupMaxY) {
                break;
            }
            WixGroupsApiService.AdminGroupFeedRow row = groups.get(i);
            String label = shorten(row.name() + "  (" + row.postCount() + ")", leftW - 32);
            Button btn = Button.builder(Component.literal(label), b -> {
                // Picking a group resets message scroll and disarms any pending cleanup
                // confirmation.
                selected = row;
                messageScroll = 0;
                cleanupConfirmUntil = 0L;
                // The previous group's rows and their delete buttons go until this group's reply.
                messages = Collections.emptyList();
                rebuildAdminWidgets();
                loadMessages(row);
            })
                    .bounds(10, y, leftW - 20, 20)
                    .build();
            addRenderableWidget(btn);
        }

        // Same split as for groups. Cards whose bottom is above TOP are skipped below.
        int msgFirst = Math.max(0, messageScroll / MSG_H);
        int msgOffset = messageScroll % MSG_H;
        int msgMaxY = height - 34;
        int deleteX = width - 86;
        for (int i = msgFirst; i < messages.size(); i++) {
            int y = top - msgOffset + (i - msgFirst) * MSG_H;
            if (y > msgMaxY) {
                break;
            }
            if (y + MSG_H < top) {
                continue;
            }
            WixGroupsApiService.AdminGroupMessageRow row = messages.get(i);
            // Each delete button sits 8 px into its card at width-86, beside the text column drawn
            // by drawMessageRows.
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_group_messages.delete"), b -> deleteMessage(row))
                    .bounds(deleteX, y + 8, 76, 20)
                    .build());
        }
    }

    private void loadGroups() {
        loading = true;
        statusProblem = false;
        status = tr("iv.ui.admin_group_messages.status.loading_groups");
        WixGroupsApiService.adminListGroupFeeds((rows, err) -> {
            loading = false;
            // A null list becomes empty and the group list is replaced whether or not an error
            // came back.
            groups = rows != null ? new ArrayList<>(rows) : Collections.emptyList();
            if (err != null) {
                statusProblem = true;
                status = tr("iv.ui.admin_group_messages.status.groups_error", err);
            } else {
                statusProblem = false;
                status = tr("iv.ui.admin_group_messages.status.groups_loaded", groups.size());
                // After the first successful load with no selection, the first group is selected
                // and its messages fetched.
                if (selected == null && !groups.isEmpty()) {
                    selected = groups.get(0);
                    loadMessages(selected);
                }
            }
            // Rebuilt so a button exists for each visible group in the new list.
            rebuildAdminWidgets();
        });
    }

    private void loadMessages(WixGroupsApiService.AdminGroupFeedRow group) {
        if (group == null) {
            return;
        }
        loading = true;
        statusProblem = false;
        status = tr("iv.ui.admin_group_messages.status.loading_messages");
        WixGroupsApiService.adminListGroupMessages(group.slug(), group.id(), 120, (groupName, rows, err) -> {
            // Drops replies for a group that is no longer selected, so a slow reply cannot show
            // the wrong group's messages.
            if (selected != group) {
                return;
            }
            loading = false;
            messages = rows != null ? new ArrayList<>(rows) : Collections.emptyList();
            statusProblem = err != null;
            status = err != null
                    ? tr("iv.ui.admin_group_messages.status.messages_error", err)
                    : tr("iv.ui.admin_group_messages.status.messages_loaded", messages.size(), (groupName == null || groupName.isBlank()) ? group.name() : groupName);
            rebuildAdminWidgets();
        });
    }

    private void deleteMessage(WixGroupsApiService.AdminGroupMessageRow row) {
        if (selected == null || row == null) {
            return;
        }
        statusProblem = false;
        status = tr("iv.ui.admin_group_messages.status.deleting");
        // The callback's second value is passed to the status message in both outcomes.
        WixGroupsApiService.adminDeleteGroupMessage(selected.slug(), selected.id(), row.id(), (ok, err) -> {
            statusProblem = !ok;
            status = ok
                    ? tr("iv.ui.admin_group_messages.status.deleted", err)
                    : tr("iv.ui.admin_group_messages.status.delete_failed", err);
            // Both lists are reloaded so the post count and the message rows reflect the deletion.
            loadGroups();
            loadMessages(selected);
        });
    }

    private void cleanupSelected() {
        if (selected == null) {
            statusProblem = true;
            status = tr("iv.ui.admin_group_messages.status.select_group");
            return;
        }
        int keepLast = parseKeepLast();
        long now = System.currentTimeMillis();
        // First click arms a 5 second confirmation window; a second click inside it runs the cleanup.
        if (now > cleanupConfirmUntil) {
            // Five-second window. A click after it expires only re-arms it.
            cleanupConfirmUntil = now + 5000L;
            statusProblem = false;
            status = tr("iv.ui.admin_group_messages.status.cleanup_confirm", keepLast);
            rebuildAdminWidgets();
            return;
        }

        statusProblem = false;
        status = tr("iv.ui.admin_group_messages.status.cleaning");
        WixGroupsApiService.adminCleanupGroupMessages(selected.slug(), selected.id(), keepLast, (ok, err) -> {
            // Disarmed once the server replies, so the next cleanup again needs two clicks.
            cleanupConfirmUntil = 0L;
            statusProblem = !ok;
            status = ok
                    ? tr("iv.ui.admin_group_messages.status.cleanup_done", err)
                    : tr("iv.ui.admin_group_messages.status.cleanup_failed", err);
            loadGroups();
            loadMessages(selected);
        });
    }

    private int parseKeepLast() {
        try {
            // Clamped to 0..120, so "250" becomes 120 and "-5" becomes 0. Empty or non-numeric
            // text throws and becomes 0.
            return Math.max(0, Math.min(120, Integer.parseInt(keepLastBox == null ? "0" : keepLastBox.getValue().trim())));
        } catch (Exception ignored) {
            return 0;
        }
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        renderBackground(g, mouseX, mouseY, partialTick);
        int leftW = Math.max(210, Math.min(310, width / 4));
        int rightX = leftW + 18;
        // A translucent full-screen fill, then a darker panel behind each column.
        g.fill(0, 0, width, height, 0xE809101B);
        g.fill(8, 46, leftW - 2, height - 26, 0xAA111827);
        g.fill(rightX - 8, 46, width - 8, height - 26, 0xAA111827);
        g.drawCenteredString(font, Component.translatable("iv.draw.admin_group_messages.admin_group_messages"), width / 2, 12, 0xFFFFD166);
        g.drawString(font, Component.translatable("iv.draw.admin_group_messages.groups"), 12, 36, 0xFF8FD7FF, false);
        g.drawString(font, Component.translatable("iv.draw.admin_group_messages.keep_newest"), rightX, 20, 0xFF8FD7FF, false);
        String selectedName = selected == null ? tr("iv.ui.admin_group_messages.selected_none") : selected.name() + " / " + selected.slug();
        g.drawString(font, RenderSanitizer.clean(shorten(selectedName, width - rightX - 170)), rightX + 190, 36, 0xFFFFFFFF, false);

        // The text width leaves 104 px on the right for the delete buttons placed at width-86.
        drawMessageRows(g, rightX, width - rightX - 104);

        // Amber while loading, red after a problem, green otherwise.
        int col = loading ? 0xFFFFCC66 : (statusProblem ? 0xFFFF7777 : 0xFF9EE493);
        if (!status.isBlank()) {
            g.drawCenteredString(font, RenderSanitizer.clean(shorten(status, width - 20)), width / 2, height - 18, col);
        }
        // Widgets are drawn last, on top of the panels and cards.
        super.render(g, mouseX, mouseY, partialTick);
    }

    private void drawMessageRows(GuiGraphics g, int x, int w) {
        // Same first-index and offset math as rebuildAdminWidgets, so each card lines up with its
        // delete button.
        int first = Math.max(0, messageScroll / MSG_H);
        int offset = messageScroll % MSG_H;
        int maxY = height - 34;
        if (messages.isEmpty()) {
            g.drawString(font, loading ? tr("iv.ui.admin_group_messages.empty.loading") : tr("iv.ui.admin_group_messages.empty.no_messages"), x, TOP, 0xFF8A94B0, false);
            return;
        }
        for (int i = first; i < messages.size(); i++) {
            int y = TOP - offset + (i - first) * MSG_H;
            if (y > maxY) {
                break;
            }
            if (y + MSG_H < TOP) {
                continue;
            }
            WixGroupsApiService.AdminGroupMessageRow row = messages.get(i);
            // Anonymous posts get a grey accent bar. The author is still named, using the
            // admin-visible label.
            int accent = row.anonymous() ? 0xFF7A869A : 0xFF4CC9F0;
            g.fill(x, y, x + w, y + MSG_H - 6, 0xCC0F172A);
            g.fill(x, y, x + 3, y + MSG_H - 6, accent);
            String by = row.anonymous()
                    ? tr("iv.ui.admin_group_messages.author.anonymous_admin_visible", row.author())
                    : tr("iv.ui.admin_group_messages.author", row.author());
            g.drawString(font, RenderSanitizer.clean(shorten(by, w - 14)), x + 10, y + 8, 0xFFFFFFFF, false);
            g.drawString(font, RenderSanitizer.clean(shorten(row.time(), w - 14)), x + 10, y + 20, 0xFF8A94B0, false);
            String text = RenderSanitizer.clean(row.content());
            // A post with no text but an image or video link gets a placeholder label. The image
            // check runs first.
            if (text.isBlank() && row.imageUrl() != null && !row.imageUrl().isBlank()) {
                text = tr("iv.ui.admin_group_messages.image_post");
            }
            if (text.isBlank() && row.ytLinkId() != null && !row.ytLinkId().isBlank()) {
                text = tr("iv.ui.admin_group_messages.youtube_post");
            }
            // Body text is limited to two lines and kept out of the 94 px next to the delete
            // button.
            drawWrapped(g, text, x + 10, y + 36, w - 94, 2, 0xFFDDE7F7);
        }
    }

    /**
     * Each pass takes the longest prefix that fits w, draws it, and trims that prefix and
     * surrounding spaces from the rest. It stops after the line limit or when nothing is left.
     */
    private void drawWrapped(GuiGraphics g, String text, int x, int y, int w, int lines, int color) {
        String rest = text == null ? "" : text;
        for (int i = 0; i < lines && !rest.isBlank(); i++) {
            String line = font.plainSubstrByWidth(rest, w);
            g.drawString(font, line, x, y + i * 10, color, false);
            // The min guard means the substring index never exceeds the remaining length.
            rest = rest.substring(Math.min(line.length(), rest.length())).trim();
        }
    }

    /**
     * Sanitizes the text first. Widths of 20 px or less yield an empty string. Otherwise the text
     * is cut to fit with "..." appended, keeping at least 10 px of text.
     */
    private String shorten(String s, int px) {
        String clean = RenderSanitizer.clean(s == null ? "" : s);
        if (px <= 20) {
            return "";
        }
        if (font.width(clean) <= px) {
            return clean;
        }
        return font.plainSubstrByWidth(clean, Math.max(10, px - font.width("..."))) + "...";
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int leftW = Math.max(210, Math.min(310, width / 4));
        // The cursor's column decides which list scrolls.
        if (mouseX < leftW) {
            // The limit is total list height minus visible height. For example, 20 groups are 480
            // px; at height 300 the view is 210 px, so the maximum is 270.
            int max = Math.max(0, groups.size() * ROW_H - (height - TOP - 36));
            groupScroll = Mth.clamp(groupScroll - (int) (deltaY * 18), 0, max);
        } else {
            int max = Math.max(0, messages.size() * MSG_H - (height - TOP - 36));
            // Messages move 28 px per notch against 18 for groups.
            messageScroll = Mth.clamp(messageScroll - (int) (deltaY * 28), 0, max);
        }
        // Rebuilt so buttons follow the new offsets.
        rebuildAdminWidgets();
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }
}
