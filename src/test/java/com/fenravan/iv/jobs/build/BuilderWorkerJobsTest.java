package com.fenravan.iv.jobs.build;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.inventory.BuilderMenu;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static com.fenravan.iv.jobs.build.BuildingJobsTest.says;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The builder's own screen: its target is set from where the player looks, it asks for a blueprint in hand, and
 * once started with follow on it walks after the player. The architecture tool's voxel grid, closed with Escape,
 * is built of the chosen material on the face of the clicked block, on owned land only.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuilderWorkerJobsTest {
    @TempDir
    static Path world;
    static Main game;
    static BuilderEntity builder;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/summon intelligentvillagers:builder -20.5 64 20.5");
        for (Entity e : game.level().getAllEntities()) if (e instanceof BuilderEntity b) builder = b;
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** Clicks a button the builder's screen paints, at its offset from the screen's first button row. */
    static List<String> press(int dx, int dy) {
        Screen s = Minecraft.getInstance().screen;
        s.mouseClicked((s.width - 520) / 2 + 178 + dx, (s.height - 200) / 2 + 116 + dy, 0);
        return game.run(".tick");
    }

    @Test
    @Order(1)
    void targetIsSetFromWhereThePlayerLooks() {
        game.run("/tp -20 64 24");
        game.run("/setblock -20 64 28 minecraft:stone");
        game.run(".interact builder");
        game.run(".look -20 64 28");
        assertTrue(says(press(80, 5), "Bauziel gesetzt auf: -20, 64, 28"));
        assertEquals(new BlockPos(-20, 64, 28), builder.getBuildTarget());
        // Build from hand with an empty hand is refused.
        assertTrue(says(press(10, 23), "Halte einen Bauplan in der Hand."));
        game.run(".esc");

        // Opened again, the screen shows the target the builder sends back.
        game.run(".interact builder");
        assertEquals(new BlockPos(-20, 64, 28).asLong(), ((BuilderMenu) ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getMenu()).t);
        game.run(".esc");
    }

    @Test
    @Order(2)
    void startedBuilderFollowsThePlayer() {
        game.run(".interact builder");
        press(150, 5);
        press(150, 23);
        game.run(".esc");
        assertTrue(builder.isActive() && builder.isFollowMode());
        game.run("/tp -8 64 20");
        game.run(".tick 200");
        assertTrue(builder.distanceTo(game.player()) < 4, "builder at " + builder.position());
    }

    @Test
    @Order(3)
    void voxBuildIsPlacedOnTheClickedFaceOnOwnedLand() {
        game.run("/give @s intelligentvillagers:architecture_tool");
        game.run("/give @s minecraft:oak_planks 3");
        game.run("/tp 4 64 6");
        game.run(".esc"); // Albert's intro, shown soon after joining
        game.run(".key key.iv.architecture_menu");
        // The menu's voxel build entry, then two grid cells of the first layer, one block apart; Escape keeps them.
        Minecraft.getInstance().screen.mouseClicked(15, 65, 0);
        Minecraft.getInstance().screen.mouseClicked(25, 25, 0);
        Minecraft.getInstance().screen.mouseClicked(185, 25, 0);
        game.run(".esc");

        assertTrue(says(game.run(".use 4 63 4"), "msg.iv.placer.not_on_owned_chunk"));
        assertEquals(3, game.player().getInventory().countItem(Items.OAK_PLANKS));

        game.run("/addv @s 1000000");
        List<ChunkPos> land = new ArrayList<>();
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) land.add(new ChunkPos(x, z));
        PacketDistributor.sendToServer(new PurchaseChunkC2S(land));
        game.run(".tick");
        assertTrue(says(game.run(".use 4 63 4"), "Voxel-Struktur platziert!"));
        assertTrue(game.level().getBlockState(new BlockPos(4, 64, 4)).is(Blocks.OAK_PLANKS));
        assertTrue(game.level().getBlockState(new BlockPos(5, 64, 4)).is(Blocks.OAK_PLANKS));
        assertEquals(2, game.player().getInventory().countItem(Items.OAK_PLANKS));
    }

    @Test
    @Order(4)
    void helmetTakenInOnePlayersMenuIsGoneFromAnotherPlayersMenu() {
        builder.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        game.run(".interact builder");
        ServerPlayer bob = OtherPlayers.join(game, "Bob", builder.getX() + 2, builder.getY(), builder.getZ());
        bob.interactOn(builder, InteractionHand.MAIN_HAND);
        ItemStack mine = game.player().containerMenu.slots.get(36).remove(1); // the helmet taken from its head slot
        ItemStack bobs = bob.containerMenu.slots.get(36).remove(1); // Bob takes from the head slot of his menu
        game.run(".esc");
        assertTrue(mine.is(Items.IRON_HELMET));
        assertTrue(bobs.isEmpty(), "the one helmet was taken twice: " + bobs);
    }
}
