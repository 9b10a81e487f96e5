/*
 * Shows a modal progress view for one pack transfer run by ResourcePackTransferManager. On the
 * first client tick, tick() starts a single worker thread. That thread runs transferPack, whose
 * callback writes progress, bytes transferred and total into fields that render reads on each
 * frame to draw the bar, sizes, elapsed time and remaining time. When the transfer finishes, the
 * worker waits two seconds and closes the screen on the client thread; after an exception it
 * closes at once. Esc is disabled, so the worker's close is the only exit shown.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.vrrw.ResourcePackTransferManager;

import java.nio.file.Path;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * VRRW Resource Pack Transfer Progress Screen
 * Modal screen showing transfer progress with percentage, megabytes, time elapsed, and estimated time
 * 
 * Features:
 * - Percentage bar (0-100%)
 * - Megabytes transferred / total
 * - Time elapsed since start
 * - Estimated time remaining
 * - Modal (cannot be cancelled)
 * - Auto-closes when transfer completes
 */
public class ResourcePackTransferProgressScreen extends Screen {
    
    private final String packName;
    private final Path sourcePath;
    /**
     * Fraction from 0 to 1, written by the transfer callback on the worker thread and read by
     * render.
     */
    private float progress = 0.0f;
    private long transferred = 0;
    private long total = 0;
    /**
     * Set in the constructor, so the elapsed time also counts the moments before the worker
     * actually starts.
     */
    private long startTimeMs = 0;
    private long lastUpdateMs = 0;
    /**
     * Cleared by the worker however the transfer ends; only a successful transferPack result sets
     * transferSuccessful.
     */
    private boolean isTransferring = true;
    private boolean transferSuccessful = false;
    private boolean transferStarted = false;
    private final ResourcePackTransferManager transferManager;
    
    // UI Constants
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int HIGHLIGHT_COLOR = 0xFFD700;
    private static final int BAR_WIDTH = 300;
    private static final int BAR_HEIGHT = 20;
    
    public ResourcePackTransferProgressScreen(String packName, Path sourcePath, 
                                             ResourcePackTransferManager transferManager) {
        super(Component.translatable("screen.intelligentvillagers.resource_transfer.title"));
        this.packName = packName;
        this.sourcePath = sourcePath;
        this.transferManager = transferManager;
        this.startTimeMs = System.currentTimeMillis();
    }
    
    @Override
    public void tick() {
        // Update progress every 100ms
        if (isTransferring && (lastUpdateMs + 100) < System.currentTimeMillis()) {
            lastUpdateMs = System.currentTimeMillis();
            
            // Start the transfer once
            if (!transferStarted) {
                // Start new transfer
                transferStarted = true;
                startTransferInBackground();
            }
        }
    }
    
    private void startTransferInBackground() {
        // Run transfer in background thread
        new Thread(() -> {
            try {
                boolean success = transferManager.transferPack(packName, sourcePath, (prog, trans, tot) -> {
                    this.progress = prog;
                    this.transferred = trans;
                    this.total = tot;
                });
                
                this.isTransferring = false;
                this.transferSuccessful = success;
                
                // Close screen after 2 seconds
                Thread.sleep(2000);
                minecraft.execute(() -> {
                    minecraft.setScreen(null); // Close this screen
                });
                
            } catch (Exception e) {
                // transferSuccessful stays false, so render shows the "cancelled" message, but the
                // screen closes right away without the two-second pause.
                e.printStackTrace();
                this.isTransferring = false;
                minecraft.execute(() -> {
                    minecraft.setScreen(null); // Close this screen
                });
            }
        }, "VRRW-Transfer-Thread").start();
    }
    
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Render opaque dark background
        graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The parent render calls the renderBackground override above, filling the screen with
        // opaque dark grey before the overlay below.
        super.render(graphics, mouseX, mouseY, partialTicks);
        
        // Semi-transparent background overlay
        graphics.fill(0, 0, width, height, 0xC0000000);
        
        // CRITICAL: Can't render text without font
        if (this.font == null) {
            return;
        }
        
        int centerX = width / 2;
        int centerY = height / 2;
        
        // Title
        Component title = Component.translatable("screen.intelligentvillagers.resource_transfer.title");
        graphics.drawCenteredString(font, title.getString(), centerX, centerY - 70, HIGHLIGHT_COLOR);
        
        // Pack name
        graphics.fill(50, centerY - 55, width - 50, centerY - 54, 0xFF444444);
        graphics.drawCenteredString(font, packName, centerX, centerY - 40, TEXT_COLOR);
        
