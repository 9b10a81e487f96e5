/*
 * Shows the in-call overlay for the call that VoiceCallManager reports as current. init starts two
 * asynchronous profile lookups, which fill selfProfile and peerProfile when they answer, and then
 * builds the buttons for the current call state. Each render re-reads the call and rebuilds the
 * buttons whenever its state differs from lastRenderedState, so state changes made elsewhere
 * reshape the button row while the screen stays open. The layout hangs off the centred action row:
 * the peer tile sits above it, the invitee strip sits under the peer, and the self tile sits below
 * the row. Avatars come from the remote texture cache, with an initial letter drawn until the
 * texture is ready.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.voice.call.VoiceCall;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * Fullscreen-ish in-call overlay. Renders avatars of self + peer + invitees
 * with their per-invitee state chips. Action buttons vary by call state.
 */
@OnlyIn(Dist.CLIENT)
public class VoiceCallScreen extends Screen {
    /**
     * Screen restored by onClose; reject, hang up, Close and the fallback state all leave through
     * onClose.
     */
    private final Screen parent;
    /**
     * The state the current widgets were built for; only rebuildButtons writes it, and render
     * compares against it.
     */
    private VoiceCall.State lastRenderedState;
    /** Self profile — fetched on init for proper avatar + nickname. */
    private GroupData.MyAllianceProfile selfProfile;
    /** Peer profile — fetched on init for the peer avatar. */
    private GroupData.AllianceProfile peerProfile;

