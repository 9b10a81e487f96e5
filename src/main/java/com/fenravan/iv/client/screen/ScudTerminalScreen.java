/*
 * Client screen for aiming and firing one launcher entity: a zoomable map panel fills the left
 * side and a sidebar on the right shows launcher position, maximum range, target chunk owner,
 * range check, missile load state and launch stage, above three hand-drawn buttons. The target
 * fields are filled by three paths: restored from the launcher in init, set by a right-click on
 * the map, or parsed from the X/Y/Z edit boxes. Each path then rebuilds the single target marker.
 * renderSidebar records the button rows and which button is hovered on every frame, and
 * mouseClicked acts on that recorded value. The server is sent an open status from init and a
 * closed status from removed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.client.map.UnifiedMapRenderer;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.ScudLauncherInputC2S;
import com.fenravan.iv.net.c2s.ScudTargetSetC2S;
import com.fenravan.iv.world.entity.vehicle.ScudLauncherEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * SCUD 導彈控制終端螢幕 — 使用統一大地圖組件。
 * <p>
 * 左側：統一大地圖。
 * 右鍵設定目標，發射狀態顯示，操作按鈕。
 * <p>
 * 兩種模式：
 * <ul>
 *   <li>地圖點擊模式（預設）— 左鍵/右鍵在地圖上操作</li>
 *   <li>輸入模式 — 透過模式按鈕切換，用 X/Y/Z 輸入框輸入目標座標</li>
 * </ul>
 */
public class ScudTerminalScreen extends Screen {

    /**
     * Read live on every frame for position, stored target, load state and launch stage, so the
     * sidebar follows the entity while the screen is open.
     */
    private final ScudLauncherEntity launcher;

    // ── 統一大地圖組件 ────────────────────────────
    private MapPanel mapPanel;
    /**
     * Holds at most one marker, and updateTargetMarker replaces its whole list.
     */
    private MarkerOverlay targetMarkerOverlay;

    // ── 佈局座標 ──────────────────────────────────
    private int panelX, panelY, panelW, panelH;
    /**
     * Set in init from the screen size. render, the crosshair clip and isMouseOverButton all read
     * these values.
     */
    private int mapX, mapY, mapW, mapH;
    private int sidebarX, sidebarY, sidebarW, sidebarH;

    // ── 目標狀態 ──────────────────────────────────
    private ChunkPos selectedChunk = null;
    /**
     * World block coordinates of the target. Y starts at 64, and a map right-click resets it to 64
     * because the map supplies only X and Z.
     */
    private int targetX = 0;
    private int targetY = 64;
    private int targetZ = 0;
    /**
     * Gates the marker, the crosshair, the range readout and both the accept and launch buttons.
     */
    private boolean hasTarget = false;

    // ── 座標輸入框 ────────────────────────────────
    private EditBox xInput;
    private EditBox yInput;
    private EditBox zInput;

    // ── 按鈕區域 ──────────────────────────────────
    private int acceptBtnY;
    /**
     * Written by renderSidebar on each frame, because the button rows sit below text of fixed line
     * steps. Hit testing reads the values from the last frame.
     */
    private int mapModeBtnY;
    private int launchBtnY;
    /**
     * Shared by the button drawing and the hit test, so changing it moves both together.
     */
    private static final int BTN_HEIGHT = 18;
    private static final int BTN_MARGIN = 4;

