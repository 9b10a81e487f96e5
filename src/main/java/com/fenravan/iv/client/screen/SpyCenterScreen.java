/*
 * Shows a Spy Center screen with a zoomable world map on the left and an action sidebar on the
 * right. Right-clicking a map chunk stores that chunk, its owner from ChunkOwnership and the
 * owner's name; the map then highlights the chunk and the sidebar shows target details, three
 * action buttons, mission counters from the menu and up to five entries from SpyPositionCache.
 * Button clicks send StartReconnaissanceC2S packets or open a ReconResultsScreen from
 * ReconDataCache. Hit testing uses button positions recorded by the last sidebar render, so clicks
 * land on buttons only after a frame has been drawn. init tells the server the map is open and
 * removed tells it the map is closed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ReconDataCache;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.minimap.SpyPositionCache;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.war.StartReconnaissanceC2S;
import com.fenravan.iv.net.handler.war.ReconDataS2CHandler;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.world.inventory.SpyCenterMenu;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client screen for the Spy Center block.
 *
 * Layout:
 * - Left 78%: world map display
 * - Right sidebar: target info, reconnaissance buttons, status and active spies
 */
public class SpyCenterScreen extends AbstractContainerScreen<SpyCenterMenu> {
    /**
     * Rebuilt on every init call, so zoom returns to 1.0 and the overlays are re-added each time
     * the screen is initialised.
     */
    private MapPanel mapPanel;

    // Minimum screen dimensions (init fills most of the screen)
    private static final int MIN_UI_WIDTH = 900;
    /**
     * These are floors, not caps: on a window 800 px wide the image stays 900 wide, and leftPos
     * becomes (800 - 900) / 2 = -50.
     */
    private static final int MIN_UI_HEIGHT = 650;

    // Layout areas
    private int mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight;
    /**
     * Set only in init from imageWidth; for imageWidth 1000 the map is 780 px wide and the sidebar
     * starts 780 px right of leftPos with width 220.
     */
    private int sidebarX, sidebarY, sidebarWidth, sidebarHeight;

    // Selected chunk for reconnaissance
    private ChunkPos selectedChunk = null;
    /**
     * Null both when nothing is selected and when the selected chunk has no owner; the sidebar and
     * both mission buttons read it to find the target city.
     */
    private UUID selectedChunkOwner = null;
    /**
     * Filled from DiplomacyManager only when an owner exists, otherwise reset to empty so a
     * previous owner's name is never carried over.
     */
    private String selectedOwnerName = "";

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    /**
     * Background colours carry an explicit alpha byte of 0xC0, so the map and world stay partly
     * visible behind them.
     */
    private static final int COLOR_SIDEBAR = 0xC0101010;
    private static final int COLOR_BUTTON = 0xFF555555;
    private static final int COLOR_BUTTON_HOVER = 0xFF777777;
    private static final int COLOR_BUTTON_DISABLED = 0xFF333333;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_INFO = 0xAABBFF;
    private static final int COLOR_WARNING = 0xFFFF44;
    private static final int COLOR_SUCCESS = 0x44FF44;
    private static final int COLOR_DIM = 0xAAAAAA;
    private static final int COLOR_SELECTED = 0xFF22AA22;

    // Button dimensions
    private static final int BUTTON_WIDTH = 180;
    /**
     * With the minimum width of 900, the sidebar is 900 - 702 = 198 px wide, so padding 8 plus
     * button width 180 ends at 188 and fits.
     */
    private static final int BUTTON_HEIGHT = 16;
    private static final int BUTTON_SPACING = 4;
    private static final int BUTTON_PADDING = 8;

    // Hovered button tracking
    private int hoveredButton = -1;
    /**
     * Written during renderSidebar; entries stay 0 until the first render, and getHoveredButton
     * treats 0 as not laid out yet.
     */
    private final int[] buttonYPositions = new int[3]; // recon, view, recall

