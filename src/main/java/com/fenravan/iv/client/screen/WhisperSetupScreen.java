/*
 * Shows a two-card choice: install a Whisper binary and its "base" model, or return to the parent
 * screen. buildLayout places the buttons and render draws the cards from the same width-derived
 * geometry, so the two copies of that math must stay in step. The statusOverride field switches
 * the screen between the choice view and a centered message with a single close button.
 * startLocalInstall chains the binary install and then the model install asynchronously, and hops
 * back to the client thread before changing that field and rebuilding widgets.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.tts.WhisperBinaryManager;
import com.fenravan.iv.tts.WhisperModelManager;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-only setup screen for the Whisper STT companion.
 * Offers a one-click local install of the Whisper binary and the base model,
 * or lets the user skip the install and return to the previous screen.
 */
@OnlyIn(Dist.CLIENT)
public class WhisperSetupScreen extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(WhisperSetupScreen.class);

    private final Screen parent;
    /**
     * Null means the choice view is shown; any text switches both layout and rendering to the
     * status view.
     */
    private String statusOverride;

    public WhisperSetupScreen(Screen parent) {
        super(Component.translatable("iv.whisper_setup.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Opaque full-screen fill in place of the default backdrop, so nothing from the parent
        // screen shows through.
        g.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        // init runs on open and on resize, and Screen.rebuildWidgets calls it again, so every
        // status change re-runs this layout.
        buildLayout();
    }

    private void buildLayout() {
        this.clearWidgets();
        // Status view: the choice buttons are dropped and only a close button back to the parent
        // remains.
        if (this.statusOverride != null) {
            this.addRenderableWidget(new com.fenravan.iv.client.ui.VrrwButton(this.width / 2 - 50, this.height - 30, 100, 20,
                    Component.translatable("iv.whisper_setup.close"), b -> Minecraft.getInstance().setScreen(parent), 0xFF6FE7FF));
            return;
        }
        // Example: width 800 is side by side, with cardW (800-60)/2 = 370, totalW 760 and startX
        // 20; width 400 stacks two 360x120 cards, totalH 252.
        boolean stacked = this.width < 500;
        int cardW = stacked ? Math.min(360, this.width - 40) : (this.width - 60) / 2;
        int cardH = stacked ? 120 : 180;
        int gap = stacked ? 12 : 20;
        int totalW = stacked ? cardW : cardW * 2 + gap;
        int totalH = stacked ? cardH * 2 + gap : cardH;
        int startX = (this.width - totalW) / 2;
        // A floor of 80 keeps the cards below the title at y 24 and the subtitle at y 42 on short
        // windows.
        int startY = Math.max(80, (this.height - totalH) / 2);
        int btnH = 20;
        int btnW = cardW - 24;
        int c1X = startX;
        int c1Y = startY;
        // Each button sits 12px above its card's bottom edge and is inset 12px on both sides
        // through btnW = cardW - 24.
        int c1BtnY = c1Y + cardH - btnH - 12;
        this.addRenderableWidget(new com.fenravan.iv.client.ui.VrrwButton(c1X + 12, c1BtnY, btnW, btnH,
                Component.translatable("iv.whisper_setup.install_btn"), b -> startLocalInstall(), 0xFF6FE7FF));
        int c2X = stacked ? startX : startX + cardW + gap;
        int c2Y = stacked ? startY + cardH + gap : startY;
        int c2BtnY = c2Y + cardH - btnH - 12;
        this.addRenderableWidget(new com.fenravan.iv.client.ui.VrrwButton(c2X + 12, c2BtnY, btnW, btnH,
                Component.translatable("iv.whisper_setup.skip_btn"), b -> skip(), 0xFF6FE7FF));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(this.font, Component.translatable("iv.whisper_setup.title"),
                this.width / 2, 24, 0xFFE0E8F2);
        g.drawCenteredString(this.font, Component.translatable("iv.whisper_setup.subtitle"),
                this.width / 2, 42, 0xFF8BA0B5);
        if (this.statusOverride != null) {
            g.drawCenteredString(this.font, Component.literal(this.statusOverride),
                    this.width / 2, this.height / 2, 0xFFE0E8F2);
            return;
        }

        // Must match buildLayout exactly, or the buttons will not sit inside the cards drawn here.
        boolean stacked = this.width < 500;
        int cardW = stacked ? Math.min(360, this.width - 40) : (this.width - 60) / 2;
        int cardH = stacked ? 120 : 180;
        int gap = stacked ? 12 : 20;
        int totalW = stacked ? cardW : cardW * 2 + gap;
        int totalH = stacked ? cardH * 2 + gap : cardH;
        int startX = (this.width - totalW) / 2;
        int startY = Math.max(80, (this.height - totalH) / 2);

        drawCard(g, startX, startY, cardW, cardH, 0xFF2ECC71, 0xFF0E221C,
                "\uD83D\uDDA5  " + Component.translatable("iv.whisper_setup.install_title").getString(),
                new String[] {
                        Component.translatable("iv.whisper_setup.install_body1").getString(),
                        Component.translatable("iv.whisper_setup.install_body2").getString(),
                        Component.translatable("iv.whisper_setup.install_body3").getString()
                });
        int c2X = stacked ? startX : startX + cardW + gap;
        int c2Y = stacked ? startY + cardH + gap : startY;
        // The empty third body line becomes a half-line spacer in drawCard.
        drawCard(g, c2X, c2Y, cardW, cardH, 0xFF7890A8, 0xFF14181E,
                "\u23ED  " + Component.translatable("iv.whisper_setup.skip_title").getString(),
                new String[] {
                        Component.translatable("iv.whisper_setup.skip_body1").getString(),
                        Component.translatable("iv.whisper_setup.skip_body2").getString(),
                        ""
                });
    }

    /**
     * Draws the card fill, a 3px accent stripe on the left, a 1px top highlight and a 1px bottom
     * shadow, then the title in the accent colour and the body lines beneath it.
     */
    private void drawCard(GuiGraphics g, int x, int y, int w, int h, int accent, int bg, String title, String[] body) {
        g.fill(x, y, x + w, y + h, bg);
        g.fill(x, y, x + 3, y + h, accent);
        g.fill(x, y, x + w, y + 1, 0xFF2A3548);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF0D1117);
        g.drawString(this.font, title, x + 12, y + 10, accent, false);
        int by = y + 30;
        int lineH = this.font.lineHeight + 3;
        for (String line : body) {
            // Null or empty lines add half a line of vertical space instead of text.
            if (line == null || line.isEmpty()) {
                by += lineH / 2;
                continue;
            }
            // Wrap width w - 24 leaves a 12px margin on each side, matching the x + 12 text
            // offset.
            List<FormattedCharSequence> wrapped = this.font.split(Component.literal(line), w - 24);
            for (FormattedCharSequence seg : wrapped) {
                g.drawString(this.font, seg, x + 12, by, 0xFFAEB8D4, false);
                by += lineH;
            }
        }
    }

    private void startLocalInstall() {
        // The status is set before any async work, so the rebuild removes the install button and a
        // second click cannot start another install.
        this.statusOverride = Component.translatable("iv.whisper_setup.installing").getString();
        this.rebuildWidgets();
        // The model install runs only if the binary step reports success; a false result
        // short-circuits with completedFuture(false).
        WhisperBinaryManager.installIfMissing().thenCompose(binOk -> {
            if (!binOk) {
                LOGGER.warn("[WhisperSetup] binary install returned false; expected manual path is {}", WhisperBinaryManager.getBinaryPath());
                // The futures may complete on another thread, so state changes and widget rebuilds
                // are queued onto the client thread.
                Minecraft.getInstance().execute(() -> {
                    this.statusOverride = Component.translatable("iv.whisper_setup.install_failed_binary").getString();
                    this.rebuildWidgets();
                });
                return java.util.concurrent.CompletableFuture.completedFuture(false);
            }
            Minecraft.getInstance().execute(() -> {
                this.statusOverride = Component.translatable("iv.whisper_setup.installing_model").getString();
                this.rebuildWidgets();
            });
            return WhisperModelManager.installIfMissing("base");
        }).thenAccept(modelOk -> Minecraft.getInstance().execute(() -> {
            if (modelOk) {
                this.statusOverride = Component.translatable("iv.whisper_setup.install_success").getString();
            } else if (this.statusOverride == null || !this.statusOverride.contains("failed")) {
                LOGGER.warn("[WhisperSetup] model install returned false; expected manual path is {}", WhisperModelManager.getDefaultModelPath());
                this.statusOverride = Component.translatable("iv.whisper_setup.install_failed_model").getString();
            }
            this.rebuildWidgets();
        })).exceptionally(ex -> {
            LOGGER.warn("[WhisperSetup] install chain failed: {}", ex.getMessage());
            Minecraft.getInstance().execute(() -> {
                this.statusOverride = Component.translatable("iv.whisper_setup.install_failed_generic").getString();
                this.rebuildWidgets();
            });
            return null;
        });
    }

    private void skip() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public void onClose() {
        // Escape and the skip card both lead back to the parent screen; nothing is cancelled, so
        // an install in progress keeps running.
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while this screen is open.
        return false;
    }
}
