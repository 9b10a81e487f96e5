package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.screen.ResearchCenterScreen;
import com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S;
import com.fenravan.iv.world.entity.ScholarEntity;
import com.fenravan.iv.world.item.DetonatorItem;
import com.fenravan.iv.world.level.block.entity.ResearchCenterBlockEntity;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The detonator's frequency set on its screen and fired with the left button; C4 is placed only once a research
 * centre nearby, with a hired scholar, has finished the explosives research, and then blows up the ground.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class C4JobTest {
    /**
     * One world and one game serve every test of the class, so each ordered test starts where the
     * one before left off.
     */
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    @Order(1) // no research centre stands yet
    void detonatorScreenAndC4RefusedWithoutResearch() {
        // Without the research the detonator is refused and its screen never opens.
        String out = play("/give @s intelligentvillagers:detonator", ".use 2 63 2");
        assertTrue(out.contains("item.intelligentvillagers.detonator.requires_research"), out);
        assertTrue(!out.contains("DetonatorScreen"), out);

        play("/give @s intelligentvillagers:c4_explosive");
        // Slot 0 holds the detonator, so the C4 given next lands in slot 1.
        game.player().getInventory().selected = 1; // the 2 key: the C4 in hand
        out = play(".use 2 63 2");
        assertTrue(out.contains("item.intelligentvillagers.c4.requires_research"), out);
        // A use on the ground at y 63 would put the charge at y 64, and that block must still be
        // air.
        assertTrue(game.level().getBlockState(new net.minecraft.core.BlockPos(2, 64, 2)).is(Blocks.AIR), out);
    }

    @Test
    @Order(2)
    void explosivesResearchedByAHiredScholarThenC4PlacedAndDetonated() throws InterruptedException {
        String out = play("/setblock 6 64 6 intelligentvillagers:research_center", ".use 6 64 6",
                ".click screen.intelligentvillagers.research_center.branch_explosives");
        assertTrue(out.contains("(ResearchBranchScreen)"), out);
        // The branch screen draws its research nodes itself; a node clicked sends this.
        PacketDistributor.sendToServer(new ResearchStartC2S(new net.minecraft.core.BlockPos(6, 64, 6), "explosives_c4"));
        // The start request is handled on the next tick. The C4 research is refused while the
        // gunpowder research it needs is not done.
        out = play(".tick");
        assertTrue(out.contains("screen.intelligentvillagers.research.prerequisite_missing"), out);
        PacketDistributor.sendToServer(new ResearchStartC2S(new net.minecraft.core.BlockPos(6, 64, 6), "explosives_gunpowder"));
        out = play(".tick");
        // The gunpowder research has no prerequisite missing, so this refusal is for the empty
        // researcher list.
        assertTrue(out.contains("screen.intelligentvillagers.research.no_researchers"), out);
        play(".esc");

        // A citizen of a home is hired as researcher, walks over and becomes a scholar of the centre.
        play("/addv @s 100000", "/setblock -5 64 -5 intelligentvillagers:town_hall", "/setblock 8 64 8 intelligentvillagers:villagers_home",
                "/give @s minecraft:red_bed");
        var inventory = game.player().getInventory();
        // The detonator is in slot 0 and the C4 in slot 1, so the bed is in slot 2.
        inventory.selected = 2; // the 3 key: the bed in hand
        play(".place 2 63 7", ".use 8 64 8", ".click screen.intelligentvillagers.villagers_home.scan",
                ".tick 5", ".click screen.intelligentvillagers.villagers_home.rent_bed", ".tick 5", ".esc");
        out = play(".use 6 64 6", ".click screen.intelligentvillagers.research_center.hire_researcher", ".esc");
        assertTrue(out.contains("als Forscher eingestellt"), out);
        AABB around = new AABB(-40, 40, -40, 40, 90, 40);
        // Up to 40 rounds of 50 ticks, 2000 ticks at most, stopping as soon as one scholar exists
        // within the box.
        for (int i = 0; i < 40 && game.level().getEntitiesOfClass(ScholarEntity.class, around).isEmpty(); i++) game.run(".tick 50");
        assertEquals(1, game.level().getEntitiesOfClass(ScholarEntity.class, around).size(), "the hired citizen became a scholar");
        ResearchCenterBlockEntity centre = (ResearchCenterBlockEntity) game.level().getBlockEntity(new BlockPos(6, 64, 6));
        assertEquals(1, centre.getResearcherCount());

        // The scholars' knowledge comes a point a minute; the scene gives the centre what both researches cost.
        centre.addKnowledgePoints(3500);
        play("/give @s minecraft:gunpowder 12", "/give @s minecraft:charcoal 2", "/give @s minecraft:redstone 4",
                "/give @s minecraft:slime_ball 2", "/give @s minecraft:emerald 44", ".use 6 64 6");
        // Menu slot 36 + i is taken as hotbar slot i. Emeralds are skipped and stay with the
        // player.
        for (int i = 2; i < 9; i++) { // the materials shift-clicked from the hotbar into the chest
            if (!inventory.getItem(i).is(Items.EMERALD)) game.player().containerMenu.quickMoveStack(game.player(), 36 + i);
        }
        PacketDistributor.sendToServer(new ResearchStartC2S(new BlockPos(6, 64, 6), "explosives_gunpowder"));
        // The first tick delivers the start request, and the 3000 after it let the research run to
        // completion.
        out = play(".tick", ".tick 3000");
        assertTrue(out.contains("screen.intelligentvillagers.research.start"), out);
        assertTrue(centre.isResearchCompleted("explosives_gunpowder"), out);
        PacketDistributor.sendToServer(new ResearchStartC2S(new BlockPos(6, 64, 6), "explosives_c4"));
        play(".tick", ".tick 15000", ".esc");
        assertTrue(centre.isResearchCompleted("explosives_c4"));

        // The detonator research, then the detonator tuned on its screen.
        centre.addKnowledgePoints(1500);
        play("/give @s minecraft:redstone 4", "/give @s minecraft:gold_ingot 2", "/give @s minecraft:ender_pearl 1",
                "/give @s minecraft:emerald 16", ".use 6 64 6");
        for (int i = 2; i < 9; i++) {
            if (!inventory.getItem(i).is(Items.EMERALD)) game.player().containerMenu.quickMoveStack(game.player(), 36 + i);
        }
        PacketDistributor.sendToServer(new ResearchStartC2S(new BlockPos(6, 64, 6), "explosives_detonator"));
        play(".tick", ".tick 8000", ".esc");
        assertTrue(centre.isResearchCompleted("explosives_detonator"));
        inventory.selected = 0; // the detonator
        out = play(".use 2 63 2", ".type 0", ".click screen.intelligentvillagers.detonator.confirm");
        assertTrue(out.contains("DetonatorScreen"), out);
        // With frequency 0 the confirm leaves the screen open, so no closed message appears.
        assertTrue(!out.contains("[screen closed] screen.intelligentvillagers.detonator.title"), "frequency 0 is not taken: " + out);
        out = play(".esc", ".use 2 63 2", ".type 42", ".click screen.intelligentvillagers.detonator.confirm");
        assertTrue(out.contains("[screen closed] screen.intelligentvillagers.detonator.title"), out);
        // The frequency is read back from the stack in slot 0.
        assertEquals(42, DetonatorItem.getFrequency(inventory.getItem(0)));
        game.run(".tick");
        // The left button press is posted on the event bus as the client's mouse input would post
        // it. Its messages show up on the next tick.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        out = String.join("\n", game.run(".tick"));
        // No charge is placed yet, so the detonator reports none on frequency 42.
        assertTrue(out.contains("Kein C4 auf Frequenz") && out.contains("42"), out);

        // Now the C4 goes onto the ground in front and the detonator's left click blows it up.
        play("/tp 20 64 20", "/give @s intelligentvillagers:c4_explosive");
        inventory.selected = 1; // the C4
        out = play(".use 22 63 22");
        assertTrue(out.contains("message.intelligentvillagers.c4.placed"), out);
        inventory.selected = 0; // the detonator tuned to 42
        // The guard is waited out in real time with a sleep rather than in ticks.
        Thread.sleep(500); // the player's next click, past the detonator's half-second guard
        game.run(".tick");
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        out = String.join("\n", game.run(".tick"));
        assertTrue(out.contains("message.intelligentvillagers.c4.detonated"), out);
        assertTrue(game.level().getBlockState(new BlockPos(22, 63, 22)).isAir(), "the ground under the charge is blown away");
    }

    @Test
    @Order(3)
    void backButtonOnAShortWindowGoesBackEvenWithTheTreeRunningOnBelowIt() {
        // At GUI scale 2 the window is 240 px high, so the tree's third node lies hidden under the Back button.
        game.run("/tp 6 64 3");
        // The scale is put back to 1 in the finally block, even when an assertion fails.
        Minecraft.getInstance().getWindow().setGuiScale(2);
        try {
            String out = play(".use 6 64 6", ".click screen.intelligentvillagers.research_center.branch_explosives",
                    ".click screen.intelligentvillagers.research.back", ".tick");
            assertTrue(Minecraft.getInstance().screen instanceof ResearchCenterScreen, out);
            // A click landing on the hidden node would start a research, and none may start.
            assertTrue(!out.contains("screen.intelligentvillagers.research.start"), "no research started: " + out);
        } finally {
            Minecraft.getInstance().getWindow().setGuiScale(1);
        }
    }
}
