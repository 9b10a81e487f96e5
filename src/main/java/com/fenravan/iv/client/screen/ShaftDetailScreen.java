/*
 * Shows and edits one mine shaft's settings in a dialog opened from a MineScreen. Container size,
 * transport level, unload level and the Dixi-Klo purchase take effect at once: each click writes
 * into the ShaftData passed in and sends a MineShaftUpgradeC2S with a command code and value. Cart
 * driver and unload crane choices are instead held as indices into a filtered miner list and sent
 * only when Accept is pressed; hasUnsavedChanges compares them with the indices captured at
 * construction or at the last save. After each change, updateButtonStates recomputes every
 * widget's active and visible flags from ShaftData and ClientResearchData, so all widgets must
 * exist before it runs. Closing sends a sync request for the mine and returns to the parent
 * screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.data.ClientResearchData;
import com.fenravan.iv.net.c2s.mine.MineRequestSyncC2S;
import com.fenravan.iv.net.c2s.mine.MineShaftUpgradeC2S;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI Screen to edit details of an individual mine shaft.
 */
public class ShaftDetailScreen extends Screen {

    // ==================== Colors ====================
    private static final int COLOR_BG = 0xE0202030;
    /**
     * Fill colour of the inner content panel, drawn over COLOR_BG.
     */
    private static final int COLOR_PANEL = 0xE0303040;
    private static final int COLOR_LABEL = 0xFFCCCCCC;
    private static final int COLOR_VALUE = 0xFFFFFFFF;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_SUCCESS = 0xFF00FF00;
    /**
     * Used for level 1 names, the upgrade warning and the no-miners notice.
     */
    private static final int COLOR_WARNING = 0xFFFFAA00;
    private static final int COLOR_PENDING = 0xFFFF6600;
    private static final int COLOR_ACTIVE = 0xFF4488FF;

    // ==================== State ====================
    private final MineScreen parentScreen;
    /**
     * Identifies the mine in every packet this screen sends.
     */
    private final BlockPos minePos;
    /**
     * The passed-in shaft record; this screen writes its levels, container sizes, miner UUIDs and
     * pending flags directly, so render shows a change before any server reply.
     */
    private final MineScreen.ShaftData shaftData;
    /**
     * Only miners whose assignedShaftId equals this shaft's id, in the parent's order; the two
     * role indices point into this list, so its order is the cycling order.
     */
    private final List<MineScreen.MinerData> availableMiners;
    
    /**
     * Valid values are -1 through availableMiners.size() - 1, kept in that range by the cycle
     * methods and the constructor.
     */
    private int cartDriverIndex = -1; // -1 means none
    private int unloadCraneIndex = -1;
    /**
     * Snapshot of the role indices from construction or the last save; checkForChanges compares
     * against these to decide whether Accept is enabled.
     */
    private int originalCartDriverIndex = -1;
    private int originalUnloadCraneIndex = -1;
    /**
     * Tracks only the two miner roles; container, transport, unload and Dixi-Klo changes are sent
     * at once and never set this.
     */
    private boolean hasUnsavedChanges = false;

    // ==================== Layout Dimensions ====================
    private int imageWidth;
    private int imageHeight;
    /**
     * Top-left corner of the dialog in screen coordinates, recomputed with the size each time init
     * runs and read by render.
     */
    private int leftPos;
    private int topPos;

    // ==================== Widgets ====================
    // Container X settings
    private Button containerXMinusBtn;
    private Button containerXPlusBtn;
    
    // Container Z settings
    private Button containerZMinusBtn;
    private Button containerZPlusBtn;
    
    // Transport settings
    private Button transportLevel0Btn;
    private Button transportLevel1Btn;
    private Button transportLevel2Btn;
    private Button transportLevel3Btn;
    
    // Unload settings
    private Button unloadLevel0Btn;
    private Button unloadLevel1Btn;
    private Button unloadLevel2Btn;
    private Button unloadLevel3Btn;
    
    // Miner Assignments
    private Button cartDriverBtn;
    private Button unloadCraneBtn;
    
