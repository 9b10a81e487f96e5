/*
 * A client screen for a police station, built from one snapshot the server sent: citizens who can
 * be hired, current officers, patrol car counts, station level and car cost. The active tab is
 * held in tabIndex. Switching tabs or hire pages sets state and calls init() again, which rebuilds
 * the active tab's widgets, while renderContent draws the tab that matches tabIndex. Hiring,
 * buying a car and transferring a detainee each send one packet to the server, and hiring or
 * buying also closes the screen. The custody list is not part of the snapshot: rendering, clicking
 * and scrolling each read it from PlayerPrisonHandler.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.net.c2s.police.BuyPoliceCarC2S;
import com.fenravan.iv.net.c2s.police.HirePoliceOfficerC2S;
import com.fenravan.iv.net.c2s.prison.PrisonTransferC2S;
import com.fenravan.iv.net.s2c.police.OpenPoliceHireScreenS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client Screen for Police Station - Hire police officers and manage station.
 * Uses UniversalServiceScreen base with POLICE theme.
 */
public class PoliceHireScreen extends UniversalServiceScreen {

    /**
     * Both initHireTab and renderHireTab slice this list with the same start and end indexes from
     * scrollOffset, so each hire button lines up with the name drawn beside it.
     */
    private final List<OpenPoliceHireScreenS2C.CitizenData> availableCitizens;
    /**
     * Only the first five entries are drawn on the officers tab, and the heading shows the full
     * count.
     */
    private final List<OpenPoliceHireScreenS2C.WorkerData> currentOfficers;
    /**
     * Compared with maxPatrolCars in two places: the buy button is active only while the count is
     * below the limit, and the limit message shows once it is reached or passed.
     */
    private final int patrolCarCount;
    private final int maxPatrolCars;
    private final int stationLevel;
    /**
     * Shown in the buy button label and on the vehicles tab, and not checked against anything on
     * the client.
     */
    private final int carCost;

    /**
     * Holds the hire buttons for the current page so the next init() pass can remove them before
     * building the buttons for a new page.
     */
    private final List<Button> hireButtons = new ArrayList<>();
    private Button buyCarButton;
    private Button quickHireButton;

    /**
     * Page size shared by initHireTab, renderHireTab and mouseScrolled. For example, with 9
     * citizens there are 3 pages, and the third page shows only index 8.
     */
    private static final int CITIZENS_PER_PAGE = 4;

    // Tab management
    private int tabIndex = 0; // 0=Officers, 1=Hiring, 2=Vehicles, 3=Custody, 4=Info
    /**
     * Created only by initCustodyTab. It keeps its reference after the tab is left, which is why
     * the key handlers test for focus and not only for null.
     */
    private EditBox custodyDaysInput;
    /**
     * Index of the first detainee row drawn. Clicking a tab button resets it to 0, but the info
     * button does not.
     */
    private int custodyScroll = 0;

    // Colors
    private static final int COL_BLUE = 0x4488FF;
    private static final int COL_DIM  = 0x888888;

    public PoliceHireScreen(BlockPos policeStationPos,
                            List<OpenPoliceHireScreenS2C.CitizenData> availableCitizens,
                            List<OpenPoliceHireScreenS2C.WorkerData> currentOfficers,
                            int patrolCarCount,
                            int maxPatrolCars,
                            int stationLevel,
                            int carCost) {
        // Packets built later use the base class's blockPos together with this title key and the
        // POLICE theme.
        super(Component.translatable("screen.intelligentvillagers.police.title"),
              policeStationPos,
              ScreenTheme.POLICE);
        // The lists are stored as given, so the screen shows the data as it stood when it was
        // opened.
        this.availableCitizens = availableCitizens;
        this.currentOfficers = currentOfficers;
        this.patrolCarCount = patrolCarCount;
        this.maxPatrolCars = maxPatrolCars;
        this.stationLevel = stationLevel;
        this.carCost = carCost;
    }