    // ── 顏色常數 ──────────────────────────────────
    private static final int C_BG          = 0xF0080C08;
    private static final int C_PANEL       = 0xFF0A120A;
    private static final int C_BORDER      = 0xFF33AA33;
    private static final int C_BORDER_DIM  = 0xFF1A551A;
    private static final int C_TITLE_BAR   = 0xFFCC0000;
    private static final int C_GREEN       = 0xFF55FF55;
    private static final int C_GREEN_DIM   = 0xFF228822;
    private static final int C_RED         = 0xFFFF5555;
    private static final int C_YELLOW      = 0xFFFFFF55;
    private static final int C_ORANGE      = 0xFFFF8800;
    private static final int C_WHITE       = 0xFFFFFFFF;
    private static final int C_GRAY        = 0xFF888888;
    private static final int C_DARK        = 0xFF0A0A0A;
    private static final int C_BTN         = 0xFF1A331A;
    private static final int C_BTN_HOVER   = 0xFF2A552A;
    private static final int C_BTN_RED     = 0xFF551A1A;
    private static final int C_BTN_RED_H   = 0xFF882222;
    private static final int C_CROSSHAIR   = 0xFFFF4444;

    // ── 模式狀態 ──────────────────────────────────
    private boolean inputMode = false; // false = 地圖點擊模式, true = 輸入模式
    /**
     * 0 is accept, 1 is mode and 2 is launch; -1 means no button. It is recomputed at the end of
     * each renderSidebar call.
     */
    private int hoveredBtn = -1;

    /** coordinate input updating flag (prevent recursion) */
    private boolean isUpdatingFromMap = false;

    /**
     * Only stores the launcher. The layout, the map panel and the edit boxes are built in init,
     * once the screen size is known.
     */
    public ScudTerminalScreen(ScudLauncherEntity launcher) {
        super(Component.translatable("screen.intelligentvillagers.scud_terminal.title"));
        this.launcher = launcher;
    }

