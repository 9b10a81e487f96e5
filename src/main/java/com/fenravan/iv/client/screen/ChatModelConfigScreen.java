/*
 * A client-only screen that lists chat-capable Ollama models under an "automatic" entry and lets
 * the player pick one, cycle the language override, toggle cloud-first or local-first routing,
 * open the download screen or refresh. `init` starts an asynchronous fetch of installed models
 * and, when needed, a cloud catalog check. Their callbacks hop back onto the client thread and
 * call `rebuild`, which clears and recreates every widget from the current fields. `render` draws
 * the title and a two-line status hint, and the `scroll` offset is shared by `rebuild`, the arrow
 * buttons and `mouseScrolled`.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.OllamaClient;
import com.fenravan.iv.citizen.OllamaCloudCatalog;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.event.AutoLanguageSelectorClient;
import com.fenravan.iv.event.OllamaInitHandler;
import com.fenravan.iv.language.EffectiveLanguage;
import com.fenravan.iv.language.LanguageMapper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * In-game picker for the selected chat model.
 */
@OnlyIn(Dist.CLIENT)
public class ChatModelConfigScreen extends Screen {

    /**
     * Colours are ARGB with full alpha.
     */
    private static final int COL_BG = 0xFF0E1420;
    private static final int COL_ACCENT = 0xFF4C8FE0;
    private static final int COL_DIM = 0xFF8A94A6;
    /**
     * Upper bound on list rows; the actual count comes from `visibleRowCount`, which also depends
     * on screen height.
     */
    private static final int MAX_ROWS = 7;
    private static final int ROW_H = 18;
    private static final int LIST_Y = 44;

    private final Screen parent;
    private List<String> models = new ArrayList<>();
    /**
     * Starts true so the first frame shows the loading hint before the fetch answers.
     */
    private boolean loading = true;
    private String loadError = null;
    /**
     * The pending flags stop a second request from starting while one is in flight;
     * `catalogRequested` stays true once any catalog check has begun and only selects a hint in
     * `render`.
     */
    private boolean modelQueryPending;
    private boolean catalogQueryPending;
    private boolean catalogRequested;
    /**
     * Index into `modelEntries()` of the first row shown.
     */
    private int scroll = 0;

    public ChatModelConfigScreen(Screen parent) {
        super(Component.translatable("iv.model_config.title"));
        this.parent = parent;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // An opaque fill replaces the default screen background.
        g.fill(0, 0, this.width, this.height, COL_BG);
    }

    @Override
    protected void init() {
        super.init();
        refreshModels();
        refreshCloudCatalog();
        rebuild();
    }

    private void refreshModels() {
        // Repeated Refresh clicks while a fetch is running are ignored instead of stacking
        // requests.
        if (modelQueryPending) return;
        modelQueryPending = true;
        loading = true;
        loadError = null;
        try {
            OllamaClient.getInstance().getAvailableModels().thenAccept(list -> {
                // The future may complete off the client thread, so field updates and widget
                // rebuilding are queued onto the client thread.
                Minecraft.getInstance().execute(() -> {
                    // A null result counts as an empty list; the copy lets `removeIf` work without
                    // touching the returned list.
                    models = list == null ? new ArrayList<>() : new ArrayList<>(list);
                    models.removeIf(model -> !OllamaClient.isChatCapableModelName(model));
                    loading = false;
                    modelQueryPending = false;
                    rebuild();
                });
            }).exceptionally(ex -> {
                // Only the non-null state of `loadError` is used; `render` shows a fixed
                // translated failure text, not the message.
                Minecraft.getInstance().execute(() -> {
                    loading = false;
                    modelQueryPending = false;
                    loadError = ex.getMessage();
                    rebuild();
                });
                return null;
            });
        } catch (Throwable t) {
            loading = false;
            modelQueryPending = false;
            loadError = t.getMessage();
        }
    }

