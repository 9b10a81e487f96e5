package com.fenravan.iv.client.browser;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes the in-game browser's page events (address, title, loading, pop-ups, navigation) to the
 * screen or widget that owns each browser. MCEF is optional, so everything goes through
 * reflection: one proxy per CEF handler interface is added to MCEF's client once, and each
 * event is handed to the owner registered for the browser's id on the game thread.
 */
public final class McefHookManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(McefHookManager.class);
    /**
     * Keyed by CEF browser id. Concurrent because the proxy callbacks read it from CEF's threads
     * while register and unregister run on the game thread.
     */
    private static final Map<Integer, IBrowserOwner> OWNERS = new ConcurrentHashMap<>();
    private static volatile boolean installed;
    /**
     * Set when an owner lets a native pop-up open. The next onAfterCreated for a browser with no
     * owner consumes it. It is one slot, so only the latest opener is remembered.
     */
    private static volatile IBrowserOwner pendingPopupOwner;

    /** What an owner of an in-game browser is told about its pages. */
    public interface IBrowserOwner {
        default void handleAddressChange(int id, String url) {}

        default void handleTitleChange(int id, String title) {}

        default void handleLoadingStateChange(int id, boolean loading) {}

        default void handlePopupRequest(int id, String url) {}

        default void handlePopupCreated(int id, Object cefBrowser) {}

        /** False routes pop-ups to handlePopupRequest instead of letting the browser open them. */
        default boolean allowNativePopups() { return false; }

        /** True cancels the navigation (for example because the page went to the system browser). */
        default boolean handleBeforeBrowse(int id, String url) { return false; }
    }

    private McefHookManager() {}

    public static void register(Object browser, IBrowserOwner owner) {
        int id = getBrowserId(browser);
        if (id >= 0 && owner != null) OWNERS.put(id, owner);
    }

    public static void unregister(Object browser) {
        int id = getBrowserId(browser);
        if (id >= 0) OWNERS.remove(id);
    }

    /** The CEF identifier of a browser, or -1 when it has none. */
    public static int getBrowserId(Object browser) {
        if (browser == null) return -1;
        try {
            return (Integer) browser.getClass().getMethod("getIdentifier").invoke(browser);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return -1;
        }
    }

    /** Adds the event proxies to MCEF's client once it is running. */
    public static synchronized void installIfNeeded() {
        // Synchronized so two callers cannot add the proxies twice. A failed install leaves
        // installed false, so the next call tries again.
        if (installed || !OptionalMcefBrowser.isRuntimeUsable()) return;
        try {
            Object client = Class.forName("com.cinemamod.mcef.MCEF").getMethod("getClient").invoke(null);
            for (String name : new String[] {"CefDisplayHandler", "CefLoadHandler", "CefLifeSpanHandler", "CefRequestHandler"}) {
                // Resolved through the client's class loader so the interface is the same one
                // MCEF's add methods expect.
                Class<?> iface = Class.forName("org.cef.handler." + name, false, client.getClass().getClassLoader());
                Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface},
                        (self, method, args) -> dispatch(method, args));
                // "CefDisplayHandler".substring(3) is "DisplayHandler", so the method called is
                // addDisplayHandler.
                Method add = client.getClass().getMethod("add" + name.substring(3), iface);
                add.invoke(client, proxy);
            }
            installed = true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            LOGGER.warn("[McefHooks] browser events could not be hooked: {}", e.toString());
        }
    }

    private static Object dispatch(Method method, Object[] args) {
        Class<?> returns = method.getReturnType();
        // A proxy must not return null for a boolean method, because unboxing would throw. False
        // means "not handled" and "do not cancel".
        Object fallback = returns == boolean.class ? Boolean.FALSE : null;
        // Covers equals, hashCode and toString. hashCode must answer an int, equals answers false,
        // and toString null.
        if (method.getDeclaringClass() == Object.class || args == null || args.length == 0) {
            return method.getName().equals("hashCode") ? System.identityHashCode(method) : fallback;
        }
        int id = getBrowserId(args[0]);
        IBrowserOwner owner = OWNERS.get(id);
        // A pop-up browser is not registered yet when it is created, so its creation goes to the
        // owner that allowed it.
        if (owner == null && method.getName().equals("onAfterCreated")) {
            IBrowserOwner opener = pendingPopupOwner;
            pendingPopupOwner = null;
            if (opener != null) onGameThread(() -> opener.handlePopupCreated(id, args[0]));
            return fallback;
        }
        if (owner == null) return fallback;
        switch (method.getName()) {
            // The url is the third argument of onAddressChange. The title is the second of
            // onTitleChange.
            case "onAddressChange" -> onGameThread(() -> owner.handleAddressChange(id, (String) args[2]));
            case "onTitleChange" -> onGameThread(() -> owner.handleTitleChange(id, (String) args[1]));
            case "onLoadingStateChange" -> onGameThread(() -> owner.handleLoadingStateChange(id, (Boolean) args[1]));
            case "onBeforePopup" -> {
                // False lets CEF open the pop-up window. True cancels it.
                if (owner.allowNativePopups()) {
                    pendingPopupOwner = owner;
                    return Boolean.FALSE;
                }
                // Otherwise no native window opens; the owner decides where the page goes.
                onGameThread(() -> owner.handlePopupRequest(id, (String) args[2]));
                return Boolean.TRUE;
            }
            case "onAfterCreated" -> onGameThread(() -> owner.handlePopupCreated(id, args[0]));
            case "onBeforeBrowse" -> {
                try {
                    Object request = args[2];
                    String url = (String) request.getClass().getMethod("getURL").invoke(request);
                    // This answers synchronously on CEF's thread, because the returned value
                    // decides whether the navigation is cancelled.
                    return owner.handleBeforeBrowse(id, url);
                } catch (ReflectiveOperationException | RuntimeException e) {
                    return Boolean.FALSE;
                }
            }
            default -> { }
        }
        return fallback;
    }

    private static void onGameThread(Runnable task) {
        Minecraft.getInstance().execute(task);
    }
}
