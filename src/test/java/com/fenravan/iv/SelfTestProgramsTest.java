package com.fenravan.iv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs the main method of every self-test program that the build holds (classes named *SelfTest),
 * from the project root; a program that throws fails its test. The programs in NOT_RUN are compiled but not run:
 * they check literal text of other versions of the sources, need the optional objanim mod's classes, or phrases
 * that the order grammar has no rule for (the README lists each with its reason).
 */
class SelfTestProgramsTest {

    /**
     * Matched against the simple class name, so a listed name skips the program of that name in
     * every package.
     */
    private static final Set<String> NOT_RUN = Set.of(
            "RentalCitizenChatAbiSourceContractSelfTest", "RentalCitizenOrderParserSelfTest",
            "WorkerTreeDiscoverySourceContractSelfTest", "VehicleInputSourceContractSelfTest",
            "ObjanimJointCollisionCoordinatorBridgeAbiSelfTest", "ObjanimSurfaceDiagnosticBridgeAbiSelfTest",
            "ObjanimSurfaceNetDrillBridgeAbiSelfTest", "ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest",
            "ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest", "ObjanimSurfaceNetLevelingBridgeAbiSelfTest",
            "ObjanimTreeWorkBridgeAbiSelfTest", "JusticePersistenceSourceContractSelfTest",
            "DrillCabinSourceContractSelfTest", "DrillCargoHeapSourceContractSelfTest",
            "DrillFuelTankSourceContractSelfTest", "DrillItemPreviewSourceContractSelfTest",
            "DrillSnowDriveSourceContractSelfTest", "DrillTerrainSourceContractSelfTest",
            "DrillWorldLodSourceContractSelfTest", "BulldozerSourceContractSelfTest",
            "WorkerLogisticsChunkSafetySourceContractSelfTest", "LumberjackHardeningSourceContractSelfTest",
            "MinerHardeningSourceContractSelfTest", "PulledLevelingRollerSourceContractSelfTest",
            "TreeRegistryPersistenceSourceContractSelfTest", "SurfaceMapSourceContractSelfTest",
            "CollisionDiagnosticSourceContractSelfTest");

    @TestFactory
    Stream<DynamicTest> everySelfTestProgramPasses() throws Exception {
        List<String> programs = selfTestPrograms();
        // With no programs the factory would yield no tests and pass; this fails a build whose
        // output folder holds none.
        assertFalse(programs.isEmpty(), "no self-test program in the build");
        return programs.stream().map(name -> DynamicTest.dynamicTest(name, () -> runMain(name)));
    }

    private static List<String> selfTestPrograms() throws Exception {
        // Resolved against the working directory, so the test must run from the project root.
        Path classes = Path.of("target", "classes");
        try (Stream<Path> files = Files.walk(classes)) {
            // Example: com/fenravan/iv/FooSelfTest.class becomes com.fenravan.iv.FooSelfTest.
            return files.map(p -> classes.relativize(p).toString())
                    .filter(p -> p.endsWith("SelfTest.class"))
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                    .filter(name -> !NOT_RUN.contains(name.substring(name.lastIndexOf('.') + 1)))
                    .filter(SelfTestProgramsTest::hasMain)
                    .sorted()
                    .toList();
        }
    }


    private static boolean hasMain(String className) {
        try {
            // false: static initializers do not run while looking for main, only when the program
            // is run.
            Method main = Class.forName(className, false, SelfTestProgramsTest.class.getClassLoader())
                    .getDeclaredMethod("main", String[].class);
            // A non-static main would need an instance, so such a class is not run.
            return Modifier.isStatic(main.getModifiers());
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static void runMain(String className) throws Throwable {
        Method main = Class.forName(className).getDeclaredMethod("main", String[].class);
        // Lets a main that is not public run as well.
        main.setAccessible(true);
        try {
            main.invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException e) {
            // The test fails with the program's own exception, not the reflection wrapper around
            // it.
            throw e.getCause();
        }
    }
}
