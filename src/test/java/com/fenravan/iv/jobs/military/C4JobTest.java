package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S;
import com.fenravan.iv.world.item.DetonatorItem;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/**
 * The detonator's frequency set on its screen and fired with the left button; C4 is placed only once a research
 * centre nearby has finished its research.
 */
class C4JobTest {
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
    void detonatorTunedOnItsScreenAndC4RefusedWithoutResearch() {
        String out = play("/give @s intelligentvillagers:detonator", ".use 2 63 2", ".type 0",
                ".click screen.intelligentvillagers.detonator.confirm");
        assertTrue(out.contains("DetonatorScreen"), out);
        assertTrue(!out.contains("[screen closed] screen.intelligentvillagers.detonator.title"), "frequency 0 is not taken: " + out);
        out = play(".esc", ".use 2 63 2", ".type 42", ".click screen.intelligentvillagers.detonator.confirm");
        assertTrue(out.contains("[screen closed] screen.intelligentvillagers.detonator.title"), out);
        assertEquals(42, DetonatorItem.getFrequency(game.player().getInventory().getItem(0)));

        play("/give @s intelligentvillagers:c4_explosive");
        game.player().getInventory().selected = 1; // the 2 key: the C4 in hand
        out = play(".use 2 63 2");
        assertTrue(out.contains("item.intelligentvillagers.c4.requires_research"), out);
        assertTrue(game.level().getBlockState(new net.minecraft.core.BlockPos(2, 64, 2)).is(Blocks.AIR), out);

        game.player().getInventory().selected = 0; // the 1 key: the detonator in hand
        game.run(".tick");
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        out = String.join("\n", game.run(".tick"));
        assertTrue(out.contains("Kein C4 auf Frequenz") && out.contains("42"), out);
    }

    @Test
    void explosivesResearchRefusedOutOfOrderAndWithoutResearchers() {
        String out = play("/setblock 6 64 6 intelligentvillagers:research_center", ".use 6 64 6",
                ".click screen.intelligentvillagers.research_center.branch_explosives");
        assertTrue(out.contains("(ResearchBranchScreen)"), out);
        // The branch screen draws its research nodes itself; a node clicked sends this.
        PacketDistributor.sendToServer(new ResearchStartC2S(new net.minecraft.core.BlockPos(6, 64, 6), "explosives_c4"));
        out = play(".tick");
        assertTrue(out.contains("screen.intelligentvillagers.research.prerequisite_missing"), out);
        PacketDistributor.sendToServer(new ResearchStartC2S(new net.minecraft.core.BlockPos(6, 64, 6), "explosives_gunpowder"));
        out = play(".tick");
        assertTrue(out.contains("screen.intelligentvillagers.research.no_researchers"), out);
        play(".esc");
    }
}
