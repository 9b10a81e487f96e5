/*
 * Explains the local AI setup and offers three actions along the bottom (install in place, open
 * the download page in the browser, or do it later), plus a toggle above them for the cloud text
 * fallback. The install path and a successful browser open both mark the setup as seen in
 * OllamaSetupConfig and move on to OllamaModelDownloadScreen, passing along previousScreen and
 * showFromFirstLaunch. The later button also marks it seen; when opened from first launch it goes
 * on to PiperSetupScreen if that setup is still unseen, and otherwise it returns to
 * previousScreen. Escape, through onClose, goes straight back without writing the config.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.ui.VrrwCosmos;
import com.fenravan.iv.client.ui.VrrwUiKit;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.translation.TranslationManager;
import com.fenravan.iv.translation.UITranslationHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;


/**
 * Tela de configuração do Ollama.
 * Explica o AI Ollama gratuito e permite ao usuário abrir a página de
 * download.
 */
public class OllamaSetupScreen extends Screen {
    /**
     * Opened in the system browser and also appended to the chat messages, so the player can still
     * reach it when the browser fails to open.
     */
    private static final String OLLAMA_DOWNLOAD_URL = "https://ollama.com/download";
    /**
     * Where the player returns on leaving; also handed to every follow-up screen.
     */
    private final Screen previousScreen;

    // Flag para indicar se a tela foi mostrada na primeira inicialização
    private final boolean showFromFirstLaunch;

    // Layout constants
    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Kept so toggleCloudText can relabel the button after the setting changes; it stays null
     * until init runs.
     */
    private Button cloudTextToggleBtn;

    public OllamaSetupScreen(Screen previousScreen) {
        // Outside first launch, the later button returns straight to previousScreen.
        this(previousScreen, false);
    }

    public OllamaSetupScreen(Screen previousScreen, boolean showFromFirstLaunch) {
        // render does not draw this component; it looks the title text up again on every frame.
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_title")));
        this.previousScreen = previousScreen;
        this.showFromFirstLaunch = showFromFirstLaunch;
    }

