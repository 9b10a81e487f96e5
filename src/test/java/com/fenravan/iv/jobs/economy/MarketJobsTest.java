/*
 * Plays the stock exchange, limit orders, marketplace listings, the transport-tier upgrade and the
 * country seller through the same launcher lines a player would use. Each test then checks the
 * transcript, the server-side market data and the wallet balance. One world and one player are
 * booted once and shared, starting with 100000 V, so each test's purchases and fees lower the
 * balance the next one starts from. Balances are read from OnlineSafeCurrencyV39 before and after
 * an action and compared exactly where the cost is fixed.
 */
package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.economy.stock.LimitOrder;
import com.fenravan.iv.economy.stock.PlayerPortfolio;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stock exchange, the local marketplace and the country seller's land, played from the start as a player does. */
class MarketJobsTest {
    @TempDir
    static Path world;
    static Main game;
    /**
     * Read once, because every portfolio, order list, listing and balance lookup is keyed by this
     * UUID.
     */
    static UUID me;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        me = game.player().getUUID();
        // The starting balance; the chunk deal later fails against what is left of it until a
        // further 1000000 is added.
        game.run("/addv @s 100000");
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void sharesBoughtAndSoldMoveThePrice() {
        // Each stock-exchange test places its own block at a different spot so the two blocks do
        // not overlap.
        play("/setblock 2 64 0 intelligentvillagers:stock_exchange", ".use 2 64 0");
        StockMarketSystem market = StockMarketSystem.get(game.level());
        long cashBefore = OnlineSafeCurrencyV39.getBalance(me);
        // The first listed stock is selected when the screen opens; its shares field starts at 1.
        String out = play(".type 0", ".click screen.intelligentvillagers.stock_exchange.buy");
        PlayerPortfolio portfolio = market.getPortfolio(me);
        assertEquals(1, portfolio.getHoldings().size(), out);
        // There is only one holding, so its key is the bought stock's id.
        String stock = portfolio.getHoldings().keySet().iterator().next();
        assertEquals(10.0, portfolio.getShares(stock), 1e-9, out);
        assertTrue(out.contains("Gekauft"), out);
        long afterBuy = OnlineSafeCurrencyV39.getBalance(me);
        assertTrue(afterBuy < cashBefore, out);
        // The price after the buy is kept to compare against the price after the sell.
        long priceAfterBuy = market.getStock(stock).getCurrentPrice();

        // The field still reads 10, so all ten shares are sold and the price falls below its
        // post-buy value.
        out = play(".click screen.intelligentvillagers.stock_exchange.sell");
        assertTrue(out.contains("Verkauft"), out);
        assertEquals(0.0, market.getPortfolio(me).getShares(stock), 1e-9, out);
        assertTrue(OnlineSafeCurrencyV39.getBalance(me) > afterBuy, out);
        assertTrue(market.getStock(stock).getCurrentPrice() < priceAfterBuy, out);

        // A second sell of 10 with no shares held is refused.
        out = play(".click screen.intelligentvillagers.stock_exchange.sell");
        assertTrue(out.contains("Nicht genug Aktien"), out);
        play(".esc");
    }

    @Test
    void limitBuyOrderReservesItsPrice() {
        play("/setblock 2 64 -3 intelligentvillagers:stock_exchange", ".use 2 64 -3");
        // With the limit price field empty, no order is created.
        String out = play(".click screen.intelligentvillagers.stock_exchange.limit_buy");
        StockMarketSystem market = StockMarketSystem.get(game.level());
        // Without a price in the limit field nothing is sent.
        assertTrue(market.getPlayerLimitOrders(me).isEmpty(), out);

        long before = OnlineSafeCurrencyV39.getBalance(me);
        // The limit price box has no label: the second edit box is clicked to focus it.
        EditBox limit = (EditBox) Minecraft.getInstance().screen.children().stream().filter(EditBox.class::isInstance).skip(1).findFirst().orElseThrow();
        // A click 2 pixels inside its corner focuses the box, so the following .type writes into
        // it.
        Minecraft.getInstance().screen.mouseClicked(limit.getX() + 2, limit.getY() + 2, 0);
        out = play(".type 250", ".click screen.intelligentvillagers.stock_exchange.limit_buy");
        assertTrue(out.contains("Limit-Order platziert"), out);
        List<LimitOrder> orders = market.getPlayerLimitOrders(me);
        assertEquals(1, orders.size(), out);
        assertEquals(250, orders.get(0).getTargetPrice());
        // The balance drops by exactly 250 as soon as the order is placed.
        assertEquals(before - 250, OnlineSafeCurrencyV39.getBalance(me), out);
        play(".esc");
    }

