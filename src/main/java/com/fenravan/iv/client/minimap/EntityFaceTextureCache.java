/*
 * Turns a minimap entity key into a small face icon: getFaceTexture looks the key up in a table of
 * UV rectangles on vanilla entity textures, and extractFaceTexture loads that texture, resamples
 * the rectangle into an 8x8 RGBA image and registers it as a DynamicTexture. The result is stored
 * per key. A failure is stored as null, and callers pair a null result with getFallbackColor to
 * draw a flat colour instead. The two cache maps are shared state of one singleton, held in plain
 * HashMaps with no locking. clearCache closes every created texture and empties both maps, so the
 * next request rebuilds from scratch.
 */
package com.fenravan.iv.client.minimap;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache fuer Entity-Face-Textures.
 *
 * Extrahiert die "Gesichts"-Region (8x8 Pixel) aus den Minecraft-Entity-Textures
 * und erstellt DynamicTextures fuer die Minimap-Darstellung.
 *
 * Minecraft Entity-Texturen haben konsistente UV-Regionen fuer verschiedene
 * Entity-Typen. Diese klasse mapped unsere Entity-Renderer-Keys auf die
 * entsprechenden UV-Koordinaten.
 */
public class EntityFaceTextureCache {
    /**
     * Logs a trace for a missing definition or texture, and a warning when extraction throws; the
     * exception is reduced to its message.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EntityFaceTextureCache.class);

    /**
     * Created eagerly, and the constructor is private, so getInstance is the only way to reach the
     * caches.
     */
    private static final EntityFaceTextureCache INSTANCE = new EntityFaceTextureCache();

    // Cache: textureKey -> ResourceLocation der extrahierten Face-Textur
    private final Map<String, ResourceLocation> faceCache = new HashMap<>();
    // Cache: textureKey -> DynamicTexture (fuer Cleanup)
    private final Map<String, DynamicTexture> textureCache = new HashMap<>();

    // Fallback-Farben wenn keine Textur extrahiert werden kann
    private static final Map<String, Integer> FALLBACK_COLORS = Map.ofEntries(
        // Kolonie-Buerger
        Map.entry("citizen", 0xFF8B5A2B),
        Map.entry("farmer", 0xFF228B22),
        Map.entry("miner", 0xFF696969),
        Map.entry("lumberjack", 0xFF8B4513),
        Map.entry("rancher", 0xFFDAA520),
        Map.entry("builder", 0xFFA0522D),
        Map.entry("transporter", 0xFF4682B4),
        Map.entry("auto_sorter", 0xFF708090),
        Map.entry("postman", 0xFF483D8B),
        Map.entry("water_purifier", 0xFF00BFFF),
        Map.entry("pirate", 0xFF8B0000),
        Map.entry("banker", 0xFFFFD700),
        Map.entry("scholar", 0xFF800080),
        Map.entry("police_officer", 0xFF000080),
        Map.entry("firefighter", 0xFFFF4500),
        Map.entry("tailor", 0xFFFF69B4),
        Map.entry("doctor", 0xFFFFFFFF),
        Map.entry("nurse", 0xFFFFB6C1),
        Map.entry("pharmacist", 0xFF00FF7F),
        Map.entry("paramedic", 0xFFFF6347),
        Map.entry("chef", 0xFFFFF8DC),
        Map.entry("waiter", 0xFF2F4F4F),
        Map.entry("judge", 0xFF191970),
        Map.entry("lawyer", 0xFF8FBC8F),
        Map.entry("prosecutor", 0xFFDC143C),
        Map.entry("jury", 0xFFC0C0C0),
        Map.entry("hero", 0xFFFF00FF),
        Map.entry("soldier", 0xFFB22222),
        Map.entry("crossbowman", 0xFFCD5C5C),
        Map.entry("spy", 0xFF00CED1),
        Map.entry("battering_ram", 0xFF654321),
        Map.entry("catapult", 0xFF8B7355),
        Map.entry("stone_golem", 0xFF808080),
        Map.entry("refugee", 0xFFDEB887),
        Map.entry("rental_citizen", 0xFFA0522D),
        Map.entry("country_seller", 0xFF2E8B57),
        Map.entry("pilot", 0xFF1E90FF),
        // Tiere
        Map.entry("cow", 0xFF8B6914),
        Map.entry("sheep", 0xFFF5F5F5),
        Map.entry("pig", 0xFFFFC0CB),
        Map.entry("chicken", 0xFFFFFFFF),
        // Feindliche Mobs
        Map.entry("zombie", 0xFF568055),
        Map.entry("skeleton", 0xFFC1C1C1),
        Map.entry("creeper", 0xFF0DA70B),
        Map.entry("spider", 0xFF3A3A3A),
        Map.entry("enderman", 0xFF161616),
        Map.entry("witch", 0xFF3B2A5A),
        Map.entry("pillager", 0xFF5A5A5A),
        Map.entry("phantom", 0xFF4444CC),
        Map.entry("other_hostile", 0xFFCC0000),
        // Passive Mobs
        Map.entry("wolf", 0xFFD3D3D3),
        Map.entry("cat", 0xFFD2A051),
        Map.entry("horse", 0xFF83522A),
        Map.entry("iron_golem", 0xFFB5B5B5),
        Map.entry("bee", 0xFFE8A800),
        Map.entry("villager_npc", 0xFF8B5A2B),
        Map.entry("other_passive", 0xFF00AA00),
        // Spieler
        Map.entry("player", 0xFF4A7FC7)
    );

