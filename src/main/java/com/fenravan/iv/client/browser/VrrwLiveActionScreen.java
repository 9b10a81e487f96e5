/*
 * Shows one community activity as a scrollable list of clickable options, suggestions and reaction
 * cells, and sends the player's votes, reactions, ideas and comments through VrrwCommunityApi.
 * render draws the list each frame and records the rectangle of every clickable row in hits, and
 * mouseClicked matches a left click against those rectangles to choose an action and payload for
 * submit. submit and reload share the busy flag, so while one is pending the other returns at once
 * and list clicks are ignored. After a successful send or a change of round, reload fetches fresh
 * data and rebuild re-runs init, with the typed text carried across in draft.
 */
package com.fenravan.iv.client.browser;

import com.google.gson.JsonObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VrrwLiveActionScreen extends Screen {
    private final Screen parent;
    private VrrwCommunityApi.Activity activity;
    /**
     * Cleared and refilled on every render, so it always matches the rows drawn in the last frame.
     */
    private final List<Hit> hits = new ArrayList<>();
    private EditBox input;
    private Button send;
    /**
     * Pixel offset of the list, kept within 0..maxScroll; maxScroll is only known after render has
     * laid out the content.
     */
    private int scroll;
    private int maxScroll;
    /**
     * Top edge of the list area: 88 without the text input row, 99 when init adds it at y 65.
     */
    private int listTop;
    private boolean busy;
    private String status = "";
    /**
     * Id of the suggestion the player chose to comment on; empty means the input posts an idea or
     * answer instead.
     */
    private String commentTarget = "";
    /**
     * Holds the input text across rebuilds, because init throws away the old EditBox and creates a
     * new one.
     */
    private String draft = "";
    /**
     * Set from a failed submit; while non-blank it adds a link row and moves the list bottom up
     * from 55 to 81 pixels above the screen edge.
     */
    private String linkUrl = "";

    /**
     * Clickable rectangle of a drawn row; the height is always 22, matching row, and action
     * selects the branch in mouseClicked.
     */
    private record Hit(int x, int y, int w, String action, String id, String value) {}

    public VrrwLiveActionScreen(Screen parent, VrrwCommunityApi.Activity activity) {
        super(VrrwCommunityUi.c("live_actions"));
        this.parent = parent;
        this.activity = activity;
    }

    /**
     * Screen width minus a 24 px margin, clamped to 80..600; e.g. width 1000 gives 600 and left()
     * = (1000 - 600) / 2 = 200.
     */
    private int contentW() { return Math.max(80, Math.min(600, this.width - 24)); }
    private int left() { return (this.width - contentW()) / 2; }
    private boolean editable() {
        return activity.modParticipationEnabled() && VrrwCommunityUi.isProjectAction(activity.kind());
    }

    @Override
    protected void init() {
        // init also runs on resize, so the current text is saved before the box is replaced.
        if (input != null) draft = input.getValue();
        input = null;
        send = null;
        // Three equal bottom buttons with two 6 px gaps, e.g. w = 376 gives bw = (376 - 12) / 3 =
        // 121.
        int w = contentW(), x = left(), gap = 6, bw = (w - gap*2) / 3;
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("back"), b -> onClose()).bounds(x, this.height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("refresh"), b -> reload()).bounds(x + bw + gap, this.height - 28, bw, 20).build());
        addRenderableWidget(Button.builder(VrrwCommunityUi.c("website"), b -> VrrwCommunityUi.openWebsite(activity.platform())).bounds(x + 2*(bw+gap), this.height - 28, bw, 20).build());
        listTop = 88;
        if (editable()) {
            String kind = VrrwCommunityUi.kind(activity.kind());
            // SUGGEST always takes free text; BLITZ only when it has no options to click; a chosen
            // comment target shows the input for any kind.
            boolean hasText = "SUGGEST".equals(kind) || ("BLITZ".equals(kind) && activity.options().isEmpty());
            if (hasText || !commentTarget.isEmpty()) {
                int sendW = Math.min(100, w / 3);
                input = new EditBox(font, x, 65, w-sendW-gap, 20, VrrwCommunityUi.c(commentTarget.isEmpty() ? "your_idea" : "your_comment"));
                input.setMaxLength(commentTarget.isEmpty() ? 500 : 500);
                input.setValue(draft);
                addRenderableWidget(input);
                send = addRenderableWidget(Button.builder(VrrwCommunityUi.c("send"), b -> sendText()).bounds(x+w-sendW, 65, sendW, 20).build());
                listTop = 99;
            }
        }
    }

    private void rebuild() { clearWidgets(); init(); }
    private void reload() {
        if (busy) return;
        busy = true;
        VrrwCommunityApi.fetchActivity(activity.platform(), response -> {
            busy = false;
            if (!response.success() || response.data() == null) { status = VrrwCommunityUi.error(response); return; }
            // The round is matched by campaign key and platform; the run ids are compared
            // separately to detect a new round.
            Optional<VrrwCommunityApi.Activity> found = response.data().stream()
                    .filter(a -> a.campaignKey().equals(activity.campaignKey()) && a.platform().equals(activity.platform()))
                    .findFirst();
            if (found.isEmpty()) { status = VrrwCommunityUi.t("round_changed"); return; }
            boolean changed = !found.get().runId().equals(activity.runId()) || !found.get().sharedRunId().equals(activity.sharedRunId());
            activity = found.get();
            // A new run invalidates the comment target and draft, since they belong to the
            // previous round's suggestions.
            if (changed) { commentTarget = ""; draft = ""; if (input != null) input.setValue(""); status = VrrwCommunityUi.t("round_changed"); }
            // Rebuild even when the run is unchanged, because the kind or options may differ and
            // decide whether the input row exists.
            rebuild();
        });
    }
    private void submit(String action, JsonObject fields) {
        if (busy || !editable()) return;
        // Without a login the request is not sent; the login screen opens with this screen as its
        // parent.
        if (!Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())) { minecraft.setScreen(new NativeLoginScreen(this)); return; }
        busy = true; linkUrl = ""; status = VrrwCommunityUi.t("sending");
        VrrwCommunityApi.Activity submitted = activity;
        VrrwCommunityApi.submit(submitted, action, fields, response -> {
            busy = false;
            if (!response.success()) {
                status = VrrwCommunityUi.error(response);
                linkUrl = response.linkUrl() == null ? "" : response.linkUrl();
                // These two errors mean the round has moved on, so fresh activity is fetched.
                if ("campaign_run_mismatch".equals(response.error()) || "campaign_not_active".equals(response.error())) reload();
                return;
            }
            // Clearing commentTarget makes the rebuild triggered by reload fall back to the idea
            // input, or to none.
            status = VrrwCommunityUi.t("thanks"); draft = ""; commentTarget = "";
            if (input != null) input.setValue("");
            reload();
        });
    }
    private void sendText() {
        if (input == null) return;
        String value = input.getValue().trim();
        // The same two-character minimum enables the send button in render.
        if (value.length() < 2) { status = VrrwCommunityUi.t("text_required"); return; }
        JsonObject fields = new JsonObject(); String action;
        // A pending comment target takes priority over the activity kind; otherwise SUGGEST posts
        // an idea and every other kind posts a blitz answer.
        if (!commentTarget.isEmpty()) { action = "comment"; fields.addProperty("suggestionId", commentTarget); fields.addProperty("comment", value); }
        else if ("SUGGEST".equals(VrrwCommunityUi.kind(activity.kind()))) { action = "suggest"; fields.addProperty("suggestion", value); }
        else { action = "blitz"; fields.addProperty("answer", value); }
        submit(action, fields);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0,0,width,height,0xF00A0E15);
        // Hits are cleared so rectangles from an earlier frame can no longer be clicked.
        if (!VrrwCommunityUi.isProjectAction(activity.kind())) { hits.clear(); g.drawCenteredString(font, VrrwCommunityUi.t("no_actions"), width/2, 35, 0xFFADBACB); super.render(g, mouseX, mouseY, partialTick); return; }
        int x=left(), w=contentW(), accent=VrrwCommunityUi.accent(activity.platform());
        g.fill(x,14,x+3,51,accent);
        g.drawString(font, activity.platform()+" / "+VrrwCommunityUi.kindLabel(activity.kind()), x+10, 14, accent, false);
        g.drawString(font, font.plainSubstrByWidth(activity.titleFor(VrrwCommunityUi.lang()), w-12), x+10, 29, 0xFFFFFFFF, false);
        g.drawString(font, VrrwCommunityUi.t("influence"), x+10, 43, 0xFFADBACB, false);
        if (send != null) send.active = !busy && input != null && input.getValue().trim().length() >= 2;
        hits.clear();
        // bottom is kept at least listTop + 1 so the scissor area never inverts on very short
        // screens; y starts shifted up by scroll.
        int bottom = Math.max(listTop + 1, height - (linkUrl.isBlank() ? 55 : 81)), y = listTop - scroll;
        g.enableScissor(x, listTop, x+w, bottom);
        if (!editable()) { y = wrapped(g, VrrwCommunityUi.t("website_only"), x+8, y, w-16, 0xFFADBACB)+12; }
        else {
            // Each option takes a 22 px row plus a 6 px gap.
            for (var option : activity.options()) { row(g,x,y,w,option.text(),accent,mouseX,mouseY); hits.add(new Hit(x,y,w,"option",option.id(),option.text())); y += 28; }
            for (var suggestion : activity.suggestions()) {
                int start = y; g.fill(x,y,x+w,y+2,0xFF2A3548); y = wrapped(g, suggestion.text(), x+8, y+9, w-16, 0xFFE8EFF8);
                g.drawString(font, font.plainSubstrByWidth(suggestion.author()+" \u00b7 "+VrrwCommunityUi.t("votes", suggestion.score()), w-16), x+8, y+3, 0xFF8E9DB0, false); y += 20;
                // Twitch gets an extra disagree cell; e.g. w = 376 with three cells gives cw =
                // (376 - 16 - 12) / 3 = 116.
                int cells = VrrwCommunityUi.twitch(activity.platform()) ? 3 : 2, cw = (w-16-(cells-1)*6)/cells;
                row(g,x+8,y,cw,VrrwCommunityUi.t("support"),accent,mouseX,mouseY); hits.add(new Hit(x+8,y,cw,"react",suggestion.id(),"up"));
                int next = x+8+cw+6; if (cells == 3) { row(g,next,y,cw,VrrwCommunityUi.t("disagree"),accent,mouseX,mouseY); hits.add(new Hit(next,y,cw,"react",suggestion.id(),"down")); next += cw+6; }
                row(g,next,y,cw,VrrwCommunityUi.t("comment"),accent,mouseX,mouseY); hits.add(new Hit(next,y,cw,"comment",suggestion.id(),""));
                y += 29;
                for (var comment : suggestion.comments()) y = wrapped(g, comment.author()+": "+comment.text(), x+14, y, w-28, 0xFF91A0B5)+4;
                // Every suggestion block takes at least 70 px, even with short text.
                y = Math.max(y+10, start+70);
            }
            if (activity.options().isEmpty() && activity.suggestions().isEmpty()) y = wrapped(g, VrrwCommunityUi.t("first_idea"), x+8, y, w-16, 0xFF91A0B5)+12;
        }
        // y + scroll is the unscrolled content end; e.g. content ending at 500 with bottom 445
        // gives maxScroll 55, and scroll is clamped again in case the content shrank.
        g.disableScissor(); maxScroll = Math.max(0, y + scroll - bottom); scroll = Math.max(0, Math.min(scroll, maxScroll));
        if (!status.isBlank()) g.drawString(font, font.plainSubstrByWidth(status, w-8), x+4, height-43, accent, false);
        // The link row sits in the 26 extra pixels reserved below the list, outside the scissor
        // area.
        if (!linkUrl.isBlank()) { row(g,x,height-74,w,VrrwCommunityUi.t("link_twitch"),accent,mouseX,mouseY); hits.add(new Hit(x,height-74,w,"link","","")); }
        super.render(g, mouseX, mouseY, partialTick);
    }
    private int wrapped(GuiGraphics g, String text, int x, int y, int w, int color) {
        // Wrap width is at least 20, null text draws nothing, and each line advances lineHeight +
        // 2; the returned y is below the last line.
        for (FormattedCharSequence line : font.split(Component.literal(text == null ? "" : text), Math.max(20, w))) { g.drawString(font, line, x, y, color, false); y += font.lineHeight + 2; }
        return y;
    }
    private void row(GuiGraphics g, int x,int y,int w,String label,int accent,int mx,int my) {
        // Hover highlighting is turned off while a request is pending, matching mouseClicked
        // ignoring clicks then.
        boolean hover = !busy && mx>=x && mx<x+w && my>=y && my<y+22;
        g.fill(x,y,x+w,y+22,hover?0xFF263148:0xFF161F2E); g.fill(x,y,x+2,y+22,accent);
        g.drawCenteredString(font, font.plainSubstrByWidth(label,w-12), x+w/2, y+7, busy?0xFF6E7A8C:0xFFE8EFF8);
    }
    @Override public boolean mouseClicked(double mx,double my,int button) {
        // Other buttons, or any click while busy, go to the regular widgets.
        if (button != 0 || busy) return super.mouseClicked(mx,my,button);
        for (Hit h : hits) {
            // List entries only react inside the visible (scissored) list area; the link row sits outside it.
            if (mx < h.x() || mx >= h.x()+h.w() || my < h.y() || my >= h.y()+22 || (!"link".equals(h.action()) && (my < listTop || my >= height - (linkUrl.isBlank() ? 55 : 81)))) continue;
            if ("link".equals(h.action())) { OptionalMcefBrowser.openExternal(URI.create(VrrwCommunityUi.website(activity.platform()))); return true; }
            // Rebuilding lets init create the input labelled for a comment, which is then focused.
            if ("comment".equals(h.action())) { commentTarget = h.id(); draft = ""; if (input != null) input.setValue(""); rebuild(); if (input != null) setFocused(input); return true; }
            JsonObject f = new JsonObject();
            if ("react".equals(h.action())) { f.addProperty("suggestionId", h.id()); f.addProperty("reaction", h.value()); submit("react", f); }
            else {
                String kind = VrrwCommunityUi.kind(activity.kind());
                // Twitch sends the option text as the answer; other platforms send the option id.
                f.addProperty(VrrwCommunityUi.twitch(activity.platform()) ? "answer" : "optionId", VrrwCommunityUi.twitch(activity.platform()) ? h.value() : h.id());
                String action = "BLITZ".equals(kind) ? "blitz" : ("REACTION".equals(kind) && !VrrwCommunityUi.twitch(activity.platform()) ? "reaction" : "vote");
                submit(action, f);
            }
            // Only the first matching hit handles the click.
            return true;
        }
        return super.mouseClicked(mx,my,button);
    }
    /**
     * One wheel step moves the list 24 px, clamped to 0..maxScroll.
     */
    @Override public boolean mouseScrolled(double mx,double my,double dx,double dy) { scroll = Math.max(0, Math.min(maxScroll, scroll - (int)(dy*24))); return true; }
    @Override public void onClose() { minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
