package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.CitizenFollowToggleC2S;
import com.fenravan.iv.world.entity.CitizenEntity;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.StreamSupport;
import net.minecraft.client.main.Main;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job wages for the player's citizens are charged at the day's turn, or refused when the money is short. */
class DailyEconomyTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void wagesAreChargedAtTheDaysTurnAndRefusedWithoutMoney() {
        // A citizen becomes the player's when the player lets it follow (the citizen screen's payload).
        Play.lines(game, "/summon intelligentvillagers:citizen 3 64 3", ".tick 20");
        CitizenEntity citizen = StreamSupport.stream(game.level().getEntities().getAll().spliterator(), false)
                .filter(CitizenEntity.class::isInstance).map(CitizenEntity.class::cast).findFirst().orElseThrow();
        // The toggle is sent from the launcher's client. The tick after it lets the server handle
        // it before the owner is checked.
        PacketDistributor.sendToServer(new CitizenFollowToggleC2S(citizen.getId(), true));
        Play.lines(game, ".tick 1");
        assertEquals(game.player().getUUID(), citizen.getOwnerUUID());

        // Day 1 with no money: the wages are refused and nothing is taken.
        List<String> poor = Play.lines(game, "/time set 23990", ".tick 20");
        assertTrue(poor.contains("message.intelligentvillagers.wages.cannot_afford"), poor.toString());
        assertEquals(0L, OnlineSafeCurrencyV39.getBalance(game.player()));

        // Day 2 with money: one citizen's wage of 10 V is paid.
        List<String> paid = Play.lines(game, "/addv @s 1000", "/time set 47990", ".tick 20");
        assertTrue(paid.contains("message.intelligentvillagers.wages.paid"), paid.toString());
        // Only one citizen is owned, so a single wage is taken: 1000 - 10 = 990.
        assertEquals(990L, OnlineSafeCurrencyV39.getBalance(game.player()));
    }
}
