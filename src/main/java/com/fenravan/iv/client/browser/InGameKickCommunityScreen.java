/*
 * Shows a Kick community screen with four tabs (stream, chat, dates, actions), drawn into a
 * scrolling, clipped list area between the tab row and the bottom button bar. init lays out the
 * tab and bottom buttons and starts a load when no channel info is cached. Picking a tab resets
 * scroll and status, loads that tab's data and rebuilds the widgets. Asynchronous
 * WixGroupsApiService callbacks fill the channel, dates and status fields, which render reads
 * every frame; the dates and reminder callbacks drop their result if the member session changed
 * after the request. Action rows are recorded as Hit rectangles while rendering, and mouseClicked
 * matches clicks against the rows from the latest frame.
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

/**
 * Community screen for the configured Kick channel.
 */
public final class InGameKickCommunityScreen extends Screen {
    /**
     * Translation key prefix; every screen string is looked up as this prefix plus a suffix such
     * as "tab_stream" or "error.generic".
     */
    private static final String K = "iv.ui.kick_community.";
    static final int COLOR_BG = 0xFF0D1117;
    static final int COLOR_ACCENT = 0xFF53FC18;
    static final int COLOR_GOLD = 0xFFF2C45E;
    static final int COLOR_MUTED = 0xFF9AA8B5;
    static final int COLOR_TEXT = 0xFFD8E0E8;
    static final int COLOR_BAD = 0xFFFFB36B;
    static final int CARD_BG = 0xFF11161C;
    static final int CARD_BORDER = 0xFF26313D;
    /**
     * Screen y where scrolled content starts; it also bounds the clickable list area and feeds the
     * maxScroll arithmetic in render.
     */
    private static final int LIST_TOP = 84;

    /**
     * Keeps a 12-px margin per side, clamped to 80..560 px; for example, width 400 gives 376,
     * width 1000 gives 560 and width 90 gives 80.
     */
    private int contentWidth() {
        return Math.max(80, Math.min(560, this.width - 24));
    }

    /**
     * Being static final, the URL is resolved once when the class is initialized, not each time
     * the screen opens.
     */
    private static final String COMMUNITY_URL = VrrwCommunityPlatform.kickWebsiteUrl();

    /**
     * These bounds are placeholders; renderChat repositions and resizes the panel every frame it
     * draws.
     */
    private final CommunityChatPanel chatPanel = new CommunityChatPanel(0, 0, 80, 40, "KICK");

    private enum Tab { STREAM, CHAT, DATES, ACTIONS }

    private final Screen parent;
    private Tab tab = Tab.STREAM;
    private int scroll;
    /**
     * Computed in render from the last frame's content height; mouseScrolled clamps against it, so
     * it lags content changes by one frame.
     */
    private int maxScroll;
    private String status = "";
    private boolean statusIsError;

    private WixGroupsApiService.KickChannelInfo channel;
    private boolean remindersEnabled;
    private List<WixGroupsApiService.StreamDate> dates = Collections.emptyList();
    /**
     * Guards loadDates against starting a second fetch while one is pending.
     */
    private boolean datesLoading;
    /** Member session the cached {@link #dates} belong to. */
    private String dateMember = "";
    /**
     * Rebuilt from scratch on each render by drawActionRow.
     */
    private final List<Hit> hits = new ArrayList<>();

    /** Clickable area drawn by {@link #drawActionRow}. */
    private record Hit(int x, int y, int w, int h, String action, String id) {}

