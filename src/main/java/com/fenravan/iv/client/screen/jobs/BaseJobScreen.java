/*
 * Draws a job block's training screen by hand with fills and strings, without widgets, in one of
 * two modes chosen by showCitizenSelection. In job mode, clicking a training button records its
 * type, sends RequestJobScreenCitizensC2S and switches to the citizen modal. receiveCitizens then
 * fills the list from the server's reply. In the modal, Train Selected sends AssignJobToCitizenC2S
 * for the highlighted citizen and returns to job mode. Layout is computed separately in render and
 * in the click handlers, so both must change together. Subclasses supply the buttons, the title
 * and the cost per training type.
 */
package com.fenravan.iv.client.screen.jobs;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.job.AssignJobToCitizenC2S;
import com.fenravan.iv.net.c2s.job.RequestJobScreenCitizensC2S;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Base class for all job screens.
 * Handles:
 * - Job screen rendering (UI layout)
 * - Job button clicks and network packets
 * - Citizen selection modal
 * - Training cost display
 */
public abstract class BaseJobScreen extends Screen {

    /**
     * Sent in both packets and printed as the position line in the header.
     */
    public BlockPos jobBlockPos;
    /**
     * Shown upper-cased in the header as the job type.
     */
    protected String jobType;
    /**
     * Order decides grid placement: three per row, filled left to right.
     */
    protected List<JobButton> jobButtons = new ArrayList<>();
    protected boolean showCitizenSelection = false;
    /**
     * Internal id of the last clicked training button, which picks the modal title and cost; it is
     * empty until a button is clicked.
     */
    protected String trainingType = "";
    protected List<CitizenScanner.AvailableCitizen> citizens = new ArrayList<>();
    /**
     * Index into citizens, or -1 when nothing is highlighted.
     */
    protected int selectedCitizen = -1;
    /**
     * Requested first visible row; both render and click code clamp it before use.
     */
    protected int citizenScroll = 0;
    
    // Panel bounds, computed in init()
        protected int imageWidth;
        protected int imageHeight;
    /**
     * Top-left corner of the centred panel; mouseClicked subtracts it so all hit tests work in
     * panel-relative coordinates.
     */
    protected int leftPos;
    protected int topPos;

    public BaseJobScreen(BlockPos jobBlockPos, String jobType, Component title) {
        super(title);
        this.jobBlockPos = jobBlockPos;
        this.jobType = jobType;
    }

    @Override
    protected void init() {
        super.init();
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        // Centres the panel, e.g. a 480-wide window with a 360-wide panel gives leftPos 60.
        this.leftPos = (this.width - imageWidth) / 2;
        this.topPos = (this.height - imageHeight) / 2;
        
        // Runs after the bounds are set so subclasses could depend on them.
        initJobButtons();
    }

    /**
     * Subclass implements: add job-specific training buttons
     * Example: addJobButton("Train Soldier", "soldier", 500)
     */
    protected abstract void initJobButtons();

