/*
 * Lets the player pick which text-to-speech voice models to fetch before moving on to a following
 * screen. A fixed list of models is built in the constructor and drawn as a scrolling list, with a
 * language header wherever the language label changes. A left click on a row flips that model's
 * selection and recomputes selectedCount, which feeds the bottom text and the Download Selected
 * label each frame. The three bottom buttons hand control to VoiceModelDownloadManager and then
 * switch to a progress screen or straight to nextScreen. Escape and onClose are disabled, so the
 * buttons are the only way out.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.ui.VrrwCosmos;
import com.fenravan.iv.client.ui.VrrwUiKit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen for selecting which voice models to download.
 * Lists all available voice models grouped by language; clicking a model toggles its selection.
 */
public class VoiceModelSelectionScreen extends Screen {

    private final Screen previousScreen;
    /**
     * Where the flow continues: opened directly by Skip, and handed to the progress screen by both
     * download actions.
     */
    private final Screen nextScreen;

    // Buttons
    private Button downloadAllButton;
    /**
     * Its label is created with a count of 0 in init() and rewritten with selectedCount on every
     * render call.
     */
    private Button downloadSelectedButton;
    private Button skipButton;

    // Layout constants
    private static final int BUTTON_WIDTH = 140;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 5;
    /**
     * Top of the list area, used as the scissor top, as the hover and click lower bound and as the
     * origin of the click and scroll arithmetic.
     */
    private static final int LIST_START_Y = 45;
    /**
     * Vertical step per model row; render, click hit-testing and scroll height must all advance by
     * this same amount.
     */
    private static final int MODEL_HEIGHT = 18;
    private static final int ITEM_PADDING_LEFT = 20; // Indented to show it's under a language
    /**
     * Hover and click both test currentY to currentY + 16 inclusively, so with an 18-pixel step
     * one pixel row between two items belongs to neither.
     */
    private static final int ITEM_CLICK_HEIGHT = MODEL_HEIGHT - 2; // Height of clickable area

    // Dynamic list end position - 55px from bottom for buttons
    private int listEndY() {
        // Recomputed on each call so it follows window resizes; with a height of 240 the list ends
        // at y 185, leaving 140 pixels of visible list.
        return this.height - 55;
    }

    // Available voice models
    private static class VoiceModel {
        /**
         * The value handed to VoiceModelDownloadManager.addModelToDownload when this model is
         * selected.
         */
        String id;
        String language;
        String speaker;
        String description;
        /**
         * Flipped only by mouseClicked, and shown as a green "+" or red "-" prefix.
         */
        boolean selected = false;

        VoiceModel(String id, String language, String speaker, String description) {
            this.id = id;
            this.language = language;
            this.speaker = speaker;
            this.description = description;
        }
    }

    /**
     * List order drives layout: headers, row positions and click hit-testing all walk this list in
     * the same order.
     */
    private final List<VoiceModel> voiceModels = new ArrayList<>();
    /**
     * Pixels scrolled down from the top of the list, kept between 0 and the maximum computed in
     * mouseScrolled.
     */
    private double scrollOffset = 0.0;
    /**
     * Cached count of models with selected set, kept in step by calling updateSelectedCount after
     * every toggle.
     */
    private int selectedCount = 0;

    /**
     * Models are built once per screen instance, so selections and scroll survive init() being
     * rerun on a resize.
     */
    public VoiceModelSelectionScreen(Screen previousScreen, Screen nextScreen) {
        super(Component.translatable("screen.intelligentvillagers.voice_model.constructor_title"));
        this.previousScreen = previousScreen;
        this.nextScreen = nextScreen;
        initializeVoiceModels();
    }