    // Button keys for i18n resolution
    private static final String[] BUTTON_KEYS = {
        "screen.intelligentvillagers.spy.start_mission",
        "screen.intelligentvillagers.spy.view_intel",
        "screen.intelligentvillagers.spy.recall_spy"
    };

    private Minecraft mc;

    public SpyCenterScreen(SpyCenterMenu menu, Inventory inv, Component name) {
        super(menu, inv, name);
        // Both labels are moved far below the screen, and renderLabels is empty as well, so
        // neither default title nor inventory text is drawn.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The parent init runs first with default image sizes; the sizes and positions below are
        // then overwritten, and everything afterwards uses the new values.
        super.init();

        // Notify server that map is open
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true), new CustomPacketPayload[0]);

        mc = Minecraft.getInstance();

        // Fill most of the screen
        this.imageWidth = Math.max(MIN_UI_WIDTH, this.width - 20);
        this.imageHeight = Math.max(MIN_UI_HEIGHT, this.height - 40);
        // Centres the image; for a 1280 x 720 window the image is 1260 x 680, so leftPos = 10 and
        // topPos = 20.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;

        // Map area: left 78% of width
        this.mapAreaX = leftPos;
        this.mapAreaY = topPos + 20;
        // The cast truncates: imageWidth 1000 gives 780, and the sidebar receives the remainder,
        // so the two areas always add up to imageWidth.
        this.mapAreaWidth = (int)(imageWidth * 0.78);
        // The map starts 20 px below topPos and ends 20 px above the bottom, leaving a band at the
        // top for the title drawn in renderBg.
        this.mapAreaHeight = imageHeight - 40;

        // Sidebar: right 22%
        this.sidebarX = mapAreaX + mapAreaWidth;
        this.sidebarY = topPos;
        this.sidebarWidth = imageWidth - mapAreaWidth;
        // The sidebar region starts at topPos, but its background is filled only from 20 px lower
        // down so it lines up with the map.
        this.sidebarHeight = imageHeight - 20;

        // Initialize map panel
        mapPanel = new MapPanel();
        mapPanel.setBounds(mapAreaX, mapAreaY, mapAreaWidth, mapAreaHeight);
        // Zoom is bounded to 0.3 to 6.0 and starts at 1.0.
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);

        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // Handle right-click to select chunk
        mapPanel.setOnRightClickChunk(chunk -> {
            // The owner and name are looked up once, at selection time, and the sidebar reuses
            // them on every frame instead of querying them again.
            selectedChunk = chunk;
            selectedChunkOwner = ChunkOwnership.getChunkOwner(chunk);
            if (selectedChunkOwner != null) {
                selectedOwnerName = DiplomacyManager.getPlayerName(selectedChunkOwner);
            } else {
                selectedOwnerName = "";
            }
        });
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Order matters: the full-screen dim goes first, super.render then calls renderBg for the
        // panel, map and highlight, and the sidebar is drawn last so it sits on top.
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        // Render sidebar
        renderSidebar(guiGraphics, mouseX, mouseY);

        // Track hovered button for sidebar
        hoveredButton = getHoveredButton(mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        // Main background
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, COLOR_BG);

        // Title
        String title = "\u2694 " + UITranslationHelper.getScreenText("screen.intelligentvillagers.spy.title") + " \u2694";
        // Centred by subtracting half the rendered text width from the image centre, so
        // translations of any length stay centred.
        guiGraphics.drawString(this.font, title, leftPos + imageWidth / 2 - this.font.width(title) / 2, topPos + 8, COLOR_TITLE, true);

        // Render map panel
        mapPanel.render(guiGraphics, mouseX, mouseY);

        // Highlight selected chunk on map
        if (selectedChunk != null) {
            renderSelectedChunkHighlight(guiGraphics);
        }
    }

    /**
     * Draws a crosshair at the selected chunk's centre and an outline of the chunk clipped to the
     * map panel; it is called from renderBg only when a chunk is selected.
     */
    private void renderSelectedChunkHighlight(GuiGraphics guiGraphics) {
        // Centre block is min + 8; for chunk (2, -1) the minimum block is (32, -16) and the centre
        // is (40, -8). Y is irrelevant to the top-down projection.
        BlockPos chunkCenter = new BlockPos(
            selectedChunk.getMinBlockX() + 8,
            0,
            selectedChunk.getMinBlockZ() + 8
        );

        int[] screen = mapPanel.worldToScreen(chunkCenter);
        // A null projection means the point cannot be mapped to the screen, and then neither the
        // crosshair nor the outline is drawn.
        if (screen == null) return;

        int sx = screen[0], sy = screen[1];
        // If the centre is off the visible map, the outline is skipped too, even if part of the
        // chunk would still show.
        if (!mapPanel.isInsideBounds(sx, sy)) return;

        // Draw crosshair marker
        int size = 6;
        // Horizontal bar 12 px wide and 2 px tall; the next fill is the vertical bar, and together
        // they form a plus sign.
        guiGraphics.fill(sx - size, sy - 1, sx + size, sy + 1, COLOR_SELECTED);
        guiGraphics.fill(sx - 1, sy - size, sx + 1, sy + size, COLOR_SELECTED);

        // Draw chunk boundary (16x16 block outline)
        BlockPos chunkMin = new BlockPos(selectedChunk.getMinBlockX(), 0, selectedChunk.getMinBlockZ());
        // Corner +15 is the last block inside the chunk, since a chunk spans 16 blocks from min to
        // min + 15.
        BlockPos chunkMax = new BlockPos(selectedChunk.getMinBlockX() + 15, 0, selectedChunk.getMinBlockZ() + 15);

        int[] screenMin = mapPanel.worldToScreen(chunkMin);
        int[] screenMax = mapPanel.worldToScreen(chunkMax);

        if (screenMin != null && screenMax != null) {
            // Each corner is clamped to the panel rectangle so the outline never draws over the
            // sidebar or the title band.
            int x1 = Math.max(mapPanel.getX(), screenMin[0]);
            int y1 = Math.max(mapPanel.getY(), screenMin[1]);
            int x2 = Math.min(mapPanel.getX() + mapPanel.getWidth(), screenMax[0]);
            int y2 = Math.min(mapPanel.getY() + mapPanel.getHeight(), screenMax[1]);

            // After clamping, a chunk lying fully outside the panel collapses to x2 <= x1 or y2 <=
            // y1 and is skipped.
            if (x2 > x1 && y2 > y1) {
                // Draw outline only
                guiGraphics.fill(x1, y1, x2, y1 + 1, COLOR_SELECTED);
                guiGraphics.fill(x1, y2 - 1, x2, y2, COLOR_SELECTED);
                guiGraphics.fill(x1, y1, x1 + 1, y2, COLOR_SELECTED);
                guiGraphics.fill(x2 - 1, y1, x2, y2, COLOR_SELECTED);
            }
        }
    }

    /**
     * Lays the sidebar out top to bottom with a running y cursor, so any section that grows pushes
     * all later sections and the recorded button positions down.
     */
    private void renderSidebar(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Sidebar background
        guiGraphics.fill(sidebarX, sidebarY + 20, sidebarX + sidebarWidth, sidebarY + sidebarHeight, COLOR_SIDEBAR);

        // Sidebar title
        String sidebarTitle = UITranslationHelper.getScreenText("screen.intelligentvillagers.spy.actions");
        guiGraphics.drawString(this.font, sidebarTitle, sidebarX + BUTTON_PADDING, sidebarY + 25, COLOR_TITLE, true);

        // Horizontal rule
        guiGraphics.fill(sidebarX, sidebarY + 38, sidebarX + sidebarWidth, sidebarY + 39, COLOR_BUTTON);

        // Selected chunk info panel
        int y = sidebarY + 48;
        int buttonAreaX = sidebarX + BUTTON_PADDING;

        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.target").getString(),
            buttonAreaX, y, COLOR_DIM, true);
        y += 12;

        // Without a selection a two-line hint is shown; with one, the chunk coordinates are shown,
        // followed by either the owner and city or an unclaimed notice.
        if (selectedChunk != null) {
            guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.chunk", selectedChunk.x, selectedChunk.z).getString(),
                buttonAreaX + 4, y, COLOR_TEXT, true);
            y += 11;

            if (selectedChunkOwner != null) {
                guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.owner", selectedOwnerName).getString(),
                    buttonAreaX + 4, y, COLOR_WARNING, true);
                y += 11;

                // The city is looked up again on every frame; if the owner has no city, that line
                // is left out and the following content moves up 11 px.
                UUID cityId = DiplomacyManager.getPlayerCityId(selectedChunkOwner);
                if (cityId != null) {
                    String cityName = DiplomacyManager.getCityName(cityId);
                    guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.city", cityName).getString(),
                        buttonAreaX + 4, y, COLOR_INFO, true);
                    y += 11;
                }
            } else {
                guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.unknown_territory").getString(),
                    buttonAreaX + 4, y, COLOR_DIM, true);
                y += 11;
            }
        } else {
            guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.click_map").getString(),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
            guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.to_select").getString(),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
        }

        y += 8;

        // Separator
        guiGraphics.fill(sidebarX + 4, y, sidebarX + sidebarWidth - 4, y + 1, COLOR_BUTTON);
        y += 8;

        // Action buttons
        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.actions").getString(),
            buttonAreaX, y, COLOR_DIM, true);
        y += 14;

        for (int i = 0; i < BUTTON_KEYS.length; i++) {
            // Recorded on each render and read back by getHoveredButton; index 0 is start, 1 is
            // view intel and 2 is recall.
            buttonYPositions[i] = y;

            // Only the start button can be disabled, and only while no chunk is selected. View
            // intel and recall are always enabled.
            boolean isDisabled = (i == 0 && selectedChunk == null);
            int color;
            if (isDisabled) {
                color = COLOR_BUTTON_DISABLED;
            } else if (hoveredButton == i) {
                color = COLOR_BUTTON_HOVER;
            } else {
                color = COLOR_BUTTON;
            }

            guiGraphics.fill(buttonAreaX, y, buttonAreaX + BUTTON_WIDTH, y + BUTTON_HEIGHT, color);

            String text = Component.translatable(BUTTON_KEYS[i]).getString();
            int textColor = isDisabled ? 0xFF888888 : COLOR_TEXT;
            // Centred inside the 180 px button; text is drawn 4 px below the button top.
            guiGraphics.drawString(this.font, text, buttonAreaX + (BUTTON_WIDTH - this.font.width(text)) / 2, y + 4, textColor, true);

            y += BUTTON_HEIGHT + BUTTON_SPACING;
        }

        y += 8;

        // Status summary
        guiGraphics.fill(sidebarX + 4, y, sidebarX + sidebarWidth - 4, y + 1, COLOR_BUTTON);
        y += 8;

        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.status").getString(),
            buttonAreaX, y, COLOR_DIM, true);
        y += 14;

        int activeMissions = menu.getActiveMissions();
        // Both counts come from the menu on every frame; the colours below only flag zero versus
        // non-zero.
        int availableSpies = menu.getAvailableSpies();

        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.active_missions", activeMissions).getString(),
            buttonAreaX + 4, y, activeMissions > 0 ? COLOR_WARNING : COLOR_TEXT, true);
        y += 12;

        guiGraphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.spy_center.available_spies", availableSpies).getString(),
            buttonAreaX + 4, y, availableSpies > 0 ? COLOR_SUCCESS : 0xFFFF4444, true);
        y += 16;

        // Active Spies panel (shows positions from SpyPositionCache)
        Collection<SpyPositionCache.SpyPosEntry> spyPositions = SpyPositionCache.getPositions();
        // The whole active-spies block, including its separator, is left out when the cache is
        // empty.
        if (!spyPositions.isEmpty()) {
            guiGraphics.fill(sidebarX + 4, y, sidebarX + sidebarWidth - 4, y + 1, COLOR_BUTTON);
            y += 6;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.aktive_spione"),
                buttonAreaX, y, COLOR_DIM, true);
            y += 14;

            // Shows at most five spies; with eight cached, five are listed, followed by "+3" and a
            // suffix.
            int maxSpies = 5;
            int spyCount = 0;
            for (SpyPositionCache.SpyPosEntry spy : spyPositions) {
                // Stops early once the cursor is within 40 px of the sidebar bottom; in that case
                // the loop never reaches five entries and the overflow count is not drawn.
                if (y > sidebarY + sidebarHeight - 40) break;

                // Spy phases 0 to 3 each get their own colour; any other value falls back to the
                // dim colour, as phase 0 does.
                int phaseColor = switch (spy.phase()) {
                    case 0 -> COLOR_DIM;     // Ready
                    case 1 -> 0xFF00CCCC;    // Traveling
                    case 2 -> 0xFFFFCC00;    // Scouting
                    case 3 -> 0xFF44FF44;    // Returning
                    default -> COLOR_DIM;
                };

                String phaseName = switch (spy.phase()) {
                    case 1 -> "Reise";
                    case 2 -> "Erkunde";
                    case 3 -> "Rueckkehr";
                    default -> "Bereit";
                };

                // The label uses only the first six characters of the UUID string, so two spies
                // can look alike if their UUIDs share that prefix.
                String spyLabel = "Agent-" + spy.spyUUID().toString().substring(0, 6);
                guiGraphics.drawString(this.font, spyLabel, buttonAreaX + 4, y, phaseColor, true);
                y += 10;
                guiGraphics.drawString(this.font,
                    String.format("  %s [%d, %d]", phaseName, (int) spy.x(), (int) spy.z()),
                    buttonAreaX + 4, y, COLOR_DIM, true);
                y += 12;
                spyCount++;

                // After the maximum shown, summarize the rest
                if (spyCount >= maxSpies) {
                    if (spyPositions.size() > maxSpies) {
                        guiGraphics.drawString(this.font, "  +" + (spyPositions.size() - maxSpies) + " weitere...",
                            buttonAreaX + 4, y, COLOR_DIM, true);
                        y += 10;
                    }
                    break;
                }
            }
        }

        y += 6;
        guiGraphics.fill(sidebarX + 4, y, sidebarX + sidebarWidth - 4, y + 1, COLOR_BUTTON);
        y += 6;

        // ===== USAGE GUIDE =====
        if (y < sidebarY + sidebarHeight - 60) {
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.anleitung"),
                buttonAreaX, y, COLOR_DIM, true);
            y += 14;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.rechtsklick_ziel_waehlen"),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.scrollrad_zoom"),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.ziehen_karte_bewegen"),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.stadt_chunks_spion"),
                buttonAreaX + 4, y, COLOR_DIM, true);
            y += 11;
            guiGraphics.drawString(this.font, Component.translatable("iv.draw.spy_center.erkundet_gesamte_stadt"),
                buttonAreaX + 4, y, COLOR_DIM, true);
        }
    }

    /**
     * Returns the index of the enabled button under the mouse, or -1. Both edges count, so a 16 px
     * button matches 17 rows, but the 20 px pitch keeps neighbouring buttons from overlapping.
     */
    private int getHoveredButton(int mouseX, int mouseY) {
        int buttonAreaX = sidebarX + BUTTON_PADDING;
        if (mouseX < buttonAreaX || mouseX > buttonAreaX + BUTTON_WIDTH) return -1;
        for (int i = 0; i < BUTTON_KEYS.length; i++) {
            int by = buttonYPositions[i];
            if (by == 0) continue;
            if (mouseY >= by && mouseY <= by + BUTTON_HEIGHT) {
                // Check disabled state
                if (i == 0 && selectedChunk == null) return -1;
                return i;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on an enabled button is handled here. Any other click, including a
        // right click over a button, goes to the map, where right clicks select chunks.
        int clickedBtn = getHoveredButton((int) mouseX, (int) mouseY);
        if (button == 0 && clickedBtn >= 0) {
            handleButtonClick(clickedBtn);
            return true;
        }

        // Forward to map panel
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // The click is reported as handled even when the map ignores it, so the parent container
        // screen never processes clicks.
        return true; // Consume all clicks
    }

    private void handleButtonClick(int index) {
        switch (index) {
            case 0 -> { // Start Spy Mission
                if (selectedChunk != null && mc != null && mc.player != null) {
                    // The target is the chunk centre at a fixed block height of 64; menu.pos
                    // identifies the Spy Center block that sends the mission.
                    BlockPos targetPos = new BlockPos(
                        selectedChunk.getMinBlockX() + 8, 64,
                        selectedChunk.getMinBlockZ() + 8
                    );
                    // The report that comes back is kept under the target's city, where the war screens look it up.
                    ReconDataS2CHandler.setTargetCityId(selectedChunkOwner != null ? DiplomacyManager.getPlayerCityId(selectedChunkOwner) : null);
                    PacketDistributor.sendToServer(new StartReconnaissanceC2S(menu.pos, targetPos), new CustomPacketPayload[0]);
                    // The chat confirmation is shown locally as soon as the packet is sent; it
                    // does not wait for any answer from the server.
                    mc.player.sendSystemMessage(Component.translatable(
                        "screen.intelligentvillagers.spy.mission_dispatched",
                        selectedChunk.x, selectedChunk.z));
                }
            }
            case 1 -> { // View Intel
                if (mc != null) {
                    // Intel is looked up by the city of the selected chunk's owner, so an unowned chunk
                    // or no selection always falls through to the no-intel message.
                    UUID cityId = selectedChunkOwner != null ? DiplomacyManager.getPlayerCityId(selectedChunkOwner) : null;
                    // Two checks: the cache must report data for the city, and the fetched entry
                    // must be non-null, before the results screen replaces this one.
                    if (ReconDataCache.hasReconData(cityId)) {
                        ReconDataS2C cachedData = ReconDataCache.getReconData(cityId);
                        if (cachedData != null) {
                            mc.setScreen(new ReconResultsScreen(cachedData));
                            return;
                        }
                    }
                    mc.player.sendSystemMessage(Component.translatable(
                        "screen.intelligentvillagers.spy.no_intel_available"));
                }
            }
            case 2 -> { // Recall Spy
                if (mc != null && mc.player != null) {
                    // Recall reuses the start packet with BlockPos.ZERO as the target, so the only
                    // thing that distinguishes it from a mission start is that zero position.
                    PacketDistributor.sendToServer(new StartReconnaissanceC2S(menu.pos, BlockPos.ZERO), new CustomPacketPayload[0]);
                    mc.player.sendSystemMessage(Component.translatable(
                        "screen.intelligentvillagers.spy.recall_sent"));
                }
            }
            default -> {
            }
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only vertical scroll reaches the map, which uses it for zoom; anything the map does not
        // use goes to the parent.
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drags go to the map first so it can pan, and fall through to the parent only if the map
        // ignores them.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Forwarded unconditionally and with its result ignored, so the map always sees the
        // release, even when it happens over the sidebar.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Custom rendering, no default labels
    }

    @Override
    public void removed() {
        // Matches the open notice sent in init, and is sent before the parent's cleanup runs.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false), new CustomPacketPayload[0]);
        super.removed();
    }
}
