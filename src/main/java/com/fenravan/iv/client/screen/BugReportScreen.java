/*
 * Builds a three-tab screen for filing a bug report, listing the player's own reports and browsing
 * public ones. Each tab switch clears all widgets and re-runs init, so form text is mirrored into
 * the saved fields by widget listeners and restored when the submit form is rebuilt. Log and
 * screenshot files are uploaded as soon as they are picked, and only the returned URLs are kept
 * until submission. The two list tabs fetch their data through the groups API service behind
 * loading flags, render the results as cards, and mouseClicked repeats the same card geometry to
 * open a report in a follow-up screen. A single uploadInFlight flag allows only one upload at a
 * time and blocks submission while one is running.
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
import net.neoforged.fml.loading.FMLLoader;

/** Bug-Tracker mit drei Tabs (Einreichen / Meine / Öffentlich). Nutzt
 *  {@link WixMediaUploader} für Log- und Screenshot-Uploads. */
public class BugReportScreen extends Screen {

	/**
	 * Screen shown again by onClose; report screens opened from the lists get this screen as their
	 * parent so they can return here.
	 */
	private final Screen parent;

	public enum Tab { SUBMIT, MY_BUGS, AUDIT }

	private Tab currentTab = Tab.SUBMIT;

	/**
	 * Category ids sent with the report and used to build translation keys; categoryIdx always
	 * stays within 0..4 because it only advances modulo the array length.
	 */
	private final String[] CATEGORIES = { "crash", "ui", "network", "performance", "other" };
	private int categoryIdx = 0;

	private EditBox         titleBox;
	private MultiLineEditBox descriptionBox;
	private MultiLineEditBox reproBox;

	/**
	 * Copies of the form text that outlive widget rebuilds; the listeners map a null value to ""
	 * so the isEmpty checks and later reads never see null.
	 */
	private String savedTitle       = "";
	private String savedDescription = "";
	private String savedRepro       = "";
	private String pickedLogUrl       = "";
	private String pickedLogName      = "";
	private final List<String> pickedScreenshotUrls = new ArrayList<>();
	/**
	 * Shared by both upload buttons and doSubmit, so a second picker cannot start and a report
	 * cannot be sent while an upload callback is still pending.
	 */
	private boolean uploadInFlight    = false;
	private String  submitStatus      = "";

	private List<GroupData.BugReportSummary> myBugs  = new ArrayList<>();
	/**
	 * Set while a fetch is pending; it keeps the tab from starting a duplicate request and makes
	 * clicks on the list fall through to the default handling.
	 */
	private boolean loadingMy = false;

	private List<GroupData.PublicBugReport> audit = new ArrayList<>();
	private boolean loadingAudit = false;
	private int     auditFilterIdx = 0;
	/**
	 * Filter ids passed to the public report fetch and used for the heading in renderAudit; index
	 * 0 is the default.
	 */
	private final   String[] AUDIT_FILTERS = { "recent", "fixed" };

	private static final String KEY_PREFIX = "ui.intelligentvillagers.bugreport.";

	public BugReportScreen(Screen parent) {
		this(parent, Tab.SUBMIT);
	}

	/**
	 * A null initialTab keeps the SUBMIT default instead of leaving currentTab null.
	 */
	public BugReportScreen(Screen parent, Tab initialTab) {
		super(Component.translatable("ui.intelligentvillagers.bugreport.title"));
		this.parent = parent;
		if (initialTab != null) this.currentTab = initialTab;
	}

	/**
	 * Returning false keeps the game from pausing while this screen is open.
	 */
	@Override public boolean isPauseScreen() { return false; }

	private static Component i18nCategory(String id) {
		return Component.translatable("ui.intelligentvillagers.bugreport.category." + id);
	}

	private static Component i18nFilter(String id) {
		return Component.translatable("ui.intelligentvillagers.bugreport.filter." + id);
	}

