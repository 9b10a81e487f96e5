/*
 * Drives one booted game through chat commands, launcher lines such as .use, .click, .type and
 * .tick, and direct manager calls. It then checks both the printed transcript and the server-side
 * managers for warrants, court cases, hearings, law books, handcuffs, the taser and the prison's
 * warrant list. All tests share the world, the Main instance and Bob, which boot sets up once, so
 * blocks, warrants and screens left by one test carry into the next. Tests that open screens start
 * with .esc, because this class does not set the order the tests run in.
 */
package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.citycourt.CityCourtManager;
import com.fenravan.iv.citycourt.CityLawBook;
import com.fenravan.iv.citycourt.CityLawBookManager;
import com.fenravan.iv.client.cache.WarrantListClientCache;
import com.fenravan.iv.client.screen.PrisonScreenLayout;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.hearing.CourtHearing;
import com.fenravan.iv.court.hearing.CourtHearingStore;
import com.fenravan.iv.court.hearing.HearingRules;
import com.fenravan.iv.crime.CrimeManager;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.court.FileCaseC2S;
import com.fenravan.iv.prison.HandcuffedPlayerManager;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Warrants, the wanted board, law books, the court and the prison, played from the start. */
class JusticeJobsTest {
    @TempDir
    static Path world;
    static Main game;
    /**
     * The second player: the target of the warrants, the first filed case, the handcuffs and the
     * prison's warrant row.
     */
    static ServerPlayer bob;

