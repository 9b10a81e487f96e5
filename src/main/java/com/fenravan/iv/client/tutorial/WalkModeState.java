package com.fenravan.iv.client.tutorial;

import net.minecraft.client.Minecraft;

/**
 * Static walk-mode state shared between input handling and rendering; pending requests are
 * one-shot flags read and cleared by the consumer.
 */
public final class WalkModeState {
    private static volatile boolean active = false;
    private static volatile String videoId = "";
    private static volatile int seekSeconds = 10;
    /** Long edge of the walk-mode video box, in pixels. Changed via
     *  {@link #cycleTargetPixelSize()} or {@link #setTargetPixelSize(int)}
     *  and floored at {@link #MIN_PIXEL_SIZE}. */
    private static volatile int targetPixelSize = 400;

    /** Minimum allowed long-edge pixel size — floor for
     *  {@link #setTargetPixelSize}. */
    public static final int MIN_PIXEL_SIZE = 400;
    /** Fixed cycle of sizes stepped through by
     *  {@link #cycleTargetPixelSize()}. Order: small -> large -> small. */
    public static final int[] SIZE_PRESETS = new int[]{400, 500, 600, 800};

    private static volatile boolean seekRequestPending = false;
    private static volatile int pendingSeekSign = 0;
    private static volatile int pendingSeekCount = 0;

    /** One-shot pause-toggle flag. Set on request, cleared on consume,
     *  like the seek fields above. */
    private static volatile boolean pauseRequestPending = false;

    /** Bounds for the player-set seek step, in seconds. */
    public static final int MIN_SEEK_SECONDS = 5;
    public static final int MAX_SEEK_SECONDS = 60;

    private WalkModeState() {}

    public static boolean isActive() {
        return active;
    }

    public static String getVideoId() {
        return videoId;
    }

    public static int getSeekSeconds() {
        return seekSeconds;
    }

    public static void setSeekSeconds(int s) {
        // Seek step is clamped to 5..60 seconds.
        if (s < MIN_SEEK_SECONDS) s = MIN_SEEK_SECONDS;
        if (s > MAX_SEEK_SECONDS) s = MAX_SEEK_SECONDS;
        seekSeconds = s;
    }

    /** Read the player-set long-edge target in pixels. */
    public static int getTargetPixelSize() {
        return targetPixelSize;
    }

    /** Set the long-edge target in pixels. Clamped to
     *  [{@link #MIN_PIXEL_SIZE}, 2000]. */
    public static void setTargetPixelSize(int px) {
        if (px < MIN_PIXEL_SIZE) px = MIN_PIXEL_SIZE;
        // Upper bound 2000 is applied here only; cycling can never exceed the largest preset.
        if (px > 2000) px = 2000;
        targetPixelSize = px;
    }

    /** Advance to the next preset in {@link #SIZE_PRESETS}.
     *  When the current value isn't one of the presets, snap to the
     *  first preset. Returns the new value. */
    public static int cycleTargetPixelSize() {
        // A value set outside the presets, e.g. 700, snaps to 400; from 800 it wraps back to 400.
        int cur = targetPixelSize;
        int next = SIZE_PRESETS[0];
        for (int i = 0; i < SIZE_PRESETS.length; i++) {
            if (SIZE_PRESETS[i] == cur) {
                next = SIZE_PRESETS[(i + 1) % SIZE_PRESETS.length];
                break;
            }
        }
        targetPixelSize = next;
        return next;
    }

    public static void activate(String vid) {
        // Blank ids are ignored, leaving the previous video and active flag unchanged.
        if (vid == null || vid.isBlank()) return;
        videoId = vid;
        active = true;
    }

    public static void deactivate() {
        // The video id and pending requests are kept, so reactivation reuses them.
        active = false;
    }

    /**
     * Queues a seek forward (forward = true) or backward (forward = false)
     * by {@link #seekSeconds}. Ignored while inactive.
     */
    public static void requestSeek(boolean forward) {
        if (!active) return;
        // Map seekSeconds [5..60] to [1..6] tap presses.
        int steps = Math.max(1, (int) Math.round(seekSeconds / 10.0));
        pendingSeekSign = forward ? 1 : -1;
        // The step count is stored but the consumer uses seekSeconds directly.
        pendingSeekCount = steps;
        seekRequestPending = true;
    }

    /**
     * Converts the pending seek request into a delta in seconds. Returns 0
     * if no seek is pending. Each call consumes exactly one seek event then
     * clears state. Magnitude is {@code pendingSeekSign * seekSeconds}.
     */
    public static int consumeSeekDeltaSeconds() {
        // Repeated requests before a consume overwrite each other, so only the last direction
        // applies, once.
        if (!seekRequestPending) return 0;
        // The delta is read from the current seekSeconds, not the value at request time.
        int delta = pendingSeekSign * Math.max(1, seekSeconds);
        seekRequestPending = false;
        pendingSeekSign = 0;
        pendingSeekCount = 0;
        return delta;
    }

    /** Queues a pause toggle. Ignored while inactive so a stale request
     *  doesn't surface as a pause event. */
    public static void requestTogglePause() {
        if (!active) return;
        pauseRequestPending = true;
    }

    /** One-shot consume of a pending pause toggle. Returns true if one
     *  was queued since the last call; false otherwise. */
    public static boolean consumePauseRequest() {
        // Several toggle requests before a consume collapse into a single toggle.
        if (!pauseRequestPending) return false;
        pauseRequestPending = false;
        return true;
    }

    /**
     * Whether the overlay should render this frame. Beyond {@link #active},
     * also requires that a world is loaded and no GUI screen is covering
     * the screen (so the panel doesn't paint over villager trade UI, etc).
     */
    public static boolean shouldRender() {
        if (!active) return false;
        Minecraft mc = Minecraft.getInstance();
        // Skip if no world loaded.
        if (mc.level == null || mc.player == null) return false;
        // Don't render under game-interface screens.
        if (mc.screen != null) return false;
        // F1 (HUD-hide) hides our HUD too.
        if (mc.options.hideGui) return false;
        return true;
    }
}
