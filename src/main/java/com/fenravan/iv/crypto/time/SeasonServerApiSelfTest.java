/*
 * Runs standalone checks from main over the season API, the manager, persistence, and disease
 * timing. Each check goes through require, which counts it and throws AssertionError on failure.
 * That stops the run, so the OK line with its count prints only when every check passes.
 */
package com.fenravan.iv.crypto.time;

import com.fenravan.iv.disease.DiseaseEventHandler;
import com.fenravan.iv.disease.DiseaseManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class SeasonServerApiSelfTest {
    private static int checks;

    private SeasonServerApiSelfTest() {}

    /**
     * The groups run in a fixed order, and the first failure ends the run with no later group
     * executed.
     */
    public static void main(String[] args) throws Exception {
        verifyPrimitiveReflectionAbi();
        verifyWeakLevelOwnershipAndUnloadHook();
        verifyPersistenceRoundTrip();
        verifyDiseaseUsesCanonicalApiAndRealDeltas();
        System.out.println("SeasonServerApiSelfTest: OK (" + checks + " checks)");
    }

    /**
     * These checks hold the return types of SeasonApi that callers look up by reflection to
     * primitives and SeasonSnapshot.
     */
    private static void verifyPrimitiveReflectionAbi() throws Exception {
        require(SeasonApi.getVisualAbiVersion() == 1, "visual ABI version mismatch");
        require(returnType("getVisualSeasonId") == int.class, "visual season id is not primitive int");
        require(returnType("getDayProgress") == float.class, "day progress is not primitive float");
        require(returnType("getYearProgress") == float.class, "year progress is not primitive float");
        require(returnType("getSeasonProgress") == float.class, "season progress is not primitive float");
        require(returnType("getTemperatureCelsius") == float.class, "temperature is not primitive float");
        require(returnType("getWeatherFlags") == int.class, "weather flags are not primitive int");
        require(returnType("getSnowAccumulation") == int.class, "snow accumulation is not primitive int");
        require(returnType("getWeatherRemainingTicks") == int.class, "weather duration is not primitive int");
        require(SeasonApi.class.getMethod("getSnapshot", ServerLevel.class).getReturnType() == SeasonSnapshot.class,
            "snapshot reflection entry point changed");
        // Only the names of these five classes are checked against the client package; the classes
        // they reference are not inspected.
        for (Class<?> type : new Class<?>[] {
            SeasonApi.class, SeasonSnapshot.class, SeasonId.class, SeasonManager.class, WorldTimeData.class
        }) {
            require(!type.getName().startsWith("net.minecraft.client"), "server API references client class " + type.getName());
        }
    }

    private static Class<?> returnType(String method) throws Exception {
        return SeasonApi.class.getMethod(method, ServerLevel.class).getReturnType();
    }

    private static void verifyWeakLevelOwnershipAndUnloadHook() throws Exception {
        Field levelRef = SeasonManager.class.getDeclaredField("levelRef");
        // The manager must hold its level only weakly, since it is the value in a WeakHashMap
        // keyed by that level.
        require(levelRef.getType() == WeakReference.class, "SeasonManager value strongly owns its weak-map key");
        Method unload = SeasonLifecycleHandler.class.getMethod("onLevelUnload", LevelEvent.Unload.class);
        require(unload.getReturnType() == void.class, "season unload hook is missing");
        // 4321 - 73 = 4248 shows the real delta is subtracted, and 40 - 73 shows the result stops
        // at 0.
        require(SeasonManager.remainingWeatherTicks(4321, 73L) == 4248,
            "weather duration does not use the observed tick delta");
        require(SeasonManager.remainingWeatherTicks(40, 73L) == 0, "weather duration does not saturate at zero");
    }

    private static void verifyPersistenceRoundTrip() {
        SeasonSnapshot snapshot = new SeasonSnapshot(1, SeasonId.WINTER, 364L,
            2026, 365, 12, 31, 23_999L, 0.999f, 0.999f, 0.99f, -12.5f, false, true, false, 3, 4_321);
        WorldTimeData data = new WorldTimeData();
        data.store(snapshot);

        // Encodes to NBT and decodes again, with null passed for the second argument of both save
        // and load.
        CompoundTag encoded = data.save(new CompoundTag(), null);
        WorldTimeData restored = WorldTimeData.load(encoded, null);
        require(restored.isInitialized(), "restored season data is not initialized");
        // Comparing raw bits checks that the float survives exactly, not just approximately.
        require(Float.floatToIntBits(restored.getTemperature()) == Float.floatToIntBits(-12.5f), "temperature did not round-trip");
        require(!restored.isRaining() && restored.isSnowing() && !restored.isHeavyRain(), "weather flags did not round-trip");
        require(restored.getSnowAccumulation() == 3, "snow accumulation did not round-trip");
        require(restored.getWeatherDurationTicks() == 4_321, "weather duration did not round-trip");

        // An empty tag must load as uninitialized with the 15.0 default, which is the path the
        // SeasonManager constructor takes on a level with no saved season.
        WorldTimeData empty = WorldTimeData.load(new CompoundTag(), null);
        require(!empty.isInitialized(), "empty legacy data was treated as initialized");
        require(Float.floatToIntBits(empty.getTemperature()) == Float.floatToIntBits(15.0f),
            "empty legacy temperature lost its default");
    }

    private static void verifyDiseaseUsesCanonicalApiAndRealDeltas() throws Exception {
        require(DiseaseManager.class.getMethod("getCurrentSeasonId", ServerLevel.class).getReturnType() == SeasonId.class,
            "DiseaseManager does not expose the canonical SeasonId");
        // Fails if DiseaseManager declares any field named YEAR_LENGTH_DAYS.
        for (Field field : DiseaseManager.class.getDeclaredFields()) {
            require(!field.getName().equals("YEAR_LENGTH_DAYS"), "DiseaseManager still contains its 120-day second clock");
        }

        Method delta = DiseaseEventHandler.class.getDeclaredMethod(
            "actualDeltaForTests", long.class, long.class, int.class);
        delta.setAccessible(true);
        // Expected deltas: a previous tick of Long.MIN_VALUE returns the fallback 5, 100 to 137
        // returns 37, and an equal or earlier tick returns 0.
        require((int) delta.invoke(null, Long.MIN_VALUE, 100L, 5) == 5, "disease first tick delta changed");
        require((int) delta.invoke(null, 100L, 137L, 5) == 37, "disease dispatcher still assumes a fixed interval");
        require((int) delta.invoke(null, 137L, 137L, 5) == 0, "duplicate disease tick advances time");
        require((int) delta.invoke(null, 137L, 10L, 5) == 0, "rewound disease clock advances time");
    }

    private static void require(boolean condition, String message) {
        // The count is raised before the test, so a failing check is counted too.
        checks++;
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
