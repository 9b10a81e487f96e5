/*
 * Registers /marketcatalog with two subcommands for sources of permission level 4. Both refuse to
 * run outside the client distribution. upload first runs the admin check asynchronously and starts
 * the delta upload only when it answers true. status prints the upload service's last status line.
 */
package com.fenravan.iv.command;

import com.fenravan.iv.client.browser.RuntimeCatalogDeltaUploadService;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Command: /marketcatalog upload|status
 * Sends the items and blocks that changed since the last sync to the online market catalog. Only
 * for a signed-in market admin, on the client (the upload reads the client's registries).
 */
public class MarketCatalogUploadCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
            Commands.literal("marketcatalog")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("upload").executes(ctx -> upload(ctx.getSource())))
                .then(Commands.literal("status").executes(ctx -> status(ctx.getSource())))
        );
    }

    private static int upload(CommandSourceStack source) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            source.sendFailure(Component.literal("§cDer Katalog-Upload läuft nur im Client."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("§7Prüfe Admin-Zugang..."), false);
        // The admin answer arrives through a callback; the reply is posted to the server thread
        // before it touches the command source.
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> source.getServer().execute(() -> {
            // A null answer counts as a denial, and the error text is appended only when it has
            // content.
            if (!Boolean.TRUE.equals(isAdmin)) {
                source.sendFailure(Component.literal("§cAdmin-Zugang verweigert" + (err == null || err.isBlank() ? "" : ": " + err)));
                return;
            }
            // False means an upload is already running, which is reported as a notice rather than
            // as a failure.
            boolean started = RuntimeCatalogDeltaUploadService.startUpload();
            source.sendSuccess(() -> Component.literal(started ? "§aCatalog Delta Sync gestartet." : "§eCatalog Delta Sync läuft bereits."), false);
        }));
        // Returns 1 once the check has started; the outcome follows later as a separate message.
        return 1;
    }

    private static int status(CommandSourceStack source) {
        if (FMLEnvironment.dist != Dist.CLIENT) {
            source.sendFailure(Component.literal("§cDer Katalog-Upload läuft nur im Client."));
            return 0;
        }
        String line = RuntimeCatalogDeltaUploadService.statusLine();
        // An empty status line means no sync has run yet.
        source.sendSuccess(() -> Component.literal(line.isEmpty() ? "§7Kein Catalog Sync gelaufen." : line), false);
        return 1;
    }
}
