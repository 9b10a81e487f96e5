/*
 * Rewrites the shape argument that MCEF passes to GLFW when it creates a standard cursor, routing
 * the value through McefCursorPolicy.standardShape.
 */
package com.fenravan.iv.mixin.compat;

import com.fenravan.iv.client.browser.McefCursorPolicy;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "com.cinemamod.mcef.MCEF", remap = false)
public abstract class McefCursorShapeMixin {
    @ModifyArg(
            method = "getGLFWCursorHandle",
            at = @At(
                    value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwCreateStandardCursor(I)J",
                    remap = false
            ),
            index = 0,
            require = 0,
            remap = false
    )
    private static int intelligentvillagers$validStandardCursorShape(int requestedShape) {
        return McefCursorPolicy.standardShape(requestedShape);
    }
}
