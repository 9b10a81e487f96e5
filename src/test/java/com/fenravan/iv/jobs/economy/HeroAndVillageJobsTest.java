package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.event.VillageStructureHandler;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.village.VillageTradeManager;
import com.fenravan.iv.village.VillageTradeRoute;
import com.fenravan.iv.world.entity.hero.QuestHeroEntity;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Hero Hall of a founded city and the trade routes to a village, played from the start. */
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
}
