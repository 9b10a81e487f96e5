/*
 * Drives one booted game through a fixed sequence of building scenarios, using chat-style commands
 * through game.run and client-to-server packets. It asserts on output lines, world blocks and
 * block-entity state. State carries from test to test: the 25 chunks bought in boot, the hut at
 * HUT placed by the first test, the project confirmed in the second, the warehouse at 10,65,10,
 * and the citizens summoned along the way. The @Order values must therefore stay in sequence.
 * Helpers wrap repeated steps: says, placeAndFinish, pick, tell, tickUntil and citizen. The last
 * tests call blueprint, coordinator and validator classes directly instead of going through the
 * player's input.
 */
package com.fenravan.iv.jobs.build;

import com.fenravan.iv.citizen.blueprint.BarracksBlueprint;
import com.fenravan.iv.citizen.blueprint.BlueprintWithCitizens;
import com.fenravan.iv.citizen.blueprint.BuildBlockWithCitizen;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildPhaseManager;
import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.citizen.blueprint.MultiCitizenCoordinator;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProject;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.citizen.blueprint.SpyCenterBlueprint;
import com.fenravan.iv.citizen.blueprint.StructuralValidator;
import com.fenravan.iv.citizen.blueprint.TownHallBlueprint;
import com.fenravan.iv.citizen.blueprint.WarehouseBlueprint;
import com.fenravan.iv.citizen.construction.ConstructionSiteManager;
import com.fenravan.iv.client.render.PlayerBuildPreviewRenderer;
import com.fenravan.iv.client.render.ConstructionSitePreviewRenderer;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.ActivatePlayerBuildC2S;
import com.fenravan.iv.net.c2s.CancelPlayerBuildC2S;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.SelectBlueprintC2S;
import com.fenravan.iv.net.c2s.TogglePlayerBuildOpacityC2S;
import com.fenravan.iv.net.c2s.buildershut.AssignBuilderToProjectC2S;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.Ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Building on the player's land: structure placers build their blueprint only on owned chunks; a citizen's
 * blueprint pick waits for the player's yes or no in chat and, confirmed, becomes a project of the builder's hut,
 * which a builder assigned to it builds from the materials stored by the hut.
 * The builder's hut goes up a level; a Fachwerk house is built on owned land; the architecture tool places a column
 * chosen in its menu, paid in material; a player's own build from the tool's menu is stored only on owned land,
 * counts the blocks the player sets, can be made see-through and cancelled. The hut hires a builder out of a
 * villagers' home; a citizen asked in chat to build a known building hands it to a builder and asks for help, and a
 * free design comes back from the model as a preview that is built on yes; a site's sign hides and shows its ghost
 * blocks; a citizen's upgrade order has a builder take the materials from the hut and build the next level. The tests build
 * on each other, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BuildingJobsTest {
    /**
     * builders_hut_placer used at -20 63 5 puts the hut block here, at an offset of (+3,+2,+3).
     * projects() and the upgrade test read the hut at this position.
     */
    static final BlockPos HUT = new BlockPos(-17, 65, 8);

    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // This is a large starting balance, drawn on later by the chunk purchase and the hut
        // upgrades.
        game.run("/addv @s 2000000");
        game.run("/summon intelligentvillagers:country_seller 3 64 0");
        // Opens the seller's conversation, which the next two chat lines answer.
        game.run(".interact intelligentvillagers:country_seller");
        game.run("25");
        game.run("ja");
        List<ChunkPos> chunks = new ArrayList<>();
        // 5×5 = 25 chunks from -2 to 2 on each axis, which is block coordinates -32..47 on both x
        // and z. The tests' positions at 100 are outside this land, and all their other positions
        // are inside it.
        for (int x = -2; x <= 2; x++) for (int z = -2; z <= 2; z++) chunks.add(new ChunkPos(x, z));
        PacketDistributor.sendToServer(new PurchaseChunkC2S(chunks));
        // Closes the screen that is still open before the first test starts.
        game.run(".esc");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static boolean says(List<String> out, String text) {
        // This is a substring match over every line, so a localisation key or part of a message is
        // enough. An empty list gives false.
        return out.stream().anyMatch(line -> line.contains(text));
    }

    static void placeAndFinish(String placer, String at) {
        game.run("/give @s intelligentvillagers:" + placer);
        game.run(".place " + at);
        // Ticks at most 120 × 10 = 1200 times, stopping early once no creative upgrade task is
        // active. If tasks are still running after that, the caller's asserts see an unfinished
        // building.
        for (int i = 0; i < 120 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
    }

    /** The blueprint pick the citizen's design screen sends for the nearest citizen. */
    static List<String> pick(String blueprintId) {
        Entity citizen = null;
        // The last CitizenEntity the iteration yields wins. With no citizen in the level, citizen
        // stays null and getId throws.
        for (Entity e : game.level().getAllEntities()) if (e instanceof CitizenEntity) citizen = e;
        PacketDistributor.sendToServer(new SelectBlueprintC2S(citizen.getId(), blueprintId, 1));
        // One tick lets the server handle the packet, and the returned lines hold its reply.
        return game.run(".tick");
    }

    static List<BuildProject> projects() {
        // Requires the hut built by the first test. With any other block entity at HUT, the cast
        // fails.
        return ((BuildersHutBlockEntity) game.level().getBlockEntity(HUT)).getActiveProjects();
    }

    @Test
    @Order(1)
    void placersBuildOnlyOnOwnedLand() {
        game.run("/give @s intelligentvillagers:warehouse_placer");
        // At 100,63,100, outside the owned -32..47 range, the placer is refused and the item stays
        // in hand, count 1.
        assertTrue(says(game.run(".place 100 63 100"), "msg.iv.placer.not_on_owned_chunk"));
        assertEquals(1, game.player().getMainHandItem().getCount());

        game.run(".place 5 63 5");
        assertTrue(game.player().getMainHandItem().isEmpty());
        for (int i = 0; i < 120 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
        // The warehouse block lands at (+5,+2,+5) from the clicked 5,63,5. warehouseLevel reads it
        // at this position in later tests.
        assertEquals(ModBlocks.WAREHOUSE.get(), game.level().getBlockState(new BlockPos(10, 65, 10)).getBlock());

        // The cinema's marker block has no facing; its blueprint sets none.
        placeAndFinish("cinema_placer", "-30 63 16");
        assertTrue(game.player().getMainHandItem().isEmpty());
        // The cinema placer at -30,63,16 sets its block at -18,65,18, an offset of (+12,+2,+2).
        assertEquals(ModBlocks.CINEMA.get(), game.level().getBlockState(new BlockPos(-18, 65, 18)).getBlock());

        placeAndFinish("builders_hut_placer", "-20 63 5");
        assertEquals(ModBlocks.BUILDERS_HUT.get(), game.level().getBlockState(HUT).getBlock());
    }

    @Test
    @Order(2)
    void citizenBlueprintNeedsTheConfirmationInChat() {
        game.run("/tp -10 64 -10");
        game.run("/summon intelligentvillagers:citizen -11 64 -10");
        // A well needs the player's own town hall first.
        assertTrue(says(pick("well"), "Rathaus"));
        placeAndFinish("town_hall_placer", "15 63 -25");

        pick("solar_array");
        // While the pick awaits confirmation, any other chat line, such as "hello", gets the
        // yes/no prompt again. "nein" then cancels it and adds no project.
        assertTrue(says(game.run("hello"), "message.intelligentvillagers.blueprint.reply_yes_no"));
        assertTrue(says(game.run("nein"), "message.intelligentvillagers.blueprint.build_cancelled"));
        assertTrue(projects().isEmpty());

        pick("solar_array");
        game.run("ja");
        // Only the second, confirmed pick creates a project, and exactly one is expected at the
        // hut.
        assertEquals(1, projects().size());
        assertTrue(projects().get(0).getTotalBlockCount() > 0);
    }

    @Test
    @Order(3)
    void builderBuildsTheProjectFromTheHutsMaterials() {
        // The chest sits 2 blocks from HUT on x and 3 on z and holds 128 smooth stone for the
        // builder. The upgrade test later finds it in the hut's next-level footprint and removes
        // it.
        game.run("/setblock -15 65 5 minecraft:chest");
        ChestBlockEntity materials = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(-15, 65, 5));
        materials.setItem(0, new ItemStack(Items.SMOOTH_STONE, 64));
        materials.setItem(1, new ItemStack(Items.SMOOTH_STONE, 64));
        game.run("/summon intelligentvillagers:builder -14.5 64 0.5");
        BuilderEntity builder = null;
        for (Entity e : game.level().getAllEntities()) if (e instanceof BuilderEntity b) builder = b;
        // The hut screen's builder list assigns the builder to the project; the builder's screen starts it.
        BuildProject project = projects().get(0);
        // The hut position, the project id and the builder's UUID are sent as strings.
        PacketDistributor.sendToServer(new AssignBuilderToProjectC2S(HUT, project.getProjectId().toString(), builder.getUUID().toString()));
        assertTrue(says(game.run(".tick"), "message.intelligentvillagers.builders_hut.builder_assigned"));
        game.run(".interact builder");
        Screen s = Minecraft.getInstance().screen;
        // The builder screen is a 520×200 panel centred on the scaled screen, with its button row
        // at 178,116. For example, at a width of 640 the panel starts at (640-520)/2 = 60, so the
        // click lands at x = 60+178+182 = 420.
        s.mouseClicked((s.width - 520) / 2 + 178 + 182, (s.height - 200) / 2 + 8 + 116, 0);
        game.run(".esc");
        assertTrue(builder.isActive());

        game.run(".tick 600");
        assertTrue(project.getCompletedBlockCount() >= 8, "placed " + project.getCompletedBlockCount());
        int stone = 0;
        // Counts smooth stone in a 25×25 layer (625 cells) at the build location's height only, so
        // blocks placed higher are not counted.
        for (BlockPos p : BlockPos.betweenClosed(project.getBuildLocation().offset(-12, 0, -12), project.getBuildLocation().offset(12, 0, 12)))
            if (game.level().getBlockState(p).is(Blocks.SMOOTH_STONE)) stone++;
        assertTrue(stone >= 8, "smooth stone placed: " + stone);
    }

    @Test
    @Order(4)
    void buildersHutUpgradesToTheNextLevel() {
        game.run("/tp -16 64 4");
        // The materials chest stands where the next level builds: the upgrade stops and the money comes back.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        game.run(".use -17 65 8");
        // Collects the click's output together with the next tick's, so the refusal is found
        // whichever step prints it.
        List<String> refused = new ArrayList<>(game.run(".click screen.intelligentvillagers.builders_hut.upgrade"));
        refused.addAll(game.run(".tick"));
        game.run(".esc");
        assertTrue(says(refused, "Upgrade abgebrochen"), refused.toString());
        // A refused upgrade leaves the balance exactly as it was.
        assertEquals(before, OnlineSafeCurrencyV39.getBalance(game.player()));

        // Removing the chest clears the next level's footprint, so the second attempt can go
        // ahead.
        game.run("/setblock -15 65 5 minecraft:air");
        List<String> opened = game.run(".use -17 65 8");
        assertTrue(says(opened, "BuildersHutScreen"), opened.toString());
        List<String> out = game.run(".click screen.intelligentvillagers.builders_hut.upgrade");
        out = new ArrayList<>(out);
        out.addAll(game.run(".tick"));
        game.run(".esc");
        assertTrue(says(out, "message.intelligentvillagers.upgrade.starting"), out.toString());
        for (int i = 0; i < 120 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
        assertEquals(2, ((BuildersHutBlockEntity) game.level().getBlockEntity(HUT)).getUpgradeLevel());
    }

    @Test
    @Order(5)
    void fachwerkHouseIsBuiltOnlyOnOwnedLand() {
        game.run("/give @s intelligentvillagers:fachwerk_house_blueprint");
        assertTrue(says(game.run(".place 100 63 100"), "msg.iv.placer.not_on_owned_chunk"));
        // Inside owned land the blueprint is accepted at once and consumed. After 20 ticks its
        // structure block stands one above the clicked y of 63.
        assertTrue(says(game.run(".place 25 63 20"), "message.intelligentvillagers.fachwerk.built"));
        assertTrue(game.player().getMainHandItem().isEmpty());
        game.run(".tick 20");
        assertEquals(ModBlocks.ARCHITECTURE_STRUCTURE.get(), game.level().getBlockState(new BlockPos(25, 64, 20)).getBlock());
    }

    @Test
    @Order(6)
    void architectureColumnAndPlayerBuildOnOwnedLand() {
        game.run("/give @s intelligentvillagers:architecture_tool");
        game.run("/tp -5 64 -25");
        // Using the tool before a structure is chosen only prompts for the menu key.
        assertTrue(says(game.run(".use -5 63 -28"), "message.intelligentvillagers.architecture.press_g"));
        assertTrue(says(game.run(".key key.iv.architecture_menu"), "ArchitectureHotkeyMenuScreen"));
        // The menu's own rows: columns, the first column, then stone.
        for (int y : new int[] {95, 170, 230}) Minecraft.getInstance().screen.mouseClicked(15, y, 0);
        game.run(".tick");
        // Without stone the column is refused. After two stone are given, placing it costs one,
        // which leaves exactly 1.
        assertTrue(says(game.run(".use -5 63 -28"), "Du brauchst"));
        game.run("/give @s minecraft:stone 2");
        assertTrue(says(game.run(".use -5 63 -28"), "Structure placed!"));
        assertEquals(1, game.player().getInventory().countItem(Items.STONE));
        int columns = 0;
        // The 3×3×3 box around the clicked block, 27 cells, must hold exactly one column block.
        for (BlockPos p : BlockPos.betweenClosed(-6, 62, -29, -4, 64, -27))
            if (game.level().getBlockState(p).is(ModBlocks.ARCHITECTURE_STRUCTURE.get())) columns++;
        assertEquals(1, columns);

        // The menu's blueprint entry sends the blueprint id with the block the player stands in.
        PacketDistributor.sendToServer(new ActivatePlayerBuildC2S("solar_array", new BlockPos(100, 64, 100)));
        // 100,64,100 lies outside the bought chunks and is refused. 0,64,30 is inside and is
        // stored.
        assertTrue(says(game.run(".tick"), "ungekauften Chunk"));
        PacketDistributor.sendToServer(new ActivatePlayerBuildC2S("solar_array", new BlockPos(0, 64, 30)));
        assertTrue(says(game.run(".tick"), "Bauvorhaben gespeichert"));
        PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(game.level());
        assertEquals(1, storage.getProjects(game.player().getUUID()).size());

        // The missing blocks show as ghosts; the player sets one of them by hand and it counts.
        PlayerBuildProject build = storage.getProjects(game.player().getUUID()).get(0);
        // Picks a remaining cell whose expected state is its block's default state and whose block
        // has an item. Placing that item by hand then yields exactly the expected state, so the
        // placement counts.
        BlockPos cell = build.getRemaining().entrySet().stream()
                .filter(e -> e.getValue() == e.getValue().getBlock().defaultBlockState() && e.getValue().getBlock().asItem() != Items.AIR)
                .findFirst().orElseThrow().getKey();
        BlockState ghost = PlayerBuildPreviewRenderer.getExpectedAt(cell);
        // The client-side preview must expect the same state the server project still lists for
        // that cell.
        assertEquals(build.getRemaining().get(cell), ghost);
        game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ghost.getBlock()));
        game.run(".place " + cell.getX() + " " + cell.getY() + " " + cell.getZ());
        game.run(".tick");
        assertTrue(build.getPlaced().contains(cell));
        // Once set, the cell moves into the placed set and the preview stops expecting anything
        // there.
        assertNull(PlayerBuildPreviewRenderer.getExpectedAt(cell));
        // The menu's see-through switch hides the build's ghosts.
        PacketDistributor.sendToServer(new TogglePlayerBuildOpacityC2S(build.getId()));
        game.run(".tick");
        // Reads the first of the client's preview projects, the only one stored at this point.
        assertFalse(PlayerBuildPreviewRenderer.getProjects().get(0).previewVisible());

        PacketDistributor.sendToServer(new CancelPlayerBuildC2S(storage.getProjects(game.player().getUUID()).get(0).getId()));
        game.run(".tick");
        // The id is read from storage again. After the cancel packet and a tick, the player has no
        // stored builds left.
        assertTrue(storage.getProjects(game.player().getUUID()).isEmpty());
    }

    /** Walks up to the citizen, opens the conversation, then says each line in chat. */
    static List<String> tell(CitizenEntity citizen, String... lines) throws InterruptedException {
        Thread.sleep(2000); // the chat's cooldown
        BlockPos at = citizen.blockPosition();
        // Standing two blocks south (z+2) of the citizen puts the player in reach for the
        // interaction.
        game.run("/tp " + at.getX() + " " + at.getY() + " " + (at.getZ() + 2));
        game.run(".interact " + citizen.getCitizenName());
        // Closing the opened screen sends the following lines to chat. Every line's output is
        // gathered in order.
        game.run(".esc");
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(game.run(line));
        return out;
    }

    /** Ticks until a line with {@code text} reaches the player. */
    static List<String> tickUntil(String text, List<String> before) throws InterruptedException {
        List<String> seen = new ArrayList<>(before);
        // Runs up to 60 rounds, each waiting 100 ms of wall time and 5 ticks, at most 6 s and 300
        // ticks in total. It stops as soon as the text appears. It never fails itself: the result
        // includes the lines in before, and callers assert on it.
        for (int i = 0; i < 60 && !says(seen, text); i++) {
            Thread.sleep(100);
            seen.addAll(game.run(".tick 5"));
        }
        return seen;
    }

    static CitizenEntity citizen(boolean owned) {
        for (Entity e : game.level().getAllEntities())
            if (e instanceof CitizenEntity c && (c.getOwnerUUID() != null) == owned) return c;
        return null;
    }

    @Test
    @Order(7)
    void buildersHutHiresACitizenOutOfAHome() throws InterruptedException {
        // A second hut on open ground, which the hired citizen walks up to.
        game.run("/setblock -8 64 -24 intelligentvillagers:builders_hut");
        game.run("/tp -8 64 -22");
        game.run(".use -8 64 -24");
        List<String> refused = game.run(".click screen.intelligentvillagers.builders_hut.hire");
        game.run(".esc");
        // With no home in the world, hiring is refused with no_home.
        assertTrue(says(refused, "message.intelligentvillagers.worker.no_home"), refused.toString());

        // A home with two beds, both rented: one citizen is hired here, the other builds by chat later.
        game.player().getInventory().clearContent(); // the beds go to the empty hand
        // A villagers home at -24,64,-20 and two red beds west of it, at -30 and -27 on x. Renting
        // both means citizens are housed here for this test and for the chat-build tests.
        game.run("/setblock -24 64 -20 intelligentvillagers:villagers_home");
        game.run("/give @s minecraft:red_bed 2");
        game.run(".place -30 64 -27");
        game.run(".place -27 64 -27");
        game.run(".use -24 64 -20");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        Thread.sleep(1000); // one purchase a second
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");
        game.run(".use -8 64 -24");
        List<String> hired = game.run(".click screen.intelligentvillagers.builders_hut.hire");
        game.run(".esc");
        assertTrue(says(hired, "eingestellt"), hired.toString());
        game.run(".tick 1000");
        // After 1000 ticks, some BuilderEntity within 80 blocks must name the player as its owner.
        assertTrue(game.level().getEntitiesOfClass(BuilderEntity.class, game.player().getBoundingBox().inflate(80))
                .stream().anyMatch(b -> game.player().getUUID().equals(b.getOwnerUUID())), "the citizen became the player's builder");
    }

    @Test
    @Order(8)
    void chatBuildOfAKnownBuildingGoesToABuilderWhoIsHelpedOnYes() throws InterruptedException {
        // An unowned citizen is the one asked to build in chat here.
        CitizenEntity citizen = citizen(false);
        List<String> out = tell(citizen, "baue ein solar array");
        assertTrue(says(out, "builder_assignment.builder_found"), out.toString());
        // The starting_project line is checked in everything collected up to the yes/no question.
        out = tickUntil("builder_assignment.answer_yes_no", out);
        assertTrue(says(out, "builder_assignment.starting_project"), out.toString());
        // A plain yes answers the citizen's question.
        out = tell(citizen, "ja");
        assertTrue(says(out, "builder_assignment.help_yes"), out.toString());
    }

    @Test
    @Order(9)
    void siteSignHidesAndShowsTheGhostBlocks() {
        BuildProject project = projects().get(0);
        BlockPos sign = null;
        // Searches a 49×9×49 box around the build location for the site sign and keeps the last
        // one found.
        for (BlockPos p : BlockPos.betweenClosed(project.getBuildLocation().offset(-24, -4, -24), project.getBuildLocation().offset(24, 4, 24)))
            if (game.level().getBlockState(p).is(ModBlocks.CONSTRUCTION_SITE_SIGN.get())) sign = p.immutable();
        assertNotNull(sign);
        BlockPos missing = null;
        // Finds a construction block whose world state still differs. This needs the project to be
        // unfinished after the builder's earlier partial build; otherwise missing stays null.
        for (BuildBlockEntry e : project.getConstructionBlocks())
            if (!game.level().getBlockState(e.getPosition()).equals(e.getBlockState())) missing = e.getPosition();
        game.run("/tp " + sign.getX() + " " + sign.getY() + " " + (sign.getZ() + 2));
        String use = ".use " + sign.getX() + " " + sign.getY() + " " + sign.getZ();
        // The first use turns the site's preview off, so nothing is expected at the missing cell.
        // After a tick, the second use turns it back on.
        assertTrue(says(game.run(use), "construction.intelligentvillagers.preview_off"));
        assertNull(ConstructionSitePreviewRenderer.getExpectedAt(missing));
        game.run(".tick");
        assertTrue(says(game.run(use), "construction.intelligentvillagers.preview_on"));
        assertNotNull(ConstructionSitePreviewRenderer.getExpectedAt(missing));
    }

    @Test
    @Order(10)
    void chatBuildOfAFreeDesignIsPreviewedAndBuiltOnYes() throws IOException, InterruptedException {
        // An owned citizen takes the free-design request.
        CitizenEntity citizen = citizen(true);
        // The model answers with the rows the player described, which the stand-in writes back.
        String design = "name=Turm, mit folgendem Design: Block stone: 0 : 0 : 0 Block stone: 0 : 1 : 0 Block oak_planks: 0 : 2 : 0";
        // try-with-resources shuts the model down when the test ends, even after a failed assert.
        try (Ollama ollama = Ollama.start("llama3.2:3b")) {
            List<String> out = tickUntil("(ja) §c(nein)", tell(citizen, "baue etwas", "hier", design));
            assertTrue(says(out, "Bloecke: §f3"), out.toString());
            // The first preview, placed with "hier", is declined and cancelled.
            assertTrue(says(game.run("nein"), "build.session.cancelled"));

            // Built beside the citizen, on open land, from a chest it can reach.
            citizen.teleportTo(12.5, 64, 40.5);
            BlockPos at = citizen.blockPosition();
            // The site is two blocks east of the citizen and the chest two blocks west, both in
            // open owned land.
            BlockPos site = at.offset(2, 0, 0);
            game.run("/setblock " + (at.getX() - 2) + " " + at.getY() + " " + at.getZ() + " minecraft:chest");
            ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(at.offset(-2, 0, 0));
            // The chest holds exactly what the design needs: 2 stone and 1 oak plank.
            chest.setItem(0, new ItemStack(Items.STONE, 2));
            chest.setItem(1, new ItemStack(Items.OAK_PLANKS, 1));
            tickUntil("(ja) §c(nein)", tell(citizen, "baue etwas", site.getX() + " " + site.getY() + " " + site.getZ(), design));
            assertTrue(says(game.run("ja"), "Wo sollen die Materialien herkommen?"));
            // Answers the material-source question with 2. "fertig" then starts the build.
            game.run("2");
            assertTrue(says(game.run("fertig"), "Starte Bau von"));
            game.run(".tick 400");
            assertTrue(game.level().getBlockState(site).is(Blocks.STONE), "the citizen built the design");
            assertTrue(game.level().getBlockState(site.above()).is(Blocks.STONE));
            // The lower two design blocks must stand as stone, and the emptied stone slot shows
            // they came from the chest. The plank on top is not checked.
            assertTrue(chest.getItem(0).isEmpty(), "the stone came from the chest");
        }
    }

    @Test
    @Order(11)
    void upgradeOrderedInChatIsBuiltFromTheHutsMaterials() throws InterruptedException {
        BlockPos hut = new BlockPos(4, 64, 22);
        game.run("/tp 4 64 19");
        game.run("/give @s intelligentvillagers:builders_hut");
        // Placing the hut item on 4,63,22 puts the hut one block up, at the hut position above.
        game.run(".place 4 63 22");
        game.run("/summon intelligentvillagers:builder 5.5 64 20.5");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        List<String> out = tell(citizen(false), "upgrade das warehouse");
        assertTrue(says(out, "Upgrade-Auftrag erteilt"), out.toString());
        // Ordering the upgrade charges the player at once, before any materials arrive.
        assertTrue(OnlineSafeCurrencyV39.getBalance(game.player()) < before);
        // With the hut still empty, the builder reports missing materials within 100 ticks.
        assertTrue(says(game.run(".tick 100"), "Fehlende Materialien"));

        // The player stocks the hut with the next level's chests and iron blocks.
        BuildersHutBlockEntity stock = (BuildersHutBlockEntity) game.level().getBlockEntity(hut);
        stock.getInventory().setStackInSlot(0, new ItemStack(Items.CHEST, 5));
        // 5 chests plus 4 iron blocks is 9 items, so a total below 9 afterwards shows the builder
        // took at least one.
        stock.getInventory().setStackInSlot(1, new ItemStack(Items.IRON_BLOCK, 4));
        assertTrue(says(game.run(".tick 100"), "Materialien sind angekommen"));
        game.run(".tick 1200");
        int left = stock.getInventory().getStackInSlot(0).getCount() + stock.getInventory().getStackInSlot(1).getCount();
        assertTrue(left < 9, "the builder took the materials from the hut: " + left + " left");
        // Allows up to 40 × 100 = 4000 more ticks for the warehouse to reach level 2.
        for (int i = 0; i < 40 && warehouseLevel() < 2; i++) game.run(".tick 100");
        assertEquals(2, warehouseLevel(), "the builder built the warehouse's next level");
    }

    static int warehouseLevel() {
        // Reads the warehouse placed by the first test.
        return ((WarehouseBlockEntity) game.level().getBlockEntity(new BlockPos(10, 65, 10))).getUpgradeLevel();
    }

    @Test
    @Order(12)
    void topLevelBarracksHasAllItsBeds() {
        // Each bed occupies two blocks, head and foot, so the count of bed-block entries must be
        // twice the bed count for level 5.
        long bedHalves = BarracksBlueprint.createBarracks(new BlockPos(60, 64, 60), 5).getAllBlocks().stream()
                .filter(e -> e.getBlockState().is(Blocks.WHITE_BED)).count();
        assertEquals(2 * BarracksBlueprint.getBedCount(5), bedHalves);
    }

    @Test
    @Order(13)
    void cancelledSiteWithoutASignIsDropped() {
        ConstructionSiteManager sites = ConstructionSiteManager.get(game.level());
        game.run(".tick 40");
        // Saves the manager to a fresh tag and counts its Sites list; 10 is the NBT compound type.
        int before = sites.save(new CompoundTag(), game.level().registryAccess()).getList("Sites", 10).size();
        BuildBlueprint stand = new BuildBlueprint("Stand", new BlockPos(40, 64, 40), "one block");
        stand.addBlock(new BlockPos(40, 64, 40), Blocks.STONE.defaultBlockState());
        // No spot is allowed for its sign.
        UUID id = sites.attachRental(game.level(), null, UUID.randomUUID(), game.player().getUUID(), "Stand", stand, pos -> false, () -> {});
        sites.cancel(id);
        game.run(".tick 40");
        // After the cancel and 40 ticks, the number of saved sites matches the count before the
        // rental was attached.
        assertEquals(before, sites.save(new CompoundTag(), game.level().registryAccess()).getList("Sites", 10).size());
    }

    @Test
    @Order(14)
    void townHallStairsClimbThroughTheFloorHoleBesideTheDoor() {
        Map<BlockPos, BuildBlockEntry> blocks = TownHallBlueprint.createTownHallBlueprint(BlockPos.ZERO, 3).getBlocks();
        BlockPos top = new BlockPos(14, 4, 11);
        // In the level-3 town hall built at ZERO, the top stair at 14,4,11 has nothing above it: a
        // hole in the floor.
        assertEquals(Blocks.OAK_STAIRS, blocks.get(top).getBlockState().getBlock());
        assertNull(blocks.get(top.above()));
        assertEquals(Blocks.OAK_DOOR, blocks.get(new BlockPos(12, 1, 10)).getBlockState().getBlock());
        // The cell next to the door along z must stay empty.
        assertNull(blocks.get(new BlockPos(12, 1, 11)));
    }

    @Test
    @Order(15)
    void warehouseLevelFiveKeepsTheEntranceLaneFree() {
        Map<BlockPos, BuildBlockEntry> blocks = WarehouseBlueprint.createWarehouse(BlockPos.ZERO, 5).getBlocks();
        // In level 5, 7,1,1 stays empty, while 10,1,0 is stone bricks.
        assertNull(blocks.get(new BlockPos(7, 1, 1)));
        assertEquals(Blocks.STONE_BRICKS, blocks.get(new BlockPos(10, 1, 0)).getBlockState().getBlock());
    }

    @Test
    @Order(16)
    void buildersHutUpgradeClickedTwiceIsPaidOnce() {
        placeAndFinish("builders_hut_placer", "38 63 -12");
        // The placer at 38,63,-12 puts the hut at the same (+3,+2,+3) offset as HUT, inside chunks
        // 2 and -1, which are owned.
        BlockPos hut = new BlockPos(41, 65, -9);
        game.run("/tp 41 64 -13");
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        assertTrue(says(game.run(".use 41 65 -9"), "BuildersHutScreen"));
        List<String> out = new ArrayList<>(game.run(".click screen.intelligentvillagers.builders_hut.upgrade"));
        out.addAll(game.run(".click screen.intelligentvillagers.builders_hut.upgrade"));
        game.run(".esc");
        assertTrue(says(out, "message.intelligentvillagers.upgrade.starting"), out.toString());
        // Two clicks cost exactly 5000. The balance is checked again after completion to show no
        // second charge arrived later.
        assertEquals(before - 5000, OnlineSafeCurrencyV39.getBalance(game.player()));
        for (int i = 0; i < 120 && CreativeModeUpgradeRegistry.getActiveTaskCount(game.level()) > 0; i++) game.run(".tick 10");
        assertEquals(2, ((BuildersHutBlockEntity) game.level().getBlockEntity(hut)).getUpgradeLevel());
        assertEquals(before - 5000, OnlineSafeCurrencyV39.getBalance(game.player()));
    }

    @Test
    @Order(17)
    void citizenTalksAgainAfterItsBuildPhaseIsCancelled() {
        game.run("/summon intelligentvillagers:citizen 44 64 -13");
        game.run(".tick");
        // The player still stands at 41,64,-13 from the previous test, so a search within 8
        // blocks, filtered on x = 44, finds the new citizen.
        CitizenEntity citizen = game.level().getEntitiesOfClass(CitizenEntity.class, game.player().getBoundingBox().inflate(8)).stream()
                .filter(c -> c.blockPosition().getX() == 44).findFirst().orElseThrow();
        BuildPhaseManager phase = new BuildPhaseManager(citizen, game.player(), game.level());
        phase.startBuildPhase("Hut", Map.of("stone", 4), 4);
        // The phase is started and cancelled directly. The chat then shows whether the citizen
        // still waits on it.
        phase.cancelBuildPhase();
        // The citizen's screen sends the line to the citizen.
        game.run(".interact " + citizen.getCitizenName());
        game.run(".type citizen");
        List<String> out = game.run(".click ui.intelligentvillagers.send");
        game.run(".esc");
        // After the cancel, a typed line must get the query_mode answer, not wait_build.
        assertFalse(says(out, "message.intelligentvillagers.citizen.wait_build"), out.toString());
        assertTrue(says(out, "message.intelligentvillagers.citizen.query_mode"), out.toString());
    }

    @Test
    @Order(18)
    void coordinatedBuildHandsOutAPlacedBlockOnlyOnce() {
        BuildBlueprint wall = new BuildBlueprint("Wall", new BlockPos(50, 64, 50), "two blocks");
        wall.addBlock(new BlockPos(50, 64, 50), Blocks.STONE.defaultBlockState());
        wall.addBlock(new BlockPos(51, 64, 50), Blocks.STONE.defaultBlockState());
        MultiCitizenCoordinator coordinator = new MultiCitizenCoordinator(wall, game.level());
        CitizenEntity citizen = citizen(false);
        coordinator.registerCitizen(citizen);
        coordinator.startCoordination();
        // Each assignment must name a block not yet completed, so the second differs from the
        // first. Once both are done, null is returned and construction counts as complete.
        BlockPos first = coordinator.assignNextBlock(citizen).getPosition();
        coordinator.markBlockCompleted(citizen, first);
        BlockPos second = coordinator.assignNextBlock(citizen).getPosition();
        assertNotEquals(first, second);
        coordinator.markBlockCompleted(citizen, second);
        assertNull(coordinator.assignNextBlock(citizen));
        assertTrue(coordinator.isConstructionComplete());
    }

    @Test
    @Order(19)
    void stoneHangingInTheAirIsNoSoundStructure() {
        BuildBlueprint ground = new BuildBlueprint("Row", new BlockPos(60, 64, 60), "stone on the ground");
        BuildBlueprint air = new BuildBlueprint("Row", new BlockPos(60, 90, 60), "stone in the air");
        // Eight stones at x 60, 62, …, 74, with one-block gaps: one row at y 64 and the same row
        // at y 90.
        for (int x = 60; x < 76; x += 2) {
            ground.addBlock(new BlockPos(x, 64, 60), Blocks.STONE.defaultBlockState());
            air.addBlock(new BlockPos(x, 90, 60), Blocks.STONE.defaultBlockState());
        }
        assertTrue(new StructuralValidator(game.level(), ground).validateStructure());
        StructuralValidator validator = new StructuralValidator(game.level(), air);
        // On failure, the validator's warnings are shown as the message.
        assertFalse(validator.validateStructure(), validator.getWarningsString());
    }

    @Test
    @Order(20)
    void blueprintWithItsBuildersLoadsBackItsBlocks() {
        BlueprintWithCitizens saved = new BlueprintWithCitizens("Porch", new BlockPos(30, 64, 30), "steps and a window");
        saved.addCitizen("Anna");
        BlockState step = Blocks.OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.EAST);
        saved.addBlockWithCitizen(new BlockPos(30, 64, 30), step, 100, BuildBlockEntry.BlockCategory.SOLID, "Anna");
        saved.addBlockWithCitizen(new BlockPos(31, 65, 30), Blocks.GLASS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DECORATION, "Anna");

        BlueprintWithCitizens loaded = new BlueprintWithCitizens("Porch", new BlockPos(30, 64, 30), "steps and a window");
        // Round-trips through saveToNBT into a fresh instance. The stair's east facing and the
        // block order must come back unchanged.
        loaded.loadFromNBT(saved.saveToNBT());
        List<BuildBlockWithCitizen> blocks = loaded.getAllBlocksWithCitizens();
        assertEquals(step, blocks.get(0).getBlockState());
        assertEquals(Blocks.GLASS.defaultBlockState(), blocks.get(1).getBlockState());
    }

    /**
     * This test shares order 20 with the previous one. Both build their own blueprint and depend
     * on neither the world nor each other.
     */
    @Test
    @Order(20)
    void blueprintWithItsBuildersLoadsBackItsFinishedBlocks() {
        BlueprintWithCitizens saved = new BlueprintWithCitizens("Shed", new BlockPos(40, 64, 40), "two planks");
        saved.addCitizen("Anna");
        saved.addBlockWithCitizen(new BlockPos(40, 64, 40), Blocks.OAK_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID, "Anna");
        saved.addBlockWithCitizen(new BlockPos(41, 64, 40), Blocks.OAK_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID, "Anna");
        // Only the first block is completed before saving, so the load must keep one completed and
        // one open.
        saved.getAllBlocksWithCitizens().get(0).markCompleted();

        BlueprintWithCitizens loaded = new BlueprintWithCitizens("Shed", new BlockPos(40, 64, 40), "two planks");
        loaded.loadFromNBT(saved.saveToNBT());
        List<BuildBlockWithCitizen> blocks = loaded.getAllBlocksWithCitizens();
        assertTrue(blocks.get(0).isCompleted());
        assertFalse(blocks.get(1).isCompleted());
    }

    @Test
    @Order(21)
    void firstLevelSpyCenterAsksForItsOwnStone() {
        Map<String, Integer> materials = SpyCenterBlueprint.getRequiredResources(1);
        assertTrue(materials.containsKey("Polished Deepslate"), materials.toString());
        assertTrue(materials.containsKey("Stone Bricks"), materials.toString());
        // None of the later-level materials may be required at level 1, while level 5 does require
        // obsidian.
        for (String later : List.of("Blackstone", "Polished Blackstone Bricks", "Blackstone Slab", "Deepslate Bricks", "Redstone Block", "Obsidian")) {
            assertFalse(materials.containsKey(later), later);
        }
        assertTrue(SpyCenterBlueprint.getRequiredResources(5).containsKey("Obsidian"));
    }
}
