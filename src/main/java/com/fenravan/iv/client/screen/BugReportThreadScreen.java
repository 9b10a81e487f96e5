/*
 * Shows one bug report as a header card and a scrolling list of message bubbles, and, unless
 * read-only, a reply composer with up to three uploaded PNG attachments plus an in-place editor
 * for title, description and repro steps. Every request to the report service passes the report id
 * and the ticket secret fixed at construction, and its callback only updates fields (`thread`,
 * `status`, the pending attachments). `render` reads those fields each frame. `init` rebuilds the
 * widgets from `editMode` and `readOnly` and always ends by reloading the thread. The `loading`
 * flag stops overlapping loads.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.AnonymousBugTicketStore;
import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.WixMediaUploader;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Bug report thread: header card, message thread as chat bubbles, and an anonymous reply
 * composer with an optional PNG attachment. Title, description and repro steps can be
 * edited in place.
 *
 * <p>Requests are authenticated with the per-report ticket secret held in
 * {@link AnonymousBugTicketStore}. The {@code readOnly} flag hides the composer and edit controls.
 */
public class BugReportThreadScreen extends Screen {
	/**
	 * Screen restored by `onClose`.
	 */
	private final Screen parent;
	private final String reportId;
	/**
	 * Sent with every load, reply and edit request. It may be null when no ticket is stored for
	 * the report.
	 */
	private final String ticketSecret;
	private final boolean readOnly;

	/**
	 * Last loaded thread. It is null before the first successful load and after a failed one, and
	 * `render` then shows only a loading or unavailable line.
	 */
	private GroupData.BugReportThread thread;
	private boolean loading;
	/**
	 * Already-localized text for the bottom status line. The empty string means nothing is shown.
	 */
	private String status = "";
	/**
	 * Pixel offset subtracted from the message list's top. `mouseScrolled` keeps it at zero or
	 * above.
	 */
	private int scrollY = 0;

	private EditBox messageBox;
	/**
	 * URLs of uploaded screenshots waiting to be sent with the next reply. The attach handler caps
	 * the list at three, and it is cleared only after a successful send.
	 */
	private final List<String> pendingAttachmentUrls = new ArrayList<>();
	/**
	 * True while a pick-and-upload is running, so the attach button cannot start a second one.
	 */
	private boolean uploadInFlight = false;

	/**
	 * Chooses between the header card with the message list and the edit form. `init` also reads
	 * it to label the edit toggle and to add the Save button.
	 */
	private boolean editMode = false;
	private EditBox editTitleBox;
	private MultiLineEditBox editDescBox;
	private MultiLineEditBox editReproBox;

	// Translation key prefix for this screen's strings
	private static final String BTK = "ui.intelligentvillagers.bugthread.";

	/**
	 * Resolves the key to a plain string at once, so `status` holds finished text rather than a
	 * component.
	 */
	private static String tr(String key) {
		return Component.translatable(BTK + key).getString();
	}

	private static String tr(String key, Object... args) {
		return Component.translatable(BTK + key, args).getString();
	}

	/** @param reportId id of the thread to render
	 *  @param ticketSecret anonymous ticket secret, or null when this player holds none */
	public BugReportThreadScreen(Screen parent, String reportId, String ticketSecret, boolean readOnly) {
		super(Component.translatable(BTK + "title"));
		this.parent = parent;
		this.reportId = reportId;
		this.ticketSecret = ticketSecret;
		this.readOnly = readOnly;
	}

