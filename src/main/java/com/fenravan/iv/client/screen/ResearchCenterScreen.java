/*
 * Client-side container screen for a research center block. Init sizes the panel from the window
 * and places two action buttons that send hire and add-scholar requests to the server with the
 * menu's block position. It also lays out five colored branch tiles in a grid three wide; clicking
 * a tile passes its branch id through a callback that switches to a ResearchBranchScreen. renderBg
 * paints the framed panel, the header band and a 3×3 material slot backdrop, and render then draws
 * text over it using counts read from the menu. The header height and the material panel position
 * are recomputed with the same formulas in init, renderBg and render, so those places must change
 * together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.researchcenter.ResearchCenterAddScholarC2S;
import com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S;
import com.fenravan.iv.world.inventory.ResearchCenterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class ResearchCenterScreen extends AbstractContainerScreen<ResearchCenterMenu> {
    
    private Button hireBtn;
    private Button addScholarBtn;
    /**
     * Tiles created by the latest init; it is cleared at the start of init so a re-init does not
     * keep tiles from an earlier layout.
     */
    private final List<ResearchBranchButton> branchButtons = new ArrayList<>();
    
    private Minecraft minecraft;
    
    public ResearchCenterScreen(ResearchCenterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Push the inventory label off-screen so it is never drawn
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }
    
    @Override
    protected void init() {
        // These must be set before super.init(), because the container screen centers leftPos and
        // topPos from imageWidth and imageHeight.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        
        super.init();
        this.minecraft = Minecraft.getInstance();
        this.branchButtons.clear();
        
        // Sizes scale with the panel; with imageWidth 400 the buttons are 88 px wide and sit 12 px
        // in from the top-left corner.
        int btnW = (int)(this.imageWidth * 0.22);
        int btnH = 20;
        int margin = (int)(this.imageWidth * 0.03);
        
        this.hireBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.research_center.hire_researcher"), 
            b -> {
                PacketDistributor.sendToServer(
                    new ResearchCenterHireScholarC2S(menu.pos));
            })
            .bounds(this.leftPos + margin, this.topPos + margin, btnW, btnH).build();
        this.addRenderableWidget(this.hireBtn);
        
        // Stacked directly under the hire button with a 2 px gap, reusing the same margin and
        // size.
        this.addScholarBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.research_center.add_scholar"), 
            b -> {
                PacketDistributor.sendToServer(
                    new ResearchCenterAddScholarC2S(menu.pos));
            })
            .bounds(this.leftPos + margin, this.topPos + margin + btnH + 2, btnW, btnH).build();
        this.addRenderableWidget(this.addScholarBtn);
        
        int headerH = (int)(this.imageHeight * 0.14);
        // The branch grid starts 20 px below the bottom of the header band.
        int gridStartY = this.topPos + headerH + 20;
        
        int branchW = (int)(this.imageWidth * 0.26);
        int branchH = (int)(this.imageHeight * 0.16);
        int gapX = (int)(this.imageWidth * 0.04);
        int gapY = (int)(this.imageHeight * 0.04);
        
        int totalGridW = branchW * 3 + gapX * 2;
        // The grid is centered horizontally. With imageWidth 400, branchW is 104 and gapX is 16,
        // so totalGridW is 344 and the grid starts at leftPos + 28.
        int gridStartX = this.leftPos + (this.imageWidth - totalGridW) / 2;
        
        addBranchButton(Component.translatable("screen.intelligentvillagers.research_center.branch_mine").getString(), "mine",
                gridStartX, gridStartY, -4689101, branchW, branchH);
        
        addBranchButton(Component.translatable("screen.intelligentvillagers.research_center.branch_siege").getString(), "siege",
                gridStartX + branchW + gapX, gridStartY, -5627358, branchW, branchH);
        
        addBranchButton(Component.translatable("screen.intelligentvillagers.research_center.branch_firearms").getString(), "firearms",
                gridStartX + (branchW + gapX) * 2, gridStartY, -8943463, branchW, branchH);
        
        // The second row holds only two tiles and starts at the left column, so it is left-aligned
        // rather than centered.
        int row2Y = gridStartY + branchH + gapY;
        
        addBranchButton(Component.translatable("screen.intelligentvillagers.research_center.branch_explosives").getString(), "explosives",
                gridStartX, row2Y, -2267614, branchW, branchH);
        
        addBranchButton(Component.translatable("screen.intelligentvillagers.research_center.branch_police").getString(), "police",
                gridStartX + branchW + gapX, row2Y, -13408598, branchW, branchH);
    }
    
    private void addBranchButton(String name, String branchId, int x, int y, int color, int w, int h) {
        // The tile reports its own branch id back through onBranchClick, so one handler serves
        // every branch.
        ResearchBranchButton btn = new ResearchBranchButton(x, y, w, h, name, branchId, color, this::onBranchClick);
        branchButtons.add(btn);
        addRenderableWidget(btn);
    }
    
    private void onBranchClick(String branchId) {
        // The field is only assigned in init, so this check skips navigation if a click arrives
        // before that.
        if (minecraft != null) {
            // This screen is passed as the parent along with the block position, so the branch
            // screen can tie its actions to this research center and refer back to this screen.
            minecraft.setScreen(new ResearchBranchScreen(branchId, this, menu.pos));
        }
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // A dark outer fill plus a slightly lighter fill inset 2 px gives the panel a thin dark
        // rim.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + imageHeight - 2, 0xC0202020);
        
        // Four 1 px lines along the outer edges draw the colored border on top of the fills.
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 1, 0xFFAAA500);
        graphics.fill(leftPos, topPos + imageHeight - 1, leftPos + imageWidth, topPos + imageHeight, 0xFFAAA500);
        graphics.fill(leftPos, topPos, leftPos + 1, topPos + imageHeight, 0xFFAAA500);
        graphics.fill(leftPos + imageWidth - 1, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFAAA500);
        
        int headerH = (int)(imageHeight * 0.14);
        // The header band covers the top 14% of the panel, and a 1 px line marks its bottom edge.
        graphics.fill(leftPos + 2, topPos + 2, leftPos + imageWidth - 2, topPos + headerH, 0xC0303040);
        graphics.fill(leftPos + 2, topPos + headerH, leftPos + imageWidth - 2, topPos + headerH + 1, 0xFFAAA500);
        
        // The material panel is anchored 90 px in from the right edge. The 3×3 slots are 16 px
        // with an 18 px pitch, spanning 52 px, inside a frame 62 px wide.
        int chestPanelX = leftPos + imageWidth - 90;
        int chestPanelY = topPos + headerH + 8;
        graphics.fill(chestPanelX - 4, chestPanelY - 4, chestPanelX + 58, chestPanelY + 64, 0xFF252530);
        graphics.fill(chestPanelX - 3, chestPanelY - 3, chestPanelX + 57, chestPanelY + 63, 0xFF353545);
        
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int sx = chestPanelX + col * 18;
                int sy = chestPanelY + row * 18;
                graphics.fill(sx, sy, sx + 16, sy + 16, 0xFF404060);
            }
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background and widgets first, so the text below lands on top of
        // them.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        int headerH = (int)(imageHeight * 0.14);
        int centerX = leftPos + imageWidth / 2;
        
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.research_center.title"), 
                centerX, topPos + 8, -5593856);
        
        
        int researchers = menu.getResearcherCount();
        int capacity = menu.getResearcherCapacity();
        // The translated label is followed directly by the counts, giving for example the label
        // then "2/4".
        String resText = Component.translatable("screen.intelligentvillagers.research_center.researchers").getString() + researchers + "/" + capacity;
        int resTextW = font.width(resText);
        // The text is right-aligned: x is the right edge minus the text width minus a 3% margin.
        graphics.drawString(font, resText, leftPos + imageWidth - resTextW - (int)(imageWidth * 0.03), 
                topPos + 8, -3355444);
        
        int kp = menu.getKnowledgePoints();
        String kpText = Component.translatable("screen.intelligentvillagers.research_center.knowledge_points").getString() + kp;
        graphics.drawCenteredString(font, kpText, centerX, topPos + 22, -7811841);
        
        graphics.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.research_center.research_tree"), 
                centerX, topPos + headerH + 6, -5592406);
        
        // The same anchor as in renderBg, so the heading sits 14 px above the slot backdrop.
        int chestPanelX = leftPos + imageWidth - 90;
        int chestPanelY = topPos + headerH + 8;
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.research_center.materials"), 
                chestPanelX - 4, chestPanelY - 14, -5592389);
        
        // Tooltips are drawn last so nothing else covers them.
        renderTooltip(graphics, mouseX, mouseY);
    }
    
    /**
     * A branch tile that paints its own tinted box, a glyph and a label instead of the standard
     * button texture.
     */
    public static class ResearchBranchButton extends Button {
        private final String branchId;
        private final int color;
        
        public ResearchBranchButton(int x, int y, int width, int height, String name, String branchId, int color, Consumer<String> onClick) {
            // The click handler forwards this tile's branchId to the supplied consumer.
            super(x, y, width, height, Component.literal(name), b -> onClick.accept(branchId), Button.DEFAULT_NARRATION);
            this.branchId = branchId;
            this.color = color;
        }
        
        @Override
        public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The tile's RGB is kept and only the alpha is replaced, so 0xFF336699 becomes
            // 0xE0336699 when hovered and 0xA0336699 otherwise.
            int bgColor = isHovered() ? (color & 0x00FFFFFF | 0xE0000000) : (color & 0x00FFFFFF | 0xA0000000);
            // Two overlapping fills, one inset 1 px horizontally and one inset 1 px vertically,
            // leave the four corner pixels unpainted.
            graphics.fill(getX() + 1, getY(), getX() + width - 1, getY() + height, bgColor);
            graphics.fill(getX(), getY() + 1, getX() + width, getY() + height - 1, bgColor);
            
            // A translucent light strip at the top and a dark strip at the bottom, each 2 px tall,
            // give a raised look.
            graphics.fill(getX() + 1, getY(), getX() + width - 1, getY() + 2, 0x40FFFFFF);
            graphics.fill(getX() + 1, getY() + height - 2, getX() + width - 1, getY() + height, 0x40000000);
            
            String icon = getIconForBranch(branchId);
            // The glyph sits 10 px above the vertical middle, and the label 14 px above the bottom
            // edge.
            int iconY = getY() + height / 2 - 10;
            graphics.drawCenteredString(Minecraft.getInstance().font, icon, getX() + width / 2, iconY, 0xFFFFFFFF);
            
            graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), getX() + width / 2, getY() + height - 14, 0xFFFFFFFF);
        }
        
        private String getIconForBranch(String branchId) {
            // The switch also maps ids that this screen never creates; any unknown id shows "?".
            return switch (branchId) {
                case "mine" -> "\u26CF";
                case "siege" -> "\u2693";
                case "firearms" -> "\u2316";
                case "explosives" -> "\u2622";
                case "police" -> "\u2696";
                case "farm" -> "\uD83C\uDF3E";
                case "barracks" -> "\u2694";
                case "warehouse" -> "\uD83D\uDCE6";
                case "spy_center" -> "\uD83D\uDD75";
                case "town_hall" -> "\uD83C\uDFDB";
                case "medical" -> "\u2695";
                default -> "?";
            };
        }
    }
}