    // Dixi-Klo
    private Button dixiKloBtn;
    /**
     * Sent as the value argument of the purchase packet and inserted into the buy button's label.
     */
    private static final int DIXI_KLO_COST = 10000;
    
    // Dialog controls
    private Button acceptBtn;
    private Button backBtn;

    /**
     * Example: if the parent lists miners A (this shaft), B (another shaft) and C (this shaft),
     * availableMiners becomes [A, C], and a stored cart driver equal to C's uuid gives
     * cartDriverIndex 1.
     */
    public ShaftDetailScreen(MineScreen parent, BlockPos minePos, MineScreen.ShaftData shaft) {
        super(Component.translatable("screen.intelligentvillagers.shaft_detail.title", shaft.name));
        this.parentScreen = parent;
        this.minePos = minePos;
        this.shaftData = shaft;
        
        // Filter miners who are assigned to this shaft
        this.availableMiners = new ArrayList<>();
        for (var m : parent.getMiners()) {
            // Miners with a null assignedShaftId are skipped, since equals with a null argument
            // returns false.
            if (shaft.id.equals(m.assignedShaftId)) {
                availableMiners.add(m);
            }
        }
        
        // Find indices of currently assigned cart driver and unload crane operator
        for (int i = 0; i < availableMiners.size(); i++) {
            var m = availableMiners.get(i);
            // The null checks cover shafts with no one assigned; a stored UUID that matches no
            // filtered miner leaves the index at -1, so the button shows none.
            if (shaft.cartDriverMiner != null && shaft.cartDriverMiner.equals(m.uuid)) {
                cartDriverIndex = i;
            }
            if (shaft.unloadCraneMiner != null && shaft.unloadCraneMiner.equals(m.uuid)) {
                unloadCraneIndex = i;
            }
        }
        
        // Store original values to track changes
        this.originalCartDriverIndex = cartDriverIndex;
        this.originalUnloadCraneIndex = unloadCraneIndex;
    }

