/*
 * Boots one game into a temporary world that every test of the class shares. In it the player owns
 * a five by five block of chunks round the spawn, and a second player, Bob, has joined with
 * emeralds, money and his own collection box. Each test drives the game through Transcript lines,
 * packets sent as Bob or the player, or direct calls into the market systems. It then checks
 * balances, box contents and stored stock data. A marketplace purchase is followed to its carriage
 * delivery, a city stock is made through its screens, a limit order is filled against a liquidity
 * pool, and news posting is tried by owner and non-owner.
 */
package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.crypto.liquidity.LiquidityPool;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.tokens.CityStockInfo;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.economy.MarketplaceListing;
import com.fenravan.iv.economy.stock.StockData;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.economy.MarketplaceCreateListingC2S;
import com.fenravan.iv.net.c2s.economy.PostCityNewsC2S;
import com.fenravan.iv.world.entity.vehicle.HorseCarriageEntity;
import com.fenravan.iv.world.item.MoneyBagItem;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Market jobs of a land owner: a listing bought and carried between two collection boxes, and a city stock. */
class LandOwnerMarketJobsTest {
    /**
     * Static, so JUnit makes a single directory for the whole class, matching the single boot in
     * boot().
     */
    @TempDir
    static Path world;
    static Main game;
    static UUID me;
    /**
     * Bob stays joined for every test; the news test moves him away and back to his join spot 8,
     * 64, 4.
     */
    static ServerPlayer bob;

