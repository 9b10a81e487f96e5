/*
 * Shows a live chat feed for one streaming platform inside a Minecraft screen, with a composer for
 * sending messages and buttons to sign in, link or unlink the platform account. Rendering drives
 * the work: each frame binds the panel to the current screen, then throttled poll and pollIdentity
 * calls fetch the feed and the chat identity asynchronously, and their callbacks update the fields
 * the next frame draws. Each callback is checked against the owning screen and the platform
 * selection revision, and identity, send and disconnect callbacks also against an epoch counter
 * and the signed-in member id, so late replies are dropped. Once accountWidget is called, the
 * connect and disconnect buttons live in that separate widget and the composer only points to it.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Implements AutoCloseable so the owner can make it inert with close(); after that activeContext
 * stays false and no further fetch is started or applied.
 */
public final class CommunityChatPanel extends AbstractWidget implements AutoCloseable {
	private final String platform;

	/**
	 * Screen that was showing on the first render, captured by attachContext; while another screen
	 * is up, including the login or OAuth screen opened from here, the panel does nothing, and it
	 * resumes when this screen is shown again.
	 */
	private Screen ownerScreen;
	/**
	 * Platform selection revision at attach time; a later change in the global selection disables
	 * the panel for good, because attachContext never refreshes it.
	 */
	private long platformRevision;
	private boolean closed;
	private String identityError = "";
	/**
	 * Feed messages from the last successful poll, at most 100, and empty whenever the stream is
	 * offline or the fetch failed.
	 */
	private List<VrrwCommunityApi.ChatMessage> messages = List.of();
	private boolean live;
	private boolean busy;
	private boolean failed;
	/**
	 * Id of the stream session the current messages belong to; a change resets the scroll to the
	 * newest line.
	 */
	private String streamSessionId = "";
	private long lastFetch;
	/**
	 * Pixel offset into the message list; it may briefly hold Integer.MAX_VALUE, which
	 * renderWidget clamps to maxScroll.
	 */
	private int scroll;
	private int maxScroll;
	private final EditBox input;
	private final Button sendButton;
	private final Button connectButton;
	private final Button followButton;
	private final Button disconnectButton;
	private VrrwCommunityApi.ChatIdentity identity;
	private long lastIdentityFetch;
	private boolean identityBusy;
	private boolean sending;
	private boolean disconnecting;
	private boolean identityFailed;
	private boolean identityResolved;
	private boolean separateAccount;
	/**
	 * Bumped whenever identity-related replies must be ignored: a member change, a handoff, and
	 * the start and success of a disconnect; callbacks compare it with the value they captured.
	 */
	private long identityEpoch;
	private String connectionNotice = "";
	private String sendError = "";
	/**
	 * Request id reused when the same draft is sent again; editing the input clears it, so changed
	 * text gets a new id.
	 */
	private String draftRequestId = "";
	/**
	 * Member id seen by the last syncMemberSession, or empty when signed out.
	 */
	private String memberSession = "";
	/**
	 * Click targets for claim links, rebuilt on every full render in screen coordinates.
	 */
	private final List<LinkHit> links = new ArrayList<>();

	/**
	 * Vertical band of a visible link line; hit tests check only y, because a line spans the whole
	 * body width.
	 */
	private record LinkHit(int y, int h, String url) {
	}

	public CommunityChatPanel(
			final int x, final int y, final int width, final int height, final String platform) {
		super(x, y, width, height, Component.literal(platform + " Chat"));
		// The platform is normalized once, so later checks can compare against the upper-case
		// constant.
		this.platform = CommunityPlayerLocalServer.normalizePlatform(platform);
		this.input = new EditBox(Minecraft.getInstance().font, 0, 0, 80, 20,
				VrrwCommunityUi.c("chat_placeholder"));
		this.input.setMaxLength(500);
		this.input.setHint(VrrwCommunityUi.c("chat_placeholder"));
		// Any edit to the draft drops its request id and the last send error, so a retry of
		// changed text is treated as a new message.
		this.input.setResponder(value -> {
			draftRequestId = "";
			sendError = "";
		});
		this.sendButton = Button.builder(VrrwCommunityUi.c("send"), button -> send())
				.bounds(0, 0, 52, 20).build();
		this.connectButton = Button.builder(
				CommunityOAuthScreen.text("connect", platformName()), button -> primaryAction())
				.bounds(0, 0, 80, 20).build();
		this.connectButton.setTooltip(Tooltip.create(VrrwCommunityUi.c("chat_native_hint")));
		this.followButton = Button.builder(VrrwCommunityUi.c("follow"), button -> followChannel())
				.bounds(0, 0, 68, 20).build();
		this.followButton.setTooltip(Tooltip.create(VrrwCommunityUi.c("follow_hint")));
		this.disconnectButton = Button.builder(VrrwCommunityUi.c("chat_disconnect"), button -> disconnect())
				.bounds(0, 0, 68, 16).build();
	}

	/**
	 * Zeroing both timestamps bypasses the 5 and 15 second throttles, so this forces an immediate
	 * feed and identity fetch if no request is already in flight.
	 */
	public void refresh() {
		attachContext();
		lastFetch = 0L;
		lastIdentityFetch = 0L;
		poll();
		pollIdentity();
	}

