/*
 * Runs one shared game session against a local model server and checks citizens end to end: the
 * intro and tutorial, the language sync, chat replies, spoken replies and transcribed speech, bed,
 * gather, wood, music and picture orders, the artist, and the daily routine. The game and the
 * server start once in boot and every test reuses them, so summoned citizens, placed blocks, open
 * conversations and the chat cooldown carry from one test to the next. The Order values, not the
 * source order, fix the sequence; two tests share 11. Shell scripts written by program sit where
 * the speech and transcription downloads land, record their arguments in args.txt and produce the
 * files the game reads, and quit deletes those caches.
 */
package com.fenravan.iv.jobs.citizens;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState;
import com.fenravan.iv.client.screen.ChatModelConfigScreen;
import com.fenravan.iv.client.screen.IntroOverlayScreen;
import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.config.VoiceChatConfig;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.PortraitBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A citizen's day, chat with the local model, its spoken reply, orders, the intro and tutorial, and the language sync. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CitizenLifeTest {
    /**
     * The model the server loads; replies arrive as "<model> heard: <text>", so the name is also
     * the marker every reply wait searches for.
     */
    private static final String MODEL = "llama3.2:3b";
    /** Where the speech program's download lands: the game directory's cache. */
    private static final Path PIPER = Path.of(System.getProperty("user.dir"), "piper_cache");
    /** Where the transcriber's download lands. */
    private static final Path WHISPER = Path.of(System.getProperty("user.dir"), "whisper_cache");

    /**
     * Static, so JUnit creates one directory for the whole class; it is the game's world, and the
     * artist test looks for saved portraits under it.
     */
    @TempDir
    static Path world;
    /**
     * Shared by every test; requests() is searched for what the game sent.
     */
    static Ollama ollama;
    static Main game;

    @BeforeAll
    static void boot() throws IOException {
        // Starts the server before the game boots, and both stay up until quit.
        ollama = Ollama.start(MODEL);
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() throws IOException {
        game.quit();
        ollama.close();
        // These caches live in the working directory, not the temporary world, so they would
        // outlive the run unless deleted here.
        for (Path cache : List.of(PIPER, WHISPER, Path.of(System.getProperty("user.dir"), "portrait_library"))) {
            // A cache that no test created is skipped.
            if (!Files.exists(cache)) continue;
            try (Stream<Path> files = Files.walk(cache)) {
                // Reverse order puts "a/b" before "a", so each file or subdirectory is deleted
                // before the directory that holds it, which Files.delete requires.
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    /** A program that keeps its arguments (one a line) in args.txt beside it and then runs {@code then}. */
    static void program(Path file, String then) throws IOException {
        // The cache directory may not exist yet on first use.
        Files.createDirectories(file.getParent());
        // The script writes each argument on its own line, for example "-m" then the model path,
        // so tests can read them back by index.
        Files.writeString(file, "#!/bin/sh\nprintf '%s\\n' \"$@\" > \"$(dirname \"$0\")/args.txt\"\n" + then + "\n");
        // Without the execute bits the game could not run the script.
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
    }

    /**
     * Substring match on any line, so a key prefix such as "iv.stt.mic_" accepts several message
     * keys.
     */
    static boolean says(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    static CitizenEntity citizenAt(int x, int z) {
        // Each test summons at its own X and Z, because citizens from earlier tests remain in the
        // world.
        game.run("/summon intelligentvillagers:citizen " + x + " 64 " + z);
        // Two ticks let the new entity join the level before it is looked up.
        game.run(".tick 2");
        // Matches on exact block X and Z within 40 blocks of the player; orElseThrow fails the
        // test if no citizen stands there.
        return game.level().getEntitiesOfClass(CitizenEntity.class, game.player().getBoundingBox().inflate(40)).stream()
                .filter(c -> c.blockPosition().getX() == x && c.blockPosition().getZ() == z).findFirst().orElseThrow();
    }

    /** Ticks until a line with {@code text} reaches the player (the model answers on another thread). */
    static List<String> tickUntil(String text, List<String> before) throws InterruptedException {
        // Starts from the lines already printed, since the reply may have come with the command's
        // own output.
        List<String> seen = new ArrayList<>(before);
        // At most 50 rounds of 100 ms plus one tick, about five seconds of wall time.
        for (int i = 0; i < 50 && !says(seen, text); i++) {
            Thread.sleep(100);
            seen.addAll(game.run(".tick"));
        }
        // Returned even when the text never came, so the caller's assertion prints everything
        // seen.
        return seen;
    }

    @Test
    @Order(1)
    void albertsIntroPlaysAtJoinAndIsSkipped() {
        // Albert comes three seconds after the join.
        assertTrue(says(game.run(".tick 60"), "[screen] screen.intelligentvillagers.intro"));
        // The overlay must still be the open screen for the skip click to reach it.
        assertInstanceOf(IntroOverlayScreen.class, Minecraft.getInstance().screen);
        // Skipping closes the overlay and Albert then posts the tutorial hint.
        List<String> out = game.run(".click screen.intelligentvillagers.intro.skip");
        assertTrue(says(out, "[screen closed] screen.intelligentvillagers.intro"), out.toString());
        assertTrue(says(out, "[Albert] §fmessage.intelligentvillagers.intro.tutorial_hint"), out.toString());
    }

    @Test
    @Order(2)
    void tutorialKeyOpensTheTutorial() {
        // The key opens the tutorial from the normal game view.
        List<String> out = game.run(".key key.iv.open_tutorial");
        assertTrue(says(out, "(TutorialScreen)"), out.toString());
        // Closes the screen so the next test starts without one.
        game.run(".esc");
    }

    /** Whether the model screen lists the model yet; the list is filled while the test looks at it. */
    static boolean modelListed() {
        try {
            // Any widget whose label contains the model name counts as listed.
            return Minecraft.getInstance().screen.children().stream().anyMatch(w ->
                    w instanceof net.minecraft.client.gui.components.AbstractWidget b && b.getMessage().getString().contains(MODEL));
        } catch (java.util.ConcurrentModificationException filling) {
            // The list is filled on another thread while being streamed; false makes the caller
            // retry.
            return false;
        }
    }

    @Test
    @Order(3)
    void languageChosenForTheAiReachesTheServer() throws InterruptedException {
        // The server starts with the client's default language for this player.
        assertEquals("en_us", PlayerLanguageManager.getMinecraftLanguage(game.player().getUUID()));
        Minecraft.getInstance().setScreen(new ChatModelConfigScreen(null));
        // The screen fills its model list from the local model's answer; the click waits for it.
        for (int i = 0; i < 50 && !modelListed(); i++) {
            Thread.sleep(100);
        }
        game.run(".click iv.model_config.language_auto");
        // Whatever the auto choice picked; it must not stay empty.
        String chosen = LocalAIConfig.getLanguageOverride();
        try {
            assertNotEquals("", chosen);
            // The server keeps the chosen language lowercased for this player.
            assertEquals(chosen.toLowerCase(), PlayerLanguageManager.getMinecraftLanguage(game.player().getUUID()));
        } finally {
            // Resets the override and resyncs even when an assertion above fails, so later tests
            // see the default language.
            LocalAIConfig.setLanguageOverride("");
            com.fenravan.iv.event.AutoLanguageSelectorClient.syncLanguageToServer();
            game.run(".esc");
        }
    }

    @Test
    @Order(4)
    void citizenAnswersThroughTheLocalModel() throws InterruptedException {
        CitizenEntity citizen = citizenAt(2, 2);
        // A line starting with the citizen's name is addressed to that citizen.
        List<String> out = game.run(citizen.getCitizenName() + ", wie geht es dir?");
        assertTrue(says(out, "[Du → " + citizen.getCitizenName() + "] §fwie geht es dir?"), out.toString());
        // Asked again at once, the chat's cooldown refuses it.
        out = game.run(citizen.getCitizenName() + ", und sonst?");
        // The second line is refused at once, before the first reply arrives.
        assertTrue(says(out, "message.intelligentvillagers.chat.cooldown"), out.toString());

        // Starts from out, so a reply already printed is not missed.
        out = tickUntil(MODEL + " heard:", out);
        assertTrue(says(out, citizen.getCitizenName() + "§r: " + MODEL + " heard: wie geht es dir?"), out.toString());
        // The request carrying the system line that names this citizen.
        String asked = ollama.requests().stream().filter(r -> r.contains("You are " + citizen.getCitizenName())).findFirst().orElseThrow();
        assertTrue(asked.contains("You are " + citizen.getCitizenName()), asked);
        // First and last index agree only when the quoted question appears at most once in the
        // request body.
        assertEquals(asked.indexOf("\"content\":\"wie geht es dir?\""), asked.lastIndexOf("\"content\":\"wie geht es dir?\""), asked);
    }

    @Test
    @Order(5)
    void citizensReplyIsSpokenByPiper() throws IOException, InterruptedException {
        // The voice model a citizen speaks with unless another is set.
        String voice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        Files.createDirectories(PIPER.resolve("piper_models"));
        // Placeholder content; the file only has to exist at the path the game builds.
        Files.writeString(PIPER.resolve("piper_models").resolve(voice + ".onnx"), "model");
        // The program keeps the text it is given, once it has all of it, and writes a sound file where -f says.
        program(PIPER.resolve("piper"), """
                prev=; out=
                for a in "$@"; do [ "$prev" = "-f" ] && out="$a"; prev="$a"; done
                cat > "$(dirname "$0")/said.tmp" && mv "$(dirname "$0")/said.tmp" "$(dirname "$0")/said.txt"
                head -c 100 /dev/zero > "$out\"""");

        // A new citizen, since the one from the test before may still be cooling down.
        CitizenEntity citizen = citizenAt(-2, 2);
        Thread.sleep(2000); // the chat's cooldown from the test before
        // The reply must arrive before anything is spoken.
        tickUntil(MODEL + " heard:", game.run(citizen.getCitizenName() + ", erzähl mir was"));
        // Speech runs after the reply, so this waits up to five seconds for said.txt.
        for (int i = 0; i < 50 && !Files.exists(PIPER.resolve("said.txt")); i++) Thread.sleep(100);

        List<String> args = Files.readAllLines(PIPER.resolve("args.txt"));
        // The first three arguments are the model flag, the model path and the output flag.
        assertEquals(List.of("-m", PIPER.resolve("piper_models").resolve(voice + ".onnx").toString(), "-f"), args.subList(0, 3));
        // The fourth argument is the output path given after -f.
        assertTrue(args.get(3).endsWith(".wav"), args.toString());
        // Indexes 4, 6, 8, 10 and 12 hold the flag names; the values between them are not checked.
        assertEquals(List.of("--noise_scale", "--length_scale", "--noise_w", "--sentence_silence", "-s"),
                List.of(args.get(4), args.get(6), args.get(8), args.get(10), args.get(12)), args.toString());
        // The text the script received on standard input contains the reply.
        assertTrue(Files.readString(PIPER.resolve("said.txt")).contains("heard: erzähl mir was"));
    }

    @Test
    @Order(6)
    void bedOrderNeedsABedAndWalksToIt() {
        CitizenEntity citizen = citizenAt(2, -6);
        List<String> out = game.run(citizen.getCitizenName() + ", geh ins Bett");
        // No bed exists yet, so the order is refused.
        assertTrue(says(out, "message.intelligentvillagers.action.no_bed"), out.toString());

        // Foot and head of one bed; the foot at X 12 is 10 blocks east of the citizen at X 2,
        // which matches the distance in the reply.
        game.run("/setblock 12 64 -6 minecraft:red_bed[facing=east,part=foot]");
        game.run("/setblock 13 64 -6 minecraft:red_bed[facing=east,part=head]");
        out = game.run(citizen.getCitizenName() + ", geh ins Bett");
        assertTrue(says(out, "Ich gehe zum nächsten Bett. Distanz: 10 Blöcke"), out.toString());
        // 200 ticks, ten seconds of game time, to walk there.
        game.run(".tick 200");
        // A squared distance of at most 16 means within 4 blocks of the bed's foot.
        assertTrue(citizen.blockPosition().distSqr(new BlockPos(12, 64, -6)) <= 16, citizen.blockPosition().toString());
    }

    @Test
    @Order(7)
    void dailyRoutineFollowsTheTimeOfDay() {
        CitizenEntity citizen = citizenAt(-6, -6);
        // Day time in ticks: 13000 must send the citizen home, 1000 must start the morning routine
        // and 6000 must find it working.
        game.run("/time set 13000");
        // Forty ticks give the state manager time to react to the new time.
        game.run(".tick 40");
        assertEquals(VillagerDailyState.GOING_HOME, citizen.getStateManager().getState());
        game.run("/time set 1000");
        game.run(".tick 40");
        assertTrue(citizen.getStateManager().isInMorningRoutine(), citizen.getStateManager().toString());
        game.run("/time set 6000");
        game.run(".tick 40");
        assertEquals(VillagerDailyState.WORKING, citizen.getStateManager().getState());
    }

    @Test
    @Order(16)
    void citizenRentedIntoAHomeSleepsInItsBedAtNight() {
        game.run("/addv @s 100000");
        // A home block at -20 64 0; its screen offers the bed for rent.
        game.run("/setblock -20 64 0 intelligentvillagers:villagers_home");
        game.player().setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.RED_BED));
        // Places the held bed at -26 64 -7; this is where the renter must later sleep.
        game.run(".place -26 64 -7");
        game.run(".use -20 64 0");
        // Renting assigns a citizen to this home, which is how the test finds it below.
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
        // Identified by its home position rather than by where it was summoned.
        CitizenEntity citizen = game.level().getEntitiesOfClass(CitizenEntity.class, game.player().getBoundingBox().inflate(60)).stream()
                .filter(c -> new BlockPos(-20, 64, 0).equals(c.getHome())).findFirst().orElseThrow();

        game.run("/time set 12400");
        // 700 ticks from 12400 to reach the bed and fall asleep.
        game.run(".tick 700");
        assertEquals(VillagerDailyState.SLEEPING, citizen.getStateManager().getState());
        // Sleeping flag plus being within 2 blocks of the placed bed.
        assertTrue(citizen.isSleepingIV() && citizen.blockPosition().closerThan(new BlockPos(-26, 64, -7), 2), citizen.position().toString());
        game.run("/time set 1000");
        game.run(".tick 60");
        // At morning the citizen is awake and in its morning routine.
        assertTrue(!citizen.isSleepingIV() && citizen.getStateManager().isInMorningRoutine(), citizen.getStateManager().toString());
    }

    @Test
    @Order(20) // last: the spoken line starts a conversation that takes the player's later lines
    void spokenLineReachesTheCitizen() throws IOException, InterruptedException {
        CitizenEntity citizen = citizenAt(4, 4);
        // Push-to-talk: there is no microphone on this machine; the player is told it is warming up or unavailable.
        List<String> out = game.run(".key key.intelligentvillagers.ptt");
        // The prefix accepts either the warming-up or the unavailable message.
        assertTrue(says(out, "[action bar] iv.stt.mic_"), out.toString());

        // From a captured clip on: whisper.cpp writes the transcript where -of says.
        try (java.io.RandomAccessFile model = new java.io.RandomAccessFile(
                Files.createDirectories(WHISPER.resolve("models")).resolve("ggml-base.bin").toFile(), "rw")) {
            // 11L << 20 is 11 × 1,048,576 = 11,534,336 bytes; the file is only sized, never
            // filled.
            model.setLength(11L << 20);
        }
        // The script finds the value after -of and writes "<name>, wo wohnst du?" to that path
        // plus ".txt".
        program(WHISPER.resolve("whisper-cli"), """
                prev=; of=
                for a in "$@"; do [ "$prev" = "-of" ] && of="$a"; prev="$a"; done
                echo '%s, wo wohnst du?' > "$of.txt\"""".formatted(citizen.getCitizenName()));
        Thread.sleep(2000); // the chat's cooldown
        // The returned id ties the transcript below to this utterance.
        long utterance = com.fenravan.iv.client.voice.VoiceUtteranceClient.beginUtterance();
        game.run(".tick");
        // 32000 zero bytes are passed as the captured audio.
        com.fenravan.iv.client.voice.STTPipeline.transcribeAndSend(utterance, new byte[32000]);
        // Starts empty, since the transcript leads to both the conversation start and the reply.
        out = tickUntil(MODEL + " heard:", List.of());

        // A transcript starting with a citizen's name opens a conversation with it.
        assertTrue(says(out, "message.intelligentvillagers.conversation.started"), out.toString());
        assertTrue(says(out, citizen.getCitizenName() + "§r: " + MODEL + " heard: " + citizen.getCitizenName() + ", wo wohnst du?"),
                out.toString());
        List<String> args = Files.readAllLines(WHISPER.resolve("args.txt"));
        // Both sides are normalized, so a relative or absolute form of the same model path
        // compares equal.
        assertEquals(List.of("-m", WHISPER.resolve("models").resolve("ggml-base.bin").toAbsolutePath().normalize().toString()),
                List.of(args.get(0), Path.of(args.get(1)).normalize().toString()));
        // Flags at indexes 4 to 8; indexes 2, 3 and 9 hold values left unchecked.
        assertEquals(List.of("-nt", "-sns", "-np", "-otxt", "-of"), args.subList(4, 9));
        // The language passed to the transcriber is the player's default.
        assertEquals(List.of("-l", "en"), args.subList(10, 12));
    }

    @Test
    @Order(9)
    void citizenDancesToTheDiscChosen() {
        CitizenEntity citizen = citizenAt(-4, -2);
        String name = citizen.getCitizenName();
        // The radio and the disc in the player's inventory make a song list possible.
        game.run("/give @s intelligentvillagers:radio");
        game.run("/give @s minecraft:music_disc_cat");
        assertTrue(says(game.run(name + ", spiel musik"), "message.intelligentvillagers.music.offer"));
        // "nein" declines the offer and ends it.
        assertTrue(says(game.run(name + ", nein"), "message.intelligentvillagers.music.declined"));

        game.run(name + ", spiel musik");
        List<String> out = game.run(name + ", ja");
        // "ja" moves on to a numbered choice of songs.
        assertTrue(says(out, "message.intelligentvillagers.music.which_song"), out.toString());
        assertTrue(says(out, "1. §f"), out.toString());
        // Answering with a number picks that entry from the list.
        out = game.run(name + ", 1");
        assertTrue(says(out, "message.intelligentvillagers.music.good_choice"), out.toString());
        assertTrue(citizen.isDancing());
    }

    @Test
    @Order(10)
    void citizenLooksAtTheScreenshotAndAnswers() throws InterruptedException {
        CitizenEntity citizen = citizenAt(-4, 4);
        // The look order takes a screenshot first and then asks for the question.
        List<String> out = tickUntil("Bitte stelle deine Frage im Chat", game.run(citizen.getCitizenName() + ", was siehst du?"));
        assertTrue(says(out, "Screenshot aufgenommen"), out.toString());
        out = tickUntil(MODEL + " heard:", game.run("Ist das schön?"));
        // The next line, even without the name, goes to the look and carries one picture.
        assertTrue(says(out, " heard: Ist das schön? (1 picture)"), out.toString());
    }

    @Test
    @Order(17)
    void aSecondLookTakesANewScreenshot() throws InterruptedException {
        CitizenEntity citizen = citizenAt(0, 6);
        List<String> out = tickUntil("Bitte stelle deine Frage im Chat", game.run(citizen.getCitizenName() + ", was siehst du?"));
        assertTrue(says(out, "Screenshot aufgenommen"), out.toString());
        // Finishes the first look before asking for a second.
        tickUntil(MODEL + " heard:", game.run("Ist das schön?"));
        out = tickUntil("Bitte stelle deine Frage im Chat", game.run(citizen.getCitizenName() + ", was siehst du jetzt?"));
        assertTrue(says(out, "Screenshot aufgenommen"), out.toString());
        out = tickUntil(MODEL + " heard:", game.run("Und das?"));
        // Still one picture: the second look sends its own screenshot, not both.
        assertTrue(says(out, " heard: Und das? (1 picture)"), out.toString());
    }

    @Test
    @Order(11)
    void citizenHasAPictureMadeFromTheDescription() throws InterruptedException {
        CitizenEntity citizen = citizenAt(4, -2);
        // The picture order asks for a description instead of answering.
        List<String> out = game.run(citizen.getCitizenName() + ", male mir ein Bild");
        assertTrue(says(out, "Beschreibe dein gewünschtes Bild im Chat"), out.toString());
        // The description line is sent to the server and the result opens an image screen.
        out = tickUntil("(GeneratedImageScreen)", game.run("ein roter Drache"));
        assertTrue(says(out, "Bild zur Portrait-Bibliothek hinzugefügt"), out.toString());
        // The last request to the server carries the description as its prompt.
        assertTrue(ollama.requests().getLast().contains("\"prompt\":\"ein roter Drache\""));
        game.run(".esc");
    }

    @Test
    @Order(11)
    void aPlainRequestWithMalAndMirIsNoPictureOrder() throws InterruptedException {
        CitizenEntity citizen = citizenAt(6, -2);
        // Contains "mal" and "mir" like the picture order, but goes to the model as plain chat.
        List<String> out = tickUntil(MODEL + " heard:", game.run(citizen.getCitizenName() + ", komm mal zu mir"));
        assertTrue(!says(out, "Beschreibe dein gewünschtes Bild"), out.toString());
        assertTrue(says(out, " heard: komm mal zu mir"), out.toString());
    }

    @Test
    @Order(13)
    void artistPaintsTheCommissionedPicture() throws InterruptedException {
        game.run("/summon intelligentvillagers:artist 3 64 -3");
        // Interacting with the artist binds it to the player.
        List<String> out = game.run(".interact intelligentvillagers:artist");
        assertTrue(says(out, "Ich bin von nun an dein persönlicher Künstler"), out.toString());
        // A line that is no artist command gets a not-understood reply.
        assertTrue(says(game.run("hallo"), "Ich habe dich nicht verstanden"));
        // "neues bild" followed by the description commissions that picture.
        assertTrue(says(game.run("neues bild ein Haus am See"), "Ich werde malen: §eein Haus am See"));

        // A portrait block for the artist to paint into, two blocks east of it.
        game.run("/setblock 5 64 -3 intelligentvillagers:portrait");
        out = tickUntil("Das Porträt hängt jetzt für dich bereit", game.run(".tick 60"));
        assertTrue(says(out, "Das Porträt hängt jetzt für dich bereit"), out.toString());
        PortraitBlockEntity portrait = (PortraitBlockEntity) game.level().getBlockEntity(new BlockPos(5, 64, -3));
        // 1.0 means the painting is finished.
        assertEquals(1.0F, portrait.getPaintProgress());
        // The image is stored in the world under its hash as a JPEG.
        assertTrue(Files.exists(world.resolve("intelligentvillagers/portraits").resolve(portrait.getImageHash() + ".jpg")),
                portrait.getImageHash());
        assertTrue(ollama.requests().stream().anyMatch(r -> r.contains("\"prompt\":\"ein Haus am See\"")));
    }

    @Test
    @Order(8)
    void gatherOrderTakesItsChestsByHitting() throws InterruptedException {
        CitizenEntity citizen = citizenAt(-2, -4);
        String name = citizen.getCitizenName();
        // Tool chest at -4 64 -6 and store chest at -2 64 -7; hitting them confirms each in that
        // order.
        game.run("/setblock -4 64 -6 minecraft:chest");
        game.run("/setblock -2 64 -7 minecraft:chest");
        // Three stone blocks at X -9, -8 and -7 on row Z -4.
        for (int x = -9; x < -6; x++) game.run("/setblock " + x + " 64 -4 minecraft:stone");
        Container tools = (Container) game.level().getBlockEntity(new BlockPos(-4, 64, -6));
        Container store = (Container) game.level().getBlockEntity(new BlockPos(-2, 64, -7));

        // The tool chest is still empty: the citizen says so.
        assertTrue(says(game.run(name + ", sammle stein"), "Bitte schaue eine Kiste mit Werkzeugen an"));
        assertTrue(says(game.run(".hit -4 64 -6"), "Werkzeug-Kiste bestätigt"));
        assertTrue(says(game.run(".hit -2 64 -7"), "Lager-Kiste bestätigt"));
        // The confirmed tool chest holds no pickaxe, so the order stops.
        assertTrue(says(game.run(".tick 40"), "Keine passenden Werkzeuge in der Kiste gefunden"));

        tools.setItem(0, new ItemStack(Items.STONE_PICKAXE));
        // The order and both hits are repeated, now with a pickaxe in the chest.
        game.run(name + ", sammle stein");
        game.run(".hit -4 64 -6");
        game.run(".hit -2 64 -7");
        // Mutable, since the mining loop below appends its output.
        List<String> out = new ArrayList<>(game.run(".tick 40"));
        assertTrue(says(out, "Werkzeug geholt!"), out.toString());
        // The pickaxe was taken out, leaving the chest empty.
        assertTrue(tools.isEmpty());
        // The first find is the stone nearest the citizen, at X -7.
        assertTrue(says(out, "Ressource gefunden bei: -7, 64, -4"), out.toString());
        // The citizen leaves the way to the tool chest for a stand beside the stone and mines the three blocks.
        // The search keeps its last find for 200 ms of real time: the ticks go at the game's pace.
        for (int i = 0; i < 15; i++) {
            // 210 ms is just over the 200 ms the search keeps a find; 15 rounds of 4 ticks give 60
            // ticks.
            Thread.sleep(210);
            out.addAll(game.run(".tick 4"));
        }
        for (int x = -9; x < -6; x++) assertTrue(game.level().getBlockState(new BlockPos(x, 64, -4)).isAir(), "stone at " + x);
        // Cobblestone within 8 blocks sums to 3, one per mined block.
        assertEquals(3, game.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, citizen.getBoundingBox().inflate(8))
                .stream().filter(i -> i.getItem().is(Items.COBBLESTONE)).mapToInt(i -> i.getItem().getCount()).sum());
        // The stone under the ground has nowhere to stand beside it: the order ends.
        assertTrue(says(out, "Keine Ressourcen in der Nähe gefunden!"), out.toString());
    }

    @Test
    @Order(12)
    void woodOrderTakesTheKindAnsweredAndFellsIt() throws InterruptedException {
        CitizenEntity citizen = citizenAt(-6, 2);
        String name = citizen.getCitizenName();
        // Axe chest at -7 64 4, store at -8 64 1; from the citizen at -6, 2 the birch log is 4
        // blocks away and the spruce log 6.
        game.run("/setblock -7 64 4 minecraft:chest");
        game.run("/setblock -8 64 1 minecraft:chest");
        game.run("/setblock -10 64 2 minecraft:birch_log");
        game.run("/setblock -6 64 8 minecraft:spruce_log");
        ((Container) game.level().getBlockEntity(new BlockPos(-7, 64, 4))).setItem(0, new ItemStack(Items.IRON_AXE));

        List<String> out = game.run(name + ", sammle holz");
        // A wood order without a kind asks which one.
        assertTrue(says(out, "Welche Holzart soll ich sammeln?"), out.toString());
        // The German answer selects spruce.
        out = game.run(name + ", fichte");
        assertTrue(says(out, "Ok, ich sammle §espruce"), out.toString());
        assertTrue(says(out, "Die Kiste sollte enthalten: Axt"), out.toString());
        game.run(".hit -7 64 4");
        game.run(".hit -8 64 1");
        out = game.run(".tick 40");
        assertTrue(says(out, "Werkzeug geholt!"), out.toString());
        // The axe taken from the chest is held in the main hand.
        assertTrue(citizen.getMainHandItem().is(Items.IRON_AXE));
        // The spruce log is farther than the birch log, and it is the one taken.
        assertTrue(says(out, "Ressource gefunden bei: -6, 64, 8"), out.toString());
        for (int i = 0; i < 15; i++) {
            Thread.sleep(210);
            game.run(".tick 4");
        }
        // The spruce log is felled while the nearer birch log stays.
        assertTrue(game.level().getBlockState(new BlockPos(-6, 64, 8)).isAir());
        assertTrue(game.level().getBlockState(new BlockPos(-10, 64, 2)).is(net.minecraft.world.level.block.Blocks.BIRCH_LOG));
    }

    @Test
    @Order(14)
    void tutorialsVoiceLineIsSpokenInThePlayersLanguage() throws IOException, InterruptedException {
        // Removes the file from the earlier speech test so the wait below sees only the new one.
        Files.deleteIfExists(PIPER.resolve("said.txt"));
        // The voice chosen for the player's language; its model file goes into the directory made
        // earlier.
        String voice = PlayerLanguageManager.getTTSVoice(game.player().getUUID());
        Files.writeString(PIPER.resolve("piper_models").resolve(voice + ".onnx"), "model");
        assertTrue(says(game.run(".key key.iv.open_tutorial"), "(TutorialScreen)"));
        // The play button is drawn by the screen itself, beside the voice clip in its footer.
        Screen screen = Minecraft.getInstance().screen;
        // For example, a screen 480 wide gives itemW = min(360, 480 − 20 − 90 = 370) = 360, so the
        // click lands at X 385.
        int itemW = Math.min(360, screen.width - 10 * 2 - 90);
        // Y is the footer height of 64 up from the bottom, plus 35.
        screen.mouseClicked(10 + itemW + 10 + 5, screen.height - 64 + 20 + 10 + 5, 0);
        game.run(".tick");
        // Up to five seconds for the speech script to finish.
        for (int i = 0; i < 50 && !Files.exists(PIPER.resolve("said.txt")); i++) Thread.sleep(100);
        // Albert tells his story in the player's language, with the player's voice.
        assertTrue(Files.readString(PIPER.resolve("said.txt")).startsWith("Hello traveler, I am Albert"));
        // Argument index 1 is the model path given after -m.
        assertEquals(PIPER.resolve("piper_models").resolve(voice + ".onnx").toString(), Files.readAllLines(PIPER.resolve("args.txt")).get(1));
        game.run(".esc");
    }

    @Test
    @Order(15)
    void rightClickStartsAConversation() throws InterruptedException {
        CitizenEntity citizen = citizenAt(6, 2);
        Thread.sleep(2000); // the chat's cooldown
        // Interacting with a citizen opens its screen and starts a conversation.
        List<String> out = game.run(".interact " + citizen.getCitizenName());
        assertTrue(says(out, "message.intelligentvillagers.conversation.started"), out.toString());
        assertTrue(says(out, citizen.getCitizenName() + " (CitizenScreen)"), out.toString());
        game.run(".esc");
        // Without the citizen's name, the line still goes to the partner of the conversation.
        out = tickUntil(MODEL + " heard:", game.run("wie heißt du?"));
        // The reply comes from the conversation partner named in the line.
        assertTrue(says(out, citizen.getCitizenName() + "§r: " + MODEL + " heard: wie heißt du?"), out.toString());
    }
}
