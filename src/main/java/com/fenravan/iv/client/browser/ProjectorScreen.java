/*
 * Shows a projector's settings beside a live embedded browser view. It keeps five values (URL,
 * distance, width, height, angle) in sync with edit boxes and sends them to the server whenever a
 * value changes, the URL is loaded, Apply is pressed or the screen closes. Tab state lives in
 * ProjectorBrowserManager, keyed by block position. The screen caches only the active tab's
 * browser as a plain Object, drives it through reflective calls by method name, and registers it
 * with McefHookManager so the address, title and popup callbacks below reach this screen. Mouse
 * and keyboard input goes to the tab bar, the browser or the normal widgets, with GUI coordinates
 * scaled to window pixels.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.net.c2s.ProjectorSettingsC2S;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Projector settings screen with a browser viewport on the left,
 * a tab bar and a toolbar above the browser, and a settings panel on the right.
 * Apply button sends the settings to the server.
 *
 * Layout:
 * ┌──────────────────────────────┬──────────────┐
 * │ [Tab1] [Tab2] [Tab3] [+]     │  Settings    │
 * │ [Done] [Reload]              │  URL input   │
 * ├──────────────────────────────┤  Distance    │
 * │                              │  Width       │
 * │      Browser Viewport        │  Height      │
 * │                              │  Angle       │
 * │                              │  [Apply]     │
 * └──────────────────────────────┴──────────────┘
 */
