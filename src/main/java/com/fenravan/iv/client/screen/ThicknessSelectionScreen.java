/*
 * Lets the player pick a thickness variant of a prefab structure, then hands over to
 * MaterialSelectionScreen with the chosen structure. The constructor fills the option list from
 * ArchitectureToolConfig according to the type string. render and mouseClicked then lay out the
 * rows with the same arithmetic, so a click maps to the row drawn under it. Rows are plain filled
 * rectangles, not widgets.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.architecture.ArchitectureToolConfig;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * 厚度选择界面，选择后进入材料选择界面
 */
public class ThicknessSelectionScreen extends Screen {
    private static final int BUTTON_WIDTH = 150;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PADDING = 10;

    private final ItemStack toolStack;
    private final ArchitectureToolConfig.PrefabStructure baseStructure;
    /**
     * Filled once in the constructor and only read afterwards; its order is the order of the rows
     * on screen.
     */
    private List<ArchitectureToolConfig.PrefabStructure> thicknessOptions;
    private String structureType;
    
    public ThicknessSelectionScreen(ItemStack toolStack, ArchitectureToolConfig.PrefabStructure baseStructure, String type) {
        super(Component.translatable("screen.intelligentvillagers.thickness.title"));
        this.toolStack = toolStack;
        this.baseStructure = baseStructure;
        // Must be set before loadThicknessOptions runs, since the lookup branches on it; a null
        // type would throw there.
        this.structureType = type;
        this.thicknessOptions = new ArrayList<>();
        
        // 加载对应的厚度选项
        loadThicknessOptions();
    }
    
    private void loadThicknessOptions() {
        // Only "plate" and "wall" are recognised; any other type leaves the list empty, so no rows
        // are drawn and no click selects anything. Structures missing from the config are skipped,
        // so fewer rows may appear.
        if (structureType.equals("plate")) {
            // 加载4种平板厚度 (plate_1 到 plate_4)
            for (int i = 1; i <= 4; i++) {
                ArchitectureToolConfig.PrefabStructure structure = 
                    ArchitectureToolConfig.getStructure("plate_" + i);
                if (structure != null) {
                    thicknessOptions.add(structure);
                }
            }
        } else if (structureType.equals("wall")) {
            // 加载2种墙体厚度
            ArchitectureToolConfig.PrefabStructure thinWall = 
                ArchitectureToolConfig.getStructure("wall_thin");
            ArchitectureToolConfig.PrefabStructure thickWall = 
                ArchitectureToolConfig.getStructure("wall_thick");
            
            if (thinWall != null) thicknessOptions.add(thinWall);
            if (thickWall != null) thicknessOptions.add(thickWall);
        }
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 渲染半透明背景
        guiGraphics.fill(0, 0, width, height, 0xAA000000);
        
        // 绘制标题
        int x = PADDING;
        // The title is drawn at y 10 and the rows start 25 lower at y 35, the value mouseClicked
        // hard-codes for its hit test.
        int y = 10;
        guiGraphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.thickness.choose").getString(), x, y, 0xFFFFFF);
        
        // 绘制厚度选项按钮
        y += 25;
        renderThicknessOptions(guiGraphics, x, y, mouseX, mouseY);
    }
    
    private void renderThicknessOptions(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        for (int i = 0; i < thicknessOptions.size(); i++) {
            ArchitectureToolConfig.PrefabStructure structure = thicknessOptions.get(i);
            int btnX = x;
            // Rows are 30 pixels apart, a 20-pixel row plus a 10-pixel gap, so with y at 35 the
            // third row (i = 2) spans y 95 to 115.
            int btnY = y + i * (BUTTON_HEIGHT + 10);
            
            // 检查鼠标悬停
            boolean isHovered = mouseX >= btnX && mouseX < btnX + 300 &&
                               mouseY >= btnY && mouseY < btnY + BUTTON_HEIGHT;
            
            // 绘制按钮背景
            int bgColor = isHovered ? 0xFF555555 : 0xFF444444;
            guiGraphics.fill(btnX, btnY, btnX + 300, btnY + BUTTON_HEIGHT, bgColor);
            
            // 绘制按钮边框
            guiGraphics.fill(btnX, btnY, btnX + 300, btnY + 1, 0xFF666666);
            guiGraphics.fill(btnX, btnY + BUTTON_HEIGHT - 1, btnX + 300, btnY + BUTTON_HEIGHT, 0xFF222222);
            
            // 绘制文字
            guiGraphics.drawString(font, structure.name, btnX + 5, btnY + 6, 0xFFFFFF);
        }
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) selects; other buttons are reported as unhandled.
        if (button != 0) return false; // 只处理左键
        
        int x = PADDING;
        // Must match the row start used by render (10 + 25), or clicks would land on the wrong
        // row.
        int y = 35;
        
        for (int i = 0; i < thicknessOptions.size(); i++) {
            int btnY = y + i * (BUTTON_HEIGHT + 10);
            
            if (mouseX >= x && mouseX < x + 300 &&
                mouseY >= btnY && mouseY < btnY + BUTTON_HEIGHT) {
                
                selectThickness(thicknessOptions.get(i));
                return true;
            }
        }
        
        return false;
    }
    
    private void selectThickness(ArchitectureToolConfig.PrefabStructure structure) {
        // 玩家选择了厚度，进行下一步：选择材料
        if (minecraft != null) {
            // Opening the next screen replaces this one and passes only the chosen structure and
            // the tool stack on.
            minecraft.setScreen(new MaterialSelectionScreen(toolStack, structure));
        }
    }
    
    @Override
    public void onClose() {
        if (minecraft != null) {
            // Closing clears the screen entirely rather than going back to an earlier one.
            minecraft.setScreen(null);
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while the screen is open.
        return false;
    }
}
