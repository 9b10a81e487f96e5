/*
 * Client screen for a military command terminal with two tabs: a purchase tab that buys aircraft
 * and lists owned ones, and a command map tab where a target is chosen and attack or recall
 * requests go to the server. init builds both tabs' widgets and the map panel, then asks the
 * server to sync, while updateTabVisibility decides which widgets are live. aircraftList and
 * playerBalance are read every frame, so the list, the markers and the balance follow whatever
 * values those fields hold. A target moves from a map click through onChunkSelected into the
 * coordinate fields and the target marker, and sendAttackCommand reads it back from those fields
 * when it sends.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapOverlay;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.military.MilitaryBuyAircraftC2S;
import com.fenravan.iv.net.c2s.military.MilitaryRecallAircraftC2S;
import com.fenravan.iv.net.c2s.military.MilitaryRequestSyncC2S;
import com.fenravan.iv.net.c2s.military.MilitarySetTargetC2S;
import com.fenravan.iv.world.inventory.MilitaryCommandTerminalMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Military command terminal screen.
 *
 * Two-tab layout:
 *   Tab 1: PURCHASE AIRCRAFT (buy aircraft, list owned aircraft)
 *   Tab 2: COMMAND MAP (interactive map with MapPanel, click to pick a target, attack/recall buttons)
 *
 * The Command Map uses the shared MapPanel along with MarkerOverlay to display
 * aircraft positions with colored square markers and a target marker.
 */
public class MilitaryCommandTerminalScreen extends AbstractContainerScreen<MilitaryCommandTerminalMenu> {

    /**
     * Balance shown on the purchase tab and checked by buyAircraft before a purchase is sent; it
     * is public so code outside the screen can set it.
     */
    public long playerBalance = 0;
    /**
     * Owned aircraft, read fresh on every frame by both tabs and by click handling; it can be
     * replaced from outside, so indices into it are rechecked before use.
     */
    public List<MilitaryCommandTerminalMenu.AircraftInfo> aircraftList = new ArrayList<>();

    private enum Tab { PURCHASE, COMMAND_MAP }
    /**
     * The screen opens on the purchase tab; renderBg, render and the mouse handlers all branch on
     * this value.
     */
    private Tab currentTab = Tab.PURCHASE;

    // Tab and purchase widgets
    private Button tabPurchaseBtn, tabMapBtn;
    /**
     * Built in init but registered as widgets only while the purchase tab is active.
     */
    private Button buyF22Btn, buyB52Btn, buyB2Btn;

    // Command Map Tab Widgets
    private Button attackBtn, recallBtn;
    /**
     * Hold the target in block coordinates; onChunkSelected fills them and sendAttackCommand
     * parses them.
     */
    private EditBox targetXField, targetYField, targetZField;
    /**
     * Index of the first visible row in the purchase list; at most ten rows are shown from here.
     */
    private int aircraftScroll = 0;
    /**
     * Index into aircraftList of the aircraft picked on the purchase tab, or -1 for none; it is
     * the aircraft sent with an attack order and the one drawn larger on the map.
     */
    private int selectedAircraftIndex = -1;

    // Shared MapPanel for command map tab
    private MapPanel mapPanel;
    /**
     * Rebuilt from aircraftList on each command-map frame by updateAircraftMarkers.
     */
    private MarkerOverlay aircraftMarkerOverlay;
    /**
     * Holds at most one diamond marker, set by updateTargetMarker.
     */
    private MarkerOverlay targetMarkerOverlay;
    /**
     * Integer.MIN_VALUE means no target chunk has been picked; code tests only targetChunkX for
     * this, and targetChunkZ is always set together with it.
     */
    private int targetChunkX = Integer.MIN_VALUE;
    private int targetChunkZ = Integer.MIN_VALUE;

    // Map panel layout
    private int mapStartX, mapStartY, mapW, mapH;