    public InGameKickCommunityScreen(Screen parent) {
        super(Component.translatable("iv.ui.kick_community.title"));
        this.parent = parent;
        // Opening this screen selects Kick as the community platform.
        VrrwCommunityPlatform.selectKick();
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        // Four tabs with three 2-px gaps (hence +6); at width 400, contentWidth 376 gives tabW
        // (376-6)/4 = 92 and totalW 374, centred on cx.
        int tabW = Math.min(136, (this.contentWidth() - 6) / 4);
        int totalW = tabW * 4 + 6;
        int x = cx - totalW / 2;
        this.addTab(x, tabW, K + "tab_stream", Tab.STREAM);
        this.addTab(x + tabW + 2, tabW, K + "tab_chat", Tab.CHAT);
        this.addTab(x + (tabW + 2) * 2, tabW, K + "tab_dates", Tab.DATES);
        this.addTab(x + (tabW + 2) * 3, tabW, K + "tab_actions", Tab.ACTIONS);

        // Four bottom buttons with three 6-px gaps; at contentWidth 376, bw = (376-18)/4 = 89 and
        // total = 356 + 18 = 374.
        int bw = Math.max(20, (this.contentWidth() - 18) / 4);
        int gap = 6;
        int total = bw * 4 + gap * 3;
        int bx = cx - total / 2;
        this.addRenderableWidget(Button.builder(
                Component.literal(isGerman() ? "Webseite" : "Website"),
                b -> OptionalMcefBrowser.openExternal(URI.create(COMMUNITY_URL))
        ).bounds(bx, this.height - 30, bw, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("→ Twitch"),
                b -> this.switchToTwitch()).bounds(bx + bw + gap, this.height - 30, bw, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable(K + "refresh"),
                b -> this.reload()).bounds(bx + (bw + gap) * 2, this.height - 30, bw, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable(K + "back"),
                b -> this.onClose()).bounds(bx + (bw + gap) * 3, this.height - 30, bw, 20).build());

        // init runs again on resize and on every tab switch via rebuild, so the channel fetch only
        // repeats while no channel info has arrived yet.
        if (channel == null) this.reload();
    }

    /**
     * The button for the current tab is made inactive as a selection marker; clicking another tab
     * calls rebuild, so those active flags are recomputed.
     */
    private void addTab(int x, int w, String key, Tab target) {
        Button b = Button.builder(Component.translatable(key), btn -> {
            this.tab = target;
            this.scroll = 0;
            this.status = "";
            this.loadForTab();
            this.rebuild();
        }).bounds(x, 56, w, 20).build();
        b.active = this.tab != target;
        this.addRenderableWidget(b);
    }

    /**
     * Removes all widgets and re-runs init so the tab buttons pick up the new tab's active state.
     */
    private void rebuild() {
        this.clearWidgets();
        super.init();
        this.init();
    }

    /**
     * A failed channel fetch is ignored and leaves any previously cached channel in place; the
     * tab-specific load runs at once, without waiting for the channel.
     */
    private void reload() {
        this.status = "";
        this.statusIsError = false;
        WixGroupsApiService.fetchKickChannel((info, error) -> {
            if (info != null) this.channel = info;
        });
        this.loadForTab();
    }

    /**
     * STREAM and ACTIONS need nothing here because they draw from the channel info fetched in
     * reload.
     */
    private void loadForTab() {
        switch (this.tab) {
            case CHAT -> {
                this.scroll = 0;
                this.chatPanel.refresh();
            }
            case DATES -> this.loadDates();
            default -> { }
        }
    }

    /**
     * The session is captured before the request; if it changes before the reply, the callback
     * returns without clearing datesLoading, and the session check in render resets that flag and
     * fetches again.
     */
    private void loadDates() {
        if (this.datesLoading) return;
        this.datesLoading = true;
        String session = CommunityReminderConsentScreen.currentMemberSession();
        this.dateMember = session;
        WixGroupsApiService.fetchStreamDates("KICK", (enabled, streams, error) -> {
            if (!session.equals(CommunityReminderConsentScreen.currentMemberSession())) return;
            this.datesLoading = false;
            this.remindersEnabled = enabled;
            this.dates = streams;
            // Status is only overwritten when the reply carries a non-blank error; a successful
            // reply keeps whatever status was set before, such as the saved-reminder message.
            if (error != null && !error.isBlank()) {
                this.status = translateError(error);
                this.statusIsError = true;
            }
        });
    }