    /**
     * Headers are emitted per run of equal language labels, so a label that returns after a
     * different one, as "Español" does after the Mexico entry, gets a second header.
     */
    private void initializeVoiceModels() {
        // German models
        voiceModels.add(new VoiceModel("de_DE-thorsten-high", "🇩🇪 Deutsch", "Thorsten (Hoch)", "Hochwertige männliche Stimme - EMPFOHLEN"));
        voiceModels.add(new VoiceModel("de_DE-thorsten-medium", "🇩🇪 Deutsch", "Thorsten (Medium)", "Natürliche männliche Stimme"));
        voiceModels.add(new VoiceModel("de_DE-thorsten-low", "🇩🇪 Deutsch", "Thorsten (Niedrig)", "Kompakte Stimme - kleine Dateigröße"));
        voiceModels.add(new VoiceModel("de_DE-eva_k-x_low", "🇩🇪 Deutsch", "Eva K (X-Low)", "Weibliche Stimme - sehr kompakt"));
        voiceModels.add(new VoiceModel("de_DE-kerstin-x_low", "🇩🇪 Deutsch", "Kerstin (X-Low)", "Alternative weibliche Stimme"));

        // English models
        voiceModels.add(new VoiceModel("en_GB-alan-medium", "🇬🇧 English (GB)", "Alan (Medium)", "Britische männliche Stimme"));
        voiceModels.add(new VoiceModel("en_GB-alan-low", "🇬🇧 English (GB)", "Alan (Low)", "Kompakte britische Stimme"));
        voiceModels.add(new VoiceModel("en_US-lessac-medium", "🇺🇸 English (US)", "Lessac (Medium)", "Amerikanische männliche Stimme"));
        voiceModels.add(new VoiceModel("en_US-lessac-low", "🇺🇸 English (US)", "Lessac (Low)", "Kompakte amerikanische Stimme"));
        voiceModels.add(new VoiceModel("en_US-hfc_female-medium", "🇺🇸 English (US)", "HFC Female (Medium)", "Amerikanische weibliche Stimme"));
        voiceModels.add(new VoiceModel("en_US-ryan-high", "🇺🇸 English (US)", "Ryan (Hoch)", "Hochwertige männliche Stimme"));

        // French models
        voiceModels.add(new VoiceModel("fr_FR-siwis-medium", "🇫🇷 Français", "Siwis (Medium)", "Französische weibliche Stimme"));
        voiceModels.add(new VoiceModel("fr_FR-tom-medium", "🇫🇷 Français", "Tom (Medium)", "Französische männliche Stimme"));
        voiceModels.add(new VoiceModel("fr_FR-gilles-low", "🇫🇷 Français", "Gilles (Low)", "Kompakte französische Stimme"));

        // Spanish models
        voiceModels.add(new VoiceModel("es_ES-carrie-medium", "🇪🇸 Español", "Carrie (Medium)", "Spanische weibliche Stimme"));
        voiceModels.add(new VoiceModel("es_MX-mariposa-medium", "🇲🇽 Español (Mexico)", "Mariposa (Medium)", "Mexikanische weibliche Stimme"));
        voiceModels.add(new VoiceModel("es_ES-carlos-medium", "🇪🇸 Español", "Carlos (Medium)", "Spanische männliche Stimme"));

        // Italian models
        voiceModels.add(new VoiceModel("it_IT-judy-medium", "🇮🇹 Italiano", "Judy (Medium)", "Italienische weibliche Stimme"));
        voiceModels.add(new VoiceModel("it_IT-carlo-medium", "🇮🇹 Italiano", "Carlo (Medium)", "Italienische männliche Stimme"));

        // Portuguese models
        voiceModels.add(new VoiceModel("pt_BR-faber-medium", "🇧🇷 Português (Brazil)", "Faber (Medium)", "Brasilianische männliche Stimme"));
        voiceModels.add(new VoiceModel("pt_PT-tugão-medium", "🇵🇹 Português (Portugal)", "Tugão (Medium)", "Portugiesische männliche Stimme"));
        voiceModels.add(new VoiceModel("pt_BR-mariana-x_low", "🇧🇷 Português (Brazil)", "Mariana (X-Low)", "Brasilianische kompakte Stimme"));

        // Dutch models
        voiceModels.add(new VoiceModel("nl_NL-mls-medium", "🇳🇱 Nederlands", "MLS (Medium)", "Niederländische Stimme"));
        voiceModels.add(new VoiceModel("nl_NL-betty-medium", "🇳🇱 Nederlands", "Betty (Medium)", "Alternative niederländische Stimme"));

        // Polish models
        voiceModels.add(new VoiceModel("pl_PL-darkman-medium", "🇵🇱 Polski", "Darkman (Medium)", "Polnische männliche Stimme"));
        voiceModels.add(new VoiceModel("pl_PL-malgorzata-medium", "🇵🇱 Polski", "Małgorzata (Medium)", "Polnische weibliche Stimme"));

        // Russian models
        voiceModels.add(new VoiceModel("ru_RU-irina-medium", "🇷🇺 Русский", "Irina (Medium)", "Russische weibliche Stimme"));
        voiceModels.add(new VoiceModel("ru_RU-dmitri-medium", "🇷🇺 Русский", "Dmitri (Medium)", "Russische männliche Stimme"));

        // Chinese models
        voiceModels.add(new VoiceModel("zh_CN-huayan-medium", "🇨🇳 中文 (Mandarin)", "Huayan (Medium)", "Chinesische Stimme"));

        // Japanese models
        voiceModels.add(new VoiceModel("ja_JP-kokoro-medium", "🇯🇵 日本語", "Kokoro (Medium)", "Japanische Stimme"));

        // Korean models
        voiceModels.add(new VoiceModel("ko_KR-kss-medium", "🇰🇷 한국어", "KSS (Medium)", "Koreanische Stimme"));

        // Vietnamese models
        voiceModels.add(new VoiceModel("vi_VN-25hours-single-low", "🇻🇳 Tiếng Việt", "25Hours (Low)", "Vietnamesische Stimme"));

        // Turkish models
        voiceModels.add(new VoiceModel("tr_TR-koral-medium", "🇹🇷 Türkçe", "Koral (Medium)", "Türkische Stimme"));

        // Greek models
        voiceModels.add(new VoiceModel("el_GR-interceptor-low", "🇬🇷 Ελληνικά", "Interceptor (Low)", "Griechische Stimme"));

        // Ukrainian models
        voiceModels.add(new VoiceModel("uk_UA-lada-x_low", "🇺🇦 Українська", "Lada (X-Low)", "Ukrainische Stimme"));

        // Finnish models
        voiceModels.add(new VoiceModel("fi_FI-harri-low", "🇫🇮 Suomi", "Harri (Low)", "Finnische Stimme"));
    }

