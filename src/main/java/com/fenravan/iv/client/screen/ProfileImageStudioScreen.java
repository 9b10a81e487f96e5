/*
 * Lets the player generate AI images from a text prompt, keeps them in the local portrait library
 * and shows them as a scrollable grid of tiles. Each tile can be set as the profile picture,
 * toggled for the server library, or deleted. Generation and upload finish asynchronously, and
 * status text reports the outcome. Rendering and click handling share the layout fields that
 * computeLayout fills, and both repeat the same tile and button geometry, so changing a size or
 * offset in renderTile also requires the same change in mouseClicked.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.browser.WixProfileImageService;
import com.fenravan.iv.client.data.PortraitImageLibrary;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.event.MainMenuScreenHandler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KI Profilbild-Studio (in-game). Erzeugt Bilder per
 * {@link ImageGenClient}, zeigt sie als
 * Mini-Galerie mit folgenden Aktionen pro Kachel:
 *
 *   • {@code Profilbild}  → Upload als Profilbild + lokale Avatar-Cache-Aktualisierung
 *   • {@code Server-Lib}  → Server-Aktiv-Status umschalten
 *   • {@code Löschen}     → Bild aus der lokalen Bibliothek entfernen
 *
 * <h3>Profilbild-Update</h3>
 * Beim Klick auf "Profilbild" wird {@link WixProfileImageService} verwendet.
 */
