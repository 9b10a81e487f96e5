/*
 * Runnable check of the retry policy: main asserts both farmland resolutions and both cooldown
 * outcomes. It throws AssertionError on the first failed case and prints a success line only when
 * all four pass.
 */
package com.fenravan.iv.world.entity.cart;

import net.minecraft.core.BlockPos;

public final class CartWateringRetryPolicySelfTest {
    private CartWateringRetryPolicySelfTest() {
    }

    public static void main(String[] args) {
        BlockPos cropSpace = new BlockPos(10, 65, -3);
        BlockPos farmland = cropSpace.below();

        require(CartWateringRetryPolicy.farmlandPosition(cropSpace, false).equals(farmland),
                "fresh strip resolves crop-space to farmland");
        // Passing the already-lowered position with the persisted flag must return it unchanged;
        // one more below() would land at y 63.
        require(CartWateringRetryPolicy.farmlandPosition(farmland, true).equals(farmland),
                "persisted retry strip must not shift down twice");

        require(CartWateringRetryPolicy.cooldownAfter(false, 10) == 0,
                "rejected strip retries without movement cooldown");
        require(CartWateringRetryPolicy.cooldownAfter(true, 10) == 10,
                "completed strip keeps normal cadence");

        System.out.println("CartWateringRetryPolicySelfTest OK");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