    public MilitaryCommandTerminalScreen(MilitaryCommandTerminalMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Moving both default labels to y 10000 puts them far outside the panel, so the
        // container's title and inventory text never show.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // Use dynamic screen sizing
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        // Both sizes must be set before super.init, which centres the panel by computing leftPos
        // and topPos from imageWidth and imageHeight.
        this.imageHeight = UIConstants.dynamicHeight(this.height);

        super.init();

        // Tab buttons
        int tabY = topPos + 4;
        // Two equal tabs with 4-pixel margins and a 4-pixel gap; for imageWidth 300, tabW is 144,
        // giving tabs at leftPos+4 and leftPos+152. renderBg repeats this sum for the active-tab
        // underline, so the two must stay in step.
        int tabW = (imageWidth - 12) / 2;
        tabPurchaseBtn = Button.builder(Component.translatable("iv.ui.military_command_terminal.aircraft"),
                btn -> switchTab(Tab.PURCHASE))
                .bounds(leftPos + 4, tabY, tabW, 18).build();
        addRenderableWidget(tabPurchaseBtn);

        tabMapBtn = Button.builder(Component.translatable("iv.ui.military_command_terminal.command_map"),
                btn -> switchTab(Tab.COMMAND_MAP))
                .bounds(leftPos + 8 + tabW, tabY, tabW, 18).build();
        addRenderableWidget(tabMapBtn);

        // Purchase tab buttons (visible only on PURCHASE tab)
        int btnY = topPos + 60;
        int btnW = 120;

        // Right-aligns the buy column 10 pixels from the panel edge.
        int btnX = leftPos + imageWidth - btnW - 10;

        // Each label shows the same price that buyAircraft checks for its type string, so a price
        // change must be made in both places.
        buyF22Btn = Button.builder(Component.translatable("screen.intelligentvillagers.military_terminal.buy_interceptor", OnlineSafeCurrencyV39.format(150000L)), btn -> buyAircraft("BREEZE_INTERCEPTOR"))
                .bounds(btnX, btnY, btnW, 20).build();
        buyB52Btn = Button.builder(Component.translatable("screen.intelligentvillagers.military_terminal.buy_broodcarrier", OnlineSafeCurrencyV39.format(350000L)), btn -> buyAircraft("PHANTOM_BROODCARRIER"))
                .bounds(btnX, btnY + 24, btnW, 20).build();
        buyB2Btn = Button.builder(Component.translatable("screen.intelligentvillagers.military_terminal.buy_b2", OnlineSafeCurrencyV39.format(500000L)), btn -> buyAircraft("MOTH_DRAGON"))
                .bounds(btnX, btnY + 48, btnW, 20).build();

        // Initialize MapPanel for command map tab
        int controlBarHeight = 50;
        mapStartX = leftPos + 4;
        mapStartY = topPos + 44;
        mapW = imageWidth - 8;
        // The map takes the space between the 44-pixel header and a 50-pixel bar for buttons and
        // fields; with imageHeight 200, mapH is 102, and any imageHeight under 158 is clamped to
        // 60.
        mapH = imageHeight - 48 - controlBarHeight;
        if (mapH < 60) mapH = 60;

        mapPanel = new MapPanel();
        mapPanel.setBounds(mapStartX, mapStartY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCenterCrosshair(false);
        // Right-clicking a chunk picks it as target through the same method a left-click on
        // TargetClickOverlay uses.
        mapPanel.setOnRightClickChunk(this::onChunkSelected);

        aircraftMarkerOverlay = new MarkerOverlay();
        targetMarkerOverlay = new MarkerOverlay();
        // The two MarkerOverlay instances are kept in fields so their marker lists can be replaced
        // later; the other overlays are created here and handed straight to the panel.
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());
        mapPanel.addOverlay(aircraftMarkerOverlay);
        mapPanel.addOverlay(targetMarkerOverlay);
        mapPanel.addOverlay(new TargetClickOverlay());

        // Command map tab widgets (visible only on COMMAND_MAP tab)
        int mapBtnY = mapStartY + mapH + 4;
        attackBtn = Button.builder(Component.translatable("iv.ui.military_command_terminal.attack_target"), btn -> sendAttackCommand())
                .bounds(leftPos + 4, mapBtnY, 100, 20).build();
        recallBtn = Button.builder(Component.translatable("iv.ui.military_command_terminal.recall_all"), btn -> recallAll())
                .bounds(leftPos + 108, mapBtnY, 100, 20).build();

        // Coordinate input fields
        int fieldY = mapBtnY + 24;
        int fieldW = 55;
        // Fields start at 20, 80 and 140 from leftPos, leaving room for the X:, Y: and Z: labels
        // drawn 12 pixels to their left.
        targetXField = new EditBox(this.font, leftPos + 20, fieldY, fieldW, 16, Component.literal("X"));
        targetXField.setHint(Component.literal("X"));
        // Text longer than eight characters cannot be typed into these fields.
        targetXField.setMaxLength(8);
        targetXField.setTextColor(0x55FF55);
        targetYField = new EditBox(this.font, leftPos + 80, fieldY, fieldW, 16, Component.literal("Y"));
        targetYField.setHint(Component.literal("Y"));
        targetYField.setMaxLength(8);
        targetYField.setTextColor(0x55FF55);
        targetZField = new EditBox(this.font, leftPos + 140, fieldY, fieldW, 16, Component.literal("Z"));
        targetZField.setHint(Component.literal("Z"));
        targetZField.setMaxLength(8);
        targetZField.setTextColor(0x55FF55);

        // Show only the current tab's widgets
        updateTabVisibility();

        // The sync request is sent only when the menu knows the terminal's block position.
        if (this.menu.pos != null) {
            PacketDistributor.sendToServer(new MilitaryRequestSyncC2S(this.menu.pos));
        }
    }