    @Override
    protected void init() {
        // Screen layout and widgets are rebuilt here from the current width and height, so every
        // layout field depends on this running before render.
        super.init();

        // Notify server that map is open
        PacketDistributor.sendToServer(new MapOpenStatusC2S(true));

        // ── 計算佈局 ──────────────────────────
        panelW = (int)(width * 0.75);
        // The panel is three quarters of the screen, raised to at least 380x240 and then capped to
        // the screen. For example, 640x360 gives 480x270, and a 300-wide screen gives 300.
        panelH = (int)(height * 0.75);
        panelW = Math.max(panelW, 380);
        panelH = Math.max(panelH, 240);
        panelW = Math.min(panelW, width);
        panelH = Math.min(panelH, height);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;

        // 側面板在右邊
        sidebarW = Math.max(120, (int)(panelW * 0.30));
        // The sidebar is at least 120 wide, otherwise 30% of the panel. With panelW 480 that is
        // 144, and the map then gets 480-144-8 = 328.
        sidebarX = panelX + panelW - sidebarW;
        sidebarY = panelY + 16;
        sidebarH = panelH - 16;

        // 地圖佔左邊大部分
        mapX = panelX + 4;
        mapY = panelY + 20;
        mapW = panelW - sidebarW - 8;
        mapH = panelH - 24;

        // ── 初始化統一大地圖組件 ──────────────
        mapPanel = new MapPanel(UnifiedMapRenderer.RenderMode.FULL_SCREEN);
        // The panel is zoomable from 0.3 to 6.0, opens at 1.0, and has its own centre crosshair
        // turned off, since the target crosshair is drawn separately in render.
        mapPanel.setBounds(mapX, mapY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 6.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);
        mapPanel.setShowCenterCrosshair(false);

        // 添加覆蓋層 — 玩家標記與線上玩家
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // 目標標記覆蓋層
        targetMarkerOverlay = new MarkerOverlay();
        mapPanel.addOverlay(targetMarkerOverlay);

        // 右鍵地圖設定目標座標
        mapPanel.setOnRightClickPos((wx, wz) -> {
            // The flag makes the edit-box responders return early while setValue runs, so
            // onCoordinateChanged does not re-parse the boxes three times. The marker is then
            // rebuilt once at the end.
            isUpdatingFromMap = true;
            // intValue truncates toward zero, so a click at world X -3.7 gives -3.
            targetX = wx.intValue();
            targetZ = wz.intValue();
            targetY = 64;
            hasTarget = true;
            // ChunkPos from a BlockPos floors by 16, so block X -1 falls in chunk -1 and block X
            // 31 falls in chunk 1.
            selectedChunk = new ChunkPos(new BlockPos(targetX, 0, targetZ));
            if (xInput != null) xInput.setValue(String.valueOf(targetX));
            if (yInput != null) yInput.setValue(String.valueOf(targetY));
            if (zInput != null) zInput.setValue(String.valueOf(targetZ));
            isUpdatingFromMap = false;
            updateTargetMarker();
        });

        // 從發射器恢復已設定的目標
        if (launcher.isTargetSet()) {
            targetX = launcher.getTargetX();
            targetY = launcher.getTargetY();
            targetZ = launcher.getTargetZ();
            hasTarget = true;
            selectedChunk = new ChunkPos(new BlockPos(targetX, 0, targetZ));
            updateTargetMarker();
        }

        // ── 創建座標輸入框 ────────────────────
        int inputW = (sidebarW - 24) / 3;
        int inputH = 14;
        int fieldStartY = sidebarY + 68;

        xInput = new EditBox(font, sidebarX + 6, fieldStartY, inputW, inputH, Component.literal("X"));
        // Up to six digits plus a leading minus. The filter also accepts partial text such as ""
        // or "-", so the user can type freely; such text fails parsing and leaves the target
        // unchanged.
        xInput.setMaxLength(7);
        xInput.setFilter(s -> s.matches("-?\\d{0,6}"));
        xInput.setTextColor(C_GREEN);
        // The value is set before the responder is attached, so prefilling the box does not fire
        // onCoordinateChanged.
        if (hasTarget) xInput.setValue(String.valueOf(targetX));
        xInput.setResponder(val -> onCoordinateChanged());
        addRenderableWidget(xInput);

        yInput = new EditBox(font, sidebarX + 6 + inputW + 6, fieldStartY, inputW, inputH, Component.literal("Y"));
        // Y allows at most three digits plus a sign, so values from -999 to 999 can be typed.
        yInput.setMaxLength(4);
        yInput.setFilter(s -> s.matches("-?\\d{0,3}"));
        yInput.setTextColor(C_GREEN);
        if (hasTarget) yInput.setValue(String.valueOf(targetY));
        yInput.setResponder(val -> onCoordinateChanged());
        addRenderableWidget(yInput);

        zInput = new EditBox(font, sidebarX + 6 + (inputW + 6) * 2, fieldStartY, inputW, inputH, Component.literal("Z"));
        zInput.setMaxLength(7);
        zInput.setFilter(s -> s.matches("-?\\d{0,6}"));
        zInput.setTextColor(C_GREEN);
        if (hasTarget) zInput.setValue(String.valueOf(targetZ));
        zInput.setResponder(val -> onCoordinateChanged());
        addRenderableWidget(zInput);
    }

    /**
     * Takes effect only when all three boxes parse. A blank box or a lone "-" throws
     * NumberFormatException and keeps the previous target, so clearing a box never clears
     * hasTarget.
     */
    private void onCoordinateChanged() {
        if (isUpdatingFromMap) return;
        try {
            int x = Integer.parseInt(xInput.getValue().trim());
            int y = Integer.parseInt(yInput.getValue().trim());
            int z = Integer.parseInt(zInput.getValue().trim());
            targetX = x;
            targetY = y;
            targetZ = z;
            hasTarget = true;
            selectedChunk = new ChunkPos(new BlockPos(x, 0, z));
            updateTargetMarker();
        } catch (NumberFormatException ignored) {}
    }

    /**
     * An empty list is passed when there is no target, which leaves the overlay with no marker.
     */
    private void updateTargetMarker() {
        List<MapMarker> markers = new ArrayList<>();
        if (hasTarget) {
            markers.add(new MapMarker(
                new BlockPos(targetX, targetY, targetZ),
                C_CROSSHAIR, 5, MapMarker.MarkerShape.SQUARE,
                "TARGET", "Target: " + targetX + ", " + targetZ, false
            ));
        }
        targetMarkerOverlay.setMarkers(markers);
    }

