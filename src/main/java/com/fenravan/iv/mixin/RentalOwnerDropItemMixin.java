/*
 * Checked at the head of ItemEntity.isMergable. A set iv_rental_owner_drop flag in the persistent
 * data cancels the check with false, and any other item falls through to the normal check.
 */
package com.fenravan.iv.mixin;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps item entities tagged as rental owner drops from merging with
 *  other item stacks. */
@Mixin(ItemEntity.class)
public abstract class RentalOwnerDropItemMixin {

    @Inject(method = "isMergable()Z", at = @At("HEAD"), cancellable = true, require = 1)
    private void intelligentvillagers$preserveOwnerDrop(CallbackInfoReturnable<Boolean> cir) {
        ItemEntity self = (ItemEntity) (Object) this;
        // An absent key reads as false.
        if (self.getPersistentData().getBoolean("iv_rental_owner_drop")) {
            cir.setReturnValue(false);
        }
    }
}
