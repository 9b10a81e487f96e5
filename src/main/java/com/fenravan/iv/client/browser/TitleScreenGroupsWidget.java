package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.screen.CallInvitePanel;
import com.fenravan.iv.client.screen.FriendsScreen;
import com.fenravan.iv.client.screen.GroupCreatorPermissionsScreen;
import com.fenravan.iv.client.screen.GroupPasswordChangeScreen;
import com.fenravan.iv.client.screen.PrivateMessagingScreen;
import com.fenravan.iv.client.screen.YoutubeLinkPickerScreen;
import com.fenravan.iv.client.screen.groups.MyGroupsScreen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Groups panel of the title screen and the in-game groups screen: the public group catalogue as
 * chips, and once a group is opened its newest posts. A group opened through the player's
 * membership has header actions: posting a video link, and for its owner the password and the
 * creator permissions. The panel's shortcuts open the call picker, friends, messages and
 * my-groups screens. A failed catalogue load is retried a few times per session.
 */
public class TitleScreenGroupsWidget extends AbstractWidget {
    private static final int MAX_RETRIES = 3;
    private static final int ROW_H = 14;
    private static final int CHIP_GAP = 2;
    /** Header actions of a group opened through membership: video link, then the owner's password and permissions. */
    private static final String[] ACTIONS = {"\u25B6", "\u26BF", "\u2691"};
    /**
     * Static, so failures count across widget instances until resetRetryCount. After 3 failed
     * loads the catalogue is no longer requested.
     */
    private static int retryCount;

    private final List<WixGroupsApiService.GroupInfo> groups = new ArrayList<>();
    private final List<GroupData.GroupPost> posts = new ArrayList<>();
    private boolean loading;
    private boolean loaded;
    private String status = "";
    /** The opened group (id, name), or null while the catalogue is shown. */
    private String openGroupId;
    private String openGroupName = "";
    /** The membership the opened group was opened through, or null when it came from the catalogue. */
    private MyGroupsEntry openMembership;
    /**
     * An empty layout, so clicks and scrolls before the first render have something to query.
     */
    private TitleGroupFlowLayout.Layout layout = TitleGroupFlowLayout.compute(List.of(), 0, 0, ROW_H, CHIP_GAP);
    private boolean externalSocialShortcuts;
    private int scroll;