    public VoiceCallScreen(Screen parent) {
        super(Component.translatable("iv.call.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Alpha F0 makes the fill almost opaque, so the screen underneath barely shows through.
        g.fill(0, 0, width, height, 0xF0000E1A);
    }

    @Override
    protected void init() {
        super.init();
        // Fire profile fetches. The async responses surface on later
        // render() calls by setting the fields directly.
        com.fenravan.iv.client.browser.WixGroupsApiService.fetchMyAllianceProfile(null, (p, err) -> {
            // Errors are ignored, so selfProfile stays null and render falls back to the
            // placeholder name and a letter tile.
            if (p != null) selfProfile = p;
        });
        com.fenravan.iv.client.voice.call.VoiceCall call0 = com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().current();
        // The peer lookup runs only when a call with a peer token exists; otherwise peerProfile
        // stays null and the peer tile shows an initial.
        if (call0 != null && call0.peerMemberToken() != null) {
            com.fenravan.iv.client.browser.WixGroupsApiService.fetchAllianceProfile(call0.peerMemberToken(), null, false, (p, err) -> {
                if (p != null) peerProfile = p;
            });
        }
        rebuildButtons();
    }

    /**
     * Clears every widget and adds the buttons for the current state, then records that state.
     * Called from init, from render on a state change, and after a mute toggle.
     */
    private void rebuildButtons() {
        clearWidgets();
        com.fenravan.iv.client.voice.call.VoiceCall call = com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().current();
        // No current call counts as IDLE, which falls to the default branch and closes the screen.
        VoiceCall.State state = call != null ? call.state() : VoiceCall.State.IDLE;
        this.lastRenderedState = state;

        int cx = width / 2;
        int btnH = 28;
        int btnW = 150;
        // Centres the 28-px row vertically: with height 240, y = 120 - 14 = 106. The paired
        // buttons sit at cx - 155 and cx + 5, leaving a 10-px gap centred on cx. With width 400
        // they span 45..195 and 205..355.
        int y = height / 2 - btnH / 2;
        int gap = 10;

        switch (state) {
            case INCOMING_RINGING -> {
                addRenderableWidget(Button.builder(Component.translatable("iv.call.accept"),
                                b -> com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().acceptIncomingCall())
                        .bounds(cx - btnW - gap / 2, y, btnW, btnH).build());
                addRenderableWidget(Button.builder(Component.translatable("iv.call.reject"),
                                b -> { com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().rejectIncomingCall(); onClose(); })
                        .bounds(cx + gap / 2, y, btnW, btnH).build());
            }
            case OUTGOING_RINGING, CONNECTING -> {
                addRenderableWidget(Button.builder(Component.translatable("iv.call.hangup"),
                                b -> { com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().endCall(); onClose(); })
                        .bounds(cx - btnW - gap / 2, y, btnW, btnH).build());
                var addBtn = addRenderableWidget(Button.builder(Component.translatable("iv.call.add_participant"),
                                b -> Minecraft.getInstance().setScreen(new AddParticipantScreen(VoiceCallScreen.this)))
                        .bounds(cx + gap / 2, y, btnW, btnH).build());
                // Shown but inactive while ringing or connecting; once the state turns ACTIVE,
                // render rebuilds and the clickable version replaces it.
                addBtn.active = false;
            }
            case ACTIVE -> {
                addRenderableWidget(Button.builder(Component.translatable("iv.call.hangup"),
                                b -> { com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().endCall(); onClose(); })
                        .bounds(cx - btnW - gap / 2, y, btnW, btnH).build());
                addRenderableWidget(Button.builder(Component.translatable("iv.call.add_participant"),
                                // Opens the AddParticipantScreen.
                                b -> Minecraft.getInstance().setScreen(new AddParticipantScreen(VoiceCallScreen.this)))
                        .bounds(cx + gap / 2, y, btnW, btnH).build());
                // Mute button
                int muteW = 110, muteH = 20;
                // Sits 6 px below the action row. Its label reflects isMuted at build time, and
                // toggling does not change the call state, so the click rebuilds directly to flip
                // the label.
                addRenderableWidget(Button.builder(
                                call != null && call.isMuted()
                                        ? Component.translatable("iv.call.unmute")
                                        : Component.translatable("iv.call.mute"),
                                b -> { com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().toggleMute(); rebuildButtons(); })
                        .bounds(cx - muteW / 2, y + btnH + 6, muteW, muteH).build());
            }
            // Ended states keep the overlay open with one centred Close button, so the outcome
            // header stays readable.
            case ENDED_HANGUP, ENDED_REJECTED, ENDED_FAILED_NAT, ENDED_FAILED_OTHER -> {
                addRenderableWidget(Button.builder(Component.translatable("iv.call.close"), b -> onClose())
                        .bounds(cx - btnW / 2, y, btnW, btnH).build());
            }
            // Covers IDLE and any other state. lastRenderedState is already set, so render will
            // not rebuild again for the same state.
            default -> Minecraft.getInstance().execute(this::onClose);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        com.fenravan.iv.client.voice.call.VoiceCall call = com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().current();
        VoiceCall.State state = call != null ? call.state() : VoiceCall.State.IDLE;
        // Buttons are recreated only when the state changes, not on every frame.
        if (state != lastRenderedState) {
            rebuildButtons();
        }

        Font font = this.font;
        int cx = width / 2;
        int actionRowH = 28;
        int actionRowY = height / 2 - actionRowH / 2;
        int bannerH = 22;

        // ── Recording disclaimer banner across the top ───────────────
        g.fill(0, 0, width, bannerH, 0xCC4D2A1E);
        // A 4-px accent stripe on the left edge of the 22-px banner.
        g.fill(0, 0, 4, bannerH, 0xFFE0A04A);
        g.drawCenteredString(font, Component.translatable("iv.call.warn_recording"), cx, 7, 0xFFFFE0A8);

        // ── Header: peer avatar + status ─────────────────────────────
        // The name comes from the call itself; the peer profile only
        // supplies the avatar.
        String peerName = call != null
                ? call.peerDisplayName()
                : "—";
        String peerAvatar = peerProfile != null ? peerProfile.avatarUrl() : null;
        int peerAvSize = 80;
        int peerAvX = cx - peerAvSize / 2;
        // Places the 80-px tile 40 px above the action row, but never above y = 24, just under the
        // banner. With height 240: 106 - 80 - 40 = -14, clamped to 24. With height 400: 186 - 120
        // = 66.
        int peerAvY = Math.max(24, actionRowY - peerAvSize - 40);
        drawAvatarTile(g, peerAvX, peerAvY, peerAvSize, peerAvatar, peerName, 0xFF2ECC71);
        // Caption
        g.drawCenteredString(font, stripParagraphCodes(peerName), cx, peerAvY + peerAvSize + 6, 0xFFECF1F8);

        // Status caption under the name
        String headerKey = switch (state) {
            case INCOMING_RINGING -> "iv.call.header.incoming_ringing";
            case OUTGOING_RINGING -> "iv.call.header.outgoing_ringing";
            case CONNECTING -> "iv.call.header.connecting";
            case ACTIVE -> "iv.call.header.active";
            case ENDED_HANGUP -> "iv.call.header.ended_hangup";
            case ENDED_REJECTED -> "iv.call.header.ended_rejected";
            case ENDED_FAILED_NAT -> "iv.call.header.ended_failed_nat";
            case ENDED_FAILED_OTHER -> "iv.call.header.ended_failed_other";
            default -> "iv.call.header.idle";
        };
        // Name caption at +6, status at +20, invitee strip at +36 below the tile.
        g.drawCenteredString(font, Component.translatable(headerKey, peerName), cx,
                peerAvY + peerAvSize + 20, 0xFFAEB8D4);

        // ── Invitee strip: small avatars + state chips ──
        java.util.List<com.fenravan.iv.client.voice.call.VoiceCallManager.Invitee> invitees =
                com.fenravan.iv.client.voice.call.VoiceCallManager.getInstance().invitees();
        if (!invitees.isEmpty()) {
            int miniSize = 28;
            int miniGap = 8;
            int stripY = peerAvY + peerAvSize + 36;
            // n tiles with gaps only between them. With 3 invitees: 3 * 36 - 8 = 100, so startX =
            // cx - 50 and the tiles sit at cx-50, cx-14 and cx+22.
            int totalW = invitees.size() * (miniSize + miniGap) - miniGap;
            int startX = cx - totalW / 2;
            for (int i = 0; i < invitees.size(); i++) {
                com.fenravan.iv.client.voice.call.VoiceCallManager.Invitee inv = invitees.get(i);
                int tileX = startX + i * (miniSize + miniGap);
                // Color ring based on invitee state
                int accent = switch (inv.state()) {
                    case JOINED -> 0xFF2ECC71;
                    case RINGING -> 0xFFFFAA00;
                    case DECLINED -> 0xFF8B2E2E;
                    case FAILED -> 0xFFE74C3C;
                };
                // Invitees get a null URL, so their tiles always use the letter fallback.
                drawAvatarTile(g, tileX, stripY, miniSize, null, inv.peerName(), accent);
                String stateLabel = switch (inv.state()) {
                    case JOINED -> Component.translatable("iv.call.participant_joined").getString();
                    case RINGING -> Component.translatable("iv.call.participant_ringing").getString();
                    case DECLINED -> Component.translatable("iv.call.participant_declined").getString();
                    case FAILED -> Component.translatable("iv.call.participant_failed").getString();
                };
                g.drawCenteredString(font, stateLabel, tileX + miniSize / 2, stripY + miniSize + 3, 0xFF8BA0B5);
            }
        }

        // ── Self tile (you) — bottom area ────────────────────────────
        String selfName = selfProfile != null && selfProfile.nickname() != null && !selfProfile.nickname().isEmpty()
                ? selfProfile.nickname()
                : Component.translatable("iv.call.you_placeholder").getString();
        String selfAvatar = selfProfile != null ? selfProfile.avatarUrl() : null;
        int selfAvSize = 60;
        int selfAvX = cx - selfAvSize / 2;
        // Puts the 60-px tile 40 px below the action row, clamped so the tile and 40 px of
        // captions fit above the bottom edge. With height 400: min(300, 254) = 254.
        int selfAvY = Math.min(height - selfAvSize - 40, actionRowY + actionRowH + 40);
        drawAvatarTile(g, selfAvX, selfAvY, selfAvSize, selfAvatar, selfName, 0xFF4DA3FF);
        g.drawCenteredString(font, stripParagraphCodes(selfName), cx,
                selfAvY + selfAvSize + 6, 0xFFECF1F8);
        // A second caption 18 px below the tile, under the name drawn at +6.
        g.drawCenteredString(font, Component.translatable("iv.call.you_label"), cx,
                selfAvY + selfAvSize + 18, 0xFF8BA0B5);
    }

    /**
     * Render a square avatar tile with a colored border. Avatar imagery uses
     * {@link VRRWRemoteTextureCache} when the URL is non-empty and the texture
     * is loaded; otherwise draws the first letter of {@code label} centered
     * in the tile. Captions below the tile are drawn by the caller.
     */
    private void drawAvatarTile(GuiGraphics g, int x, int y, int size, String avatarUrl,
                                 String label, int accentColor) {
        // Outer subtle accent ring
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, accentColor);
        // Inner dark frame
        g.fill(x, y, x + size, y + size, 0xFF1A2030);
        // Avatar content (or letter fallback)
        if (avatarUrl != null && !avatarUrl.isEmpty()) {
            // On a cache miss, a fetch is requested with an empty callback. This frame draws the
            // letter, and later frames pick up the texture once the cache holds it.
            net.minecraft.resources.ResourceLocation tex =
                    com.fenravan.iv.client.server.VRRWRemoteTextureCache.get(avatarUrl);
            if (tex == null) {
                com.fenravan.iv.client.server.VRRWRemoteTextureCache.request(avatarUrl, rl -> {});
            }
            if (tex != null) {
                int inset = 2;
                // Inset by 2 px so the dark frame stays visible; the whole texture is mapped into
                // the inner square.
                g.blit(tex, x + inset, y + inset, 0, 0,
                        size - inset * 2, size - inset * 2, size - inset * 2, size - inset * 2);
                // Returning here skips the letter fallback.
                return;
            }
        }
        // Fallback: render the first letter of label
        String initial = (label != null && !label.isEmpty())
                ? label.substring(0, 1).toUpperCase()
                : "?";
        // Scale is size / 32, at least 1: 80 gives 2, while 60 and 28 give 1. textY centres an
        // 8-px glyph at that scale, e.g. size 80 gives y + 32.
        int fontScale = Math.max(1, size / 32);
        int textY = y + (size - 8 * fontScale) / 2;
        g.drawCenteredString(font, initial, x + size / 2, textY, 0xFFAEB8D4);
    }

    @Override
    public void onClose() {
        // minecraft is null before the screen has been initialised, so the guard avoids a
        // dereference there.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the call overlay is open.
        return false;
    }

    /** Replace section-sign formatting markers with '&' so names render literally. */
    private static String stripParagraphCodes(String s) {
        // null becomes an empty string. Swapping § for & makes formatting codes in a name show as
        // plain text instead of styling it.
        return s == null ? "" : s.replace('§', '&');
    }
}
