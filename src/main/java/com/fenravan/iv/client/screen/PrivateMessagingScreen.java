/*
 * Implements a two-pane private-messaging screen: a scrollable conversation list on the left, the
 * selected thread with a composer on the right, and two modal overlays (a member picker and a
 * block confirmation) drawn over both. Data comes from asynchronous service callbacks that refill
 * the conversation, thread and picker lists; each render pass draws from those lists and rebuilds
 * the click hitboxes that mouseClicked then reads. Selecting a partner sets activePartnerToken
 * first, and a thread response is applied only if that token is still current. While a modal is
 * open it consumes mouse input, and the picker also consumes key and character input, ahead of the
 * panes and widgets.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Private DM inbox + thread view + new-message member picker.
 *
 * Anonymous partners are shown with the anonymous prefix and a muted colour.
 * There is no "Seen" / typing dot / read receipt anywhere in this screen.
 * Blocking a partner goes through a confirmation modal.
 *
 * Layout:
 *   left  - conversation list w/ unread dot + per-row Block button
 *   right - thread view (newest at bottom) + composer at the bottom
 *   modal - new-message picker (search box + result list)
 */
public class PrivateMessagingScreen extends Screen {

    private final Screen parent;
    /**
     * Read once in init; when non-empty, that partner's thread is requested right after the first
     * conversation load is started.
     */
    private final String autoOpenPartnerToken; // conversation to open on init, or null/"" for none

    // State
    private final List<GroupData.Conversation> conversations = new ArrayList<>();
    private boolean loadingConversations = false;
    private String convoError = "";
    private int convoScroll = 0;
    /**
     * Rebuilt on every render pass; entry i is the rectangle {x1, y1, x2, y2} of visible row i, so
     * mouseClicked adds convoScroll to get the index into conversations.
     */
    private final List<int[]> convoRowHitboxes = new ArrayList<>();
    /**
     * Parallel to convoRowHitboxes, one small "x" rectangle per visible row, each lying inside
     * that row's rectangle.
     */
    private final List<int[]> convoBlockHitboxes = new ArrayList<>();

    /**
     * Empty means no conversation is selected; render, doSend and the send-button state all test
     * this for emptiness rather than null.
     */
    private String activePartnerToken = "";
    private String activePartnerName = "";
    private boolean activePartnerAnonymous = false;
    private String activePartnerAvatar = null;
    private final List<GroupData.PrivateMessage> thread = new ArrayList<>();
    private boolean loadingThread = false;
    private String threadError = "";
    private int threadScroll = 0;

    // Composer
    private EditBox messageInput;
    private Button sendButton;
    private Button blockPartnerButton;
    /**
     * Shared by send and block feedback; whichever callback finishes last overwrites it.
     */
    private String statusLine = "";   // feedback line at the bottom of the screen

    // Picker modal state
    private boolean pickerOpen = false;
    private EditBox pickerSearchInput;
    private final List<GroupData.DmMemberCandidate> pickerResults = new ArrayList<>();
    private boolean pickerLoading = false;
    private String pickerError = "";
    /**
     * Holds one rectangle per drawn picker row; picker rows never scroll, so index i maps directly
     * to pickerResults.get(i).
     */
    private final List<int[]> pickerRowHitboxes = new ArrayList<>();

    // Block confirmation modal
    private boolean blockConfirmOpen = false;
    /**
     * Captured when the modal opens so the block request targets the partner shown in the modal,
     * even if the active partner changes meanwhile.
     */
    private String blockConfirmPartnerToken = "";
    private String blockConfirmPartnerName = "";

    public PrivateMessagingScreen(Screen parent, String autoOpenPartnerToken) {
        super(Component.translatable("iv.dm.title"));
        this.parent = parent;
        this.autoOpenPartnerToken = autoOpenPartnerToken;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background - render() draws its own backdrop
    }

