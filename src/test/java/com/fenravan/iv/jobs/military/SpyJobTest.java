package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.screen.ReconResultsScreen;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.war.StartReconnaissanceC2S;
import com.fenravan.iv.world.entity.SpyEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A spy sent from the spy centre to reconnoitre a chunk. */
class SpyJobTest {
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

    @Test
    void spySentToAChunkFromTheSpyCentre() {
        game.run("/setblock 3 64 0 intelligentvillagers:spy_center");
        String out = String.join("\n", game.run(".use 3 64 0"));
        assertTrue(out.contains("(SpyCenterScreen)"), out);
        // The spy centre's screen draws its map and buttons itself; a chunk picked and "start" clicked sends this.
        PacketDistributor.sendToServer(new StartReconnaissanceC2S(new BlockPos(3, 64, 0), new BlockPos(40, 64, 40)));
        out = String.join("\n", game.run(".tick"));
        assertTrue(out.contains("message.intelligentvillagers.recon.started_chunk"), out);
        assertEquals(1, game.level().getEntitiesOfClass(SpyEntity.class, new AABB(-64, 40, -64, 64, 100, 64)).size(), out);
    }

    @Test
    void spysCompletedMissionShowsItsResultsToThePlayer() {
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip");
        // A rival's city 40 blocks east of the spy centre, a chest of gold beside its town hall.
        ServerPlayer rival = OtherPlayers.join(game, "Rival", -40, 64, -26);
        OnlineSafeCurrencyV39.addBalance(rival, 1_000_000);
        OtherPlayers.sendAs(rival, new PurchaseChunkC2S(List.of(new ChunkPos(-3, -2))));
        game.run("/setblock -40 64 -30 intelligentvillagers:town_hall");
        game.run("/setblock -38 64 -28 minecraft:chest");
        // The rival's chest is filled as he would fill it.
        ((ChestBlockEntity) game.level().getBlockEntity(new BlockPos(-38, 64, -28))).setItem(0, new ItemStack(Items.GOLD_INGOT, 12));

        game.run("/setblock -80 64 -30 intelligentvillagers:spy_center");
        game.run("/tp -78 64 -28");
        String out = String.join("\n", game.run(".use -80 64 -30"));
        assertTrue(out.contains("(SpyCenterScreen)"), out);
        // The rival's chunk picked on the spy centre's map and "start" clicked send this.
        PacketDistributor.sendToServer(new StartReconnaissanceC2S(new BlockPos(-80, 64, -30), new BlockPos(-40, 64, -30)));
        out = String.join("\n", game.run(".tick"));
        assertTrue(out.contains("message.intelligentvillagers.recon.started_city"), out);
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < 60 && !(mc.screen instanceof ReconResultsScreen); i++) out = String.join("\n", game.run(".tick 50"));
        assertTrue(out.contains("(ReconResultsScreen)"), out);

        List<String> drawn = new ArrayList<>();
        try {
            mc.screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
                @Override
                public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                    drawn.add(text);
                    return super.drawString(font, text, x, y, color, dropShadow);
                }
            }, 0, 0, 0);
        } catch (UnsatisfiedLinkError noOpenGl) {
            // The report's text is drawn before its map, whose renderer calls OpenGL itself; there is none here.
        }
        assertTrue(drawn.contains("\u25A0 screen.intelligentvillagers.recon.chests_found 1"), drawn.toString());
        assertTrue(drawn.contains("\u25A0 screen.intelligentvillagers.recon.town_hall -40, -30"), drawn.toString());
    }
}
