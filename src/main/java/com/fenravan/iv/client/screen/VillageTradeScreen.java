/*
 * Shows a trade board for villages sent by the server, with a pannable, zoomable map of village
 * markers on the left and, on the right, either the selected village's demand rows or the player's
 * active routes. Picking a marker, toggling the view or scrolling updates `selectedVillage`,
 * `showRoutes` or `demandScroll` and then calls `init()` again, which throws away all widgets and
 * rebuilds them from that state. Take Route reads the amount and days fields and sends an accept
 * packet. Cancel sends the route id. Both then close the screen. Text is drawn separately in
 * `renderContent` at the same row offsets the widgets use.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.net.c2s.village.AcceptVillageRouteC2S;
import com.fenravan.iv.net.c2s.village.CancelVillageRouteC2S;
import com.fenravan.iv.net.s2c.village.OpenVillageTradeS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The Village Trade screen: a map of the known villages on the left, the
 * selected village's demand board on the right (with inline "Take Route"
 * buttons), and the player's active routes toggleable in place of that board.
 */
public class VillageTradeScreen extends UniversalServiceScreen {
    /**
     * Text colours are plain RGB for `drawString`. The two marker colours below carry a full alpha
     * byte.
     */
    private static final int COL_GOLD = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_DIM = 0x888888;
    private static final int COL_OK = 0x44DD44;
    private static final int MARKER_CALM = 0xFF4C8FE0;
    private static final int MARKER_URGENT = 0xFFE5534B;

    /**
     * Number of visible rows in both the demand list and the route list, which share one scroll
     * offset.
     */
    private static final int DEMAND_ROWS = 6;

    /**
     * Copies of the packet lists, so later changes to the caller's lists do not affect the screen.
     */
    private final List<OpenVillageTradeS2C.VillageEntry> villages;
    private final List<OpenVillageTradeS2C.RouteEntry> routes;

    private MapPanel map;
    private MarkerOverlay markers;
    /**
     * -1 means no village is selected. The constructor moves it to 0 whenever at least one village
     * exists.
     */
    private int selectedVillage = -1;
    /**
     * Index of the first visible row. It is reset to 0 whenever the view or the village changes,
     * because one offset serves both lists.
     */
    private int demandScroll = 0;
    private boolean showRoutes = false;

    private EditBox amountField;
    private EditBox daysField;

    public VillageTradeScreen(List<OpenVillageTradeS2C.VillageEntry> villages,
                              List<OpenVillageTradeS2C.RouteEntry> routes) {
        super(Component.translatable("screen.intelligentvillagers.villagetrade.title"),
                null, ScreenTheme.COURT);
        this.villages = new ArrayList<>(villages);
        this.routes = new ArrayList<>(routes);
        if (!this.villages.isEmpty()) {
            this.selectedVillage = 0;
        }
    }

    /**
     * Returns null for -1 or any index out of range, and every caller checks for that before
     * reading a village.
     */
    private OpenVillageTradeS2C.VillageEntry selected() {
        return (selectedVillage >= 0 && selectedVillage < villages.size())
                ? villages.get(selectedVillage) : null;
    }

