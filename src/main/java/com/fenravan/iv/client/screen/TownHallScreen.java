/*
 * Client-side container screen that shows a town hall's level, radius, population and bed
 * statistics, two scrollable text lists and an upgrade button. init asks the server for a sync,
 * and the reply reaches handleSync, which copies every value into the menu's public fields.
 * renderBg redraws purely from those fields each frame. mouseClicked recomputes the same layout
 * numbers to hit-test the scroll arrows and the upgrade button. Scroll offsets live on the menu,
 * and the layout arithmetic in renderBg and mouseClicked must be kept identical or clicks will
 * miss what is drawn.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.net.c2s.townhall.TownHallRequestSyncC2S;
import com.fenravan.iv.net.c2s.townhall.TownHallUpgradeC2S;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.TownHallMenu;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class TownHallScreen extends AbstractContainerScreen<TownHallMenu> {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/warehouse.png");

    public TownHallScreen(TownHallMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // The size must be set before super.init(), because the base container screen centres the
        // panel by deriving leftPos and topPos from imageWidth and imageHeight during init.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        // The request is sent only when the menu knows its block position. Until the reply arrives
        // through handleSync, the screen draws whatever values the menu already holds.
        if (menu.pos != null) {
           PacketDistributor.sendToServer(new TownHallRequestSyncC2S(menu.pos));
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int iw = imageWidth;
        int ih = imageHeight;
        int pad = 8;
        int contentW = iw - pad * 2;
        // halfW is the x offset of the second column. For example, an imageWidth of 256 gives
        // contentW 240 and halfW 120.
        int halfW = contentW / 2;

        // Fondo con transparencia
        g.fill(leftPos, topPos, leftPos + iw, topPos + ih, 0xC0101010);
        
        int uiX = leftPos + pad;
        int uiY = topPos + pad;

        // Panel principal con transparencia
        g.fill(uiX, uiY, uiX + contentW, uiY + ih - pad * 2, 0xC0202020);

        // === TÍTULO ===
        String titleText = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.title");
        String title = titleText + " - " + menu.townName;
        // Centres the title inside the content width. If the title is wider than contentW, cx
        // falls left of uiX.
        int cx = uiX + (contentW - font.width(title)) / 2;
        g.drawString(font, title, cx, uiY + 4, 0xFFD700, false);

        // ═══ NIVEL Y RADIO (2 COLUMNAS) ═══
        String levelLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.level");
        String radiusLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.radius");
        String chunksLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.chunks");
        
        g.drawString(font, levelLabel + ": " + menu.upgradeLevel + "/5", uiX + 8, uiY + 18, 0xFFD700, false);
        g.drawString(font, radiusLabel + ": " + menu.chunkRadius + " " + chunksLabel, uiX + halfW, uiY + 18, 0xCCCCFF, false);

        // ═══ ESTADÍSTICAS PRINCIPALES ═══
        String statsLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.statistics");
        g.drawString(font, statsLabel + ":", uiX + 8, uiY + 32, 0xFFFFFF, false);
        
        // Fila 1: Casas y Barracas
        String homesLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.homes");
        String barracksLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.barracks");
        String workLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.workstations");
        
        g.drawString(font, homesLabel + ": " + menu.homesCount, uiX + 12, uiY + 44, 0x00FF00, false);
        g.drawString(font, barracksLabel + ": " + menu.barracksCount, uiX + 12, uiY + 54, 0x00FF00, false);
        g.drawString(font, workLabel + ": " + menu.totalWorkstations, uiX + 12, uiY + 64, 0xFFAA00, false);
        
        // Fila 2: Ciudadanos y Soldados con LÍMITES
        int citizenColor = (menu.totalCitizens >= menu.maxCitizens) ? 0xFF0000 : 0x00AAFF;
        int soldierColor = (menu.totalSoldiers >= menu.maxSoldiers) ? 0xFF0000 : 0xFF5555;
        
        String citizenLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.citizens");
        String soldierLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.soldiers");
        
        g.drawString(font, citizenLabel + ": " + menu.totalCitizens + "/" + menu.maxCitizens, uiX + halfW, uiY + 44, citizenColor, false);
        g.drawString(font, soldierLabel + ": " + menu.totalSoldiers + "/" + menu.maxSoldiers, uiX + halfW, uiY + 54, soldierColor, false);

        // Fila 3: Camas
        String bedsLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.beds");
        String freeLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.free");
        
        g.drawString(font, bedsLabel + ": " + menu.occupiedBeds + "/" + menu.totalBeds, uiX + 12, uiY + 76, 0xCCCCFF, false);
        int freeBedColor = menu.freeBeds > 0 ? 0x00FF00 : 0xFF0000;
        g.drawString(font, freeLabel + ": " + menu.freeBeds, uiX + halfW, uiY + 76, freeBedColor, false);

        // ═══ LISTA DE CASAS ═══
        String homesBarracksLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.homes_barracks");
        g.drawString(font, homesBarracksLabel + ":", uiX + 8, uiY + 90, 0xFFFFFF, false);
        
        // Área disponible para listas (desde Y=102 hasta parte inferior menos espacio para botón)
        int availableForLists = ih - pad * 2 - 90 - 40; // Resto del espacio menos botón y margen
        int maxVisibleHouses = Math.max(2, (availableForLists / 2) / 12); // Mitad del espacio para casas
        
        // Flechas de scroll para casas (alineadas al borde derecho)
        int housesListEndY = uiY + 102 + maxVisibleHouses * 12;
        int scrollBtnX = uiX + contentW - 24;
        
        // Arrows are drawn only when the list has more entries than visible rows. mouseClicked
        // tests the same condition, so hidden arrows cannot be clicked.
        if (menu.housesList.size() > maxVisibleHouses) {
            drawColorBtn(g, scrollBtnX, uiY + 90, 16, 10, "^", 0xFF555555); // ▲
            drawColorBtn(g, scrollBtnX, housesListEndY - 10, 16, 10, "v", 0xFF555555); // ▼
        }
        
        // Renderizar casas con scroll
        int listY = uiY + 102;
        // The loop stops at whichever comes first: the visible row count or the end of the list.
        // An offset near the end therefore shows fewer rows instead of reading past the list.
        for (int i = 0; i < maxVisibleHouses && (menu.housesScroll + i) < menu.housesList.size(); i++) {
            String houseInfo = menu.housesList.get(menu.housesScroll + i);
            g.drawString(font, houseInfo, uiX + 12, listY + i * 12, 0xCCCCFF, false);
        }
        
        // === LISTA DE WORKSTATIONS ===
        int wsHeaderY = housesListEndY + 4;
        String workListLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.workstations_list");
        g.drawString(font, workListLabel + ":", uiX + 8, wsHeaderY, 0xFFFFFF, false);
        
        // Workstations desde debajo del header
        int maxVisibleWs = maxVisibleHouses; // Mismo tamaño que casas
        int wsListY = wsHeaderY + 12;
        int wsListEndY = wsListY + maxVisibleWs * 12;
        
        // Flechas de scroll para workstations
        if (menu.workstationsList.size() > maxVisibleWs) {
            drawColorBtn(g, scrollBtnX, wsHeaderY, 16, 10, "^", 0xFF555555); // ▲
            drawColorBtn(g, scrollBtnX, wsListEndY - 10, 16, 10, "v", 0xFF555555); // ▼
        }
        
        // Renderizar workstations con scroll
        for (int i = 0; i < maxVisibleWs && (menu.workstationsScroll + i) < menu.workstationsList.size(); i++) {
            String wsInfo = menu.workstationsList.get(menu.workstationsScroll + i);
            g.drawString(font, wsInfo, uiX + 12, wsListY + i * 12, 0xFFAA00, false);
        }

        // === BOTÓN DE MEJORA (FIJO EN LA PARTE INFERIOR) ===
        int btnY = uiY + ih - pad * 2 - 30;
        
        // Level 5 is the cap shown as "/5" above. At that level the button is replaced by a label,
        // and mouseClicked ignores the area.
        if (menu.upgradeLevel < 5) {
            int upgradeBtnCol = 0xFF00AA00; // Verde
            String upgradeLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.upgrade");
            String costText = BuildingPayment.format(menu.upgradeCost);
            drawColorBtn(g, uiX + 4, btnY, contentW - 8, 18,
                    upgradeLabel + " (" + costText + ")", upgradeBtnCol);
        } else {
            // Nivel máximo
            String maxLevelLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.max_level");
            g.drawString(font, maxLevelLabel, uiX + (contentW - font.width(maxLevelLabel)) / 2, btnY + 5, 0xFFD700, false);
        }

        // === TEXTO DE AYUDA ===
        String helpLabel = UITranslationHelper.getScreenText("screen.intelligentvillagers.townhall.help");
        g.drawString(font, helpLabel, uiX + 8, uiY + ih - pad * 2 - 10, 0x888888, true);
    }

    /**
     * Draws a bordered button: the outer fill in bgColor leaves a 1 px frame around a dark inner
     * fill. The label is centred, and the vertical centring assumes an 8 px text line height.
     */
    private void drawColorBtn(GuiGraphics g, int x, int y, int w, int h, String label, int bgColor) {
        g.fill(x, y, x + w, y + h, bgColor);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF333333);
        int textX = x + (w - font.width(label)) / 2;
        int textY = y + (h - 8) / 2;
        g.drawString(font, label, textX, textY, 0xFFFFFF, true);
    }

    /**
     * Hit-tests in a fixed order: house arrows, then workstation arrows, then the upgrade button.
     * Each match consumes the click by returning true. Anything else goes to the default container
     * handling.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Calcular posiciones actualizadas
        int pad = 8;
        int contentW = imageWidth - pad * 2;
        int uiX = leftPos + pad;
        int uiY = topPos + pad;
        
        // Recalcular constantes de layout
        int availableForLists = imageHeight - pad * 2 - 90 - 40;
        int maxVisibleHouses = Math.max(2, (availableForLists / 2) / 12);
        int housesListEndY = uiY + 102 + maxVisibleHouses * 12;
        int wsHeaderY = housesListEndY + 4;
        int wsListY = wsHeaderY + 12;
        int maxVisibleWs = maxVisibleHouses;
        int wsListEndY = wsListY + maxVisibleWs * 12;
        int scrollBtnX = uiX + contentW - 24;
        int btnY = uiY + imageHeight - pad * 2 - 30;
        
        int x = (int) mx;
        int y = (int) my;
        
        // === SCROLL CASAS ===
        if (menu.housesList.size() > maxVisibleHouses && x >= scrollBtnX && x <= scrollBtnX + 16) {
            if (y >= uiY + 90 && y <= uiY + 100) { // Flecha arriba
                // The click is consumed even when the list is already at the top, so it never
                // falls through to the base handler.
                if (menu.housesScroll > 0) menu.housesScroll--;
                return true;
            }
            if (y >= housesListEndY - 10 && y <= housesListEndY) { // Flecha abajo
                // The largest offset is size minus visible rows, so the last page is always full.
                // For example, 5 houses with 3 rows allow offsets 0 to 2, and offset 2 shows
                // entries 2, 3 and 4.
                if (menu.housesScroll < menu.housesList.size() - maxVisibleHouses) menu.housesScroll++;
                return true;
            }
        }
        
        // === SCROLL WORKSTATIONS ===
        if (menu.workstationsList.size() > maxVisibleWs && x >= scrollBtnX && x <= scrollBtnX + 16) {
            if (y >= wsHeaderY && y <= wsHeaderY + 10) { // Flecha arriba
                if (menu.workstationsScroll > 0) menu.workstationsScroll--;
                return true;
            }
            if (y >= wsListEndY - 10 && y <= wsListEndY) { // Flecha abajo
                if (menu.workstationsScroll < menu.workstationsList.size() - maxVisibleWs) menu.workstationsScroll++;
                return true;
            }
        }
        
        // === BOTÓN MEJORAR ===
        if (menu.upgradeLevel < 5 && x >= uiX + 4 && x <= uiX + contentW - 4 && y >= btnY && y <= btnY + 18) {
            if (menu.pos != null) {
                PacketDistributor.sendToServer(new TownHallUpgradeC2S(menu.pos));
            }
            // The click is consumed even when no packet could be sent because pos is null.
            return true;
        }
        
        return super.mouseClicked(mx, my, button);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {

    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background first, so the menu and tooltips render on top of it.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after everything else so they appear above the panel.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    // --- HANDLER DE SYNC RECIBIDO DEL SERVIDOR ---
    @SuppressWarnings("unused")
    public static void handleSync(BlockPos pos, int level, String name, int totalBeds, int occupiedBeds, int freeBeds,
                                  int citizens, int soldiers, int homes, int barracks, int radius, int cost, 
                                  int maxCitizens, int maxSoldiers, java.util.List<String> houseDetails, int totalWorkstations, java.util.List<String> workstationDetails) {
        // Applies server data only when the open screen is a TownHallScreen for the same block
        // position. Otherwise the data is dropped, so a reply arriving after the screen has closed
        // or switched changes nothing.
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen instanceof TownHallScreen sc && sc.menu.pos.equals(pos)) {
            sc.menu.upgradeLevel = level;
            sc.menu.townName = name;
            sc.menu.totalBeds = totalBeds;
            sc.menu.occupiedBeds = occupiedBeds;
            sc.menu.freeBeds = freeBeds;
            sc.menu.totalCitizens = citizens;
            sc.menu.totalSoldiers = soldiers;
            sc.menu.homesCount = homes;
            sc.menu.barracksCount = barracks;
            sc.menu.chunkRadius = radius;
            sc.menu.upgradeCost = cost;
            sc.menu.maxCitizens = maxCitizens;
            sc.menu.maxSoldiers = maxSoldiers;
            // The lists passed in replace the menu's lists, but the scroll offsets are kept. If a
            // new list is shorter, the render loop's bound check simply shows fewer rows.
            sc.menu.housesList = houseDetails;
            sc.menu.totalWorkstations = totalWorkstations;
            sc.menu.workstationsList = workstationDetails;
        }
    }
}