    /**
     * Creates the close button, composer input, send button and header block button, then starts
     * loading data; the picker search box is not created here but on first picker open.
     */
    @Override
    protected void init() {
        super.init();
        int centerX = width / 2;

        // Close button
        int closeW = 80, closeH = 20;
        addRenderableWidget(Button.builder(Component.translatable("iv.dm.close"), b -> onClose())
                .bounds(width - closeW - 10, 8, closeW, closeH).build());

        // Right pane composer
        int inputX = rightPaneX() + 8;
        int inputY = height - 26;
        int inputW = rightPaneRight() - inputX - 70;
        int inputH = 18;
        messageInput = new EditBox(font, inputX, inputY, inputW, inputH, Component.translatable("iv.dm.input_placeholder"));
        messageInput.setMaxLength(500);
        addRenderableWidget(messageInput);
        sendButton = addRenderableWidget(Button.builder(Component.translatable("iv.dm.send"), b -> doSend())
                .bounds(inputX + inputW + 4, inputY - 1, 60, inputH + 2).build());
        // Stays disabled until a partner is selected; render later recomputes it every frame from
        // the partner token and input text.
        sendButton.active = false;

        blockPartnerButton = addRenderableWidget(Button.builder(
                Component.translatable("iv.dm.block_partner"),
                b -> openBlockConfirm(activePartnerToken, activePartnerName))
                .bounds(rightPaneRight() - 90, 32, 82, 16).build());
        // Hidden until a partner is selected, and hidden again when the active partner is blocked.
        blockPartnerButton.visible = false;

        // Started before selectPartner so the inbox request is already in flight; the refresh that
        // selectPartner triggers on its response is skipped if this one is still loading.
        loadConversations();
        if (autoOpenPartnerToken != null && !autoOpenPartnerToken.isEmpty()) {
            selectPartner(autoOpenPartnerToken);
        }
    }

    private int leftPaneX() { return 10; }
    /**
     * The left pane is a third of the screen clamped to 180..260 pixels, e.g. width 900 gives 300
     * clamped to 260, width 480 gives 160 raised to 180.
     */
    private int leftPaneWidth() { return Math.max(180, Math.min(260, width / 3)); }
    /**
     * Right pane starts 8 pixels after the left pane, so with a 260-wide left pane it begins at x
     * = 278.
     */
    private int rightPaneX() { return leftPaneX() + leftPaneWidth() + 8; }
    private int rightPaneRight() { return width - 10; }
    private int contentTop() { return 36; }
    private int contentBottom() { return height - 36; }

    // ======= Data loaders =======

    private void loadConversations() {
        // A second request while one is in flight is dropped rather than queued, so the list
        // reflects only the first response.
        if (loadingConversations) return;
        loadingConversations = true;
        convoError = "";
        // The callback replaces the whole list; on error the list ends up empty if no entries came
        // back, and render then shows the error text.
        WixGroupsApiService.fetchConversations((list, err) -> {
            loadingConversations = false;
            conversations.clear();
            if (list != null) conversations.addAll(list);
            convoError = err != null ? err : "";
        });
    }

    /**
     * Switches the right pane immediately (clears the thread, shows the block button, enables
     * send) and fills it in when the fetch answers.
     */
    private void selectPartner(String partnerToken) {
        if (partnerToken == null || partnerToken.isEmpty()) return;
        activePartnerToken = partnerToken;
        thread.clear();
        loadingThread = true;
        threadError = "";
        blockPartnerButton.visible = true;
        sendButton.active = true;
        WixGroupsApiService.fetchConversation(partnerToken, (name, anon, avatar, msgs, err) -> {
            // Drops a late response for a partner the user has since switched away from, so an
            // older fetch cannot overwrite the current thread.
            if (!partnerToken.equals(activePartnerToken)) return;
            loadingThread = false;
            thread.clear();
            activePartnerName = name != null ? name : "";
            activePartnerAnonymous = anon;
            activePartnerAvatar = avatar;
            if (msgs != null) thread.addAll(msgs);
            threadError = err != null ? err : "";
            // Sets threadScroll to the largest int; drawThread does not read threadScroll and
            // anchors the newest message at the bottom.
            threadScroll = Integer.MAX_VALUE;
            // Refresh conversation list
            loadConversations();
        });
    }

    /**
     * Sends the trimmed composer text to the active partner and, on success, reloads that
     * partner's thread and the inbox.
     */
    private void doSend() {
        if (activePartnerToken.isEmpty()) return;
        String text = messageInput.getValue().trim();
        if (text.isEmpty()) return;
        // Caps text at 500 chars, the same limit set on messageInput.
        if (text.length() > 500) text = text.substring(0, 500);
        // The input is cleared before the request, so a failed send leaves the text gone and only
        // the status line reports the error.
        messageInput.setValue("");
        statusLine = Component.translatable("iv.dm.sending").getString();
        final String finalText = text;
        // Captured so the success callback refreshes the partner the message went to;
        // selectPartner(token) makes that partner active again even if another was chosen while
        // sending.
        final String token = activePartnerToken;
        WixGroupsApiService.sendPrivateMessage(token, finalText, (ok, err) -> {
            if (ok) {
                statusLine = "";
                selectPartner(token); // refresh thread + inbox state
            } else {
                statusLine = Component.translatable("iv.dm.send_failed").getString()
                        + (err != null ? ": " + err : "");
            }
        });
    }

