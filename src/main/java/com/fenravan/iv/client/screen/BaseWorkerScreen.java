package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Abstract base class for all worker screens.
 * 
 * Provides a consistent layout with:
 * - Background for player inventory
 * - Area for worker equipment
 * - Area for worker entity inventory
 * - Central panel for entity-specific UI
 * 
 * Subclasses implement entity-specific UI rendering.
 * 
 * Container Layout (520x200):
 * - Player inventory at (8, 82)
 * - Entity UI panel at (178, 8), 162x158
 * - Worker equipment at (348, 18)
 * - Worker inventory at (348, 128)
 */
public abstract class BaseWorkerScreen<M extends AbstractContainerMenu>
    extends BaseMachineScreen<M> {
    
    // ==================== Layout Constants ====================
    
    // Container dimensions (large for full inventory display)
    protected static final int SCREEN_WIDTH = 520;
    /**
     * Vertical extent of the container; the parent screen centers the window using this height.
     */
    protected static final int SCREEN_HEIGHT = 200;
    
    // LEFT: Player Inventory
    protected static final int INVENTORY_X = 8;
    protected static final int INVENTORY_Y = 82;
    /**
     * The 162 px inventory width equals UI_WIDTH and EQUIPMENT_WIDTH, so all three columns line up
     * at the same width.
     */
    protected static final int INVENTORY_WIDTH = 9 * 18;   // 162 px (9 columns)
    
    // CENTER: Entity-specific UI panel
    protected static final int UI_X = 178;
    protected static final int UI_Y = 8;
    protected static final int UI_WIDTH = 162;
    /**
     * The panel spans from y 8 to y 166, which stays inside the 200 px container.
     */
    protected static final int UI_HEIGHT = 158;
    
    // RIGHT TOP: Worker equipment slots
    protected static final int EQUIPMENT_X = 348;
    protected static final int EQUIPMENT_Y = 18;
    protected static final int EQUIPMENT_WIDTH = 162;
    
    // RIGHT BOTTOM: Worker entity inventory
    protected static final int ENTITY_INV_X = 348;
    protected static final int ENTITY_INV_Y = 128;
    
    // Colors (modern dark theme)
    protected static final int COLOR_MAIN_BG = 0xC0101010;      // Semi-transparent dark
    protected static final int COLOR_UI_BG = 0xC0202020;        // UI panel background
    protected static final int COLOR_TITLE = 0xFFD700;          // Gold
    protected static final int COLOR_LABEL = 0xCCCCFF;          // Light blue
    protected static final int COLOR_TEXT = 0xFFFFFF;           // White
    protected static final int COLOR_SLOT = 0xFF8B8B8B;         // Gray
    protected static final int COLOR_ERROR = 0xFF0000;          // Red
    protected static final int COLOR_SUCCESS = 0x00FF00;        // Green
    
    /**
     * Overrides the parent's image size, so leftPos and topPos are computed for 520x200 by the
     * time renderBg runs.
     */
    protected BaseWorkerScreen(M menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.imageWidth = SCREEN_WIDTH;
        this.imageHeight = SCREEN_HEIGHT;
        
        // Position inventory label appropriately
        this.inventoryLabelY = 72;
        // Label offsets are relative to topPos; 72 puts the inventory label ten pixels above the
        // player slots at y 82.
        this.titleLabelY = 6;
    }
    
    // ==================== Rendering ====================
    
    @Override
    protected final void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // Main background
        g.fill(leftPos, topPos, 
               leftPos + imageWidth, topPos + imageHeight, 
               COLOR_MAIN_BG);
        
        // LEFT: Player inventory background
        renderPlayerInventory(g, leftPos + INVENTORY_X, topPos + INVENTORY_Y);
        
        // CENTER: Entity UI Panel background
        int uiX = leftPos + UI_X;
        int uiY = topPos + UI_Y;
        // The panel is filled before the title and the subclass UI are drawn, so it sits behind
        // them.
        g.fill(uiX, uiY, uiX + UI_WIDTH, uiY + UI_HEIGHT, COLOR_UI_BG);
        
        // Title
        String title = getEntityTitle();
        // Centers the title in the panel, e.g. a 62 px title gives uiX + (162 - 62) / 2 = uiX +
        // 50. A title wider than 162 px gives a negative offset and spills past the left edge.
        int titleW = uiX + (UI_WIDTH - font.width(title)) / 2;
        g.drawString(font, title, titleW, uiY + 4, COLOR_TITLE, false);
        
        // RIGHT TOP: Worker equipment slots
        renderEquipmentSlots(g, leftPos + EQUIPMENT_X, topPos + EQUIPMENT_Y);
        
        // RIGHT BOTTOM: Worker entity inventory
        renderEntityInventory(g, leftPos + ENTITY_INV_X, topPos + ENTITY_INV_Y);
        
        // Let subclass render entity-specific UI in center
        renderWorkerUI(g, uiX, uiY);
    }
    
    /**
     * Get the title for this worker entity.
     * Shown at the top of the UI panel.
     */
    protected abstract String getEntityTitle();
    
    /**
     * Get the entity ID of the worker. Override in subclass to enable needs bar display.
     * @return entity ID or -1 if not available
     */
    protected int getEntityId() {
        // Returning -1 leaves getWorkerEntity null, so the needs and health helpers draw nothing
        // until a subclass overrides this.
        return -1;
    }
    
    /**
     * Get the worker entity. Returns null if not available.
     * @return BaseWorkerEntity or null
     */
    protected BaseWorkerEntity getWorkerEntity() {
        int entityId = getEntityId();
        // Any negative id counts as no worker, not only -1.
        if (entityId < 0) return null;
        
        Minecraft mc = Minecraft.getInstance();
        // The client level can be null while no world is loaded; checking it avoids a null
        // dereference.
        if (mc.level == null) return null;
        
        Entity entity = mc.level.getEntity(entityId);
        // The entity is looked up by id on every call. An unloaded entity, or one of another type,
        // gives null.
        if (entity instanceof BaseWorkerEntity worker) {
            return worker;
        }
        return null;
    }
    
    /**
     * Render the citizen's needs as progress bars.
     * Should be called by subclasses that want to display needs in their UI panel.
     * 
     * @param g GuiGraphics context
     * @param x X position within UI panel
     * @param y Y position within UI panel
     */
    protected void renderNeedsBars(GuiGraphics g, int x, int y) {
        BaseWorkerEntity worker = getWorkerEntity();
        // Draws nothing, and takes up no space, when no worker is resolved.
        if (worker == null) return;
        
        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs == null) return;
        
        int barWidth = 80;
        int barHeight = 8;
        // Rows are 12 px apart, so the three bars use 32 px: 8 px bar plus 2 x 12 offset.
        int spacing = 12;
        
        // Hunger bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.hunger"), x, y + 1, 0xCCCCFF, false);
        // Bars start 50 px right of the label; labels wider than that overlap the bar.
        drawNeedBar(g, x + 50, y, barWidth, barHeight, needs.getHunger(), 0xFFCC6600);
        
        // Thirst bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.thirst"), x, y + spacing + 1, 0xCCCCFF, false);
        drawNeedBar(g, x + 50, y + spacing, barWidth, barHeight, needs.getThirst(), 0xFF3399FF);
        
        // Hygiene bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.hygiene"), x, y + spacing * 2 + 1, 0xCCCCFF, false);
        // Hygiene comes from a percentage getter, unlike hunger and thirst; all three are treated
        // as 0-100 by drawNeedBar.
        drawNeedBar(g, x + 50, y + spacing * 2, barWidth, barHeight, needs.getHygienePercentage(), 0xFF66CC66);
    }
    
    /**
     * Draw a single need bar with filled/empty sections and labels.
     * 
     * @param g GuiGraphics
     * @param x Start X
     * @param y Start Y
     * @param width Total bar width
     * @param height Bar height
     * @param value Percentage (0-100)
     * @param color Bar fill color (ARGB)
     */
    protected void drawNeedBar(GuiGraphics g, int x, int y, int width, int height, float value, int color) {
        // Background (dark gray)
        g.fill(x, y, x + width, y + height, 0xFF333333);
        
        // Filled part (percentage)
        int filledWidth = (int) ((value / 100.0f) * width);
        // Values at or below 0 give a width of 0 or less and skip the fill. Values above 100 are
        // not clamped, so the fill can run past the bar.
        if (filledWidth > 0) {
            // Red if low, yellow if medium, normal color if high
            int displayColor = color;
            // These thresholds replace the caller's color, e.g. 45 shows yellow and 75 shows the
            // given color.
            if (value < 30) displayColor = 0xFFAA0000;
            else if (value < 60) displayColor = 0xFFAAAA00;
            g.fill(x, y, x + filledWidth, y + height, displayColor);
        }
        
        // Border
        g.fill(x, y, x + width, y + 1, 0xFF555555);           // Top
        // The darker bottom and right edges against the lighter top and left give a sunken look.
        g.fill(x, y + height - 1, x + width, y + height, 0xFF222222);  // Bottom
        g.fill(x, y, x + 1, y + height, 0xFF555555);          // Left
        g.fill(x + width - 1, y, x + width, y + height, 0xFF222222);   // Right
        
        // Percentage text
        String valueText = String.format("%.0f%%", value);
        // The value is rounded to no decimals, e.g. 66.6 shows as "67%".
        g.drawString(font, valueText, x + width + 4, y, 0xFFFFFF, false);
    }
    
    /**
     * Render the citizen's health status (disease info if sick).
     * Should be called by subclasses that want to display health status.
     * 
     * @param g GuiGraphics context
     * @param x X position within UI panel
     * @param y Y position within UI panel
     * @return The height used by the rendered content (for stacking content below)
     */
    protected int renderHealthStatus(GuiGraphics g, int x, int y) {
        BaseWorkerEntity worker = getWorkerEntity();
        // Returns 0 height so stacked content below is not shifted.
        if (worker == null) return 0;
        
        int yOffset = 0;
        
        if (worker.isSick()) {
            // Warning label
            g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.health_warning"), x, y + yOffset, 0xFFFF6666, false);
            // Each branch adds its own row heights; the caller relies on the returned total for
            // placing what comes next.
            yOffset += 12;
            
            // List each active disease
            List<DiseaseInstance> diseases = worker.getDiseases();
            for (DiseaseInstance diseaseInstance : diseases) {
                Disease disease = diseaseInstance.getDisease();
                Disease.Severity severity = disease.getSeverity();
                
                // Choose color based on severity
                int severityColor = switch (severity) {
                    // The switch has no default, so adding a Severity constant will not compile
                    // until it gets a color here and in the compact view.
                    case MILD -> 0xFF00FF00;        // Green
                    case MODERATE -> 0xFFFFFF00;    // Yellow
                    case SEVERE -> 0xFFFF8800;      // Orange
                    case FATAL -> 0xFFFF0000;       // Red
                };
                
                // Disease name with severity indicator
                String diseaseName = disease.getGermanName();
                String severityName = severity.getGermanName();
                
                // Bulleted disease name in severity color
                g.drawString(font, "\u2022 " + diseaseName, x + 4, y + yOffset, severityColor, false);
                // Each disease takes 18 px: a 10 px name row plus 8 px for the progress bar row.
                yOffset += 10;
                
                // Mini progress bar for disease progress
                int progress = diseaseInstance.getProgressPercent();
                int barWidth = 60;
                int barHeight = 4;
                g.fill(x + 4, y + yOffset, x + 4 + barWidth, y + yOffset + barHeight, 0xFF333333);  // Background
                // Progress is not clamped; over 100 the bar runs past its 60 px background.
                int progressWidth = (int) ((progress / 100.0f) * barWidth);
                g.fill(x + 4, y + yOffset, x + 4 + progressWidth, y + yOffset + barHeight, severityColor);
                
                // Severity label
                g.drawString(font, "(" + severityName + ")", x + 4 + barWidth + 4, y + yOffset - 2, 0xFFAAAAAA, false);
                yOffset += 8;
            }
            
            // If lying sick, show special indicator
            if (worker.isLyingSick()) {
                g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.collapsed"), x, y + yOffset, 0xFFFF0000, false);
                yOffset += 12;
            }
        } else {
            // Healthy status
            g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.healthy"), x, y + yOffset, 0xFF00FF00, false);
            yOffset += 12;
        }
        
        return yOffset;
    }
    
    /**
     * Render a compact health indicator (label + short text).
     * For use in limited space.
     * 
     * @param g GuiGraphics context
     * @param x X position
     * @param y Y position
     */
    protected void renderHealthStatusCompact(GuiGraphics g, int x, int y) {
        BaseWorkerEntity worker = getWorkerEntity();
        if (worker == null) return;
        
        if (worker.isSick()) {
            // Find the most severe disease to show
            List<DiseaseInstance> diseases = worker.getDiseases();
            if (!diseases.isEmpty()) {
                // Starts from the first entry, so on equal severity the earliest disease wins;
                // strict > keeps it.
                DiseaseInstance worstDisease = diseases.get(0);
                for (DiseaseInstance d : diseases) {
                    // Relies on Severity declaration order running from mildest to most severe.
                    if (d.getDisease().getSeverity().ordinal() > worstDisease.getDisease().getSeverity().ordinal()) {
                        worstDisease = d;
                    }
                }
                
                Disease disease = worstDisease.getDisease();
                Disease.Severity severity = disease.getSeverity();
                
                // Color based on severity
                int severityColor = switch (severity) {
                    case MILD -> 0xFF88FF88;        // Soft green
                    case MODERATE -> 0xFFFFFF00;    // Yellow
                    case SEVERE -> 0xFFFF8800;      // Orange
                    case FATAL -> 0xFFFF0000;       // Red
                };
                
                g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.health"), x, y, 0xCCCCFF, false);
                // The section-sign color code sets the text red, which overrides the severityColor
                // passed to drawString.
                String diseaseInfo = "§c" + disease.getGermanName();
                if (worker.isLyingSick()) {
                    diseaseInfo += " §4⬇";
                }
                g.drawString(font, diseaseInfo, x + 50, y, severityColor, false);
            }
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.health"), x, y, 0xCCCCFF, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.base_worker.health_ok"), x + 50, y, 0xFF00FF00, false);
        }
    }
    
    /**
     * Subclasses render entity-specific UI here.
     * Call renderNeedsBars(g, x, y) to display the citizen's needs.
     * Call renderHealthStatus(g, x, y) to display disease information.
     * @param g GraphicsContext
     * @param uiX Left X of UI panel
     * @param uiY Top Y of UI panel
     */
    protected abstract void renderWorkerUI(GuiGraphics g, int uiX, int uiY);
    
    // ==================== UI Helper Methods ====================
    
    /**
     * Draw a colored button with border.
     */
    @Override
    protected void drawColorBtn(GuiGraphics g, int x, int y, int w, int h, String text, int bgColor) {
        // Background
        g.fill(x, y, x + w, y + h, bgColor);
        
        // Light border on top/left, dark on bottom/right
        g.fill(x, y, x + w, y + 1, 0xFFFFFFFF);
        g.fill(x, y + h - 1, x + w, y + h, 0xFF000000);
        g.fill(x, y, x + 1, y + h, 0xFFFFFFFF);
        g.fill(x + w - 1, y, x + w, y + h, 0xFF000000);
        
        // Text
        int textW = font.width(text);
        int textX = x + (w - textW) / 2;
        // Assumes 8 px text height for vertical centering.
        int textY = y + (h - 8) / 2;
        g.drawString(font, text, textX, textY, 0xFFFFFF, true);
    }
    
    /**
     * Check if point is inside button bounds.
     */
    protected boolean inButton(int px, int py, int x, int y, int w, int h) {
        return pointInRect(px, py, x, y, w, h);
    }
    
    /**
     * Get absolute X position of UI panel.
     */
    protected int getUiX() {
        // Absolute coordinates depend on leftPos, which is only valid after the screen has been
        // initialized.
        return leftPos + UI_X;
    }
    
    /**
     * Get absolute Y position of UI panel.
     */
    protected int getUiY() {
        return topPos + UI_Y;
    }
}
