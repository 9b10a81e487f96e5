/*
 * Files a theft case against the player and sentences it to a 300 V fine, paid to the plaintiff in
 * three instalments. It then runs two game minutes of ticks. With 50 V the due instalment is
 * refused and nothing is taken. With 1000 V one 100 V instalment moves to the plaintiff.
 */
package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.court.Sentence;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On the minute tick a fine in instalments takes the due instalment from the convict, or tells them it cannot. */
class FineInstallmentTest {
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
    void aDueInstalmentIsRefusedWithoutMoneyThenPaidToThePlaintiff() {
        // A sentenced case as the court's hearing leaves it: a fine of 300 V in three instalments, the first due now.
        UUID plaintiff = UUID.randomUUID();
        UUID convict = game.player().getUUID();
        CourtManager court = CourtManager.get(game.level());
        CourtCase courtCase = court.fileCase(plaintiff, "Klaeger", convict, "Player", CourtCase.CaseType.THEFT, "Diebstahl", "Brot");
        courtCase.markHearingComplete();
        Sentence fine = Sentence.createFineSentence(courtCase.getCaseId(), convict, "Player", 300, Sentence.FineRecipient.PLAINTIFF, plaintiff);
        // The plan starts at the current game time, so the first instalment is already due at the
        // next minute tick; 300 split three ways gives the 100 V asserted below.
        fine.setupInstallmentPayment(3, 0, game.level().getGameTime());
        assertTrue(court.assignSentence(courtCase.getCaseId(), fine));

        // 1200 ticks is one game minute; 50 V is under the 100 V instalment, so the balance must
        // stay 50.
        List<String> poor = Play.lines(game, "/addv @s 50", ".tick 1200");
        assertTrue(poor.contains("fine.insufficient_funds"), poor.toString());
        assertEquals(50, OnlineSafeCurrencyV39.getBalance(game.player()));

        // 50 plus 950 is 1000; one paid instalment leaves 900, gives the plaintiff 100 and leaves
        // 2 of 3 due.
        List<String> paid = Play.lines(game, "/addv @s 950", ".tick 1200");
        assertTrue(paid.contains("fine.installment_paid"), paid.toString());
        assertEquals(900, OnlineSafeCurrencyV39.getBalance(game.player()));
        assertEquals(100, OnlineSafeCurrencyV39.getBalance(plaintiff));
        assertEquals(2, fine.getRemainingInstallments());
    }
}