    /**
     * Tab buttons call this; the selection and any typed coordinates survive a switch because only
     * widget registration changes.
     */
    private void switchTab(Tab tab) {
        currentTab = tab;
        updateTabVisibility();
    }

    /**
     * Every tab-specific widget is removed first, then only the current tab's set is added back;
     * removing first keeps a widget from being registered twice when a tab is chosen again, and
     * removed widgets receive no input.
     */
    private void updateTabVisibility() {
        boolean purchase = currentTab == Tab.PURCHASE;
        boolean map = currentTab == Tab.COMMAND_MAP;

        // Purchase tab widgets
        removeWidget(buyF22Btn);
        removeWidget(buyB52Btn);
        removeWidget(buyB2Btn);

        // Command map tab widgets
        removeWidget(attackBtn);
        removeWidget(recallBtn);
        removeWidget(targetXField);
        removeWidget(targetYField);
        removeWidget(targetZField);

        // Add back widgets for current tab ONLY
        if (purchase) {
            addRenderableWidget(buyF22Btn);
            addRenderableWidget(buyB52Btn);
            addRenderableWidget(buyB2Btn);
        } else if (map) {
            addRenderableWidget(attackBtn);
            addRenderableWidget(recallBtn);
            addRenderableWidget(targetXField);
            addRenderableWidget(targetYField);
            addRenderableWidget(targetZField);
        }
    }

    /** Called when a chunk is picked on the map */
    private void onChunkSelected(ChunkPos chunk) {
        // The chunk is stored before the fields and marker are updated, so updateTargetMarker and
        // the map header read the new target.
        targetChunkX = chunk.x;
        targetChunkZ = chunk.z;
        // Adding 8 aims at the middle of the chunk: chunk 3 gives block 56, and chunk -2 gives
        // -24, which still lies inside that chunk's blocks -32 to -17.
        targetXField.setValue(String.valueOf(targetChunkX * 16 + 8));
        // Height is fixed at 64 because a map pick carries no height; the Y field can be edited
        // before attacking.
        targetYField.setValue("64");
        targetZField.setValue(String.valueOf(targetChunkZ * 16 + 8));
        updateTargetMarker();
    }

