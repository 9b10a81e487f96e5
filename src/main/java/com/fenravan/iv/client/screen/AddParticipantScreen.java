/*
 * Lets the user search for callable members and ring them into the current call. Each keystroke in
 * the search box starts a new fetch, and only the newest reply fills the friends and open lists.
 * render and mouseClicked each work out the same layout on their own, from the fixed top offset,
 * header and row heights, culling bounds and scrollY, so a click lands on the button that was
 * drawn. The set of already-invited tokens is rebuilt from the call manager on every frame and
 * right after each invite. It decides whether a row shows an Add button or a Ringing pill.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.voice.call.VoiceCall;
import com.fenravan.iv.client.voice.call.VoiceCallManager;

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
 * Lets a user invite additional participants to the current call. Shows a
 * searchable, scrollable list of callable members in two sections
 * (friends and open alliances); each row has the player's avatar, name and
 * alliance with an "Add" button that sends a call invite.
 */
@OnlyIn(Dist.CLIENT)
public class AddParticipantScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddParticipantScreen.class);

    private final Screen parent;
    /**
     * Both lists start out empty rather than null, so render and click code can run before the
     * first reply arrives. Each reply replaces the lists as a whole.
     */
    private List<GroupData.SocialProfileEntry> friends = Collections.emptyList();
    private List<GroupData.SocialProfileEntry> open = Collections.emptyList();
    /** Member tokens already invited to or in the current call — used to swap the Add button for a "Ringing" pill. */
    private Set<String> alreadyInvited = new HashSet<>();

    /**
     * Drawn only while loading or when both lists are empty, so text set after an invite appears
     * only in that case.
     */
    private String status = "";
    private boolean loading = true;
    /**
     * Pixel offset subtracted from the list's top y of 76. Only mouseScrolled changes it.
     */
    private int scrollY = 0;
    /**
     * Counter bumped once per request. Each callback compares its captured value with this field
     * and drops itself if a newer search has started since.
     */
    private int searchSeq = 0;
    private EditBox searchBox;

    public AddParticipantScreen(Screen parent) {
        super(Component.translatable("iv.call.add_participant_title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An opaque fill over the whole screen stands in for the default background.
        g.fill(0, 0, width, height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(
                Component.translatable("iv.call.add_participant_back"), b -> onClose())
                .bounds(10, 10, 80, 20).build());

        // Search box — reloads the callable list on every keystroke.
        int searchW = Math.min(280, width - 260);
        // The box is at most 280 px wide and is centred. For example, a width of 400 gives searchW
        // 140 and x 130.
        searchBox = new EditBox(font, (width - searchW) / 2, 12, searchW, 18,
                Component.translatable("iv.call_pick.search"));
        searchBox.setHint(Component.translatable("iv.call_pick.search"));
        searchBox.setMaxLength(40);
        // The typed text is trimmed before searching, and a null value is treated as an empty
        // search.
        searchBox.setResponder(s -> loadCallableList(s == null ? "" : s.trim()));
        addRenderableWidget(searchBox);

        // Taken before the first load so the first drawn rows already know who is ringing.
        refreshInvitedSnapshot();
        loadCallableList("");
    }

    /**
     * Builds a fresh set and then swaps the field, so readers never see a half-filled set.
     */
    private void refreshInvitedSnapshot() {
        // Collect every invitee plus the peer of the live call. Rows whose
        // memberToken is in this set get no Add button, so a second click
        // can't ring the same person twice.
        Set<String> next = new HashSet<>();
        for (VoiceCallManager.Invitee inv : VoiceCallManager.getInstance().invitees()) {
            next.add(inv.peerToken());
        }
        VoiceCall anchor = VoiceCallManager.getInstance().current();
        // Terminal calls are skipped, so the peer of a finished call can be invited again.
        if (anchor != null && !anchor.state().isTerminal()) {
            next.add(anchor.peerMemberToken());
        }
        this.alreadyInvited = next;
    }

    private void loadCallableList(String search) {
        loading = true;
        // The pre-increment gives this request the new highest number, which its callback checks.
        final int seq = ++searchSeq;
        status = Component.translatable("iv.call_pick.loading").getString();
        // Every keystroke starts a new request; only the reply to the latest one sets the lists
        // and status, so an older reply landing late can't replace the current search's matches.
        WixGroupsApiService.listCallableMembers(search, (payload, err) -> {
            if (seq != searchSeq) return;
            loading = false;
            // A null payload means the fetch failed. The error text is used if present, otherwise
            // a generic message. The lists are cleared so stale rows are not drawn.
            if (payload == null) {
                status = err != null ? err : Component.translatable("iv.call_pick.fetch_failed").getString();
                friends = Collections.emptyList();
                open = Collections.emptyList();
                return;
            }
            this.friends = payload.friends();
            this.open = payload.open();
            // Status is blanked when there are results, and set to the no-callable message when
            // both sections are empty.
            this.status = (friends.isEmpty() && open.isEmpty())
                    ? Component.translatable("iv.call_pick.no_callable").getString()
                    : "";
        });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Re-snapshot the invited set each frame so the rows reflect the
        // current call state.
        refreshInvitedSnapshot();
        Font font = this.font;
        int cx = width / 2;
        g.drawCenteredString(font, Component.translatable("iv.call.add_participant_title"), cx, 40, 0xFFECF1F8);
        g.drawCenteredString(font, Component.translatable("iv.call.add_participant_subtitle"), cx, 54, 0xFF8BA0B5);

        // While loading, or with nothing to list, only the status line is drawn and no rows.
        if (loading || (friends.isEmpty() && open.isEmpty())) {
            g.drawCenteredString(font, status, cx, height / 2 - 10, 0xFFAEB8D4);
            return;
        }

        int panelW = Math.min(540, width - 40);
        int panelX = (width - panelW) / 2;
        // The first section header sits at y 76 minus the scroll offset.
        int y = 76 - scrollY;

        // renderSection returns the y just past its section, so the open section is placed
        // directly below the friends section.
        y = renderSection(g, Component.translatable("iv.call_pick.section_friends", friends.size()).getString(),
                0xFF2ECC71, friends, panelX, panelW, y, mouseX, mouseY);
        y = renderSection(g, Component.translatable("iv.call_pick.section_open", open.size()).getString(),
                0xFF4DA3FF, open, panelX, panelW, y, mouseX, mouseY);
    }

    /**
     * Layout per section: a 14 px header, then a 16 px placeholder if empty, otherwise 32 px per
     * row plus an 8 px gap. For three friends starting at 76, rows sit at 90, 122 and 154, and
     * 90+96+8=194 is returned.
     */
    private int renderSection(GuiGraphics g, String header, int headerColor,
                              List<GroupData.SocialProfileEntry> rows,
                              int panelX, int panelW, int startY, int mouseX, int mouseY) {
        g.drawString(font, header, panelX + 6, startY, headerColor, false);
        startY += 14;
        if (rows.isEmpty()) {
            g.drawString(font, Component.translatable("iv.call_pick.section_empty"), panelX + 16, startY, 0xFF8BA0B5, false);
            return startY + 16;
        }
        int rowH = 32;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = startY + i * rowH;
            // Rows fully above y 70 or starting below height-30 are skipped but still counted, so
            // the positions of later rows do not shift.
            if (rowY + rowH < 70 || rowY > height - 30) continue;
            renderRow(g, rows.get(i), headerColor, panelX, panelW, rowY, mouseX, mouseY);
        }
        return startY + rows.size() * rowH + 8;
    }

    private void renderRow(GuiGraphics g, GroupData.SocialProfileEntry e, int accent,
                           int panelX, int panelW, int rowY, int mouseX, int mouseY) {
        // The card is 28 px tall inside a 32 px slot, which leaves a 4 px gap between rows.
        g.fill(panelX, rowY, panelX + panelW, rowY + 28, 0xFF12151E);
        g.fill(panelX, rowY, panelX + 3, rowY + 28, accent);

        // Avatar tile + URL-backed texture if cached; requested otherwise.
        int avSize = 24;
        int avX = panelX + 8;
        int avY = rowY + 2;
        g.fill(avX, avY, avX + avSize, avY + avSize, 0xFF243040);
        if (e.avatarUrl() != null && !e.avatarUrl().isEmpty()) {
            // On a cache miss a fetch is requested with an empty callback. Later frames call get
            // again and draw the texture once it is available.
            ResourceLocation tex = VRRWRemoteTextureCache.get(e.avatarUrl());
            if (tex == null) {
                VRRWRemoteTextureCache.request(e.avatarUrl(), rl -> {});
            }
            if (tex != null) {
                // The avatar is drawn at 22x22, inset 1 px inside the 24 px tile.
                g.blit(tex, avX + 1, avY + 1, 0.0F, 0.0F, avSize - 2, avSize - 2, avSize - 2, avSize - 2);
            }
        } else {
            g.drawCenteredString(font, "?", avX + avSize / 2, avY + 8, 0xFFAEB8D4);
        }

        // Name + alliance affiliation.
        String name = (e.displayName() != null && !e.displayName().isEmpty())
                ? stripParagraphCodes(e.displayName())
                : Component.translatable("iv.friends.anonymous").getString();
        int nameColor = e.isAnonymous() ? 0xFFAEB8D4 : 0xFFECF1F8;
        // Name and alliance are cut to panelW-140 px so they stay clear of the 90 px button at the
        // right edge.
        g.drawString(font, truncateToWidth(name, panelW - 140), avX + avSize + 8, rowY + 4, nameColor, false);
        if (e.allianceName() != null && !e.allianceName().isEmpty()) {
            g.drawString(font, truncateToWidth(stripParagraphCodes(e.allianceName()), panelW - 140),
                    avX + avSize + 8, rowY + 16, 0xFF8BA0B5, false);
        }

        // Add button
        int btnW = 90, btnH = 18;
        int btnX = panelX + panelW - btnW - 8;
        int btnY = rowY + 5;
        // A token already in the set shows a non-interactive pill instead of the button.
        if (alreadyInvited.contains(e.memberToken())) {
            // Pill: subdued "Ringing" confirmation so the user knows the
            // first click landed and doesn't try again.
            g.fill(btnX, btnY, btnX + btnW, btnY + btnH, 0xFF5A6A7A);
            g.drawCenteredString(font, Component.translatable("iv.call.participant_ringing"),
                    btnX + btnW / 2, btnY + 5, 0xFFECF1F8);
        } else {
            // Inclusive bounds, the same test hitTestSection uses, so the hover highlight matches
            // the clickable area.
            boolean hover = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
            int bg = hover ? 0xFF4DA3FF : 0xFF2A6A8A;
            g.fill(btnX, btnY, btnX + btnW, btnY + btnH, bg);
            g.drawCenteredString(font, Component.translatable("iv.call.add_participant_row_btn"), btnX + btnW / 2, btnY + 5, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets such as the back button and the search box get the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        // Only the left button counts, and clicks are ignored while a fetch is pending.
        if (button != 0 || loading) return false;
        if (friends.isEmpty() && open.isEmpty()) return false;

        // The same panel geometry and starting y as render, so the hit areas line up with what is
        // drawn.
        int panelW = Math.min(540, width - 40);
        int panelX = (width - panelW) / 2;
        int y = 76 - scrollY;

        // Two sections in order — mirror renderSection layout so click
        // coordinates match what's drawn.
        int consumed = hitTestSection(mouseX, mouseY, friends, panelX, panelW, y);
        // A negative result means a row button took the click, so the second section is not
        // tested.
        if (consumed < 0) return true;
        y = consumed;
        consumed = hitTestSection(mouseX, mouseY, open, panelX, panelW, y);
        if (consumed < 0) return true;
        return false;
    }

    /** Returns the next startY after rendering {@code rows} — or -1 if a
     *  click was consumed (terminal result). */
    private int hitTestSection(double mouseX, double mouseY,
                               List<GroupData.SocialProfileEntry> rows,
                               int panelX, int panelW, int startY) {
        // Header and row offsets copy renderSection, and so does the culling check below, so
        // off-screen rows cannot be clicked.
        startY += 14; // header
        if (rows.isEmpty()) return startY + 16;
        int rowH = 32;
        int btnW = 90, btnH = 18;
        for (int i = 0; i < rows.size(); i++) {
            int rowY = startY + i * rowH;
            if (rowY + rowH < 70 || rowY > height - 30) continue;
            int btnX = panelX + panelW - btnW - 8;
            int btnY = rowY + 5;
            if (mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH) {
                GroupData.SocialProfileEntry e = rows.get(i);
                // A click on a Ringing pill is still consumed but sends no second invite.
                if (!alreadyInvited.contains(e.memberToken())) {
                    inviteParticipant(e);
                }
                return -1;
            }
        }
        return startY + rows.size() * rowH + 8;
    }

    private void inviteParticipant(GroupData.SocialProfileEntry e) {
        String tok = e.memberToken();
        // A row without a token cannot be invited, so nothing happens.
        if (tok == null || tok.isEmpty()) return;
        // The unstripped display name goes to the log, the call manager and the status text.
        String name = (e.displayName() != null && !e.displayName().isEmpty())
                ? e.displayName() : Component.translatable("iv.friends.anonymous").getString();

        LOGGER.info("[AddParticipantScreen] inviting {}", name);
        VoiceCallManager.getInstance().inviteToCall(tok, name);
        // Snap immediately so the repeat-click guard engages before the
        // next frame.
        refreshInvitedSnapshot();

        this.status = Component.translatable("iv.call.participant_invited", name).getString();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // Each notch moves 20 px, and scrolling up (positive deltaY) moves toward the top. The
        // offset is held at zero so the list never starts below y 76.
        scrollY -= (int) (deltaY * 20);
        if (scrollY < 0) scrollY = 0;
        return true;
    }

    @Override
    public void onClose() {
        // Goes back to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Returns the longest prefix that fits maxPx once an ellipsis is added. Suppose glyphs are 6
     * px, the ellipsis is 8 px and maxPx is 50: room is 42, the search settles on 7 characters,
     * and the result is 50 px.
     */
    private String truncateToWidth(String text, int maxPx) {
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        String ellipsis = "\u2026";
        int elPx = font.width(ellipsis);
        int room = Math.max(0, maxPx - elPx);
        int lo = 0, hi = text.length();
        while (lo < hi) {
            // Rounding mid up ensures lo=mid always moves forward, so the loop cannot stall when
            // hi equals lo+1.
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    private static String stripParagraphCodes(String s) {
        // Section signs become ampersands, so Minecraft formatting codes in member text show as
        // plain characters and cannot restyle the row.
        return s == null ? "" : s.replace('\u00A7', '&');
    }

}
