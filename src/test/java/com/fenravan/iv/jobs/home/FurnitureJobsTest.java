/*
 * Plays furniture blocks in one shared game prepared by Scene. Each test sets or places its block
 * at its own x coordinate, stands the player next to it, uses it through Scene.play lines and
 * reads back the block state, block entity or nearby entities. Since the world and player carry
 * over between tests, a test undoes what would leak, such as a seated player or an item left in
 * the inventory. Two container tests join a second server player and open the same block for both,
 * so changes must cross between the two menus.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.SeatEntity;
import com.fenravan.iv.world.level.block.DixiKloBlock;
import com.fenravan.iv.world.level.block.DrawbridgeBlock;
import com.fenravan.iv.world.level.block.KitchenSinkBlock;
import com.fenravan.iv.world.level.block.ShowerBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;
import com.fenravan.iv.world.level.block.ToasterBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;
import com.fenravan.iv.world.level.block.WellWallBlock;
import com.fenravan.iv.world.level.block.entity.BlindsBlockEntity;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Furniture with actions, used by the player as the launcher plays it: each block at its own spot. */
class FurnitureJobsTest {
    /**
     * Static, so one directory serves the class's single boot.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        // Scene.boot, not Main.boot, prepares the world; every test then runs in this one game.
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Returns the lines the played steps produced, which a test can search for chat or action-bar
     * text.
     */
    private static List<String> play(String... lines) {
        return Scene.play(game, lines);
    }

    private static BlockState at(int x, int y, int z) {
        return game.level().getBlockState(new BlockPos(x, y, z));
    }

    @Test
    void toasterTurnsTwoBreadIntoToast() {
        play("/tp 20 64 3", "/give @p bread 2", "/setblock 20 64 0 intelligentvillagers:toaster",
                ".use 20 64 0", ".use 20 64 0", ".use 20 64 0");
        // Three uses with two bread given must leave the toaster toasting; 170 ticks later both
        // slices must have come out.
        assertTrue(at(20, 64, 0).getValue(ToasterBlock.TOASTING));
        play(".tick 170");
        int toasts = 0;
        for (Entity e : game.level().getAllEntities()) {
            // Only toast item entities within 2 blocks of the toaster count, summed over stack
            // sizes, so two single toasts or one stack of two both give 2.
            if (e instanceof ItemEntity item && item.blockPosition().closerThan(new BlockPos(20, 64, 0), 2) && item.getItem().is(ModItems.TOAST.get())) {
                toasts += item.getItem().getCount();
            }
        }
        assertEquals(2, toasts);
        assertEquals(0, at(20, 64, 0).getValue(ToasterBlock.BREAD_COUNT));
    }

    @Test
    void chairSeatsThePlayer() {
        play("/tp 24 64 3", "/setblock 24 64 0 intelligentvillagers:chair", ".use 24 64 0");
        // finally dismounts even when the assertion fails, so later teleports in the shared game
        // move a player who is not sitting on a seat.
        try {
            assertInstanceOf(SeatEntity.class, game.player().getVehicle());
        } finally {
            game.player().stopRiding();
        }
    }

    @Test
    void stoveLightsTheBurnerUnderTheClick() {
        // Standing at 28.2, 66, 0.2, above the block's low-x, low-z corner, puts the click over
        // burner 1, and burner 4 must stay off.
        play("/setblock 28 64 0 intelligentvillagers:stove_top", "/tp 28.2 66 0.2", ".use 28 64 0");
        BlockState stove = at(28, 64, 0);
        assertTrue(stove.getValue(StoveTopBlock.BURNER_1));
        assertFalse(stove.getValue(StoveTopBlock.BURNER_4));
    }

    @Test
    void sinkFaucetFillsTheBasinUntilTurnedOff() {
        // Standing at z 1.3 in front of the sink, the click turns the faucet on; after 60 ticks
        // the basin is at level 2.
        play("/setblock 32 64 0 intelligentvillagers:sink", "/tp 32.5 64 1.3", ".use 32 64 0", ".tick 60");
        assertEquals(2, at(32, 64, 0).getValue(SinkBlock.WATER_LEVEL));
        // The second use turns it off; 80 more ticks leave RUNNING false and the level still 2, so
        // the water neither rises nor falls once off.
        play(".use 32 64 0", ".tick 80");
        assertFalse(at(32, 64, 0).getValue(SinkBlock.RUNNING));
        assertEquals(2, at(32, 64, 0).getValue(SinkBlock.WATER_LEVEL));
    }

    @Test
    void showerAndKitchenSinkFaucetsRun() {
        play("/setblock 64 64 0 intelligentvillagers:shower", "/tp 64 64 3", ".use 64 64 0");
        assertTrue(at(64, 64, 0).getValue(ShowerBlock.RUNNING));
        // The kitchen tap rises above the counter at its back; it is hit from above and behind.
        play("/setblock 68 64 0 intelligentvillagers:kitchen_sink", "/tp 68.5 65.28 1.5", ".use 68 64 0", ".tick 30");
        assertTrue(at(68, 64, 0).getValue(KitchenSinkBlock.RUNNING));
        // After 30 ticks of running, the kitchen basin is at level 1.
        assertEquals(1, at(68, 64, 0).getValue(KitchenSinkBlock.WATER_LEVEL));
    }

