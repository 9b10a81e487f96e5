/*
 * Draws a container screen for a defense block: weapon counts, ammo and crew bars read from the
 * menu, and two editable player-name lists, a blacklist and a whitelist. Each edit sends a
 * DefenseMinistryPacket with menu.pos and an action to the server. The edits are adding a name (a
 * button or Enter), removing one (a row's X box), and toggling monster or enemy-player targeting.
 * List edits are also applied to the menu straight away, so the next frame lists them. renderBg,
 * renderPlayerList, handleListClick and mouseScrolled all repeat the same list geometry and share
 * the scroll fields, so a layout change must be made in all of them. containerTick refreshes the
 * toggle labels from the menu every tick.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.network.DefenseMinistryPacket;
import com.fenravan.iv.world.inventory.DefenseMinistryMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Defense Ministry GUI with military-style design.
 * 
 * Features:
 * - Military tech aesthetic (dark green, scanlines, tactical styling)
 * - Player list targeting system for custom hostility rules
 * - Monster and enemy player toggles
 * - Weapon status overview
 */
public class DefenseMinistryScreen extends AbstractContainerScreen<DefenseMinistryMenu> {

    // Military tech colors - tactical greens
    private static final int COL_BG = 0xFF0A0E0A;
    private static final int COL_BORDER = 0xFF1A3A1A;
    private static final int COL_HEADER_BG = 0xFF0C1A0C;
    private static final int COL_SECTION_BG = 0xFF0E140E;
    private static final int COL_TEXT = 0xFF30C040;
    private static final int COL_TEXT_DIM = 0xFF1A6A20;
    private static final int COL_TEXT_BRIGHT = 0xFF50FF60;
    private static final int COL_ACCENT = 0xFF20802A;
    private static final int COL_WARNING = 0xFFCC8800;
    private static final int COL_DANGER = 0xFFCC2020;
    private static final int COL_BAR_BG = 0xFF0A1A0A;
    private static final int COL_BAR_FILL = 0xFF20A030;
    private static final int COL_BAR_AMMO = 0xFF30A0A0;
    /**
     * The 0x08 alpha keeps the scanlines a faint tint over the background rather than solid
     * stripes.
     */
    private static final int COL_SCANLINE = 0x08308030;
    private static final int COL_BTN_BG = 0xFF143014;
    private static final int COL_BTN_HOVER = 0xFF1A4A1A;
    private static final int COL_LIST_BG = 0xFF0C120C;
    private static final int COL_LIST_ITEM = 0xFF101A10;
    private static final int COL_LIST_ITEM_HOVER = 0xFF182818;

    /**
     * Index of the first visible name in each list. Scrolling keeps it within range, but removals
     * can leave it too large, so renderPlayerList and handleListClick clamp it again before use.
     */
    private int blacklistScroll = 0;
    private int whitelistScroll = 0;
    /**
     * Three rows of 12 px give each list a 36 px body, used alike by drawing, clicking and
     * scrolling.
     */
    private static final int LIST_VISIBLE_ITEMS = 3;
    private static final int LIST_ITEM_HEIGHT = 12;

    private EditBox nameInput;
    private Button addBlacklistBtn;
    private Button addWhitelistBtn;
    private Button toggleMonstersBtn;
    private Button toggleEnemyPlayersBtn;

    public DefenseMinistryScreen(DefenseMinistryMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Set in the constructor because super.init centres the panel from these sizes to compute
        // leftPos and topPos.
        this.imageWidth = 300;
        this.imageHeight = 280;
    }

