package com.fenravan.iv.client.music;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Music bar drawing prev, play/pause and next buttons plus a track label; onClick must walk the
 * same layout as renderWidget.
 */
public class MusicControlWidget extends AbstractWidget {
    private int cachedTrackIndex = -1;
    private int cachedTrackCount = -1;
    private int cachedMaxWidth = -1;
    private String cachedTrackName = "";
    private String cachedDisplayText = "";
    private final boolean showTrackName;
    private final boolean showTrackButtons;
    private final boolean compactFooter;

    // Scale sizes DOWN as GUI scale increases (bigger GUI = smaller widgets = more space)
    // Returns the rounded GUI scale, at least 1
    private static int scaleStep() {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        // Fractional GUI scales round to the nearest whole step; values below 1 clamp to 1.
        return Math.max(1, (int) Math.round(gs));
    }

    // Scale button size: smaller for larger GUI scales
    private static int btnSize() {
        int s = scaleStep();
        // Steps 4 and above all share the smallest size.
        return s == 1 ? 22 : s == 2 ? 18 : s == 3 ? 14 : 12;
    }

    // Scale padding: slightly smaller for larger GUI scales
    private static int padSize() {
        int s = scaleStep();
        return s == 1 ? 5 : s == 2 ? 4 : 3;
    }

    // Track name area width: compact on large screens
    private static int trackAreaW() {
        int s = scaleStep();
        return s == 1 ? 140 : s == 2 ? 100 : s == 3 ? 80 : 60;
    }

    public MusicControlWidget(int x, int y, boolean showTrackName, boolean showTrackButtons) {
        this(x, y, showTrackName, showTrackButtons, false);
    }

    private MusicControlWidget(int x, int y, boolean showTrackName, boolean showTrackButtons, boolean compactFooter) {
        // Size is fixed at construction from the GUI scale then; a later scale change does not
        // resize an existing widget.
        super(x, y,
              compactFooter ? footerWidth() : calculateWidth(showTrackName, showTrackButtons),
              compactFooter ? footerHeight() : fullHeight(),
              Component.empty());
        this.showTrackName = showTrackName;
        this.showTrackButtons = showTrackButtons;
        this.compactFooter = compactFooter;
    }

    private int buttonSize() {
        return compactFooter ? footerButtonSize() : btnSize();
    }

    private int paddingSize() {
        return compactFooter ? 2 : padSize();
    }

    private static int footerButtonSize() {
        return scaleStep() <= 2 ? 14 : 12;
    }

    public static int footerWidth() {
        // Three buttons plus 8 px of gaps plus a label area; at scale 1 this is 14*3 + 8 + 100 =
        // 150.
        return (footerButtonSize() * 3) + 8 + (scaleStep() == 1 ? 100 : 76);
    }

    public static int footerHeight() {
        return footerButtonSize() + 4;
    }

    public static MusicControlWidget createFooter(int x, int y) {
        return new MusicControlWidget(x, y, true, true, true);
    }

    private static int calculateWidth(boolean showTrackName, boolean showTrackButtons) {
        int b = btnSize();
        int p = padSize();
        // Example at scale 1: 22 + 10 = 32, plus 54 for the track buttons and 140 for the name
        // gives 226.
        int width = b + (p * 2); // Play/Pause button + padding

        if (showTrackButtons) {
            width += (b * 2) + (p * 2); // Prev/Next buttons + extra padding
        }

        if (showTrackName) {
            width += trackAreaW(); // Dynamically sized track name area
        }

        return width;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        graphics.fill(
            getX(), getY(),
            getX() + getWidth(), getY() + getHeight(),
            0xAA000000  // Semi-transparent black background
        );

        // Draw border
        graphics.renderOutline(
            getX(), getY(),
            getWidth(), getHeight(),
            0xFF555555  // Gray border
        );

        int b = buttonSize();
        int p = paddingSize();
        int currentX = getX() + p;
        int buttonY = getY() + (getHeight() - b) / 2;

        // Previous track button (if enabled) - on LEFT
        if (showTrackButtons) {
            boolean prevHovered = isMouseOver(mouseX, mouseY, currentX, buttonY, b, b);
            renderButton(graphics, currentX, buttonY, b, prevHovered, "<<");
            // The 2 px gap here and below must match onClick, or clicks land on the wrong button.
            currentX += b + 2;
        }

        // Play/Pause button
        boolean playHovered = isMouseOver(mouseX, mouseY, currentX, buttonY, b, b);
        String playIcon = MenuMusicManager.isPlaying() ? "||" : ">";
        renderButton(graphics, currentX, buttonY, b, playHovered, playIcon);
        currentX += b + 2;
        
        // Next track button (if enabled)
        if (showTrackButtons) {
            boolean nextHovered = isMouseOver(mouseX, mouseY, currentX, buttonY, b, b);
            renderButton(graphics, currentX, buttonY, b, nextHovered, ">>");
            currentX += b + p;
        }
        
        // Track name (if enabled) - CACHED to prevent string truncation spam
        if (showTrackName) {
            String trackName = MenuMusicManager.getCurrentTrackName();
            int trackIndex = MenuMusicManager.getCurrentTrackIndex() + 1;
            int trackCount = MenuMusicManager.getTrackCount();
            // Space left between the buttons and the right padding; the label is shortened to fit
            // it.
            int maxWidth = getWidth() - (currentX - getX()) - p;
            
            // Only recalculate display text if something changed
            if (trackIndex != cachedTrackIndex ||
                trackCount != cachedTrackCount ||
                !trackName.equals(cachedTrackName) ||
                maxWidth != cachedMaxWidth) {
                
                cachedTrackIndex = trackIndex;
                cachedTrackCount = trackCount;
                cachedTrackName = trackName;
                cachedMaxWidth = maxWidth;
                
                // Truncate track name if too long (expensive)
                String text = trackIndex + "/" + trackCount + ": " + trackName;
                Minecraft textMc = Minecraft.getInstance();
                if (textMc.font.width(text) > maxWidth) {
                    // Drops one trailing character at a time until the text plus ellipsis fits,
                    // keeping at least 3 characters.
                    while (textMc.font.width(text + "...") > maxWidth && text.length() > 3) {
                        text = text.substring(0, text.length() - 1);
                    }
                    text = text + "...";
                }
                cachedDisplayText = text;
            }
            
            // Render cached text (cheap)
            int textY = getY() + (getHeight() - 9) / 2;
            Minecraft mc = Minecraft.getInstance();
            graphics.drawString(mc.font, cachedDisplayText, currentX, textY, 0xFFFFFFFF, false);
        }
    }
    