    /**
     * Draw order matters: background, panel, title, map and crosshair, then the sidebar fill.
     * super.render comes last so the edit boxes appear on top of the sidebar background.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // 半透明背景
        g.fill(0, 0, width, height, 0xE0000000);

        // ── 主面板 ──────────────────────────────
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, C_PANEL);
        g.fill(panelX, panelY, panelX + panelW, panelY + 1, C_BORDER);
        g.fill(panelX, panelY + panelH - 1, panelX + panelW, panelY + panelH, C_BORDER);
        g.fill(panelX, panelY, panelX + 1, panelY + panelH, C_BORDER);
        g.fill(panelX + panelW - 1, panelY, panelX + panelW, panelY + panelH, C_BORDER);

        // ── 標題欄 ──────────────────────────────
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 24, C_TITLE_BAR);
        g.drawCenteredString(font, title, panelX + panelW / 2, panelY + 8, C_WHITE);

        // ── 渲染統一大地圖 ────────────────────
        g.fill(mapX - 1, mapY - 1, mapX + mapW + 1, mapY + mapH + 1, C_BORDER_DIM);
        mapPanel.render(g, mouseX, mouseY);

        // 目標準星疊加在地圖上
        if (hasTarget) {
            renderTargetCrosshairOnMap(g);
        }

        // ── 渲染側面板 ────────────────────────
        g.fill(sidebarX, sidebarY, sidebarX + sidebarW, sidebarY + sidebarH, C_BG);
        g.fill(sidebarX, sidebarY, sidebarX + 1, sidebarY + sidebarH, C_BORDER_DIM);
        renderSidebar(g, mouseX, mouseY);

        super.render(g, mouseX, mouseY, pt);
    }

    /** 渲染目標準星在地圖上 */
    private void renderTargetCrosshairOnMap(GuiGraphics g) {
        // Only X and Z are used to place the point, so Y is passed as 0. A null result skips the
        // crosshair.
        int[] screen = mapPanel.worldToScreen(new BlockPos(targetX, 0, targetZ));
        if (screen == null) return;

        int sx = screen[0];
        int sy = screen[1];

        // 確保在地圖範圍內
        if (!mapPanel.isInsideBounds(sx, sy)) return;

        // 準星
        int len = 8;
        // Two 17-pixel bars (8 on each side plus the centre pixel) and a 3x3 centre dot.
        g.fill(sx - len, sy, sx + len + 1, sy + 1, C_CROSSHAIR);
        g.fill(sx, sy - len, sx + 1, sy + len + 1, C_CROSSHAIR);
        g.fill(sx - 1, sy - 1, sx + 2, sy + 2, C_RED);

        // 標籤
        String label = "TGT";
        // The label is centred horizontally and sits 10 pixels above the top of the vertical bar.
        g.drawString(font, label, sx - font.width(label) / 2, sy - len - 10,
            C_RED, true);
    }

    /**
     * Lays out top-down with a running y that each block advances by its own height. The button
     * rows are recorded as they are drawn, and hoveredBtn is recomputed at the end.
     */
    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        int x = sidebarX + 6;
        int y = sidebarY + 4;
        int w = sidebarW - 12;

        // Header
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.launcher").getString(), x, y, C_GREEN, true);
        y += 10;
        int lx = (int) launcher.getX();
        int lz = (int) launcher.getZ();
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.pos", lx, lz).getString(), x, y, C_GRAY, true);
        y += 10;
        int maxRange;
        // If the config value cannot be read, the fallback range is used so the sidebar still
        // renders.
        try { maxRange = IVConfig.SCUD_MAX_RANGE.get(); } catch (Exception e) { maxRange = 1800; }
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.max_range", maxRange).getString(), x, y, C_GRAY, true);
        y += 12;

        // 分隔線
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 4;

        // 目標座標區
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.target_coords").getString(), x, y, C_GREEN, true);
        y += 10;

