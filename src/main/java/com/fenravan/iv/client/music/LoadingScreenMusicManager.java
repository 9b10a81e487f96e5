/*
 * Plays one registered music track through the client sound manager while the loading screen is
 * shown, and stops it afterwards. Two static fields hold the playing sound instance and whether
 * the last start succeeded, and all callers share them. Start does nothing once started, stop does
 * nothing until then, and reset only delegates to stop. Failures while starting or stopping are
 * logged as warnings, not thrown.
 */
package com.fenravan.iv.client.music;

import com.fenravan.iv.registry.ModSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingScreenMusicManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(LoadingScreenMusicManager.class);

    private static SimpleSoundInstance currentMusic = null;
    private static boolean started = false;

    /**
     * Start PLAYING "AI REBORN EN" on the loading screen.
     */
    public static void startLoadingMusic() {
        // Repeated calls return here, so only one instance of the track is started.
        if (started) return;

        Minecraft mc = Minecraft.getInstance();
        SoundManager soundManager = mc.getSoundManager();

        try {
            currentMusic = SimpleSoundInstance.forMusic(ModSounds.MUSIC_AI_REBORN_EN.get());
            soundManager.play(currentMusic);
            // Set only after play returns, so a start that throws leaves the flag false and a
            // later call tries again.
            started = true;
            LOGGER.info("Loading screen music started: AI REBORN EN");
        } catch (Exception e) {
            LOGGER.warn("Failed to start loading screen music: {}", e.getMessage());
        }
    }

    /**
     * Stop the loading screen music. Called when the loading screen closes.
     */
    public static void stopLoadingMusic() {
        if (!started) return;

        try {
            Minecraft mc = Minecraft.getInstance();
            if (currentMusic != null) {
                mc.getSoundManager().stop(currentMusic);
            }
            LOGGER.info("Loading screen music stopped");
        } catch (Exception e) {
            LOGGER.warn("Failed to stop loading screen music: {}", e.getMessage());
        } finally {
            // Cleared in finally, so the state resets even when stopping throws and a later start
            // can play again.
            currentMusic = null;
            started = false;
        }
    }

    /**
     * Reset the music manager state.
     */
    public static void reset() {
        stopLoadingMusic();
    }

    /**
     * Check if our loading screen music is currently playing.
     */
    public static boolean isPlaying() {
        // Returns the flag set by a successful start and cleared by stop; the sound engine is not
        // queried.
        return started;
    }
}