    // Face-UV-Definitionen fuer Minecraft-Standard-Entity-Texturen.
    // UV-Koordinaten referenzieren den vorderen Kopfbereich (Face) in den Standard-Texturen.
    private record FaceUV(String texturePath, int u, int v, int width, int height) {}

    /**
     * These keys are a subset of the fallback colour table. battering_ram, catapult, stone_golem,
     * phantom, horse, other_hostile and other_passive have a colour but no rectangle, so they
     * always end up with a null face and the fallback colour. The u and v values are the top-left
     * pixel of the rectangle; width and height give the source size that is stretched or shrunk to
     * 8x8. Many villager-based keys share one rectangle, but each key still gets its own
     * registered texture.
     */
    private static final Map<String, FaceUV> FACE_UV_MAP = Map.ofEntries(
        // Villager-Varianten nutzen alle die gleiche Villager-Textur mit den gleichen UV-Koordinaten
        Map.entry("citizen", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("farmer", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("miner", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("lumberjack", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("rancher", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("builder", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("transporter", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("auto_sorter", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("postman", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("water_purifier", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("pirate", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("banker", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("scholar", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("police_officer", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("firefighter", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("tailor", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("doctor", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("nurse", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("pharmacist", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("paramedic", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("chef", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("waiter", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("judge", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("lawyer", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("prosecutor", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("jury", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("hero", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("soldier", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("crossbowman", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("spy", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("refugee", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("rental_citizen", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("country_seller", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),
        Map.entry("pilot", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),

        // Tiere
        Map.entry("cow", new FaceUV("textures/entity/cow/cow.png", 6, 6, 8, 8)),
        Map.entry("sheep", new FaceUV("textures/entity/sheep/sheep.png", 6, 6, 6, 6)),
        Map.entry("pig", new FaceUV("textures/entity/pig/pig.png", 8, 8, 8, 8)),
        Map.entry("chicken", new FaceUV("textures/entity/chicken/chicken.png", 2, 4, 4, 6)),

        // Mobs
        Map.entry("zombie", new FaceUV("textures/entity/zombie/zombie.png", 8, 8, 8, 8)),
        Map.entry("skeleton", new FaceUV("textures/entity/skeleton/skeleton.png", 8, 8, 8, 8)),
        Map.entry("creeper", new FaceUV("textures/entity/creeper/creeper.png", 8, 8, 8, 8)),
        Map.entry("spider", new FaceUV("textures/entity/spider/spider.png", 40, 12, 8, 8)),
        Map.entry("enderman", new FaceUV("textures/entity/enderman/enderman.png", 8, 8, 8, 8)),
        Map.entry("witch", new FaceUV("textures/entity/witch.png", 8, 8, 8, 8)),
        Map.entry("pillager", new FaceUV("textures/entity/illager/pillager.png", 8, 8, 8, 8)),

        // Diverse
        Map.entry("wolf", new FaceUV("textures/entity/wolf/wolf.png", 4, 4, 6, 6)),
        Map.entry("cat", new FaceUV("textures/entity/cat/tabby.png", 5, 5, 5, 4)),
        Map.entry("iron_golem", new FaceUV("textures/entity/iron_golem/iron_golem.png", 8, 8, 8, 10)),
        Map.entry("bee", new FaceUV("textures/entity/bee/bee.png", 7, 7, 7, 7)),
        Map.entry("villager_npc", new FaceUV("textures/entity/villager/villager.png", 8, 8, 8, 8)),

        // Spieler (Steve-Skin)
        Map.entry("player", new FaceUV("textures/entity/player/wide/steve.png", 8, 8, 8, 8))
    );

    private EntityFaceTextureCache() {}

    public static EntityFaceTextureCache getInstance() {
        return INSTANCE;
    }

    /**
     * Gibt die Face-ResourceLocation fuer einen Entity-Type zurueck.
     * @param textureKey der Entity-Type-String (z.B. "citizen", "cow")
     * @return ResourceLocation der Face-Textur oder null wenn keine extrahiert werden konnte
     */
    public ResourceLocation getFaceTexture(String textureKey) {
        // There are three outcomes. A stored location is returned. A stored null means an earlier
        // attempt failed, and it is not retried. An absent key triggers one extraction, whose
        // result is stored whether it succeeded or returned null.
        ResourceLocation cached = faceCache.get(textureKey);
        if (cached != null) return cached;
        // get alone cannot tell a stored null from a missing key, so containsKey separates the
        // two. Without this check, every request for a failing key would reload the source texture
        // and log again.
        if (faceCache.containsKey(textureKey)) return null; // Versucht aber fehlgeschlagen

        ResourceLocation extracted = extractFaceTexture(textureKey);
        // HashMap allows null values, so a failed result is stored too; this keeps the key from
        // being retried until clearCache.
        faceCache.put(textureKey, extracted);
        return extracted;
    }

    /**
     * Fallback-Farbe fuer einen Entity-Type.
     */
    public int getFallbackColor(String textureKey) {
        // Unknown keys get opaque white. Every entry in the colour table has 0xFF in its top byte,
        // the same as this default. Example: "other_hostile" has no UV rectangle, so
        // getFaceTexture yields null and this returns 0xFFCC0000.
        return FALLBACK_COLORS.getOrDefault(textureKey, 0xFFFFFFFF);
    }

    /**
     * Extrahiert eine 8x8-Face-Textur aus der Entity-Standard-Textur.
     */
    private ResourceLocation extractFaceTexture(String textureKey) {
        FaceUV uv = FACE_UV_MAP.get(textureKey);
        // Keys without a rectangle fail here before any resource is touched, and getFaceTexture
        // then stores the null.
        if (uv == null) {
            LOGGER.trace("[FACE-CACHE] Keine UV-Definition fuer '{}'", textureKey);
            return null;
        }

        // Any exception from loading, decoding or registering is caught at the bottom and turned
        // into null, so a broken texture never reaches the caller as an exception.
        try {
            Minecraft mc = Minecraft.getInstance();

            // Quell-Textur laden
            ResourceLocation sourceTexture = ResourceLocation.withDefaultNamespace(uv.texturePath);
            // getResource returns an empty Optional when no loaded pack provides the file under
            // the minecraft namespace. That case is logged as a trace and returns null rather than
            // throwing.
            Optional<Resource> resource = mc.getResourceManager().getResource(sourceTexture);
            if (resource.isEmpty()) {
                LOGGER.trace("[FACE-CACHE] Textur nicht gefunden: {}", uv.texturePath);
                return null;
            }

            // NativeImage aus Resource lesen
            NativeImage sourceImage;
            // try-with-resources closes the stream even if decoding fails; the decoded image is a
            // separate object and is closed explicitly after sampling.
            try (InputStream is = resource.get().open()) {
                sourceImage = NativeImage.read(is);
            }

            // 8x8 Face-Region aus der Quell-Textur extrahieren
            int faceSize = 8;
            // The output is 8x8 whatever the rectangle size, so every face renders at the same
            // resolution.
            NativeImage faceImage = new NativeImage(NativeImage.Format.RGBA, faceSize, faceSize, false);

            for (int fy = 0; fy < faceSize; fy++) {
                for (int fx = 0; fx < faceSize; fx++) {
                    // Nearest-neighbour sampling with integer division, multiplying before
                    // dividing so that small rectangles still step correctly. Example for chicken
                    // (u=2, width=4): fx 0..7 gives fx*4/8 = 0,0,1,1,2,2,3,3, so srcX =
                    // 2,2,3,3,4,4,5,5 and each column is doubled.
                    int srcX = uv.u + (fx * uv.width / faceSize);
                    // Heights other than 8 repeat or drop rows. Chicken (height 6, v=4) gives srcY
                    // 4,4,5,6,7,7,8,9. Iron golem (height 10, v=8) gives 8,9,10,11,13,14,15,16,
                    // which skips rows 12 and 17.
                    int srcY = uv.v + (fy * uv.height / faceSize);

                    // Guards against rectangles that run past a smaller source image; positions
                    // out of range are not written in the output image.
                    if (srcX < sourceImage.getWidth() && srcY < sourceImage.getHeight()) {
                        int pixel = sourceImage.getPixelRGBA(srcX, srcY);
                        faceImage.setPixelRGBA(fx, fy, pixel);
                    }
                }
            }

            // The source pixels are not needed once copied, so this native memory is released
            // before registration.
            sourceImage.close();

            // DynamicTexture erstellen und registrieren
            DynamicTexture dynamicTexture = new DynamicTexture(faceImage);
            // The texture manager builds the final location from the "iv_face_" prefix plus the
            // key. The returned location, not the name string, is what gets cached and handed to
            // callers.
            ResourceLocation textureLoc = mc.getTextureManager().register("iv_face_" + textureKey, dynamicTexture);

            // Kept apart from faceCache, which holds only locations, so that clearCache can close
            // the native texture.
            textureCache.put(textureKey, dynamicTexture);
            LOGGER.trace("[FACE-CACHE] Face-Textur fuer '{}' erstellt: {}", textureKey, textureLoc);

            return textureLoc;
        } catch (Exception e) {
            // Only the message is logged, not the stack trace. The null returned here is stored by
            // getFaceTexture, so this warning appears once per key until clearCache.
            LOGGER.warn("[FACE-CACHE] Fehler beim Extrahieren der Face-Textur fuer '{}': {}", textureKey, e.getMessage());
            return null;
        }
    }

    /**
     * Raeumt alle gecachten Face-Texturen auf.
     */
    public void clearCache() {
        Minecraft.getInstance();
        // Each texture is closed on its own, and a failure is only traced, so one bad texture does
        // not stop the rest from being released.
        for (Map.Entry<String, DynamicTexture> entry : textureCache.entrySet()) {
            try {
                entry.getValue().close();
            } catch (Exception e) {
                LOGGER.trace("[FACE-CACHE] Fehler beim Freigeben der Textur '{}'", entry.getKey());
            }
        }
        // Both maps are emptied, stored nulls included, so every key, even one that failed before,
        // is extracted again on its next request.
        textureCache.clear();
        faceCache.clear();
    }
}