    @Test
    void listingCreatedTakesTheItemsAndTheFee() {
        play("/give @s minecraft:diamond 10", "/setblock 4 64 0 intelligentvillagers:marketplace", ".use 4 64 0");
        // Read after the diamonds are given. With a total of 5 × 200 = 1000, 1 % is 10, so the
        // minimum fee of 100 applies below.
        long cashBefore = OnlineSafeCurrencyV39.getBalance(me);
        // Asking to list 50 diamonds with only 10 in the inventory is refused.
        String out = play(".click screen.intelligentvillagers.marketplace.create",
                ".click screen.intelligentvillagers.marketplace.item_id", ".type minecraft:diamond",
                ".click screen.intelligentvillagers.marketplace.quantity", ".type 50",
                ".click screen.intelligentvillagers.marketplace.price_per_unit", ".type 200",
                ".click screen.intelligentvillagers.marketplace.submit");
        assertTrue(out.contains("message.intelligentvillagers.marketplace.not_enough_items"), out);

        out = play(".click screen.intelligentvillagers.marketplace.create",
                ".click screen.intelligentvillagers.marketplace.item_id", ".type minecraft:diamond",
                ".click screen.intelligentvillagers.marketplace.quantity", ".type 5",
                ".click screen.intelligentvillagers.marketplace.price_per_unit", ".type 200",
                ".click screen.intelligentvillagers.marketplace.submit");
        assertTrue(out.contains("message.intelligentvillagers.marketplace.listing_created"), out);
        List<MarketplaceListing> mine = MarketplaceData.get(game.level()).getListingsBySeller(me);
        assertEquals(1, mine.size(), out);
        assertEquals(5, mine.get(0).getQuantity());
        assertEquals(200, mine.get(0).getPricePerUnit());
        // Five of the ten diamonds went into the listing.
        assertEquals(5, game.player().getInventory().countItem(Items.DIAMOND), out);
        // The fee is 1 % of the total, at least 100.
        assertEquals(cashBefore - 100, OnlineSafeCurrencyV39.getBalance(me), out);
    }

    @Test
    void transportTierIsUpgradedToTrucksOnlyWithAGarageNearby() {
        // The player is moved next to this marketplace, away from the other tests' blocks.
        play("/setblock 8 64 -8 intelligentvillagers:marketplace", "/tp @s 7 64 -6");
        // The upgrade button is clicked by its visible label, which includes the price.
        String out = play(".use 8 64 -8", ".click Upgrade: LKW (50000 V)");
        assertTrue(out.contains("Für Tier 2 wird eine geladene Transport-Garage im Umkreis von 96 Blöcken benötigt."), out);

        long before = OnlineSafeCurrencyV39.getBalance(me);
        // The garage door is 20 − 8 = 12 blocks east of the marketplace, well inside the 96-block
        // radius.
        out = play(".esc", "/setblock 20 64 -8 intelligentvillagers:garage_door", ".use 8 64 -8", ".click Upgrade: LKW (50000 V)");
        assertTrue(out.contains("Marktplatz auf Transport-Stufe 2"), out);
        assertEquals(before - 50000, OnlineSafeCurrencyV39.getBalance(me), out);
        // Returns the player to spawn for the tests that follow.
        play(".esc", "/tp @s 0 64 0");
    }

    @Test
    void countrySellerOffersTheFirstTwentyFiveChunksOnTheMap() {
        // The seller is asked for 25 chunks; the player holds less than the 750 thousand V they
        // cost.
        String out = play("/summon intelligentvillagers:country_seller 3 64 3", ".interact intelligentvillagers:country_seller", "25");
        assertTrue(out.contains("you don't have enough money"), out);
        play("/addv @s 1000000");
        // After the top-up the same request is quoted: 750 thousand for 25 chunks is 30 thousand
        // per chunk.
        out = play("25");
        assertTrue(out.contains("25 chunks for 750 thousand V"), out);
        // Confirming opens the map screen on which the chunks are chosen.
        out = play("yes");
        // The chunks themselves are then picked on the map with the mouse.
        assertTrue(out.contains("(CountrySellerScreen)"), out);
        play(".esc");
    }
}
