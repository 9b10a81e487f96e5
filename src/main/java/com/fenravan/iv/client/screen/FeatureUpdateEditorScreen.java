/*
 * Lets an admin add, edit or delete a timeline update made of a title, a body, up to 8 image URLs,
 * up to 4 YouTube URLs and a pin flag. The URL lists and the pin flag are kept in fields. The
 * widgets are laid out in init, and their positions depend on how long those lists are. Every list
 * change calls rebuild, which reruns init and carries the typed title and body across. render
 * repeats init's layout arithmetic so the previews line up with their remove buttons. save and
 * delete hand the data to the groups API service; on success they run onSaved and return to the
 * parent screen.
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

/**
 * Admin-Editor für Timeline-Updates.
 *
 * Modes:
 *   - Add (existing == null): leere Felder + Save-Button.
 *   - Edit (existing != null): vorgefüllt + Save-Button + Delete-Button.
 *
 * Bilder kommen auf zwei Wegen in die Liste:
 *   1. Upload über WixMediaUploader.pickAndUpload — die zurückgegebene URL
 *      landet in der Bilder-Liste.
 *   2. Direkt-URL einkleben (für Bilder die schon online sind).
 *
 * Limits: max 8 Bilder, max 4 YouTube-Videos pro Update.
 */
public class FeatureUpdateEditorScreen extends Screen {

    /**
     * The screen to go back to on cancel or after a successful save or delete.
     */
    private final Screen parent;
    /**
     * Sent only when adding a new update; editing and deleting use the existing record's updateId
     * instead.
     */
    private final String requestId;
    /**
     * Null selects add mode; non-null selects edit mode, prefills the fields and adds the delete
     * button.
     */
    private final GroupData.FeatureUpdate existing;
    private final Runnable onSaved;

    private EditBox titleBox;
    private MultiLineEditBox bodyBox;
    private EditBox newImageUrlBox;
    private EditBox newYoutubeUrlBox;

    /**
     * Working copies of the media lists: the constructor copies the record's entries in, so adding
     * or removing here never changes the record's own lists.
     */
    private final List<String> imageUrls = new ArrayList<>();
    private final List<String> youtubeUrls = new ArrayList<>();
    private boolean pinned;
    /**
     * Set while the file picker or upload is pending, so a second click on the upload button does
     * nothing.
     */
    private boolean uploading;
    /**
     * The message drawn at the bottom of the screen; text starting with "Fehler" is drawn in the
     * warning colour.
     */
    private String status = "";

    public FeatureUpdateEditorScreen(Screen parent, String requestId,
                                        GroupData.FeatureUpdate existing, Runnable onSaved) {
        super(Component.literal(existing == null ? "Neues Update" : "Update bearbeiten"));
        this.parent = parent;
        // A null request id becomes an empty string, so the add call never receives null.
        this.requestId = requestId == null ? "" : requestId;
        this.existing = existing;
        this.onSaved = onSaved;
        if (existing != null) {
            // If the record has null lists, they are treated as empty.
            if (existing.imageUrls() != null) imageUrls.addAll(existing.imageUrls());
            if (existing.youtubeUrls() != null) youtubeUrls.addAll(existing.youtubeUrls());
            this.pinned = existing.pinned();
        }
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        // The panel is at most 680px wide and keeps a 20px margin on narrow windows; for example,
        // width 500 gives panelW 460 and x 20.
        int panelW = Math.min(680, width - 40);
        int x = cx - panelW / 2;

        // Top-bar: Cancel + Save
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.abbrechen"), b -> onClose())
                .bounds(8, 8, 90, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.speichern"), b -> save())
                .bounds(width - 110, 8, 100, 20).build());

        // Titel
        titleBox = new EditBox(font, x + 12, 44, panelW - 24, 18,
                Component.translatable("iv.ui.feature_update_editor.titel"));
        titleBox.setMaxLength(120);
        titleBox.setHint(Component.translatable("iv.ui.feature_update_editor.titel_des_updates_optional_wird_fett_angezeigt"));
        // Only fills in the initial value; on a rebuild, the text typed so far overwrites this
        // afterwards.
        if (existing != null && existing.title() != null) titleBox.setValue(existing.title());
        addRenderableWidget(titleBox);

        // Body
        bodyBox = new MultiLineEditBox(font, x + 12, 70, panelW - 24, 110,
                Component.translatable("iv.ui.feature_update_editor.was_ist_passiert_admin_notiz_progress_decision"), Component.translatable("iv.ui.feature_update_editor.body"));
        bodyBox.setCharacterLimit(5000);
        if (existing != null && existing.body() != null) bodyBox.setValue(existing.body());
        addRenderableWidget(bodyBox);

        // Bilder-Sektion (Y ≈ 190):
        //   Zeile 1: [Bild hochladen…] + EditBox für Direkt-URL + [Bild] (Link)
        //   Zeile 2: Thumbnails (50px hoch) + Remove-Button pro Bild
        int imgComposerY = 190;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.bild_hochladen"), b -> uploadImage())
                .bounds(x + 12, imgComposerY, 150, 18).build());
        // Fills the gap between the upload button (ending at x+162, plus a 10px gap) and the 80px
        // add button at the right edge, so it is panelW - 254 wide.
        newImageUrlBox = new EditBox(font, x + 172, imgComposerY, panelW - 172 - 82, 18,
                Component.translatable("iv.ui.feature_update_editor.bild_url"));
        newImageUrlBox.setMaxLength(500);
        newImageUrlBox.setHint(Component.translatable("iv.ui.feature_update_editor.oder_url_direkt_einfugen"));
        addRenderableWidget(newImageUrlBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.bild"), b -> addImageUrl())
                .bounds(x + panelW - 82 + 2, imgComposerY, 80, 18).build());

