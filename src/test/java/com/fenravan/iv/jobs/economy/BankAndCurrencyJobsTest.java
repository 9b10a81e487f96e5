/*
 * Plays the mod's bank block, banker villager, vault PIN reader and currency cheque through one
 * booted game, driving it with command and input lines passed to Transcript.play and checking the
 * text it returns. All tests share one static game, world and player, so wallet money, inventory
 * and open screens carry over between them. Each test therefore reads the wallet just before
 * acting and compares deltas, builds its blocks at its own coordinates, and closes screens or
 * clears the inventory where later tests would be disturbed.
 */
package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.BankerEntity;
import com.fenravan.iv.world.item.CurrencyCheckItem;
import com.fenravan.iv.world.level.block.VaultDoorBlock;
import com.fenravan.iv.world.level.block.entity.BankBlockEntity;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Ollama;

/** The bank, its vault PIN and the currency cheque, played from the start as a player does. */
class BankAndCurrencyJobsTest {
    /**
     * Being static, JUnit creates one temporary directory for the whole class, and it holds the
     * single world every test plays in.
     */
    @TempDir
    static Path world;
    static Main game;
    static UUID me;

    /**
     * Runs once before any test, so the game boot and the player UUID read from it are reused by
     * every test method.
     */
    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        me = game.player().getUUID();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    /**
     * Reads the player's wallet through the global currency, which is separate from the per-player
     * balance a BankBlockEntity keeps.
     */
    static long cash() {
        return OnlineSafeCurrencyV39.getBalance(me);
    }

    @Test
    void depositAndWithdrawAtTheBank() {
        play("/addv @s 5000", "/setblock 2 64 0 intelligentvillagers:bank");
        // Read after /addv so the 5000 added and any money left by earlier tests are already
        // counted.
        long before = cash();
        String out = play(".use 2 64 0", ".click screen.intelligentvillagers.bank.preset.1k",
                ".click screen.intelligentvillagers.bank.deposit");
        BankBlockEntity bank = (BankBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 0));
        assertTrue(out.contains("message.intelligentvillagers.bank.deposited"), out);
        assertEquals(1000, bank.getPlayerBalance(me));
        assertEquals(before - 1000, cash());

