/*
 * Shows a voice-call picker that fetches callable members, split into friends and open lists,
 * through WixGroupsApiService and starts a call when a row's call button is clicked. The search
 * box responder and init both go through loadCallableList, which bumps searchSeq so that only the
 * newest reply updates the shared fields friends, open, statusLine and loading. render and
 * mouseClicked stack the two sections with the same arithmetic: 14 px header, 32 px rows, an 8 px
 * gap, all shifted by scrollY. renderSection and hitTestSection must therefore change together.
 * startCall hands the member token to VoiceCallManager and replaces this screen with
 * VoiceCallScreen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.voice.call.VoiceCall;
import com.fenravan.iv.client.voice.call.VoiceCallManager;

import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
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
 * Picker for starting a voice call. Lists callable members in two sections:
 *
 * <ul>
 *   <li><b>Friends</b></li>
 *   <li><b>Open</b> — members open to being called</li>
 * </ul>
 *
 * Each row has a call button that starts a voice call with that member.
 */
@OnlyIn(Dist.CLIENT)
public class CallInvitePanel extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(CallInvitePanel.class);

    private final Screen parent;
    /**
     * Empty until the first fetch reply arrives, and reset to empty when a fetch fails.
     */
    private List<GroupData.SocialProfileEntry> friends = Collections.emptyList();
    private List<GroupData.SocialProfileEntry> open = Collections.emptyList();
    /**
     * Loading or error text; render only shows it while loading or when both lists are empty.
     */
    private String statusLine = "";
    /**
     * Starts true so the first frames show the loading text instead of two empty sections before
     * any reply.
     */
    private boolean loading = true;
    /**
     * Pixels the section stack is shifted upward; mouseScrolled keeps it at zero or above.
     */
    private int scrollY = 0;
    private EditBox searchBox;
    /**
     * Incremented on each fetch; a reply whose captured number no longer matches is dropped.
     */
    private int searchSeq = 0;

    public CallInvitePanel(Screen parent) {
        super(Component.translatable("iv.call_pick.title"));
        this.parent = parent;
    }

    @Override public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        // Opaque fill; super.render at the start of render calls this before drawing widgets, and
        // the transparent overlay below is disabled.
        g.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    @Override protected void init() {
        super.init();
        this.addRenderableWidget(Button.builder(Component.translatable("iv.call_pick.close"), b -> this.onClose())
            .bounds(10, 10, 80, 20).build());

        // Search box — top center. Reloads the list on every keystroke.
        int searchW = Math.min(280, this.width - 260);
        this.searchBox = new EditBox(this.font, (this.width - searchW) / 2, 12, searchW, 18,
            Component.translatable("iv.call_pick.search"));
        this.searchBox.setHint(Component.translatable("iv.call_pick.search"));
        this.searchBox.setMaxLength(40);
        // Trimming means surrounding spaces never start a different search, and a null text is
        // treated as an empty search.
        this.searchBox.setResponder(s -> loadCallableList(s == null ? "" : s.trim()));
        this.addRenderableWidget(this.searchBox);

        // Manage Friends shortcut — opens the full FriendsScreen.
        this.addRenderableWidget(Button.builder(
            Component.translatable("iv.call_pick.manage_friends"),
            b -> Minecraft.getInstance().setScreen(new FriendsScreen(this)))
            .bounds(this.width - 130, 10, 120, 20).build());

        // Initial fetch with no filter; init runs again on resize, which starts a fresh fetch.
        loadCallableList("");
    }

    private void loadCallableList(String search) {
        // The lists keep their old contents here, but render and mouseClicked ignore them while
        // loading is true.
        loading = true;
        final int seq = ++searchSeq;
        statusLine = Component.translatable("iv.call_pick.loading").getString();
        // The callback may fire after later searches were started; only the reply to the latest
        // search sets the lists and status.
        WixGroupsApiService.listCallableMembers(search, (payload, err) -> {
            if (seq != searchSeq) return;
            loading = false;
            if (payload == null) {
                // The service's error text is preferred; the generic failure text is used only
                // when err is null.
                statusLine = err != null ? err : Component.translatable("iv.call_pick.fetch_failed").getString();
                friends = Collections.emptyList();
                open = Collections.emptyList();
                return;
            }
            friends = payload.friends();
            open = payload.open();
            if (friends.isEmpty() && open.isEmpty()) {
                // An empty result gets a different message depending on whether a search term was
                // given.
                statusLine = search.isEmpty()
                    ? Component.translatable("iv.call_pick.no_callable").getString()
                    : Component.translatable("iv.call_pick.no_search_match").getString();
            } else {
                statusLine = "";
            }
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Font font = this.font;
        int cx = this.width / 2;
        g.drawCenteredString(font, Component.translatable("iv.call_pick.title"), cx, 40, 0xFFECF1F8);
        g.drawCenteredString(font, Component.translatable("iv.call_pick.subtitle"), cx, 54, 0xFF8BA0B5);

        // In the loading or empty state no sections are drawn, and mouseClicked also ignores
        // clicks on the list area.
        if (loading || (friends.isEmpty() && open.isEmpty())) {
            g.drawCenteredString(font, statusLine, cx, this.height / 2 - 20, 0xFFAEB8D4);
            // The extra hint appears only once a reply has arrived with no members, not while
            // loading.
            if (!loading && friends.isEmpty() && open.isEmpty()) {
                g.drawCenteredString(font,
                    Component.translatable("iv.call_pick.no_friends_hint"),
                    cx, this.height / 2, 0xFF8BA0B5);
            }
            return;
        }

        // Panel is up to 540 px wide with at least 20 px margin on each side.
        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        int listStartY = 76 - scrollY;

        // Each section returns the y where the next one starts, so the open section sits directly
        // below the friends section.
        listStartY = renderSection(g,
                Component.translatable("iv.call_pick.section_friends", friends.size()).getString(),
                0xFF2ECC71, friends, panelX, panelW, listStartY, mouseX, mouseY);
        listStartY = renderSection(g,
                Component.translatable("iv.call_pick.section_open", open.size()).getString(),
                0xFF4DA3FF, open, panelX, panelW, listStartY, mouseX, mouseY);
    }

    private int renderSection(GuiGraphics g,
                              String header,
                              int accentColor,
                              List<GroupData.SocialProfileEntry> rows,
                              int panelX,
                              int panelW,
                              int startY,
                              int mouseX,
                              int mouseY) {
        Font font = this.font;
        g.drawString(font, header, panelX + 6, startY, accentColor, false);
        // Header takes 14 px; an empty section then takes a further 16 px for its placeholder
        // line.
        startY += 14;
        if (rows.isEmpty()) {
            g.drawString(font, Component.translatable("iv.call_pick.section_empty"),
                panelX + 16, startY, 0xFF8BA0B5, false);
            return startY + 16;
        }

        int rowH = 32;
        int listEndY = this.height - 30;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = startY + i * rowH;
            // Rows above y=70 or below height-30 are not drawn, but the returned height still
            // counts them so the scroll position stays consistent.
            if (rowY + rowH < 70 || rowY > listEndY) continue;
            renderRow(g, rows.get(i), accentColor, panelX, panelW, rowY, mouseX, mouseY);
        }
        // With startY 76 and three friends, rows sit at 90, 122 and 154, and the open section
        // starts at 90 + 96 + 8 = 194.
        return startY + rows.size() * rowH + 8;
    }

    private void renderRow(GuiGraphics g,
                           GroupData.SocialProfileEntry e,
                           int accentColor,
                           int panelX,
                           int panelW,
                           int rowY,
                           int mouseX,
                           int mouseY) {
        // Row card is 28 px tall within the 32 px row step, leaving a 4 px gap.
        g.fill(panelX, rowY, panelX + panelW, rowY + 28, 0xFF12151E);
        g.fill(panelX, rowY, panelX + 3, rowY + 28, accentColor);

        // Avatar
        int avSize = 24;
        int avX = panelX + 8;
        int avY = rowY + 2;
        g.fill(avX, avY, avX + avSize, avY + avSize, 0xFF243040);
        if (e.avatarUrl() != null && !e.avatarUrl().isEmpty()) {
            // If the texture is not cached yet a download is requested with an empty callback; a
            // later frame draws it once get returns it, and until then only the grey square shows.
            ResourceLocation tex = VRRWRemoteTextureCache.get(e.avatarUrl());
            if (tex == null) VRRWRemoteTextureCache.request(e.avatarUrl(), rl -> {});
            if (tex != null) g.blit(tex, avX + 1, avY + 1, 0.0F, 0.0F, avSize - 2, avSize - 2, avSize - 2, avSize - 2);
        } else {
            g.drawCenteredString(font, "?", avX + avSize / 2, avY + 8, 0xFFAEB8D4);
        }

        // Name
        String name = e.displayName() != null && !e.displayName().isEmpty() ? stripParagraphCodes(e.displayName()) : Component.translatable("iv.friends.anonymous").getString();
        int nameColor = e.isAnonymous() ? 0xFFAEB8D4 : 0xFFECF1F8;
        // panelW - 130 keeps the text clear of the avatar (40 px) and the right-hand call button
        // (78 px).
        g.drawString(font, truncateToWidth(name, panelW - 130), avX + avSize + 8, rowY + 4, nameColor, false);

        if (e.allianceName() != null && !e.allianceName().isEmpty()) {
            g.drawString(font, truncateToWidth(stripParagraphCodes(e.allianceName()), panelW - 130),
                avX + avSize + 8, rowY + 16, 0xFF8BA0B5, false);
        }

        // Call button
        int btnW = 70;
        int btnH = 18;
        int btnX = panelX + panelW - btnW - 8;
        int btnY = rowY + 5;
        // These button bounds must match the ones hitTestSection tests for the same row.
        boolean hover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
        int bg = hover ? 0xFF3B8F4F : 0xFF2A6A3A;
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, bg);
        g.drawCenteredString(font, Component.translatable("iv.call_pick.call_row_btn"),
            btnX + btnW / 2, btnY + 5, 0xFFFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the close, search and manage controls take priority over
        // rows.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        if (button != 0 || loading) return false;
        if (friends.isEmpty() && open.isEmpty()) return false;

        int panelW = Math.min(540, this.width - 40);
        int panelX = (this.width - panelW) / 2;
        // Repeats the layout origin used by render so hit tests line up with the drawn rows.
        int listStartY = 76 - scrollY;
        int consumed = hitTestSection(mouseX, mouseY, friends, panelX, panelW, listStartY);
        // -1 means a call button handled the click; any other value is where the open section
        // starts.
        if (consumed < 0) return true;  // handled
        listStartY = consumed;
        consumed = hitTestSection(mouseX, mouseY, open, panelX, panelW, listStartY);
        if (consumed < 0) return true;
        return false;
    }

    /**
     * Returns {@code -1} if a row inside this section was clicked (call was
     * initiated) or the updated listStartY otherwise.
     */
    private int hitTestSection(double mouseX, double mouseY,
                               List<GroupData.SocialProfileEntry> rows,
                               int panelX,
                               int panelW,
                               int startY) {
        // Same 14 px header and 16 px empty placeholder as renderSection.
        startY += 14;
        if (rows.isEmpty()) return startY + 16;
        int rowH = 32;
        int btnW = 70;
        int btnH = 18;
        int listEndY = this.height - 30;
        for (int i = 0; i < rows.size(); i++) {
            // Like rendering, rows outside the visible list area are skipped, so a button
            // scrolled out of view can't be clicked.
            int rowY = startY + i * rowH;
            if (rowY + rowH < 70 || rowY > listEndY) continue;
            int btnX = panelX + panelW - btnW - 8;
            int btnY = rowY + 5;
            if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                startCall(rows.get(i));
                return -1;
            }
        }
        // Same formula as renderSection, so the second section's hit area lines up with what is
        // drawn.
        return startY + rows.size() * rowH + 8;
    }

    /**
     * Starts a voice call with the row's member via
     * {@code VoiceCallManager.initiateCall} and opens the call screen.
     */
    private void startCall(GroupData.SocialProfileEntry e) {
        String peerToken = e.memberToken();
        // Members without a token cannot be called, so the click is consumed and nothing happens.
        if (peerToken == null || peerToken.isEmpty()) return;

        // Unlike the drawn row, this name is not passed through stripParagraphCodes.
        String peerName = e.displayName() != null && !e.displayName().isEmpty()
            ? e.displayName()
            : Component.translatable("iv.friends.anonymous").getString();
        LOGGER.info("[CallInvitePanel] initiating call to {}", peerName);

        VoiceCall call = VoiceCallManager.getInstance().initiateCall(peerToken, peerName);
        if (call != null) {
            // The call screen gets this picker's parent, so leaving the call screen skips the
            // picker.
            Minecraft.getInstance().setScreen(new VoiceCallScreen(this.parent));
        } else {
            // This text is only drawn if the list is loading or empty, as render decides.
            statusLine = Component.translatable("iv.call.start_failed").getString();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double deltaX, double deltaY) {
        // Each wheel step moves 20 px; scrolling up (positive deltaY) lowers scrollY and moves the
        // list back toward its start.
        scrollY -= (int) (deltaY * 20);
        if (scrollY < 0) scrollY = 0;
        // Always consumes the scroll, even when nothing is listed.
        return true;
    }

    @Override public void renderTransparentBackground(GuiGraphics g) {}
    @Override public void onClose() {
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }
    @Override public boolean isPauseScreen() { return false; }

    /**
     * Truncates {@code text} from the end, adding an ellipsis, so it fits in
     * at most {@code maxPx} pixels of glyph width at the current font.
     */
    private String truncateToWidth(String text, int maxPx) {
        // Null, empty text and a non-positive width are returned unchanged.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        String ellipsis = "…";
        int elPx = font.width(ellipsis);
        // Width left for the prefix once the ellipsis is reserved; never below zero.
        int room = Math.max(0, maxPx - elPx);
        int lo = 0, hi = text.length();
        // Binary search for the longest prefix that fits in room. mid rounds up so lo always
        // advances and the loop ends. If every glyph and the ellipsis were 6 px and maxPx were 50,
        // room is 44 and lo settles at 7 characters (42 px).
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid; else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    /**
     * Replaces section-sign formatting codes in server-provided labels with
     * '&' so drawString shows them literally; null becomes an empty string.
     */
    private static String stripParagraphCodes(String s) {
        if (s == null) return "";
        return s.replace('\u00a7', '&');
    }
}
