/*
 * Client screen for a tailor shop block: it shows the shop's level and tailor count from the menu,
 * sends hire and upgrade requests as packets, and edits a production queue that lives only on the
 * client until the apply button sends it. The queue is built by clicking product icons in a
 * toggleable panel, then each of the first three rows can have its priority, weight and repeat
 * flag cycled, or be removed, by clicking zones of that row. Drawing, tooltips and click handling
 * each recompute the same pixel layout from leftPos and topPos, so the offsets in renderBg,
 * renderProductPanel, the tooltip methods and the click handlers must change together. Mouse wheel
 * scrolling moves only the assigned-worker name list.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.tailor.TailorShopHireC2S;
import com.fenravan.iv.net.c2s.tailor.TailorShopSetQueueC2S;
import com.fenravan.iv.net.c2s.tailor.TailorShopUpgradeC2S;
import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.inventory.TailorShopTableMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TailorShopTableScreen extends AbstractContainerScreen<TailorShopTableMenu> {
    /**
     * Names drawn in the assigned-worker list; nothing in this class adds to it, and while it is
     * empty the list falls back to numbered slots from the menu's tailor count.
     */
    public List<String> tailors = new ArrayList<>();
    /**
     * Index of the first name shown in the worker list.
     */
    private int tailorScroll = 0;
    private static final int MAX_VISIBLE_TAILORS = 4;

    /**
     * Editable copy of one queue row; product is fixed, while priority, weight and repeat are
     * changed in place by handleQueueClick.
     */
    private static final class ClientOrder {
        final Item product; int priority; int weight; boolean repeat;
        ClientOrder(Item product, int priority, int weight, boolean repeat) {
            this.product = product; this.priority = priority; this.weight = weight; this.repeat = repeat;
        }
    }
    /**
     * Queue held on the client only; adding, clearing and row edits change this list without any
     * packet, and the server receives it only when sendQueueToServer runs.
     */
    private final List<ClientOrder> clientQueue = new ArrayList<>();
    /**
     * Toggled by the add-product button; when true the product grid replaces the worker list and
     * its clicks are tested before the queue rows.
     */
    private boolean showProductPanel = false;
    private int productPanelScroll = 0;

    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_LABEL = 0xCCCCFF;
    private static final int COLOR_VALUE = 0xFFFFFF;
    private static final int COLOR_MUTED = 0xAAAAAA;
    private static final int COLOR_READY = 0x66FF66;
    private static final int COLOR_WARN = 0xFFAA00;
    /**
     * These background colors carry an alpha byte of 0x80, so the queue and product panels are
     * half transparent over the main panel.
     */
    private static final int COLOR_QUEUE_BG = 0x801A1A2E;
    private static final int COLOR_PANEL_BG = 0x8016213A;
    private static final int COLOR_HIGHLIGHT = 0xFF4A9EFF;
    /**
     * Hit box size for item icons; icons sit on a 20 px grid, so the 2 px gap between hit boxes
     * belongs to no icon.
     */
    private static final int ICON_SIZE = 18;

    public TailorShopTableScreen(TailorShopTableMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Moves the inherited title and inventory labels far below the screen so only the labels
        // drawn in renderBg appear.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    public net.minecraft.core.BlockPos getMenuPos() {
        return this.menu.getBlockPos();
    }

    @Override
    protected void init() {
        // Panel size is set from the window size before super.init, because the superclass centers
        // the panel from imageWidth and imageHeight to compute leftPos and topPos.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        int pad = 15;
        int x = this.leftPos + pad;
        int btnY = this.topPos + this.imageHeight - 32;
        // Three buttons share a row with two 4 px gaps; for imageWidth 300 this is (300 - 30 - 8)
        // / 3 = 87, placing buttons at x, x + 91 and x + 182.
        int btnW = (this.imageWidth - pad * 2 - 8) / 3;

        Button hireButton = Button.builder(Component.translatable("screen.intelligentvillagers.tailor.hire"), button -> {
            PacketDistributor.sendToServer(new TailorShopHireC2S(this.menu.getBlockPos()));
        }).bounds(x, btnY, btnW, 16).build();
        // Enabled state is read from the menu when init runs; capacity is floored at 1 so this
        // matches the full test used by the status line in renderBg.
        hireButton.active = this.menu.getAssignedTailors() < Math.max(1, this.menu.getTailorCapacity());
        this.addRenderableWidget(hireButton);

        Button upgradeButton = Button.builder(Component.translatable("screen.intelligentvillagers.tailor.upgrade"), button -> {
            PacketDistributor.sendToServer(new TailorShopUpgradeC2S(this.menu.getBlockPos()));
        }).bounds(x + btnW + 4, btnY, btnW, 16).build();
        // The screen allows upgrades below level 5; the packet carries only the block position.
        upgradeButton.active = this.menu.getUpgradeLevel() < 5;
        this.addRenderableWidget(upgradeButton);

        Button addProductButton = Button.builder(Component.translatable("screen.intelligentvillagers.tailor.add_product"), button -> {
            // Only flips local state; no packet is sent.
            showProductPanel = !showProductPanel;
        }).bounds(x + (btnW + 4) * 2, btnY, btnW, 16).build();
        this.addRenderableWidget(addProductButton);

        // Apply queue button
        Button applyButton = Button.builder(Component.translatable("screen.intelligentvillagers.tailor.apply_queue"), button -> {
            // Sends the whole queue, including rows past the three that are drawn.
            sendQueueToServer();
        }).bounds(x, btnY - 20, btnW, 16).build();
        this.addRenderableWidget(applyButton);

        // Clear queue button
        Button clearButton = Button.builder(Component.translatable("screen.intelligentvillagers.tailor.clear_queue"), button -> {
            // Empties only the client list; the server hears nothing until Apply is pressed.
            clientQueue.clear();
        }).bounds(x + btnW + 4, btnY - 20, btnW, 16).build();
        this.addRenderableWidget(clearButton);
    }

    /**
     * Converts every client order, in list order, into a packet entry and sends the list with the
     * block position.
     */
    private void sendQueueToServer() {
        List<TailorShopSetQueueC2S.QueueEntry> entries = new ArrayList<>();
        for (ClientOrder o : clientQueue) {
            entries.add(new TailorShopSetQueueC2S.QueueEntry(o.product, o.priority, o.weight, o.repeat));
        }
        PacketDistributor.sendToServer(new TailorShopSetQueueC2S(this.menu.getBlockPos(), entries));
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        int pad = 15;

        // Main panel background
        graphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, 0xC0101010);
        graphics.renderOutline(x, y, this.imageWidth, this.imageHeight, 0xFF444444);

        // Player inventory background, vanilla inventory at x-185
        int invBgX = x - 185;
        int invBgY = y + 18;
        // Two nested fills form a 2 px dark border around a 171 by 151 pixel inner box.
        graphics.fill(invBgX - 5, invBgY - 5, invBgX + 170, invBgY + 150, 0xC0101010);
        graphics.fill(invBgX - 3, invBgY - 3, invBgX + 168, invBgY + 148, 0xC0303030);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.common.player_inventory").getString(), invBgX, invBgY - 15, COLOR_LABEL, false);

        // Translucent gold header strip, 27 px tall, inside the 1 px outline.
        graphics.fill(x + 1, y + 1, x + this.imageWidth - 1, y + 28, 0x44FFD700);
        graphics.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.tailor.title").getString(), x + this.imageWidth / 2, y + 8, COLOR_TITLE);

        int level = this.menu.getUpgradeLevel();
        int tailorCount = this.menu.getAssignedTailors();
        int tailorCapacity = Math.max(1, this.menu.getTailorCapacity());

        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.level", level).getString(), x + pad, y + 34, COLOR_LABEL, false);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.count_capacity", tailorCount, tailorCapacity).getString(), x + pad, y + 48, COLOR_LABEL, false);

        // Full once the count reaches the capacity; since capacity is at least 1, a count of 0
        // always reads ready.
        boolean full = tailorCount >= tailorCapacity;
        graphics.drawString(this.font, Component.translatable(full ? "screen.intelligentvillagers.tailor.status_full" : "screen.intelligentvillagers.tailor.status_ready").getString(), x + pad + 118, y + 48, full ? COLOR_WARN : COLOR_READY, false);

        // Production queue area
        int queueY = y + 66;
        int queueW = this.imageWidth - pad * 2;
        int queueH = 70;
        graphics.fill(x + pad, queueY, x + pad + queueW, queueY + queueH, COLOR_QUEUE_BG);
        graphics.renderOutline(x + pad, queueY, queueW, queueH, 0xFF333355);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.production_queue").getString(), x + pad + 4, queueY + 4, COLOR_TITLE, false);

        // Rows start 18 px under the queue title; renderQueueTooltips and handleQueueClick rebuild
        // the same start as topPos + 66 + 18.
        int entryY = queueY + 18;
        if (clientQueue.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.queue_empty").getString(), x + pad + 8, entryY + 4, COLOR_MUTED, false);
        } else {
            // Only the first three rows are drawn, and the click and tooltip code also stop at
            // three, so later rows are sent but cannot be edited.
            int maxVisible = 3;
            for (int i = 0; i < Math.min(clientQueue.size(), maxVisible); i++) {
                ClientOrder o = clientQueue.get(i);
                int rowX = x + pad + 8;
                // Item icon
                graphics.renderItem(new ItemStack(o.product), rowX, entryY);
                // Item name
                String name = new ItemStack(o.product).getHoverName().getString();
                graphics.drawString(this.font, name, rowX + ICON_SIZE + 4, entryY + 4, COLOR_VALUE, false);
                // Priority
                String prioText = Component.translatable("screen.intelligentvillagers.tailor.priority_short", o.priority).getString();
                // The x offsets 130, 170, 215 and 240 from rowX are where the hit zones in
                // handleQueueClick begin, so moving a column means moving its zone too.
                graphics.drawString(this.font, prioText, rowX + 130, entryY + 4, COLOR_LABEL, false);
                // Weight
                String weightText = Component.translatable("screen.intelligentvillagers.tailor.weight_short", o.weight).getString();
                graphics.drawString(this.font, weightText, rowX + 170, entryY + 4, COLOR_LABEL, false);
                // Repeat indicator
                String repeatText = o.repeat ? "∞" : "1x";
                int repeatColor = o.repeat ? COLOR_READY : COLOR_WARN;
                graphics.drawString(this.font, repeatText, rowX + 215, entryY + 4, repeatColor, false);
                // Delete marker
                graphics.drawString(this.font, "§c✕", rowX + 240, entryY + 4, 0xFF6666, false);
                entryY += 18;
            }
            // With five orders this prints "+2 ...".
            if (clientQueue.size() > maxVisible) {
                graphics.drawString(this.font, "§7+" + (clientQueue.size() - maxVisible) + " ...", x + pad + 8, entryY, COLOR_MUTED, false);
            }
        }

        // Product panel (when toggled)
        if (showProductPanel) {
            // The panel starts at the same y as the worker list it replaces.
            renderProductPanel(graphics, x + pad, y + 140, queueW, mouseX, mouseY);
        } else {
            // Assigned workers list
            int listY = y + 140;
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.assigned_workers").getString(), x + pad, listY, COLOR_TITLE, false);
            listY += 12;
            // Three cases: no names and no count shows the empty message; no names but a positive
            // count shows numbered placeholder slots, at most four; otherwise names are listed
            // from tailorScroll.
            if (this.tailors.isEmpty() && tailorCount <= 0) {
                graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.no_tailors").getString(), x + pad + 4, listY, 0x888888, false);
            } else if (this.tailors.isEmpty()) {
                int visible = Math.min(tailorCount, MAX_VISIBLE_TAILORS);
                for (int i = 0; i < visible; i++) {
                    graphics.fill(x + pad + 4, listY + 3, x + pad + 8, listY + 7, 0xFF00FF00);
                    graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.worker_slot", i + 1).getString(), x + pad + 12, listY, 0xFFFFFF, false);
                    listY += 12;
                }
            } else {
                int start = this.tailorScroll;
                // End is clamped to the list size, so a short list draws fewer than four rows.
                int end = Math.min(start + MAX_VISIBLE_TAILORS, this.tailors.size());
                for (int i = start; i < end; i++) {
                    graphics.fill(x + pad + 4, listY + 3, x + pad + 8, listY + 7, 0xFF00FF00);
                    graphics.drawString(this.font, this.tailors.get(i), x + pad + 12, listY, 0xFFFFFF, false);
                    listY += 12;
                }
            }
        }

        // Bottom hints
        int hintY = y + this.imageHeight - 58;
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.material_hint").getString(), x + pad, hintY, COLOR_MUTED, false);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.queue_hint").getString(), x + pad, hintY + 11, COLOR_MUTED, false);
    }

    private void renderProductPanel(GuiGraphics graphics, int panelX, int panelY, int panelW, int mouseX, int mouseY) {
        // Height runs down to 60 px above the image bottom; with panelY = topPos + 140 it equals
        // imageHeight - 200, e.g. 100 for an image height of 300.
        int panelH = this.imageHeight - panelY + this.topPos - 60;
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, COLOR_PANEL_BG);
        graphics.renderOutline(panelX, panelY, panelW, panelH, 0xFF334466);

        int row = panelY + 14;
        int col = panelX + 8;
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.wool_products").getString(), panelX + 4, panelY + 2, COLOR_TITLE, false);

        List<TailorProduct> wool = TailorProduct.getWoolProducts();
        for (int i = 0; i < wool.size(); i++) {
            TailorProduct p = wool.get(i);
            // Sixteen columns on a 20 px pitch: index 17 lands in column 1 of row 1, at col + 20
            // and row + 20.
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            graphics.renderItem(new ItemStack(p.result), ix, iy);
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                // Only the hover outline is drawn here; the tooltip for the same icon is drawn
                // later from render.
                graphics.renderOutline(ix - 1, iy - 1, 20, 20, COLOR_HIGHLIGHT);
            }
        }

        // Skips the wool rows, ceil(size / 16), plus 8 px; with the 12 px header added next,
        // leather icons start 20 px after the wool grid, the same gap the tooltip and click code
        // add in one step. An empty wool list still reserves one row because (0 - 1) / 16
        // truncates to 0.
        row += (((wool.size() - 1) / 16) + 1) * 20 + 8;
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.tailor.leather_products").getString(), panelX + 4, row, COLOR_TITLE, false);
        row += 12;
        List<TailorProduct> leather = TailorProduct.getLeatherProducts();
        for (int i = 0; i < leather.size(); i++) {
            TailorProduct p = leather.get(i);
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            graphics.renderItem(new ItemStack(p.result), ix, iy);
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                graphics.renderOutline(ix - 1, iy - 1, 20, 20, COLOR_HIGHLIGHT);
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Slot tooltips are drawn first, then panel and queue tooltips; each of those two methods
        // draws at most one tooltip and returns.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
        
        if (showProductPanel) {
            renderProductTooltips(graphics, mouseX, mouseY);
        }
        renderQueueTooltips(graphics, mouseX, mouseY);
    }

    /**
     * Rebuilds the panel origin from leftPos and topPos instead of receiving it, so it must match
     * the arguments renderBg passes to renderProductPanel.
     */
    private void renderProductTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        int panelX = this.leftPos + 15;
        int panelY = this.topPos + 140;
        int col = panelX + 8;
        int row = panelY + 14;
        List<TailorProduct> wool = TailorProduct.getWoolProducts();
        for (int i = 0; i < wool.size(); i++) {
            TailorProduct p = wool.get(i);
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                graphics.renderTooltip(this.font, new ItemStack(p.result), mouseX, mouseY);
                // Icons do not overlap, so the first hit is the only one.
                return;
            }
        }
        // One-step form of the 8 px gap plus 12 px header added in renderProductPanel.
        row += (((wool.size() - 1) / 16) + 1) * 20 + 20;
        List<TailorProduct> leather = TailorProduct.getLeatherProducts();
        for (int i = 0; i < leather.size(); i++) {
            TailorProduct p = leather.get(i);
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                graphics.renderTooltip(this.font, new ItemStack(p.result), mouseX, mouseY);
                return;
            }
        }
    }

    private void renderQueueTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Same row origin as the queue rows in renderBg; only the icon square of each drawn row
        // shows the item tooltip.
        int queueY = this.topPos + 66 + 18;
        int queueX = this.leftPos + 15 + 8;
        for (int i = 0; i < Math.min(clientQueue.size(), 3); i++) {
            ClientOrder o = clientQueue.get(i);
            int ix = queueX;
            int iy = queueY + i * 18;
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                graphics.renderTooltip(this.font, new ItemStack(o.product), mouseX, mouseY);
                return;
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Panel clicks are tested first, then queue rows; a hit consumes the click so the
        // inherited slot handling never sees it. The areas do not overlap, because the last queue
        // row ends at topPos + 136, before the panel at topPos + 140.
        if (showProductPanel) {
            if (handleProductPanelClick(mouseX, mouseY)) return true;
        }
        
        // Queue row clicks (priority, weight, repeat, delete)
        if (handleQueueClick(mouseX, mouseY)) return true;
        
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Hit testing mirrors renderProductTooltips; a click anywhere in an icon's 18 px square
     * appends that product.
     */
    private boolean handleProductPanelClick(double mouseX, double mouseY) {
        int panelX = this.leftPos + 15;
        int panelY = this.topPos + 140;
        int col = panelX + 8;
        int row = panelY + 14;
        List<TailorProduct> wool = TailorProduct.getWoolProducts();
        for (int i = 0; i < wool.size(); i++) {
            TailorProduct p = wool.get(i);
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                addProductToQueue(p.result);
                return true;
            }
        }
        row += (((wool.size() - 1) / 16) + 1) * 20 + 20;
        List<TailorProduct> leather = TailorProduct.getLeatherProducts();
        for (int i = 0; i < leather.size(); i++) {
            TailorProduct p = leather.get(i);
            int ix = col + (i % 16) * 20;
            int iy = row + (i / 16) * 20;
            if (mouseX >= ix && mouseX < ix + ICON_SIZE && mouseY >= iy && mouseY < iy + ICON_SIZE) {
                addProductToQueue(p.result);
                return true;
            }
        }
        return false;
    }

    private void addProductToQueue(net.minecraft.world.item.Item product) {
        // Each new order gets one more than the last row's priority, capped at 10: after a last
        // row of 9 the next is 10, and after 10 it stays 10. New orders start at weight 100 and
        // repeating.
        int nextPrio = clientQueue.isEmpty() ? 1 : clientQueue.get(clientQueue.size() - 1).priority + 1;
        if (nextPrio > 10) nextPrio = 10;
        clientQueue.add(new ClientOrder(product, nextPrio, 100, true));
    }

    private boolean handleQueueClick(double mouseX, double mouseY) {
        int queueY = this.topPos + 66 + 18;
        int queueX = this.leftPos + 15 + 8;
        for (int i = 0; i < Math.min(clientQueue.size(), 3); i++) {
            ClientOrder o = clientQueue.get(i);
            int rowY = queueY + i * 18;
            // Priority click: cycle 1→2→...→10→1
            if (mouseX >= queueX + 130 && mouseX < queueX + 160 && mouseY >= rowY && mouseY < rowY + 16) {
                // (p % 10) + 1 maps 10 to 1 and 3 to 4.
                o.priority = (o.priority % 10) + 1;
                return true;
            }
            // Weight click: cycle 10→20→...→100→10
            if (mouseX >= queueX + 170 && mouseX < queueX + 200 && mouseY >= rowY && mouseY < rowY + 16) {
                // From the default of 100 this steps 10, 20, up to 100, and wraps back to 10 at
                // any value of 100 or more.
                o.weight = (o.weight >= 100) ? 10 : o.weight + 10;
                return true;
            }
            // Repeat toggle
            if (mouseX >= queueX + 215 && mouseX < queueX + 235 && mouseY >= rowY && mouseY < rowY + 16) {
                o.repeat = !o.repeat;
                return true;
            }
            // Delete
            if (mouseX >= queueX + 240 && mouseX < queueX + 255 && mouseY >= rowY && mouseY < rowY + 16) {
                // Returning right after removal keeps the loop from reading the shifted list.
                clientQueue.remove(i);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Positive scrollY is wheel up and moves toward the first name; wheel down stops at size -
        // 4, so 6 names allow a scroll of 0 to 2. The wheel works wherever the mouse is, and the
        // event reaches the superclass only when the index does not move.
        if (scrollY > 0) {
            if (this.tailorScroll > 0) {
                this.tailorScroll--;
                return true;
            }
        } else if (scrollY < 0) {
            if (this.tailorScroll < Math.max(0, this.tailors.size() - MAX_VISIBLE_TAILORS)) {
                this.tailorScroll++;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
