/*
 * Drives one shared game through two ordered tests. The first buys a 3 by 3 block of chunks around
 * the origin, sets a town hall and a villagers' home, rents two citizens into beds and sets the
 * hall's tax to 100. It checks that one day costs eight reputation points, then advances day by
 * day until the output carries the riot marker and the riot system counts rioters at the hall. The
 * second reuses that city and spawns a refugee. It sends an asylum packet for a random UUID, which
 * must be reported as not found, then one for the refugee, which must add one villager near the
 * city.
 */
package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.economy.RiotSystem;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.war.GrantAsylumC2S;
import com.fenravan.iv.world.entity.RefugeeEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A city's reputation sinks day by day under top taxes, and at the bottom its citizens riot; a refugee is granted asylum there. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RiotJobTest {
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

    /**
     * Every line goes through the shared transcript helper, whose returned text is what the
     * assertions search.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    @Order(1)
    void topTaxesSinkTheReputationUntilTheCitizensRiot() throws InterruptedException {
        List<ChunkPos> land = new ArrayList<>();
        // Chunk x and z each run from -1 to 1, nine chunks covering blocks -16 to 31 on both axes,
        // so the hall at -5,-5 and the home at 8,8 lie on the bought land.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) land.add(new ChunkPos(x, z));
        play("/addv @s 10000000");
        // The purchase goes to the server as a packet, and the tick that follows comes before the
        // hall is set on that land.
        PacketDistributor.sendToServer(new PurchaseChunkC2S(land));
        play(".tick", "/setblock -5 64 -5 intelligentvillagers:town_hall", "/setblock 8 64 8 intelligentvillagers:villagers_home",
                "/give @s minecraft:red_bed 2", ".place 2 63 7", ".place 4 63 7", ".use 8 64 8",
                ".click screen.intelligentvillagers.villagers_home.scan", ".tick 5");
        for (int i = 0; i < 2; i++) {
            Thread.sleep(1100); // the home sells one villager a second
            play(".click screen.intelligentvillagers.villagers_home.rent_bed", ".tick 5");
        }
        play(".esc", ".tick 40");

        BlockPos hall = new BlockPos(-5, 64, -5);
        CityReputationSystem reputation = CityReputationSystem.get(game.level());
        reputation.setTaxRate(hall, 100); // the tax office's top rate
        double before = reputation.getReputation(hall);
        // With 24000 ticks to a day, time 25000 lies in the next day, and the 40 ticks run before
        // the drop is read.
        play("/time set 25000", ".tick 40");
        // The 1e-9 delta compares the doubles almost exactly: from 50 the reputation must be 42
        // afterwards.
        assertEquals(before - 8, reputation.getReputation(hall), 1e-9, "a day at 100 % taxes costs 8 points");

        // Below 5 points, each day brings riots with a chance of one in ten, to the citizens within 32 blocks of the hall
        // (they stroll about in between, so they are brought back before each day's turn).
        String out = "";
        // Day d is set to d*24000+1000, one day further each pass, e.g. day 2 is 49000 and day 3
        // is 73000; the loop stops at the first output with the marker or after day 120.
        for (int day = 2; day <= 120 && !out.contains("[AUFSTAND!]"); day++) {
            for (CitizenEntity c : game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(-100, 40, -100, 100, 90, 100))) c.teleportTo(0, 64, 0);
            out = play("/time set " + (day * 24000L + 1000), ".tick 40");
        }
        assertTrue(out.contains("[AUFSTAND!]"), out);
        assertTrue(RiotSystem.getRiotingCitizenCount(hall) > 0, "the citizens near the town hall riot");
    }

    @Test
    @Order(2) // the city of the test above
    void refugeeGrantedAsylumInTheCity() {
        play("/give @s intelligentvillagers:refugee_spawn_egg", ".use 3 63 -3", ".tick");
        // get(0) takes the refugee hatched from the egg inside a 40-block box around the click
        // point.
        RefugeeEntity refugee = game.level().getEntitiesOfClass(RefugeeEntity.class, new AABB(-20, 50, -20, 20, 80, 20)).get(0);
        // A freshly random UUID matches no entity, so this grant must come back with the not-found
        // message.
        PacketDistributor.sendToServer(new GrantAsylumC2S(java.util.UUID.randomUUID(), true));
        String out = play(".tick");
        assertTrue(out.contains("message.intelligentvillagers.asylum.refugee_not_found"), out);

        // The villager count before the real grant is the baseline; a granted refugee must add
        // exactly one in the same box.
        int villagers = game.level().getEntitiesOfClass(Villager.class, new AABB(-60, 40, -60, 60, 90, 60)).size();
        PacketDistributor.sendToServer(new GrantAsylumC2S(refugee.getUUID(), true));
        out = play(".tick");
        assertTrue(out.contains("message.intelligentvillagers.asylum.granted"), out);
        assertEquals(villagers + 1, game.level().getEntitiesOfClass(Villager.class, new AABB(-60, 40, -60, 60, 90, 60)).size(), out);
    }
}