public class ProjectorScreen extends Screen implements McefHookManager.IBrowserOwner {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectorScreen.class);

    /**
     * Inner margin of the settings panel; the Done and Reload buttons also sit PAD from the left
     * edge.
     */
    private static final int PAD = 6;
    private static final int TAB_BAR_H = 20;
    private static final int TOOLBAR_H = 22;

    /** Y coordinate where the browser area starts. */
    private static final int TOP_H = TAB_BAR_H + TOOLBAR_H; // 42

    /**
     * Keys every ProjectorBrowserManager call and the settings packet; it is fixed for the
     * screen's lifetime.
     */
    private final BlockPos blockPos;
    /**
     * These five values are what sendSettings packs; parseAndApplySettings overwrites them from
     * the edit boxes before each send.
     */
    private String currentUrl;
    private float currentDistance;
    private float currentScreenW;
    private float currentScreenH;
    private float currentAngle;
    /**
     * The active tab's browser or null; it must be unregistered from McefHookManager before the
     * field is replaced, as the tab methods do.
     */
    private Object browser;
    private boolean browserFocused;
    /**
     * Set only by acquireActiveTab; render shows the unavailable message when this is false and
     * browser is null.
     */
    private boolean browserAvailable;
    /**
     * -1 cannot equal a real scaled size (at least 64), so the first unforced resize check always
     * sends a resize.
     */
    private int lastBrowserW = -1;
    private int lastBrowserH = -1;
    /**
     * Tracked by hand from key events so normalizeModifiers can detect the right-Alt plus
     * left-Control pair even when the modifier bits alone do not show it.
     */
    private boolean leftCtrlDown;
    private boolean rightAltDown;

    private EditBox urlBox;

    /** Width of the settings panel on the right. */
    private int settingsPanelW() {
        // Scale with screen: 28% of width, clamped to [140, 220]
        return Math.max(140, Math.min(220, (int)(this.width * 0.28f)));
    }

    private EditBox distanceBox;
    private EditBox widthBox;
    private EditBox heightBox;
    private EditBox angleBox;

    private int tabScrollOffset = 0;

    public BlockPos getBlockPos() { return blockPos; }

    /**
     * Only stores the starting values; widgets and the browser are created in init.
     */
    public ProjectorScreen(BlockPos pos, String url, float distance, float screenW, float screenH, float angle) {
        super(Component.translatable("iv.ui.projector.projector_settings"));
        this.blockPos = pos;
        this.currentUrl = url;
        this.currentDistance = distance;
        this.currentScreenW = screenW;
        this.currentScreenH = screenH;
        this.currentAngle = angle;
    }

    /**
     * Screen runs init when the screen opens and again when the window is resized, so the widgets
     * are rebuilt and acquireActiveTab runs again each time.
     */
    @Override
    protected void init() {
        super.init();

        // Example: width 640 gives 640 * 0.28 = 179.2, so the panel is 179 wide; width 400 gives
        // 112, raised to 140; width 1000 gives 280, cut to 220.
        int spw = settingsPanelW();
        int settingsX = this.width - spw;
        int boxX = settingsX + PAD;
        int boxW = spw - PAD * 2;
        int btnW = 20;
        // Room for a minus and a plus button plus two 2px gaps. With boxW 167, fieldW is 123, and
        // the plus button starts at boxX + 147 and ends exactly at boxX + boxW.
        int fieldW = boxW - btnW * 2 - 4;

        // ── Toolbar: Done | Reload (below the tab bar) ──
        int toolbarY = TAB_BAR_H + 2; // y=22
        // Done routes through onClose, so the settings are sent and the browser is released.
        this.addRenderableWidget(new VrrwButton(PAD, toolbarY, 46, 16, Component.translatable("iv.ui.projector.done"), b -> onClose(), -9443329));
        this.addRenderableWidget(new VrrwButton(PAD + 50, toolbarY, 46, 16, Component.translatable("iv.ui.projector.reload"), b -> reloadBrowser(), -9443329));

        // ── Settings controls in the right panel ──
        int labelY = TOP_H + 6; // 48
        // These y offsets must match the labels drawn in render: URL label at 48, box at 58, load
        // button at 76, then blocks 32 tall with the label at labelY and the box at labelY + 10.
        this.urlBox = new EditBox(this.font, boxX, labelY + 10, boxW, 16, Component.literal("URL"));
        this.urlBox.setMaxLength(2048);
        this.urlBox.setValue(currentUrl);
        this.addRenderableWidget(this.urlBox);
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.projector.load_url"), b -> {
            // The URL is sanitized and written back so the box shows exactly what was loaded; it
            // is then recorded for the tab and sent with the other settings.
            currentUrl = ProjectorBrowserManager.sanitizeUrlForMcef(urlBox.getValue());
            urlBox.setValue(currentUrl);
            if (browser != null) ProjectorBrowserManager.tryInvoke(browser, "loadURL", currentUrl);
            ProjectorBrowserManager.updateUrl(blockPos, currentUrl);
            sendSettings();
        }).pos(boxX, labelY + 28).size(boxW, 16).build());

        labelY += 50;

        this.distanceBox = new EditBox(this.font, boxX + btnW + 2, labelY + 10, fieldW, 16, Component.translatable("iv.ui.projector.distance"));
        this.distanceBox.setMaxLength(6);
        this.distanceBox.setValue(String.format("%.1f", currentDistance));
        this.addRenderableWidget(this.distanceBox);
        // Minus and plus step distance, width and height by 0.5 and the angle by 5. The adjust
        // methods clamp the result and send it at once.
        this.addRenderableWidget(new VrrwButton(boxX, labelY + 10, btnW, 16, Component.literal("-"), b -> adjustDistance(-0.5f), -9443329));
        this.addRenderableWidget(new VrrwButton(boxX + btnW + 2 + fieldW + 2, labelY + 10, btnW, 16, Component.literal("+"), b -> adjustDistance(0.5f), -9443329));

        labelY += 32;

        this.widthBox = new EditBox(this.font, boxX + btnW + 2, labelY + 10, fieldW, 16, Component.translatable("iv.ui.projector.width"));
        this.widthBox.setMaxLength(6);
        this.widthBox.setValue(String.format("%.1f", currentScreenW));
        this.addRenderableWidget(this.widthBox);
        this.addRenderableWidget(new VrrwButton(boxX, labelY + 10, btnW, 16, Component.literal("-"), b -> adjustWidth(-0.5f), -9443329));
        this.addRenderableWidget(new VrrwButton(boxX + btnW + 2 + fieldW + 2, labelY + 10, btnW, 16, Component.literal("+"), b -> adjustWidth(0.5f), -9443329));

        labelY += 32;

        this.heightBox = new EditBox(this.font, boxX + btnW + 2, labelY + 10, fieldW, 16, Component.translatable("iv.ui.projector.height"));
        this.heightBox.setMaxLength(6);
        this.heightBox.setValue(String.format("%.1f", currentScreenH));
        this.addRenderableWidget(this.heightBox);
        this.addRenderableWidget(new VrrwButton(boxX, labelY + 10, btnW, 16, Component.literal("-"), b -> adjustHeight(-0.5f), -9443329));
        this.addRenderableWidget(new VrrwButton(boxX + btnW + 2 + fieldW + 2, labelY + 10, btnW, 16, Component.literal("+"), b -> adjustHeight(0.5f), -9443329));

        labelY += 32;

        this.angleBox = new EditBox(this.font, boxX + btnW + 2, labelY + 10, fieldW, 16, Component.translatable("iv.ui.projector.angle"));
        this.angleBox.setMaxLength(7);
        this.angleBox.setValue(String.format("%.1f", currentAngle));
        this.addRenderableWidget(this.angleBox);
        this.addRenderableWidget(new VrrwButton(boxX, labelY + 10, btnW, 16, Component.literal("-"), b -> adjustAngle(-5f), -9443329));
        this.addRenderableWidget(new VrrwButton(boxX + btnW + 2 + fieldW + 2, labelY + 10, btnW, 16, Component.literal("+"), b -> adjustAngle(5f), -9443329));

        labelY += 34;

        // Apply re-reads and clamps all boxes; sendSettings parses them a second time, which gives
        // the same result.
        this.addRenderableWidget(Button.builder(Component.translatable("iv.ui.projector.apply"), b -> {
            parseAndApplySettings();
            sendSettings();
        }).pos(boxX, labelY).size(boxW, 18).build());

        // Runs last so urlBox already exists and can take the active tab's URL.
        acquireActiveTab();
    }

    /**
     * Creates the browser for this block if needed, caches it, marks the screen open and hooks
     * this screen to it; with no browser, only the unavailable flag is set.
     */
    private void acquireActiveTab() {
        ProjectorBrowserManager.getOrCreateBrowser(blockPos, currentUrl, scaledBrowserW(), scaledBrowserH());
        this.browser = ProjectorBrowserManager.getBrowser(blockPos);

        if (this.browser != null) {
            this.browserAvailable = true;
            ProjectorBrowserManager.setScreenOpen(blockPos, true);
            McefHookManager.register(this.browser, this);
            // A forced resize is needed because the cached size may belong to an earlier screen or
            // window size.
            resizeBrowser(true);

            // Refresh URL from active tab (may have changed via tab switching)
            int activeIdx = ProjectorBrowserManager.getActiveTabIndex(blockPos);
            // The tab's own URL wins over the constructor URL when it is non-empty, since tabs may
            // have moved elsewhere since the block data was sent.
            String tabUrl = ProjectorBrowserManager.getTabUrl(blockPos, activeIdx);
            if (tabUrl != null && !tabUrl.isEmpty()) {
                this.currentUrl = tabUrl;
                if (urlBox != null) urlBox.setValue(currentUrl);
            }
        } else {
            this.browserAvailable = false;
        }
    }

    // ── Tab management ──────────────────────────────────────────────────

    private void switchToTab(int index) {
        // The old browser is unhooked and loses focus before the switch, so its callbacks and key
        // focus do not leak into the new tab.
        if (browser != null) {
            McefHookManager.unregister(browser);
            // Send focus loss to current browser before switching
            ProjectorBrowserManager.tryInvoke(browser, "setFocus", false);
        }
        ProjectorBrowserManager.setActiveTab(blockPos, index);
        // The new tab's browser is read by index; if it is null, the screen keeps no browser until
        // another tab is chosen.
        this.browser = ProjectorBrowserManager.getTabBrowser(blockPos, index);
        if (browser != null) {
            McefHookManager.register(browser, this);
            resizeBrowser(true);
            // Update URL box to reflect the newly active tab
            String tabUrl = ProjectorBrowserManager.getTabUrl(blockPos, index);
            if (tabUrl != null) {
                currentUrl = tabUrl;
                if (urlBox != null) urlBox.setValue(currentUrl);
            }
        }
        // Focus is cleared so keys go to the widgets until the browser is clicked again.
        browserFocused = false;
    }

    private void addNewTab() {
        // New tabs open on a fixed start page at the current pixel size; a negative index means no
        // tab was added and nothing changes.
        int newIdx = ProjectorBrowserManager.addTab(blockPos, "https://www.google.com", scaledBrowserW(), scaledBrowserH());
        if (newIdx >= 0) {
            switchToTab(newIdx);
        }
    }

    private void closeTab(int index) {
        int tabCount = ProjectorBrowserManager.getTabCount(blockPos);
        // With one tab or none, closing is refused; renderTabBar also hides the close mark in that
        // case.
        if (tabCount <= 1) return; // can't close last tab

        int activeIdx = ProjectorBrowserManager.getActiveTabIndex(blockPos);
        // Only the active tab's browser is unhooked here; for another tab, the current browser
        // stays set and is fetched and registered again below.
        if (index == activeIdx) {
            // Closing the active tab — unregister current browser
            if (browser != null) {
                McefHookManager.unregister(browser);
                browser = null;
            }
        }

        ProjectorBrowserManager.closeTab(blockPos, index);
        // After closing, pick up the now active browser
        this.browser = ProjectorBrowserManager.getBrowser(blockPos);
        if (browser != null) {
            McefHookManager.register(browser, this);
            resizeBrowser(true);
            int newActiveIdx = ProjectorBrowserManager.getActiveTabIndex(blockPos);
            String tabUrl = ProjectorBrowserManager.getTabUrl(blockPos, newActiveIdx);
            if (tabUrl != null) {
                currentUrl = tabUrl;
                if (urlBox != null) urlBox.setValue(currentUrl);
            }
        }
        browserFocused = false;
    }

    // ── Adjustments ─────────────────────────────────────────────────────

    private void adjustDistance(float delta) {
        // Example: 15.8 + 0.5 = 16.3 is clamped to 16.0, so a further plus click just sends 16.0
        // again.
        currentDistance = Math.max(1.0f, Math.min(16.0f, currentDistance + delta));
        distanceBox.setValue(String.format("%.1f", currentDistance));
        // sendSettings re-reads every box, so unsent edits in the other fields go out with this
        // change.
        sendSettings();
    }

    private void adjustWidth(float delta) {
        currentScreenW = Math.max(0.5f, Math.min(10.0f, currentScreenW + delta));
        widthBox.setValue(String.format("%.1f", currentScreenW));
        sendSettings();
    }

    private void adjustHeight(float delta) {
        currentScreenH = Math.max(0.5f, Math.min(10.0f, currentScreenH + delta));
        heightBox.setValue(String.format("%.1f", currentScreenH));
        sendSettings();
    }

    private void adjustAngle(float delta) {
        // Example: 87 + 5 = 92 is clamped to 90.0.
        currentAngle = Math.max(-90.0f, Math.min(90.0f, currentAngle + delta));
        angleBox.setValue(String.format("%.1f", currentAngle));
        sendSettings();
    }

    // ── Settings sync ───────────────────────────────────────────────────

    private void parseAndApplySettings() {
        // The URL is taken from the box as typed; only the load and reload paths sanitize it.
        currentUrl = urlBox.getValue();
        // Text that does not parse leaves the previous value in place, so a half-typed box such as
        // "-" sends the old number.
        try { currentDistance = Float.parseFloat(distanceBox.getValue()); } catch (NumberFormatException ignored) {}
        try { currentScreenW = Float.parseFloat(widthBox.getValue()); } catch (NumberFormatException ignored) {}
        try { currentScreenH = Float.parseFloat(heightBox.getValue()); } catch (NumberFormatException ignored) {}
        try { currentAngle = Float.parseFloat(angleBox.getValue()); } catch (NumberFormatException ignored) {}
        // Same ranges as the adjust methods. For example, "25" in the distance box becomes 16.0
        // and "0.1" in the width box becomes 0.5.
        currentDistance = Math.max(1.0f, Math.min(16.0f, currentDistance));
        currentScreenW = Math.max(0.5f, Math.min(10.0f, currentScreenW));
        currentScreenH = Math.max(0.5f, Math.min(10.0f, currentScreenH));
        currentAngle = Math.max(-90.0f, Math.min(90.0f, currentAngle));
    }

    private void sendSettings() {
        parseAndApplySettings();
        // Always parses first, so the packet reflects the boxes even if no button handler parsed
        // them.
        PacketDistributor.sendToServer(new ProjectorSettingsC2S(
                blockPos, currentUrl, currentDistance, currentScreenW, currentScreenH, currentAngle));
    }

    private void reloadBrowser() {
        if (browser != null) {
            // Reads the box rather than currentUrl, so a typed but not yet loaded URL is the one
            // reloaded. Unlike Load, this does not send settings, and it does nothing without a
            // browser.
            currentUrl = ProjectorBrowserManager.sanitizeUrlForMcef(urlBox.getValue());
            urlBox.setValue(currentUrl);
            ProjectorBrowserManager.tryInvoke(browser, "loadURL", currentUrl);
            ProjectorBrowserManager.updateUrl(blockPos, currentUrl);
        }
    }

    // ── Browser resize ──────────────────────────────────────────────────

    private void resizeBrowser(boolean force) {
        if (browser == null) return;
        int w = scaledBrowserW(), h = scaledBrowserH();
        // Example: on a frame where the window went from 1380x954 to 1400x954 browser pixels, only
        // the width differs, so resize is sent once and the cache is updated.
        if (force || w != lastBrowserW || h != lastBrowserH) {
            ProjectorBrowserManager.tryInvoke(browser, "resize", w, h);
            lastBrowserW = w; lastBrowserH = h;
        }
    }

    // ── Rendering ───────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Checked every frame so a window resize reaches the browser even between init calls.
        resizeBrowser(false);
        int spw = settingsPanelW();
        int settingsX = this.width - spw;

        // Darken entire screen
        g.fill(0, 0, this.width, this.height, 0xF10A0C10);
        // Darken settings panel
        g.fill(settingsX, 0, this.width, this.height, 0xE3161D25);

        // ── Tab bar (above browser) ──
        renderTabBar(g, mouseX, mouseY, settingsX);

        // ── Toolbar background (below tab bar, browser side only) ──
        g.fill(0, TAB_BAR_H, settingsX, TOP_H, 0xE3161D25);

        // ── Settings labels ──
        int labelY = TOP_H + 6;
        // Label y values step 50, 32, 32, 32, matching the widget rows built in init.
        g.drawString(this.font, "URL:",
                settingsX + PAD, labelY, 0xCCDDEE, false);
        labelY += 50;
        g.drawString(this.font, Component.translatable("iv.draw.projector.distance"),
                settingsX + PAD, labelY, 0xCCDDEE, false);
        labelY += 32;
        g.drawString(this.font, Component.translatable("iv.draw.projector.width"),
                settingsX + PAD, labelY, 0xCCDDEE, false);
        labelY += 32;
        g.drawString(this.font, Component.translatable("iv.draw.projector.height"),
                settingsX + PAD, labelY, 0xCCDDEE, false);
        labelY += 32;
        g.drawString(this.font, Component.translatable("iv.draw.projector.angle"),
                settingsX + PAD, labelY, 0xCCDDEE, false);

        // ── Browser viewport (left side, below toolbar) ──
        int bx = browserX(), by = browserY(), bw = browserW(), bh = browserH();
        // A dark backdrop fills the viewport, so the area is visible before the browser has a
        // texture.
        g.fill(bx, by, bx + bw, by + bh, 0xFF0B0E12);
        if (browser != null) {
            Integer textureId = getBrowserTextureId(browser);
            // A null id (reflection failed) or an id of 0 or less skips drawing and leaves only
            // the backdrop.
            if (textureId != null && textureId > 0) {
                renderBrowserTexture(g, textureId, bx, by, bw, bh);
            }
        } else if (!browserAvailable) {
            g.drawString(this.font, Component.translatable("iv.draw.projector.mcef_nicht_verfugbar"), bx + 10, by + 10, 0xFF4444, false);
        }

        // Vertical separator between browser and settings
        g.fill(settingsX - 1, 0, settingsX, this.height, 0xFF333844);

        // The widgets are drawn last so they sit over the panel fills drawn above.
        for (Renderable r : this.renderables) {
            r.render(g, mouseX, mouseY, partialTick);
        }
    }

    // ── Tab bar rendering ───────────────────────────────────────────────

    private void renderTabBar(GuiGraphics g, int mouseX, int mouseY, int maxX) {
        // Tab bar background
        g.fill(0, 0, maxX, TAB_BAR_H, 0xFF1A1D24);

        // The tab geometry here is repeated in handleTabBarClick; both must change together or
        // clicks will not match what is drawn.
        int tabCount = ProjectorBrowserManager.getTabCount(blockPos);
        int activeIdx = ProjectorBrowserManager.getActiveTabIndex(blockPos);
        int maxTabW = 120;
        int minTabW = 50;
        int closeW = 10;
        int plusBtnW = 20;
        int availableW = maxX - plusBtnW - 4;
        // Example: maxX 460 gives availableW 436. Two tabs give 218 each, capped to 120, so the
        // tabs start at x 2 and 123 and the plus button at 246. With many tabs the width floors at
        // 50.
        int tabW = tabCount > 0 ? Math.max(minTabW, Math.min(maxTabW, availableW / tabCount)) : maxTabW;

        int x = 2;
        // Tabs stop once the next one would pass availableW + 2; the tabs that do not fit are
        // neither drawn nor clickable.
        for (int i = 0; i < tabCount && x + tabW <= availableW + 2; i++) {
            boolean isActive = (i == activeIdx);
            boolean isHovered = mouseX >= x && mouseX < x + tabW && mouseY >= 2 && mouseY < TAB_BAR_H - 1;

            // Tab background
            int bgColor = isActive ? 0xFF2A3040 : (isHovered ? 0xFF222830 : 0xFF181C22);
            g.fill(x, 2, x + tabW, TAB_BAR_H - 1, bgColor);

            // Active tab top accent
            if (isActive) {
                g.fill(x, 1, x + tabW, 3, 0xFF4488CC);
            }

            // Tab title
            String title = ProjectorBrowserManager.getTabTitle(blockPos, i);
            if (title == null || title.isEmpty()) {
                // Tabs with no title yet are shown by 1-based position, for example "Tab 2".
                title = "Tab " + (i + 1);
            }
            // Keeps the title clear of the 10px close mark and 8px of padding.
            int maxTitleW = tabW - closeW - 8;
            String displayTitle = truncateTitle(title, maxTitleW);
            g.drawString(this.font, displayTitle, x + 4, 6, isActive ? 0xDDEEFF : 0x99AABB, false);

            // Close button (only if more than 1 tab)
            if (tabCount > 1) {
                // The close mark's hit area is the same rectangle that handleTabBarClick tests.
                int closeX = x + tabW - closeW - 2;
                boolean closeHovered = mouseX >= closeX && mouseX < closeX + closeW && mouseY >= 4 && mouseY < TAB_BAR_H - 3;
                g.drawString(this.font, "x", closeX + 2, 6, closeHovered ? 0xFF6666 : 0x666666, false);
            }

            // Separator
            g.fill(x + tabW, 4, x + tabW + 1, TAB_BAR_H - 3, 0xFF333844);

            // The extra 1 leaves room for the 1px separator drawn just before.
            x += tabW + 1;
        }

        // "+" button
        int plusX = x + 2;
        // The plus button follows the last drawn tab, so it moves as tabs are added or closed.
        boolean plusHovered = mouseX >= plusX && mouseX < plusX + plusBtnW && mouseY >= 2 && mouseY < TAB_BAR_H - 1;
        g.fill(plusX, 2, plusX + plusBtnW, TAB_BAR_H - 1, plusHovered ? 0xFF2A3040 : 0xFF1E2228);
        g.drawString(this.font, "+", plusX + 7, 6, plusHovered ? 0xDDEEFF : 0x88AABB, false);
    }

    /**
     * Returns the title unchanged when it fits; otherwise it drops characters from the end until
     * title plus ".." fits. For example, "Example Domain" in 40px loses characters one at a time
     * until the shortened text with ".." measures 40 or less.
     */
    private String truncateTitle(String title, int maxPixelWidth) {
        if (this.font.width(title) <= maxPixelWidth) return title;
        String ellipsis = "..";
        // The length check keeps at least three characters, so a very narrow tab can still get a
        // title wider than maxPixelWidth.
        while (title.length() > 3 && this.font.width(title + ellipsis) > maxPixelWidth) {
            title = title.substring(0, title.length() - 1);
        }
        return title + ellipsis;
    }

    // ── Browser viewport geometry ───────────────────────────────────────

    private int browserX() { return 0; }
    private int browserY() { return TOP_H; }
    /**
     * The -1 leaves the separator column at settingsX - 1 outside the viewport.
     */
    private int browserW() { return this.width - settingsPanelW() - 1; }
    private int browserH() { return this.height - TOP_H; }

    private boolean isInsideBrowser(double mx, double my) {
        return mx >= browserX() && mx < browserX() + browserW()
                && my >= browserY() && my < browserY() + browserH();
    }

    private boolean isInsideTabBar(double mx, double my) {
        // Spans the same width as the browser viewport and the top 20 rows.
        return mx >= 0 && mx < this.width - settingsPanelW() - 1
                && my >= 0 && my < TAB_BAR_H;
    }

    /**
     * Maps GUI x to browser pixels. Example: a 1920px window at GUI width 640 gives a factor of 3,
     * so mouse x 100 becomes 300.
     */
    private int scaledBX(double x) {
        double wW = Minecraft.getInstance().getWindow().getWidth(), gW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        return (int) Math.round((x - browserX()) * (wW / gW));
    }
    private int scaledBY(double y) {
        double wH = Minecraft.getInstance().getWindow().getHeight(), gH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        return (int) Math.round((y - browserY()) * (wH / gH));
    }
    private int scaledBrowserW() {
        double wW = Minecraft.getInstance().getWindow().getWidth(), gW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        // Never below 64 pixels, so a tiny window still gives the browser a usable size.
        return Math.max(64, (int) Math.round(browserW() * (wW / gW)));
    }
    private int scaledBrowserH() {
        double wH = Minecraft.getInstance().getWindow().getHeight(), gH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        return Math.max(64, (int) Math.round(browserH() * (wH / gH)));
    }

    // ── Input events ────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Tab bar click
        if (button == 0 && isInsideTabBar(mouseX, mouseY)) {
            // A left click in the bar never reaches the widgets or the browser; false is returned
            // when it hits empty bar space.
            return handleTabBarClick(mouseX, mouseY);
        }
        // Browser click
        if (browser != null && isInsideBrowser(mouseX, mouseY)) {
            // Clicking inside the browser gives it key focus, so keys stop going to the edit
            // boxes.
            browserFocused = true;
            ProjectorBrowserManager.tryInvoke(browser, "setFocus", true);
            // Button 1 is sent as 2, button 2 as 1, and every other button as 0.
            ProjectorBrowserManager.tryInvoke(browser, "sendMousePress", scaledBX(mouseX), scaledBY(mouseY), button == 1 ? 2 : (button == 2 ? 1 : 0));
            return true;
        }
        // Click outside browser — release focus
        browserFocused = false;
        // A click anywhere else drops browser focus before the widgets handle it, so typing then
        // goes to the edit boxes.
        if (browser != null) ProjectorBrowserManager.tryInvoke(browser, "setFocus", false);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Repeats renderTabBar's layout to find which tab, close mark or plus button was hit.
     */
    private boolean handleTabBarClick(double mouseX, double mouseY) {
        int tabCount = ProjectorBrowserManager.getTabCount(blockPos);
        int maxX = this.width - settingsPanelW() - 1;
        int maxTabW = 120;
        int minTabW = 50;
        int closeW = 10;
        int plusBtnW = 20;
        int availableW = maxX - plusBtnW - 4;
        int tabW = tabCount > 0 ? Math.max(minTabW, Math.min(maxTabW, availableW / tabCount)) : maxTabW;

        int x = 2;
        for (int i = 0; i < tabCount && x + tabW <= availableW + 2; i++) {
            if (mouseX >= x && mouseX < x + tabW) {
                // Check close button
                if (tabCount > 1) {
                    int closeX = x + tabW - closeW - 2;
                    // The close mark is tested before the tab body, so a click on it closes the
                    // tab instead of switching to it.
                    if (mouseX >= closeX && mouseX < closeX + closeW && mouseY >= 4 && mouseY < TAB_BAR_H - 3) {
                        closeTab(i);
                        return true;
                    }
                }
                // Switch to tab
                if (i != ProjectorBrowserManager.getActiveTabIndex(blockPos)) {
                    // Clicking the active tab is consumed but does nothing.
                    switchToTab(i);
                }
                return true;
            }
            x += tabW + 1;
        }

        // Check "+" button
        int plusX = x + 2;
        // Only x is tested here, because isInsideTabBar already limited y to the bar.
        if (mouseX >= plusX && mouseX < plusX + plusBtnW) {
            addNewTab();
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releases go to the browser while it has focus, even outside the viewport, so a drag that
        // started inside ends in the browser.
        if (browser != null && browserFocused) {
            ProjectorBrowserManager.tryInvoke(browser, "sendMouseRelease", scaledBX(mouseX), scaledBY(mouseY), button == 1 ? 2 : (button == 2 ? 1 : 0));
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Moves are forwarded while focused or hovering, so hover effects work without a click and
        // drags keep tracking outside the viewport.
        if (browser != null && (browserFocused || isInsideBrowser(mouseX, mouseY))) {
            ProjectorBrowserManager.tryInvoke(browser, "sendMouseMove", scaledBX(mouseX), scaledBY(mouseY));
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (browser != null && isInsideBrowser(mouseX, mouseY)) {
            // If the call with the raw double delta reports failure, it is retried with the delta
            // rounded to int, for example 1.0 to 1 and -0.4 to 0.
            if (!ProjectorBrowserManager.tryInvoke(browser, "sendMouseWheel", scaledBX(mouseX), scaledBY(mouseY), scrollY, 0))
                ProjectorBrowserManager.tryInvoke(browser, "sendMouseWheel", scaledBX(mouseX), scaledBY(mouseY), (int) Math.round(scrollY), 0);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The modifier flags are updated before normalization, so pressing the second key of the
        // AltGr pair is already seen as AltGr.
        updateModifierState(keyCode, true);
        if (browser != null && browserFocused) {
            int normMod = normalizeModifiers(keyCode, modifiers);
            ProjectorBrowserManager.tryInvoke(browser, "sendKeyPress", keyCode, (long) scanCode, normMod);
            // GLFW's character callback does not report these keys, so charTyped never sees them;
            // the matching control character is sent here instead.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                ProjectorBrowserManager.tryInvoke(browser, "sendKeyTyped", '\b', normMod);
            } else if (keyCode == GLFW.GLFW_KEY_DELETE) {
                ProjectorBrowserManager.tryInvoke(browser, "sendKeyTyped", '\u007f', normMod);
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                ProjectorBrowserManager.tryInvoke(browser, "sendKeyTyped", '\n', normMod);
            } else if (keyCode == GLFW.GLFW_KEY_TAB) {
                ProjectorBrowserManager.tryInvoke(browser, "sendKeyTyped", '\t', normMod);
            }
            // Every key is consumed while the browser has focus, including Escape, so the screen
            // only closes by keyboard after focus is released.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (browser != null && browserFocused) {
            ProjectorBrowserManager.tryInvoke(browser, "sendKeyRelease", keyCode, (long) scanCode, normalizeModifiers(keyCode, modifiers));
            // The flag is cleared after the release is sent, so the release of an AltGr key is
            // still normalized as AltGr.
            updateModifierState(keyCode, false);
            return true;
        }
        updateModifierState(keyCode, false);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A zero code point is not forwarded.
        if (browser != null && browserFocused && codePoint != 0) {
            ProjectorBrowserManager.tryInvoke(browser, "sendKeyTyped", codePoint, normalizeModifiers(0, modifiers));
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    private void updateModifierState(int keyCode, boolean down) {
        if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL) leftCtrlDown = down;
        if (keyCode == GLFW.GLFW_KEY_RIGHT_ALT) rightAltDown = down;
    }

    private int normalizeModifiers(int keyCode, int modifiers) {
        int result = modifiers;
        // Example: modifiers 0x7 (Shift, Control, Alt) become 0x1, because Control plus Alt counts
        // as AltGr and both bits are stripped, leaving only Shift.
        boolean isAltGr = (rightAltDown && leftCtrlDown) || ((modifiers & GLFW.GLFW_MOD_ALT) != 0 && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0);
        if (isAltGr) {
            result &= ~GLFW.GLFW_MOD_CONTROL;
            result &= ~GLFW.GLFW_MOD_ALT;
        }
        return result;
    }

    // ── IBrowserOwner callbacks ─────────────────────────────────────────

    @Override
    public void handleAddressChange(int id, String url) {
        // Browser navigation updates the field, the stored tab URL and the box, so the next
        // settings send carries the page actually shown.
        currentUrl = url;
        ProjectorBrowserManager.updateUrl(blockPos, url);
        if (urlBox != null) urlBox.setValue(currentUrl);
    }
    @Override public void handleTitleChange(int id, String title) {
        // Titles are stored for the active tab and appear in the tab bar on the next frame.
        ProjectorBrowserManager.updateActiveTitle(blockPos, title);
    }
    @Override public void handleLoadingStateChange(int id, boolean loading) {}

    @Override
    public void handlePopupRequest(int id, String url) {
        // Blank popup URLs are ignored. The others either open outside the game or become a new
        // tab, which is switched to only when the add succeeded.
        if (url != null && !url.isBlank()) {
            if (OptionalMcefBrowser.shouldOpenExternally(url)) {
                OptionalMcefBrowser.openExternal(URI.create(url));
            } else {
                // Open the popup in a new tab
                int newIdx = ProjectorBrowserManager.addTab(blockPos, url, scaledBrowserW(), scaledBrowserH());
                if (newIdx >= 0) switchToTab(newIdx);
            }
        }
    }

    @Override
    public boolean handleBeforeBrowse(int id, String url) {
        // Returns true only when the URL was handed off to open outside the game; otherwise false.
        if (OptionalMcefBrowser.shouldOpenExternally(url)) {
            OptionalMcefBrowser.openExternal(URI.create(url));
            return true;
        }
        return false;
    }

    // ── Close ───────────────────────────────────────────────────────────

    @Override
    public void onClose() {
        // Settings go out first so the final box values are sent; the browser is then unhooked and
        // the screen marked closed before it is dismissed.
        sendSettings();
        if (browser != null) {
            ProjectorBrowserManager.tryInvoke(browser, "setFocus", false);
            McefHookManager.unregister(browser);
        }
        ProjectorBrowserManager.setScreenOpen(blockPos, false);
        browser = null; browserFocused = false;
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(null);
        // The mouse is grabbed again only if no other screen opened in its place.
        if (mc.screen == null && mc.mouseHandler != null) {
            mc.mouseHandler.grabMouse();
        }
    }

    // ── Reflection helpers ──────────────────────────────────────────────

    private Integer getBrowserTextureId(Object b) {
        // Calls getRenderer and then getTextureID by reflection; any exception, including a
        // non-Integer result, returns null, and render then skips drawing.
        try { Object r = b.getClass().getMethod("getRenderer").invoke(b); return (Integer) r.getClass().getMethod("getTextureID").invoke(r); }
        catch (Exception e) { return null; }
    }

    private static final Set<Integer> configuredTextures = new HashSet<>();

    /**
     * Draws the browser texture as one quad over the viewport with the position-texture shader.
     */
    private void renderBrowserTexture(GuiGraphics g, int tid, int x, int y, int w, int h) {
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tid);

        // The texture is also bound directly so the filter settings that follow apply to it.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tid);

        configuredTextures.add(tid);
        // Nearest filtering keeps browser pixels sharp when the quad is scaled.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        Tesselator t = Tesselator.getInstance();
        BufferBuilder b = t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        // The vertices run bottom-left, bottom-right, top-right, top-left, with v 0 at the top
        // edge, so the page is drawn upright.
        b.addVertex(x, y + h, 0).setUv(0, 1);
        b.addVertex(x + w, y + h, 0).setUv(1, 1);
        b.addVertex(x + w, y, 0).setUv(1, 0);
        b.addVertex(x, y, 0).setUv(0, 0);
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Texture unit 0 is reset so later GUI drawing does not sample the browser texture.
        RenderSystem.setShaderTexture(0, 0);
    }
}
