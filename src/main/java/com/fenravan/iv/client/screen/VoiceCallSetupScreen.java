/*
 * Offers to install the voice-call binary or to skip it. buildLayout and render branch on the same
 * three modes in the same order: status text set, platform unsupported, or the two-card choice.
 * buildLayout adds the buttons and render draws the cards, recomputing the same geometry so each
 * button lands inside its card. startInstall switches to status mode, starts the asynchronous
 * install, and on completion hands back to the client thread to show the result.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.voice.call.WebRTCBinaryManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup screen for the voice-call binary.
 *
 * <p>Two-card layout (stacked on narrow screens):
 * <ul>
 *   <li><b>Install:</b> starts the download of the platform binary.</li>
 *   <li><b>Skip:</b> returns to the underlying screen.</li>
 * </ul>
 *
 * <p>After the user clicks Install, a status line replaces the cards. The
 * download runs asynchronously (see {@link WebRTCBinaryManager#installIfMissing()})
 * so we never block the render thread.
 */
@OnlyIn(Dist.CLIENT)
public class VoiceCallSetupScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(VoiceCallSetupScreen.class);

    /**
     * Screen that the Skip button, both Close buttons and onClose return to.
     */
    private final Screen parent;
    /**
     * When non-null, replaces the cards with this status text and a single
     * Close button — set during the download and after it finishes.
     */
    private String statusOverride = null;

    public VoiceCallSetupScreen(Screen parent) {
        super(Component.translatable("iv.call_setup.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        // init runs on open and on every resize, and buildLayout reads statusOverride, so a resize
        // during a download keeps the status view.
        buildLayout();
    }

    /**
     * Rebuilds all widgets for the current mode; the two-card geometry here must match render's,
     * or buttons drift off their cards.
     */
    private void buildLayout() {
        clearWidgets();
        if (statusOverride != null) {
            int statusBtnW = 100;
            int statusBtnH = 20;
            int statusBtnX = this.width / 2 - statusBtnW / 2;
            // Both single-button modes put a 100x20 Close button 30 px above the bottom edge.
            int statusBtnY = this.height - 30;
            addRenderableWidget(new VrrwButton(statusBtnX, statusBtnY, statusBtnW, statusBtnH,
                    Component.translatable("iv.call_setup.close"),
                    b -> Minecraft.getInstance().setScreen(parent),
                    0xFF6FE7FF));
            return;
        }

        // Skip install panel on unsupported platforms — only a Close button
        // back to the parent is shown.
        boolean supported = WebRTCBinaryManager.isPlatformSupported();
        // Support is re-checked on each layout, matching the same check in render.
        if (!supported) {
            int closeW = 100;
            int closeH = 20;
            int closeX = this.width / 2 - closeW / 2;
            int closeY = this.height - 30;
            addRenderableWidget(new VrrwButton(closeX, closeY, closeW, closeH,
                    Component.translatable("iv.call_setup.close"),
                    b -> Minecraft.getInstance().setScreen(parent),
                    0xFF6FE7FF));
            return;
        }

        // Two-column layout: install (left) + skip (right). Stack vertically
        // when the panel doesn't fit horizontally.
        boolean stacked = this.width < 500;
        // Stacks below 500 px width. Width 400: stacked, cards 360x140 with a 12 gap, total
        // 360x292, startX 20. Width 800: cards (800-60)/2 = 370 wide with a 20 gap, total 760,
        // startX 20.
        int colCardW = stacked ? Math.min(360, this.width - 40) : (this.width - 60) / 2;
        int colCardH = stacked ? 140 : 200;
        int colGap = stacked ? 12 : 20;
        int totalW = stacked ? colCardW : colCardW * 2 + colGap;
        int totalH = stacked ? colCardH * 2 + colGap : colCardH;
        int startX = (this.width - totalW) / 2;
        // At least 90 keeps the cards below the title at y 24 and the subtitle at y 42.
        int startY = Math.max(90, (this.height - totalH) / 2);

        // Install button (left)
        int btnH = 20;
        // The button is inset 12 px on each side and sits 12 px above the card bottom: a 200-px
        // card at y 90 puts it at 90 + 200 - 20 - 12 = 258.
        int btnW = colCardW - 24;
        int iL = startX;
        int iT = startY;
        int iBtnY = iT + colCardH - btnH - 12;
        addRenderableWidget(new VrrwButton(iL + 12, iBtnY, btnW, btnH,
                Component.translatable("iv.call_setup.install_btn"),
                b -> startInstall(), 0xFF6FE7FF));

        // Skip button (right)
        int sX = stacked ? startX : startX + colCardW + colGap;
        // When stacked, the skip card goes below the install card instead of to its right.
        int sY = stacked ? startY + colCardH + colGap : startY;
        int sBtnY = sY + colCardH - btnH - 12;
        addRenderableWidget(new VrrwButton(sX + 12, sBtnY, btnW, btnH,
                Component.translatable("iv.call_setup.skip_btn"),
                b -> Minecraft.getInstance().setScreen(parent),
                0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font,
                Component.translatable("iv.call_setup.title"),
                this.width / 2, 24, 0xFFE0E8F2);
        g.drawCenteredString(font,
                Component.translatable("iv.call_setup.subtitle"),
                this.width / 2, 42, 0xFF8BA0B5);

        // Status mode draws only the centred text; its Close button comes from buildLayout.
        if (statusOverride != null) {
            int sY = this.height / 2;
            g.drawCenteredString(font, Component.literal(statusOverride),
                    this.width / 2, sY, 0xFFE0E8F2);
            return;
        }

        // Unsupported-platform notice — render a single informational card.
        boolean unsupported = !WebRTCBinaryManager.isPlatformSupported();
        if (unsupported) {
            int cardW = Math.min(520, this.width - 40);
            int cardX = (this.width - cardW) / 2;
            int cardY = 70;
            int cardH = 120;
            g.fill(cardX, cardY, cardX + cardW, cardY + cardH, 0xFF14181E);
            g.fill(cardX, cardY, cardX + 3, cardY + cardH, 0xFFE74C3C);
            g.drawString(font, Component.translatable("iv.call_setup.unsupported_title"),
                    cardX + 12, cardY + 10, 0xFFE74C3C, false);
            // The body receives the OS name and architecture as arguments and wraps to the card
            // width minus 24 px of padding.
            java.util.List<net.minecraft.util.FormattedCharSequence> bodyLines = font.split(
                    Component.translatable("iv.call_setup.unsupported_body",
                            System.getProperty("os.name"), System.getProperty("os.arch")),
                    cardW - 24);
            // Body lines start under the title and advance lineHeight + 2 each.
            int y = cardY + 28;
            for (net.minecraft.util.FormattedCharSequence fc : bodyLines) {
                g.drawString(font, fc, cardX + 12, y, 0xFFAEB8D4, false);
                y += font.lineHeight + 2;
            }
            return;
        }

        // Must mirror buildLayout's geometry so the drawn cards sit behind their buttons.
        boolean stacked = this.width < 500;
        int colCardW = stacked ? Math.min(360, this.width - 40) : (this.width - 60) / 2;
        int colCardH = stacked ? 140 : 200;
        int colGap = stacked ? 12 : 20;
        int totalW = stacked ? colCardW : colCardW * 2 + colGap;
        int totalH = stacked ? colCardH * 2 + colGap : colCardH;
        int startX = (this.width - totalW) / 2;
        int startY = Math.max(90, (this.height - totalH) / 2);

        // Left card — Install (accent green)
        drawCard(g, startX, startY, colCardW, colCardH, 0xFF2ECC71, 0xFF0E221C,
                "\uD83D\uDCDE  " + Component.translatable("iv.call_setup.install_title").getString(),
                new String[]{
                        Component.translatable("iv.call_setup.install_body1").getString(),
                        Component.translatable("iv.call_setup.install_body2").getString(),
                        Component.translatable("iv.call_setup.install_body3").getString(),
                        Component.translatable("iv.call_setup.install_body4").getString(),
                });

        // Right card — Skip (accent muted)
        int sX = stacked ? startX : startX + colCardW + colGap;
        int sY = stacked ? startY + colCardH + colGap : startY;
        // The two trailing empty strings each add half a line of spacing in drawCard.
        drawCard(g, sX, sY, colCardW, colCardH, 0xFF7890A8, 0xFF14181E,
                "\u23ED  " + Component.translatable("iv.call_setup.skip_title").getString(),
                new String[]{
                        Component.translatable("iv.call_setup.skip_body1").getString(),
                        Component.translatable("iv.call_setup.skip_body2").getString(),
                        "", "",
                });
    }

    /**
     * Draws a panel card with an accent-colored title, an accent stripe on
     * the left edge and 1-px top/bottom edge lines. Empty body lines add
     * half a line of spacing.
     */
    private void drawCard(GuiGraphics g, int x, int y, int w, int h,
                          int accentColor, int bgColor, String headerText,
                          String[] body) {
        g.fill(x, y, x + w, y + h, bgColor);
        g.fill(x, y, x + 3, y + h, accentColor);
        g.fill(x, y, x + w, y + 1, 0xFF2A3548);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF0D1117);
        g.drawString(font, headerText, x + 12, y + 10, accentColor, false);
        // The body starts 30 px below the top, under the header drawn at +10.
        int bodyY = y + 30;
        int lineSpacing = font.lineHeight + 3;
        for (String line : body) {
            if (line == null || line.isEmpty()) {
                // With a 9-px line height the spacing is 12, so each empty entry adds 6 px.
                bodyY += lineSpacing / 2;
                continue;
            }
            // Wraps to the card width minus 12 px of padding on each side; each wrapped piece
            // advances a full line.
            java.util.List<net.minecraft.util.FormattedCharSequence> wrapped = font.split(
                    Component.literal(line), w - 24);
            for (net.minecraft.util.FormattedCharSequence fc : wrapped) {
                g.drawString(font, fc, x + 12, bodyY, 0xFFAEB8D4, false);
                bodyY += lineSpacing;
            }
        }
    }

    /**
     * Switches to status mode before starting the download, so the cards are replaced by the
     * status line and Close button at once.
     */
    private void startInstall() {
        statusOverride = Component.translatable("iv.call_setup.downloading").getString();
        clearWidgets();
        buildLayout();
        // handle turns an exception into false, so thenAccept always receives a Boolean; only the
        // exception message is logged.
        WebRTCBinaryManager.installIfMissing().handle((ok, err) -> {
            if (err != null) {
                LOGGER.warn("[VoiceCallSetup] install exception: {}", err.getMessage());
                return false;
            }
            // Boolean.TRUE.equals counts a null result as failure.
            return Boolean.TRUE.equals(ok);
        }).thenAccept(success -> {
            // Bounce back to the render thread to mutate the screen.
            Minecraft.getInstance().execute(() -> {
                // Runs on the client thread via execute. The result text replaces the downloading
                // text, and the rebuild keeps the single Close button.
                statusOverride = success
                        ? Component.translatable("iv.call_setup.install_success").getString()
                        : Component.translatable("iv.call_setup.install_failed").getString();
                clearWidgets();
                buildLayout();
                if (success) {
                    LOGGER.info("[VoiceCallSetup] install succeeded");
                } else {
                    LOGGER.warn("[VoiceCallSetup] install failed");
                }
            });
        });
    }

    @Override
    public void onClose() {
        // Escape returns to parent in every mode, including while a download is still running.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
