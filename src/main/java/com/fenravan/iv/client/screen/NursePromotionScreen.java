/*
 * Shows caller-supplied nurse entries in pages of five and lets the player pick one to promote.
 * init builds the back button and one promote button for each visible entry from scrollOffset.
 * render draws the matching rows at the same y positions, so both methods must use the same page
 * arithmetic. The mouse wheel changes scrollOffset and re-runs init to swap in the new page's
 * buttons. A promote button sends the research center position and that nurse's uuid to the server
 * and returns to the parent screen; the list itself is never changed here.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.researchcenter.PromoteNurseToDoctorC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * UI screen for promoting a Nurse to Doctor.
 * Shows a list of eligible nurses with their stats.
 */
public class NursePromotionScreen extends Screen {

    /**
     * Sent unchanged in every promotion packet, together with the chosen nurse's uuid.
     */
    private final BlockPos researchCenterPos;
    /**
     * Restored by the back button and after any promotion click.
     */
    private final Screen parentScreen;
    /**
     * Stored as given and only read here; its order decides which page and row each nurse appears
     * on.
     */
    private final List<NurseData> eligibleNurses;

    /**
     * Holds the promote buttons added by the last init, so the next init can remove them before
     * adding the new page's buttons.
     */
    private final List<Button> promoteButtons = new ArrayList<>();

    private static final int NURSES_PER_PAGE = 5;
    /**
     * A page index, not a row index: page p shows entries p*5 through p*5+4.
     */
    private int scrollOffset = 0;

    public NursePromotionScreen(BlockPos researchCenterPos, Screen parentScreen, List<NurseData> eligibleNurses) {
        super(Component.translatable("screen.intelligentvillagers.nurse_promotion.title"));
        this.researchCenterPos = researchCenterPos;
        this.parentScreen = parentScreen;
        this.eligibleNurses = eligibleNurses;
    }