    /**
     * Widgets are placed top-down from topPos + 55 with fixed y steps (30, 30, 40, 30); render
     * walks the same offsets for its labels, so changing spacing in one place needs the same
     * change in the other.
     */
    @Override
    protected void init() {
        // Calculate screen size and position
        int screenWidth = UIConstants.dynamicWidth(this.width);
        int screenHeight = UIConstants.dynamicHeight(this.height);

        this.imageWidth = screenWidth;
        this.imageHeight = screenHeight;

        this.leftPos = UIConstants.centerWindowX(this.width, this.imageWidth);
        this.topPos = UIConstants.centerWindowY(this.height, this.imageHeight);

        // Same padding as render, which keeps the widgets inside the content panel drawn there.
        int padding = 15;
        int listWidth = imageWidth - (padding * 2);
        
        int y = topPos + 55;
        int x = leftPos + padding;
        
        // ===== Container X/Z Settings =====
        int containerBtnWidth = 20;
        // The minus button spans x+35 to x+55 and the plus button starts at x+85, leaving a
        // 30-pixel gap where render draws the current value at x+60.
        int containerValueWidth = 30;
        
        // X buttons
        containerXMinusBtn = Button.builder(Component.literal("-"), btn -> changeContainerSizeX(-1))
                .bounds(x + 35, y, containerBtnWidth, 20).build();
        addRenderableWidget(containerXMinusBtn);
        
        containerXPlusBtn = Button.builder(Component.literal("+"), btn -> changeContainerSizeX(1))
                .bounds(x + 35 + containerValueWidth + containerBtnWidth, y, containerBtnWidth, 20).build();
        addRenderableWidget(containerXPlusBtn);
        
        // Z buttons
        int zYOffset = listWidth / 2;
        containerZMinusBtn = Button.builder(Component.literal("-"), btn -> changeContainerSizeZ(-1))
                .bounds(x + zYOffset + 35, y, containerBtnWidth, 20).build();
        addRenderableWidget(containerZMinusBtn);
        
        containerZPlusBtn = Button.builder(Component.literal("+"), btn -> changeContainerSizeZ(1))
                .bounds(x + zYOffset + 35 + containerValueWidth + containerBtnWidth, y, containerBtnWidth, 20).build();
        addRenderableWidget(containerZPlusBtn);
        
        y += 30;
        
        // ===== Transport Level Selection =====
        int transportBtnWidth = (listWidth - 15) / 4;
        
        transportLevel0Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.none"), btn -> setTransportLevel(0))
                .bounds(x, y, transportBtnWidth, 20).build();
        addRenderableWidget(transportLevel0Btn);
        
        transportLevel1Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.horse_cart"), btn -> setTransportLevel(1))
                .bounds(x + transportBtnWidth + 5, y, transportBtnWidth, 20).build();
        addRenderableWidget(transportLevel1Btn);
        
        transportLevel2Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.rails"), btn -> setTransportLevel(2))
                .bounds(x + (transportBtnWidth + 5) * 2, y, transportBtnWidth, 20).build();
        addRenderableWidget(transportLevel2Btn);
        
        transportLevel3Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.conveyor"), btn -> setTransportLevel(3))
                .bounds(x + (transportBtnWidth + 5) * 3, y, transportBtnWidth, 20).build();
        addRenderableWidget(transportLevel3Btn);
        
        y += 30;
        
        // ===== Unload Station Level Selection =====
        unloadLevel0Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.none"), btn -> setUnloadLevel(0))
                .bounds(x, y, transportBtnWidth, 20).build();
        addRenderableWidget(unloadLevel0Btn);
        
        unloadLevel1Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.prim_crane"), btn -> setUnloadLevel(1))
                .bounds(x + transportBtnWidth + 5, y, transportBtnWidth, 20).build();
        addRenderableWidget(unloadLevel1Btn);
        
        unloadLevel2Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.auto_arm"), btn -> setUnloadLevel(2))
                .bounds(x + (transportBtnWidth + 5) * 2, y, transportBtnWidth, 20).build();
        addRenderableWidget(unloadLevel2Btn);
        
        unloadLevel3Btn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.robotic"), btn -> setUnloadLevel(3))
                .bounds(x + (transportBtnWidth + 5) * 3, y, transportBtnWidth, 20).build();
        addRenderableWidget(unloadLevel3Btn);
        
        y += 40;
        
        // ===== Miner Assignments =====
        int btnWidth = (listWidth - 10) / 2;

        // Labels are computed once here; the cycle methods refresh them with setMessage
        // afterwards.
        cartDriverBtn = Button.builder(Component.literal(getCartDriverButtonText()), btn -> cycleCartDriver())
                .bounds(x, y, btnWidth, 20).build();
        addRenderableWidget(cartDriverBtn);

        unloadCraneBtn = Button.builder(Component.literal(getUnloadCraneButtonText()), btn -> cycleUnloadCrane())
                .bounds(x + btnWidth + 10, y, btnWidth, 20).build();
        addRenderableWidget(unloadCraneBtn);

        y += 30;
        
        // ===== Dixi-Klo =====
        String dixiKloBtnText = shaftData.hasDixiKlo 
                ? Component.translatable("screen.intelligentvillagers.shaft_detail.dixi_installed").getString() 
                : Component.translatable("screen.intelligentvillagers.shaft_detail.buy_dixi", DIXI_KLO_COST).getString();
        dixiKloBtn = Button.builder(
                Component.literal(dixiKloBtnText), 
                btn -> onBuyDixiKlo()
        ).bounds(x, y, listWidth / 2, 20).build();
        addRenderableWidget(dixiKloBtn);
        
        // Action Buttons (Accept / Back)
        int dialogBtnWidth = 70;
        int dialogSpace = 10;
        // Accept and Back sit side by side around the horizontal centre, 30 pixels above the
        // bottom; with centerX 200, Accept spans 125 to 195 and Back 205 to 275.
        int centerX = leftPos + (imageWidth / 2);
        
        acceptBtn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.accept"), btn -> saveChanges())
                .bounds(centerX - dialogBtnWidth - dialogSpace/2, topPos + imageHeight - 30, dialogBtnWidth, 20).build();
        addRenderableWidget(acceptBtn);
        
        backBtn = Button.builder(Component.translatable("screen.intelligentvillagers.shaft_detail.back"), btn -> this.onClose())
                .bounds(centerX + dialogSpace/2, topPos + imageHeight - 30, dialogBtnWidth, 20).build();
        addRenderableWidget(backBtn);

        // Must come after every button is built, because it writes a flag on each one.
        updateButtonStates();
    }

