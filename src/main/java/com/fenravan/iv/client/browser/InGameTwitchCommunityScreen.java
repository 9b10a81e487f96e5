/*
 * A full-screen menu for the Twitch community with four tabs (stream, chat, dates, actions), a tab
 * button row and a footer row for website, switching to Kick, refresh and back. Each render pass
 * draws the active tab inside a scissored, scrollable band and records every drawn action row in
 * hits, which mouseClicked tests to route clicks to handleAction. Stream dates are fetched
 * asynchronously per member session; callbacks discard results when the session has changed, and
 * render itself clears and refetches on a session change. While the chat tab is active, keyboard,
 * click, drag and scroll input goes to the chat panel first.
 */
package com.fenravan.iv.client.browser;

import java.net.URI;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Native Minecraft Twitch Community screen. */
public final class InGameTwitchCommunityScreen extends Screen {
  /**
   * Colours are ARGB with a fully opaque alpha byte.
   */
  private static final int COLOR_BG = 0xFF0D1117;
  private static final int COLOR_ACCENT = 0xFFBF94FF;
  private static final int COLOR_MUTED = 0xFF9AA8B5;
  private static final int COLOR_TEXT = 0xFFD8E0E8;
  private static final int COLOR_BAD = 0xFFFFB36B;
  private static final int CARD_BG = 0xFF11161C;
  private static final int CARD_BORDER = 0xFF392A54;
  /**
   * Top edge of the scrollable band, just below the tab row drawn at y 56 with height 20.
   */
  private static final int LIST_TOP = 84;

  /**
   * Screen width minus a 12 px margin on each side, clamped to 80..560; a width of 400 gives 376,
   * a width of 1000 gives 560.
   */
  private int contentWidth() { return Math.max(80, Math.min(560, this.width - 24)); }
  private final Screen parent;
  private enum Tab { STREAM, CHAT, DATES, ACTIONS }
  private Tab tab = Tab.STREAM;
  /**
   * Pixel offset of the content, kept within 0..maxScroll; maxScroll is recomputed on every
   * render.
   */
  private int scroll;
  private int maxScroll;
  private String status = "";
  private boolean statusIsError;
  private boolean remindersEnabled;
  private List<WixGroupsApiService.StreamDate> dates = Collections.emptyList();
  private boolean datesLoading;
  /**
   * Session the current dates belong to; render compares it with the live session to detect a
   * login change.
   */
  private String dateMember = "";
  /**
   * The bounds given here are placeholders; renderChat sets position and size every frame.
   */
  private final CommunityChatPanel chatPanel =
          new CommunityChatPanel(0, 0, 80, 40, "TWITCH");
  private record Hit(int x, int y, int w, int h, String action, String id) {}
  /**
   * Rebuilt on each render, so clicks are tested against the rectangles of the last drawn frame.
   */
  private final List<Hit> hits = new ArrayList<>();

  public InGameTwitchCommunityScreen(Screen parent) {
    super(Component.literal("Twitch Community"));
    this.parent = parent;
    VrrwCommunityPlatform.selectTwitch();
  }

