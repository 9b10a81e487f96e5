/*
 * Runs the MCEF native-runtime preparation step from the head of ClientPackSource's static
 * initializer, so it happens once, when that class is first loaded.
 */
package com.fenravan.iv.mixin.compat;

import com.fenravan.iv.client.browser.McefNativeRepair;

import net.minecraft.client.resources.ClientPackSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ClientPackSource.class, priority = 2000)
public abstract class McefDownloadPreflightMixin {
    /**
     * require = 0 keeps startup going if the injection point cannot be found.
     */
    @Inject(method = "<clinit>", at = @At("HEAD"), require = 0)
    private static void intelligentvillagers$preflightMcefRuntime(CallbackInfo callbackInfo) {
        McefNativeRepair.prepareBeforeMcefDownloader();
    }
}