    @Override
    protected void init() {
        super.init();

        // init() runs again on every tab switch and every hire page change, so widgets from the
        // previous pass are removed before the active tab adds its own.
        for (var btn : hireButtons) removeWidget(btn);
        hireButtons.clear();
        if (buyCarButton != null) removeWidget(buyCarButton);
        if (quickHireButton != null) removeWidget(quickHireButton);
        if (custodyDaysInput != null) removeWidget(custodyDaysInput);

        // Tab buttons
        int tabY = contentStartY - 5;
        int tabW = 62;
        int tabGap = 3;
        // Spans only the four text tabs: 4*62 + 3*3 = 257. The info button sits just after them at
        // an offset of 4*65 = 260.
        int totalW = tabW * 4 + tabGap * 3;
        // Centres the tab row. For example, with a width of 400 it starts at 200 - 128 = 72.
        int tabStartX = width / 2 - totalW / 2;

        addTab(tabStartX, tabY, tabW, 0, "screen.intelligentvillagers.police.officers");
        addTab(tabStartX + tabW + tabGap, tabY, tabW, 1, "screen.intelligentvillagers.police.hire");
        addTab(tabStartX + (tabW + tabGap) * 2, tabY, tabW, 2, "screen.intelligentvillagers.police.vehicles");
        addTab(tabStartX + (tabW + tabGap) * 3, tabY, tabW, 3, "screen.intelligentvillagers.police.custody_tab");

        // Info/Help Tab
        addRenderableWidget(Button.builder(Component.literal("ℹ"), b -> {
            // The info tab has no widgets, so init() only rebuilds the tab row. scrollOffset is
            // reset here, but custodyScroll is not.
            tabIndex = 4;
            this.scrollOffset = 0;
            init();
        }).bounds(tabStartX + (tabW + tabGap) * 4, tabY, 22, 18).build());

        // Only tabs 1 to 3 own widgets; the officers tab and the info tab are draw-only.
        if (tabIndex == 1) {
            initHireTab();
        } else if (tabIndex == 2) {
            initVehiclesTab();
        } else if (tabIndex == 3) {
            initCustodyTab();
        }
    }

    private void addTab(int x, int y, int w, int idx, String key) {
        // The label of the active tab gets the aqua bold formatting codes. This is rebuilt on each
        // init() pass, so the highlight follows tabIndex.
        String label = tabIndex == idx ? "§b§l" + Component.translatable(key).getString() :
                                         Component.translatable(key).getString();
        addRenderableWidget(Button.builder(Component.literal(label), b -> {
            // Both scroll positions reset so that a new tab starts at its first row or page.
            tabIndex = idx;
            this.scrollOffset = 0;
            this.custodyScroll = 0;
            init();
        }).bounds(x, y, w, 18).build());
    }

