/*
 * Client screen for a worker entity's menu. renderWorkerUI draws status lines, three need bars and
 * three coloured button areas from values held by the menu. mouseClicked turns clicks on those
 * areas into WorkerCommandC2S packets carrying menu.entityId, a command number and a value. The
 * buttons are painted, not widgets, so the hit boxes in mouseClicked repeat the offsets from
 * renderWorkerUI, and the two must change together. The radius EditBox is the only real widget;
 * while it is focused, keyPressed and charTyped send input to it.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.menu.WorkerMenu;
import com.fenravan.iv.net.c2s.WorkerCommandC2S;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class WorkerScreen extends BaseWorkerScreen<WorkerMenu> {
    /**
     * Created in init, so it is null before then, which is why the key handlers check it first.
     */
    private EditBox radiusBox;

    public WorkerScreen(WorkerMenu menu, Inventory inv, Component title) { 
        // The title is always the translated worker key, whatever title the caller passes.
        super(menu, inv, Component.translatable("screen.intelligentvillagers.worker.worker")); 
    }

    /**
     * The box is filled from the menu's radius only once, so later radius changes on the menu do
     * not overwrite text the player has typed.
     */
    @Override protected void init(){ super.init(); int uiX=this.leftPos+178, uiY=this.topPos+8; radiusBox = new EditBox(font, uiX+80, uiY+58, 50, 18, Component.translatable("screen.intelligentvillagers.worker.radius")); radiusBox.setValue(String.valueOf(menu.getRadius())); addRenderableWidget(radiusBox); }
    @Override protected String getEntityTitle(){ return "Worker"; }
    @Override protected void renderWorkerUI(GuiGraphics g, int uiX, int uiY){
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.status").getString(), uiX+4, uiY+18, 0xCCCCFF, true);
        // Paused shows red for yes and green for no; the anchor line below uses the opposite
        // mapping, green when an anchor exists.
        int pausedCol = menu.isPaused()?0xFF0000:0x00FF00; String pausedVal = menu.isPaused()? Component.translatable("screen.intelligentvillagers.worker.yes").getString(): Component.translatable("screen.intelligentvillagers.worker.no").getString(); g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.paused").getString()+" "+pausedVal, uiX+4, uiY+30, pausedCol, true);
        int anchorCol = menu.hasAnchor()?0x00FF00:0xFF0000; String anchorVal = menu.hasAnchor()? Component.translatable("screen.intelligentvillagers.worker.yes").getString(): Component.translatable("screen.intelligentvillagers.worker.no").getString(); g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.has_anchor").getString()+" "+anchorVal, uiX+4, uiY+42, anchorCol, true);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.work_radius").getString()+" "+menu.getRadius(), uiX+4, uiY+54, 0xFFFFFF, true);
        
        // Villager need bars
        int needFood = menu.getNeedFood();
        int needDrink = menu.getNeedDrink();
        int needHygiene = menu.getNeedHygiene();
        
        // Hunger bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.hunger").getString(), uiX+4, uiY+69, 0xCCCCFF, true);
        // Each bar is 100 px wide, so one pixel stands for one percent, and the number at uiX+153
        // sits just past the frame.
        drawBar(g, uiX+50, uiY+67, 100, 10, needFood, 0xFF00AA00, 0xFFAA0000);
        g.drawString(font, needFood + "%", uiX+153, uiY+69, 0xFFFFFF, true);
        
        // Drink/Thirst bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.thirst").getString(), uiX+4, uiY+82, 0xCCCCFF, true);
        drawBar(g, uiX+50, uiY+80, 100, 10, needDrink, 0xFF0099FF, 0xFFFF6600);
        g.drawString(font, needDrink + "%", uiX+153, uiY+82, 0xFFFFFF, true);
        
        // Hygiene bar
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.hygiene").getString(), uiX+4, uiY+95, 0xCCCCFF, true);
        drawBar(g, uiX+50, uiY+93, 100, 10, needHygiene, 0xFF99CCFF, 0xFF663300);
        g.drawString(font, needHygiene + "%", uiX+153, uiY+95, 0xFFFFFF, true);
        
        int btnY = uiY + 110;
        drawColorBtn(g, uiX+4, btnY, 100, 18, menu.isPaused()? Component.translatable("screen.intelligentvillagers.worker.resume").getString(): Component.translatable("screen.intelligentvillagers.worker.pause").getString(), menu.isPaused()?0xFF00AA00:0xFFAA0000);
        drawColorBtn(g, uiX+110, btnY, 100, 18, Component.translatable("screen.intelligentvillagers.worker.assign_anchor").getString(), 0xFF555555);
        btnY += 24;
        drawColorBtn(g, uiX+4, btnY, 206, 18, Component.translatable("screen.intelligentvillagers.worker.set_radius").getString(), 0xFF555555);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.worker.help_text").getString(), uiX+4, uiY+150, 0x888888, true);
    }
    
    /**
     * Draws a grey 1 px frame, a dark background, then a fill whose width scales with percentage:
     * 75 of width 100 gives 75 px. A percentage of 0 or less draws no fill.
     */
    private void drawBar(GuiGraphics g, int x, int y, int width, int height, int percentage, int goodColor, int badColor) {
        // Border (drawn first so the bar stays visible on top of it)
        g.fill(x-1, y-1, x + width + 1, y + height + 1, 0xFF888888);
        
        // Background
        g.fill(x, y, x + width, y + height, 0xFF333333);
        
        // Fill based on percentage
        int fillWidth = (percentage * width) / 100;
        if (fillWidth > 0) {
            // Interpolate color based on percentage (high = good color, low = bad color)
            int barColor = interpolateColor(goodColor, badColor, 100 - percentage);
            g.fill(x, y, x + fillWidth, y + height, barColor);
        }
    }
    
    /**
     * Blends two ARGB colours channel by channel, with t as a percentage toward color2. For
     * 0xFF00AA00 to 0xFFAA0000 at t = 25, red is 0 + 170*25/100 = 42 and green is 170 +
     * (-4250)/100 = 128, since division truncates toward zero; alpha stays 255, giving 0xFF2A8000.
     */
    private int interpolateColor(int color1, int color2, int t) {
        if (t <= 0) return color1;
        if (t >= 100) return color2;
        
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        
        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        
        int a = a1 + ((a2 - a1) * t / 100);
        int r = r1 + ((r2 - r1) * t / 100);
        int g = g1 + ((g2 - g1) * t / 100);
        int b = b1 + ((b2 - b1) * t / 100);
        
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Bounds are inclusive, so a 100 px button accepts 101 px. The top row sends command 1
     * (pause/resume) or 3 (anchor) with value 0, and the wide row sends 2 with the typed radius.
     * Text that does not parse, such as "" or "12a", falls back to the menu radius, while "-5" is
     * sent as -5.
     */
    @Override public boolean mouseClicked(double mx,double my,int button){ int uiX=this.leftPos+178, uiY=this.topPos+8; int btnY=uiY+110; int x=(int)mx,y=(int)my; if(x>=uiX+4 && x<=uiX+104 && y>=btnY && y<=btnY+18){ PacketDistributor.sendToServer(new WorkerCommandC2S(menu.entityId,1,0), new CustomPacketPayload[0]); return true; } if(x>=uiX+110 && x<=uiX+210 && y>=btnY && y<=btnY+18){ PacketDistributor.sendToServer(new WorkerCommandC2S(menu.entityId,3,0), new CustomPacketPayload[0]); return true; } btnY += 24; if(x>=uiX+4 && x<=uiX+210 && y>=btnY && y<=btnY+18){ int r; try { r = Integer.parseInt(radiusBox.getValue()); } catch(Exception ex){ r = menu.getRadius(); } PacketDistributor.sendToServer(new WorkerCommandC2S(menu.entityId,2,r), new CustomPacketPayload[0]); return true; } return super.mouseClicked(mx,my,button); }
    /**
     * Darkens the whole window before the base render draws the panel and widgets, and draws
     * tooltips last so they stay on top.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float pt){ g.fill(0,0,this.width,this.height,0xC0000000); super.render(g,mouseX,mouseY,pt); this.renderTooltip(g, mouseX, mouseY); }

    // While the radius box is focused it consumes all keys; Escape only unfocuses it
    @Override public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (radiusBox != null && radiusBox.isFocused()) {
            if (keyCode == 256) { radiusBox.setFocused(false); return true; }
            if (radiusBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            // Keys the box ignores are still consumed, so while typing they cannot trigger
            // container shortcuts such as the inventory key closing the screen.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override public boolean charTyped(char codePoint, int modifiers) {
        if (radiusBox != null && radiusBox.isFocused()) {
            return radiusBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