    private void updateTargetMarker() {
        List<MapMarker> targets = new ArrayList<>();
        // With no target the overlay gets an empty list, which clears any earlier marker.
        if (targetChunkX != Integer.MIN_VALUE) {
            // The marker uses y 0 since only x and z place it on the map.
            BlockPos targetPos = new BlockPos(targetChunkX * 16 + 8, 0, targetChunkZ * 16 + 8);
            targets.add(new MapMarker(targetPos, 0xFFFF2020, 5, MapMarker.MarkerShape.DIAMOND,
                "TARGET", "Target: [" + (targetChunkX * 16 + 8) + ", " + (targetChunkZ * 16 + 8) + "]", false));
        }
        targetMarkerOverlay.setMarkers(targets);
    }

    private void updateAircraftMarkers() {
        List<MapMarker> markers = new ArrayList<>();
        for (int i = 0; i < aircraftList.size(); i++) {
            MilitaryCommandTerminalMenu.AircraftInfo info = aircraftList.get(i);
            // Aircraft without a known location are left off the map but still appear in the
            // purchase list.
            if (info.location != null) {
                // The interceptor type gets one icon; every other type shares the second.
                String typeIcon = info.type.equals("BREEZE_INTERCEPTOR") ? "\u2708" : "\u2622";
                int color;
                // Status strings choose the marker colour; anything else, including PARKED, is
                // green.
                switch (info.status) {
                    case "FLYING":     color = 0xFFFFFF00; break;
                    case "ATTACKING":  color = 0xFFFF4444; break;
                    case "RETURNING":  color = 0xFFFF8800; break;
                    default:           color = 0xFF44FF44; break;
                }
                // The selected aircraft is drawn at size 5 instead of 3 so it stands out.
                boolean selected = i == selectedAircraftIndex;
                markers.add(new MapMarker(info.location, color, selected ? 5 : 3, MapMarker.MarkerShape.SQUARE,
                    typeIcon + " " + info.type.replace("_", " "),
                    info.type.replace("_", " ") + " | " + info.status + " | Ammo: " + info.ammoCount + "/" + info.maxAmmo,
                    selected));
            }
        }
        aircraftMarkerOverlay.setMarkers(markers);
    }

    // --- Actions ---

    private void buyAircraft(String type) {
        // Prices mirror the purchase button labels; an unknown type falls back to 350000.
        long cost = switch (type) {
            case "BREEZE_INTERCEPTOR" -> 150000;
            case "PHANTOM_BROODCARRIER" -> 350000;
            case "MOTH_DRAGON" -> 500000;
            default -> 350000;
        };
        // When the balance is too low nothing is sent and no message is shown.
        if (playerBalance >= cost) {
            PacketDistributor.sendToServer(new MilitaryBuyAircraftC2S(this.menu.pos, type));
        }
    }

    /**
     * Typed coordinates win; if any of the three fields is empty or not a whole number, parseInt
     * throws, the picked chunk's centre at y 64 is used instead, and with no picked chunk nothing
     * is sent.
     */
    private void sendAttackCommand() {
        try {
            int x = Integer.parseInt(targetXField.getValue());
            int y = Integer.parseInt(targetYField.getValue());
            int z = Integer.parseInt(targetZField.getValue());
            // With no valid selection, either -1 or an index past the current list, the packet
            // gets an empty aircraft id.
            UUID targetAircraft = (selectedAircraftIndex >= 0 && selectedAircraftIndex < aircraftList.size())
                    ? aircraftList.get(selectedAircraftIndex).uuid : null;
            PacketDistributor.sendToServer(new MilitarySetTargetC2S(this.menu.pos, x, y, z,
                    targetAircraft != null ? targetAircraft.toString() : ""));
        } catch (NumberFormatException e) {
            // Use chunk target if coords invalid
            if (targetChunkX != Integer.MIN_VALUE) {
                int x = targetChunkX * 16 + 8;
                int z = targetChunkZ * 16 + 8;
                int y = 64;
                UUID targetAircraft = (selectedAircraftIndex >= 0 && selectedAircraftIndex < aircraftList.size())
                        ? aircraftList.get(selectedAircraftIndex).uuid : null;
                PacketDistributor.sendToServer(new MilitarySetTargetC2S(this.menu.pos, x, y, z,
                        targetAircraft != null ? targetAircraft.toString() : ""));
            }
        }
    }

