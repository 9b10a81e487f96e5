/*
 * Client screen for one hospital block, built from the values an OpenHospitalHireScreenS2C packet
 * carries: citizens that can be hired, current nurses, hospital level and ambulance figures.
 * tabIndex picks one of four views. Each tab button sets it and calls init() again, which removes
 * the previous hire, quick-hire and buy buttons and adds the ones for the active tab, while
 * renderContent draws the matching text each frame. On the hire tab, init and renderContent slice
 * availableCitizens by the same inherited scrollOffset and page size, and mouseScrolled moves that
 * offset and rebuilds. Hire and buy buttons send a client-to-server packet with blockPos and then
 * close the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.hospital.BuyAmbulanceC2S;
import com.fenravan.iv.net.c2s.hospital.HireNurseC2S;
import com.fenravan.iv.net.s2c.hospital.OpenHospitalHireScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

public class HospitalHireScreen extends UniversalServiceScreen {
    /**
     * availableCitizens feeds both the hire buttons in init and the names in renderContent, so the
     * button in each row of a page belongs to the name drawn beside it.
     */
    private final List<OpenHospitalHireScreenS2C.CitizenData> availableCitizens;
    private final List<OpenHospitalHireScreenS2C.WorkerData> currentNurses;
    private final int hospitalLevel;
    /**
     * ambulanceCount below maxAmbulances enables the buy button in init and picks the click-to-buy
     * hint over the max-reached one in renderContent; ambulanceCost only appears in the button
     * label.
     */
    private final int ambulanceCount;
    private final int maxAmbulances;
    private final int ambulanceCost;
    /**
     * Holds the per-citizen buttons added by the latest init, so the next init can take exactly
     * those off the screen before building a new page.
     */
    private final List<Button> hireButtons = new ArrayList<>();
    private Button quickHireButton;
    private Button buyAmbulanceButton;
    /**
     * One page size shared by init, renderContent and mouseScrolled, so the button slice, the name
     * slice and the page count agree.
     */
    private static final int CITIZENS_PER_PAGE = 4;
    private int tabIndex = 0; // 0=staff, 1=hire, 2=vehicles, 3=info

    public HospitalHireScreen(BlockPos blockPos, List<OpenHospitalHireScreenS2C.CitizenData> availableCitizens,
                              List<OpenHospitalHireScreenS2C.WorkerData> currentNurses, int hospitalLevel,
                              int ambulanceCount, int maxAmbulances, int ambulanceCost) {
        super(Component.translatable("screen.intelligentvillagers.hospital.title"), blockPos, UniversalServiceScreen.ScreenTheme.HOSPITAL);
        this.availableCitizens = availableCitizens;
        this.currentNurses = currentNurses;
        this.hospitalLevel = hospitalLevel;
        this.ambulanceCount = ambulanceCount;
        this.maxAmbulances = maxAmbulances;
        this.ambulanceCost = ambulanceCost;
    }

    public HospitalHireScreen(BlockPos blockPos, List<OpenHospitalHireScreenS2C.CitizenData> availableCitizens,
                              List<OpenHospitalHireScreenS2C.WorkerData> currentNurses, int hospitalLevel) {
        // Defaults for callers without ambulance data: none owned, a cap equal to the level, and a
        // cost of 15000. Example: level 3 gives 0 of 3 ambulances, so the buy button is active.
        this(blockPos, availableCitizens, currentNurses, hospitalLevel, 0, hospitalLevel, 15000);
    }

    @Override
    protected void init() {
        super.init();
        
        // Clear old buttons
        for (var btn : hireButtons) {
            removeWidget(btn);
        }
        hireButtons.clear();
        if (quickHireButton != null) {
            removeWidget(quickHireButton);
        }
        if (buyAmbulanceButton != null) {
            removeWidget(buyAmbulanceButton);
        }
        
        // Tab buttons
        int tabY = 50;
        // A tab button only sets tabIndex and reruns init; renderContent reads the new index on
        // the next frame. The tab buttons sit at x offsets -120, -35 and +50 from the centre (70
        // wide) and +125 (50 wide).
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.hospital.staff"), b -> {
            tabIndex = 0;
            init();
        }).bounds(width / 2 - 120, tabY, 70, 20).build());
        
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.hospital.hire"), b -> {
            tabIndex = 1;
            init();
        }).bounds(width / 2 - 35, tabY, 70, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.hospital.vehicles"), b -> {
            tabIndex = 2;
            init();
        }).bounds(width / 2 + 50, tabY, 70, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.hospital_hire.i_info"), b -> {
            tabIndex = 3;
            init();
        }).bounds(width / 2 + 125, tabY, 50, 20).build());
        
        if (tabIndex == 1) {
            // Quick hire button
            quickHireButton = Button.builder(Component.translatable("screen.intelligentvillagers.hospital.quick_hire"), b -> {
                // Quick hire sends the literal "auto" where the other hire buttons send a citizen
                // id. The empty array adds no further payloads.
                PacketDistributor.sendToServer(new HireNurseC2S(blockPos, "auto"), new CustomPacketPayload[0]);
                onClose();
            }).bounds(width / 2 - 75, 75, 150, 20).build();
            addRenderableWidget(quickHireButton);

            // Create hire buttons for each visible citizen (4 per page)
            int startIdx = scrollOffset * CITIZENS_PER_PAGE;
            int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());
            
            for (int i = startIdx; i < endIdx; i++) {
                OpenHospitalHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                int displayIdx = i - startIdx;
                
                // citizen is a fresh local on each iteration, so every lambda keeps its own
                // citizen and sends that citizenId.
                Button btn = Button.builder(Component.translatable("screen.intelligentvillagers.hospital.hire_button"), b -> {
                    PacketDistributor.sendToServer(new HireNurseC2S(blockPos, citizen.citizenId()), new CustomPacketPayload[0]);
                    onClose();
                }).bounds(width / 2 + 70, 115 + displayIdx * 25, 60, 20).build();
                
                hireButtons.add(btn);
                addRenderableWidget(btn);
            }
        } else if (tabIndex == 2) {
            // Ambulance buy button
            boolean canBuy = ambulanceCount < maxAmbulances;
            buyAmbulanceButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.hospital.buy_ambulance", ambulanceCost),
                b -> {
                    PacketDistributor.sendToServer(new BuyAmbulanceC2S(blockPos), new CustomPacketPayload[0]);
                    onClose();
                }).bounds(width / 2 - 100, 120, 200, 20).build();
            // With active false the button is drawn disabled and ignores clicks, so at the cap no
            // BuyAmbulanceC2S is sent from here.
            buyAmbulanceButton.active = canBuy;
            addRenderableWidget(buyAmbulanceButton);
        }
    }

    /**
     * Runs each frame. The level line is drawn on every tab at y 38, above the tab row at y 50.
     * Everything below it depends on tabIndex and lines up with the widgets init built for the
     * same index.
     */
    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Hospital level
        guiGraphics.drawCenteredString(font, 
            Component.translatable("screen.intelligentvillagers.hospital.level_title", hospitalLevel).getString(),
            width / 2, 38, 0xFF44FF44);

        if (tabIndex == 0) {
            // Current Staff tab
            renderSectionHeader(guiGraphics, 
                Component.translatable("screen.intelligentvillagers.hospital.current_staff", currentNurses.size()).getString(), 
                75);
            
            if (currentNurses.isEmpty()) {
                guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.hospital.no_staff").getString(), 
                    width / 2, 100, 0xFF888888);
            } else {
                // At most the first five nurses are listed, 22 px apart from y 95, while the
                // header above counts them all.
                for (int i = 0; i < Math.min(currentNurses.size(), 5); i++) {
                    OpenHospitalHireScreenS2C.WorkerData worker = currentNurses.get(i);
                    // § codes are Minecraft formatting codes: §a (green) marks on duty and §7
                    // (grey) marks off duty, applied to the translated text.
                    String status = worker.onDuty() ? 
                        "§a" + Component.translatable("screen.intelligentvillagers.hospital.on_duty").getString() : 
                        "§7" + Component.translatable("screen.intelligentvillagers.hospital.off_duty").getString();
                    guiGraphics.drawString(font, worker.workerName(), width / 2 - 100, 95 + i * 22, 0xFFFFFFFF);
                    guiGraphics.drawString(font, 
                        Component.translatable("screen.intelligentvillagers.hospital.patients", worker.patientsTreated()).getString(), 
                        width / 2 + 10, 95 + i * 22, 0xFFCCCCCC);
                    guiGraphics.drawString(font, status, width / 2 + 80, 95 + i * 22, 0xFFFFFFFF);
                }
            }
        } else if (tabIndex == 1) {
            // Hire tab
            guiGraphics.drawCenteredString(font, 
                "§7" + Component.translatable("screen.intelligentvillagers.hospital.quick_hire_hint").getString(),
                width / 2, 100, 0xFFAAAAAA);

            renderSectionHeader(guiGraphics, Component.translatable("screen.intelligentvillagers.hospital.select_citizen").getString(), 110);
            
            if (availableCitizens.isEmpty()) {
                guiGraphics.drawCenteredString(font, "§7" + Component.translatable("screen.intelligentvillagers.hospital.no_citizens").getString(), 
                    width / 2, 135, 0xFF888888);
                guiGraphics.drawCenteredString(font, "§7" + Component.translatable("screen.intelligentvillagers.hospital.use_quick_hire").getString(), 
                    width / 2, 150, 0xFF666666);
            } else {
                // Display citizens for current page
                int startIdx = scrollOffset * CITIZENS_PER_PAGE;
                int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());
                
                for (int i = startIdx; i < endIdx; i++) {
                    OpenHospitalHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                    int displayIdx = i - startIdx;
                    guiGraphics.drawString(font, citizen.citizenName(), width / 2 - 100, 120 + displayIdx * 25, 0xFFFFFFFF);
                }
                
                // Paging info
                int totalPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
                renderPagingInfo(guiGraphics, scrollOffset + 1, totalPages);
            }
        } else if (tabIndex == 2) {
            // Vehicle tab
            renderSectionHeader(guiGraphics, Component.translatable("screen.intelligentvillagers.hospital.vehicles").getString(), 75);
            
            // Show ambulance count
            guiGraphics.drawString(font, 
                Component.translatable("screen.intelligentvillagers.hospital.ambulances", ambulanceCount, maxAmbulances).getString(),
                width / 2 - 80, 95, 0xFFFFFFFF);
            
            // Mirrors canBuy in init: at count >= max the message accounts for the disabled buy
            // button; otherwise it prompts the player to click it.
            if (ambulanceCount >= maxAmbulances) {
                guiGraphics.drawCenteredString(font, 
                    "§c" + Component.translatable("screen.intelligentvillagers.hospital.max_reached").getString(),
                    width / 2, 150, 0xFFFF5555);
            } else {
                guiGraphics.drawCenteredString(font, 
                    "§7" + Component.translatable("screen.intelligentvillagers.hospital.click_buy").getString(),
                    width / 2, 150, 0xFFAAAAAA);
            }
            
            guiGraphics.drawCenteredString(font, 
                "§7" + Component.translatable("screen.intelligentvillagers.hospital.garage_spawn").getString(),
                width / 2, 170, 0xFF666666);
        } else if (tabIndex == 3) {
            renderInfoTab(guiGraphics);
        }
    }

    /**
     * Static reference text that uses none of the packet data. y is a running cursor: the header
     * at 78, then four two-line disease rows of 24 px each ending at 190, a separator at 194, and
     * the remaining lines from 200. It steps 12 after headings, 10 between body lines and 14 after
     * a section.
     */
    private void renderInfoTab(GuiGraphics g) {
        int cx = width / 2; int y = 78; int left = cx - 170;
        int infoScroll = scrollOffset;
        renderSectionHeader(g, "Krankheiten & Behandlung", y); y += 16;
        // Each row holds a tier label with its own § colour code, a comma-separated list of
        // examples, and a treatment line drawn beneath it after an arrow.
        String[][] diseases = {
            {"§aLeicht", "Erkaeltung, Kopfschmerz, Muedigkeit, Grippe", "Heilt von selbst"},
            {"§eMittel", "Lebensmittelv., Infektion, Fieber, Bruch, Allergie", "Krankenschwester"},
            {"§6Schwer", "Lungenentzuendung, Blinddarm, Schwere Infektion", "Arzt (Lvl 3+)"},
            {"§cToedlich", "Pest, Mysterioese Krankheit, Witherkrankheit", "Arzt (Lvl 5+)"},
        };
        for (String[] d : diseases) {
            g.drawString(font, d[0], left, y, 0xFFFFFF, false);
            g.drawString(font, "§7" + d[1], left + 50, y, 0xAAAAAA, false);
            y += 10; g.drawString(font, "  \u2192 " + d[2], left + 50, y, 0x88CCAA, false);
            y += 14;
        }
        // A separator 1 px high from left to cx + 170, so 340 px wide, with 4 px of space above
        // and 6 px below.
        y += 4; g.fill(left, y, cx + 170, y + 1, 0x22FFFFFF); y += 6;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.b_lmedizin_heilung"), left, y, 0x44DDFF, false); y += 12;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7_krankenschwestern_heilen_leichte_mittlere_krankheiten"), left+5, y, 0xBBBBBB, false); y += 10;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7_aerzte_heilen_schwere_toedliche_krankheiten"), left+5, y, 0xBBBBBB, false); y += 10;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7_medikamente_werden_aus_dem_krankenhaus_inventar_benoet"), left+5, y, 0xBBBBBB, false); y += 10;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7_sanitaeter_holen_kranke_buerger_per_krankenwagen"), left+5, y, 0xBBBBBB, false); y += 14;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.e_lupgrade_vorteile"), left, y, 0xFFDD44, false); y += 12;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7level_1_2_betten_level_2_4_betten_level_3_6_betten"), left+5, y, 0xBBBBBB, false); y += 10;
        g.drawString(font, Component.translatable("iv.draw.hospital_hire.7hoehere_level_mehr_aerzte_krankenwagen_kapazitaet"), left+5, y, 0xBBBBBB, false);
    }

    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pScrollY) {
        // Scrolling pages only on the hire tab; on other tabs the event goes straight to the
        // parent handler. maxPages is computed the same way as totalPages in renderContent.
        if (tabIndex == 1) {
            int maxPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
            // A positive scrollY moves to the previous page and a negative one to the next, and
            // each move reruns init so the hire buttons follow. Example: with 9 citizens maxPages
            // is 3, so scrollOffset stays within 0 to 2; with no citizens maxPages is 0 and
            // neither branch fires.
            if (pScrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                init();
                return true;
            } else if (pScrollY < 0 && scrollOffset < maxPages - 1) {
                scrollOffset++;
                init();
                return true;
            }
        }
        // Reached when the hire tab cannot move further or another tab is active.
        return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pScrollY);
    }
}
