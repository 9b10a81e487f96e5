/*
 * A Minecraft screen that shows MCEF browser pages in tabs. Each tab wraps a browser object that
 * is created and driven only through reflection. Its texture is drawn into a content rectangle
 * below a tab bar and a toolbar, and mouse and keyboard input is converted to framebuffer pixels
 * and forwarded to the active tab. Browser callbacks come in through the
 * McefHookManager.IBrowserOwner methods, are matched to tabs by the id the hook manager reports,
 * and either update a tab or send a URL to the external opener. A tab is registered with the hook
 * manager after it is created and unregistered before it is closed; Done or closing the last tab
 * closes every browser and returns to the parent screen.
 */
package com.fenravan.iv.client.browser;

import com.fenravan.iv.client.ui.VrrwButton;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VRRWMcefBrowserScreen extends Screen implements McefHookManager.IBrowserOwner {
    private static final Logger LOGGER = LoggerFactory.getLogger(VRRWMcefBrowserScreen.class);
    /**
     * Layout constants in GUI-scaled pixels; the tab bar, toolbar and content rectangle are all
     * derived from them.
     */
    private static final int PAD = 8;
    private static final int TAB_BAR_H = 24;
    private static final int TOOLBAR_H = 28;
    private static final int TAB_W = 152;
    private static final int TAB_GAP = 4;

    private final Screen parent;
    private final String initialTitle;
    private final String initialUrl;
    /**
     * Fixed at construction; when true, URLs accepted by isTrustedIdentityUrl stay in the in-game
     * browser instead of going to the external opener.
     */
    private final boolean allowSensitiveInApp;
    private final List<BrowserTab> tabs = new ArrayList<>();
    /**
     * Set when creating a browser fails; while it is non-null, init() will not try to open the
     * initial tab again.
     */
    private Throwable initError;
    /**
     * True after a click inside the content area and false after a click elsewhere; it decides
     * whether key, char and release events go to the page or to the screen.
     */
    private boolean browserFocused;
    /**
     * -1 means no active tab; getActiveTab also treats any out-of-range value as no tab.
     */
    private int activeTabIndex = -1;
    private String statusLine = "";

    /**
     * The last title and URL drawn, kept so the text components are rebuilt only when the text
     * changes rather than on every frame.
     */
    private String lastTitle = "";
    private String lastUrl = "";
    private net.minecraft.network.chat.Component cachedTitleComponent =
            net.minecraft.network.chat.Component.empty();
    private net.minecraft.network.chat.Component cachedUrlComponent =
            net.minecraft.network.chat.Component.empty();

    /**
     * Tracked from raw key codes because GLFW modifier bits do not tell left from right, and
     * normalizeModifiers needs left Ctrl together with right Alt.
     */
    private boolean leftCtrlDown;
    private boolean rightAltDown;

    public VRRWMcefBrowserScreen(Screen parent, String pageTitle, String url) {
        this(parent, pageTitle, url, false);
    }

    public VRRWMcefBrowserScreen(Screen parent, String pageTitle, String url, boolean allowSensitiveInApp) {
        super(Component.literal(pageTitle));
        this.parent = parent;
        this.initialTitle = pageTitle;
        this.initialUrl = url;
        this.allowSensitiveInApp = allowSensitiveInApp;
    }

    @Override
    protected void init() {
        super.init();
        int y = TAB_BAR_H + 4;
        addRenderableWidget(new VrrwButton(PAD, y, 54, 20,
                Component.translatable("iv.ui.vrrwmcef_browser.done"),
                b -> onClose(), -9443329));
        addRenderableWidget(new VrrwButton(PAD + 58, y, 58, 20,
                Component.translatable("iv.ui.vrrwmcef_browser.reload"),
                b -> reloadActive(), -9443329));
        addRenderableWidget(new VrrwButton(PAD + 120, y, 70, 20,
                Component.translatable("iv.ui.vrrwmcef_browser.close_tab"),
                b -> closeActiveTab(), -9443329));
        addRenderableWidget(new VrrwButton(PAD + 194, y, 110, 20,
                Component.translatable("iv.ui.vrrwmcef_browser.open_externally"),
                b -> openActiveExternally(), -9443329));
        if (tabs.isEmpty() && initError == null) {
            openNewTabInternal(initialUrl, initialTitle, true);
        }
        resizeAllBrowsers(true);
    }

    @Override
    public void onClose() {
        try {
            if (allowSensitiveInApp) {
                YouTubeWidgetLocalServer.notePotentialSessionChange();
            }
            for (BrowserTab tab : new ArrayList<>(tabs)) {
                closeBrowserTab(tab);
            }
            tabs.clear();
            activeTabIndex = -1;
        } finally {
            Minecraft.getInstance().setScreen(parent);
        }
    }

    @Override
    public void removed() {
        for (BrowserTab tab : new ArrayList<>(tabs)) {
            closeBrowserTab(tab);
        }
        tabs.clear();
        activeTabIndex = -1;
        super.removed();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        resizeAllBrowsers(false);
        // Translucent dark background over the whole screen.
        guiGraphics.fill(0, 0, width, height, -250999792);
        renderTabBar(guiGraphics, mouseX, mouseY);

        // Toolbar strip under the buttons.
        int toolbarY = TAB_BAR_H;
        guiGraphics.fill(0, toolbarY, width, toolbarY + TOOLBAR_H, -485090011);

        BrowserTab active = getActiveTab();
        if (active != null) {
            String title = active.displayTitle();
            String url = trimForBottomBar(active.url);
            if (!title.equals(lastTitle)) {
                lastTitle = title;
                cachedTitleComponent = Component.literal(title);
            }
            if (!url.equals(lastUrl)) {
                lastUrl = url;
                cachedUrlComponent = Component.literal(url);
            }
            guiGraphics.drawString(font, cachedTitleComponent, PAD + 310, toolbarY + 10, 15397887, false);
            guiGraphics.drawString(font, cachedUrlComponent, 8, height - 12, 8491683, false);
            int x = contentX();
            int y = contentY();
            int w = contentW();
            int h = contentH();
            // Pre-texture fallback: slightly lighter than background so things stand out.
            guiGraphics.fill(x, y, x + w, y + h, -16052718);
            Integer textureId = getBrowserTextureId(active.browser);
            if (textureId != null && textureId > 0) {
                renderBrowserTexture(guiGraphics, textureId, x, y, w, h);
            }
        }

        if (!statusLine.isEmpty()) {
            guiGraphics.drawString(font, statusLine, PAD, 56, 13228005, false);
        }
        for (Renderable widget : renderables) {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Keep empty — the panel renders itself in render().
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (handleTabBarClick(mouseX, mouseY)) return true;
        BrowserTab active = getActiveTab();
        if (active != null && isInsideBrowser(mouseX, mouseY)) {
            browserFocused = true;
            setBrowserFocus(active.browser, true);
            tryInvokeBest(active.browser, "sendMousePress", scaledX(mouseX), scaledY(mouseY), button == 1 ? 2 : (button == 2 ? 1 : 0));
            return true;
        }
        browserFocused = false;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        BrowserTab active = getActiveTab();
        if (active != null && browserFocused) {
            tryInvokeBest(active.browser, "sendMouseRelease", scaledX(mouseX), scaledY(mouseY), button == 1 ? 2 : (button == 2 ? 1 : 0));
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        BrowserTab active = getActiveTab();
        if (active != null && (browserFocused || isInsideBrowser(mouseX, mouseY))) {
            tryInvokeBest(active.browser, "sendMouseMove", scaledX(mouseX), scaledY(mouseY));
        }
        super.mouseMoved(mouseX, mouseY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        BrowserTab active = getActiveTab();
        if (active != null && isInsideBrowser(mouseX, mouseY)) {
            if (!tryInvokeBest(active.browser, "sendMouseWheel", scaledX(mouseX), scaledY(mouseY), scrollY, 0)) {
                tryInvokeBest(active.browser, "sendMouseWheel", scaledX(mouseX), scaledY(mouseY), (int) Math.round(scrollY), 0);
            }
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        updateModifierState(keyCode, true);
        BrowserTab active = getActiveTab();
        if (active != null && browserFocused) {
            int normMod = normalizeModifiers(keyCode, modifiers);
            tryInvokeBest(active.browser, "sendKeyPress", keyCode, (long) scanCode, normMod);
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                tryInvokeBest(active.browser, "sendKeyTyped", (char) 8, normMod);
            } else if (keyCode == GLFW.GLFW_KEY_DELETE) {
                tryInvokeBest(active.browser, "sendKeyTyped", (char) 127, normMod);
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                tryInvokeBest(active.browser, "sendKeyTyped", '\n', normMod);
            } else if (keyCode == GLFW.GLFW_KEY_TAB) {
                tryInvokeBest(active.browser, "sendKeyTyped", (char) 9, normMod);
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        // The modifier flags are cleared only after the release is sent, so the release itself is
        // normalized with the modifier still held.
        BrowserTab active = getActiveTab();
        if (active != null && browserFocused) {
            tryInvokeBest(active.browser, "sendKeyRelease", keyCode, (long) scanCode, normalizeModifiers(keyCode, modifiers));
            updateModifierState(keyCode, false);
            return true;
        }
        updateModifierState(keyCode, false);
        return super.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        BrowserTab active = getActiveTab();
        // A zero code point is dropped. Unlike the key handlers, this never falls back to the
        // screen and returns false when the page has no focus.
        if (active != null && browserFocused && codePoint != 0) {
            tryInvokeBest(active.browser, "sendKeyTyped", codePoint, normalizeModifiers(0, modifiers));
            return true;
        }
        return false;
    }

    private void updateModifierState(int keyCode, boolean down) {
        if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL) leftCtrlDown = down;
        if (keyCode == GLFW.GLFW_KEY_RIGHT_ALT) rightAltDown = down;
    }

    // AltGr arrives as Ctrl+Alt; strip both so the browser receives the plain typed character.
    private int normalizeModifiers(int keyCode, int modifiers) {
        // Either the tracked left Ctrl plus right Alt or both modifier bits together count as
        // AltGr. With Shift, Ctrl and Alt held (mods 1|2|4 = 7), the result is 1 and only Shift
        // remains. A deliberate Ctrl+Alt chord is stripped in the same way.
        int result = modifiers;
        boolean isAltGr = (rightAltDown && leftCtrlDown)
                || ((modifiers & GLFW.GLFW_MOD_ALT) != 0 && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0);
        if (isAltGr) {
            result &= ~GLFW.GLFW_MOD_CONTROL;
            result &= ~GLFW.GLFW_MOD_ALT;
        }
        return result;
    }

    // ── IBrowserOwner ──────────────────────────────────────────────────────────

    @Override
    public void handleAddressChange(int id, String url) {
        // Callbacks for ids that match no tab are ignored. The tab always records the new URL. In
        // sensitive mode, identity URLs only set the status line and return early, which skips the
        // external check; any other URL that shouldOpenExternally accepts is handed to the system
        // opener while the tab keeps the address.
        BrowserTab t = findTab(id);
        if (t != null) {
            t.url = url;
            if (allowSensitiveInApp && isTrustedIdentityUrl(url)) {
                URI identityUri = URI.create(url);
                if (OptionalMcefBrowser.isGoogleOrYouTubeSensitiveHost(identityUri)) {
                    YouTubeWidgetLocalServer.notePotentialSessionChange();
                    statusLine = "YouTube-/Google-Seite im In-Game-Browser aktiv";
                } else statusLine = "Twitch-Anmeldung im In-Game-Browser aktiv";
                return;
            }
            if (OptionalMcefBrowser.shouldOpenExternally(url)) {
                OptionalMcefBrowser.openExternal(URI.create(url));
                statusLine = "Opened externally: " + shortHost(url);
            }
        }
    }

    @Override
    public void handleTitleChange(int id, String title) {
        BrowserTab t = findTab(id);
        if (t != null) t.title = title;
    }

    @Override
    public void handleLoadingStateChange(int id, boolean loading) {
        BrowserTab t = findTab(id);
        if (t != null) t.loading = loading;
    }

    @Override
    public void handlePopupRequest(int id, String url) {
        // Blank or null popup URLs are dropped. Every other popup becomes a new active tab unless
        // it is neither an identity URL in sensitive mode nor refused by shouldOpenExternally, in
        // which case it goes to the external opener.
        if (url == null || url.isBlank()) return;
        if (allowSensitiveInApp && isTrustedIdentityUrl(url)) {
            openNewTabInternal(url, shortHost(url), true);
            return;
        }
        if (OptionalMcefBrowser.shouldOpenExternally(url)) {
            OptionalMcefBrowser.openExternal(URI.create(url));
        } else {
            openNewTabInternal(url, shortHost(url), true);
        }
    }

    @Override
    public boolean handleBeforeBrowse(int id, String url) {
        // Returns true only when the URL was handed to the external opener. Identity URLs in
        // sensitive mode return false even if URI parsing fails, because that failure is caught
        // inside.
        if (allowSensitiveInApp && isTrustedIdentityUrl(url)) {
            try {
                if (OptionalMcefBrowser.isGoogleOrYouTubeSensitiveHost(URI.create(url))) {
                    YouTubeWidgetLocalServer.notePotentialSessionChange();
                }
            } catch (Exception ignored) {
            }
            return false;
        }
        if (OptionalMcefBrowser.shouldOpenExternally(url)) {
            OptionalMcefBrowser.openExternal(URI.create(url));
            return true;
        }
        return false;
    }

    private boolean isTrustedIdentityUrl(String rawUrl) {
        // URI.create throws on null or malformed input, and the catch turns that into false. The
        // base check must pass first; then a Twitch host or subdomain, or a host containing a
        // YouTube domain string, is accepted outright. Otherwise host, path and query are joined
        // and searched for keywords, for example host example.com with path /v2/signin gives
        // "example.com/v2/signin?", which contains "signin".
        try {
            URI uri = URI.create(rawUrl);
            if (!OptionalMcefBrowser.isTrustedInAppIdentityUri(uri)) return false;
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(java.util.Locale.ROOT);
            if (host.equals("twitch.tv") || host.endsWith(".twitch.tv")) return true;
            if (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("youtube-nocookie.com")) return true;
            String full = (host
                    + (uri.getPath() == null ? "" : uri.getPath())
                    + "?" + (uri.getRawQuery() == null ? "" : uri.getRawQuery()))
                    .toLowerCase(java.util.Locale.ROOT);
            return full.contains("servicelogin")
                    || full.contains("signin")
                    || full.contains("oauth")
                    || full.contains("identifier")
                    || full.contains("youtube");
        } catch (Exception ignored) {
            return false;
        }
    }

    private void openNewTabInternal(String url, String title, boolean activate) {
        // Null or empty URLs are ignored without any log entry; other URLs not starting with http
        // or https are logged and refused.
        if (url == null || url.isEmpty()) return;
        // Only http/https URLs are handed to MCEF createBrowser.
        String lower = url.toLowerCase(java.util.Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            LOGGER.warn("MCEF openNewTabInternal refused — non-http(s) scheme: {}", url);
            return;
        }
        try {
            // Hooks are installed before the browser exists, and the tab is added to the list
            // before registering, so callbacks that arrive through findTab can already find it.
            // Any reflection failure is stored in initError instead of being thrown.
            McefHookManager.installIfNeeded();
            java.lang.reflect.Method create = Class.forName("com.cinemamod.mcef.MCEF")
                    .getMethod("createBrowser", String.class, boolean.class);
            Object b = create.invoke(null, url, false);
            BrowserTab tab = new BrowserTab(b, url, title);
            tabs.add(tab);
            if (activate) activeTabIndex = tabs.size() - 1;
            McefHookManager.register(b, this);
            resizeBrowser(tab, true);
        } catch (Exception e) {
            initError = e;
            LOGGER.error("MCEF tab init failed", e);
        }
    }

    private void closeBrowserTab(BrowserTab tab) {
        // The closed flag makes repeated calls no-ops. Unregistering first stops callbacks for a
        // browser that is being torn down.
        if (tab == null || tab.closed) return;
        tab.closed = true;
        McefHookManager.unregister(tab.browser);
        tryInvokeBest(tab.browser, "close");
    }

    private BrowserTab findTab(int id) {
        // A linear scan comparing the id the hook manager reports for each tab's browser; the
        // first match wins.
        for (BrowserTab t : tabs) {
            if (McefHookManager.getBrowserId(t.browser) == id) return t;
        }
        return null;
    }

    private BrowserTab getActiveTab() {
        return activeTabIndex >= 0 && activeTabIndex < tabs.size() ? tabs.get(activeTabIndex) : null;
    }

    private void reloadActive() {
        // Reloads by loading the tab's stored URL, which is the last address the page reported.
        BrowserTab a = getActiveTab();
        if (a != null) tryInvokeBest(a.browser, "loadURL", a.url);
    }

    private void openActiveExternally() {
        BrowserTab a = getActiveTab();
        if (a != null) OptionalMcefBrowser.openExternal(URI.create(a.url));
    }

    private void closeActiveTab() {
        // Example: with three tabs and index 2 active, the removal leaves two tabs and the index
        // is clamped to min(2, 1) = 1. With index 0 active, the index stays 0 and now points at
        // the former second tab. Removing the last tab closes the whole screen.
        if (activeTabIndex >= 0) {
            BrowserTab t = tabs.remove(activeTabIndex);
            closeBrowserTab(t);
            if (tabs.isEmpty()) onClose();
            else activeTabIndex = Math.min(activeTabIndex, tabs.size() - 1);
        }
    }

    private void resizeAllBrowsers(boolean force) {
        for (BrowserTab t : tabs) resizeBrowser(t, force);
    }

    /**
     * lastW and lastH start at -1, so the first non-forced call always sends a resize. Sizes are
     * in framebuffer pixels, so the page renders at the window's native resolution.
     */
    private void resizeBrowser(BrowserTab t, boolean force) {
        int w = scaledWidth();
        int h = scaledHeight();
        if (force || w != t.lastW || h != t.lastH) {
            tryInvokeBest(t.browser, "resize", w, h);
            t.lastW = w;
            t.lastH = h;
        }
    }

    // ── Layout ─────────────────────────────────────────────────────────────────

    private int contentX() {
        return PAD;
    }

    // Content starts below the tab bar and toolbar with an 8 px gap.
    private int contentY() {
        // With the current constants this is 24 + 28 + 8 = 60.
        return TAB_BAR_H + TOOLBAR_H + 4 + 4;
    }

    private int contentW() {
        return width - PAD * 2;
    }

    private int contentH() {
        // Leaves PAD and 10 more pixels at the bottom for the URL line drawn at height - 12; for
        // example, a GUI height of 240 gives 240 - 60 - 18 = 162.
        return height - contentY() - PAD - 10;
    }

    private boolean isInsideBrowser(double mx, double my) {
        // Bounds include the left and top edges and exclude the right and bottom edges.
        return mx >= contentX() && mx < contentX() + contentW() && my >= contentY() && my < contentY() + contentH();
    }

    private int scaledX(double x) {
        // Converts a GUI x to a framebuffer x relative to the content origin. At GUI scale 2
        // (window 1920, GUI 960), mouse x 108 becomes (108 - 8) * 2 = 200. scaledY does the same
        // vertically from contentY.
        double winW = Minecraft.getInstance().getWindow().getWidth();
        double guiW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        return (int) Math.round((x - contentX()) * (winW / guiW));
    }

    private int scaledY(double y) {
        double winH = Minecraft.getInstance().getWindow().getHeight();
        double guiH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        return (int) Math.round((y - contentY()) * (winH / guiH));
    }

    private int scaledWidth() {
        // The content size multiplied by the same window-to-GUI ratio, for example a content width
        // of 944 at scale 2 gives 1888 pixels. These values are what resizeBrowser sends.
        double winW = Minecraft.getInstance().getWindow().getWidth();
        double guiW = Minecraft.getInstance().getWindow().getGuiScaledWidth();
        return (int) Math.round(contentW() * (winW / guiW));
    }

    private int scaledHeight() {
        double winH = Minecraft.getInstance().getWindow().getHeight();
        double guiH = Minecraft.getInstance().getWindow().getGuiScaledHeight();
        return (int) Math.round(contentH() * (winH / guiH));
    }

    // ── Utility ────────────────────────────────────────────────────────────────

    private void setBrowserFocus(Object b, boolean f) {
        tryInvokeBest(b, "setFocus", f);
    }

    private Integer getBrowserTextureId(Object b) {
        try {
            // Reads getRenderer().getTextureID() by reflection; any missing method, null renderer
            // or cast failure yields null, and render then keeps the fallback fill.
            Object r = b.getClass().getMethod("getRenderer").invoke(b);
            return (Integer) r.getClass().getMethod("getTextureID").invoke(r);
        } catch (Exception e) {
            return null;
        }
    }

    private static final Set<Integer> configuredTextures = new HashSet<>();

    private void renderBrowserTexture(GuiGraphics g, int tid, int x, int y, int w, int h) {
        // The scissor clips the quad to the content rectangle and is turned off again at the end
        // of this method.
        enableBrowserScissor(x, y, w, h);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, tid);

        // glTexParameteri acts on whichever texture is currently bound, so the browser texture is
        // bound directly before its filters are set.
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, tid);
        configuredTextures.add(tid);

        // Nearest-neighbour sampling for the browser texture.
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        Tesselator t = Tesselator.getInstance();
        BufferBuilder b = t.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        Matrix4f matrix = g.pose().last().pose();
        // Corner alignment: map UV (0,0)-(1,1) to the exact pixel bounds [x, y, x+w, y+h].
        b.addVertex(matrix, (float) x, (float) y + h, 0.0f).setUv(0.0f, 1.0f); // bottom-left
        b.addVertex(matrix, (float) x + w, (float) y + h, 0.0f).setUv(1.0f, 1.0f); // bottom-right
        b.addVertex(matrix, (float) x + w, (float) y, 0.0f).setUv(1.0f, 0.0f); // top-right
        b.addVertex(matrix, (float) x, (float) y, 0.0f).setUv(0.0f, 0.0f); // top-left
        BufferUploader.drawWithShader(b.buildOrThrow());
        // Clears shader texture slot 0 after the draw so later GUI drawing does not sample the
        // browser texture.
        RenderSystem.setShaderTexture(0, 0);
        RenderSystem.disableScissor();
    }

    private void enableBrowserScissor(int x, int y, int w, int h) {
        Window window = Minecraft.getInstance().getWindow();
        // Scale factors from GUI to framebuffer pixels. With a window height of 1080 at GUI height
        // 540 (sy = 2), y = 60 and h = 162 give a bottom edge of 1080 - 222 * 2 = 636. Width and
        // height are kept at least 1.
        double sx = (double) window.getWidth() / (double) window.getGuiScaledWidth();
        double sy = (double) window.getHeight() / (double) window.getGuiScaledHeight();
        // Scissor works in framebuffer pixels with the origin at the bottom-left.
        RenderSystem.enableScissor(
                (int) Math.round(x * sx),
                (int) Math.round(window.getHeight() - (y + h) * sy),
                Math.max(1, (int) Math.round(w * sx)),
                Math.max(1, (int) Math.round(h * sy)));
    }

    /**
     * Calls the first public method with a matching name and argument count in the order
     * getMethods returns them, which is unspecified. It returns false when no method matches or
     * when the call throws, including on argument type mismatches; callers such as mouseScrolled
     * use that false to retry with other argument types.
     */
    private boolean tryInvokeBest(Object t, String name, Object... args) {
        try {
            for (java.lang.reflect.Method m : t.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    m.invoke(t, args);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    // ── Tab bar ────────────────────────────────────────────────────────────────

    private void renderTabBar(GuiGraphics g, int mx, int my) {
        // Tabs are placed left to right at PAD + i * 156 with no wrapping, so tabs past the screen
        // width are drawn off screen.
        g.fill(0, 0, width, TAB_BAR_H, -300804581);
        for (int i = 0; i < tabs.size(); i++) {
            BrowserTab t = tabs.get(i);
            int x = PAD + i * (TAB_W + TAB_GAP);
            int w = TAB_W;
            int h = 20;
            g.fill(x, 2, x + w, 2 + h, i == activeTabIndex ? -14735309 : -871163874);
            g.drawString(font, truncateLabel(t.displayTitle()),
                    x + 6, 9,
                    i == activeTabIndex ? 16055039 : 12109524,
                    false);
        }
    }

    private boolean handleTabBarClick(double mx, double my) {
        // Only the strip from y 2 up to but not including 22 counts. For example, x = 170 falls in
        // tab 1, which spans 164 to 315, and that tab becomes active.
        if (my < 2 || my >= 2 + 20) return false;
        for (int i = 0; i < tabs.size(); i++) {
            int x = PAD + i * (TAB_W + TAB_GAP);
            if (mx >= x && mx < x + TAB_W) {
                activeTabIndex = i;
                return true;
            }
        }
        return false;
    }

    private String truncateLabel(String l) {
        // Labels over 18 characters are cut to 15 plus "...", so the result is at most 18
        // characters; trimForBottomBar does the same with 120 and 117.
        return l != null && l.length() > 18 ? l.substring(0, 15) + "..." : l;
    }

    private String trimForBottomBar(String u) {
        return u != null && u.length() > 120 ? u.substring(0, 117) + "..." : u;
    }

    private String shortHost(String u) {
        try {
            // getHost returns null for URIs without a host; a parse failure returns the raw
            // string.
            return URI.create(u).getHost();
        } catch (Exception e) {
            return u;
        }
    }

    /**
     * Per-tab state. url and title change through browser callbacks, closed guards against closing
     * twice, and lastW and lastH record the last size sent to the browser.
     */
    private static final class BrowserTab {
        private final Object browser;
        private String url;
        private String title;
        private boolean loading = true;
        private boolean closed;
        private int lastW = -1;
        private int lastH = -1;

        private BrowserTab(Object b, String u, String t) {
            this.browser = b;
            this.url = u;
            this.title = t;
        }

        private String displayTitle() {
            // Falls back to the URL while the title is null or blank, for example before the page
            // reports one.
            return title != null && !title.isBlank() ? title : url;
        }
    }
}