    /**
     * Add a training button
     * @param displayName Button label
     * @param jobTypeInternal Internal job type ID
     * @param cost Training cost
     */
    protected void addJobButton(String displayName, String jobTypeInternal, long cost) {
        // The stored cost is not used for display; the modal asks getTrainingCost instead.
        jobButtons.add(new JobButton(displayName, jobTypeInternal, cost));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        this.renderBackground(g, mouseX, mouseY, pt);
        
        // ===== MAIN PANEL =====
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        // Inner panel inset 8 px on every side, drawn over the darker outer fill.
        g.fill(leftPos + 8, topPos + 8, leftPos + imageWidth - 8, topPos + imageHeight - 8, 0xC0202020);
        
        // ===== HEADER =====
        int x = leftPos + 8;
        int y = topPos + 8;
        
        if (showCitizenSelection) {
            // ===== CITIZEN SELECTION MODE =====
            renderCitizenSelection(g, mouseX, mouseY);
        } else {
            // ===== JOB SCREEN MODE =====
            String titleText = getJobDisplayName();
            // Centres the title horizontally within the panel.
            int cx = leftPos + (imageWidth - font.width(titleText)) / 2;
            g.drawString(font, titleText, cx, y, 0xFFD700, false);
            
            // Job info
            g.drawString(font, Component.translatable("screen.intelligentvillagers.job.position").getString() + " " + jobBlockPos.getX() + ", " + jobBlockPos.getY() + ", " + jobBlockPos.getZ(), x, y + 14, 0xCCCCFF, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.job.type").getString() + " " + jobType.toUpperCase(), x, y + 24, 0xCCCCFF, false);
            
            // Job training section
            int leftX = x + imageWidth / 36; // 10px at 360 width
            // Offsets scale with panel size, so the grid moves with the window; mouseClicked
            // repeats these formulas without leftPos and topPos.
            int leftY = y + imageHeight * 18 / 100; // 90px at 500 height
            
            g.drawString(font, Component.translatable("screen.intelligentvillagers.job.job_training").getString(), leftX, leftY, 0xFFFFFF, false);
            
            // Job buttons (render available jobs)
            int buttonsPerRow = 3;
            int buttonWidth = imageWidth / 4; // 90px at 360 width
            int buttonHeight = imageHeight * 7 / 100; // 35px at 500 height
            int buttonSpacing = imageWidth / 72; // 5px at 360 width
            
            for (int i = 0; i < jobButtons.size(); i++) {
                JobButton btn = jobButtons.get(i);
                // Grid cell for index i, e.g. i = 4 is row 1, column 1, one button width plus
                // spacing right of leftX.
                int row = i / buttonsPerRow;
                int col = i % buttonsPerRow;
                int btnX = leftX + col * (buttonWidth + buttonSpacing);
                int btnY = leftY + 12 + row * (buttonHeight + buttonSpacing);
                
                drawBtn(g, btnX, btnY, buttonWidth, buttonHeight, btn.displayName, mouseX, mouseY);
            }
            
            // Info panel on right
            int infoWidth = imageWidth * 158 / 360; // 158px at 360 width
            // Info column sits flush with the panel's right edge; the close button drawn 80 px
            // below its heading must match the hit box in mouseClicked.
            int rightX = leftPos + imageWidth - infoWidth;
            int rightY = leftY;
            
            g.drawString(font, Component.translatable("screen.intelligentvillagers.job.information").getString(), rightX, rightY, 0xFFFFFF, false);
            g.drawString(font, "• " + Component.translatable("screen.intelligentvillagers.job.shift_click").getString(), rightX, rightY + 15, 0xDDDDDD, false);
            g.drawString(font, "• " + Component.translatable("screen.intelligentvillagers.job.select_type").getString(), rightX, rightY + 26, 0xDDDDDD, false);
            g.drawString(font, "• " + Component.translatable("screen.intelligentvillagers.job.choose_citizens").getString(), rightX, rightY + 37, 0xDDDDDD, false);
            g.drawString(font, " " + Component.translatable("screen.intelligentvillagers.job.citizens_in_city").getString(), rightX, rightY + 48, 0xDDDDDD, false);
            g.drawString(font, "• " + Component.translatable("screen.intelligentvillagers.job.citizen_walks").getString(), rightX, rightY + 59, 0xDDDDDD, false);
            
            // Close button
            drawBtn(g, rightX, rightY + 80, infoWidth - 8, 14, Component.translatable("screen.intelligentvillagers.job.close").getString(), mouseX, mouseY);
        }
    }

    /**
     * Render citizen selection modal
     */
    protected void renderCitizenSelection(GuiGraphics g, int mouseX, int mouseY) {
        int x = leftPos + 8;
        int y = topPos + 8;
        
        // The translated title is a format pattern filled with the capitalised training type.
        String title = String.format(Component.translatable("screen.intelligentvillagers.job.train_title").getString(), getTrainingDisplayName());
        int cx = leftPos + (imageWidth - font.width(title)) / 2;
        g.drawString(font, title, cx, y, 0xFFFF00, false);
        
        long trainCost = getTrainingCost();
        // Cost comes from the subclass for the current training type, formatted by
        // OnlineSafeCurrencyV39.
        g.drawString(font, Component.translatable("screen.intelligentvillagers.job.cost").getString() + " " + OnlineSafeCurrencyV39.format(trainCost), x, y + 14, 0xDDDD00, false);
        
        // Citizen list
        int listY = y + 32;
        g.drawString(font, String.format(Component.translatable("screen.intelligentvillagers.job.available_citizens").getString(), citizens.size()), x, listY, 0xCCCCFF, false);
        listY += 14;
        
        // Show up to 8 citizens from the scroll position
        int visibleCitizens = 8;
        // Clamps scroll so a full page shows when possible, e.g. 11 citizens with scroll 5 gives
        // min(5, 3) = 3, so rows 3 to 10 are drawn.
        int startCitizen = Math.max(0, Math.min(citizenScroll, Math.max(0, citizens.size() - visibleCitizens)));
        
        for (int i = 0; i < visibleCitizens && startCitizen + i < citizens.size(); i++) {
            int citizenIdx = startCitizen + i;
            CitizenScanner.AvailableCitizen citizen = citizens.get(citizenIdx);
            
            // The highlighted citizen is drawn yellow and the others green.
            int col = (citizenIdx == selectedCitizen) ? 0xFFFF00 : 0xA0FFA0;
            // Distance is truncated to whole metres by the int cast.
            String citizenText = "• " + citizen.name() + " (Distance: " + (int)citizen.distanceFromBlock() + "m)";
            g.drawString(font, citizenText, x, listY + i * 11, col, false);
        }
        
        // Scroll buttons
        int scrollBtnX = x + imageWidth * 300 / 360;
        // UP and DN positions must match the scroll hit boxes in handleCitizenSelectionClick.
        drawBtn(g, scrollBtnX, listY - 2, 12, 12, "UP", mouseX, mouseY);
        drawBtn(g, scrollBtnX, listY + 86, 12, 12, "DN", mouseX, mouseY);
        
        // Action buttons
        int trainBtnW = imageWidth / 4; // 90px at 360 width
        int cancelBtnW = imageWidth / 5;
        // Action buttons sit 100 px below the list start, under the eight 11-px rows.
        int btnY = listY + 100;
        
        drawBtn(g, x, btnY, trainBtnW, 14, "Train Selected", mouseX, mouseY);
        drawBtn(g, x + trainBtnW + 2, btnY, cancelBtnW, 14, "Cancel", mouseX, mouseY);
    }

    /**
     * Draw button with hover effect
     */
    protected void drawBtn(GuiGraphics g, int x, int y, int w, int h, String text, int mx, int my) {
        // Hover uses inclusive edges, the same test as in().
        boolean hov = (mx >= x && mx <= x + w && my >= y && my <= y + h);
        if (hov) g.fill(x, y, x + w, y + h, 0x66336688);
        g.drawString(font, text, x + 3, y + 3, 0xFFFFFF, false);
    }

    /**
     * Check if mouse is in button bounds
     */
    protected boolean in(int x, int y, int bx, int by, int w, int h) {
        // Inclusive on all four edges, so a w-wide box accepts w+1 pixel columns.
        return x >= bx && x <= bx + w && y >= by && y <= by + h;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Converts to panel-relative coordinates, which is why the offsets below start at 8 rather
        // than leftPos + 8.
        int x = (int) mx - leftPos;
        int y = (int) my - topPos;

        if (showCitizenSelection) {
            // Citizen selection modal click handling
            return handleCitizenSelectionClick(x, y);
        } else {
            // Job screen click handling
            int leftX = 8 + imageWidth / 36; // 10px at 360 width
            int leftY = 8 + imageHeight * 18 / 100; // 90px at 500 height
            
            // Compute info panel position for close button
            int infoWidth = imageWidth * 158 / 360; // 158px at 360 width
            // Relative counterpart of rightX in render.
            int rightX = imageWidth - infoWidth;
            
            // Check training job buttons
            int buttonsPerRow = 3;
            int buttonWidth = imageWidth / 4; // 90px at 360 width
            int buttonHeight = imageHeight * 7 / 100; // 35px at 500 height
            int buttonSpacing = imageWidth / 72; // 5px at 360 width
            
            for (int i = 0; i < jobButtons.size(); i++) {
                JobButton btn = jobButtons.get(i);
                int row = i / buttonsPerRow;
                int col = i % buttonsPerRow;
                int btnX = leftX + col * (buttonWidth + buttonSpacing);
                int btnY = leftY + 12 + row * (buttonHeight + buttonSpacing);
                
                // Switches to the modal and resets selection and scroll before the request goes
                // out. The previous citizen list stays visible until the server's reply replaces
                // it.
                if (in(x, y, btnX, btnY, buttonWidth, buttonHeight)) {
                    // ===== JOB BUTTON CLICKED =====
                    // Open citizen selection modal
                    showCitizenSelection = true;
                    trainingType = btn.jobTypeInternal;
                    selectedCitizen = -1;
                    citizenScroll = 0;
                    
                    // Request available citizens from server via PacketDistributor
                    PacketDistributor.sendToServer(
                        new RequestJobScreenCitizensC2S(jobBlockPos, btn.jobTypeInternal)
                    );
                    return true;
                }
            }
            
            // Check close button
            if (in(x, y, rightX, leftY + 80, infoWidth - 8, 14)) {
                this.onClose();
                return true;
            }
        }
        
        // Clicks on no drawn control fall through to the default screen handling; modal clicks
        // never reach it.
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Handle citizen selection click
     */
    protected boolean handleCitizenSelectionClick(int x, int y) {
        int x_offset = 8;
        int y_offset = 8;
        // 8 + 32 + 14 = 54, the relative y where render starts the first citizen row.
        int listY = y_offset + 32 + 14;
        
        // Check citizen list clicks
        if (in(x, y, x_offset, listY, 300, 96)) {
            // Row from the click offset, e.g. y = 80 gives (80 - 54) / 11 = 2. Offsets of 88 to 96
            // give row 8, which the bound check below rejects.
            int row = (y - listY) / 11;
            int visibleCitizens = 8;
            // Same clamp as render so a click maps to the row actually drawn.
            int startCitizen = Math.max(0, Math.min(citizenScroll, Math.max(0, citizens.size() - visibleCitizens)));
            int citizenIdx = startCitizen + row;
            
            if (row < visibleCitizens && citizenIdx >= 0 && citizenIdx < citizens.size()) {
                selectedCitizen = citizenIdx;
            }
            return true;
        }
        
        // Check scroll buttons
        int scrollBtnX = x_offset + imageWidth * 300 / 360;
        if (in(x, y, scrollBtnX, listY - 2, 12, 12)) {
            // Scroll up
            citizenScroll = Math.max(0, citizenScroll - 1);
            return true;
        }
        if (in(x, y, scrollBtnX, listY + 86, 12, 12)) {
            // Scroll down
            citizenScroll = Math.min(Math.max(0, citizens.size() - 8), citizenScroll + 1);
            return true;
        }
        
        // Check action buttons
        int trainBtnW = imageWidth / 4;
        int btnY = listY + 100;
        if (in(x, y, x_offset, btnY, trainBtnW, 14)) {
            // Train selected citizen
            if (selectedCitizen >= 0 && selectedCitizen < citizens.size()) {
                CitizenScanner.AvailableCitizen citizen = citizens.get(selectedCitizen);
                // ===== TRAINING PACKET TO SERVER =====
                PacketDistributor.sendToServer(
                    new AssignJobToCitizenC2S(citizen.uuid(), trainingType, jobBlockPos)
                );
                showCitizenSelection = false;
            }
            return true;
        }
        
        int cancelBtnW = imageWidth / 5;
        if (in(x, y, x_offset + trainBtnW + 2, btnY, cancelBtnW, 14)) {
            // Cancel
            showCitizenSelection = false;
            return true;
        }
        
        // Returned straight from mouseClicked, so unhandled clicks in the modal are not passed to
        // the superclass.
        return false;
    }

    /**
     * Replaces the citizen list with the one received from the server
     */
    public void receiveCitizens(List<CitizenScanner.AvailableCitizen> citizenList) {
        // Copies the received list and clears selection and scroll, since old indices may not
        // match the new list. The list is taken even if the modal has been closed.
        citizens = new ArrayList<>(citizenList);
        selectedCitizen = -1;
        citizenScroll = 0;
    }

    /**
     * Get display name for this job
     */
    protected abstract String getJobDisplayName();

    /**
     * Get display name for training type (e.g., "Transporter")
     */
    protected String getTrainingDisplayName() {
        // Upper-cases the first letter, e.g. "sorter" becomes "Sorter". It is reached only from
        // the modal, which opens only after a click has set trainingType.
        return trainingType.substring(0, 1).toUpperCase() + trainingType.substring(1);
    }

    /**
     * Get cost for currently selected training type
     */
    protected abstract long getTrainingCost();

    // JobButton inner class
    public static class JobButton {
        /**
         * Immutable label, type id and cost for one grid cell; render and click handling read only
         * the label and type id.
         */
        public final String displayName;
        public final String jobTypeInternal;
        public final long cost;
        
        public JobButton(String displayName, String jobTypeInternal, long cost) {
            this.displayName = displayName;
            this.jobTypeInternal = jobTypeInternal;
            this.cost = cost;
        }
    }
}
