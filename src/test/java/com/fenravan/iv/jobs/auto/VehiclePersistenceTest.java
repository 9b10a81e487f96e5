package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.net.c2s.VehicleActivationC2S;
import com.fenravan.iv.world.level.block.entity.vehicle.EngineBlockEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A vehicle assembled from seat, wheel and engine is ticked as a vehicle, written at quit and back at the next start. */
class VehiclePersistenceTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    /** The steering wheel's click, as the client sends it. */
    private static List<String> clickWheel() {
        // The coordinates are the steering wheel's, set at 21 64 20 below.
        PacketDistributor.sendToServer(new VehicleActivationC2S(21, 64, 20));
        // 25 ticks give the action bar reply time to reach the player.
        return Play.lines(game, ".tick 25");
    }

    @Test
    void aVehicleIsRefusedWithoutCoalThenBuiltSavedAndLoadedAgain() {
        // Engine, seat and wheel stand in a row along x at y 64, z 20. The player stands two
        // blocks off and uses the seat.
        Play.lines(game, "/setblock 19 64 20 intelligentvillagers:car_engine", "/setblock 20 64 20 intelligentvillagers:driver_seat",
                "/setblock 21 64 20 intelligentvillagers:steering_wheel", "/tp @s 20 64 22", ".use 20 64 20");
        // With an empty engine the activation is refused.
        assertTrue(clickWheel().contains("[action bar] §cmsg.iv.error.vehicle_activation_failed§r"));

        // Coal goes in through the engine's menu slot, which no launcher line moves items into.
        EngineBlockEntity engine = (EngineBlockEntity) game.level().getBlockEntity(new BlockPos(19, 64, 20));
        engine.getInventory().setStackInSlot(0, new ItemStack(Items.COAL, 8));
        // The engine caches its coal. Without this the click would still see an empty engine.
        engine.invalidateCoalCache();
        assertTrue(clickWheel().contains("[action bar] §amsg.iv.success.vehicle_activated§r"));
        // The blocks became the vehicle.
        assertTrue(game.level().getBlockState(new BlockPos(20, 64, 20)).isAir());
        List<UUID> built = VehicleRegistry.getInstance().getServerVehicles().stream().map(VehicleObjectServer::getVehicleId).toList();
        // Exactly one vehicle was built. Its id is kept to compare after the restart.
        assertEquals(1, built.size());

        game.quit();
        Main again = Main.boot(world);
        try {
            // The 5 ticks let the saved vehicles load.
            Play.lines(again, ".tick 5");
            // The same ids in the same order must come back.
            assertEquals(built, VehicleRegistry.getInstance().getServerVehicles().stream().map(VehicleObjectServer::getVehicleId).toList());
        } finally {
            again.quit();
        }
    }
}