    @Override
    protected void init() {
        super.init();
        this.titleLabelX = (this.imageWidth - this.font.width(this.title)) / 2;
        // Moves the default inventory label below the panel; renderLabels draws nothing anyway.
        this.inventoryLabelY = this.imageHeight + 1;

        int x = leftPos;
        int y = topPos;

        nameInput = new EditBox(
            this.font,
            x + 6,
            y + 152,
            160,
            14,
            Component.translatable("screen.intelligentvillagers.defense_ministry.player_name")
        );
        // Sixteen characters is the Minecraft player-name limit.
        nameInput.setMaxLength(16);
        nameInput.setBordered(true);
        nameInput.setTextColor(COL_TEXT_BRIGHT);
        nameInput.setHint(Component.translatable("screen.intelligentvillagers.defense_ministry.player_hint"));
        this.addRenderableWidget(nameInput);

        // The name is trimmed and a blank one is ignored. Otherwise the packet is sent, the name
        // goes into the menu's list and the input is cleared; the input is kept when nothing was
        // sent.
        addBlacklistBtn = Button.builder(Component.literal("+BL"), btn -> {
            String name = nameInput.getValue().trim();
            if (!name.isEmpty()) {
                PacketDistributor.sendToServer(new DefenseMinistryPacket(
                    menu.pos,
                    DefenseMinistryPacket.Action.ADD_BLACKLIST,
                    name
                ));
                menu.addBlacklistName(name);
                nameInput.setValue("");
            }
        }).bounds(x + 170, y + 151, 30, 16).build();

        addWhitelistBtn = Button.builder(Component.literal("+WL"), btn -> {
            String name = nameInput.getValue().trim();
            if (!name.isEmpty()) {
                PacketDistributor.sendToServer(new DefenseMinistryPacket(
                    menu.pos,
                    DefenseMinistryPacket.Action.ADD_WHITELIST,
                    name
                ));
                menu.addWhitelistName(name);
                nameInput.setValue("");
            }
        }).bounds(x + 204, y + 151, 30, 16).build();

        this.addRenderableWidget(addBlacklistBtn);
        this.addRenderableWidget(addWhitelistBtn);

        // The first label comes from translation keys; the first containerTick replaces it with a
        // literal text.
        toggleMonstersBtn = Button.builder(
            Component.translatable(menu.isTargetMonsters() 
                ? "screen.intelligentvillagers.defense_ministry.monsters_on" 
                : "screen.intelligentvillagers.defense_ministry.monsters_off"),
            btn -> {
                PacketDistributor.sendToServer(new DefenseMinistryPacket(
                    menu.pos,
                    DefenseMinistryPacket.Action.TOGGLE_MONSTERS,
                    ""
                ));
                // Shows the opposite of the state the menu holds at click time, as the expected
                // result; containerTick rewrites it from the menu on every tick afterwards.
                btn.setMessage(Component.literal(menu.isTargetMonsters() ? "MONSTERS: OFF" : "MONSTERS: ON"));
            }
        ).bounds(x + 6, y + 232, 100, 16).build();

        toggleEnemyPlayersBtn = Button.builder(
            Component.translatable(menu.isTargetEnemyPlayers() 
                ? "screen.intelligentvillagers.defense_ministry.enemies_on" 
                : "screen.intelligentvillagers.defense_ministry.enemies_off"),
            btn -> {
                PacketDistributor.sendToServer(new DefenseMinistryPacket(
                    menu.pos,
                    DefenseMinistryPacket.Action.TOGGLE_ENEMY_PLAYERS,
                    ""
                ));
                btn.setMessage(Component.literal(menu.isTargetEnemyPlayers() ? "ENEMIES: OFF" : "ENEMIES: ON"));
            }
        ).bounds(x + 112, y + 232, 100, 16).build();

        this.addRenderableWidget(toggleMonstersBtn);
        this.addRenderableWidget(toggleEnemyPlayersBtn);
    }

