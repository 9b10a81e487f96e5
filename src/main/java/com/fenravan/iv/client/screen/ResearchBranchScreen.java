/*
 * Client screen that shows one research branch as a fixed tree of nodes and lets the player start
 * a research by clicking a node. The constructor fills the node list once from the branch id.
 * Render draws connectors, then nodes, then the widgets and a scroll bar. Each node's status,
 * costs, prerequisite and required items come from ClientResearchData and the static
 * ResearchCenterBlockEntity lookups. mouseClicked repeats the same grid geometry as render, so hit
 * tests line up with what is drawn. It either messages the player why a node cannot start, or
 * sends ResearchStartC2S with the stored block position. mouseScrolled shifts and clamps
 * scrollOffset, which both render and mouseClicked subtract from the grid's top.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.data.ClientResearchData;
import com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class ResearchBranchScreen extends Screen {
    private final String branchId;
    private final Screen parentScreen;
    private final BlockPos researchCenterPos;
    /**
     * Filled once by initResearchNodes. Row counts downward from the top of the content area.
     * Column is a signed offset from the screen centre: -1 is left, 0 is centre and 1 is right.
     * List order matters because findParentNode returns the first match.
     */
    private final List<ResearchNode> researchNodes = new ArrayList<>();
    /**
     * Pixel offset subtracted from the grid's top edge. mouseScrolled keeps it between 0 and the
     * amount by which the rows overflow the visible height.
     */
    private int scrollOffset = 0;

    /**
     * One grid step is NODE_HEIGHT + NODE_GAP_Y = 64 px vertically and NODE_WIDTH + COLUMN_GAP =
     * 130 px horizontally. Render, mouseClicked and the scroll math all rely on these values.
     */
    private static final int NODE_WIDTH = 100;
    private static final int NODE_HEIGHT = 48;
    private static final int NODE_GAP_Y = 16;
    private static final int COLUMN_GAP = 30;

    public ResearchBranchScreen(String branchId, Screen parentScreen, BlockPos researchCenterPos) {
        // The title is resolved through a static helper because super must run first. The
        // translated text is frozen into a literal at construction.
        super(Component.literal(getBranchName(branchId)));
        this.branchId = branchId;
        this.parentScreen = parentScreen;
        this.researchCenterPos = researchCenterPos;
        // Nodes are built here rather than in init(), so re-running init on a resize does not
        // rebuild the tree.
        initResearchNodes();
    }

    /**
     * Knows eleven branch ids and falls back to the unknown-branch key for anything else. Only
     * five of these ids get a node tree in initResearchNodes.
     */
    private static String getBranchName(String branchId) {
        return switch (branchId) {
            case "mine" -> Component.translatable("screen.intelligentvillagers.research.branch.mine").getString();
            case "siege" -> Component.translatable("screen.intelligentvillagers.research.branch.siege").getString();
            case "firearms" -> Component.translatable("screen.intelligentvillagers.research.branch.firearms").getString();
            case "explosives" -> Component.translatable("screen.intelligentvillagers.research.branch.explosives").getString();
            case "police" -> Component.translatable("screen.intelligentvillagers.research.branch.police").getString();
            case "farm" -> Component.translatable("screen.intelligentvillagers.research.branch.farm").getString();
            case "barracks" -> Component.translatable("screen.intelligentvillagers.research.branch.barracks").getString();
            case "warehouse" -> Component.translatable("screen.intelligentvillagers.research.branch.warehouse").getString();
            case "spy_center" -> Component.translatable("screen.intelligentvillagers.research.branch.spy_center").getString();
            case "town_hall" -> Component.translatable("screen.intelligentvillagers.research.branch.town_hall").getString();
            case "medical" -> Component.translatable("screen.intelligentvillagers.research.branch.medical").getString();
            default -> Component.translatable("screen.intelligentvillagers.research.branch.unknown").getString();
        };
    }

    private void initResearchNodes() {
        // Clearing first makes a repeated call safe. Branch ids without a case below, such as
        // "farm" or "medical", leave the list empty: nothing is drawn and the scroll math sees a
        // single row.
        researchNodes.clear();

        // Build research tree based on branch type
        switch (branchId) {
            case "mine" -> initMineNodes();
            case "siege" -> initSiegeNodes();
            case "firearms" -> initFirearmsNodes();
            case "explosives" -> initExplosivesNodes();
            case "police" -> initPoliceNodes();
        }
    }

    /**
     * Two columns of three rows at columns -1 and 1, with the centre column left empty. With no
     * prerequisite defined, the fallback parent is the node above in the same column.
     */
    private void initMineNodes() {
        // Left column: transport upgrades
        researchNodes.add(new ResearchNode("transport_horsecart", Component.translatable("screen.intelligentvillagers.research.transport_horsecart").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.transport_horsecart").getString(), 0, -1));
        researchNodes.add(new ResearchNode("transport_rails", Component.translatable("screen.intelligentvillagers.research.transport_rails").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.transport_rails").getString(), 1, -1));
        researchNodes.add(new ResearchNode("transport_conveyor", Component.translatable("screen.intelligentvillagers.research.transport_conveyor").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.transport_conveyor").getString(), 2, -1));

        // Right column: unloading upgrades
        researchNodes.add(new ResearchNode("unload_primitive", Component.translatable("screen.intelligentvillagers.research.unload_primitive").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.unload_primitive").getString(), 0, 1));
        researchNodes.add(new ResearchNode("unload_miner", Component.translatable("screen.intelligentvillagers.research.unload_miner").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.unload_miner").getString(), 1, 1));
        researchNodes.add(new ResearchNode("unload_robotic", Component.translatable("screen.intelligentvillagers.research.unload_robotic").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.unload_robotic").getString(), 2, 1));
    }

    /**
     * Four rows stacked in the centre column. Each row falls back to the row above as its parent.
     */
    private void initSiegeNodes() {
        // Single column: siege weapons
        researchNodes.add(new ResearchNode("siege_ballista", Component.translatable("screen.intelligentvillagers.research.siege_ballista").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.siege_ballista").getString(), 0, 0));
        researchNodes.add(new ResearchNode("siege_mg_nest", Component.translatable("screen.intelligentvillagers.research.siege_mg_nest").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.siege_mg_nest").getString(), 1, 0));
        researchNodes.add(new ResearchNode("siege_mortar", Component.translatable("screen.intelligentvillagers.research.siege_mortar").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.siege_mortar").getString(), 2, 0));
        researchNodes.add(new ResearchNode("siege_at_gun", Component.translatable("screen.intelligentvillagers.research.siege_at_gun").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.siege_at_gun").getString(), 3, 0));
    }

    /**
     * Rows 0 to 3 run down the centre column. The two row-4 nodes sit at columns -1 and 1, where
     * the fallback finds nothing at row 3. Their connectors therefore appear only if a
     * prerequisite in this list is defined for them.
     */
    private void initFirearmsNodes() {
        // Center column: firearms chain
        researchNodes.add(new ResearchNode("firearms_pistol", Component.translatable("screen.intelligentvillagers.research.firearms_pistol").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_pistol").getString(), 0, 0));
        researchNodes.add(new ResearchNode("firearms_shotgun", Component.translatable("screen.intelligentvillagers.research.firearms_shotgun").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_shotgun").getString(), 1, 0));
        researchNodes.add(new ResearchNode("firearms_blazeCrossbow", Component.translatable("screen.intelligentvillagers.research.firearms_blazeCrossbow").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_blazeCrossbow").getString(), 2, 0));
        researchNodes.add(new ResearchNode("firearms_rifle", Component.translatable("screen.intelligentvillagers.research.firearms_rifle").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_rifle").getString(), 3, 0));

        // Row 4: special upgrades to the left and right
        researchNodes.add(new ResearchNode("firearms_scope", Component.translatable("screen.intelligentvillagers.research.firearms_scope").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_scope").getString(), 4, -1));
        researchNodes.add(new ResearchNode("firearms_starThrower", Component.translatable("screen.intelligentvillagers.research.firearms_starThrower").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.firearms_starThrower").getString(), 4, 1));
    }

    private void initExplosivesNodes() {
        // Explosives chain
        researchNodes.add(new ResearchNode("explosives_gunpowder", Component.translatable("screen.intelligentvillagers.research.explosives_gunpowder").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.explosives_gunpowder").getString(), 0, 0));
        researchNodes.add(new ResearchNode("explosives_c4", Component.translatable("screen.intelligentvillagers.research.explosives_c4").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.explosives_c4").getString(), 1, 0));
        researchNodes.add(new ResearchNode("explosives_detonator", Component.translatable("screen.intelligentvillagers.research.explosives_detonator").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.explosives_detonator").getString(), 2, 0));
    }

    /**
     * Both row-0 tools share one description key. The taser at row 1, column 0 has no node
     * directly above it, so its connector relies entirely on a prerequisite lookup.
     */
    private void initPoliceNodes() {
        // Row 0: Free tools
        researchNodes.add(new ResearchNode("police_baton", Component.translatable("screen.intelligentvillagers.research.police_baton").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.police_standard_free").getString(), 0, -1));
        researchNodes.add(new ResearchNode("police_handcuffs", Component.translatable("screen.intelligentvillagers.research.police_handcuffs").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.police_standard_free").getString(), 0, 1));

        // Row 1: Taser
        researchNodes.add(new ResearchNode("police_taser", Component.translatable("screen.intelligentvillagers.research.police_taser").getString(),
                Component.translatable("screen.intelligentvillagers.research.node_desc.police_taser").getString(), 1, 0));
    }

    @Override
    protected void init() {
        super.init();

        // Back button
        this.addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.research.back"), b -> {
            Minecraft.getInstance().setScreen(parentScreen);
        }).bounds(this.width / 2 - 50, this.height - 30, 100, 20).build());
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dark background
        graphics.fill(0, 0, this.width, this.height, 0xFF101018);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent overlay
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        int centerX = this.width / 2;
        // The grid's top edge sits at 65 px minus the scroll. mouseClicked uses the same base
        // value, so the two must change together.
        int startY = 65 - scrollOffset;

        // Background panel
        int panelW = Math.max(400, 400);
        int panelL = centerX - panelW / 2;
        int panelR = centerX + panelW / 2;
        graphics.fill(panelL, 30, panelR, this.height - 40, 0xFF202030);
        graphics.fill(panelL + 2, 32, panelR - 2, this.height - 42, 0xFF282838);

        // Header
        graphics.fill(panelL + 2, 32, panelR - 2, 56, 0xFF303048);
        graphics.drawCenteredString(this.font, this.title, centerX, 38, 0xFFFFD700);
        String branchDesc = getBranchDescription(branchId);
        graphics.drawCenteredString(this.font, branchDesc, centerX, 48, 0xFF888899);

        // Enable scissor to clip nodes to the content area
        int contentTop = 57;
        int contentBot = this.height - 42;
        // Clips node and connector drawing to the area between the header and the Back button row.
        graphics.enableScissor(panelL, contentTop, panelR, contentBot);

        // Draw connection lines first (behind nodes)
        for (ResearchNode node : researchNodes) {
            // Row-0 nodes are roots and get no connector.
            if (node.row > 0) {
                ResearchNode parentNode = findParentNode(node);
                if (parentNode != null) {
                    int pCol = parentNode.column;
                    int pRow = parentNode.row;
                    int cCol = node.column;
                    int cRow = node.row;

                    // px and py mark the bottom-centre of the parent, and cx and cy the top-centre
                    // of the child. For example, with centreX 200 and no scroll, a parent at (0,0)
                    // and a child at (1,1) give px 200, py 113, cx 330, cy 129 and midY 121.
                    int px = centerX + pCol * (NODE_WIDTH + COLUMN_GAP);
                    int py = startY + pRow * (NODE_HEIGHT + NODE_GAP_Y) + NODE_HEIGHT;
                    int cx = centerX + cCol * (NODE_WIDTH + COLUMN_GAP);
                    int cy = startY + cRow * (NODE_HEIGHT + NODE_GAP_Y);

                    boolean done = ClientResearchData.isResearchCompleted(node.id);
                    boolean parentDone = ClientResearchData.isResearchCompleted(parentNode.id);
                    // The connector turns green as soon as either end is completed.
                    int lineColor = (done || parentDone) ? 0xFF558855 : 0xFF444455;

                    // Draw connection line
                    int midY = (py + cy) / 2;
                    // Three 2 px fills make an elbow: down from the parent to midY, across between
                    // the two columns, then down to the child.
                    graphics.fill(px - 1, py, px + 1, midY, lineColor);
                    graphics.fill(Math.min(px, cx) - 1, midY - 1, Math.max(px, cx) + 1, midY + 1, lineColor);
                    graphics.fill(cx - 1, midY, cx + 1, cy, lineColor);
                }
            }
        }

        // Draw research nodes
        for (ResearchNode node : researchNodes) {
            // nx is the node's horizontal centre, and the box extends NODE_WIDTH / 2 either side
            // of it.
            int nx = centerX + node.column * (NODE_WIDTH + COLUMN_GAP);
            int ny = startY + node.row * (NODE_HEIGHT + NODE_GAP_Y);

            boolean completed = ClientResearchData.isResearchCompleted(node.id);
            String prereq = ResearchCenterBlockEntity.getResearchPrerequisite(node.id);
            // A node counts as locked only if it is not completed, has a prerequisite, and that
            // prerequisite is not completed in the client's copy of the data.
            boolean locked = !completed && prereq != null && !ClientResearchData.isResearchCompleted(prereq);

            // Get research cost for this node
            int researchCost = ResearchCenterBlockEntity.getResearchCost(node.id);
            int emeraldCost = ResearchCenterBlockEntity.getResearchEmeraldCost(node.id);
            int tickCost = ResearchCenterBlockEntity.getResearchTickCost(node.id);

            // Three visual states with fixed colours: gold for completed, grey for locked, and
            // green-bordered blue for available.
            int nodeColor, nodeBorderColor, textColor;
            if (completed) {
                nodeColor = 0xFF2A402A;
                nodeBorderColor = 0xFFFFD700;
                textColor = 0xFFFFD700;
            } else if (locked) {
                nodeColor = 0xFF222228;
                nodeBorderColor = 0xFF444444;
                textColor = 0xFF666666;
            } else {
                nodeColor = 0xFF353560;
                nodeBorderColor = 0xFF88FF88;
                textColor = 0xFFFFFFFF;
            }

            // Node background — hover highlight
            boolean hovered = mouseX >= nx - NODE_WIDTH / 2 && mouseX <= nx + NODE_WIDTH / 2
                    && mouseY >= ny && mouseY <= ny + NODE_HEIGHT;
            // Locked nodes get no hover feedback. Every other hovered node is lightened by 30 per
            // colour channel.
            if (hovered && !locked) {
                nodeColor = brighten(nodeColor, 30);
            }

            graphics.fill(nx - NODE_WIDTH / 2, ny, nx + NODE_WIDTH / 2, ny + NODE_HEIGHT, nodeColor);

            // Border
            graphics.fill(nx - NODE_WIDTH / 2, ny, nx + NODE_WIDTH / 2, ny + 2, nodeBorderColor);
            // Masking with 0x80FFFFFF forces the bottom border's alpha to 0x80. For example, gold
            // 0xFFFFD700 becomes half-transparent 0x80FFD700.
            graphics.fill(nx - NODE_WIDTH / 2, ny + NODE_HEIGHT - 1, nx + NODE_WIDTH / 2, ny + NODE_HEIGHT, nodeBorderColor & 0x80FFFFFF);

            // Completed checkmark
            if (completed) {
                graphics.drawString(this.font, "\u2713", nx - NODE_WIDTH / 2 + 3, ny + 3, 0xFF00FF00);
            }

            // Node name (line 1)
            String displayName = this.font.width(node.name) > NODE_WIDTH - 8
                    ? this.font.plainSubstrByWidth(node.name, NODE_WIDTH - 12) + ".." : node.name;
            // A name wider than 92 px is cut to fit in 88 px and gets ".." appended, so the result
            // stays inside the box. The description on the next line uses the same rule.
            graphics.drawCenteredString(this.font, displayName, nx, ny + 5, textColor);

            // Description (line 2)
            int descColor = locked ? 0xFF555555 : 0xFF888899;
            String desc = this.font.width(node.description) > NODE_WIDTH - 8
                    ? this.font.plainSubstrByWidth(node.description, NODE_WIDTH - 12) + ".." : node.description;
            graphics.drawCenteredString(this.font, desc, nx, ny + 16, descColor);

            // Cost line (line 3)
            if (researchCost > 0 || emeraldCost > 0) {
                String costStr = "";
                if (researchCost > 0) costStr += researchCost + " KP";
                if (emeraldCost > 0) costStr += (costStr.isEmpty() ? "" : " | ") + emeraldCost + " Em";
                int costColor = locked ? 0xFF444444 : 0xFFFFD700;
                graphics.drawCenteredString(this.font, costStr, nx, ny + 28, costColor);
            } else if (completed && (node.id.equals("police_baton") || node.id.equals("police_handcuffs"))) {
                graphics.drawCenteredString(this.font,
                        Component.translatable("screen.intelligentvillagers.research.free").getString(),
                        nx, ny + 28, 0xFF00CC00);
            }

            // Time cost line (line 4)
            if (tickCost > 0 && !completed) {
                // Ticks are turned into whole seconds at 20 per second. For example, 1500 ticks is
                // 75 s and shows as "1m 15s". The line is hidden once the research is done.
                int seconds = tickCost / 20;
                String timeStr = seconds >= 60 ? (seconds / 60) + "m " + (seconds % 60) + "s" : seconds + "s";
                int timeColor = locked ? 0xFF333333 : 0xFF666688;
                graphics.drawCenteredString(this.font, timeStr, nx, ny + 38, timeColor);
            }

            // Tooltip for required items on hover
            if (hovered && !locked && !completed) {
                // The tooltip appears only for a hovered, unlocked, unfinished node whose
                // required-item list is not empty. It lists each stack as count and name under a
                // gold header.
                List<ItemStack> required = ResearchCenterBlockEntity.getRequiredResearchItems(node.id);
                if (!required.isEmpty()) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.literal(node.name).withStyle(s -> s.withColor(0xFFFFD700)));
                    tooltip.add(Component.translatable("screen.intelligentvillagers.research.required_items"));
                    for (ItemStack stack : required) {
                        tooltip.add(Component.literal(" " + stack.getCount() + "x " + stack.getHoverName().getString()));
                    }
                    graphics.renderComponentTooltip(this.font, tooltip, mouseX, mouseY);
                }
            }
        }

        // Disable scissor
        graphics.disableScissor();

        // Render widgets (Back button) — outside scissor so always visible
        for (GuiEventListener child : children()) {
            // Widgets are drawn by hand because this render does not call super.render. Doing it
            // after disableScissor keeps the Back button visible at any scroll.
            if (child instanceof Renderable r) {
                r.render(graphics, mouseX, mouseY, partialTick);
            }
        }

        // Scroll indicator
        int maxRows = researchNodes.stream().mapToInt(n -> n.row).max().orElse(0);
        // Content height is the number of rows times 64 px. Firearms has rows 0 to 4, so it is 320
        // px. With a 300 px window, 200 px are visible and 120 px can scroll.
        int totalHeight = (maxRows + 1) * (NODE_HEIGHT + NODE_GAP_Y);
        int visibleHeight = this.height - 100;
        if (totalHeight > visibleHeight) {
            // Thumb height is proportional to the visible share, with a floor of 20 px. In the
            // example above it is 200 × 200 / 320 = 125.
            int scrollBarH = Math.max(20, visibleHeight * visibleHeight / totalHeight);
            int maxScrollable = totalHeight - visibleHeight;
            // maxScrollable is positive inside this branch, so the division is defined. At the
            // full 120 px offset, the thumb's top lands at 57 + 75 = 132.
            int scrollBarY = contentTop + (int)((float)scrollOffset / maxScrollable * (visibleHeight - scrollBarH));
            graphics.fill(panelR - 6, scrollBarY, panelR - 3, scrollBarY + scrollBarH, 0x80FFFFFF);
        }
    }

    /**
     * Only the five branches with node trees have a description. Any other id draws an empty
     * string under the title.
     */
    private String getBranchDescription(String branchId) {
        return switch (branchId) {
            case "mine" -> Component.translatable("screen.intelligentvillagers.research.desc.mine").getString();
            case "siege" -> Component.translatable("screen.intelligentvillagers.research.desc.siege").getString();
            case "firearms" -> Component.translatable("screen.intelligentvillagers.research.desc.firearms").getString();
            case "explosives" -> Component.translatable("screen.intelligentvillagers.research.desc.explosives").getString();
            case "police" -> Component.translatable("screen.intelligentvillagers.research.desc.police").getString();
            default -> "";
        };
    }

    /**
     * Prefers the node named as the child's prerequisite, searching only this branch's list. If no
     * prerequisite is given or it is not in this list, it takes the node one row up in the same
     * column. It returns null when neither exists, and render then skips the connector.
     */
    private ResearchNode findParentNode(ResearchNode child) {
        String prereqId = ResearchCenterBlockEntity.getResearchPrerequisite(child.id);
        if (prereqId != null) {
            for (ResearchNode node : researchNodes) {
                if (node.id.equals(prereqId)) return node;
            }
        }

        // Otherwise, fall back to the node directly above in the same column
        for (ResearchNode node : researchNodes) {
            if (node.row == child.row - 1 && node.column == child.column) {
                return node;
            }
        }
        return null;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only clicks inside the clipped content area can reach a node.
        if (button == 0 && mouseY >= 57 && mouseY < this.height - 42) {
            // Same origin and per-node box as render, with inclusive edges, so a click hits
            // exactly the box drawn under the cursor.
            int centerX = this.width / 2;
            int startY = 65 - scrollOffset;

            // Check if clicked on a research node
            for (ResearchNode node : researchNodes) {
                int nx = centerX + node.column * (NODE_WIDTH + COLUMN_GAP);
                int ny = startY + node.row * (NODE_HEIGHT + NODE_GAP_Y);

                if (mouseX >= nx - NODE_WIDTH / 2 && mouseX <= nx + NODE_WIDTH / 2
                        && mouseY >= ny && mouseY <= ny + NODE_HEIGHT) {

                    // Without a player, nothing is sent, but the click is still consumed by the
                    // return below.
                    if (Minecraft.getInstance().player != null) {
                        if (ClientResearchData.isResearchCompleted(node.id)) {
                            Minecraft.getInstance().player.sendSystemMessage(
                                    Component.translatable("screen.intelligentvillagers.research.already_completed"));
                            return true;
                        }

                        // Check prerequisite
                        String prereq = ResearchCenterBlockEntity.getResearchPrerequisite(node.id);
                        // The prerequisite's display name is looked up in this branch only. A
                        // prerequisite from elsewhere is reported by its raw id.
                        if (prereq != null && !ClientResearchData.isResearchCompleted(prereq)) {
                            String prereqName = prereq;
                            for (ResearchNode pn : researchNodes) {
                                if (pn.id.equals(prereq)) { prereqName = pn.name; break; }
                            }
                            Minecraft.getInstance().player.sendSystemMessage(
                                    Component.translatable("screen.intelligentvillagers.research.prerequisite_missing", prereqName));
                            return true;
                        }

                        // Send research start packet
                        PacketDistributor.sendToServer(new ResearchStartC2S(researchCenterPos, node.id));
                    }
                    return true;
                }
            }
        }
        // Clicks that miss every node, or fall outside the content band, reach the default
        // handling, which is how the Back button receives them.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Same content-height calculation as the scroll bar in render, so the clamp and the thumb
        // agree.
        int maxRows = researchNodes.stream().mapToInt(n -> n.row).max().orElse(0);
        int totalHeight = (maxRows + 1) * (NODE_HEIGHT + NODE_GAP_Y);
        int visibleHeight = this.height - 100;

        if (totalHeight > visibleHeight) {
            // Positive scrollY (wheel up) reduces the offset by 20 px per unit. The int cast
            // truncates fractional deltas, so 0.5 becomes 10.
            scrollOffset -= (int)(scrollY * 20);
            // Clamped so the first row cannot go below its base position and the last row stops at
            // the bottom of the visible area.
            scrollOffset = Math.max(0, Math.min(scrollOffset, totalHeight - visibleHeight));
            return true;
        }
        // When everything fits, the event is passed on and scrollOffset stays at its current
        // value.
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Adds amount to each colour channel, capped at 255, and keeps alpha unchanged. For example,
     * 0xFF353560 plus 30 gives 0xFF53537E.
     */
    private static int brighten(int color, int amount) {
        int a = (color >> 24) & 0xFF;
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Immutable node record. Name and description are already translated strings, so a language
     * change is not reflected until a new screen is built.
     */
    private static class ResearchNode {
        final String id;
        final String name;
        final String description;
        final int row;
        final int column;

        ResearchNode(String id, String name, String description, int row, int column) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.row = row;
            this.column = column;
        }
    }
}
