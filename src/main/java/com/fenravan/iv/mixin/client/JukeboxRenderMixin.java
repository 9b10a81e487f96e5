/*
 * Makes every jukebox block state report an animated entity-block render shape, so it is drawn by
 * a block-entity renderer, not a baked model.
 */
package com.fenravan.iv.mixin.client;

import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(JukeboxBlock.class)
public class JukeboxRenderMixin {

    @Inject(method = "getRenderShape", at = @At("HEAD"), cancellable = true)
    private void useCustomTurntableRenderer(BlockState state, CallbackInfoReturnable<RenderShape> cir) {
        // Setting the return value at HEAD cancels the vanilla body, so the state is ignored.
        cir.setReturnValue(RenderShape.ENTITYBLOCK_ANIMATED);
    }
}