    private void initHireTab() {
        // Sends the literal "auto" in place of a citizen id, then closes the screen without
        // waiting for a reply.
        quickHireButton = Button.builder(Component.translatable("screen.intelligentvillagers.police.quick_hire"), b -> {
                    PacketDistributor.sendToServer(
                            new HirePoliceOfficerC2S(blockPos, "auto"),
                            new CustomPacketPayload[0]
                    );
                    this.onClose();
                })
                .bounds(width / 2 - 75, contentStartY + 20, 150, 20)
                .build();
        addRenderableWidget(quickHireButton);

        // Page start and end. For example, with scrollOffset 1 and 6 citizens, startIdx is 4 and
        // endIdx is min(8, 6) = 6.
        int startIdx = scrollOffset * CITIZENS_PER_PAGE;
        int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenPoliceHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
            int displayIdx = i - startIdx;

            // Each lambda captures its own citizen, so a click sends that citizen's id. The button
            // y of +55 + displayIdx*25 falls inside the row box drawn from +53 to +73 in
            // renderHireTab.
            Button btn = Button.builder(Component.translatable("screen.intelligentvillagers.police.hire_button"), b -> {
                        PacketDistributor.sendToServer(
                                new HirePoliceOfficerC2S(blockPos, citizen.citizenId()),
                                new CustomPacketPayload[0]
                        );
                        this.onClose();
                    })
                    .bounds(width / 2 + 70, contentStartY + 55 + displayIdx * 25, 60, 20)
                    .build();
            hireButtons.add(btn);
            addRenderableWidget(btn);
        }
    }

    private void initVehiclesTab() {
        // Worked out once per init() pass, so the button's enabled state matches the snapshot
        // counts and not any live value.
        boolean canBuy = patrolCarCount < maxPatrolCars;
        buyCarButton = Button.builder(
                        Component.translatable("screen.intelligentvillagers.police.buy_car", carCost), b -> {
                            PacketDistributor.sendToServer(
                                    new BuyPoliceCarC2S(blockPos),
                                    new CustomPacketPayload[0]
                            );
                            this.onClose();
                        })
                .bounds(width / 2 - 100, contentStartY + 80, 200, 20)
                .build();
        buyCarButton.active = canBuy;
        addRenderableWidget(buyCarButton);
    }

    private void initCustodyTab() {
        // Starts at "3" and accepts at most three characters, so the box can hold values up to
        // 999.
        custodyDaysInput = new EditBox(font, width / 2 - 30, contentStartY + 20, 40, 16, Component.empty());
        custodyDaysInput.setValue("3");
        custodyDaysInput.setMaxLength(3);
        custodyDaysInput.setHint(Component.translatable("screen.intelligentvillagers.police.days_hint"));
        addRenderableWidget(custodyDaysInput);
    }

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = width / 2;

        // Station level line, drawn above the tab content on every tab.
        g.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.police.level_title", stationLevel).getString(),
                cx, titleY + 14, COL_BLUE);

        // Active tab indicator
        int tabW = 62; // Matches init()
        int tabGap = 3;
        int totalW = tabW * 4 + tabGap * 3;
        int tabStartX = cx - totalW / 2;
        // The underline moves by one tab step per index. For example, tabIndex 2 puts it at
        // tabStartX + 130.
        int indicatorX = tabStartX + (tabIndex * (tabW + tabGap));
        g.fill(indicatorX, contentStartY + 13, indicatorX + tabW, contentStartY + 15, COL_BLUE);

        // No default branch: any other tabIndex draws only the title and the underline.
        switch (tabIndex) {
            case 0 -> renderOfficersTab(g, mouseX, mouseY);
            case 1 -> renderHireTab(g);
            case 2 -> renderVehiclesTab(g);
            case 3 -> renderCustodyTab(g, mouseX, mouseY);
            case 4 -> renderInfoTab(g);
        }
    }

    private void renderOfficersTab(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int y = contentStartY + 20;

        g.drawString(font,
                Component.translatable("screen.intelligentvillagers.police.current_officers", currentOfficers.size()).getString(),
                cx - 140, y, theme.textPrimaryColor, false);
        y += 16;

        // Table headers
        g.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.police.col_name").getString(), cx - 140, y, COL_DIM, false);
        g.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.police.col_arrests").getString(), cx + 10, y, COL_DIM, false);
        g.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.police.col_status").getString(), cx + 90, y, COL_DIM, false);
        y += 12;
        g.fill(cx - 145, y, cx + 145, y + 1, 0x22FFFFFF);
        y += 4;

        if (currentOfficers.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.no_officers").getString(), cx, y + 10, COL_DIM);
        } else {
            // Rows sit 20 pixels apart, and at most five are drawn, with no scrolling.
            for (int i = 0; i < Math.min(currentOfficers.size(), 5); i++) {
                OpenPoliceHireScreenS2C.WorkerData worker = currentOfficers.get(i);
                int rowY = y + i * 20;
                boolean hov = mx >= cx - 145 && mx <= cx + 145 && my >= rowY && my < rowY + 18;

                // Even rows get a faint stripe, and the hover tint is filled after it, so the two
                // layer on a hovered even row.
                if (i % 2 == 0) g.fill(cx - 145, rowY, cx + 145, rowY + 18, 0x0CFFFFFF);
                if (hov) g.fill(cx - 145, rowY, cx + 145, rowY + 18, 0x20448800);

                // A three-pixel strip on the left edge, green when the officer is on duty and grey
                // when not.
                g.fill(cx - 145, rowY, cx - 142, rowY + 18, worker.onDuty() ? 0xFF00CC44 : 0xFF666666);
                g.drawString(font, worker.workerName(), cx - 138, rowY + 5, 0xEEEEEE, false);
                g.drawString(font, String.valueOf(worker.arrestsMade()), cx + 30, rowY + 5, 0xCCCCCC, false);
                
                String status = worker.onDuty() ? 
                    Component.translatable("screen.intelligentvillagers.police.on_duty").getString() : 
                    Component.translatable("screen.intelligentvillagers.police.off_duty").getString();
                
                g.drawString(font, status, cx + 90, rowY + 5, worker.onDuty() ? 0x44FF44 : 0x666666, false);
            }
        }
    }

    private void renderHireTab(GuiGraphics g) {
        int cx = width / 2;
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.quick_hire_hint").getString(), cx, contentStartY + 45, COL_DIM);

        // With no citizens there are no hire buttons either, because initHireTab's loop runs zero
        // times, so only quick hire is left.
        if (availableCitizens.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.no_citizens").getString(), cx, contentStartY + 70, COL_DIM);
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.use_quick_hire").getString(), cx, contentStartY + 84, 0x555555);
        } else {
            int startIdx = scrollOffset * CITIZENS_PER_PAGE;
            int endIdx = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

            for (int i = startIdx; i < endIdx; i++) {
                OpenPoliceHireScreenS2C.CitizenData citizen = availableCitizens.get(i);
                int displayIdx = i - startIdx;

                g.fill(cx - 140, contentStartY + 53 + displayIdx * 25, cx + 65, contentStartY + 73 + displayIdx * 25, 0x10FFFFFF);
                g.drawString(font, (displayIdx + 1) + ". " + citizen.citizenName(), cx - 135, contentStartY + 59 + displayIdx * 25, 0xEEEEEE, false);
            }

            // Ceiling division. For example, 9 citizens give (9 + 3) / 4 = 3 pages.
            int totalPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
            // Page numbers are shown starting from 1, while scrollOffset starts from 0.
            renderPagingInfo(g, scrollOffset + 1, totalPages);
        }
    }

    private void renderVehiclesTab(GuiGraphics g) {
        int cx = width / 2;
        int y = contentStartY + 20;

        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.patrol_cars").getString(), cx, y, theme.textPrimaryColor);
        y += 20;

        g.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.police.cars_count", patrolCarCount, maxPatrolCars).getString(),
                cx, y, 0xFFFFFF);
        y += 16;

        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.car_cost", carCost).getString(), cx, y, 0xCCCCCC);

        // Uses the same condition that disables the buy button in initVehiclesTab.
        if (patrolCarCount >= maxPatrolCars) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.max_cars").getString(), cx, contentStartY + 110, 0xFF6666);
        }
    }

    private void renderCustodyTab(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int y = contentStartY + 20;

        g.drawString(font, Component.translatable("screen.intelligentvillagers.police.custody_days").getString(), cx - 140, y + 3, theme.textSecondaryColor, false);
        y += 22;
        g.fill(cx - 145, y, cx + 145, y + 1, 0x22FFFFFF);
        y += 6;

        g.drawString(font, "§c§l" + Component.translatable("screen.intelligentvillagers.police.detained_players").getString(), cx - 140, y, 0xFF6666, false);
        y += 14;

        // Read again on every frame. mouseClicked and mouseScrolled read the same list, so a row
        // index points to the same UUID while the list is unchanged.
        List<UUID> custodyPlayers = PlayerPrisonHandler.getPlayersInPoliceCustody();
        if (custodyPlayers.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.no_detainees").getString(), cx, y + 16, COL_DIM);
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.police.detain_hint").getString(), cx, y + 32, 0x555555);
            return;
        }

        int rowH = 26;
        int maxRows = 4;
        Minecraft mc = Minecraft.getInstance();
        // Draws a window of up to four detainees starting at custodyScroll. mouseClicked walks the
        // same window.
        for (int i = custodyScroll; i < Math.min(custodyPlayers.size(), custodyScroll + maxRows); i++) {
            UUID pid = custodyPlayers.get(i);
            PlayerPrisonHandler.PrisonData data = PlayerPrisonHandler.getPrisonData(pid);
            // Rows are 26 pixels apart and each box is 24 pixels tall, which leaves a 2-pixel gap.
            int rowY = y + (i - custodyScroll) * rowH;
            boolean hov = mx >= cx - 145 && mx <= cx + 145 && my >= rowY && my < rowY + rowH - 2;

            g.fill(cx - 145, rowY, cx + 145, rowY + rowH - 2, hov ? 0x30FF4444 : 0x18FFFFFF);
            g.fill(cx - 145, rowY, cx - 142, rowY + rowH - 2, 0xFFCC3333);

            // The fallback is the first 8 characters of the UUID plus "...". It is replaced only
            // when an integrated server is running and that player is online on it.
            String name = pid.toString().substring(0, 8) + "...";
            if (mc.getSingleplayerServer() != null) {
                ServerPlayer sp = mc.getSingleplayerServer().getPlayerList().getPlayer(pid);
                if (sp != null) name = sp.getGameProfile().getName();
            }
            g.drawString(font, name, cx - 138, rowY + 3, 0xFFAAAA, false);

            // Remaining time appears only when prison data exists and an integrated server is
            // available, and it is measured against that server's overworld.
            if (data != null) {
                if (mc.getSingleplayerServer() != null) {
                    ServerLevel level = mc.getSingleplayerServer().overworld();
                    String time = PlayerPrisonHandler.getFormattedRemainingTime(level, pid);
                    g.drawString(font, time, cx - 138, rowY + 13, 0x888888, false);
                }
            }

            // Transfer button
            String transferText = Component.translatable("screen.intelligentvillagers.police.transfer").getString();
            int tw = font.width(transferText);
            // The transfer label is right-aligned with a 4-pixel pad on each side. mouseClicked
            // tests the same bounds: from cx+145-tw-10 to cx+143 across, and from rowY+2 to
            // rowY+14 down.
            g.fill(cx + 145 - tw - 10, rowY + 2, cx + 143, rowY + 14, 0x44CC3333);
            g.drawString(font, transferText, cx + 145 - tw - 6, rowY + 4, 0xFFAAAA, false);
        }
    }

    private void renderInfoTab(GuiGraphics g) {
        int cx = width / 2;
        int left = cx - 145;
        int y = contentStartY + 20;

        renderSectionHeader(g, Component.translatable("screen.intelligentvillagers.police.info_title").getString(), y);
        y += 16;

        // Section 1: Officers
        g.drawString(font, "§b§l" + Component.translatable("screen.intelligentvillagers.police.info_officers").getString(), left, y, COL_BLUE, false);
        y += 12;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_officers_1").getString(), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_officers_2").getString(), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_officers_3").getString(), left + 5, y, 0xBBBBBB, false);
        y += 16;

        // Section 2: Vehicles
        g.drawString(font, "§b§l" + Component.translatable("screen.intelligentvillagers.police.info_cars").getString(), left, y, COL_BLUE, false);
        y += 12;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_cars_1").getString(), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_cars_2").getString(), left + 5, y, 0xBBBBBB, false);
        y += 16;

        // Section 3: Custody
        g.drawString(font, "§b§l" + Component.translatable("screen.intelligentvillagers.police.info_custody").getString(), left, y, COL_BLUE, false);
        y += 12;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_custody_1").getString(), left + 5, y, 0xBBBBBB, false);
        y += 10;
        g.drawString(font, "§7- " + Component.translatable("screen.intelligentvillagers.police.info_custody_2").getString(), left + 5, y, 0xBBBBBB, false);
        y += 16;

        // Section 4: Upgrades
        g.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.police.info_upgrades").getString(), left, y, 0xFFDD44, false);
        y += 12;
        g.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.police.info_upgrades_1").getString(), left + 5, y, 0xBBBBBB, false);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only left clicks on the custody tab are checked for transfer buttons; everything else
        // goes to the base class.
        if (button == 0 && tabIndex == 3) {
            int cx = width / 2;
            // Recreates renderCustodyTab's first row y: 20 + 22 + 6 + 14 = 62. The two must change
            // together, or clicks will miss the drawn buttons.
            int y = contentStartY + 62;
            List<UUID> custodyPlayers = PlayerPrisonHandler.getPlayersInPoliceCustody();
            int rowH = 26;

            for (int i = custodyScroll; i < Math.min(custodyPlayers.size(), custodyScroll + 4); i++) {
                int rowY = y + (i - custodyScroll) * rowH;
                String transferText = Component.translatable("screen.intelligentvillagers.police.transfer").getString();
                int tw = font.width(transferText);
                int btnX = cx + 145 - tw - 10;
                
                if (mx >= btnX && mx <= cx + 143 && my >= rowY + 2 && my <= rowY + 14) {
                    net.minecraft.client.player.LocalPlayer player = Minecraft.getInstance().player;
                    if (player != null) {
                        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.police.transfer_initiated"), false);
                        UUID custodyUUID = custodyPlayers.get(i);
                        // Defaults to the full UUID string and is replaced by the profile name
                        // when the client's player list knows that UUID. The packet carries this
                        // name, not the UUID.
                        String targetName = custodyUUID.toString();
                        var conn = Minecraft.getInstance().getConnection();
                        if (conn != null) {
                            var info = conn.getPlayerInfo(custodyUUID);
                            if (info != null) {
                                targetName = info.getProfile().getName();
                            }
                        }
                        PacketDistributor.sendToServer(new PrisonTransferC2S(targetName), new CustomPacketPayload[0]);
                    }
                    // The click is consumed once it lands on a button, even when no local player
                    // exists and nothing is sent.
                    return true;
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseScrolled(double pMouseX, double pMouseY, double pScrollX, double pScrollY) {
        if (tabIndex == 1) {
            // With an empty list maxPages is 0, so the scroll-down test scrollOffset < -1 always
            // fails and the page stays at 0.
            int maxPages = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
            if (pScrollY > 0 && scrollOffset > 0) {
                scrollOffset--;
                // A page change needs init() because the hire buttons are built per page.
                init();
                return true;
            } else if (pScrollY < 0 && scrollOffset < maxPages - 1) {
                scrollOffset++;
                init();
                return true;
            }
        } else if (tabIndex == 3) {
            java.util.List<UUID> custodyPlayers = PlayerPrisonHandler.getPlayersInPoliceCustody();
            // No init() here, because custody rows are drawn from custodyScroll on each frame. The
            // upper bound is size - 4: with 6 detainees the scroll stops at 2, showing rows 2 to
            // 5, and with 4 or fewer it never scrolls down.
            if (pScrollY > 0 && custodyScroll > 0) {
                custodyScroll--;
                return true;
            } else if (pScrollY < 0 && custodyScroll < custodyPlayers.size() - 4) {
                custodyScroll++;
                return true;
            }
        }
        return super.mouseScrolled(pMouseX, pMouseY, pScrollX, pScrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the days box has focus, every key is consumed. Escape (key code 256) only removes
        // focus instead of reaching the base screen, and any other key goes to the box and returns
        // true even if the box ignores it.
        if (custodyDaysInput != null && custodyDaysInput.isFocused()) {
            if (keyCode == 256) { custodyDaysInput.setFocused(false); return true; }
            if (custodyDaysInput.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true; 
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the days box only while it has focus; otherwise they go to the
        // base screen.
        if (custodyDaysInput != null && custodyDaysInput.isFocused()) return custodyDaysInput.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }
}
