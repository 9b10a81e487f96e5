package com.fenravan.iv.client.music;

import com.fenravan.iv.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static playlist player; TRACKS and TRACK_NAMES are parallel lists and must be added to in
 * matching pairs.
 */
public class MenuMusicManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(MenuMusicManager.class);
    
    // Playlist of menu tracks
    private static final List<DeferredHolder<SoundEvent, SoundEvent>> TRACKS = new ArrayList<>();
    private static final List<String> TRACK_NAMES = new ArrayList<>();
    
    private static SimpleSoundInstance currentMusic = null;
    private static boolean isPlaying = false;
    private static int currentTrackIndex = 0;
    private static boolean userPaused = false; // User manually paused music
    private static MusicContext currentContext = MusicContext.NONE; // Track current music context
    
    /**
     * Music context for determining which tracks to play.
     */
    public enum MusicContext {
        NONE,           // No music should play
        LOADING_SCREEN, // Loading screen music
        MAIN_MENU,      // Main menu screen music
        SETUP_SCREEN    // Villager setup screen music
    }

    static {
        // Add all available menu music tracks
        TRACKS.add(ModSounds.MUSIC_AI_REBORN_EN);
        // Each name must be added right after its track so indices line up for
        // getCurrentTrackName.
        TRACK_NAMES.add("AI REBORN (EN)");
        
        TRACKS.add(ModSounds.MUSIC_AI_REBORN_DE);
        TRACK_NAMES.add("AI REBORN (DE)");
        
        TRACKS.add(ModSounds.MUSIC_VRRW_SUNRISE_DAY_EN);
        TRACK_NAMES.add("VRRW Sunrise Day");
        
        TRACKS.add(ModSounds.MUSIC_AI_DONT_SLEEP);
        TRACK_NAMES.add("AI Don't Sleep");
        
        TRACKS.add(ModSounds.MUSIC_AI_DONT_SLEEP_INSTRUMENTAL);
        TRACK_NAMES.add("AI Don't Sleep (Instrumental)");
    }

    /**
     * Start menu music with the specified context.
     * Vanilla music is silenced whenever our music plays.
     *
     * @param context The music context (loading screen, main menu, setup screen)
     */
    public static void startMusic(MusicContext context) {
        // Don't start if user manually paused
        if (userPaused) {
            LOGGER.debug("Music not started - user paused");
            return;
        }

        // Don't restart if already playing
        if (isPlaying) {
            // Still update context in case it changed
            currentContext = context;
            // Still silence vanilla music while already playing
            silenceVanillaMusic(Minecraft.getInstance());
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return;

        SoundManager soundManager = mc.getSoundManager();
        if (soundManager == null) return;
        
        try {
            // Get current track with null check
            var trackHolder = TRACKS.get(currentTrackIndex);
            // Resolving the holder can fail if the sound is not registered; bail out without
            // marking anything as playing.
            if (trackHolder == null || trackHolder.get() == null) {
                LOGGER.warn("Track {} not available", currentTrackIndex);
                return;
            }

            // Stop vanilla music for ANY context when actually playing music
            silenceVanillaMusic(mc);

            SoundEvent event = trackHolder.get();

            // Create looping music instance
            currentMusic = new SimpleSoundInstance(
                event.getLocation(),
                SoundSource.MUSIC,
                1.0F,
                1.0F,
                RandomSource.create(),
                true,  // looping
                0,     // delay
                SoundInstance.Attenuation.NONE,
                0.0, 0.0, 0.0,
                true   // relative to listener
            );
            
            soundManager.play(currentMusic);
            
            // State is committed only after play returns; the catch below rolls it back on any
            // failure.
            isPlaying = true;
            currentContext = context;
            LOGGER.info("Menu music started: {} @ {}% (context: {})",
                TRACK_NAMES.get(currentTrackIndex),
                100,
                context);
            
        } catch (Throwable t) {
            // Catch Throwable to handle any errors
            currentMusic = null;
            isPlaying = false;
            currentContext = MusicContext.NONE;
            LOGGER.warn("Failed to start menu music: {}", t.toString());
            LOGGER.debug("Menu music startup failure", t);
            // Fail silently - don't crash the client for music issues
        }
    }

    /**
     * Helper method to stop vanilla music safely.
     */
    private static void silenceVanillaMusic(Minecraft mc) {
        try {
            if (mc != null && mc.getMusicManager() != null) {
                mc.getMusicManager().stopPlaying();
            }
        } catch (Throwable t) {
            LOGGER.debug("Could not stop vanilla music: {}", t.getMessage());
        }
    }
    
    /**
     * Stop menu music and let vanilla music resume.
     * This is safe to call even if music isn't playing.
     */
    public static void stopMusic() {
        if (!isPlaying) return;
        
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc != null && currentMusic != null) {
                mc.getSoundManager().stop(currentMusic);
            }
            
            // Note: Don't manually start vanilla music
            // Minecraft's MusicManager will handle it naturally based on ambient music timing
            
            LOGGER.info("Menu music stopped - vanilla music allowed to resume");
        } catch (Exception e) {
            LOGGER.warn("Failed to stop menu music: {}", e.getMessage());
        } finally {
            currentMusic = null;
            isPlaying = false;
            currentContext = MusicContext.NONE;
        }
    }
    
    /**
     * Toggle play/pause of current track.
     * @return true if now playing, false if now paused
     */
    public static boolean togglePlayPause() {
        if (isPlaying) {
            stopMusic();
            // Set after stopMusic, which does not touch userPaused, so later automatic startMusic
            // calls stay silenced until the user resumes.
            userPaused = true;
            return false;
        } else {
            userPaused = false;
            // Start with current context or default to setup screen
            startMusic(currentContext != MusicContext.NONE ? currentContext : MusicContext.SETUP_SCREEN);
            return true;
        }
    }
    
    /**
     * Skip to next track in playlist.
     */
    public static void nextTrack() {
        boolean wasPlaying = isPlaying;
        // Captured before stopMusic, which resets currentContext to NONE.
        MusicContext ctx = currentContext;

        if (isPlaying) {
            stopMusic();
        }

        // Wraps to 0 after the last track; with 5 tracks, index 4 becomes 0.
        currentTrackIndex = (currentTrackIndex + 1) % TRACKS.size();
        userPaused = false;

        // userPaused was just cleared, so this condition is always true and skipping always starts
        // the new track.
        if (wasPlaying || !userPaused) {
            startMusic(ctx != MusicContext.NONE ? ctx : MusicContext.SETUP_SCREEN);
        }
    }
    
    /**
     * Skip to previous track in playlist.
     */
    public static void previousTrack() {
        boolean wasPlaying = isPlaying;
        MusicContext ctx = currentContext;

        if (isPlaying) {
            stopMusic();
        }

        // Adds size before the modulo so index 0 wraps to the last track instead of going
        // negative: (0 - 1 + 5) % 5 = 4.
        currentTrackIndex = (currentTrackIndex - 1 + TRACKS.size()) % TRACKS.size();
        userPaused = false;

        if (wasPlaying || !userPaused) {
            startMusic(ctx != MusicContext.NONE ? ctx : MusicContext.SETUP_SCREEN);
        }
    }

    /**
     * Get the name of the currently playing track.
     */
    public static String getCurrentTrackName() {
        if (currentTrackIndex >= 0 && currentTrackIndex < TRACK_NAMES.size()) {
            return TRACK_NAMES.get(currentTrackIndex);
        }
        return "Unknown";
    }
    
    /**
     * Get current track index (0-based).
     */
    public static int getCurrentTrackIndex() {
        return currentTrackIndex;
    }
    
    /**
     * Get total number of tracks in playlist.
     */
    public static int getTrackCount() {
        return TRACKS.size();
    }

    /**
     * @return true if menu music is currently playing.
     */
    public static boolean isPlaying() {
        return isPlaying;
    }

    /**
     * Check if user manually paused the music.
     * When true, music should not auto-start.
     */
    public static boolean isUserPaused() {
        return userPaused;
    }

    /**
     * Get the current music context.
     *
     * @return Current context (NONE, LOADING_SCREEN, MAIN_MENU, SETUP_SCREEN)
     */
    public static MusicContext getCurrentContext() {
        return currentContext;
    }

    /**
     * Default volume for menu music (100%).
     */
    public static final float DEFAULT_VOLUME = 1.0f;

    /**
     * Reset the music manager state.
     */
    public static void reset() {
        stopMusic();
        // Unlike stopMusic, this also clears the user pause and rewinds to the first track.
        userPaused = false;
        currentTrackIndex = 0;
    }

    /**
     * Handle context changes - stops music when entering the NONE context.
     * Should be called when screens open/close.
     *
     * @param leavingContext The context we're leaving
     * @param enteringContext The context we're entering
     */
    public static void onContextChange(MusicContext leavingContext, MusicContext enteringContext) {
        // When entering a context without music, stop our music
        if (enteringContext == MusicContext.NONE && isPlaying) {
            stopMusic();
        }
    }
}
