/*
 * Shows a chat panel where the player types questions, sends them with recent history to
 * VRRWBotService in the background, and shows each answer as a bubble with up to four source
 * links. init works out the panel geometry and places the input and buttons either on one row or
 * stacked, depending on width. render draws the frame, then renderMessages draws the scrolled,
 * clipped message list from a cached wrap layout. Every change to the shared messages list goes
 * through appendMessage or clearConversation, which invalidate that cache so the next frame
 * rebuilds it. The waiting flag blocks sending and clearing until finishRequest runs on the client
 * thread.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.tts.ClientTTSHandler;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.vrrwbot.VRRWBotModels;
import com.fenravan.iv.client.vrrwbot.VRRWBotService;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRRWBotScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWBotScreen.class);
    /**
     * Passed as the entity id of the speech request built in speakSuccessfulAnswer.
     */
    private static final int TTS_ENTITY_ID = -2;
    /**
     * Longest answer text, in characters, handed to speech; boundedSpeech cuts anything longer.
     */
    private static final int MAX_SPOKEN_ANSWER_CHARS = 1200;
    /**
     * appendMessage drops the oldest entries once the list grows past this, so it never holds more
     * than this many messages.
     */
    private static final int MAX_MESSAGES = 80;

    private static final int PANEL_BG = 0xF0111824;
    private static final int PANEL_EDGE = 0xFF31506E;
    private static final int HEADER_BG = 0xFF162536;
    private static final int ACCENT = 0xFF42B8F5;
    private static final int USER_BG = 0xFF244A67;
    private static final int BOT_BG = 0xFF1D2D3C;
    private static final int TEXT = 0xFFEAF3FA;
    private static final int MUTED = 0xFF91A8BB;
    private static final int LINK = 0xFF72CFFF;
    private static final int LINK_HOVER = 0xFFFFFFFF;

    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Stripped, never null; placed in the input only while the conversation has no messages yet.
     */
    private final String prefill;
    private final List<ChatMessage> messages = new ArrayList<>();
    /**
     * Cleared and refilled in every renderMessages call from the drawn source labels, then read by
     * render for tooltips and by mouseClicked to open links.
     */
    private final List<LinkRegion> linkRegions = new ArrayList<>();
    /**
     * One layout per message, in the same order, built by ensureMessageLayouts; a width of -1
     * marks the cache as stale.
     */
    private final List<LayoutMessage> layoutCache = new ArrayList<>();
    private int layoutCacheWidth = -1;
    /**
     * Total content height, including the 8-pixel top padding, which is why it resets to 8 and not
     * 0.
     */
    private int cachedLayoutHeight = 8;

    private EditBox input;
    private Button sendButton;
    private Button clearButton;
    /**
     * Set from sendQuestion until finishRequest, blocking a second request and clearing.
     */
    private boolean waiting;
    private int scrollOffset;
    private int maxScroll;
    /**
     * When set, the next renderMessages pins the scroll to the newest content and then clears the
     * flag.
     */
    private boolean scrollToBottom = true;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int viewportTop;
    private int viewportBottom;
    private boolean stackedControls;

    public VRRWBotScreen(Screen parent) {
        this(parent, "");
    }

    public VRRWBotScreen(Screen parent, String prefill) {
        super(Component.translatable("screen.intelligentvillagers.vrrw_bot.title"));
        this.parent = parent;
        // Normalizing null to empty lets the later isBlank check run without a null test.
        this.prefill = prefill == null ? "" : prefill.strip();
    }

    @Override
    protected void init() {
        // Messages live in fields, so calling init again keeps the conversation and only
        // recomputes geometry and widgets.
        super.init();

        int margin = 6;
        // Panel is at most 980 by 680, keeps a 6-pixel margin per side, and never drops below 1.
        // Example: a 640-wide screen gives panelW = min(980, 628) = 628 and panelX = 6.
        panelW = Math.max(1, Math.min(980, width - margin * 2));
        panelH = Math.max(1, Math.min(680, height - margin * 2));
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        // Viewport starts below the 36-pixel header and its accent line.
        viewportTop = panelY + 42;

        int inputX = panelX + 12;
        int innerW = Math.max(40, panelW - 24);
        int gap = 6;
        // Under 250 pixels of inner width, the input takes a full row and the two buttons share
        // the row beneath it.
        stackedControls = innerW < 250;
        int inputY;
        int clearW;
        int sendW;
        int inputW;
        int clearX;
        int clearY;
        int sendX;
        int sendY;
        if (!stackedControls) {
            inputY = panelY + panelH - 49;
            clearW = panelW < 450 ? 52 : 64;
            sendW = panelW < 450 ? 58 : 78;
            // Input gets what remains after both buttons and two gaps, never less than 70.
            // Example: panelW 628 gives innerW 604, clearW 64, sendW 78 and inputW 604 - 64 - 78 -
            // 12 = 450.
            inputW = Math.max(70, innerW - clearW - sendW - gap * 2);
            clearX = inputX + inputW + gap;
            clearY = inputY;
            sendX = clearX + clearW + gap;
            sendY = inputY;
            viewportBottom = panelY + panelH - 66;
        } else {
            inputY = panelY + panelH - 73;
            inputW = innerW;
            // Buttons split the row about evenly: innerW 200 gives clearW 97 and sendW 200 - 97 -
            // 6 = 97.
            clearW = Math.max(36, (innerW - gap) / 2);
            sendW = Math.max(36, innerW - clearW - gap);
            clearX = inputX;
            clearY = panelY + panelH - 49;
            sendX = clearX + clearW + gap;
            sendY = clearY;
            viewportBottom = panelY + panelH - 90;
        }
        // On very short screens the raw bottom can sit above the top; this keeps at least 16
        // pixels of viewport.
        viewportBottom = Math.max(viewportTop + 16, viewportBottom);
        // The panel width may have changed, so cached wrap widths no longer apply.
        invalidateMessageLayout();

        input = new EditBox(font, inputX, inputY, inputW, 20,
                Component.translatable("screen.intelligentvillagers.vrrw_bot.input"));
        input.setMaxLength(500);
        input.setHint(Component.translatable("screen.intelligentvillagers.vrrw_bot.input_hint"));
        // Because the greeting is appended further down on the first init, later inits find
        // messages present and skip the prefill.
        if (!prefill.isBlank() && messages.isEmpty()) {
            input.setValue(prefill);
        }
        addRenderableWidget(input);

        clearButton = addRenderableWidget(new VrrwButton(clearX, clearY, clearW, 20,
                Component.translatable("screen.intelligentvillagers.vrrw_bot.clear"),
                button -> clearConversation(), 0xFF6FE7FF));
        sendButton = addRenderableWidget(new VrrwButton(sendX, sendY, sendW, 20,
                Component.translatable("screen.intelligentvillagers.vrrw_bot.send"),
                button -> sendQuestion(), 0xFF6FE7FF));
        // Close button sits near the header's right edge; Math.max stops it from starting left of
        // the panel.
        addRenderableWidget(Button.builder(Component.literal("\u00d7"), button -> onClose())
                .pos(Math.max(panelX, panelX + panelW - 28), panelY + 9)
                .size(18, 18)
                .build());

        // Greeting is added only on the first init; clearConversation adds it again after a reset.
        if (messages.isEmpty()) {
            appendMessage(ChatMessage.bot(
                    Component.translatable("screen.intelligentvillagers.vrrw_bot.greeting").getString(),
                    "VRRW Bot v7",
                    List.of()));
        }
        // Keeps the buttons disabled if init runs again while a request is still in flight.
        sendButton.active = !waiting;
        clearButton.active = !waiting;
        input.setFocused(true);
        LOGGER.info("[VRRW Bot v7] Screen initialized ({}x{}, stackedControls={})", width, height, stackedControls);
    }

    private void sendQuestion() {
        // input is null until init has run.
        if (waiting || input == null) {
            return;
        }
        String question = input.getValue().strip();
        if (question.isBlank()) {
            return;
        }
        // Clearing the input and setting waiting before the request starts makes a second Enter
        // press return early at the waiting check.
        input.setValue("");
        appendMessage(ChatMessage.user(question));
        waiting = true;
        sendButton.active = false;
        clearButton.active = false;
        scrollToBottom = true;

        // Recent turns before the question just added
        List<VRRWBotModels.ChatTurn> history = new ArrayList<>();
        // Takes up to eight messages before the question just appended: with 12 messages, i runs
        // from 3 to 10 and skips index 11, the question itself, which is passed separately. Blank
        // texts are left out.
        for (int i = Math.max(0, messages.size() - 9); i < messages.size() - 1; i++) {
            ChatMessage message = messages.get(i);
            if (!message.text.isBlank()) {
                history.add(new VRRWBotModels.ChatTurn(message.user ? "user" : "assistant", message.text));
            }
        }
        VRRWBotService.ask(question, VRRWBotService.currentLanguage(), history)
                .whenComplete((answer, error) -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    if (minecraft == null) {
                        return;
                    }
                    minecraft.execute(() -> finishRequest(answer, error));
                });
    }

    /**
     * Runs after the request ends, whether it succeeded, failed or returned blank text.
     */
    private void finishRequest(VRRWBotModels.Answer answer, Throwable error) {
        waiting = false;
        // The buttons are null only if init never ran.
        if (sendButton != null) {
            sendButton.active = true;
        }
        if (clearButton != null) {
            clearButton.active = true;
        }

        // Success needs no error, a non-null answer and non-blank text; a blank answer without an
        // error also takes the error branch.
        if (error == null && answer != null && !answer.text().isBlank()) {
            appendMessage(ChatMessage.bot(
                    answer.text(),
                    answer.provider() + " · " + answer.retrievalStatus(),
                    answer.sources()));
            speakSuccessfulAnswer(answer.text());
        } else {
            // Detail comes from the innermost cause and is empty when error is null, as with a
            // blank answer.
            String detail = rootMessage(error);
            String visible = Component.translatable("screen.intelligentvillagers.vrrw_bot.error").getString();
            if (!detail.isBlank()) {
                visible += "\n\n" + detail;
            }
            // Uses a fixed meta label and no sources.
            appendMessage(ChatMessage.bot(visible, "Fehlerdiagnose", List.of()));
            LOGGER.error("[VRRW Bot v7] Request ended without answer", error);
        }
        scrollToBottom = true;
    }

    /**
     * Speaks only while this screen is still open, a player exists, and both TTS config switches
     * are on.
     */
    private void speakSuccessfulAnswer(String answerText) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null || minecraft.screen != this || minecraft.player == null) {
            return;
        }
        if (!VoiceChatConfig.TTS_SYSTEM_ENABLED.get() || !VoiceChatConfig.TTS_AUTO_PLAY.get()) {
            return;
        }
        String speech = boundedSpeech(answerText, MAX_SPOKEN_ANSWER_CHARS);
        if (speech.isBlank()) {
            return;
        }
        // Request is built locally at the player's block position and passed straight to
        // ClientTTSHandler, with an empty fourth field and a fixed speaker name.
        ClientTTSHandler.handleTextToSpeak(new NPCTextToSpeakS2C(
                TTS_ENTITY_ID,
                minecraft.player.blockPosition(),
                speech,
                "",
                "VRRW Bot"));
    }

    /**
     * Cuts at the last space at or before maxChars unless that space falls in the first half, then
     * cuts hard at maxChars. With maxChars 1200: a last space at 1150 keeps 1150 characters; a
     * space at 400, or none (-1), keeps 1200.
     */
    private static String boundedSpeech(String text, int maxChars) {
        if (text == null) {
            return "";
        }
        String clean = text.strip();
        if (clean.length() <= maxChars) {
            return clean;
        }
        int boundary = clean.lastIndexOf(' ', maxChars);
        if (boundary < maxChars / 2) {
            boundary = maxChars;
        }
        return clean.substring(0, boundary).stripTrailing();
    }

    private void clearConversation() {
        // Ignored while waiting, so a late answer never lands in a freshly reset conversation.
        if (waiting) {
            return;
        }
        // Removal can leave the count matching the cache, so the layout is invalidated explicitly.
        messages.clear();
        invalidateMessageLayout();
        appendMessage(ChatMessage.bot(
                Component.translatable("screen.intelligentvillagers.vrrw_bot.greeting").getString(),
                "VRRW Bot v7",
                List.of()));
        scrollOffset = 0;
        maxScroll = 0;
        scrollToBottom = true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order matters: dimmed background, panel, header, messages, footer, widgets, and the
        // link tooltip last so it sits on top.
        renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fillGradient(0, 0, width, height, 0x66080D14, 0x88152432);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, PANEL_BG);
        graphics.renderOutline(panelX, panelY, panelW, panelH, PANEL_EDGE);
        graphics.fill(panelX, panelY, panelX + panelW, panelY + 36, HEADER_BG);
        graphics.fill(panelX, panelY + 35, panelX + panelW, panelY + 37, ACCENT);

        // Leaves 130 pixels of the header for the status text and the close button.
        String titleText = trimToWidth(title.getString(), Math.max(20, panelW - 130));
        graphics.drawString(font, titleText, panelX + 14, panelY + 12, 0xFFFFFFFF, true);
        String status = waiting
                ? Component.translatable("screen.intelligentvillagers.vrrw_bot.thinking").getString()
                : Component.translatable("screen.intelligentvillagers.vrrw_bot.ready").getString();
        status = trimToWidth(status, Math.max(18, panelW / 3));
        int statusW = font.width(status);
        // Status is right-aligned 38 pixels from the panel edge to clear the close button, but
        // never starts left of the title.
        graphics.drawString(font, status,
                Math.max(panelX + 14, panelX + panelW - statusW - 38),
                panelY + 13,
                waiting ? 0xFFFFCF66 : 0xFF7DFFB4,
                false);

        graphics.fill(panelX + 8, viewportTop - 2, panelX + panelW - 8, viewportBottom + 2, 0x88101822);
        renderMessages(graphics, mouseX, mouseY);

        graphics.fill(panelX + 8, panelY + panelH - 27, panelX + panelW - 8, panelY + panelH - 25, 0xFF243A4C);

        String networkNotice = trimToWidth(
                Component.translatable("screen.intelligentvillagers.vrrw_bot.network_notice").getString(),
                Math.max(20, panelW - 24));
        graphics.drawString(font, networkNotice, panelX + 12, panelY + panelH - 17, MUTED, false);
        // Widgets are drawn here, after the panel, so they appear on top of it.
        for (Renderable widget : renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
        // linkRegions was refilled by renderMessages this frame; the first region under the mouse
        // gets the tooltip.
        for (LinkRegion region : linkRegions) {
            if (region.contains(mouseX, mouseY)) {
                graphics.renderTooltip(font, Component.literal(region.url), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Uses the cached layout, clamps the scroll, draws only bubbles that reach the viewport inside
     * a scissor, records link regions, then draws the scrollbar.
     */
    private void renderMessages(GuiGraphics graphics, int mouseX, int mouseY) {
        linkRegions.clear();
        int viewportH = Math.max(16, viewportBottom - viewportTop);
        // Bubbles are between 80 and 650 pixels wide, limited by the panel.
        int bubbleMaxW = Math.max(80, Math.min(650, panelW - 36));
        ensureMessageLayouts(bubbleMaxW);
        List<LayoutMessage> layouts = layoutCache;
        int totalH = cachedLayoutHeight;
        // Reserves 28 pixels for the thinking line drawn after the last bubble.
        if (waiting) {
            totalH += 28;
        }
        // Example: totalH 500 and viewportH 300 give maxScroll 200; content shorter than the
        // viewport gives 0.
        maxScroll = Math.max(0, totalH - viewportH);
        if (scrollToBottom) {
            scrollOffset = maxScroll;
            scrollToBottom = false;
        }
        // Clamping each frame fixes the offset after the content shrinks, such as after clearing.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset));

        // Scissor bounds are clamped to the screen so clipping stays within it.
        graphics.enableScissor(Math.max(0, panelX + 8), Math.max(0, viewportTop), Math.min(width, panelX + panelW - 8), Math.min(height, viewportBottom));
        int y = viewportTop + 8 - scrollOffset;
        for (LayoutMessage layout : layouts) {
            ChatMessage message = layout.message;
            int bubbleW = layout.bubbleWidth;
            // Bubbles fully outside the viewport are not drawn but still advance y, so later
            // bubbles keep their positions.
            if (y + layout.height < viewportTop || y > viewportBottom) {
                y += layout.height + 8;
                continue;
            }
            // User bubbles are right-aligned and bot bubbles left-aligned, 18 pixels from the
            // panel edge.
            int x = message.user ? panelX + panelW - 18 - bubbleW : panelX + 18;
            int bg = message.user ? USER_BG : BOT_BG;
            graphics.fill(x, y, x + bubbleW, y + layout.height, bg);
            graphics.renderOutline(x, y, bubbleW, layout.height, message.user ? 0xFF3A789F : 0xFF30485D);
            String role = message.user
                    ? Component.translatable("screen.intelligentvillagers.vrrw_bot.you").getString()
                    : "VRRW Bot";
            graphics.drawString(font, role, x + 8, y + 6, message.user ? 0xFFA8E3FF : 0xFFFFD477, true);
            // Text starts 18 pixels into the bubble, below the role label, at 11 pixels per line;
            // this matches the 17 + 11 per line height in ensureMessageLayouts.
            int lineY = y + 18;
            for (FormattedCharSequence line : layout.lines) {
                graphics.drawString(font, line, x + 8, lineY, TEXT, false);
                lineY += 11;
            }
            if (!message.meta.isBlank()) {
                graphics.drawString(font, trimToWidth(message.meta, bubbleW - 16), x + 8, lineY + 1, MUTED, false);
                lineY += 12;
            }
            if (!message.user && !message.sources.isEmpty()) {
                lineY += 3;
                // Same four-source cap as ensureMessageLayouts and widest, so drawn rows match the
                // computed height.
                int count = Math.min(4, message.sources.size());
                for (int i = 0; i < count; i++) {
                    VRRWBotModels.Source source = message.sources.get(i);
                    String label = "[" + (i + 1) + "] " + source.source() + " · " + source.title();
                    label = trimToWidth(label, bubbleW - 16);
                    boolean hover = mouseX >= x + 8 && mouseX < x + bubbleW - 8 && mouseY >= lineY && mouseY < lineY + 10;
                    graphics.drawString(font, label, x + 8, lineY, hover ? LINK_HOVER : LINK, false);
                    // Sources with a blank URL are drawn but not clickable.
                    if (!source.url().isBlank()) {
                        linkRegions.add(new LinkRegion(x + 8, lineY, Math.min(font.width(label), bubbleW - 16), 10, source.url()));
                    }
                    lineY += 12;
                }
            }
            y += layout.height + 8;
        }
        if (waiting) {
            String detail = trimToWidth(Component.translatable("screen.intelligentvillagers.vrrw_bot.thinking_detail").getString(),
                    Math.max(40, panelW - 48));
            graphics.drawString(font, detail, panelX + 24, y + 6, 0xFFFFCF66, false);
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            int trackX = panelX + panelW - 12;
            // Thumb is sized to the visible share, at least 18: viewportH 300 and totalH 600 give
            // 150. thumbY then scales with the offset: 150 of maxScroll 300 puts it 75 pixels
            // down.
            int thumbH = Math.max(18, viewportH * viewportH / Math.max(viewportH, totalH));
            int thumbY = viewportTop + (viewportH - thumbH) * scrollOffset / maxScroll;
            graphics.fill(trackX, viewportTop, trackX + 3, viewportBottom, 0x442B4054);
            graphics.fill(trackX, thumbY, trackX + 3, thumbY + thumbH, ACCENT);
        }
    }

    /**
     * Every append invalidates the layout, even when the size stays at the cap.
     */
    private void appendMessage(ChatMessage message) {
        messages.add(message);
        while (messages.size() > MAX_MESSAGES) {
            messages.remove(0);
        }
        invalidateMessageLayout();
    }

    private void invalidateMessageLayout() {
        layoutCacheWidth = -1;
        layoutCache.clear();
        cachedLayoutHeight = 8;
    }

    /**
     * Reuses the cache only for the same width and message count. At the cap an append plus a
     * removal keeps the count, so callers must also invalidate.
     */
    private void ensureMessageLayouts(int bubbleMaxW) {
        if (layoutCacheWidth == bubbleMaxW && layoutCache.size() == messages.size()) {
            return;
        }
        layoutCache.clear();
        cachedLayoutHeight = 8;
        int textWidth = Math.max(60, bubbleMaxW - 18);
        for (ChatMessage message : messages) {
            List<FormattedCharSequence> wrapped = font.split(Component.literal(message.text), textWidth);
            int sourceCount = message.user ? 0 : Math.min(4, message.sources.size());
            int metaH = message.meta.isBlank() ? 0 : 12;
            // Example: 3 lines, a meta line and 2 sources give 17 + 33 + 12 + 24 + 5 = 91 pixels.
            int bubbleH = 17 + wrapped.size() * 11 + metaH + sourceCount * 12 + (sourceCount > 0 ? 5 : 0);
            // Widest content plus 20 pixels of padding, kept between 80 and bubbleMaxW.
            int bubbleW = Math.min(bubbleMaxW, Math.max(80, widest(wrapped, message.meta, message.sources) + 20));
            layoutCache.add(new LayoutMessage(message, List.copyOf(wrapped), bubbleH, bubbleW));
            cachedLayoutHeight += bubbleH + 8;
        }
        layoutCacheWidth = bubbleMaxW;
    }

    /**
     * Measures the meta line, the wrapped lines and the first four source labels, built exactly as
     * renderMessages draws them.
     */
    private int widest(List<FormattedCharSequence> lines, String meta, List<VRRWBotModels.Source> sources) {
        int width = font.width(meta);
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int count = Math.min(4, sources.size());
        for (int i = 0; i < count; i++) {
            VRRWBotModels.Source source = sources.get(i);
            width = Math.max(width, font.width("[" + (i + 1) + "] " + source.source() + " · " + source.title()));
        }
        return width;
    }

    /**
     * Returns the value if it fits. Otherwise it drops characters from the end until the text plus
     * the ellipsis fits, always keeping at least one character even if that still overflows. A
     * width of 4 or less yields empty.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (value == null) {
            return "";
        }
        if (maxWidth <= 4) {
            return "";
        }
        if (font.width(value) <= maxWidth) {
            return value;
        }
        String suffix = "…";
        int end = value.length();
        while (end > 1 && font.width(value.substring(0, end) + suffix) > maxWidth) {
            end--;
        }
        return value.substring(0, Math.max(1, end)) + suffix;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so buttons win over links beneath them.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        if (button == 0) {
            for (LinkRegion region : linkRegions) {
                // Only the first mouse button opens links, and only URLs that pass safeWebUrl.
                if (region.contains(mouseX, mouseY) && safeWebUrl(region.url)) {
                    Util.getPlatform().openUri(URI.create(region.url));
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= panelX + 8 && mouseX <= panelX + panelW - 8 && mouseY >= viewportTop && mouseY <= viewportBottom) {
            // Each scroll step moves 24 pixels, and positive scrollY moves up. A manual scroll
            // cancels any pending jump to the bottom.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + (int) (-scrollY * 24)));
            scrollToBottom = false;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Either of the two key codes sends the question, but only while the input has focus.
        if (input != null && input.isFocused() && (keyCode == 257 || keyCode == 335)) {
            sendQuestion();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    /**
     * Accepts only https URLs whose lowercased host equals or ends in a subdomain of a fixed list
     * of hosts. Malformed input makes URI.create throw, and the catch turns that into false, as it
     * does for any other exception.
     */
    private static boolean safeWebUrl(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
                return false;
            }
            String normalizedHost = host.toLowerCase(Locale.ROOT);
            return normalizedHost.equals("botportal.example")
                    || normalizedHost.endsWith(".botportal.example")
                    || normalizedHost.equals("modrinth.com")
                    || normalizedHost.endsWith(".modrinth.com")
                    || normalizedHost.equals("curseforge.com")
                    || normalizedHost.endsWith(".curseforge.com")
                    || normalizedHost.equals("reddit.com")
                    || normalizedHost.endsWith(".reddit.com");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Walks to the innermost cause, stopping on a self-cause. It falls back to the class's simple
     * name when the message is blank, flattens line breaks, and caps the result at 180 characters
     * plus an ellipsis.
     */
    private static String rootMessage(Throwable error) {
        if (error == null) {
            return "";
        }
        Throwable cursor = error;
        while (cursor.getCause() != null && cursor.getCause() != cursor) {
            cursor = cursor.getCause();
        }
        String message = cursor.getMessage();
        if (message == null || message.isBlank()) {
            message = cursor.getClass().getSimpleName();
        }
        message = message.replace('\n', ' ').replace('\r', ' ').strip();
        return message.length() <= 180 ? message : message.substring(0, 180) + "…";
    }

    /**
     * Holds one chat entry: nulls become empty values, and sources are copied with List.copyOf.
     */
    private static final class ChatMessage {
        final boolean user;
        final String text;
        final String meta;
        final List<VRRWBotModels.Source> sources;

        private ChatMessage(boolean user, String text, String meta, List<VRRWBotModels.Source> sources) {
            this.user = user;
            this.text = text == null ? "" : text;
            this.meta = meta == null ? "" : meta;
            this.sources = sources == null ? List.of() : List.copyOf(sources);
        }

        static ChatMessage user(String text) {
            return new ChatMessage(true, text, "", List.of());
        }

        static ChatMessage bot(String text, String meta, List<VRRWBotModels.Source> sources) {
            return new ChatMessage(false, text, meta, sources);
        }
    }

    /**
     * Wrapped lines and pixel size of one message at the cached width.
     */
    private record LayoutMessage(ChatMessage message, List<FormattedCharSequence> lines,
                                 int height, int bubbleWidth) {
    }

    /**
     * Clickable label area; contains treats the right and bottom edges as outside.
     */
    private record LinkRegion(int x, int y, int width, int height, String url) {
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
}
