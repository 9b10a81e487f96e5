// Stand-in for Minecraft's Window: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.platform;

public final class Window {
    private int width = 854;
    private int height = 480;
    private double guiScale = 1.0;
    private boolean fullscreen;

    /**
     * There is no real window here: the handle is 0 and the size stays 854 by 480, unlike the
     * game's GLFW window.
     */
    public long getWindow() { return 0L; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    public int getScreenWidth() { return width; }

    public int getScreenHeight() { return height; }

    public double getGuiScale() { return guiScale; }

    public void setGuiScale(double guiScale) { this.guiScale = guiScale; }

    public int getGuiScaledWidth() { return (int) Math.ceil(width / guiScale); }

    public int getGuiScaledHeight() { return (int) Math.ceil(height / guiScale); }

    public boolean isFullscreen() { return fullscreen; }

    public void toggleFullScreen() { this.fullscreen = !this.fullscreen; }
}