    /**
     * Known error codes map to their own keys; anything else uses error.generic with the raw code,
     * so "timeout" shows the generic text with "timeout", and a null or blank error uses
     * "unknown".
     */
    static String translateError(String error) {
        String e = error == null ? "" : error;
        String key = switch (e) {
            case "auth_required" -> K + "error.auth_required";
            case "rate_limited" -> K + "error.rate_limited";
            case "reminders_disabled" -> K + "error.reminders_disabled";
            case "consent_required" -> K + "error.consent_required";
            case "stream_unknown" -> K + "error.stream_unknown";
            case "admin_required" -> K + "error.admin_required";
            default -> "";
        };
        if (!key.isEmpty()) return Component.translatable(key).getString();
        return Component.translatable(K + "error.generic",
                e.isBlank() ? "unknown" : e).getString();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A member session change invalidates the cached dates; datesLoading is reset so a request
        // still pending for the old session cannot block a fresh load.
        if (!this.dateMember.equals(CommunityReminderConsentScreen.currentMemberSession())) {
            this.dateMember = CommunityReminderConsentScreen.currentMemberSession();
            this.dates = Collections.emptyList();
            this.datesLoading = false;
            this.status = "";
            if (this.tab == Tab.DATES) this.loadDates();
        }
        // Translucent backdrop drawn before super.render so the widgets appear on top of it.
        g.fill(0, 0, this.width, this.height, 0xE6000000);
        super.render(g, mouseX, mouseY, partialTick);

        int cx = this.width / 2;
        g.drawCenteredString(this.font, Component.translatable(K + "headline").getString(), cx, 20, COLOR_ACCENT);
        String subline = channel == null || channel.channelSlug().isBlank() ? Component.translatable(K + "subline").getString()
                : Component.translatable(K + "subline_channel", channel.channelSlug()).getString();
        g.drawCenteredString(this.font, subline, cx, 34, COLOR_MUTED);
        // Follower total, refreshed when stale.
        CommunityFollowerTotal.refreshIfStale();
        String followerLine = CommunityFollowerTotal.line();
        if (!followerLine.isEmpty()) g.drawCenteredString(this.font, followerLine, cx, 49, COLOR_ACCENT);

        this.hits.clear();
        int left = cx - this.contentWidth() / 2;
        int bottom = this.height - 42;
        // Content is shifted up by scroll; each tab renderer returns the y just below what it
        // drew, which render uses to measure content height.
        int y = LIST_TOP - this.scroll;
        // The clip starts at 80, four pixels above LIST_TOP, and is widened by 4 px on each side
        // so card outlines are not cut off.
        g.enableScissor(left - 4, 80, left + this.contentWidth() + 4, bottom);
        switch (this.tab) {
            case STREAM -> y = this.renderStream(g, left, y);
            case CHAT -> y = this.renderChat(g, left, y, mouseX, mouseY, partialTick);
            case DATES -> y = this.renderDates(g, left, y, mouseX, mouseY);
            case ACTIONS -> y = this.renderActionsHint(g, left, y);
        }
        g.disableScissor();

        // Adding scroll back undoes the shift, giving the real content height; for example, height
        // 300 leaves 300-42-84 = 174 visible px, so 250 px of content gives maxScroll 76.
        int contentHeight = Math.max(0, y + this.scroll - LIST_TOP);
        this.maxScroll = Math.max(0, contentHeight - (this.height - 42 - LIST_TOP));
        // Re-clamped every frame so that shrinking content, such as fewer dates, does not leave
        // the view scrolled past the end.
        this.scroll = Math.max(0, Math.min(this.scroll, this.maxScroll));
        if (contentHeight > bottom - LIST_TOP) {
            g.drawString(this.font, Component.translatable(K + "scroll_hint").getString(), left, bottom + 2, COLOR_MUTED, false);
        }
        if (!this.status.isBlank()) {
            g.drawCenteredString(this.font, this.status, cx, this.height - 42,
                    this.statusIsError ? COLOR_BAD : COLOR_ACCENT);
        }
    }

