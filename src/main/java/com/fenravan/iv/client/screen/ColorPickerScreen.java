/*
 * A client screen where the player picks a color for themselves or for their alliance. They can
 * click one of the 66 swatches in a 12-wide grid, or type 0–255 values into the R, G and B boxes
 * and press Apply. render lays out the grid and records which unlocked swatch is under the mouse,
 * and mouseClicked reads that recorded value, so clicks depend on the last frame drawn. Both ways
 * of choosing pass the color through isColorLocked and then applySelectedColor, which sends it to
 * the server, stores it locally and reopens the parent screen. Gold and silver swatches are gated
 * by the player's alliance rank.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.SetPlayerColorC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceColorC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class ColorPickerScreen extends Screen {

    private static final int COLOR_BOX_SIZE = 24;
    private static final int COLOR_BOX_SPACING = 4;
    private static final int COLORS_PER_ROW = 12;

    /**
     * Entries are plain 24-bit RGB with no alpha byte, so none can equal the -1 or 0xFFFFFFFF
     * markers below. Six rows are drawn: five full rows of 12 and a last row of 6.
     */
    private static final int[] AVAILABLE_COLORS = {
            0xFF0000, 0xFF3333, 0xFF6666, 0xFF9999, 0xCC0000, 0x990000, 0xFF6600, 0xFF9933,
            0xFFCC66, 0xFF9900, 0xCC6600, 0x993300, 0xFFFF00, 0xFFFF33, 0xFFFF66, 0xFFFF99,
            0xCCCC00, 0x999900, 0x00FF00, 0x33FF33, 0x66FF66, 0x99FF99, 0x00CC00, 0x009900,
            0x00FF99, 0x00FFCC, 0x00FFFF, 0x33CCCC, 0x009999, 0x006666, 0x0000FF, 0x3333FF,
            0x6666FF, 0x9999FF, 0x0000CC, 0x000099, 0x0099FF, 0x0066CC, 0x003399, 0x6699FF,
            0x3366CC, 0x003366, 0xFF00FF, 0xFF33FF, 0xFF66FF, 0xFF99FF, 0xCC00CC, 0x990099,
            0xFF0099, 0xFF0066, 0xFF0033, 0xCC0066, 0x990033, 0x660033, 0x8B4513, 0xA0522D,
            0xD2691E, 0xCD853F, 0x654321, 0x3E2723, 0xFFFFFF, 0xCCCCCC, 0x999999, 0x666666,
            0x333333, 0x000000
    };

    private static final int COLOR_GOLD = 0xFFD700;
    private static final int COLOR_SILVER = 0xC0C0C0;

    private final Screen parent;
    private final ColorMode colorMode;

    /**
     * 0xFFFFFFFF means no color was loaded, which happens when there is no player. While it holds,
     * the inputs start at 255 and the selection label and preview are hidden.
     */
    private int selectedColor = 0xFFFFFFFF;
    /**
     * Reset to -1 on every frame and set only for an unlocked swatch under the cursor, so a click
     * on a locked or empty spot selects nothing.
     */
    private int hoveredColor = -1;

    private EditBox redInput;
    private EditBox greenInput;
    private EditBox blueInput;
    private Button applyButton;

    public enum ColorMode {
        PLAYER,
        ALLIANCE
    }

    public ColorPickerScreen(Screen parent) {
        this(parent, ColorMode.PLAYER);
    }

    public ColorPickerScreen(Screen parent, ColorMode mode) {
        // In ALLIANCE mode, a player without an alliance starts at 0xFF6666.
        super(Component.translatable(mode == ColorMode.ALLIANCE ? "screen.intelligentvillagers.colorpicker.title_alliance" : "screen.intelligentvillagers.colorpicker.title"));
        this.parent = parent;
        this.colorMode = mode;
        if (Minecraft.getInstance().player != null) {
            if (mode == ColorMode.ALLIANCE) {
                AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(Minecraft.getInstance().player.getUUID());
                this.selectedColor = alliance != null ? alliance.getAllianceColor() : 0xFF6666;
            } else {
                this.selectedColor = DiplomacyManager.getPlayerColor(Minecraft.getInstance().player.getUUID());
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // render repeats these offsets to place the R/G/B labels 15 px left of each box, so both
        // places must change together.
        int inputY = height - 100;
        int inputWidth = 40;
        int centerX = width / 2;

        redInput = new EditBox(font, centerX - 90, inputY, inputWidth, 18, Component.literal("R"));
        redInput.setMaxLength(3);
        redInput.setValue(selectedColor != 0xFFFFFFFF ? String.valueOf((selectedColor >> 16) & 0xFF) : "255");
        // Allows only up to three digits, so applyCustomColor cannot see signs or letters, but it
        // can see values up to 999.
        redInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(redInput);

        greenInput = new EditBox(font, centerX - 30, inputY, inputWidth, 18, Component.literal("G"));
        greenInput.setMaxLength(3);
        greenInput.setValue(selectedColor != 0xFFFFFFFF ? String.valueOf((selectedColor >> 8) & 0xFF) : "255");
        greenInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(greenInput);

        blueInput = new EditBox(font, centerX + 30, inputY, inputWidth, 18, Component.literal("B"));
        blueInput.setMaxLength(3);
        blueInput.setValue(selectedColor != 0xFFFFFFFF ? String.valueOf(selectedColor & 0xFF) : "255");
        blueInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(blueInput);

        applyButton = Button.builder(Component.translatable("screen.intelligentvillagers.colorpicker.apply"), btn -> applyCustomColor())
                .bounds(centerX + 80, inputY - 1, 50, 20)
                .build();
        addRenderableWidget(applyButton);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x80000000);

        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.colorpicker.title");
        int titleX = width / 2 - font.width(title) / 2;
        graphics.drawString(font, title, titleX, 20, 0xFFFFFF, true);

        String info = UITranslationHelper.getScreenText("screen.intelligentvillagers.colorpicker.info");
        int infoX = width / 2 - font.width(info) / 2;
        graphics.drawString(font, info, infoX, 40, 0xAAAAAA, true);

        // The grid is 12 × 28 = 336 px wide, so it starts 168 px left of center.
        int startX = width / 2 - (COLORS_PER_ROW * (COLOR_BOX_SIZE + COLOR_BOX_SPACING)) / 2;
        int startY = 70;

        hoveredColor = -1;
        for (int i = 0; i < AVAILABLE_COLORS.length; i++) {
            int color = AVAILABLE_COLORS[i];
            int row = i / COLORS_PER_ROW;
            int col = i % COLORS_PER_ROW;

            int x = startX + col * (COLOR_BOX_SIZE + COLOR_BOX_SPACING);
            int y = startY + row * (COLOR_BOX_SIZE + COLOR_BOX_SPACING);

            boolean isLocked = isColorLocked(color);
            boolean isHovered = mouseX >= x && mouseX < x + COLOR_BOX_SIZE && mouseY >= y && mouseY < y + COLOR_BOX_SIZE;

            if (isHovered && !isLocked) {
                hoveredColor = color;
            }

            // Palette entries have no alpha, so the unset 0xFFFFFFFF never matches and no swatch
            // looks selected.
            renderColorBox(graphics, x, y, color, isLocked, isHovered, color == selectedColor);
        }

        int inputY = height - 100;
        int centerX = width / 2;

        graphics.drawString(font, "R:", centerX - 105, inputY + 5, 0xFF5555, true);
        graphics.drawString(font, "G:", centerX - 45, inputY + 5, 0x55FF55, true);
        graphics.drawString(font, "B:", centerX + 15, inputY + 5, 0x5555FF, true);

        graphics.drawString(font, UITranslationHelper.getScreenText("screen.intelligentvillagers.colorpicker.custom_rgb"), centerX - 150, inputY + 5, 0xAAAAAA, true);

        if (selectedColor != 0xFFFFFFFF) {
            // For example, 0xFFD700 is shown as "#FFD700".
            String selected = UITranslationHelper.getScreenText("screen.intelligentvillagers.colorpicker.selected") + " " + String.format("#%06X", selectedColor);
            int selectedX = width / 2 - font.width(selected) / 2;
            graphics.drawString(font, selected, selectedX, height - 70, 0xFFFFFF, true);

            int previewX = width / 2 - 30;
            int previewY = height - 55;
            // The stored color has no alpha, so OR-ing in 0xFF000000 makes the preview opaque. The
            // next four fills draw a 1 px white frame around the 60×25 preview.
            graphics.fill(previewX, previewY, previewX + 60, previewY + 25, 0xFF000000 | selectedColor);
            graphics.fill(previewX - 1, previewY - 1, previewX + 61, previewY, 0xFFFFFFFF);
            graphics.fill(previewX - 1, previewY + 25, previewX + 61, previewY + 26, 0xFFFFFFFF);
            graphics.fill(previewX - 1, previewY, previewX, previewY + 25, 0xFFFFFFFF);
            graphics.fill(previewX + 60, previewY, previewX + 61, previewY + 25, 0xFFFFFFFF);
        }

        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void applyCustomColor() {
        try {
            // An empty box counts as 0, and values are clamped to 0–255, so "999" becomes 255.
            int r = Math.min(255, Math.max(0, Integer.parseInt(redInput.getValue().isEmpty() ? "0" : redInput.getValue())));
            int g = Math.min(255, Math.max(0, Integer.parseInt(greenInput.getValue().isEmpty() ? "0" : greenInput.getValue())));
            int b = Math.min(255, Math.max(0, Integer.parseInt(blueInput.getValue().isEmpty() ? "0" : blueInput.getValue())));
            // For example, R=255, G=215, B=0 packs to 0xFFD700, which is gold. If gold is locked
            // for this rank, nothing happens and the screen stays open.
            int customColor = (r << 16) | (g << 8) | b;
            if (!isColorLocked(customColor)) {
                this.selectedColor = customColor;
                applySelectedColor(selectedColor);
                onClose();
            }
        } catch (NumberFormatException e) {
        }
    }

    private void applySelectedColor(int color) {
        if (Minecraft.getInstance().player == null) {
            return;
        }
        // Alliance colors are only sent if this player may change them. Alliance and player colors
        // are sent to the server and also set locally, so the UI updates before the server echoes
        // them back.
        if (colorMode == ColorMode.ALLIANCE) {
            AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(Minecraft.getInstance().player.getUUID());
            if (alliance != null && alliance.canChangeColor(Minecraft.getInstance().player.getUUID())) {
                // The alliance packet carries separate channels, while the player packet below
                // carries the packed int. If the player lacks permission, nothing is sent or
                // stored, yet the caller still closes the screen.
                PacketDistributor.sendToServer(new ChangeAllianceColorC2S((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF), new CustomPacketPayload[0]);
                alliance.setAllianceColor(color);
            }
        } else {
            PacketDistributor.sendToServer(new SetPlayerColorC2S(color), new CustomPacketPayload[0]);
            DiplomacyManager.setPlayerColor(Minecraft.getInstance().player.getUUID(), color);
        }
        // Runs in both modes after the color has been stored locally.
        MinimapManager.getInstance().invalidateBlendedColors();
    }

    /**
     * Unlike init, this has no unset case, because callers only pass a real palette or typed
     * color.
     */
    private void updateInputsFromColor(int color) {
        redInput.setValue(String.valueOf((color >> 16) & 0xFF));
        greenInput.setValue(String.valueOf((color >> 8) & 0xFF));
        blueInput.setValue(String.valueOf(color & 0xFF));
    }

    private void renderColorBox(GuiGraphics graphics, int x, int y, int color, boolean isLocked, boolean isHovered, boolean isSelected) {
        // A locked swatch hides its real color behind a grey square and a red X.
        if (isLocked) {
            graphics.fill(x, y, x + COLOR_BOX_SIZE, y + COLOR_BOX_SIZE, 0xFF333333);
            graphics.fill(x + 2, y + 2, x + COLOR_BOX_SIZE - 2, y + COLOR_BOX_SIZE - 2, 0xFF666666);
        } else {
            graphics.fill(x, y, x + COLOR_BOX_SIZE, y + COLOR_BOX_SIZE, 0xFF000000 | color);
        }

        // The selected border wins over the hovered one, and grey is the default.
        int borderColor = 0xFF888888;
        if (isSelected) {
            borderColor = 0xFFFFFFFF;
        } else if (isHovered) {
            borderColor = 0xFFFFFF00;
        }

        // These draw a 1 px ring 2 px outside the box, leaving a 1 px gap. With 4 px spacing, a
        // box ends at x+24, its ring covers x+25–26, and the next box's ring starts at x+26, so
        // neighboring rings touch but do not overlap.
        graphics.fill(x - 2, y - 2, x + COLOR_BOX_SIZE + 2, y - 1, borderColor);
        graphics.fill(x - 2, y + COLOR_BOX_SIZE + 1, x + COLOR_BOX_SIZE + 2, y + COLOR_BOX_SIZE + 2, borderColor);
        graphics.fill(x - 2, y - 1, x - 1, y + COLOR_BOX_SIZE + 1, borderColor);
        graphics.fill(x + COLOR_BOX_SIZE + 1, y - 1, x + COLOR_BOX_SIZE + 2, y + COLOR_BOX_SIZE + 1, borderColor);

        if (isLocked) {
            graphics.drawString(font, "X", x + COLOR_BOX_SIZE / 2 - 3, y + COLOR_BOX_SIZE / 2 - 4, 0xFFFF0000, true);
        }
    }

    // Gold is reserved for kings, silver for kings and landsherren
    private boolean isColorLocked(int color) {
        // With no player, nothing is locked.
        if (Minecraft.getInstance().player == null) {
            return false;
        }

        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(Minecraft.getInstance().player.getUUID());

        if (alliance != null) {
            AllianceRank rank = alliance.getMemberRank(Minecraft.getInstance().player.getUUID());
            // Kings may use every color. A Landsherr is barred only from gold. Anyone else,
            // including a player with no alliance, is barred from both. Only exact matches are
            // locked, so 0xFFD701 is allowed.
            if (rank == AllianceRank.KING) {
                return false;
            }
            if (rank == AllianceRank.LANDSHERR) {
                return color == COLOR_GOLD;
            }
        }

        return color == COLOR_GOLD || color == COLOR_SILVER;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) picks a swatch. The value comes from the last render pass.
        if (button == 0 && hoveredColor != -1) {
            selectedColor = hoveredColor;
            // Syncs the RGB boxes to the picked swatch before the color is sent and the screen is
            // left.
            updateInputsFromColor(selectedColor);
            applySelectedColor(selectedColor);
            onClose();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Returns to the screen that opened this one instead of closing to the game.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            // 256 is GLFW's Escape key. While a box is focused, Escape only unfocuses it, so the
            // first press does not leave the screen.
            if (keyCode == 256) {
                focusedInput.setFocused(false);
                return true;
            }
            if (focusedInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Every other key is consumed while a box has focus, even if the box ignored it, so
            // screen-level key handling does not run while the player is typing.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focusedInput = getFocusedEditBox();
        if (focusedInput != null) {
            // Typed characters go straight to the focused box, where the digit filter still
            // applies.
            return focusedInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    private EditBox getFocusedEditBox() {
        // The null checks cover calls before init has created the boxes. If several boxes report
        // focus, red wins, then green, then blue.
        if (redInput != null && redInput.isFocused()) return redInput;
        if (greenInput != null && greenInput.isFocused()) return greenInput;
        if (blueInput != null && blueInput.isFocused()) return blueInput;
        return null;
    }
}
