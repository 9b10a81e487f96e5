/*
 * Reaches an optional farm-soil API by reflection, binding two static method handles on the first
 * call to any public method. Callers get fixed fallbacks (UNSUPPORTED or false) when the API class
 * is missing or incompatible, or after it has thrown once. Binding is attempted only once, so
 * after a failure the bridge stays disabled for the rest of the run.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 可选 OBJAnim 农耕地 API 的反射桥接。
 *
 * <p>首次使用时绑定 MethodHandle；调用失败后桥接被禁用。
 */
public final class ObjanimFarmSoilBridge {

    public static final int UNSUPPORTED = 0;
    public static final int CONVERTIBLE = 1;
    public static final int VANILLA_FARMLAND = 2;

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjanimFarmSoilBridge.class);
    /**
     * Set when binding finishes, whether it succeeded or not, so the lookup runs at most once.
     */
    private static volatile boolean bindingAttempted;
    private static volatile boolean enabled;
    /**
     * Guarded by the synchronized disable method, so only the first runtime failure is logged.
     */
    private static boolean failureLogged;
    private static MethodHandle classifyHandle;
    private static MethodHandle convertHandle;

    private ObjanimFarmSoilBridge() {}

    /** OBJAnim 农耕地 API 是否已成功绑定。 */
    public static boolean available() {
        ensureBound();
        return enabled;
    }

    /** 只读分类；结果超出已知范围时视为 UNSUPPORTED。 */
    public static int classify(LevelReader level, BlockPos pos) {
        ensureBound();
        if (!enabled || level == null || pos == null || classifyHandle == null) return UNSUPPORTED;
        try {
            // invokeExact needs the call site to match the bound type exactly. That is why level
            // stays typed as LevelReader and the result is cast straight to int.
            int result = (int) classifyHandle.invokeExact(level, pos);
            // Values outside 0..2 map to UNSUPPORTED; for example, a returned 3 or -1 yields 0.
            return result >= UNSUPPORTED && result <= VANILLA_FARMLAND ? result : UNSUPPORTED;
        } catch (Throwable failure) {
            disable(failure);
            return UNSUPPORTED;
        }
    }

    /** 将指定位置转换为原版耕地；区块未加载时返回 false。 */
    public static boolean convertToVanillaFarmland(ServerLevel level, BlockPos pos) {
        ensureBound();
        // An unloaded chunk returns false before the API is called.
        if (!enabled || level == null || pos == null || convertHandle == null || !level.hasChunkAt(pos)) {
            return false;
        }
        try {
            return (boolean) convertHandle.invokeExact(level, pos);
        } catch (Throwable failure) {
            disable(failure);
            return false;
        }
    }

    private static void ensureBound() {
        if (bindingAttempted) return;
        // The volatile flag lets later calls skip the lock, and the second check inside the lock
        // stops two threads from both binding.
        synchronized (ObjanimFarmSoilBridge.class) {
            if (bindingAttempted) return;
            try {
                Class<?> api = Class.forName(
                        "com.bastegk.objanim.common.sculpt.SurfaceNetFarmSoilApi",
                        false,
                        ObjanimFarmSoilBridge.class.getClassLoader());
                // publicLookup resolves only public members of public classes, so both targets
                // must be public static methods with exactly these signatures.
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                classifyHandle = lookup.findStatic(
                        api,
                        "classifyFarmSoil",
                        MethodType.methodType(int.class, LevelReader.class, BlockPos.class));
                convertHandle = lookup.findStatic(
                        api,
                        "convertToVanillaFarmland",
                        MethodType.methodType(boolean.class, ServerLevel.class, BlockPos.class));
                enabled = true;
                LOGGER.info("OBJAnim farm-soil bridge enabled");
            } catch (ClassNotFoundException absent) {
                enabled = false;
            } catch (ReflectiveOperationException | LinkageError incompatible) {
                enabled = false;
                LOGGER.warn("OBJAnim farm-soil API is unavailable; farmer keeps vanilla soil rules", incompatible);
            } finally {
                // Runs even if an unchecked exception escapes, so a failed binding is never
                // retried.
                bindingAttempted = true;
            }
        }
    }

    private static synchronized void disable(Throwable failure) {
        // Clearing the handles along with the flag makes every later call return its fallback
        // without invoking anything.
        enabled = false;
        classifyHandle = null;
        convertHandle = null;
        if (!failureLogged) {
            failureLogged = true;
            LOGGER.warn("OBJAnim farm-soil bridge failed; farmer keeps vanilla soil rules", failure);
        }
    }
}