    /** The scene: the player owns the land round the spawn; Bob has joined with emeralds and set his collection box. */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        me = game.player().getUUID();
        game.run("/addv @s 1000000");
        // Chunks -2 to 2 on each axis, 25 in all, cover block coordinates -32 to 47, so the blocks
        // the tests place lie on the player's land; Bob's spot 200, 200 in the news test lies in
        // chunk 12, outside it.
        List<ChunkPos> land = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
        bob = OtherPlayers.join(game, "Bob", 8, 64, 4);
        game.run("/give Bob minecraft:emerald 10");
        game.run("/addv Bob 1000");
        // The box is set by command, not placed by Bob, so its owner is assigned on the next line;
        // the money for Bob's sale is checked in this box.
        game.run("/setblock 8 64 8 intelligentvillagers:marketplace_collection_box");
        box(new BlockPos(8, 64, 8)).setOwner(bob.getUUID());
    }

    /**
     * Casts whatever block entity stands at pos; a position holding another block entity throws
     * ClassCastException, and one holding none yields null.
     */
    static MarketplaceCollectionBoxBlockEntity box(BlockPos pos) {
        return (MarketplaceCollectionBoxBlockEntity) game.level().getBlockEntity(pos);
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void listingBoughtIsCarriedAgainstAMoneyBag() {
        play("/setblock 6 64 -2 intelligentvillagers:marketplace", "/give @s intelligentvillagers:marketplace_collection_box", ".place 2 64 6");
        // Bob lists five emeralds from his own client.
        OtherPlayers.sendAs(bob, new MarketplaceCreateListingC2S("minecraft:emerald", 5, 300, 0));
        // Bob's first listing is taken to be the one just sent, five emeralds at 300 each; the buy
        // below takes one of them, leaving four.
        MarketplaceListing listing = MarketplaceData.get(game.level()).getListingsBySeller(bob.getUUID()).get(0);
        assertEquals(5, count(bob.getInventory(), Items.EMERALD), "Bob keeps the rest");

        long before = OnlineSafeCurrencyV39.getBalance(me);
        String out = play(".use 6 64 -2");
        // The listing rows are drawn, not widgets: the first row's buy button is clicked where it is drawn.
        AbstractContainerScreen<?> market = (AbstractContainerScreen<?>) Minecraft.getInstance().screen;
        int w = UIConstants.dynamicWidth(market.width);
        int h = UIConstants.dynamicHeight(market.height);
        // (market.width - w) / 2 and (market.height - h) / 2 are the top left of the centred
        // panel, and the offsets are added to it, so the click follows the panel when the window
        // size changes.
        market.mouseClicked((market.width - w) / 2 + w - 73, (market.height - h) / 2 + 98, 0);
        out += play(".tick", ".click screen.intelligentvillagers.marketplace.buy");
        assertTrue(out.contains("Kauf bestätigt"), out);
        assertEquals(before - 300, OnlineSafeCurrencyV39.getBalance(me), out);
        assertEquals(4, listing.getQuantity(), out);
        List<HorseCarriageEntity> carriages = game.level().getEntitiesOfClass(HorseCarriageEntity.class, game.player().getBoundingBox().inflate(32));
        assertEquals(1, carriages.size(), out);
        // Right after the buy the carriage is busy with the delivery; the same entity must be idle
        // again after 200 ticks.
        assertTrue(!carriages.get(0).isIdleForDelivery(), out);
        // The carriage takes the money bag to Bob's box and brings the emerald back to the player's.
        out += play(".tick 200");
        assertTrue(out.contains("Deine Ware wurde in der Abholbox zugestellt"), out);
        assertEquals(1, boxCount(new BlockPos(2, 64, 6), s -> s.is(Items.EMERALD) ? 1 : 0), out);
        // Bob's box must hold money bags worth 297 in all, three less than the 300 the player
        // paid, while the player's box gets the single emerald.
        assertEquals(297, boxCount(new BlockPos(8, 64, 8), s -> s.getItem() instanceof MoneyBagItem ? MoneyBagItem.getAmount(s) : 0), out);
        assertTrue(carriages.get(0).isIdleForDelivery(), out);
    }

    @Test
    void cityFoundedByItsTownHallListsItsOwnStock() {
        // The leading .esc closes any screen an earlier test left open, such as the marketplace
        // screen the purchase test ends on.
        String out = play(".esc", "/give @s intelligentvillagers:town_hall", ".place 30 64 30", ".tick 5",
                "/setblock 2 64 -6 intelligentvillagers:stock_exchange", ".use 2 64 -6",
                ".click iv.ui.stock_exchange.aktie_erstellen",
                ".click screen.intelligentvillagers.create_city_stock.grundlagen.name_hint", ".type Fenstadt",
                ".click screen.intelligentvillagers.create_city_stock.grundlagen.symbol_hint", ".type FEN");
        for (int tab = 0; tab < 5; tab++) out += play(".click screen.intelligentvillagers.create_city_stock.button.next");
        out += play(".click screen.intelligentvillagers.create_city_stock.button.create");
        assertTrue(out.contains("Stadtaktie erstellt"), out);
        UUID city = DiplomacyManager.getPlayerCityId(me);
        // City stocks are keyed "city_" plus the city id, which DiplomacyManager gives for the
        // player once the town hall has founded the city.
        StockData stock = StockMarketSystem.get(game.level()).getStock("city_" + city);
        assertEquals("Fenstadt", stock.getName(), out);
        play(".esc");
    }

    @Test
    void limitBuyOfACityStockPaysItsCostIntoThePool() {
        UUID city = UUID.randomUUID();
        String stock = "city_" + city;
        // A pool for the stock against BASE_CURRENCY, starting with reserves 1000 and 10000;
        // reserve1 is read back at the end to see what the order paid in.
        LiquidityPool pool = new LiquidityPool(stock, stock, "BASE_CURRENCY", BigDecimal.valueOf(1000), BigDecimal.valueOf(10000), 8);
        LiquidityPoolStorage.getInstance().registerPool(pool);
        StockMarketSystem market = StockMarketSystem.get(game.level());
        market.createCityStock(city, "Nordheim", "NRD", 1000);
        UUID buyer = UUID.randomUUID();
        OnlineSafeCurrencyV39.addBalance(buyer, 1000);
        // The cost is read before the order changes anything, so it can be compared with what the
        // buyer is charged.
        long cost = market.calculateBuyPrice(stock, 10);
        // A limit of Long.MAX_VALUE is above any price, so the limit never holds the order back;
        // the 100 ticks below let it fill.
        market.placeLimitOrder(buyer, stock, 10, Long.MAX_VALUE, true);
        play(".tick 100");
        assertEquals(10.0, market.getPortfolio(buyer).getShares(stock), 1e-9);
        // With a cost of 500, for example, the buyer keeps 500 of the 1000 added above, and
        // reserve1 must rise by 498.5 to 10498.5, within 0.01.
        assertEquals(1000 - cost, OnlineSafeCurrencyV39.getBalance(buyer));
        // The pool takes the paid cost, less its 0.3% fee, not the share count.
        assertEquals(cost * 0.997, pool.getReserve1().doubleValue() - 10000, 0.01);
    }

    @Test
    void newsForACityStockIsPublishedOnlyByItsOwner() {
        UUID city = UUID.randomUUID();
        String stock = "city_" + city;
        // The player's city stock, registered as the create screen registers it.
        LiquidityPoolStorage.getInstance().registerToken(new CityStockInfo(stock, "Ostmark", "OST", me, city.toString(), "Ostmark",
                BigDecimal.valueOf(1000), BigDecimal.valueOf(1000)));
        // Creating the stock beside the registered token gives the StockData that news is read
        // from; the token names the player as owner.
        StockMarketSystem.get(game.level()).createCityStock(city, "Ostmark", "OST", 1000);
        StockData data = StockMarketSystem.get(game.level()).getStock(stock);
        // Bob, on land nobody owns, publishes news for it from his stock exchange screen.
        bob.moveTo(200, 64, 200, 0, 0);
        // Bob posts while standing at 200, 200, outside the player's chunks, and the stock's news
        // must stay null.
        OtherPlayers.sendAs(bob, new PostCityNewsC2S(stock, "Ostmark am Ende", "Verkauft alles", ""));
        bob.moveTo(8, 64, 4, 0, 0);
        assertEquals(null, data.getCurrentNews());
        OtherPlayers.sendAs(game.player(), new PostCityNewsC2S(stock, "Ostmark baut", "Ein neuer Hafen", ""));
        assertEquals("Ostmark baut", data.getCurrentNews().title());
    }

    /**
     * Sums over every non-empty slot: a normal stack adds value times its count, so three emeralds
     * with value 1 add 3, while a money-bag stack adds its value once, without the count, so a bag
     * of 297 adds 297.
     */
    static long boxCount(BlockPos pos, java.util.function.ToLongFunction<ItemStack> value) {
        var inv = box(pos).getInventory();
        long n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            if (!s.isEmpty()) n += value.applyAsLong(s) * (s.getItem() instanceof MoneyBagItem ? 1 : s.getCount());
        }
        return n;
    }

    static int count(net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.item.Item item) {
        return inv.countItem(item);
    }
}
