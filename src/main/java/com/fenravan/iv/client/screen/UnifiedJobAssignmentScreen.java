/*
 * Lists the citizens the server reports for one job block and lets the player hire or convert one
 * of them into that block's job. init sizes and centres the panel, asks the server for candidates
 * and adds the bottom buttons. updateCitizenData later fills the list, and updateHireButtons
 * rebuilds one button per visible row from availableCitizens and scrollOffset. renderCitizensList,
 * getHoveredCitizenIndex and updateHireButtons each recompute the same row geometry, so the three
 * must change together. A hire click sends the assignment to the server and closes the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.citizen.job.CitizenScanner;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.job.AssignJobToCitizenC2S;
import com.fenravan.iv.net.c2s.job.RequestAvailableCitizensC2S;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Job assignment screen for a job block
 */
public class UnifiedJobAssignmentScreen extends Screen {
    /**
     * Used only to log each incoming citizen update.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(UnifiedJobAssignmentScreen.class);
    
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/job_assignment.png");
    
    private final BlockPos jobBlockPos;
    private final String jobType;
    private final String blockDisplayName;
    /**
     * Filled only by updateCitizenData and emptied by every scan, so it stays empty between a
     * request and the server's reply.
     */
    private List<CitizenScanner.AvailableCitizen> availableCitizens = new ArrayList<>();
    /**
     * Holds the per-row buttons apart from the close and refresh buttons, so a rebuild removes
     * only these.
     */
    private final List<Button> hireButtons = new ArrayList<>();
    /**
     * List index of the first visible row; mouseScrolled keeps it between 0 and the list size
     * minus 8.
     */
    private int scrollOffset = 0;
    /**
     * List index under the cursor, or -1 when no row is hovered.
     */
    private int hoveredCitizen = -1;
    /**
     * Time of the last scan request in milliseconds; render compares the clock against it to
     * rescan every 10 seconds.
     */
    private long lastScanTime = 0;
    
    // UI dimensions
    private int imageWidth;
    /**
     * Panel size and top-left corner are set in init from the screen size and stay zero until init
     * runs.
     */
    private int imageHeight;
    private int leftPos;
    private int topPos;
    
    public UnifiedJobAssignmentScreen(BlockPos pos, String jobType, String blockDisplayName) {
        // The translated title text serves as a format pattern with blockDisplayName as its
        // argument; renderBg formats it the same way again for the drawn title.
        super(Component.literal(String.format(Component.translatable("screen.intelligentvillagers.job_assignment.title").getString(), blockDisplayName)));
        this.jobBlockPos = pos;
        this.jobType = jobType;
        this.blockDisplayName = blockDisplayName;
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Dynamic sizing based on screen size
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        // Centring example: a 480-wide screen with a 320-wide panel gives leftPos (480 - 320) / 2
        // = 80.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        
        // Scan for available citizens
        scanForCitizens();
        
        // Update hire buttons
        updateHireButtons();
        
        // Close button - positioned at bottom right with proper margins
        int btnW = imageWidth / 5;
        // The scan and the hire buttons come before this because both need the panel size and
        // corner. Both bottom buttons are a fifth of the panel wide and sit 30 pixels above its
        // bottom edge; close is inset 10 pixels from the right and refresh 10 pixels from the
        // left.
        Button closeButton = Button.builder(
            Component.literal("§c" + Component.translatable("screen.intelligentvillagers.job_assignment.close").getString()),
            b -> this.onClose()
        ).bounds(leftPos + imageWidth - btnW - 10, topPos + imageHeight - 30, btnW, 20).build();
        addRenderableWidget(closeButton);

        // Refresh button - positioned at bottom left with proper margins
        Button refreshButton = Button.builder(
            Component.literal("§e" + Component.translatable("screen.intelligentvillagers.job_assignment.refresh").getString()),
            b -> scanForCitizens()
        ).bounds(leftPos + 10, topPos + imageHeight - 30, btnW, 20).build();
        // Refresh rescans at once, which also resets lastScanTime, so the automatic 10-second
        // rescan counts from this click.
        addRenderableWidget(refreshButton);
    }
    
