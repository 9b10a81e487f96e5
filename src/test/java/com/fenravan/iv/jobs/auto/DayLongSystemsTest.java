package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.event.PlayerPrisonHandler;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What a full game day brings: the stock market's daily prices, and a day in police custody ending in release. */
class DayLongSystemsTest {
    @TempDir
    static Path world;
    static Main game;
    /**
     * The prices are recorded in the boot method, before the day passes, so the test compares
     * against the start.
     */
    static final Map<String, Long> pricesAtStart = new HashMap<>();
    /**
     * Both tests read the one day lived in the boot method; neither advances the clock again.
     */
    static List<String> dayLines;

    @BeforeAll
    static void bootAndLiveADay() {
        game = Main.boot(world);
        StockMarketSystem market = StockMarketSystem.get(game.level());
        for (String stock : market.getAllStockIds()) pricesAtStart.put(stock, market.getCurrentPrice(stock));
        // Booked for one day at a police station, as an arrest does (no station block stands there).
        PlayerPrisonHandler.bookIntoStation(game.player(), game.level(), new BlockPos(4, 64, 4), null, 1);
        // The release check runs on the minute tick after the day is up.
        dayLines = Play.lines(game, ".tick 25200");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void theMarketsStocksGetNewPricesAtTheDaysTurn() {
        StockMarketSystem market = StockMarketSystem.get(game.level());
        assertFalse(pricesAtStart.isEmpty());
        long moved = pricesAtStart.keySet().stream().filter(s -> market.getCurrentPrice(s) != pricesAtStart.get(s)).count();
        // Each price takes a random step, which now and then leaves a price where it was.
        assertTrue(moved >= pricesAtStart.size() / 2, moved + " of " + pricesAtStart.size());
    }

    @Test
    void aDayInCustodyEndsWithTheReleaseAndTheGameModeBack() {
        assertTrue(dayLines.contains("prison.sentence_complete"), dayLines.toString());
        assertFalse(PlayerPrisonHandler.isImprisoned(game.player().getUUID()));
        // Release has to put the game mode back, not only clear the custody record.
        assertEquals(GameType.SURVIVAL, game.player().gameMode.getGameModeForPlayer());
    }
}
