package com.fenravan.iv.jobs.city;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.city.CityPopulationSystem;
import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.client.minimap.MinimapDataStorage;
import com.fenravan.iv.client.minimap.MinimapManager;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.job.Job;
import com.fenravan.iv.job.JobManager;
import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.RentCitizenC2S;
import com.fenravan.iv.net.c2s.job.JobBoardActionC2S;
import com.fenravan.iv.net.c2s.SetPlayerColorC2S;
import com.fenravan.iv.net.c2s.diplomacy.RenameCityC2S;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.world.level.block.entity.TaxOfficeBlockEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.event.CityEntitySyncHandler;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * City, land and administration as a player plays them from the mod's start: land bought from the Country Seller,
 * the town hall placed on it, then the buildings that run the city. The tests build on each other, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CityLandTest {
    static final BlockPos HALL = new BlockPos(8, 65, 8);
    /** The marker of the hall that the placer builds in the second test. */
    static final BlockPos PLACED_HALL = new BlockPos(-22, 65, -30);

    @TempDir
    static Path world;
    static Main game;
    static ServerPlayer bob;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/addv @s 2000000");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static boolean says(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    static UUID me() {
        return game.player().getUUID();
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    @Test
    @Order(1)
    void landIsBoughtFromTheCountrySeller() {
        game.run("/summon intelligentvillagers:country_seller 3 64 0");
        List<String> out = game.run(".interact intelligentvillagers:country_seller");
        assertTrue(says(out, "countryseller.chat.write_to_accept"), out.toString());
        // Fifty chunks cost more than the player has: the seller says so and asks nothing.
        assertTrue(says(game.run("50"), "countryseller.chat.not_enough_money"));
        assertTrue(says(game.run("25"), "countryseller.chat.yes_or_no"));
        out = game.run("ja");
        assertTrue(says(out, "CountrySellerScreen"), out.toString());

        // The map's chunks are picked with the mouse over the drawn map; on the 25th the screen sends this purchase.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        List<ChunkPos> chunks = new ArrayList<>();
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) chunks.add(new ChunkPos(x, z));
        PacketDistributor.sendToServer(new PurchaseChunkC2S(chunks));
        out = game.run(".esc");
        assertTrue(says(out, "message.intelligentvillagers.chunk.empire_founded"), out.toString());
        assertEquals(25, ChunkOwnership.getChunkCount(me()));
        assertEquals(before - ChunkOwnership.FIRST_TIME_TOTAL_PRICE, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertTrue(says(game.run("/ivdebug chunkowner"), "command.intelligentvillagers.debug.chunk_owner"));

        // The map on the client is told who owns what.
        assertEquals(25, MinimapManager.getInstance().getOwnedChunks().get(me()).size());

        // A chunk that is already owned is not sold again.
        PacketDistributor.sendToServer(new PurchaseChunkC2S(List.of(new ChunkPos(0, 0))));
        assertTrue(says(game.run(".tick"), "message.intelligentvillagers.chunk.already_owned"));
    }

    @Test
    @Order(2)
    void townHallPlacerBuildsOnlyOnOwnedLand() {
        game.run("/give @s intelligentvillagers:town_hall_placer");
        List<String> out = game.run(".place 100 63 100");
        assertTrue(says(out, "msg.iv.placer.not_on_owned_chunk"), out.toString());
        assertEquals(1, game.player().getMainHandItem().getCount());

        game.run(".place -23 63 -31");
        assertTrue(game.player().getMainHandItem().isEmpty());
        // A villagers' home goes up beside it (the test of the home comes back to it once it stands).
        game.run("/give @s intelligentvillagers:house_placer");
        game.run(".place -28 63 0");
        game.run(".tick 150");
        // The hall itself goes up, starting from its foundation at the anchor.
        assertEquals(Blocks.COBBLESTONE, game.level().getBlockState(new BlockPos(-23, 64, -31)).getBlock());
        for (int i = 0; i < 120 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
        // Once built, its marker block is a town hall that founds a city on the player's land.
        TownHallBlockEntity hall = (TownHallBlockEntity) game.level().getBlockEntity(PLACED_HALL);
        assertNotNull(hall.getCityId());
        assertEquals(Blocks.STONE_BRICKS, game.level().getBlockState(new BlockPos(-23, 65, -26)).getBlock());
    }

    @Test
    @Order(3)
    void townHallFoundsTheCity() {
        game.run("/give @s intelligentvillagers:town_hall");
        // The hall is set on a block of its first level's floor (cobblestone), so the ground under it is as its
        // blueprint has it and the next level can be built around it.
        game.run("/setblock 8 64 8 minecraft:cobblestone");
        game.run(".place 8 64 8");
        game.run(".tick 2");
        TownHallBlockEntity hall = (TownHallBlockEntity) game.level().getBlockEntity(HALL);
        assertNotNull(hall);
        UUID cityId = hall.getCityId();
        assertNotNull(cityId);
        assertEquals(me(), CityDataManager.getInstance(game.level()).getCity(cityId).getOwnerId());
        assertTrue(says(game.run("/citywarrant @s"), "message.intelligentvillagers.warrant.no_jurisdiction"));
    }

    @Test
    @Order(4)
    void townHallUpgradeIsRefundedWhereTheNextLevelWouldOverwriteOtherBlocks() {
        // A block of the player's own stands where the next level builds: the plan is refused before any block
        // changes, and the cost is refunded.
        game.run("/setblock 12 65 27 minecraft:gold_block");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        List<String> out = clickUpgrade(HALL);
        assertTrue(says(out, "Upgrade abgebrochen: Unrelated solid block would be overwritten at 12, 65, 27"), out.toString());
        assertEquals(before, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(1, ((TownHallBlockEntity) game.level().getBlockEntity(HALL)).getUpgradeLevel());
        assertEquals(Blocks.GOLD_BLOCK, game.level().getBlockState(new BlockPos(12, 65, 27)).getBlock());
        game.run(".esc");
        game.run("/setblock 12 65 27 minecraft:air");
    }

    /** Opens the hall's screen and clicks its upgrade button, drawn at the bottom of the panel. */
    static List<String> clickUpgrade(BlockPos hall) {
        game.run("/tp " + (hall.getX() - 2) + " " + (hall.getY() - 1) + " " + (hall.getZ() - 2));
        String at = hall.getX() + " " + hall.getY() + " " + hall.getZ();
        List<String> out = game.run(".use " + at);
        assertTrue(says(out, "TownHallScreen"), out.toString());
        Screen s = screen();
        int w = UIConstants.dynamicWidth(s.width);
        int h = UIConstants.dynamicHeight(s.height);
        s.mouseClicked((s.width - w) / 2 + w / 2.0, (s.height - h) / 2 + 8 + h - 46 + 9, 0);
        return game.run(".look " + at);
    }

    @Test
    @Order(5)
    void taxOfficeSetsTheCityTaxRate() {
        game.run("/give @s intelligentvillagers:tax_office");
        game.run(".place 2 63 2");
        game.run(".tick 101");
        TaxOfficeBlockEntity office = (TaxOfficeBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 2));
        assertEquals(HALL, office.getLinkedTownHall());
        double before = CityReputationSystem.get(game.level()).getTaxRate(HALL);
        List<String> out = game.run(".use 2 64 2");
        assertTrue(says(out, "TaxOfficeScreen"), out.toString());
        clear("screen.intelligentvillagers.tax.tax_rate");
        game.run(".type 15");
        out = game.run(".click screen.intelligentvillagers.tax.apply");
        assertTrue(says(out, "Steuersatz angepasst"), out.toString());
        assertFalse(before == CityReputationSystem.get(game.level()).getTaxRate(HALL));
        game.run(".esc");
    }

    static net.minecraft.client.gui.components.EditBox field(String label) {
        return screen().children().stream()
                .filter(c -> c instanceof net.minecraft.client.gui.components.EditBox b && b.getMessage().getString().equals(label))
                .map(net.minecraft.client.gui.components.EditBox.class::cast).findFirst().orElseThrow();
    }

    /** Clicks into a text field and empties it with backspace, as a player does before typing. */
    static void clear(String label) {
        net.minecraft.client.gui.components.EditBox box = field(label);
        screen().setFocused(box);
        while (!box.getValue().isEmpty()) screen().keyPressed(259, 0, 0);
    }

    @Test
    @Order(6)
    void jobBoardHoldsThePaymentInEscrowAndRefundsOnCancel() {
        game.run("/give @s intelligentvillagers:town_job_board");
        game.run(".place -4 63 2");
        List<String> out = game.run(".use -4 64 2");
        assertTrue(says(out, "TownJobBoardScreen"), out.toString());
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        JobManager jobs = JobManager.get(game.level());

        // More than the player has is refused by the server.
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_job");
        game.run(".type Holz hacken");
        clear("screen.intelligentvillagers.town_job_board.step_payment");
        game.run(".type 99999999");
        out = game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        assertTrue(says(out, "message.intelligentvillagers.jobboard.not_enough_v"), out.toString());
        assertEquals(before, OnlineSafeCurrencyV39.getBalance(game.player()));

        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_job");
        game.run(".type Holz hacken");
        out = game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        assertTrue(says(out, "message.intelligentvillagers.jobboard.job_created"), out.toString());
        assertEquals(before - 100, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(100, jobs.getEscrowBalance(me()));
        Job job = jobs.getPostedJobs(me()).get(0);
        assertEquals("Holz hacken", job.getTitle());

        // The poster picks the job in the list of their posted jobs and cancels it: the escrow comes back.
        game.run(".click screen.intelligentvillagers.town_job_board.tab_my_posted");
        String cancel = "§cscreen.intelligentvillagers.town_job_board.cancel";
        for (int y = 0; y < screen().height && !hasWidget(cancel); y += 4) screen().mouseClicked(screen().width / 3.0, y, 0);
        out = game.run(".click " + cancel);
        assertTrue(says(out, "message.intelligentvillagers.jobboard.cancelled"), out.toString());
        assertEquals(before, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(0, jobs.getEscrowBalance(me()));
        assertEquals(Job.JobStatus.CANCELLED, job.getStatus());

        // A job that asks for items keeps the item's full id and count.
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_job");
        screen().setFocused(field("iv.ui.town_job_board.item"));
        game.run(".type minecraft:oak_log");
        clear("#");
        game.run(".type 16");
        game.run(".click +");
        game.run(".type Holz liefern");
        out = game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        assertTrue(says(out, "message.intelligentvillagers.jobboard.job_created"), out.toString());
        Job delivery = jobs.getPostedJobs(me()).get(1);
        assertEquals("Holz liefern", delivery.getTitle());
        assertEquals(1, delivery.getRequiredItems().size());
        assertEquals("minecraft:oak_log", delivery.getRequiredItems().get(0).getItemId());
        assertEquals(16, delivery.getRequiredItems().get(0).getCount());
        game.run(".esc");
    }

    static boolean hasWidget(String label) {
        return screen().children().stream().anyMatch(c -> c instanceof net.minecraft.client.gui.components.AbstractWidget w
                && w.getMessage().getString().equals(label));
    }

    @Test
    @Order(7)
    void strangersLandRefusesBreakingAndPlacing() {
        UUID stranger = UUID.randomUUID();
        ChunkPos theirs = new ChunkPos(2, 2);
        ChunkOwnership.transferChunkOwnership(theirs, stranger);
        BlockPos block = new BlockPos(40, 64, 40);
        game.run("/setblock 40 64 40 minecraft:stone");
        List<String> out = game.run(".hit 40 64 40");
        assertTrue(says(out, "chunk.protection.no_war_declared"), out.toString());
        assertEquals(Blocks.STONE, game.level().getBlockState(block).getBlock());
        game.run("/give @s minecraft:dirt");
        out = game.run(".place 40 64 40");
        assertTrue(says(out, "chunk.protection.no_war_declared"), out.toString());
        assertTrue(game.level().getBlockState(block.above()).isAir());
        assertEquals(1, game.player().getMainHandItem().getCount());
        game.player().getMainHandItem().setCount(0);

        // City buildings go only on the player's own land, even where nobody owns the chunk.
        game.run("/give @s intelligentvillagers:tax_office");
        out = game.run(".place 200 63 200");
        assertTrue(says(out, "muss in einem gekauften Chunk stehen"), out.toString());
        assertTrue(game.level().getBlockState(new BlockPos(200, 64, 200)).isAir());
        game.player().getMainHandItem().setCount(0);

        // A second player who has joined may not break the player's block; on the player's own land the same
        // break goes through for the player.
        bob = OtherPlayers.join(game, "Bob", 20, 64, 24);
        game.run("/setblock 20 64 20 minecraft:stone");
        assertFalse(OtherPlayers.breakBlock(game, bob, new BlockPos(20, 64, 20)));
        assertEquals(Blocks.STONE, game.level().getBlockState(new BlockPos(20, 64, 20)).getBlock());
        game.run(".hit 20 64 20");
        assertTrue(game.level().getBlockState(new BlockPos(20, 64, 20)).isAir());

        // In an admin safe zone, on land nobody owns, only operators may break blocks.
        game.run("/ivsafezone select");
        game.run("/tp 300 64 300");
        game.run(".key key.iv.admin_safe_zone_mark");
        game.run(".key key.iv.admin_safe_zone_mark");
        game.run("/ivsafezone select");
        game.run("/setblock 301 64 301 minecraft:stone");
        assertFalse(OtherPlayers.breakBlock(game, bob, new BlockPos(301, 64, 301)));
        assertEquals(Blocks.STONE, game.level().getBlockState(new BlockPos(301, 64, 301)).getBlock());
        game.run(".hit 301 64 301");
        assertTrue(game.level().getBlockState(new BlockPos(301, 64, 301)).isAir());
        game.run("/ivsafezone clear");
    }

    @Test
    @Order(8)
    void villagersHomeHousesABoughtVillagerInAFreeBed() throws InterruptedException {
        // The home placed in the second test: its marker block stands at the blueprint's marker offset.
        BlockPos marker = new BlockPos(-21, 65, 13);
        for (int i = 0; i < 40 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 1; i++) game.run(".tick 25");
        VillagersHomeBlockEntity home = (VillagersHomeBlockEntity) game.level().getBlockEntity(marker);
        game.run(".esc");
        game.run("/tp -21 65 11");
        List<String> out = game.run(".use -21 65 13");
        assertTrue(says(out, "VillagersHomeScreen"), out.toString());
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        assertEquals(me(), home.getOwnerUUID());
        assertEquals(1, home.assignedBeds.size());
        UUID villager = home.assignedBeds.keySet().iterator().next();
        CitizenEntity citizen = (CitizenEntity) game.level().getEntity(villager);
        assertEquals(me(), citizen.getOwnerUUID());
        assertTrue(home.getCapacityBeds() > 1);
        // A second buy within a second is dropped by the purchase rate limit; after it, the next villager gets
        // another bed.
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        assertEquals(1, home.assignedBeds.size());
        Thread.sleep(1000);
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        assertEquals(2, home.assignedBeds.size());
        assertFalse(home.assignedBeds.values().stream().distinct().count() < 2, "two villagers share a bed");
        // Both have beds now, so a scan for the player's citizens without one finds none.
        assertTrue(says(game.run(".click screen.intelligentvillagers.villagers_home.scan"), "screen.intelligentvillagers.villagers_home.no_citizens"));
        game.run(".esc");
    }

    @Test
    @Order(9)
    void mapKeyOpensTheCityMapAndTellsTheServer() {
        List<String> out = game.run(".key key.iv.open_map");
        assertTrue(says(out, "MinimapScreen"), out.toString());
        assertTrue(CityEntitySyncHandler.isMapOpen(me()));
        game.run(".esc");
        assertFalse(CityEntitySyncHandler.isMapOpen(me()));
        assertTrue(says(game.run(".key key.iv.toggle_minimap"), "screen.intelligentvillagers.minimap.disabled"));
        game.run(".key key.iv.toggle_minimap");
    }

    @Test
    @Order(9)
    void draggedMapShowsTheLandItIsDraggedTo() throws InterruptedException {
        // Land explored 200 chunks west of the player and saved is read back once the map is dragged over it.
        ChunkPos far = new ChunkPos(game.player().chunkPosition().x - 200, game.player().chunkPosition().z);
        MinimapDataStorage.save(world, me().toString(), Map.of("minecraft:overworld", Map.of(far, new MinimapManager.ChunkData(far))), Map.of(), Map.of());
        game.run(".key key.iv.open_map");
        screen().mouseDragged(5, 5, 0, 800, 0);
        game.run(".click 5 5");
        for (int i = 0; i < 50 && !MinimapManager.getInstance().isChunkExplored(game.level(), far.x, far.z); i++) { Thread.sleep(20); game.run(".tick"); }
        assertTrue(MinimapManager.getInstance().isChunkExplored(game.level(), far.x, far.z));
        game.run(".esc");
    }

    @Test
    @Order(10)
    void leaseRentalAndExpansionTablesNeedALevelTwoHall() {
        game.run("/give @s intelligentvillagers:chunk_lease_table");
        game.run(".place -16 63 -10");
        List<String> out = game.run(".use -16 64 -10");
        assertTrue(says(out, "Rathaus (Stufe 2+) in der Nähe benötigt"), out.toString());
        assertTrue(says(out, "ChunkLeaseScreen"), out.toString());
        game.run(".esc");
        // Offering a chunk for lease is refused by the server as well.
        PacketDistributor.sendToServer(com.fenravan.iv.net.c2s.ChunkLeaseC2S.setAvailable(new ChunkPos(0, 0).toLong(), 500));
        assertTrue(says(game.run(".look 0 64 0"), "message.intelligentvillagers.lease.townhall_required"));

        // The chunk rental table lists the chunks around the player, each with a buy button; the server refuses the
        // purchase without a level 2 hall near the player.
        game.run("/give @s intelligentvillagers:chunk_rental_table");
        game.run(".place -20 63 -10");
        out = game.run(".use -20 64 -10");
        assertTrue(says(out, "[Chunk-Miettisch] Du benötigst ein Rathaus (Stufe 2)"), out.toString());
        assertTrue(says(out, "ChunkRentalScreen"), out.toString());
        ChunkPos first = new ChunkPos(game.player().blockPosition());
        first = new ChunkPos(first.x - 4, first.z - 4);
        screen().mouseClicked((screen().width - 220) / 2 + 188, (screen().height - 260) / 2 + 58, 0);
        assertTrue(says(game.run(".look 0 64 0"), "[Chunk-Kauf] Du benötigst ein Rathaus (Stufe 2) in der Nähe."));
        assertFalse(ChunkOwnership.isChunkOwned(first));
        game.run(".esc");

        game.run("/give @s intelligentvillagers:city_expansion_table");
        game.run(".place -18 63 -10");
        out = game.run(".use -18 64 -10");
        assertTrue(says(out, "Rathaus (Stufe 2+) in deiner Stadt erforderlich"), out.toString());
        game.run(".esc");
    }

    @Test
    @Order(11)
    void cityIsRenamedAndColouredByItsOwner() {
        // The diplomacy table's dialogs send these; their buttons are picked by hovering over the drawn screen.
        UUID cityId = ((TownHallBlockEntity) game.level().getBlockEntity(HALL)).getCityId();
        PacketDistributor.sendToServer(new RenameCityC2S(cityId, "  Neustadt§c "));
        List<String> out = game.run(".look 8 65 8");
        assertTrue(says(out, "Stadt umbenannt in: §fNeustadt c"), out.toString());
        assertEquals("Neustadt c", CityDataManager.getInstance(game.level()).getCity(cityId).getCityName());
        assertEquals("Neustadt c", DiplomacyManager.getCityName(cityId));

        PacketDistributor.sendToServer(new SetPlayerColorC2S(0x3366FF));
        assertTrue(says(game.run(".look 8 65 8"), "Color changed to #3366FF"));
        assertEquals(0x3366FF, DiplomacyManager.getPlayerColor(me()));
        // Gold is kept for alliance kings.
        PacketDistributor.sendToServer(new SetPlayerColorC2S(0xFFD700));
        assertTrue(says(game.run(".look 8 65 8"), "Gold and Silver are reserved"));
        assertEquals(0x3366FF, DiplomacyManager.getPlayerColor(me()));
    }

    @Test
    @Order(12)
    void townHallUpgradesToLevelTwo() {
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        TownHallBlockEntity hall = (TownHallBlockEntity) game.level().getBlockEntity(HALL);
        int radius = hall.getChunkRadius();
        List<String> out = new ArrayList<>(clickUpgrade(HALL));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.starting"), out.toString());
        for (int i = 0; i < 200 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) out.addAll(game.run(".tick 10"));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.complete"), out.toString());
        assertEquals(2, hall.getUpgradeLevel());
        assertTrue(hall.getChunkRadius() > radius);
        assertEquals(before - BuildingCostConfig.getTownHallCost(), OnlineSafeCurrencyV39.getBalance(game.player()));
        // The second level's floor replaces the first's around the hall.
        assertEquals(Blocks.STONE_BRICKS, game.level().getBlockState(HALL.below()).getBlock());
        game.run(".esc");
    }

    @Test
    @Order(13)
    void chunkIsLeasedToAnotherPlayer() {
        // The lease table's screen sends these; Bob's offer comes from his own client.
        long chunk = new ChunkPos(-1, 1).toLong();
        bob.moveTo(-8, 64, 20, 0, 0);
        OtherPlayers.sendAs(bob, com.fenravan.iv.net.c2s.ChunkLeaseC2S.makeOffer(chunk, 500, 7));
        assertTrue(ChunkLeaseManager.getOffersForOwner(me()).isEmpty(), "an offer on a chunk not offered for lease");
        PacketDistributor.sendToServer(com.fenravan.iv.net.c2s.ChunkLeaseC2S.setAvailable(chunk, 500));
        assertTrue(says(game.run(".look 8 65 8"), "message.intelligentvillagers.lease.available"));
        OtherPlayers.sendAs(bob, com.fenravan.iv.net.c2s.ChunkLeaseC2S.makeOffer(chunk, 500, 7));
        PacketDistributor.sendToServer(com.fenravan.iv.net.c2s.ChunkLeaseC2S.acceptOffer(chunk, bob.getUUID().toString()));
        assertTrue(says(game.run(".look 8 65 8"), "message.intelligentvillagers.lease.offer_accepted"));
        assertTrue(ChunkLeaseManager.isLeasedTo(chunk, bob.getUUID()));
        assertEquals(500, ChunkLeaseManager.getLease(chunk).dailyPrice);
        assertEquals(me(), ChunkOwnership.getChunkOwner(new ChunkPos(chunk)));

        // At the next day's turn Bob pays one day's rent to the owner, once for all dimensions.
        game.run("/addv Bob 10000");
        long his = OnlineSafeCurrencyV39.getBalance(bob);
        long mine = OnlineSafeCurrencyV39.getBalance(game.player());
        List<String> out = new ArrayList<>(game.run("/time set " + (game.level().getDayTime() / 24000 + 1) * 24000));
        out.addAll(game.run(".tick 20"));
        assertEquals(his - 500, OnlineSafeCurrencyV39.getBalance(bob));
        // The owner gets it (less the day's wages for his villagers).
        assertTrue(OnlineSafeCurrencyV39.getBalance(game.player()) > mine, out.toString());
    }

    @Test
    @Order(14)
    void levelTwoHallLetsTheTablesSellChunksBesideTheCity() {
        // The expansion and rental tables' screens send these once chunks are picked on their maps.
        game.run("/tp 30 64 8");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.CityExpansionPurchaseC2S(List.of(new ChunkPos(5, 0))));
        assertTrue(says(game.run(".look 8 65 8"), "Alle Chunks müssen an dein Stadtgebiet angrenzen"));
        PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.CityExpansionPurchaseC2S(List.of(new ChunkPos(3, 0))));
        assertTrue(says(game.run(".look 8 65 8"), "message.intelligentvillagers.chunk.purchased"));
        assertTrue(ChunkOwnership.isChunkOwnedBy(new ChunkPos(3, 0), me()));
        assertTrue(OnlineSafeCurrencyV39.getBalance(game.player()) < before);

        PacketDistributor.sendToServer(new com.fenravan.iv.net.c2s.ChunkPurchaseC2S(new ChunkPos(3, 1).toLong()));
        assertTrue(says(game.run(".look 8 65 8"), "message.intelligentvillagers.chunk.purchased"));
        assertTrue(ChunkOwnership.isChunkOwnedBy(new ChunkPos(3, 1), me()));
    }

    @Test
    @Order(15)
    void boardJobTakenByAnotherPlayerIsPaidOutWhenBothConfirm() {
        BlockPos board = new BlockPos(-4, 64, 2);
        game.run(".use -4 64 2");
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_job");
        game.run(".type Zaun bauen");
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        game.run(".esc");
        JobManager jobs = JobManager.get(game.level());
        Job job = jobs.getPostedJobs(me()).stream().filter(j -> j.getTitle().equals("Zaun bauen")).findFirst().orElseThrow();
        String id = job.getJobId().toString();
        long his = OnlineSafeCurrencyV39.getBalance(bob);
        long escrow = jobs.getEscrowBalance(me());

        // The board's buttons send these; Bob's come from his own client.
        PacketDistributor.sendToServer(JobBoardActionC2S.simple(JobBoardActionC2S.Action.ACCEPT, board, id));
        assertTrue(says(game.run(".tick"), "message.intelligentvillagers.jobboard.cannot_accept_own"));
        OtherPlayers.sendAs(bob, JobBoardActionC2S.simple(JobBoardActionC2S.Action.ACCEPT, board, id));
        OtherPlayers.sendAs(bob, JobBoardActionC2S.simple(JobBoardActionC2S.Action.COMPLETE, board, id));
        assertEquals(Job.JobStatus.PAYMENT_PENDING, job.getStatus());

        // The poster picks the job among his posted ones and confirms: the escrow goes to Bob.
        game.run(".use -4 64 2");
        game.run(".click screen.intelligentvillagers.town_job_board.tab_my_posted");
        String confirm = "§ascreen.intelligentvillagers.town_job_board.confirm_payment";
        for (int y = 0; y < screen().height && !hasWidget(confirm); y += 4) screen().mouseClicked(screen().width / 3.0, y, 0);
        List<String> out = game.run(".click " + confirm);
        assertTrue(says(out, "message.intelligentvillagers.jobboard.payment_confirmed"), out.toString());
        assertEquals(Job.JobStatus.COMPLETED, job.getStatus());
        assertEquals(his + 100, OnlineSafeCurrencyV39.getBalance(bob));
        game.run(".esc");
        assertEquals(escrow - 100, jobs.getEscrowBalance(me()));
    }

    @Test
    @Order(15)
    void dailyBoardJobPaysTheWorkerFromTheEscrowWhenTheDayIsDue() {
        game.run(".use -4 64 2");
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_job");
        game.run(".click §7Taeglich");
        game.run(".type Holz tragen");
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        game.run(".esc");
        JobManager jobs = JobManager.get(game.level());
        Job job = jobs.getPostedJobs(me()).stream().filter(j -> j.getTitle().equals("Holz tragen")).findFirst().orElseThrow();
        assertEquals(Job.PaymentType.DAILY, job.getPaymentType());
        long his = OnlineSafeCurrencyV39.getBalance(bob);
        long escrow = jobs.getEscrowBalance(me());
        OtherPlayers.sendAs(bob, JobBoardActionC2S.simple(JobBoardActionC2S.Action.ACCEPT, new BlockPos(-4, 64, 2), job.getJobId().toString()));
        // The board looks at its running jobs once a game day; the first day's pay is due at once.
        for (int i = 0; i < 150 && jobs.getEscrowBalance(me()) == escrow; i++) game.run(".tick 200");
        assertEquals(escrow - 100, jobs.getEscrowBalance(me()));
        assertEquals(his + 100, OnlineSafeCurrencyV39.getBalance(bob));
    }

    @Test
    @Order(16)
    void rentedCitizenSetsAboutBuildingATownHallWhereThePlayerStands() {
        // The citizens' "Create City" chat dialog has no starter; a rented citizen's own screen has this button.
        game.run("/tp -8 64 -10");
        game.run("/summon minecraft:villager -8 64 -8");
        Villager villager = game.level().getEntitiesOfClass(Villager.class, new AABB(-9, 63, -9, -7, 66, -7)).getFirst();
        PacketDistributor.sendToServer(new RentCitizenC2S(villager.getId(), 3));
        game.run(".tick");
        assertTrue(says(game.run(".interact intelligentvillagers:rental_citizen"), "RentalCitizenUIScreen"));
        game.run(".click screen.intelligentvillagers.rental_citizen_ui.build_townhall");
        List<String> out = game.run(".click iv.ui.blueprint_material_palette.starten");
        assertTrue(says(out, "Building townhall at -8, 64, -10"), out.toString());
        RentalCitizenEntity citizen = game.level().getEntitiesOfClass(RentalCitizenEntity.class, new AABB(-9, 63, -9, -7, 66, -7)).getFirst();
        assertEquals(RentalCitizenBuildManager.BuildState.BUILDING, RentalCitizenBuildManager.get(citizen).getState());
        game.run(".esc");
    }

    @Test
    @Order(17)
    void placerBuiltHallUpgradesToLevelTwoWithItsStorageKept() {
        // The starter storage house stands west of the hall, where no level builds; an item in its first chest
        // (moved there by the player in the chest's screen) is still there after the upgrade.
        BlockPos chest = new BlockPos(-31, 65, -30);
        ((ChestBlockEntity) game.level().getBlockEntity(chest)).setItem(0, new ItemStack(Items.DIAMOND, 5));
        List<String> out = new ArrayList<>(clickUpgrade(PLACED_HALL));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.starting"), out.toString());
        for (int i = 0; i < 200 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) out.addAll(game.run(".tick 10"));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.complete"), out.toString());
        assertEquals(2, ((TownHallBlockEntity) game.level().getBlockEntity(PLACED_HALL)).getUpgradeLevel());
        assertEquals(5, ((ChestBlockEntity) game.level().getBlockEntity(chest)).getItem(0).getCount());
        game.run(".esc");
    }

    @Test
    @Order(18)
    void villagersHomeUpgradesToLevelTwoWithItsChestsKept() {
        // A bedroom chest of the home's first level, which the second level lays out one block further west.
        BlockPos chest = new BlockPos(-23, 65, 6);
        ((ChestBlockEntity) game.level().getBlockEntity(chest)).setItem(0, new ItemStack(Items.BREAD, 3));
        game.run("/tp -21 65 11");
        game.run(".use -21 65 13");
        List<String> out = new ArrayList<>(game.run(".click screen.intelligentvillagers.villagers_home.upgrade"));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.starting"), out.toString());
        for (int i = 0; i < 200 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) out.addAll(game.run(".tick 10"));
        assertTrue(says(out, "message.intelligentvillagers.upgrade.complete"), out.toString());
        assertEquals(2, ((VillagersHomeBlockEntity) game.level().getBlockEntity(new BlockPos(-21, 65, 13))).getUpgradeLevel());
        assertEquals(3, ((ChestBlockEntity) game.level().getBlockEntity(chest)).getItem(0).getCount());
        game.run(".esc");
    }

    @Test
    @Order(19)
    void immigrantsMoveIntoTheFoundedCity() {
        UUID cityId = CityDataManager.getInstance(game.level()).getCitiesByOwner(me()).get(0).getCityId();
        int before = CityPopulationSystem.getInstance().getPopulationStats(cityId).getTotalPopulation();
        game.run(".tick 1200");
        assertTrue(CityPopulationSystem.getInstance().getPopulationStats(cityId).getTotalPopulation() > before);
    }

    @Test
    @Order(20)
    void townHallUpgradeClickedTwiceIsPaidOnce() {
        long cost = BuildingCostConfig.getTownHallCost();
        game.run("/addv @s " + 2 * cost);
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        assertTrue(says(clickUpgrade(HALL), "message.intelligentvillagers.upgrade.starting"));
        List<String> out = clickUpgrade(HALL); // clicked again while the hall is still being rebuilt
        assertEquals(before - cost, OnlineSafeCurrencyV39.getBalance(game.player()), out.toString());
        for (int i = 0; i < 200 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
        game.run(".esc");
    }

    @Test
    @Order(21)
    void villagersHomeFarFromSpawnFindsNoBedlessCitizenWhenItsFollowerSleepsThere() {
        // A home 400 blocks from the spawn, its villager bought into its bed and then told to follow the player.
        game.run("/tp 400 64 0");
        game.run("/setblock 400 64 0 intelligentvillagers:villagers_home");
        game.run("/give @s minecraft:red_bed");
        game.run(".place 394 64 -7");
        game.run(".use 400 64 0");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
        game.run(".interact citizen");
        game.run(".click ui.intelligentvillagers.follow_off");
        game.run(".esc");
        game.run(".use 400 64 0");
        List<String> out = game.run(".click screen.intelligentvillagers.villagers_home.scan");
        assertTrue(says(out, "screen.intelligentvillagers.villagers_home.no_citizens"), out.toString());
        game.run(".esc");
    }

    @Test
    @Order(22)
    void aNewWorldStartsWithoutTheCitiesOfTheWorldLeft(@TempDir Path next) {
        assertFalse(CityDataManager.getInstance(game.level()).getAllCities().isEmpty());
        game.quit();
        game = Main.boot(next);
        assertTrue(CityDataManager.getInstance(game.level()).getAllCities().isEmpty());
    }
}
