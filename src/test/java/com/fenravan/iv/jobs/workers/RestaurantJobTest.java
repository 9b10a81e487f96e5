/*
 * Builds a one-room restaurant and hires two rented citizens as chef and waiter; a second chef is
 * refused at level 1. The player is seated on a chair and orders in German chat, and the test
 * follows the chat until a bread basket lands on the place setting. The two tests share one game.
 * Method ordering pushes the place-setting test to the very end, so its water bucket cannot
 * disturb the restaurant scene. Chat is gathered by polling the game in 20-tick steps until an
 * expected phrase shows up.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.SeatEntity;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.entity.restaurant.WaiterEntity;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Restaurant: two rented citizens hired at the restaurant become its chef and its waiter (a second chef is refused at
 * level 1); the player sits down on a chair, the waiter greets them and takes the order from chat, the chef cooks it
 * at the stove and the waiter serves it on the place setting by the chair.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RestaurantJobTest {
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
     * Opens the restaurant block at (3,64,0), switches to its hire tab and clicks the given
     * button. Only the chat lines from that final click are returned.
     */
    private static List<String> hire(String button) {
        game.run(".use 3 64 0");
        game.run(".click screen.intelligentvillagers.restaurant_hire.tab_hire");
        return game.run(".click screen.intelligentvillagers.restaurant_hire." + button);
    }

    @Test
    void guestOrdersInChatAndTheMealIsCookedAndServed() {
        WorkerScenes.rentCitizen(game);
        game.run("/setblock 3 64 0 intelligentvillagers:restaurant");
        game.run("/setblock 6 64 4 intelligentvillagers:stove_top");
        game.run("/setblock 8 64 4 intelligentvillagers:fridge");
        game.run("/setblock 4 64 6 intelligentvillagers:kitchen_pass_window");
        game.run("/setblock 1 64 8 intelligentvillagers:restaurant_chair");
        // The place setting sits at (1,64,9), right beside the chair at (1,64,8); the serving
        // check later reads this block.
        game.run("/setblock 1 64 9 intelligentvillagers:place_setting");
        // wheat for the bread basket, and the staff's own breakfast
        FridgeBlockEntity fridge = (FridgeBlockEntity) game.level().getBlockEntity(new BlockPos(8, 64, 4));
        fridge.getInventory().setStackInSlot(0, new ItemStack(Items.WHEAT, 9));
        fridge.getInventory().setStackInSlot(1, new ItemStack(Items.COOKED_BEEF, 64));
        // Slots 2 to 5 hold water bottles, next to the wheat and cooked beef already stocked for
        // the staff.
        for (int slot = 2; slot < 6; slot++) fridge.getInventory().setStackInSlot(slot, PotionContents.createItemStack(Items.POTION, Potions.WATER));

        assertTrue(hire("hire_chef").stream().anyMatch(l -> l.contains("als Koch eingestellt")));
        // Ticks before the second hire, so the first hire has had time to take effect when the
        // limit is tested.
        game.run(".tick 1200");
        List<String> second = hire("hire_chef");
        // The refusal must name the maximum number of cooks, which shows the first hire counted
        // toward the level-1 limit.
        assertTrue(second.stream().anyMatch(l -> l.contains("Maximale Anzahl Köche erreicht")), "one chef at level 1: " + second);

        game.run("/give @s minecraft:red_bed");
        // Places a bed and rents it through the home screen, which supplies the second citizen to
        // be hired as waiter.
        game.run(".place -24 64 -7");
        game.run(".use -20 64 0");
        game.run(".click screen.intelligentvillagers.villagers_home.scan");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
        assertTrue(hire("hire_waiter").stream().anyMatch(l -> l.contains("als Kellner eingestellt")));
        game.run(".tick 2400");
        AABB around = new AABB(-40, 50, -40, 40, 90, 40);
        assertEquals(1, game.level().getEntitiesOfClass(ChefEntity.class, around).size(), "the first citizen became the chef");
        assertEquals(1, game.level().getEntitiesOfClass(WaiterEntity.class, around).size(), "the second became the waiter");

        // The player is moved next to the chair, and using the chair must leave them riding a seat
        // entity.
        game.run("/tp 1 64 7");
        game.run(".use 1 64 8");
        assertInstanceOf(SeatEntity.class, game.player().getVehicle(), "seated on the chair");
        String heard = "";
        // Polls up to 100 times in 20-tick steps (at most 2000 ticks) and stops once the waiter
        // asks for the order. The text of each returned list is appended to heard.
        for (int i = 0; i < 100 && !heard.contains("Was darf ich Ihnen bringen?"); i++) heard += game.run(".tick 20");
        assertTrue(heard.contains("Willkommen"), heard);

        // A line without a leading dot or slash is sent as chat. The reply must confirm the bread
        // basket alone, so the word "einen" must not also add an apple pie.
        assertTrue(game.run("Ich nehme einen Brotkorb").toString().contains("Brotkorb, sehr gerne!"), "only the bread basket, no apple pie from \"einen\"");
        assertTrue(game.run("Das ist alles").toString().contains("Brotkorb kommt sofort!"));
        heard = "";
        // Up to 50 polls of 20 ticks (1000 ticks), waiting for the waiter's closing wish; by then
        // the chef's cooking and ready messages must both have appeared.
        for (int i = 0; i < 50 && !heard.contains("Guten Appetit"); i++) heard += game.run(".tick 20");
        assertTrue(heard.contains("Brotkorb kocht jetzt!") && heard.contains("Bestellung fertig!"), heard);
        assertTrue(heard.contains("Bitte sehr! Guten Appetit!"), heard);
        ItemStack served = ((PlaceSettingBlockEntity) game.level().getBlockEntity(new BlockPos(1, 64, 9))).getFoodItem();
        assertTrue(served.is(Items.BREAD) && served.getCount() == 3, "the bread basket on the place setting: " + served);
    }

    /** The hotbar key of the slot that holds the item. */
    private static void hold(Item item) {
        // Scans all nine hotbar slots; the last slot holding the item wins, and the selection is
        // left as it was if no slot holds it.
        var inventory = game.player().getInventory();
        for (int i = 0; i < 9; i++) {
            if (inventory.getItem(i).is(item)) inventory.selected = i;
        }
    }

    /**
     * Integer.MAX_VALUE is above the default order that unannotated methods get, so this test runs
     * after the restaurant test.
     */
    @Test
    @Order(Integer.MAX_VALUE) // the bucket left in the player's hand would take the place of the restaurant scene's bed
    void waterPouredIntoTheGlassOfAPlaceSettingFacingWest() {
        game.run("/tp 20 64 -20");
        game.run("/give @s intelligentvillagers:place_setting");
        hold(ModItems.PLACE_SETTING.get());
        // The click is aimed at (25,63,-20), so the place setting lands on top of it at y 64.
        game.run(".place 25 63 -20"); // set down looking east, so it faces back west
        BlockPos at = new BlockPos(25, 64, -20);
        assertEquals(Direction.WEST, game.level().getBlockState(at).getValue(PlaceSettingBlock.FACING));

        // From the south-east the line of sight meets the glass standing in the north-west corner.
        game.run("/give @s minecraft:water_bucket");
        hold(Items.WATER_BUCKET);
        // From (27.5,-17.5) the player stands south-east of the setting, so their aim crosses the
        // glass in its north-west corner.
        game.run("/tp 27.5 64 -17.5");
        game.run(".use 25 64 -20");
        // A single use with a water bucket must bring the glass to fill level 4 and hand back an
        // empty bucket.
        assertEquals(4, game.level().getBlockState(at).getValue(PlaceSettingBlock.FILL_LEVEL), "the glass is filled");
        assertTrue(game.player().getMainHandItem().is(Items.BUCKET), "the bucket is handed back empty");
    }
}