    /**
     * Cleans user-typed text before displaying it. The section sign (which
     * Minecraft treats as a formatting code prefix) is replaced by '&' so it
     * shows up but isn't interpreted. Control, format (e.g. RTL override
     * U+202E), private-use and surrogate code points are dropped; newlines
     * and tabs are kept.
     */
    private static String sanitizeForRender(String s) {
        // Null and empty both return "", so callers can pass nullable record fields directly.
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        // Iterates by code point rather than char so a valid pair outside the BMP is kept as one
        // character; only unpaired surrogates hit the SURROGATE test and are removed.
        for (int i = 0, len = s.length(); i < len; ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            int type = Character.getType(cp);
            // The section-sign check runs before the type checks, so e.g. "a§cb" renders as "a&cb"
            // instead of turning the following text red.
            if (cp == 0x00A7) { out.append('&'); continue; }            // §
            // Newlines and tabs are Character.CONTROL, so they must be let through before the type
            // filter below removes them.
            if (cp == '\n' || cp == '\t') { out.appendCodePoint(cp); continue; }
            if (type == Character.CONTROL || type == Character.FORMAT
                    || type == Character.PRIVATE_USE
                    || type == Character.SURROGATE) continue;
            out.appendCodePoint(cp);
        }
        return out.toString();
    }

    /**
     * Only records the target and raises the modal flag; nothing is sent until doBlockConfirmed
     * runs.
     */
    private void openBlockConfirm(String partnerToken, String partnerName) {
        if (partnerToken == null || partnerToken.isEmpty()) return;
        blockConfirmOpen = true;
        blockConfirmPartnerToken = partnerToken;
        blockConfirmPartnerName = partnerName != null ? partnerName : "";
    }

    /**
     * Clears the modal state before the request so the modal closes at once; tok keeps the target
     * for the callback.
     */
    private void doBlockConfirmed() {
        String tok = blockConfirmPartnerToken;
        blockConfirmOpen = false;
        blockConfirmPartnerToken = "";
        blockConfirmPartnerName = "";
        statusLine = Component.translatable("iv.dm.blocking").getString();
        WixGroupsApiService.setMessagingPrefs(null, tok, null, (ok, err) -> {
            statusLine = ok
                    ? Component.translatable("iv.dm.blocked").getString()
                    : Component.translatable("iv.dm.block_failed").getString() + (err != null ? ": " + err : "");
            // The right pane is emptied only if the blocked partner is still the one being viewed;
            // blocking another row leaves the open thread in place.
            if (ok && tok.equals(activePartnerToken)) {
                activePartnerToken = "";
                activePartnerName = "";
                thread.clear();
                blockPartnerButton.visible = false;
                sendButton.active = false;
            }
            // Reloads the inbox whether the block succeeded or failed.
            loadConversations();
        });
    }

    /**
     * Opens the picker with an empty query; results from a previous opening are cleared first so
     * stale entries never flash up.
     */
    private void openPicker() {
        pickerOpen = true;
        pickerResults.clear();
        pickerError = "";
        // Picker search box is created once, on first open.
        if (pickerSearchInput == null) {
            int boxW = 240, boxH = 18;
            pickerSearchInput = new EditBox(font, width / 2 - boxW / 2, height / 2 - 80, boxW, boxH,
                    Component.translatable("iv.dm.picker_search"));
            pickerSearchInput.setMaxLength(60);
            // Every edit of the search text starts a search, subject to the in-flight guard in
            // runPickerSearch.
            pickerSearchInput.setResponder(q -> runPickerSearch(q));
        }
        pickerSearchInput.setValue("");
        pickerSearchInput.setFocused(true);
        runPickerSearch("");  // load default list (blank query)
    }

    private void runPickerSearch(String q) {
        // While a search is pending, further queries are ignored rather than queued, so keystrokes
        // typed during a request do not start a new search.
        if (pickerLoading) return;
        pickerLoading = true;
        pickerError = "";
        WixGroupsApiService.searchMembersForDm(q != null ? q.trim() : "", (list, err) -> {
            pickerLoading = false;
            pickerResults.clear();
            if (list != null) pickerResults.addAll(list);
            pickerError = err != null ? err : "";
        });
    }

    private void closePicker() {
        pickerOpen = false;
    }

    // ======= Render =======

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dim backdrop
        g.fill(0, 0, width, height, 0xD0000000);

        // Header
        int centerX = width / 2;
        // render draws the whole screen without calling super.render: panes first, then widgets,
        // then modals, so later layers cover earlier ones.
        g.drawCenteredString(font, Component.translatable("iv.dm.title"), centerX, 14, 0xFFFFD700);

        // Left pane (conversation list)
        int lx = leftPaneX();
        int lw = leftPaneWidth();
        int lTop = contentTop();
        int lBottom = contentBottom();
        g.fill(lx, lTop, lx + lw, lBottom, 0xF0111820);
        g.fill(lx, lTop, lx + lw, lTop + 1, 0xFF1E2A36);
        g.fill(lx, lBottom - 1, lx + lw, lBottom, 0xFF0D1117);