    @Override
    protected void init() {
        super.init();


        // Buttons at bottom
        int bottomButtonY = this.height - 28;
        // Three 140-pixel buttons plus two 5-pixel gaps give 430 pixels; on a 480-wide window
        // startX is (480 - 430) / 2 = 25.
        int totalButtonsWidth = (BUTTON_WIDTH * 3) + (BUTTON_SPACING * 2);
        int startX = (this.width - totalButtonsWidth) / 2;

        // Download All button
        downloadAllButton = this.addRenderableWidget(new VrrwButton(
                startX,
                bottomButtonY,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.literal("✓ " + String.format(Component.translatable("screen.intelligentvillagers.voice_model.download_all").getString(), voiceModels.size())),
                button -> onDownloadAll(),
                0xFF6FE7FF
        ));

        // Download Selected button
        downloadSelectedButton = this.addRenderableWidget(new VrrwButton(
                startX + BUTTON_WIDTH + BUTTON_SPACING,
                bottomButtonY,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.literal("✓ " + String.format(Component.translatable("screen.intelligentvillagers.voice_model.download_selected").getString(), 0)),
                button -> onDownloadSelected(),
                0xFF6FE7FF
        ));

        // Skip button
        skipButton = this.addRenderableWidget(new VrrwButton(
                startX + (BUTTON_WIDTH + BUTTON_SPACING) * 2,
                bottomButtonY,
                BUTTON_WIDTH,
                BUTTON_HEIGHT,
                Component.literal("✗ " + Component.translatable("screen.intelligentvillagers.voice_model.skip").getString()),
                button -> onSkip(),
                0xFF6FE7FF
        ));
    }

