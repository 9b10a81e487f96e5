/*
 * Reports whether a block state's block is an instance of either of two companion sculpted-block
 * classes, each resolved once at class initialization. A class that cannot be resolved stays null
 * and never matches, so a null state, or both classes missing, gives false.
 */
package com.fenravan.iv.compat.objanim;

import net.minecraft.world.level.block.state.BlockState;

/**
 * Detects OBJAnim SurfaceNet carrier blocks (pickaxe and shovel sculpted blocks).
 */
public final class ObjanimSurfaceNetCarrierBridge {
    private static final Class<?> PICKAXE_CARRIER = resolve(
            "com.bastegk.objanim.common.sculpt.SculptedBlock");
    private static final Class<?> SHOVEL_CARRIER = resolve(
            "com.bastegk.objanim.common.sculpt.ShovelSculptedBlock");

    private ObjanimSurfaceNetCarrierBridge() {}

    public static boolean isSurfaceNetCarrier(BlockState state) {
        if (state == null) return false;
        Object block = state.getBlock();
        return (PICKAXE_CARRIER != null && PICKAXE_CARRIER.isInstance(block))
                || (SHOVEL_CARRIER != null && SHOVEL_CARRIER.isInstance(block));
    }

    private static Class<?> resolve(String className) {
        try {
            // Loading without initialization avoids running the companion class's static
            // initializer just to obtain a type for instance checks.
            return Class.forName(className, false,
                    ObjanimSurfaceNetCarrierBridge.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatible) {
            return null;
        }
    }
}
