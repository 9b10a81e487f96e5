package com.fenravan.iv.client.minimap;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Laedt Player-Skins und extrahiert den Gesichts-Bereich (UV 8-15 x, 8-15 y)
 * als runde Icon-Textur fuer die Minimap-Ueberlappung.
 *
 * Erzeugt eine teilweise transparente, angewandte Kreis-Gesichtstextur aus dem
 * Skin-Atlas (Standard Steve/Alex-Gesichts-UVs + optionaler Hat-Overlay-Layer).
 */
public class PlayerSkinFaceCache {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerSkinFaceCache.class);

    // Singleton
    private static final PlayerSkinFaceCache INSTANCE = new PlayerSkinFaceCache();

    // UUID → registrierter Ressourcenstandort der Face-Textur
    private final ConcurrentHashMap<UUID, ResourceLocation> faceCache = new ConcurrentHashMap<>();

    // UUID → DynamicTexture (gehaltene Referenz, um die Textur spaeter schliessen zu koennen)
    private final ConcurrentHashMap<UUID, DynamicTexture> textureCache = new ConcurrentHashMap<>();

    // UUID → Fehler (pro Sitzung nicht erneut versuchen)
    private final ConcurrentHashMap<UUID, Boolean> failedCache = new ConcurrentHashMap<>();

    // UUID → Skin-Textur, aus der das gecachte Gesicht erzeugt wurde
    private final ConcurrentHashMap<UUID, ResourceLocation> sourceSkinCache = new ConcurrentHashMap<>();

    // Vorberechnete kreisfoermige Alpha-Maske (8x8 und 16x16)
    private static final boolean[][] CIRCLE_MASK_8x8 = computeCircleMask(8);
    private static final boolean[][] CIRCLE_MASK_16x16 = computeCircleMask(16);

    // Kantenlaenge der erzeugten Gesichtstextur
    private static final int FACE_SIZE = 16;

    // Fallback-Farbe wenn keine Gesichtstextur vorhanden ist
    public static final int PLAYER_FALLBACK_COLOR = 0xFF4A7FC7;

    private PlayerSkinFaceCache() {}

    public static PlayerSkinFaceCache getInstance() {
        return INSTANCE;
    }

    /**
     * Gibt eine runde Gesichtstextur fuer den gegebenen Spieler zurueck.
     * Extrahiert lazy aus dem Skin-Atlas bei der ersten Anfrage.
     * @return ResourceLocation wenn bereit, null wenn die Extraktion fehlgeschlagen ist (Fallback rendern)
     */
    public ResourceLocation getPlayerFace(AbstractClientPlayer player) {
        UUID uuid = player.getUUID();

        // Pruefen Cache zuerst (nur gueltig, solange sich der Skin nicht geaendert hat)
        ResourceLocation skinTex = player.getSkin().texture();
        ResourceLocation cached = faceCache.get(uuid);
        if (cached != null && Objects.equals(skinTex, sourceSkinCache.get(uuid))) {
            return cached;
        }

        // Wenn vorher fehlgeschlagen, Fallback zurueckgeben
        if (failedCache.containsKey(uuid)) {
            return null;
        }

        // Versuchen Gesicht zu extrahieren
        ResourceLocation extracted = extractPlayerFace(player);
        // On success only faceCache is filled, and on failure only failedCache, so a UUID is never
        // in both maps at once.
        if (extracted != null) {
            faceCache.put(uuid, extracted);
            sourceSkinCache.put(uuid, skinTex);
        } else {
            faceCache.remove(uuid);
            sourceSkinCache.remove(uuid);
            failedCache.put(uuid, true);
        }

        return extracted;
    }

    /**
     * Direkte Abrufung ohne Extraktions-Versuch (fuer nicht-blockierenden Render-Pass).
     */
    public ResourceLocation getCachedFace(UUID uuid) {
        return faceCache.get(uuid);
    }

    // ================================================================
    // Extraktion
    // ================================================================

    /**
     * Extrahiert den Gesichtsbereich des Spielers aus dem Skin in eine neue DynamicTexture,
     * und registriert sie mit dem Minecraft TextureManager.
     */
    private ResourceLocation extractPlayerFace(AbstractClientPlayer player) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            // Benutze den aufgeloesten Skin des Spielers von PlayerSkin (der ResourceManager-aufgeloeste Pfad)
            net.minecraft.client.resources.PlayerSkin skin = player.getSkin();
            ResourceLocation skinTexture = skin.texture();

            if (skinTexture == null) {
                LOGGER.trace("[SKIN-FACE] Kein Skin fuer Spieler {}", player.getGameProfile().getName());
                return null;
            }

            // Methode 1: Lies das PNG direkt aus dem ResourceManager
            java.util.Optional<net.minecraft.server.packs.resources.Resource> resource =
                mc.getResourceManager().getResource(skinTexture);

            NativeImage sourceImage;
            if (resource.isPresent()) {
                try (java.io.InputStream is = resource.get().open()) {
                    sourceImage = NativeImage.read(is);
                }
            } else {
                // Methode 2: Versuche, die im TextureManager registrierte Textur zu lesen
                net.minecraft.client.renderer.texture.AbstractTexture abstractTexture =
                    mc.getTextureManager().getTexture(skinTexture);

                if (abstractTexture == null) {
                    LOGGER.trace("[SKIN-FACE] Textur nicht im TextureManager: {}", skinTexture);
                    return null;
                }

                // Versuche, die GL-Textur zu binden und die Pixel ueber GL readback zu lesen
                // mit NativeImage.downloadTexture() (Fallback wenn ResourceManager fehlschlaegt)
                NativeImage downloaded = tryGetTexturePixels(skinTexture);
                if (downloaded == null) {
                    LOGGER.trace("[SKIN-FACE] Konnte Skin-Pixels nicht lesen fuer {}", player.getGameProfile().getName());
                    return null;
                }
                sourceImage = downloaded;
            }

            // Gesichts-Pixel (UV 8-15) in neue 16x16-NativeImage extrahieren (mit Hat-Overlay-Zusammensetzung)
            NativeImage faceImage = new NativeImage(NativeImage.Format.RGBA, FACE_SIZE, FACE_SIZE, false);

            // Verwende 16x16-Kreismaske
            boolean[][] mask = CIRCLE_MASK_16x16;

            // Hole effektive Skin-Atlas-Abmessungen (64x32 fuer alte Skins oder 64x64 fuer neue)
            int srcWidth = sourceImage.getWidth();
            int srcHeight = sourceImage.getHeight();

            for (int fy = 0; fy < FACE_SIZE; fy++) {
                for (int fx = 0; fx < FACE_SIZE; fx++) {
                    // Pixels outside the circle mask are written fully transparent, which gives
                    // the icon its round shape.
                    if (!mask[fy][fx]) {
                        faceImage.setPixelRGBA(fx, fy, 0);
                        continue;
                    }

                    // Unterabtastung vom 8x8-Gesicht auf die 16x16-Ausgabe
                    int srcFaceX = 8 + (fx * 8 / FACE_SIZE);
                    int srcFaceY = 8 + (fy * 8 / FACE_SIZE);

                    // Gesichtspixel ausserhalb des Bildes: feste Ersatzfarbe
                    if (srcFaceX >= srcWidth || srcFaceY >= srcHeight) {
                        faceImage.setPixelRGBA(fx, fy, 0xFF8B5A2B);
                        continue;
                    }

                    // Lies Gesichts-Layer-Pixel (zwischen UV 8-15)
                    int basePixel = sourceImage.getPixelRGBA(srcFaceX, srcFaceY);

                    // Wende Hat-Overlay-Layer an (UV 40-47 x, 8-15 y)
                    // Dies ist die zweite Schicht, die ueber der Grundhaut liegt (mit Haar,
                    // Brille, etc.)
                    int hatSrcX = 40 + (fx * 8 / FACE_SIZE);
                    int hatSrcY = 8 + (fy * 8 / FACE_SIZE);
                    // The hat area starts at x = 40, so an image narrower than 48 pixels skips the
                    // overlay and keeps only the base layer.
                    if (hatSrcX < srcWidth && hatSrcY < srcHeight) {
                        int hatPixel = sourceImage.getPixelRGBA(hatSrcX, hatSrcY);
                        // Mache Hat-Pixel-Alpha-Blending ueber Unterschicht
                        int hatAlpha = (hatPixel >> 24) & 0xFF;
                        // A fully transparent hat pixel would leave the base pixel unchanged, so
                        // the blend is skipped.
                        if (hatAlpha > 0) {
                            // Alpha compositen (einfaches Over-Compositing)
                            basePixel = blendPixels(basePixel, hatPixel, hatAlpha);
                        }
                    }

                    faceImage.setPixelRGBA(fx, fy, basePixel);
                }
            }

            // The source image is closed only on the success path; faceImage becomes the pixel
            // data of the DynamicTexture created below.
            sourceImage.close();

            // DynamicTexture erstellen und registrieren
            DynamicTexture dynamicTexture = new DynamicTexture(faceImage);
            // faceImage is owned by the dynamic texture

            // Eindeutigen Ressourcen-Standort registrieren
            String textureName = "iv_player_face_" + player.getUUID().toString().replace("-", "");
            ResourceLocation textureLoc = mc.getTextureManager().register(textureName, dynamicTexture);

            // Speichere DynamicTexture-Referenz; eine vorherige Textur wird geschlossen
            DynamicTexture old = textureCache.put(player.getUUID(), dynamicTexture);
            if (old != null) {
                try { old.close(); } catch (Exception ignored) {}
            }

            LOGGER.trace("[SKIN-FACE] Runde Face-Textur fuer '{}' erstellt: {}", player.getGameProfile().getName(), textureLoc);
            return textureLoc;

        } catch (Exception e) {
            LOGGER.warn("[SKIN-FACE] Fehler beim Extrahieren der Face-Textur fuer '{}': {}",
                player.getGameProfile().getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Versucht, Pixel-Daten aus einer registrierten Minecraft-Textur zu lesen, indem die
     * Textur gebunden und per GL readback ausgelesen wird.
     */
    private NativeImage tryGetTexturePixels(ResourceLocation textureLoc) {
        try {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();

            net.minecraft.client.renderer.texture.AbstractTexture texture =
                mc.getTextureManager().getTexture(textureLoc);

            if (texture == null) {
                return null;
            }

            // Binde die Textur und pruefe die GL-Textur-ID
            texture.bind();
            int texId = texture.getId();
            // A non-positive id means there is no GL texture to read back.
            if (texId <= 0) {
                return null;
            }

            // Standard-Skin-Aufloesung 64x64; Mip-Level 0 der gebundenen Textur auslesen
            int width = 64;
            int height = 64;
            NativeImage image = new NativeImage(NativeImage.Format.RGBA, width, height, false);
            image.downloadTexture(0, false);
            return image;
        } catch (Exception e) {
            LOGGER.trace("[SKIN-FACE] GL readback fehlgeschlagen: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Vermischt zwei ABGR-Pixel mit dem Alpha-Wert einer Ebene ueber der Unterebene.
     */
    private static int blendPixels(int base, int overlay, int overlayAlpha) {
        // Entpacke ABGR (NativeImage nutzt ABGR-Byte-Reihenfolge)
        int baseR = (base) & 0xFF;
        int baseG = (base >> 8) & 0xFF;
        int baseB = (base >> 16) & 0xFF;
        int baseA = (base >> 24) & 0xFF;

        int ovR = (overlay) & 0xFF;
        int ovG = (overlay >> 8) & 0xFF;
        int ovB = (overlay >> 16) & 0xFF;

        float alpha = overlayAlpha / 255f;
        float invAlpha = 1f - alpha;

        // Straight linear interpolation; e.g. overlay red 200, base red 100 and alpha 128 gives
        // about 150, truncated by the int cast.
        int finalR = (int)(ovR * alpha + baseR * invAlpha);
        int finalG = (int)(ovG * alpha + baseG * invAlpha);
        int finalB = (int)(ovB * alpha + baseB * invAlpha);
        // The result is at least as opaque as either layer; e.g. base alpha 255 with overlay alpha
        // 128 stays 255.
        int finalA = Math.max(baseA, overlayAlpha);

        return (finalA << 24) | (finalB << 16) | (finalG << 8) | finalR;
    }

    // ================================================================
    // Kreismaske
    // ================================================================

    private static boolean[][] computeCircleMask(int size) {
        boolean[][] mask = new boolean[size][size];
        // The centre lies between pixels, 7.5 for size 16, so the mask is symmetric; the radius of
        // 8 sits half a pixel beyond the edge pixel centres.
        float center = (size - 1) / 2f;
        float radiusSq = (size / 2f) * (size / 2f);

        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                float dx = x - center;
                float dy = y - center;
                mask[y][x] = (dx * dx + dy * dy) <= radiusSq;
            }
        }
        return mask;
    }

    // ================================================================
    // Cache-Verwaltung
    // ================================================================

    public void invalidate(UUID uuid) {
        faceCache.remove(uuid);
        failedCache.remove(uuid);
        sourceSkinCache.remove(uuid);
        DynamicTexture old = textureCache.remove(uuid);
        if (old != null) {
            try { old.close(); } catch (Exception ignored) {}
        }
    }

    public void clearCache() {
        for (DynamicTexture tex : textureCache.values()) {
            try { tex.close(); } catch (Exception ignored) {}
        }
        textureCache.clear();
        faceCache.clear();
        failedCache.clear();
        sourceSkinCache.clear();
        LOGGER.trace("[SKIN-FACE] Cache geleert");
    }

    // ================================================================
    // Render-Helfer
    // ================================================================

    /**
     * Rendert das Spieler-Gesicht als abgerundetes Icon mit der Skin-Face-Textur.
     * <p>
     * Die Textur ist ein 16x16 RGBA-Bild mit transparenten Ecken (kreisfrmig beschnitten).
     * Sie wird hier mit voller UV auf die Zielgroesse skaliert gerendert.
     *
     * @param graphics   GuiGraphics-Kontext
     * @param faceTex    Gesichts-Textur-Ressourcenstandort (null = Fallback-Quadrat gerendert)
     * @param screenX    Mittelpunkt X in Bildschirmkoordinaten
     * @param screenY    Mittelpunkt Y in Bildschirmkoordinaten
     * @param size       Ausgabegroesse in Pixeln
     * @param borderColor Optionale Rahmenfarbe (0 = kein Rahmen)
     */
    public static void renderPlayerFaceIcon(GuiGraphics graphics, ResourceLocation faceTex,
                                             float screenX, float screenY, int size,
                                             int borderColor) {
        // Without a texture a filled square is drawn; borderColor is ignored on this path.
        if (faceTex == null) {
            // Fallback: Rendere ein kleines Quadrat in der Fallback-Farbe
            int half = size / 2;
            graphics.fill((int)(screenX - half), (int)(screenY - half),
                          (int)(screenX + half), (int)(screenY + half),
                          PLAYER_FALLBACK_COLOR);
            return;
        }

        int half = size / 2;
        int x = (int)(screenX - half);
        int y = (int)(screenY - half);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        // Textur mit voller UV rendern, auf die Zielgroesse skaliert
        // blit(textur, x, y, quellX, quellY, breite, hoehe, texturBreite, texturHohe)
        graphics.blit(faceTex, x, y, 0, 0, size, size, size, size);

        RenderSystem.disableBlend();

        // Optionaler Rand (gefuellte Linie um das Icon)
        if (borderColor != 0) {
            int x2 = x + size;
            int y2 = y + size;
            // 1px dicker Rand um das Icon
            graphics.fill(x - 1, y - 1, x2 + 1, y, borderColor);     // oben
            graphics.fill(x - 1, y2, x2 + 1, y2 + 1, borderColor);   // unten
            graphics.fill(x - 1, y, x, y2, borderColor);              // links
            graphics.fill(x2, y, x2 + 1, y2, borderColor);         // rechts
        }
    }
}
