package com.fenravan.iv.vrrw;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies a found resource pack into the game's resourcepacks folder, reporting progress. The copy
 * goes to a temporary file first, so an interrupted transfer never leaves a broken pack behind.
 */
public class ResourcePackTransferManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourcePackTransferManager.class);
    private static final int BUFFER_SIZE = 64 * 1024;

    /** Progress of a transfer: fraction 0..1, bytes copied, total bytes. */
    @FunctionalInterface
    public interface ProgressListener {
        void onProgress(float progress, long transferred, long total);
    }

    private final Path resourcePackDirectory;

    public ResourcePackTransferManager(Path resourcePackDirectory) {
        this.resourcePackDirectory = resourcePackDirectory;
    }

    /** Copies {@code source} to resourcepacks/{@code packName}.zip; true on success. */
    public boolean transferPack(String packName, Path source, ProgressListener listener) {
        // Every character other than letters, digits, dot, underscore and hyphen becomes an
        // underscore. "My Pack!" becomes "My_Pack_.zip".
        String fileName = packName.replaceAll("[^A-Za-z0-9._-]", "_");
        Path target = resourcePackDirectory.resolve(fileName.endsWith(".zip") ? fileName : fileName + ".zip");
        // The partial file sits in the same folder as the target, so the final move stays on one
        // file store.
        Path tmp = target.resolveSibling(target.getFileName() + ".part");
        try {
            Files.createDirectories(resourcePackDirectory);
            long total = Files.size(source);
            long copied = 0L;
            byte[] buffer = new byte[BUFFER_SIZE];
            try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(tmp)) {
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    copied += read;
                    // Progress is reported once per buffer of up to 64 KiB. The zero check keeps
                    // an empty total from dividing by zero.
                    listener.onProgress(total == 0 ? 1.0F : (float) copied / total, copied, total);
                }
            }
            // The move replaces an existing pack of the same name. A store without atomic moves
            // throws here, and the copy is reported as failed.
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            LOGGER.info("[VRRW] Resource pack {} transferred ({} bytes)", target.getFileName(), copied);
            return true;
        } catch (Exception e) {
            // Any failure, a throwing listener included, removes the partial file and returns
            // false.
            LOGGER.warn("[VRRW] Resource pack transfer of {} failed: {}", source, e.toString());
            try {
                Files.deleteIfExists(tmp);
            } catch (Exception ignored) {
                // Nothing left to clean up.
            }
            return false;
        }
    }
}