        out = play(".use 2 64 0", ".click screen.intelligentvillagers.bank.preset.1m",
                ".click screen.intelligentvillagers.bank.withdraw");
        // The 1m preset is far above the 1000 just deposited, so the bank refuses and neither
        // balance moves.
        assertTrue(out.contains("message.intelligentvillagers.bank.insufficient_balance"), out);
        // No preset is clicked this time, yet the asserts below expect the bank balance to drop
        // from 1000 to 0 and the wallet to return to before.
        out = play(".use 2 64 0", ".click screen.intelligentvillagers.bank.withdraw");
        assertTrue(out.contains("message.intelligentvillagers.bank.withdrawn"), out);
        assertEquals(0, bank.getPlayerBalance(me));
        assertEquals(before, cash());
    }

    @Test
    void bankerHiredAtTheBankBooksADepositAskedInChatAndTalksThroughTheAi() throws Exception {
        // A home block, a bed placed near it and a rented bed are set up before the bank's hire
        // tab is used; the 2400 ticks that follow give the hired banker time to turn up.
        play("/addv @s 100000", "/setblock -20 64 -12 intelligentvillagers:villagers_home", "/give @s minecraft:red_bed", ".place -26 64 -19",
                ".use -20 64 -12", ".click screen.intelligentvillagers.villagers_home.rent_bed", ".esc");
        String out = play("/setblock -8 64 -4 intelligentvillagers:bank", ".use -8 64 -4", ".click screen.intelligentvillagers.bank.tab.hire",
                ".click screen.intelligentvillagers.bank.hire_banker", ".tick 2400");
        // Searches 40 blocks around the bank and takes the first banker; get(0) throws if none
        // turned up.
        BankerEntity banker = game.level().getEntitiesOfClass(BankerEntity.class, new AABB(new BlockPos(-8, 64, -4)).inflate(40)).get(0);
        BankBlockEntity bank = (BankBlockEntity) game.level().getBlockEntity(new BlockPos(-8, 64, -4));
        long before = cash();
        // The chat model is started only for this block and closed on leaving it, so no other test
        // talks to it.
        try (Ollama ollama = Ollama.start("llama3.2:3b")) {
            out += play("/tp @s " + (banker.getBlockX() + 1) + " 64 " + banker.getBlockZ(), ".interact intelligentvillagers:banker",
                    "deposit 500", "yes", "Hello, how is the weather in town?");
            // The model answers asynchronously, so the loop ticks the game in 100 ms steps, up to
            // 30 times or about three seconds, until its reply shows up.
            for (int i = 0; i < 30 && !out.contains("heard: Hello"); i++) {
                Thread.sleep(100);
                out += play(".tick");
            }
        }
        assertTrue(out.contains("You want to deposit 500 V. Is that correct?"), out);
        assertTrue(out.contains("The deposit of 500 V has been booked."), out);
        assertEquals(before - 500, cash(), out);
        assertTrue(bank.getPlayerBalance(me) > 0, out);
        // Anything else is answered by the chat model (the stand-in repeats what it heard).
        assertTrue(out.contains("llama3.2:3b heard: Hello, how is the weather in town?"), out);
        // The bank card handed over with the first deposit is put away, out of the hand the other tests use.
        play(".esc");
        // Clearing the inventory also removes any cheques or cards, so later tests must give
        // themselves fresh items.
        game.player().getInventory().clearContent();
    }

    @Test
    void bankerTakesTheAmountAsWritten() {
        // Each "no" declines the confirmation, so only the parsed amounts are checked and no money
        // moves: "deposit 50 more" reads as 50 and "1,5k" as 1,500.
        String out = play("/summon intelligentvillagers:banker 60 64 60", "/tp @s 61 64 60", ".interact intelligentvillagers:banker",
                "deposit 50 more", "no", "deposit 1,5k", "no", ".esc");
        assertTrue(out.contains("You want to deposit 50 V. Is that correct?"), out);
        assertTrue(out.contains("You want to deposit 1,500 V. Is that correct?"), out);
    }

    @Test
    void vaultOpensOnlyWithTheRightPin() {
        play("/setblock 6 64 0 intelligentvillagers:vault_door", "/setblock 5 64 0 intelligentvillagers:pin_reader", "/tp @s 3 64 0");
        BlockPos door = new BlockPos(6, 64, 0);
        // A fresh reader rejects 9999 and, below, accepts 1234, so the test relies on 1234 being
        // the PIN the reader starts with.
        String out = play(".use 5 64 0", ".click 9", ".click 9", ".click 9", ".click 9",
                ".click screen.intelligentvillagers.pin.enter");
        assertTrue(out.contains("message.intelligentvillagers.vault.wrong_pin"), out);
        assertTrue(!game.level().getBlockState(door).getValue(VaultDoorBlock.OPEN), out);
        out = play(".esc", ".use 5 64 0", ".click 1", ".click 2", ".click 3", ".click 4",
                ".click screen.intelligentvillagers.pin.enter");
        assertTrue(out.contains("message.intelligentvillagers.vault.access_granted"), out);
        assertTrue(game.level().getBlockState(door).getValue(VaultDoorBlock.OPEN), out);
        // An open vault is locked again from the reader without the PIN.
        out = play(".esc", ".use 5 64 0", ".click screen.intelligentvillagers.pin.lock_vault");
        assertTrue(!game.level().getBlockState(door).getValue(VaultDoorBlock.OPEN), out);
    }

    @Test
    void thirdWrongPinLocksTheReaderOut() {
        play("/setblock 6 64 -4 intelligentvillagers:vault_door", "/setblock 5 64 -4 intelligentvillagers:pin_reader", "/tp @s 3 64 -4");
        // Each pass overwrites out, so the assert below sees only the third attempt's reply.
        String out = "";
        for (int i = 0; i < 3; i++) {
            out = play(".esc", ".use 5 64 -4", ".click 9", ".click 9", ".click 9", ".click 9",
                    ".click screen.intelligentvillagers.pin.enter");
        }
        assertTrue(out.contains("message.intelligentvillagers.vault.access_denied_lockout"), out);
        out = play(".esc", ".use 5 64 -4", ".click 1", ".click 2", ".click 3", ".click 4",
                ".click screen.intelligentvillagers.pin.enter");
        assertTrue(out.contains("message.intelligentvillagers.vault.too_many_attempts"), out);
        play(".esc");
    }

    @Test
    void chequeWrittenToMyselfIsRedeemed() {
        play("/addv @s 2000", "/give @s intelligentvillagers:currency_check");
        long before = cash();
        String name = game.player().getScoreboardName();
        // The amount is typed before the recipient field is clicked, and the recipient is the
        // player's own name so the same player can redeem it.
        String out = play(".use", ".type 700", ".click screen.intelligentvillagers.currency_check.recipient",
                ".type " + name, ".click screen.intelligentvillagers.currency_check.create");
        assertTrue(out.contains("item.intelligentvillagers.currency_check.created"), out);
        assertTrue(CurrencyCheckItem.isFilled(findCheque()), out);
        assertEquals(before - 700, cash());

        // Using the filled cheque in hand redeems it, putting the 700 back into the wallet.
        out = play(".use");
        assertTrue(out.contains("item.intelligentvillagers.currency_check.redeemed"), out);
        assertEquals(before, cash());
    }

    @Test
    void chequeLeftToDespawnGoesBackToTheWriter() {
        play("/addv @s 500", "/give @s intelligentvillagers:currency_check");
        // Selects the blank cheque so the following .use opens the writing screen instead of
        // acting on whatever is in hand.
        game.player().getInventory().selected = slotOf(s -> s.getItem() instanceof CurrencyCheckItem && !CurrencyCheckItem.isFilled(s));
        long before = cash();
        String out = play(".tick", ".use", ".type 400", ".click screen.intelligentvillagers.currency_check.public",
                ".click screen.intelligentvillagers.currency_check.create");
        assertEquals(before - 400, cash(), out);
        // The player throws the cheque away (the launcher has no drop line) and walks off.
        int slot = slotOf(s -> CurrencyCheckItem.isFilled(s));
        // Splits one cheque off the slot and drops it as an item entity in the world.
        game.player().drop(game.player().getInventory().removeItem(slot, 1), false);
        // Moving 40 blocks away keeps the player from picking the cheque back up; 6000 ticks is
        // five minutes at 20 ticks a second, the vanilla age at which dropped items despawn.
        out = play("/tp @s 40 64 40", ".tick 6000");
        assertEquals(before, cash(), out);
    }

    /**
     * Scans all inventory slots in order and returns the first match, or -1 when no stack matches.
     */
    static int slotOf(java.util.function.Predicate<ItemStack> what) {
        for (int i = 0; i < game.player().getInventory().getContainerSize(); i++) {
            if (what.test(game.player().getInventory().getItem(i))) return i;
        }
        return -1;
    }

    /**
     * Only a cheque that is already filled counts; a blank one is skipped, and ItemStack.EMPTY
     * comes back when none is found.
     */
    static ItemStack findCheque() {
        for (int i = 0; i < game.player().getInventory().getContainerSize(); i++) {
            ItemStack s = game.player().getInventory().getItem(i);
            if (s.getItem() instanceof CurrencyCheckItem && CurrencyCheckItem.isFilled(s)) return s;
        }
        return ItemStack.EMPTY;
    }
}
