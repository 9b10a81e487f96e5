/*
 * Shows a small popup over a parent screen, anchored at the click point, that offers war on a
 * target player and, when an alliance is given, on that whole alliance. render draws the rows and
 * records in hoverIndex which row is under the cursor, and mouseClicked acts on that recorded
 * value rather than on its own coordinates. A row fires only on a second click while it is armed
 * in confirmIndex; then one DeclareWarC2S per targeted player goes to the server and the parent
 * screen is shown again.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class WarContextMenuScreen extends Screen {
    private final Screen parent;
    private final int anchorX;
    private final int anchorY;
    private final UUID targetPlayerId;
    private final String targetPlayerName;
    /**
     * May be null; when set, an alliance row is listed first at index 0 and the player row moves
     * to index 1.
     */
    private final AllianceManager.Alliance targetAlliance;

    private static final int WIDTH = 220;
    private static final int ITEM_H = 22;
    private static final int PAD = 4;

    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    private int hoverIndex = -1;
    /**
     * Index of the armed row, kept across frames until a second click on the same index fires it;
     * -1 means nothing is armed.
     */
    private int confirmIndex = -1;

    public WarContextMenuScreen(Screen parent, int mouseX, int mouseY,
                                UUID targetPlayerId, String targetPlayerName,
                                AllianceManager.Alliance targetAlliance) {
        super(Component.translatable("iv.ui.war_context_menu.krieg_optionen"));
        this.parent = parent;
        this.anchorX = mouseX;
        this.anchorY = mouseY;
        this.targetPlayerId = targetPlayerId;
        this.targetPlayerName = targetPlayerName;
        this.targetAlliance = targetAlliance;
    }

    private int optionCount() {
        return targetAlliance != null ? 2 : 1;
    }

    @Override
    protected void init() {
        super.init();
        boxW = WIDTH;
        // Header strip plus one ITEM_H row and a 4-pixel gap per option: with an alliance, 4 + 16
        // + 26 × 2 = 72 pixels tall; without one, 46.
        boxH = PAD + 16 + (ITEM_H + 4) * optionCount();
        // Moves the box left or up only when the anchor would push it past the far edge; on a
        // 400-wide screen a click at x 300 gives min(300, 400 - 220 - 4) = 176.
        boxX = Math.min(anchorX, width - boxW - PAD);
        boxY = Math.min(anchorY, height - boxH - PAD);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0x60000000);
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xFF1A1A1A);
        g.fill(boxX, boxY, boxX + boxW, boxY + 1, 0xFFAA0000);
        g.fill(boxX, boxY + boxH - 1, boxX + boxW, boxY + boxH, 0xFFAA0000);
        g.fill(boxX, boxY, boxX + 1, boxY + boxH, 0xFFAA0000);
        g.fill(boxX + boxW - 1, boxY, boxX + boxW, boxY + boxH, 0xFFAA0000);

        g.drawString(this.font, "§cZiel: §f" + targetPlayerName, boxX + PAD + 2, boxY + PAD, 0xFFFFFFFF, true);

        hoverIndex = -1;
        int optY = boxY + PAD + 12;
        int idx = 0;
        if (targetAlliance != null) {
            String label = "⚔ Krieg gegen Allianz §e" + targetAlliance.getName();
            // Bounds are inclusive, and rows start 26 pixels apart but are only 22 tall, so an
            // inclusive bottom edge never overlaps the next row.
            boolean hovered = mouseX >= boxX + PAD && mouseX <= boxX + boxW - PAD
                    && mouseY >= optY && mouseY <= optY + ITEM_H;
            if (hovered) hoverIndex = idx;
            drawOption(g, label, optY, hovered, confirmIndex == idx);
            optY += ITEM_H + 4;
            idx++;
        }
        {
            String label = "⚔ Krieg gegen Spieler §f" + targetPlayerName;
            boolean hovered = mouseX >= boxX + PAD && mouseX <= boxX + boxW - PAD
                    && mouseY >= optY && mouseY <= optY + ITEM_H;
            if (hovered) hoverIndex = idx;
            drawOption(g, label, optY, hovered, confirmIndex == idx);
        }
    }

    private void drawOption(GuiGraphics g, String label, int y, boolean hovered, boolean pendingConfirm) {
        int bg = pendingConfirm ? 0xFFCC3300 : (hovered ? 0xFF3A3A3A : 0xFF222222);
        g.fill(boxX + PAD, y, boxX + boxW - PAD, y + ITEM_H, bg);
        String display = pendingConfirm ? "§ezum Bestätigen erneut klicken — " + label : label;
        g.drawString(this.font, display, boxX + PAD + 6, y + 6, 0xFFFFFFFF, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0) {
            onClose();
            return true;
        }

        // A left click outside every row also dismisses the menu and discards any armed choice.
        if (hoverIndex < 0) {
            onClose();
            return true;
        }

        // First click on an option only arms it; a second click confirms
        if (confirmIndex != hoverIndex) {
            // Clicking a different row moves the arm there instead of firing, so a declaration
            // needs two clicks on the same row.
            confirmIndex = hoverIndex;
            return true;
        }

        int idx = hoverIndex;
        // Index 0 means the alliance only when one exists; without an alliance, index 0 is the
        // player row and falls to the else branch.
        if (targetAlliance != null && idx == 0) {
            Minecraft mc = Minecraft.getInstance();
            UUID selfId = mc.player != null ? mc.player.getUUID() : null;
            // Sends one packet per alliance member, skipping the local player's own UUID; if the
            // local player is unknown, every member is targeted.
            for (UUID memberId : targetAlliance.getMembers()) {
                if (selfId != null && memberId.equals(selfId)) continue;
                PacketDistributor.sendToServer(new DeclareWarC2S(memberId));
            }
            if (mc.player != null) {
                mc.player.displayClientMessage(
                        Component.literal("§cKrieg gegen Allianz §e" + targetAlliance.getName() + "§c erklärt."), false);
            }
        } else {
            PacketDistributor.sendToServer(new DeclareWarC2S(targetPlayerId));
            Minecraft mc = Minecraft.getInstance();
            if (mc.player != null) {
                mc.player.displayClientMessage(
                        Component.literal("§cKrieg gegen §f" + targetPlayerName + "§c erklärt."), false);
            }
        }

        onClose();
        return true;
    }

    @Override
    public void onClose() {
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
