package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.ui.VrrwCoffeeButton;
import com.fenravan.iv.client.voice.call.VoiceCall;
import com.fenravan.iv.client.voice.call.VoiceCallManager;
import com.fenravan.iv.diplomacy.AllianceRank;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class PlayerProfileScreen extends Screen {

    private Button callButton;

    private Button messageButton;

    private final Screen parent;

    private final String targetMemberToken;

    private final String forGroupId;

    private final boolean asPublic;

    private GroupData.AllianceProfile profile;

    private boolean loading = true;

    private String error;

    private Button friendButton;

    private Button blockButton;
    private String statusLine = "";

    private int[] creatorBadgeHitBox;

    public PlayerProfileScreen(Screen parent, String targetMemberToken,
                               String forGroupId) {
        this(parent, targetMemberToken, forGroupId, false);
    }

    public PlayerProfileScreen(Screen parent, String targetMemberToken,
                               String forGroupId,
                               boolean asPublic) {
        super(Component.translatable("iv.alliance.profile.title"));
        this.parent = parent;
        this.targetMemberToken = targetMemberToken;
        this.forGroupId = forGroupId;
        this.asPublic = asPublic;
    }

    /**
     * Computes every layout dimension relative to current {@code width/height}
     * and the GUI's effective auto-scale.
     *
     * <p>Compact mode kicks in when {@code width ≤ 560} or guiScale ≥ 3.5,
     * tiny mode when {@code width ≤ 420} or guiScale ≥ 4.5. Derives the
     * panel size and text line height from current screen metrics.
     */
    private ProfileLayout computeProfileLayout() {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // Both modes test the window's GUI scale as well as width. A high scale shrinks the usable
        // space even on wide windows. tiny implies compact, since its thresholds are stricter.
        boolean compact = width <= 560 || gs >= 3.5;
        boolean tiny = width <= 420 || gs >= 4.5;

        // ── Constants that scale ──
        int lineH = tiny ? 10 : (compact ? 12 : 14);
        int innerPad = tiny ? 6 : (compact ? 10 : 14);
        int btnH = tiny ? 12 : (compact ? 14 : 16);
        int blockH = tiny ? 11 : 13;
        int closeH = tiny ? 14 : 18;
        int avatarSize = tiny ? 32 : (compact ? 44 : 60);
        int coverH = tiny ? 22 : (compact ? 32 : 48);
        int closeW = tiny ? 58 : (compact ? 68 : 80);
        int blockW = tiny ? 56 : 68;

        // ── Vertical budget — sum the worst-case heights for each section
        // so the panel never collapses, then derive panelH from the screen
        // bounds (clamped) and start "from the bottom up" assigning the
        // action row, the status line and the optional hint Y values.
        // Desired heights for each section in vertical order.
        int titleBlock = lineH + 4;
        int infoReserveH = 5 * lineH + 4;     // alliance + rank + server + ip + margin
        int badgesReserveH = 2 * lineH + 8;     // optional creator badge + spacing
        int aboutMinH = 2 * lineH + 2;     // About label line + ≥ 1 wrapped line
        int actionsBlock = btnH + 4;
        int statusBlock = lineH + 2;
        int hintBlock = lineH + 2;
        int blockBottomBlock = blockH + 6;
        // Adds up the preferred height of every section. This is only the desired panelH; it is
        // clamped to the screen below.
        int contentBudget = titleBlock
                            + (coverH + 4)
                            + (avatarSize + 8)
                            + infoReserveH
                            + badgesReserveH
                            + aboutMinH
                            + actionsBlock
                            + statusBlock
                            + hintBlock
                            + blockBottomBlock
                            + 8;          // safety margin

        // Panel size — clamp to the desired contentBudget but never exceed
        // the screen height left over after the close button row.
        int panelW = clamp(width - 40, 280, tiny ? 320 : (compact ? 380 : 440));
        // The 180 floor keeps a usable panel on very short screens, even if the close row then
        // leaves the screen.
        int maxPanelH = Math.max(180, height - closeH - 18);
        // The lower bound is Math.min(180, maxPanelH), which never exceeds maxPanelH, so clamp
        // never sees lo > hi. On a short screen maxPanelH is held at 180 or more, so the panel can
        // then run past the screen bottom.
        int panelH = clamp(contentBudget, Math.min(180, maxPanelH), maxPanelH);
        int panelX = (width - panelW) / 2;
        // Centres the panel together with the close row below it, never closer than 4 px to the
        // top. Example: height 400, closeH 18, panelH 300 gives (400 - 18 - 10 - 300) / 2 = 36.
        int panelY = Math.max(4, (height - closeH - 10 - panelH) / 2);

        // ── Top rows (anchored to panel top) ──
        int titleY = panelY + 4;
        int coverY = titleY + lineH + 4;
        int avatarY = coverY + coverH + 6;
        int avatarX = panelX + innerPad;
        int textColX = avatarX + avatarSize + (tiny ? 6 : 10);
        int textColY = avatarY + 2;
        // Floored at 60 px so truncation always has some room, even if that runs past the panel
        // edge.
        int textColW = Math.max(60, panelW - innerPad * 2 - avatarSize - (tiny ? 6 : 10));

        // ── Bottom rows (anchored to panel bottom). Always reserved so
        // they never overlap with the info rows above.
        int closeX = width / 2 - closeW / 2;
        // Placed 4 px under the panel, but pulled up to stay 4 px above the screen bottom. When
        // the panel is too tall this can make it overlap the panel.
        int closeY = Math.min(height - closeH - 4, panelY + panelH + 4);
        int blockX = panelX + panelW - blockW - 6;
        // Bottom rows are laid out upward from the panel bottom: Block, then hint, then status,
        // then actions. They stay pinned however tall the content above is.
        int blockY = panelY + panelH - blockH - 4;
        int hintY = blockY - lineH - 2;
        int statusY = hintY - lineH - 2;
        // The Block button sits in the bottom-right corner, below the hint row.
        int actionW = clamp(((panelW - innerPad * 2) - 4) / 2,
                58,
                tiny ? 82 : (compact ? 96 : 112));
        int actionsRightX = panelX + panelW - actionW - (tiny ? 6 : 10);
        int actionsLeftX = actionsRightX - actionW - 4;
        // The action row sits just above the status line. Everything in the top-down flow must end
        // above it.
        int actionY = statusY - btnH - 4;

        // ── Optional content rows. Each block lives between its predecessor
        // and the buttons row above. We never allow them to overlap each
        // other — we shrink the visible content if the room gets tight.
        int topDownMaxBottom = actionY - 4;     // hard ceiling for any text row
        // Normally directly below the avatar. When space is tight it is pulled up so at least one
        // info row still ends at the ceiling.
        int infoRowsY = Math.min(avatarY + avatarSize + 6, topDownMaxBottom - lineH);
        // The outer max keeps badges from starting above the info rows. The inner min pulls them
        // up to leave room for the badge reserve when space is short. Info rows are then cut off
        // at badgesY when drawn.
        int badgesY = Math.max(infoRowsY,
                Math.min(infoRowsY + infoReserveH, topDownMaxBottom - badgesReserveH));
        int aboutLabelY = Math.min(badgesY + badgesReserveH + 2, topDownMaxBottom - lineH);
        int aboutTextStartY = aboutLabelY + lineH + 2;
        // Can be zero. render() skips the About section entirely unless at least one line height
        // fits here.
        int aboutAvailH = Math.max(0, topDownMaxBottom - aboutTextStartY);

        int labelColW = clamp(panelW / 5, 52, 90);

        return new ProfileLayout(panelX, panelY, panelW, panelH,
                lineH, innerPad,
                titleY, coverY, coverH, avatarX, avatarY, avatarSize,
                textColX, textColY, textColW,
                labelColW,
                infoRowsY, badgesY, badgesReserveH, aboutLabelY, aboutTextStartY, aboutAvailH,
                actionY, btnH, actionW, actionsLeftX, actionsRightX,
                statusY, hintY,
                blockX, blockY, blockW, blockH,
                closeX, closeY, closeW, closeH,
                tiny, compact);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    protected void init() {
        super.init();
        ProfileLayout l = computeProfileLayout();

        addRenderableWidget(Button.builder(Component.translatable("iv.alliance.profile.close"),
                        b -> onClose())
                .bounds(l.closeX(), l.closeY(), l.closeW(), l.closeH())
                .build());

        if (VrrwCoffeeButton.shouldShow()) {
            addRenderableWidget(new VrrwCoffeeButton(
                    width / 2 + 106, height - 30, 150, 20));
        }

        // Action row — three slots laid out left-to-right:
        // Call · Message · Friend.
        // All start inactive; the fetch callback enables them once the
        // profile arrives, or init() does if it is already loaded.
        int actionTotalW = l.actionW();
        int actionGap = 6;
        // Each of the three buttons is at least 70 px wide. With actionW at most 112, (112 - 12) /
        // 3 = 33, so the 70 floor always wins and the row is 70 * 3 + 12 = 222 px, centred in the
        // panel.
        int thirdW = Math.max(70, (actionTotalW - actionGap * 2) / 3);
        // Centres the three-button row in the panel. It ignores actionsLeftX and actionsRightX
        // from the layout.
        int actionX = l.panelX() + (l.panelW() - (thirdW * 3 + actionGap * 2)) / 2;
        callButton = addRenderableWidget(Button.builder(
                        Component.translatable("iv.alliance.profile.call"),
                        b -> doStartCall())
                .bounds(actionX, l.actionY(), thirdW, l.actionH())
                .build());
        // Inactive until the profile says calls are allowed.
        callButton.active = false;
        messageButton = addRenderableWidget(Button.builder(
                        Component.translatable("iv.alliance.profile.message"),
                        b -> doOpenMessage())
                .bounds(actionX + thirdW + actionGap, l.actionY(), thirdW, l.actionH())
                .build());
        messageButton.active = false;
        friendButton = addRenderableWidget(Button.builder(
                        Component.translatable("iv.alliance.profile.friend_add"),
                        b -> doFriendButtonAction())
                .bounds(actionX + (thirdW + actionGap) * 2, l.actionY(), thirdW, l.actionH())
                .build());
        friendButton.active = false; // visibility + active controlled in refreshFriendButton()

        blockButton = addRenderableWidget(Button.builder(
                        Component.translatable("iv.alliance.profile.block"),
                        b -> doBlock())
                .bounds(l.blockX(), l.blockY(), l.blockW(), l.blockH())
                .build());
        blockButton.active = false;

        // A profile loaded before this init() re-enables the actions here.
        if (profile != null && !profile.isOwnProfile() && !asPublic) {
            messageButton.active = profile.allowPrivateMessages();
            callButton.active = profile.canCallMe();
            refreshFriendButton();
            blockButton.active = true;
        }

        // Only fetch if no profile has been loaded yet.
        if (profile == null && loading) {
            WixGroupsApiService.fetchAllianceProfile(
                    targetMemberToken, forGroupId, asPublic, (p, err) -> {
                        loading = false;
                        profile = p;
                        error = err;
                        // Actions stay disabled for one's own profile, for public views and when
                        // the fetch failed.
                        if (p != null && !p.isOwnProfile() && !asPublic) {
                            // Enable the actions according to the target's
                            // messaging preferences.
                            messageButton.active = p.allowPrivateMessages();
                            // Null check is redundant here, since init() set callButton before
                            // starting the fetch.
                            if (callButton != null) callButton.active = p.canCallMe();
                            refreshFriendButton();
                            blockButton.active = true;
                            if (!p.allowPrivateMessages()) {
                                statusLine = Component.translatable("iv.alliance.profile.dm_disabled").getString();
                            }
                        }
                    });
        }
    }

    private void doOpenMessage() {
        if (targetMemberToken == null || targetMemberToken.isEmpty()) return;
        Minecraft.getInstance().setScreen(new PrivateMessagingScreen(this, targetMemberToken));
    }

    /**
     * Starts a 1:1 voice call to the profile target through
     * {@link VoiceCallManager} and opens {@link VoiceCallScreen}; when the
     * call cannot be started a status message is shown instead.
     *
     * <p>If {@code profile} is null we silently bail.
     */
    private void doStartCall() {
        if (targetMemberToken == null || targetMemberToken.isEmpty()) return;
        // Needs the loaded profile for the peer's display name. Before that, or on failure, the
        // click does nothing.
        if (profile == null) return;
        // A missing or empty name falls back to the translated anonymous label before the call
        // starts.
        String peerName = (profile.displayName() == null || profile.displayName().isEmpty())
                          ? Component.translatable("iv.friends.anonymous").getString()
                          : profile.displayName();
        VoiceCall call =
                VoiceCallManager.getInstance()
                        .initiateCall(targetMemberToken, peerName);
        // A null call means the manager refused to start one. The user stays here and sees a
        // status line.
        if (call != null) {
            Minecraft.getInstance().setScreen(new VoiceCallScreen(this));
        } else {
            statusLine = Component.translatable("iv.call.start_failed").getString();
        }
    }

    /**
     * Single-button friend lifecycle:
     * <ul>
     *   <li>no relation → "Add Friend" (visible, active) — sends a new request.</li>
     *   <li>{@code theySentFriendRequest} → "Accept Friend" (visible, active) — accepts the pending request.</li>
     *   <li>{@code iSentFriendRequest} / {@code isFriend} → pending / already friends (visible, inactive) — informational.</li>
     * </ul>
     * The button is hidden entirely for the own profile, public views and
     * when the profile has a block relationship.
     */
    private void refreshFriendButton() {
        if (friendButton == null || profile == null) return;
        // Any block in either direction hides the button, as do own and public views. A hidden
        // button does not reset its label or active flag.
        if (profile.isOwnProfile() || asPublic || profile.iAmBlocked() || profile.blockedByMe()) {
            friendButton.visible = false;
            return;
        }
        friendButton.visible = true;
        if (profile.isFriend()) {
            friendButton.setMessage(Component.translatable("iv.alliance.profile.friend_already"));
            friendButton.active = false;
        } else if (profile.theySentFriendRequest()) {
            friendButton.setMessage(Component.translatable("iv.alliance.profile.friend_accept"));
            friendButton.active = true;
        } else if (profile.iSentFriendRequest()) {
            friendButton.setMessage(Component.translatable("iv.alliance.profile.friend_pending"));
            friendButton.active = false;
        } else {
            friendButton.setMessage(Component.translatable("iv.alliance.profile.friend_add"));
            friendButton.active = true;
        }
    }

    /**
     * Single click action for the friend button — decides between
     * sending a new request and accepting a pending one based on the
     * profile's current relationship state.
     */
    private void doFriendButtonAction() {
        if (profile == null || targetMemberToken == null || targetMemberToken.isEmpty()) return;
        // Pending or already-friend states keep the button inactive, so only these two branches
        // can be reached by a click.
        if (profile.isFriend()) return; // already friends, button is locked
        // An incoming request takes priority: accepting it makes the pair friends directly,
        // instead of sending a request back.
        if (profile.theySentFriendRequest()) {
            statusLine = Component.translatable("iv.friends.accepting").getString();
            // Disabled while the request is in flight so a double click cannot send twice. It is
            // only re-enabled on failure, or by refreshFriendButton() on success.
            friendButton.active = false;
            WixGroupsApiService.acceptFriendRequest(targetMemberToken, ok -> {
                statusLine = ok ? Component.translatable("iv.friends.accepted").getString()
                        : Component.translatable("iv.friends.accept_failed").getString();
                if (ok) {
                    // Update the cached profile so the button transitions
                    // to "Friend" without another server round-trip.
                    profile = cloneWithRelationship(profile, true, false, false);
                    refreshFriendButton();
                } else {
                    friendButton.active = true;
                }
            });
        } else {
            statusLine = Component.translatable("iv.friends.sending").getString();
            friendButton.active = false;
            WixGroupsApiService.sendFriendRequest(targetMemberToken, ok -> {
                statusLine = ok ? Component.translatable("iv.friends.request_sent").getString()
                        : Component.translatable("iv.friends.request_failed").getString();
                if (ok) {
                    // Marks our request as pending, which locks the button with the pending label.
                    profile = cloneWithRelationship(profile, false, true, false);
                    refreshFriendButton();
                } else {
                    friendButton.active = true;
                }
            });
        }
    }

    /**
     * Returns a new AllianceProfile with the relationship flags updated;
     * every other field is copied from {@code p}.
     */
    private GroupData.AllianceProfile cloneWithRelationship(
            GroupData.AllianceProfile p, boolean isFriend, boolean iSent, boolean theySent) {
        return new GroupData.AllianceProfile(
                p.memberToken(), p.displayName(), p.title(), p.aboutPlain(),
                p.allianceName(), p.allianceSlug(), p.rankKey(),
                p.serverName(), p.serverIp(),
                p.avatarUrl(), p.coverUrl(), p.wixProfileUrl(),
                p.wixIsPublic(), p.creatorBadge(), p.creatorChannelName(),
                p.isOwnProfile(), p.hasProfile(),
                p.allowPrivateMessages(), p.canCallMe(),
                isFriend, iSent, theySent,
                p.blockedByMe(), p.iAmBlocked());
    }

    /** Push a block relationship server-side. */
    private void doBlock() {
        if (targetMemberToken == null || targetMemberToken.isEmpty()) return;
        statusLine = Component.translatable("iv.alliance.profile.blocking").getString();
        // Disabled for the duration of the call and never re-enabled here, even when blocking
        // fails.
        blockButton.active = false;
        // Only the target token is set. The other arguments are passed as null.
        WixGroupsApiService.setMessagingPrefs(null, targetMemberToken, null,
                (ok, err) -> statusLine = ok
                        ? Component.translatable("iv.alliance.profile.blocked").getString()
                        : Component.translatable("iv.alliance.profile.block_failed").getString()
                          + (err != null ? ": " + err : ""));
    }

    /**
     * No-op: {@link #render} paints its own dim overlay, so the default
     * screen background is skipped.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Background dim
        g.fill(0, 0, width, height, 0xD0000000);

        // Layout pre-computed for current screen size + guiScale.
        ProfileLayout l = computeProfileLayout();
        int panelX = l.panelX();
        int panelY = l.panelY();
        int panelW = l.panelW();
        int panelH = l.panelH();
        int lineH = l.lineH();
        int innerPad = l.innerPad();

        final int labelColor = 0xFF8BA0B5;
        final int valueColor = 0xFFECF1F8;
        final int mutedColor = 0xFF5A6773;

        // ── Panel chrome ──
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0111820);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, 0xFF1E2A36);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, 0xFF0D1117);

        // Title
        g.drawCenteredString(font, Component.translatable("iv.alliance.profile.title"),
                panelX + panelW / 2, l.titleY(), 0xFFFFD700);

        // Cover-image banner — flat fill + remote texture when available.
        int coverX = panelX + 1;
        int coverW = panelW - 2;
        g.fill(coverX, l.coverY(), coverX + coverW, l.coverY() + l.coverH(), 0xFF0D1117);
        if (profile != null && profile.coverUrl() != null && !profile.coverUrl().isEmpty()) {
            ResourceLocation cover =
                    VRRWRemoteTextureCache.get(profile.coverUrl());
            // A missing texture starts a request and nothing is drawn this frame. Each later frame
            // checks the cache again, and the cover appears once it resolves.
            if (cover == null) VRRWRemoteTextureCache.request(profile.coverUrl(), rl -> {
            });
            if (cover != null) {
                g.blit(cover, coverX, l.coverY(), 0, 0, coverW, l.coverH(), coverW, l.coverH());
            }
        }

        // Loading / error states
        if (loading) {
            g.drawCenteredString(font, Component.translatable("iv.alliance.profile.loading"),
                    panelX + panelW / 2, panelY + panelH / 2, valueColor);
            // The early return skips super.render(), so the buttons are drawn here to keep Close
            // usable.
            renderWidgetsOnly(g, mouseX, mouseY, partialTick);
            return;
        }
        if (error != null) {
            g.drawCenteredString(font, Component.translatable("iv.alliance.profile.error"),
                    panelX + panelW / 2, panelY + panelH / 2 - 6, 0xFFFF6666);
            g.drawCenteredString(font, Component.literal(error),
                    panelX + panelW / 2, panelY + panelH / 2 + 6, mutedColor);
            renderWidgetsOnly(g, mouseX, mouseY, partialTick);
            return;
        }

        // hasProfile() false means the target shares nothing. The body is skipped and only a
        // notice and the widgets are drawn.
        if (profile == null || !profile.hasProfile()) {
            g.drawCenteredString(font, Component.translatable("iv.alliance.profile.nothing_shared"),
                    panelX + panelW / 2, panelY + panelH / 2, mutedColor);
            renderWidgetsOnly(g, mouseX, mouseY, partialTick);
            return;
        }

        // ── Row 1 — avatar + name/title ──
        // Avatar paints an outer ring; when the avatarUrl resolves to a
        // texture we blit it inside, otherwise "..." is shown while it
        // loads. Without an avatar URL a generic player glyph keeps the
        // slot recognisable.
        int avatarX = l.avatarX();
        int avatarY = l.avatarY();
        int avatarSize = l.avatarSize();
        boolean hasAvatar = profile.avatarUrl() != null && !profile.avatarUrl().isEmpty();
        if (hasAvatar) {
            ResourceLocation tex =
                    VRRWRemoteTextureCache.get(profile.avatarUrl());
            if (tex == null) VRRWRemoteTextureCache.request(profile.avatarUrl(), rl -> {
            });
            g.fill(avatarX - 2, avatarY - 2, avatarX + avatarSize + 2, avatarY + avatarSize + 2, 0xFF243040);
            if (tex != null) {
                g.blit(tex, avatarX, avatarY, 0, 0, avatarSize, avatarSize, avatarSize, avatarSize);
            } else {
                g.drawCenteredString(font, "...", avatarX + avatarSize / 2, avatarY + avatarSize / 2 - 4, mutedColor);
            }
        } else {
            g.fill(avatarX - 2, avatarY - 2, avatarX + avatarSize + 2, avatarY + avatarSize + 2, 0xFF1A2030);
            g.fill(avatarX, avatarY, avatarX + avatarSize, avatarY + avatarSize, 0xFF243040);
            g.drawCenteredString(font, "\uD83D\uDC64", avatarX + avatarSize / 2, avatarY + avatarSize / 2 - 4, mutedColor);
        }

        // Name + tagline column.
        int textColX = l.textColX();
        int textColY = l.textColY();
        int textColW = l.textColW();
        String nameStr = profile.displayName() != null
                ? stripParagraphCodes(profile.displayName())
                : Component.translatable("iv.alliance.profile.anonymous").getString();
        // Only a null name gets the muted anonymous style. An empty name draws as an empty string.
        int nameColor = profile.displayName() != null ? valueColor : mutedColor;
        // Clamp every text draw to textColW so the text column never
        // bleeds into the panel's right inset.
        String nameFit = truncateToWidth(nameStr, textColW);
        g.drawString(font, nameFit, textColX, textColY, nameColor, false);
        if (profile.title() != null && !profile.title().isEmpty()) {
            g.drawString(font,
                    truncateToWidth(stripParagraphCodes(profile.title()), textColW),
                    textColX, textColY + lineH, mutedColor, false);
        }

        // ── Info rows — Alliance / Rank / Server / IP ──
        // Rows stop before l.badgesY(), so they never reach the badge,
        // About section or action buttons. Every draw is also
        // clamped via truncateToWidth() so a long alliance name / IP
        // can't overflow into the panel's right inset.
        int rowY = l.infoRowsY();
        // Info rows stop at the badge row's top. A row is drawn only if it fully fits above that
        // limit.
        final int rowYLimit = l.badgesY();
        int labelColW = l.labelColW();
        final int rowLeftX = panelX + innerPad;
        final int valueX = rowLeftX + labelColW;
        final int maxValueW = Math.max(20, panelW - innerPad * 2 - labelColW);
        if (profile.allianceName() != null && !profile.allianceName().isEmpty()
            && rowY + lineH <= rowYLimit) {
            g.drawString(font, Component.translatable("iv.alliance.profile.alliance").getString() + ":",
                    rowLeftX, rowY, labelColor, false);
            g.drawString(font,
                    truncateToWidth(stripParagraphCodes(profile.allianceName()), maxValueW),
                    valueX, rowY, valueColor, false);
            rowY += lineH;
        }
        if (profile.rankKey() != null && !profile.rankKey().isEmpty()
            && rowY + lineH <= rowYLimit) {
            // An unknown or renamed rank key falls back to MEMBER instead of throwing during
            // render.
            AllianceRank rank = safeRank(profile.rankKey());
            g.drawString(font, Component.translatable("iv.alliance.profile.rank").getString() + ":",
                    rowLeftX, rowY, labelColor, false);
            String rankLabel = rank.getEmoji() + " " + rank.getDisplayName();
            g.drawString(font, truncateToWidth(rankLabel, maxValueW),
                    valueX, rowY, rank.getTitleColor() | 0xFF000000, false);
            rowY += lineH;
        }
        if (profile.serverName() != null && !profile.serverName().isEmpty()
            && rowY + lineH <= rowYLimit) {
            g.drawString(font, Component.translatable("iv.alliance.profile.server").getString() + ":",
                    rowLeftX, rowY, labelColor, false);
            g.drawString(font,
                    truncateToWidth(stripParagraphCodes(profile.serverName()), maxValueW),
                    valueX, rowY, valueColor, false);
            rowY += lineH;
            // The IP row is nested inside the server row, so an IP without a server name is never
            // drawn.
            if (profile.serverIp() != null && !profile.serverIp().isEmpty()
                && rowY + lineH <= rowYLimit) {
                g.drawString(font,
                        Component.translatable("ui.intelligentvillagers.profile.ip_label"),
                        rowLeftX, rowY, labelColor, false);
                g.drawString(font,
                        truncateToWidth(stripParagraphCodes(profile.serverIp()), maxValueW),
                        valueX, rowY, valueColor, false);
                rowY += lineH;
            }
        }

        // ── Creator badge (optional) ──
        // Drawn as plain text; its click hot-spot is a rectangle
        // handled in mouseClicked().
        int badgeY = l.badgesY();
        final int badgeYLimit = l.aboutLabelY();
        if (profile.creatorBadge() && badgeY + lineH <= badgeYLimit) {
            String cLabel = "\u25B6 VRRW Creator" +
                            (profile.creatorChannelName() != null && !profile.creatorChannelName().isEmpty()
                                    ? " · " + profile.creatorChannelName()
                                    : "");
            g.drawString(font,
                    truncateToWidth(cLabel, panelW - innerPad * 2),
                    rowLeftX, badgeY, 0xFFE74C3C, false);
            // Stash hit-box for the click handler; it starts 2 px
            // above the label and spans the panel's inner width.
            creatorBadgeHitBox = new int[]{
                    rowLeftX, badgeY - 2,
                    panelX + panelW - innerPad, badgeY + lineH
            };
            badgeY += lineH;
        } else {
            creatorBadgeHitBox = null;
        }

        // ── About section ──
        // Only drawn when at least one line fits above the action row.
        // Wrapped via MC's font.split() and cut off after the lines
        // that fit.
        if (profile.aboutPlain() != null && !profile.aboutPlain().isEmpty()
            && l.aboutAvailH() >= lineH) {
            g.drawString(font, Component.translatable("iv.alliance.profile.about").getString() + ":",
                    rowLeftX, l.aboutLabelY(), labelColor, false);
            int wrapWidth = panelW - 2 * innerPad;
            // At least one line, since the section only runs when aboutAvailH is at least lineH.
            // Example: aboutAvailH 50 with lineH 12 gives 4 lines.
            int maxLines = Math.max(1, l.aboutAvailH() / lineH);
            List<FormattedCharSequence> lines =
                    font.split(Component.literal(stripParagraphCodes(profile.aboutPlain())), wrapWidth);
            int drawn = 0;
            int lineY = l.aboutTextStartY();
            for (FormattedCharSequence ln : lines) {
                if (drawn >= maxLines) break;
                g.drawString(font, ln, rowLeftX, lineY, valueColor, false);
                lineY += lineH;
                drawn++;
            }
        }

        // Hint — "hidden" when none of the main fields are shared,
        // "edit" on the own profile. Anchored to the (bottom-anchored)
        // hintY slot so it never collides with the action row above it.
        String hintText = null;
        // Tests for null only. Empty strings count as shared, so they do not trigger the hidden
        // hint.
        if (profile.displayName() == null && profile.allianceName() == null
            && profile.rankKey() == null && profile.serverName() == null) {
            hintText = Component.translatable("iv.alliance.profile.hidden_hint").getString();
        } else if (profile.isOwnProfile()) {
            hintText = Component.translatable("iv.alliance.profile.edit_hint").getString();
        }
        if (hintText != null) {
            g.drawCenteredString(font,
                    truncateToWidth(hintText, panelW - innerPad * 2),
                    panelX + panelW / 2, l.hintY(), mutedColor);
        }

        // Status line — anchored to the row above the hint row, so it
        // can never push the action buttons off-panel.
        if (statusLine != null && !statusLine.isEmpty()) {
            g.drawCenteredString(font,
                    truncateToWidth(statusLine, panelW - innerPad * 2),
                    panelX + panelW / 2, l.statusY(), 0xFFCCCCCC);
        }

        // Draws the widgets on top of the custom panel. renderBackground() is empty, so the panel
        // fill is not painted over.
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Renders the registered widgets WITHOUT touching our manual chrome.
     * Used in the loading / error / empty states where we want the close
     * button to remain clickable.
     */
    private void renderWidgetsOnly(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable widget : renderables) {
            widget.render(g, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Text sanitiser for the profile fields rendered by this screen
     * (display name, tagline, bio, alliance name, server name, server IP).
     *
     * <p>This pipeline:
     * <ol>
     *   <li>Replaces the legacy {@code §} formatting character with an
     *       ampersand so a colour code in the text cannot change the
     *       screen's text styling.</li>
     *   <li>Drops every code point whose {@link Character#getType(int)} is
     *       a control, format, private-use or surrogate character —
     *       invisible characters such as zero-width marks, bidi overrides
     *       and byte-order marks.</li>
     * </ol>
     *
     * <p>Newlines and tabs are preserved so the multi-line "About me"
     * field still wraps naturally. A null input yields an empty string.
     */
    private static String stripParagraphCodes(String s) {
        // Null and empty input both yield "", so callers can pass optional profile fields straight
        // in.
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        final int len = s.length();
        for (int i = 0; i < len; ) {
            // Walks by code point, not by char, so a supplementary character is tested as a whole.
            // Its surrogate halves are never dropped one by one by the SURROGATE filter below.
            int cp = s.codePointAt(i);
            int step = Character.charCount(cp);
            int type = Character.getType(cp);
            // Checked before the type filter. Every § becomes '&', so no formatting code reaches
            // the drawn string.
            if (cp == '\u00A7') {
                // Neutralise legacy formatting codes.
                out.append('&');
            } else if (cp == '\n' || cp == '\t') {
                out.appendCodePoint(cp);
            } else if (type != Character.FORMAT
                       && type != Character.CONTROL
                       && type != Character.PRIVATE_USE
                       && type != Character.SURROGATE) {
                out.appendCodePoint(cp);
            }
            i += step;
        }
        return out.toString();
    }

    /**
     * Returns the longest prefix of {@code text} that fits inside
     * {@code maxPx} pixels at the current screen's MC font, with a
     * trailing ellipsis appended when truncation occurred. Uses a
     * binary search over the prefix length.
     */
    private String truncateToWidth(String text, int maxPx) {
        // A null or empty text is returned as it is, not turned into "". A maxPx of zero or less
        // returns the text untruncated.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        // Text that already fits is returned without an ellipsis. Only clipped text gains the
        // trailing "…".
        if (font.width(text) <= maxPx) return text;
        final String ellipsis = "…";
        int elPx = font.width(ellipsis);
        // Floored at zero so that when the ellipsis alone is wider than maxPx, the search ends at
        // an empty prefix. The result is then just the ellipsis, which may still be wider than
        // maxPx.
        int room = Math.max(0, maxPx - elPx);
        int lo = 0;
        int hi = text.length();
        while (lo < hi) {
            // Upper-biased midpoint, so when lo = hi - 1 the search still moves forward. With a
            // lower midpoint, setting lo = mid would repeat forever.
            int mid = (lo + hi + 1) / 2;
            // Finds the longest prefix whose width fits in room. room already excludes the
            // ellipsis width, so prefix plus ellipsis stays within maxPx.
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    // ── Helpers ──

    private static AllianceRank safeRank(String key) {
        // valueOf throws on an unknown name and on a null key. Both fall back to MEMBER.
        try {
            return AllianceRank.valueOf(key);
        } catch (Exception ignored) {
            return AllianceRank.MEMBER;
        }
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Catches the creator-badge click hot-spot before delegating to the
     * standard widget tree. When the profile carries a creator badge,
     * the rendered label leaves a clickable rectangle anchored to the
     * bounds the {@link #render} body drew — see
     * {@link #creatorBadgeHitBox}. A left-click there opens
     * {@link CreatorChannelPageScreen} for that creator's
     * channel; everything else is passed through to
     * {@link Screen#mouseClicked(double, double, int)} so the buttons
     * keep working.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only a left click inside the stored rectangle counts, edges included. Anything else goes
        // to the normal widget handling.
        if (button == 0
            && creatorBadgeHitBox != null
            && profile != null
            && mx >= creatorBadgeHitBox[0] && mx <= creatorBadgeHitBox[2]
            && my >= creatorBadgeHitBox[1] && my <= creatorBadgeHitBox[3]) {
            Minecraft.getInstance().setScreen(
                    new CreatorChannelPageScreen(this, profile.memberToken()));
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Inner record holding every computed layout dimension for the
     * current screen + scale. Pre-computed in {@link #computeProfileLayout()}
     * so {@code init()} and {@code render()} share one source of truth
     * and never disagree on a Y position.
     */
    private record ProfileLayout(
            int panelX, int panelY, int panelW, int panelH,
            int lineH, int innerPad,
            int titleY, int coverY, int coverH,
            int avatarX, int avatarY, int avatarSize,
            int textColX, int textColY, int textColW,
            int labelColW,
            int infoRowsY, int badgesY, int badgesReserveH,
            int aboutLabelY, int aboutTextStartY, int aboutAvailH,
            int actionY, int actionH, int actionW,
            int actionsLeftX, int actionsRightX,
            int statusY, int hintY,
            int blockX, int blockY, int blockW, int blockH,
            int closeX, int closeY, int closeW, int closeH,
            boolean tiny, boolean compact
    ) {
    }
}
