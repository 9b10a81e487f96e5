package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.jobs.OtherPlayers;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.ExecutionManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.crypto.time.TimeSystem;
import com.fenravan.iv.event.PlayerPrisonHandler;
import com.fenravan.iv.world.level.block.entity.PrisonBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The prison and the executions of a city owner's court, played from the start. */
class PrisonJobsTest {
    /**
     * One world serves every test in the class, so each test builds at its own coordinates and the
     * players, blocks and court state carry over between tests.
     */
    @TempDir
    static Path world;
    static Main game;
    static ServerPlayer bob;
    static ServerPlayer carl;

    /** The scene: the player owns the land round the spawn; Bob and Carl have joined; all have watched Albert's welcome. */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // Credits the player before the chunk purchase below.
        game.run("/addv @s 2000000");
        List<ChunkPos> land = new ArrayList<>();
        // Chunks -2..2 on both axes are 25 chunks, blocks -32..47 each way; every position the
        // tests use lies inside.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
        bob = OtherPlayers.join(game, "Bob", 6, 64, -4);
        carl = OtherPlayers.join(game, "Carl", -6, 64, 6);
        // Lets the joins settle before any test runs; the Nether test repeats this wait for the
        // player it joins later.
        game.run(".tick 1700");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    /** A court case against the convict as the court's hearing leaves it, with the sentence given. */
    static CourtCase sentenced(ServerPlayer convict, java.util.function.Function<java.util.UUID, Sentence> sentence) {
        CourtManager court = CourtManager.get(game.level());
        CourtCase c = court.fileCase(game.player().getUUID(), "Player", convict.getUUID(), convict.getScoreboardName(), CourtCase.CaseType.THEFT, "Diebstahl", "Brot");
        c.markHearingComplete();
        // The venue is the court block at (8, 64, -6); only the prison test places that block.
        c.bindVenue(game.level().dimension().location().toString(), new BlockPos(8, 64, -6).asLong());
        // The sentence factory gets the case id, so the case must be filed before the sentence is
        // built.
        court.assignSentence(c.getCaseId(), sentence.apply(c.getCaseId()));
        return c;
    }

