package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.screen.ReconResultsScreen;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.jobs.Drawn;
import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.war.StartRaidC2S;
import com.fenravan.iv.war.RaidPlanningSystem;
import com.fenravan.iv.world.entity.SpyEntity;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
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
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** A spy sent from the spy centre to reconnoitre a chunk. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SpyJobTest {
    @TempDir
    static Path world;
    static Main game;
    static ServerPlayer rival;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    @Order(1)
    void spySentToAChunkFromTheSpyCentre() {
        game.run("/setblock 3 64 0 intelligentvillagers:spy_center");
        String out = String.join("\n", game.run(".use 3 64 0"));
        assertTrue(out.contains("(SpyCenterScreen)"), out);
        // A chunk right-clicked on the spy centre's map, then its Start Spy Mission clicked.
        rightClickMap(40, 40);
        out = String.join("\n", game.run(Drawn.click("screen.intelligentvillagers.spy.start_mission")));
        assertTrue(out.contains("message.intelligentvillagers.recon.started_chunk"), out);
        assertEquals(1, game.level().getEntitiesOfClass(SpyEntity.class, new AABB(-64, 40, -64, 64, 100, 64)).size(), out);
    }

    @Test
    @Order(2)
    void spysCompletedMissionShowsItsResultsToThePlayer() {
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip");
        // A rival's city 40 blocks east of the spy centre, a chest of gold beside its town hall.
        rival = OtherPlayers.join(game, "Rival", -40, 64, -26);
        OnlineSafeCurrencyV39.addBalance(rival, 1_000_000);
        OtherPlayers.sendAs(rival, new PurchaseChunkC2S(List.of(new ChunkPos(-3, -2))));
        game.run("/setblock -40 64 -30 intelligentvillagers:town_hall");
        game.run(".tick"); // his city is founded
        game.run("/setblock -38 64 -28 minecraft:chest");
        // The rival's chest is filled as he would fill it.
        ((ChestBlockEntity) game.level().getBlockEntity(new BlockPos(-38, 64, -28))).setItem(0, new ItemStack(Items.GOLD_INGOT, 12));

        game.run("/setblock -80 64 -30 intelligentvillagers:spy_center");
        game.run("/tp -78 64 -28");
        String out = String.join("\n", game.run(".use -80 64 -30"));
        assertTrue(out.contains("(SpyCenterScreen)"), out);
        // The rival's chunk right-clicked on the spy centre's map, then "start" clicked.
        rightClickMap(-40, -26);
        out = String.join("\n", game.run(Drawn.click("screen.intelligentvillagers.spy.start_mission")));
        assertTrue(out.contains("message.intelligentvillagers.recon.started_city"), out);
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < 60 && !(mc.screen instanceof ReconResultsScreen); i++) out = String.join("\n", game.run(".tick 50"));
        assertTrue(out.contains("(ReconResultsScreen)"), out);

        List<String> drawn = new ArrayList<>();
        mc.screen.render(new GuiGraphics(mc, mc.renderBuffers().bufferSource()) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                drawn.add(text);
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        }, 0, 0, 0);
        assertTrue(drawn.contains("\u25A0 screen.intelligentvillagers.recon.chests_found 1"), drawn.toString());
        assertTrue(drawn.contains("\u25A0 screen.intelligentvillagers.recon.town_hall -40, -30"), drawn.toString());
    }

    @Test
    @Order(3) // the spy's report on the rival's city is in
    void spysReportSeenAgainInTheSpyCentreAndOnThePlunderingScreen() {
        Minecraft mc = Minecraft.getInstance();
        game.run(".esc");
        game.run(".use -80 64 -30");
        rightClickMap(-36, -20);
        game.run(Drawn.click("screen.intelligentvillagers.spy.view_intel"));
        assertTrue(mc.screen instanceof ReconResultsScreen, String.valueOf(mc.screen));

        PacketDistributor.sendToServer(new DeclareWarC2S(rival.getUUID())); // sent by the declare-war screen
        game.run("/setblock -76 64 -30 intelligentvillagers:diplomacy_table");
        game.run(".use -76 64 -30");
        game.run(Drawn.click("screen.intelligentvillagers.diplomacytable.btn_plundering"));
        game.run(".tick");
        game.run(Drawn.click("§7Rival")); // the rival's city in its list
        String out = String.join("\n", game.run(".click screen.intelligentvillagers.plundering.plan_raid"));
        assertTrue(out.contains("(RaidPlanningScreen)"), out);
        out = String.join("\n", game.run(clickRaidMapMiddle())); // the report's one chest, in the middle of the map
        assertTrue(out.contains("(SoldierSelectionDialog)"), out);

        game.run(".esc");
        game.run(".use -80 64 -30");
        rightClickMap(-110, -28); // no one's land
        out = String.join("\n", game.run(Drawn.click("screen.intelligentvillagers.spy.view_intel")));
        assertTrue(out.contains("screen.intelligentvillagers.spy.no_intel_available"), out);
    }

    @Test
    @Order(4) // the spy's report on the rival's city is in
    void raidPlannedOnTheSpysReportIsStartedOnTheRivalsCity() {
        Minecraft mc = Minecraft.getInstance();
        Transcript.play(game, ".esc", "/addv @s 5000", "/setblock -80 64 -34 intelligentvillagers:barracks", ".use -80 64 -34",
                ".click screen.intelligentvillagers.barracks.soldier", ".tick 20", ".esc", ".use -80 64 -30");
        rightClickMap(-36, -20);
        game.run(Drawn.click("screen.intelligentvillagers.spy.view_intel"));
        game.run(".click \u2694 screen.intelligentvillagers.diplomacytable.plan_raid");
        // The one chest in the middle of the map clicked, the soldier picked for it, then the raid started.
        game.run(clickRaidMapMiddle());
        game.run(".click " + ((mc.screen.width - 320) / 2 + 30) + " " + ((mc.screen.height - 280) / 2 + 55));
        game.run(".click \u2713 screen.intelligentvillagers.generic.confirm");
        // Start pressed; what the screen sends the server is read on its way and handed on unchanged.
        AbstractWidget start = (AbstractWidget) mc.screen.children().stream().filter(w -> w instanceof AbstractWidget b
                && b.getMessage().getString().equals("screen.intelligentvillagers.raid_planning.start_raid")).findFirst().get();
        mc.screen.mouseClicked(start.getX() + 1, start.getY() + 1, 0);
        List<PacketDistributor.Sent> sent = PacketDistributor.drain();
        sent.forEach(s -> { if (s.player() == null) PacketDistributor.sendToServer(s.payload()); else PacketDistributor.sendToPlayer(s.player(), s.payload()); });
        String out = Transcript.play(game, ".tick");
        assertTrue(out.contains("message.intelligentvillagers.raid.started"), out);
        assertEquals(DiplomacyManager.getPlayerCityId(rival.getUUID()), sent.stream().map(PacketDistributor.Sent::payload)
                .filter(StartRaidC2S.class::isInstance).map(p -> ((StartRaidC2S) p).targetCityUUID()).findFirst().orElse(null));
        // The raid has run its course on the server, so it is no longer listed as active.
        assertTrue(RaidPlanningSystem.getInstance(game.level()).getActiveRaids().isEmpty(), out);
    }

    /** The launcher's line that clicks the middle of the raid planning screen's map. */
    static String clickRaidMapMiddle() {
        Minecraft mc = Minecraft.getInstance();
        int panelH = Math.min(mc.screen.height - 90, 350);
        return ".click " + mc.screen.width / 2 + " " + ((mc.screen.height - panelH) / 2 - 15 + panelH / 2);
    }

    /** A right click on the spy centre's map, centred on the player at two pixels a block in the left 78% of its window. */
    static void rightClickMap(int x, int z) {
        Minecraft mc = Minecraft.getInstance();
        int w = Math.max(900, mc.screen.width - 20), h = Math.max(650, mc.screen.height - 40);
        mc.screen.mouseClicked((mc.screen.width - w) / 2 + (int) (w * 0.78) / 2 + (x - mc.player.getX()) * 2,
                (mc.screen.height - h) / 2 + 20 + (h - 40) / 2 + (z - mc.player.getZ()) * 2, 1);
    }
}
