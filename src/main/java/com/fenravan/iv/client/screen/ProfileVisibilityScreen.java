package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.voice.call.CallVisibility;
import com.fenravan.iv.client.voice.call.WebRTCBinaryManager;
import com.fenravan.iv.diplomacy.AllianceRank;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Profile visibility toggles. Lets a member control which parts of their
 * alliance profile other members can see (alliance name, rank, real name,
 * profile picture), whether private messages are allowed, who may call them,
 * and whether the server address bound to the alliance is shown.
 *
 * <p>The layout is scale-aware: on compact and tiny GUI scales the rows,
 * paddings and the avatar header shrink so everything stays above the
 * bottom buttons. See {@link #computeVisibilityLayout()}.
 */
public class ProfileVisibilityScreen extends Screen {

    private final Screen parent;
    private final String forGroupId;

    private GroupData.MyAllianceProfile profile;
    private boolean loading = true;
    private String status = "";

    private boolean showAlliance;
    private boolean showRank;
    private boolean showRealName;
    private boolean showProfilePicture;
    private boolean allowPrivateMessages = false;
    private CallVisibility callVisibility = CallVisibility.NOBODY;
    private boolean showServerIp;

    // Last values the server confirmed; the follow-up save calls compare against these.
    private boolean savedShowServerIp;
    private boolean savedAllowPrivateMessages;
    private boolean savedLegacyCallFlag;
    private String savedCallWire;

    private Button saveButton;

    // Toggle layout cache — populated from computeVisibilityLayout() in render()
    // and read back by mouseClicked().
    private static final int TOGGLE_COUNT = 5;
    private int togglesY;
    private int togglesLeftX;
    private int togglesRowH = 20;
    private int checkboxSize = 10;
    private int serverIpY;

    // Call-visibility tri-state row cache.
    private int callVizLabelY;
    private int callVizRowY;
    private final int[] callVizBtnX = new int[3];
    private final int[] callVizBtnW = new int[3];
    private int callVizBtnH = 14;

    // Voice-lib opt-in. While the WebRTC lib isn't installed the screen
    // shows a "Download voice library" button instead of the call-visibility
    // row; once installed the button is gone.
    private boolean voiceLibInstalled;
    private boolean voiceLibDownloading;
    private String voiceLibStatus = "";
    // Hit-rect for the install button (set by render()).
    private int voiceLibBtnX, voiceLibBtnY, voiceLibBtnW, voiceLibBtnH;

    public ProfileVisibilityScreen(Screen parent, String forGroupId) {
        super(Component.translatable("iv.alliance.visibility.title"));
        this.parent = parent;
        this.forGroupId = forGroupId;
    }

    /**
     * Scale-aware layout snapshot. Compact and tiny scales use smaller
     * rows, paddings and avatar box.
     */
    private record VisibilityLayout(
            int centerX, int titleY,
            int headerX, int headerY, int headerW, int headerH,
            int avatarBoxSize, int avatarBoxX, int avatarBoxY,
            int textStartX, int headerLineH,
            int togglesY, int togglesLeftX, int togglesRowH, int checkboxSize,
            int callVizLabelY, int callVizRowY, int callVizBtnH,
            int serverIpY,
            int hintY, int statusY,
            int bottomButtonsY, int closeW, int closeH,
            boolean tiny, boolean compact) {}

    /**
     * Both flags are derived from the same width and GUI scale on every call, so init() and
     * render() always agree. Tiny implies compact in practice: width <= 420 is also <= 560, and
     * scale >= 4.5 is also >= 3.5. For example, width 600 at scale 2 gives neither flag, so lineH
     * 12, rows 18, headerY 32, headerW 440, headerX 80, togglesY 92, togglesLeftX 120, call label
     * at 190, chip row at 206 and server IP row at 232.
     */
    private VisibilityLayout computeVisibilityLayout() {
        double gs = net.minecraft.client.Minecraft.getInstance().getWindow().getGuiScale();
        // Compact applies on narrow windows or large GUI scales; either condition alone is enough.
        boolean compact = width  <= 560 || gs >= 3.5;
        boolean tiny    = width  <= 420 || gs >= 4.5;

        int centerX = width / 2;
        int lineH = tiny ? 10 : (compact ? 11 : 12);
        int togglesRowH = tiny ? 14 : (compact ? 16 : 18);
        int checkboxSize = tiny ? 9 : 10;
        int closeH = tiny ? 14 : 18;
        int closeW = tiny ? 60 : (compact ? 72 : 80);
        int titleY = tiny ? 6 : 12;
        int headerY = titleY + lineH + (tiny ? 4 : 8);

        int avatarBox = tiny ? 26 : (compact ? 34 : 40);
        // The header is always at least 6px taller than the avatar box, so the box keeps a 3px
        // margin above and below. At the compact size, 34 + 6 = 40 matches the floor.
        int headerH = Math.max(avatarBox + 6, tiny ? 34 : (compact ? 40 : 46));
        // The header width is clamped to at least 280 even when width - 40 is smaller, so on very
        // narrow windows the card can extend past the screen edges.
        int headerW = clamp(width - 40, 280, tiny ? 320 : (compact ? 380 : 440));
        int headerX = centerX - headerW / 2;
        int avatarBoxX = headerX + 6;
        int avatarBoxY = headerY + (headerH - avatarBox) / 2;
        int textStartX = headerX + avatarBox + 14;

        int togglesY = headerY + headerH + (tiny ? 8 : 14);
        // The toggle column sits half the header width minus 18 left of centre, clamped to
        // 100..180. With a 440px header that is 202, clamped to 180.
        int togglesPadX = clamp(headerW / 2 - 18, 100, 180);
        int togglesLeftX = centerX - togglesPadX;
        // Five fixed rows end here. The call-visibility block and the server IP row are stacked
        // below this point, so changing TOGGLE_COUNT moves every later row.
        int togglesEndY = togglesY + TOGGLE_COUNT * togglesRowH;

        int callVizLabelY = togglesEndY + (tiny ? 4 : 8);
        int callVizRowY = callVizLabelY + lineH + (tiny ? 2 : 4);
        int callVizBtnH = tiny ? 12 : 14;

        // The server IP row always sits below the chip row, whether the chips or the voice-lib
        // card are drawn, because both occupy the same slot.
        int serverIpY = callVizRowY + callVizBtnH + (tiny ? 8 : 12);

        // The bottom rows are anchored to the screen height, not to the toggles. On short windows
        // the hint and status lines can therefore overlap the toggle block; only the scale flags
        // shrink things to reduce that.
        int bottomButtonsY = height - closeH - (tiny ? 6 : 10);
        int statusY = bottomButtonsY - lineH - (tiny ? 4 : 6);
        int hintY = statusY - lineH - (tiny ? 4 : 6);

        return new VisibilityLayout(centerX, titleY, headerX, headerY, headerW, headerH,
                avatarBox, avatarBoxX, avatarBoxY, textStartX, lineH,
                togglesY, togglesLeftX, togglesRowH, checkboxSize,
                callVizLabelY, callVizRowY, callVizBtnH,
                serverIpY, hintY, statusY,
                bottomButtonsY, closeW, closeH, tiny, compact);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    @Override
    protected void init() {
        super.init();

        refreshVoiceLibState();

        // The layout is recomputed when the screen is initialised, so the buttons are repositioned
        // after each window resize.
        VisibilityLayout vl = computeVisibilityLayout();

        // Close on the left, Save on the right of the center line.
        addRenderableWidget(Button.builder(
                Component.translatable("iv.alliance.visibility.close"),
                b -> onClose()
        ).bounds(vl.centerX() - vl.closeW() - 6, vl.bottomButtonsY(), vl.closeW(), vl.closeH()).build());

        saveButton = addRenderableWidget(Button.builder(
                Component.translatable("iv.alliance.visibility.save"),
                b -> doSave()
        ).bounds(vl.centerX() + 6, vl.bottomButtonsY(), vl.closeW(), vl.closeH()).build());
        // Save stays disabled until the profile fetch succeeds, because doSave() needs the loaded
        // profile and its groupId.
        saveButton.active = false;

        // "Preview as Public" — opens our own profile as others see it.
        int previewW = Math.max(100, vl.closeW() + 40);
        addRenderableWidget(Button.builder(
                Component.translatable("iv.alliance.visibility.preview"),
                b -> doPreviewAsPublic()
        ).bounds(vl.centerX() - previewW / 2, vl.bottomButtonsY() - vl.closeH() - 4, previewW, vl.closeH()).build());

        // The callback fills every toggle from the server copy. Until it runs, loading stays true
        // and render() shows only the loading line and the widgets.
        WixGroupsApiService.fetchMyAllianceProfile(forGroupId, (p, err) -> {
            loading = false;
            if (p != null) {
                profile = p;
                showAlliance = p.showAllianceOnProfile();
                showRank = p.showRankOnProfile();
                showRealName = p.showRealNameInChat();
                showProfilePicture = p.showProfilePicture();
                allowPrivateMessages = p.allowPrivateMessages();
                // Prefer the tri-state callVisibility field; fall back to
                // the legacy boolean when it is absent.
                GroupData.SocialMeta s = p.social();
                // A null social block or a null wire value both fall back to the boolean
                // allowIncomingCalls, so older profiles still open with a sensible call setting.
                if (s != null && s.callVisibility() != null) {
                    this.callVisibility = CallVisibility.fromWire(s.callVisibility());
                    savedCallWire = s.callVisibility();
                } else {
                    this.callVisibility = CallVisibility.fromLegacyBoolean(p.allowIncomingCalls());
                    savedCallWire = this.callVisibility.wireValue();
                }
                showServerIp = p.showServerIp();
                savedShowServerIp = showServerIp;
                savedAllowPrivateMessages = allowPrivateMessages;
                savedLegacyCallFlag = p.allowIncomingCalls();
                saveButton.active = true;
            } else {
                // When both the profile and the error are null, a fixed English message is shown
                // instead of a blank status.
                status = err != null ? err : "Failed to load profile";
                // Nothing to save without a loaded profile.
                saveButton.active = false;
            }
        });

        // Identity lock: badge-wearing creators and alliance admins cannot
        // hide their real name or profile picture; those two toggles render
        // as a locked info card instead. Regular members keep both editable.
        identityLocked = false;
        WixGroupsApiService.fetchMyCreatorProfile((prof, err) -> {
            if (prof != null && prof.badgeEnabled()) {
                identityLocked = true;
            }
        });
        WixGroupsApiService.checkAmIAdmin((isAdm, err) -> {
            // Boolean.TRUE.equals treats a null result (for example, on error) as not admin,
            // without unboxing null.
            if (Boolean.TRUE.equals(isAdm)) identityLocked = true;
        });
    }

    /** True when this account wears a privileged identity and must not
     *  hide its real name / avatar. See {@link #init()}. */
    private boolean identityLocked;

    /**
     * The hit boxes come from the fields cached in render(), so clicks before the first frame use
     * the field defaults. The order here decides precedence: toggle rows, then the voice-lib
     * button or the chips, then the server IP row, and finally the widgets.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Toggle rows first. Row order is fixed:
        //   0: showAlliance
        //   1: showRank
        //   2: showRealName
        //   3: showProfilePicture
        //   4: allowPrivateMessages
        for (int i = 0; i < TOGGLE_COUNT; i++) {
            // Only the checkbox square is clickable, not the label next to it.
            int by = togglesY + i * togglesRowH;
            if (mouseX >= togglesLeftX && mouseX < togglesLeftX + checkboxSize
                    && mouseY >= by && mouseY < by + checkboxSize) {
                // Identity lock: the real-name (i == 2) and avatar (i == 3)
                // toggles can't be changed; the click is swallowed.
                if (identityLocked && (i == 2 || i == 3)) return true;
                switch (i) {
                    case 0 -> showAlliance = !showAlliance;
                    case 1 -> showRank = !showRank;
                    case 2 -> showRealName = !showRealName;
                    case 3 -> showProfilePicture = !showProfilePicture;
                    case 4 -> allowPrivateMessages = !allowPrivateMessages;
                    default -> { /* no-op */ }
                }
                return true;
            }
        }
        // Voice-lib install button — only if not yet installed.
        if (!voiceLibInstalled) {
            // A zero width means render() has not placed the card, which prevents a click from
            // matching an empty rectangle at the origin.
            if (voiceLibBtnW > 0
                    && mouseX >= voiceLibBtnX && mouseX < voiceLibBtnX + voiceLibBtnW
                    && mouseY >= voiceLibBtnY && mouseY < voiceLibBtnY + voiceLibBtnH) {
                doInstallVoiceLib();
                return true;
            }
        } else {
            // Call-visibility tri-state buttons.
            for (int i = 0; i < 3; i++) {
                // render() sets width 0 and x -1 for the chips while the gate is shown, so
                // leftover chip positions cannot match.
                if (callVizBtnW[i] > 0
                        && mouseX >= callVizBtnX[i] && mouseX < callVizBtnX[i] + callVizBtnW[i]
                        && mouseY >= callVizRowY && mouseY < callVizRowY + callVizBtnH) {
                    // The chip index order must match vizValues in render(): 0 is everyone, 1 is
                    // friends, 2 is nobody.
                    callVisibility = switch (i) {
                        case 0 -> CallVisibility.EVERYONE;
                        case 1 -> CallVisibility.FRIENDS_ONLY;
                        default -> CallVisibility.NOBODY;
                    };
                    return true;
                }
            }
        }
        // Server-IP row click target.
        if (profile != null && profile.boundServerId() != null && !profile.boundServerId().isEmpty()) {
            if (mouseX >= togglesLeftX && mouseX < togglesLeftX + checkboxSize
                    && mouseY >= serverIpY && mouseY < serverIpY + checkboxSize) {
                showServerIp = !showServerIp;
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Save is split into several requests. The visibility flags go first, and the server IP,
     * messaging prefs and call visibility are sent only after it reports success, each only when
     * it differs from the last value the server confirmed.
     */
    private void doSave() {
        if (profile == null) return;
        String groupId = profile.groupId();
        // A null or empty groupId is sent under the personal key instead of being skipped.
        if (groupId == null || groupId.isEmpty()) {
            // Fall back to the personal profile.
            groupId = "personal:self";
        }
        status = Component.translatable("iv.alliance.visibility.saving").getString();
        // Drop the cached public member list so the change shows up.
        WixGroupsApiService.clearPublicMembersCache();
        WixGroupsApiService.setProfileVisibility(
                groupId, showAlliance, showRank, showRealName, showProfilePicture,
                ok -> {
                    if (ok) {
                        status = Component.translatable("iv.alliance.visibility.saved").getString();
                        // The server IP toggle is saved through the group meta
                        // call on the same Save click; `null` leaves the
                        // other field unchanged.
                        if (showServerIp != savedShowServerIp) {
                            final boolean sentIp = showServerIp;
                            WixGroupsApiService.setGroupMeta(
                                    profile.groupId(),
                                    profile.allianceSlug(),
                                    null,
                                    sentIp,
                                    ok2 -> {
                                        // A failure of any follow-up call only downgrades the
                                        // status to partial; the earlier "saved" text is
                                        // overwritten.
                                        if (!ok2) status = Component.translatable("iv.alliance.visibility.save_partial").getString();
                                        else savedShowServerIp = sentIp;
                                    });
                        }
                        // Persist changed messaging prefs (DM toggle + legacy call boolean).
                        boolean dmChanged = allowPrivateMessages != savedAllowPrivateMessages;
                        final boolean sentDm = allowPrivateMessages;
                        // The legacy boolean is true for both EVERYONE and FRIENDS_ONLY, so moving
                        // between those two changes only the tri-state value, not this flag.
                        boolean legacyCallFlag = callVisibility != CallVisibility.NOBODY;
                        boolean legacyCallChanged = legacyCallFlag != savedLegacyCallFlag;
                        if (dmChanged || legacyCallChanged) {
                            // A null argument leaves that preference unchanged, so only the fields
                            // that actually differ are written.
                            WixGroupsApiService.setMessagingPrefs(
                                    dmChanged ? allowPrivateMessages : null,
                                    legacyCallChanged ? legacyCallFlag : null,
                                    null, null, (ok2, err) -> {
                                        if (!ok2) status = Component.translatable("iv.alliance.visibility.save_partial").getString();
                                        else {
                                            if (dmChanged) savedAllowPrivateMessages = sentDm;
                                            if (legacyCallChanged) savedLegacyCallFlag = legacyCallFlag;
                                        }
                                    });
                        }
                        // Tri-state call visibility — sent only when it actually changed.
                        String oldWire = savedCallWire;
                        final String sentWire = callVisibility.wireValue();
                        if (!sentWire.equals(oldWire)) {
                            WixGroupsApiService.setCallVisibility(sentWire, ok2 -> {
                                if (!ok2) status = Component.translatable("iv.alliance.visibility.save_partial").getString();
                                else savedCallWire = sentWire;
                            });
                        }
                    }
                    else status = Component.translatable("iv.alliance.visibility.save_failed").getString();
                });
    }

    /** Refresh the cached install flag. */
    private void refreshVoiceLibState() {
        voiceLibInstalled = WebRTCBinaryManager.isInstalled();
    }

    /** Start the WebRTC binary install when the user clicks the install
     *  button. The UI flips to the "downloading" state and re-reads
     *  {@link WebRTCBinaryManager#isInstalled()} when the future
     *  completes. */
    private void doInstallVoiceLib() {
        // This prevents a second install from starting while one is running or after the library
        // is already present.
        if (voiceLibDownloading || voiceLibInstalled) return;
        if (!WebRTCBinaryManager.isPlatformSupported()) {
            voiceLibStatus = Component.translatable("iv.alliance.visibility.voice_lib_unsupported").getString();
            return;
        }
        voiceLibDownloading = true;
        voiceLibStatus = Component.translatable("iv.alliance.visibility.voice_lib_downloading").getString();
        // The future may complete off the client thread, so the flag and status updates are posted
        // back to it with execute.
        WebRTCBinaryManager.installIfMissing().thenAccept(ok -> {
            // Hop back onto the client thread for the state refresh + UI flip.
            net.minecraft.client.Minecraft.getInstance().execute(() -> {
                voiceLibDownloading = false;
                refreshVoiceLibState();
                // The outcome is read from isInstalled() again rather than from ok, so the UI
                // reflects the actual state on disk.
                voiceLibStatus = voiceLibInstalled
                        ? Component.translatable("iv.alliance.visibility.voice_lib_installed").getString()
                        : Component.translatable("iv.alliance.visibility.voice_lib_install_failed").getString();
            });
        });
    }

    /** Open our own profile as the public sees it. Needs a member id;
     *  without one a status line asks the user to log in. */
    private void doPreviewAsPublic() {
        // Preview is a no-op until the profile is loaded, because it needs profile.groupId().
        if (profile == null) return;
        String myToken = WixGroupsApiService.getMemberId();
        if (myToken == null || myToken.isEmpty()) {
            status = Component.translatable("iv.alliance.visibility.preview_need_login").getString();
            return;
        }
        net.minecraft.client.Minecraft.getInstance().setScreen(
                new PlayerProfileScreen(this, myToken, profile.groupId(), true));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // no-op: custom dim in render()
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // This replaces the default background; renderBackground is disabled so the dim is painted
        // exactly once.
        g.fill(0, 0, width, height, 0xD0000000);

        VisibilityLayout vl = computeVisibilityLayout();

        // Cache layout values so render + mouseClicked agree on row positions.
        togglesY = vl.togglesY();
        togglesLeftX = vl.togglesLeftX();
        togglesRowH = vl.togglesRowH();
        checkboxSize = vl.checkboxSize();
        serverIpY = vl.serverIpY();

        callVizLabelY = vl.callVizLabelY();
        callVizRowY = vl.callVizRowY();
        callVizBtnH = vl.callVizBtnH();

        // Title
        g.drawCenteredString(font, Component.translatable("iv.alliance.visibility.title"),
                vl.centerX(), vl.titleY(), 0xFFFFD700);

        if (loading) {
            g.drawCenteredString(font, Component.translatable("iv.alliance.visibility.loading"),
                    vl.centerX(), height / 2, 0xFFCCCCCC);
            // The widgets are drawn here without super.render so the vanilla background is not
            // painted over the dim.
            renderWidgetsOnly(g, mouseX, mouseY, partialTick);
            return;
        }

        int headerX = vl.headerX();
        int headerY = vl.headerY();
        int headerW = vl.headerW();
        int headerH = vl.headerH();

        // Header card with a top highlight and bottom shadow line.
        g.fill(headerX, headerY, headerX + headerW, headerY + headerH, 0xF0111820);
        g.fill(headerX, headerY, headerX + headerW, headerY + 1, 0xFF1E2A36);
        g.fill(headerX, headerY + headerH - 1, headerX + headerW, headerY + headerH, 0xFF0D1117);

        int headerLineH = vl.headerLineH();
        int textStartX = vl.textStartX();
        // At least 40px is kept for header text even when the card is too narrow.
        int textMaxW = Math.max(40, (headerX + headerW - 10) - textStartX);

        // Alliance name, right-aligned on the nickname row; its width is
        // reserved so the nickname doesn't run into it.
        int allianceReservedW = 0;
        if (profile.allianceName() != null && !profile.allianceName().isEmpty()) {
            // The alliance name is capped at a third of the header. Its width plus 14px is
            // reserved so the nickname truncates before reaching it.
            String al = truncateToWidth(stripParagraphCodes(profile.allianceName()), headerW / 3);
            int alW = font.width(al);
            g.drawString(font, al, headerX + headerW - alW - 10, headerY + 6,
                    0xFFAACCEE, false);
            allianceReservedW = alW + 14;
        }

        // Nickname (single line).
        int nickMaxW = Math.max(40, textMaxW - allianceReservedW);
        String nick = (profile.nickname() != null && !profile.nickname().isEmpty())
                ? stripParagraphCodes(profile.nickname())
                : Component.translatable("iv.alliance.profile.anonymous").getString();
        g.drawString(font, truncateToWidth(nick, nickMaxW), textStartX, headerY + 6, 0xFFECF1F8, false);

        // Title — hidden on tiny scales.
        if (profile.title() != null && !profile.title().isEmpty() && !vl.tiny()) {
            g.drawString(font, truncateToWidth(stripParagraphCodes(profile.title()), textMaxW), textStartX,
                    headerY + 6 + headerLineH, 0xFF8A96A5, false);
        }

        // Rank label (single-line, hard-clipped to text budget).
        AllianceRank rank = rankOrNull(profile.rankKey());
        // On tiny scales the title line is skipped, so the rank moves up into the second line.
        int rankLineY = headerY + 6 + headerLineH * (vl.tiny() ? 1 : 2);
        // Keep the rank line inside the card.
        rankLineY = Math.min(rankLineY, headerY + headerH - headerLineH - 2);
        if (rank != null) {
            String rankLabel = rank.getEmoji() + " " + rank.getDisplayName();
            // The alpha is forced to opaque, since a colour without an alpha byte would otherwise
            // draw invisible.
            int rankColor = (rank.getTitleColor()) | 0xFF000000;
            g.drawString(font, truncateToWidth(rankLabel, textMaxW), textStartX, rankLineY, rankColor, false);
        } else {
            g.drawString(font, Component.translatable("iv.alliance.visibility.no_rank").getString(),
                    textStartX, rankLineY, 0xFF5A6773, false);
        }

        // Avatar — drawn ON TOP of the header fill, sized from the
        // scale-aware layout.
        int avatarBox = vl.avatarBoxSize();
        int avatarBoxX = vl.avatarBoxX();
        int avatarBoxY = vl.avatarBoxY();
        g.fill(avatarBoxX, avatarBoxY, avatarBoxX + avatarBox, avatarBoxY + avatarBox, 0xFF243040);
        int avX = avatarBoxX + 1;
        int avY = avatarBoxY + 1;
        int avSize = avatarBox - 2;
        if (profile.avatarUrl() != null && !profile.avatarUrl().isEmpty()) {
            // A null texture means the image is not ready yet. A request is made and "..." is
            // drawn until a later frame finds it cached, so the request can repeat on every frame
            // while loading.
            ResourceLocation tex = VRRWRemoteTextureCache.get(profile.avatarUrl());
            if (tex == null) {
                VRRWRemoteTextureCache.request(profile.avatarUrl(), rl -> { /* will appear next frame */ });
            }
            if (tex != null) {
                g.blit(tex, avX, avY, 0, 0, avSize, avSize, avSize, avSize);
            } else {
                g.drawCenteredString(font, "...", avX + avSize / 2, avY + avSize / 2 - 4, 0xFF5A6773);
            }
        } else {
            g.drawCenteredString(font, Component.translatable("iv.alliance.visibility.no_avatar_mini").getString(),
                    avX + avSize / 2, avY + avSize / 2 - 4, 0xFF5A6773);
        }

        // Toggle rows.
        String[] labels = new String[] {
                Component.translatable("iv.alliance.visibility.show_alliance").getString(),
                Component.translatable("iv.alliance.visibility.show_rank").getString(),
                Component.translatable("iv.alliance.visibility.show_real_name").getString(),
                Component.translatable("iv.alliance.visibility.show_profile_picture").getString(),
                Component.translatable("iv.alliance.visibility.allow_private_messages").getString()
        };
        boolean[] values = new boolean[] {
                showAlliance, showRank, showRealName, showProfilePicture, allowPrivateMessages
        };

        // The label width runs from after the checkbox and its 6px gap to 8px inside the header's
        // right edge, with a floor of 40.
        int labelMaxW = Math.max(40, (headerX + headerW) - (vl.togglesLeftX() + vl.checkboxSize() + 6) - 8);
        for (int i = 0; i < TOGGLE_COUNT; i++) {
            int by = vl.togglesY() + i * vl.togglesRowH();
            if (identityLocked && (i == 2 || i == 3)) {
                // Locked identity toggles: real name (2) and avatar (3) share
                // one info card spanning both rows.
                if (i == 2) {
                    // The locked card spans both rows (two row heights minus 4) and is drawn only
                    // when i is 2, so row 3 draws nothing of its own.
                    int rowW = Math.min(headerW - 40, labelMaxW + vl.checkboxSize() + 8);
                    int rowH = vl.togglesRowH() * 2 - 4;
                    int rx = vl.togglesLeftX();
                    g.fill(rx, by, rx + rowW, by + rowH, 0xCCA52424);
                    g.fill(rx, by, rx + rowW, by + 1, 0xFFE74C3C);
                    g.drawString(font,
                            "\ud83d\udd12 " + Component.translatable("iv.alliance.visibility.identity_locked_title").getString(),
                            rx + 8, by + 4, 0xFFFFE066, false);
                    g.drawString(font,
                            truncateToWidth(Component.translatable("iv.alliance.visibility.identity_locked_reason").getString(), rowW - 16),
                            rx + 8, by + 4 + font.lineHeight + 2, 0xFFFFFFFF, false);
                }
            } else {
                drawCheckbox(g, vl.togglesLeftX(), by, values[i]);
                // Bounded label width so long labels don't spill past the
                // panel's right padding at tight scales.
                g.drawString(font, truncateToWidth(labels[i], labelMaxW),
                        vl.togglesLeftX() + vl.checkboxSize() + 6,
                        by + 1,
                        0xFFECF1F8, false);
            }
        }

        // Voice-calls gate: while the WebRTC binary is not installed, the
        // call-visibility row is replaced by a "Download voice library"
        // card; after install the row renders in the same slot.
        int sectionTotalW = labelMaxW + vl.checkboxSize() + 6;
        // Exactly one of the two hit-rect sets stays live: the gate zeroes the chips and the chip
        // branch zeroes the gate button.
        if (!voiceLibInstalled) {
            // Render the voice-lib install card *instead of* the chips.
            renderVoiceLibGate(g, vl, sectionTotalW, mouseX, mouseY);
            // Clear stale chip hit-rects so a stale click can't sneak through.
            for (int i = 0; i < 3; i++) { callVizBtnX[i] = -1; callVizBtnW[i] = 0; }
        } else {
            voiceLibBtnX = voiceLibBtnY = voiceLibBtnW = voiceLibBtnH = 0;

            // Label — "Who can call you".
            g.drawString(font,
                    truncateToWidth(Component.translatable("iv.alliance.visibility.call_visibility_title").getString(),
                            sectionTotalW),
                    vl.togglesLeftX(),
                    vl.callVizLabelY(),
                    0xFFECF1F8, false);

            // Three-chip tri-state row. Button widths derive from available
            // space; labels are truncated to fit.
            String[] vizLabels = new String[] {
                    Component.translatable("iv.alliance.visibility.call_visibility_everyone").getString(),
                    Component.translatable("iv.alliance.visibility.call_visibility_friends").getString(),
                    Component.translatable("iv.alliance.visibility.call_visibility_nobody").getString()
            };
            CallVisibility[] vizValues = new CallVisibility[] {
                    CallVisibility.EVERYONE, CallVisibility.FRIENDS_ONLY, CallVisibility.NOBODY
            };
            int gutter = 4;
            // The chip row spans the full section width.
            int btnW = Math.max(40, (sectionTotalW - gutter * 2) / 3);
            int btnX = vl.togglesLeftX();

            for (int i = 0; i < 3; i++) {
                callVizBtnX[i] = btnX;
                callVizBtnW[i] = btnW;
                boolean selected = callVisibility == vizValues[i];
                boolean hover = mouseX >= btnX && mouseX < btnX + btnW
                        && mouseY >= vl.callVizRowY() && mouseY < vl.callVizRowY() + vl.callVizBtnH();
                int bg = selected ? (hover ? 0xFF3B8F4F : 0xFF2A6A3A) : (hover ? 0xFF2A3548 : 0xFF1A2030);
                g.fill(btnX, vl.callVizRowY(), btnX + btnW, vl.callVizRowY() + vl.callVizBtnH(), bg);
                if (selected) g.fill(btnX, vl.callVizRowY(), btnX + btnW, vl.callVizRowY() + 1, 0xFF4DE585);
                String lbl = (selected ? "\u2713 " : "  ") + vizLabels[i];
                // The 8 approximates the glyph height used for vertical centring.
                g.drawCenteredString(font, truncateToWidth(lbl, btnW - 6),
                        btnX + btnW / 2,
                        vl.callVizRowY() + (vl.callVizBtnH() - 8) / 2,
                        selected ? 0xFFFFFFFF : 0xFFAEB8D4);
                btnX += btnW + gutter;
            }
        }

        // Server-IP toggle — only shown when the group has a bound
        // server (otherwise the toggle is meaningless).
        if (profile.boundServerId() != null && !profile.boundServerId().isEmpty()) {
            drawCheckbox(g, vl.togglesLeftX(), vl.serverIpY(), showServerIp);
            g.drawString(font, truncateToWidth(
                            Component.translatable("iv.alliance.visibility.show_server_ip").getString(),
                            labelMaxW),
                    vl.togglesLeftX() + vl.checkboxSize() + 6,
                    vl.serverIpY() + 1,
                    0xFFECF1F8, false);
        } else {
            g.drawString(font, truncateToWidth(
                            Component.translatable("iv.alliance.visibility.no_server_bound").getString(),
                            labelMaxW),
                    vl.togglesLeftX(), vl.serverIpY() + 1, 0xFF8A96A5, false);
        }

        // Hint + status above the bottom buttons.
        g.drawCenteredString(font,
                truncateToWidth(
                        Component.translatable("iv.alliance.visibility.edit_profile_hint").getString(),
                        headerW - 20),
                vl.centerX(), vl.hintY(), 0xFF8A96A5);
        if (status != null && !status.isEmpty()) {
            g.drawCenteredString(font,
                    truncateToWidth(status, headerW - 20),
                    vl.centerX(), vl.statusY(), 0xFFCCCCCC);
        }

        renderWidgetsOnly(g, mouseX, mouseY, partialTick);
    }

    /** Renders the buttons and any other widgets without painting the
     *  screen background. */
    private void renderWidgetsOnly(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable w : renderables) {
            w.render(g, mouseX, mouseY, partialTick);
        }
    }

    /** Replaces formatting-code characters so names render literally. */
    private static String stripParagraphCodes(String s) {
        // The section sign is swapped for '&', so names cannot apply colour or format codes; null
        // becomes an empty string.
        return s == null ? "" : s.replace('\u00a7', '&');
    }

    /** Cuts the text to fit {@code maxPx}, ending it with an ellipsis. */
    private String truncateToWidth(String text, int maxPx) {
        // A non-positive width, null or empty text is returned unchanged, and null stays null.
        if (maxPx <= 0 || text == null || text.isEmpty()) return text;
        if (font.width(text) <= maxPx) return text;
        final String ellipsis = "\u2026";
        int elPx = font.width(ellipsis);
        // Room is what is left after the ellipsis; if the ellipsis alone does not fit, the result
        // is just the ellipsis.
        int room = Math.max(0, maxPx - elPx);
        int lo = 0, hi = text.length();
        // This binary search finds the longest prefix that fits the room. Rounding mid up keeps lo
        // moving, so the loop ends. For example, with a length of 10, the first mid is 5.
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (font.width(text.substring(0, mid)) <= room) lo = mid;
            else hi = mid - 1;
        }
        return text.substring(0, lo) + ellipsis;
    }

    private static AllianceRank rankOrNull(String key) {
        if (key == null || key.isEmpty()) return null;
        try {
            // valueOf needs the exact constant name. Unknown keys are caught and treated as no
            // rank.
            return AllianceRank.valueOf(key);
        } catch (Exception ignored) {
            return null;
        }
    }

    // ── voice-lib gate ───────────────────────────────────────────────────

    /**
     * Renders the "Download voice library" card in place of the call-viz
     * chip row when {@link WebRTCBinaryManager#isInstalled()} is false.
     * The card occupies the same slot as the chip row, so the surrounding
     * layout is untouched.
     *
     * <p>The card is a flat dark panel with a left accent strip; the
     * install button sits at its bottom-right corner.
     */
    private void renderVoiceLibGate(GuiGraphics g, VisibilityLayout vl, int sectionTotalW,
                                    int mouseX, int mouseY) {
        int x = vl.togglesLeftX();
        // Card spans the full section width and starts right at the
        // call-viz label slot.
        int y = vl.callVizLabelY() - 2;
        int cardW = sectionTotalW;
        // The card runs from 2px above the label to 6px below the chip row, so it fills exactly
        // the slot the chips would use.
        int cardH = (vl.callVizRowY() + vl.callVizBtnH() + 6) - y;

        // Card background + accent strip
        g.fill(x, y, x + cardW, y + cardH, 0xF0141A24);   // dark panel
        g.fill(x, y, x + 3, y + cardH, 0xFFE67E22);       // orange accent bar

        // Title row
        g.drawString(font,
                "\ud83d\udcde " + Component.translatable("iv.alliance.visibility.voice_lib_title").getString(),
                x + 10, y + 4, 0xFFECF1F8, false);

        // Body explainer — word-wrapped by drawMultiline.
        String explain = Component.translatable("iv.alliance.visibility.voice_lib_explain").getString();
        int explainY = y + 4 + font.lineHeight + 2;
        drawMultiline(g, explain, x + 10, explainY, cardW - 20, 0xFFAEB8D4);

        // Install button — anchored to the bottom-right corner.
        int btnW = Math.max(120, cardW / 2);
        int btnH = vl.callVizBtnH() + 2;
        int btnX = x + cardW - btnW - 6;
        int btnY = y + cardH - btnH - 6;
        voiceLibBtnX = btnX;
        voiceLibBtnY = btnY;
        voiceLibBtnW = btnW;
        voiceLibBtnH = btnH;
        boolean hover = mouseX >= btnX && mouseX < btnX + btnW
                && mouseY >= btnY && mouseY < btnY + btnH;
        int bg = voiceLibDownloading ? 0xFF5A6A7A  // muted grey while installing
                : hover ? 0xFFE67E22 : 0xFFB5661A; // brighter orange on hover
        g.fill(btnX, btnY, btnX + btnW, btnY + btnH, bg);
        String lbl = voiceLibDownloading
                ? Component.translatable("iv.alliance.visibility.voice_lib_downloading").getString()
                : Component.translatable("iv.alliance.visibility.voice_lib_download_btn").getString();
        g.drawCenteredString(font,
                truncateToWidth(lbl, btnW - 6),
                btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);

        // Status line under the install button.
        if (voiceLibStatus != null && !voiceLibStatus.isEmpty() && !voiceLibDownloading) {
            g.drawString(font,
                    truncateToWidth(voiceLibStatus, cardW - 20),
                    x + 10, btnY + btnH + 2, 0xFF8A96A5, false);
        }
    }

    /** Cheap word-wrapped multiline draw. Splits on spaces and wraps to
     *  {@code maxW}, drawing at most 3 rows. */
    private void drawMultiline(GuiGraphics g, String text, int x, int y, int maxW, int color) {
        // Lines break only at single spaces. A single word wider than maxW is still drawn whole on
        // its own line.
        if (text == null || text.isEmpty()) return;
        String[] words = text.split(" ");
        StringBuilder line = new StringBuilder();
        int curY = y;
        int lines = 0;
        for (String w : words) {
            String candidate = line.length() == 0 ? w : line + " " + w;
            if (font.width(candidate) > maxW && line.length() > 0) {
                g.drawString(font, line.toString(), x, curY, color, false);
                curY += font.lineHeight + 1;
                // The third full line returns at once, so any remaining words are dropped without
                // an ellipsis.
                if (++lines >= 3) return; // cap at 3 displayed rows
                line.setLength(0);
                line.append(w);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        // The final partial line is drawn only while fewer than three rows have been used.
        if (line.length() > 0 && lines < 3) {
            g.drawString(font, line.toString(), x, curY, color, false);
        }
    }

    private void drawCheckbox(GuiGraphics g, int x, int y, boolean checked) {
        // This uses the cached checkboxSize from render(), so the box drawn matches the click
        // target.
        int s = checkboxSize;
        int border = 0xFF2A3744;
        int fillOff = 0xFF1A2030;
        int fillOn = 0xFF4DA3FF;
        int tickColor = 0xFFFFFFFF;

        g.fill(x, y, x + s, y + s, checked ? fillOn : fillOff);
        g.fill(x, y, x + s, y + 1, border);
        g.fill(x, y + s - 1, x + s, y + s, 0xFF0D1117);

        if (checked) {
            // The tick is centred vertically for boxes taller than 9px and top-aligned otherwise.
            g.drawString(font, "\u2713", x + 1, y + Math.max(0, (s - 9) / 2), tickColor, false);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the screen that opened this one, not to the game.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
