/*
 * Drives the mod's diplomacy on the server by sending the payloads the screens' buttons would
 * send. The booted player's payloads go through PacketDistributor; a second player's go through
 * OtherPlayers.sendAs. The tests then check the managers' state and the chat text that game.run
 * returns. No method order is set and all tests share one world, so the colour and daily-job tests
 * create an alliance only when the player has none and leave it again afterwards. The occupation,
 * peace-terms, war-screen and alliance-job tests each bring in a fresh player of their own.
 */
package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.client.cache.ConquestTargetCache;
import com.fenravan.iv.client.screen.ColorPickerScreen;
import com.fenravan.iv.client.screen.DeclareWarScreen;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.StartOccupationC2S;
import com.fenravan.iv.net.c2s.diplomacy.CreateAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.diplomacy.JoinAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.LeaveAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.RespondToPeaceRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.SendPeaceRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.SendTributeC2S;
import com.fenravan.iv.net.c2s.job.JobBoardActionC2S;
import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C.CityTargetData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.job.Job;
import com.fenravan.iv.job.JobManager;
import com.fenravan.iv.jobs.OtherPlayers;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModItems;
import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * War, peace, alliances and tribute between the player and a second player who joined, and the occupation of a third
 * player's land. The diplomacy screens draw their buttons themselves, so the lines send what those buttons send; the
 * mod's registered handlers take it from there.
 */
class DiplomacyJobTest {
    /**
     * One directory for the whole class, so wars, alliances and balances persist between tests.
     */
    @TempDir
    static Path world;
    static Main game;
    /**
     * Built directly as a ServerPlayer and added to the level as an entity, without a client of
     * its own; its payloads reach the mod only through fromRival.
     */
    static ServerPlayer rival;
    /**
     * The booted player's UUID, cached once for the many manager lookups.
     */
    static UUID me;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        me = game.player().getUUID();
        // A fresh random UUID for each run, so the rival never matches anything left in the
        // world's data.
        rival = new ServerPlayer(game.server(), game.level(), new GameProfile(UUID.randomUUID(), "Rival"), ClientInformation.createDefault());
        // The position is set before the entity is added, so the rival enters the level at 10 64
        // 10.
        rival.moveTo(10, 64, 10, 0, 0);
        game.level().addFreshEntity(rival);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** What the player's screen sends, delivered on the next tick; returns what reached the player. */
    static String send(CustomPacketPayload payload) {
        // The payload leaves the client side here, and the single tick after it lets the server
        // handle it and answer; the answer's lines are joined with newlines for the contains
        // checks.
        PacketDistributor.sendToServer(payload);
        return String.join("\n", game.run(".tick"));
    }

    /** A payload from the second player's client, handed to the handler the mod registered for it. */
    static <T extends CustomPacketPayload> void fromRival(T payload) {
        // Returns nothing, so the tests that use it check manager state instead of chat.
        OtherPlayers.sendAs(rival, payload);
        game.run(".tick");
    }

    @Test
    void warDeclaredThenPeaceMadeOnTheRivalsAnswer() {
        // The three outputs are concatenated, and the screen's name has to appear in them once the
        // table has been used.
        String out = String.join("\n", game.run("/setblock 3 64 0 intelligentvillagers:diplomacy_table"))
                + String.join("\n", game.run(".use 3 64 0")) + String.join("\n", game.run(".esc"));
        assertTrue(out.contains("DiplomacyTableScreen"), out);

        // War on oneself has to be refused.
        out = send(new DeclareWarC2S(me));
        assertTrue(out.contains("message.intelligentvillagers.war.cannot_self"), out);
        out = send(new DeclareWarC2S(rival.getUUID()));
        assertTrue(out.contains("message.intelligentvillagers.war.declared"), out);
        assertTrue(DiplomacyManager.isAtWar(me, rival.getUUID()));
        // A second declaration against the same rival is refused while the first war lasts.
        out = send(new DeclareWarC2S(rival.getUUID()));
        assertTrue(out.contains("message.intelligentvillagers.war.already_at_war"), out);

        // All term arguments are zero here; in the peace-terms test the same positions carry 100 V
        // a day over one day.
        out = send(new SendPeaceRequestC2S(rival.getUUID(), 0, 0, 0));
        assertTrue(out.contains("message.intelligentvillagers.peace.request_sent_to"), out);
        assertTrue(DiplomacyManager.isAtWar(me, rival.getUUID()), "war lasts until the rival answers");
        // Only the rival's acceptance, sent as the rival, ends the war.
        fromRival(new RespondToPeaceRequestC2S(me, true));
        assertFalse(DiplomacyManager.isAtWar(me, rival.getUUID()));
    }