    /**
     * render rebuilds this list every frame, and empty strings mark blank spacer rows. Order
     * matters because drawing goes top to bottom and stops near the bottom edge, so on short
     * windows the last entries are the first to be dropped.
     */
    private List<String> buildInfoText() {
        List<String> text = new ArrayList<>();

        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_welcome"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_intro_line1"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_intro_line2"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_important_title"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_needed"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_free"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefits_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefit_1"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefit_2"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefit_3"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefit_4"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_benefit_5"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_available_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_available_windows"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_available_macos"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_available_linux"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_without_ollama_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_without_ollama_line1"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_without_ollama_line2"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_cloud_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_cloud_line1"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_cloud_line2"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_cloud_line3"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_next_steps_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_optional_features"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_install_later"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_instruction"));

        return text;
    }

    @Override
    protected void init() {
        super.init();

        // Iniciar música da tela de setup
        MenuMusicManager.startMusic(MenuMusicManager.MusicContext.SETUP_SCREEN);

        // Adicionar widget de controle de música (canto superior direito)
        addRenderableWidget(MusicControlWidget.createFull(width - 180, 5));

        // Three equal buttons are centred with 6-pixel gaps and at least 20 pixels of margin on
        // each side, each capped at 180 wide: width 400 gives (400-40-12)/3=116, a total of
        // 116*3+12=360, and startX 200-180=20.
        int centerX = width / 2;
        // The row runs from 28 to 8 pixels above the bottom, inside the 36-pixel strip that render
        // leaves undarkened.
        int buttonY = height - 28;
        int buttonSpacing = 6;
        int buttonCount = 3;
        // Calcular largura dinâmica garantindo margens de 20px nas laterais
        int buttonWidth = Math.min(180, (width - 40 - (buttonSpacing * (buttonCount - 1))) / buttonCount);
        int totalWidth = (buttonWidth * buttonCount) + (buttonSpacing * (buttonCount - 1));
        int startX = centerX - totalWidth / 2;

        // Botão Instalação Direta
        addRenderableWidget(new VrrwButton(
                startX, buttonY,
                buttonWidth,
                BUTTON_HEIGHT,
                TranslationManager.getInstance().translate("button.intelligentvillagers.direct_install"),
                button -> this.handleDirectInstall(),
                0xFF6FE7FF));

        // Botão Download manual
        addRenderableWidget(new VrrwButton(
                startX + buttonWidth + buttonSpacing,
                buttonY,
                buttonWidth,
                BUTTON_HEIGHT,
                TranslationManager.getInstance().translate("button.intelligentvillagers.download_ollama"),
                button -> this.openDownloadPage(),
                0xFF6FE7FF));

        // Botão Mais tarde
        addRenderableWidget(new VrrwButton(
                startX + (buttonWidth + buttonSpacing) * 2,
                buttonY,
                buttonWidth,
                BUTTON_HEIGHT,
                TranslationManager.getInstance().translate("button.intelligentvillagers.later"),
                button -> this.handleLaterButton(),
                0xFF6FE7FF));

        // Alternar o fallback de texto na nuvem
        int cloudY = buttonY - BUTTON_HEIGHT - 8;
        // The toggle spans the whole button row and sits one button height plus 8 pixels above it.
        int cloudW = totalWidth;
        cloudTextToggleBtn = (Button) addRenderableWidget(new VrrwButton(
                startX, cloudY, cloudW, BUTTON_HEIGHT, currentCloudLabel(),
                b -> toggleCloudText(), 0xFF6FE7FF));
    }

    /**
     * Reads the stored setting on every call, so the label matches after each toggle.
     */
    private Component currentCloudLabel() {
        boolean on = CloudFallbackConfig.isTextEnabled();
        return Component.translatable(on
                ? "screen.intelligentvillagers.ollama_cloud_on"
                : "screen.intelligentvillagers.ollama_cloud_off");
    }

    private void toggleCloudText() {
        // Flips the stored value, not a cached copy, and then relabels the button from the same
        // source so the text and the setting stay in step.
        boolean nowOn = !CloudFallbackConfig.isTextEnabled();
        CloudFallbackConfig.setTextEnabled(nowOn);
        if (cloudTextToggleBtn != null) {
            cloudTextToggleBtn.setMessage(currentCloudLabel());
        }
    }

    /**
     * The progress screen, with this screen as its parent, is shown before the listener is
     * registered and the install thread starts, so it is already up when the first progress
     * updates arrive.
     */
    private void handleDirectInstall() {
        // Criar e mostrar tela de progresso
        DownloadProgressScreen progressScreen = new DownloadProgressScreen(this, "Ollama");

        if (this.minecraft != null) {
            this.minecraft.setScreen(progressScreen);
        }

        // Configurar listener para atualizar UI com progresso
        OllamaDownloadManager.setDownloadListener(new OllamaDownloadManager.DownloadListener() {
            @Override
            public void onProgressChanged(float progress) {
                // Progress and status updates go straight through to the progress screen.
                progressScreen.setProgress(progress);
            }

            @Override
            public void onStatusChanged(String status) {
                progressScreen.setStatusMessage(status);
            }

            @Override
            public void onComplete() {
                // Only completion marks the setup as seen; after a 1.5-second pause the model
                // download screen replaces the progress screen.
                progressScreen.setComplete();
                // Marcar como mostrado
                OllamaSetupConfig.setFirstLaunchShown(true);

                // Após instalação completa, ir para download de modelos na thread do jogo
                if (minecraft != null) {
                    // Aguardar 1.5s off the game thread, then switch screens on it, so rendering
                    // and input keep running during the wait.
                    CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> minecraft.execute(() ->
                        minecraft.setScreen(new OllamaModelDownloadScreen(previousScreen, showFromFirstLaunch))));
                }
            }

            @Override
            public void onFailed(String error) {
                // A failure leaves the progress screen up with the error shown, and the setup is
                // not marked as seen.
                progressScreen.setFailed(error);
            }
        });

        // Rodar download em thread separada
        Thread installThread = new Thread(() -> {
            try {
                OllamaDownloadManager.downloadAndInstall();
            } catch (Exception e) {
                // Falhas são ignoradas aqui
            }
        });
        // As a daemon, the thread lets the game exit without waiting for an unfinished install;
        // the name makes it easy to spot in thread dumps.
        installThread.setDaemon(true);
        installThread.setName("Ollama-DirectInstall-Thread");
        installThread.start();
    }

    private void handleLaterButton() {
        // Marcar que a tela foi mostrada (mesmo que o usuário não tenha instalado)
        OllamaSetupConfig.setFirstLaunchShown(true);

        // A reference comparison: only when resolveNextScreen returns previousScreen does the
        // button go through closeScreen.
        Screen next = resolveNextScreen();
        if (next == previousScreen) {
            closeScreen();
        } else if (minecraft != null) {
            minecraft.setScreen(next);
        }
    }

    /**
     * The Piper setup is offered only on the first-launch path, and only when PiperSetupConfig
     * says it has not been shown; in every other case the previous screen comes back.
     */
    private Screen resolveNextScreen() {
        if (showFromFirstLaunch) {
            PiperSetupConfig.load();
            if (!PiperSetupConfig.isPiperSetupShown()) {
                return new PiperSetupScreen(previousScreen);
            }
        }

        return previousScreen;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Fundo
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
        // Darkens all but the bottom 36-pixel button strip.
        guiGraphics.fill(0, 0, this.width, this.height - 36, 0x88000000);

        // Título dinâmico
        Component dynamicTitle = Component
                .literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_title"));
        int centerX = this.width / 2;
        // Centring uses the pixel width of the string, so the title stays centred when its
        // translation changes length.
        int titleWidth = this.font.width(dynamicTitle.getString());
        guiGraphics.drawString(this.font, dynamicTitle.getString(), centerX - titleWidth / 2, 25.0F, 0xFFFFDD00, true);

        // Linha decorativa
        guiGraphics.fill(50, 45, this.width - 50, 46, 0xFF444444);

        List<String> infoText = buildInfoText();

        // Conteúdo principal, recortado acima dos botões
        int maxTextY = this.height - 40;
        // Clips the info text between the decorative line and 40 pixels above the bottom, which
        // keeps it off the bottom button row.
        guiGraphics.enableScissor(0, 50, this.width, maxTextY);

        int yOffset = 60;
        for (String line : infoText) {
            // Drawing stops once a row would start more than 15 pixels into the clip's last
            // stretch: with height 300, maxTextY is 260 and no row starts below y 245. Blank and
            // filled rows both advance 11 pixels.
            if (yOffset > maxTextY - 15)
                break;
            if (!line.isEmpty()) {
                int lineWidth = this.font.width(line);
                guiGraphics.drawString(this.font, line, (float) (centerX - lineWidth / 2), (float) yOffset,
                        0xFFFFFFFF, true);
                yOffset += 11;
            } else {
                yOffset += 11;
            }
        }
        guiGraphics.disableScissor();

        // Renderizar botões
        this.renderables.forEach(w -> w.render(guiGraphics, mouseX, mouseY, partialTick));
    }

    /**
     * On success the setup is marked seen and the model download screen follows. If opening the
     * URI throws, the player gets the error and manual-link messages and this screen stays open,
     * still not marked seen.
     */
    private void openDownloadPage() {
        try {
            // Abrir URL no navegador padrão
            Util.getPlatform().openUri(URI.create(OLLAMA_DOWNLOAD_URL));

            // The chat confirmation needs a player, so with no player loaded nothing is printed,
            // though the flow still moves on.
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal(
                        UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_browser_opened")
                        + OLLAMA_DOWNLOAD_URL));
            }

            // Marcar como mostrada
            OllamaSetupConfig.setFirstLaunchShown(true);

            // Ir para tela de download de modelos
            if (this.minecraft != null) {
                this.minecraft.setScreen(new OllamaModelDownloadScreen(previousScreen, showFromFirstLaunch));
            }
        } catch (Exception e) {
            if (this.minecraft != null && this.minecraft.player != null) {
                this.minecraft.player.sendSystemMessage(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_browser_error")));
                this.minecraft.player.sendSystemMessage(Component.literal(
                        UITranslationHelper.getScreenText("screen.intelligentvillagers.ollama_browser_manual")
                        + OLLAMA_DOWNLOAD_URL));
            }
        }
    }

    /**
     * Returns without touching OllamaSetupConfig, so leaving this way does not count as having
     * seen the setup.
     */
    private void closeScreen() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.previousScreen);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Escape and any other close request share closeScreen, so they all return to
        // previousScreen.
        closeScreen();
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background art and a panel inset 8 pixels from each side, running from y 36
        // down to 36 pixels above the bottom; the max with 0 keeps both sizes non-negative on tiny
        // windows.
        VrrwCosmos.draw(guiGraphics, this.width, this.height);
        VrrwUiKit.drawPanel(guiGraphics, 8, 36, Math.max(0, this.width - 16),
                Math.max(0, this.height - 72));
    }
}
