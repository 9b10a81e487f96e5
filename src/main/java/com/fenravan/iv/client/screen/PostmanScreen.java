/*
 * Draws a read-only status panel for a postman worker: renderBg paints a gold-framed dark panel
 * sized from the screen, and render lays out the title, worker name, delivery status and four info
 * lines on top of it. Those values come from the menu's workerName, hasActiveDelivery and
 * itemCount fields, which are read on every frame. The screen asks the server for fresh data with
 * a sync packet when it is initialised and again every 40 render calls. A frame counter paces
 * those requests and also drives a three-step animated message during deliveries.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.PostmanRequestSyncC2S;
import com.fenravan.iv.world.inventory.PostmanMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Postman Screen - Shows worker status and delivery information.
 */
public class PostmanScreen extends AbstractContainerScreen<PostmanMenu> {
    /**
     * Counts render calls, not game ticks; it runs from 0 to 39 and is reset in render, which both
     * paces the sync requests and selects the animation frame.
     */
    private int tickCounter = 0;

    public PostmanScreen(PostmanMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Hide default inventory labels
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;  // Hide default title, we render custom
    }

    @Override
    protected void init() {
        // Dynamic sizing based on screen resolution
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        // super.init runs after the size is set because it derives leftPos and topPos from
        // imageWidth and imageHeight. init runs again when the window is resized, so each resize
        // also sends a sync request.
        super.init();
        // Request initial sync
        PacketDistributor.sendToServer(new PostmanRequestSyncC2S(this.menu.getEntityId()));
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Panel corners; render uses the same leftPos, topPos and size, so the text placed there
        // lines up with these fills.
        int x0 = this.leftPos, y0 = this.topPos, x1 = x0 + this.imageWidth, y1 = y0 + this.imageHeight;

        // Semi-transparent dark background
        g.fill(x0, y0, x1, y1, 0xC0101010);

        // Golden border
        g.fill(x0, y0, x1, y0 + 2, 0xFFAAA500);
        // Each border strip is 2 px thick and drawn inside the panel edges, which is why the title
        // bar and content offsets below start at +2.
        g.fill(x0, y1 - 2, x1, y1, 0xFFAAA500);
        g.fill(x0, y0, x0 + 2, y1, 0xFFAAA500);
        g.fill(x1 - 2, y0, x1, y1, 0xFFAAA500);

        // Title bar
        int titleHeight = (int)(this.imageHeight * 0.08);
        // The title bar is 8% of the panel height, so a 250 px panel gives 20 px; render
        // recomputes the same value as headerHeight to centre the title in this band.
        g.fill(x0 + 2, y0 + 2, x1 - 2, y0 + 2 + titleHeight, 0x60AAA500);

        // Content area
        int padding = (int)(this.imageWidth * 0.025);
        int contentY = y0 + 2 + titleHeight + padding;
        // Padding is 2.5% of the panel width (400 px gives 10 px); contentY equals contentStartY
        // in render, so the status section starts inside this inner box.
        g.fill(x0 + padding, contentY, x1 - padding, y1 - padding, 0xC0202020);
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render draws the background and widgets first, so the text below is painted on top
        // of them.
        super.render(g, mx, my, pt);

        // Responsive spacing
        int padding = (int)(this.imageWidth * 0.025);
        int headerHeight = (int)(this.imageHeight * 0.08);
        // Labels sit 10 px further in than the content box edge so they clear the gold section
        // markers.
        int contentPadding = padding + 10;

        // Title - centered in header area
        Component title = Component.translatable("screen.intelligentvillagers.postman.title");
        int tw = this.font.width(title);
        // Centres the text vertically in the title band: with headerHeight 20 and the font's 9 px
        // line height, the title starts 5 px below the border.
        int titleY = this.topPos + 2 + (headerHeight - this.font.lineHeight) / 2;
        g.drawString(this.font, title, this.leftPos + (this.imageWidth - tw) / 2, titleY, 0xFFD700, true);

        // Worker name on the right if available
        if (!this.menu.workerName.isEmpty()) {
            Component nameLabel = Component.translatable("screen.intelligentvillagers.postman.name", this.menu.workerName);
            // Right-aligned so the label ends padding plus 5 px short of the panel's right edge,
            // on the same line as the title.
            int nameWidth = this.font.width(nameLabel);
            g.drawString(this.font, nameLabel,
                    this.leftPos + this.imageWidth - nameWidth - padding - 5,
                    titleY, 0xFFFFFFFF, false);
        }

        int contentStartY = this.topPos + 2 + headerHeight + padding;

        // Status section header
        int sectionY = contentStartY + (int)(this.imageHeight * 0.03);
        int lineSpacing = (int)(this.imageHeight * 0.04);
        // Spacing scales with the panel height but is held at readable minimums: a 200 px panel
        // gives 8 and 12, which are raised to 12 and 18.
        if (lineSpacing < 12) lineSpacing = 12;
        int sectionSpacing = (int)(this.imageHeight * 0.06);
        if (sectionSpacing < 18) sectionSpacing = 18;

        // A 3 px gold bar marks the section and reaches one pixel above and below the text.
        g.fill(this.leftPos + contentPadding, sectionY - 1,
                this.leftPos + contentPadding + 3, sectionY + this.font.lineHeight + 1, 0xFFAAA500);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.postman.status"),
                this.leftPos + contentPadding + 8, sectionY, 0xFFD700, false);

