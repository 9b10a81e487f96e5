/*
 * Boots one game in a temporary world that both tests share, drives it by feeding command lines
 * through Transcript, and checks both the text it returns and the state of ScholarEntity instances
 * in the level. The lecture test sets up a town hall, a home with three beds and a research centre
 * with a podium, recruits a professor and hires two students, then polls until the lecture's
 * opening and closing lines appear. The promotion test changes a single scholar's saved level and
 * role, then clicks the promote button on its screen.
 */
package com.fenravan.iv.jobs.citizens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.world.entity.ScholarEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A research centre's scholars: a recruited professor lectures at the podium to the hired students. */
class ScholarLectureJobTest {
    @TempDir
    static Path world;
    /**
     * Set in boot before any test and quit after all of them, so the tests run in one world one
     * after another.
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

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    /**
     * The box spans x -20..20, y 60..70 and z 0..40, which covers the research centre at (0,64,20)
     * and the podium at (4,64,20); scholars are split by their professor flag.
     */
    static List<ScholarEntity> scholars(boolean professors) {
        return game.level().getEntitiesOfClass(ScholarEntity.class, new AABB(-20, 60, 0, 20, 70, 40), s -> s.isProfessor() == professors);
    }

    @Test
    void professorsLectureAtThePodiumGivesTheStudentsExperience() throws InterruptedException {
        String out = play(".tick 60", ".click screen.intelligentvillagers.intro.skip", "/addv @s 1000000", "/time set day",
                "/setblock -5 64 -5 intelligentvillagers:town_hall", "/setblock 8 64 8 intelligentvillagers:villagers_home",
                "/give @s minecraft:red_bed 3", ".place 2 63 7", ".place 4 63 7", ".place 6 63 7",
                ".use 8 64 8", ".click screen.intelligentvillagers.villagers_home.scan", ".click screen.intelligentvillagers.villagers_home.rent_bed");
        Thread.sleep(1100); // the home sells one villager a second; its third bed is left for the professor
        out += play(".click screen.intelligentvillagers.villagers_home.rent_bed", ".esc",
                "/setblock 0 64 20 intelligentvillagers:research_center", "/setblock 4 64 20 intelligentvillagers:lecture_podium",
                "/summon intelligentvillagers:wandering_professor 2 64 14", "/tp 0 64 14", ".interact intelligentvillagers:wandering_professor",
                ".tick 400", "ja", "/tp 0 64 17", ".tick 40", ".use 0 64 20", ".click screen.intelligentvillagers.research_center.add_scholar",
                ".click screen.intelligentvillagers.research_center.hire_researcher", ".tick 30",
                ".click screen.intelligentvillagers.research_center.hire_researcher", ".esc");
        assertTrue(out.contains("Professor der Einrichtung hinzugefügt"), out);

        // Polls in 20-tick steps, at most 100 times (2000 ticks), and stops as soon as the
        // accumulated output holds the welcome line.
        for (int i = 0; i < 100 && !out.contains("zur heutigen Vorlesung"); i++) out += play(".tick 20");
        assertTrue(out.contains("§e[Professor Lvl 10] §fWillkommen, liebe Studenten, zur heutigen Vorlesung"), out);
        ScholarEntity professor = scholars(true).get(0);
        assertTrue(professor.isAtPodium() && professor.position().closerThan(Vec3.atCenterOf(new BlockPos(4, 64, 20)), 3), "at the podium");
        List<ScholarEntity> students = scholars(false);
        assertEquals(2, students.size());
        // The students' experience is read once the lecture has begun, so the closing check
        // measures only what was gained during it.
        int[] before = students.stream().mapToInt(ScholarEntity::getXp).toArray();

        for (int i = 0; i < 100 && !out.contains("Das war die Vorlesung"); i++) out += play(".tick 20");
        assertTrue(out.contains("§e[Professor Lvl 10] §fDas war die Vorlesung für heute"), out);
        for (int i = 0; i < 2; i++) {
            // research alone gives 2 a minute; the lecture gives its audience 3, and 8 to those who asked a question
            assertTrue(students.get(i).getXp() >= before[i] + 3, "the lecture's experience: " + before[i] + " -> " + students.get(i).getXp());
        }
    }

    @Test
    void aStudentReadyForProfessorIsPromotedFromItsScreen() {
        play("/tp 40 64 -40", "/summon intelligentvillagers:scholar 41 64 -40");
        // This box lies far from the lecture's box around (41,64,-40), so it holds only the
        // scholar just summoned.
        ScholarEntity scholar = game.level().getEntitiesOfClass(ScholarEntity.class, new AABB(38, 60, -43, 44, 70, -37)).get(0);
        CompoundTag saved = new CompoundTag(); // a student saved at level 10 who was not made professor
        // Saving first and reading back keeps every other field of the entity, so only the level
        // and the professor flag change.
        scholar.addAdditionalSaveData(saved);
        saved.putInt("ScholarLevel", 10);
        saved.putBoolean("IsProfessor", false);
        scholar.readAdditionalSaveData(saved);
        String out = play(".interact intelligentvillagers:scholar", ".tick", ".click screen.intelligentvillagers.scholar.promote_button", ".tick");
        assertTrue(scholar.isProfessor() && out.contains("screen.intelligentvillagers.scholar.promoted_message"), out);
        // Takes the scholar out of the shared world once the assertion has run.
        scholar.discard();
    }
}
