/*
 * Shows a video player on the title screen inside an optional embedded MCEF browser. The browser
 * is reached through reflection, and text placeholders take its place while the runtime is not
 * ready, the panel is too small, or creation failed. The browser object, its loaded URL and size,
 * the video ID and the community ("kick") mode flag are static and shared by every instance. Each
 * instance records the session epoch, mode and platform revision it last saw, and reloads when any
 * of them changes. Each frame refreshes the mode, creates the browser if needed, loads and resizes
 * it, then draws its texture as a quad. Input and navigation callbacks are forwarded to the
 * browser or routed elsewhere, and static sizing helpers feed the title-screen layout.
 */
package com.fenravan.iv.client.browser;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.network.chat.Component;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TitleScreenFeaturesWidget extends AbstractWidget implements McefHookManager.IBrowserOwner {
    private static final Logger LOGGER = LoggerFactory.getLogger(TitleScreenFeaturesWidget.class);
    /**
     * Video shown at first start and again after closeBrowser resets the shared ID.
     */
    private static final String DEFAULT_VIDEO_ID = "DT9TnlPTEnY";
    /**
     * Minimum player size in physical pixels, not GUI units; it is checked by
     * meetsPlayerMinimumSize and converted by the minimumOuter helpers.
     */
    private static final int PLAYER_VIEWPORT_WIDTH = 200;
    private static final int PLAYER_VIEWPORT_HEIGHT = 200;

    /**
     * Static, so every widget instance drives the same browser. ensureBrowser creates it and
     * closeBrowser clears it.
     */
    private static Object browser;
    /**
     * While non-null, ensureBrowser makes no new creation attempt. It is cleared when the runtime
     * state changes to READY or when closeBrowser runs.
     */
    private static Throwable initError;
    /**
     * Last physical size passed to the browser's resize. -1 means no resize has been sent, so the
     * first comparison in doResize always differs.
     */
    private static volatile int sharedBrowserWidth = -1;
    private static volatile int sharedBrowserHeight = -1;
    /**
     * URL the shared browser was last told to load. loadCurrentWidgetUrlIfNeeded compares against
     * it, so a second instance with the same URL does not reload.
     */
    private static volatile String sharedLoadedWidgetUrl;
    /**
     * Seeds currentVideoId of newly built instances, so a new widget keeps the video the previous
     * one showed.
     */
    private static volatile String sharedCurrentVideoId = DEFAULT_VIDEO_ID;
    /**
     * Volatile because it is written inside the fetch callback in refreshMode and read on the
     * render and input paths.
     */
    private static volatile boolean sharedKickMode = false;
    private static volatile String sharedKickSlug = "";
    /**
     * Time the last mode fetch started. 0 makes the next refreshMode fetch immediately.
     */
    private static volatile long lastModeFetchAt;
    private static final long MODE_TTL_MS = 60_000L;
    /**
     * Set by a click inside the video. Key, char and release events are forwarded only while it is
     * true.
     */
    private boolean focusedInBrowser;
    /**
     * Limits the error log to the first render failure. It is reset when the runtime becomes READY
     * again.
     */
    private boolean renderFailureLogged;
    /**
     * Starts at NOT_INSTALLED, so a first frame with READY counts as a transition and clears
     * initError.
     */
    private OptionalMcefBrowser.RuntimeState lastRuntimeState = OptionalMcefBrowser.RuntimeState.NOT_INSTALLED;
    /**
     * Held-key state tracked by keyPressed and keyReleased for AltGr detection in
     * normalizeModifiers.
     */
    private boolean leftCtrlDown;
    private boolean rightAltDown;
    private String currentVideoId = sharedCurrentVideoId;
    /**
     * Field initializers run in order, so this URL is built from the shared mode and video ID as
     * they are at construction.
     */
    private String currentWidgetUrl = buildActiveWidgetUrl();
    private long lastSeenSessionEpoch = YouTubeWidgetLocalServer.currentSessionEpoch();
    private boolean lastSeenKickMode = sharedKickMode;
    private long lastSeenPlatformRevision = VrrwCommunityPlatform.selectionRevision();
    /**
     * Registration as callback owner waits until the hook manager reports a browser ID other than
     * -1, so it may happen frames after creation.
     */
    private boolean browserRegistered;

    public TitleScreenFeaturesWidget(int x, int y, int width, int height) {
        super(x, y, width, height, Component.translatable("iv.ui.title_screen_features_widget.vrrw_trailer"));
    }

    /**
     * Any Throwable from the real render is logged once and replaced by a translucent fill. The
     * finally block resets GL state on both paths, so a scissor set halfway cannot leak into later
     * GUI drawing.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        try {
            renderWidgetSafely(graphics, mouseX, mouseY, partialTicks);
        } catch (Throwable t) {
            if (!renderFailureLogged) {
                renderFailureLogged = true;
                LOGGER.error("Title-screen video widget failed; using a static placeholder", t);
            }
            graphics.fill(getX(), getY(), getX() + this.width, getY() + this.height, 0xE010141A);
        } finally {
            resetRenderState();
        }
    }

    private void renderWidgetSafely(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // Mode refresh and reload run first, so the size and URL checks below see the current
        // mode.
        refreshMode();
        reloadIfModeChanged();

        Font font = Minecraft.getInstance().font;
        int x = getX();
        int y = getY();
        int contentX = x;
        int contentY = y;
        int contentWidth = Math.max(1, this.width);
        int contentHeight = Math.max(1, this.height);
        OptionalMcefBrowser.RuntimeState runtimeState = OptionalMcefBrowser.getRuntimeState();
        // A change to READY clears initError so ensureBrowser tries again, and re-arms the failure
        // log.
        if (runtimeState != lastRuntimeState) {
            lastRuntimeState = runtimeState;
            if (runtimeState == OptionalMcefBrowser.RuntimeState.READY) {
                initError = null;
                renderFailureLogged = false;
            }
        }

        // The placeholder texts are user-facing German messages for each non-ready runtime state.
        // READY cannot reach the switch and falls into the empty default.
        if (runtimeState != OptionalMcefBrowser.RuntimeState.READY) {
            switch (runtimeState) {
                case NOT_INSTALLED -> renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                        "MCEF nicht installiert", "Lege die passende MCEF-NeoForge-JAR in den mods-Ordner.");
                case STARTING -> renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                        "MCEF erkannt", "Browser-Laufzeit wird geladen – das Video startet automatisch.");
                case FAILED -> renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                        "MCEF erkannt – Laufzeitfehler", "Nutze im KI-/Browser-Setup die MCEF-Reparatur.");
                default -> {
                }
            }
            return;
        }

        // In community mode an undersized panel closes the shared browser entirely; mouseClicked
        // then opens the separate viewer screen instead. In YouTube mode the browser is kept and
        // only hidden.
        if (!meetsPlayerMinimumSize(contentWidth, contentHeight)) {
            if (sharedKickMode && browser != null) {
                closeBrowser();
            }
            renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                    sharedKickMode ? VrrwCommunityPlatform.selectedName() : "YouTube", VrrwCommunityUi.t("open_stream_chat"));
            return;
        }

        ensureBrowser();
        // A null browser with a null initError means creation is pending or hit a transient
        // startup failure, so "loading" is shown. A stored error shows the failure texts.
        if (browser == null) {
            String subtitle = initError == null ? VrrwCommunityUi.t("mod_stream_intro") : VrrwCommunityUi.t("request_failed");
            renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                    initError == null ? VrrwCommunityUi.t("loading") : VrrwCommunityUi.t("open_stream_chat"), subtitle);
            return;
        }

        if (!sharedKickMode) {
            YouTubeWidgetLocalServer.ensureVideoMetaFetch(currentVideoId);
        }
        // Runs the mode check once more, then forces a reload of the same URL when the local
        // server's session epoch has changed.
        reloadIfSharedSessionChanged();
        loadCurrentWidgetUrlIfNeeded();
        resizeIfNeeded(contentWidth, contentHeight);

        Integer textureId = getTextureId(browser);
        // A missing or non-positive texture ID means the browser has not produced a frame yet.
        if (textureId != null && textureId > 0) {
            renderTexture(graphics, textureId, contentX, contentY, contentWidth, contentHeight);
        } else {
            renderPlaceholder(graphics, font, contentX, contentY, contentWidth, contentHeight,
                    "Video wird geladen...", VrrwCommunityUi.t("open_stream_chat"));
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!this.isActive() || !this.visible) {
            return false;
        }
        // A left click on the video in community mode, with no usable embedded player, opens the
        // dedicated viewer screen with the current screen as parent.
        if (button == 0 && sharedKickMode && isInsideVideo(mouseX, mouseY)
                && (browser == null || !meetsPlayerMinimumSize(width, height))) {
            Minecraft.getInstance().setScreen(new CommunityLiveViewerScreen(Minecraft.getInstance().screen, VrrwCommunityPlatform.selectedId()));
            return true;
        }
        // A click inside the video focuses the browser, and the press is sent in physical pixels
        // relative to the inner edge.
        if (browser != null && isInsideVideo(mouseX, mouseY) && meetsPlayerMinimumSize(width, height)) {
            focusedInBrowser = true;
            setBrowserFocus(browser, true);
            tryInvoke(browser, "sendMousePress", scaledVX(mouseX), scaledVY(mouseY), translateMouseButton(button));
            return true;
        }
        // A click elsewhere removes focus and returns false, so other widgets can handle it.
        focusedInBrowser = false;
        if (browser != null) {
            setBrowserFocus(browser, false);
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release is forwarded whenever focused, even outside the video, so a drag that leaves
        // the panel still ends inside the browser.
        if (browser != null && focusedInBrowser) {
            tryInvoke(browser, "sendMouseRelease", scaledVX(mouseX), scaledVY(mouseY), translateMouseButton(button));
            return true;
        }
        return false;
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        // Moves are forwarded without needing focus, so hover effects work before a click.
        if (browser != null && isInsideVideo(mouseX, mouseY)) {
            tryInvoke(browser, "sendMouseMove", scaledVX(mouseX), scaledVY(mouseY), 0);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        if (browser == null || !isInsideVideo(mouseX, mouseY)) {
            return false;
        }
        // tryInvoke matches only name and argument count, so a type mismatch makes the first call
        // fail and return false. The retry sends the delta rounded to int, for example 1.0 becomes
        // 1. The event is consumed either way.
        if (!tryInvoke(browser, "sendMouseWheel", scaledVX(mouseX), scaledVY(mouseY), deltaY, 0)) {
            tryInvoke(browser, "sendMouseWheel", scaledVX(mouseX), scaledVY(mouseY), (int) Math.round(deltaY), 0);
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Modifier keys are tracked before the focus check, so the AltGr state stays correct while
        // the browser is unfocused.
        if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL) {
            leftCtrlDown = true;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT_ALT) {
            rightAltDown = true;
        }
        if (browser != null && focusedInBrowser) {
            int normalizedModifiers = normalizeModifiers(modifiers);
            // The scan code is widened to long for the reflective call.
            tryInvoke(browser, "sendKeyPress", keyCode, (long) scanCode, normalizedModifiers);
            // These keys produce no charTyped event, so their control character is typed here:
            // backspace, 127 for delete, newline for both Enter keys, and tab.
            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                tryInvoke(browser, "sendKeyTyped", '\b', normalizedModifiers);
            } else if (keyCode == GLFW.GLFW_KEY_DELETE) {
                tryInvoke(browser, "sendKeyTyped", (char) 127, normalizedModifiers);
            } else if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                tryInvoke(browser, "sendKeyTyped", '\n', normalizedModifiers);
            } else if (keyCode == GLFW.GLFW_KEY_TAB) {
                tryInvoke(browser, "sendKeyTyped", '\t', normalizedModifiers);
            }
            // Every key is consumed while the browser has focus.
            return true;
        }
        return false;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_LEFT_CONTROL) {
            leftCtrlDown = false;
        }
        if (keyCode == GLFW.GLFW_KEY_RIGHT_ALT) {
            rightAltDown = false;
        }
        if (browser != null && focusedInBrowser) {
            tryInvoke(browser, "sendKeyRelease", keyCode, (long) scanCode, normalizeModifiers(modifiers));
            return true;
        }
        return false;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // A NUL code point is dropped and left to other handlers.
        if (browser != null && focusedInBrowser && codePoint != 0) {
            tryInvoke(browser, "sendKeyTyped", codePoint, normalizeModifiers(modifiers));
            return true;
        }
        return false;
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
    }

    @Override
    public void handleAddressChange(int browserId, String url) {
        // Blank addresses are ignored.
        if (url == null || url.isBlank()) {
            return;
        }
        // Addresses of the widget's own pages need no reaction.
        if (YouTubeWidgetLocalServer.isLocalWidgetUrl(url) || isTrustedCommunityViewerUrl(url)) {
            return;
        }

        // A local action address inside the widget is replaced by a forced reload of the widget
        // URL; the action itself is opened from handleBeforeBrowse or handlePopupRequest.
        YouTubeWidgetLocalServer.LocalAction localAction = YouTubeWidgetLocalServer.resolveLocalAction(url);
        if (localAction != null) {
            loadCurrentWidgetUrlIfNeeded(true);
            return;
        }
        // In community mode any other address snaps the browser back to the player page.
        if (sharedKickMode) {
            loadCurrentWidgetUrlIfNeeded(true);
            return;
        }

        String lower = url.toLowerCase(Locale.ROOT);
        // Landing on the YouTube home page also reloads the widget. Any other address may switch
        // the current video.
        if (lower.equals("https://www.youtube.com/") || lower.equals("https://m.youtube.com/")) {
            loadCurrentWidgetUrlIfNeeded(true);
            return;
        }
        updateCurrentVideoFromUrl(url);
    }

    @Override
    public void handleTitleChange(int browserId, String title) {
        if (title == null || title.isBlank()) {
            return;
        }
        // The widget page reports the playing video through its title. For example "IVYT:abc?t=5"
        // becomes video "abc".
        if (title.startsWith("IVYT:")) {
            updateCurrentVideo(sanitizeVideoId(title.substring("IVYT:".length())));
            return;
        }
    }

    @Override
    public void handleLoadingStateChange(int browserId, boolean isLoading) {
        // Once a page finishes loading in YouTube mode, metadata for the current video is
        // requested.
        if (!isLoading && !sharedKickMode) {
            YouTubeWidgetLocalServer.ensureVideoMetaFetch(currentVideoId);
        }
    }

    @Override
    public boolean allowNativePopups() {
        // Native popups are refused in community mode, where handlePopupRequest sends links to the
        // system browser.
        return !sharedKickMode;
    }

    @Override
    public void handlePopupRequest(int browserId, String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        // Local actions win over every mode rule. Other popups go external in community mode and
        // to an in-game page otherwise.
        YouTubeWidgetLocalServer.LocalAction localAction = YouTubeWidgetLocalServer.resolveLocalAction(url);
        if (localAction != null) {
            openLocalAction(localAction);
            return;
        }
        if (sharedKickMode) {
            OptionalMcefBrowser.openExternal(URI.create(url));
            return;
        }
        openAuxPage("YouTube", URI.create(url));
    }

    @Override
    public boolean handleBeforeBrowse(int browserId, String url) {
        if (url == null || url.isBlank()) {
            return false;
        }
        // Local actions are checked before the own-page test, so a widget URL that is also an
        // action is intercepted.
        YouTubeWidgetLocalServer.LocalAction localAction = YouTubeWidgetLocalServer.resolveLocalAction(url);
        if (localAction != null) {
            openLocalAction(localAction);
            return true;
        }
        if (YouTubeWidgetLocalServer.isLocalWidgetUrl(url) || isTrustedCommunityViewerUrl(url)) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        // about: and data: pages stay inside the embedded browser.
        if (lower.startsWith("about:") || lower.startsWith("data:")) {
            return false;
        }
        if (sharedKickMode) {
            OptionalMcefBrowser.openExternal(URI.create(url));
            return true;
        }
        // The video is switched before routing, so a YouTube link both changes the widget's video
        // and opens in an in-game page.
        updateCurrentVideoFromUrl(url);
        if (isYouTubeDomain(lower)) {
            openAuxPage("YouTube", URI.create(url));
            return true;
        }
        // Links that OptionalMcefBrowser flags go to the system browser. All remaining links open
        // in-game under the title "Link".
        if (OptionalMcefBrowser.shouldOpenExternally(url)) {
            OptionalMcefBrowser.openExternal(URI.create(url));
            return true;
        }
        openAuxPage("Link", URI.create(url));
        return true;
    }

    private void openAuxPage(String title, URI uri) {
        // Sign-in pages for YouTube, Google or Twitch may load inside the game. The screen change
        // is queued with execute so it runs on the client thread.
        boolean allowSensitiveInApp = isSensitiveYouTubeNavigation(uri) || isTwitchIdentityNavigation(uri);
        Minecraft.getInstance().execute(() -> OptionalMcefBrowser.openPageOrExternal(
                Minecraft.getInstance().screen,
                title,
                uri,
                allowSensitiveInApp
        ));
    }

    private void openLocalAction(YouTubeWidgetLocalServer.LocalAction action) {
        if (action == null) {
            return;
        }
        // Actions marked external go to the system browser; the others open an in-game page with
        // the action's own title and sensitivity flag.
        if (action.openExternally) {
            Minecraft.getInstance().execute(() -> OptionalMcefBrowser.openExternal(action.uri));
            return;
        }
        Minecraft.getInstance().execute(() -> OptionalMcefBrowser.openPageOrExternal(
                Minecraft.getInstance().screen,
                action.title,
                action.uri,
                action.allowSensitiveInApp
        ));
    }

    private boolean isSensitiveYouTubeNavigation(URI uri) {
        if (uri == null) {
            return false;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery().toLowerCase(Locale.ROOT);
        // Every YouTube host counts as sensitive. Other hosts count only if OptionalMcefBrowser
        // flags them and host, path or query contain a sign-in keyword; for such a host, path
        // /ServiceLogin lowercases to "servicelogin" and matches.
        if (host.contains("youtube.com") || host.contains("youtu.be") || host.contains("youtube-nocookie.com")) {
            return true;
        }
        if (!OptionalMcefBrowser.isGoogleOrYouTubeSensitiveHost(uri)) {
            return false;
        }
        String full = host + path + "?" + query;
        return full.contains("servicelogin")
                || full.contains("signin")
                || full.contains("oauth")
                || full.contains("identifier")
                || full.contains("youtube");
    }

    private static boolean isTwitchIdentityNavigation(URI uri) {
        // Only https addresses on twitch.tv or a subdomain qualify, and they must also pass the
        // identity check.
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return (host.equals("twitch.tv") || host.endsWith(".twitch.tv"))
                && OptionalMcefBrowser.isTrustedInAppIdentityUri(uri);
    }

    private static boolean isTrustedCommunityViewerUrl(String rawUrl) {
        return CommunityPlayerLocalServer.isPlayerUrl(rawUrl);
    }

    private void ensureBrowser() {
        // A stored non-transient error blocks retries until READY is seen again or closeBrowser
        // runs.
        if (initError != null) {
            return;
        }
        if (browser != null) {
            // Registration may have failed right after creation because no ID was assigned yet, so
            // it is retried on each later call.
            if (!browserRegistered) {
                int id = McefHookManager.getBrowserId(browser);
                if (id != -1) {
                    McefHookManager.register(browser, this);
                    browserRegistered = true;
                }
            }
            return;
        }
        try {
            McefHookManager.installIfNeeded();
            // MCEF is looked up by class name, so this class still loads when the library is
            // absent.
            Method create = Class.forName("com.cinemamod.mcef.MCEF").getMethod("createBrowser", String.class, boolean.class);
            browser = create.invoke(null, currentWidgetUrl, false);
            browserRegistered = false;
            // Recording the initial URL stops loadCurrentWidgetUrlIfNeeded from loading it a
            // second time.
            sharedLoadedWidgetUrl = currentWidgetUrl;
            int id = McefHookManager.getBrowserId(browser);
            if (id != -1) {
                McefHookManager.register(browser, this);
                browserRegistered = true;
            }
            // A forced resize to the widget size gives the new browser a size even if the shared
            // size already matches.
            doResize(width, height, true);
        } catch (Throwable t) {
            Throwable root = unwrapBrowserFailure(t);
            // Failures while CEF is still starting leave initError null, so the next frame tries
            // again and shows "loading" meanwhile.
            if (isTransientMcefStartupFailure(root)) {
                initError = null;
                return;
            }
            initError = root;
            LOGGER.error("Could not create the MCEF title-screen video browser", root);
        }
    }

    private static Throwable unwrapBrowserFailure(Throwable failure) {
        Throwable current = failure;
        int depth = 0;
        // Peels off at most 12 nested reflection wrappers. An InvocationTargetException around an
        // IllegalStateException returns the IllegalStateException.
        while (current != null && depth++ < 12 && current instanceof InvocationTargetException invocation
                && invocation.getCause() != null) {
            current = invocation.getCause();
        }
        return current == null ? failure : current;
    }

    private static boolean isTransientMcefStartupFailure(Throwable failure) {
        // Nothing counts as transient unless MCEF is installed.
        if (failure == null || !OptionalMcefBrowser.isInstalled()) {
            return false;
        }
        // String.valueOf turns a null message into "null", so only the class name can match. For
        // example, a message "MCEF is initializing" matches "initializing".
        String text = (failure.getClass().getName() + ' ' + String.valueOf(failure.getMessage())).toLowerCase(Locale.ROOT);
        return text.contains("never initialized")
                || text.contains("not initialized")
                || text.contains("initializing")
                || text.contains("cef was never initialized");
    }

    private void loadCurrentWidgetUrlIfNeeded() {
        loadCurrentWidgetUrlIfNeeded(false);
    }

    private void loadCurrentWidgetUrlIfNeeded(boolean force) {
        if (browser == null || currentWidgetUrl == null || currentWidgetUrl.isBlank()) {
            return;
        }
        // The URL loads only when forced or when it differs from what the shared browser already
        // has.
        if (force || sharedLoadedWidgetUrl == null || !sharedLoadedWidgetUrl.equals(currentWidgetUrl)) {
            tryInvoke(browser, "loadURL", currentWidgetUrl);
            sharedLoadedWidgetUrl = currentWidgetUrl;
        }
    }

    private void resizeIfNeeded(int contentWidth, int contentHeight) {
        doResize(contentWidth, contentHeight, false);
    }

    private void doResize(int contentWidth, int contentHeight, boolean force) {
        if (browser == null) {
            return;
        }

        Window window = Minecraft.getInstance().getWindow();
        // Ratio of physical pixels to GUI units. With a window 1920 wide and a GUI width of 960
        // the scale is 2.0, so 150 GUI units become a 300-pixel browser.
        double scaleX = (double) window.getWidth() / (double) window.getGuiScaledWidth();
        double scaleY = (double) window.getHeight() / (double) window.getGuiScaledHeight();
        int targetWidth = Math.max(1, (int) Math.round(contentWidth * scaleX));
        int targetHeight = Math.max(1, (int) Math.round(contentHeight * scaleY));

        // resize is sent only on change, or when forced after creation.
        if (force || targetWidth != sharedBrowserWidth || targetHeight != sharedBrowserHeight) {
            tryInvoke(browser, "resize", targetWidth, targetHeight);
            sharedBrowserWidth = targetWidth;
            sharedBrowserHeight = targetHeight;
        }
    }

    private void reloadIfSharedSessionChanged() {
        reloadIfModeChanged();
        long currentSessionEpoch = YouTubeWidgetLocalServer.currentSessionEpoch();
        // The epoch changes when the local server starts a new session; the URL may be unchanged,
        // so the reload is forced.
        if (currentSessionEpoch == lastSeenSessionEpoch) {
            return;
        }
        lastSeenSessionEpoch = currentSessionEpoch;
        loadCurrentWidgetUrlIfNeeded(true);
    }

    private static String buildActiveWidgetUrl() {
        // The community player page is used in community mode; otherwise the YouTube widget page
        // for the shared video ID.
        return sharedKickMode
                ? CommunityPlayerState.playerUrl(VrrwCommunityPlatform.selectedId())
                : YouTubeWidgetLocalServer.buildWidgetUrl(sharedCurrentVideoId);
    }

    private void reloadIfModeChanged() {
        long platformRevision = VrrwCommunityPlatform.selectionRevision();
        String nextUrl = buildActiveWidgetUrl();
        // Any change of mode, platform selection or resulting URL forces a reload of the new URL.
        if (lastSeenKickMode == sharedKickMode
                && lastSeenPlatformRevision == platformRevision
                && nextUrl.equals(currentWidgetUrl)) {
            return;
        }
        lastSeenKickMode = sharedKickMode;
        lastSeenPlatformRevision = platformRevision;
        currentWidgetUrl = nextUrl;
        loadCurrentWidgetUrlIfNeeded(true);
    }

    public static void refreshMode() {
        long now = System.currentTimeMillis();
        // At most one fetch starts per 60 seconds. The time is stamped before the asynchronous
        // fetch, so calls made while it is in flight do not start another.
        if (now - lastModeFetchAt < MODE_TTL_MS) {
            return;
        }
        lastModeFetchAt = now;
        WixGroupsApiService.fetchKickChannel((info, error) -> {
            // A null result, such as after an error, keeps the previous mode.
            if (info == null) {
                return;
            }
            boolean changed = sharedKickMode != info.isKickMode();
            sharedKickSlug = info.channelSlug();
            sharedKickMode = info.isKickMode();
            if (changed) {
                // Titelbildschirm neu layouten, damit die Widget-Größe zum neuen Modus passt.
                Minecraft mc = Minecraft.getInstance();
                // The title screen is resized on the client thread, which rebuilds its layout with
                // sizes for the new mode.
                mc.execute(() -> {
                    if (mc.screen instanceof TitleScreen) {
                        mc.screen.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
                    }
                });
            }
        });
    }

    /**
     * Reports the shared community-mode flag; isCommunityMode below returns the same value.
     */
    public static boolean isKickMode() {
        return sharedKickMode;
    }

    public static boolean isCommunityMode() {
        return sharedKickMode;
    }

    public static int titleScreenBannerWidth(
            int screenWidth,
            int topPad,
            int newsX,
            int newsMinW,
            int sideGap,
            int centerRailTargetW,
            int targetBannerSide
    ) {
        // Space left after the news column, both gaps and the centre rail, at least 1. For a
        // 960-wide screen, top pad 10, news x 10, news width 100, gaps 8 and rail 40: 960 - 10 -
        // 166 = 784.
        int maxBannerSide = Math.max(1, screenWidth - topPad - (newsX + newsMinW + sideGap + centerRailTargetW + sideGap));
        if (!sharedKickMode) {
            return Math.min(targetBannerSide, maxBannerSide);
        }
        // Kick-Modus: möglichst viel Platz für Video + Chat nutzen.
        int newsComfortW = Math.round(newsMinW * 1.45f);
        int kickW = screenWidth - topPad - (newsX + newsComfortW + sideGap + centerRailTargetW + sideGap);
        int preferred = Math.max(Math.min(targetBannerSide, maxBannerSide), Math.min(kickW, maxBannerSide));
        // Twitch needs 400 physical pixels, for example 200 GUI units at scale 2. It is applied
        // only when it fits, and the result is capped at 720; the example returns 720.
        int twitchMinimum = (int) Math.ceil(PLAYER_VIEWPORT_WIDTH * 2 / Math.max(1d, Minecraft.getInstance().getWindow().getGuiScale()));
        if (VrrwCommunityPlatform.isTwitchSelected() && maxBannerSide >= twitchMinimum) {
            preferred = Math.max(preferred, twitchMinimum);
        }
        return Math.min(720, preferred);
    }

    public static int titleScreenBannerHeight(
            int bannerWidth,
            int targetBannerSide,
            int screenHeight,
            int topPad
    ) {
        // Outside community mode the banner is square.
        if (!sharedKickMode) {
            return bannerWidth;
        }
        double scale = Math.max(1d, Minecraft.getInstance().getWindow().getGuiScale());
        int detailW = CommunityDashboardLayout.detailWidth(bannerWidth, scale, VrrwCommunityPlatform.isTwitchSelected());
        // Video width is the banner minus the detail column and a 6-unit gap. Banner 720 with
        // detail 200 gives 514.
        int videoW = bannerWidth - (detailW > 0 ? detailW + 6 : 0);
        // The height is at least 300 physical pixels (150 units at scale 2), or the 16:9 height
        // rounded up and capped at 320. For 514, (4626 + 15) / 16 = 290.
        int videoH = Math.max((int) Math.ceil((PLAYER_VIEWPORT_WIDTH + 100) / scale),
                Math.min(320, (videoW * 9 + 15) / 16));
        // Chat takes a quarter of the screen height, clamped to 100..150; a 540-high screen gives
        // 135. The total is 52 + 290 + 4 + 135 = 481, capped at max(90, 540 - 10 - 126) = 404.
        int chatH = Math.max(100, Math.min(150, screenHeight / 4));
        int preferred = 52 + videoH + 4 + chatH;
        return Math.min(preferred, Math.max(90, screenHeight - topPad - 126));
    }

    public static void forceModeRefresh() {
        // Zeroing the timestamp bypasses the 60-second throttle.
        lastModeFetchAt = 0L;
        refreshMode();
    }

    private void renderFrame(GuiGraphics graphics, int x, int y, int width, int height) {
        // Dark outer fill, opaque inner fill inset by 1, lighter top and left edges, and bluish
        // 1-pixel bottom and right edges.
        graphics.fill(x, y, x + width, y + height, 0xE0080A0F);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF0C1018);
        graphics.fill(x, y, x + width, y + 1, 0x50FFFFFF);
        graphics.fill(x, y, x + 1, y + height, 0x36FFFFFF);
        graphics.fill(x + width - 1, y, x + width, y + height, 0x40384C67);
        graphics.fill(x, y + height - 1, x + width, y + height, 0x40384C67);
    }

    private void renderPlaceholder(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                                   String title, String subtitle) {
        graphics.fill(x, y, x + width, y + height, 0xFF090D14);
        // Inset panel 8 units from the sides and 10 from top and bottom. The texts are cut to the
        // width minus 12, but to no fewer than 12 units.
        graphics.fill(x + 8, y + 10, x + width - 8, y + height - 10, 0xF0131A26);
        int centerX = x + width / 2;
        int centerY = y + height / 2;
        graphics.drawCenteredString(font, font.plainSubstrByWidth(title, Math.max(12, width - 12)),
                centerX, centerY - 10, 0xFFF0F5FB);
        graphics.drawCenteredString(font, font.plainSubstrByWidth(subtitle, Math.max(12, width - 12)),
                centerX, centerY + 4, 0xFF97A9BF);
    }

    private static boolean meetsPlayerMinimumSize(int width, int height) {
        Window window = Minecraft.getInstance().getWindow();
        double scaleX = (double) window.getWidth() / (double) window.getGuiScaledWidth();
        double scaleY = (double) window.getHeight() / (double) window.getGuiScaledHeight();
        // In community mode only Twitch has a minimum, 400 by 300 physical pixels; other platforms
        // always pass.
        if (sharedKickMode) {
            return !VrrwCommunityPlatform.isTwitchSelected()
                    || (width * scaleX >= PLAYER_VIEWPORT_WIDTH * 2.0d
                    && height * scaleY >= PLAYER_VIEWPORT_HEIGHT + 100.0d);
        }
        // YouTube needs about 200 by 200 physical pixels, with 1 pixel of slack for rounding; 100
        // GUI units at scale 2 give 200 and pass.
        return width * scaleX >= PLAYER_VIEWPORT_WIDTH - 1d
                && height * scaleY >= PLAYER_VIEWPORT_HEIGHT - 1d;
    }

    public static int minimumOuterWidth() {
        // Mindestbreite des Players in physischen Pixeln, umgerechnet in GUI-Einheiten.
        Window window = Minecraft.getInstance().getWindow();
        double scaleX = (double) window.getWidth() / (double) window.getGuiScaledWidth();
        // At scale 3 the 200-pixel minimum becomes ceil(66.67) = 67 GUI units.
        int physicalReq = (int) Math.ceil(PLAYER_VIEWPORT_WIDTH / scaleX);
        return Math.max(1, physicalReq);
    }

    public static int minimumOuterHeight() {
        Window window = Minecraft.getInstance().getWindow();
        double scaleY = (double) window.getHeight() / (double) window.getGuiScaledHeight();
        int physicalReq = (int) Math.ceil(PLAYER_VIEWPORT_HEIGHT / scaleY);
        return Math.max(1, physicalReq);
    }

    public static int titleScreenOuterSize(int screenWidth, int topZoneBottomY, int topPad) {
        // The rail height is clamped between the minimum size and the screen width minus padding
        // and 80. Screen 960, zone bottom 250, top pad 10 and scale 2 give min 100, rail 240, max
        // 860, so the result is 240.
        int minSize = Math.max(minimumOuterWidth(), minimumOuterHeight());
        int railSize = Math.max(1, topZoneBottomY - topPad);
        int maxSize = Math.max(minSize, screenWidth - topPad * 2 - 80);
        return Math.max(minSize, Math.min(Math.max(minSize, railSize), maxSize));
    }

    public static int minimumPlayerViewportWidth() { return PLAYER_VIEWPORT_WIDTH; }

    public static int minimumPlayerViewportHeight() { return PLAYER_VIEWPORT_HEIGHT; }

    private boolean isInsideVideo(double mouseX, double mouseY) {
        // The outer 1-unit border is excluded from the clickable area.
        return mouseX >= getX() + 1 && mouseX < getX() + width - 1 && mouseY >= getY() + 1 && mouseY < getY() + height - 1;
    }

    private int scaledVX(double mouseX) {
        // Offset from one unit inside the left edge, then converted to physical pixels to match
        // the browser's resized size.
        return (int) Math.round((mouseX - (getX() + 1)) * ((double) Minecraft.getInstance().getWindow().getWidth() / (double) Minecraft.getInstance().getWindow().getGuiScaledWidth()));
    }

    private int scaledVY(double mouseY) {
        return (int) Math.round((mouseY - (getY() + 1)) * ((double) Minecraft.getInstance().getWindow().getHeight() / (double) Minecraft.getInstance().getWindow().getGuiScaledHeight()));
    }

    private void setBrowserFocus(Object browserObject, boolean focused) {
        tryInvoke(browserObject, "setFocus", Boolean.valueOf(focused));
    }

    private Integer getTextureId(Object browserObject) {
        try {
            // Any reflective failure gives null, which the render path shows as the loading
            // placeholder.
            Object renderer = browserObject.getClass().getMethod("getRenderer").invoke(browserObject);
            return (Integer) renderer.getClass().getMethod("getTextureID").invoke(renderer);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Texture IDs bound by renderTexture; closeBrowser clears the set.
     */
    private static final Set<Integer> configuredTextureIds = new HashSet<>();

    private void renderTexture(GuiGraphics graphics, int textureId, int x, int y, int width, int height) {
        // The scissor clips the quad to the widget rectangle.
        enableScissor(x, y, width, height);
        RenderSystem.enableBlend();
        try {
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.setShader(GameRenderer::getPositionTexShader);
            RenderSystem.setShaderTexture(0, textureId);
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureId);
            configuredTextureIds.add(textureId);
            // Nearest filtering keeps the browser's pixels sharp, since its resolution matches the
            // physical size of the widget.
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
            RenderSystem.defaultBlendFunc();
            Tesselator tesselator = Tesselator.getInstance();
            BufferBuilder builder = tesselator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            Matrix4f matrix = graphics.pose().last().pose();
            // Vertices run bottom-left, bottom-right, top-right, top-left, so texture row 0 lies
            // at the widget's top edge.
            builder.addVertex(matrix, x, y + height, 0.0F).setUv(0.0F, 1.0F);
            builder.addVertex(matrix, x + width, y + height, 0.0F).setUv(1.0F, 1.0F);
            builder.addVertex(matrix, x + width, y, 0.0F).setUv(1.0F, 0.0F);
            builder.addVertex(matrix, x, y, 0.0F).setUv(0.0F, 0.0F);
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } finally {
            resetRenderState();
        }
    }

    private static void resetRenderState() {
        // Scissor is disabled while blending stays on with the default function and a white shader
        // colour, the state later GUI drawing works with.
        RenderSystem.disableScissor();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private void enableScissor(int x, int y, int width, int height) {
        Window window = Minecraft.getInstance().getWindow();
        double scaleX = (double) window.getWidth() / (double) window.getGuiScaledWidth();
        double scaleY = (double) window.getHeight() / (double) window.getGuiScaledHeight();
        RenderSystem.enableScissor(
                (int) Math.round(x * scaleX),
                (int) Math.round(window.getHeight() - ((y + height) * scaleY)),
                Math.max(1, (int) Math.round(width * scaleX)),
                Math.max(1, (int) Math.round(height * scaleY))
        );
    }

    private int normalizeModifiers(int modifiers) {
        int normalized = modifiers;
        // AltGr arrives as Ctrl+Alt, seen through the tracked keys or the modifier bits. Both bits
        // are removed so the browser treats the key as text input: modifiers 7 (shift, ctrl, alt)
        // become 1. A real Ctrl+Alt combination loses both bits too.
        boolean isAltGr = (rightAltDown && leftCtrlDown) || (((modifiers & GLFW.GLFW_MOD_CONTROL) != 0) && ((modifiers & GLFW.GLFW_MOD_ALT) != 0));
        if (isAltGr) {
            normalized &= ~GLFW.GLFW_MOD_CONTROL;
            normalized &= ~GLFW.GLFW_MOD_ALT;
        }
        return normalized;
    }

    private int translateMouseButton(int button) {
        // Swaps buttons 1 and 2 between the GLFW numbering and the browser's; any other button,
        // including extra ones, becomes 0.
        if (button == 1) {
            return 2;
        }
        if (button == 2) {
            return 1;
        }
        return 0;
    }

    private void updateCurrentVideoFromUrl(String url) {
        String videoId = extractVideoId(url);
        if (videoId != null && !videoId.isBlank()) {
            updateCurrentVideo(videoId);
        }
    }

    /**
     * Schaltet im YouTube-Embed zwischen Wiedergabe und Pause um. Nutzt dasselbe
     * ivPlayerControl-Objekt wie das Spulen; fehlt es, passiert nichts.
     */
    public void dispatchYoutubeTogglePlay() {
        if (browser == null) {
            return;
        }
        dispatchJavaScript("try{if(window.ivPlayerControl){window.ivPlayerControl.togglePlay();}}catch(e){}");
    }

    /**
     * Spult das aktuelle YouTube-Video relativ um deltaSeconds.
     */
    public void dispatchYoutubeSeekSeconds(int deltaSeconds) {
        if (browser == null) {
            return;
        }
        // deltaSeconds is an int, so only digits and a minus sign enter the script; -10 gives
        // seekBy(-10).
        String js = "try{if(window.ivPlayerControl){window.ivPlayerControl.seekBy(" + deltaSeconds + ");}}catch(e){}";
        dispatchJavaScript(js);
    }

    private void dispatchJavaScript(String js) {

        if (browser == null) {
            return;
        }
        // Tries the three-argument executeJavaScript with an empty URL, then with about:blank,
        // then a one-argument evaluateJavaScript. Since tryInvoke matches only name and count,
        // each later attempt runs only after the earlier one failed.
        if (tryInvoke(browser, "executeJavaScript", js, "", 0)) {
            return;
        }
        if (tryInvoke(browser, "executeJavaScript", js, "about:blank", 0)) {
            return;
        }
        tryInvoke(browser, "evaluateJavaScript", js);
    }

    public void updateCurrentVideo(String videoId) {
        String normalized = sanitizeVideoId(videoId);
        if (normalized == null || normalized.isBlank()) {
            return;
        }
        // A repeated ID is ignored, so title and address callbacks for the playing video do not
        // trigger reloads.
        if (normalized.equals(currentVideoId)) {
            return;
        }
        currentVideoId = normalized;
        sharedCurrentVideoId = normalized;
        YouTubeWidgetLocalServer.ensureVideoMetaFetch(normalized);
        // In community mode the ID and metadata are still recorded, but the player URL is left
        // alone.
        if (sharedKickMode) {
            return;
        }
        currentWidgetUrl = YouTubeWidgetLocalServer.buildWidgetUrl(normalized);
        loadCurrentWidgetUrlIfNeeded();
    }

    private static String extractVideoId(String url) {
        if (url == null || url.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            // For short links the first path segment is the ID: "/abc123/x" gives "abc123".
            if (host.contains("youtu.be")) {
                String shortPath = path.startsWith("/") ? path.substring(1) : path;
                int slash = shortPath.indexOf('/');
                if (slash >= 0) {
                    shortPath = shortPath.substring(0, slash);
                }
                return sanitizeVideoId(shortPath);
            }
            if (!host.contains("youtube.com") && !host.contains("youtube-nocookie.com")) {
                return null;
            }
            // For a watch page the v parameter is decoded and cleaned: "list=L&v=abc" gives "abc".
            if ("/watch".equals(path)) {
                String query = uri.getRawQuery();
                if (query != null) {
                    for (String part : query.split("&")) {
                        int eq = part.indexOf('=');
                        if (eq > 0 && "v".equals(part.substring(0, eq))) {
                            return sanitizeVideoId(URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
                        }
                    }
                }
            }
            if (path.startsWith("/embed/")) {
                return sanitizeVideoId(path.substring("/embed/".length()));
            }
            if (path.startsWith("/shorts/")) {
                return sanitizeVideoId(path.substring("/shorts/".length()));
            }
            if (path.startsWith("/live/")) {
                return sanitizeVideoId(path.substring("/live/".length()));
            }
            // Any other path, or an address that fails to parse, yields null.
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static String sanitizeVideoId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String cleaned = raw;
        // Cuts at the first '?', then '&', then '/': "abc?t=5" becomes "abc". An empty result
        // becomes null.
        int q = cleaned.indexOf('?');
        if (q >= 0) {
            cleaned = cleaned.substring(0, q);
        }
        int amp = cleaned.indexOf('&');
        if (amp >= 0) {
            cleaned = cleaned.substring(0, amp);
        }
        int slash = cleaned.indexOf('/');
        if (slash >= 0) {
            cleaned = cleaned.substring(0, slash);
        }
        return cleaned.isBlank() ? null : cleaned;
    }

    private static boolean isYouTubeDomain(String lowerUrl) {
        // Matches anywhere in the lowercased URL, including its path and query.
        return lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") || lowerUrl.contains("youtube-nocookie.com");
    }

    private static String trimMiddle(String value, int maxLen) {
        if (value == null) {
            return "";
        }
        if (value.length() <= maxLen) {
            return value;
        }
        // Below 6 characters a plain prefix is returned, and a negative length gives an empty
        // string.
        if (maxLen < 6) {
            return value.substring(0, Math.max(0, maxLen));
        }
        // The ellipsis splits the rest: a 20-character value with maxLen 11 keeps 4 characters on
        // each side of "...".
        int left = (maxLen - 3) / 2;
        int right = maxLen - 3 - left;
        return value.substring(0, left) + "..." + value.substring(value.length() - right);
    }

    private boolean tryInvoke(Object target, String methodName, Object... args) {
        try {
            for (Method method : target.getClass().getMethods()) {
                // The first public method with a matching name and argument count is invoked
                // without checking parameter types. Any exception, including a type mismatch,
                // returns false.
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    method.invoke(target, args);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Static, so it ends the browser for every instance. It unregisters the hooks, calls a
     * zero-argument close if one exists while ignoring errors, and resets the shared state to its
     * start values.
     */
    public static void closeBrowser() {
        if (browser != null) {
            McefHookManager.unregister(browser);
            try {
                for (Method m : browser.getClass().getMethods()) {
                    if (m.getName().equals("close") && m.getParameterCount() == 0) {
                        m.setAccessible(true);
                        m.invoke(browser);
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            browser = null;
        }
        initError = null; // für eine erneute Initialisierung freimachen.
        sharedBrowserWidth = -1;
        sharedBrowserHeight = -1;
        sharedLoadedWidgetUrl = null;
        sharedCurrentVideoId = DEFAULT_VIDEO_ID;
        configuredTextureIds.clear();
    }
}