    @Test
    void toiletLidAndDixiKloDoorOpenOnAClick() {
        play("/setblock 72 64 0 intelligentvillagers:toilet", "/tp 72 64 3", ".use 72 64 0");
        assertTrue(at(72, 64, 0).getValue(ToiletBlock.LID_OPEN));
        play("/setblock 76 64 0 intelligentvillagers:dixi_klo", "/tp 76 64 3", ".use 76 64 0");
        assertTrue(at(76, 64, 0).getValue(DixiKloBlock.DOOR_OPEN));
    }

    @Test
    void blindsTiltOnAClick() {
        play("/tp 36 64 3", "/give @p intelligentvillagers:blinds", ".place 36 63 0", ".use 36 64 0");
        // The blinds end up at y 64, above the clicked block at y 63, where the use also aims.
        BlindsBlockEntity blinds = (BlindsBlockEntity) game.level().getBlockEntity(new BlockPos(36, 64, 0));
        assertEquals(BlindsBlockEntity.BlindsState.TILTED, blinds.getState());
    }

    @Test
    void drawbridgeIsLaidFourBySevenAndRaisedByAClick() {
        play("/tp 40 64 3", "/give @p intelligentvillagers:drawbridge", ".place 40 63 0");
        // Placed at 40, 64, 0, the lowered bridge reaches 37, 64, -6: x 37 to 40 is four blocks
        // and z -6 to 0 is seven.
        assertInstanceOf(DrawbridgeBlock.class, at(37, 64, -6).getBlock());
        play(".use 40 64 0", ".tick 100");
        assertTrue(at(40, 64, 0).getValue(DrawbridgeBlock.VERTICAL));
        // Raised, it stands upright from the hinge, so 40, 70, 0 is its seventh block up, y 64 to
        // 70.
        assertInstanceOf(DrawbridgeBlock.class, at(40, 70, 0).getBlock());
    }

    @Test
    void aRaisedDrawbridgeLeavesNoFloorBehindAndGoesWholeWithItsHinge() {
        play("/tp 90 64 3", "/give @p intelligentvillagers:drawbridge", ".place 90 63 0", ".use 90 64 0", ".tick 100");
        // The far floor corner 87, 64, -6 must be air once raised; it is the spot of 37, 64, -6 in
        // the previous test, shifted to a hinge at 90.
        assertTrue(at(87, 64, -6).isAir());
        play(".hit 90 64 0");
        // Breaking the hinge at 90, 64, 0 must remove the raised bridge as well, its top corner
        // 87, 70, 0 included.
        assertTrue(at(87, 70, 0).isAir());
    }

    @Test
    void garageDoorStandsOpenWithoutRedstoneAndAClickShutsTheWholeGroup() {
        play("/tp 50 64 3", "/give @p intelligentvillagers:garage_door 2", ".place 50 63 0", ".place 51 63 0");
        GarageDoorBlockEntity left = (GarageDoorBlockEntity) game.level().getBlockEntity(new BlockPos(50, 64, 0));
        // The left door stands open right after placing, with no redstone anywhere near it.
        assertTrue(left.isOpen());
        // Using the right door shuts both doors, and using the left door opens the left one again.
        play(".use 51 64 0");
        assertFalse(left.isOpen());
        assertFalse(((GarageDoorBlockEntity) game.level().getBlockEntity(new BlockPos(51, 64, 0))).isOpen());
        play(".use 50 64 0");
        assertTrue(left.isOpen());
    }

    @Test
    void vaultDoorIsRefusedOnAChunkThePlayerDoesNotOwn() {
        List<String> out = play("/tp 56 64 3", "/give @p intelligentvillagers:hex_vault_door", ".place 56 63 0");
        // The refusal shows only as action-bar text, and the block stays air.
        assertTrue(out.contains("[action bar] msg.iv.placer.not_on_owned_chunk"), out.toString());
        assertTrue(at(56, 64, 0).isAir());
        // Clearing the inventory keeps the unplaced door out of later tests' hands in the shared
        // game.
        game.player().getInventory().clearContent();
    }

    @Test
    void aWellWallLeavesTheChestBesideItWhole() {
        // The chest at x 80 stands directly beside the well wall at 81, so placing the wall must
        // leave the chest in place.
        play("/setblock 80 64 0 minecraft:chest", "/tp 81 64 3", "/give @p intelligentvillagers:well_wall", ".place 81 63 0");
        assertInstanceOf(WellWallBlock.class, at(81, 64, 0).getBlock());
        assertTrue(at(80, 64, 0).is(Blocks.CHEST));
    }

