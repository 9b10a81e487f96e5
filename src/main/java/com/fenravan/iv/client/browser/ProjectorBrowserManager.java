/*
 * Keeps one session per projector position, holding up to eight tabs, each a reflected MCEF
 * browser with its last known URL, title and size. getOrCreateBrowser gives an empty session its
 * first tab and reports the active tab's texture, while addTab appends further tabs. Every browser
 * comes from createBrowser, which hooks MCEF events first. Every removal path goes through close,
 * which unregisters the browser from McefHookManager before closing it. SESSIONS is a plain
 * HashMap, so all calls must stay on the one game thread.
 */
package com.fenravan.iv.client.browser;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The in-game browsers of the projectors, kept per projector position with their tabs, so the
 * projected screen and the projector's control screen share one page. Browsers are created
 * through MCEF by reflection and only while it is running; everything here runs on the game
 * thread.
 */
public final class ProjectorBrowserManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProjectorBrowserManager.class);
    /**
     * addTab answers -1 instead of opening a ninth tab; getOrCreateBrowser only creates a tab in
     * an empty session, so it cannot pass this limit either.
     */
    private static final int MAX_TABS = 8;
    /**
     * Keys are stored as pos.immutable(), so a caller that later mutates its BlockPos cannot
     * change a stored key; lookups with any equal position still match.
     */
    private static final Map<BlockPos, Session> SESSIONS = new HashMap<>();

    private static final class Tab {
        final Object browser;
        String url;
        String title;
        /**
         * Width and height start at 0, so the first resize with a positive size always reaches the
         * browser.
         */
        int width;
        int height;

        Tab(Object browser, String url) {
            this.browser = browser;
            this.url = url;
            // The title shows the URL until a page title arrives through updateActiveTitle.
            this.title = url;
        }
    }

    private static final class Session {
        final List<Tab> tabs = new ArrayList<>();
        /**
         * Can point past the last tab; activeTab and getActiveTabIndex clamp it rather than
         * trusting it.
         */
        int active;
        boolean screenOpen;

        Tab activeTab() { return tabs.isEmpty() ? null : tabs.get(Math.min(active, tabs.size() - 1)); }
    }

    private ProjectorBrowserManager() {}

    /** Adds a scheme where it is missing and refuses anything but http(s) and about:blank. */
    public static String sanitizeUrlForMcef(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty() || url.equalsIgnoreCase("about:blank")) return "about:blank";
        if (!url.contains("://")) url = "https://" + url;
        try {
            URI uri = URI.create(url);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            return (scheme.equals("http") || scheme.equals("https")) && uri.getHost() != null ? uri.toString() : "about:blank";
        } catch (RuntimeException e) {
            return "about:blank";
        }
    }

    /** Makes sure the projector has a browser showing its page; answers its texture id, or 0. */
    public static int getOrCreateBrowser(BlockPos pos, String url, int width, int height) {
        Session session = SESSIONS.get(pos);
        // The browser is created before the session is stored, so a failed creation adds no
        // session; an existing empty session is reused by computeIfAbsent.
        if (session == null || session.tabs.isEmpty()) {
            Object browser = createBrowser(sanitizeUrlForMcef(url));
            if (browser == null) return 0;
            session = SESSIONS.computeIfAbsent(pos.immutable(), p -> new Session());
            session.tabs.add(new Tab(browser, sanitizeUrlForMcef(url)));
            session.active = 0;
        }
        Tab tab = session.activeTab();
        resize(tab, width, height);
        // Answers 0 when the renderer or its texture id cannot be read.
        return textureId(tab.browser);
    }

    public static Object getBrowser(BlockPos pos) {
        Session session = SESSIONS.get(pos);
        Tab tab = session == null ? null : session.activeTab();
        return tab == null ? null : tab.browser;
    }

    public static void setScreenOpen(BlockPos pos, boolean open) {
        Session session = SESSIONS.get(pos);
        if (session != null) session.screenOpen = open;
    }

    public static int getTabCount(BlockPos pos) {
        Session session = SESSIONS.get(pos);
        return session == null ? 0 : session.tabs.size();
    }

    public static int getActiveTabIndex(BlockPos pos) {
        Session session = SESSIONS.get(pos);
        // Clamps the same way as activeTab, so the index matches the tab actually shown.
        return session == null || session.tabs.isEmpty() ? 0 : Math.min(session.active, session.tabs.size() - 1);
    }

    public static void setActiveTab(BlockPos pos, int index) {
        Session session = SESSIONS.get(pos);
        if (session != null && index >= 0 && index < session.tabs.size()) session.active = index;
    }

    public static Object getTabBrowser(BlockPos pos, int index) {
        Tab tab = tab(pos, index);
        return tab == null ? null : tab.browser;
    }

    public static String getTabUrl(BlockPos pos, int index) {
        Tab tab = tab(pos, index);
        return tab == null ? "" : tab.url;
    }

    public static String getTabTitle(BlockPos pos, int index) {
        Tab tab = tab(pos, index);
        return tab == null ? "" : tab.title;
    }

    /** Opens a new tab and makes it active; answers its index, or -1 when none can be opened. */
    public static int addTab(BlockPos pos, String url, int width, int height) {
        Session session = SESSIONS.computeIfAbsent(pos.immutable(), p -> new Session());
        // Checked before creating a browser, so no browser is made only to be thrown away.
        if (session.tabs.size() >= MAX_TABS) return -1;
        String clean = sanitizeUrlForMcef(url);
        Object browser = createBrowser(clean);
        if (browser == null) return -1;
        Tab tab = new Tab(browser, clean);
        resize(tab, width, height);
        session.tabs.add(tab);
        // Example: with two tabs open the new one lands at index 2, becomes active and 2 is
        // returned.
        session.active = session.tabs.size() - 1;
        return session.active;
    }

    public static void closeTab(BlockPos pos, int index) {
        Session session = SESSIONS.get(pos);
        if (session == null || index < 0 || index >= session.tabs.size()) return;
        close(session.tabs.remove(index));
        // Keeps the same tab active when an earlier one is removed: with tabs 0..2 active at 2,
        // closing 0 moves active to 1. Closing the active tab itself selects the one before it, or
        // stays at 0.
        if (session.active >= index && session.active > 0) session.active--;
        // An emptied session is dropped, so the next getOrCreateBrowser starts a fresh one.
        if (session.tabs.isEmpty()) SESSIONS.remove(pos);
    }

    public static void updateUrl(BlockPos pos, String url) {
        Session session = SESSIONS.get(pos);
        Tab tab = session == null ? null : session.activeTab();
        if (tab != null && url != null) tab.url = url;
    }

    public static void updateActiveTitle(BlockPos pos, String title) {
        Session session = SESSIONS.get(pos);
        Tab tab = session == null ? null : session.activeTab();
        if (tab != null && title != null) tab.title = title;
    }

    /** Closes the projector's browsers, e.g. when the projector is broken. */
    public static void removeBrowser(BlockPos pos) {
        // The session is removed before its tabs close, so no lookup finds half-closed tabs.
        Session session = SESSIONS.remove(pos);
        if (session != null) session.tabs.forEach(ProjectorBrowserManager::close);
    }

    public static void closeAll() {
        for (Session session : SESSIONS.values()) session.tabs.forEach(ProjectorBrowserManager::close);
        SESSIONS.clear();
    }

    /**
     * Calls a browser method by name and argument count; false when there is none or it fails.
     * Overloads with the same count are tried in order until one accepts the arguments.
     */
    public static boolean tryInvoke(Object target, String name, Object... args) {
        if (target == null) return false;
        for (Method m : target.getClass().getMethods()) {
            // Only public methods are seen, inherited ones included; the argument count is the
            // only filter before invoking.
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            try {
                // Boxed arguments such as the Integer width and height are unboxed to int
                // parameters by Method.invoke. A mismatch throws IllegalArgumentException, and an
                // exception from the method itself arrives as InvocationTargetException; both move
                // on to the next candidate.
                m.invoke(target, args);
                return true;
            } catch (ReflectiveOperationException | IllegalArgumentException e) {
                // Try the next overload.
            }
        }
        return false;
    }

    private static Tab tab(BlockPos pos, int index) {
        Session session = SESSIONS.get(pos);
        return session == null || index < 0 || index >= session.tabs.size() ? null : session.tabs.get(index);
    }

    private static Object createBrowser(String url) {
        // Returns before touching any MCEF class when the runtime is not ready.
        if (!OptionalMcefBrowser.isRuntimeUsable()) return null;
        try {
            // Hooks are installed before the first browser exists, so its events can reach an
            // owner as soon as one registers it.
            McefHookManager.installIfNeeded();
            Object browser = Class.forName("com.cinemamod.mcef.MCEF").getMethod("createBrowser", String.class, boolean.class)
                    .invoke(null, url, false);
            // The result is ignored; if no loadURL call succeeds, the browser keeps whatever
            // createBrowser gave it.
            tryInvoke(browser, "loadURL", url);
            return browser;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("[Projector] browser could not be created: {}", e.toString());
            return null;
        }
    }

    private static void resize(Tab tab, int width, int height) {
        // Zero or negative sizes are ignored, and an unchanged size skips the reflective call.
        if (width > 0 && height > 0 && (tab.width != width || tab.height != height)) {
            tab.width = width;
            tab.height = height;
            tryInvoke(tab.browser, "resize", width, height);
        }
    }

    private static int textureId(Object browser) {
        try {
            Object renderer = browser.getClass().getMethod("getRenderer").invoke(browser);
            // Casting through Number accepts an int or a long texture id.
            return ((Number) renderer.getClass().getMethod("getTextureID").invoke(renderer)).intValue();
        } catch (ReflectiveOperationException | RuntimeException e) {
            return 0;
        }
    }

    private static void close(Tab tab) {
        // Unregistered first, so events raised while closing are no longer routed to the owner.
        McefHookManager.unregister(tab.browser);
        tryInvoke(tab.browser, "close");
    }
}
