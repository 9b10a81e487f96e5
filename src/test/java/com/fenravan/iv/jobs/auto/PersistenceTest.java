package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.economy.stock.StockData;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.UUID;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's money, illnesses and city stocks are written at quit and read back when the same world starts again. */
class PersistenceTest {
    @TempDir
    Path world;
    Main game;

    @BeforeEach
    void boot() {
        game = Main.boot(world);
    }

    @Test
    void moneyAndDiseasesSurviveAQuitAndRestart() {
        Play.lines(game, "/addv @s 500", ".tick 5");
        DiseaseManager.infectEntity(game.player().getUUID(), Disease.FEVER);
        Play.lines(game, ".quit");
        // The stop left nothing behind in memory; what comes back is read from the world folder.
        DiseaseManager.clearAll();

        Main again = Main.boot(world);
        try {
            assertEquals(500L, OnlineSafeCurrencyV39.getBalance(again.player()));
            assertTrue(DiseaseManager.hasDisease(again.player().getUUID(), Disease.FEVER));
        } finally {
            again.quit();
        }
    }

    @Test
    void aCityStockReadBackMovesFromItsOwnPrice() {
        // A city stock whose pool prices a share at about 10 V; the player's buy takes its price from the pool.
        UUID city = UUID.randomUUID();
        String stock = "city_" + city;
        LiquidityPoolStorage.getInstance().registerPool(new LiquidityPool(stock, stock, "BASE_CURRENCY",
                BigDecimal.valueOf(1000), BigDecimal.valueOf(10000), 8));
        StockMarketSystem.get(game.level()).createCityStock(city, "Nordheim", "NRD", 1000);
        Play.lines(game, "/addv @s 1000");
        assertTrue(StockMarketSystem.get(game.level()).executeTrade(game.player().getUUID(), stock, 10, true));
        long price = StockMarketSystem.get(game.level()).getStock(stock).getCurrentPrice();
        Play.lines(game, ".quit");

        Main again = Main.boot(world);
        try {
            StockData data = StockMarketSystem.get(again.level()).getStock(stock);
            assertEquals(price, data.getCurrentPrice());
            // The market's bonus event raises the price by its factor, here 10 %.
            data.adjustPrice(1.1);
            assertEquals((long) (price * 1.1), data.getCurrentPrice());
        } finally {
            again.quit();
        }
    }
}
