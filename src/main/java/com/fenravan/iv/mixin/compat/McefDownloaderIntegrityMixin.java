/*
 * Calls the same MCEF native preparation routine again just before MCEF's downloader fetches the
 * Java CEF checksum, without cancelling that download step.
 */
package com.fenravan.iv.mixin.compat;

import com.fenravan.iv.client.browser.McefNativeRepair;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.cinemamod.mcef.MCEFDownloader", remap = false)
public abstract class McefDownloaderIntegrityMixin {
    @Inject(
            method = "downloadJavaCefChecksum",
            at = @At("HEAD"),
            require = 0,
            remap = false
    )
    private void intelligentvillagers$validateExtractedRuntimeBeforeChecksum(CallbackInfoReturnable<Boolean> callback) {
        McefNativeRepair.prepareBeforeMcefDownloader();
    }
}
