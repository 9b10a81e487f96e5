/*
 * A Minecraft client screen that lets the player tick Ollama models from the current cloud catalog
 * plus two fixed local models, install them one after another, and then choose one installed model
 * as the chat model. init builds the widgets and starts an asynchronous catalog refresh; every
 * asynchronous callback posts its work back to the client thread with Minecraft.execute before it
 * touches screen fields. A run goes startDownload → downloadNextModel → completeModel →
 * downloadNextModel for the next index, until the index passes the list end and the final state is
 * set. After each state change, updateButtonStates recomputes which buttons are active and
 * visible. Each frame, render rebuilds the row bounds that mouseClicked uses to toggle selections.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.citizen.OllamaCloudCatalog;
import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.event.OllamaInitHandler;
import com.fenravan.iv.language.EffectiveLanguage;
import com.fenravan.iv.translation.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class OllamaModelDownloadScreen extends Screen {
    private static final int BUTTON_HEIGHT = 20;
    private static final int LIST_TOP = 82;
    private static final int MODEL_ROW_HEIGHT = 23;
    /**
     * Preselected in selectedModels and the only model the "Install Gemma4" button downloads; it
     * only shows up as a row if the catalog's recommended list contains it.
     */
    private static final String DEFAULT_CLOUD_MODEL = "gemma4:cloud";
    /**
     * Appended after the cloud entries in buildAllList and seeded as unselected; isCloud is false,
     * so their rows show a fixed local description instead of the one given here.
     */
    private static final List<ModelInfo> OPTIONAL_MODELS = List.of(
        new ModelInfo("llama3.1:8b", "Llama 3.1 8B", "Lokaler Fallback (schnell)", false),
        new ModelInfo("llama3.2:1b", "Llama 3.2 1B", "Sehr schnelles Chat-Modell", false)
    );

    /**
     * DOWNLOADING blocks new runs, row clicks and Esc; COMPLETED and PARTIAL_FAILURE both count as
     * finished when the skip and continue buttons are swapped.
     */
    private enum DownloadState {
        IDLE, DOWNLOADING, COMPLETED, PARTIAL_FAILURE
    }

    private final Screen previousScreen;
    private final boolean showFromFirstLaunch;
    private final OllamaClient ollamaClient;

    private DownloadState state = DownloadState.IDLE;
    private String statusMessage = "";
    /**
     * One-based position of the model being processed; progress callbacks compare it with index +
     * 1 to drop updates that belong to an earlier model.
     */
    private int currentModelIndex;
    private int totalModels;
    /**
     * Stored as a percent from 0 to 100, not as a fraction.
     */
    private float currentModelProgress;
    private String currentModelProgressDetails = "";
    private List<ModelInfo> cloudModels = new ArrayList<>();
    private final Set<String> installedModels = new LinkedHashSet<>();
    private final Set<String> failedModels = new LinkedHashSet<>();
    /**
     * catalogRequested limits the automatic refresh in init to one per screen instance, since init
     * runs again on resize; catalogLoading blocks a second refresh while one is pending.
     */
    private boolean catalogRequested;
    private boolean catalogLoading;
    /**
     * Index of the first visible entry, kept within 0 to entries minus visible rows.
     */
    private int scroll;
    /**
     * Candidate chat model. It is set by clicking an installed row, or automatically when a run
     * installed exactly one model. It is only written to the config when the player presses the
     * button.
     */
    private String modelToActivate;

    private Button downloadRequiredButton;
    private Button refreshCatalogButton;
    private Button downloadSelectedButton;
    private Button skipButton;
    private Button continueButton;
    private Button useChatModelButton;
    /**
     * Selection flags keyed by model name, in insertion order; a missing name reads as unselected
     * because lookups go through Boolean.TRUE.equals.
     */
    private final Map<String, Boolean> selectedModels = new LinkedHashMap<>();
    /**
     * Rebuilt on every frame from the rows actually drawn, as {left, top, right, bottom}, so only
     * visible rows can be clicked.
     */
    private final Map<String, int[]> modelRowBounds = new HashMap<>();

    public OllamaModelDownloadScreen(Screen previousScreen, boolean showFromFirstLaunch) {
        super(Component.translatable("screen.intelligentvillagers.ollama.download_title"));
        this.previousScreen = previousScreen;
        this.showFromFirstLaunch = showFromFirstLaunch;
        // Each check and pull first calls setModel on this single client, which is why models are
        // processed strictly one at a time.
        this.ollamaClient = new OllamaClient();
    }

    /**
     * Left empty because render paints its own opaque full-screen fill.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    @Override
    protected void init() {
        super.init();
        MenuMusicManager.startMusic(MenuMusicManager.MusicContext.SETUP_SCREEN);
        addRenderableWidget(MusicControlWidget.createFull(Math.max(4, this.width - 180), 5));
        // Seeds the defaults only on the first init, so the player's ticks survive the re-run of
        // init on a window resize.
        if (this.selectedModels.isEmpty()) {
            this.selectedModels.put(DEFAULT_CLOUD_MODEL, true);
            for (ModelInfo m : OPTIONAL_MODELS) this.selectedModels.put(m.modelName, false);
        }
        // Builds the list from whatever the catalog holds now; the refresh below rebuilds it again
        // once it finishes.
        updateCloudModels();
        // Initiale Aktualisierung beim Öffnen starten
        if (!this.catalogRequested) refreshCatalog();

        int centerX = this.width / 2;
        int buttonY = this.height - 28;
        int buttonSpacing = 6;

        // Three columns with 6 px gaps and a 12 px margin on each side, clamped to 30..165. With
        // width 427: (427 - 24 - 12) / 3 = 130, total 402, startX = 213 - 201 = 12.
        int buttonWidth = Math.max(30, Math.min(165, (this.width - 24 - buttonSpacing * 2) / 3));
        int totalWidth = buttonWidth * 3 + buttonSpacing * 2;
        int startX = centerX - totalWidth / 2;

        this.downloadRequiredButton = this.addRenderableWidget(new VrrwButton(
            startX, buttonY - 24, buttonWidth, BUTTON_HEIGHT,
            Component.literal(text("Gemma4 installieren", "Install Gemma4")),
            btn -> startDownload(buildRequiredOnlyList()),
            -9443329
        ));

        this.downloadSelectedButton = this.addRenderableWidget(new VrrwButton(
            startX + buttonWidth + buttonSpacing, buttonY - 24, buttonWidth, BUTTON_HEIGHT,
            Component.literal(text("Auswahl installieren", "Install selected")),
            btn -> startDownload(buildSelectedList()),
            -9443329
        ));

        this.refreshCatalogButton = this.addRenderableWidget(new VrrwButton(
            startX + (buttonWidth + buttonSpacing) * 2, buttonY - 24, buttonWidth, BUTTON_HEIGHT,
            Component.literal(text("Katalog aktualisieren", "Refresh catalog")),
            button -> refreshCatalog(), -9443329));

        // Skip and continue share the same slot; updateButtonStates makes exactly one of them
        // visible depending on whether a run has finished.
        this.skipButton = this.addRenderableWidget(new VrrwButton(
            startX + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.later"),
            btn -> handleSkip(), -9443329));

        this.continueButton = this.addRenderableWidget(new VrrwButton(
            startX + (buttonWidth + buttonSpacing) * 2, buttonY, buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.continue"),
            btn -> handleContinue(), -9443329));
        this.continueButton.visible = false;

        // Spans the first two columns of the bottom row, under the two install buttons.
        this.useChatModelButton = this.addRenderableWidget(Button.builder(
                Component.literal(text("Als Chatmodell nutzen", "Use as chat model")),
                button -> activateChatModel())
                .bounds(startX, buttonY, buttonWidth * 2 + buttonSpacing, BUTTON_HEIGHT).build());
        // Must run after every button is assigned, because it dereferences them.
        updateButtonStates();
    }

    /**
     * Any effective language code starting with "de", such as "de_de", yields the German text;
     * everything else yields the English text.
     */
    private static String text(String german, String english) {
        return EffectiveLanguage.get().startsWith("de") ? german : english;
    }

    private void updateCloudModels() {
        List<String> current = OllamaCloudCatalog.recommendedModels();
        this.cloudModels = new ArrayList<>();
        for (String name : current) {
            // Names the catalog does not treat as cloud models, and retired names, are left out of
            // the list entirely.
            if (!OllamaCloudCatalog.isCloudModel(name) || OllamaCloudCatalog.isRetired(name)) continue;
            cloudModels.add(new ModelInfo(name, name,
                name.equals(DEFAULT_CLOUD_MODEL) ? text("Standard · Low Usage", "Default · Low Usage")
                    : text("Cloudkatalog", "Cloud catalog"), true));
            // putIfAbsent keeps an earlier choice; a newly seen name starts ticked only if it is
            // the default model.
            this.selectedModels.putIfAbsent(name, name.equals(DEFAULT_CLOUD_MODEL));
        }
        // The list can shrink after a refresh. With 8 entries and 5 visible rows the maximum is 3,
        // so a scroll of 5 becomes 3.
        this.scroll = Math.min(this.scroll, Math.max(0, buildAllList().size() - visibleRows()));
    }

    private void refreshCatalog() {
        if (this.catalogLoading) return;
        this.catalogRequested = true; this.catalogLoading = true;
        // The error is ignored: once the refresh ends either way, the list is rebuilt on the
        // client thread from whatever the catalog then holds.
        OllamaCloudCatalog.refreshIfNeeded().whenComplete((snapshot, error) -> Minecraft.getInstance().execute(() -> {
            this.catalogLoading = false; updateCloudModels(); updateButtonStates();
        }));
        // Runs right away so the refresh button greys out while the request is pending.
        updateButtonStates();
    }

    private List<ModelInfo> buildRequiredOnlyList() {
        // Empty when the default model is missing from the cloud list, which leaves the "Install
        // Gemma4" button inactive.
        return cloudModels.stream().filter(m -> m.modelName.equals(DEFAULT_CLOUD_MODEL)).toList();
    }

    private List<ModelInfo> buildAllList() {
        List<ModelInfo> all = new ArrayList<>(cloudModels);
        all.addAll(OPTIONAL_MODELS);
        return all;
    }

    private List<ModelInfo> buildSelectedList() {
        List<ModelInfo> picked = new ArrayList<>();
        for (ModelInfo m : buildAllList()) {
            if (Boolean.TRUE.equals(this.selectedModels.get(m.modelName))) picked.add(m);
        }
        return picked;
    }

    private void startDownload(List<ModelInfo> modelsToDownload) {
        // Rejects a second run while one is active.
        if (this.state == DownloadState.DOWNLOADING) return;
        if (modelsToDownload == null || modelsToDownload.isEmpty()) {
            // The §c formatting code colours the status red; the state stays unchanged, so nothing
            // else resets.
            this.statusMessage = "§c" + Component.translatable("screen.intelligentvillagers.ollama.no_models_selected").getString();
            return;
        }
        this.state = DownloadState.DOWNLOADING;
        this.currentModelIndex = 0;
        this.totalModels = modelsToDownload.size();
        this.installedModels.clear();
        this.failedModels.clear();
        this.modelToActivate = null;
        updateButtonStates();
        // An immutable copy is used, so ticking rows during the run cannot change the list being
        // processed.
        downloadNextModel(List.copyOf(modelsToDownload), 0);
    }

    private void downloadNextModel(List<ModelInfo> models, int index) {
        // End of the chain. For example, with 3 models and one failure, the state becomes
        // PARTIAL_FAILURE and the status reads "2 installed; 1 failed.".
        if (index >= models.size()) {
            this.state = this.failedModels.isEmpty() ? DownloadState.COMPLETED : DownloadState.PARTIAL_FAILURE;
            this.statusMessage = (this.failedModels.isEmpty() ? "§a" : "§e")
                + this.installedModels.size() + text(" installiert; ", " installed; ")
                + this.failedModels.size() + text(" fehlgeschlagen. Kein Antworttest.", " failed. Inference not tested.");
            // A candidate is chosen automatically only when exactly one model was installed; the
            // set's iterator yields that name.
            this.modelToActivate = this.installedModels.size() == 1 ? this.installedModels.iterator().next() : null;
            this.currentModelProgress = 0.0F;
            this.currentModelProgressDetails = "";
            updateButtonStates();
            return;
        }
        this.currentModelIndex = index + 1;
        ModelInfo model = models.get(index);
        this.currentModelProgress = 0.0F;
        this.currentModelProgressDetails = "";
        // Retired models are counted as failed without any request to Ollama.
        if (OllamaCloudCatalog.isRetired(model.modelName)) {
            completeModel(models, index, false, text("Modell eingestellt – bitte wechseln.", "Model retired – please switch."));
            return;
        }
        this.statusMessage = "§e[" + this.currentModelIndex + "/" + this.totalModels + "] " + model.displayName;
        IntelligentVillagers.LOGGER.info("[Model Download] Downloading model {}/{}: {}", this.currentModelIndex, this.totalModels, model.modelName);
        this.ollamaClient.setModel(model.modelName);
        // Checks for the model first; a model already present counts as installed without being
        // pulled.
        this.ollamaClient.isModelAvailable().whenComplete((available, checkError) -> Minecraft.getInstance().execute(() -> {
            if (checkError != null) {
                completeModel(models, index, false, checkError.getMessage());
                return;
            }
            if (Boolean.TRUE.equals(available)) {
                IntelligentVillagers.LOGGER.info("[Model Download] Model {} is installed; inference was not tested", model.modelName);
                completeModel(models, index, true, "");
            } else {
                IntelligentVillagers.LOGGER.info("[Model Download] Pulling model: {}", model.modelName);
                // failure holds the onError text, where an empty string means no error. Atomics
                // are used because the listener may be called from a thread other than the client
                // thread.
                AtomicReference<String> failure = new AtomicReference<>("");
                AtomicInteger lastReportedPercent = new AtomicInteger(-1);
                this.ollamaClient.pullModel(new OllamaClient.ModelPullProgressListener() {
                    @Override public void onProgress(long downloadedBytes, long totalBytes, String status) {
                        // Progress events with an unknown total are ignored.
                        if (totalBytes <= 0) return;
                        // For example, 512 MB of 2048 MB gives 25; the result is clamped to 0..100
                        // against odd byte counts.
                        int percent = Math.max(0, Math.min(100, (int) (downloadedBytes * 100.0 / totalBytes)));
                        // getAndSet posts a client-thread task only when the whole percent
                        // actually changes, not for every chunk.
                        if (lastReportedPercent.getAndSet(percent) == percent) return;
                        Minecraft.getInstance().execute(() -> {
                            // Drops the update if the run has ended or has moved on to the next
                            // model.
                            if (state != DownloadState.DOWNLOADING || currentModelIndex != index + 1) return;
                            currentModelProgress = percent;
                            currentModelProgressDetails = percent + "% (" + formatFileSize(downloadedBytes) + " / " + formatFileSize(totalBytes) + ")";
                        });
                    }
                    @Override public void onCompleted() { }
                    @Override public void onError(String error) { failure.set(error == null ? "Download failed" : error); }
                }).whenComplete((success, pullError) -> Minecraft.getInstance().execute(() -> {
                    // The pull counts as failed on an exception, on a result other than true, or
                    // if onError reported a message.
                    if (pullError != null || !Boolean.TRUE.equals(success) || !failure.get().isBlank()) {
                        completeModel(models, index, false, pullError == null ? failure.get() : pullError.getMessage());
                        return;
                    }
                    // After a successful pull the model is checked again, and only a confirmed
                    // presence counts as installed. The message passed along is only logged when
                    // the model is marked as failed.
                    ollamaClient.isModelAvailable().whenComplete((installed, verifyError) -> Minecraft.getInstance().execute(() ->
                        completeModel(models, index, verifyError == null && Boolean.TRUE.equals(installed),
                            verifyError == null ? text("Installation nicht bestätigt.", "Installation not confirmed.") : verifyError.getMessage())));
                }));
            }
        }));
    }

    /**
     * Records one outcome, then continues with the next index. A model that became retired in the
     * meantime is recorded as failed even if the install succeeded.
     */
    private void completeModel(List<ModelInfo> models, int index, boolean success, String error) {
        String name = models.get(index).modelName;
        if (success && !OllamaCloudCatalog.isRetired(name)) installedModels.add(name);
        else {
            failedModels.add(name);
            IntelligentVillagers.LOGGER.warn("[Model Download] Model {} not installed: {}", name, error);
        }
        downloadNextModel(models, index + 1);
    }

    private void activateChatModel() {
        // Repeats the same conditions that decide whether the button is active, so a stale click
        // does nothing.
        if (this.modelToActivate == null || !this.installedModels.contains(this.modelToActivate)
                || OllamaCloudCatalog.isRetired(this.modelToActivate))
            return;
        // Writes the chat model to the config, then has OllamaInitHandler check the new selection.
        LocalAIConfig.setSelectedChatModel(this.modelToActivate);
        OllamaInitHandler.checkSelection();
        this.statusMessage = "§a" + text("Chatmodell ausgewählt: ", "Selected chat model: ") + this.modelToActivate;
        updateButtonStates();
    }

    /**
     * Uses binary units. For example, 1536 bytes gives "1.5 KB". String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    private String formatFileSize(long bytes) {
        if (bytes >= 1024 * 1024 * 1024) return String.format("%.1f GB", bytes / (1024.0 * 1024 * 1024));
        if (bytes >= 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        if (bytes >= 1024) return String.format("%.1f KB", bytes / 1024.0);
        return bytes + " B";
    }

    /**
     * On first launch, goes on to PiperSetupScreen if PiperSetupConfig says that setup was not
     * shown yet, and passes previousScreen along. Otherwise it returns to previousScreen.
     * handleContinue follows the same path.
     */
    private void handleSkip() {
        if (this.showFromFirstLaunch) {
            PiperSetupConfig.load();
            if (!PiperSetupConfig.isPiperSetupShown()) {
                if (this.minecraft != null) {
                    this.minecraft.setScreen(new PiperSetupScreen(this.previousScreen));
                }
            } else {
                closeScreen();
            }
        } else {
            closeScreen();
        }
    }

    private void handleContinue() {
        if (this.showFromFirstLaunch) {
            PiperSetupConfig.load();
            if (!PiperSetupConfig.isPiperSetupShown()) {
                if (this.minecraft != null) {
                    this.minecraft.setScreen(new PiperSetupScreen(this.previousScreen));
                }
            } else {
                closeScreen();
            }
        } else {
            closeScreen();
        }
    }

    private void closeScreen() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.previousScreen);
        }
    }

    private void updateButtonStates() {
        // Returns until init has created the buttons.
        if (this.downloadRequiredButton == null || this.useChatModelButton == null) return;
        boolean isDownloading = this.state == DownloadState.DOWNLOADING;
        boolean isCompleted = this.state == DownloadState.COMPLETED || this.state == DownloadState.PARTIAL_FAILURE;
        this.downloadRequiredButton.active = !isDownloading && !buildRequiredOnlyList().isEmpty();
        if (this.downloadSelectedButton != null) this.downloadSelectedButton.active = !isDownloading && !buildSelectedList().isEmpty();
        this.refreshCatalogButton.active = !isDownloading && !this.catalogLoading;
        // Skip stays visible until a run finishes; then continue takes its place.
        this.skipButton.visible = !isCompleted;
        this.skipButton.active = !isDownloading;
        this.continueButton.visible = isCompleted;
        this.useChatModelButton.active = !isDownloading && this.modelToActivate != null
            && this.installedModels.contains(this.modelToActivate) && !OllamaCloudCatalog.isRetired(this.modelToActivate);
        // The tooltip only depends on whether a candidate exists, not on whether the button is
        // active.
        this.useChatModelButton.setTooltip(Tooltip.create(Component.literal(
            this.modelToActivate == null
                ? text("Erst installieren; danach genau ein installiertes Modell in der Liste wählen.",
                    "Install first, then choose one installed model in the list.")
                : this.modelToActivate + text(" – bewusst als Chatmodell auswählen. Kein Antworttest.",
                    " – explicitly select as chat model. Inference not tested."))));
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // An opaque fill stands in for the vanilla background, which renderBackground suppresses.
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);

        int centerX = this.width / 2;
        int panelWidth = Math.max(30, Math.min(520, this.width - 24));
        int panelLeft = centerX - panelWidth / 2;
        int panelRight = panelLeft + panelWidth;
        // Clips the header to the band above the list, so long text cannot spill into the rows.
        guiGraphics.enableScissor(panelLeft, 26, panelRight, LIST_TOP - 2);
        drawCenteredLine(guiGraphics, "§6" + text("Ollama-Modelle installieren und auswählen", "Install and select Ollama models"), centerX, 29);

        List<FormattedCharSequence> intro = this.font.split(
            Component.literal(text("Cloud braucht ein Ollama-Konto und Internet. Installation und Chatmodell-Auswahl sind getrennt; kein Antworttest.",
                "Cloud needs an Ollama account and internet. Installation and chat selection are separate; inference is not tested.")), panelWidth - 8);
        // At most two wrapped intro lines are drawn; any further lines are dropped.
        for (int i = 0; i < Math.min(2, intro.size()); i++) {
            guiGraphics.drawString(this.font, intro.get(i), panelLeft + 4, 43 + i * 10, 0xFFBFC7D5, false);
        }

        // Shows the loading text while refreshing. Otherwise it reports whether at least one
        // listed cloud model has CURRENT status in the catalog.
        String catalogMessage = this.catalogLoading ? text("Cloudkatalog wird geprüft …", "Checking cloud catalog …")
            : this.cloudModels.stream().anyMatch(m -> OllamaCloudCatalog.status(m.modelName) == OllamaCloudCatalog.Availability.CURRENT)
                ? text("Cloudangebote aus dem Katalog; Inferenz nicht geprüft.", "Cloud offers from catalog; inference not tested.")
                : text("Cloudkatalog nicht bestätigt; Vorschläge manuell prüfen.", "Cloud catalog not confirmed; check suggested models manually.");
        guiGraphics.drawString(this.font, this.font.plainSubstrByWidth(catalogMessage, panelWidth - 8), panelLeft + 4, 68, 0xFF8AC5EB, false);
        guiGraphics.disableScissor();

        List<ModelInfo> entries = buildAllList();
        int rows = visibleRows();
        // The scroll is clamped again on every frame, because a resize can change the number of
        // visible rows.
        this.scroll = Math.min(this.scroll, Math.max(0, entries.size() - rows));
        // Cleared before drawing; drawSelectableRow adds an entry for each row it draws.
        this.modelRowBounds.clear();
        guiGraphics.enableScissor(panelLeft, LIST_TOP, panelRight, listBottom());
        for (int i = 0; i < rows && this.scroll + i < entries.size(); i++) {
            drawSelectableRow(guiGraphics, entries.get(this.scroll + i), panelLeft, panelRight - 6, LIST_TOP + i * MODEL_ROW_HEIGHT, mouseX, mouseY);
        }
        if (entries.size() > rows) {
            int trackHeight = listBottom() - LIST_TOP;
            // The thumb size is proportional to the visible share. Track 230, 10 rows, 13 entries:
            // thumb 176; at scroll 3 of max 3, thumbY = LIST_TOP + 54.
            int thumbHeight = Math.max(10, trackHeight * rows / entries.size());
            int thumbY = LIST_TOP + (trackHeight - thumbHeight) * this.scroll / Math.max(1, entries.size() - rows);
            guiGraphics.fill(panelRight - 3, LIST_TOP, panelRight, listBottom(), 0xFF444444);
            guiGraphics.fill(panelRight - 3, thumbY, panelRight, thumbY + thumbHeight, 0xFF8AC5EB);
        }
        guiGraphics.disableScissor();

        // The status line sits 80 px above the bottom and is clipped to the panel width.
        if (!this.statusMessage.isEmpty()) {
            int statusY = this.height - 80;
            guiGraphics.fill(panelLeft, statusY - 2, panelRight, statusY + 11, 0xCC000000);
            guiGraphics.enableScissor(panelLeft + 4, statusY, panelRight - 4, statusY + 11);
            guiGraphics.drawString(this.font, this.statusMessage, panelLeft + 4, statusY, 0xFFFFFFFF, false);
            guiGraphics.disableScissor();
        }

        // Progress Bar
        if (this.state == DownloadState.DOWNLOADING && this.currentModelProgress > 0) {
            // The bar only appears once the current model has reported a progress above zero.
            int progressBarY = this.height - 65;
            int progressBarWidth = Math.min(300, this.width - 40);
            int progressBarHeight = 8;
            int progressBarX = centerX - progressBarWidth / 2;

            // Hintergrund
            guiGraphics.fill(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + progressBarHeight, 0xFF333333);

            // Fortschrittsbalken (grün)
            int filledWidth = Math.max(0, Math.min(progressBarWidth, (int) (this.currentModelProgress / 100.0f * progressBarWidth)));
            if (filledWidth > 0) {
                guiGraphics.fill(progressBarX, progressBarY, progressBarX + filledWidth, progressBarY + progressBarHeight, 0xFF00AA00);
            }

            // Rahmen
            guiGraphics.fill(progressBarX, progressBarY, progressBarX + progressBarWidth, progressBarY + 1, 0xFF666666);
            guiGraphics.fill(progressBarX, progressBarY + progressBarHeight - 1, progressBarX + progressBarWidth, progressBarY + progressBarHeight, 0xFF666666);
            guiGraphics.fill(progressBarX, progressBarY, progressBarX + 1, progressBarY + progressBarHeight, 0xFF666666);
            guiGraphics.fill(progressBarX + progressBarWidth - 1, progressBarY, progressBarX + progressBarWidth, progressBarY + progressBarHeight, 0xFF666666);
        }

        // Widgets are drawn here, after the custom content, so the buttons stay on top of it.
        this.renderables.forEach(w -> w.render(guiGraphics, mouseX, mouseY, partialTick));
        // Hovering the status line shows a tooltip with the full status, the byte progress and the
        // names of failed models, each on its own line.
        if (mouseY >= this.height - 81 && mouseY <= this.height - 68 && !this.statusMessage.isEmpty()) {
            String detail = this.statusMessage
                + (this.currentModelProgressDetails.isBlank() ? "" : "\n" + this.currentModelProgressDetails)
                + (this.failedModels.isEmpty() ? "" : "\n" + text("Fehlgeschlagen: ", "Failed: ") + String.join(", ", this.failedModels));
            guiGraphics.renderTooltip(this.font, this.font.split(Component.literal(detail), Math.max(30, this.width - 32)), mouseX, mouseY);
        }
    }

    private int listBottom() {
        // The list ends 89 px above the bottom but always at least 1 px below LIST_TOP.
        return Math.max(LIST_TOP + 1, this.height - 89);
    }

    private int visibleRows() {
        // With height 400, listBottom is 311 and (311 - 82) / 23 = 9 rows; tiny windows still get
        // one row.
        return Math.max(1, (listBottom() - LIST_TOP) / MODEL_ROW_HEIGHT);
    }

    private void drawCenteredLine(GuiGraphics g, String text, int centerX, int y) {
        int w = this.font.width(text);
        g.drawString(this.font, text, (float) (centerX - w / 2), (float) y, 0xFFFFFFFF, false);
    }

    /**
     * Draws one row and returns the y of the next one. Later checks override the description:
     * catalog status, then installed, then failed, and the chat-selection suffix is always
     * appended last.
     */
    private int drawSelectableRow(GuiGraphics g, ModelInfo model, int left, int right, int y, int mouseX, int mouseY) {
        int rowH = MODEL_ROW_HEIGHT;
        boolean selected = Boolean.TRUE.equals(this.selectedModels.get(model.modelName));
        boolean hovered = mouseX >= left && mouseX <= right && mouseY >= y - 1 && mouseY <= y + rowH - 1;
        // The candidate highlight takes precedence over the hover shade.
        int bgColor = model.modelName.equals(this.modelToActivate) ? 0x80508090 : (hovered ? 0x80404040 : 0x40202020);
        g.fill(left, y - 1, right, y + rowH - 1, bgColor);

        // Auswahlbox: rechteckig mit Rahmen und Häkchen.
        int boxX = left + 6;
        int boxY = y + 1;
        int boxSize = 10;
        g.fill(boxX, boxY, boxX + boxSize, boxY + boxSize, 0xFF000000);
        g.fill(boxX + 1, boxY + 1, boxX + boxSize - 1, boxY + boxSize - 1,
            selected ? 0xFF2E7D32 : 0xFF555555);
        if (selected) {
            g.drawString(this.font, "§a✔", boxX + 1, boxY, 0xFFFFFFFF, false);
        }

        String cloudTag = model.isCloud ? " [Cloud]" : text(" [Lokal, optional]", " [Local, optional]");
        int textX = boxX + boxSize + 6;
        int maxWidth = Math.max(1, right - textX - 4);
        g.drawString(this.font, this.font.plainSubstrByWidth(model.displayName + cloudTag, maxWidth), textX, y + 1, 0xFFFFFFFF, false);
        String description = model.isCloud ? model.description : text("Lokales Modell; optional", "Local model; optional");
        OllamaCloudCatalog.Availability availability = OllamaCloudCatalog.status(model.modelName);
        if (availability == OllamaCloudCatalog.Availability.RETIRED) description = text("Modell eingestellt – bitte wechseln", "Model retired – please switch");
        else if (availability == OllamaCloudCatalog.Availability.UNLISTED) description = text("Nicht mehr gelistet – wechseln oder manuell prüfen", "No longer listed – switch or check manually");
        else if (availability == OllamaCloudCatalog.Availability.UNKNOWN) description = text("Katalogstatus unbekannt; kein Antworttest", "Catalog status unknown; inference not tested");
        // An installed mark replaces the catalog status unless the model is retired.
        if (this.installedModels.contains(model.modelName) && availability != OllamaCloudCatalog.Availability.RETIRED) description = text("Installiert; zum Chat auswählen", "Installed; select for chat");
        // A failure from the last run overrides every earlier description.
        if (this.failedModels.contains(model.modelName)) description = text("Installation fehlgeschlagen", "Installation failed");
        if (model.modelName.equals(LocalAIConfig.getSelectedChatModel())) description += text(" · Chat-Auswahl", " · Chat selection");
        g.drawString(this.font, this.font.plainSubstrByWidth(description, maxWidth), textX, y + 12, 0xFFABB7C8, false);
        // Registers this row's rectangle so mouseClicked can hit-test it.
        this.modelRowBounds.put(model.modelName, new int[]{left, y - 1, right, y + rowH - 1});
        return y + rowH;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Rows react only to left clicks inside the list band, and not while a run is active.
        if (this.state != DownloadState.DOWNLOADING && button == 0 && mouseY >= LIST_TOP && mouseY < listBottom()) {
            for (Map.Entry<String, int[]> entry : modelRowBounds.entrySet()) {
                int[] b = entry.getValue();
                if (mouseX >= b[0] && mouseX <= b[2] && mouseY >= b[1] && mouseY <= b[3]) {
                    String name = entry.getKey();
                    boolean current = Boolean.TRUE.equals(this.selectedModels.get(name));
                    // Flips the tick. Clicking an installed, non-retired row also makes it the
                    // candidate, whichever way the tick went.
                    this.selectedModels.put(name, !current);
                    if (this.installedModels.contains(name) && !OllamaCloudCatalog.isRetired(name)) {
                        this.modelToActivate = name;
                        this.statusMessage = text("Für Chat ausgewählt: ", "Chosen for chat: ") + name
                            + text(" – mit 'Als Chatmodell nutzen' bestätigen.", " – confirm with 'Use as chat model'.");
                    }
                    updateButtonStates();
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean shouldCloseOnEsc() { return this.state != DownloadState.DOWNLOADING; }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling outside the list band is handed to the default handling.
        if (mouseY < LIST_TOP || mouseY >= listBottom()) return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        int max = Math.max(0, buildAllList().size() - visibleRows());
        // Moves exactly one row per wheel event, whatever the scroll amount; at either end the
        // event falls through.
        if (vertical > 0 && this.scroll > 0) { this.scroll--; return true; }
        if (vertical < 0 && this.scroll < max) { this.scroll++; return true; }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Immutable row data. modelName is the key into selectedModels, modelRowBounds and the
     * installed and failed sets; description is only shown for cloud rows.
     */
    private static class ModelInfo {
        final String modelName;
        final String displayName;
        final String description;
        final boolean isCloud;
        ModelInfo(String modelName, String displayName, String description, boolean isCloud) {
            this.modelName = modelName; this.displayName = displayName; this.description = description; this.isCloud = isCloud;
        }
    }
}