	/**
	 * A null member id, or a login state that is explicitly FALSE, counts as signed out; a null
	 * login state with a non-null id counts as signed in.
	 */
	private static String currentMemberSession() {
		final String value = WixGroupsApiService.getMemberId();
		return value == null || Boolean.FALSE.equals(WixGroupsApiService.isLoggedIn()) ? "" : value;
	}

	/**
	 * Runs before each user action and identity poll; when the signed-in member differs from the
	 * one last seen, it wipes all identity, send and disconnect state and the draft, and bumps the
	 * epoch so replies meant for the old member are ignored.
	 */
	private void syncMemberSession() {
		final String current = currentMemberSession();
		if (current.equals(memberSession)) {
			return;
		}
		memberSession = current;
		identity = null;
		identityBusy = false;
		sending = false;
		disconnecting = false;
		identityEpoch++;
		connectionNotice = "";
		identityFailed = false;
		identityResolved = false;
		identityError = "";
		lastIdentityFetch = 0L;
		input.setValue("");
		sendError = "";
	}

	private void attachContext() {
		// Binds only once; after close, or once a screen is captured, later calls keep the
		// original binding.
		if (closed || ownerScreen != null) {
			return;
		}
		ownerScreen = Minecraft.getInstance().screen;
		platformRevision = VrrwCommunityPlatform.selectionRevision();
	}

	private boolean activeContext() {
		// All four conditions must hold, so the panel stays inert until attachContext has run, and
		// after close.
		return !closed && ownerScreen != null && Minecraft.getInstance().screen == ownerScreen
				&& platformRevision == VrrwCommunityPlatform.selectionRevision();
	}

	// Drops responses that arrive after the screen, platform or signed-in member changed.
	private boolean currentCallback(final long epoch, final String session) {
		// The session argument is the member id captured when the request started; a sign-out or
		// member switch in between makes it differ from the current one.
		return activeContext() && epoch == identityEpoch && session.equals(currentMemberSession());
	}

	private String platformName() {
		// Any normalized platform value other than "TWITCH" gets the second name.
		return "TWITCH".equals(platform) ? "Twitch" : "KICK";
	}

	private boolean needsVrrwLogin() {
		// True when no member is signed in or the last identity error was an authentication error,
		// which makes the primary button open the login screen.
		return memberSession.isEmpty() || CommunityOAuthScreen.authError(identityError);
	}

	private boolean canDisconnect() {
		// A failed identity lookup still allows disconnecting, since the account may be linked
		// even though its state could not be read.
		return !memberSession.isEmpty() && (identityFailed || identity != null && identity.connected());
	}

	private boolean needsProviderAction() {
		return identityFailed || identity == null || !identity.connected();
	}

	/**
	 * Label priority follows primaryAction: sign in first, then account permissions, then a
	 * checking label while the first lookup is pending, then retry after a failure, else connect.
	 */
	private Component primaryLabel() {
		if (needsVrrwLogin()) {
			return CommunityOAuthScreen.text("vrrw_login");
		}
		if (CommunityOAuthScreen.permissionError(identityError)) {
			return CommunityOAuthScreen.text("permissions");
		}
		if (!identityResolved && identityBusy) {
			return CommunityOAuthScreen.text("checking");
		}
		if (identityFailed) {
			return CommunityOAuthScreen.text("retry");
		}
		return CommunityOAuthScreen.text("connect", platformName());
	}

	/**
	 * Status priority: a pending connection notice, then the sign-in hint, then the mapped error
	 * text, then the linked display name, or a connect prompt when not linked.
	 */
	private String accountStatus() {
		if (!connectionNotice.isEmpty()) {
			return connectionNotice;
		}
		if (needsVrrwLogin()) {
			return CommunityOAuthScreen.text("sign_in_hint").getString();
		}
		if (identityFailed) {
			return CommunityOAuthScreen.text(CommunityOAuthScreen.errorKey(identityError)).getString();
		}
		return identity != null && identity.connected()
				? platformName() + " \u00b7 " + identity.displayName()
				: CommunityOAuthScreen.text("connect", platformName()).getString();
	}

	private void primaryAction() {
		// Syncs first, so a member switch since the last frame resets state before the branch
		// below is chosen.
		syncMemberSession();
		// Ignored while a send or disconnect is in flight, so their callbacks are not overwritten
		// by a handoff.
		if (!activeContext() || sending || disconnecting) {
			return;
		}
		if (needsVrrwLogin()) {
			// The reset bumps the epoch and clears busy flags, so replies that land while the
			// login screen is shown are dropped.
			resetForHandoff();
			Minecraft.getInstance().setScreen(new NativeLoginScreen(ownerScreen));
			return;
		}
		if (CommunityOAuthScreen.permissionError(identityError)) {
			// Permission errors cannot be fixed inside the game, so the account settings page
			// opens in the external browser instead.
			OptionalMcefBrowser.openExternalAndMinimize(
					URI.create("https://www.community-site.example/account-settings"));
			return;
		}
		if (identityFailed) {
			// Clearing the timestamp skips the 15 second throttle so the retry fetches at once.
			lastIdentityFetch = 0L;
			pollIdentity();
			return;
		}
		connect();
	}

