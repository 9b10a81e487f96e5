/*
 * Shows a hut block's container screen for the block at menu.pos: init sizes the panel from the
 * window, adds three buttons that each send a packet carrying that position, then asks the server
 * for a sync. render draws a header with the menu's level and replant flag, a left column listing
 * lumberjacks and a right column listing treeCounts, with logs first and saplings after.
 * treeScroll is the shared scroll state: mouseScrolled moves it while the pointer is over the
 * right column, and render clamps it into a visible window. Two footer lines are cut to the panel
 * width by drawFitted.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHireWorkerC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutRequestSyncC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutToggleReplantC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.LumberjackHutMenu;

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

public class LumberjackHutScreen extends AbstractContainerScreen<LumberjackHutMenu> {

    // Baum-Daten
    public List<String> lumberjacks = new ArrayList<>();
    /**
     * Keys containing "Sapling" or "sapling" count as saplings and all others as logs; the values
     * are summed for the right column's header. Both public lists are read again on every render,
     * so writing new contents shows on the next frame.
     */
    public Map<String, Integer> treeCounts = new HashMap<>();
    /**
     * Index of the first visible tree row. mouseScrolled keeps it between 0 and treeCounts.size()
     * minus the visible rows, and render clamps it again before use.
     */
    private int treeScroll = 0;

    public BlockPos getMenuPos() { return menu.pos; }

    public LumberjackHutScreen(LumberjackHutMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Placing the vanilla title and inventory labels at y 10000 puts them far below the panel,
        // so they never show; renderLabels is left empty as well.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
            // The size must be set before super.init(), because the vanilla container screen
            // centres leftPos and topPos using imageWidth and imageHeight.
            this.imageWidth = UIConstants.dynamicWidth(this.width);
            this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        int pad = 10;
        int btnH = 20;
        // Three buttons share the inner width minus two 5 px gaps; for imageWidth 250 that gives
        // (250 - 20 - 10) / 3 = 73 px each.
        int btnW = (imageWidth - pad * 2 - 10) / 3;
        int btnY = topPos + imageHeight - pad - btnH;

        addRenderableWidget(Button.builder(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.lumberjack.hire")), btn -> {
            // No packet is sent while the menu has no position; the same guard applies to the
            // other two buttons and to the sync request.
            if (menu.pos != null) PacketDistributor.sendToServer(new LumberjackHireWorkerC2S(menu.pos));
        }).bounds(leftPos + pad, btnY, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.literal(UITranslationHelper.getScreenText("ui.intelligentvillagers.status")), btn -> {
            if (menu.pos != null) PacketDistributor.sendToServer(new LumberjackHutToggleReplantC2S(menu.pos));
        }).bounds(leftPos + pad + btnW + 5, btnY, btnW, btnH).build());

        addRenderableWidget(Button.builder(Component.literal(UITranslationHelper.getScreenText("ui.intelligentvillagers.upgrade")), btn -> {
            if (menu.pos != null) PacketDistributor.sendToServer(new LumberjackHutUpgradeC2S(menu.pos));
        }).bounds(leftPos + pad + (btnW + 5) * 2, btnY, btnW, btnH).build());

        if (menu.pos != null) {
            // The sync request comes last in init, so it is sent again whenever init reruns, for
            // example on a window resize.
            PacketDistributor.sendToServer(new LumberjackHutRequestSyncC2S(menu.pos));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0181818);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 22, 0x44FFD700);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int pad = 10;
        int x = leftPos + pad;
        // Width of each column, leaving one pad on each side and one between them; 250 gives (250
        // - 30) / 2 = 110.
        int halfW = (imageWidth - pad * 3) / 2;

        // ── Titel ──
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.lumberjack.title");
        g.drawString(font, "§6§l" + title, x, topPos + 7, 0xFFFFFF, false);

        int level = menu.getUpgradeLevel(); // level here describes cabin level
        boolean replant = menu.isAutoReplant();
        String info = "Lv." + level + "  |  Replant: " + (replant ? "§a✓ ON" : "§c✗ OFF");
        // The text is right-aligned by its visible width: "§." strips each formatting code and the
        // character after it, because those pairs are not drawn.
        g.drawString(font, info,
                leftPos + imageWidth - pad - font.width(info.replaceAll("§.", "")),
                topPos + 7, 0xCCCCCC, false);

        // Trennlinie
        g.fill(x, topPos + 24, leftPos + imageWidth - pad, topPos + 25, 0x44FFD700);

        // ── Linke Spalte: Holzfäller ──
        int panelY = topPos + 30;
        // 70 px are left for the header above the panel (topPos + 30) and the two footer lines
        // below it, at panelH + 5 and panelH + 15.
        int panelH = imageHeight - 70;
        int leftPanelX = x;
        int rightPanelX = leftPos + pad * 2 + halfW;

        // Panel Rahmen
        g.fill(leftPanelX, panelY, leftPanelX + halfW, panelY + panelH, 0xC0202020);
        g.fill(leftPanelX, panelY, leftPanelX + halfW, panelY + 14, 0x44FFFFFF);
        g.drawString(font, "§e§lHolzfäller (" + Math.max(0, lumberjacks.size()) + ")", leftPanelX + 4, panelY + 3, 0xFFFFFF, false);

        int ljY = panelY + 18;
        if (lumberjacks.isEmpty()) {
            g.drawString(font, Component.translatable("iv.draw.lumberjack_hut.7keine_zugewiesen"), leftPanelX + 8, ljY, 0x888888, false);
        } else {
            // Rows are 14 px apart, and the loop stops once a 12 px row would pass the panel
            // bottom, so further names are not drawn and this list has no scrolling.
            for (int i = 0; i < lumberjacks.size() && ljY + 12 <= panelY + panelH; i++, ljY += 14) {
                String name = lumberjacks.get(i);
                // Zeilenhintergrund abwechseln
                if (i % 2 == 0) g.fill(leftPanelX + 1, ljY - 1, leftPanelX + halfW - 1, ljY + 11, 0x11FFFFFF);
                g.drawString(font, "§f• " + name, leftPanelX + 6, ljY, 0xFFFFFF, false);
            }
        }

        // ── Rechte Spalte: Statistiken ──
        g.fill(rightPanelX, panelY, rightPanelX + halfW, panelY + panelH, 0xC0202020);
        g.fill(rightPanelX, panelY, rightPanelX + halfW, panelY + 14, 0x44FFFFFF);

        // Zähle Bäume und Setzlinge
        int totalLogs = 0;
        int totalSaplings = 0;
        List<Map.Entry<String, Integer>> logEntries = new ArrayList<>();
        List<Map.Entry<String, Integer>> saplingEntries = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : treeCounts.entrySet()) {
            // Only the lumberjack-free map entries are split here; each entry goes into exactly
            // one list, so the two lists together hold treeCounts.size() entries.
            if (entry.getKey().contains("Sapling") || entry.getKey().contains("sapling")) {
                totalSaplings += entry.getValue();
                saplingEntries.add(entry);
            } else {
                totalLogs += entry.getValue();
                logEntries.add(entry);
            }
        }

        g.drawString(font, "§e§lBäume (" + totalLogs + ") | Setzlinge (" + totalSaplings + ")", rightPanelX + 4, panelY + 3, 0xFFFFFF, false);

        int treeY = panelY + 18;
        // Rows that fit below the 20 px column header; panelH 180 gives (180 - 20) / 14 = 11.
        int maxVisible = (panelH - 20) / 14;

        // Zeige Stämme zuerst, dann Setzlinge
        List<Map.Entry<String, Integer>> allEntries = new ArrayList<>();
        allEntries.addAll(logEntries);
        allEntries.addAll(saplingEntries);

        if (!allEntries.isEmpty()) {
            // Clamping to size minus maxVisible keeps the last page full: with 15 entries, 11 rows
            // and treeScroll 6, start becomes min(6, 4) = 4 and end 15. With fewer entries than
            // rows the difference is negative and start is 0.
            int start = Math.max(0, Math.min(treeScroll, allEntries.size() - maxVisible));
            int end = Math.min(allEntries.size(), start + maxVisible);
            for (int i = start; i < end; i++) {
                Map.Entry<String, Integer> entry = allEntries.get(i);
                if (treeY + 12 > panelY + panelH) break;
                // The stripe is chosen by absolute index, so striped rows switch when the scroll
                // position changes by one.
                if (i % 2 == 0) g.fill(rightPanelX + 1, treeY - 1, rightPanelX + halfW - 1, treeY + 11, 0x11FFFFFF);

                // Entferne "(Sapling)" aus dem Namen für bessere Darstellung
                String name = entry.getKey().replace(" (Sapling)", "");
                boolean isSapling = entry.getKey().contains("Sapling");
                String prefix = isSapling ? "§a🌱 " : "§6🪵 ";

                g.drawString(font, prefix + name + ": §f" + entry.getValue(), rightPanelX + 6, treeY, 0xFFFFFF, false);
                treeY += 14;
            }
            if (allEntries.size() > maxVisible) {
                // The range text appears only when entries overflow and shows a 1-based start, for
                // example "5-15 / 15".
                g.drawString(font, "§7" + (start + 1) + "-" + end + " / " + allEntries.size(),
                        rightPanelX + halfW - 60, panelY + panelH - 12, 0x888888, false);
            }
        } else {
            g.drawString(font, Component.translatable("iv.draw.lumberjack_hut.7keine_baume_im_arbeitsbereich"), rightPanelX + 8, treeY, 0x888888, false);
        }

        int productionY = panelY + panelH + 5;
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.outputs"), x, productionY, imageWidth - pad * 2, 0xFFE6D08A);
        drawFitted(g, UITranslationHelper.getScreenText("screen.intelligentvillagers.sawmill.flow"), x, productionY + 10, imageWidth - pad * 2, 0xFFBBBBBB);

        renderTooltip(g, mouseX, mouseY);
    }

    /**
     * When the text is too wide, it is cut to maxWidth minus the width of "..." and then "..." is
     * appended, so the result never exceeds maxWidth.
     */
    private void drawFitted(GuiGraphics g, String text, int x, int y, int maxWidth, int color) {
        String fitted = this.font.width(text) <= maxWidth
                ? text
                : this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
        g.drawString(this.font, fitted, x, y, color, false);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int pad = 10;
        int halfW = (imageWidth - pad * 3) / 2;
        int rightPanelX = leftPos + pad * 2 + halfW;
        if (mouseX >= rightPanelX && mouseX <= rightPanelX + halfW) {
            // This equals render's (panelH - 20) / 14, because panelH is imageHeight - 70.
            // treeCounts.size() matches the combined log and sapling list.
            int maxVisible = (imageHeight - 90) / 14;
            int maxScroll = Math.max(0, treeCounts.size() - maxVisible);
            // Each event moves one row: positive scrollY scrolls up and negative scrolls down.
            // Only the horizontal extent of the column is tested, and the event is consumed there
            // even when nothing moves.
            if (scrollY > 0 && treeScroll > 0) treeScroll--;
            if (scrollY < 0 && treeScroll < maxScroll) treeScroll++;
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
