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

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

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
    private static final String MODEL = "llama3.2:3b";
    /** Where the speech program's download lands: the game directory's cache. */
    private static final Path PIPER = Path.of(System.getProperty("user.dir"), "piper_cache");

    @TempDir
    static Path world;
    static Ollama ollama;
    static Main game;

    @BeforeAll
    static void boot() throws IOException {
        ollama = Ollama.start(MODEL);
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() throws IOException {
        game.quit();
        ollama.close();
        if (Files.exists(PIPER)) {
            try (Stream<Path> files = Files.walk(PIPER)) {
                for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
            }
        }
    }

    static boolean says(List<String> out, String text) {
        return out.stream().anyMatch(l -> l.contains(text));
    }

    static CitizenEntity citizenAt(int x, int z) {
        game.run("/summon intelligentvillagers:citizen " + x + " 64 " + z);
        game.run(".tick 2");
        return game.level().getEntitiesOfClass(CitizenEntity.class, game.player().getBoundingBox().inflate(40)).stream()
                .filter(c -> c.blockPosition().getX() == x && c.blockPosition().getZ() == z).findFirst().orElseThrow();
    }

    /** Ticks until a line with {@code text} reaches the player (the model answers on another thread). */
    static List<String> tickUntil(String text, List<String> before) throws InterruptedException {
        List<String> seen = new ArrayList<>(before);
        for (int i = 0; i < 50 && !says(seen, text); i++) {
            Thread.sleep(100);
            seen.addAll(game.run(".tick"));
        }
        return seen;
    }

    @Test
    @Order(1)
    void albertsIntroPlaysAtJoinAndIsSkipped() {
        // Albert comes three seconds after the join.
        assertTrue(says(game.run(".tick 60"), "[screen] screen.intelligentvillagers.intro"));
        assertInstanceOf(IntroOverlayScreen.class, Minecraft.getInstance().screen);
        List<String> out = game.run(".click screen.intelligentvillagers.intro.skip");
        assertTrue(says(out, "[screen closed] screen.intelligentvillagers.intro"), out.toString());
        assertTrue(says(out, "[Albert] §fmessage.intelligentvillagers.intro.tutorial_hint"), out.toString());
    }

    @Test
    @Order(2)
    void tutorialKeyOpensTheTutorial() {
        List<String> out = game.run(".key key.iv.open_tutorial");
        assertTrue(says(out, "(TutorialScreen)"), out.toString());
        game.run(".esc");
    }

    @Test
    @Order(3)
    void languageChosenForTheAiReachesTheServer() {
        assertEquals("en_us", PlayerLanguageManager.getMinecraftLanguage(game.player().getUUID()));
        Minecraft.getInstance().setScreen(new ChatModelConfigScreen(null));
        game.run(".click iv.model_config.language_auto");
        String chosen = LocalAIConfig.getLanguageOverride();
        try {
            assertNotEquals("", chosen);
            assertEquals(chosen.toLowerCase(), PlayerLanguageManager.getMinecraftLanguage(game.player().getUUID()));
        } finally {
            LocalAIConfig.setLanguageOverride("");
            game.run(".esc");
        }
    }

    @Test
    @Order(4)
    void citizenAnswersThroughTheLocalModel() throws InterruptedException {
        CitizenEntity citizen = citizenAt(2, 2);
        List<String> out = game.run(citizen.getCitizenName() + ", wie geht es dir?");
        assertTrue(says(out, "[Du → " + citizen.getCitizenName() + "] §fwie geht es dir?"), out.toString());
        // Asked again at once, the chat's cooldown refuses it.
        out = game.run(citizen.getCitizenName() + ", und sonst?");
        assertTrue(says(out, "message.intelligentvillagers.chat.cooldown"), out.toString());

        out = tickUntil(MODEL + " heard:", out);
        assertTrue(says(out, citizen.getCitizenName() + "§r: " + MODEL + " heard: wie geht es dir?"), out.toString());
        String asked = ollama.requests().getLast();
        assertTrue(asked.contains("You are " + citizen.getCitizenName()), asked);
        assertEquals(asked.indexOf("\"content\":\"wie geht es dir?\""), asked.lastIndexOf("\"content\":\"wie geht es dir?\""), asked);
    }

    @Test
    @Order(5)
    void citizensReplyIsSpokenByPiper() throws IOException, InterruptedException {
        String voice = VoiceChatConfig.DEFAULT_CITIZEN_VOICE.get();
        Files.createDirectories(PIPER.resolve("piper_models"));
        Files.writeString(PIPER.resolve("piper_models").resolve(voice + ".onnx"), "model");
        Path piper = PIPER.resolve("piper");
        // The program keeps its arguments and the text it is given, and writes a sound file where -f says.
        Files.writeString(piper, """
                #!/bin/sh
                dir=$(dirname "$0"); prev=; out=
                for a in "$@"; do [ "$prev" = "-f" ] && out="$a"; prev="$a"; done
                printf '%s\\n' "$@" > "$dir/args.txt"
                cat > "$dir/said.txt"
                head -c 100 /dev/zero > "$out"
                """);
        Files.setPosixFilePermissions(piper, PosixFilePermissions.fromString("rwxr-xr-x"));

        CitizenEntity citizen = citizenAt(-2, 2);
        Thread.sleep(2000); // the chat's cooldown from the test before
        tickUntil(MODEL + " heard:", game.run(citizen.getCitizenName() + ", erzähl mir was"));
        for (int i = 0; i < 50 && !Files.exists(PIPER.resolve("said.txt")); i++) Thread.sleep(100);

        List<String> args = Files.readAllLines(PIPER.resolve("args.txt"));
        assertEquals(List.of("-m", PIPER.resolve("piper_models").resolve(voice + ".onnx").toString(), "-f"), args.subList(0, 3));
        assertTrue(args.get(3).endsWith(".wav"), args.toString());
        assertEquals(List.of("--noise_scale", "--length_scale", "--noise_w", "--sentence_silence", "-s"),
                List.of(args.get(4), args.get(6), args.get(8), args.get(10), args.get(12)), args.toString());
        assertTrue(Files.readString(PIPER.resolve("said.txt")).contains("heard: erzähl mir was"));
    }

    @Test
    @Order(6)
    void bedOrderNeedsABedAndWalksToIt() {
        CitizenEntity citizen = citizenAt(2, -6);
        List<String> out = game.run(citizen.getCitizenName() + ", geh ins Bett");
        assertTrue(says(out, "message.intelligentvillagers.action.no_bed"), out.toString());

        game.run("/setblock 12 64 -6 minecraft:red_bed[facing=east,part=foot]");
        game.run("/setblock 13 64 -6 minecraft:red_bed[facing=east,part=head]");
        out = game.run(citizen.getCitizenName() + ", geh ins Bett");
        assertTrue(says(out, "Ich gehe zum nächsten Bett. Distanz: 10 Blöcke"), out.toString());
        game.run(".tick 200");
        assertTrue(citizen.blockPosition().distSqr(new BlockPos(12, 64, -6)) <= 16, citizen.blockPosition().toString());
    }

    @Test
    @Order(7)
    void dailyRoutineFollowsTheTimeOfDay() {
        CitizenEntity citizen = citizenAt(-6, -6);
        game.run("/time set 13000");
        game.run(".tick 40");
        assertEquals(VillagerDailyState.GOING_HOME, citizen.getStateManager().getState());
        game.run("/time set 1000");
        game.run(".tick 40");
        assertTrue(citizen.getStateManager().isInMorningRoutine(), citizen.getStateManager().toString());
        game.run("/time set 6000");
        game.run(".tick 40");
        assertEquals(VillagerDailyState.WORKING, citizen.getStateManager().getState());
    }
}