    public TitleScreenGroupsWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("iv.ui.groups.title"));
    }

    public static void resetRetryCount() {
        retryCount = 0;
    }

    /** On the title screen the social shortcuts live in the toolbar above the panel. */
    public void setExternalSocialShortcuts(boolean external) {
        this.externalSocialShortcuts = external;
    }

    public void openCallShortcut() { Minecraft.getInstance().setScreen(new CallInvitePanel(Minecraft.getInstance().screen)); }

    public void openFriendsShortcut() { Minecraft.getInstance().setScreen(new FriendsScreen(Minecraft.getInstance().screen)); }

    public void openMessagesShortcut() { Minecraft.getInstance().setScreen(new PrivateMessagingScreen(Minecraft.getInstance().screen, null)); }

    public void openMyGroupsShortcut() { Minecraft.getInstance().setScreen(new MyGroupsScreen(Minecraft.getInstance().screen)); }

    /** Opens a group of the member, checked against the session it was verified for. */
    public void openVerifiedMembership(MyGroupsEntry group, String memberSession) {
        // A request made for an earlier member session does nothing. memberSession must not be
        // null.
        if (group != null && memberSession.equals(MyGroupsApiService.currentMemberSession())) {
            openGroup(group.id(), group.name());
            // Set after openGroup, because openGroup clears it.
            openMembership = group;
        }
    }

    public void openCatalogEntry(GroupData.GroupListEntry group, String memberSession) {
        if (group != null && memberSession.equals(MyGroupsApiService.currentMemberSession())) openGroup(group.id(), group.name());
    }

    /** Leaves the opened group and drops its posts. */
    public void closeBrowser() {
        openGroupId = null;
        openGroupName = "";
        posts.clear();
        scroll = 0;
    }

    private void openGroup(String id, String name) {
        openGroupId = id;
        openGroupName = name == null ? "" : name;
        openMembership = null;
        posts.clear();
        scroll = 0;
        status = Component.translatable("iv.ui.groups.loading").getString();
        // Asks for at most 20 posts.
        WixRestApiClient.listFeedItems(id, 20, (list, error) -> {
            // Drops the answer when the group was closed or another one opened meanwhile.
            if (!id.equals(openGroupId)) return;
            posts.clear();
            if (list != null) posts.addAll(list);
            // The error wins. Otherwise an empty list shows "no posts" and a filled one clears the
            // status.
            status = error != null ? error : posts.isEmpty() ? Component.translatable("iv.ui.groups.no_posts").getString() : "";
        });
    }

    /** Header actions shown: none from the catalogue, the video link for a member, all three for the owner. */
    private int actionCount() {
        // 0 from the catalogue, 1 for a member, 3 for the owner.
        return openGroupId == null || openMembership == null ? 0 : openMembership.isOwner() ? ACTIONS.length : 1;
    }

    private int actionX(int i) {
        // Laid out right to left, 13 px apart, clear of the shortcuts at width-26 and width-13.
        // With width 200, the actions sit at x+158, x+145 and x+132.
        return getX() + width - 42 - i * 13;
    }

    private void runAction(int i) {
        Minecraft mc = Minecraft.getInstance();
        MyGroupsEntry group = openMembership;
        switch (i) {
            // Reopening the group afterwards reloads its posts.
            case 0 -> mc.setScreen(new YoutubeLinkPickerScreen(mc.screen, group.slug(), group.id(),
                    () -> openVerifiedMembership(group, MyGroupsApiService.currentMemberSession())));
            // A group that is not public asks for a join request; the screen starts from that.
            case 1 -> mc.setScreen(new GroupPasswordChangeScreen(mc.screen, group.id(), group.slug(), group.name(), !group.isPublic()));
            default -> mc.setScreen(new GroupCreatorPermissionsScreen(mc.screen, group.id(), group.name()));
        }
    }

    private void loadCatalogue() {
        // Called every frame. The guards make it a no-op while a load runs, after a success, or
        // after MAX_RETRIES failures.
        if (loading || loaded || retryCount >= MAX_RETRIES) return;
        loading = true;
        status = Component.translatable("iv.ui.groups.loading").getString();
        WixRestApiClient.listGroups((list, error) -> {
            loading = false;
            groups.clear();
            // Whatever list arrives is kept, even alongside an error.
            if (list != null) groups.addAll(list);
            if (error != null) {
                retryCount++;
                status = error;
            } else {
                loaded = true;
                status = groups.isEmpty() ? Component.translatable("iv.ui.groups.none").getString() : "";
            }
        });
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        loadCatalogue();
        Font font = Minecraft.getInstance().font;
        int x = getX(), y = getY();
        g.fill(x, y, x + width, y + height, 0xA0101820);
        g.fill(x, y, x + width, y + 1, 0xFF4DA3FF);
        String header = openGroupId == null ? getMessage().getString() : "< " + openGroupName;
        // Leaves 40 px for the shortcuts plus 13 px per action.
        g.drawString(font, font.plainSubstrByWidth(header, width - 40 - actionCount() * 13), x + 4, y + 4, 0xFFFFFFFF, false);
        for (int i = 0; i < actionCount(); i++) g.drawString(font, ACTIONS[i], actionX(i), y + 4, 0xFFFFD166, false);
        if (!externalSocialShortcuts) {
            // Own shortcuts when the screen has no toolbar: friends and messages in the header.
            g.drawString(font, "\u263A", x + width - 26, y + 4, 0xFF8EDB9A, false);
            g.drawString(font, "\u2709", x + width - 13, y + 4, 0xFF6FE7FF, false);
        }
        int rowY = y + 18;
        // 18 px for the header and 4 px below. A height of 120 gives 7 rows.
        int rows = Math.max(0, (height - 22) / ROW_H);
        if (openGroupId == null) {
            List<TitleGroupFlowLayout.Item> items = new ArrayList<>();
            for (WixGroupsApiService.GroupInfo group : groups) {
                items.add(new TitleGroupFlowLayout.Item(group.id(), group.name(), group.memberCount(), font.width(chipLabel(group.name(), group.memberCount())) + 8));
            }
            layout = TitleGroupFlowLayout.compute(items, width - 8, height - 22, ROW_H, CHIP_GAP);
            // The layout clamps scroll for drawing only; the stored value is left as is.
            int offset = layout.clampScroll(scroll) * layout.stride();
            for (TitleGroupFlowLayout.Chip chip : layout.chips()) {
                if (!layout.visible(chip, scroll)) continue;
                int cx = x + 4 + chip.x(), cy = rowY + chip.y() - offset;
                boolean hot = mouseX >= cx && mouseX < cx + chip.width() && mouseY >= cy && mouseY < cy + chip.height();
                // Groups that are not public are drawn dimmer.
                boolean open = groups.stream().anyMatch(group -> group.id().equals(chip.item().key()) && group.isPublic());
                g.fill(cx, cy, cx + chip.width(), cy + chip.height(), hot ? 0x602E6FB5 : 0x40203A55);
                g.drawString(font, font.plainSubstrByWidth(chipLabel(chip.item().name(), chip.item().memberCount()), chip.width() - 6),
                        cx + 4, cy + 3, open ? 0xFFD8E6F5 : 0xFF9AA8B8, false);
            }
        } else {
            for (int i = scroll; i < posts.size() && i < scroll + rows; i++, rowY += ROW_H) {
                GroupData.GroupPost post = posts.get(i);
                String line = post.author() + ": " + (post.content() == null ? "" : post.content().replace('\n', ' '));
                g.drawString(font, font.plainSubstrByWidth(line, width - 10), x + 6, rowY + 2, 0xFFD8E6F5, false);
            }
        }
        if (!status.isEmpty()) g.drawString(font, font.plainSubstrByWidth(status, width - 10), x + 6, y + height - 12, 0xFF9AA8B8, false);
    }

    private static String chipLabel(String name, Integer memberCount) {
        return name + "  (" + memberCount + ")";
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int x = getX(), y = getY();
        // The shortcut area is the top 16 px and rightmost 28 px. Its left half opens friends and
        // its right half opens messages.
        if (!externalSocialShortcuts && mouseY < y + 16 && mouseX >= x + width - 28) {
            if (mouseX < x + width - 14) openFriendsShortcut(); else openMessagesShortcut();
            return;
        }
        if (openGroupId != null) {
            // While a group is open, clicks below the header do nothing. A header click outside
            // the actions goes back to the catalogue.
            if (mouseY >= y + 16) return;
            for (int i = 0; i < actionCount(); i++) {
                if (mouseX >= actionX(i) && mouseX < actionX(i) + 12) {
                    runAction(i);
                    return;
                }
            }
            closeBrowser();
            return;
        }
        // Chip coordinates are relative to the chip area at (x+4, y+18), the same origin the
        // drawing uses.
        TitleGroupFlowLayout.Chip chip = layout.hit(mouseX - (x + 4), mouseY - (y + 18), scroll);
        if (chip != null) openGroup(chip.item().key(), chip.item().name());
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        int size = openGroupId == null ? layout.totalRows() : posts.size();
        // One row per notch, against the wheel direction, kept within 0..size-1. Scrolling up
        // (scrollY +1) lowers scroll.
        scroll = Math.max(0, Math.min(Math.max(0, size - 1), scroll - (int) Math.signum(scrollY)));
        return true;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
