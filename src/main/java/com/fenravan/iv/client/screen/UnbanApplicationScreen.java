/*
 * Shows the player's ban status fetched from a remote service and lets a banned player submit one
 * unban appeal. init builds a multi-line text box plus submit and back buttons, then starts a
 * status fetch. The fetch callback fills in the status and, if a request is already pending,
 * copies its text into the box and disables submit. onSubmit checks the length, disables the
 * button while the request runs and refreshes the status on success. render draws the heading, ban
 * info and wrapped explanation, then the widgets, then the status line.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Unban application form. The player writes an appeal (min 20 chars). One pending request at a time. */
public class UnbanApplicationScreen extends Screen {
	private static final String K = "iv.unban.";

	private final Screen parent;
	/**
	 * Stays null until a fetch succeeds; render shows ban info only when it is set and loading is
	 * over.
	 */
	private GroupData.BanStatus status;
	private boolean loading = true;
	private String statusLine = "";

	private MultiLineEditBox textBox;
	private Button submitButton;
	/**
	 * submitting blocks repeat clicks while a request is in flight; submitted turns the status
	 * line green.
	 */
	private boolean submitting, submitted;

	public UnbanApplicationScreen(Screen parent) {
		super(Component.translatable(K + "title"));
		this.parent = parent;
	}

	@Override protected void init() {
		super.init();
		this.textBox = new MultiLineEditBox(this.font, this.width / 2 - 200, this.height / 2 - 60, 400, 120,
				Component.translatable(K + "hint.application"), Component.translatable(K + "label.application"));
		this.textBox.setCharacterLimit(2000);
		addRenderableWidget(textBox);

		this.submitButton = Button.builder(Component.translatable(K + "btn.submit"), b -> onSubmit())
				.bounds(this.width / 2 - 110, this.height / 2 + 80, 220, 20).build();
		addRenderableWidget(submitButton);
		addRenderableWidget(Button.builder(Component.translatable(K + "btn.back"), b -> Minecraft.getInstance().setScreen(parent))
				.bounds(this.width / 2 - 50, this.height - 30, 100, 20).build());

		// Each init, including one after a window resize, starts a new fetch and shows the loading
		// text again.
		refreshStatus();
	}

	private void refreshStatus() {
		this.loading = true;
		WixGroupsApiService.fetchMyBanStatus((s, err) -> {
			this.loading = false;
			// On failure the message carries the error text, or "unknown" when there is none, and
			// any earlier status is kept.
			if (err != null || s == null) { this.statusLine = tr("status.error", err == null ? "unknown" : err); return; }
			this.status = s;
			// A pending request is checked before the ban flag, so a banned player with an open
			// request still sees it and cannot submit again; a banned player without one keeps
			// submit enabled.
			if (s.openUnbanRequestText() != null) { // a request is already pending → show it, disable submit
				if (textBox != null) textBox.setValue(s.openUnbanRequestText());
				this.statusLine = tr("status.pending");
				if (submitButton != null) submitButton.active = false;
			} else if (!s.isBanned()) {
				this.statusLine = tr("status.not_banned");
				if (submitButton != null) submitButton.active = false;
			}
		});
	}

	private void onSubmit() {
		if (textBox == null || submitting) return;
		String text = textBox.getValue().trim();
		// Length is counted after trimming, so 25 spaces around 10 letters count as 10 and are
		// rejected.
		if (text.length() < 20) { this.statusLine = tr("status.too_short"); return; }
		this.submitting = true; submitButton.active = false; this.statusLine = tr("status.sending");
		WixGroupsApiService.submitUnbanRequest(text, (ok, err) -> {
			this.submitting = false;
			// After success, the refresh picks up the pending request and keeps submit disabled.
			// On failure the button is re-enabled unless the service reported "already_pending".
			if (ok) { this.submitted = true; this.statusLine = tr("status.submitted"); refreshStatus(); }
			else { this.statusLine = tr("status.failed", err == null ? "unknown" : err); if (!"already_pending".equals(err)) submitButton.active = true; }
		});
	}

	// The background is drawn once, under the text, at the start of render().
	@Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {}

	@Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
		super.renderBackground(g, mouseX, mouseY, partialTicks);
		int cx = this.width / 2, y = this.height / 2 - 120;
		g.drawCenteredString(this.font, Component.translatable(K + "heading"), cx, y, 0xFFFF5555); y += 14;
		if (loading) g.drawCenteredString(this.font, Component.translatable(K + "loading"), cx, y, 0xFFCCCCCC);
		else if (status != null) {
			String banInfo = tr("warnings", status.warningCount(), status.warningThreshold());
			if (!status.banReason().isEmpty()) banInfo += tr("reason", translateBanReason(status.banReason()));
			g.drawCenteredString(this.font, Component.literal(banInfo), cx, y, 0xFFDDDDDD);
		}
		y += 14;
		String explain = tr("explain");
		if (this.font.width(explain) > 460) {
			for (String line : wrapLines(explain, 460)) { g.drawCenteredString(this.font, Component.literal(line), cx, y, 0xFFAAAAAA); y += 10; }
		} else g.drawCenteredString(this.font, Component.literal(explain), cx, y, 0xFFAAAAAA);

		super.render(g, mouseX, mouseY, partialTicks); // widgets on top of the text

		// The status line sits at +105, just below the submit button, which spans +80 to +100.
		if (!statusLine.isEmpty())
			g.drawCenteredString(this.font, Component.literal(statusLine), cx, this.height / 2 + 105, submitted ? 0xFF55FF55 : 0xFFFFAA55);
	}

	/** Translate the system-generated ban_reason codes to the player's locale. */
	private static String translateBanReason(String reason) {
		// Order matters: the specific categories must come before the bare "auto_3_strikes"
		// prefix, which also matches them; unrecognised reasons are shown as they are.
		if (reason == null) return "";
		if (reason.startsWith("auto_3_strikes:insult"))   return tr("reason.insult");
		if (reason.startsWith("auto_3_strikes:threat"))   return tr("reason.threat");
		if (reason.startsWith("auto_3_strikes:sexual"))   return tr("reason.sexual");
		if (reason.startsWith("auto_3_strikes"))           return tr("reason.three_strikes");
		return reason;
	}

	private static String tr(String suffix, Object... args) {
		return Component.translatable(K + suffix, args).getString();
	}

	/**
	 * Greedy wrap by pixel width: words join the current line while it stays within maxW. The word
	 * that would overflow starts a new line, so a word wider than maxW still gets a line of its
	 * own.
	 */
	private List<String> wrapLines(String text, int maxW) {
		List<String> out = new ArrayList<>();
		String[] words = text.split(" "); StringBuilder line = new StringBuilder();
		for (String w : words) {
			String candidate = line.length() == 0 ? w : line + " " + w;
			if (this.font.width(candidate) > maxW) { out.add(line.toString()); line = new StringBuilder(w); }
			else line = new StringBuilder(candidate);
		}
		if (line.length() > 0) out.add(line.toString());
		return out;
	}

	@Override public boolean isPauseScreen() { return false; }
}