    /**
     * Returns the none label for -1 and for any index outside the list, otherwise the driver label
     * with the miner's name.
     */
    private String getCartDriverButtonText() {
        if (cartDriverIndex < 0 || cartDriverIndex >= availableMiners.size()) {
            return Component.translatable("screen.intelligentvillagers.shaft_detail.driver_none").getString();
        }
        return Component.translatable("screen.intelligentvillagers.shaft_detail.driver", availableMiners.get(cartDriverIndex).name).getString();
    }

    private String getUnloadCraneButtonText() {
        if (unloadCraneIndex < 0 || unloadCraneIndex >= availableMiners.size()) {
            return Component.translatable("screen.intelligentvillagers.shaft_detail.crane_none").getString();
        }
        return Component.translatable("screen.intelligentvillagers.shaft_detail.crane_op", availableMiners.get(unloadCraneIndex).name).getString();
    }

    /**
     * A level button is disabled when it is the current level; levels 1 to 3 also need the
     * matching research unlock, while level 0 needs none. Container buttons stop at 1 and 10, the
     * same range the change methods accept.
     */
    private void updateButtonStates() {
        containerXMinusBtn.active = shaftData.containerSizeX > 1;
        containerXPlusBtn.active = shaftData.containerSizeX < 10;
        
        containerZMinusBtn.active = shaftData.containerSizeZ > 1;
        containerZPlusBtn.active = shaftData.containerSizeZ < 10;
        
        transportLevel0Btn.active = (shaftData.transportLevel != 0);
        transportLevel1Btn.active = (shaftData.transportLevel != 1) && ClientResearchData.isTransportLevelUnlocked(1);
        transportLevel2Btn.active = (shaftData.transportLevel != 2) && ClientResearchData.isTransportLevelUnlocked(2);
        transportLevel3Btn.active = (shaftData.transportLevel != 3) && ClientResearchData.isTransportLevelUnlocked(3);
        
        unloadLevel0Btn.active = (shaftData.unloadStationLevel != 0);
        unloadLevel1Btn.active = (shaftData.unloadStationLevel != 1) && ClientResearchData.isUnloadLevelUnlocked(1);
        unloadLevel2Btn.active = (shaftData.unloadStationLevel != 2) && ClientResearchData.isUnloadLevelUnlocked(2);
        unloadLevel3Btn.active = (shaftData.unloadStationLevel != 3) && ClientResearchData.isUnloadLevelUnlocked(3);
        
        // Activate assignment controls only if corresponding transport/unload level is 1
        boolean needsCartDriver = (shaftData.transportLevel == 1);
        boolean needsCraneOperator = (shaftData.unloadStationLevel == 1);
        
        cartDriverBtn.active = needsCartDriver && !availableMiners.isEmpty();
        unloadCraneBtn.active = needsCraneOperator && !availableMiners.isEmpty();
        
        cartDriverBtn.visible = needsCartDriver;
        unloadCraneBtn.visible = needsCraneOperator;
        
        // Dixi-Klo
        dixiKloBtn.active = !shaftData.hasDixiKlo;
        
        // Enabled only while a staged miner role differs from its original.
        acceptBtn.active = hasUnsavedChanges;
    }

