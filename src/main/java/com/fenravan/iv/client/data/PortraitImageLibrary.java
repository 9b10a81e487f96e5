/*
 * Stores portrait images under the game directory and turns them into textures for display. Local
 * uploads go into an images folder, with their metadata kept as a JSON map. Images received by
 * hash from the server go into a shared folder, and getImageData reads from either place.
 * getOrCreateTexture decodes and shrinks an image off-thread, registers the texture on the client
 * thread, and tracks in-flight and failed ids. Pending upload callbacks and requested hashes
 * coordinate network round trips, and a per-image server-active flag is capped at
 * MAX_SERVER_ACTIVE.
 */
package com.fenravan.iv.client.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

public class PortraitImageLibrary {
    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(PortraitImageLibrary.class);

    /**
     * getInstance creates this lazily, because the constructor needs the Minecraft instance to
     * find the game directory.
     */
    private static PortraitImageLibrary instance;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final Path libraryPath;
    private final Path imagesPath;
    private final Path metadataPath;
    /**
     * This is the longest side, in pixels, of a generated texture; larger images are scaled down
     * to fit.
     */
    private static final int MAX_TEXTURE_SIZE = 128;

    /**
     * Keyed by image id, and written whole to metadata.json by saveMetadata after every change.
     */
    private final Map<String, PortraitImage> images = new ConcurrentHashMap<>();

    /**
     * textureCache and dynamicTextures are filled together on the client thread and emptied
     * together by deleteImage and clearTextureCache. That way both the registration and the
     * texture object can be released.
     */
    private final Map<String, ResourceLocation> textureCache = new ConcurrentHashMap<>();

    private final Map<String, DynamicTexture> dynamicTextures = new ConcurrentHashMap<>();

