/*
 * Checks by plain text search that three vehicle input sources keep their expected shape. The
 * client tick handler must reset its input journal when the world, player or mount is lost, and
 * must build packets only in one sync helper that asks the journal before sending and records the
 * send afterwards. The send policy must keep its heartbeat and send conditions, and the server
 * handler must check the mount before applying input. main reads each file, cuts regions between
 * marker strings, and stops with an AssertionError at the first broken rule; success prints one
 * line.
 */
package com.fenravan.iv.client.vehicle;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class VehicleInputSourceContractSelfTest {
    private VehicleInputSourceContractSelfTest() {}

    public static void main(final String[] args) throws Exception {
        // The default root is relative, so without an argument the test must run from the project
        // root.
        final Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        final String client = read(mainRoot,
                "java/com/fenravan/iv/client/vehicle/VehicleClientTickHandler.java");
        final String policy = read(mainRoot,
                "java/com/fenravan/iv/client/vehicle/VehicleInputSendPolicy.java");
        final String server = read(mainRoot,
                "java/com/fenravan/iv/net/handler/VehicleEntityInputC2SHandler.java");

        // Each check applies only to the text between the two markers, so renaming either marker
        // fails the test instead of silently skipping the check.
        final String missingWorld = slice(client, "if (player == null || mc.level == null)",
                "Entity mounted = player.getVehicle()");
        require(missingWorld.contains("INPUT_JOURNAL.reset()"),
                "world/player loss does not reset the input journal");
        final String screen = slice(client, "if (mc.screen != null)",
                "if (!(mounted instanceof VehicleEntity))");
        require(screen.contains("syncVehicleInput(vehicleEntity, VehicleInputSendPolicy.State.NEUTRAL)"),
                "open screens do not use the reliable neutral sync path");
        require(screen.contains("INPUT_JOURNAL.reset()"),
                "open screen on a non-vehicle mount does not reset the journal");
        final String nonVehicle = slice(client, "if (!(mounted instanceof VehicleEntity))",
                "drainDrillToggleClicks(");
        require(nonVehicle.contains("INPUT_JOURNAL.reset()"),
                "non-vehicle mount does not reset the journal");

        // Raw substring counts include the helper's own declaration, which contains the same text,
        // and any comment that mentions the name.
        require(count(client, "syncVehicleInput(") == 3,
                "vehicle input must have exactly screen, gameplay and helper sync seams");
        require(count(client, "new VehicleEntityInputC2S(") == 1,
                "vehicle input packet construction escaped the shared sync helper");
        final String sync = slice(client, "private static void syncVehicleInput(",
                "private static void drainDrillToggleClicks(");
        // Only the first occurrence of each string inside the helper slice is compared.
        requireBefore(sync, "INPUT_JOURNAL.shouldSend(",
                "PacketDistributor.sendToServer(", "packet sent before journal admission");
        requireBefore(sync, "PacketDistributor.sendToServer(",
                "INPUT_JOURNAL.markSent(", "journal marked before packet submission");

        // This is an exact text match, so reformatting the constant, for example without spaces
        // around the equals sign, also fails.
        require(policy.contains("HEARTBEAT_TICKS = 10"),
                "bounded ten-tick recovery heartbeat changed");
        require(policy.contains("currentVehicleId != vehicleId")
                        && policy.contains("!currentState.equals(state)")
                        && policy.contains("ticksSinceSend >= HEARTBEAT_TICKS"),
                "mount, edge or heartbeat send condition is incomplete");
        requireBefore(policy, "boolean shouldSend(", "void markSent(",
                "journal API ordering changed unexpectedly");

        // This check searches the whole server file, not a slice, so the first occurrence of each
        // string decides the order.
        requireBefore(server, "player.getVehicle() != vehicle", "vehicle.setInput(",
                "server applies input before validating the direct mounted vehicle");

        System.out.println("VehicleInputSourceContractSelfTest OK");
    }

    private static String read(final Path root, final String relative) throws Exception {
        final Path file = root.resolve(relative);
        // Fails with the resolved path in the message when the path is not a regular file.
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Returns the text from the start marker up to, but not including, the first end marker found
     * after it; for "abXcdY" with markers "X" and "Y" it returns "Xcd".
     */
    private static String slice(final String text, final String start, final String end) {
        final int from = text.indexOf(start);
        final int to = text.indexOf(end, from + Math.max(0, start.length()));
        require(from >= 0 && to > from, "missing source slice: " + start + " -> " + end);
        return text.substring(from, to);
    }

    /**
     * Counts non-overlapping matches because the search resumes after each whole match; "aaaa"
     * with needle "aa" gives 2.
     */
    private static int count(final String text, final String needle) {
        int result = 0;
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            result++;
        }
        return result;
    }

    /**
     * Requires both strings to be present and compares only their first occurrences.
     */
    private static void requireBefore(final String text, final String first,
                                      final String second, final String message) {
        final int a = text.indexOf(first), b = text.indexOf(second);
        require(a >= 0 && b > a, message);
    }

    private static void require(final boolean value, final String message) {
        // AssertionError is thrown directly, so the checks fail even when JVM assertions are
        // disabled.
        if (!value) throw new AssertionError(message);
    }
}
