package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenravan.iv.citizen.CitizenWallet;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.world.entity.CitizenEntity;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * At the day's turn a citizen working on a player's land is paid its wage by that player and pays the rent for its
 * bed to its home's owner, once per day.
 */
class CitizenEconomyTest {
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
    void theLandOwnerPaysTheWageAndCollectsTheRentOncePerDay() {
        // The player buys the chunk at 16..31 (the map screen's purchase payload).
        Play.lines(game, "/addv @s 1000000");
        // Chunk (1,1) spans blocks 16..31 in X and Z, which holds the home at 24,24, the bed and
        // the anchor at 20,20.
        PacketDistributor.sendToServer(new PurchaseChunkC2S(List.of(new ChunkPos(1, 1))));
        // A home with one bed on it; its "rent bed" button makes the player its owner and moves a citizen in.
        Play.lines(game, "/tp @s 22 64 22", "/give @s intelligentvillagers:villagers_home 1", ".place 24 63 24",
                "/give @s minecraft:red_bed 1", ".place 20 63 19", ".use 24 64 24",
                ".click screen.intelligentvillagers.villagers_home.rent_bed");
        // The balance is read after the purchase and the home setup, so the checks below count
        // only the daily settlements.
        long afterPurchase = OnlineSafeCurrencyV39.getBalance(game.player());
        // The box covers the bought chunk, so the citizen found there is the one that moved in.
        CitizenEntity citizen = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(16, 60, 16, 32, 70, 32)).get(0);
        assertEquals(new BlockPos(24, 64, 24), citizen.getHome());
        // Its workplace is on the bought land (a job's anchor; jobs are handed out elsewhere).
        citizen.setAnchor(new BlockPos(20, 64, 20));

        // A new world settles its first day on the first economy tick.
        // Wage 80 paid by the player, rent 50 paid back to the player as landlord.
        Play.lines(game, ".tick 10");
        // Per day the player pays the wage of 80 and gets back the rent of 50: 80 - 50 = 30 leaves
        // the player and reaches the citizen.
        assertEquals(afterPurchase - 30, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(30, CitizenWallet.getBalance(citizen.getUUID()));

        // 23990 is 10 ticks before the turn at 24000, and 20 ticks cross it. A second settlement
        // brings both sums to 60.
        Play.lines(game, "/time set 23990", ".tick 20");
        assertEquals(afterPurchase - 60, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(60, CitizenWallet.getBalance(citizen.getUUID()));

        // Later in the same day nothing is settled again.
        Play.lines(game, "/time set 30000", ".tick 20");
        // 30000 / 24000 = 1, the day already settled, so the balance is unchanged.
        assertEquals(afterPurchase - 60, OnlineSafeCurrencyV39.getBalance(game.player()));
    }
}