	@Override
	protected void init() {
		// The layout starts from a panel up to 640 pixels wide. For example, a width of 500 gives
		// panelW 460 and x 20. The message box takes panelW - 210 (250 pixels), and the attach and
		// send buttons fill the right end of the same row, 60 pixels above the bottom.
		super.init();
		int cx = width / 2;

		if (!readOnly) {
			int panelW = Math.min(640, width - 40);
			int x = cx - panelW / 2;
			int y = height - 60;

			messageBox = new EditBox(font, x, y, panelW - 210, 20,
					Component.translatable(BTK + "msg.label"));
			messageBox.setMaxLength(1000);
			messageBox.setHint(Component.translatable(BTK + "msg.hint"));
			addRenderableWidget(messageBox);

			addRenderableWidget(Button.builder(
					Component.translatable(BTK + "btn.attach_screenshot", pendingAttachmentUrls.size()),
					b -> {
						// Ignores clicks while an upload runs or when three attachments are
						// already queued.
						if (uploadInFlight || pendingAttachmentUrls.size() >= 3) return;
						uploadInFlight = true;
						status = tr("status.screenshot_uploading");
						WixMediaUploader.pickAndUploadPng(url -> {
							// Cleared before the result check so a cancelled or failed upload does
							// not block later attempts.
							uploadInFlight = false;
							if (url == null || url.isBlank()) {
								status = tr("status.upload_cancelled");
								return;
							}
							pendingAttachmentUrls.add(url);
							// The label embeds the count, so it is rebuilt with the new size after
							// each successful upload.
							b.setMessage(Component.translatable(BTK + "btn.attach_screenshot", pendingAttachmentUrls.size()));
							status = tr("status.attachment_ready");
						});
					}
			).bounds(x + panelW - 200, y, 100, 20).build());

			addRenderableWidget(Button.builder(
					Component.translatable(BTK + "btn.send"),
					b -> sendMessage()
			).bounds(x + panelW - 95, y, 95, 20).build());

			addRenderableWidget(Button.builder(
					Component.translatable(editMode ? BTK + "btn.cancel" : BTK + "btn.edit"),
					b -> {
						// Flips the mode and then rebuilds every widget, because `init` decides
						// the toggle label and whether Save exists from `editMode`.
						editMode = !editMode;
						rebuildEditWidgets();
						b.setMessage(Component.translatable(editMode ? BTK + "btn.cancel" : BTK + "btn.edit"));
					}
			).bounds(x, y - 24, 120, 20).build());

			if (editMode) {
				addRenderableWidget(Button.builder(
						Component.translatable(BTK + "btn.save"),
						b -> saveEdits()
				).bounds(x + 128, y - 24, 120, 20).build());
			}
		}

		addRenderableWidget(Button.builder(
				Component.translatable(BTK + "btn.back"),
				b -> onClose()
		).bounds(8, 8, 80, 20).build());

		// Runs on every `init`, including rebuilds from `rebuildEditWidgets`. A load that is
		// already running makes this call return at once.
		loadThread();
	}

	private void rebuildEditWidgets() {
		// Drops all widgets and lets `init` re-add the base ones before the edit fields are added
		// on top. The edit fields are created only when edit mode is on and a thread is loaded,
		// and they are filled from the thread's current values, with null turned into "".
		this.clearWidgets();
		init();
		if (!editMode || thread == null) return;
		int cx = width / 2;
		int panelW = Math.min(640, width - 40);
		int x = cx - panelW / 2;

		editTitleBox = new EditBox(font, x + 8, 62, panelW - 16, 18,
				Component.translatable(BTK + "edit.title_label"));
		editTitleBox.setMaxLength(100);
		editTitleBox.setValue(thread.title() != null ? thread.title() : "");
		addRenderableWidget(editTitleBox);

		editDescBox = new MultiLineEditBox(font, x + 8, 86, panelW - 16, 80,
				Component.translatable(BTK + "edit.desc_label"),
				Component.translatable(BTK + "edit.desc_label"));
		editDescBox.setCharacterLimit(2000);
		editDescBox.setValue(thread.description() != null ? thread.description() : "");
		addRenderableWidget(editDescBox);

		editReproBox = new MultiLineEditBox(font, x + 8, 172, panelW - 16, 50,
				Component.translatable(BTK + "edit.repro_hint"),
				Component.translatable(BTK + "edit.repro_label"));
		editReproBox.setCharacterLimit(1000);
		editReproBox.setValue(thread.reproSteps() != null ? thread.reproSteps() : "");
		addRenderableWidget(editReproBox);
	}

	private void loadThread() {
		// Prevents concurrent loads. The flag is cleared in the callback whether the load
		// succeeded or failed.
		if (loading) return;
		loading = true;
		status = tr("status.loading");
		WixGroupsApiService.getBugReportMessages(reportId, ticketSecret, (t, err) -> {
			loading = false;
			if (err != null) {
				// On failure the previous thread is discarded, so `render` falls back to the
				// unavailable message.
				status = tr("status.error", err);
				thread = null;
				return;
			}
			thread = t;
			status = "";
		});
	}

	private void sendMessage() {
		if (messageBox == null) return;
		String msg = messageBox.getValue().trim();
		// A reply needs text after trimming or at least one attachment.
		if (msg.isEmpty() && pendingAttachmentUrls.isEmpty()) {
			status = tr("status.message_or_attachment_required");
			return;
		}
		status = tr("status.sending");
		// A copy of the pending list is passed so that clearing the field later does not change
		// what was handed to the request.
		WixGroupsApiService.addBugReportMessageByUrl(reportId, ticketSecret, msg, new ArrayList<>(pendingAttachmentUrls), (success, err) -> {
			if (!success) {
				status = tr("status.error", err != null ? err : tr("status.unknown_error"));
				return;
			}
			// The input and the attachments are cleared only on success, so a failed send can be
			// retried without re-uploading.
			messageBox.setValue("");
			pendingAttachmentUrls.clear();
			status = tr("status.sent");
			loadThread();
		});
	}

