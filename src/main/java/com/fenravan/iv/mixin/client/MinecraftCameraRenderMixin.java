/*
 * Final class with a private constructor and no fields or methods.
 */
package com.fenravan.iv.mixin.client;

public final class MinecraftCameraRenderMixin {
    private MinecraftCameraRenderMixin() {
    }
}
