/*
 * Lets the player mark cells on a 16 by 16 grid, one vertical layer at a time, collecting them
 * into a set of voxel coordinates together with a chosen block. Mouse clicks add or remove the
 * cell under the pointer on the current layer. Keys move a highlight cursor, change the layer and
 * cycle the material, and render redraws the grid from the set every frame. Escape hands the set,
 * the material and the VOX_BUILD placement mode to ArchitectureToolState and then closes; closing
 * by any other route does not store them.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.architecture.ArchitectureToolState;
import com.fenravan.iv.world.architecture.PlacementMode;
import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Grid screen for placing voxels layer by layer
 * for the voxel constructor tool
 */
public class VoxelBuildModeScreen extends Screen {
    private static final int GRID_SIZE = 16;
    /**
     * Each cell is 20 pixels square, so the grid spans 320 pixels from its start at x 20 and y 20.
     */
    private static final int CELL_SIZE = 20;
    private static final float VOXEL_SIZE = 0.125f;

    /**
     * Holds the cells marked on every layer; the grid shows only those whose layer equals
     * currentLayer.
     */
    private Set<VoxelGridCalculator.VoxelCoord> placedVoxels;
    private VoxelGridCalculator.VoxelCoord cursorPos;
    /**
     * The keys never take this below 0, and there is no upper limit.
     */
    private int currentLayer = 0;

    private Block selectedMaterial = Blocks.OAK_PLANKS;
    private boolean isDrawing = false;

    public VoxelBuildModeScreen() {
        super(Component.translatable("screen.intelligentvillagers.voxel_build_mode.title"));
        this.placedVoxels = new HashSet<>();
    }

    @Override
    protected void init() {
        super.init();
        // The cursor starts at column 8, row 8, on the layer that is current when init runs.
        this.cursorPos = new VoxelGridCalculator.VoxelCoord(8, currentLayer, 8);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        guiGraphics.fill(0, 0, this.width, this.height, 0xAA000000);

        // Calculate grid position
        int gridStartX = 20;
        int gridStartY = 20;

        // Draw title and info
        guiGraphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.voxel_build.title").getString(), 20, 5, 0xFFFFFF);
        guiGraphics.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.voxel_build.layer", currentLayer).getString(), 20, 15, 0xFFFFFF);
        guiGraphics.drawString(font, "§e" + Component.translatable("screen.intelligentvillagers.voxel_build.voxels_placed", placedVoxels.size()).getString(), 150, 15, 0xFFFFFF);

        // Draw grid
        renderVoxelGrid(guiGraphics, gridStartX, gridStartY);

        // Draw controls info
        renderControls(guiGraphics, gridStartX + (GRID_SIZE * CELL_SIZE) + 20, gridStartY);
    }

    private void renderVoxelGrid(GuiGraphics guiGraphics, int startX, int startY) {
        // Draw grid cells
        for (int x = 0; x < GRID_SIZE; x++) {
            for (int z = 0; z < GRID_SIZE; z++) {
                // Column x maps to screen x and row z maps to screen y, so the grid is a top-down
                // view of one layer.
                int cellX = startX + (x * CELL_SIZE);
                int cellY = startY + (z * CELL_SIZE);

                VoxelGridCalculator.VoxelCoord coord = new VoxelGridCalculator.VoxelCoord(x, currentLayer, z);
                boolean isPlaced = placedVoxels.contains(coord);
                boolean isCursor = coord.equals(cursorPos);

                // Choose color
                int color = 0xFF333333; // Empty
                if (isPlaced) {
                    color = 0xFF00AA00; // Placed - green
                }
                // Checked after the placed test, so the cursor colour wins on a placed cell.
                if (isCursor) {
                    color = 0xFFFFAA00; // Cursor - orange
                }

                // Draw cell
                guiGraphics.fill(cellX, cellY, cellX + CELL_SIZE - 1, cellY + CELL_SIZE - 1, color);

                // Draw top border line
                guiGraphics.fill(cellX, cellY, cellX + CELL_SIZE - 1, cellY + 1, 0xFF666666);
            }
        }
    }

