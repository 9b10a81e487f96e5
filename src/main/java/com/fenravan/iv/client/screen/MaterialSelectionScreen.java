/*
 * Lists a fixed set of fifteen building blocks as clickable rows, ten at a time, for an
 * architecture tool structure. Scrolling moves scrollOffset by one row, and render and
 * mouseClicked both derive row positions from it, with the list starting at y 45. A left click on
 * a row stores the structure and that block in ArchitectureToolState and closes the screen. The
 * screen does not pause the game.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.architecture.ArchitectureToolConfig;
import com.fenravan.iv.world.architecture.ArchitectureToolState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Material Selection GUI für Architecture Tool
 * Zeigt alle verfügbaren Blöcke zur Auswahl
 */
public class MaterialSelectionScreen extends Screen {

    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PADDING = 10;

    private final ItemStack toolStack;
    /**
     * Passed on to ArchitectureToolState together with the chosen block.
     */
    private final ArchitectureToolConfig.PrefabStructure structure;
    private List<Block> availableMaterials;
    /**
     * Index of the first shown row. mouseScrolled keeps it between 0 and size minus MAX_VISIBLE,
     * which is 0 to 5 for the fifteen defaults.
     */
    private int scrollOffset = 0;
    private static final int MAX_VISIBLE = 10;

    public MaterialSelectionScreen(ItemStack toolStack, ArchitectureToolConfig.PrefabStructure structure) {
        super(Component.translatable("screen.intelligentvillagers.material_selection.title"));
        this.toolStack = toolStack;
        this.structure = structure;
        this.availableMaterials = getDefaultMaterials();
    }

    /**
     * The order here is the row order on screen.
     */
    private List<Block> getDefaultMaterials() {
        List<Block> materials = new ArrayList<>();
        // Holz
        materials.add(Blocks.OAK_PLANKS);
        materials.add(Blocks.SPRUCE_PLANKS);
        materials.add(Blocks.BIRCH_PLANKS);
        materials.add(Blocks.JUNGLE_PLANKS);
        materials.add(Blocks.ACACIA_PLANKS);
        materials.add(Blocks.DARK_OAK_PLANKS);
        // Stein
        materials.add(Blocks.STONE);
        materials.add(Blocks.COBBLESTONE);
        materials.add(Blocks.STONE_BRICKS);
        materials.add(Blocks.BRICKS);
        // Sonstiges
        materials.add(Blocks.CLAY);
        materials.add(Blocks.TERRACOTTA);
        materials.add(Blocks.WHITE_CONCRETE);
        materials.add(Blocks.LIGHT_GRAY_CONCRETE);
        materials.add(Blocks.DARK_OAK_LOG);

        return materials;
    }

    @Override
    protected void init() {
        super.init();

    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background overlay
        guiGraphics.fill(0, 0, width, height, 0xAA000000);

        // Title
        int x = PADDING;
        int y = PADDING;
        guiGraphics.drawString(
                font,
                "§6" + Component.translatable("screen.intelligentvillagers.material_selection.title").getString(),
                x, y,
                0xFFFFFF
        );

        // Subtitle
        y += 20;
        guiGraphics.drawString(
                font,
                Component.translatable("screen.intelligentvillagers.material_selection.choose").getString(),
                x, y,
                0xCCCCCC
        );

        // Material buttons
        y += 15;
        // The list starts at y 10 + 20 + 15 = 45; mouseClicked repeats this sum for hit testing.
        renderMaterialList(guiGraphics, x, y);
    }

    private void renderMaterialList(GuiGraphics guiGraphics, int x, int y) {
        int endIdx = Math.min(scrollOffset + MAX_VISIBLE, availableMaterials.size());

        for (int i = scrollOffset; i < endIdx; i++) {
            Block block = availableMaterials.get(i);
            int btnX = x;
            // Each row is 20 px tall and the next starts 30 px lower, leaving a 10 px gap that
            // mouseClicked does not hit.
            int btnY = y + (i - scrollOffset) * 30;

            String blockName = block.getName().getString();

            // Button background
            guiGraphics.fill(btnX, btnY, btnX + 240, btnY + 20, 0xFF444444);
            guiGraphics.fill(btnX, btnY, btnX + 240, btnY + 1, 0xFF666666);
            guiGraphics.fill(btnX, btnY + 20 - 1, btnX + 240, btnY + 20, 0xFF222222);

            // Button text
            guiGraphics.drawString(font, blockName, btnX + 5, btnY + 6, 0xFFFFFF);
        }

        // Scrollbar
        if (availableMaterials.size() > MAX_VISIBLE) {
            int scrollbarX = x + 240 + 10;
            int scrollbarY = y;
            int scrollbarHeight = MAX_VISIBLE * 30;

            guiGraphics.fill(scrollbarX, scrollbarY, scrollbarX + 5, scrollbarY + scrollbarHeight, 0xFF555555);
            // The handle is proportional to the visible share: 300 * 10 / 15 = 200 px. At
            // scrollOffset 5 its top sits 5 * 300 / 15 = 100 px down, so the handle ends at the
            // bottom of the track.
            int handleHeight = (int)((float)(scrollbarHeight * MAX_VISIBLE) / availableMaterials.size());
            int handleY = scrollbarY + (int)((float)(scrollOffset * scrollbarHeight) / availableMaterials.size());
            guiGraphics.fill(scrollbarX, handleY, scrollbarX + 5, handleY + handleHeight, 0xFFBBBBBB);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xOffset, double yOffset) {
        int maxScroll = Math.max(0, availableMaterials.size() - MAX_VISIBLE);
        // Any non-positive yOffset, including 0, scrolls down one row; the event is always
        // reported as handled.
        if (yOffset > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Other buttons return false without testing rows.
        if (button != 0) return false; // Only left click

        int x = PADDING;
        int y = PADDING + 20 + 15; // Match renderMaterialList position

        // Only the visible rows are tested, using half-open bounds that match the drawn 240 x 20
        // boxes.
        for (int i = scrollOffset; i < Math.min(scrollOffset + MAX_VISIBLE, availableMaterials.size()); i++) {
            int btnY = y + (i - scrollOffset) * 30;

            if (mouseX >= x && mouseX < x + 240 &&
                    mouseY >= btnY && mouseY < btnY + 20) {
                selectMaterial(availableMaterials.get(i));
                return true;
            }
        }

        return false;
    }

    private void selectMaterial(Block block) {
        // Without a client instance nothing is stored and the screen stays open.
        if (minecraft != null) {
            ArchitectureToolState.setSelectedStructure(structure);
            ArchitectureToolState.setSelectedMaterial(block);
            // The structure and material are stored before the screen closes.
            minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