    @Test
    void allianceCreatedAndJoinedByTheRival() {
        // "N!" is refused for its length, and "Nordbund" is accepted, which brackets the allowed
        // name lengths between those two.
        String out = send(new CreateAllianceC2S("N!"));
        assertTrue(out.contains("message.intelligentvillagers.alliance.name_length"), out);
        out = send(new CreateAllianceC2S("Nordbund"));
        assertTrue(out.contains("message.intelligentvillagers.alliance.created"), out);
        // The alliance is found through the player's membership, which the later tests use to see
        // whether one already exists.
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(me);
        assertNotNull(alliance, out);
        assertEquals("Nordbund", alliance.getName());

        fromRival(new JoinAllianceC2S(alliance.getId()));
        assertTrue(alliance.isMember(rival.getUUID()));
        // A member of one alliance cannot found another.
        out = send(new CreateAllianceC2S("Zweitbund"));
        assertTrue(out.contains("message.intelligentvillagers.alliance.already_in_alliance"), out);
    }

    @Test
    void tributePaidToTheRivalOnlyInAPositiveAmount() {
        // The 5000 V make the 1200 V tribute affordable; both balances are read only afterwards.
        game.run("/addv @s 5000");
        long mine = OnlineSafeCurrencyV39.getBalance(me);
        long theirs = OnlineSafeCurrencyV39.getBalance(rival.getUUID());
        // A zero amount is refused with the message left empty; the 1200 V that follow are then
        // checked as an exact move, taken from one balance and added to the other with nothing
        // lost.
        String out = send(new SendTributeC2S(rival.getUUID(), 0, ""));
        assertTrue(out.contains("message.intelligentvillagers.tribute.amount_positive"), out);
        send(new SendTributeC2S(rival.getUUID(), 1200, "Frieden"));
        assertEquals(mine - 1200, OnlineSafeCurrencyV39.getBalance(me));
        assertEquals(theirs + 1200, OnlineSafeCurrencyV39.getBalance(rival.getUUID()));
    }