    private static final int FAILED_TEXTURE_MAX = 512;
    // Bounded set: the oldest failed ids are evicted once the limit is exceeded
    private final java.util.Set<String> failedTextures = java.util.Collections.newSetFromMap(java.util.Collections.synchronizedMap(
            new java.util.LinkedHashMap<String, Boolean>(FAILED_TEXTURE_MAX + 1, 0.75f, false) {
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > FAILED_TEXTURE_MAX;
                }
            }));

    /**
     * Holds ids whose texture is being built, so repeated calls during a load do not start a
     * second job.
     */
    private final java.util.Set<String> loadingTextures = ConcurrentHashMap.newKeySet();

    private final Path sharedPath;

    /**
     * Maps an upload id to its callback. Each callback is removed as it fires, so it runs at most
     * once.
     */
    private final Map<String, java.util.function.Consumer<String>> pendingUploadCallbacks = new ConcurrentHashMap<>();

    /**
     * Holds hashes already asked of the server. storeSharedImage drops a hash once it is stored,
     * so a later miss can ask again.
     */
    private final java.util.Set<String> requestedHashes = ConcurrentHashMap.newKeySet();

    private PortraitImageLibrary() {

        Path gameDir = Minecraft.getInstance().gameDirectory.toPath();
        this.libraryPath = gameDir.resolve("portrait_library");
        this.imagesPath = libraryPath.resolve("images");
        this.sharedPath = libraryPath.resolve("shared");
        this.metadataPath = libraryPath.resolve("metadata.json");

        try {
            // A failure here is only logged, and later writes into these folders fail on their
            // own.
            Files.createDirectories(imagesPath);
            Files.createDirectories(sharedPath);
        } catch (IOException e) {
            LOGGER.error("Failed to create portrait library directory", e);
        }

        loadMetadata();
    }

    public static PortraitImageLibrary getInstance() {
        if (instance == null) {
            instance = new PortraitImageLibrary();
        }
        return instance;
    }

    public String saveImage(byte[] imageData, String name, String description) {
        // At least eight bytes are needed because the signature checks below read up to index 7.
        if (imageData == null || imageData.length < 8) {
            LOGGER.warn("[PortraitLib] saveImage rejected — bytes null/too-short");
            return null;
        }

        // Only JPEG and PNG signatures are accepted, and the file extension follows whichever one
        // matched.
        boolean jpeg = (imageData[0] & 0xFF) == 0xFF && (imageData[1] & 0xFF) == 0xD8 && (imageData[2] & 0xFF) == 0xFF;
        boolean png  = (imageData[0] & 0xFF) == 0x89 && imageData[1] == 0x50 && imageData[2] == 0x4E &&
                       imageData[3] == 0x47 && imageData[4] == 0x0D && imageData[5] == 0x0A &&
                       imageData[6] == 0x1A && imageData[7] == 0x0A;
        if (!jpeg && !png) {
            LOGGER.warn("[PortraitLib] saveImage rejected — not JPEG/PNG (magic bytes)");
            return null;
        }

        // Each save gets a random UUID name, so saving the same bytes twice creates two entries.
        String id = UUID.randomUUID().toString();
        String filename = id + (jpeg ? ".jpg" : ".png");
        Path imagePath = imagesPath.resolve(filename);

        try {

            Files.write(imagePath, imageData);

            PortraitImage image = new PortraitImage(
                id,
                name,
                description,
                filename,
                System.currentTimeMillis()
            );
            images.put(id, image);

            // If the image write throws, this step is skipped and null is returned, but the entry
            // already added to the map stays there.
            saveMetadata();

            LOGGER.info("Saved portrait image: {} ({}, {} bytes)", name, id, imageData.length);
            return id;

        } catch (IOException e) {
            LOGGER.error("Failed to save portrait image", e);
            return null;
        }
    }

    public String saveImageFromBase64(String base64Data, String name, String description) {
        try {
            // Invalid base64 throws IllegalArgumentException, which is caught here and returned as
            // null.
            byte[] imageData = Base64.getDecoder().decode(base64Data);
            return saveImage(imageData, name, description);
        } catch (Exception e) {
            LOGGER.error("Failed to decode base64 image", e);
            return null;
        }
    }

    public PortraitImage getImage(String id) {
        return images.get(id);
    }

    public List<PortraitImage> getAllImages() {
        List<PortraitImage> list = new ArrayList<>(images.values());
        // Sorts newest first, by creation time in milliseconds.
        list.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return list;
    }

    public byte[] getImageData(String id) {
        PortraitImage image = images.get(id);
        if (image != null) {
            Path imagePath = imagesPath.resolve(image.filename);
            try {
                return Files.readAllBytes(imagePath);
            } catch (IOException e) {
                LOGGER.error("Failed to read portrait image: {}", id, e);
            }
        }

        // An id missing from the map falls back to the shared folder. This happens only when the
        // id is exactly 64 lowercase hex characters, so no other string is resolved there.
        if (id != null && id.matches("^[0-9a-f]{64}$")) {
            Path sharedFile = sharedPath.resolve(id + ".jpg");
            try {
                if (!Files.exists(sharedFile)) return null;
                return Files.readAllBytes(sharedFile);
            } catch (IOException e) {
                LOGGER.warn("[PortraitLib] shared read failed for {}: {}", id, e.getMessage());
            }
        }
        return null;
    }

    public void storeSharedImage(String imageHash, byte[] data) {
        if (imageHash == null || !imageHash.matches("^[0-9a-f]{64}$")) {
            LOGGER.warn("[PortraitLib] storeSharedImage rejected invalid hash");
            return;
        }
        if (data == null || data.length == 0) return;
        Path target = sharedPath.resolve(imageHash + ".jpg");
        try {
            // The final name is only replaced after the whole file has been written to the
            // temporary one.
            Path tmp = sharedPath.resolve(imageHash + ".jpg.tmp");
            Files.write(tmp, data);
            Files.move(tmp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Clearing both marks lets getOrCreateTexture try this hash again and lets a future
            // miss ask the server again.
            failedTextures.remove(imageHash);
            requestedHashes.remove(imageHash);
            LOGGER.info("[PortraitLib] stored shared image {} ({} bytes)", imageHash.substring(0, 12) + "…", data.length);
        } catch (IOException e) {
            LOGGER.warn("[PortraitLib] storeSharedImage write failed: {}", e.getMessage());
        }
    }

    public void requestFromServerIfMissing(String imageHash) {
        if (imageHash == null || !imageHash.matches("^[0-9a-f]{64}$")) return;
        // add returns false for a hash already requested, so each hash is sent at most once until
        // storeSharedImage clears it.
        if (!requestedHashes.add(imageHash)) return;
        try {
            PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.RequestPortraitImageC2S(imageHash));
        } catch (Throwable t) {
            LOGGER.warn("[PortraitLib] server-request failed for {}: {}", imageHash, t.getMessage());
        }
    }

    public void registerPendingUpload(String uploadId, java.util.function.Consumer<String> callback) {
        if (uploadId == null || callback == null) return;
        // Registering the same id again replaces the earlier callback.
        pendingUploadCallbacks.put(uploadId, callback);
    }

    public void fulfilPendingUpload(String uploadId, String imageHash) {
        java.util.function.Consumer<String> cb = pendingUploadCallbacks.remove(uploadId);
        if (cb != null) {
            // Exceptions from the callback are swallowed so they do not reach the caller.
            try { cb.accept(imageHash); } catch (Throwable ignored) {}
        }
    }

    public void failPendingUpload(String uploadId) {
        java.util.function.Consumer<String> cb = pendingUploadCallbacks.remove(uploadId);
        if (cb != null) {
            // Failure is signalled by calling the callback with an empty string instead of a hash.
            try { cb.accept(""); } catch (Throwable ignored) {}
        }
    }

    /**
     * Returns null until the texture is ready, so callers must ask again later, for example on a
     * later frame. After a failure it keeps returning null until the id leaves failedTextures.
     */
    public ResourceLocation getOrCreateTexture(String id) {

        ResourceLocation cached = textureCache.get(id);
        if (cached != null) {
            return cached;
        }

        if (failedTextures.contains(id) || loadingTextures.contains(id)) {
            return null;
        }

        // The contains check above and this add are separate steps. If add returns false, another
        // thread started loading in between.
        if (!loadingTextures.add(id)) return null;

        // Decode and scale off-thread, then register the texture on the client thread
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                byte[] originalData = getImageData(id);
                if (originalData == null) {
                    failedTextures.add(id);
                    loadingTextures.remove(id);
                    return;
                }

                BufferedImage thumb = createThumbnailImage(originalData);
                if (thumb == null) {
                    failedTextures.add(id);
                    loadingTextures.remove(id);
                    return;
                }

                NativeImage nativeImage = bufferedImageToNativeImage(thumb);
                if (nativeImage == null) {
                    failedTextures.add(id);
                    loadingTextures.remove(id);
                    return;
                }

                // Texture registration is handed to the client thread through execute.
                // loadingTextures is cleared there only once registration has finished or failed.
                net.minecraft.client.Minecraft.getInstance().execute(() -> {
                    try {
                        DynamicTexture texture = new DynamicTexture(nativeImage);
                        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                            "intelligentvillagers",
                            "portrait/" + id
                        );
                        net.minecraft.client.Minecraft.getInstance().getTextureManager().register(location, texture);
                        textureCache.put(id, location);
                        dynamicTextures.put(id, texture);
                    } catch (Exception textureError) {
                        LOGGER.error("Failed to create texture for portrait: {}", id, textureError);
                        // The native image is closed on failure so its memory is freed.
                        nativeImage.close();
                        failedTextures.add(id);
                    } finally {
                        loadingTextures.remove(id);
                    }
                });
            } catch (Exception e) {
                LOGGER.error("Failed to load thumbnail for portrait: {}", id, e);
                failedTextures.add(id);
                loadingTextures.remove(id);
            }
        });
        return null;
    }

    private BufferedImage createThumbnailImage(byte[] imageData) {
        try {
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(imageData);
            try {
                BufferedImage original = ImageIO.read(bais);
                if (original == null) {
                    return null;
                }

                int w = original.getWidth();
                int h = original.getHeight();
                // The scale fits the image inside a 128 square while keeping its aspect ratio, and
                // is capped at 1 so images are never enlarged. For example, 512x256 gives
                // min(0.25, 0.5) = 0.25 and a 128x64 texture. A 64x32 image gives 2.0, which is
                // capped to 1, so it stays 64x32.
                float scale = Math.min((float)MAX_TEXTURE_SIZE / w, (float)MAX_TEXTURE_SIZE / h);

                scale = Math.min(scale, 1.0f);
                // Each side is kept at least 1. For example, a 2000x2 image scales by 0.064, so
                // its height becomes 0.128, truncates to 0 and is raised to 1.
                int newW = Math.max(1, (int)(w * scale));
                int newH = Math.max(1, (int)(h * scale));

                // ARGB keeps the transparency of PNG sources.
                BufferedImage thumb = new BufferedImage(newW, newH, BufferedImage.TYPE_INT_ARGB);
                java.awt.Graphics2D g = thumb.createGraphics();
                g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(original, 0, 0, newW, newH, null);
                g.dispose();
                return thumb;
            } finally {
                bais.close();
            }
        } catch (Exception e) {
            LOGGER.error("Failed to create thumbnail image", e);
            return null;
        }
    }

    private NativeImage bufferedImageToNativeImage(BufferedImage image) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();

            NativeImage nativeImage = new NativeImage(NativeImage.Format.RGBA, width, height, false);

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);

                    // For example, 0x80FF0000 becomes 0x800000FF: alpha and green stay in place
                    // while red and blue swap.
                    int a = (argb >> 24) & 0xFF;
                    int r = (argb >> 16) & 0xFF;
                    int g = (argb >> 8) & 0xFF;
                    int b = (argb) & 0xFF;

                    // NativeImage expects ABGR packing
                    int abgr = (a << 24) | (b << 16) | (g << 8) | r;
                    nativeImage.setPixelRGBA(x, y, abgr);
                }
            }

            return nativeImage;
        } catch (Exception e) {
            LOGGER.error("Failed to convert BufferedImage to NativeImage", e);
            return null;
        }
    }

    public boolean deleteImage(String id) {
        // The failed mark is cleared even for an unknown id, so a shared hash can be tried again.
        PortraitImage image = images.remove(id);
        failedTextures.remove(id);
        if (image == null) {
            return false;
        }

        Path imagePath = imagesPath.resolve(image.filename);
        Path thumbPath = imagesPath.resolve(id + "_thumb.png");

        try {
            Files.deleteIfExists(imagePath);
            Files.deleteIfExists(thumbPath);
        } catch (IOException e) {
            LOGGER.error("Failed to delete portrait image file: {}", id, e);
        }

        // Both the texture manager entry and the DynamicTexture are released so neither outlives
        // the deleted image.
        ResourceLocation texture = textureCache.remove(id);
        if (texture != null) {
            net.minecraft.client.Minecraft.getInstance().getTextureManager().release(texture);
        }

        DynamicTexture dynTex = dynamicTextures.remove(id);
        if (dynTex != null) {
            dynTex.close();
        }

        saveMetadata();
        return true;
    }

    public void renameImage(String id, String newName) {
        PortraitImage image = images.get(id);
        if (image != null) {
            // The new name applies in memory at once and is saved by the metadata rewrite that
            // follows.
            image.name = newName;
            saveMetadata();
        }
    }

    private void loadMetadata() {
        // A missing file means an empty library. A file that fails to parse is logged, and the
        // library starts empty.
        if (!Files.exists(metadataPath)) {
            return;
        }

        try (Reader reader = Files.newBufferedReader(metadataPath)) {
            // The anonymous TypeToken carries the generic map type, so Gson builds PortraitImage
            // values instead of plain maps.
            Type type = new TypeToken<Map<String, PortraitImage>>(){}.getType();
            Map<String, PortraitImage> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                images.putAll(loaded);
            }
            LOGGER.info("Loaded {} portrait images from library", images.size());
        } catch (Exception e) {
            LOGGER.error("Failed to load portrait metadata", e);
        }
    }

    private void saveMetadata() {
        // newBufferedWriter truncates the file, so the JSON is replaced as a whole each time.
        try (Writer writer = Files.newBufferedWriter(metadataPath)) {
            GSON.toJson(images, writer);
        } catch (IOException e) {
            LOGGER.error("Failed to save portrait metadata", e);
        }
    }

    public void clearTextureCache() {

        // Every cached texture is released and closed. Clearing failedTextures lets every portrait
        // be tried again, while ids in loadingTextures are left as they are.
        for (ResourceLocation loc : textureCache.values()) {
            net.minecraft.client.Minecraft.getInstance().getTextureManager().release(loc);
        }

        for (DynamicTexture tex : dynamicTextures.values()) {
            tex.close();
        }
        textureCache.clear();
        dynamicTextures.clear();

        failedTextures.clear();
    }

    /**
     * Gson reads and writes this class through its public fields and builds it with the
     * no-argument constructor when loading metadata.
     */
    public static class PortraitImage {
        public String id;
        public String name;
        public String description;
        public String filename;
        public long createdAt;

        /**
         * Because the no-argument constructor runs this initializer, an entry without the field
         * loads as false.
         */
        public boolean isServerActive = false;

        public PortraitImage() {}

        public PortraitImage(String id, String name, String description, String filename, long createdAt) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.filename = filename;
            this.createdAt = createdAt;
            this.isServerActive = false;
        }
    }

    public static final int MAX_SERVER_ACTIVE = 10;

    public int countServerActive() {
        int n = 0;
        for (PortraitImage img : images.values()) {
            if (img != null && img.isServerActive) n++;
        }
        return n;
    }

    public boolean setServerActive(String id, boolean active) {
        PortraitImage img = images.get(id);
        if (img == null) return false;
        if (active && !img.isServerActive) {
            // The limit applies only when an image switches from inactive to active. With 10
            // already active, activating an eleventh returns false and nothing is saved. Turning a
            // flag off always succeeds.
            if (countServerActive() >= MAX_SERVER_ACTIVE) {
                return false;
            }
        }
        img.isServerActive = active;
        saveMetadata();
        return true;
    }

    public List<PortraitImage> getServerActiveImages() {
        List<PortraitImage> out = new ArrayList<>();
        for (PortraitImage img : images.values()) {
            if (img != null && img.isServerActive) out.add(img);
        }
        // Same newest-first order as getAllImages.
        out.sort((a, b) -> Long.compare(b.createdAt, a.createdAt));
        return out;
    }
}
