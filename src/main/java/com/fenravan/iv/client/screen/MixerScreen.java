/*
 * Paints the mixer GUI entirely with fills and text: a dark outlined panel with a header band and
 * a centred title, the player's inventory grid, and a narrow column on the right holding two slot
 * frames under an "in" label and one above an "out" label. When the block entity reports a
 * positive total process time, a green bar and a percentage show progress. These values are read
 * from the block entity on every background draw.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.MixerMenu;
import com.fenravan.iv.world.level.block.entity.MixerBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class MixerScreen extends BaseMachineScreen<MixerMenu> {
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
            "textures/gui/mixer.png");

    public MixerScreen(MixerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = 218;
        this.imageHeight = 166;
        this.inventoryLabelY = 72;
        // Moves the built-in title far below the panel; renderBg draws its own centred title
        // instead.
        this.titleLabelY = 10000;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 14, 0x44FFD700);
        int invX = leftPos + 8;
        int invY = topPos + 82;
        g.fill(invX, invY, invX + 162, invY + 76, 0xC0202020);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = invX + col * 18;
                int y = invY + row * 18;
                g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
            }
        }
        // The hotbar frames sit 58 pixels below the grid top, which leaves a 4-pixel gap after the
        // three main rows.
        for (int col = 0; col < 9; col++) {
            int x = invX + col * 18;
            int y = invY + 58;
            g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        }
        int mixX = leftPos + 188;
        g.fill(mixX, topPos + 14, mixX + 24, topPos + 82, 0xC0202020);
        String title = UITranslationHelper.getScreenText("screen.intelligentvillagers.mixer.mixer");
        // Centres the title by subtracting its pixel width from the 218-pixel panel width and
        // halving the rest.
        g.drawString(font, title, leftPos + (imageWidth - font.width(title)) / 2, topPos + 4, 0xFFD700, false);
        int slotSize = 16;
        // Each frame is centred on x = mixX + 13 with a half-size of 8, so it spans mixX + 5 to
        // mixX + 21; the three frame centres sit at y 27, 49 and 71.
        g.fill(mixX + 13 - slotSize / 2, topPos + 27 - slotSize / 2, mixX + 13 - slotSize / 2 + slotSize,
                topPos + 27 - slotSize / 2 + slotSize, 0xFF8B8B8B);
        g.fill(mixX + 13 - slotSize / 2, topPos + 49 - slotSize / 2, mixX + 13 - slotSize / 2 + slotSize,
                topPos + 49 - slotSize / 2 + slotSize, 0xFF8B8B8B);
        int outSlotY2 = topPos + 71 - slotSize / 2;
        g.fill(mixX + 13 - slotSize / 2, outSlotY2, mixX + 13 - slotSize / 2 + slotSize, outSlotY2 + slotSize,
                0xFF8B8B8B);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mixer.in").getString(), mixX + 4,
                topPos + 16, 0xCCCCFF, false);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.mixer.out").getString(), mixX + 2,
                topPos + 68, 0x888888, false);
        MixerBlockEntity be = menu.getBlockEntity();
        // The positive-total check keeps the two divisions below from dividing by zero and hides
        // the bar when the total is 0.
        if (be != null && be.getProcessTimeTotal() > 0) {
            int progress = be.getProcessTime();
            int total = be.getProcessTimeTotal();
            // The bar grows downward from topPos + 30, up to 40 pixels: progress 30 of 120 gives
            // 10 pixels.
            int barHeight = (int) (40.0f * progress / total);
            g.fill(leftPos + 176, topPos + 30, leftPos + 176 + 14, topPos + 30 + barHeight, 0xFF00FF00);
            // Integer division truncates, so 30 of 120 shows 25% and 119 of 120 shows 99%.
            int percent = progress * 100 / total;
            g.drawString(font, percent + "%", leftPos + 176, topPos + 72, 0xCCCCFF, false);
        }
    }
}
