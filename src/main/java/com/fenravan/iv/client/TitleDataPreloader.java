/*
 * Starts title-screen data refreshes once and reports how far they have got. triggerPreload runs
 * each step through safeRun, so a service that throws is logged and skipped while the remaining
 * steps still run. The readiness checks read the news, server-directory and server-entry states
 * through safeBoolean, which turns any failure into "not ready". getProgress, getCurrentTask and
 * isDone all come from those three checks. reset clears the once-only flag so that a later trigger
 * runs again.
 */
package com.fenravan.iv.client;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.news.MainMenuNewsService;
import com.fenravan.iv.client.server.VRRWServerDirectoryService;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;

import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refreshes optional title-screen services in the background.
 *
 * <p>Every step is best-effort: failures are caught and logged, never propagated to the caller.
 */
public final class TitleDataPreloader {
    private static final Logger LOGGER = LoggerFactory.getLogger(TitleDataPreloader.class);
    private static volatile boolean triggered = false;

    private TitleDataPreloader() {
    }

    public static synchronized void triggerPreload() {
        // Repeat calls do nothing until reset, and synchronized keeps two concurrent callers from
        // both passing this check.
        if (triggered) {
            return;
        }
        triggered = true;

        LOGGER.info("[Preloader] Starting optional title-screen refreshes in the background");

        // Each cache is cleared only while its data is not ready, so usable data is kept. Clearing
        // happens before the refresh requests below.
        safeRun("clear news cache", () -> {
            if (!isNewsReady()) {
                MainMenuNewsService.clearCache();
            }
        });
        safeRun("clear server directory cache", () -> {
            if (!isServerDirReady()) {
                VRRWServerDirectoryService.clearCache();
            }
        });
        safeRun("clear server entry cache", () -> {
            if (!isServerEntryReady()) {
                VRRWServerEntryInfoService.clearCache();
            }
        });

        safeRun("refresh news", () -> MainMenuNewsService.requestRefresh(true));
        safeRun("refresh server directory", () -> VRRWServerDirectoryService.requestRefresh(true, null));
        safeRun("refresh server entry", () -> VRRWServerEntryInfoService.requestRefresh(true, null));

        // Restore browser/OAuth state opportunistically.
        safeRun("restore OAuth session", WixOAuthService::tryRestoreSession);
        safeRun("automatic groups login", WixGroupsApiService::tryAutoLoginAtStartup);
    }

    public static float getProgress() {
        int done = 0;
        if (isNewsReady()) done++;
        if (isServerDirReady()) done++;
        if (isServerEntryReady()) done++;
        // Each ready source counts as one third. For example, news and server directory ready with
        // server entry still loading gives 2 / 3.0, about 0.667.
        return done / 3.0f;
    }

    public static String getCurrentTask() {
        // The checks run in the same order as getProgress, so the first source that is not yet
        // ready is the one named.
        if (!isNewsReady()) return "Loading VRRW News...";
        if (!isServerDirReady()) return "Loading Server Directory...";
        if (!isServerEntryReady()) return "Loading Server Info...";
        return "Ready!";
    }

    public static boolean isDone() {
        return isNewsReady() && isServerDirReady() && isServerEntryReady();
    }

    public static boolean isCacheReady() {
        // Unlike isDone, only news readiness counts here.
        return isNewsReady();
    }

    public static synchronized void reset() {
        triggered = false;
    }

    private static boolean isNewsReady() {
        return safeBoolean("read news state", () -> {
            MainMenuNewsService.NewsData news = MainMenuNewsService.getCurrentNews();
            // News is ready only when it exists, has finished loading and has a non-empty title.
            return news != null && !news.isLoading() && news.title() != null && !news.title().isEmpty();
        });
    }

    private static boolean isServerDirReady() {
        return safeBoolean("read server directory state", () -> {
            VRRWServerDirectoryService.DirectoryState state = VRRWServerDirectoryService.getState();
            return state != null && !state.isLoading();
        });
    }

    private static boolean isServerEntryReady() {
        return safeBoolean("read server entry state", () -> {
            VRRWServerEntryInfoService.State state = VRRWServerEntryInfoService.getState();
            return state != null && !state.loading();
        });
    }

    private static void safeRun(String operation, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            LOGGER.warn("[Preloader] Could not {}: {}", operation, t.toString());
            LOGGER.debug("[Preloader] Failure details for " + operation, t);
        }
    }

    private static boolean safeBoolean(String operation, BooleanSupplier supplier) {
        try {
            return supplier.getAsBoolean();
        } catch (Throwable t) {
            LOGGER.debug("[Preloader] Could not {}: {}", operation, t.toString());
            // A failed read counts as not ready, so a service that keeps throwing holds
            // getProgress below 1 and isDone at false.
            return false;
        }
    }
}