    /**
     * Sends command 9 with DIXI_KLO_COST, marks the shaft as having one and updates the button
     * before any reply, then sends a sync request for the mine.
     */
    private void onBuyDixiKlo() {
        // Repeat purchases are refused here as well as by the button being inactive.
        if (shaftData.hasDixiKlo) return;
        PacketDistributor.sendToServer(
                new MineShaftUpgradeC2S(minePos, shaftData.id, 9, DIXI_KLO_COST) // CMD_BUY_DIXI_KLO
        );
        // Local state is set before the server answers, so the label and render change at once.
        shaftData.hasDixiKlo = true;
        dixiKloBtn.setMessage(Component.translatable("screen.intelligentvillagers.shaft_detail.dixi_installed"));
        dixiKloBtn.active = false;
        syncData();
    }

    /**
     * Accepts only results from 1 to 10 and sends the absolute new size, not the delta. Example: X
     * 3 and Z 4 with delta +1 gives X 4, containerSize 16 and command 7 with value 4; at X 10, +1
     * gives 11, which is rejected and nothing is sent.
     */
    private void changeContainerSizeX(int delta) {
        int newSize = shaftData.containerSizeX + delta;
        if (newSize >= 1 && newSize <= 10) {
            shaftData.containerSizeX = newSize;
            // Keeps containerSize equal to X times Z for any code reading that field from
            // ShaftData.
            shaftData.containerSize = shaftData.containerSizeX * shaftData.containerSizeZ;
            PacketDistributor.sendToServer(
                    new MineShaftUpgradeC2S(minePos, shaftData.id, 7, newSize) // CMD_CHANGE_CONTAINER_X
            );
            updateButtonStates();
        }
    }

    /**
     * Same rules as the X version, with command 8 for the Z dimension.
     */
    private void changeContainerSizeZ(int delta) {
        int newSize = shaftData.containerSizeZ + delta;
        if (newSize >= 1 && newSize <= 10) {
            shaftData.containerSizeZ = newSize;
            shaftData.containerSize = shaftData.containerSizeX * shaftData.containerSizeZ;
            PacketDistributor.sendToServer(
                    new MineShaftUpgradeC2S(minePos, shaftData.id, 8, newSize) // CMD_CHANGE_CONTAINER_Z
            );
            updateButtonStates();
        }
    }

    /**
     * Clicking the current level does nothing; otherwise the new level is stored and sent with
     * command 2.
     */
    private void setTransportLevel(int level) {
        if (level == shaftData.transportLevel) return;
        shaftData.transportLevel = level;
        // Marked pending when the shaft has dug blocks or an expansion under way; the flag is
        // reassigned, not combined, so a change on an undug shaft with no expansion clears an
        // earlier pending mark.
        shaftData.pendingTransportUpgrade = shaftData.progressBlocks > 0 || shaftData.pendingExpansion;
        PacketDistributor.sendToServer(
                new MineShaftUpgradeC2S(minePos, shaftData.id, 2, level)
        );
        updateButtonStates();
    }

    /**
     * Same flow as setTransportLevel for the unload station, with command 1 and
     * pendingUnloadUpgrade.
     */
    private void setUnloadLevel(int level) {
        if (level == shaftData.unloadStationLevel) return;
        shaftData.unloadStationLevel = level;
        shaftData.pendingUnloadUpgrade = shaftData.progressBlocks > 0 || shaftData.pendingExpansion;
        PacketDistributor.sendToServer(
                new MineShaftUpgradeC2S(minePos, shaftData.id, 1, level)
        );
        updateButtonStates();
    }

    /**
     * Steps through -1, 0, …, size-1 and back to -1; with two miners the order is -1, 0, 1, -1,
     * and with none the index goes to 0 and is reset to -1 at once.
     */
    private void cycleCartDriver() {
        cartDriverIndex++;
        if (cartDriverIndex >= availableMiners.size()) {
            cartDriverIndex = -1;
        }
        // The button text is not rebuilt elsewhere, so it is set again after each step.
        cartDriverBtn.setMessage(Component.literal(getCartDriverButtonText()));
        checkForChanges();
    }

