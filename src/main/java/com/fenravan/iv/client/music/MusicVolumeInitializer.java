/*
 * Lowers the game's music volume to a default once per installation, using a marker file under the
 * config directory to record that this has run. A static flag makes repeated calls in one run
 * return early. The flag is cleared again when the options are not yet available or when setting
 * the volume fails, so a later call retries. The marker is written only after the option is set
 * and saved.
 */
package com.fenravan.iv.client.music;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@OnlyIn(Dist.CLIENT)
public final class MusicVolumeInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MusicVolumeInitializer.class);

    /** Marker file path: exists → already ran. */
    private static final Path MARKER = Paths.get("config", "intelligentvillagers", "music_volume_initialized.flag");

    /** Default: quiet background music. */
    private static final double DEFAULT_VOLUME = 0.20;

    /** Prevents re-running within the same session once it succeeded or was skipped. */
    private static boolean ranThisSession = false;

    private MusicVolumeInitializer() {}

    public static void initializeIfNeeded() {
        if (ranThisSession) return;
        // Set before any work, so a call made while this one is still running returns at once.
        ranThisSession = true;

        if (Files.exists(MARKER)) {
            LOGGER.debug("Music volume marker present - skipping default-volume init");
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.options == null) {
            LOGGER.debug("Minecraft options not ready yet - will retry next session");
            // Reset so the next call retries.
            ranThisSession = false;
            return;
        }

        try {
            // The MUSIC option is a fraction from 0.0 to 1.0, so 0.20 is logged as (int)(0.20 *
            // 100) = 20%.
            mc.options.getSoundSourceOptionInstance(SoundSource.MUSIC).set(DEFAULT_VOLUME);
            mc.options.save();
            LOGGER.info("First-launch: set Minecraft MUSIC volume to {}%", (int) (DEFAULT_VOLUME * 100));

            // Write marker so future sessions skip this.
            Files.createDirectories(MARKER.getParent());
            // If creating the directory or the marker throws, the catch below clears the flag, so
            // the next call sets the volume again.
            Files.createFile(MARKER);
        } catch (Throwable t) {
            LOGGER.warn("Could not initialise default music volume: {}", t.getMessage());
            ranThisSession = false; // allow retry
        }
    }
}