	private void pollIdentity() {
		if (!activeContext()) {
			return;
		}
		// Syncs before the empty check so a sign-out since the last frame is seen here.
		syncMemberSession();
		// Signed out: nothing to fetch, and the state is marked resolved with no identity so
		// labels stop showing the checking text.
		if (memberSession.isEmpty()) {
			identity = null;
			identityBusy = false;
			identityResolved = true;
			identityFailed = false;
			identityError = "";
			return;
		}
		final long now = System.currentTimeMillis();
		// At most one lookup in flight, none during a disconnect, and at most one every 15
		// seconds; for example a call 10,000 ms after the last fetch returns without a request.
		if (identityBusy || disconnecting || now - lastIdentityFetch < 15_000L) {
			return;
		}
		identityBusy = true;
		lastIdentityFetch = now;
		// Session and epoch are captured now so currentCallback can tell whether this reply is
		// still for the same member and state.
		final String session = memberSession;
		final long epoch = identityEpoch;
		VrrwCommunityApi.fetchChatIdentity(
				platform,
				response -> {
					if (!currentCallback(epoch, session)) {
						return;
					}
					identityBusy = false;
					identityResolved = true;
					identityError = response.success() ? "" : response.error();
					// An authentication error means signed out of the community site rather than a
					// failed lookup, so it clears the identity instead of setting the failed flag.
					final boolean anonymous = CommunityOAuthScreen.authError(identityError);
					identityFailed = !response.success() && !anonymous;
					if (response.success()) {
						identity = response.data();
					} else if (anonymous) {
						identity = null;
					}
					// A confirmed link clears notices such as the disconnecting or disconnected
					// text.
					if (identity != null && identity.connected()) {
						connectionNotice = "";
					}
				});
	}

	/**
	 * Sending needs a live context, a signed-in member, a successful lookup, and an identity that
	 * is both linked and allowed to send.
	 */
	private boolean canSend() {
		return activeContext() && !needsVrrwLogin() && !identityFailed
				&& identity != null && identity.connected() && identity.canSend();
	}

	/**
	 * Moves the connect and disconnect buttons out of this panel into the returned widget; setting
	 * separateAccount makes the panel's own click, key and composer handling leave those buttons
	 * alone.
	 */
	public AbstractWidget accountWidget(final int x, final int y, final int w, final int h) {
		separateAccount = true;
		return new AbstractWidget(x, y, w, h,
				VrrwCommunityUi.c("chat_connect")) {
			// Button that keyboard activation targets inside this widget; it survives between
			// frames, so it is revalidated when the layout hides it.
			private Button selected;

			@Override
			protected void renderWidget(
					final GuiGraphics g, final int mx, final int my, final float tick) {
				attachContext();
				if (!activeContext()) {
					return;
				}
				// The widget polls identity itself, so account state stays fresh even when the
				// chat panel is in compact mode or not rendered.
				pollIdentity();
				renderAccount(g, mx, my, tick, getX(), getY(), width, height);
			}

			@Override
			public boolean mouseClicked(
					final double mx, final double my, final int button) {
				if (!visible || !isMouseOver(mx, my)) {
					return false;
				}
				if (connectButton.visible && connectButton.mouseClicked(mx, my, button)) {
					selected = connectButton;
					return true;
				}
				if (disconnectButton.visible && disconnectButton.mouseClicked(mx, my, button)) {
					selected = disconnectButton;
					return true;
				}
				return false;
			}

			@Override
			public boolean keyPressed(
					final int key, final int scan, final int mods) {
				if (!isFocused()) {
					return false;
				}
				// 258 is GLFW's Tab key and bit 1 of the modifiers is Shift, so a reverse move is
				// Shift+Tab.
				if (key == 258) {
					final boolean reverse = (mods & 1) != 0;
					// If the remembered button was hidden by the layout, focus jumps to a visible
					// one; with none visible it returns false so focus leaves the widget.
					if (selected != null && !selected.visible) {
						selected = reverse && disconnectButton.visible ? disconnectButton
								: connectButton.visible ? connectButton
								: disconnectButton.visible ? disconnectButton : null;
						connectButton.setFocused(selected == connectButton);
						disconnectButton.setFocused(selected == disconnectButton);
						return selected != null;
					}
					// Tab moves only from connect to disconnect and Shift+Tab only back; any other
					// case returns false so the screen moves focus out of the widget.
					if (!connectButton.visible || !disconnectButton.visible
							|| (!reverse && selected != connectButton) || (reverse && selected != disconnectButton)) {
						return false;
					}
					selected = reverse ? connectButton : disconnectButton;
					connectButton.setFocused(selected == connectButton);
					disconnectButton.setFocused(selected == disconnectButton);
					return true;
				}
				// Enter, keypad Enter and Space activate the selected button; other keys are not
				// consumed.
				if (key != 257 && key != 335 && key != 32) {
					return false;
				}
				if (selected == disconnectButton && disconnectButton.visible && disconnectButton.active) {
					disconnect();
				} else if (selected == connectButton && connectButton.visible && connectButton.active) {
					primaryAction();
				}
				// Activation keys are consumed even when the selected button is inactive, so they
				// do not reach other widgets.
				return true;
			}

			@Override
			public void setFocused(final boolean value) {
				super.setFocused(value);
				// Gaining focus with nothing chosen picks connect if visible, else disconnect.
				if (value && selected == null) {
					selected = connectButton.visible ? connectButton : disconnectButton;
				}
				connectButton.setFocused(value && selected == connectButton);
				disconnectButton.setFocused(value && selected == disconnectButton);
			}

			@Override
			protected void updateWidgetNarration(final NarrationElementOutput out) {
				defaultButtonNarrationText(out);
			}
		};
	}

