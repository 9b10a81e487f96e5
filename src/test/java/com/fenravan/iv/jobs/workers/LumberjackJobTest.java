package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.LumberjackEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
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
 * Lumberjack hut, after the intro is skipped: a citizen rented at a villagers' home is hired at the hut, walks there and
 * becomes the player's lumberjack, takes its tools from a chest by the hut, climbs the tree on ladders, fells it log by
 * log down to the stump, takes its ladder down and plants one of the 3 saplings handed to it, then goes on to the next
 * tree; assigned to a sawmill, it saws the logs it carries there. A sawmill with no lumberjack near refuses the assignment.
 */
class LumberjackJobTest {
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

    /**
     * The tree is built after the intro, when its chunk has long been scanned for trees: leaves first, then the trunk by
     * hand from the top, so the last log set on the dirt makes a tree the mod registers.
     */
    private static void growOak(int x, int z) {
        game.run("/setblock " + x + " 63 " + z + " minecraft:dirt");
        // Leaves fill x±2, z±2, y 67..69, except the trunk column below y 69, which is left free
        // for logs; y 69 caps the trunk with leaves.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(x - 2, 67, z - 2), new BlockPos(x + 2, 69, z + 2))) {
            if (p.getX() != x || p.getZ() != z || p.getY() > 68) game.level().setBlockAndUpdate(p, Blocks.OAK_LEAVES.defaultBlockState());
        }
        // Five logs, for the trunk at y 64..68.
        game.run("/give @s minecraft:oak_log 5");
        game.run("/tp " + (x - 2) + " 64 " + (z + 1));
        for (int y = 68; y >= 64; y--) game.run(".place " + x + " " + y + " " + z);
        game.run("/tp 0.5 64 0.5");
    }

    /** Replanting is the last step of a tree; how long the whole tree takes varies a little. */
    private static void waitForSapling(int x, int z) {
        // At most 12 rounds of 200 ticks (2400); stops early once a sapling stands at the stump
        // and fails nothing itself, the assertions after it do.
        for (int i = 0; i < 12 && !game.level().getBlockState(new BlockPos(x, 64, z)).is(Blocks.OAK_SAPLING); i++) game.run(".tick 200");
    }

    private static int logsLeft() {
        int n = 0;
        // The five trunk blocks of the tree grown at 10,4.
        for (int y = 64; y <= 68; y++) if (game.level().getBlockState(new BlockPos(10, y, 4)).is(Blocks.OAK_LOG)) n++;
        return n;
    }

    @Test
    void hireWithoutAHomeNearbyIsRefused() {
        game.run("/addv @s 1000");
        game.run("/setblock 40 64 40 intelligentvillagers:lumberjack_hut");
        game.run(".use 40 64 40");
        List<String> out = game.run(".click screen.intelligentvillagers.lumberjack.hire");
        game.run(".esc");
        assertTrue(out.contains("message.intelligentvillagers.worker.no_home"), out.toString());
    }

    @Test
    void hiredLumberjackFellsATree() {
        WorkerScenes.rentCitizen(game);

        game.run("/setblock 3 64 0 intelligentvillagers:lumberjack_hut");
        // Chest beside the hut at 3,64,0, where the lumberjack fetches its tools.
        game.run("/setblock 2 64 2 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 2));
        chest.setItem(0, new ItemStack(Items.IRON_AXE));
        chest.setItem(1, new ItemStack(Items.LADDER, 16));
        chest.setItem(2, new ItemStack(Items.SHEARS));
        growOak(10, 4);

        game.run(".use 3 64 0");
        List<String> hired = game.run(".click screen.intelligentvillagers.lumberjack.hire");
        game.run(".esc");
        assertTrue(hired.stream().anyMatch(l -> l.contains("eingestellt")), hired.toString());

        // 1000 ticks for the citizen to walk to the hut and become a lumberjack.
        game.run(".tick 1000");
        List<LumberjackEntity> lumberjacks = game.level().getEntitiesOfClass(LumberjackEntity.class, new AABB(-40, 50, -40, 40, 90, 40));
        assertEquals(1, lumberjacks.size(), "the citizen became a lumberjack at the hut");
        LumberjackEntity lumberjack = lumberjacks.get(0);
        assertEquals(game.player().getUUID(), lumberjack.getOwnerUUID(), "the hiring player owns it");
        // Fewer than the 4 saplings it asks for: it still fells and replants.
        game.run("/give @s minecraft:oak_sapling 3");
        game.run(".interact lumberjack");
        AbstractContainerMenu menu = game.player().containerMenu;
        // Slot 27 is where the given saplings land and 42 is a backpack slot; both indices follow
        // the lumberjack menu's layout.
        menu.slots.get(42).set(menu.slots.get(27).remove(3)); // the saplings dragged from the hotbar into its backpack
        game.run(".esc");

        game.run(".tick 2400");
        // After the first 2400 ticks, up to 2400 more while the tree is finished.
        waitForSapling(10, 4);
        assertTrue(chest.getItem(0).isEmpty(), "the axe was taken from the chest");
        assertEquals(0, logsLeft(), "the whole trunk was felled");
        assertEquals(5, lumberjack.getInventory().countItem(Items.OAK_LOG), "logs carried");
        // The ladder stood beside the trunk at x 9.
        assertTrue(game.level().getBlockState(new BlockPos(9, 64, 4)).isAir(), "its ladder taken down");
        assertTrue(game.level().getBlockState(new BlockPos(10, 64, 4)).is(Blocks.OAK_SAPLING), "a sapling planted at the stump");

        growOak(4, 9);
        waitForSapling(4, 9);
        assertTrue(game.level().getBlockState(new BlockPos(4, 64, 9)).is(Blocks.OAK_SAPLING), "it went on to the next tree and replanted it too");
        int carried = lumberjack.getInventory().countItem(Items.OAK_LOG);
        // 5 logs from each tree: 10.
        assertEquals(10, carried, "logs of both trees carried");

        game.run("/setblock 6 64 -3 intelligentvillagers:sawmill");
        game.run(".use 6 64 -3");
        List<String> assigned = game.run(".click screen.intelligentvillagers.sawmill.assign_lumberjack");
        game.run(".esc");
        assertTrue(assigned.stream().anyMatch(l -> l.contains("Sawmill zugewiesen")), assigned.toString());
        game.run(".tick 2000");
        // Halves dropped within x 3..9, y 60..68, z -7..0 around the sawmill at 6,64,-3, with
        // stack counts summed.
        int halves = game.level().getEntitiesOfClass(ItemEntity.class, new AABB(3, 60, -7, 9, 68, 0),
                e -> e.getItem().is(ModItems.SAWMILL_HALF_LOG.get())).stream().mapToInt(e -> e.getItem().getCount()).sum();
        // 2 halves per log, so 10 logs give 20.
        assertEquals(2 * carried, halves, "each carried log sawn into two halves");
        assertEquals(0, lumberjack.getInventory().countItem(Items.OAK_LOG), "no logs left in the backpack");
    }

    @Test
    void sawmillWithNoLumberjackNearRefusesTheAssignment() {
        // At 80,80, away from the lumberjacks near the origin and at 120,120.
        game.run("/setblock 80 64 80 intelligentvillagers:sawmill");
        game.run("/tp 78 64 78");
        game.run(".use 80 64 80");
        List<String> out = game.run(".click screen.intelligentvillagers.sawmill.assign_lumberjack");
        game.run(".esc");
        game.run("/tp 0 64 0");
        // Matched on the start of the message only.
        assertTrue(out.stream().anyMatch(l -> l.contains("Kein Lumberjack in der N")), out.toString());
    }

    @Test
    void helmetTakenInItsMenuLeavesTheLumberjackAtOnce() {
        // Kept at 120,120 so the box below finds only the lumberjack summoned here.
        game.run("/tp 120 64 120");
        game.run("/summon intelligentvillagers:lumberjack 122 64 120");
        LumberjackEntity lumberjack = game.level().getEntitiesOfClass(LumberjackEntity.class, new AABB(110, 50, 110, 130, 90, 130)).get(0);
        lumberjack.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
        game.run(".interact lumberjack");
        AbstractContainerMenu menu = game.player().containerMenu;
        menu.slots.get(36).remove(1); // the helmet taken from its head slot
        // Checked while the menu is still open: taking from slot 36 must clear the entity's own
        // head slot at once.
        assertTrue(lumberjack.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "it would drop the taken helmet if it died now");
        game.run(".esc");
        game.run("/tp 0 64 0");
    }
}
