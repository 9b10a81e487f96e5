/*
 * Shows a panel of upcoming community stream dates and activity notices for one platform, with
 * buttons for reminders, the website and an in-game reminder setting. Each frame, renderWidget
 * first calls refresh, which starts background fetches at most once a minute and drops results
 * that arrive after the signed-in member changed. Drawing picks one of three layouts by height,
 * and each button drawn records a Hit with its vertical range. mouseClicked then runs the first
 * Hit under the cursor. A reminder saved by any instance bumps a shared static counter so that
 * every instance refetches on its next frame.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.config.ModConfig;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class CommunityScheduleWidget extends AbstractWidget {
    private final Screen owner;
    private final String platform;
    private final boolean expanded;
    private final ViewerBannerWidget banner;
    /**
     * Capped at 30 entries when stored; it is cleared when the member changes.
     */
    private List<WixGroupsApiService.StreamDate> dates = List.of();
    private List<VrrwCommunityApi.ActivityNotice> actions = List.of();
    /**
     * Textures that arrived through this widget's own requests, looked up by image URL before the
     * shared cache is asked.
     */
    private final Map<String, ResourceLocation> images = new HashMap<>();
    /**
     * Holds each URL that has been requested; Set.add returning false keeps a URL from being
     * requested twice.
     */
    private final Set<String> requestedImages = new HashSet<>();
    /**
     * Rebuilt every frame from the rows just drawn; only vertical bounds are kept because
     * mouseClicked already confines clicks to the widget's width.
     */
    private final List<Hit> hits = new ArrayList<>();
    private String member = "";
    private String status = "";
    private boolean busy, loaded, failed, remindersEnabled;
    /**
     * epoch rises on each member change; async callbacks capture it and ignore their result if it
     * has moved on.
     */
    private long lastFetch, epoch, seenReminderRevision;
    /**
     * Shared by all instances, so a save in one widget makes every other widget refetch on its
     * next frame.
     */
    private static long reminderRevision;
    private int scroll, maxScroll;

    public CommunityScheduleWidget(Screen owner, int x, int y, int w, int h, String platform) {
        this(owner, x, y, w, h, platform, false);
    }

    public CommunityScheduleWidget(Screen owner, int x, int y, int w, int h, String platform, boolean expanded) {
        super(x, y, w, h, VrrwCommunityUi.c("dates"));
        this.owner = owner;
        this.platform = platform;
        this.expanded = expanded;
        banner = new ViewerBannerWidget(x + 4, y + 4, w - 8, 32, platform);
    }

    /** Current member id, or an empty string when signed out. */
    private static String memberSession() {
        String id = WixGroupsApiService.getMemberId();
        // Only an explicit FALSE from isLoggedIn counts as signed out, so a null answer with a
        // known id still yields that id.
        return Boolean.FALSE.equals(WixGroupsApiService.isLoggedIn()) || id == null ? "" : id;
    }

    private void refresh() {
        // Setting lastFetch to 0 makes the throttle check below pass at once.
        if (seenReminderRevision != reminderRevision) { seenReminderRevision = reminderRevision; lastFetch = 0L; }
        String current = memberSession();
        if (!current.equals(member)) { member = current; epoch++; dates = List.of(); status = ""; busy = false; loaded = false; lastFetch = 0L; }
        long now = System.currentTimeMillis();
        // At most one date request is in flight, and a new one starts no sooner than 60000 ms
        // after the last.
        if (busy || now - lastFetch < 60_000L) return;
        busy = true;
        lastFetch = now;
        long generation = epoch;
        String session = member;
        WixGroupsApiService.fetchStreamDates(platform, (enabled, result, error) -> {
            // Both the epoch and the live session are checked, so a reply for a previous member is
            // dropped even if the epoch has not moved yet.
            if (generation != epoch || !session.equals(memberSession())) return;
            busy = false; loaded = true; failed = error != null; remindersEnabled = enabled;
            dates = error == null && result != null ? result.stream().limit(30).toList() : List.of();
        });
        VrrwCommunityApi.fetchActivityNotices(platform, result -> {
            if (generation != epoch || !session.equals(memberSession())) return;
            actions = result.success() && result.data() != null ? result.data().stream().limit(6).toList() : List.of();
        });
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mx, int my, float delta) {
        refresh();
        hits.clear();
        Font f = Minecraft.getInstance().font;
        int x = getX(), y = getY(), right = x + width, bottom = y + height, accent = VrrwCommunityUi.accent(platform);
        g.fill(x, y, right, bottom, 0xEE11161C);
        g.renderOutline(x, y, width, height, 0xFF2C3542);
        // Under 140 px only one website button fits, so the banner and all lists are skipped.
        if (height < 140) {
            row(g, y + 8, VrrwCommunityUi.t("dates"), () -> VrrwCommunityUi.openWebsite(platform));
            return;
        }
        if (height < 230 && !expanded) { renderCompact(g); return; }
        banner.render(g, mx, my, delta);
        // Example: height 300 with y 0 gives actionH 64, actionTop 190 and clipBottom 187, leaving
        // 145 px for the scrolling date list; the expanded view reserves no space for actions.
        int top = y + 42, actionH = expanded ? 0 : height >= 290 ? 64 : 38;
        int actionTop = bottom - 46 - actionH, clipBottom = actionTop - 3, rowY = top - scroll;
        g.enableScissor(x + 3, top, right - 3, Math.max(top, clipBottom));
        g.drawString(f, VrrwCommunityUi.t("dates"), x + 8, rowY, accent, false);
        rowY += 16;
        if (dates.isEmpty()) {
            String state = !loaded ? "loading" : failed ? "request_failed" : "dates_empty";
            for (var line : f.split(VrrwCommunityUi.c(state), width - 16)) { g.drawString(f, line, x + 8, rowY, 0xFFB5C0CC, false); rowY += f.lineHeight + 2; }
            rowY += 8;
        }
        for (WixGroupsApiService.StreamDate date : expanded ? dates : dates.stream().limit(1).toList()) {
            // Example: a clip area of 145 px or more with width 200 gives (184)/2 = 92, clamped to
            // 64; a shorter clip area hides images entirely.
            int imageH = clipBottom - top < 145 ? 0 : Math.max(36, Math.min(64, (width - 16) / 2));
            g.fill(x + 6, rowY, right - 6, rowY + imageH, 0xFF080C12);
            ResourceLocation texture = images.get(date.imageUrl());
            if (texture == null) texture = VRRWRemoteTextureCache.get(date.imageUrl());
            // The UV region 0,0 to 1,1 of a 1×1 texture size stretches the whole image over the
            // box.
            if (imageH > 0 && texture != null) g.blit(texture, x + 6, rowY, width - 12, imageH, 0.0F, 0.0F, 1, 1, 1, 1);
            else if (imageH > 0) {
                g.drawCenteredString(f, "▶", x + width / 2, rowY + imageH / 2 - 4, accent);
                // A failed load leaves the URL in requestedImages, so it is not requested again
                // and the play symbol stays.
                if (!date.imageUrl().isBlank() && requestedImages.add(date.imageUrl())) {
                    VRRWRemoteTextureCache.request(date.imageUrl(), loadedTexture -> {
                        if (loadedTexture != null) images.put(date.imageUrl(), loadedTexture);
                    });
                }
            }
            rowY += imageH + 5;
            g.drawString(f, f.plainSubstrByWidth(formatDate(date.startsAt()), width - 16), x + 8, rowY, accent, false); rowY += 13;
            // German, or a blank English title, shows the base title; other languages show
            // titleEn.
            String title = "de".equals(VrrwCommunityUi.lang()) || date.titleEn().isBlank() ? date.title() : date.titleEn();
            int lines = 0;
            for (var line : f.split(Component.literal(title.isBlank() ? "Livestream" : title), width - 16)) {
                g.drawString(f, line, x + 8, rowY, 0xFFF0F3F8, false);
                rowY += f.lineHeight + 2;
                // Titles stop at one line in a short clip area and two lines otherwise.
                if (++lines >= (clipBottom - top < 145 ? 1 : 2)) break;
            }
            if (remindersEnabled) row(g, rowY, VrrwCommunityUi.t(date.reminderSet() ? "reminder_saved" : "reminder_email"), () -> reminder(date));
            else row(g, rowY, VrrwCommunityUi.t("website"), () -> VrrwCommunityUi.openWebsite(platform));
            rowY += 29;
        }
        if (!expanded && dates.size() > 1) {
            row(g, rowY, VrrwCommunityUi.t("dates_more", dates.size()), () -> Minecraft.getInstance().setScreen(new CommunityLiveViewerScreen(owner, platform, true)));
            rowY += 22;
        }
        g.disableScissor();
        // rowY already has scroll subtracted, so adding it back gives the content end. Example:
        // content ending at 400 with clipBottom 187 allows 213 px of scroll.
        maxScroll = Math.max(0, rowY + scroll - clipBottom);
        scroll = Math.max(0, Math.min(maxScroll, scroll));

        // Rows drawn under the scissor keep only their visible part as a hit area, so clicks on
        // rows scrolled out of view do nothing.
        List<Hit> visible = hits.stream().filter(hit -> hit.bottom() > top && hit.top() < clipBottom)
            .map(hit -> new Hit(Math.max(top, hit.top()), Math.min(clipBottom, hit.bottom()), hit.action())).toList();
        hits.clear(); hits.addAll(visible); rowY = actionTop;
        if (!expanded) {
            g.drawString(f, f.plainSubstrByWidth(VrrwCommunityUi.t("live_actions"), width - 16), x + 8, rowY, accent, false); rowY += 15;
            if (actions.isEmpty()) row(g, rowY, VrrwCommunityUi.t("website"), () -> VrrwCommunityUi.openWebsite(platform));
            for (VrrwCommunityApi.ActivityNotice action : actions.stream().limit(actionH >= 64 ? 2 : 1).toList()) {
                String title = action.titleFor(VrrwCommunityUi.lang());
                row(g, rowY, title, () -> VrrwCommunityUi.openWebsite(action.platform()));
                rowY += 24;
            }
        }
        // The save status appears as a tooltip only while the cursor is over the bottom 44 px,
        // where the fixed buttons sit.
        if (!status.isBlank() && mx >= x && mx < right && my >= bottom - 44 && my < bottom)
            g.renderTooltip(f, Component.literal(status), mx, my);
        // The button flips the client config flag and saves it right away; its label reads the
        // flag again on every frame.
        row(g, bottom - 42, VrrwCommunityUi.t(ModConfig.CLIENT.kickStreamReminderInGame.get() ? "reminder_ingame_on" : "reminder_ingame_off"), () -> { ModConfig.CLIENT.kickStreamReminderInGame.set(!ModConfig.CLIENT.kickStreamReminderInGame.get()); ModConfig.CLIENT.kickStreamReminderInGame.save(); });
        row(g, bottom - 20, VrrwCommunityUi.t("website"), () -> VrrwCommunityUi.openWebsite(platform));
    }

    /**
     * Draws an 18 px button across the widget and registers it as a Hit; the label is cut to fit,
     * with at least 8 px allowed.
     */
    private void row(GuiGraphics g, int y, String label, Runnable action) {
        int x = getX() + 6, w = width - 12;
        g.fill(x, y, x + w, y + 18, 0xFF1D2531);
        g.drawCenteredString(Minecraft.getInstance().font, Minecraft.getInstance().font.plainSubstrByWidth(label, Math.max(8, w - 8)),
            x + w / 2, y + 5, VrrwCommunityUi.accent(platform));
        hits.add(new Hit(y, y + 18, action));
    }

    /**
     * Layout for 140 to 229 px at fixed offsets. It shows only the first date and first notice,
     * and its hits are not clipped because nothing scrolls here.
     */
    private void renderCompact(GuiGraphics g) {
        Font f = Minecraft.getInstance().font;
        int x = getX() + 6, y = getY(), w = width - 12, accent = VrrwCommunityUi.accent(platform);
        g.drawString(f, f.plainSubstrByWidth(VrrwCommunityUi.t("dates"), w), x, y + 6, accent, false);
        if (!dates.isEmpty()) {
            WixGroupsApiService.StreamDate date = dates.getFirst();
            String title = "de".equals(VrrwCommunityUi.lang()) || date.titleEn().isBlank() ? date.title() : date.titleEn();
            g.drawString(f, f.plainSubstrByWidth(formatDate(date.startsAt()), w), x, y + 19, 0xFFDCE7F2, false);
            g.drawString(f, f.plainSubstrByWidth(title, w), x, y + 30, 0xFFDCE7F2, false);
            // Clicking the date text itself, not just the button, opens the expanded viewer
            // screen.
            hits.add(new Hit(y + 6, y + 41, () -> Minecraft.getInstance().setScreen(new CommunityLiveViewerScreen(owner, platform, true))));
            row(g, y + 44, VrrwCommunityUi.t(date.reminderSet() ? "reminder_saved" : "reminder_email"), remindersEnabled ? () -> reminder(date) : () -> VrrwCommunityUi.openWebsite(platform));
        } else {
            g.drawString(f, f.plainSubstrByWidth(VrrwCommunityUi.t(!loaded ? "loading" : failed ? "request_failed" : "dates_empty"), w), x, y + 22, 0xFFB5C0CC, false);
            row(g, y + 44, VrrwCommunityUi.t("dates"), () -> Minecraft.getInstance().setScreen(new CommunityLiveViewerScreen(owner, platform, true)));
        }
        g.drawString(f, f.plainSubstrByWidth(VrrwCommunityUi.t("live_actions"), w), x, y + 66, accent, false);
        if (actions.isEmpty()) row(g, y + 78, VrrwCommunityUi.t("website"), () -> VrrwCommunityUi.openWebsite(platform));
        else { VrrwCommunityApi.ActivityNotice action = actions.getFirst(); row(g, y + 78, action.titleFor(VrrwCommunityUi.lang()), () -> VrrwCommunityUi.openWebsite(action.platform())); }
        row(g, y + height - 42, VrrwCommunityUi.t(ModConfig.CLIENT.kickStreamReminderInGame.get() ? "reminder_ingame_on" : "reminder_ingame_off"), () -> { ModConfig.CLIENT.kickStreamReminderInGame.set(!ModConfig.CLIENT.kickStreamReminderInGame.get()); ModConfig.CLIENT.kickStreamReminderInGame.save(); });
        row(g, y + height - 20, VrrwCommunityUi.t("website"), () -> VrrwCommunityUi.openWebsite(platform));
    }

    private void reminder(WixGroupsApiService.StreamDate date) {
        // Signed-out users are sent to the website instead of saving.
        if (memberSession().isBlank()) { VrrwCommunityUi.openWebsite(platform); return; }
        // Turning a reminder off saves at once, while turning it on first goes through a consent
        // screen whose callback performs the save.
        if (date.reminderSet()) save(date.id(), false);
        else Minecraft.getInstance().setScreen(new CommunityReminderConsentScreen(owner, date, platform, () -> save(date.id(), true)));
    }

    private void save(String id, boolean enabled) {
        String session = memberSession();
        long generation = epoch;
        status = VrrwCommunityUi.t("saving");
        // The status text is set before the request, so "saving" shows until the callback replaces
        // it.
        WixGroupsApiService.toggleStreamReminder(id, enabled, platform, (ok, error) -> {
            if (generation != epoch || !session.equals(memberSession())) return;
            status = VrrwCommunityUi.t(ok ? "saved" : "request_failed");
            // Only a successful save bumps the shared revision; any result clears lastFetch and
            // calls refresh, so this widget refetches straight away.
            if (ok) reminderRevision++;
            lastFetch = 0L;
            refresh();
        });
    }

    /**
     * Parses an ISO-8601 instant and formats it in the system time zone with the UI language's day
     * names; any parse or format failure returns the input unchanged.
     */
    public static String formatDate(String volatileDate) {
        try {
            return DateTimeFormatter.ofPattern("EEE dd.MM. · HH:mm", Locale.forLanguageTag(VrrwCommunityUi.lang()))
                .withZone(ZoneId.systemDefault()).format(Instant.parse(volatileDate));
        } catch (RuntimeException ignored) { return volatileDate; }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!visible || !isMouseOver(mouseX, mouseY) || button != 0) return false;
        // Whenever the widget is at least 230 px tall or expanded, the banner gets the click
        // before the row hits do.
        if ((height >= 230 || expanded) && banner.mouseClicked(mouseX, mouseY, button)) return true;
        // Hits are checked in the order they were drawn, and the first one whose range holds the
        // cursor runs.
        for (Hit hit : hits) if (mouseY >= hit.top() && mouseY < hit.bottom()) { hit.action().run(); return true; }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        // Each wheel step moves 28 px; a positive scrollY scrolls back toward the top, and the
        // value stays within 0 to the maxScroll from the last frame.
        scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (scrollY * 28)));
        return true;
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
    private record Hit(int top, int bottom, Runnable action) {}
}
