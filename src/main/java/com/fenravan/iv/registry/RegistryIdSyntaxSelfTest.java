package com.fenravan.iv.registry;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Checks registry ids in the sources for invalid characters.
 * <p>
 * A registered id path must consist of {@code [a-z0-9/._-]} only. Covers the
 * {@code register("...")} calls in the four {@code Mod*} registry classes and the
 * explicit ResourceLocation paths in all main sources. Fails with an
 * {@link AssertionError} listing every problem found.
 */
public final class RegistryIdSyntaxSelfTest {
    private RegistryIdSyntaxSelfTest() {}

    private static final Pattern VALID_PATH = Pattern.compile("^[a-z0-9/._-]+$");
    /**
     * Catches only a literal string passed directly as the first argument; ids built from
     * variables or concatenation are not checked.
     */
    private static final Pattern REGISTRATION = Pattern.compile("\\.register\\(\\s*\"([^\"]*)\"");
    /**
     * Group 1 is the path literal; for fromNamespaceAndPath the namespace argument is skipped up
     * to the first comma.
     */
    private static final Pattern EXPLICIT_LOCATION = Pattern.compile(
            "(?:fromNamespaceAndPath\\([^,]+,\\s*|withDefaultNamespace\\(|ResourceLocation\\.parse\\()\"([^\"]*)\"");
    private static final String[] REGISTRY_SOURCES = {
            "src/main/java/com/fenravan/iv/registry/ModItems.java",
            "src/main/java/com/fenravan/iv/registry/ModBlocks.java",
            "src/main/java/com/fenravan/iv/registry/ModEntities.java",
            "src/main/java/com/fenravan/iv/registry/ModBlockEntities.java",
    };

    /**
     * Paths are relative, so this must run with the project root as the working directory.
     */
    public static void main(String[] args) throws IOException {
        List<String> problems = new ArrayList<>();
        int checked = 0;

        // 1) Registry classes: the register() arguments ARE the ids.
        for (String source : REGISTRY_SOURCES) {
            Path path = Path.of(source);
            // A missing registry source counts as a failure, so renaming one of the four files
            // breaks the test until the list is updated.
            if (!Files.exists(path)) {
                problems.add("Registry-Quelltext fehlt: " + source);
                continue;
            }
            String text = Files.readString(path, StandardCharsets.UTF_8);
            Matcher m = REGISTRATION.matcher(text);
            while (m.find()) {
                checked++;
                String id = m.group(1);
                if (!VALID_PATH.matcher(id).matches()) {
                    problems.add(source + ": register(\"" + id + "\") — erlaubt sind nur [a-z0-9/._-]");
                }
            }
        }

        // 2) Explicitly built ResourceLocation paths in all main sources.
        for (Path path : allJavaSources()) {
            if (path.getFileName().toString().endsWith("SelfTest.java")) {
                continue; // self-tests contain the regexes themselves
            }
            String text = Files.readString(path, StandardCharsets.UTF_8);
            Matcher m = EXPLICIT_LOCATION.matcher(text);
            while (m.find()) {
                String id = m.group(1);
                // Empty strings, format templates and ids that contain a namespace cannot be
                // checked as plain paths, so they are skipped and not counted.
                if (id.isEmpty() || id.contains("%s") || id.contains(":")) {
                    continue; // format placeholder or full id with namespace
                }
                checked++;
                if (!VALID_PATH.matcher(id).matches()) {
                    problems.add(path + ": ResourceLocation-Pfad \"" + id + "\"");
                }
            }
        }

        if (!problems.isEmpty()) {
            StringBuilder message = new StringBuilder("ungueltige Registry-IDs:");
            for (String p : problems) {
                message.append("\n  ").append(p);
            }
            throw new AssertionError(message.toString());
        }
        System.out.println("RegistryIdSyntaxSelfTest: OK (" + checked + " IDs)");
    }

    private static List<Path> allJavaSources() throws IOException {
        List<Path> out = new ArrayList<>();
        Path root = Path.of("src/main/java");
        // With no source root there is nothing to scan, so step two passes silently.
        if (!Files.exists(root)) {
            return out;
        }
        try (Stream<Path> stream = Files.walk(root)) {
            stream.filter(p -> p.toString().endsWith(".java")).forEach(out::add);
        }
        return out;
    }
}
