/*
 * Lists the block positions stored on a mortar remote item stack as a scrollable list of up to six
 * rows, each paired with a red X button that unassigns that mortar. The list is copied from the
 * stack when the screen is built and again after each removal. A removal sends a packet to the
 * server, edits the client-side stack, and then rebuilds every button to match the new list and
 * scroll offset. render draws the rows at the same y positions that rebuildButtons uses for the X
 * buttons, so both must keep using scrollOffset, listTop and ENTRY_HEIGHT in step.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.weapon.MortarRemoteRemoveC2S;
import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.level.block.entity.military.MortarBlockEntity;
import com.fenravan.iv.world.level.block.military.MortarBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI Screen fuer die Moerser-Fernbedienung.
 */
public class MortarRemoteScreen extends Screen {
    
    /**
     * The stack this screen reads its list from; removeMortar edits it directly before the list is
     * re-read.
     */
    private final ItemStack remoteStack;
    /**
     * Working copy of the assigned positions; after a removal it is replaced with a fresh copy
     * rather than edited in place.
     */
    private List<BlockPos> mortars;
    
    private static final int PANEL_WIDTH = 280;
    private static final int PANEL_HEIGHT = 200;
    private static final int ENTRY_HEIGHT = 24;
    /**
     * Row limit per page; the scroll buttons, the page counter and wheel scrolling only take
     * effect when the list is longer than this.
     */
    private static final int MAX_VISIBLE = 6;
    
    /**
     * Index of the first shown row, kept within 0 to size minus MAX_VISIBLE by scroll and
     * removeMortar.
     */
    private int scrollOffset = 0;
    
    public MortarRemoteScreen(ItemStack remoteStack) {
        super(Component.translatable("screen.intelligentvillagers.mortar_remote.title"));
        this.remoteStack = remoteStack;
        this.mortars = new ArrayList<>(MortarRemoteItem.getAssignedMortars(remoteStack));
    }
    
    @Override
    protected void init() {
        super.init();
        rebuildButtons();
    }
    
