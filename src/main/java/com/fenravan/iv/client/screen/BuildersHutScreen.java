/*
 * Client-side container screen for a builder's hut block. It shows the hut's upgrade level and
 * builder count, a scrollable list of active projects with progress bars, and, for the selected
 * project, its materials and the builders that can be assigned to it. It asks the server for a
 * sync when it opens and again every SYNC_INTERVAL ticks. Buttons and clicks only send packets
 * keyed by the menu's block position. Selection and the three scroll offsets are local state
 * shared by the render, click and scroll handlers, and each handler recomputes the same row
 * geometry, so a layout change must be made in all of them.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.builder.BuilderHireWorkerC2S;
import com.fenravan.iv.net.c2s.buildershut.AssignBuilderToProjectC2S;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutRequestSyncC2S;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutUpgradeC2S;
import com.fenravan.iv.net.c2s.buildershut.CancelProjectC2S;
import com.fenravan.iv.world.inventory.BuildersHutMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class BuildersHutScreen extends AbstractContainerScreen<BuildersHutMenu> {
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_SELECTED = 0xC0303050;
    private static final int COLOR_LABEL = 0x00CCCCFF;
    private static final int COLOR_VALUE = 0x00FFFFFF;
    private static final int COLOR_SUCCESS = 0x0000FF00;
    private static final int COLOR_ERROR = 0x00FF6666;
    private static final int COLOR_GOLD = 0x00FFD700;
    private static final int COLOR_PROGRESS = 0x0000AAFF;
    private static final int COLOR_WARN = 0x00FFAA00;
    
    /**
     * Nothing in this class fills these lists; they are public and are read on every frame, click
     * and scroll, so indexes into them can go stale when they are replaced.
     */
    public List<BuilderData> builders = new ArrayList<>();
    public List<ProjectData> activeProjects = new ArrayList<>();
    
    private int projectScroll = 0;
    /**
     * -1 means no project is selected. Every use checks it against activeProjects.size(), because
     * the list can shrink between syncs.
     */
    private int selectedProjectIndex = -1;
    private int builderListScroll = 0;
    private int materialListScroll = 0;
    
    /**
     * Counts client ticks since the last sync request. At the usual 20 ticks per second, an
     * interval of 40 means one request about every two seconds.
     */
    private int syncTick = 0;
    private static final int SYNC_INTERVAL = 40;
    
    private static final int MAX_VISIBLE_PROJECTS = 3;
    /**
     * Vertical pitch of one project row. The visible box is 4 px shorter, which leaves a gap
     * between rows; the hit tests in mouseClicked use the same 44 + n * 52 offsets.
     */
    private static final int PROJECT_HEIGHT = 52;
    private static final int MAX_VISIBLE_MATERIALS = 4;
    
    public BuildersHutScreen(BuildersHutMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }
    
    @Override
    protected void init() {
        // The size must be set before super.init(), because the base class derives leftPos and
        // topPos from imageWidth and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        
        int padding = 15;
        
        // Both buttons sit 28 px above the panel's bottom edge, inside the 15 px padding.
        int buttonY = this.topPos + this.imageHeight - 28;
        
        Button hireButton = Button.builder(Component.translatable("screen.intelligentvillagers.builders_hut.hire"), 
            b -> PacketDistributor.sendToServer(new BuilderHireWorkerC2S(this.menu.getBlockPos()))
        ).bounds(this.leftPos + padding, buttonY, 90, 18).build();
        this.addRenderableWidget(hireButton);
        
        Button upgradeButton = Button.builder(Component.translatable("screen.intelligentvillagers.builders_hut.upgrade"), b -> {
            // 5 is the level cap, matching the "/5" drawn in renderLabels; at the cap a click
            // sends nothing.
            if (this.menu.getUpgradeLevel() < 5) {
                PacketDistributor.sendToServer(new BuildersHutUpgradeC2S(this.menu.getBlockPos()));
            }
        }).bounds(this.leftPos + padding + 95, buttonY, 70, 18).build();
        this.addRenderableWidget(upgradeButton);
        
        // Requests the first sync at once, so the lists do not stay empty until the first interval
        // has passed.
        PacketDistributor.sendToServer(new BuildersHutRequestSyncC2S(this.menu.getBlockPos()));
    }
    
    @Override
    public void containerTick() {
        super.containerTick();
        this.syncTick++;
        // The counter resets to 0, so requests repeat every SYNC_INTERVAL ticks for as long as the
        // screen is open.
        if (syncTick >= SYNC_INTERVAL) {
            syncTick = 0;
            PacketDistributor.sendToServer(new BuildersHutRequestSyncC2S(this.menu.getBlockPos()));
        }
    }
    
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Draws a separate panel for the player inventory 185 px to the left of the main panel.
        // Unlike renderLabels, this method works in absolute screen coordinates.
        int invBgX = this.leftPos - 185;
        int invBgY = this.topPos + 84; 
        g.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 82, COLOR_BG);
        g.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 80, 0xC0303030);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.player_inventory").getString(), invBgX, invBgY - 15, COLOR_LABEL, false);
        
        int padding = 15;
        
        g.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, COLOR_BG);
        g.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF444444);
        
        // Gold-tinted title strip across the top 28 px of the panel, behind the title text.
        g.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + 28, 0x44FFD700);
        
        g.fill(this.leftPos + padding, this.topPos + 30, this.leftPos + this.imageWidth - padding, this.topPos + this.imageHeight - padding, COLOR_PANEL);
    }
    
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        String titleText = Component.translatable("screen.intelligentvillagers.builders_hut.title").getString();
        // renderLabels draws relative to leftPos/topPos, so the title is centred within the panel
        // width rather than the screen.
        int cx = (this.imageWidth - this.font.width(titleText)) / 2;
        g.drawString(this.font, titleText, cx, 10, COLOR_GOLD, false);
        
        int level = this.menu.getUpgradeLevel();
        // The capacity comes from the upgrade level through getBuilderCapacity, e.g. "Builders:
        // 3/6" at level 3.
        int capacity = getBuilderCapacity();
        int padding = 15;
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.level").getString() + ": " + level + "/5", padding, 32, COLOR_LABEL, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.builders").getString() + ": " + this.builders.size() + "/" + capacity, padding + 100, 32, COLOR_VALUE, false);
        
        // The mouse position is shifted into panel-relative coordinates so that hover tests match
        // the relative drawing positions.
        renderProjectList(g, mouseX - this.leftPos, mouseY - this.topPos);
        if (selectedProjectIndex >= 0 && selectedProjectIndex < activeProjects.size()) {
            renderProjectDetails(g, mouseX - this.leftPos, mouseY - this.topPos);
        }
    }
    
    private void renderProjectList(GuiGraphics g, int mouseX, int mouseY) {
        int padding = 15;
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.active_projects").getString(), padding, 46, COLOR_GOLD, false);
        
        if (activeProjects.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.no_active_projects").getString(), 12, 46, 0x888888, false);
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.use_builder_design").getString(), 12, 58, 0x666666, false);
            return;
        }
        
        // Clamps the scroll offset every frame so a shrunken list still shows a full page. With 5
        // projects the offset stays in 0..2; with 3 or fewer, the upper bound goes negative and
        // Math.max pins the offset to 0.
        projectScroll = Math.max(0, Math.min(projectScroll, activeProjects.size() - MAX_VISIBLE_PROJECTS));
        int startIdx = projectScroll;
        int endIdx = Math.min(startIdx + MAX_VISIBLE_PROJECTS, activeProjects.size());
        
        for (int i = startIdx; i < endIdx; i++) {
            ProjectData project = activeProjects.get(i);
            int yOffset = 44 + ((i - startIdx) * PROJECT_HEIGHT);
            boolean isSelected = (i == selectedProjectIndex);
            
            // The hover box matches the filled row box (x 8..200, row height minus 4), so
            // highlighting agrees with what mouseClicked selects.
            boolean isHovered = mouseX >= 8 && mouseX <= 200 && mouseY >= yOffset && mouseY < yOffset + PROJECT_HEIGHT - 4;
            int bgColor = isSelected ? COLOR_SELECTED : (isHovered ? 0x40FFFFFF : 0x20FFFFFF);
            
            g.fill(8, yOffset, 200, yOffset + PROJECT_HEIGHT - 4, bgColor);
            
            // Any status string other than the three listed falls back to the label colour.
            int statusColor = switch(project.status) {
                case "IN_PROGRESS" -> COLOR_PROGRESS;
                case "COMPLETED" -> COLOR_SUCCESS;
                case "PAUSED" -> COLOR_WARN;
                default -> COLOR_LABEL;
            };
            
            g.drawString(this.font, project.blueprintName, 12, yOffset + 2, statusColor, false);
            g.drawString(this.font, "@ " + project.location, 12, yOffset + 12, 0x888888, false);
            
            int barX = 12;
            int barY = yOffset + 24;
            int barWidth = 130;
            int barHeight = 6;
            
            g.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);
            // Progress is a 0..1 fraction scaled to the 130 px bar, e.g. 0.5 gives 65 px. The fill
            // turns green only at 1.0 or above.
            int progressWidth = (int)(barWidth * project.progress);
            int progressColor = project.progress >= 1.0f ? 0xFF00FF00 : 0xFF00AAFF;
            g.fill(barX, barY, barX + progressWidth, barY + barHeight, progressColor);
            
            g.drawString(this.font, project.progressPercent + "%", barX + barWidth + 4, barY - 1, COLOR_VALUE, false);
            
            g.drawString(this.font, project.assignedBuilders + " " + Component.translatable("screen.intelligentvillagers.builders_hut.builders_count").getString(), 12, yOffset + 34, 0xAAAAAA, false);
            g.drawString(this.font, project.completedBlocks + "/" + project.totalBlocks, 100, yOffset + 34, 0x888888, false);
            
            // The cancel box is drawn only for the hovered or selected row, but mouseClicked tests
            // its area on every visible row.
            if (isHovered || isSelected) {
                int cancelX = 170;
                int cancelY = yOffset + 2;
                g.fill(cancelX, cancelY, cancelX + 26, cancelY + 14, 0xFFAA3333);
                g.drawString(this.font, "X", cancelX + 10, cancelY + 3, COLOR_VALUE, false);
            }
        }
        
        if (activeProjects.size() > MAX_VISIBLE_PROJECTS) {
            // The translated text is used as a format string with three integers: first shown,
            // last shown and total, e.g. 2, 4, 5.
            g.drawString(this.font, String.format(Component.translatable("screen.intelligentvillagers.builders_hut.scroll_info").getString(), startIdx + 1, endIdx, activeProjects.size()), 8, 200, 0x888888, false);
        }
    }
    
    private void renderProjectDetails(GuiGraphics g, int mouseX, int mouseY) {
        ProjectData project = activeProjects.get(selectedProjectIndex);
        
        // The detail panel fills the right half of the panel. For an imageWidth of 400, it starts
        // at x 210 and is 175 px wide, ending at 385, which is the 15 px right padding.
        int detailX = this.imageWidth / 2 + 10;
        int detailY = 46;
        int detailW = this.imageWidth / 2 - 15 - 10;
        
        g.fill(detailX, detailY, detailX + detailW, this.imageHeight - 30, 0x40000000);
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.project_details").getString(), detailX + 4, detailY + 2, COLOR_GOLD, false);
        g.drawString(this.font, project.blueprintName, detailX + 4, detailY + 14, COLOR_VALUE, false);
        
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.materials_needed").getString(), detailX + 4, detailY + 30, COLOR_LABEL, false);
        
        // An empty material map is shown as still being calculated, not as needing nothing.
        if (project.materials.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.calculating").getString(), detailX + 8, detailY + 42, 0x888888, false);
        } else {
            // The order follows the HashMap's iteration order, not any sort, and
            // materialListScroll indexes into this copy.
            List<Map.Entry<String, Integer>> materialList = new ArrayList<>(project.materials.entrySet());
            int matStartIdx = materialListScroll;
            int matEndIdx = Math.min(matStartIdx + MAX_VISIBLE_MATERIALS, materialList.size());
            
            int matY = detailY + 42;
            for (int i = matStartIdx; i < matEndIdx; i++) {
                Map.Entry<String, Integer> entry = materialList.get(i);
                String name = entry.getKey();
                // Drops a namespace prefix, e.g. "minecraft:oak_planks" becomes "oak_planks".
                if (name.contains(":")) name = name.substring(name.indexOf(":") + 1);
                // Names longer than 15 characters keep 14 characters plus "..", e.g.
                // "polished_blackstone_bricks" becomes "polished_black..".
                if (name.length() > 15) name = name.substring(0, 14) + "..";
                g.drawString(this.font, "- " + name + " x" + entry.getValue(), detailX + 8, matY, 0xCCCCCC, false);
                matY += 10;
            }
            
            if (materialList.size() > MAX_VISIBLE_MATERIALS) {
                g.drawString(this.font, "[" + (matStartIdx + 1) + "-" + matEndIdx + "/" + materialList.size() + "]", detailX + 8, matY, 0x888888, false);
            }
        }
        
        int builderY = detailY + 90;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.assign_builders").getString(), detailX + 4, builderY, COLOR_LABEL, false);
        builderY += 12;
        
        if (this.builders.isEmpty()) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.builders_hut.no_builders").getString(), detailX + 8, builderY, 0x888888, false);
        } else {
            int maxBuilders = 4;
            int startB = builderListScroll;
            int endB = Math.min(startB + maxBuilders, this.builders.size());
            
            for (int i = startB; i < endB; i++) {
                BuilderData builder = this.builders.get(i);
                // The assigned state comes only from the project's assignedBuilderIds as last
                // synced, matched against the builder's uuid string.
                boolean assigned = project.assignedBuilderIds.contains(builder.uuid);
                
                int btnX = detailX + 4;
                int btnY = builderY + ((i - startB) * 16);
                int btnW = detailW - 8;
                int btnH = 14;
                
                boolean hovered = mouseX >= btnX && mouseX <= btnX + btnW && mouseY >= btnY && mouseY <= btnY + btnH;
                int btnColor = assigned ? 0xFF00AA00 : (hovered ? 0xFF555555 : 0xFF333333);
                
                g.fill(btnX, btnY, btnX + btnW, btnY + btnH, btnColor);
                String icon = assigned ? "[x] " : "[ ] ";
                // Builder names longer than 12 characters keep 11 characters plus "..".
                String displayName = builder.name.length() > 12 ? builder.name.substring(0, 11) + ".." : builder.name;
                g.drawString(this.font, icon + displayName, btnX + 4, btnY + 3, COLOR_VALUE, false);
            }
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here; any other button goes straight to the base class.
        if (button != 0) return super.mouseClicked(mouseX, mouseY, button);
        
        int x = (int)(mouseX - this.leftPos);
        int y = (int)(mouseY - this.topPos);
        
        // The first loop uses projectScroll as last clamped by renderProjectList, so its rows
        // match what was last drawn.
        int startIdx = projectScroll;
        int endIdx = Math.min(startIdx + MAX_VISIBLE_PROJECTS, activeProjects.size());
        
        for (int i = startIdx; i < endIdx; i++) {
            int yOffset = 44 + ((i - startIdx) * PROJECT_HEIGHT);
            
            // Cancel button in the top-right corner of the project row
            if (x >= 170 && x <= 196 && y >= yOffset + 2 && y <= yOffset + 16) {
                ProjectData project = activeProjects.get(i);
                PacketDistributor.sendToServer(new CancelProjectC2S(this.menu.getBlockPos(), project.projectId));
                
                // Only the selection is cleared here; the project stays in activeProjects until
                // the lists are replaced.
                if (selectedProjectIndex == i) selectedProjectIndex = -1;
                return true;
            }
            
            if (x >= 8 && x <= 200 && y >= yOffset && y < yOffset + PROJECT_HEIGHT - 4) {
                selectedProjectIndex = i;
                // Both sub-list offsets are reset on a new selection, so a long list from the
                // previous project cannot leave the new one scrolled past its end.
                builderListScroll = 0;
                materialListScroll = 0;
                return true;
            }
        }
        
        if (selectedProjectIndex >= 0 && selectedProjectIndex < activeProjects.size()) {
            ProjectData project = activeProjects.get(selectedProjectIndex);
            
            int detailX = this.imageWidth / 2 + 10;
            // 148 is the detail panel's top (46) plus 90 plus the 12 px header gap, matching where
            // renderProjectDetails draws the first builder row.
            int builderY = 148;
            
            int maxBuilders = 4;
            int startB = builderListScroll;
            int endB = Math.min(startB + maxBuilders, this.builders.size());
            
            for (int i = startB; i < endB; i++) {
                int btnX = detailX + 4;
                int btnY = builderY + ((i - startB) * 16);
                // This is the same width as detailW - 8 in renderProjectDetails.
                int btnW = this.imageWidth / 2 - 15 - 10 - 8;
                int btnH = 14;
                
                if (x >= btnX && x <= btnX + btnW && y >= btnY && y <= btnY + btnH) {
                    BuilderData builder = this.builders.get(i);
                    // The same packet is sent whether or not the builder is already shown as
                    // assigned; the result appears only after a later sync.
                    PacketDistributor.sendToServer(new AssignBuilderToProjectC2S(this.menu.getBlockPos(), project.projectId, builder.uuid));
                    return true;
                }
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int x = (int)(mouseX - this.leftPos);
        int y = (int)(mouseY - this.topPos);
        
        // Scrolling left of x 210 moves the project list. Scrolling right of it moves one of the
        // detail sub-lists, but only while a valid project is selected.
        if (x < 210) {
            if (activeProjects.size() > MAX_VISIBLE_PROJECTS) {
                // Scrolling up (positive scrollY) moves towards the start, clamped to 0..size-3;
                // e.g. an offset of 2 with scrollY 1 becomes 1.
                projectScroll = Math.max(0, Math.min(activeProjects.size() - MAX_VISIBLE_PROJECTS, projectScroll - (int)scrollY));
                return true;
            }
        } else if (selectedProjectIndex >= 0 && selectedProjectIndex < activeProjects.size()) {
            int detailY = 32;
            int materialAreaEnd = detailY + 90;
            int builderAreaStart = materialAreaEnd;
            
            // With detailY 32, the material zone covers y 62 to 121 and the builder zone starts at
            // y 122.
            if (y >= detailY + 30 && y < materialAreaEnd) {
                ProjectData project = activeProjects.get(selectedProjectIndex);
                if (project.materials.size() > MAX_VISIBLE_MATERIALS) {
                    materialListScroll = Math.max(0, Math.min(project.materials.size() - MAX_VISIBLE_MATERIALS, materialListScroll - (int)scrollY));
                    return true;
                }
            } else if (y >= builderAreaStart && builders.size() > 4) {
                // Builders scroll only when there are more than the 4 visible rows; e.g. 6
                // builders allow offsets 0..2.
                builderListScroll = Math.max(0, Math.min(builders.size() - 4, builderListScroll - (int)scrollY));
                return true;
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    /**
     * Two builders per level: level 1 gives 2, level 3 gives 6 and level 5 gives 10. Level 0 would
     * give 0.
     */
    public int getBuilderCapacity() {
        int level = this.menu.getUpgradeLevel();
        return 2 + (level - 1) * 2; 
    }
    
    public BlockPos getMenuPos() {
        return this.menu.getBlockPos();
    }
    
    public static class BuilderData {
        public String name, uuid, taskName;
        public float progress;
        
        public BuilderData(String name, String uuid, String taskName, float progress) {
            this.name = name;
            this.uuid = uuid;
            this.taskName = taskName;
            this.progress = progress;
        }
    }
    
    /**
     * Snapshot of one project as displayed. The materials and assignedBuilderIds collections start
     * empty and are filled after construction.
     */
    public static class ProjectData {
        public String projectId, blueprintName, location, status;
        public float progress;
        public int progressPercent, completedBlocks, totalBlocks, assignedBuilders;
        public List<String> assignedBuilderIds = new ArrayList<>();
        public Map<String, Integer> materials = new HashMap<>();
        
        public ProjectData(String projectId, String blueprintName, String location, String status, float progress, int completedBlocks, int totalBlocks, int assignedBuilders) {
            this.projectId = projectId;
            this.blueprintName = blueprintName;
            this.location = location;
            this.status = status;
            this.progress = progress;
            // The percentage is truncated, not rounded, e.g. 0.456 gives 45, and it is computed
            // once from the constructor's progress.
            this.progressPercent = (int)(progress * 100);
            this.completedBlocks = completedBlocks;
            this.totalBlocks = totalBlocks;
            this.assignedBuilders = assignedBuilders;
        }
    }
}
