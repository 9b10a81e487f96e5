/*
 * Lets the player stretch a voxel region from a fixed start coordinate by right-dragging, then
 * builds it on release. Each drag event shifts the end coordinate by the pointer's pixel movement,
 * asks VoxelBuildingManager for the voxels between start and end, and caches their count and
 * material requirement for render to show. On release, the voxel set is computed again from the
 * same two coordinates and passed, with the chosen block and the player's level, to
 * VoxelBuildingManager; the screen then closes. Escape closes without building.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.architecture.ArchitectureToolConfig;
import com.fenravan.iv.world.architecture.VoxelBuildingManager;
import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * Voxel building UI - right-drag to size a structure from a start position,
 * release to build it in the player's level
 */
public class VoxelBuildingScreen extends Screen {
    private VoxelGridCalculator.VoxelCoord startPos;
    /**
     * Starts equal to startPos and changes only while dragging.
     */
    private VoxelGridCalculator.VoxelCoord endPos;
    private Block selectedMaterial;
    private ArchitectureToolConfig.PrefabStructure structure;

    private boolean isDragging = false;
    /**
     * Cached by updatePreview. It stays 0 until the first drag event, so a right-click released
     * without any movement builds nothing and leaves the screen open.
     */
    private int voxelCount = 0;
    private float materialCost = 0f;

    /**
     * Pointer position at the previous drag step, used to turn absolute positions into per-event
     * deltas.
     */
    private int lastMouseX = 0;
    private int lastMouseY = 0;

    public VoxelBuildingScreen(
            VoxelGridCalculator.VoxelCoord startPos,
            Block material,
            ArchitectureToolConfig.PrefabStructure structure) {
        super(Component.translatable("screen.intelligentvillagers.voxel_building_mode.title"));
        this.startPos = startPos;
        this.endPos = startPos;
        this.selectedMaterial = material;
        this.structure = structure;
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw semi-transparent background
        guiGraphics.fill(0, 0, this.width, this.height, 0x88000000);

        // Draw info panel
        int x = 10;
        int y = 10;

        // Background
        guiGraphics.fill(x - 5, y - 5, x + 250, y + 105, 0xCC1A1A1A);
        guiGraphics.fill(x - 3, y - 3, x + 248, y + 103, 0xFF2A2A2A);

        // Title
        guiGraphics.drawString(font, "§b" + Component.translatable("screen.intelligentvillagers.voxel_building.voxel_mode").getString(), x, y, 0xFFFFFF);
        y += 15;

        // Material
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_build.material", selectedMaterial.getName().getString()).getString(), x, y, 0xFFFFFF);
        y += 15;

        // Voxel count
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_building.voxels", voxelCount).getString(), x, y, 0xFFFFFF);
        y += 15;

        // Material cost
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_building.material_cost", String.format("%.2f", materialCost)).getString(), x, y, 0xFFFFFF);
        y += 15;

        // Current position
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.voxel_building.position", endPos.x, endPos.y, endPos.z).getString(), x, y, 0xCCCCCC);
        y += 20;

        // Instructions
        guiGraphics.drawString(font, "§c" + Component.translatable("screen.intelligentvillagers.voxel_building.rmb_build").getString(), x, y, 0xCCCCCC);
        y += 15;
        guiGraphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.voxel_building.esc_cancel").getString(), x, y, 0x888888);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 1) { // Right click - start drag
            isDragging = true;
            // Recording the press position makes the first drag event measure movement from here.
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 1 && isDragging) { // Right click release - build
            isDragging = false;
            confirmBuild();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (isDragging && button == 1) {
            // Simplified: one screen pixel of movement maps to one grid step
            int deltaX = (int) mouseX - lastMouseX;
            int deltaY = (int) mouseY - lastMouseY;

            // Screen up raises the end position
            endPos = new VoxelGridCalculator.VoxelCoord(
                endPos.x + deltaX,
                endPos.y - deltaY,
                endPos.z
            );

            // Update preview
            updatePreview();

            // Storing the position after each step keeps the deltas incremental; without it, every
            // event would re-add all the movement since the press.
            lastMouseX = (int) mouseX;
            lastMouseY = (int) mouseY;
            return true;
        }
        return false;
    }

    private void updatePreview() {
        // Calculate voxels and update count
        Set<VoxelGridCalculator.VoxelCoord> voxels = VoxelBuildingManager
            .getPreviewVoxels(startPos, endPos, false);
        // Only the count and cost are kept; the set itself is rebuilt at build time.
        voxelCount = voxels.size();
        materialCost = VoxelBuildingManager
            .getMaterialRequirement(voxelCount);
    }

    private void confirmBuild() {
        // Requires a non-empty preview and a player whose level receives the blocks; otherwise
        // nothing happens and the screen stays open.
        if (voxelCount > 0 && this.minecraft != null && this.minecraft.player != null) {
            // Calculate voxels and place blocks
            Set<VoxelGridCalculator.VoxelCoord> voxels = VoxelBuildingManager
                .getPreviewVoxels(startPos, endPos, false);
            // Recomputed from the current start and end, so it matches the last preview.
            VoxelBuildingManager.buildVoxelStructure(
                this.minecraft.player.level(),
                voxels,
                selectedMaterial
            );

            // Close screen
            onClose();
        }
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(null);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape closes directly without building.
        if (keyCode == 256) { // Escape
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