    private void renderButton(GuiGraphics graphics, int x, int y, int size, boolean hovered, String icon) {
        // Button background
        int bgColor = hovered ? 0xFF666666 : 0xFF444444;
        graphics.fill(x, y, x + size, y + size, bgColor);
        
        // Button border
        graphics.renderOutline(x, y, size, size, 0xFF888888);
        
        // Button icon
        Minecraft mc = Minecraft.getInstance();
        int textWidth = mc.font.width(icon);
        int textX = x + (size - textWidth) / 2;
        int textY = y + (size - 9) / 2;
        graphics.drawString(mc.font, icon, textX, textY, 0xFFFFFFFF, false);
    }
    
    private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Handle click events on the music control widget.
     * Detects which button was clicked and performs the corresponding action.
     *
     * @param mouseX The X coordinate of the mouse when clicked
     * @param mouseY The Y coordinate of the mouse when clicked
     */
    public void onClick(double mouseX, double mouseY) {
        int b = buttonSize();
        int p = paddingSize();
        int currentX = getX() + p;
        int buttonY = getY() + (getHeight() - b) / 2;

        // Check previous track button (if enabled)
        if (showTrackButtons) {
            // Coordinates are truncated to int before the bounds test, matching the integer button
            // rectangles.
            if (isMouseOver((int) mouseX, (int) mouseY, currentX, buttonY, b, b)) {
                MenuMusicManager.previousTrack();
                return;
            }
            currentX += b + 2;
        }

        // Check play/pause button
        if (isMouseOver((int) mouseX, (int) mouseY, currentX, buttonY, b, b)) {
            MenuMusicManager.togglePlayPause();
            return;
        }
        currentX += b + 2;

        // Check next track button (if enabled)
        if (showTrackButtons) {
            if (isMouseOver((int) mouseX, (int) mouseY, currentX, buttonY, b, b)) {
                MenuMusicManager.nextTrack();
                return;
            }
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        String state = Component.translatable(
            MenuMusicManager.isPlaying()
                ? "screen.intelligentvillagers.music.playing"
                : "screen.intelligentvillagers.music.paused"
        ).getString();
        output.add(NarratedElementType.TITLE, Component.translatable(
            "screen.intelligentvillagers.music.control",
            state,
            MenuMusicManager.getCurrentTrackName()
        ));
    }
    
    /**
     * Create a compact music control widget (play/pause only).
     */
    public static MusicControlWidget createCompact(int x, int y) {
        return new MusicControlWidget(x, y, false, false);
    }
    
    /**
     * Create a music control widget with play/pause and track name display (no prev/next buttons).
     */
    public static MusicControlWidget createMedium(int x, int y) {
        return new MusicControlWidget(x, y, true, false);
    }
    
    /**
     * Create a full music control widget with all controls (prev, play/pause, next).
     */
    public static MusicControlWidget createFull(int x, int y) {
        return new MusicControlWidget(x, y, true, true);
    }

    /**
     * Get the full width for positioning purposes.
     */
    public static int fullWidth() {
        return calculateWidth(true, true);
    }

    /**
     * Get the full height for positioning purposes.
     */
    public static int fullHeight() {
        // At scale 1: 22 + 5*2 = 32 px.
        return btnSize() + (padSize() * 2); // button + padding above and below
    }
}