    /**
     * Same cycling as the cart driver, over the same miner list, for the crane operator.
     */
    private void cycleUnloadCrane() {
        unloadCraneIndex++;
        if (unloadCraneIndex >= availableMiners.size()) {
            unloadCraneIndex = -1;
        }
        unloadCraneBtn.setMessage(Component.literal(getUnloadCraneButtonText()));
        checkForChanges();
    }

    /**
     * Cycling all the way back to the original index clears the flag and disables Accept again.
     */
    private void checkForChanges() {
        hasUnsavedChanges = (cartDriverIndex != originalCartDriverIndex) || 
                            (unloadCraneIndex != originalUnloadCraneIndex);
        updateButtonStates();
    }
    
    /**
     * Handles the cart driver first, then the crane: each changed role is written to shaftData and
     * sent as an assign command (3 or 4) with the miner's UUID, or a remove command (5 or 6) with
     * 0 when the index is -1.
     */
    private void saveChanges() {
        if (!hasUnsavedChanges) return;
        
        // Save cart driver if changed
        if (cartDriverIndex != originalCartDriverIndex) {
            // Index -1 maps to null, which selects the remove command below.
            UUID minerUUID = cartDriverIndex >= 0 ? availableMiners.get(cartDriverIndex).uuid : null;
            shaftData.cartDriverMiner = minerUUID;
            
            if (minerUUID != null) {
                PacketDistributor.sendToServer(
                        new MineShaftUpgradeC2S(minePos, shaftData.id, 3, minerUUID) // CMD_ASSIGN_CART_DRIVER
                );
            } else {
                PacketDistributor.sendToServer(
                        new MineShaftUpgradeC2S(minePos, shaftData.id, 5, 0) // CMD_REMOVE_CART_DRIVER
                );
            }
            // Moving the original forward makes a second Accept without new changes send nothing.
            originalCartDriverIndex = cartDriverIndex;
        }
        
        // Save unload crane if changed
        if (unloadCraneIndex != originalUnloadCraneIndex) {
            UUID minerUUID = unloadCraneIndex >= 0 ? availableMiners.get(unloadCraneIndex).uuid : null;
            shaftData.unloadCraneMiner = minerUUID;
            
            if (minerUUID != null) {
                PacketDistributor.sendToServer(
                        new MineShaftUpgradeC2S(minePos, shaftData.id, 4, minerUUID) // CMD_ASSIGN_UNLOAD_CRANE
                );
            } else {
                PacketDistributor.sendToServer(
                        new MineShaftUpgradeC2S(minePos, shaftData.id, 6, 0) // CMD_REMOVE_UNLOAD_CRANE
                );
            }
            originalUnloadCraneIndex = unloadCraneIndex;
        }
        
        // Both roles are now in step with their originals, so Accept is disabled by the refresh
        // below.
        hasUnsavedChanges = false;
        updateButtonStates();
        
        // The confirmation goes to chat, since the overlay argument is false, and is skipped while
        // no client or player is available.
        if (minecraft != null && minecraft.player != null) {
            minecraft.player.displayClientMessage(Component.translatable("screen.intelligentvillagers.shaft_detail.changes_saved"), false);
        }
    }

    // ==================== Rendering ====================

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background modal dialog
        guiGraphics.fill(0, 0, this.width, this.height, 0x80000000);

