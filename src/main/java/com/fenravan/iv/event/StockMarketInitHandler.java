package com.fenravan.iv.event;

import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.economy.stock.StockMarketSystem;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Stock Market System initialization on server start.
 *
 * When the server starts, this handler:
 * 1. Initializes the stock market system
 * 2. Registers all default stocks
 * 3. Logs successful initialization
 *
 *
 * <p>This handler ensures the stock market is ready to use when the server loads</p>
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class StockMarketInitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(StockMarketInitHandler.class);

    /**
     * Static, so the flag outlives a server stop; unless resetInitialization is called, a later
     * server start in the same JVM skips setup.
     */
    private static boolean initialized = false;

    /**
     * Called when the server starts.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        if (initialized) {
            LOGGER.debug("Stock Market System already initialized - skipping");
            return;
        }

        LOGGER.info("================================================================================");
        LOGGER.info("[Stock Market] Initializing Stock Market System...");
        LOGGER.info("================================================================================");

        try {
            // Get overworld level
            ServerLevel level = event.getServer().getLevel(Level.OVERWORLD);
            // If the overworld is missing, the handler returns with the flag unset, so a later
            // start event will try again.
            if (level == null) {
                LOGGER.error("[Stock Market] ✗ Failed to get overworld level!");
                return;
            }

            // Initialize stock market system
            StockMarketSystem stockMarket = StockMarketSystem.get(level);
            stockMarket.initializeStocks();
            LiquidityPoolStorage.getInstance().initialize(level);

            // Set only after both the stocks and the liquidity pools are initialized; a throw from
            // either leaves it false.
            initialized = true;

            LOGGER.info("[Stock Market] ✓ Successfully initialized Stock Market System");
            LOGGER.info("[Stock Market] ✓ Registered {} stocks:", stockMarket.getAllStocks().size());
            // These counts are fixed text and are not taken from the registered stocks.
            LOGGER.info("[Stock Market]   • 10 Resource Stocks (Gold, Diamond, Iron, etc.)");
            LOGGER.info("[Stock Market]   • 12 Fictional Stocks (Ender, Nether, Overworld, etc.)");
            LOGGER.info("[Stock Market] ✓ Stock Exchange blocks are now ready for trading!");
            LOGGER.info("================================================================================");

        } catch (Exception e) {
            LOGGER.error("================================================================================");
            LOGGER.error("[Stock Market] ✗ Failed to initialize Stock Market System!", e);
            LOGGER.error("================================================================================");
        }
    }

    /**
     * Checks if stock market has been initialized.
     *
     * @return true if initialized
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Resets initialization flag.
     */
    public static void resetInitialization() {
        initialized = false;
        LOGGER.info("[Stock Market] Initialization flag reset");
    }
}
