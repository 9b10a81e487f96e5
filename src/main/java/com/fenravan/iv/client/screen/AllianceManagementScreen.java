/*
 * Shows the alliance management screen as a container screen whose panels, buttons, list rows and
 * colour sliders are all drawn by hand with fills and text, with only the alliance name box as a
 * real widget. Each render pass draws the panels and then stores in hoveredButton the id of the
 * button under the mouse, using a hit test that repeats the drawing coordinates. mouseClicked
 * checks slider and list-row hits first and then passes hoveredButton to handleButtonClick, which
 * sends the matching client-to-server packet or toggles a sub-panel. Button ids are 0 create, 1
 * join, 2 leave, 10 and 11 the colour and rank toggles, 12 save colour, and 20 to 25 the
 * rank-cycle buttons for member rows.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.client.util.RenderSanitizer;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceColorC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceMemberRankC2S;
import com.fenravan.iv.net.c2s.diplomacy.CreateAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.JoinAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.LeaveAllianceC2S;
import com.fenravan.iv.world.inventory.AllianceManagementMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Screen fuer die Alliance-Verwaltung.
 */
public class AllianceManagementScreen extends AbstractContainerScreen<AllianceManagementMenu> {

    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_BUTTON_DISABLED = 0xFF333333;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_ALLIANCE = 0xFF00FF00;

    private EditBox allianceNameBox;
    /**
     * Index into menu.getAllAlliances(), or -1 for no selection; scrolling does not reset it, so
     * it can point at a row that is scrolled out of view.
     */
    private int selectedAllianceIndex = -1;
    /**
     * Index of the first alliance row shown in the five-row left-panel list; mouseScrolled keeps
     * it between 0 and size - 5.
     */
    private int scrollOffset = 0;
    /**
     * Id of the button under the mouse as of the last render, or -1; renderButton reads it for
     * highlighting and mouseClicked reads it to dispatch clicks.
     */
    private int hoveredButton = -1;
    private boolean showColorPicker = false;
    /**
     * Slider values, each kept in 0..255 by clamping; they hold this default until opening the
     * colour picker loads the alliance's colour.
     */
    private int currentR = 255, currentG = 102, currentB = 102;
    private boolean showRankManagement = false;
    private int selectedMemberIndex = -1;

    public AllianceManagementScreen(AllianceManagementMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void init() {
        // The image size must be set before super.init, because the container screen centres
        // leftPos and topPos from imageWidth and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        int padding = 15;
        // Placed from leftPos and topPos, so this has to come after super.init; its width is half
        // the panel minus twice the 15 px padding.
        this.allianceNameBox = new EditBox(this.font,
                this.leftPos + padding + 4, this.topPos + 60,
                this.imageWidth / 2 - padding * 2, 18,
                Component.translatable("screen.intelligentvillagers.alliance.name"));
        this.allianceNameBox.setMaxLength(32);
        // Each call to init builds a new box with empty text, so a name being typed is lost when
        // the screen is re-initialised.
        this.allianceNameBox.setValue("");
        this.allianceNameBox.setBordered(true);
        this.allianceNameBox.setVisible(true);
        this.allianceNameBox.setEditable(true);
        this.allianceNameBox.setCanLoseFocus(true);
        this.addRenderableWidget(this.allianceNameBox);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render is not called, so only the dim overlay, the hand-drawn background and the
        // registered widgets appear on screen.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        this.renderBg(graphics, partialTick, mouseX, mouseY);
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
        // The hover id is computed after drawing, so buttons drawn this frame use the previous
        // frame's hover state; clicks use this value.
        this.hoveredButton = getHoveredButton(mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        int padding = 15;

        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, COLOR_BG);
        graphics.renderOutline(x, y, this.imageWidth, this.imageHeight, 0xFF444444);
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + 28, 0x44FFD700);
        // Inner panel starts at y + 30, the same vertical origin both panel renderers and
        // getHoveredButton use.
        graphics.fill(x + padding, y + 30, x + this.imageWidth - padding, y + this.imageHeight - padding, 0xC0202020);

        Component titleComp = Component.translatable("screen.intelligentvillagers.alliance.title")
                .withStyle(style -> style.withColor(0xFFAA00));
        int centerX = x + this.imageWidth / 2;
        int titleWidth = this.font.width(titleComp);
        graphics.drawString(this.font, titleComp, centerX - titleWidth / 2, y + 8, COLOR_TITLE, true);

        // The right panel begins at the horizontal midpoint plus 4 px; getHoveredButton and
        // mouseClicked compute this same x independently.
        int panelSplit = x + this.imageWidth / 2;
        renderLeftPanel(graphics, x + padding + 4, y + 30);
        renderRightPanel(graphics, panelSplit + 4, y + 30);
    }