        // "+ New message" button
        int newBtnH = 16;
        int newBtnY = lTop + 4;
        drawRectButton(g, lx + 4, newBtnY, lw - 8, newBtnH,
                Component.translatable("iv.dm.new_message").getString(), mouseX, mouseY);

        // The list starts below the new-message button: with contentTop 36, that is 36 + 4 + 16 +
        // 4 = 60.
        int listTop = newBtnY + newBtnH + 4;
        int listBottom = lBottom - 4;
        int listH = listBottom - listTop;

        convoRowHitboxes.clear();
        convoBlockHitboxes.clear();

        // The loading and error messages appear only when the list is empty; during a reload the
        // previous rows stay visible.
        if (loadingConversations && conversations.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.loading_convos"),
                    lx + lw / 2, listTop + 6, 0xFF8A96A5);
        } else if (!convoError.isEmpty() && conversations.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.load_failed"),
                    lx + lw / 2, listTop + 6, 0xFFFF6A6A);
            g.drawCenteredString(font, Component.literal(convoError),
                    lx + lw / 2, listTop + 18, 0xFF8A96A5);
        } else if (conversations.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.no_convos"),
                    lx + lw / 2, listTop + 14, 0xFF8A96A5);
            g.drawCenteredString(font, Component.translatable("iv.dm.no_convos_hint"),
                    lx + lw / 2, listTop + 14 + font.lineHeight + 2, 0xFF5A6773);
        } else {
            int rowH = 34;
            // Rows are 34 px; e.g. height 480 gives listH = 440 - 60 = 380 and 380 / 34 = 11
            // visible rows, never fewer than 1.
            int maxVisible = Math.max(1, listH / rowH);
            int maxScroll = Math.max(0, conversations.size() - maxVisible);
            // mouseScrolled clamps only at zero, so the upper limit is enforced here each frame,
            // e.g. 15 conversations with 11 visible caps convoScroll at 4.
            if (convoScroll > maxScroll) convoScroll = maxScroll;

            for (int i = 0; i < maxVisible; i++) {
                int idx = convoScroll + i;
                if (idx >= conversations.size()) break;
                GroupData.Conversation c = conversations.get(idx);
                int rowY = listTop + i * rowH;
                int rowX = lx + 3;
                int rowW = lw - 6;
                // The row matching the open partner gets the lighter background.
                boolean active = activePartnerToken.equals(c.partnerToken());
                int bg = active ? 0xFF1F2E3C : 0xFF141C26;
                g.fill(rowX, rowY, rowX + rowW, rowY + rowH - 2, bg);
                g.fill(rowX, rowY, rowX + rowW, rowY + 1, 0xFF26354A);

                // Unread dot
                if (c.unread()) {
                    g.fill(rowX + rowW - 10, rowY + 4, rowX + rowW - 6, rowY + 8, 0xFFFF6A00);
                }

                // Partner name (anonymous partners get a prefix and a muted colour)
                String rawName = c.partnerName() == null ? "" : c.partnerName();
                String name = c.partnerAnonymous()
                        ? Component.translatable("iv.dm.anon_prefix").getString() + " " + sanitizeForRender(rawName)
                        : (rawName.isEmpty() ? "?" : sanitizeForRender(rawName));
                int nameColor = c.partnerAnonymous() ? 0xFF8A96A5 : 0xFFECF1F8;
                // Names are clipped to the row width minus 30 px, leaving room on the right for
                // the unread dot and the "x" block button.
                String nameClipped = font.plainSubstrByWidth(name, rowW - 30);
                g.drawString(font, nameClipped, rowX + 6, rowY + 4, nameColor, false);

                // Preview snippet (display-sanitised - preview may contain anything).
                String preview = sanitizeForRender(c.lastMessage() != null ? c.lastMessage() : "");
                g.drawString(font, font.plainSubstrByWidth(preview, rowW - 30),
                        rowX + 6, rowY + 4 + font.lineHeight + 2, 0xFF6A7A90, false);

                // Row hitbox; the block hitbox inside it is checked first in mouseClicked
                convoRowHitboxes.add(new int[]{rowX, rowY, rowX + rowW, rowY + rowH - 2});

                // Block button (small "x" at right of row, takes priority via order in mouseClicked)
                int blockX = rowX + rowW - 14;
                // The "x" sits in the row's bottom-right corner; its hitbox extends 2 px beyond
                // the 10 px glyph area on the top and left sides.
                int blockY = rowY + rowH - 14;
                g.drawString(font, "x", blockX + 1, blockY + 2, 0xFF6A7A90, false);
                convoBlockHitboxes.add(new int[]{blockX - 2, blockY - 2, blockX + 10, blockY + 10});
            }
            // Scrollbar
            if (conversations.size() > maxVisible) {
                int sbX = lx + lw - 3;
                int trackY = listTop;
                int trackH = listH;
                g.fill(sbX, trackY, sbX + 2, trackY + trackH, 0xFF1A2030);
                // Thumb height is proportional to the visible share with a 14 px minimum, e.g. 380
                // px track and 11 of 22 visible gives 190 px.
                int thumbH = Math.max(14, (int) ((float) trackH * ((float) maxVisible / conversations.size())));
                // The thumb travels the remaining track in proportion to scroll, e.g. scroll 11 of
                // maxScroll 11 puts it at trackY + 190, flush with the bottom.
                int thumbY = trackY + (int) ((trackH - thumbH) * ((float) convoScroll / maxScroll));
                g.fill(sbX, thumbY, sbX + 2, thumbY + thumbH, 0xFF4DA3FF);
            }
        }

        // Right pane (thread + composer)
        int rx = rightPaneX();
        int rRight = rightPaneRight();
        int rw = rRight - rx;
        int rTop = contentTop();
        int rBottom = contentBottom();
        g.fill(rx, rTop, rRight, rBottom, 0xF00D141C);
        g.fill(rx, rTop, rRight, rTop + 1, 0xFF1E2A36);

        // Active conversation header
        if (activePartnerToken.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.pick_conversation"),
                    rx + rw / 2, rTop + 20, 0xFF8A96A5);
        } else {
            // Avatar (small)
            int headerY = rTop + 6;
            int avatarSize = 22;
            int avatarX = rx + 8;
            int avatarY = headerY + 2;
            g.fill(avatarX - 1, avatarY - 1, avatarX + avatarSize + 1, avatarY + avatarSize + 1, 0xFF243040);
            // An empty or null avatar URL shows "?" in the framed box instead of an image.
            if (activePartnerAvatar != null && !activePartnerAvatar.isEmpty()) {
                ResourceLocation tex = VRRWRemoteTextureCache.get(activePartnerAvatar);
                // While the cache has no texture for the URL a download is requested and only the
                // border shows; once get returns one it is blitted scaled to 22x22.
                if (tex == null) {
                    VRRWRemoteTextureCache.request(activePartnerAvatar, rl -> {});
                }
                if (tex != null) {
                    g.blit(tex, avatarX, avatarY, 0.0F, 0.0F, avatarSize, avatarSize, avatarSize, avatarSize);
                }
            } else {
                g.drawCenteredString(font, "?", avatarX + avatarSize / 2, avatarY + avatarSize / 2 - 4, 0xFF5A6773);
            }
            // Name + anon tag (display-sanitised)
            String safePartnerName = sanitizeForRender(activePartnerName);
            // Anonymous partners get the translated prefix and the muted grey, matching their rows
            // in the list.
            String partnerHeaderName = activePartnerAnonymous
                    ? Component.translatable("iv.dm.anon_prefix").getString() + " " + safePartnerName
                    : safePartnerName;
            int nameColor = activePartnerAnonymous ? 0xFF8A96A5 : 0xFFECF1F8;
            g.drawString(font, partnerHeaderName, avatarX + avatarSize + 8, headerY + 5, nameColor, false);
            if (activePartnerAnonymous) {
                g.drawString(font, Component.translatable("iv.dm.anonymous_partner_hint"),
                        avatarX + avatarSize + 8, headerY + 5 + font.lineHeight + 1, 0xFF5A6773, false);
            }

            // Thread area
            int threadTop = headerY + avatarSize + 10;
            // The thread ends 32 px above the screen bottom, just above the composer at height -
            // 26.
            int threadBottom = height - 32;
            drawThread(g, rx + 6, threadTop, rRight - 6, threadBottom);
        }

        // Status line
        if (!statusLine.isEmpty()) {
            g.drawCenteredString(font, statusLine, width / 2, height - 8, 0xFFCCCCCC);
        }

        // Draw widgets (close, composer, send, block-partner)
        for (Renderable w : renderables) w.render(g, mouseX, mouseY, partialTick);

        // Composer state update (active vs disabled)
        if (sendButton != null) {
            // Recomputed every frame, so it overrides the active flag set in selectPartner: send
            // works only with a partner selected and non-blank text.
            sendButton.active = !activePartnerToken.isEmpty() && !messageInput.getValue().trim().isEmpty();
        }

        // Picker modal
        if (pickerOpen) renderPicker(g, mouseX, mouseY);

        // Block-confirm modal on top of everything
        if (blockConfirmOpen) renderBlockConfirm(g);
    }

    /**
     * Draws messages bottom-up from the newest, stopping at the first that would cross top, so
     * older messages beyond the available height are not drawn at all.
     */
    private void drawThread(GuiGraphics g, int left, int top, int right, int bottom) {
        // This local width is the thread area's width and shadows the screen's width field inside
        // this method.
        int width = right - left;
        int avail = bottom - top;
        if (loadingThread) {
            g.drawCenteredString(font, Component.translatable("iv.dm.loading_thread"),
                    (left + right) / 2, top + avail / 2, 0xFF8A96A5);
            return;
        }
        if (!threadError.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.thread_failed"),
                    (left + right) / 2, top + avail / 2 - 6, 0xFFFF6A6A);
            g.drawCenteredString(font, Component.literal(threadError),
                    (left + right) / 2, top + avail / 2 + 6, 0xFF8A96A5);
            return;
        }
        if (thread.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.empty_thread"),
                    (left + right) / 2, top + avail / 2, 0xFF5A6773);
            return;
        }
        // Render newest at bottom - we draw upward from `bottom`.
        int y = bottom - 4;
        for (int i = thread.size() - 1; i >= 0; i--) {
            GroupData.PrivateMessage m = thread.get(i);
            // Bubbles may use 75% of the area, and text wraps 12 px narrower for 6 px padding per
            // side, e.g. a 600 px area gives 450 and wraps at 438.
            int bubbleMaxW = (int) (width * 0.75);
            // Message text is display-sanitised before being split into lines.
            List<FormattedCharSequence> lines = font.split(Component.literal(sanitizeForRender(m.text())),
                    bubbleMaxW - 12);
            // Each line takes lineHeight + 1 plus 6 px padding, e.g. two 9 px lines make a 26 px
            // bubble, and bubbleY leaves a further 2 px gap.
            int bubbleH = (lines.size() * (font.lineHeight + 1)) + 6;
            int bubbleY = y - bubbleH - 2;
            // A bubble that does not fit entirely is skipped, along with every older message above
            // it.
            if (bubbleY < top) break; // ran out of space
            int bx1, bx2;
            // Own messages are right-aligned and blue, others left-aligned and grey; in both cases
            // the bubble shrinks to the widest wrapped line plus 12 px.
            if (m.isOwn()) {
                bx2 = right - 4;
                bx1 = bx2 - bubbleMaxW;
                // Compress width to actual content for nicer fit
                int maxLineW = 0;
                for (FormattedCharSequence ln : lines) maxLineW = Math.max(maxLineW, font.width(ln));
                bx1 = bx2 - (maxLineW + 12);
                g.fill(bx1, bubbleY, bx2, bubbleY + bubbleH, 0xFF1E3A5A);
                int ly = bubbleY + 3;
                for (FormattedCharSequence ln : lines) {
                    g.drawString(font, ln, bx1 + 6, ly, 0xFFECF1F8, false);
                    ly += font.lineHeight + 1;
                }
            } else {
                bx1 = left + 4;
                bx2 = bx1 + bubbleMaxW;
                int maxLineW = 0;
                for (FormattedCharSequence ln : lines) maxLineW = Math.max(maxLineW, font.width(ln));
                bx2 = bx1 + (maxLineW + 12);
                g.fill(bx1, bubbleY, bx2, bubbleY + bubbleH, 0xFF1A2530);
                int ly = bubbleY + 3;
                for (FormattedCharSequence ln : lines) {
                    g.drawString(font, ln, bx1 + 6, ly, 0xFFD3DCE6, false);
                    ly += font.lineHeight + 1;
                }
            }
            // The next, older bubble is placed above this one's top edge.
            y = bubbleY;
        }
    }

    /**
     * Draws the picker panel over the whole screen and refills pickerRowHitboxes; its geometry
     * must stay in step with the picker branch of mouseClicked.
     */
    private void renderPicker(GuiGraphics g, int mouseX, int mouseY) {
        g.fill(0, 0, width, height, 0xA0000000);
        int panelW = 280, panelH = 220;
        int px = width / 2 - panelW / 2;
        int py = height / 2 - panelH / 2;
        g.fill(px, py, px + panelW, py + panelH, 0xF0111820);
        g.fill(px, py, px + panelW, py + 1, 0xFF1E2A36);

        g.drawCenteredString(font, Component.translatable("iv.dm.picker_title"),
                px + panelW / 2, py + 6, 0xFFFFD700);
        // Search input area starts below title
        int inputY = py + 22;
        if (pickerSearchInput != null) {
            // Moved to the panel every frame, so the position given at creation in openPicker is
            // overridden before it is ever seen.
            pickerSearchInput.setPosition(px + 18, inputY);
            pickerSearchInput.setWidth(panelW - 36);
            pickerSearchInput.render(g, mouseX, mouseY, 0f);
        }

        int listTop = inputY + 24;
        int listBottom = py + panelH - 30;
        pickerRowHitboxes.clear();

        if (pickerLoading && pickerResults.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.picker_loading"),
                    px + panelW / 2, listTop + 6, 0xFF8A96A5);
        } else if (!pickerError.isEmpty() && pickerResults.isEmpty()) {
            g.drawCenteredString(font, Component.literal(pickerError),
                    px + panelW / 2, listTop + 6, 0xFFFF6A6A);
        } else if (pickerResults.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.dm.picker_no_results"),
                    px + panelW / 2, listTop + 6, 0xFF8A96A5);
        } else {
            int rowH = 18;
            // The list holds (py + 190 - (py + 46)) / 18 = 8 rows; results past that are neither
            // drawn nor clickable, since the picker has no scrolling.
            int maxVisible = Math.max(1, (listBottom - listTop) / rowH);
            for (int i = 0; i < maxVisible && i < pickerResults.size(); i++) {
                GroupData.DmMemberCandidate c = pickerResults.get(i);
                int rowX = px + 10;
                int rowY = listTop + i * rowH;
                int rowW = panelW - 20;
                g.fill(rowX, rowY, rowX + rowW, rowY + rowH - 2, 0xFF141C26);
                String pickerName = sanitizeForRender(c.name());
                String name = c.anonymous()
                        ? Component.translatable("iv.dm.anon_prefix").getString() + " " + pickerName
                        : pickerName;
                int nameColor = c.anonymous() ? 0xFF8A96A5 : 0xFFECF1F8;
                g.drawString(font, font.plainSubstrByWidth(name, rowW - 10), rowX + 6, rowY + 4, nameColor, false);
                pickerRowHitboxes.add(new int[]{rowX, rowY, rowX + rowW, rowY + rowH - 2});
            }
        }

        // Cancel button at the bottom
        int cancelW = 80, cancelH = 18;
        int cancelX = px + panelW / 2 - cancelW / 2;
        int cancelY = py + panelH - 24;
        // Cancel is a painted rectangle, not a widget; mouseClicked recomputes the same rectangle
        // to detect it.
        drawRectButton(g, cancelX, cancelY, cancelW, cancelH,
                Component.translatable("iv.dm.picker_cancel").getString(), mouseX, mouseY);
    }

    private void renderBlockConfirm(GuiGraphics g) {
        g.fill(0, 0, width, height, 0xC0000000);
        int panelW = 280, panelH = 100;
        int px = width / 2 - panelW / 2;
        int py = height / 2 - panelH / 2;
        g.fill(px, py, px + panelW, py + panelH, 0xF0111820);
        g.drawCenteredString(font, Component.translatable("iv.dm.block_confirm_title"),
                px + panelW / 2, py + 8, 0xFFFFD700);
        // Display-sanitised partner label
        String nameShown = blockConfirmPartnerName.isEmpty()
                ? Component.translatable("iv.dm.anon_prefix").getString()
                : sanitizeForRender(blockConfirmPartnerName);
        g.drawCenteredString(font, Component.translatable("iv.dm.block_confirm_body", nameShown),
                px + panelW / 2, py + 28, 0xFFECF1F8);
        // Confirm + cancel are drawn as plain rects (no hover); clicks are handled in mouseClicked.
        int btnY = py + panelH - 28;
        // Passing 0,0 as the mouse position disables hover highlighting; these rectangles must
        // match those tested in mouseClicked.
        drawRectButton(g, px + 30, btnY, 80, 18,
                Component.translatable("iv.dm.block_confirm_yes").getString(), 0, 0);
        drawRectButton(g, px + panelW - 110, btnY, 80, 18,
                Component.translatable("iv.dm.block_confirm_no").getString(), 0, 0);
    }

    // ======= Input =======

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Block confirmation modal takes precedence
        if (blockConfirmOpen) {
            // Re-derives the modal geometry from renderBlockConfirm; changing one without the
            // other misplaces the click targets.
            int panelW = 280, panelH = 100;
            int px = width / 2 - panelW / 2;
            int py = height / 2 - panelH / 2;
            int btnY = py + panelH - 28;
            if (isIn(mouseX, mouseY, px + 30, btnY, 80, 18)) {
                doBlockConfirmed();
                return true;
            }
            if (isIn(mouseX, mouseY, px + panelW - 110, btnY, 80, 18)) {
                blockConfirmOpen = false;
                blockConfirmPartnerToken = "";
                blockConfirmPartnerName = "";
                return true;
            }
            return true; // swallow other clicks while modal is open
        }

        // Picker modal
        if (pickerOpen) {
            // The search box gets the click first so it can take focus and place the cursor.
            if (pickerSearchInput != null && pickerSearchInput.mouseClicked(mouseX, mouseY, button)) return true;
            for (int i = 0; i < pickerRowHitboxes.size(); i++) {
                int[] hb = pickerRowHitboxes.get(i);
                if (mouseX >= hb[0] && mouseX < hb[2] && mouseY >= hb[1] && mouseY < hb[3]) {
                    // Guards against results replaced by a search callback after the hitboxes were
                    // built in the last frame.
                    if (i < pickerResults.size()) {
                        GroupData.DmMemberCandidate c = pickerResults.get(i);
                        closePicker();
                        selectPartner(c.partnerToken());
                    }
                    return true;
                }
            }
            int panelW = 280, panelH = 220;
            int px = width / 2 - panelW / 2;
            int py = height / 2 - panelH / 2;
            int cancelW = 80, cancelH = 18;
            int cancelX = px + panelW / 2 - cancelW / 2;
            int cancelY = py + panelH - 24;
            if (isIn(mouseX, mouseY, cancelX, cancelY, cancelW, cancelH)) {
                closePicker();
                return true;
            }
            return true; // modal swallows clicks
        }

        // "+ New message" button
        int lx = leftPaneX();
        int lw = leftPaneWidth();
        int newBtnY = contentTop() + 4;
        if (isIn(mouseX, mouseY, lx + 4, newBtnY, lw - 8, 16)) {
            openPicker();
            return true;
        }

        // Block-button hitboxes for each conversation row (must be checked BEFORE row selection)
        for (int i = 0; i < convoBlockHitboxes.size(); i++) {
            int[] hb = convoBlockHitboxes.get(i);
            if (mouseX >= hb[0] && mouseX < hb[2] && mouseY >= hb[1] && mouseY < hb[3]) {
                // Hitboxes are per visible row; offset by the scroll position
                int idx = convoScroll + i;
                if (idx < conversations.size()) {
                    GroupData.Conversation c = conversations.get(idx);
                    openBlockConfirm(c.partnerToken(), c.partnerName());
                }
                return true;
            }
        }

        // Conversation row select
        for (int i = 0; i < convoRowHitboxes.size(); i++) {
            int[] hb = convoRowHitboxes.get(i);
            if (mouseX >= hb[0] && mouseX < hb[2] && mouseY >= hb[1] && mouseY < hb[3]) {
                int idx = convoScroll + i;
                if (idx < conversations.size()) {
                    selectPartner(conversations.get(idx).partnerToken());
                }
                return true;
            }
        }

        // Only clicks outside all painted targets reach the widgets (close, composer, send, header
        // block button).
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int lx = leftPaneX(), lw = leftPaneWidth();
        // Any vertical position over the left pane's x range scrolls the list by one row per
        // notch; scrolling up (positive scrollY) lowers convoScroll, and the upper clamp waits for
        // the next render.
        if (mouseX >= lx && mouseX < lx + lw) {
            convoScroll = Math.max(0, convoScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (pickerOpen) {
            // GLFW key 256 is Escape; handled here so it closes only the picker instead of
            // reaching Screen's close-on-Escape.
            if (keyCode == 256) { closePicker(); return true; } // ESC closes picker, not screen
            if (pickerSearchInput != null && pickerSearchInput.keyPressed(keyCode, scanCode, modifiers)) return true;
            return super.keyPressed(keyCode, scanCode, modifiers);
        }
        if (blockConfirmOpen) {
            // Escape only lowers the flag; the stored token and name are overwritten by the next
            // openBlockConfirm.
            if (keyCode == 256) { blockConfirmOpen = false; return true; }
            // Keys 257 and 335 are Enter and keypad Enter, which confirm the block; every other
            // key is swallowed while the modal is open.
            if (keyCode == 257 || keyCode == 335) { doBlockConfirmed(); return true; }
            return true;
        }
        // Enter inside composer sends
        if (messageInput != null && messageInput.isFocused() && (keyCode == 257 || keyCode == 335)) {
            doSend();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // While the picker is open every typed character goes to its search box and none reach the
        // composer.
        if (pickerOpen) {
            if (pickerSearchInput != null) pickerSearchInput.charTyped(codePoint, modifiers);
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    // ======= Helpers =======

    private static boolean isIn(double mx, double my, int x, int y, int w, int h) {
        // Half-open on the right and bottom edges, so adjacent rectangles never both claim a
        // border pixel.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void drawRectButton(GuiGraphics g, int x, int y, int w, int h, String label, int mouseX, int mouseY) {
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hover ? 0xFF2C445E : 0xFF1F2F44;
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + w, y + 1, 0xFF3A546E);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF0D1117);
        int tw = font.width(label);
        // Centres the label, with a 1 px downward nudge from the vertical centre.
        g.drawString(font, label, x + (w - tw) / 2, y + (h - font.lineHeight) / 2 + 1, 0xFFECF1F8, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one, both from the close button and from Escape
        // outside the modals.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