    @Override
    protected void init() {
        super.init();

        // Clear existing buttons
        promoteButtons.forEach(this::removeWidget);
        // Without this removal, each scroll would leave the old page's promote buttons active
        // under the new ones.
        promoteButtons.clear();

        // Back button
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.nurse_promotion.back"),
            (btn) -> Minecraft.getInstance().setScreen(parentScreen)
        ).bounds(this.width / 2 - 50, this.height - 30, 100, 20).build());

        // Create promote buttons for visible nurses
        int startIdx = scrollOffset * NURSES_PER_PAGE;
        // Example: with 12 nurses and scrollOffset 2, startIdx is 10 and endIdx is min(15, 12) =
        // 12, so the last page shows two rows and get(i) stays inside the list.
        int endIdx = Math.min(startIdx + NURSES_PER_PAGE, eligibleNurses.size());

        for (int i = startIdx; i < endIdx; i++) {
            // Each iteration's nurse is captured by that button's lambda, so a click sends the
            // uuid of the row the button sits beside.
            final NurseData nurse = eligibleNurses.get(i);
            int displayIdx = i - startIdx;

            // The y of 80 + displayIdx * 35 matches the row y in render, so each button lines up
            // with its row; for example, the third visible row sits at y 150.
            Button promoteBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.nurse_promotion.promote"),
                (btn) -> {
                    // Send promotion request to server
                    PacketDistributor.sendToServer(
                        new PromoteNurseToDoctorC2S(researchCenterPos, nurse.uuid)
                    );
                    // Return to the parent screen
                    Minecraft.getInstance().setScreen(parentScreen);
                }
            ).bounds(this.width / 2 + 60, 80 + displayIdx * 35, 80, 20).build();

            promoteButtons.add(promoteBtn);
            this.addRenderableWidget(promoteBtn);
        }
    }

    /**
     * Replaces the default background with one full-screen fill.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw opaque background
        graphics.fill(0, 0, this.width, this.height, 0xFF101018);
    }

    /**
     * Draws everything itself without calling super.render, which is why the widget loop at the
     * end is needed; widgets are drawn last so the buttons sit on top of the panel.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draw background
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Draw main panel
        int centerX = this.width / 2;
        // Two nested fills make a panel with a 2-pixel border, and its bottom edge follows the
        // screen height.
        graphics.fill(centerX - 180, 30, centerX + 180, this.height - 40, 0xFF202030);
        graphics.fill(centerX - 178, 32, centerX + 178, this.height - 42, 0xFF303040);

        // Draw title
        graphics.drawCenteredString(this.font, this.title, centerX, 40, 0xFFFFD700);

        // Draw subtitle
        graphics.drawCenteredString(this.font,
            Component.translatable("screen.intelligentvillagers.nurse_promotion.select_nurse"),
            centerX, 55, 0xFFAAAAAA);

        // Draw nurse list
        if (eligibleNurses.isEmpty()) {
            // With no entries, init adds no promote buttons, so only these two messages and the
            // back button show.
            graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.nurse_promotion.no_eligible"),
                centerX, this.height / 2, 0xFFFF6666);
            graphics.drawCenteredString(this.font,
                Component.translatable("screen.intelligentvillagers.nurse_promotion.level_requirement"),
                centerX, this.height / 2 + 15, 0xFFAAAAAA);
        } else {
            // Same page arithmetic as init, so each drawn row matches the button built for it.
            int startIdx = scrollOffset * NURSES_PER_PAGE;
            int endIdx = Math.min(startIdx + NURSES_PER_PAGE, eligibleNurses.size());

            for (int i = startIdx; i < endIdx; i++) {
                NurseData nurse = eligibleNurses.get(i);
                int displayIdx = i - startIdx;
                int y = 80 + displayIdx * 35;

                // Nurse info background
                graphics.fill(centerX - 160, y - 5, centerX + 50, y + 25, 0xFF404060);
                // A 2-pixel strip along the top edge of the row box.
                graphics.fill(centerX - 160, y - 5, centerX + 50, y - 3, 0xFF66FF66);

                // Nurse name
                graphics.drawString(this.font, nurse.name, centerX - 155, y, 0xFFFFFFFF, false);

                // Nurse level
                graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.nurse_promotion.level", nurse.level),
                    centerX - 155, y + 12, 0xFF66FF66, false);

                // Stats
                graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.nurse_promotion.patients", nurse.patientsTreated),
                    centerX - 60, y + 12, 0xFFAAAAFF, false);
            }

            // Pagination
            int totalPages = (eligibleNurses.size() + NURSES_PER_PAGE - 1) / NURSES_PER_PAGE;
            // totalPages is the ceiling of size / 5; for example, 11 nurses give (11 + 4) / 5 = 3.
            // The page line is hidden when every entry fits on one page.
            if (totalPages > 1) {
                graphics.drawCenteredString(this.font,
                    Component.translatable("screen.intelligentvillagers.nurse_promotion.page",
                        scrollOffset + 1, totalPages),
                    centerX, this.height - 55, 0xFFAAAAAA);
            }
        }

        // Render widgets
        for (var widget : this.children()) {
            // Only children that are also Renderable are drawn; the buttons added in init are
            // both.
            if (widget instanceof Renderable) {
                ((Renderable) widget).render(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same ceiling division as render. With an empty list it is 0, so the next-page branch
        // needs scrollOffset < -1 and never runs.
        int totalPages = (eligibleNurses.size() + NURSES_PER_PAGE - 1) / NURSES_PER_PAGE;

        // A positive scrollY moves to the previous page and a negative one to the next; the bounds
        // keep scrollOffset between 0 and totalPages - 1.
        if (scrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
            this.init(); // Refresh buttons
            return true;
        } else if (scrollY < 0 && scrollOffset < totalPages - 1) {
            scrollOffset++;
            this.init(); // Refresh buttons
            return true;
        }

        // At either end of the pages, or with no vertical scroll, the event goes to the default
        // handling.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Data class for nurse information.
     */
    public record NurseData(String uuid, String name, int level, int patientsTreated) {
    }
}