        // Drawn back to front: dim overlay, dialog body, outline, title bar, content panel, then
        // text, widgets and finally tooltips so they stay on top.
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);
        guiGraphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);

        // Title bar
        guiGraphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);

        // Render content panel
        int padding = 15;
        int listWidth = imageWidth - (padding * 2);
        // The content panel starts 30 pixels down, just below the title bar that ends at 28.
        guiGraphics.fill(leftPos + padding, topPos + 30, leftPos + imageWidth - padding, topPos + imageHeight - padding, COLOR_PANEL);

        // Starting Y for text
        int x = leftPos + padding;
        // Text rows step 10, 25, 37 and then 55, which matches where init puts the container
        // buttons.
        int y = topPos + 10;

        // Shaft Title & Position
        guiGraphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.shaft_prefix", shaftData.name).getString(), leftPos + imageWidth / 2, y, COLOR_GOLD);
        y += 15;
        
        String coords = Component.translatable("screen.intelligentvillagers.shaft_detail.position_miners", 
                shaftData.startPos.toShortString(), shaftData.minerCount).getString();
        guiGraphics.drawString(font, coords, x, y, COLOR_LABEL, false);
        y += 12;

        String depthInfo = Component.translatable("screen.intelligentvillagers.shaft_detail.depth_progress", shaftData.targetDepth, shaftData.progressBlocks).getString();
        guiGraphics.drawString(font, depthInfo, x, y, COLOR_LABEL, false);
        y += 18;

        // Container Size X/Z Labels
        int halfWidth = listWidth / 2;
        
        guiGraphics.drawString(font, "X:", x, y + 5, COLOR_LABEL, false);
        guiGraphics.drawString(font, String.valueOf(shaftData.containerSizeX), x + 60, y + 5, COLOR_VALUE, false);
        
        guiGraphics.drawString(font, "Z:", x + halfWidth, y + 5, COLOR_LABEL, false);
        guiGraphics.drawString(font, String.valueOf(shaftData.containerSizeZ), x + halfWidth + 60, y + 5, COLOR_VALUE, false);
        
        // The total is recomputed from the two sizes rather than read from containerSize.
        int totalContainers = shaftData.containerSizeX * shaftData.containerSizeZ;
        // Placed 10 pixels right of the Z plus button, which ends at x + halfWidth + 105.
        guiGraphics.drawString(font, "= " + totalContainers + " Container", x + halfWidth + 115, y + 5, COLOR_GOLD, false);
        
        if (shaftData.pendingExpansion) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.expanding").getString(), x + 245, y + 18, COLOR_PENDING, false);
        }
        y += 30;

        // Transport Labels
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.transport").getString(), x, y - 8, COLOR_LABEL, false);
        // The default branch covers level values outside 0 to 3 coming from server data.
        String transportName = switch (shaftData.transportLevel) {
            case 0 -> Component.translatable("screen.intelligentvillagers.shaft_detail.none").getString();
            case 1 -> Component.translatable("screen.intelligentvillagers.shaft_detail.horse_cart").getString();
            case 2 -> Component.translatable("screen.intelligentvillagers.shaft_detail.minecart_rails").getString();
            case 3 -> Component.translatable("screen.intelligentvillagers.shaft_detail.conveyor_belts").getString();
            default -> "Unknown";
        };
        // Level 0 uses the label colour, 3 success, 2 active, and 1 or any other value the warning
        // colour.
        int transportColor = shaftData.transportLevel == 0 ? COLOR_LABEL :
                             shaftData.transportLevel == 3 ? COLOR_SUCCESS :
                             shaftData.transportLevel == 2 ? COLOR_ACTIVE : COLOR_WARNING;
        guiGraphics.drawString(font, transportName, x + 70, y - 8, transportColor, false);
        
        // Set by setTransportLevel on this screen or present in the shaft data.
        if (shaftData.pendingTransportUpgrade) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.upgrading").getString(), x + 200, y - 8, COLOR_PENDING, false);
        }
        y += 30;

        // Unload Station Labels
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.unload").getString(), x, y - 8, COLOR_LABEL, false);
        String unloadName = switch (shaftData.unloadStationLevel) {
            case 0 -> Component.translatable("screen.intelligentvillagers.shaft_detail.none").getString();
            case 1 -> Component.translatable("screen.intelligentvillagers.shaft_detail.primitive_crane").getString();
            case 2 -> Component.translatable("screen.intelligentvillagers.shaft_detail.automated_arm").getString();
            case 3 -> Component.translatable("screen.intelligentvillagers.shaft_detail.robotic_station").getString();
            default -> "Unknown";
        };
        int unloadColor = shaftData.unloadStationLevel == 0 ? COLOR_LABEL :
                          shaftData.unloadStationLevel == 3 ? COLOR_SUCCESS :
                          shaftData.unloadStationLevel == 2 ? COLOR_ACTIVE : COLOR_WARNING;
        guiGraphics.drawString(font, unloadName, x + 70, y - 8, unloadColor, false);
        
        if (shaftData.pendingUnloadUpgrade) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.upgrading").getString(), x + 200, y - 8, COLOR_PENDING, false);
        }
        y += 35;

        // Miner assignments label
        if (shaftData.transportLevel == 1 || shaftData.unloadStationLevel == 1) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.miner_assignments").getString(), x, y - 5, COLOR_GOLD, false);
            if (availableMiners.isEmpty()) {
                guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.no_miners").getString(), x, y + 25, COLOR_WARNING, false);
            }
        }

        // Warning display or status messages
        y = topPos + imageHeight - 55;
        if (shaftData.pendingExpansion || shaftData.pendingTransportUpgrade || shaftData.pendingUnloadUpgrade) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.upgrade_warning").getString(), x, y, COLOR_WARNING, false);
        }
        if (hasUnsavedChanges) {
            guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.unsaved_changes").getString(), x, y - 12, COLOR_PENDING, false);
        }
        
        // Footer level info
        y = topPos + imageHeight - 40;
        guiGraphics.fill(x, y, leftPos + imageWidth - padding, y + 12, 0x80000000);
        guiGraphics.drawString(font, Component.translatable("screen.intelligentvillagers.shaft_detail.level_info").getString(), x + 5, y + 2, COLOR_LABEL, false);

        // Render widgets
        for (Renderable widget : this.renderables) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }

        // Custom research requirement tooltips when hovering over locked levels
        renderResearchTooltips(guiGraphics, mouseX, mouseY);
    }

    /**
     * Shows a research-required tooltip only for a hovered level 1 to 3 button whose level is
     * still locked; level 0 buttons never get one.
     */
    private void renderResearchTooltips(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        if (isHovered(transportLevel1Btn, mouseX, mouseY) && !ClientResearchData.isTransportLevelUnlocked(1)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.transport_horsecart").getString()), mouseX, mouseY);
        }
        if (isHovered(transportLevel2Btn, mouseX, mouseY) && !ClientResearchData.isTransportLevelUnlocked(2)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.transport_rails").getString()), mouseX, mouseY);
        }
        if (isHovered(transportLevel3Btn, mouseX, mouseY) && !ClientResearchData.isTransportLevelUnlocked(3)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.transport_conveyor").getString()), mouseX, mouseY);
        }
        
        if (isHovered(unloadLevel1Btn, mouseX, mouseY) && !ClientResearchData.isUnloadLevelUnlocked(1)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.unload_primitive").getString()), mouseX, mouseY);
        }
        if (isHovered(unloadLevel2Btn, mouseX, mouseY) && !ClientResearchData.isUnloadLevelUnlocked(2)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.unload_miner").getString()), mouseX, mouseY);
        }
        if (isHovered(unloadLevel3Btn, mouseX, mouseY) && !ClientResearchData.isUnloadLevelUnlocked(3)) {
            guiGraphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.shaft_detail.research_required", 
                    Component.translatable("screen.intelligentvillagers.research.unload_robotic").getString()), mouseX, mouseY);
        }
    }

    /**
     * Both edges are inclusive, so a button at x 100 with width 88 counts as hovered for mouseX
     * from 100 to 188.
     */
    private boolean isHovered(Button btn, int mouseX, int mouseY) {
        return mouseX >= btn.getX() && mouseX <= btn.getX() + btn.getWidth() &&
               mouseY >= btn.getY() && mouseY <= btn.getY() + btn.getHeight();
    }

    /**
     * Sends a MineRequestSyncC2S for this mine; called after a purchase and when the screen
     * closes.
     */
    private void syncData() {
        PacketDistributor.sendToServer(new MineRequestSyncC2S(minePos));
    }

    /**
     * Returns to the parent screen instead of closing all screens; staged miner assignments that
     * were not accepted are never sent.
     */
    @Override
    public void onClose() {
        syncData();
        this.minecraft.setScreen(parentScreen);
    }

    /**
     * Returning false keeps a single-player game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
