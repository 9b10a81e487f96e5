package com.fenravan.iv.jobs.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.client.cache.WarrantListClientCache;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.crime.CrimeManager;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warrants, the wanted board, law books, the court and the prison, played from the start. */
class JusticeJobsTest {
    @TempDir
    static Path world;
    static Main game;
    static ServerPlayer bob;

    /**
     * The scene: the player owns the 25 chunks round the spawn (the country seller's map is picked
     * with the mouse), and a second player, Bob, has joined and leases one of them.
     */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/addv @s 2000000");
        List<ChunkPos> land = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
        bob = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), "Bob"), ClientInformation.createDefault());
        bob.moveTo(3, 64, 3, 0, 0);
        game.level().addFreshEntity(bob);
        game.server().getProfileCache().add(bob.getGameProfile());
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(bob));
        long chunk = new ChunkPos(1, 1).toLong();
        ChunkLeaseManager.setAvailable(chunk, 10);
        ChunkLeaseManager.makeOffer(chunk, bob.getUUID(), "Bob", 10, 7);
        ChunkLeaseManager.acceptOffer(chunk, bob.getUUID(), game.level().getGameTime());
        game.run("/addv Bob 100000");
    }

    static String play(String... lines) {
        StringBuilder all = new StringBuilder();
        for (String line : lines) {
            all.append("> ").append(line).append('\n');
            game.run(line).forEach(s -> all.append(s).append('\n'));
        }
        return all.toString();
    }

    @Test
    void warrantIssuedAgainstAResidentShowsOnTheWantedBoard() {
        String out = play("/citywarrant Player");
        assertTrue(out.contains("message.intelligentvillagers.warrant.no_jurisdiction"), out);
        out = play("/citywarrant Bob");
        assertTrue(out.contains("message.intelligentvillagers.warrant.issued"), out);
        assertTrue(CrimeManager.get(game.level()).hasArrestWarrantByUUID(bob.getUUID()), out);
        assertTrue(CityCourtManager.get(game.level()).hasPendingCase(bob.getUUID()), out);

        out = play("/setblock 5 64 0 intelligentvillagers:wanted_board", ".use 5 64 0");
        assertTrue(out.contains("(WantedBoardScreen)"), out);
        assertTrue(WarrantListClientCache.get().stream().anyMatch(e -> e.name().equals("Bob")), out);
        play(".esc");
    }

    @Test
    void caseFiledAtTheCourtWaitsForAnUninvolvedJudge() {
        play("/setblock 3 64 0 intelligentvillagers:court");
        String out = play(".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.file",
                ".type Player", ".click screen.iv.hearing.description", ".type A claim against myself",
                ".click screen.iv.hearing.file");
        assertTrue(out.contains("message.intelligentvillagers.court.cannot_sue_self"), out);

        out = play(".tick 40", ".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.file",
                ".type Bob", ".click screen.iv.hearing.description", ".type He took the wheat from my field",
                ".click screen.iv.hearing.file");
        assertTrue(out.contains("message.intelligentvillagers.court.case_filed"), out);
        List<CourtCase> mine = CourtManager.get(game.level()).getCasesForPlayer(game.player().getUUID());
        assertEquals(1, mine.size(), out);
        assertEquals(bob.getUUID(), mine.get(0).getDefendantId());
        assertEquals("He took the wheat from my field", mine.get(0).getPlaintiffArgument());

        // The plaintiff may not open the hearing of his own case.
        out = play(".tick 40", ".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.session");
        assertTrue(out.contains("unbeteiligte"), out);
        play(".esc");
    }
}
