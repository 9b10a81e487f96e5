/*
 * Lets the player put one spotlight into a sync group and choose a group pattern, using
 * SpotlightSyncGroupC2S packets. Each packet carries an action code (the code's own comments call
 * 0 create, 1 join and 2 leave), the group UUID split into two longs, a sync index and a preset
 * key. The group id and preset are copied from the block entity at construction and then edited
 * locally, and render and mouseClicked share the same fixed offsets from winX/winY. Create and
 * leave send their packets at once, a preset change travels only with a later packet, and OK sends
 * a join when a group is set.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.spotlight.SpotlightSyncGroupC2S;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;
import com.fenravan.iv.world.level.block.entity.SpotlightSyncManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen for selecting sync groups and patterns for a spotlight.
 */
public class SpotlightSyncScreen extends Screen {
    private final SpotlightBlockEntity spotlight;
    /**
     * Holds one of the PRESETS keys, not a translated name. It is compared with equals, so a null
     * value highlights no tile.
     */
    private String selectedPreset;
    /**
     * Null means no group: render shows the no-group text and hides the leave button, and
     * mouseClicked ignores clicks there.
     */
    private UUID currentGroupId;
    
    private static final int WIN_W = 400;
    private static final int WIN_H = 300;
    private int winX, winY;
    
    /**
     * Keys sent in packets. getPresetNames and getPresetDescs are indexed by the same position, so
     * all three arrays must keep the same order.
     */
    private static final String[] PRESETS = {
        "converge", "chase", "alternate", "wave", "pulse", "circle"
    };
    