    @Override
    protected void init() {
        super.init();
        // `init()` is called again on every toggle, scroll and marker pick, so old buttons and
        // fields are cleared first to stop copies piling up.
        clearWidgets();

        int cx = width / 2;
        int mapW = 220;
        int mapH = 180;
        int mapX = getPanelLeft() + 12;
        int mapY = contentStartY + 28;

        // A new map panel and marker overlay are built on each call, so the highlighted marker
        // always matches the current selection.
        map = new MapPanel()
                .setBounds(mapX, mapY, mapW, mapH)
                .setPanEnabled(true)
                .setZoomEnabled(true)
                .setShowBorder(true)
                .setShowCoordinates(true);

        markers = new MarkerOverlay();
        markers.setMarkers(buildMarkers());
        map.addOverlay(markers);

        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.villagetrade.close"),
                b -> onClose()
        ).bounds(cx - 40, height - panelBottomMargin + 7, 80, 20).build());

        // Toggle demand board <-> routes view.
        addRenderableWidget(Button.builder(
                Component.translatable(showRoutes
                        ? "screen.intelligentvillagers.villagetrade.show_demand"
                        : "screen.intelligentvillagers.villagetrade.show_routes"),
                b -> {
                    // The button label is chosen when the button is built, so the call to `init()`
                    // below is what makes the label flip along with the view.
                    showRoutes = !showRoutes;
                    demandScroll = 0;
                    init();
                }
        ).bounds(getPanelRight() - 210, contentStartY + 4, 200, 18).build());

        if (showRoutes) {
            initRouteList();
        } else {
            initDemandList();
        }
    }

    /**
     * Builds one Take Route button per visible demand row, plus up/down scroll buttons, plus the
     * amount and days inputs. Returns without adding anything when no village is selected, which
     * leaves the fields null.
     */
    private void initDemandList() {
        OpenVillageTradeS2C.VillageEntry v = selected();
        if (v == null) return;

        int formX = getPanelRight() - 210;
        int y = contentStartY + 52;
        List<OpenVillageTradeS2C.DemandEntry> demand = v.demand();
        // Example: 10 demand entries with scroll 4 gives end = min(10, 10) = 10, so rows 4 to 9
        // get buttons at y offsets 0, 20 … 100.
        int end = Math.min(demandScroll + DEMAND_ROWS, demand.size());
        for (int i = demandScroll; i < end; i++) {
            OpenVillageTradeS2C.DemandEntry d = demand.get(i);
            addRenderableWidget(Button.builder(
                    Component.translatable("screen.intelligentvillagers.villagetrade.take_route"),
                    b -> sendAccept(v, d)
            ).bounds(formX + 150, y + (i - demandScroll) * 20, 58, 18).build());
        }
        if (demand.size() > DEMAND_ROWS) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (demandScroll > 0) { demandScroll--; init(); }
            }).bounds(formX + 212, y, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                // The largest offset that still fills all six rows. With 10 entries that is 4, so
                // the last row shown is index 9.
                int max = Math.max(0, demand.size() - DEMAND_ROWS);
                if (demandScroll < max) { demandScroll++; init(); }
            }).bounds(formX + 212, y + DEMAND_ROWS * 20 - 14, 14, 14).build());
        }

        // Amount / days fields used by the "Take Route" buttons.
        int inputY = y + DEMAND_ROWS * 20 + 8;
        // New fields are made on every rebuild, so their values return to 64 and 7 after any
        // scroll, toggle or village change.
        amountField = new EditBox(font, formX + 62, inputY, 46, 16, Component.empty());
        amountField.setMaxLength(3);
        amountField.setValue("64");
        addRenderableWidget(amountField);

        daysField = new EditBox(font, formX + 160, inputY, 46, 16, Component.empty());
        daysField.setMaxLength(2);
        daysField.setValue("7");
        addRenderableWidget(daysField);
    }

    /**
     * Mirrors `initDemandList` for the player's routes, with one Cancel button per visible row and
     * the same scroll rules based on `routes.size()`.
     */
    private void initRouteList() {
        int formX = getPanelRight() - 210;
        int y = contentStartY + 52;
        int end = Math.min(demandScroll + DEMAND_ROWS, routes.size());
        for (int i = demandScroll; i < end; i++) {
            OpenVillageTradeS2C.RouteEntry r = routes.get(i);
            addRenderableWidget(Button.builder(
                    Component.translatable("screen.intelligentvillagers.villagetrade.cancel_route"),
                    b -> {
                        // The row's route id is captured per button. The screen closes right after
                        // sending, so it never shows a route list that is out of date.
                        PacketDistributor.sendToServer(new CancelVillageRouteC2S(r.routeId()));
                        onClose();
                    }
            ).bounds(formX + 150, y + (i - demandScroll) * 20, 58, 18).build());
        }
        if (routes.size() > DEMAND_ROWS) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (demandScroll > 0) { demandScroll--; init(); }
            }).bounds(formX + 212, y, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                int max = Math.max(0, routes.size() - DEMAND_ROWS);
                if (demandScroll < max) { demandScroll++; init(); }
            }).bounds(formX + 212, y + DEMAND_ROWS * 20 - 14, 14, 14).build());
        }
    }

    private void sendAccept(OpenVillageTradeS2C.VillageEntry v, OpenVillageTradeS2C.DemandEntry d) {
        // Falls back to 64 and 7 when a field was never created or its trimmed text is not an
        // integer, so "abc" becomes 64 and " 12 " becomes 12.
        int amount = parseInt(amountField == null ? "64" : amountField.getValue(), 64);
        int days = parseInt(daysField == null ? "7" : daysField.getValue(), 7);
        PacketDistributor.sendToServer(new AcceptVillageRouteC2S(
                v.centerKey(), d.itemId(), amount, days), new CustomPacketPayload[0]);
        onClose();
    }

    /**
     * Makes one diamond marker per village at the block position unpacked from its `centerKey`,
     * coloured by urgency and flagged as selected when its index matches `selectedVillage`.
     */
    private List<MapMarker> buildMarkers() {
        List<MapMarker> out = new ArrayList<>(villages.size());
        for (int i = 0; i < villages.size(); i++) {
            OpenVillageTradeS2C.VillageEntry v = villages.get(i);
            out.add(new MapMarker(
                    BlockPos.of(v.centerKey()),
                    v.urgent() ? MARKER_URGENT : MARKER_CALM,
                    6,
                    MapMarker.MarkerShape.DIAMOND,
                    v.name(),
                    v.name() + " - " + v.tierName(),
                    i == selectedVillage));
        }
        return out;
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        if (map != null) {
            map.render(g, mouseX, mouseY);
        }

        // The map is drawn before the header so the header text stays on top.
        g.drawString(font, Component.translatable(
                "screen.intelligentvillagers.villagetrade.map_header").getString(),
                getPanelLeft() + 12, contentStartY + 16, COL_GOLD, false);

        int formX = getPanelRight() - 210;
        if (showRoutes) {
            renderRoutes(g, formX);
        } else {
            renderDemand(g, formX);
        }
    }

    private void renderDemand(GuiGraphics g, int formX) {
        OpenVillageTradeS2C.VillageEntry v = selected();
        if (v == null) {
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.no_villages").getString(),
                    formX, contentStartY + 52, COL_DIM, false);
            return;
        }
        // The village name and info lines sit at +28 and +39. The rows start at +52, the same y
        // that `initDemandList` uses, so each row's text lines up beside its button.
        int y = contentStartY + 28;
        g.drawString(font, v.name() + " - " + v.tierName(), formX, y, COL_GOLD_BRIGHT, false);
        y += 11;
        g.drawString(font, Component.translatable(
                "screen.intelligentvillagers.villagetrade.village_info",
                v.population(), v.treasury()).getString(), formX, y, COL_DIM, false);

        y = contentStartY + 52;
        List<OpenVillageTradeS2C.DemandEntry> demand = v.demand();
        int end = Math.min(demandScroll + DEMAND_ROWS, demand.size());
        for (int i = demandScroll; i < end; i++) {
            OpenVillageTradeS2C.DemandEntry d = demand.get(i);
            // Each 20 px row holds two text lines at +1 and +11: the name and the daily amount on
            // the left, and the unit price and the room value 95 px to the right.
            int rowY = y + (i - demandScroll) * 20;
            g.drawString(font, trim(d.itemName(), 18), formX, rowY + 1, urgencyColor(d.urgencyOrdinal()), false);
            g.drawString(font, d.perDay() + "/T", formX, rowY + 11, COL_DIM, false);
            g.drawString(font, d.pricePerUnit() + " V", formX + 95, rowY + 1, COL_OK, false);
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.room", d.missing()).getString(),
                    formX + 95, rowY + 11, COL_DIM, false);
        }
        // The labels are placed from the field's y, so they follow the input row if the layout
        // changes.
        if (amountField != null) {
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.amount_label").getString(),
                    formX, amountField.getY() + 4, COL_DIM, false);
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.days_label").getString(),
                    formX + 114, amountField.getY() + 4, COL_DIM, false);
        }
    }

    private void renderRoutes(GuiGraphics g, int formX) {
        g.drawString(font, Component.translatable(
                "screen.intelligentvillagers.villagetrade.my_routes").getString(),
                formX, contentStartY + 28, COL_GOLD_BRIGHT, false);
        if (routes.isEmpty()) {
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.no_routes").getString(),
                    formX, contentStartY + 52, COL_DIM, false);
            return;
        }
        int y = contentStartY + 52;
        int end = Math.min(demandScroll + DEMAND_ROWS, routes.size());
        for (int i = demandScroll; i < end; i++) {
            OpenVillageTradeS2C.RouteEntry r = routes.get(i);
            int rowY = y + (i - demandScroll) * 20;
            g.drawString(font, trim(r.villageName() + ": " + r.itemName(), 24),
                    formX, rowY + 1, COL_GOLD, false);
            g.drawString(font, Component.translatable(
                    "screen.intelligentvillagers.villagetrade.route_info",
                    r.amountPerDay(), r.pricePerUnit(), r.daysRemaining()).getString(),
                    formX, rowY + 11, COL_DIM, false);
        }
    }

    /**
     * Maps urgency ordinals 0, 1 and 2 to their own colours. Any other value falls back to grey.
     */
    private static int urgencyColor(int ordinal) {
        return switch (ordinal) {
            case 0 -> 0xFF5555;
            case 1 -> 0xFFC04C;
            case 2 -> 0xAACC88;
            default -> 0x999999;
        };
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (markers != null && map != null) {
            // Marker clicks are matched back to a village by comparing `centerKey` with the marker
            // position packed back to a long. This works because `buildMarkers` made that position
            // from the same key. If two villages share a key, the first one wins.
            MapMarker hovered = markers.getHoveredMarker();
            if (hovered != null) {
                for (int i = 0; i < villages.size(); i++) {
                    if (villages.get(i).centerKey() == hovered.worldPos().asLong()) {
                        selectedVillage = i;
                        demandScroll = 0;
                        // Picking a village always switches back to the demand view, starting from
                        // its first row.
                        showRoutes = false;
                        init();
                        return true;
                    }
                }
            }
            // Clicks that hit no marker go to the map for panning, and only reach the screen's own
            // widgets if the map does not take them.
            if (map.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (map != null && map.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Release is always passed on to the map, even when the screen handles it too, so a drag
        // that ends outside the map still finishes.
        if (map != null) map.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Only the vertical scroll amount is given to the map for zooming.
        if (map != null && map.mouseScrolled(mx, my, sy)) {
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            // While a field has focus, ESC only removes the focus instead of closing the screen.
            // Every other key is taken whether or not the field used it, so no key reaches the
            // screen's own handling while the player is typing.
            if (keyCode == 256) { // ESC
                focused.setFocused(false);
                return true;
            }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = focused();
        if (focused != null) {
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * The amount field is checked first when both fields report focus.
     */
    private EditBox focused() {
        if (amountField != null && amountField.isFocused()) return amountField;
        if (daysField != null && daysField.isFocused()) return daysField;
        return null;
    }

    private static int parseInt(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static String trim(String s, int max) {
        // Longer strings are cut to max - 1 characters plus an ellipsis, so a 22-character name
        // with max 18 becomes 17 characters followed by "…".
        return s.length() <= max ? s : s.substring(0, max - 1) + "…";
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