    @Override
    public void containerTick() {
        super.containerTick();
        
        // Null checks cover a tick that arrives before init has created the buttons.
        if (toggleMonstersBtn != null) {
            toggleMonstersBtn.setMessage(Component.literal(menu.isTargetMonsters() ? "MONSTERS: ON" : "MONSTERS: OFF"));
        }
        if (toggleEnemyPlayersBtn != null) {
            toggleEnemyPlayersBtn.setMessage(Component.literal(menu.isTargetEnemyPlayers() ? "ENEMIES: ON" : "ENEMIES: OFF"));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Drawn after super.render so tooltips sit above the widgets.
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        // The frame is 2 px larger on every side and the background then covers its inside,
        // leaving a 2 px border ring.
        g.fill(x - 2, y - 2, x + this.imageWidth + 2, y + this.imageHeight + 2, COL_BORDER);
        g.fill(x, y, x + this.imageWidth, y + this.imageHeight, COL_BG);

        // One 1 px line every 3 px; at a height of 280 that is 94 lines (sy = 0, 3, … 279).
        for (int sy = 0; sy < this.imageHeight; sy += 3) {
            g.fill(x, y + sy, x + this.imageWidth, y + sy + 1, COL_SCANLINE);
        }

        g.fill(x + 2, y + 2, x + this.imageWidth - 2, y + 16, COL_HEADER_BG);
        g.fill(x + 2, y + 16, x + this.imageWidth - 2, y + 17, COL_ACCENT);

        String headerText = ">>> DEFENSE MINISTRY - WEAPON SYSTEMS <<<";
        int headerW = this.font.width(headerText);
        g.drawString(this.font, headerText, x + (this.imageWidth - headerW) / 2, y + 5, COL_TEXT_BRIGHT, false);

        int sy = y + 20;

        int totalWeapons = menu.getTotalWeapons();
        int totalAmmo = menu.getTotalAmmo();
        int manned = menu.getTotalManned();
        int maxOps = menu.getTotalMaxOperators();

        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.defense.systems", totalWeapons).getString(), x + 6, sy, COL_TEXT, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.defense.ammo", totalAmmo).getString(), x + 100, sy, COL_BAR_AMMO, false);
        String opsStr = Component.translatable("screen.intelligentvillagers.defense.crew", manned, maxOps).getString();
        // The crew text turns to the warning colour only when manned < maxOps, so 0 of 0 shows as
        // fully manned.
        g.drawString(this.font, opsStr, x + 200, sy, manned >= maxOps ? COL_TEXT : COL_WARNING, false);

        g.fill(x + 2, sy + 10, x + this.imageWidth - 2, sy + 11, COL_TEXT_DIM);

        int sec1Y = sy + 14;
        renderSectionHeader(g, x, sec1Y, Component.translatable("screen.intelligentvillagers.defense.stationary").getString());
        sec1Y += 12;
        renderWeaponLine(g, x + 8, sec1Y, Component.translatable("screen.intelligentvillagers.defense.at_guns").getString(), menu.getStationaryCount());

        int sec2Y = sec1Y + 14;
        renderSectionHeader(g, x, sec2Y, Component.translatable("screen.intelligentvillagers.defense.siege").getString());
        sec2Y += 12;
        renderWeaponLine(g, x + 8, sec2Y, Component.translatable("screen.intelligentvillagers.defense.catapults").getString(), menu.getSiegeCount());

        int sec3Y = sec2Y + 14;
        renderSectionHeader(g, x, sec3Y, Component.translatable("screen.intelligentvillagers.defense.missiles").getString());
        sec3Y += 12;
        renderWeaponLine(g, x + 8, sec3Y, Component.translatable("screen.intelligentvillagers.defense.breeze_battery").getString(), menu.getMissileCount());

        int sec4Y = sec3Y + 16;
        g.fill(x + 2, sec4Y - 2, x + this.imageWidth - 2, sec4Y - 1, COL_TEXT_DIM);
        renderSectionHeader(g, x, sec4Y, Component.translatable("screen.intelligentvillagers.defense.system_status").getString());
        sec4Y += 12;

        // The ammo bar uses its own total as the maximum, so it is full whenever any ammo exists
        // and empty at 0. The floor of 1 keeps the maximum positive.
        renderBar(g, x + 8, sec4Y, 130, "AMMO", totalAmmo, Math.max(totalAmmo, 1), COL_BAR_AMMO);
        // Example: 3 manned of 4 gives pct 0.75; with a 70 px bar the inner fill is (70 - 2) *
        // 0.75 = 51 px.
        renderBar(g, x + 150, sec4Y, 130, "CREW", manned, Math.max(maxOps, 1), COL_BAR_FILL);