    /**
     * Paints a full-screen fill, then the title, description and list, then the count text and the
     * buttons on top.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dark background
        guiGraphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);

        // Title
        String title = Component.translatable("screen.intelligentvillagers.voice_model.title").getString();
        int titleWidth = font.width(title);
        guiGraphics.drawString(font, title, (this.width / 2) - (titleWidth / 2), 10.0F, 0xFFFFFF, true);

        // Description
        String description = Component.translatable("screen.intelligentvillagers.voice_model.description").getString();
        int descWidth = font.width(description);
        guiGraphics.drawString(font, description, (this.width / 2) - (descWidth / 2), 25.0F, 0xFFDD99, true);

        // Voice model list
        renderVoiceModelList(guiGraphics, mouseX, mouseY);

        // Bottom info - just below the list area
        int dynamicListEnd = listEndY();
        // The translated pattern is formatted with two numbers in this order: total models, then
        // selected models.
        String countText = String.format(Component.translatable("screen.intelligentvillagers.voice_model.available").getString(), voiceModels.size(), selectedCount);
        int countWidth = font.width(countText);
        guiGraphics.drawString(font, countText, (float) ((this.width / 2) - (countWidth / 2)), (float) (dynamicListEnd + 3), 0xAAAAFF, true);

        // Update Download Selected button text with current count
        if (downloadSelectedButton != null) {
            // Refreshed every frame so the label never lags behind a click; the null check covers
            // any render before init() has created the button.
            downloadSelectedButton.setMessage(Component.literal("✓ " + String.format(Component.translatable("screen.intelligentvillagers.voice_model.download_selected").getString(), selectedCount)));
        }

        // The widgets added in init() are drawn here because this render does not call
        // super.render.
        this.renderables.forEach(w -> w.render(guiGraphics, mouseX, mouseY, partialTick));
    }

    /**
     * Draws headers and rows clipped to the list band, placing each row in screen space shifted up
     * by scrollOffset.
     */
    private void renderVoiceModelList(GuiGraphics graphics, int mouseX, int mouseY) {
        // Dynamic list end position
        int dynamicListEnd = listEndY();

        // Enable scissor for scrolling
        graphics.enableScissor(10, LIST_START_Y, this.width - 10, dynamicListEnd);

        // Screen-space y of the next element; at scrollOffset 30 the first header is drawn at y
        // 15, above the band, and clipped away by the scissor.
        int currentY = LIST_START_Y - (int) scrollOffset;
        String currentLanguage = "";

        for (int i = 0; i < voiceModels.size(); i++) {
            VoiceModel model = voiceModels.get(i);

            // Language grouping header
            if (!model.language.equals(currentLanguage)) {
                // Skips the 3-pixel group gap before the first header, since currentLanguage
                // starts empty.
                if (!currentLanguage.isEmpty()) {
                    currentY += 3; // Small spacing between language groups
                }
                graphics.drawString(font, model.language, (float) ITEM_PADDING_LEFT, currentY, 0xFFD700, true);
                currentY += 15;
                currentLanguage = model.language;
            }

            // Model item - ONLY highlight on hover (mouse pointer over item), no permanent selected highlight
            boolean isHovered = mouseX >= 15 && mouseX <= this.width - 15 &&
                    mouseY >= currentY && mouseY <= currentY + ITEM_CLICK_HEIGHT &&
                    mouseY >= LIST_START_Y && mouseY <= dynamicListEnd;

            // Only draw hover background (when mouse cursor is over item)
            if (isHovered) {
                // The hover test also requires mouseY inside the list band, so a row scrolled
                // behind the scissor edge is not highlighted through the header or button area.
                graphics.fill(15, currentY, this.width - 15, currentY + ITEM_CLICK_HEIGHT, 0xFF2A2A2A);
            }

            // Checkbox + model name - indented under language
            int color = model.selected ? 0xFF00AA00 : 0xFFAA0000;
            // Builds the row text, for example "  + Thorsten (Hoch) - Hochwertige männliche
            // Stimme" when that model is selected.
            String modelText = "  " + (model.selected ? "+" : "-") + " " + model.speaker + " - " + model.description;
            graphics.drawString(font, modelText, (float) (ITEM_PADDING_LEFT + 5), currentY, color, true);

            // Rows advance by 18 pixels while the click band is 16 high, leaving the gap described
            // at ITEM_CLICK_HEIGHT.
            currentY += MODEL_HEIGHT;
        }

        // Must be paired with enableScissor above, or the clipping would also cut off the text and
        // buttons drawn after the list.
        graphics.disableScissor();
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Right and middle clicks go straight to the default handling and never toggle a model.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);

        int dynamicListEnd = listEndY();

