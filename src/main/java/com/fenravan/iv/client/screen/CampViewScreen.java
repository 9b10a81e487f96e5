/*
 * Client screen that shows every military camp, with a zoomable map on the left and a scrollable,
 * selectable list on the right. init works out the layout, tells the server the map is open, takes
 * a snapshot of the camps and builds the map panel with a camp marker layer, the local player
 * marker and online player markers. render redraws everything each frame, and the mouse handlers
 * offer each event to the map panel first, then rebuild the list and close button geometry to
 * hit-test the click. selectedCampIndex links the list and the map: changing it recolours the
 * markers through updateCampMarkers, and clicking the selected entry again centres the map on it.
 * onClose tells the server the map is closed, clears the entity position cache and returns to the
 * parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.minimap.CityEntityPositionCache;
import com.fenravan.iv.military.MilitaryCampSystem;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 军营总览界面
 * 显示所有军营的列表和地图位置
 */
public class CampViewScreen extends Screen {
    
    /**
     * Screen restored by onClose, so closing this view goes back to where it was opened from.
     */
    private final Screen parent;
    private MapPanel mapPanel;
    private MarkerOverlay campMarkerOverlay;
    
    // UI尺寸
    private int uiW, uiH;
    /**
     * Map width is half of uiW and the list takes 47.5%; with uiW = 800 that is 400 and 380, so
     * the list starting at x + mapW + 20 = x + 420 ends exactly at the right edge x + 800.
     */
    private int mapW;
    private int listW;
    
    // 颜色
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_CAMP_MARKER = 0xFFFF4444;
    
    // 按钮尺寸
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 25;
    
    // 列表滚动
    private int scrollOffset = 0;
    /**
     * Snapshot taken in init; it is only rebuilt when init runs again, so changes to the camp
     * system while the screen is open are not shown until then.
     */
    private List<MilitaryCampSystem.MilitaryCamp> camps = new ArrayList<>();
    /**
     * Index into the camps snapshot, -1 meaning nothing is selected; it drives both the list
     * highlight and the marker colour.
     */
    private int selectedCampIndex = -1;
    