    private void refreshCloudCatalog() {
        // `shouldCheck` is given both the selected model and the routing preference, so changing
        // either can start a new check.
        if (catalogQueryPending
                || !OllamaCloudCatalog.shouldCheck(LocalAIConfig.getSelectedChatModel(), LocalAIConfig.isPreferOllamaCloud())) {
            return;
        }
        catalogQueryPending = true;
        catalogRequested = true;
        // `whenComplete` fires on success and failure alike; the snapshot is ignored because rows
        // read statuses through `status()` on each rebuild.
        OllamaCloudCatalog.refreshIfNeeded().whenComplete((snapshot, error) ->
                Minecraft.getInstance().execute(() -> {
                    catalogQueryPending = false;
                    rebuild();
                }));
    }

    /**
     * Automatic is represented by an empty entry at the top of the list.
     */
    private List<String> modelEntries() {
        // Example: installed [a, b] with "c" selected gives ["", "c", a, b], so a selection that
        // is not installed stays visible; with "A" selected nothing is added because the match
        // ignores case.
        List<String> entries = new ArrayList<>();
        entries.add("");
        entries.addAll(models);
        String selected = LocalAIConfig.getSelectedChatModel();
        if (!selected.isBlank() && models.stream().noneMatch(selected::equalsIgnoreCase)) {
            entries.add(1, selected);
        }
        return entries;
    }