        // 顯示目標區塊歸屬
        if (hasTarget) {
            // The owner of the target chunk is looked up on every frame. A null owner is shown as
            // unclaimed.
            UUID owner = ChunkOwnership.getChunkOwner(new ChunkPos(new BlockPos(targetX, 0, targetZ)));
            if (owner != null) {
                String name = DiplomacyManager.getPlayerName(owner);
                g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.owner", name).getString(), x, y, C_YELLOW, true);
            } else {
                g.drawString(font, Component.translatable("screen.intelligentvillagers.scud_terminal.unclaimed").getString(), x, y, C_GREEN_DIM, true);
            }
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.scud_terminal.no_target").getString(), x, y, C_GRAY, true);
        }
        y += 10;

        // X/Y/Z 標籤
        g.drawString(font, "X:", xInput.getX(), y, C_GREEN, true);
        g.drawString(font, "Y:", yInput.getX(), y, C_GREEN, true);
        g.drawString(font, "Z:", zInput.getX(), y, C_GREEN, true);
        y += 18;

        // 分隔線
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 4;

        // 狀態區
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.status_section").getString(), x, y, C_GREEN, true);
        y += 10;

        if (hasTarget) {
            // Horizontal distance only; Y is ignored. For example, a launcher at (0, 0) and a
            // target at (300, 400) give 500. The comparison is inclusive, so exactly maxRange
            // counts as in range.
            double dx = targetX - launcher.getX();
            double dz = targetZ - launcher.getZ();
            double range = Math.sqrt(dx * dx + dz * dz);
            boolean inRange = range <= maxRange;
            int rangeColor = inRange ? C_GREEN : C_RED;
            g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.range", (int)range, maxRange).getString(), x, y, rangeColor, true);
            y += 10;
            g.drawString(font, Component.translatable(inRange ? "screen.intelligentvillagers.scud.in_range" : "screen.intelligentvillagers.scud.out_of_range").getString(),
                x, y, inRange ? C_GREEN : C_RED, true);
        } else {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.range_none").getString(), x, y, C_GRAY, true);
            y += 10;
            g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.no_target").getString(), x, y, C_GRAY, true);
        }
        y += 12;

        boolean loaded = launcher.isMissileLoaded();
        g.drawString(font, Component.translatable(loaded ? "screen.intelligentvillagers.scud.missile_loaded" : "screen.intelligentvillagers.scud.missile_not_loaded").getString(),
            x, y, loaded ? C_GREEN : C_RED, true);
        y += 10;

        // Stages 1 to 5 each have their own text. 0 and any other value fall to idle, and launch
        // is enabled only at 0.
        int seq = launcher.getLaunchSequence();
        String seqText; int seqColor;
        switch (seq) {
            case 1: seqText = Component.translatable("screen.intelligentvillagers.scud.status_erecting").getString(); seqColor = C_YELLOW; break;
            case 2: seqText = Component.translatable("screen.intelligentvillagers.scud.status_ready").getString(); seqColor = C_GREEN; break;
            case 3: seqText = Component.translatable("screen.intelligentvillagers.scud.status_ignition").getString(); seqColor = C_ORANGE; break;
            case 4: seqText = Component.translatable("screen.intelligentvillagers.scud.status_launching").getString(); seqColor = C_RED; break;
            case 5: seqText = Component.translatable("screen.intelligentvillagers.scud.status_lowering").getString(); seqColor = C_YELLOW; break;
            default: seqText = Component.translatable("screen.intelligentvillagers.scud.status_idle").getString(); seqColor = C_WHITE; break;
        }
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.status_label", seqText).getString(), x, y, seqColor, true);
        y += 14;

        // 分隔線
        g.fill(sidebarX + 4, y, sidebarX + sidebarW - 4, y + 1, C_BORDER_DIM);
        y += 6;