        int sec5Y = sec4Y + 16;
        g.fill(x + 2, sec5Y - 2, x + this.imageWidth - 2, sec5Y - 1, COL_TEXT_DIM);
        renderSectionHeader(g, x, sec5Y, Component.translatable("screen.intelligentvillagers.defense.targeting_rules").getString());

        // At y+140 the label sits just above the name input at y+152.
        int inputLabelY = y + 150 - 10;
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.defense.add_player").getString(), x + 6, inputLabelY, COL_TEXT_DIM, false);
        g.drawString(this.font, Component.translatable("screen.intelligentvillagers.defense.bl_wl_hint").getString(), x + 240, y + 155, COL_TEXT_DIM, false);

        // Each list header spans y+172 to y+182, so rows start at y+183. mouseClicked and
        // mouseScrolled hardcode that value.
        int listY = y + 172;
        renderPlayerList(g, x + 6, listY, 140, "BLACKLIST", menu.getBlacklistNames(), blacklistScroll, mouseX, mouseY, true);
        renderPlayerList(g, x + 152, listY, 140, "WHITELIST", menu.getWhitelistNames(), whitelistScroll, mouseX, mouseY, false);

        int footerY = y + this.imageHeight - 12;
        g.fill(x + 2, footerY - 2, x + this.imageWidth - 2, footerY - 1, COL_TEXT_DIM);

        long time = System.currentTimeMillis();
        // The cursor blinks, flipping every 500 ms of wall-clock time.
        boolean cursorOn = (time / 500) % 2 == 0;
        String footerText = "TERMINAL READY" + (cursorOn ? "_" : " ");
        g.drawString(this.font, footerText, x + 6, footerY, COL_TEXT_DIM, false);

