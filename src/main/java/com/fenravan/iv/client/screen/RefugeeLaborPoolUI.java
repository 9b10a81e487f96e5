/*
 * Shows a client screen that matches a fixed local list of refugees to job positions, lets the
 * player auto-assign them, and sends the result to the server. The constructor fills both lists.
 * init places three buttons around a centered 520 by 380 window, and render redraws the two
 * columns and a statistics line from the same lists every frame. Auto-assign changes the shared
 * refugee and job objects in place, linking each refugee and its job in both directions. Confirm
 * walks the refugees, sends one AssignJobC2S per assigned refugee, and closes the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.refugee.AssignJobC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refugee Labor Pool UI - Central job assignment interface.
 * 
 * Features:
 * - Match refugees to open job positions by skill
 * - Display skill levels and current job assignments
 * - Auto-assign button for optimal matching
 * - Skill details hint button
 * - Show assignment count, average satisfaction and total wages
 * 
 * Integrates with:
 * - AssignJobC2S packet for server-side job assignment
 */
public class RefugeeLaborPoolUI extends Screen {
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeLaborPoolUI.class);
    private static final int WINDOW_WIDTH = 520;
    private static final int WINDOW_HEIGHT = 380;

    // Data structures for UI representation
    static class LaborRefugee {
        String id;
        String name;
        String primarySkill;
        int skillLevel;
        /**
         * Back-link to the job whose assignedRefugees list holds this refugee. A null value means
         * unassigned, and it decides the box colour, the job label and whether the refugee counts
         * toward wages in the stats.
         */
        JobPosition currentJob = null;
        /**
         * Starts at 70 and rises by 15 each time auto-assign places the refugee, capped at 100
         * (70, 85, 100).
         */
        float satisfaction = 70f;

        LaborRefugee(String id, String name, String skill, int level) {
            this.id = id;
            this.name = name;
            this.primarySkill = skill;
            this.skillLevel = level;
        }
    }

    static class JobPosition {
        String id;
        String jobName;
        String requiredSkill;
        int requiredLevel;
        int salary;
        /**
         * Mirror of LaborRefugee.currentJob. Its size against maxSlots gives the free-slot count
         * shown in the job box and used by the full check.
         */
        List<LaborRefugee> assignedRefugees = new ArrayList<>();
        int maxSlots = 5;
        String description;

        JobPosition(String id, String name, String skill, int level, int salary, String desc) {
            this.id = id;
            this.jobName = name;
            this.requiredSkill = skill;
            this.requiredLevel = level;
            this.salary = salary;
            this.description = desc;
        }

        /**
         * Checks only level and free slots, not whether the skill name matches, so a level-4
         * refugee passes every job that needs level 4 or less. A refugee already sitting in a full
         * job fails this check for that same job.
         */
        boolean canAssign(LaborRefugee refugee) {
            return refugee.skillLevel >= requiredLevel && assignedRefugees.size() < maxSlots;
        }

        /**
         * Unlinks the refugee from its previous job's list before adding it here, so a refugee is
         * in at most one list. It does not call canAssign, so the caller must check capacity and
         * level first.
         */
        void assign(LaborRefugee refugee) {
            if (refugee.currentJob != null) {
                refugee.currentJob.assignedRefugees.remove(refugee);
            }
            assignedRefugees.add(refugee);
            refugee.currentJob = this;
        }
    }

    /**
     * Built once in the constructor and then mutated in place. loadData runs only from the
     * constructor, so each new screen starts with fresh objects and no assignments.
     */
    private List<LaborRefugee> refugees = new ArrayList<>();
    private List<JobPosition> availableJobs = new ArrayList<>();
    private LaborRefugee selectedRefugee = null;
    private JobPosition selectedJob = null;
    private int leftPos, topPos;
    private int scrollOffset = 0;

    public RefugeeLaborPoolUI() {
        super(Component.translatable("screen.intelligentvillagers.refugee_labor.title"));
        // Data is loaded before init, so the first render already has both lists to draw.
        loadData();
        LOGGER.info("RefugeeLaborPoolUI opened");
    }

    /**
     * Each of the eight jobs needs a different skill, and every refugee's skill matches exactly
     * one of them.
     */
    private void loadData() {
        // Example refugee pool
        refugees.add(new LaborRefugee("r1", "Ahmad", "Agriculture", 4));
        refugees.add(new LaborRefugee("r2", "Fatima", "Cooking", 5));
        refugees.add(new LaborRefugee("r3", "Hassan", "Construction", 3));
        refugees.add(new LaborRefugee("r4", "Leila", "Medicine", 4));
        refugees.add(new LaborRefugee("r5", "Omar", "Labor", 2));
        refugees.add(new LaborRefugee("r6", "Maryam", "Trading", 4));
        refugees.add(new LaborRefugee("r7", "Ibrahim", "Combat", 3));
        refugees.add(new LaborRefugee("r8", "Yasmin", "Teaching", 5));

        // Available job positions
        availableJobs.add(new JobPosition("j1", "Farmer", "Agriculture", 2, 150, "Work the fields"));
        availableJobs.add(new JobPosition("j2", "Chef", "Cooking", 3, 180, "Prepare meals"));
        availableJobs.add(new JobPosition("j3", "Builder", "Construction", 3, 200, "Construct buildings"));
        availableJobs.add(new JobPosition("j4", "Doctor", "Medicine", 4, 250, "Heal the sick"));
        availableJobs.add(new JobPosition("j5", "Laborer", "Labor", 1, 120, "General work"));
        availableJobs.add(new JobPosition("j6", "Merchant", "Trading", 3, 210, "Buy and sell"));
        availableJobs.add(new JobPosition("j7", "Soldier", "Combat", 3, 220, "Defend the city"));
        availableJobs.add(new JobPosition("j8", "Teacher", "Teaching", 4, 200, "Educate citizens"));

        LOGGER.debug("Loaded {} refugees and {} job positions", refugees.size(), availableJobs.size());
    }

    @Override
    protected void init() {
        super.init();
        // Integer division centers the window, for example a width of 854 gives (854 - 520) / 2 =
        // 167. A screen narrower than 520 gives a negative offset.
        this.leftPos = (width - WINDOW_WIDTH) / 2;
        this.topPos = (height - WINDOW_HEIGHT) / 2;

        // Clears old widgets so that init can run again after a resize and still leave exactly
        // three buttons.
        this.clearWidgets();

        // Buttons
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_labor.auto_assign"),
                button -> autoAssignRefugees()
        ).bounds(leftPos + 10, topPos + WINDOW_HEIGHT - 30, 90, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_labor.skill_details"),
                button -> showSkillDetails()
        ).bounds(leftPos + 110, topPos + WINDOW_HEIGHT - 30, 90, 20).build());

        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.refugee_labor.confirm"),
                button -> confirmAssignments()
        ).bounds(leftPos + WINDOW_WIDTH - 100, topPos + WINDOW_HEIGHT - 30, 90, 20).build());

        LOGGER.debug("RefugeeLaborPoolUI initialized");
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderTransparentBackground(guiGraphics);

        // Main window panel
        guiGraphics.fill(leftPos, topPos, leftPos + WINDOW_WIDTH, topPos + WINDOW_HEIGHT, 0xC0101010);
        guiGraphics.fill(leftPos - 1, topPos - 1, leftPos + WINDOW_WIDTH + 1, topPos + WINDOW_HEIGHT + 1, 0xFF333333);

        // Header
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.header"),
                leftPos + 10, topPos + 12, 0xFFD700);

        // Two-column layout: Refugees | Job Positions
        int leftColX = leftPos + 10;
        // 270 is the 10 px margin plus the 240 px box width plus a 20 px gap between the columns.
        int rightColX = leftPos + 270;
        int contentY = topPos + 35;

        // Left side: Available Refugees
        drawRefugeeColumn(guiGraphics, leftColX, contentY, mouseX, mouseY);

        // Right side: Job Positions
        drawJobColumn(guiGraphics, rightColX, contentY, mouseX, mouseY);

        // Bottom: Statistics
        drawLaborStats(guiGraphics);

        // Buttons are drawn here, after the panel and columns, so they sit on top of them.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawRefugeeColumn(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.available_refugees"),
                x, y - 20, 0xFFAAA500);

        int currentY = y;

        // Draws at most five entries, 52 px apart (a 48 px box and a 4 px gap). The fifth box ends
        // at topPos + 291, above the stats line at topPos + 330. Later entries are not drawn.
        for (int i = 0; i < 5 && i < refugees.size(); i++) {
            LaborRefugee refugee = refugees.get(i);
            drawRefugeeBox(guiGraphics, refugee, x, currentY, mouseX, mouseY);
            currentY += 52;
        }
    }

    private void drawRefugeeBox(GuiGraphics guiGraphics, LaborRefugee refugee, int x, int y, int mouseX, int mouseY) {
        int width = 240;
        int height = 48;

        // Box color varies by assignment status
        int backgroundColor = (refugee.currentJob != null) ? 0xFF00FF00 : 0xC0202020;
        // An assigned refugee gets an opaque green box, and an unassigned one gets the translucent
        // dark box.
        guiGraphics.fill(x, y, x + width, y + height, backgroundColor);
        guiGraphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF333333);

        // Name and skill
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.refugee_name", refugee.name),
                x + 5, y + 5, 0xFFFFFFFF);
        // Level 4 or higher shows two dots, level 3 shows one, and lower levels show none. A
        // level-5 refugee therefore looks the same as a level-4 one.
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.skill_display",
                        refugee.primarySkill, (refugee.skillLevel >= 4) ? "●●" : (refugee.skillLevel >= 3) ? "●" : ""),
                x + 5, y + 18, 0xFF00AAAA);

        // Assignment status
        String jobDisplay = (refugee.currentJob != null) ? refugee.currentJob.jobName : "Unassigned";
        // Green for assigned and red for unassigned.
        int jobColor = (refugee.currentJob != null) ? 0xFF00FF00 : 0xFFAA0000;
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.current_job", jobDisplay),
                x + 5, y + 32, jobColor);
    }

    private void drawJobColumn(GuiGraphics guiGraphics, int x, int y, int mouseX, int mouseY) {
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.available_positions"),
                x, y - 20, 0xFFAAA500);

        int currentY = y;

        for (int i = 0; i < 5 && i < availableJobs.size(); i++) {
            JobPosition job = availableJobs.get(i);
            drawJobBox(guiGraphics, job, x, currentY, mouseX, mouseY);
            currentY += 52;
        }
    }

    private void drawJobBox(GuiGraphics guiGraphics, JobPosition job, int x, int y, int mouseX, int mouseY) {
        int width = 240;
        int height = 48;
        // Zero or fewer free slots switches the box to solid grey.
        int availableSlots = job.maxSlots - job.assignedRefugees.size();

        // Background color based on availability
        int backgroundColor = (availableSlots > 0) ? 0xC0202020 : 0xFF555555;
        guiGraphics.fill(x, y, x + width, y + height, backgroundColor);
        guiGraphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, 0xFF333333);

        // Job name and requirements
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.job_name", job.jobName),
                x + 5, y + 5, 0xFFFFFFFF);
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.required_skill",
                        job.requiredSkill, job.requiredLevel),
                x + 5, y + 18, 0xFF00AAAA);

        // Salary and slots
        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.salary_slots",
                        job.salary, job.assignedRefugees.size(), job.maxSlots),
                x + 5, y + 32, 0xFF00FF00);
    }

    private void drawLaborStats(GuiGraphics guiGraphics) {
        int unassigned = (int) refugees.stream().filter(r -> r.currentJob == null).count();
        int assigned = refugees.size() - unassigned;
        // Averages over every refugee, assigned or not. orElse(0) covers an empty list.
        float avgSatisfaction = (float) refugees.stream().mapToDouble(r -> r.satisfaction).average().orElse(0);
        // After one auto-assign on the loaded data, all eight refugees land in the job of their
        // own skill. The line then shows 8/8, an average of 85 and wages of
        // 150+180+200+250+120+210+220+200 = 1530.
        int totalWages = refugees.stream()
                .filter(r -> r.currentJob != null)
                .mapToInt(r -> r.currentJob.salary)
                .sum();

        String stats = String.format("Assigned: %d/%d | Avg Satisfaction: %.0f%% | Total Wages: %d V",
                assigned, refugees.size(), avgSatisfaction, totalWages);

        guiGraphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.refugee_labor.stats",
                        assigned, refugees.size(), avgSatisfaction, totalWages),
                leftPos + 10, topPos + WINDOW_HEIGHT - 50, 0xFF00AAAA);
    }

    /**
     * Greedy and in list order: each refugee takes the best-scoring job that still has a slot at
     * that moment. Earlier refugees can fill a job before later ones are scored.
     */
    private void autoAssignRefugees() {
        LOGGER.info("Auto-assigning refugees to optimal jobs");
        
        for (LaborRefugee refugee : refugees) {
            JobPosition bestJob = null;
            // Starts at -1 so the first eligible job, which always scores at least 20, is taken.
            int bestMatch = -1;

            for (JobPosition job : availableJobs) {
                if (job.canAssign(refugee)) {
                    int matchScore = 0;
                    
                    // Perfect match: same skill
                    if (job.requiredSkill.equals(refugee.primarySkill)) {
                        matchScore += refugee.skillLevel * 10;
                    }
                    
                    // Requirement match
                    if (refugee.skillLevel >= job.requiredLevel) {
                        matchScore += 20;
                    }

                    // A strict comparison keeps the earliest job in the list on ties. For example,
                    // a level-2 Labor refugee scores 20 for Farmer first, then 40 for Laborer,
                    // which wins.
                    if (matchScore > bestMatch) {
                        bestMatch = matchScore;
                        bestJob = job;
                    }
                }
            }

            // Null when every job needs a higher level or is full. The refugee then keeps whatever
            // job it already had.
            if (bestJob != null) {
                bestJob.assign(refugee);
                // Adds 15 on every placement, including re-placing into the same job on a later
                // click.
                refugee.satisfaction = Math.min(100, refugee.satisfaction + 15);
                LOGGER.debug("Assigned {} to {}", refugee.name, bestJob.jobName);
            }
        }

        // The true flag shows the text in the action bar instead of chat.
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_labor.auto_assign_complete"),
                true);
    }

    private void showSkillDetails() {
        LOGGER.info("Showing skill details");
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_labor.skill_details_hint"),
                true);
    }

    /**
     * Sends one packet per assigned refugee, then closes the screen. A refugee whose id fails to
     * parse as a UUID is logged and skipped, and not counted in "assigned", so the confirmation
     * message counts only the packets actually sent.
     */
    private void confirmAssignments() {
        int assigned = 0;
        for (LaborRefugee refugee : refugees) {
            if (refugee.currentJob != null) {
                // Send AssignJobC2S packet to server
                try {
                    // The packet carries the job's display name, not its id.
                    AssignJobC2S packet = new AssignJobC2S(
                        UUID.fromString(refugee.id),
                        refugee.currentJob.jobName
                    );
                    // The empty array means no extra payloads go along with this one.
                    PacketDistributor.sendToServer(packet, new CustomPacketPayload[0]);
                    assigned++;
                    LOGGER.info("Sent AssignJob packet for {} to {}", refugee.id, refugee.currentJob.jobName);
                } catch (IllegalArgumentException e) {
                    LOGGER.error("Invalid refugee ID format: {}", refugee.id, e);
                }
            }
        }

        LOGGER.info("Confirming {} refugee job assignments", assigned);
        // The false flag sends the count to chat, so it stays visible after the screen closes.
        minecraft.player.displayClientMessage(
                Component.translatable("screen.intelligentvillagers.refugee_labor.assignments_confirmed", assigned),
                false);
        // Closes right after sending. Local assignments are not kept in this screen once it
        // closes.
        onClose();
    }

    @Override
    public void onClose() {
        super.onClose();
        LOGGER.info("RefugeeLaborPoolUI closed");
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open in single-player.
        return false;
    }
}