    private void rebuild() {
        this.clearWidgets();
        // Panel width is the screen width minus a 24px margin, clamped to 40..420; a 300px screen
        // gives 276.
        int panelW = Math.max(40, Math.min(420, this.width - 24));
        int panelX = (this.width - panelW) / 2;
        int rows = visibleRowCount();
        int listY = LIST_Y;
        // Controls stack upward from the bottom in 24px steps: back, then actions, routing and
        // language.
        int backY = this.height - 26;
        int actionsY = backY - 24;
        int routeY = actionsY - 24;
        int languageY = routeY - 24;
        List<String> entries = modelEntries();
        // If the list shrank, the scroll is pulled back so the last page stays full; with 5
        // entries and 7 rows it resets to 0.
        int visible = Math.min(rows, entries.size());
        // Clamp scroll.
        if (scroll > Math.max(0, entries.size() - rows)) scroll = Math.max(0, entries.size() - rows);

        String selected = LocalAIConfig.getSelectedChatModel();
        for (int i = 0; i < visible; i++) {
            int index = scroll + i;
            if (index >= entries.size()) break;
            String model = entries.get(index);
            boolean isAuto = model.isEmpty();
            // The automatic row is active when the stored selection is blank; named rows match it
            // ignoring case.
            boolean active = isAuto ? selected.isBlank() : model.equalsIgnoreCase(selected);
            OllamaCloudCatalog.Availability availability = OllamaCloudCatalog.status(model);
            // Only named entries can be retired; the automatic row never is.
            boolean retired = !isAuto && availability == OllamaCloudCatalog.Availability.RETIRED;
            String modelHint = modelHint(model);
            // The § codes are Minecraft formatting codes: green marks the active row, gray the
            // others, aqua the cloud tag, red and yellow the catalog warnings.
            String label = (active ? "§a> " : "§7  ")
                    + (isAuto ? Component.translatable("iv.model_config.automatic").getString() : model)
                    + (!isAuto && OllamaCloudCatalog.isCloudModel(model) ? " §b[Cloud]" : "")
                    + (retired ? text(" §c[eingestellt]", " §c[retired]")
                    : (availability == OllamaCloudCatalog.Availability.UNLISTED
                    ? text(" §e[nicht gelistet]", " §e[unlisted]") : ""));
            Button choice = Button.builder(Component.literal(label), b -> {
                // Choosing automatic stores an empty string; the catalog check then reruns for the
                // new choice and the rebuild moves the marker.
                LocalAIConfig.setSelectedChatModel(isAuto ? "" : model);
                OllamaInitHandler.checkSelection();
                refreshCloudCatalog();
                rebuild();
            }).bounds(panelX + 8, listY + i * ROW_H, panelW - 16, 16)
                    .tooltip(Tooltip.create(Component.literal(
                            isAuto ? Component.translatable("iv.model_config.automatic").getString()
                                    : model + (modelHint.isBlank() ? "" : "\n" + modelHint))))
                    .build();
            // A retired model stays listed but cannot be clicked.
            choice.active = !retired;
            addRenderableWidget(choice);
        }

        // Scroll buttons (only if there are more entries).
        if (entries.size() > rows) {
            // Arrows appear only when entries overflow the rows; ▼ stops at the same maximum used
            // by the clamp above.
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (scroll > 0) { scroll--; rebuild(); }
            }).bounds(panelX + panelW - 20, listY - 18, 16, 16).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                if (scroll < Math.max(0, entries.size() - rows)) { scroll++; rebuild(); }
            }).bounds(panelX + panelW - 40, listY - 18, 16, 16).build());
        }

        // Cycles between following Minecraft's language and the fixed languages.
        addRenderableWidget(Button.builder(languageLabel(), b -> {
            cycleLanguage();
            rebuild();
        }).bounds(panelX + 8, languageY, panelW - 16, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable(LocalAIConfig.isPreferOllamaCloud()
                        ? "iv.model_config.route_ollama_cloud_first"
                        : "iv.model_config.route_local_first"),
                b -> {
                    // Flipping the preference can make `shouldCheck` pass, so a catalog check may
                    // start here.
                    LocalAIConfig.setPreferOllamaCloud(!LocalAIConfig.isPreferOllamaCloud());
                    OllamaInitHandler.checkSelection();
                    refreshCloudCatalog();
                    rebuild();
                }).bounds(panelX + 8, routeY, panelW - 16, 20).build());

        // This screen is passed as parent, so backing out of the download screen returns here and
        // `init` runs again, refetching models.
        addRenderableWidget(Button.builder(Component.translatable("iv.model_config.download_more"),
                b -> Minecraft.getInstance().setScreen(new OllamaModelDownloadScreen(this, false)))
                .bounds(panelX + 8, actionsY, (panelW - 24) / 2, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.model_config.refresh"), b -> {
            refreshModels();
            refreshCloudCatalog();
            rebuild();
        }).bounds(panelX + 16 + (panelW - 24) / 2, actionsY, (panelW - 24) / 2, 20).build());
        // Back button returns to the parent screen.
        addRenderableWidget(Button.builder(CommonComponents.backLabel(), b -> Minecraft.getInstance().setScreen(parent))
                .bounds(this.width / 2 - 60, backY, 120, 20).build());
    }

    /**
     * Options are "" (follow Minecraft) followed by the supported languages; the current override
     * is found ignoring case, and an unmatched value counts as index 0.
     */
    private void cycleLanguage() {
        List<String> options = new ArrayList<>();
        options.add("");
        options.addAll(LanguageMapper.getSupportedLanguages());
        String current = LocalAIConfig.getLanguageOverride();
        int index = 0;
        for (int i = 0; i < options.size(); i++) {
            if (options.get(i).equalsIgnoreCase(current)) {
                index = i;
                break;
            }
        }
        // Advances one step with wraparound: with options ["", x, y] and current y, (2 + 1) % 3 =
        // 0 selects following Minecraft again.
        LocalAIConfig.setLanguageOverride(options.get((index + 1) % options.size()));
        try {
            AutoLanguageSelectorClient.syncLanguageToServer();
        } catch (Throwable ignored) {
            // Syncing to the server is best-effort.
        }
    }

    private Component languageLabel() {
        // When following Minecraft, the label names the game's current language; otherwise it
        // names the fixed effective language.
        if (EffectiveLanguage.isFollowingMinecraft()) {
            return Component.translatable("iv.model_config.language_auto",
                    LanguageMapper.getLanguageDisplayName(
                            EffectiveLanguage.minecraftLanguage()));
        }
        return Component.translatable("iv.model_config.language_fixed",
                EffectiveLanguage.displayName());
    }

    private static String text(String german, String english) {
        // German text is chosen when the effective language code starts with "de", English
        // otherwise; used for strings that have no translation key.
        return EffectiveLanguage.get().startsWith("de") ? german : english;
    }

    private String modelHint(String model) {
        if (model == null || model.isBlank()) return "";
        // Catalog warnings come first; a listed or otherwise unflagged model is reported only
        // after a successful fetch shows it is not installed.
        return switch (OllamaCloudCatalog.status(model)) {
            case RETIRED -> text("Modell eingestellt – bitte ein anderes Chatmodell wählen.",
                    "Model retired – please choose another chat model.");
            case UNLISTED -> text("Nicht mehr im Cloudkatalog gelistet – bitte wechseln oder manuell prüfen.",
                    "No longer listed in the cloud catalog – please switch or check manually.");
            case UNKNOWN -> text("Cloudkatalog noch nicht bestätigt; Installation ist kein Antworttest.",
                    "Cloud catalog not confirmed yet; installation is not an inference test.");
            default -> (!loading && loadError == null && models.stream().noneMatch(model::equalsIgnoreCase))
                    ? text("Auswahl in Ollama nicht installiert – Modell installieren oder wechseln.",
                    "Selected model is not installed in Ollama – install it or switch.") : "";
        };
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Must match the geometry in `rebuild` so text lines up with the buttons.
        int panelW = Math.max(40, Math.min(420, this.width - 24));
        int panelX = (this.width - panelW) / 2;
        // Clip text drawing to the panel width.
        g.enableScissor(panelX, 0, panelX + panelW, this.height);
        g.drawCenteredString(this.font, this.title, this.width / 2, 10, COL_ACCENT);
        g.drawString(this.font, Component.translatable("iv.model_config.installed").getString(),
                panelX + 8, 30, COL_DIM, false);

        // Priority: a model warning in amber, else catalog progress, else the catalog disclaimer;
        // then loading fills only a blank hint, a load failure overrides everything in red, and
        // "none installed" fills only a blank hint.
        String hint = modelHint(LocalAIConfig.getSelectedChatModel());
        int color = hint.isBlank() ? COL_DIM : 0xFFFFC66D;
        if (hint.isBlank() && catalogQueryPending) {
            hint = text("Cloudkatalog wird geprüft …", "Checking cloud catalog …");
        } else if (hint.isBlank() && catalogRequested) {
            hint = text("Katalogstatus ist kein Antworttest des Modells.",
                    "Catalog status does not verify model inference.");
        }
        if (loading) {
            if (hint.isBlank()) hint = Component.translatable("iv.model_config.loading").getString();
        } else if (loadError != null) {
            hint = Component.translatable("iv.model_config.load_failed").getString();
            color = 0xFFE5534B;
        } else if (models.isEmpty() && hint.isBlank()) {
            hint = Component.translatable("iv.model_config.none_installed").getString();
        }
        // The list ends at most at height - 140 (44 + rows × 18 ≤ height - 140), and the language
        // button starts at height - 98, so two 10px lines at height - 128 fit between them.
        int hintY = this.height - 128;
        List<FormattedCharSequence> lines = font.split(Component.literal(hint), panelW - 16);
        // Anything past two wrapped lines is dropped.
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            g.drawString(font, lines.get(i), panelX + 8, hintY + i * 10, color, false);
        }
        g.disableScissor();
    }

    private int visibleRowCount() {
        // Example: height 360 leaves 176px, which fits 9 rows, capped to 7; a tiny screen still
        // gets 1 row.
        int available = this.height - LIST_Y - 140;
        return Math.max(1, Math.min(MAX_ROWS, available / ROW_H));
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        int rows = visibleRowCount();
        int max = Math.max(0, modelEntries().size() - rows);
        // Wheel up (positive `sy`) moves toward the top; the event counts as handled only when the
        // offset changed.
        if (sy > 0 && scroll > 0) { scroll--; rebuild(); return true; }
        if (sy < 0 && scroll < max) { scroll++; rebuild(); return true; }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public void onClose() {
        // Escape returns to the parent screen instead of closing all screens.
        Minecraft.getInstance().setScreen(parent);
    }

    /**
     * The nested class shares the name of the vanilla class, so the vanilla back label is reached
     * through its fully qualified name.
     */
    private static final class CommonComponents {
        static Component backLabel() {
            return net.minecraft.network.chat.CommonComponents.GUI_BACK;
        }
    }
}