	private void renderAccount(
			final GuiGraphics g,
			final int mx,
			final int my,
			final float tick,
			final int x,
			final int y,
			final int w,
			final int h) {
		final Font font = Minecraft.getInstance().font;
		g.fill(x, y, x + w, y + h, 0xEE11161C);
		// The primary button is shown only when a provider step is needed, and disconnect only
		// when a link exists or its state is unknown.
		final boolean primary = needsProviderAction();
		final boolean disconnect = canDisconnect();
		// The layout returns boxes relative to the widget origin; a box with zero width or height
		// hides its button.
		final var layout = CommunityAccountLayout.compute(w, h, primary, disconnect);
		configureAccountButton(connectButton, layout.primary(), x, y);
		configureAccountButton(disconnectButton, layout.disconnect(), x, y);

		// Connect is disabled while any account request runs, so one click cannot start a second
		// flow.
		connectButton.active = primary && !disconnecting && !sending && !identityBusy;
		connectButton.setMessage(primaryLabel());
		connectButton.setTooltip(Tooltip.create(Component.literal(accountStatus())));
		disconnectButton.active = disconnect && !disconnecting && !sending;
		disconnectButton.setMessage(
				disconnecting ? Component.literal("\u2026") : CommunityOAuthScreen.text("disconnect"));
		disconnectButton.setTooltip(Tooltip.create(
				CommunityOAuthScreen.text("disconnect_hint", platformName())));
		if (connectButton.visible) {
			connectButton.render(g, mx, my, tick);
		}
		if (disconnectButton.visible) {
			disconnectButton.render(g, mx, my, tick);
		}
		final var status = layout.status();
		// The status line is skipped when its box is narrower than one pixel or shorter than a
		// text line.
		if (status.w() <= 0 || status.h() < font.lineHeight) {
			return;
		}
		// The status is cut to the box width; hovering it shows the full text as a tooltip.
		g.drawString(font, font.plainSubstrByWidth(accountStatus(), status.w()),
				x + status.x(), y + status.y(), VrrwCommunityUi.accent(platform), false);
		if (mx >= x + status.x() && mx < x + status.x() + status.w()
				&& my >= y + status.y() && my < y + status.y() + status.h()) {
			g.renderTooltip(font, Component.literal(accountStatus()), mx, my);
		}
	}

	private static void configureAccountButton(
			final Button button,
			final CommunityAccountLayout.Box box,
			final int originX,
			final int originY) {
		// Visibility comes from the box size, so the layout can drop a button when space is short.
		button.visible = box.w() > 0 && box.h() > 0;
		button.setX(originX + box.x());
		button.setY(originY + box.y());
		button.setWidth(box.w());
		button.setHeight(box.h());
	}

	private void connect() {
		if (!activeContext() || disconnecting) {
			return;
		}
		if (needsVrrwLogin()) {
			return;
		}
		// The OAuth screen is built before the reset, and the reset clears focus and bumps the
		// epoch before the screen switch, so nothing queued for this panel applies during the
		// handoff.
		final var next = new CommunityOAuthScreen(ownerScreen, platform);
		resetForHandoff();
		Minecraft.getInstance().setScreen(next);
	}

	private void disconnect() {
		syncMemberSession();
		if (!activeContext() || memberSession.isEmpty() || disconnecting || sending) {
			return;
		}
		final String session = memberSession;
		// Bumping the epoch before the call drops any identity lookup still in flight, and
		// clearing identityBusy lets the lookup after the reply start at once.
		final long epoch = ++identityEpoch;
		identityBusy = false;
		disconnecting = true;
		sendError = "";
		connectionNotice = VrrwCommunityUi.t("chat_disconnecting");
		VrrwCommunityApi.disconnectChat(platform, response -> {
			if (!currentCallback(epoch, session)) {
				return;
			}
			disconnecting = false;
			if (response.success() && response.data() != null && response.data().disconnected()) {
				// A second bump makes any earlier identity reply, already queued behind this one,
				// stale as well.
				identityEpoch++;
				identity = null;
				identityFailed = false;
				identityResolved = true;
				identityError = "";
				input.setValue("");
				// The server may report that revocation is still pending, which gets its own
				// notice instead of the plain disconnected text.
				connectionNotice = VrrwCommunityUi.t(
						response.data().revocationPending()
								? "chat_revocation_pending" : "chat_disconnected");
			} else {
				identityError = response.error();
				// An auth failure is left for needsVrrwLogin to handle; other errors mark the
				// lookup as failed so the primary button offers a retry.
				identityFailed = !CommunityOAuthScreen.authError(identityError);
				connectionNotice = "";
				sendError = CommunityOAuthScreen
						.text(CommunityOAuthScreen.errorKey(identityError)).getString();
			}
			// Both outcomes refetch the identity at once so the buttons show the server's view of
			// the link.
			lastIdentityFetch = 0L;
			pollIdentity();
		});
	}

	private void followChannel() {
		// An empty result means no valid channel is known for this platform, and nothing opens.
		final String channel = CommunityPlayerLocalServer.validChannel(
				platform, CommunityPlayerState.channel(platform));
		if (channel.isEmpty()) {
			return;
		}
		final String host = "TWITCH".equals(platform) ? "www.twitch.tv" : "kick.com";
		OptionalMcefBrowser.openExternalAndMinimize(
				URI.create("https://" + host + "/" + channel));
	}

