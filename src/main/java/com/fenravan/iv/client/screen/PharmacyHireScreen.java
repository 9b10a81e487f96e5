/*
 * Client screen for a pharmacy block with two tabs: the first lists up to five current pharmacists
 * with their duty state and prescription count, the second offers a quick-hire button and a paged
 * list of available citizens, each with its own hire button. The data arrives once through the
 * constructor and is not refreshed while the screen is open. Switching tab or page changes
 * tabIndex or the inherited scrollOffset and calls init() again to rebuild the widgets, while
 * renderContent draws the matching text each frame. Any hire click sends a HirePharmacistC2S for
 * this block position and closes the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.pharmacy.HirePharmacistC2S;
import com.fenravan.iv.net.s2c.pharmacy.OpenPharmacyHireScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Pharmacy hiring screen - lets players hire additional pharmacists.
 * Uses the universal service screen system.
 */
public class PharmacyHireScreen extends UniversalServiceScreen {

    /**
     * Citizens offered for hire, in the order received; the current page window over this list
     * decides which hire buttons exist and which names are drawn.
     */
    private final List<OpenPharmacyHireScreenS2C.CitizenData> availableCitizens;
    /**
     * Shown only on tab 0, where just the first five entries are drawn.
     */
    private final List<OpenPharmacyHireScreenS2C.WorkerData> currentPharmacists;
    /**
     * Only used as the argument of the level header drawn above both tabs.
     */
    private final int pharmacyLevel;

    // Widgets
    private final List<Button> hireButtons = new ArrayList<>();
    /**
     * Kept in a field so the next init() can remove it before rebuilding, including when switching
     * back to tab 0.
     */
    private Button quickHireButton;

    /**
     * Page size shared by init, renderContent and mouseScrolled, so the hire buttons, the name
     * rows and the page count always describe the same slice of the list.
     */
    private static final int CITIZENS_PER_PAGE = 4;

    /**
     * Both init and renderContent branch on this value, so it must be changed together with a call
     * to init() to keep widgets and text in step.
     */
    private int tabIndex = 0; // 0 = Pharmacists, 1 = Hire

    public PharmacyHireScreen(BlockPos blockPos,
                              List<OpenPharmacyHireScreenS2C.CitizenData> availableCitizens,
                              List<OpenPharmacyHireScreenS2C.WorkerData> currentPharmacists,
                              int pharmacyLevel) {
        // The title, block position and pharmacy theme are handed to the shared service-screen
        // base; blockPos is later read back for every hire packet.
        super(
            Component.translatable("screen.intelligentvillagers.pharmacy_hire.title"),
            blockPos,
            ScreenTheme.PHARMACY
        );
        this.availableCitizens = availableCitizens;
        this.currentPharmacists = currentPharmacists;
        this.pharmacyLevel = pharmacyLevel;
    }

