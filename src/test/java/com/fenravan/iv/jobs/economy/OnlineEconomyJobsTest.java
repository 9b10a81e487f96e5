package com.fenravan.iv.jobs.economy;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.config.ModConfig;
import com.fenravan.iv.event.CreateWorldScreenHandler;
import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.registry.ModBlocks;

import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.MarketBackend;

/**
 * A world created with the Online Wallet/Market toggle, its backend a local stand-in on the backendBaseUrl setting
 * (a loopback address is taken only with -Div.backend.allowLocalOverride=true). The player has not signed in.
 */
class OnlineEconomyJobsTest {
    /**
     * The world is shared by all tests in the class.
     */
    @TempDir
    static Path world;
    static Main game;
    static MarketBackend backend;
    static String backendSetting;

    @BeforeAll
    static void boot() throws Exception {
        backend = MarketBackend.start(Map.of());
        // The property is set before the URL is changed, so the loopback address is accepted.
        System.setProperty("iv.backend.allowLocalOverride", "true");
        // The flag is set before boot, so the new world is created in online mode.
        CreateWorldScreenHandler.pendingOnlineModeForWorld = true;
        game = Main.boot(world);
        // The setting is kept so quit() can restore it; the config outlives this world.
        backendSetting = ModConfig.ONLINE.backendBaseUrl.get();
        ModConfig.ONLINE.backendBaseUrl.set(backend.baseUrl());
    }

    @AfterAll
    static void quit() {
        ModConfig.ONLINE.backendBaseUrl.set(backendSetting);
        System.clearProperty("iv.backend.allowLocalOverride");
        game.quit();
        backend.close();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void onlineWorldBlocksCheatsAndSendsTheBankDepositToTheBackend() {
        assertTrue(OnlineModeManager.isOnlineEconomyEnabled(game.level()));
        String out = play("/addv @s 5000", "/gamemode creative");
        assertTrue(out.contains("Command im Online-Survival-Mode gesperrt: /addv @s 5000"), out);
        assertTrue(out.contains("Command im Online-Survival-Mode gesperrt: /gamemode creative"), out);
        // The balance stays 0 because /addv was blocked.
        assertEquals(0, OnlineSafeCurrencyV39.getBalance(game.player().getUUID()), out);

        // Commands are blocked, so the bank is set into the level.
        game.level().setBlockAndUpdate(new BlockPos(2, 64, 0), ModBlocks.BANK.get().defaultBlockState());
        // The 1k preset sets the amount of 1000 that the request body is checked for.
        out = play(".use 2 64 0", ".click screen.intelligentvillagers.bank.preset.1k", ".click screen.intelligentvillagers.bank.deposit", ".tick 20");
        // Without a server key or a signed-in title screen session the backend refuses; nothing is booked locally.
        assertTrue(out.contains("Online-Bank Einzahlung abgelehnt: Not signed in: marketBankDeposit"), out);
        // orElseThrow fails the test if no deposit request reached the backend.
        String deposit = backend.requests().stream().filter(r -> r.startsWith("POST /_functions/marketBankDeposit")).findFirst().orElseThrow();
        assertTrue(deposit.contains("\"minecraftUuid\":\"" + game.player().getUUID() + "\"") && deposit.contains("\"amount\":1000"), deposit);
        assertEquals(0, OnlineSafeCurrencyV39.getBalance(game.player().getUUID()), out);
        // The wallet is not pulled on join for a player who has not signed in.
        assertTrue(backend.requests().stream().noneMatch(r -> r.contains("marketPlayerJoin")), backend.requests().toString());
    }
}