        // ── 按鈕: 接受目標 ─────────────────────
        acceptBtnY = y;
        // The accept button is grey and never hoverable without a target. Its text turns green
        // once a target exists.
        boolean acceptHover = isMouseOverButton(mouseX, mouseY, y);
        boolean acceptEnabled = hasTarget;
        int acceptColor = !acceptEnabled ? 0xFF222222 : (acceptHover ? C_BTN_HOVER : C_BTN);
        g.fill(x, y, x + w, y + BTN_HEIGHT, acceptColor);
        g.fill(x, y, x + w, y + 1, C_BORDER_DIM);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, C_BORDER_DIM);
        String acceptLabel = "ACCEPT TARGET";
        int acceptTextColor = acceptEnabled ? C_GREEN : C_GRAY;
        g.drawCenteredString(font, acceptLabel, x + w / 2, y + 5, acceptTextColor);
        y += BTN_HEIGHT + BTN_MARGIN;

        // ── 按鈕: 模式切換 ─────────────────────
        mapModeBtnY = y;
        boolean modeHover = isMouseOverButton(mouseX, mouseY, y);
        g.fill(x, y, x + w, y + BTN_HEIGHT, modeHover ? C_BTN_HOVER : C_BTN);
        g.fill(x, y, x + w, y + 1, C_BORDER_DIM);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, C_BORDER_DIM);
        String modeLabel = inputMode ? "MAP MODE" : "INPUT MODE";
        g.drawCenteredString(font, modeLabel, x + w / 2, y + 5, C_GREEN);
        y += BTN_HEIGHT + BTN_MARGIN;

        // ── 按鈕: 發射 ─────────────────────────
        launchBtnY = y;
        boolean launchHover = isMouseOverButton(mouseX, mouseY, y);
        // Launch needs a target, a loaded missile and an idle sequence. Range is not part of this
        // check.
        boolean launchEnabled = hasTarget && loaded && seq == 0;
        int launchColor = !launchEnabled ? 0xFF222222 :
            (launchHover ? C_BTN_RED_H : C_BTN_RED);
        g.fill(x, y, x + w, y + BTN_HEIGHT, launchColor);
        g.fill(x, y, x + w, y + 1, 0xFF552222);
        g.fill(x, y + BTN_HEIGHT - 1, x + w, y + BTN_HEIGHT, 0xFF552222);
        String launchLabel = "\u2622 LAUNCH \u2622";
        int launchTextColor = !launchEnabled ? C_GRAY :
            (launchHover ? C_RED : C_YELLOW);
        g.drawCenteredString(font, launchLabel, x + w / 2, y + 5, launchTextColor);

        y += BTN_HEIGHT + BTN_MARGIN + 4;

        // ── 底部提示 ───────────────────────────
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.hint_target").getString(), x, y, C_GREEN_DIM, true);
        y += 10;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.hint_zoom").getString(), x, y, C_GREEN_DIM, true);
        y += 10;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.scud.hint_drag").getString(), x, y, C_GREEN_DIM, true);

        // hover 狀態更新
        hoveredBtn = -1;
        // Disabled buttons never become hovered, so a click over them falls through to the map
        // panel. Accept is tested first when rows overlap.
        if (isMouseOverButton(mouseX, mouseY, acceptBtnY) && acceptEnabled) hoveredBtn = 0;
        else if (isMouseOverButton(mouseX, mouseY, mapModeBtnY)) hoveredBtn = 1;
        else if (isMouseOverButton(mouseX, mouseY, launchBtnY) && launchEnabled) hoveredBtn = 2;
    }

    /**
     * Both ends are inclusive, so the hit area is BTN_HEIGHT+1 rows tall.
     */
    private boolean isMouseOverButton(int mouseX, int mouseY, int btnY) {
        int x = sidebarX + 8;
        int w = sidebarW - 16;
        return mouseX >= x && mouseX <= x + w && mouseY >= btnY && mouseY <= btnY + BTN_HEIGHT;
    }

    // ── 輸入處理 ──────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // 按鈕點擊
        if (button == 0 && hoveredBtn >= 0) {
            // Only a left click acts on a button, and it uses hoveredBtn from the last rendered
            // frame rather than testing mouseX and mouseY again.
            handleButtonClick(hoveredBtn);
            return true;
        }

        // 地圖區域點擊
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) return true;

        // Clicks the map does not consume reach the screen's widgets, which is how an edit box
        // gains focus.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * All three actions re-check their preconditions here, because the launcher state can change
     * between the frame that enabled a button and the click.
     */
    private void handleButtonClick(int index) {
        switch (index) {
            case 0: // 接受目標
                if (hasTarget) {
                    // The target is sent by launcher entity id. The chat line is local and only
                    // confirms that the packet was sent.
                    PacketDistributor.sendToServer(new ScudTargetSetC2S(
                        launcher.getId(), targetX, targetY, targetZ));
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendSystemMessage(Component.literal(
                            "\u00a7a[SCUD] Target accepted: " + targetX + ", " + targetY + ", " + targetZ));
                    }
                }
                break;

            case 1: // 模式切換
                // inputMode changes only the button label and focus. Entering input mode focuses
                // the X box; leaving it unfocuses all three, so typed keys go back to the screen.
                inputMode = !inputMode;
                if (inputMode) {
                    setFocused(xInput);
                    xInput.setFocused(true);
                } else {
                    xInput.setFocused(false);
                    yInput.setFocused(false);
                    zInput.setFocused(false);
                }
                break;

            case 2: // 發射
                // Uses live launcher state, not the values drawn last frame. The target packet is
                // sent before the launch input packet, so the request to launch follows the latest
                // target.
                if (hasTarget && launcher.isMissileLoaded() && launcher.getLaunchSequence() == 0) {
                    PacketDistributor.sendToServer(new ScudTargetSetC2S(
                        launcher.getId(), targetX, targetY, targetZ));
                    PacketDistributor.sendToServer(new ScudLauncherInputC2S(
                        launcher.getId(), true, false));
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.sendSystemMessage(Component.literal(
                            "\u00a7c[SCUD] \u2622 LAUNCH SEQUENCE INITIATED! \u2622"));
                    }
                }
                break;
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY,
                                 double horizontalAmount, double verticalAmount) {
        // Only the vertical amount goes to the map, where it drives zoom.
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) return true;
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button,
                                double dragX, double dragY) {
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release is always forwarded to the map and then to super, whatever the map returns,
        // so a drag that ends outside the map is still ended.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // 如果輸入框聚焦，把按鍵交給它
        EditBox focused = getFocusedInput();
        if (focused != null) {
            if (keyCode == 256) { // ESC
                focused.setFocused(false);
                return true;
            }
            if (keyCode == 258) { // Tab
                cycleFocus(focused);
                return true;
            }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true; // 吃掉其他按鍵
        }

        // ESC 關閉
        if (keyCode == 256) {
            onClose();
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go only to the focused box, where its digit filter applies.
        EditBox focused = getFocusedInput();
        if (focused != null) {
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Returns the first focused box in X, Y, Z order, or null when none is focused.
     */
    private EditBox getFocusedInput() {
        if (xInput != null && xInput.isFocused()) return xInput;
        if (yInput != null && yInput.isFocused()) return yInput;
        if (zInput != null && zInput.isFocused()) return zInput;
        return null;
    }

    private void cycleFocus(EditBox current) {
        current.setFocused(false);
        // Focus moves X to Y to Z; from Z, or from any other box, it wraps to X.
        if (current == xInput) yInput.setFocused(true);
        else if (current == yInput) zInput.setFocused(true);
        else xInput.setFocused(true);
    }

    // notify server when map screen is closed
    @Override
    public void removed() {
        // Pairs with the open status sent from init, so the server sees the map as closed once
        // this screen is removed.
        PacketDistributor.sendToServer(new MapOpenStatusC2S(false));
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player world running while the terminal is open, so
        // launch stages keep advancing on screen.
        return false;
    }
}