        // Check if click is in voice model list area
        if (mouseX >= 15 && mouseX <= this.width - 15 &&
            mouseY >= LIST_START_Y && mouseY <= dynamicListEnd) {

            // Calculate which item was clicked
            int clickY = (int) (mouseY - LIST_START_Y + scrollOffset);
            // Positions here are relative to the list top and exclude the scroll, mirroring
            // renderVoiceModelList; the header height, group gap and row step must match it
            // exactly or clicks would hit the wrong row.
            int currentY = 0;
            String currentLanguage = "";

            for (VoiceModel model : voiceModels) {
                if (!model.language.equals(currentLanguage)) {
                    if (!currentLanguage.isEmpty()) {
                        currentY += 3;
                    }
                    currentY += 15;
                    currentLanguage = model.language;
                }

                // Check if we clicked on this model
                if (clickY >= currentY && clickY <= currentY + ITEM_CLICK_HEIGHT) {
                    // Returns right after the first match, so one click toggles at most one model;
                    // a click on a header or gap matches nothing and falls through to the buttons.
                    model.selected = !model.selected;
                    updateSelectedCount();
                    return true;
                }

                currentY += MODEL_HEIGHT;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int dynamicListEnd = listEndY();
        // Scrolling only reacts over the same band used for clicking; elsewhere the event passes
        // to the default handling.
        if (mouseX >= 15 && mouseX <= this.width - 15 && mouseY >= LIST_START_Y && mouseY <= dynamicListEnd) {
            // Total list height including language headers and group spacing
            int contentHeight = 0;
            // Sums the same layout as rendering: the current list has 22 header runs (22 × 15), 21
            // gaps (21 × 3) and 36 rows (36 × 18), 1041 pixels in total.
            String currentLanguage = "";
            for (VoiceModel model : voiceModels) {
                if (!model.language.equals(currentLanguage)) {
                    if (!currentLanguage.isEmpty()) {
                        contentHeight += 3;
                    }
                    contentHeight += 15;
                    currentLanguage = model.language;
                }
                contentHeight += MODEL_HEIGHT;
            }
            // The list can scroll until its last row reaches the band bottom; with a 140-pixel
            // band maxScroll is 1041 - 140 = 901, and 0 when everything fits.
            double maxScroll = Math.max(0, contentHeight - (dynamicListEnd - LIST_START_Y));
            // Each wheel notch moves 10 pixels, wheel up (positive scrollY) moving toward the top;
            // for example, offset 5 with scrollY 1 gives -5, which is clamped to 0.
            scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - scrollY * 10));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private void updateSelectedCount() {
        // Recounts from the list rather than adjusting by one, so the count cannot drift from the
        // actual flags.
        selectedCount = (int) voiceModels.stream().filter(m -> m.selected).count();
    }

    /**
     * Calls reset and then startDownload without queueing any ids, so what gets fetched is left to
     * VoiceModelDownloadManager; then opens the progress screen.
     */
    private void onDownloadAll() {
        // Set all voice models to download
        VoiceModelDownloadManager.reset();
        VoiceModelDownloadManager.startDownload();

        // Switch to progress screen
        if (minecraft != null) {
            // This screen is passed as the progress screen's previous screen, and nextScreen is
            // forwarded for when it finishes.
            VoiceModelDownloadProgressScreen progressScreen = new VoiceModelDownloadProgressScreen(this, nextScreen);
            minecraft.setScreen(progressScreen);
        }
    }

    private void onDownloadSelected() {
        // With nothing selected the button does nothing: the manager is not touched and the screen
        // stays open.
        if (selectedCount == 0) {
            return; // Nothing selected
        }

        // Add selected models to download queue
        VoiceModelDownloadManager.reset();
        // Queues the ids of all selected models in list order, after the reset above has run and
        // before startDownload.
        for (VoiceModel model : voiceModels) {
            if (model.selected) {
                VoiceModelDownloadManager.addModelToDownload(model.id);
            }
        }
        VoiceModelDownloadManager.startDownload();

        // Switch to progress screen
        if (minecraft != null) {
            VoiceModelDownloadProgressScreen progressScreen = new VoiceModelDownloadProgressScreen(this, nextScreen);
            minecraft.setScreen(progressScreen);
        }
    }

    private void onSkip() {
        // The manager is told about the skip before the screen changes to nextScreen.
        VoiceModelDownloadManager.skip();
        if (minecraft != null) {
            minecraft.setScreen(nextScreen);
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Together with the empty onClose below, Escape cannot dismiss the screen, so the player
        // must choose one of the three buttons.
        return false; // Prevent escape
    }

    @Override
    public void onClose() {
        // Do nothing
    }


    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the backdrop and then a panel from y 36 down to 36 pixels above the bottom;
        // Math.max keeps the panel size at 0 instead of negative on very small windows.
        VrrwCosmos.draw(graphics, this.width, this.height);
        VrrwUiKit.drawPanel(graphics, 8, 36, Math.max(0, this.width - 16), Math.max(0, this.height - 72));
    }
}