    public CampViewScreen(Screen parent) {
        super(Component.translatable("screen.intelligentvillagers.camp_view.title"));
        this.parent = parent;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // 计算UI尺寸
        uiW = Math.min(width - 10, 800);
        // The panel fills the window less a 10 px margin, capped at 800 by 500, and is centred by
        // the x and y computed below.
        uiH = Math.min(height - 10, 500);
        mapW = (int) (uiW * 0.50);
        listW = (int) (uiW * 0.475);
        
        int x = (width - uiW) / 2;
        int y = (height - uiH) / 2;
        
        // 通知服务端：玩家打开了地图界面（在查看军营也是地图界面）
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));
        
        // 获取所有军营
        camps = new ArrayList<>(MilitaryCampSystem.getAllCamps());
        
        // 初始化地图面板
        mapPanel = new MapPanel();
        // The map sits 10 px in from the left and 30 px below the top, under the title, and stops
        // 50 px short of the bottom so the close button at uiH - 40 has room.
        mapPanel.setBounds(x + 10, y + 30, mapW, uiH - 80);
        mapPanel.setZoomRange(0.3f, 5.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);
        
        // 添加军营标记层
        campMarkerOverlay = new MarkerOverlay();
        // Added before the player overlays, which suggests the player markers are drawn on top of
        // the camp squares.
        mapPanel.addOverlay(campMarkerOverlay);
        
        // 添加玩家标记（方向三角形）
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        // 添加在线玩家标记层
        mapPanel.addOverlay(new OnlinePlayersOverlay());
        
        // 更新军营标记
        updateCampMarkers();
    }
    
    /**
     * 更新军营标记
     */
    private void updateCampMarkers() {
        // Rebuilds the whole marker list from the camps snapshot; it must run again after every
        // selection change, or the map keeps the old highlight.
        List<MapMarker> markers = new ArrayList<>();
        
        for (int i = 0; i < camps.size(); i++) {
            MilitaryCampSystem.MilitaryCamp camp = camps.get(i);
            BlockPos pos = camp.getCenterPos();
            
            // 选中的军营使用不同颜色
            boolean isSelected = (i == selectedCampIndex);
            // The selected camp is drawn yellow and one size larger (6 instead of 5); every other
            // camp uses the red marker colour.
            int color = isSelected ? 0xFFFFFF00 : COLOR_CAMP_MARKER;
            int size = isSelected ? 6 : 5;
            
            String label = camp.getType().toString();
            MapMarker marker = new MapMarker(
                pos, color, size, MapMarker.MarkerShape.SQUARE, label);
            
            markers.add(marker);
        }
        
        campMarkerOverlay.setMarkers(markers);
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // 渲染半透明背景
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        // 主容器
        int x = (width - uiW) / 2;
        // Same centring formula as init and the mouse handlers; all hit tests depend on these
        // offsets matching what is drawn here.
        int y = (height - uiH) / 2;
        
        // 绘制背景
        graphics.fill(x, y, x + uiW, y + uiH, COLOR_BG);
        
        // 标题
        Component title = Component.translatable("screen.intelligentvillagers.camp_view.title");
        int titleX = x + uiW / 2 - this.font.width(title) / 2;
        graphics.drawString(this.font, title, titleX, y + 10, COLOR_TITLE, true);
        
        // 渲染地图面板
        mapPanel.render(graphics, mouseX, mouseY);
        
        // 渲染军营列表
        renderCampList(graphics, x + mapW + 20, y + 30, mouseX, mouseY);
        
        // 关闭按钮
        renderCloseButton(graphics, x, y + uiH - 40, mouseX, mouseY);
        
        // 渲染按钮
        for (var renderable : this.renderables) {
            // Any registered widgets are drawn last so they appear above the custom drawing.
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }
    
    /**
     * 渲染军营列表
     */
    private void renderCampList(GuiGraphics graphics, int startX, int startY, int mouseX, int mouseY) {
        // 标题
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.camp_view.camp_list"),
            startX, startY, COLOR_TITLE, true);
        // Entries start 15 px below the heading, which is why mouseClicked uses y + 45 (30 + 15)
        // as the top of the list.
        startY += 15;
        
        if (camps.isEmpty()) {
            graphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.camp_view.no_camps"),
                startX + 10, startY + 15, 0x888888, true);
            return;
        }
        
        // 渲染军营列表项
        int entryHeight = 55;
        // Number of whole entries that fit: with uiH = 500, (500 - 130) / 55 = 6 rows.
        int maxVisible = (uiH - 130) / entryHeight;
        
        // Draws only the window from scrollOffset onward, stopping at maxVisible rows or the end
        // of the list; for 9 camps at offset 3 this draws indices 3 to 8.
        for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, camps.size()); i++) {
            MilitaryCampSystem.MilitaryCamp camp = camps.get(i);
            boolean isHovered = mouseX >= startX && mouseX < startX + listW &&
                               mouseY >= startY && mouseY < startY + entryHeight - 3;
            boolean isSelected = (i == selectedCampIndex);
            
            // Entries are drawn 50 px tall in 55 px slots, leaving a 5 px gap; the click test in
            // mouseClicked uses the same 50 px height.
            renderCampEntry(graphics, startX, startY, listW, entryHeight - 5, camp, isHovered, isSelected, i);
            
            startY += entryHeight;
        }
        
        // 滚动提示
        if (camps.size() > maxVisible) {
            Component scrollHint = Component.translatable("screen.intelligentvillagers.camp_view.scroll_hint", 
                camps.size());
            int x = (width - uiW) / 2;
            int y = (height - uiH) / 2;
            // The hint is placed from the panel origin rather than the list cursor, so it stays
            // fixed 55 px above the panel bottom whatever the list length.
            graphics.drawString(this.font, scrollHint, x + mapW + 20, y + uiH - 55, 0x888888, true);
        }
    }
    
    /**
     * 渲染军营列表项
     */
    private void renderCampEntry(GuiGraphics graphics, int x, int y, int width, int height,
                                MilitaryCampSystem.MilitaryCamp camp, boolean isHovered, boolean isSelected, int index) {
        // 背景
        int bgColor = isSelected ? 0xFF006600 : (isHovered ? 0xFF444444 : 0xFF333333);
        // Selection takes precedence over hover: a selected entry stays green even under the
        // mouse.
        graphics.fill(x, y, x + width, y + height, bgColor);
        
        // 边框
        graphics.fill(x, y, x + width, y + 1, COLOR_BUTTON);
        graphics.fill(x, y + height - 1, x + width, y + height, COLOR_BUTTON);
        
        // 军营信息
        String typeStr = camp.getType().toString();
        String statusStr = camp.getStatus().toString();
        int soldierCount = camp.getSoldierIds().size();
        
        // 类型和状态
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.camp_view.type", typeStr),
            x + 5, y + 5, COLOR_TITLE, true);
        
        // 状态颜色
        int statusColor = getStatusColor(camp.getStatus());
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.camp_view.status", statusStr),
            x + 5, y + 18, statusColor, true);
        
        // 士兵数量
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.camp_view.soldiers", soldierCount),
            x + 5, y + 31, COLOR_TEXT, true);
        
        // 位置信息（右列）
        Component posStr = Component.translatable("screen.intelligentvillagers.camp_view.position", 
            camp.getCenterPos().toShortString());
        // Second column at a fixed 180 px offset holds position and tent count next to the type,
        // status and soldier lines.
        graphics.drawString(this.font, posStr, x + 180, y + 5, 0xAAAAAA, true);
        
        // 帐篷数量
        int tentCount = camp.getTents().size();
        graphics.drawString(this.font, 
            Component.translatable("screen.intelligentvillagers.camp_view.tents", tentCount),
            x + 180, y + 18, 0xAAAAAA, true);
        
        // 选中指示
        if (isSelected) {
            graphics.drawString(this.font, 
                "→ " + Component.translatable("screen.intelligentvillagers.camp_view.focus_on_map").getString(),
                x + 180, y + 31, 0x55FF55, true);
        }
    }
    
    /**
     * 获取状态颜色
     */
    private int getStatusColor(MilitaryCampSystem.CampStatus status) {
        // Switch expression with no default, so each CampStatus constant must have a case here for
        // this to compile.
        return switch (status) {
            case ACTIVE -> 0xFF00AA00;
            case SETTING_UP -> 0xFFAAAA00;
            case PACKING_UP -> 0xFFFF6600;
            case DISBANDED -> 0xFF888888;
        };
    }
    
    /**
     * 渲染关闭按钮
     */
    private void renderCloseButton(GuiGraphics graphics, int x, int y, int mouseX, int mouseY) {
        // Button is centred horizontally in the panel; the caller passes y + uiH - 40, the same
        // row mouseClicked tests.
        int btnX = x + uiW / 2 - BUTTON_WIDTH / 2;
        int btnY = y;
        // Inclusive bounds on both edges, matching the click test so hover and click agree on
        // every pixel.
        boolean hovered = mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH &&
                         mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT;
        
        int color = hovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(btnX, btnY, btnX + BUTTON_WIDTH, btnY + BUTTON_HEIGHT, color);
        
        Component text = Component.translatable("screen.intelligentvillagers.camp_view.close");
        int textX = btnX + BUTTON_WIDTH / 2 - this.font.width(text) / 2;
        int textY = btnY + 8;
        graphics.drawString(this.font, text, textX, textY, COLOR_TEXT, true);
    }
    
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 处理地图面板点击
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }
        
        if (button == 0) {
            int x = (width - uiW) / 2;
            int y = (height - uiH) / 2;
            
            // 检查关闭按钮点击
            int btnX = x + uiW / 2 - BUTTON_WIDTH / 2;
            int btnY = y + uiH - 40;
            if (mouseX >= btnX && mouseX <= btnX + BUTTON_WIDTH &&
                mouseY >= btnY && mouseY <= btnY + BUTTON_HEIGHT) {
                onClose();
                return true;
            }
            
            // 检查军营列表项点击
            int listX = x + mapW + 20;
            // Top of the first entry: panel top + 30 for the list heading + 15 for the heading
            // line, matching renderCampList.
            int listY = y + 45;
            int entryHeight = 55;
            int maxVisible = (uiH - 130) / entryHeight;
            
            if (mouseX >= listX && mouseX < listX + listW) {
                for (int i = scrollOffset; i < Math.min(scrollOffset + maxVisible, camps.size()); i++) {
                    // Converts the absolute index back to a visible row; with scrollOffset 2, camp
                    // 4 occupies the slot starting at listY + 110.
                    int entryY = listY + (i - scrollOffset) * entryHeight;
                    if (mouseY >= entryY && mouseY < entryY + entryHeight - 5) {
                        // 如果点击的已经是选中的军营，再次点击聚焦到地图
                        if (selectedCampIndex == i) {
                            MilitaryCampSystem.MilitaryCamp camp = camps.get(i);
                            BlockPos centerPos = camp.getCenterPos();
                            mapPanel.centerOn(centerPos);
                        } else {
                            selectedCampIndex = i;
                        }
                        // Runs in both branches so the marker colours always follow the current
                        // selection.
                        updateCampMarkers();
                        return true;
                    }
                }
            }
        }
        
        return super.mouseClicked(mouseX, mouseY, button);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // 处理地图面板缩放
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        
        // 处理列表滚动
        int x = (width - uiW) / 2;
        int listX = x + mapW + 20;
        if (mouseX >= listX && mouseX < listX + listW) {
            int entryHeight = 55;
            int maxVisible = (uiH - 130) / entryHeight;
            // List scrolling only happens when there are more camps than rows, and the offset is
            // clamped to 0 .. size - maxVisible; for 9 camps and 6 rows that is 0 to 3.
            if (camps.size() > maxVisible) {
                // A positive wheel value moves towards the first camp; any other value, including
                // zero, moves one row down.
                if (verticalAmount > 0) {
                    scrollOffset = Math.max(0, scrollOffset - 1);
                } else {
                    scrollOffset = Math.min(camps.size() - maxVisible, scrollOffset + 1);
                }
                return true;
            }
        }
        
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }
    
    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // 处理地图面板拖拽
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }
    
    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Always forwarded and its result ignored, so the screen's own release handling still runs
        // afterwards.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }
    
    @Override
    public void onClose() {
        // 通知服务端：关闭了地图界面
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        
        // 清除城市实体位置缓存，避免下次打开地图时显示过期信息
        CityEntityPositionCache.clear();
        
        // Guards against the screen being closed before it was attached to the client.
        if (minecraft != null) {
            minecraft.setScreen(parent);
        }
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running in single player while this screen is open.
        return false;
    }
}
