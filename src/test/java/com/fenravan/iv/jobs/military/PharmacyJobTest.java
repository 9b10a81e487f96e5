/*
 * Boots one game into a temporary world and drives it with Transcript launcher lines, reading back
 * the printed text; both tests share that game, so blocks and entities from the first stay in
 * place for the second. The first test founds a town hall and a home, rents two beds for
 * villagers, builds the pharmacy and its workstations next to a chest of string and paper, and
 * hires a pharmacist. It then polls in tick batches until bandages reach the shelf, infects a
 * citizen with a cold and polls for the cure. The second test stores bandages in a medical cabinet
 * by using it with them held, then takes them back with an empty hand.
 */
package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.MedicalCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.MedicineShelfBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A pharmacy with its workstations: the hired pharmacist makes medicine from the chest's materials and cures at the counter. */
class PharmacyJobTest {
    @TempDir
    static Path world;
    /**
     * Set once in boot and closed in quit; every test runs against this one instance.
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
     * Returns the text printed while the lines ran; callers add the results together so a message
     * can be found in any earlier batch.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void bandageMadeFromTheChestCuresAColdAtTheCounter() throws InterruptedException {
        // Skips the intro, runs /addv, sets day, places the town hall and the home, lays two beds,
        // then opens the home, scans it and rents the first bed.
        String out = play(".tick 60", ".click screen.intelligentvillagers.intro.skip", "/addv @s 100000", "/time set day",
                "/setblock -5 64 -5 intelligentvillagers:town_hall", "/setblock 8 64 8 intelligentvillagers:villagers_home",
                "/give @s minecraft:red_bed 2", ".place 2 63 7", ".place 4 63 7",
                ".use 8 64 8", ".click screen.intelligentvillagers.villagers_home.scan", ".click screen.intelligentvillagers.villagers_home.rent_bed");
        Thread.sleep(1100); // the home sells one villager a second
        out += play(".click screen.intelligentvillagers.villagers_home.rent_bed", ".esc",
                "/setblock 10 64 -10 intelligentvillagers:pharmacy", "/setblock 12 64 -10 intelligentvillagers:prescription_desk",
                "/setblock 12 64 -12 intelligentvillagers:medicine_shelf_storage", "/setblock 8 64 -10 minecraft:brewing_stand",
                "/setblock 8 64 -12 minecraft:cauldron", "/setblock 10 64 -6 intelligentvillagers:pharmacy_counter",
                "/setblock 12 64 -8 minecraft:chest");
        // Filled through the block entity after placement: slot 0 gets 3 string and slot 1 gets 3
        // paper.
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(12, 64, -8));
        chest.setItem(0, new ItemStack(Items.STRING, 3));
        chest.setItem(1, new ItemStack(Items.PAPER, 3));
        // The player stands next to the pharmacy before using it, then quick-hires from its hire
        // tab.
        out += play("/tp 10 64 -4", ".use 10 64 -10", ".click screen.intelligentvillagers.pharmacy_hire.tab_hire",
                ".click screen.intelligentvillagers.pharmacy_hire.quick_hire", ".esc");
        assertTrue(out.contains("als Apotheker eingestellt"), out);

        MedicineShelfBlockEntity shelf = (MedicineShelfBlockEntity) game.level().getBlockEntity(new BlockPos(12, 64, -12));
        // Polls for at most 30 batches of 100 ticks (3000 ticks), stopping as soon as a bandage is
        // on the shelf.
        for (int i = 0; i < 30 && !shelf.hasMedicine(ModItems.BANDAGE.get()); i++) play(".tick 100");
        assertTrue(shelf.hasMedicine(ModItems.BANDAGE.get()), "the bandages are on the shelf");
        // An empty chest means all 3 string and all 3 paper were used up.
        assertTrue(chest.isEmpty(), "made from the chest's string and paper");

        // Takes the first citizen listed in the box from -20 to 20 on x and z; get(0) throws if
        // there is none.
        CitizenEntity sick = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(-20, 60, -20, 20, 70, 20)).get(0);
        DiseaseManager.infectEntity(sick.getUUID(), Disease.COMMON_COLD);
        // Polls for at most 20 batches of 100 ticks, adding each batch's text so the cure message
        // is found whenever it was printed.
        for (int i = 0; i < 20 && DiseaseManager.hasDisease(sick.getUUID()); i++) out += play(".tick 100");
        assertTrue(out.contains("von §eErkältung §7geheilt"), out);
        assertTrue(!DiseaseManager.hasDisease(sick.getUUID()));
    }

    @Test
    void bandagesPutIntoAMedicalCabinetByHandAreTakenBackByAnEmptyHand() {
        // Uses the cabinet while holding the three given bandages.
        play("/setblock 20 64 20 intelligentvillagers:medical_cabinet_storage", "/give @s intelligentvillagers:bandage 3", ".use 20 64 20");
        MedicalCabinetBlockEntity cabinet = (MedicalCabinetBlockEntity) game.level().getBlockEntity(new BlockPos(20, 64, 20));
        assertTrue(cabinet.hasMedicine(ModItems.BANDAGE.get()), "the held bandages went into the clicked slot");
        assertTrue(game.player().getMainHandItem().isEmpty());
        play(".use 20 64 20");
        assertTrue(!cabinet.hasMedicine(ModItems.BANDAGE.get()));
        // All three bandages come back into the inventory.
        assertEquals(3, game.player().getInventory().countItem(ModItems.BANDAGE.get()));
    }
}