    /**
     * Draws a fixed 96-px card whose wording and button label depend on whether the embedded
     * browser runtime is READY; it returns 96 + 10 + 14 px below the start.
     */
    private int renderStream(GuiGraphics g, int left, int y) {
        String slug = channel == null ? "" : channel.channelSlug();
        boolean mcefReady = OptionalMcefBrowser.getRuntimeState() == OptionalMcefBrowser.RuntimeState.READY;
        g.fill(left, y, left + this.contentWidth(), y + 96, CARD_BG);
        g.renderOutline(left, y, this.contentWidth(), 96, CARD_BORDER);
        g.drawString(this.font, Component.translatable(K + "stream_title").getString(), left + 8, y + 8, COLOR_TEXT, false);
        g.drawString(this.font, slug.isBlank() ? Component.translatable(K + "channel_unknown").getString() : slug,
                left + 8, y + 22, COLOR_ACCENT, false);
        g.drawString(this.font, Component.translatable(mcefReady ? K + "stream_embed_hint" : K + "stream_external_hint").getString(),
                left + 8, y + 38, COLOR_MUTED, false);
        int btnY = y + 60;
        this.drawActionRow(g, left + 8, btnY, this.contentWidth() - 16,
                Component.translatable(mcefReady ? K + "stream_watch" : K + "stream_open").getString(),
                "openStream", slug);
        y += 96 + 10;
        g.drawString(this.font, Component.translatable(K + "stream_note").getString(), left, y, COLOR_MUTED, false);
        return y + 14;
    }

    /**
     * Places the open-chat row, then stretches the chat panel down to the list bottom, with a
     * minimum height of 20 px.
     */
    private int renderChat(GuiGraphics g, int left, int y, int mouseX, int mouseY, float partialTick) {
        this.drawActionRow(g, left, y, this.contentWidth(), VrrwCommunityUi.t("open_channel_chat"), "openChat", "");
        y += 28;
        this.chatPanel.setX(left);
        this.chatPanel.setY(y);
        this.chatPanel.setWidth(this.contentWidth());
        this.chatPanel.setHeight(Math.max(20, this.height - 42 - y));
        this.chatPanel.render(g, mouseX, mouseY, partialTick);
        return y + this.chatPanel.getHeight();
    }

    private int renderDates(GuiGraphics g, int left, int y, int mouseX, int mouseY) {
        // The loading text only appears when nothing is cached, so a reload after a reminder
        // change keeps the old cards visible.
        if (this.datesLoading && this.dates.isEmpty()) {
            g.drawString(this.font, Component.translatable(K + "loading").getString(), left, y, COLOR_GOLD, false);
            return y + 14;
        }
        if (this.dates.isEmpty()) {
            g.drawString(this.font, Component.translatable(K + "dates_empty").getString(), left, y, COLOR_MUTED, false);
            return y + 14;
        }
        // With reminders off, the dates are still listed but no reminder buttons are drawn or made
        // clickable.
        if (!this.remindersEnabled) {
            g.drawString(this.font, Component.translatable(K + "reminders_off").getString(), left, y, COLOR_MUTED, false);
            y += 14;
        }
        boolean german = isGerman();
        for (WixGroupsApiService.StreamDate d : this.dates) {
            int cardH = 54;
            g.fill(left, y, left + this.contentWidth(), y + cardH, CARD_BG);
            g.renderOutline(left, y, this.contentWidth(), cardH, CARD_BORDER);
            // English players get titleEn when it is non-blank; German players, or an empty
            // titleEn, fall back to title, and a blank result uses the stream_fallback text.
            String title = (!german && !d.titleEn().isBlank()) ? d.titleEn() : d.title();
            if (title.isBlank()) title = Component.translatable(K + "stream_fallback").getString();
            String note = (!german && !d.noteEn().isBlank()) ? d.noteEn() : d.note();
            g.drawString(this.font, this.formatWhen(d.startsAt()), left + 6, y + 6, COLOR_ACCENT, false);
            g.drawString(this.font, this.font.plainSubstrByWidth(title, this.contentWidth() - 12),
                    left + 6, y + 19, COLOR_TEXT, false);
            if (!note.isBlank()) {
                // The note is trimmed 130 px short of the card width so it does not run under the
                // 112-px reminder button on the right.
                g.drawString(this.font, this.font.plainSubstrByWidth(note, this.contentWidth() - 130),
                        left + 6, y + 31, COLOR_MUTED, false);
            }
            if (this.remindersEnabled) {
                String label = Component.translatable(d.reminderSet()
                        ? K + "reminder_on" : K + "reminder_off").getString();
                // The button sits 118 px from the right edge with width 112, leaving a 6-px
                // margin; its label shows the reminder's current state, and clicking toggles it.
                this.drawActionRow(g, left + this.contentWidth() - 118, y + 28, 112,
                        label, "reminder", d.id());
            }
            // Each card takes 54 px plus an 8-px gap, so n dates take 62·n px.
            y += cardH + 8;
        }
        return y;
    }

