/*
 * Holds the single global choice between the Twitch and KICK audiences as synchronized static
 * state, with Twitch as the start value. Each real change first closes the community browser if
 * community mode is on, then flips the flag and increments a revision counter. Callers can compare
 * that counter to notice a switch. The other methods turn the flag into an id, a display name, a
 * website target or a viewer screen.
 */
package com.fenravan.iv.client.browser;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Haelt die globale Community-Auswahl (Twitch oder KICK).
 */
public final class VrrwCommunityPlatform {
    private static final String TWITCH_WEBSITE_URL = "https://www.community-portal.example/blank-1";
    private static final String KICK_WEBSITE_URL = "https://www.community-portal.example/kick-community";
    /**
     * Starts as Twitch; resetToTwitch() brings it back to this value.
     */
    private static boolean twitchSelected = true;
    /**
     * Counts actual changes only; selecting the platform that is already selected leaves it
     * unchanged.
     */
    private static long selectionRevision;

    private VrrwCommunityPlatform() {
    }

    public static synchronized String selectedWebsiteUrl() {
        return twitchSelected ? TWITCH_WEBSITE_URL : KICK_WEBSITE_URL;
    }

    public static synchronized String selectedName() {
        return twitchSelected ? "Twitch" : "KICK";
    }

    public static synchronized String selectedId() {
        return twitchSelected ? "TWITCH" : "KICK";
    }

    /** Robust gegen leere Werte; fehlende Audience gilt als KICK. */
    public static synchronized boolean matches(String audience) {
        // Trims and uppercases the value, so " twitch " matches while Twitch is selected. Null or
        // blank counts as KICK. "BOTH" never matches, because selectedId() returns only TWITCH or
        // KICK.
        String value=audience==null?"":audience.trim().toUpperCase(Locale.ROOT);if(value.isEmpty())value="KICK";return selectedId().equals(value);
    }

    /** Wird bei jedem Wechsel der Auswahl erhoeht. */
    public static synchronized long selectionRevision() {
        return selectionRevision;
    }

    public static synchronized boolean isTwitchSelected() {
        return twitchSelected;
    }

    public static synchronized void selectTwitch() {
        // No change, so there is no browser close and no revision bump, when Twitch is already
        // selected.
        if (!twitchSelected) {
            discardPreviousViewer();
            twitchSelected = true;
            selectionRevision++;
        }
    }

    public static synchronized void selectKick() {
        if (twitchSelected) {
            discardPreviousViewer();
            twitchSelected = false;
            selectionRevision++;
        }
    }

    public static synchronized void toggleSelection() {
        // Unlike the select methods, this always changes the choice, so it always closes the
        // browser and bumps the revision.
        discardPreviousViewer();
        twitchSelected = !twitchSelected;
        selectionRevision++;
    }

    /** Schliesst beim Audience-Wechsel den Browser, falls der Community-Modus aktiv ist. */
    private static void discardPreviousViewer() {
        // Runs before the flag flips, while the class lock is still held.
        if (TitleScreenFeaturesWidget.isCommunityMode()) {
            TitleScreenFeaturesWidget.closeBrowser();
        }
    }

    public static synchronized void resetToTwitch() {
        selectTwitch();
    }

    public static String twitchWebsiteUrl() {
        return TWITCH_WEBSITE_URL;
    }

    public static String kickWebsiteUrl() {
        return KICK_WEBSITE_URL;
    }

    public static Screen createSelectedScreen(Screen parent) {
        // The platform id is fixed when the screen is created; switching later does not change an
        // open screen.
        return new CommunityLiveViewerScreen(parent, selectedId());
    }

    public static void openSelectedScreen(Screen parent) {
        Minecraft.getInstance().setScreen(createSelectedScreen(parent));
    }
}