    private void renderControls(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.voxel_build.controls").getString(), x, y, 0xFFFFFF);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.click_place").getString(), x, y + 15, 0xCCCCCC);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.right_remove").getString(), x, y + 30, 0xCCCCCC);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.wasd_move").getString(), x, y + 45, 0xCCCCCC);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.qe_layer").getString(), x, y + 60, 0xCCCCCC);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.m_material").getString(), x, y + 75, 0xCCCCCC);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.esc_done").getString(), x, y + 90, 0xCCCCCC);
        guiGraphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.voxel_build.material", selectedMaterial.getName().getString()).getString(), x, y + 115, 0xFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int gridStartX = 20;
        int gridStartY = 20;
        int gridEndX = gridStartX + (GRID_SIZE * CELL_SIZE);
        int gridEndY = gridStartY + (GRID_SIZE * CELL_SIZE);

        if (mouseX >= gridStartX && mouseX < gridEndX && mouseY >= gridStartY && mouseY < gridEndY) {
            // Truncating the offset divided by the cell size gives the cell index: a click at x 65
            // is 45 pixels into the grid, which is column 2.
            int cellX = (int) ((mouseX - gridStartX) / CELL_SIZE);
            int cellZ = (int) ((mouseY - gridStartY) / CELL_SIZE);

            VoxelGridCalculator.VoxelCoord coord = new VoxelGridCalculator.VoxelCoord(cellX, currentLayer, cellZ);

            // Button 0 places and button 1 removes, both on the current layer; any other button is
            // still consumed inside the grid without changing anything.
            if (button == 0) { // Left click - place
                placedVoxels.add(coord);
            } else if (button == 1) { // Right click - remove
                placedVoxels.remove(coord);
            }

            // Clicks outside the grid return false.
            return true;
        }

        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle special keys (GLFW key codes)
        switch (keyCode) {
            // Escape is handled here before super, whose own Escape handling would call onClose
            // and drop the work; this path stores the voxels first.
            case 256: // Escape
                finishBuilding();
                return true;
            case 65: // A - move left
                // Movement is clamped to columns and rows 0 to 15; the cursor only highlights a
                // cell and does not place anything.
                if (cursorPos.x > 0) {
                    cursorPos = cursorPos.offset(-1, 0, 0);
                }
                return true;
            case 68: // D - move right
                if (cursorPos.x < GRID_SIZE - 1) {
                    cursorPos = cursorPos.offset(1, 0, 0);
                }
                return true;
            case 87: // W - move forward
                if (cursorPos.z > 0) {
                    cursorPos = cursorPos.offset(0, 0, -1);
                }
                return true;
            case 83: // S - move backward
                if (cursorPos.z < GRID_SIZE - 1) {
                    cursorPos = cursorPos.offset(0, 0, 1);
                }
                return true;
            case 81: // Q - layer up
                currentLayer++;
                return true;
            // Lowering stops at layer 0.
            case 88: // X - layer down
                currentLayer = Math.max(0, currentLayer - 1);
                return true;
            case 77: // M - cycle material
                cycleSelectedMaterial();
                return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Cycles oak, birch and spruce planks, then stone, then back to oak; any other block leaves
     * the selection unchanged.
     */
    private void cycleSelectedMaterial() {
        if (selectedMaterial == Blocks.OAK_PLANKS) {
            selectedMaterial = Blocks.BIRCH_PLANKS;
        } else if (selectedMaterial == Blocks.BIRCH_PLANKS) {
            selectedMaterial = Blocks.SPRUCE_PLANKS;
        } else if (selectedMaterial == Blocks.SPRUCE_PLANKS) {
            selectedMaterial = Blocks.STONE;
        } else if (selectedMaterial == Blocks.STONE) {
            selectedMaterial = Blocks.OAK_PLANKS;
        }
    }

    private void finishBuilding() {
        // Store placed voxels in architecture tool state
        ArchitectureToolState.setPlacementMode(PlacementMode.VOX_BUILD);
        // Passes this screen's own set object.
        ArchitectureToolState.setVoxBuildVoxels(placedVoxels);
        ArchitectureToolState.setSelectedMaterial(selectedMaterial);

        // Close screen
        if (this.minecraft != null) {
            // Setting a null screen closes the GUI and returns to the game.
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public void onClose() {
        // Closes without writing anything to ArchitectureToolState.
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
