package com.fenravan.iv;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Runs the main method of every self-test program that the build holds (classes named *SelfTest),
 * from the project root; a program that throws fails its test.
 */
class SelfTestProgramsTest {

    @TestFactory
    Stream<DynamicTest> everySelfTestProgramPasses() throws Exception {
        List<String> programs = selfTestPrograms();
        assertFalse(programs.isEmpty(), "no self-test program in the build");
        return programs.stream().map(name -> DynamicTest.dynamicTest(name, () -> runMain(name)));
    }

    private static List<String> selfTestPrograms() throws Exception {
        Path classes = Path.of("target", "classes");
        try (Stream<Path> files = Files.walk(classes)) {
            return files.map(p -> classes.relativize(p).toString())
                    .filter(p -> p.endsWith("SelfTest.class"))
                    .map(p -> p.substring(0, p.length() - ".class".length()).replace('/', '.'))
                    .filter(SelfTestProgramsTest::hasMain)
                    .sorted()
                    .toList();
        }
    }


    private static boolean hasMain(String className) {
        try {
            Method main = Class.forName(className, false, SelfTestProgramsTest.class.getClassLoader())
                    .getDeclaredMethod("main", String[].class);
            return Modifier.isStatic(main.getModifiers());
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    private static void runMain(String className) throws Throwable {
        Method main = Class.forName(className).getDeclaredMethod("main", String[].class);
        main.setAccessible(true);
        try {
            main.invoke(null, (Object) new String[0]);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
