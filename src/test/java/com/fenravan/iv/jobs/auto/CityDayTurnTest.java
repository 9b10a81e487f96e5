package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the day's turn does for a player's land: the city's reputation and riots, and a leased chunk's rent. */
class CityDayTurnTest {
    @TempDir
    static Path world;
    static Main game;

    /** The player buys the chunk at 16..31 (the map screen's purchase payload). */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        Play.lines(game, "/addv @s 1000000");
        PacketDistributor.sendToServer(new PurchaseChunkC2S(List.of(new ChunkPos(1, 1))));
        Play.lines(game, ".tick 1");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** Moves the clock to just before the next day and lets the day turn. */
    private static List<String> nextDay() {
        long day = game.level().getDayTime() / 24000L;
        return Play.lines(game, "/time set " + ((day + 1) * 24000L - 10), ".tick 20");
    }

    @Test
    void aLowTaxRaisesReputationAndRiotsEndOnceItIsBack() {
        Play.lines(game, "/setblock 20 64 20 intelligentvillagers:town_hall", ".tick 40");
        BlockPos hall = new BlockPos(20, 64, 20);
        CityReputationSystem reputation = CityReputationSystem.get(game.level());

        // The default tax of 10 % is under 20 %: half a point a day; a reputation of 50 earns 2 hero points.
        nextDay();
        assertEquals(50.5, reputation.getReputation(hall), 1.0E-9);
        assertEquals(2, reputation.getHeroPoints(hall));

        // Riots start at random below 5; they end at the next day's turn with a reputation of 10 or more.
        reputation.setRiotsActive(hall, true);
        List<String> out = nextDay();
        assertTrue(out.contains("§a[Frieden] §eDie Unruhen in New Town haben sich gelegt."), out.toString());
        assertFalse(reputation.areRiotsActive(hall));
    }

    @Test
    void aLeasedChunksRentGoesToItsOwnerUntilTheTenantRunsOutOfMoney() {
        // A tenant (not online) leases the chunk for 30 V a day, as the lease table's offer and acceptance do.
        UUID tenant = UUID.randomUUID();
        long chunk = new ChunkPos(1, 1).toLong();
        OnlineSafeCurrencyV39.addBalance(tenant, 40L, "test");
        ChunkLeaseManager.setAvailable(chunk, 30);
        ChunkLeaseManager.makeOffer(chunk, tenant, "Tenant", 30, 7);
        assertTrue(ChunkLeaseManager.acceptOffer(chunk, tenant, game.level().getGameTime()));
        long owner = OnlineSafeCurrencyV39.getBalance(game.player());

        nextDay();
        assertEquals(10L, OnlineSafeCurrencyV39.getBalance(tenant));
        assertEquals(owner + 30, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertTrue(ChunkLeaseManager.isLeased(chunk));

        // Too little money for the next day ends the lease.
        nextDay();
        assertEquals(10L, OnlineSafeCurrencyV39.getBalance(tenant));
        assertFalse(ChunkLeaseManager.isLeased(chunk));
    }

    @Test
    void aOneDayLeaseIsChargedForItsDayAndThenEnds() {
        UUID tenant = UUID.randomUUID();
        long chunk = new ChunkPos(1, 1).toLong();
        OnlineSafeCurrencyV39.addBalance(tenant, 100L, "test");
        ChunkLeaseManager.setAvailable(chunk, 30);
        ChunkLeaseManager.makeOffer(chunk, tenant, "Tenant", 30, 1);
        assertTrue(ChunkLeaseManager.acceptOffer(chunk, tenant, game.level().getGameTime()));
        long owner = OnlineSafeCurrencyV39.getBalance(game.player());

        nextDay();
        assertEquals(70L, OnlineSafeCurrencyV39.getBalance(tenant));
        assertEquals(owner + 30, OnlineSafeCurrencyV39.getBalance(game.player()));

        // Its one day is paid: the next day's turn ends it without charging again.
        nextDay();
        assertEquals(70L, OnlineSafeCurrencyV39.getBalance(tenant));
        assertFalse(ChunkLeaseManager.isLeased(chunk));
    }
}