    /**
     * Does not call the superclass render and draws everything itself: the dimming overlay first,
     * then the panel and rows, then all widgets on top.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dark background overlay
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);
        
        // Background panel
        renderBg(graphics, partialTick, mouseX, mouseY);
        
        // Render all widgets
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
        
        // Check for hovered citizen
        hoveredCitizen = getHoveredCitizenIndex(mouseX, mouseY);
        
        // Auto-refresh every 10 seconds
        if (System.currentTimeMillis() - lastScanTime > 10000) {
            // hoveredCitizen is computed after the rows are drawn, so the highlight reflects the
            // previous frame. Once more than 10000 ms have passed since the last request, the list
            // is cleared and requested again, so it shows no rows until the reply arrives.
            scanForCitizens();
        }
    }
    
    /**
     * Vertical positions scale with imageHeight against a 350-pixel reference. At 350 the header
     * sits 55 pixels down and rows start at 75; at 280 these become 44 and 60 by integer division.
     * The job type and block position rows stay at fixed offsets of 25 and 37.
     */
    private void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        
        // Main background
        graphics.fill(x, y, x + imageWidth, y + imageHeight, 0xC0101010);
        
        // Title
        String title = "§6" + String.format(Component.translatable("screen.intelligentvillagers.job_assignment.title").getString(), blockDisplayName);
        int centerX = x + imageWidth / 2;
        int titleWidth = this.font.width(title);
        graphics.drawString(this.font, title, centerX - titleWidth / 2, y + 8, 0xFFD700, true);
        
        // Job info section - dynamic positioning
        int margin = imageWidth / 40;
        // margin is a fortieth of the panel width (8 pixels on a 320-wide panel), and the hire
        // buttons use the same inset on the right.
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.job_assignment.job_type").getString() + " §f" + jobType, x + margin, y + 25, 0xFFFFFFFF, false);
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.job_assignment.location").getString() + " §f" + jobBlockPos.toShortString(), x + margin, y + 37, 0xFFFFFFFF, false);
        
        // Available citizens section header - dynamic positioning
        int headerY = y + (imageHeight * 55 / 350);
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.job_assignment.available_citizens").getString(), x + margin, headerY, 0xFFFFFFFF, false);
        // The translated count text is formatted with the list size and placed at 63% of the panel
        // width on the header row.
        graphics.drawString(this.font, "§7" + String.format(Component.translatable("screen.intelligentvillagers.job_assignment.found").getString(), availableCitizens.size()), x + (imageWidth * 63 / 100), headerY, 0xFFFFFFFF, false);
        
