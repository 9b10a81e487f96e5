/*
 * Decides when to report construction progress for a citizen's current blueprint, and formats the
 * report as a progress bar, a block count and an estimated time left. update is meant to run once
 * per tick: it starts a wall-clock timer on the first call that sees a blueprint, counts ticks,
 * and sends a message through the citizen once 200 ticks have passed or 20 more blocks are
 * complete since the last report. reset clears the counters and timer before a new build.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.entity.CitizenEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks and broadcasts build progress to players
 */
public class BuildProgressTracker {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildProgressTracker.class);
    private final CitizenEntity citizen;
    private final BuildPlanner planner;
    private int lastCompletedBlocks = 0;
    private int ticksSinceLastUpdate = 0;
    private long constructionStartTime = 0;

    private static final int UPDATE_INTERVAL_TICKS = 200; // Update every 10 seconds
    private static final int UPDATE_INTERVAL_BLOCKS = 20; // Update every 20 blocks placed

    public BuildProgressTracker(CitizenEntity citizen, BuildPlanner planner) {
        this.citizen = citizen;
        this.planner = planner;
    }

    /**
     * Called every tick to check if progress update is needed
     */
    public void update() {
        BuildBlueprint blueprint = planner.getCurrentBlueprint();
        if (blueprint == null) {
            return;
        }

        // Zero means not started, so the clock begins at the first update that finds a blueprint,
        // not when the blueprint was assigned.
        if (constructionStartTime == 0) {
            constructionStartTime = System.currentTimeMillis();
        }

        ticksSinceLastUpdate++;
        int completedBlocks = blueprint.getCompletedBlocks();

        // Update progress if enough blocks placed or enough time elapsed
        if (ticksSinceLastUpdate >= UPDATE_INTERVAL_TICKS ||
            (completedBlocks - lastCompletedBlocks) >= UPDATE_INTERVAL_BLOCKS) {

            // Both counters restart after every report, so a report triggered by blocks also
            // pushes the next timed report a full 200 ticks away.
            sendProgressUpdate(blueprint);
            lastCompletedBlocks = completedBlocks;
            ticksSinceLastUpdate = 0;
        }
    }

    /**
     * Send progress update message to player
     */
    private void sendProgressUpdate(BuildBlueprint blueprint) {
        float progressPercent = blueprint.getProgress();
        int completed = blueprint.getCompletedBlocks();
        int total = blueprint.getTotalBlocks();

        // Calculate estimated time remaining
        long elapsedMs = System.currentTimeMillis() - constructionStartTime;
        long remainingBlocks = total - completed;
        // Rate is whole blocks per second by integer division; with nothing completed it assumes
        // 1, so the ETA equals the remaining blocks in seconds. Example: 100 blocks in 50,000 ms
        // gives 2 per second, and 300 remaining gives 150 seconds, shown as 2m 30s.
        long blocksPerSecond = completed > 0 && elapsedMs > 0 ? (completed * 1000L) / elapsedMs : 1;
        long remainingSeconds = blocksPerSecond > 0 ? remainingBlocks / blocksPerSecond : 0;

        String timeStr = formatTime(remainingSeconds);
        String progressBar = createProgressBar(progressPercent);

        String message = String.format("Building: %s %d/%d blocks | ETA: %s",
                progressBar, completed, total, timeStr);

        citizen.sendMessage(message);
    }

    /**
     * Get current progress as string
     */
    public String getProgressString() {
        BuildBlueprint blueprint = planner.getCurrentBlueprint();
        if (blueprint == null) {
            return "No blueprint";
        }

        float progressPercent = blueprint.getProgress();
        int completed = blueprint.getCompletedBlocks();
        int total = blueprint.getTotalBlocks();

        return String.format("%d/%d blocks (%.1f%%)", completed, total, progressPercent * 100);
    }

    /**
     * Create a visual progress bar
     */
    private String createProgressBar(float progress) {
        int barLength = 10;
        // Progress is a fraction, and the cast truncates: 0.47 fills 4 of 10 cells and leaves 6
        // empty. §2, §8 and §r are Minecraft formatting codes for dark green, dark gray and reset.
        int filled = (int) (progress * barLength);
        int empty = barLength - filled;

        StringBuilder bar = new StringBuilder("§2");
        for (int i = 0; i < filled; i++) {
            bar.append("▓");
        }
        bar.append("§8");
        for (int i = 0; i < empty; i++) {
            bar.append("░");
        }
        bar.append("§r");

        return bar.toString();
    }

    /**
     * Format seconds into human-readable time
     */
    private String formatTime(long seconds) {
        // Above an hour the seconds are dropped: 3725 becomes 1h 2m, while 125 becomes 2m 5s.
        if (seconds < 60) {
            return seconds + "s";
        } else if (seconds < 3600) {
            long minutes = seconds / 60;
            long remainingSeconds = seconds % 60;
            return minutes + "m " + remainingSeconds + "s";
        } else {
            long hours = seconds / 3600;
            long minutes = (seconds % 3600) / 60;
            return hours + "h " + minutes + "m";
        }
    }

    /**
     * Reset tracker for new build
     */
    public void reset() {
        this.lastCompletedBlocks = 0;
        this.ticksSinceLastUpdate = 0;
        // Clearing the start time makes the next update restart the clock.
        this.constructionStartTime = 0;
    }

    /**
     * Get detailed status string for debugging
     */
    public String getDetailedStats() {
        BuildBlueprint blueprint = planner.getCurrentBlueprint();
        if (blueprint == null) {
            return "No blueprint";
        }

        float progressPercent = blueprint.getProgress();
        int completed = blueprint.getCompletedBlocks();
        int total = blueprint.getTotalBlocks();

        long elapsedSeconds = (System.currentTimeMillis() - constructionStartTime) / 1000;
        // This speed is a double, so fractional rates show, unlike the whole-number rate behind
        // the ETA.
        double blocksPerSecond = completed > 0 ? (double) completed / elapsedSeconds : 0;

        return String.format(
                "Progress: %d/%d blocks (%.1f%%) | Speed: %.2f blocks/sec | Time: %s",
                completed, total, progressPercent * 100, blocksPerSecond, formatTime(elapsedSeconds)
        );
    }
}
