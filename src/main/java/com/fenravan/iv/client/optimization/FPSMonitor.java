package com.fenravan.iv.client.optimization;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Real-time FPS monitoring and performance metrics system.
 */
public class FPSMonitor {

    private static final Logger LOGGER = LoggerFactory.getLogger(FPSMonitor.class);
    private static final FPSMonitor INSTANCE = new FPSMonitor();

    // Metrics
    private static final int SAMPLE_SIZE = 100; // Keep last 100 frames
    /**
     * Ring buffer holding the latest SAMPLE_SIZE frame durations in nanoseconds; sampleIndex
     * points at the slot written next.
     */
    private final long[] frameTimeSamples = new long[SAMPLE_SIZE];
    private int sampleIndex = 0;
    /**
     * Set at construction, so the first recorded frame also counts the time since the monitor was
     * created.
     */
    private long lastFrameTime = System.nanoTime();
    private int frameCount = 0;
    private double avgFrameTime = 0.0;
    private double minFrameTime = Double.MAX_VALUE;
    private double maxFrameTime = 0.0;

    /**
     * Get singleton instance.
     */
    public static FPSMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Record a frame render.
     */
    public void recordFrame() {
        long now = System.nanoTime();
        long frameTime = now - lastFrameTime;
        lastFrameTime = now;

        frameTimeSamples[sampleIndex] = frameTime;
        sampleIndex = (sampleIndex + 1) % SAMPLE_SIZE;
        // frameCount overflows after about 2.1 billion frames; after that the modulo check can go
        // negative and skip updates.
        frameCount++;

        // Update statistics every 100 frames
        if (frameCount % SAMPLE_SIZE == 0) {
            // Statistics are recomputed only when the buffer has just been filled again, so the
            // getters can be up to 99 frames behind.
            updateStatistics();
        }
    }

    /**
     * Update frame time statistics.
     */
    private void updateStatistics() {
        double totalTime = 0.0;
        // Reset before each pass, so min and max cover only the current 100 samples and not all
        // time.
        minFrameTime = Double.MAX_VALUE;
        maxFrameTime = 0.0;

        for (long time : frameTimeSamples) {
            double ms = time / 1_000_000.0; // Convert to milliseconds
            totalTime += ms;
            minFrameTime = Math.min(minFrameTime, ms);
            maxFrameTime = Math.max(maxFrameTime, ms);
        }

        // Example: 100 samples totalling 1,600 ms give an average of 16 ms, which getCurrentFPS
        // turns into 62.
        avgFrameTime = totalTime / SAMPLE_SIZE;
    }

    /**
     * Get current FPS (based on average frame time).
     * @return FPS as integer
     */
    public int getCurrentFPS() {
        if (avgFrameTime > 0) {
            // Integer truncation: a 16.7 ms average gives 59, not 60.
            return (int) (1000.0 / avgFrameTime);
        }
        return 0;
    }

    /**
     * Get average frame time in milliseconds.
     */
    public double getAverageFrameTime() {
        return avgFrameTime;
    }

    /**
     * Get minimum frame time in milliseconds.
     */
    public double getMinFrameTime() {
        return minFrameTime;
    }

    /**
     * Get maximum frame time in milliseconds.
     */
    public double getMaxFrameTime() {
        return maxFrameTime;
    }

    /**
     * Log current performance metrics.
     */
    public void logPerformanceReport() {
        LOGGER.info("========== FPS MONITOR REPORT ==========");
        LOGGER.info("Current FPS: {}", getCurrentFPS());
        // SLF4J fills only plain {} placeholders, so the format suffix inside the braces is not
        // applied.
        LOGGER.info("Average Frame Time: {:.2f}ms", getAverageFrameTime());
        LOGGER.info("Min/Max Frame Time: {:.2f}ms / {:.2f}ms", getMinFrameTime(), getMaxFrameTime());

        // Cache statistics
        RenderingCache cache = RenderingCache.getInstance();
        cache.logStatistics();

        LOGGER.info("========== END REPORT ==========");
    }

    /**
     * Check if FPS is stable (variation < 20%).
     */
    public boolean isFPSStable() {
        // Before the first 100 frames avgFrameTime is 0, the division yields NaN or Infinity, and
        // the method returns false.
        double variation = (maxFrameTime - minFrameTime) / avgFrameTime;
        return variation < 0.20;
    }
}