    @Test
    void prisonerAdmittedIsLockedInACellAndReleasedAfterTheSentence() {
        // A one-cell prison: a stone shell with a roof, a cell door and a bed, its control block by the corridor.
        List<String> build = new ArrayList<>();
        // The roof at y 67 spans the corridor (z -2..1) and the cell (z 2..4).
        for (int x = -1; x <= 3; x++) for (int z = -2; z <= 5; z++) build.add("/setblock " + x + " 67 " + z + " minecraft:stone");
        for (int y = 64; y <= 66; y++) {
            // Side walls at x -1 and x 3, around the cell only.
            for (int z = 2; z <= 4; z++) build.addAll(List.of("/setblock -1 " + y + " " + z + " minecraft:stone", "/setblock 3 " + y + " " + z + " minecraft:stone"));
            for (int x = -1; x <= 3; x++) {
                // Back wall of the cell at z 5.
                build.add("/setblock " + x + " " + y + " 5 minecraft:stone");
                // The front wall at z 1 leaves x 1 open at y 64 and 65; that two-high gap takes
                // the cell door placed at (1, 64, 1).
                if (x != 1 || y == 66) build.add("/setblock " + x + " " + y + " 1 minecraft:stone");
            }
        }
        play(build.toArray(String[]::new));
        // Each placement is preceded by a teleport near its spot; the control block at x 4 stands
        // outside the shell, where admit() uses it.
        play("/tp @s 1 64 -3", "/give @s intelligentvillagers:cell_door", ".place 1 64 1",
                "/tp @s 2 64 0", "/give @s minecraft:red_bed", ".place 2 64 4",
                "/tp @s 6 64 -2", "/give @s intelligentvillagers:prison_control", ".place 4 64 -1",
                "/setblock 8 64 -6 intelligentvillagers:court");

        // Without a sentence, intake is refused; the case is filed only after this check.
        String out = admit("Bob");
        assertTrue(out.contains("hat keinen aktiven Haftbefehl"), out);
        // The term of 1 is what the 24000-tick wait below expects to be served.
        CourtCase c = sentenced(bob, id -> Sentence.createPrisonSentence(id, bob.getUUID(), "Bob", 1, false));
        out = admit("Bob");
        assertTrue(out.contains("Aufnahme vorgemerkt"), out);

        // Announcement, handover, transfer to the intake, intake, entry into the cell and the door locked behind him.
        out = play(".tick 1200");
        assertTrue(PlayerPrisonHandler.isImprisoned(bob.getUUID()), out);
        // (1, 64, 2) is the first cell block just behind the door.
        assertEquals(new BlockPos(1, 64, 2), bob.blockPosition(), out);
        assertTrue(game.level().getBlockState(new BlockPos(1, 64, 1)).getValue(com.fenravan.iv.world.level.block.CellDoorBlock.LOCKED), out);
        // A cell key is bound to the door at its first use; then it unlocks it.
        out = play("/give @s intelligentvillagers:cell_key", ".use 1 64 1", ".use 1 64 1");
        assertTrue(out.contains("message.intelligentvillagers.cell_key.key_bound") && out.contains("message.intelligentvillagers.cell_key.unlocked"), out);
        assertTrue(!game.level().getBlockState(new BlockPos(1, 64, 1)).getValue(com.fenravan.iv.world.level.block.CellDoorBlock.LOCKED), out);
        // Used sneaking, the key locks it again (a plain use opens the unlocked door by hand).
        game.player().setShiftKeyDown(true);
        out = play(".use 1 64 1");
        game.player().setShiftKeyDown(false);
        assertTrue(game.level().getBlockState(new BlockPos(1, 64, 1)).getValue(com.fenravan.iv.world.level.block.CellDoorBlock.LOCKED), out);

        // One day later the sentence is served and Bob stands outside.
        out = play(".tick 24000");
        assertTrue(!PlayerPrisonHandler.isImprisoned(bob.getUUID()), out);
        assertEquals(Sentence.SentenceStatus.SERVED, c.getSentence().getStatus(), out);
        // A negative z puts Bob on the corridor side of the front wall at z 1, out of the cell.
        assertTrue(bob.blockPosition().getZ() < 0, bob.blockPosition().toString());
    }

    @Test
    void convictBroughtToTheGallowsIsExecutedByAnAuthorisedSwordHit() {
        play("/setblock -12 64 12 intelligentvillagers:gallows");
        CourtCase c = sentenced(carl, id -> Sentence.createDeathSentence(id, carl.getUUID(), "Carl", false, Sentence.ExecutionMethod.GALLOWS));
        Sentence death = c.getSentence();
        // The judge is the player who strikes below; the hit is checked against the sentence's
        // judge.
        death.setJudge(game.player().getUUID(), "Player");
        // The sentencing schedules the execution at a free gallows of the city; here for today.
        TimeSystem time = new TimeSystem();
        time.updateFromLevel(game.level());
        TimeSystem.GameTime today = time.getCurrentTime();
        assertTrue(ExecutionManager.scheduleExecution(game.level(), c, death, today.year, today.month.number, today.day, Sentence.ExecutionMethod.GALLOWS));
        assertEquals(new BlockPos(-12, 64, 12), death.getExecutionSitePos());

        // On the day the convict is brought to the gallows.
        String out = play(".tick 100");
        // Within 3 blocks of the gallows counts as brought there.
        assertTrue(carl.blockPosition().closerThan(new BlockPos(-12, 64, 12), 3), carl.blockPosition().toString());
        // The player waits by the gallows while Carl is moved 8 blocks away, so the first hit
        // lands off the execution site.
        out += play("/give @s minecraft:iron_sword", "/tp @s -10 64 12", "/tp Carl -4 64 12");
        // Hotbar slots are 0..8; selecting the sword's slot makes it the held item for the hit.
        for (int i = 0; i < 9; i++) if (game.player().getInventory().getItem(i).is(net.minecraft.world.item.Items.IRON_SWORD)) game.player().getInventory().selected = i;
        // The launcher has no line for a hit on an entity: the game posts this event when the player swings at Carl.
        NeoForge.EVENT_BUS.post(new AttackEntityEvent(game.player(), carl));
        out += play(".tick");
        assertTrue(out.contains("nicht am passenden Hinrichtungsort"), out);
        out += play("/tp Carl -12 64 12");
        // post returns the event, so its canceled flag shows the hit was taken over by the
        // execution.
        AttackEntityEvent hit = NeoForge.EVENT_BUS.post(new AttackEntityEvent(game.player(), carl));
        out += play(".tick");
        assertTrue(hit.isCanceled(), out);
        assertEquals(Sentence.SentenceStatus.EXECUTED, death.getStatus(), out);
        assertTrue(carl.isDeadOrDying(), out);
    }