    private void rebuildButtons() {
        // Drops the previous buttons first, so repeated rebuilds after scrolling or removing do
        // not stack duplicate widgets.
        clearWidgets();
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;
        
        int listTop = panelTop + 35;
        // For example, 9 mortars at offset 3 give min(6, 6) = 6 rows, indices 3 to 8; 4 mortars at
        // offset 0 give 4 rows.
        int visibleCount = Math.min(mortars.size() - scrollOffset, MAX_VISIBLE);
        
        for (int i = 0; i < visibleCount; i++) {
            int index = i + scrollOffset;
            if (index >= mortars.size()) break;
            
            BlockPos pos = mortars.get(index);
            int y = listTop + (i * ENTRY_HEIGHT);
            
            // The lambda captures the BlockPos, not the row index, so the click removes exactly
            // the position shown in that row.
            Button removeBtn = Button.builder(
                    Component.literal("§cX"),
                    btn -> removeMortar(pos)
            ).bounds(panelLeft + PANEL_WIDTH - 35, y, 20, 20).build();
            addRenderableWidget(removeBtn);
        }
        
        if (mortars.size() > MAX_VISIBLE) {
            Button scrollUpBtn = Button.builder(
                    Component.literal("▲"),
                    btn -> scroll(-1)
            ).bounds(panelLeft + PANEL_WIDTH - 25, panelTop + 20, 20, 15).build();
            addRenderableWidget(scrollUpBtn);
            
            Button scrollDownBtn = Button.builder(
                    Component.literal("▼"),
                    btn -> scroll(1)
            ).bounds(panelLeft + PANEL_WIDTH - 25, panelTop + PANEL_HEIGHT - 24, 20, 15).build();
            addRenderableWidget(scrollDownBtn);
        }
        
        Button closeBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.mortar_remote.close"),
                btn -> onClose()
        ).bounds(centerX - 50, panelTop + PANEL_HEIGHT - 30, 100, 20).build();
        addRenderableWidget(closeBtn);
    }
    
    private void removeMortar(BlockPos pos) {
        // The server is told first; the local stack is then edited too, so the list updates
        // without waiting for a reply.
        PacketDistributor.sendToServer(new MortarRemoteRemoveC2S(pos));
        
        MortarRemoteItem.removeMortar(remoteStack, pos);
        mortars = new ArrayList<>(MortarRemoteItem.getAssignedMortars(remoteStack));
        
        // The offset is pulled back so it never passes the last full page, or 0.
        scrollOffset = Math.min(scrollOffset, Math.max(0, mortars.size() - MAX_VISIBLE));
        
        rebuildButtons();
    }
    
    private void scroll(int direction) {
        // With 9 mortars, maxScroll is 3, so one-step moves keep the offset between 0 and 3.
        int maxScroll = Math.max(0, mortars.size() - MAX_VISIBLE);
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset + direction));
        rebuildButtons();
    }
    
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dims the whole screen with a translucent black before the panel is painted over it.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        int centerX = this.width / 2;
        int centerY = this.height / 2;
        int panelLeft = centerX - PANEL_WIDTH / 2;
        int panelTop = centerY - PANEL_HEIGHT / 2;
        
        // Border, body and title bar are filled in this order, and each later fill paints over the
        // one before.
        guiGraphics.fill(panelLeft - 5, panelTop - 5, panelLeft + PANEL_WIDTH + 5, panelTop + PANEL_HEIGHT + 5, 0xFF1A1A2E);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + PANEL_HEIGHT, 0xFF2D2D44);
        guiGraphics.fill(panelLeft, panelTop, panelLeft + PANEL_WIDTH, panelTop + 25, 0xFF4A4A6A);
        
        guiGraphics.drawCenteredString(font, this.title, centerX, panelTop + 8, 0xFFFFFF);
        
        int listTop = panelTop + 35;
        
        if (mortars.isEmpty()) {
            guiGraphics.drawCenteredString(font, 
                    Component.translatable("screen.intelligentvillagers.mortar_remote.none_assigned").withStyle(ChatFormatting.GRAY),
                    centerX, listTop + 40, 0xAAAAAA);
            guiGraphics.drawCenteredString(font, 
                    Component.translatable("screen.intelligentvillagers.mortar_remote.press_assign").withStyle(ChatFormatting.DARK_GRAY),
                    centerX, listTop + 55, 0x777777);
        } else {
            // Same row math as rebuildButtons, so each drawn row lines up with its X button.
            int visibleCount = Math.min(mortars.size() - scrollOffset, MAX_VISIBLE);
            
            for (int i = 0; i < visibleCount; i++) {
                int index = i + scrollOffset;
                if (index >= mortars.size()) break;
                
                BlockPos pos = mortars.get(index);
                int y = listTop + (i * ENTRY_HEIGHT);
                
                // The row background stops 40 px short of the right edge, leaving room for the X
                // button placed 35 px from that edge.
                guiGraphics.fill(panelLeft + 5, y, panelLeft + PANEL_WIDTH - 40, y + 20, 0xFF3D3D5C);
                
                String posText = String.format("X: %d  Y: %d  Z: %d", pos.getX(), pos.getY(), pos.getZ());
                guiGraphics.drawString(font, posText, panelLeft + 10, y + 2, 0xFFFFFF);
                
                String status = getStatusText(pos);
                guiGraphics.drawString(font, status, panelLeft + 10, y + 11, 0xAAAAAA);
            }
            
            if (mortars.size() > MAX_VISIBLE) {
                int total = mortars.size();
                // For example, 9 mortars at offset 3 show 6 rows, and the text reads "4-9 / 9".
                int showing = Math.min(MAX_VISIBLE, total - scrollOffset);
                String scrollText = (scrollOffset + 1) + "-" + (scrollOffset + showing) + " / " + total;
                guiGraphics.drawCenteredString(font, scrollText, centerX, panelTop + PANEL_HEIGHT - 45, 0x888888);
            }
        }
        
        // Widgets are drawn last, so the buttons sit on top of the panel fills.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Checks run in order: no client level, chunk not loaded, block no longer a mortar, then the
     * block entity's loaded flag. Each returned string begins with a § color code, and anything
     * that falls through gets the same fallback text as a missing level.
     */
    private String getStatusText(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return "§8Unbekannt";
        
        // The chunk is tested before getBlockState, so positions outside the client's loaded area
        // are never read.
        if (!mc.level.isLoaded(pos)) {
            return "§8Nicht geladen";
        }
        
        BlockState state = mc.level.getBlockState(pos);
        if (!(state.getBlock() instanceof MortarBlock)) {
            return "§cMoerser entfernt!";
        }
        
        BlockEntity be = mc.level.getBlockEntity(pos);
        if (be instanceof MortarBlockEntity mortar) {
            if (mortar.isLoaded()) {
                return "§a[GELADEN] §8Bereit";
            } else {
                return "§c[LEER] §8Nicht geladen";
            }
        }
        
        return "§8Unbekannt";
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive scrollY (wheel up) moves back one row; the event is consumed only when there
        // is more than one page.
        if (mortars.size() > MAX_VISIBLE) {
            scroll(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