        int imgRowY = imgComposerY + 24;
        // Remove-Buttons für Bilder
        int imgPerRow = Math.max(1, (panelW - 8) / 124);
        for (int i = 0; i < imageUrls.size() && i < 8; i++) {
            // A fixed copy of the index, so each lambda removes the entry it was built for; the
            // rebuild afterwards makes new buttons with current indices.
            final int idx = i;
            int bx = x + 12 + (idx % imgPerRow) * 124;
            int by = imgRowY + (idx / imgPerRow) * 78;
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.bild"), b -> {
                        imageUrls.remove(idx); rebuild();
                    })
                    .bounds(bx, by + 54, 60, 16).build());
        }
        // Ceiling division. For example, 6 images at 5 per row gives (6 + 4) / 5 = 2 rows, which
        // pushes the YouTube section down by 156px.
        int imgRows = (Math.min(imageUrls.size(), 8) + imgPerRow - 1) / imgPerRow;

        // YouTube-Sektion
        int ytComposerY = imgRowY + (imageUrls.isEmpty() ? 8 : imgRows * 78);
        newYoutubeUrlBox = new EditBox(font, x + 12, ytComposerY, panelW - 92, 18,
                Component.translatable("iv.ui.feature_update_editor.youtube_url"));
        newYoutubeUrlBox.setMaxLength(300);
        newYoutubeUrlBox.setHint(Component.literal("https://youtube.com/watch?v=…"));
        addRenderableWidget(newYoutubeUrlBox);
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.yt"), b -> addYoutube())
                .bounds(x + panelW - 78, ytComposerY, 66, 18).build());

        int ytRowY = ytComposerY + 22;
        for (int i = 0; i < youtubeUrls.size() && i < 4; i++) {
            final int idx = i;
            // Each video's remove button sits 84px below the preview row's top, under its
            // 80px-high thumbnail.
            int bx = x + 12 + idx * 150;
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.entf"), b -> {
                        youtubeUrls.remove(idx); rebuild();
                    })
                    .bounds(bx, ytRowY + 84, 60, 16).build());
        }

        // Pin + Delete row (unten)
        int pinY = height - 54;
        // The toggle only flips the field and relabels itself, with no rebuild; because pinned is
        // a field, the state still survives later rebuilds.
        addRenderableWidget(Button.builder(Component.literal(pinned ? "★ Pinned (oben anheften)" : "☆ Nicht gepinnt"), b -> {
                    pinned = !pinned;
                    b.setMessage(Component.literal(pinned ? "★ Pinned (oben anheften)" : "☆ Nicht gepinnt"));
                })
                .bounds(x + 12, pinY, 200, 20).build());
        // A record can only be deleted once it exists, so add mode has no delete button.
        if (existing != null) {
            addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_update_editor.loschen"), b -> delete())
                    .bounds(x + panelW - 112, pinY, 100, 20).build());
        }
    }

    /**
     * clearWidgets plus init creates brand-new edit boxes, so the title and body are read
     * beforehand and written back afterwards. Half-typed text in the two URL boxes is not carried
     * over.
     */
    private void rebuild() {
        // Eingaben über den Neuaufbau der Widgets hinweg erhalten
        String title = titleBox == null ? null : titleBox.getValue();
        String body = bodyBox == null ? null : bodyBox.getValue();
        clearWidgets();
        init();
        if (title != null) titleBox.setValue(title);
        if (body != null) bodyBox.setValue(body);
    }

    private void uploadImage() {
        // The flag is cleared in the callback whatever the outcome, which allows another upload.
        if (uploading) return;
        uploading = true;
        status = "Lade hoch …";
        WixMediaUploader.pickAndUpload(url -> {
            uploading = false;
            // A null or blank URL is treated as a cancelled or failed pick, and the list stays
            // unchanged.
            if (url == null || url.isBlank()) { status = "Upload abgebrochen"; return; }
            // The limit is checked again here, because pasted URLs can fill the list while the
            // upload is pending.
            if (imageUrls.size() >= 8) { status = "Max 8 Bilder"; return; }
            imageUrls.add(url);
            status = "✓ Bild hinzugefügt";
            rebuild();
        });
    }

    private void addImageUrl() {
        String u = newImageUrlBox.getValue().trim();
        if (!u.startsWith("https://")) { status = "URL muss mit https:// beginnen"; return; }
        if (imageUrls.size() >= 8) { status = "Max 8 Bilder"; return; }
        imageUrls.add(u);
        newImageUrlBox.setValue("");
        rebuild();
    }

    private void addYoutube() {
        String u = newYoutubeUrlBox.getValue().trim();
        // A URL counts as valid only if a video id can be extracted from it; any other YouTube
        // link format is rejected.
        if (CreatorImageHelper.extractYouTubeVideoId(u) == null) {
            status = "Keine gültige YouTube-URL"; return;
        }
        if (youtubeUrls.size() >= 4) { status = "Max 4 YT-Videos"; return; }
        youtubeUrls.add(u);
        newYoutubeUrlBox.setValue("");
        rebuild();
    }

    private void save() {
        String title = titleBox == null ? "" : titleBox.getValue().trim();
        String body = bodyBox == null ? "" : bodyBox.getValue();
        // Rejected only when both fields are too short: a trimmed title under 2 characters and a
        // body under 5. For example, title "A" with body "Test" fails, while title "Ab" with an
        // empty body passes.
        if (title.length() < 2 && body.length() < 5) {
            status = "Titel oder Body ausfüllen"; return;
        }
        status = "Speichere …";
        if (existing == null) {
            WixGroupsApiService.adminAddFeatureUpdate(requestId, title, body,
                    imageUrls, youtubeUrls, pinned, (ok, err) -> {
                        status = ok ? "✓ Hinzugefügt" : "Fehler: " + (err == null ? "" : err);
                        // On failure, the editor stays open with the error text, so the admin can
                        // retry without losing the input.
                        if (ok) {
                            if (onSaved != null) onSaved.run();
                            minecraft.setScreen(parent);
                        }
                    });
        } else {
            WixGroupsApiService.adminEditFeatureUpdate(existing.updateId(),
                    title, body, imageUrls, youtubeUrls, pinned, (ok, err) -> {
                        status = ok ? "✓ Gespeichert" : "Fehler: " + (err == null ? "" : err);
                        if (ok) {
                            if (onSaved != null) onSaved.run();
                            minecraft.setScreen(parent);
                        }
                    });
        }
    }

    private void delete() {
        if (existing == null) return;
        status = "Lösche …";
        WixGroupsApiService.adminDeleteFeatureUpdate(existing.updateId(), (ok, err) -> {
            status = ok ? "✓ Gelöscht" : "Fehler: " + (err == null ? "" : err);
            if (ok) {
                if (onSaved != null) onSaved.run();
                minecraft.setScreen(parent);
            }
        });
    }

    /**
     * Left empty so the default background is not drawn; render paints the whole screen itself.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF0A0F18);
        g.fill(0, 0, width, 28, 0xFF0E1624);
        g.fill(0, 28, width, 29, 0xFF2A3548);
        g.drawCenteredString(font,
                existing == null ? "Neues Timeline-Update" : "Timeline-Update bearbeiten",
                width / 2, 10, 0xFFFFD700);

        // The widgets are drawn first, then the image and video previews on top of them.
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        // Preview der Bilder + YouTube-Thumbs
        int cx = width / 2;
        int panelW = Math.min(680, width - 40);
        int x = cx - panelW / 2;
        // Image preview row (nach Upload/URL)
        int imgRowY = 190 + 24;
        // Wraps to a new row once the next 120px thumbnail would pass the panel edge. At panelW
        // 680 the thumbs start at offsets 12, 136, 260, 384 and 508, so five fit per row.
        int imgPerRow = Math.max(1, (panelW - 8) / 124);
        for (int i = 0; i < imageUrls.size() && i < 8; i++) {
            int ix = x + 12 + (i % imgPerRow) * 124;
            int iy = imgRowY + (i / imgPerRow) * 78;
            CreatorImageHelper.drawRemoteImage(g, imageUrls.get(i), ix, iy, 120, 50, 0xFF0B1016);
        }
        int imgRows = (Math.min(imageUrls.size(), 8) + imgPerRow - 1) / imgPerRow;
        // YouTube preview row darunter
        int ytRowY = 190 + 24 + (imageUrls.isEmpty() ? 8 : imgRows * 78) + 22;
        int yx = x + 12;
        for (String u : youtubeUrls) {
            String thumb = CreatorImageHelper.youtubeThumbnailUrl(u);
            CreatorImageHelper.drawRemoteImage(g, thumb, yx, ytRowY, 140, 80, 0xFF0B1016);
            // Accent
            g.fill(yx, ytRowY, yx + 140, ytRowY + 3, 0xFFE74C3C);
            yx += 146;
            // Stops once the next 140px preview would pass the panel edge. With panelW 460,
            // previews start at offsets 12, 158 and 304; the next would end at 590, past 460, so
            // only three are shown.
            if (yx + 140 > x + panelW) break;
        }

        if (!status.isEmpty()) {
            int col = status.startsWith("Fehler") ? 0xFFFFCC66 : 0xFF8CE085;
            g.drawCenteredString(font, status, width / 2, height - 14, col);
        }
    }

    /**
     * Returns to the parent screen instead of closing to the game.
     */
    @Override
    public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }

    @Override
    public boolean isPauseScreen() { return false; }
}