    private int renderActionsHint(GuiGraphics g, int left, int y) {
        // Wraps the influence text to the content width, with 2 px of extra leading per line.
        for (FormattedCharSequence line : this.font.split(VrrwCommunityUi.c("influence"), Math.max(20, this.contentWidth()))) {
            g.drawString(this.font, line, left, y, COLOR_TEXT, false);
            y += this.font.lineHeight + 2;
        }
        y += 12;
        this.drawActionRow(g, left, y, this.contentWidth(), VrrwCommunityUi.t("live_actions"), "openActions", "");
        y += 28;
        this.drawActionRow(g, left, y, this.contentWidth(), VrrwCommunityUi.t("website_invite"), "openCommunity", "");
        return y + 28;
    }

    /**
     * Draws a 20-px-high outlined row with its label trimmed to w-10 px and registers the same
     * rectangle in hits, so what is drawn is exactly what can be clicked.
     */
    private void drawActionRow(GuiGraphics g, int x, int y, int w, String label, String action, String id) {
        g.fill(x, y, x + w, y + 20, 0xFF1B2129);
        g.renderOutline(x, y, w, 20, COLOR_ACCENT);
        g.drawCenteredString(this.font, this.font.plainSubstrByWidth(label, w - 10), x + w / 2,
                y + 6, COLOR_ACCENT);
        this.hits.add(new Hit(x, y, w, 20, action, id));
    }

