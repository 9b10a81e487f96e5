/*
 * Plays the barracks through one game booted for the whole class, so every test shares one world,
 * one player and one V balance. The @Order numbers fix a sequence that later tests rely on. Test 1
 * buys the soldier near 3 64 0 that tests 2, 4 and 5 look up again. Test 2 stations it at 5 64 5,
 * where test 5 finds it. Each step is a transcript line handed to Transcript.play, and the
 * assertions search the returned text for screen names and message keys, printing it when they
 * fail.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Buying soldiers at the barracks and commanding them, played from the start as a player does. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BarracksJobTest {
    @TempDir
    static Path world;
    /**
     * Shared by every test and helper; set in boot before the first test runs.
     */
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        // Runs once after the last test, so the ordered tests can build on each other's state.
        game.quit();
    }

    /**
     * Every test goes through this, and the string it returns is both what the assertions search
     * and the message shown when one fails.
     */
    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    @Order(1)
    void soldierBoughtWithMoneyJoinsTheBarracksAndWithoutIsRefused() throws InterruptedException {
        BlockPos pos = new BlockPos(3, 64, 0);
        // The first click comes before any /addv, so the player has no V yet and the purchase has
        // to be refused with no soldier recorded.
        String out = play("/setblock 3 64 0 intelligentvillagers:barracks", ".use 3 64 0",
                ".click screen.intelligentvillagers.barracks.soldier");
        assertTrue(out.contains("BarracksScreen"), out);
        assertTrue(out.contains("Insufficient V currency"), out);
        BarracksBlockEntity barracks = (BarracksBlockEntity) game.level().getBlockEntity(pos);
        assertTrue(barracks.getSoldierIds().isEmpty(), out);

        // Waiting 1100 ms clears the one-second limit with 100 ms to spare, so the next click is
        // judged on money rather than turned away for coming too soon.
        Thread.sleep(1100); // the barracks takes one purchase a second
        play("/addv @s 5000");
        // The balance is read just before buying, so the check at the end needs only that
        // something was paid, not the price.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        // The 20 ticks give the recruited soldier time to appear before the entity search below.
        out = play(".click screen.intelligentvillagers.barracks.soldier", ".tick 20");
        assertTrue(out.contains("message.intelligentvillagers.barracks.recruited"), out);
        assertEquals(1, barracks.getSoldierIds().size(), out);
        // The box is the block at pos grown by 16 on every side; tests 2 and 4 search the same box
        // to find this soldier again.
        List<BaseSoldierEntity> soldiers = game.level().getEntitiesOfClass(BaseSoldierEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(16));
        assertEquals(1, soldiers.size(), out);
        assertEquals(game.player().getUUID(), soldiers.get(0).getOwnerUUID());
        assertTrue(OnlineSafeCurrencyV39.getBalance(game.player()) < before, out);
    }

    @Test
    @Order(2) // commands the soldier bought above
    void soldierPutOnGuardFromItsScreenAndStationedWithG() {
        // get(0) relies on test 1 having left a soldier in this box; run on its own, the list is
        // empty and this throws.
        BaseSoldierEntity soldier = game.level().getEntitiesOfClass(BaseSoldierEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(3, 64, 0)).inflate(16)).get(0);
        // The button is named for the current state, guard off, so clicking it turns guarding on.
        String out = play(".interact soldier_melee", ".click screen.intelligentvillagers.soldier.guard_off", ".tick");
        assertTrue(out.contains("SoldierScreen"), out);
        assertTrue(out.contains("Guard mode on."), out);
        assertTrue(soldier.isGuarding(), out);

        // Looking at 5 63 5 aims at the top of that block, so the station position is the block
        // above it, 5 64 5, as asserted below.
        out = play(".esc", ".look 5 63 5", ".key key.iv.station_guard", ".tick");
        assertTrue(out.contains("msg.iv.soldier_stationed"), out);
        assertEquals(new BlockPos(5, 64, 5), soldier.getGuardPos(), out);
    }

    @Test
    @Order(3)
    void upgradeClickedTwiceWhileItRunsIsPaidOnce() {
        // Chunks 1 to 3 on x and z cover blocks 16 to 63, so the barracks at 40 70 40 (chunk 2,2)
        // and the spot 40 64 30 (chunk 2,1) both lie on the player's land.
        for (int x = 1; x <= 3; x++) for (int z = 1; z <= 3; z++)
            ChunkOwnership.transferChunkOwnership(new ChunkPos(x, z), game.player().getUUID());
        play("/addv @s 500000", "/setblock 40 70 40 intelligentvillagers:barracks", "/tp 40 64 30", ".use 40 70 40");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        // Both upgrade clicks are sent in one go, the second while the first is still running, and
        // the assertion allows exactly one charge of the barracks cost.
        String out = play(".click screen.intelligentvillagers.barracks.upgrade_with_cost",
                ".click screen.intelligentvillagers.barracks.upgrade_with_cost", ".esc");
        assertEquals(before - BuildingCostConfig.getBarracksCost(), OnlineSafeCurrencyV39.getBalance(game.player()), out);
    }

    @Test
    @Order(4) // arms the soldier bought above
    void weaponTheSoldierSwitchesToShowsInItsOpenMenu() {
        BaseSoldierEntity soldier = game.level().getEntitiesOfClass(BaseSoldierEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(3, 64, 0)).inflate(16)).get(0);
        // The pistol is emptied so the soldier has a reason to change weapons once it holds it.
        ItemStack pistol = new ItemStack(ModItems.PISTOL.get());
        GunDataHelper.setAmmoCount(pistol, 0); // fired empty
        game.player().getInventory().add(pistol);
        play("/tp 5 64 8", ".interact soldier_melee");
        AbstractContainerMenu menu = game.player().containerMenu;
        // This scans the menu from slot 0 up to the pistol with no bound; if the pistol never
        // reached the player's inventory, the scan runs past the last slot and throws.
        int mine = 0;
        while (!menu.slots.get(mine).getItem().is(ModItems.PISTOL.get())) mine++;
        ItemStack sword = menu.slots.get(40).remove(1); // the sword taken from its hand
        menu.slots.get(40).set(menu.slots.get(mine).remove(1)); // the empty pistol put in its hand
        menu.slots.get(42).set(sword); // the sword put in its pack
        play(".tick 40"); // with no ammo it takes up the sword again
        ItemStack taken = menu.slots.get(40).remove(1); // what its hand slot shows, taken
        play(".esc");
        // The pistol is counted in all three places it could be: the soldier's pack, the stack
        // just taken from the hand slot, and the soldier's main hand. A total of exactly 1 means
        // the swap back neither copied nor lost it.
        int pistols = soldier.getInventory().countItem(ModItems.PISTOL.get())
                + (taken.is(ModItems.PISTOL.get()) ? 1 : 0) + (soldier.getItemBySlot(EquipmentSlot.MAINHAND).is(ModItems.PISTOL.get()) ? 1 : 0);
        assertEquals(1, pistols, "took " + taken + ", soldier holds " + soldier.getItemBySlot(EquipmentSlot.MAINHAND));
        // The hand slot of the still-open menu has to show the sword, so the menu followed the
        // soldier's switch.
        assertTrue(taken.is(Items.IRON_SWORD), "took " + taken);
    }

    @Test
    @Order(5) // the guard stationed above
    void guardSetToAttackOnAWrongAnswerAttacksAVisitorWhoGivesIt() {
        // The soldier is looked up at 5 64 5, where test 2 stationed it.
        BaseSoldierEntity soldier = game.level().getEntitiesOfClass(BaseSoldierEntity.class,
                new net.minecraft.world.phys.AABB(new BlockPos(5, 64, 5)).inflate(16)).get(0);
        // Its guard settings: a challenge, chat replies on, a password, and attack when the reply misses it.
        String out = play("/tp 4 64 8", ".interact soldier_melee", ".click screen.intelligentvillagers.soldier.guard_settings",
                ".type Halt! Password?", ".click screen.intelligentvillagers.guard.chat_off");
        // skip(1) takes the second EditBox among the screen's children; get() throws if the screen
        // has fewer than two.
        EditBox words = (EditBox) Minecraft.getInstance().screen.children().stream().filter(EditBox.class::isInstance).skip(1).findFirst().get();
        // The click lands 2 px inside the box's corner to focus it, so the password is typed into
        // it and not into the challenge box.
        out += play(".click " + (words.getX() + 2) + " " + (words.getY() + 2), ".type swordfish",
                ".click screen.intelligentvillagers.guard.attack_off", ".click screen.intelligentvillagers.guard.attack_off", // match, then no match
                ".click screen.intelligentvillagers.guard.attack_on", // match off again
                ".click screen.intelligentvillagers.guard.save", ".esc", "/tp 30 64 30");
        // After the toggles, only the no-match attack is on, and the word is swordfish; the /tp
        // before this moved the player to 30 64 30, away from the guard.
        assertTrue(soldier.isGuardNoMatchAttack() && !soldier.isGuardMatchAttack() && soldier.getGuardMatchWords().equals("swordfish"), out);

        // A visitor, at peace with the owner, walks up to the guard, is challenged and answers wrong.
        ServerPlayer visitor = OtherPlayers.join(game, "Visitor", 6.5, 64, 6.5);
        // Waits up to 20 rounds of 20 ticks (400 ticks) for the guard to challenge this visitor.
        for (int i = 0; i < 20 && !visitor.getUUID().equals(soldier.getAwaitingChatFrom()); i++) play(".tick 20");
        assertEquals(visitor.getUUID(), soldier.getAwaitingChatFrom(), out);
        // "hello" is not the password, so under the settings saved above the guard should attack.
        NeoForge.EVENT_BUS.post(new ServerChatEvent(visitor, "hello", Component.literal("hello"))); // as the server hands on a chat line
        play(".tick 5");
        assertEquals(visitor, soldier.getTarget());
    }
}
