/*
 * Shows the setup and status of three AI features (text, text-to-speech and speech-to-text) one at
 * a time behind three tabs. rebuildButtons throws away and recreates every widget from fresh
 * install probes and the current config flags, and it runs whenever the screen opens or resizes, a
 * tab changes or a toggle is clicked. render draws the selected section's panel with the same
 * layout arithmetic, so the drawn panel and its buttons line up. Install state is cached in fields
 * at rebuild time, while the enabled flags are read from LocalAIConfig and CloudFallbackConfig on
 * every frame.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.tts.ClientWhisperExecutor;
import com.fenravan.iv.tts.PiperBinaryManager;
import com.fenravan.iv.tts.WhisperBinaryManager;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * One combined AI setup/status screen for Ollama, Piper and Whisper.
 */
@OnlyIn(Dist.CLIENT)
public class UnifiedAISetupScreen extends Screen {
    private final Screen parent;
    /**
     * Tab index: 0 is text, 1 is tts, and any other value falls to the stt branch of both
     * switches.
     */
    private int selectedSection = 0;
    /**
     * These three install flags are refreshed only in rebuildButtons, so render shows the install
     * state as of the last rebuild, not a live probe.
     */
    private boolean ollamaInstalled;
    private boolean piperInstalled;
    private boolean whisperInstalled;
    /**
     * True only while super.render runs, so a background draw from the base class cannot paint the
     * opaque fill over the section panel already drawn this frame.
     */
    private boolean skipBackground;