    private void renderLeftPanel(GuiGraphics graphics, int startX, int startY) {
        AllianceManager.Alliance currentAlliance = this.menu.getCurrentAlliance();

        if (currentAlliance != null) {
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.your_alliance")
                            .withStyle(style -> style.withColor(0x55FF55)),
                    startX, startY, COLOR_TEXT, false);
            graphics.drawString(this.font,
                    Component.literal("\u00A76" + RenderSanitizer.clean(currentAlliance.getName())),
                    startX, startY + 15, COLOR_ALLIANCE, false);
            String leaderName = RenderSanitizer.clean(DiplomacyManager.getPlayerName(currentAlliance.getLeader()));
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.leader", leaderName),
                    startX, startY + 30, COLOR_TEXT, false);
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.members", currentAlliance.getMembers().size()),
                    startX, startY + 45, COLOR_TEXT, false);

            // Member rows start 60 px below the panel top and are 12 px apart; the loop stops
            // after 8 members, so 8 rows fill up to startY + 156.
            int memberY = startY + 60;
            int memberIndex = 0;
            for (UUID memberUUID : currentAlliance.getMembers()) {
                if (memberIndex >= 8) break;
                String memberName = RenderSanitizer.clean(DiplomacyManager.getPlayerName(memberUUID));
                int color = DiplomacyManager.getPlayerColor(memberUUID);
                // The player colour is ORed with 0xFF000000 so the swatch is always fully opaque,
                // whatever alpha bits the colour carries.
                graphics.fill(startX, memberY, startX + 8, memberY + 8, 0xFF000000 | color);
                graphics.drawString(this.font, memberName, startX + 12, memberY, COLOR_TEXT, false);
                memberY += 12;
                memberIndex++;
            }

            // The leave button (id 2) sits at startY + 200; getHoveredButton tests the same
            // rectangle.
            renderButton(graphics, startX, startY + 200, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("screen.intelligentvillagers.alliance.leave").getString(), 2);
        } else {
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.no_alliance")
                            .withStyle(style -> style.withColor(0xFFFF55)),
                    startX, startY, COLOR_TEXT, false);
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.name_label")
                            .withStyle(style -> style.withColor(0xFFFF55)),
                    startX, startY + 18, COLOR_TEXT, false);

            // Create button (id 0) at startY + 55, which getHoveredButton tests as y + 55.
            renderButton(graphics, startX, startY + 55, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.translatable("screen.intelligentvillagers.alliance.create").getString(), 0);

            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.available")
                            .withStyle(style -> style.withColor(0xFFFF55)),
                    startX, startY + 85, COLOR_TEXT, false);

            List<AllianceManager.Alliance> alliances = this.menu.getAllAlliances();
            int listY = startY + 100;
            int maxDisplay = 5;
            // Draws at most five rows from scrollOffset; for example, with 8 alliances and
            // scrollOffset 3, rows 3 to 7 are drawn at listY, listY + 15, and so on.
            for (int i = scrollOffset; i < Math.min(alliances.size(), scrollOffset + maxDisplay); i++) {
                AllianceManager.Alliance alliance = alliances.get(i);
                // Rows are 15 px apart and 14 px tall; mouseClicked uses the same 180 by 14
                // rectangles starting at topPos + 130, which equals startY + 100.
                int itemY = listY + (i - scrollOffset) * 15;
                boolean isSelected = (i == selectedAllianceIndex);
                int bgColor = isSelected ? 0x80FFFFFF : 0x40000000;
                graphics.fill(startX, itemY, startX + 180, itemY + 14, bgColor);
                String allianceName = alliance.getName() + " (" + alliance.getMembers().size() + ")";
                graphics.drawString(this.font, allianceName, startX + 2, itemY + 3, COLOR_ALLIANCE, false);
            }

            // The join button (id 1) exists only while a row is selected; the hit test checks the
            // same condition.
            if (selectedAllianceIndex >= 0) {
                renderButton(graphics, startX, startY + 180, BUTTON_WIDTH, BUTTON_HEIGHT,
                        Component.translatable("screen.intelligentvillagers.alliance.join").getString(), 1);
            }
        }
    }

    private void renderRightPanel(GuiGraphics graphics, int startX, int startY) {
        AllianceManager.Alliance currentAlliance = this.menu.getCurrentAlliance();
        Minecraft mc = Minecraft.getInstance();

        // Box visibility is updated every frame here, and keyPressed and charTyped only route
        // input to the box while it is visible.
        this.allianceNameBox.setVisible(currentAlliance == null);

        if (currentAlliance != null && mc.player != null) {
            // The local player's rank decides which management buttons are drawn; getHoveredButton
            // repeats these rank checks so hidden buttons cannot be hovered.
            AllianceRank playerRank = currentAlliance.getMemberRank(mc.player.getUUID());

            if (playerRank.canManageAlliance()) {
                if (playerRank.canChangeColor()) {
                    renderButton(graphics, startX, startY + 85, BUTTON_WIDTH, BUTTON_HEIGHT,
                            Component.translatable("screen.intelligentvillagers.alliance.change_color").getString(), 10);
                    if (showColorPicker) {
                        // The picker is drawn 115 px below the panel top; mouseClicked hard-codes
                        // the same topPos + 30 + 115 to hit the sliders.
                        renderColorPicker(graphics, startX, startY + 115);
                    }
                }
                if (playerRank.canChangeRanks()) {
                    renderButton(graphics, startX + 130, startY + 85, BUTTON_WIDTH, BUTTON_HEIGHT,
                            Component.translatable("screen.intelligentvillagers.alliance.manage_ranks").getString(), 11);
                    if (showRankManagement) {
                        // The rank list is drawn 195 px below the panel top; the rank-button hit
                        // test uses y + 195 + 15 + index * 20 to match it.
                        renderRankManagement(graphics, startX, startY + 195);
                    }
                }
            }

            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.info")
                            .withStyle(style -> style.withColor(0xFFFF55)),
                    startX, startY + 240, COLOR_TEXT, false);
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.color_label", currentAlliance.getAllianceColorHex()),
                    startX, startY + 250, currentAlliance.getAllianceColor() | 0xFF000000, false);
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.rank_label", playerRank.getDisplayName()),
                    startX, startY + 260, COLOR_TEXT, false);
        } else {
            graphics.drawString(this.font,
                    Component.translatable("screen.intelligentvillagers.alliance.all_alliances")
                            .withStyle(style -> style.withColor(0xFFFF55)),
                    startX, startY, COLOR_TEXT, false);
            List<AllianceManager.Alliance> alliances = this.menu.getAllAlliances();
            int listY = startY + 15;
            for (int i = 0; i < Math.min(alliances.size(), 12); i++) {
                AllianceManager.Alliance alliance = alliances.get(i);
                int itemY = listY + i * 20;
                graphics.drawString(this.font, "\u00A76" + RenderSanitizer.clean(alliance.getName()),
                        startX, itemY, COLOR_ALLIANCE, false);
                graphics.drawString(this.font,
                        Component.translatable("screen.intelligentvillagers.alliance.members_count", alliance.getMembers().size()),
                        startX, itemY + 10, 0xCCCCCC, false);
            }
        }
    }

    private void renderColorPicker(GuiGraphics graphics, int startX, int startY) {
        graphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.alliance.red", currentR),
                startX, startY, COLOR_TEXT, false);
        // Sliders sit 12, 42 and 72 px below the picker origin; mouseClicked tests these same
        // offsets to set the matching component.
        renderColorSlider(graphics, startX, startY + 12, 100, 12, currentR, (value) -> currentR = value);
        graphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.alliance.green", currentG),
                startX, startY + 30, COLOR_TEXT, false);
        renderColorSlider(graphics, startX, startY + 42, 100, 12, currentG, (value) -> currentG = value);
        graphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.alliance.blue", currentB),
                startX, startY + 60, COLOR_TEXT, false);
        renderColorSlider(graphics, startX, startY + 72, 100, 12, currentB, (value) -> currentB = value);

        // Packs the components as 0xRRGGBB; for example, 255, 102, 102 gives 0xFF6666. Clicks
        // clamp each component to 0..255, so the shifted parts do not overlap.
        int previewColor = (currentR << 16) | (currentG << 8) | currentB;
        graphics.fill(startX, startY + 90, startX + 50, startY + 120, previewColor | 0xFF000000);

        // The save button (id 12) is at picker origin + 90, which is panel top + 205, the y the
        // hit test uses for id 12.
        renderButton(graphics, startX + 60, startY + 90, 80, 20,
                Component.translatable("screen.intelligentvillagers.alliance.save").getString(), 12);
    }

    private void renderColorSlider(GuiGraphics graphics, int x, int y, int width, int height, int value,
                         IntConsumer callback) {
        graphics.fill(x, y, x + width, y + height, 0xFF333333);
        // The filled width scales linearly with the value; for example, value 102 on a 100 px
        // track gives (int)(100 * 0.4) = 40 px.
        int fillWidth = (int) (width * (value / 255.0));
        graphics.fill(x, y, x + fillWidth, y + height, 0xFF888888);
        // The white knob is 4 px wide, centred on the fill edge, and extends 2 px above and below
        // the track.
        graphics.fill(x + fillWidth - 2, y - 2, x + fillWidth + 2, y + height + 2, 0xFFFFFFFF);
        // These four fills draw a 1 px grey frame just outside the track on every side.
        graphics.fill(x - 1, y - 1, x + width + 1, y, 0xFF666666);
        graphics.fill(x - 1, y + height, x + width + 1, y + height + 1, 0xFF666666);
        graphics.fill(x - 1, y - 1, x, y + height + 1, 0xFF666666);
        graphics.fill(x + width, y - 1, x + width + 1, y + height + 1, 0xFF666666);
    }

    private void renderRankManagement(GuiGraphics graphics, int startX, int startY) {
        AllianceManager.Alliance currentAlliance = this.menu.getCurrentAlliance();
        if (currentAlliance == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        graphics.drawString(this.font,
                Component.translatable("screen.intelligentvillagers.alliance.member_ranks")
                        .withStyle(style -> style.withColor(0xFFFF55)),
                startX, startY, COLOR_TEXT, false);

        int memberY = startY + 15;
        int memberIndex = 0;
        for (UUID memberUUID : currentAlliance.getMembers()) {
            // Only the first six members get rows, which limits the rank buttons to ids 20 to 25;
            // handleButtonClick accepts exactly that range.
            if (memberIndex >= 6) break;
            String memberName = DiplomacyManager.getPlayerName(memberUUID);
            AllianceRank rank = currentAlliance.getMemberRank(memberUUID);
            graphics.drawString(this.font,
                    memberName + " (" + rank.getDisplayName() + ")",
                    startX, memberY, COLOR_TEXT, false);

            // Only the leader gets rank buttons, and never on their own row; the hit test repeats
            // both conditions.
            if (mc.player.getUUID().equals(currentAlliance.getLeader()) && !mc.player.getUUID().equals(memberUUID)) {
                // The button id is 20 plus the row position in getMembers() iteration order;
                // handleButtonClick copies the members into a list and indexes it by that same
                // position.
                renderButton(graphics, startX + 120, memberY, 80, 14, "\u2192 " + rank.getDisplayName(), 20 + memberIndex);
            }
            memberY += 20;
            memberIndex++;
        }
    }

    private void renderButton(GuiGraphics graphics, int x, int y, int width, int height, String label, int buttonId) {
        // Highlights by comparing with the hover id from the previous render, not with the current
        // mouse position.
        boolean isHovered = (hoveredButton == buttonId);
        int color = isHovered ? COLOR_BUTTON_HOVER : COLOR_BUTTON;
        graphics.fill(x, y, x + width, y + height, color);
        graphics.fill(x, y, x + width, y + 1, 0xFF888888);
        graphics.fill(x, y + height - 1, x + width, y + height, 0xFF888888);
        graphics.fill(x, y, x + 1, y + height, 0xFF888888);
        graphics.fill(x + width - 1, y, x + width, y + height, 0xFF888888);
        int textWidth = this.font.width(label);
        int textX = x + (width - textWidth) / 2;
        // Centres text assuming 8 px glyph height; in a 20 px button the text starts 6 px from the
        // top.
        int textY = y + (height - 8) / 2;
        graphics.drawString(this.font, label, textX, textY, COLOR_TEXT, false);
    }

    /**
     * Hit-tests the hand-drawn buttons using coordinates copied from the render methods; any
     * layout change there has to be repeated here, or clicks will land on the wrong ids. The first
     * match in this order wins, and -1 means no button is under the mouse.
     */
    private int getHoveredButton(int mouseX, int mouseY) {
        int padding = 15;
        int x = this.leftPos + padding + 4;
        int y = this.topPos + 30;
        int xRight = this.leftPos + this.imageWidth / 2 + 4;
        AllianceManager.Alliance currentAlliance = this.menu.getCurrentAlliance();
        Minecraft mc = Minecraft.getInstance();

        if (currentAlliance == null) {
            if (isMouseOver(mouseX, mouseY, x, y + 55, BUTTON_WIDTH, BUTTON_HEIGHT)) return 0;
            if (selectedAllianceIndex >= 0 && isMouseOver(mouseX, mouseY, x, y + 180, BUTTON_WIDTH, BUTTON_HEIGHT)) return 1;
        } else {
            if (isMouseOver(mouseX, mouseY, x, y + 200, BUTTON_WIDTH, BUTTON_HEIGHT)) return 2;
            if (mc != null && mc.player != null) {
                AllianceRank playerRank = currentAlliance.getMemberRank(mc.player.getUUID());
                if (playerRank.canManageAlliance()) {
                    if (playerRank.canChangeColor() && isMouseOver(mouseX, mouseY, xRight, y + 85, BUTTON_WIDTH, BUTTON_HEIGHT)) return 10;
                    if (playerRank.canChangeRanks() && isMouseOver(mouseX, mouseY, xRight + 130, y + 85, BUTTON_WIDTH, BUTTON_HEIGHT)) return 11;
                    // The save button rectangle is 80 px wide at panel top + 205, matching the
                    // picker drawn at + 115 with save at + 90.
                    if (showColorPicker && isMouseOver(mouseX, mouseY, xRight + 60, y + 205, 80, BUTTON_HEIGHT)) return 12;
                    // Rank buttons follow renderRankManagement, drawn at the panel start + 195.
                    if (playerRank.canChangeRanks() && showRankManagement && mc.player.getUUID().equals(currentAlliance.getLeader())) {
                        int memberIndex = 0;
                        for (UUID memberUUID : currentAlliance.getMembers()) {
                            if (memberIndex >= 6) break;
                            // Skips the player's own row, as rendering does, while still counting
                            // it in memberIndex so the ids stay aligned with the drawn rows.
                            if (!mc.player.getUUID().equals(memberUUID)
                                    && isMouseOver(mouseX, mouseY, xRight + 120, y + 195 + 15 + memberIndex * 20, 80, 14)) {
                                return 20 + memberIndex;
                            }
                            memberIndex++;
                        }
                    }
                }
            }
        }
        return -1;
    }

    private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        // Bounds are inclusive on both ends, so a 100 px slider accepts mouse x from startX
        // through startX + 100.
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left mouse button is handled here; any other button goes straight to the
        // superclass.
        if (button == 0) {
            if (showColorPicker && this.menu.getCurrentAlliance() != null) {
                int startX = this.leftPos + this.imageWidth / 2 + 4;
                // same offset as the color picker drawn in renderRightPanel
                int startY = this.topPos + 30 + 115;

                if (isMouseOver((int) mouseX, (int) mouseY, startX, startY + 12, 100, 12)) {
                    // Maps the click position along the 100 px track to 0..255; for example, 40 px
                    // in gives (int)(0.4 * 255) = 102. The clamp covers fractional positions,
                    // because the bounds test uses truncated coordinates.
                    int newR = (int) (((mouseX - startX) / 100.0) * 255);
                    currentR = Math.max(0, Math.min(255, newR));
                    return true;
                }
                if (isMouseOver((int) mouseX, (int) mouseY, startX, startY + 42, 100, 12)) {
                    int newG = (int) (((mouseX - startX) / 100.0) * 255);
                    currentG = Math.max(0, Math.min(255, newG));
                    return true;
                }
                if (isMouseOver((int) mouseX, (int) mouseY, startX, startY + 72, 100, 12)) {
                    int newB = (int) (((mouseX - startX) / 100.0) * 255);
                    currentB = Math.max(0, Math.min(255, newB));
                    return true;
                }
            }

            // List-row hits are checked before buttons, so a row click selects an alliance without
            // going through hoveredButton.
            if (this.menu.getCurrentAlliance() == null) {
                int x = this.leftPos + 15 + 4;
                // topPos + 130 is the left panel list origin: panel top (+30) plus the list offset
                // (+100).
                int y = this.topPos + 130;
                List<AllianceManager.Alliance> alliances = this.menu.getAllAlliances();
                for (int i = scrollOffset; i < Math.min(alliances.size(), scrollOffset + 5); i++) {
                    int itemY = y + (i - scrollOffset) * 15;
                    if (isMouseOver((int) mouseX, (int) mouseY, x, itemY, 180, 14)) {
                        selectedAllianceIndex = i;
                        return true;
                    }
                }
            }

            // Dispatches the button found by the last render; if the mouse moved since that frame,
            // this id can differ from what is under the cursor now.
            if (hoveredButton >= 0) {
                handleButtonClick(hoveredButton);
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void handleButtonClick(int buttonId) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        switch (buttonId) {
            case 0 -> {
                // Surrounding whitespace is trimmed, so a name of only spaces counts as empty and
                // shows a prompt while the screen stays open.
                String allianceName = this.allianceNameBox.getValue().trim();
                if (!allianceName.isEmpty()) {
                    PacketDistributor.sendToServer(new CreateAllianceC2S(allianceName));
                    // Create, join and leave all close the container right after sending their
                    // packet; the screen does not wait for the server's answer.
                    mc.player.closeContainer();
                } else {
                    mc.player.displayClientMessage(
                            Component.translatable("screen.intelligentvillagers.alliance.enter_name"), false);
                }
            }
            case 1 -> {
                // Re-checks the index against the current list, because the alliance list may have
                // shrunk since the row was selected.
                if (selectedAllianceIndex >= 0 && selectedAllianceIndex < this.menu.getAllAlliances().size()) {
                    AllianceManager.Alliance alliance = this.menu.getAllAlliances().get(selectedAllianceIndex);
                    PacketDistributor.sendToServer(new JoinAllianceC2S(alliance.getId()));
                    mc.player.closeContainer();
                }
            }
            case 2 -> {
                PacketDistributor.sendToServer(new LeaveAllianceC2S());
                mc.player.closeContainer();
            }
            case 10 -> {
                showColorPicker = !showColorPicker;
                // Opening the picker loads the alliance's stored colour into the sliders; closing
                // it keeps whatever values were last set.
                if (showColorPicker) {
                    AllianceManager.Alliance alliance = this.menu.getCurrentAlliance();
                    if (alliance != null) {
                        int color = alliance.getAllianceColor();
                        currentR = (color >> 16) & 0xFF;
                        currentG = (color >> 8) & 0xFF;
                        currentB = color & 0xFF;
                    }
                }
            }
            case 11 -> {
                showRankManagement = !showRankManagement;
            }
            case 12 -> {
                int newColor = (currentR << 16) | (currentG << 8) | currentB;
                AllianceManager.Alliance alliance = this.menu.getCurrentAlliance();
                if (alliance != null) {
                    AllianceRank playerRank = alliance.getMemberRank(mc.player.getUUID());
                    // The colour is checked on the client against the player's rank first; a
                    // rejected colour only shows a message and leaves the picker open.
                    if (!UnifiedMapRenderer.isValidAllianceColor(newColor, playerRank)) {
                        mc.player.displayClientMessage(
                                Component.translatable("screen.intelligentvillagers.alliance.color_not_allowed"), false);
                    } else {
                        mc.player.displayClientMessage(
                                Component.translatable("screen.intelligentvillagers.alliance.color_updated"), false);
                        showColorPicker = false;
                        // Splits the packed colour back into its components; because each
                        // component is already in 0..255, these equal currentR, currentG and
                        // currentB.
                        int r = (newColor >> 16) & 0xFF;
                        int g = (newColor >> 8) & 0xFF;
                        int b = newColor & 0xFF;
                        PacketDistributor.sendToServer(new ChangeAllianceColorC2S(r, g, b));
                    }
                }
            }
            default -> {
                // Ids 20 to 25 map to member positions 0 to 5, the only rank buttons
                // renderRankManagement draws.
                if (buttonId >= 20 && buttonId < 26) {
                    int memberIndex = buttonId - 20;
                    AllianceManager.Alliance currAlliance = this.menu.getCurrentAlliance();
                    if (currAlliance != null) {
                        List<UUID> members = new ArrayList<>(currAlliance.getMembers());
                        if (memberIndex < members.size()) {
                            UUID targetMemberId = members.get(memberIndex);
                            AllianceRank currentRank = currAlliance.getMemberRank(targetMemberId);
                            // Cycles MEMBER to LANDSHERR to KING and back to MEMBER; any other
                            // rank is also sent as MEMBER.
                            AllianceRank nextRank = currentRank == AllianceRank.MEMBER ? AllianceRank.LANDSHERR :
                                    (currentRank == AllianceRank.LANDSHERR ? AllianceRank.KING : AllianceRank.MEMBER);
                            ChangeAllianceMemberRankC2S packet = new ChangeAllianceMemberRankC2S(targetMemberId, nextRank);
                            PacketDistributor.sendToServer(packet);
                            // The confirmation message is shown as soon as the packet is sent,
                            // before any server response.
                            mc.player.displayClientMessage(
                                    Component.translatable("screen.intelligentvillagers.alliance.rank_changed", nextRank.getDisplayName()), false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        List<AllianceManager.Alliance> alliances = this.menu.getAllAlliances();
        // The last valid offset keeps five rows filled; for example, 8 alliances give maxScroll 3,
        // and with 5 or fewer it stays 0.
        int maxScroll = Math.max(0, alliances.size() - 5);
        // A positive scrollY (wheel up) moves the list toward its start; the superclass is still
        // called and its result returned.
        if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
        } else if (scrollY < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (this.allianceNameBox != null && this.allianceNameBox.isVisible()) {
            // Key code 256 is the GLFW Escape key, which closes the screen while the name box is
            // shown.
            if (keyCode == 256) {
                this.onClose();
                return true;
            }
            // Every other key goes to the name box and is consumed, so no other screen key
            // bindings fire while the box is visible.
            this.allianceNameBox.keyPressed(keyCode, scanCode, modifiers);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (this.allianceNameBox != null && this.allianceNameBox.isVisible()) {
            // Typed characters go only to the name box while it is visible, and its result is
            // returned as-is.
            return this.allianceNameBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
