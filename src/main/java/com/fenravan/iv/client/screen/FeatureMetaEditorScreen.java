/*
 * Lets an admin edit all fields of one feature request and send them to the server in a single
 * update. The constructor copies the feature's category, scope, status and mockup URLs into
 * fields. init builds the widgets at the current scroll offset, and render draws the labels and
 * image previews using the same vertical offsets, so the two must change together. Adding or
 * removing a mockup, or scrolling, rebuilds every widget and carries the typed text over. Cover
 * and mockup uploads share one in-progress flag, and save returns to the parent screen only after
 * the server reports success.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.server.WixMediaUploader;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FeatureMetaEditorScreen extends Screen {

    /**
     * The cycle buttons step through these arrays by index, and save sends the selected string. A
     * value from the feature that is not listed falls back to index 0, so it is shown and saved as
     * the first entry.
     */
    private static final String[] CATEGORIES = {"gameplay", "ui", "community", "integration", "performance", "other"};
    private static final String[] SCOPES = {"small", "medium", "large"};
    private static final String[] STATUSES = {"reviewing", "planned", "in_progress", "completed", "declined", "duplicate", "archived"};

    private final Screen parent;
    private final GroupData.FeatureDetail feature;
    private final Runnable onSaved;

    private EditBox titleBox;
    private MultiLineEditBox descriptionBox;
    private MultiLineEditBox useCaseBox;
    private EditBox priorityBox;
    private EditBox targetVersionBox;
    private EditBox adminNoteBox;
    private EditBox coverImageBox;
    private EditBox newMockupUrlBox;

    private int categoryIdx = 0;
    private int scopeIdx = 0;
    private int statusIdx = 0;
    /**
     * Stays false until the status button is first clicked. While it is false, save sends null for
     * the status instead of the displayed entry.
     */
    private boolean statusChanged = false;

    /**
     * Held in the screen rather than in widgets, so it survives rebuilds. The add and upload paths
     * refuse to add more once it holds 8 entries.
     */
    private final List<String> mockupUrls = new ArrayList<>();

    /**
     * Shared by cover and mockup uploads, so only one file picker runs at a time. It is cleared in
     * the upload callback whether or not a URL came back.
     */
    private boolean uploading = false;
    /**
     * Single status line at the bottom of the screen. Text starting with "Fehler" is drawn in a
     * different colour than every other message.
     */
    private String status = "";
    /**
     * Pixel offset subtracted from the starting y of every row in both init and render.
     */
    private int scrollY = 0;

    public FeatureMetaEditorScreen(Screen parent, GroupData.FeatureDetail feature, Runnable onSaved) {
        // A null feature is allowed. In that case the screen shows only the cancel and save
        // buttons plus a notice.
        super(Component.translatable("iv.ui.feature_meta_editor.feature_bearbeiten"));
        this.parent = parent;
        this.feature = feature;
        this.onSaved = onSaved;
        if (feature != null) {
            categoryIdx = Math.max(0, indexOf(CATEGORIES, feature.category()));
            scopeIdx = Math.max(0, indexOf(SCOPES, feature.scope()));
            statusIdx = Math.max(0, indexOf(STATUSES, feature.status()));
            if (feature.mockupUrls() != null) mockupUrls.addAll(feature.mockupUrls());
        }
    }

    /**
     * Returns 0 both for a null value and for a value not in the array, so callers always get a
     * usable index.
     */
    private static int indexOf(String[] arr, String v) {
        if (v == null) return 0;
        for (int i = 0; i < arr.length; i++) if (arr[i].equals(v)) return i;
        return 0;
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        // The panel is at most 720 pixels wide and keeps a 20-pixel margin on each side. For
        // example, a width of 500 gives panelW 460 and x = 250 - 230 = 20.
        int panelW = Math.min(720, this.width - 40);
        int x = cx - panelW / 2;

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.abbrechen"), b -> onClose())
                .bounds(8, 8, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.speichern"), b -> save())
                .bounds(this.width - 110, 8, 100, 20).build());

        // Without a feature the text fields stay null. save and render check for this before using
        // them.
        if (feature == null) return;

        int y = 40 - scrollY;
        titleBox = new EditBox(font, x + 12, y + 16, panelW - 24, 18, Component.translatable("iv.ui.feature_meta_editor.titel"));
        titleBox.setMaxLength(80);
        titleBox.setValue(feature.title() == null ? "" : feature.title());
        addRenderableWidget(titleBox);
        y += 40;

        // Splits the row into three buttons with two 8-pixel gaps. With panelW 720 each button is
        // (720 - 40) / 3 = 226 wide, placed at x+12, x+246 and x+480.
        int triW = (panelW - 24 - 16) / 3;
        addRenderableWidget(Button.builder(Component.literal("Kategorie: " + CATEGORIES[categoryIdx]), b -> {
            categoryIdx = (categoryIdx + 1) % CATEGORIES.length;
            b.setMessage(Component.literal("Kategorie: " + CATEGORIES[categoryIdx]));
        }).bounds(x + 12, y, triW, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Scope: " + SCOPES[scopeIdx]), b -> {
            scopeIdx = (scopeIdx + 1) % SCOPES.length;
            b.setMessage(Component.literal("Scope: " + SCOPES[scopeIdx]));
        }).bounds(x + 12 + triW + 8, y, triW, 20).build());
        // The first click only marks the status as changed and shows the feature's current status.
        // Later clicks advance through STATUSES, wrapping from the last entry back to the first.
        addRenderableWidget(Button.builder(Component.literal(statusChanged ? "Status: " + STATUSES[statusIdx]
                : "Status: (unverändert — klicken zum Ändern)"), b -> {
            if (!statusChanged) {
                statusChanged = true;
            } else {
                statusIdx = (statusIdx + 1) % STATUSES.length;
            }
            b.setMessage(Component.literal(statusChanged ? "Status: " + STATUSES[statusIdx]
                    : "Status: (unverändert — klicken zum Ändern)"));
        }).bounds(x + 12 + (triW + 8) * 2, y, triW, 20).build());

        y += 28;
        descriptionBox = new MultiLineEditBox(font, x + 12, y + 16, panelW - 24, 60,
                Component.translatable("iv.ui.feature_meta_editor.beschreibung_was_macht_das_feature"), Component.translatable("iv.ui.feature_meta_editor.beschreibung"));
        descriptionBox.setCharacterLimit(1500);
        descriptionBox.setValue(feature.description() == null ? "" : feature.description());
        addRenderableWidget(descriptionBox);
        // Each y step leaves room for a label line above the widget. render repeats the same steps
        // (40, 28, 80, 68, 40, 40, 86) to place the labels.
        y += 80;

        useCaseBox = new MultiLineEditBox(font, x + 12, y + 16, panelW - 24, 48,
                Component.translatable("iv.ui.feature_meta_editor.use_case_wann_wie_nutzt_man_es"), Component.translatable("iv.ui.feature_meta_editor.use_case"));
        useCaseBox.setCharacterLimit(1000);
        useCaseBox.setValue(feature.useCase() == null ? "" : feature.useCase());
        addRenderableWidget(useCaseBox);
        y += 68;

        int halfW = (panelW - 24 - 8) / 2;
        priorityBox = new EditBox(font, x + 12, y + 16, halfW, 18, Component.translatable("iv.ui.feature_meta_editor.prioritat"));
        priorityBox.setMaxLength(20);
        priorityBox.setHint(Component.translatable("iv.ui.feature_meta_editor.low_medium_high_critical"));
        priorityBox.setValue(feature.priority() == null ? "" : feature.priority());
        addRenderableWidget(priorityBox);

        targetVersionBox = new EditBox(font, x + 12 + halfW + 8, y + 16, halfW, 18, Component.translatable("iv.ui.feature_meta_editor.ziel_version"));
        targetVersionBox.setMaxLength(20);
        targetVersionBox.setHint(Component.translatable("iv.ui.feature_meta_editor.z_b_1_4_0"));
        targetVersionBox.setValue(feature.targetVersion() == null ? "" : feature.targetVersion());
        addRenderableWidget(targetVersionBox);
        y += 40;

        adminNoteBox = new EditBox(font, x + 12, y + 16, panelW - 24, 18, Component.translatable("iv.ui.feature_meta_editor.admin_note_offentlich"));
        adminNoteBox.setMaxLength(500);
        adminNoteBox.setHint(Component.translatable("iv.ui.feature_meta_editor.sichtbar_fur_den_einreicher_kurze_begrundung_kon"));
        adminNoteBox.setValue(feature.adminNote() == null ? "" : feature.adminNote());
        addRenderableWidget(adminNoteBox);
        y += 40;

        coverImageBox = new EditBox(font, x + 12, y + 16, panelW - 24 - 100, 18, Component.translatable("iv.ui.feature_meta_editor.cover_bild_url"));
        coverImageBox.setMaxLength(500);
        coverImageBox.setHint(Component.translatable("iv.ui.feature_meta_editor.hero_bild_oben_im_detail_screen"));
        coverImageBox.setValue(feature.coverImageUrl() == null ? "" : feature.coverImageUrl());
        addRenderableWidget(coverImageBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.upload"), b -> uploadCover())
                .bounds(x + panelW - 100, y + 16, 88, 18).build());
        // The 86-pixel step leaves space for the cover preview that render draws at y+36 with a
        // height of 44.
        y += 86;

        newMockupUrlBox = new EditBox(font, x + 12, y + 16, panelW - 24 - 166, 18, Component.translatable("iv.ui.feature_meta_editor.mockup_url"));
        newMockupUrlBox.setMaxLength(500);
        newMockupUrlBox.setHint(Component.translatable("iv.ui.feature_meta_editor.url_manuell_einfugen_oder_rechts_upload_nutzen"));
        addRenderableWidget(newMockupUrlBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.url"), b -> addMockupUrl())
                .bounds(x + panelW - 158, y + 16, 70, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.upload"), b -> uploadMockup())
                .bounds(x + panelW - 86, y + 16, 74, 18).build());
        int mockRowY = y + 40;
        // One remove button per mockup, capped at 8. Each button sits 96 pixels after the previous
        // one, so index 2 lands at x+12+192, below the preview render draws in the same column.
        for (int i = 0; i < mockupUrls.size() && i < 8; i++) {
            final int idx = i;
            int bx = x + 12 + idx * 96;
            // The lambda captures the index, so after a removal the later entries shift down. The
            // rebuild then recreates the buttons with the new indices.
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_meta_editor.entf"), b -> {
                mockupUrls.remove(idx);
                rebuild();
            }).bounds(bx, mockRowY + 54, 72, 16).build());
        }
    }

    /**
     * Rebuilding recreates every widget. The current text field values are carried over into the
     * new widgets; cycle indices, statusChanged and mockupUrls live in fields and are kept.
     */
    private void rebuild() {
        String[] keep = feature == null ? null : new String[] {
                titleBox.getValue(), descriptionBox.getValue(), useCaseBox.getValue(),
                priorityBox.getValue(), targetVersionBox.getValue(), adminNoteBox.getValue(),
                coverImageBox.getValue(), newMockupUrlBox.getValue()};
        clearWidgets();
        // init reloads the text fields from the feature's stored values, so the values saved in
        // keep must be written back afterwards, or unsaved edits would be lost.
        init();
        if (keep == null) return;
        titleBox.setValue(keep[0]);
        descriptionBox.setValue(keep[1]);
        useCaseBox.setValue(keep[2]);
        priorityBox.setValue(keep[3]);
        targetVersionBox.setValue(keep[4]);
        adminNoteBox.setValue(keep[5]);
        coverImageBox.setValue(keep[6]);
        newMockupUrlBox.setValue(keep[7]);
    }

    private void uploadCover() {
        if (uploading) return;
        uploading = true;
        status = "Lade Cover …";
        WixMediaUploader.pickAndUpload(url -> {
            uploading = false;
            // A null or blank URL is treated as a cancelled upload, and the cover field is left
            // unchanged.
            if (url != null && !url.isBlank()) {
                coverImageBox.setValue(url);
                status = "✓ Cover hochgeladen";
            } else status = "Upload abgebrochen";
        });
    }

    private void uploadMockup() {
        if (uploading) return;
        // The limit is checked before the picker opens. A mockup added by URL while an upload is
        // running can still let the list pass 8 when the upload completes.
        if (mockupUrls.size() >= 8) { status = "Max 8 Mockups"; return; }
        uploading = true;
        status = "Lade Mockup …";
        WixMediaUploader.pickAndUpload(url -> {
            uploading = false;
            if (url != null && !url.isBlank()) {
                mockupUrls.add(url);
                status = "✓ Mockup hochgeladen";
                // The mockup row is rebuilt so the new entry gets a remove button. The text
                // fields keep their current values.
                rebuild();
            } else status = "Upload abgebrochen";
        });
    }

    private void addMockupUrl() {
        // The trimmed value must start with the exact lowercase prefix. An empty box therefore
        // fails here and gets the https message rather than being added.
        String u = newMockupUrlBox.getValue().trim();
        if (!u.startsWith("https://")) { status = "URL muss mit https:// beginnen"; return; }
        if (mockupUrls.size() >= 8) { status = "Max 8 Mockups"; return; }
        mockupUrls.add(u);
        // The box is cleared only after a successful add, so a rejected URL stays in place for
        // correction.
        newMockupUrlBox.setValue("");
        rebuild();
    }

    private void save() {
        if (feature == null) return;
        status = "Speichere …";
        // Fields are null only when init built no text boxes; save already returns earlier for a
        // null feature.
        String title = titleBox == null ? null : titleBox.getValue();
        String description = descriptionBox == null ? null : descriptionBox.getValue();
        String useCase = useCaseBox == null ? null : useCaseBox.getValue();
        String priority = priorityBox == null ? null : priorityBox.getValue();
        String targetVers = targetVersionBox == null ? null : targetVersionBox.getValue();
        String adminNote = adminNoteBox == null ? null : adminNoteBox.getValue();
        String cover = coverImageBox == null ? null : coverImageBox.getValue();

        // status is only sent once the admin has explicitly touched it
        WixGroupsApiService.adminUpdateFeatureFull(
                feature.requestId(), title, description, useCase,
                CATEGORIES[categoryIdx], SCOPES[scopeIdx],
                statusChanged ? STATUSES[statusIdx] : null,
                priority, targetVers, cover, adminNote,
                new ArrayList<>(mockupUrls),
                (ok, err) -> {
                    // The "Fehler: " prefix is what render checks to pick the error colour. A null
                    // error still produces the prefix alone.
                    status = ok ? "✓ Gespeichert" : "Fehler: " + (err == null ? "" : err);
                    if (ok) {
                        // onSaved runs before the parent screen is shown again. On failure the
                        // editor stays open with the error message.
                        if (onSaved != null) onSaved.run();
                        minecraft.setScreen(parent);
                    }
                });
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling is only taken below the 32-pixel header. Each scroll step moves 40 pixels, and
        // the offset is clamped at 0 with no upper limit. The widgets are rebuilt at the new
        // offset.
        if (my > 32.0) { scrollY -= (int) (dy * 40.0); if (scrollY < 0) scrollY = 0; rebuild(); return true; }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { /* eigenes Theme im render() */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Since renderBackground draws nothing, this fill provides the full-screen background,
        // followed by the header band and its divider line.
        g.fill(0, 0, this.width, this.height, 0xFF0A0F18);
        g.fill(0, 0, this.width, 28, 0xFF0E1624);
        g.fill(0, 28, this.width, 29, 0xFF2A3548);
        g.drawCenteredString(font, Component.translatable("iv.draw.feature_meta_editor.vrrw_feature_bearbeiten_admin"), this.width / 2, 10, 0xFFFFD700);

        // Widgets are drawn directly from renderables before the labels and previews, so those are
        // painted on top.
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        if (feature == null) {
            g.drawCenteredString(font, Component.translatable("iv.draw.feature_meta_editor.kein_feature_geladen"), this.width / 2, this.height / 2, 0xFFAEB8D4);
            return;
        }
        int cx = this.width / 2;
        int panelW = Math.min(720, this.width - 40);
        int x = cx - panelW / 2;
        // These offsets must mirror the y steps in init, otherwise labels and previews drift away
        // from their widgets.
        int y = 40 - scrollY;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.titel"), x + 12, y + 4, 0xFFAEB8D4, false);
        y += 40;
        y += 28;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.beschreibung"), x + 12, y + 4, 0xFFAEB8D4, false);
        y += 80;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.use_case"), x + 12, y + 4, 0xFFAEB8D4, false);
        y += 68;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.prioritat_ziel_version"), x + 12, y + 4, 0xFFAEB8D4, false);
        y += 40;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.admin_note"), x + 12, y + 4, 0xFFAEB8D4, false);
        y += 40;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.cover_bild"), x + 12, y + 4, 0xFFAEB8D4, false);
        String coverUrl = coverImageBox == null ? "" : coverImageBox.getValue();
        // The preview reads the text box every frame, so a typed or uploaded cover URL shows up
        // without a rebuild.
        CreatorImageHelper.drawRemoteImage(g, coverUrl, x + 12, y + 36, 160, 44, 0xFF0B1016);
        y += 86;
        g.drawString(font, Component.translatable("iv.draw.feature_meta_editor.mockups_max_8"), x + 12, y + 4, 0xFFAEB8D4, false);
        int mockY = y + 36;
        int ix = x + 12;
        for (String u : mockupUrls) {
            CreatorImageHelper.drawRemoteImage(g, u, ix, mockY, 88, 50, 0xFF0B1016);
            g.fill(ix, mockY, ix + 88, mockY + 2, 0xFFB07AFF);
            ix += 96;
            // Previews stop when the next one would overflow the panel width. The remove buttons
            // in init are not limited by width.
            if (ix + 88 > x + panelW) break;
        }

        if (!status.isEmpty()) {
            // Every message not starting with "Fehler", including progress and cancel messages,
            // uses the success colour.
            int col = status.startsWith("Fehler") ? 0xFFFFCC66 : 0xFF8CE085;
            g.drawCenteredString(font, status, this.width / 2, this.height - 14, col);
        }
    }

    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * Returning false keeps the game from pausing while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