	/**
	 * The stripped text is what gets sent; a draft of only spaces is ignored.
	 */
	private void send() {
		syncMemberSession();
		final String text = input.getValue().strip();
		if (!canSend() || sending || disconnecting || text.isEmpty()) {
			return;
		}
		// Chat commands are refused locally before any request is made.
		if (VrrwCommunityApi.isModChatCommand(text)) {
			sendError = VrrwCommunityUi.t("chat_commands_disabled");
			return;
		}
		// A new id is made only when the draft has none, so resending the same draft after an
		// uncertain failure reuses the id from the first attempt.
		if (draftRequestId.isEmpty()) {
			draftRequestId = VrrwCommunityApi.createChatRequestId();
		}
		final String requestId = draftRequestId;
		final String session = memberSession;
		final long epoch = identityEpoch;
		sending = true;
		sendError = "";
		VrrwCommunityApi.sendChat(platform, text, requestId, response -> {
			if (!currentCallback(epoch, session)) {
				return;
			}
			sending = false;
			if (response.success() && response.data() != null && response.data().sent()) {
				// The input is cleared only when the draft is unchanged since sending; an edit
				// clears draftRequestId, which keeps the newer text.
				if (requestId.equals(draftRequestId)) {
					input.setValue("");
				}
				// Forces an immediate feed poll so the sent message shows without waiting for the
				// 5 second throttle.
				lastFetch = 0L;
				poll();
				return;
			}
			// These errors mean the message was definitely not accepted; they drop the request id
			// so a retry counts as a new message, while any other error keeps it and shows the
			// uncertain text.
			final boolean refused = Set.of(
					"chat_rate_limited", "chat_refresh_busy", "chat_send_denied",
					"chat_permission_required", "chat_reconnect_required")
					.contains(response.error() == null ? "" : response.error());
			if (requestId.equals(draftRequestId) && refused) {
				draftRequestId = "";
			}
			sendError = VrrwCommunityUi.t(
					"mod_chat_command_not_allowed".equals(response.error())
							? "chat_commands_disabled"
							: refused ? "chat_send_failed" : "chat_send_uncertain");
			// Any failure rechecks the identity, since errors such as a reconnect requirement can
			// change what the account buttons must show.
			lastIdentityFetch = 0L;
			pollIdentity();
		});
	}

	private void poll() {
		if (!activeContext()) {
			return;
		}
		final long now = System.currentTimeMillis();
		// One feed request at a time and at most one every 5 seconds.
		if (busy || now - lastFetch < 5_000L) {
			return;
		}
		busy = true;
		lastFetch = now;
		VrrwCommunityApi.fetchChat(platform, response -> {
			// Unlike identity callbacks, this one checks only the screen and platform, not the
			// epoch or member.
			if (!activeContext()) {
				return;
			}
			busy = false;
			if (response.success() && response.data() != null) {
				final var feed = response.data();
				// The reader counts as at the bottom when within 16 px of the end; for example
				// with maxScroll 200, any scroll of 184 or more keeps following new messages.
				final boolean atBottom = scroll >= maxScroll - 16;
				final boolean newSession = !streamSessionId.equals(feed.streamSessionId());
				streamSessionId = feed.streamSessionId();
				live = feed.live();
				failed = false;
				// Only the first 100 messages of the feed are kept, and none while offline.
				messages = live
						? feed.messages().stream().limit(100).toList()
						: List.of();
				// A new stream session first resets the scroll, then the next check moves it to
				// the end.
				if (newSession) {
					scroll = 0;
				}
				if (atBottom || newSession) {
					// Integer.MAX_VALUE is a marker for the end; the next render clamps it to the
					// new maxScroll.
					scroll = Integer.MAX_VALUE;
				}
			} else {
				// A failed fetch clears the feed and session id, so the next success counts as a
				// new session and scrolls to the end.
				live = false;
				failed = true;
				messages = List.of();
				streamSessionId = "";
				scroll = 0;
			}
		});
	}

