/*
 * Answers whether an entity is an instance of the companion sculpt debris class, which is looked
 * up once when this class initializes. A null entity or an unresolved type always gives false.
 */
package com.fenravan.iv.compat.objanim;

import net.minecraft.world.entity.Entity;

/**
 * Cached compatibility bridge for OBJAnim's optional sculpt debris entity.
 * When the companion mod is absent every answer is <code>false</code>.
 */
public final class ObjanimSculptDebrisCollisionBridge {
    private static final String DEBRIS_CLASS =
            "com.bastegk.objanim.common.sculpt.SculptDebrisEntity";
    private static final Class<?> DEBRIS_TYPE = resolve();

    private ObjanimSculptDebrisCollisionBridge() {}

    public static boolean isSculptDebris(Entity entity) {
        return entity != null && DEBRIS_TYPE != null && DEBRIS_TYPE.isInstance(entity);
    }

    private static Class<?> resolve() {
        try {
            // The false flag loads the class without running its static initializer, and load
            // failures other than fatal VM errors count the same as absence.
            return Class.forName(DEBRIS_CLASS, false,
                    ObjanimSculptDebrisCollisionBridge.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            return null;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatible) {
            return null;
        }
    }
}