    @Test
    void convictInTheNetherIsBroughtToTheGallowsInTheOverworld() {
        play("/setblock 12 64 -12 intelligentvillagers:gallows");
        ServerPlayer dave = OtherPlayers.join(game, "Dave", 10, 64, -10);
        play(".tick 1700"); // Albert's welcome
        // Dave is moved to the Nether after his join has settled and before the case is filed.
        dave.teleportTo(game.server().getLevel(Level.NETHER), 10, 64, -10, 0, 0);
        CourtCase c = sentenced(dave, id -> Sentence.createDeathSentence(id, dave.getUUID(), "Dave", false, Sentence.ExecutionMethod.GALLOWS));
        c.getSentence().setJudge(game.player().getUUID(), "Player");
        TimeSystem time = new TimeSystem();
        time.updateFromLevel(game.level());
        TimeSystem.GameTime today = time.getCurrentTime();
        assertTrue(ExecutionManager.scheduleExecution(game.level(), c, c.getSentence(), today.year, today.month.number, today.day, Sentence.ExecutionMethod.GALLOWS));
        String out = play(".tick 100");
        // Collection across dimensions: he must end up in the overworld beside the site.
        assertEquals(Level.OVERWORLD, dave.level().dimension(), out);
        assertTrue(dave.blockPosition().closerThan(c.getSentence().getExecutionSitePos(), 3), dave.blockPosition().toString());
    }

    @Test
    void guardsAreHiredUpToThePrisonsLimit() {
        // A second, separate prison at (-10, 64, -10), away from the one-cell prison.
        play("/tp @s -8 64 -8", "/give @s intelligentvillagers:prison_control", ".place -10 64 -10", ".use -10 64 -10");
        PrisonBlockEntity prison = (PrisonBlockEntity) game.level().getBlockEntity(new BlockPos(-10, 64, -10));
        String out = "";
        // Three clicks against a limit of two: the third must find the button off.
        for (int i = 0; i < 3; i++) {
            // Drawn before each click, since the screen updates its buttons only while drawing;
            // otherwise a click would see a stale button state.
            frame();
            out += play(".click prison.v2.guard");
        }
        play(".esc");
        // A level-1 prison takes two guards; then its guard button is off.
        assertEquals(2, prison.getGuardCount(), out);
        // Splitting with limit -1 keeps trailing empty parts, so parts minus one counts the
        // messages: "a X b X" gives 3 parts, 2 hires.
        assertEquals(2, out.split("Wächter eingestellt", -1).length - 1, out);
    }

    /** The game draws the open screen every frame; the prison screen sets its buttons on or off as it draws. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        // Mouse at (0, 0) and partial tick 0; only the button states matter here.
        mc.screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()), 0, 0, 0);
    }

    /** Types the name at the prison's control block and presses intake, once the screen is drawn. */
    static String admit(String name) {
        // The tick lets the control screen open before the name is typed into it.
        String out = play(".use 4 64 -1", ".tick", ".type " + name);
        frame();
        return out + play(".click prison.v2.intake", ".esc");
    }
}
