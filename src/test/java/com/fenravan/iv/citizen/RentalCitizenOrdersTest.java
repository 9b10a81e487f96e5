/*
 * Boots one game in a temporary world and rents a single villager as a citizen, then drives that
 * citizen through many orders, each test at its own coordinates. The game, level, citizen and rent
 * output are static and shared, so a test resets only what scene resets: the citizen's inventory
 * and the positions of the citizen and the owner. Each test places blocks, mobs or items and sends
 * an order through order, which ticks until a condition holds. It then checks the inventory,
 * blocks, entities or the citizen's build state. One test gets its answers from a local Ollama
 * server.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.registry.BellRegistry;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Ollama;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A rented citizen takes its owner's orders in chat and carries them out in the level: each test
 * sets a scene, gives one order and ticks until its result is in the level or the citizen's
 * inventory.
 */
class RentalCitizenOrdersTest {
    /**
     * Static, so the one world lives for the whole class; JUnit deletes it after all tests have
     * run.
     */
    @TempDir
    static Path world;
    static Main game;
    static ServerLevel level;
    static RentalCitizenEntity citizen;
    /** What reached the player while renting the citizen. */
    static List<String> rent;

    @BeforeAll
    static void rentACitizen() {
        game = Main.boot(world);
        level = game.level();
        // The newcomer's intro holds the player in place until it is skipped.
        for (int tick = 0; tick < 600 && game.run(".tick 20").stream().noneMatch(line -> line.contains("intro.skip")); tick += 20) { }
        // The loop above ticks in steps of 20, for at most 600 ticks, until a line names
        // intro.skip; the click is sent either way.
        game.run(".click screen.intelligentvillagers.intro.skip");
        // 4000 V covers one rental of 3200 and leaves 800, short of a second one; the next test
        // depends on that balance.
        game.run("/addv " + game.player().getScoreboardName() + " 4000");
        game.run("/summon minecraft:villager 0 64 2");
        // The rent screen shows 1 day; a 0 typed after it makes 10 days, 3200 V.
        rent = new ArrayList<>(game.run(".interact minecraft:villager"));
        rent.addAll(game.run(".type 0"));
        rent.addAll(game.run(".click screen.intelligentvillagers.rental_citizen.confirm"));
        game.run(".tick");
        // The box spans one block around the summon point 0, 64, 2; getFirst throws if the rent
        // did not turn the villager into a citizen.
        citizen = level.getEntitiesOfClass(RentalCitizenEntity.class, new AABB(-1, 63, 1, 1, 66, 3)).getFirst();
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void rightClickOnAVillagerOpensTheRentScreenWhichRentsItOrRefusesTooLittleMoney() {
        // rent holds the lines from interact, type and confirm together, so the screen and the
        // hire message may come from any of the three.
        assertTrue(rent.stream().anyMatch(line -> line.contains("(RentalCitizenScreen)")), rent.toString());
        assertTrue(rent.stream().anyMatch(line -> line.contains("rental.hired")), rent.toString());
        assertEquals(game.player().getUUID(), citizen.getOwnerUUID());

        // 800 V are left: ten days more are refused and the villager stays a villager.
        game.run("/tp 0 64 58");
        // This villager is 58 blocks south of the first one, so the boxes below hold only it.
        game.run("/summon minecraft:villager 2 64 60");
        List<String> seen = new ArrayList<>(game.run(".interact minecraft:villager"));
        assertTrue(seen.stream().anyMatch(line -> line.contains("(RentalCitizenScreen)")), seen.toString());
        game.run(".type 0");
        seen.addAll(game.run(".click screen.intelligentvillagers.rental_citizen.confirm"));
        seen.addAll(game.run(".tick"));
        // A second rental would need 3200 V against the 800 left after the first.
        assertTrue(seen.stream().anyMatch(line -> line.contains("rental.not_enough_money")), seen.toString());
        assertEquals(1, level.getEntitiesOfClass(Villager.class, new AABB(1, 63, 59, 3, 66, 61)).size());
        // No citizen appears in the box, so the refused rent changed nothing there.
        assertTrue(level.getEntitiesOfClass(RentalCitizenEntity.class, new AABB(1, 63, 59, 3, 66, 61)).isEmpty());
    }

    /** The citizen and the owner stand at x, z with an empty inventory; what the citizen carries is given. */
    private static void scene(int x, int z, ItemStack... carried) {
        // Clearing first keeps items from an earlier test out of this one, since all tests share
        // the citizen.
        citizen.getInventory().clearContent();
        for (ItemStack stack : carried) citizen.getInventory().addItem(stack);
        // The +0.5 puts the citizen at the block's centre; the owner stands two blocks north, at z
        // - 2.
        citizen.teleportTo(x + 0.5, 64, z + 0.5);
        game.run("/tp " + x + " 64 " + (z - 2));
    }

    /** Plays the order and then ticks until {@code done} holds or the ticks run out; returns all that reached the owner. */
    private static List<String> order(String text, int maxTicks, java.util.function.BooleanSupplier done) {
        List<String> seen = new ArrayList<>(game.run(text));
        // done is checked before each 20-tick step, so with maxTicks 400 at most 20 steps run, and
        // a condition that already holds runs none.
        for (int tick = 0; tick < maxTicks && !done.getAsBoolean(); tick += 20) seen.addAll(game.run(".tick 20"));
        // Forty more ticks always follow, so messages sent as the order ends are caught even when
        // done held early.
        seen.addAll(game.run(".tick 40"));
        return seen;
    }

    private static int carried(Item item) {
        return citizen.getInventory().countItem(item);
    }

    private static void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        // betweenClosed includes both corners, so equal coordinates fill a single column, row or
        // block.
        for (BlockPos pos : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) level.setBlockAndUpdate(pos, block.defaultBlockState());
    }