	@Override
	protected void init() {
		super.init();
		// The three tabs are 140 wide with a 6-pixel gap: they span cx-216..cx-76, cx-70..cx+70
		// and cx+76..cx+216, so the middle one is centred.
		int cx = this.width / 2;
		int headerY = 30;
		int tabW = 140;

		addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.bugreport.tab.submit"),
				b -> { currentTab = Tab.SUBMIT; refreshInit(); })
				.bounds(cx - tabW - tabW / 2 - 6, headerY, tabW, 18).build());
		// refreshInit already calls loadMyBugs through init; the second call returns early while
		// the first request is still pending.
		addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.bugreport.tab.my_bugs"),
				b -> { currentTab = Tab.MY_BUGS; refreshInit(); loadMyBugs(); })
				.bounds(cx - tabW / 2, headerY, tabW, 18).build());
		addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.bugreport.tab.audit"),
				b -> { currentTab = Tab.AUDIT; refreshInit(); loadAudit(); })
				.bounds(cx + tabW / 2 + 6, headerY, tabW, 18).build());

		if (currentTab == Tab.SUBMIT) {
			buildSubmitForm(cx);
		} else if (currentTab == Tab.MY_BUGS) {
			loadMyBugs();
		} else {
			// Audit filter button: each click toggles auditFilterIdx between 0 and 1, updates its
			// own label and fetches the list again for the new filter.
			addRenderableWidget(Button.builder(
					Component.translatable("ui.intelligentvillagers.bugreport.filter.label", i18nFilter(AUDIT_FILTERS[auditFilterIdx]).getString()),
					b -> {
						auditFilterIdx = (auditFilterIdx + 1) % AUDIT_FILTERS.length;
						b.setMessage(Component.translatable("ui.intelligentvillagers.bugreport.filter.label", i18nFilter(AUDIT_FILTERS[auditFilterIdx]).getString()));
						loadAudit();
					})
				.bounds(cx - 80, 52, 160, 18).build());
			loadAudit();
		}

		addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.bugreport.btn.close"), b -> onClose())
				.bounds(cx - 60, this.height - 26, 120, 20).build());
	}

	/**
	 * Rebuilds all widgets from the current fields; this is how a tab switch takes effect, and the
	 * new EditBoxes pick up text from the saved fields.
	 */
	private void refreshInit() { clearWidgets(); init(); }

	// ── SUBMIT-Tab ───────────────────────────────────────────────────────────

	private void buildSubmitForm(int cx) {
		// The form is at most 460 wide and keeps 20 pixels of margin per side; at a screen width
		// of 400 it becomes 360, starting at cx-180.
		int formW = Math.min(460, this.width - 40);
		int x     = cx - formW / 2;
		int y     = 58;

		addRenderableWidget(Button.builder(
				Component.translatable("ui.intelligentvillagers.bugreport.category.label", i18nCategory(CATEGORIES[categoryIdx]).getString()),
				b -> {
					// Cycles through the categories: from index 4 ("other") it wraps back to 0
					// ("crash"), then relabels the same button.
					categoryIdx = (categoryIdx + 1) % CATEGORIES.length;
					b.setMessage(Component.translatable("ui.intelligentvillagers.bugreport.category.label", i18nCategory(CATEGORIES[categoryIdx]).getString()));
				})
			.bounds(x, y, 200, 18).build());
		y += 24;

		titleBox = new EditBox(this.font, x, y, formW, 18,
				Component.translatable("ui.intelligentvillagers.bugreport.field.title_label"));
		titleBox.setMaxLength(100);
		titleBox.setHint(Component.translatable("ui.intelligentvillagers.bugreport.field.title_hint"));
		// Restores text typed before the last rebuild; the responder set below keeps savedTitle
		// current from then on.
		if (savedTitle != null && !savedTitle.isEmpty()) titleBox.setValue(savedTitle);
		titleBox.setResponder(v -> savedTitle = (v == null) ? "" : v);
		addRenderableWidget(titleBox);
		y += 24;

		descriptionBox = new MultiLineEditBox(this.font, x, y, formW, 70,
				Component.translatable("ui.intelligentvillagers.bugreport.field.desc_hint"),
				Component.translatable("ui.intelligentvillagers.bugreport.field.desc_label"));
		descriptionBox.setCharacterLimit(2000);
		if (savedDescription != null && !savedDescription.isEmpty()) descriptionBox.setValue(savedDescription);
		descriptionBox.setValueListener(v -> savedDescription = (v == null) ? "" : v);
		addRenderableWidget(descriptionBox);
		y += 76;

		reproBox = new MultiLineEditBox(this.font, x, y, formW, 50,
				Component.translatable("ui.intelligentvillagers.bugreport.field.repro_hint"),
				Component.translatable("ui.intelligentvillagers.bugreport.field.repro_label"));
		reproBox.setCharacterLimit(1000);
		if (savedRepro != null && !savedRepro.isEmpty()) reproBox.setValue(savedRepro);
		reproBox.setValueListener(v -> savedRepro = (v == null) ? "" : v);
		addRenderableWidget(reproBox);
		y += 56;

		// The label depends on whether a log URL is already held, so a rebuilt form still shows
		// the attached file name.
		Button logBtn = Button.builder(
				pickedLogUrl.isEmpty()
					? Component.translatable("ui.intelligentvillagers.bugreport.log.attach")
					: Component.translatable("ui.intelligentvillagers.bugreport.log.attached", pickedLogName),
				b -> {
					if (uploadInFlight) return;
					uploadInFlight = true;
					submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.log_uploading").getString();
					// Opens a file picker limited to .log and .txt with a size cap, uploads the
					// chosen file and reports its URL to the callback.
					WixMediaUploader.pickAndUploadFile(
						new String[] { "*.log", "*.txt" },
						Component.translatable("ui.intelligentvillagers.bugreport.log.filetype").getString(),
						Component.translatable("ui.intelligentvillagers.bugreport.log.picker_title").getString(),
						2_097_152L,   // 2 MB cap
						url -> {
							uploadInFlight = false;
							// A null or blank URL is treated as a cancelled pick; the flag is
							// already cleared above, so another upload can start.
							if (url == null || url.isBlank()) {
								submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.log_cancelled").getString();
								return;
							}
							pickedLogUrl = url;
							pickedLogName = extractFileName(url);
							submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.log_uploaded").getString();
							b.setMessage(Component.translatable("ui.intelligentvillagers.bugreport.log.attached", pickedLogName));
						});
				}).bounds(x, y, formW, 18).build();
		addRenderableWidget(logBtn);
		y += 22;

		// Max 3 Screenshots — im Handler geprüft.
		Button shotBtn = Button.builder(
				Component.translatable("ui.intelligentvillagers.bugreport.screenshot.attach", pickedScreenshotUrls.size()),
				b -> {
					if (uploadInFlight) return;
					// With three URLs already held the click only shows a status message and
					// starts no upload or picker.
					if (pickedScreenshotUrls.size() >= 3) {
						submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.max_screenshots").getString();
						return;
					}
					uploadInFlight = true;
					submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.screenshot_uploading").getString();
					WixMediaUploader.pickAndUploadPng(url -> {
						uploadInFlight = false;
						if (url == null || url.isBlank()) {
							submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.screenshot_cancelled").getString();
							return;
						}
						// The button label shows the count, so after the first successful upload
						// it reads with 1.
						pickedScreenshotUrls.add(url);
						submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.screenshot_uploaded").getString();
						b.setMessage(Component.translatable("ui.intelligentvillagers.bugreport.screenshot.attach", pickedScreenshotUrls.size()));
					});
				}).bounds(x, y, formW, 18).build();
		addRenderableWidget(shotBtn);
		y += 22;

		addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.bugreport.btn.submit"), b -> doSubmit())
				.bounds(x, y, formW, 22).build());
	}

	/**
	 * Takes the text after the last '/', or the whole string if there is none, and shortens names
	 * over 40 characters to 37 characters plus an ellipsis, so a 50-character name becomes 38
	 * characters.
	 */
	private static String extractFileName(String url) {
		if (url == null || url.isEmpty()) return "";
		int slash = url.lastIndexOf('/');
		String name = slash >= 0 ? url.substring(slash + 1) : url;
		return name.length() > 40 ? name.substring(0, 37) + "…" : name;
	}

	/**
	 * Checks run in order and each stops at the first failure: a title of at least 5 characters
	 * ("Crash" passes, "Bug" does not), a description of at least 10, then no upload running.
	 */
	private void doSubmit() {
		if (titleBox == null || titleBox.getValue().length() < 5) {
			submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.title_short").getString();
			return;
		}
		if (descriptionBox == null || descriptionBox.getValue().length() < 10) {
			submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.desc_short").getString();
			return;
		}
		if (uploadInFlight) {
			submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.upload_running").getString();
			return;
		}
		submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.sending").getString();
		// Boolean.TRUE.equals makes a null result count as not logged in.
		boolean loggedIn = Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn());
		String modVersion = System.getProperty("iv.mod.version", "unknown");
		// versionInfo() is checked for null before use; without it the game version is sent as an
		// empty string.
		String mcVersion  = net.neoforged.fml.loading.FMLLoader.versionInfo() != null
				? net.neoforged.fml.loading.FMLLoader.versionInfo().mcVersion() : "";
		String osInfo     = System.getProperty("os.name", "?")
				+ " " + System.getProperty("os.version", "?");

		// The screenshot list is copied, so clearing pickedScreenshotUrls after a successful send
		// does not change the list already handed to the service.
		WixGroupsApiService.submitBugReportByUrl(
			loggedIn, CATEGORIES[categoryIdx],
			titleBox.getValue(), descriptionBox.getValue(),
			reproBox == null ? "" : reproBox.getValue(),
			modVersion, mcVersion, osInfo,
			pickedLogUrl, new ArrayList<>(pickedScreenshotUrls),
			(success, reportId, ticketSecret, err) -> {
				if (!success) {
					// Falls back to a translated generic message when the service supplies no
					// error text.
					String errStr = err != null ? err : Component.translatable("ui.intelligentvillagers.bugreport.status.unknown_error").getString();
					submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.error", errStr).getString();
					return;
				}
				// Ticket-Secret anonymer Reports lokal speichern.
				if (ticketSecret != null && !ticketSecret.isEmpty() && reportId != null) {
					// Only stored when the service returns both a secret and an id; a report sent
					// without a secret skips this step.
					AnonymousBugTicketStore.put(reportId, ticketSecret);
				}
				submitStatus = Component.translatable("ui.intelligentvillagers.bugreport.status.submitted", reportId).getString();
				// Reset form
				pickedLogUrl = "";
				pickedLogName = "";
				pickedScreenshotUrls.clear();
				if (titleBox != null) titleBox.setValue("");
				if (descriptionBox != null) descriptionBox.setValue("");
				if (reproBox != null) reproBox.setValue("");
			});
	}

	// ── Loaders ──────────────────────────────────────────────────────────────

	private void loadMyBugs() {
		if (loadingMy) return;
		loadingMy = true;
		// A null list, as after a failed fetch, becomes an empty list so the render and click code
		// can iterate without null checks.
		WixGroupsApiService.fetchMyBugReports(null, (list, err) -> {
			loadingMy = false;
			myBugs = list != null ? list : new ArrayList<>();
		});
	}

	private void loadAudit() {
		if (loadingAudit) return;
		loadingAudit = true;
		// The request uses the filter selected at call time; a filter change while a fetch is
		// still pending is dropped by the loadingAudit guard.
		WixGroupsApiService.fetchOpenBugReports(AUDIT_FILTERS[auditFilterIdx], (list, err) -> {
			loadingAudit = false;
			audit = list != null ? list : new ArrayList<>();
		});
	}

	// ── Render ───────────────────────────────────────────────────────────────

	@Override
	public void render(GuiGraphics g, int mx, int my, float pt) {
		g.fill(0, 0, this.width, this.height, 0xE0101624);
		// The backdrop is filled first and widgets are drawn on top; the status line and list
		// cards follow after super.render.
		super.render(g, mx, my, pt);

		int cx = this.width / 2;
		g.drawCenteredString(this.font, Component.translatable("ui.intelligentvillagers.bugreport.title"), cx, 10, 0xFFFFFFFF);

		if (currentTab == Tab.SUBMIT && !submitStatus.isEmpty()) {
			// The error prefix is the error translation formatted with an empty argument and
			// trimmed; if it reads "Error: %s", any status starting with "Error:" is drawn in the
			// error colour. An empty prefix marks nothing as an error.
			String errorPrefix = Component.translatable("ui.intelligentvillagers.bugreport.status.error", "").getString().trim();
			boolean isError = !errorPrefix.isEmpty() && submitStatus.startsWith(errorPrefix);
			g.drawCenteredString(this.font, submitStatus, cx, this.height - 42,
					isError ? 0xFFFF8888 : 0xFF8CE085);
		}

		if      (currentTab == Tab.MY_BUGS)  renderMyBugs(g, cx);
		else if (currentTab == Tab.AUDIT)    renderAudit(g, cx);
	}

	@Override
	public boolean mouseClicked(double mx, double my, int button) {
		// Non-left clicks, and all clicks while either list is loading, go straight to the default
		// widget handling.
		if (button != 0 || loadingMy || loadingAudit) return super.mouseClicked(mx, my, button);
		int cx     = this.width / 2;
		// Width, x origin and start y repeat the values used by renderMyBugs and renderAudit so
		// the hit test matches the drawn cards.
		int panelW = Math.min(currentTab == Tab.AUDIT ? 620 : 600, this.width - 40);
		int x0     = cx - panelW / 2;
		int yStart = currentTab == Tab.AUDIT ? 78 : 58;
		int yEnd   = this.height - 60;

		// Hit-Test für die Karten der Listen-Tabs.
		if (currentTab == Tab.MY_BUGS && myBugs != null) {
			int y = yStart;
			for (GroupData.BugReportSummary b : myBugs) {
				int rowH = 40;
				// A card only counts if it lies fully above yEnd; a click inside its bounds opens
				// that report.
				if (mx >= x0 && mx <= x0 + panelW && my >= y && my <= y + rowH && y + rowH <= yEnd) {
					// Eigene Reports im Thread-Screen öffnen.
					minecraft.setScreen(com.fenravan.iv.client.screen.BugReportThreadScreen
							.open(this, b.reportId(), false));
					return true;
				}
				y += 44;
			}
		}

		if (currentTab == Tab.AUDIT && audit != null) {
			int y = yStart;
			for (GroupData.PublicBugReport r : audit) {
				// Same height rule as renderAudit: 34 without a public note, 48 with one, plus 4
				// pixels of spacing between cards.
				int rowH = (r.adminPublicNote() == null || r.adminPublicNote().isEmpty()) ? 34 : 48;
				if (mx >= x0 && mx <= x0 + panelW && my >= y && my <= y + rowH && y + rowH <= yEnd) {
					minecraft.setScreen(new com.fenravan.iv.client.screen.BugReportDetailScreen(this, r.reportId()));
					return true;
				}
				y += rowH + 4;
			}
		}
		return super.mouseClicked(mx, my, button);
	}

	/**
	 * Each card is 38 high with a shadow and 6 pixels of space to the next; drawing stops once y
	 * passes height - 60.
	 */
	private void renderMyBugs(GuiGraphics g, int cx) {
		int y = 58;
		if (loadingMy) { renderLoader(g, cx, y); return; }
		if (myBugs.isEmpty()) {
			renderEmpty(g, cx, y, Component.translatable("ui.intelligentvillagers.bugreport.empty.my").getString());
			return;
		}
		int panelW = Math.min(600, this.width - 40);
		int x = cx - panelW / 2;
		for (GroupData.BugReportSummary b : myBugs) {
			g.fill(x + 2, y + 2, x + panelW + 2, y + 40, 0x80000000);
			g.fill(x, y, x + panelW, y + 38, 0xFF121A2A);
			// The top 2-pixel strip takes the colour of the report status.
			g.fill(x, y, x + panelW, y + 2, statusAccent(b.status()));

			drawPill(g, x + 8, y + 8, b.status(), statusAccent(b.status()));
			drawPill(g, x + 90, y + 8, RenderSanitizer.clean(b.category()), 0xFF2A3C60);
			// The anon pill is placed after the category pill; 22 adds the category pill's 10
			// pixels of padding to the gap between the two pills.
			if (b.isAnonymous()) drawPill(g, x + 90 + this.font.width(b.category()) + 22, y + 8, "anon", 0xFF8A94B0);

			g.drawString(this.font, RenderSanitizer.clean(b.title()), x + 8, y + 24, 0xFFFFFFFF, false);

			if (b.adminPublicVisible()) {
				String pub = Component.translatable("ui.intelligentvillagers.bugreport.visible").getString();
				g.drawString(this.font, pub, x + panelW - this.font.width(pub) - 8,
					y + 24, 0xFF8CE085, false);
			}
			y += 44;
			if (y > this.height - 60) break;
		}
	}

	private void renderAudit(GuiGraphics g, int cx) {
		int y = 78;
		// Picks the heading key from the current filter; any id other than "fixed" uses the recent
		// heading.
		String filterKey = AUDIT_FILTERS[auditFilterIdx].equals("fixed")
			? "ui.intelligentvillagers.bugreport.filter.fixed_heading"
			: "ui.intelligentvillagers.bugreport.filter.recent_heading";
		g.drawCenteredString(this.font, Component.translatable(filterKey), cx, y - 14, 0xFF8A94B0);

		if (loadingAudit) { renderLoader(g, cx, y); return; }
		if (audit.isEmpty()) {
			renderEmpty(g, cx, y, Component.translatable("ui.intelligentvillagers.bugreport.empty.audit").getString());
			return;
		}
		int panelW = Math.min(620, this.width - 40);
		int x = cx - panelW / 2;
		for (GroupData.PublicBugReport r : audit) {
			int rowH = (r.adminPublicNote() == null || r.adminPublicNote().isEmpty()) ? 34 : 48;
			g.fill(x + 2, y + 2, x + panelW + 2, y + rowH + 2, 0x80000000);
			g.fill(x, y, x + panelW, y + rowH, 0xFF121A2A);
			g.fill(x, y, x + panelW, y + 2, statusAccent(r.status()));

			drawPill(g, x + 8, y + 8, r.status(), statusAccent(r.status()));
			drawPill(g, x + 90, y + 8, RenderSanitizer.clean(r.category()), 0xFF2A3C60);

			g.drawString(this.font, RenderSanitizer.clean(r.title()), x + 8, y + 22, 0xFFFFFFFF, false);
			String when = shortenDate(r.submittedAt());
			if (!when.isEmpty()) {
				g.drawString(this.font, when, x + panelW - this.font.width(when) - 8,
					y + 22, 0xFF8A94B0, false);
			}
			if (r.adminPublicNote() != null && !r.adminPublicNote().isEmpty()) {
				String note = RenderSanitizer.clean(r.adminPublicNote());
				// Notes longer than 110 characters are cut to 109 and given an ellipsis so they
				// fit on one line of the card.
				if (note.length() > 110) note = note.substring(0, 109) + "…";
				g.drawString(this.font, "→ " + note, x + 8, y + 35, 0xFF8CE085, false);
			}
			y += rowH + 4;
			if (y > this.height - 60) break;
		}
	}

	private void renderLoader(GuiGraphics g, int cx, int y) {
		g.drawCenteredString(this.font,
			Component.translatable("ui.intelligentvillagers.bugreport.loading"),
			cx, y, 0xFFBBBBBB);
	}

	private void renderEmpty(GuiGraphics g, int cx, int y, String msg) {
		// The empty-state box is at most 400 wide, with 40 pixels of margin per side on narrow
		// screens.
		int panelW = Math.min(400, this.width - 80);
		int x = cx - panelW / 2;
		g.fill(x, y, x + panelW, y + 48, 0xFF121A2A);
		g.fill(x, y, x + panelW, y + 2, 0xFF2A4078);
		g.drawCenteredString(this.font, msg, cx, y + 18, 0xFFBBBBBB);
		g.drawCenteredString(this.font,
			Component.translatable("ui.intelligentvillagers.bugreport.empty.hint"),
			cx, y + 32, 0xFF8A94B0);
	}

	/**
	 * Pill width is the text width plus 5 pixels of padding per side.
	 */
	private void drawPill(GuiGraphics g, int x, int y, String text, int color) {
		int w = this.font.width(text) + 10;
		// Keeps the RGB bits of color and replaces its alpha with 0x33, giving a translucent fill
		// under a 1-pixel opaque top line.
		g.fill(x, y, x + w, y + 12, 0x33000000 | (color & 0x00FFFFFF));
		g.fill(x, y, x + w, y + 1, color);
		g.drawString(this.font, text, x + 5, y + 2, 0xFFFFFFFF, false);
	}

	/**
	 * Maps four known status strings to accent colours; null and any other status get the same
	 * default colour.
	 */
	private static int statusAccent(String s) {
		if (s == null) return 0xFF2A3C60;
		return switch (s) {
			case "new"       -> 0xFF5090FF;
			case "reviewing" -> 0xFFFFCC66;
			case "fixed"     -> 0xFF2E8B57;
			case "wontfix"   -> 0xFF8A94B0;
			default          -> 0xFF2A3C60;
		};
	}

	/**
	 * Returns the first ten characters, the date part of an ISO-8601 timestamp; null or shorter
	 * input gives "" and renderAudit then draws no date.
	 */
	private static String shortenDate(String iso) {
		if (iso == null || iso.length() < 10) return "";
		return iso.substring(0, 10);
	}

	@Override
	public void onClose() {
		// The null check covers a call made while no client instance is attached to the screen.
		if (minecraft != null) minecraft.setScreen(parent);
	}
}