    @Override
    protected void init() {
        // The base screen sets itself up first, then this screen adds its own widgets on top.
        super.init();

        // Clear old widgets
        for (Button btn : hireButtons) {
            // Buttons from the previous build are removed so repeated init() calls from tab clicks
            // and scrolling do not stack duplicate hire buttons.
            removeWidget(btn);
        }
        hireButtons.clear();

        if (quickHireButton != null) removeWidget(quickHireButton);

        // Tab buttons
        int tabY = 50;
        // Each tab button sets tabIndex and re-runs init() so the widget set is rebuilt for the
        // chosen tab; the pharmacists tab has no extra widgets, only drawn text.
        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.pharmacy_hire.tab_pharmacists"),
            b -> { tabIndex = 0; init(); }
        ).bounds(width / 2 - 80, tabY, 75, 20).build());

        addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.pharmacy_hire.tab_hire"),
            b -> { tabIndex = 1; init(); }
        ).bounds(width / 2 + 5, tabY, 75, 20).build());

        if (tabIndex == 1) {
            // Quick hire button (no specific citizen chosen)
            quickHireButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.pharmacy_hire.quick_hire"),
                b -> {
                    // Send hire request with "auto" instead of a citizen id
                    PacketDistributor.sendToServer(new HirePharmacistC2S(blockPos, "auto"));
                    // The screen closes right after sending, without waiting for any server reply.
                    onClose();
                }
            ).bounds(width / 2 - 75, 75, 150, 20).build();
            addRenderableWidget(quickHireButton);

            // Available citizens to hire
            int startIdx = scrollOffset * CITIZENS_PER_PAGE;
            // Page window over the list: with 6 citizens and scrollOffset 1, startIdx is 4 and
            // endIdx is min(8, 6) = 6, so two buttons are built.
            int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

            for (int i = startIdx; i < endIdx; i++) {
                OpenPharmacyHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                // Row within the page, so the first button of every page sits at y = 115 and the
                // rows are 25 px apart.
                int displayIdx = i - startIdx;

                Button btn = Button.builder(
                    Component.translatable("screen.intelligentvillagers.pharmacy_hire.hire_button"),
                    b -> {
                        // Each button's lambda captures its own citizen, so a click hires exactly
                        // the row it sits beside.
                        PacketDistributor.sendToServer(new HirePharmacistC2S(
                            blockPos, citizen.citizenId()
                        ));
                        onClose();
                    }
                ).bounds(width / 2 + 70, 115 + displayIdx * 25, 60, 20).build();
                // Tracked in hireButtons so the next init() can remove it.
                hireButtons.add(btn);
                addRenderableWidget(btn);
            }
        }
    }

    /**
     * Draws text only; the buttons come from init(). The name rows at 120 + 25 per row line up
     * with the hire buttons that init() places at 115 + 25 per row.
     */
    @Override
    protected void renderContent(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTicks) {
        // Pharmacy level display
        guiGraphics.drawCenteredString(font,
            Component.translatable("screen.intelligentvillagers.pharmacy_hire.level_header", pharmacyLevel),
            width / 2, 38, -12276993);

        if (tabIndex == 0) {
            // Current pharmacists tab
            renderSectionHeader(guiGraphics,
                Component.translatable("screen.intelligentvillagers.pharmacy_hire.current_pharmacists",
                    currentPharmacists.size()).getString(),
                75);

            // With no pharmacists, a placeholder line replaces the list.
            if (currentPharmacists.isEmpty()) {
                guiGraphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.pharmacy_hire.no_pharmacists"),
                    width / 2, 100, -7829368);
            } else {
                // Capped at five rows, 22 px apart from y = 95; this tab has no paging, so a sixth
                // pharmacist is not shown.
                for (int i = 0; i < Math.min(currentPharmacists.size(), 5); i++) {
                    OpenPharmacyHireScreenS2C.WorkerData worker = currentPharmacists.get(i);
                    int y = 95 + i * 22;

                    // Chooses the duty label from the worker's onDuty flag.
                    Component status = worker.onDuty()
                        ? Component.translatable("screen.intelligentvillagers.pharmacy_hire.on_duty")
                        : Component.translatable("screen.intelligentvillagers.pharmacy_hire.off_duty");

                    guiGraphics.drawString(font, worker.workerName(),
                        width / 2 - 100, y, -1);
                    guiGraphics.drawString(font,
                        Component.translatable("screen.intelligentvillagers.pharmacy_hire.prescriptions",
                            worker.prescriptionsFilled()),
                        width / 2 + 20, y, -3355444);
                    guiGraphics.drawString(font, status,
                        width / 2 + 80, y, -1);
                }
            }
        } else if (tabIndex == 1) {
            // Hire tab
            guiGraphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.pharmacy_hire.quick_hire_hint"),
                width / 2, 100, -5592406);

            // Available citizens header
            renderSectionHeader(guiGraphics,
                Component.translatable("screen.intelligentvillagers.pharmacy_hire.select_citizen").getString(),
                110);

            // With no citizens, the hints point to quick hire, which init() still adds on this tab
            // regardless of the list size.
            if (availableCitizens.isEmpty()) {
                guiGraphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.pharmacy_hire.no_citizens_nearby"),
                    width / 2, 135, -7829368);
                guiGraphics.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.pharmacy_hire.use_quick_hire_hint"),
                    width / 2, 150, -10066330);
            } else {
                // Render citizen entries
                int startIdx = scrollOffset * CITIZENS_PER_PAGE;
                // Same window arithmetic as init(), so each drawn name belongs to the button built
                // for that row.
                int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

                for (int i = startIdx; i < endIdx; i++) {
                    OpenPharmacyHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                    int displayIdx = i - startIdx;
                    int y = 120 + displayIdx * 25;

                    guiGraphics.drawString(font, citizen.citizenName(),
                        width / 2 - 100, y, -1);
                }

                // Paging info
                int totalPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
                // scrollOffset is zero-based and is shown one-based; totalPages rounds up, so 9
                // citizens give (9 + 3) / 4 = 3 pages.
                renderPagingInfo(guiGraphics, scrollOffset + 1, totalPages);
            }
        }
    }

    /**
     * Scrolling pages only on the hire tab: scrolling up lowers scrollOffset and scrolling down
     * raises it, kept within 0 to maxPages - 1. Each change rebuilds the buttons through init()
     * and returns true; otherwise the event goes to the base screen.
     */
    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pScrollY) {
        if (tabIndex == 1) {
            // Rounded-up page count, as in renderContent; 4 citizens give exactly 1 page, so
            // downward scrolling stops at offset 0.
            int maxPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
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
        return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pScrollY);
    }
}