    /** True when the selected game language is German. */
    private static boolean isGerman() {
        // Any exception while reading the selected language is treated as not German.
        try {
            String code = net.minecraft.client.Minecraft.getInstance().getLanguageManager().getSelected();
            return code != null && code.toLowerCase(java.util.Locale.ROOT).startsWith("de");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Parses an ISO-8601 instant and shows it in the system time zone, for example "Mon 05/02 ·
     * 19:30" in English or "Mo. 05.02. · 19:30" in German; a null or unparsable value is returned
     * as-is, or as "" for null.
     */
    private String formatWhen(String iso) {
        try {
            return DateTimeFormatter.ofPattern(isGerman() ? "EEE dd.MM. · HH:mm" : "EEE dd/MM · HH:mm")
                    .withLocale(isGerman() ? java.util.Locale.GERMAN : java.util.Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.parse(iso));
        } catch (Exception ignored) {
            return iso == null ? "" : iso;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // While the chat tab is active, the panel gets the first chance at a click and takes focus
        // if it consumes it.
        if (this.tab == Tab.CHAT && this.chatPanel.mouseClicked(mouseX, mouseY, button)) {
            this.setFocused(this.chatPanel);
            return true;
        }
        // Only left clicks inside the list area are tested; Hit coordinates already include the
        // scroll offset, and the edges are inclusive on all sides.
        if (button == 0 && mouseY >= LIST_TOP && mouseY < this.height - 42) {
            for (Hit hit : this.hits) {
                if (mouseX >= hit.x() && mouseX <= hit.x() + hit.w()
                        && mouseY >= hit.y() && mouseY <= hit.y() + hit.h()) {
                    this.handleAction(hit.action(), hit.id());
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * "openVotes" leads to the same overview as "openActions"; an unknown action does nothing.
     */
    private void handleAction(String action, String id) {
        switch (action) {
            case "openStream" -> this.openStream();
            case "openChat" -> this.openKickChat();
            case "openActions", "openVotes" -> this.minecraft.setScreen(new LiveActivityOverviewScreen(this));
            case "openCommunity" -> OptionalMcefBrowser.openExternal(URI.create(COMMUNITY_URL));
            case "reminder" -> this.toggleReminder(id);
        }
    }

    private void openStream() {
        this.minecraft.setScreen(new CommunityLiveViewerScreen(this, "KICK"));
    }

    private void openKickChat() {
        String slug = channel == null ? "" : channel.channelSlug();
        // The slug is only placed into a kick.com URL if it is made solely of letters, digits,
        // underscores and hyphens; an empty or unknown slug falls back to the community website.
        if (slug.matches("[a-zA-Z0-9_-]+")) {
            OptionalMcefBrowser.openExternal(URI.create("https://kick.com/" + slug));
        } else {
            VrrwCommunityUi.openWebsite("KICK");
        }
    }

    /**
     * The Twitch screen receives this screen's parent, so closing it returns there rather than to
     * this screen.
     */
    private void switchToTwitch() {
        VrrwCommunityPlatform.selectTwitch();
        net.minecraft.client.Minecraft.getInstance().setScreen(new InGameTwitchCommunityScreen(parent));
    }

    /**
     * Looks up the date by id in the current list and returns quietly if it has been replaced
     * meanwhile; turning off is sent at once, while turning on needs a member session (otherwise
     * the website opens) and confirmation on the consent screen, which then sends the request.
     */
    private void toggleReminder(String streamId) {
        WixGroupsApiService.StreamDate current = null;
        for (WixGroupsApiService.StreamDate d : this.dates) {
            if (d.id().equals(streamId)) { current = d; break; }
        }
        if (current == null) return;
        boolean wanted = !current.reminderSet();
        if (!wanted) {
            this.sendReminder(streamId, false);
            return;
        }
        if (CommunityReminderConsentScreen.currentMemberSession().isBlank()) {
            VrrwCommunityUi.openWebsite("KICK");
            return;
        }
        this.minecraft.setScreen(new CommunityReminderConsentScreen(
                this, current, "KICK", () -> this.sendReminder(streamId, true)));
    }

    /**
     * Shows "saving" right away; the reply is dropped if the session changed, and on success the
     * dates are fetched again so the cards show the server's reminder state.
     */
    private void sendReminder(String streamId, boolean wanted) {
        String session = CommunityReminderConsentScreen.currentMemberSession();
        this.status = Component.translatable(K + "saving").getString();
        this.statusIsError = false;
        WixGroupsApiService.toggleStreamReminder(streamId, wanted, "KICK", (success, error) -> {
            if (!session.equals(CommunityReminderConsentScreen.currentMemberSession())) return;
            if (!success) {
                this.status = translateError(error);
                this.statusIsError = true;
                return;
            }
            this.status = Component.translatable(wanted ? K + "reminder_saved" : K + "reminder_removed").getString();
            // This reload is skipped when a dates fetch is already pending, because of the
            // datesLoading guard.
            this.loadDates();
        });
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        if (this.tab == Tab.CHAT && this.chatPanel.keyPressed(key, scan, mods)) return true;
        return super.keyPressed(key, scan, mods);
    }

    @Override
    public boolean charTyped(char value, int mods) {
        if (this.tab == Tab.CHAT && this.chatPanel.charTyped(value, mods)) return true;
        return super.charTyped(value, mods);
    }

    @Override
    public boolean mouseDragged(double x, double y, int button, double dx, double dy) {
        if (this.tab == Tab.CHAT && this.chatPanel.mouseDragged(x, y, button, dx, dy)) return true;
        return super.mouseDragged(x, y, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.tab == Tab.CHAT && this.chatPanel.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) return true;
        // Each wheel step moves 18 px, and scrolling up (positive scrollY) reduces the offset; the
        // event is always consumed here, even when the scroll is already clamped.
        this.scroll = Math.max(0, Math.min(this.maxScroll, this.scroll - (int)Math.round(scrollY * 18.0)));
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