    @Test
    void craftsShearsAndShearsSheepForWool() {
        // Two iron ingots are all shears need; the citizen starts without shears and must hold
        // exactly the pair it crafts.
        scene(20, 0, new ItemStack(Items.IRON_INGOT, 2));
        game.run("/summon minecraft:sheep 21 64 0");
        game.run("/summon minecraft:sheep 20 64 1");
        List<String> seen = order("gather 2 wool", 400, () -> carried(Items.WHITE_WOOL) >= 2);
        assertTrue(carried(Items.WHITE_WOOL) >= 2, seen.toString());
        assertEquals(1, carried(Items.SHEARS));
        assertTrue(level.getEntitiesOfClass(Sheep.class, new AABB(18, 62, -2, 23, 67, 3)).stream().anyMatch(Sheep::isSheared));
        assertEquals(RentalCitizenBuildManager.BuildState.COMPLETED, RentalCitizenBuildManager.get(citizen).getState(), seen.toString());
    }

    @Test
    void waitsForASheepWithWoolAsItSaysItWill() {
        scene(0, 110, new ItemStack(Items.SHEARS));
        // done never holds, so all 700 ticks run with no sheep near; the citizen must still be
        // waiting in ANIMAL_WORK rather than dropping the order.
        List<String> seen = order("gather 1 wool", 700, () -> false);
        assertEquals(RentalCitizenBuildManager.BuildState.ANIMAL_WORK, RentalCitizenBuildManager.get(citizen).getState(), seen.toString());
        game.run("/summon minecraft:sheep 1 64 110");
        // .tick only advances the game; the wait that follows lets the citizen reach the new sheep
        // one block east.
        seen = order(".tick", 400, () -> carried(Items.WHITE_WOOL) >= 1);
        assertTrue(carried(Items.WHITE_WOOL) >= 1, seen.toString());
    }