    @Test
    void occupiedChunkBelongsToTheAttackerOnceTheOccupationEnds() {
        // A neighbour the player goes to war with: he owns one chunk and has left it.
        ServerPlayer neighbour = OtherPlayers.join(game, "Neighbour", -56, 64, -56);
        OnlineSafeCurrencyV39.addBalance(neighbour, 1_000_000);
        ChunkPos land = new ChunkPos(-4, -4);
        OtherPlayers.sendAs(neighbour, new PurchaseChunkC2S(List.of(land)));
        // He leaves his land for 0 64 -30, in chunk 0, -2.
        neighbour.teleportTo(0, 64, -30);
        send(new DeclareWarC2S(neighbour.getUUID()));
        // The player stands at -56 64 -50, also in chunk -4, -4, when starting the occupation.
        game.run("/tp -56 64 -50");
        String out = send(new StartOccupationC2S(neighbour.getUUID()));
        // The start of the occupation is reported as plain German text, not a translation key, so
        // the check matches it verbatim.
        assertTrue(out.contains("hat die Eroberung begonnen!"), out);
        // Two barracks are given: the first is refused on the neighbour's chunk, and the second is
        // kept for after the occupation.
        out = String.join("\n", game.run("/give @s intelligentvillagers:barracks 2")) + String.join("\n", game.run(".place -58 64 -52"));
        assertTrue(out.contains("Dieser Chunk gehört einem anderen Spieler."), out);

        // Fetches the occupation data from the overworld's storage under this key, creating it
        // with OccupationSystem::new if nothing is stored there yet.
        OccupationSystem occupation = game.server().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OccupationSystem::new, OccupationSystem::load), "iv_occupation_system");
        // Up to 30 rounds of 600 ticks (18000 ticks), stopping as soon as the chunk is no longer
        // under occupation.
        for (int i = 0; i < 30 && occupation.isChunkUnderOccupation(land); i++) game.run(".tick 600");
        assertEquals(me, ChunkOwnership.getChunkOwner(land));
        // With the chunk now the player's, the same placement that was refused before has to
        // succeed.
        game.run(".place -58 64 -52");
        assertTrue(game.level().getBlockState(new BlockPos(-58, 64, -52)).is(ModBlocks.BARRACKS.get()));
    }

    @Test
    void peaceTermsPaidFromTheChestsOfAPayerWithoutMoneyEndAfterTheirDays() {
        // A player at war with the player owns a chunk with a chest of dirt and has spent all his V.
        ServerPlayer payer = OtherPlayers.join(game, "Payer", 88, 64, 88);
        OnlineSafeCurrencyV39.addBalance(payer, 1_000_000);
        OtherPlayers.sendAs(payer, new PurchaseChunkC2S(List.of(new ChunkPos(5, 5))));
        // His balance is set to 0 after buying, so a payment can only come from his chests.
        OnlineSafeCurrencyV39.setBalance(payer, 0);
        game.run("/setblock 84 64 84 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(84, 64, 84));
        chest.setItem(0, new ItemStack(Items.DIRT, 20));
        send(new DeclareWarC2S(payer.getUUID()));
        // He offers peace for 100 V a day over one day, and the player accepts.
        OtherPlayers.sendAs(payer, new SendPeaceRequestC2S(me, 0, 100, 1));
        send(new RespondToPeaceRequestC2S(payer.getUUID(), true));
        assertFalse(DiplomacyManager.isAtWar(me, payer.getUUID()));
        // The balance is read after peace is made, so only the daily payment counts from here on.
        long mine = OnlineSafeCurrencyV39.getBalance(me);

        // The day's 100 V are taken from his chest, and that one day is all he owes.
        game.run("/time set " + ((game.level().getDayTime() / 24000L + 1) * 24000L - 10));
        game.run(".tick 20");
        assertEquals(mine + 100, OnlineSafeCurrencyV39.getBalance(me));
        // What is left in the chest after the first day, to be compared after the second.
        int left = chest.getItem(0).getCount();
        // Another day boundary is crossed; the balance and the chest have to stay as they were,
        // since only one day was owed.
        game.run("/time set " + ((game.level().getDayTime() / 24000L + 1) * 24000L - 10));
        game.run(".tick 20");
        assertEquals(mine + 100, OnlineSafeCurrencyV39.getBalance(me));
        assertEquals(left, chest.getItem(0).getCount());
    }

    @Test
    void declareWarScreenDeclaresOnTheChosenPlayerAfterTheTargetListChanges() throws InterruptedException {
        ServerPlayer chosen = OtherPlayers.join(game, "Chosen", 40, 64, 40);
        // A null parent screen.
        DeclareWarScreen screen = new DeclareWarScreen(null);
        Minecraft.getInstance().setScreen(screen);
        game.run(".tick"); // the server's answer to the screen's request; the lists below come later
        Thread.sleep(5);
        // The target carries the chosen player's UUID and name; this object is kept to reappear in
        // the second list.
        CityTargetData first = new CityTargetData("", chosen.getUUID().toString(), "", "Chosen", 40, 64, 40, 0, false, true, false);
        ConquestTargetCache.updateTargets(List.of(first));
        screen.tick();
        // The sidebar is the right 28% of the panel; its first row and the war button, as drawn.
        int totalW = Math.min(screen.width - 10, 1000), totalH = Math.min(screen.height - 10, 700);
        int startY = (screen.height - totalH) / 2, mapW = (int) (totalW * 0.72);
        int x = (screen.width - totalW) / 2 + mapW + (totalW - mapW) / 2;
        // 60 px below the panel's top is the first row, which here holds the chosen player.
        screen.mouseClicked(x, startY + 60, 0);
        Thread.sleep(5);
        // The new list puts another city first, so the chosen player now sits in the second row;
        // the war button still has to act on the player picked before the change.
        ConquestTargetCache.updateTargets(List.of(new CityTargetData("", UUID.randomUUID().toString(), "", "Other", 0, 64, 0, 0, false, false, false), first));
        screen.tick();
        // The war button is drawn 85 px above the panel's bottom edge.
        screen.mouseClicked(x, startY + totalH - 85, 0);
        String out = String.join("\n", game.run(".tick"));
        assertTrue(DiplomacyManager.isAtWar(me, chosen.getUUID()), out);
    }

    @Test
    void allianceColourPickedByTheKingReachesTheServer() {
        // Remembers whether this test has to create, and later leave, an alliance of its own.
        boolean own = DiplomacyManager.getAllianceManager().getAlliance(me) == null;
        if (own) send(new CreateAllianceC2S("Farbbund"));
        ColorPickerScreen screen = new ColorPickerScreen(null, ColorPickerScreen.ColorMode.ALLIANCE);
        Minecraft.getInstance().setScreen(screen);
        // The first swatch of the palette, red, as drawn: a 12-column grid of 28 px centred, from y 70.
        String out = String.join("\n", game.run(".click " + (screen.width / 2 - 168 + 12) + " 82"));
        // The player leaves before the assertion, so the alliance is gone even when the check
        // fails.
        if (own) send(new LeaveAllianceC2S());
        assertTrue(out.contains("message.intelligentvillagers.alliance.color_changed"), out);
    }

    @Test
    void dailyAllianceJobPaysTheMemberWhoTookItFromTheEscrowWhenTheDayIsDue() {
        boolean own = DiplomacyManager.getAllianceManager().getAlliance(me) == null;
        if (own) send(new CreateAllianceC2S("Wachbund"));
        AllianceManager.Alliance alliance = DiplomacyManager.getAllianceManager().getAlliance(me);
        ServerPlayer guard = OtherPlayers.join(game, "Guard", -30, 64, 30);
        // The guard joins the player's alliance so that he can take its job.
        OtherPlayers.sendAs(guard, new JoinAllianceC2S(alliance.getId()));
        // The board stands on a chunk the player bought.
        OnlineSafeCurrencyV39.addBalance(me, 1_000_000);
        // Chunk -2, 2 covers x -32 to -17 and z 32 to 47, which holds the board placed at -30 64
        // 34.
        send(new PurchaseChunkC2S(List.of(new ChunkPos(-2, 2))));
        game.run("/tp -30 64 31");
        game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.ALLIANCE_JOB_BOARD.get()));
        // Placing on -30 63 34 puts the board on top, at -30 64 34, the block used and named in
        // the accept payload.
        game.run(".place -30 63 34");
        game.run(".use -30 64 34");
        // The button labels carry § formatting codes, and the clicks match them as shown.
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.create_alliance_job");
        game.run(".click §7Taeglich");
        game.run(".type Wache halten");
        game.run(".click §a§lscreen.intelligentvillagers.town_job_board.submit_job");
        game.run(".esc");
        JobManager jobs = JobManager.get(game.level());
        // orElseThrow fails the test here if the board posted no job by that title.
        Job job = jobs.getPostedJobs(me).stream().filter(j -> j.getTitle().equals("Wache halten")).findFirst().orElseThrow();
        assertEquals(Job.PaymentType.DAILY, job.getPaymentType());
        long his = OnlineSafeCurrencyV39.getBalance(guard.getUUID());
        long escrow = jobs.getEscrowBalance(alliance.getId());
        // The guard accepts by the board's position and the job's UUID as a string.
        OtherPlayers.sendAs(guard, JobBoardActionC2S.simple(JobBoardActionC2S.Action.ACCEPT, new BlockPos(-30, 64, 34), job.getJobId().toString()));
        // The board looks at its running jobs once a game day; the first day's pay is due at once.
        for (int i = 0; i < 150 && jobs.getEscrowBalance(alliance.getId()) == escrow; i++) game.run(".tick 200");
        if (own) send(new LeaveAllianceC2S());
        // The escrow drops by exactly the 100 V the guard gains, so the pay comes out of the
        // escrow and not from the player.
        assertEquals(escrow - 100, jobs.getEscrowBalance(alliance.getId()));
        assertEquals(his + 100, OnlineSafeCurrencyV39.getBalance(guard.getUUID()));
    }
}
