/*
 * Client-side window that shows asylum requests and sends the player's answer for one of them to
 * the server. A request comes from the RefugeeRequestS2C packet passed to the constructor; without
 * a packet, two placeholder entries with random UUIDs are used instead. On each init the panel is
 * sized from the window and the request list is rebuilt. render draws up to five entries from a
 * scroll offset, each with painted accept and deny areas, and mouseClicked repeats the same layout
 * numbers to find which area was hit. A hit sends GrantAsylumC2S with the request's UUID and
 * closes the screen, so only one answer is sent each time the screen is opened.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.war.GrantAsylumC2S;
import com.fenravan.iv.net.s2c.war.RefugeeRequestS2C;
import com.fenravan.iv.translation.UITranslationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Refugee Request Screen from other cities
 * Shows pending asylum requests for this city
 */
public class RefugeeRequestScreen extends Screen {

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SUCCESS = 0xFF00FF00;
    private static final int COLOR_ERROR = 0xFFFF0000;
    private static final int COLOR_BUTTON_HOVER = 0xFF888888;

    // Buttons
    private Button returnBtn;

    // Dimensions (responsive to resolution)
    private int imageWidth, imageHeight;

    // Scrolling
    private int scroll = 0;

    // Position
    private int leftPos, topPos;

    /**
     * Null when the screen is opened with the no-argument constructor, which makes loadRequests
     * fall back to placeholder entries.
     */
    private RefugeeRequestS2C refugeeRequest;
    private List<RefugeeRequest> requests = new ArrayList<>();

    // Per-entry button maps (cleared on init)
    private Map<Integer, Button> acceptButtons = new HashMap<>();
    private Map<Integer, Button> denyButtons = new HashMap<>();

    /**
     * The packet is only stored here; it is turned into a list entry when init calls loadRequests.
     */
    public RefugeeRequestScreen(RefugeeRequestS2C packet) {
        super(Component.translatable("screen.intelligentvillagers.refugee_request.title"));
        this.refugeeRequest = packet;
    }

    public RefugeeRequestScreen() {
        super(Component.translatable("screen.intelligentvillagers.refugee_request.title"));
    }

    @Override
    protected void init() {
        // Dynamic sizing
        imageWidth = UIConstants.dynamicWidth(this.width);
        // Size and position are set before super.init so anything built during init already sees
        // the centred panel.
        imageHeight = UIConstants.dynamicHeight(this.height);
        leftPos = UIConstants.centerWindowX(this.width, imageWidth);
        topPos = UIConstants.centerWindowY(this.height, imageHeight);
        super.init();

        int padding = 15;
        int x = leftPos + padding;
        int y = topPos + imageHeight - 28;

        acceptButtons.clear();
        denyButtons.clear();
        // Removes the widgets from any earlier init before the back button is added again.
        clearWidgets();

        // Single navigation: back
        this.returnBtn = this.addRenderableWidget(Button.builder(
            Component.literal("« " + UITranslationHelper.getScreenText("screen.intelligentvillagers.generic.back")),
            b -> this.onClose()
        ).bounds(x, y, 70, 20).build());

        // The list is rebuilt on every init, so on a resize the placeholder entries get fresh
        // random UUIDs.
        loadRequests();
    }

    private void loadRequests() {
        requests.clear();
        if (refugeeRequest != null) {
            requests.add(new RefugeeRequest(refugeeRequest.refugeeUUID(),
                refugeeRequest.refugeeName(), refugeeRequest.originCityName(),
                refugeeRequest.resourceCostPerDay()));
        } else {
            // Demo data
            requests.add(new RefugeeRequest(UUID.randomUUID(), "Refugee_1", "Origin City", 50));
            // Placeholder entries used only when no packet was supplied.
            requests.add(new RefugeeRequest(UUID.randomUUID(), "Refugee_2", "War Zone", 75));
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, this.width, this.height, 0x80000000);
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);