public class ProfileImageStudioScreen extends Screen {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileImageStudioScreen.class);

    /**
     * Tile size and gap drive the column count, the row height (TILE_H + 10) and every tile button
     * position in both render and hit testing.
     */
    private static final int TILE_W = 200;
    private static final int TILE_H = 140;
    private static final int TILE_GAP = 10;
    /**
     * Passed to the EditBox as its maximum length, so longer input is cut off at typing time
     * rather than rejected later.
     */
    private static final int MAX_PROMPT_LEN = 500;

    private final Screen parent;
    private EditBox promptField;
    private Button generateButton;
    private Button refreshButton;
    private Button closeButton;

    /**
     * Drawn at the bottom of the panel each frame and overwritten by every action, so only the
     * latest message is visible.
     */
    private String status = "";
    /**
     * Set while a generation request is in flight; onGenerate returns early while it is true, so
     * only one request runs at a time.
     */
    private boolean generating = false;

    /** Letzter sichtbarer scroll-Offset fuer die Galerie. */
    private int scrollOffset = 0;
    /** Layout-Grenzen, von {@link #computeLayout} befuellt. */
    private int panelX, panelY, panelW, panelH;
    private int galleryX, galleryY, galleryW, galleryH;
    /**
     * At least 1, so the i % cols and i / cols grid math never divides by zero.
     */
    private int cols = 1;

    public ProfileImageStudioScreen(Screen parent) {
        super(Component.translatable("iv.ui.profile_image_studio.bild_studio"));
        this.parent = parent;
    }

    // ── init ──

    @Override
    protected void init() {
        super.init();
        // Widget positions below are derived from panelX/panelY/panelW, so the layout must be
        // computed before any widget is created.
        computeLayout();

        int fieldY = panelY + 36;
        // Leaves 160 px on the right for the Generate (70 px) and Reload (60 px) buttons; Reload
        // ends 8 px before the panel edge.
        int fieldW = panelW - 160;
        this.promptField = new EditBox(this.font, panelX + 12, fieldY, fieldW, 18,
                Component.translatable("iv.ui.profile_image_studio.bildbeschreibung"));
        this.promptField.setMaxLength(MAX_PROMPT_LEN);
        this.promptField.setHint(Component.translatable("iv.ui.profile_image_studio.z_b_red_dragon_flying_over_a_castle"));
        this.promptField.setValue("");
        addRenderableWidget(this.promptField);

        this.generateButton = Button.builder(Component.translatable("iv.ui.profile_image_studio.generieren"), b -> onGenerate())
                .bounds(panelX + panelW - 142, fieldY - 1, 70, 20).build();
        addRenderableWidget(this.generateButton);

        this.refreshButton = Button.builder(Component.translatable("iv.ui.profile_image_studio.neu_laden"), b -> refreshStatus())
                .bounds(panelX + panelW - 68, fieldY - 1, 60, 20).build();
        addRenderableWidget(this.refreshButton);

        this.closeButton = Button.builder(Component.translatable("iv.ui.profile_image_studio.schlie_en"), b -> onClose())
                .bounds(this.width / 2 - 40, panelY + panelH + 6, 80, 20).build();
        addRenderableWidget(this.closeButton);

        refreshStatus();
    }

    private void computeLayout() {
        // Example for a 854x480 window: panelW = min(660, 814) = 660, panelH = min(420, 400) =
        // 400, panelX = 97, panelY = max(20, 40 - 10) = 30.
        this.panelW = Math.min(660, this.width - 40);
        this.panelH = Math.min(420, this.height - 80);
        this.panelX = (this.width - panelW) / 2;
        this.panelY = Math.max(20, (this.height - panelH) / 2 - 10);

        this.galleryX = panelX + 12;
        this.galleryY = panelY + 66;
        this.galleryW = panelW - 24;
        // The gallery takes the panel height minus 66 px above it and 28 px below, which keeps the
        // bottom strip free for the status line at panelH - 16.
        this.galleryH = panelH - (galleryY - panelY) - 28;

        // The gap is added to galleryW because the last column needs no trailing gap; with
        // galleryW = 636, (636 + 10) / 210 = 3 columns.
        this.cols = Math.max(1, (galleryW + TILE_GAP) / (TILE_W + TILE_GAP));
    }

    private void refreshStatus() {
        int total = PortraitImageLibrary.getInstance().getAllImages().size();
        int active = PortraitImageLibrary.getInstance().countServerActive();
        // The server library limit of 10 is written into the text; the same number appears in the
        // quota line and in the toggle error message.
        this.status = total == 0
                ? "§7Noch keine Bilder. Tippe oben einen Prompt ein und klick §fGenerieren§7."
                : "§a" + total + " Bild(er) §7· §fServer-Bibliothek §7" + active + "§8/§f10";
    }

    // ── Generate ──

    private void onGenerate() {
        // promptField is null until init has run; the generating check blocks a second request
        // while one is pending.
        if (promptField == null || generating) return;
        String prompt = promptField.getValue().trim();
        // The prompt is trimmed first, so whitespace alone counts as too short.
        if (prompt.length() < 3) {
            this.status = "§cPrompt zu kurz (min. 3 Zeichen).";
            return;
        }

        generating = true;
        generateButton.active = false;
        status = "§e⏳ Generiere lokal… §8(FLUX Schnell, ~20–40 s)";

        // The future may complete off the client thread; each callback hands its work to
        // Minecraft.execute before touching widgets or screen fields.
        ImageGenClient.text2image(prompt).thenAccept(bytes -> {
            Minecraft.getInstance().execute(() -> {
                generating = false;
                generateButton.active = true;

                // A null or empty result is treated as failure and re-enables the button without
                // saving anything.
                if (bytes == null || bytes.length == 0) {
                    status = "§cGenerierung fehlgeschlagen. Versuche es gleich nochmal.";
                    return;
                }

                // Auto-Name = "AI <Datum + Zeit>"
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // The name has minute resolution, so two images generated within the same minute
                // get the same name.
                String name = "AI " + sdf.format(new Date());

                // In der lokalen Bibliothek speichern
                String savedId = PortraitImageLibrary.getInstance().saveImage(
                        bytes, name, "Prompt: " + prompt);

                // saveImage signals failure by returning null instead of an id.
                if (savedId == null) {
                    status = "§cSpeichern fehlgeschlagen — Festplatte voll?";
                    return;
                }
                // Eingabefeld leeren fuer naechsten Versuch
                promptField.setValue("");
                status = "§aNeues Bild in deiner Galerie.";
            });
        }).exceptionally(err -> {
            Minecraft.getInstance().execute(() -> {
                generating = false;
                generateButton.active = true;
                // err may be a wrapper around the real cause, so the shown message may include the
                // wrapper's text.
                status = "§cFehler: " + err.getMessage();
            });
            return null;
        });
    }

    // ── render ──

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);
        // Recomputed every frame, so the panel and gallery follow the current window size even
        // between init calls.
        computeLayout();

        g.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, 0xCC000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xEE181818);
        // super.render has already drawn the widgets, and the panel fill above covers them, so the
        // prompt field and both top buttons are drawn a second time on top of the fill.
        promptField.render(g, mouseX, mouseY, pt);
        generateButton.render(g, mouseX, mouseY, pt);
        refreshButton.render(g, mouseX, mouseY, pt);

        g.drawString(font, Component.translatable("iv.draw.profile_image_studio.l_6bild_studio"), panelX + 12,  panelY + 8,   0xFFFFFF);
        g.drawString(font, Component.translatable("iv.draw.profile_image_studio.7ki_bilder_lokal_erzeugen_fprofilbild_7_button_ladt_zur_"),
                panelX + 12, panelY + 20, 0xAAAAAA);

        // Server-Quota-Anzeige rechts oben
        int active = PortraitImageLibrary.getInstance().countServerActive();
        String quota = "§7Server-Bibliothek: §f" + active + "§8/§f10";
        g.drawString(font, quota, panelX + panelW - 150, panelY + 50, 0xFFFFFF);

        // Galerie innerhalb von scissor-Bereich
        g.enableScissor(galleryX, galleryY, galleryX + galleryW, galleryY + galleryH);
        renderGallery(g, mouseX, mouseY);
        g.disableScissor();

        g.drawString(font, status, panelX + 12, panelY + panelH - 16, 0xFFFFFF);
    }

    private void renderGallery(GuiGraphics g, int mouseX, int mouseY) {
        List<PortraitImageLibrary.PortraitImage> all = PortraitImageLibrary.getInstance().getAllImages();
        if (all.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("iv.draw.profile_image_studio.8noch_keine_bilder_oben_einen_prompt_eingeben"),
                    galleryX + galleryW / 2, galleryY + galleryH / 2 - 4, 0xFFFFFF);
            return;
        }

        // Row pitch is 150 px: a 140 px tile plus 10 px spacing.
        int rowH = TILE_H + 10; // Kachelhoehe + Abstand
        int startY = galleryY - scrollOffset;

        for (int i = 0; i < all.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int tx = galleryX + col * (TILE_W + TILE_GAP);
            int ty = startY + row * rowH;
            // Culling — nicht in sichtbarem Bereich? skip
            if (ty + TILE_H < galleryY || ty > galleryY + galleryH) continue;
            renderTile(g, all.get(i), tx, ty, mouseX, mouseY);
        }
    }

    private void renderTile(GuiGraphics g, PortraitImageLibrary.PortraitImage img,
                            int tx, int ty, int mouseX, int mouseY) {
        // Hintergrund
        g.fill(tx, ty, tx + TILE_W, ty + TILE_H, 0xFF1E1E1E);
        g.fill(tx, ty, tx + TILE_W, ty + 1, 0xFF444444); // oberer Rand
        g.fill(tx, ty + TILE_H - 1, tx + TILE_W, ty + TILE_H, 0xFF444444);

        // Preview
        ResourceLocation tex = PortraitImageLibrary.getInstance().getOrCreateTexture(img.id);
        if (tex != null) {
            // The whole texture is stretched into a 196x96 box, regardless of the image's own
            // size.
            g.blit(tex, tx + 2, ty + 2, 0, 0, TILE_W - 4, 96, TILE_W - 4, 96);
        } else {
            g.drawString(font, Component.translatable("iv.draw.profile_image_studio.8_vorschau"), tx + 6, ty + 6, 0xAAAAAA);
        }

        // Name (kurz)
        String nameShort = img.name == null ? "" : img.name;
        // Names longer than 32 characters are cut to 32 and an ellipsis is appended.
        if (nameShort.length() > 32) nameShort = nameShort.substring(0, 32) + "…";
        g.drawString(font, "§f" + nameShort, tx + 4, ty + 100, 0xFFFFFF);

        // 3 Action-Buttons in einer Zeile
        int rowY = ty + TILE_H - 20;
        drawTileButton(g, tx + 4,   rowY, 60, 16, "Profilbild", 0xFF335577, mouseX, mouseY);
        drawTileButton(g, tx + 68,  rowY, 78, 16,
                img.isServerActive ? "§a✓ Server-Lib" : "Server-Lib",
                img.isServerActive ? 0xFF2D5A2D : 0xFF444444, mouseX, mouseY);
        drawTileButton(g, tx + 150, rowY, 46, 16, "§cLöschen", 0xFF552525, mouseX, mouseY);
    }

    private void drawTileButton(GuiGraphics g, int x, int y, int w, int h, String label, int bg, int mouseX, int mouseY) {
        // Half-open bounds, so a button's right and bottom edge pixels count as outside.
        boolean hover = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        g.fill(x, y, x + w, y + h, hover ? brighten(bg) : bg);
        int textX = x + (w - font.width(FormattedCharSequence.forward(label, Style.EMPTY))) / 2;
        g.drawString(font, label, textX, y + 4, 0xFFFFFF, false);
    }

    /**
     * Adds 30 to each color channel, capped at 255, and keeps alpha; 0xFF335577 becomes
     * 0xFF517395.
     */
    private int brighten(int argb) {
        int a = (argb >>> 24) & 0xFF;
        int r = Math.min(255, ((argb >> 16) & 0xFF) + 30);
        int gr = Math.min(255, ((argb >> 8) & 0xFF) + 30);
        int b = Math.min(255, (argb & 0xFF) + 30);
        return (a << 24) | (r << 16) | (gr << 8) | b;
    }

    // ── Scroll & Click ──

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double dx, double dy) {
        // Scrolling is handled only over the gallery; elsewhere the event goes to the default
        // handling.
        if (mouseX >= galleryX && mouseX < galleryX + galleryW
                && mouseY >= galleryY && mouseY < galleryY + galleryH) {
            int rowH = TILE_H + 10;
            int total = PortraitImageLibrary.getInstance().getAllImages().size();
            // Ceiling division; example: 7 images in 3 columns give 3 rows, 450 px total, and with
            // galleryH = 306 a maxScroll of 144.
            int rows = (total + cols - 1) / cols;
            int totalH = rows * rowH;
            int maxScroll = Math.max(0, totalH - galleryH);
            // A positive dy scrolls up, lowering the offset by 20 px per unit, and the result is
            // clamped to the range 0 to maxScroll.
            scrollOffset = clamp(scrollOffset - (int) (dy * 20), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, dx, dy);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button triggers tile actions; any other button goes to the default
        // handling.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        List<PortraitImageLibrary.PortraitImage> all = PortraitImageLibrary.getInstance().getAllImages();
        if (all.isEmpty()) return super.mouseClicked(mouseX, mouseY, button);

        int rowH = TILE_H + 10;
        int startY = galleryY - scrollOffset;
        for (int i = 0; i < all.size(); i++) {
            int col = i % cols;
            int row = i / cols;
            int tx = galleryX + col * (TILE_W + TILE_GAP);
            int ty = startY + row * rowH;
            // Same culling as renderGallery, so only tiles that are drawn can be clicked.
            if (ty + TILE_H < galleryY || ty > galleryY + galleryH) continue;

            int rowBtnY = ty + TILE_H - 20;
            if (mouseY < rowBtnY || mouseY >= rowBtnY + 16) continue;
            // Rejects clicks on parts of a button row that the scissor hides, such as a row half
            // scrolled out of view.
            if (mouseY < galleryY || mouseY >= galleryY + galleryH) continue;

            PortraitImageLibrary.PortraitImage target = all.get(i);
            // Each range matches the x and width passed to drawTileButton; the first match handles
            // the click and stops the event.
            if (mouseX >= tx + 4 && mouseX < tx + 64) {
                onSetProfilePicture(target); return true;
            }
            if (mouseX >= tx + 68 && mouseX < tx + 146) {
                onToggleServerActive(target); return true;
            }
            if (mouseX >= tx + 150 && mouseX < tx + 196) {
                onDelete(target); return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * "Als Profilbild setzen" — laedt das Bild per {@link WixProfileImageService}
     * hoch und aktualisiert bei Erfolg den lokalen Avatar-Cache.
     */
    private void onSetProfilePicture(PortraitImageLibrary.PortraitImage img) {
        byte[] bytes = PortraitImageLibrary.getInstance().getImageData(img.id);
        if (bytes == null || bytes.length == 0) {
            status = "§cBilddaten fehlen — Datei beschädigt?";
            return;
        }
        status = "§7Lade §f" + img.name + "§7 hoch…";

        // On success the returned URL is used to update the local avatar state; the error codes
        // login_required and rate_limited get their own messages.
        WixProfileImageService.uploadAsProfilePicture(bytes, (ok, url, err) -> {
            if (ok) {
                // Lokalen Cache sofort updaten
                refreshLocalAvatarCache(url, bytes);
                status = "§aProfilbild aktualisiert — auf Webseite und im Spiel.";
            } else if ("login_required".equals(err)) {
                status = "§cDu bist nicht eingeloggt — melde dich auf der Seite an.";
            } else if ("rate_limited".equals(err)) {
                status = "§cZu viele Änderungen — max 5 pro 24 h.";
            } else {
                status = "§cUpload fehlgeschlagen: " + (err == null ? "unbekannt" : err);
            }
        });
    }

    /**
     * Nach erfolgreichem Upload: setzt die Avatar-URL in WixOAuthService und
     * WixGroupsApiService auf die neue URL, primet den Texture-Cache direkt
     * mit den lokalen Bytes, vergisst die alte URL im Texture-Cache und
     * leert den Avatar-Cache des Hauptmenues.
     */
    private static void refreshLocalAvatarCache(String newUrl, byte[] bytes) {
        // Takes the old URL from the OAuth service first and falls back to the groups service when
        // that one has none.
        String oldUrl = WixOAuthService.getAvatarUrl();
        if (oldUrl == null || oldUrl.isEmpty()) {
            oldUrl = WixGroupsApiService.getAvatarUrl();
        }

        WixOAuthService.setAvatarUrl(newUrl);
        WixGroupsApiService.setAvatarUrl(newUrl);

        // The texture cache is filled with the uploaded bytes directly, so the new avatar can show
        // without downloading it again.
        VRRWRemoteTextureCache.primeFromBytes(newUrl, bytes);
        // Invalidation is skipped when the URL did not change, which would otherwise drop the
        // entry just primed.
        if (oldUrl != null && !oldUrl.isEmpty() && !oldUrl.equals(newUrl)) {
            VRRWRemoteTextureCache.invalidate(oldUrl);
        }

        // Clears the main menu's avatar cache as the last step, after the new URL and texture are
        // in place.
        MainMenuScreenHandler.clearCachedAvatar();
    }

    private void onToggleServerActive(PortraitImageLibrary.PortraitImage img) {
        boolean newValue = !img.isServerActive;
        // A false result is reported as a full server library; on success the counts are rebuilt
        // through refreshStatus.
        boolean ok = PortraitImageLibrary.getInstance().setServerActive(img.id, newValue);
        if (!ok) {
            status = "§cServer-Bibliothek voll (10/10) — aktivere ein anderes zuerst ab.";
        } else {
            refreshStatus();
        }
    }

    private void onDelete(PortraitImageLibrary.PortraitImage img) {
        boolean removed = PortraitImageLibrary.getInstance().deleteImage(img.id);
        if (removed) {
            // refreshStatus runs first and the deletion message then replaces its count text.
            refreshStatus();
            status = "§7Bild gelöscht.";
        } else {
            status = "§cLöschen fehlgeschlagen.";
        }
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing all screens.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open, including while a generation request
        // is pending.
        return false;
    }

    /**
     * When v is below lo it returns lo before hi is checked; mouseScrolled always passes hi >= 0 =
     * lo.
     */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
