/*
 * Checks that a hired rancher feeds two cows with wheat from a chest until a calf is born. It also
 * checks a blueprint: the third-level ranch keeps every pen out of its barn. The first test builds
 * its scene with commands, drives the rancher block's screen (scan, then hire) and ticks the game.
 * It then counts ranchers and cows in a box around the origin. The second test only reads the
 * block map and pen areas that the blueprint returns.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.citizen.blueprint.AnimalPenArea;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.RancherFarmBlueprint;
import com.fenravan.iv.world.entity.RancherEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rancher: the rancher block scans its area and hires a rented citizen, who becomes a rancher, takes wheat from a
 * chest and feeds two cows until they have a calf. The third level's pens stand outside its barn.
 */
class RancherJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void hiredRancherBreedsTheCows() {
        // A rented citizen must exist before the hire click, since the hire turns that citizen
        // into the rancher.
        WorkerScenes.rentCitizen(game);

        game.run("/setblock 3 64 0 intelligentvillagers:rancher");
        game.run("/setblock 2 64 2 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 2));
        // Thirty-two wheat; the last check only needs the count to fall below 32.
        chest.setItem(0, new ItemStack(Items.WHEAT, 32));
        game.run("/summon minecraft:cow 8 64 5");
        game.run("/summon minecraft:cow 9 64 6");

        game.run(".use 3 64 0");
        // The area scan comes first, and its message must appear before hiring is tried.
        List<String> scanned = game.run(".click screen.intelligentvillagers.rancher_block.scan_area");
        assertTrue(scanned.contains("message.intelligentvillagers.rancher.area_scanned"), scanned.toString());
        List<String> hired = game.run(".click screen.intelligentvillagers.rancher_block.hire");
        game.run(".esc");
        // Matches the German word for "hired" as a substring, so the rest of the message may vary.
        assertTrue(hired.stream().anyMatch(l -> l.contains("eingestellt")), hired.toString());

        game.run(".tick 2000");
        AABB ranch = new AABB(-30, 50, -30, 30, 80, 30);
        // The box spans 60 blocks in x and z around the origin, which covers the rancher block,
        // the chest and both cows.
        assertEquals(1, game.level().getEntitiesOfClass(RancherEntity.class, ranch).size(), "the citizen became a rancher");
        List<Cow> cows = game.level().getEntitiesOfClass(Cow.class, ranch);
        // Exactly three: the two summoned cows plus one calf, so a second calf, or any other cow
        // in the box, fails the test.
        assertEquals(3, cows.size(), "two cows and their calf");
        assertTrue(cows.stream().anyMatch(Cow::isBaby), "one of them is a calf");
        assertTrue(chest.getItem(0).getCount() < 32, "wheat was taken from the chest");
    }

    @Test
    void thirdLevelRanchKeepsItsPensOutOfTheBarn() {
        Map<BlockPos, BuildBlockEntry> blocks = RancherFarmBlueprint.createRancherFarm(BlockPos.ZERO, 3).getBlocks();
        // The barn stands in the north-west corner, from (1, 1) to (7, 7), with its two chests inside.
        AABB barn = new AABB(1, 1, 1, 8, 7, 8);
        assertEquals(Blocks.CHEST, blocks.get(new BlockPos(2, 1, 2)).getBlockState().getBlock());
        assertEquals(Blocks.CHEST, blocks.get(new BlockPos(2, 1, 3)).getBlockState().getBlock());
        for (BuildBlockEntry e : blocks.values()) {
            // Tests each block's center against a box whose far faces are at 8 and 7. For example,
            // block (7,1,7) has center (7.5,1.5,7.5) and counts as inside, while (8,1,1) has
            // center x 8.5 and falls outside. This makes the barn x and z 1 to 7 and y 1 to 6.
            if (!barn.contains(e.getPosition().getCenter())) continue;
            BlockPos p = e.getPosition();
            // None of the pen blocks (fence, gate or water cauldron) may appear inside the barn.
            assertTrue(!e.getBlockState().is(Blocks.OAK_FENCE) && !e.getBlockState().is(Blocks.OAK_FENCE_GATE)
                    && !e.getBlockState().is(Blocks.WATER_CAULDRON), "a pen's block in the barn at " + p);
        }
        for (AnimalPenArea pen : RancherFarmBlueprint.getPenAreas(BlockPos.ZERO, 3)) {
            // Checks every pen's whole area too, so a pen may not even partly overlap the barn.
            assertTrue(!pen.getAABB().intersects(barn), pen.getDisplayName() + " lies in the barn");
        }
    }
}