        String posStr = String.format("POS: %d, %d, %d", menu.pos.getX(), menu.pos.getY(), menu.pos.getZ());
        int posW = this.font.width(posStr);
        g.drawString(this.font, posStr, x + this.imageWidth - posW - 6, footerY, COL_TEXT_DIM, false);
    }

    private void renderPlayerList(GuiGraphics g, int lx, int ly, int width, String title, 
                                   java.util.List<String> names, int scroll, int mouseX, int mouseY, boolean isBlacklist) {
        g.fill(lx, ly, lx + width, ly + 10, COL_SECTION_BG);
        // The header shows the full count, not just the visible rows.
        String header = title + " (" + names.size() + ")";
        g.drawString(this.font, header, lx + 2, ly + 1, isBlacklist ? COL_DANGER : COL_WARNING, false);

        ly += 11;
        int listH = LIST_VISIBLE_ITEMS * LIST_ITEM_HEIGHT;
        g.fill(lx, ly, lx + width, ly + listH, COL_LIST_BG);

        // Example: 5 names give maxScroll 2; a stored scroll of 4 is drawn as 2, showing names 2
        // to 4.
        int maxScroll = Math.max(0, names.size() - LIST_VISIBLE_ITEMS);
        int actualScroll = Math.min(scroll, maxScroll);

        // Stops early when fewer than three names remain from the offset, so a short or empty list
        // draws only its background.
        for (int i = 0; i < LIST_VISIBLE_ITEMS && (i + actualScroll) < names.size(); i++) {
            int itemY = ly + i * LIST_ITEM_HEIGHT;
            String name = names.get(i + actualScroll);

            // The row's hover area leaves out the last 16 px. The X box there starts at width - 15
            // and is 14 px wide, leaving a 1 px gap.
            boolean hovered = mouseX >= lx && mouseX < lx + width - 16 &&
                             mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT;
            g.fill(lx, itemY, lx + width - 16, itemY + LIST_ITEM_HEIGHT, hovered ? COL_LIST_ITEM_HOVER : COL_LIST_ITEM);

            g.drawString(this.font, "> " + name, lx + 2, itemY + 2, COL_TEXT, false);

            int btnX = lx + width - 15;
            boolean btnHover = mouseX >= btnX && mouseX < btnX + 14 &&
                              mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT;
            g.fill(btnX, itemY, btnX + 14, itemY + LIST_ITEM_HEIGHT, btnHover ? COL_DANGER : COL_BTN_BG);
            g.drawString(this.font, "X", btnX + 4, itemY + 2, COL_TEXT_BRIGHT, false);
        }

        // "^" is drawn inside the header band and "v" just under the body, marking names hidden
        // above or below.
        if (actualScroll > 0) {
            g.drawString(this.font, "^", lx + width - 8, ly - 9, COL_TEXT_DIM, false);
        }
        if (actualScroll < maxScroll) {
            g.drawString(this.font, "v", lx + width - 8, ly + listH + 1, COL_TEXT_DIM, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click is checked against the X boxes; anything else gets the default
        // handling, which includes the widgets.
        if (button == 0) {
            // These rectangles must match renderBg: x+6 and x+152, 140 wide, rows starting at
            // topPos+183.
            if (handleListClick(mouseX, mouseY, leftPos + 6, topPos + 183, 140, 
                               menu.getBlacklistNames(), blacklistScroll, true)) {
                return true;
            }
            if (handleListClick(mouseX, mouseY, leftPos + 152, topPos + 183, 140, 
                               menu.getWhitelistNames(), whitelistScroll, false)) {
                return true;
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Repeats renderPlayerList's scroll clamp and X-box placement so a click lands on the box that
     * was drawn. Only the X boxes respond, not the row bodies. It returns true once a removal has
     * been sent.
     */
    private boolean handleListClick(double mouseX, double mouseY, int lx, int ly, int width,
                                     java.util.List<String> names, int scroll, boolean isBlacklist) {
        int maxScroll = Math.max(0, names.size() - LIST_VISIBLE_ITEMS);
        int actualScroll = Math.min(scroll, maxScroll);

        for (int i = 0; i < LIST_VISIBLE_ITEMS && (i + actualScroll) < names.size(); i++) {
            int itemY = ly + i * LIST_ITEM_HEIGHT;
            int btnX = lx + width - 15;

            if (mouseX >= btnX && mouseX < btnX + 14 &&
                mouseY >= itemY && mouseY < itemY + LIST_ITEM_HEIGHT) {
                String name = names.get(i + actualScroll);
                DefenseMinistryPacket.Action action = isBlacklist ? 
                    DefenseMinistryPacket.Action.REMOVE_BLACKLIST : 
                    DefenseMinistryPacket.Action.REMOVE_WHITELIST;
                // The stored scroll offset is left unchanged; the clamp at the next draw or click
                // absorbs the shorter list.
                PacketDistributor.sendToServer(new DefenseMinistryPacket(menu.pos, action, name));

                if (isBlacklist) {
                    menu.removeBlacklistName(name);
                } else {
                    menu.removeWhitelistName(name);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The scroll areas cover only the 36 px row bodies of each 140 px list, not their headers.
        int lx1 = leftPos + 6;
        int lx2 = leftPos + 152;
        int ly = topPos + 183;
        int listH = LIST_VISIBLE_ITEMS * LIST_ITEM_HEIGHT;

        if (mouseX >= lx1 && mouseX < lx1 + 140 && mouseY >= ly && mouseY < ly + listH) {
            int maxScroll = Math.max(0, menu.getBlacklistNames().size() - LIST_VISIBLE_ITEMS);
            // A positive scrollY (wheel up) lowers the offset. The int cast drops fractions, so a
            // delta of 0.5 does not move the list. Example: 6 names, maxScroll 3, offset 1 and a
            // wheel-down of -1 gives 2.
            blacklistScroll = Math.max(0, Math.min(maxScroll, blacklistScroll - (int) scrollY));
            return true;
        }

        if (mouseX >= lx2 && mouseX < lx2 + 140 && mouseY >= ly && mouseY < ly + listH) {
            int maxScroll = Math.max(0, menu.getWhitelistNames().size() - LIST_VISIBLE_ITEMS);
            whitelistScroll = Math.max(0, Math.min(maxScroll, whitelistScroll - (int) scrollY));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (nameInput != null && nameInput.isFocused()) {
            // 256 is the GLFW Escape key. It only unfocuses the input here, so the screen stays
            // open.
            if (keyCode == 256) {
                nameInput.setFocused(false);
                return true;
            }
            // 257 and 335 are GLFW Enter and keypad Enter. They always add to the blacklist, as
            // +BL does, and the key is consumed even when the name is blank.
            if (keyCode == 257 || keyCode == 335) {
                String name = nameInput.getValue().trim();
                if (!name.isEmpty()) {
                    PacketDistributor.sendToServer(new DefenseMinistryPacket(
                        menu.pos,
                        DefenseMinistryPacket.Action.ADD_BLACKLIST,
                        name
                    ));
                    menu.addBlacklistName(name);
                    nameInput.setValue("");
                }
                return true;
            }
            // The edit box's result is returned directly, so super.keyPressed never sees keys
            // while typing; for example, the inventory key does not close the screen.
            return nameInput.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    private void renderSectionHeader(GuiGraphics g, int x, int y, String title) {
        // An inset band across the whole panel width; the title is wrapped in brackets.
        g.fill(x + 4, y, x + this.imageWidth - 4, y + 10, COL_SECTION_BG);
        g.drawString(this.font, "[ " + title + " ]", x + 6, y + 1, COL_TEXT_BRIGHT, false);
    }

    private void renderWeaponLine(GuiGraphics g, int x, int y, String label, int count) {
        String countStr;
        int col;
        // A count of 0 shows "NONE" in the dim colour; any other count shows "N active".
        if (count == 0) {
            countStr = "NONE";
            col = COL_TEXT_DIM;
        } else {
            countStr = count + " active";
            col = COL_TEXT;
        }
        g.drawString(this.font, "> " + label, x, y, COL_TEXT_DIM, false);
        // The two trailing spaces leave a gap before the count.
        int labelW = this.font.width("> " + label + "  ");
        g.drawString(this.font, countStr, x + labelW, y, col, false);
    }

    private void renderBar(GuiGraphics g, int x, int y, int width,
                           String label, int value, int max, int barColor) {
        g.drawString(this.font, label + ":", x, y, COL_TEXT_DIM, false);
        int labelW = this.font.width(label + ": ");
        int barX = x + labelW;
        // The last 30 px are kept for the numeric value, drawn 2 px right of the bar.
        int barW = width - labelW - 30;
        int barH = 7;

        g.fill(barX, y, barX + barW, y + barH, COL_BAR_BG);
        g.fill(barX, y, barX + barW, y + 1, COL_TEXT_DIM);
        g.fill(barX, y + barH - 1, barX + barW, y + barH, COL_TEXT_DIM);

        // Example: value 5 and max 10 give pct 0.5; with barW 80 the fill is (80 - 2) * 0.5 = 39
        // px.
        float pct = max > 0 ? (float) value / max : 0f;
        // The 1 px inset keeps the top and bottom edge lines visible. Math.min caps the fill at
        // full width when value exceeds max.
        int fillW = (int) ((barW - 2) * Math.min(pct, 1.0f));
        if (fillW > 0) {
            g.fill(barX + 1, y + 1, barX + 1 + fillW, y + barH - 1, barColor);
        }

        String valStr = String.valueOf(value);
        g.drawString(this.font, valStr, barX + barW + 2, y, COL_TEXT, false);
    }

    /**
     * Left empty so the default title and inventory labels are not drawn; renderBg draws its own
     * header instead.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
    }
}
