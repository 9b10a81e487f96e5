package com.fenravan.iv.jobs.economy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.jobs.Transcript;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stock miner: a city stock created with mining in the stock exchange's wizard, a miner set to it and powered by
 * a redstone block. Its own world, as the city stock it founds is listed among the exchange's stocks.
 */
class StockMinerJobTest {
    @TempDir
    static Path world;
    static Main game;
    static UUID me;

    /** The scene: the intro skipped as a player would, and the player owns the land round the spawn. */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // The intro's skip button is clicked once the intro has had 60 ticks to open.
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip");
        me = game.player().getUUID();
        game.run("/addv @s 1000000");
        List<ChunkPos> land = new ArrayList<>();
        // Chunks -1..1 on both axes are 9 chunks, blocks -16..31 each way, which covers every
        // placement in the test.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void poweredMinerGivesItsOwnerSharesAfterADay() {
        // The town hall comes first: the stock id checked below is built from the player's city
        // id.
        String out = play("/give @s intelligentvillagers:town_hall", ".place 8 64 8", ".tick 5",
                "/setblock 2 64 -6 intelligentvillagers:stock_exchange", ".use 2 64 -6",
                ".click iv.ui.stock_exchange.aktie_erstellen",
                ".click screen.intelligentvillagers.create_city_stock.grundlagen.name_hint", ".type Fenstadt",
                ".click screen.intelligentvillagers.create_city_stock.grundlagen.symbol_hint", ".type FEN",
                ".click screen.intelligentvillagers.create_city_stock.button.next", ".click screen.intelligentvillagers.create_city_stock.button.next",
                ".click screen.intelligentvillagers.create_city_stock.mining.disabled");
        // Three more pages lead to the page with the create button.
        for (int tab = 0; tab < 3; tab++) out += play(".click screen.intelligentvillagers.create_city_stock.button.next");
        out += play(".click screen.intelligentvillagers.create_city_stock.button.create", ".esc", ".esc",
                "/give @s intelligentvillagers:stock_miner_block", ".place -3 64 2", ".use -3 64 2");
        // The stock list is drawn, not widgets: its first row is clicked where it is drawn.
        Screen miner = Minecraft.getInstance().screen;
        // The row's y is the panel's top plus 58, with a panel of dynamicHeight(height) centred on
        // the screen; its x is the screen's centre.
        out += play(".click " + miner.width / 2 + " " + ((miner.height - UIConstants.dynamicHeight(miner.height)) / 2 + 58),
                ".click screen.intelligentvillagers.stock_miner.confirm",
                "/give @s minecraft:redstone_block", ".place -4 64 2", ".tick 24000");
        assertTrue(out.contains("Dein Miner hat erfolgreich Aktien von §fFenstadt §egemintet!"), out);
        String stock = "city_" + DiplomacyManager.getPlayerCityId(me);
        // Shares are fractional, so at least one whole share is asked for.
        assertTrue(StockMarketSystem.get(game.level()).getPortfolio(me).getShares(stock) >= 1.0, out);
    }
}
