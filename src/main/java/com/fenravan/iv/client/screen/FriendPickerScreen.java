/*
 * Lists public members fetched from the groups service and lets the player send friend requests
 * from that list. init builds the widgets and starts two asynchronous fetches. One loads the
 * player's own profile, which fills the friend and pending-request token sets. The other loads up
 * to PAGE_SIZE members and runs again on each search-box change or refresh. Callbacks write
 * candidates, status, loading and the token sets, which render reads each frame to draw 34 px rows
 * with a state label or an add button. mouseClicked repeats the row geometry to find the clicked
 * button, and sendRequest marks the token pending before the service replies.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses public members and sends friend requests.
 */
@OnlyIn(Dist.CLIENT)
public class FriendPickerScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(FriendPickerScreen.class);

    private final Screen parent;
    private EditBox searchBox;
    /**
     * Replaced as a whole by each fetch callback. Row drawing, the scroll limit and click hit
     * tests all index into it.
     */
    private List<GroupData.PublicMemberEntry> candidates = Collections.emptyList();
    /** Tokens of current accepted friends — rows for those are rendered as a status label, not a send button. */
    private Set<String> existingFriends = Collections.emptySet();
    /** Tokens we've already sent a request to — rendered as a pending label. */
    private Set<String> pendingOut = Collections.emptySet();
    /**
     * True from the start of a member fetch until its callback. While true, render draws no rows
     * and row clicks are ignored.
     */
    private boolean loading = true;
    private String status = "";
    /**
     * Pixels the list is shifted up, clamped to 0..candidates.size()*34 - (height-140).
     */
    private int scrollY = 0;
    private Button refreshButton;

    /**
     * Maximum number of members requested in one fetch.
     */
    private static final int PAGE_SIZE = 80;

    public FriendPickerScreen(Screen parent) {
        super(Component.translatable("iv.friends.pick_title"));
        this.parent = parent;
    }

    /** Opaque background. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        this.addRenderableWidget(Button.builder(Component.translatable("iv.friends.pick_close"), b -> onClose())
                .bounds(10, 10, 80, 20).build());
        // The search box shrinks with the window so it stays clear of the close button (x 10–90)
        // and the refresh button (width-90 to width-10). At width 400 it is 170 px wide, with 115
        // px on each side.
        int searchW = Math.min(280, this.width - 230);
        searchBox = new EditBox(this.font, (this.width - searchW) / 2, 12, searchW, 18, Component.translatable("iv.friends.pick_search"));
        searchBox.setHint(Component.translatable("iv.friends.pick_search"));
        searchBox.setMaxLength(40);
        // The responder fires on every text change, so each keystroke starts a new fetch with the
        // trimmed text. The refresh button instead passes the box's value as typed.
        searchBox.setResponder(s -> {
            loadCandidates(s == null ? "" : s.trim());
        });
        this.addRenderableWidget(searchBox);
        this.refreshButton = this.addRenderableWidget(Button.builder(Component.translatable("iv.friends.pick_refresh"),
                b -> loadCandidates(searchBox != null ? searchBox.getValue() : ""))
                .bounds(this.width - 90, 10, 80, 20).build());
        // Both fetches start on every init, so the friend and pending sets reload together with
        // the member list.
        refreshExistingState();
        loadCandidates("");
    }

    private void refreshExistingState() {
        WixGroupsApiService.fetchMyAllianceProfile(null, (profile, err) -> {
            // A missing profile or missing social data clears both sets, so every row falls back
            // to the add button.
            if (profile == null || profile.social() == null) {
                existingFriends = Collections.emptySet();
                pendingOut = Collections.emptySet();
                return;
            }
            // The service's lists are copied into HashSets so the per-row contains checks in
            // drawRowAction and mouseClicked are hash lookups.
            existingFriends = new HashSet<>(profile.social().friends());
            pendingOut = new HashSet<>(profile.social().pendingFriendRequestsOut());
        });
    }

    private void loadCandidates(String search) {
        // Set before the fetch so render hides the old rows while the new page loads.
        loading = true;
        status = Component.translatable("iv.friends.pick_loading").getString();
        WixGroupsApiService.fetchPublicMembers(PAGE_SIZE, search, (list, err) -> {
            loading = false;
            if (list == null) {
                candidates = Collections.emptyList();
                // Shows the service's error text as is, or a generic failure message when no error
                // text came back.
                status = err != null ? err : Component.translatable("iv.friends.pick_fetch_failed").getString();
                return;
            }
            String myToken = WixGroupsApiService.getMemberId();
            List<GroupData.PublicMemberEntry> filtered = new ArrayList<>();
            for (var e : list) {
                // The player's own entry is dropped, but only when a non-empty member id is known,
                // so the player is not offered as their own friend.
                if (myToken != null && !myToken.isEmpty() && myToken.equals(e.memberToken())) continue;
                filtered.add(e);
            }
            this.candidates = filtered;
            // Clamps the scroll position to the new list length. For example, 5 rows at height 300
            // give max(0, 170 - 160) = 10, so an earlier scroll of 200 becomes 10.
            scrollY = Math.min(scrollY, Math.max(0, candidates.size() * 34 - (this.height - 140)));
            if (candidates.isEmpty()) {
                status = search.isEmpty()
                        ? Component.translatable("iv.friends.pick_none").getString()
                        : Component.translatable("iv.friends.pick_none_search").getString();
            } else {
                status = "";
            }
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Font font = this.font;
        int cx = this.width / 2;
        g.drawCenteredString(font, Component.translatable("iv.friends.pick_title"), cx, 40, 0xFFECF1F8);
        g.drawCenteredString(font, Component.translatable("iv.friends.pick_subtitle"), cx, 54, 0xFF8BA0B5);

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, cx, 70, 0xFFAEB8D4);
        }

        // While loading or empty, only the status line appears below the titles.
        if (loading || candidates.isEmpty()) return;

        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        int rowH = 34;
        int listStartY = 90 - scrollY;
        int listEndY = this.height - 40;

        for (int i = 0; i < candidates.size(); i++) {
            int rowY = listStartY + i * rowH;
            // Rows lying wholly above y 80, or starting below height-40, are skipped. Partly
            // visible rows are still drawn, each filling 30 px with a 4 px gap.
            if (rowY + rowH < 80 || rowY > listEndY) continue;
            var e = candidates.get(i);
            g.fill(panelX, rowY, panelX + panelW, rowY + rowH - 4, 0xFF12151E);
            g.fill(panelX, rowY, panelX + 3, rowY + rowH - 4, 0xFF4DA3FF);

            int avatarSize = 28;
            int avatarX = panelX + 6;
            int avatarY = rowY + 1;
            g.fill(avatarX, avatarY, avatarX + avatarSize, avatarY + avatarSize, 0xFF243040);
            if (e.avatarUrl() != null && !e.avatarUrl().isEmpty()) {
                // On a cache miss, a download is requested with an empty callback and the
                // placeholder square stays. Later frames call get again and draw the texture once
                // it is available.
                ResourceLocation tex = VRRWRemoteTextureCache.get(e.avatarUrl());
                if (tex == null) VRRWRemoteTextureCache.request(e.avatarUrl(), rl -> {});
                if (tex != null) {
                    // Scales the whole texture into 26×26, inset 1 px inside the 28 px
                    // placeholder.
                    g.blit(tex, avatarX + 1, avatarY + 1, 0, 0, avatarSize - 2, avatarSize - 2, avatarSize - 2, avatarSize - 2);
                }
            }

            String rawName = (e.nickname() != null && !e.nickname().isEmpty())
                    ? e.nickname()
                    : Component.translatable("iv.friends.pick_anonymous").getString();
            String name = stripParagraphCodes(rawName);
            // Names are cut to panelW-150 px, leaving room for the avatar on the left and the 90
            // px action button on the right.
            g.drawString(font, truncateToWidth(name, panelW - 150), avatarX + avatarSize + 8, rowY + 4, 0xFFECF1F8, false);
            if (e.allianceName() != null && !e.allianceName().isEmpty()) {
                g.drawString(font, truncateToWidth(stripParagraphCodes(e.allianceName()), panelW - 150),
                        avatarX + avatarSize + 8, rowY + 16, 0xFF8BA0B5, false);
            }

            drawRowAction(g, e, panelX, panelW, rowY, mouseX, mouseY);
        }
    }

    private void drawRowAction(GuiGraphics g, GroupData.PublicMemberEntry e, int panelX, int panelW, int rowY, int mouseX, int mouseY) {
        // Button size and position must match the values in mouseClicked, which recomputes them to
        // hit-test clicks.
        int btnW = 90, btnH = 18;
        int btnX = panelX + panelW - btnW - 8;
        int btnY = rowY + 7;
        String token = e.memberToken();
        // Rows without a token get no action drawn, and clicks on them do nothing.
        if (token == null || token.isEmpty()) return;
        // The friend label takes precedence over pending when a token is in both sets.
        if (existingFriends.contains(token)) {
            g.fill(btnX, btnY, btnX + btnW, btnY + btnH, 0xFF2A6A3A);
            g.drawCenteredString(font, Component.translatable("iv.friends.pick_state_friend"), btnX + btnW / 2, btnY + 5, 0xFFFFFFFF);
            return;
        }
        if (pendingOut.contains(token)) {
            g.fill(btnX, btnY, btnX + btnW, btnY + btnH, 0xFF5A6773);
            g.drawCenteredString(font, Component.translatable("iv.friends.pick_state_pending"), btnX + btnW / 2, btnY + 5, 0xFFECF1F8);
            return;
        }
        boolean hover = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        int bg = hover ? 0xFF4DA3FF : 0xFF2A6A8A;
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, bg);
        g.drawCenteredString(font, Component.translatable("iv.friends.pick_add_btn"), btnX + btnW / 2, btnY + 5, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets (close, search, refresh) get the click first. After that, only a left click on a
        // drawn row's button area counts.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0 || loading || candidates.isEmpty()) return false;
        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        int rowH = 34;
        int listStartY = 90 - scrollY;
        int btnW = 90, btnH = 18;
        for (int i = 0; i < candidates.size(); i++) {
            int rowY = listStartY + i * rowH;
            if (rowY + rowH < 80 || rowY > this.height - 40) continue;
            int btnX = panelX + panelW - btnW - 8;
            int btnY = rowY + 7;
            if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH) {
                var e = candidates.get(i);
                String token = e.memberToken();
                // Clicks on rows with no token, or on rows already marked friend or pending, are
                // consumed without sending anything.
                if (token == null || token.isEmpty()) return true;
                if (existingFriends.contains(token) || pendingOut.contains(token)) return true;
                sendRequest(token, e);
                return true;
            }
        }
        return false;
    }

    private void sendRequest(String partnerToken, GroupData.PublicMemberEntry e) {
        // The token is marked pending before the reply, so the row shows pending at once and
        // repeat clicks are ignored. A new set is assigned rather than editing the current one in
        // place.
        Set<String> nextPending = new HashSet<>(pendingOut);
        nextPending.add(partnerToken);
        pendingOut = nextPending;
        status = Component.translatable("iv.friends.pick_sending").getString();
        WixGroupsApiService.sendFriendRequest(partnerToken, ok -> {
            if (ok) {
                status = Component.translatable("iv.friends.pick_sent").getString();
            } else {
                // Roll back optimistic pending mark so user can retry.
                Set<String> rollback = new HashSet<>(pendingOut);
                rollback.remove(partnerToken);
                pendingOut = rollback;
                status = Component.translatable("iv.friends.pick_send_failed").getString();
            }
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each scroll notch of deltaY 1 moves 20 px, and scrolling up lowers scrollY. For example,
        // with 20 candidates at height 480, maxScroll is 680 - 340 = 340.
        scrollY -= (int) (deltaY * 20);
        int rowH = 34;
        int maxScroll = Math.max(0, candidates.size() * rowH - (this.height - 140));
        if (scrollY < 0) scrollY = 0;
        if (scrollY > maxScroll) scrollY = maxScroll;
        return true;
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened the picker instead of closing all screens.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the picker is open.
        return false;
    }

    private String truncateToWidth(String text, int maxPx) {
        // Returns the input unchanged when it is null or empty, or when there is no width to fit
        // it into.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        String ellipsis = "…";
        int elPx = font.width(ellipsis);
        int room = Math.max(0, maxPx - elPx);
        int lo = 0;
        int hi = text.length();
        // Binary search for the longest prefix whose width fits in room. The upper-biased mid
        // (lo+hi+1)/2 keeps lo = mid making progress when hi = lo+1. If not even one character
        // fits, lo stays 0 and only the ellipsis is returned.
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    private static String stripParagraphCodes(String s) {
        // Replaces the § formatting prefix with '&' so member-supplied names and alliance names
        // are drawn literally instead of changing color or style. Null becomes an empty string.
        return s == null ? "" : s.replace('\u00A7', '&');
    }
}
