package com.fenravan.iv.jobs.workers;

import com.fenravan.iv.world.entity.MiningTrainEntity;
import com.fenravan.iv.world.entity.TrainWagonEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mining train: placed on rails, a wagon coupled behind it, coal put in at its boiler, ridden from its seat and driven forward. */
class MiningTrainJobTest {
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
    void fuelledTrainWithAWagonTravelsAlongTheTrackAtTheThrottleSet() {
        // Track at x 0 up to z 60, with one wagon.
        MiningTrainEntity train = seatedInCoupledTrain(0, 60, 1);
        TrainWagonEntity wagon = game.level().getEntitiesOfClass(TrainWagonEntity.class, new AABB(-5, 60, 0, 5, 70, 70)).get(0);
        assertEquals(List.of(wagon.getUUID()), train.getAttachedWagons());

        // Forward held: throttle 1 asks for 0.5 blocks a tick, the rails carry a cart at 0.4 at most.
        Minecraft.getInstance().options.keyUp.setDown(true);
        // 40 ticks to reach full speed before the measured stretch.
        game.run(".tick 40");
        double trainZ = train.getZ(), wagonZ = wagon.getZ();
        game.run(".tick 20");
        Minecraft.getInstance().options.keyUp.setDown(false);
        assertEquals(1.0, train.getThrottle());
        // 20 ticks at the rails' cap of 0.4 blocks a tick: 8 blocks.
        assertEquals(8.0, train.getZ() - trainZ, 0.01, "20 ticks at full speed along the track");
        assertEquals(8.0, wagon.getZ() - wagonZ, 0.5, "the wagon follows");
        assertTrue(wagon.getZ() < train.getZ(), "behind the train");
        // The track runs at x 0, so both stay centred at 0.5.
        assertEquals(0.5, train.getX(), 1.0E-6);
        assertEquals(0.5, wagon.getX(), 1.0E-6);
        assertSame(train, game.player().getVehicle());
        assertEquals(train.getZ(), game.player().getZ(), 2.0, "the player rides along");
    }

    @Test
    void twoCoupledWagonsStayCoupledAndFollowTheTrainOnALongDrive() {
        // Track at x 8 up to z 150, with two wagons; each test has its own track.
        MiningTrainEntity train = seatedInCoupledTrain(8, 150, 2);
        List<UUID> coupled = List.copyOf(train.getAttachedWagons());
        assertEquals(2, coupled.size());

        Minecraft.getInstance().options.keyUp.setDown(true);
        game.run(".tick 300"); // past the train's wagon cleanup, every 100 ticks
        Minecraft.getInstance().options.keyUp.setDown(false);
        assertEquals(coupled, train.getAttachedWagons(), "both wagons still coupled");
        assertTrue(train.getZ() > 100, "the train drove on: " + train.getZ());
        // x 3..13 holds only the wagons on the x 8 track, not those at x 0 or x 16.
        for (TrainWagonEntity wagon : game.level().getEntitiesOfClass(TrainWagonEntity.class, new AABB(3, 60, 0, 13, 70, 160))) {
            // Accepts 0 to 5 blocks behind the train.
            assertEquals(train.getZ() - 2.5, wagon.getZ(), 2.5, "the wagon follows close behind");
        }
    }

    @Test
    void wagonStaysAWagonsLengthBehindTheTrainWhenItRollsToAStop() {
        // Track at x 16 up to z 150, with one wagon.
        MiningTrainEntity train = seatedInCoupledTrain(16, 150, 1);
        TrainWagonEntity wagon = game.level().getEntitiesOfClass(TrainWagonEntity.class, new AABB(11, 60, 0, 21, 70, 160)).get(0);

        Minecraft.getInstance().options.keyUp.setDown(true);
        game.run(".tick 40");
        Minecraft.getInstance().options.keyUp.setDown(false);
        game.run(".tick 600"); // the train rolls out and stands
        assertEquals(0.0, train.getDeltaMovement().horizontalDistance(), 1.0E-3, "the train stands");
        // 2.2 blocks apart when standing, within half a block.
        assertEquals(2.2, train.getZ() - wagon.getZ(), 0.5, "the wagon stands coupled behind, not on the train");
    }

    /** Rails along x from z 5, the train at z 14 with wagons behind it coupled one by one by lead, coal in its boiler, the player in its seat. */
    private static MiningTrainEntity seatedInCoupledTrain(int x, int railEnd, int wagons) {
        // Rails from z 5 to railEnd; the train at z 14 and the wagons behind it sit on them.
        for (int z = 5; z <= railEnd; z++) game.run("/setblock " + x + " 64 " + z + " minecraft:rail");
        game.run("/give @s intelligentvillagers:mining_train");
        game.run("/tp " + (x + 0.5) + " 64 2.5");
        game.run(".place " + x + " 63 14");
        for (int i = 0; i < wagons; i++) {
            game.run("/give @s intelligentvillagers:train_wagon");
            // Wagons go 3 blocks apart behind the train at z 14: z 11, 8, 5; a fourth at z 2 would
            // miss the rails, which start at z 5.
            game.run(".place " + x + " 63 " + (11 - 3 * i));
            game.run(".interact train_wagon"); // the wagon on the player's lead
            game.run(".interact mining_train"); // coupled to the train
        }
        MiningTrainEntity train = game.level().getEntitiesOfClass(MiningTrainEntity.class, new AABB(x - 5, 60, 0, x + 5, 70, 30)).get(0);

        game.run("/give @s minecraft:coal 16");
        // From x - 3 the interaction hits the boiler; from x + 5, below, it hits the seat.
        game.run("/tp " + (x - 3) + " 64 14.5");
        game.run(".interact mining_train"); // the boiler
        assertTrue(game.player().containerMenu instanceof ChestMenu menu && menu.getContainer() == train, "the boiler opens the train's fuel");
        game.player().containerMenu.quickMoveStack(game.player(), 36); // shift-click the coal from the hotbar's first slot
        game.run(".esc");
        assertTrue(train.getItem(0).is(Items.COAL));

        game.run("/tp " + (x + 5) + " 64 14.5");
        game.run(".interact mining_train"); // the seat: the cab's door opens
        game.run(".interact mining_train"); // the player sits down
        assertSame(train, game.player().getVehicle());
        game.run(".tick"); // seated, no key held yet
        return train;
    }
}