	@Override
	protected void renderWidget(
			final GuiGraphics g, final int mouseX, final int mouseY, final float tick) {
		attachContext();
		if (!activeContext()) {
			return;
		}
		poll();
		pollIdentity();
		// Below 90 px only the account controls fit, so chat, composer and follow button are
		// hidden and no link targets remain.
		if (height < 90) {
			input.visible = false;
			sendButton.visible = false;
			followButton.visible = false;
			links.clear();
			renderAccount(g, mouseX, mouseY, tick, getX(), getY(), width, height);
			return;
		}
		followButton.visible = true;
		final Font font = Minecraft.getInstance().font;
		final int accent = VrrwCommunityUi.accent(platform);
		g.fill(getX(), getY(), getX() + width, getY() + height, 0xEE11161C);
		g.renderOutline(getX(), getY(), width, height, 0xFF2C3542);
		g.drawString(font, font.plainSubstrByWidth(
				platform + " Chat", Math.max(16, width - 88)),
				getX() + 8, getY() + 7, accent, false);
		followButton.setX(getX() + width - 74);
		followButton.setY(getY() + 2);
		// Follow is active only when a channel is stored for this platform; followChannel still
		// checks that it is valid.
		followButton.active = !CommunityPlayerState.channel(platform).isEmpty();
		followButton.render(g, mouseX, mouseY, tick);
		final int bodyTop = getY() + 24;
		// The body sits between 24 px below the top and 50 px above the bottom, which leaves room
		// for the composer; it never gets a negative height.
		final int bodyBottom = Math.max(bodyTop, getY() + height - 50);
		links.clear();
		final List<Line> lines = new ArrayList<>();
		if (messages.isEmpty()) {
			// Empty-feed text priority: request failed, then connecting while the first fetch
			// runs, then empty or offline depending on the live flag.
			final String text = failed
					? VrrwCommunityUi.t("request_failed")
					: busy
					? VrrwCommunityUi.t("chat_connecting")
					: Component.translatable(live
					? "iv.ui.kick_community.chat_empty"
					: "iv.ui.kick_community.chat_offline").getString();
			for (final FormattedCharSequence line
					: font.split(Component.literal(text), Math.max(16, width - 16))) {
				lines.add(new Line(line, 0xFFB5C0CC, false, ""));
			}
		} else {
			for (final var message : messages) {
				// Each message becomes a name line, wrapped indented text lines, an optional claim
				// link line, and a blank spacer line.
				lines.add(new Line(
						Component.literal(font.plainSubstrByWidth(
								message.name() + ":", Math.max(16, width - 16))).getVisualOrderText(),
						nameColor(message.color(), accent), false, ""));
				for (final FormattedCharSequence line : font.split(
						Component.literal(message.text()),
						Math.max(16, width - 22))) {
					lines.add(new Line(line, 0xFFE0E7EE, true, ""));
				}
				if ("website_claim".equals(message.noticeKind())) {
					// Only claim notices carry a link; the URL stored for the click target comes
					// from safeClaimUrl.
					final String url = safeClaimUrl(message.actionUrl());
					lines.add(new Line(
							Component.literal(font.plainSubstrByWidth(
									VrrwCommunityUi.t("chat_claim_website"),
									Math.max(16, width - 22))).getVisualOrderText(),
							accent, true, url));
				}
				lines.add(new Line(Component.empty().getVisualOrderText(), accent, false, ""));
			}
		}
		final int lineH = font.lineHeight + 2;
		// Scroll range is content height minus body height; for example with lineH 11, 20 lines
		// make 220 px, and a 100 px body gives maxScroll 120.
		maxScroll = Math.max(0, lines.size() * lineH - Math.max(0, bodyBottom - bodyTop));
		scroll = Math.max(0, Math.min(maxScroll, scroll));
		// The scissor clips lines that are partly outside the body, while the loop skips lines
		// that are wholly outside it.
		g.enableScissor(getX() + 4, bodyTop, getX() + width - 4, Math.max(bodyTop, bodyBottom));
		int y = bodyTop - scroll;
		for (final Line line : lines) {
			// A line is drawn if any part of it overlaps the body; its link target is cut to the
			// visible part, so clicks on the composer or header never hit it.
			if (y + lineH >= bodyTop && y < bodyBottom) {
				g.drawString(font, line.text(), getX() + (line.indent() ? 12 : 8),
						y, line.color(), false);
				if (!line.url().isEmpty()) {
					links.add(new LinkHit(
							Math.max(bodyTop, y),
							Math.min(bodyBottom, y + lineH) - Math.max(bodyTop, y),
							line.url()));
				}
			}
			y += lineH;
		}
		g.disableScissor();
		if (maxScroll > 0 && height > 36) {
			final int track = Math.max(1, bodyBottom - bodyTop);
			// The thumb size scales with the visible share, at least 8 px; for example track 100
			// and maxScroll 300 give 10000 / 400 = 25 px, and at scroll 150 the offset is 75 * 0.5
			// = 37.
			final int thumb = Math.min(track, Math.max(8, track * track / (track + maxScroll)));
			final int offset = (int) ((track - thumb) * ((double) scroll / maxScroll));
			g.fill(getX() + width - 4, bodyTop + offset,
					getX() + width - 2, bodyTop + offset + thumb, accent);
		}
		renderComposer(g, mouseX, mouseY, tick);
	}

	private record Line(FormattedCharSequence text, int color, boolean indent, String url) {
	}