    /**
     * Rebuilt on every call so the current language is used. render calls it and getPresetDescs
     * for each tile on every frame.
     */
    private static String[] getPresetNames() {
        return new String[]{
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_converge").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_chase").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_alternate").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_wave").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_pulse").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.preset_circle").getString()
        };
    }
    
    private static String[] getPresetDescs() {
        return new String[]{
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_converge").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_chase").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_alternate").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_wave").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_pulse").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight_sync.desc_circle").getString()
        };
    }

    public SpotlightSyncScreen(SpotlightBlockEntity spotlight) {
        super(Component.translatable("screen.intelligentvillagers.spotlight_sync.title"));
        this.spotlight = spotlight;
        this.currentGroupId = spotlight.getSyncGroupId();
        this.selectedPreset = spotlight.getSyncPreset();
    }

    @Override
    protected void init() {
        // Centres the panel. The preset grid spans 3*128-8 = 376 of the 400 pixels.
        winX = (this.width - WIN_W) / 2;
        winY = (this.height - WIN_H) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        
        // Background
        g.fill(winX, winY, winX + WIN_W, winY + WIN_H, 0xDD101010);
        g.fill(winX + 1, winY + 1, winX + WIN_W - 1, winY + WIN_H - 1, 0xDD1A1A2A);
        
        // Title
        g.drawCenteredString(font, this.title, winX + WIN_W / 2, winY + 6, 0xFFFFD700);
        
        int y = winY + 24;
        
        // Group info
        if (currentGroupId != null) {
            // Shows only the first eight characters of the UUID string. The member count is looked
            // up from SpotlightSyncManager on every frame.
            g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight_sync.group").getString() + ": " + currentGroupId.toString().substring(0, 8) + "...", winX + 10, y, 0xFF88FF88, false);
            List<BlockPos> members = SpotlightSyncManager.getGroupMembers(currentGroupId);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight_sync.members").getString() + ": " + members.size(), winX + 250, y, 0xFFBBBBBB, false);
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight_sync.no_group").getString(), winX + 10, y, 0xFFFF8888, false);
        }
        y += 16;
        
        // Create group button
        drawBtn(g, winX + 10, y, 140, 16, Component.translatable("screen.intelligentvillagers.spotlight_sync.create_group").getString(), 0xFF2A6A2A);
        if (currentGroupId != null) {
            drawBtn(g, winX + 160, y, 100, 16, Component.translatable("screen.intelligentvillagers.spotlight_sync.leave").getString(), 0xFF6A2A2A);
        }
        y += 26;
        
        // Preset selector
        g.fill(winX + 10, y, winX + WIN_W - 10, y + 1, 0xFF444444);
        y += 8;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight_sync.pattern").getString(), winX + 10, y, 0xFFCCCCFF, false);
        y += 14;
        
        for (int i = 0; i < PRESETS.length; i++) {
            boolean selected = PRESETS[i].equals(selectedPreset);
            int btnColor = selected ? 0xFF2A4A8A : 0xFF333333;
            // Three columns of 120x34 tiles on a 128-pixel pitch, with rows 40 apart. Preset index
            // 4 lands at column 1, row 1: winX+138, y+40.
            int bx = winX + 10 + (i % 3) * 128;
            int by = y + (i / 3) * 40;
            
            g.fill(bx, by, bx + 120, by + 34, btnColor);
            g.fill(bx + 1, by + 1, bx + 119, by + 33, 0xFF1A1A2A);
            g.drawString(font, getPresetNames()[i], bx + 4, by + 4, selected ? 0xFFFFD700 : 0xFFFFFFFF, true);
            g.drawString(font, getPresetDescs()[i], bx + 4, by + 16, 0xFF888888, false);
        }
        // 86 moves past the two tile rows, which end 74 below the top. mouseClicked instead adds
        // 94, which also covers the 8-pixel gap after the separator.
        y += 86;
        
        // Auto-connect button
        g.fill(winX + 10, y, winX + WIN_W - 10, y + 1, 0xFF444444);
        y += 8;
        drawBtn(g, winX + 10, y, 180, 16, Component.translatable("screen.intelligentvillagers.spotlight_sync.connect_nearby").getString(), 0xFF4A4A2A);
        y += 26;
        
        // OK / Cancel
        drawBtn(g, winX + WIN_W - 120, y, 50, 16, "OK", 0xFF2A6A2A);
        drawBtn(g, winX + WIN_W - 60, y, 50, 16, "X", 0xFF6A2A2A);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // winY+40 is the group-info line at +24 plus 16, the row where render draws the create and
        // leave buttons.
        int y = winY + 40; // After group buttons
        
        // Create group
        if (inRect(mx, my, winX + 10, y, 140, 16)) {
            // Any current group is replaced by a fresh id before the packet is built, so the
            // create packet carries the new id.
            currentGroupId = UUID.randomUUID();
            sendGroupPacket(0); // Create
            return true;
        }
        if (currentGroupId != null && inRect(mx, my, winX + 160, y, 100, 16)) {
            // The packet goes out while the id is still set, so it names the group being left; the
            // id is cleared afterwards.
            sendGroupPacket(2); // Leave
            currentGroupId = null;
            return true;
        }
        
        // 48 is render's 26-pixel step, the 8-pixel separator gap and the 14-pixel pattern
        // heading, which together reach the top of the tile grid.
        y += 48; // After preset header
        
        // Preset selection
        for (int i = 0; i < PRESETS.length; i++) {
            int bx = winX + 10 + (i % 3) * 128;
            int by = y + (i / 3) * 40;
            if (inRect(mx, my, bx, by, 120, 34)) {
                // Only stored locally; the choice reaches the server with the next group packet.
                selectedPreset = PRESETS[i];
                return true;
            }
        }
        y += 94;
        
        // Auto-connect
        if (inRect(mx, my, winX + 10, y, 180, 16)) {
            connectNearbySpotlights();
            return true;
        }
        y += 26;
        
        // OK
        if (inRect(mx, my, winX + WIN_W - 120, y, 50, 16)) {
            // The join carries the chosen preset. Without a group, OK closes and sends nothing, so
            // a preset picked then is not sent.
            if (currentGroupId != null) {
                sendGroupPacket(1); // Join
            }
            this.onClose();
            return true;
        }
        
        // Cancel
        if (inRect(mx, my, winX + WIN_W - 60, y, 50, 16)) {
            this.onClose();
            return true;
        }
        
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Makes sure a group exists, creating one and sending its create packet if needed. It then
     * scans every position in a 65x65x65 cube (274,625 positions) around this spotlight, skipping
     * its own, and sends a join packet for each spotlight block entity the client level returns.
     * Joined spotlights are numbered 1, 2, 3 and so on in scan order, with x as the outermost
     * loop; this spotlight keeps the index already stored on it.
     */
    private void connectNearbySpotlights() {
        if (currentGroupId == null) {
            currentGroupId = UUID.randomUUID();
            sendGroupPacket(0);
        }
        
        // Search for nearby spotlights and add them to the group
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // With no client level the method returns here, after a create packet may already have
        // been sent.
        if (level == null) return;
        
        BlockPos center = spotlight.getBlockPos();
        int range = 32;
        int index = 1; // Nearby spotlights are numbered from 1
        
        for (int x = -range; x <= range; x++) {
            for (int y = -range; y <= range; y++) {
                for (int z = -range; z <= range; z++) {
                    BlockPos checkPos = center.offset(x, y, z);
                    if (!checkPos.equals(center)) {
                        net.minecraft.world.level.block.entity.BlockEntity be = level.getBlockEntity(checkPos);
                        if (be instanceof SpotlightBlockEntity otherBe) {
                            // Send packet to join group
                            PacketDistributor.sendToServer(new SpotlightSyncGroupC2S(
                                checkPos, 1, // 1 = join
                                currentGroupId.getMostSignificantBits(),
                                currentGroupId.getLeastSignificantBits(),
                                index++,
                                selectedPreset
                            ));
                        }
                    }
                }
            }
        }
    }

    private void sendGroupPacket(int action) {
        // Uses the current group id, or a fresh random one if none is set. That random id is not
        // stored, so the screen still shows no group. The sync index is read from the block
        // entity, not chosen here.
        UUID id = currentGroupId != null ? currentGroupId : UUID.randomUUID();
        PacketDistributor.sendToServer(new SpotlightSyncGroupC2S(
            spotlight.getBlockPos(),
            action,
            id.getMostSignificantBits(),
            id.getLeastSignificantBits(),
            spotlight.getSyncIndex(),
            selectedPreset
        ));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private boolean inRect(double mx, double my, double x, double y, double w, double h) {
        // Same half-open test as in SpotlightScreen: right and bottom edges fall outside the box.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String label, int bgColor) {
        // Draws a one-pixel bgColor border around a dark face, with the label centred on the
        // assumption that text is 8 pixels tall.
        g.fill(x, y, x + w, y + h, bgColor);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF222222);
        int textX = x + (w - font.width(label)) / 2;
        int textY = y + (h - 8) / 2;
        g.drawString(font, label, textX, textY, 0xFFFFFF, true);
    }
}
