/*
 * Plays crime and security jobs end to end through one booted game, driving it with typed
 * transcript lines and checking entity, block entity and balance state afterwards. All tests share
 * one world, one player and one balance, and they run in method-name order. So a later test sees
 * what an earlier one left: the banker's 1000 is still on the balance when the patrol car is first
 * priced, and the station at 0 64 4 still stands when an officer is hired for the station at 0 64
 * -10. Each assertion passes the accumulated transcript as its message, so a failure shows the
 * whole exchange.
 */
package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.entity.vehicle.PoliceCarEntity;
import com.fenravan.iv.world.item.MoneyBagItem;
import com.fenravan.iv.world.level.block.entity.PoliceStationBlockEntity;
import com.fenravan.iv.world.level.block.entity.SecurityTerminalBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A bank holdup, a citizen's theft, a police patrol car and the security terminal's blacklist, played from the start as a player does. */
@TestMethodOrder(MethodOrderer.MethodName.class)
class CrimeAndSecurityJobsTest {
    /**
     * JUnit creates this directory once for the class, because the field is static, and the single
     * game boot writes its world there.
     */
    @TempDir
    static Path world;
    static Main game;
    static UUID me;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // The player's UUID is the key for every balance lookup and for the holdup owner check.
        me = game.player().getUUID();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void bankerHeldUpAtGunpointHandsOverMoney() {
        String out = play("/summon intelligentvillagers:banker 3 64 0", ".tick 2");
        // Takes the first banker within 8 blocks of the player, which is the one just summoned
        // three blocks away.
        BankerEntity banker = game.level().getEntitiesOfClass(BankerEntity.class, game.player().getBoundingBox().inflate(8)).get(0);
        out += play(".interact intelligentvillagers:banker", "give me money", ".tick 5");
        // Asking without a weapon must not start a robbery; this is the control case for the armed
        // request below.
        assertTrue(!banker.isBeingRobbed(), out);

        long before = OnlineSafeCurrencyV39.getBalance(me);
        // The pistol plus looking at the banker's upper block for 40 ticks is what makes the game
        // record the holdup.
        out += play(".esc", "/give @s intelligentvillagers:pistol", ".look 3 65 0", ".tick 40");
        assertEquals(me, banker.getHeldUpBy(), out);
        out += play(".interact intelligentvillagers:banker", "give me money");
        assertTrue(banker.isBeingRobbed(), out);
        // Matched as a prefix fragment of the banker's reply, so the check does not depend on how
        // the word ends.
        assertTrue(out.contains("Bitte nicht schie"), out);
        // No vault to walk to: the banker hands over a money bag from the fallback reserve and the holdup ends.
        out += play(".tick 60");
        assertTrue(!banker.isBeingRobbed(), out);
        int bagSlot = -1;
        // Scans only the nine hotbar slots; if several hold a bag, the last one wins.
        for (int i = 0; i < 9; i++) if (game.player().getInventory().getItem(i).getItem() instanceof MoneyBagItem) bagSlot = i;
        assertTrue(bagSlot >= 0, out);
        assertEquals(1000, MoneyBagItem.getAmount(game.player().getInventory().getItem(bagSlot)), out);
        // The bag is opened into cash.
        game.player().getInventory().selected = bagSlot;
        // Selecting the slot first matters because .use acts on the held item.
        out += play(".use");
        // The balance is read before the pistol is given, so the expected rise is exactly the
        // bag's 1000.
        assertEquals(before + 1000, OnlineSafeCurrencyV39.getBalance(me), out);
    }