	private void saveEdits() {
		// The repro box is optional and becomes a null repro value when absent. Title and
		// description must exist.
		if (editTitleBox == null || editDescBox == null) return;
		String newTitle = editTitleBox.getValue();
		String newDesc = editDescBox.getValue();
		String newRepro = editReproBox != null ? editReproBox.getValue() : null;
		// A title needs at least 5 characters and a description at least 10, counted without
		// trimming. Otherwise nothing is sent.
		if (newTitle.length() < 5) {
			status = tr("status.title_short");
			return;
		}
		if (newDesc.length() < 10) {
			status = tr("status.desc_short");
			return;
		}
		status = tr("status.saving");
		WixGroupsApiService.updateBugReport(reportId, ticketSecret, newTitle, newDesc, newRepro, (success, err) -> {
			if (!success) {
				status = tr("status.error", err != null ? err : tr("status.unknown_error"));
				return;
			}
			editMode = false;
			status = tr("status.saved");
			// `loadThread` starts first and sets `loading`, so the `init` inside
			// `rebuildEditWidgets` finds a load running and does not start another. The rebuild
			// happens with `editMode` already false, which removes the edit fields.
			loadThread();
			rebuildEditWidgets();
		});
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
		// Each wheel notch scrolls 30 pixels. Scrolling up past the top is clamped to zero.
		scrollY -= (int) (deltaY * 30);
		if (scrollY < 0) scrollY = 0;
		return true;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		graphics.fill(0, 0, width, height, 0xE0101624);
		// The dark backdrop is filled before the widgets draw and the custom text is drawn after
		// them, so the text sits on top.
		super.render(graphics, mouseX, mouseY, partialTick);

		int cx = width / 2;
		if (thread == null) {
			var threadState = loading
				? Component.translatable("ui.intelligentvillagers.bugthread.status.loading_compact")
				: Component.translatable("ui.intelligentvillagers.bugthread.status.thread_unavailable");
			graphics.drawCenteredString(font, threadState, cx, height / 2, 0xFFBBBBBB);
			if (!status.isEmpty()) graphics.drawCenteredString(font, status, cx, height / 2 + 12, 0xFFFFCC66);
			return;
		}

		int panelW = Math.min(640, width - 40);
		int x = cx - panelW / 2;

		// In edit mode only a heading is drawn here. The editable fields are widgets and are drawn
		// by `super.render`.
		if (editMode) {
			graphics.drawString(font, Component.translatable("ui.intelligentvillagers.bugthread.edit.heading"), x, 46, 0xFFFFFFFF, false);
		} else {
			graphics.fill(x, 30, x + panelW, 78, 0xFF121A2A);
			graphics.fill(x, 30, x + panelW, 32, statusAccent(thread.status()));
			// Status / category pills.
			drawPill(graphics, x + 8, 38, thread.status() == null ? "" : thread.status(), statusAccent(thread.status()));
			drawPill(graphics, x + 90, 38, RenderSanitizer.clean(thread.category()), 0xFF2A3C60);
			graphics.drawString(font, RenderSanitizer.clean(thread.title()), x + 8, 54, 0xFFFFFFFF, false);
			String meta = RenderSanitizer.clean(thread.modVersion()) + "  ·  " + RenderSanitizer.clean(thread.mcVersion());
			graphics.drawString(font, meta, x + panelW - font.width(meta) - 10, 54, 0xFF8A94B0, false);
			// At most two wrapped lines of the description are shown.
			var lines = font.split(Component.literal(RenderSanitizer.clean(thread.description() == null ? "" : thread.description())), panelW - 16);
			int ly = 68;
			for (int i = 0; i < Math.min(2, lines.size()); i++) {
				graphics.drawString(font, lines.get(i), x + 8, ly, 0xFFAEB8D4, false);
				ly += 10;
			}

			// The list area starts at 92 and ends 30 pixels above the bottom, or 70 when the
			// composer occupies the bottom rows.
			int msgTop = 92;
			int msgBottom = readOnly ? height - 30 : height - 70;
			int msgY = msgTop - scrollY;
			List<GroupData.BugReportMessage> messages = thread.messages();
			if (messages == null || messages.isEmpty()) {
				graphics.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.bugthread.empty"), cx, msgTop + 20, 0xFF8A94B0);
			} else {
				for (GroupData.BugReportMessage m : messages) {
					// A bubble is 36 pixels tall, or 50 with an attachment line, and bubbles are 6
					// pixels apart. Starting at msgY 92 with scrollY 0, a bubble with attachments
					// ends at 142 and the next starts at 148.
					int bubbleH = 36 + (m.attachmentUrls() != null && !m.attachmentUrls().isEmpty() ? 14 : 0);
					// Off-screen bubbles are skipped, but `msgY` still advances so later bubbles
					// keep their positions.
					if (msgY + bubbleH >= msgTop && msgY <= msgBottom) {
						boolean isAdmin = m.isAdmin();
						// Admin bubbles sit flush left and the rest are shifted 80 pixels right.
						// All are panelW - 80 wide and use different fill and accent colors.
						int bx = isAdmin ? x : x + 80;
						int bw = panelW - 80;
						graphics.fill(bx, msgY, bx + bw, msgY + bubbleH, isAdmin ? 0xFF1E3A5C : 0xFF1A2433);
						graphics.fill(bx, msgY, bx + bw, msgY + 2, isAdmin ? 0xFFFFCC66 : 0xFF5090FF);
						// A timestamp of 16 or more characters is cut to its first 16, with a 'T'
						// turned into a space. Shorter values are shown as they are.
						String header = RenderSanitizer.clean(m.senderName()) + "  ·  " + (m.sentAt().length() >= 16 ? m.sentAt().substring(0, 16).replace('T', ' ') : m.sentAt());
						graphics.drawString(font, header, bx + 6, msgY + 4, isAdmin ? 0xFFFFCC66 : 0xFF5090FF, false);
						String body = RenderSanitizer.clean(m.message());
						// Bodies longer than 140 characters keep 139 plus an ellipsis, so they
						// stay at 140 visible characters on one line.
						if (body.length() > 140) body = body.substring(0, 139) + "…";
						graphics.drawString(font, body, bx + 6, msgY + 16, 0xFFEEEEEE, false);
						if (m.attachmentUrls() != null && !m.attachmentUrls().isEmpty()) {
							graphics.drawString(font, Component.translatable("ui.intelligentvillagers.bugthread.attachments", m.attachmentUrls().size()), bx + 6, msgY + 28, 0xFF8CE085, false);
						}
					}
					msgY += bubbleH + 6;
				}
			}
		}

		if (!status.isEmpty()) graphics.drawCenteredString(font, status, cx, height - 6, 0xFFFFCC66);
	}

