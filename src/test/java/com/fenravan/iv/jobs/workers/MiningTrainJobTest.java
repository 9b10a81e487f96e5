package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.entity.ModChestMinecartEntity;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Mining train wagons: a vanilla chest minecart entering the level is replaced by the mod's own wagon. */
class MiningTrainJobTest {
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

    @Test
    void vanillaChestMinecartBecomesTheModsWagon() {
        game.run("/summon minecraft:chest_minecart 3 64 3");
        List<AbstractMinecartContainer> carts = game.level().getEntitiesOfClass(AbstractMinecartContainer.class, new AABB(0, 60, 0, 6, 68, 6));
        assertEquals(1, carts.size(), "one wagon: " + carts);
        assertEquals(ModChestMinecartEntity.class, carts.get(0).getClass());
    }
}