    @Test
    void hungryCitizenStealsFoodFromAChestAtNight() {
        play("/setblock -10 64 4 minecraft:chest", "/summon intelligentvillagers:citizen -11 64 3", "/time set midnight", ".tick 5");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(-10, 64, 4));
        chest.setItem(0, new ItemStack(Items.BREAD, 16));
        CitizenEntity citizen = game.level().getEntitiesOfClass(CitizenEntity.class, new AABB(new BlockPos(-11, 64, 3)).inflate(2)).get(0);
        // Whether a citizen steals is rolled again every ten seconds while it is up at night; a hungry one is likelier to.
        String out = "";
        // Bounds the wait at 5 nights of 24 rolls each; both loops stop at the first change from
        // 16 loaves.
        for (int night = 0; night < 5 && chest.getItem(0).getCount() == 16; night++) {
            play("/time set midnight");
            for (int i = 0; i < 24 && chest.getItem(0).getCount() == 16; i++) {
                // Hunger is reset before every 200-tick step, which is ten seconds at 20 ticks a
                // second, so every roll sees a hungry citizen.
                citizen.getCitizenNeeds().setHunger(30);
                out += play(".tick 200");
            }
        }
        play("/time set day");
        // 16 loaves down to 13 means a theft takes 3.
        assertEquals(13, chest.getItem(0).getCount(), out);
        assertTrue(CrimeManager.get(game.level()).isCriminal(citizen), out);
        assertTrue(CrimeManager.get(game.level()).getReportedCrimes().stream().anyMatch(c -> c.getType() == CrimeManager.CrimeType.THEFT), out);
    }

    @Test
    void terminalBlacklistsAnItemTypedIn() {
        String out = play("/setblock 6 64 0 intelligentvillagers:security_terminal", ".use 6 64 0",
                ".type minecraft:diamond_sword", ".click iv.ui.security_terminal.add");
        Set<String> blacklist = ((SecurityTerminalBlockEntity) game.level().getBlockEntity(new BlockPos(6, 64, 0))).getBlacklistedItemIds();
        assertEquals(Set.of("minecraft:diamond_sword"), blacklist, out);
        // An id that matches no item is rejected, so the set read earlier still holds only the
        // sword.
        out = play(".type no_such_item_anywhere", ".click iv.ui.security_terminal.add", ".esc");
        assertEquals(1, blacklist.size(), out);
    }

    @Test
    void quickHiredCitizenWalksToThePoliceStationAndBecomesAnOfficer() {
        play("/addv @s 100000", "/setblock -20 64 -12 intelligentvillagers:villagers_home", "/give @s minecraft:red_bed", ".place -26 64 -19",
                ".use -20 64 -12", ".click screen.intelligentvillagers.villagers_home.rent_bed", ".esc");
        String out = play("/setblock 0 64 -10 intelligentvillagers:police", ".use 0 64 -10", ".click screen.intelligentvillagers.police.hire",
                ".click screen.intelligentvillagers.police.quick_hire");
        assertTrue(out.contains("message.intelligentvillagers.hire.citizen_going_police"), out);
        // 2400 ticks, or two in-game minutes, give the hired citizen time to walk to the station.
        out += play(".tick 2400");
        // On duty the officer may be out on patrol or taking a thief in, so the whole neighbourhood is searched.
        List<PoliceOfficerEntity> officers = game.level().getEntitiesOfClass(PoliceOfficerEntity.class, new AABB(new BlockPos(0, 64, -10)).inflate(256));
        assertEquals(1, officers.size(), out);
        // Another station from an earlier test still stands at 0 64 4, so this checks that the
        // officer joined the one it was hired for.
        assertEquals(new BlockPos(0, 64, -10), officers.get(0).getStationPos(), out);
    }

    @Test
    void policeStationBuysAPatrolCarWhileMoneyLasts() {
        play("/setblock 0 64 4 intelligentvillagers:police");
        PoliceStationBlockEntity station = (PoliceStationBlockEntity) game.level().getBlockEntity(new BlockPos(0, 64, 4));
        String out = play(".use 0 64 4", ".click screen.intelligentvillagers.police.vehicles",
                ".click screen.intelligentvillagers.police.buy_car");
        // The player still holds the banker's 1000 here, so this shows a car costs more than that.
        assertTrue(out.contains("message.intelligentvillagers.buy.not_enough_money"), out);
        assertEquals(0, station.getPatrolCarCount(), out);

        play("/addv @s 8000");
        long before = OnlineSafeCurrencyV39.getBalance(me);
        out = play(".use 0 64 4", ".click screen.intelligentvillagers.police.vehicles",
                ".click screen.intelligentvillagers.police.buy_car");
        assertTrue(out.contains("message.intelligentvillagers.buy.police_car"), out);
        assertEquals(1, station.getPatrolCarCount(), out);
        // Because the balance is read after the top-up, this fixes the car's price at exactly
        // 8000.
        assertEquals(before - 8000, OnlineSafeCurrencyV39.getBalance(me), out);
        UUID car = station.getPatrolCarIds().iterator().next();
        // The stored id must resolve to a live patrol-car entity, not just be counted.
        assertTrue(game.level().getEntity(car) instanceof PoliceCarEntity, out);
    }
}
