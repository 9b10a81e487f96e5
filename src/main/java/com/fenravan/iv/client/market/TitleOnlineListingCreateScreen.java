/*
 * Lets the player offer units of one depot inventory row for sale online, through three edit boxes
 * for quantity, unit price and duration in days. Clicking publish validates the quantity against
 * the row, then sends an asynchronous createDepotListing request. The result is handed back to the
 * client thread, where it updates the status, refreshes the parent screen if it is an inventory or
 * market screen, and returns to that parent. The busy flag and the status text with its expiry
 * time are shared between publish and drawStatus. The clamped parse helpers feed both the request
 * and the running total drawn on the panel.
 */
package com.fenravan.iv.client.market;

import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class TitleOnlineListingCreateScreen extends Screen {
    private final Screen parent;
    private final TitleMarketApiService.InventoryRow row;
    private final int quantityHint;
    private EditBox quantityBox;
    private EditBox priceBox;
    private EditBox daysBox;
    private Button publishButton;
    /**
     * True while a listing request is in flight; it disables the publish button, makes publish
     * return early, and keeps drawStatus on the local status text.
     */
    private boolean busy;
    private String status = TitleMarketText.tr("iv.ui.title_online_listing_create.status_intro");
    /**
     * Epoch milliseconds until which drawStatus shows the local status; after that, and only when
     * not busy, it shows the session status instead.
     */
    private long statusUntilMs;

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;

    public TitleOnlineListingCreateScreen(Screen parent,
                                          TitleMarketApiService.InventoryRow row,
                                          int quantityHint) {
        super(Component.translatable("iv.ui.title_online_listing_create.vrrw_depot_verkauf"));
        this.parent = parent;
        this.row = row;
        // Floored at 1 so the prefilled quantity is never zero or negative.
        this.quantityHint = Math.max(1, quantityHint);
    }

    @Override
    protected void init() {
        // Must run first, because every widget bound below is derived from the panel coordinates
        // it sets.
        layout();
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.title_online_listing_create.zurueck"), b -> onClose())
                .bounds(panelX + 10, panelY + 8, 70, 18).build());
        publishButton = addRenderableWidget(Button.builder(Component.translatable("iv.ui.title_online_listing_create.angebot_publizieren"), b -> publish())
                .bounds(panelX + panelW - 146, panelY + panelH - 34, 132, 18).build());

        // Fields start 92 px left of the panel centre but at least 24 px inside the panel; for
        // panelW 420 that is 210 - 92 = 118.
        int fieldX = panelX + Math.max(24, panelW / 2 - 92);
        int y = panelY + 92;
        quantityBox = new EditBox(font, fieldX, y, 84, 16, Component.translatable("iv.ui.title_online_listing_create.menge"));
        quantityBox.setMaxLength(5);
        // The hint is capped by the depot quantity, which is floored at 1; for example, hint 10
        // and row quantity 3 give "3", and row quantity 0 gives "1".
        quantityBox.setValue(String.valueOf(Math.min(quantityHint, Math.max(1L, row.quantity()))));
        quantityBox.setHint(Component.translatable("iv.ui.title_online_listing_create.menge"));
        addRenderableWidget(quantityBox);

        priceBox = new EditBox(font, fieldX, y + 32, 112, 16, Component.translatable("iv.ui.title_online_listing_create.preis"));
        priceBox.setMaxLength(10);
        // Prefills the row's last unit price when it is positive, otherwise 50.
        priceBox.setValue(String.valueOf(Math.max(1L, row.lastUnitPrice() > 0L ? row.lastUnitPrice() : 50L)));
        priceBox.setHint(Component.translatable("iv.ui.title_online_listing_create.v_pro_stueck"));
        addRenderableWidget(priceBox);

        daysBox = new EditBox(font, fieldX, y + 64, 52, 16, Component.translatable("iv.ui.title_online_listing_create.tage"));
        // Two characters are enough because days() clamps to 1..30 anyway.
        daysBox.setMaxLength(2);
        daysBox.setValue("7");
        daysBox.setHint(Component.translatable("iv.ui.title_online_listing_create.tage"));
        addRenderableWidget(daysBox);
        updateButtons();
    }

    private void layout() {
        // The margin is width/28 clamped to 12..32, and the panel is capped at 420x230; for a
        // 640x360 window the margin is 22, the panel is 420x230 at x 110, y 65.
        int margin = Math.max(12, Math.min(32, this.width / 28));
        this.panelW = Math.min(this.width - margin * 2, 420);
        this.panelH = Math.min(this.height - margin * 2, 230);
        this.panelX = (this.width - this.panelW) / 2;
        this.panelY = Math.max(10, (this.height - this.panelH) / 2);
    }

    private void publish() {
        if (busy || row == null) {
            return;
        }
        int qty = quantity();
        long price = price();
        int days = days();
        // quantity() already clamps to 1..4096, so this check only enforces the depot stock; the
        // error stays visible for 4.5 s.
        if (qty > row.quantity()) {
            status = TitleMarketText.tr("iv.ui.title_online_listing_create.status_too_much");
            statusUntilMs = System.currentTimeMillis() + 4500L;
            return;
        }
        // Marked busy and the button disabled before the request goes out, so a second click
        // cannot send a duplicate listing.
        busy = true;
        status = TitleMarketText.tr("iv.ui.title_online_listing_create.status_backend_reserve");
        updateButtons();
        // The future may complete off the client thread, so all screen state is touched only
        // inside Minecraft.execute.
        TitleMarketApiService.createDepotListing(row, qty, price, days).whenComplete((result, err) -> Minecraft.getInstance().execute(() -> {
            busy = false;
            if (err != null || result == null || !result.ok()) {
                // An exception is reduced to its root-cause message; otherwise the failure message
                // from the result is shown.
                status = err != null ? cleanError(err) : result.message();
                statusUntilMs = System.currentTimeMillis() + 6000L;
                updateButtons();
                return;
            }

            status = TitleMarketText.tr("iv.ui.title_online_listing_create.status_visible");
            statusUntilMs = System.currentTimeMillis() + 6000L;
            updateButtons();
            // Each parent type reloads its listings before it is shown again.
            if (parent instanceof TitleOnlineInventoryScreen inventoryScreen) {
                inventoryScreen.refreshAfterListingChange();
            }
            if (parent instanceof TitleOnlineMarketScreen marketScreen) {
                marketScreen.refreshAfterListingChange();
            }
            Minecraft.getInstance().setScreen(parent);
        }));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Order matters: backdrop, then panel shell, then widgets via super.render, then the
        // status line on top.
        drawBackdrop(g);
        layout();
        drawShell(g);
        super.render(g, mouseX, mouseY, partialTick);
        drawStatus(g);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn at the start of render, beneath the panel.
    }

    private void drawBackdrop(GuiGraphics g) {
        g.fill(0, 0, width, height, 0xEE03070B);
        g.fill(0, 0, width, height / 2, 0x33132834);
    }

    private void drawShell(GuiGraphics g) {
        g.fill(panelX + 4, panelY + 4, panelX + panelW + 4, panelY + panelH + 4, 0x88000000);
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xF0101722);
        g.fill(panelX, panelY, panelX + panelW, panelY + 3, 0xFFFFD86A);
        g.fill(panelX, panelY + 3, panelX + panelW, panelY + 30, 0xFF162033);
        g.drawString(font, Component.translatable("iv.draw.title_online_listing_create.depot_angebot_erstellen"), panelX + 12, panelY + 12, 0xFFFFE6A0, false);

        int y = panelY + 42;
        g.drawString(font, fit(row.displayName(), panelW - 28), panelX + 14, y, 0xFFFFFFFF, false);
        g.drawString(font, row.type() + " | " + TitleMarketText.tr("iv.ui.title_online_listing_create.depot_qty", fmt(row.quantity())), panelX + 14, y + 14, 0xFF9FB4C8, false);

        // Same offset formula as fieldX in init, minus 92 px, so each label sits left of its box.
        int labelX = panelX + Math.max(24, panelW / 2 - 92) - 92;
        // The y values 96, 128 and 160 are the box rows (panelY + 92, +32, +64) shifted down 4 px
        // to centre the text.
        g.drawString(font, Component.translatable("iv.draw.title_online_listing_create.menge"), labelX, panelY + 96, 0xFF91A5B8, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_listing_create.preis_pro_stueck"), labelX, panelY + 128, 0xFF91A5B8, false);
        g.drawString(font, Component.translatable("iv.draw.title_online_listing_create.laufzeit_tage"), labelX, panelY + 160, 0xFF91A5B8, false);

        // Uses the clamped parse results, so invalid input still shows a total; int times long
        // multiplies as long, and the maximum 4096 * 999,999,999 fits.
        long total = Math.max(1, quantity()) * Math.max(1, price());
        g.drawString(font, TitleMarketText.tr("iv.ui.title_online_listing_create.total_v", fmt(total)), panelX + 14, panelY + panelH - 32, 0xFFBFEFFF, false);
    }

    private void drawStatus(GuiGraphics g) {
        String st = System.currentTimeMillis() >= statusUntilMs && !busy ? ClientOnlineSessionV36.status() : status;
        // A status containing "fehler" or "nicht", ignoring case, is tinted as an error.
        int color = st.toLowerCase(Locale.ROOT).contains("fehler") || st.toLowerCase(Locale.ROOT).contains("nicht")
                ? 0xFFFF8A8A : 0xFFBFEFFF;
        g.drawString(font, fit(st, panelW - 28), panelX + 14, panelY + panelH - 14, color, false);
    }

    private void updateButtons() {
        if (publishButton != null) {
            // Publishing is allowed only when idle, a row exists and the row holds a positive
            // quantity.
            publishButton.active = !busy && row != null && row.quantity() > 0;
        }
    }

    private int quantity() {
        try {
            // Empty or non-numeric input gives 1, and any number is clamped to 1..4096.
            return Math.max(1, Math.min(4096, Integer.parseInt(quantityBox.getValue().trim())));
        } catch (Exception ignored) {
            return 1;
        }
    }

    private long price() {
        try {
            // Empty or non-numeric input gives 1, and any number is clamped to 1..999,999,999.
            return Math.max(1L, Math.min(999_999_999L, Long.parseLong(priceBox.getValue().trim())));
        } catch (Exception ignored) {
            return 1L;
        }
    }

    private int days() {
        try {
            return Math.max(1, Math.min(30, Integer.parseInt(daysBox.getValue().trim())));
        } catch (Exception ignored) {
            // Unparsable input falls back to the same 7 days that init prefills.
            return 7;
        }
    }

    /**
     * Trims one trailing character at a time until the text plus "..." fits, and returns an empty
     * string when nothing fits.
     */
    private String fit(String text, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        String s = text == null ? "" : text;
        if (font.width(s) <= maxWidth) {
            return s;
        }
        while (!s.isEmpty() && font.width(s + "...") > maxWidth) {
            s = s.substring(0, s.length() - 1);
        }
        return s.isEmpty() ? "" : s + "...";
    }

    private String fmt(long value) {
        // Groups thousands with dots; for example, 1234567 becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }

    private String cleanError(Throwable err) {
        Throwable cur = err;
        // Walks to the root cause; the self-reference check stops at a throwable that lists itself
        // as its cause.
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        String msg = cur.getMessage();
        // Falls back to toString when the root cause has no usable message.
        return msg == null || msg.isBlank() ? cur.toString() : msg;
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void onClose() {
        // Goes back to the parent without a refresh, unlike a successful publish.
        Minecraft.getInstance().setScreen(parent);
    }
}
