/*
 * Exercises the cinema blocks in one shared world. The projector is driven through screen clicks,
 * and the ticket counter and food stand through chat lines sent by Scene.play. Money checks first
 * empty the player's OnlineSafeCurrencyV39 balance so a purchase fails, then add a known sum so
 * the balance after buying is exact. Each block sits at its own x so the tests' blocks and
 * greetings do not mix, and the inventory is cleared after each sale.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCounterBlockEntity;

import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cinema: the projector's settings screen sends the page and geometry, which the server checks against the
 * allowlist; a citizen hired at the ticket counter sells tickets to a player who answers yes in chat; the food stand
 * sells the snack a player names.
 */
class ProjectorJobsTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Reads the projector at the given x, on the y 64, z 0 row where every test places it.
     */
    private static ProjectorBlockEntity projector(int x) {
        return (ProjectorBlockEntity) game.level().getBlockEntity(new BlockPos(x, 64, 0));
    }

    @Test
    void projectorTakesAnAllowedPageAndLargerDistance() {
        // The https page is loaded, the distance is raised with +, and apply sends both; esc then
        // closes the screen.
        Scene.play(game, "/tp 0 64 3", "/give @p intelligentvillagers:projector", ".place 0 63 0", ".use 0 64 0",
                ".type https://video.wixstatic.com/trailer.mp4", ".click iv.ui.projector.load_url", ".click +", ".click iv.ui.projector.apply", ".esc");
        assertEquals("https://video.wixstatic.com/trailer.mp4", projector(0).getUrl());
        // Only checks that the + click pushed the distance above 8.
        assertTrue(projector(0).getProjectionDistance() > 8.0F, "distance " + projector(0).getProjectionDistance());
    }

    @Test
    void projectorRefusesAPageOffTheAllowlist() {
        // The same page over plain http is refused by the server, so the projector keeps its empty
        // address.
        Scene.play(game, "/tp 6 64 3", "/give @p intelligentvillagers:projector", ".place 6 63 0", ".use 6 64 0",
                ".type http://video.wixstatic.com/trailer.mp4", ".click iv.ui.projector.load_url", ".esc");
        assertEquals("", projector(6).getUrl());
    }

    @Test
    void ticketSellerHiredAtTheCounterSellsATicketOnlyForEnoughMoney() {
        // Emptying the balance makes the first yes fail for lack of money.
        OnlineSafeCurrencyV39.removeBalance(game.player(), OnlineSafeCurrencyV39.getBalance(game.player()));
        // Shift-use on the counter hires the nearest idle citizen as its ticket seller.
        Scene.play(game, "/setblock 20 64 0 intelligentvillagers:cinema_counter", "/summon intelligentvillagers:citizen 22 64 3",
                ".tick 20", "/tp @s 20 64 -2");
        // Shift is held only for this one use and released at once, so the later ticks and chat
        // lines are not shift actions.
        game.player().setShiftKeyDown(true);
        List<String> hired = Scene.play(game, ".use 20 64 0");
        game.player().setShiftKeyDown(false);
        assertTrue(hired.stream().anyMatch(s -> s.contains("wurde als Ticket-Verkäufer zugewiesen")), hired.toString());
        // The summoned citizen is the only one in the box round the counter, so the first entity
        // found is the seller.
        CitizenEntity seller = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(15, 60, -5, 25, 70, 5)).get(0);
        assertEquals("TicketSeller", seller.getCitizenJob());

        // Standing in front of the counter, the player is greeted; a yes without money is refused.
        List<String> greeted = Scene.play(game, ".tick 100");
        assertTrue(greeted.stream().anyMatch(s -> s.contains("Möchten Sie eine Kinokarte kaufen? Preis: 50 V.")), greeted.toString());
        // The answer goes in as a chat line; without money the seller refuses.
        List<String> poor = Scene.play(game, "ja");
        assertTrue(poor.stream().anyMatch(s -> s.contains("nicht genug Geld")), poor.toString());

        // With 1000 added to an empty balance, a ticket at 50 leaves 1000 - 50 = 950.
        List<String> sold = Scene.play(game, "/addv @s 1000", "ja");
        assertTrue(sold.stream().anyMatch(s -> s.contains("Hier ist Ihre Kinokarte")), sold.toString());
        assertEquals(950L, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertTrue(game.player().getInventory().items.stream().anyMatch(s -> s.is(ModItems.CINEMA_TICKET.get())));
        // The counter records the single sale.
        assertEquals(1, ((CinemaCounterBlockEntity) game.level().getBlockEntity(new BlockPos(20, 64, 0))).getTicketsSold());
        game.player().getInventory().clearContent();
    }

    @Test
    void foodStandGreetsANearbyPlayerAndSellsTheNamedSnack() {
        // Standing beside the stand for 45 ticks is enough for its greeting with the menu.
        List<String> greeted = Scene.play(game, "/setblock 60 64 0 intelligentvillagers:cinema_food_stand", "/tp @s 60 64 2", ".tick 45");
        assertTrue(greeted.stream().anyMatch(s -> s.contains("Popcorn (25 V$)")), greeted.toString());
        OnlineSafeCurrencyV39.removeBalance(game.player(), OnlineSafeCurrencyV39.getBalance(game.player()));
        List<String> poor = Scene.play(game, "popcorn");
        assertTrue(poor.stream().anyMatch(s -> s.contains("nicht genug Geld. Popcorn kostet 25 V.")), poor.toString());

        // Starting from zero, 100 is added and one popcorn at 25 leaves 75.
        List<String> sold = Scene.play(game, "/addv @s 100", "popcorn");
        assertTrue(sold.stream().anyMatch(s -> s.contains("Ihr Popcorn!")), sold.toString());
        assertEquals(75L, OnlineSafeCurrencyV39.getBalance(game.player()));
        // The stand hands wheat as its popcorn.
        assertTrue(game.player().getInventory().items.stream().anyMatch(s -> s.is(net.minecraft.world.item.Items.WHEAT)));
        game.player().getInventory().clearContent();
    }

    @Test
    void foodStandSellsNothingToAPlayerWhoDeclinesTheSnackByName() {
        Scene.play(game, "/setblock 80 64 0 intelligentvillagers:cinema_food_stand", "/tp @s 80 64 2", ".tick 45", "/addv @s 100");
        // The balance is read after the top-up, so any charge would show as a difference.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        // The line names popcorn but declines it; the stand replies that it has none and charges
        // nothing.
        List<String> out = Scene.play(game, "nein, kein popcorn");
        assertTrue(out.stream().anyMatch(s -> s.contains("Das haben wir leider nicht.")), out.toString());
        assertEquals(before, OnlineSafeCurrencyV39.getBalance(game.player()));
    }
}
