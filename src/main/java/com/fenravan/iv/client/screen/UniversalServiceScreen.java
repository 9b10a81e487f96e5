/*
 * Shared base for themed service screens. init derives the panel's half-width from the screen
 * width and its top and bottom margins from the height, then adds a centred close button. render
 * paints the background, the themed panel and the title, calls the subclass's renderContent, and
 * then draws the renderable children, so widgets always appear over the content. The protected
 * helpers return bounds inset from that panel and draw common pieces in theme colours; all of them
 * depend on fields set in init, so they are valid only after init has run. Keys and typed
 * characters go to a focused EditBox before the screen's own handling.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * Base class for all universal IntelligentVillagers service screens
 * 
 * Provides shared functionality including:
 * - Panel-based UI design
 * - Consistent theming and styling  
 * - Dynamic centering and layout
 */
public abstract class UniversalServiceScreen extends Screen {
    
    protected final BlockPos blockPos;
    protected int scrollOffset = 0;
    /**
     * Read on every frame by render and by the drawing helpers.
     */
    protected final ScreenTheme theme;
    
    // Dynamic dimension variables
    protected int panelHalfWidth;
    protected int panelTopMargin;
    protected int panelBottomMargin;
    protected int titleY;
    /**
     * titleY sits 12 pixels below the panel top and contentStartY 23 pixels below the title.
     */
    protected int contentStartY;
    
    /**
     * Theme configuration for the different service screens
     */
    public static class ScreenTheme {
        /**
         * outerColor fills the panel and remains visible as its 3-pixel border, and innerColor
         * fills the inset area. accentColor paints the title strip and the icons, and also the
         * border when hasAccentBorder is set. textPrimaryColor is used by renderCitizenRow and
         * textSecondaryColor by renderSectionHeader.
         */
        public final int outerColor;
        public final int innerColor;
        public final int titleColor;
        public final int accentColor;
        public final int textPrimaryColor;
        public final int textSecondaryColor;
        public final boolean hasAccentBorder;
        public final String iconSymbol;
        /**
         * render joins these to the title with a space, and only when they are non-empty; every
         * predefined theme leaves both empty.
         */
        public final String titlePrefix;
        public final String titleSuffix;
        
        public ScreenTheme(int outerColor, int innerColor, int titleColor, int accentColor, 
                          int textPrimaryColor, int textSecondaryColor, boolean hasAccentBorder,
                          String iconSymbol, String titlePrefix, String titleSuffix) {
            this.outerColor = outerColor;
            this.innerColor = innerColor;
            this.titleColor = titleColor;
            this.accentColor = accentColor;
            this.textPrimaryColor = textPrimaryColor;
            this.textSecondaryColor = textSecondaryColor;
            this.hasAccentBorder = hasAccentBorder;
            this.iconSymbol = iconSymbol;
            this.titlePrefix = titlePrefix;
            this.titleSuffix = titleSuffix;
        }
        
        // Pre-defined themes
        public static final ScreenTheme POLICE = new ScreenTheme(
            0xE0102040, 0xE0182850, 0x4488FF, 0x4488FF, 0x00FF00, 0xCCCCFF, false, "⛔", "", ""
        );
        
        public static final ScreenTheme HOSPITAL = new ScreenTheme(
            0xE0102020, 0xE0183838, 0x44FF44, 0xFF0000, 0x00FF88, 0xAAFFAA, false, "+", "", ""
        );
        
        public static final ScreenTheme FIRE_DEPARTMENT = new ScreenTheme(
            0xE0301010, 0xE0401818, 0xFF4444, 0xFF6600, 0xFF6600, 0xFFCCCC, false, "🔥", "", ""
        );
        
        public static final ScreenTheme PHARMACY = new ScreenTheme(
            0xE0181830, 0xE0202848, 0x88AAFF, 0x4488FF, 0x88CCFF, 0xAAAAFF, false, "Rx", "", ""
        );
        
        public static final ScreenTheme COURT = new ScreenTheme(
            0xE0181818, 0xE0282838, 0xC9A227, 0xC9A227, 0xFFCC44, 0xAAAAAA, false, "⚖", "", ""
        );
        
        /**
         * The only predefined theme with hasAccentBorder set, so its panel border is repainted in
         * the accent colour.
         */
        public static final ScreenTheme ALLIANCE_COURT = new ScreenTheme(
            0xF0101030, 0xF0182850, 0xC9A227, 0xC9A227, 0xFFDD88, 0x88AAFF, true, "⚖", "", ""
        );
        
        public static final ScreenTheme BANK = new ScreenTheme(
            0xE0181810, 0xE0282818, 0xFFD700, 0xFFD700, 0xFFDD44, 0xCCCCAA, false, "$", "", ""
        );
        