    private void recallAll() {
        // Ignores the selection; the packet carries only the terminal position.
        PacketDistributor.sendToServer(new MilitaryRecallAircraftC2S(this.menu.pos));
    }

    // --- Rendering ---

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        // Colours are ARGB; the E0 alpha leaves the backdrop slightly see-through.
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0081010);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF2A4A2A);

        // Tab header area
        int headerH = 24;
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + headerH, 0x44205020);

        // Active tab indicator
        int tabW = (imageWidth - 12) / 2;
        if (currentTab == Tab.PURCHASE) {
            // A 2-pixel bar under the active tab, spanning the same x range init gave that tab's
            // button.
            g.fill(leftPos + 4, topPos + 22, leftPos + 4 + tabW, topPos + 24, 0xFF40A040);
        } else {
            g.fill(leftPos + 8 + tabW, topPos + 22, leftPos + 8 + tabW * 2, topPos + 24, 0xFF40A040);
        }

        // Main content area
        g.fill(leftPos + 4, topPos + 26, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xC0102010);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // super.render draws the background and widgets first, so tab text and the map are drawn
        // over them.
        super.render(g, mouseX, mouseY, pt);

        if (currentTab == Tab.PURCHASE) {
            renderPurchaseTab(g, mouseX, mouseY);
        } else {
            renderCommandMapTab(g, mouseX, mouseY);
        }
    }

    private void renderPurchaseTab(GuiGraphics g, int mx, int my) {
        int x = leftPos + 15;
        int y = topPos + 30;

        g.drawString(this.font, Component.translatable("iv.draw.military_command_terminal.b_military_command_terminal"), x, y, 0xFFFFFF, false);
        y += 14;
        // Section-sign codes colour the label gray and the amount green.
        g.drawString(this.font, "\u00A77Balance: \u00A7a" + OnlineSafeCurrencyV39.format(playerBalance), x, y, 0xFFFFFF, false);
        y += 16;

        // Divider
        g.fill(leftPos + 15, y, leftPos + imageWidth - 15, y + 1, 0xFF2A5A2A);
        y += 6;

        g.drawString(this.font, Component.translatable("iv.draw.military_command_terminal.f_lyour_aircraft"), x, y, 0xFFFFFF, false);
        y += 14;

        if (aircraftList.isEmpty()) {
            g.drawString(this.font, Component.translatable("iv.draw.military_command_terminal.8no_aircraft_purchased_yet"), x + 10, y, 0xAAAAAA, false);
        } else {
            int maxVisible = 10;
            int entryH = 11;
            // Draws at most ten rows starting at aircraftScroll; mouseClicked assumes the same ten
            // 11-pixel rows starting at topPos+80, which is where y stands here after the header
            // steps 30+14+16+6+14.
            for (int i = aircraftScroll; i < aircraftList.size() && (i - aircraftScroll) < maxVisible; i++) {
                MilitaryCommandTerminalMenu.AircraftInfo info = aircraftList.get(i);
                String typeIcon = info.type.equals("BREEZE_INTERCEPTOR") ? "\u2708" : "\u2622";
                String statusColor;
                // Any status containing UNLOADED is gray, tested before the exact-match switch.
                if (info.status.contains("UNLOADED")) {
                    statusColor = "\u00a78"; // dark gray
                } else {
                    statusColor = switch (info.status) {
                        case "PARKED" -> "\u00a7a";
                        case "FLYING" -> "\u00a7e";
                        case "ATTACKING" -> "\u00a7c";
                        case "RETURNING" -> "\u00a76";
                        default -> "\u00a77";
                    };
                }
                boolean selected = i == selectedAircraftIndex;

                // Highlight selected aircraft row
                if (selected) {
                    g.fill(x + 6, y - 1, leftPos + imageWidth - 15 - 4, y + 10, 0x40408040);
                }

                // Strips type prefixes and turns underscores into spaces; names without those
                // prefixes only lose their underscores.
                String cleanType = info.type.replace("INTERCEPTOR_", "").replace("BROODCARRIER_", "").replace("B2_", "").replace("_", " ");
                String entry = (selected ? "\u00A7f> " : "\u00A77  ") + typeIcon + " " + cleanType + " | " + statusColor + info.status + "\u00A7r \u00A77| Ammo: " + info.ammoCount + "/" + info.maxAmmo;
                g.drawString(this.font, entry, x + 10, y, 0xFFFFFF, false);
                y += entryH;
            }
        }
    }

    /**
     * Rebuilds the aircraft markers every frame, so changes to aircraftList show on the next frame
     * without any explicit refresh.
     */
    private void renderCommandMapTab(GuiGraphics g, int mx, int my) {
        // Update aircraft markers on the map each frame
        updateAircraftMarkers();

        // Render map header
        g.drawString(this.font, Component.translatable("iv.draw.military_command_terminal.b_command_map"), leftPos + 15, topPos + 30, 0xFFFFFF, true);
        g.drawString(this.font, Component.translatable("iv.draw.military_command_terminal.7left_click_set_target_drag_pan_scroll_zoom"), leftPos + 15 + 90, topPos + 30, 0x888888, true);

        // Render the map panel (all overlays render automatically)
        mapPanel.render(g, mx, my);

        // Draw coordinate input field labels
        int fieldY = mapStartY + mapH + 28;
        // Labels sit 12 pixels left of their fields and 4 pixels down to line up with the 16-pixel
        // boxes.
        g.drawString(this.font, "X:", leftPos + 8, fieldY + 4, 0xFF55FF55, true);
        g.drawString(this.font, "Y:", leftPos + 68, fieldY + 4, 0xFF55FF55, true);
        g.drawString(this.font, "Z:", leftPos + 128, fieldY + 4, 0xFF55FF55, true);

        // Target info
        if (targetChunkX != Integer.MIN_VALUE) {
            // Shows the picked chunk and its centre block, using the same +8 rule as
            // onChunkSelected.
            String targetInfo = "\u00A7cTarget: Chunk [" + targetChunkX + ", " + targetChunkZ + "] = Block [" +
                (targetChunkX * 16 + 8) + ", " + (targetChunkZ * 16 + 8) + "]";
            g.drawString(this.font, targetInfo, leftPos + 200, fieldY + 4, 0xFFFFFF, true);
        }

        // Selected aircraft info
        if (selectedAircraftIndex >= 0 && selectedAircraftIndex < aircraftList.size()) {
            // The bounds check guards against a selection left over after aircraftList shrank.
            MilitaryCommandTerminalMenu.AircraftInfo info = aircraftList.get(selectedAircraftIndex);
            g.drawString(this.font, "\u00A7eSelected: " + info.type.replace("_", " ") + " | " + info.status, leftPos + 200, mapStartY + mapH + 8, 0xFFFFFF, true);
        }
    }

    /**
     * On the map tab the panel gets first claim on a click; anything it does not take falls
     * through to the purchase-list hit test or the default handler.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Let MapPanel handle clicks on the map
        if (currentTab == Tab.COMMAND_MAP && mapPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Purchase tab aircraft selection
        if (currentTab == Tab.PURCHASE) {
            int x = leftPos + 15;
            int listStartY = topPos + 80;
            int entryH = 11;
            if (mouseX >= x && mouseX < leftPos + imageWidth - 15) {
                // Row comes from the offset below the list top: a click at topPos+103 gives 23/11,
                // truncated to row 2, which selects aircraftScroll+2.
                int row = (int) ((mouseY - listStartY) / entryH);
                if (row >= 0 && row < 10) {
                    int clickedIndex = aircraftScroll + row;
                    if (clickedIndex >= 0 && clickedIndex < aircraftList.size()) {
                        selectedAircraftIndex = clickedIndex;
                        // A hit on a filled row consumes the click; clicks on empty rows fall
                        // through to the default handler.
                        return true;
                    }
                }
            }
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Let MapPanel handle scroll (zoom)
        if (currentTab == Tab.COMMAND_MAP && mapPanel.mouseScrolled(mouseX, mouseY, scrollY)) {
            return true;
        }

        // Purchase tab aircraft list scrolling
        if (currentTab == Tab.PURCHASE) {
            // Scrolling up stops at 0 and scrolling down stops once the last ten rows are shown;
            // 13 aircraft allow aircraftScroll up to 3, and ten or fewer never scroll.
            if (scrollY > 0 && aircraftScroll > 0) aircraftScroll--;
            if (scrollY < 0 && aircraftScroll < aircraftList.size() - 10) aircraftScroll++;
            // The purchase tab consumes every scroll, even when the offset did not move.
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Let MapPanel handle drag pan
        if (currentTab == Tab.COMMAND_MAP && mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Let MapPanel handle release
        if (currentTab == Tab.COMMAND_MAP) {
            // The panel's result is ignored, so the release also reaches the default handler.
            mapPanel.mouseReleased(mouseX, mouseY, button);
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    // --- TargetClickOverlay: crosshair and chunk coords at the mouse position; left-click picks the target chunk ---
    private class TargetClickOverlay implements MapOverlay {
        /**
         * Being an inner class lets the overlay use the screen's font and call onChunkSelected
         * directly.
         */
        @Override
        public void render(GuiGraphics graphics, MapPanel panel, int mouseX, int mouseY) {
            if (panel.isMouseOver(mouseX, mouseY)) {
                int cx = mouseX, cy = mouseY;
                // Four 5-pixel arms with a one-pixel gap around the cursor pixel form the
                // crosshair.
                graphics.fill(cx, cy - 6, cx + 1, cy - 1, 0xAAFF4444);
                graphics.fill(cx, cy + 2, cx + 1, cy + 7, 0xAAFF4444);
                graphics.fill(cx - 6, cy, cx - 1, cy + 1, 0xAAFF4444);
                graphics.fill(cx + 2, cy, cx + 7, cy + 1, 0xAAFF4444);
                // Show chunk coords near cursor
                ChunkPos hoverChunk = panel.screenToChunk(mouseX, mouseY);
                String chunkText = "Chunk [" + hoverChunk.x + ", " + hoverChunk.z + "]";
                // The dark box reaches 2 pixels either side of the text, which starts at
                // mouseX+12.
                graphics.fill(mouseX + 10, mouseY - 2, mouseX + 14 + font.width(chunkText), mouseY + 10, 0xCC000000);
                graphics.drawString(font, chunkText, mouseX + 12, mouseY, 0xFFCCCCCC, true);
            }
        }

        @Override
        public boolean handleClick(MapPanel panel, double mouseX, double mouseY, int button) {
            // Only button 0 picks a chunk here; other buttons are left unclaimed.
            if (button == 0 && panel.isMouseOver(mouseX, mouseY)) {
                ChunkPos chunk = panel.screenToChunk((int) mouseX, (int) mouseY);
                onChunkSelected(chunk);
                return true;
            }
            return false;
        }
    }
}