    @Test
    void craftsASwordAtANearbyTableFromIngotsAndALog() {
        scene(20, 40, new ItemStack(Items.IRON_INGOT, 2), new ItemStack(Items.OAK_LOG));
        // The table is four blocks east of the citizen, so the citizen has to go to it.
        level.setBlockAndUpdate(new BlockPos(24, 64, 40), Blocks.CRAFTING_TABLE.defaultBlockState());
        // The wait ends once the state leaves CRAFTING, whether or not the sword was made; the
        // assertions tell which.
        List<String> seen = order("craft 1 iron sword", 400,
                () -> RentalCitizenBuildManager.get(citizen).getState() != RentalCitizenBuildManager.BuildState.CRAFTING);
        assertEquals(1, carried(Items.IRON_SWORD), seen.toString());
        assertEquals(0, carried(Items.IRON_INGOT));
        assertEquals(3, carried(Items.STICK), "two of the four planks give four sticks, one goes into the sword");
    }

    @Test
    void milksACowIntoACarriedBucket() {
        scene(20, 20, new ItemStack(Items.BUCKET));
        game.run("/summon minecraft:cow 21 64 20");
        List<String> seen = order("milk a cow", 400, () -> carried(Items.MILK_BUCKET) >= 1);
        assertEquals(1, carried(Items.MILK_BUCKET), seen.toString());
        // The empty bucket is used up, because it turns into the milk bucket.
        assertEquals(0, carried(Items.BUCKET));
    }

    @Test
    void brushesAScuteOffAnArmadillo() {
        scene(40, 0, new ItemStack(Items.BRUSH));
        game.run("/summon minecraft:armadillo 42 64 0");
        List<String> seen = order("brush an armadillo", 400, () -> carried(Items.ARMADILLO_SCUTE) >= 1);
        assertEquals(1, carried(Items.ARMADILLO_SCUTE), seen.toString());
        assertEquals(1, carried(Items.BRUSH), "the brush is kept");
    }