        public static final ScreenTheme RESTAURANT = new ScreenTheme(
            0xE0201510, 0xE0302018, 0xFFD700, 0xFF6B00, 0xFFCC88, 0xCCBBAA, false, "🍴", "", ""
        );
    }
    
    /**
     * Constructor for UniversalServiceScreen
     * 
     * @param title Screen title component
     * @param blockPos Block position for context
     * @param theme Theme configuration for styling
     */
    protected UniversalServiceScreen(Component title, BlockPos blockPos, ScreenTheme theme) {
        super(title);
        this.blockPos = blockPos;
        this.theme = theme;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Dynamic dimension calculations
        int dynamicWidth = UIConstants.dynamicWidth(this.width);
        this.panelHalfWidth = dynamicWidth / 2;

        // Margins are 5% and 8% of the screen height, never under 25 pixels. At height 480 they
        // are 25 (24 raised to the minimum) and 38, giving titleY 37 and contentStartY 60; at 1080
        // they are 54 and 86. The close button below sits 7 pixels under the panel's bottom edge,
        // inside the bottom margin.
        this.panelTopMargin = Math.max(25, (int)(this.height * 0.05));
        this.panelBottomMargin = Math.max(25, (int)(this.height * 0.08));

        this.titleY = this.panelTopMargin + 12;
        this.contentStartY = this.titleY + 23;
        
        // Universal close button with translation key
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.universal_service.close"), 
            button -> this.onClose()
        ).bounds(this.width / 2 - 50, this.height - panelBottomMargin + 7, 100, 20).build());
    }
    
    /**
     * render calls this itself because it does not call the superclass render; it replaces the
     * default background with a flat translucent dark fill.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0101018);
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(guiGraphics, mouseX, mouseY, partialTicks);
        
        // Main panel
        int panelLeft = this.width / 2 - panelHalfWidth;
        int panelRight = this.width / 2 + panelHalfWidth;
        int panelTop = panelTopMargin;
        // The panel spans panelHalfWidth on each side of the screen centre, from the top margin
        // down to the bottom margin. Layers go in order: a shadow offset by 4 pixels, the outer
        // colour, the inner colour inset 3 pixels (leaving a 3-pixel outer border), and a 2-pixel
        // accent strip along the inner top.
        int panelBottom = this.height - panelBottomMargin;
        
        // Shadow
        guiGraphics.fill(panelLeft + 4, panelTop + 4, panelRight + 4, panelBottom + 4, 0x60000000);
        
        // Border
        guiGraphics.fill(panelLeft, panelTop, panelRight, panelBottom, theme.outerColor);
        
        // Inner background
        guiGraphics.fill(panelLeft + 3, panelTop + 3, panelRight - 3, panelBottom - 3, theme.innerColor);
        
        // Title bar accent
        guiGraphics.fill(panelLeft + 3, panelTop + 3, panelRight - 3, panelTop + 5, theme.accentColor);
        
        // Optional accent borders for special themes
        if (theme.hasAccentBorder) {
            // Repaints all four 3-pixel border sides in the accent colour, over the outer colour.
            guiGraphics.fill(panelLeft, panelTop, panelRight, panelTop + 3, theme.accentColor);
            guiGraphics.fill(panelLeft, panelBottom - 3, panelRight, panelBottom, theme.accentColor);
            guiGraphics.fill(panelLeft, panelTop, panelLeft + 3, panelBottom, theme.accentColor);
            guiGraphics.fill(panelRight - 3, panelTop, panelRight, panelBottom, theme.accentColor);
        }
        
        // Title rendering with prefix support
        String titleStr = this.getTitle().getString();
        if (!theme.titlePrefix.isEmpty()) {
            titleStr = theme.titlePrefix + " " + titleStr;
        }
        if (!theme.titleSuffix.isEmpty()) {
            titleStr = titleStr + " " + theme.titleSuffix;
        }
        
        // The title is centred from its measured width, over a translucent box that extends 10
        // pixels past it on each side. A non-empty icon is drawn twice: 18 pixels left of the
        // title and 8 pixels past its end.
        int titleWidth = this.minecraft.font.width(titleStr);
        int titleX = this.width / 2 - titleWidth / 2;
        
        // Title background
        guiGraphics.fill(titleX - 10, titleY - 4, titleX + titleWidth + 10, titleY + 12, 0x40000000);
        guiGraphics.drawString(this.minecraft.font, titleStr, titleX, titleY, theme.titleColor, true);
        
        // Icon symbol if present
        if (theme.iconSymbol != null && !theme.iconSymbol.isEmpty()) {
            guiGraphics.drawString(this.minecraft.font, theme.iconSymbol, titleX - 18, titleY - 1, theme.accentColor, false);
            guiGraphics.drawString(this.minecraft.font, theme.iconSymbol, titleX + titleWidth + 8, titleY - 1, theme.accentColor, false);
        }
        
        // Subclasses render their content
        renderContent(guiGraphics, mouseX, mouseY, partialTicks);
        
        // Render all widgets
        for (GuiEventListener child : this.children()) {
            // Only entries in children() that are also Renderable are drawn here; renderContent
            // runs before this, so widgets cover any content beneath them.
            if (child instanceof Renderable renderable) {
                renderable.render(guiGraphics, mouseX, mouseY, partialTicks);
            }
        }
    }
    
    /**
     * Abstract method for subclasses to render specific content
     */
    protected abstract void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks);
    
    /**
     * Shared logic - panel bounds with dynamic sizing
     */
    protected int getPanelLeft() {
        // These bounds are the panel inset by 5 pixels per side. getContentWidth is the full panel
        // width minus 20, so a half-width of 200 gives 380.
        return this.width / 2 - panelHalfWidth + 5;
    }

    protected int getPanelRight() {
        return this.width / 2 + panelHalfWidth - 5;
    }

    protected int getPanelTop() {
        return panelTopMargin + 5;
    }

    protected int getPanelBottom() {
        return this.height - panelBottomMargin - 5;
    }

    protected int getContentWidth() {
        return (panelHalfWidth * 2) - 20;
    }
    
    /**
     * Shared logic - empty state handling with translation keys
     */
    protected void renderNoCitizensMessage(GuiGraphics guiGraphics) {
        // Both lines are centred horizontally at fixed heights of 100 and 118, independent of the
        // panel margins.
        int centerX = this.width / 2;
        guiGraphics.drawCenteredString(this.minecraft.font, 
            Component.translatable("screen.intelligentvillagers.universal_service.no_citizens").getString(), 
            centerX, 100, 0xFFFF8888);
        guiGraphics.drawCenteredString(this.minecraft.font, 
            Component.translatable("screen.intelligentvillagers.universal_service.citizen_requirement").getString(), 
            centerX, 118, 0xFF888888);
    }
    
    /**
     * Shared logic - pagination info with translation keys
     */
    protected void renderPagingInfo(GuiGraphics guiGraphics, int currentPage, int totalPages) {
        // Nothing is drawn for one page or fewer. Otherwise the translated paging text takes the
        // current and total page numbers as arguments and sits 58 pixels above the screen bottom.
        if (totalPages > 1) {
            String paging = Component.translatable("screen.intelligentvillagers.universal_service.paging", 
                currentPage, totalPages).getString();
            guiGraphics.drawCenteredString(this.minecraft.font, paging, this.width / 2, this.height - 58, 0xFF888888);
        }
    }
    
    /**
     * Shared logic - section headers
     */
    protected void renderSectionHeader(GuiGraphics guiGraphics, String text, int y) {
        int centerX = this.width / 2;
        // The background extends 5 pixels past the text on each side, from 2 pixels above y to 11
        // below it.
        int textWidth = this.minecraft.font.width(text);
        
        // Header background
        guiGraphics.fill(centerX - textWidth/2 - 5, y - 2, centerX + textWidth/2 + 5, y + 11, 0x30FFFFFF);
        
        // Header text
        guiGraphics.drawCenteredString(this.minecraft.font, text, centerX, y, theme.textSecondaryColor);
    }
    
    /**
     * Shared logic - citizen row rendering helper
     */
    protected void renderCitizenRow(GuiGraphics guiGraphics, int index, String name, int y) {
        // index is zero-based and shown one-based, so index 0 prints "1. name". The row box runs
        // from 10 pixels inside the left panel inset to 100 pixels short of the right inset, 20
        // pixels tall starting 2 pixels above y.
        int left = getPanelLeft() + 10;
        
        // Row background
        guiGraphics.fill(left, y - 2, getPanelRight() - 100, y + 18, 0x20FFFFFF);
        
        // Row text
        guiGraphics.drawString(this.minecraft.font, (index + 1) + ". " + name, 
            left + 5, y + 2, theme.textPrimaryColor, false);
    }
    
    /**
     * Override this to prevent game pause when screen is open
     * 
     * @return false to allow the game to continue running in the background
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    /**
     * Handle keyboard input for EditBox widgets
     * This ensures proper input handling for search functionality
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // With an EditBox focused, Escape (GLFW key code 256) only drops focus, so a second press
        // reaches super.keyPressed and closes the screen. Every other key goes to the box and is
        // reported as handled whatever the box returns, which keeps screen-level key handling from
        // running while the box has focus.
        if (this.getFocused() instanceof EditBox editBox) {
            // ESC to unfocus EditBox
            if (keyCode == 256) {
                editBox.setFocused(false);
                this.setFocused(null);
                return true;
            }
            // Forward all other keys to the focused EditBox
            editBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    /**
     * Handle character input for EditBox widgets
     * This ensures proper text input for search functionality
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.getFocused() instanceof EditBox editBox) {
            // Characters go only to a focused EditBox, and its own result is returned.
            return editBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
