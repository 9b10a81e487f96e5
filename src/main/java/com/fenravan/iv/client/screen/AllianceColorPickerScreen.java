/*
 * Lets the player choose an alliance colour from a fixed grid of swatches or by typing red, green
 * and blue values, and sends the choice to the server as a ChangeAllianceColorC2S packet. The
 * constructor reads the current colour from client-side alliance data and init fills the three
 * boxes from it. render draws the grid each frame and records which swatch is under the mouse, and
 * mouseClicked acts on that recorded swatch. Both ways of choosing end in applySelectedColor,
 * which also calls the minimap's invalidateBlendedColors, and then return to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceColorC2S;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Ecran de selection de couleur d'alliance.
 */
public class AllianceColorPickerScreen extends Screen {
    
    /**
     * Screen shown again by onClose.
     */
    private final Screen parent;
    
    private static final int COLOR_BOX_SIZE = 24;
    private static final int COLOR_BOX_SPACING = 4;
    /**
     * Swatches per grid row; swatch i sits at row i / 12 and column i % 12, so grid rows don't
     * follow the colour groups below.
     */
    private static final int COLORS_PER_ROW = 12;
    
    /**
     * 66 colours without an alpha byte, laid out as 5 full rows of 12 and a sixth row of 6;
     * renderColorBox adds full alpha when filling.
     */
    private static final int[] AVAILABLE_COLORS = {
        // Rouges
        0xFF0000, 0xFF3333, 0xFF6666, 0xFF9999, 0xCC0000, 0x990000,
        // Oranges
        0xFF6600, 0xFF9933, 0xFFCC66, 0xFF9900, 0xCC6600, 0x993300,
        // Jaunes
        0xFFFF00, 0xFFFF33, 0xFFFF66, 0xFFFF99, 0xCCCC00, 0x999900,
        // Verts
        0x00FF00, 0x33FF33, 0x66FF66, 0x99FF99, 0x00CC00, 0x009900,
        // Cyans
        0x00FF99, 0x00FFCC, 0x00FFFF, 0x33CCCC, 0x009999, 0x006666,
        // Bleus
        0x0000FF, 0x3333FF, 0x6666FF, 0x9999FF, 0x0000CC, 0x000099,
        0x0099FF, 0x0066CC, 0x003399, 0x6699FF, 0x3366CC, 0x003366,
        // Violets/Magentas
        0xFF00FF, 0xFF33FF, 0xFF66FF, 0xFF99FF, 0xCC00CC, 0x990099,
        // Roses
        0xFF0099, 0xFF0066, 0xFF0033, 0xCC0066, 0x990033, 0x660033,
        // Bruns
        0x8B4513, 0xA0522D, 0xD2691E, 0xCD853F, 0x654321, 0x3E2723,
        // Gris
        0xFFFFFF, 0xCCCCCC, 0x999999, 0x666666, 0x333333, 0x000000
    };

    /**
     * Current colour as 0xRRGGBB, or -1 when none; -1 can't clash with a real colour because every
     * colour fits in 24 bits. It stays -1 only when there is no player at construction.
     */
    private int selectedColor = -1;
    /**
     * Swatch colour under the mouse as of the last render, or -1; mouseClicked uses this value
     * instead of recomputing the grid.
     */
    private int hoveredColor = -1;
    private EditBox redInput;
    private EditBox greenInput;
    private EditBox blueInput;
    
    public AllianceColorPickerScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.alliance_color_picker.title"));
        this.parent = parent;
        
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(mc.player.getUUID());
            // Without an alliance the picker starts from 0xFF6666, which is also one of the grid
            // colours.
            this.selectedColor = alliance != null ? alliance.getAllianceColor() : 0xFF6666;
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        // The RGB row sits 100 pixels above the bottom; render draws its labels at the same
        // height.
        int inputY = this.height - 100;
        int inputWidth = 40;
        int centerX = this.width / 2;
        
        redInput = new EditBox(this.font, centerX - 90, inputY, inputWidth, 18, Component.literal("R"));
        redInput.setMaxLength(3);
        // Each box starts with one channel of selectedColor, e.g. 0xFF6666 fills 255, 102 and 102;
        // with no colour each box starts at 255.
        redInput.setValue(selectedColor != -1 ? String.valueOf((selectedColor >> 16) & 0xFF) : "255");
        // Up to three digits, so values from 0 to 999 can be typed; applyCustomColor clamps them
        // to 0..255.
        redInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(redInput);
        
