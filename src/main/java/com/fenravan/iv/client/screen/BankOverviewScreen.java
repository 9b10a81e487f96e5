/*
 * Draws a read-only panel summarising the player's bank holdings from client-side caches. init
 * sizes and centres the panel from the GUI-scaled window and adds a done button. render draws the
 * cash line with a fill bar against a fixed 100,000,000 cap, the total deposited, and a list of
 * account rows read from BankOverviewClientCache. Mouse scrolling moves a row offset that render
 * uses to pick the first visible entry. The figures come from the caches on every frame, and no
 * packet is sent.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.cache.BankOverviewClientCache;
import com.fenravan.iv.client.economy.ClientBalanceCache;
import com.fenravan.iv.economy.BankAccountEntry;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BankOverviewScreen extends Screen {
    private static final int COL_BG      = 0xF0_101418;
    private static final int COL_INNER   = 0xF0_181E24;
    private static final int COL_ACCENT  = 0xFF3A8AC4;
    private static final int COL_GOLD    = 0xFF_FFD700;
    private static final int COL_LABEL   = 0xBBBBCC;
    private static final int COL_VALUE   = 0xEEEEEE;
    private static final int COL_BORDER  = 0xFF_2A3240;
    private static final int COL_DIM     = 0x777788;
    private static final int COL_CAP_RED = 0xFF_FF5555;
    private static final int COL_CAP_YELLOW = 0xFF_E0A030;

    private static final int ROW_HEIGHT = 22;
    private int left;
    private int top;
    /**
     * Panel size, set in init and read by render for all layout. Inside this class these fields
     * hide Screen's own width and height.
     */
    private int width;
    private int height;
    /**
     * Row offset into the entry list, not a page index. mouseScrolled keeps it between 0 and
     * entries.size() - 1.
     */
    private int scrollOffset = 0;

    public BankOverviewScreen() {
        super(Component.translatable("screen.intelligentvillagers.bank_overview.title"));
    }

    @Override
    protected void init() {
        // The panel takes 55% of the scaled width and 72% of the scaled height, clamped to
        // 320..460 and 260..380. A scaled width of 480 gives 264, which is raised to 320.
        this.width = Math.max(320, Math.min(460, (int)(minecraft.getWindow().getGuiScaledWidth() * 0.55)));
        this.height = Math.max(260, Math.min(380, (int)(minecraft.getWindow().getGuiScaledHeight() * 0.72)));
        // Centres the panel. With a scaled width of 480 and a panel of 320, left is 80.
        this.left = (minecraft.getWindow().getGuiScaledWidth() - this.width) / 2;
        this.top = (minecraft.getWindow().getGuiScaledHeight() - this.height) / 2;

        addRenderableWidget(Button.builder(
                Component.translatable("gui.done"), b -> onClose())
                .bounds(left + width - 70, top + height - 24, 60, 18)
                .build());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);

        // A dark fill offset by 3 pixels forms a shadow. The border, inner fill and top and bottom
        // accent strips are then layered over it.
        g.fill(left + 3, top + 3, left + width + 3, top + height + 3, 0x80000000);
        g.fill(left, top, left + width, top + height, COL_BG);
        g.fill(left + 2, top + 2, left + width - 2, top + height - 2, COL_INNER);
        g.fill(left, top, left + width, top + 3, COL_ACCENT);
        g.fill(left, top + height - 3, left + width, top + height, COL_ACCENT);

        int pad = 12;
        int x = left + pad;
        int contentW = width - pad * 2;
        int y = top + pad;

        g.drawCenteredString(font, "§b§l⛨ " + Component.translatable("screen.intelligentvillagers.bank_overview.title").getString(),
                left + width / 2, y, COL_ACCENT);
        y += 14;
        g.fill(x, y, x + contentW, y + 1, COL_BORDER);
        y += 6;

        Minecraft mc = Minecraft.getInstance();
        // Cash reads as 0 when there is no player.
        long cash = mc.player != null ? ClientBalanceCache.getBalance() : 0;
        final long max = 100_000_000L;
        // fill is cash as a share of the cap, capped at 1.0. The colour is red at the cap, yellow
        // above 90% and gold otherwise, so 95,000,000 gives 0.95 and yellow.
        double fill = Math.min(1.0, (double) cash / max);
        int capCol = fill >= 1.0 ? COL_CAP_RED : (fill > 0.9 ? COL_CAP_YELLOW : COL_GOLD);

        g.drawString(font, Component.translatable("screen.intelligentvillagers.bank_overview.cash").getString(), x, y, COL_LABEL, false);
        String cashText = OnlineSafeCurrencyV39.formatShort(cash) + " / " + OnlineSafeCurrencyV39.formatShort(max);
        g.drawString(font, cashText, x + contentW - font.width(cashText), y, capCol, false);
        y += 12;

        int barW = contentW;
        g.fill(x, y, x + barW, y + 4, COL_BORDER);
        // Bar length scales with fill. With a 320-pixel panel contentW is 296, so 0.5 fills 148
        // pixels. The coloured part is skipped when it rounds down to zero.
        int filled = Math.min(barW, (int)(fill * barW));
        if (filled > 0) g.fill(x, y, x + filled, y + 4, capCol);
        y += 10;

        long totalDeposited = BankOverviewClientCache.totalDeposited();
        g.drawString(font, Component.translatable("screen.intelligentvillagers.bank_overview.total_deposited").getString(), x, y, COL_LABEL, false);
        String tdText = OnlineSafeCurrencyV39.formatShort(totalDeposited);
        g.drawString(font, tdText, x + contentW - font.width(tdText), y, COL_GOLD, false);
        y += 14;

        g.fill(x, y, x + contentW, y + 1, COL_BORDER);
        y += 8;

        List<BankAccountEntry> entries = BankOverviewClientCache.get();
        if (entries.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.bank_overview.empty").getString(),
                    left + width / 2, y + 20, COL_DIM);
        } else {
            int listTop = y;
            // The list stops 34 pixels above the panel bottom to leave room for the scroll hint
            // and the done button. maxRows is at least 1 even when the space is shorter than one
            // row.
            int listBottom = top + height - 34;
            int maxRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);

            // Rows shown are limited by the space and by the entries left after the offset. Near
            // the end of the list, only the remaining rows are drawn.
            int shown = Math.min(maxRows, entries.size() - scrollOffset);
            for (int i = 0; i < shown; i++) {
                BankAccountEntry e = entries.get(scrollOffset + i);
                int rowY = listTop + i * ROW_HEIGHT;

                // The hover test covers the full content width and the row's 22-pixel band, and
                // tints the row under the mouse.
                boolean hover = mouseX >= x && mouseX <= x + contentW
                        && mouseY >= rowY && mouseY < rowY + ROW_HEIGHT;
                if (hover) {
                    g.fill(x, rowY, x + contentW, rowY + ROW_HEIGHT, 0x20FFFFFF);
                }

                String title = "§f" + e.cityName() + " §7· Lv " + e.bankLevel();
                g.drawString(font, title, x + 4, rowY + 2, COL_VALUE, false);

                String pos = "§8" + e.bankPos().getX() + ", " + e.bankPos().getY() + ", " + e.bankPos().getZ();
                g.drawString(font, pos, x + 4, rowY + 12, COL_DIM, false);

                String bal = OnlineSafeCurrencyV39.formatShort(e.balance());
                // Balance and interest rate are right-aligned 4 pixels inside the content edge,
                // with the position and title on the left.
                g.drawString(font, "§e" + bal, x + contentW - font.width(bal) - 4, rowY + 2, COL_GOLD, false);

                String rate = "§8+" + e.interestRate() + "%/d";
                g.drawString(font, rate, x + contentW - font.width(rate) - 4, rowY + 12, COL_DIM, false);
            }

            if (entries.size() > maxRows) {
                // The hint counts entries beyond one screenful, entries.size() - maxRows, and does
                // not change as the offset moves.
                String more = "§8↕ " + (entries.size() - maxRows) + " " + Component.translatable("screen.intelligentvillagers.bank_overview.scroll_hint").getString();
                g.drawString(font, more, x, listBottom + 2, COL_DIM, false);
            }
        }

        super.render(g, mouseX, mouseY, partial);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The list is read from the cache again, so the clamp uses its current size. Each wheel
        // notch moves one row, and scrolling up lowers the offset.
        List<BankAccountEntry> entries = BankOverviewClientCache.get();
        if (!entries.isEmpty()) {
            scrollOffset = Math.max(0, Math.min(entries.size() - 1,
                    scrollOffset - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean isPauseScreen() {
        // Not a pause screen, so the game keeps running behind it.
        return false;
    }
}