    public UnifiedAISetupScreen(Screen parent) {
        super(Component.translatable("iv.ai_setup.title"));
        this.parent = parent;
    }

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        if (skipBackground) return;
        g.fill(0, 0, this.width, this.height, 0xFF0E1420);
    }

    @Override
    protected void init() {
        super.init();
        // init runs again on resize, so the whole layout is recomputed from the new width and
        // height.
        rebuildButtons();
    }

    private void rebuildButtons() {
        // Clearing first keeps repeated rebuilds from stacking duplicate buttons.
        this.clearWidgets();
        this.ollamaInstalled = isOllamaLikelyInstalled();
        this.piperInstalled = isPiperInstalled();
        this.whisperInstalled = isWhisperInstalled();

        // The panel is capped at 640 px and keeps a 10 px margin each side: width 400 gives panelW
        // 380 at panelX 10, and width 900 gives 640 at 130.
        int panelW = Math.max(1, Math.min(640, this.width - 20));
        int panelX = (this.width - panelW) / 2;
        int tabsY = 46;
        int tabGap = 5;
        // Three tabs share the panel with two 5 px gaps, so panelW 380 gives tabs 123 px wide.
        int tabW = Math.max(1, (panelW - tabGap * 2) / 3);
        String[] features = {"text", "tts", "stt"};
        for (int i = 0; i < features.length; i++) {
            final int section = i;
            Component label = Component.empty().append(i == selectedSection ? "▶ " : "")
                    .append(Component.translatable("iv.ai_setup.section_" + features[i] + "_title"));
            this.addRenderableWidget(new VrrwButton(panelX + i * (tabW + tabGap), tabsY, tabW, 20, label,
                    b -> {
                        // Clicking the tab that is already selected does nothing, which avoids a
                        // needless rebuild.
                        if (selectedSection != section) {
                            selectedSection = section;
                            rebuildButtons();
                        }
                    }, 0xFF6FE7FF));
        }

        int bottomY = this.height - 28;
        // The wizard row needs at least 210 px of height; below that the section stretches down to
        // just above the footer instead.
        boolean showWizard = this.height >= 210;
        int wizardY = bottomY - 24;
        int sectionY = 72;
        int sectionBottom = (showWizard ? wizardY : bottomY) - 7;
        // Height 240 gives bottomY 212, wizardY 188, sectionBottom 181 and sectionH 109. At height
        // 150 the result would be 43, which the 58 px floor raises, so on short windows the
        // section may reach past the footer top.
        int sectionH = Math.max(58, sectionBottom - sectionY);
        switch (selectedSection) {
            case 0 -> addSectionButtons(panelX, sectionY, panelW, sectionH, "text", ollamaInstalled, LocalAIConfig.isOllamaEnabled(),
                () -> Minecraft.getInstance().setScreen(new OllamaSetupScreen(this, false)),
                () -> { LocalAIConfig.setOllamaEnabled(!LocalAIConfig.isOllamaEnabled()); rebuildButtons(); },
                () -> Minecraft.getInstance().setScreen(new OllamaModelDownloadScreen(this, false)),
                () -> Minecraft.getInstance().setScreen(new ChatModelConfigScreen(this)),
                CloudFallbackConfig.isTextEnabled(), on -> { CloudFallbackConfig.setTextEnabled(on); rebuildButtons(); });
            case 1 -> addSectionButtons(panelX, sectionY, panelW, sectionH, "tts", piperInstalled, LocalAIConfig.isPiperEnabled(),
                () -> Minecraft.getInstance().setScreen(new PiperSetupScreen(this, false)),
                () -> { LocalAIConfig.setPiperEnabled(!LocalAIConfig.isPiperEnabled()); rebuildButtons(); },
                () -> Minecraft.getInstance().setScreen(new VoiceModelSelectionScreen(this, this)),
                () -> Minecraft.getInstance().setScreen(new VoiceConfigScreen(this)),
                CloudFallbackConfig.isTtsEnabled(), on -> { CloudFallbackConfig.setTtsEnabled(on); rebuildButtons(); });
            // stt passes null for both the more-models and the configure action, so
            // addSectionButtons leaves those two buttons out for this tab.
            default -> addSectionButtons(panelX, sectionY, panelW, sectionH, "stt", whisperInstalled, LocalAIConfig.isWhisperEnabled(),
                () -> Minecraft.getInstance().setScreen(new WhisperSetupScreen(this)),
                () -> { LocalAIConfig.setWhisperEnabled(!LocalAIConfig.isWhisperEnabled()); rebuildButtons(); },
                null, null,
                CloudFallbackConfig.isSttEnabled(), on -> { CloudFallbackConfig.setSttEnabled(on); rebuildButtons(); });
        }

        int wizardW = Math.min(300, panelW);
        if (showWizard) {
            this.addRenderableWidget(new VrrwButton(panelX + (panelW - wizardW) / 2, wizardY, wizardW, 20, Component.translatable("iv.ai_setup.run_complete_wizard"), b -> {
                // Both first-run flags are cleared before the wizard opens in its wizard mode
                // (true).
                OllamaSetupConfig.setFirstLaunchShown(false);
                PiperSetupConfig.setPiperSetupShown(false);
                Minecraft.getInstance().setScreen(new OllamaSetupScreen(this, true));
            }, 0xFF6FE7FF));
        }

        // Keep footer actions inside the panel: three equal slots, the last one takes the remaining width.
        int footerGap = 6;
        // Panel 380 gives cells of (380 − 12) / 3 = 122, so the buttons start at x 10, 138 and
        // 266; the close button is 124 wide, taking the 2 px that the division drops.
        int footerCellW = Math.max(1, (panelW - footerGap * 2) / 3);
        int deviceX = panelX;
        int mcefX = deviceX + footerCellW + footerGap;
        int closeX = mcefX + footerCellW + footerGap;
        int closeW = Math.max(1, panelX + panelW - closeX);
        this.addRenderableWidget(new VrrwButton(deviceX, bottomY, footerCellW, 20, Component.translatable("iv.ai_setup.device_settings"), b -> Minecraft.getInstance().setScreen(new VoiceSettingsScreen(this)), 0xFF6FE7FF));
        this.addRenderableWidget(new VrrwButton(mcefX, bottomY, footerCellW, 20, Component.translatable("iv.ai_setup.mcef_browser"),
                b -> Minecraft.getInstance().setScreen(OptionalMcefBrowser.isInstalled() ? new McefRepairScreen(this) : new McefRecommendationScreen(this)), 0xFF6FE7FF));
        this.addRenderableWidget(new VrrwButton(closeX, bottomY, closeW, 20, Component.translatable("iv.ai_setup.close"), b -> Minecraft.getInstance().setScreen(parent), 0xFF6FE7FF));
    }

    /**
     * Lays out up to four buttons in two rows at the bottom of the section. The left column holds
     * the local install or toggle button and, above it, a more-models button; the right column
     * holds the cloud button and, above it, a configure button.
     */
    private void addSectionButtons(int x, int y, int w, int h, String feature, boolean installed, boolean localEnabled,
                                   Runnable installAction, Runnable localToggle, Runnable moreModelsAction, Runnable configureAction,
                                   boolean cloudOn, Consumer<Boolean> cloudToggle) {
        int btnH = 20;
        // The bottom row sits 8 px above the section's bottom edge; the optional row above it is
        // one button height plus 4 px higher.
        int btnY = y + h - btnH - 8;
        // Two columns share the width after 30 px of margins and gap, so w 380 gives 175 px
        // buttons.
        int btnW = Math.max(1, (w - 30) / 2);

        String installKey; Runnable installClick;
        // When the feature is not installed the button runs its installer. Once installed, the
        // label shows whether it is on or off and a click flips the local enabled flag instead.
        if (!installed) { installKey = "iv.ai_setup.local_install_" + feature; installClick = installAction; }
        else if (localEnabled) { installKey = "iv.ai_setup.local_active"; installClick = localToggle; }
        else { installKey = "iv.ai_setup.local_disabled"; installClick = localToggle; }
        Component installLabel = Component.translatable(installKey);
        Button installBtn = new VrrwButton(x + 10, btnY, btnW, btnH, installLabel, b -> installClick.run(), 0xFF6FE7FF);
        this.addRenderableWidget(installBtn);

        // More models appears only when the local backend is both installed and enabled.
        if (installed && localEnabled && moreModelsAction != null) {
            Component moreLabel = Component.translatable("iv.ai_setup.more_models_" + feature);
            Button moreBtn = new VrrwButton(x + 10, btnY - btnH - 4, btnW, btnH, moreLabel, b -> moreModelsAction.run(), 0xFF6FE7FF);
            this.addRenderableWidget(moreBtn);
        }

        // For tts and stt the cloud button is a disabled placeholder, and cloudOn and cloudToggle
        // are ignored.
        boolean featureUnavailable = "tts".equals(feature) || "stt".equals(feature);
        Button cloudBtn;
        if (featureUnavailable) {
            Component cloudLabel = Component.translatable("iv.ai_setup.cloud_coming_soon");
            cloudBtn = new VrrwButton(x + w - btnW - 10, btnY, btnW, btnH, cloudLabel, b -> {}, 0xFF6FE7FF);
            cloudBtn.active = false;
        } else {
            Component cloudLabel = Component.translatable(cloudOn ? "iv.ai_setup.cloud_on" : "iv.ai_setup.cloud_off");
            // cloudOn is captured when the button is built, so a click always asks for its
            // inverse; the toggle callbacks rebuild the screen so the label and the captured value
            // stay current.
            cloudBtn = new VrrwButton(x + w - btnW - 10, btnY, btnW, btnH, cloudLabel, b -> cloudToggle.accept(!cloudOn), 0xFF6FE7FF);
        }
        this.addRenderableWidget(cloudBtn);

        if (configureAction != null) {
            Component configureLabel = Component.translatable("iv.ai_setup.configure_" + feature);
            Button configureBtn = new VrrwButton(x + w - btnW - 10, btnY - btnH - 4, btnW, btnH, configureLabel, b -> configureAction.run(), 0xFF6FE7FF);
            this.addRenderableWidget(configureBtn);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(g, mouseX, mouseY, partialTick);
        // Clips the title and subtitle to the top 45 px, just above the tabs at y 46, with 6 px
        // side margins.
        g.enableScissor(6, 0, Math.max(7, this.width - 6), 45);
        g.drawCenteredString(this.font, Component.translatable("iv.ai_setup.title"), this.width / 2, 8, 0xFFECF1F8);
        // Only the first wrapped line of the subtitle is drawn; the rest is dropped rather than
        // overlapping the tabs.
        List<FormattedCharSequence> subtitleLines = this.font.split(Component.translatable("iv.ai_setup.subtitle"), Math.max(1, this.width - 20));
        if (!subtitleLines.isEmpty()) {
            g.drawCenteredString(this.font, subtitleLines.get(0), this.width / 2, 25, 0xFF8BA0B5);
        }
        g.disableScissor();

        // This mirrors the layout arithmetic in rebuildButtons and must stay in step with it, or
        // the panel drawn here will not match the buttons built there.
        int panelW = Math.max(1, Math.min(640, this.width - 20));
        int panelX = (this.width - panelW) / 2;
        int bottomY = this.height - 28;
        int sectionY = 72;
        int sectionBottom = (this.height >= 210 ? bottomY - 24 : bottomY) - 7;
        int sectionH = Math.max(58, sectionBottom - sectionY);
        switch (selectedSection) {
            case 0 -> drawSection(g, panelX, sectionY, panelW, sectionH, "text", 0xFF5EC8F2, ollamaInstalled, LocalAIConfig.isOllamaEnabled(), CloudFallbackConfig.isTextEnabled());
            case 1 -> drawSection(g, panelX, sectionY, panelW, sectionH, "tts", 0xFF2ECC71, piperInstalled, LocalAIConfig.isPiperEnabled(), CloudFallbackConfig.isTtsEnabled());
            default -> drawSection(g, panelX, sectionY, panelW, sectionH, "stt", 0xFFB07AFF, whisperInstalled, LocalAIConfig.isWhisperEnabled(), CloudFallbackConfig.isSttEnabled());
        }
        // The finally block restores the flag even if widget rendering throws, so later background
        // draws are not suppressed.
        this.skipBackground = true;
        try {
            super.render(g, mouseX, mouseY, partialTick);
        } finally {
            this.skipBackground = false;
        }
    }

    /**
     * Draws the panel frame, the header, a one-line status badge string and as many wrapped body
     * lines as fit above the button rows.
     */
    private void drawSection(GuiGraphics g, int x, int y, int w, int h, String feature, int accent,
                             boolean localInstalled, boolean localEnabled, boolean cloudOn) {
        // Dark fill, a 3 px accent stripe on the left, a 1 px top border and a 1 px darker bottom
        // edge.
        g.fill(x, y, x + w, y + h, 0xFF12151E);
        g.fill(x, y, x + 3, y + h, accent);
        g.fill(x, y, x + w, y + 1, 0xFF2A3548);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF0D1117);

        String headerKey = "iv.ai_setup.section_" + feature + "_title";
        String bodyKey = "iv.ai_setup.section_" + feature + "_body";
        // The header and badges are cut to the panel's inner width instead of wrapping.
        String visibleHeader = font.plainSubstrByWidth(Component.translatable(headerKey).getString(), Math.max(1, w - 20));
        g.drawString(this.font, visibleHeader, x + 10, y + 6, accent, false);
        String localBadgeKey;
        if (!localInstalled) {
            localBadgeKey = "iv.ai_setup.badge_local_off";
        } else if (localEnabled) {
            localBadgeKey = "iv.ai_setup.badge_local_on";
        } else {
            localBadgeKey = "iv.ai_setup.badge_local_disabled";
        }
        String localBadge = Component.translatable(localBadgeKey).getString();
        // Matches the rule in addSectionButtons, so the badge says "soon" exactly where the cloud
        // button is disabled.
        boolean cloudFeatureDisabled = "tts".equals(feature) || "stt".equals(feature);
        String cloudBadge;
        if (cloudFeatureDisabled) {
            cloudBadge = Component.translatable("iv.ai_setup.badge_cloud_soon").getString();
        } else if (cloudOn) {
            cloudBadge = Component.translatable("iv.ai_setup.badge_cloud_on").getString();
        } else {
            cloudBadge = Component.translatable("iv.ai_setup.badge_cloud_off").getString();
        }
        String badges = localBadge + "  ·  " + cloudBadge;
        String visibleBadges = font.plainSubstrByWidth(badges, Math.max(1, w - 20));
        g.drawString(this.font, visibleBadges, x + 10, y + 18, 0xFFAEB8D4, false);

        List<FormattedCharSequence> lines = this.font.split(Component.translatable(bodyKey), Math.max(1, w - 20));
        int by = y + 32;
        // About 88 px is kept for the header, badges and button rows: h 109 with lineHeight 9
        // gives 21 / 10 = 2 lines, and at h 58 the negative result is clamped to 0.
        int maxLines = Math.max(0, (h - 88) / (this.font.lineHeight + 1));
        int shown = Math.min(lines.size(), maxLines);
        for (int i = 0; i < shown; i++) {
            g.drawString(this.font, lines.get(i), x + 10, by, 0xFFAEB8D4, false);
            by += this.font.lineHeight + 1;
        }
    }

    /**
     * The saved setup flag is checked first and the binary probe only if it is false. Any
     * Throwable, including a class-loading error, counts as not installed.
     */
    private boolean isPiperInstalled() {
        try {
            PiperSetupConfig.load();
            if (PiperSetupConfig.isPiperInstalled()) return true;
            return PiperBinaryManager.isPiperAvailable();
        } catch (Throwable t) { return false; }
    }

    private boolean isWhisperInstalled() {
        try {
            // Either a usable executor or an installed binary counts as installed.
            return ClientWhisperExecutor.isAvailable() || WhisperBinaryManager.isBinaryInstalled();
        } catch (Throwable t) { return false; }
    }

    /**
     * Any failure while loading the setup config counts as not installed.
     */
    private boolean isOllamaLikelyInstalled() {
        try {
            OllamaSetupConfig.load();
            // A shown Ollama setup is taken as the signal that Ollama is installed.
            return OllamaSetupConfig.isFirstLaunchShown();
        } catch (Throwable t) { return false; }
    }

    @Override
    public void onClose() { Minecraft.getInstance().setScreen(parent); }
    /**
     * The game keeps running while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