        // Progress bar
        int barX = centerX - (BAR_WIDTH / 2);
        int barY = centerY - 20;
        graphics.fill(barX, barY, barX + BAR_WIDTH, barY + BAR_HEIGHT, 0xFF444444); // Background
        // The fill scales with progress. Example: 0.42 * 300 = 126 px.
        int fillWidth = (int)(BAR_WIDTH * progress);
        
        // Progress fill with color based on status
        int fillColor;
        // Blue below 50%, orange from 50% up to 100%, green once progress reaches 1.0.
        if (progress < 0.5f) {
            fillColor = 0xFF0066FF; // Blue if < 50%
        } else if (progress < 1.0f) {
            fillColor = 0xFFFFAA00; // Orange
        } else {
            fillColor = 0xFF00AA00; // Green
        }
        graphics.fill(barX, barY, barX + fillWidth, barY + BAR_HEIGHT, fillColor);
        
        // Percentage text
        int percent = (int)(progress * 100);
        graphics.drawCenteredString(font, percent + "%", centerX, barY + 5, TEXT_COLOR);
        
        // Time statistics
        long elapsedMs = System.currentTimeMillis() - startTimeMs;
        String elapsedTime = formatTime(elapsedMs / 1000);
        
        // Data transferred
        String transferredMB = formatBytes(transferred);
        String totalMB = formatBytes(total);
        
        graphics.drawCenteredString(font, 
            String.format(Component.translatable("screen.intelligentvillagers.resource_transfer.transferred").getString(), 
            transferredMB, totalMB), centerX, centerY + 10, TEXT_COLOR);
        
        // Time elapsed
        graphics.drawCenteredString(font, 
            String.format(Component.translatable("screen.intelligentvillagers.resource_transfer.time").getString(), 
            elapsedTime), centerX, centerY + 25, TEXT_COLOR);
        
        // Estimated time remaining
        if (progress > 0 && progress < 1.0f) {
            // Extrapolates the time taken so far to a full transfer. Example: 30 000 ms elapsed at
            // 0.25 gives 120 000 ms in total, so 90 000 ms (01:30) remains.
            long estimatedTotalMs = (long)((float)elapsedMs / progress);
            long remainingMs = estimatedTotalMs - elapsedMs;
            String remainingTime = formatTime(remainingMs / 1000);
            
            graphics.drawCenteredString(font, 
                String.format(Component.translatable("screen.intelligentvillagers.resource_transfer.estimated").getString(), 
                remainingTime), centerX, centerY + 40, 0xFFAAAA00);
        }
        
        // Status message
        if (transferSuccessful) {
            graphics.drawCenteredString(font, 
                "§a✓ " + Component.translatable("screen.intelligentvillagers.resource_transfer.success").getString(),
                centerX, centerY + 60, 0xFF00AA00);
        } else if (!isTransferring) {
            // Failed or cancelled
            graphics.drawCenteredString(font, 
                "§c" + Component.translatable("screen.intelligentvillagers.resource_transfer.cancelled").getString(),
                centerX, centerY + 60, 0xFFAA0000);
        } else {
            // In progress - show "In Progress..."
            graphics.drawCenteredString(font, 
                Component.translatable("screen.intelligentvillagers.resource_transfer.in_progress").getString(),
                centerX, centerY + 60, 0xFFAAAA00);
        }
        
    }
    
    /**
     * Format bytes as B/KB/MB/GB
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 B";
        
        final String[] sizes = { "B", "KB", "MB", "GB" };
        final int k = 1024;
        // The unit is the floor of log base 1024. Example: 5 000 000 bytes gives 2.21, so i = 2
        // and the text is "4.8 MB".
        int i = (int) (Math.log(bytes) / Math.log(k));
        
        return String.format("%.1f %s", 
            bytes / Math.pow(k, i), 
            sizes[i]);
    }
    
    /**
     * Format time as MM:SS
     */
    private String formatTime(long seconds) {
        // Negative values show as 00:00. Minutes are not wrapped into hours, so 3725 seconds shows
        // as "62:05".
        if (seconds < 0) seconds = 0;
        long minutes = seconds / 60;
        long secs = seconds % 60;
        return String.format("%02d:%02d", minutes, secs);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        // Together with the worker thread closing the screen, this keeps the screen open for the
        // whole transfer.
        return false; // Screen cannot be closed with ESC
    }
    
}