	// Claim links always open the platform's own website page, whatever the message carried.
	private String safeClaimUrl(final String raw) {
		final String expected = VrrwCommunityUi.website(platform);
		try {
			final URI uri = URI.create(raw);
			final URI correct = URI.create(expected);
			if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null
					|| !"www.community-site.example".equalsIgnoreCase(uri.getHost())
							&& !"community-site.example".equalsIgnoreCase(uri.getHost())
					|| !correct.getPath().equals(uri.getPath())
					|| uri.getRawQuery() != null || uri.getRawFragment() != null) {
				return expected;
			}
			return expected;
		} catch (final IllegalArgumentException exception) {
			return expected;
		}
	}

	private void renderComposer(
			final GuiGraphics g, final int mx, final int my, final float tick) {
		final Font font = Minecraft.getInstance().font;
		final int x = getX() + 6;
		final int y = getY() + height - 27;
		final int available = Math.max(24, width - 12);
		final boolean ready = canSend();
		final boolean linked = canDisconnect();
		// With a separate account widget, the composer shows a status and a hint toward that
		// widget instead of its own connect or disconnect buttons.
		if (separateAccount) {
			// Status priority: send error, then connection notice, then the native hint when
			// signed in and the lookup did not fail, else the account status.
			final String status = !sendError.isEmpty() ? sendError
					: !connectionNotice.isEmpty() ? connectionNotice
					: !identityFailed && !needsVrrwLogin()
							? VrrwCommunityUi.t("chat_native_hint") : accountStatus();
			g.drawString(font, font.plainSubstrByWidth(status, available), x, y - 14,
					sendError.isEmpty() ? 0xFFADB8C6 : 0xFFFFB36B, false);
			input.setX(x);
			input.setY(y);
			input.setWidth(Math.max(20, available - 56));
			input.visible = ready;
			input.setEditable(ready && !sending && !disconnecting);
			sendButton.setX(x + available - 52);
			sendButton.setY(y);
			sendButton.visible = ready;
			sendButton.active = ready && !sending && !disconnecting && !input.getValue().isBlank();
			sendButton.setMessage(VrrwCommunityUi.c(sending ? "sending" : "send"));
			if (ready) {
				input.render(g, mx, my, tick);
				sendButton.render(g, mx, my, tick);
			} else {
				// Focus is dropped from the hidden input so typed keys do not go into an input
				// that is not drawn.
				input.setFocused(false);
				g.drawString(font, font.plainSubstrByWidth(
						needsProviderAction()
								? VrrwCommunityUi.t("chat_account_above")
								: CommunityOAuthScreen.text("send_unavailable").getString(),
						available), x, y + 6, 0xFFADB8C6, false);
			}
			// The status tooltip covers the 16 px band above the input where the status text is
			// drawn.
			if (mx >= x && mx < x + available && my >= y - 18 && my < y - 2) {
				g.renderTooltip(font, Component.literal(status), mx, my);
			}
			return;
		}
		final String status = !sendError.isEmpty()
				? sendError : accountStatus();
		// When a link exists, the status is cut short to leave 72 px for the disconnect button on
		// the same row.
		final int statusWidth = linked ? Math.max(16, available - 72) : available;
		g.drawString(font, font.plainSubstrByWidth(status, statusWidth), x, y - 14,
				sendError.isEmpty() ? 0xFFADB8C6 : 0xFFFFB36B, false);
		disconnectButton.setX(x + available - 68);
		disconnectButton.setY(y - 18);
		disconnectButton.visible = linked;
		disconnectButton.active = linked && !disconnecting && !sending;
		disconnectButton.setMessage(
				disconnecting ? Component.literal("\u2026") : CommunityOAuthScreen.text("disconnect"));
		disconnectButton.setTooltip(Tooltip.create(
				CommunityOAuthScreen.text("disconnect_hint", platformName())));
		if (linked) {
			disconnectButton.render(g, mx, my, tick);
		}
		input.setX(x);
		input.setY(y);
		input.setWidth(Math.max(20, available - 56));
		input.setEditable(ready && !sending && !disconnecting);
		input.visible = ready;
		sendButton.setX(x + available - 52);
		sendButton.setY(y);
		sendButton.visible = ready;
		sendButton.active = ready && !sending && !disconnecting && !input.getValue().isBlank();
		sendButton.setMessage(VrrwCommunityUi.c(sending ? "sending" : "send"));
		connectButton.setX(x);
		connectButton.setY(y);
		connectButton.setWidth(available);
		// Connect takes the input's place when sending is not possible and a provider step is
		// needed; otherwise a plain unavailable message is drawn.
		connectButton.visible = !ready && needsProviderAction();
		connectButton.active = !sending && !disconnecting && !identityBusy;
		connectButton.setMessage(primaryLabel());
		connectButton.setTooltip(Tooltip.create(Component.literal(accountStatus())));
		if (ready) {
			input.render(g, mx, my, tick);
			sendButton.render(g, mx, my, tick);
		} else {
			input.setFocused(false);
			if (connectButton.visible) {
				connectButton.render(g, mx, my, tick);
			} else {
				g.drawString(font, font.plainSubstrByWidth(
						CommunityOAuthScreen.text("send_unavailable").getString(),
						available), x, y + 6, 0xFFADB8C6, false);
			}
		}
		if (mx >= x && mx < x + statusWidth && my >= y - 18 && my < y - 2) {
			final String detail = status;
			g.renderTooltip(font, Component.literal(detail), mx, my);
		}
	}

	@Override
	public boolean mouseClicked(final double x, final double y, final int button) {
		// A click outside, or while the panel is inert, also drops focus from the panel and all
		// its children.
		if (!activeContext() || !visible || !isMouseOver(x, y)) {
			setFocused(false);
			return false;
		}
		if (followButton.mouseClicked(x, y, button)) {
			focusAction(followButton);
			return true;
		}
		// Click order sets priority where controls overlap: follow, disconnect, claim links,
		// input, send, then connect.
		if (!separateAccount && disconnectButton.visible
				&& disconnectButton.mouseClicked(x, y, button)) {
			focusAction(disconnectButton);
			return true;
		}
		// Only the left button opens links; the hit test uses the vertical band alone.
		if (button == 0) {
			for (final LinkHit link : links) {
				if (y >= link.y() && y < link.y() + link.h()) {
					OptionalMcefBrowser.openExternal(URI.create(link.url()));
					return true;
				}
			}
		}
		if (input.visible && input.mouseClicked(x, y, button)) {
			setFocused(true);
			sendButton.setFocused(false);
			return true;
		}
		input.setFocused(false);
		// A click on send keeps the input focused so typing can go on after sending.
		if (sendButton.visible && sendButton.mouseClicked(x, y, button)) {
			setFocused(true);
			input.setFocused(true);
			return true;
		}
		if (!separateAccount && connectButton.visible
				&& connectButton.mouseClicked(x, y, button)) {
			focusAction(connectButton);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(final double x, final double y, final int button) {
		return input.visible && input.mouseReleased(x, y, button);
	}

	@Override
	public boolean mouseDragged(
			final double x, final double y, final int button,
			final double dx, final double dy) {
		return input.visible && input.mouseDragged(x, y, button, dx, dy);
	}

	/**
	 * Focuses the panel without its own setFocused, which would give focus to the input, and marks
	 * only the target button as focused.
	 */
	private void focusAction(final Button target) {
		super.setFocused(true);
		input.setFocused(false);
		for (final Button button : List.of(connectButton, disconnectButton, followButton, sendButton)) {
			button.setFocused(button == target);
		}
	}

	@Override
	public boolean keyPressed(final int key, final int scan, final int modifiers) {
		if (!isFocused() || !activeContext()) {
			return false;
		}
		// Tab moves through follow, then connect and disconnect when they belong to this panel,
		// then the input; for example with only follow and input, Tab on the input gives index 2,
		// out of range, and returns false so the screen moves focus out.
		if (key == 258) {
			final ArrayList<AbstractWidget> actions = new ArrayList<>();
			actions.add(followButton);
			if (!separateAccount && connectButton.visible) {
				actions.add(connectButton);
			}
			if (!separateAccount && disconnectButton.visible) {
				actions.add(disconnectButton);
			}
			if (input.visible) {
				actions.add(input);
			}
			int selected = -1;
			// The last focused entry wins, so with several marked focused Tab starts from the
			// later one.
			for (int i = 0; i < actions.size(); i++) {
				if (actions.get(i).isFocused()) {
					selected = i;
				}
			}
			final boolean reverse = (modifiers & 1) != 0;
			final int next = selected < 0
					? reverse ? actions.size() - 1 : 0 : selected + (reverse ? -1 : 1);
			if (next >= 0 && next < actions.size()) {
				input.setFocused(false);
				for (final Button button : List.of(connectButton, disconnectButton,
						followButton, sendButton)) {
					button.setFocused(false);
				}
				actions.get(next).setFocused(true);
				return true;
			}
			return false;
		}
		// Enter, keypad Enter or Space activate a focused action button; if none is, the key falls
		// through to the input below.
		if (key == 257 || key == 335 || key == 32) {
			if (followButton.isFocused() && followButton.active) {
				followChannel();
				return true;
			}
			if (!separateAccount && connectButton.isFocused()
					&& connectButton.visible && connectButton.active) {
				primaryAction();
				return true;
			}
			if (!separateAccount && disconnectButton.isFocused()
					&& disconnectButton.visible && disconnectButton.active) {
				disconnect();
				return true;
			}
		}
		if (input.visible && input.isFocused()) {
			// Enter in the input sends instead of passing the key to the text box.
			if (key == 257 || key == 335) {
				send();
				return true;
			}
			return input.keyPressed(key, scan, modifiers);
		}
		return false;
	}

	@Override
	public boolean charTyped(final char value, final int modifiers) {
		return input.visible && input.isFocused()
				&& input.charTyped(value, modifiers);
	}

	@Override
	public void setFocused(final boolean focused) {
		super.setFocused(focused);
		// input may still be null if this runs before the constructor has assigned it.
		if (input != null) {
			// Gaining focus gives it to the input only when visible; losing focus clears every
			// child so no button stays focused.
			if (focused && input.visible) {
				input.setFocused(true);
			}
			if (!focused) {
				input.setFocused(false);
				sendButton.setFocused(false);
				connectButton.setFocused(false);
				followButton.setFocused(false);
				disconnectButton.setFocused(false);
			}
		}
	}

	/**
	 * Makes every pending callback stale and forces fresh fetches when the panel becomes active
	 * again; the feed itself is kept so it does not flash empty.
	 */
	private void resetForHandoff() {
		identityEpoch++;
		identityBusy = false;
		busy = false;
		sending = false;
		disconnecting = false;
		identity = null;
		identityResolved = false;
		identityFailed = false;
		identityError = "";
		connectionNotice = "";
		lastFetch = 0L;
		lastIdentityFetch = 0L;
		input.setValue("");
		setFocused(false);
	}

	@Override
	public void close() {
		// Reset runs before the closed flag is set, so no pending request can update the panel
		// after close.
		resetForHandoff();
		closed = true;
	}

	// Colors that are too dark to read fall back to the accent color.
	private static int nameColor(final String value, final int fallback) {
		// Only a six-digit hex color starting with # is used; anything else, including null, falls
		// back.
		if (value == null || !value.matches("#[0-9a-fA-F]{6}")) {
			return fallback;
		}
		final int rgb = Integer.parseInt(value.substring(1), 16);
		// The sum of the three channels must reach 260; for example "#FF8800" gives 255 + 136 + 0
		// = 391 and is used opaque, while "#202020" gives 96 and falls back.
		final int brightness = ((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF);
		return brightness < 260 ? fallback : 0xFF000000 | rgb;
	}

	@Override
	public boolean mouseScrolled(
			final double x, final double y, final double dx, final double dy) {
		// Scrolling over the bottom 50 px composer area is not consumed.
		if (!visible || !isMouseOver(x, y) || y >= getY() + height - 50) {
			return false;
		}
		// One wheel step up (dy 1) moves 24 px toward the top; the result is clamped to
		// 0..maxScroll.
		scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(dy * 24.0)));
		return true;
	}

	@Override
	protected void updateWidgetNarration(final NarrationElementOutput output) {
	}
}
