/*
 * Checks that the title screen's market widget reaches the market backend while the player is
 * signed out. A local backend is started with two assets, the game is booted past the intro, and
 * the mod's backend address is pointed at it. The one test opens the widget's screen, waits for
 * the first request to arrive, and checks that request's method, path and body. It then fetches
 * the dashboard and compares the asset ids it lists.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.client.market.TitleMarketApiService;
import com.fenravan.iv.client.market.TitleOnlineInventoryScreen;
import com.fenravan.iv.config.ModConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MarketBackend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The title screen's market widget, signed out: its screen lists the public assets of the market backend's stand-in. */
class TitleMarketJobsTest {
    @TempDir
    static Path world;
    static Main game;
    static MarketBackend backend;

    @BeforeAll
    static void boot() throws Exception {
        // Two assets keyed "iron" and "gold", each with a long value; the ids are what the test
        // later expects back from the dashboard.
        backend = MarketBackend.start(Map.of("iron", 120L, "gold", 900L));
        // The backend setting takes a loopback address only when the game is started to allow it.
        System.setProperty("iv.backend.allowLocalOverride", "true");
        game = Scene.boot(world);
        // The widget's requests go to this address, so it must be set before the test clicks the
        // widget.
        ModConfig.ONLINE.backendBaseUrl.set(backend.baseUrl());
    }

    @AfterAll
    static void quit() {
        // Shutdown runs in order: screen closed, game quit, backend closed last, so the backend
        // outlives the game that sends it requests.
        Minecraft.getInstance().setScreen(null);
        game.quit();
        backend.close();
    }

    @Test
    void marketWidgetListsThePublicAssetsOfTheBackend() throws Exception {
        Minecraft.getInstance().setScreen(new TitleScreen());
        game.run(".tick");
        game.run(".click iv.ui.title_screen_market_widget.online_market");
        assertInstanceOf(TitleOnlineInventoryScreen.class, Minecraft.getInstance().screen);
        // The request is sent asynchronously, so this waits up to 100 rounds of 50 ms and one tick
        // each, about five seconds, and stops at the first recorded request. If none arrives,
        // getFirst below throws.
        for (int i = 0; i < 100 && backend.requests().isEmpty(); i++) {
            Thread.sleep(50);
            game.run(".tick");
        }
        assertTrue(backend.requests().getFirst().startsWith("POST /_functions/marketAssetsPublic {\"language\":"), backend.requests().toString());
        // get() blocks until the dashboard arrives; the expected ids are gold then iron.
        List<String> shown = TitleMarketApiService.fetchDashboard().get().assetRows().stream().map(TitleMarketApiService.MarketRow::id).toList();
        assertEquals(List.of("gold", "iron"), shown);
    }
}
