/*
 * Shows a fire station's management screen with four tabs built from a snapshot the server sends
 * when the screen opens: current firefighters, hiring, fire trucks and an info page. The
 * constructor stores that snapshot in final fields and nothing here refreshes it, so each action
 * button sends one packet to the server and then closes the screen instead of updating locally.
 * init builds the widgets for the selected tab and renderContent draws the matching text. Both
 * read the inherited scrollOffset so they agree on which page of citizens is shown, and
 * mouseScrolled moves that page and runs init again.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.firefighter.BuyFireTruckC2S;
import com.fenravan.iv.net.c2s.firefighter.HireFirefighterC2S;
import com.fenravan.iv.net.s2c.firefighter.OpenFirefighterHireScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class FirefighterHireScreen extends UniversalServiceScreen {

    /**
     * Page size shared by init, renderContent and mouseScrolled; all three slice the citizen list
     * the same way, so changing it moves the hire buttons and the name rows together.
     */
    private static final int CITIZENS_PER_PAGE = 4;
    private final List<OpenFirefighterHireScreenS2C.CitizenData> availableCitizens;
    private final List<OpenFirefighterHireScreenS2C.WorkerData> currentFirefighters;
    private final int fireTruckCount;
    private final int maxFireTrucks;
    private final int stationLevel;
    private final int truckCost;
    /**
     * Per-citizen hire buttons from the last init, kept so the next init can remove them before it
     * adds the buttons for a new tab or page.
     */
    private final List<Button> hireButtons = new ArrayList<>();
    private Button buyTruckButton;
    private Button quickHireButton;
    /**
     * Only the tab buttons set this, and each of them calls init straight after so the widgets
     * match the new tab.
     */
    private int tabIndex = 0; // 0=Firefighters, 1=Hire, 2=Vehicles, 3=Info

    public FirefighterHireScreen(BlockPos pos,
            List<OpenFirefighterHireScreenS2C.CitizenData> availableCitizens,
            List<OpenFirefighterHireScreenS2C.WorkerData> currentFirefighters,
            int fireTruckCount, int maxFireTrucks, int stationLevel, int truckCost) {
        super(Component.translatable("screen.intelligentvillagers.firefighter_hire.title"),
                pos, ScreenTheme.FIRE_DEPARTMENT);
        this.availableCitizens = availableCitizens;
        this.currentFirefighters = currentFirefighters;
        this.fireTruckCount = fireTruckCount;
        this.maxFireTrucks = maxFireTrucks;
        this.stationLevel = stationLevel;
        this.truckCost = truckCost;
    }

    @Override
    protected void init() {
        super.init();
        // Removes the hire, quick-hire and truck buttons left over from the previous tab or page,
        // so they do not stay on screen after a tab or page change.
        for (Button btn : hireButtons)
            removeWidget(btn);
        hireButtons.clear();
        if (buyTruckButton != null)
            removeWidget(buyTruckButton);
        if (quickHireButton != null)
            removeWidget(quickHireButton);

        // The four tab buttons sit in one row at y 50, placed at offsets -120, -45, +30 and +105
        // from the screen centre.
        int tabY = 50;
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.tab_workers"), b -> {
                    tabIndex = 0;
                    init();
                }).bounds(width / 2 - 120, tabY, 70, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.tab_hire"), b -> {
                    tabIndex = 1;
                    init();
                }).bounds(width / 2 - 45, tabY, 70, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.tab_vehicles"), b -> {
                    tabIndex = 2;
                    init();
                }).bounds(width / 2 + 30, tabY, 70, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.firefighter_hire.i_info"), b -> {
                    tabIndex = 3;
                    init();
                }).bounds(width / 2 + 105, tabY, 55, 20).build());

        if (tabIndex == 1) {
            quickHireButton = Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.quick_hire"), b -> {
                        // Sends the literal "auto" in the citizen-id slot instead of a real id,
                        // and closes the screen because its snapshot would no longer match the
                        // server.
                        PacketDistributor.sendToServer(new HireFirefighterC2S(blockPos, "auto"));
                        onClose();
                    }).bounds(width / 2 - 75, 75, 150, 20).build();
            addRenderableWidget(quickHireButton);
            // This page slice must match the one in renderContent. For example, 10 citizens with
            // scrollOffset 2 give startIdx 8 and endIdx min(12, 10) = 10, so only two buttons are
            // made. Each button sits at y 115 + displayIdx * 25, five pixels above its name row.
            int startIdx = scrollOffset * CITIZENS_PER_PAGE;
            int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());
            for (int i = startIdx; i < endIdx; i++) {
                // Read once per loop pass so that each lambda sends the id of its own citizen.
                OpenFirefighterHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                int displayIdx = i - startIdx;
                Button btn = Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.hire_button"), b -> {
                            PacketDistributor.sendToServer(new HireFirefighterC2S(blockPos, citizen.citizenId()));
                            onClose();
                        }).bounds(width / 2 + 70, 115 + displayIdx * 25, 60, 20).build();
                hireButtons.add(btn);
                addRenderableWidget(btn);
            }
        } else if (tabIndex == 2) {
            // The buy button is shown but disabled once the truck count reaches or passes the
            // limit; renderContent draws the limit message in that same case.
            boolean canBuy = fireTruckCount < maxFireTrucks;
            buyTruckButton = Button.builder(Component.translatable("screen.intelligentvillagers.firefighter_hire.buy_truck", truckCost), b -> {
                        PacketDistributor.sendToServer(new BuyFireTruckC2S(blockPos));
                        onClose();
                    }).bounds(width / 2 - 75, 150, 150, 20).build();
            buyTruckButton.active = canBuy;
            addRenderableWidget(buyTruckButton);
        }
    }

    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        int cy = 38;
        // The station level line is drawn above every tab.
        guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.station_level", stationLevel), width / 2, cy, 0xFFFFAA00);

        if (tabIndex == 0) {
            renderSectionHeader(guiGraphics, Component.translatable("screen.intelligentvillagers.firefighter_hire.current_firefighters", currentFirefighters.size()).getString(), 75);
            if (currentFirefighters.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.no_firefighters"), width / 2, 100, 0xFF888888);
            } else {
                // Lists at most the first five firefighters, 22 pixels apart; this tab has no
                // paging, so any others are not shown.
                for (int i = 0; i < Math.min(currentFirefighters.size(), 5); i++) {
                    OpenFirefighterHireScreenS2C.WorkerData worker = currentFirefighters.get(i);
                    Component status = worker.onDuty() ? Component.translatable("screen.intelligentvillagers.firefighter_hire.on_duty") : Component.translatable("screen.intelligentvillagers.firefighter_hire.off_duty");
                    guiGraphics.drawString(font, worker.workerName(), width / 2 - 100, 95 + i * 22, 0xFFFFFFFF);
                    guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.fires_extinguished", worker.firesExtinguished()), width / 2 + 20, 95 + i * 22, 0xFFCCCCCC);
                    guiGraphics.drawString(font, status, width / 2 + 80, 95 + i * 22, 0xFFFFFFFF);
                }
            }
        } else if (tabIndex == 1) {
            guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.quick_hire_hint"), width / 2, 100, 0xFFAAAAAA);
            renderSectionHeader(guiGraphics, Component.translatable("screen.intelligentvillagers.firefighter_hire.select_citizen").getString(), 110);
            if (availableCitizens.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.no_citizens_nearby"), width / 2, 135, 0xFF888888);
                guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.use_quick_hire"), width / 2, 150, 0xFF666666);
            } else {
                // Uses the same slice as init so that each name lines up beside its hire button.
                int startIdx = scrollOffset * CITIZENS_PER_PAGE;
                int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());
                for (int i = startIdx; i < endIdx; i++) {
                    OpenFirefighterHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                    int displayIdx = i - startIdx;
                    guiGraphics.drawString(font, citizen.citizenName(), width / 2 - 100, 120 + displayIdx * 25, 0xFFFFFFFF);
                }
                // Ceiling division: 10 citizens give (10 + 3) / 4 = 3 pages, and the page shown is
                // scrollOffset + 1. This branch only runs for a non-empty list, so totalPages is
                // at least 1.
                int totalPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
                renderPagingInfo(guiGraphics, scrollOffset + 1, totalPages);
            }
        } else if (tabIndex == 2) {
            renderSectionHeader(guiGraphics, Component.translatable("screen.intelligentvillagers.firefighter_hire.fire_trucks").getString(), 75);
            guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.trucks_count", fireTruckCount, maxFireTrucks), width / 2, 100, 0xFFFFFFFF);
            guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.truck_cost", truckCost), width / 2, 120, 0xFFCCCCCC);
            if (fireTruckCount >= maxFireTrucks)
                guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.firefighter_hire.max_trucks_reached"), width / 2, 180, 0xFFFF6666);
        } else if (tabIndex == 3) {
            renderInfoTab(guiGraphics);
        }
    }

    private void renderInfoTab(GuiGraphics g) {
        // The info tab is fixed text drawn downward from y 78. Each heading is preceded by a
        // 16-pixel gap and followed by a 12-pixel gap, body lines are 10 pixels apart, and body
        // lines are indented five pixels from their heading.
        int cx = width / 2, left = cx - 145, y = 78;
        renderSectionHeader(g, "Feuerwache - Info", y);
        y += 16;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.c_lfeuerwehrleute"), left, y, 0xFF6644, false);
        y += 12;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_reagieren_automatisch_auf_braende_in_der_stadt"), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_loeschen_feuer_und_retten_buerger"), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_je_mehr_feuerwehrleute_desto_schneller_die_reaktion"), left + 5, y, 0xBBBBBB, false);
        y += 16;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.c_lloeschfahrzeuge"), left, y, 0xFF6644, false);
        y += 12;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_transportieren_feuerwehrleute_schneller_zum_brand"), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_erhoehen_die_loeschkapazitaet_erheblich"), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_spawnen_in_der_garage_der_feuerwache"), left + 5, y, 0xBBBBBB, false);
        y += 16;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.c_lbrandursachen"), left, y, 0xFF6644, false);
        y += 12;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_lava_blitze_brandstiftung_defekte_oefen"), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7_feuer_breitet_sich_auf_holzgebaeude_aus"), left + 5, y, 0xFFAAAA, false);
        y += 16;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.e_lupgrades"), left, y, 0xFFDD44, false);
        y += 12;
        g.drawString(font, Component.translatable("iv.draw.firefighter_hire.7hoehere_level_mehr_feuerwehrleute_und_fahrzeuge"), left + 5, y, 0xBBBBBB, false);
    }

    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pScrollY) {
        if (tabIndex == 1) {
            // Paging only applies on the Hire tab. A positive scroll goes back one page and a
            // negative scroll goes forward, stopping at the first and last page. With no citizens,
            // maxPages is 0, so scrolling down never advances. Each page change runs init again so
            // the hire buttons follow the new page.
            int maxPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
            if (pScrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                init();
                return true;
            }
            if (pScrollY < 0 && scrollOffset < maxPages - 1) {
                scrollOffset++;
                init();
                return true;
            }
        }
        // Reached on the other tabs, or when already on the first or last page, so the event is
        // not claimed here.
        return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pScrollY);
    }
}