        greenInput = new EditBox(this.font, centerX - 30, inputY, inputWidth, 18, Component.literal("G"));
        greenInput.setMaxLength(3);
        greenInput.setValue(selectedColor != -1 ? String.valueOf((selectedColor >> 8) & 0xFF) : "255");
        greenInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(greenInput);
        
        blueInput = new EditBox(this.font, centerX + 30, inputY, inputWidth, 18, Component.literal("B"));
        blueInput.setMaxLength(3);
        blueInput.setValue(selectedColor != -1 ? String.valueOf(selectedColor & 0xFF) : "255");
        blueInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(blueInput);
        
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.alliance_color_picker.apply"),
            btn -> applyCustomColor()
        ).bounds(centerX + 80, inputY - 1, 60, 20).build());
        
        this.addRenderableWidget(Button.builder(
            Component.literal("← ").append(Component.translatable("screen.intelligentvillagers.alliance_color_picker.back")),
            btn -> this.onClose()
        ).bounds(this.width / 2 - 40, this.height - 35, 80, 20).build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        graphics.drawCenteredString(this.font, "🎨 " + Component.translatable("screen.intelligentvillagers.alliance_color_picker.title").getString(), this.width / 2, 20, 0xFFD700);
        graphics.drawCenteredString(this.font, "§7" + Component.translatable("screen.intelligentvillagers.alliance_color_picker.subtitle").getString(), this.width / 2, 40, 0xAAAAAA);
        
        // Centres a 12-swatch grid 336 pixels wide (12 x 28); e.g. a 400-wide screen gives startX
        // 32, so swatch 13 (row 1, column 1) lands at x 60, y 98.
        int startX = (this.width / 2) - (COLORS_PER_ROW * (COLOR_BOX_SIZE + COLOR_BOX_SPACING) / 2);
        int startY = 70;
        
        // Reset each frame so a swatch only counts as hovered while the mouse is over it now.
        hoveredColor = -1;

        for (int i = 0; i < AVAILABLE_COLORS.length; i++) {
            int color = AVAILABLE_COLORS[i];
            int row = i / COLORS_PER_ROW;
            int col = i % COLORS_PER_ROW;
            int x = startX + col * (COLOR_BOX_SIZE + COLOR_BOX_SPACING);
            int y = startY + row * (COLOR_BOX_SIZE + COLOR_BOX_SPACING);
            
            // Right and bottom edges are exclusive, so the 4-pixel spacing between swatches
            // matches no colour.
            boolean isHovered = mouseX >= x && mouseX < x + COLOR_BOX_SIZE && 
                               mouseY >= y && mouseY < y + COLOR_BOX_SIZE;
            
            if (isHovered) {
                hoveredColor = color;
            }
            
            renderColorBox(graphics, x, y, color, isHovered, color == selectedColor);
        }

        int inputY = this.height - 100;
        int centerX = this.width / 2;
        
        graphics.drawString(this.font, "R:", centerX - 105, inputY + 5, 0xFF5555, true);
        graphics.drawString(this.font, "G:", centerX - 45, inputY + 5, 0x55FF55, true);
        graphics.drawString(this.font, "B:", centerX + 15, inputY + 5, 0x5555FF, true);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.alliance_color_picker.custom_rgb").getString(), centerX - 170, inputY + 5, 0xAAAAAA, true);
        
        // The hex label and preview appear only once a colour is known; %06X zero-pads, e.g.
        // 0x00CC00 prints as #00CC00.
        if (selectedColor != -1) {
            String selected = Component.translatable("screen.intelligentvillagers.alliance_color_picker.selected", 
                String.format("#%06X", selectedColor)).getString();
            graphics.drawCenteredString(this.font, selected, this.width / 2, this.height - 70, 0xFFFFFF);
            
            int previewX = this.width / 2 - 30;
            int previewY = this.height - 55;
            // The preview fill is forced opaque, then four 1-pixel white lines frame it from
            // outside.
            graphics.fill(previewX, previewY, previewX + 60, previewY + 20, 0xFF000000 | selectedColor);
            graphics.fill(previewX - 1, previewY - 1, previewX + 61, previewY, 0xFFFFFFFF);
            graphics.fill(previewX - 1, previewY + 20, previewX + 61, previewY + 21, 0xFFFFFFFF);
            graphics.fill(previewX - 1, previewY, previewX, previewY + 20, 0xFFFFFFFF);
            graphics.fill(previewX + 60, previewY, previewX + 61, previewY + 20, 0xFFFFFFFF);
        }
        
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    /**
     * Empty boxes count as 0 and each value is clamped to 0..255, e.g. R 300, G empty, B 12 gives
     * 0xFF000C. On a NumberFormatException nothing is sent and the screen stays open.
     */
    private void applyCustomColor() {
        try {
            int r = Math.min(255, Math.max(0, Integer.parseInt(redInput.getValue().isEmpty() ? "0" : redInput.getValue())));
            int g = Math.min(255, Math.max(0, Integer.parseInt(greenInput.getValue().isEmpty() ? "0" : greenInput.getValue())));
            int b = Math.min(255, Math.max(0, Integer.parseInt(blueInput.getValue().isEmpty() ? "0" : blueInput.getValue())));
            
            selectedColor = (r << 16) | (g << 8) | b;
            applySelectedColor(selectedColor);
            this.onClose();
        } catch (NumberFormatException e) {
        }
    }
    
    /**
     * Sends nothing and leaves the minimap untouched when there is no player.
     */
    private void applySelectedColor(int color) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        // The packet carries the three channels separately, so the packed colour is split back
        // apart.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;

        PacketDistributor.sendToServer(new ChangeAllianceColorC2S(r, g, b));
        
        // Runs right after sending, without waiting for any reply from the server.
        MinimapManager.getInstance().invalidateBlendedColors();
    }
    
    /**
     * Writes the channels back into the boxes so they match a picked swatch.
     */
    private void updateInputsFromColor(int color) {
        redInput.setValue(String.valueOf((color >> 16) & 0xFF));
        greenInput.setValue(String.valueOf((color >> 8) & 0xFF));
        blueInput.setValue(String.valueOf(color & 0xFF));
    }
    
    private void renderColorBox(GuiGraphics graphics, int x, int y, int color, boolean isHovered, boolean isSelected) {
        graphics.fill(x, y, x + COLOR_BOX_SIZE, y + COLOR_BOX_SIZE, 0xFF000000 | color);

        // Grey by default; white for the selected swatch takes priority over yellow for hover.
        int borderColor = 0xFF888888;
        if (isSelected) {
            borderColor = 0xFFFFFFFF;
        } else if (isHovered) {
            borderColor = 0xFFFFFF00;
        }
        
        // The four 1-pixel border lines sit 2 pixels outside the swatch, leaving a 1-pixel gap
        // between swatch and border.
        graphics.fill(x - 2, y - 2, x + COLOR_BOX_SIZE + 2, y - 1, borderColor);
        graphics.fill(x - 2, y + COLOR_BOX_SIZE + 1, x + COLOR_BOX_SIZE + 2, y + COLOR_BOX_SIZE + 2, borderColor);
        graphics.fill(x - 2, y - 1, x - 1, y + COLOR_BOX_SIZE + 1, borderColor);
        graphics.fill(x + COLOR_BOX_SIZE + 1, y - 1, x + COLOR_BOX_SIZE + 2, y + COLOR_BOX_SIZE + 1, borderColor);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on a swatch applies it at once and closes the screen; any other click goes
        // on to the buttons and boxes.
        if (button == 0 && hoveredColor != -1) {
            selectedColor = hoveredColor;
            updateInputsFromColor(selectedColor);
            applySelectedColor(selectedColor);
            this.onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public void onClose() {
        // Nothing happens if the screen has no Minecraft instance attached.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While an RGB box has focus, Escape only drops focus and every other key is consumed,
        // whether or not the box used it.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            if (keyCode == 256) { // ESCAPE
                focusedInput.setFocused(false);
                return true;
            }
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Characters go to the focused box, whose digit filter decides whether they are kept.
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
    
    /**
     * Returns the first focused box in red, green, blue order, or null.
     */
    private EditBox getFocusedEditBox() {
        if (redInput != null && redInput.isFocused()) return redInput;
        if (greenInput != null && greenInput.isFocused()) return greenInput;
        if (blueInput != null && blueInput.isFocused()) return blueInput;
        return null;
    }
}
