/*
 * Boots one game and adds a second server player, Rival, straight into the level. Both players get
 * money, buy land and found a city each with a town hall, and the two city ids are kept in static
 * fields. The player then recruits a soldier and packs its bread and potions. Tests run in Order
 * and build on each other: a raid on a gold chest, a siege and a destruction attack allowed only
 * at war, an occupation once the rival has left his land, a conquest that hands the rival's city
 * to the player, and a conquest started from the diplomacy table's screen. Requests go to the
 * server as payloads, and results are read from the text printed on the next tick.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.OtherPlayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.jobs.Drawn;
import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.SoldierCommandC2S;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.net.c2s.StartOccupationC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.diplomacy.StartSiegeC2S;
import com.fenravan.iv.net.c2s.war.StartAttackC2S;
import com.fenravan.iv.net.c2s.war.StartConquestC2S;
import com.fenravan.iv.net.c2s.war.StartRaidC2S;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.war.AttackSystem;
import com.fenravan.iv.war.RaidSoldierAI;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A raid, a siege, a destruction attack and an occupation of the player's city on a rival's city. The planning screens draw their maps and
 * lists themselves, so the lines send what their buttons send; the mod's registered handlers take it from there.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WarJobTest {
    @TempDir
    static Path world;
    static Main game;
    /**
     * A server-side player built in boot; his city is the target of every test.
     */
    static ServerPlayer rival;
    /**
     * Taken in boot from the first city each owner has.
     */
    static UUID myCity, theirCity;
    /**
     * The soldier recruited in boot; the raid and attack tests name it by its displayed name.
     */
    static BaseSoldierEntity soldier;

    /** Both players buy land and set a town hall on it; the player buys a soldier and packs its food and water. */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // Built with a random UUID, so the rival's ids differ from run to run.
        rival = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), "Rival"), ClientInformation.createDefault());
        // Block 56,56 lies in chunk 3,3 (56 >> 4 = 3), inside the land the rival buys below.
        rival.moveTo(56, 64, 56, 0, 0);
        game.level().addFreshEntity(rival);
        game.run("/addv @s 10000000");
        OnlineSafeCurrencyV39.addBalance(rival, 10_000_000);
        List<ChunkPos> mine = new ArrayList<>(), theirs = new ArrayList<>();
        // The player buys chunks -1 to 1 on each axis, blocks -16 to 31, so the town hall at
        // 5,64,5 lands in chunk 0,0; the rival buys chunks 2 to 3, blocks 32 to 63, which hold his
        // town hall at 48,64,48.
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) mine.add(new ChunkPos(x, z));
        for (int x = 2; x <= 3; x++) for (int z = 2; z <= 3; z++) theirs.add(new ChunkPos(x, z));
        send(new PurchaseChunkC2S(mine));
        fromRival(new PurchaseChunkC2S(theirs));
        // The five ticks give both town halls time to found their cities before they are looked
        // up.
        Transcript.play(game, "/setblock 5 64 5 intelligentvillagers:town_hall", "/setblock 48 64 48 intelligentvillagers:town_hall", ".tick 5");
        CityDataManager cities = CityDataManager.getInstance(game.level());
        // get(0) throws if founding failed and the owner has no city.
        myCity = cities.getCitiesByOwner(game.player().getUUID()).get(0).getCityId();
        theirCity = cities.getCitiesByOwner(rival.getUUID()).get(0).getCityId();

        // Recruits one soldier at the barracks, waits 20 ticks for it, gives 5 bread and 5
        // potions, then interacts with the soldier to open its pack.
        Transcript.play(game, "/setblock 3 64 0 intelligentvillagers:barracks", ".use 3 64 0", ".click screen.intelligentvillagers.barracks.soldier",
                ".tick 20", ".esc", "/give @s minecraft:bread 5", "/give @s minecraft:potion 5", ".interact soldier_melee");
        for (int i = 0; i < 36; i++) { // shift-clicked into the soldier's pack
            ItemStack stack = game.player().containerMenu.getSlot(i).getItem();
            if (stack.is(Items.BREAD) || stack.is(Items.POTION)) game.player().containerMenu.quickMoveStack(game.player(), i);
        }
        game.run(".esc");
        // Takes the first soldier in the box from -30 to 30 on x and z.
        soldier = game.level().getEntitiesOfClass(BaseSoldierEntity.class, new AABB(-30, 40, -30, 30, 90, 30)).get(0);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Sends the payload as the local player and returns the text of the next tick, where the
     * handler's replies appear.
     */
    static String send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
        return String.join("\n", game.run(".tick"));
    }

    /** On the diplomacy table's Conquest System, the city picked in the list by its coordinates, then Start. */
    static String conquer(City city) {
        // Places the diplomacy table at 2,64,-2 and opens it.
        String out = Transcript.play(game, "/setblock 2 64 -2 intelligentvillagers:diplomacy_table", ".use 2 64 -2");
        out += Transcript.play(game, Drawn.click("screen.intelligentvillagers.diplomacytable.btn_conquest"), ".tick");
        // The city is picked by its town hall's coordinates as the list shows them, for example
        // "(100, 100)".
        out += Transcript.play(game, Drawn.click("(" + city.getTownHallPos().getX() + ", " + city.getTownHallPos().getZ() + ")"));
        // Start is made active as the screen is drawn: clicked where it is, after a frame.
        AbstractWidget start = (AbstractWidget) Minecraft.getInstance().screen.children().get(0);
        // Clicks one pixel inside Start's top-left corner, then ticks so the server handles the
        // request.
        return out + Transcript.play(game, ".click " + (start.getX() + 1) + " " + (start.getY() + 1), ".tick");
    }

    /**
     * Sends the payload to the server as the rival through OtherPlayers.
     */
    static <T extends CustomPacketPayload> void fromRival(T payload) {
        OtherPlayers.sendAs(rival, payload);
    }

    /**
     * The player leads his soldiers to the city's town hall: each is given move orders, as its move order sends them, to
     * a block at most 10 blocks on along each axis, until all stand by the town hall or each has had 30 orders. Returns
     * what reached the player.
     */
    static String marchTo(City city) {
        // The goal is two blocks east and two south of the town hall, at its height.
        BlockPos to = city.getTownHallPos().offset(2, 0, 2);
        String out = "";
        List<BaseSoldierEntity> soldiers = SoldierRegistry.getInstance().getSoldiersByOwner(game.level(), game.player().getUUID());
        // At most 30 legs, and it stops early once every soldier is within 8 blocks of the goal.
        for (int leg = 0; leg < 30 && soldiers.stream().anyMatch(s -> !s.blockPosition().closerThan(to, 8)); leg++) {
            for (BaseSoldierEntity s : soldiers) {
                BlockPos at = s.blockPosition();
                // Each step is clamped to 10 blocks per axis: a soldier at x=0 with the goal at
                // x=102 is sent to x=10, and one at x=98 goes straight to x=102.
                int x = at.getX() + Math.max(-10, Math.min(10, to.getX() - at.getX()));
                int z = at.getZ() + Math.max(-10, Math.min(10, to.getZ() - at.getZ()));
                PacketDistributor.sendToServer(SoldierCommandC2S.orderMove(s.getId(), x, to.getY(), z));
            }
            // Each leg runs 100 ticks, and its text is kept so the caller can look for conquest
            // messages.
            out += String.join("\n", game.run(".tick 100"));
        }
        return out;
    }

    @Test
    @Order(1)
    void soldierRaidsAChestInTheRivalsCity() {
        game.run("/setblock 44 64 50 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(44, 64, 50));
        // 27 slots of 2 ingots make 54 in total.
        for (int i = 0; i < 27; i++) chest.setItem(i, new ItemStack(Items.GOLD_INGOT, 2)); // each stack is taken at even odds
        // A raid with no assignments is refused.
        String out = send(new StartRaidC2S(myCity, theirCity, Map.of()));
        assertTrue(out.contains("message.intelligentvillagers.raid.no_assignments"), out);

        // The soldier picked on the planning screen is named as the game shows it.
        out = send(new StartRaidC2S(myCity, theirCity, Map.of("44,64,50", soldier.getName().getString())));
        // The assignment key is the chest's position as "x,y,z".
        assertTrue(out.contains("message.intelligentvillagers.raid.started"), out);
        // Polls for at most 30 batches of 20 ticks until the soldier has looted something.
        for (int i = 0; i < 30 && RaidSoldierAI.getItemsLooted(soldier.getUUID()) == 0; i++) game.run(".tick 20");
        assertTrue(RaidSoldierAI.getItemsLooted(soldier.getUUID()) > 0, "the soldier walked over and looted the chest");
        // The gold missing from the chest, 54 minus what is left, must all be in the soldier's
        // inventory.
        assertEquals(54 - chest.countItem(Items.GOLD_INGOT), soldier.getInventory().countItem(Items.GOLD_INGOT));
    }

    @Test
    @Order(2)
    void siegeAndAttackOnTheRivalsCityOnlyAtWarAndFromOwnCity() {
        // The cities are swapped, so the player names the rival's city as the attacker and is
        // refused as not its owner.
        String out = send(new StartAttackC2S(theirCity, myCity, List.of(soldier.getName().getString())));
        assertTrue(out.contains("message.intelligentvillagers.conquest.not_city_owner"), out);
        // A siege on the rival's town hall is refused before war is declared; the German text is
        // what the handler prints.
        out = send(new StartSiegeC2S(rival.getUUID(), new BlockPos(48, 64, 48)));
        assertTrue(out.contains("Belagerung konnte nicht gestartet werden!"), "only at war: " + out);

        // Declaring war makes the same siege request succeed.
        send(new DeclareWarC2S(rival.getUUID()));
        out = send(new StartSiegeC2S(rival.getUUID(), new BlockPos(48, 64, 48)));
        assertTrue(out.contains("Belagerung gestartet!"), out);
        out = send(new StartAttackC2S(myCity, theirCity, List.of(soldier.getName().getString())));
        assertTrue(out.contains("message.intelligentvillagers.attack.started"), out);
        AttackSystem attacks = AttackSystem.getInstance(game.level());
        // The first active attack is kept so its phase can be read after the ticks below.
        AttackSystem.Attack attack = attacks.getActiveAttacks().iterator().next();
        // 700 ticks is past the 600-tick march, so the attack should be in the ATTACKING phase.
        game.run(".tick 700");
        assertEquals(AttackSystem.AttackPhase.ATTACKING, attack.phase, "the march takes 600 ticks");
        // Another 1900 ticks, 2600 in all, by which time the attack must have ended.
        game.run(".tick 1900");
        assertTrue(attacks.getActiveAttacks().isEmpty(), "destroyed for 1200 ticks and marched back");
    }

    @Test
    @Order(3) // at war since the attack
    void rivalsLandOccupiedOnceHeHasLeftIt() {
        // The player stands at 40,64,40, in the rival's chunk 2,2 (40 >> 4 = 2), while the rival
        // is still on his own land at 56,56.
        game.run("/tp 40 64 40");
        String out = send(new StartOccupationC2S(rival.getUUID()));
        assertTrue(out.contains("Der Gegner ist noch in seinem Territory!"), out);

        // Block 100,100 is in chunk 6,6, outside the rival's chunks 2 to 3.
        rival.teleportTo(100, 64, 100);
        out = send(new StartOccupationC2S(rival.getUUID()));
        assertTrue(out.contains("hat die Eroberung begonnen!"), out);
        // The occupation state is fetched from the overworld's data storage under its name,
        // created there if absent.
        OccupationSystem occupation = game.server().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OccupationSystem::new, OccupationSystem::load), "iv_occupation_system");
        // Chunk 2,2 is one of the rival's four chunks.
        assertTrue(occupation.isChunkUnderOccupation(new ChunkPos(2, 2)));
    }

    @Test
    @Order(99) // last: the rival's city is the player's afterwards
    void wonConquestHandsTheRivalsCityToTheAttackerAndTellsHim() throws InterruptedException {
        game.run(".tick 60");
        // The intro overlay is skipped only when it is on screen.
        if (net.minecraft.client.Minecraft.getInstance().screen instanceof com.fenravan.iv.client.screen.IntroOverlayScreen) game.run(".click screen.intelligentvillagers.intro.skip");
        // Four soldiers to a barracks: five more barracks in the player's city add twenty to the one there.
        for (int z = -12; z <= 12; z += 6) {
            String out = Transcript.play(game, "/setblock -12 64 " + z + " intelligentvillagers:barracks", "/tp -10 64 " + z, ".use -12 64 " + z);
            for (int i = 0; i < 4; i++) {
                Thread.sleep(1000); // one purchase a second
                out += Transcript.play(game, ".click screen.intelligentvillagers.barracks.soldier");
            }
            // At least one recruitment message must have been printed for each barracks.
            assertTrue(out.contains("message.intelligentvillagers.barracks.recruited"), out);
            game.run(".esc");
        }
        game.run(".tick 5");
        // The soldiers sent are named, each as the game shows it.
        List<String> soldiers = com.fenravan.iv.registry.SoldierRegistry.getInstance().getSoldiersByOwner(game.level(), game.player().getUUID())
                .stream().map(s -> s.getName().getString()).toList();
        // The twenty soldiers recruited here plus the one from boot make at least 21.
        assertTrue(soldiers.size() >= 21, "the soldiers bought: " + soldiers);
        var relations = com.fenravan.iv.city.CityRelationshipSystem.getInstance();
        // The reputation before the conquest, to check how much it rises after.
        int reputation = relations.getReputation(myCity, theirCity);

        String out = send(new StartConquestC2S(myCity, theirCity, soldiers, false));
        assertTrue(out.contains("message.intelligentvillagers.conquest.started"), out);
        out += String.join("\n", game.run(".tick 800"));
        // After 800 ticks the conquest must not have succeeded, since the soldiers have not
        // marched yet.
        assertFalse(out.contains("CONQUEST SUCCESSFUL"), "no soldier of the player stands at the rival's town hall yet: " + out);
        out += marchTo(CityDataManager.getInstance(game.level()).getCity(theirCity));
        // Polls for at most 40 batches of 20 ticks, 800 ticks in all, for the success message.
        for (int i = 0; i < 40 && !out.contains("CONQUEST SUCCESSFUL"); i++) out += String.join("\n", game.run(".tick 20"));
        assertTrue(out.contains("CONQUEST SUCCESSFUL") && out.contains("Territory conquered!"), out);
        CityDataManager cities = CityDataManager.getInstance(game.level());
        assertEquals(game.player().getUUID(), cities.getCity(theirCity).getOwnerId());
        assertTrue(cities.getCitiesByOwner(game.player().getUUID()).stream().anyMatch(c -> c.getCityId().equals(theirCity)));
        // Reputation rises by 50 but no higher than 100: 30 becomes 80, while 70 becomes 100.
        assertEquals(Math.min(100, reputation + 50), relations.getReputation(myCity, theirCity));
    }

    @Test
    @Order(100) // after the won conquest: the player's 21 soldiers stand in the conquered city and the rival founds two new cities
    void conquestStartedFromItsScreenMarchesFromThePlayersCityWithAllHisSoldiers() {
        // Chunk 6,6 spans blocks 96 to 111 and chunk 6,-6 spans blocks -96 to -81, so the town
        // halls at 100,100 and 100,-90 fall inside them.
        fromRival(new PurchaseChunkC2S(List.of(new ChunkPos(6, 6))));
        fromRival(new PurchaseChunkC2S(List.of(new ChunkPos(6, -6))));
        Transcript.play(game, "/setblock 100 64 100 intelligentvillagers:town_hall", "/setblock 100 64 -90 intelligentvillagers:town_hall", ".tick 5");
        // The rival's first listed city is conquered first, and the second is kept for the
        // no-soldiers case.
        List<City> rivalCities = CityDataManager.getInstance(game.level()).getCitiesByOwner(rival.getUUID());
        String out = conquer(rivalCities.get(0));
        assertTrue(out.contains("message.intelligentvillagers.conquest.started"), out);
        out += marchTo(rivalCities.get(0));
        for (int i = 0; i < 40 && !out.contains("CONQUEST SUCCESSFUL"); i++) out += String.join("\n", game.run(".tick 20"));
        // The report shows each city id as the first 8 characters of its UUID text.
        assertTrue(out.contains("Attacker City: §f" + myCity.toString().substring(0, 8))
                && out.contains("Defender City: §f" + rivalCities.get(0).getCityId().toString().substring(0, 8)), out);

        // Every soldier the player owns is removed, so the second conquest has no one to send.
        SoldierRegistry.getInstance().getSoldiersByOwner(game.level(), game.player().getUUID()).forEach(BaseSoldierEntity::discard);
        out = conquer(rivalCities.get(1));
        assertTrue(out.contains("message.intelligentvillagers.conquest.no_soldiers"), out);
    }
}
