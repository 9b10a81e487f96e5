package com.fenravan.iv.client.tutorial;

import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Draws the walk-mode video as a fixed square in the top-right corner of the
 * screen, with a hotkey strip directly below it.
 *
 * Owns a single {@link TitleScreenFeaturesWidget} that is rebuilt when the
 * frame size derived from {@link WalkModeState#getTargetPixelSize()} changes
 * and re-loads its video whenever the state's videoId changes. Once
 * {@link WalkModeState#shouldRender()} turns false, the widget and its
 * browser are released.
 */
public final class WalkModeVideoHud {

    /** Standoff from screen edges so the frame doesn't kiss the chrome. */
    private static final int EDGE_PADDING_PIXELS = 8;

    /**
     * Shared across calls; only touched from render, so all state here assumes a single render
     * thread.
     */
    private static TitleScreenFeaturesWidget widget;
    /**
     * Empty means nothing loaded yet, so any non-blank videoId from the state triggers a load.
     */
    private static String lastLoadedVideoId = "";
    /**
     * -1 never equals a computed size (minimum 100), forcing a widget build on the first visible
     * frame.
     */
    private static int lastLogicalSize = -1;

    /**
     * Hotkey strip palette (ARGB). The strip sits directly below the video so
     * the player can always see what the keys do.
     */
    private static final int COLOR_STRIP_BG = 0xF01A2A3A;
    private static final int COLOR_STRIP_BORDER = 0xFF3A5068;
    private static final int COLOR_ACCENT = 0xFFFFC857;
    private static final int COLOR_KEY_BG = 0xFF2D4A68;
    private static final int COLOR_KEY_TEXT = 0xFFFFC857;
    private static final int COLOR_ACTION_TEXT = 0xFFD8E0E8;
    private static final int COLOR_ACTION_PAUSED = 0xFF5BC0EB;

    private WalkModeVideoHud() {
    }

    public static void render(GuiGraphics graphics, float partialTick) {
        if (!WalkModeState.shouldRender()) {
            if (widget != null) {
                // Releases the browser before dropping the widget reference; resetting the cached
                // id and size makes the next visible frame rebuild and reload from scratch.
                TitleScreenFeaturesWidget.closeBrowser();
                widget = null;
                lastLoadedVideoId = "";
                lastLogicalSize = -1;
            }
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        Window win = mc.getWindow();
        double guiScale = win.getGuiScale();
        // Guards the divisions below against a zero or negative scale.
        if (guiScale <= 0) guiScale = 1.0;

        // Target is in physical pixels with a floor of 400, then converted to GUI units. Example:
        // 600 px at scale 2 gives 300, at scale 3 gives 200.
        int pixels = Math.max(400, WalkModeState.getTargetPixelSize());
        int logicalSize = Math.max(100, (int) Math.round(pixels / guiScale));
        // Padding also scales down but never below 2 GUI units, e.g. 8 px at scale 4 gives 2.
        int logicalPad = Math.max(2, (int) Math.round(EDGE_PADDING_PIXELS / guiScale));

        int scaledW = win.getGuiScaledWidth();
        int scaledH = win.getGuiScaledHeight();
        int maxAllowed = Math.min(scaledW - logicalPad * 2, scaledH - logicalPad * 2);
        // Shrinks the square to fit the smaller screen dimension; when the window is too small for
        // any padding (maxAllowed <= 0) the size is left as computed.
        if (logicalSize > maxAllowed && maxAllowed > 0) logicalSize = maxAllowed;

        int drawX = scaledW - logicalSize - logicalPad;
        int drawY = logicalPad;

        // A size change needs a new widget, and a new widget has no video, so the cached id is
        // cleared to force a reload below.
        if (widget == null || lastLogicalSize != logicalSize) {
            widget = new TitleScreenFeaturesWidget(drawX, drawY, logicalSize, logicalSize);
            lastLoadedVideoId = "";
            lastLogicalSize = logicalSize;
        } else {
            widget.setX(drawX);
            widget.setY(drawY);
        }

        String desired = WalkModeState.getVideoId();
        // Blank or null ids keep whatever is already playing; only a different id reloads.
        if (desired != null && !desired.isBlank() && !desired.equals(lastLoadedVideoId)) {
            widget.updateCurrentVideo(desired);
            lastLoadedVideoId = desired;
        }

        // Apply queued seek and pause requests before drawing the frame.
        int dt = WalkModeState.consumeSeekDeltaSeconds();
        // The seek delta and pause request are consumed even though nothing else reads them, so
        // each request fires exactly once.
        if (dt != 0) widget.dispatchYoutubeSeekSeconds(dt);
        if (WalkModeState.consumePauseRequest()) widget.dispatchYoutubeTogglePlay();

        // -1 mouse coordinates keep the HUD from reacting to hover.
        widget.render(graphics, -1, -1, partialTick);

        // The strip starts 2 units below the frame and matches its width.
        renderHotkeyStrip(graphics, drawX, drawY + logicalSize + 2, logicalSize);
    }

    /**
     * Two-line hotkey strip. Keys render as small "kbd cap" pills followed by
     * a text label. The strip is display only; it does not listen for input.
     */
    private static void renderHotkeyStrip(GuiGraphics g, int x, int y, int width) {
        Minecraft mc = Minecraft.getInstance();
        Font f = mc.font;
        int rowH = 13;
        int padX = 4;
        int padY = 4;
        // Two rows plus top and bottom padding plus 2 for the accent line and border: 13*2 + 4*2 +
        // 2 = 36.
        int totalH = rowH * 2 + padY * 2 + 2;

        // Background, accent line on top, border on the other edges.
        g.fill(x, y + 1, x + width, y + totalH, COLOR_STRIP_BG);
        g.fill(x, y, x + width, y + 1, COLOR_ACCENT);
        g.fill(x, y + totalH - 1, x + width, y + totalH, COLOR_STRIP_BORDER);
        g.fill(x, y, x + 1, y + totalH, COLOR_STRIP_BORDER);
        g.fill(x + width - 1, y, x + width, y + totalH, COLOR_STRIP_BORDER);

        int row1Y = y + padY + 2;
        int cursor = x + padX;
        int seek = WalkModeState.getSeekSeconds();
        // Each drawKeyAction returns the end of its label; the extra 4 units separate entries on
        // the same row.
        cursor = drawKeyAction(g, f, cursor, row1Y, ",",
                net.minecraft.network.chat.Component.translatable("walk_mode.iv.seek_back_fmt", seek).getString(),
                COLOR_ACTION_TEXT);
        cursor += 4;
        cursor = drawKeyAction(g, f, cursor, row1Y, ".",
                net.minecraft.network.chat.Component.translatable("walk_mode.iv.seek_fwd_fmt", seek).getString(),
                COLOR_ACTION_TEXT);
        cursor += 4;
        drawKeyAction(g, f, cursor, row1Y, "'",
                net.minecraft.network.chat.Component.translatable("walk_mode.iv.pause").getString(),
                COLOR_ACTION_PAUSED);

        int row2Y = row1Y + rowH;
        cursor = x + padX;
        cursor = drawKeyAction(g, f, cursor, row2Y, "F12",
                net.minecraft.network.chat.Component.translatable("walk_mode.iv.menu").getString(),
                COLOR_ACTION_TEXT);
        cursor += 4;
        drawKeyAction(g, f, cursor, row2Y, "\\",
                net.minecraft.network.chat.Component.translatable("walk_mode.iv.close").getString(),
                COLOR_ACTION_TEXT);
    }

    /**
     * Draw a mini {@code kbd} pill — [key] followed by the action label —
     * and return the X coordinate where the next element should start.
     */
    private static int drawKeyAction(GuiGraphics g, Font f, int x, int y,
                                     String key, String action, int actionColor) {
        // 3 units of padding either side of the key text.
        int keyW = f.width(key) + 6;
        int keyH = 11;
        // Key cap: filled pill with an accent top stripe and a border bottom line.
        g.fill(x, y - 1, x + keyW, y - 1 + keyH, COLOR_KEY_BG);
        g.fill(x, y - 1, x + keyW, y, COLOR_ACCENT);
        g.fill(x, y - 1 + keyH - 1, x + keyW, y - 1 + keyH, COLOR_STRIP_BORDER);
        g.drawString(f, key, x + 3, y + 1, COLOR_KEY_TEXT, false);

        int actionX = x + keyW + 3;
        g.drawString(f, action, actionX, y + 1, actionColor, false);
        // Next element starts right after the label, with no trailing gap.
        return actionX + f.width(action);
    }
}
