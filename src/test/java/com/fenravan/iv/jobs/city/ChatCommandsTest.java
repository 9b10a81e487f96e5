/*
 * Drives the mod's chat commands end to end through one booted game that every test shares. Each
 * test sends command lines as the player would, then checks the printed lines for translation keys
 * or literal text, and reads state from the mod's static managers. The world is booted once before
 * all tests and quit after them, so balances, zones, voices and blocks carry over between tests
 * unless a test undoes them. Answers from outside services arrive on their own threads, so those
 * tests tick the game through a polling helper until the expected line appears.
 */
package com.fenravan.iv.jobs.city;

import com.fenravan.iv.admin.AdminSafeZoneManager;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.tts.TTSVoiceManager;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaFoodStandBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import standin.AiGateway;
import standin.Ollama;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The chat commands as the player types them, from the mod's start.
 */
class ChatCommandsTest {
    @TempDir
    static Path world;
    /**
     * No method order is set, so tests that rely on a position or on empty zones set that up
     * themselves.
     */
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
     * Matches substrings, so a key anywhere inside a formatted line counts; an empty list gives
     * false.
     */
    static boolean says(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void addvCreditsThePlayerAndAnnouncesIt() {
        // The balance is read first rather than assumed, so the check holds whatever the player
        // started with.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        List<String> out = game.run("/addv @s 5000");
        assertTrue(says(out, "message.intelligentvillagers.addv.player_received"), out.toString());
        assertEquals(before + 5000, OnlineSafeCurrencyV39.getBalance(game.player()));

        // An unknown target must fail without touching the balance, so the expected amount stays
        // before + 5000.
        out = game.run("/addv Nobody 5000");
        assertTrue(says(out, "message.intelligentvillagers.addv.error"), out.toString());
        assertEquals(before + 5000, OnlineSafeCurrencyV39.getBalance(game.player()));
    }

    @Test
    void safeZoneIsMarkedByTwoCornersCountedAndRemoved() {
        // Clears first so zones left in the shared world cannot skew the counts below.
        game.run("/ivsafezone clear");
        assertTrue(says(game.run("/ivsafezone select"), "message.intelligentvillagers.safezone.select_active"));
        // Blocks (0,0) and (20,20) lie in chunks 0 and 1 (20 >> 4 = 1), so the marked rectangle
        // spans chunks 0..1 by 0..1, four chunks in all.
        game.run("/tp 0 64 0");
        assertTrue(says(game.run(".key key.iv.admin_safe_zone_mark"), "message.intelligentvillagers.safezone.first_corner"));
        game.run("/tp 20 64 20");
        game.run(".key key.iv.admin_safe_zone_mark");
        assertEquals(4, AdminSafeZoneManager.getProtectedCount());
        assertTrue(AdminSafeZoneManager.isAdminSafeZone(new ChunkPos(1, 1)));
        assertTrue(says(game.run("/ivsafezone info"), "command.intelligentvillagers.safezone.info"));

        // Remove mode frees the marked rectangle again.
        assertTrue(says(game.run("/ivsafezone remove"), "command.intelligentvillagers.safezone.remove_mode_active"));
        // Corners at (16,0) and (20,20) are chunks (1,0) to (1,1); freeing those two leaves 4 - 2
        // = 2 protected chunks, and (1,1) is no longer among them.
        game.run("/tp 16 64 0");
        game.run(".key key.iv.admin_safe_zone_mark");
        game.run("/tp 20 64 20");
        game.run(".key key.iv.admin_safe_zone_mark");
        assertEquals(2, AdminSafeZoneManager.getProtectedCount());
        assertFalse(AdminSafeZoneManager.isAdminSafeZone(new ChunkPos(1, 1)));

        // Clear drops every remaining zone, taking the count from 2 to 0.
        assertTrue(says(game.run("/ivsafezone clear"), "command.intelligentvillagers.safezone.cleared"));
        assertEquals(0, AdminSafeZoneManager.getProtectedCount());
        // A corner outside selection mode is refused.
        assertTrue(says(game.run(".key key.iv.admin_safe_zone_mark"), "message.intelligentvillagers.safezone.not_in_selection"));
    }

    @Test
    void vehicleDebugListsTheDimensionsVehicles() {
        // Sitting on a driver seat opens the dimension's vehicle world.
        game.run("/setblock 10 64 10 intelligentvillagers:driver_seat");
        // Right-clicks the seat block; the world it opens holds no vehicles, which the checks
        // below expect.
        game.run(".use 10 64 10");
        List<String> out = game.run("/vehicledebug");
        assertTrue(says(out, "message.intelligentvillagers.vehicle_debug.no_vehicles"), out.toString());
        assertTrue(says(game.run("/vehicledebug info"), "message.intelligentvillagers.vehicle_debug.no_vehicles"));
        // With no vehicles present, fix and fuel still answer with their success keys.
        assertTrue(says(game.run("/vehicledebug fix"), "command.intelligentvillagers.vehicledebug.vehicles_fixed"));
        assertTrue(says(game.run("/vehicledebug fuel"), "command.intelligentvillagers.vehicledebug.vehicles_refueled"));
        // An id that matches no vehicle gives the not-found key.
        assertTrue(says(game.run("/vehicledebug activate 1234abcd"), "command.intelligentvillagers.vehicledebug.vehicle_not_found"));
    }

    @Test
    void cityWarrantNeedsACityOfOnesOwn() {
        // The player owns no city in this world, so the warrant is refused.
        List<String> out = game.run("/citywarrant @s");
        assertTrue(says(out, "message.intelligentvillagers.citylawbook.not_owner"), out.toString());
    }

    @Test
    void debugReportsChunkOwnerAndVehicleRegistry() {
        // The spawn chunk has not been bought, so chunkowner reports it as unpurchased.
        game.run("/tp 0 64 0");
        assertTrue(says(game.run("/ivdebug chunkowner"), "command.intelligentvillagers.debug.chunk_not_purchased"));
        // One call prints both the header and the empty-list line, so both keys are looked for in
        // the same output.
        List<String> out = game.run("/ivdebug chunks");
        assertTrue(says(out, "command.intelligentvillagers.debug.your_chunks"), out.toString());
        assertTrue(says(out, "command.intelligentvillagers.debug.no_chunks_purchased"), out.toString());
        assertTrue(says(game.run("/ivdebug vehicle"), "command.intelligentvillagers.debug.no_vehicles"));
        assertTrue(says(game.run("/ivdebug registry"), "command.intelligentvillagers.debug.no_server_vehicles_warning"));
        assertTrue(says(game.run("/ivdebug validate"), "command.intelligentvillagers.debug.overall_status"));
    }

    @Test
    void findOilTeleportsOntoTheNearestPool() {
        game.run("/tp 0 64 0");
        // The pool lies within the 16-block search range from the origin; only the landing x and z
        // are checked against it.
        game.run("/setblock 10 40 6 intelligentvillagers:crude_oil");
        List<String> out = game.run("/findoil 16");
        assertTrue(says(out, "message.intelligentvillagers.findoil.teleported"), out.toString());
        assertEquals(10, game.player().getBlockX());
        assertEquals(6, game.player().getBlockZ());
        // Removing the oil and returning to the origin makes the same search come back empty.
        game.run("/setblock 10 40 6 minecraft:air");
        game.run("/tp 0 64 0");
        assertTrue(says(game.run("/findoil 16"), "message.intelligentvillagers.findoil.not_found"));
    }

    @Test
    void findOilLandsOnTheGroundAboveACaveGap() {
        game.run("/tp 0 64 0");
        game.run("/setblock 10 40 6 intelligentvillagers:crude_oil");
        // Air at y 50 opens a gap above the pool; the test expects the player at the surface
        // height 64 rather than in that gap.
        game.run("/setblock 10 50 6 minecraft:air");
        game.run("/findoil 16");
        // The height is read before the blocks are restored and asserted only afterwards, so the
        // world is put back even when the check fails.
        int feetY = game.player().getBlockY();
        game.run("/setblock 10 40 6 minecraft:air");
        game.run("/setblock 10 50 6 minecraft:stone");
        assertEquals(64, feetY);
    }

    @Test
    void findSellerReportsWhenNoVillageIsNear() {
        List<String> out = game.run("/findseller 16");
        assertTrue(says(out, "message.intelligentvillagers.findseller.not_found"), out.toString());
    }

    @Test
    void ttsSetsAVoicePerCitizenTypeAndNation() {
        // The quotes keep a name with a space as one argument; the voice is then stored under that
        // full name.
        List<String> out = game.run("/tts set-citizen \"Hans Berger\" de_DE-thorsten-high");
        assertTrue(says(out, "command.intelligentvillagers.tts.voice_set_citizen"), out.toString());
        assertEquals("de_DE-thorsten-high", TTSVoiceManager.getCitizenVoices().get("Hans Berger"));
        game.run("/tts set-type farmer en_US-ryan-medium");
        assertEquals("en_US-ryan-medium", TTSVoiceManager.getEntityTypeVoices().get("farmer"));
        game.run("/tts set-nation france fr_FR-siwis-medium");
        assertEquals("fr_FR-siwis-medium", TTSVoiceManager.getNationVoices().get("france"));
        assertTrue(says(game.run("/tts status"), "command.intelligentvillagers.tts.status_header"));
        // list-voices is checked for the literal voice id that was just set.
        assertTrue(says(game.run("/tts list-voices"), "de_DE-thorsten-high"));
        assertTrue(says(game.run("/tts check-piper"), "command.intelligentvillagers.tts.checking_piper"));
        // Only the citizen map is checked after reset.
        assertTrue(says(game.run("/tts reset"), "command.intelligentvillagers.tts.reset_all"));
        assertTrue(TTSVoiceManager.getCitizenVoices().isEmpty());
    }

    @Test
    void voiceChatShowsStatusAndClearsSessions() {
        assertTrue(says(game.run("/voicechat status"), "command.intelligentvillagers.voicechat.status_header"));
        assertTrue(says(game.run("/voicechat reload"), "command.intelligentvillagers.voicechat.config_reloaded"));
        // The player's own scoreboard name lets clear find an online player, while "Nobody"
        // matches none.
        String name = game.player().getScoreboardName();
        assertTrue(says(game.run("/voicechat clear " + name), "command.intelligentvillagers.voicechat.cleared_player_sessions"));
        assertTrue(says(game.run("/voicechat clear Nobody"), "command.intelligentvillagers.voicechat.player_not_found"));
        assertTrue(says(game.run("/voicechat clearall"), "command.intelligentvillagers.voicechat.cleared_all_sessions"));
    }

    @Test
    void voiceChatTestAsksTheGatewaysHealth() throws Exception {
        // Before the gateway starts, nothing listens at the configured URL, so the test reports a
        // failed connection.
        assertTrue(says(game.run("/voicechat test"), "command.intelligentvillagers.voicechat.gateway_connect_failed"));
        // The gateway listens on the same URL the config gives, so the command reaches it.
        try (AiGateway gateway = AiGateway.start(VoiceChatConfig.AI_GATEWAY_URL.get())) {
            List<String> out = game.run("/voicechat test");
            assertTrue(says(out, "command.intelligentvillagers.voicechat.gateway_reachable"), out.toString());
            // The command must send exactly one request, a GET on /health.
            assertEquals(List.of("GET /health"), gateway.requests());
        }
    }

    /** Ticks until a line with the text has reached the player (answers from outside services come on their own threads). */
    static List<String> awaitLine(String text) throws InterruptedException {
        // Collects the lines from every tick, so the caller sees all output, not just the last
        // tick's.
        List<String> seen = new java.util.ArrayList<>();
        // At most 100 rounds of a 50 ms sleep plus one tick, about five seconds; it returns even
        // if the text never came, and the caller's assertion then prints what was seen.
        for (int i = 0; i < 100 && !says(seen, text); i++) {
            Thread.sleep(50);
            seen.addAll(game.run(".tick"));
        }
        return seen;
    }

    @Test
    void ollamaCommandsListSelectAndTestTheLocalModel() throws Exception {
        // The local server offers one chat model and one embedding model.
        try (Ollama ollama = Ollama.start("llama3.2:latest", "nomic-embed-text:latest")) {
            game.run("/ollamamodels");
            // The listing must show the chat model and leave out the embedding model.
            List<String> out = awaitLine("llama3.2:latest");
            assertFalse(says(out, "nomic-embed-text"), out.toString());
            // Selecting the embedding model is refused, while the chat model is accepted and set.
            assertTrue(says(game.run("/ollamamodels select nomic-embed-text"), "nomic-embed-text ist kein Chatmodell"));
            assertTrue(says(game.run("/ollamamodels select llama3.2:latest"), "Chatmodell gesetzt: §fllama3.2:latest"));

            // The reply echoes the selected model and the prompt it was sent.
            game.run("/ollamatest Wie geht es?");
            out = awaitLine("Antwort:");
            assertTrue(says(out, "Antwort: §fllama3.2:latest heard: Wie geht es?"), out.toString());
        }
        // Once the server is closed, nothing answers, so the test command reports it unreachable.
        game.run("/ollamatest");
        assertTrue(says(awaitLine("Ollama-Test fehlgeschlagen"), "nicht erreichbar"));
        LocalAIConfig.setSelectedChatModel(""); // the choice is saved to config/, which later test classes read
    }

    @Test
    void marketCatalogStatusBeforeAnySync() {
        // A fresh world has run no catalog sync yet.
        assertTrue(says(game.run("/marketcatalog status"), "Kein Catalog Sync gelaufen."));
    }

    @Test
    void onlineModeShowsALocalWorld() {
        // The booted world is local, so online mode shows as off.
        List<String> out = game.run("/onlinemode");
        assertTrue(says(out, "Online Mode: §7AUS (LOCAL)"), out.toString());
    }

    @Test
    void chatBesideAStaffedFoodStandStillReachesEveryone() {
        // The stand's block entity is fetched right after setblock and given an employee, so the
        // stand counts as staffed.
        game.run("/setblock 200 64 200 intelligentvillagers:cinema_food_stand");
        ((CinemaFoodStandBlockEntity) game.level().getBlockEntity(new BlockPos(200, 64, 200))).setAssignedEmployee(UUID.randomUUID(), "Ida");
        // Puts the player five blocks from the stand, close enough to be beside it.
        game.run("/tp @s 205 64 200");
        List<String> out = game.run("hello there");
        // Plain chat must not become a private line to the employee and must still appear as the
        // ordinary broadcast line.
        assertFalse(says(out, "[Du → "), out.toString());
        assertTrue(says(out, "> hello there"), out.toString());
    }
}
