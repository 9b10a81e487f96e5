/*
 * Checks by reflection that the external tree-work API exposes the methods, constructor and
 * accessors the bridge binds to. It then confirms that the bridge itself bound READY at version 1
 * and can construct a token without setting its runtime failure flag. A missing member throws from
 * getMethod or getConstructor, and a failed check throws AssertionError, so a normal exit means
 * every check passed.
 */
package com.fenravan.iv.compat.objanim;

import java.util.UUID;

/** Verifies the OBJAnim TreeWorkApi signatures the bridge binds against and that the bridge binds READY. */
public final class ObjanimTreeWorkBridgeAbiSelfTest {
    private ObjanimTreeWorkBridgeAbiSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        ClassLoader loader = ObjanimTreeWorkBridgeAbiSelfTest.class.getClassLoader();
        // Unlike bind(), these loads initialize the API classes; a missing class throws
        // ClassNotFoundException out of main.
        Class<?> api = Class.forName("com.bastegk.objanim.api.TreeWorkApi", true, loader);
        Class<?> token = Class.forName("com.bastegk.objanim.api.TreeWorkApi$TargetToken", true, loader);
        Class<?> target = Class.forName("com.bastegk.objanim.api.TreeWorkApi$TargetResult", true, loader);
        Class<?> work = Class.forName("com.bastegk.objanim.api.TreeWorkApi$WorkResult", true, loader);
        // The game classes are loaded only to name parameter types, so they are not initialized.
        Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel", false, loader);
        Class<?> serverPlayer = Class.forName("net.minecraft.server.level.ServerPlayer", false, loader);
        Class<?> livingEntity = Class.forName("net.minecraft.world.entity.LivingEntity", false, loader);

        // getMethod throws NoSuchMethodException for a missing signature, so the bare calls below
        // act as checks even though their results are unused.
        require(api.getMethod("apiVersion").getReturnType() == int.class, "apiVersion descriptor");
        api.getMethod("queryNearest", serverLevel, livingEntity,
                double.class, double.class, double.class,
                double.class, double.class, double.class,
                double.class, double.class, double.class,
                int.class, String.class);
        api.getMethod("inspect", serverLevel, livingEntity, token,
                double.class, double.class, double.class);
        api.getMethod("work", serverLevel, livingEntity, serverPlayer, token,
                double.class, double.class, double.class, double.class,
                double.class, double.class, double.class);
        api.getMethod("collectPortable", serverLevel, livingEntity, token);
        api.getMethod("speciesKey", serverLevel, token);
        api.getMethod("release", serverLevel, livingEntity, token);
        token.getConstructor(int.class, long.class, UUID.class, long.class);
        accessor(token, "kind", int.class);
        accessor(token, "blockPos", long.class);
        accessor(token, "entityUuid", UUID.class);
        accessor(token, "revision", long.class);
        accessor(target, "status", int.class);
        accessor(target, "target", token);
        accessor(target, "hitX", double.class);
        accessor(target, "hitY", double.class);
        accessor(target, "hitZ", double.class);
        accessor(work, "status", int.class);
        accessor(work, "currentTarget", token);
        accessor(work, "spawnedTarget", token);
        accessor(work, "hitX", double.class);
        accessor(work, "hitY", double.class);
        accessor(work, "hitZ", double.class);
        accessor(work, "progress", int.class);
        accessor(work, "requiredProgress", int.class);
        accessor(work, "toolCharged", boolean.class);

        // The first reference to the bridge runs its static binding against the same class loader
        // as the checks above.
        require(ObjanimTreeWorkBridge.detectedApiVersion() == 1, "API version mismatch");
        require(ObjanimTreeWorkBridge.availability() == ObjanimTreeWorkBridge.Availability.READY,
                "bridge did not bind READY");
        require(!ObjanimTreeWorkBridge.runtimeBrokenForSelfTest(), "runtimeBroken before invocation");
        UUID id = UUID.fromString("01234567-89ab-cdef-0123-456789abcdef");
        // Kind 2 lies inside the accepted 1..4 range, so a null result can only come from the
        // constructor handle throwing; the kind, UUID and revision checks compare fields that
        // restoreToken copies from its arguments.
        ObjanimTreeWorkBridge.TargetToken restored = ObjanimTreeWorkBridge.restoreToken(2, 0L, id, 17L);
        require(restored != null && restored.kind() == 2 && id.equals(restored.entityUuid()) && restored.revision() == 17L,
                "persisted TargetToken constructor binding");
        // A throwing constructor call would have set this flag through reportInvocationError.
        require(!ObjanimTreeWorkBridge.runtimeBrokenForSelfTest(), "runtimeBroken after constructor invocation");

        System.out.println("ObjanimTreeWorkBridgeAbiSelfTest OK");
    }

    /**
     * Compares the declared return type by identity, so a boxed or different class fails the
     * check.
     */
    private static void accessor(Class<?> owner, String name, Class<?> type) throws Exception {
        require(owner.getMethod(name).getReturnType() == type, owner.getName() + "." + name);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