    @Test
    void huntsAZombieInFullGear() {
        // A full iron set plus a sword, a bow and 16 arrows; scene puts them in the inventory, not
        // on the body.
        scene(-20, 0, new ItemStack(Items.IRON_HELMET), new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.IRON_LEGGINGS),
                new ItemStack(Items.IRON_BOOTS), new ItemStack(Items.IRON_SWORD), new ItemStack(Items.BOW), new ItemStack(Items.ARROW, 16));
        game.run("/summon minecraft:zombie -19 64 1");
        // Kept so the check can poll this zombie after it dies and leaves the level.
        Zombie zombie = level.getEntitiesOfClass(Zombie.class, new AABB(-21, 62, -1, -17, 67, 3)).getFirst();
        List<String> seen = order("hunt 1 zombie", 600, () -> !zombie.isAlive());
        assertFalse(zombie.isAlive(), seen.toString());
        // The chestplate is now worn, so the citizen equipped the gear it carried.
        assertTrue(citizen.getItemBySlot(net.minecraft.world.entity.EquipmentSlot.CHEST).is(Items.IRON_CHESTPLATE));
        // A progress count of one hunted out of one must reach the owner.
        assertTrue(seen.stream().anyMatch(line -> line.contains("1/1")), seen.toString());
    }

    @Test
    void deliversGatheredStoneIntoTheAssignedStorage() {
        scene(0, 20);
        level.setBlockAndUpdate(new BlockPos(0, 64, 22), Blocks.CHEST.defaultBlockState());
        fill(2, 64, 20, 3, 64, 20, Blocks.STONE);
        // The owner looks at the chest from the south and names it as storage.
        game.run("/tp 0.5 64 24.5");
        // Yaw 180 faces north, from z 24.5 toward the chest at z 22, and pitch 40 tilts the view
        // down onto it.
        game.player().setYRot(180.0F);
        game.player().setXRot(40.0F);
        game.run(".tick");
        List<String> assigned = game.run("use this storage");
        List<String> seen = order("gather 2 cobblestone", 600,
                () -> RentalCitizenBuildManager.get(citizen).getState() == RentalCitizenBuildManager.BuildState.COMPLETED);
        Container chest = (Container) level.getBlockEntity(new BlockPos(0, 64, 22));
        // Counts across every slot, since the two cobblestone may land in one stack or in several.
        int stored = 0;
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            if (chest.getItem(slot).is(Items.COBBLESTONE)) stored += chest.getItem(slot).getCount();
        }
        assertEquals(2, stored, assigned + " " + seen);
        // None stays in the inventory, so all the mined stone went into the chest.
        assertEquals(0, carried(Items.COBBLESTONE));
        // Otherwise the shared citizen would still have this chest as its storage in later tests.
        game.run("remove the storage assignment");
    }

    @Test
    void fetchesWoodAndDropsItAtTheOwnersFeet() {
        scene(-40, 0);
        // Two logs stacked at -39, 64..65, 1 next to the citizen; both must be taken to fill the
        // order.
        fill(-39, 64, 1, -39, 65, 1, Blocks.OAK_LOG);
        List<String> seen = order("bring me 2 wood", 400,
                () -> RentalCitizenBuildManager.get(citizen).getState() == RentalCitizenBuildManager.BuildState.COMPLETED);
        // The box reaches about four blocks around the owner at -40, 64, -2 and sums the counts of
        // every oak log item lying there.
        int dropped = level.getEntitiesOfClass(ItemEntity.class, new AABB(-44, 60, -6, -36, 70, 4), e -> e.getItem().is(Items.OAK_LOG))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
        // Exactly two, with none left in the inventory, so the citizen dropped everything it
        // fetched.
        assertEquals(2, dropped, seen.toString());
        assertEquals(0, carried(Items.OAK_LOG));
        assertTrue(level.getBlockState(new BlockPos(-39, 65, 1)).isAir());
    }

    @Test
    void leavesALogOnLandAnotherPlayerOwns() {
        scene(0, 80);
        BlockPos log = new BlockPos(2, 64, 80);
        level.setBlockAndUpdate(log, Blocks.OAK_LOG.defaultBlockState());
        // A new random UUID, not the player's, now owns the log's chunk.
        ChunkOwnership.transferChunkOwnership(new ChunkPos(log), UUID.randomUUID());
        // The wait ends once the state leaves GATHERING; the log must still stand and nothing may
        // be carried.
        List<String> seen = order("gather 1 wood", 400,
                () -> RentalCitizenBuildManager.get(citizen).getState() != RentalCitizenBuildManager.BuildState.GATHERING);
        assertTrue(level.getBlockState(log).is(Blocks.OAK_LOG), seen.toString());
        assertEquals(0, carried(Items.OAK_LOG));
    }

    @Test
    void walksToAKnownVillageBellAndTakesItDown() {
        scene(58, -10);
        // The owner hangs a bell far outside the citizen's gathering radius; the bell registry learns of it.
        game.run("/give @s minecraft:bell");
        // The bell ends up at 58, 64, -50, forty blocks north of the citizen.
        game.run(".place 58 63 -50");
        BlockPos bell = new BlockPos(58, 64, -50);
        // Placing the bell alone registered it, and the order below has to find it through that
        // registry.
        assertTrue(BellRegistry.get(level).isKnown(bell));
        List<String> seen = order("get me 1 minecraft:bell", 1200, () -> carried(Items.BELL) >= 1);
        assertEquals(1, carried(Items.BELL), seen.toString());
        assertTrue(level.getBlockState(bell).isAir());
        // Taking the bell down removes it from the registry as well.
        assertFalse(BellRegistry.get(level).isKnown(bell));
        // The citizen names the bell's position when it sets out.
        assertTrue(seen.stream().anyMatch(line -> line.contains("Walking to the village at 58, 64, -50")), seen.toString());
    }

    @Test
    void walksToSandTheSurfaceMapKnowsAndDigsIt() {
        scene(58, 10);
        game.run("/give @s minecraft:sand 2");
        game.run(".place 58 63 50");
        game.run(".place 59 63 50");
        game.run(".tick 100");
        List<String> seen = order("gather 2 sand", 1200, () -> carried(Items.SAND) >= 2);
        assertEquals(2, carried(Items.SAND), seen.toString());
        assertTrue(level.getBlockState(new BlockPos(58, 64, 50)).isAir());
        // Only a prefix is matched, so a walk to either sand block, at x 58 or 59, passes.
        assertTrue(seen.stream().anyMatch(line -> line.contains("Walking to the sand at 5")), seen.toString());
    }

    @Test
    void findsExposedClayBeyondTheGatheringRadius() {
        scene(-58, 10);
        level.setBlockAndUpdate(new BlockPos(-58, 63, 50), Blocks.CLAY.defaultBlockState());
        // A single clay block forty blocks away must yield all four balls, as a vanilla clay block
        // drops four.
        List<String> seen = order("gather 4 clay", 1200, () -> carried(Items.CLAY_BALL) >= 4);
        assertEquals(4, carried(Items.CLAY_BALL), seen.toString());
        assertTrue(level.getBlockState(new BlockPos(-58, 63, 50)).isAir());
    }

    @Test
    void cutsATrunkTallerThanItsReach() {
        scene(-58, -30, new ItemStack(Items.DIRT, 4));
        // Six logs from y 64 to 69, two blocks east, topped by a 3 by 3 layer of leaves at y 70;
        // the four dirt are what the citizen can stand on to reach the upper logs.
        fill(-56, 64, -30, -56, 69, -30, Blocks.OAK_LOG);
        fill(-57, 70, -31, -55, 70, -29, Blocks.OAK_LEAVES);
        List<String> seen = order("gather 6 wood", 1200,
                () -> RentalCitizenBuildManager.get(citizen).getState() != RentalCitizenBuildManager.BuildState.GATHERING);
        // All six logs, so the ones out of reach from the ground were cut too.
        assertEquals(6, carried(Items.OAK_LOG), seen.toString());
        // The block it stood on is taken down again.
        assertEquals(4, carried(Items.DIRT));
        // Below 65 means the citizen came back down to the ground at y 64.
        assertTrue(citizen.getY() < 65, "citizen at " + citizen.blockPosition());
    }

    @Test
    void buildsABuildersHutFromTheMaterialsItCarries() {
        // The three plank stacks add up to 148; the 16 dirt are for standing on while setting high
        // blocks, and none may be left in the area afterwards.
        scene(-30, 45, new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.OAK_PLANKS, 64), new ItemStack(Items.OAK_PLANKS, 20),
                new ItemStack(Items.OAK_STAIRS, 64), new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("intelligentvillagers:roof_clay_tile")), 48),
                new ItemStack(Items.CHEST, 2), new ItemStack(Items.CRAFTING_TABLE), new ItemStack(Items.GLASS_PANE, 6),
                new ItemStack(Items.OAK_DOOR, 2), new ItemStack(Items.OAK_SLAB),
                new ItemStack(BuiltInRegistries.ITEM.get(ResourceLocation.parse("intelligentvillagers:builders_hut"))), new ItemStack(Items.DIRT, 16));
        List<String> seen = order("build a builders hut", 3000,
                () -> RentalCitizenBuildManager.get(citizen).getState() != RentalCitizenBuildManager.BuildState.BUILDING);
        assertTrue(seen.stream().anyMatch(line -> line.contains("Finished building builders_hut.")), seen.toString());
        assertEquals(RentalCitizenBuildManager.BuildState.COMPLETED, RentalCitizenBuildManager.get(citizen).getState(), seen.toString());
        assertTrue(level.getBlockState(new BlockPos(-27, 71, 46)).is(Blocks.OAK_SLAB), "the ridge is set from blocks stood on");
        // Scans the 9 by 9 by 9 box x -31..-23, y 64..72, z 42..50 for any dirt left behind.
        for (BlockPos pos : BlockPos.betweenClosed(-31, 64, 42, -23, 72, 50)) assertFalse(level.getBlockState(pos).is(Blocks.DIRT), "left at " + pos);
    }

    @Test
    void brewsAHealingPotionAtABrewingStand() {
        // A water bottle, nether wart and a glistering melon slice are the vanilla path to
        // healing, and the blaze powder fuels the stand.
        scene(-50, 58, PotionContents.createItemStack(Items.POTION, Potions.WATER), new ItemStack(Items.BLAZE_POWDER),
                new ItemStack(Items.NETHER_WART), new ItemStack(Items.GLISTERING_MELON_SLICE));
        level.setBlockAndUpdate(new BlockPos(-48, 64, 58), Blocks.BREWING_STAND.defaultBlockState());
        ItemStack healing = PotionContents.createItemStack(Items.POTION, Potions.HEALING);
        List<String> seen = order("brew 1 potion of healing", 1200,
                () -> RentalCitizenBuildManager.get(citizen).getState() != RentalCitizenBuildManager.BuildState.BREWING_POTION);
        // Exactly one potion item, so the water bottle became the brew rather than a second
        // bottle.
        assertEquals(1, carried(Items.POTION), seen.toString());
        boolean brewed = false;
        // Water and healing potions are both the POTION item, so the check compares components
        // slot by slot.
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            brewed |= ItemStack.isSameItemSameComponents(healing, citizen.getInventory().getItem(slot));
        }
        assertTrue(brewed, seen.toString());
    }

    @Test
    void huntsACowForBeefAndPicksUpAnEgg() {
        scene(-50, -58);
        game.run("/summon minecraft:cow -48 64 -58");
        List<String> seen = order("gather 1 beef", 600, () -> carried(Items.BEEF) >= 1);
        assertEquals(1, carried(Items.BEEF), seen.toString());
        // The beef comes from killing the cow, so no cow remains within ten blocks.
        assertTrue(level.getEntitiesOfClass(Cow.class, new AABB(-60, 60, -68, -40, 70, -48)).isEmpty());
        // A second scene clears the beef from the inventory and moves the citizen and the owner 20
        // blocks east.
        scene(-30, -58);
        // The egg lies as an item entity 2.5 blocks east of the citizen's new spot, to be picked
        // up.
        level.addFreshEntity(new ItemEntity(level, -27.5, 64, -57.5, new ItemStack(Items.EGG)));
        seen = order("collect 1 egg", 400, () -> carried(Items.EGG) >= 1);
        assertEquals(1, carried(Items.EGG), seen.toString());
    }

    @Test
    void pausesResumesAndReplacesARunningOrder() {
        scene(50, -58, new ItemStack(Items.SHEARS));
        // The citizen has shears but no sheep is near, so the wool order is still running when the
        // pause arrives.
        game.run("gather 2 wool");
        List<String> paused = game.run("pause the order");
        // The reply names the order with wool resolved to white_wool.
        assertTrue(paused.stream().anyMatch(line -> line.contains("paused and saved: gather 2 white_wool")), paused.toString());
        assertEquals(RentalCitizenBuildManager.BuildState.IDLE, RentalCitizenBuildManager.get(citizen).getState());
        List<String> resumed = game.run("resume work");
        assertTrue(resumed.stream().anyMatch(line -> line.contains("resuming this order: gather 2 white_wool")), resumed.toString());
        // A replacement order runs at once; the wool order waits for 'resume work' again.
        List<String> replaced = order("gather 1 dirt instead", 200, () -> carried(Items.DIRT) >= 1);
        assertEquals(1, carried(Items.DIRT), replaced.toString());
        resumed = game.run("resume work");
        // After the dirt order, resuming brings back the saved wool order.
        assertTrue(resumed.stream().anyMatch(line -> line.contains("gather 2 white_wool")), resumed.toString());
        // 'stop', the word the citizen offers, pauses too.
        paused = game.run("stop");
        assertTrue(paused.stream().anyMatch(line -> line.contains("paused and saved: gather 2 white_wool")), paused.toString());
    }

    @Test
    void makesCharcoalInAFurnace() {
        scene(0, -20, new ItemStack(Items.OAK_LOG, 3));
        level.setBlockAndUpdate(new BlockPos(1, 64, -20), Blocks.FURNACE.defaultBlockState());
        List<String> seen = order("make 1 charcoal", 600, () -> carried(Items.CHARCOAL) >= 1);
        assertEquals(1, carried(Items.CHARCOAL), seen.toString());
    }

    @Test
    void minesOreFromABranchBelowTheShaftAndClimbsBackOut() {
        // A block of stone 5 wide, 11 deep and 22 high, y 40..61, under the citizen at -20, -20,
        // with coal ore placed inside it at -21, 48, -25.
        fill(-22, 40, -28, -18, 61, -18, Blocks.STONE);
        level.setBlockAndUpdate(new BlockPos(-21, 48, -25), Blocks.COAL_ORE.defaultBlockState());
        scene(-20, -20, new ItemStack(Items.IRON_PICKAXE), new ItemStack(Items.LADDER, 32));
        List<String> seen = order("get me 1 coal", 1200,
                () -> RentalCitizenBuildManager.get(citizen).getState() == RentalCitizenBuildManager.BuildState.COMPLETED);
        assertEquals(1, carried(Items.COAL), seen.toString());
        assertTrue(level.getBlockState(new BlockPos(-21, 48, -25)).isAir());
        // Air at -20, 49, -22 shows a corridor dug toward lower z, from the shaft at -20, -20
        // toward the ore.
        assertTrue(level.getBlockState(new BlockPos(-20, 49, -22)).isAir(), "the branch corridor runs north");
        // A ladder left in the shaft at y 55 is what the citizen climbed back out by.
        assertTrue(level.getBlockState(new BlockPos(-20, 55, -20)).is(Blocks.LADDER));
        assertTrue(citizen.getY() >= 64, "citizen at " + citizen.blockPosition() + " " + seen);
    }

    @Test
    void climbsOutOfTheShaftBeforeDroppingEverythingAndCutsAStairWithoutBlocks() {
        // Stone from y 40 to 61 under the citizen at -40, -40, with no ore placed in it, so the
        // order keeps the citizen digging down.
        fill(-42, 40, -50, -38, 61, -38, Blocks.STONE);
        scene(-40, -40, new ItemStack(Items.IRON_PICKAXE));
        List<String> seen = new ArrayList<>(game.run("get me 1 raw iron"));
        // Ticks in steps of 5, for at most 300 ticks, until the citizen is at y 56 or lower,
        // inside the shaft.
        for (int i = 0; i < 60 && citizen.getY() > 56; i++) seen.addAll(game.run(".tick 5"));
        assertTrue(citizen.getY() <= 56, "citizen at " + citizen.blockPosition() + " " + seen);
        // With no stone or dirt left to stand on, the way up is a stair cut into the rock.
        seen.addAll(game.run("drop 64 cobblestone"));
        seen.addAll(game.run("drop 64 dirt"));
        // Dropping everything includes the pickaxe; done waits until the pickaxe is gone, and the
        // checks below show the drop happened only after the climb out.
        seen.addAll(order("drop everything", 1200, () -> carried(Items.IRON_PICKAXE) == 0));
        assertTrue(citizen.getY() >= 63, "citizen at " + citizen.blockPosition() + " " + seen);
        // The shaft is at z -40, so a z below -41 means the stair runs north, away from it.
        assertTrue(citizen.getZ() < -41, "the stair leads away from the shaft: " + citizen.blockPosition());
        assertEquals(0, carried(Items.IRON_PICKAXE), "dropped once out");
        assertFalse(level.getEntitiesOfClass(ItemEntity.class, citizen.getBoundingBox().inflate(2),
                e -> e.getItem().is(Items.IRON_PICKAXE)).isEmpty(), "the pickaxe lies where the citizen came out");
    }

    @Test
    void carriesOutAnOrderTheModelProposesOnceTheModelReadsTheOwnersReplyAsYes() throws Exception {
        scene(40, -40);
        level.setBlockAndUpdate(new BlockPos(41, 64, -40), Blocks.STONE.defaultBlockState());
        // The stand-in Ollama says back what it heard: a line ending in a control marker becomes the model's proposal,
        // and then its reading of the owner's reply to it.
        try (Ollama ollama = startOllama()) {
            // The reply comes from another thread, so untilSeen keeps ticking; the proposal must
            // reach the owner as a yes/no question.
            List<String> offer = untilSeen("[[IV_ACTION|GATHER|minecraft:cobblestone|1]]", "(yes/no)");
            assertTrue(offer.stream().anyMatch(line -> line.contains("gather 1 minecraft:cobblestone? (yes/no)")), offer.toString());
            List<String> seen = untilSeen("[[IV_REPLY|CONFIRM_PENDING]]", "Gathering 1");
            // The confirmed order runs, and the wait ends once the cobblestone from the stone one
            // block east is carried.
            seen.addAll(order(".tick", 200, () -> carried(Items.COBBLESTONE) >= 1));
            assertEquals(1, carried(Items.COBBLESTONE), seen.toString());
            assertTrue(level.getBlockState(new BlockPos(41, 64, -40)).isAir());
        }
    }

    /** Ollama's address is shared by every program's tests on this machine; another may hold it for a moment. */
    private static Ollama startOllama() throws Exception {
        // Up to 301 tries, 100 ms apart, about 30 seconds, before the last BindException is
        // rethrown; other failures pass straight out.
        for (int attempt = 0; ; attempt++) {
            try {
                return Ollama.start("llama3.2");
            } catch (java.net.BindException busy) {
                if (attempt == 300) throw busy;
                Thread.sleep(100);
            }
        }
    }

    /** Plays the line, then ticks (the model answers on its own thread) until a line holding {@code expected} arrived. */
    private static List<String> untilSeen(String line, String expected) throws InterruptedException {
        List<String> seen = new ArrayList<>(game.run(line));
        // At most 100 rounds of a 50 ms sleep and one tick, about five seconds; the list comes
        // back even if expected never arrived, so the caller's assertion prints it.
        for (int i = 0; i < 100 && seen.stream().noneMatch(l -> l.contains(expected)); i++) {
            Thread.sleep(50);
            seen.addAll(game.run(".tick"));
        }
        return seen;
    }

    @Test
    void refusesAZeroAmountAnUnsafeHuntTargetAndATypo() {
        scene(40, 40);
        List<String> zero = game.run("gather 0 cobblestone");
        // The refusal comes back from the same call and names the allowed range, which zero is
        // outside.
        assertTrue(zero.stream().anyMatch(line -> line.contains("1–64")), zero.toString());
        List<String> unsafe = game.run("hunt 2 villagers");
        // Villagers are refused as a hunt target, and the reply points to zombies.
        assertTrue(unsafe.stream().anyMatch(line -> line.contains("zombies")), unsafe.toString());
        List<String> typo = game.run("gather 2 cobblestne");
        // The misspelled item gets a suggestion that spells out the corrected order.
        assertTrue(typo.stream().anyMatch(line -> line.contains("'gather 2 cobblestone'")), typo.toString());
        // After the three refusals, no chat session is left open waiting for an answer.
        assertFalse(RentalCitizenBuildManager.get(citizen).shouldKeepChatSessionOpen());
    }
}

