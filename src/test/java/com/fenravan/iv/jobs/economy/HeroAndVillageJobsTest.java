package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.event.VillageStructureHandler;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.village.VillageEconomyManager;
import com.fenravan.iv.village.VillageProfile;
import com.fenravan.iv.village.VillageTradeManager;
import com.fenravan.iv.village.VillageTradeRoute;
import com.fenravan.iv.world.entity.hero.CombatHeroEntity;
import com.fenravan.iv.world.entity.hero.QuestHeroEntity;
import com.fenravan.iv.world.inventory.HeroMansionMenu;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The Hero Hall and Hero Mansion of a founded city, the trade routes to a village and a village's growth, played from the start. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HeroAndVillageJobsTest {
    @TempDir
    static Path world;
    static Main game;
    static UUID me;

    /** The scene: the player owns the land round the spawn, has watched Albert's welcome and founded a city with its town hall. */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        me = game.player().getUUID();
        game.run("/addv @s 2000000");
        List<ChunkPos> land = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) land.add(new ChunkPos(x, z));
        ChunkOwnership.purchaseChunks(game.player(), land);
        play(".tick 1700", "/give @s intelligentvillagers:town_hall", ".place 30 64 30", ".tick 5");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    @Order(1) // the only hero, so the mansion's first row
    void heroRecruitedAtTheHallIsListedAndHealedInTheMansion() {
        CityReputationSystem.get(game.level()).addHeroPoints(new BlockPos(30, 64, 30), 500);
        play("/setblock 36 64 24 intelligentvillagers:hero_hall", "/setblock 36 64 20 intelligentvillagers:hero_mansion", ".tick 120",
                "/tp @s 34 64 22", ".use 36 64 24", ".click screen.intelligentvillagers.hero_hall.recruit_combat_hero", ".esc");
        CombatHeroEntity hero = game.level().getEntitiesOfClass(CombatHeroEntity.class, new AABB(30, 60, 18, 42, 70, 30)).get(0);
        hero.setHealth(30); // back wounded from a fight

        String out = play(".use 36 64 20");
        HeroMansionMenu menu = (HeroMansionMenu) ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getMenu();
        assertEquals(List.of(hero.getName().getString()), menu.heroNames, out);
        assertEquals(List.of(30f), menu.heroHealths, out);
        long before = OnlineSafeCurrencyV39.getBalance(me);
        long cost = (long) ((hero.getMaxHealth() - hero.getHealth()) * 100);
        out = play(".click screen.intelligentvillagers.hero_mansion_old.heal", ".esc");
        assertTrue(out.contains("Held geheilt für"), out);
        assertEquals(hero.getMaxHealth(), hero.getHealth());
        assertEquals(before - cost, OnlineSafeCurrencyV39.getBalance(me), out);
    }

    @Test
    @Order(2) // the hall and mansion of the first test, with its hero housed first
    void mansionHealsTheListedHeroAfterAnEarlierHousedHeroDied() {
        CityReputationSystem.get(game.level()).addHeroPoints(new BlockPos(30, 64, 30), 500);
        play("/tp @s 34 64 22", ".use 36 64 24", ".click screen.intelligentvillagers.hero_hall.recruit_combat_hero", ".esc");
        play(".use 36 64 20", ".esc"); // the new hero moves in after the first
        List<CombatHeroEntity> heroes = game.level().getEntitiesOfClass(CombatHeroEntity.class, new AABB(30, 60, 18, 42, 70, 30));
        assertEquals(2, heroes.size());
        CombatHeroEntity first = heroes.get(0).getId() < heroes.get(1).getId() ? heroes.get(0) : heroes.get(1);
        CombatHeroEntity second = first == heroes.get(0) ? heroes.get(1) : heroes.get(0);
        first.kill(); // fell in a fight
        second.setHealth(30);

        String out = play(".use 36 64 20");
        HeroMansionMenu menu = (HeroMansionMenu) ((AbstractContainerScreen<?>) Minecraft.getInstance().screen).getMenu();
        assertEquals(List.of(second.getName().getString()), menu.heroNames, out);
        out = play(".click screen.intelligentvillagers.hero_mansion_old.heal", ".esc");
        assertTrue(out.contains("Held geheilt für"), out);
        assertEquals(second.getMaxHealth(), second.getHealth());
    }

    @Test
    @Order(2)
    void questHeroRecruitedWithTheCitysHeroPointsGivesAQuest() {
        String out = play("/setblock 26 64 26 intelligentvillagers:hero_hall", ".tick 120", "/tp @s 24 64 24", ".use 26 64 26",
                ".click screen.intelligentvillagers.hero_hall.recruit_quest_hero");
        assertTrue(out.contains("Nicht genug Heldenpunkte! Benötigt: 300 HP"), out);

        // Hero points come from the city's reputation, a few a day; here the city has earned 300.
        BlockPos townHall = new BlockPos(30, 64, 30);
        CityReputationSystem.get(game.level()).addHeroPoints(townHall, 300);
        long points = CityReputationSystem.get(game.level()).getHeroPoints(townHall);
        long before = OnlineSafeCurrencyV39.getBalance(me);
        out = play(".click screen.intelligentvillagers.hero_hall.recruit_quest_hero", ".esc");
        List<QuestHeroEntity> heroes = game.level().getEntitiesOfClass(QuestHeroEntity.class, game.player().getBoundingBox().inflate(8));
        assertEquals(1, heroes.size(), out);
        assertEquals(me, heroes.get(0).getOwnerUUID());
        assertEquals(before - 60000, OnlineSafeCurrencyV39.getBalance(me), out);
        assertEquals(points - 300, CityReputationSystem.get(game.level()).getHeroPoints(townHall), out);

        out = play(".interact intelligentvillagers:quest_hero", ".tick", ".interact intelligentvillagers:quest_hero");
        assertTrue(out.contains("Ich habe eine Quest für dich!"), out);
        assertTrue(out.contains("Aktuelle Quest:"), out);
    }

    @Test
    @Order(3) // the only village, so the screen's first
    void villageTradeRouteDeliversFromTheCollectionBoxEachDay() {
        // The chunk scan registers a village it finds; the launcher's flat world has none, so one is registered here.
        VillageStructureHandler.VillageSellersData.get(game.level()).addVillageCenter(new BlockPos(200, 64, 200));
        String out = play("/give @s intelligentvillagers:marketplace_collection_box", ".place 18 64 18",
                "/setblock 20 64 20 intelligentvillagers:marketplace", ".use 20 64 20",
                ".click screen.intelligentvillagers.marketplace.villages", ".click screen.intelligentvillagers.villagetrade.take_route");
        assertTrue(out.contains("message.intelligentvillagers.village.route_accepted"), out);
        VillageTradeRoute route = VillageTradeManager.get(game.level()).getRoutesForPlayer(me).get(0);
        assertEquals(64, route.getAmountPerDay());
        assertEquals(7, route.getDaysRemaining());

        out = play(".esc", ".tick 24000");
        assertTrue(out.contains("message.intelligentvillagers.village.no_goods"), out);
        assertEquals(0, route.getTotalEarned(), out);

        // The goods are laid into the box (the launcher has no line for moving items between slots).
        MarketplaceCollectionBoxBlockEntity box = (MarketplaceCollectionBoxBlockEntity) game.level().getBlockEntity(new BlockPos(18, 64, 18));
        box.getInventory().insertItem(0, new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse(route.getItemId())), 64), false);
        long before = OnlineSafeCurrencyV39.getBalance(me);
        out = play(".tick 24000");
        assertTrue(out.contains("message.intelligentvillagers.village.delivered"), out);
        // The village takes as much as its treasury pays for, at the price locked when the route was taken.
        int taken = 64 - box.getInventory().getStackInSlot(0).getCount();
        assertTrue(taken > 0, out);
        assertEquals(taken * route.getLockedPricePerUnit(), route.getTotalEarned(), out);
        assertEquals(before + route.getTotalEarned(), OnlineSafeCurrencyV39.getBalance(me), out);
        assertEquals(5, route.getDaysRemaining(), out);
    }

    @Test
    @Order(4)
    void villageAtItsCapWithTheMaterialsStoredBuildsAHouseAndReachesTheNextTier() {
        // A village the chunk scan found, after days of deliveries: at its tier's cap of 8, with logs and stone for a house and bread.
        BlockPos center = new BlockPos(-50, 64, -50);
        VillageStructureHandler.VillageSellersData.get(game.level()).addVillageCenter(center);
        VillageEconomyManager economy = VillageEconomyManager.get(game.level());
        economy.syncWithRegistry(game.level());
        VillageProfile village = economy.getProfile(center);
        village.setPopulation(8);
        village.addStored("minecraft:oak_log", 128);
        village.addStored("minecraft:cobblestone", 50);
        village.addStored("minecraft:bread", 64);

        // To the next day's settlement and the few ticks the house takes.
        play(".tick " + (24000 - game.level().getDayTime() % 24000 + 60));
        assertEquals(2, village.getTier());
        assertEquals(10, village.getPopulation(), "a finished house adds two residents");
        assertEquals(64, village.getStored("minecraft:oak_log"));
        assertTrue(game.level().getBlockState(new BlockPos(-38, 64, -50)).is(Blocks.OAK_PLANKS), "the house's floor on the first free plot");
        assertTrue(game.level().getBlockState(new BlockPos(-38, 65, -50)).is(Blocks.COBBLESTONE), "its wall");
    }
}