	/** Small colored pill (status / category badge). */
	private void drawPill(GuiGraphics graphics, int x, int y, String text, int color) {
		// The pill is 5 pixels of padding on each side of the text. Its fill is the accent with
		// alpha forced to 0x33 (0xFF5090FF becomes 0x335090FF) and a one-pixel top edge in the
		// full accent.
		int w = font.width(text) + 10;
		graphics.fill(x, y, x + w, y + 12, (color & 0x00FFFFFF) | 0x33000000);
		graphics.fill(x, y, x + w, y + 1, color);
		graphics.drawString(font, text, x + 5, y + 2, 0xFFFFFFFF, false);
	}

	/**
	 * Maps the four known status strings to accent colors. Null or any other value gets the same
	 * navy used for the category pill.
	 */
	private static int statusAccent(String s) {
		if (s == null) return 0xFF2A3C60;
		return switch (s) {
			case "new" -> 0xFF5090FF;
			case "reviewing" -> 0xFFFFCC66;
			case "fixed" -> 0xFF2E8B57;
			case "wontfix" -> 0xFF8A94B0;
			default -> 0xFF2A3C60;
		};
	}

	@Override
	public void onClose() {
		if (minecraft != null) minecraft.setScreen(parent);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	/** True when this client holds an anonymous ticket for the report. */
	public static boolean isOwnerOf(String reportId) {
		// Ownership means only that a ticket secret is stored locally for this id.
		if (reportId == null) return false;
		return AnonymousBugTicketStore.get(reportId) != null;
	}

	/** Open the report's thread, resolving the anonymous ticket secret for it. */
	public static BugReportThreadScreen open(Screen parent, String reportId, boolean readOnly) {
		// The secret may be null, and the screen then sends null with every request.
		String secret = AnonymousBugTicketStore.get(reportId);
		return new BugReportThreadScreen(parent, reportId, secret, readOnly);
	}
}