    /**
     * The scene: the player owns the 25 chunks round the spawn (the country seller's map is picked
     * with the mouse), and a second player, Bob, has joined and leases one of them.
     */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // Funds the land purchase below; 25 chunks are quoted at 750 thousand V in MarketJobsTest,
        // so two million covers them.
        game.run("/addv @s 2000000");
        List<ChunkPos> land = new ArrayList<>();
        // x and z each run from -2 to 2, giving 5 × 5 = 25 chunk positions centred on chunk (0,
        // 0).
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
        // Block (3, 64, 3) lies in chunk (0, 0), since a chunk spans 16 blocks, so Bob joins on
        // the player's land.
        bob = OtherPlayers.join(game, "Bob", 3, 64, 3);
        // toLong packs the chunk's x and z into the single long key that the lease calls take.
        long chunk = new ChunkPos(1, 1).toLong();
        // The chunk is put up for lease, Bob offers on it and the offer is accepted at the current
        // game time, in that order.
        ChunkLeaseManager.setAvailable(chunk, 10);
        ChunkLeaseManager.makeOffer(chunk, bob.getUUID(), "Bob", 10, 7);
        ChunkLeaseManager.acceptOffer(chunk, bob.getUUID(), game.level().getGameTime());
        // Gives Bob a balance by name, since @s would target the player.
        game.run("/addv Bob 100000");
    }

    /**
     * Returns the text the game printed while running the lines; the asserts search it for message
     * keys and screen class names.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void warrantIssuedAgainstAResidentShowsOnTheWantedBoard() {
        // A warrant against the player's own name is refused as outside his jurisdiction, while
        // Bob, who leases land from him, gets one.
        String out = play("/citywarrant Player");
        assertTrue(out.contains("message.intelligentvillagers.warrant.no_jurisdiction"), out);
        out = play("/citywarrant Bob");
        assertTrue(out.contains("message.intelligentvillagers.warrant.issued"), out);
        // Issuing the warrant also opens a pending case at the city court, so both managers are
        // checked.
        assertTrue(CrimeManager.get(game.level()).hasArrestWarrantByUUID(bob.getUUID()), out);
        assertTrue(CityCourtManager.get(game.level()).hasPendingCase(bob.getUUID()), out);

        // Using the board opens its screen and fills the client's warrant cache, which is read
        // straight after.
        out = play("/setblock 5 64 0 intelligentvillagers:wanted_board", ".use 5 64 0");
        assertTrue(out.contains("(WantedBoardScreen)"), out);
        assertTrue(WarrantListClientCache.get().stream().anyMatch(e -> e.name().equals("Bob")), out);
        // Closes the board so the next test does not start with it open.
        play(".esc");
    }

    @Test
    void caseFiledAtTheCourtWaitsForAnUninvolvedJudge() {
        // Court requests are rate-limited per player, so a moment passes first.
        play(".esc", "/setblock 3 64 0 intelligentvillagers:court", ".tick 40");
        // The first filing names the player himself as defendant and is refused.
        String out = play(".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.file",
                ".type Player", ".click screen.iv.hearing.description", ".type A claim against myself",
                ".click screen.iv.hearing.file");
        assertTrue(out.contains("message.intelligentvillagers.court.cannot_sue_self"), out);

        // Another 40 ticks pass before each new court request so the rate limit does not refuse
        // it.
        out = play(".tick 40", ".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.file",
                ".type Bob", ".click screen.iv.hearing.description", ".type He took the wheat from my field",
                ".click screen.iv.hearing.file");
        assertTrue(out.contains("message.intelligentvillagers.court.case_filed"), out);
        // Exactly one case is found, so the refused self-suit left no case behind.
        List<CourtCase> mine = CourtManager.get(game.level()).getCasesForPlayer(game.player().getUUID());
        assertEquals(1, mine.size(), out);
        assertEquals(bob.getUUID(), mine.get(0).getDefendantId());
        assertEquals("He took the wheat from my field", mine.get(0).getPlaintiffArgument());

        // The plaintiff may not open the hearing of his own case.
        out = play(".tick 40", ".use 3 64 0", ".click screen.intelligentvillagers.court.tab_cases", ".click screen.iv.hearing.session");
        // The refusal is matched on a word of its German text, not on a message key.
        assertTrue(out.contains("unbeteiligte"), out);
        play(".esc");
    }

    @Test
    void hearingOpenedByTheUninvolvedCityOwnerEndsInAVerdict() {
        // Carl is the defendant and Bob the plaintiff, so the player is uninvolved and may open
        // this hearing.
        ServerPlayer carl = OtherPlayers.join(game, "Carl", 4, 64, -1);
        bob.moveTo(2, 64, -1, 0, 0);
        play(".esc", "/setblock 3 64 -3 intelligentvillagers:court", ".tick 40");
        // Bob files against Carl from his own client; the launcher plays one player.
        OtherPlayers.sendAs(bob, new FileCaseC2S(new BlockPos(3, 64, -3), "Carl", "THEFT", "Carl took my horse"));
        // Carl has no other case in this world, so the first one is the case Bob just sent.
        CourtCase filed = CourtManager.get(game.level()).getCasesForPlayer(carl.getUUID()).get(0);

        String out = play(".tick 40", ".use 3 64 -3", ".click screen.intelligentvillagers.court.tab_cases",
                ".click screen.iv.hearing.session");
        assertTrue(out.contains("(CourtHearingScreen)"), out);
        CourtHearing hearing = CourtHearingStore.get(game.level()).get(filed.getCaseId());
        assertEquals(HearingRules.Phase.OPENING, hearing.phase(), out);
        // Opening, prosecution, defence and deliberation run their time before the decision.
        play(".tick 2000");
        assertEquals(HearingRules.Phase.DECISION, hearing.phase(), out);
        // A statement is typed and one tick passes before the acquittal; five more ticks let the
        // verdict be recorded.
        out = play(".click screen.iv.hearing.statement", ".type The horse was never proven taken", ".tick",
                ".click screen.iv.hearing.acquit", ".tick 5");
        // An acquittal ends the case with the defendant winning.
        assertEquals(CourtCase.Verdict.DEFENDANT_WINS, filed.getVerdict(), out);
        assertEquals(CourtCase.CaseStatus.VERDICT_REACHED, filed.getStatus(), out);
    }

    @Test
    void lawBookSeededAndEnabledNamesTheWarrantsParagraph() {
        // This test places its own court at (3, 64, 3).
        play(".esc", "/setblock 3 64 3 intelligentvillagers:court", ".tick 40");
        // A warrant that names paragraph 1 is refused while the player has no law book.
        String out = play("/citywarrant Bob 1");
        assertTrue(out.contains("message.intelligentvillagers.warrant.no_lawbook"), out);
        // The owner sneaks and uses the court with empty hands to open the city's law book.
        game.player().getInventory().clearContent();
        game.player().setShiftKeyDown(true);
        out = play(".use 3 64 3");
        game.player().setShiftKeyDown(false);
        assertTrue(out.contains("(CityLawBookScreen)"), out);
        out = play(".click screen.intelligentvillagers.citylawbook.seed_defaults",
                ".click screen.intelligentvillagers.citylawbook.toggle_enable", ".esc");
        CityLawBook book = CityLawBookManager.get(game.level()).getBook(game.player().getUUID());
        assertTrue(book.isEnabled(), out);
        // Paragraph 2 of the seeded defaults is matched by its printed label.
        assertTrue(out.contains("§ 2 – Diebstahl"), out);

        // Paragraph 999 does not exist in the seeded book.
        out = play("/citywarrant Bob 999");
        assertTrue(out.contains("message.intelligentvillagers.warrant.bad_paragraph"), out);
        out = play("/citywarrant Bob 1");
        assertTrue(out.contains("message.intelligentvillagers.warrant.issued"), out);
        // The warrant's reason is the formatted label of paragraph 1, taken from the book itself.
        assertEquals(book.getByNumber(1).getFormattedLabel(), CrimeManager.get(game.level()).getPlayerWarrant(bob.getUUID()).reason(), out);
    }

    @Test
    void handcuffsTakeOnlyAPlayerWithAWarrant() {
        ServerPlayer dora = OtherPlayers.join(game, "Dora", -1, 64, 1);
        bob.moveTo(1, 64, 1, 0, 0);
        // Dora has no warrant, so the handcuffs refuse her.
        String out = play(".esc", "/give @s intelligentvillagers:handcuffs", ".interact Dora");
        assertTrue(out.contains("prison.no_active_warrant"), out);
        // Bob gets a warrant, and 30 ticks pass before he is interacted with.
        out = play("/citywarrant Bob", ".tick 30", ".interact Bob");
        assertTrue(out.contains("prison.handcuffed_target"), out);
        HandcuffedPlayerManager cuffs = HandcuffedPlayerManager.get(game.level());
        assertTrue(cuffs.isHandcuffed(bob.getUUID()), out);
        assertTrue(!cuffs.isHandcuffed(dora.getUUID()), out);

        // The taser stuns a player in range.
        game.player().getInventory().clearContent();
        // The inventory was cleared first, so .interact uses the taser rather than the handcuffs.
        out = play("/give @s intelligentvillagers:taser", ".interact Dora");
        assertTrue(out.contains("message.intelligentvillagers.taser.target_tased"), out);
        // Slowness is the effect checked as the sign of the stun.
        assertTrue(dora.hasEffect(net.minecraft.world.effect.MobEffects.MOVEMENT_SLOWDOWN), out);
    }

    @Test
    void warrantListedAtThePrisonIsCancelledFromItsRow() {
        // A fresh warrant lists Bob at the prison whatever earlier tests left.
        String out = play(".esc", "/setblock -3 64 0 intelligentvillagers:prison_control", "/citywarrant Bob", ".use -3 64 0");
        assertTrue(out.contains("(PrisonScreen)"), out);
        assertEquals("Bob", WarrantListClientCache.get().get(0).name(), out);
        // The warrant rows are drawn, not widgets: the cross at the first row's right end is clicked.
        Screen prison = Minecraft.getInstance().screen;
        // The layout gives the coordinates the screen draws with, so the click lands on the drawn
        // cross.
        PrisonScreenLayout layout = PrisonScreenLayout.of(prison.width, prison.height);
        // 18 pixels in from the table's right edge and 6 below its top hits the first row's cross;
        // button 0 is the left mouse button.
        prison.mouseClicked(layout.x() + layout.width() - 18, layout.tableTop() + 6, 0);
        // One tick lets the cancellation reach the server and the updated list return to the
        // client.
        out = play(".tick");
        assertTrue(out.contains("Haftbefehl aufgehoben"), out);
        assertTrue(!CrimeManager.get(game.level()).hasArrestWarrantByUUID(bob.getUUID()), out);
        // Bob was the only listed warrant, so the client cache is empty afterwards.
        assertTrue(WarrantListClientCache.get().isEmpty(), out);
        play(".esc");
    }
}
