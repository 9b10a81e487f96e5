package com.fenravan.iv.client.browser;

import java.net.URI;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.lwjgl.glfw.GLFW;

/**
 * Gate to the optional in-game browser (MCEF): whether it can be used, and which pages must go
 * to the system browser instead (Google and YouTube refuse sign-in in embedded browsers, and
 * anything not plain http(s) is never opened in-game).
 */
public final class OptionalMcefBrowser {
    public enum RuntimeState { NOT_INSTALLED, FAILED, STARTING, READY }

    private OptionalMcefBrowser() {}

    public static boolean isInstalled() {
        return McefNativeRepair.isMcefInstalled();
    }

    public static boolean isRuntimeUsable() {
        return getRuntimeState() == RuntimeState.READY;
    }

    /**
     * An uninstalled MCEF wins over everything else. If MCEF is installed but not initialized, it
     * is FAILED after a known failure or a failed download, otherwise still STARTING.
     */
    public static RuntimeState getRuntimeState() {
        if (!isInstalled()) return RuntimeState.NOT_INSTALLED;
        if (McefNativeRepair.isMcefRuntimeInitialized()) return RuntimeState.READY;
        return McefNativeRepair.hasKnownFailure() || McefNativeRepair.isMcefDownloadFailed()
                ? RuntimeState.FAILED : RuntimeState.STARTING;
    }

    /** Plain http(s) with a host and without user info. */
    public static boolean isSafeExternalUri(URI uri) {
        if (uri == null || uri.getScheme() == null || uri.getHost() == null || uri.getRawUserInfo() != null) return false;
        String scheme = uri.getScheme().toLowerCase(Locale.ROOT);
        return scheme.equals("https") || scheme.equals("http");
    }

    /** An https page with a host, the first condition for a sign-in page kept in-game. */
    public static boolean isTrustedInAppIdentityUri(URI uri) {
        // isSafeExternalUri also accepts http; this narrows the check to https only.
        return isSafeExternalUri(uri) && uri.getScheme().equalsIgnoreCase("https");
    }

    public static boolean isGoogleOrYouTubeSensitiveHost(URI uri) {
        // A null URI or host becomes "", which matches no domain and not the prefix.
        String host = uri == null || uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        for (String domain : new String[] {"google.com", "youtube.com", "youtu.be", "youtube-nocookie.com", "googleusercontent.com", "gstatic.com"}) {
            if (host.equals(domain) || host.endsWith("." + domain)) return true;
        }
        // Covers the country domains of the Google sign-in host, such as accounts.google.de.
        return host.startsWith("accounts.google.");
    }

    /**
     * True when a page must go to the system browser: the in-game browser is not ready, or the
     * host is Google or YouTube. A string that is not a URL is never opened externally.
     */
    public static boolean shouldOpenExternally(String url) {
        URI uri;
        try {
            // Bad syntax throws IllegalArgumentException and a null url throws
            // NullPointerException. Both end in false.
            uri = URI.create(url);
        } catch (RuntimeException e) {
            return false;
        }
        // While the in-game browser is not ready, every safe page goes external.
        return isSafeExternalUri(uri) && (!isRuntimeUsable() || isGoogleOrYouTubeSensitiveHost(uri));
    }

    public static void openExternal(URI uri) {
        if (isSafeExternalUri(uri)) Util.getPlatform().openUri(uri);
    }

    /** Opens the page in the system browser and minimizes the game so the page is in front. */
    public static void openExternalAndMinimize(URI uri) {
        if (!isSafeExternalUri(uri)) return;
        Util.getPlatform().openUri(uri);
        try {
            // Catches Throwable so that a missing window or a native error never undoes the page
            // that was already opened.
            GLFW.glfwIconifyWindow(Minecraft.getInstance().getWindow().getWindow());
        } catch (Throwable ignored) {
            // Minimizing is best effort.
        }
    }

    public static void openPageOrExternal(Screen parent, String title, URI uri) {
        openPageOrExternal(parent, title, uri, false);
    }

    /** Opens the page in the in-game browser when it can show it, else in the system browser. */
    public static void openPageOrExternal(Screen parent, String title, URI uri, boolean allowSensitiveInApp) {
        if (!isSafeExternalUri(uri)) return;
        // allowSensitiveInApp keeps Google and YouTube pages in-game.
        if (isRuntimeUsable() && (allowSensitiveInApp || !isGoogleOrYouTubeSensitiveHost(uri))) {
            Minecraft.getInstance().setScreen(new VRRWMcefBrowserScreen(parent, title, uri.toString(), allowSensitiveInApp));
        } else {
            openExternal(uri);
        }
    }
}
