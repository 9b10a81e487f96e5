/*
 * Shows a terminal block's menu as three tabs: a blacklist of item ids that can be added and
 * removed, linked scanners that can be unlinked, and a read-only alert log. Each frame, renderBg
 * reads the lists from the menu and draws the active tab. mouseClicked recomputes the same
 * coordinates to map clicks onto rows, so drawing and hit-testing have to change together. Edits
 * are never applied locally; each one goes to the server as a SecurityTerminalPacket carrying
 * menu.pos, an action and a string. Switching tabs rebuilds the widgets, and only the blacklist
 * tab gets a search box, whose text drives a list of item suggestions.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.network.SecurityTerminalPacket;
import com.fenravan.iv.world.inventory.SecurityTerminalMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

public class SecurityTerminalScreen extends AbstractContainerScreen<SecurityTerminalMenu> {

    // Tabs
    private enum Tab { BLACKLIST, SCANNERS, ALERTS }
    /**
     * Survives rebuildWidgets(), which runs init() again on this same instance. init reads it to
     * decide which widgets to create, and renderBg, mouseClicked and mouseScrolled all branch on
     * it.
     */
    private Tab currentTab = Tab.BLACKLIST;

    // Widgets
    private EditBox searchBox;

    // State
    private int blacklistScrollOffset = 0;
    /**
     * Filled by updateSuggestions with at most 10 matches. Only the first 6 are drawn or
     * clickable, and the first is the last fallback in resolveItemId.
     */
    private List<ItemSuggestion> suggestions = new ArrayList<>();
    /**
     * The last text the search responder handled, so a repeated call with unchanged text skips the
     * registry scan.
     */
    private String lastSearchText = "";
    /**
     * Each scroll offset is the index of the first visible row in its list; mouseScrolled keeps it
     * between 0 and the list size minus the number of rows shown.
     */
    private int alertScrollOffset = 0;
    private int scannerScrollOffset = 0;

    private static final int PANEL_WIDTH = 340;
    private static final int PANEL_HEIGHT = 220;
    private static final int TAB_HEIGHT = 20;
    /**
     * Blacklist and scanner rows are 20 high with 8 visible; the alert tab uses 18-high rows and
     * shows two more.
     */
    private static final int ITEM_ROW_HEIGHT = 20;
    private static final int MAX_VISIBLE_ROWS = 8;

    public SecurityTerminalScreen(SecurityTerminalMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = PANEL_WIDTH;
        // The height is 220 + 20 + 10 = 250: the tab row, a gap and the content panel.
        this.imageHeight = PANEL_HEIGHT + TAB_HEIGHT + 10;
    }

    @Override
    protected void init() {
        super.init();
        // Because imageWidth equals PANEL_WIDTH, cx and cy equal leftPos and topPos. renderBg and
        // mouseClicked recompute them with the same formula.
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - this.imageHeight) / 2;

        // Tab buttons
        int tabW = 100;
        // Tab buttons are 100 wide with 5 between them, so they start at cx, cx + 105 and cx +
        // 210. renderBg places its highlight at ordinal × 105, so the enum order must match this
        // button order.
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.security.blacklist"), b -> {
            currentTab = Tab.BLACKLIST;
            // rebuildWidgets() clears the widgets and calls init() again, which is how the search
            // box and add button appear or vanish with the tab.
            rebuildWidgets();
        }).bounds(cx, cy, tabW, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.security.scanners"), b -> {
            currentTab = Tab.SCANNERS;
            rebuildWidgets();
        }).bounds(cx + tabW + 5, cy, tabW, TAB_HEIGHT).build());

        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.security.alerts"), b -> {
            currentTab = Tab.ALERTS;
            rebuildWidgets();
        }).bounds(cx + tabW * 2 + 10, cy, tabW, TAB_HEIGHT).build());

        // Content area y offset
        int contentY = cy + TAB_HEIGHT + 5;

        // The scanner and alert tabs have no widgets; their rows are drawn in renderBg and their
        // clicks are handled in mouseClicked.
        if (currentTab == Tab.BLACKLIST) {
            initBlacklistTab(cx, contentY);
        }
    }

    private void initBlacklistTab(int cx, int contentY) {
        // Search box
        searchBox = new EditBox(this.font, cx + 5, contentY + 5, PANEL_WIDTH - 100, 16,
                Component.translatable("screen.intelligentvillagers.security.search_hint"));
        searchBox.setMaxLength(100);
        // The responder runs as the text changes, and the comparison with lastSearchText means the
        // registry is scanned only for new text.
        searchBox.setResponder(text -> {
            if (!text.equals(lastSearchText)) {
                lastSearchText = text;
                updateSuggestions(text);
            }
        });
        addRenderableWidget(searchBox);

        // Add button
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.security_terminal.add"), b -> {
            // The text is trimmed and lower-cased before lookup, so "Oak Planks " and "oak planks"
            // resolve the same way.
            String text = searchBox.getValue().trim().toLowerCase();
            if (!text.isEmpty()) {
                // Try to find exact item ID first
                String itemId = resolveItemId(text);
                // When nothing resolves, no packet is sent and the text stays in the box for the
                // player to correct.
                if (itemId != null) {
                    PacketDistributor.sendToServer(new SecurityTerminalPacket(
                            menu.pos, SecurityTerminalPacket.Action.ADD_BLACKLIST, itemId));
                    // The id is not added to any local list; its row appears only once
                    // menu.getBlacklistedItemIds() contains it.
                    searchBox.setValue("");
                }
            }
        }).bounds(cx + PANEL_WIDTH - 90, contentY + 3, 85, 20).build());
    }

    /**
     * Resolves in three steps. First, text containing a colon that parses as a registered id is
     * returned as typed. Next, the first item in registry order whose lower-cased display name
     * equals the text wins. Last, it falls back to the first current suggestion. Text with a colon
     * that is not a registered id falls through to the name search. It returns null only when all
     * three steps fail, for example a misspelt name with no suggestions.
     */
    private String resolveItemId(String text) {
        // If it's already a full item ID
        if (text.contains(":")) {
            ResourceLocation rl = ResourceLocation.tryParse(text);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                return text;
            }
        }

        // Search by display name
        for (var entry : BuiltInRegistries.ITEM.entrySet()) {
            Item item = entry.getValue();
            if (item == Items.AIR) continue;
            // An ItemStack is built for every registry entry on each lookup, making this a full
            // scan of the item registry per click.
            String name = new ItemStack(item).getHoverName().getString().toLowerCase();
            if (name.equals(text)) {
                return entry.getKey().location().toString();
            }
        }

        // Fall back to the first suggestion, if any
        if (!suggestions.isEmpty()) {
            // The suggestions were built from the raw text the responder last saw, not from the
            // trimmed, lower-cased copy passed in here.
            return suggestions.get(0).itemId;
        }

        return null;
    }

    /**
     * An item matches when its lower-cased display name or its namespaced id contains the
     * lower-cased query; "ingot", for example, matches any id with ingot in it. Results follow
     * registry iteration order and stop at 10.
     */
    private void updateSuggestions(String query) {
        suggestions.clear();
        // An empty query leaves the list empty, which hides the dropdown and removes the fallback
        // in resolveItemId.
        if (query.isEmpty()) return;

        String lower = query.toLowerCase();
        int count = 0;
        for (var entry : BuiltInRegistries.ITEM.entrySet()) {
            Item item = entry.getValue();
            if (item == Items.AIR) continue;

            String id = entry.getKey().location().toString();
            String name = new ItemStack(item).getHoverName().getString();

            if (name.toLowerCase().contains(lower) || id.contains(lower)) {
                suggestions.add(new ItemSuggestion(id, name, new ItemStack(item)));
                count++;
                if (count >= 10) break;
            }
        }
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - this.imageHeight) / 2;
        int contentY = cy + TAB_HEIGHT + 5;

        // Main panel background
        graphics.fill(cx - 2, cy - 2, cx + PANEL_WIDTH + 2, cy + PANEL_HEIGHT + TAB_HEIGHT + 12,
                0xFF333333);

        // Content area background
        graphics.fill(cx, contentY, cx + PANEL_WIDTH, contentY + PANEL_HEIGHT,
                0xC0101010);

        // Tab highlight
        int tabIdx = currentTab.ordinal();
        int tabX = cx + tabIdx * 105;
        graphics.fill(tabX, cy, tabX + 100, cy + TAB_HEIGHT, 0xFFAAA500);

        // Tab-specific content
        switch (currentTab) {
            case BLACKLIST -> renderBlacklistTab(graphics, cx, contentY, mouseX, mouseY);
            case SCANNERS -> renderScannersTab(graphics, cx, contentY, mouseX, mouseY);
            case ALERTS -> renderAlertsTab(graphics, cx, contentY, mouseX, mouseY);
        }
    }

    private void renderBlacklistTab(GuiGraphics graphics, int cx, int contentY, int mouseX, int mouseY) {
        // Labels
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.blacklisted_items").getString(), cx + 5, contentY + 26,
                0xFFAAA500, false);

        // Blacklisted items list
        List<String> blacklist = new ArrayList<>(menu.getBlacklistedItemIds());
        int listTop = contentY + 38;

        // The rows shown are what remains after the offset, capped at 8: 11 ids at offset 3 show
        // 8, and at offset 5 they show 6. If the list shrinks below the offset, the count goes
        // negative and no rows are drawn.
        int visible = Math.min(blacklist.size() - blacklistScrollOffset, MAX_VISIBLE_ROWS);
        for (int i = 0; i < visible; i++) {
            int idx = i + blacklistScrollOffset;
            if (idx >= blacklist.size()) break;
            String itemId = blacklist.get(idx);
            int rowY = listTop + i * ITEM_ROW_HEIGHT;

            // Highlight on hover
            boolean hovered = mouseX >= cx + 5 && mouseX <= cx + PANEL_WIDTH - 5 &&
                    mouseY >= rowY && mouseY < rowY + ITEM_ROW_HEIGHT;
            graphics.fill(cx + 5, rowY, cx + PANEL_WIDTH - 5, rowY + ITEM_ROW_HEIGHT - 1,
                    hovered ? 0x40FFFFFF : 0xC0202020);

            // Item icon and name
            ResourceLocation rl = ResourceLocation.tryParse(itemId);
            if (rl != null && BuiltInRegistries.ITEM.containsKey(rl)) {
                Item item = BuiltInRegistries.ITEM.get(rl);
                ItemStack stack = new ItemStack(item);
                graphics.renderItem(stack, cx + 7, rowY + 1);
                graphics.drawString(this.font, stack.getHoverName().getString(),
                        cx + 27, rowY + 5, 0xFFFFFFFF, false);
            } else {
                graphics.drawString(this.font, itemId, cx + 7, rowY + 5,
                        0xFFAA0000, false);
            }

            // Remove button
            graphics.drawString(this.font, "§c[X]", cx + PANEL_WIDTH - 30, rowY + 5,
                    0xFFFF4444, false);
        }

        // Scroll indicators
        if (blacklistScrollOffset > 0) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.scroll_up").getString(), cx + PANEL_WIDTH / 2 - 30,
                    listTop - 10, 0xFF00AAAA, false);
        }
        // The down marker shows while ids remain past the last visible row, as with 12 ids at
        // offset 3 (3 + 8 < 12).
        if (blacklistScrollOffset + MAX_VISIBLE_ROWS < blacklist.size()) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.scroll_down").getString(),
                    cx + PANEL_WIDTH / 2 - 35, listTop + MAX_VISIBLE_ROWS * ITEM_ROW_HEIGHT + 2,
                    0xFF00AAAA, false);
        }

        // Suggestions dropdown
        if (searchBox != null && searchBox.isFocused() && !suggestions.isEmpty()) {
            int sugY = contentY + 23;
            for (int i = 0; i < Math.min(suggestions.size(), 6); i++) {
                ItemSuggestion sug = suggestions.get(i);
                int sy = sugY + i * 18;
                boolean sugHovered = mouseX >= cx + 5 && mouseX <= cx + PANEL_WIDTH - 100 &&
                        mouseY >= sy && mouseY < sy + 18;
                graphics.fill(cx + 5, sy, cx + PANEL_WIDTH - 100, sy + 17,
                        sugHovered ? 0xDD444444 : 0xDD222222);
                graphics.renderItem(sug.stack, cx + 7, sy);
                graphics.drawString(this.font, sug.name, cx + 27, sy + 4,
                        0xFFFFFFFF, false);
            }
        }
    }

    /**
     * names and positions are read as parallel lists sharing the same idx, and the coordinate line
     * is drawn only when positions has an entry at that index.
     */
    private void renderScannersTab(GuiGraphics graphics, int cx, int contentY, int mouseX, int mouseY) {
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.linked_scanners").getString(), cx + 5, contentY + 5,
                0xFFAAA500, false);

        List<String> names = menu.getScannerNames();
        List<BlockPos> positions = menu.getScannerPositions();

        if (names.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.no_scanners").getString(),
                    cx + 10, contentY + 25, 0xFF555555, false);
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.place_scanner").getString(),
                    cx + 10, contentY + 40, 0xFF555555, false);
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.link_instructions").getString(),
                    cx + 10, contentY + 55, 0xFF555555, false);
        } else {
            int listTop = contentY + 20;
            // The loop bound ignores the offset; the idx check below stops the loop once the
            // offset runs past the end of names.
            for (int i = 0; i < Math.min(names.size(), MAX_VISIBLE_ROWS); i++) {
                int idx = i + scannerScrollOffset;
                if (idx >= names.size()) break;
                int rowY = listTop + i * ITEM_ROW_HEIGHT;

                boolean hovered = mouseX >= cx + 5 && mouseX <= cx + PANEL_WIDTH - 5 &&
                        mouseY >= rowY && mouseY < rowY + ITEM_ROW_HEIGHT;
                graphics.fill(cx + 5, rowY, cx + PANEL_WIDTH - 5, rowY + ITEM_ROW_HEIGHT - 1,
                        hovered ? 0x40FFFFFF : 0xC0202020);

                graphics.drawString(this.font, names.get(idx), cx + 10, rowY + 2,
                        0xFFFFFFFF, false);

                if (idx < positions.size()) {
                    BlockPos pos = positions.get(idx);
                    graphics.drawString(this.font, "(" + pos.getX() + ", " + pos.getY() + ", " + pos.getZ() + ")",
                            cx + 10, rowY + 11, 0xFF555555, false);
                }

                // Unlink button
                graphics.drawString(this.font, Component.translatable("iv.draw.security_terminal.c_unlink"),
                        cx + PANEL_WIDTH - 50, rowY + 5, 0xFFFF4444, false);
            }
        }
    }

    /**
     * Shows up to 10 rows of 18, using the same MAX_VISIBLE_ROWS + 2 limit as mouseScrolled.
     * Entries whose text begins with "[ALERT]" get a tinted row and tinted text. mouseClicked has
     * no case for this tab, so only scrolling applies.
     */
    private void renderAlertsTab(GuiGraphics graphics, int cx, int contentY, int mouseX, int mouseY) {
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.scan_history").getString(), cx + 5, contentY + 5,
                0xFFAAA500, false);

        List<String> log = menu.getAlertLog();
        if (log.isEmpty()) {
            graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.security.no_events").getString(), cx + 10, contentY + 25,
                    0xFF555555, false);
        } else {
            int listTop = contentY + 20;
            int maxVisible = MAX_VISIBLE_ROWS + 2;
            for (int i = 0; i < Math.min(log.size(), maxVisible); i++) {
                int idx = i + alertScrollOffset;
                if (idx >= log.size()) break;
                int rowY = listTop + i * 18;

                String entry = log.get(idx);
                boolean isAlert = entry.startsWith("[ALERT]");
                graphics.fill(cx + 5, rowY, cx + PANEL_WIDTH - 5, rowY + 17,
                        isAlert ? 0x40FF0000 : 0xC0202020);
                graphics.drawString(this.font, entry, cx + 8, rowY + 4,
                        isAlert ? 0xFFFF6666 : 0xFFFFFFFF, false);
            }
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Default name/inventory labels are suppressed
    }

    /**
     * These custom hit tests run before super.mouseClicked, so a click they handle never reaches
     * the widgets. The order is suggestions, then blacklist remove zones, then scanner unlink
     * zones.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int cx = (this.width - PANEL_WIDTH) / 2;
        int cy = (this.height - this.imageHeight) / 2;
        int contentY = cy + TAB_HEIGHT + 5;

        if (currentTab == Tab.BLACKLIST) {
            // Check suggestion clicks
            if (searchBox != null && searchBox.isFocused() && !suggestions.isEmpty()) {
                int sugY = contentY + 23;
                for (int i = 0; i < Math.min(suggestions.size(), 6); i++) {
                    int sy = sugY + i * 18;
                    if (mouseX >= cx + 5 && mouseX <= cx + PANEL_WIDTH - 100 &&
                            mouseY >= sy && mouseY < sy + 18) {
                        // Clicked suggestion - add to blacklist
                        ItemSuggestion sug = suggestions.get(i);
                        PacketDistributor.sendToServer(new SecurityTerminalPacket(
                                menu.pos, SecurityTerminalPacket.Action.ADD_BLACKLIST, sug.itemId));
                        searchBox.setValue("");
                        suggestions.clear();
                        return true;
                    }
                }
            }

            // Check remove button clicks
            List<String> blacklist = new ArrayList<>(menu.getBlacklistedItemIds());
            int listTop = contentY + 38;
            for (int i = 0; i < Math.min(blacklist.size() - blacklistScrollOffset, MAX_VISIBLE_ROWS); i++) {
                int idx = i + blacklistScrollOffset;
                if (idx >= blacklist.size()) break;
                int rowY = listTop + i * ITEM_ROW_HEIGHT;

                // Remove X button
                if (mouseX >= cx + PANEL_WIDTH - 35 && mouseX <= cx + PANEL_WIDTH - 5 &&
                        mouseY >= rowY && mouseY < rowY + ITEM_ROW_HEIGHT) {
                    // Only the request is sent; the row stays until the menu's list drops the id.
                    PacketDistributor.sendToServer(new SecurityTerminalPacket(
                            menu.pos, SecurityTerminalPacket.Action.REMOVE_BLACKLIST,
                            blacklist.get(idx)));
                    return true;
                }
            }
        }

        if (currentTab == Tab.SCANNERS) {
            List<BlockPos> positions = menu.getScannerPositions();
            int listTop = contentY + 20;
            for (int i = 0; i < Math.min(positions.size() - scannerScrollOffset, MAX_VISIBLE_ROWS); i++) {
                int idx = i + scannerScrollOffset;
                if (idx >= positions.size()) break;
                int rowY = listTop + i * ITEM_ROW_HEIGHT;

                if (mouseX >= cx + PANEL_WIDTH - 55 && mouseX <= cx + PANEL_WIDTH - 5 &&
                        mouseY >= rowY && mouseY < rowY + ITEM_ROW_HEIGHT) {
                    BlockPos pos = positions.get(idx);
                    // The scanner position travels as "x,y,z" text in the packet's string field,
                    // for example "10,64,-3".
                    PacketDistributor.sendToServer(new SecurityTerminalPacket(
                            menu.pos, SecurityTerminalPacket.Action.UNLINK_SCANNER,
                            pos.getX() + "," + pos.getY() + "," + pos.getZ()));
                    return true;
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // A positive scrollY (wheel up) moves the offset one row toward the top, and any other
        // value moves it one row down, wherever the mouse is. Each offset is clamped to 0..size −
        // rows shown: 12 blacklist ids allow 0 to 4, and 5 ids allow only 0. The scroll is always
        // reported as handled, so super is never called.
        int delta = scrollY > 0 ? -1 : 1;
        switch (currentTab) {
            case BLACKLIST -> {
                blacklistScrollOffset = Math.max(0, Math.min(blacklistScrollOffset + delta,
                        Math.max(0, menu.getBlacklistedItemIds().size() - MAX_VISIBLE_ROWS)));
            }
            case SCANNERS -> {
                scannerScrollOffset = Math.max(0, Math.min(scannerScrollOffset + delta,
                        Math.max(0, menu.getScannerPositions().size() - MAX_VISIBLE_ROWS)));
            }
            case ALERTS -> {
                alertScrollOffset = Math.max(0, Math.min(alertScrollOffset + delta,
                        Math.max(0, menu.getAlertLog().size() - (MAX_VISIBLE_ROWS + 2))));
            }
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search box has focus, every key except Escape goes to the box and its result
        // is returned without calling super, so the screen's own key handling is skipped. Escape
        // only removes focus and leaves the screen open.
        if (searchBox != null && searchBox.isFocused()) {
            if (keyCode == 256) { // ESC
                searchBox.setFocused(false);
                return true;
            }
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Holds one match: the id sent in packets, the display name drawn in the dropdown, and a stack
     * used only to draw the item's icon.
     */
    private static class ItemSuggestion {
        final String itemId;
        final String name;
        final ItemStack stack;

        ItemSuggestion(String itemId, String name, ItemStack stack) {
            this.itemId = itemId;
            this.name = name;
            this.stack = stack;
        }
    }
}