  @Override protected void init() {
    super.init();
    int cx = this.width / 2;
    // Four tabs with three 2 px gaps are centred; for contentWidth 376, tabW is 92, the row is 374
    // wide and starts at cx - 187.
    int tabW = Math.min(136, (contentWidth() - 6) / 4);
    int x = cx - ((tabW * 4) + 6) / 2;
    addTab(x, tabW, Component.translatable("iv.ui.kick_community.tab_stream").getString(),
            Tab.STREAM);
    addTab(x + tabW + 2, tabW,
            Component.translatable("iv.ui.kick_community.tab_chat").getString(), Tab.CHAT);
    addTab(x + (tabW + 2) * 2, tabW,
            Component.translatable("iv.ui.kick_community.tab_dates").getString(), Tab.DATES);
    addTab(x + (tabW + 2) * 3, tabW, VrrwCommunityUi.t("live_actions"), Tab.ACTIONS);
    // Four footer buttons with 6 px gaps; for contentWidth 376, bw is 89 and the row is 374 wide.
    int bw = Math.max(20, (contentWidth() - 18) / 4), gap = 6;
    int total = bw * 4 + gap * 3, bx = cx - total / 2;
    addRenderableWidget(Button.builder(VrrwCommunityUi.c("website"),
            b -> openWebsite()).bounds(bx, this.height - 30, bw, 20).build());
    addRenderableWidget(Button.builder(Component.literal("→ KICK"), b -> switchToKick())
            .bounds(bx + bw + gap, this.height - 30, bw, 20).build());
    addRenderableWidget(Button.builder(VrrwCommunityUi.c("refresh"), b -> reload())
            .bounds(bx + (bw + gap) * 2, this.height - 30, bw, 20).build());
    addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"), b -> onClose())
            .bounds(bx + (bw + gap) * 3, this.height - 30, bw, 20).build());
    // Runs on every init, including resizes and the rebuild after a tab click.
    loadForTab();
  }

  private void addTab(int x, int w, String title, Tab target) {
    Button button = Button.builder(Component.literal(title), b -> {
      tab = target;
      scroll = 0;
      status = "";
      loadForTab();
      rebuild();
    }).bounds(x, 56, w, 20).build();
    // The selected tab's button is disabled, which marks it as the current tab.
    button.active = tab != target;
    addRenderableWidget(button);
  }

  /**
   * Re-running init recreates all widgets so the disabled state moves to the new tab.
   */
  private void rebuild() { clearWidgets(); super.init(); init(); }
  private void reload() { status = ""; statusIsError = false; loadForTab(); }
  private void loadForTab() {
    if (tab == Tab.DATES) loadDates();
    if (tab == Tab.CHAT) {
      scroll = 0;
      chatPanel.refresh();
    }
  }
  private void loadDates() {
    // The flag stops a second fetch while one is pending, such as when a tab click and the rebuild
    // both call loadForTab.
    if (datesLoading) return; datesLoading = true;
    // The session is captured so the callback can tell whether it still applies.
    String session = CommunityReminderConsentScreen.currentMemberSession();
    dateMember = session;
    WixGroupsApiService.fetchStreamDates("TWITCH", (enabled, streams, error) -> {
      // A stale result is ignored and datesLoading stays set; render's session check later resets
      // it.
      if (!session.equals(CommunityReminderConsentScreen.currentMemberSession())) return;
      datesLoading = false; remindersEnabled = enabled;
      dates = streams == null ? Collections.emptyList() : streams;
      if (error != null && !error.isBlank()) { status = InGameKickCommunityScreen.translateError(error); statusIsError = true; }
    });
  }

  @Override public void render(GuiGraphics g, int mx, int my, float pt) {
    // On a session change the previous member's dates and status are cleared, and the dates tab
    // fetches again.
    if (!dateMember.equals(CommunityReminderConsentScreen.currentMemberSession())) {
      dateMember = CommunityReminderConsentScreen.currentMemberSession();
      dates = Collections.emptyList(); datesLoading = false; status = "";
      if (tab == Tab.DATES) loadDates();
    }
    // The background is filled before super.render so the widgets draw on top of it.
    g.fill(0, 0, this.width, this.height, COLOR_BG);
    super.render(g, mx, my, pt);
    int cx = this.width / 2;
    g.drawCenteredString(this.font, "TWITCH COMMUNITY", cx, 20, COLOR_ACCENT);
    g.drawCenteredString(this.font, label("Offizieller Player, nativer Live-Chat und VRRW-Aktionen.",
            "Official player, native live chat and VRRW actions."), cx, 35, COLOR_MUTED);
    CommunityFollowerTotal.refreshIfStale();
    String followerLine = CommunityFollowerTotal.line();
    if (!followerLine.isEmpty()) {
      g.drawCenteredString(this.font, followerLine, cx, 49, COLOR_ACCENT);
    }
    hits.clear();
    // Content starts at LIST_TOP shifted up by scroll; the band ends 42 px above the bottom to
    // leave room for the footer.
    int left = cx - contentWidth() / 2, bottom = this.height - 42, y = LIST_TOP - scroll;
    g.enableScissor(left - 4, LIST_TOP - 4, left + contentWidth() + 4, bottom);
    switch (tab) {
      case STREAM -> y = renderStream(g, left, y);
      case CHAT -> y = renderChat(g, left, y, mx, my, pt);
      case DATES -> y = renderDates(g, left, y);
      case ACTIONS -> y = renderActions(g, left, y);
    }
    g.disableScissor();
    // y + scroll is where the content ends unscrolled; with height 300 and content ending at 400,
    // maxScroll is 400 - 258 = 142.
    maxScroll = Math.max(0, y + scroll - (this.height - 42));
    // Clamping here corrects scroll after a resize or after the content shrinks.
    scroll = Math.max(0, Math.min(scroll, maxScroll));
    if (!status.isBlank()) g.drawCenteredString(this.font, status, cx,
            this.height - 43, statusIsError ? COLOR_BAD : COLOR_ACCENT);
  }

  private int renderStream(GuiGraphics g, int left, int y) {
    return infoCard(g, left, y, VrrwCommunityUi.t("mod_stream_intro"),
            VrrwCommunityUi.t("open_stream_chat"), "openViewer");
  }


  /**
   * An action row 28 px tall comes first, and the chat panel fills the rest of the band, at least
   * 20 px high.
   */
  private int renderChat(GuiGraphics g, int left, int y, int mx, int my, float pt) {
    drawActionRow(g, left, y, contentWidth(), VrrwCommunityUi.t("open_channel_chat"),
            "openChat", "");
    y += 28;
    chatPanel.setX(left);
    chatPanel.setY(y);
    chatPanel.setWidth(contentWidth());
    chatPanel.setHeight(Math.max(20, this.height - 42 - y));
    chatPanel.render(g, mx, my, pt);
    return y + chatPanel.getHeight();
  }

  private int infoCard(GuiGraphics g, int left, int y, String text, String button, String action) {
    List<FormattedCharSequence> lines = this.font.split(Component.literal(text),
            Math.max(20, contentWidth() - 16));
    // Wrapped lines plus 44 px for padding and the button; 3 lines with a lineHeight of 9 give 3 *
    // 11 + 44 = 77, and the button sits 28 px above the card's bottom.
    int cardH = lines.size() * (this.font.lineHeight + 2) + 44;
    card(g, left, y, cardH);
    int textY = y + 8;
    for (FormattedCharSequence line : lines) {
      g.drawString(this.font, line, left + 8, textY, COLOR_TEXT, false);
      textY += this.font.lineHeight + 2;
    }
    drawActionRow(g, left + 8, y + cardH - 28, contentWidth() - 16, button, action, "");
    return y + cardH + 8;
  }

  private int renderDates(GuiGraphics g, int left, int y) {
    // The loading text shows only while no dates are held; a reload keeps the old list on screen.
    if (datesLoading && dates.isEmpty()) {
      g.drawString(this.font, label("Wird geladen …", "Loading …"), left, y, COLOR_ACCENT, false);
      return y + 16;
    }
    if (dates.isEmpty()) {
      g.drawString(this.font, label("Noch keine Stream-Termine angekündigt.",
              "No stream dates have been announced yet."), left, y, COLOR_MUTED, false);
      return y + 16;
    }
    for (WixGroupsApiService.StreamDate date : dates) {
      card(g, left, y, 54);
      // English title and note are used only when the language is not German and the English text
      // is not blank; otherwise the default fields are used.
      String title = !isGerman() && !date.titleEn().isBlank() ? date.titleEn() : date.title();
      String note = !isGerman() && !date.noteEn().isBlank() ? date.noteEn() : date.note();
      g.drawString(this.font, formatWhen(date.startsAt()), left + 6, y + 6, COLOR_ACCENT, false);
      g.drawString(this.font, this.font.plainSubstrByWidth(title.isBlank() ? "Livestream"
              : title, contentWidth() - 12), left + 6, y + 19, COLOR_TEXT, false);
      // The note is cut 130 px short so it does not run under the 112 px reminder button at the
      // right.
      if (!note.isBlank()) g.drawString(this.font, this.font.plainSubstrByWidth(note,
              contentWidth() - 130), left + 6, y + 31, COLOR_MUTED, false);
      if (remindersEnabled) drawActionRow(g, left + contentWidth() - 118, y + 28, 112,
              date.reminderSet() ? label("Gemerkt", "Saved") : label("Merken", "Remind me"),
              "reminder", date.id());
      // Each card takes 54 px plus an 8 px gap.
      y += 62;
    }
    return y;
  }

  private int renderActions(GuiGraphics g, int left, int y) {
    y = infoCard(g, left, y, VrrwCommunityUi.t("influence"),
            VrrwCommunityUi.t("live_actions"), "openActions");
    drawActionRow(g, left, y, contentWidth(), VrrwCommunityUi.t("website_invite"),
            "openWebsite", "");
    return y + 28;
  }

  private void card(GuiGraphics g, int x, int y, int h) {
    g.fill(x, y, x + contentWidth(), y + h, CARD_BG);
    g.renderOutline(x, y, contentWidth(), h, CARD_BORDER);
  }

  private void drawActionRow(GuiGraphics g, int x, int y, int w, String label, String action, String id) {
    g.fill(x, y, x + w, y + 20, 0xFF1B2129);
    g.renderOutline(x, y, w, 20, COLOR_ACCENT);
    g.drawCenteredString(this.font, this.font.plainSubstrByWidth(label, w - 10), x + w / 2, y + 6, COLOR_ACCENT);
    // The hit uses the same scrolled coordinates as the drawing, so a click lands on what is
    // visible.
    hits.add(new Hit(x, y, w, 20, action, id));
  }

  @Override public boolean mouseClicked(double mx, double my, int button) {
    // The chat panel gets first claim on a click and takes focus when it uses it.
    if (tab == Tab.CHAT && chatPanel.mouseClicked(mx, my, button)) {
      setFocused(chatPanel);
      return true;
    }
    // Only left clicks inside the band count, so rows scrolled under the tabs or footer cannot be
    // clicked.
    if (button == 0 && my >= LIST_TOP && my < this.height - 42) for (Hit hit : hits) {
      // Both edges are inclusive.
      if (mx >= hit.x() && mx <= hit.x() + hit.w() && my >= hit.y() && my <= hit.y() + hit.h()) {
        handleAction(hit.action(), hit.id()); return true;
      }
    }
    return super.mouseClicked(mx, my, button);
  }

  private void handleAction(String action, String id) {
    switch (action) {
      case "openViewer" -> this.minecraft.setScreen(new CommunityLiveViewerScreen(this, "TWITCH"));
      case "openChat" -> CommunityLiveViewerScreen.openChannelChat("TWITCH");
      case "openActions" -> this.minecraft.setScreen(new LiveActivityOverviewScreen(this));
      case "openWebsite" -> openWebsite();
      case "reminder" -> toggleReminder(id);
      default -> {}
    }
  }

  /**
   * Removing a reminder is sent at once; adding one without a session opens the website, and
   * otherwise goes through the consent screen, which calls sendReminder(id, true).
   */
  private void toggleReminder(String id) {
    WixGroupsApiService.StreamDate current = null;
    for (WixGroupsApiService.StreamDate date : dates)
      if (date.id().equals(id)) { current = date; break; }
    if (current == null) return;
    boolean wanted = !current.reminderSet();
    if (!wanted) { sendReminder(id, false); return; }
    if (CommunityReminderConsentScreen.currentMemberSession().isBlank()) {
      VrrwCommunityUi.openWebsite("TWITCH"); return;
    }
    this.minecraft.setScreen(new CommunityReminderConsentScreen(this, current,
            "TWITCH", () -> sendReminder(id, true)));
  }

  private void sendReminder(String id, boolean wanted) {
    String session = CommunityReminderConsentScreen.currentMemberSession();
    // The status changes at once, before the request ends.
    status = label("Wird gespeichert …", "Saving …"); statusIsError = false;
    WixGroupsApiService.toggleStreamReminder(id, wanted, "TWITCH", (success, error) -> {
      // Results for an earlier session are ignored; on success the dates are fetched again so the
      // Saved/Remind me label updates.
      if (!session.equals(CommunityReminderConsentScreen.currentMemberSession())) return;
      if (!success) { status = InGameKickCommunityScreen.translateError(error);
        statusIsError = true; return; }
      status = wanted ? label("Erinnerung gespeichert.", "Reminder saved.")
              : label("Erinnerung entfernt.", "Reminder removed.");
      loadDates();
    });
  }

  private void openWebsite() {
    OptionalMcefBrowser.openExternal(URI.create(VrrwCommunityPlatform.twitchWebsiteUrl()));
  }

  private void switchToKick() {
    VrrwCommunityPlatform.selectKick();
    // The parent is passed on so Back on the Kick screen returns to where this screen came from.
    Minecraft.getInstance().setScreen(new InGameKickCommunityScreen(this.parent));
  }

  /**
   * Parses an ISO instant and formats it in the system time zone; if parsing fails the raw text is
   * returned, or an empty string for null.
   */
  private String formatWhen(String iso) {
    try { return DateTimeFormatter.ofPattern(isGerman() ? "EEE dd.MM. · HH:mm"
            : "EEE MM/dd · HH:mm").withLocale(isGerman() ? Locale.GERMAN : Locale.ENGLISH)
            .withZone(ZoneId.systemDefault()).format(Instant.parse(iso)); }
    catch (Exception ignored) { return iso == null ? "" : iso; }
  }
  private String label(String de, String en) { return isGerman() ? de : en; }
  /**
   * German applies when the selected language code starts with "de"; any failure falls back to
   * English.
   */
  private boolean isGerman() {
    try { String code = Minecraft.getInstance().getLanguageManager().getSelected();
      return code != null && code.toLowerCase(Locale.ROOT).startsWith("de"); }
    catch (Exception ignored) { return false; }
  }

  @Override public boolean keyPressed(int key, int scan, int mods) {
    if (tab == Tab.CHAT && chatPanel.keyPressed(key, scan, mods)) return true;
    return super.keyPressed(key, scan, mods);
  }
  @Override public boolean charTyped(char chr, int mods) {
    if (tab == Tab.CHAT && chatPanel.charTyped(chr, mods)) return true;
    return super.charTyped(chr, mods);
  }
  @Override public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
    if (tab == Tab.CHAT && chatPanel.mouseDragged(mx, my, button, dx, dy)) return true;
    return super.mouseDragged(mx, my, button, dx, dy);
  }
  @Override public boolean mouseScrolled(double mouseX, double mouseY,
                                         double scrollX, double scrollY) {
    if (tab == Tab.CHAT && chatPanel.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
      return true;
    }
    // Each wheel step moves 18 px, and scrolling up lowers the offset; from scroll 50 a scrollY of
    // 1 gives 32, clamped to 0..maxScroll.
    scroll = Math.max(0, Math.min(maxScroll, scroll - (int) Math.round(scrollY * 18)));
    return true;
  }
  @Override public void onClose() { Minecraft.getInstance().setScreen(this.parent); }
  /**
   * The game keeps running while this screen is open.
   */
  @Override public boolean isPauseScreen() { return false; }
}
