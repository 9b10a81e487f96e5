package com.fenravan.iv.citizen;

import com.fenravan.iv.net.c2s.RentCitizenC2S;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A rented citizen works animals for its owner and stops an order when told 'stop', as it offers. */
class RentalCitizenAnimalOrdersTest {
    @TempDir
    static Path world;
    static Main game;
    static ServerLevel level;
    static RentalCitizenEntity citizen;

    @BeforeAll
    static void rentACitizen() {
        game = Main.boot(world);
        level = game.level();
        for (int tick = 0; tick < 600 && game.run(".tick 20").stream().noneMatch(line -> line.contains("intro.skip")); tick += 20) { }
        game.run(".click screen.intelligentvillagers.intro.skip");
        game.run("/addv " + game.player().getScoreboardName() + " 100000");
        game.run("/summon minecraft:villager 0 64 2");
        Villager villager = level.getEntitiesOfClass(Villager.class, new AABB(-1, 63, 1, 1, 66, 3)).getFirst();
        PacketDistributor.sendToServer(new RentCitizenC2S(villager.getId(), 3));
        game.run(".tick");
        citizen = level.getEntitiesOfClass(RentalCitizenEntity.class, new AABB(-1, 63, 1, 1, 66, 3)).getFirst();
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** The citizen, carrying only {@code carried}, and its owner stand at x, z. */
    private static void scene(int x, int z, ItemStack carried) {
        citizen.getInventory().clearContent();
        citizen.getInventory().addItem(carried);
        citizen.teleportTo(x + 0.5, 64, z + 0.5);
        game.run("/tp " + x + " 64 " + (z - 2));
    }

    @Test
    void brushesAScuteOffAnArmadillo() {
        scene(20, 0, new ItemStack(Items.BRUSH));
        game.run("/summon minecraft:armadillo 22 64 0");
        List<String> seen = new ArrayList<>(game.run("brush an armadillo"));
        for (int tick = 0; tick < 400 && scutes() == 0; tick += 20) seen.addAll(game.run(".tick 20"));
        assertEquals(1, scutes(), seen.toString());
        assertEquals(1, citizen.getInventory().countItem(Items.BRUSH), "the brush is kept");
    }

    /** Scutes the citizen carries or that lie at its owner's feet. */
    private static int scutes() {
        return citizen.getInventory().countItem(Items.ARMADILLO_SCUTE) + level.getEntitiesOfClass(ItemEntity.class,
                game.player().getBoundingBox().inflate(3), e -> e.getItem().is(Items.ARMADILLO_SCUTE)).size();
    }

    @Test
    void stopsARunningOrderWhenToldStop() {
        scene(-20, 0, new ItemStack(Items.SHEARS));
        game.run("gather 2 wool");
        List<String> stopped = game.run("stop");
        assertTrue(stopped.stream().anyMatch(line -> line.contains("gather 2 white_wool")), stopped.toString());
        assertEquals(RentalCitizenBuildManager.BuildState.IDLE, RentalCitizenBuildManager.get(citizen).getState());
    }
}