        // The extra 4 px separates the section header from its first line.
        sectionY += lineSpacing + 4;
        int labelX = this.leftPos + contentPadding + 12;

        // Status info
        if (this.menu.hasActiveDelivery) {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.postman.active_delivery"),
                    labelX, sectionY, 0x55FF55, false);
            sectionY += lineSpacing;
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.postman.transporting", this.menu.itemCount),
                    labelX, sectionY, 0xAAAAAA, false);
            sectionY += sectionSpacing;

            // Cute animated delivery message
            int animFrame = (tickCounter / 10) % 3;
            Component animText = switch (animFrame) {
                case 0 -> Component.translatable("screen.intelligentvillagers.postman.anim_1");
                case 1 -> Component.translatable("screen.intelligentvillagers.postman.anim_2");
                case 2 -> Component.translatable("screen.intelligentvillagers.postman.anim_3");
                default -> Component.translatable("screen.intelligentvillagers.postman.anim_default");
            };
            // Centred horizontally across the whole panel rather than aligned with labelX.
            int textX = this.leftPos + (this.imageWidth - this.font.width(animText)) / 2;
            g.drawString(this.font, animText, textX, sectionY, 0xFFD700, false);
        } else {
            g.drawString(this.font, Component.translatable("screen.intelligentvillagers.postman.no_active_delivery"),
                    labelX, sectionY, 0xAAAAAA, false);
            sectionY += sectionSpacing;

            Component readyText = Component.translatable("screen.intelligentvillagers.postman.ready_for_orders");
            int textX = this.leftPos + (this.imageWidth - this.font.width(readyText)) / 2;
            g.drawString(this.font, readyText, textX, sectionY, 0xAAAAAA, false);
        }

        // Information section
        sectionY += sectionSpacing + (int)(this.imageHeight * 0.02);
        g.fill(this.leftPos + contentPadding, sectionY - 1,
                this.leftPos + contentPadding + 3, sectionY + this.font.lineHeight + 1, 0xFFAAA500);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.postman.information"),
                this.leftPos + contentPadding + 8, sectionY, 0xFFD700, false);

        sectionY += lineSpacing + 4;
        Component info1 = Component.translatable("screen.intelligentvillagers.postman.info_1");
        g.drawString(this.font, info1, labelX, sectionY, 0xAAAAAA, false);

        sectionY += lineSpacing;
        Component info2 = Component.translatable("screen.intelligentvillagers.postman.info_2");
        g.drawString(this.font, info2, labelX, sectionY, 0xAAAAAA, false);

        sectionY += lineSpacing;
        Component info3 = Component.translatable("screen.intelligentvillagers.postman.info_3");
        g.drawString(this.font, info3, labelX, sectionY, 0xAAAAAA, false);

        sectionY += lineSpacing;
        Component info4 = Component.translatable("screen.intelligentvillagers.postman.info_4");
        g.drawString(this.font, info4, labelX, sectionY, 0xAAAAAA, false);

        // Incremented once per frame, so both the sync interval and the animation speed depend on
        // the frame rate.
        tickCounter++;

        // Request sync periodically
        if (tickCounter >= 40) {
            tickCounter = 0;
            // Resetting first keeps the counter in 0..39 for the animation step; the request then
            // repeats on every 40th render call while the screen is open.
            PacketDistributor.sendToServer(new PostmanRequestSyncC2S(this.menu.getEntityId()));
        }
    }
}
