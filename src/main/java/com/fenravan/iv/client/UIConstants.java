package com.fenravan.iv.client;

/**
 * Centralized UI constants for consistent styling across all modules.
 *
 * COLOR SCHEME:
 * - Primary: Gold (#FFAAA500) - Main accent color for titles and highlights
 * - Text: White (#FFFFFFFF) - Primary text color
 * - Background: Dark (#AA000000) - Semi-transparent black background
 * - Panel: Dark Gray (#C0202020) - Panel background
 * - Highlight: Green (#FF00AA00) - Success/active states
 * - Warning: Red (#FFAA0000) - Error/warning messages
 * - Info: Cyan (#FF00AAAA) - Information/secondary actions
 *
 * LAYOUT PRINCIPLES:
 * - Windows: Adaptive sizing (75% of screen with bounds)
 * - Margins: Consistent 15-20px spacing
 * - Buttons: Standard 20px height
 */
public class UIConstants {

    // ==================== COLOR SCHEME ====================

    /** Primary accent color (Gold) - 0xFFAAA500 */
    public static final int COLOR_PRIMARY = 0xFFAAA500;

    /** Primary text color (White) - 0xFFFFFFFF */
    public static final int COLOR_TEXT = 0xFFFFFFFF;

    /** Background color (Dark) - 0xAA000000 */
    public static final int COLOR_BACKGROUND = 0xAA000000;

    /** Window background color (Dark Gray) - 0xC0101010 */
    public static final int COLOR_WINDOW_BG = 0xC0101010;

    /** Panel background color (Dark Gray) - 0xC0202020 */
    public static final int COLOR_PANEL = 0xC0202020;

    /** Highlight color (Green) - 0xFF00AA00 */
    public static final int COLOR_HIGHLIGHT = 0xFF00AA00;

    /** Warning color (Red) - 0xFFAA0000 */
    public static final int COLOR_WARNING = 0xFFAA0000;

    /** Info color (Cyan) - 0xFF00AAAA */
    public static final int COLOR_INFO = 0xFF00AAAA;

    /** Border color (Gray) - 0xFF333333 */
    public static final int COLOR_BORDER = 0xFF333333;

    /** Button hover color (Gray) - 0xFF888888 */
    public static final int COLOR_BUTTON_HOVER = 0xFF888888;

    /** Disabled/Gray color - 0xFF555555 */
    public static final int COLOR_DISABLED = 0xFF555555;

    /** Title color (Gold, no alpha) - 0xFFD700 */
    public static final int COLOR_TITLE = 0xFFD700;

    /** Success color (Bright Green) - 0xFF00FF00 */
    public static final int COLOR_SUCCESS = 0xFF00FF00;

    /** Error color (Bright Red) - 0xFFFF0000 */
    public static final int COLOR_ERROR = 0xFFFF0000;

    // ==================== WINDOW SIZING ====================

    /** Small dialog width (for quick actions) */
    public static final int WINDOW_WIDTH_SMALL = 250;

    /** Standard window width */
    public static final int WINDOW_WIDTH = 300;

    /** Large window width (for complex forms) */
    public static final int WINDOW_WIDTH_LARGE = 400;

    /** Small dialog height */
    public static final int WINDOW_HEIGHT_SMALL = 120;

    /** Standard window height */
    public static final int WINDOW_HEIGHT = 260;

    /** Large window height (for complex forms) */
    public static final int WINDOW_HEIGHT_LARGE = 350;

    // ==================== COMPONENT SIZING ====================

    /** Small button width */
    public static final int BUTTON_WIDTH_SMALL = 80;

    /** Standard button width */
    public static final int BUTTON_WIDTH = 120;

    /** Large button width */
    public static final int BUTTON_WIDTH_LARGE = 150;

    /** Standard button height */
    public static final int BUTTON_HEIGHT = 20;

    /** Standard text field width */
    public static final int TEXT_FIELD_WIDTH = 200;

    /** Standard text field height */
    public static final int TEXT_FIELD_HEIGHT = 20;

    /** Standard progress bar height */
    public static final int PROGRESS_BAR_HEIGHT = 10;

    /** Standard list item height */
    public static final int LIST_ITEM_HEIGHT = 35;

    /** Standard visible list items count */
    public static final int VISIBLE_LIST_ITEMS = 8;

    // ==================== SPACING & MARGINS ====================

    /** Outer margin (window to content) */
    public static final int MARGIN_OUTER = 20;

    /** Inner margin (between components) */
    public static final int MARGIN_INNER = 15;

    /** Spacing between major sections */
    public static final int SECTION_SPACING = 20;

    /** Spacing between related components */
    public static final int COMPONENT_SPACING = 10;

    /** Spacing between buttons (horizontal) */
    public static final int BUTTON_SPACING = 10;

    /** Small text height spacing */
    public static final int TEXT_HEIGHT = 12;

    // ==================== ADAPTIVE SIZING ====================

    /** Standard screen coverage for adaptive windows (75%) */
    public static final double SCREEN_COVERAGE = 0.75;

    /** Minimum window width for adaptive sizing */
    public static final int MIN_UI_WIDTH = 400;

    /** Minimum window height for adaptive sizing */
    public static final int MIN_UI_HEIGHT = 300;

    /** Maximum window width for adaptive sizing */
    public static final int MAX_UI_WIDTH = 800;

    /** Maximum window height for adaptive sizing */
    public static final int MAX_UI_HEIGHT = 600;

    // ==================== UTILITY METHODS ====================

    /**
     * Calculates adaptive window width based on screen size.
     *
     * @param screenWidth Current screen width
     * @return Calculated window width within bounds
     */
    public static int dynamicWidth(int screenWidth) {
        // Clamped to 400..800: 1920 wide gives 1440, capped to 800; 400 wide gives 300, raised to
        // 400.
        return Math.max(MIN_UI_WIDTH, Math.min(MAX_UI_WIDTH, (int)(screenWidth * SCREEN_COVERAGE)));
    }

    /**
     * Calculates adaptive window height based on screen size.
     *
     * @param screenHeight Current screen height
     * @return Calculated window height within bounds
     */
    public static int dynamicHeight(int screenHeight) {
        // Clamped to 300..600: 1080 high gives 810, capped to 600; 360 high gives 270, raised to
        // 300.
        return Math.max(MIN_UI_HEIGHT, Math.min(MAX_UI_HEIGHT, (int)(screenHeight * SCREEN_COVERAGE)));
    }

    /**
     * Gets a hover-state color from a base color by lowering its alpha by 0x44.
     *
     * @param baseColor Original color
     * @return Hover-state color
     */
    public static int getHoverColor(int baseColor) {
        // Masking after the shift gives alpha 0..255 even when the sign bit is set.
        int alpha = (baseColor >> 24) & 0xFF;
        int rgb = baseColor & 0x00FFFFFF;
        // Subtract 0x44 from the alpha byte, keep RGB
        return (alpha << 24) - 0x44000000 | rgb;
    }

    /**
     * Centers a window on screen.
     *
     * @param screenWidth Screen width
     * @param windowWidth Window width
     * @return X position to center the window
     */
    public static int centerWindowX(int screenWidth, int windowWidth) {
        // Integer division rounds down; a window wider than the screen gives a negative x.
        return (screenWidth - windowWidth) / 2;
    }

    /**
     * Centers a window on screen.
     *
     * @param screenHeight Screen height
     * @param windowHeight Window height
     * @return Y position to center the window
     */
    public static int centerWindowY(int screenHeight, int windowHeight) {
        // Same rule as X: odd leftovers round down and oversized windows give negative y.
        return (screenHeight - windowHeight) / 2;
    }

}