        // Title bar
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);

        // Content panel
        int padding = 15;
        g.fill(leftPos + padding, topPos + 30, leftPos + imageWidth - padding,
               topPos + imageHeight - padding, COLOR_PANEL);

        int x = leftPos + padding + 4;
        int y = topPos + 10;

        // Title - centered
        String titleText = UITranslationHelper.getScreenText("screen.intelligentvillagers.diplomacytable.refugees");
        // Centres the title by its measured pixel width within the panel.
        int cx = leftPos + (imageWidth - font.width(titleText)) / 2;
        g.drawString(font, titleText, cx, y, COLOR_TITLE, true);
        y += 22;

        // Info
        g.drawString(font, "§b" + String.format(Component.translatable("screen.intelligentvillagers.refugee_request.asylum_count").getString(), requests.size()), x, y, 0xCCCCFF, true);
        y += 16;

        // Refugee list (limited to 5 items)
        int visibleRequests = Math.min(5, requests.size());
        // Clamps the first shown index so a full page stays visible; with 8 requests and scroll 3,
        // entries 3 to 7 are shown.
        int startIdx = Math.max(0, Math.min(scroll, requests.size() - visibleRequests));

        for (int i = 0; i < visibleRequests; i++) {
            int idx = startIdx + i;
            if (idx < requests.size()) {
                RefugeeRequest request = requests.get(idx);
                // Entries are 35 pixels apart and the first one starts at topPos + 48, the y that
                // mouseClicked uses for its hit tests.
                renderRefugeeEntry(g, x, y + i * 35, request, mouseX, mouseY);
            }
        }

        // Render widgets
        for (Renderable widget : this.renderables) {
            widget.render(g, mouseX, mouseY, pt);
        }
    }

    private void renderRefugeeEntry(GuiGraphics g, int x, int y, RefugeeRequest req, int mouseX, int mouseY) {
        // Entry box
        int entryWidth = imageWidth - 30 - 8;
        g.fill(x, y, x + entryWidth, y + 32, 0xFF333333);

        // Refugee name
        g.drawString(font, "§e" + req.name, x + 4, y + 2, 0xFFFFFF, false);

        // Origin
        g.drawString(font, "§7" + String.format(Component.translatable("screen.intelligentvillagers.refugee_request.from").getString(), req.originCity), x + 4, y + 12, 0xAAAAAA, false);

        // Cost
        g.drawString(font, "§6" + String.format(Component.translatable("screen.intelligentvillagers.refugee_request.cost_per_day").getString(), String.valueOf(req.costPerDay)), x + entryWidth / 2, y + 2, 0xFFFF00, false);

        // Accept/deny buttons
        int btnY = y + 14;
        // The two 45-pixel areas are 50 pixels apart and sit against the entry's right edge,
        // leaving a 5-pixel gap between them.
        int acceptX = x + entryWidth - 100;
        int denyX = x + entryWidth - 50;
        int btnWidth = 45;
        int btnHeight = 14;

        boolean acceptHovered = isMouseOver(mouseX, mouseY, acceptX, btnY, btnWidth, btnHeight);
        boolean denyHovered = isMouseOver(mouseX, mouseY, denyX, btnY, btnWidth, btnHeight);

        // Hover colour is picked while drawing; clicking is handled separately in mouseClicked.
        int acceptColor = acceptHovered ? COLOR_BUTTON_HOVER : COLOR_SUCCESS;
        int denyColor = denyHovered ? COLOR_BUTTON_HOVER : COLOR_ERROR;

        g.fill(acceptX, btnY, acceptX + btnWidth, btnY + btnHeight, acceptColor);
        g.fill(denyX, btnY, denyX + btnWidth, btnY + btnHeight, denyColor);

        g.drawCenteredString(font, "§0✓ Accept", acceptX + btnWidth / 2, btnY + 3, 0xFFFFFF);
        g.drawCenteredString(font, "§0✗ Deny", denyX + btnWidth / 2, btnY + 3, 0xFFFFFF);
    }

    /**
     * Intervals include the left and top edges and exclude the right and bottom edges, so
     * neighbouring areas never both match.
     */
    private boolean isMouseOver(int mouseX, int mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With five or fewer requests everything fits, so the event is not consumed and passes on.
        if (requests.size() > 5) {
            // Clamped to 0 up to size minus 5; a wheel step up gives a positive scrollY and lowers
            // the offset.
            scroll = Math.max(0, Math.min(requests.size() - 5, scroll - (int) scrollY));
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so the back button wins over the entry areas.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Hit-test the accept/deny areas of visible entries
        int padding = 15;
        int x = leftPos + padding + 4;
        int y = topPos + 48;
        // Repeats the layout numbers from render; a change to spacing or offsets there must also
        // be made here, or clicks will miss the drawn areas.
        int entryWidth = imageWidth - padding * 2 - 8;

        int visibleRequests = Math.min(5, requests.size());
        int startIdx = Math.max(0, Math.min(scroll, requests.size() - visibleRequests));

        for (int i = 0; i < visibleRequests; i++) {
            int idx = startIdx + i;
            if (idx < requests.size()) {
                RefugeeRequest req = requests.get(idx);
                int entryY = y + i * 35;
                int acceptX = x + entryWidth - 100;
                int denyX = x + entryWidth - 50;
                int btnY = entryY + 14;
                int btnWidth = 45;
                int btnHeight = 14;

                // Mouse coordinates are truncated to whole pixels before the test, the same way
                // the painted areas are placed.
                if (isMouseOver((int) mouseX, (int) mouseY, acceptX, btnY, btnWidth, btnHeight)) {
                    grantAsylum(req, true);
                    return true;
                }
                if (isMouseOver((int) mouseX, (int) mouseY, denyX, btnY, btnWidth, btnHeight)) {
                    grantAsylum(req, false);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deny also sends a packet, with grant set to false; the screen then closes.
     */
    private void grantAsylum(RefugeeRequest req, boolean grant) {
        GrantAsylumC2S packet = new GrantAsylumC2S(req.uuid, grant);
        PacketDistributor.sendToServer(packet);
        this.onClose();
    }

    @Override
    public void onClose() {
        // Clears the screen directly and returns to the game, without calling the superclass
        // close.
        this.minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /**
     * Holds the data of one entry: the UUID sent back to the server, plus the name, origin city
     * and daily cost that are drawn.
     */
    static class RefugeeRequest {
        UUID uuid;
        String name, originCity;
        int costPerDay;

        RefugeeRequest(UUID uuid, String name, String originCity, int costPerDay) {
            this.uuid = uuid;
            this.name = name;
            this.originCity = originCity;
            this.costPerDay = costPerDay;
        }
    }
}
