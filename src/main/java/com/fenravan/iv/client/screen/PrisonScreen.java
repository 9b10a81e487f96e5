/*
 * Prison management screen that shows capacity, inspection state and staff from the menu's
 * getters, plus a scrollable warrant list read from a client cache. From it the player can admit a
 * named player, hire a guard, upgrade the facility or cancel a warrant, and each action is sent as
 * a packet carrying menu.pos. init builds a PrisonScreenLayout and the widgets from it. render
 * re-evaluates the button states and clamps the scroll on every frame before drawing. Mouse clicks
 * and scrolling use the same layout rows that render draws, so the three must stay in step.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.cache.WarrantListClientCache;
import com.fenravan.iv.net.c2s.prison.CancelPlayerWarrantC2S;
import com.fenravan.iv.net.c2s.prison.PlayerWarrantListSyncS2C.Entry;
import com.fenravan.iv.net.c2s.prison.PrisonAdmitPlayerC2S;
import com.fenravan.iv.net.c2s.prison.PrisonHireGuardC2S;
import com.fenravan.iv.net.c2s.prison.PrisonUpgradeC2S;
import com.fenravan.iv.net.c2s.prison.RequestWarrantListC2S;
import com.fenravan.iv.world.inventory.PrisonMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public final class PrisonScreen extends AbstractContainerScreen<PrisonMenu> {
    /**
     * Recomputed on every init; holds the panel bounds, table rows and footer position that
     * rendering and mouse handling share.
     */
    private PrisonScreenLayout layout;
    private EditBox playerName;
    private Button admit;
    private Button upgrade;
    private Button guard;
    /**
     * Name of the last clicked warrant row; used to highlight that row and to seed the name box on
     * the first init.
     */
    private String selected = "";
    /**
     * Index of the first warrant shown; clampScroll keeps it within 0..size-rows.
     */
    private int scroll;

    public PrisonScreen(PrisonMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.titleLabelY = 10_000;
        this.inventoryLabelY = 10_000;
    }

    private static Component text(String key, Object... args) {
        // All screen strings share the prison.v2 translation prefix, and args fill the key's
        // placeholders.
        return Component.translatable("prison.v2." + key, args);
    }

    @Override
    protected void init() {
        // init also runs on resize and rebuilds every widget, so the typed name is captured first
        // and restored into the new box. On the first call there is no box yet, so selected is
        // used instead.
        String draft = playerName == null ? selected : playerName.getValue();
        layout = PrisonScreenLayout.of(width, height);
        imageWidth = layout.width();
        imageHeight = layout.height();
        // The layout size must be in place before super.init, which centres the panel from
        // imageWidth and imageHeight.
        super.init();
        int x = leftPos + 10;
        int w = imageWidth - 20;
        int y = layout.footerTop();
        // The name box takes all but 88 px of the row and never less than 32. With a 480 px panel,
        // w is 460, so the box is 372 px and the intake button gets the remaining 84 px after a 4
        // px gap.
        int input = Math.max(32, w - 88);
        playerName = new EditBox(font, x, y, input, 18, text("name"));
        playerName.setMaxLength(40);
        playerName.setValue(draft);
        playerName.setHint(text("name"));
        addRenderableWidget(playerName);
        admit = addRenderableWidget(Button.builder(text("intake"), b -> {
            // Rechecks the position and the name at click time, and sends the name trimmed.
            if (menu.pos != null && !playerName.getValue().isBlank())
                PacketDistributor.sendToServer(new PrisonAdmitPlayerC2S(menu.pos, playerName.getValue().trim()));
        }).bounds(x + input + 4, y, Math.max(28, w - input - 4), 18).build());
        // Guard and upgrade split the second row: a w of 460 gives 228 px each after a 4 px gap.
        int half = (w - 4) / 2;
        guard = addRenderableWidget(Button.builder(text("guard"), b -> {
            if (menu.pos != null) PacketDistributor.sendToServer(new PrisonHireGuardC2S(menu.pos));
        }).bounds(x, y + 23, half, 18).build());
        upgrade = addRenderableWidget(Button.builder(text("upgrade"), b -> {
            if (menu.pos != null) PacketDistributor.sendToServer(new PrisonUpgradeC2S(menu.pos, menu.getFacilityKind()));
        }).bounds(x + half + 4, y + 23, w - half - 4, 18).build());
        // Asks the server for the warrant list; the rows are read from WarrantListClientCache when
        // drawn.
        if (menu.pos != null) PacketDistributor.sendToServer(new RequestWarrantListC2S(menu.pos));
        // Sets the initial enabled states; render repeats this each frame as menu values change.
        refreshButtons();
    }

    private void refreshButtons() {
        // Returns early if called before init has created the widgets.
        if (admit == null) return;
        // Intake needs survey state 1, a cell left after prisoners and reservations, and a name.
        // Capacity 4 with 2 prisoners and 1 reserved passes (4 > 3), but with 2 reserved it does
        // not.
        admit.active = menu.getSurveyState() == 1
                && menu.getCapacity() > menu.getPrisonerCount() + menu.getReservedCells()
                && !playerName.getValue().isBlank();
        // The guard limit is one more than the prison level, so level 2 allows three guards.
        guard.active = menu.getGuardCount() < 1 + menu.getPrisonLevel();
        // Upgrading needs a level below 5, architecture version 2, a survey state other than 2,
        // and an empty prison with no reserved cells.
        upgrade.active = menu.getPrisonLevel() < 5
                && menu.getArchitectureVersion() == 2
                && menu.getSurveyState() != 2
                && menu.getPrisonerCount() == 0
                && menu.getReservedCells() == 0;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Layers: a full-screen dim, a drop shadow offset by 3 px, the panel itself, then a 3 px
        // accent strip along its top.
        graphics.fill(0, 0, width, height, 0x99000000);
        graphics.fill(leftPos + 3, topPos + 3, leftPos + imageWidth + 3, topPos + imageHeight + 3, 0x55000000);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0141820);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 3, 0xFFB08A50);
    }

    private void line(GuiGraphics graphics, Component text, int x, int y, int maxWidth, int color) {
        // Flattens the component to plain text and cuts it to maxWidth pixels, so long text never
        // runs past the panel; a negative width gives an empty string.
        graphics.drawString(font, font.plainSubstrByWidth(text.getString(), Math.max(0, maxWidth)), x, y, color, false);
    }

    private List<Entry> warrants() {
        return WarrantListClientCache.get();
    }

    private void clampScroll() {
        // Bounds scroll to 0..size-rows: 10 warrants and 4 rows allow 0 to 6, while 3 warrants
        // allow only 0.
        scroll = Math.max(0, Math.min(scroll, Math.max(0, warrants().size() - layout.rows())));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Button states and scroll are refreshed before drawing because the menu data and the
        // warrant cache can change between frames.
        refreshButtons();
        clampScroll();
        super.render(graphics, mouseX, mouseY, partialTick);

        int x = leftPos + 10;
        int w = imageWidth - 20;
        int y = topPos + 11;
        line(graphics, text("title", menu.getPrisonLevel()), x, y, w, 0xEAD7B0);
        y += 17;
        int occupied = menu.getPrisonerCount();
        int reserved = menu.getReservedCells();
        int valid = menu.getCapacity();
        // Free cells are floored at zero when occupied plus reserved exceeds capacity.
        int free = Math.max(0, valid - occupied - reserved);
        line(graphics, text("capacity", occupied, reserved, free), x, y, w, 0xECEEF2);
        y += 13;
        line(graphics, text("inspection", valid, menu.getInvalidCells()), x, y, w, menu.getInvalidCells() > 0 ? 0xE9AF6B : 0xAAB8C8);
        y += 13;
        // Checked in order: survey state 2 reads building, an architecture version other than 2
        // reads legacy, a state other than 1 reads checking, and only then ready.
        String status = menu.getSurveyState() == 2 ? "building"
                : menu.getArchitectureVersion() != 2 ? "legacy"
                : menu.getSurveyState() != 1 ? "checking" : "ready";
        line(graphics, text(status), x, y, w, menu.getSurveyState() == 1 ? 0x93C9AC : 0xE9AF6B);
        y += 14;
        // Compact layouts skip the staff and authority lines and move the table up.
        if (!layout.compact()) {
            line(graphics, text("staff", menu.getGuardCount(), 1 + menu.getPrisonLevel(),
                    menu.hasWarden() ? text("present").getString() : text("absent").getString()), x, y, w, 0xAAB8C8);
            y += 13;
            line(graphics, text("authority"), x, y, w, 0x8C9AAA);
            y += 13;
        }

        // The table header sits 14 px above the first row, with a 1 px rule above it.
        int header = layout.tableTop() - 14;
        graphics.fill(x, header - 4, x + w, header - 3, 0xFF354050);
        line(graphics, text("warrants", warrants().size()), x, header, w, 0xD3BA92);
        if (layout.rows() > 0) {
            List<Entry> list = warrants();
            // The number of rows drawn is capped by the table height and by the entries left after
            // scroll; after clampScroll it is zero only when the list is empty.
            int rows = Math.min(layout.rows(), Math.max(0, list.size() - scroll));
            if (rows == 0) line(graphics, text("empty"), x + 4, layout.tableTop(), w - 8, 0x8C9AAA);
            for (int i = 0; i < rows; i++) {
                Entry warrant = list.get(scroll + i);
                int rowY = layout.tableTop() + i * 13;
                // Highlights every row whose name equals the last clicked one.
                if (warrant.name().equals(selected)) graphics.fill(x, rowY - 1, x + w, rowY + 11, 0x403F7180);
                String reason = warrant.reason() == null ? "" : warrant.reason();
                // The text stops 24 px short of the row end to keep the cancel mark clear.
                line(graphics, Component.literal(warrant.name() + " - " + reason), x + 3, rowY, w - 24, 0xDCE2EA);
                // The hover area is the row's last 16 px, the same strip that mouseClicked treats
                // as a cancel.
                boolean hover = mouseX >= x + w - 16 && mouseX < x + w && mouseY >= rowY && mouseY < rowY + 12;
                graphics.drawString(font, "x", x + w - 12, rowY, hover ? 0xF0857A : 0x8C9AAA, false);
            }
        }

        int footer = layout.footerTop();
        graphics.fill(x, footer - 3, x + w, footer - 2, 0xFF354050);
        // The hint goes below the name row and the guard and upgrade row.
        line(graphics, text("intake_hint"), x, footer + 47, w, 0x8C9AAA);
        renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = leftPos + 10;
        int w = imageWidth - 20;
        if (button == 0 && mouseX >= x && mouseX < x + w) {
            // rowAt gives -1 outside the table. Scroll is clamped again because the cache may have
            // changed since the last frame.
            int row = layout.rowAt(mouseY);
            clampScroll();
            List<Entry> list = warrants();
            if (row >= 0 && scroll + row < list.size()) {
                Entry entry = list.get(scroll + row);
                // A click in the row's last 16 px cancels that warrant by UUID; anywhere else
                // selects the name and copies it into the name box.
                if (mouseX >= x + w - 16) {
                    if (menu.pos != null)
                        PacketDistributor.sendToServer(new CancelPlayerWarrantC2S(menu.pos, entry.uuid()));
                } else {
                    selected = entry.name();
                    playerName.setValue(selected);
                }
                // Consumes the click only when it hit a listed row; any other click falls through
                // to the widgets.
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (mouseX >= leftPos && mouseX < leftPos + imageWidth
                && mouseY >= layout.tableTop() && mouseY < layout.tableBottom()) {
            // Moves three rows per notch whatever the size of the delta. Scrolling up (positive
            // deltaY) lowers the index to show earlier warrants.
            scroll -= (int) Math.signum(deltaY) * 3;
            clampScroll();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {}

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the screen is open.
        return false;
    }
}