        // Citizens list - dynamic positioning
        renderCitizensList(graphics, x + margin, y + (imageHeight * 75 / 350));
    }
    
    /**
     * Draws at most 8 rows starting at scrollOffset. Each row is 370/400 of the panel wide and
     * 28/350 of its height tall, spaced 30/350 apart, so at imageHeight 350 rows are 28 pixels
     * tall with a 2-pixel gap. getHoveredCitizenIndex and updateHireButtons must use the same
     * numbers, or the hover areas and buttons stop lining up with the drawn rows.
     */
    private void renderCitizensList(GuiGraphics graphics, int startX, int startY) {
        int maxDisplay = 8;
        int itemW = imageWidth * 370 / 400;
        int itemH = imageHeight * 28 / 350;
        int itemSpacing = imageHeight * 30 / 350;
        // Distance column offset scales with panel width
        int distCol  = imageWidth / 2;
        for (int i = scrollOffset; i < Math.min(availableCitizens.size(), scrollOffset + maxDisplay); i++) {
            CitizenScanner.AvailableCitizen citizen = availableCitizens.get(i);
            int displayIndex = i - scrollOffset;
            int itemY = startY + (displayIndex * itemSpacing);
            
            // Background for citizen row
            boolean isHovered = (i == hoveredCitizen);
            // The hovered row gets a translucent white fill and every other row a translucent
            // black fill.
            int bgColor = isHovered ? 0x80FFFFFF : 0x40000000;
            graphics.fill(startX, itemY, startX + itemW, itemY + itemH, bgColor);
            
            // Citizen name
            String citizenName = citizen.name();
            graphics.drawString(this.font, "§f" + citizenName, startX + 5, itemY + 3, 0xFFFFFFFF, false);
            
            // Current job with color coding
            String currentJob = citizen.currentJob().isEmpty() ? Component.translatable("screen.intelligentvillagers.job_assignment.unemployed").getString() : citizen.currentJob();
            int jobColor = citizen.isAvailableForJob() ? 0xFF00FF00 : 0xFFFF7700; // Green if available, orange if has job
            graphics.drawString(this.font, currentJob, startX + 5, itemY + 15, jobColor, false);
            
            // Distance
            String distanceText = String.format("%.1fm", citizen.distanceFromBlock());
            // Distance is printed with one decimal, so 12.34 becomes "12.3m", in a column starting
            // at half the panel width; the following or idle state sits below it.
            graphics.drawString(this.font, "§7" + distanceText, startX + distCol, itemY + 3, 0xFFFFFFFF, false);
            
            // Following status
            if (citizen.isFollowing()) {
                graphics.drawString(this.font, "§a♦ " + Component.translatable("screen.intelligentvillagers.job_assignment.following").getString(), startX + distCol, itemY + 15, 0xFF00FF00, false);
            } else {
                graphics.drawString(this.font, "§7◯ " + Component.translatable("screen.intelligentvillagers.job_assignment.idle").getString(), startX + distCol, itemY + 15, 0xFFFFFFFF, false);
            }
        }
    }
    
    /**
     * Removes the previous row buttons from the screen, then adds one for each visible row. Each
     * uses the drawn rows' start and spacing, shifted 2 pixels down so the 20-pixel button sits
     * inside the row. It must run whenever availableCitizens, scrollOffset or the panel size
     * changes.
     */
    private void updateHireButtons() {
        // Remove old buttons
        for (Button btn : hireButtons) {
            removeWidget(btn);
        }
        hireButtons.clear();
        
        // Create new buttons for visible citizens
        int maxDisplay = 8;
        int startY = topPos + (imageHeight * 75 / 350);
        int itemSpacing = imageHeight * 30 / 350;
        
        for (int i = scrollOffset; i < Math.min(availableCitizens.size(), scrollOffset + maxDisplay); i++) {
            CitizenScanner.AvailableCitizen citizen = availableCitizens.get(i);
            int displayIndex = i - scrollOffset;
            int buttonY = startY + (displayIndex * itemSpacing) + 2;
            
            // Button text and state
            String buttonText;
            boolean enabled;
            
            // There are three cases. A citizen that can become jobType and is available gets an
            // enabled hire label; one that can but is not available gets an enabled convert label;
            // one that cannot gets a disabled incompatible label. Both enabled cases trigger the
            // same assignJob call.
            if (citizen.canBecomeJob(jobType)) {
                if (citizen.isAvailableForJob()) {
                    buttonText = "§a" + Component.translatable("screen.intelligentvillagers.job_assignment.hire").getString();
                    enabled = true;
                } else {
                    buttonText = "§6" + Component.translatable("screen.intelligentvillagers.job_assignment.convert").getString();
                    enabled = true;
                }
            } else {
                buttonText = "§c" + Component.translatable("screen.intelligentvillagers.job_assignment.incompatible").getString();
                enabled = false;
            }
            
            // Each button's handler keeps the UUID of its own row's citizen, read when the button
            // is built.
            final UUID citizenUUID = citizen.uuid();
            int hireBtnW = imageWidth / 5;
            Button hireButton = Button.builder(
                Component.literal(buttonText),
                b -> assignJob(citizenUUID)
            ).bounds(leftPos + imageWidth - hireBtnW - (imageWidth / 40), buttonY, hireBtnW, 20).build();
            // Disabled buttons are still added and drawn, so every visible row shows a label.
            hireButton.active = enabled;
            
            hireButtons.add(hireButton);
            addRenderableWidget(hireButton);
        }
    }
    
    /**
     * Sends the citizen UUID, jobType and block position to the server, posts a status line to the
     * local player and closes at once, without waiting for a result.
     */
    private void assignJob(UUID citizenUUID) {
        PacketDistributor.sendToServer(
            new AssignJobToCitizenC2S(citizenUUID, jobType, jobBlockPos)
        );
        
        // Show message
        Minecraft.getInstance().player.sendSystemMessage(
            Component.literal("§6[Job Assignment] §7Assigning citizen to " + jobType + "...")
        );
        
        this.onClose(); // Close the screen after initiating assignment
    }
    
    private void scanForCitizens() {
        // The time is recorded before the player check, so when no player or level exists the
        // automatic rescan waits the full 10 seconds instead of retrying every frame.
        lastScanTime = System.currentTimeMillis();
        
        // Only scan while a player and level are present
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        
        // Send request to server for real citizen data
        availableCitizens.clear();
        // Clearing first drops the old rows and their buttons. The answer arrives later through
        // updateCitizenData, so both button rebuilds here run on the empty list.
        updateHireButtons();
        
        // Request available citizens from server
        RequestAvailableCitizensC2S packet = new RequestAvailableCitizensC2S(jobBlockPos, jobType);
        PacketDistributor.sendToServer(packet);
        
        // Initialize empty button list
        updateHireButtons();
    }
    
    /**
     * Uses renderCitizensList's row geometry with inclusive bounds and returns the list index, not
     * the visible position, matching how rows compare against hoveredCitizen. A cursor in a
     * 2-pixel gap or outside every row gives -1.
     */
    private int getHoveredCitizenIndex(int mouseX, int mouseY) {
        int margin = imageWidth / 40;
        int startX = leftPos + margin;
        int startY = topPos + (imageHeight * 75 / 350);
        int maxDisplay = 8;
        int itemW = imageWidth * 370 / 400;
        int itemH = imageHeight * 28 / 350;
        int itemSpacing = imageHeight * 30 / 350;
        
        for (int i = scrollOffset; i < Math.min(availableCitizens.size(), scrollOffset + maxDisplay); i++) {
            int displayIndex = i - scrollOffset;
            int itemY = startY + (displayIndex * itemSpacing);
            
            if (mouseX >= startX && mouseX <= startX + itemW && 
                mouseY >= itemY && mouseY <= itemY + itemH) {
                return i;
            }
        }
        return -1;
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        // With 11 citizens maxScroll is 3, so offsets 0 to 3 show rows 0-7 through 3-10; with 8 or
        // fewer it is 0 and scrolling has no effect.
        int maxScroll = Math.max(0, availableCitizens.size() - 8); // Last offset that still fills the list
        
        // A positive deltaY moves one row toward the top and a negative one moves one row down,
        // whatever the size of the delta; zero leaves the offset unchanged.
        if (deltaY > 0) {
            // Scroll up
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (deltaY < 0) {
            // Scroll down
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        
        // Buttons are rebuilt on every scroll event, and returning true marks the event as
        // handled.
        updateHireButtons();
        return true;
    }
    
    /**
     * Replaces the list with the converted server entries, returns to the top and rebuilds the
     * buttons; an empty input leaves the screen with no rows.
     */
    public void updateCitizenData(List<AvailableCitizensS2C.CitizenInfo> citizenInfos) {
        this.availableCitizens.clear();
        
        for (AvailableCitizensS2C.CitizenInfo info : citizenInfos) {
            availableCitizens.add(info.toAvailableCitizen());
        }
        
        // Reset scroll and update UI
        this.scrollOffset = 0;
        this.updateHireButtons();
        
        LOGGER.info("Updated citizen data: {} citizens available for {}", availableCitizens.size(), jobType);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while this screen is open.
        return false;
    }
}
