/*
 * A Minecraft screen that links a Twitch or KICK chat account through an OAuth flow and a pasted
 * confirmation code. It builds one CommunityOAuthFlow whose transport forwards start and complete
 * calls to VrrwCommunityApi, whose browser opener hands the authorize URL to
 * CommunityOAuthBrowser, and whose last callback returns to the parent screen. current() decides
 * whether the screen is still valid; it turns false once the screen is closed or replaced, the
 * member session changes or the platform selection changes. tick, activate, init and render all
 * call updateControls so the code box and the confirm button follow the flow phase. When the flow
 * has failed, the confirm button becomes a recovery action: sign in, open permissions, or restart.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class CommunityOAuthScreen extends Screen {
    private final Screen parent;
    private final String platform;
    private final String member;
    /**
     * Captured once at construction; current() compares it with the live revision, so choosing
     * another platform elsewhere makes this screen stale.
     */
    private final long platformRevision;
    private CommunityOAuthFlow flow;
    private EditBox code;
    private Button confirm;
    /**
     * Set only by closeTransaction and never reset, so after closing, current() stays false for
     * this instance.
     */
    private boolean closed;

    public CommunityOAuthScreen(Screen parent, String platform) {
        // Any platform string other than exactly "TWITCH" is shown as KICK.
        super(text("connect", "TWITCH".equals(platform) ? "Twitch" : "KICK"));
        this.parent = parent; this.platform = platform;
        this.member = CommunityReminderConsentScreen.currentMemberSession();
        this.platformRevision = VrrwCommunityPlatform.selectionRevision();
    }

    static Component text(String k, Object... a) { return Component.translatable("iv.community.oauth." + k, a); }

    /**
     * Null is mapped to "" because collections from Set.of throw on a null lookup, and "" matches
     * no entry.
     */
    static boolean authError(String error) {
        return Set.of("auth_required", "not_logged_in", "unauthorized", "http_401").contains(error == null ? "" : error);
    }

    static boolean permissionError(String error) {
        return Set.of("community_opt_in_required", "age_verification_required",
                "community_permission_required", "forbidden", "http_403").contains(error == null ? "" : error);
    }

    /**
     * The auth and permission groups are checked first, so their codes never reach the switch.
     * Example: "http_401" gives sign_in_hint, "chat_rate_limited" gives rate_limited, and null, ""
     * or any unknown code gives network_error.
     */
    static String errorKey(String error) {
        if (authError(error)) { return "sign_in_hint"; }
        if (permissionError(error)) { return "permission_hint"; }
        return switch (error == null ? "" : error) {
            case "chat_oauth_invalid" -> "invalid";
            case "chat_oauth_confirmation_invalid" -> "confirmation_invalid";
            case "chat_oauth_expired" -> "expired";
            case "chat_oauth_denied" -> "denied";
            case "chat_account_mismatch" -> "account_mismatch";
            case "backend_update_required" -> "unavailable";
            case "rate_limited", "chat_rate_limited" -> "rate_limited";
            case "browser_open_failed" -> "browser_failed";
            default -> "network_error";
        };
    }

    /**
     * All five checks must hold. An empty member session never counts as current, even if it still
     * equals the live session.
     */
    private boolean current() {
        return !closed && Minecraft.getInstance().screen == this && !member.isEmpty()
                && member.equals(CommunityReminderConsentScreen.currentMemberSession())
                && platformRevision == VrrwCommunityPlatform.selectionRevision();
    }

    @Override protected void init() {
        // init runs again on every resize and recreates the widgets, so the typed code is carried
        // over from the old box.
        String preserved = code == null ? "" : code.getValue();
        // The panel is at most 420 wide with a 16 px margin each side and sits centred in a 228 px
        // block, never above y = 4. Example: a screen width of 300 gives width 268 and left 16.
        int width = Math.min(420, this.width - 32), left = (this.width - width) / 2,
                top = Math.max(4, (this.height - 228) / 2);
        code = new EditBox(font, left, top + 124, width, 20, text("code_hint"));
        code.setMaxLength(80); code.setHint(text("code_placeholder")); code.setValue(preserved);
        addRenderableWidget(code);
        // The two buttons share the width minus a 6 px gap; a width of 420 gives 207 each.
        int button = (width - 6) / 2;
        confirm = addRenderableWidget(Button.builder(text("confirm"), b -> activate()).bounds(left, top + 154, button, 20).build());
        addRenderableWidget(Button.builder(text("cancel"), b -> onClose()).bounds(left + button + 6, top + 154, button, 20).build());
        // The flow is created only on the first init, so a resize keeps the transaction running
        // instead of restarting it.
        if (flow == null) {
            flow = new CommunityOAuthFlow(System::currentTimeMillis, this::current,
                    CommunityReminderConsentScreen::currentMemberSession, new CommunityOAuthFlow.Transport() {
                        @Override public void start(BooleanSupplier current,
                                                   Consumer<CommunityOAuthFlow.Result<CommunityOAuthFlow.Start>> callback) {
                            VrrwCommunityApi.startChatOAuth(platform, current, response -> {
                                var data = response.data();
                                // A null response payload becomes a null Start, and the error
                                // string is passed through unchanged.
                                callback.accept(new CommunityOAuthFlow.Result<>(response.success(),
                                        data == null ? null : new CommunityOAuthFlow.Start(
                                                data.authorizeUrl(), data.state(), data.proof(), data.expiresInSeconds()),
                                        response.error()));
                            });
                        }

                        @Override public void complete(String state, String proof, String confirmation,
                                                      BooleanSupplier current,
                                                      Consumer<CommunityOAuthFlow.Result<CommunityOAuthFlow.Progress>> callback) {
                            VrrwCommunityApi.completeChatOAuth(platform, state, proof, confirmation, current, response -> {
                                var data = response.data();
                                callback.accept(new CommunityOAuthFlow.Result<>(response.success(),
                                        data == null ? null : new CommunityOAuthFlow.Progress(
                                                data.pending(), data.connected(), data.confirmationRequired()), response.error()));
                            });
                        }
                    }, url -> CommunityOAuthBrowser.open(platform, url), () -> {
                        // This is the last callback given to the flow. It acts only while the
                        // screen is current, clearing the code before returning to the parent.
                        if (current()) { code.setValue(""); minecraft.setScreen(parent); }
                    });
            flow.begin();
        }
        updateControls();
    }

    private void activate() {
        // A press on a stale screen only closes it.
        if (!current()) { onClose(); return; }
        if (flow.phase() == CommunityOAuthFlow.Phase.FAILED) {
            if (authError(flow.error())) {
                // The transaction is closed before switching screens, so the flow is shut down
                // before the login screen takes over.
                closeTransaction();
                minecraft.setScreen(new NativeLoginScreen(parent));
                return;
            } else if (permissionError(flow.error())) {
                // The flow stays FAILED and the screen stays open, so the same button can be
                // pressed again after permissions change.
                OptionalMcefBrowser.openExternalAndMinimize(URI.create("https://portal.example/account-settings"));
                return;
            } else { code.setValue(""); flow.begin(); }
        }
        else if (flow.phase() == CommunityOAuthFlow.Phase.PENDING) { flow.submit(code.getValue()); code.setValue(""); }
        updateControls();
    }

    /**
     * Both can be null before the first init, because tick and render may call this first.
     */
    private void updateControls() {
        if (flow == null || confirm == null) { return; }
        CommunityOAuthFlow.Phase phase = flow.phase();
        boolean entry = current() && phase == CommunityOAuthFlow.Phase.PENDING;
        // Any typed code is wiped whenever entry is not allowed, so a code never survives into a
        // restart or a stale screen.
        if (!entry && !code.getValue().isEmpty()) { code.setValue(""); }
        code.visible = entry;
        code.setEditable(entry && !flow.requestPending());
        confirm.setMessage(phase == CommunityOAuthFlow.Phase.FAILED
                ? text(authError(flow.error()) ? "vrrw_login" : permissionError(flow.error()) ? "permissions" : "restart")
                : text("confirm"));
        // In FAILED, the recovery button is usable whenever the screen is current. In PENDING, it
        // also needs no request in flight and a code that is still non-empty after normalizeCode.
        confirm.active = current() && (phase == CommunityOAuthFlow.Phase.FAILED ||
                (entry && !flow.requestPending() && !CommunityOAuthFlow.normalizeCode(code.getValue()).isEmpty()));
    }

    @Override public void tick() {
        if (flow != null) {
            // Once stale, every tick closes the flow again and clears the box instead of advancing
            // it.
            if (!current()) { flow.close(); if (code != null) { code.setValue(""); } }
            else { flow.tick(); }
        }
        updateControls();
    }

    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xFA090D14);
        // The same layout formula as init keeps the text aligned with the widgets.
        int w = Math.min(420, width - 32), left = (width - w) / 2, top = Math.max(4, (height - 228) / 2);
        g.drawCenteredString(font, title, width / 2, top + 8, VrrwCommunityUi.accent(platform));
        // The status line follows this priority: stale screen, then starting, then any error (even
        // outside FAILED), then the code-ready or browser-waiting hint.
        String line = !current() ? text("account_changed").getString()
                : flow.phase() == CommunityOAuthFlow.Phase.STARTING ? text("starting").getString()
                : flow.phase() == CommunityOAuthFlow.Phase.FAILED || !flow.error().isEmpty()
                ? text(errorKey(flow.error())).getString()
                : text(flow.confirmationRequired() ? "code_ready" : "browser_pending",
                "TWITCH".equals(platform) ? "Twitch" : "KICK").getString();
        drawWrapped(g, Component.literal(line), left, top + 38, w, 3, 0xFFE0E7EE);
        if (flow.phase() == CommunityOAuthFlow.Phase.PENDING) {
            drawWrapped(g, text("code_hint"), left, top + 82, w, 2, 0xFFC0CDD9);
            g.drawString(font, text("remaining", flow.remainingSeconds()), left, top + 108, 0xFF92ABC1, false);
        }
        drawWrapped(g, text("code_explanation"), left, top + 188, w, 3, 0xFFA4B5C6);
        // Updating on every frame keeps the confirm button in step with typed text between ticks.
        updateControls();
        super.render(g, mouseX, mouseY, partialTick);
    }

    /**
     * Draws at most maxLines wrapped lines and drops the rest; each line moves down by lineHeight
     * + 2.
     */
    private void drawWrapped(GuiGraphics g, Component text, int x, int y, int width, int maxLines, int color) {
        int count = 0;
        for (var line : font.split(text, width)) {
            if (count++ >= maxLines) { break; }
            g.drawString(font, line, x, y, color, false); y += font.lineHeight + 2;
        }
    }

    /**
     * Runs from both removed() and onClose(), so replacing the screen by any route closes the flow
     * and clears the code.
     */
    private void closeTransaction() { closed = true; if (code != null) { code.setValue(""); } if (flow != null) { flow.close(); } }
    @Override public void removed() { closeTransaction(); }
    @Override public void onClose() { closeTransaction(); minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