    @Test
    void aCabinetOpenByTwoPlayersShowsEachWhatTheOtherPutsInAndClosesWhenBroken() {
        BlockPos pos = new BlockPos(100, 64, 0);
        play("/tp 100 64 3", "/setblock 100 64 0 intelligentvillagers:kitchen_cabinet", ".use 100 64 0");
        AbstractContainerMenu mine = game.player().containerMenu;
        ServerPlayer bob = OtherPlayers.join(game, "Bob", 101, 64, 3);
        bob.getInventory().add(new ItemStack(Items.BREAD, 3));
        // Bob opens the same cabinet by calling the block's use directly, with a hit on its south
        // face at its centre.
        at(100, 64, 0).useWithoutItem(game.level(), bob, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        AbstractContainerMenu bobs = bob.containerMenu;
        // The search for the bread starts at menu slot 9 and walks up until a bread stack turns
        // up; with no bread it runs off the slot list and throws.
        int bread = 9;
        while (!bobs.slots.get(bread).getItem().is(Items.BREAD)) bread++;
        bobs.quickMoveStack(bob, bread); // Bob shift-clicks his bread into the cabinet
        // Slot 0 of the player's own menu must show the three bread, so both menus view one
        // cabinet inventory.
        assertEquals(3, mine.slots.get(0).getItem().getCount(), "the player's cabinet shows " + mine.slots.get(0).getItem());
        OtherPlayers.breakBlock(game, bob, pos);
        // After Bob breaks the cabinet, stillValid must be false for the player's menu.
        assertFalse(mine.stillValid(game.player()), "the menu of a broken cabinet stays open");
        play(".esc");
    }

    @Test
    void aRecordCabinetMenuTakesMusicDiscsOnly() {
        BlockPos pos = new BlockPos(120, 64, 0);
        play("/tp 120 64 3", "/setblock 120 64 0 intelligentvillagers:record_cabinet", ".use 120 64 0", ".use 120 64 0");
        // The bread is put in inventory slot 35, the last main slot, for the search from menu slot
        // 9 to find.
        game.player().getInventory().setItem(35, new ItemStack(Items.BREAD, 3));
        AbstractContainerMenu menu = game.player().containerMenu;
        int bread = 9;
        while (!menu.slots.get(bread).getItem().is(Items.BREAD)) bread++;
        menu.quickMoveStack(game.player(), bread); // the player shift-clicks bread into the cabinet
        RecordCabinetBlockEntity cabinet = (RecordCabinetBlockEntity) game.level().getBlockEntity(pos);
        // hasDiscs false means the shift-click kept the bread out of the cabinet; if not, its slot
        // 0 is printed.
        assertFalse(cabinet.hasDiscs(), "the record cabinet holds " + cabinet.getInventory().getStackInSlot(0));
        play(".esc");
    }

    @Test
    void aRecordCabinetOpenByTwoPlayersShowsEachTheDiscTheOtherPutsInAndClosesWhenBroken() {
        BlockPos pos = new BlockPos(124, 64, 0);
        play("/tp 124 64 3", "/setblock 124 64 0 intelligentvillagers:record_cabinet", ".use 124 64 0", ".use 124 64 0");
        AbstractContainerMenu mine = game.player().containerMenu;
        // Joins as Rob, another name than the cabinet test's Bob, who may already be in this
        // shared game.
        ServerPlayer bob = OtherPlayers.join(game, "Rob", 125, 64, 3);
        bob.getInventory().setItem(35, new ItemStack(Items.MUSIC_DISC_13));
        at(124, 64, 0).useWithoutItem(game.level(), bob, new BlockHitResult(Vec3.atCenterOf(pos), Direction.SOUTH, pos, false));
        AbstractContainerMenu bobs = bob.containerMenu;
        int disc = 9;
        while (!bobs.slots.get(disc).getItem().is(Items.MUSIC_DISC_13)) disc++;
        bobs.quickMoveStack(bob, disc); // Rob shift-clicks his disc into the cabinet
        // The disc must appear in slot 0 of the player's menu, as the bread did for the kitchen
        // cabinet.
        assertTrue(mine.slots.get(0).getItem().is(Items.MUSIC_DISC_13), "the player's record cabinet shows " + mine.slots.get(0).getItem());
        OtherPlayers.breakBlock(game, bob, pos);
        assertFalse(mine.stillValid(game.player()), "the menu of a broken record cabinet stays open");
        play(".esc");
    }

    @Test
    void calendarTellsDateAndSeasonOfTheWorldsDay() {
        // 4806000 ticks is 200 days of 24000 ticks plus 6000 more.
        List<String> out = play("/tp 60 64 3", "/setblock 60 64 0 intelligentvillagers:calendar_block", "/time set 4806000", ".tick 20", ".use 60 64 0");
        // Day 201 of the first year is 20 July 2026, in summer.
        assertTrue(out.stream().anyMatch(s -> s.startsWith("=== Kalender ===") && s.contains("2026") && s.contains("Jahreszeit: Sommer")), out.toString());
    }
}
