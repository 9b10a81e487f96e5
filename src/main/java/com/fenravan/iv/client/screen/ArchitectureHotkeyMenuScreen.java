/*
 * Draws a full-screen architecture tool menu with two tabs, one for prefab structures grouped by
 * category and one for hammer blueprints, plus a bottom panel listing the active build projects
 * held by the preview renderer. Drawing and click handling are separate passes that must agree on
 * coordinates. Most positions are recomputed from the same constants in both passes, while the
 * blueprint list and project panel tops are stored by render() and read back by mouseClicked().
 * Picking a prefab opens a thickness or material screen; blueprints, cancelling and preview
 * toggles send packets to the server.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.client.render.PlayerBuildPreviewRenderer;
import com.fenravan.iv.net.c2s.ActivatePlayerBuildC2S;
import com.fenravan.iv.net.c2s.CancelPlayerBuildC2S;
import com.fenravan.iv.net.c2s.TogglePlayerBuildOpacityC2S;
import com.fenravan.iv.net.s2c.SyncPlayerBuildsS2C;
import com.fenravan.iv.world.architecture.ArchitectureToolConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ArchitectureHotkeyMenuScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PADDING = 10;
    /**
     * Rows shown at once in each scrolling list; it also bounds the scroll clamps and decides when
     * the blueprint page indicator appears.
     */
    private static final int MAX_VISIBLE = 8;

    /**
     * Selects which tab render() and mouseClicked() lay out; switching tabs leaves both scroll
     * offsets as they were.
     */
    private enum Mode { PREFAB, BLUEPRINT }

    private final ItemStack toolStack;
    private ArchitectureToolConfig.StructureCategory selectedCategory;
    /**
     * A copy of the selected category's structures, replaced together with a scroll reset in
     * updateStructureList().
     */
    private List<ArchitectureToolConfig.PrefabStructure> currentStructures;
    /**
     * Index of the first visible prefab row, kept within 0..max(0, size - MAX_VISIBLE) by
     * mouseScrolled().
     */
    private int scrollOffset = 0;
    private int blueprintScrollOffset = 0;
    private Mode mode = Mode.PREFAB;
    // gesetzt im render(), genutzt im mouseClicked() fuer konsistente Y-Positionen
    private int blueprintListStartY = 0;
    /**
     * Written only when render() draws a non-empty project panel; handleActiveProjectsClick()
     * reads it, so project clicks depend on a render with the current project list.
     */
    private int activeProjectsStartY = 0;

    public ArchitectureHotkeyMenuScreen(ItemStack toolStack) {
        super(Component.translatable("screen.intelligentvillagers.architecture.title"));
        this.toolStack = toolStack;
        // Opens on the columns category so currentStructures is filled before the first render.
        this.selectedCategory = ArchitectureToolConfig.StructureCategory.COLUMNS;
        updateStructureList();
    }

    private void updateStructureList() {
        this.currentStructures = new ArrayList<>(
            ArchitectureToolConfig.getStructuresByCategory(selectedCategory));
        // Resetting here keeps the offset inside the new list, which may be shorter than the old
        // one.
        this.scrollOffset = 0;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0xAA000000);

        // Layout runs top-down: title at 10, tabs at 30, content from 60; in the prefab tab the
        // vox button sits at 60, categories at 90 and structure rows at 165 after a 15-pixel
        // heading. handlePrefabClick() repeats these steps, so an offset changed here must change
        // there too.
        int x = PADDING;
        int y = PADDING;

        g.drawString(this.font, "§b" + this.title.getString(), x, y, 0xFFFFFF);
        y += 20;

        renderModeSwitch(g, x, y);
        y += 30;

        if (mode == Mode.PREFAB) {
            renderVoxBuildButton(g, x, y);
            y += 30;
            renderCategoryButtons(g, x, y);
            // Sixty pixels leaves room for two rows of category buttons at 30-pixel spacing.
            y += 60;
            renderStructureList(g, x, y);
        } else {
            renderBlueprintList(g, x, y);
        }

        // Drawn last so the panel paints over any list rows that reach the bottom of the window.
        renderActiveProjects(g);
    }

    private void renderModeSwitch(GuiGraphics g, int x, int y) {
        drawTabButton(g, x, y, BUTTON_WIDTH, "§lPrefabs", mode == Mode.PREFAB);
        drawTabButton(g, x + BUTTON_WIDTH + PADDING, y, BUTTON_WIDTH, "§lBlueprints", mode == Mode.BLUEPRINT);
    }

    /**
     * Fills the background, then draws four one-pixel border strips; the label is centred
     * horizontally and placed 6 pixels into the 20-pixel height.
     */
    private void drawTabButton(GuiGraphics g, int x, int y, int w, String label, boolean selected) {
        int bg = selected ? 0xFF005588 : 0xFF333333;
        int border = selected ? 0xFF00BBFF : 0xFF666666;
        g.fill(x, y, x + w, y + BUTTON_HEIGHT, bg);
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + BUTTON_HEIGHT - 1, x + w, y + BUTTON_HEIGHT, border);
        g.fill(x, y, x + 1, y + BUTTON_HEIGHT, border);
        g.fill(x + w - 1, y, x + w, y + BUTTON_HEIGHT, border);
        g.drawCenteredString(this.font, label, x + w / 2, y + 6, 0xFFFFFF);
    }

    private void renderVoxBuildButton(GuiGraphics g, int x, int y) {
        // The width of 200 is repeated as a literal in the hit test in handlePrefabClick().
        int w = 200;
        g.fill(x, y, x + w, y + BUTTON_HEIGHT, 0xFF8800FF);
        g.fill(x, y, x + w, y + 1, 0xFFCC44FF);
        g.fill(x, y + BUTTON_HEIGHT - 1, x + w, y + BUTTON_HEIGHT, 0xFFCC44FF);
        g.fill(x, y, x + 1, y + BUTTON_HEIGHT, 0xFFCC44FF);
        g.fill(x + w - 1, y, x + w, y + BUTTON_HEIGHT, 0xFFCC44FF);
        g.drawCenteredString(this.font, "§c§l" + Component.translatable("screen.intelligentvillagers.architecture.vox_build").getString(), x + w / 2, y + 6, 0xFFFFFF);
    }

    private void renderCategoryButtons(GuiGraphics g, int x, int y) {
        List<ArchitectureToolConfig.StructureCategory> cats = ArchitectureToolConfig.getAllCategories();
        for (int i = 0; i < cats.size(); i++) {
            // Three buttons per row: index 4 lands in column 1 of row 1, at x + 160, y + 30.
            int btnX = x + (i % 3) * (BUTTON_WIDTH + PADDING);
            int btnY = y + (i / 3) * (BUTTON_HEIGHT + 10);
            ArchitectureToolConfig.StructureCategory cat = cats.get(i);
            boolean sel = cat == selectedCategory;
            int bg = sel ? 0xFF00AA00 : 0xFF555555;
            int border = sel ? 0xFF00FF00 : 0xFF888888;
            g.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, bg);
            g.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + 1, border);
            g.fill(btnX, btnY + BUTTON_HEIGHT - 1, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, border);
            g.fill(btnX, btnY, btnX + 1, btnY + BUTTON_HEIGHT, border);
            g.fill(btnX + BUTTON_WIDTH - 1, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, border);
            g.drawCenteredString(this.font, cat.displayName, btnX + BUTTON_WIDTH / 2, btnY + 6, 0xFFFFFF);
        }
    }

    private void renderStructureList(GuiGraphics g, int x, int y) {
        g.drawString(this.font, "§6" + selectedCategory.displayName + ":", x, y, 0xFFFFFF);
        y += 15;
        int w = BUTTON_WIDTH * 2;
        // Draws at most MAX_VISIBLE rows from scrollOffset on; with 3 structures and offset 0,
        // endIdx is 3.
        int endIdx = Math.min(scrollOffset + MAX_VISIBLE, currentStructures.size());
        for (int i = scrollOffset; i < endIdx; i++) {
            ArchitectureToolConfig.PrefabStructure s = currentStructures.get(i);
            int btnX = x;
            int btnY = y + (i - scrollOffset) * (BUTTON_HEIGHT + 10);
            g.fill(btnX, btnY, btnX + w, btnY + BUTTON_HEIGHT, 0xFF444444);
            g.fill(btnX, btnY, btnX + w, btnY + 1, 0xFF666666);
            g.fill(btnX, btnY + BUTTON_HEIGHT - 1, btnX + w, btnY + BUTTON_HEIGHT, 0xFF222222);
            g.drawString(this.font, s.name, btnX + 5, btnY + 6, 0xFFFFFF);
        }
    }

    private void renderBlueprintList(GuiGraphics g, int x, int y) {
        g.drawString(this.font, "§6Verfügbare Blueprints:", x, y, 0xFFFFFF);
        y += 15;
        // Stored before the rows are drawn so handleBlueprintClick() tests the same rows; in this
        // tab the value is 75.
        blueprintListStartY = y;
        int w = BUTTON_WIDTH * 2;
        List<BlueprintRegistry.BlueprintDefinition> blueprints = BlueprintRegistry.hammerBlueprints();
        int endIdx = Math.min(blueprintScrollOffset + MAX_VISIBLE, blueprints.size());
        for (int i = blueprintScrollOffset; i < endIdx; i++) {
            BlueprintRegistry.BlueprintDefinition def = blueprints.get(i);
            int btnY = y + (i - blueprintScrollOffset) * (BUTTON_HEIGHT + 10);
            g.fill(x, btnY, x + w, btnY + BUTTON_HEIGHT, 0xFF444466);
            g.fill(x, btnY, x + w, btnY + 1, 0xFF6666AA);
            g.fill(x, btnY + BUTTON_HEIGHT - 1, x + w, btnY + BUTTON_HEIGHT, 0xFF222244);
            g.drawString(this.font, "§e" + def.displayName() + "  §7[hier bauen]", x + 5, btnY + 6, 0xFFFFFF);
        }
        // The range indicator appears only when the list overflows; for example, 12 blueprints
        // scrolled to offset 4 show 5-12 / 12.
        if (blueprints.size() > MAX_VISIBLE) {
            int pageY = y + MAX_VISIBLE * (BUTTON_HEIGHT + 10);
            g.drawString(this.font, "§7Mausrad: " + (blueprintScrollOffset + 1) + "-" + endIdx + " / " + blueprints.size(), x, pageY, 0xFFFFFF);
        }
    }

    // === Aktive Bauvorhaben (Panel unten) ===

    private void renderActiveProjects(GuiGraphics g) {
        List<SyncPlayerBuildsS2C.ProjectSnapshot> projects = PlayerBuildPreviewRenderer.getProjects();
        if (projects.isEmpty()) return;

        // Up to five rows of 22 pixels plus 30 for the heading and margins; three projects give a
        // 96-pixel panel anchored 10 pixels above the bottom edge.
        int panelHeight = Math.min(projects.size(), 5) * (BUTTON_HEIGHT + 2) + 30;
        int panelY = height - panelHeight - PADDING;
        activeProjectsStartY = panelY + 22;

        g.fill(PADDING, panelY, width - PADDING, panelY + panelHeight, 0xCC000000);
        g.fill(PADDING, panelY, width - PADDING, panelY + 1, 0xFF888888);
        g.drawString(this.font, "§a§lAktive Bauvorhaben (" + projects.size() + ")", PADDING + 6, panelY + 6, 0xFFFFFF);

        // May be null, in which case equals() is false for every row and none is highlighted.
        UUID selected = PlayerBuildPreviewRenderer.getSelectedProjectId();
        int lineY = panelY + 22;
        int maxShown = Math.min(projects.size(), 5);
        for (int i = 0; i < maxShown; i++) {
            SyncPlayerBuildsS2C.ProjectSnapshot p = projects.get(i);
            boolean isSelected = p.id().equals(selected);
            int rowBg = isSelected ? 0xFF335588 : 0xFF222222;
            g.fill(PADDING + 4, lineY, width - PADDING - 4, lineY + BUTTON_HEIGHT, rowBg);

            String prefix = isSelected ? "§b▶ " : "§7  ";
            // Progress counts placed blocks against placed plus remaining, so 12 placed and 30
            // remaining reads (12/42).
            int total = p.remaining().size() + p.placed().size();
            String progress = " §7(" + p.placed().size() + "/" + total + ")";
            String visibility = p.previewVisible() ? "§a👁" : "§8👁";
            // handleActiveProjectsClick() rebuilds this exact string to locate the eye and [X], so
            // any change to its pieces must be mirrored there.
            String label = prefix + getBlueprintDisplay(p.blueprintId()) + progress + " " + visibility + " §c[X]";
            g.drawString(this.font, label, PADDING + 10, lineY + 6, 0xFFFFFF);
            lineY += BUTTON_HEIGHT + 2;
        }
    }

    private String getBlueprintDisplay(String id) {
        BlueprintRegistry.BlueprintDefinition def = BlueprintRegistry.get(id);
        // Falls back to the raw id when the registry has no definition for it.
        return def != null ? def.displayName() : id;
    }

    // === Mausbehandlung ===

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double xOffset, double yOffset) {
        if (mode == Mode.PREFAB) {
            int maxScroll = Math.max(0, currentStructures.size() - MAX_VISIBLE);
            // Wheel up (positive yOffset) moves toward the top, and the offset is clamped to
            // 0..size - MAX_VISIBLE, so 11 structures allow offsets 0 to 3 and shorter lists never
            // scroll.
            scrollOffset = yOffset > 0 ? Math.max(0, scrollOffset - 1) : Math.min(maxScroll, scrollOffset + 1);
        } else {
            int maxScroll = Math.max(0, BlueprintRegistry.hammerBlueprints().size() - MAX_VISIBLE);
            blueprintScrollOffset = yOffset > 0 ? Math.max(0, blueprintScrollOffset - 1) : Math.min(maxScroll, blueprintScrollOffset + 1);
        }
        // The scroll is always reported as handled, in either tab.
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is handled; any other button returns unhandled.
        if (button != 0) return false;
        int x = PADDING;
        // Starts at the tab row, 30 pixels down, matching render().
        int y = PADDING + 20;

        // Tab-Buttons
        if (mouseY >= y && mouseY < y + BUTTON_HEIGHT) {
            if (mouseX >= x && mouseX < x + BUTTON_WIDTH) {
                mode = Mode.PREFAB;
                return true;
            }
            if (mouseX >= x + BUTTON_WIDTH + PADDING && mouseX < x + BUTTON_WIDTH * 2 + PADDING) {
                mode = Mode.BLUEPRINT;
                return true;
            }
        }

        // Aktive Bauvorhaben Klicks (immer prüfen)
        if (handleActiveProjectsClick(mouseX, mouseY)) return true;

        // Reached only after the project panel check, so a click on a panel row never triggers a
        // list row drawn beneath it.
        if (mode == Mode.PREFAB) {
            return handlePrefabClick(mouseX, mouseY, x, y);
        } else {
            return handleBlueprintClick(mouseX, mouseY, x);
        }
    }

    private boolean handlePrefabClick(double mouseX, double mouseY, int x, int y) {
        // Advances y through the offsets render() uses: vox button at 60, categories at 90,
        // structures at 90 + 75 = 165.
        y += 30;
        if (mouseX >= x && mouseX < x + 200 && mouseY >= y && mouseY < y + BUTTON_HEIGHT) {
            if (this.minecraft != null)
                this.minecraft.setScreen(new VoxelBuildModeScreen());
            return true;
        }
        y += 30;

        List<ArchitectureToolConfig.StructureCategory> cats = ArchitectureToolConfig.getAllCategories();
        for (int i = 0; i < cats.size(); i++) {
            int btnX = x + (i % 3) * (BUTTON_WIDTH + PADDING);
            int btnY = y + (i / 3) * (BUTTON_HEIGHT + 10);
            if (mouseX >= btnX && mouseX < btnX + BUTTON_WIDTH && mouseY >= btnY && mouseY < btnY + BUTTON_HEIGHT) {
                selectedCategory = cats.get(i);
                updateStructureList();
                return true;
            }
        }
        y += 75;

        int w = BUTTON_WIDTH * 2;
        // Uses the same visible range as renderStructureList(), so a row index maps back to the
        // structure drawn there.
        for (int i = scrollOffset; i < Math.min(scrollOffset + MAX_VISIBLE, currentStructures.size()); i++) {
            int btnY = y + (i - scrollOffset) * (BUTTON_HEIGHT + 10);
            if (mouseX >= x && mouseX < x + w && mouseY >= btnY && mouseY < btnY + BUTTON_HEIGHT) {
                selectStructure(currentStructures.get(i));
                return true;
            }
        }
        return false;
    }

    private boolean handleBlueprintClick(double mouseX, double mouseY, int x) {
        int w = BUTTON_WIDTH * 2;
        List<BlueprintRegistry.BlueprintDefinition> blueprints = BlueprintRegistry.hammerBlueprints();
        int endIdx = Math.min(blueprintScrollOffset + MAX_VISIBLE, blueprints.size());
        for (int i = blueprintScrollOffset; i < endIdx; i++) {
            // Rows are measured from the top stored by the last render of the blueprint tab.
            int btnY = blueprintListStartY + (i - blueprintScrollOffset) * (BUTTON_HEIGHT + 10);
            if (mouseX >= x && mouseX < x + w && mouseY >= btnY && mouseY < btnY + BUTTON_HEIGHT) {
                activateBlueprintAtPlayer(blueprints.get(i));
                return true;
            }
        }
        return false;
    }

    private boolean handleActiveProjectsClick(double mouseX, double mouseY) {
        List<SyncPlayerBuildsS2C.ProjectSnapshot> projects = PlayerBuildPreviewRenderer.getProjects();
        if (projects.isEmpty()) return false;

        int maxShown = Math.min(projects.size(), 5);
        for (int i = 0; i < maxShown; i++) {
            // Rows sit 22 pixels apart, the row height plus a 2-pixel gap, as in
            // renderActiveProjects().
            int rowY = activeProjectsStartY + i * (BUTTON_HEIGHT + 2);
            if (mouseY < rowY || mouseY >= rowY + BUTTON_HEIGHT) continue;

            SyncPlayerBuildsS2C.ProjectSnapshot p = projects.get(i);
            // Marker positions follow the label text exactly as renderActiveProjects() draws it.
            String prefix = p.id().equals(PlayerBuildPreviewRenderer.getSelectedProjectId()) ? "§b▶ " : "§7  ";
            int total = p.remaining().size() + p.placed().size();
            String progress = " §7(" + p.placed().size() + "/" + total + ")";
            String visibility = p.previewVisible() ? "§a👁" : "§8👁";
            // The eye starts after the text up to and including the space before it, measured from
            // the label's left edge at PADDING + 10; [X] starts one space after the eye and ends
            // where " §c[X]" ends.
            int eyeX = PADDING + 10 + this.font.width(prefix + getBlueprintDisplay(p.blueprintId()) + progress + " ");
            int eyeEnd = eyeX + this.font.width(visibility);
            int cancelX = eyeEnd + this.font.width(" ");
            int cancelEnd = eyeEnd + this.font.width(" §c[X]");
            // [X] Button
            if (mouseX >= cancelX && mouseX < cancelEnd) {
                // Only a request is sent; the project list shown here changes only when
                // PlayerBuildPreviewRenderer's data changes.
                PacketDistributor.sendToServer(new CancelPlayerBuildC2S(p.id()));
                return true;
            }
            // Toggle-Button: das Augen-Symbol vor [X]
            if (mouseX >= eyeX && mouseX < eyeEnd) {
                PacketDistributor.sendToServer(new TogglePlayerBuildOpacityC2S(p.id()));
                return true;
            }
            // Rest der Zeile: Ausgewaehlt setzen
            PlayerBuildPreviewRenderer.setSelectedProjectId(p.id());
            // Any other point on the row just changes the local selection and sends nothing.
            return true;
        }
        return false;
    }

    private void selectStructure(ArchitectureToolConfig.PrefabStructure structure) {
        if (this.minecraft == null) return;
        // Plates and walls go through a thickness screen with the matching kind string; every
        // other category goes straight to material selection.
        if (selectedCategory == ArchitectureToolConfig.StructureCategory.PLATES) {
            this.minecraft.setScreen(new ThicknessSelectionScreen(toolStack, structure, "plate"));
        } else if (selectedCategory == ArchitectureToolConfig.StructureCategory.WALLS) {
            this.minecraft.setScreen(new ThicknessSelectionScreen(toolStack, structure, "wall"));
        } else {
            this.minecraft.setScreen(new MaterialSelectionScreen(toolStack, structure));
        }
    }

    private void activateBlueprintAtPlayer(BlueprintRegistry.BlueprintDefinition def) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // The anchor is the block position the player currently occupies, so the build is placed
        // relative to where the player stands.
        BlockPos anchor = mc.player.blockPosition();
        PacketDistributor.sendToServer(new ActivatePlayerBuildC2S(def.id(), anchor));
        // Passing true shows the confirmation in the action bar, and the menu stays open.
        mc.player.displayClientMessage(Component.literal(
            "§a✓ " + def.displayName() + " §7als Bauvorhaben an Position " + anchor + " gespeichert"), true);
    }

    @Override
    public void onClose() {
        // Closes to no screen at all instead of returning to any earlier screen.
        if (this.minecraft != null) this.minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the menu is open.
        return false;
    }
}
